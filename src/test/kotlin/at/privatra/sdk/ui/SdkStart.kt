package at.privatra.sdk.ui

import androidx.startup.InitializationProvider
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCLegal
import at.privatra.sdk.token.FakeAndroidKeyStore
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.settings.BCUiConfig
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The host app's start as the tests need it: the manifest's androidx.startup provider (Robolectric
 * starts none by itself), then the host's BCUiSdk.initialize.
 */
object SdkStart {
    fun start(config: BCUiConfig = BCUiConfig(BCUiEnvironment.STAGING, sdkHost = "venue", enablePrisaNo = true)): BCUiConfig {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "dk.oblarel.venue.androidx-startup")
        FakeAndroidKeyStore.install()
        // the host's own terms (the token SDK's setCustomLegalProvider does not take null yet)
        BCUiSdk.initialize(RuntimeEnvironment.getApplication(), config, BCCustomLegalProvider {
            BCLegal(1, "https://localhost/privacy", "https://localhost/terms")
        })
        return config
    }
}
