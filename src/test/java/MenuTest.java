/*
 * Walks the menu screens from a fresh start: the sound prompt, language menu, main menu rows,
 * settings, help, about, exit and buy flows. Each test checks Menu.state after each key, plus save
 * data, the saved record and the URLs the harness's emulator context records for platformRequest;
 * startWith varies the JAD properties per test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;

public class MenuTest extends GameTest {
    /**
     * The harness's platformRequest only records this URL and returns false.
     */
    private static final String BUY_URL = "http://localhost/buy";

    @Test
    public void soundPromptAndSoundOptionSwitchSoundAndSaveIt() throws Exception {
        game = MidletHarness.start("game.jad");
        // Row 0 turns sound off, so slot 0 of the save array and of record 1 in sabodat hold 0.
        game.toMainMenu(0);
        assertEquals(0, saveData()[0]);
        assertEquals(0, game.savedRecord()[0]);
        assertEquals(Boolean.FALSE, game.getStatic("GameRuntime", "musicEnabled"));

        switchSoundOnInSettings();
        assertEquals(1, game.savedRecord()[0]);
        assertEquals(Boolean.TRUE, game.getStatic("GameRuntime", "musicEnabled"));
        // the theme (sound 7) is handed to the sound player, which cannot play it here
        assertEquals(7, game.getInt("GameRuntime", "lastPlayedSound"));
    }

    @Test
    public void languageMenuLoadsAndSavesTheChosenLanguage() throws Exception {
        game = MidletHarness.startWith("HO-LangList: en-GB fr-FR");
        waitForLanguageMenu();
        // One count for each of the two listed languages; row 1 picks fr-FR, and slot 1 of the
        // saved record becomes 1.
        assertEquals(2, game.getInt("GameController", "unlockedCount"));
        game.choose(1);
        waitForMenu(1);
        assertEquals("fr-FR", game.call("GameController", "currentLanguageName"));
        assertEquals("#14", game.call("GameController", "getLabel", 14));
        assertEquals(1, game.savedRecord()[1]);
    }

    @Test
    public void mainMenuOpensSettingsHelpAndAboutAndComesBack() throws Exception {
        game = MidletHarness.start("game.jad");
        game.toMainMenu(1);
        // Row 4 holds label 20, which opens the exit prompt (state 8) in the exit tests.
        assertArrayEquals(new int[] {15, 17, 18, 19, 20}, menuRows());
        game.choose(1);
        waitForMenu(11);
        game.key(-7);
        waitForMenu(2);
        game.choose(2);
        waitForMenu(16);
        game.choose(0);
        waitForMenu(17);
        assertEquals(37, game.getInt("Menu", "labelId"));
        game.key(-7);
        waitForMenu(16);
        game.key(-7);
        waitForMenu(2);
        game.choose(3);
        waitForMenu(3);
        assertEquals("Vendor", game.getStatic("GameController", "vendor"));
        assertEquals("Game", game.getStatic("GameController", "name"));
        assertEquals("v1.0.0", game.getStatic("GameController", "version"));
        game.key(-5);
        waitForMenu(4);
        game.key(-7);
        waitForMenu(2);
    }

    @Test
    public void exitAsksShowsTheExitScreensAndDestroysTheMidlet() throws Exception {
        game = MidletHarness.start("game.jad");
        game.toMainMenu(1);
        // The soft key -7 on the main menu opens the exit prompt too; row 0 goes back, row 1
        // confirms into state 7.
        game.key(-7);
        waitForMenu(8);
        game.choose(0);
        waitForMenu(2);
        game.choose(4);
        waitForMenu(8);
        game.choose(1);
        waitForMenu(7);
        // From state 7, -7 leads to state 9 and the MIDlet's end, with GameController.state at 6.
        game.key(-7);
        waitForMenu(9);
        waitForDestroyed();
        assertEquals(6, game.getInt("GameController", "state"));
        // Without HO-BuySetup no URL is requested.
        assertTrue(game.platformRequests.isEmpty());
        // the frame loop ends for good; no new frame thread starts after the exit
        MidletHarness.waitFor("the frame loop ended", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return game.getStatic("GameCanvas2", "thread") == null;
            }
        });
    }

    @Test
    public void exitWithBuySetupRequestsTheBuyUrl() throws Exception {
        game = MidletHarness.startWith("HO-BuySetup: exit", "HO-URL-en-GB: " + BUY_URL);
        game.toMainMenu(1);
        game.key(-7);
        waitForMenu(8);
        game.choose(1);
        waitForMenu(7);
        // Here fire, not -7, leaves state 7, and the exit requests the URL set by HO-URL-en-GB.
        game.key(-5);
        waitForDestroyed();
        assertEquals(Collections.singletonList(BUY_URL), game.platformRequests);
    }

    @Test
    public void buyEntryIsListedAndOpensItsScreen() throws Exception {
        game = MidletHarness.startWith("HO-BuySetup: menu", "HO-URL-en-GB: " + BUY_URL);
        game.toMainMenu(1);
        // The buy row, label 44, comes before exit, so exit moves to row 5.
        assertArrayEquals(new int[] {15, 17, 18, 19, 44, 20}, menuRows());
        game.choose(4);
        waitForMenu(5);
        game.key(-7);
        waitForMenu(2);
        game.choose(4);
        waitForMenu(5);
        game.key(-5);
        waitForDestroyed();
        assertEquals(Collections.singletonList(BUY_URL), game.platformRequests);
    }

    @Test
    public void anyOtherDemoValueKeepsTheTrialAndItsScreens() throws Exception {
        game = MidletHarness.startWith("HO-Demo: full");
        game.toMainMenu(1);
        // HO-Demo set to "full" still leaves dem true.
        assertEquals(Boolean.TRUE, game.getStatic("GameController", "dem"));
        // With no buy row, row 4 is exit again.
        game.choose(4);
        waitForMenu(8);
        game.choose(1);
        // the trial screen, then the exit screen after five seconds
        waitForMenu(7);
        // No key is pressed here: the game moves on by itself.
        waitForMenu(9);
        waitForDestroyed();
        assertTrue(game.platformRequests.isEmpty());
    }

    private int[] menuRows() throws Exception {
        // Only the first itemCount entries of items are the shown rows.
        return Arrays.copyOf((int[]) game.getStatic("Menu", "items"), game.getInt("Menu", "itemCount"));
    }
}
