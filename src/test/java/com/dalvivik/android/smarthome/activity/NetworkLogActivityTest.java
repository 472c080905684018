/*
 * Tests that the network log screen renders bus packets as text. setUp starts the bus and waits
 * for the activity's service, and log() reads the log view's current text. One test asks the
 * binder for discovery and waits for a search reply to appear, then clears the log from the menu.
 * The other feeds one hand-built packet straight to onBytes and compares the whole log text.
 */
package com.dalvivik.android.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkLogActivityTest {
    private HdlService.ServiceBinder binder;
    private NetworkLogActivity activity;

    @Before
    public void setUp() throws Exception {
        binder = Bus.startService();
        activity = Robolectric.setupActivity(NetworkLogActivity.class);
        Bus.await(() -> activity.hdlService != null);
    }

    @After
    public void tearDown() throws Exception {
        Bus.stop();
    }

    private String log() {
        return activity.logView.getText().toString();
    }

    @Test
    public void showsThePacketsOfTheBusAndClears() {
        binder.requestDiscovery();
        // Bus.await polls until the search reply from 1/18 has been decoded and appended.
        Bus.await(() -> log().contains("From: 10.77.0.2/1/18, type 0x07F0 (4 keys multifunction touch panel)\nOperation: 0x000F (search reply)"));
        assertTrue(log(), log().contains("Content: [Touch panel]\nTarget: 11/253\n"));

        // The clear action empties the view entirely.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));

        assertEquals("", log());
    }

    @Test
    public void decodesOnePacketAndReadsOnlyThePayloadAsText() {
        // The packet is longer than its payload and filled with 'X', so any text past the declared
        // length would show up in the expected output.
        byte[] packet = new byte[105];
        Arrays.fill(packet, (byte) 'X'); // what follows the payload must not show
        // The first four bytes are the sender's IPv4 address, printed as 10.77.0.2.
        System.arraycopy(new byte[]{10, 77, 0, 2}, 0, packet, 0, 4);
        // The length byte counts 11 header bytes plus the 3-byte payload, so only "Hi!" is read as
        // content.
        packet[16] = 11 + 3;
        packet[17] = 1;
        // Bytes 17 and 18 are the sender's subnet and device (1/22), 19 and 20 its type, 21 and 22
        // the operation 0xE3D8, and 23 and 24 the target 1/18.
        packet[18] = 22;
        packet[19] = 0x07;
        packet[20] = (byte) 0xF0; // type 2032
        packet[21] = (byte) 0xE3;
        packet[22] = (byte) 0xD8;
        packet[23] = 1;
        packet[24] = 18;
        System.arraycopy("Hi!".getBytes(), 0, packet, 25, 3);
        // Emptying the log first lets the assertion compare the text of this packet alone.
        activity.logView.setText("");

        activity.onBytes(packet);

        // The description comes from the component factory, so the test does not pin the type's
        // wording.
        String description = ComponentFactory.createComponent(1, 22, 2032, null).getDescription();
        // The payload is shown twice, as hex bytes and as text, and each entry ends with a blank
        // line.
        assertEquals("From: 10.77.0.2/1/22, type 0x07F0 (" + description + ")\n"
                + "Operation: 0xE3D8 (set key)\n"
                + "Content: [48 69 21]\n"
                + "Content: [Hi!]\n"
                + "Target: 1/18\n\n", log());
    }
}
