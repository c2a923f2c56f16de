package at.privatra.sdk.token

/**
 * Spending limit of a card (amounts in cents).
 */
data class BCLimit(
    val amount: Long?,
    val used: Long?,
    val currency: String?
)
