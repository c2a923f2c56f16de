package at.privatra.sdk.ui.features.provider

import androidx.fragment.app.Fragment

/**
 * The host app's own header and footer on the payment screen; null shows none.
 */
interface BCUiCustomLayoutProvider {
    val customHeader: Fragment?
    val customFooter: Fragment?
}
