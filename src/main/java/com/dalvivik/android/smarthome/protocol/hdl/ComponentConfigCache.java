/*
 * Caches one Config map per component in memory, backs it with serialized files and refreshes it
 * from the HDL service. loadConfig answers from memory first; otherwise ConfigLoadTask reads the
 * file in the background, and the network is asked when the caller wants it or nothing was found.
 * Network answers come back through onValueChanged, which updates the shared configs map, notifies
 * the listeners in callbacks and schedules a delayed ConfigWriteTask for each config key. Configs
 * and files are keyed by ComponentKeys.getKey with true, while callbacks use the key made with
 * false.
 */
package com.dalvivik.android.smarthome.protocol.hdl;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.ValueListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lib.common.util.log.Logger;
import lib.common.util.crash.CrashReporter;

public class ComponentConfigCache implements ValueListener {

    /**
     * Static, so it needs only the key, config and context passed in; ConfigSaveScheduler starts
     * it from a timer.
     */
    public static class ConfigWriteTask extends AsyncTask<Void, Void, Void> {

        protected String fileKey;
        protected Config config;
        protected Context context;

        public ConfigWriteTask(final String fileKey, final Config config, final Context context) {
            this.fileKey = fileKey;
            this.config = config;
            this.context = context;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            final File filesDir = context.getFilesDir();

            final File configDir = new File(filesDir, "config");

            // Creates the directory whose existence ConfigLoadTask checks before it attempts any
            // read.
            if (!configDir.exists()) {
                configDir.mkdir();
            }

            final String filename = fileKey + ".config";

            try {
                // MODE_PRIVATE replaces any earlier file with this name, so each write stores the
                // whole current map.
                final FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                // The inner finally closes fos even when creating the object stream or writeObject
                // throws; a map value that isn't Serializable fails here as an IOException.
                try {
                    final ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(config);
                    oos.close();
                } finally {
                    fos.close();
                }

                LOG.debug("Wrote config [" + config + "] to file [" + filename + "].");
            } catch (final FileNotFoundException e) {
                LOG.warn("Got FileNotFoundException while trying to write config file [" + filename + "].", e);
                CrashReporter.report(e);
            } catch (final IOException e) {
                LOG.error("Got IOException while trying to write config file [" + filename + "].", e);
                CrashReporter.report(e);
            }

            return null;
        }
    }

    /**
     * Inner class: it uses the outer cache's context and stores what it loads in the outer configs
     * map. doInBackground returns the config or null, and onPostExecute then runs on the main
     * thread with that result.
     */
    public class ConfigLoadTask extends AsyncTask<Void, Void, Config> {

        protected HdlComponent component;
        protected ConfigLoadListener listener;
        protected boolean requestNetwork;
        protected HdlService.ServiceBinder service;

        public ConfigLoadTask(final HdlComponent component, final ConfigLoadListener listener, final boolean requestNetwork, final HdlService.ServiceBinder service) {
            this.component = component;
            this.listener = listener;
            this.requestNetwork = requestNetwork;
            this.service = service;
        }

        @Override
        protected Config doInBackground(final Void... params) {
            final File configDirectory = new File(context.getFilesDir(), "config");

            // Without the directory the read is skipped, and the null result makes onPostExecute
            // ask the network.
            if (!configDirectory.exists() || !configDirectory.isDirectory()) {
                LOG.warn("Config directory [" + configDirectory + "] doesn't exist. Unable to load component config from disk.");

                return null;
            }

            final String key = ComponentKeys.getKey(component, true, context);
            final String filename = key + ".config";

            FileInputStream fis = null;
            ObjectInputStream ois = null;

            try {
                fis = context.openFileInput(filename);
                ois = new ObjectInputStream(fis);
                final Object obj = ois.readObject();
                // Anything other than a Config, null included, falls through to the final return
                // null.
                if ((obj == null) || !(obj instanceof Config)) {
                    LOG.info("Didn't get back a config object when reading config file [" + filename + "].");
                } else {
                    final Config config = (Config) obj;

                    // Filling the shared map here lets the next loadConfig for this component be
                    // answered from MEMORY without another disk read.
                    ComponentConfigCache.this.configs.put(key, config);

                    LOG.debug("Config file [" + filename + "] successfully read.");

                    return config;
                }
            } catch (final FileNotFoundException e) {
                LOG.warn("Config file [" + filename + "] doesn't exist. Unable to load component config from disk.");
            } catch (final StreamCorruptedException e) {
                LOG.info("Got StreamCorruptedException while trying to read config file [" + filename + "].");
                CrashReporter.report(e);
            } catch (final InvalidClassException e) {
                LOG.error("Got InvalidClassException while trying to read config file [" + filename + "]. Probably an old save of the config with different serialVersionUID. ", e);
                CrashReporter.report(e);
            } catch (final IOException e) {
                LOG.info("Got IOException while trying to read config file [" + filename + "].");
                CrashReporter.report(e);
            } catch (final ClassNotFoundException e) {
                LOG.info("Got ClassNotFoundException while trying to read config file [" + filename + "].");
                CrashReporter.report(e);
            } finally {
                // Closing ois closes fis; fis alone is open when the stream header can't be read.
                final Closeable stream = ois != null ? ois : fis;
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (final IOException e) {
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Config config) {
            if (config != null) {
                if (this.listener != null) {
                    this.listener.configLoaded(config, null, ConfigLoadListener.ConfigSource.DISK);
                }
            }

            if (this.requestNetwork || (config == null)) {
                requestNetworkConfig(this.component, this.listener, this.service);
            }
        }
    }

    /**
     * TimerTask that hands a delayed save to ConfigWriteTask; onValueChanged subclasses it to stop
     * its timer once the write has started.
     */
    public static class ConfigSaveScheduler extends TimerTask {

        protected String configKey;
        protected Config config;
        protected Context context;

        public ConfigSaveScheduler(final String configKey, final Config config, final Context context) {
            this.configKey = configKey;
            this.config = config;
            this.context = context;
        }

        @Override
        public void run() {
            new ConfigWriteTask(this.configKey, this.config, context).execute();
        }

    }

    protected static ComponentConfigCache instance;

    /**
     * Lazily creates a single cache; the context given on the first call is kept by that instance
     * and used for every later caller.
     */
    public static ComponentConfigCache getInstance(final Context context) {
        if (instance == null) {
            instance = new ComponentConfigCache(context);
        }

        return instance;
    }

    private static final Logger LOG = Logger.getLogger(ComponentConfigCache.class.getSimpleName(), Log.INFO);

    // Filled by disk loads in the background and by network values on the service's thread
    protected Map<String, Config> configs = Collections.synchronizedMap(new HashMap<String, Config>());
    /**
     * Listener lists keyed by the callback key; a listener stays until removeCallback, and an
     * emptied list stays in the map.
     */
    protected Map<String, List<ConfigLoadListener>> callbacks = new HashMap<String, List<ConfigLoadListener>>();
    protected final Context context;

    /**
     * One pending save Timer per config key, so a newer change can cancel the older save.
     */
    protected Map<String, Timer> saveTimers = new HashMap<String, Timer>();

    protected ComponentConfigCache(final Context context) {
        this.context = context;
    }

    /**
     * Adds the listener at most once per key, since contains() finds an equal listener already on
     * the list.
     */
    public void addCallback(final HdlComponent component, final ConfigLoadListener callback) {
        final String key = ComponentKeys.getKey(component, false, this.context);

        List<ConfigLoadListener> callbacks = this.callbacks.get(key);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            this.callbacks.put(key, callbacks);
        }

        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Returns the cached config or null; with create true it stores and returns an empty Config
     * that the caller then fills in place.
     */
    protected Config getConfig(final HdlComponent component, final boolean create) {
        final String key = ComponentKeys.getKey(component, true, this.context);
        Config config = this.configs.get(key);

        if (create && (config == null)) {
            config = new Config();
            this.configs.put(key, config);
        }

        return config;
    }

    /**
     * A memory hit is delivered at once as MEMORY, and the network is asked only when
     * requestNetwork is true. A miss starts ConfigLoadTask, which decides about the network itself
     * after the disk read. An exception thrown by the listener is reported and does not stop the
     * network request.
     */
    public void loadConfig(final HdlComponent component, final ConfigLoadListener listener, final boolean requestNetwork, final HdlService.ServiceBinder service) {
        Config config = getConfig(component, false);

        if (config != null) {
            if (listener != null) {
                try {
                    listener.configLoaded(config, null, ConfigLoadListener.ConfigSource.MEMORY);
                } catch (final Exception e) {
                    CrashReporter.report(e);
                    CrashReporter.report(e);
                }
            }

            if (requestNetwork) {
                requestNetworkConfig(component, listener, service);
            }
        }

        if (config == null) {
            new ConfigLoadTask(component, listener, requestNetwork, service).execute();
        }
    }

    public void loadTemperatureFromNetwork(final HdlComponent component, final ConfigLoadListener listener, final HdlService.ServiceBinder service, final int channel) {
        LOG.debug("loadTemperatureFromNetwork()");

        // The listener is registered for network values only; loadConfig gets a null listener, so
        // it sends no MEMORY or DISK callback but still reads the file into memory when nothing is
        // cached, and ConfigLoadTask sends a status request if no file is found.
        addCallback(component, listener);

        loadConfig(component, null, false, service);

        // The reading arrives through onValueChanged, because this cache is passed as the value
        // listener.
        service.requestTemperature(component, this, channel);
    }

    @Override
    public void onValueChanged(final HdlComponent component, final String key, final Object value) {
        LOG.info("onStatusUpdated(comp:" + component + ",key:" + key + ",value:" + value);

        final Config config = getConfig(component, true);

        config.put(Config.KEY_CONFIG_TIMESTAMP, System.currentTimeMillis());

        config.put(key, value);

        final List<ConfigLoadListener> callbacks = this.callbacks.get(ComponentKeys.getKey(component, false, this.context));

        if (callbacks != null) {
            try {
                for (final ConfigLoadListener callback : callbacks) {
                    callback.configLoaded(config, key, ConfigLoadListener.ConfigSource.NETWORK);
                }
            } catch (final ConcurrentModificationException e) {
                LOG.error("Got ConcurrentModificationException while trying to get next config callback.", e);
                CrashReporter.report(e);
            }
        }

        // Delay saving to disk; a newer change cancels the pending save
        final String configKey = ComponentKeys.getKey(component, true, this.context);

        // Example: values at 0 s and 4 s each schedule a save 10000 ms ahead; the second put
        // returns the first timer, which is cancelled, so one write happens at 14 s, holding both
        // values from the shared Config instance.
        final Timer timer = new Timer();
        timer.schedule(new ConfigSaveScheduler(configKey, config, this.context) {
            @Override
            public void run() {
                super.run();
                // The timer serves this one write: end its thread once the write has started.
                timer.cancel();
            }
        }, 10000);
        final Timer previousTimer = this.saveTimers.put(configKey, timer);
        if (previousTimer != null) {
            previousTimer.cancel();
        }
    }

    public void removeCallback(final HdlComponent component, final ConfigLoadListener callback) {
        final String key = ComponentKeys.getKey(component, false, this.context);

        final List<ConfigLoadListener> callbacks = this.callbacks.get(key);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    /**
     * Registers the listener when one is given and asks the service for the component's status;
     * each value it returns comes in through onValueChanged.
     */
    public void requestNetworkConfig(final HdlComponent component, final ConfigLoadListener listener, final HdlService.ServiceBinder service) {
        if (listener != null) {
            addCallback(component, listener);
        }
        service.requestStatus(component, this);
    }


    /**
     * key is null for MEMORY and DISK loads and names the changed entry for NETWORK updates.
     */
    public interface ConfigLoadListener {

        public static enum ConfigSource {NETWORK, MEMORY, DISK}

        public void configLoaded(Config config, String key, ConfigSource source);

    }

}
