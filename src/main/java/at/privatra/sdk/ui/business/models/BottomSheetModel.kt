package at.privatra.sdk.ui.business.models

import android.os.Parcelable
import androidx.fragment.app.Fragment
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * What a bottom sheet shows: its title (hidden with [hideTitle]), its height in percent of the
 * display (0 = wrap) and its [content] fragment, which is set after creation and not parcelled.
 */
@Parcelize
class BottomSheetModel(
    val heightInPercent: Int = 0,
    val title: String? = null,
    val hideTitle: Boolean = false,
    val tag: String? = null
) : Parcelable {

    @IgnoredOnParcel
    var content: Fragment? = null

    fun isInitialized(): Boolean = content != null
}
