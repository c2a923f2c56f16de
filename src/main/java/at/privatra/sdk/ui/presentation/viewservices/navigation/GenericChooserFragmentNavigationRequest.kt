/*
 * Navigation request that hands over a ready-made GenericChooserFragment instance rather than its
 * data.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment

class GenericChooserFragmentNavigationRequest(
    val fragment: GenericChooserFragment
) : NavigationRequest()
