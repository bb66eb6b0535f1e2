/*
 * Plays one fixed built-in tune through Nokia's Sound API with a priority: a call interrupts the
 * playing tune only when its level is higher than the one recorded. stop also halts vibration.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

// Loaded by name through Class.forName("n") on Nokia devices.
public final class n extends Screen {
    private Sound sound = null;
    private volatile int playingLevel = 0;

    public final boolean isAvailable() {
        return true;
    }

    public final void stop() {
        if (sound != null) {
            sound.stop();
        }
        DeviceControl.stopVibra();
    }

    public final void play(int unused, int level) {
        byte[] tune = {2, 74, 58, -128, 64, 4, 17, -24, 44, -45, 16, 44, -62, 108, 44, -61, 12, 52, -62, -52, 42, -46, -48, 42, -62, 108, 34, -46, 112, 42, -62, 12, 44, -45, 16, 44, -62, 108, 44, -61, 12, 52, -62, -52, 42, -61, 76, 48, -61, -116, 52, -125, 76, 0};
        try {
            // A missing Sound, or one whose state is not 0, is replaced by a new one.
            if (sound == null || sound.getState() != 0) {
                sound = new Sound(tune, 1);
                sound.setGain(128);
                sound.play(99);
                playingLevel = level;
            } else if (level > playingLevel) {
                sound.stop();
                sound.init(tune, 1);
                sound.play(99);
                playingLevel = level;
            }
        } catch (Exception ignored) {
            // After a failure the level drops to 0, so the next positive level can interrupt.
            playingLevel = 0;
        }
    }
}
