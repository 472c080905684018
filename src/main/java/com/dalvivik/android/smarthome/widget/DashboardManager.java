package com.dalvivik.android.smarthome.widget;

import android.content.Context;

import c.a.b.f_2;
import c.a.b.g;
import c.a.b.j;
import c.a.b.k;
import c.a.b.l;
import c.a.b.r;
import c.a.b.s;
import c.b.a.c.a_2;

import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads and saves widget lists per wifi name and panel as JSON files in app-private storage. Each
 * list is cached in memory after the first read.
 */
public class DashboardManager
{
    /**
     * Files with another extension are never found, so changing it makes every dashboard start out
     * empty.
     */
    protected static final String DASHBOARD_FILE_EXTENSION = ".v5.dashboard";
    protected static DashboardManager dashboardManager;
    protected final f_2 gson;
    
    private static final a_2 logger = a_2.d(DashboardManager.class.getSimpleName(), 4);
    
    protected Map<String, List<Widget>> dashboards = new HashMap<>();
    
    protected Context context;
    
    protected DashboardManager(Context context)
    {
        // Holds the application context, so the singleton keeps no activity alive.
        this.context = context.getApplicationContext();
        g builder = new g();

        builder.c();
		// Routes Widget and HdlComponent fields through the marshal, so their concrete subclasses
		// survive a save and load.
		builder.d(Widget.class, new PropertyBasedInterfaceMarshal());
		builder.d(HdlComponent.class, new PropertyBasedInterfaceMarshal());

        
        gson = builder.b();
    }
    
    // Stores the concrete class name in the JSON so that the right class can be instantiated when reading it back
    public static class PropertyBasedInterfaceMarshal implements s<Object>, k<Object>
    {
        private static final String CLASS_META_KEY = "clazz";

        private static final a_2 logger = a_2.d(DashboardManager.class.getSimpleName(), 4);
        
        @Override
        public Object deserialize(c.a.b.l json, Type typeOfT, j context)
        {
            String className = json.e().v(CLASS_META_KEY).j();
            try
            {
                Object newObject = context.a(json, Class.forName(className));
                return newObject;
            }
            catch (ClassNotFoundException e)
            {
                // An unknown class name becomes a null element instead of failing the whole
                // dashboard.
                logger.c("Got ClassNotFoundException while trying to instantiate class [" + className + "]. Silently ignoring problem.", e);
                return null;
            }
        }
        
        @Override
        public c.a.b.l serialize(Object src, Type typeOfSrc, r context)
        {
            // Serialises with the runtime class so subclass fields are included, then adds the
            // class name under "clazz".
            c.a.b.l retValue = context.b(src, src.getClass());
            retValue.e().t(CLASS_META_KEY, src.getClass().getCanonicalName());
            return retValue;
        }
    }

    /**
     * Built on the first call. Later calls ignore their context argument.
     */
    public static DashboardManager getInstance(Context context)
    {
        if (dashboardManager == null)
        {
            dashboardManager = new DashboardManager(context);
        }
        return dashboardManager;
    }

    /**
     * MODE_PRIVATE replaces the whole file. Write failures are logged and not passed on, so the
     * caller cannot tell whether the save succeeded.
     */
    private void storeWidgets(String dashboardKey, List<Widget> widgets)
    {
        final String dashboardFilename = getDashboardFileName(dashboardKey);
        final Type listType = new c.a.b.z.a_2<List<Widget>>() {}.getType();
        final String json = gson.p(widgets, listType);
        try
        {
            logger.e("json:" + json);
            logger.a("Storing dashboardFilename:" + dashboardFilename);
            
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(dashboardFilename, Context.MODE_PRIVATE), "UTF-8"));
            bufferedWriter.write(json);
            bufferedWriter.flush();
            bufferedWriter.close();
        }
        catch (FileNotFoundException e)
        {
            logger.e("Got FileNotFoundException while trying to write file [" + dashboardFilename + "]. Not storing dashboard.");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    protected String getDashboardFileName(String dashboardKey)
    {
        // Slashes are stripped because openFileOutput rejects path separators, for example
        // "Home/Net-start" becomes "HomeNet-start.v5.dashboard". Keys differing only in slashes
        // therefore share a file.
        return dashboardKey.replaceAll("/", "") + DASHBOARD_FILE_EXTENSION;
    }
    
    /**
     * An empty start dashboard gets the two placeholder widgets. They go into the cached list
     * itself, so they are saved along with it.
     */
    public List<Widget> getStartDashboardWidgets(String wifiName)
    {
        List<Widget> widgets = getWidgets(wifiName, "start");
        
        logger.a("widgets:" + widgets);
        if (widgets.size() == 0)
        {
            widgets.add(new AddWidgetWidget());
            widgets.add(new WizardWidget());
        }
        return widgets;
    }
    
    public List<Widget> getWidgets(String wifiName, String panelKey)
    {
        // Example key: "MyWifi-start".
        String dashboardKey = wifiName + "-" + panelKey;
        if (dashboards.containsKey(dashboardKey))
        {
            // Returns the cached instance, so callers' edits are what storeDashboardWidgets
            // writes.
            return dashboards.get(dashboardKey);
        }
        else
        {
            String dashboardFilename = getDashboardFileName(dashboardKey);
            logger.a("Loading dashboardFilename:" + dashboardFilename);
            List<Widget> widgets;
            try
            {
				final FileInputStream inputStream = context.openFileInput(dashboardFilename);

				final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				final Type listType = new c.a.b.z.a_2<List<Widget>>() {}.getType();
				widgets = gson.i(bufferedReader, listType);
				logger.e("widgets:" + widgets);
				// An empty file parses to null and is treated as an empty dashboard.
				if (widgets == null)
                {
                    widgets = new ArrayList<>();
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file means the dashboard doesn't exist yet. The empty list is cached,
                // so the file is not looked up again.
                logger.e("Got FileNotFoundException while trying to read file [" + dashboardFilename + "]. Assuming dashboard doesn't exist. Returning empty widget list.");
                widgets = new ArrayList<>();
            }
            dashboards.put(dashboardKey, widgets);

            return widgets;
        }
    }
    
    /**
     * Writes every dashboard loaded in this process, changed or not.
     */
    public void storeDashboardWidgets()
    {
        Set<Map.Entry<String, List<Widget>>> entrySet = dashboards.entrySet();
        
        for (Map.Entry<String, List<Widget>> entry : entrySet)
        {
            storeWidgets(entry.getKey(), entry.getValue());
        }
    }
}
