/*
 * Displays the IR emitter screen as a fixed layout with no live data: config updates are ignored
 * and nothing is filled in after inflation.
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
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import lib.common.util.log.Logger;

public class IrEmitterFragment extends ComponentFragment implements ComponentConfigCache.ConfigLoadListener {
    static {
        Logger.getLogger(IrEmitterFragment.class.getSimpleName(), Log.INFO);
    }

    public IrEmitterFragment() {

    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new IrEmitterFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds the argument Bundle from the component and database id and hands it to newInstance,
     * which attaches it with setArguments.
     */
    public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
        return IrEmitterFragment.newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    @Override
    protected View inflateContent(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is returned as inflated; no views are looked up or bound.
        return layoutInflater.inflate(R.layout.fragment_ir_emitter, container, false);
    }

    @Override
    protected int refreshInterval() {
        // Returns -1, unlike the 5 and 10 returned by the fragments in this package that show live
        // readings.
        return -1;
    }

    /**
     * Empty body: updates from the config cache leave the inflated layout unchanged.
     */
    @Override
    public void configLoaded(Config conf, String partOfConf, ComponentConfigCache.ConfigLoadListener.ConfigSource configSource) {

    }
}
