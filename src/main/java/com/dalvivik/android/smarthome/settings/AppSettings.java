/*
 * Reads and writes app preferences in the default SharedPreferences file through a singleton
 * created on first use. Getters return fixed defaults when a key is absent, and setters share one
 * cached editor and apply each change asynchronously. The unique identifier is generated once as a
 * random UUID and stored, so later calls return the same value.
 */
package com.dalvivik.android.smarthome.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

import lib.common.util.log.Logger;

public class AppSettings {
    private static final Logger logger = Logger.getLogger(AppSettings.class.getSimpleName(), Log.INFO);
    /**
     * Created by the first getInstance call, so the context passed by that first caller is the one
     * used.
     */
    protected static AppSettings instance;

    protected SharedPreferences preferences;
    /**
     * Created once by getEditor and reused for every write.
     */
    protected SharedPreferences.Editor editor;

    protected AppSettings(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            logger.debug("Instantiating app settings.");
            instance = new AppSettings(context);
        }
        return instance;
    }

    public boolean isDisplayDeviceIdEnabled() {
        return preferences.getBoolean("display_device_id", false);
    }

    public boolean isExperimentalDashboardEnabled() {
        return preferences.getBoolean("enable_experimenal_dashboard", false);
    }

    public String getCharset() {
        // Returns null when no charset has been chosen.
        return preferences.getString("charset", null);
    }

    protected SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public int getStartPage(int subnetId, int deviceId) {
        // Each device has its own key; for example, subnet 1 and device 12 use start_page_1_12,
        // and page 0 is the default.
        return preferences.getInt("start_page_" + subnetId + "_" + deviceId, 0);
    }

    public String getUniqueIdentifier() {
        String id = preferences.getString("unique_identifier", null);

        // The first call creates the id and stores it; apply writes to disk asynchronously, but
        // the in-memory preferences return the new value at once.
        if (id == null) {
            id = UUID.randomUUID().toString();
            getEditor().putString("unique_identifier", id).apply();
        }

        return id;
    }

    public boolean hasRunApp() {
        return preferences.getBoolean("has_run_app", false);
    }

    public boolean hasSeenNavDrawer() {
        return preferences.getBoolean("has_seen_nav_drawer", false);
    }

    public boolean isComponentFilterEnabled() {
        return preferences.getBoolean("component_filter", false);
    }

    public void setComponentFilterEnabled(boolean componentFilterEnabled) {
        getEditor().putBoolean("component_filter", componentFilterEnabled).apply();
    }

    public void setHasRunApp(boolean hasRun) {
        getEditor().putBoolean("has_run_app", hasRun).apply();
    }

    public void setHasSeenNavDrawer(boolean seen) {
        getEditor().putBoolean("has_seen_nav_drawer", seen).apply();
    }

    public void setStartPage(int subnetId, int deviceId, int position) {
        getEditor().putInt("start_page_" + subnetId + "_" + deviceId, position).apply();
    }
}
