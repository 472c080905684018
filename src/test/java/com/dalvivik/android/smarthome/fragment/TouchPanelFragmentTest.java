/*
 * Checks the touch panel screen in two ways. Against the running gateway, a tap must flip the
 * panel's reported button state. Without it, ButtonPanelFragmentTest helpers inject replies and
 * record the outputs the buttons send in Outputs.sent. Button state comes from config keys named
 * "page_status_single_button-N", whose array holds the on flag at index 1. The second test shows
 * how the panel type and "key_modes" decide which toggle buttons exist and how each behaves.
 */
package com.dalvivik.android.smarthome.fragment;

import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.bindOutputs;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.open;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.reply;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.touch;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TouchPanelFragmentTest {

    @After
    public void stopBus() throws Exception {
        ButtonPanelFragmentTest.close();
    }

    @Test
    public void touchPanelShowsTheBusStatesAndATapSwitchesTheModuleOutput() throws Exception {
        ButtonPanelFragmentTest.fresh();
        Bus.startService();
        // 1/18 on the stand-in: type 2032, four keys, panel temperature 21.5
        HdlComponent panel = ComponentFactory.createComponent(1, 18, 2032, "Touch panel");
        // Registered before the screen opens, so replies that arrive while it starts are caught
        // too.
        AtomicReference<Config> config = watch(panel);
        Activity activity = open(panel);
        // Both keys for button 4 must be in the cache before its status array is read below.
        Bus.await(() -> config.get().get("page_status_single_button-4") != null && config.get().get("colours_of_buttons-4") != null);
        // The panel's 21.5 degrees shows as "22 °C".
        Bus.await(() -> "22 °C".equals(((TextView) activity.findViewById(R.id.textView_temperature)).getText().toString()));

        ToggleButton b4 = activity.findViewById(R.id.toggleButton4);
        assertEquals(View.VISIBLE, b4.getVisibility());
        // A four-key panel shows buttons up to 4 and hides button 5.
        assertEquals(View.GONE, activity.findViewById(R.id.toggleButton5).getVisibility());
        // Index 1 of the status array is the on flag, and the tap below should invert it.
        boolean before = (Boolean) ((Object[]) config.get().get("page_status_single_button-4"))[1];
        Bus.await(() -> b4.isChecked() == before);
        b4.performClick();
        // Requires both the bus state and the toggle to flip, proving the change went out and came
        // back.
        Bus.await(() -> (Boolean) ((Object[]) config.get().get("page_status_single_button-4"))[1] == !before && b4.isChecked() == !before);
    }

    @Test
    public void threeKeyPanelSkipsButtonTwoAndFollowsItsKeyModes() throws Exception {
        ButtonPanelFragmentTest.Outputs outputs = bindOutputs();
        // 2031: three keys on buttons 1, 3 and 4
        HdlComponent panel = ComponentFactory.createComponent(1, 40, 2031, "Stairs");
        // Key modes are set before the screen opens, one per key: 6, 3 and 1 for keys 1 to 3.
        reply(panel, "key_modes", new int[]{6, 3, 1});
        Activity activity = open(panel);
        // The status for key 3, which sits on button 4, arrives after opening and must check b4.
        reply(panel, "page_status_single_button-3", new Object[]{3, true});

        ToggleButton b1 = activity.findViewById(R.id.toggleButton1);
        ToggleButton b3 = activity.findViewById(R.id.toggleButton3);
        ToggleButton b4 = activity.findViewById(R.id.toggleButton4);
        assertEquals(View.GONE, activity.findViewById(R.id.toggleButton2).getVisibility());
        assertTrue(b4.isChecked());

        // key 1, mode 6: on while held
        assertTrue(touch(b1, MotionEvent.ACTION_DOWN));
        assertTrue(touch(b1, MotionEvent.ACTION_UP));
        // key 2, mode 3: cannot be switched on
        b3.performClick();
        // Mode 3 keeps the key off, so a click leaves the button unchecked.
        assertFalse(b3.isChecked());
        // key 3, plain switch
        b4.performClick();

        // Outputs are recorded as "key:state": held key 1 sends on, then off, and key 2 sends off.
        // Only the last entry is checked for key 3, so other outputs in between are allowed.
        assertEquals(List.of("1:on", "1:off", "2:off"), outputs.sent.subList(0, 3));
        assertEquals("3:off", outputs.sent.get(outputs.sent.size() - 1));
    }
}
