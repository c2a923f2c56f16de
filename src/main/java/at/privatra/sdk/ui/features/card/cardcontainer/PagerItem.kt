/*
 * Pairs an integer id with a string value; data class equality and hashing compare both fields.
 */
package at.privatra.sdk.ui.features.card.cardcontainer

internal data class PagerItem(val id: Int, val value: String)
