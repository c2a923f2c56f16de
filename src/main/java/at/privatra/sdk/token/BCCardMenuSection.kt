package at.privatra.sdk.token

import java.util.LinkedList

/**
 * A section of the settings menu; for a card section, uniqueId is the card's id.
 */
data class BCCardMenuSection(
    val uniqueId: String,
    val displayName: String?,
    val iconUrl: String?,
    val items: LinkedList<BCCardMenuSectionItem>?
)
