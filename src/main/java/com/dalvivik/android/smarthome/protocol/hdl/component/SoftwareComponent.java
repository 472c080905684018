package com.dalvivik.android.smarthome.protocol.hdl.component;

/**
 * Software on the bus (this app, the setup tool): an unsupported component with a fixed
 * description.
 */
public class SoftwareComponent extends UnsupportedComponent {
    public SoftwareComponent(int subnetId, int deviceId, int deviceType, String remark, String description) {
        super(subnetId, deviceId, deviceType, remark, description);
    }
}
