package com.dalvivik.android.smarthome.protocol.hdl.component;

/**
 * The factory maps type ids 705, 706 and 713 here, with 2 as the maximum.
 */
public class CurtainComponent extends HdlComponent {
    private int position;

    public CurtainComponent(int subnetId, int deviceId, int deviceType, String remark, int positionMaximum) {
        super(subnetId, deviceId, deviceType, remark);
        // Position starts at the maximum and is only read afterwards.
        this.position = positionMaximum;
    }

    public int getPosition() {
        return position;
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
