/*
 * Gives the SDK's dialog fragments a shared base: it applies the base style, builds the window
 * with a tinted status bar and, outside STAGING and SANDBOX, the secure flag, then closes the
 * dialog on pause and disposes Rx subscriptions on destroy. Subclasses call the two-argument
 * onCreateDialog from their own override and then set the content.
 */
package at.privatra.sdk.ui.presentation.views.dialogs

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import io.reactivex.disposables.CompositeDisposable

open class BCUIBaseDialog : AppCompatDialogFragment() {
    /**
     * Subclasses add subscriptions here, and onDestroy disposes them all at once.
     */
    protected var disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The style is set in onCreate so it is in place before onCreateDialog builds the window.
        setStyle(STYLE_NORMAL, R.style.PrivaTra_SDK_UI_BaseDialogStyle)
    }

    /**
     * Subclasses call this overload; activity!! throws if the fragment is not attached.
     */
    fun onCreateDialog(
            savedInstanceState: Bundle?,
            primaryColorRes: Int): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog.window!!.statusBarColor = ContextCompat.getColor(activity!!, primaryColorRes)
        }

        // Screenshots are only allowed in the test environments
        val environment = BCTokenManager.Instance.get().getEnvironment()
        // The secure flag is set for every environment other than these two.
        if (environment != BCTokenManager.Environment.STAGING &&
                environment != BCTokenManager.Environment.SANDBOX) {
            dialog.window!!.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        return dialog
    }

    override fun onPause() {
        super.onPause()
        // Because of this, a shown dialog never outlives a pause, such as going to the background
        // or a rotation.
        dismiss()
    }

    override fun dismiss() {
        if (isAdded) {
            // The state-loss variant lets this run from onPause after state may already be saved,
            // and the isAdded check skips fragments that are not attached.
            super.dismissAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
