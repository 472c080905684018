package com.dalvivik.android.smarthome.protocol.hdl.component;

/**
 * Type id 211 maps here with setpoint 6. The setpoint is stored as given and only read back.
 */
public class FloorHeatingComponent
    extends HdlComponent {
    protected int setpoint;

    public FloorHeatingComponent(int subnetId, int deviceId, int deviceType, String remark, int setpoint) {
        super(subnetId, deviceId, deviceType, remark);
        this.setpoint = setpoint;
    }

    public int getSetpoint() {
        return this.setpoint;
    }

    @Override
    public int getDefaultSortOrder()
    {
        // Sort value compared with the other components; relays use 510 and logic modules 750.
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
