/*
 * Shows one sensor's temperature for a component. A Timer asks the config cache to load the
 * temperature every 15 seconds while a service binding exists, and it passes this widget as the
 * listener. configLoaded accepts three value shapes, stores the reading and its timestamp, marks
 * whether the value changed, and asks WidgetManager to refresh. onBindViewHolder then shows the
 * value, switching between two update calls depending on the change flag, and tints it when the
 * data is over a minute old. Polling starts in the constructor and in onStart, and stops in
 * onStop.
 */
package com.dalvivik.android.smarthome.widget;

import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;

import lib.common.util.log.Logger;

import com.dalvivik.android.smarthome.adapter.WidgetAdapter;
import com.dalvivik.android.smarthome.fragment.HdlWidget;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;

import java.util.Timer;
import java.util.TimerTask;

@Keep
public class TemperatureWidget extends HdlWidget<WidgetAdapter.TemperatureViewHolder> implements ComponentConfigCache.ConfigLoadListener
{
    private static final Logger logger = Logger.getLogger(TemperatureWidget.class.getSimpleName(), Log.INFO);
    
    //To keep track of new values
    protected Integer temperature;
    /**
     * Set when a new reading differs from the last one; the next bind reads it to pick setText
     * over setCurrentText, then clears it.
     */
    protected boolean isTemperatureChange;
    /**
     * The config's "config_timestamp" at the last accepted reading, compared against
     * System.currentTimeMillis to detect stale data.
     */
    protected long dataTimestamp;
    protected Timer configRefreshTimer;
    
    @com.google.gson.annotations.Expose
    protected int sensorNo = -1;
    
    public TemperatureWidget(HdlComponent hdlComponent)
    {
        super(hdlComponent);

        startUpdatingConfig();
    }
    
    public TemperatureWidget(HdlComponent hdlComponent, int sensorNo)
    {
        // this(...) starts polling before sensorNo is assigned, but the task first runs a second
        // after scheduling and reads sensorNo only when it runs.
        this(hdlComponent);
        this.sensorNo = sensorNo;
    }
    
    @Override
    public void configLoaded(Config config, String configKey, ComponentConfigCache.ConfigLoadListener.ConfigSource configSource)
    {
        logger.info(name + "-configLoaded(config:" + config + ",key:" + configKey + ",configType:" + configSource);
        // A null key means the whole config was loaded, so both the temperature and the
        // sensor_status branches are tried.
        if (configKey == null || configKey.startsWith("temperature"))
        {
            // The entry is keyed by sensor number; for example, sensorNo 2 reads "temperature-2".
            Object[] value = (Object[])config.get("temperature-" + sensorNo);
            if (value != null)
            {
                if (value.length >= 3)
                {
                    // In this shape, value[0] holds the sensor number and value[2] the
                    // temperature. For example, [2, x, 23] with sensorNo 2 yields 23, while a
                    // different sensor number is ignored.
                    int sensorNoNew = (int)value[0];
                    if (sensorNoNew == sensorNo)
                    {
                        int temperatureNew = (int)value[2];
                        dataTimestamp = (long)config.get("config_timestamp");
                        // temperature is boxed, but comparing it with an int unboxes it, so this
                        // compares values rather than references.
                        if (temperature == null || temperature != temperatureNew)
                        {
                            isTemperatureChange = true;
                            temperature = temperatureNew;
                        }
                        // Notified even when the value is unchanged, so a fresh timestamp can
                        // clear the stale tint on the next bind.
                        WidgetManager.getInstance().notifyDataSetChanged();
                    }
                }
                else if (value.length == 2)
                {
                    int temperatureNew;
                    // In the two-element shape, the temperature may arrive as an Integer or as a
                    // Float; a Float is rounded, so 21.6 shows as 22.
                    if (value[1] instanceof Integer)
                    {
                        temperatureNew = (int)value[1];
                    }
                    else
                    {
                        temperatureNew = Math.round((float)value[1]);
                    }
                    dataTimestamp = (long)config.get("config_timestamp");
                    if (temperature == null || temperature != temperatureNew)
                    {
                        isTemperatureChange = true;
                        temperature = temperatureNew;
                    }
                    WidgetManager.getInstance().notifyDataSetChanged();
                }
            }
        }
        if (configKey == null || "sensor_status".equals(configKey))
        {
            Object[] value = (Object[])config.get("sensor_status");
            // In sensor_status, value[0] is an enabled flag and value[1] the temperature. A
            // disabled sensor leaves the previous reading and timestamp untouched.
            if (value != null && value.length >= 4)
            {
                boolean enabled = (boolean)value[0];
                if (enabled)
                {
                    int temperatureNew = (int)value[1];
                    
                    dataTimestamp = (long)config.get("config_timestamp");
                    
                    if (temperature == null || temperature != temperatureNew)
                    {
                        isTemperatureChange = true;
                        temperature = temperatureNew;
                    }
                    WidgetManager.getInstance().notifyDataSetChanged();
                }
            }
        }
    }
    
    @Override
    public void onStart()
    {
        logger.debug("onStart()");
        super.onStart();
        
        // Polling restarts every time the widget becomes visible again.
        startUpdatingConfig();
    }
    
    @Override
    public void onStop()
    {
        logger.debug("onStop()");
        super.onStop();
        
        // Cancelling here stops network polling while the widget is not shown.
        stopUpdatingConfig();
    }
    
    protected void startUpdatingConfig()
    {
        // A timer already running, e.g. the constructor's before onStart, is cancelled first, so
        // only one polls.
        stopUpdatingConfig();
        configRefreshTimer = new Timer();
        // The first load comes 1 second after scheduling, then one every 15 seconds at a fixed
        // rate.
        configRefreshTimer.scheduleAtFixedRate(new RefreshConfigTimerTask(), 1000, 1000 * 15);
    }
    
    protected void stopUpdatingConfig()
    {
        if (configRefreshTimer != null)
        {
            // Cancel stops future runs; a run already in progress still finishes.
            configRefreshTimer.cancel();
            configRefreshTimer = null;
        }
    }
    
    @Override
    public void onClick(FragmentManager fragmentManager, String pageTag)
    {
    }
    
    @Override
    public String toString()
    {
        return String.format("TemperatureWidget[name:%s]", name);
    }

    protected class RefreshConfigTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the Timer's own thread; a tick does nothing while no service binding is
            // available.
            HdlService.ServiceBinder hdlServiceInterface = WidgetManager.getInstance().getHdlServiceInterface();
            if (hdlServiceInterface != null)
            {
                ComponentConfigCache configLoader = WidgetManager.getInstance().getConfigLoader();
                configLoader.loadTemperatureFromNetwork(hdlComponent, TemperatureWidget.this, hdlServiceInterface, sensorNo);
            }
        }
    }

    @Override
    public void onBindViewHolder(WidgetAdapter.TemperatureViewHolder item)
    {
        item.text.setText(getName());
        if (temperature != null)
        {
            logger.verbose("configLoaded:" + System.currentTimeMillis() + "-" + dataTimestamp + "=" + (System.currentTimeMillis() - dataTimestamp) + "  " + name);
            // Data more than 60 seconds old counts as outdated. For example, a reading stamped 70
            // seconds ago, meaning about four missed 15-second polls, gets the yellow tint.
            final boolean isOutdated = (System.currentTimeMillis() - dataTimestamp) > 60000;

            if (isTemperatureChange)
            {
                isTemperatureChange = false;
                item.temperatureSwitcher.setText(temperature + "\u00B0C");
            }
            else
            {
                item.temperatureSwitcher.setCurrentText(temperature + "\u00B0C");
            }
            // The current view is read after the switch, so the colour is applied to the view now
            // showing the value.
            TextView currentView = (TextView) item.temperatureSwitcher.getCurrentView();
            currentView.setTextColor(isOutdated ? Color.parseColor("#F5FF90") : Color.WHITE);
        }
        else
        {
            // Before the first reading arrives, a dash placeholder is shown in place of a number.
            item.temperatureSwitcher.setCurrentText("- \u00B0C");
        }
    }
}
