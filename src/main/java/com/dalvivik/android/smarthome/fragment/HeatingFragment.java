/*
 * Shows and edits a floor heating controller: configLoaded reads a nine-element dlp_floor_heating
 * record into the fields and redraws the views on the UI thread, while the toggle and buttons
 * change the same fields locally. Each local change sets userChanging, which makes configLoaded
 * drop device data, and calls scheduleUpdate, which waits 500 ms and then sends the whole state
 * through service.sendHeatingSettings. Input is ignored until ready is set by the first accepted
 * record, so edits never start from the default field values.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import lib.common.util.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class HeatingFragment extends ComponentFragment implements ConfigLoadListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private static final Logger LOG = Logger.getLogger(HeatingFragment.class.getSimpleName(), Log.INFO);

	protected ToggleButton heatingToggle;
	
	protected Button increaseButton;
	protected Button decreaseButton;
	protected Button modeNextButton;
	protected Button modePreviousButton;

	protected TextView targetTempText;
	protected TextView currentTempText;
	protected TextView modeText;

	/**
	 * Picks which temperature string resource both texts use; set from data[0] of each accepted
	 * record.
	 */
	protected boolean celsius = true;
	protected int mode = 1;
	/**
	 * Setpoints for modes 1 to 4 at indices 0 to 3; mode 5 reuses index 1 or 2 as
	 * usesSecondSetpoint chooses. All four are sent together, whichever one changed.
	 */
	protected int[] setpoints = new int[4];
	protected boolean usesSecondSetpoint = true;
	/**
	 * False until the first accepted record reaches the UI thread; onCheckedChanged and onClick
	 * return early until then.
	 */
	protected boolean ready;
	/**
	 * Set by each local edit and cleared only by the latest UpdateTimerTask; while set,
	 * configLoaded drops incoming records so they can't overwrite an edit that hasn't been sent
	 * yet.
	 */
	protected volatile boolean userChanging;

	/**
	 * Holds the one pending send; scheduleUpdate cancels and replaces it.
	 */
	protected volatile Timer updateTimer;

    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new HeatingFragment();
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

		if (userChanging) return;
		// A null key means the whole config was loaded; any other key must start with
		// dlp_floor_heating.
		if (key != null && !key.startsWith("dlp_floor_heating")) return;
		
		// Layout by index: 0 Celsius flag, 1 current temperature, 2 heating on, 3 mode, 4 to 7
		// setpoints, 8 second-setpoint flag. A missing record or any other length is ignored.
		final Object[] data = (Object[]) config.get("dlp_floor_heating");
		if(data == null || data.length != 9) return;
		celsius = (Boolean) data[0];
		mode = (Integer) data[3];
		usesSecondSetpoint = (Boolean) data[8];
		setpoints[0] = (Integer) data[4];
		setpoints[1] = (Integer) data[5];
		setpoints[2] = (Integer) data[6];
		setpoints[3] = (Integer) data[7];
		
		// Integer.MAX_VALUE marks a mode outside 1 to 5 and is shown as the na string. Example:
		// mode 5 with usesSecondSetpoint false shows setpoints[2].
		int targetTemperature = Integer.MAX_VALUE;
		switch (mode) {
		case 1:
			targetTemperature = setpoints[0];
			break;
		case 2:
			targetTemperature = setpoints[1];
			break;
		case 3:
			targetTemperature = setpoints[2];
			break;
		case 4:
			targetTemperature = setpoints[3];
			break;
		case 5:
			targetTemperature = usesSecondSetpoint ? setpoints[1] : setpoints[2];
			break;
		}
		
		final int target = targetTemperature;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	if (isAdded()) {
	            	    // The listener is detached while the toggle is set, so this device-driven
	            	    // change doesn't reach onCheckedChanged and get sent back.
	            	    heatingToggle.setOnCheckedChangeListener(null);
	            	    heatingToggle.setChecked((Boolean) data[2]);
	            	    heatingToggle.setOnCheckedChangeListener(HeatingFragment.this);
	            		if (celsius) {
	            			currentTempText.setText(getString(R.string.temperature_2, (Integer) data[1]));
	            		} else {
	            			currentTempText.setText(getString(R.string.temperature_2_fahrenheit, (Integer) data[1]));
	            		}
	
	            		updateTargetText(target);
	            		updateModeText();
                	}
            		
            		// Set even when the fragment is no longer added, so input is accepted once any
            		// record has been handled.
            		ready = true;
                }
            });
        }
	}

	@Override
	protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dlp_heating, container, false);
		
		bindViews(rootView);
		
		return rootView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!ready) return;
		
		switch(buttonView.getId()) {
		case R.id.toggleButton_heating:
			// The new toggle state is not stored here; UpdateTimerTask reads it from heatingToggle
			// when it sends.
			userChanging = true;
			scheduleUpdate();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (!ready) return;
		
		switch(v.getId()) {
		case R.id.button_mode_next:
			userChanging = true;
			mode++;
			// Modes wrap: next from 5 goes to 1, previous from 1 goes to 5.
			if (mode > 5) mode = 1;
			updateModeText();
			scheduleUpdate();
			break;
		case R.id.button_mode_previous:
			userChanging = true;
			mode--;
			if (mode < 1) mode = 5;
			updateModeText();
			scheduleUpdate();
			break;
		case R.id.button_increase_temperature:
			adjustTemperature(1);
			break;
		case R.id.button_decrease_temperature:
			adjustTemperature(-1);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}
	
	/**
	 * Steps the setpoint used by the current mode by step, clamped to 5..95. For example, 95 + 1
	 * stays 95, so nothing is redrawn or sent. A mode outside 1..5 has no setpoint to step.
	 */
	protected void adjustTemperature(int step) {
		// Modes 1 to 4 step setpoints[mode - 1]; mode 5 steps the same slot configLoaded shows for
		// it.
		int index = mode - 1;
		if (mode == 5) {
			index = usesSecondSetpoint ? 1 : 2;
		}
		if (index < 0 || index > 3) return;
		
		// Example: 5 with step -1 gives max(5, 4) = 5, so nothing changes; 20 with step +1 gives
		// 21.
		int newTemperature = Math.max(5, Math.min(95, setpoints[index] + step));
		if (setpoints[index] != newTemperature) {
			userChanging = true;
			setpoints[index] = newTemperature;
			updateTargetText(newTemperature);
			scheduleUpdate();
		}
	}
	
	protected void bindViews(View rootView) {
		heatingToggle = (ToggleButton)rootView.findViewById(R.id.toggleButton_heating);
	    heatingToggle.setOnCheckedChangeListener(this);
		targetTempText = (TextView)rootView.findViewById(R.id.textView_target_temperature);
		// The na placeholders stay until configLoaded fills the views.
		targetTempText.setText(R.string.na);
		currentTempText = (TextView)rootView.findViewById(R.id.textView_current_temperature);
     	currentTempText.setText(R.string.na);
     	modeText = (TextView)rootView.findViewById(R.id.textView_current_mode);
     	modeText.setText(R.string.na);
     	increaseButton = (Button)rootView.findViewById(R.id.button_increase_temperature);
		increaseButton.setOnClickListener(this);
		decreaseButton = (Button)rootView.findViewById(R.id.button_decrease_temperature);
		decreaseButton.setOnClickListener(this);
		modeNextButton = (Button)rootView.findViewById(R.id.button_mode_next);
		modeNextButton.setOnClickListener(this);
		modePreviousButton = (Button)rootView.findViewById(R.id.button_mode_previous);
		modePreviousButton.setOnClickListener(this);
	}
	
	protected String modeName(int mode) {
		switch(mode) {
		case 1:
			return "Normal";
		case 2:
			return "Day";
		case 3:
			return "Night";
		case 4:
			return "Away";
		case 5:
			return "Timer";
		default:
			return getString(R.string.na);
		}
	}

	protected void scheduleUpdate() {
		// Cancelling the old Timer drops its unsent task, so taps less than 500 ms apart restart
		// the wait and only the final state is sent.
		if (updateTimer != null) updateTimer.cancel();
		updateTimer = new Timer();
		updateTimer.schedule(new UpdateTimerTask(), 500);
	}
	
	/**
	 * Runs on the Timer thread. It sends the whole state in one call, then, unless a newer change
	 * is pending, clears userChanging so device updates are shown again, and ends its Timer's thread.
	 */
	protected class UpdateTimerTask extends TimerTask {
		// The Timer this task is scheduled on: scheduleUpdate sets updateTimer just before.
		private final Timer timer = updateTimer;

		@Override
		public void run() {
			LOG.info("UpdateTimerTask.run() **************************");
			service.sendHeatingSettings(component, celsius, heatingToggle.isChecked(), mode, setpoints[0], setpoints[1], setpoints[2], setpoints[3]);
			
			// A later scheduleUpdate has replaced updateTimer, so this reference check fails and
			// userChanging stays set for the newer task to clear.
			if (updateTimer == timer) userChanging = false;
			timer.cancel();
		}
	}

	protected void updateModeText() {
		modeText.setText(modeName(mode));
	}

	protected void updateTargetText(int temperature) {
		// The string resource follows the unit of the last record; Integer.MAX_VALUE shows the na
		// string in either unit.
		if (celsius) {
			targetTempText.setText(temperature == Integer.MAX_VALUE ? getString(R.string.na) : getString(R.string.temperature_2, temperature));
		} else {
			targetTempText.setText(temperature == Integer.MAX_VALUE ? getString(R.string.na) : getString(R.string.temperature_2_fahrenheit, temperature));
		}
	}

	@Override
	protected int refreshInterval() {
		return -1;
	}
}
