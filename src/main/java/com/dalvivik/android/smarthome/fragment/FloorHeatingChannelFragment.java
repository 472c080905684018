/*
 * Shows and edits one channel of a floor heating module, chosen by the channel_no argument that
 * onCreate reads. configLoaded, which may run off the UI thread, copies the channel's state array
 * into the shared fields mode, setpoints, celsius, usesSecondSetpoint and rawStatus, then posts
 * view updates to the UI thread; it skips everything while userChanging is set. Outgoing changes
 * are debounced: scheduleUpdate replaces any pending Timer, and UpdateTimerTask sends the toggle,
 * mode and setpoints after 500 ms, clearing userChanging only if no newer timer replaced it.
 * getCurrentSetPoint maps the mode to the setpoint that is displayed.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.util2.StringUtils;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import java.util.Timer;
import java.util.TimerTask;

import lib.common.util.log.Logger;

public class FloorHeatingChannelFragment extends HeatingFragment implements
        ConfigLoadListener {

    /**
     * Used only by UpdateTimerTask for its debug trace.
     */
    private static final Logger LOG = Logger.getLogger(
            FloorHeatingChannelFragment.class.getSimpleName(), Log.INFO);

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new FloorHeatingChannelFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Adds channel_no to the component arguments; onCreate reads it into channelNo, which selects
     * the keys floor_heating_channel-N and channel_remark-N. FloorHeatingModuleFragment passes the
     * page position, so channels count from 1.
     */
    public static Fragment newInstanceForChannel(HdlComponent component,
            int databaseId, int channelNo) {
        Bundle args = componentArguments(component, 0, databaseId);
        args.putInt("channel_no", channelNo);
        return newInstance(args);
    }

    protected TextView valveStatusView;
    protected TextView remarkView;
    protected int channelNo;

    /**
     * Raw status from element 2 of the channel array, kept only so UpdateTimerTask can send back
     * the last loaded value.
     */
    protected int rawStatus;

    /**
     * While userChanging is true, returning before anything is read keeps a load from overwriting
     * the fields and toggle that a pending UpdateTimerTask is about to send.
     */
    @Override
    public void configLoaded(Config config, String key,
            ConfigSource configSource) {
        // Ignore when user is changing toggle
        if (userChanging) {
            return;
        }

        // Refresh configs asynchronously in the main thread
        final Activity activity = getActivity();

        if (lastUpdateView != null) {
            // The cast and the comparison unbox the value, so a config without config_timestamp
            // throws NullPointerException here whenever lastUpdateView exists.
            final Long timestamp = (Long) config.get("config_timestamp");

            if (timestamp > 0 && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // Minute resolution; a timestamp more than 14 days old is shown as an
                            // absolute date and time rather than a relative phrase.
                            String relativeDateTimeString = DateUtils
                                    .getRelativeDateTimeString(
                                            activity.getApplicationContext(),
                                            timestamp, DateUtils.MINUTE_IN_MILLIS,
                                            DateUtils.DAY_IN_MILLIS * 14, 0)
                                    .toString();
                            lastUpdateView.setText("Last seen "
                                    + relativeDateTimeString);
                        }
                    }
                });
            }
        }

        // A null key means a full reload and refreshes both state and remark; any other key
        // refreshes only the part it names, e.g. floor_heating_channel-2 with channelNo 2 skips
        // the remark block.
        if ((key == null) || ("floor_heating_channel-" + channelNo).equals(key)) {
            // Array layout: 1 enabled, 2 raw status, 3 celsius flag, 4 mode, 5-8 setpoints, 9
            // second-setpoint flag, 10 temperature, 11 valve open, 12 valve percent. The array
            // needs at least 13 elements, and a null element throws on unboxing.
            final Object[] floorHeatingConfig = (Object[]) config
                    .get("floor_heating_channel-" + channelNo);

            if (floorHeatingConfig != null) {
                // The fields are assigned on the loading thread before the post, so
                // getCurrentSetPoint and a later UpdateTimerTask see the loaded values even if the
                // UI update never runs.
                final boolean enabled = (Boolean) floorHeatingConfig[1];

                celsius = (Boolean) floorHeatingConfig[3];
                final int percent = (Integer) floorHeatingConfig[12];
                final boolean open = (Boolean) floorHeatingConfig[11];
                final int temperature = (Integer) floorHeatingConfig[10];
                mode = (Integer) floorHeatingConfig[4];
                usesSecondSetpoint = (Boolean) floorHeatingConfig[9];

                rawStatus = (Integer) floorHeatingConfig[2];

                setpoints = new int[4];
                setpoints[0] = (Integer) floorHeatingConfig[5];
                setpoints[1] = (Integer) floorHeatingConfig[6];
                setpoints[2] = (Integer) floorHeatingConfig[7];
                setpoints[3] = (Integer) floorHeatingConfig[8];

                // Example: mode 5 with usesSecondSetpoint true yields setpoints[1], taken from
                // element 6.
                final int setPoint = getCurrentSetPoint();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // Detaching the listener around setChecked keeps this programmatic
                                // change from reaching this fragment's onCheckedChanged as if the
                                // user had flipped the toggle.
                                heatingToggle.setOnCheckedChangeListener(null);
                                heatingToggle.setChecked(enabled);
                                heatingToggle.setOnCheckedChangeListener(FloorHeatingChannelFragment.this);

                                if (celsius) {
                                    currentTempText.setText(getString(
                                            R.string.temperature_2,
                                            temperature));
                                } else {
                                    currentTempText
                                            .setText(getString(
                                                    R.string.temperature_2_fahrenheit,
                                                    temperature));
                                }

                                updateTargetText(setPoint);

                                updateModeText();

                                if (open) {
                                    // Example: open with percent 40 shows "40% open"; when element
                                    // 11 is false the percentage is not shown at all.
                                    valveStatusView.setText(percent + "% open");
                                } else {
                                    valveStatusView.setText("Closed");
                                }
                            }

                            // Set even when the fragment is no longer added; until it has run
                            // once, onClick skips the target refresh for the mode buttons.
                            ready = true;
                        }
                    });
                }
            }
        }

        // Example: channelNo 3 with remark Kitchen gives "Channel 3 - Kitchen"; a remark
        // StringUtils.isEmpty accepts gives "Channel 3".
        if ((key == null) || ("channel_remark-" + channelNo).equals(key)) {
            final String remark = (String) config.get("channel_remark-"
                    + channelNo);

            final String label;

            if (StringUtils.isEmpty(remark)) {
                label = "Channel " + channelNo;
            } else {
                label = "Channel " + channelNo + " - " + remark;
            }

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            remarkView.setText(label);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_floor_heating_control,
                container, false);

        bindViews(view);

        return view;
    }

    /**
     * The inherited handling runs first, so for the two mode buttons the target is recomputed from
     * whatever mode it leaves in place.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (ready) {
            switch (view.getId()) {
            case R.id.button_mode_previous:
            case R.id.button_mode_next:
                updateTargetText(getCurrentSetPoint());
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Expects arguments set through newInstance; without them getArguments() returns null and
        // this throws, and a missing channel_no reads as 0.
        channelNo = args.getInt("channel_no");
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        remarkView = (TextView) view
                .findViewById(R.id.textView_channel_no_and_remark);
        valveStatusView = (TextView) view
                .findViewById(R.id.textView_valve_status);
    }

    @Override
    protected void scheduleUpdate() {
        // Cancelling the old Timer discards its task if it has not started, so rapid changes
        // collapse into one send: two changes 200 ms apart give a single send 500 ms after the
        // second.
        if (updateTimer != null) {
            updateTimer.cancel();
        }

        updateTimer = new Timer();
        updateTimer.schedule(new UpdateTimerTask(), 500);
    }

    /**
     * Runs on the Timer's own thread, not the UI thread, and sends whatever the shared fields hold
     * at that moment.
     */
    protected class UpdateTimerTask extends TimerTask {
        // The Timer this task is scheduled on: scheduleUpdate sets updateTimer just before.
        private final Timer timer = updateTimer;

        @Override
        public void run() {
            boolean on = heatingToggle.isChecked();

            LOG.debug("UpdateTimerTask.run() ----------------------");

            service.sendFloorHeatingSettings(component, channelNo, rawStatus,
                    celsius, on, mode, setpoints[0], setpoints[1],
                    setpoints[2], setpoints[3]);

            // Lets configLoaded apply incoming updates again, unless a newer change is pending,
            // and ends this Timer's thread.
            if (updateTimer == timer) {
                userChanging = false;
            }
            timer.cancel();
        }
    }

    /**
     * Mode 1 uses setpoints[0], 2 uses [1], 3 uses [2], 4 uses [3], and 5 picks [1] or [2] by
     * usesSecondSetpoint. Example: mode 3 with setpoints 21, 22, 18, 15 returns 18.
     */
    protected int getCurrentSetPoint() {
        int setPoint;
        switch (mode) {
        case 1: // Normal
            setPoint = setpoints[0];
            break;
        case 5: // Timer
            if (usesSecondSetpoint) {
                setPoint = setpoints[1]; // Day
            } else {
                setPoint = setpoints[2]; // Night
            }
            break;
        case 2: // Day
            setPoint = setpoints[1];
            break;
        case 3: // Night
            setPoint = setpoints[2];
            break;
        case 4: // Away
            setPoint = setpoints[3];
            break;
        default:
            // Unknown mode codes return Integer.MAX_VALUE, which onClick and configLoaded hand to
            // updateTargetText unchanged.
            setPoint = Integer.MAX_VALUE;
            break;
        }

        return setPoint;
    }

    @Override
    protected int refreshInterval() {
        // Returns -1 like the summary page, while the enclosing module fragment returns 30.
        return -1;
    }

}
