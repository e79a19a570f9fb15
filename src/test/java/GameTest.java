import static org.junit.Assert.assertTrue;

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
        game.waitForInt("Menu", "state", state);
    }
}
