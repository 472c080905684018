/*
 * Shows up to four temperature readings. configLoaded takes each temperature-N record, an array of
 * sensor number, on flag and value. On the UI thread it writes the value with a °C suffix into
 * that sensor's text and shows or hides its row. inflateContent binds the views, which keep their
 * layout state until a record arrives.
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
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import lib.common.util.log.Logger;

public class TemperatureSensorFragment extends ComponentFragment implements ConfigLoadListener {
	private static final Logger LOG = Logger.getLogger(TemperatureSensorFragment.class.getSimpleName(), Log.INFO);

	/**
	 * One text per sensor number 1 to 4, written as the raw value plus " °C".
	 */
	protected TextView sensor1Text;
	protected TextView sensor2Text;
	protected TextView sensor3Text;
	protected TextView sensor4Text;
	
	/**
	 * One row per sensor; a false on flag hides it with GONE, so it takes no space.
	 */
	protected View sensor1Layout;
	protected View sensor2Layout;
	protected View sensor3Layout;
	protected View sensor4Layout;

    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new TemperatureSensorFragment();
        fragment.setArguments(args);
        
        return fragment;
    }
    
	public static Fragment newInstance(HdlComponent component, int databaseId) {
		// get the passed arguments ready
		Bundle bundle = componentArguments(component, 0, databaseId);
		return newInstance(bundle);
	}
    
	@Override
	public void configLoaded(final Config config, String key, ConfigSource source) {
		super.configLoaded(config, key, source);
		
		// A null key means the whole config; otherwise only keys starting with temperature go on.
		if (key != null && !key.startsWith("temperature"))
			return;
		
		for (int i = 1; i <= 4; i++) {
			// With a key, only the matching index is read. Example: key temperature-3 skips i = 1,
			// 2 and 4. A key such as temperature-5 passes the prefix check but matches no index.
			if (key != null && !("temperature-" + i).equals(key)) continue;
			
			final Object[] data = (Object[]) config.get("temperature-" + i);
			// Records shorter than three elements are skipped; elements past index 2 are ignored.
			if(data == null || data.length < 3) continue;
			
			LOG.debug("configLoaded();sensor:" + data[0] + ",on:" + data[1] + ",temperature:" + data[2]);

	        if (getActivity() != null) {
	            getActivity().runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	            		// The row is chosen by data[0], not by i, so a temperature-2 record
	            		// holding sensor number 3 updates sensor 3's views; numbers outside 1 to 4
	            		// change nothing.
	            		switch((Integer) data[0]) {
	            		case 1:
	            			sensor1Text.setText(data[2] + " °C");
	            			sensor1Layout.setVisibility((Boolean) data[1] ? View.VISIBLE : View.GONE);
	            			break;
	            		case 2:
	            			sensor2Text.setText(data[2] + " °C");
	            			sensor2Layout.setVisibility((Boolean) data[1] ? View.VISIBLE : View.GONE);
	            			break;
	            		case 3:
	            			sensor3Text.setText(data[2] + " °C");
	            			sensor3Layout.setVisibility((Boolean) data[1] ? View.VISIBLE : View.GONE);
	            			break;
	            		case 4:
	            			sensor4Text.setText(data[2] + " °C");
	            			sensor4Layout.setVisibility((Boolean) data[1] ? View.VISIBLE : View.GONE);
	            			break;
	            		}
	                }
	            });
	        }
		}
	}

	@Override
	protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_temperature_sensor, container, false);
		
		sensor1Layout = rootView.findViewById(R.id.layout_sensor1);
		sensor1Text = (TextView)rootView.findViewById(R.id.textView_sensor1);
		
		sensor2Layout = rootView.findViewById(R.id.layout_sensor2);
		sensor2Text = (TextView)rootView.findViewById(R.id.textView_sensor2);
		
		sensor3Layout = rootView.findViewById(R.id.layout_sensor3);
		sensor3Text = (TextView)rootView.findViewById(R.id.textView_sensor3);
		
		sensor4Layout = rootView.findViewById(R.id.layout_sensor4);
		sensor4Text = (TextView)rootView.findViewById(R.id.textView_sensor4);
		
		return rootView;
	}
	
	@Override
	protected int refreshInterval() {
		return 15;
	}
}
