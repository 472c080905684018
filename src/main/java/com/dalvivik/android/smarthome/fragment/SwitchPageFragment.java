/*
 * Drives one page of four toggle buttons on an HDL panel, numbering them pageIndex*4+1 to
 * pageIndex*4+4 across all pages. onStart binds HdlService, and whenever the view exists and the
 * service is connected, updateSubscription registers with ComponentConfigCache and loads the
 * component's config. configLoaded then pushes button states, the key modes and a temperature into
 * the views on the UI thread. User input runs the other way: onTouch and onCheckedChanged turn
 * taps into setOutput calls on the bound service, shaped by each button's key mode.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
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
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import lib.common.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SwitchPageFragment extends ComponentFragment implements CompoundButton.OnCheckedChangeListener, ConfigLoadListener, View.OnTouchListener {

	private static final Logger log = Logger.getLogger(SwitchPageFragment.class.getSimpleName(), android.util.Log.INFO);

	/**
	 * pageIndex picks which group of four buttons the page drives; DlpPagerFragment passes the
	 * switch page shown at a pager position.
	 */
	public static Fragment newInstanceForPage(HdlComponent component, int pageIndex, int databaseId) {
		return SwitchPageFragment.newInstance(ComponentFragment.componentArguments(component, pageIndex, databaseId));
	}

	public static Fragment newInstance(Bundle args) {
		Fragment fragment = new SwitchPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	protected int pageIndex;

	protected List<ToggleButton> buttons;

	protected ServiceConnection pageServiceConnection;

	/**
	 * Both flags must be true before updateSubscription acts; whichever of onViewCreated and
	 * onServiceConnected happens second starts the subscription.
	 */
	protected boolean viewCreated;
	protected boolean serviceConnected;

	/**
	 * Null until the service connects and again after it disconnects; both input handlers send
	 * nothing while it is null.
	 */
	protected HdlService.ServiceBinder pageService;

    /**
     * Built from the arguments in onCreate, this is the component that outputs and config
     * subscriptions are keyed on.
     */
    protected HdlComponent pageComponent;

	@Override
	public void configLoaded(Config config, String configName, ConfigSource source) {
		super.configLoaded(config, configName, source);

		// A null name means a full config, so all four buttons of this page are refreshed.
		if (configName == null || configName.startsWith("page_status_single_button")) {
			// Example: page 1 covers keys page_status_single_button-5 to -8.
			for (int i = pageIndex * 4 + 0; i < pageIndex * 4 + 4; ++i) {
				// For a single-key update only the matching button's key is read.
				if (configName != null && !("page_status_single_button-" + (i + 1)).equals(configName)) {
					continue;
				}

				Activity activity = getActivity();

				final Object[] buttonData = (Object[])config.get("page_status_single_button-" + (i + 1));
				if (buttonData != null) {
					// The entry holds a 1-based button number and a Boolean state; number 6 gives
					// 5, and 5 % 4 picks index 1, the second button.
					final int changeButtonNo = (Integer)buttonData[0] - 1;
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override public void run() {
								log.verbose("Switching button no [" + (changeButtonNo % 4) + "] on page [" + pageIndex + "] to state [" + buttonData[1] + "]. Originally button no. [" + changeButtonNo + "].");
								ToggleButton button = buttons.get(changeButtonNo % 4);
								// Detaching the listener keeps setChecked from running
								// onCheckedChanged and sending the received state back out as a
								// new output.
								button.setOnCheckedChangeListener(null);
								button.setChecked((Boolean)buttonData[1]);
								button.setOnCheckedChangeListener(SwitchPageFragment.this);
							}
						});
					}
				}
			}
		}

		if (configName == null || "key_modes".equals(configName)) {
			// Key modes are stored per button at index pageIndex*4 plus the button index; while
			// null, the buttons act as plain toggles and onTouch passes every event through.
			buttonModes = (int[])config.get("key_modes");
		}

		if (configName == null || configName.startsWith("temperature")) {
			// Only temperature-1 is shown, whichever temperature key triggered the update.
			final Object[] temperatureData = (Object[])config.get("temperature-1");

			if (temperatureData != null && temperatureData.length == 2) {
				// The value may come as Float or Integer; a Float such as 21.6 is rounded to 22.
				final int temperature;
				if (temperatureData[1] instanceof Float) {
					temperature = Math.round((Float) temperatureData[1]);
				}
				else {
					temperature = (Integer)temperatureData[1];
				}
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							// The runnable may run after the fragment has left its activity, when
							// getString would throw IllegalStateException.
							if (isAdded()) {
								temperatureView.setText(getString(R.string.temperature, temperature));
							}
						}
					});
				}
			}
		}
	}

	/**
	 * The add order fixes the list index: toggleButton1 to 4 become indexes 0 to 3, which the id
	 * switches below rely on. Touch listeners handle modes 6 and 0. The list is made anew with each
	 * view, as the pager builds a page's view again on return.
	 */
	@Override
	protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		buttons = new ArrayList<ToggleButton>();
		View view = inflater.inflate(R.layout.fragment_dlp_switch, container, false);

		ToggleButton button1 = (ToggleButton)view.findViewById(R.id.toggleButton1);
		button1.setOnTouchListener(this);
		buttons.add(button1);

		ToggleButton button2 = (ToggleButton)view.findViewById(R.id.toggleButton2);
		button2.setOnTouchListener(this);
		buttons.add(button2);

		ToggleButton button3 = (ToggleButton)view.findViewById(R.id.toggleButton3);
		button3.setOnTouchListener(this);
		buttons.add(button3);

		ToggleButton button4 = (ToggleButton)view.findViewById(R.id.toggleButton4);
		button4.setOnTouchListener(this);
		buttons.add(button4);

		temperatureView = (TextView)view.findViewById(R.id.textView_temperature);

		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		log.debug("onCheckedChanged()");

		// Without a bound service the button still changes on screen but no output is sent.
		if (pageService == null) {
			return;
		}

		// Index of the button on this page, 0 to 3
		int buttonIndex;

		// Ids outside the four buttons fall back to index 0, the same mapping onTouch uses.
		switch (buttonView.getId()) {
			case R.id.toggleButton2:
				buttonIndex = 1;
				break;
			case R.id.toggleButton3:
				buttonIndex = 2;
				break;
			case R.id.toggleButton4:
				buttonIndex = 3;
				break;
			case R.id.toggleButton1:
			default:
				buttonIndex = 0;
				break;
		}
		// First one is number 1, second 2 and so on, counted over all pages
		int buttonNumber = buttonIndex + 1 + pageIndex * 4;

		// Modes 2 and 4 spring back to on, modes 3 and 5 spring back to off; modes 6 and 0 are handled in onTouch()
		// The spring back is made with the listener detached, so the output is sent once.
		if (buttonModes != null && !isChecked && (buttonModes[pageIndex * 4 + buttonIndex] == 2 || buttonModes[pageIndex * 4 + buttonIndex] == 4)) {
			// Example: turning off a mode 2 button sends on and checks it again, so it springs
			// back on.
			pageService.setOutput(pageComponent, true, buttonNumber);
			buttons.get(buttonIndex).setOnCheckedChangeListener(null);
			buttons.get(buttonIndex).setChecked(true);
			buttons.get(buttonIndex).setOnCheckedChangeListener(this);
		}
		else if (buttonModes != null && isChecked && (buttonModes[pageIndex * 4 + buttonIndex] == 3 || buttonModes[pageIndex * 4 + buttonIndex] == 5)) {
			pageService.setOutput(pageComponent, false, buttonNumber);
			buttons.get(buttonIndex).setOnCheckedChangeListener(null);
			buttons.get(buttonIndex).setChecked(false);
			buttons.get(buttonIndex).setOnCheckedChangeListener(this);
		}
		else if (buttonModes == null || (buttonModes[pageIndex * 4 + buttonIndex] != 6 && buttonModes[buttonIndex + pageIndex * 4] != 0)) {
			pageService.setOutput(pageComponent, isChecked, buttonNumber);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate()");

        // Arguments are required; a fragment made without newInstance has none and fails here.
        int subnetId = getArguments().getInt("subnet_id");
        int deviceId = getArguments().getInt("device_id");
        int deviceType = getArguments().getInt("device_type");
		String remark = getArguments().getString("remark");

		pageIndex = getArguments().getInt("page");

        pageComponent = ComponentFactory.createComponent(subnetId, deviceId, deviceType, remark);

		setHasOptionsMenu(false);
    }

	@Override
	public void onDestroy() {
		// Removes the callback registered in updateSubscription so the cache stops calling this
		// fragment.
		ComponentConfigCache.getInstance(getActivity().getApplicationContext()).removeCallback(pageComponent, this);

		super.onDestroy();
	}

    @Override
	public void onStart() {
		super.onStart();
		// The listeners attached here let user changes reach onCheckedChanged; configLoaded
		// detaches and reattaches them around its own updates.
		for (ToggleButton button : buttons) {
			button.setOnCheckedChangeListener(this);
		}

		// The connection is kept in pageServiceConnection so onStop can unbind it; a binding is
		// made on every start.
		getActivity().bindService(new Intent(getActivity(), HdlService.class), pageServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				log.debug("onServiceConnected()");
				serviceConnected = true;
				pageService = (HdlService.ServiceBinder) service;
				// Subscribes if the view already exists; otherwise onViewCreated will.
				updateSubscription(false);
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				log.debug("onServiceDisconnected()");
				// The binding stays until onStop() unbinds it.
				pageService = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		// Null only when onStart never ran.
		if (pageServiceConnection != null) {
			getActivity().unbindService(pageServiceConnection);
	    }
		super.onStop();
	}

	protected TextView temperatureView;

	protected int[] buttonModes;

	/**
	 * Returning true consumes the event so the ToggleButton does not toggle itself; false leaves
	 * the normal toggle, which reaches onCheckedChanged.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (buttonModes == null) {
			return false;
		}

		if (pageService == null) {
			return false;
		}

		// Index of the button on this page, 0 to 3
		int buttonIndex;

		switch (v.getId()) {
			case R.id.toggleButton2:
				buttonIndex = 1;
				break;
			case R.id.toggleButton3:
				buttonIndex = 2;
				break;
			case R.id.toggleButton4:
				buttonIndex = 3;
				break;
			case R.id.toggleButton1:
			default:
				buttonIndex = 0;
				break;
		}
		// First one is number 1, second 2 and so on, counted over all pages
		int buttonNumber = buttonIndex + 1 + pageIndex * 4;

		// Mode 6 is on while held down
		if (buttonModes[pageIndex * 4 + buttonIndex] == 6) {
			ToggleButton button = buttons.get(buttonIndex);

			// Press sets on and release sets off; the isChecked checks keep each edge from sending
			// twice, and other actions such as moves fall through.
			if (event.getAction() == MotionEvent.ACTION_DOWN && !button.isChecked()) {
				button.setChecked(true);
				pageService.setOutput(pageComponent, true, buttonNumber);
				return true;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP && button.isChecked()) {
				button.setChecked(false);
				pageService.setOutput(pageComponent, false, buttonNumber);
				return true;
			}
		}
		// Mode 0 means disabled
		else if (buttonModes[buttonIndex + pageIndex * 4] == 0) {
			// A mode 0 button swallows every touch, so it can never change.
			return true;
		}

		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewCreated = true;

		// Either the service was bound first and this starts the subscription, or
		// onServiceConnected will.
		updateSubscription(false);
	}

	protected void updateSubscription(boolean refresh) {
		if (viewCreated && serviceConnected) {
			// Both calls in this class pass false; true asks the cache for a fresh network config
			// instead of registering and loading.
			if (refresh) {
				ComponentConfigCache.getInstance(getActivity().getApplicationContext()).requestNetworkConfig(pageComponent, this, pageService);
			}
			else {
				ComponentConfigCache.getInstance(getActivity().getApplicationContext()).addCallback(pageComponent, this);
				ComponentConfigCache.getInstance(getActivity().getApplicationContext()).loadConfig(pageComponent, this, false, pageService);
			}
		}
	}

	@Override
	protected int refreshInterval() {
		// Returns -1 like the cooling page, while DlpPagerFragment returns 30.
		return -1;
	}
}
