/*
 * Static helpers that fetch the connectivity and Wi-Fi system services and derive connection facts
 * from them. They tell whether the active network is Wi-Fi, Ethernet or VPN and connected, and
 * give a display name for it. Wi-Fi names come from the connection info's SSID with its quote
 * characters stripped. When a service or network info is missing, lookups return null or false. A
 * separate helper formats bytes as bracketed uppercase hex.
 */
package com.dalvivik.android.smarthome.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

@SuppressWarnings("deprecation")
public class NetworkUtils {
	public static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = getConnectivityManager(context);
		if (connectivityManager != null) {
			return connectivityManager.getActiveNetworkInfo();
		}
		return null;
	}

	public static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Wi-Fi networks are named by their SSID, and Ethernet and VPN get fixed labels. Any other
	 * type, or a null info, yields null.
	 */
	public static String getNetworkName(Context context, NetworkInfo networkInfo) {
		String networkName = null;
		if (networkInfo != null) {
			int networkType = networkInfo.getType();
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				networkName = getSsidName(getWifiInfo(context));
			} else if (networkType == ConnectivityManager.TYPE_ETHERNET) {
				networkName = "Ethernet";
			} else if (networkType == ConnectivityManager.TYPE_VPN) {
				networkName = "VPN";
			}
		}
		return networkName;
	}

	public static NetworkInfo getWifiNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = getConnectivityManager(context);
		if (connectivityManager != null) {
			return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		return null;
	}

	public static WifiInfo getWifiInfo(Context context) {
		WifiManager wifiManager = getWifiManager(context);
		if (wifiManager != null) {
			return wifiManager.getConnectionInfo();
		}
		return null;
	}

	public static WifiManager getWifiManager(Context context) {
		// The Wi-Fi service is fetched through the application context, so the manager is not tied
		// to a short-lived activity context.
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static String getWifiSsid(Context context) {
		NetworkInfo networkInfo = getWifiNetworkInfo(context);
		// Returns an SSID only while the Wi-Fi network is connected; otherwise it returns null.
		if (networkInfo != null && networkInfo.isConnected()) {
			return getSsidName(getWifiInfo(context));
		}
		return null;
	}

	public static String getSsidName(WifiInfo wifiInfo) {
		if (wifiInfo != null) {
			// SSIDs come back wrapped in double quotes, so "Home" becomes Home. Every quote is
			// removed, including any inside the name.
			return stripQuotes(wifiInfo.getSSID());
		}
		return null;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		return (isConnectedType(cm.getActiveNetworkInfo()));
	}

	public static boolean isConnectedType(NetworkInfo networkInfo) {
		boolean isConnectedType = false;
		// Only Wi-Fi, Ethernet and VPN pass on to the isConnected check. Mobile and all other
		// types count as not connected.
		if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET || networkInfo.getType() == ConnectivityManager.TYPE_VPN)) {
			isConnectedType = networkInfo.isConnected();
		}
		return isConnectedType;
	}

	public static String stripQuotes(String string) {
		if (string != null) {
			return string.replace("\"", "");
		}
		return null;
	}

	/**
	 * Each byte becomes two uppercase hex digits, separated by spaces; for example, {1, -1} gives
	 * [01 FF]. Masking with 0xff stops sign extension of negative bytes. An empty array gives [],
	 * and a null array throws.
	 */
	public static String toHexString(byte[] buffer) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		boolean first = true;
		for (byte b : buffer) {
			if (!first) {
				builder.append(" ");
			}
			builder.append(String.format("%02X", b & 0xff));
			first = false;
		}
		builder.append("]");
		return builder.toString();
	}
}
