/*
 * Singleton that holds the dashboard's widget list with shared dependencies (the HDL service
 * binder, the component config cache and the application context) and passes lifecycle calls on to
 * each widget. Callers wire it up through the setters and then add widgets, which go to the front
 * of the list and trigger an adapter refresh posted through a Handler. onStart and onStop forward
 * to each non-null widget, logging and reporting any exception instead of throwing it.
 */
package com.dalvivik.android.smarthome.widget;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import lib.common.util.log.Logger;
import lib.common.util.crash.CrashReporter;

import com.dalvivik.android.smarthome.adapter.WidgetAdapter;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;

import java.util.ArrayList;
import java.util.List;

public class WidgetManager {
    private static final Logger logger = Logger.getLogger(WidgetManager.class.getSimpleName(), Log.INFO);

    /**
     * Created lazily by getInstance; the protected constructor also lets subclasses build one.
     */
    protected static WidgetManager widgetManager;

    protected HdlService.ServiceBinder hdlServiceInterface;
    protected ComponentConfigCache configLoader;
    protected List<Widget> widgets = new ArrayList<>();

    private Context context;
    private WidgetAdapter recyclerViewAdapter;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the manager.
     */
    protected Handler handler = new Handler();

    protected WidgetManager() {
    }

    public static WidgetManager getInstance() {
        if (widgetManager == null) {
            widgetManager = new WidgetManager();
        }
        return widgetManager;
    }

    public HdlService.ServiceBinder getHdlServiceInterface() {
        return hdlServiceInterface;
    }

    public void setHdlServiceInterface(HdlService.ServiceBinder hdlServiceInterface) {
        this.hdlServiceInterface = hdlServiceInterface;
    }

    public ComponentConfigCache getConfigLoader() {
        return configLoader;
    }

    public void setConfigLoader(ComponentConfigCache configLoader) {
        this.configLoader = configLoader;
    }

    public Context getApplicationContext() {
        return context;
    }

    public void setContext(Context context) {
        // Keeps the application context instead of the given one, so this long-lived singleton
        // holds on to no Activity.
        this.context = context.getApplicationContext();
    }

    public void setRecyclerViewAdapter(WidgetAdapter recyclerViewAdapter) {
        this.recyclerViewAdapter = recyclerViewAdapter;
    }

    public List<Widget> getWidgets() {
        return this.widgets;
    }

    public void setWidgets(List<Widget> widgets) {
        this.widgets = widgets;
    }

    public void addWidget(Widget widget) {
        // Index 0 puts the newest widget first in the list the adapter shows.
        widgets.add(0, widget);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // The adapter update is posted rather than run inline, so it happens later on the
        // handler's thread; if no adapter is set by then, nothing happens.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerViewAdapter != null)
                    recyclerViewAdapter.notifyDataSetChanged();
            }
        });
    }

    public void forceRefresh() {
        if (widgets != null) {
            for (Widget widget : widgets) {
                if (widget == null)
                    continue;
                widget.onRefresh();
            }
        }
    }

    public void onStart() {
        if (widgets != null) {
            // A throw from one widget ends the loop, so the widgets after it are not started; the
            // exception is logged and reported instead of propagating, unlike in forceRefresh.
            try {

                for (Widget widget : widgets) {
                    if (widget == null)
                        continue;
                    widget.onStart();
                }

            }catch (Exception e) {
                logger.error("Got exception while trying to start widgets. Dashboard is probably broken for user.", e);
                CrashReporter.report(e);
            }
        }
    }

    public void onStop() {
        if (widgets != null) {
            try {

                for (Widget widget : widgets) {
                    if (widget == null)
                        continue;
                    widget.onStop();
                }

            }catch (Exception e) {
                logger.error("Got exception while trying to stop widgets. Dashboard is probably broken for user.", e);
                CrashReporter.report(e);
            }
        }
    }
}
