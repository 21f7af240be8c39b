/*
 * Plays one of three bundled asset sounds through one shared MediaPlayer, held by a lazily created
 * singleton. Each call to playSoundSignal first stops a sound that is still playing, then builds a
 * new player from the asset's file descriptor, prepares it synchronously and starts it once. The
 * completion listener releases the player when playback ends. The isMediaPlayerReleased flag is
 * shared by that listener and releaseMediaPlayer, so one player is not released twice. Errors
 * while opening or preparing are only printed.
 */
package de.garbenor.farmpilot.app.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class SoundUtil {

    public enum SoundFile {
        TAXI_HORN,
        ANSWERQUICKLY,
        THECALLING
    }

    private static SoundUtil instance;
    MediaPlayer mediaPlayer;
    /**
     * Set true when the current player has been released, by either the completion listener or
     * releaseMediaPlayer, and reset for each new player.
     */
    boolean isMediaPlayerReleased = false;

    private SoundUtil() {
    }

    public static SoundUtil getInstance() {
        if (instance == null) {
            instance = new SoundUtil();
        }
        return instance;
    }


    public void playSoundSignal(Context context, SoundFile soundFile) {

        try {
            // Stops and releases an earlier sound that is still playing, so a new signal cuts it
            // off instead of overlapping it.
            releaseMediaPlayer();
            this.mediaPlayer = new MediaPlayer();
            isMediaPlayerReleased = false;
            AssetFileDescriptor descriptor = null;
            switch (soundFile) {
                case TAXI_HORN:
                    descriptor = context.getAssets().openFd("taxihorn.mp3");
                    break;
                case ANSWERQUICKLY:
                    descriptor = context.getAssets().openFd("answerquickly.mp3");
                    break;
                case THECALLING:
                    descriptor = context.getAssets().openFd("thecalling.mp3");
                    break;
            }

            if (descriptor == null) {
                return;
            }

            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The descriptor is closed right after setDataSource; prepare blocks until the player
            // is ready, so start can follow directly.
            descriptor.close();//Throws IOException
            mediaPlayer.prepare();//Throws IOException
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(false);//We want the sound played only once
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (!isMediaPlayerReleased) {
                        mediaPlayer.release();
                        isMediaPlayerReleased = true;
                    }
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Acts only while the player is playing; a player that has finished is released by the
     * completion listener instead.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null && !isMediaPlayerReleased && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isMediaPlayerReleased = true;
        }
    }
}
