/*
 * Reads the active network through ConnectivityManager. isConnected requires a network that is
 * both active and connected, and getConnectionType names the network's kind.
 */
package com.heyzap.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network can be active but still connecting, which gives false here.
		return info != null && info.isConnected();
	}

	/**
	 * The active network's kind: "wifi", "mobile", "other", or "none" without one.
	 */
	public static String getConnectionType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null) {
			return "none";
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return "wifi";
		case ConnectivityManager.TYPE_MOBILE:
			return "mobile";
		default:
			// Any other type, ethernet for example, is reported as "other".
			return "other";
		}
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
