/*
 * Fallback description for a module: no extra state, "Unknown device", the "unknown" group, and
 * sort value 1000, the highest among these component classes.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class GenericComponent extends HdlComponent {

    public GenericComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "Unknown device";
    }

    @Override
    public int getDefaultSortOrder() {
        return 1000;
    }

    @Override
    public String getDeviceGroup() {
        return "unknown";
    }
}
