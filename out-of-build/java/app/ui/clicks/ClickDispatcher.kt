/*
 * Acts as one click listener for several screens, with the kind number choosing which type the
 * stored target is cast to and which action runs. Kinds 0 and 4 move the welcome and legal
 * fragments onward. Kinds 2, 3 and any other number invoke optional actions on a button, card info
 * view or circle button model. Kind 1 toggles a barcode view between its logo and its code text.
 */
package app.ui.clicks

import android.view.View

import at.privatra.sdk.ui.features.card.cardinfo.CardInfoView
import at.privatra.sdk.ui.features.legal.BCUiLegalFragmentImpl
import at.privatra.sdk.ui.features.pin.CircleButtonModel
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragmentImpl
import at.privatra.sdk.ui.presentation.extensions.formatPrivatra
import at.privatra.sdk.ui.presentation.extensions.setTextAppearanceCompat
import at.privatra.sdk.ui.presentation.extensions.setVisibleAnimated
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import at.privatra.sdk.ui.presentation.views.button.Button

internal class ClickDispatcher : View.OnClickListener {
  private val kind: Int
  private val target: Any

  constructor(target: Any, kind: Int) {
    this.kind = kind
    this.target = target
  }

  override fun onClick(view: View?) {
    when (kind) {
      0 ->
          (target as BCUiWelcomeFragmentImpl)
              .viewModel
              .toLegalOrPinView()
      1 -> {
        val barcode = target as BarcodeView
        // Clicks are ignored while the barcode has no view model.
        val viewModel = barcode.viewModel ?: return
        // Toggles between the logo and the readable code text
        if (barcode.binding.textLayout.visibility == 0) {
          if (viewModel.showPrivatraLogo) {
            val logo = barcode.binding.privatraLogo
            logo.setVisibleAnimated(true)
          }
          val textLayout = barcode.binding.textLayout
          textLayout.setVisibleAnimated(false)
          return
        }
        val barcodeText = barcode.binding.barcodeText
        val labelStyle = viewModel.barcodeLabelStyle
        barcodeText.setTextAppearanceCompat(labelStyle)
        val barcodeText2 = barcode.binding.barcodeText
        val shortCode = viewModel.shortCode
        // The short code is preferred, and the long code is used only when shortCode is null.
        barcodeText2.text = (shortCode ?: viewModel.longCode).formatPrivatra()
        if (viewModel.showPrivatraLogo) {
          val logo = barcode.binding.privatraLogo
          logo.setVisibleAnimated(false)
        }
        val textLayout = barcode.binding.textLayout
        textLayout.setVisibleAnimated(true)
      }
      2 -> {
        val action = (target as Button).actionModel
        action.action?.invoke()
      }
      3 -> (target as CardInfoView).viewModel?.buttonAction?.invoke()
      4 ->
          (target as BCUiLegalFragmentImpl)
              .viewModel
              .toPinView()
      else -> (target as CircleButtonModel).action?.invoke()
    }
  }
}
