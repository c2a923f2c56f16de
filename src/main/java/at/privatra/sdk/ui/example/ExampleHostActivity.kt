// The example host of the SDK's newer UI (not part of the SDK): the part an app that embeds the SDK does.
package at.privatra.sdk.ui.example

import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCLegal
import at.privatra.sdk.ui.PrivaTraUI
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment

/**
 * Initialises BCUiSdk for the STAGING environment, whose token server is the replacement on this
 * machine (res/values/token_strings.xml), with the host's own terms, and shows the SDK's root
 * fragment, with the vending machines (PrisaNo, which starts the Bluetooth SDK) enabled. The SDK's
 * Koin graph is started by the manifest's androidx.startup provider.
 */
class ExampleHostActivity : AppCompatActivity() {

    // the callbacks this activity hands to the SDK, released when it is destroyed
    private var settingsTap: Any? = null
    private var scanTap: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BCUiSdk.initialize(application, CONFIG, BCCustomLegalProvider {
            BCLegal(1, "https://localhost/privacy", "https://localhost/terms")
        })
        if (savedInstanceState == null) {
            // the link another app opened this one with (CONFIG.appScheme) is the SDK's to answer
            intent.dataString?.let(BCUiSdk::setUrlScheme)
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, BCUiPrivatraFragment.createInstance())
                .commitNow()
        }
        // the wallet's settings icon is the host's to answer: it asks the SDK for its settings
        PrivaTraUI.onSettingsButtonTap = { (supportFragmentManager.findFragmentById(android.R.id.content) as BCUiPrivatraFragment).showSettings() }
        // and its scan icon: the SDK's scanner
        PrivaTraUI.onScanButtonTap = { (supportFragmentManager.findFragmentById(android.R.id.content) as BCUiPrivatraFragment).showScan() }
        settingsTap = PrivaTraUI.onSettingsButtonTap
        scanTap = PrivaTraUI.onScanButtonTap
        // back presses go to the SDK, which decides what back does
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                (supportFragmentManager.findFragmentById(android.R.id.content) as BCUiPrivatraFragment).onBackPressed()
            }
        })
    }

    /** A link from another app while this one runs. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.dataString?.let(BCUiSdk::setUrlScheme)
    }

    override fun onDestroy() {
        // release this activity's callbacks unless a newer instance has already replaced them
        if (PrivaTraUI.onSettingsButtonTap === settingsTap) PrivaTraUI.onSettingsButtonTap = {}
        if (PrivaTraUI.onScanButtonTap === scanTap) PrivaTraUI.onScanButtonTap = {}
        super.onDestroy()
    }

    companion object {
        // the venue's location: what the SDK gives mini-apps when the device's own can't be had (no Play services)
        val CONFIG = BCUiConfig(BCUiEnvironment.STAGING, sdkHost = "venue.example", appScheme = "examplehost", enableWelcomePage = true, enableLegalPage = true, enablePrisaNo = true,
            defaultLocation = Location("venue").apply { latitude = 48.2082; longitude = 16.3738 })
    }
}
