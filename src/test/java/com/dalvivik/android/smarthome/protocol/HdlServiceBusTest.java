/*
 * Runs the service's jobs end to end against the gateway that Bus reaches on UDP port 6000. The
 * jobs are discovery into the content provider, rediscovery after a connectivity change, config
 * loaded from the network, then memory, then disk, icon frames saved as PNG files, and resending
 * an unanswered icon request. Each test gets a fresh service from setUp and stops it in tearDown.
 * Bus.await pumps the main looper and hands started intents to the service while it polls. The
 * gateway keeps module state between tests, so a test first sets what it reads back.
 */
package com.dalvivik.android.smarthome.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ToggleButton;

import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentKeys;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.HdlImageCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.CommandCallback;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The service's jobs against the gateway stand-in (bash stubs/gateway.sh up). */
@RunWith(RobolectricTestRunner.class)
public class HdlServiceBusTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HdlService.ServiceBinder binder;

    @Before
    public void setUp() throws Exception {
        binder = Bus.startService();
    }

    @After
    public void tearDown() throws Exception {
        Bus.stop();
    }

    /**
     * Counts component rows that match a selection. It returns -1 when the resolver gives no
     * cursor, which never equals an expected count, and the cursor is closed after counting.
     */
    private int rows(String selection, String... args) {
        try (Cursor c = context.getContentResolver().query(HdlContract.ComponentsTable.componentsUri, null, selection, args, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    @Test
    public void discoveryStoresEachModuleWithTheNetworkName() {
        final List<HdlComponent> found = new CopyOnWriteArrayList<>();
        // Collects every component that discovery reports. onError does nothing, so a failed
        // discovery shows up as the await timing out.
        binder.addListener(new CommandCallback() {
            @Override
            public void onComplete(HdlComponent component) {
                found.add(component);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        binder.requestDiscovery();
        // Waits until the type-9999 module is stored under the network name and at least 23
        // components have been reported; stored rows and callbacks can arrive in either order.
        Bus.await(() -> rows("wifi_name=? AND device_type=?", Bus.NETWORK, "9999") == 1 && found.size() >= 23);
        assertEquals(23, rows("wifi_name=? AND subnet_id=?", Bus.NETWORK, "1"));
        // Selection args are strings, so the numbers are passed as text.
        assertEquals(1, rows("wifi_name=? AND device_id=? AND device_type=? AND remark=? AND device_group=?",
                Bus.NETWORK, "11", "428", "Relay hallway", "relay"));
        assertTrue(found.stream().anyMatch(c -> c.getDeviceId() == 14 && "DLP kitchen".equals(c.getRemark())));
    }

    @Test
    public void connectivityChangeSearchesAgainUnderTheNewNetworkName() throws Exception {
        final List<byte[]> sent = new CopyOnWriteArrayList<>();
        // Keeps frames whose source is 11/253 (bytes 17 and 18); the cast makes 253 match Java's
        // signed byte -3.
        binder.registerBytesListener(bytes -> {
            if (bytes[17] == 11 && bytes[18] == (byte) 253) {
                sent.add(bytes.clone());
            }
        });
        // A Wi-Fi connection that differs only in its SSID, so the same subnet is searched but the
        // rows are stored under "hdl-test-2".
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("hdl-test-2");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("10.77.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Broadcasting CONNECTIVITY_ACTION with the active network info makes the service's
        // receiver start a new discovery.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
        Bus.await(() -> rows("wifi_name=?", "hdl-test-2") == 23);
        // The search the app broadcast (and got back itself): length 11, CRC-16/XMODEM 5B1B
        byte[] search = sent.stream().filter(b -> b[21] == 0 && b[22] == 0x0E).findFirst().get();
        // Bytes 16..26 hold length 11 (no payload), source 11/253, type bytes -1, -3, operation
        // 0x000E, target 0xFF/0xFF, then the CRC.
        assertArrayEquals(new byte[]{11, 11, -3, -1, -3, 0, 14, -1, -1, 0x5B, 0x1B}, Arrays.copyOfRange(search, 16, 27));
    }

    @Test
    public void componentStatusComesFromNetworkThenMemoryThenDisk() throws Exception {
        final HdlComponent relay = ComponentFactory.createComponent(1, 11, 428, "Relay hallway");
        final Map<ConfigSource, Config> loaded = new ConcurrentHashMap<>();
        // A config counts for a source only once it holds both the channel remarks and the channel
        // levels, so partial configs are ignored.
        ComponentConfigCache.ConfigLoadListener listener = (config, key, source) -> {
            if (config.get("channel_remark-8") != null && config.get("dimmer_channel_status") != null) {
                loaded.put(source, config);
            }
        };
        // Sets channel 3 to level 100 first, because the gateway keeps levels from earlier tests.
        // The level reply lists channels from 1 upward, so channel 3 lands at index 2.
        binder.sendDimming(relay, 3, 100);
        ComponentConfigCache.getInstance(context).loadConfig(relay, listener, false, binder);
        Bus.await(() -> loaded.containsKey(ConfigSource.NETWORK));
        Config config = loaded.get(ConfigSource.NETWORK);
        int[] levels = config.get("dimmer_channel_status");
        assertEquals(8, levels.length);
        assertEquals(100, levels[2]);
        // The gateway names channel k "Channel " + k.
        assertEquals("Channel 8", config.get("channel_remark-8"));

        // A second load of the same component must be answered from memory with an equal config.
        ComponentConfigCache.getInstance(context).loadConfig(relay, listener, false, binder);
        assertEquals(config, loaded.get(ConfigSource.MEMORY));

        String key = ComponentKeys.getKey(relay, true, context);
        // Writes the config to the files directory under key + ".config"; the await then waits
        // until that file is non-empty.
        new ComponentConfigCache.ConfigWriteTask(key, config, context).execute();
        Bus.await(() -> new File(context.getFilesDir(), key + ".config").length() > 0);
        // Stopping drops the caches and restarting makes new ones, so the memory copy is gone and
        // the next load has to come from disk.
        Bus.stop();
        binder = Bus.startService();
        // Uses a new component with the same address and type but no remark; the check below holds
        // only if it maps to the file written above.
        ComponentConfigCache.getInstance(context).loadConfig(ComponentFactory.createComponent(1, 11, 428, null), listener, false, binder);
        Bus.await(() -> loaded.containsKey(ConfigSource.DISK));
        assertEquals(100, ((int[]) loaded.get(ConfigSource.DISK).get("dimmer_channel_status"))[2]);
    }

    @Test
    public void buttonIconsAreFetchedFrameByFrameAndSaved() {
        HdlComponent dlp = ComponentFactory.createComponent(1, 16, 165, "DLP office");
        HdlImageCache.getInstance(context).loadImages(dlp, 0, 1, 0, new ToggleButton(context), binder);
        String base = ComponentKeys.getKey(dlp, true, context);
        // Both the on and the off frames of page 0, button 1 must end up as PNG files named after
        // the component key.
        Bus.await(() -> new File(context.getFilesDir(), base + "-0-0-1-on.png").exists()
                && new File(context.getFilesDir(), base + "-0-0-1-off.png").exists());
    }

    @Test
    public void iconRequestWithoutReplyIsSentSevenTimesThenDropped() throws Exception {
        final List<byte[]> sent = new CopyOnWriteArrayList<>();
        // Records every frame with operation 0x194C, the icon request, including each resend.
        binder.registerBytesListener(bytes -> {
            if (bytes[21] == 0x19 && bytes[22] == 0x4C) {
                sent.add(bytes.clone());
            }
        });
        // The test expects no reply for this address and type, so the request is never answered.
        HdlComponent absent = ComponentFactory.createComponent(1, 99, 149, null);
        binder.requestImages(absent, 1, 0, 0, (c, page, button, frame, state, bytes) -> { });
        Bus.await(() -> sent.size() >= 7);
        // The extra second shows that no eighth request follows the seventh.
        Thread.sleep(1000);
        assertEquals(7, sent.size());
        for (byte[] b : sent) {
            // Each recorded copy has the same target 1/99 and payload [5, 0], so every retry
            // resends the request unchanged.
            assertArrayEquals(new byte[]{1, 99, 5, 0}, Arrays.copyOfRange(b, 23, 27));
        }
    }
}
