package at.privatra.sdk.ui.features.provider

/**
 * The loading indicator for a light (LIGHT) or a dark (DARK) background.
 */
enum class BCUiLoadingIndicatorStyle {
    LIGHT, DARK
}
