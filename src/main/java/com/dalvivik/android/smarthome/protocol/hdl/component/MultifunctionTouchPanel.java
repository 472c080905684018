/*
 * A touch panel component that keeps a key count fixed at construction and reports itself in the
 * "panel" group with sort order 110.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class MultifunctionTouchPanel extends HdlComponent {

    protected final int keyCount;

    public MultifunctionTouchPanel(int subnetId, int deviceId, int deviceType, String remark, int keyCount) {
        super(subnetId, deviceId, deviceType, remark);
        this.keyCount = keyCount;
    }

    public int getKeyCount() {
        return keyCount;
    }

    @Override
    public String getDescription() {
        // Pluralises by count: 1 gives "1 key multifunction touch panel", 4 gives "4 keys
        // multifunction touch panel", 0 gives "0 keys multifunction touch panel".
        return keyCount + (keyCount == 1 ? " key" : " keys") + " multifunction touch panel";
    }

    @Override
    public int getDefaultSortOrder() {
        return 110;
    }

    @Override
    public String getDeviceGroup() {
        return "panel";
    }

}
