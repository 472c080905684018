/*
 * Checks the service's packet decoder by building raw reply frames and sending them over loopback
 * UDP to port 6000, where the service started by Bus listens. setUp starts a service before each
 * test and tearDown stops it, which frees the port for the next test. feed builds each frame as a
 * reply from module 1/99. Each test registers a callback through the binder, feeds frames, then
 * polls with Bus.await until the callback has produced its result.
 */
package com.dalvivik.android.smarthome.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.AbstractLowLevelHdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Packet rules of the service's decoder, fed through its UDP port the way a module's reply arrives. */
@RunWith(RobolectricTestRunner.class)
public class HdlPacketRulesTest {
    private HdlService.ServiceBinder binder;
    /**
     * Filled by the status callback and read by the polling in Bus.await, which may run on
     * different threads, hence the concurrent map.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // startService returns only once the service's socket is open, so frames fed after this
        // line have a listener.
        binder = Bus.startService();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the service and waits for port 6000 to come free; without this the next test's
        // service could not bind it.
        Bus.stop();
    }

    /** A reply from module 1/99 of the given type: length byte 11 + payload, CRC left zero. */
    private static void feed(int type, int op, int... payload) throws Exception {
        // The frame has 25 fixed bytes, then the payload, then 2 CRC bytes that stay zero; a
        // 4-byte payload gives 31 bytes.
        byte[] b = new byte[27 + payload.length];
        // Bytes 0..3 before the header stay zero.
        System.arraycopy("HDLMIRACLE".getBytes(StandardCharsets.US_ASCII), 0, b, 4, 10);
        b[14] = b[15] = (byte) 0xAA;
        // The length byte counts from byte 16 through the CRC, so it is 11 + N; for N = 4 it is
        // 15.
        b[16] = (byte) (11 + payload.length);
        // The source address 1/99 must match the component the test registers, or the reply is not
        // routed to its callback.
        b[17] = 1;
        b[18] = 99;
        // Device type and operation are big-endian: type 134 becomes 0x00, 0x86 and operation
        // 0x1949 becomes 0x19, 0x49.
        b[19] = (byte) (type >> 8);
        b[20] = (byte) type;
        b[21] = (byte) (op >> 8);
        b[22] = (byte) op;
        // The target bytes 23..24 stay zero and the payload starts at 25; each int is cut to its
        // low byte, so 0xF8 fits.
        for (int i = 0; i < payload.length; i++) {
            b[25 + i] = (byte) payload[i];
        }
        // The frame goes to the service's port on loopback, and try-with-resources closes the
        // sending socket.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 6000));
        }
    }

    @Test
    public void headerIsHdlMiracleFollowedByAaAa() {
        byte[] b = new byte[27];
        System.arraycopy("HDLMIRACLE".getBytes(StandardCharsets.US_ASCII), 0, b, 4, 10);
        b[14] = b[15] = (byte) 0xAA;
        assertTrue(AbstractLowLevelHdlService.isHdlPacket(b));
        b[15] = 0x55;
        assertFalse(AbstractLowLevelHdlService.isHdlPacket(b));
        assertFalse(AbstractLowLevelHdlService.isHdlPacket(Arrays.copyOf(b, 22)));
    }

    @Test
    public void repliesAreReadByOperationAndPayloadLength() throws Exception {
        // Same address and type (1/99, 134) as the frames that feed builds.
        HdlComponent sensor = ComponentFactory.createComponent(1, 99, 134, null);
        binder.requestStatus(sensor, (component, key, value) -> values.put(key, value));
        feed(134, 0x1949, 7, 0, 0, 0);                        // N = 4: not a temperature
        feed(134, 0xE3E5, 5, 25, 0, 0, 0, 0);                 // unasked temperature, N = 6
        feed(134, 0xDA44, 26, 12, 1, 13, 30, 0);              // date without the 0xF8 flag, N = 6
        feed(134, 0x1646, 0xF8, 43, 1, 94, 1, 0, 0, 0, 0);    // N = 9: four sensor values
        feed(134, 0x1949, 2, 0, 0, 0xAC, 0x41);               // N = 5: 21.5 little-endian
        // Waits only for the key of the last frame; the assertions below assume that the earlier
        // frames were decoded by then.
        Bus.await(() -> values.containsKey("temperature-2"));
        // The 0x1949 frame with N = 4 must leave no temperature-7 key.
        assertFalse(values.containsKey("temperature-7"));
        assertArrayEquals(new Object[]{5, 25}, (Object[]) values.get("temperature-5"));
        // Year byte 26 is read as 2026; the other bytes pass through unchanged.
        assertArrayEquals(new int[]{2026, 12, 1, 13, 30, 0}, (int[]) values.get("date_time"));
        // In this check 23 comes from byte 43 minus 20, and 350 from 1 * 256 + 94.
        assertArrayEquals(new Object[]{true, 23, 350, true}, (Object[]) values.get("sensor_status"));
        // The bytes 0x00, 0x00, 0xAC, 0x41 read little-endian are 0x41AC0000, which is the float
        // 21.5.
        assertArrayEquals(new Object[]{2, 21.5f}, (Object[]) values.get("temperature-2"));
    }

    @Test
    public void iconFramesOfType175AreSplitInTwelves() throws Exception {
        // A one-element array lets the lambda hand its result back to the test thread.
        final Object[] response = new Object[1];
        HdlComponent panel = ComponentFactory.createComponent(1, 99, 175, null);
        binder.requestImages(panel, 0, 1, 0, (component, page, button, frame, state, bytes) ->
                response[0] = page + "/" + button + "/" + frame + "/" + state);
        // Index byte 17 splits into twelve frames as frame 17 - 12 = 5 (in eights it would be
        // frame 1). Status 4 comes back as "on", and the payload is the 22-byte length of an icon
        // frame reply.
        feed(175, 0x194D, 4, 17, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        Bus.await(() -> response[0] != null);
        assertEquals("0/1/5/on", response[0]);
    }
}
