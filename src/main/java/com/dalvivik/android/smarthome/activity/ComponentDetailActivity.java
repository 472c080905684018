/*
 * Shows one home-automation component full screen, rebuilding it from the intent extras that
 * ComponentListActivity.onComponentSelected puts in. It adds the fragment that
 * ComponentListActivity.createComponentFragment picks for the component, tagged with the
 * fragment's class name. It fills the header from resources looked up by device type, falling back
 * to defaults when none exist. A Wi-Fi receiver registered in onCreate and unregistered in
 * onDestroy shows or hides an indefinite snackbar as the connection changes.
 */
package com.dalvivik.android.smarthome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.analytics.AnalyticsTracker;
import com.dalvivik.android.smarthome.fragment.ComponentFragment;
import com.dalvivik.android.smarthome.fragment.FloorHeatingModuleFragment;
import com.dalvivik.android.smarthome.fragment.FloorHeatingSummaryFragment;
import com.dalvivik.android.smarthome.util.NetworkUtils;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.dalvivik.android.smarthome.util2.StringUtils;

import lib.common.util.log.Logger;

public class ComponentDetailActivity extends AppCompatActivity implements ComponentFragment.ComponentHiddenListener, FloorHeatingSummaryFragment.ChannelSelectListener {

	protected static final Logger LOG = Logger.getLogger(ComponentDetailActivity.class.getSimpleName(), Log.INFO);

	protected BroadcastReceiver wifiReceiver;
	protected Snackbar wifiSnackbar;

	@Override
	public void onChannelSelected(int channelId) {
		// The lookup works because onCreate adds the detail fragment with its simple class name as
		// tag; when another fragment type is shown, the result is null and the selection is
		// dropped.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(FloorHeatingModuleFragment.class.getSimpleName());
		if (fragment != null) {
			((FloorHeatingModuleFragment) fragment).onChannelSelected(channelId);
		}
	}

	@Override
	public void onComponentHidden(HdlComponent component) {
		// Once the component is hidden there is nothing left to show, so the screen closes.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_component_detail);

		// Missing extras fall back to -1; the keys must match those written by
		// ComponentListActivity.onComponentSelected.
		int databaseId = getIntent().getIntExtra("database_id", -1);
		int subnetId = getIntent().getIntExtra("subnet_id", -1);
		int deviceId = getIntent().getIntExtra("device_id", -1);
		int deviceType = getIntent().getIntExtra("device_type", -1);
		String remark = getIntent().getStringExtra("remark");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only on first creation: after recreation the fragment manager restores the fragment, and
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			HdlComponent component = ComponentFactory.createComponent(subnetId, deviceId, deviceType, remark);
			Fragment fragment = ComponentListActivity.createComponentFragment(component, databaseId);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.component_detail_container, fragment, fragment.getClass().getSimpleName());
			fragmentTransaction.commit();

			AnalyticsTracker.sendScreenView(getApplicationContext(), fragment.getClass().getSimpleName());
		}

		// getIdentifier returns 0 when no drawable such as icon_details_device_type_12 exists, and
		// getDrawable(0) throws NotFoundException, which is swallowed so the layout's own icon
		// stays.
		try {
			((ImageView) findViewById(R.id.imageView_icon)).setImageDrawable(getResources().getDrawable(getResources().getIdentifier("icon_details_device_type_" + deviceType, "drawable", getPackageName())));
		} catch (Resources.NotFoundException e) {
		}

		String deviceDescription;
		try {
			// Same lookup for the text; an unmatched type such as 12 gives the unknown_device
			// string formatted with 12.
			deviceDescription = getString(getResources().getIdentifier("device_type_" + deviceType, "string", getPackageName()));
		} catch (Resources.NotFoundException e) {
			deviceDescription = getString(R.string.unknown_device, deviceType);
		}

		// With no remark, the title is built from the description plus subnet and device ids.
		if (!StringUtils.isEmpty(remark)) {
			((TextView) findViewById(R.id.textView_title)).setText(remark);
		} else {
			((TextView) findViewById(R.id.textView_title)).setText(getString(R.string.missing_remark, deviceDescription, subnetId, deviceId));
		}
		((TextView) findViewById(R.id.textView_subtitle)).setText(deviceDescription);

		if (AppSettings.getInstance(getApplicationContext()).isDisplayDeviceIdEnabled()) {
			TextView subnetAndDeviceIdView = (TextView) findViewById(R.id.textView_subnet_and_device_id);
			subnetAndDeviceIdView.setVisibility(View.VISIBLE);
			// For example, subnet 1 and device 23 show as "1/23".
			subnetAndDeviceIdView.setText(subnetId + "/" + deviceId);
		}

		// LENGTH_INDEFINITE keeps the bar up until the receiver below dismisses it.
		wifiSnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.please_connect_to_wifi, Snackbar.LENGTH_INDEFINITE);
		wifiSnackbar.setAction(R.string.wifi_settings, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// The general settings screen starts a new task and Wi-Fi settings opens
						// on top of it, so Back from Wi-Fi lands in settings.
						Intent[] intents = new Intent[] { new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), new Intent("android.settings.WIFI_SETTINGS") };
						ComponentDetailActivity.this.startActivities(intents, null);
					} else {
						ComponentDetailActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				} catch (Exception e) {
					// Any failure to start the settings screens ends in this toast instead of a
					// crash.
					Toast.makeText(getApplicationContext(), "Unable to open Wi-Fi settings", Toast.LENGTH_LONG).show();
				}
			}
		});

		// Checked once here, because the receiver only changes the snackbar when a broadcast
		// arrives.
		boolean wifiConnected = NetworkUtils.isNetworkConnected(getApplicationContext());
		if (!wifiConnected) {
			wifiSnackbar.show();
		}

		IntentFilter wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				LOG.debug("wifi onReceive(action:" + intent.getAction() + ")");
				if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					LOG.debug("wifi networkInfo: " + networkInfo);
					// A broadcast without network info leaves the snackbar as it is.
					if (networkInfo != null) {
						// Connecting already counts, so the bar hides before the link is fully up.
						if (networkInfo.isConnectedOrConnecting()) {
							wifiSnackbar.dismiss();
						} else {
							wifiSnackbar.show();
						}
					}
				}
			}
		};

		super.registerReceiver(wifiReceiver, wifiFilter);
	}

	@Override
	protected void onDestroy() {
		// onCreate always registers the receiver, so it is unregistered here without a check.
		unregisterReceiver(wifiReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// This ID represents the Home or Up button. Use NavUtils to allow
			// users to navigate up one level in the application structure.
			NavUtils.navigateUpTo(this, new Intent(this, ComponentListActivity.class));
			// Up goes to ComponentListActivity via NavUtils rather than simply finishing.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
