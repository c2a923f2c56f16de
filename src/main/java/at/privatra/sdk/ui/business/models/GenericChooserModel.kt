package at.privatra.sdk.ui.business.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A row of the generic chooser: its [title] and an optional image at [imageUrl].
 */
@Parcelize
data class GenericChooserModel(
    val title: String,
    val imageUrl: String? = null
) : Parcelable

/**
 * The account as the chooser lists it: its name (the descriptor when it has none) and its logo.
 */
fun BCUiPayableAccount.toGenericChooserModel(): GenericChooserModel =
    GenericChooserModel(displayName ?: descriptor.orEmpty(), logoUrl)
