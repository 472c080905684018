/*
 * Shows the static HVAC layout for a component. Config is still requested once the service
 * connects, but the empty configLoaded means nothing from it is shown, including the base class's
 * last-seen text. Returning -1 from refreshInterval turns off both swipe to refresh and the
 * periodic timer.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import lib.common.util.log.Logger;

public class HvacFragment extends ComponentFragment implements ConfigLoadListener {

    static {
        Logger.getLogger(HvacFragment.class.getSimpleName(), Log.INFO);
    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new HvacFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstance(HdlComponent component, int databaseId) {
        return newInstance(componentArguments(component, 0, databaseId));
    }

    /**
     * Overrides without calling super, so the base class never updates the last-seen text here.
     */
    @Override
    public void configLoaded(Config config, String configType, ConfigSource source) {
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hvac, container, false);
    }

    @Override
    protected int refreshInterval() {
        // -1 skips the swipe-refresh wrapper and, at -1000 ms, the refresh timer too.
        return -1;
    }

}
