/*
 * Hosts the dashboard screen, with a toolbar, a navigation drawer and a Wi-Fi snackbar. A
 * connectivity broadcast receiver registered in onCreate keeps the snackbar, the drawer header and
 * the fragment's selected dashboard in step with the current network name. That name is also
 * handed to the add-widget dialog. Drawer items and toolbar actions start other activities or
 * settings screens. Permission results are forwarded to the dashboard fragment.
 */
package com.dalvivik.android.smarthome.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.fragment.DashboardFragment;
import com.dalvivik.android.smarthome.util.NetworkUtils;
import com.dalvivik.android.smarthome.widget.dialog.SelectWidgetTypeDialogFragment;

import lib.common.util.log.Logger;
import lib.common.util.crash.CrashReporter;
import com.dalvivik.android.smarthome.util2.StringUtils;

public class DashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The tag is ComponentListActivity's simple name, not this class's.
     */
    private static final Logger LOG = Logger.getLogger(ComponentListActivity.class.getSimpleName(), Log.INFO);

    protected DrawerLayout drawerLayout;

    protected BroadcastReceiver networkReceiver;
    /**
     * Last network name applied to the dashboard. It starts as the Wi-Fi SSID and may be null. The
     * receiver compares against it so the same name is not selected twice.
     */
    protected String networkName;
    /**
     * Indefinite snackbar, shown while no connected network is found and dismissed once one is.
     */
    protected Snackbar snackbar;

    private DashboardFragment dashboardFragment;

    private TextView networkNameView;

    /**
     * Must run after networkName is assigned, since the header text is set from it. drawerLayout
     * is only assigned here, which is why onBackPressed checks it for null.
     */
    protected void setupNavigationView() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        View header = navigationView.getHeaderView(0);
        networkNameView = (TextView) header.findViewById(R.id.textView_network_name);
        networkNameView.setText(networkName == null ? "No network available" : networkName);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // Drawers close for every item, including ones not handled below.
        drawerLayout.closeDrawers();
        switch (menuItem.getItemId()) {
            case R.id.menu_item_settings:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                return true;
            case R.id.menu_item_vpn:
                // Tries three targets in order: the legacy VPN settings action, then
                // Settings.ACTION_VPN_SETTINGS, then general settings with a toast. The outer
                // catch also covers an ActivityNotFoundException thrown by that last fallback.
                try {
                    try {
                        final Intent vpnIntent = new Intent("android.net.vpn.SETTINGS");
                        vpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(vpnIntent);
                    } catch (ActivityNotFoundException e1) {
                        try {
                            final Intent vpnIntent = new Intent(Settings.ACTION_VPN_SETTINGS);
                            vpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(vpnIntent);
                        } catch (ActivityNotFoundException e2) {
                            final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(settingsIntent);
                            Toast.makeText(this, "Unable to open VPN settings directly. Going to settings instead.", Toast.LENGTH_LONG).show();
                        }

                    }
                } catch (Exception e) {
                    CrashReporter.report(e);
                    CrashReporter.report(e);
                    Toast.makeText(this, "Unable to open phone's settings. You have to go to the VPN settings manually.", Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.menu_item_feedback:
                startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
                return true;
            case R.id.menu_item_about:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                return true;
        }
        // Unhandled items return false after the drawers have already closed.
        return false;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

        // Attached to the content view, so it shows over the whole layout until dismissed.
        snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.please_connect_to_wifi, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.wifi_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // On Jelly Bean and later, this builds a back stack: general settings, then
                    // Wi-Fi settings on top, so pressing back from Wi-Fi returns to settings. Only
                    // the first intent carries NEW_TASK.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startActivities(new Intent[]{
                                new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                new Intent(Settings.ACTION_WIFI_SETTINGS)
                        }, null);
                    } else {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Unable to open Wi-Fi settings", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Initial state only; the receiver below updates the snackbar on later connectivity
        // changes.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            snackbar.show();
        }

        // May be null if the layout has no such fragment, so each use below is guarded.
        dashboardFragment = (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_dashboard);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Prefers the network info carried in the broadcast and falls back to the active network.
        // If neither is connected, the snackbar is shown and networkName stays null, which leaves
        // the stored name unchanged. For example, with the stored name Home, a disconnect followed
        // by reconnecting to Home triggers no new selection.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo activeNetworkInfo = NetworkUtils.getActiveNetworkInfo(getApplicationContext());
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                LOG.debug("wifi onReceive(action:" + intent.getAction() + "), activeNetworkInfo: " + activeNetworkInfo);
                LOG.debug("wifi onReceive(action:" + intent.getAction() + "), extraNetworkInfo: " + networkInfo);

                String networkName = null;
                if (NetworkUtils.isConnectedType(networkInfo)) {
                    snackbar.dismiss();
                    networkName = NetworkUtils.getNetworkName(getApplicationContext(), networkInfo);
                } else if (NetworkUtils.isConnectedType(activeNetworkInfo)) {
                    snackbar.dismiss();
                    networkName = NetworkUtils.getNetworkName(getApplicationContext(), activeNetworkInfo);
                } else {
                    snackbar.show();
                }

                if (!StringUtils.isEmpty(networkName)) {
                    // Only a non-empty name that differs from the stored one reselects the
                    // dashboard. The stored name is updated even when the fragment is null.
                    if (!networkName.equals(DashboardActivity.this.networkName)) {
                        if (dashboardFragment != null) {
                            dashboardFragment.selectDashboard(networkName);
                            // onReceive runs on the main thread, so it can only run after onCreate
                            // has finished and setupNavigationView has assigned networkNameView.
                            DashboardActivity.this.networkNameView.setText(networkName);
                        }
                        DashboardActivity.this.networkName = networkName;
                    }
                }
            }
        };
        // Paired with unregisterReceiver in onDestroy, so the receiver lives for the whole
        // activity lifetime.
        registerReceiver(networkReceiver, intentFilter);

        // Selects a dashboard right away, without waiting for the first connectivity broadcast.
        // The value may be null.
        networkName = NetworkUtils.getWifiSsid(getApplicationContext());
        if (dashboardFragment != null) {
            dashboardFragment.selectDashboard(networkName);
        }

        // Placed after networkName is assigned so the header shows it.
        setupNavigationView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // The network log item is hidden, so its case in onOptionsItemSelected is only reached if
        // the item is made visible again.
        menu.findItem(R.id.action_network_log).setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_component_list:
                // REORDER_TO_FRONT brings an existing ComponentListActivity forward instead of
                // stacking a new one.
                startActivity(new Intent(getApplicationContext(), ComponentListActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                return true;
            case R.id.action_add_widget:
                // Passes the current network name, which may be null.
                SelectWidgetTypeDialogFragment.newIntance(networkName).show(getSupportFragmentManager(), "onOptionsItemSelected");
                return true;
            case R.id.action_network_log:
                startActivity(new Intent(getApplicationContext(), NetworkLogActivity.class));
                return true;
            case android.R.id.home:
                // The home button opens the drawer, matching the menu icon set as the up indicator
                // in onCreate.
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (dashboardFragment != null) {
            // Results are passed on so the fragment can handle requests it made through the
            // activity.
            dashboardFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
