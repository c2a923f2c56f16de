package dk.oblarel.privatra.util;

import android.content.Context;
import android.location.LocationManager;

/**
 * The {@link BCLocationUtil} is a helper class for location related things.
 */
public class BCLocationUtil {

    /**
     * Checks if both the GPS and the network location provider are enabled.
     *
     * @param context Can be Activity, Application or Service context
     * @return {@code true} if both location providers are enabled.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service is treated as disabled.
        if (locationManager == null) {
            return false;
        }

        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Both providers must be on; if either GPS or network is off the result is false.
        return isGpsEnabled && isNetworkEnabled;
    }

}
