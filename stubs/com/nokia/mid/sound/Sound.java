package com.nokia.mid.sound;

/**
 * Stand-in for the phone's sampled-sound device, which no package registry serves. It makes no
 * sound: it keeps the gain and a playing state that ends when the data's playing time is over
 * (8000 bytes a second, times the loop count; loop 0 plays until stopped). It runs on the
 * emulator's class path and is left out of the MIDlet jar.
 */
public class Sound
{
    public static final int SOUND_PLAYING = 0;
    private static final int STOPPED = 1;

    private final int length;
    private int gain;
    private long end;

    public Sound(byte[] data, int type)
    {
        length = data.length;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loop)
    {
        end = loop == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (long) length * loop / 8;
    }

    public void stop()
    {
        end = 0;
    }

    public void release()
    {
        stop();
    }

    public int getState()
    {
        return System.currentTimeMillis() < end ? SOUND_PLAYING : STOPPED;
    }
}
