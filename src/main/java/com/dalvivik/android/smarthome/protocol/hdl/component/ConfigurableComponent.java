/*
 * Adds no behaviour to DlpComponent; the constructor forwards all ten arguments in order. The
 * factory uses it for types 158, 162, 167 and 180.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class ConfigurableComponent extends DlpComponent {
    public ConfigurableComponent(int subnetId, int deviceId, int deviceType, String remark, int sceneSlots, boolean panelSwitchControl, int switchPageCount, boolean heating, boolean cooling, boolean music) {
        super(subnetId, deviceId, deviceType, remark, sceneSlots, panelSwitchControl, switchPageCount, heating, cooling, music);
    }
}
