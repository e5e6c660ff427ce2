/*
 * Static helpers that play sounds through the activity supplied by ActivityManagerBase. Bundled
 * raw resources play through MediaPlayer and default system sounds through Ringtone. A timed
 * variant starts a sound at a given volume and stops it on a background thread after a delay.
 * Failures are logged rather than thrown, except where the play Javadoc says only IOException is
 * caught.
 */
package com.velmeren.Helpers;

import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.IOException;

/*
    This helper class loads and plays various sound notifications
*/
public final class AudioManager extends ActivityManagerBase {
    public static void scanError(){
        playSound(R.raw.scan_error);
    }

    public static void notificationRingtone(){
        playRingtone(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * The player releases itself when playback completes. If MediaPlayer.create returns null, the
     * resulting exception is caught and logged.
     */
    public static void playSound(int rawId){
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), rawId);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        } catch (Exception ex){
            LogManager.log(ex);
        }
    }

    /**
     * type is a RingtoneManager type constant such as TYPE_NOTIFICATION; a missing default sound
     * surfaces as an exception that is logged.
     */
    public static void playRingtone(int type){
        try {
            Uri notification = RingtoneManager.getDefaultUri(type);
            Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
            r.play();
        } catch (Exception ex){
            LogManager.log(ex);
        }
    }

    /**
     * rawId is a ringtone type when it has no bits beyond RingtoneManager.TYPE_ALL (a raw resource
     * id always has), and is then passed to RingtoneManager.getDefaultUri. If that gives a URI, the
     * system sound plays, otherwise the raw resource. Only IOException is caught here.
     */
    public static void play(int rawId, float volume, long stopDelayMillis) {
        Uri alarmUri = (rawId & ~RingtoneManager.TYPE_ALL) == 0 ? RingtoneManager.getDefaultUri(rawId) : null;
        boolean hasSystemSound = alarmUri != null;
        try {
            MediaPlayer mediaPlayer;
            if (hasSystemSound) {
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(getActivity(), alarmUri);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    mediaPlayer.release();
                    throw e;
                }
            } else {
                mediaPlayer = MediaPlayer.create(getActivity(), rawId);
            }
            // The same volume, normally 0.0 to 1.0, is applied to both the left and right
            // channels.
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.start();

            final MediaPlayer player = mediaPlayer;
            // After stopDelayMillis the task stops the sound if it is still playing, and the
            // finally block releases the player whether or not it was playing.
            ThreadsHelper.runOnBackground("Audio alert stopper", () -> {
                try {
                    if (player.isPlaying()) {
                        player.stop();
                        player.release();
                    }
                } catch (Exception e) {
                    LogManager.logWithPrefix("AudioManager", "Exception occurred stopping sound: %s", e.getMessage());
                } finally {
                    player.release();
                }
            }, stopDelayMillis);
        } catch (IOException e) {
            LogManager.logWithPrefix("AudioManager", "Exception occurred playing sound: %s", e.getMessage());
        }
    }
}
