package at.privatra.sdk.ui.presentation.views.barcode

import at.privatra.sdk.ui.R

/**
 * Data for BarcodeView; with a short code the label uses the 48 style, otherwise the 24 style.
 */
class BarcodeViewModel(
  val longCode: String,
  val shortCode: String?,
  val barcodeColor: String?,
  val showPrivatraLogo: Boolean
) {
  val barcodeLabelStyle: Int = if(shortCode != null) R.style.BCUi_Text_Medium_48_FixedBlue else R.style.BCUi_Text_Medium_24_FixedBlue
}
