/*
 * Shows the PIN layout, inflated into this ConstraintLayout, and binds it to whatever PinViewModel
 * is assigned. The viewModel setter sends clicks to the model and subscribes to its visibility,
 * text, title and colour streams. All subscriptions go into one CompositeDisposable, which is
 * disposed on detach together with the model. On construction, a one-time layout check shrinks
 * vertical margins when the number pad turns out shorter than 250 dp.
 */
package at.privatra.sdk.ui.features.pin

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DimenRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiViewPinBinding
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.disposables.CompositeDisposable

internal class PinView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each assignment adds new subscriptions without removing earlier ones. Assigning null only
     * clears the field, and old subscriptions stay until detach. The setter uses binding and
     * disposables, so it must run after construction.
     */
    var viewModel: PinViewModel? = null
        set(value) {
            field = value
            viewModel?.let { model ->
                binding.numberPad.viewModel = model.numberPadViewModel
                binding.button.setOnClickListener { model.buttonClicked() }
                binding.buttonTextButton.setOnClickListener { model.buttonTextButtonClicked() }
                binding.buttonShowPinInfo.setOnClickListener { model.pinInfoClicked() }

                disposables.add(model.buttonVisibility.subscribeMain { binding.button.isVisible = it })
                disposables.add(model.buttonTextButtonVisibility.subscribeMain { binding.buttonTextButton.isVisible = it })
                // The PIN info button follows the visibility given by the view model.
                disposables.add(model.buttonShowPinInfoVisibility.subscribeMain { binding.buttonShowPinInfo.isVisible = it })

                // A null resource clears only the main button's text. The text button keeps its
                // last label.
                disposables.add(model.buttonText.subscribeMain { res ->
                    if (res == null) {
                        binding.button.text = null
                    } else {
                        binding.button.setText(res)
                        // the verify screen shows its label (forgot PIN) on the text button
                        binding.buttonTextButton.setText(res)
                    }
                })
                disposables.add(model.title.subscribeMain { binding.title.setText(it) })
                disposables.add(model.titleColor.subscribeMain { colorRes -> binding.title.setTextColor(ContextCompat.getColor(context, colorRes)) })
                binding.settingsButton.setOnClickListener { model.settingsButtonClicked() }

                // Transparency is only ever switched on here. A later non-transparent model does
                // not restore the background.
                if (model.isTransparent) {
                    binding.pinRootContainer.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }

    /**
     * attachToRoot is true, so the layout's views become direct children of this view.
     */
    private val binding = BcuiViewPinBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Once disposed, the CompositeDisposable disposes anything added later at once. A view that is
     * re-attached and given a new model therefore gets no live bindings.
     */
    override fun onDetachedFromWindow() {
        viewModel?.dispose()
        disposables.dispose()

        super.onDetachedFromWindow()
    }

    private val disposables = CompositeDisposable()

    init {
        // If a layout has already completed, margins are adjusted now. Otherwise a listener waits
        // for the first layout and removes itself first, so the adjustment runs only once.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            measureAndAdjustMargins()
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    measureAndAdjustMargins()
                }
            })
        }
    }

    // Shrinks the vertical margins when the number pad is too small to fit comfortably.
    private fun measureAndAdjustMargins() {
        // The pad's measured height in pixels is compared against 250 dp converted to pixels.
        val minHeight = context.dpToPx(250)
        val numberPad = binding.numberPad

        if (numberPad.height < minHeight) {
            // A single argument sets both margins, so the title's top and bottom become 0.
            binding.title.setVerticalMarginsPx(0)
            binding.numberPad.setVerticalMargins(R.dimen.bcui_margin_small)
            // The inner pad view is looked up by id and skipped if it is not found.
            binding.numberPad.findViewById<ConstraintLayout>(R.id.numberPadView)?.setVerticalMargins(R.dimen.bcui_margin_small)
            binding.buttonShowPinInfo.setVerticalMargins(R.dimen.bcui_margin_small)
            // Only the bottom margin is zeroed; the top stays as laid out because topMargin is
            // null.
            binding.button.setVerticalMarginsPx(bottomMargin = 0)
            binding.buttonTextButton.setVerticalMarginsPx(bottomMargin = 0)
        }
    }

    // The vertical margins of a view in this layout, from a dimension or in pixels (null keeps one).
    private fun View.setVerticalMargins(@DimenRes margin: Int) =
        resources.getDimensionPixelSize(margin).let { setVerticalMarginsPx(it, it) }

    /**
     * By default the bottom margin follows topMargin; a null side keeps its current value. Views
     * without MarginLayoutParams are left unchanged. Reassigning layoutParams makes the view lay
     * out again with the new margins.
     */
    private fun View.setVerticalMarginsPx(topMargin: Int? = null, bottomMargin: Int? = topMargin) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
            topMargin?.let { params.topMargin = it }
            bottomMargin?.let { params.bottomMargin = it }
            layoutParams = params
        }
    }

    companion object
}
