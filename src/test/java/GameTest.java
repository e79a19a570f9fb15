import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;

/** A test that runs the game in MicroEmulator; it fails on any exception on the game's threads. */
public abstract class GameTest {
    protected MidletHarness game;

    @After
    public void stopGame() throws Exception {
        if (game == null) return;
        game.stop();
        assertTrue(game.errors.toString(), game.errors.isEmpty());
    }

    protected int menuState() throws Exception {
        return game.getInt("Menu", "state");
    }

    protected int[] saveData() throws Exception {
        return (int[]) game.getStatic("GameController", "saveData");
    }

    protected void waitForMenu(int state) throws Exception {
        game.waitForMenu(state);
    }

    /** Waits until loading ends on the language menu. */
    protected void waitForLanguageMenu() throws Exception {
        game.waitForInt("GameController", "state", 4);
        waitForMenu(0);
    }

    /** From the main menu: Settings, Sound, Yes; back on the settings menu. */
    protected void switchSoundOnInSettings() throws Exception {
        game.choose(1);
        waitForMenu(11);
        game.choose(0);
        waitForMenu(12);
        game.choose(1);
        waitForMenu(11);
    }

    /** Types the placeholder unlock code (README) on the menu. */
    protected void typeUnlockCode() throws Exception {
        for (char digit : "197319".toCharArray()) game.key(digit);
        game.waitForInt("GameController", "foundCodesBitField", 1);
    }

    protected void openLevel() throws Exception {
        openLevel(0);
    }

    /** From a fresh start, the sound prompt answered with the row, Play on the main menu: the first level's intro, then play. */
    protected void openLevel(int soundRow) throws Exception {
        game = MidletHarness.start("game.jad");
        game.toMainMenu(soundRow);
        game.choose(0);
        waitForMenu(28);
        game.key(-5);
        waitForMenu(30);
    }

    /** Opens the first level and closes the message box its script opens. */
    protected void startLevel() throws Exception {
        openLevel();
        closeMessage();
    }

    /** Closes the level's opening message box, which takes a key half a second after it opens. */
    protected void closeMessage() throws Exception {
        game.waitForInt("World", "screenMode", 2);
        Thread.sleep(500);
        game.key(-5);
        game.waitForInt("World", "screenMode", 0);
    }

    /** Entity e of the level: type, x and y in world units, state. */
    protected int[] entity(int e) throws Exception {
        int[] entity = ((int[][]) game.getStatic("World", "worldEntity"))[e];
        return new int[] {entity[0], entity[4] >> 8, entity[5] >> 8, entity[2]};
    }

    protected int[] player() throws Exception {
        return entity(game.getInt("World", "curEntity"));
    }

    protected void waitForDestroyed() throws Exception {
        MidletHarness.waitFor("the MIDlet destroyed", new Callable<Boolean>() {
            public Boolean call() {
                return game.isDestroyed();
            }
        });
    }

    /** Holds a key until the menu reaches the state. */
    protected void holdUntilMenu(int key, int state) throws Exception {
        game.press(key);
        waitForMenu(state);
        game.release(key);
    }
}
