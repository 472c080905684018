/*
 * Describes a temperature sensor module with a fixed description, the "sensor" group and sort
 * value 600; it also keeps, in a final field, the sensor count given at construction.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class TemperatureSensorComponent extends HdlComponent {
    protected final int sensorCount;

    public TemperatureSensorComponent(int subnetId, int deviceId, int deviceType, String remark, int sensorCount) {
        super(subnetId, deviceId, deviceType, remark);
        this.sensorCount = sensorCount;
    }

    @Override
    public String getDescription() {
        return "Temperature sensor";
    }

    @Override
    public int getDefaultSortOrder() {
        return 600;
    }

    @Override
    public String getDeviceGroup() {
        return "sensor";
    }
}
