/*
 * Checks that DashboardManager stores and loads dashboard widgets as JSON files named
 * "<network>-<dashboard>.v5.dashboard". The manager is a static singleton: setting
 * DashboardManager.dashboardManager to null makes the next getInstance build a new one that reads
 * from disk. The tests cover a round trip of every widget type, an unknown class in a saved file
 * loading as null, and the cache and file name kept per network key. componentOf reads a widget's
 * private component through reflection.
 */
package com.dalvivik.android.smarthome.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.dalvivik.android.smarthome.fragment.HdlWidget;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.RelayComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.TemperatureSensorComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // Drops the singleton so this test reads files, not lists cached by an earlier test.
        DashboardManager.dashboardManager = null;
    }

    /**
     * Reads HdlWidget's private hdlComponent field, since the test needs the rebuilt component.
     */
    private static HdlComponent componentOf(Widget widget) throws Exception {
        Field field = HdlWidget.class.getDeclaredField("hdlComponent");
        field.setAccessible(true);
        return (HdlComponent) field.get(widget);
    }

    @Test
    public void everyWidgetTypeSurvivesSaveAndLoad() throws Exception {
        TemperatureWidget temperature = new TemperatureWidget(ComponentFactory.createComponent(1, 20, 134, "Hall"), 3);
        temperature.onStop();
        temperature.setName("Hall temperature");
        ComponentShortcutWidget shortcut = new ComponentShortcutWidget(ComponentFactory.createComponent(1, 5, 305, "Lamp"), 7);
        shortcut.setName("Lamp");
        DashboardWidget group = new DashboardWidget();
        // Five widgets, one of each type, in the "start" dashboard of network "Home".
        DashboardManager.getInstance(context).getWidgets("Home", "start")
                .addAll(Arrays.asList(temperature, shortcut, new AddWidgetWidget(), new WizardWidget(), group));
        DashboardManager.getInstance(context).storeDashboardWidgets();

        // A new manager has an empty cache, so this list comes from the file stored above.
        DashboardManager.dashboardManager = null;
        List<Widget> loaded = DashboardManager.getInstance(context).getWidgets("Home", "start");

        // Order is kept: the assertions below read the widgets by position.
        assertEquals(5, loaded.size());
        TemperatureWidget temperatureLoaded = (TemperatureWidget) loaded.get(0);
        assertEquals("Hall temperature", temperatureLoaded.getName());
        assertEquals(3, temperatureLoaded.sensorNo);
        HdlComponent sensor = componentOf(temperatureLoaded);
        assertTrue(sensor instanceof TemperatureSensorComponent);
        // The component is rebuilt with its subnet, device id, type and remark (1, 20, 134,
        // "Hall").
        assertEquals(Arrays.asList(1, 20, 134, "Hall"), Arrays.asList(sensor.getSubnet(), sensor.getDeviceId(), sensor.getDeviceType(), sensor.getRemark()));
        ComponentShortcutWidget shortcutLoaded = (ComponentShortcutWidget) loaded.get(1);
        assertEquals("Lamp", shortcutLoaded.getName());
        assertEquals(7, shortcutLoaded.databaseId);
        // Type 305 is rebuilt as a RelayComponent.
        assertTrue(componentOf(shortcutLoaded) instanceof RelayComponent);
        // "Add widget" and "Group" were never set by the test; these names come back from the
        // manager itself.
        assertEquals("Add widget", ((AddWidgetWidget) loaded.get(2)).getName());
        assertTrue(loaded.get(3) instanceof WizardWidget);
        assertEquals("Group", ((DashboardWidget) loaded.get(4)).getName());
    }

    @Test
    public void anUnknownClassInASavedFileLoadsAsNull() throws Exception {
        // The file name "Home-start.v5.dashboard" is the one the manager reads for network "Home"
        // and dashboard "start"; each entry names its class in "clazz".
        try (FileOutputStream out = context.openFileOutput("Home-start.v5.dashboard", Context.MODE_PRIVATE)) {
            out.write(("[{\"name\":\"Old\",\"clazz\":\"com.dalvivik.android.smarthome.widget.WeatherWidget\"},"
                    + "{\"name\":\"Upstairs\",\"clazz\":\"com.dalvivik.android.smarthome.widget.DashboardWidget\"}]")
                    .getBytes(StandardCharsets.UTF_8));
        }

        List<Widget> loaded = DashboardManager.getInstance(context).getStartDashboardWidgets("Home");

        assertEquals(2, loaded.size());
        // An entry whose class can't be loaded stays in the list as null, so callers of the loaded
        // list must expect null entries.
        assertNull(loaded.get(0));
        assertEquals("Upstairs", loaded.get(1).getName());
    }

    @Test
    public void dashboardsAreCachedAndStoredPerNetworkKey() {
        DashboardManager manager = DashboardManager.getInstance(context);
        List<Widget> home = manager.getWidgets("Home/Net", "start");

        // The list is cached per network and dashboard: asking again returns the same list.
        assertSame(home, manager.getWidgets("Home/Net", "start"));
        assertNotSame(home, manager.getWidgets("Office", "start"));
        home.add(new DashboardWidget());
        // Adding to Home's list leaves Office's list empty.
        assertEquals(0, manager.getWidgets("Office", "start").size());

        manager.storeDashboardWidgets();
        // Storing writes every cached dashboard, even the empty Office one. The '/' in "Home/Net"
        // is dropped from the file name.
        assertTrue(new File(context.getFilesDir(), "HomeNet-start.v5.dashboard").exists());
        assertTrue(new File(context.getFilesDir(), "Office-start.v5.dashboard").exists());
    }
}
