package com.dalvivik.android.smarthome.widget;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;

import com.dalvivik.android.smarthome.adapter.WidgetAdapter;
import com.google.gson.annotations.Expose;

/**
 * Base of every dashboard card. Only the name is saved here; subclasses mark their own saved
 * fields with @Expose. Kept because DashboardManager saves the class names.
 */
@Keep
public abstract class Widget<T extends WidgetAdapter.TextViewHolder>
{
    @Expose
    protected String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public abstract void onBindViewHolder(T holder);

    /**
     * pageTag is the dashboard's network name.
     */
    public abstract void onClick(FragmentManager fragmentManager, String pageTag);

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void onRefresh()
    {
    }
}
