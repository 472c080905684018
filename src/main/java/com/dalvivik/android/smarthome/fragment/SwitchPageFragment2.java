/*
 * Shows one page of eight toggle buttons, each paired with a RoundColorView, for an HDL component;
 * slot i on page p stands for button number 1 + i + p * 8. configLoaded takes button states,
 * colours, merged pairs, key modes and the temperature from the config and posts view changes to
 * the UI thread. A touch goes first to onTouch, which handles mode 6 and mode 0 buttons itself.
 * Other changes reach onCheckedChanged, which sends the output through service.setOutput and keeps
 * merged pairs in step. Button images are requested by refreshImages and cancelled in
 * onDestroyView.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.graphics.Color;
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
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.HdlImageCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.view.RoundColorView;
import lib.common.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SwitchPageFragment2 extends ComponentFragment implements CompoundButton.OnCheckedChangeListener,
        ConfigLoadListener, View.OnTouchListener, View.OnLongClickListener {

    private static final Logger LOG = Logger.getLogger(SwitchPageFragment2.class.getSimpleName(), Log.INFO);

    /**
     * Zero-based page index, read from the "page" argument in onCreate.
     */
    protected int page;

    protected List<ToggleButton> toggleButtons;

    protected List<RoundColorView> colorViews;

    protected HdlImageCache imageCache;

    /**
     * Holds one mode per button across all pages, read at index slot + page * 8. It is null until
     * loaded; then onTouch handles nothing and onCheckedChanged applies no mode rule.
     */
    protected int[] keyModes;

    /**
     * Holds one flag per pair of slots on this page: pair k is slots 2k and 2k + 1, so slot i
     * belongs to pair i / 2.
     */
    protected boolean[] keyMerge = new boolean[4];

    /**
     * True when the next change on a merged pair comes from the user. False while the change this
     * fragment makes on the partner button is still to arrive.
     */
    protected boolean mergeToggled = true;

    protected TextView temperatureView;

    /**
     * Set once images are requested for the current view, so refreshImages loads them only once;
     * onDestroyView clears it.
     */
    protected boolean refreshed;

    public static Fragment newInstance(Bundle extras) {
        Fragment f = new SwitchPageFragment2();
        f.setArguments(extras);
        return f;
    }

    public static Fragment newComponentInstance(HdlComponent component, int page, int databaseId) {
        return newInstance(ComponentFragment.componentArguments(component, page, databaseId));
    }

    @Override
    public void configLoaded(Config config, String key, ConfigSource source) {
        super.configLoaded(config, key, source);

        // Each key names one button by its number: 1 to 8 on page 0, 9 to 16 on page 1, and so on.
        // A specific key handles only the matching button of this page and skips the other seven.
        if (key == null || key.startsWith("page_status_single_button")) {
            // Update status of on screen page item buttons
            for (int i = page * 8; i < page * 8 + 8; i++) {
                if (key != null && !("page_status_single_button-" + (i + 1)).equals(key)) {
                    continue;
                }

                Activity activity = getActivity();

                final Object[] switchValues =
                        (Object[]) config.get("page_status_single_button-" + (i + 1));

                if (switchValues != null) {
                    // switchValues[0] is the 1-based button number and switchValues[1] its state.
                    // index % 8 gives the slot, so number 11 gives index 10 and slot 2.
                    final int index = (Integer) switchValues[0] - 1;

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LOG.verbose("Switching button no [" + index % 8 + "] on page " +
                                        "[" + page + "] " + "to state [" +
                                        switchValues[1] + "]. Originally button no. [" + index +
                                        "].");

                                ToggleButton toggleButton =
                                        toggleButtons.get(index % 8);
                                // The listener is removed around setChecked, so a state coming
                                // from the config is not sent back out as a user change.
                                toggleButton.setOnCheckedChangeListener(null);
                                toggleButton.setChecked((boolean) switchValues[1]);
                                toggleButton.setOnCheckedChangeListener(
                                        SwitchPageFragment2.this);

                                RoundColorView colorView = colorViews.get(index % 8);
                                if (colorView != null) {
                                    colorView.set(toggleButton.isChecked());
                                }
                            }
                        });
                    }
                }
            }
        }

        if (key == null || key.equals("colours_of_buttons-" + (page + 1))) {

            // Update colours

            int[] colours =
                    (int[]) config.get("colours_of_buttons-" + (page + 1));

            // Needs 17 entries. Entry 0 is unused, entries 1 to 8 give the first colour of slots 0
            // to 7, and entries 9 to 16 give the second. Rebuilding each value with Color.rgb
            // drops the alpha byte, so every colour is opaque.
            if (colours != null && colours.length == 8 * 2 + 1) {
                for (int i = 1; i <= 8; i++) {
                    RoundColorView colorView = colorViews.get(i - 1);
                    colorView.setColors(
                            Color.rgb(Color.red(colours[i]), Color.green(colours[i]), Color.blue
                                    (colours[i])),
                            Color.rgb(Color.red(colours[8 + i]), Color.green(colours[8 + i]),
                                    Color.blue(colours[8 + i])));
                }
            }
        }

        if (key == null || "key_merge".equals(key)) {
            // Key merge
            boolean[] keyMergeValues =
                    (boolean[]) config.get("key_merge");

            if (keyMergeValues != null) {
                for (int i = 0; i < keyMerge.length; i++) {
                    // Flags are stored four per page, so page 2 reads entries 8 to 11. The array
                    // must hold at least 4 * (page + 1) entries.
                    this.keyMerge[i] = keyMergeValues[i + keyMerge.length * page];
                }
            }
        }

        if (key == null || "key_modes".equals(key)) {
            keyModes =
                    (int[]) config.get("key_modes");
        }

        // Any key starting with "temperature" triggers this, but only "temperature-1" is read;
        // element 1 holds the value.
        if (key == null || key.startsWith("temperature")) {
            final Object[] temperatureData =
                    (Object[]) config.get("temperature-1");

            if (temperatureData != null &&
                    temperatureData.length == 2) {
                final int temperature;
                // Temperature may arrive as a Float or an Integer
                if (temperatureData[1] instanceof Float) {
                    temperature =
                            Math.round((Float) temperatureData[1]);
                } else {
                    temperature = (Integer) temperatureData[1];
                }

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    // The fragment may no longer be attached when the runnable
                                    // runs, and getString needs an attached fragment.
                                    if (isAdded()) {
                                        temperatureView.setText(
                                                getString(R.string.temperature, temperature));
                                    }
                                }
                            }

                    );
                }
            }
        }

    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Buttons are added in order 1 to 8, so a list index equals the on-page slot used by every
        // other method. The lists become the fields' values only once full, since configLoaded
        // reads them from the service's thread.
        List<ToggleButton> toggleButtons = new ArrayList<ToggleButton>();
        List<RoundColorView> colorViews = new ArrayList<RoundColorView>();
        View v = inflater.inflate(R.layout.fragment_dlp_v3_switch, container, false);

        ToggleButton toggle;

        toggle = (ToggleButton) v.findViewById(R.id.toggleButton1);
        toggle.setOnTouchListener(this);
        toggle.setOnLongClickListener(this);
        toggleButtons.add(toggle);

        ToggleButton toggle2 = (ToggleButton) v.findViewById(R.id.toggleButton2);
        toggle2.setOnTouchListener(this);
        toggle2.setOnLongClickListener(this);
        toggleButtons.add(toggle2);

        ToggleButton toggle3 = (ToggleButton) v.findViewById(R.id.toggleButton3);
        toggle3.setOnTouchListener(this);
        toggle3.setOnLongClickListener(this);
        toggleButtons.add(toggle3);

        ToggleButton toggle4 = (ToggleButton) v.findViewById(R.id.toggleButton4);
        toggle4.setOnTouchListener(this);
        toggle4.setOnLongClickListener(this);
        toggleButtons.add(toggle4);

        ToggleButton toggle5 = (ToggleButton) v.findViewById(R.id.toggleButton5);
        toggle5.setOnTouchListener(this);
        toggle5.setOnLongClickListener(this);
        toggleButtons.add(toggle5);

        ToggleButton toggle6 = (ToggleButton) v.findViewById(R.id.toggleButton6);
        toggle6.setOnTouchListener(this);
        toggle6.setOnLongClickListener(this);
        toggleButtons.add(toggle6);

        ToggleButton toggle7 = (ToggleButton) v.findViewById(R.id.toggleButton7);
        toggle7.setOnTouchListener(this);
        toggle7.setOnLongClickListener(this);
        toggleButtons.add(toggle7);

        ToggleButton toggle8 = (ToggleButton) v.findViewById(R.id.toggleButton8);
        toggle8.setOnTouchListener(this);
        toggle8.setOnLongClickListener(this);
        toggleButtons.add(toggle8);

        colorViews.add((RoundColorView) v.findViewById(R.id.roundColorView1));
        colorViews.add((RoundColorView) v.findViewById(R.id.roundColorView2));
        colorViews.add((RoundColorView) v.findViewById(R.id.roundColorView3));
        colorViews.add((RoundColorView) v.findViewById(R.id.roundColorView4));
        colorViews.add((RoundColorView) v.findViewById(R.id.roundColorView5));
        colorViews.add((RoundColorView) v.findViewById(R.id.roundColorView6));
        colorViews.add((RoundColorView) v.findViewById(R.id.roundColorView7));
        colorViews.add((RoundColorView) v.findViewById(R.id.roundColorView8));
        this.toggleButtons = toggleButtons;
        this.colorViews = colorViews;

        temperatureView = (TextView) v.findViewById(R.id.textView_temperature);

        return v;
    }

    @Override
    protected boolean shouldLoadConfig() {
        return true;
    }

    @Override
    protected int refreshInterval() {
        return -1;
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();

        // Either this or onViewCreated may come first; refreshImages loads only once, and only
        // when both the view and the service exist.
        refreshImages();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without a service nothing is sent, although the button has already changed state.
        if (service == null) {
            return;
        }
        int i = 0;
        // Maps the button to its slot 0 to 7; any other id leaves slot 0.
        switch (buttonView.getId()) {
            case R.id.toggleButton1:
                i = 0;
                break;
            case R.id.toggleButton2:
                i = 1;
                break;
            case R.id.toggleButton3:
                i = 2;
                break;
            case R.id.toggleButton4:
                i = 3;
                break;
            case R.id.toggleButton5:
                i = 4;
                break;
            case R.id.toggleButton6:
                i = 5;
                break;
            case R.id.toggleButton7:
                i = 6;
                break;
            case R.id.toggleButton8:
                i = 7;
                break;
        }

        boolean send = true;
        boolean toggleOther = false;
        int buttonNo = -1;
        // For a merged pair, the user's change is sent and the partner button is toggled to match.
        // That partner change calls this method again with mergeToggled false; the second call
        // sends nothing and sets the flag back.
        if (keyMerge[i / 2]) {
            if (mergeToggled) {
                toggleOther = true;
                mergeToggled = false;
                buttonNo = 1 + i + page * 8;
            } else {
                // Change caused by toggling the merged partner; nothing to send
                send = false;
                toggleOther = false;
                mergeToggled = true;
            }
        } else {
            buttonNo = 1 + i + page * 8;
        }

        if (send) {
            // A change against a button's fixed direction is reversed on screen and the fixed
            // value is sent. For example, unchecking a mode 2 button sends true and checks it
            // again.
            if (keyModes != null &&
                    !isChecked && (keyModes[i + page * 8] == 2 || keyModes[i + page * 8] == 4)) {

                // Modes 2 and 4 always send on

                service.setOutput(component, true, buttonNo);

                toggleButtons.get(i).setChecked(true);
                colorViews.get(i).activate();

                return;
            } else if (keyModes != null &&
                    isChecked &&
                    (keyModes[i + page * 8] == 3 || keyModes[i + page * 8] == 5)) {

                // Modes 3 and 5 always send off
                service.setOutput(component, false, buttonNo);

                toggleButtons.get(i).setChecked(false);
                colorViews.get(i).deactivate();

                return;
            } else if (keyModes != null &&
                    ((keyModes[i + page * 8] == 6) || (keyModes[i + page * 8] == 0)) &&
                    (i % 2 != 1 || !keyMerge[i / 2] || ((keyModes[i - 1 + page * 8] == 0)))) {

                // Modes 6 and 0 send nothing here, except for the second button
                // of a merged pair whose partner is not in mode 0

                return;
            }

            if (toggleOther) {
                // Partner slot: even slots pair with the next slot and odd slots with the previous
                // one, so slots 4 and 5 form a pair.
                int otherIndex = i + (i % 2 == 0 ? 1 : -1);

                toggleButtons.get(otherIndex).setChecked(isChecked);
                // Other set before this one
                colorViews.get(otherIndex).set(isChecked);
            }

            // IsChecked is new state.
            colorViews.get(i).set(isChecked);

            // buttonNo is the clicked button's own number, 1 + i + page * 8; slot 2 on page 1
            // sends 11.
            service.setOutput(component, isChecked, buttonNo);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug("onCreate()");

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // page sets every global index used here: the config keys, keyModes and keyMerge.
        page = args.getInt("page");

        imageCache = HdlImageCache.getInstance(getActivity().getApplicationContext());

        setHasOptionsMenu(false);
    }

    @Override
    public void onDestroyView() {
        // Sends the same eight (0/1, 0 to 3) pairs as refreshImages, in the same order, one per
        // button.
        imageCache.cancelImages(component, page, 0, 0, service);
        imageCache.cancelImages(component, page, 1, 0, service);
        imageCache.cancelImages(component, page, 0, 1, service);
        imageCache.cancelImages(component, page, 1, 1, service);
        imageCache.cancelImages(component, page, 0, 2, service);
        imageCache.cancelImages(component, page, 1, 2, service);
        imageCache.cancelImages(component, page, 0, 3, service);
        imageCache.cancelImages(component, page, 1, 3, service);

        // Lets refreshImages load again for the next view this fragment creates.
        refreshed = false;

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Change listeners are attached only from onStart, so states set on the buttons before
        // then send nothing.
        for (ToggleButton button : toggleButtons) {
            button.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long click to the button's normal handling.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without modes or a service, the touch is left to the button, which toggles and reaches
        // onCheckedChanged.
        if (keyModes == null) {
            return false;
        }

        if (service == null) {
            return false;
        }

        int i = 0;
        switch (v.getId()) {
            case R.id.toggleButton1:
                i = 0;
                break;
            case R.id.toggleButton2:
                i = 1;
                break;
            case R.id.toggleButton3:
                i = 2;
                break;
            case R.id.toggleButton4:
                i = 3;
                break;
            case R.id.toggleButton5:
                i = 4;
                break;
            case R.id.toggleButton6:
                i = 5;
                break;
            case R.id.toggleButton7:
                i = 6;
                break;
            case R.id.toggleButton8:
                i = 7;
                break;
        }

        // Mode 6 works as a momentary button: a press checks it and sends on, and a release
        // unchecks it and sends off. Returning true consumes the event, so the button does not
        // toggle itself. The setChecked calls here reach onCheckedChanged, which sends nothing for
        // an unmerged mode 6 button.
        if (keyModes[i + page * 8] == 6) {
            ToggleButton button = toggleButtons.get(i);

            RoundColorView colorView = colorViews.get(i);

            if (event.getAction() == MotionEvent.ACTION_DOWN && !button.isChecked()) {
                button.setChecked(true);
                colorView.activate();
                service.setOutput(component, true, 1 + i + page * 8);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP && button.isChecked()) {
                button.setChecked(false);
                colorView.deactivate();
                service.setOutput(component, false, 1 + i + page * 8);
                return true;
            }
        } else if (keyModes[i + page * 8] == 0) {
            // Mode 0 swallows the touch, except for the second button of a merged
            // pair whose partner is not in mode 0
            if (i % 2 != 1 || !keyMerge[i / 2]) {
                return true;
            } else {
                // The touch is swallowed only when the partner slot i - 1 is also in mode 0.
                // Otherwise the toggle goes on to onCheckedChanged.
                return (keyModes[i - 1 + page * 8] == 0);
            }
        }

        return false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshImages();
    }

    protected void refreshImages() {
        if (refreshed) {
            return;
        }

        // Without a service, refreshed stays false, so the later onServiceReady call tries again.
        if (service != null) {
            LOG.debug("refreshImages()");

            // Marked before the requests, so any further call for this view returns at once.
            refreshed = true;

            // Button n gets the arguments ((n - 1) % 2, (n - 1) / 2); toggleButton6 gets (1, 2).
            // These match the pairs cancelled in onDestroyView.
            ToggleButton toggle = (ToggleButton) getView().findViewById(R.id.toggleButton1);
            imageCache.loadImages(component, page, 0, 0, toggle, service);

            ToggleButton toggle2 = (ToggleButton) getView().findViewById(R.id.toggleButton2);
            imageCache.loadImages(component, page, 1, 0, toggle2, service);

            ToggleButton toggle3 = (ToggleButton) getView().findViewById(R.id.toggleButton3);
            imageCache.loadImages(component, page, 0, 1, toggle3, service);

            ToggleButton toggle4 = (ToggleButton) getView().findViewById(R.id.toggleButton4);
            imageCache.loadImages(component, page, 1, 1, toggle4, service);

            ToggleButton toggle5 = (ToggleButton) getView().findViewById(R.id.toggleButton5);
            imageCache.loadImages(component, page, 0, 2, toggle5, service);

            ToggleButton toggle6 = (ToggleButton) getView().findViewById(R.id.toggleButton6);
            imageCache.loadImages(component, page, 1, 2, toggle6, service);

            ToggleButton toggle7 = (ToggleButton) getView().findViewById(R.id.toggleButton7);
            imageCache.loadImages(component, page, 0, 3, toggle7, service);

            ToggleButton toggle8 = (ToggleButton) getView().findViewById(R.id.toggleButton8);
            imageCache.loadImages(component, page, 1, 3, toggle8, service);
        }
    }
}
