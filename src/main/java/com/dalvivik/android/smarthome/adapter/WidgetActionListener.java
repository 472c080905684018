package com.dalvivik.android.smarthome.adapter;

import android.view.MenuItem;

/**
 * Receives a widget menu choice plus the widget's position, and returns whether the action was
 * handled.
 */
public interface WidgetActionListener {
    public boolean onWidgetAction(MenuItem menuItem, Object position);
}
