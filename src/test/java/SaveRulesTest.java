/*
 * Starts the game through MidletHarness and checks the rules that saving and pausing rest on. The
 * first test compares the stored record with saveData() from GameTest. The second test writes a
 * shorter record, restarts, and checks which values were read and which defaults remain. The third
 * test hides the canvas while the splash state is showing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** The rules saving and pausing rest on: the record layout, a short record, the early pause. */
public class SaveRulesTest extends GameTest {
    @Test
    public void theRecordHoldsTheTwentySettingsInOrder() throws Exception {
        game = MidletHarness.start("game.jad");
        game.toMainMenu(0);
        // The stored record must match saveData() byte for byte before any single slot is checked.
        assertArrayEquals(saveData(), game.savedRecord());
        assertEquals(0, game.savedRecord()[0]);
        assertEquals(1, game.savedRecord()[2]);
        assertEquals(-1, game.savedRecord()[3]);
    }

    @Test
    public void aShortRecordKeepsTheValuesReadAndTheDefaultsForTheRest() throws Exception {
        game = MidletHarness.start("game.jad");
        game.toMainMenu(1);
        // The restart below loads this shorter record. Slot 2 keeps the default 1 and slot 3 keeps
        // -1.
        game.saveRecord(0, 0);
        game = game.restart();
        // State 4 is where startup settles, as StartTest shows, so loading has finished before
        // statics are read.
        game.waitForInt("GameController", "state", 4);
        assertEquals(Boolean.FALSE, game.getStatic("GameRuntime", "musicEnabled"));
        assertEquals("the vibration default", 1, saveData()[2]);
        assertEquals(-1, saveData()[3]);
    }

    @Test
    public void aPauseBeforeTheMenuHoldsTheSplash() throws Exception {
        game = MidletHarness.start("game.jad");
        game.waitForInt("GameController", "state", 1);
        Displayable canvas = game.hide();
        game.waitForInt("GameController", "pauseState", 2);
        // If the pause did not hold the splash, 2.5 s would move it on, but state must still be 1.
        Thread.sleep(2500);
        assertEquals(1, game.getInt("GameController", "state"));
        game.show(canvas);
        game.waitForInt("GameController", "state", 3);
    }
}
