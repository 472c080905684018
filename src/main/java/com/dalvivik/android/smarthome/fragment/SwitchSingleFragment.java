/*
 * Fragment for a single-switch component that adds the config-load listener interface to
 * PirLuxFragment. Both factories hand their bundle to setArguments, and the second one builds that
 * bundle for a component with ComponentFragment.componentArguments.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import lib.common.util.log.Logger;

public class SwitchSingleFragment extends PirLuxFragment implements ComponentConfigCache.ConfigLoadListener {

	static {
		Logger.getLogger(SwitchSingleFragment.class.getSimpleName(), Log.INFO);
	}

	public static Fragment newInstance(Bundle bundle) {
		Fragment fragment = new SwitchSingleFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
		// The page is always 0.
		return newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
	}
}
