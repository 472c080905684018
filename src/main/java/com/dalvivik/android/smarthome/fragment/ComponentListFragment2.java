/*
 * Factory methods for a PirLuxFragment subclass that adds nothing beyond them:
 * newInstanceForComponent packs the component and database id with componentArguments, and
 * newInstance attaches that Bundle through setArguments.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import lib.common.util.log.Logger;

public class ComponentListFragment2 extends PirLuxFragment implements
        ConfigLoadListener {

    static {
        // Builds an INFO-level logger named after this class and drops the result.
        Logger.getLogger(ComponentListFragment2.class.getSimpleName(), Log.INFO);
    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new ComponentListFragment2();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstanceForComponent(HdlComponent component,
            int databaseId) {
        return newInstance(componentArguments(component, 0, databaseId));
    }

}
