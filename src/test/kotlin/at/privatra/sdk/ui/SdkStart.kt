package at.privatra.sdk.ui

import androidx.startup.AppInitializer
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCLegal
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.FakeAndroidKeyStore
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.settings.BCUiConfig
import org.robolectric.RuntimeEnvironment

/**
 * The host app's start as the tests need it: the SDK's androidx.startup initializer, as the
 * manifest's InitializationProvider runs it (Robolectric starts no provider by itself, and the
 * provider's other initializer, WorkManager's, may run once per test process only), then the host's
 * BCUiSdk.initialize.
 */
object SdkStart {
    fun start(config: BCUiConfig = BCUiConfig(BCUiEnvironment.STAGING, sdkHost = "venue", enablePrisaNo = true, appScheme = "bluecodesampleapp")): BCUiConfig {
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(Initializer::class.java)
        FakeAndroidKeyStore.install()
        // the host's own terms (the token SDK's setCustomLegalProvider does not take null yet)
        BCUiSdk.initialize(RuntimeEnvironment.getApplication(), config, BCCustomLegalProvider {
            BCLegal(1, "https://localhost/privacy", "https://localhost/terms")
        })
        return config
    }

    /**
     * The token SDK is process-wide; the next test class starts its own (with its own reset
     * callback), as after a fresh install.
     */
    fun stop() {
        BCTokenManager.Instance.instance = null
    }
}
