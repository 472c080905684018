/*
 * Keeps one widget list per Wi-Fi name and panel in memory, reading each from a private JSON file
 * the first time it is asked for. storeDashboardWidgets writes every cached list back. Callers get
 * the cached list object itself, so changes they make to it are what the next store writes. Gson
 * serialises only @Expose fields, and it writes each Widget and HdlComponent with its concrete
 * class name, so that reading can rebuild the right subclass.
 */
package com.dalvivik.android.smarthome.widget;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import lib.common.util.log.Logger;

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

public class DashboardManager
{
    /**
     * Part of every dashboard file name; changing it means existing files are no longer found on
     * load.
     */
    protected static final String DASHBOARD_FILE_EXTENSION = ".v5.dashboard";
    /**
     * Created on the first getInstance call; context arguments passed to later calls are ignored.
     */
    protected static DashboardManager dashboardManager;
    protected final Gson gson;
    
    private static final Logger logger = Logger.getLogger(DashboardManager.class.getSimpleName(), Log.INFO);
    
    /**
     * Keyed by "wifiName-panelKey". Entries are added on load and never removed, so each one is
     * written again on every store.
     */
    protected Map<String, List<Widget>> dashboards = new HashMap<>();
    
    protected Context context;
    
    protected DashboardManager(Context context)
    {
        // Holding the application context keeps the long-lived singleton from retaining a
        // short-lived one.
        this.context = context.getApplicationContext();
        GsonBuilder builder = new GsonBuilder();

        builder.excludeFieldsWithoutExposeAnnotation();
		// The adapter is registered for the declared types Widget and HdlComponent. Fields and
		// list elements of those types therefore carry the class marker.
		builder.registerTypeAdapter(Widget.class, new PropertyBasedInterfaceMarshal());
		builder.registerTypeAdapter(HdlComponent.class, new PropertyBasedInterfaceMarshal());

        
        gson = builder.create();
    }
    
    // Stores the concrete class name in the JSON so that the right class can be instantiated when reading it back
    public static class PropertyBasedInterfaceMarshal implements JsonSerializer<Object>, JsonDeserializer<Object>
    {
        private static final String CLASS_META_KEY = "clazz";

        private static final Logger logger = Logger.getLogger(DashboardManager.class.getSimpleName(), Log.INFO);
        
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        {
            // Each object must carry the "clazz" key that serialize writes; the whole object is
            // then read as that concrete class.
            String className = json.getAsJsonObject().get(CLASS_META_KEY).getAsString();
            try
            {
                return context.deserialize(json, Class.forName(className));
            }
            catch (ClassNotFoundException e)
            {
                // An unknown class name becomes a null element in the loaded list rather than
                // failing the whole file.
                logger.warn("Got ClassNotFoundException while trying to instantiate class [" + className + "]. Silently ignoring problem.", e);
                return null;
            }
        }
        
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context)
        {
            // Serialising with the concrete runtime class rather than Widget or HdlComponent means
            // Gson does not route back into this adapter, so there is no recursion.
            JsonElement retValue = context.serialize(src, src.getClass());
            retValue.getAsJsonObject().addProperty(CLASS_META_KEY, src.getClass().getCanonicalName());
            return retValue;
        }
    }

    public static DashboardManager getInstance(Context context)
    {
        if (dashboardManager == null)
        {
            dashboardManager = new DashboardManager(context);
        }
        return dashboardManager;
    }

    private void storeWidgets(String dashboardKey, List<Widget> widgets)
    {
        final String dashboardFilename = getDashboardFileName(dashboardKey);
        final Type listType = new TypeToken<List<Widget>>() {}.getType();
        final String json = gson.toJson(widgets, listType);
        try
        {
            logger.info("json:" + json);
            logger.debug("Storing dashboardFilename:" + dashboardFilename);
            
            // MODE_PRIVATE replaces any existing file of that name with the new JSON.
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(dashboardFilename, Context.MODE_PRIVATE), "UTF-8"));
            bufferedWriter.write(json);
            bufferedWriter.flush();
            bufferedWriter.close();
        }
        catch (FileNotFoundException e)
        {
            logger.info("Got FileNotFoundException while trying to write file [" + dashboardFilename + "]. Not storing dashboard.");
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
        // Slashes are stripped because openFileOutput and openFileInput accept only plain file
        // names. For example, "Home/Net-start" becomes "HomeNet-start.v5.dashboard".
        return dashboardKey.replaceAll("/", "") + DASHBOARD_FILE_EXTENSION;
    }
    
    public List<Widget> getStartDashboardWidgets(String wifiName)
    {
        List<Widget> widgets = getWidgets(wifiName, "start");
        
        logger.debug("widgets:" + widgets);
        // The two seed widgets go into the cached list itself, so the next storeDashboardWidgets
        // call persists them.
        if (widgets.size() == 0)
        {
            widgets.add(new AddWidgetWidget());
            widgets.add(new WizardWidget());
        }
        return widgets;
    }
    
    public List<Widget> getWidgets(String wifiName, String panelKey)
    {
        // For example, Wi-Fi "MyNet" and panel "start" give the key "MyNet-start", which also
        // names the file.
        String dashboardKey = wifiName + "-" + panelKey;
        if (dashboards.containsKey(dashboardKey))
        {
            // Returns the same list instance every time, including an empty one, without touching
            // the file again.
            return dashboards.get(dashboardKey);
        }
        else
        {
            String dashboardFilename = getDashboardFileName(dashboardKey);
            logger.debug("Loading dashboardFilename:" + dashboardFilename);
            List<Widget> widgets;
            try
            {
				final FileInputStream inputStream = context.openFileInput(dashboardFilename);

				final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				final Type listType = new TypeToken<List<Widget>>() {}.getType();
				widgets = gson.fromJson(bufferedReader, listType);
				try
				{
					// Also closes the file stream beneath.
					bufferedReader.close();
				}
				catch (IOException e)
				{
					// The widgets are read already, so a failed close loses nothing.
				}
				logger.info("widgets:" + widgets);
				// Gson returns null for an empty file, so an empty list is substituted.
				if (widgets == null)
                {
                    widgets = new ArrayList<>();
                }
            }
            catch (FileNotFoundException e)
            {
                logger.info("Got FileNotFoundException while trying to read file [" + dashboardFilename + "]. Assuming dashboard doesn't exist. Returning empty widget list.");
                // A missing file is treated as an empty dashboard, and that empty list is cached
                // so later calls do not retry the file.
                widgets = new ArrayList<>();
            }
            // Cached in both the loaded and the empty case; from here on, the map entry is the
            // single source for this key.
            dashboards.put(dashboardKey, widgets);

            return widgets;
        }
    }
    
    public void storeDashboardWidgets()
    {
        // Every cached list is written, including ones that were only read and never changed.
        Set<Map.Entry<String, List<Widget>>> entrySet = dashboards.entrySet();
        
        for (Map.Entry<String, List<Widget>> entry : entrySet)
        {
            storeWidgets(entry.getKey(), entry.getValue());
        }
    }
}
