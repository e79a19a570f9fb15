/*
 * Runs the menu, credits, info and splash screens as one static state machine, in which the state
 * field selects both how update reacts to key bits and how exitState paints. enterState resets the
 * shared selection and scroll fields, fills pageIds through addPage and wraps text into the three
 * item slots through loadText. update is then called once per tick to move selectedIndex or
 * scrollOffset and to switch states, and exitState draws from those same fields, so enterState
 * must run before either. The constructor must run first, and graphics must be set before any draw
 * method runs.
 */
import javax.microedition.lcdui.Graphics;

/**
 * State machine for the game's options menus.
 */
public final class DialogBox {
    //
    // Constants
    //
    static final int COLOR_WHITE = 0xFFFFFF;
    static final int COLOR_BLACK = 0;

    /**
     * Measured in milliseconds against System.currentTimeMillis() minus stateStartTime.
     */
    static final int WAIT_TIME = 5000;              // sets how long the splash and info screens stay before leaving
    /**
     * Counts update calls, so this is 12 ticks: a held up or down key fires one extra press every
     * 12 calls.
     */
    static final int KEY_PRESS_INTERVAL = 240 / 20; // sets interval between simulated key presses after holding a menu navigation key

    static final int INFO_FONT = 3;
    static final int FONT_YELLOW = 1;

    static final int MENU_TITLE = 14;

    static final int SPLASH_F = 0;

    static final int LANGUAGE_STATE_ID = 0;// this state display language menu
    static final int SOUND_STATE_ID = 1;// this state display sound Options menu
    static final int PAUSED_MENU_STATE_ID = 2;
    static final int CREDITS_PANE_STATE_ID = 3;// this state display credits pane
    static final int CONFIRM_STATE_ID = 4;
    static final int DEMO_MORE_STATE_ID = 5;
    static final int SPLASH_STATE_ID = 6;
    static final int GET_MORE_STATE_ID = 7;
    static final int PAUSE_STATE_ID = 8;
    static final int SPLASH_NARC_STATE_ID = 9;

    /**
     * Caps addPage; once 16 pages exist, further pages are dropped.
     */
    static final int MAX_PAGES = 16;

    static final int FONT_ITEMS = 0;

    private static Game host;
    static Graphics graphics;

    private static int screenHeight;
    private static int screenWidth;
    private static int originX;
    private static int originY;

    /**
     * Page ids in the order they were added; selectedIndex is a row in this array, and enterState
     * looks up a nonnegative pageId here to preselect a row.
     */
    static int[] pageIds;
    static int titleId;
    static int cursorId;
    static int cursorWidth;
    static int pageCount;
    /**
     * Holds one of the *_STATE_ID values; any other value falls through to the GameScreen methods
     * in all three switches.
     */
    public static int state;
    static int selectedIndex;
    static int scrollOffset;
    private static int tickCount;
    /**
     * Largest scrollOffset for manual scrolling: wrapped text height minus the visible height,
     * floored at 0.
     */
    static int scrollMax;
    static int phase;
    static int frame;
    /**
     * Start of the timeout for the splash and get-more screens. For SPLASH_STATE_ID only the
     * caller sets it, because that state's enterState does not.
     */
    private static long stateStartTime;

    static boolean ready;

    /**
     * Three parallel slots hold the encoded text, its wrapped height in pixels (line count times
     * line height, despite the name itemWidths) and the font it was wrapped with. Slot 0 holds
     * pane text, and slot 1 holds the cursor or vendor text.
     */
    private static byte[][] itemTexts = new byte[3][];
    private static int[] itemWidths = new int[3];
    private static int[] itemFonts = new int[3];
    /**
     * Pane geometry is set by setLayout: the top-left corner, the wrap width and the visible
     * height of the scrolling text.
     */
    private static int rowX;
    static int rowY;
    static int columnX;
    private static int scrollHeight;

    
    /**
     * Indexed by keypad digit; each entry ends with its own digit.
     */
    static final String[] keypadLabels = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5",
                                          "MNO6", "PQRS7", "TUV8", "WXYZ9"};

    /**
     * Class constructor.
     */
    DialogBox(Game game) {
        // Screen size and centre are copied once from GameScreen2. pageIds is created only here,
        // so addPage before construction throws NullPointerException.
        host = game;
        screenWidth = GameScreen2.width;
        screenHeight = GameScreen2.height;
        originX = GameScreen2.halfWidth;
        originY = GameScreen2.halfHeight;
        pageIds = new int[MAX_PAGES];
    }

    /**
     * Resets the clip region to the whole screen.
     */
    static void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Handles the keys for the current state.
     */
    static void update() {
        // Counts ticks toward the next simulated repeat press.
        tickCount++;

        // 0x10400c is the up mask 0x4004 OR the down mask 0x100008. The counter restarts whenever
        // neither key is held, so a repeat needs 12 consecutive held ticks.
        if ((Game.stateTimer & 0x10400c) == 0) {
            tickCount = 0;
        }

        // a held up or down key repeats as a new press
        if (tickCount >= KEY_PRESS_INTERVAL) {
            // Setting the bit in wasShown makes the code below treat the held key as a fresh
            // press.
            if ((Game.stateTimer & 0x4004)!=0) {
                Game.wasShown |= 4;
            }
            if ((Game.stateTimer & 0x100008)!=0) {
                Game.wasShown |= 8;
            }
            tickCount = 0;
        }

        int selectKeys = 0x20a00;
        int upKeys = 0x4004;
        int downKeys = 0x100008;

        if ((Game.wasShown & upKeys) != 0) {
            Game.needsRedraw = true;

            // Clamps at the first row instead of wrapping.
            if (--selectedIndex < 0) {
                selectedIndex = 0;
            }
        }

        if ((Game.wasShown & downKeys) != 0) {
            Game.needsRedraw = true;

            // Clamps at the last row. For example, with pageCount 2 a down press at row 1 stays at
            // row 1.
            if (++selectedIndex == pageCount) {
                selectedIndex = pageCount - 1;
            }
        }

        switch (state) {
            case LANGUAGE_STATE_ID:
                if ((Game.wasShown & selectKeys) != 0) {
                    // enabledIndices maps the menu row to a language index. The choice is stored
                    // in saveData[1] and saved before moving on.
                    Game.setLanguage(Game.enabledIndices[selectedIndex]);
                    Game.saveData[1] = Game.enabledIndices[selectedIndex];

                    Game.saveRecords();

                    // Page id 8 + saveData[0] preselects the current sound setting: saveData[0] =
                    // 1 gives page 9, which is row 1.
                    enterState(SOUND_STATE_ID, 8 + Game.saveData[0]);
                }

                if ((Game.wasShown & 0x400)!=0) {
                    // The timestamp is taken before entering, so the splash timeout counts from
                    // now.
                    stateStartTime = System.currentTimeMillis();
                    enterState(SPLASH_NARC_STATE_ID, -1);
                    return;
                }
                break;

            case SOUND_STATE_ID:
                if ((Game.wasShown & selectKeys)!=0) {
                    // Row 0 (page 8) stores 0, which turns sound off; any other row turns it on.
                    Game.saveData[0] = selectedIndex;

                    Game.saveRecords();

                    if (Game.saveData[0] == 0) {
                        Game.setSound(false);
                        Game.stopTrack();
                    }
                    else {
                        Game.setSound(true);

                        if (!Game.paused) {
                            Game.playTune(0);
                        }
                    }

                    enterState(PAUSED_MENU_STATE_ID, -1);
                }

                if (Game.enabledCount <= 1 || (Game.wasShown & 0x400)==0) {
                    break;
                }

                if (Game.enabledCount == 1) {
                    stateStartTime = System.currentTimeMillis();
                    enterState(SPLASH_NARC_STATE_ID, -1);
                    return;
                }
                // The negative page id encodes a row: -row - 1 decodes in enterState to
                // selectedIndex = row, the row whose language index is saveData[1].
                int row = 0;
                for (int i = 0; i < Game.enabledCount; i++) {
                    if (Game.enabledIndices[i] == Game.saveData[1]) {
                        row = i;
                    }
                }
                enterState(LANGUAGE_STATE_ID, -row - 1);
                break;

            case CREDITS_PANE_STATE_ID:
                // Auto-scrolls 2 pixels per tick. The roll ends at scrollMax + 2 * scrollHeight,
                // when the text has entered from below and left fully at the top. For example,
                // scrollMax 300 and scrollHeight 100 give offset 500, which is 250 ticks.
                scrollOffset += 2;
                Game.needsRedraw = true;

                if ((Game.wasShown & 0x400)!=0) {
                    enterState(PAUSED_MENU_STATE_ID, MENU_TITLE + 5);
                }
                if ((Game.wasShown & selectKeys)!=0
                    || (scrollOffset >= scrollMax + (scrollHeight << 1))) {
                    // Credits lead into the second roll, which returns to the paused menu at page
                    // MENU_TITLE + 5 (19) when it ends or on the 0x400 key.
                    enterState(CONFIRM_STATE_ID, 0);
                    return;
                }
                break;

            case CONFIRM_STATE_ID:
                scrollOffset += 2;
                Game.needsRedraw = true;

                if (((Game.wasShown & 0x400)==0)
                    && (scrollOffset < scrollMax + (scrollHeight << 1))) {
                    break;
                }
                enterState(PAUSED_MENU_STATE_ID, MENU_TITLE + 5);
                return;

            case DEMO_MORE_STATE_ID:
                // Manual scrolling with the held up and down keys, 4 pixels per tick.
                stepScroll(4, false, 0x4004, 0x100008);

                if ((Game.wasShown & selectKeys)!=0) {
                    // The pending-URL flag is set before exitGame, so the exit path can see it.
                    Game.hasPendingUrl = true;
                    Game.stopTrack();
                    host.exitGame();
                }

                if ((Game.wasShown & 0x400)!=0) {
                    enterState(PAUSED_MENU_STATE_ID, 45);
                    return;
                }
                break;

            case SPLASH_STATE_ID:
                // Leaves the game once WAIT_TIME has passed since stateStartTime.
                if (System.currentTimeMillis() - stateStartTime > WAIT_TIME) {
                    host.exitGame();
                }
                if ((Game.wasShown & selectKeys)!=0 && Game.exitEnabled && Game.menuLabel == null) {
                    Game.hasPendingUrl = true;
                    host.exitGame();
                }
                if ((Game.wasShown & 0x400)!=0 && Game.menuLabel == null) {
                    host.exitGame();
                    return;
                }
                break;

            case GET_MORE_STATE_ID:
                stepScroll(4, false, 0x4004, 0x100008);

                // The timeout applies only when the text fits without scrolling (scrollMax 0);
                // scrollable text waits for a key.
                if (scrollMax == 0 && System.currentTimeMillis() - stateStartTime > WAIT_TIME) {
                    enterState(SPLASH_NARC_STATE_ID, -1);
                }

                if ((Game.wasShown & selectKeys)!=0 && Game.exitEnabled) {
                    Game.hasPendingUrl = true;
                    host.exitGame();
                }
                if ((Game.wasShown & 0x400)!=0) {
                    enterState(SPLASH_NARC_STATE_ID, -1);
                    return;
                }
                break;

            case PAUSE_STATE_ID:
                if ((Game.wasShown & selectKeys)!=0) {
                    // Row 0 resumes the music and reopens the paused menu at page 20.
                    if (selectedIndex == 0) {
                        Game.playTune(0);
                        enterState(PAUSED_MENU_STATE_ID, 20);
                    }
                    else {
                        // Stamped here because SPLASH_STATE_ID's enterState never sets
                        // stateStartTime, and its timeout reads it.
                        stateStartTime = System.currentTimeMillis();

                        if (Game.fullGame) {
                            enterState(GET_MORE_STATE_ID, -1);
                        }
                        else if (Game.exitEnabled) {
                            enterState(SPLASH_STATE_ID, 45);
                        }
                        else {
                            enterState(SPLASH_NARC_STATE_ID, -1);
                        }
                    }
                }

                if ((Game.wasShown & 0x400)!=0) {
                    Game.playTune(0);
                    enterState(PAUSED_MENU_STATE_ID, 20);
                    return;
                }
                break;
                
            case SPLASH_NARC_STATE_ID:
                if (System.currentTimeMillis() - stateStartTime > WAIT_TIME) {
                    host.exitGame();
                    return;
                }
                
                break;

            default:
                // States not handled here are passed on to GameScreen.
                GameScreen.handleInput();
        }

    }

    /**
     * Draws the current state.
     */
    static void exitState() {
        // Both rolls draw centred text without a scrollbar; demo and get-more draw left-aligned
        // text with a scrollbar when needed.
        switch (state) {
            case CREDITS_PANE_STATE_ID:
            case CONFIRM_STATE_ID:
                drawItems(false);
                GameScreen.drawSparkles();
                return;

            case DEMO_MORE_STATE_ID:
                drawItems(true);
                GameScreen.drawSparkles();
                return;

            case SPLASH_STATE_ID:
                drawSplash();
                return;

            case GET_MORE_STATE_ID:
                drawItems(true);
                GameScreen.drawSparkles();
                return;

            case SPLASH_NARC_STATE_ID:
                drawSplash();
                return;

            default:
                GameScreen.drawScreen();
                return;
        }
    }

    /**
     * Enter into a State.
     * @param newState int
     * @param pageId int
     */
    static void enterState(int newState, int pageId) {
        Game.needsRedraw = true;
        pageCount = 0;
        state = newState;

        // A negative pageId is a direct row (-1 gives 0, -3 gives 2). A nonnegative one is matched
        // against pageIds after the state adds its pages.
        if (pageId < 0) {
            selectedIndex = -pageId - 1;
        }
        else {
            selectedIndex = 0;
        }

        titleId = -1;
        cursorId = -1;
        tickCount = 0;
        pageCount = 0;
        phase = 9876;
        frame = 0;
        Game.board.allocSprite(-1, -1, 0);
        scrollOffset = 0;
        scrollMax = 0;

        switch (state) {
            case LANGUAGE_STATE_ID:
                // only one language: pick it and skip the menu
                if (Game.enabledCount == 1) {
                	Game.setLanguage(Game.enabledIndices[0]);
                    Game.saveData[1] = Game.enabledIndices[0];
                    Game.saveRecords();
                    // The nested call fully sets up the sound state. The outer call then finishes
                    // its tail with the sound state's fields, which only re-clamps selectedIndex
                    // and reloads the cursor text.
                    enterState(SOUND_STATE_ID, 8 + Game.saveData[0]);
                    break;
                }

                // Every language row gets page id 0, so rows differ only by index, and a
                // nonnegative pageId of 0 always picks row 0.
                for (int idx = 0; idx < Game.enabledCount; idx ++) {
                    addPage(0);
                }

                Game.board.allocSprite(1, 2, -1);
                break;

            case SOUND_STATE_ID:
                // Loaded into slot 1 at the end of enterState.
                cursorId = 22;
                addPage(8);
                addPage(9);

                if (Game.enabledCount <= 1) {
                    Game.board.allocSprite(1, -1, -1);
                }
                else {
                    Game.board.allocSprite(1, 3, -1);
                }
                break;

            case CREDITS_PANE_STATE_ID:
                titleId = 19;
                layoutAt(31);
                // Adds four info-font lines of scroll room for the vendor, name and version lines
                // that drawItems draws after the text.
                scrollMax += (Game.fonts[INFO_FONT].getLineHeight() << 2);
                Game.board.allocSprite(36, 3, -1);
                break;

            case CONFIRM_STATE_ID:
                titleId = 36;
                layoutAt(199);
                Game.board.allocSprite(-1, 3, -1);
                break;

            case DEMO_MORE_STATE_ID:
                if (Game.fullGame) {
                    titleId = 44;
                    Game.board.allocSprite(7, 3, -1);
                    layoutAt(29);
                }
                else {
                    titleId = 45;
                    Game.board.allocSprite(9, 8, -1);
                    layoutAt(28);
                }
                break;

            case SPLASH_STATE_ID:
                Game.stopMusic();

                // Sprites 0 to 41 are released and the splash sprite loaded only if it is not
                // already present.
                if (Game.sprites[0] == null) {
                    for (int idx = 0; idx < 42; idx ++) {
                        Game.releaseSprite(idx);
                    }

                    Game.loadSprite(SPLASH_F);
                }

                if (Game.exitEnabled) {
                    if (Game.fullGame) {
                        Game.board.allocSprite(7, 2, -1);
                    }
                    else if (Game.menuLabel == null) {
                        Game.board.allocSprite(45, 2, -1);
                    }
                    else {
                        Game.board.allocSprite(-1, -1, -1);
                    }
                }
                else {
                    Game.board.allocSprite(-1, 2, -1);
                }
                break;

            case GET_MORE_STATE_ID:
                Game.stopMusic();
                stateStartTime = System.currentTimeMillis();
                
                if (Game.exitEnabled) {
                    Game.board.allocSprite(7, 2, -1);
                } else {
                    Game.board.allocSprite(-1, 2, -1);
                }

                if (Game.url == null) {
                    // Which text fills the pane depends on whether Game.url is set.
                    layoutAt(30);
                }
                else {
                    layoutAt(29);
                }
                break;

            case PAUSE_STATE_ID:
                cursorId = 25;
                addPage(8);
                addPage(9);
                Game.board.allocSprite(1, 3, -1);
                break;

            case SPLASH_NARC_STATE_ID:
                // Unlike SPLASH_STATE_ID, this always reloads the splash sprite and stamps its own
                // start time.
                for (int idx = 0; idx < 42; idx ++) {
                    Game.releaseSprite(idx);
                }

                Game.stopTrack();
                Game.loadSprite(SPLASH_F);
                Game.markTick();
                stateStartTime = System.currentTimeMillis();
                Game.needsRedraw = true;
                break;

            default:
            	GameScreen.dispatchState();
        }

        if (pageId >= 0) {
            // If no page matches, selectedIndex keeps the 0 set above.
            for (int idx = 0; idx < pageCount; idx ++) {
                if (pageIds[idx] == pageId) {
                    selectedIndex = idx;
                    break;
                }
            }
        }

        // With no pages, as in the text states, this sets selectedIndex to -1.
        if (selectedIndex >= pageCount) {
            selectedIndex = pageCount - 1;
        }

        if (cursorId != -1) {
	        // Cursor text is wrapped to the screen width minus 20 in font 1; cursorWidth receives
	        // its wrapped height in pixels.
	        cursorWidth = loadText(FONT_ITEMS, cursorId, 1,
	                               Game.screenWidth - 20);
        }
    }

    // ------------------------------------------------------
    // Draw methods
    // ------------------------------------------------------
    /**
     * Draws splash screen.
     */
    private static void drawSplash() {
        // Fills the screen white, centres the splash sprite and draws a notice at the top and a
        // web address above GameScreen2.iconY.
        graphics.setColor(0xFFFFFF);
        resetClip();
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        SpriteFrames.paintSprite(graphics, Game.sprites[SPLASH_F],
                                 originX, originY, 6 << 8);
        // Wraps to the full screen width and overwrites slot 0, so any pane text in that slot is
        // lost.
        addText(FONT_ITEMS, "(C)2009 Sample Studio, Inc.", 0, screenWidth, originX,
                3, 17);

        Game.fonts[0].drawText(graphics, "www.samplestudio.example", originX,
                               GameScreen2.iconY - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Adds a new page to this dialog box.
     * @param pageId int
     */
    static void addPage(int pageId) {
        // A full array silently ignores the extra page.
        if (pageCount == MAX_PAGES) {
            return;
        }

        pageIds[pageCount] = pageId;
        pageCount ++;
    }

    /**
     * Scrolls the text pane by four pixels while an up or down key is held.
     * The parameters are not used.
     * @param pageSize int
     * @param keyRepeat boolean
     * @param keyMinus int
     * @param keyPlus int
     */
    static void stepScroll(int pageSize, boolean keyRepeat, int keyMinus, int keyPlus) {
        if ((Game.stateTimer & 0x4004)!=0) {
            Game.needsRedraw = true;
            scrollOffset -= 4;
        }

        if ((Game.stateTimer & 0x100008)!=0) {
            Game.needsRedraw = true;
            scrollOffset += 4;
        }

        // Clamps scrollOffset to 0..scrollMax after both keys are applied.
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        if (scrollOffset > scrollMax) {
            scrollOffset = scrollMax;
        }
    }

    /**
     * @param height int
     * @param colOffset int
     * @param columnHeight int
     * @param width int
     */
    static void setLayout(int height, int colOffset, int columnHeight, int width) {
        // Must be called before layoutAt, since columnX becomes the wrap width and scrollHeight
        // the reserved visible height.
        rowX = 45;
        rowY = 71;
        columnX = columnHeight;
        scrollHeight = width;
    }

    /**
     *  Loads a given string into the first message slot and sets the scroll range.
     * @param stringId int
     */
    static void layoutAt(int stringId) {
        // Wraps the string in the info font to the pane width and sets the scroll range from the
        // pane height.
        setScrollMax(stringId, INFO_FONT, columnX, scrollHeight);
    }

    /**
     * @param msgid int
     * @param fontid int
     * @param width int
     * @param reserve int
     */
    static void setScrollMax(int msgid, int fontid, int width, int reserve) {
        // Scroll range is text height minus visible height. For example, 10 lines of 16 pixels is
        // 160; with scrollHeight 120 that gives 40, and with 200 it goes below zero and is floored
        // to 0.
        if ((scrollMax = loadText(FONT_ITEMS, msgid, fontid, width) - reserve) < 0) {
            scrollMax = 0;
        }
        scrollOffset = 0;
    }

    /**
     * Draws lines of text
     * @param changeTint boolean
     */
    static void drawItems(boolean changeTint) {
        // Background and title are drawn first, then drawing is clipped to the pane rows.
        GameScreen.drawBackground();
        drawTitle();
        graphics.setClip(0, rowY, screenWidth, scrollHeight);

        if (changeTint) {
            // Anchor 20 is TOP | LEFT in MIDP Graphics.
            drawText(FONT_ITEMS, rowX, rowY, screenWidth, scrollHeight, scrollOffset, 20);

            if (scrollMax > 0) {
                // The scrollbar is shown only when the text overflows the pane, at 8 pixels from
                // the right edge.
                drawScrollbar(screenWidth - 8, rowY, scrollHeight, false);
            }

        }
        else {
            // Text offset scrollOffset - scrollHeight starts the roll just below the pane at
            // offset 0, so it scrolls in from the bottom.
            int y = rowY + scrollHeight - scrollOffset;
            drawText(FONT_ITEMS, originX, rowY, screenWidth, scrollHeight, scrollOffset - scrollHeight, 17);

            if (state == CREDITS_PANE_STATE_ID) {
                // Places the vendor text three info-font lines below the end of the rolled text,
                // using slot 1's height to step past it.
                y = y + itemWidths[0] + Game.fonts[INFO_FONT].getLineHeight() * 3;
                addText(1, Game.vendor, INFO_FONT, columnX,
                        originX, y, 17);
                y += itemWidths[1];

                // Draws the app name, then the version, one info-font line apart.
                for (int version = 0; version <= 1; version ++) {
                    Game.fonts[INFO_FONT].drawText(graphics,
                                                   version == 0 ? Game.appName : Game.appVersion,
                                                   originX, y, 17);
                    y += Game.fonts[INFO_FONT].getLineHeight();
                }

                if (Game.fullGame) {
                    Game.fonts[INFO_FONT].drawText(graphics, "DEMO",
                                                   originX, y, 17);
                }
            }
        }
    }

    /**
     * Draws dialog title.
     */
    static void drawTitle() {
        if (titleId != -1) {
            // Game.menuLabel replaces titles 44 and 45 when set.
            if (Game.menuLabel != null && (titleId == 45 || titleId == 44)) {
                Game.fonts[FONT_YELLOW].drawText(graphics, Game.menuLabel,
                                   Game.offsetX, 4, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                Game.drawLocalizedWide(Game.fonts[FONT_YELLOW], graphics, titleId, Game.offsetX, 4,
                                   198, 17);
            }

            // MENU_TITLE adds string 13 beside the pane in the full game.
            if (Game.fullGame && titleId == MENU_TITLE) {
                Game.drawLocalized(Game.fonts[FONT_YELLOW], graphics, 13, rowX + columnX, rowY, 24);
            }
        }
    }

    /**
     * Draw a vertical scroll bar.
     * @param thumbPos int
     * @param thumbY int
     * @param length int
     * @param front boolean
     */
    static void drawScrollbar(int thumbPos, int thumbY, int length, boolean front) {
        int height;

        // Thumb height is length² / (scrollMax + length), capped at length. For example, length
        // 120 and scrollMax 40 give 14400 / 160 = 90.
        if ((height = length * length / (scrollMax + length)) > length) {
            height = length;
        }

        // The thumb moves over length - height pixels in proportion to scrollOffset. In the
        // example, offset 40 moves it 30 down. The scrollMax test avoids dividing by zero.
        int thumbTop = (scrollMax == 0)
                           ? thumbY : thumbY + (length - height) *
                           scrollOffset / scrollMax;
        resetClip();

        // The sprite style needs front set and sprite 5 loaded: it tiles the track, then paints
        // the ends.
        if (front && Game.sprites[5] != null) {
            graphics.setColor(0x507050);
            graphics.fillRect(thumbPos + 1, thumbTop + 1, 4, height);

            for (int idx = 0; idx < length; idx += Game.sprites[5].getWidth()) {
                Game.sprites[5].paint(graphics, thumbPos - 2, thumbY + idx, 1, 0);
            }

            Game.sprites[5].paint(graphics, thumbPos - 2, thumbY + 6, 0, 4096);
            Game.sprites[5].paint(graphics, thumbPos - 2, thumbY + length - 7, 2, 0);
        }
        else {
            // Black is used only when sprite 3 is missing and front is false; otherwise the bar is
            // white.
            if (Game.sprites[3] == null && !front) {
                graphics.setColor(COLOR_BLACK);
            }
            else {
                graphics.setColor(COLOR_WHITE);
            }

            graphics.drawRect(thumbPos, thumbY - 1, 6, length + 3);
            graphics.fillRect(thumbPos + 2, thumbTop + 1, 3, height);
        }
    }
   

    /**
     *  Draws a given string using specified parameters.
     * @param slot int
     * @param msgid int
     * @param fontid int
     * @param width int
     * @param x int
     * @param y int
     * @param anchor int
     */
    static void drawItem(int slot, int msgid, int fontid, int width, int x, int y, int anchor) {
        // Wraps the string into the slot, then draws it unclipped (width and height -1) from
        // offset 0.
        loadText(slot, msgid, fontid, width);
        drawText(slot, x, y, -1, -1, 0, anchor);
    }

    /**
     * @param slot int
     * @param text String
     * @param fontId int
     * @param width int
     * @param x int
     * @param y int
     * @param anchor int
     */
    private static void addText(int slot, String text, int fontId, int width,
                                int x, int y, int anchor) {
        // Like loadText, but encodes a runtime String instead of a string id, and draws at once
        // with anchor 17 (TOP | HCENTER).
        itemTexts[slot] = Game.fonts[fontId].encodeText(text);
        itemWidths[slot] = Game.fonts[fontId].wrapText(itemTexts[slot],
                width) * Game.fonts[fontId].getLineHeight();
        itemFonts[slot] = fontId;
        drawText(slot, x, y, -1, -1, 0, 17);
    }

    /**
     * @param slot int
     * @param stringId int
     * @param fontId int
     * @param width int
     * @return int
     */
    private static int loadText(int slot, int stringId, int fontId, int width) {
        // Returns the wrapped height: line count from wrapText times the font's line height.
        itemTexts[slot] = Game.loadText(Game.fonts[fontId], stringId);
        itemWidths[slot] = Game.fonts[fontId].wrapText(itemTexts[slot],
                width) * Game.fonts[fontId].getLineHeight();
        itemFonts[slot] = fontId;
        return itemWidths[slot];
    }

    /**
     * @param slot int
     * @param x int
     * @param y int
     * @param width int
     * @param height int
     * @param yOffset int
     * @param anchor int
     */
    private static void drawText(int slot, int x, int y, int width, int height,
                                int yOffset, int anchor) {
        // Draws with the font stored for the slot, so text always renders in the font it was
        // wrapped with.
        Game.fonts[itemFonts[slot]].drawBytes(graphics,
                itemTexts[slot], x, y, width, height, yOffset, anchor);
    }
 }
