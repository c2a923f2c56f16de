package at.privatra.sdk.ui.business.models

import at.privatra.sdk.token.BCCard
import java.io.Serializable

/**
 * A card the wallet can pay with, as the host app and the account chooser see it.
 */
data class BCUiPayableAccount(
    val cardId: String,
    val descriptor: String?,
    val displayName: String?,
    val logoUrl: String?,
    val isPrisano: Boolean
) : Serializable

fun BCCard.toPayableAccount(): BCUiPayableAccount =
    BCUiPayableAccount(id, reference, displayName, logoUrl, isPrisanoEnabled)
