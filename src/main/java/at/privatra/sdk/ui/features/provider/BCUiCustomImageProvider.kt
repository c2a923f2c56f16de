package at.privatra.sdk.ui.features.provider

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * The host app's images in place of the SDK's; null keeps the SDK's own.
 */
interface BCUiCustomImageProvider {
    @get:DrawableRes
    val notificationIcon: Int?

    @get:ColorInt
    val notificationIconBackgroundColor: Int?
}
