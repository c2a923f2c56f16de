package at.privatra.sdk.ui.features.provider

import androidx.fragment.app.FragmentActivity

/**
 * The activity the SDK's screens currently run in, for dialogs and permission requests.
 */
interface BCUiContextProvider {
    val activity: FragmentActivity
}
