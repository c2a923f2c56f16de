/*
 * Reads a BCUiEvent back from an Intent's extras under EXTRAS_KEY, returning null for any other
 * value.
 */
@file:JvmName("BCUIEventKt")

package at.privatra.sdk.ui.business.notification

import android.content.Intent

fun Intent.toBCUiEvent(): BCUiEvent? {
    val bcUiEvent = this.extras?.get(BCUiEvent.EXTRAS_KEY)
    return if (bcUiEvent is BCUiEvent) {
        bcUiEvent
    } else {
        null
    }
}
