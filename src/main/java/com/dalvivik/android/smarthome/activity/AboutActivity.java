/*
 * Shows the about screen: it inflates the layout, then fills the version line with the installed
 * package's version name, formatted through the about_version string.
 */
package com.dalvivik.android.smarthome.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.android.smarthome.R;

/**
 * Shows the app's name and version; started from the navigation drawers.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		try {
			// Flag 0 asks for no extra package details; only versionName is read.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.textView_version)).setText(getString(R.string.about_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
