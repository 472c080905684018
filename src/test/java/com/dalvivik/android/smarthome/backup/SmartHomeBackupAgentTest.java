/*
 * Checks that the backup agent hands exactly the component database and the default shared
 * preferences file to the platform's file backup. FileBackupShadow replaces the native backup
 * method of FileBackupHelperBase and records the paths it is given. The test first creates both
 * files, runs onBackup, then compares the recorded paths with the expected ones as canonical sets.
 */
package com.dalvivik.android.smarthome.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.dalvivik.android.smarthome.protocol.hdl.database.ComponentDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartHomeBackupAgentTest.FileBackupShadow.class)
public class SmartHomeBackupAgentTest {

    /** Stands at the native edge of the platform's file backup: records the files handed to it. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class FileBackupShadow {
        static final List<File> files = new ArrayList<>();

        @Implementation
        protected static int performBackup_native(FileDescriptor oldState, long data, FileDescriptor newState, String[] paths, String[] keys) {
            for (String path : paths) {
                files.add(new File(path));
            }
            // Zero is reported as the result of the backup call.
            return 0;
        }
    }

    @Test
    public void backsUpTheDatabaseFileAndTheDefaultPreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Opening the writable database creates its file on disk.
        new ComponentDatabaseHelper(context).getWritableDatabase().close();
        // Committing a preference writes the default preferences file, so it exists.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_run_app", true).commit();
        SmartHomeBackupAgent agent = Robolectric.buildBackupAgent(SmartHomeBackupAgent.class).create().get();

        // A null old state means a first backup; the new state goes to a file in the cache
        // directory, created if missing.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), ParcelFileDescriptor.open(new File(context.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE));

        File database = context.getDatabasePath("components-hdl.db");
        // The default preferences live in shared_prefs as the package name followed by
        // "_preferences.xml".
        File preferences = new File(context.getDataDir(), "shared_prefs/" + context.getPackageName() + "_preferences.xml");
        Set<File> backedUp = new HashSet<>();
        for (File file : FileBackupShadow.files) {
            // Every path handed to the backup must name an existing file.
            assertTrue(file.getPath(), file.exists());
            // Canonical paths make different spellings of the same file compare equal.
            backedUp.add(file.getCanonicalFile());
        }
        // Set equality requires both files and no others.
        assertEquals(new HashSet<>(Arrays.asList(database.getCanonicalFile(), preferences.getCanonicalFile())), backedUp);
    }
}
