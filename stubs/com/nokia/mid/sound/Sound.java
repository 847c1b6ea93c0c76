// Stand-in for the Nokia UI API's Sound (not served by any registry):
// sound output is a device the emulator does not provide here, so clips are
// accepted and play/stop/setGain do nothing.
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
    }
}
