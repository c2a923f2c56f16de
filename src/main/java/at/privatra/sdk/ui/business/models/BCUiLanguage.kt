package at.privatra.sdk.ui.business.models

/**
 * The languages the SDK's texts come in.
 */
enum class BCUiLanguage {
    DE, EN
}
