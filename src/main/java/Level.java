/*
 * Drives the menu and level-flow screens of the game. When GameState opens a screen, initScreen
 * fills in its title, items or text and its soft keys. Each frame, update reads Game.keys and
 * opens the next screen, and paint draws whichever screen GameState.screen names, handing screen
 * 30 to GameWorld. All state is static and shared with Game, GameState and GameWorld: levelIndex,
 * the settings slots from 3 onward that the level menu tests against -1, and the 256-entry random
 * byte table that the effects read. A level loads one GameWorld stage per frame on screen 29 while
 * a progress bar is painted, after init has read the data tables from /tab.dat in a fixed order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Level
{
    /**
     * Shared by every static method here; set by the constructor.
     */
    public static Game  game = null;
    /**
     * Target for all drawing in this class; none of the draw methods check it, so it must be
     * assigned before paint runs.
     */
    public static Graphics   graphics = null;
    /**
     * Zero-based level number; it picks the intro title 167 + levelIndex and the row of levelTable
     * whose element 4 is the intro text id.
     */
    public static int       levelIndex = 0;
    /**
     * X positions of the drifting effect sprites; drawEffects draws the first three, re-seeds two
     * random slots per frame and shifts all four.
     */
    public static short[]   effectX = new short[4];
    /**
     * Frame counter for screen 29: each value from 1 to 6 runs one loading stage, and paint turns
     * the value into the progress fraction.
     */
    public static int       loadStep = 0;
    /**
     * Frames elapsed in the closing wipe on screen 31; paint scales the black borders by wipeTimer
     * / 32.
     */
    public static int       wipeTimer = 0;
    /**
     * Levels finished in demo mode; nextLevel leaves for screen 7 once this reaches 2.
     */
    public static int       demoCount = 0;
    public static final int[] colors = { 6764167, 3549287, 4424803 };
    /**
     * Label ids for screens 12, 13 and 14, indexed by screen - 12.
     */
    public static byte[]    labelIds = { 22, 23, 24 };
    /**
     * Per-level rows read from /tab.dat; element 4 of row levelIndex is the text shown on the
     * level intro screen.
     */
    public static int[][]   levelTable = null;
    /**
     * This table and the ones below are filled by loadTables in file order: spriteTable,
     * loadList, sineTable, entityTypes, entitySprites, then levelTable. Any table whose turn has
     * not come when reading fails keeps its previous value.
     */
    public static short[]   spriteTable = null;
    public static int[][]   entityTypes = null;
    public static short[]   loadList = null;
    public static short[]   sineTable = null;
    public static short[]   entitySprites = null;

    /**
     * Stores the game and sets all four effect positions to -1 before drawEffects first moves
     * them.
     */
    public Level(Game g)
        {
        this.game = g;
        for (int i = 0; i < 4; i++)
            {
            this.effectX[i] = -1;
            }
        }

    /**
     * Sets the text box used by GameState, loads the data tables and restarts the demo level
     * count; this has to run before any screen that reads levelTable.
     */
    public static void init()
        {
        // The box starts at (45, 71) and leaves 40 px on the right and 66 px below, so on a 240 x
        // 320 screen it is 155 x 183.
        GameState.setViewport(45, 71, Game.screenWidth - 45 - 40, Game.screenHeight - 71 - 66);
        loadTables();
        demoCount = 0;
        }

    /**
     * Sets the 16 progress slots settings[3..18] to -1 and zeroes settings[19]; saving is left to
     * the caller, as update does for the reset option.
     */
    public static void resetProgress()
        {
        for (int i = 0; i < 16; i++)
            {
            Game.settings[3 + i] = -1;
            }
        Game.settings[19] = 0;
        }

    /**
     * Only when bit 1 of Game.flags is set, this writes 1 to the first 13 progress slots, so none
     * of them reads as -1 to the level list or to the start item's search.
     */
    public static void unlockAll()
        {
        if ((Game.flags & 1) != 0)
            {
            for (int i = 0; i < 13; i++)
                {
                Game.settings[3 + i] = 1;
                }
            }
        }

    /**
     * Clears to black and draws text 12 through GameState.drawLabel.
     */
    public static void drawWaitScreen()
        {
        Game.fillScreen(graphics, 0);
        GameState.drawLabel(2, 12, 0, Game.screenWidth - 10, Game.centerX, 70, 17);
        }

    /**
     * Loads image set 3, which drawBackground draws whenever it is present.
     */
    public static void loadGraphics()
        {
        Game.loadGfx(3);
        }

    /**
     * Draws the loading bar for a fraction n out of 256, with a margin of one eighth of the width
     * on each side. The red part covers the remainder, from n4 past the left margin to the right
     * margin. With a 240 px screen, n2 = 30 and n3 = 180, and n = 128 gives n4 = 90, so red runs
     * from x 120 for 90 px.
     */
    public static void drawProgress(int n)
        {
        int n2 = Game.screenWidth >> 3;
        int n3 = Game.screenWidth - (n2 << 1);
        int n4 = n3 * n >> 8;
        Game.fillScreen(graphics, 0);
        graphics.setColor(16711680);
        graphics.fillRect(n2 + n4, Game.centerY, n3 - n4, 2);
        graphics.setColor(16777215);
        for (int i = 0; i < 8; i++)
            {
            // Each of the eight white lines takes the next byte of the random table as an angle;
            // sin and cos are shifted right by 6 to keep the lines short.
            byte b = GameWorld.randomBytes[GameWorld.randomIndex++ & 0xFF];
            graphics.drawLine(n2 + n4, Game.centerY + 1, n2 + n4 + (GameWorld.sin(b) >> 6), Game.centerY + (GameWorld.cos(b) >> 6));
            }
        }

    public static void initFonts()
        {
        Game.setLanguageTable(GameResources.localizedStrings);
        // Fonts 0 and 3 use FontRenderer(1, 0) with no extra line gap. Fonts 1 and 2 use (3, 2)
        // with lines drawn 3 px closer, and differ only in their second and third colours.
        // drawMenu draws unselected rows with font 1 and the selected row with font 2.
        Game.fonts[0] = new FontRenderer(1, 0);
        Game.fonts[0].letterSpacing = 0;
        Game.fonts[0].setLineSpacing(0);
        Game.fonts[0].setColor(7556925, 16777215, 16777215);
        Game.fonts[1] = new FontRenderer(3, 2);
        Game.fonts[1].letterSpacing = 0;
        Game.fonts[1].setLineSpacing(-3);
        Game.fonts[1].setColor(16117216, 3816559, 3816559);
        Game.fonts[2] = new FontRenderer(3, 2);
        Game.fonts[2].letterSpacing = 0;
        Game.fonts[2].setLineSpacing(-3);
        Game.fonts[2].setColor(16117216, 13107723, 13107723);
        Game.fonts[3] = new FontRenderer(1, 0);
        Game.fonts[3].letterSpacing = 0;
        Game.fonts[3].setLineSpacing(0);
        Game.fonts[3].setColor(16117216, 992328, 992328);
        // Trims panelHeight so that the part above 24 px is a whole number of font-0 lines: with
        // panelHeight 100 and a 12 px font, (100 - 24) % 12 = 4, leaving 96. This must run after
        // fonts[0] is created.
        GameWorld.panelHeight -= (GameWorld.panelHeight - 24) % Game.fonts[0].getHeight();
        }

    /**
     * Prepares the screen that GameState.screen has just switched to: it sets the title, the item
     * list or text, and the three soft-key labels, and resets the per-screen counters for screens
     * 29 and 31. The item ids added here are the same ids that update switches on.
     */
    public static void initScreen()
        {
        switch (GameState.screen)
            {
            // Main menu. Items 44 and 45 share one slot, chosen by Game.demoMode, and both lead to
            // screen 5.
            case 2:
                {
                GameState.titleId = 14;
                GameState.addItem(15);
                GameState.addItem(17);
                GameState.addItem(18);
                GameState.addItem(19);
                if (Game.showExtraItem)
                    {
                    if (Game.demoMode)
                        {
                        GameState.addItem(44);
                        }
                    else
                        {
                        GameState.addItem(45);
                        }
                    }
                GameState.addItem(20);
                Game.softKeys.setSoftLabels(1, 2, -1);
                break;
                }
            case 27:
                {
                GameState.titleId = 26;
                GameState.addItem(8);
                GameState.addItem(9);
                Game.softKeys.setSoftLabels(1, 3, -1);
                break;
                }
            case 10:
                {
                GameState.titleId = 15;
                // Level list: item 167 + i stands for level i. Unless bit 1 of Game.flags is set,
                // the listing ends with the first level whose progress slot is -1.
                for (int i = 0; i <= 9; i++)
                    {
                    if (i != 13)
                        {
                        GameState.addItem(167 + i);
                        }
                    if (((Game.flags & 1) == 0) && (Game.settings[3 + i] == -1))
                        {
                        break;
                        }
                    }
                Game.softKeys.setSoftLabels(1, 3, -1);
                break;
                }
            // Options menu; item 35, which leads to screen 14, is left out while Game.waiting is
            // set.
            case 11:
                {
                GameState.titleId = 17;
                GameState.addItem(21);
                if (!Game.waiting)
                    {
                    GameState.addItem(35);
                    }
                Game.softKeys.setSoftLabels(1, 3, -1);
                break;
                }
            // Screens 12 to 14 are two-choice lists of items 8 and 9, each with its own label from
            // labelIds; update stores the row picked.
            case 12:
                /* fall through */

            case 13:
                /* fall through */

            case 14:
                {
                GameState.labelId = labelIds[GameState.screen - 12];
                GameState.addItem(8);
                GameState.addItem(9);
                Game.softKeys.setSoftLabels(1, 3, -1);
                break;
                }
            // Screen 15 only shows text 27 (see paint) and waits for confirmation.
            case 15:
                {
                Game.softKeys.setSoftLabels(4, -1, -1);
                break;
                }
            // Topic list: items 37 and 38 are always present, and items 39 to 43 appear once
            // progress slots 5, 8, 11, 13 and 15 respectively hold something other than -1.
            case 16:
                {
                GameState.titleId = 18;
                for (int i = 0; i < 2; i++)
                    {
                    GameState.addItem(37 + i);
                    }
                if (Game.settings[5] != -1)
                    {
                    GameState.addItem(39);
                    }
                if (Game.settings[8] != -1)
                    {
                    GameState.addItem(40);
                    }
                if (Game.settings[11] != -1)
                    {
                    GameState.addItem(41);
                    }
                if (Game.settings[13] != -1)
                    {
                    GameState.addItem(42);
                    }
                if (Game.settings[15] != -1)
                    {
                    GameState.addItem(43);
                    }
                if (Game.showExtraItem)
                    {
                    if (Game.demoMode)
                        {
                        GameState.addItem(44);
                        }
                    else
                        {
                        GameState.addItem(45);
                        }
                    }
                Game.softKeys.setSoftLabels(1, 3, -1);
                break;
                }
            // Screens 17 to 25 are the topic pages, each with its own title and text: screen 19,
            // for example, gets title 39 and text 48.
            case 17:
                /* fall through */

            case 18:
                /* fall through */

            case 19:
                /* fall through */

            case 20:
                /* fall through */

            case 21:
                /* fall through */

            case 22:
                /* fall through */

            case 23:
                /* fall through */

            case 24:
                /* fall through */

            case 25:
            {
                GameState.titleId = 37 + (GameState.screen - 17);
                GameState.showText(46 + GameState.screen - 17);
                Game.softKeys.setSoftLabels(-1, 3, -1);
                break;
                }
            // Menu that the options and topic screens return to while Game.waiting is set; item 4
            // returns to screen 30.
            case 26:
                {
                GameState.titleId = 10;
                GameState.addItem(4);
                GameState.addItem(17);
                GameState.addItem(18);
                GameState.addItem(14);
                Game.softKeys.setSoftLabels(1, 3, -1);
                break;
                }
            // Level intro: the title and text come from levelIndex, and the centre soft key is
            // labelled only while GameState.enabled allows going back.
            case 28:
                {
                GameState.titleId = 167 + levelIndex;
                GameState.showText(levelTable[levelIndex][4]);
                Game.softKeys.setSoftLabels(4, GameState.enabled ? 3 : -1, -1);
                break;
                }
            case 29:
                {
                // Restarts the loading sequence that update steps through.
                loadStep = 0;
                break;
                }
            case 30:
                {
                Game.softKeys.setSoftLabels(-1, 10, 40);
                break;
                }
            case 31:
                {
                // Restarts the wipe that paint draws and update times.
                wipeTimer = 0;
                break;
                }
            case 32:
                {
                // Two-choice screen after the wipe: row 0 goes to screen 33, and any other row
                // reloads through screen 29.
                GameState.titleId = 6;
                GameState.addItem(8);
                GameState.addItem(9);
                Game.softKeys.setSoftLabels(1, -1, -1);
                break;
                }
            case 33:
                {
                Game.softKeys.setSoftLabels(4, -1, -1);
                break;
                }
            case 34:
                {
                // Texts 200 and 216 belong to screens 34 and 36, and both screens accept only
                // confirmation.
                GameState.titleId = 58;
                GameState.showText(200);
                Game.softKeys.setSoftLabels(4, -1, -1);
                break;
                }
            case 35:
                {
                Game.softKeys.setSoftLabels(4, -1, -1);
                break;
                }
            case 36:
                {
                GameState.titleId = 58;
                GameState.showText(216);
                Game.softKeys.setSoftLabels(4, -1, -1);
                break;
                }
            }
        }

    /**
     * Handles one frame of input and timing for the current screen. Most list screens first pass
     * the keys through delaySelect, so a confirmed choice takes effect some frames later. They act
     * when any bit of the select mask 133632 is set, while bit 1024 opens the screen that led
     * here. The second argument to GameState.open is either an item id to land on, as in open(11,
     * 35), or a row written as -row - 1.
     */
    public static void update()
        {
        switch (GameState.screen)
            {
            case 2:
                {
                delaySelect();
                if ((Game.keys & 133632) != 0)
                    {
                    switch (GameState.items[GameState.selected])
                        {
                        case 15:
                            {
                            // Start: in demo mode this goes straight to the intro of level 0.
                            // Otherwise it opens the level list at the first level whose slot is
                            // -1, or at row 0 when all ten are set. With slots 3 and 4 set and
                            // slot 5 at -1, i ends at 2 and the list opens with -3.
                            if (Game.demoMode)
                                {
                                levelIndex = 0;
                                GameState.enabled = true;
                                GameState.open(28, -1);
                                }
                            else
                                {
                                int i = 0;
                                for (i = 0; i <= 9; i++)
                                    {
                                    if (Game.settings[3 + i] == -1)
                                        {
                                        break;
                                        }
                                    }
                                if (i == 10)
                                    {
                                    i = 0;
                                    }
                                GameState.open(10, -i - 1);
                                }
                            break;
                            }
                        case 17:
                            {
                            GameState.open(11, -1);
                            break;
                            }
                        case 18:
                            {
                            GameState.open(16, -1);
                            break;
                            }
                        case 19:
                            {
                            GameState.open(3, -1);
                            break;
                            }
                        case 20:
                            {
                            GameState.open(8, -1);
                            break;
                            }
                        case 44: /* fall through */
                        case 45:
                            {
                            GameState.open(5, -1);
                            break;
                            }
                        }
                    }
                if ((Game.keys & 1024) != 0)
                    {
                    GameState.open(8, -1);
                    }
                break;
                }
            case 10:
                {
                delaySelect();
                if ((Game.keys & 133632) != 0)
                    {
                    // The row index equals the level index, since the level list adds one item per
                    // level from 0 in order.
                    levelIndex = GameState.selected;
                    GameState.enabled = true;
                    GameState.open(28, -1);
                    }
                if ((Game.keys & 1024) != 0)
                    {
                    GameState.open(2, -1);
                    }
                break;
                }
            case 11:
                {
                delaySelect();
                if ((Game.keys & 133632) != 0)
                    {
                    switch (GameState.items[GameState.selected])
                        {
                        case 21:
                            {
                            // 8 + settings[0] is item 8 or 9, the sound choice currently stored,
                            // so the list opens on it.
                            GameState.open(12, 8 + Game.settings[0]);
                            break;
                            }
                        case 35:
                            {
                            GameState.open(14, 8);
                            break;
                            }
                        }
                    }
                if ((Game.keys & 1024) != 0)
                    {
                    // Back returns to the in-game menu while Game.waiting is set, otherwise to the
                    // main menu, landing on item 17 either way.
                    if (Game.waiting)
                        {
                        GameState.open(26, 17);
                        }
                    else
                        {
                        GameState.open(2, 17);
                        }
                    }
                break;
                }
            case 12: /* fall through */
            case 13: /* fall through */
            case 14:
                {
                delaySelect();
                // n is 0, 1 or 2 for screens 12, 13 and 14, and it is passed back to the options
                // menu as -n - 1.
                int n = GameState.screen - 12;
                if ((Game.keys & 133632) != 0)
                    {
                    // Keeps the sound setting from before this choice, so that only a change from
                    // 0 to 1 restarts sound.
                    int i = Game.settings[0];
                    if (GameState.screen == 14)
                        {
                        // Screen 14, row 1: wipes progress, saves and shows screen 15. The break
                        // leaves the switch, so the save, the sound handling and the return below
                        // are skipped.
                        if (GameState.selected == 1)
                            {
                            resetProgress();
                            Game.saveRecords();
                            GameState.open(15, 0);
                            break;
                            }
                        }
                    else
                        {
                        if (GameState.screen == 13)
                            {
                            Game.settings[2] = GameState.selected;
                            if (Game.settings[2] != 0)
                                {
                                }
                            }
                        else
                            {
                            Game.settings[0] = GameState.selected;
                            }
                        }
                    // Saves after every choice, even when screen 14 row 0 changed nothing.
                    Game.saveRecords();
                    // A stored 0 silences sound at once. A change from 0 to 1 re-enables and
                    // re-initialises sound, clears playingSfx and, unless Game.waiting is set,
                    // starts sound 0.
                    if (Game.settings[0] == 0)
                        {
                        Game.setSoundEnabled(false);
                        Game.stopAllSound();
                        }
                    else
                        {
                        if ((Game.settings[0] == 1) && (i == 0))
                            {
                            Game.setSoundEnabled(true);
                            Game.playingSfx = -1;
                            Game.initSound();
                            if (!Game.waiting)
                                {
                                Game.startSfx(0);
                                }
                            }
                        }
                    GameState.open(11, -n - 1);
                    }
                if ((Game.keys & 1024) != 0)
                    {
                    GameState.open(11, 0);
                    }
                break;
                }
            case 15:
                {
                if ((Game.keys & 133632) != 0)
                    {
                    // Back to the options menu, landing on item 35.
                    GameState.open(11, 35);
                    }
                break;
                }
            case 16:
                {
                delaySelect();
                if ((Game.keys & 133632) != 0)
                    {
                    // Item 37 + k opens screen 17 + k, so item 39 opens screen 19.
                    GameState.open(17 + GameState.items[GameState.selected] - 37, -1);
                    }
                if ((Game.keys & 1024) != 0)
                    {
                    if (Game.waiting)
                        {
                        GameState.open(26, 18);
                        }
                    else
                        {
                        GameState.open(2, 18);
                        }
                    }
                break;
                }
            case 17: /* fall through */

            case 18: /* fall through */

            case 19: /* fall through */

            case 20: /* fall through */

            case 21: /* fall through */

            case 22: /* fall through */

            case 23: /* fall through */

            case 24: /* fall through */

            case 25:
                {
                // Scrolls the page text, using the same arguments as every other text screen in
                // this class.
                GameState.scrollText(4, false, 16388, 1048584);
                if ((Game.keys & 1024) != 0)
                    {
                    // Returns to the topic list, passing the page number screen - 17 as the row.
                    GameState.open(16, -(GameState.screen - 17) - 1);
                    }
                break;
                }
            case 26:
                {
                delaySelect();
                if ((Game.keys & 133632) != 0)
                    {
                    switch (GameState.items[GameState.selected])
                        {
                        // Item 4 and the back key do the same thing: stop sounds, clear held keys
                        // and open screen 30. When GameWorld.gameState is 2, the soft labels are
                        // then replaced with label 4 alone.
                        case 4:
                            {
                            Game.stopAllSound();
                            KeyStateScreen.resetKeys();
                            GameState.open(30, -1);
                            if (GameWorld.gameState == 2)
                                {
                                Game.softKeys.setSoftLabels(4, -1, -1);
                                }
                            break;
                            }
                        case 14:
                            {
                            GameState.open(27, -1);
                            break;
                            }
                        case 17:
                            {
                            GameState.open(11, -1);
                            break;
                            }
                        case 18:
                            {
                            GameState.open(16, -1);
                            break;
                            }
                        }
                    }
                if ((Game.keys & 1024) != 0)
                    {
                    Game.stopAllSound();
                    KeyStateScreen.resetKeys();
                    GameState.open(30, -1);
                    if (GameWorld.gameState == 2)
                        {
                        Game.softKeys.setSoftLabels(4, -1, -1);
                        }
                    }
                break;
                }
            case 27:
                {
                delaySelect();
                if ((Game.keys & 133632) != 0)
                    {
                    // Row 0 cancels back to the in-game menu. Any other row clears Game.waiting,
                    // restarts sound 0 and returns to the main menu on item 15.
                    if (GameState.selected == 0)
                        {
                        GameState.open(26, 14);
                        }
                    else
                        {
                        Game.waiting = false;
                        Game.playingSfx = -1;
                        Game.startSfx(0);
                        GameState.open(2, 15);
                        }
                    }
                if ((Game.keys & 1024) != 0)
                    {
                    GameState.open(26, 14);
                    }
                break;
                }
            case 28:
                {
                GameState.scrollText(4, false, 16388, 1048584);
                if ((Game.keys & 133632) != 0)
                    {
                    GameState.open(29, -1);
                    }
                // Back works only while GameState.enabled is set, and nextLevel clears it, so an
                // intro reached after finishing a level can only go forward.
                if (GameState.enabled)
                    {
                    if ((Game.keys & 1024) != 0)
                        {
                        if (Game.demoMode)
                            {
                            GameState.open(2, -1);
                            }
                        else
                            {
                            // Returns to the level list on this level's row.
                            GameState.open(10, -levelIndex - 1);
                            }
                        }
                    }
                break;
                }
            case 29:
                {
                // Runs one loading stage per frame, so the bar can advance between stages. Stage 0
                // does no work, so the first frame only shows the empty bar. Stage 6 resets the
                // world state and opens screen 30, and loadStep ends at 7.
                GameResources.stopAllSounds();
                switch (loadStep)
                    {
                    case 1:
                        {
                        GameWorld.loadLevel();
                        break;
                        }
                    case 2:
                        {
                        GameWorld.loadLevelData();
                        break;
                        }
                    case 3:
                        {
                        GameWorld.loadPaths();
                        break;
                        }
                    case 4:
                        {
                        GameWorld.loadNodes();
                        break;
                        }
                    case 5:
                        {
                        GameWorld.initSpritePool();
                        break;
                        }
                    case 6:
                        {
                        GameWorld.resetState();
                        GameState.open(30, -1);
                        break;
                        }
                    }
                loadStep++;
                break;
                }
            case 30:
                {
                GameWorld.update();
                break;
                }
            case 31:
                {
                // Because of the post-increment, the test fails for wipeTimer 0 to 32, so screen
                // 32 opens on the 34th update. By then paint has drawn the borders with wipeTimer
                // at 32, when they meet.
                if (wipeTimer++ > 32)
                    {
                    Game.waiting = false;
                    Game.playingSfx = -1;
                    Game.startSfx(0);
                    GameState.open(32, 9);
                    }
                break;
                }
            case 32:
                {
                // No delaySelect here, so the choice takes effect at once.
                if ((Game.keys & 133632) != 0)
                    {
                    if (GameState.selected == 0)
                        {
                        GameState.open(33, -1);
                        }
                    else
                        {
                        GameState.open(29, -1);
                        }
                    }
                break;
                }
            case 33:
                {
                if ((Game.keys & 133632) != 0)
                    {
                    Game.playingSfx = -1;
                    Game.startSfx(0);
                    GameState.open(2, -1);
                    }
                break;
                }
            case 34:
                {
                GameState.scrollText(4, false, 16388, 1048584);
                if ((Game.keys & 133632) != 0)
                    {
                    nextLevel();
                    }
                break;
                }
            case 35:
                {
                if ((Game.keys & 133632) != 0)
                    {
                    Game.playingSfx = -1;
                    Game.startSfx(0);
                    GameState.open(2, -1);
                    }
                break;
                }
            case 36:
                {
                GameState.scrollText(4, false, 16388, 1048584);
                if ((Game.keys & 133632) != 0)
                    {
                    GameState.open(35, -1);
                    }
                }
            }
        }

    /**
     * Advances to the next level's intro with back disabled. In demo mode, the second call leaves
     * for screen 7 instead. When levelIndex reaches 9, it opens screen 29 directly rather than an
     * intro.
     */
    public static void nextLevel()
        {
        if (Game.demoMode)
            {
            demoCount++;
            if (demoCount >= 2)
                {
                GameState.open(7, -1);
                return;
                }
            }
        levelIndex++;
        if (levelIndex == 9)
            {
            GameState.open(29, -1);
            return;
            }
        GameState.enabled = false;
        GameState.open(28, -1);
        }

    // A confirmed selection is held back and only passed on after eight frames.
    public static void delaySelect()
        {
        if (GameState.idle == 0)
            {
            if ((Game.keys & 133632) != 0)
                {
                // The first frame with a select bit starts the count and strips those bits, so the
                // caller does not act yet; drawMenu animates the cursor from this same count.
                GameState.idle = 1;
                Game.keys &= -133633;
                return;
                }
            }
        else
            {
            // Each call while counting adds one, and from idle 8 on every call puts the whole
            // select mask back into Game.keys. A press that set idle to 1 therefore reaches the
            // caller seven calls later.
            GameState.idle++;
            if (GameState.idle >= 8)
                {
                Game.keys |= 133632;
                }
            }
        }

    /**
     * Draws the current screen; list screens use the default branch. Text screens rely on
     * GameState.populateMessagePanel, and every screen except 29, 30 and 31 finishes with
     * drawEffects on top.
     */
    public static void paint()
        {
        switch (GameState.screen)
            {
            case 15:
                {
                drawTextScreen(27);
                break;
                }
            case 17: /* fall through */

            case 18: /* fall through */

            case 19: /* fall through */

            case 20: /* fall through */

            case 21: /* fall through */

            case 22: /* fall through */

            case 23: /* fall through */

            case 24: /* fall through */

            case 25:
                {
                GameState.populateMessagePanel(true);
                drawEffects();
                break;
                }
            case 28:
                {
                GameState.populateMessagePanel(true);
                drawEffects();
                break;
                }
            case 29:
                {
                // Maps stages 0 to 6 onto a fraction of 256: loadStep 3 gives 768 / 7 = 109.
                drawProgress((loadStep << 8) / 7);
                break;
                }
            case 30:
                {
                GameWorld.render();
                break;
                }
            case 31:
                {
                // Finds the player's position on screen: sprite fields 4 and 5 are divided by 256,
                // offset by the camera, and y is raised 15 px. Each border then grows toward that
                // point by wipeTimer / 32 of its distance. With nScreenX 100 and wipeTimer 16 the
                // left border is 50 px wide, and at 32 the four borders meet at the player.
                int nScreenX = (GameWorld.sprites[GameWorld.playerIndex][4] >> 8) - GameWorld.cameraX;
                int nScreenY = (GameWorld.sprites[GameWorld.playerIndex][5] >> 8) - GameWorld.cameraY - 15;
                int left = nScreenX * wipeTimer >> 5;
                int top = nScreenY * wipeTimer >> 5;
                int right = (Game.screenWidth - nScreenX) * wipeTimer >> 5;
                int bottom = (Game.screenHeight - nScreenY) * wipeTimer >> 5;
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, top);
                graphics.fillRect(0, Game.screenHeight - bottom, Game.screenWidth, bottom);
                graphics.fillRect(0, 0, left, Game.screenHeight);
                graphics.fillRect(Game.screenWidth - right, 0, right, Game.screenHeight);
                break;
                }
            case 33:
                {
                drawBackground();
                Game.drawText(Game.fonts[1], graphics, 56, Game.centerX, Game.centerY, 3);
                drawEffects();
                break;
                }
            case 34:
                {
                GameState.populateMessagePanel(true);
                drawEffects();
                break;
                }
            case 35:
                {
                drawBackground();
                GameState.drawTitle();
                Game.drawText(Game.fonts[1], graphics, 215, Game.centerX, Game.centerY, 3);
                drawEffects();
                break;
                }
            case 36:
                {
                GameState.populateMessagePanel(true);
                drawEffects();
                break;
                }
            default:
                {
                drawBackground();
                drawMenu();
                drawEffects();
                break;
                }
            }
        }

    /**
     * Draws background, title and one label inside GameState's text area, then the effects; used
     * for screen 15.
     */
    private static void drawTextScreen(int textId)
        {
        drawBackground();
        GameState.drawTitle();
        GameState.drawLabel(1, textId, 3, GameState.textWidth, Game.centerX, GameState.textY, 17);
        drawEffects();
        }

    /**
     * Draws image set 3 centred on the screen when it is loaded, otherwise fills the screen with a
     * flat colour.
     */
    public static void drawBackground()
        {
        if (Game.gfx[3] != null)
            {
            GameState.resetClip();
            Sprite.drawSprite(graphics, Game.gfx[3], Game.centerX, Game.centerY, 1536);
            return;
            }
        Game.fillScreen(graphics, 16314608);
        }

    public static void drawEffects()
        {
        // Does nothing until image set 6 is loaded. It then draws one animated sprite per effect
        // slot 0 to 2 along the top, offsetting the frame by slot so the three do not animate in
        // step.
        if (Game.gfx[6] == null)
            {
            return;
            }
        GameState.resetClip();
        graphics.setColor(10526880);
        for (int i = 0; i < 3; i++)
            {
            Game.gfx[6].render(graphics, effectX[i], 0, (GameWorld.frameCount + i) & 3, 0);
            }
        // Two random slots (0 to 3, possibly the same one) get a new x of byte % screenWidth +
        // 128. On a screen wider than 128 px, a signed byte b yields b + 128, so x runs from 0 to
        // 255; b = -28 gives 100.
        for (int i = 0; i < 2; i++)
            {
            int n = GameWorld.randomBytes[GameWorld.randomIndex++ & 0xFF] & 3;
            effectX[n] = (short) (GameWorld.randomBytes[GameWorld.randomIndex++ & 0xFF] % Game.screenWidth + 128);
            }
        // All four slots drift by (frameCount & 7) - 4 px, which ranges from -4 to +3 depending on
        // the frame.
        for (int i = 0; i < 4; i++)
            {
            effectX[i] += (GameWorld.frameCount & 7) - 4;
            }
        // When the random byte is even, draws a frame of image set 7 at a random offset of -128 to
        // 127 px on each axis from the centre.
        if ((GameWorld.randomBytes[GameWorld.randomIndex++ & 0xFF] & 1) == 0)
            {
            Game.gfx[7].render(graphics, Game.centerX + GameWorld.randomBytes[GameWorld.randomIndex++ & 0xFF], Game.centerY + GameWorld.randomBytes[GameWorld.randomIndex++ & 0xFF], GameWorld.frameCount % 3, 0);
            }
        }

    /**
     * Draws the items as a window in which the selected row always sits at y 154 (its text at
     * 149), with rows 18 px apart and clipped to y 95 to 202. Up and down markers show when rows
     * are hidden, and then the cursor sprite is drawn, animated by GameState.idle.
     */
    private static void drawMenu()
        {
        int cursorX = Game.centerX >> 1;
        int cursorY = Game.centerY - (Game.centerY >> 2);
        GameState.drawTitle();
        // rowY first holds half the label width, which sets the label's y to 25 minus that
        // half; the variable is then reused for the row y.
        int rowY = GameState.labelWidth >> 1;
        if (GameState.labelId != -1)
            {
            GameState.drawLabel(0, GameState.labelId, 1, 240, Game.centerX, 20 - rowY + 5, 17);
            }
        // Up marker when more than three rows lie above the selected one.
        if (GameState.selected > 3)
            {
            GameWorld.renderFrame(4, Game.centerX, 96, 0, 0, 5120);
            }
        // Down marker when more than three rows follow the selected one: itemCount + 3 - selected
        // > 6 is the same as itemCount - selected > 3.
        if (GameState.itemCount + 3 - GameState.selected > 6)
            {
            GameWorld.renderFrame(4, Game.centerX, 206, 1, 0, 1024);
            }
        graphics.setClip(0, 95, Game.screenWidth, 108);
        // y of the first row, also stored in GameState.listY: with selected 5, 100 + (3 - 5) *
        // 18 = 64, so row 5 lands at 64 + 5 * 18 = 154.
        GameState.listY = rowY = 100 + (3 - GameState.selected) * 18;
        for (int i = 0; i < GameState.itemCount; i++, rowY += 18)
            {
            // For a row whose item id is 0, the language is switched to that row's entry in
            // Game.enabledIndices before the row is drawn.
            if (GameState.items[i] == 0)
                {
                Game.trySetLanguage(Game.enabledIndices[i]);
                }

            int fontIndex;

            // The selected row uses font 2 and sets cursorY to 18 px below its row y,
            // which comes to 172.
            if (i == GameState.selected)
                {
                fontIndex = 2;
                cursorY = rowY + 18;
                }
            else
                {
                fontIndex = 1;
                }
            // The level list draws text 166 followed by the level number counting from 1; items 44
            // and 45 show Game.label when one is set.
            if (GameState.screen == 10)
                {
                Game.fonts[fontIndex].drawString(graphics, new StringBuffer().append(Game.getText(166)).append(" ").append(i + 1).toString(), Game.centerX, rowY - 5, 17);
                }
            else if ((Game.label != null) && ((GameState.items[i] == 45) || (GameState.items[i] == 44)))
                {
                Game.fonts[fontIndex].drawString(graphics, Game.label, Game.centerX, rowY - 5, 17);
                }
            else
                {
                Game.drawText(Game.fonts[fontIndex], graphics, GameState.items[i], Game.centerX, rowY - 5, 17);
                }

            }

        GameState.resetClip();
        // On screen 0, the selected row's language is made current again after the loop has
        // switched through all of them.
        if (GameState.screen == 0)
            {
            Game.trySetLanguage(Game.enabledIndices[GameState.selected]);
            }
        if (Game.gfx[8] != null)
            {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // Cursor drawn by GameState.idle: nothing while idle is 0, then frames stepping down
            // into place, and from 4 on frame 1 alone at the row. Its x is half of centerX.
            switch (GameState.idle)
                {
                case 0:
                {
                    return;
                }
                case 1:
                {
                    Game.gfx[8].render(graphics, cursorX, cursorY - 20, 0, 5120);
                    return;
                }
                case 2:
                {
                    Game.gfx[8].render(graphics, cursorX, cursorY, 0, 5120);
                    return;
                }
                case 3:
                {
                    Game.gfx[8].render(graphics, cursorX, cursorY, 1, 5120);
                    Game.gfx[8].render(graphics, cursorX, cursorY - 20, 0, 5120);
                    return;
                }
                default:
                {
                    Game.gfx[8].render(graphics, cursorX, cursorY, 1, 5120);
                    break;
                }
                }
            }
        }

    /**
     * Reads the six tables from /tab.dat in file order. Any exception ends reading, keeping the
     * tables already read and leaving the rest unchanged. Each stream is then closed in its own
     * try, so a failure closing one does not skip the other.
     */
    private static void loadTables()
        {
        String string = "/tab.dat";
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try
            {
            inputStream = string.getClass().getResourceAsStream(string);
            dataInputStream = new DataInputStream(inputStream);
            spriteTable = readShortTable(dataInputStream);
            loadList = readShortTable(dataInputStream);
            sineTable = readShortTable(dataInputStream);
            entityTypes = readIntTable(dataInputStream);
            entitySprites = readShortTable(dataInputStream);
            levelTable = readIntTable(dataInputStream);
            }
        catch (Throwable t2)
            {
            }
        try
            {
            if (dataInputStream != null)
                {
                dataInputStream.close();
                }
            }
        catch (Throwable t) {}
        try
            {
            if (inputStream != null)
                {
                inputStream.close();
                }
            }
        catch (Throwable t) {}
        }

    // Little-endian 16-bit value.
    private static short readShort(DataInputStream dataInputStream)
        {
        try
            {
            // Assembled by hand because DataInputStream.readShort is big-endian: bytes 52 then 18
            // give 52 + 18 * 256 = 4660.
            return (short)(dataInputStream.read() + (dataInputStream.read() << 8));
            }
        catch (Exception e)
            {
            return 0;
            }
        }

    // Little-endian 32-bit value.
    private static int readInt(DataInputStream dataInputStream)
        {
        try
            {
            return dataInputStream.read() + (dataInputStream.read() << 8) + (dataInputStream.read() << 16) + (dataInputStream.read() << 24);
            }
        catch (Exception e)
            {
            return 0;
            }
        }

    /**
     * Layout: a skipped 16-bit value, the element count, another skipped value, then that many
     * 16-bit values.
     */
    private static short[] readShortTable(DataInputStream dataInputStream)
        {
        readShort(dataInputStream);
        short[] array = new short[readShort(dataInputStream)];
        readShort(dataInputStream);
        for (int i = 0; i < array.length; i++)
            {
            array[i] = readShort(dataInputStream);
            }
        return array;
        }

    /**
     * Layout: the row count, then for each row its length, a skipped 16-bit value and that many
     * 32-bit values; rows may differ in length.
     */
    private static int[][] readIntTable(DataInputStream dataInputStream)
        {
        int[][] array = new int[readShort(dataInputStream)][];
        for (int i = 0; i < array.length; i++)
            {
            array[i] = new int[readShort(dataInputStream)];
            readShort(dataInputStream);
            for (int j = 0; j < array[i].length; j++)
                {
                array[i][j] = readInt(dataInputStream);
                }
            }
        return array;
        }

}
