/*
 * Checks that the NFC detector screen, opened with a plain intent, sends its panel output command
 * after a delay. The command is seen in the gateway's log file, read only from the length it had
 * before the test. A toast confirms the send.
 */
package com.dalvivik.android.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NfcDetectorActivity2Test {
    /**
     * The gateway log path comes from the GATEWAY_LOG environment variable, falling back to a
     * default under /tmp.
     */
    private static final File GATEWAY_LOG = new File(System.getenv().getOrDefault("GATEWAY_LOG", "/tmp/hdl-gateway.log"));

    @After
    public void tearDown() throws Exception {
        Bus.stop();
    }

    private static String gatewayLogAfter(long offset) {
        try {
            String log = new String(Files.readAllBytes(GATEWAY_LOG.toPath()));
            // If the file is now shorter than the offset, an empty tail is returned instead of
            // substring throwing.
            return log.substring((int) Math.min(offset, log.length()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sendsThePanelOutputCommandAfterItsDelay() throws Exception {
        Bus.startService();
        // Remembering the current length makes lines left by earlier runs invisible to the check.
        long start = GATEWAY_LOG.length();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NfcDetectorActivity2.class);
        NfcDetectorActivity2 activity = Robolectric.buildActivity(NfcDetectorActivity2.class, intent).setup().get();
        Bus.await(() -> activity.hdlService != null);

        // Advances the main looper's clock by 3.5 seconds, so a delayed post shorter than that
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));

        // The gateway records operation, target and hex payload; the command goes to 1/22 with
        // payload 120401.
        Bus.await(() -> gatewayLogAfter(start).contains("op E3D8 to 1/22 payload 120401"));
        assertEquals("Command sent", ShadowToast.getTextOfLatestToast());
    }
}
