/*
 * Forwards key, visibility and paint callbacks of a Nokia full-screen canvas to a GameEngine; it
 * registers no command listener.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// Loaded by name through Class.forName("a") when the Nokia FullCanvas is available.
public final class a extends FullCanvas implements EngineAware {
    private GameEngine listener = null;
    /**
     * Paint calls to drop before drawing starts: with 5, calls one to five only decrement it, and
     * the sixth reaches onPaint.
     */
    public int skipFrames = 5;

    public final void setEngine(GameEngine engine) {
        listener = engine;
    }

    public final void keyPressed(int keyCode) {
        listener.setKeyDown(keyCode);
    }

    public final void keyReleased(int keyCode) {
        listener.setKeyUp(keyCode);
    }

    public final void hideNotify() {
        listener.pause();
    }

    public final void showNotify() {
        listener.resume();
    }

    public final void paint(Graphics graphics) {
        if (skipFrames != 0) {
            skipFrames--;
            return;
        }
        listener.onPaint(graphics);
    }
}
