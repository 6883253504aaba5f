/*
 * Stand-in for the phone's Nokia UI API class DeviceControl, which no registry serves. The
 * emulator has no vibrator, so startVibra does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
    }
}
