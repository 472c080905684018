/*
 * Shows the app's preference screen from an XML resource inside the AppCompat-backed preference
 * activity, with an Up arrow in the support action bar. On creation it queries a content provider
 * for the number of hidden components to word the hidden-items preference. It also syncs the
 * charset list preference with the encoding field held on the application object. Changing the
 * charset writes the new value straight into that field, so later readers of the application
 * object see it at once. Headers and multi-pane layout are turned off.
 */
package com.dalvivik.android.smarthome.activity;

import lib.common.util.log.Logger;
import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.SmartHomeApplication;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;

import java.util.List;

public class SettingsActivity extends DelegatePreferenceActivity {
	private static final String TAG = SettingsActivity.class.getSimpleName();

	static {
		Logger.getLogger(TAG, Log.INFO);
	}

	/**
	 * Maps a charset name to its label string. Only the two Windows code pages get their own
	 * labels; everything else, including null, falls back to the default label.
	 */
	private int getCharsetLabelRes(String charset) {
		if ("windows-1250".equals(charset)) {
			return R.string.charset_eastern_europe;
		} else if ("windows-1251".equals(charset)) {
			return R.string.charset_cyrillic;
		} else {
			return R.string.charset_default;
		}
	}

	/**
	 * The action bar may be null, so the Up arrow is enabled only when one exists.
	 */
	private void enableHomeUp() {
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableHomeUp();
		addPreferencesFromResource(R.xml.preferences);

		// update summary on how many hidden items there are
		Preference hiddenPreference = findPreference("display_hidden_components");
		// The count is read from the first column of the first row. The code relies on the
		// provider returning a non-null cursor with at least one row.
		Cursor cursor = getContentResolver().query(HdlContract.ComponentsTable.numOfHiddenComponentsUri, null, null, null, null);
		cursor.moveToFirst();
		int hidden = cursor.getInt(0);
		cursor.close();
		// With zero hidden items the preference is disabled, since there is nothing to display.
		// One and many get singular and plural wording; for example, 3 gives "3 components marked
		// as hidden".
		if (hidden == 0) {
			hiddenPreference.setEnabled(false);
			hiddenPreference.setSummary("None components marked as hidden");
		} else if (hidden == 1) {
			hiddenPreference.setSummary("1 component marked as hidden");
		} else {
			hiddenPreference.setSummary(hidden + " components marked as hidden");
		}

		// update summary of selected charset
		final ListPreference charsetPreference = (ListPreference) findPreference("charset");
		String charset = ((SmartHomeApplication) getApplicationContext()).encoding;

		// Sets the list's selection and summary from the application's current encoding, so the
		// screen shows the value actually in use.
		charsetPreference.setValue(charset);
		charsetPreference.setSummary(getCharsetLabelRes(charset));
		charsetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only string values update the summary and the application field. Returning true
				// in every case lets the list keep the new value.
				if (newValue != null && newValue instanceof String) {
					String selectedCharset = (String) newValue;
					charsetPreference.setSummary(getCharsetLabelRes(selectedCharset));
					((SmartHomeApplication) getApplicationContext()).encoding = selectedCharset;
				}
				return true;
			}
		});
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		// Only the home item is handled here; other items go to the superclass.
		if (itemId == android.R.id.home) {
			// NavUtils runs only when the superclass did not handle Up. The home item is reported as
			// handled either way.
			if (!super.onMenuItemSelected(featureId, item)) {
				NavUtils.navigateUpFromSameTask(this);
			}
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Left empty so no preference headers are added.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
	}

	/**
	 * Forces the single-pane layout on every screen size.
	 */
	@Override
	public boolean onIsMultiPane() {
		return false;
	}
}
