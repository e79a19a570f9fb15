/*
 * Runs the menu and game-flow state machine keyed on Menu.state. enterState fills in the item
 * list, label, text and soft keys for the current state. handleKey reacts each frame to
 * GameController.keysPressed and usually moves on through Menu.enterState, and render draws the
 * same state. Level play goes through state 29, which loads a level one step per call, and then
 * state 30, which hands update and drawing to World. The shared static tables are read from
 * /tab.dat as little-endian shorts and ints, and save slots GameController.saveData[3] onward hold
 * -1 for a locked level, which limits the level list.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Controls the overall game flow.
 */
public class GameScreen {

    /**
     * Controller passed to the constructor, kept static so the static methods here share one
     * instance.
     */
    static GameController  game;
    /**
     * Graphics that every draw method here paints with. This class never assigns it, so it has to
     * be set before render or drawProgressBar runs.
     */
    static Graphics        g;
    /**
     * Current level, 0 to 12 in play. It indexes levelTable rows and is added to 167 for the
     * level's label id. nextStep can push it to 13.
     */
    static int             levelIndex = 0;
    /**
     * X positions of the drifting overlay frames, all -1 from the constructor. drawParticles
     * paints slots 0 to 2 and moves all four.
     */
    static short[]         particleX   = new short[4];
    /**
     * Frame counter for state 31. enterState zeroes it, and handleKey counts it past 32, where
     * render's borders have fully closed.
     */
    static int             lvlAnimTimer;
    /**
     * Step counter for state 29. Step 0 only advances, and steps 1 to 6 each load one part of the
     * level.
     */
    static int             levelLoadStep;
    /**
     * Counts nextStep calls in the trial (GameController.dem). It is zeroed in initPanelAndTables.
     */
    static int             retries;
    static final int[]     STATE_COLORS = { 0x673687, 0x362867, 0x438463 };
    /**
     * Text ids for option states 12, 13 and 14, indexed by state-12.
     */
    static byte[]          STATE_STRINGS = { 22, 23, 24 };
    /**
     * One row per level, read from /tab.dat. Column 4 is the text block shown on the level's
     * description screen (state 28).
     */
    static int[][]         levelTable;
    static short[]         entitySprites;
    static int[][]         entityTypes;
    static short[]         spriteTable;
    static short[]         loadList;
    static short[]         sineTable;
    // set by GameController.pauseGame when play is paused
    static int             pauseTimer;
    // Codes typed on the menu, one hex digit per key (GameController.update); typing code i sets
    // bit i of GameController.foundCodesBitField, and bit 0 unlocks every level (markSlots).
    // Placeholder data of this project's choosing (README).
    static int[]           typedCodes = { 0x197319 };

/**
 * Reads two bytes, low byte first. Bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give 65535, which
 * the cast turns into -1. On an exception it returns 0.
 */
static final short readShort(DataInputStream in) {
        try {
            // At end of stream read() returns -1 instead of throwing, so the sum there is -1 +
            // (-256) = -257, not the 0 of the catch.
            return (short)(in.read() + (in.read()<<8));
        } catch (Exception e) {
            return 0;
        }
    };


/**
 * Reads four bytes, low byte first, with no cast needed. Bytes 01 00 00 00 give 1, and a top byte
 * of 0x80 or more makes the result negative.
 */
static final int readInt(DataInputStream in) {
        try {
            return in.read() + (in.read()<<8) + (in.read()<<16) + (in.read()<<24);
        } catch (Exception e) {
            return 0;
        }
    };


/**
 * Record layout: one ignored short, a count, another ignored short, then count shorts. For
 * example, header x, 3, y is followed by three values.
 */
static final short[] readShortArray(DataInputStream in) {
        readShort(in);
        short[] tmp = new short[readShort(in)];
        readShort(in);
        for(int i=0; i<tmp.length; i++) tmp[i] = readShort(in);
        return tmp;
    };


/**
 * Layout: a row count, then for each row a length, one ignored short and that many ints. Rows may
 * differ in length.
 */
static final int[][] readMatrix(DataInputStream in) {
        int[][] tmp = new int[readShort(in)][];
        for(int i=0; i<tmp.length; i++){
            tmp[i] = new int[readShort(in)];
            readShort(in);
            for(int j=0; j<tmp[i].length; j++) tmp[i][j] = readInt(in);
        }
        return tmp;
    };


/**
 * Sets all four particle slots to -1 before anything is drawn.
 */
GameScreen(GameController _game)    {
        game = _game;
        for(int i=0; i<4; i++)
            particleX[i] = -1;
    }

/** Sets up the menu panel and loads the data tables. */
static void initPanelAndTables()    {
        // Insets the panel 45 pixels left, 71 top, 40 right and 66 bottom. On a 240 by 320 screen
        // that leaves 155 by 183.
        Menu.setPanel(45, 71, GameController.screenWidth-45-40, GameController.screenHeight-71-66);
        loadTables();
        retries = 0;
    }

/** Clears the unlock flags in the save data. */
static void clearSlots()    {
        // Locks every slot from saveData[3] to saveData[18], including the first level's, so the
        // level list (state 10) then shows only level 1.
        for(int i=0; i<16; i++)
            GameController.saveData[i+3] = -1;
        GameController.saveData[19] = 0;
    }

static void stop()    {    }

static void pause()    {    }

/** Marks all slots unlocked when the first found bit is set. */
static void markSlots()    {
        // Sets slots 3 to 15, the thirteen levels the menus list, to 1. clearSlots also touches
        // slots 16 to 18, which this leaves as they were.
        if( (GameController.foundCodesBitField&1)!=0 )
            for(int i=0; i<13; i++)
                GameController.saveData[i+3] = 1;
    }

static void resume()    {    }

/** Clears the screen and draws a text block. */
static void drawSuspendScreen()    {
        GameController.fillScreen(g, 0);
        Menu.drawTextAt( 2, 12, 0, GameController.screenWidth - 10, GameController.centerX, 70, 17 );
    }

/**
 * Loads sprite 3, the frame drawBackground checks for. Until it is present, the background is a
 * plain fill.
 */
static void loadBackground()    {
        GameController.loadSprite(3);
    }

/** Updates the loading progress bar. */
static void drawProgressBar(int progress)    {
        // The bar spans the middle three quarters of the screen. On a width of 240, posx is 30 and
        // wide is 180.
        int posx = GameController.screenWidth>>3;
        int wide = GameController.screenWidth - (posx<<1);

        // progress runs from 0 to 256. With wide 180 and progress 128, wide2 is 90.
        int wide2 = (wide*progress)>>8;
        GameController.fillScreen(g, 0);
        g.setColor( 0xff0000 );
        // Only the part not yet reached is filled. The eight white lines below start at its left
        // end, x = posx+wide2, and change every call.
        g.fillRect( posx+wide2, GameController.centerY, wide-wide2, 2 );
        g.setColor( 0xffffff );
        for(int i=0; i<8; i++) {
            // Every noise read advances the shared randomIndex, so the draw calls here and in
            // drawParticles change which values later readers see. The & 0xFF wraps the index over
            // a 256-entry table.
            byte seed = World.randomBytes[(World.randomIndex++) & 0xFF];
            g.drawLine( posx+wide2, GameController.centerY+1, posx+wide2 + (World.sin(seed)>>6),
                GameController.centerY+(World.cos(seed)>>6) );
        }
    }

/** Loads the language table and sets up the four fonts. */
static void initFonts()    {
        GameController.setLanguageTable(GameRuntime.localizedStrings);
        // Fonts 0 and 3 share settings except for colours. The same holds for fonts 1 and 2, which
        // drawMenu uses for unselected (1) and selected (2) items.
        GameController.screenLayouts[0] = new BitmapFont( 1, 0 );
        GameController.screenLayouts[0].setTracking(-1);
        GameController.screenLayouts[0].setLeading(0);
        GameController.screenLayouts[0].setColorPair(0x734F3D, 0xffffff, 0xffffff);
        GameController.screenLayouts[1] = new BitmapFont( 3, 2 );
        GameController.screenLayouts[1].setTracking(0);
        GameController.screenLayouts[1].setLeading(-4);
        GameController.screenLayouts[1].setColorPair(0xF5EDE0, 0x3A3C6F, 0x3A3C6F);
        GameController.screenLayouts[2] = new BitmapFont( 3, 2 );
        GameController.screenLayouts[2].setTracking(0);
        GameController.screenLayouts[2].setLeading(-4);
        GameController.screenLayouts[2].setColorPair(0xF5EDE0, 0xC8020B, 0xC8020B);
        GameController.screenLayouts[3] = new BitmapFont( 1, 0 );
        GameController.screenLayouts[3].setTracking(-1);
        GameController.screenLayouts[3].setLeading(0);
        GameController.screenLayouts[3].setColorPair(0xF5EDE0, 0x0F2448, 0x0F2448);
        // Trims dialogHeight so that dialogHeight-24 is a whole number of font-0 lines. With height 100
        // and line height 12, 76%12=4 gives 96. This must run after screenLayouts[0] is created.
        World.dialogHeight -= (World.dialogHeight-24)%GameController.screenLayouts[0].getLineHeight();
    }

/** Prepares menu labels and soft keys for the current state. */
static void enterState()    {
        switch( Menu.state )    {
            case 2: {
                // Main list. Item 15 starts play, 17 opens state 11, 18 opens state 16, 19 and 20
                // lead to states 3 and 8, and 44 or 45 lead to state 5.
                Menu.labelId=14;
                Menu.addItem(15);
                Menu.addItem(17);
                Menu.addItem(18);
                Menu.addItem(19);
                // Adds one extra entry only when GameController.menuitem is set. Its id, 44 or 45,
                // follows the trial flag.
                if(GameController.menuitem)
                    Menu.addItem(GameController.dem?44:45);
                Menu.addItem(20);
                GameController.canvas.setSoftKeys(1,2,-1);
                break;
            }

            case 10: {
                Menu.labelId=15;
                // Lists level entries 167 to 179. Unless bit 0 of foundCodesBitField is set, the list stops
                // after the first locked level (saveData -1), so that level is shown but none
                // after it. The i==13 pass pushes nothing and only runs the check.
                for(int i=0; i<=13; i++) {
                    if(i!=13)
                        Menu.addItem(167 + i);
                    if( ((GameController.foundCodesBitField&1)==0) && (GameController.saveData[3+i]==-1) )
                        break;
                }
                GameController.canvas.setSoftKeys( 1, 3, -1 );
                break;
            }

            case 12: case 13: case 14: {
                // Shows one of text ids 22, 23 or 24 above the two choices, items 8 and 9.
                Menu.textId = STATE_STRINGS[ Menu.state-12 ];
                Menu.addItem(8);
                Menu.addItem(9);
                GameController.canvas.setSoftKeys( 1, 3, -1 );
                break;
            }

            case 11: {
                Menu.labelId = 17;
                Menu.addItem(21);
                Menu.addItem(33);
                // Item 35, which leads to the clear-slots confirmation (state 14), is left out
                // while GameController.transitioning is set.
                if(!GameController.transitioning)
                    Menu.addItem(35);
                GameController.canvas.setSoftKeys( 1, 3, -1 );
                break;
            }

            case 16: {
                Menu.labelId = 18;
                for(int i=0; i<2; i++)
                    Menu.addItem(37+i);
                // Items 39 to 43 each appear only once a certain level is no longer locked, namely
                // slots 5, 8, 11, 13 and 15 (levels 3, 6, 9, 11 and 13).
                if(GameController.saveData[5]!=-1)
                    Menu.addItem(39);
                if(GameController.saveData[8]!=-1)
                    Menu.addItem(40);
                if(GameController.saveData[11]!=-1)
                    Menu.addItem(41);
                if(GameController.saveData[13]!=-1)
                    Menu.addItem(42);
                if(GameController.saveData[15]!=-1)
                    Menu.addItem(43);
                if(GameController.menuitem)
                    Menu.addItem(GameController.dem?44:45);
                GameController.canvas.setSoftKeys( 1, 3, -1 );
                break;
            }

            case 17: case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 25: {
                // State 19 gives label 39 and text block 48. The label equals the state-16 item
                // whose id maps to this state in handleKey.
                Menu.labelId = 17+20 + (Menu.state-17);
                Menu.loadTextBlock( 46 + Menu.state - 17 );
                GameController.canvas.setSoftKeys( -1, 3, -1 );
                break;
            }

            case 26: {
                Menu.labelId = 10;
                Menu.addItem(4);
                Menu.addItem(17);
                Menu.addItem(18);
                Menu.addItem(14);
                GameController.canvas.setSoftKeys( 1, 3, -1 );
                break;
            }

            case 27: {
                Menu.labelId = 26;
                Menu.addItem(8);
                Menu.addItem(9);
                GameController.canvas.setSoftKeys( 1, 3, -1 );
                break;
            }

            case 28: {
                Menu.labelId = 167 + levelIndex;
                // Needs levelTable loaded by initPanelAndTables, with a row for each level and at
                // least five columns.
                Menu.loadTextBlock( levelTable[levelIndex][4] );
                // The middle soft key is hidden when Menu.ready is false, that is after nextStep.
                // This matches handleKey, which then ignores the 0x400 keys here.
                GameController.canvas.setSoftKeys( 4, Menu.ready ? 3 : -1, -1 );
                break;
            }

            case 34: {
                Menu.labelId = 58;
                Menu.loadTextBlock( 200 );
                GameController.canvas.setSoftKeys( 4, -1, -1 );
                break;
            }

            case 32: {
                Menu.labelId = 6;
                Menu.addItem(8);
                Menu.addItem(9);
                GameController.canvas.setSoftKeys( 1, -1, -1 );
                break;
            }

            case 30: {
                GameController.canvas.setSoftKeys( -1, 10, 40 );
                break;
            }

            case 31: {
                // Restarts the closing animation that render draws for state 31.
                lvlAnimTimer = 0;
                break;
            }

            case 29: {
                // Starts loading at step 0, so the first handleKey call in state 29 loads nothing
                // and only advances.
                levelLoadStep = 0;
                break;
            }

            case 33: {
                GameController.canvas.setSoftKeys( 4, -1, -1 );
                break;
            }

            case 35: {
                GameController.canvas.setSoftKeys( 4, -1, -1 );
                break;
            }

            case 36: {
                Menu.labelId = 58;
                Menu.loadTextBlock( 216 );
                GameController.canvas.setSoftKeys( 4, -1, -1 );
                break;
            }

            case 15: {
                GameController.canvas.setSoftKeys( 4, -1, -1 );
                break;
            }
        }
    }

/** Handles input for the current menu state. */
static void handleKey()    {
        switch( Menu.state )    {
            case 2: {
                tickTimer();
                // The 0x20a00 keys act on the selected item's id, not its position, since the list
                // changes with menuitem.
                if((GameController.keysPressed&0x20a00)!=0) {
                    switch(  Menu.items[Menu.selection] )    {
                        case 17: {
                            Menu.enterState( 11, -1 );
                            break;
                        }
                        case 18: {
                            Menu.enterState( 16, -1 );
                            break;
                        }
                        case 19: {
                            Menu.enterState( 3, -1 );
                            break;
                        }
                        case 20: {
                            Menu.enterState( 8, -1 );
                            break;
                        }
                        case 45: case 44: {
                            Menu.enterState( 5, -1 );
                            break;
                        }
                        case 15: {
                            if(GameController.dem) {
                                levelIndex = 0;
                                Menu.ready = true;
                                Menu.enterState( 28, -1 );
                            } else {
                                // Finds the first locked level to preselect. If it is not one of
                                // the thirteen listed (i reaches 13 or 14), it falls back to 0.
                                int i=0;
                                for(; i<=13; i++)
                                    if( GameController.saveData[3+i]==-1 )
                                        break;
                                if( i>=13 )
                                    i = 0;
                                Menu.enterState( 10, -i-1 );
                            }
                            break;
                        }
                    }
                }
                // The 0x400 keys leave to state 8, the same target as item 20.
                if((GameController.keysPressed&0x400)!=0)
                    Menu.enterState( 8, -1 );
                break;
            }

            case 10: {
                tickTimer();
                if((GameController.keysPressed&0x20a00)!=0)    {
                    // Item i of the level list is level i, so the selection index is also the
                    // level index.
                    levelIndex = Menu.selection;
                    Menu.ready = true;
                    Menu.enterState( 28, -1 );
                }
                if((GameController.keysPressed&0x400)!=0)
                    Menu.enterState( 2, -1 );
                break;
            }

            case 12: case 13:
            case 14: {
                tickTimer();
                int s = Menu.state- 12;
                if((GameController.keysPressed&0x20a00)!=0) {
                    int old = GameController.saveData[0];
                    // This break leaves the whole state switch, so the save, the sound handling
                    // and the 0x400 check below are skipped after the slots are cleared.
                    if( Menu.state==14 )    {
                        if( Menu.selection==1 )    {
                            clearSlots();
                            GameController.saveData();
                            Menu.enterState( 15, 0 );
                            break;
                        }
                    } else if( Menu.state==13 ) {    // Vibration setting; vibrates once when switched on.
                        GameController.saveData[2] = Menu.selection;
                        if( GameController.saveData[2]!=0 )
                            GameController.canvas.vibrate( 300 );
                    } else {
                        GameController.saveData[0] = Menu.selection;
                    }
                    GameController.saveData();
                    // This runs for states 13 and 14 too, with saveData[0] unchanged. Sound is
                    // started again only on a change from 0 to 1, and picking 1 when it is already
                    // 1 does nothing.
                    if( GameController.saveData[0]==0 )   {
                        GameController.setSoundOn(false);
                        GameController.resetMusic();
                    } else if( GameController.saveData[0]==1 && old==0 )    {
                        GameController.setSoundOn(true);
                        GameController.pendingSound = -1;
                        GameController.initSounds();
                        if( !GameController.transitioning )
                            GameController.startMusic( 0 );
                    }
                    Menu.enterState( 11, -s-1 );
                }
                if((GameController.keysPressed&0x400)!=0)
                    Menu.enterState( 11, 0 );
                break;
            }

            case 11: {
                tickTimer();
                if((GameController.keysPressed&0x20a00)!=0)    {
                    switch( Menu.items[Menu.selection] )    {
                        case 21: {
                            // saveData[0]+8 turns a stored 0 or 1 into 8 or 9, the same two item
                            // ids state 12 lists.
                            Menu.enterState( 12, GameController.saveData[0] + 8 );
                            break;
                        }
                        case 33: {
                            Menu.enterState( 13, GameController.saveData[2] + 8 );
                            break;
                        }
                        case 35: {
                            Menu.enterState( 14, 8 );
                            break;
                        }
                    }
                }
                // Backing out returns to state 26 while GameController.transitioning is set,
                // otherwise to the main list (state 2).
                if((GameController.keysPressed&0x400)!=0)
                    if( GameController.transitioning )
                        Menu.enterState( 26, 17 );
                    else
                        Menu.enterState( 2, 17 );
                break;
            }

            case 15: {
                if((GameController.keysPressed&0x20a00)!=0)
                    Menu.enterState( 11, 35 );
                break;
            }

            case 16: {
                tickTimer();
                if((GameController.keysPressed&0x20a00)!=0)
                    Menu.enterState( 17 - (37) + Menu.items[Menu.selection], -1 );
                if((GameController.keysPressed&0x400)!=0)
                    if( GameController.transitioning )
                        Menu.enterState( 26, 18 );
                    else
                        Menu.enterState( 2, 18 );
                break;
            }

            case 17: case 18: case 19: case 20:
            case 21: case 22: case 23: case 24:
            case 25: {
                Menu.handleScrollKeys( 4, false, 0x4004, 0x100008 );
                if((GameController.keysPressed&0x400)!=0)
                    Menu.enterState( 16, -(Menu.state-17)-1 );
                break;
            }

            case 26: {
                tickTimer();
                if((GameController.keysPressed&0x20a00)!=0)    {
                    switch( Menu.items[Menu.selection] )
                    {
                        case 14: {
                            Menu.enterState( 27, -1 );
                            break;
                        }

                        case 17: {
                            Menu.enterState( 11, -1 );
                            break;
                        }

                        case 18: {
                            Menu.enterState( 16, -1 );
                            break;
                        }

                        // Item 4 and the 0x400 keys both return to state 30, after resetting music
                        // and clearing held keys so the press does not reach play.
                        case 4: {
                            GameController.resetMusic();
                            GameController.canvas.clearKeys();
                            Menu.enterState( 30, -1 );
                            if( World.screenMode==2 )
                                GameController.canvas.setSoftKeys( 4, -1, -1 );
                            break;
                        }
                    }
                }
                if((GameController.keysPressed&0x400)!=0)    {
                    GameController.resetMusic();
                    GameController.canvas.clearKeys();
                    Menu.enterState( 30, -1 );
                    if( World.screenMode==2 )
                        GameController.canvas.setSoftKeys( 4, -1, -1 );
                }
                break;
            }

            case 27: {
                tickTimer();
                // Choice 0 returns to state 26. Any other choice clears transitioning, restarts
                // music 0 and returns to the main list.
                if((GameController.keysPressed&0x20a00)!=0)
                    if( Menu.selection==0 )
                        Menu.enterState( 26, 14 );
                    else    {
                        GameController.transitioning = false;
                        GameController.startMusic( 0 );
                        Menu.enterState( 2, 15 );
                    }
                if((GameController.keysPressed&0x400)!=0)
                    Menu.enterState( 26, 14 );
                break;
            }

            case 28: {
                Menu.handleScrollKeys( 4, false, 0x4004, 0x100008 );
                if((GameController.keysPressed&0x20a00)!=0)
                    Menu.enterState( 29, -1 );
                // Backing out is allowed only when Menu.ready is set. The trial returns to the
                // main list, and otherwise the level list opens with this level.
                if( Menu.ready && (GameController.keysPressed&0x400)!=0 )
                    if( GameController.dem )
                        Menu.enterState( 2, -1 );
                    else
                        Menu.enterState( 10, -levelIndex-1 );
                break;
            }

            case 29: {
                // Loads the level one step per frame.
                GameRuntime.stopAllSounds();
                // GameRuntime.stopAllSounds runs on every load step, not just the first.
                switch( levelLoadStep )
                {
                    case 1: {
                        World.loadTileset();
                        break;
                    }
                    case 2: {
                        World.loadMap();
                        break;
                    }
                    case 3: {
                        World.loadPaths();
                        break;
                    }
                    case 4: {
                        World.loadNodes();
                        break;
                    }
                    case 5: {
                        World.initEntityLists();
                        break;
                    }
                    case 6: {
                        World.resetLevel();
                        Menu.enterState( 30, -1 );
                        break;
                    }
                }
                // The step also advances after step 6, so a leftover call in this state matches no
                // case.
                levelLoadStep++;
                break;
            }

            case 30: {
                World.update();
                break;
            }

            case 31: {
                // The post-increment checks the old value, so the state changes on the call where
                // lvlAnimTimer was 33. render has drawn the borders fully closed by then.
                if(lvlAnimTimer++>32)  {
                    GameController.transitioning = false;
                    GameController.startMusic( 0 );
                    GameController.menu.enterState( 32, 9 );
                }
                break;
            }

            case 32: {
                if((GameController.keysPressed&0x20a00)!=0) {
                    // Choice 0 goes to state 33. Any other choice reloads from step 0 through
                    // state 29, keeping the same levelIndex.
                    if( Menu.selection==0 )
                        Menu.enterState( 33, -1 );
                    else
                        Menu.enterState( 29, -1 );
                }
                break;
            }

            case 33: {
                if((GameController.keysPressed&0x20a00)!=0) {
                    GameController.pendingSound = -1;
                    GameController.startMusic( 0 );
                    Menu.enterState( 2, -1 );
                }
                break;
            }

            case 34: {
                Menu.handleScrollKeys( 4, false, 0x4004, 0x100008 );
                // Moves on to the next level's description, or starts loading after the last one.
                if((GameController.keysPressed&0x20a00)!=0)
                    nextStep();
                break;
            }

            case 35: {
                if((GameController.keysPressed&0x20a00)!=0)    {
                    GameController.pendingSound = -1;
                    GameController.startMusic( 0 );
                    Menu.enterState( 2, -1 );
                }
                break;
            }

            case 36: {
                Menu.handleScrollKeys( 4, false, 0x4004, 0x100008 );
                // Leaves this text for state 35, whose render shows text 215.
                if((GameController.keysPressed&0x20a00)!=0)
                    Menu.enterState( 35, -1 );
                break;
            }
        }
    }

/** Advances to the next level description, or starts loading after the last one. */
static void nextStep()    {
        // The trial counts calls in retries. The first call advances the level as usual, and the
        // second leaves for state 7.
        if( GameController.dem )    {
            // In the trial, the second call leaves for state 7 before any level advance.
            if( ++retries>=2 )    {
                GameController.menu.enterState( 7, -1 );
                return;
            }
        }

        // After level 12 the increment reaches 13, and loading (state 29) starts with levelIndex
        // still 13. Otherwise the next description opens with Menu.ready false.
        if( ++levelIndex==13 )
            Menu.enterState( 29, -1 );
        else    {
            Menu.ready = false;
            Menu.enterState( 28, -1 );
        }
    }

/** Holds back a confirm press for a few frames while the cursor animates. */
static void tickTimer()    {
        // On the first press with the timer at 0, the 0x20a00 bits are removed, so the caller sees
        // no press this frame. Each later call counts up until 8, then puts the bits back so the
        // caller acts. A press is therefore handled seven calls after it is made.
        if( Menu.confirmTimer==0 ) {
            if((GameController.keysPressed&0x20a00)!=0)    {
                GameController.needsRedraw = true;
                Menu.confirmTimer = 1;
                GameController.keysPressed &= ~0x20a00;
            }
        } else {
            // needsRedraw keeps frames coming, so the count keeps going without more input.
            // drawMenu uses timer values 1, 2, 3 and above for its cursor frames.
            GameController.needsRedraw = true;
            if( (++Menu.confirmTimer)>=8 )
                GameController.keysPressed |= 0x20a00;
        }
    }

/** Draws the current menu state. */
static void render()    {
        switch( Menu.state )    {
            case 17: case 18: case 19: case 20:
            case 21: case 22: case 23: case 24:
            case 25: {
                Menu.drawScrollPanel(true);
                drawParticles();
                break;
            }

            case 34: case 36: {
                Menu.drawScrollPanel(true);
                drawParticles();
                break;
            }

            case 30: {
                World.draw();
                break;
            }

            case 28: {
                    Menu.drawScrollPanel(true);
                    drawParticles();
                break;
            }

            case 31: {
                // Closes black borders in on the player as the timer runs.
                int targetX = (  (World.worldEntity[World.curEntity][4]>>8) + (World.worldEntity[World.curEntity][4]>>9)  ) - World.screenX;
                int targetY = (  (World.worldEntity[World.curEntity][5]>>8) + (World.worldEntity[World.curEntity][5]>>9)  ) - World.screenY - 22;
                // Each border grows with the timer over 32 steps. With targetX 150 and a timer of
                // 16, left is 150*16>>5 = 75, and at 32 the borders meet at the target.
                int left = targetX*lvlAnimTimer>>5;
                int top = targetY*lvlAnimTimer>>5;
                int right = (GameController.screenWidth-targetX)*lvlAnimTimer>>5;
                int bottom = (GameController.screenHeight-targetY)*lvlAnimTimer>>5;
                g.setColor(0);
                g.fillRect(0, 0, GameController.screenWidth, top);
                g.fillRect(0, GameController.screenHeight-bottom, GameController.screenWidth, bottom);
                g.fillRect(0, 0, left, GameController.screenHeight);
                g.fillRect(GameController.screenWidth-right, 0, right, GameController.screenHeight);
                GameController.needsRedraw = true;
                break;
            }

            case 33: {
                drawBackground();
                GameController.drawLocalized( GameController.screenLayouts[1], g, 56, GameController.centerX, GameController.centerY, 3 );
                drawParticles();
                break;
            }

            case 29: {
                // levelLoadStep is scaled to the 0 to 256 range of drawProgressBar; for example, 3
                // gives 768/7 = 109.
                drawProgressBar((levelLoadStep<<8)/7);
                GameController.needsRedraw = true;
                break;
            }

            case 15: {
                drawDialog(27);
                break;
            }

            case 35: {
                drawBackground();
                Menu.drawLabel();
                GameController.drawLocalized( GameController.screenLayouts[1], g, 215, GameController.centerX, GameController.centerY, 3 );
                drawParticles();
                break;
            }

            default: {
                drawBackground();
                drawMenu();
                drawParticles();
                break;
            }
        }
    }

/** Shows a localized dialog box. */
static void drawDialog( int msgId )    {
        drawBackground();
        Menu.drawLabel();
        Menu.drawTextAt( 1, msgId, 3, Menu.panelWidth, GameController.centerX,
            Menu.panelY, 17 );
        drawParticles();
    }

/** Draws the menu background, or a plain fill when it is not loaded. */
static void drawBackground()    {
        if( GameController.spriteFrames[3]!=null )    {
            Menu.resetClip();
            AnimSprite.paintSprite( g, GameController.spriteFrames[3], GameController.centerX, GameController.centerY, 1536 );
        } else
            GameController.fillScreen( g, 0xf8f0f0 );
    }

/** Draws the animated particle overlay. */
static void drawParticles()    {
        if( GameController.spriteFrames[6]==null )
            return;

        Menu.resetClip();
        g.setColor( 0xa0a0a0 );
        for(int i=0; i<3; i++)
            GameController.spriteFrames[6].paintAt( g, particleX[i], 0, (World.aniCount+i) & 3, 0 );
        for(int j=0; j<2; j++)
            particleX[ World.randomBytes[(World.randomIndex++) & 0xFF] & 3 ] = (short)( 128 + (World.randomBytes[(World.randomIndex++) & 0xFF])%GameController.screenWidth );
        for(int k=0; k<4; k++)
            particleX[k] += (World.aniCount&7) - 4;

        // Occasionally draws a frame of the second sprite at a random offset.
        if( (World.randomBytes[(World.randomIndex++) & 0xFF]&1)==0 )
            GameController.spriteFrames[7].paintAt( g, GameController.centerX + World.randomBytes[(World.randomIndex++) & 0xFF], GameController.centerY + World.randomBytes[(World.randomIndex++) & 0xFF], World.aniCount%3, 0 );

        // Request another frame so the particles keep moving.
        GameController.needsRedraw = true;
    }

/** Draws the scrolling menu list and the selection cursor. */
static void drawMenu()    {
        int oldListY = Menu.listY;
        // cursorY keeps this default only if no item is selected in the loop.
        int cursorX = GameController.centerX>>1;
        int cursorY = GameController.centerY - (GameController.centerY>>2);
        Menu.drawLabel();

        if( Menu.textId != -1 )    {
            GameController.drawLocalizedEx( GameController.screenLayouts[1], g, Menu.textId, GameController.centerX, 2, 198, 17 );
        }

        // The upper marker shows once the selection is past index 3, that is when items have
        // scrolled off the top.
        if( Menu.selection > 3 )    {
            World.drawSprite( 4, GameController.centerX, 96, 0, 0, 5120 );
            GameController.drawRegion( 1, GameController.centerX - 20, 60, 40, 40 );
        }

        // The lower marker shows when more items lie below. With 13 items and selection 9, 13 + 3
        // - 9 = 7, which is more than 6.
        if( (Menu.itemCount+3)-Menu.selection > 6 )    {
            World.drawSprite( 4, GameController.centerX, 206, 1, 0, 1024 );
            GameController.drawRegion( 2, GameController.centerX - 20, 204, 40, 40 );
        }

        // Items are drawn only in rows 95 to 202. The checks against 95 and 203 below use the same
        // band.
        g.setClip( 0, 95, GameController.screenWidth, 108 );

        // Item i sits at listY + 18*i, so once the list has settled the selected item is always at
        // 100 + (3-s)*18 + 18*s = 154, and the cursor at 172.
        int targetY = 100 + ( (3-Menu.selection)*18 );
        // 9876 marks an unset scroll position.
        if( Menu.listY==9876 )
            Menu.listY = targetY;
        else {
            // The list moves halfway to its target each frame. Once halving no longer changes the
            // value, it snaps to the target. For example, listY 100 and target 46 give 73, 59, 52,
            // 49, 47, 46. For listY 46 and target 47, (46+47)>>1 stays 46, so without the snap it
            // would never arrive.
            Menu.listY = (Menu.listY+targetY)>>1;
            if( Menu.listY==oldListY )
                Menu.listY = targetY;
        }
        int itemY = Menu.listY;

        for(int i=0; i<Menu.itemCount; i++)    {
            // Items with id 0 switch the language before they are drawn. For state 0, the language
            // of the selected item is set again after the loop.
            if( Menu.items[i]==0 )
                GameController.setLangId( GameController.languageIds[i] );
            int fs = (i==Menu.selection) ? 2 : 1;
            if( i==Menu.selection )
                cursorY = itemY + 18;
            if( itemY>0 )    {
                // The level list (state 10) draws label 166 followed by the level number counted
                // from 1, rather than each item's own text.
                if( Menu.state==10 )
                    GameController.screenLayouts[fs].drawString( g, GameController.getLabel(166)+" "+(i+1), GameController.centerX, itemY-5, 17 );
                else if( (GameController.labelText!=null) && ((Menu.items[i]==45)||(Menu.items[i]==44)))
                    GameController.screenLayouts[fs].drawString( g, GameController.labelText, GameController.centerX, itemY-5, 17 );
                else
                    GameController.drawLocalized( GameController.screenLayouts[fs], g, Menu.items[i], GameController.centerX, itemY-5, 17 );
                // Region 3+i exists only for the first 11 items. An item outside the band gets a 1
                // by 1 region at -10, -10, off screen.
                if( (itemY<(95))||(itemY>(203)) )
                {
                    if( 3+i<=13 )
                        GameController.drawRegion( 3+i, -10, -10, 1, 1 );
                }
                else
                {
                    if( 3+i<=13 )
                        GameController.drawRegion( 3+i, (GameController.screenWidth>>2), itemY-10, GameController.screenWidth>>1, 18 );
                }
            }
            itemY += 18;
        }

        Menu.resetClip();

        if( Menu.state==0 )
            GameController.setLangId( GameController.languageIds[Menu.selection] );

        if( Menu.listY != oldListY )
            GameController.needsRedraw = true;
        if( GameController.spriteFrames[8]!=null )    {
            g.setClip( 0, 0, GameController.screenWidth, GameController.screenHeight );
            // Cursor frames by timer value: 1 draws frame 0 raised 20 pixels, 2 draws it on the
            // row, 3 draws both frames, 4 and above draw frame 1 only, and 0 draws nothing.
            switch( Menu.confirmTimer )    {
                case 1: {
                    GameController.spriteFrames[8].paintAt( g, cursorX, cursorY-20, 0, 5120 );
                    break;
                }
                case 2: {
                    GameController.spriteFrames[8].paintAt( g, cursorX, cursorY, 0, 5120 );
                    break;
                }
                case 3: {
                    GameController.spriteFrames[8].paintAt( g, cursorX, cursorY, 1, 5120 );
                    GameController.spriteFrames[8].paintAt( g, cursorX, cursorY-20, 0, 5120 );
                    break;
                }
                case 0: {
                    break;
                }
                default: {
                    GameController.spriteFrames[8].paintAt( g, cursorX, cursorY, 1, 5120 );
                    break;
                }
            }
        }
    }

/** Loads the binary tables from /tab.dat. */
static void loadTables()    {
        // If the resource is missing, the stream is null and each read throws
        // NullPointerException. readShort catches this and returns 0, so every table becomes an
        // empty array. The close call then throws and is caught here.
        InputStream ins = null;
        DataInputStream in = null;
        String s = "/tab.dat";
        try {
            ins = s.getClass().getResourceAsStream(s);
            in = new DataInputStream(ins);
            // The reads must follow the file's record order. An exception part way through leaves
            // the remaining tables as they were.
            spriteTable = readShortArray(in);
            loadList = readShortArray(in);
            sineTable = readShortArray(in);
            entityTypes = readMatrix(in);
            entitySprites = readShortArray(in);
            levelTable = readMatrix(in);
            ins.close();
            in.close();
        } catch (Exception ee) {
        }
        ins = null;
        in = null;
        s = null;
    }

}
