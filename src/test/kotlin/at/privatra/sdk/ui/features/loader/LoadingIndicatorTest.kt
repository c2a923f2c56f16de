/*
 * Checks the loading view provider the SDK puts into the provider repository. Each style gives a
 * fragment whose root holds a progress bar on a white or a black background. A generic chooser
 * created without models embeds the SDK's loading fragment in its loading container. Each fragment
 * is attached through ScreenHost, so its view exists before it is inspected.
 */
package at.privatra.sdk.ui.features.loader

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.ScreenHost
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadingIndicatorTest {

    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * Throws a ClassCastException, which fails the test, if the root's background is not a plain
     * color.
     */
    private fun background(fragment: Fragment) = (fragment.requireView().background as ColorDrawable).color

    @Test
    fun theSdksLoadingViewShowsASpinnerInTheAskedStyleAndTheScreensEmbedIt() {
        SdkStart.start()
        // The provider is nullable in the repository. After SdkStart.start it is expected to be
        // set, and !! fails the test if it is not.
        val provider = KoinContext.getKoin().get<ProviderRepository>().loadingViewProvider!!
        val light = provider.getLoadingView(BCUiLoadingIndicatorStyle.LIGHT)
        ScreenHost(light)
        assertTrue((light.requireView() as android.view.ViewGroup).getChildAt(0) is ProgressBar)
        assertEquals(Color.WHITE, background(light))
        val dark = provider.getLoadingView(BCUiLoadingIndicatorStyle.DARK)
        ScreenHost(dark)
        assertEquals(Color.BLACK, background(dark))

        // a light screen holds the dark indicator
        val chooser = GenericChooserFragment.createInstance("Pay with", null)
        ScreenHost(chooser)
        val embedded = chooser.childFragmentManager.findFragmentById(R.id.loadingContainer)!!
        assertTrue(embedded is BCUiLoadingFragment)
        assertEquals(Color.BLACK, background(embedded))
    }
}
