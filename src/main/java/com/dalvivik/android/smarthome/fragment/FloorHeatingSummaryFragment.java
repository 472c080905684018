/*
 * Lists every channel of a floor heating module as a row with a label, a details line and a valve
 * progress bar. inflateContent creates one row per channel, tagged with its 0-based index;
 * configLoaded finds rows by that tag and fills them from the floor_heating_channel-N and
 * channel_remark-N entries, where N is the 1-based channel number, posting view changes to the UI
 * thread. Tapping a row passes its index to the activity as a ChannelSelectListener. channelCount,
 * read in onCreate, bounds both the rows built and the channels refreshed.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.util2.StringUtils;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.component.FloorHeatingComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import lib.common.util.log.Logger;

public class FloorHeatingSummaryFragment extends ComponentFragment implements
        ConfigLoadListener, View.OnClickListener {

    static {
        // Creates an INFO-level logger for this class name without keeping it.
        Logger.getLogger(FloorHeatingSummaryFragment.class.getSimpleName(), Log.INFO);
    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new FloorHeatingSummaryFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstance(HdlComponent component, int databaseId) {
        return newInstance(componentArguments(component, 0, databaseId));
    }

    /**
     * Channel count from the component, set in onCreate; rows and both refresh loops run from 0 to
     * channelCount - 1.
     */
    protected int channelCount;

    @Override
    public void configLoaded(Config config, String key,
            ConfigSource configSource) {
        super.configLoaded(config, key, configSource);

        // A null key refreshes every channel; a key with this prefix refreshes one. Example:
        // floor_heating_channel-2 skips i = 0, matches at i = 1, updates the row tagged 1 and
        // breaks. A key naming a channel above channelCount matches nothing.
        if (key == null || key.startsWith("floor_heating_channel")) {
            for (int i = 0; i < channelCount; i++) {
                if (key == null
                        || ("floor_heating_channel-" + (i + 1)).equals(key)) {
                    final Object[] floorHeatingConfig = (Object[]) config
                            .get("floor_heating_channel-" + (i + 1));

                    // Channels with no loaded state, or no row because the view is absent, are
                    // skipped; on a full refresh the loop moves on to the next channel.
                    if (floorHeatingConfig == null) {
                        continue;
                    }

                    final View view = getView();

                    if (view == null) {
                        continue;
                    }

                    // Tags are the boxed 0-based index set in inflateContent, so channel N is
                    // found under tag N - 1.
                    final View channelView = view.findViewWithTag(i);

                    if (channelView == null) {
                        continue;
                    }

                    // Indexes follow the channel array layout read in
                    // FloorHeatingChannelFragment.configLoaded; the array needs at least 13
                    // elements, and a null element throws on unboxing.
                    final boolean enabled = (Boolean) floorHeatingConfig[1];
                    final boolean celsius = (Boolean) floorHeatingConfig[3];
                    final int percent = (Integer) floorHeatingConfig[12];
                    final boolean open = (Boolean) floorHeatingConfig[11];
                    final int temperature = (Integer) floorHeatingConfig[10];
                    final int mode = (Integer) floorHeatingConfig[4];
                    final boolean usesSecondSetpoint = (Boolean) floorHeatingConfig[9];

                    final String modeValue;
                    final String modeName;
                    final int[] setpoints = new int[4];
                    setpoints[0] = (Integer) floorHeatingConfig[5];
                    setpoints[1] = (Integer) floorHeatingConfig[6];
                    setpoints[2] = (Integer) floorHeatingConfig[7];
                    setpoints[3] = (Integer) floorHeatingConfig[8];

                    // Same mode mapping as FloorHeatingChannelFragment.getCurrentSetPoint, plus a
                    // label. Example: mode 5 with usesSecondSetpoint false gives the value of
                    // setpoints[2] and "Timer (night)"; an unknown mode shows the na string
                    // instead of a number.
                    switch (mode) {
                    case 1:
                        modeValue = Integer.toString(setpoints[0]);
                        modeName = "Normal";
                        break;
                    case 5:
                        if (usesSecondSetpoint) {
                            modeValue = Integer.toString(setpoints[1]); // Day
                        } else {
                            modeValue = Integer.toString(setpoints[2]); // Night
                        }
                        modeName = "Timer (" + (usesSecondSetpoint ? "day)" : "night)");
                        break;
                    case 2:
                        modeValue = Integer.toString(setpoints[1]);
                        modeName = "Day";
                        break;
                    case 3:
                        modeValue = Integer.toString(setpoints[2]);
                        modeName = "Night";
                        break;
                    case 4:
                        modeValue = Integer.toString(setpoints[3]);
                        modeName = "Away";
                        break;
                    default:
                        modeValue = getString(R.string.na);
                        modeName = "Unknown mode";
                        break;
                    }

                    // The activity is fetched per channel; if it is gone, nothing is posted for
                    // that channel.
                    Activity activity = getActivity();

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // getString needs the fragment attached, so rows are only touched
                                // while it is added.
                                if (isAdded()) {
                                    if (enabled) {

                                        if (open) {
                                            TextView detailsView = (TextView) channelView
                                                    .findViewById(R.id.textView_channel_details);

                                            // Open format arguments: the on string, valve percent,
                                            // current temperature and target, both in the unit
                                            // celsius selects, then the mode name; the closed
                                            // format below takes the same without the percent.
                                            detailsView
                                                    .setText(getString(
                                                            R.string.floor_heating_channel_open,
                                                            getString(R.string.on),
                                                            percent,
                                                            getString(
                                                                    celsius ? R.string.temperature_2
                                                                            : R.string.temperature_2_fahrenheit,
                                                                    temperature),
                                                            getString(
                                                                    celsius ? R.string.temperature_2
                                                                            : R.string.temperature_2_fahrenheit,
                                                                    modeValue),
                                                            modeName));
                                        } else {
                                            TextView detailsView = (TextView) channelView
                                                    .findViewById(R.id.textView_channel_details);

                                            detailsView
                                                    .setText(getString(
                                                            R.string.floor_heating_channel_closed,
                                                            getString(R.string.on),
                                                            getString(
                                                                    celsius ? R.string.temperature_2
                                                                            : R.string.temperature_2_fahrenheit,
                                                                    temperature),
                                                            getString(
                                                                    celsius ? R.string.temperature_2
                                                                            : R.string.temperature_2_fahrenheit,
                                                                    modeValue),
                                                            modeName));
                                        }

                                    } else {
                                        TextView detailsView = (TextView) channelView
                                                .findViewById(R.id.textView_channel_details);
                                        // A disabled channel shows only the off string, with no
                                        // temperature, target or mode.
                                        detailsView.setText(R.string.off);
                                    }

                                    ProgressBar progressBar = (ProgressBar) channelView
                                            .findViewById(R.id.progressBar_channel);

                                    // Enabled and open shows percent as primary progress; enabled
                                    // and closed moves it to secondary progress with primary 0;
                                    // disabled greys the bar and keeps percent as primary.
                                    // Example: enabled, closed, 30 gives primary 0 and secondary
                                    // 30.
                                    if (enabled) {
                                        progressBar.setEnabled(true);

                                        if (open) {
                                            progressBar.setProgress(percent);
                                            progressBar.setSecondaryProgress(0);
                                        } else {
                                            progressBar.setProgress(0);
                                            progressBar.setSecondaryProgress(percent);
                                        }
                                    } else {
                                        progressBar.setEnabled(false);
                                        progressBar.setProgress(percent);
                                        progressBar.setSecondaryProgress(0);
                                    }
                                }
                            }
                        });
                    }

                    // Done refreshing
                    if (key != null) {
                        // Only one channel can match a specific key, so the loop stops there; a
                        // full refresh goes through all channels.
                        break;
                    }
                }
            }
        }

        // Same selection as above for remarks: a null key relabels every row, channel_remark-N
        // relabels row N - 1 only.
        if (key == null || key.startsWith("channel_remark")) {
            for (int i = 0; i < channelCount; i++) {
                if (key == null
                        || ("channel_remark-" + (i + 1)).equals(key)) {
                    // Example: remark Bathroom at i = 0 labels the first row "Channel 1 -
                    // Bathroom"; a remark StringUtils.isEmpty accepts leaves "Channel 1".
                    final String remark = (String) config
                            .get("channel_remark-" + (i + 1));
                    final int channel = i + 1;

                    final View view = getView();

                    if (view == null) {
                        continue;
                    }

                    final View channelView = view.findViewWithTag(i);

                    if (channelView == null) {
                        continue;
                    }

                    final String label;

                    if (StringUtils.isEmpty(remark)) {
                        label = "Channel " + channel;
                    } else {
                        label = "Channel " + channel + " - " + remark;
                    }

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) channelView
                                        .findViewById(R.id.textView_channel))
                                        .setText(label);
                            }
                        });
                    }

                    // Done refreshing
                    if (key != null) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_floor_heating_summary,
                container, false);

        ViewGroup channelsGroup = (ViewGroup) view
                .findViewById(R.id.layout_floor_heating_channels);

        // Rows are built once at inflation, so channelCount must already be set by onCreate; each
        // shows "Channel N" until remarks load.
        for (int c = 0; c < channelCount; c++) {
            // Inflated with no parent; addView below attaches it using the group's default layout
            // params.
            View channelView = inflater.inflate(
                    R.layout.list_item_floor_heating, null);

            // The 0-based index tag is both the lookup key in configLoaded and the value onClick
            // reports.
            channelView.setTag(c);
            channelView.setOnClickListener(this);

            TextView text = (TextView) channelView
                    .findViewById(R.id.textView_channel);
            text.setText("Channel " + (c + 1));

            channelsGroup.addView(channelView);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // The tag is the 0-based row index; FloorHeatingModuleFragment.onChannelSelected adds 1 to
        // reach the channel's page. The hosting activity must implement ChannelSelectListener, or
        // the cast throws ClassCastException.
        int channel = (Integer) view.getTag();
        ((ChannelSelectListener) getActivity()).onChannelSelected(channel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The component must be a FloorHeatingComponent, or the cast throws; the count is set here
        // before inflateContent builds the rows.
        channelCount = ((FloorHeatingComponent) component).getChannelCount();
        // The summary contributes no options menu items.
        setHasOptionsMenu(false);
    }

    @Override
    protected int refreshInterval() {
        // Returns -1, like the channel pages, while the enclosing module fragment returns 30.
        return -1;
    }

    /**
     * Receives the 0-based index of a tapped row; FloorHeatingModuleFragment implements it by
     * selecting page index + 1.
     */
    public interface ChannelSelectListener {
        public void onChannelSelected(int channelIndex);
    }


}
