/*
 * Shows a web page inside the tab, using the address in the TabConfiguration given to newInstance.
 * Setting a plain WebViewClient keeps link navigation inside this view instead of handing it to
 * another app.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment

import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.config.TabConfiguration

/**
 * A web view tab: shows the page its TabConfiguration names.
 */
class WebViewFragment : Fragment() {

    private lateinit var mPresenter: WebViewPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mPresenter = WebViewPresenter(requireContext(), this)
        val webView = inflater.inflate(R.layout.fragment_venue_webview, container, false) as WebView
        webView.webViewClient = WebViewClient()
        // BundleCompat reads the parcelable on both old and new API levels; without arguments this
        // throws, and a missing tab or url loads nothing, so the view stays blank.
        val tab = BundleCompat.getParcelable(requireArguments(), EXTRAS_KEY_TABCONFIGURATION, TabConfiguration::class.java)
        tab?.url?.let { webView.loadUrl(it) }
        return webView
    }

    companion object {
        private const val EXTRAS_KEY_TABCONFIGURATION = "EXTRAS_KEY_TABCONFIGURATION"

        @JvmStatic
        fun newInstance(tabConfiguration: TabConfiguration): WebViewFragment {
            val fragment = WebViewFragment()
            // TabConfiguration is Parcelable through @Parcelize, so it can be stored in the
            // arguments, which are kept when the fragment is recreated.
            fragment.arguments = Bundle().apply { putParcelable(EXTRAS_KEY_TABCONFIGURATION, tabConfiguration) }
            return fragment
        }
    }
}
