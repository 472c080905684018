/*
 * Checks that the permissions screen shows a granted or denied label, in a matching colour, for
 * each permission. The shadow application grants two permissions and denies one before the
 * activity is built, so the screen sees that state when created.
 */
package com.dalvivik.android.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.dalvivik.android.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Test
    public void showsGrantedOrDeniedForEachPermission() {
        Application app = RuntimeEnvironment.getApplication();
        // Internet and Wi-Fi state are granted and fine location denied, giving one case of each
        // label.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);

        TextView internet = activity.findViewById(R.id.textView_internet);
        assertEquals(View.VISIBLE, internet.getVisibility());
        assertEquals(app.getString(R.string.granted), internet.getText().toString());
        // The colour is checked along with the text for one granted and one denied permission.
        assertEquals(app.getColor(R.color.granted), internet.getCurrentTextColor());
        assertEquals(app.getString(R.string.granted), ((TextView) activity.findViewById(R.id.textView_accessWifiState)).getText().toString());
        TextView location = activity.findViewById(R.id.textView_fineLocation);
        assertEquals(app.getString(R.string.denied), location.getText().toString());
        assertEquals(app.getColor(R.color.denied), location.getCurrentTextColor());
    }
}
