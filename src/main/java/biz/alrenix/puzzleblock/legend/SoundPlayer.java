/*
 * Wraps a MediaPlayer so that every control call is skipped after release has run, or when no
 * player was given.
 */
package biz.alrenix.puzzleblock.legend;

import android.media.MediaPlayer;

public class SoundPlayer {
    private MediaPlayer player;

    public SoundPlayer(MediaPlayer player) {
        this.player = player;
    }

    public void stop() {
        if (this.player != null) {
            this.player.stop();
        }
    }

    /**
     * Clearing the field after release turns later calls into no-ops and makes isPlaying return
     * false.
     */
    public void release() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    public void play() {
        if (this.player != null) {
            this.player.start();
        }
    }

    public void setLooping(boolean looping) {
        if (this.player != null) {
            this.player.setLooping(looping);
        }
    }

    public void setVolume(float left, float right) {
        if (this.player != null) {
            this.player.setVolume(left, right);
        }
    }

    public boolean isPlaying() {
        return this.player != null && this.player.isPlaying();
    }

    public void pause() {
        if (this.player != null) {
            this.player.pause();
        }
    }

    public void seekTo(int msec) {
        if (this.player != null) {
            this.player.seekTo(msec);
        }
    }
}
