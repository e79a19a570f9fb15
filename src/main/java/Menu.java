/*
 * Runs the front-end menus as a state machine over static fields. update reads GameController key
 * bits each tick and switches on state. enterState resets the shared fields and builds the new
 * state's rows, soft keys and text, and draw paints the current state. States 0, 1 and 8 are item
 * lists, 3 to 5 and 7 are scrolling text panels, 6 and 9 show a title screen that exits after five
 * seconds, and any other state is handed to GameScreen. Wrapped text lives in three slots filled
 * by loadText or loadTextString and painted by drawTextBuffer.
 */
import javax.microedition.lcdui.Graphics;

public class Menu
{
    static GameController game;
    static Graphics graphics;
    static int width;
    static int height;
    static int centerX;
    static int centerY;
    /**
     * Entry values of the current menu's rows. Only the first itemCount are valid, and
     * selection indexes into them.
     */
    static int[] items;
    static int labelId;
    static int textId;
    static int textHeight;
    static int itemCount;
    /**
     * Current menu state; update, enterState and draw switch on it, and values not handled here
     * fall through to GameScreen.
     */
    public static int state;
    /**
     * Row index into items; enterState clamps it to itemCount - 1, which is -1 when a state adds
     * no rows.
     */
    static int selection;
    /**
     * Ticks that up or down has been held; update clears it whenever none of those keys is down.
     */
    static int tickCount;
    /**
     * Pixel scroll of the current text panel, kept within 0 to scrollMax by handleScrollKeys,
     * though states 3 and 4 advance it beyond scrollMax.
     */
    static int scrollOffset;
    static int scrollMax;
    static int listY;
    /**
     * Selection movement and key repeat in update run only while this is 0; enterState clears it.
     */
    static int confirmTimer;
    /**
     * Time in ms when a timed screen began; states 6, 7 and 9 compare against it for their
     * five-second limits.
     */
    static long startTime;
    static boolean ready;
    /**
     * Three text slots, each holding the encoded wrapped text, its height in pixels and the font
     * layout index used to load it; loadText and loadTextString fill all three arrays together.
     */
    static byte textBuffers[][] = new byte[3][];
    static int textLengths[] = new int[3];
    static int textTypes[] = new int[3];
    /**
     * Box of the scrolling text panel set by setPanel; loadTextBlock wraps to panelWidth and
     * subtracts panelHeight to get scrollMax.
     */
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    /**
     * Entry i lists the letters for keypad digit i, ending with the digit itself.
     */
    static String keypadLetters[] = {
        "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    /**
     * Copies the canvas metrics into the static fields and sizes items to 16, the cap that addItem
     * enforces.
     */
    Menu(GameController gc)
    {
        game = gc;
        width = GameCanvas.width;
        height = GameCanvas.height;
        centerX = GameCanvas.centerX;
        centerY = GameCanvas.centerY;
        items = new int[16];
    }

    static void resetClip()
    {
        // Clip back to the whole screen, used by drawTitle and drawScrollbar after clipped panel
        // drawing.
        graphics.setClip(0, 0, width, height);
    }

    static void update()
    {
        tickCount++;
        // 0x10400c is the union of the up mask 0x4004 and the down mask 0x100008, so the hold
        // counter restarts as soon as all of them are released.
        if((GameController.keysDown & 0x10400c) == 0)
            tickCount = 0;
        if(confirmTimer == 0)
        {
            // held up/down keys repeat every 12 ticks
            if(tickCount >= 12)
            {
                // Bits 4 and 8 lie inside the up and down masks, so the injected presses move the
                // selection like fresh ones; holding down for 12 ticks sets bit 8 and moves one
                // row.
                if((GameController.keysDown & 0x4004) != 0)
                    GameController.keysPressed |= 4;
                if((GameController.keysDown & 0x100008) != 0)
                    GameController.keysPressed |= 8;
                tickCount = 0;
            }
            // 16388 and 1048584 are 0x4004 and 0x100008, and wrap is false, so the list stops at
            // its ends.
            moveSelection(16388, 1048584, false);
        }
        switch(state)
        {
        case 0:
            GameScreen.tickTimer();
            if((GameController.keysPressed & 0x20a00) != 0)
            {
                // The chosen row maps to a language id, which is applied and saved before moving
                // to the sound menu with target 8 + saveData[0], so the stored sound choice is
                // preselected: saveData[0] of 1 finds entry 9, row 1.
                game.setLanguage(GameController.languageIds[selection]);
                GameController.saveData[1] = GameController.languageIds[selection];
                GameController.saveData();
                enterState(1, 8 + GameController.saveData[0]);
            }
            if((GameController.keysPressed & 0x400) != 0)
            {
                // Back from the language menu opens the state 9 screen, which exits five seconds
                // later.
                startTime = System.currentTimeMillis();
                enterState(9, -1);
            }
            break;

        case 1:
            GameScreen.tickTimer();
            if((GameController.keysPressed & 0x20a00) != 0)
            {
                // The selection is stored before applySoundSetting reads saveData[0]: 0 turns sound
                // off, anything else turns it on.
                GameController.saveData[0] = selection;
                GameController.saveData();
                applySoundSetting();
                enterState(2, -1);
            }
            if(GameController.unlockedCount > 1 && (GameController.keysPressed & 0x400) != 0)
                if(GameController.unlockedCount == 1)
                {
                    startTime = System.currentTimeMillis();
                    enterState(9, -1);
                } else
                {
                    // Selection becomes the row of saveData[1] through the -target - 1 rule in
                    // enterState.
                    enterState(0, -languageRow() - 1);
                }
            break;

        case 8:
            GameScreen.tickTimer();
            if((GameController.keysPressed & 0x20a00) != 0)
            {
                // Row 0 starts music and hands over to state 2 with target id 20; row 1 sets
                // startTime and leaves through state 7, 6 or 9 depending on dem and exitEnabled.
                if(selection == 0)
                {
                    GameController.startMusic(0);
                    enterState(2, 20);
                } else
                {
                    startTime = System.currentTimeMillis();
                    if(GameController.dem)
                        enterState(7, -1);
                    else
                    if(GameController.exitEnabled)
                        enterState(6, 45);
                    else
                        enterState(9, -1);
                }
            }
            // Back behaves like choosing row 0.
            if((GameController.keysPressed & 0x400) != 0)
            {
                GameController.startMusic(0);
                enterState(2, 20);
            }
            break;

        case 6:
            // Exits after five seconds without input; confirm exits early only when exitEnabled is
            // set and labelText is null, and then sets hasUrl first.
            if(System.currentTimeMillis() - startTime > 5000L)
                game.exitGame();
            if((GameController.keysPressed & 0x20a00) != 0 && GameController.exitEnabled && GameController.labelText == null)
            {
                GameController.hasUrl = true;
                game.exitGame();
            }
            if((GameController.keysPressed & 0x400) != 0 && GameController.labelText == null)
                game.exitGame();
            break;

        case 9:
            if(System.currentTimeMillis() - startTime > 5000L)
                game.exitGame();
            break;

        case 3:
            // Credits advance 2 px per tick. draw passes scrollOffset - panelHeight as the scroll,
            // so the run covers scrollMax plus two panel heights: with scrollMax 40 and
            // panelHeight 80 it ends at offset 200, after 100 ticks. Confirm or reaching the end
            // moves on to state 4.
            scrollOffset += 2;
            GameController.needsRedraw = true;
            if((GameController.keysPressed & 0x400) != 0)
                enterState(2, 19);
            if((GameController.keysPressed & 0x20a00) != 0 || scrollOffset >= scrollMax + (panelHeight << 1))
                enterState(4, 0);
            break;

        case 4:
            // Same automatic scroll with a second text; back or the end returns to state 2 with
            // target id 19.
            scrollOffset += 2;
            GameController.needsRedraw = true;
            if((GameController.keysPressed & 0x400) != 0 || scrollOffset >= scrollMax + (panelHeight << 1))
                enterState(2, 19);
            break;

        case 5:
            // Scrolls 4 px per tick while up or down is held, clamped to 0..scrollMax.
            handleScrollKeys(4, false, 16388, 1048584);
            if((GameController.keysPressed & 0x20a00) != 0)
            {
                // Confirm sets hasUrl, calls resetMusic and exits; back returns to state 2
                // targeting id 45.
                GameController.hasUrl = true;
                GameController.resetMusic();
                game.exitGame();
            }
            if((GameController.keysPressed & 0x400) != 0)
                enterState(2, 45);
            break;

        case 7:
            handleScrollKeys(4, false, 16388, 1048584);
            // After five seconds, or on back, state 7 gives way to state 9, which exits five
            // seconds after that; confirm exits at once only with exitEnabled.
            if(System.currentTimeMillis() - startTime > 5000L)
                enterState(9, -1);
            if((GameController.keysPressed & 0x20a00) != 0 && GameController.exitEnabled)
            {
                GameController.hasUrl = true;
                game.exitGame();
            }
            if((GameController.keysPressed & 0x400) != 0)
                enterState(9, -1);
            break;

        default:
            // Every state not listed here, including 2, is driven by GameScreen.
            GameScreen.handleKey();
            break;
        }
    }

    static void draw()
    {
        // A resize frame repaints only the background and a localized message, clears the flag,
        // requests another redraw and sets GameCanvas.skip, then returns so no state is drawn this
        // frame.
        if(GameController.resize)
        {
            GameScreen.drawBackground();
            GameController.drawLocalized(GameController.screenLayouts[1], graphics, 11, centerX, 135, 17);
            GameController.resize = false;
            GameController.needsRedraw = true;
            GameCanvas.skip = true;
            GameController.markFrameTime();
            return;
        }
        switch(state)
        {
        case 6:
            drawTitle();
            break;

        case 9:
            drawTitle();
            break;

        case 3:
        case 4:
            // States 3 and 4 draw centred credits without a scrollbar; 5 and 7 draw top-aligned
            // text with a scrollbar when there is anything to scroll.
            drawScrollPanel(false);
            GameScreen.drawParticles();
            break;

        case 5:
        case 7:
            drawScrollPanel(true);
            GameScreen.drawParticles();
            break;

        default:
            GameScreen.render();
            break;
        }
    }

    /**
     * With wrap false the selection stops at 0 and itemCount - 1. Both masks are applied in
     * turn within one call.
     */
    static void moveSelection(int upMask, int downMask, boolean wrap)
    {
        if((GameController.keysPressed & upMask) != 0)
        {
            GameController.needsRedraw = true;
            // Example with wrap false and itemCount 2: up at row 0 gives -1, then 0; down at row 1
            // gives 2, then 1.
            if(--selection < 0)
                if(wrap)
                    selection = itemCount - 1;
                else
                    selection = 0;
        }
        if((GameController.keysPressed & downMask) != 0)
        {
            GameController.needsRedraw = true;
            // The == test assumes selection is already below itemCount when a down press arrives.
            if(++selection == itemCount)
                if(wrap)
                    selection = 0;
                else
                    selection = itemCount - 1;
        }
    }

    /**
     * Switches to targetState and rebuilds its rows, label, text and soft keys. A negative
     * targetId picks row -targetId - 1 directly (-1 gives row 0, -3 gives row 2); a non-negative
     * one is an entry value looked up in items after the rows are added, falling back to row 0.
     */
    static void enterState(int targetState, int targetId)
    {
        GameController.needsRedraw = true;
        itemCount = 0;
        state = targetState;
        if(targetId < 0)
            selection = -targetId - 1;
        else
            selection = 0;
        labelId = -1;
        textId = -1;
        tickCount = 0;
        itemCount = 0;
        listY = 9876;
        confirmTimer = 0;
        GameController.initHook();
        GameController.canvas.setSoftKeys(-1, -1, 0);
        // Clearing scroll here means states that load text further down start at the top.
        resetScroll();
        switch(state)
        {
        case 0:
            // With one unlocked language the menu is skipped: that language is applied and saved
            // and the call recurses into state 1, after which this outer call finishes its
            // trailing steps on the state 1 rows.
            if(GameController.unlockedCount == 1)
            {
                game.setLanguage(GameController.languageIds[0]);
                GameController.saveData[1] = GameController.languageIds[0];
                GameController.saveData();
                enterState(1, 8 + GameController.saveData[0]);
            } else
            {
                // Every row carries entry 0, so rows differ only by their index into languageIds.
                for(int i = 0; i < GameController.unlockedCount; i++)
                    addItem(0);

                GameController.canvas.setSoftKeys(1, 2, -1);
            }
            break;

        case 8:
            textId = 25;
            // Entries 8 and 9 let a non-negative targetId of 8 or 9 preselect row 0 or 1.
            addItem(8);
            addItem(9);
            GameController.canvas.setSoftKeys(1, 3, -1);
            break;

        case 1:
            textId = 22;
            addItem(8);
            addItem(9);
            if(GameController.unlockedCount <= 1)
                GameController.canvas.setSoftKeys(1, -1, -1);
            else
                GameController.canvas.setSoftKeys(1, 3, -1);
            break;

        case 9:
            // Unloads sprites 0 to 41 and reloads only sprite 0, the image drawTitle paints, then
            // restarts the five-second clock.
            for(int i = 0; i < 42; i++)
                GameController.unloadSprite(i);

            GameController.resetMusic();
            GameController.loadSprite(0);
            GameController.markFrameTime();
            startTime = System.currentTimeMillis();
            GameController.needsRedraw = true;
            break;

        case 3:
            labelId = 19;
            loadTextBlock(31);
            // Extends the scroll by four line heights so the run also covers the lines
            // drawScrollPanel appends below the text in state 3.
            scrollMax += GameController.screenLayouts[3].getLineHeight() * 4;
            GameController.canvas.setSoftKeys(36, 3, -1);
            break;

        case 4:
            labelId = 36;
            loadTextBlock(199);
            GameController.canvas.setSoftKeys(-1, 3, -1);
            break;

        case 5:
            if(GameController.dem)
            {
                labelId = 44;
                GameController.canvas.setSoftKeys(7, 3, -1);
                loadTextBlock(29);
            } else
            {
                labelId = 45;
                GameController.canvas.setSoftKeys(9, 8, -1);
                loadTextBlock(28);
            }
            break;

        case 6:
            GameController.stopMusic();
            // Sprites are unloaded and sprite 0 reloaded only when sprite 0 is missing.
            if(GameController.spriteFrames[0] == null)
            {
                for(int i = 0; i < 42; i++)
                    GameController.unloadSprite(i);

                GameController.loadSprite(0);
            }
            // Soft keys follow exitEnabled, dem and labelText, matching the conditions under which
            // update lets confirm exit state 6.
            if(GameController.exitEnabled)
                if(GameController.dem)
                    GameController.canvas.setSoftKeys(7, 2, -1);
                else
                if(GameController.labelText == null)
                    GameController.canvas.setSoftKeys(45, 2, -1);
                else
                    GameController.canvas.setSoftKeys(-1, -1, -1);
            else
                GameController.canvas.setSoftKeys(-1, 2, -1);
            break;

        case 7:
            GameController.stopMusic();
            startTime = System.currentTimeMillis();
            if(GameController.exitEnabled)
                GameController.canvas.setSoftKeys(7, 2, -1);
            else
                GameController.canvas.setSoftKeys(-1, 2, -1);
            // Text 29 is used when a url is set, 30 otherwise.
            if(GameController.url == null)
                loadTextBlock(30);
            else
                loadTextBlock(29);
            break;

        default:
            GameScreen.enterState();
            break;
        }
        if(targetId >= 0)
        {
            // First row whose entry equals targetId wins; with no match selection stays 0.
            for(int i = 0; i < itemCount; i++)
            {
                if(items[i] != targetId)
                    continue;
                selection = i;
                break;
            }

        }
        // Clamps for states with fewer rows than the requested index; with no rows this yields -1.
        if(selection >= itemCount)
            selection = itemCount - 1;
        // The heading text wraps to 20 px less than the screen width, and its pixel height is kept
        // in textHeight.
        if(textId != -1)
            textHeight = loadText(0, textId, 1, GameController.screenWidth - 20);
    }

    /**
     * Paints a white screen, sprite 0 centred, a notice line at the top through text slot 0 and a
     * second string just above GameCanvas.barY.
     */
    static void drawTitle()
    {
        graphics.setColor(0xffffff);
        resetClip();
        graphics.fillRect(0, 0, width, height);
        AnimSprite.paintSprite(graphics, GameController.spriteFrames[0], centerX, centerY, 1536);
        drawStringAt(0, "(C)2009 Sample Studio", 0, width, centerX, 3, 17);
        GameController.screenLayouts[0].drawString(graphics, "www.sample-studio.example", centerX, GameCanvas.barY - 2, 33);
    }

    // The language menu row whose language id is saveData[1]; row 0 when none is.
    static int languageRow()
    {
        int row = 0;
        for(int i = 0; i < GameController.unlockedCount; i++)
            if(GameController.languageIds[i] == GameController.saveData[1])
                row = i;
        return row;
    }

    static void addItem(int entry)
    {
        // A full list ignores further rows instead of writing past the 16-element array.
        if(itemCount == 16)
            return;
        items[itemCount] = entry;
        itemCount++;
    }

    static void resetScroll()
    {
        scrollOffset = 0;
        scrollMax = 0;
    }

    /**
     * Moves scrollOffset by step per call: with useResume it reacts only to newly pressed keys,
     * otherwise to held keys, so holding scrolls continuously. Up and down together cancel out,
     * and the result is clamped to 0..scrollMax.
     */
    static void handleScrollKeys(int step, boolean useResume, int upMask, int downMask)
    {
        if(useResume)
        {
            if((GameController.keysPressed & upMask) != 0)
            {
                GameController.needsRedraw = true;
                scrollOffset -= step;
            }
            if((GameController.keysPressed & downMask) != 0)
            {
                GameController.needsRedraw = true;
                scrollOffset += step;
            }
        } else
        {
            if((GameController.keysDown & upMask) != 0)
            {
                GameController.needsRedraw = true;
                scrollOffset -= step;
            }
            if((GameController.keysDown & downMask) != 0)
            {
                GameController.needsRedraw = true;
                scrollOffset += step;
            }
        }
        if(scrollOffset < 0)
            scrollOffset = 0;
        if(scrollOffset > scrollMax)
            scrollOffset = scrollMax;
    }

    static void setPanel(int x, int y, int w, int h)
    {
        panelX = x;
        panelY = y;
        panelWidth = w;
        panelHeight = h;
    }

    /**
     * Wraps the text into slot 0 with font 3 at the panel width, sets scrollMax from it, then
     * calls GameController.drawRegion with the right-hand area from width - 45 and the panel's y
     * and height.
     */
    static void loadTextBlock(int textId)
    {
        setScrollLimit(textId, 3, panelWidth, panelHeight);
        GameController.drawRegion(0, width - 45, panelY, width - 2, panelHeight);
    }

    static void setScrollLimit(int textId, int fontIndex, int maxWidth, int extraHeight)
    {
        // scrollMax is how far the text is taller than extraHeight: 10 lines of 12 px (120 px) in
        // an 80 px panel give 40, and text shorter than the panel gives 0.
        scrollMax = loadText(0, textId, fontIndex, maxWidth) - extraHeight;
        if(scrollMax < 0)
            scrollMax = 0;
        scrollOffset = 0;
    }

    static void drawScrollPanel(boolean lineMode)
    {
        // Background and label are drawn before the clip is narrowed to the panel rows for the
        // text.
        GameScreen.drawBackground();
        drawLabel();
        graphics.setClip(0, panelY, width, panelHeight);
        if(lineMode)
        {
            // Line mode puts the text top-left at panelX and scrolls it by scrollOffset directly.
            drawTextBuffer(0, panelX, panelY, width, panelHeight, scrollOffset, 20);
            if(scrollMax > 0)
                drawScrollbar(width - 8, panelY, panelHeight, false);
        } else
        {
            // y is panelY minus the scroll passed to drawTextBuffer below, and then steps past the
            // main text's height and three line heights to place the extra state 3 lines.
            int y = (panelY + panelHeight) - scrollOffset;
            drawTextBuffer(0, centerX, panelY, width, panelHeight, scrollOffset - panelHeight, 17);
            if(state == 3)
            {
                // further lines scroll in below the main text
                y += textLengths[0];
                y += GameController.screenLayouts[3].getLineHeight() * 3;
                // Slot 1 holds the wrapped vendor text so slot 0 keeps the main text; its height
                // in textLengths[1] advances y.
                drawStringAt(1, GameController.vendor, 3, panelWidth, centerX, y, 17);
                y += textLengths[1];
                GameController.screenLayouts[3].drawString(graphics, GameController.name, centerX, y, 17);
                y += GameController.screenLayouts[3].getLineHeight();
                GameController.screenLayouts[3].drawString(graphics, GameController.version, centerX, y, 17);
                if(GameController.dem)
                {
                    y += GameController.screenLayouts[3].getLineHeight();
                    GameController.screenLayouts[3].drawString(graphics, "DEMO", centerX, y, 17);
                }
            }
        }
    }

    static void drawLabel()
    {
        // Labels 44 and 45 show labelText instead of the localized text when it is set; with dem
        // on and label 14, another localized item is anchored at the panel's top-right corner.
        if(labelId != -1)
            if(GameController.labelText != null && (labelId == 45 || labelId == 44))
                GameController.screenLayouts[1].drawString(graphics, GameController.labelText, GameController.centerX, 4, 17);
            else
                GameController.drawLocalizedEx(GameController.screenLayouts[1], graphics, labelId, GameController.centerX, 4, 198, 17);
        if(GameController.dem && labelId == 14)
            GameController.drawLocalized(GameController.screenLayouts[1], graphics, 13, panelX + panelWidth, panelY, 24);
    }

    static void drawScrollbar(int x, int y, int height, boolean useSprites)
    {
        // Bar length is proportional to the visible share: height 80 and scrollMax 40 give 6400 /
        // 120 = 53 px, and at offset 40 the bar sits 27 px down. scrollMax 0 gives a full-height
        // bar at y and avoids dividing by zero.
        int barHeight = height * height / (scrollMax + height);
        if(barHeight > height)
            barHeight = height;
        int barY;
        if(scrollMax == 0)
            barY = y;
        else
            barY = y + ((height - barHeight) * scrollOffset) / scrollMax;
        resetClip();
        if(useSprites && GameController.spriteFrames[5] != null)
        {
            graphics.setColor(0x507050);
            graphics.fillRect(x + 1, barY + 1, 4, barHeight);
            for(int i = 0; i < height; i += GameController.spriteFrames[5].getHeight())
                GameController.spriteFrames[5].paintAt(graphics, x - 2, y + i, 1, 0);

            GameController.spriteFrames[5].paintAt(graphics, x - 2, y + 6, 0, 4096);
            GameController.spriteFrames[5].paintAt(graphics, x - 2, (y + height) - 7, 2, 0);
        } else
        {
            // Without sprites the outline is black only when spriteFrames[3] is missing, otherwise
            // white.
            if(GameController.spriteFrames[3] == null && !useSprites)
                graphics.setColor(0);
            else
                graphics.setColor(0xffffff);
            graphics.drawRect(x, y - 1, 6, height + 3);
            graphics.fillRect(x + 2, barY + 1, 3, barHeight);
        }
    }

    static void drawTextAt(int slot, int textId, int fontIndex, int maxWidth, int x, int y, int flags)
    {
        // Loads into the slot and draws it at once with no box and no scroll.
        loadText(slot, textId, fontIndex, maxWidth);
        drawTextBuffer(slot, x, y, -1, -1, 0, flags);
    }

    static void drawStringAt(int slot, String text, int fontIndex, int maxWidth, int x, int y, int flags)
    {
        loadTextString(slot, text, fontIndex, maxWidth);
        drawTextBuffer(slot, x, y, -1, -1, 0, flags);
    }

    /**
     * Returns the text's pixel height as wrapped line count times the font's line height; 5 lines
     * at 14 px give 70.
     */
    static int loadText(int slot, int textId, int fontIndex, int maxWidth)
    {
        textBuffers[slot] = GameController.loadText(GameController.screenLayouts[fontIndex], textId);
        textLengths[slot] = GameController.screenLayouts[fontIndex].wrapText(textBuffers[slot], maxWidth) * GameController.screenLayouts[fontIndex].getLineHeight();
        textTypes[slot] = fontIndex;
        return textLengths[slot];
    }

    static int loadTextString(int slot, String text, int fontIndex, int maxWidth)
    {
        // Same as loadText but encodes a runtime string instead of loading a text id.
        textBuffers[slot] = GameController.screenLayouts[fontIndex].encodeText(text);
        textLengths[slot] = GameController.screenLayouts[fontIndex].wrapText(textBuffers[slot], maxWidth) * GameController.screenLayouts[fontIndex].getLineHeight();
        textTypes[slot] = fontIndex;
        return textLengths[slot];
    }

    static void drawTextBuffer(int slot, int x, int y, int boxWidth, int boxHeight, int scrollY, int flags)
    {
        // Nothing is drawn when y is 0 or negative.
        if(y > 0)
            GameController.screenLayouts[textTypes[slot]].drawEncoded(graphics, textBuffers[slot], x, y, boxWidth, boxHeight, scrollY, flags);
    }

    static void applySoundSetting()
    {
        // Reads saveData[0], so it must run after that value is stored; with sound on, music
        // starts only when not transitioning.
        if(GameController.saveData[0] == 0)
        {
            GameController.setSoundOn(false);
            GameController.resetMusic();
        } else
        {
            GameController.setSoundOn(true);
            if(!GameController.transitioning)
                GameController.startMusic(0);
        }
    }

}
