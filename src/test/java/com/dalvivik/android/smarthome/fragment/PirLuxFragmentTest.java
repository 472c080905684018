/*
 * Exercises sensor screens: the temperature sensor screen, which shows a row only for each sensor
 * reported on, and PIR-style screens, whose dry-contact rows depend on whether the status reply
 * carries six values or four. First values come from the gateway and are polled with Bus.await.
 * Later ones are pushed with Screens.reply, which feeds ComponentConfigCache and runs the main
 * looper so the views are current before the next assert. fourValueStatus holds one check shared
 * by module types that open different fragment classes.
 */
package com.dalvivik.android.smarthome.fragment;

import static com.dalvivik.android.smarthome.fragment.Screens.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sensor screens against the gateway stand-in (1/19 temperature sensor, 1/24-1/26 PIR screens). */
@RunWith(RobolectricTestRunner.class)
public class PirLuxFragmentTest {

    @Before
    public void setUp() throws Exception {
        Bus.startService();
    }

    @After
    public void tearDown() throws Exception {
        Bus.stop();
    }

    @Test
    public void temperatureSensorShowsTheSensorsThatAreOnAndHidesTheOthers() {
        TemperatureSensorFragment sensors = Screens.screen(Screens.open(19, 134, "Temperature sensor"));
        View root = sensors.getView();
        // Rows start hidden before any reply, so a row turning visible signals that its sensor's
        // reading arrived.
        assertEquals(View.GONE, root.findViewById(R.id.layout_sensor1).getVisibility());
        // The stand-in reports its four sensors on, sensor k at 20 + k degrees.
        Bus.await(() -> root.findViewById(R.id.layout_sensor4).getVisibility() == View.VISIBLE);
        assertEquals("21 °C", text(root, R.id.textView_sensor1));
        assertEquals("24 °C", text(root, R.id.textView_sensor4));

        // A false flag in the reply for sensor 2 must hide only that row; sensor 3's row stays
        // shown.
        Screens.reply(sensors.component, "temperature-2", new Object[]{2, false, 0});
        assertEquals(View.GONE, root.findViewById(R.id.layout_sensor2).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_sensor3).getVisibility());
    }

    @Test
    public void pirLuxShowsTheSixValueStatusWithDryContacts() {
        PirLuxFragment pir = Screens.screen(Screens.open(24, 312, "PIR sensor"));
        View root = pir.getView();
        // The second dry-contact row is awaited because only the six-value status shows it.
        Bus.await(() -> root.findViewById(R.id.layout_dryContact2).getVisibility() == View.VISIBLE);
        assertEquals("Movement", text(root, R.id.textView_motion));
        assertEquals("350 lux", text(root, R.id.textView_brightness));
        assertEquals("23 °C", text(root, R.id.textView_temperature));
        assertEquals("Disconnected", text(root, R.id.textView_dryContact1));
        assertEquals("Connected", text(root, R.id.textView_dryContact2));

        // A later four-value status hides the dry-contact rows again.
        Screens.reply(pir.component, "sensor_status", new Object[]{true, 22, 10, false});
        // Brightness follows the third entry of the new array, 10, giving "10 lux".
        assertEquals(View.GONE, root.findViewById(R.id.layout_dryContact1).getVisibility());
        assertEquals("10 lux", text(root, R.id.textView_brightness));
    }

    /**
     * Opens the module and checks which fragment class the detail screen picked; because the
     * result is assigned to PirLuxFragment, that class must extend it. It then waits for "350 lux"
     * and expects motion off and the dry-contact rows hidden, as a four-value status gives.
     */
    private static void fourValueStatus(int device, int type, String remark, Class<?> screen) {
        PirLuxFragment pir = Screens.screen(Screens.open(device, type, remark));
        assertEquals(screen, pir.getClass());
        View root = pir.getView();
        Bus.await(() -> "350 lux".equals(text(root, R.id.textView_brightness)));
        assertEquals("No movement", text(root, R.id.textView_motion));
        assertEquals(View.GONE, root.findViewById(R.id.layout_dryContact1).getVisibility());
    }

    @Test
    public void heatingModuleOpensSwitchSingleWithTheFourValueStatus() {
        // Device 1/25 with type 308 must open SwitchSingleFragment yet read the same sensor
        // status.
        fourValueStatus(25, 308, "Heating", SwitchSingleFragment.class);
    }

    @Test
    public void relayModuleOpensComponentListFragment2WithTheFourValueStatus() {
        // Device 1/26 with type 305 must open ComponentListFragment2 with the same four-value
        // status.
        fourValueStatus(26, 305, "Relay module", ComponentListFragment2.class);
    }
}
