import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

import static org.junit.Assert.fail;

/**
 * Hosts FlexisMIDlet in a windowless MicroEmulator, as the phone would (the emulator's own MIDlet
 * class loader, a JAD, record stores on file), presses its keys and reads what the game did.
 * The game's classes live in the emulator's class loader, so they are read through reflection.
 */
final class Phone {
    /**
     * Keypad digits serve as directions and fire. -6 and -7 are the soft keys.
     */
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
            FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static {
        // the emulator's own log: its errors only, one line each
        Logger.removeAllAppenders();
        // Only errors and worse are printed. Lower levels are dropped.
        Logger.addAppender(event -> {
            if (event.getLevel() >= LoggingEvent.ERROR) {
                System.err.println("emulator: " + event.getMessage());
            }
        });
    }

    final Path dir;
    final Object midlet;
    final Object game;

    private Phone(Path dir, Object midlet) throws Exception {
        this.dir = dir;
        this.midlet = midlet;
        this.game = get(midlet, "game");
    }

    /** The game as its JAR holds it: classes and resources, without the Nokia stand-ins. */
    static Phone start() throws Exception {
        return start(null, false, null, "MIDP-2.0");
    }

    /** settingsFirst: lines put before settings.ini's own; nokia: the Nokia API is on the phone. */
    static Phone start(String settingsFirst, boolean nokia, String platform, String profiles) throws Exception {
        Path classes = Paths.get("target", "classes").toAbsolutePath();
        // Every start gets a fresh directory under target/phones.
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "phones")), "phone");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve(classes.relativize(from).toString());
                // Without nokia, the com tree is not copied, so those classes are absent from the
                // phone.
                if (!nokia && classes.relativize(from).startsWith("com")) {
                    continue;
                }
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        if (settingsFirst != null) {
            Path ini = dir.resolve("settings.ini");
            // The given lines go before the file's own, read and written as UTF-8.
            Files.write(ini, (settingsFirst + "\n" + new String(Files.readAllBytes(ini), "UTF-8")).getBytes("UTF-8"));
        }
        // A null value clears the property instead of setting it.
        setProperty("microedition.platform", platform);
        setProperty("microedition.profiles", profiles);
        Path jad = dir.resolve("Flexis.jad");
        // A minimal JAD; the version comes from the flexis.version system property.
        Files.write(jad, ("MIDlet-Name: Flexis\nMIDlet-Vendor: Flexis developers\nMIDlet-Version: " + version()
                + "\nMIDlet-1: Flexis,,FlexisMIDlet\n").getBytes("UTF-8"));
        // The strict class loader loads the game from dir, apart from the test's classes, which is
        // why everything is read by reflection. File record stores live where clearRecordStores
        // deletes them.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "strict", "--appclasspath", dir.toString(), "--propertiesjad",
                jad.toString(), "FlexisMIDlet"});
        Phone phone = new Phone(dir, MIDletBridge.getCurrentMIDlet());
        // start returns only once the first menu (state 1) is up and the screen has settled.
        phone.waitFor("the first menu", () -> phone.num("state") == 1);
        phone.settle();
        return phone;
    }

    static String version() {
        return System.getProperty("flexis.version");
    }

    private static void setProperty(String key, String value) {
        if (value == null) {
            MIDletSystemProperties.clearProperty(key);
        } else {
            MIDletSystemProperties.setProperty(key, value);
        }
    }

    /** Forgets every record store, as on a phone that never ran the game. */
    static void clearRecordStores() throws IOException {
        Path stores = Paths.get(System.getProperty("user.home"), ".microemulator");
        if (Files.exists(stores)) {
            try (Stream<Path> files = Files.walk(stores)) {
                // Reverse order deletes files before the directories holding them.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Ends the game's thread, which closes the MIDlet. */
    void stop() throws Exception {
        // Skipped when the MIDlet has already closed, for example after the Exit test.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            call(game, "stop");
            waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        }
    }

    /** The first start's questions: English, then music on; ends in the main menu. */
    Phone toMainMenu() throws Exception {
        press(FIRE);
        waitFor("the sound question", () -> menuRoot() == get(game, "soundMenu"));
        press(FIRE);
        waitFor("the main menu", () -> menuRoot() == get(game, "mainMenu") && num("state") == 1);
        return this;
    }

    /** From the main menu: New game, Classic, skip the training; ends in level 1 at play. */
    Phone toLevelOne() throws Exception {
        choose(102);
        waitFor("the game modes", () -> ((Integer) get(menu(), "id")) == 102);
        choose(136);
        waitFor("the first lesson", () -> num("currentLevel") == 52 && num("state") == 7);
        press(SOFT_RIGHT);
        waitFor("level 1", () -> num("currentLevel") == 1 && num("state") == 7);
        press(FIRE);
        waitFor("play", () -> num("state") == 2);
        return this;
    }

    /** In play: the left soft key opens the menu. */
    void openMenu() throws Exception {
        press(SOFT_LEFT);
        waitFor("the menu", () -> num("state") == 1);
    }

    // ---- keys

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
    }

    /** One short press, once the screen has stopped sliding. */
    void press(int key) throws Exception {
        // Settling first keeps the press from landing mid-slide.
        settle();
        hold(key, 60);
        // The gap after release keeps two presses in a row apart.
        Thread.sleep(60);
    }

    /** Waits until the screen is drawn and no slide runs, twice in a row. */
    void settle() throws Exception {
        // Two clear reads 40 ms apart are required, so one quiet frame between slides does not
        // count.
        for (int i = 0; i < 2; i++) {
            waitFor("the screen to settle", () -> !flag("animating") && !flag("repaintAll"));
            Thread.sleep(40);
        }
    }

    /** Holds a key down for at least ms and at least two of the game's ticks. */
    void hold(int key, long ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        // Waiting for now to change twice guarantees the game ticks with the key down, however
        // long the sleep was.
        for (int i = 0; i < 2; i++) {
            Object tick = get(game, "now");
            waitFor("a tick", () -> !get(game, "now").equals(tick));
        }
        display().keyReleased(key);
    }

    /** Moves the cursor of the menu shown onto the item with that id and selects it. */
    void choose(int id) throws Exception {
        settle();
        // At most 80 DOWN presses. Menus wrap, so every shown item comes round; otherwise the test
        // fails.
        for (int i = 0; i < 80 && selectedId() != id; i++) {
            press(DOWN);
        }
        if (selectedId() != id) {
            fail("no menu item " + id);
        }
        press(FIRE);
    }

    int selectedId() throws Exception {
        return (Integer) call(get(game, "activeMenu"), "selectedId");
    }

    /** The menu whose items are shown. */
    Object menu() throws Exception {
        return get(get(game, "activeMenu"), "current");
    }

    Object menuRoot() throws Exception {
        return get(game, "activeMenu");
    }

    /** Runs a change to the game's state while its thread does not tick. */
    void whilePaused(Step step) throws Exception {
        set(game, "paused", true);
        // 80 ms lets a tick already running finish before the change. The finally block resumes
        // the game even when the step throws.
        Thread.sleep(80);
        try {
            step.run();
        } finally {
            set(game, "paused", false);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        // Gives up after 20 s and reports the game's state.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + num("state") + ")");
            }
            Thread.sleep(10);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    // ---- reading the game

    int num(String field) throws Exception {
        return ((Number) get(game, field)).intValue();
    }

    boolean flag(String field) throws Exception {
        return (Boolean) get(game, field);
    }

    String label(int index) throws Exception {
        return ((String[]) get(game, "labels"))[index];
    }

    static Object get(Object object, String name) throws Exception {
        // A Class stands for its static fields.
        return field(object, name).get(object instanceof Class ? null : object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object, name).set(object instanceof Class ? null : object, value);
    }

    private static Field field(Object object, String name) throws NoSuchFieldException {
        // Superclasses are searched too, since the field may be inherited.
        for (Class c = object instanceof Class ? (Class) object : object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method by name and argument count; a Class stands for its static methods. */
    static Object call(Object object, String name, Object... args) throws Exception {
        for (Class c = object instanceof Class ? (Class) object : object.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only; the first match found is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(object instanceof Class ? null : object, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapped so the test sees the game's own exception, as with IOException
                        // in the string table test.
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The texts of the popups on the board now. */
    List<String> popupTexts() throws Exception {
        List<String> texts = new ArrayList<>();
        for (Object entry : (Vector) get(gameClass("GameScreen"), "popups")) {
            // Each popup entry is a Vector whose element 1 is an Object[] holding the text at
            // index 1.
            texts.add((String) ((Object[]) ((Vector) entry).elementAt(1))[1]);
        }
        return texts;
    }

    /** A class of the game as the phone loaded it. */
    Class gameClass(String name) throws ClassNotFoundException {
        // Loading through the MIDlet's loader gives the same Class the game uses. Another loader
        // would give a distinct class with separate static fields.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }
}
