/*
 * Starts the game: the constructor detects the device from system properties, lets settings.ini
 * override the guesses, builds a sound player, canvas and network object by probing for optional
 * API classes and falling back to plain ones, copies the resulting flags into the GameEngine and
 * only then starts it. The lifecycle methods forward pause and resume to the engine.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BaseMidlet extends MIDlet {
    public Display display;
    private Canvas canvas;
    private Screen soundPlayer;
    private InputHandler inputHandler;
    private NetworkStub network;
    private Config deviceSupport;
    private GameEngine game;
    public boolean isSiemensPhone = false;
    public boolean isNokiaPhone = false;
    public boolean isSonyEricsson = false;
    public boolean isMidp2 = false;
    public boolean hasMmapi = true;
    public boolean useListener = true;
    public boolean swapSoftkeys = false;
    public boolean updateCommands = false;
    public boolean useScreenCommands = false;
    public boolean useOtherCanvas = false;

    public BaseMidlet() {
        isMidp2 = GameEngine.containsAnyWord("MIDP-2.0", System.getProperty("microedition.profiles"));
        String property;
        // A null platform leaves all three vendor flags false; a Nokia match also needs the word
        // Nokia in the string.
        if ((property = System.getProperty("microedition.platform")) != null) {
            isSiemensPhone = GameEngine.containsAnyWord("2128 3118 A65 AX75 C55 C60 CF62 M50 M55 MC60 MT50 S55 S55i SL45i SL55 Siemens_SX1", property);
            isNokiaPhone = GameEngine.containsAnyWord("2650 3100 3105 3108 3120 3200 3205 8310 3510 3595 5100 6010 6100 6108 6200 6220 6225 6560 6585 6610 6650 7200 7210 7250 7600 3100 3510 6310 6610 7250 8910 9210", property) && GameEngine.containsAnyWord("Nokia", property);
            isSonyEricsson = GameEngine.containsAnyWord("SonyEricsson", property);
        }
        game = createGame();
        // Any failure opening or parsing settings.ini is swallowed, so the detected values stay as
        // defaults.
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/settings.ini"));
            Settings.loadSettings(dataInputStream);
            dataInputStream.close();
        } catch (Exception ignored) {
        }
        // These are read before the factories run, so settings.ini can steer which player and
        // canvas are built.
        isMidp2 = Settings.getBoolean("hasMIDP2", isMidp2);
        hasMmapi = Settings.getBoolean("hasMMAPI", hasMmapi);
        soundPlayer = createSoundPlayer();
        canvas = createCanvas();
        inputHandler = createInputHandler();
        network = createNetwork();

        if (isMidp2) {
            deviceSupport = new DeviceSupportMidp2();
        } else {
            deviceSupport = new Config();
        }

        // Runs after createCanvas, so it overrides the true that the fallback canvas sets.
        if (isSiemensPhone) {
            useListener = false;
        }
        if (isSonyEricsson) {
            useScreenCommands = true;
        }
        // The flags are read only now, after the canvas choice and vendor checks have adjusted
        // them; settings.ini can still override each one, and noFullScreen takes the useListener
        // value.
        game.useOtherCanvas = useOtherCanvas;
        game.noFullScreen = Settings.getBoolean("useListener", useListener);
        game.updateCommands = Settings.getBoolean("updateCommands", updateCommands);
        game.useScreenCommands = Settings.getBoolean("useScreenCommands", useScreenCommands);
        game.swapSoftKeys = Settings.getBoolean("swapSoftkeys", swapSoftkeys);
        ((EngineAware) canvas).setEngine(game);
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        game.start(this, soundPlayer, canvas, inputHandler, deviceSupport, network);
    }

    public GameEngine createGame() {
        return new GameEngine();
    }

    public final void startApp() throws MIDletStateChangeException {
        Displayable current = display.getCurrent();
        // Resumes only when the engine's canvas is the displayable on screen.
        if (game != null && current == game.canvas) {
            game.resume();
        }
    }

    public final void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    private Screen createSoundPlayer() {
        // Nokia models try n without probing, and a failure falls back to a plain Screen, not to
        // MMAPI.
        if (isNokiaPhone) {
            try {
                return (Screen) Class.forName("n").newInstance();
            } catch (Exception ignored) {
                return new Screen();
            }
        }
        try {
            // Class.forName on the API class is the probe: a missing class throws and moves on, so
            // b is loaded only where MMAPI exists.
            Class.forName("javax.microedition.media.Manager");
            return (Screen) Class.forName("b").newInstance();
        } catch (Exception ignored) {
            try {
                Class.forName("com.nokia.mid.sound.Sound");
                return (Screen) Class.forName("n").newInstance();
            } catch (Exception e) {
                return new Screen();
            }
        }
    }

    private Canvas createCanvas() {
        if (isMidp2) {
            try {
                // Choosing GameView clears the three flags, and they stay cleared if instantiation
                // fails and the next branch runs.
                Class.forName("javax.microedition.lcdui.game.GameCanvas");
                useListener = false;
                updateCommands = false;
                useScreenCommands = false;
                return (Canvas) Class.forName("GameView").newInstance();
            } catch (Exception ignored) {
            }
        }
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            // With FullCanvas present, the class named a is loaded and useOtherCanvas is set.
            Class fullCanvasClass = Class.forName("a");
            useListener = false;
            useOtherCanvas = true;
            return (Canvas) fullCanvasClass.newInstance();
        } catch (Exception ignored) {
            useListener = true;
            updateCommands = true;
            return new BasicCanvas();
        }
    }

    private NetworkStub createNetwork() {
        // Nokia models get the stub without probing for HttpConnection.
        if (isNokiaPhone) {
            return new NetworkStub();
        }
        try {
            Class.forName("javax.microedition.io.HttpConnection");
            return (NetworkStub) Class.forName("vm.OSHTTP").newInstance();
        } catch (Exception ignored) {
            return new NetworkStub();
        }
    }

    private static InputHandler createInputHandler() {
        return new InputHandler();
    }

    public final void destroyApp(boolean unconditional) {
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        notifyDestroyed();
    }
}
