package at.privatra.sdk.ui.business.models

/**
 * What the card header shows for the current card: its name and the state of each icon.
 */
data class CardHeaderModel(
    val cardName: String?,
    val showScanButton: IconState?,
    val showWarningButton: IconState?,
    val showSettingsButton: IconState?,
) {
    enum class IconState { ENABLED, DISABLED, HIDDEN }
}
