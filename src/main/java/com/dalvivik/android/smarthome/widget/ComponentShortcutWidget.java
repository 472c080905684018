/*
 * A dashboard shortcut to one component. It shows the widget name and an icon chosen by device
 * type, and tapping it opens the component detail screen with the component's identity as extras.
 * Only the @Expose field here is written by DashboardManager's Gson, together with whatever the
 * base class exposes.
 */
package com.dalvivik.android.smarthome.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;

import lib.common.util.log.Logger;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.activity.ComponentDetailActivity;
import com.dalvivik.android.smarthome.adapter.WidgetAdapter;
import com.dalvivik.android.smarthome.fragment.HdlWidget;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

@Keep
public class ComponentShortcutWidget extends HdlWidget<WidgetAdapter.ComponentViewHolder>
{
    private static final Logger logger = Logger.getLogger(ComponentShortcutWidget.class.getSimpleName(), Log.INFO);

    @com.google.gson.annotations.Expose
    protected int databaseId;

    public ComponentShortcutWidget(HdlComponent hdlComponent, int databaseId)
    {
        super(hdlComponent);

        this.databaseId = databaseId;
    }

    @Override
    public void onClick(FragmentManager fragmentManager, String pageTag)
    {
        //Launch component detail screen when icon is clicked
        Intent intent = new Intent(WidgetManager.getInstance().getApplicationContext(), ComponentDetailActivity.class);
        intent.putExtra("database_id", databaseId);
        intent.putExtra("subnet_id", hdlComponent.getSubnet());
        intent.putExtra("device_id", hdlComponent.getDeviceId());
        intent.putExtra("device_type", hdlComponent.getDeviceType());
        intent.putExtra("remark", hdlComponent.getRemark());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WidgetManager.getInstance().getApplicationContext().startActivity(intent);
    }


    @Override
    public void onStart()
    {
        logger.debug("onStart()");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        logger.debug("onStop()");
        super.onStop();
    }

    @Override
    public String toString()
    {
        return "ComponentShortcutWidget{" +
        "databaseId=" + databaseId +
        ", hdlComponent=" + hdlComponent +
        ", name='" + name + '\'' +
        '}';
    }

    @Override
    public void onBindViewHolder(WidgetAdapter.ComponentViewHolder item)
    {
        item.text.setText(getName());
        Context context = WidgetManager.getInstance().getApplicationContext();
        Resources resources = context.getResources();
        try
        {
            // The drawable name is built from the device type; for example, type 5 looks up
            // "icon_details_device_type_5". If there is no such drawable, getIdentifier returns 0,
            // getDrawable(0) throws NotFoundException, and the catch below applies.
            Drawable icon = resources.getDrawable(resources.getIdentifier("icon_details_device_type_" + hdlComponent.getDeviceType(), "drawable", context.getPackageName()));
            item.icon.setImageDrawable(icon);
        }
        catch (Resources.NotFoundException e)
        {
            // Any device type without its own drawable falls back to the generic unknown-type
            // icon.
            item.icon.setImageDrawable(resources.getDrawable(R.drawable.icon_device_type_unknown));
        }
    }
}
