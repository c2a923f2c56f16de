package at.privatra.sdk.ui.features.provider

/**
 * The SDK strings a host app can replace through [BCUiCustomTextProvider], named by their resource
 * entry names.
 */
@Suppress("EnumEntryName")
enum class BCUICustomTextItem {
    bcui_settings_wallet_title
}
