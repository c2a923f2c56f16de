/*
 * Checks the card overlay view, which shows a title, a text and up to two buttons for a BCOverlay.
 * Each button tap becomes either a card view event on the notification repository or a call to one
 * of the two callbacks given to the view model. Each test starts the SDK and collects every card
 * view event into events. The callbacks are recorded in actions as "hide" and "custom", so the
 * asserted lists show exactly what each tap caused.
 */
package at.privatra.sdk.ui.features.card

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import at.privatra.sdk.token.BCOverlay
import at.privatra.sdk.token.BCOverlayAction
import at.privatra.sdk.token.BCOverlayButton
import at.privatra.sdk.token.BCOverlayTarget
import at.privatra.sdk.token.BCOverlayType
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.cardoverlay.CardOverlayView
import at.privatra.sdk.ui.features.card.cardoverlay.CardOverlayViewModel
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardOverlayTest {
    /**
     * Filled from the card view stream that startSdk subscribes to. It keeps its entries across
     * all the overlays shown in one test.
     */
    private val events = mutableListOf<BCUiCardViewEvent>()
    /**
     * The overlay's hide and custom callbacks append here, so both the order and the number of
     * calls can be compared.
     */
    private val actions = mutableListOf<String>()

    @Before
    fun startSdk() {
        SdkStart.start()
        KoinContext.getKoin().get<NotificationRepository>().cardViewEvent.subscribe { events += it }
    }

    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * Puts a fresh overlay view in as an activity's content and only then binds the model. Idling
     * the looper lets the bindings that fill the texts and buttons run before the caller reads
     * them.
     */
    private fun show(overlay: BCOverlay): View {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = CardOverlayView(activity)
        activity.setContentView(view)
        // The first lambda is the hide callback and the second the custom one, as the strings they
        // record show.
        view.viewModel = CardOverlayViewModel(overlay, { actions += "hide" }, { actions += "custom" })
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    @Test
    fun aWarningOpensItsPageInTheSdksBrowserAndItsCustomButtonRunsTheCardsAction() {
        // The primary button opens an http page in the SDK's own browser, and the secondary button
        // runs a custom action.
        val view = show(BCOverlay("Card suspended", "Your card is suspended.", null, 0, BCOverlayType.WARNING,
            BCOverlayButton("Details", BCOverlayAction.OPEN_URL, "http://localhost/details", BCOverlayTarget.INTERNAL_BROWSER),
            BCOverlayButton("Delete", BCOverlayAction.CUSTOM, null, null)))
        assertEquals("Card suspended", view.findViewById<TextView>(R.id.overlayTitle).text.toString())

        // Neither tap hides the overlay. The first tap posts one load event and the second only
        // calls the custom callback, so events holds a single entry.
        view.findViewById<View>(R.id.overlayButtonPrimary).performClick()
        view.findViewById<View>(R.id.overlayButtonSecondary).performClick()
        // the page is always opened over https
        val load = events.single() as BCUiCardViewEventOnLoadInternal
        assertEquals("Details" to "https://localhost/details", load.title to load.url)
        assertEquals(listOf("custom"), actions)
    }

    @Test
    fun aBlockerCannotBeHiddenAndALinkWithoutTargetIsNotShown() {
        // The blocker's primary button asks to hide, and its secondary link has no target.
        val view = show(BCOverlay("Blocked", "Contact your bank.", null, 0, BCOverlayType.BLOCKER,
            BCOverlayButton("OK", BCOverlayAction.HIDE, null, null),
            BCOverlayButton("Bank", BCOverlayAction.OPEN_URL, "https://localhost/bank", null)))

        view.findViewById<View>(R.id.overlayButtonPrimary).performClick()
        // A hide request on a blocker is ignored, so no callback ran.
        assertEquals(emptyList<String>(), actions)
        assertEquals(View.GONE, view.findViewById<View>(R.id.overlayButtonSecondary).visibility)

        // This is a second overlay in the same test. events is still empty here because the
        // blocker's tap posted nothing, so single() below refers to the onboarding tap. The deep
        // link has no scheme, and https is put in front of it.
        val onboard = show(BCOverlay("Finish", null, null, 0, BCOverlayType.WARNING,
            BCOverlayButton("Go on", BCOverlayAction.ONBOARD, "localhost/onboarding", BCOverlayTarget.DEEP_LINK), null))
        onboard.findViewById<View>(R.id.overlayButtonPrimary).performClick()
        assertEquals("https://localhost/onboarding", (events.single() as BCUiCardViewEventOnLoadDeepLink).url)
    }
}
