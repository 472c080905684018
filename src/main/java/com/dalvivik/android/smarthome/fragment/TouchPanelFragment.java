/*
 * Shows a multifunction touch panel as one to six round toggle buttons plus a temperature text.
 * configLoaded applies four kinds of records (border colours, button states, temperature and key
 * modes), posting view changes to the UI thread; a null key applies all four. User input goes out
 * through service.setOutput with the one-based button number. Each button's key mode, from modes,
 * decides whether onCheckedChanged or onTouch sends it and whether it may be switched on or off.
 * onCreate sets unit and strokeWidth, which inflateContent and setupButton read to build the
 * buttons.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.MultifunctionTouchPanel;
import lib.common.util.log.Logger;

public class TouchPanelFragment extends ComponentFragment implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener {
	private static final Logger LOG = Logger.getLogger(TouchPanelFragment.class.getSimpleName(), Log.INFO);

	protected TextView temperatureText;

	/**
	 * Indexed by buttonIndex, not by the number in the view id; length equals the key count, or 4
	 * for counts with no layout of their own.
	 */
	protected ToggleButton buttons[];
	/**
	 * Two per button: index * 2 is the border shown when checked, index * 2 + 1 the one shown when
	 * unchecked.
	 */
	protected GradientDrawable[] strokeDrawables;

	/**
	 * Key mode per button index from the key_modes record; while null, every change goes through
	 * onCheckedChanged.
	 */
	protected int[] modes;

	protected MultifunctionTouchPanel unit;

	/**
	 * Border width in pixels, 5 dp converted in onCreate.
	 */
	protected int strokeWidth;

	/**
	 * Scales by densityDpi / 160; example: 5 dp at 320 dpi gives 10 px, truncated to int by the
	 * caller.
	 */
	protected static float dpToPx(float dp, Context context) {
		return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new TouchPanelFragment();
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
		
		// Records are numbered colours_of_buttons-1 up to the key count; in each, [0] is the
		// one-based button number, [1] the checked border colour and [2] the unchecked one.
		if (key == null || key.startsWith("colours_of_buttons")) {
			for(int i = 0; i < unit.getKeyCount(); i++) {
				final int[] colours = (int[]) config.get("colours_of_buttons-" + (i + 1));
				if(colours == null) continue;
				
				final int slot = colours[0] - 1;
				if (slot >= buttons.length) continue;
	
		        Activity activity = getActivity();
		        if (activity != null) {
		            activity.runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	// Color.rgb keeps only red, green and blue, so the border is drawn
		                	// fully opaque whatever alpha the record holds.
		                	strokeDrawables[slot * 2].setStroke(strokeWidth, Color.rgb(Color.red(colours[1]), Color.green(colours[1]), Color.blue(colours[1])));
		                	strokeDrawables[slot * 2 + 1].setStroke(strokeWidth, Color.rgb(Color.red(colours[2]), Color.green(colours[2]), Color.blue(colours[2])));
		                }
		            });
		        }
			}
		}

		// [0] is the one-based button number and [1] its on state; numbers past the last button
		// are skipped.
		if (key == null || key.startsWith("page_status_single_button")) {
			for(int i = 0; i < unit.getKeyCount(); i++) {
				Object[] data = (Object[]) config.get("page_status_single_button-" + (i + 1));
				if(data == null) continue;
				
				final int slot = (Integer) data[0] - 1;
				final boolean on = (Boolean) data[1];
	
				if (slot >= buttons.length) continue;
				
				final ToggleButton toggle = buttons[slot];
				if (toggle == null) continue;
	
		        Activity activity = getActivity();
		        if (activity != null) {
		            activity.runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	LOG.info("Switching button no [" + slot + "] to state [" + on + "].");
		                    
		                    // Detaching the listener keeps this device-driven change from reaching
		                    // onCheckedChanged and being sent back as an output.
		                    toggle.setOnCheckedChangeListener(null);
		                    toggle.setChecked(on);
		            	    toggle.setOnCheckedChangeListener(TouchPanelFragment.this);
		                }
		            });
		        }
			}
		}
		
		if (key == null || key.startsWith("temperature")) {
			// Only sensor 1 is read, and only from a two-element record whose [1] is the reading.
			Object[] temperatureData = (Object[]) config.get("temperature-1");
			if (temperatureData != null && temperatureData.length == 2) {
				// A Float reading is rounded to the nearest whole degree, e.g. 21.6 becomes 22;
				// any other type must be an Integer.
				final int temperature = temperatureData[1] instanceof Float ? Math.round((Float) temperatureData[1]) : (Integer) temperatureData[1];
	            Activity activity = getActivity();
	            if (activity != null) {
	                activity.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	if (isAdded()) {
	                    	    temperatureText.setText(getString(R.string.temperature, temperature));
	                    	}
	                    }
	                });
	            }
			}
		}
		
		// Matched exactly, unlike the prefix checks above.
		if (key == null || "key_modes".equals(key)) {
			modes = (int[]) config.get("key_modes");
		}
	}

	@Override
	protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		// Every count uses the same layout; the count picks which toggle ids become buttons. With
		// 2 or 3 keys toggleButton2 is skipped, matching buttonIndex, and any count not listed is
		// treated as 4.
		switch(unit.getKeyCount()) {
		case 1:
			strokeDrawables = new GradientDrawable[2];
			buttons = new ToggleButton[1];
			rootView = inflater.inflate(R.layout.fragment_touch_panel_6_buttons, container, false);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton1), 0);
			break;
		case 2:
			strokeDrawables = new GradientDrawable[4];
			buttons = new ToggleButton[2];
			rootView = inflater.inflate(R.layout.fragment_touch_panel_6_buttons, container, false);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton1), 0);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton3), 1);
			break;
		case 3:
			strokeDrawables = new GradientDrawable[6];
			buttons = new ToggleButton[3];
			rootView = inflater.inflate(R.layout.fragment_touch_panel_6_buttons, container, false);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton1), 0);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton3), 1);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton4), 2);
			break;
		case 6:
			strokeDrawables = new GradientDrawable[12];
			buttons = new ToggleButton[6];
			rootView = inflater.inflate(R.layout.fragment_touch_panel_6_buttons, container, false);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton1), 0);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton2), 1);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton3), 2);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton4), 3);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton5), 4);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton6), 5);
			break;
		case 4:
		default:
			strokeDrawables = new GradientDrawable[8];
			buttons = new ToggleButton[4];
			rootView = inflater.inflate(R.layout.fragment_touch_panel_6_buttons, container, false);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton1), 0);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton2), 1);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton3), 2);
			setupButton((ToggleButton)rootView.findViewById(R.id.toggleButton4), 3);
		}

		temperatureText = (TextView)rootView.findViewById(R.id.textView_temperature);
		
		return rootView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		LOG.debug("onCheckedChanged(isChecked:" + isChecked + ")");
		
		if (service == null) return;
		
		int i = buttonIndex(buttonView.getId());
		
		// key modes 2 and 4: the user can't switch the button off, so turn it on again, with the
		// listener detached so that the output is sent once
		if (modes != null && !isChecked && (modes[i] == 2 || modes[i] == 4)) {
			service.setOutput(unit, true, i + 1);
			buttons[i].setOnCheckedChangeListener(null);
			buttons[i].setChecked(true);
			buttons[i].setOnCheckedChangeListener(this);
		}
		else
		// key modes 3 and 5: the user can't switch the button on, so turn it off again
		if (modes != null && isChecked && (modes[i] == 3 || modes[i] == 5)) {
			service.setOutput(unit, false, i + 1);
			buttons[i].setOnCheckedChangeListener(null);
			buttons[i].setChecked(false);
			buttons[i].setOnCheckedChangeListener(this);
		}
		// key modes 6 and 0 are handled in onTouch, so don't do anything here
		else if (modes == null || (modes[i] != 6 && modes[i] != 0)) {
			// Any other mode, or no modes yet, sends the new state as it is; modes 2 and 4
			// switched on and modes 3 and 5 switched off also land here.
			service.setOutput(unit, isChecked, i + 1);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LOG.debug("onCreate()");
		
		// inflateContent and buttonIndex read the key count from unit, so it is set here, before
		// the view is built.
		unit = (MultifunctionTouchPanel)component;

		strokeWidth = (int) dpToPx(5f, getActivity());
	}

    @Override
    public void onStart() {
            super.onStart();

            // setupButton attaches only the touch listener, so the checked-change listener is
            // attached here; buttons must already exist from inflateContent.
            for (ToggleButton button : buttons) button.setOnCheckedChangeListener(this);
    }

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// without modes info the change is handled in onCheckedChanged
		if (modes == null) return false;
		// can't touch if service isn't available
		if (service == null) return false;
		
		int i = buttonIndex(v.getId());
		// key mode 6: on while touched, off on release
		if (modes[i] == 6) {
			// Returning true consumes the event, so the ToggleButton's own click toggle doesn't
			// also run. The setChecked call still reaches onCheckedChanged, which sends nothing
			// for mode 6.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if (!buttons[i].isChecked()) {
					buttons[i].setChecked(true);
					service.setOutput(unit, true, i + 1);
					
					return true;
				}
			}
			else if (e.getAction() == MotionEvent.ACTION_UP) {
				if (buttons[i].isChecked()) {
					buttons[i].setChecked(false);
					service.setOutput(unit, false, i + 1);
					
					return true;
				}
			}
		}
		// key mode 0: consume the touch
		else if (modes[i] == 0) {
			// Consuming every event keeps a mode 0 button from toggling, so only configLoaded
			// changes its state.
			return true;
		}
		
		// Other modes, and mode 6 events that change nothing, go on to the button's default
		// handling.
		return false;
	}

	/**
	 * With 2 or 3 keys the layout skips button 2, so button 3 is index 1 and button 4 is index 2.
	 * With any other count (4, 6, or a count not listed, which uses the four-key layout) the ids map
	 * in order. Unknown ids give 0.
	 */
	protected int buttonIndex(int buttonId) {
		switch(buttonId) {
		case R.id.toggleButton2: return 1;
		case R.id.toggleButton3:
			if (unit.getKeyCount() != 2 && unit.getKeyCount() != 3) {
				return 2;
			}
			else {
				return 1;
			}
		case R.id.toggleButton4:
			if (unit.getKeyCount() != 2 && unit.getKeyCount() != 3) {
				return 3;
			}
			else {
				return 2;
			}
		case R.id.toggleButton5: return 4;
		case R.id.toggleButton6: return 5;
		case R.id.toggleButton1:
		default:
			return 0;
		}
	}

	protected void setupButton(ToggleButton button, int index) {
		Drawable backgroundDrawable;
		
		// create a circle with changeable border colour
		StateListDrawable drawable = new StateListDrawable();
		// Checked look: white oval with a grey border until a colours record replaces the stroke
		// colour.
		strokeDrawables[index * 2] = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
		        new int[] {
		            Color.WHITE,
		            Color.WHITE });
		strokeDrawables[index * 2].setShape(GradientDrawable.OVAL);
		strokeDrawables[index * 2].setStroke(strokeWidth, Color.GRAY);
		drawable.addState(new int[] { android.R.attr.state_checked }, strokeDrawables[index * 2]);
		strokeDrawables[index * 2 + 1] = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
		        new int[] {
		            Color.WHITE,
		            Color.WHITE });
		strokeDrawables[index * 2 + 1].setShape(GradientDrawable.OVAL);
		strokeDrawables[index * 2 + 1].setStroke(strokeWidth, Color.BLACK);
		// The minus sign marks the state as not checked, so this entry gives the unchecked look.
		drawable.addState(new int[] { -android.R.attr.state_checked }, strokeDrawables[index * 2 + 1]);

		// From Lollipop on, the state list is wrapped in a ripple that uses the accent colour for
		// every state; earlier versions use the state list alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int accent = ContextCompat.getColor(button.getContext(), R.color.accent);
			ColorStateList colourState = new ColorStateList(new int[][]{
			        new int[]{ android.R.attr.state_pressed},
			        new int[]{ android.R.attr.state_focused},
			        new int[]{ android.R.attr.state_activated},
			        new int[0]
			    },
			 	new int[]{
		        accent,
		        accent,
		        accent,
		        accent,
			  });
			backgroundDrawable = new RippleDrawable(colourState, drawable, null);
		}
		else {
			backgroundDrawable = drawable;
		}

		button.setBackgroundDrawable(backgroundDrawable);
		
	    button.setOnTouchListener(this);
		button.setVisibility(View.VISIBLE);
		// Stored at its index so that buttonIndex results and the button numbers in records reach
		// this view.
		buttons[index] = button;
	}

	@Override
	protected int refreshInterval() {
		return 15;
	}
}
