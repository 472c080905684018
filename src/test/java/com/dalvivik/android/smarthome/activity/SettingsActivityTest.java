/*
 * Tests the preferences screen against the components provider. setUp stores three rows, two of
 * them hidden, before building the activity so its summary counts them. openDialog finds a
 * preference's position in the root adapter and clicks it, returning the dialog that click opened.
 * The tests cover switching the charset, unhiding every row with its single change notification,
 * and Up navigation.
 */
package com.dalvivik.android.smarthome.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import androidx.core.app.NavUtils;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.SmartHomeApplication;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;

    /**
     * Inserts a row on subnet 1 with type 428 and the given device id; hidden 1 marks it hidden
     * and 0 visible.
     */
    private void addComponent(int deviceId, int hidden) {
        ContentValues values = new ContentValues();
        values.put("wifi_name", "home");
        values.put("subnet_id", 1);
        values.put("device_id", deviceId);
        values.put("device_type", 428);
        values.put("remark", "Relay " + deviceId);
        values.put("hidden", hidden);
        context.getContentResolver().insert(HdlContract.ComponentsTable.componentsUri, values);
    }

    private int hiddenCount() {
        // The count URI answers one row whose first column is the number of hidden components.
        try (Cursor cursor = context.getContentResolver().query(HdlContract.ComponentsTable.numOfHiddenComponentsUri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private AlertDialog openDialog(Preference preference) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Preferences are matched by identity, and the click is sent at that adapter position as a
        // tap on the list would be.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        // If no item matched, nothing was clicked and this is whatever dialog was shown last, or
        // null if none was.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Before
    public void setUp() {
        // Devices 11 and 12 are hidden and 13 is not, so the summary reads "2 components".
        addComponent(11, 1);
        addComponent(12, 1);
        addComponent(13, 0);
        activity = Robolectric.setupActivity(SettingsActivity.class);
    }

    @Test
    public void showsTheHiddenCountAndChangesTheCharsetAtOnce() {
        assertEquals("2 components marked as hidden", activity.findPreference("display_hidden_components").getSummary());
        ListPreference charset = (ListPreference) activity.findPreference("charset");
        assertArrayEquals(new CharSequence[]{"ISO-8859-1", "windows-1250", "windows-1251"}, charset.getEntryValues());
        assertEquals("ISO-8859-1", charset.getValue());

        AlertDialog dialog = openDialog(charset);
        // Item 2 follows the entry value order, so it picks windows-1251.
        shadowOf(dialog).clickOnItem(2);
        dialog.dismiss(); // the list posts its dismissal to a window that is never drawn here
        // Idling runs the work the click posted before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The application's encoding changes at once, without restarting.
        assertEquals("windows-1251", ((SmartHomeApplication) context).encoding);
        assertEquals(context.getString(R.string.charset_cyrillic), charset.getSummary());
    }

    @Test
    public void unhideAllSetsEveryRowVisible() {
        // Collects each URI the provider notifies about.
        final List<Uri> changes = new ArrayList<>(); // what tells the component list to reload
        // With descendants observed, a change on any sub-URI would also be recorded, so the final
        // equality also proves there was exactly one notification.
        context.getContentResolver().registerContentObserver(HdlContract.ComponentsTable.componentsUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        Preference unhide = activity.findPreference("display_hidden_components");
        // The positive button confirms unhiding all rows.
        openDialog(unhide).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, hiddenCount());
        // With no hidden rows left the preference is disabled.
        assertFalse(unhide.isEnabled());
        assertEquals(Arrays.asList(HdlContract.ComponentsTable.componentsUri), changes);
    }

    @Test
    public void upLeavesForTheParentInTheManifest() {
        // From API 28 the platform's PreferenceActivity answers Up by finishing (back to the list
        // that opened Settings); NavUtils, the code's fallback, goes to the declared parent.
        assertTrue(activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
        // The declared parent of Settings is the component list.
        assertEquals(ComponentListActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }
}
