/**
 * Lets an implementing class be handed the GameEngine it calls into.
 */
public interface EngineAware
{
	public abstract void setEngine(GameEngine engine);
}
