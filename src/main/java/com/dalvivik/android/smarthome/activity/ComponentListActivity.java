/*
 * Main screen that lists the components found on the current Wi-Fi network and opens one either in
 * a side pane or in ComponentDetailActivity, depending on whether the layout has a detail
 * container. It binds to HdlService in each onStart and unbinds in onStop. On the first connection
 * it asks for discovery and registers itself as a CommandCallback so send errors appear in a
 * snackbar. A connectivity receiver keeps networkName in step with the connected SSID and reloads
 * the list when that name changes. Pull-to-refresh repeats discovery. A navigation drawer and
 * options menu lead to other screens.
 */
package com.dalvivik.android.smarthome.activity;

import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.fragment.ButtonPanelFragment;
import com.dalvivik.android.smarthome.fragment.ComponentFragment;
import com.dalvivik.android.smarthome.fragment.ComponentListFragment;
import com.dalvivik.android.smarthome.fragment.ComponentListFragment2;
import com.dalvivik.android.smarthome.fragment.CurtainControllerFragment;
import com.dalvivik.android.smarthome.fragment.DateTimeFragment;
import com.dalvivik.android.smarthome.fragment.DimmerFragment;
import com.dalvivik.android.smarthome.fragment.DlpPagerFragment;
import com.dalvivik.android.smarthome.fragment.DlpPagesFragment;
import com.dalvivik.android.smarthome.fragment.DlpPagesFragment2;
import com.dalvivik.android.smarthome.fragment.DryContactInputFragment;
import com.dalvivik.android.smarthome.fragment.FloorHeatingModuleFragment;
import com.dalvivik.android.smarthome.fragment.FloorHeatingSummaryFragment;
import com.dalvivik.android.smarthome.fragment.HvacFragment;
import com.dalvivik.android.smarthome.fragment.IpInfoFragment;
import com.dalvivik.android.smarthome.fragment.IpModuleConfigFragment;
import com.dalvivik.android.smarthome.fragment.IrEmitterFragment;
import com.dalvivik.android.smarthome.fragment.PirLuxFragment;
import com.dalvivik.android.smarthome.fragment.RelayFragment;
import com.dalvivik.android.smarthome.fragment.Rs232IpGatewayFragment;
import com.dalvivik.android.smarthome.fragment.SmsPagerFragment;
import com.dalvivik.android.smarthome.fragment.SwitchSingleFragment;
import com.dalvivik.android.smarthome.fragment.TemperatureSensorFragment;
import com.dalvivik.android.smarthome.fragment.TouchPanelFragment;
import com.dalvivik.android.smarthome.fragment.UnknownComponentFragment;
import com.dalvivik.android.smarthome.fragment.WideFieldPirSensorFragment;
import com.dalvivik.android.smarthome.util.NetworkUtils;
import com.dalvivik.android.smarthome.protocol.hdl.component.BlindComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.ClimateComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.ConfigurableComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.ConfigurableSubComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.CurtainComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.CurtainComponent2;
import com.dalvivik.android.smarthome.protocol.hdl.component.DlpComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.DoorComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.FloorHeatingComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HeatingComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.IrComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.LogicComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.LogicComponent2;
import com.dalvivik.android.smarthome.protocol.hdl.component.MediaComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.MotionSensorComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.MultifunctionTouchPanel;
import com.dalvivik.android.smarthome.protocol.hdl.component.RelayComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.RelayComponent2;
import com.dalvivik.android.smarthome.protocol.hdl.component.SensorComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.SensorComponent2;
import com.dalvivik.android.smarthome.protocol.hdl.component.TemperatureSensorComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.WindowComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.CommandCallback;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.dalvivik.android.smarthome.util2.StringUtils;

import lib.common.util.log.Logger;
import lib.common.android.net.NetworkCallbacks;

import java.util.Locale;

public class ComponentListActivity extends AppCompatActivity implements ComponentListFragment.ComponentSelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SwipeRefreshLayout.OnRefreshListener, NavigationView.OnNavigationItemSelectedListener, ComponentFragment.ComponentHiddenListener, FloorHeatingSummaryFragment.ChannelSelectListener, CommandCallback {

	private static final Logger LOG = Logger.getLogger(ComponentListActivity.class.getSimpleName(), Log.INFO);

	/**
	 * Set in onCreate only when the layout holds component_detail_container; onComponentSelected
	 * uses it to choose between replacing a fragment and starting a new activity.
	 */
	protected boolean isTwoPane;
	protected Snackbar wifiSnackbar;
	/**
	 * Built on the first onError and reused for later errors.
	 */
	protected Snackbar networkErrorSnackbar;
	protected BroadcastReceiver connectivityReceiver;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected, which is why onRefresh
	 * and onStop check it.
	 */
	protected HdlService.ServiceBinder hdlService;
	protected ComponentListFragment componentListFragment;
	/**
	 * Raised after the first connection, so discovery is requested only once per activity instance
	 * even though onStart binds again after every stop.
	 */
	protected int serviceBindCount;
	/**
	 * Replaced in each onStart and kept so onStop can unbind that same connection.
	 */
	protected ServiceConnection serviceConnection;
	protected NetworkCallbacks serviceCallbacks;
	protected DrawerLayout drawerLayout;
	/**
	 * SSID the list was last loaded for; the connectivity receiver compares against it to skip
	 * duplicate reloads.
	 */
	protected String networkName;
	protected TextView networkNameView;
	protected AppSettings settings;

	/**
	 * The first matching branch wins, so a class that matches several checks gets the earliest
	 * one; keep this order in mind when adding types. Any component no branch matches, including
	 * null, gets UnknownComponentFragment.
	 */
	public static Fragment createComponentFragment(final HdlComponent component, int databaseId) {
		Fragment fragment = null;
		if (component instanceof ConfigurableSubComponent) {
			fragment = DlpPagesFragment2.newComponentInstance(component, databaseId);
		} else if (component instanceof ConfigurableComponent) {
			fragment = DlpPagesFragment.create(component, databaseId);
		} else if (component instanceof DlpComponent) {
			fragment = DlpPagerFragment.newInstanceForComponent(component, databaseId);
		} else if (component instanceof MultifunctionTouchPanel) {
			fragment = TouchPanelFragment.newInstance(component, databaseId);
		} else if (component instanceof BlindComponent) {
			fragment = ButtonPanelFragment.newInstance(component, databaseId);
		} else if (component instanceof LogicComponent) {
			fragment = IpInfoFragment.newInstance(component, databaseId);
		} else if (component instanceof SensorComponent) {
			fragment = IpModuleConfigFragment.newInstance(component, databaseId);
		} else if (component instanceof CurtainComponent2) {
			fragment = DimmerFragment.newInstanceForComponent(component, databaseId);
		} else if (component instanceof RelayComponent) {
			fragment = ComponentListFragment2.newInstanceForComponent(component, databaseId);
		} else if (component instanceof HeatingComponent) {
			fragment = SwitchSingleFragment.newInstanceForComponent(component, databaseId);
		} else if (component instanceof SensorComponent2) {
			fragment = PirLuxFragment.newInstanceForComponent(component, databaseId);
		} else if (component instanceof MotionSensorComponent) {
			fragment = DryContactInputFragment.newInstance(component, databaseId);
		} else if (component instanceof LogicComponent2) {
			fragment = DateTimeFragment.newInstanceForComponent(component, databaseId);
		} else if (component instanceof TemperatureSensorComponent) {
			fragment = TemperatureSensorFragment.newInstance(component, databaseId);
		} else if (component instanceof ClimateComponent) {
			fragment = HvacFragment.newInstance(component, databaseId);
		} else if (component instanceof CurtainComponent) {
			fragment = CurtainControllerFragment.newInstanceForComponent(component, databaseId);
		} else if (component instanceof RelayComponent2) {
			fragment = RelayFragment.newInstanceForComponent(component, databaseId);
		} else if (component instanceof FloorHeatingComponent) {
			fragment = FloorHeatingModuleFragment.newInstance(component, databaseId);
		} else if (component instanceof MediaComponent) {
			fragment = SmsPagerFragment.newInstanceForComponent(component, databaseId);
		} else if (component instanceof DoorComponent) {
			fragment = IrEmitterFragment.newInstanceForComponent(component, databaseId);
		} else if (component instanceof WindowComponent) {
			fragment = Rs232IpGatewayFragment.newInstanceForComponent(component, databaseId);
		} else if (component instanceof IrComponent) {
			fragment = WideFieldPirSensorFragment.newInstance(component, databaseId);
		} else {
			fragment = UnknownComponentFragment.create(component, databaseId);
		}
		return fragment;
	}

	protected void setupNavigationDrawer() {
		NavigationView navView = (NavigationView) findViewById(R.id.navigationView);
		navView.setNavigationItemSelectedListener(this);

		// The drawer has a single header view at index 0 holding the network name.
		View headerView = navView.getHeaderView(0);
		networkNameView = (TextView) headerView.findViewById(R.id.textView_network_name);
		networkNameView.setText(networkName == null ? "No network available" : networkName);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		// Opens the drawer on the very first launch only; the flag is stored in settings so later
		// launches skip it.
		if (!settings.hasSeenNavDrawer()) {
			// Show the drawer.
			drawerLayout.openDrawer(Gravity.START);
			settings.setHasSeenNavDrawer(true);
		}
	}

	@Override
	public void onChannelSelected(int channelId) {
		// Finds the floor-heating fragment by the class-name tag used when detail fragments are
		// added or replaced.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(FloorHeatingModuleFragment.class.getSimpleName());
		if (fragment != null) {
			((FloorHeatingModuleFragment) fragment).onChannelSelected(channelId);
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Drawers close first so the content is visible on return from whichever screen is
		// started.
		drawerLayout.closeDrawers();
		switch (menuItem.getItemId()) {
			case R.id.menu_item_vpn:
				Intent vpnIntent = new Intent("android.net.vpn.SETTINGS");
				vpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(vpnIntent);
				return true;
			case R.id.menu_item_settings:
				startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
				return true;
			case R.id.menu_item_about:
				startActivity(new Intent(getApplicationContext(), AboutActivity.class));
				return true;
			case R.id.menu_item_feedback:
				startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
				return true;
			default:
				// Returning false leaves unknown items unhandled.
				return false;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// The Google API client callbacks only log.
		LOG.debug("onConnectionFailed()");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LOG.debug("onConnectionSuspended()");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		LOG.debug("onConnected()");
	}

	@Override
	public void onComponentSelected(HdlComponent component, View view, int databaseId) {
		// In two-pane mode, replace keeps a single detail fragment in the container, and the
		// class-name tag lets onChannelSelected find it.
		if (isTwoPane) {
			Fragment fragment = createComponentFragment(component, databaseId);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.component_detail_container, fragment, fragment.getClass().getSimpleName());
			fragmentTransaction.commit();
		} else {
			Intent detailIntent = new Intent(this, ComponentDetailActivity.class);
			// ComponentDetailActivity rebuilds the component from these extras, so only database
			// id, subnet, device id, type and remark carry over.
			detailIntent.putExtra("database_id", databaseId);
			detailIntent.putExtra("subnet_id", component.getSubnet());
			detailIntent.putExtra("device_id", component.getDeviceId());
			detailIntent.putExtra("device_type", component.getDeviceType());
			detailIntent.putExtra("remark", component.getRemark());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				// Shared-element transition from the row's icon to the detail icon under the name
				// "component_transition"; the row view must contain imageView_icon.
				Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view.findViewById(R.id.imageView_icon), "component_transition").toBundle();
				ContextCompat.startActivity(this, detailIntent, bundle);
			} else {
				startActivity(detailIntent);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Show an indeterminate progress indicator when the user triggers a refresh.
		componentListFragment.setRefreshing(true);

		if (this.hdlService != null) {
			// The spinner is cleared after a fixed 2500 ms whatever discovery returns; the null
			// check covers the runnable firing when the list fragment is no longer held.
			this.hdlService.requestDiscovery();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (componentListFragment != null) {
						componentListFragment.setRefreshing(false);
					}
				}
			}, 2500);
		} else {
			// With no bound service there is nothing to wait for, so the spinner stops at once.
			componentListFragment.setRefreshing(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and only leaves the screen when no drawer is open.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.debug("onCreate()");
		super.onCreate(savedInstanceState);

		{
			// A copy of the system configuration gets the US English locale and is written back to
			// Resources.getSystem() before any layout is inflated.
			Configuration configuration = new Configuration(Resources.getSystem().getConfiguration());
			// Overwrite the system locale with US English.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				configuration.setLocale(Locale.US);
			} else {
				configuration.locale = Locale.US;
			}
			Resources.getSystem().updateConfiguration(configuration, null);
		}

		setContentView(R.layout.activity_component_list);

		settings = AppSettings.getInstance(getApplicationContext());

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

		// Only the wide layout contains the detail container, so its presence selects two-pane
		// mode and turns on item selection in the list.
		if (findViewById(R.id.component_detail_container) != null) {
			isTwoPane = true;
			((ComponentListFragment) getFragmentManager().findFragmentById(R.id.componentListFragment)).setChoiceModeEnabled(true);
		}

		wifiSnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.please_connect_to_wifi, Snackbar.LENGTH_INDEFINITE);
		wifiSnackbar.setAction(R.string.wifi_settings, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						Intent[] intents = new Intent[] { new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), new Intent("android.settings.WIFI_SETTINGS") };
						ComponentListActivity.this.startActivities(intents, null);
					} else {
						ComponentListActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Unable to open Wi-Fi settings", Toast.LENGTH_LONG).show();
				}
			}
		});

		// Without a connection the user is prompted and a Wi-Fi scan is started; the scan result
		// is only logged.
		boolean wifiConnected = NetworkUtils.isNetworkConnected(getApplicationContext());
		if (!wifiConnected) {
			wifiSnackbar.show();

			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			boolean scanStarted = wifiManager.startScan();
			LOG.debug("Wi-Fi scan initiated: " + scanStarted);
		}

		setupWifiMonitor();

		IntentFilter connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		connectivityReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The network named in the broadcast is tried first, then the active network; if
				// neither is connected, ssid stays null and the method returns below after showing
				// the snackbar.
				NetworkInfo activeNetworkInfo = NetworkUtils.getActiveNetworkInfo(getApplicationContext());
				NetworkInfo extraNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				LOG.debug("wifi onReceive(action:" + intent.getAction() + "), activeNetworkInfo: " + activeNetworkInfo);
				LOG.debug("wifi onReceive(action:" + intent.getAction() + "), extraNetworkInfo: " + extraNetworkInfo);

				String ssid = null;
				if (NetworkUtils.isConnectedType(extraNetworkInfo)) {
					wifiSnackbar.dismiss();
					ssid = NetworkUtils.getNetworkName(getApplicationContext(), extraNetworkInfo);
				} else if (NetworkUtils.isConnectedType(activeNetworkInfo)) {
					wifiSnackbar.dismiss();
					ssid = NetworkUtils.getNetworkName(getApplicationContext(), activeNetworkInfo);
				} else {
					wifiSnackbar.show();
				}

				// For example, moving from "Home" to "Office" reloads the list, while a second
				// broadcast for "Office" or an empty name returns here.
				if (StringUtils.isEmpty(ssid) || ssid.equals(networkName)) {
					return;
				}

				if (componentListFragment != null) {
					componentListFragment.loadComponents(ssid);
					networkNameView.setText(ssid);
				}

				// Updated even when the list fragment is null, so that SSID will not trigger a
				// reload later.
				networkName = ssid;
			}
		};

		super.registerReceiver(connectivityReceiver, connectivityFilter);

		// The list fragment comes from getFragmentManager(), not the support manager that holds
		// detail fragments.
		componentListFragment = (ComponentListFragment) getFragmentManager().findFragmentById(R.id.componentListFragment);
		componentListFragment.setOnRefreshListener(this);
		networkName = NetworkUtils.getWifiSsid(getApplicationContext());
		// The first load uses the current SSID, which may be null; the drawer header then shows
		// "No network available".
		componentListFragment.loadComponents(networkName);

		// Must run after settings and networkName are set, since it reads both.
		setupNavigationDrawer();

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_component_list, menu);

		MenuItem networkLogMenuItem = menu.findItem(R.id.action_network_log);
		// The network log item is hidden, though onOptionsItemSelected still handles it.
		networkLogMenuItem.setVisible(false);

		return true;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(connectivityReceiver);
		if (serviceCallbacks != null) {
			serviceCallbacks.unregister();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Home opens the drawer because onCreate replaced the Up arrow with a menu icon.
			drawerLayout.openDrawer(Gravity.START);
			return true;
		} else if (id == R.id.action_network_log) {
			startActivity(new Intent(getApplicationContext(), NetworkLogActivity.class));
			return true;
		} else if (id == R.id.action_dashboard) {
			// REORDER_TO_FRONT brings an existing dashboard instance forward instead of stacking a
			// new one.
			startActivity(new Intent(getApplicationContext(), DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		if (isFinishing()) {
			// Only when the activity is finishing does it tell BackupManager that app data
			// changed.
			BackupManager backupManager = new BackupManager(getApplicationContext());
			backupManager.dataChanged();
		}
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility follows the experimental setting; onStart calls invalidateOptionsMenu so a
		// change made in settings shows on return.
		menu.findItem(R.id.action_dashboard).setVisible(settings.isExperimentalDashboardEnabled());
		return true;
	}

	@Override
	protected void onStart() {
		LOG.debug("onStart()");
		super.onStart();

		// BIND_AUTO_CREATE starts HdlService if it is not running; the connection object is stored
		// for onStop to unbind.
		bindService(new Intent(this.getApplicationContext(), HdlService.class), serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				hdlService = (HdlService.ServiceBinder) service;
				// The activity receives command results as a CommandCallback until onStop removes
				// it.
				hdlService.addListener(ComponentListActivity.this);

				if (serviceBindCount < 1) {
					hdlService.requestDiscovery();
					serviceBindCount++;
				}
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				// The binding stays registered until onStop unbinds it. With no service, onRefresh
				// clears the spinner at once.
				hdlService = null;
			}
		}, Context.BIND_AUTO_CREATE);

		invalidateOptionsMenu();
	}

	@Override
	protected void onStop() {
		LOG.debug("onStop()");
		// The listener is removed before unbinding, while hdlService is still reachable.
		if (hdlService != null) {
			hdlService.removeListener(this);
		}

		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}

		super.onStop();
	}

	@Override
	public void onComplete(HdlComponent component) {
	}

	@Override
	public void onError(Exception e) {
		if (networkErrorSnackbar == null) {
			// The message holds the exception class and its localized message.
			networkErrorSnackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.problem_broadcasting, e.getClass(), e.getLocalizedMessage()), Snackbar.LENGTH_LONG);
		}
		// An error arriving while the bar is visible does not restart it.
		if (!networkErrorSnackbar.isShown()) {
			networkErrorSnackbar.show();
		}
	}

	@Override
	public void onComponentHidden(HdlComponent component) {
	}

	protected void setupWifiMonitor() {
	}
}
