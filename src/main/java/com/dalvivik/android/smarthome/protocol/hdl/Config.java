/*
 * Serializable key-value map holding one component's settings, as cached and saved by
 * ComponentConfigCache, with the string constants naming its entries. Java serialization writes
 * only configMap, so every stored value must itself be serializable.
 */
package com.dalvivik.android.smarthome.protocol.hdl;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.HashMap;

@Keep
public class Config implements Serializable {

    /**
     * Changing this makes older saved files fail with InvalidClassException, which the loader
     * reports and treats as having no config.
     */
    private static final long serialVersionUID = -5910646785570564408L;
    /**
     * Static fields are not serialized, transient or not; the string values are what the map
     * stores, so changing one hides entries saved under the old string.
     */
    public static transient final String KEY_NUM_OF_BUTTONS = "num_of_buttons";
    public static transient final String KEY_PAGE_STATUS = "page_status";
    public static transient final String KEY_PAGE_STATUS_SINGLE_BUTTON = "page_status_single_button";
    public static transient final String KEY_SENSOR_STATUS = "sensor_status";
    public static transient final String KEY_KEY_MODES = "key_modes";
    public static transient final String KEY_KEY_MERGE = "key_merge";
    public static transient final String KEY_CHANNEL_REMARK = "channel_remark";
    public static transient final String KEY_DLP_FLOOR_HEATING = "dlp_floor_heating";
    public static transient final String KEY_COLOURS_OF_BUTTONS = "colours_of_buttons";
    public static transient final String KEY_DIMMER_CHANNEL_STATUS = "dimmer_channel_status";
    public static transient final String KEY_FLOOR_HEATING_CHANNEL = "floor_heating_channel";
    public static transient final String KEY_DIMMER_SINGLE_CHANNEL_STATUS = "dimmer_single_channel_status";
    public static transient final String KEY_TEMPERATURE = "temperature";
    public static transient final String KEY_DATE_TIME = "date_time";
    public static transient final String KEY_IMEI = "imei";
    public static transient final String KEY_SMS_MODULE_SIGNAL_STRENGTH = "signal_strength";
    public static transient final String KEY_SMS_SERVICE_CENTER = "smsc";
    public static transient final String KEY_SMS_COUNTRY_CODE = "country_code";
    public static transient final String KEY_SMS = "messsage";
    public static transient final String KEY_CONFIG_TIMESTAMP = "config_timestamp";
    public static transient final String KEY_IP_MODULE_CONFIG = "ip_module_config";
    public static transient final String KEY_IP_MODULE_LOGIN_CONFIG = "ip_module_login_config";
    public static transient final String KEY_IP_MODULE_ADDRESSES_CONFIG = "ip_module_addresses_config";

    protected HashMap<String, Object> configMap = new HashMap<>();

    /**
     * The cast is unchecked: a missing key yields null, and a value of another type fails with
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(final String key) {
        return (T) this.configMap.get(key);
    }

    /**
     * Replaces any value under the same key; HashMap also accepts a null value.
     */
    public void put(final String key, final Object value) {
        this.configMap.put(key, value);
    }

    @Override
    public String toString() {
        return "Config(" + configMap.toString() + ")";
    }

}
