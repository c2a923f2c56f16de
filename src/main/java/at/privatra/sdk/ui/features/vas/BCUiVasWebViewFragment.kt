package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.common.webview.BCUiWebNavigable

abstract class BCUiVasWebViewFragment : BCUiBaseFragment(), BCUiWebNavigable {
    /**
     * May be called before the view exists; the implementation keeps the URL and loads it once the
     * view is created.
     */
    abstract fun load(url: String)


    abstract fun setCurrentCardId(cardId: String)

    companion object {
        /**
         * Returns a new instance of [BCUiVasWebViewFragment].
         * @param openedFromMainVas flag to indicate whether the webview was opened from a main vas button.
         */
        fun createInstance(options: String?, openedFromMainVas: Boolean): BCUiVasWebViewFragment {
            return BCUiVasWebViewFragmentImpl.createInstance(options, openedFromMainVas)
        }
    }
}
