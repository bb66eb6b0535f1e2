// Stand-in for Nokia's device API (com.nokia.mid.ui.DeviceControl), which no registry serves.
// Only what Flexis calls. The emulated phone has no vibrator, so there is nothing to stop.
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Empty here; Nokia's stops any running vibration.
     */
    public static void stopVibra() {
    }
}
