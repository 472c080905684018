package com.dalvivik.android.smarthome.protocol.hdl.component;

import com.google.gson.annotations.Expose;

/**
 * A module on the bus, addressed by subnet and device id. The device type picks its subclass
 * (ComponentFactory); the remark is the name stored in the module.
 */
public abstract class HdlComponent {
    @Expose
    protected int subnet;
    @Expose
    protected int deviceId;
    @Expose
    protected int deviceType;
    @Expose
    protected String remark;

    public HdlComponent(int subnet, int deviceId, int deviceType, String remark) {
        this.subnet = subnet;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.remark = remark;
    }

    public int getSubnet() {
        return subnet;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getRemark() {
        return remark;
    }

    public abstract String getDescription();

    public abstract int getDefaultSortOrder();

    public abstract String getDeviceGroup();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + subnet + "/" + deviceId + ", type " + deviceType + ", " + remark + ")";
    }
}
