/*
 * Shows device status values (signal strength, SMSC, country code, IMEI and IP settings) as plain
 * text fields. inflateContent finds each TextView and sets it to N/A. configLoaded replaces a
 * field only when its config value is present. A null key refreshes every group, and a named key
 * refreshes only its own group. Lookups and casts run on the calling thread, while every setText
 * is posted to the UI thread.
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
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import lib.common.util.log.Logger;

public class SmsSummaryFragment extends ComponentFragment implements ComponentConfigCache.ConfigLoadListener {

    private static final Logger LOG = Logger.getLogger(SmsSummaryFragment.class.getSimpleName(), Log.INFO);

    /**
     * These are set in inflateContent. configLoaded's Runnables write to them, so a Runnable that
     * ran before the view existed would find them null.
     */
    protected TextView signalView;
    protected TextView ipAddressView;
    protected TextView portView;
    protected TextView gatewayView;
    protected TextView subnetView;
    protected TextView macView;
    protected TextView smscView;
    protected TextView countryCodeView;
    protected TextView imeiView;

    @Override
    protected int refreshInterval() {
        return -1;
    }

    public static Fragment newInstance(Bundle componentArguments) {
        Fragment fragment = new SmsSummaryFragment();
        fragment.setArguments(componentArguments);
        return fragment;
    }

    public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
        return newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sms_summary, container, false);

        signalView = (TextView) rootView
                .findViewById(R.id.textView_signal);
        // Each field starts as N/A and keeps it until a value arrives, because a missing value
        // never overwrites it.
        signalView.setText("N/A");
        ipAddressView = (TextView) rootView.findViewById(R.id.textView_ip_address);
        ipAddressView.setText("N/A");
        portView = (TextView) rootView.findViewById(R.id.textView_port);
        portView.setText("N/A");
        gatewayView = (TextView) rootView.findViewById(R.id.textView_gateway);
        gatewayView.setText("N/A");
        subnetView = (TextView) rootView.findViewById(R.id.textView_subnet);
        subnetView.setText("N/A");
        macView = (TextView) rootView.findViewById(R.id.textView_mac);
        macView.setText("N/A");
        smscView = (TextView) rootView.findViewById(R.id.textView_smsc);
        smscView.setText("N/A");
        countryCodeView = (TextView) rootView
                .findViewById(R.id.textView_countryCode);
        countryCodeView.setText("N/A");
        imeiView = (TextView) rootView.findViewById(R.id.textView_imei);
        imeiView.setText("N/A");

        return rootView;
    }

    @Override
    public void configLoaded(Config config, String key, ConfigSource configSource) {
        super.configLoaded(config, key, configSource);
        /* UI updates */
        if (key == null || "signal_strength".equals(key)) {
            // The value is read as an Object so that a missing entry can be checked before the
            // unboxing cast, which would throw on null.
            Object value = config.get("signal_strength");
            if (value != null) {

                // The Object must be an Integer for this cast; any other type throws
                // ClassCastException here, on the calling thread.
                final int signal = (int) value;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Joining the int with an empty string turns it into text, because
                            // setText(int) would treat the number as a resource id.
                            signalView.setText("" + signal);
                        }

                    });
                }
            }
        }
        if (key == null || "smsc".equals(key)) {
            final String smsc = (String) config.get("smsc");
            if (smsc != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        smscView.setText(smsc);
                    }

                });
            }
        }
        if (key == null || "country_code".equals(key)) {
            final String countryCode = (String) config.get("country_code");
            if (countryCode != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        countryCodeView.setText(countryCode);
                    }

                });
            }
        }
        if (key == null || "imei".equals(key)) {
            final String imei = (String) config.get("imei");
            if (imei != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        imeiView.setText(imei);
                    }

                });
            }
        }
        if (key == null || "ip_module_config".equals(key)) {
            // Expects exactly five strings in the order IP address, gateway, MAC, port and subnet.
            // An array of any other length is ignored, and the fields keep their current text.
            final String[] ipConfig = (String[]) config.get("ip_module_config");
            if (ipConfig != null && ipConfig.length == 5) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The index order differs from the field order: index 2 is the MAC
                            // address and index 3 the port.
                            ipAddressView.setText(ipConfig[0]);
                            gatewayView.setText(ipConfig[1]);
                            macView.setText(ipConfig[2]);
                            portView.setText(ipConfig[3]);
                            subnetView.setText(ipConfig[4]);
                        }

                    });
                }
            }
        }
    }

}
