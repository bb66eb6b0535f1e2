/*
 * Relays the MIDP canvas callbacks for keys, visibility, painting and commands to a GameEngine,
 * which handles all input and drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class BasicCanvas extends Canvas implements EngineAware, CommandListener {
    private GameEngine listener = null;

    /**
     * Call before the canvas is shown: every callback uses listener and would throw
     * NullPointerException while it is null.
     */
    public final void setEngine(GameEngine engine) {
        listener = engine;
        // Routes command selections to commandAction, which passes them on to the engine.
        setCommandListener(this);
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
        listener.onPaint(graphics);
    }

    public final void commandAction(Command command, Displayable display) {
        listener.onCommand(command);
    }
}
