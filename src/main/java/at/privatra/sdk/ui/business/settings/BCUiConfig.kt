package at.privatra.sdk.ui.business.settings

import android.location.Location
import android.net.Uri
import at.privatra.sdk.ui.business.models.BCUiEnvironment

/**
 * The host app's configuration of the UI SDK, handed to BCUiSdk.initialize. sdkHost and urlScheme
 * can be changed later through BCUiSdk.setSdkHost / setUrlScheme. urlScheme is the link the app was opened
 * with; appScheme is the app's own scheme, to which mini-apps and payments return.
 */
class BCUiConfig(
    val sdkEnvironment: BCUiEnvironment,
    var sdkHost: String? = null,
    var urlScheme: String? = null,
    val enablePrisaNo: Boolean? = null,
    val appSupportsDarkMode: Boolean = false,
    val appAllowsScreenshots: Boolean = false,
    val sendNotificationOnPaymentSuccess: Boolean = false,
    val enableTransparentBackground: Boolean = false,
    val disableStatusBarColorOverride: Boolean = false,
    val enableWelcomePage: Boolean = false,
    val enableLegalPage: Boolean = false,
    val welcomePageVideo: Uri? = null,
    val welcomePagePrimaryColor: Int? = null,
    val welcomePageSecondaryColor: Int? = null,
    val defaultLocation: Location? = null,
    val forceDefaultLocation: Boolean = false,
    val hostAppUserId: String? = null,
    val appScheme: String? = null
)
