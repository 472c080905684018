package com.dalvivik.android.smarthome.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.SmartHomeApplication;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;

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
        try (Cursor cursor = context.getContentResolver().query(HdlContract.ComponentsTable.numOfHiddenComponentsUri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private AlertDialog openDialog(Preference preference) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Before
    public void setUp() {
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

        AlertDialog d = openDialog(charset);
        System.err.println("DBG dialog=" + d + " list=" + d.getListView() + " showing=" + d.isShowing());
        System.err.println("DBG click=" + d.getListView().performItemClick(null, 2, 2) + " listener=" + d.getListView().getOnItemClickListener());
        System.err.println("DBG showing=" + d.isShowing() + " value=" + charset.getValue());
        shadowOf(Looper.getMainLooper()).idle();
        System.err.println("DBG showing=" + d.isShowing() + " value=" + charset.getValue());

        assertEquals("windows-1251", ((SmartHomeApplication) context).encoding);
        assertEquals(context.getString(R.string.charset_cyrillic), charset.getSummary());
    }

    @Test
    public void unhideAllSetsEveryRowVisible() {
        Preference unhide = activity.findPreference("display_hidden_components");
        openDialog(unhide).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, hiddenCount());
        assertFalse(unhide.isEnabled());
    }

    /** Records the Up intent that Activity.navigateUpTo hands to the system. */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class UpShadow {
        static Intent up;

        @Implementation
        protected boolean navigateUpTo(IBinder token, Intent intent, String resolvedType, int resultCode, Intent resultData) {
            up = intent;
            return true;
        }
    }

    @Test
    @Config(shadows = UpShadow.class)
    public void upReturnsToTheParentInTheManifest() {
        System.err.println("DBG actionbar=" + activity.getActionBar() + " finishing0=" + activity.isFinishing());
        System.err.println("DBG ret=" + activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home)) + " finishing=" + activity.isFinishing());

        assertEquals(ComponentListActivity.class.getName(), UpShadow.up.getComponent().getClassName());
    }
}
