/*
 * Packs many unrelated one-argument callbacks into one class. The constructor stores up to three
 * captured values plus a branch number. invoke picks a body by that number and casts p1 and the
 * stored values to the types that body needs. Branches 0–2 hand a token-manager result callback to
 * payment approval, payment cancellation or PIN change. Branches 4–9 update view models or
 * onboarding from chooser events, widths, integer results or a Boolean, and the rest dispatch
 * permission results or fall back to a default location.
 */
package app.card.continuation

import androidx.recyclerview.widget.RecyclerView

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BCUiCameraPermissionError
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.pin.PinRepositoryImpl
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewModel
import at.privatra.sdk.ui.features.prisano.product.ChooseProductFragmentImpl
import at.privatra.sdk.ui.features.prisano.product.ProductsAdapter
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayConfirmViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayMerchantTokenRevokedViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlaySuccessViewModel
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEvent
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEventOnSelected
import at.privatra.sdk.ui.features.provider.BCUiBluetoothProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCameraProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiLocationProviderImpl
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest

import app.prisano.SwitchLambda
import app.context.ExecutionContext
import app.errors.CallbackErrorHelper
import app.scope.ExceptionHandling

// Shared one-argument callback; [branch] selects which body runs.
class CallbackLambda(
    val owner: Any?,
    val secondArg: Any?,
    val firstArg: Any?,
    val branch: Int
) : Function1<Any?, Unit> {

  /**
   * Builds a branch-9 callback: s goes to firstArg and s1 to secondArg, so branch 9 calls
   * continueAfterOnboardingInterceptor(result, s, s1) in the order given here.
   */
  constructor(impl: OnboardingServiceImpl, s: String, s1: String) : this(impl, s1, s, 9)

  /**
   * The caller must pair each branch with matching argument types; any value of another runtime
   * type fails its cast and throws.
   */
  override fun invoke(p1: Any?) {
    when (branch) {
        // secondArg must be a Long and firstArg a String; they are passed with a fixed 0 as the
        // third argument.
        0 -> {
          val callback = p1 as BCTokenManager.BCTokenResultCallback
          val self = owner as CardRepositoryImpl

          self.tokenManager.approvePayment(secondArg as Long, firstArg as String, 0, callback)
        }
		
		// Uses the identifier of the PaymentStateConfirm in secondArg.
		1 -> {
          val callback = p1 as BCTokenManager.BCTokenResultCallback
          val self = owner as CardRepositoryImpl

          self.tokenManager.cancelPayment(
                  (secondArg as PaymentStateConfirm).identifier, firstArg as String, callback)
        }

      // The biometrics flag is read when the callback runs, not when it is built.
      2 -> {
        val callback = p1 as BCTokenManager.BCTokenResultCallback
        val self = owner as PinRepositoryImpl

        self.tokenManager.changePin(
            secondArg as ByteArray,
            firstArg as ByteArray,
            self.userRepository.useBiometrics,
            callback
        )
      }

      // Only a non-null exception returned by invokeCatching reaches ExceptionHandling, together
      // with the ExecutionContext in firstArg.
      3 -> {
        val result = p1 as Throwable
        val exception = CallbackErrorHelper.invokeCatching(owner as Function1<Any?, Unit>, secondArg, null)
        if (exception != null) {
          ExceptionHandling.handle(firstArg as ExecutionContext, exception)
        }
      }

      // Other chooser events are ignored; an index outside the account list in owner makes the
      // lookup throw.
      4 -> {
        val event = p1 as GenericChooserViewEvent
        if (event is GenericChooserViewEventOnSelected) {
          val index = event.index

          val account = (owner as List<BCUiPayableAccount>)[index]

          val self = secondArg as BCUiPrisanoViewModel
          // The card-changed event is posted before selectAccount runs.
          self.eventBus.post(BCUiCardViewEventOnCardChanged(account.cardId))
          self.selectAccount(firstArg as String, account)
        }
      }

      // With width 400 and a margin of 16, (400 − 16) / 3 × 1.3 = 166.4, truncated to 166. A null
      // product list leaves the adapter unset.
      5 -> {
        val width = (p1 as Number).toInt().toFloat()
        val recycler = owner as RecyclerView
        val textMargin = recycler.resources.getDimension(R.dimen.bcui_text_margin)
        val buttonSize = ((width - textMargin) / 3f * 1.3f).toInt()
        val products = secondArg as List<Nothing>?

        if (products != null) {
          val self = firstArg as ChooseProductFragmentImpl

          recycler.adapter =
                  ProductsAdapter(
                          products,
                          self.viewModel.currency,
                          buttonSize,
                          SwitchLambda(self, 11)
                  )
        }
      }

      // A null or non-zero result runs the optional confirmedAction first, then switches page,
      // message and icon to the confirmed state; only 0 keeps the confirm page showing the
      // merchant.
      6 -> {
        val intResult = p1 as Int?
        val model = secondArg as PaymentModel
        val self = owner as PaymentOverlayConfirmViewModel
        if (intResult == null || intResult != 0) {
          model.confirmedAction?.invoke()
          self.pageType.accept(PaymentOverlayPaymentViewModel.PageType.CONFIRMED)
          self.message.accept((firstArg as android.content.Context).getString(R.string.bcui_paymentoverlay_confirmed))
          self.icon.accept(R.drawable.bcui_ic_privatra_white)
        } else {
          self.pageType.accept(PaymentOverlayPaymentViewModel.PageType.CONFIRM)
          self.message.accept(model.merchant)
        }
      }

      // A null or non-zero result shows the reload page; 0 restarts the timeout before returning
      // to the amount page.
      7 -> {
        val intResult = p1 as Int?
        val self = owner as PaymentOverlayMerchantTokenRevokedViewModel
        if (intResult == null || intResult != 0) {
          self.pageType.accept(PaymentOverlayPaymentViewModel.PageType.RELOAD)
          self.message.accept((firstArg as android.content.Context).getCustomString(R.string.bcui_merchantTokenRequest_revokedReload))
        } else {
          self.startTimeout()
          self.pageType.accept(PaymentOverlayPaymentViewModel.PageType.AMOUNT)
          self.message.accept((secondArg as PaymentModel).merchant)
        }
      }

      // 0 shows the success text, 1 the merchant from firstArg, and null or any other value the
      // reload page. Here secondArg holds the Context, unlike branches 6 and 7.
      8 -> {
        val intResult = p1 as Int?
        val self = owner as PaymentOverlaySuccessViewModel

        if (intResult != null && intResult == 0) {
          self.startTimeout()
          self.pageType.accept(PaymentOverlayPaymentViewModel.PageType.AMOUNT)
          self.message.accept((secondArg as android.content.Context).getString(R.string.bcui_paymentoverlay_success))
        } else if (intResult != null && intResult == 1) {
          self.startTimeout()
          self.pageType.accept(PaymentOverlayPaymentViewModel.PageType.AMOUNT)
          self.message.accept((firstArg as PaymentModel).merchant)
        } else {
          self.pageType.accept(PaymentOverlayPaymentViewModel.PageType.RELOAD)
          self.message.accept((secondArg as android.content.Context).getCustomString(R.string.bcui_paymentoverlay_successReload))
        }
      }

      // Progress is forced off before continuing, whatever the interceptor decides.
      9 -> {
        val shouldContinue = p1 as Boolean
        val self = owner as OnboardingServiceImpl
        self.progressService.forceProgress(false)

        self.continueAfterOnboardingInterceptor(
                shouldContinue,
                firstArg as String,
                secondArg as String
        )
      }

      // Dispatches on enum ordinal: 0 runs the function in owner, 1 reports an error through
      // secondArg, 2 opens the explanation dialog with both callbacks, 3 opens the
      // permanently-denied dialog, and any other ordinal does nothing. Reordering the enum
      // constants changes which action runs.
      10 -> {
        val permissionResult = p1 as PermissionRequest.PermissionResult
        val callback = owner as Function0<Unit>

        when (permissionResult.ordinal) {
          0 -> callback()

          1 ->
                  (secondArg as Function1<Any?, Unit>)
                          .invoke(BCUiCameraPermissionError)

          2 ->
                  (firstArg as BCUiBluetoothProviderImpl).openExplanationDialog(
                          callback,
                          secondArg as Function1<Any?, Unit>
                  )

          3 -> (firstArg as BCUiBluetoothProviderImpl).openPermanentlyDeniedDialog()

          else -> {
            Unit
          }
        }
      }

      // Same ordinal dispatch as branch 10, with the camera provider in firstArg.
      11 -> {
        val permissionResult = p1 as PermissionRequest.PermissionResult
        val callback = owner as Function0<Unit>

        when (permissionResult.ordinal) {
          0 -> callback()

          1 ->
                  (secondArg as Function1<Any?, Unit>)
                          .invoke(BCUiCameraPermissionError)

          2 ->
                  (firstArg as BCUiCameraProviderImpl).openExplanationDialog(
                          callback,
                          secondArg as Function1<Any?, Unit>
                  )

          3 -> (firstArg as BCUiCameraProviderImpl).openPermanentlyDeniedDialog()

          else -> {
            Unit
          }
        }
      }

      // The error value is not inspected; setDefaultLocation gets secondArg first and firstArg
      // second.
      12 -> {
        val result = p1 as BCUiError
        val onLocation = firstArg as Function1<Any?, Unit>

        (owner as BCUiLocationProviderImpl).setDefaultLocation(
                secondArg as Function1<Any?, Unit>,
                onLocation
        )
      }
      else -> {
        // Handles any branch value outside 0–12, with the location provider; its
        // permanently-denied dialog also receives the error callback.
        val permissionResult = p1 as PermissionRequest.PermissionResult
        val callback = owner as Function0<Unit>

        when (permissionResult.ordinal) {
          0 -> callback()

          1 ->
                  (secondArg as Function1<Any?, Unit>)
                          .invoke(BCUiLocationPermissionError)

          2 ->
                  (firstArg as BCUiLocationProviderImpl).openExplanationDialog(
                          callback,
                          secondArg as Function1<Any?, Unit>
                  )

          3 ->
                  (firstArg as BCUiLocationProviderImpl).openPermanentlyDeniedDialog(
                          secondArg as Function1<Any?, Unit>
                  )

          else -> {
            Unit
          }
        }
      }
    }
  }
}
