/*
 * Drives PhysicsWorld the way a game loop would, on a well whose cells run 0 to 7 across and down,
 * built fresh before each test. The helpers place single blocks by cell, advance a fake clock in
 * 20 ms ticks, and count the removed blocks by type. Each tick calls step, then activateBodies,
 * then releaseBodies, in that order. One test instead draws animated sprites through a recording
 * Graphics and compares the frames chosen.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The well's rules, as GameScreen drives them each tick: step, mark, release after the delay. */
public class PhysicsWorldTest {
    /**
     * One well cell in world coordinates: positions are whole cells times 65536, and measured
     * distances are divided by it to get cells.
     */
    private static final long CELL = 65536;
    private PhysicsWorld world;
    private List<Sprite> removed;
    /**
     * Fake clock in milliseconds, advanced by run and passed to both activateBodies and
     * releaseBodies.
     */
    private long now;
    /**
     * Decremented before each use, so blocks get -1, -2 and so on and no two share a group; JUnit
     * makes a new instance per test, so the count restarts at zero each time.
     */
    private int group;

    @Before
    public void well() {
        world = new PhysicsWorld();
        world.configure(8, 8, 1, 16, 14, 8);
        world.initPhysics(50, 35);
        removed = new ArrayList<>();
        now = 1000;
    }

    private Sprite block(int x, int y, int type) {
        return world.addBody(x * CELL, y * CELL, type, --group, false);
    }

    private void bottomRow(int... types) {
        for (int x = 0; x < types.length; x++) {
            block(x, 7, types[x]);
        }
    }

    private void run(long ms) {
        // Ticks of 20 ms until now reaches now + ms, so run(300) is 15 ticks; removals pile up
        // across every tick and every call.
        for (long end = now + ms; now < end; now += 20) {
            world.step(0);
            // 400 is the delay passed to marking; the first test relies on nothing being released
            // 300 ms in.
            world.activateBodies(now, 400);
            removed.addAll(world.releaseBodies(now));
        }
    }

    private int typesRemoved(int type) {
        int count = 0;
        for (Sprite sprite : removed) {
            if (sprite.type == type) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void threeTouchingBlocksOfOneColourVanishAfterTheDelayButTwoDoNot() {
        for (int x = 0; x < 3; x++) {
            block(x, 7, 0);
        }
        block(5, 7, 1);
        block(6, 7, 1);
        run(300);
        // 300 ms is still under the 400 ms delay; the following second of ticks covers it.
        assertTrue("not before the delay", removed.isEmpty());
        run(1000);
        assertEquals(3, typesRemoved(0));
        assertEquals(0, typesRemoved(1));
        // Only the pair of type 1 should be left.
        assertEquals(2, world.bodyCount);
    }

    @Test
    public void wallsNeverVanish() {
        for (int x = 0; x < 3; x++) {
            block(x, 7, 9);
        }
        run(1500);
        assertTrue(removed.isEmpty());
    }

    @Test
    public void aBombClearsWithinTwoCellsButNotWalls() {
        bottomRow(0, 1, 9, 2, 3, 4);
        // The bomb sits on the wall. Blocks 1 and 2 lie one across and one down from it, about
        // 1.41 cells away. Blocks 0 and 3 lie two across and one down, about 2.24 cells away.
        block(2, 6, 11);
        // Only 200 ms, under the 400 ms delay, so the bomb is expected to act without waiting.
        run(200);
        assertEquals("the bomb and its neighbours 1 and 2", 3, removed.size());
        assertEquals(1, typesRemoved(11));
        assertEquals(1, typesRemoved(1));
        assertEquals(1, typesRemoved(2));
        assertEquals(0, typesRemoved(0) + typesRemoved(3) + typesRemoved(4) + typesRemoved(9));
    }

    @Test
    public void dynamiteClearsItsRowButNotWallsOrTheRowAbove() {
        bottomRow(0, 1, 9, 2, 3, 4);
        block(0, 6, 5);
        // Row 7 holds five ordinary blocks, a wall and the dynamite at x 6, and the type 5 block
        // rests on row 6. The six removals are the five ordinary blocks plus the dynamite.
        block(6, 7, 12);
        run(200);
        assertEquals(6, removed.size());
        assertEquals(0, typesRemoved(9) + typesRemoved(5));
    }

    @Test
    public void aClonerTakesItsNeighboursColour() {
        Sprite cloner = block(0, 7, 13);
        block(1, 7, 2);
        // One step is enough for the cloner to copy its type 2 neighbour.
        world.step(0);
        assertEquals(2, cloner.type);
        block(2, 7, 2);
        run(1000);
        assertEquals("the cloner counts as a third block", 3, typesRemoved(2));
    }

    @Test
    public void linkedBlocksAreHeldTogether() {
        world.addPiece(new byte[] {1, 1}, 0, new byte[] {0, 1, -1}, 0, 3, 2 * (int) CELL, 2 * (int) CELL, 2, 1, 1,
                new int[] {0, 1}, 0, false);
        // world.bodies heads the list, so pulled is one block of the piece and its next is the
        // other.
        Sprite pulled = world.bodies;
        // Drags one block three cells sideways, moving x1 along with x0.
        pulled.x0 += 3 * CELL;
        pulled.x1 = pulled.x0;
        run(1000);
        Sprite other = pulled.next;
        double distance = Math.hypot(pulled.x0 - other.x0, pulled.y0 - other.y0) / CELL;
        // After a second of ticks the two must be about one cell apart again, within 0.2.
        assertEquals(1.0, distance, 0.2);
    }

    @Test
    public void blocksAreKeptInsideTheWell() {
        // Both start outside the well: one to the left of it and below it, the other to its right.
        Sprite left = block(-3, 12, 0);
        Sprite right = block(20, 3, 1);
        for (int i = 0; i < 20; i++) {
            world.step(0);
            for (Sprite block : new Sprite[] {left, right}) {
                // Checked after every step, so the very first step must already bring them within
                // cells 0 to 7.
                assertTrue(block.x0 >= 0 && block.x0 <= 7 * CELL && block.y0 >= 0 && block.y0 <= 7 * CELL);
            }
        }
    }

    @Test
    public void animatedSpritesEachShowTheFrameOfTheirOwnPeriod() {
        SpriteCache keys = new SpriteCache();
        keys.frames = new Image[] {new Image(), new Image(), new Image()};
        // Both sprites are built with 40 as their last constructor argument, matching this slot.
        SpriteCache.entries[40] = keys;
        Vector sprites = new Vector();
        sprites.addElement(keyHint(new int[] {0, 1, 2}, 300));
        sprites.addElement(keyHint(new int[] {0, 2}, 1000));
        RecordingGraphics g = new RecordingGraphics();
        // At 700 ms the first sprite is 100 ms into its 300 ms period, a third of the way through
        // three frames, so it shows index 1 and image 1. The second is 700 ms into 1000, which is
        // 1.4 of two frames, so index 1, whose value 2 picks image 2.
        PhysicsWorld.drawAnimated(g, 0, 0, 700, 16, sprites);
        assertEquals("at 700 ms: a third into the first's 300, 70% into the second's 1000",
                Arrays.asList(keys.frames[1], keys.frames[2]), g.images);
    }

    private static Sprite keyHint(int[] frames, long period) {
        Sprite sprite = new Sprite(0, 0, -1, -1, 0, 40);
        sprite.kind = 1;
        sprite.frames = frames;
        // lastTime carries the animation period here.
        sprite.lastTime = period;
        return sprite;
    }
}
