/*
 * Loading-indicator fragment that stores the requested style in its arguments at creation and
 * reads it back when building its view to choose a light or dark layout. Keeping the style in the
 * arguments Bundle means it is still there when the framework recreates the fragment.
 */
package at.privatra.sdk.ui.features.loader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent

internal class BCUiLoadingFragmentImpl : BCUiLoadingFragment(), KoinComponent {
    companion object {
        fun createInstance(style: BCUiLoadingIndicatorStyle): BCUiLoadingFragment =
            BCUiLoadingFragmentImpl().apply {
                arguments = Bundle(1).apply {
                    putSerializable("EXTRA_STYLE", style)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val style =
            arguments?.getSerializable("EXTRA_STYLE") as? BCUiLoadingIndicatorStyle

        // A missing argument, or a value that is not a BCUiLoadingIndicatorStyle, gives null from
        // the safe cast and lands in the dark layout, the same as DARK.
        val resourceId = when (style) {
            // default to dark
            BCUiLoadingIndicatorStyle.LIGHT -> R.layout.bcui_fragment_loading_light
            BCUiLoadingIndicatorStyle.DARK -> R.layout.bcui_fragment_loading_dark
            else -> R.layout.bcui_fragment_loading_dark
        }

        return inflater.inflate(resourceId, container, false)
    }
}
