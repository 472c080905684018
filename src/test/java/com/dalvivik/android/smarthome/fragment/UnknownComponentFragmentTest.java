/*
 * Checks the screen shown for an unrecognised module type and a table of fixed module screens. The
 * unknown screen shows the raw type code and the remark and builds a mail report from them through
 * a chooser. It can also switch the module to another type, after which the detail activity shows
 * that type's screen in the same container. fixedScreensOpenWithTheirLayout walks rows of device,
 * type, expected fragment class and title string, opening each in its own activity.
 */
package com.dalvivik.android.smarthome.fragment;

import static com.dalvivik.android.smarthome.fragment.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.activity.ComponentDetailActivity;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The unknown-module screen and the fixed screens (stand-in modules 1/28-1/33). */
@RunWith(RobolectricTestRunner.class)
public class UnknownComponentFragmentTest {

    @Before
    public void setUp() throws Exception {
        Bus.startService();
    }

    @After
    public void tearDown() throws Exception {
        Bus.stop();
    }

    @Test
    public void sendBuildsTheMailWithTheDeviceDetails() {
        ComponentDetailActivity activity = Screens.open(33, 9999, "Unknown module");
        View root = Screens.screen(activity).getView();
        // The unrecognised type 9999 is shown as its raw code.
        assertEquals("9999", text(root, R.id.textView_component_type_code));
        assertEquals("Unknown module", text(root, R.id.editText_remark));
        ((Spinner) root.findViewById(R.id.spinner_component_type)).setSelection(2);

        // Position 2 of the type spinner was selected just before, and the body check below
        // expects it to read "Dimmer".
        root.findViewById(R.id.button_send).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The intent itself is SEND_MULTIPLE, while its "mailto:" selector limits the choice to
        // apps that handle mail.
        assertEquals("mailto:", send.getSelector().getDataString());
        String body = send.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT).get(0).toString();
        // The body gives the code in decimal and hex (9999 is 0x270F), then the remark and the
        // chosen type.
        assertTrue(body, body.startsWith("Component type code: 9999 / 0x270F\nRemark: Unknown module\nComponent type: Dimmer\n"));
    }

    @Test
    public void useAsChangesTheTypeAndOpensThatScreen() {
        ComponentDetailActivity activity = Screens.open(33, 9999, "Unknown module");
        View root = Screens.screen(activity).getView();
        Spinner useAs = root.findViewById(R.id.spinner_use_as);
        // Eight types are offered, with "Curtain controller" last at position 7.
        assertEquals(8, useAs.getCount());
        assertEquals("Curtain controller", useAs.getItemAtPosition(7));
        useAs.setSelection(1);

        root.findViewById(R.id.button_use).performClick();
        // Runs pending main-thread work from the click so the container holds the new screen
        // before it is read.
        ShadowLooper.idleMainLooper();

        Fragment dimmer = Screens.screen(activity);
        assertEquals(DimmerFragment.class, dimmer.getClass());
        // Position 1 maps to device type 600; the new dimmer screen receives it in its arguments
        // and draws six channel rows.
        assertEquals(600, dimmer.getArguments().getInt("device_type"));
        assertEquals(6, ((ViewGroup) dimmer.getView().findViewById(R.id.layout_dimmers)).getChildCount());
    }

    @Test
    public void fixedScreensOpenWithTheirLayout() {
        // Each row gives device id, type code, expected fragment class and title string resource.
        Object[][] screens = {
                {28, 137, DryContactInputFragment.class, R.string.module_dry_contact_input},
                {29, 106, HvacFragment.class, R.string.module_hvac},
                {30, 319, IrEmitterFragment.class, R.string.module_ir_emitter},
                {31, 1018, Rs232IpGatewayFragment.class, R.string.module_rs232_ip_gateway},
                {32, 132, WideFieldPirSensorFragment.class, R.string.module_wide_field_pir},
        };
        for (Object[] s : screens) {
            ComponentDetailActivity activity = Screens.open((Integer) s[0], (Integer) s[1], "Fixed");
            Fragment screen = Screens.screen(activity);
            assertEquals(s[2], screen.getClass());
            // The title is taken as the first child of the fragment's root view group.
            TextView title = (TextView) ((ViewGroup) screen.getView()).getChildAt(0);
            assertEquals(activity.getString((Integer) s[3]), title.getText().toString());
        }
    }
}
