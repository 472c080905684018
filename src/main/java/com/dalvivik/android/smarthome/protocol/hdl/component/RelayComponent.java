/*
 * Describes a relay module: no extra state, the "relay" group, which no other class here uses, and
 * sort value 500.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class RelayComponent extends HdlComponent {

    public RelayComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "Relay module";
    }

    @Override
    public int getDefaultSortOrder() {
        return 500;
    }

    @Override
    public String getDeviceGroup() {
        return "relay";
    }
}
