/*
 * Robolectric tests for the component list screen, plus static helpers that the detail and
 * fragment tests also use. setUpApp clears the settings and analytics singletons and binds every
 * bindService for HdlService to an unstarted service. connectWifi, insert and setPref then arrange
 * the network, the provider rows and the preferences. Only after that does start() build and
 * resume the activity and drain the main looper. Assertions read rendered rows through titles(),
 * and waitFor or waitForTitles poll while the main looper is idled, because list loads and
 * snackbars arrive through posted work.
 */
package com.dalvivik.android.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.analytics.AnalyticsTracker;
import com.dalvivik.android.smarthome.fragment.ButtonPanelFragment;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.provider.SmartHomeContentProvider;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.dalvivik.android.smarthome.testutil.Bus;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The tests run in Robolectric's simulated framework. Each test gets a fresh application, and
 * setUp clears the static singletons that would otherwise survive from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentListActivityTest {

    // ---- shared by the detail and fragment tests ----

    public static Application app() {
        // The Robolectric application of the running test, used as the context in every helper.
        return RuntimeEnvironment.getApplication();
    }

    /** Fresh AppSettings/tracker singletons and an unstarted HdlService bound by every bindService. */
    public static HdlService setUpApp() throws Exception {
        // Nulls the static singleton holders so that the next getInstance or getTracker builds a
        // new object against this test's application.
        for (Field f : new Field[] {AppSettings.class.getDeclaredField("instance"), AnalyticsTracker.class.getDeclaredField("tracker")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // get() without create() returns the service unstarted. Only its binder is needed, so the
        // activity can bind to it.
        HdlService service = Robolectric.buildService(HdlService.class).get();
        // Every bindService call for this component name now receives this binder instead of
        // starting a real service.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), HdlService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * Reports a connected Wi-Fi network with the given SSID and returns its NetworkInfo, so a test
     * can put it into a connectivity broadcast.
     */
    public static NetworkInfo connectWifi(String ssid) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the active network and the Wi-Fi entry are set, so code that asks either way sees
        // the same connected network.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        return wifi;
    }

    /**
     * Inserts one component row through the content resolver and returns its generated _id, which
     * the row-click test passes as the list item id.
     */
    public static int insert(String wifi, int subnet, int device, int type, String group, String remark, int hidden) {
        ContentValues values = new ContentValues();
        values.put("wifi_name", wifi);
        values.put("subnet_id", subnet);
        values.put("device_id", device);
        values.put("device_type", type);
        values.put("device_group", group);
        values.put("remark", remark);
        values.put("hidden", hidden);
        app().getContentResolver().insert(HdlContract.ComponentsTable.componentsUri, values);
        // The row is read back by wifi_name and device_id. With two rows sharing both, moveToFirst
        // picks whichever comes first, and with none, getInt would fail on the empty cursor.
        try (Cursor c = app().getContentResolver().query(HdlContract.ComponentsTable.componentsUri, new String[] {"_id"},
                "wifi_name=? AND device_id=?", new String[] {wifi, String.valueOf(device)}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each time, so it waits
     * roughly five seconds before the final assertion fails with "timed out".
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The condition is checked once more, so a result that lands during the last sleep still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs drawer animations: they move in computeScroll, which only a draw calls. */
    public static void settle(android.app.Activity activity) {
        // A small bitmap is enough, because drawing only needs to reach computeScroll and nothing
        // is inspected afterwards.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888));
        // Thirty rounds of 50 ms advance the looper by 1.5 seconds in all, with a draw after each
        // to step the drawer animation.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    public static void setPref(String key, boolean value) {
        // commit() writes synchronously, so the value is in place before an activity built
        // afterwards reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
    }

    // ---- list screen ----

    @Before
    public void setUp() throws Exception {
        setUpApp();
        // Marks the drawer as already seen so it stays closed at start. The first-start test turns
        // this off to check that the drawer opens.
        setPref("has_seen_nav_drawer", true);
    }

    /**
     * setup() drives the activity through create, start, resume and visible. The idle afterwards
     * runs whatever those callbacks posted.
     */
    public static ComponentListActivity start() throws InterruptedException {
        ComponentListActivity activity = Robolectric.buildActivity(ComponentListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static ListView list(ComponentListActivity activity) {
        return activity.componentListFragment.getListView();
    }

    /**
     * Joins each row's title with a trailing ';', so two rows give "A;B;" and an empty list gives
     * "". Each row is inflated fresh because no convertView is passed.
     */
    public static String titles(ComponentListActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list(activity));
            out.append(((TextView) row.findViewById(R.id.textView_title)).getText()).append(';');
        }
        return out.toString();
    }

    public static void waitForTitles(ComponentListActivity activity, String expected) throws InterruptedException {
        // The list loads asynchronously, so this polls until the rendered titles match exactly.
        waitFor(() -> expected.equals(titles(activity)));
    }

    @Test
    public void listShowsTheCurrentNetworksVisibleComponentsAndSendsAScreenView() throws Exception {
        // Three rows are inserted: Kitchen on "home" and visible, Attic on "home" but hidden=1,
        // and Desk on another network. Only Kitchen may show.
        connectWifi("home");
        insert("home", 1, 10, 225, "panel", "Kitchen", 0);
        insert("home", 1, 11, 225, "panel", "Attic", 1);
        insert("office", 1, 12, 225, "panel", "Desk", 0);
        ComponentListActivity activity = start();
        waitForTitles(activity, "Kitchen;");

        // The first hit recorded is the screen view, with its screen name under "&cd".
        Map<String, String> hit = AnalyticsTracker.getTracker(app()).hits.get(0);
        assertEquals("ComponentListFragment", hit.get("&cd"));
        // The expected "3" matches the number of rows inserted across both networks, the hidden
        // one included.
        assertEquals("3", hit.get("&cd1"));
        assertEquals("home", ((TextView) activity.findViewById(R.id.textView_network_name)).getText().toString());
    }

    /** The app's provider, keeping the component-count cursors it hands out. */
    public static class CountKeepingProvider extends SmartHomeContentProvider {
        /**
         * Static and shared across instances, so the test clears it before registering the
         * provider.
         */
        static final List<Cursor> counts = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Only cursors for the component-count URI are kept, so the test can check afterwards
            // whether the activity closed them.
            if (HdlContract.ComponentsTable.numOfComponentsUri.equals(uri)) {
                counts.add(cursor);
            }
            return cursor;
        }
    }

    @Test
    public void theComponentCountReadForTheScreenViewIsClosed() throws Exception {
        CountKeepingProvider.counts.clear();
        // Registers this subclass under the app's provider authority before the activity starts,
        // so the activity's queries go through it.
        Robolectric.buildContentProvider(CountKeepingProvider.class).create("com.dalvivik.android.smarthome.provider");
        start();
        // Exactly one count query is expected, and its cursor must be closed by the time start()
        // returns.
        assertEquals(1, CountKeepingProvider.counts.size());
        assertTrue(CountKeepingProvider.counts.get(0).isClosed());
    }

    @Test
    public void untitledAndUnknownComponentsGetTheFallbacksAndTheIdWhenAsked() throws Exception {
        // With display_device_id on, the title gets "subnet/device" appended, so subnet 3 and
        // device 44 give "3/44".
        setPref("display_device_id", true);
        connectWifi("home");
        // An empty remark and an unrecognised type make the title fall back to "Unknown device
        // (type 9999)".
        insert("home", 3, 44, 9999, "unknown", "", 0);
        ComponentListActivity activity = start();
        waitForTitles(activity, "Unknown device (type 9999) 3/44;");

        View row = list(activity).getAdapter().getView(0, null, list(activity));
        assertEquals("Unknown device (type 9999)", ((TextView) row.findViewById(R.id.textView_subtitle)).getText().toString());
        TextView ids = row.findViewById(R.id.textView_subnet_and_device_id);
        assertEquals(View.VISIBLE, ids.getVisibility());
        assertEquals("3/44", ids.getText().toString());
        assertEquals(R.drawable.icon_device_type_unknown, shadowOf(((ImageView) row.findViewById(R.id.imageView_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void panelsOnlyFilterIsToggledFromTheMenuAndKept() throws Exception {
        connectWifi("home");
        insert("home", 1, 10, 225, "panel", "Panel", 0);
        insert("home", 1, 20, 424, "relay", "Relay", 0);
        ComponentListActivity activity = start();
        waitForTitles(activity, "Panel;Relay;");

        // The menu action narrows the list to the panel row and stores the choice in AppSettings.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        waitForTitles(activity, "Panel;");
        assertTrue(AppSettings.getInstance(app()).isComponentFilterEnabled());

        // A newly started activity shows only the panel as well, so the filter is read back from
        // settings rather than kept only in the first activity.
        waitForTitles(start(), "Panel;");
    }

    @Test
    public void anotherNetworkNameReloadsTheList() throws Exception {
        connectWifi("home");
        insert("home", 1, 10, 225, "panel", "Home panel", 0);
        insert("office", 1, 10, 225, "panel", "Office panel", 0);
        ComponentListActivity activity = start();
        waitForTitles(activity, "Home panel;");

        // Switching the SSID alone is not enough; the connectivity broadcast carrying the new
        // NetworkInfo is what makes the activity reload for "office".
        NetworkInfo wifi = connectWifi("office");
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        waitForTitles(activity, "Office panel;");
        assertEquals("office", ((TextView) activity.findViewById(R.id.textView_network_name)).getText().toString());
    }

    @Test
    public void modulesDiscoveredOnTheBusAreListedAndPullToRefreshFindsThemAgain() throws Exception {
        // Starts the service on the Bus before the activity, so the searches sent at start get
        // replies. The finally block stops it again for later tests.
        Bus.startService();
        try {
            ComponentListActivity activity = start();
            Bus.await(() -> titles(activity).contains("Relay hallway;") && titles(activity).contains("Unknown module;"));
            // Replies to the searches of the start (connectivity and onStart) may still be on their way.
            long settled = System.currentTimeMillis() + 1500;
            // This waits about 1.5 s of wall time so late replies have settled before the rows are
            // moved away.
            Bus.await(() -> System.currentTimeMillis() > settled);

            ContentValues moved = new ContentValues();
            moved.put("wifi_name", "elsewhere");
            // With no selection, the update moves every component row to "elsewhere", so the
            // current network's list must become empty.
            app().getContentResolver().update(HdlContract.ComponentsTable.componentsUri, moved, null, null);
            Bus.await(() -> titles(activity).isEmpty());

            // Pull-to-refresh searches again, and the replies repopulate the list for the current
            // network.
            activity.onRefresh();
            Bus.await(() -> titles(activity).contains("Relay hallway;") && titles(activity).contains("Touch panel;"));
        } finally {
            Bus.stop();
        }
    }

    @Test
    public void noWifiShowsASnackbarWhoseActionOpensWifiSettings() throws Exception {
        // No connectWifi here, so the activity starts without a Wi-Fi network and shows the Wi-Fi
        // snackbar.
        ComponentListActivity activity = start();
        assertTrue(activity.wifiSnackbar.isShownOrQueued());
        TextView text = activity.wifiSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Please connect to a Wi-Fi network", text.getText().toString());

        // The snackbar action is expected to launch the system Wi-Fi settings screen.
        activity.wifiSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aBroadcastErrorFromTheServiceThreadShowsASnackbar() throws Exception {
        connectWifi("home");
        ComponentListActivity activity = start();
        // onError is called from a background thread, as the service would call it. join() makes
        // sure the call has returned before the main looper is polled.
        Thread worker = new Thread(() -> activity.onError(new java.net.SocketException("Network is unreachable")));
        worker.start();
        worker.join();
        // The snackbar shows up through the main looper, so waitFor idles the looper until the
        // field is set and the snackbar is shown or queued.
        waitFor(() -> activity.networkErrorSnackbar != null && activity.networkErrorSnackbar.isShownOrQueued());
        TextView text = activity.networkErrorSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // The expected text wraps the exception's class and message, for example "class
        // java.net.SocketException: Network is unreachable".
        assertEquals("Problem broadcasting on the network (class java.net.SocketException: Network is unreachable)", text.getText().toString());
    }

    @Test
    public void tappingAComponentOpensTheDetailScreenWithItsExtras() throws Exception {
        connectWifi("home");
        int id = insert("home", 1, 10, 225, "panel", "Kitchen", 0);
        ComponentListActivity activity = start();
        waitForTitles(activity, "Kitchen;");

        ListView listView = list(activity);
        // The id returned by insert is passed as the item id. The test then expects it back as the
        // "database_id" extra.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, id);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComponentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getIntExtra("database_id", -1));
        assertEquals(1, detail.getIntExtra("subnet_id", -1));
        assertEquals(10, detail.getIntExtra("device_id", -1));
        assertEquals(225, detail.getIntExtra("device_type", -1));
        assertEquals("Kitchen", detail.getStringExtra("remark"));
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp-land")
    public void onAWideScreenTheComponentOpensInTheDetailPane() throws Exception {
        connectWifi("home");
        insert("home", 1, 10, 225, "panel", "Kitchen", 0);
        ComponentListActivity activity = start();
        assertTrue(activity.isTwoPane);
        waitForTitles(activity, "Kitchen;");

        ListView listView = list(activity);
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 1);
        // The fragment transaction is posted, so the looper is idled before looking in the detail
        // container.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.component_detail_container) instanceof ButtonPanelFragment);
        // In two-pane mode the click swaps in a fragment instead of starting
        // ComponentDetailActivity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        ComponentListActivity activity = start();
        NavigationView nav = activity.findViewById(R.id.navigationView);
        int[] items = {R.id.menu_item_vpn, R.id.menu_item_settings, R.id.menu_item_about, R.id.menu_item_feedback};
        String[] expected = {"android.net.vpn.SETTINGS", SettingsActivity.class.getName(), AboutActivity.class.getName(), FeedbackActivity.class.getName()};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The VPN item, at index 0, launches by action rather than by component, so its action
            // is compared. The others are compared by class name.
            assertEquals(expected[i], i == 0 ? next.getAction() : next.getComponent().getClassName());
        }
    }

    @Test
    public void firstStartOpensTheDrawerOnceAndBackClosesItBeforeLeaving() throws Exception {
        // With the flag off, this is a first start, and the drawer must open by itself.
        setPref("has_seen_nav_drawer", false);
        ActivityController<ComponentListActivity> controller = Robolectric.buildActivity(ComponentListActivity.class).setup();
        ComponentListActivity activity = controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        activity.onBackPressed();
        // The drawer closes through an animation, so settle() steps it before the check.
        settle(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        // A second activity started afterwards keeps its drawer closed, so the first start must
        // have recorded that the drawer was seen.
        assertFalse(start().drawerLayout.isDrawerOpen(Gravity.START));

        activity.onBackPressed();
        // With the drawer already closed, a second back finishes the activity.
        assertTrue(activity.isFinishing());
        controller.pause();
        // Pausing after the finish is expected to mark the backup data as changed.
        assertTrue(shadowOf(new BackupManager(app())).isDataChanged());
    }

    @Test
    public void optionsMenuOpensTheDrawerAndShowsTheDashboardOnlyWhenEnabled() throws Exception {
        ComponentListActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Dashboard and network log stay hidden while their preferences are off.
        assertFalse(toolbar.getMenu().findItem(R.id.action_dashboard).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_network_log).isVisible());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));

        // The preference key is used exactly as the app spells it. The menu is rebuilt and the
        // looper idled so the item's visibility is recomputed.
        setPref("enable_experimenal_dashboard", true);
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(toolbar.getMenu().findItem(R.id.action_dashboard).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_dashboard);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The dashboard intent must carry FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing dashboard
        // is brought forward instead of stacked again.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textView_version)).getText().toString());
    }
}
