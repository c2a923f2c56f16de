package at.privatra.sdk.ui.features.genericchooser

import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

/**
 * A simple screen that shows a list of items.
 *
 * Use `createInstance` for creating a fragment instance.
 *
 * Configure ProviderRepository before using this feature.
 */
abstract class GenericChooserFragment : BCUiBaseFragment() {

    /**
     * Update the list of items on screen
     *
     * @param items items shown on the screen
     */
    abstract fun update(items : List<GenericChooserModel>)

    /**
     * Entry point for callers. The implementation class stays internal.
     */
    companion object {

        /**
         * Creates [GenericChooserFragment] instance.
         *
         * @param title Title of the screen
         * @param items Items to be shown on the screen
         */
        fun createInstance(
            title : String,
            items : List<GenericChooserModel>?
        ) : GenericChooserFragment {
            // A null list is allowed here and ends up shown as an empty list.
            return GenericChooserFragmentImpl.createInstance(title, items)
        }
    }
}
