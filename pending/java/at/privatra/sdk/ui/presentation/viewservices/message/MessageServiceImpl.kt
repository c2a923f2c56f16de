package at.privatra.sdk.ui.presentation.viewservices.message

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import at.privatra.sdk.ui.presentation.views.dialog.MessageDialog
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest

import nd.a_2

/**
 * With no fragment, requests put nothing on screen; the dialog is built but never shown.
 */
internal class MessageServiceImpl(private val fragment: Fragment? = null) : MessageService {

    private val disposer = a_2()

    override fun dispose() {
        disposer.dispose()
    }

    override fun executeMessageRequest(messageRequest: MessageRequest) {
        when (messageRequest) {
            is DialogRequest -> {
                val existingDialog = fragment?.childFragmentManager
                    ?.findFragmentByTag(MESSAGE_DIALOG_FRAGMENT) as? DialogFragment

                // One message dialog per tag. The old one is dismissed before the new one takes
                // the tag.
                existingDialog?.dismiss()

                val dialog = MessageDialog.createInstance(messageRequest.model).apply {
                    // Back press or an outside tap won't close it; a DismissRequest or a newer
                    // DialogRequest will.
                    isCancelable = false
                }

                // showNow commits at once, so the next request's findFragmentByTag already sees
                // this dialog.
                fragment?.childFragmentManager?.let { dialog.showNow(it, MESSAGE_DIALOG_FRAGMENT) }
            }
            is DismissRequest -> {
                fragment?.childFragmentManager?.findFragmentByTag(MESSAGE_DIALOG_FRAGMENT)
                    ?.let {
                        // A non-dialog fragment under the same tag is left alone.
                        if (it is DialogFragment) {
                            it.dismiss()
                        }
                    }
            }
        }
    }

    override fun isDisposed() = disposer.b

    override fun subscribeMessageRequests(viewRequest: ViewRequest<MessageRequest>) {
        val notifications = viewRequest.notifications
        // Requests are delivered on the main thread scheduler
        val scheduler = md.b.a ?: throw NullPointerException("scheduler == null")
        val observer = td.e(::executeMessageRequest) { }
        notifications.g(scheduler).h(observer)
        disposer.a(observer)
    }

    companion object {
        private const val MESSAGE_DIALOG_FRAGMENT = "message_dialog_fragment"
    }
}
