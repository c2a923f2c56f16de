/*
 * Drives a Koin-resolved message service, bound to a fragment without a view, through a request
 * channel. A DialogRequest shows a dialog model as a dialog fragment in the screen's child
 * fragment manager, and a DismissRequest closes it. model() builds a model with a single Retry
 * action that records its own title, so a tap reveals which dialog was in front. Requests are
 * raised before the looper is drained, which covers requests that arrive before the first dialog
 * appears.
 */
package at.privatra.sdk.ui.presentation.viewservices

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.DismissRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageServiceTest {

    @After
    fun stopSdk() = SdkStart.stop()

    private fun model(title: String, tapped: MutableList<String>) = BCUiDialogModel(null, null, title, "Try again later.",
        listOf(BCUiDialogModel.ActionModel("Retry", BCUiDialogModel.ActionModel.Type.PRIMARY).apply { action = { tapped += title } }))

    @Test
    fun aDialogReplacesTheOpenOneItsActionRunsAndADismissClosesIt() {
        SdkStart.start()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val screen = Fragment()
        val messages = KoinContext.getKoin().get<MessageService> { parametersOf(screen) }
        activity.supportFragmentManager.beginTransaction().add(screen, "screen").commitNow()
        val requests = ViewRequestImpl<MessageRequest>()
        messages.subscribeMessageRequests(requests)
        val tapped = mutableListOf<String>()
        // lists the dialog fragments the child fragment manager holds, recomputed at each call.
        fun shown() = screen.childFragmentManager.fragments.filterIsInstance<DialogFragment>()

        requests.raise(DialogRequest(model("No connection", tapped)))
        // two requests in a row; single below fails unless only one dialog remains.
        requests.raise(DialogRequest(model("Payment failed", tapped)))
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = shown().single().dialog as AlertDialog
        // not cancelable, so neither back nor an outside tap dismisses it.
        assertEquals(false, shown().single().isCancelable)
        val found = arrayListOf<View>()
        dialog.window!!.decorView.findViewsWithText(found, "Retry", View.FIND_VIEWS_WITH_TEXT)
        (found.single() as Button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // the second title was recorded, so the replacing dialog's action ran, and the tap also
        // removed that dialog.
        assertEquals(listOf("Payment failed"), tapped)
        assertEquals(emptyList<DialogFragment>(), shown())

        requests.raise(DialogRequest(model("No connection", tapped)))
        // the dismiss is raised before the looper is drained, so it must close a dialog that may
        // not have been shown yet.
        requests.raise(DismissRequest)
        shadowOf(Looper.getMainLooper()).idle()
        // a removed fragment may still be listed for a moment, so the check is that none is still
        // added.
        assertNull(shown().firstOrNull { it.isAdded })
    }
}
