/**
 * Empty configuration holder with only a no-argument constructor and no state.
 */
public class Config
{
	public Config() {
  }

}
