package at.privatra.sdk.token

import java.util.LinkedList

/**
 * The settings menu: the wallet's own section and one section per card.
 */
data class BCCardMenu(
    val walletSection: BCCardMenuSection?,
    val cardSection: List<BCCardMenuSection>?
)

/**
 * The card sections in the order of the given cards (a section belongs to the card whose id is its
 * uniqueId); sections without a card follow in their own order.
 */
fun sortByCards(menu: BCCardMenu, cards: LinkedList<BCCard>?): BCCardMenu {
    val sections = menu.cardSection ?: return menu
    if (cards == null) {
        return menu
    }
    val order = cards.map { it.id }
    val sorted = sections.sortedBy { section ->
        val index = order.indexOf(section.uniqueId)
        if (index < 0) Int.MAX_VALUE else index
    }
    return BCCardMenu(menu.walletSection, sorted)
}
