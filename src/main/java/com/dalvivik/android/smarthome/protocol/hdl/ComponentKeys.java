package com.dalvivik.android.smarthome.protocol.hdl;

import android.content.Context;

import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.util.NetworkUtils;

/**
 * Keys for a component. The live key ("subnet-device") indexes the listener maps; the persistent
 * key adds the current network name and names the stored config and icon files, so it must stay a
 * valid file name. The device type is left out: a reply header and a stored row of one module give
 * the same key even when the user has picked another type for it.
 */
public class ComponentKeys {

    public static String getKey(HdlComponent component, boolean persistent, Context context) {
        final String key = component.getSubnet() + "-" + component.getDeviceId();
        if (!persistent) {
            return key;
        }
        final String networkName = NetworkUtils.getNetworkName(context, NetworkUtils.getActiveNetworkInfo(context));
        return String.valueOf(networkName).replaceAll("[^A-Za-z0-9_.]", "_") + "-" + key;
    }

    /**
     * A readable name for the operation code in bytes 21-22, or "unknown".
     */
    public static String getOperationDescription(byte[] bytes) {
        switch ((bytes[21] & 0xFF) << 8 | bytes[22] & 0xFF) {
            case 0x000E: return "search";
            case 0x000F: return "search reply";
            case 0x0031: return "set channel level";
            case 0x0032: return "channel level reply";
            case 0x0033: return "read channel levels";
            case 0x0034: return "channel levels";
            case 0x1604: case 0x1645: return "read sensor status";
            case 0x1605: case 0x1646: return "sensor status";
            case 0x1944: return "read heating";
            case 0x1945: return "heating";
            case 0x1946: return "set heating";
            case 0x1948: return "read temperature";
            case 0x1949: return "temperature";
            case 0x194C: return "read button icon";
            case 0x194D: return "button icon";
            case 0x196A: return "read key merge";
            case 0x196B: return "key merge";
            case 0x198C: return "read button colours";
            case 0x198D: return "button colours";
            case 0x1C00: return "read temperature sensor";
            case 0x1C01: return "temperature sensor";
            case 0x1C5C: return "set floor heating";
            case 0x1C5E: return "read floor heating";
            case 0x1C5F: return "floor heating";
            case 0x1D02: case 0xF00E: return "read remark";
            case 0x1D03: case 0xF00F: return "remark";
            case 0x3007: return "read login";
            case 0x3008: return "login";
            case 0x3009: return "read addresses";
            case 0xC04E: return "read SMS centre";
            case 0xC04F: return "SMS centre";
            case 0xC072: return "read country code";
            case 0xC073: return "country code";
            case 0xC090: return "read IMEI";
            case 0xC091: return "IMEI";
            case 0xC100: return "read SMS";
            case 0xC101: return "SMS";
            case 0xC102: return "read signal strength";
            case 0xC103: return "signal strength";
            case 0xDA00: return "read date and time";
            case 0xDA01: case 0xDA44: return "date and time";
            case 0xE008: return "read key modes";
            case 0xE009: return "key modes";
            case 0xE12C: return "read pages";
            case 0xE12D: return "pages";
            case 0xE14C: return "read key colours";
            case 0xE14D: return "key colours";
            case 0xE3D8: return "set key";
            case 0xE3DA: return "read key";
            case 0xE3DB: return "key";
            case 0xE3E0: return "curtain control";
            case 0xE3E5: return "temperature broadcast";
            case 0xF037: return "read network settings";
            case 0xF038: return "network settings";
            default: return "unknown";
        }
    }
}
