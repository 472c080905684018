/*
 * Drives the relay, dimmer and curtain screens and checks both what they send and what comes back.
 * Outgoing operations are read from the service intents with Screens.sent. Incoming levels are
 * caught by a cache callback registered with Screens.watch and read with level. Each test waits
 * for the screen to fill from the gateway before acting, because the starting state is whatever
 * the gateway reports at that moment.
 */
package com.dalvivik.android.smarthome.fragment;

import static com.dalvivik.android.smarthome.fragment.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Relay, dimmer and curtain screens against the gateway stand-in (stubs/gateway/bus.conf 1/11-1/13). */
@RunWith(RobolectricTestRunner.class)
public class RelayFragmentTest {

    @Before
    public void setUp() throws Exception {
        Bus.startService();
    }

    @After
    public void tearDown() throws Exception {
        Bus.stop();
    }

    /**
     * Returns -1 until a config holding a "dimmer_channel_status" array has arrived, so await
     * conditions use >= 0 to mean "levels known". The index is zero-based, so index 2 is channel
     * 3.
     */
    private static int level(AtomicReference<Config> config, int index) {
        Config c = config.get();
        int[] levels = c == null ? null : (int[]) c.get("dimmer_channel_status");
        return levels == null ? -1 : levels[index];
    }

    @Test
    public void relayRowTapSendsTheLevelAndTheStandInReportsIt() {
        RelayFragment relay = Screens.screen(Screens.open(11, 428, "Relay hallway"));
        AtomicReference<Config> config = Screens.watch(relay);
        // Rows are tagged with their zero-based channel index, so tag 2 is the row titled "Channel
        // 3".
        View row = relay.getView().findViewWithTag(2);
        // One row per channel of the 8-channel module, titled by the stand-in's remarks.
        Bus.await(() -> "Channel 3".equals(text(row, R.id.textView_channel)) && level(config, 2) >= 0);
        assertEquals(8, ((android.view.ViewGroup) relay.getView().findViewById(R.id.layout_relays)).getChildCount());
        Switch channelSwitch = row.findViewById(R.id.switch_channel);
        // The switch is checked exactly when the reported level is 100.
        assertEquals(level(config, 2) == 100, channelSwitch.isChecked());

        // Toggles from what the module reports now: a checked switch (level 100) should send 0,
        // and an unchecked one 100. This keeps the test independent of the state a previous run
        // left.
        int wanted = channelSwitch.isChecked() ? 0 : 100;
        row.performClick();

        // Passes only once the gateway reports the new level back through the cache, not merely
        // when the tap was handled.
        Bus.await(() -> level(config, 2) == wanted);
        assertEquals(wanted == 100, channelSwitch.isChecked());
    }

    @Test
    public void dimmerDragIsSentOnceAfterTheDebounceAndTheLevelComesBack() throws Exception {
        DimmerFragment dimmer = Screens.screen(Screens.open(12, 600, "Dimmer living room"));
        AtomicReference<Config> config = Screens.watch(dimmer);
        View row = dimmer.getView().findViewWithTag(1);
        Bus.await(() -> "Channel 2 - ".equals(text(row, R.id.textView_channel)) && level(config, 1) >= 0);
        SeekBar bar = row.findViewById(R.id.seekBar_channel);
        // Targets 60 unless the bar already sits at 60, then 40, so a matching level can only come
        // from this drag.
        int wanted = bar.getProgress() == 60 ? 40 : 60;

        // A drag through three positions within 250 ms sends only the last one.
        dimmer.onProgressChanged(bar, 20, true);
        dimmer.onProgressChanged(bar, 35, true);
        dimmer.onProgressChanged(bar, wanted, true);
        // The percentage label follows each change at once, before anything is sent.
        assertEquals(wanted + "%", text(row, R.id.textView_channel_percentage));
        Thread.sleep(150);
        // After 150 ms, still inside the 250 ms window, no 0x0031 operation has reached the
        // service yet.
        assertEquals(0, Screens.sent(0x0031).size());

        Bus.await(() -> level(config, 1) == wanted);
        assertEquals(1, Screens.sent(0x0031).size());
        // The single payload holds channel 2 (one-based; the row's tag is 1), the level, then two
        // zero bytes.
        assertArrayEquals(new byte[]{2, (byte) wanted, 0, 0}, Screens.sent(0x0031).get(0));
        // The bar itself moves when the module's reported level comes back.
        Bus.await(() -> bar.getProgress() == wanted);
    }

    @Test
    public void curtainButtonsSendTheOperationAndRemarksShow() {
        CurtainControllerFragment curtain = Screens.screen(Screens.open(13, 705, "Curtains"));
        View root = curtain.getView();
        // Each curtain button's label comes from the module's channel remarks; the awaited one
        // appears last, and by then the others have filled as well.
        Bus.await(() -> "Channel 4".equals(text(root, R.id.textView_channel2_forward_remark)));
        assertEquals("Channel 1", text(root, R.id.textView_channel1_backward_remark));

        root.findViewById(R.id.button_channel2_backward).performClick();
        root.findViewById(R.id.button_channel1_stop).performClick();

        // Payloads follow click order as curtain then operation: 2,2 for curtain 2 backward and
        // 1,0 for curtain 1 stop.
        assertArrayEquals(new byte[]{2, 2}, Screens.sent(0xE3E0).get(0));
        assertArrayEquals(new byte[]{1, 0}, Screens.sent(0xE3E0).get(1));
        // Reads the gateway's log to confirm that the stop request for curtain 1 reached the
        // gateway itself, not just the service intent.
        Bus.await(() -> Screens.standInGot("op E3E0 to 1/13 payload 0100"));
    }
}
