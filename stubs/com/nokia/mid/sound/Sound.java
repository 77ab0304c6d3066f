// Stand-in for the phone maker's tone player, which no registry serves.
package com.nokia.mid.sound;

/**
 * The emulator has no tone player, so every sound is silent.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}
