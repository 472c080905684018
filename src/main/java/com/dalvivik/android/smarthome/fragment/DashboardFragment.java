/*
 * Shows the widgets of one named dashboard in a staggered grid and links them to the HDL service
 * while the fragment is started. selectDashboard loads the widget list from the dashboard manager
 * and gives the same list to both the adapter and the widget manager, so it needs the adapter made
 * in onCreateView. onStart binds the service and, once it is connected, registers this fragment
 * for errors and hands the binder to the widget manager. onStop reverses that, stops the widget
 * manager and stores the dashboard widgets. Service errors are shown in one snackbar that is
 * reused.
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
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.adapter.WidgetAdapter;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.CommandCallback;
import com.dalvivik.android.smarthome.widget.DashboardManager;
import com.dalvivik.android.smarthome.widget.Widget;
import com.dalvivik.android.smarthome.widget.WidgetManager;

import java.util.ArrayList;
import java.util.List;

import lib.common.util.log.Logger;

public class DashboardFragment extends Fragment implements CommandCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private static final Logger logger = Logger.getLogger(DashboardFragment.class.getSimpleName(), Log.INFO);

    private DashboardManager dashboardManager;
    private WidgetManager widgetManager;
    protected ServiceConnection serviceConnection;
    protected HdlService.ServiceBinder hdlService;
    protected Snackbar snackbar;

    /**
     * Name of the dashboard on screen, where null means an empty dashboard; selectDashboard
     * compares against it to avoid reloading the same one.
     */
    private String currentDashboard;
    private WidgetAdapter adapter;

    public void selectDashboard(String name) {
        // The page tag is updated even when the name has not changed.
        adapter.setPageTag(name);

        if (name == null) {
            // A null name clears the adapter and the widget manager with one shared empty list.
            ArrayList<Widget> widgets = new ArrayList<>();
            widgetManager.setWidgets(widgets);
            adapter.setWidgets(widgets);
            widgetManager.notifyDataSetChanged();
        } else if (currentDashboard == null || !currentDashboard.equals(name)) {
            List<Widget> widgets =
                    dashboardManager.getStartDashboardWidgets(name);
            adapter.setWidgets(widgets);
            widgetManager.setWidgets(widgets);
            widgetManager.notifyDataSetChanged();
        }

        currentDashboard = name;
    }

    ///// System Callbacks
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            logger.debug("yay");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dashboardManager = DashboardManager.getInstance(getActivity().getApplicationContext());
        widgetManager = WidgetManager.getInstance();
        // The widget manager is a shared singleton, so it gets application-level objects rather
        // than the activity.
        widgetManager.setContext(getContext().getApplicationContext());
        widgetManager.setConfigLoader(ComponentConfigCache.getInstance(
                getActivity().getApplicationContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        RecyclerView recyclerView = (RecyclerView) view;

        // The column count comes from resources, so it can differ between configurations.
        int columns = getResources().getInteger(R.integer.dashboard_columns);

        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(
                columns, StaggeredGridLayoutManager.VERTICAL);
        // This gap strategy lets the layout manager move items between spans to fill gaps left by
        // widgets of different heights.
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(manager);

        // currentDashboard may still be null here; selectDashboard sets the tag and widgets later.
        adapter = new WidgetAdapter(currentDashboard, getFragmentManager(),
                getActivity().getApplicationContext());
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logger.info("yay2");
        logger.debug("yay3");

        // Every permission result, whether granted or not, forces a widget refresh.
        widgetManager.forceRefresh();
    }

    @Override
    public void onStart() {
        logger.debug("onStart()");
        super.onStart();

        // The widget manager starts before the service is bound and receives the binder only
        // later, in onServiceConnected.
        widgetManager.onStart();

        // Bind to HDL Service.
        getActivity().bindService(new Intent(getActivity().getApplicationContext(),
                HdlService.class), serviceConnection =
                        new ServiceConnection () {
                            @Override
                            public void onServiceConnected(ComponentName name, IBinder binder) {
                                hdlService = (HdlService.ServiceBinder)binder;
                                // Registering here means service errors reach onError only while
                                // the service is connected.
                                hdlService.addListener(DashboardFragment.this);
                                widgetManager.setHdlServiceInterface(hdlService);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                                // The connection is kept, so onStop still unbinds it.
                                hdlService = null;
                            }
                },
                        Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops hearing the service's errors and unbinds, ignoring an IllegalArgumentException from
     * unbindService, then stops the widget manager and saves the dashboard widgets.
     */
    @Override
    public void onStop() {
        logger.debug("onStop()");
        // HDL Service.
        if (hdlService != null) {
            hdlService.removeListener(this);
        }
        // Setting the connection to null after unbinding makes a second onStop skip the unbind.
        if (serviceConnection != null) {
            try {
                getActivity().unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // Service was not registered.
            }

            serviceConnection = null;
        }

        widgetManager.onStop();
        // Widgets are saved on every stop, after the widget manager has stopped.
        dashboardManager.storeDashboardWidgets();
        super.onStop();
    }

    @Override
    public void onError(final Exception exception) {
        // getView and getString need an attached fragment with its view.
        if (!isAdded() || getView() == null) {
            return;
        }

        // The snackbar is built once, with the first error's text, and reused; later errors show
        // that same message again.
        if (snackbar == null) {
            snackbar = Snackbar.make(
                    getView(),
                    getString(R.string.problem_broadcasting,
                            exception.getClass(), exception.getLocalizedMessage()),
                    Snackbar.LENGTH_LONG);
        }

        // Nothing is shown again while the snackbar is visible or queued, which keeps copies from
        // stacking.
        if (!snackbar.isShownOrQueued()) {
            snackbar.show();
        }
    }

    @Override
    public void onComplete(HdlComponent result) {
    }
}
