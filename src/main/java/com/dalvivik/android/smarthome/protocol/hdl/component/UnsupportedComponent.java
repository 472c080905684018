/*
 * A component with no dedicated type: its description is whatever text the constructor got, its
 * group is "unsupported" and its sort order is 2000.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class UnsupportedComponent extends HdlComponent {

    /**
     * Not final, and a null passed in is returned as is by getDescription.
     */
    protected String description;

    public UnsupportedComponent(int subnetId, int deviceId, int deviceType, String remark, String description) {
        super(subnetId, deviceId, deviceType, remark);
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getDefaultSortOrder() {
        return 2000;
    }

    @Override
    public String getDeviceGroup() {
        return "unsupported";
    }

}
