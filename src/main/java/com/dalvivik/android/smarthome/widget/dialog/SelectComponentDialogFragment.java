/*
 * Lists the components stored for one network (matched on the wifi_name column), read from the
 * components content provider, and turns the chosen row into a widget-naming dialog. The static
 * factories put the network name and a list type into the arguments, onCreate reads them back, and
 * onCreateDialog runs the query, binds rows through a SimpleCursorAdapter with a custom ViewBinder
 * and builds the AlertDialog. The temperature type keeps only device types in
 * ComponentFactory.knownTypeIds and, for a TemperatureSensorComponent, asks for a sensor number
 * before naming. onDestroyView releases the adapter's cursor.
 */
package com.dalvivik.android.smarthome.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.TemperatureSensorComponent;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;
import com.dalvivik.android.smarthome.util2.StringUtils;
import com.dalvivik.android.smarthome.widget.AddWidgetWidget;

public class SelectComponentDialogFragment extends DialogFragment {
    // Gui
    protected SimpleCursorAdapter simpleCursorAdapter;

    // Components types, used to know what type of components we want
    protected static final int COMPONENTS_TYPE_ALL = 0;
    protected static final int COMPONENTS_TYPE_TEMPERATURE = 1;
    /**
     * Filled from the arguments in onCreate; stays COMPONENTS_TYPE_ALL when no arguments exist,
     * because int fields start at 0.
     */
    protected int componentsType;

    // Param, used to know what network we should find components from
    private String networkName;

    /**
     * The values travel in the fragment arguments, so onCreate can read them back even after the
     * framework recreates the fragment.
     */
    public static SelectComponentDialogFragment newAllComponentsIntance(String networkName) {
        Bundle bundle = new Bundle();
        bundle.putString("networkName", networkName);
        bundle.putInt("type",COMPONENTS_TYPE_ALL);

        SelectComponentDialogFragment instance = new SelectComponentDialogFragment();
        instance.setArguments(bundle);
        return instance;

    }

    public static SelectComponentDialogFragment newTemperatureComponentsIntance(String networkName) {
        Bundle bundle = new Bundle();
        bundle.putString("networkName", networkName);
        bundle.putInt("type",COMPONENTS_TYPE_TEMPERATURE);

        SelectComponentDialogFragment instance = new SelectComponentDialogFragment();
        instance.setArguments(bundle);
        return instance;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            networkName = bundle.getString("networkName");
            componentsType = bundle.getInt("type");
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Captured up front because the sensor chooser's listener runs after dismiss() below
            // has removed this fragment.
            final FragmentManager fragmentManager = getFragmentManager();

        ContentResolver contentResolver = getActivity().getContentResolver();


        String where;
        // Builds a quoted, comma-separated IN list from knownTypeIds; for ids 12 and 34 the loop
        // yields '12','34' and the clause ends with device_type IN ('12','34').
        if (componentsType == COMPONENTS_TYPE_TEMPERATURE) {
            String deviceTypeString = "";
            for (int i = 0; i < ComponentFactory.knownTypeIds.length; i++) {
                if (i > 0) {
                    deviceTypeString += ",";
                }
                deviceTypeString += "'" + ComponentFactory.knownTypeIds[i] + "'";
            }
            where =  "wifi_name=? AND hidden=0 AND device_type IN (" + deviceTypeString + ")";
        }else {
            where =  "wifi_name=? AND hidden=0";
        }
        // A null network name is bound as an empty string, because the ? placeholder needs a
        // value; only rows whose wifi_name equals the bound text match.
        String[] selectionArgs = new String[]{networkName != null ? networkName : ""};

        // No sort order is given, so rows come in the provider's default order; the returned
        // cursor goes to the adapter, which owns it from then on.
        Cursor cursor = contentResolver.query(HdlContract.ComponentsTable.componentsUri,
                new String[] {
                        "_id",
                        "subnet_id",
                        "device_id",
                        "device_type",
                        "remark",
                        "device_type"
                },
                where,
                selectionArgs,
                null);

        // Columns map to views by position: device_type feeds both the icon and the subtitle, and
        // device_id goes to the id view, which the ViewBinder leaves to default text binding. Flag
        // 0 registers no content observer, so the list shows the rows as they were when queried.
        simpleCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_component, cursor,
                new String[] {
                        "device_type",
                        "remark",
                        "device_type",
                        "device_id"
                },
                new int[] {
                        R.id.imageView_icon,
                        R.id.textView_title,
                        R.id.textView_subtitle,
                        R.id.textView_subnet_and_device_id}, 0);

        // Returning true means the view was bound here; false hands it to the adapter's default
        // binding.
        simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){

            public boolean setViewValue(View view, Cursor cursor,
                                        int columnIndex){

                // The drawable is looked up by name, so device type 5 gives icon_device_type_5;
                // getIdentifier returns 0 when no such drawable exists, and getDrawable(0) throws
                // NotFoundException, which selects the unknown icon.
                if (view.getId() == R.id.imageView_icon) {
                    // Fetch image name
                    String deviceType = cursor.getString(cursor.getColumnIndex("device_type"));

                    // Set image
                    try {
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(getResources().getIdentifier("icon_device_type_" + deviceType, "drawable", getActivity().getPackageName())));
                    } catch (Resources.NotFoundException e) {
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.icon_device_type_unknown));
                    }

                    return true;
                } else if (view.getId() == R.id.textView_title) {
                    // Title, show remark if it exists, else show device type
                    String title = cursor.getString(columnIndex);
                    // Without a remark, the title becomes the missing_remark text built from the
                    // type's display name, subnet id and device id; the name lookup falls back to
                    // unknown_device, the same way the icon does, when no device_type_ string
                    // resource exists.
                    if (StringUtils.isEmpty(title)) {
                        String deviceType = cursor.getString(cursor.getColumnIndex("device_type"));
                        String subnetId = cursor.getString(cursor.getColumnIndex("subnet_id"));
                        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));

                        String deviceTypeName = deviceType;
                        try {
                            deviceTypeName = getString(getResources().getIdentifier("device_type_" + deviceType, "string", getActivity().getPackageName()));
                        }catch (Resources.NotFoundException e) {
                            deviceTypeName = getString(R.string.unknown_device, deviceType);
                        }

                        ((TextView) view).setText(getString(R.string.missing_remark, deviceTypeName, subnetId, deviceId));
                    }else {
                        ((TextView) view).setText(title);
                        String deviceType = cursor.getString(cursor.getColumnIndex("device_type"));

                        Log.w("deviceType", "deviceType:" + deviceType);
                    }

                    return true;
                }else if (view.getId() == R.id.textView_subtitle) {
                    // Same name lookup as the title fallback: a device_type_<type> string if one
                    // exists, else unknown_device formatted with the raw type.
                    String deviceType = cursor.getString(columnIndex);
                    try {
                        ((TextView) view).setText(getString(getResources().getIdentifier("device_type_" + deviceType, "string", getActivity().getPackageName())));
                    }catch (Resources.NotFoundException e) {
                        ((TextView) view).setText(getString(R.string.unknown_device, deviceType));
                    }
                    return true;
                }

                // Only textView_subnet_and_device_id reaches here, so it shows the device_id
                // column as plain text.
                return false;
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle("Select component")
                .setIcon(R.drawable.ic_add_black)
                .setAdapter(simpleCursorAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int position) {

                        Cursor cursor = simpleCursorAdapter.getCursor();
                        // The item position equals the cursor row because the adapter is backed by
                        // this cursor.
                        cursor.moveToPosition(position);

                        // The row id is used only for shortcut widgets; the other columns are read
                        // as ints to rebuild the component.
                        int componentId = cursor.getInt(cursor.getColumnIndex("_id"));
                        final int subnetId = cursor.getInt(cursor.getColumnIndex("subnet_id"));
                        final int deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
                        final int deviceType = cursor.getInt(cursor.getColumnIndex("device_type"));
                        final String remark = cursor.getString(cursor.getColumnIndex("remark"));
                        // The component object serves only the instanceof check below; its fields
                        // are passed to the naming dialog separately.
                        final HdlComponent component = ComponentFactory.createComponent(subnetId, deviceId, deviceType, remark);



                        // Only a temperature-list pick that yields a TemperatureSensorComponent
                        // gets the four-sensor chooser; any other pick goes straight to naming.
                        if (componentsType == COMPONENTS_TYPE_TEMPERATURE && component instanceof TemperatureSensorComponent) {
                            // Show dialog to select what sensor to use as widget

                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Select sensor")
                                    .setIcon(R.drawable.ic_add_black)
                                    .setItems(new String[] {
                                            "Sensor 1",
                                            "Sensor 2",
                                            "Sensor 3",
                                            "Sensor 4"
                                    }, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Item indexes 0 to 3 become sensor numbers 1 to 4, so
                                            // picking Sensor 3 (which = 2) passes 3.
                                            DialogFragment dialogFragment = AddWidgetWidget.NamingDialogFragment.newInstance(subnetId, deviceId, deviceType, remark, "temperature", which + 1);
                                            dialogFragment.show(fragmentManager, "naming");
                                        }
                                    })
                                    .create()
                                    .show();

                        }
                        else {
                            // Ask for name
                            DialogFragment dialogFragment;
                            // A temperature-list component that is not a
                            // TemperatureSensorComponent uses sensor 1; shortcut widgets take the
                            // component's row id instead of a sensor number.
                            if (componentsType == COMPONENTS_TYPE_TEMPERATURE) {
                                dialogFragment = AddWidgetWidget.NamingDialogFragment.newInstance(subnetId, deviceId, deviceType, remark, "temperature", 1);
                            }else{
                                dialogFragment = AddWidgetWidget.NamingDialogFragment.newInstance(subnetId, deviceId, deviceType, remark, "shortcut", componentId);
                            }
                            dialogFragment.show(getFragmentManager(), "naming");
                        }

                        // Runs right after the next dialog is shown; the sensor chooser is a plain
                        // AlertDialog not owned by this fragment, so it stays open.
                        dismiss();
                    }
                })
                .create();




    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the query's cursor; each onCreateDialog makes a new one.
        if (simpleCursorAdapter != null) {
            simpleCursorAdapter.changeCursor(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
