/*
 * Runs one deferred UI or audio action on a target whose type depends on kind, casting target to
 * match, so a target of the wrong type throws ClassCastException when run. Kinds 0, 3 and 5 set
 * visibility on three web view types, and 1 and 2 forward arg to static helpers. Kind 4 reports
 * system UI visibility through a method channel, and any other kind treats arg as an audio focus
 * change.
 */
package app.runnables

import android.media.AudioManager
import android.view.View
import androidx.camera.video.internal.audio.BufferedAudioStream
import androidx.core.content.res.ResourcesCompat
import at.privatra.sdk.ui.features.common.webview.CommonWebView
import at.privatra.sdk.ui.features.vas.VasWebView
import at.privatra.sdk.ui.features.webview.WebView
import channels.ChannelEventListener
import io.flutter.plugin.platform.e
import java.util.Arrays
import messaging.MethodInvoker
import playback.FocusChangeListener

class ViewActionRunnable(
  val target: Any,
  val arg: Int,
  val kind: Int,
) : Runnable {

  companion object {
    /**
     * Matches kind 0, which casts target to VasWebView; VasWebViewDispatcher posts this kind for
     * visibility changes.
     */
    const val VIEW_SET_VISIBILITY = 0
  }

  override fun run() {
    when (kind) {
      0 -> {
        val view = target as VasWebView
        view.visibility = arg
      }
      1 -> BufferedAudioStream.d(target as BufferedAudioStream, arg)
      2 -> ResourcesCompat.FontCallback.b(target as ResourcesCompat.FontCallback, arg)
      3 -> {
        val webView = target as WebView
        webView.visibility = arg
      }
      4 -> {
        // Here arg is a system UI visibility bit mask and only SYSTEM_UI_FLAG_FULLSCREEN is
        // tested, so arg 0 sends true and arg 4 sends false.
        val holder = (target as e).b

        // Overlays are visible while the fullscreen flag is cleared
        if ((arg and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
          val listener = holder.channelEventListener as ChannelEventListener
          (listener.methodInvoker as MethodInvoker).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(true), null)
        } else {
          val listener = holder.channelEventListener as ChannelEventListener
          (listener.methodInvoker as MethodInvoker).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(false), null)
        }
      }
      5 -> {
        val webView = target as CommonWebView
        webView.visibility = arg
      }
      else -> {
        val manager = (target as FocusChangeListener).focusHandler
        val focusChange = arg

        when (focusChange) {
          // Both transient losses share this branch. For the duckable loss, the player is updated
          // only when the attributes have content type 1; otherwise the branch sets focus state 3
          // and returns without touching the player.
          AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
              val attributes = manager.attributes
              if (!(attributes != null && attributes.contentType == 1)) {
                manager.setFocusState(3)
                return
              }
            }
            val control = manager.playerControl
            if (control != null) {
              val player = control.player
              val playWhenReady = player.getPlayWhenReady()
              // Keeps playWhenReady unchanged and passes 0, plus 2 if it was true or 1 if it was
              // false.
              player.updatePlayWhenReady(playWhenReady, 0, if (playWhenReady) 2 else 1)
            }
            manager.setFocusState(2)
          }
          AudioManager.AUDIOFOCUS_LOSS -> {
            val control = manager.playerControl
            if (control != null) {
              val player = control.player
              val playWhenReady = player.getPlayWhenReady()
              // Permanent loss passes -1 instead of 0, and abandonFocus runs only after the player
              // update.
              player.updatePlayWhenReady(playWhenReady, -1, if (!playWhenReady) 1 else 2)
            }
            manager.abandonFocus()
          }
          AudioManager.AUDIOFOCUS_GAIN -> {
            // Focus state 1 is set before the player update, which is the reverse of the order in
            // the loss branches.
            manager.setFocusState(1)
            val control = manager.playerControl
            if (control != null) {
              val player = control.player
              player.updatePlayWhenReady(player.getPlayWhenReady(), 1, 1)
            }
          }
          else ->
            androidx.media2.session.a_2.B(focusChange, "Unknown focus change type: ", "AudioFocusManager")
        }
      }
    }
  }
}
