/*
 * Shows and hides a single non-cancelable progress dialog in the current activity and posts a
 * loading event each time. Two sources drive it: the visibility relay that callers get from
 * getProgressVisible, and a counter changed through forceProgress. Both are subscribed in init
 * through subscribeMain, and whichever emits last decides. An atomic flag stops a second dialog
 * from being added while one is marked as shown. Both show and hide throw when the provider
 * repository has no activity.
 */
package at.privatra.sdk.ui.presentation.viewservices.progress

import androidx.fragment.app.DialogFragment
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventIsLoading
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.views.progress.ProgressDialog
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.inject

class ProgressServiceImpl(private val providerRepository: ProviderRepository)
    : ProgressService, KoinComponent {

    private val notificationRepository by inject<NotificationRepository>()

    private val disposables = CompositeDisposable()
    /**
     * Relay defaults are emitted to the init subscriptions, so each starts out on the hide path.
     */
    private val progressCount = BehaviorRelay.createDefault(0)
    private val progressVisibleSubject = BehaviorRelay.createDefault(false)
    /**
     * True from the moment a dialog is added until hideDialog runs.
     */
    private val dialogShowing = AtomicBoolean(false)

    init {
        // timeInterval wraps each value with the time since the previous one; only value() is
        // read.
        disposables.add(progressVisibleSubject
                .timeInterval(TimeUnit.MILLISECONDS)
                .subscribeMain { visible ->
                    if (visible.value()) showDialog() else hideDialog()
                })

        // Any positive count shows the dialog. Example: two increases and one decrease leave 1, so
        // it stays. A count of -1 plus one increase is 0, so it still hides.
        disposables.add(progressCount.subscribeMain { count ->
            if (count > 0) showDialog() else hideDialog()
        })
    }

    private fun showDialog() {
        if (dialogShowing.compareAndSet(false, true)) {
            val progressDialog = ProgressDialog.createInstance()
            progressDialog.isCancelable = false
            val activity = providerRepository.contextProvider?.activity
                    ?: throw Exception("Context provider provider not set!")
            // Committing with state loss avoids an exception after onSaveInstanceState; committed
            // now, so a hide that follows at once finds the dialog by its tag.
            activity.supportFragmentManager
                    .beginTransaction()
                    .add(progressDialog, DIALOG_TAG)
                    .commitNowAllowingStateLoss()
        }
        // Posted on every call, even when a dialog was already showing.
        notificationRepository.post(BCUiTrackingEventIsLoading(true))
    }

    private fun hideDialog() {
        val activity = providerRepository.contextProvider?.activity
                ?: throw Exception("Context provider provider not set!")
        // When no dialog carries the tag, the dismiss is skipped, but the flag is still reset and
        // the event still posted.
        val fragment = activity.supportFragmentManager.findFragmentByTag(DIALOG_TAG)

        (fragment as? DialogFragment)?.dismissAllowingStateLoss()

        dialogShowing.set(false)
        notificationRepository.post(BCUiTrackingEventIsLoading(false))
    }

    override fun forceProgress(increase: Boolean) {
        // The relay starts at 0, so value is never null here.
        progressCount.accept(progressCount.value!! + if (increase) 1 else -1)
    }

    override fun dispose() {
        disposables.dispose()
    }

    override fun isDisposed(): Boolean = disposables.isDisposed

    /**
     * Callers push true or false into this relay to show or hide the dialog directly.
     */
    override fun getProgressVisible(): BehaviorRelay<Boolean> = progressVisibleSubject

    companion object {
        private const val DIALOG_TAG = "progress_dialog_fragment"
    }
}
