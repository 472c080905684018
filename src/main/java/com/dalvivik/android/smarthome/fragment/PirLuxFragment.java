/*
 * Shows a motion and light sensor's state: movement, temperature, brightness in lux and, when
 * reported, two dry-contact inputs. inflateContent binds the text views and the two dry-contact
 * rows and sets every text to "N/A". configLoaded then reads the "sensor_status" array from each
 * config update and applies it on the UI thread. The base class's configLoaded runs first on every
 * update, and a refresh interval of 5 is reported.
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
import com.dalvivik.android.smarthome.protocol.hdl.component.SensorComponent2;

import lib.common.util.log.Logger;

public class PirLuxFragment extends ComponentFragment<SensorComponent2> implements ComponentConfigCache.ConfigLoadListener {
    /**
     * Used only for the debug trace in onCreate.
     */
    private static final Logger logger = Logger.getLogger(PirLuxFragment.class.getSimpleName(), Log.INFO);

    protected TextView motionView;
    protected TextView temperatureView;
    protected TextView brightnessView;
    protected TextView dryContact1View;
    protected TextView dryContact2View;
    /**
     * Parent rows of the dry-contact texts; they are shown or hidden as a whole depending on
     * whether the sensor reports contacts.
     */
    protected View dryContact1Layout;
    protected View dryContact2Layout;

    public PirLuxFragment() {

    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new PirLuxFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Wraps the component and database id into arguments via componentArguments and defers to
     * newInstance.
     */
    public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
        return PirLuxFragment.newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    @Override
    public void configLoaded(final Config conf, final String partOfConf, final ComponentConfigCache.ConfigLoadListener.ConfigSource configSource) {
        // Lets the base class handle the update before this fragment reads its own part.
        super.configLoaded(conf, partOfConf, configSource);

        if (partOfConf == null || "sensor_status".equals(partOfConf)) {
            final Object[] sensorStatus = (Object[]) conf.get("sensor_status");
            // Expected layout: [0] Boolean flag that must be true, [1] temperature passed to the
            // temperature_2 format string, [2] Integer lux, [3] Boolean motion. Shorter arrays or
            // a false flag leave the views unchanged.
            if (sensorStatus != null && sensorStatus.length >= 4 && (Boolean)sensorStatus[0]) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            motionView.setText(((Boolean) sensorStatus[3]) ? "Movement" : "No movement");
                            // For example, an entry of 350 shows as "350 lux".
                            brightnessView.setText(((Integer) sensorStatus[2]) + " lux");
                            temperatureView.setText(getString(R.string.temperature_2, sensorStatus[1]));

                            // Six or more entries mean dry-contact states are present; with four
                            // or five entries, both dry-contact rows are hidden.
                            if (sensorStatus.length >= 6) {
                                // 4 - Connected/disconnected, boolean
                                // 5 - Connected/disconnected, boolean

                                dryContact1View.setText(((Boolean) sensorStatus[4]) ? "Connected" : "Disconnected");
                                dryContact2View.setText(((Boolean) sensorStatus[5]) ? "Connected" : "Disconnected");

                                dryContact1Layout.setVisibility(View.VISIBLE);
                                dryContact2Layout.setVisibility(View.VISIBLE);
                            } else {
                                dryContact1Layout.setVisibility(View.GONE);
                                dryContact2Layout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected int refreshInterval() {
        return 5;
    }

    @Override
    protected View inflateContent(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields set here are the ones the runnable posted from configLoaded writes to.
        View v = layoutInflater.inflate(R.layout.fragment_pir_lux_detector, container, false);

        motionView = (TextView)v.findViewById(R.id.textView_motion);
        motionView.setText("N/A");

        temperatureView = (TextView)v.findViewById(R.id.textView_temperature);
        temperatureView.setText("N/A");

        brightnessView = (TextView)v.findViewById(R.id.textView_brightness);
        brightnessView.setText("N/A");

        dryContact1View = (TextView)v.findViewById(R.id.textView_dryContact1);
        dryContact1View.setText("N/A");

        dryContact2View = (TextView)v.findViewById(R.id.textView_dryContact2);
        dryContact2View.setText("N/A");

        // The rows keep their layout-defined visibility until configLoaded decides between shown
        // and hidden once status arrives.
        dryContact1Layout = v.findViewById(R.id.layout_dryContact1);
        dryContact2Layout = v.findViewById(R.id.layout_dryContact2);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("onCreate()");
    }


}
