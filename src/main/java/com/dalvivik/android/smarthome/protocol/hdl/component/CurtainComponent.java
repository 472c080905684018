/*
 * Holds the channel count passed at construction and reports a fixed sort order, description and
 * device group.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

/**
 * The factory maps type ids 705, 706 and 713 here, with 2 channels.
 */
public class CurtainComponent extends HdlComponent {
    /**
     * The field is private and set only in the constructor, so it stays fixed for the object's
     * life.
     */
    private int channelCount;

    public CurtainComponent(int subnetId, int deviceId, int deviceType, String remark, int channelCount) {
        super(subnetId, deviceId, deviceType, remark);
        this.channelCount = channelCount;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public int getDefaultSortOrder() {
        return 770;
    }

    @Override
    public String getDescription() {
        return "Curtain controller";
    }

    @Override
    public String getDeviceGroup() {
        return "controller";
    }
}
