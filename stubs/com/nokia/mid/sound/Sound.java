/*
 * Stand-in for the phone maker's platform sound class, which no registry serves. It plays
 * nothing: it only keeps its state, SOUND_PLAYING from play until stop or release.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 1;

    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
    }

    public int getState() {
        return playing ? SOUND_PLAYING : 0;
    }
}
