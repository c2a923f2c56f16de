/*
 * Shows a message and a button in a constraint layout inflated from its binding. Assigning
 * viewModel copies the model's message and button title into the views and wires the button to the
 * model's optional action.
 */
package at.privatra.sdk.ui.features.card.cardinfo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.databinding.BcuiViewCardInfoBinding

internal class CardInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val binding: BcuiViewCardInfoBinding = BcuiViewCardInfoBinding.inflate(LayoutInflater.from(context), this, true)

    var viewModel: CardInfoViewModel? = null
        set(value) {
            field = value
            binding.message.text = value?.message
            binding.button.text = viewModel?.buttonTitle
            // The listener reads viewModel when clicked, so a later assignment changes the action,
            // and a null model or action makes clicks do nothing.
            binding.button.setOnClickListener { viewModel?.buttonAction?.invoke() }
        }
}
