/*
 * Resolves a string resource, letting host-supplied custom text providers override the bundled
 * text. The resource's entry name is matched against two enums: base custom text items first, then
 * extended ones if the token manager enables them. The language passed to the providers comes from
 * the first configured locale, and any miss falls back to the bundled string.
 */
package at.privatra.sdk.ui.utils.strings

import android.content.Context
import androidx.annotation.StringRes
import at.privatra.sdk.token.BCLanguage
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.BCUiLanguage
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.provider.BCUICustomTextItem
import at.privatra.sdk.ui.features.provider.BCUIExtendedCustomTextItem
import at.privatra.sdk.ui.injection.KoinComponent
import org.koin.core.component.inject
import java.util.Locale

internal class BCCustomStringUtil {
    companion object : KoinComponent {

        /**
         * Both repositories are resolved lazily through Koin on first access.
         */
        private val providerRepository by inject<ProviderRepository>()
        private val settingsRepository by inject<SettingsRepository>()

        /**
         * Computed once when the companion is first used, so later locale changes are not picked
         * up. A language such as "en" becomes "EN". An empty locale list or a name with no
         * matching constant throws and falls back to EN, and a null language uses BCLanguage.EN's
         * name.
         */
        private val defaultLanguage: BCUiLanguage = try {
            BCUiLanguage.valueOf(settingsRepository.locales[0]?.language?.uppercase(Locale.ROOT) ?: BCLanguage.EN.name)
        } catch (e: Exception) {
            BCUiLanguage.EN
        }

        fun getString(context: Context, @StringRes resourceId: Int): String {
            val defaultString = context.getString(resourceId)
            // The entry name, not the id, links a resource to an enum constant, so renaming a
            // resource breaks its override.
            val resourceName = context.resources.getResourceEntryName(resourceId)

            val baseCustomTextProvider = providerRepository.customTextProvider
            val baseCustomTextItem = try {
                BCUICustomTextItem.valueOf(resourceName)
            } catch (e: Exception) {
                null
            }
            // A name that matches a base item returns here, so the extended provider is never
            // asked for it, even when the base provider is null.
            if (baseCustomTextItem != null) {
                return baseCustomTextProvider?.getLocalizedCustomText(baseCustomTextItem, defaultLanguage) ?: defaultString
            }

            val extendedCustomTextProvider = providerRepository.extendedCustomTextProvider
            val isEnableExtendedCustomTextProvider = try {
                // If the token manager instance cannot be obtained, the extended provider is
                // treated as disabled.
                BCTokenManager.Instance.get().isEnableExtendedCustomTextProvider
            } catch (e: Exception) {
                false
            }
            if (!isEnableExtendedCustomTextProvider || extendedCustomTextProvider == null) {
                return defaultString
            }

            val extendedCustomTextItem = try {
                BCUIExtendedCustomTextItem.valueOf(resourceName)
            } catch (e: Exception) {
                null
            }
            if (extendedCustomTextItem != null) {
                // A null answer from the provider keeps the bundled text.
                return extendedCustomTextProvider.getLocalizedExtendedCustomText(extendedCustomTextItem,defaultLanguage) ?: defaultString
            }

            return defaultString
        }
    }
}
