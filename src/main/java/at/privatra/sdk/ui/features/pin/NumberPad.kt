/*
 * Renders a PIN keypad and a row of progress bubbles driven by a NumberPadViewModel. Assigning
 * viewModel wires each button's text, icon, click action and visibility to its model. It also
 * subscribes to the model's dot count, entered pin and shake relays, which rebuild, mark and
 * animate the bubble row. Bubble and button styling follow the transparent-background setting read
 * from the SettingsRepository. Detaching from the window disposes the model and every subscription
 * collected here.
 */
package at.privatra.sdk.ui.features.pin

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiViewNumberPadBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.google.android.material.button.MaterialButton
import io.reactivex.disposables.CompositeDisposable

internal class NumberPad @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

    /**
     * Inflated with attachToParent set to true, so the layout's children are added to this view
     * during construction.
     */
    private val binding = BcuiViewNumberPadBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Collects the subscriptions made in the viewModel setter and in bindButton so that
     * onDetachedFromWindow can dispose them together.
     */
    private val disposables = CompositeDisposable()
    private val settingsRepository: SettingsRepository by lazy { getKoin().get() }

    /**
     * Evaluated on every access, so each newly created bubble reflects the config value at that
     * moment.
     */
    @get:DrawableRes
    val shapeRoundForBubbleView: Int
        get() = when (settingsRepository.config.enableTransparentBackground) {
            true -> R.drawable.bcui_shape_round_transparent
            false -> R.drawable.bcui_shape_round
        }

    var viewModel: NumberPadViewModel? = null
        set(value) {
            field = value
            if (value != null) {
                binding.apply {
                    bindButton(button0, value.button0)
                    bindButton(button1, value.button1)
                    bindButton(button2, value.button2)
                    bindButton(button3, value.button3)
                    bindButton(button4, value.button4)
                    bindButton(button5, value.button5)
                    bindButton(button6, value.button6)
                    bindButton(button7, value.button7)
                    bindButton(button8, value.button8)
                    bindButton(button9, value.button9)
                    bindButton(buttonClear, value.buttonClear)
                    bindButton(buttonBiometrics, value.buttonBiometrics)

                    // Each new count clears and rebuilds the whole bubble row; for example, a
                    // count of 6 yields six fresh, unselected bubbles.
                    value.numberOfDots
                        .subscribeMain { count ->
                            layoutBubbles.removeAllViews()
                            repeat(count) { layoutBubbles.addView(createBubble()) }
                        }
                        .apply { disposables.add(this) }
                    value.pin
                        .subscribeMain {
                            // Marks as many bubbles as digits have been entered
                            for (index in 0 until layoutBubbles.childCount) {
                                // With 2 digits entered, bubbles 0 and 1 are selected and the rest
                                // are not. The count is read from the model rather than from the
                                // emitted bytes.
                                layoutBubbles.getChildAt(index).isSelected = index < value.numberOfFilledDots
                            }
                        }
                        .apply { disposables.add(this) }
                    value.shake
                        .subscribeMain {
                            // Offsets are in pixels and shrink from 25 to 6 before settling at 0,
                            // which gives a damped side-to-side shake over the animator's default
                            // duration.
                            ObjectAnimator.ofFloat(layoutBubbles, "translationX", 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f)
                                .start()
                        }
                        .apply { disposables.add(this) }
                }
            }
        }

    /**
     * Title and icon are applied only when the model supplies them, so the layout's defaults
     * remain otherwise. The click listener looks up the action at click time, and a null action
     * makes the click do nothing.
     */
    private fun bindButton(
        button: MaterialButton,
        model: CircleButtonModel
    ) {
        model.title?.let { button.text = it }
        model.iconRes?.let { button.setIconResource(it) }
        button.setOnClickListener { model.action?.invoke() }
        // isInvisible keeps the button's space in the layout, so hiding a key such as biometrics
        // leaves the other keys where they are.
        model.isHidden
            .subscribeMain { button.isInvisible = it }
            .apply { disposables.add(this) }
        if (settingsRepository.config.enableTransparentBackground) {
            button.backgroundTintList = ContextCompat.getColorStateList(context, R.color.bcui_color_selector_button_inverse_transparent)
        }
    }

    /**
     * Each bubble is a 16dp square with 8dp of margin on either side, so a row of four bubbles
     * spans 128dp.
     */
    private fun createBubble(): ImageView {
        val view = ImageView(context)
        val size = view.context.dpToPx(16)
        val margin = view.context.dpToPx(8)
        val params = LinearLayout.LayoutParams(size, size)
        params.setMargins(margin, 0, margin, 0)
        view.layoutParams = params
        view.setImageDrawable(ContextCompat.getDrawable(view.context, shapeRoundForBubbleView))
        return view
    }

    override fun onDetachedFromWindow() {
        // The model's own subscriptions are disposed before this view's, which releases both sides
        // of the binding.
        viewModel?.dispose()
        disposables.dispose()
        super.onDetachedFromWindow()
    }

}
