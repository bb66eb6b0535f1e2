/*
 * Covers one game job per test on a freshly started emulated phone, with record stores cleared
 * before each test by OnThePhone. Phone presses keys and reads or writes the game's fields by
 * reflection, while the game ticks on its own thread. Every check therefore waits on a condition
 * rather than reading the result at once. The waits use the state numbers as the tests treat them:
 * 1 for a menu, 2 for play, 7 for a level's title screen, 8 for game over, 9 for name entry and 10
 * for the score table. The static helpers at the end walk the game's linked lists of menu items
 * (firstChild, nextSibling) and board bodies (next).
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** One test for each job of ../shared/JOBS.md, through FlexisMIDlet as the phone starts it. */
public class JobsTest extends OnThePhone {

    @Test
    public void startShowsSplashLoadingLanguageAndSoundQuestionsThenTheMainMenu() throws Exception {
        List<Integer> states = new ArrayList<>();
        // Phone.start returns only once state 1 is reached, so this thread polls the state every 2
        // ms from before the start to catch the splash and loading states.
        Thread watch = new Thread(() -> {
            try {
                while (states.size() < 3) {
                    Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
                    if (midlet != null && midlet.getClass().getName().equals("FlexisMIDlet")) {
                        int state = ((Number) Phone.get(Phone.get(midlet, "game"), "state")).intValue();
                        // Only changes are recorded, so [-1, 0, 1] means those states came in that
                        // order with nothing else between them.
                        if (states.isEmpty() || states.get(states.size() - 1) != state) {
                            states.add(state);
                        }
                    }
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                // the watch ends with the test
            }
        });
        watch.start();
        phone = Phone.start();
        // The timeout keeps a watch that never sees three states from hanging the test.
        watch.join(2000);
        assertEquals("splash, loading, menu", "[-1, 0, 1]", states.toString());
        assertEquals(1, phone.num("splashIndex"));
        assertEquals("psize from settings.ini", 16, phone.num("blockSize"));
        assertSame(Phone.get(phone.game, "languageMenu"), phone.menuRoot());
        // Opening with createIfNecessary false throws if the game made no PREFS store, so this
        // also proves the store exists.
        RecordStore prefs = RecordStore.openRecordStore("PREFS", false);
        assertEquals("saved before a language is chosen", 1, prefs.getNumRecords());
        prefs.closeRecordStore();
        // firstChild is read as a public field to reach the first item of the language menu.
        assertEquals("English", Phone.get(phone.menu().getClass().getField("firstChild").get(phone.menu()), "label"));
        phone.press(Phone.FIRE);
        phone.waitFor("the sound question", () -> phone.menuRoot() == Phone.get(phone.game, "soundMenu"));
        assertEquals("Play music?", Phone.get(phone.menu(), "text"));
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.menuRoot() == Phone.get(phone.game, "mainMenu"));
        // The test takes bit 0x200 of displayFlags as music on.
        assertTrue("music on", (phone.num("displayFlags") & 0x200) != 0);
        assertEquals("Flexis", Phone.get(phone.menu(), "label"));
    }

    @Test
    public void menusSkipHiddenItemsWrapOpenSubmenusAndGoBack() throws Exception {
        phone = Phone.start().toMainMenu();
        // Continue (101) is hidden with no game running, so the cursor starts on 102.
        assertEquals("Continue is hidden without a game", 102, phone.selectedId());
        phone.press(Phone.UP);
        assertEquals("up wraps to the last item", 139, phone.selectedId());
        phone.press(Phone.DOWN);
        // Down from 139 lands on 102, not on the hidden 101.
        assertEquals("down wraps past the hidden first item", 102, phone.selectedId());
        phone.choose(103);
        // Waiting for the slide to end makes the labels below belong to the options menu.
        phone.waitFor("the options", () -> id(phone.menu()) == 103 && !phone.flag("animating"));
        assertEquals("Select", Phone.get(phone.game, "leftLabel"));
        assertEquals("Back", Phone.get(phone.game, "rightLabel"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", () -> id(phone.menu()) == 100);
        assertEquals(null, Phone.get(phone.game, "rightLabel"));
    }

    @Test
    public void newGameStartsWithTrainingThenEachModeAndAsksBeforeThrowingAGameAway() throws Exception {
        phone = Phone.start().toMainMenu();
        phone.choose(102);
        phone.waitFor("the game modes", () -> id(phone.menu()) == 102);
        // Item 136 is preselected, and fire on it opens the first lesson, level 52.
        assertEquals(136, phone.selectedId());
        phone.press(Phone.FIRE);
        phone.waitFor("the first lesson", () -> phone.num("currentLevel") == 52 && phone.num("state") == 7);
        assertEquals("Lesson 1: Move", Phone.get(phone.game, "title"));
        // The right soft key skips the training and goes straight to classic level 1.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("classic level 1", () -> phone.num("currentLevel") == 1 && phone.num("state") == 7);
        phone.press(Phone.FIRE);
        // Each row holds the number of RIGHT presses in the mode menu, the item id that selects,
        // and the level that mode opens. For example, one RIGHT selects 800, and confirming opens
        // level 58.
        int[][] modes = {{1, 800, 58}, {2, 803, 72}};
        for (int[] mode : modes) {
            phone.waitFor("play", () -> phone.num("state") == 2);
            phone.openMenu();
            phone.choose(102);
            for (int i = 0; i < mode[0]; i++) {
                phone.press(Phone.RIGHT);
            }
            assertEquals(mode[1], phone.selectedId());
            phone.press(Phone.FIRE);
            phone.waitFor("the question", () -> phone.menu() == Phone.get(phone.game, "confirmMenu"));
            // A game is in progress, so the question shows with No (138) selected; UP then FIRE
            // picks the other answer and starts the mode.
            assertEquals("No is offered first", 138, phone.selectedId());
            phone.press(Phone.UP);
            phone.press(Phone.FIRE);
            phone.waitFor("level " + mode[2], () -> phone.num("currentLevel") == mode[2] && phone.num("state") == 2);
        }
    }

    @Test
    public void aPieceFallsMovesTurnsAndThreeTouchingBlocksVanishWithPoints() throws Exception {
        phone = Phone.start().toMainMenu().toLevelOne();
        Object board = Phone.get(phone.game, "board");
        // Cells are stored shifted left 16 bits (see addBody below), so -65536 is one cell above
        // row 0. The piece must have at least two blocks before average and angle can be used.
        phone.waitFor("a falling piece", () -> piece(board).size() >= 2 && average(piece(board), "y0") > -65536);
        assertTrue("the next piece is shown", phone.num("nextPiece") >= 0);
        double x = average(piece(board), "x0");
        phone.hold(Phone.RIGHT, 600);
        // 16384 is a quarter of a cell, so the piece moved clearly, not by rounding.
        assertTrue("right moves it", average(piece(board), "x0") > x + 16384);
        x = average(piece(board), "x0");
        phone.hold(Phone.LEFT, 600);
        assertTrue("left moves it", average(piece(board), "x0") < x - 16384);
        double turn = angle(piece(board));
        phone.hold(Phone.FIRE, 500);
        // The line through the first two blocks must change by more than 0.2 radians.
        assertTrue("fire turns it", Math.abs(angle(piece(board)) - turn) > 0.2);

        int score = phone.num("score");
        List<Object> three = new ArrayList<>();
        phone.whilePaused(() -> {
            for (int column = 0; column < 3; column++) {
                // Three blocks of type 0 go on row 7 at columns 0 to 2. Each has its own group
                // (-100, -101, -102), so they are not part of the controlled piece.
                three.add(Phone.call(board, "addBody", (long) column << 16, 7L << 16, 0, -100 - column, false));
            }
        });
        Thread.sleep(150);
        // 150 ms later the score is unchanged, so a match is not cleared in the same instant.
        assertEquals("not at once", score, phone.num("score"));
        // Waits for the middle block, then requires the two outer ones to be gone as well.
        phone.waitFor("the blocks to vanish", () -> !bodies(board).contains(three.get(1)));
        assertFalse(bodies(board).contains(three.get(0)) || bodies(board).contains(three.get(2)));
        assertTrue("points", phone.num("score") >= score + 3);
        assertTrue("a +N popup", phone.popupTexts().stream().anyMatch(text -> text.matches("\\+[0-9]+")));
        assertTrue("a shake", ((Number) Phone.get(phone.game, "shakeUntil")).longValue() > 0);
        phone.waitFor("sparks", () -> !((Vector) Phone.get(phone.game, "effects")).isEmpty());
    }

    @Test
    public void aBombIsEarnedEvery25PointsAndClearsAroundItButNotWalls() throws Exception {
        phone = Phone.start().toMainMenu().toLevelOne();
        Object board = Phone.get(phone.game, "board");
        phone.whilePaused(() -> Phone.set(phone.game, "score", 25));
        // Reaching 25 points must award exactly one of bomb or dynamite; the popup label is 55 or
        // 56 to match.
        phone.waitFor("a bomb or dynamite", () -> phone.num("bombCount") + phone.num("dynamiteCount") == 1);
        assertTrue(phone.popupTexts().contains(phone.label(phone.num("bombCount") == 1 ? 55 : 56)));

        List<Object> row = new ArrayList<>();
        phone.whilePaused(() -> {
            Phone.call(board, "clear");
            // Types 0, 1, 9 and 2 are placed at columns 2 to 5 on row 7. Type 11 then drops at
            // column 3, row 6, just above the type 1 block. The assertions treat type 9 as the
            // wall.
            int[] types = {0, 1, 9, 2};
            for (int i = 0; i < types.length; i++) {
                row.add(Phone.call(board, "addBody", (long) (2 + i) << 16, 7L << 16, types[i], -100 - i, false));
            }
            Phone.call(board, "addBody", 3L << 16, 6L << 16, 11, -110, false);
        });
        // The block under the bomb going away marks the blast.
        phone.waitFor("the bomb to go off", () -> !bodies(board).contains(row.get(1)));
        assertFalse("the block beside it", bodies(board).contains(row.get(0)));
        assertTrue("the wall stays", bodies(board).contains(row.get(2)));
        // Column 5 is past the wall, so its block must remain.
        assertTrue("out of reach", bodies(board).contains(row.get(3)));
        phone.waitFor("the explosion", () -> !((Vector) Phone.get(phone.game, "explosions")).isEmpty());
    }

    @Test
    public void reachingTheLevelGoalCompletesItAndSlidesInTheNext() throws Exception {
        phone = Phone.start().toMainMenu().toLevelOne();
        // Setting score equal to targetScore is what completes the level.
        phone.whilePaused(() -> Phone.set(phone.game, "score", phone.num("targetScore")));
        phone.waitFor("level complete", () -> phone.popupTexts().contains("Level complete!"));
        phone.waitFor("the next level's goal", () -> phone.num("currentLevel") == 2 && phone.num("state") == 7);
        assertEquals("Level 2", Phone.get(phone.game, "title"));
        assertTrue(((String) Phone.get(phone.game, "message")).contains("Make 14 points."));
    }

    @Test
    public void theGameIsOverWhenThePileReachesTheTopThenTheHighScoreIsChecked() throws Exception {
        phone = Phone.start().toMainMenu().toLevelOne();
        Object board = Phone.get(phone.game, "board");
        phone.whilePaused(() -> {
            // A score of 1000 beats the stored table, and a goal of 5000 keeps the level from
            // completing first.
            Phone.set(phone.game, "score", 1000);
            Phone.set(phone.game, "targetScore", 5000);
            for (int cell = 0; cell < 64; cell++) {
                // cell % 8 gives the column and cell / 8 the row, filling an 8 by 8 block. For
                // example, cell 10 goes to column 2, row 1.
                Phone.call(board, "addBody", (long) (cell % 8) << 16, (long) (cell / 8) << 16, 9, -100 - cell, true);
            }
        });
        phone.waitFor("game over", () -> phone.num("state") == 8);
        assertEquals("Game over", Phone.get(phone.game, "title"));
        phone.press(Phone.FIRE);
        phone.waitFor("the name entry", () -> phone.num("state") == 9);
        assertEquals("High score!", Phone.get(phone.game, "title"));
        // Game over ends the game, so Continue will not come back.
        assertFalse(phone.flag("gameInProgress"));
    }

    @Test
    public void aHighScoreTakesANameAndTheTableHasThreePages() throws Exception {
        phone = Phone.start().toMainMenu().toLevelOne();
        phone.whilePaused(() -> {
            Phone.set(phone.game, "score", 1000);
            Phone.set(phone.game, "targetScore", 5000);
        });
        phone.openMenu();
        phone.choose(139);
        phone.press(Phone.UP);
        // Item 139 opens the exit question. UP selects 106, which with this score leads to the
        // name entry.
        assertEquals(106, phone.selectedId());
        phone.press(Phone.FIRE);
        phone.waitFor("the name entry", () -> phone.num("state") == 9 && !phone.flag("animating"));
        int[] keys = {Phone.UP, Phone.FIRE, Phone.UP, Phone.UP};
        for (int key : keys) {
            phone.press(key);
        }
        // After one UP, FIRE and two UPs the name reads BC, so the letter being edited is part of
        // nameInput.
        assertEquals("BC", Phone.get(phone.game, "nameInput"));
        phone.press(Phone.SOFT_RIGHT);
        // The right soft key deletes the last letter; the next FIRE makes the name BA.
        assertEquals("back deletes", "B", Phone.get(phone.game, "nameInput"));
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("the table", () -> phone.num("state") == 10 && !phone.flag("animating"));
        assertEquals("BA", ((String[]) Phone.get(phone.game, "scoreNames"))[0]);
        assertEquals(1000, ((int[]) Phone.get(phone.game, "scores"))[0]);
        Vector pages = (Vector) Phone.get(phone.game, "messageLines");
        assertEquals(3, pages.size());
        // Each page is text of name, tab and value lines. The new entry takes the first row ahead
        // of the default PLAYER 500.
        assertTrue(((String) pages.elementAt(0)).startsWith("BA\t1000\nPLAYER\t500"));
        // The third page lists times in mm:ss.
        assertTrue("the third page holds times", ((String) pages.elementAt(2)).startsWith("PLAYER\t05:00"));
        for (int page = 1; page <= 2; page++) {
            phone.press(Phone.RIGHT);
            // RIGHT moves listIndex one page at a time.
            assertEquals(page, phone.num("listIndex"));
        }
    }

    @Test
    public void levelSelectOffersUnlockedLevelsAllAfterTheKeySequenceAndAsksDuringAGame() throws Exception {
        phone = Phone.start().toMainMenu();
        phone.choose(202);
        phone.waitFor("the levels", () -> id(phone.menu()) == 202);
        // A level item counts only if it is not flagged 64, so a fresh phone shows none.
        assertEquals("none played yet", 0, shownLevels(phone));
        // This key sequence in the level menu unlocks all 51 levels.
        int[] unlock = {Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.LEFT};
        for (int key : unlock) {
            phone.press(key);
        }
        phone.waitFor("every level", () -> shownLevels(phone) == 51);
        // Level items have id 500 plus the level, so 510 is level 10.
        phone.choose(510);
        phone.waitFor("level 10", () -> phone.num("currentLevel") == 10 && phone.num("state") == 7);
        phone.press(Phone.FIRE);
        phone.waitFor("play", () -> phone.num("state") == 2);
        // A non-zero score makes the running game worth asking about before it is replaced.
        phone.whilePaused(() -> Phone.set(phone.game, "score", 5));
        phone.openMenu();
        phone.choose(202);
        phone.choose(512);
        phone.waitFor("the question", () -> phone.menu() == Phone.get(phone.game, "levelConfirmMenu"));
        // Fire on the preselected answer is No, which returns to the level list and keeps level
        // 10.
        phone.press(Phone.FIRE);
        phone.waitFor("No: back to the levels", () -> id(phone.menu()) == 202);
        assertEquals(10, phone.num("currentLevel"));
        phone.choose(512);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor("level 12", () -> phone.num("currentLevel") == 12 && phone.num("state") == 7);
    }

    @Test
    public void continueSoftKeysAndPauseDuringPlay() throws Exception {
        phone = Phone.start().toMainMenu().toLevelOne();
        assertEquals("Menu", Phone.get(phone.game, "leftLabel"));
        assertEquals("Goal", Phone.get(phone.game, "rightLabel"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("the menu", () -> phone.num("state") == 1 && !phone.flag("animating"));
        // Opening the menu from play selects Continue, and the right soft key becomes Play.
        assertEquals(101, phone.selectedId());
        assertEquals("Play", Phone.get(phone.game, "rightLabel"));
        phone.press(Phone.FIRE);
        phone.waitFor("play again", () -> phone.num("state") == 2);
        phone.press(Phone.SOFT_RIGHT);
        // The right soft key in play opens state 12, which shows what remains of the goal.
        phone.waitFor("the goal", () -> phone.num("state") == 12);
        assertEquals("Goal", Phone.get(phone.game, "title"));
        assertTrue(((String) Phone.get(phone.game, "message")).contains("Reach 10 more points."));
        phone.press(Phone.FIRE);
        phone.waitFor("play again", () -> phone.num("state") == 2);
        Object canvas = Phone.get(phone.game, "canvas");
        // The platform's hide and show calls are made directly: hiding pauses at once, and showing
        // brings up the pause message (state 3).
        Phone.call(canvas, "hideNotify");
        assertTrue(phone.flag("paused"));
        Phone.call(canvas, "showNotify");
        phone.waitFor("the pause message", () -> phone.num("state") == 3);
        phone.press(Phone.FIRE);
        phone.waitFor("play again", () -> phone.num("state") == 2);
    }

    @Test
    public void optionsSwitchMusicPerLevelDisplayAndResetProgress() throws Exception {
        phone = Phone.start().toMainMenu().toLevelOne();
        Object player = Phone.get(phone.game, "soundPlayer");
        assertEquals("b", player.getClass().getName());
        // Level 1 plays track 3.
        phone.waitFor("level 1's tune", () -> (Integer) Phone.get(player, "currentTrack") == 3);
        phone.openMenu();
        phone.choose(103);
        phone.choose(132);
        // Options (103), then 132, then 114 toggles music off, clearing bit 0x200.
        phone.choose(114);
        assertEquals("music off", 0, phone.num("displayFlags") & 0x200);
        phone.press(Phone.SOFT_RIGHT);
        // Item id 0 opens the display options submenu.
        phone.choose(0);
        phone.waitFor("the display options", () -> id(phone.menu()) == 0);
        int flags = phone.num("displayFlags");
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The second and third items toggle off bits 4096 and 64, and no other bit changes.
        assertEquals("background and stars off", flags & ~(4096 | 64), phone.num("displayFlags"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("one language: no language item", 64,
                (Integer) Phone.get(child(phone.menu(), 125), "flags") & 64);
        phone.press(Phone.DOWN);
        assertEquals("Reset", Phone.get(Phone.call(phone.menuRoot(), "getSelectedItem"), "label"));
        phone.press(Phone.FIRE);
        // The reset question opens with 111 selected; UP then FIRE confirms the reset.
        phone.waitFor("the reset question", () -> id(phone.menu()) == 0 && phone.selectedId() == 111);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor("the first questions again", () -> phone.menuRoot() == Phone.get(phone.game, "languageMenu"));
        assertEquals(-1, phone.num("highestLevel"));
        // After reset the display flags are back to the options value, and no level counts as
        // reached.
        assertEquals(phone.num("options"), phone.num("displayFlags"));
    }

    @Test
    public void helpAndAboutPageLeftAndRight() throws Exception {
        phone = Phone.start().toMainMenu();
        phone.choose(105);
        phone.waitFor("help", () -> phone.num("state") == 6 && !phone.flag("animating"));
        assertEquals("Help", Phone.get(phone.game, "title"));
        assertEquals(3, phone.num("listSize"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("listIndex"));
        phone.press(Phone.LEFT);
        assertEquals(0, phone.num("listIndex"));
        phone.press(Phone.FIRE);
        phone.waitFor("the menu", () -> phone.num("state") == 1);
        phone.choose(104);
        phone.waitFor("about", () -> phone.num("state") == 6);
        assertTrue(((String) Phone.get(phone.game, "message")).contains("Version " + Phone.version()));
    }

    @Test
    public void exitSavesProgressAndOptionsWhichTheNextStartReadsBack() throws Exception {
        phone = Phone.start().toMainMenu().toLevelOne();
        phone.openMenu();
        phone.choose(139);
        phone.waitFor("the question", () -> id(phone.menu()) == 139);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // The MIDlet has closed once the emulator's current MIDlet is another object.
        phone.waitFor("the game to close", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // Stores are not cleared between these starts, so the second start reads what the exit
        // saved.
        phone = Phone.start();
        RecordStore prefs = RecordStore.openRecordStore("PREFS", false);
        assertEquals(1, prefs.getNumRecords());
        prefs.closeRecordStore();
        // The saved language skips the language question and opens the sound question.
        assertSame("no language question", Phone.get(phone.game, "soundMenu"), phone.menuRoot());
        assertEquals("en", Phone.get(phone.game, "languageCode"));
        assertEquals(1, phone.num("highestLevel"));
        assertEquals(1, phone.num("tutorialDone"));
    }

    @Test
    public void eachDeviceGetsItsCanvasAndSoundPlayer() throws Exception {
        phone = Phone.start();
        assertEquals("GameView", Phone.get(phone.game, "canvas").getClass().getName());
        assertEquals("b", Phone.get(phone.game, "soundPlayer").getClass().getName());
        // Each start is stopped and its stores cleared, so the next one is a first start.
        phone.stop();
        Phone.clearRecordStores();

        // hasMIDP2=0 goes before settings.ini's own lines and selects BasicCanvas. There, OK is a
        // Command, sent straight to the display's commandAction.
        phone = Phone.start("hasMIDP2=0", false, null, "MIDP-2.0");
        assertEquals("BasicCanvas", Phone.get(phone.game, "canvas").getClass().getName());
        Object ok = Phone.get(phone.game, "okCommand");
        assertEquals("OK", ((javax.microedition.lcdui.Command) ok).getLabel());
        phone.display().commandAction((javax.microedition.lcdui.Command) ok, phone.display().getCurrent());
        phone.waitFor("the sound question", () -> phone.menuRoot() == Phone.get(phone.game, "soundMenu"));
        phone.stop();
        Phone.clearRecordStores();

        // This start copies the classes under com and sets the platform property. The test then
        // plays level 1 until the sound object's getState returns 0.
        phone = Phone.start(null, true, "Nokia6610", "MIDP-1.0");
        assertEquals("a", Phone.get(phone.game, "canvas").getClass().getName());
        Object sound = Phone.get(phone.game, "soundPlayer");
        assertEquals("n", sound.getClass().getName());
        phone.toMainMenu().toLevelOne();
        phone.waitFor("a Nokia tune", () -> Phone.get(sound, "sound") != null
                && (Integer) Phone.call(Phone.get(sound, "sound"), "getState") == 0);
    }

    // ---- reading the game

    static int id(Object menuItem) throws Exception {
        return (Integer) Phone.get(menuItem, "id");
    }

    /**
     * Searches only the direct children of menu; returns null when no child has the id.
     */
    static Object child(Object menu, int id) throws Exception {
        for (Object c = Phone.get(menu, "firstChild"); c != null; c = Phone.get(c, "nextSibling")) {
            if (id(c) == id) {
                return c;
            }
        }
        return null;
    }

    static int shownLevels(Phone phone) throws Exception {
        int shown = 0;
        for (Object c = Phone.get(phone.menu(), "firstChild"); c != null; c = Phone.get(c, "nextSibling")) {
            // Ids 501 to 551 are the 51 level items; flag 64 hides an item.
            if (id(c) > 500 && id(c) < 552 && ((Integer) Phone.get(c, "flags") & 64) == 0) {
                shown++;
            }
        }
        return shown;
    }

    /**
     * Copies the linked list into a snapshot, so contains checks see the board as it was at this
     * moment.
     */
    static List<Object> bodies(Object board) throws Exception {
        List<Object> all = new ArrayList<>();
        for (Object body = Phone.get(board, "bodies"); body != null; body = Phone.get(body, "next")) {
            all.add(body);
        }
        return all;
    }

    /** The blocks of the piece under the player's control. */
    List<Object> piece(Object board) throws Exception {
        List<Object> blocks = new ArrayList<>();
        for (Object body : bodies(board)) {
            if ((Integer) Phone.get(body, "group") == phone.num("pieceId")) {
                blocks.add(body);
            }
        }
        return blocks;
    }

    static double average(List<Object> blocks, String axis) throws Exception {
        double sum = 0;
        for (Object block : blocks) {
            sum += (Long) Phone.get(block, axis);
        }
        // An empty list gives NaN, since 0.0 / 0 is not an error for doubles.
        return sum / blocks.size();
    }

    /**
     * Needs at least two blocks. Returns the direction from the first block to the second in
     * radians, from -π to π.
     */
    static double angle(List<Object> blocks) throws Exception {
        Object a = blocks.get(0);
        Object b = blocks.get(1);
        return Math.atan2((Long) Phone.get(b, "y0") - (Long) Phone.get(a, "y0"),
                (Long) Phone.get(b, "x0") - (Long) Phone.get(a, "x0"));
    }
}
