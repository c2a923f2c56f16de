/*
 * Resolves the location service from Koin and drives the system LocationManager through its
 * Robolectric shadow. The test toggles the GPS and network providers and reads
 * isLocationServiceEnabled after each change. It then runs the suspending one-shot getLocation
 * with runBlocking.
 */
package at.privatra.sdk.ui.presentation.viewservices

import android.content.Context
import android.location.LocationManager
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun locationNeedsGpsAndNetworkAndFallsBackToNoneWithoutPlayServices() {
        SdkStart.start()
        val context = KoinContext.getKoin().get<Context>()
        val locations = KoinContext.getKoin().get<LocationService>()
        val manager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // GPS alone is not enough: with the network provider off the check is false, and it turns
        // true only when both are on.
        assertFalse(locations.isLocationServiceEnabled)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertTrue(locations.isLocationServiceEnabled)

        // this host has no Google Play services: the one-shot location is none, at once
        assertNull(runBlocking { locations.getLocation() })
    }
}
