/*
 * Shows a fixed layout for a wide field PIR sensor: the factories pass the component arguments
 * through setArguments, inflateContent returns fragment_wide_field_pir_sensor as inflated, and
 * config loads change nothing on screen.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import lib.common.util.log.Logger;

public class WideFieldPirSensorFragment extends ComponentFragment implements
        ConfigLoadListener {

    static {
        // The returned logger is not kept.
        Logger.getLogger(WideFieldPirSensorFragment.class.getSimpleName(), Log.INFO);
    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new WideFieldPirSensorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Packs the component and database id with componentArguments, 0 as its second argument, and
     * delegates to newInstance(Bundle).
     */
    public static Fragment newInstance(HdlComponent component, int databaseId) {
        return newInstance(componentArguments(component, 0, databaseId));
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wide_field_pir_sensor,
                container, false);
    }

    /**
     * Does nothing, so the view stays as inflated after every load.
     */
    @Override
    public void configLoaded(Config config, String key,
            ConfigSource configSource) {
        // Not used
    }

    /**
     * Returns -1, as the other fixed-layout fragments do.
     */
    @Override
    protected int refreshInterval() {
        return -1;
    }

}
