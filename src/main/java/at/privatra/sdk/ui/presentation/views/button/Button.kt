/*
 * Builds a full-width MaterialButton from an ActionModel. createInstance picks a style attribute
 * by action type and stores the optional colour overrides. On attach, the button takes its title,
 * its colours (each override or else a per-type default), its layout params and its click action.
 * actionModel must be set before the view is attached.
 */
package at.privatra.sdk.ui.presentation.views.button

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import at.privatra.sdk.core.BCDisplayUtil
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiDialogModel.ActionModel
import at.privatra.sdk.ui.presentation.extensions.setBackgroundTint
import at.privatra.sdk.ui.presentation.extensions.setBackgroundTintRes
import at.privatra.sdk.ui.presentation.extensions.setTextColorRes
import com.google.android.material.button.MaterialButton

class Button @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : MaterialButton(context, attrs, defStyleAttr) {

  /**
   * Read in onAttachedToWindow, so attaching before it is set throws
   * UninitializedPropertyAccessException.
   */
  lateinit var actionModel: ActionModel
  /**
   * Optional colour override; null falls back to the default for the action type.
   */
  var textColor: Int? = null
  var backgroundTint: Int? = null

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    text = actionModel.title

    // PRIMARY defaults to white on blue, CANCEL to blue on transparent, and ERROR to white on
    // light red.
    when (actionModel.type) {
      BCUiDialogModel.ActionModel.Type.PRIMARY -> {
        textColor?.let { setTextColor(it) } ?: setTextColorRes(R.color.privatra_white)
        backgroundTint?.let { setBackgroundTint(it) } ?: setBackgroundTintRes(R.color.privatra_blue)
      }
      BCUiDialogModel.ActionModel.Type.CANCEL -> {
        textColor?.let { setTextColor(it) } ?: setTextColorRes(R.color.privatra_blue)
        backgroundTint?.let { setBackgroundTint(it) } ?: setBackgroundTintRes( android.R.color.transparent)
      }
      BCUiDialogModel.ActionModel.Type.ERROR -> {
        textColor?.let { setTextColor(it) } ?: setTextColorRes(android.R.color.white)
        backgroundTint?.let { setBackgroundTint(it) } ?: setBackgroundTintRes(R.color.privatra_light_red)
      }
  }
    // Replaces any existing layout params on each attach with match-parent width and an 8dp top
    // margin, which separates stacked buttons.
    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    params.setMargins(0, BCDisplayUtil.DPI2PX(context, 8), 0, 0)
    layoutParams = params

    // a button without an action does nothing
    setOnClickListener { actionModel.action?.invoke() }
  }

  companion object {
    fun createInstance(
      context: Context,
      actionModel: ActionModel,
      @ColorInt textColor: Int? = null,
      @ColorInt backgroundTint: Int? = null
    ): Button {
      // PRIMARY and ERROR share the filled button style, and CANCEL uses the text-button style;
      // the attribute is passed as defStyleAttr.
      val style = when (actionModel.type) {
        BCUiDialogModel.ActionModel.Type.PRIMARY, BCUiDialogModel.ActionModel.Type.ERROR -> R.attr.bcuiButton
        BCUiDialogModel.ActionModel.Type.CANCEL -> R.attr.bcuiButtonTextButton
      }

      // The fields are only stored here and are applied when the button is attached.
      return Button(context, null, style).apply {
        this.actionModel = actionModel
        this.textColor = textColor
        this.backgroundTint = backgroundTint
      }
    }
  }
}
