/*
 * Describes an RS232 IP gateway: no extra state, the "network" group, and sort value 910, next to
 * the IP module's 900.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class WindowComponent extends HdlComponent {

    public WindowComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "RS232 IP gateway";
    }

    @Override
    public int getDefaultSortOrder() {
        return 910;
    }

    @Override
    public String getDeviceGroup() {
        return "network";
    }
}
