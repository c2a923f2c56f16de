/*
 * Turns a nullable card header model into a title and icon states, defaulting to an empty title
 * and null states. It listens to the repository's card view events and turns each one into
 * isTitleHidden, which is true only for PAN_NOT_VISIBLE. Each icon click installs, through the
 * shared SerialDisposable, a watcher that posts USER_PREFERENCE_CARD_BACK on VISIBLE events. The
 * click then calls the matching PrivaTraUI tap callback if one is set. dispose ends every
 * subscription.
 */
package at.privatra.sdk.ui.presentation.views.cardheader

import android.util.Log

import at.privatra.sdk.ui.PrivaTraUI
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.features.card.CardsViewEvent
import at.privatra.sdk.ui.features.card.CardsViewEventResponse
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.subjects.BehaviorSubject

import org.koin.core.component.inject

class CardHeaderViewModel(model: CardHeaderModel?) : KoinComponent {
    private val notificationRepository: NotificationRepository by inject()

    private val disposables = CompositeDisposable()
    /**
     * SerialDisposable keeps only the latest click's watcher and disposes the previous one on set.
     * Adding it to disposables lets dispose end it too.
     */
    private val cardBackSubscription = SerialDisposable().also { disposables.add(it) }

    val title = model?.cardName.orEmpty()
    val scanIconState = model?.showScanButton
    val warningIconState = model?.showWarningButton
    val settingsIconState = model?.showSettingsButton
    /**
     * Starts at false, so a new subscriber sees the title as shown at once.
     */
    val isTitleHidden: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    val onScanClicked: () -> Unit = {
        Log.d("CardHeaderViewModel", "ScanClicked")
        cardBackSubscription.set(notificationRepository.cardViewEvent.subscribeIO {
            // Only VISIBLE events post the response. The watcher stays subscribed after posting,
            // so later VISIBLE events post again until another click or dispose replaces it.
            if (it != CardsViewEvent.VISIBLE) {
                return@subscribeIO
            }
            notificationRepository.post(
                CardsViewEventResponse.USER_PREFERENCE_CARD_BACK,
            )
        })
        PrivaTraUI.onScanButtonTap?.invoke()
    }

    val onWarningClicked: () -> Unit = {
        Log.d("CardHeaderViewModel", "WarningClicked")
        cardBackSubscription.set(notificationRepository.cardViewEvent.subscribeIO {
            if (it != CardsViewEvent.VISIBLE) {
                return@subscribeIO
            }
            notificationRepository.post(
                CardsViewEventResponse.USER_PREFERENCE_CARD_BACK,
            )
        })
        PrivaTraUI.onWarningButtonTap?.invoke()
    }

    val onSettingsClicked: () -> Unit = {
        cardBackSubscription.set(notificationRepository.cardViewEvent.subscribeIO {
            if (it != CardsViewEvent.VISIBLE) {
                return@subscribeIO
            }
            notificationRepository.post(
                CardsViewEventResponse.USER_PREFERENCE_CARD_BACK,
            )
        })
        PrivaTraUI.onSettingsButtonTap?.invoke()
    }

    init {
        disposables.add(
            notificationRepository.cardViewEvent.subscribeIO {
                // Every event updates the flag: PAN_NOT_VISIBLE gives true and any other event
                // gives false.
                isTitleHidden.onNext(it == CardsViewEvent.PAN_NOT_VISIBLE)
            },
        )
    }

    fun dispose() {
        disposables.dispose()
    }
}
