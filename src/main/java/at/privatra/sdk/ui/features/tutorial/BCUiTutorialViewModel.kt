/*
 * Holds the tutorial's pages and pagination colors, and turns page button presses into navigation
 * and side effects. The init subscription maps each action pushed into buttonPressed. Continue and
 * restart emit on nextPage and restart for the fragment to move its pager, skip and onboarding
 * call skip, and browser actions do nothing here. Skipping raises a notification permission
 * request on Android 13 and higher and posts the skip event; for onboarding it also reloads the
 * cards.
 */
package at.privatra.sdk.ui.features.tutorial

import android.Manifest
import android.os.Build

import androidx.lifecycle.ViewModel

import at.privatra.sdk.token.BCTutorialButtonAction
import at.privatra.sdk.token.BCTutorialPage
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject

internal class BCUiTutorialViewModel(
    private val notificationRepository: NotificationRepository,
    private val cardRepository: CardRepository
) : ViewModel() {
    /**
     * Set by the fragment from its arguments before the pager reads it; reading it before that
     * throws, since it is lateinit.
     */
    lateinit var pages: List<BCTutorialPage>
    /**
     * Null keeps the fragment's default dot colors.
     */
    var paginationPrimaryColor: Int? = null
    var paginationSecondaryColor: Int? = null
    private val disposables = CompositeDisposable()

    /**
     * Raised only inside this class and exposed to the fragment through the ViewRequest type.
     */
    private val permissionRequests = ViewRequestImpl<PermissionRequest>()
    val permissionRequest: ViewRequest<PermissionRequest> = permissionRequests

    val buttonPressed: PublishSubject<BCTutorialButtonAction> = PublishSubject.create()
    /**
     * A PublishSubject keeps no value, so a nextPage or restart emitted while no view is
     * subscribed is dropped.
     */
    val nextPage: PublishSubject<Unit> = PublishSubject.create()
    val restart: PublishSubject<Unit> = PublishSubject.create()

    init {
        // React to the action of the button pressed on a tutorial page
        disposables.add(
            buttonPressed.subscribe { action ->
                when (action) {
                    BCTutorialButtonAction.EXTERNAL_BROWSER, BCTutorialButtonAction.INTERNAL_BROWSER -> Unit
                    BCTutorialButtonAction.SKIP -> skip()
                    BCTutorialButtonAction.ONBOARDING -> skip(true)
                    BCTutorialButtonAction.CONTINUE -> nextPage.onNext(Unit)
                    BCTutorialButtonAction.RESTART -> restart.onNext(Unit)
                }
            }
        )
    }

    /**
     * Ends the buttonPressed subscription made in init.
     */
    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older versions
     * make no request. The result callback ignores the outcome, and the skip event is posted
     * either way.
     */
    fun skip(reloadCards: Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionRequests.raise(
                PermissionRequest(arrayOf(Manifest.permission.POST_NOTIFICATIONS), result = { })
            )
        }
        notificationRepository.post(BCUiTutorialEventOnSkip)
        if (reloadCards) {
            cardRepository.reloadCards()
        }
    }
}
