package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.ui.business.models.BCUiLanguage

/**
 * The host app's texts in place of the SDK's strings; null keeps the SDK's own.
 */
interface BCUiCustomTextProvider {
    fun getLocalizedCustomText(item: BCUICustomTextItem, language: BCUiLanguage): String?
}
