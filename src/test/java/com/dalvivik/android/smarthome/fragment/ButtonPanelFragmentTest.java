package com.dalvivik.android.smarthome.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.activity.ComponentDetailActivity;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.HdlImageCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.ResponseListener;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.ValueListener;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Button panel: against the gateway stand-in, and its rules (which output each visible button
 * sends; key modes forced on, forced off, push while held, disabled) with a recording binder. The
 * panel is opened as the list opens it, through ComponentDetailActivity; in the rule tests its
 * config arrives through ComponentConfigCache as replies do. The helpers serve the other panel tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonPanelFragmentTest {

    /** The bound service's binder: keeps the outputs a screen sends ("2:on") and sends nothing. */
    public static class Outputs extends HdlService.ServiceBinder {
        public final List<String> sent = new ArrayList<>();

        public Outputs() {
            new HdlService().super();
        }

        @Override
        public void requestStatus(HdlComponent component, ValueListener callback) {
        }

        @Override
        public void requestImages(HdlComponent component, int page, int column, int row, ResponseListener listener) {
        }

        @Override
        public void cancelImages(HdlComponent component, int page, int column, int row) {
        }

        @Override
        public void setOutput(HdlComponent component, boolean status, int output) {
            sent.add(output + (status ? ":on" : ":off"));
        }
    }

    /** Clears the per-process singletons that keep an earlier test's application. */
    public static void fresh() throws Exception {
        for (Class<?> c : new Class<?>[]{ComponentConfigCache.class, HdlImageCache.class, AppSettings.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Binds Outputs as the app's HdlService. */
    public static Outputs bindOutputs() throws Exception {
        fresh();
        Application app = RuntimeEnvironment.getApplication();
        Outputs outputs = new Outputs();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HdlService.class), outputs);
        return outputs;
    }

    /** A status reply for the module, as the service hands it to the config cache. */
    public static void reply(HdlComponent component, String key, Object value) {
        ComponentConfigCache.getInstance(RuntimeEnvironment.getApplication()).onValueChanged(component, key, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen last opened. */
    public static ActivityController<ComponentDetailActivity> opened;

    /** Closes the screen last opened (its refresh timer and pages) and stops the bus. */
    public static void close() throws Exception {
        if (opened != null && !opened.get().isDestroyed()) {
            opened.pause().stop().destroy();
        }
        opened = null;
        Bus.stop();
    }

    /** Opens the module's screen with the extras the component list puts on its tap. */
    public static Activity open(HdlComponent component) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComponentDetailActivity.class)
                .putExtra("database_id", 1).putExtra("subnet_id", component.getSubnet())
                .putExtra("device_id", component.getDeviceId()).putExtra("device_type", component.getDeviceType())
                .putExtra("remark", component.getRemark());
        opened = Robolectric.buildActivity(ComponentDetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return opened.get();
    }

    public static boolean touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        return v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    /** Follows the module's config as replies update it in the cache. */
    public static AtomicReference<Config> watch(HdlComponent component) {
        AtomicReference<Config> config = new AtomicReference<>(new Config());
        ComponentConfigCache.getInstance(RuntimeEnvironment.getApplication()).addCallback(component, (c, key, source) -> config.set(c));
        return config;
    }

    private Outputs outputs;

    @After
    public void stopBus() throws Exception {
        close();
    }

    @Test
    public void panelShowsTheBusStatesAndATapSwitchesTheModuleOutput() throws Exception {
        fresh();
        Bus.startService();
        // 1/17 on the stand-in: type 295, four keys on buttons 1, 3, 5, 7, temperature hidden
        HdlComponent panel = ComponentFactory.createComponent(1, 17, 295, "Buttons entrance");
        AtomicReference<Config> config = watch(panel);
        Activity activity = open(panel);
        Bus.await(() -> config.get().get("key_modes") != null && config.get().get("page_status_single_button-2") != null);

        ToggleButton b3 = activity.findViewById(R.id.toggleButton3);
        boolean before = (Boolean) ((Object[]) config.get().get("page_status_single_button-2"))[1];
        Bus.await(() -> b3.isChecked() == before);
        b3.performClick();
        // the module switched output 2 and its report is stored and shown
        Bus.await(() -> (Boolean) ((Object[]) config.get().get("page_status_single_button-2"))[1] == !before && b3.isChecked() == !before);
        assertEquals(View.GONE, activity.findViewById(R.id.toggleButton2).getVisibility());
    }

    @Test
    public void threeButtonTypeTwoPanelSendsOutputsOneToThreeUnderItsKeyModes() throws Exception {
        outputs = bindOutputs();
        // 2003: three buttons, panel type 2 (buttons 1..3 in order), no temperature
        HdlComponent panel = ComponentFactory.createComponent(1, 20, 2003, "Hall");
        reply(panel, "key_modes", new int[]{1, 2, 6});
        reply(panel, "page_status_single_button-2", new Object[]{2, true});
        Activity activity = open(panel);

        ToggleButton b1 = activity.findViewById(R.id.toggleButton1);
        ToggleButton b2 = activity.findViewById(R.id.toggleButton2);
        ToggleButton b3 = activity.findViewById(R.id.toggleButton3);
        assertEquals(View.VISIBLE, b2.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toggleButton4).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textView_temperature).getVisibility());
        assertTrue(b2.isChecked());

        // mode 1: a tap sends the new state
        b1.performClick();
        // mode 2: switching off is refused, the output is forced on
        b2.performClick();
        assertTrue(b2.isChecked());
        // mode 6: on while held, off on release; the touch is consumed
        assertTrue(touch(b3, MotionEvent.ACTION_DOWN));
        assertTrue(b3.isChecked());
        assertTrue(touch(b3, MotionEvent.ACTION_UP));
        assertFalse(b3.isChecked());

        assertEquals("1:on", outputs.sent.get(0));
        assertEquals("2:on", outputs.sent.get(1));
        assertEquals(List.of("3:on", "3:off"), outputs.sent.subList(outputs.sent.size() - 2, outputs.sent.size()));
    }

    @Test
    public void aButtonBeyondAShortModeListSendsItsState() throws Exception {
        outputs = bindOutputs();
        HdlComponent panel = ComponentFactory.createComponent(1, 22, 2003, "Hall");
        // the module lists a mode for its first key only
        reply(panel, "key_modes", new int[]{1});
        Activity activity = open(panel);
        ((ToggleButton) activity.findViewById(R.id.toggleButton3)).performClick();
        assertEquals(List.of("3:on"), outputs.sent);
    }

    @Test
    public void typeOnePanelUsesTheLeftColumnAndDisabledOrForcedOffKeysKeepTheirState() throws Exception {
        outputs = bindOutputs();
        // 295: four buttons, panel type 1 (buttons 1, 3, 5, 7)
        HdlComponent panel = ComponentFactory.createComponent(1, 21, 295, "Kitchen");
        reply(panel, "key_modes", new int[]{0, 3, 1, 1});
        Activity activity = open(panel);
        reply(panel, "page_status_single_button-4", new Object[]{4, true});
        reply(panel, "temperature-1", new Object[]{1, 21.6f});

        ToggleButton b1 = activity.findViewById(R.id.toggleButton1);
        ToggleButton b3 = activity.findViewById(R.id.toggleButton3);
        assertEquals(View.GONE, activity.findViewById(R.id.toggleButton2).getVisibility());
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButton7)).isChecked());

        // mode 0: touches are swallowed
        assertTrue(touch(b1, MotionEvent.ACTION_DOWN));
        assertFalse(b1.isChecked());
        // mode 3: switching on is refused, the output (button 2 = toggleButton3) is forced off
        b3.performClick();
        assertFalse(b3.isChecked());
        ((ToggleButton) activity.findViewById(R.id.toggleButton5)).performClick();

        assertEquals("2:off", outputs.sent.get(0));
        assertEquals("3:on", outputs.sent.get(outputs.sent.size() - 1));
        assertEquals("22 °C", ((TextView) activity.findViewById(R.id.textView_temperature)).getText().toString());
    }
}
