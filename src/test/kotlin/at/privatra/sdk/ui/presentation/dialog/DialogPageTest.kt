/*
 * Hosts a dialog fragment built from a dialog model in a bare activity and checks it end to end.
 * The model's message must be on screen, and clicking its only action must run the action's lambda
 * and send EventDialogClosed on the notification repository's dialog stream. The subscription
 * comes after SdkStart.start, because Koin resolves the repository, and before the click, so the
 * close event is recorded.
 */
package at.privatra.sdk.ui.presentation.dialog

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.dialog.BCUiDialogFragment
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.dialog.DialogEvent
import at.privatra.sdk.ui.presentation.viewservices.dialog.EventDialogClosed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogPageTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun aDialogPageShowsItsModelAndAnActionClosesIt() {
        SdkStart.start()
        val closed = mutableListOf<DialogEvent>()
        KoinContext.getKoin().get<NotificationRepository>().dialogEvent.subscribe { closed += it }
        val tapped = mutableListOf<String>()
        val model = BCUiDialogModel(null, null, "No connection", "Check your network.", listOf(
            BCUiDialogModel.ActionModel("Retry", BCUiDialogModel.ActionModel.Type.PRIMARY).apply { action = { tapped += "retry" } }))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiDialogFragment.createInstance(model)).commitNow()

        val root = activity.window.decorView
        val found = arrayListOf<View>()
        root.findViewsWithText(found, "Check your network.", View.FIND_VIEWS_WITH_TEXT)
        // exactly one view carries the message, so it is shown once.
        assertEquals(1, found.size)
        found.clear()
        root.findViewsWithText(found, "Retry", View.FIND_VIEWS_WITH_TEXT)
        (found.single() as Button).performClick()
        // drains the main looper so any work queued by the click has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("retry"), tapped)
        assertEquals(listOf<DialogEvent>(EventDialogClosed), closed)
    }
}
