/*
 * Holds the message, button title and optional click action that CardInfoView displays.
 */
package at.privatra.sdk.ui.features.card.cardinfo

internal class CardInfoViewModel(
    val message: String,
    val buttonTitle: String,
    val buttonAction: (() -> Unit)? = null,
)
