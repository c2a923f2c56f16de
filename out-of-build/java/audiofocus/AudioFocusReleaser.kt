/*
 * Releases a finished MediaPlayer: on API 26 and later it passes the AudioManager and the shared
 * DeviceServiceImpl.focusRequest to a_2.z, on older versions it calls abandonAudioFocus(null), and
 * then it frees the player.
 */
package audiofocus

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build

import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl

class AudioFocusReleaser(
    @JvmField val audioManager: AudioManager?,
    @JvmField val deviceService: DeviceServiceImpl
) : MediaPlayer.OnCompletionListener {
  override fun onCompletion(mp: MediaPlayer) {
    if (Build.VERSION.SDK_INT >= 26) {
      DeviceServiceImpl.focusRequest?.let { focusRequest ->
        audioManager?.let {
          androidx.core.view.accessibility.a_2.z(
              it,
              focusRequest
          )
        }
      }
    } else {
      audioManager?.abandonAudioFocus(null)
    }
    mp.release()
    // Cleared so the service keeps no released player.
    deviceService.mediaPlayer = null
  }
}
