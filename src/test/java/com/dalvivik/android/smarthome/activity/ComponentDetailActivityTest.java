/*
 * Checks the component detail screen that is built from an intent's extras. It covers the header
 * texts and icon, the fragment shown for each device type, the screen name sent to analytics, and
 * up navigation to the list. Setup and preferences come from the list test's helpers.
 */
package com.dalvivik.android.smarthome.activity;

import static com.dalvivik.android.smarthome.activity.ComponentListActivityTest.app;
import static com.dalvivik.android.smarthome.activity.ComponentListActivityTest.setPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.analytics.AnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ComponentDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        ComponentListActivityTest.setUpApp();
    }

    /**
     * Packs the five extras the detail screen is given; remark may be null, which the title test
     * relies on.
     */
    public static Intent detailIntent(int databaseId, int subnet, int device, int type, String remark) {
        return new Intent(app(), ComponentDetailActivity.class).putExtra("database_id", databaseId).putExtra("subnet_id", subnet)
                .putExtra("device_id", device).putExtra("device_type", type).putExtra("remark", remark);
    }

    private static String text(ComponentDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The fragment currently in the detail container, or null if none has been added.
     */
    private static Fragment shown(ComponentDetailActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.component_detail_container);
    }

    @Test
    public void headerDescribesTheComponentAndItsScreenIsShownWithAScreenView() {
        // With this preference on, the id line reads "1/17"; the second test does not set it and
        // expects that line to be gone.
        setPref("display_device_id", true);
        ComponentDetailActivity activity = Robolectric.buildActivity(ComponentDetailActivity.class, detailIntent(5, 1, 17, 295, "Buttons entrance")).setup().get();

        assertEquals("Buttons entrance", text(activity, R.id.textView_title));
        assertEquals("Unknown device (type 295)", text(activity, R.id.textView_subtitle));
        assertEquals("1/17", text(activity, R.id.textView_subnet_and_device_id));
        assertEquals("ButtonPanelFragment", shown(activity).getClass().getSimpleName());
        // The database id from the intent reaches the fragment as its argument.
        assertEquals(5, shown(activity).getArguments().getInt("database_id"));
        // The first recorded analytics hit carries the fragment's simple name under "&cd", so the
        // screen view uses that name.
        assertEquals("ButtonPanelFragment", AnalyticsTracker.getTracker(app()).hits.get(0).get("&cd"));
    }

    @Test
    public void withoutARemarkTheTitleIsBuiltFromTypeAndIds() {
        ComponentDetailActivity activity = Robolectric.buildActivity(ComponentDetailActivity.class, detailIntent(5, 1, 33, 9999, null)).setup().get();

        // With no remark, the title joins the description with the type in brackets and then
        // subnet/device: "Unknown device (type 9999)" plus "1/33".
        assertEquals("Unknown device (type 9999) 1/33", text(activity, R.id.textView_title));
        assertEquals(View.GONE, activity.findViewById(R.id.textView_subnet_and_device_id).getVisibility());
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.icon_device_type_unknown, shadowOf(((ImageView) activity.findViewById(R.id.imageView_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void upReturnsToTheList() throws Exception {
        ComponentDetailActivity activity = Robolectric.buildActivity(ComponentDetailActivity.class, detailIntent(5, 1, 33, 9999, "x")).setup().get();
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Records the intent that Activity.navigateUpTo hands to the system.
        Class<?> controllerType = Class.forName("android.app.IActivityClientController");
        Class<?> client = Class.forName("android.app.ActivityClient");
        Method getController = client.getDeclaredMethod("getActivityClientController");
        getController.setAccessible(true);
        // The original controller is kept so the proxy can forward to it and the finally block can
        // restore it.
        Object previous = getController.invoke(null);
        Method setController = client.getMethod("setActivityClientController", controllerType);
        AtomicReference<Intent> up = new AtomicReference<>();
        // Every call except navigateUpTo goes on to the saved controller; navigateUpTo stores its
        // second argument, the target intent, and returns true as though navigation succeeded.
        setController.invoke(null, Proxy.newProxyInstance(controllerType.getClassLoader(), new Class<?>[] {controllerType}, (proxy, method, args) -> {
            if (!method.getName().equals("navigateUpTo")) {
                return method.invoke(previous, args);
            }
            up.set((Intent) args[1]);
            return true;
        }));
        try {
            shadowOf(activity).clickMenuItem(android.R.id.home);
        } finally {
            // Restoring even when the click throws keeps the proxy out of later tests in the same
            // process.
            setController.invoke(null, previous);
        }
        assertEquals(ComponentListActivity.class.getName(), up.get().getComponent().getClassName());
    }

    @Test
    public void everyComponentClassOpensItsOwnScreen() {
        // type id (one per component class, see stubs/gateway/bus.conf) -> screen
        Object[][] screens = {
                {165, "DlpPagesFragment2"}, {162, "DlpPagesFragment"}, {149, "DlpPagerFragment"},
                {2032, "TouchPanelFragment"}, {295, "ButtonPanelFragment"}, {234, "IpInfoFragment"},
                {32, "IpModuleConfigFragment"}, {600, "DimmerFragment"}, {305, "ComponentListFragment2"},
                {308, "SwitchSingleFragment"}, {312, "PirLuxFragment"}, {137, "DryContactInputFragment"},
                {1106, "DateTimeFragment"}, {134, "TemperatureSensorFragment"}, {106, "HvacFragment"},
                {705, "CurtainControllerFragment"}, {428, "RelayFragment"}, {211, "FloorHeatingModuleFragment"},
                {4000, "SmsPagerFragment"}, {319, "IrEmitterFragment"}, {1018, "Rs232IpGatewayFragment"},
                {132, "WideFieldPirSensorFragment"}, {9999, "UnknownComponentFragment"}};
        // Each type id maps to the fragment its screen should show; each assertion message starts
        // with the type, e.g. "type 165", so failures can be told apart.
        for (Object[] screen : screens) {
            ActivityController<ComponentDetailActivity> controller = Robolectric.buildActivity(ComponentDetailActivity.class,
                    detailIntent(1, 1, 40, (Integer) screen[0], "Module")).setup();
            assertEquals("type " + screen[0], screen[1], shown(controller.get()).getClass().getSimpleName());
            // Being resumed shows the fragment followed its activity through the whole start-up,
            // not just that it was added.
            assertTrue(shown(controller.get()).isResumed());
            // Each activity is taken down before the next type is tried, so only one detail
            // activity runs at a time.
            controller.pause().stop().destroy();
        }
    }
}
