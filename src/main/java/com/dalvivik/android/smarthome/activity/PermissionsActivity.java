/*
 * Shows whether the app holds each of six permissions. On API 23 and later, onCreate looks up six
 * TextViews and passes each, with its permission name, to showPermissionState, which checks the
 * grant and styles the view. An options item opens the system app-details page for this package,
 * where the user can change grants. onCreateOptionsMenu returns false, so the activity adds no
 * options menu of its own.
 */
package com.dalvivik.android.smarthome.activity;

import lib.common.util.crash.CrashReporter;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.android.smarthome.R;

public class PermissionsActivity extends AppCompatActivity {

	/**
	 * Reads the current grant and sets the view's text and color to the granted or denied
	 * resources, then makes it visible. Any state other than PERMISSION_GRANTED counts as denied.
	 */
	protected void showPermissionState(String permission, TextView textView) {
		int state = androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), permission);
		if (state == PackageManager.PERMISSION_GRANTED) {
			textView.setTextColor(getResources().getColor(R.color.granted));
			textView.setText(R.string.granted);
		} else {
			textView.setTextColor(getResources().getColor(R.color.denied));
			textView.setText(R.string.denied);
		}
		textView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissions);
		// Runtime grants exist only from API 23; on older releases the views stay as the layout
		// declares them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			TextView accessNetworkState = (TextView) findViewById(R.id.textView_accessNetworkState);
			showPermissionState(Manifest.permission.ACCESS_NETWORK_STATE, accessNetworkState);
			
			TextView accessWifiState = (TextView) findViewById(R.id.textView_accessWifiState);
			showPermissionState(Manifest.permission.ACCESS_WIFI_STATE, accessWifiState);
			
			TextView changeWifiState = (TextView) findViewById(R.id.textView_changeWifiState);
			showPermissionState(Manifest.permission.CHANGE_WIFI_STATE, changeWifiState);
			
			TextView internet = (TextView) findViewById(R.id.textView_internet);
			showPermissionState(Manifest.permission.INTERNET, internet);
			
			TextView location = (TextView) findViewById(R.id.textView_fineLocation);
			showPermissionState(Manifest.permission.ACCESS_FINE_LOCATION, location);
			
			TextView wakeLock = (TextView) findViewById(R.id.textView_wakeLock);
			showPermissionState(Manifest.permission.WAKE_LOCK, wakeLock);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.action_system_settings) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The package: scheme plus this app's package name tells the settings screen which
			// app's details to show.
			Uri uri = Uri.parse("package:" + getPackageName());
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If no activity handles this action, the user gets a toast and the exception is
			// reported instead of crashing.
			try {
				startActivity(intent);
			} catch (final ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), R.string.unable_top_open_system_settings, Toast.LENGTH_LONG).show();
				CrashReporter.report(e);
			}
			// The item counts as handled even when the launch failed, since the error was already
			// shown.
			return true;
		} else {
			return false;
		}
	}
}
