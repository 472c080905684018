/*
 * Robolectric tests for the dashboard screen: its default cards, adding widgets through chained
 * dialogs, shortcut and temperature cards, removal, persistence, service listener registration,
 * the drawer and network switches. Before each test, newProcess nulls the self-typed static fields
 * of the three managers, sets Wi-Fi "Home" and routes bindService for HdlService to a fresh
 * binder. Tests either seed widgets through saved() before start() or build them through the add
 * dialogs. They then read cards from a RecyclerView that grid() measures and lays out by hand.
 * Tests that poll temperatures start the Bus service through joinBus and stop it again in
 * stopWidgets.
 */
package com.dalvivik.android.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;
import com.dalvivik.android.smarthome.protocol.hdl.service.AbstractLowLevelHdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.testutil.Bus;
import com.dalvivik.android.smarthome.widget.ComponentShortcutWidget;
import com.dalvivik.android.smarthome.widget.DashboardManager;
import com.dalvivik.android.smarthome.widget.DashboardWidget;
import com.dalvivik.android.smarthome.widget.TemperatureWidget;
import com.dalvivik.android.smarthome.widget.Widget;
import com.dalvivik.android.smarthome.widget.WidgetManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test. It is also called in the middle of a test to act as a restart, which
     * makes the next activity load widgets from storage.
     */
    @Before
    public void newProcess() throws Exception {
        // The managers are process-wide singletons; each test is a new process.
        for (Class<?> type : new Class<?>[]{DashboardManager.class, WidgetManager.class, ComponentConfigCache.class}) {
            // Clears only fields whose type is the class itself, so each manager's singleton
            // holder is reset and other static state is left alone.
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        wifi("Home");
        // buildService().get() gives an unstarted service, and its binder answers every
        // bindService call for HdlService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HdlService.class),
                Robolectric.buildService(HdlService.class).get().onBind(null));
    }

    @After
    public void stopWidgets() throws Exception {
        // Stops the widgets after each test, so their timers do not keep running into the next
        // test.
        WidgetManager.getInstance().onStop();
        Bus.stop();
    }

    /** Wi-Fi on the stand-in's network, so any packet goes to 10.77.0.255. */
    private void wifi(String ssid) throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores the address with the lowest byte first, so 10 | 77<<8 | 1<<24 reads as
        // 10.77.0.1.
        dhcp.ipAddress = 10 | 77 << 8 | 1 << 24;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("10.77.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The Wi-Fi entry and the active network are set to the same connected NetworkInfo, as the
        // list tests do.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    /**
     * HdlService on the stand-in (its rows are stored under Bus.NETWORK), with Wi-Fi "Home" for the
     * dashboard. Used where a temperature widget polls.
     */
    private void joinBus() throws Exception {
        Bus.startService();
        // Robolectric hands a sticky broadcast to a receiver while it registers, inside onCreate;
        // a device posts it after onCreate.
        Field sticky = ShadowInstrumentation.class.getDeclaredField("stickyIntents");
        sticky.setAccessible(true);
        ((Map<?, ?>) sticky.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()))).clear();
        wifi("Home");
    }

    /**
     * Inserts a component row on subnet 1. Components on other networks let the tests check that
     * only the current network is offered.
     */
    private void addComponent(String network, int device, int type, String remark) {
        ContentValues values = new ContentValues();
        values.put("wifi_name", network);
        values.put("subnet_id", 1);
        values.put("device_id", device);
        values.put("device_type", type);
        values.put("remark", remark);
        app.getContentResolver().insert(HdlContract.ComponentsTable.componentsUri, values);
    }

    private List<Widget> saved(String network) {
        // The widgets stored for the network's "start" dashboard. Tests add to this list before
        // start() so the activity finds the widgets already there.
        return DashboardManager.getInstance(app).getWidgets(network, "start");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DashboardActivity start() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView grid(DashboardActivity activity) {
        // The dashboard fragment's root view is the grid RecyclerView.
        RecyclerView grid = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_dashboard).getView();
        idle();
        // A RecyclerView only binds view holders after a layout pass, so the grid is measured and
        // laid out at 1080x1920. Without this, findViewHolderForAdapterPosition would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    private static View card(DashboardActivity activity, int position) {
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(View card) {
        return ((TextView) card.findViewById(R.id.textView_name)).getText().toString();
    }

    /** Clicks row {@code item} of the newest list dialog and returns the dialog that follows. */
    private static AlertDialog pick(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling after the click lets the next dialog appear. If none follows, the same dialog is
        // returned.
        shadowOf(dialog).clickOnItem(item);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void nameAndConfirm(AlertDialog naming, String name) {
        ((EditText) naming.findViewById(R.id.editText_name)).setText(name);
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents resolve only against filters in the DEFAULT category, so the
        // fake Settings activity needs it to be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void anEmptyDashboardShowsTheAddWidgetAndWizardCards() {
        DashboardActivity activity = start();
        RecyclerView grid = grid(activity);

        // An empty dashboard gets two default widgets: the "Add widget" card and a card of view
        // type 3. Both are saved.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Add widget", name(card(activity, 0)));
        assertEquals(3, grid.getAdapter().getItemViewType(1));
        assertEquals(2, saved("Home").size());
    }

    @Test
    public void aShortcutAddedFromTheToolbarComesFirst() {
        addComponent("Home", 26, 305, "Relay module");
        // The "Office" component must not be offered while the network is "Home".
        addComponent("Office", 40, 305, "Office relay");
        DashboardActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_add_widget);
        idle();
        // Item 0 of the widget-type list leads to the component list, which holds only the one
        // "Home" component.
        AlertDialog components = pick(0);
        assertEquals(1, components.getListView().getAdapter().getCount());
        AlertDialog naming = pick(0);
        // The naming dialog is prefilled with the component's remark.
        assertEquals("Relay module", ((EditText) naming.findViewById(R.id.editText_name)).getText().toString());
        nameAndConfirm(naming, "Hall lights");

        // The new shortcut goes in front of the two default cards, which makes three saved
        // widgets.
        assertEquals("Hall lights", name(card(activity, 0)));
        assertTrue(saved("Home").get(0) instanceof ComponentShortcutWidget);
        assertEquals(3, saved("Home").size());
    }

    @Test
    public void aTemperatureWidgetAddedFromTheCardAsksForTheSensor() throws Exception {
        joinBus();
        addComponent("Home", 19, 134, "Temperature sensor");
        addComponent("Home", 11, 428, "Relay hallway");
        DashboardActivity activity = start();

        // Card 0 is the default "Add widget" card. Clicking it opens the same widget-type list as
        // the toolbar action.
        card(activity, 0).performClick();
        idle();
        // Item 1 asks for a temperature widget. Only the sensor is listed, not the relay.
        AlertDialog components = pick(1);
        assertEquals(1, components.getListView().getAdapter().getCount());
        pick(0);
        // The sensor step comes next. Choosing row 2 gives sensor number 3, so rows map one-based:
        // row index 2 is sensor 3.
        nameAndConfirm(pick(2), "Bedroom");

        TemperatureWidget widget = (TemperatureWidget) saved("Home").get(0);
        assertEquals("Bedroom", widget.getName());
        Field sensorNo = TemperatureWidget.class.getDeclaredField("sensorNo");
        sensorNo.setAccessible(true);
        assertEquals(3, sensorNo.getInt(widget));
        // Temperature cards use view type 2.
        assertEquals(2, grid(activity).getAdapter().getItemViewType(0));
    }

    @Test
    public void aTemperatureWidgetOfAPanelShowsThePanelsTemperature() throws Exception {
        joinBus();
        addComponent("Home", 19, 134, "Temperature sensor");
        addComponent("Home", 18, 2032, "Touch panel");
        DashboardActivity activity = start();

        card(activity, 0).performClick();
        idle();
        pick(1);
        // The panel, second in the list, asks for no sensor; it has one temperature, 21.5 on the stand-in.
        nameAndConfirm(pick(1), "Hall");

        // The panel's 21.5 degrees is shown rounded to a whole degree, as "22°C".
        Bus.await(() -> "22\u00b0C".equals(((TextView) ((TextSwitcher) card(activity, 0)
                .findViewById(R.id.textSwitcher_temperature)).getCurrentView()).getText().toString()));
    }

    @Test
    public void stoppingTheDashboardStopsEveryTimerOfATemperatureCard() throws Exception {
        TemperatureWidget widget = new TemperatureWidget(ComponentFactory.createComponent(1, 19, 134, "Temperature sensor"), 3);
        Field timer = TemperatureWidget.class.getDeclaredField("configRefreshTimer");
        timer.setAccessible(true);
        // The timer that the constructor created, captured before the dashboard takes the widget
        // over.
        Timer first = (Timer) timer.get(widget);
        saved("Home").add(widget);

        // Create, pause and stop run synchronously here, with no looper idle in between.
        Robolectric.buildActivity(DashboardActivity.class).setup().pause().stop();

        // A cancelled timer takes no more tasks.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void aShortcutCardShowsItsComponentAndOpensItsDetailScreen() {
        // Seeded with database id 7, which the card must hand to the detail screen as
        // "database_id".
        ComponentShortcutWidget shortcut = new ComponentShortcutWidget(ComponentFactory.createComponent(1, 26, 305, "Relay module"), 7);
        shortcut.setName("Hall lights");
        saved("Home").add(shortcut);
        DashboardActivity activity = start();

        View card = card(activity, 0);
        assertEquals("Hall lights", name(card));
        assertEquals(R.drawable.icon_device_type_unknown,
                shadowOf(((ImageView) card.findViewById(R.id.imageView_icon)).getDrawable()).getCreatedFromResId());
        card.performClick();

        // The detail intent is read from the application's shadow, not the activity's.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ComponentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7, detail.getIntExtra("database_id", 0));
        assertEquals(26, detail.getIntExtra("device_id", 0));
        assertEquals(305, detail.getIntExtra("device_type", 0));
        assertEquals("Relay module", detail.getStringExtra("remark"));
    }

    @Test
    public void aTemperatureCardShowsItsSensorFromTheBusOnItsTimer() throws Exception {
        joinBus();
        TemperatureWidget widget = new TemperatureWidget(ComponentFactory.createComponent(1, 19, 134, "Temperature sensor"), 3);
        // The widget is stopped before it is added, so any reading that appears comes after the
        // dashboard has started it again.
        widget.onStop();
        widget.setName("Hall");
        saved("Home").add(widget);
        DashboardActivity activity = start();

        // Only the widget's timer asks the bus; the stand-in reports 20 + k degrees for channel k.
        Bus.await(() -> "23\u00b0C".equals(((TextView) ((TextSwitcher) card(activity, 0)
                .findViewById(R.id.textSwitcher_temperature)).getCurrentView()).getText().toString()));
    }

    @Test
    public void aWidgetIsRemovedFromItsCardMenu() {
        DashboardWidget group = new DashboardWidget();
        saved("Home").add(group);
        DashboardActivity activity = start();

        ((Toolbar) card(activity, 0).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_remove, 0);
        idle();

        // The list was not empty at start, so no default cards were added. After the removal, both
        // the stored list and the adapter are empty.
        assertEquals(0, saved("Home").size());
        assertEquals(0, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void leavingSavesTheDashboardAndANewActivityLoadsIt() throws Exception {
        // The first activity gets the two default widgets. A shortcut is then added, and
        // destroying the activity persists the list.
        ActivityController<DashboardActivity> first = Robolectric.buildActivity(DashboardActivity.class).setup();
        idle();
        WidgetManager.getInstance().addWidget(new ComponentShortcutWidget(ComponentFactory.createComponent(1, 26, 305, "Relay module"), 7));
        first.pause().stop().destroy();
        // Resetting the singletons means the next activity can only get these widgets from what
        // was saved.
        newProcess();

        start();

        List<Widget> loaded = WidgetManager.getInstance().getWidgets();
        // The three saved widgets come back in order: the shortcut first, then "Add widget" and
        // the other default.
        assertEquals(3, loaded.size());
        assertEquals(ComponentShortcutWidget.class, loaded.get(0).getClass());
        assertEquals("Add widget", loaded.get(1).getName());
    }

    @Test
    public void aStoppedDashboardNoLongerHearsTheServicesErrors() throws Exception {
        // A service of this test's own is bound, so its private listeners list can be inspected.
        HdlService service = Robolectric.buildService(HdlService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HdlService.class), service.onBind(null));
        Field field = AbstractLowLevelHdlService.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(service);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        idle();
        Object dashboard = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_dashboard);
        assertTrue(listeners.contains(dashboard));

        // Stopping the activity removes the dashboard fragment from the service's listeners.
        controller.pause().stop();
        idle();
        assertFalse(listeners.contains(dashboard));
        controller.start();
        idle();
        // Starting again adds the fragment back exactly once, with no duplicate entry.
        assertEquals(1, listeners.stream().filter(l -> l == dashboard).count());
    }

    @Test
    public void theDrawerOpensSettingsFeedbackAboutAndVpnSettingsWithFallbacks() {
        DashboardActivity activity = start();
        NavigationView drawer = activity.findViewById(R.id.navigationView);
        assertEquals("Home", ((TextView) drawer.getHeaderView(0).findViewById(R.id.textView_network_name)).getText().toString());
        int[] items = {R.id.menu_item_settings, R.id.menu_item_feedback, R.id.menu_item_about};
        Class<?>[] screens = {SettingsActivity.class, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // With checkActivities on, starting an intent that no activity resolves fails instead of
        // being recorded.
        shadowOf(app).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        // Only the general Settings action resolves so far. The VPN item therefore falls back to
        // it and shows a toast.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter(Settings.ACTION_SETTINGS));
        drawer.getMenu().performIdentifierAction(R.id.menu_item_vpn, 0);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Unable to open VPN settings directly. Going to settings instead.", ShadowToast.getTextOfLatestToast());

        // Once the VPN action resolves too, the drawer item opens VPN settings directly.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter(Settings.ACTION_VPN_SETTINGS));
        drawer.getMenu().performIdentifierAction(R.id.menu_item_vpn, 0);
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aNewNetworkNameSwitchesTheDashboard() throws Exception {
        // Only the "Office" dashboard is seeded, so "Home" starts out with its default cards.
        DashboardWidget office = new DashboardWidget();
        office.setName("Office group");
        saved("Office").add(office);
        DashboardActivity activity = start();
        assertEquals("Add widget", name(card(activity, 0)));

        wifi("Office");
        // The broadcast carries no extras. The dashboard then goes by the Wi-Fi info that is
        // currently set, switches to "Office" and updates the network name.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        assertEquals("Office group", name(card(activity, 0)));
        assertEquals("Office", ((TextView) activity.findViewById(R.id.textView_network_name)).getText().toString());
    }
}
