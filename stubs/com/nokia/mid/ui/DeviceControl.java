// Stand-in for the phone maker's device control, which no registry serves.
package com.nokia.mid.ui;

/**
 * The backlight: the emulator has none, so there is nothing to do.
 */
public class DeviceControl {

    public static void setLights(int light, int level) {
    }
}
