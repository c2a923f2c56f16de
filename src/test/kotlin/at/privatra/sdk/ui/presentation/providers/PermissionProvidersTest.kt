/*
 * Builds a screen the way the SDK's screens are wired: a plain fragment, with a permission service
 * and a message service resolved from Koin for it. Each service is subscribed to a request channel
 * that the test keeps. The providers under test get the activity and these two channels, so their
 * requests reach the services, which show explanation dialogs as child fragments of the screen.
 * tap() finds the one open dialog and clicks a button by its text; the tests then drive the
 * system's permission answer or the Bluetooth state through Robolectric shadows.
 */
package at.privatra.sdk.ui.presentation.providers

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.models.BCUiBluetoothNotAvailableError
import at.privatra.sdk.ui.features.provider.BCUiBluetoothProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCameraProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiLocationProviderImpl
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The permission providers on a screen with its permission and message services, as the screens
 * wire them: the explanation dialog first, then the system's request.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionProvidersTest {

    @After
    fun stopSdk() = SdkStart.stop()

    private lateinit var activity: FragmentActivity
    private lateinit var screen: Fragment
    /**
     * one test reuses the same two channels across startScreen calls; each call subscribes newly
     * resolved services to them.
     */
    private val permissionRequests = ViewRequestImpl<PermissionRequest>()
    private val messageRequests = ViewRequestImpl<MessageRequest>()

    private fun startScreen(config: BCUiConfig = BCUiConfig(BCUiEnvironment.STAGING)) {
        // stopping before starting lets one test restart the SDK with another configuration;
        // stopSdk still runs after each test.
        SdkStart.stop()
        SdkStart.start(config)
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        screen = Fragment()
        val koin = KoinContext.getKoin()
        // the fragment is passed as the Koin parameter before it is added, so both services are
        // bound to this screen.
        val permissions = koin.get<PermissionService> { parametersOf(screen) }
        val messages = koin.get<MessageService> { parametersOf(screen) }
        // added with only a tag and no container, so the fragment has no view; the dialogs go into
        // its child fragment manager.
        activity.supportFragmentManager.beginTransaction().add(screen, "screen").commitNow()
        permissions.subscribePermissionRequest(permissionRequests)
        messages.subscribeMessageRequests(messageRequests)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(text: String) {
        // single fails if no dialog fragment or more than one is open, and the cast requires a
        // platform AlertDialog.
        val dialog = screen.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        val found = arrayListOf<View>()
        dialog.window!!.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        (found.single() as Button).performClick()
        idle()
    }

    @Test
    fun theCameraIsExplainedThenAskedForAndTheGrantReachesTheCaller() {
        startScreen()
        val outcome = mutableListOf<String>()
        BCUiCameraProviderImpl(activity, permissionRequests, messageRequests)
            .requestCameraPermission({ outcome += "granted" }, { outcome += "error" })
        idle()
        // nothing asked yet: the explanation comes first
        assertEquals(null, shadowOf(activity).lastRequestedPermission)

        // Continue closes the explanation, and only then does the provider ask the system for the
        // camera.
        tap("Continue")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // the grant is set on the application as well as passed in the result array, so the result
        // and the permission state agree.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(listOf("granted"), outcome)
    }

    @Test
    fun aLocationIsTheConfiguredDefaultWhenForcedOrWhenThePermissionIsRefused() {
        val home = Location("config").apply { latitude = 55.68; longitude = 12.57 }
        startScreen(BCUiConfig(BCUiEnvironment.STAGING, defaultLocation = home, forceDefaultLocation = true))
        val locations = BCUiLocationProviderImpl(activity, permissionRequests, messageRequests)
        val found = mutableListOf<Any>()
        // both callbacks add to the same list, so the check shows which callback ran and with
        // what. When forced, the default arrives at once, with no dialog and no idle.
        locations.getLocation({ found += it }, { found += it }, true)
        assertEquals(listOf<Any>(home), found)

        // not forced: asked for, explained, refused on the explanation: the default again
        startScreen(BCUiConfig(BCUiEnvironment.STAGING, defaultLocation = home))
        found.clear()
        BCUiLocationProviderImpl(activity, permissionRequests, messageRequests).getLocation({ found += it }, { found += it }, true)
        idle()
        tap("Cancel")
        // with a default configured, refusing still yields that default through the success
        // callback.
        assertEquals(listOf<Any>(home), found)

        // and without a default, the permission error
        startScreen(BCUiConfig(BCUiEnvironment.STAGING))
        found.clear()
        BCUiLocationProviderImpl(activity, permissionRequests, messageRequests).getLocation({ found += it }, { found += it }, true)
        idle()
        tap("Cancel")
        // here the error callback runs, with the error object itself.
        assertEquals(listOf<Any>(BCUiLocationPermissionError), found)
    }

    @Test
    fun bluetoothNeedsLowEnergyAndOffLeadsToItsSettings() {
        startScreen()
        val bluetooth = BCUiBluetoothProviderImpl(activity, permissionRequests, messageRequests)
        val outcome = mutableListOf<Any>()
        // without the Bluetooth LE feature, the provider fails synchronously with
        // BCUiBluetoothNotAvailableError, before any dialog.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        bluetooth.requestBluetooth({ outcome += "on" }, { outcome += it })
        assertEquals(listOf<Any>(BCUiBluetoothNotAvailableError), outcome)

        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // with the feature present but the adapter off, a dialog is expected to offer the system's
        // Bluetooth settings.
        shadowOf(adapter).setEnabled(false)
        outcome.clear()
        bluetooth.requestBluetooth({ outcome += "on" }, { outcome += it })
        idle()
        tap("Settings")
        // nextStartedActivity takes the next intent off Robolectric's queue of started activities;
        // the Settings button must have started ACTION_BLUETOOTH_SETTINGS.
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)

        shadowOf(adapter).setEnabled(true)
        // outcome was cleared before the second call and the settings path added nothing, so only
        // "on" is expected. With the adapter on, the success callback runs synchronously, with no
        // idle.
        bluetooth.requestBluetooth({ outcome += "on" }, { outcome += it })
        assertEquals(listOf<Any>("on"), outcome)
    }
}
