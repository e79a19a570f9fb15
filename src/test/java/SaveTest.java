/*
 * Plays through menus with MidletHarness and checks how saving, suspending and the unlock code
 * behave. Tests restart the game and read saveData() and savedRecord() to confirm that settings
 * and level slots survive. One test lays a landscape screen over the game and scans the screenshot
 * pixel by pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class SaveTest extends GameTest {
    @Test
    public void aRestartKeepsTheSavedSoundLanguageAndUnlockedLevels() throws Exception {
        // Listing two languages makes the game open on the language menu, and choosing 1 picks the
        // second one.
        game = MidletHarness.startWith("HO-LangList: en-GB fr-FR");
        waitForLanguageMenu();
        game.choose(1);
        game.toMainMenu(0);
        game.choose(0);
        waitForMenu(28);
        game.key(-5);
        waitForMenu(30);
        closeMessage();
        // Returns to menu 28 before restarting.
        holdUntilMenu(-1, 28);

        game = game.restart();
        waitForLanguageMenu();
        // After the restart, the saved language comes back as index 1. Level slot 3 is saved as 1,
        // while slot 4 stays -1.
        assertEquals("French is preselected", 1, game.getInt("Menu", "selection"));
        assertEquals(1, game.getInt("GameRuntime", "localeIndex"));
        assertEquals(Boolean.FALSE, game.getStatic("GameRuntime", "musicEnabled"));
        assertEquals(1, saveData()[3]);
        assertEquals(-1, saveData()[4]);
    }

    @Test
    public void aSuspendShowsTheSuspendedScreenAndAKeyResumesWithoutThePausedTime() throws Exception {
        startLevel();
        Displayable canvas = game.hide();
        game.waitForInt("GameController", "pauseState", 1);
        // The play time is taken once the game is suspended, so the 2 s spent hidden can be
        // checked for below.
        int playTime = game.getInt("World", "playTime");
        Thread.sleep(2000);
        game.show(canvas);
        Thread.sleep(300);
        // Showing the canvas again does not resume by itself, and a key press is still needed.
        assertEquals(1, game.getInt("GameController", "pauseState"));
        byte[] text = ((byte[][]) game.getStatic("Menu", "textBuffers"))[2];
        // The first 4 bytes of the buffer are skipped, and line breaks compare as spaces.
        assertEquals("Game Suspended - Press any key to resume", new String(text, 4, text.length - 4, "US-ASCII").replace('\r', ' '));
        game.key(-1);
        game.waitForInt("GameController", "pauseState", 0);
        Thread.sleep(500);
        // About 500 ms of play must add less than 1500 ms, so the 2000 ms spent hidden was not
        // counted.
        assertTrue(game.getInt("World", "playTime") - playTime < 1500);
        assertEquals(30, menuState());

        // The same resume path is run again through an explicit pause() instead of hiding.
        game.pause();
        game.waitForInt("GameController", "pauseState", 1);
        game.key(-1);
        game.waitForInt("GameController", "pauseState", 0);
    }

    @Test
    public void theUnlockCodeUnlocksEveryLevelAndTheNextSaveKeepsIt() throws Exception {
        game = MidletHarness.start("game.jad");
        game.toMainMenu(0);
        typeUnlockCode();
        // Slots 3 to 15 hold 13 levels, and the code sets each one to 1.
        for (int level = 0; level < 13; level++) assertEquals(1, saveData()[3 + level]);
        switchSoundOnInSettings();
        // A later settings save rewrites the record, and the last level slot must still read 1.
        assertEquals(1, game.savedRecord()[3 + 12]);
    }

    @Test
    public void inTheTrialPlaySkipsTheLevelSelect() throws Exception {
        game = MidletHarness.start("game.jad");
        game.toMainMenu(0);
        typeUnlockCode();
        game.choose(0);
        waitForMenu(28);
        assertEquals(0, game.getInt("GameScreen", "levelIndex"));
        game.key(-7);
        waitForMenu(2);
    }

    @Test
    public void aLandscapeScreenShowsTheReorientateNotice() throws Exception {
        game = MidletHarness.start("game.jad", "--resizableDevice", "320", "240");
        game.waitForInt("GameController", "state", 4);
        Thread.sleep(500);
        // On a 320x240 screen, every pixel must be grey, with r, g and b equal. More than 100 pure
        // white pixels shows that the text was drawn.
        BufferedImage screen = game.screenshot();
        assertEquals(320, screen.getWidth());
        int white = 0;
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                int rgb = screen.getRGB(x, y) & 0xFFFFFF;
                int r = rgb >> 16, g = rgb >> 8 & 255, b = rgb & 255;
                assertTrue("only white text on black", r == g && g == b);
                if (rgb == 0xFFFFFF) white++;
            }
        }
        assertTrue(white > 100);
        assertEquals(Boolean.TRUE, game.getStatic("GameCanvas2", "needsResize"));
    }
}
