/*
 * Shows a CODE_128 barcode of the model's long code, drawn at the view's current size and redrawn
 * whenever the model is set or the size changes. A tap swaps the barcode area between the logo and
 * the formatted code text, using the model's label style. Padding is added in dark mode or when
 * the injected settings ask for a transparent background.
 */
package at.privatra.sdk.ui.presentation.views.barcode

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiViewBarcodeBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.formatPrivatra
import at.privatra.sdk.ui.presentation.extensions.generateBarcodeBitmap
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.setTextAppearanceCompat
import at.privatra.sdk.ui.presentation.extensions.setVisibleAnimated
import com.google.zxing.BarcodeFormat
import org.koin.core.component.inject

class BarcodeView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

  /**
   * Inflated in init and attached to this view, so it exists before any setter or click runs.
   */
  private val binding: BcuiViewBarcodeBinding
  /**
   * Setting a model redraws the barcode and updates the logo; a null model clears the image and
   * shows the logo.
   */
  var viewModel: BarcodeViewModel? = null
    set(value) {
      field = value
      updateBarcode()
      binding.privatraLogo.setBooleanVisibility(viewModel?.showPrivatraLogo ?: true)
    }

  /**
   * Resolved lazily through Koin; its first use is the settings check in init.
   */
  private val settingsRepositoryLazy : Lazy<SettingsRepository> = inject()
  private val settingsRepository get() = settingsRepositoryLazy.value

  init {
    binding = BcuiViewBarcodeBinding.inflate(LayoutInflater.from(context), this, true)
    // A tap toggles between the logo and the readable code; without a model it does nothing.
    setOnClickListener {
      val viewModel = viewModel ?: return@setOnClickListener
      // While the code text is showing, a tap hides it and brings back the logo, unless the model
      // hides the logo.
      if (binding.textLayout.visibility == VISIBLE) {
        if (viewModel.showPrivatraLogo) binding.privatraLogo.setVisibleAnimated(true)
        binding.textLayout.setVisibleAnimated(false)
        return@setOnClickListener
      }
      // The label style is applied before the text is set; the short code is read when there is one.
      binding.barcodeText.setTextAppearanceCompat(viewModel.barcodeLabelStyle)
      binding.barcodeText.text = (viewModel.shortCode ?: viewModel.longCode).formatPrivatra()
      if (viewModel.showPrivatraLogo) binding.privatraLogo.setVisibleAnimated(false)
      binding.textLayout.setVisibleAnimated(true)
    }

    binding.showBarcodeText.text =
        context.getCustomString(R.string.bcui_barcodeview_showBarcode)
    // Shadows the constructor parameter with the same context obtained from getContext.
    val context = getContext()
    if (context.isDarkMode() || settingsRepository.config.enableTransparentBackground) {
      // Adds 16dp of padding on every side inside barcodeWrapper around the barcode.
      val margin = context.dpToPx(16)
      binding.barcodeWrapper.setContentPadding(margin, margin, margin, margin)
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // The model may be set before layout, while width and height are still 0, so the bitmap is
    // rebuilt here at the laid-out size.
    updateBarcode()
  }

  private fun updateBarcode() {
    // A null model yields a null bitmap, which clears the image. A non-null barcodeColor goes
    // through Color.parseColor, which throws on an unrecognised string. Without one, privatra_blue
    // is used.
    val barcodeBitmap = viewModel?.longCode?.generateBarcodeBitmap(
        BarcodeFormat.CODE_128,
        width,
        height,
        viewModel?.barcodeColor?.let { Color.parseColor(it) } ?: ContextCompat.getColor(
            context,
            R.color.privatra_blue
        ))
    binding.barcode.setImageBitmap(barcodeBitmap)
  }
}
