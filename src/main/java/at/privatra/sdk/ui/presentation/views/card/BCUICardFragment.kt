/*
 * Hosts a payment screen as a child fragment and links its callbacks to a view model and a dialog
 * service. onCreate resolves the component and view model, then builds the payment screen with its
 * settings, listeners and any pending promo code. onViewCreated then adds that screen to the
 * layout container, or only refreshes its cards if it is already attached. A notification that
 * arrives while no dialog can be shown is stored in the UI repository's cachedNotifications list,
 * replayed on the next onResume and then cleared. onResume raises screen brightness and onPause
 * resets it; onResume instead navigates back when the token repository is locked.
 */
package at.privatra.sdk.ui.presentation.views.card

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders
import at.privatra.sdk.token.BCAcknowledgeType
import at.privatra.sdk.token.BCNotificationType
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenNoNetworkException
import at.privatra.sdk.ui.BCCardFragmentPagerAdapter
import at.privatra.sdk.ui.BCFragmentCard
import at.privatra.sdk.ui.BCPaymentScreen
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.entities.BCUINotification
import at.privatra.sdk.ui.databinding.PrivatraSdkUiFragmentCardBinding
import at.privatra.sdk.ui.injection.BCUIComponent
import at.privatra.sdk.ui.injection.BCUIViewModelFactory
import at.privatra.sdk.ui.presentation.viewmodles.card.BCUICardFragmentViewModel
import at.privatra.sdk.ui.presentation.views.BCUIPageFragment
import at.privatra.sdk.ui.presentation.viewservices.BCUIIDialogService
import at.privatra.sdk.ui.presentation.viewservices.BCUIIDialogService.BCUIDialogType
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUIIBackButtonParticipant

/**
 * Acts as every listener the payment screen accepts; createPaymentScreen registers this instance
 * for each of them.
 */
class BCUICardFragment : BCUIPageFragment(),
    BCCardFragmentPagerAdapter.BCNotificationListener,
    BCFragmentCard.BCPaymentResultListener,
    BCUIIBackButtonParticipant, BCPaymentScreen.BCWebViewNavigation,
    BCPaymentScreen.BCUICardsViewListener,
    BCPaymentScreen.BCLoyaltyListener {

    companion object {
        fun createInstance(): BCUICardFragment {
            return BCUICardFragment()
        }
    }

    /**
     * Set in onCreateView; viewModel and paymentScreen are set earlier in onCreate, so any
     * callback that runs before onCreate would hit an uninitialized lateinit.
     */
    private lateinit var binding: PrivatraSdkUiFragmentCardBinding
    private lateinit var viewModel: BCUICardFragmentViewModel
    private lateinit var paymentScreen: BCPaymentScreen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The component must be assigned first, because the view model factory and
        // createPaymentScreen both read it.
        component = BCUIComponent.get(this)
        viewModel = ViewModelProviders.of(this, BCUIViewModelFactory(component))
            .get(BCUICardFragmentViewModel::class.java)
        initializeViewModel(viewModel)
        // The payment screen is built once per fragment instance, so when the view is recreated
        // the same screen object is reused.
        createPaymentScreen()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(
            inflater, R.layout.privatra_sdk_ui_fragment_card, container, false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after inflation because the child transaction needs the container view from the
        // layout.
        attachPaymentScreen()
        updateToolbar(null, null, null)
    }

    override fun onResume() {
        super.onResume()
        // When locked, the user is sent back and cached notifications stay cached, but brightness
        // is still raised below.
        if (!component.tokenRepository().isUnlocked()) {
            viewModel.navigateBack()
        } else if (component.uiRepository().cachedNotifications.isNotEmpty()) {
            // show the notifications that arrived while the fragment was not visible
            component.uiRepository().cachedNotifications.toList().forEach {
                showNotificationDialog(
                    it.identifier,
                    it.title,
                    it.message,
                    false,
                    it.notificationType
                )
            }
            // The cache is cleared once every cached notification has been shown.
            component.uiRepository().cachedNotifications.clear()
        }
        // Brightness is raised on every resume and restored in onPause, so the two calls stay
        // paired.
        viewModel.setBrightnessToMax(activity?.window)
    }

    override fun onPause() {
        super.onPause()
        viewModel.resetBrightness(activity?.window)
    }

    override fun handleBackButton(): Boolean {
        // Returns the payment screen's answer on whether it consumed the back press.
        return paymentScreen.onBackPressed()
    }

    override fun handleCloseButton(): Boolean {
        return paymentScreen.onCloseMenuClicked()
    }

    private fun createPaymentScreen() {
        paymentScreen = BCPaymentScreen.newInstance().apply {
            // Sound, vibration and retailer are read from the view model only here, so later
            // changes are not passed to an existing screen.
            enableSound(viewModel.isSoundEnabled)
            enableVibration(viewModel.isVibrateEnabled)
            setBCUICardsViewListener(this@BCUICardFragment)
            setRetailer(viewModel.retailerId)
            setNotificationListener(this@BCUICardFragment)
            setWebViewNavigationListener(this@BCUICardFragment)
            setLoyaltyListener(this@BCUICardFragment)
            setBCPaymentResultListener(this@BCUICardFragment)
            // Crash reports from the payment screen are forwarded to the view model as errors.
            setBCCrashReportListener { e -> viewModel.notifyError(e) }
            // The promo code is handed over once and then cleared from the repository, so a later
            // payment screen does not apply it again.
            component.uiRepository().promoCode?.run {
                setPromoCode(this)
                component.uiRepository().promoCode = null
            }
        }
    }

    private fun attachPaymentScreen() {
        // A fragment's id is its container id once it has been added, so on view recreation the
        // existing screen is found and only its cards are refreshed instead of replacing it.
        if (childFragmentManager.findFragmentById(paymentScreen.id) == null) {
            childFragmentManager.beginTransaction().replace(
                R.id.privatra_sdk_ui_fragment_card_container,
                paymentScreen
            ).commit()
        } else {
            // Refreshes the cards without re-adding the fragment.
            paymentScreen.updateCards()
        }
    }

    override fun showUrl(
        url: String?,
        type: BCPaymentScreen.BCUICardsViewListener.BCUIUrlType
    ) {
        // A null url shows the network error dialog; the url type is not used.
        url?.let(viewModel::navigateToWebView) ?: dialogService.displayNetworkErrorDialog()
    }

    override fun showError(error: BCTokenException?) {
        // A missing error is treated the same as a network failure.
        if (error == null || error is BCTokenNoNetworkException) {
            dialogService.displayNetworkErrorDialog()
        } else {
            dialogService.displayDialog(
                R.drawable.privatra_sdk_ui_ic_attention,
                getString(R.string.privatra_sdk_ui_error),
                error.message!!,
                getString(R.string.privatra_sdk_ui_btn_next),
                null,
                null,
                null,
                BCUIIDialogService.BCUIDialogType.INFO
            )
        }
    }

    /**
     * Title, message and type are asserted non-null on both paths, so a null in any of them
     * throws.
     */
    override fun onReceiveNotification(
        identifier: Long,
        title: String?,
        message: String?,
        isError: Boolean,
        notificationType: BCNotificationType?
    ) {
        // cache the notification when it cannot be shown right now
        if (activity == null || activity!!.isFinishing || activity!!.isDestroyed || !isAdded) {
            // Stored entries are shown later by onResume.
            component.uiRepository().cachedNotifications.add(
                BCUINotification(
                    identifier,
                    title!!,
                    message!!,
                    isError,
                    notificationType!!
                )
            )
        } else {
            showNotificationDialog(
                identifier,
                title!!,
                message!!,
                isError,
                notificationType!!
            )
        }
    }

    /**
     * ALERT shows one button with no listener, CONFIRM reports the user's choice back to the
     * payment screen by identifier, and any other type shows nothing.
     */
    private fun showNotificationDialog(
        identifier: Long,
        title: String,
        message: String,
        isError: Boolean,
        type: BCNotificationType
    ) {
        when (type) {
            // Icon -1 is passed in place of a drawable resource.
            BCNotificationType.ALERT -> {
                dialogService.displayDialog(
                    -1,
                    title,
                    message,
                    getString(R.string.privatra_sdk_ui_btn_next),
                    null,
                    null,
                    null,
                    if (isError) BCUIDialogType.INFO else BCUIDialogType.INFO
                )
            }
            // Cancel sends BCAcknowledgeType.CANCEL and next sends OK for the same identifier.
            BCNotificationType.CONFIRM -> {
                dialogService.displayDialog(
                    -1,
                    title,
                    message,
                    getString(R.string.privatra_sdk_ui_btn_cancel),
                    DialogInterface.OnClickListener { di, i ->
                        paymentScreen.acknowledgeNotification(
                            identifier,
                            BCAcknowledgeType.CANCEL
                        )
                    },
                    getString(R.string.privatra_sdk_ui_btn_next),
                    DialogInterface.OnClickListener { di, i ->
                        paymentScreen.acknowledgeNotification(
                            identifier,
                            BCAcknowledgeType.OK
                        )
                    },
                    if (isError) BCUIDialogType.INFO else BCUIDialogType.INFO
                )
            }
            else -> {
            }
        }
    }

    /**
     * The toolbar state is kept in the view model rather than set on views here.
     */
    override fun updateToolbar(
        title: String?,
        navigationIconLeft: Drawable?,
        navigationIconRight: Drawable?
    ) = viewModel.updateToolbar(title, navigationIconLeft, navigationIconRight)

    /**
     * Loyalty data comes straight from the view model each time the payment screen asks for it.
     */
    override fun getLoyaltyData() = viewModel.loyaltyData

    /**
     * The payment outcome is only forwarded to the view model.
     */
    override fun paymentDidSucceed() {
        viewModel.notifyPaymentDidSucceed()
    }

    override fun paymentDidFail() {
        viewModel.notifyPaymentDidFail()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
