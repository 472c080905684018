/*
 * Describes a PIR and lux sensor: no extra state, the "sensor" group, and sort value 620, between
 * the temperature sensor's 600 and the dry contact input's 630.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class SensorComponent2 extends HdlComponent {

    public SensorComponent2(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "PIR and lux sensor";
    }

    @Override
    public int getDefaultSortOrder() {
        return 620;
    }

    @Override
    public String getDeviceGroup() {
        return "sensor";
    }
}
