/**
 * A BaseMidlet whose createGame supplies a new GameScreen as the GameEngine.
 */
public class FlexisMIDlet extends BaseMidlet {
    public final GameEngine createGame() {
        return new GameScreen();
    }
}
