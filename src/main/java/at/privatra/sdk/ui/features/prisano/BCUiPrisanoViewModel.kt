/*
 * Runs the Prisano purchase flow as a view model that the screen starts by calling initialize
 * once. initialize first subscribes to the connected-machine and product-selection streams. It
 * then picks the payable accounts by app type and either shows an error dialog, goes straight to
 * selectAccount, or offers an account chooser. selectAccount opens a machine chooser, fills it
 * from scan results and connects to the row the user picks; a connected machine leads to the
 * product grid, and a chosen product is passed to the repository. The view follows every step only
 * through navigationRequest and showProgress.
 */
package at.privatra.sdk.ui.features.prisano

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.prisano.PrisaNoRepository
import at.privatra.sdk.ui.business.prisano.VendingMachine
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiPrisanoNotSupportedError
import at.privatra.sdk.ui.business.models.BCUiNoPayableAccountsError
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.models.map
import at.privatra.sdk.ui.business.models.toGenericChooserModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.prisano.product.ChooseProductViewEventOnSelected
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEventOnSelected
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ChooseProductNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.GenericChooserFragmentNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.utils.rx.subscribeIO

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import kotlinx.coroutines.launch

/**
 * Drives the Prisano flow: picks a payable account, scans for or connects to a vending machine,
 * and confirms the product payment, reporting through navigation requests and the progress stream.
 */
internal class BCUiPrisanoViewModel(
    private val context: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository,
    private val prisaNoRepository: PrisaNoRepository,
    private val providerRepository: ProviderRepository,
) : ViewModel() {

    /**
     * Holds every Rx subscription made in initialize and selectAccount, so onCleared can end them
     * all at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept as the implementation type so this class can call raise; the view only gets the
     * ViewRequest type below.
     */
    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl
    val messageRequest: ViewRequest<MessageRequest> = ViewRequestImpl()
    val permissionRequest: ViewRequest<PermissionRequest> = ViewRequestImpl()

    /**
     * A BehaviorSubject replays its latest value, so a view that subscribes to showProgress late
     * still sees the current state; before the first onNext there is nothing to replay.
     */
    private val progressRelay = BehaviorSubject.create<Boolean>()
    val showProgress: Observable<Boolean> = progressRelay

    /** The machines listed in the machine chooser, in its row order. */
    private var machines = listOf<VendingMachine>()

    /** Set by the first initialize; a recreated fragment view finds the flow already running. */
    private var initialized = false

    fun initialize(machineName: String?) {
        if (initialized) return
        initialized = true

        // A connected machine moves on to the product grid; failed calls show a dialog (showError).
        prisaNoRepository.connectedVendingMachine.subscribeIO { result ->
            progressRelay.onNext(false)

            // Progress stops for every result, but the product grid is opened only when the result
            // carries a machine.
            result.value?.let { navigationRequestImpl.raise(ChooseProductNavigationRequest(it)) }
        }.let(disposables::add)

        notificationRepository.chooseProductViewEvent.subscribeIO { event ->
            if (event is ChooseProductViewEventOnSelected) {
                progressRelay.onNext(true)

                // Progress goes on before the call; runCatching turns any thrown error into a
                // dialog instead of letting it escape the coroutine, and that dialog's action
                // clears the progress.
                viewModelScope.launch {
                    runCatching { prisaNoRepository.didSelectProduct(event.product) }.onFailure(::showError)
                }
            }
        }.let(disposables::add)

        // Precondition: a card provider must be registered before initialize, otherwise it throws
        // here.
        val cardProvider = providerRepository.cardProvider
            ?: throw Exception("Card provider not set!")

        // MERCHANT_SCAN offers at most the current payable account (none when it is null);
        // USER_SCAN offers every payable account of the provider.
        val accounts = when (cardRepository.getAppType()) {
            BCUiSdkConfig.AppType.MERCHANT_SCAN ->
                listOfNotNull(cardProvider.currentPayableAccount)
            BCUiSdkConfig.AppType.USER_SCAN ->
                cardProvider.payableAccounts
        }

        // Zero accounts give an error dialog, one is selected without asking, more are offered in
        // a chooser; e.g. a merchant app with a null current account gets size 0 and the dialog.
        when (accounts.size) {
            0 -> {
                val model = BCUiNoPayableAccountsError.toDialogModel(context, onActionPassed = { progressRelay.onNext(false) })
                navigationRequestImpl.raise(
                    DialogNavigationRequest(model)
                )
            }
            1 -> {
                val selectedAccount = accounts.single()
                selectAccount(machineName, selectedAccount)
            }
            else -> {
                // Subscribed before the chooser is raised, so a pick made once it shows is caught;
                // take(1) ends this subscription after the first pick.
                notificationRepository.genericChooserViewEvent
                    .ofType(GenericChooserViewEventOnSelected::class.java).take(1)
                    .subscribeIO {
                        // The chosen row is matched back by index; later selections belong to
                        // the machine chooser.
                        selectAccount(
                            macAddress = machineName,
                            account = accounts.getOrNull(it.index) ?: return@subscribeIO
                        )
                    }
                    .let(disposables::add)

                val title = context.getString(R.string.bcui_prisaNo_accountchooserview_headline)
                // Rows follow the order of accounts, so row index i is accounts[i]; e.g. picking
                // the second row selects accounts[1].
                val genericChooserFragment = GenericChooserFragment.createInstance(
                    title = title,
                    items = accounts.map { it.toGenericChooserModel() },
                )

                navigationRequestImpl.raise(
                    GenericChooserFragmentNavigationRequest(
                        fragment = genericChooserFragment
                    )
                )
            }
        }
    }

    /**
     * A Prisano account subscribes to the scan result, opens a machine chooser with no items yet,
     * then starts the scan. Any other account gets a not-supported dialog.
     */
    fun selectAccount(macAddress: String?, account: BCUiPayableAccount) {
        if (account.isPrisano) {
            // Any scan end clears the progress indicator that startScan switched on.
            prisaNoRepository.onScanFinished.subscribeIO {
                progressRelay.onNext(false)
            }.let(disposables::add)

            // With a known address the connect headline is formatted with that MAC; without one
            // the generic machine chooser headline is used.
            val boxTitle = macAddress?.let { mac ->
                context.getString(R.string.bcui_prisaNo_machineConnect_headline).format(mac)
            } ?: context.getString(R.string.bcui_prisaNo_machinechooserview_headline)

            val genericChooserFragment = GenericChooserFragment.createInstance(
                title = boxTitle,
                items = null,
            )
            navigationRequestImpl.raise(
                GenericChooserFragmentNavigationRequest(
                    fragment = genericChooserFragment
                )
            )

            // Only chooser selections of a listed VendingMachine trigger a connect; other
            // selections are ignored.
            notificationRepository.genericChooserViewEvent.ofType(GenericChooserViewEventOnSelected::class.java).subscribeIO {
                // The row index maps into machines as last set from the scan stream; e.g. with two
                // listed machines index 1 connects the second, and an index past the list does
                // nothing.
                machines.getOrNull(it.index)?.let { machine -> connectToMachine(machine) }
            }.let(disposables::add)

            // Without a known machine address the found machines are listed in the chooser (once
            // there are any: the chooser is not shown yet when the scan starts with none)
            if (macAddress == null) {
                prisaNoRepository.vendingMachines.filter { it.isNotEmpty() }.subscribeIO {
                    // machines is replaced before the chooser is updated, so the row indices and
                    // the list stay aligned.
                    machines = it
                    genericChooserFragment.update(it.map { machine -> GenericChooserModel(machine.title, null) })
                }.let(disposables::add)
            }

            // Started last, after all scan-related subscriptions exist, so results arriving right
            // away already have subscribers.
            startScan(macAddress)
        } else {
            // The not-supported dialog's action also clears the progress indicator.
            val model = BCUiPrisanoNotSupportedError.toDialogModel(
                context = context,
                onActionPassed = { progressRelay.onNext(false) }
            )

            navigationRequestImpl.raise(
                DialogNavigationRequest(model)
            )
        }
    }

    override fun onCleared() {
        // Ends the Rx subscriptions; coroutines launched in viewModelScope are cancelled by the
        // ViewModel itself when it is cleared.
        disposables.dispose()
        super.onCleared()
    }

    private fun connectToMachine(machine: VendingMachine) {
        // Progress is set inside the coroutine before connect; a failure goes to showError, and a
        // success arrives through connectedVendingMachine, whose handler clears the progress.
        viewModelScope.launch {
            progressRelay.onNext(true)
            runCatching { prisaNoRepository.connect(machine) }.onFailure(::showError)
        }
    }

    private fun showError(error: Throwable) {
        // map converts the Throwable into the error model that toDialogModel accepts; the dialog's
        // action clears the progress indicator.
        val model = map(error).toDialogModel(context, onActionPassed = { progressRelay.onNext(false) })
        navigationRequestImpl.raise(DialogNavigationRequest(model))
    }

    /**
     * A null macAddress scans for any machine, otherwise the address is passed to the repository
     * unchanged; failures become a dialog and onScanFinished clears the progress.
     */
    private fun startScan(macAddress: String?) {
        viewModelScope.launch {
            progressRelay.onNext(true)
            runCatching { prisaNoRepository.startScanForVendingMachines(macAddress) }.onFailure(::showError)
        }
    }
}
