/*
 * Adds nothing to ConfigurableComponent, but HdlImageCache tests for this class to fetch 40x48
 * icons in 12 frames rather than 40x32 in 8.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class ConfigurableSubComponent extends ConfigurableComponent {
    public ConfigurableSubComponent(int subnetId, int deviceId, int deviceType, String remark, int sceneSlots, boolean panelSwitchControl, int switchPageCount, boolean heating, boolean cooling, boolean music) {
        super(subnetId, deviceId, deviceType, remark, sceneSlots, panelSwitchControl, switchPageCount, heating, cooling, music);
    }
}
