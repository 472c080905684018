/*
 * Describes an HVAC module on the bus: it adds nothing to the base fields and reports a fixed
 * description, the "hvac" group and sort value 490.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class ClimateComponent extends HdlComponent {

    public ClimateComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "HVAC module";
    }

    @Override
    public int getDefaultSortOrder() {
        return 490;
    }

    @Override
    public String getDeviceGroup() {
        return "hvac";
    }
}
