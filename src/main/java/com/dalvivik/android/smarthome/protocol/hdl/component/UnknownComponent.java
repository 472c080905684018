package com.dalvivik.android.smarthome.protocol.hdl.component;

/**
 * A component whose device type no screen knows; it shows as unknown like GenericComponent.
 */
public class UnknownComponent extends GenericComponent {
    public UnknownComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }
}
