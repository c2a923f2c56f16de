/*
 * Bundles three payment and PIN callbacks behind one Function1. Each public constructor fixes a
 * case number and stores its arguments in the shared flag, owner, payload and extra fields. Case 0
 * hands a token result callback to the token manager to set up a PIN. Case 1 updates the merchant
 * token confirmation overlay from a mode value. Any other case starts a QR code coroutine on the
 * payment view model's scope.
 */
package app.ui.actions

import android.content.Context
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.pin.PinRepositoryImpl
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayConfirmMerchantTokenViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import app.payment.ProcessQrCodeCoroutine
import kotlinx.coroutines.launch

internal class PaymentActionHandler : Function1<Any?, Unit> {
  private val caseIndex: Int
  private val flag: Boolean
  private val owner: Any
  private val payload: Any?
  private val extra: Any?

  private constructor(
    caseIndex: Int,
    flag: Boolean,
    owner: Any,
    payload: Any?,
    extra: Any?,
  ) {
    this.caseIndex = caseIndex
    this.flag = flag
    this.owner = owner
    this.payload = payload
    this.extra = extra
  }

  constructor(
    repository: PinRepositoryImpl,
    pinBytes: ByteArray,
    miniAppId: String,
    withBiometrics: Boolean,
  ) : this(0, withBiometrics, repository, pinBytes, miniAppId)

  constructor(
    viewModel: PaymentOverlayConfirmMerchantTokenViewModel,
    paymentModel: PaymentModel,
    withPin: Boolean,
    context: Context,
  ) : this(1, withPin, viewModel, paymentModel, context)

  /**
   * The arguments are swapped on storage, with tokenId becoming payload and qrCodeString becoming
   * extra. The last case restores them, so the coroutine receives owner, argument, qrCodeString,
   * tokenId and flag in that order.
   */
  constructor(
    owner: BCUiPaymentViewModel,
    qrCodeString: String,
    tokenId: String,
    flag: Boolean,
  ) : this(2, flag, owner, tokenId, qrCodeString)

  override fun invoke(o: Any?) {
    when (caseIndex) {
      0 -> {
        o as BCTokenManager.BCTokenResultCallback
        val manager = (owner as PinRepositoryImpl).tokenManager
        val hostAppUserId = owner.settingsRepository.config.hostAppUserId
        manager.setupPin(payload as ByteArray, extra as String, hostAppUserId, flag, o)
      }
      1 -> {
        val mode = o as Int?
        val paymentModel = payload as PaymentModel
        val vm = owner as PaymentOverlayConfirmMerchantTokenViewModel
        // Only a mode of exactly 0 shows the confirm page with the merchant, while null or any
        // other number shows the confirmed page. When flag is set, the confirmed action is skipped
        // and the message is an empty string.
        if (mode == null || mode != 0) {
          if (!flag) {
            paymentModel.confirmedAction?.invoke()
          }
          vm.pageType.accept(PaymentOverlayPaymentViewModel.PageType.CONFIRMED)
          vm.message.accept(
            if (flag) {
              ""
            } else {
              (extra as Context).getString(R.string.bcui_paymentoverlay_confirmed)
            }
          )
          vm.icon.accept(R.drawable.bcui_ic_privatra_white)
        } else {
          vm.pageType.accept(PaymentOverlayPaymentViewModel.PageType.CONFIRM)
          vm.message.accept(paymentModel.merchant)
        }
      }
      else -> {
        o as String
        (owner as BCUiPaymentViewModel).viewModelScope.launch(
            block =
                ProcessQrCodeCoroutine(owner, o, extra as String, payload as String, flag)
        )
      }
    }
  }
}
