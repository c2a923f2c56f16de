package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.common.webview.BCUiWebNavigable

/**
 * Fragment to display web content.
 *
 * Simply instantiate a new web view fragments instance with [BCUiWebViewFragment.createInstance],
 * then configure the fragment and finally add it a fragment manager transaction e.g. by:
 * <pre><code>
 * supportFragmentManager.beginTransaction().add(it.root.id, BCUiWebViewFragment.createInstance())
 * </code></pre>
 */
abstract class BCUiWebViewFragment internal constructor () : BCUiBaseFragment(), BCUiWebNavigable {
    /** @exclude */
    companion object {
        /**
         * Creates a new instance of the SDK web view fragment.
         */
        fun createInstance() : BCUiWebViewFragment{
            // The constructor is internal, so outside this module this is the only way to get an
            // instance.
            return BCUiWebViewFragmentImpl.createInstance()
        }
    }

    /**
     * Determines if the [ProgressBar] indicating the loading progress of the web content should be
     * displayed. By default this is set to enabled.
     */
    var isProgressBarEnabled = true

    /**
     * This may be called before the view exists: the implementation keeps the URL and loads it in
     * onViewCreated.
     */
    abstract fun load(url: String)
}
