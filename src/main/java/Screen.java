/*
 * Runs the front-end screens (locale choice, sound choice, scrolling text pages, splash and exit
 * screens) as a state machine keyed by screenType, with all state held in static fields.
 * showScreen switches state: it resets selection, scroll and hints, fills menuItems and lays out
 * any text. update runs each frame, reading Game's pressCount and touchActive bit masks to move
 * the selection and choose the next screen, and paint draws the current screenType. The
 * constructor must run first because it copies geometry from World and allocates menuItems, and
 * graphics must be set before paint. Text is laid out into one of three slots and later drawn from
 * the same slot; screen types not handled here go to Level.
 */
import javax.microedition.lcdui.Graphics;

public final class Screen
{

    public static Game game;
    public static Graphics graphics;
    public static int screenHeight;
    public static int screenWidth;
    public static int centerX;
    public static int centerY;
    /**
     * Item ids of the current screen, at most 16; selectedIndex indexes into this array, not into
     * the ids.
     */
    public static int[] menuItems;
    public static int screenId;
    public static int bottomTextId;
    public static int bottomTextY;
    public static int itemCount;
    public static int screenType;
    public static int selectedIndex;
    /**
     * Counts frames while any of the keys in 0x10400c stays held; it drives key repeat in update.
     */
    public static int tick;
    /**
     * Pixel scroll position, kept between 0 and scrollMax by scrollByKeys; the auto-scrolling
     * screens 3 and 4 let it run past scrollMax.
     */
    public static int scrollOffset;
    public static int scrollMax;
    public static int listY;
    /**
     * While non-zero, update skips key repeat and key stepping; showScreen resets it to 0.
     */
    public static int idle;
    /**
     * Milliseconds when a timed screen opened; screens 6, 7 and 9 compare it against a 5000 ms
     * limit.
     */
    public static long timestamp;
    public static boolean redrawPending;
    /**
     * Three layout slots: text bytes, laid-out height (line count times font height, despite the
     * name textWidths) and the font index used for that layout.
     */
    public static byte textData[][] = new byte[3][];
    public static int textWidths[] = new int[3];
    public static int fontIndexes[] = new int[3];
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;

    static
    {
        String[] keyLetters = new String[] { "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    }


    /**
     * Stores the game instance in the static field and copies World's screen size and centre.
     */
    public Screen(Game instance)
    {
        game = instance;

        screenWidth = World.screenWidth;
        screenHeight = World.screenHeight;

        centerX = World.halfWidth;
        centerY = World.halfHeight;

        // Fixed capacity of 16, matching the limit checked in addMenuItem.
        menuItems = new int[16];

    }

    public static void resetClip()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Per-frame input and logic step: key repeat, then key stepping, then touch regions, then the
     * handler for the current screenType, which may call showScreen.
     */
    public static void update()
    {
        tick++;

        // Releasing all of these keys restarts the count, so repeat only fires during one
        // continuous hold.
        if((Game.pressCount & 0x10400c) == 0) {
            tick = 0;
        }

        if(idle == 0) {
            // key repeat for held up/down keys
            if (tick >= 12) {
                // Every 12 held frames the key bits are copied into touchActive, so stepSelection
                // treats them as a fresh press; a 24-frame hold repeats at frames 12 and 24.
                if ((Game.pressCount & 0x4004) != 0) {
                    Game.touchActive |= 4;
                }

                if ((Game.pressCount & 0x100008) != 0) {
                    Game.touchActive |= 8;
                }
                tick = 0;
            }

            // Keys step without wrapping, so the selection stops at the first and last item.
            stepSelection(0x4004, 0x100008, false);
        }

        if((Game.touchActive & 0x4000000) != 0) {
            // Touch regions 1 and 2 step the selection with wrap-around, unlike the keys.
            if (Game.hoveredRegion == 1) {
                selectedIndex--;

                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }

                Game.needsRedraw = true;
            }

            if(Game.hoveredRegion == 2) {
                selectedIndex++;

                if(selectedIndex == itemCount) {
                    selectedIndex = 0;
                }
                Game.needsRedraw = true;
            }

            // Regions 3 to 15 select items 0 to 12 (region 5 selects index 2), and setting the
            // 0x20a00 bits lets the screen's confirm branch below act in this same frame.
            if(Game.hoveredRegion>=3 && Game.hoveredRegion<=15) {
                Game.needsRedraw = true;
                selectedIndex = Game.hoveredRegion-3;
                Game.touchActive|=0x20a00;
            }

        }

        switch(screenType) {

            case 0: // '\0'
                Level.updateMenu();

                if((Game.touchActive & 0x20a00) != 0) {
                    // Confirming a locale applies and saves it, then opens screen 1 with item id 8
                    // + settings[0], i.e. 8 or 9, preselecting the stored sound choice.
                    Game.setLocale(Game.localeIndices[selectedIndex]);
                    Game.settings[1] = Game.localeIndices[selectedIndex];
                    Game.saveSettings();
                    showScreen(1, 8 + Game.settings[0]);
                }

                if((Game.touchActive & 0x400) != 0) {
                    timestamp = System.currentTimeMillis();
                    showScreen(9, -1);
                    return;
                }

                break;
			
            case 1: // '\001'
                Level.updateMenu();
			
                if((Game.touchActive & 0x20a00) != 0) {
                    // Stores the chosen row (0 or 1), which finishSelection reads to turn sound
                    // off or on.
                    Game.settings[0] = selectedIndex;
                    Game.saveSettings();
                    finishSelection();
                    showScreen(2, -1);
                }

                if(Game.localeCount > 1 && (Game.touchActive & 0x400) != 0) {
                    if(Game.localeCount == 1) {
                        timestamp = System.currentTimeMillis();
                        showScreen(9, -1);
                        return;
                    } 

                    // A negative argument selects index -(arg)-1, so this returns to the row of
                    // the current locale.
                    int row = 0;
                    for(int i = 0; i < Game.localeCount; i++) {
                        if(Game.localeIndices[i] == Game.settings[1]) {
                            row = i;
                        }
                    }
                    // Current locale on row 2 gives -3, which showScreen turns back into
                    // selectedIndex 2.
                    showScreen(0, -row - 1);
                }

                break;
			
            case 3: // '\003'
                // Text scrolls up 2 pixels per frame; it ends once the offset passes scrollMax
                // plus twice menuHeight, because drawMenu draws the text starting one view height
                // lower.
                scrollOffset += 2;
                Game.needsRedraw = true;
			
                if((Game.touchActive & 0x400) != 0) {
                    showScreen(2, 19);
                }

                if(((Game.touchActive & 0x20a00) != 0 || scrollOffset >= scrollMax + (menuHeight<<1))) {
                    showScreen(4, 0);
                    return;
                }

                break;
			
            case 4: // '\004'
                scrollOffset += 2;
                Game.needsRedraw = true;
			
                if(((Game.touchActive & 0x400) != 0 || scrollOffset >= scrollMax + (menuHeight<<1))) {
                    showScreen(2, 19);
                    return;
                }
			
                break;
			
            case 5: // '\005'
                // Scrolls 4 pixels on every frame the keys are held, since touch is false and
                // pressCount is read; 16388 and 1048584 are the same masks (0x4004 and 0x100008)
                // used in update.
                scrollByKeys(4, false, 16388, 1048584);
			
                if((Game.touchActive & 0x20a00) != 0) {
                    // Confirm sets hasUrl, silences sound and calls pauseGame.
                    Game.hasUrl = true;
                    Game.stopAllSound();
                    game.pauseGame();
                }

                if((Game.touchActive & 0x400) != 0) {
                    showScreen(2, 45);
                    return;
                }
			
                break;
			
            case 6: // '\006'
                // Screen 6 calls pauseGame on its own once 5 seconds have passed since timestamp.
                if(System.currentTimeMillis() - timestamp > 5000L) {
                    game.pauseGame();
                }
			
                if((Game.touchActive & 0x20a00) != 0 && Game.exitEnabled && Game.label == null) {
                    Game.hasUrl = true;
                    game.pauseGame();
                }
			
                if((Game.touchActive & 0x400) != 0 && Game.label == null) {
                    game.pauseGame();
                    return;
                }
			
                break;
			
            case 7: // '\007'
                scrollByKeys(4, false, 16388, 1048584);
			
                // The timeout to screen 9 applies only when the text fits without scrolling
                // (scrollMax 0).
                if(scrollMax == 0 && System.currentTimeMillis() - timestamp > 5000L) {
                    showScreen(9, -1);
                }
			
                if((Game.touchActive & 0x20a00) != 0 && Game.exitEnabled) {
                    Game.hasUrl = true;
                    game.pauseGame();
                }
			
                if((Game.touchActive & 0x400) != 0)
                {
                    showScreen(9, -1);
                    return;
                }
			
                break;
			
            case 8: // '\b'
                Level.updateMenu();
			
                if((Game.touchActive & 0x20a00) != 0) {
                    // Row 0 restarts sound effect 0 and returns to screen 2 at item 20; the other
                    // row picks an end screen from fullVersion and exitEnabled.
                    if(selectedIndex == 0) {
                        Game.sfxPlaying = -1;
                        Game.startSfx(0);
                        showScreen(2, 20);
                    } else {
                        timestamp = System.currentTimeMillis();
                        
                        if(Game.fullVersion)
                            showScreen(7, -1);
                        else if(Game.exitEnabled)
                            showScreen(6, 45);
                        else
                            showScreen(9, -1);
                    }
                }

                if((Game.touchActive & 0x400) != 0) {
                    Game.sfxPlaying = -1;
                    Game.startSfx(0);
                    showScreen(2, 20);
                    return;
                }
                break;
			
            case 9: // '\t'
                try
                {
                    // Screen 9 waits 5 seconds, then calls pauseGame; any exception is ignored and
                    // the return skips all further handling.
                    if(System.currentTimeMillis() - timestamp > 5000L && game != null)
                        game.pauseGame();
                }
                catch(Exception exception) { }
                return;
			
            default:
                // Every other screenType is handled by Level.
                Level.update();
                break;
        }
    }

    public static void paint()
    {
        // A forced redraw draws only the background and text 11, then clears the flag and requests
        // a normal redraw for the next frame.
        if(Game.forceRedraw)
        {
            Level.drawBackground();
            Game.drawLocalized(Game.fonts[1], graphics, 11, centerX, 135, 17);
            Game.forceRedraw = false;
            Game.needsRedraw = true;
            World.skipPaint = true;
            Game.markTime();
        } else
        {
            switch(screenType)
            {
                default:
                    Level.paint();
                    return;
				
                case 3: // '\003'
                case 4: // '\004'
                    // Screens 3 and 4 draw centred text scrolling up from the bottom of the menu
                    // area.
                    drawMenu(false);
                    Level.drawForeground();
                    return;
				
                case 5: // '\005'
                    drawMenu(true);
                    Level.drawForeground();
                    return;
				
                case 6: // '\006'
                    drawSplash();
                    return;
				
                case 7: // '\007'
                    drawMenu(true);
                    Level.drawForeground();
                    return;
				
                case 9: // '\t'
                    drawSplash();
                    break;
            }
        }
    }

    // Moves the selection on newly pressed up/down keys, optionally wrapping around.
    private static void stepSelection(int up, int down, boolean wrap)
    {
        // With wrap off the index clamps: for 2 items at index 1, down gives 2, which is set back
        // to 1.
        if((Game.touchActive & up) != 0)
        {
            Game.needsRedraw = true;
            selectedIndex--;
            if(selectedIndex < 0)
                if(wrap)
                    selectedIndex = itemCount - 1;
                else
                    selectedIndex = 0;
        }
        if((Game.touchActive & down) != 0)
        {
            Game.needsRedraw = true;
            selectedIndex++;
            if(selectedIndex == itemCount)
                if(wrap)
                    selectedIndex = 0;
                else
                    selectedIndex = itemCount - 1;
        }
    }

    /**
     * A negative selected encodes a row as -(row)-1; a non-negative value is a menu item id looked
     * up after the items are added.
     */
    public static void showScreen(int screen, int selected)
    {
        Game.needsRedraw = true;
        itemCount = 0;
        screenType = screen;
        if(selected < 0)
            selectedIndex = -selected - 1;
        else
            selectedIndex = 0;
        screenId = -1;
        bottomTextId = -1;
        tick = 0;
        itemCount = 0;
        listY = 9876;
        idle = 0;
        Game.resetRegions();
        // Hints are cleared first so each screen sets only its own.
        Game.world.setHints(-1, -1, 0);
        resetScroll();

        switch(screenType)
        {
        case 0: // '\0'
            // With one locale the chooser is skipped: it is applied and screen 1 opens by
            // recursion, after which this call's trailing selection and layout steps run again on
            // the state the inner call left.
            if(Game.localeCount == 1)
            {
                Game.setLocale(Game.localeIndices[0]);
                Game.settings[1] = Game.localeIndices[0];
                Game.saveSettings();
                showScreen(1, 8 + Game.settings[0]);
            } else
            {
                // One entry per locale, so row i matches localeIndices[i].
                for(int i = 0; i < Game.localeCount; i++)
                    addMenuItem(0);

                Game.world.setHints(1, 2, -1);
            }
            break;
			
        case 1: // '\001'
            bottomTextId = 22;
            addMenuItem(8);
            addMenuItem(9);
			
            if(Game.localeCount <= 1) {
                Game.world.setHints(1, -1, -1);
            } else {
                Game.world.setHints(1, 3, -1);
            }

            break;
			
        case 3: // '\003'
            screenId = 19;
            loadTextBlock(31);
            // Adds four lines of font 3 so the vendor, name and version lines drawn after the text
            // in drawMenu also scroll into view.
            scrollMax += Game.fonts[3].getHeight() * 4;
            Game.world.setHints(36, 3, -1);
            break;
			
        case 4: // '\004'
            screenId = 36;			
            loadTextBlock(199);
            Game.world.setHints(-1, 3, -1);
            break;
			
        case 5: // '\005'
            if(Game.fullVersion)
            {
                screenId = 44;
                Game.world.setHints(7, 3, -1);
                loadTextBlock(29);
            } else
            {
                screenId = 45;
                Game.world.setHints(9, 8, -1);
                loadTextBlock(28);
            }
            break;
			
        case 6: // '\006'
            Game.stopSfx();
            // Sprite 0 is reloaded only when page 0 is not loaded, after unloading sprite slots 0
            // to 41.
            if(Game.pages[0] == null)
            {
                for(int i = 0; i < 42; i++)
                    Game.unloadSprite(i);

                Game.loadSprite(0);
            }
			
            if(Game.exitEnabled)
            {
                if(Game.fullVersion) {
                    Game.world.setHints(7, 2, -1);
                } else if(Game.label == null) {
                    Game.world.setHints(45, 2, -1);
                } else {
                    Game.world.setHints(-1, -1, -1);
                }
            } else
            {
                Game.world.setHints(-1, 2, -1);
            }
			
            break;
			
        case 7: // '\007'
            Game.stopSfx();
            timestamp = System.currentTimeMillis();
            if(Game.exitEnabled)
                Game.world.setHints(7, 2, -1);
            else
                Game.world.setHints(-1, 2, -1);
            if(Game.url != null)
                loadTextBlock(29);
            else
                loadTextBlock(30);
            break;
			
        case 8: // '\b'
            bottomTextId = 25;
            addMenuItem(8);
            addMenuItem(9);
            Game.world.setHints(1, 3, -1);
            break;
			
        case 9: // '\t'
            // The final screen always frees sprite slots 0 to 41 and stops all sound before
            // loading sprite 0 for the splash.
            for(int i = 0; i < 42; i++)
                Game.unloadSprite(i);

            Game.stopAllSound();
            Game.loadSprite(0);
            Game.markTime();
            timestamp = System.currentTimeMillis();
            Game.needsRedraw = true;
            break;

        default:
            Level.enterScreen();
            break;
        }
        // Finds the row holding the requested id; if none matches, selectedIndex stays 0.
        if(selected >= 0)
        {
            for(int i = 0; i < itemCount; i++)
                if(menuItems[i] == selected)
                {
                    selectedIndex = i;
                    break;
                }

        }
        // Keeps the index inside the list; with no items it becomes -1.
        if(selectedIndex >= itemCount)
            selectedIndex = itemCount - 1;
        if(bottomTextId != -1)
            bottomTextY = layoutText(0, bottomTextId, 1, Game.screenWidth - 20);
    }

    private static void drawSplash()
    {
        graphics.setColor(0xffffff);
        resetClip();
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        Sprites.drawImage(graphics, Game.pages[0], centerX, centerY + 0, 1536);
        drawStringItem(0, "(C)2009 Sample Studio Ltd.", 0, screenWidth, centerX, 3, 17);
        Game.fonts[0].drawString(graphics, "www.studio.example", centerX, World.hintY - 2, 33);
    }

    /**
     * Ids beyond the 16th are dropped without notice.
     */
    public static void addMenuItem(int id)
    {
        if(itemCount == 16)
        {
            return;
        } else
        {
            menuItems[itemCount] = id;
            itemCount++;
            return;
        }
    }

    private static void resetScroll()
    {
        scrollOffset = 0;
        scrollMax = 0;
    }

    /**
     * Scrolls the text view from touch drags and the given up/down masks, then clamps scrollOffset
     * to 0..scrollMax.
     */
    public static void scrollByKeys(int step, boolean touch, int upMask, int downMask)
    {
        if((Game.pressCount & 0x4000000) != 0 && Game.hoveredRegion == 0)
        {
            // A drag in region 0 maps hoverRatio onto the range: scrollMax 460 and ratio 115 give
            // 460*115/230-10 = 220.
            scrollOffset = scrollMax * Game.hoverRatio / 230 - 10;
            Game.needsRedraw = true;
        }
        // touch true reads touchActive, once per press; false reads pressCount, every frame the
        // key is held.
        if(touch)
        {
            if((Game.touchActive & upMask) != 0)
            {
                Game.needsRedraw = true;
                scrollOffset -= step;
            }
            if((Game.touchActive & downMask) != 0)
            {
                Game.needsRedraw = true;
                scrollOffset += step;
            }
        } else
        {
            if((Game.pressCount & upMask) != 0)
            {
                Game.needsRedraw = true;
                scrollOffset -= step;
            }
            if((Game.pressCount & downMask) != 0)
            {
                Game.needsRedraw = true;
                scrollOffset += step;
            }
        }
        if(scrollOffset < 0)
            scrollOffset = 0;
        if(scrollOffset > scrollMax)
            scrollOffset = scrollMax;
    }

    /**
     * Must be called before loadTextBlock or drawMenu, which read these bounds.
     */
    public static void setMenuBounds(int x, int y, int w, int h)
    {
        menuX = x;
        menuY = y;
        menuWidth = w;
        menuHeight = h;
    }

    public static void loadTextBlock(int id)
    {
        // Lays out text id in slot 0 with font 3 at menuWidth, then adds touch region 0 along the
        // right edge, from screenWidth-60 to screenWidth-2, used for drag scrolling.
        setScrollRange(id, 3, menuWidth, menuHeight);
        Game.addRegion(0, screenWidth - 60, menuY, screenWidth - 2, menuHeight);
    }

    public static void setScrollRange(int id, int font, int width, int height)
    {
        // Scroll range is text height minus visible height: 300 pixels of text in a 200-pixel view
        // gives 100; shorter text gives 0.
        scrollMax = layoutText(0, id, font, width) - height;
        if(scrollMax < 0)
            scrollMax = 0;
        scrollOffset = 0;
    }

    public static void drawMenu(boolean useBgColor)
    {
        Level.drawBackground();
        drawTitle();
        // Drawing is clipped to the menu area so scrolled text does not cover the title.
        graphics.setClip(0, menuY, screenWidth, menuHeight);
        if(useBgColor)
        {
            drawLayout(0, menuX, menuY, screenWidth, menuHeight, scrollOffset, 20);
            if(scrollMax > 0)
                drawScrollbar(screenWidth - 8, menuY, menuHeight, false);
        } else
        {
            // textY follows the bottom of the slot-0 text on screen, so the extra lines below it
            // scroll along with it.
            int textY = menuY + menuHeight;
            textY -= scrollOffset;
            // An offset of scrollOffset-menuHeight starts the text one view height below the top,
            // so it rises in from the bottom.
            drawLayout(0, centerX, menuY, screenWidth, menuHeight, scrollOffset - menuHeight, 17);
            if(screenType == 3)
            {
                textY += textWidths[0];
                textY += Game.fonts[3].getHeight() * 3;
                // The vendor string is laid out in slot 1 so slot 0 text stays intact; its height
                // then moves textY down.
                drawStringItem(1, Game.vendor, 3, menuWidth, centerX, textY, 17);
                textY += textWidths[1];
                Game.fonts[3].drawString(graphics, Game.appName, centerX, textY, 17);
                textY += Game.fonts[3].getHeight();
                Game.fonts[3].drawString(graphics, Game.versionString, centerX, textY, 17);
                if(Game.fullVersion)
                {
                    textY += Game.fonts[3].getHeight();
                    Game.fonts[3].drawString(graphics, "DEMO", centerX, textY, 17);
                }
            }
        }
    }

    public static void drawTitle()
    {
        // For screens 44 and 45 a non-null Game.label replaces the localized title.
        if(screenId != -1)
            if(Game.label == null || screenId != 45 && screenId != 44)
                Game.drawLocalizedAt(Game.fonts[1], graphics, screenId, Game.offsetX, 4, 300, 17);
            else
                Game.fonts[1].drawString(graphics, Game.label, Game.offsetX, 4, 17);
        if(Game.fullVersion && screenId == 14)
            Game.drawLocalized(Game.fonts[1], graphics, 13, menuX + menuWidth, menuY, 24);
    }

    public static void drawScrollbar(int x, int y, int h, boolean solid)
    {
        // Thumb height is h*h/(scrollMax+h): h 200 and scrollMax 200 give 100.
        int thumbHeight = h * h / (scrollMax + h);
        if(thumbHeight > h)
            thumbHeight = h;
        int thumbY;
        // Avoids dividing by zero; otherwise offset 100 of 200 with that thumb puts it at y+50.
        if(scrollMax == 0)
            thumbY = y;
        else
            thumbY = y + (h - thumbHeight) * scrollOffset / scrollMax;
        resetClip();
        if(solid && Game.pages[5] != null)
        {
            graphics.setColor(0x507050);
            graphics.fillRect(x + 1, thumbY + 1, 4, thumbHeight);
            for(int offset = 0; offset < h; offset += Game.pages[5].getFrameHeight())
                Game.pages[5].drawFrame(graphics, x - 2, y + offset, 1, 0);

            Game.pages[5].drawFrame(graphics, x - 2, y + 6, 0, 4096);
            Game.pages[5].drawFrame(graphics, x - 2, (y + h) - 7, 2, 0);
            return;
        }
        // Outline style is black only when page 3 is missing and solid is false, otherwise white.
        if(Game.pages[3] == null && !solid)
            graphics.setColor(0);
        else
            graphics.setColor(0xffffff);
        graphics.drawRect(x, y - 1, 6, h + 3);
        graphics.fillRect(x + 2, thumbY + 1, 3, thumbHeight);
    }

    public static void drawTextItem(int slot, int id, int font, int width, int x, int y, int anchor)
    {
        // Lays out and draws at once; -1 width and height are passed to drawText for the box.
        layoutText(slot, id, font, width);
        drawLayout(slot, x, y, -1, -1, 0, anchor);
    }

    private static void drawStringItem(int slot, String text, int font, int width, int x, int y, int anchor)
    {
        layoutString(slot, text, font, width);
        drawLayout(slot, x, y, -1, -1, 0, anchor);
    }

    private static int layoutText(int slot, int id, int font, int width)
    {
        // Returns the laid-out pixel height: line count at this width times the font height.
        textData[slot] = Game.getText(Game.fonts[font], id);
        textWidths[slot] = Game.fonts[font].countLines(textData[slot], width) * Game.fonts[font].getHeight();
        fontIndexes[slot] = font;
        return textWidths[slot];
    }

    private static int layoutString(int slot, String text, int font, int width)
    {
        textData[slot] = Game.fonts[font].toBytes(text);
        textWidths[slot] = Game.fonts[font].countLines(textData[slot], width) * Game.fonts[font].getHeight();
        fontIndexes[slot] = font;
        return textWidths[slot];
    }

    private static void drawLayout(int slot, int x, int y, int w, int h, int offset, int anchor)
    {
        // Draws with the font recorded at layout time, so a slot must be laid out before it is
        // drawn.
        Game.fonts[fontIndexes[slot]].drawText(graphics, textData[slot], x, y, w, h, offset, anchor);
    }

    private static void finishSelection()
    {
        // Setting 0 turns sound off and stops it; any other value turns it on and starts effect 0
        // unless the game is paused.
        if(Game.settings[0] == 0)
        {
            Game.setSoundEnabled(false);
            Game.stopAllSound();
        } else
        {
            Game.setSoundEnabled(true);
            if(!Game.paused)
                Game.startSfx(0);
        }
    }


}
