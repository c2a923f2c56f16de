/*
 * Keeps the host's BCUiConfig in memory and answers settings queries from it, parsing the
 * link-driven values out of config.urlScheme afresh on each call, so a new or cleared scheme shows
 * at once. setConfig must run first, since every config reader hits a lateinit field. The mini-app
 * fields and the clear-on-background flag are only stored and returned here. Languages and the
 * tutorial go to the token manager, and resets go to both the token manager and the user
 * repository.
 */
package at.privatra.sdk.ui.business.settings

import android.content.Context
import android.net.Uri
import androidx.core.os.LocaleListCompat
import at.privatra.sdk.token.BCLanguage
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.MiniAppData
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import java.util.Locale

/**
 * The host's config plus what its URL scheme (set through BCUiSdk.setUrlScheme) asks for:
 * `retailer?retailerId=`, `promocode?code=`, `lookup?code=`, an m-commerce request, and a
 * `loyaltyData` parameter on any of them.
 */
internal class SettingsRepositoryImpl(
    private val context: Context,
    private val tokenManager: BCTokenManager,
    private val userRepository: UserRepository
) : SettingsRepository {

    private lateinit var bcUiConfig: BCUiConfig
    private var miniAppData: MiniAppData? = null
    private var miniAppId: String? = null
    private var clearUrlSchemeOnBackground = false

    override fun getConfig(): BCUiConfig = bcUiConfig

    override fun setConfig(config: BCUiConfig) {
        bcUiConfig = config
    }

    /**
     * Opaque URIs such as mailto:x are dropped, because Uri.getQueryParameter throws on them.
     */
    private val urlScheme: Uri?
        get() = bcUiConfig.urlScheme?.let { Uri.parse(it) }?.takeIf { it.isHierarchical }

    private fun parameterFor(host: String, name: String): String? =
        urlScheme?.takeIf { it.host == host }?.getQueryParameter(name)

    /**
     * Changes the shared config object, so callers of getConfig see null too.
     */
    override fun clearUrlScheme() {
        bcUiConfig.urlScheme = null
    }

    override fun getClearUrlSchemeOnBackground(): Boolean = clearUrlSchemeOnBackground

    override fun setClearUrlSchemeOnBackground(clearOnBackground: Boolean) {
        clearUrlSchemeOnBackground = clearOnBackground
    }

    override fun getRetailer(): String? = parameterFor("retailer", "retailerId")

    override fun getPromoCode(): String? = parameterFor("promocode", "code")

    override fun getLookupData(): String? = parameterFor("lookup", "code")

    /**
     * There is no host check, so any link carrying loyaltyData yields it.
     */
    override fun getLoyaltyData(): String? = urlScheme?.getQueryParameter("loyaltyData")

    override fun getMCommerceData(): MCommerceData? =
        urlScheme?.let { MCommerceData(it) }?.takeIf { it.requestType != null }

    override fun getMiniAppData(): MiniAppData? = miniAppData

    override fun setMiniAppData(miniAppData: MiniAppData?) {
        this.miniAppData = miniAppData
    }

    override fun getMiniAppId(): String? = miniAppId

    override fun setMiniAppId(miniAppId: String?) {
        this.miniAppId = miniAppId
    }

    override fun getSupportedLanguages(): List<BCLanguage> = BCLanguage.values().toList()

    /**
     * The device's languages that the SDK supports, in the device's order; the token SDK is told
     * the same list.
     */
    override fun getLocales(): LocaleListCompat {
        val device = LocaleListCompat.getAdjustedDefault()
        // Locale.ROOT keeps the lowercasing independent of the device locale, so a constant DE
        // would match de-AT, whose language is de.
        val supported = supportedLanguages.map { it.name.lowercase(Locale.ROOT) }
        // Keeps the device order, skips null entries and gives an empty list when nothing matches.
        val locales = (0 until device.size()).mapNotNull { device[it] }.filter { it.language in supported }
        return tokenManager.setLanguages(locales)
    }

    override fun getUserAgent(): String =
        "${System.getProperty("http.agent")} ${context.packageName}"

    override fun isTestEnvironment(): Boolean = bcUiConfig.sdkEnvironment != BCUiEnvironment.PRODUCTION

    override suspend fun requestTutorial(): BCTutorial =
        awaitCallback { tokenManager.requestTutorial(it) }

    /**
     * Config, mini-app fields and the clear flag are left as they are.
     */
    override fun resetSdk() {
        tokenManager.reset()
        userRepository.reset()
    }
}
