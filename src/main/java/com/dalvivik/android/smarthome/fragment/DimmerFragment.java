/*
 * Shows one slider row per dimmer channel and sends a dimming level when the user moves a slider.
 * onCreate reads channelCount from the component before inflateContent builds that many rows, and
 * each row and its SeekBar are tagged with the zero-based row index. onProgressChanged always
 * updates the row's percentage text. For user moves only, it restarts a 250 ms Timer so that a
 * DimCommandTask sends just the last level of a quick drag. configLoaded finds rows by the same
 * tag and shows channel levels from dimmer_channel_status and titles from the channel_remark keys.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.util2.StringUtils;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.CurtainComponent2;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import java.util.Timer;
import java.util.TimerTask;

import lib.common.util.log.Logger;

public class DimmerFragment extends ComponentFragment implements ComponentConfigCache.ConfigLoadListener,
        SeekBar.OnSeekBarChangeListener {

    private static final Logger LOG = Logger.getLogger(DimmerFragment.class.getSimpleName(), Log.INFO);

    /**
     * This is the number of slider rows. It is set in onCreate and read by inflateContent and by
     * the remark loop in configLoaded.
     */
    protected int channelCount;

    /**
     * Holds the Timer for the pending DimCommandTask and is replaced on every user move; it is
     * null until the first move.
     */
    private Timer commandTimer;

    @Override
    protected int refreshInterval() {
        return 10;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Example: a drag through 40, 45 and 50 within 250 ms cancels the first two timers, so only
     * sendDimming with 50 goes out. Progress set by configLoaded arrives with fromUser false, so
     * it refreshes the text without sending a command back to the device.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        LOG.debug("onProgressChanged(progress:" + progress + ",fromUser:" + fromUser
                + ")");

        /* Always update percentage */
        TextView textView = (TextView) ((View) seekBar.getParent())
                .findViewById(R.id.textView_channel_percentage);
        // The label is looked up in the SeekBar's direct parent, so the slider must stay a direct
        // child of the row that holds textView_channel_percentage.
        textView.setText(progress + "%");

        /* Delay command if tracking */
        if (fromUser) {
            if (commandTimer != null) {
                commandTimer.cancel();
            }
            commandTimer = new Timer();
            // The tag is the zero-based row index, so row 0 sends channel 1.
            commandTimer.schedule(new DimCommandTask(((Integer) seekBar.getTag()) + 1, progress), 250);
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public static Fragment newInstance(Bundle componentArguments) {
        Fragment fragment = new DimmerFragment();
        fragment.setArguments(componentArguments);
        return fragment;
    }

    public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
        return newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dimmer, container, false);
        ViewGroup dimmersLayout = (ViewGroup) rootView.findViewById(R.id.layout_dimmers);

        // channelCount must already be set by onCreate; when it is 0, no rows are added.
        for (int i = 0; i < channelCount; i++) {
            View view = inflater.inflate(R.layout.list_item_dimmer, null);
            // configLoaded finds this row with findViewWithTag(i). The SeekBar gets the same tag
            // so that onProgressChanged can work out the channel.
            view.setTag(i);
            ((TextView) view.findViewById(R.id.textView_channelOrRemark))
                    .setText("Channel " + (i + 1));
            dimmersLayout.addView(view);

            SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar_channel);
            seekBar.setOnSeekBarChangeListener(this);
            // Each key press moves the slider by 5.
            seekBar.setKeyProgressIncrement(5);
            seekBar.setTag(i);
        }

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before inflateContent in the fragment lifecycle, and the row loop there
        // depends on the count it sets.
        channelCount = ((CurtainComponent2) component).getChannelCount();
    }

    @Override
    public void configLoaded(Config config, String configKey, ConfigSource configSource) {
        super.configLoaded(config, configKey, configSource);
        /* UI updates */
        if (configKey == null || "dimmer_channel_status".equals(configKey)) {
            // status[i] is the level for row i; entries beyond the built rows find no view and are
            // skipped.
            final int[] status = (int[]) config.get("dimmer_channel_status");
            if (status != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        for (int i = 0; i < status.length; i++) {
                            View rootView = getView();
                            if (rootView == null) {
                                continue;
                            }
                            View channelView = rootView.findViewWithTag(i);
                            if (channelView == null) {
                                continue;
                            }

                            ((TextView) channelView
                                    .findViewById(R.id.textView_channel_percentage))
                                    .setText(status[i] + "%");
                            ((SeekBar) channelView.findViewById(R.id.seekBar_channel))
                                    .setProgress(status[i]);

                        }
                    }

                });
            }
        }
        // With a null key every channel's remark is applied. With one key only the matching row is
        // updated, and the loop breaks after it.
        if (configKey == null || configKey.startsWith("channel_remark")) {
            for (int i = 0; i < channelCount; i++) {
                if (configKey == null || ("channel_remark-" + (i + 1)).equals(configKey)) {
                    String remark = (String) config.get("channel_remark-" + (i + 1));

                    View rootView = getView();
                    if (rootView == null) {
                        continue;
                    }
                    final View channelView = rootView.findViewWithTag(i);
                    if (channelView == null) {
                        continue;
                    }

                    final String finalRemark;
                    final String info;
                    // Example: the remark Kitchen on row 1 gives the title Kitchen and the
                    // subtitle "Channel 2 - ". An empty remark gives the title Channel 2 and an
                    // empty subtitle.
                    if (StringUtils.isEmpty(remark)) {
                        finalRemark = "Channel " + (i + 1);
                        info = "";
                    } else {
                        finalRemark = remark;
                        info = "Channel " + (i + 1) + " - ";
                    }

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                        /* Set UI */
                                ((TextView) channelView.findViewById(R.id.textView_channelOrRemark))
                                        .setText(finalRemark);
                                ((TextView) channelView.findViewById(R.id.textView_channel))
                                        .setText(info);
                            }

                        });
                    }

                    if (configKey != null) {
                        break;
                    }

                }
            }
        }
    }

    private class DimCommandTask extends TimerTask {

        /**
         * channel is one-based, and level is the slider progress passed to sendDimming.
         */
        private int channel;
        private int level;
        // The Timer this task is scheduled on: onProgressChanged sets commandTimer just before.
        private final Timer timer = commandTimer;

        DimCommandTask(int channel, int level) {
            this.channel = channel;
            this.level = level;
        }

        @Override
        public void run() {
            LOG.info("DimCommandTimerTask.run() ----------------------");
            // Runs on the Timer's own thread 250 ms after scheduling. service is checked at that
            // moment, so the command is dropped if it is null by then. Then the Timer's thread
            // ends.
            if (service != null) {
                service.sendDimming(component, channel, level);
            }
            timer.cancel();
        }
    }

}
