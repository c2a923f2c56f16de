package at.privatra.sdk.ui.presentation.viewservices.location;

import android.location.Location;

import kotlin.coroutines.Continuation;

/**
 * A service to provide basic location access.
 */
public interface LocationService {
    /**
     * Is the location service usable?
     * @return True, if the location service is usable.
     */
    boolean isLocationServiceEnabled();

    /**
     * Get the location.
     * @return The location result.
     */
    Object getLocation(Continuation<? super Location> cm);
}
