package at.privatra.sdk.ui.features.provider

/**
 * The SDK strings a host app can replace through [BCUiExtendedCustomTextProvider], named by their
 * resource entry names.
 */
enum class BCUIExtendedCustomTextItem
