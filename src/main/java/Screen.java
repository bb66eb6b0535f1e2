/**
 * Always reports itself unavailable, and its stop and play do nothing.
 */
public class Screen {

  public boolean isAvailable() { return false; }

  public void stop()
	{
		// Dummy	
	}

  public void play(int track, int level) {

  }
}
