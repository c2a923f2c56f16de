package at.privatra.sdk.ui.presentation.extensions

import at.privatra.sdk.token.BCCardMenu

/**
 * Checks if the [BCCardMenu] has no items in its wallet and card sections.
 *
 * @receiver the instance of the [BCCardMenu] which will get checked
 *
 * @return `true` if all sections are null or empty, otherwise false
 */
fun BCCardMenu.isNullOrEmpty(): Boolean {
    val wallet = walletSection?.items.isNullOrEmpty()
    // True when cardSection is null or every card section has null or empty items.
    val cards = cardSection
        ?.map { it.items.isNullOrEmpty() }
        ?.contains(false) != true
    return wallet && cards
}
