/*
 * Backs up one SQLite database file through the framework's file backup helper, logging each
 * backup pass before delegating to the superclass.
 */
package com.dalvivik.android.smarthome.backup;

import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import lib.common.util.log.Logger;

public class DatabaseBackupHelper extends FileBackupHelper {
    private static final Logger logger = Logger.getLogger(DatabaseBackupHelper.class.getSimpleName(), Log.INFO);

    /**
     * FileBackupHelper resolves names against the files directory, so the ../databases/ prefix
     * reaches the sibling databases directory; for example, components-hdl.db resolves to
     * files/../databases/components-hdl.db.
     */
    public DatabaseBackupHelper(Context context, String databaseName) {
        // File paths are relative to the app's files directory.
        super(context, "../databases/" + databaseName);
    }

    @Override
    public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
        logger.info("performBackup()");
        super.performBackup(oldState, data, newState);
    }
}
