package at.privatra.sdk.ui.business.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One row of the generic chooser: a title and an optional image.
 */
@Parcelize
class GenericChooserModel(
    val title: String?,
    val imageUrl: String?
) : Parcelable

fun BCUiPayableAccount.toGenericChooserModel(): GenericChooserModel =
    GenericChooserModel(displayName, logoUrl)
