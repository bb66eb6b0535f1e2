/*
 * Checks how GameEngine turns raw key codes into the bits that consumeKeyState returns. Soft keys
 * -6 and -7 give 0x2000 and 0x4000 and are reported once. A held direction or fire decides which
 * of them survives, and noFullScreen keeps soft keys out.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameEngineKeysTest {
    private final GameEngine engine = new GameEngine();

    @Test
    public void softKeysAreSeenOnce() {
        engine.setKeyDown(-6);
        assertEquals(0x2000, engine.consumeKeyState());
        // The soft key is still down, yet the second read is 0: the bit is handed out only once.
        assertEquals(0, engine.consumeKeyState());
        engine.setKeyDown(-7);
        assertEquals(0x4000, engine.consumeKeyState());
    }

    @Test
    public void fireIsDroppedWhenASoftKeyIsDownAndSoftKeysWaitForOtherKeys() {
        engine.setKeyDown(Canvas.KEY_NUM5);
        engine.setKeyDown(-6);
        // Fire was pressed first, but only the soft key bit comes back.
        assertEquals(0x2000, engine.consumeKeyState());
        // Starts the next case from an empty key state.
        engine.clearKeyState();
        engine.setKeyDown(Canvas.KEY_NUM4);
        engine.setKeyDown(-7);
        assertEquals("a direction held: no soft key", 0x04, engine.consumeKeyState());
        engine.setKeyUp(Canvas.KEY_NUM4);
        // Releasing the direction does not bring back the dropped -7 press.
        assertEquals(0, engine.consumeKeyState());
    }

    @Test
    public void withNativeCommandsTheSoftKeyCodesAreLeftToTheCommands() {
        engine.noFullScreen = true;
        engine.setKeyDown(-6);
        engine.setKeyDown(-7);
        assertEquals(0, engine.consumeKeyState());
    }
}
