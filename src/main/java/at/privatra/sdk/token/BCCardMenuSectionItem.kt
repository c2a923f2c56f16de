package at.privatra.sdk.token

import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * An entry of a menu section: a link (URL) or a switch (TOGGLE); the app may attach its own action, which
 * stays with the object (it is not parcelled).
 */
@Parcelize
class BCCardMenuSectionItem(
    val iconUrl: String?,
    val url: String?,
    val title: String?,
    val subtitle: String?,
    val type: BCCardMenuItemType,
    var isToggled: Boolean
) : Parcelable {
    @IgnoredOnParcel
    var customActionBlock: (() -> Unit)? = null
        private set

    fun setCustomActionBlock(block: () -> Unit) {
        customActionBlock = block
    }
}

enum class BCCardMenuItemType {
    URL, TOGGLE, CUSTOM_ACTION, CUSTOM_ACTION_WARNING
}
