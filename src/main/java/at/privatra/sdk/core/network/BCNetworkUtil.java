/*
 * Both checks read the active network from the connectivity service and treat a missing service or
 * no active network as not connected; isBadNetwork further limits a bad result to mobile
 * connections of the 2G subtypes.
 */
package at.privatra.sdk.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connectivity checks.
 */
public final class BCNetworkUtil {

	private BCNetworkUtil() {
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the service is unavailable; both callers then return false.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * True when a network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * True when the connected network is a slow (2G) mobile network.
	 */
	public static boolean isBadNetwork(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Wi-Fi or any other non-mobile connection never counts as bad.
		if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		// Newer or unknown subtypes, such as LTE, count as not bad.
		default:
			return false;
		}
	}
}
