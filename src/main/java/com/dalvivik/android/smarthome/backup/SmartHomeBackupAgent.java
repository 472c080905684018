package com.dalvivik.android.smarthome.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

import com.dalvivik.android.smarthome.settings.AppSettings;

import lib.common.util.log.Logger;

/**
 * Class responsible for handling backup and restore of the SmartHome app.
 */
public class SmartHomeBackupAgent extends BackupAgentHelper {
    private static final Logger logger = Logger.getLogger(SmartHomeBackupAgent.class.getSimpleName(), Log.INFO);

    /**
     * Each helper is registered under a key; on restore, data is handed only to the helper
     * registered under the same key.
     */
    @Override
    public void onCreate() {
        logger.debug("onCreate()");
        logger.info("onCreate()");

        // Set up helper to handle database.
        addHelper("components-hdl.db", new DatabaseBackupHelper(getApplicationContext(), "components-hdl.db"));

        // Set up helper to handle shared preference file.
        SharedPreferencesBackupHelper appSettingsHelper =  new SharedPreferencesBackupHelper(getApplicationContext(),
                getApplicationContext().getPackageName() + "_preferences");

        // The key is the AppSettings class name, so renaming that class changes it and data backed
        // up under the old key no longer reaches this helper.
        addHelper(AppSettings.class.getSimpleName(), appSettingsHelper);
    }
}
