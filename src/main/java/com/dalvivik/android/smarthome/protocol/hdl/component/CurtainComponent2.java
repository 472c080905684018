package com.dalvivik.android.smarthome.protocol.hdl.component;

/**
 * A dimmer: its channels are read and set like a relay's, with levels from 0 to 100.
 */
public class CurtainComponent2 extends RelayComponent2 {
    public CurtainComponent2(int subnetId, int deviceId, int deviceType, String remark, int channelCount) {
        super(subnetId, deviceId, deviceType, remark, channelCount);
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
