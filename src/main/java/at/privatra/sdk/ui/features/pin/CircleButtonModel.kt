/*
 * Round button description: title, tint, icon and click action, plus a relay that lets observers
 * hide or show it.
 */
package at.privatra.sdk.ui.features.pin

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import com.jakewharton.rxrelay2.BehaviorRelay

internal data class CircleButtonModel(
    val title: String? = null,
    @ColorRes val tint: Int?,
    @DrawableRes val iconRes: Int? = null,
    val action: (() -> Unit)? = null,
) {
    /**
     * Starts visible; declared in the body, so equals, hashCode and copy ignore it.
     */
    val isHidden: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
}
