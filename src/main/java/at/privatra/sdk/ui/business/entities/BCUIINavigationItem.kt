/*
 * Pairs an icon drawable with the listener run when its menu item is clicked.
 */
package at.privatra.sdk.ui.business.entities

import android.graphics.drawable.Drawable
import android.view.MenuItem

data class BCUIINavigationItem(
    val drawable: Drawable,
    val clickListener: MenuItem.OnMenuItemClickListener
)
