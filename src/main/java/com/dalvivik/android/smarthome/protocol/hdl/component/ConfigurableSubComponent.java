package com.dalvivik.android.smarthome.protocol.hdl.component;

/**
 * HdlImageCache draws its icons with 12 frames, 48 pixels high, instead of 8 frames and 32.
 */
public class ConfigurableSubComponent extends ConfigurableComponent {
    public ConfigurableSubComponent(int subnetId, int deviceId, int subId, String name, int sceneSlots, boolean panelSwitchControl, int sceneCount, boolean dimmerControl, boolean sceneControl, boolean switchControl) {
        // subId is passed on as the channel id.
        super(subnetId, deviceId, subId, name, sceneSlots, panelSwitchControl, sceneCount, dimmerControl, sceneControl, switchControl);
    }
}
