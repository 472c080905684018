/*
 * Describes an IP module: no extra state, the "network" group it shares with the IP gateway and
 * the RS232 IP gateway, and sort value 900.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class SensorComponent extends HdlComponent {

    public SensorComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "IP module";
    }

    @Override
    public int getDefaultSortOrder() {
        return 900;
    }

    @Override
    public String getDeviceGroup() {
        return "network";
    }
}
