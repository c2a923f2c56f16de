/*
 * Plays short asset sounds and a one-shot vibration, each only when its user-repository flag is
 * true. playSound builds a new MediaPlayer for each call, loads the asset chosen through SoundType
 * and prepares it asynchronously. The prepared listener starts playback only once transient
 * exclusive audio focus is granted. The completion and error listeners both release the player,
 * give up audio focus and clear the shared mediaPlayer field, which is how a later call learns
 * that nothing is playing. vibrate picks the vibrator service by API level and fires a 400 ms
 * buzz.
 */
package at.privatra.sdk.ui.presentation.viewservices.device

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import at.privatra.sdk.ui.business.user.UserRepository
import timber.log.Timber
import java.io.IOException

@Suppress("DEPRECATION")
internal class DeviceServiceImpl(
    private val context: Context,
    private val userRepository: UserRepository,
) : DeviceService {

    /**
     * Holds the player of the current sound, or null after it completed or failed; playSound reads
     * it to skip a sound while another is playing.
     */
    private var mediaPlayer: MediaPlayer? = null

    companion object Companion {
        /**
         * Built once per class and non-null only on API 26+, so the !! uses below sit inside the
         * same version check. The same request object is passed to requestAudioFocus and
         * abandonAudioFocusRequest, so the focus that is given up is the focus that was granted.
         */
        private val focusRequest: AudioFocusRequest? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).apply {
                setAudioAttributes(AudioAttributes.Builder().apply {
                    setUsage(AudioAttributes.USAGE_MEDIA)
                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                }.build())
            }.build()
        } else {
            null
        }
    }

    override fun playSound(soundFileName: String) {
        // canPlaySound is nullable, so null counts as off; a null player counts as not playing.
        if (userRepository.canPlaySound == true && mediaPlayer?.isPlaying != true) {
            // Nothing is done while the media player is already playing
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Frees a leftover player that never reached a listener that clears the field, for
            // example one whose focus request was denied or whose asset failed to load.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer().apply {
                setOnPreparedListener {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // If focus is denied, the prepared player is never started and stays in
                        // the field until the next call releases it.
                        if (audioManager?.requestAudioFocus(focusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            it.start()
                        }
                    } else {
                        // Before API 26 focus is asked for on the notification stream, with no
                        // focus-change listener.
                        @Suppress("DEPRECATION")
                        // API < 26
                        if (audioManager?.requestAudioFocus(
                                null,
                                AudioManager.STREAM_NOTIFICATION,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                        ) {
                            it.start()
                        }
                    }
                }

                // Returning true marks the error as handled. The player is released, audio focus
                // is abandoned and the field is cleared.
                setOnErrorListener { player, _, _ ->
                    player.reset()
                    player.release()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        audioManager?.abandonAudioFocusRequest(focusRequest!!)
                    } else {
                        @Suppress("DEPRECATION")
                        // API < 26
                        audioManager?.abandonAudioFocus(null)
                    }
                    // Clearing the field lets the next playSound call go ahead.
                    mediaPlayer = null
                    // The error is handled, so the completion listener is not called
                    return@setOnErrorListener true
                }

                setOnCompletionListener {
                    it.release()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        audioManager?.abandonAudioFocusRequest(focusRequest!!)
                    } else {
                        @Suppress("DEPRECATION")
                        // API < 26
                        audioManager?.abandonAudioFocus(null)
                    }
                    // Same cleanup as the error path, so either ending leaves the service ready
                    // for the next sound.
                    mediaPlayer = null
                }
            }

            try {
                // The name is upper-cased before valueOf, so "yes" maps to YES; a name outside
                // SoundType makes valueOf throw IllegalArgumentException, and only IOException is
                // caught below.
                val afd = context.assets.openFd(
                    SoundType.valueOf(soundFileName.uppercase()).soundFileName
                )
                // Use `setDataSource` and the three parameters version to only grant read permission to the exact file
                mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                // Asynchronously prepare (instead of synchronous)
                mediaPlayer?.prepareAsync()
            } catch (e: IOException) {
                // On a missing asset the player stays in the field, created but unprepared, and is
                // released by the next call.
                Timber.e(e)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun vibrate() {
        // canVibrate is nullable; only an explicit true enables vibration.
        if (userRepository.canVibrate == true) {
            val vibrator =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val vibratorManager =
                        context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                    vibratorManager?.defaultVibrator
                } else {
                    // API < 31
                    context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }

            // Cancelling first replaces a vibration that is already running instead of stacking on
            // it.
            if (vibrator?.hasVibrator() == true) {
                vibrator.cancel()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 400 ms at the default amplitude; the pre-26 branch uses the same duration.
                    vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    // API < 26
                    vibrator.vibrate(400)
                }
            }
        }
    }

    /**
     * Sounds that can be played, mapped to their files in the assets folder.
     */
    private enum class SoundType(val soundFileName: String) {
        /**
         * Paths are relative to the assets root because they are opened with
         * context.assets.openFd.
         */
        YES("sounds/Blue_Code_Beep_YES.wav"),
        NO("sounds/Blue_Code_Beep_NO.wav"),
        NOTIFICATION("sounds/Blue_Code_Beep_NOTIFICATION.mp3"),
    }
}
