/*
 * Dialog view model that turns a bound DialogData into bindable colors, icon, texts and a dismiss
 * stream for the dialog layout. bind must run before any getter is read, since every getter reads
 * the lateinit field. Button clicks call the matching listener and then emit on the dismiss relay.
 */
package at.privatra.sdk.ui.presentation.viewmodles.dialogs

import android.app.Application
import android.content.res.ColorStateList
import android.os.Build
import android.text.Html
import android.text.Spanned

import androidx.core.content.ContextCompat
import androidx.databinding.Bindable

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.presentation.viewmodles.BCUIBaseViewModel
import at.privatra.sdk.ui.presentation.views.dialogs.BCUIDialog
import at.privatra.sdk.ui.presentation.viewservices.BCUIIDialogService

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable

class BCUIDialogViewModel(private val application: Application) : BCUIBaseViewModel() {
    private lateinit var dialogData: BCUIDialog.DialogData

    /**
     * A BehaviorRelay replays its latest value, so a subscriber attaching after a click still
     * receives the dismiss at once.
     */
    private val dismissRelay = BehaviorRelay.create<Unit>()
    val dismiss: Observable<Unit> = dismissRelay

    fun bind(dialogData: BCUIDialog.DialogData) {
        this.dialogData = dialogData
    }

    val backgroundColor: ColorStateList?
        @Bindable
        get() {
            // INFO dialogs get blue; every other type falls back to red.
            val colorRes = when (dialogData.dialogType) {
                BCUIIDialogService.BCUIDialogType.INFO -> R.color.blue_code_blue
                else -> null
            }

            return ContextCompat.getColorStateList(application, colorRes ?: R.color.blue_code_red)
        }

    val textColor: ColorStateList?
        @Bindable
        get() {
            val colorRes = when (dialogData.dialogType) {
                BCUIIDialogService.BCUIDialogType.INFO -> R.color.privatra_sdk_ui_color_selector_button_inverse
                else -> null
            }

            return ContextCompat.getColorStateList(application, colorRes ?: R.color.privatra_sdk_ui_color_selector_button_error_inverse)
        }

    val iconColor: ColorStateList?
        @Bindable
        get() {
            // Every icon except the success drawable, including 0 for none, is tinted blue; the
            // success icon gets null.
            return if (icon != R.drawable.privatra_sdk_ui_ic_success) {
                ContextCompat.getColorStateList(application, R.color.blue_code_blue)
            } else {
                null
            }
        }

    val icon: Int
        @Bindable
        get() {
            // A missing or non-positive image resource becomes 0, so both -5 and null yield 0.
            return dialogData.imageResource
                ?.takeIf { it > 0 }
                ?: 0
        }

    val title: String
        @Bindable
        get() = dialogData.title.toString()

    val message: Spanned?
        @Bindable
        get() = toSpanned(dialogData.message.toString())

    val positiveButtonText: String?
        @Bindable
        get() = dialogData.positiveButton?.toString()

    val negativeButtonText: String?
        @Bindable
        get() = dialogData.negativeButton?.toString()

    fun onPositiveClicked() {
        // Listeners get a null dialog and 0 as the which argument; dismissal is emitted after the
        // listener returns.
        dialogData.positiveButtonListener?.onClick(null, 0)
        dismissRelay.accept(Unit)
    }

    fun onNegativeClicked() {
        dialogData.negativeButtonListener?.onClick(null, 0)
        dismissRelay.accept(Unit)
    }

    @Suppress("DEPRECATION")
    private fun toSpanned(s: String?) =
        s?.let {
            when {
                // FROM_HTML_MODE_LEGACY on API 24 and later matches the deprecated one-argument
                // fromHtml used on older versions.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY)
                else -> Html.fromHtml(it)
            }
        }
}
