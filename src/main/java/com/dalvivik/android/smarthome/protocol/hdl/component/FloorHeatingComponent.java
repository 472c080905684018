/*
 * Holds a channel count fixed at construction and reports a constant sort order, description and
 * the "hvac" device group.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

/**
 * Type id 211 maps here with 6 channels.
 */
public class FloorHeatingComponent
    extends HdlComponent {
    protected int channelCount;

    public FloorHeatingComponent(int subnetId, int deviceId, int deviceType, String remark, int channelCount) {
        super(subnetId, deviceId, deviceType, remark);
        this.channelCount = channelCount;
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    @Override
    public int getDefaultSortOrder()
    {
        // This value is the same for every instance, unlike CurtainComponent's 770 and
        // RelayComponent2's 510.
        return 480;
    }

    @Override
    public String getDescription()
    {
        return "Floor Heating Module";
    }

    @Override
    public String getDeviceGroup()
    {
        return "hvac";
    }
}
