/*
 * Provides the cooling page of a DLP panel pager as a fragment that inflates a fixed layout for an
 * HDL component. It registers as a config listener but ignores every update, and reports -1 as its
 * refresh interval, the same value SwitchPageFragment returns.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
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

public class CoolingPageFragment extends ComponentFragment implements ConfigLoadListener {

	private static final Logger log = Logger.getLogger(CoolingPageFragment.class.getSimpleName(), android.util.Log.INFO);

	/**
	 * Used by DlpPagerFragment's adapter when the cooling page is enabled.
	 */
	public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
		// The page argument is always 0.
		return CoolingPageFragment.newInstance(componentArguments(component, 0, databaseId));
	}

	public static Fragment newInstance(Bundle args) {
		Fragment fragment = new CoolingPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Left empty, so loaded config never changes this page's view.
	 */
	@Override
	public void configLoaded(Config config, String configName, ConfigSource source) {

	}

	@Override
	protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With attachToRoot false the layout's own root is returned, not the container.
		return inflater.inflate(R.layout.fragment_dlp_cooling, container, false);
	}

	@Override
	protected int refreshInterval() {
		return -1;
	}
}
