import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules under the jobs that need the running game: goals, special levels, strings, keys, devices. */
public class GameRulesTest extends OnThePhone {

    private void openLevel(int level) throws Exception {
        phone.whilePaused(() -> {
            Phone.set(phone.game, "score", 0);
            Phone.set(phone.game, "allLevelsUnlocked", true);
        });
        if (phone.num("state") != 1) {
            phone.press(Phone.FIRE);
            phone.waitFor("play", () -> phone.num("state") == 2);
            phone.openMenu();
        }
        phone.choose(202);
        phone.waitFor("the levels", () -> JobsTest.id(phone.menu()) == 202);
        phone.choose(500 + level);
        phone.waitFor("level " + level, () -> phone.num("currentLevel") == level && phone.num("state") == 7);
    }

    /** The level's time runs out: its limit is cut to what has passed. */
    private void timePasses() throws Exception {
        phone.waitFor("play", () -> phone.num("state") == 2);
        phone.whilePaused(() -> Phone.set(phone.game, "timeLimit", 1));
    }

    private void expectLevel(int level) throws Exception {
        phone.waitFor("level " + level, () -> phone.num("currentLevel") == level && phone.num("state") == 7);
    }

    @Test
    public void eachModesGoalEndsItsLevelAndLevel50LeadsToTheEnd() throws Exception {
        phone = Phone.start().toMainMenu();
        openLevel(3);
        assertEquals("mode 1", 1, phone.num("gameMode"));
        phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals("targets left: the level goes on", 3, phone.num("currentLevel"));
        phone.whilePaused(() -> java.util.Arrays.fill((int[]) Phone.get(phone.game, "targetCounts"), 0));
        expectLevel(4);

        assertEquals("mode 2", 2, phone.num("gameMode"));
        phone.press(Phone.FIRE);
        phone.whilePaused(() -> Phone.set(phone.game, "clearedCount", phone.num("requiredCount")));
        expectLevel(5);

        assertEquals("mode 3", 3, phone.num("gameMode"));
        phone.press(Phone.FIRE);
        timePasses();
        expectLevel(6);

        openLevel(2);
        assertEquals("mode 4", 4, phone.num("gameMode"));
        phone.press(Phone.FIRE);
        phone.whilePaused(() -> Phone.set(phone.game, "score", phone.num("targetScore")));
        expectLevel(3);

        openLevel(50);
        phone.press(Phone.FIRE);
        timePasses();
        expectLevel(51);
        assertEquals("The end", Phone.get(phone.game, "title"));
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.num("state") == 1);
        assertFalse(phone.flag("gameInProgress"));
    }

    @Test
    public void endlessLevelsMoveOnInPlaceAsTheirScoreGoalIsReached() throws Exception {
        phone = Phone.start().toMainMenu().toLevelOne();
        phone.openMenu();
        phone.choose(102);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor("endless", () -> phone.num("currentLevel") == 58 && phone.num("state") == 2);
        assertEquals("a narrow well", 6, phone.num("gridCols"));
        int goal = phone.num("targetScore");
        phone.whilePaused(() -> Phone.set(phone.game, "score", goal));
        phone.waitFor("level 59", () -> phone.num("currentLevel") == 59);
        assertEquals("no slide: play goes on", 2, phone.num("state"));
        assertTrue(phone.popupTexts().contains("Level up!"));
        assertTrue(phone.num("targetScore") > goal);
    }

    @Test
    public void lessonsCanBeSkippedOneByOneAndAfterTheLastTheGameBegins() throws Exception {
        phone = Phone.start().toMainMenu();
        phone.choose(102);
        phone.waitFor("the game modes", () -> JobsTest.id(phone.menu()) == 102);
        phone.press(Phone.FIRE);
        for (int lesson = 52; lesson <= 57; lesson++) {
            int now = lesson;
            phone.waitFor("lesson " + now, () -> phone.num("currentLevel") == now && phone.num("state") == 7);
            assertEquals(phone.label(88 + (lesson - 52) * 2), Phone.get(phone.game, "title"));
            phone.press(Phone.FIRE);
            phone.waitFor("the lesson", () -> phone.num("state") == 2);
            phone.press(Phone.SOFT_LEFT);
        }
        phone.waitFor("level 1", () -> phone.num("currentLevel") == 1 && phone.num("state") == 7);
        assertEquals(1, phone.num("tutorialDone"));
    }

    @Test
    public void aStringTableWithAnotherCountIsRefused() throws Exception {
        phone = Phone.start();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(phone.dir.resolve("xx.lng").toFile()))) {
            out.writeUTF("ab");
            out.writeUTF("\u0001\u0001");
        }
        Class table = phone.gameClass("StringTable");
        try {
            Phone.call(table, "loadStrings", "/xx.lng");
            fail("two texts taken");
        } catch (IOException e) {
            assertEquals("Wrong string count: 2", e.getMessage());
        }
        assertEquals("the loaded table stays", "Flexis", ((String[]) Phone.get(table, "strings"))[1]);
    }

    @Test
    public void swappedSoftKeysSwapTheirLabelsAndActions() throws Exception {
        phone = Phone.start("swapSoftkeys=1", false, null, "MIDP-2.0");
        assertEquals(null, Phone.get(phone.game, "leftLabel"));
        assertEquals("OK", Phone.get(phone.game, "rightLabel"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the sound question", () -> phone.menuRoot() == Phone.get(phone.game, "soundMenu"));
    }

    @Test
    public void theNokiaCanvasTakesSoftKeysAndTheNokiaPlayerRestartsOnlyForALaterLevel() throws Exception {
        phone = Phone.start(null, true, "Nokia6610", "MIDP-1.0");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("the sound question", () -> phone.menuRoot() == Phone.get(phone.game, "soundMenu"));
        Object player = Phone.get(phone.game, "soundPlayer");
        phone.whilePaused(() -> {
            Phone.call(player, "play", 0, 1);
            Object tune = Phone.get(player, "sound");
            assertEquals("playing", 0, Phone.call(tune, "getState"));
            Phone.call(player, "play", 0, 1);
            Phone.call(player, "play", 0, 2);
            assertSame("restarted, not replaced", tune, Phone.get(player, "sound"));
            assertEquals(0, Phone.call(tune, "getState"));
            Phone.call(player, "stop");
            assertEquals("stopped", 1, Phone.call(tune, "getState"));
            Phone.call(player, "play", 0, 1);
            assertNotSame("a stopped tune is made anew", tune, Phone.get(player, "sound"));
        });
    }
}
