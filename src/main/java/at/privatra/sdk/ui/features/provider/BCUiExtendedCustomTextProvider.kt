package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.ui.business.models.BCUiLanguage

/**
 * Like [BCUiCustomTextProvider] for the extended set of texts, asked only when the token SDK's
 * configuration enables it.
 */
interface BCUiExtendedCustomTextProvider {
    fun getLocalizedExtendedCustomText(item: BCUIExtendedCustomTextItem, language: BCUiLanguage): String?
}
