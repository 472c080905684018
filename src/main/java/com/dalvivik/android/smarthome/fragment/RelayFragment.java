/*
 * Lists one row per relay channel, each with a switch and labels, and keeps them in sync with the
 * device in both directions. onCreate reads the channel count from the component, and
 * inflateContent then builds that many rows, tagging each row and its switch with the 0-based
 * channel index. configLoaded updates switch states from "dimmer_channel_status" and row labels
 * from "channel_remark-N" entries. Toggling a switch or tapping its row sends a 0 or 100 percent
 * dimming command for the 1-based channel.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.util2.StringUtils;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.RelayComponent2;

import lib.common.util.log.Logger;

public class RelayFragment extends ComponentFragment implements ComponentConfigCache.ConfigLoadListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private static final Logger logger = Logger.getLogger(RelayFragment.class.getSimpleName(), Log.INFO);
    protected int channelCount;

    public RelayFragment() {

    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new RelayFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
        return RelayFragment.newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    @Override
    public void configLoaded(final Config conf, String partOfConf, ComponentConfigCache.ConfigLoadListener.ConfigSource configSource) {
        // The base class handles the update first; the two blocks below each react to their own
        // part, and a null part triggers both.
        super.configLoaded(conf, partOfConf, configSource);
        if (partOfConf == null || "dimmer_channel_status".equals(partOfConf)) {
            final int[] channelStatus = (int[]) conf.get("dimmer_channel_status");
            if (channelStatus != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            for (int channelIndex = 0; channelIndex < channelStatus.length; channelIndex++) {
                                View channelView = getView();
                                if (channelView != null) {
                                    // The row and its switch carry the same Integer tag; the
                                    // search checks a parent before its children, so the row is
                                    // returned and its switch is then found inside it by id.
                                    channelView = channelView.findViewWithTag(channelIndex);
                                    if (channelView != null) {
                                        Switch s = ((Switch) channelView.findViewById(R.id.switch_channel));
                                        if (s != null) {
                                            s.setText("");
                                            // The listener is removed while the state is set, so
                                            // this update doesn't fire onCheckedChanged and send
                                            // the same value back to the device.
                                            s.setOnCheckedChangeListener(null);
                                            // Only exactly 100 counts as on; any other level, such
                                            // as 50, shows the switch off.
                                            s.setChecked(channelStatus[channelIndex] == 100);
                                            s.setOnCheckedChangeListener(RelayFragment.this);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        // Remark keys use 1-based channel numbers: the row tagged 2 matches "channel_remark-3".
        if (partOfConf == null || partOfConf.startsWith("channel_remark")) {
            for (int c = 0; c < channelCount; c++) {
                if (partOfConf == null || ("channel_remark-"+(c+1)).equals(partOfConf)) {
                    final int channel = c+1;
                    final String channelName = (String)conf.get("channel_remark-"+(channel));
                    View channelView = getView();
                    if (channelView != null) {
                        channelView = channelView.findViewWithTag(c);
                        if (channelView != null) {
                            final View finalChannelView = channelView;
                            String remark1 = channelName;
                            String remark2 = "Channel "+(channel);
                            // Without a remark, the row shows "Channel N" as its title with a
                            // blank subtitle; with one, the remark becomes the title and "Channel
                            // N" moves to the subtitle.
                            if (StringUtils.isEmpty(channelName)) {
                                remark1 = "Channel "+(channel);
                                remark2 = "";
                            }
                            final String finalRemark1 = remark1;
                            final String finalRemark2 = remark2;

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        ((TextView) finalChannelView.findViewById(R.id.textView_channelOrRemark)).setText(finalRemark1);
                                        ((TextView) finalChannelView.findViewById(R.id.textView_channel)).setText(finalRemark2);
                                    }
                                });
                            }
                        }
                    }
                    if (partOfConf != null) {
                        // Only need to update one of the channels
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected int refreshInterval() {
        return 10;
    }

    @Override
    protected View inflateContent(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_relay, container, false);

        ViewGroup parent = (ViewGroup)v.findViewById(R.id.layout_relays);

        for (int c = 0; c < channelCount; c++) {
            // Each row is tagged with its 0-based index so configLoaded can find it with
            // findViewWithTag.
            View channel = layoutInflater.inflate(R.layout.list_item_relay, null);
            channel.setTag(Integer.valueOf(c));
            ((TextView) channel.findViewById(R.id.textView_channelOrRemark)).setText("Channel "+(c+1));

            Switch s = ((Switch)channel.findViewById(R.id.switch_channel));
            s.setOnCheckedChangeListener(this);
            // This tag is read back in onCheckedChanged to work out the channel number.
            s.setTag(Integer.valueOf(c));

            parent.addView(channel);
            // Tapping anywhere on the row toggles its switch through onClick.
            channel.setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        logger.debug("onCheckedChanged(isChecked:"+isChecked+")");

        // Without a service, the switch still moves on screen but no command is sent.
        if (service == null) {
            return;
        }

        // Tags are 0-based and channels 1-based: the switch tagged 0, checked, sends
        // sendDimming(component, 1, 100).
        final int channelId = (Integer)button.getTag()+1;
        final int percent = isChecked ? 100 : 0;

        service.sendDimming(component, channelId, percent);
    }

    @Override
    public void onClick(View itemView) {
        Switch s = ((Switch)itemView.findViewById(R.id.switch_channel));
        if (s != null) {
            // Flipping the switch fires onCheckedChanged, which sends the command, so a row tap
            // and a direct switch tap behave alike.
            s.setChecked(!s.isChecked());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before inflateContent, because row building loops over this count (0 would
        // build no rows); the cast expects the component to be a RelayComponent2.
        channelCount = ((RelayComponent2)component).getChannelCount();
    }


}
