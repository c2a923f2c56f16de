package at.privatra.sdk.token

/**
 * A message shown over a card (a BLOCKER hides the card, a WARNING does not), with up to two
 * buttons.
 */
data class BCOverlay(
    val title: String?,
    val body: String?,
    val imageUrl: String?,
    val priority: Int,
    val type: BCOverlayType?,
    val primaryButton: BCOverlayButton?,
    val secondaryButton: BCOverlayButton?
)

/**
 * A button of an overlay: what it does and, for a link, where it opens.
 */
data class BCOverlayButton(
    val label: String?,
    val action: BCOverlayAction?,
    val url: String?,
    val target: BCOverlayTarget?
)

enum class BCOverlayType { BLOCKER, WARNING }

enum class BCOverlayAction { HIDE, ONBOARD, OPEN_URL, CUSTOM }

enum class BCOverlayTarget { INTERNAL_BROWSER, DEEP_LINK, EXTERNAL_BROWSER }
