/*
 * Reports whether the device's active network is Wi-Fi, cellular or neither. From API 23 it reads
 * the transport flags of the active network's capabilities; below that it reads the type of the
 * active NetworkInfo. Any other transport is reported as not connected.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.elvotia.app.MainApplication;

public class NetworkUtil {

	public enum ConnectionStatus {
		TYPE_NOT_CONNECTED, TYPE_MOBILE, TYPE_WIFI
	}

	public static ConnectionStatus getConnectionType(Context context) {

		ConnectionStatus result = ConnectionStatus.TYPE_NOT_CONNECTED;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (connectivityManager != null) {
				NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
				if (capabilities != null) {
					// Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports
					// is reported as Wi-Fi.
					if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
						return ConnectionStatus.TYPE_WIFI;
					} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
						return ConnectionStatus.TYPE_MOBILE;
					}
				}
			}
		} else {
			if (connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager
						.getActiveNetworkInfo();

				if (networkInfo != null) {
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

						result = ConnectionStatus.TYPE_WIFI;

					} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

						result = ConnectionStatus.TYPE_MOBILE;
					}
				}
			}
		}
		return result;
	}

	public static boolean isNetworkAvailable() {
		// Uses the application context, so it can be called without an Activity.
		return getConnectionType(MainApplication.Companion.getAppContext()) != ConnectionStatus.TYPE_NOT_CONNECTED;
	}

}
