/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: a sound device that holds its
 * data and format and reports its state, but makes no audio. getState() is SOUND_PLAYING (0) from
 * play() until stop().
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int format;
    private int state = SOUND_UNINITIALIZED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.format = type;
        state = SOUND_STOPPED;
    }

    /**
     * loop is ignored here. In the Nokia API it gives the repeat count, with 0 repeating forever.
     */
    public void play(int loop) {
        if (data != null) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
