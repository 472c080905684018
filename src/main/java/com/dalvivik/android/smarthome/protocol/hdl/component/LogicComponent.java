/*
 * Describes an IP gateway: no extra state, sort value 740, and the "network" group it shares with
 * the IP module and the RS232 IP gateway.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class LogicComponent extends HdlComponent {

    public LogicComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "IP gateway";
    }

    @Override
    public int getDefaultSortOrder() {
        return 740;
    }

    @Override
    public String getDeviceGroup() {
        return "network";
    }
}
