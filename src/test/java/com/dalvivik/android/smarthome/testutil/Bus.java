package com.dalvivik.android.smarthome.testutil;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.HdlImageCache;
import com.dalvivik.android.smarthome.protocol.hdl.service.AbstractLowLevelHdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Joins a Robolectric test to the gateway stand-in (stubs/gateway.sh up: modules of
 * stubs/gateway/bus.conf at 10.77.0.2:6000, this machine 10.77.0.1/24 on veth hdl0).
 * <pre>
 * Bus.requireGateway()          fails with a clear message unless stubs/gateway.sh up ran and port 6000 is free.
 * Bus.connectWifi()             Wi-Fi "hdl-test" connected: DHCP info 10.77.0.1/255.255.255.0, connection
 *                               info, active network, sticky CONNECTIVITY_ACTION. The app then computes
 *                               broadcast 10.77.0.255 and network name "hdl-test" (Bus.NETWORK).
 * Bus.startService()            requireGateway() + connectWifi(), makes the app's caches anew for this
 *                               test's application, creates HdlService with Robolectric's
 *                               ServiceController and makes every bindService from the app connect to it;
 *                               returns its ServiceBinder once it listens on port 6000. Its connectivity
 *                               receiver starts a discovery.
 * Bus.await(condition)          runs the app until condition is true (fails after 20 s): idles the main
 *                               looper and hands each intent the app started for HdlService to the service
 *                               (Robolectric does not run startService by itself).
 * Bus.stop()                    destroys the service (frees port 6000) and drops the app's caches; @After.
 * </pre>
 * The stand-in keeps module state while it runs: set what a test relies on first.
 */
public class Bus {
    public static final String NETWORK = "hdl-test";

    private static ServiceController<HdlService> controller;
    private static int handledIntents;

    public static void requireGateway() {
        try {
            // One test run at a time uses port 6000 on this machine: later runs wait here. The lock
            // is kept in the system properties, which all of Robolectric's sandboxes share.
            if (!System.getProperties().containsKey("hdl.bus.lock")) {
                System.getProperties().put("hdl.bus.lock", new java.io.RandomAccessFile("/tmp/hdl-bus.lock", "rw").getChannel().lock());
            }
            if (NetworkInterface.getByName("hdl0") == null) {
                fail("Gateway stand-in not up: run 'bash stubs/gateway.sh up' (as root) before the tests");
            }
            for (int i = 0; i < 100 && !portFree(); i++) {
                Thread.sleep(50);
            }
            new java.net.DatagramSocket(6000).close();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (java.io.IOException e) {
            throw new AssertionError("UDP port 6000 busy (another test run or an HdlService not stopped with Bus.stop())", e);
        }
    }

    @SuppressWarnings("deprecation")
    public static void connectWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 10 | 77 << 8 | 1 << 24;
        dhcpInfo.netmask = 0x00FFFFFF;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(NETWORK);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("10.77.0.1"));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, networkInfo));
    }

    public static HdlService.ServiceBinder startService() throws Exception {
        requireGateway();
        connectWifi();
        Application app = RuntimeEnvironment.getApplication();
        // Screens that earlier tests left open keep polling from their timers, and the first
        // caller makes a cache with its own context: make them now with this test's application.
        dropCaches();
        ComponentConfigCache.getInstance(app);
        HdlImageCache.getInstance(app);
        handledIntents = startedServices().size();
        controller = Robolectric.buildService(HdlService.class).create();
        HdlService.ServiceBinder binder = (HdlService.ServiceBinder) controller.get().onBind(new Intent(app, HdlService.class));
        assertNotNull(binder);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HdlService.class), binder);
        java.lang.reflect.Field socket = AbstractLowLevelHdlService.class.getDeclaredField("socket");
        socket.setAccessible(true);
        await(() -> {
            try {
                return socket.get(controller.get()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return binder;
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for the app and the gateway stand-in (log: /tmp/hdl-gateway.log)");
            }
            pump();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = startedServices();
        for (; controller != null && handledIntents < started.size(); handledIntents++) {
            Intent intent = started.get(handledIntents);
            if (intent.getComponent() != null && HdlService.class.getName().equals(intent.getComponent().getClassName())) {
                controller.withIntent(intent).startCommand(0, handledIntents + 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The intents the app started so far. Screens' refresh timers start them from their own
     * threads, and Robolectric copies its list unguarded meanwhile: read again until a copy holds.
     */
    public static List<Intent> startedServices() {
        while (true) {
            try {
                return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
            } catch (ConcurrentModificationException e) {
                // a timer thread added one while it was read
            }
        }
    }

    private static boolean portFree() {
        try {
            new java.net.DatagramSocket(6000).close();
            return true;
        } catch (java.net.SocketException e) {
            return false;
        }
    }

    public static void stop() throws Exception {
        if (controller != null) {
            HdlService service = controller.get();
            controller.destroy();
            controller = null;
            // A request still running on the service's worker thread opens the socket again when it
            // sends: close it until that thread has finished and port 6000 is free.
            java.lang.reflect.Field socket = AbstractLowLevelHdlService.class.getDeclaredField("socket");
            socket.setAccessible(true);
            for (int i = 0; i < 200; i++) {
                java.net.DatagramSocket open = (java.net.DatagramSocket) socket.get(service);
                if (open != null) {
                    open.close();
                }
                boolean working = Thread.getAllStackTraces().keySet().stream()
                        .anyMatch(t -> t.getName().equals("IntentService[hdlservice]"));
                if (!working && portFree()) {
                    break;
                }
                Thread.sleep(50);
            }
        }
        dropCaches();
    }

    private static void dropCaches() throws Exception {
        for (Class<?> c : new Class<?>[]{ComponentConfigCache.class, HdlImageCache.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
