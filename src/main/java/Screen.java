public class Screen {

  public boolean isFinished() { return false; }

  public void refresh()
	{
		// Dummy	
	}

  public void onResize(int width, int height) {

  }
}
