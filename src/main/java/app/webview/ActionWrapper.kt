package app.webview

import kotlin.jvm.internal.Lambda

/**
 * Runs [action]; in mode 0 the action is required, in every other mode it may be missing.
 */
class ActionWrapper(
    val action: (() -> Unit)?,
    val mode: Int,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (mode) {
            // Mode 0 throws NullPointerException on a missing action; every other mode skips it.
            0 -> action!!.invoke()
            1 -> action?.invoke()
            2 -> action?.invoke()
            else -> action?.invoke()
        }
    }
}
