/*
 * Runs the first-launch intro or skips it. A saved flag in AppSettings sends returning users
 * straight to the component list, while new users get a three-page pager and a binding to
 * HdlService. Once bound, the activity registers itself as a CommandCallback and asks the service
 * for discovery. The first onComplete marks the third page's fragment as discovered on the UI
 * thread and unregisters. The demo and get-started buttons both open the component list and finish
 * this activity.
 */
package com.dalvivik.android.smarthome.activity;

import lib.common.util.log.Logger;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.analytics.AnalyticsTracker;
import com.dalvivik.android.smarthome.fragment.DiscoveryFragment;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.CommandCallback;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.viewpagerindicator.CirclePageIndicator;

public class StartActivity extends androidx.appcompat.app.AppCompatActivity implements CommandCallback {
	private static final String TAG = StartActivity.class.getSimpleName();

	static {
		Logger.getLogger(TAG, Log.INFO);
	}

	protected ViewPager pager;

	/**
	 * Set when the service connects and cleared on disconnect, so any code that uses it must allow
	 * for null.
	 */
	protected HdlService.ServiceBinder hdlService;

	/**
	 * Stays null when the intro is skipped; onDestroy checks it to decide whether to unbind.
	 */
	protected ServiceConnection serviceConnection;

	protected AppSettings appSettings;

	/**
	 * The third pager page, kept as a field so onComplete can reach it directly. After recreation,
	 * onCreate replaces it with the restored fragment.
	 */
	protected DiscoveryFragment startFragment;

	public StartActivity() {
		// Made in the constructor so the field is never null before onCreate runs, even when no
		// saved fragment exists.
		startFragment = DiscoveryFragment.newInstance(R.layout.fragment_start_3);
	}

	private void launchComponentList(boolean isDemo) {
		// The extra tells the list whether to run in demo mode. finish removes the intro from the
		// back stack.
		startActivity(new Intent(getApplicationContext(), ComponentListActivity.class).putExtra("com.example.android.smarthome.demo", isDemo));
		finish();
	}

	protected void bindHdlService() {
		Intent intent = new Intent(getApplicationContext(), HdlService.class);
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				hdlService = (HdlService.ServiceBinder) binder;
				hdlService.addListener(StartActivity.this);
				// Discovery is requested only after the listener is added, so the reply has a
				// receiver.
				hdlService.requestDiscovery();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The binding stays registered, so onDestroy still unbinds it; only the binder is
				// cleared.
				hdlService = null;
			}
		};
		bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
	}

	@Override
	public void onComplete(HdlComponent component) {
		// The fragment update is posted to the UI thread, because this callback may arrive on
		// another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startFragment.markDiscovered(true);
			}
		});
		// Removing the listener makes this one-shot; later discovery results no longer reach this
		// activity.
		hdlService.removeListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTracker.initTracker(getApplicationContext());

		appSettings = AppSettings.getInstance(getApplicationContext());
		if (appSettings.hasRunApp()) {
			launchComponentList(false);
		} else {
			// After recreation the pager shows the restored page 2 under its adapter tag, so
			// markDiscovered has to reach that fragment, not the one made in the constructor.
			Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
			if (restored != null) {
				startFragment = (DiscoveryFragment) restored;
			}
			// Binding happens only on the intro path, which is why serviceConnection can be null
			// later.
			bindHdlService();

			setContentView(R.layout.activity_start);
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(new StartPagerAdapter(getSupportFragmentManager()));
			pager.setCurrentItem(0);

			CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
			pageIndicator.setViewPager(pager);
		}
	}

	public void onDemoClicked(View view) {
		launchComponentList(true);
	}

	@Override
	protected void onDestroy() {
		// Discovery may not have completed, so the listener is removed here as well.
		if (hdlService != null) {
			hdlService.removeListener(this);
		}
		// This is null when the intro was skipped, so only a made binding is unbound.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	@Override
	public void onError(Exception exception) {
	}

	public void onGetStartedClicked(View view) {
		// Only this path saves the flag, so a user who picks the demo sees the intro again on the
		// next launch.
		appSettings.setHasRunApp(true);
		launchComponentList(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected class StartPagerAdapter extends FragmentPagerAdapter {
		public StartPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return DiscoveryFragment.newInstance(R.layout.fragment_start_1);

			case 1:
				return DiscoveryFragment.newInstance(R.layout.fragment_start_2);

			case 2:
				// Returns the held fragment instead of a new one, so onComplete updates the page
				// that is actually shown.
				return startFragment;

			default:
				// Not reached while getCount returns 3.
				return null;
			}
		}

		@Override
		public int getCount() {
			// Must stay equal to the number of cases handled in getItem.
			return 3;
		}
	}
}
