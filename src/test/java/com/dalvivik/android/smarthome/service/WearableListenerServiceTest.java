/*
 * Checks that the wearable message service plays its sound only for a message that holds the full
 * phrase. message builds a MessageEvent with path "/command" and the given text as bytes. The
 * shorter text must not play R.raw.cantdo, and the longer one must.
 */
package com.dalvivik.android.smarthome.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalvivik.android.smarthome.R;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearableListenerServiceTest {

    /**
     * The text is turned into bytes with the platform default charset; the request id and source
     * node are fixed.
     */
    private static MessageEvent message(final String text) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/command"; }
            public byte[] getData() { return text.getBytes(); }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    @Test
    public void aMessageWithTheFourWordsPlaysTheSound() {
        WearableListenerService service = Robolectric.buildService(WearableListenerService.class).create().get();

        // This message lacks some of the words in the longer one below, so nothing may be played.
        service.onMessageReceived(message("open the doors"));
        assertFalse(shadowOf(service.soundPool).wasResourcePlayed(R.raw.cantdo));

        service.onMessageReceived(message("open the pod bay doors, please"));
        assertTrue(shadowOf(service.soundPool).wasResourcePlayed(R.raw.cantdo));
    }
}
