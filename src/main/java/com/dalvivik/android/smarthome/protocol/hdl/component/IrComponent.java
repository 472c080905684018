/*
 * Describes a wide field PIR sensor: no extra state, the "sensor" group it shares with the other
 * sensors, and sort value 640.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class IrComponent extends HdlComponent {

    public IrComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "Wide field PIR sensor";
    }

    @Override
    public int getDefaultSortOrder() {
        return 640;
    }

    @Override
    public String getDeviceGroup() {
        return "sensor";
    }
}
