/*
 * Checks that startup passes GameController states 1, 2, 3 and 4 in order, and that toMainMenu(1)
 * then leaves the controller in state 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void startsThroughSplashTitleLoadingAndSoundPromptToTheMainMenu() throws Exception {
        game = MidletHarness.start("game.jad");
        game.waitForInt("GameController", "state", 1);
        game.waitForInt("GameController", "state", 2);
        game.waitForInt("GameController", "state", 3);
        game.waitForInt("GameController", "state", 4);
        game.toMainMenu(1);
        assertEquals(4, game.getInt("GameController", "state"));
    }
}
