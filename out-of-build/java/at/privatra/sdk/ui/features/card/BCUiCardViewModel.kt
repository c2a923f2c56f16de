/*
 * Shows the current card header: at construction it subscribes once to the header stream from
 * CardRepository, passes it through l0_2 and ChainedObserver, and writes the results into
 * cardHeaderViewModel. The subscription is kept in a composite that is disposed when the view
 * model is cleared.
 */
package at.privatra.sdk.ui.features.card

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.card.CardRepository

import io.flutter.plugins.webviewflutter.l0_2

import nd.CompositeDisposable

import rd.RxDefaults

import td.ConsumerObserver

import app.messages.ErrorHandlers
import app.messages.FatalErrors

import ud.ChainedObserver

import yb.ValueSubject

internal class BCUiCardViewModel(cardRepository: CardRepository) : ViewModel() {
    private val disposables: CompositeDisposable = CompositeDisposable()

    val cardHeaderViewModel: ValueSubject<BCUiCardHeaderModel?> = ValueSubject<BCUiCardHeaderModel?>()

    init {
        val currentCardHeader = cardRepository.getCurrentCardHeader()
        val headerMapper = l0_2(3)
        // forwards the mapped header into cardHeaderViewModel
        val observer = ConsumerObserver(cardHeaderViewModel, RxDefaults.ON_ERROR)
        try {
            currentCardHeader.subscribeActual(ChainedObserver(observer, headerMapper, 1))
        } catch (e: NullPointerException) {
            throw e
        } catch (e: Throwable) {
            // other failures are reported and rethrown wrapped in a NullPointerException
            FatalErrors.throwIfFatal(e)
            ErrorHandlers.onError(e)
            val npe = NullPointerException("Actually not, but can't throw other exceptions due to RS")
            npe.initCause(e)
            throw npe
        }
        // The observer is registered only after subscribing succeeded; if subscribeActual throws,
        // construction fails and nothing is left to dispose.
        disposables.add(observer)
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

}
