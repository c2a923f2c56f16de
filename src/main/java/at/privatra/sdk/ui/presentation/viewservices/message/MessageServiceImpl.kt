/*
 * Shows and replaces one message dialog in the child fragment manager of an optional host
 * fragment, driven by MessageRequest values. Requests arrive directly or through a ViewRequest
 * stream observed on the main thread, and those subscriptions stay active until dispose is called.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

import android.util.Log

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import at.privatra.sdk.ui.presentation.views.dialog.MessageDialog
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * With a null fragment nothing is shown or dismissed, because each branch reaches the UI through
 * fragment?.childFragmentManager.
 */
internal class MessageServiceImpl(private val fragment: Fragment? = null) : MessageService {

    private val disposer = CompositeDisposable()

    override fun dispose() {
        disposer.dispose()
    }

    override fun executeMessageRequest(messageRequest: MessageRequest) {
        when (messageRequest) {
            is DialogRequest -> {
                // A new dialog first dismisses any DialogFragment under the shared tag, so it
                // replaces the previous one rather than stacking on it.
                val existingDialog = fragment?.childFragmentManager
                    ?.findFragmentByTag(MESSAGE_DIALOG_FRAGMENT) as? DialogFragment

                existingDialog?.dismiss()

                val dialog = MessageDialog.createInstance(messageRequest.model).apply {
                    // Not cancelable, so back presses and outside taps leave it open.
                    isCancelable = false
                }

                // showNow commits synchronously, so a following request already finds this dialog
                // under the tag.
                fragment?.childFragmentManager?.let { dialog.showNow(it, MESSAGE_DIALOG_FRAGMENT) }
            }
            is DismissRequest -> {
                fragment?.childFragmentManager?.findFragmentByTag(MESSAGE_DIALOG_FRAGMENT)
                    ?.let {
                        if (it is DialogFragment) {
                            it.dismiss()
                        }
                    }
            }
        }
    }

    override fun isDisposed() = disposer.isDisposed

    override fun subscribeMessageRequests(viewRequest: ViewRequest<MessageRequest>) {
        // Requests are delivered on the main thread scheduler
        disposer.add(viewRequest.notifications
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ request ->
                try {
                    // Logging instead of rethrowing keeps the subscription alive for later
                    // requests.
                    executeMessageRequest(request)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Message request could not be executed", e)
                }
            }) { Log.e(LOG_TAG, "Message request stream failed", it) })
    }

    companion object {
        private const val MESSAGE_DIALOG_FRAGMENT = "message_dialog_fragment"
        private const val LOG_TAG = "MessageServiceImpl"
    }
}
