/*
 * Stand-in for the phone maker's platform sound class, which no registry serves. It plays
 * nothing: it keeps the tune's bytes and its state, SOUND_PLAYING from play until stop.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int state;

    public Sound(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public void release() {
        data = null;
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }
}
