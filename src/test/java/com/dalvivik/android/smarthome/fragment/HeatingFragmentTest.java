/*
 * Tests the floor-heating screens against a bus that is started before each test and stopped after
 * it. One test covers the module screen, with its summary page and channel pages; the others cover
 * the DLP heating page, fed with a canned dlp_floor_heating reply. Each test presses buttons,
 * checks the shown text, and counts commands by operation code through Screens.sent. Two presses
 * leading to exactly one command after the quiet period shows the debounce is working.
 */
package com.dalvivik.android.smarthome.fragment;

import static com.dalvivik.android.smarthome.fragment.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.activity.ComponentDetailActivity;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

/** Floor-heating module (stand-in 1/20) and the DLP floor-heating page. */
@RunWith(RobolectricTestRunner.class)
public class HeatingFragmentTest {

    @Before
    public void setUp() throws Exception {
        Bus.startService();
    }

    @After
    public void tearDown() throws Exception {
        Bus.stop();
    }

    /**
     * Looks among the activity's fragments for the channel page with the given number, and returns
     * null if that page has not been built yet.
     */
    private static FloorHeatingChannelFragment channel(ComponentDetailActivity activity, int channelNo) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FloorHeatingChannelFragment && ((FloorHeatingChannelFragment) fragment).channelNo == channelNo) {
                return (FloorHeatingChannelFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void summaryRowOpensItsChannelWhoseSetpointIsSentAfterTheDebounce() throws Exception {
        ComponentDetailActivity activity = Screens.open(20, 211, "Floor heating");
        FloorHeatingModuleFragment module = Screens.screen(activity);
        ViewPager pager = module.getView().findViewById(R.id.pager);
        // Seven pages: the summary plus six channels, matching the six summary rows checked below.
        assertEquals(7, pager.getAdapter().getCount());
        FloorHeatingSummaryFragment summary = (FloorHeatingSummaryFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FloorHeatingSummaryFragment).findFirst().get();
        // Row tags start at 0, so tag 0 is channel 1.
        View row = summary.getView().findViewWithTag(0);
        // The stand-in's first channel: on, valve open 40 %, current 21, mode 1 with setpoint 20.
        Bus.await(() -> "Channel 1 - Floor 1".equals(text(row, R.id.textView_channel)) && text(row, R.id.textView_channel_details).contains("40% open"));
        assertTrue(text(row, R.id.textView_channel_details).matches("On, valve 40% open, 21 .*\\(target 20 .*, Normal\\)"));
        assertEquals(40, ((ProgressBar) row.findViewById(R.id.progressBar_channel)).getProgress());
        assertEquals(6, ((android.view.ViewGroup) summary.getView().findViewById(R.id.layout_floor_heating_channels)).getChildCount());

        // Row tag 2 is channel 3, at pager item 3, because the summary takes item 0.
        summary.getView().findViewWithTag(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getCurrentItem());

        FloorHeatingChannelFragment page = channel(activity, 3);
        AtomicReference<Config> config = Screens.watch(page);
        View root = page.getView();
        // Waits until the page is ready and shows its channel, so the setpoint read next is the
        // module's value.
        Bus.await(() -> page.ready && "Channel 3 - Floor 3".equals(text(root, R.id.textView_channel_no_and_remark)));
        int setpoint = page.getCurrentSetPoint();
        // The direction is chosen so that two steps stay in range. For example, setpoint 20 gives
        // wanted 22 with the increase button, while 90 or above steps down instead.
        int wanted = setpoint >= 90 ? setpoint - 2 : setpoint + 2;
        int button = wanted > setpoint ? R.id.button_increase_temperature : R.id.button_decrease_temperature;
        root.findViewById(button).performClick();
        root.findViewById(button).performClick();
        assertTrue(text(root, R.id.textView_target_temperature).startsWith(wanted + " "));
        // 300 ms is inside the debounce, so nothing may have been sent yet.
        Thread.sleep(300);
        assertEquals(0, Screens.sent(0x1C5C).size());

        // One command after 500 ms quiet, then the channel's state read back from the module.
        Bus.await(() -> config.get() != null && config.get().get("floor_heating_channel-3") != null
                && ((Object[]) config.get().get("floor_heating_channel-3"))[4 + page.mode] .equals(wanted));
        // Two clicks still produce a single command.
        assertEquals(1, Screens.sent(0x1C5C).size());
        byte[] payload = Screens.sent(0x1C5C).get(0);
        // The first byte is the channel number, and the setpoint for the current mode sits at
        // offset 3 + mode.
        assertEquals(3, payload[0]);
        assertEquals(wanted, payload[3 + page.mode]);
    }

    @Test
    public void heatingPageCyclesModesClampsTheSetpointAndSendsOnceAfterTheDebounce() throws Exception {
        // The unknown module's screen only serves as a host activity for the DLP page.
        ComponentDetailActivity activity = Screens.open(33, 9999, "Unknown module");
        HdlComponent dlp = ComponentFactory.createComponent(1, 14, 149, "DLP kitchen");
        // Unit flag, current 21, on, mode 5, setpoints 20/22/24/95, mode 5 uses the second one.
        Screens.reply(dlp, "dlp_floor_heating", new Object[]{true, 21, true, 5, 20, 94, 24, 18, true});
        // Replaces the host's detail screen with the DLP heating page for device 14.
        HeatingFragment heating = Screens.show(activity, (HeatingFragment) HeatingFragment.newInstance(dlp, 14));
        ShadowLooper.idleMainLooper();
        View root = heating.getView();
        // Mode 5 is shown as "Timer" and uses the second setpoint, 94.
        assertEquals("Timer", text(root, R.id.textView_current_mode));
        assertEquals("94 °C", text(root, R.id.textView_target_temperature));
        assertEquals("21 °C", text(root, R.id.textView_current_temperature));

        // Mode 5 follows setpoint 2, which stops at 95.
        root.findViewById(R.id.button_increase_temperature).performClick();
        root.findViewById(R.id.button_increase_temperature).performClick();
        // 94 goes to 95 on the first press and stays at 95 on the second.
        assertEquals("95 °C", text(root, R.id.textView_target_temperature));
        // Next after 5 is 1, previous before 1 is 5.
        root.findViewById(R.id.button_mode_next).performClick();
        // Stepping forward from mode 5 wraps to mode 1, shown as "Normal".
        assertEquals("Normal", text(root, R.id.textView_current_mode));
        root.findViewById(R.id.button_mode_previous).performClick();
        root.findViewById(R.id.button_mode_previous).performClick();
        // Two steps back from mode 1 go 5 and then 4, shown as "Away"; mode 4 uses the fourth
        // setpoint, 18.
        assertEquals("Away", text(root, R.id.textView_current_mode));
        for (int i = 0; i < 15; i++) {
            // Fifteen presses would take 18 to 3, but the setpoint stops at 5 after 13 presses.
            root.findViewById(R.id.button_decrease_temperature).performClick();
        }
        // Switches heating off; the payload below carries this as its second byte.
        root.findViewById(R.id.toggleButton_heating).performClick();
        assertEquals("5 °C", text(root, R.id.textView_target_temperature));

        Thread.sleep(300);
        assertEquals(0, Screens.sent(0x1946).size());
        // Not pumped to the stand-in: its DLP keeps its heating state.
        for (int i = 0; i < 30 && Screens.sent(0x1946).isEmpty(); i++) {
            // Polls in 100 ms steps for up to 3 s until the debounced command appears.
            Thread.sleep(100);
        }
        // Waits a little longer so that any second command would be caught.
        Thread.sleep(300);
        assertEquals(1, Screens.sent(0x1946).size());
        // Celsius (0), off, mode 4, setpoints 20/95/24/5.
        assertArrayEquals(new byte[]{0, 0, 4, 20, 95, 24, 5}, Screens.sent(0x1946).get(0));
    }

    @Test
    public void aModeOutsideOneToFiveHasNoSetpointToStepAndLaterStatesStillShow() {
        // Mode 0 lies outside 1 to 5, so no setpoint applies and the page shows "N/A".
        ComponentDetailActivity activity = Screens.open(33, 9999, "Unknown module");
        HdlComponent dlp = ComponentFactory.createComponent(1, 14, 149, "DLP kitchen");
        Screens.reply(dlp, "dlp_floor_heating", new Object[]{true, 21, true, 0, 20, 22, 24, 18, true});
        HeatingFragment heating = Screens.show(activity, (HeatingFragment) HeatingFragment.newInstance(dlp, 14));
        ShadowLooper.idleMainLooper();
        View root = heating.getView();
        assertEquals("N/A", text(root, R.id.textView_target_temperature));

        root.findViewById(R.id.button_increase_temperature).performClick();
        root.findViewById(R.id.button_decrease_temperature).performClick();
        // The step buttons change nothing while no setpoint applies.
        assertEquals("N/A", text(root, R.id.textView_target_temperature));
        Screens.reply(dlp, "dlp_floor_heating", new Object[]{true, 21, true, 1, 20, 22, 24, 18, true});
        // A later reply with mode 1 is still applied and shows the first setpoint, 20.
        assertEquals("20 °C", text(root, R.id.textView_target_temperature));
    }
}
