/*
 * Checks that the progress service counts holds. A spinner dialog appears on the first
 * forceProgress(true) and stays until an equal number of forceProgress(false) calls close it.
 * Every change is broadcast to the host. The service draws its spinner in the activity given by
 * the ProviderRepository's context provider. The host's loading state arrives as a
 * BCUiTrackingEventIsLoading local broadcast, which the test collects in order.
 */
package at.privatra.sdk.ui.presentation.viewservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.notification.BCUiTrackingEvent
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventIsLoading
import at.privatra.sdk.ui.business.notification.toBCUiEvent
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.provider.BCUiContextProviderImpl
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressServiceImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProgressServiceTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun theSpinnerStaysWhileAnyHoldIsOpenAndTheHostHearsOfIt() {
        SdkStart.start()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val providers = KoinContext.getKoin().get<ProviderRepository>()
        // The service finds the activity for its spinner through this provider.
        providers.contextProvider = BCUiContextProviderImpl(activity)
        val loading = mutableListOf<Boolean>()
        // Registered on the application context from Koin, where the service's loading broadcasts
        // are sent.
        LocalBroadcastManager.getInstance(KoinContext.getKoin().get<Context>()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                (intent.toBCUiEvent() as? BCUiTrackingEventIsLoading)?.let { loading += it.isLoading }
            }
        }, IntentFilter(BCUiTrackingEvent.actionName))
        // a service of its own: the graph's one belongs to the first test's activity
        val progress = ProgressServiceImpl(providers)
        // Only dialog fragments still added count, so one that has been removed is not counted.
        fun spinners() = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().filter { it.isAdded }
        // Showing and dismissing may take several posted steps, so the looper is drained twenty
        // times with short pauses in between.
        fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // Lets startup steps settle before anything is counted.
        idle()

        progress.forceProgress(true)
        // A second hold does not add a second spinner.
        progress.forceProgress(true)
        idle()
        assertEquals(1, spinners().size)
        progress.forceProgress(false)
        idle()
        // One hold is still open, so the spinner stays.
        assertEquals(1, spinners().size)
        progress.forceProgress(false)
        idle()
        assertTrue(spinners().isEmpty())
        // the host hears of the spinner's start and end
        assertTrue(true in loading)
        // The last broadcast reports that loading ended.
        assertEquals(false, loading.last())
    }
}
