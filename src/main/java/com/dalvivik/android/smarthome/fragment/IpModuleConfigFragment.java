/*
 * Shows an IP module's network settings in four text views. inflateContent binds them and fills
 * each with N/A; each load of ip_module_config, a String array that must have exactly six entries,
 * posts its first four values to the UI thread as IP address, gateway, MAC and port. A missing
 * entry or any other length leaves the views as they were.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import lib.common.util.log.Logger;

/**
 * Display of a DMX module
 */
public class IpModuleConfigFragment extends ComponentFragment implements
        ConfigLoadListener {

    static {
        Logger.getLogger(IpModuleConfigFragment.class.getSimpleName(), Log.INFO);
    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new IpModuleConfigFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstance(HdlComponent component, int databaseId) {
        return newInstance(componentArguments(component, 0, databaseId));
    }

    /**
     * Bound in inflateContent; configLoaded writes them from the posted Runnable.
     */
    protected TextView ipAddressView;
    protected TextView gatewayView;
    protected TextView portView;
    protected TextView macView;

    @Override
    public void configLoaded(Config config, String key,
            ConfigSource configSource) {
        super.configLoaded(config, key, configSource);

        // A null key means a full reload; otherwise only the ip_module_config key triggers an
        // update.
        if (key == null || "ip_module_config".equals(key)) {
            final String[] values = (String[]) config.get("ip_module_config");

            if (values != null && values.length == 6 && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Array order differs from field order: index 2 is the MAC and index 3 the
                        // port.
                        ipAddressView.setText(values[0]);
                        gatewayView.setText(values[1]);
                        macView.setText(values[2]);
                        portView.setText(values[3]);
                    }
                });
            }
        }

    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dmx, container, false);

        ipAddressView = (TextView) view.findViewById(R.id.textView_ip_address);
        // N/A stays visible until the first load with a six-entry array.
        ipAddressView.setText("N/A");

        portView = (TextView) view.findViewById(R.id.textView_port);
        portView.setText("N/A");

        gatewayView = (TextView) view.findViewById(R.id.textView_gateway);
        gatewayView.setText("N/A");

        macView = (TextView) view.findViewById(R.id.textView_mac);
        macView.setText("N/A");

        return view;
    }

    @Override
    protected int refreshInterval() {
        // Returns 10, against 30 for the floor heating module pager and -1 for the fixed-layout
        // pages; the inherited code decides what the number means.
        return 10;
    }

}
