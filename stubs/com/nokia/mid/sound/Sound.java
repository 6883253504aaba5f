/*
 * Stand-in for the phone's Nokia UI API tone player, com.nokia.mid.sound.Sound, which no registry
 * serves. It takes the tone bytes but plays nothing, as the emulator has no tone player.
 */
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;

    public Sound(int frequency, long duration)
    {
    }

    public void setGain(int gain)
    {
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
    }

    public void play(int loop)
    {
    }
}
