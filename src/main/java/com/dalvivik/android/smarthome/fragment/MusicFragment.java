/*
 * Shows the fragment_dlp_music layout for a component and reacts to nothing: configLoaded is empty
 * and refreshInterval returns -1, as in HeatingFragment. The two newInstance factories build their
 * arguments the same way as the other fragments here.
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

public class MusicFragment extends ComponentFragment implements ConfigLoadListener {
	private static final Logger LOG = Logger.getLogger(MusicFragment.class.getSimpleName(), Log.INFO);

    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new MusicFragment();
        fragment.setArguments(args);
        
        return fragment;
    }
    
	public static Fragment newInstance(HdlComponent component, int databaseId) {
		// get the passed arguments ready
		Bundle bundle = componentArguments(component, 0, databaseId);
		return newInstance(bundle);
	}
    
	/**
	 * Left empty and without the super call the other fragments make, so loaded config reaches
	 * neither this view nor ComponentFragment.configLoaded.
	 */
	@Override
	public void configLoaded(final Config config, String key, ConfigSource source) {
	}

	@Override
	protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dlp_music, container, false);
	}
	
	@Override
	protected int refreshInterval() {
		return -1;
	}
}
