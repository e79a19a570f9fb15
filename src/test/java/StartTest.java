import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private MidletHarness game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void startsThroughSplashLoadingAndSoundPromptToTheMainMenu() throws Exception {
        game = MidletHarness.start("game.jad");
        game.waitForInt("GameController", "state", 3);
        game.waitForInt("GameController", "state", 4);
        game.waitForInt("Menu", "state", 1);
        game.key(-5);
        game.waitForInt("Menu", "state", 2);
        assertEquals(4, game.getInt("GameController", "state"));
        assertTrue(game.errors.toString(), game.errors.isEmpty());
    }
}
