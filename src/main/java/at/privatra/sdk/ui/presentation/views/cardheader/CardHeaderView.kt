/*
 * Shows a card header: a title plus scan, warning and settings icons, each shown, greyed or hidden
 * by the view model's icon states and wired to its click lambdas. Assigning viewModel copies the
 * model's values into the views and then re-subscribes to its isTitleHidden stream, so the title
 * fades out or in. The subscription is made when a model is assigned or when the view is attached,
 * and it is cleared on detach. Detaching also disposes the model's own subscriptions. Size changes
 * re-run the refresh, so the side guidelines follow the warning icon's visibility.
 */
package at.privatra.sdk.ui.presentation.views.cardheader

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.databinding.BcuiViewCardHeaderBinding
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.getDrawableWithTint
import at.privatra.sdk.ui.presentation.extensions.setDebouncedClickListener
import at.privatra.sdk.ui.utils.rx.subscribeMain

import io.reactivex.disposables.CompositeDisposable

class CardHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val binding = BcuiViewCardHeaderBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Holds at most one subscription, to the current model's isTitleHidden. bindData uses its size
     * as the already-subscribed flag.
     */
    private val disposables = CompositeDisposable()

    var viewModel: CardHeaderViewModel? = null
        set(value) {
            // A new model refreshes the views and replaces the subscription to the old model's
            // title visibility.
            field = value
            updateViews()
            // Clearing must come before bindData, because bindData skips subscribing while the set
            // is non-empty.
            disposables.clear()
            bindData()
        }

    private fun bindData() {
        viewModel?.run {
            // Already subscribed to the title visibility
            if (disposables.size() != 0) return

            disposables.add(
                isTitleHidden.hide().subscribeMain { isHidden ->
                    val animation = (if (isHidden) AlphaAnimation(1f, 0f) else AlphaAnimation(0f, 1f)).apply {
                        duration = 500
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) = Unit

                            override fun onAnimationEnd(animation: Animation?) {
                                // isInvisible uses INVISIBLE rather than GONE, so the hidden title
                                // still takes its space in the layout.
                                binding.title.isInvisible = isHidden
                            }

                            override fun onAnimationRepeat(animation: Animation?) = Unit
                        })
                    }
                    binding.title.startAnimation(animation)
                },
            )
        }
    }

    private fun updateViews() {
        // With a null model the title becomes null and all three icons are hidden, because
        // bindIcon treats a null state as hidden.
        binding.title.text = viewModel?.title
        bindIcon(
            icon = binding.iconScanCode,
            state = viewModel?.scanIconState,
            iconRes = R.drawable.bcui_ic_qr_code_active,
            onClick = viewModel?.onScanClicked,
        )
        bindIcon(
            icon = binding.iconWarning,
            state = viewModel?.warningIconState,
            iconRes = R.drawable.bcui_ic_warning_active,
            onClick = viewModel?.onWarningClicked,
        )
        bindIcon(
            icon = binding.iconSettings,
            state = viewModel?.settingsIconState,
            iconRes = R.drawable.bcui_ic_settings_active,
            onClick = viewModel?.onSettingsClicked,
        )

        // When the warning icon is visible, both guidelines sit 96 dp (48 × 2) from the edges
        // instead of 48 dp. dpToPx converts that value for the device density.
        val startAndEndMarginDp =
            if (binding.iconWarning.visibility == View.VISIBLE) START_AND_END_MARGIN_WITH_WARNING else START_AND_END_MARGIN_DEFAULT
        val startAndEndMarginPx = context.dpToPx(startAndEndMarginDp)
        binding.startGuideline.setGuidelineBegin(startAndEndMarginPx)
        binding.endGuideline.setGuidelineEnd(startAndEndMarginPx)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Re-applies titles, icons and guideline margins after every size change.
        updateViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindData()
    }

    override fun onDetachedFromWindow() {
        // Disposes the model's repository subscriptions as well as this view's title subscription.
        viewModel?.dispose()
        disposables.clear()
        super.onDetachedFromWindow()
    }

    companion object {
        const val START_AND_END_MARGIN_DEFAULT = 48
        const val START_AND_END_MARGIN_WITH_WARNING = START_AND_END_MARGIN_DEFAULT * 2

        /**
         * Maps a nullable IconState onto the icon. Null and HIDDEN hide it. DISABLED shows it
         * disabled with the light blue tint. ENABLED shows it enabled with the blue tint. The
         * debounced listener is set in every case and calls onClick only when it is non-null.
         */
        private fun bindIcon(
            icon: ImageView,
            state: CardHeaderModel.IconState?,
            @DrawableRes iconRes: Int,
            onClick: (() -> Unit)?,
        ) {
            icon.isEnabled = state == CardHeaderModel.IconState.ENABLED
            icon.isVisible = when (state) {
                null -> false
                CardHeaderModel.IconState.ENABLED -> true
                CardHeaderModel.IconState.DISABLED -> true
                CardHeaderModel.IconState.HIDDEN -> false
            }
            icon.setImageDrawable(
                icon.context.getDrawableWithTint(
                    iconRes,
                    if (state == CardHeaderModel.IconState.ENABLED) R.color.privatra_blue else R.color.privatra_light_blue,
                ),
            )
            icon.setDebouncedClickListener { onClick?.invoke() }
        }
    }
}
