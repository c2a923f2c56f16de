/*
 * Every reply is a list: [null] after a toggle, [CallbackErrorHelper(flag)] for a query, or the
 * list from ErrorDescriber.wrapError when any Throwable is thrown. Failures therefore reach the
 * caller as data rather than as exceptions.
 */
package unnamed

import android.app.Activity
import android.view.WindowManager

import at.privatra.sdk.token.WakeLockException

import app.error.ErrorDescriber

import vc.k_2

/**
 * Handles the WakelockPlusApi channels: kind 0 toggles the wakelock, any other kind reports whether it is enabled.
 */
class WakelockMessageHandler(
  private val handler: gc.a_2, private val kind: Int
) : wc.b<Any?> {
  override fun d(message: Any?, reply: k_2<Any?>) {
    if (this.kind == 0) {
      val arg = message as List<Any?>
      val toggle = arg[0] as ToggleMessage
      val wrapped: List<Any?> = try {
        handler.a(toggle)
        listOf(null)
      } catch (exception: Throwable) {
        ErrorDescriber.wrapError(exception)
      }
      reply.c(wrapped)
    } else {
      val wrapped: List<Any?> = try {
        // A missing activity throws WakeLockException, and the catch below turns it into the error
        // reply.
        val activity: Activity = handler.a!!.b_2 as mc.d_2? ?: throw WakeLockException()
        // Masks off all other window flags, so the result is true only when FLAG_KEEP_SCREEN_ON is
        // set.
        val flags = activity.window.attributes.flags.and(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
        listOf(CallbackErrorHelper(flags))
      } catch (exception: Throwable) {
        ErrorDescriber.wrapError(exception)
      }
      reply.c(wrapped)
    }
  }
}
