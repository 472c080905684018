/*
 * Describes a dry contact input: no extra state, the "sensor" group, and sort value 630, between
 * the PIR and lux sensor and the wide field PIR sensor.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class MotionSensorComponent extends HdlComponent {

    public MotionSensorComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "Dry contact input";
    }

    @Override
    public int getDefaultSortOrder() {
        return 630;
    }

    @Override
    public String getDeviceGroup() {
        return "sensor";
    }
}
