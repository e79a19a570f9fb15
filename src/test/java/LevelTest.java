/*
 * Plays the first levels through emulated key presses and checks the player entity, menu states,
 * save data, screen pixels and missing sound files. Each test builds on startLevel from GameTest,
 * whose @After stop fails the test on any error raised on the game's threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LevelTest extends GameTest {
    @Test
    public void aLevelStartsWithItsHudAndThePlayerMovesWithTheKeys() throws Exception {
        startLevel();
        int[] start = player();
        assertEquals(1, start[0]);
        // Holding up for half a second must lift the player more than 10 world units while its x
        // stays put, since y shrinks going up.
        game.press(-1);
        Thread.sleep(500);
        game.release(-1);
        assertEquals(start[1], player()[1]);
        assertTrue(player()[2] < start[2] - 10);
        // the health bar at the top of the screen
        assertEquals(0xC000, game.screenshot().getRGB(100, 3) & 0xFFFFFF);
    }

    @Test
    public void withSoundOnTheThemeAndTheLevelsEffectsFindTheirFiles() throws Exception {
        openLevel(1);
        closeMessage();
        // closing the message plays the click (sound 1), after the theme
        game.waitForInt("SoundPlayer", "sound", 1);
        // The pause lets the sound player ask for its files; the harness adds each "Resource not
        // found" log message to missingResources.
        Thread.sleep(300);
        assertEquals("[]", game.missingResources.toString());
    }

    @Test
    public void reachingTheExitCompletesAndSavesTheLevelAndTheNextIntroFollows() throws Exception {
        startLevel();
        // Up leads from the spawn point into the exit zone; the hold ends once the next level's
        // intro, state 28, shows.
        holdUntilMenu(-1, 28);
        assertEquals(1, game.getInt("GameScreen", "levelIndex"));
        assertEquals(1, saveData()[3]);
        assertEquals(1, game.savedRecord()[3]);
    }

    @Test
    public void beingShotLeadsToTheFailureScreenItsRetryAndItsQuit() throws Exception {
        startLevel();
        holdUntilEnemyChases();
        waitForMenu(31);
        // Left is held from holdUntilEnemyChases until the failure state 31, and released only
        // then.
        game.release(-3);
        waitForMenu(32);
        assertEquals("retry is preselected", 1, game.getInt("Menu", "selection"));
        game.key(-5);
        waitForMenu(30);
        closeMessage();
        // Retry restarts the level with the player back on its spawn point (200, 280).
        assertEquals(200, player()[1]);
        assertEquals(280, player()[2]);
        holdUntilMenu(-3, 31);
        waitForMenu(32);
        // Row 0, not the preselected retry, quits through state 33 to the main menu.
        game.choose(0);
        waitForMenu(33);
        game.key(-5);
        waitForMenu(2);
    }

    @Test
    public void thePauseMenuResumesOpensOptionsAndHelpAndQuits() throws Exception {
        startLevel();
        game.key(-7);
        waitForMenu(26);
        game.choose(0);
        waitForMenu(30);
        game.key(-7);
        waitForMenu(26);
        game.choose(1);
        waitForMenu(11);
        assertEquals("no reset entry during a level", 2, game.getInt("Menu", "itemCount"));
        game.key(-7);
        waitForMenu(26);
        game.choose(2);
        waitForMenu(16);
        game.key(-7);
        waitForMenu(26);
        game.choose(3);
        waitForMenu(27);
        game.choose(1);
        waitForMenu(2);
    }

    @Test
    public void theTrialEndsAfterTheSecondLevel() throws Exception {
        startLevel();
        holdUntilMenu(-1, 28);
        game.key(-5);
        waitForMenu(30);
        closeMessage();
        // After the second level the trial end, state 7, follows instead of another intro, and
        // levelIndex stays at 1.
        holdUntilMenu(-1, 7);
        assertEquals(1, game.getInt("GameScreen", "levelIndex"));
        assertEquals("both levels are recorded as finished unseen", 3, saveData()[19]);
    }

    /** Walks left, through the door into the enemy's half, until the enemy gives chase. */
    private void holdUntilEnemyChases() throws Exception {
        game.press(-3);
        MidletHarness.waitFor("the enemy chasing", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return entity(1)[3] == 11;
            }
        });
    }
}
