package com.dalvivik.android.smarthome.protocol.hdl.component;

public class CurtainComponent2 extends HdlComponent {
    protected final int channelCount;

    public CurtainComponent2(int subnetId, int deviceId, int deviceType, String remark, int channelCount) {
        super(subnetId, deviceId, deviceType, remark);
        this.channelCount = channelCount;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public String getDescription() {
        return "Dimmer";
    }

    @Override
    public int getDefaultSortOrder() {
        return 520;
    }

    @Override
    public String getDeviceGroup() {
        return "dimmer";
    }
}
