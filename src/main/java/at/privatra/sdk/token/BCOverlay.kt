package at.privatra.sdk.token

/**
 * A message shown over a card.
 */
data class BCOverlay(
    val title: String?,
    val text: String?,
    val imageUrl: String?
)
