/*
 * Shows a panel of two, three, four, six or eight toggle buttons and an optional temperature
 * reading for a BlindComponent, and sends each button change to the bound service as a 1-based
 * output number. onCreate reads the button count, panel type and temperature flag from the
 * component. inflateContent then picks which layout toggle IDs to show and stores them in
 * toggleButtons by 0-based index, and onStart attaches the checked-change listener. Incoming
 * config updates the button states, the temperature text and the per-button modes array.
 * onCheckedChanged and onTouch consult that array to decide whether a change is forwarded,
 * reverted or handled as press-and-hold.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.BlindComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import lib.common.util.log.Logger;
import lib.common.util.crash.CrashReporter;

public class ButtonPanelFragment extends ComponentFragment implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    private static final Logger LOG = Logger.getLogger(ButtonPanelFragment.class.getSimpleName(), Log.INFO);
    /**
     * Number of buttons, read from the component in onCreate; any count other than 2, 3, 6 and 8
     * falls to the four-button layout.
     */
    protected int buttonCount;
    /**
     * Layout variant: type 2 uses consecutive toggle IDs (1, 2, 3, ...), while any other type uses
     * every other ID (1, 3, 5, ...).
     */
    protected int panelType;
    protected boolean showTemperature;
    protected ToggleButton[] toggleButtons;
    /**
     * Per-button modes from the "key_modes" config, indexed like toggleButtons; it stays null
     * until that config arrives, and while it is null onTouch leaves every touch to the toggle
     * itself.
     */
    protected int[] modes;
    protected TextView temperatureView;

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new ButtonPanelFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstance(HdlComponent component, int databaseId) {
        // The page argument is always 0 for this fragment.
        return newInstance(componentArguments(component, 0, databaseId));
    }

    @Override
    public void configLoaded(Config config, String configType, ConfigSource source) {
        // The base class updates the last-seen text first.
        super.configLoaded(config, configType, source);

        // Update button status
        if (configType == null || configType.startsWith("page_status_single_button")) {
            for (int buttonNo = 0; buttonNo < buttonCount; buttonNo++) {
                // Keys are 1-based, from "page_status_single_button-1" to "-N"; each value holds a
                // 1-based button number and a Boolean state.
                Object[] values = (Object[]) config.get("page_status_single_button-" + (buttonNo + 1));
                if (values != null) {
                    // Converts to a 0-based slot, e.g. values {3, true} give buttonIndex 2 and
                    // switch the third button on; only the upper bound is checked against the
                    // array.
                    final int buttonIndex = (Integer) values[0] - 1;
                    final boolean state = (Boolean) values[1];
                    if (buttonIndex < toggleButtons.length) {
                        final ToggleButton button = toggleButtons[buttonIndex];
                        if (button != null) {
                            final Activity activity = getActivity();
                            if (activity != null) {
                                // View changes are posted to the activity's UI thread; when the
                                // fragment has no activity the update is dropped.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LOG.info("Switching button no [" + buttonIndex + "] to state [" + state + "].");
                                        // Don't notify caller when changing state
                                        button.setOnCheckedChangeListener(null);
                                        button.setChecked(state);
                                        button.setOnCheckedChangeListener(ButtonPanelFragment.this);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        // Update temperature
        if (configType == null || configType.startsWith("temperature")) {
            Object[] values = (Object[]) config.get("temperature-1");
            // Expects a two-element value whose second entry is the reading, either a Float or an
            // Integer.
            if (values != null && values.length == 2) {
                final int temperature;
                if (values[1] instanceof Float) {
                    // Floats are rounded to the nearest whole degree, e.g. 21.6f becomes 22 and
                    // 21.4f becomes 21.
                    temperature = Math.round((float) values[1]);
                } else {
                    temperature = (int) values[1];
                }
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getString needs an attached fragment, and the runnable may run after
                            // the fragment has been removed.
                            if (isAdded()) {
                                temperatureView.setText(getString(R.string.temperature, temperature));
                            }
                        }
                    });
                }
            }
        }

        // Load modes (used in touch mode)
        if (configType == null || "key_modes".equals(configType)) {
            // Unlike the two sections above, this one matches the type exactly rather than by
            // prefix.
            modes = (int[]) config.get("key_modes");
        }
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on onCreate having set buttonCount and panelType first. The layout holds more
        // toggles than are used, and only those passed to setupButton are made visible.
        View view = inflater.inflate(R.layout.fragment_general_button_panel, container, false);

        // Wire up buttons
        switch (buttonCount) {
            default:
                toggleButtons = new ToggleButton[4];
                // Panel type 2 uses toggles 1 to 4; other types use the odd IDs 1, 3, 5 and 7.
                if (panelType == 2) {
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton1), 0);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton2), 1);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton3), 2);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton4), 3);
                } else {
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton1), 0);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton3), 1);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton5), 2);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton7), 3);
                }
                break;
            case 2:
                toggleButtons = new ToggleButton[2];
                if (panelType == 2) {
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton1), 0);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton2), 1);
                } else {
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton1), 0);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton3), 1);
                }
                break;
            case 3:
                toggleButtons = new ToggleButton[3];
                setupButton((ToggleButton) view.findViewById(R.id.toggleButton1), 0);
                // Three buttons take toggles 1, 2 and 3 on panel type 2, and 1, 3 and 5 otherwise.
                setupButton((ToggleButton) view.findViewById(panelType == 2 ? R.id.toggleButton2 : R.id.toggleButton3), 1);
                setupButton((ToggleButton) view.findViewById(panelType == 2 ? R.id.toggleButton3 : R.id.toggleButton5), 2);
                break;
            case 6:
                toggleButtons = new ToggleButton[6];
                if (panelType == 2) {
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton1), 0);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton2), 1);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton3), 2);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton4), 3);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton5), 4);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton6), 5);
                } else {
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton1), 0);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton3), 1);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton5), 2);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton7), 3);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton9), 4);
                    setupButton((ToggleButton) view.findViewById(R.id.toggleButton11), 5);
                }
                break;
            case 8:
                // Eight buttons use toggles 1 to 8 whatever the panel type.
                toggleButtons = new ToggleButton[8];
                setupButton((ToggleButton) view.findViewById(R.id.toggleButton1), 0);
                setupButton((ToggleButton) view.findViewById(R.id.toggleButton2), 1);
                setupButton((ToggleButton) view.findViewById(R.id.toggleButton3), 2);
                setupButton((ToggleButton) view.findViewById(R.id.toggleButton4), 3);
                setupButton((ToggleButton) view.findViewById(R.id.toggleButton5), 4);
                setupButton((ToggleButton) view.findViewById(R.id.toggleButton6), 5);
                setupButton((ToggleButton) view.findViewById(R.id.toggleButton7), 6);
                setupButton((ToggleButton) view.findViewById(R.id.toggleButton8), 7);
                break;
        }

        // Show temperature?
        temperatureView = (TextView) view.findViewById(R.id.textView_temperature);
        // When shown, the view gets its text only once temperature config arrives.
        if (!showTemperature) {
            temperatureView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Maps the toggle's view ID back to its 0-based index, then sends output index + 1 unless the
     * mode says otherwise. Example: on a panel that is not type 2, toggleButton5 maps to index 2,
     * so checking it sends output 3 as on.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        LOG.debug("onCheckedChanged(isChecked:" + isChecked + ")");
        // Without a connected service nothing is sent, and the toggle keeps its new visual state.
        if (service == null) {
            return;
        }
        int index;
        // The same ID-to-index mapping appears in onTouch, so the two must change together; any ID
        // not listed, such as toggleButton1, falls to index 0.
        switch (button.getId()) {
            default:
                index = 0;
                break;
            case R.id.toggleButton2:
                index = 1;
                break;
            case R.id.toggleButton3:
                index = panelType == 2 ? 2 : 1;
                break;
            case R.id.toggleButton5:
                index = panelType == 2 ? 4 : 2;
                break;
            case R.id.toggleButton9:
                index = 4;
                break;
            case R.id.toggleButton11:
            case R.id.toggleButton6:
                index = 5;
                break;
            case R.id.toggleButton7:
                index = panelType == 2 ? 6 : 3;
                break;
            case R.id.toggleButton4:
                index = 3;
                break;
            case R.id.toggleButton8:
                index = 7;
                break;
        }
        // Modes 2 and 4 hold the output on, modes 3 and 5 hold it off. Modes 0 and 6 send nothing
        // from here, because onTouch deals with them. Any other mode, or a button that the mode
        // list has no entry for, forwards the new state.
        boolean hasMode = modes != null && index < modes.length;
        if (hasMode && !isChecked && (modes[index] == 2 || modes[index] == 4)) {
            // In these modes the button stays on: when it reports off, force it back to on.
            service.setOutput(component, true, index + 1);
            // The listener is detached meanwhile, so the output is not sent a second time.
            toggleButtons[index].setOnCheckedChangeListener(null);
            toggleButtons[index].setChecked(true);
            toggleButtons[index].setOnCheckedChangeListener(this);
        } else if (hasMode && isChecked && (modes[index] == 3 || modes[index] == 5)) {
            // Same thing, but in reverse
            service.setOutput(component, false, index + 1);
            toggleButtons[index].setOnCheckedChangeListener(null);
            toggleButtons[index].setChecked(false);
            toggleButtons[index].setOnCheckedChangeListener(this);
        } else if (!hasMode || modes[index] != 6 && modes[index] != 0) {
            service.setOutput(component, isChecked, index + 1);
        }
    }

    /**
     * super.onCreate must run first because it builds component from the arguments, and the cast
     * requires that component to be a BlindComponent. This runs before inflateContent, which reads
     * the three fields set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("onCreate()");
        BlindComponent blindComponent = (BlindComponent) component;
        buttonCount = blindComponent.getButtonCount();
        panelType = blindComponent.getPanelType();
        showTemperature = blindComponent.isTemperatureShown();
    }

    @Override
    public void onStart() {
        // Listeners are attached here rather than in setupButton, once inflateContent has filled
        // every slot of toggleButtons; silent updates elsewhere reattach this same listener.
        super.onStart();
        for (ToggleButton toggleButton : toggleButtons) {
            toggleButton.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Returning false lets the toggle handle the touch normally, which then reaches
     * onCheckedChanged; returning true swallows it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int index;
        boolean discardEvent = false;

        // With no modes yet, every button behaves as a plain toggle.
        if (modes == null) {
            return false;
        }

        if (service == null) {
            return false;
        }

        // Same ID-to-index mapping as in onCheckedChanged; here toggleButton1 is listed together
        // with the default.
        switch (v.getId()) {
            default:
            case R.id.toggleButton1:
                index = 0;
                break;
            case R.id.toggleButton2:
                index = 1;
                break;
            case R.id.toggleButton3:
                index = panelType == 2 ? 2 : 1;
                break;
            case R.id.toggleButton5:
                index = panelType == 2 ? 4 : 2;
                break;
            case R.id.toggleButton9:
                index = 4;
                break;
            case R.id.toggleButton11:
            case R.id.toggleButton6:
                index = 5;
                break;
            case R.id.toggleButton7:
                index = panelType == 2 ? 6 : 3;
                break;
            case R.id.toggleButton4:
                index = 3;
                break;
            case R.id.toggleButton8:
                index = 7;
                break;
        }

        try {
            // Mode 6 is press-and-hold: DOWN sets the toggle on and sends on, and UP sets it off
            // and sends off. These setChecked calls do reach onCheckedChanged, which sends nothing
            // for mode 6, so each edge is sent once. Any other action falls through and returns
            // false.
            if (modes[index] == 6) {
                // Push button: on while held down
                if (event.getAction() == MotionEvent.ACTION_DOWN && toggleButtons[index].isChecked() == false) {
                    // User is pushing the button. Force value to ON
                    toggleButtons[index].setChecked(true);
                    service.setOutput(component, true, index + 1);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP && toggleButtons[index].isChecked() == true) {
                    // User just released the button. Force value to OFF
                    toggleButtons[index].setChecked(false);
                    service.setOutput(component, false, index + 1);
                    return true;
                }
            } else if (modes[index] == 0) {
                // Mode 0 swallows every touch, so the button cannot be switched from the screen.
                discardEvent = true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Raised when index is past the end of modes or toggleButtons; the touch is reported
            // and then left to the toggle, because discardEvent is still false.
            CrashReporter.report(new RuntimeException("ArrayIndexOutOfBoundsException while touching button [" + index + "]. Num of buttons: [" + buttonCount + "], num of modes: [" + modes.length + "]. Component type is [" + component.getDeviceType() + "]. Ignoring touch.", e));
        }

        // Returning true consumes the touch so the toggle button ignores it
        return discardEvent;
    }

    /**
     * Layout toggles become visible only through here, and the slot index given must equal the one
     * the ID mappings in onCheckedChanged and onTouch return.
     */
    protected void setupButton(ToggleButton toggleButton, int index) {
        toggleButton.setOnTouchListener(this);
        toggleButton.setVisibility(View.VISIBLE);
        toggleButtons[index] = toggleButton;
    }

    @Override
    protected int refreshInterval() {
        // Seconds: the base class schedules a network refresh every 15000 ms while the fragment is
        // resumed.
        return 15;
    }
}
