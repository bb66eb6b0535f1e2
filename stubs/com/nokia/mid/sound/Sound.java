// Stand-in for Nokia's device API (com.nokia.mid.sound.Sound), which no registry serves.
// Only what Flexis calls; it makes no sound, but keeps the player's state:
// getState() answers 0 while a tune plays and 1 once it is stopped or (re)initialised.
package com.nokia.mid.sound;

public class Sound {
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = STOPPED;
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }
}
