/*
 * Checks the UI SDK's public entry points under Robolectric. One test starts the SDK with a
 * SANDBOX config and checks what initialize set up: the token and Bluetooth SDK instances, the
 * Koin repositories and the night mode. The other test calls each setter and reads the result back
 * from the shared preferences and the repositories. Both tests start through SdkStart.start, and
 * the @After method clears the process-wide token SDK so that each test gets its own.
 */
package at.privatra.sdk.ui.business

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.provider.BCUiContextProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProviderImpl
import at.privatra.sdk.ui.injection.KoinContext
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BCUiSdkTest {

    /**
     * Runs after every test, failed or not, so a failing test cannot leave its token SDK behind
     * for the next one.
     */
    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * A getter, not a stored field: it asks KoinContext on each access, so it sees the graph that
     * SdkStart.start built, not the state at construction.
     */
    private val koin get() = KoinContext.getKoin()

    @Test
    fun initializeStartsTheSdksStoresTheConfigAndForcesLightMode() {
        // SANDBOX is passed on purpose, because start's default config is STAGING and the
        // assertion below needs the token SDK's matching environment.
        val config = SdkStart.start(BCUiConfig(BCUiEnvironment.SANDBOX, sdkHost = "venue", enablePrisaNo = true))

        assertEquals(BCTokenManager.Environment.SANDBOX, BCTokenManager.Instance.get().environment)
        // Has no assertion of its own; the test only needs get() to succeed once initialize has
        // run.
        BCBluetoothManager.Instance.get()
        assertSame(config, koin.get<SettingsRepository>().config)
        // With no provider set by the host, the repository holds the SDK's own loading view
        // implementation.
        assertTrue(koin.get<ProviderRepository>().loadingViewProvider is BCUiLoadingViewProviderImpl)
        // initialize sets the app-wide default night mode to MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // a token SDK that is not registered yet has no onboarded cards (and asks no server)
        assertFalse(runBlocking { BCUiSdk.hasOnboardedCards() } as Boolean)
    }

    @Test
    fun theSettersPersistTheFlagsAndReachTheRepositories() {
        SdkStart.start()
        // A real FragmentActivity taken through its full lifecycle, because
        // BCUiContextProviderImpl wraps an activity.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val contextProvider = BCUiContextProviderImpl(activity)

        BCUiSdk.setPlaySound(false)
        BCUiSdk.setVibrate(false)
        BCUiSdk.setUseBiometrics(true)
        BCUiSdk.setPinHandlingMode(BCUiPinHandlingMode.PINVERIFIEDBYAPP)
        BCUiSdk.setContextProvider(contextProvider)
        BCUiSdk.setSdkHost("club")
        // settings.retailer is expected to hold the retailerId query value of this URL, "42".
        BCUiSdk.setUrlScheme("venue://retailer?retailerId=42")

        val preferences = koin.get<SharedPreferences>()
        // Each getBoolean default is the opposite of the value that was set, so a key that was
        // never written fails the assert instead of passing by default.
        assertFalse(preferences.getBoolean("canPlaySound", true))
        assertFalse(preferences.getBoolean("canVibrate", true))
        assertTrue(preferences.getBoolean("useBiometrics", false))
        // The mode is stored as its ordinal; the default of -1 can be no ordinal, so a missing key
        // cannot match.
        assertEquals(BCUiPinHandlingMode.PINVERIFIEDBYAPP.ordinal, preferences.getInt("pinHandlingMode", -1))
        val user = koin.get<UserRepository>()
        assertFalse(user.pinVerificationEnabled)
        assertSame(contextProvider, koin.get<ProviderRepository>().contextProvider)
        val settings = koin.get<SettingsRepository>()
        assertEquals("club", settings.config.sdkHost)
        assertEquals("42", settings.retailer)

        // reset brings the user settings back to their defaults: sound on and the DEFAULT PIN
        // mode.
        user.reset()
        assertTrue(user.canPlaySound)
        assertEquals(BCUiPinHandlingMode.DEFAULT, user.pinHandlingMode)
    }
}
