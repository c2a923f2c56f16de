/*
 * Turns a BCOverlay into the texts, colour resources and button behaviour that CardOverlayView
 * displays. Colours depend only on the overlay type, and a null type is styled like WARNING. Both
 * button clicks go through handleButtonClick. Depending on the button's action, it either calls a
 * constructor callback or posts a card view event with an https URL to the injected
 * NotificationRepository. Button visibility applies matching action and URL checks.
 */
package at.privatra.sdk.ui.features.card.cardoverlay

import androidx.annotation.ColorRes
import at.privatra.sdk.token.BCOverlay
import at.privatra.sdk.token.BCOverlayAction
import at.privatra.sdk.token.BCOverlayButton
import at.privatra.sdk.token.BCOverlayTarget
import at.privatra.sdk.token.BCOverlayType
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadDeepLink
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadExternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadInternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.injection.KoinComponent
import io.reactivex.disposables.CompositeDisposable
import org.koin.core.component.inject

/**
 * onPrimaryAction runs on HIDE clicks from either button, and onCustomAction runs on CUSTOM
 * clicks; either may be null, in which case the click does nothing.
 */
internal class CardOverlayViewModel(
    val overlay: BCOverlay,
    private val onPrimaryAction: (() -> Unit)? = null,
    private val onCustomAction: (() -> Unit)? = null,
) : KoinComponent {

    private val disposables = CompositeDisposable()
    /**
     * Resolved lazily through Koin on first access, which happens only when a URL click reaches a
     * post.
     */
    private val notificationRepository: NotificationRepository by inject()

    /**
     * Does nothing when the overlay has no primary button; the secondary handler behaves the same
     * way.
     */
    fun onPrimaryButtonClicked() {
        overlay.primaryButton?.apply {
            handleButtonClick(this)
        }
    }

    fun onSecondaryButtonClicked() {
        overlay.secondaryButton?.apply {
            handleButtonClick(this)
        }
    }

    @Suppress("ComplexCondition")
    private fun handleButtonClick(button: BCOverlayButton) {
        when (button.action) {
            // HIDE is ignored on BLOCKER overlays, so a blocker cannot be dismissed through either
            // of its buttons.
            BCOverlayAction.HIDE -> if (overlay.type != BCOverlayType.BLOCKER) onPrimaryAction?.invoke()
            BCOverlayAction.ONBOARD, BCOverlayAction.OPEN_URL -> {
                val title = button.label
                val url = button.url
                val target = button.target
                val isOnboard = button.action == BCOverlayAction.ONBOARD
                // Without a url, ONBOARD and OPEN_URL clicks post nothing.
                if (url != null) {
                    val fullUrl = url.removePrefix("https://").removePrefix("http://").let { "https://$it" }
                    // A null target, or any target not listed here, posts nothing.
                    when (target) {
                        // Only the internal browser target tells onboarding apart from plain
                        // loading; a missing label becomes an empty title.
                        BCOverlayTarget.INTERNAL_BROWSER -> notificationRepository.post(
                            event = if (isOnboard) {
                                BCUiCardViewEventOnOnboarding(title ?: "", fullUrl)
                            } else {
                                BCUiCardViewEventOnLoadInternal(title ?: "", fullUrl)
                            }
                        )
                        BCOverlayTarget.DEEP_LINK -> notificationRepository.post(
                            BCUiCardViewEventOnLoadDeepLink(fullUrl)
                        )
                        BCOverlayTarget.EXTERNAL_BROWSER -> notificationRepository.post(
                            BCUiCardViewEventOnLoadExternal(fullUrl)
                        )
                        else -> Unit
                    }
                }
            }

            // CUSTOM calls onCustomAction whatever the overlay type is; any other action is
            // ignored.
            BCOverlayAction.CUSTOM -> onCustomAction?.invoke()
            else -> Unit
        }
    }

    /**
     * Called from CardOverlayView.onDetachedFromWindow; nothing in this class adds to these
     * disposables.
     */
    fun dispose() = disposables.dispose()

    /**
     * Colour getters return resource ids for the view's colour setters. BLOCKER gives white text
     * on light red, with a white primary button labelled in light red. WARNING or null gives blue
     * text on light blue, with a blue primary button labelled in white.
     */
    val textColor: Int
        @ColorRes get() = when (overlay.type) {
            BCOverlayType.BLOCKER -> android.R.color.white
            BCOverlayType.WARNING, null -> R.color.privatra_blue_ignore_mode
        }

    val backgroundColor: Int
        @ColorRes get() = when (overlay.type) {
            BCOverlayType.BLOCKER -> R.color.privatra_light_red
            BCOverlayType.WARNING, null -> R.color.privatra_light_blue_ignore_mode
        }

    val primaryButtonBackgroundColor: Int
        @ColorRes get() = when (overlay.type) {
            BCOverlayType.BLOCKER -> android.R.color.white
            BCOverlayType.WARNING, null -> R.color.privatra_blue_ignore_mode
        }

    val primaryButtonTextColor: Int
        @ColorRes get() = when (overlay.type) {
            BCOverlayType.BLOCKER -> R.color.privatra_light_red
            BCOverlayType.WARNING, null -> android.R.color.white
        }

    /**
     * Used for both the text colour and the outline stroke of the secondary button.
     */
    val secondaryButtonTintColor: Int
        @ColorRes get() = when (overlay.type) {
            BCOverlayType.BLOCKER -> android.R.color.white
            BCOverlayType.WARNING, null -> R.color.privatra_blue_ignore_mode
        }

    /**
     * A missing button or label yields an empty title, and the same holds for the secondary title.
     */
    val primaryButtonTitle: String
        get() = overlay.primaryButton?.label ?: ""

    val secondaryButtonTitle: String
        get() = overlay.secondaryButton?.label ?: ""

    val title: String
        get() = overlay.title ?: ""

    val message: String
        get() = overlay.body ?: ""

    /**
     * Counts the non-null buttons, from 0 to 2; CardOverlayView narrows both buttons to wrap
     * content only when this is 1.
     */
    val numOfButtons: Int
        get() = (if (overlay.primaryButton != null) 1 else 0) + (if (overlay.secondaryButton != null) 1 else 0)

    val primaryButtonVisibility: Boolean
        get() = isButtonVisible(overlay.primaryButton)

    val secondaryButtonVisibility: Boolean
        get() = isButtonVisible(overlay.secondaryButton)

    private companion object {
        // A button is visible when its action is HIDE or CUSTOM, or when it is ONBOARD or OPEN_URL
        // with a non-blank url and a non-null target. A null button passes neither check and stays
        // hidden. For example, an OPEN_URL button whose url is only spaces is hidden, even though
        // a click on it would still post.
        private fun isButtonVisible(button: BCOverlayButton?): Boolean {
            val url = button?.url
            return (button?.action == BCOverlayAction.ONBOARD || button?.action == BCOverlayAction.OPEN_URL)
                    && url != null && !url.isBlank() && button?.target != null
                    || (button?.action == BCOverlayAction.HIDE || button?.action == BCOverlayAction.CUSTOM)
        }
    }
}
