import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The rules play rests on: solid tiles, the level script, path following. */
public class GameplayRulesTest extends GameTest {
    @Test
    public void solidTilesStopThePlayer() throws Exception {
        startLevel();
        game.press(-1);
        Thread.sleep(600);
        game.release(-1);
        Thread.sleep(300);
        // the interior wall fills tile column 8, x 128 to 143
        int y = player()[2];
        holdUntilStill(-3);
        assertTrue(player()[1] >= 144 && player()[1] < 160);
        assertEquals(y, player()[2]);
        // the outer wall fills the last column, from x 240
        holdUntilStill(-4);
        assertTrue(player()[1] > 224 && player()[1] < 240);
    }

    @Test
    public void theScriptSpawnsSetsTheExitZoneShowsItsMessageAndWaitsForTheZone() throws Exception {
        openLevel();
        assertArrayEquals(new int[] {1, 200, 280}, Arrays.copyOf(entity(0), 3));
        assertEquals(3, entity(1)[0]);
        assertEquals("the enemy walks its path", 2, entity(1)[3]);
        short[][] zones = (short[][]) game.getStatic("World", "zones");
        assertArrayEquals(new short[] {192, 16, 239, 47}, zones[0]);
        game.waitForInt("World", "screenMode", 2);
        assertEquals(194, game.getInt("World", "messageId"));
        assertEquals("waiting for the box to close", 8, game.getInt("World", "waitCondition"));
        game.key(-5);
        assertEquals("a key in the first half second leaves it open", 2, game.getInt("World", "screenMode"));
        Thread.sleep(500);
        game.key(-5);
        game.waitForInt("World", "screenMode", 0);
        game.waitForInt("World", "scriptPos", 25);
        assertEquals("waiting for the player in the zone", 128, game.getInt("World", "waitCondition"));
    }

    @Test
    public void theEnemyWalksItsPathBackAndForth() throws Exception {
        startLevel();
        waitForEnemyY(true, 190);
        assertEquals(56, entity(1)[1], 2);
        waitForEnemyY(false, 50);
        assertEquals(56, entity(1)[1], 2);
    }

    @Test
    public void aScriptRemovingAnEnemyGroupWithFootprintsLeavesTheFramesRunning() throws Exception {
        startLevel();
        final int x = game.getInt("World", "screenX");
        // the enemy, lost from sight a frame ago, leaves footprints as it walks
        ((int[][]) game.getStatic("World", "worldEntity"))[1][35] = 1;
        waitForFootprints(true);
        // removes the enemy's group 2 and turns the view to the top left corner for two frames; a
        // footprint that fails on its removed owner would end each frame before the view moves
        runScript(130, 2, 139, 0, 0, 106, 2, 139, -1, -1);
        MidletHarness.waitFor("the view turning", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return game.getInt("World", "screenX") < x;
            }
        });
        waitForFootprints(false);
    }

    @Test
    public void aScriptTileCopyInTheCacheBeyondTheScreenEdgeShowsWhenTheViewScrolls() throws Exception {
        startLevel();
        int x = game.getInt("World", "screenX");
        // the view goes to the top left corner; a wall tile is copied onto the floor at tile (10, 10),
        // just right of the screen there; the view follows the player again
        runScript(139, 0, 0, 106, 40, 147, 0, 0, 1, 1, 10, 10, 139, -1, -1);
        game.waitForInt("World", "screenX", 0);
        game.waitForInt("World", "cameraTargetX", -1);
        game.waitForInt("World", "screenX", x);
        Thread.sleep(300);
        int y = game.getInt("World", "screenY");
        BufferedImage screen = game.screenshot();
        // the centres of tiles (8, 10), in the interior wall, and (10, 10); tiles are 24 pixels
        assertEquals(screen.getRGB(204 - x, 252 - y), screen.getRGB(252 - x, 252 - y));
    }

    /** Runs the commands next in the level's script, then its wait for the exit zone again. */
    private void runScript(int... commands) throws Exception {
        game.waitForInt("World", "waitCondition", 128);
        // the wait for the exit zone (113 1 256 0) starts at 21, before the level completes
        short[] script = (short[]) game.getStatic("World", "scriptCode");
        short[] more = new short[script.length + commands.length];
        System.arraycopy(script, 0, more, 0, 21);
        for (int i = 0; i < commands.length; i++) more[21 + i] = (short) commands[i];
        System.arraycopy(script, 21, more, 21 + commands.length, script.length - 21);
        game.setStatic("World", "scriptCode", more);
        game.setStatic("World", "scriptLength", (short) more.length);
        game.setStatic("World", "scriptPos", (short) 21);
        game.setStatic("World", "waitCondition", (short) 0);
    }

    private void waitForFootprints(final boolean any) throws Exception {
        MidletHarness.waitFor(any ? "a footprint" : "no footprint", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int[][] entities = (int[][]) game.getStatic("World", "worldEntity");
                boolean found = false;
                for (int e = game.getInt("World", "entListA"); e != -1; e = entities[e][3]) found |= entities[e][0] == 50;
                return found == any;
            }
        });
    }

    private void waitForEnemyY(final boolean below, final int y) throws Exception {
        MidletHarness.waitFor("enemy " + (below ? "below " : "above ") + y, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return below ? entity(1)[2] > y : entity(1)[2] < y;
            }
        });
    }

    private void holdUntilStill(int key) throws Exception {
        game.press(key);
        int x;
        do {
            x = player()[1];
            Thread.sleep(300);
        } while (player()[1] != x);
        game.release(key);
    }
}
