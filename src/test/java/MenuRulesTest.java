/*
 * Checks the rules the menus rest on by reaching into the running game: the bits in
 * GameCanvas.keyState, digit directions, locale lookup, font wrapping, the clip after boxed text
 * and the help scroll bound. Most tests just wait for menu state 1, the sound prompt, then read
 * statics or call game methods through the harness's reflection.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the menus rest on: key bits, locale matching, text wrapping, scrolling. */
public class MenuRulesTest extends GameTest {
    @Test
    public void keysSetAndClearTheGameKeyBits() throws Exception {
        game = MidletHarness.start("game.jad");
        waitForMenu(1);
        assertKeyBits(-1, 4);
        // Up stays held while down is tried, so the check shows down's bit 8 clearing up's bit 4
        // rather than both being set.
        game.press(-1);
        assertKeyBits(-2, 8);
        assertEquals("up is cleared by down", 0, game.getInt("GameCanvas", "keyState") & 4);
        game.release(-1);
        game.press(-3);
        assertKeyBits(-4, 2);
        assertEquals("left is cleared by right", 0, game.getInt("GameCanvas", "keyState") & 1);
        game.release(-3);
        // Digit keys take bits from 0x1000 up, so '2' is 1 << 14 and '9' is 1 << 21; the other
        // keys have bits of their own.
        assertKeyBits('2', 0x4000);
        assertKeyBits('9', 0x200000);
        assertKeyBits('#', 0x400000);
        assertKeyBits('*', 0x800000);
        assertKeyBits(-7, 0x400);
        assertKeyBits(-5, 0x800);
        // mapKeyCode is a separate mapping: '2' and up both give 1, '5' gives 8 and -7 gives 4.
        assertEquals(1, game.call("GameRuntime", "mapKeyCode", '2'));
        assertEquals(1, game.call("GameRuntime", "mapKeyCode", -1));
        assertEquals(8, game.call("GameRuntime", "mapKeyCode", '5'));
        assertEquals(4, game.call("GameRuntime", "mapKeyCode", -7));
    }

    @Test
    public void digitKeysGiveTheirDirection() throws Exception {
        game = MidletHarness.start("game.jad");
        waitForMenu(1);
        // Indexed by digit; 0 and 5 give no direction (-1), the rest count 0 to 7 round the
        // keypad: 2 gives 0, 3 gives 1, 6 gives 2, on to 1 giving 7.
        int[] directions = {-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
        for (int digit = 0; digit <= 9; digit++) {
            game.press('0' + digit);
            // The shift parses as 1 << (12 + digit), since + binds tighter than <<, so digit 0 is
            // 0x1000.
            waitForKeyBits(1 << 12 + digit, true);
            assertEquals(directions[digit], game.getInt("GameCanvas", "digitDirection"));
            game.release('0' + digit);
            waitForKeyBits(1 << 12 + digit, false);
            assertEquals(-1, game.getInt("GameCanvas", "digitDirection"));
        }
    }

    @Test
    public void localesMatchExactlyThenByLanguage() throws Exception {
        game = MidletHarness.start("game.jad");
        waitForMenu(1);
        // "IT-it" differs in case yet gets index 3; fr-CA gives 0x8000 plus index 1, the
        // language-only match the test name describes, and nl-NL gives -1.
        assertEquals(3, game.call("GameRuntime", "findLocaleIndex", "IT-it"));
        assertEquals(0x8001, game.call("GameRuntime", "findLocaleIndex", "fr-CA"));
        assertEquals(-1, game.call("GameRuntime", "findLocaleIndex", "nl-NL"));
    }

    @Test
    public void anEnUsListLoadsTheEnglishFile() throws Exception {
        game = MidletHarness.startWith("HO-LangList: en-US");
        waitForMenu(1);
        assertEquals(Boolean.TRUE, game.getStatic("GameRuntime", "englishVariantFlag"));
        assertEquals("en-GB", game.call("GameController", "currentLanguageName"));
        assertEquals("#14", game.call("GameController", "getLabel", 14));
    }

    @Test
    public void aListMatchingNoLanguageOffersThemAll() throws Exception {
        game = MidletHarness.startWith("HO-LangList: nl-NL");
        waitForLanguageMenu();
        assertEquals(5, game.getInt("Menu", "itemCount"));
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidth() throws Exception {
        game = MidletHarness.start("game.jad");
        waitForMenu(1);
        // font 1: letters advance 8 pixels, spaces 5
        Object font = ((Object[]) game.getStatic("GameController", "screenLayouts"))[1];
        byte[] text = (byte[]) game.call(font, "encodeText", "aaaa bbbb cccc");
        // At 8 pixels a letter and 5 a space the text is 12 * 8 + 2 * 5 = 106 pixels: one line at
        // 200; at 100 the break follows "aaaa bbbb" (69 pixels); at 60 that line is too wide too,
        // giving 3 lines.
        assertEquals(1, game.call(font, "wrapText", text, 200));
        assertEquals(2, game.call(font, "wrapText", text, 100));
        // The encoded text starts at byte 4, so index 13 is character 9, the second space.
        assertEquals("the break is a soft one at the second space", 13, text[4 + 9]);
        assertEquals(3, game.call(font, "wrapText", text, 60));
        assertEquals("wrapping wider again undoes the breaks", 1, game.call(font, "wrapText", text, 200));
        assertEquals(2, game.call(font, "wrapText", game.call(font, "encodeText", "aa\nbb"), 200));
        byte[] word = (byte[]) game.call(font, "encodeText", "aaaaaaaaaaaa bb");
        game.call(font, "wrapText", word, 40);
        // Twelve letters are 96 pixels, wider than 40, yet bytes 4 to 15 still hold them unbroken.
        assertEquals("a word wider than the line is not broken", "aaaaaaaaaaaa", new String(word, 4, 12, "US-ASCII"));
    }

    @Test
    public void textInABoxLeavesTheClipAsItWas() throws Exception {
        game = MidletHarness.start("game.jad");
        waitForMenu(1);
        game.hide();
        Thread.sleep(300);
        // a menu title, as drawMenu draws it: wrapped in a box 198 pixels wide
        Object font = ((Object[]) game.getStatic("GameController", "screenLayouts"))[1];
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        game.call("GameController", "drawLocalizedEx", font, g, 14, 120, 2, 198, 17);
        // The fill reaches the corner (0, 0) only if drawLocalizedEx left the clip covering the
        // whole image.
        g.setColor(0xff0000);
        g.fillRect(0, 0, 240, 320);
        int[] corner = new int[1];
        image.getRGB(corner, 0, 1, 0, 0, 1, 1);
        assertEquals("what is drawn after the text fills the screen", 0xff0000, corner[0] & 0xffffff);
    }

    @Test
    public void helpPageScrollsWithinItsText() throws Exception {
        game = MidletHarness.start("game.jad");
        game.toMainMenu(1);
        game.choose(2);
        waitForMenu(16);
        game.choose(0);
        waitForMenu(17);
        // Forcing scrollMax to 40 makes the bound known; held down, the offset stops at 40 and
        // still reads 40 after 200 ms.
        game.setStatic("Menu", "scrollMax", 40);
        game.press(-2);
        game.waitForInt("Menu", "scrollOffset", 40);
        Thread.sleep(200);
        assertEquals(40, game.getInt("Menu", "scrollOffset"));
        game.release(-2);
        game.press(-1);
        game.waitForInt("Menu", "scrollOffset", 0);
        game.release(-1);
    }

    private void assertKeyBits(int key, int bits) throws Exception {
        game.press(key);
        waitForKeyBits(bits, true);
        game.release(key);
        waitForKeyBits(bits, false);
    }

    private void waitForKeyBits(final int bits, final boolean set) throws Exception {
        MidletHarness.waitFor("key bits " + bits + (set ? " set" : " clear"), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // All bits of the mask must match, polled until the harness's 20 second timeout.
                return ((game.getInt("GameCanvas", "keyState") & bits) == bits) == set;
            }
        });
    }
}
