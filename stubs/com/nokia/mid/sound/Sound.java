/*
 * Stand-in for the Nokia device's sound API (com.nokia.mid.sound.Sound), which no package
 * registry serves. It plays nothing: it keeps the state the game sets (gain, loops, playing)
 * so that the game runs on a host without the device.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private final byte[] data;
    private int gain = 255;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE && type != FORMAT_WAV) {
            throw new IllegalArgumentException("unsupported sound type " + type);
        }
        this.data = data;
    }

    public void play(int loop) {
        if (loop < 0) {
            throw new IllegalArgumentException("loop " + loop);
        }
        loops = loop;
        // playing stays true until stop(); real playback would end after its loops.
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain < 0 ? 0 : gain > 255 ? 255 : gain;
    }
}
