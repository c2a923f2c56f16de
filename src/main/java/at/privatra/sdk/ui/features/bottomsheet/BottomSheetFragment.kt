/*
 * Declares what callers can do with a bottom sheet that stacks child fragments under a title bar;
 * the companion factory builds the internal implementation.
 */
package at.privatra.sdk.ui.features.bottomsheet

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.business.models.BottomSheetModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BottomSheetFragment : BottomSheetDialogFragment() {

    abstract val isNavigationBarVisible: Boolean

    abstract fun popBackStack()

    abstract fun setNavigationBarVisible(visible: Boolean)

    /**
     * By default the new content goes on top of the stack; passing true pops the current entry
     * first.
     */
    abstract fun showFragment(title: String?, content: Fragment, replaceCurrentFragment: Boolean = false)

    companion object {
        fun createInstance(model: BottomSheetModel): BottomSheetFragment =
            BottomSheetFragmentImpl.createInstance(model)
    }
}
