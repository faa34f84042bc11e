/*
 * Stand-in for the Nokia UI API's sound device, which no package registry serves.
 * It plays nothing: it only keeps the gain and whether the clip is playing.
 */
package com.nokia.mid.sound;

public class Sound {
    private int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
        this.gain = gain;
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
}
