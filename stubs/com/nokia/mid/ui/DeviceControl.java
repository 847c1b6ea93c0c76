// Stand-in for the Nokia UI API's DeviceControl (not served by any registry):
// the vibrator is a device the emulator does not have, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void startVibra(int freq, long duration) {
    }
}
