/*
 * Opens three module detail screens with Screens.open against the gateway that Bus runs and checks
 * what each fragment shows once its replies arrive. Each test sees "N/A" as the placeholder, polls
 * with Bus.await until the awaited fields change, then compares the fields with the gateway's
 * values. setUp and tearDown start and stop the bus around every test, so each test gets its own
 * session.
 */
package com.dalvivik.android.smarthome.fragment;

import static com.dalvivik.android.smarthome.fragment.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** IP module screens (both 0xF038 reply forms) and the logic module clock, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IpInfoFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Started before each test so the screens opened below have a service to answer them;
        // tearDown pairs it with Bus.stop.
        Bus.startService();
    }

    @After
    public void tearDown() throws Exception {
        Bus.stop();
    }

    @Test
    public void ipInfoShowsTheFiveValueNetworkReplyAndTheLoginSettings() {
        IpInfoFragment ip = Screens.screen(Screens.open(21, 234, "IP module"));
        View root = ip.getView();
        // Checked before any wait: "N/A" is the screen's value until a reply lands, and the await
        // below uses it as its "not yet" marker.
        assertEquals("N/A", text(root, R.id.textView_ip_address));
        // Waits for both the subnet, from the network reply, and the username, from the login
        // settings, because they arrive separately and waiting on one alone could leave the other
        // still at N/A.
        Bus.await(() -> !"N/A".equals(text(root, R.id.textView_subnet)) && !"N/A".equals(text(root, R.id.textView_username)));
        assertEquals("10.77.0.2", text(root, R.id.textView_ip_address));
        assertEquals("10.77.0.1", text(root, R.id.textView_gateway));
        assertEquals("6000", text(root, R.id.textView_port));
        assertEquals("255.255.255.0", text(root, R.id.textView_subnet));
        assertEquals("H.D.L.1.2.21", text(root, R.id.textView_mac));
        assertEquals("Peer to peer (P2P)", text(root, R.id.textView_connection_type));
        // Only the prefix is checked, so any project name starting with "home" passes.
        assertTrue(text(root, R.id.textView_project).startsWith("home"));
    }

    @Test
    public void ipModuleConfigShowsTheSixValueNetworkReply() {
        IpModuleConfigFragment ip = Screens.screen(Screens.open(22, 32, "IP gateway"));
        View root = ip.getView();
        // Only the MAC is awaited; the other three fields are expected to have filled by then,
        // since all four come from the same six-value reply.
        Bus.await(() -> !"N/A".equals(text(root, R.id.textView_mac)));
        assertEquals("10.77.0.2", text(root, R.id.textView_ip_address));
        assertEquals("10.77.0.1", text(root, R.id.textView_gateway));
        assertEquals("6000", text(root, R.id.textView_port));
        assertEquals("H.D.L.1.2.22", text(root, R.id.textView_mac));
    }

    @Test
    public void dateTimeShowsTheModuleClock() {
        DateTimeFragment clock = Screens.screen(Screens.open(27, 1106, "Logic module"));
        View root = clock.getView();
        Bus.await(() -> !"N/A".equals(text(root, R.id.textView_date)));
        // The stand-in answers with its own clock.
        assertEquals(SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL).format(new Date()), text(root, R.id.textView_date));
        // Time and last-update values change from run to run, so only their move away from N/A is
        // checked.
        assertTrue(!"N/A".equals(text(root, R.id.textView_time)) && !"N/A".equals(text(root, R.id.textView_time_updated)));
    }
}
