/*
 * First step of adding a widget: a two-item dialog that opens SelectComponentDialogFragment with
 * either all components or the temperature list, passing on the network name it got through its
 * arguments. newIntance stores the name, onCreate reads it back, and the click listener forwards
 * it.
 */
package com.dalvivik.android.smarthome.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvivik.android.smarthome.R;

public class SelectWidgetTypeDialogFragment extends DialogFragment {
    /*
     * Param, used to know what network we should find components from
     */
    private String networkName;

    /**
     * Create a new intance of the dialog fragment
     */
    public static SelectWidgetTypeDialogFragment newIntance(String networkName) {
        // Arguments, unlike plain fields, are kept when the framework recreates the fragment.
        Bundle bundle = new Bundle();
        bundle.putString("networkName", networkName);

        SelectWidgetTypeDialogFragment instance = new SelectWidgetTypeDialogFragment();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without the key, networkName stays null, and the component dialog later binds that
            // as an empty string in its query.
            if (bundle.containsKey("networkName")) {
                networkName = bundle.getString("networkName");
            }
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Add widget")
                .setIcon(R.drawable.ic_add_black)
                .setItems(new String[] {
                        "Component shortcut",
                        "Temperature"
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // which is the tapped item's index in the array above: 0 opens the
                        // shortcut list and 1 the temperature list; the array has no other index.
                        switch (which) {
                            case 0:
                                SelectComponentDialogFragment.newAllComponentsIntance(networkName).show(getFragmentManager(), "type");
                                break;
                            case 1:
                                SelectComponentDialogFragment.newTemperatureComponentsIntance(networkName).show(getFragmentManager(), "type");
                                break;
                        }

                    }
                })
                .create();

    }
}
