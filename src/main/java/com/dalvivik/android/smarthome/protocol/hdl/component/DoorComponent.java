/*
 * Describes a module reported as an IR emitter, in the "controller" group with sort value 920;
 * besides the base fields it keeps an int code fixed at construction.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class DoorComponent extends HdlComponent {
    protected final int code;

    public DoorComponent(int subnetId, int deviceId, int deviceType, String remark, int code) {
        super(subnetId, deviceId, deviceType, remark);
        this.code = code;
    }

    @Override
    public String getDescription() {
        return "IR emitter";
    }

    @Override
    public int getDefaultSortOrder() {
        return 920;
    }

    @Override
    public String getDeviceGroup() {
        return "controller";
    }
}
