package com.dalvivik.android.smarthome.protocol.hdl.component;

/**
 * A DLP panel: switch pages of buttons, then optional heating, cooling and music pages. Which
 * pages show is set from the panel's "page_status" reply; until then every page shows.
 */
public class DlpComponent extends HdlComponent {
    protected final int buttonsPerPage;
    protected final boolean configurable;
    protected final boolean[] pageEnabled;
    protected final boolean heating;
    protected final boolean cooling;
    protected final boolean music;
    protected boolean heatingEnabled = true;
    protected boolean coolingEnabled = true;
    protected boolean musicEnabled = true;

    public DlpComponent(int subnetId, int deviceId, int deviceType, String remark, int buttonsPerPage, boolean configurable, int switchPageCount, boolean heating, boolean cooling, boolean music) {
        super(subnetId, deviceId, deviceType, remark);
        this.buttonsPerPage = buttonsPerPage;
        this.configurable = configurable;
        this.pageEnabled = new boolean[switchPageCount];
        java.util.Arrays.fill(pageEnabled, true);
        this.heating = heating;
        this.cooling = cooling;
        this.music = music;
    }

    /**
     * The enabled switch pages, plus (with withSpecialPages) the heating, cooling and music pages
     * that the panel has and that are enabled.
     */
    public int getPageCount(boolean withSpecialPages) {
        int count = 0;
        for (boolean enabled : pageEnabled) {
            if (enabled) {
                count++;
            }
        }
        if (withSpecialPages) {
            count += (heating && heatingEnabled ? 1 : 0) + (cooling && coolingEnabled ? 1 : 0) + (music && musicEnabled ? 1 : 0);
        }
        return count;
    }

    public boolean isPageEnabled(int page) {
        return page >= 0 && page < pageEnabled.length && pageEnabled[page];
    }

    /**
     * The switch page shown at a position, where positions count enabled switch pages only, so a
     * disabled page is skipped; -1 when none is enabled.
     */
    public int getShownPage(int position) {
        int page = -1;
        for (int shown = 0; shown <= position && shown < getPageCount(false); ) {
            shown += isPageEnabled(++page) ? 1 : 0;
        }
        return page;
    }

    /** The position that a switch page takes among the enabled switch pages. */
    public int getShownPosition(int page) {
        int position = 0;
        for (int i = 0; i < page; i++) {
            position += isPageEnabled(i) ? 1 : 0;
        }
        return position;
    }

    public void setPageEnabled(int page, boolean enabled) {
        if (page >= 0 && page < pageEnabled.length) {
            pageEnabled[page] = enabled;
        }
    }

    public boolean hasHeating() {
        return heating;
    }

    public boolean hasCooling() {
        return cooling;
    }

    public boolean hasMusic() {
        return music;
    }

    public boolean isHeatingEnabled() {
        return heatingEnabled;
    }

    public boolean isCoolingEnabled() {
        return coolingEnabled;
    }

    public boolean isMusicEnabled() {
        return musicEnabled;
    }

    public void setHeatingEnabled(boolean enabled) {
        heatingEnabled = enabled;
    }

    public void setCoolingEnabled(boolean enabled) {
        coolingEnabled = enabled;
    }

    public void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    // The pager versions name the same flags differently: "extended" is whether the panel has the
    // page, "page visible" whether it is enabled.

    public boolean isHeatingExtended() {
        return heating;
    }

    public boolean isCoolingExtended() {
        return cooling;
    }

    public boolean isMusicExtended() {
        return music;
    }

    public boolean hasHeatingPage() {
        return heating;
    }

    public boolean hasCoolingPage() {
        return cooling;
    }

    public boolean hasMusicPage() {
        return music;
    }

    public boolean isHeatingPageVisible() {
        return heatingEnabled;
    }

    public boolean isCoolingPageVisible() {
        return coolingEnabled;
    }

    public boolean isMusicPageVisible() {
        return musicEnabled;
    }

    public void setHeatingPageVisible(boolean visible) {
        heatingEnabled = visible;
    }

    public void setCoolingPageVisible(boolean visible) {
        coolingEnabled = visible;
    }

    public void setMusicPageVisible(boolean visible) {
        musicEnabled = visible;
    }

    public boolean isSwitchPageVisible(int page) {
        return isPageEnabled(page);
    }

    public void setSwitchPageVisible(int page, boolean visible) {
        setPageEnabled(page, visible);
    }

    @Override
    public String getDescription() {
        return "DLP panel";
    }

    @Override
    public int getDefaultSortOrder() {
        return 100;
    }

    @Override
    public String getDeviceGroup() {
        return "panel";
    }
}
