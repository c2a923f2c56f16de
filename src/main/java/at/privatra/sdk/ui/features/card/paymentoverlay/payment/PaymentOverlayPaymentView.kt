/*
 * Renders one payment overlay page from a PaymentOverlayPaymentViewModel. Setting viewModel, or
 * attaching the view to a window, subscribes to the model's relays and sets the fixed amount,
 * header and background color. pageType picks which of the confirm slider, reload button and
 * message area are visible, while message, icon and buttonText fill those controls. Taps flow back
 * the other way: the root feeds onNextClicked, and the reload button and the activated confirm
 * slider feed onButtonClicked. Detaching disposes the model and clears the view's subscriptions.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.databinding.BcuiViewPaymentOverlayPaymentBinding
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel.PageType
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.disposables.CompositeDisposable

/**
 * See [PaymentOverlayPaymentViewModel]
 */
internal class PaymentOverlayPaymentView @JvmOverloads constructor(context: Context,
                                         attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated with attachToParent true, so the layout's views become children of this
     * ConstraintLayout.
     */
    private val binding = BcuiViewPaymentOverlayPaymentBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Assigning binds at once; null leaves the view unbound, since bindData does nothing without a
     * model.
     */
    var viewModel: PaymentOverlayPaymentViewModel? = null
        set(value) {
            field = value
            bindData()
        }
    /**
     * Holds only this view's subscriptions, kept apart from the model's own, and is cleared on
     * detach.
     */
    private val disposables = CompositeDisposable()

    /**
     * Binds data to its corresponding controls
     */
    private fun bindData() {
        viewModel?.let { paymentOverlayPaymentViewModel ->
            disposables.add(paymentOverlayPaymentViewModel.pageType.subscribeMain { page ->
                when (page) {
                    // AMOUNT shows only the slider; RELOAD shows the reload button and message but
                    // hides the slider.
                    PageType.AMOUNT -> {
                        binding.confirmButton.visibility = View.VISIBLE
                        binding.reloadButton.visibility = View.GONE
                        binding.messageContainer.visibility = View.GONE
                    }
                    PageType.RELOAD -> {
                        binding.confirmButton.visibility = View.GONE
                        binding.reloadButton.visibility = View.VISIBLE
                        binding.messageContainer.visibility = View.VISIBLE
                    }
                    // Both show the message (the merchant, then the confirmation); the slider only
                    // until confirmed.
                    PageType.CONFIRM, PageType.CONFIRMED -> {
                        binding.confirmButton.visibility = if (page == PageType.CONFIRM) View.VISIBLE else View.GONE
                        binding.reloadButton.visibility = View.GONE
                        binding.messageContainer.visibility = View.VISIBLE
                    }
                }
            })

            // These values are fixed when the model is built, so they are set once rather than
            // observed.
            binding.root.setBackgroundColorRes(paymentOverlayPaymentViewModel.backgroundColor)
            binding.amount.text = paymentOverlayPaymentViewModel.amount
            binding.headerMessage.text = paymentOverlayPaymentViewModel.headerMessage
            disposables.add(paymentOverlayPaymentViewModel.message.subscribeMain { binding.messageText.text = it })
            disposables.add(paymentOverlayPaymentViewModel.icon.subscribeMain { binding.messageImage.setImageResource(it) })
            disposables.add(paymentOverlayPaymentViewModel.buttonText.subscribeMain { binding.reloadButton.text = it })

            // A tap on the root feeds onNextClicked, which the subclasses use to advance
            // retryCount and cancel their timer.
            binding.root.setOnClickListener { paymentOverlayPaymentViewModel.onNextClicked.accept(Unit) }
            binding.reloadButton.setOnClickListener { paymentOverlayPaymentViewModel.onButtonClicked.accept(Unit) }
            // The slider reports every state change; only a change to active counts as a press, so
            // sliding back sends nothing.
            binding.confirmButton.setOnStateChangeListener { isActive: Boolean ->
                if (isActive) {
                    paymentOverlayPaymentViewModel.onButtonClicked.accept(Unit)
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindData()
    }

    /**
     * Detaching ends both the model, via dispose, and every subscription this view made.
     */
    override fun onDetachedFromWindow() {
        viewModel?.dispose()
        disposables.clear()
        super.onDetachedFromWindow()
    }
}
