/*
 * Abstract Fragment root that BCUIPermissionFragment and the page fragments build on.
 */
package at.privatra.sdk.ui.presentation.views

import androidx.fragment.app.Fragment

abstract class BCUIBaseFragment : Fragment()
