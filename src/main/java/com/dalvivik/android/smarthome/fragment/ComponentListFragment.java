/*
 * Lists the components stored for the current Wi-Fi network, loading them through a CursorLoader
 * from a content provider and binding each row with a custom view binder. loadComponents records
 * the SSID and starts or restarts loader 0; onCreateLoader builds the query from that SSID and the
 * panel filter; onLoadFinished and onLoaderReset swap the adapter's cursor. The filter flag is
 * read from AppSettings in onCreate, toggled from the options menu and written back, while the
 * device-id flag is reread on each onStart. A click turns the row into a component and hands it to
 * the host activity, which must implement ComponentSelectedListener.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.analytics.AnalyticsTracker;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.CommandCallback;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.dalvivik.android.smarthome.util2.StringUtils;

import lib.common.util.log.Logger;

public class ComponentListFragment extends RefreshListFragment implements CommandCallback,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final Logger logger = Logger.getLogger(ComponentListFragment.class.getSimpleName(), Log.INFO);

    /**
     * Checked list position, or INVALID_POSITION for none; it is saved to the instance state only
     * when it is valid.
     */
    private int selectedPosition = ListView.INVALID_POSITION;
    private ComponentSelectedListener listener;

    protected AppSettings settings;
    protected SimpleCursorAdapter adapter;
    /**
     * Records whether initLoader has run, so later SSID changes go through restartLoader instead.
     */
    protected boolean loaderStarted;
    /**
     * SSID whose components are shown; it is null until loadComponents runs, and the query uses an
     * empty string while it is null.
     */
    protected String ssid;

    /**
     * When true, the query keeps only the panel and unknown device groups; onCreate initialises it
     * from settings.
     */
    protected boolean panelsOnly = false;
    /**
     * Shows or hides the subnet/device line; it is refreshed on each onStart and applied by the
     * view binder as rows bind.
     */
    protected boolean displayDeviceId;

    private void setSelectedPosition(int position) {
        // Clearing needs the old stored position, because INVALID_POSITION itself cannot be
        // unchecked.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(selectedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        this.selectedPosition = position;
    }

    @Override
    public void onComplete(HdlComponent component) {
        logger.debug("compoNentFound()");
    }

    public void loadComponents(String newSsid) {
        logger.debug("loadComponents()");
        logger.debug("Existing ssid=[" + ssid + "]. New ssid=[" + newSsid + "].");

        // An unchanged SSID returns early, so the loader is not rerun; a null new SSID never
        // matches and always reloads.
        if (ssid != null && ssid.equals(newSsid)) {
            logger.debug("Already loaded");
            return;
        }

        this.ssid = newSsid;

        // Use loader mananger to get components.
        if (!loaderStarted) {
            // onCreateLoader reads the ssid field, so the field must be assigned before the loader
            // starts.
            getLoaderManager().initLoader(0, null, this);
            loaderStarted = true;
        } else {
            // Restarting throws away the old query, so the new SSID takes effect.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        logger.debug("onLoadFinished()");

        // Swap in the new cursor.
        adapter.changeCursor(data);
    }

    public void setChoiceModeEnabled(boolean enabled) {
        // Single-choice mode is what lets setSelectedPosition show a checked row; NONE turns
        // checked highlighting off.
        getListView().setChoiceMode(enabled ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Counts components through the count URI, then sends two screen-view hits for this screen:
     * one with the count as custom dimension 1 (text) and one as custom metric 1 (number). For
     * example, 12 stored components send dimension "12" and metric 12.
     */
    protected void trackComponentStats() {
        // Find out how many components there are in the database.
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(HdlContract.ComponentsTable.numOfComponentsUri, null, null, null, null);
        // The count URI is read as a single row whose first column holds the number of components.
        cursor.moveToFirst();
        int componentCount = cursor.getInt(0);
        cursor.close();

        Tracker tracker = AnalyticsTracker.getTracker(getActivity().getApplicationContext());

        // Set the name of the screen being tracked.
        tracker.setScreenName(ComponentListFragment.class.getSimpleName());

        HitBuilders.HitBuilder<HitBuilders.ScreenViewBuilder> screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        screenViewBuilder.setCustomDimension(1, String.valueOf(componentCount));
        tracker.send(screenViewBuilder.build());

        HitBuilders.HitBuilder<HitBuilders.ScreenViewBuilder> metricBuilder = new HitBuilders.ScreenViewBuilder();
        metricBuilder.setCustomMetric(1, componentCount);
        tracker.send(metricBuilder.build());
    }

    ///// System Callbacks
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here means a host that cannot receive selections is caught when the fragment
        // attaches rather than on the first click.
        if (!(activity instanceof ComponentSelectedListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        listener = (ComponentSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate()");
        super.onCreate(savedInstanceState);

        // This query goes straight to the content provider instead of through the loader, and it
        // runs before the adapter exists.
        trackComponentStats();

        // For the cursor adapter, specify which columns go into which views.
        String[] fromColumns = new String[] {"device_type",
                "remark",  "device_type",
                "device_id"};
        int[] toViews = new int[] {R.id.imageView_icon, R.id.textView_title, R.id.textView_subtitle,
                R.id.textView_subnet_and_device_id};

        // Create an empty adapter we will use to display the loaded data.
        adapter = new SimpleCursorAdapter(getActivity() , R.layout.list_item_component, null,
                fromColumns, toViews, 0);
        // Each view is bound by id; returning true marks it handled, and false lets
        // SimpleCursorAdapter apply its default text or image binding.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == R.id.imageView_icon) {
                    String deviceType = cursor.getString(cursor.getColumnIndex("device_type"));
                    try {
                        // Icon names have the format "icon_device_type_<device_type>".
                        final String iconName = "icon_device_type_" + deviceType;
                        final int iconId = getResources().getIdentifier(iconName,
                                "drawable", getActivity().getPackageName());
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(iconId));

                    } catch (Resources.NotFoundException e) {
                        // Set the unknown icon if we do not have resource for the device_type.
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_device_type_unknown));
                    }

                    return true;
                } else if (view.getId() == R.id.textView_title) {
                    String remark = cursor.getString(columnIndex);
                    // Without a remark, the title is built from the localized type name plus the
                    // subnet and device ids, using the missing_remark format.
                    if (!StringUtils.isEmpty(remark)) {
                        ((TextView) view).setText(remark);
                    } else {
                        String deviceType = cursor.getString(cursor.getColumnIndex("device_type"));
                        String subnetId = cursor.getString(cursor.getColumnIndex("subnet_id"));
                        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));

                        try {
                            // Device type names have the format "device_type_<device_type>".
                            final String deviceTypeName = "device_type_" + deviceType;
                            // A missing string gives id 0, so getString throws and the
                            // unknown_device format wraps the raw type id instead.
                            final int resourceId = getResources().getIdentifier(deviceTypeName,
                                    "string", getActivity().getPackageName());
                            deviceType = getString(resourceId);
                        } catch (Resources.NotFoundException e) {
                            deviceType = getString(R.string.unknown_device, deviceType);
                        }

                        ((TextView) view).setText(getString(R.string.missing_remark,
                                deviceType, subnetId, deviceId));
                    }

                    return true;
                } else if (view.getId() == R.id.textView_subtitle) {
                    // columnIndex here is the second device_type column in fromColumns.
                    String deviceTypeId = cursor.getString(columnIndex);
                    try {
                        // Device type names have the format "device_type_<device_type>".
                        final String deviceType = "device_type_" + deviceTypeId;
                        final int resourceId = getResources().getIdentifier(deviceType,
                                "string", getActivity().getPackageName());
                        ((TextView) view).setText(getString(resourceId));
                    } catch (Resources.NotFoundException e) {
                        ((TextView) view).setText(getString(R.string.unknown_device, deviceTypeId));
                    }
                    return true;
                } else if (view.getId() == R.id.textView_subnet_and_device_id) {
                    // Visibility is set on every bind because row views are recycled; a row hidden
                    // earlier must be made visible again.
                    if (!displayDeviceId) {
                        view.setVisibility(View.GONE);
                    } else {
                        String subnetId = cursor.getString(cursor.getColumnIndex("subnet_id"));
                        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
                        ((TextView) view).setText(subnetId + "/" + deviceId);

                        // Make sure it is visible.
                        view.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                return false;
            }
        });

        // panelsOnly must be set before the first onCreateLoader call, which happens once
        // loadComponents runs.
        settings = AppSettings.getInstance(getActivity().getApplicationContext());
        panelsOnly = settings.isComponentFilterEnabled();

        // Set adapter.
        setListAdapter(adapter);


        // Without this, onPrepareOptionsMenu and onOptionsItemSelected would not be called for the
        // filter item.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.debug("onCreateLoader(), ssid:" + ssid);

        // _id is needed by the cursor adapter. With the filter on, the selection becomes
        // wifi_name=? AND hidden=0 AND (device_group='panel' OR device_group='unknown'); the
        // parentheses keep the OR inside the AND.
        String extraSelection = panelsOnly ? " AND (device_group='panel' OR device_group='unknown')" : "";

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), HdlContract.ComponentsTable.componentsUri,
                new String[] {"_id",
                "subnet_id", "device_id",
                "device_type", "remark",
                "device_type"},
                "wifi_name=? AND hidden=0" + extraSelection,
                new String[]{ssid != null ? ssid : ""}, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Retrieve selected component.
        Cursor c = adapter.getCursor();
        // Adapter rows match list positions, so the clicked position indexes the cursor; the ids
        // and type are read as ints here, while the binder reads them as strings.
        c.moveToPosition(position);
        int rowId = c.getInt(c.getColumnIndex("_id"));
        int subnetId = c.getInt(c.getColumnIndex("subnet_id"));
        int deviceId = c.getInt(c.getColumnIndex("device_id"));
        int deviceType = c.getInt(c.getColumnIndex("device_type"));
        String remark = c.getString(c.getColumnIndex("remark"));

        if (listener != null) {
            // The factory builds a protocol component from the row, and it is passed on with the
            // clicked view and the row's _id.
            HdlComponent component = ComponentFactory.createComponent(subnetId, deviceId,
                    deviceType, remark);
            listener.onComponentSelected(component, v, rowId);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.debug("onLoaderReset()");
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        adapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toggling the filter saves it, redraws the menu icon through onPrepareOptionsMenu, and
        // restarts loader 0 so onCreateLoader rebuilds the selection.
        if (id == R.id.action_filter) {
            // Flip the panel filter switch.
            panelsOnly = !panelsOnly;

            if (panelsOnly) {
                // Display only panels.
                Toast.makeText(getActivity(), "Only displaying panels.", Toast.LENGTH_SHORT).show();
            } else {
                // Display all types of components.
                Toast.makeText(getActivity(), "Showing all types of components.",
                        Toast.LENGTH_SHORT).show();
            }

            // Persist the setting.
            settings.setComponentFilterEnabled(panelsOnly);

            // Ensure that the icon is updated.
            getActivity().invalidateOptionsMenu();

            // Update components in list.
            getLoaderManager().restartLoader(0, null, this);


        }
        // The filter item also reaches the superclass, and its result is returned in every case.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        logger.debug("onPrepareOptionsMenu():" + panelsOnly);
        // Shows the filled icon while panels-only is on and the outline icon otherwise.
        menu.findItem(R.id.action_filter).setIcon(panelsOnly ? R.drawable.ic_filter_white_24dp :
                R.drawable.ic_filter_outline_white_24dp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onViewCreated restores this position whenever the key is present.
        if (selectedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", selectedPosition);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refresh display Device ID setting.
        displayDeviceId = settings.isDisplayDeviceIdEnabled();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null &&
                savedInstanceState.containsKey("activated_position")) {
            // This runs after super.onViewCreated, so getListView is available.
            setSelectedPosition(savedInstanceState.getInt("activated_position"));
        }

        // Set text to use when no components are found.
        setEmptyText("No components found. :-(\n\nPlease check that you are on a Wi-Fi with HDL Buspro components available.");
    }

    @Override
    public void onError(final Exception exception) {
        // Views may only be touched on the UI thread, so the snackbar is posted there;
        // LENGTH_INDEFINITE keeps it up until it is dismissed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(getActivity().findViewById(android.R.id.content),
                        exception.toString(), Snackbar.LENGTH_INDEFINITE).show();
            }
        });
    }

    // Component callbacks.
    public interface ComponentSelectedListener {

        /**
         * Callback for when an item has been selected.
         */
        void onComponentSelected(HdlComponent component, View view, int rowId);
    }
}
