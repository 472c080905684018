/*
 * Shows an IP module's network and login settings, starting every field at "N/A" and filling the
 * fields when the matching config arrives. configLoaded requires each of the two config entries to
 * hold exactly five strings, and posts the text updates to the UI thread; an entry of any other
 * length leaves the fields unchanged. The connection type arrives as a numeric code and is shown
 * as a readable label. The base class refreshes the config every 15 seconds while the fragment is
 * resumed.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import lib.common.util.log.Logger;

public class IpInfoFragment extends ComponentFragment implements ConfigLoadListener {

    protected TextView ipAddressView;
    protected TextView portView;
    protected TextView gatewayView;
    protected TextView subnetView;
    protected TextView macView;
    protected TextView connectionTypeView;
    protected TextView groupNameView;
    protected TextView projectView;
    protected TextView usernameView;
    protected TextView passwordView;

    static {
        Logger.getLogger(IpInfoFragment.class.getSimpleName(), Log.INFO);
    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new IpInfoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstance(HdlComponent component, int databaseId) {
        return newInstance(componentArguments(component, 0, databaseId));
    }

    @Override
    public void configLoaded(Config config, String configType, ConfigSource source) {
        super.configLoaded(config, configType, source);

        // A null configType means all config is being delivered, so both sections run.
        if (configType == null || "ip_module_config".equals(configType)) {
            final String[] values = (String[]) config.get("ip_module_config");
            // Array positions are 0 IP address, 1 gateway, 2 MAC, 3 port and 4 subnet, an order
            // different from the field declarations.
            if (values != null && values.length == 5) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ipAddressView.setText(values[0]);
                            gatewayView.setText(values[1]);
                            macView.setText(values[2]);
                            portView.setText(values[3]);
                            subnetView.setText(values[4]);
                        }
                    });
                }
            }
        }

        if (configType == null || "ip_module_login_config".equals(configType)) {
            final String[] values = (String[]) config.get("ip_module_login_config");
            // Array positions are 0 connection type code, 1 group name, 2 project, 3 username and
            // 4 password.
            if (values != null && values.length == 5) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectionTypeView.setText(connectionTypeName(values[0]));
                            groupNameView.setText(values[1]);
                            projectView.setText(values[2]);
                            usernameView.setText(values[3]);
                            passwordView.setText(values[4]);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // configLoaded writes to the views found here, so it relies on this having run first.
        View view = inflater.inflate(R.layout.fragment_ip, container, false);

        ipAddressView = (TextView) view.findViewById(R.id.textView_ip_address);
        ipAddressView.setText("N/A");
        portView = (TextView) view.findViewById(R.id.textView_port);
        portView.setText("N/A");
        gatewayView = (TextView) view.findViewById(R.id.textView_gateway);
        gatewayView.setText("N/A");
        subnetView = (TextView) view.findViewById(R.id.textView_subnet);
        subnetView.setText("N/A");
        macView = (TextView) view.findViewById(R.id.textView_mac);
        macView.setText("N/A");
        connectionTypeView = (TextView) view.findViewById(R.id.textView_connection_type);
        connectionTypeView.setText("N/A");
        groupNameView = (TextView) view.findViewById(R.id.textView_group_name);
        groupNameView.setText("N/A");
        projectView = (TextView) view.findViewById(R.id.textView_project);
        projectView.setText("N/A");
        usernameView = (TextView) view.findViewById(R.id.textView_username);
        usernameView.setText("N/A");
        passwordView = (TextView) view.findViewById(R.id.textView_password);
        passwordView.setText("N/A");

        return view;
    }

    /**
     * Maps the connection type code to a label, e.g. "1" gives "Peer to peer (P2P)", an unknown
     * "7" gives "Unknown (7)", and null gives "Unknown (null)".
     */
    protected CharSequence connectionTypeName(String value) {
        if ("0".equals(value)) {
            return "Local network";
        }
        if ("1".equals(value)) {
            return "Peer to peer (P2P)";
        }
        if ("2".equals(value)) {
            return "Remote server";
        }
        return "Unknown (" + value + ")";
    }

    @Override
    protected int refreshInterval() {
        // Seconds; the base class turns this into a 15000 ms refresh timer and keeps swipe to
        // refresh enabled.
        return 15;
    }

}
