/*
 * Runs a game loop on its own thread and collects key input into one shared bit set. start stores
 * the collaborators, calls onStart, then launches run, which calls onTick with the current time
 * and forces a repaint each pass until stop clears the thread reference. Key and command callbacks
 * set or clear bits in keyState under the object lock, and the game reads them through
 * consumeKeyState. Static helpers split and rejoin strings and produce bounded random numbers.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class GameEngine implements Runnable {

	public BaseMidlet midlet;
	public Canvas canvas;
	public Screen soundPlayer;
	public NetworkStub network;

	/**
	 * The loop keeps running only while this refers to the thread executing run; stop sets it to
	 * null, and a later start replaces it, either of which ends the old loop.
	 */
	private volatile Thread thread = null;
	/**
	 * Checked on each loop pass; while true, onTick and repaints are skipped and the loop polls
	 * every 150 ms.
	 */
	public volatile boolean paused = false;
	public boolean noFullScreen = false;
	public boolean swapSoftKeys = false;
	public boolean updateCommands = false;
  public boolean useScreenCommands = false;

  public boolean useOtherCanvas = false;

	/**
	 * keyState holds the pressed-key bits; keyClearMask holds extra bits for consumeKeyState to
	 * clear and is reset to zero on every consume.
	 */
	private int keyState, keyClearMask;
	
	public Command okCommand;
	public Command backCommand;

	public static Random random = new Random();

  public void onStart() {
    
  }

  public void onTick(long ticks) {

  }

	public void onPaint(Graphics g) {
  // place holder
	}

	public final synchronized void setKeyDown(int keyCode) {

    // With useOtherCanvas set, codes -6 and -7 skip the bit mapping but still reach the checks
    // below.
    if (!useOtherCanvas || (keyCode != -6 && keyCode != -7)) {

      switch (keyCode)
  		{
  			case Canvas.KEY_POUND: keyState |= 0x10000; break;
  			case Canvas.KEY_NUM2: keyState |= 0x02; break;		
  			case Canvas.KEY_NUM4: keyState |= 0x04; break;
  			case Canvas.KEY_NUM5: keyState |= 0x100; break;
  			case Canvas.KEY_NUM6: keyState |= 0x20; break;		
  			case Canvas.KEY_NUM8: keyState |= 0x40; break;
  			case Canvas.KEY_STAR: keyState |= 0x8000; break;
  			
  			// Codes not matched directly are mapped through the canvas game action; an exception
  			// there leaves keyState unchanged.
  			default:
  				try
  				{
  					switch (canvas.getGameAction(keyCode))  					
  					{
  						case Canvas.UP: keyState |= 0x02; break;		
  						case Canvas.LEFT: keyState |= 0x04; break;
  						case Canvas.FIRE: keyState |= 0x100; break;
  						case Canvas.RIGHT: keyState |= 0x20; break;		
  						case Canvas.DOWN: keyState |= 0x40; break;
  					}
  				}
  				catch (Exception e) {}
  				break;
  		}
    }

    // The listed codes set 0x2000 or 0x4000 only when no bit other than 0x100 is held, so they are
    // ignored while a direction is down, and always when noFullScreen is set.
    if (((keyState) & ~0x100) == 0  && !noFullScreen) {
			
			if (keyCode == -10 || keyCode == -21 || keyCode == -6 || keyCode == -1|| keyCode == 21 || keyCode == 105) {
				keyState |= 0x2000;
			}
			if (keyCode == 22 || keyCode == -7 || keyCode == -22 ||  keyCode == -4 || keyCode == -8 || keyCode == 106) {
				keyState |= 0x4000;
			}
		}
		
		// Remove FIRE and KEY_NUM5 state to prevent infinite firing when going from a dialog to a menu/game
		if ( ( keyState & ( 0x6000 ) ) != 0 && ( keyState & 0x100 ) != 0 )
			keyState &= ~0x100;
	}

	/**
	 * Clears the same bits setKeyDown sets; 0x2000 and 0x4000 are left alone here and cleared only
	 * by consumeKeyState or clearKeyState.
	 */
	public final synchronized void setKeyUp(int keyCode) {

		switch (keyCode)
		{
			case Canvas.KEY_POUND: keyState &= ~0x10000; break;
			case Canvas.KEY_NUM2: keyState &= ~0x02; break;		
			case Canvas.KEY_NUM4: keyState &= ~0x04; break;
			case Canvas.KEY_NUM5: keyState &= ~0x100; break;
			case Canvas.KEY_NUM6: keyState &= ~0x20; break;		
			case Canvas.KEY_NUM8: keyState &= ~0x40; break;
			case Canvas.KEY_STAR: keyState &= ~0x8000; break;

			default:
				try
				{
					switch (canvas.getGameAction(keyCode))
					{
						case Canvas.UP: keyState &= ~0x02; break;		
						case Canvas.LEFT: keyState &= ~0x04; break;
						case Canvas.FIRE: keyState &= ~0x100; break;
						case Canvas.RIGHT: keyState &= ~0x20; break;		
						case Canvas.DOWN: keyState &= ~0x40; break;
					}	
				}
				catch (Exception e) {}
				break;
		}		
	}

	/**
	 * okCommand sets the same 0x2000 bit and backCommand the same 0x4000 bit as the listed key
	 * codes in setKeyDown, so the game reads both sources alike.
	 */
	public final synchronized void onCommand(Command command)
	{		
		if (command == okCommand)
		{
			keyState |= 0x2000;
		}
		else if (command == backCommand)
		{
			keyState |= 0x4000;
		}
	}
		
	/**
	 * Returns the bits as they were, then drops 0x2000 and 0x4000 so each such press is reported
	 * once; direction bits stay set until their key-up.
	 */
	public final synchronized int consumeKeyState()
	{
		int result = keyState;

		keyClearMask |= 0x2000;
		keyClearMask |= 0x4000;
		keyState &= ~keyClearMask;
		keyClearMask = 0;
		
		return result;
	}
		
	public final synchronized void clearKeyState()
	{
		keyState = 0;
	}
	
	public final void run()
	{
		Thread	currentThread;
		
		long ticks = 0;
		
		currentThread = Thread.currentThread();

    while (currentThread == thread) {

      // ticks is the current time in milliseconds, not a frame count.
      ticks = System.currentTimeMillis();

      if (!paused) {

        onTick( ticks);
        canvas.repaint();
        // Waits for the pending repaint to finish before the next pass.
        canvas.serviceRepaints();

        try {
          // wait needs the monitor and releases it while waiting, so the synchronized key
          // callbacks can run during the gap.
          synchronized (this) {
            this.wait(10);
          }
        } catch (InterruptedException e) {
        }

        Thread.yield();

      } else {
        try {
          synchronized (this) {
            this.wait(150);
          }
        } catch (InterruptedException e) {
        }

        Thread.yield();
      }
    }
    // Reached once the loop ends, so stopping the engine also destroys the app.
    midlet.destroyApp(false);
  }

	public final synchronized void start(BaseMidlet midlet, Screen soundPlayer, Canvas canvas, InputHandler inputHandler, Config config, NetworkStub network) {

   	this.midlet = midlet;
   	this.canvas = canvas;
  	this.soundPlayer = soundPlayer;
    this.network = network;
      
    // onStart runs before the thread exists, so no onTick can overlap it.
    onStart();
      				
		thread = new Thread(this);
		thread.start();
	}

	public final synchronized void stop() {

		soundPlayer.stop();
		thread = null;
	}

	public void pause() {
		synchronized (this) {
			paused = true;
		}
		soundPlayer.stop();
	}

	public void resume() {
		synchronized (this) {
			paused = false;
		}
	}

	/**
	 * Returns the pieces between delimiter matches, empty ones included: split("a,,b", ",") gives
	 * "a", "", "b", and a trailing delimiter adds a final empty piece. A null argument gives an
	 * empty Vector.
	 */
	public static Vector split(String source, String delimiter)
	{
		Vector result;
		int x, y, length;
		
		result = new Vector();

    if (source != null && delimiter!= null) {
      x = 0;
      length = delimiter.length();

      while ((y = source.indexOf(delimiter, x)) != -1) {
        result.addElement(source.substring(x, y));
        x = y + length;
      }
      result.addElement(source.substring(x));
    }
 		
		return result;
	}

	/**
	 * Replaces every occurrence of target by rejoining the split pieces with replacement between
	 * them; replace("-", "+", "a-b-c") gives "a+b+c". A null source or target yields an empty
	 * string.
	 */
	public static String replace(String target, String replacement, String source)
	{
		Vector v;
		String s;
		int i;
		
		v = split(source, target);
		s = "";
		
		for (i = 0; i < v.size(); i++)
		{
			if (i > 0)
			{
				s += replacement;
			}
			
			s += (String) v.elementAt(i);
		}
		
		return s;
	}

	/**
	 * True when any space-separated word of source occurs inside token; source "red blue" with
	 * token "bluebird" matches on "blue".
	 */
	public static boolean containsAnyWord(final String source, final String token) {

  	String s = null;
    Vector words;
  	int i, j;

    words = split(source, " ");
    j = words.size();

  	for (i = 0; i < j; i++) {
      s = (String)words.elementAt(i);

  		if (token.indexOf(s) != -1) {
  			return true;
  		}
  	}
  	return false;  		
  }
	
	public static int randomInt(int mod)
	{
		int value;
		
		if (mod == 0)
		{
			return 0;
		}
		
		value = random.nextInt();
		
		// A negative value is made non-negative by negating its remainder, so for positive mod the
		// result is in 0..mod-1; randomInt(6) with -13 gives -(-1) = 1, then 1 % 6 = 1.
		if (value < 0)
		{
			value = -(value % mod);
		}
		
		return value % mod;
	}
}
