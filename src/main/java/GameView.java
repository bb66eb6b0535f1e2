/*
 * Forwards Canvas visibility, key, paint and command events to a GameEngine supplied through
 * setEngine, which must run before any event arrives because every handler dereferences engine
 * without a null check.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas implements EngineAware, CommandListener {

	private GameEngine engine = null;
	/**
	 * Counts initial paint calls to ignore before painting reaches the engine; with 5, the first
	 * five repaints draw nothing.
	 */
	public int    skipFrames = 5;
	
	public final void setEngine(GameEngine engine)
	{
	    this.engine = engine;
	    setCommandListener(this);

      if (!engine.noFullScreen)
      {

      	setFullScreenMode(true);

      }
	}

	public final void hideNotify()
	{
		engine.pause();
	}
	
	public final void showNotify()
	{
		engine.resume();	
	}
	
	public final void keyPressed(int key)
	{
		engine.setKeyDown(key);			
	}
	
	public final void keyReleased(int key)
	{		
		engine.setKeyUp(key);
	}
	
	public final void paint(Graphics g)
	{
  	if (skipFrames != 0) {
      skipFrames--;
      return;
    }
		engine.onPaint(g);
	}
	
	public final void commandAction(Command c, Displayable s)
	{
		engine.onCommand(c);
	}
}
