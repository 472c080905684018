/*
 * Base for fragments that show one HDL component: it rebuilds the component from the fragment
 * arguments, binds to HdlService while started, and on connection asks ComponentConfigCache to
 * load the component's config with itself as ConfigLoadListener. Subclasses supply the content
 * view and a refresh interval in seconds. While the fragment is resumed, a Timer asks the cache
 * for fresh network config at that rate, and a swipe triggers one extra request. Results arrive
 * through configLoaded, where this class updates the last-seen text before subclasses update their
 * own views. The options menu can hide the component, which marks its database row hidden once an
 * undo snackbar ends without undo.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract.ComponentsTable;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.dalvivik.android.smarthome.view.TouchSlopInterceptLayout;

import java.util.Timer;
import java.util.TimerTask;

import lib.common.util.log.Logger;

public abstract class ComponentFragment<T extends HdlComponent> extends Fragment implements ConfigLoadListener, SwipeRefreshLayout.OnRefreshListener {

    private static final Logger logger = Logger.getLogger(ComponentFragment.class.getSimpleName(), Log.INFO);
    /**
     * Set in onStart and cleared in onStop, so a non-null value means a bind is outstanding.
     */
    protected ServiceConnection serviceConnection;
    /**
     * Null until onServiceConnected and again after a disconnect; subclasses check it before
     * sending commands.
     */
    protected HdlService.ServiceBinder service;
    protected SwipeRefreshLayout refreshLayout;
    protected AppSettings settings;
    protected T component;
    /**
     * Exists only between onResume and onPause, and only when refreshInterval() is positive.
     */
    protected Timer refreshTimer;
    protected TextView lastUpdateView;
    /**
     * Row ID of the component in the components table, used when hiding it.
     */
    protected int databaseId;

    /**
     * These keys must match the ones read back in onCreate.
     */
    public static Bundle createArguments(int subnet, int deviceId, int deviceType, String remark, int page, int databaseId) {
        Bundle args = new Bundle();
        args.putInt("database_id", databaseId);
        args.putInt("subnet_id", subnet);
        args.putInt("device_id", deviceId);
        args.putInt("device_type", deviceType);
        args.putString("remark", remark);
        args.putInt("page", page);
        return args;
    }

    public static Bundle componentArguments(HdlComponent component, int page, int databaseId) {
        return createArguments(component.getSubnet(), component.getDeviceId(), component.getDeviceType(), component.getRemark(), page, databaseId);
    }

    @Override
    public void configLoaded(Config config, String configType, ConfigSource source) {
        if (lastUpdateView != null) {
            // Requires the config to carry "config_timestamp" as a Long; a value of 0 or less
            // leaves the text unchanged.
            final long timestamp = ((Long) config.get("config_timestamp")).longValue();
            if (timestamp > 0) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses minute resolution; for times older than two weeks DateUtils
                            // gives a date instead of a relative phrase.
                            lastUpdateView.setText("Last seen " + DateUtils.getRelativeDateTimeString(activity.getApplicationContext(), timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS * 2, 0));
                        }
                    });
                }
            }
        }
    }

    protected void hideComponent() {
        // The resolver is taken now so the later dismissal callback can still write after
        // getActivity() has started returning null.
        final ContentResolver contentResolver = getActivity().getContentResolver();
        Snackbar snackbar = Snackbar.make(getView(), R.string.component_is_now_hidden, Snackbar.LENGTH_LONG);
        // The action does nothing itself; clicking it dismisses the snackbar with
        // DISMISS_EVENT_ACTION, which the callback below treats as undo.
        snackbar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                logger.debug("onDismissed(event:" + event + ")");
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    // Snackbar was not interrupted by undo click
                    ContentValues values = new ContentValues();
                    values.put("hidden", 1);
                    // Sets hidden to 1 on the row whose _id equals databaseId.
                    contentResolver.update(ComponentsTable.componentsUri, values, "_id=?", new String[]{String.valueOf(databaseId)});

                    Activity activity = getActivity();
                    // The host activity must implement ComponentHiddenListener, since it is cast
                    // without a check.
                    if (activity != null) {
                        ((ComponentHiddenListener) activity).onComponentHidden(component);
                    }
                }
            }
        });
        snackbar.show();
    }

    /**
     * Hook for subclasses, called after service is stored and any config load has been started.
     */
    protected void onServiceReady() {
        logger.info("onServiceConnected()");
    }

    protected void setClickListeners(View parentLayout, View.OnClickListener onClickListener, Integer... resourceIds) {
        // IDs not found in the layout are skipped, and nothing happens when no IDs are given.
        if (parentLayout == null || resourceIds == null || resourceIds.length == 0) {
            return;
        }
        for (Integer resourceId : resourceIds) {
            View view = parentLayout.findViewById(resourceId.intValue());
            if (view != null) {
                view.setOnClickListener(onClickListener);
            }
        }
    }

    protected void startRefreshTimer() {
        // Seconds to milliseconds, e.g. 15 becomes 15000, while -1 becomes -1000 and no timer is
        // created. The first run comes one interval after resume, not immediately.
        long refreshInterval = ((long) refreshInterval()) * 1000;
        if (refreshInterval > 0) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new RefreshTask(), refreshInterval, refreshInterval);
        }
    }

    protected void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // Refreshes once at once on a separate Timer thread. The spinner is cleared and that
        // Timer's thread ended after a fixed 2.5 s, whether or not a reply came.
        final Timer timer = new Timer();
        timer.schedule(new RefreshTask(), 0);
        // The Handler is bound to the calling thread's looper, which for a refresh gesture is the
        // UI thread, so the spinner is cleared there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                timer.cancel();
            }
        }, 2500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(getActivity().getApplicationContext());
        Bundle args = getArguments();
        databaseId = args.getInt("database_id");
        // Unchecked cast: the factory's result must match the subclass's T.
        component = (T) ComponentFactory.createComponent(args.getInt("subnet_id"), args.getInt("device_id"), args.getInt("device_type"), args.getString("remark"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_component_detail, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // lastUpdateView may be null when the subclass layout lacks that view; configLoaded checks
        // for this.
        View out = inflateContent(inflater, container, savedInstanceState);

        // Show last update
        lastUpdateView = (TextView) out.findViewById(R.id.textView_last_update);

        // Allow swipe to refresh unless explicitly disabled
        if (refreshInterval() != -1) {
            refreshLayout = new TouchSlopInterceptLayout(getContext().getApplicationContext());
            refreshLayout.addView(out, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            refreshLayout.setOnRefreshListener(this);
            return refreshLayout;
        }
        return out;
    }

    @Override
    public void onDestroy() {
        // Stops the cache from calling this fragment once it is destroyed.
        ComponentConfigCache.getInstance(getActivity().getApplicationContext()).removeCallback(component, this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_hide_component:
                hideComponent();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        // Paired with startRefreshTimer in onResume, so at most one periodic timer runs at a time.
        stopRefreshTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshTimer();
    }

    @Override
    public void onStart() {
        logger.debug("onStart()");
        // The connection is kept so onStop can unbind it.
        getActivity().bindService(new Intent(getActivity(), HdlService.class), serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (HdlService.ServiceBinder) binder;
                if (shouldLoadConfig()) {
                    // Loading starts only once the binder is available, because the cache is given
                    // the service.
                    ComponentConfigCache.getInstance(getActivity().getApplicationContext()).loadConfig(component, ComponentFragment.this, true, service);
                }
                onServiceReady();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Clearing service makes the null checks on it stop outgoing commands. The
                // connection is kept, so onStop still unbinds it.
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    public void onStop() {
        logger.debug("onStop()");
        // Null means onStop already ran or onStart never bound, so nothing is unbound twice.
        if (serviceConnection != null) {
            try {
                getActivity().unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // Service was not bound
            }
            serviceConnection = null;
        }
        super.onStop();
    }

    /**
     * Subclasses may return false to skip the initial config load; onServiceReady is still called.
     */
    protected boolean shouldLoadConfig() {
        return true;
    }

    /**
     * Builds the fragment's own view, which onCreateView may wrap in a swipe-refresh layout.
     */
    protected abstract View inflateContent(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle);

    /**
     * Seconds between periodic refreshes; -1 also disables swipe to refresh, while other values of
     * 0 or less only disable the timer.
     */
    protected abstract int refreshInterval();

    /**
     * Shared by the periodic timer and the one-shot swipe refresh; results come back through
     * configLoaded.
     */
    protected class RefreshTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread. It does nothing until the service is connected, nor once
            // the fragment has left its activity.
            Activity activity = getActivity();
            if (service != null && activity != null) {
                ComponentConfigCache.getInstance(activity.getApplicationContext()).requestNetworkConfig(component, ComponentFragment.this, service);
            }
        }
    }

    /**
     * Host activities must implement this, because hideComponent casts the activity to it.
     */
    public interface ComponentHiddenListener {
        void onComponentHidden(HdlComponent hdlComponent);
    }
}
