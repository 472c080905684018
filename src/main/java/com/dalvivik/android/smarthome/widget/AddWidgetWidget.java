/*
 * A placeholder widget that shows its name and, when tapped, opens the widget-type selection
 * dialog for the given page. The nested naming dialog is created from Bundle arguments, so it can
 * be rebuilt from them. In onCreate it turns those arguments into a shortcut, temperature or
 * dashboard widget; when OK is tapped, it applies the typed name and passes the widget to
 * WidgetManager.
 */
package com.dalvivik.android.smarthome.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.adapter.WidgetAdapter;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.widget.dialog.SelectWidgetTypeDialogFragment;

@Keep
public class AddWidgetWidget extends Widget
{
    private static final String TAG = AddWidgetWidget.class.getSimpleName();

    protected FragmentManager fragmentManager;

    public AddWidgetWidget()
    {
        // This default label is what onBindViewHolder shows through getName.
        name = "Add widget";
    }

    @Override
    public void onBindViewHolder(WidgetAdapter.TextViewHolder item)
    {
        item.text.setText(getName());
    }

    @Override
    public void onClick(FragmentManager fragmentManager, String pageTag)
    {
        // The page tag is passed on so the selection dialog knows which page the new widget is
        // meant for.
        SelectWidgetTypeDialogFragment dialogFragment = SelectWidgetTypeDialogFragment.newIntance(pageTag);
        dialogFragment.show(fragmentManager, "onClick");
        this.fragmentManager = fragmentManager;
    }

    @Override
    public String toString()
    {
        return String.format("AddWidget[name:%s]", name);
    }

    public static class NamingDialogFragment extends DialogFragment
    {
        /**
         * Built in onCreate from the arguments; it stays null when widgetType matches none of the
         * three known types.
         */
        protected Widget widget;
        protected HdlComponent hdlComponent;

        /**
         * A public no-argument constructor lets the framework re-create the fragment, which is why
         * the data travels in arguments rather than constructor parameters.
         */
        public NamingDialogFragment()
        {
        }

        /**
         * No component keys are put in the arguments, so onCreate skips creating a component for
         * this variant.
         */
        public static NamingDialogFragment newDashboardWidgetInstance()
        {
            Bundle arguments = new Bundle();
            arguments.putString("widgetType", "dashboard");

            NamingDialogFragment fragment = new NamingDialogFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        /**
         * extras is passed straight to the widget constructor. For "shortcut" it becomes the
         * database id, and for "temperature" it becomes the sensor number.
         */
        public static NamingDialogFragment newInstance(int subnetId, int deviceId, int deviceType, String remark, String widgetType, int extras)
        {
            Bundle arguments = new Bundle();
            arguments.putInt("subnetId", subnetId);
            arguments.putInt("deviceId", deviceId);
            arguments.putInt("deviceType", deviceType);
            arguments.putString("widgetType", widgetType);
            arguments.putString("remark", remark);
            arguments.putInt("extras", extras);

            NamingDialogFragment fragment = new NamingDialogFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            Bundle arguments = getArguments();
            String widgetType = arguments.getString("widgetType");
            // Bundle.getInt returns 0 when the key is absent, as it is for the dashboard variant.
            int extras = arguments.getInt("extras");
            // Any type other than "dashboard", including unrecognised ones, gets a component built
            // from the subnet, device, type and remark arguments.
            if (!"dashboard".equals(widgetType))
            {
                hdlComponent = ComponentFactory.createComponent(arguments.getInt("subnetId"),
                    arguments.getInt("deviceId"),
                    arguments.getInt("deviceType"),
                    arguments.getString("remark"));
            }


            if ("shortcut".equals(widgetType))
            {
                widget = new ComponentShortcutWidget(hdlComponent, extras);
            }
            else if ("temperature".equals(widgetType))
            {
                widget = new TemperatureWidget(hdlComponent, extras);
            }
            else if ("dashboard".equals(widgetType))
            {
                widget = new DashboardWidget();
            }

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_name_widget, null, false);
            final EditText editText = view.findViewById(R.id.editText_name);
            // Prefill order: the component's remark if there is one, otherwise the dashboard
            // widget's default name "Group"; in any other case the field starts empty.
            if (hdlComponent != null)
            {
                editText.setText(hdlComponent.getRemark());
            }
            else
            {
                if (widget instanceof DashboardWidget)
                {
                    editText.setText(widget.getName());
                }
            }
            // Places the cursor after the prefilled text so typing appends to it.
            editText.setSelection(editText.getText().length());
            return new AlertDialog.Builder(getActivity())
            .setTitle("Name widget")
            .setIcon(R.drawable.ic_add_black)
            .setView(view)
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The typed name replaces the default or remark before the widget is handed to
                    // WidgetManager.
                    widget.setName(editText.getText().toString());
                    WidgetManager.getInstance().addWidget(widget);
                    dialog.dismiss();
                }
            })
            .create();

        }
    }
}
