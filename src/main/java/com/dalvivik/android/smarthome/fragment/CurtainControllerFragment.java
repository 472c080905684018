/*
 * Shows a two-channel curtain controller: six buttons send move or stop commands for either
 * channel, and four text labels show remarks read from the component's config. inflateContent
 * registers this fragment for every button. onClick turns the pressed button's id into a channel
 * and an action for service.sendCurtainCommand, and does nothing while service is null.
 * configLoaded gets either a null key, meaning every remark is refreshed, or one changed key, and
 * updates only the label that key names before passing the call on to the base class.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.util2.StringUtils;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.CurtainComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import java.util.ArrayList;
import java.util.List;

public class CurtainControllerFragment extends ComponentFragment implements
        ComponentConfigCache.ConfigLoadListener, View.OnClickListener {

    /**
     * The arguments bundle is attached before the fragment is returned, so Android keeps it when
     * it re-creates the fragment.
     */
    public static Fragment newInstance(Bundle componentArguments) {
        Fragment fragment = new CurtainControllerFragment();
        fragment.setArguments(componentArguments);
        return fragment;
    }

    /**
     * Builds the bundle through ComponentFragment.componentArguments, with 0 as the middle value
     * and the given databaseId.
     */
    public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
        return newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    @Override
    protected int refreshInterval() {
        return 10;
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_curtain_controller, container, false);
        // All six buttons share one listener, and onClick tells them apart by view id, so a new
        // button needs an id here and a case in onClick.
        setClickListeners(rootView, this, R.id.button_channel1_backward, R.id.button_channel1_stop,
                R.id.button_channel1_forward, R.id.button_channel2_backward,
                R.id.button_channel2_stop, R.id.button_channel2_forward);
        return rootView;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Not used */
        ((CurtainComponent) component).getChannelCount();
    }



    /**
     * Called with a null key for a full load and with a single key when one value changes; keys
     * that do not start with channel_remark only reach the base class call at the end.
     */
    @Override
    public void configLoaded(final Config config, String configKey, ConfigSource configSource) {
        /* UI updates */
        if (configKey == null || configKey.startsWith("channel_remark")) {
            View rootView = getView();
            if (rootView != null) {

                // These are parallel lists: entry i of values is shown in entry i of textViews, so
                // both must be filled in the same order.
                final List<TextView> textViews = new ArrayList<TextView>();
                final List<String> values = new ArrayList<String>();

                /* Get remarks */
                if (configKey == null) {
                    textViews.add((TextView) rootView.findViewById(R.id.textView_channel1_backward_remark));
                    values.add((String) config.get("channel_remark-1"));
                    textViews.add((TextView) rootView.findViewById(R.id.textView_channel1_forward_remark));
                    values.add((String) config.get("channel_remark-2"));
                    textViews.add((TextView) rootView.findViewById(R.id.textView_channel2_backward_remark));
                    values.add((String) config.get("channel_remark-3"));
                    textViews.add((TextView) rootView.findViewById(R.id.textView_channel2_forward_remark));
                    values.add((String) config.get("channel_remark-4"));
                } else if (configKey.equals("channel_remark-1")) {
                    textViews.add((TextView) rootView.findViewById(R.id.textView_channel1_backward_remark));
                    values.add((String) config.get("channel_remark-1"));
                } else if (configKey.equals("channel_remark-2")) {
                    textViews.add((TextView) rootView.findViewById(R.id.textView_channel1_forward_remark));
                    values.add((String) config.get("channel_remark-2"));
                } else if (configKey.equals("channel_remark-3")) {
                    textViews.add((TextView) rootView.findViewById(R.id.textView_channel2_backward_remark));
                    values.add((String) config.get("channel_remark-3"));
                } else if (configKey.equals("channel_remark-4")) {
                    textViews.add((TextView) rootView.findViewById(R.id.textView_channel2_forward_remark));
                    values.add((String) config.get("channel_remark-4"));
                }

                /* Update UI */
                if (getActivity() != null) {
                    // Views are looked up on the calling thread, but setText runs on the UI
                    // thread; the lists are final so the Runnable can read them.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            for (int i = 0; i < values.size(); i++) {
                                String value = values.get(i);
                                // A remark that StringUtils.isEmpty rejects leaves the label's
                                // current text in place instead of clearing it.
                                if (!StringUtils.isEmpty(value)) {
                                    TextView textView = textViews.get(i);
                                    if (textView != null) {
                                        textView.setText(value);
                                    }
                                }
                            }
                        }

                    });
                }
            }

        }

        // Runs for every key and after the label work, whichever branch was taken.
        super.configLoaded(config, configKey, configSource);
    }

    @Override
    public void onClick(View v) {
        // Presses made before service is set are dropped, not queued.
        if (service == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.button_channel1_backward:
                // The channel, 1 or 2, then the action: 2 backward, 1 forward, 0 stop.
                service.sendCurtainCommand(component, 1, 2);
                break;
            case R.id.button_channel1_forward:
                service.sendCurtainCommand(component, 1, 1);
                break;
            case R.id.button_channel1_stop:
                service.sendCurtainCommand(component, 1, 0);
                break;
            case R.id.button_channel2_backward:
                service.sendCurtainCommand(component, 2, 2);
                break;
            case R.id.button_channel2_forward:
                service.sendCurtainCommand(component, 2, 1);
                break;
            case R.id.button_channel2_stop:
                service.sendCurtainCommand(component, 2, 0);
                break;
        }

    }

}
