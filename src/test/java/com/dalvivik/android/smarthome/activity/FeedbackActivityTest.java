/*
 * Robolectric tests of the feedback screen, each tapping a button and checking the email it offers
 * through a chooser. setUp starts the test bus with Bus.startService and stores one component row
 * through the content provider. It then builds the activity and blocks until the activity holds
 * the service and the binder knows both its remote and local address. clickAndGetEmail checks the
 * chooser wrapping, the mailto selector and the single recipient, then returns the inner email
 * intent for the subject and body assertions. tearDown stops the bus after every test.
 */
package com.dalvivik.android.smarthome.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * The application context serves both the provider insert and the AppSettings lookup of the
     * installation identifier.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private FeedbackActivity activity;

    @Before
    public void setUp() throws Exception {
        final HdlService.ServiceBinder binder = Bus.startService();
        ContentValues values = new ContentValues();
        values.put("wifi_name", "home");
        values.put("subnet_id", 1);
        values.put("device_id", 41);
        values.put("device_type", 428);
        values.put("remark", "Garden relay");
        // This row is what the report prints under Components; columns not put here come out as
        // null, and hidden as 0, in the expected row text.
        context.getContentResolver().insert(HdlContract.ComponentsTable.componentsUri, values);
        activity = Robolectric.setupActivity(FeedbackActivity.class);
        // The problem report expects the Connected line and both addresses, so setUp waits until
        // the binder has them as well as the bound service.
        Bus.await(() -> activity.hdlService != null && binder.getRemoteAddress() != null && binder.getLocalAddress() != null);
    }

    @After
    public void tearDown() throws Exception {
        Bus.stop();
    }

    private Intent clickAndGetEmail(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // The started activity is the chooser; the email itself travels in its EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getSelector().getDataString());
        assertArrayEquals(new String[]{"support@feedback.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return email;
    }

    @Test
    public void problemReportHoldsDeviceNetworkAndComponents() {
        Intent email = clickAndGetEmail(R.id.button_report_problem);

        assertEquals("Problem with Smart Home 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Android version: " + android.os.Build.VERSION.RELEASE + "\nModel: "));
        assertTrue(body, body.contains("Installation: " + AppSettings.getInstance(context).getUniqueIdentifier() + "\n"));
        assertTrue(body, body.contains("Connected: Yes\nBroadcast address: /10.77.0.255\nLocal address: /10.77.0.1\n"));
        assertTrue(body, body.contains("Network name: " + Bus.NETWORK + "\n"));
        // The header lists every column in table order, each followed by a semicolon, including
        // the last.
        assertTrue(body, body.contains("Components:\n_id;wifi_name;wifi_mac;subnet_id;device_id;device_type;device_group;remark;sort_order;hidden;\n"));
        // The match starts after the _id value, because the id given by the insert is not fixed.
        assertTrue(body, body.contains(";home;null;1;41;428;null;Garden relay;null;0;\n"));
        assertTrue(body, body.endsWith("----------\n"));
    }

    @Test
    public void feedbackHasItsSubjectAndAnEmptyBody() {
        Intent email = clickAndGetEmail(R.id.button_give_feedback);

        assertEquals("Feedback on Smart Home 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The feedback body is an empty string rather than a missing extra.
        assertEquals("", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
