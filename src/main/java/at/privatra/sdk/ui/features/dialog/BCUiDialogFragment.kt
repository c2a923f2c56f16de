/*
 * Builds a dialog page in code: a vertical, horizontally centred LinearLayout with 24 dp padding
 * holding the model's optional icon, its title, its text and one button per action. The model
 * comes in through createInstance and is copied into BCUiDialogViewModel when the view is created;
 * a fragment whose field is null uses the model the view model already holds. Each button hands
 * its action to the view model.
 */
package at.privatra.sdk.ui.features.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.getDrawableWithTint
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * A [BCUiDialogModel] shown as a page (in the navigation container or a bottom sheet): its icon,
 * title and text, and one button per action.
 */
class BCUiDialogFragment : BCUiBaseFragment(), KoinComponent {

    private val viewModel: BCUiDialogViewModel by viewModel()

    /**
     * Set only by createInstance and read once in onCreateView.
     */
    private var model: BCUiDialogModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        model?.let { viewModel.model = it }
        val padding = context.dpToPx(24)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
            // Without a model in the view model the layout stays empty.
            viewModel.model?.let { model ->
                model.iconRes?.let { icon ->
                    addView(ImageView(context).apply {
                        // With a tint resource the icon is tinted with it; otherwise
                        // getDrawableWithTint is called with the icon alone.
                        setImageDrawable(model.iconTintRes?.let { context.getDrawableWithTint(icon, it) }
                            ?: context.getDrawableWithTint(icon))
                    })
                }
                addView(TextView(context).apply { text = model.title })
                addView(TextView(context).apply { text = model.text })
                model.actions.forEach { action ->
                    addView(Button(context).apply {
                        text = action.title
                        // onAction posts EventDialogClosed first and then runs the action's block.
                        setOnClickListener { viewModel.onAction(action) }
                    })
                }
            }
        }
    }

    companion object {
        fun createInstance(model: BCUiDialogModel): BCUiDialogFragment =
            BCUiDialogFragment().apply { this.model = model }
    }
}
