/*
 * Delivers a single location fix, or null, to a suspending caller by bridging a relay into a
 * coroutine. getLocation first subscribes to the relay with a 7-second timeout. It then pushes
 * null at once if Play services, a provider or coarse permission is missing; otherwise it asks the
 * fused client for its last location and, if none is cached, starts high-accuracy updates. The
 * shared callback forwards the first update, or null when availability is lost, and then
 * unregisters itself. Because the relay is a PublishRelay, only values pushed after that
 * subscription reach the caller.
 */
package at.privatra.sdk.ui.presentation.viewservices.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.extensions.isGooglePlayServicesAvailable
import at.privatra.sdk.ui.utils.rx.Nullable
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber
import com.jakewharton.rxrelay2.PublishRelay

internal class LocationServiceImpl(private val context: Context) : LocationService,
    LifecycleObserver {

    /**
     * Values are wrapped because RxJava 2 streams cannot carry null; Nullable(null) means no
     * location.
     */
    private val locationSubject: PublishRelay<Nullable<Location?>> =
        PublishRelay.create()

    /**
     * Asks for updates every 5 s, never faster than every 2 s, though the callback removes itself
     * after the first result.
     */
    private val locationRequest: LocationRequest = LocationRequest.create().apply {
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        interval = 5000
        fastestInterval = 2000
    }

    private val fusedLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            Timber.i("Location found: ${locationResult.lastLocation}")
            locationSubject.accept(Nullable(locationResult.lastLocation))
            // Unregistering after one result makes each request a one-shot.
            fusedLocationClient?.removeLocationUpdates(this)
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            if (locationAvailability.isLocationAvailable) {
                return
            }

            // Losing availability ends the request with a null result instead of waiting for the
            // timeout.
            fusedLocationClient?.removeLocationUpdates(this)
            locationSubject.accept(Nullable(null))
        }
    }

    private var fusedLocationClient: FusedLocationProviderClient? = null

    init {
        if (context.isGooglePlayServicesAvailable()) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        } else {
            // No subscriber exists yet during construction, so this value reaches no one;
            // getLocation repeats the Play services check itself.
            locationSubject.accept(Nullable(null))
        }
    }

    override fun isLocationServiceEnabled(): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Both the GPS and the network provider must be on; if either is off the result is false.
        return gpsEnabled && networkEnabled
    }

    /**
     * The subscription is made before anything is pushed because the relay does not replay. On
     * timeout the fallback source resumes the continuation with null itself and emits nothing, so
     * firstOrError never sees an item from it.
     */
    @SuppressLint("MissingPermission")
    override suspend fun getLocation(): Location? = suspendCoroutine { continuation ->
        // Without a location within 7 seconds the result is null
        locationSubject
            .timeout(7, TimeUnit.SECONDS, Observable.create<Nullable<Location?>> { continuation.resume(null) })
            .firstOrError()
            .subscribe { it ->
                continuation.resume(it.value)
            }

        // Only coarse permission is checked here, which is why the lint warning on the method is
        // suppressed.
        if (!context.isGooglePlayServicesAvailable()
            || !isLocationServiceEnabled()
            || ContextCompat.checkSelfPermission(
                this.context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            locationSubject.accept(Nullable(null))
        } else {
            // A successful task with a null location falls through to a fresh update request. A
            // failed task reaches no listener here, so the 7-second timeout supplies the null.
            fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
                if (location != null) {
                    locationSubject.accept(Nullable(location))
                } else {
                    // No last known location, so ask for a fresh one
                    fusedLocationClient?.requestLocationUpdates(
                        locationRequest,
                        fusedLocationCallback,
                        Looper.getMainLooper()
                    )
                }
            }
        }

    }
}
