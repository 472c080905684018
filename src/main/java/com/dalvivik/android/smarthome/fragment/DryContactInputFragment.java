/*
 * Shows a fixed layout for a dry contact input component. The factories hand the component
 * arguments to setArguments, inflateContent returns the inflated fragment_dry_contact_input layout
 * unchanged, and config loads are ignored, so nothing on screen depends on loaded data.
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

/**
 * Display of a dry contact module
 */
public class DryContactInputFragment extends ComponentFragment implements
        ConfigLoadListener {

    static {
        // The returned logger is not kept.
        Logger.getLogger(DryContactInputFragment.class.getSimpleName(), Log.INFO);
    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new DryContactInputFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Packs the component and database id with componentArguments, passing 0 as its second
     * argument, then delegates to newInstance(Bundle).
     */
    public static Fragment newInstance(HdlComponent component, int databaseId) {
        return newInstance(componentArguments(component, 0, databaseId));
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dry_contact_input, container,
                false);
    }

    /**
     * Does nothing, so the layout stays exactly as inflated after every load.
     */
    @Override
    public void configLoaded(Config config, String key,
            ConfigSource configSource) {
        // Not used
    }

    /**
     * Returns -1, as the other fixed-layout fragments here do; the inherited refresh code decides
     * what the number means.
     */
    @Override
    protected int refreshInterval() {
        return -1;
    }

}
