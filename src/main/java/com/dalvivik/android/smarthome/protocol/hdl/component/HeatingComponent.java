/*
 * Describes a heating module: no extra state, the "hvac" group it shares with the HVAC module, and
 * sort value 470.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class HeatingComponent extends HdlComponent {

    public HeatingComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "Heating module";
    }

    @Override
    public int getDefaultSortOrder() {
        return 470;
    }

    @Override
    public String getDeviceGroup() {
        return "hvac";
    }
}
