/*
 * A named group entry on the dashboard, shown as text with the default name "Group". A click only
 * records the fragment manager it was given.
 */
package com.dalvivik.android.smarthome.widget;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;

import com.dalvivik.android.smarthome.adapter.WidgetAdapter;

@Keep
public class DashboardWidget extends Widget
{
    private static final String TAG = DashboardWidget.class.getSimpleName();
    
    protected FragmentManager fragmentManager;

    public DashboardWidget()
    {
        // The naming dialog prefills this default name when it creates a dashboard widget.
        name = "Group";
    }

    @Override
    public void onBindViewHolder(WidgetAdapter.TextViewHolder item)
    {
        item.text.setText(getName());
    }

    @Override
    public void onClick(FragmentManager fragmentManager, String pageTag)
    {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public String toString()
    {
        return String.format("DashboardWidget[name:%s]", name);
    }
    
}
