/*
 * Shows one page of an HDL component as eight toggle buttons, each with a round color indicator,
 * plus a temperature reading. onStart binds HdlService. Once the view exists and the service is
 * connected, button images are requested from HdlImageCache and the fragment registers with
 * ComponentConfigCache. Its configLoaded callbacks then update button states, per-pair merge
 * flags, per-button modes and the temperature. User input flows through onTouch and
 * onCheckedChanged, which use the modes and merge flags to decide whether a command is sent
 * through service.setOutput, and what it says.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.HdlImageCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.view.RoundColorView;

import lib.common.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ToggleSwitchFragment extends ComponentFragment implements CompoundButton.OnCheckedChangeListener,
	ComponentConfigCache.ConfigLoadListener, View.OnTouchListener, View.OnLongClickListener{

	private static final Logger log = Logger.getLogger(ToggleSwitchFragment.class.getSimpleName(), Log.INFO);

	/**
	 * Built in onCreate from the subnet, device, type and remark arguments; every send, image and
	 * config call addresses it.
	 */
	protected HdlComponent component;
	/**
	 * Kept from onStart so onStop can unbind the same connection; it stays null until the first
	 * onStart.
	 */
	protected ServiceConnection serviceConnection;

	/**
	 * Set on service connection and checked, together with viewCreated, before images or config
	 * are requested.
	 */
	protected boolean serviceBound;

	/**
	 * Binder of HdlService; it is null before connection and after a disconnect, and onTouch and
	 * onCheckedChanged do nothing while it is null.
	 */
	protected HdlService.ServiceBinder service;

	/**
	 * Page of the component shown: slot s on this page is button number pageIndex * 8 + s + 1,
	 * e.g. page 1, slot 2 is button 11.
	 */
	protected int pageIndex;

	protected HdlImageCache imageCache;

	/**
	 * Guards requestButtonStates so images load once per view; onDestroyView clears it.
	 */
	protected boolean statusRequested;

	/**
	 * One flag per adjacent pair of buttons on this page (slots 0-1, 2-3, 4-5, 6-7), read from
	 * key_merge at offset pageIndex * 4.
	 */
	protected boolean[] mergeFlags = new boolean[4];

	/**
	 * Mode of each button across all pages, indexed by pageIndex * 8 + slot; while it is null,
	 * onTouch ignores touches and onCheckedChanged skips its mode rules.
	 */
	protected int[] modes;

	/**
	 * Set in onViewCreated; requests wait for it because they need getView and the button lists.
	 */
	protected boolean viewCreated;

	/**
	 * Alternates inside a merged pair so that, of the two check changes one press causes, only the
	 * first sends a command.
	 */
	protected boolean toggleFlag = true;

	/**
	 * Kept in slot order, so index 0 is toggleButton1; colorViews uses the same indexing.
	 */
	protected List<ToggleButton> toggleButtons;

	protected List<RoundColorView> colorViews;

	protected TextView temperatureView;

	/**
	 * The bundle must carry the keys onCreate reads.
	 */
	public static Fragment newInstance(Bundle args) {
        Fragment fragment = new ToggleSwitchFragment();
        fragment.setArguments(args);
        return fragment;
    }

	public static Fragment newInstance(HdlComponent component, int pageIndex, int databaseId) {
		return newInstance(componentArguments(component, pageIndex, databaseId));
	}

	/**
	 * A null updatedVariable applies the whole config; otherwise only the branches whose key
	 * matches run. View updates are posted with runOnUiThread and skipped when no activity is
	 * attached.
	 */
	@Override public void configLoaded(Config config, String updatedVariable, ComponentConfigCache.ConfigLoadListener.ConfigSource configSource) {
		super.configLoaded(config, updatedVariable, configSource);
		if (updatedVariable == null || updatedVariable.startsWith("page_status_single_button")) {
			// Scans this page's eight keys, e.g. page 1 reads page_status_single_button-9 to -16.
			for (int startButton = (pageIndex * 8) + 0; startButton < (pageIndex * 8) + 8; startButton++) {
				if(updatedVariable == null || ("page_status_single_button-" + (startButton + 1)).equals(updatedVariable)) {
					Activity activity = getActivity();
					final Object[] result = (Object[]) config.get("page_status_single_button-" + (startButton + 1));
					if(result != null) {
						// result[0] is the 1-based button number and result[1] its Boolean state;
						// modulo 8 maps it to a slot, e.g. 11 becomes index 10, slot 2.
						final int buttonIndex = (Integer) result[0] - 1;
						if(activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override public void run() {
									log.info("Switching button no [" + ((buttonIndex) % 8) + "] " +
											"on page [" + pageIndex + "] to state [" + result[1] + "]." +
											" Originally button no. [" + buttonIndex + "].");
									ToggleButton button = toggleButtons.get((buttonIndex) % 8);
									// Detaching the listener keeps this status update from
									// reaching onCheckedChanged and being sent back as a command.
									button.setOnCheckedChangeListener(null);
									button.setChecked((Boolean) result[1]);
									button.setOnCheckedChangeListener(ToggleSwitchFragment.this);
									RoundColorView colorView = colorViews.get((buttonIndex) % 8);
									if(colorView != null) {
										colorView.set(button.isChecked());
									}
								}
							});
						}
					}
				}
			}
		}

		if(updatedVariable == null || "key_merge".equals(updatedVariable)) {
			boolean[] mergeValues = (boolean[]) config.get("key_merge");
			if(mergeValues != null) {
				for(int i = 0; i < mergeFlags.length; i++) {
					// Page 1 with four flags reads mergeValues[4] to mergeValues[7].
					mergeFlags[i] = mergeValues[(pageIndex * mergeFlags.length) + i];
				}
			}
		}

		if(updatedVariable == null || "key_modes".equals(updatedVariable)) {
			// Replaces the whole array.
			modes = (int[]) config.get("key_modes");
		}

		if(updatedVariable == null || updatedVariable.startsWith("temperature")) {
			// Only temperature-1 is read, whichever temperature key changed; result[1] holds the
			// value as a Float, rounded to the nearest integer, or as an Integer.
			final Object[] result = (Object[]) config.get("temperature-1");
			if(result != null && result.length == 2) {
				int temperature;
				if(result[1] instanceof Float) {
					temperature = Math.round((Float) result[1]);
				}
				else {
					temperature = (Integer) result[1];
				}
				Activity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							// getString needs the fragment attached, which may no longer hold when
							// the posted runnable runs.
							if(isAdded()) {
								temperatureView.setText(getString(R.string.temperature, temperature));
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Fills toggleButtons and colorViews in order 1 to 8 so that list index equals slot. Touch and
	 * long-click listeners are attached here, checked-change listeners later in onStart.
	 */
	@Override protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		toggleButtons = new ArrayList<>();
		colorViews = new ArrayList<>();
		View view = inflater.inflate(R.layout.fragment_dlp_v2_switch, container, false);
		ToggleButton toggleButton1 = (ToggleButton) view.findViewById(R.id.toggleButton1);
		toggleButton1.setOnTouchListener(this);
		toggleButton1.setOnLongClickListener(this);
		toggleButtons.add(toggleButton1);
		ToggleButton toggleButton2 = (ToggleButton) view.findViewById(R.id.toggleButton2);
		toggleButton2.setOnTouchListener(this);
		toggleButton2.setOnLongClickListener(this);
		toggleButtons.add(toggleButton2);
		ToggleButton toggleButton3 = (ToggleButton) view.findViewById(R.id.toggleButton3);
		toggleButton3.setOnTouchListener(this);
		toggleButton3.setOnLongClickListener(this);
		toggleButtons.add(toggleButton3);
		ToggleButton toggleButton4 = (ToggleButton) view.findViewById(R.id.toggleButton4);
		toggleButton4.setOnTouchListener(this);
		toggleButton4.setOnLongClickListener(this);
		toggleButtons.add(toggleButton4);
		ToggleButton toggleButton5 = (ToggleButton) view.findViewById(R.id.toggleButton5);
		toggleButton5.setOnTouchListener(this);
		toggleButton5.setOnLongClickListener(this);
		toggleButtons.add(toggleButton5);
		ToggleButton toggleButton6 = (ToggleButton) view.findViewById(R.id.toggleButton6);
		toggleButton6.setOnTouchListener(this);
		toggleButton6.setOnLongClickListener(this);
		toggleButtons.add(toggleButton6);
		ToggleButton toggleButton7 = (ToggleButton) view.findViewById(R.id.toggleButton7);
		toggleButton7.setOnTouchListener(this);
		toggleButton7.setOnLongClickListener(this);
		toggleButtons.add(toggleButton7);
		ToggleButton toggleButton8 = (ToggleButton) view.findViewById(R.id.toggleButton8);
		toggleButton8.setOnTouchListener(this);
		toggleButton8.setOnLongClickListener(this);
		toggleButtons.add(toggleButton8);

		// Indicator n belongs to button n, keeping the two lists parallel.
		colorViews.add((RoundColorView) view.findViewById(R.id.roundColorView1));
		colorViews.add((RoundColorView) view.findViewById(R.id.roundColorView2));
		colorViews.add((RoundColorView) view.findViewById(R.id.roundColorView3));
		colorViews.add((RoundColorView) view.findViewById(R.id.roundColorView4));
		colorViews.add((RoundColorView) view.findViewById(R.id.roundColorView5));
		colorViews.add((RoundColorView) view.findViewById(R.id.roundColorView6));
		colorViews.add((RoundColorView) view.findViewById(R.id.roundColorView7));
		colorViews.add((RoundColorView) view.findViewById(R.id.roundColorView8));

		temperatureView = (TextView) view.findViewById(R.id.textView_temperature);
		
		return view;
	}

	/**
	 * Turns a button change into a command, or suppresses it, according to the pair's merge flag
	 * and the button's mode. It is also re-entered synchronously whenever this method or onTouch
	 * calls setChecked on a button, because the listener stays attached.
	 */
	@Override public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		log.debug("onCheckedChanged()");
		if (service == null) return;

        int id = button.getId();
        // An id not among the eight buttons falls back to slot 0.
        int toggleButtonIndex = 0;
        switch (id) {
	        case R.id.toggleButton1:
		        toggleButtonIndex = 0;
		        break;
	        case R.id.toggleButton2:
				toggleButtonIndex = 1;
				break;
			case R.id.toggleButton3:
				toggleButtonIndex = 2;
				break;
			case R.id.toggleButton4:
				toggleButtonIndex = 3;
				break;
			case R.id.toggleButton5:
				toggleButtonIndex = 4;
				break;
			case R.id.toggleButton6:
				toggleButtonIndex = 5;
				break;
			case R.id.toggleButton7:
				toggleButtonIndex = 6;
				break;
			case R.id.toggleButton8:
				toggleButtonIndex = 7;
				break;
        }

	    boolean sendCommand = true;
		boolean checkOneMore = false;
	    // 1-based button number across pages, e.g. page 1, slot 2 gives 11.
	    int commandIndex = toggleButtonIndex + 1 + (pageIndex * 8);
	    // A merged pair sends only every second change
	    if(mergeFlags[toggleButtonIndex/2]) {
		    // On the first change the command is sent and mirrored onto the partner below. The
		    // partner's setChecked re-enters this method, finds toggleFlag false, sends nothing
		    // and resets the flag.
		    if(toggleFlag) {
			    toggleFlag = false;
			    checkOneMore = true;
		    } else {
			    sendCommand = false;
			    toggleFlag = true;
			    commandIndex = -1;
		    }
	    }
	    if(sendCommand) {
			if(modes != null && !isChecked) {
				if(modes[toggleButtonIndex + (pageIndex * 8)] == 2 || modes[(pageIndex * 8) + toggleButtonIndex] == 4) {
					// Modes 2 and 4 keep the button on
					service.setOutput(component, true, commandIndex);
					toggleButtons.get(toggleButtonIndex).setChecked(true);
					colorViews.get(toggleButtonIndex).activate();
					return;
				}
			}
			if(modes != null && isChecked) {
				if(modes[(pageIndex * 8) + toggleButtonIndex] == 3 || modes[(pageIndex * 8) + toggleButtonIndex] == 5) {
					// Modes 3 and 5 keep the button off
					service.setOutput(component, false, commandIndex);
					toggleButtons.get(toggleButtonIndex).setChecked(false);
					colorViews.get(toggleButtonIndex).deactivate();
					return;
				}
			}
			if(modes != null) {
				// Modes 0 and 6 return without sending, and mode 6 sends from onTouch instead; the
				// single exception is described inside.
				if(modes[(pageIndex * 8) + toggleButtonIndex] == 6 || modes[(pageIndex * 8) + toggleButtonIndex] == 0) {
					if(toggleButtonIndex % 2 == 1 && mergeFlags[toggleButtonIndex/2] && modes[(toggleButtonIndex - 1) + (pageIndex * 8)] != 0) {
						// Second button of a merged pair whose first button is not mode 0
					} else {
						return;
					}
				}
			}

			if(checkOneMore) {
				// Mirror the state on the other button of the merged pair
				int otherIndex = toggleButtonIndex % 2 != 0 ? toggleButtonIndex - 1 : toggleButtonIndex + 1;
				toggleButtons.get(otherIndex).setChecked(isChecked);
				colorViews.get(otherIndex).set(isChecked);
			}
		    colorViews.get(toggleButtonIndex).set(isChecked);
            service.setOutput(component, isChecked, commandIndex);
	    }
    }

	/**
	 * getArguments must be non-null, as both newInstance factories ensure; missing int keys read
	 * as 0.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate()");
		// HDL Component
		int subnetId = getArguments().getInt("subnet_id");
		int deviceId = getArguments().getInt("device_id");
		int deviceType = getArguments().getInt("device_type");
		String remark = getArguments().getString("remark");
		pageIndex = getArguments().getInt("page");
		component = ComponentFactory.createComponent(subnetId, deviceId, deviceType, remark);

		// Its image loads for this view are cancelled in onDestroyView.
		imageCache = HdlImageCache.getInstance(getActivity().getApplicationContext());

        setHasOptionsMenu(false);
	}

	/**
	 * Removes the callback added in refreshSubscription so the cache stops calling configLoaded on
	 * a destroyed fragment.
	 */
	@Override public void onDestroy() {
		ComponentConfigCache.getInstance(getActivity().getApplicationContext()).removeCallback(component, this);
		super.onDestroy();
	}

	@Override public void onDestroyView() {
		// Cancels the same eight number pairs that requestButtonStates loaded.
		imageCache.cancelImages(component, pageIndex, 0, 0, service);
		imageCache.cancelImages(component, pageIndex, 1, 0, service);
		imageCache.cancelImages(component, pageIndex, 0, 1, service);
		imageCache.cancelImages(component, pageIndex, 1, 1, service);
		imageCache.cancelImages(component, pageIndex, 0, 2, service);
		imageCache.cancelImages(component, pageIndex, 1, 2, service);
		imageCache.cancelImages(component, pageIndex, 0, 3, service);
		imageCache.cancelImages(component, pageIndex, 1, 3, service);
		// Cleared so a new view requests its images again.
		statusRequested = false;
		super.onDestroyView();
	}

	@Override public boolean onLongClick(View v) {
		if(v instanceof ToggleButton) {

		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override protected int refreshInterval() {
		return -1;
	}

	/**
	 * Bound here and unbound in onStop, so the service is held only between start and stop.
	 */
	@Override public void onStart() {
		super.onStart();
		for(ToggleButton button : toggleButtons) {
			button.setOnCheckedChangeListener(this);
		}
        // Whichever of onViewCreated and onServiceConnected runs last gets past the viewCreated
        // and serviceBound checks and starts loading.
        getActivity().bindService(new Intent(getActivity(), HdlService.class), serviceConnection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				log.debug("onServiceConnected()");
				serviceBound = true;
                service = (HdlService.ServiceBinder) iBinder;
				refreshSubscription(false);
				requestButtonStates();
            }
            @Override public void onServiceDisconnected(ComponentName componentName) {
				log.debug("onServiceDisconnected()");
				// The binding stays until onStop unbinds it. serviceBound stays true.
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
	}

	@Override public void onStop() {
		// Unbind
        if (serviceConnection != null) {
            // Matches the bindService in onStart; service and serviceBound keep their last values.
            getActivity().unbindService(serviceConnection);
        }
		super.onStop();
	}

	/**
	 * Returning true consumes the touch so the button does not toggle on its own; false lets the
	 * normal toggle reach onCheckedChanged.
	 */
	@Override public boolean onTouch(View view, MotionEvent motionEvent) {
		if(modes == null) return false;
		if (service == null) return false;
		int toggleButtonIndex = 0;
		switch (view.getId()) {
			case R.id.toggleButton1:
				toggleButtonIndex = 0;
				break;
			case R.id.toggleButton2:
				toggleButtonIndex = 1;
				break;
			case R.id.toggleButton3:
				toggleButtonIndex = 2;
				break;
			case R.id.toggleButton4:
				toggleButtonIndex = 3;
				break;
			case R.id.toggleButton5:
				toggleButtonIndex = 4;
				break;
			case R.id.toggleButton6:
				toggleButtonIndex = 5;
				break;
			case R.id.toggleButton7:
				toggleButtonIndex = 6;
				break;
			case R.id.toggleButton8:
				toggleButtonIndex = 7;
				break;
		}

		// The setChecked calls below re-enter onCheckedChanged, whose mode check returns early for
		// mode 6 outside the merged-pair exception.
		if(modes[toggleButtonIndex + (pageIndex * 8)] == 6) {
			// Mode 6: on while pressed, off when released
			ToggleButton button = toggleButtons.get(toggleButtonIndex);
			RoundColorView colorView = colorViews.get(toggleButtonIndex);
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN && !button.isChecked()) {
				button.setChecked(true);
				colorView.activate();
				service.setOutput(component, true, toggleButtonIndex + 1 + (pageIndex * 8));
				return true;
			}
			if(motionEvent.getAction() == MotionEvent.ACTION_UP && button.isChecked()) {
				button.setChecked(false);
				colorView.deactivate();
				service.setOutput(component, false, toggleButtonIndex + 1 + (pageIndex * 8));
				return true;
			}
		}
		else
		if(modes[toggleButtonIndex + (pageIndex * 8)] == 0) {
			if(toggleButtonIndex % 2 == 1 && mergeFlags[toggleButtonIndex/2]) {
				// Second button of a merged pair
				return modes[(toggleButtonIndex - 1) + (pageIndex * 8)] == 0;
			} else {
				return true;
			}
		}
		// Other modes, and mode 6 moves or repeated presses, fall through to normal handling.
		return false;
	}

	/**
	 * requestButtonStates and refreshSubscription return early until the service has connected as
	 * well.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewCreated = true;
		requestButtonStates();
		refreshSubscription(false);
	}

	/**
	 * force asks the network for the config again; otherwise the fragment registers for updates
	 * and loads the config with false passed through. This class only passes false.
	 */
	protected void refreshSubscription(boolean force) {
		if(!viewCreated || !serviceBound) return;
		ComponentConfigCache configCache = ComponentConfigCache.getInstance(getActivity().getApplicationContext());
		if(force) {
			// Explicitly update configuration
			configCache.requestNetworkConfig(component, this, service);
		} else {
			configCache.addCallback(component, this);
			configCache.loadConfig(component, this, false, service);
		}
	}

	protected void requestButtonStates() {
		// statusRequested stops the second of onViewCreated and onServiceConnected from loading
		// twice.
		if(!viewCreated || !serviceBound || statusRequested) return;
		statusRequested = true;
		ToggleButton button = (ToggleButton) getView().findViewById(R.id.toggleButton1);
		// The two numbers after pageIndex are slot % 2 and slot / 2, e.g. toggleButton5, slot 4,
		// passes 0 and 2.
		imageCache.loadImages(component, pageIndex, 0, 0, button, service);
		button = (ToggleButton) getView().findViewById(R.id.toggleButton2);
		imageCache.loadImages(component, pageIndex, 1, 0, button, service);
		button = (ToggleButton) getView().findViewById(R.id.toggleButton3);
		imageCache.loadImages(component, pageIndex, 0, 1, button, service);
		button = (ToggleButton) getView().findViewById(R.id.toggleButton4);
		imageCache.loadImages(component, pageIndex, 1, 1, button, service);
		button = (ToggleButton) getView().findViewById(R.id.toggleButton5);
		imageCache.loadImages(component, pageIndex, 0, 2, button, service);
		button = (ToggleButton) getView().findViewById(R.id.toggleButton6);
		imageCache.loadImages(component, pageIndex, 1, 2, button, service);
		button = (ToggleButton) getView().findViewById(R.id.toggleButton7);
		imageCache.loadImages(component, pageIndex, 0, 3, button, service);
		button = (ToggleButton) getView().findViewById(R.id.toggleButton8);
		imageCache.loadImages(component, pageIndex, 1, 3, button, service);
	}
}
