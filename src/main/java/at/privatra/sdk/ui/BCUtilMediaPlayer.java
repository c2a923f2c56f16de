/*
 * Plays short audio assets one at a time. playSound releases any previous player, loads the asset
 * and prepares it asynchronously. onPrepared then takes transient audio focus and starts playback,
 * and onCompletion gives the focus back and releases the player. From Android O onward the focus
 * request built in the constructor is used; older versions use the stream-based calls.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * This is a simple utility class for playing short stored audio tracks
 */
@SuppressWarnings("deprecation")
public class BCUtilMediaPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private MediaPlayer player;
    private Context context;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private AudioAttributes audioAttributes;

    protected BCUtilMediaPlayer(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Below O, focusRequest stays null; it is only read in the O branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(audioAttributes)
                            .build();
        }

        initPlayer();
    }

    private void initPlayer() {
        player = new MediaPlayer();
        // These callbacks drive the whole playback sequence, so every new player must get them.
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
    }

    /**
     * Plays the requested audio. If something else was playing, it is stopped.
     *
     * @param filename name of the audio asset
     */
    public void playSound(String filename) {

        // Any existing player is released and replaced; a playing one is stopped first.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }

        if (player == null) {
            initPlayer();
        }

        try {
            AssetFileDescriptor afd;

            // openFd only works for assets stored uncompressed; otherwise it throws an
            // IOException, which is printed and nothing plays.
            afd = context.getAssets().openFd(filename);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            // The player no longer needs the descriptor once setDataSource has returned.
            afd.close();
            // Returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // reset puts the player back to idle. The completion callback that follows then releases
        // it.
        mp.reset();
        return false; // not handled: the completion listener is called afterwards
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }
            mp.release();
            // Clearing the field keeps playSound from stopping or releasing a player that is
            // already released.
            player = null;
        }
    }
}
