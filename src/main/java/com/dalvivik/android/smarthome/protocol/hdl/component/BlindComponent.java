/*
 * Describes a button panel module on the bus. Its button count, panel type and temperature flag
 * are fixed at construction, and it reports a fixed group and sort value.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

/**
 * A button panel: its button count, its panel type (1 or 2) and whether it shows a temperature.
 */
public class BlindComponent extends HdlComponent {
    protected final int buttonCount;
    protected final int panelType;
    protected final boolean temperatureShown;

    public BlindComponent(int subnetId, int deviceId, int deviceType, String remark, int buttonCount, int panelType) {
        // Shorter form for panels that show no temperature.
        this(subnetId, deviceId, deviceType, remark, buttonCount, panelType, false);
    }

    public BlindComponent(int subnetId, int deviceId, int deviceType, String remark, int buttonCount, int panelType, boolean temperatureShown) {
        super(subnetId, deviceId, deviceType, remark);
        this.buttonCount = buttonCount;
        this.panelType = panelType;
        this.temperatureShown = temperatureShown;
    }

    public int getButtonCount() {
        return buttonCount;
    }

    public int getPanelType() {
        return panelType;
    }

    public boolean isTemperatureShown() {
        return temperatureShown;
    }

    @Override
    public String getDescription() {
        // The word is singular only for exactly one: 1 gives "1 button panel", 4 gives "4 buttons
        // panel" and 0 gives "0 buttons panel".
        return buttonCount + (buttonCount == 1 ? " button" : " buttons") + " panel";
    }

    @Override
    public int getDefaultSortOrder() {
        // Panels default to 120 in the sort order.
        return 120;
    }

    @Override
    public String getDeviceGroup() {
        return "panel";
    }
}
