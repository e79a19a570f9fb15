/*
 * Runs one level of a top-down game. It loads map, tile-attribute, patrol-path, node and script
 * data from run-length-encoded resource files, and keeps up to 64 entities as int rows in
 * worldEntity, threaded through slot 3 into active, sleeping, removed-group and free lists. Each
 * frame, update runs the level script interpreter, enemy visibility, the player and enemy state
 * machines and pairwise collisions, then eases the camera; the camera also scrolls a wrap-around
 * tile cache and moves entities between the active and sleeping lists. draw depth-sorts the active
 * entities and paints the cache, entities, particles, HUD and dialogs. Everything is static state
 * shared across methods, so initEntityLists and the map, node, path and tileset loaders are
 * expected to run before resetLevel, whose first script run spawns the level's entities.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class World {
    static GameController game;
    static Graphics graphics;
    Random random = new Random();
    // pre-rolled random bytes, read through randomIndex
    static byte[] randomBytes = new byte[256];
    static int randomIndex;
    static int screenHeight;
    static int screenWidth;
    static int centerX;
    static int centerY;
    static boolean init2 = false;
    /**
     * Tile codes indexed [column][row]. The low 7 bits pick both the tile image and its tileFlags
     * entry, and getMap reads collision and sight attributes from this layer only.
     */
    static byte[][] worldMap = new byte[64][64];
    /**
     * Second tile layer drawn over worldMap. A value of 0 means no overlay tile, which drawTile
     * and drawOverlay skip. getMap never reads this layer, so overlay tiles do not affect movement
     * or sight.
     */
    static byte[][] overlayMap = new byte[64][64];
    // tile attribute bits (1 = solid, 0x80 = blocks sight)
    static byte[] tileFlags = new byte[128];
    // depth-sorted buckets of entity indices, linked through slot 12
    static byte[] depthRows = new byte[80];
    /**
     * Set to true by updateCamera each time it rebuilds the active and sleeping lists.
     */
    static boolean activeListsRebuilt;
    /**
     * Map size in tiles. The tile cache stops adding columns and rows at these limits, and
     * fillTileCache repeats the last column or row past them.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * World bounds in position units (tiles << 12), so one tile spans 4096 units. A position >> 8
     * gives the map units used by paths, nodes, zones and scripts. entityMove keeps its probes
     * inside these bounds.
     */
    static int worldWidth;
    static int worldHeight;
    /**
     * World size in map units (tiles << 4). updateCamera multiplies it by 1.5 to get the pixel
     * extent the view may scroll across.
     */
    static int worldPixelWidth;
    static int worldPixelHeight;
    /**
     * Top-left of the view in screen pixels, where a pixel coordinate is 1.5 times the map unit.
     * For example, map x 100 is pixel 150.
     */
    static int screenX;
    static int screenY;
    /**
     * World pixel position of the tile cache's first column and row, kept to multiples of 24 by
     * scrollTileCache. The cache holds the tiles from here to cacheX + cacheWidth.
     */
    static int cacheX;
    static int cacheY;
    static int dataListA;
    static int dataListB;
    /**
     * Map-unit point the camera follows when neither value is -1 (set by script command 139).
     * Otherwise updateCamera follows the player.
     */
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Easing style used by updateCamera, set by script command 138. 0 moves a quarter of the gap,
     * capped at 64 px. 1 and 2 move a quarter of the gap but at least 1 px, capped at 16 or 128. 3
     * moves in fixed 4 px steps. Any other value leaves the view where it is.
     */
    static int cameraMode;
    /**
     * Frames of shake left. update turns the count into a one-axis offset of that many pixels, so
     * the offset shrinks each frame.
     */
    static short shakeTimer;
    static short shakeX;
    static short shakeY;
    // per-entity state; slot 3 links the entity into one of the lists below
    static int[][] worldEntity = new int[64][37];
    static int curEntity;
    /**
     * Heads of singly linked lists threaded through slot 3. entListA holds entities that update
     * and draw, entListR sleeping ones far from the view, firstFree free slots, and removedList
     * removed members of groups that still have live members. Every move in this class unlinks a
     * slot from one list and pushes it onto another.
     */
    static int entListA;
    static int entListR;
    static int firstFree;
    static int removedList;
    /**
     * Frame counter that drives animation cycles, blink timers and footprint spacing. update does
     * not advance it while a message dialog is open.
     */
    static int aniCount;
    /**
     * Last value of updateCamera's coarse view key. -1 forces a list rebuild on the next camera
     * update.
     */
    static int lastScreenCell;
    static int targetDist;
    static short messageId;
    static long messageTime;
    static boolean gameOverMessage;
    static int dialogX;
    static int dialogY;
    static int dialogWidth;
    static int dialogHeight;
    static int exitRequested;
    /**
     * 0 is normal play, 2 a message dialog and 6 a pause on hint 127. previousMode holds the mode
     * to return to when a dialog or pause closes.
     */
    static short screenMode;
    static short previousMode;
    /**
     * Level-wide bits shared by the script and the game logic. Among them: 2 freezes the player, 4
     * stops entity logic, and 0x20..0x100 are per-frame prompts cleared at the start of
     * updateEntities. 0x200 suppresses level-7-and-up alerts and being seen, 0x800 shows every
     * enemy, 0x2000 marks a combat frame, 0x4000 draws the letterbox, 0x10000 means an enemy sees
     * the player this frame, and 0x8000 records an unrecognised script command.
     */
    static int stateFlags;
    static int playTime;
    static int tilesAcross;
    static int tilesDown;
    static Image cacheImage;
    static Graphics cacheGraphics;
    static int cacheWidth;
    static int cacheHeight;
    static int cacheCols;
    static int cacheRows;
    // 32 particles of 8 ints: type, life, x, y, spread
    static int[] effects = new int[256];
    /**
     * Offset of the next effect slot in effects, a multiple of 8 in 0..248. The oldest live effect
     * also sits here.
     */
    static int nextEffect;
    /**
     * Squared map-unit distance to the current path point, from the last followPath call.
     */
    static int pathDistance;
    /**
     * Squared distance >> 8 (the slot-17 scale) of the nearest visible enemy and of the nearest
     * enemy at all, or 99999 when there is none. nearestEnemy is the index of the nearest visible
     * one, or -1.
     */
    static int nearestVisibleDist;
    static int nearestEnemyDist;
    static int nearestEnemy;
    static int frameHits;
    static int frameKills;
    /**
     * Level script as 16-bit words. scriptPos indexes the next word, and jump targets are absolute
     * word indices.
     */
    static short[] scriptCode;
    static short scriptLength;
    static short scriptPos;
    /**
     * Ring of 16 pending script jumps. eventQueue holds target addresses (-1 marks an empty entry)
     * and eventModes their modes. eventQueueHead is the next entry to write, which is also the
     * oldest one.
     */
    static short[] eventQueue = new short[16];
    static short[] eventModes = new short[16];
    static int eventQueueHead;
    /**
     * Parallel stacks indexed by stackDepth, 8 levels deep. callStack holds return or loop-start
     * positions, loopCounters the passes left in a loop, and waitStack the wait condition to
     * restore on return.
     */
    static short[] callStack = new short[8];
    static short[] loopCounters = new short[8];
    static short[] waitStack = new short[8];
    static short stackDepth;
    static short scriptEntity;
    /**
     * Nonzero while the script is blocked. 128 waits on groupFlags, 256 on a key, and any other
     * value on matching eventFlags bits. runScript tests it on each call before running.
     */
    static short waitCondition;
    /**
     * Bits raised between script runs: 2 when the wait timer expires, 8 when a message dialog
     * closes, and 0x40 when the camera did not move. runScript clears them all after each run.
     */
    static short eventFlags;
    static short waitTimer;
    static short flagTimer;
    /**
     * Message id shown as a hint while no dialog is open; -1 hides it.
     */
    static short hintMessage;
    static int startDelay;
    static int inventory;
    static boolean debugView = false;
    static int debugX = 0;
    static int debugY = 0;
    static int debugZoom = 0;
    static int tilesetSprite;
    /**
     * Angle of the wall the player is pressed against, a multiple of 64, or -1. wallPushCount
     * counts consecutive blocked frames toward pressing against it.
     */
    static int wallDirection;
    static int wallPushCount;
    /**
     * Signed frame code for looking around a corner, 0 when not peeking. A negative code selects
     * the mirrored frame.
     */
    static int peekFrame;
    /**
     * Position where the last line-of-fire check met a solid tile, or -1.
     */
    static int blockedX;
    static int blockedY;
    static short markerX;
    static short markerY;
    /**
     * Per group: [0] collects every setEntityFlag bit any member has received, and [1] only the
     * bits every member has received. Script triggers and waits test and clear these.
     */
    static short[][] groupFlags = new short[16][2];
    /**
     * Up to 9 script triggers. [0] is the number of conditions (0 means disarmed), [1] the mode
     * and [2] the script address. Condition c occupies 3+3c, 4+3c and 5+3c as group, mask and
     * slot, with room for 3 conditions.
     */
    static short[][] triggers = new short[9][12];
    static int currentTrigger;
    static int hudMargin;
    /**
     * Live members per group (active plus sleeping), recounted on each update.
     */
    static short[] groupCount = new short[16];
    static short waitGroup;
    static short waitMask;
    static short waitSlot;
    static int playerScreenX;
    static int playerScreenY;
    /**
     * Up to 3 marker targets in map units as x, y. An x of -1 hides that marker.
     */
    static short[][] compassTargets = new short[3][2];
    /**
     * Up to 8 rectangles in map units as left, top, right, bottom. A left of -1 disables one, and
     * checkZones fires each at most once.
     */
    static short[][] zones = new short[8][4];
    static int pathCount;
    static byte[] pathLength = new byte[16];
    /**
     * 16 patrol paths of up to 24 points. Each point is x and y in map units plus a flag byte, and
     * an x of -1 ends the path.
     */
    static short[][][] paths = new short[16][24][3];
    /**
     * Node rectangles in map units as centre x, centre y, half width and half height, tested by
     * findNode and inNode.
     */
    static short[][] nodes = new short[50][4];
    /**
     * nodeRoutes[from][to] is the next node to head for when travelling from one node toward
     * another.
     */
    static byte[][] nodeRoutes = new byte[50][50];
    static int nodeCount;
    /**
     * Position (1/256 map units) of the last entity that raised a group event or was selected by
     * command 128. Script spawns with x = -2 use it.
     */
    static int eventX;
    static int eventY;
    /**
     * Enemy currently framed by lock-on brackets, or -1. lockCounter counts frames up to 24, when
     * a finishing move becomes available.
     */
    static int lockTarget;
    static int lockCounter;
    static int keys;
    static int bestDistance;
    /**
     * HUD panel offset 0..256 in steps of 32. 0 shows the panels and 256 pushes them fully off
     * screen.
     */
    static int hudSlide;
    static int hudTimer;
    /**
     * Height factor of the top and bottom bars, 0..256. Each bar is 3/16 of it in pixels.
     */
    static int letterbox;
    /**
     * Horizontal offset of the proximity gauge, from -64 (hidden) to 0 (shown), in steps of 16.
     */
    static int radarSlide;
    /**
     * Set once any enemy sees the player during the level. A level finished while it is false gets
     * its bit in saveData[19].
     */
    static boolean spotted;
    static int enemyCount;
    static int progressX;
    static int progressY;
    static int progressWidth;
    // compressed data file support
    static byte[][] streamData = new byte[3][];
    /**
     * Per-channel read positions and run-length state for ReadByte. Channel 0 reads the open
     * resource file; channels 1 and 2 read streamData.
     */
    static int[] streamPos = new int[3];
    static int[] runCount = new int[3];
    static int[] runValue = new int[3];
    static InputStream is = null;
    static DataInputStream dis = null;
    /**
     * Indexed by wall side (wallDirection >> 6) and pressed octant (angle >> 5). Gives the sliding
     * angle along the wall, or -1 to stand still. For example, pressed to a wall at 0, pushing
     * octant 2 slides at 64, while octants 0 and 4 (into or away from the wall) give -1.
     */
    static final int[][] wallTurnTable = {{-1, 64, 64, 64, -1, 192, 192, 192}, {0, 0, -1, 128, 128, 128, -1, 0},
            {-1, 64, 64, 64, -1, 192, 192, 192}, {0, 0, -1, 128, 128, 128, -1, 0}};
    /**
     * Maps the peek index (wall octant, plus 1 when the slide turns the other way) to a signed
     * frame code for drawEntities. For example, index 2 gives code 2.
     */
    static final int[] peekFrames = {-1, 1, 2, 4, 3, -3, -4, -2};
    static final int[] barColors = {16711680, 16744448, 65280, 65280, 65280};
    static byte[] stepTable = {0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1, 0};
    static final int[] directionTable = {0, -1, 1, 0, 0, 1, 0, 1, -1, 0, -1, 0, 0, -1, 0, -1};
    // entity types that may be recycled when no slot is free
    static int[] recyclableTypes = {7, 8, 9, 10};
    static int[] typeOrder = {4, 6, 2, 10, 8, 9, 1, 5};
    /**
     * Rows are enemy states 0..20 and columns alert levels 0..8. An entry picks updateEnemy's
     * reaction (0, 1, 3 or 4), or -1 for none. For example, a patrolling enemy in state 2 that
     * receives level 7 gets reaction 1 and starts chasing.
     */
    static int[][] reactionTable = {{-1, -1, -1, -1, -1, -1, 3, 1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, 3, 1, 0}, {-1, -1, -1, -1, -1, -1, 3, 1, 0}, {-1, -1, -1, -1, -1, -1, 3, 1, 0},
            {-1, -1, -1, -1, -1, -1, 3, 1, 0}, {-1, -1, -1, -1, -1, -1, 3, 1, 0}, {-1, -1, -1, -1, -1, -1, 3, 1, 0},
            {-1, -1, -1, -1, -1, -1, 3, 1, 0}, {-1, -1, -1, -1, -1, -1, 3, 1, 0}, {-1, -1, -1, -1, -1, -1, 3, 1, 0},
            {-1, -1, -1, -1, -1, -1, -1, -1, 0}, {-1, -1, -1, -1, -1, -1, 3, 1, 0}, {-1, -1, -1, -1, -1, -1, -1, 1, 0},
            {-1, -1, -1, -1, -1, -1, -1, 1, 0}, {-1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, 1, 0},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
    /**
     * Eight direction components. spreadTable[s] and spreadTable[s + 2] are a quarter turn apart,
     * so they serve as the x and y steps of particle direction s.
     */
    static final int[] spreadTable = {0, 181, 256, 181, 0, -181, -256, -181, 0, 181};
    /**
     * Maps the four low key bits to an octant (angle >> 5), or -1 for no key or opposing keys
     * together. For example, index 4 gives 0 and index 6 gives 1.
     */
    static final int[] key2DirTab = {-1, 6, 2, -1, 0, 7, 1, -1, 4, 5, 3, -1, -1, -1, -1, -1};
    static final int[] particleColors = {12632319, 255, 65280, 16776960, 12632256, 8421504, 12632256, 16309010,
            11759360, 16715792, 16777024};
    /**
     * Per-frame turn amounts for the look-around sweep: four steps of -16, four pauses, eight of
     * +16, four pauses and four of -16. After all 24 entries the enemy faces its starting angle
     * again.
     */
    static int[] turnPattern = {-16, -16, -16, -16, 0, 0, 0, 0, 16, 16, 16, 16, 16, 16, 16, 16, 0, 0, 0, 0, -16, -16,
            -16, -16};
    /**
     * Maps the octant (angle + 16) >> 5 to a sprite row offset 0..3. Offset 3 is drawn as row 1
     * mirrored, so octants 5..7 reuse the side frames of octants 1..3.
     */
    static int[] facingFrames = {0, 1, 1, 1, 2, 3, 3, 3};

    /**
     * Keeps the controller for resource loading, sizes the view from the canvas and fills the
     * random table once. The tile cache is built later from the canvas size, on first use.
     */
    World(GameController controller) {
        game = controller;
        initViewport();
        cacheImage = null;
        // All random decisions read these bytes through randomIndex & 0xff, so the sequence repeats
        // every 256 reads.
        for (int i = 0; i < 256; i++) {
            randomBytes[i] = (byte) random.nextInt();
        }
        randomIndex = 0;
        dataListA = 0;
        dataListB = 0;
        cacheX = 0;
        cacheY = 0;
        GameController.initHook();
    }

    /**
     * Copies the canvas size. tilesAcross and tilesDown add 2 to allow a partial tile at each
     * edge. The message box takes the lower half of the screen, less 15 px, with 5 px side
     * margins.
     */
    static void initViewport() {
        screenHeight = GameCanvas.height;
        screenWidth = GameCanvas.width;
        centerX = GameCanvas.centerX;
        centerY = GameCanvas.centerY;
        tilesAcross = screenWidth / 16 + 2;
        tilesDown = screenHeight / 16 + 2;
        dialogX = 5;
        dialogY = centerY;
        dialogWidth = screenWidth - 10;
        dialogHeight = centerY - 15;
    }

    /**
     * Resets the clip to the whole screen after dialog or scroll-bar clipping.
     */
    static void clip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Restores per-level HUD, camera and player-assist state. It then loads the level script and
     * runs it once, so the script spawns the player and other entities before the camera is
     * centred on curEntity. It reads worldMap, nodes and the tileset, so those must be loaded
     * first and the entity lists initialised.
     */
    static void resetLevel() {
        GameController.stopMusic();
        screenMode = 0;
        GameController.transitioning = true;
        exitRequested = 0;
        stateFlags = 0;
        aniCount = 0;
        lastScreenCell = -1;
        playTime = 0;
        wallDirection = -1;
        wallPushCount = 0;
        peekFrame = 0;
        inventory = 0;
        keys = 0;
        hudSlide = 256;
        hudTimer = 0;
        letterbox = 0;
        radarSlide = -64;
        shakeTimer = 0;
        cameraMode = 0;
        startDelay = 30;
        gameOverMessage = false;
        blockedX = -1;
        blockedY = -1;
        markerX = 4;
        markerY = 4;
        hudMargin = 0;
        nearestVisibleDist = 99999;
        nearestEnemyDist = 99999;
        spotted = false;
        enemyCount = 0;
        lockTarget = -1;
        lockCounter = 0;
        for (int i = 0; i < 3; i++) {
            compassTargets[i][0] = -1;
        }
        for (int i = 0; i < 8; i++) {
            zones[i][0] = -1;
        }
        // loadScripts also clears the wait state and disarms every trigger, so this first run
        // starts from word 0.
        loadScripts();
        curEntity = 0;
        cameraTargetX = -1;
        cameraTargetY = -1;
        // Runs until the first wait. curEntity was reset above, so a script that spawns no type-1
        // entity leaves slot 0 as the camera subject.
        runScript();
        // Jumps the view to the player. updateCamera then clamps it to the world, and
        // fillTileCache paints the whole cache for that position.
        centerCamera();
        updateCamera();
        fillTileCache();
        // Zero life hides every particle left over from the previous level.
        for (int i = 0; i < 32; i++) {
            effects[i * 8 + 1] = 0;
        }
        GameController.canvas.clearKeys();
        GameController.initHook();
        invalidateHud();
        screenMode = 0;
    }

    /**
     * Swaps in the tile sprite for the current level's tileset column. Sprite numbers 33..41 are
     * the tileset range that freeTilesets unloads.
     */
    static void loadTileset() {
        freeTilesets();
        tilesetSprite = 33 + GameScreen.levelTable[GameScreen.levelIndex][2];
        GameController.loadSprite(tilesetSprite);
        GameRuntime.closeStream();
    }

    static void freeTilesets() {
        for (int i = 33; i < 42; i++) {
            GameController.unloadSprite(i);
        }
    }

    /**
     * Per-frame game step. A message dialog (mode 2) or hint pause (mode 6) takes the input and
     * ends the frame early. Otherwise it runs the script, works out the screen shake, moves and
     * collides entities while in mode 0, and moves the camera.
     */
    static void update() {
        GameController.needsRedraw = true;
        // Any combat state re-raises 0x2000 during this frame, and drawHud uses it to slide the
        // HUD away.
        stateFlags &= ~0x2000;
        if (screenMode != 2) {
            aniCount++;
        }
        if (screenMode == 2) {
            // Scroll keys move Menu.scrollOffset. The soft key shows 5 while more text remains and
            // 4 on the last page.
            Menu.handleScrollKeys(4, false, 16388, 1048584);
            if (Menu.scrollOffset < Menu.scrollMax) {
                if (GameCanvas.softLeftCode == 4) {
                    GameController.canvas.setSoftKeys(5, -1, -1);
                }
            } else if (GameCanvas.softLeftCode == 5) {
                GameController.canvas.setSoftKeys(4, -1, -1);
            }
            // The 500 ms guard stops a key that was held when the message appeared from dismissing
            // it at once.
            if ((GameController.keysPressed & 0x20a00) != 0 && System.currentTimeMillis() - messageTime >= 500L) {
                if (Menu.scrollOffset < Menu.scrollMax) {
                    // Pages by the visible text height, dialogHeight - 24, clamped to the end of
                    // the text.
                    Menu.scrollOffset += dialogHeight - 24;
                    if (Menu.scrollOffset > Menu.scrollMax) {
                        Menu.scrollOffset = Menu.scrollMax;
                    }
                } else {
                    GameController.playSound(1);
                    // Closing raises eventFlags 8, which releases the wait set by script commands
                    // 143 and 150.
                    screenMode = previousMode;
                    GameController.canvas.setSoftKeys(-1, 10, 40);
                    eventFlags |= 8;
                    // A game-over message leaves the level instead of resuming it.
                    if (gameOverMessage) {
                        GameController.transitioning = false;
                        GameController.startMusic(0);
                        Menu.enterState(2, -1);
                        GameController.state = 4;
                        exitRequested = 1;
                    }
                }
            }
            return;
        }
        // Mode 6 waits for a key before play resumes; the rest of that frame then runs normally.
        if (screenMode == 6) {
            if ((GameController.keysPressed & 0x20a00) == 0) {
                return;
            }
            GameController.canvas.setSoftKeys(-1, 10, 40);
            screenMode = previousMode;
        }
        invalidateHud();
        countGroups();
        if (!debugView) {
            // Skipped in the debug view, so the script does not advance while the view is moved
            // freely.
            runScript();
        }
        shakeX = 0;
        shakeY = 0;
        // The remaining count alternates between the axes: shakeTimer 5 becomes 4 with shakeY = 4,
        // then 3 with shakeX = 3, so the shake fades out.
        if (shakeTimer > 0) {
            shakeTimer--;
            if ((shakeTimer & 1) == 0) {
                shakeY = shakeTimer;
            } else {
                shakeX = shakeTimer;
            }
        }
        // stateFlags 0x10 adds a constant 2-pixel shake.
        if ((stateFlags & 0x10) != 0) {
            if ((aniCount & 1) == 0) {
                shakeY = 2;
            } else {
                shakeX = 2;
            }
        }
        // Entities move only in mode 0. Other modes freeze them while the camera still eases.
        if (screenMode == 0 && !debugView) {
            playTime += GameController.timer;
            updateEntities();
            collideEntities();
        }
        updateCamera();
        // In menu state 30, key bit 0x400 switches to menu state 26 and restarts the music.
        if (Menu.state == 30) {
            if ((GameController.keysPressed & 0x400) != 0) {
                Menu.enterState(26, 4);
                GameController.resetMusic();
            }
        }
    }

    /**
     * Draws one frame back to front: the tile cache, depth-sorted entities, particles and the HUD,
     * then the progress bar collected by showProgress, then the compass, hint and message box.
     */
    static void draw() {
        progressX = -1;
        sortEntities();
        drawBackground();
        drawEntities();
        drawEffects();
        drawHud();
        // showProgress sets progressX during drawEntities. The bar is pushed down to y 20 at
        // least, filled to progressWidth and outlined at the full 64 px.
        if (progressX != -1) {
            if (progressY < 20) {
                progressY = 20;
            }
            graphics.setColor(16711680);
            graphics.fillRect(progressX, progressY, progressWidth, 8);
            graphics.setColor(16777215);
            graphics.drawRect(progressX, progressY, 64, 8);
        }
        // stateFlags bit 1 hides the compass, hints, message box and soft keys.
        if ((stateFlags & 1) == 0) {
            drawCompass();
            if (screenMode != 2 && hintMessage != -1) {
                drawHint(hintMessage);
            }
            if (screenMode == 2) {
                clip();
                graphics.setColor(0);
                graphics.fillRect(dialogX, dialogY, dialogWidth + 6, dialogHeight);
                graphics.setColor(6320224);
                graphics.drawRect(dialogX + 2, dialogY + 2, dialogWidth - 4 + 6, dialogHeight - 4);
                graphics.setClip(dialogX + 5, dialogY + 14, dialogWidth - 10, dialogHeight - 24);
                Menu.drawTextAt(0, messageId, 0, dialogWidth - 20, dialogX + 5, dialogY + 14 - Menu.scrollOffset, 20);
                if (Menu.scrollMax != 0) {
                    clip();
                    Menu.drawScrollbar(screenWidth - 10, dialogY + 14, dialogHeight - 24, true);
                    GameController.drawRegion(0, screenWidth - 10, dialogY + 14, dialogHeight - 24, 12);
                }
            } else {
                GameController.valueHook(0);
            }
        }
    }

    /**
     * Draws message text centred horizontally at a quarter of the screen height.
     */
    static void drawHint(int message) {
        clip();
        Menu.drawTextAt(0, message, 0, screenWidth - 4, centerX, centerY >> 1, 17);
    }

    // sorts active entities into depth rows for drawing
    static void sortEntities() {
        for (int i = 0; i < 80; i++) {
            depthRows[i] = -1;
        }
        // Each row is a stack linked through slot 12, so within one row the entity reached last in
        // entListA is drawn first. For example, y 25600 (150 px) with screenY 50 and a type offset
        // of 20 gives row 20.
        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
            // The whole difference is shifted, so each row covers 4 screen pixels; rows are clamped
            // to 0..79.
            int row = (worldEntity[e][5] >> 8) + (worldEntity[e][5] >> 9) - screenY - GameScreen.entityTypes[worldEntity[e][0]][3] >> 2;
            if (row < 0) {
                row = 0;
            }
            if (row >= 80) {
                row = 79;
            }
            // Flag 8 puts an entity behind everything and flag 0x10 in front, whatever its y.
            if ((worldEntity[e][9] & 8) != 0) {
                row = 0;
            } else if ((worldEntity[e][9] & 0x10) != 0) {
                row = 79;
            }
            worldEntity[e][12] = depthRows[row];
            depthRows[row] = (byte) e;
        }
    }

    /**
     * Sizes the cache to cover the screen plus two 24 px tiles on each axis, so a partly scrolled
     * tile at each edge still fits. For example, a 176 px wide screen gets 9 columns, 216 px.
     */
    static void createTileCache() {
        cacheCols = screenWidth / 24 + 2;
        cacheRows = screenHeight / 24 + 2;
        cacheWidth = cacheCols * 24;
        cacheHeight = cacheRows * 24;
        // Built on the first draw or scroll while cacheImage is null; the constructor sets it to
        // null.
        cacheImage = Image.createImage(cacheWidth, cacheHeight);
        cacheGraphics = cacheImage.getGraphics();
    }

    // the tile cache wraps around, so it is drawn four times
    static void drawBackground() {
        if (cacheImage == null) {
            createTileCache();
        }
        // Maps screenX into the wrapped cache: the cache column that belongs at screen x 0 sits at
        // screenX mod cacheWidth. For example, cacheWidth 216 and screenX 30 give x 186. The copy
        // anchored at its top right then shows cache x 30..216 at screen 0..186, and the top-left
        // copy fills the rest from cache x 0.
        int x = cacheWidth - screenX % cacheWidth;
        int y = cacheHeight - screenY % cacheHeight;
        int drawX = x + shakeX;
        int drawY = y + shakeY;
        clip();
        // Anchors 20, 24, 36 and 40 are the MIDP TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT
        // combinations, so the four copies meet at (drawX, drawY).
        graphics.drawImage(cacheImage, drawX, drawY, 20);
        graphics.drawImage(cacheImage, drawX, drawY, 24);
        graphics.drawImage(cacheImage, drawX, drawY, 36);
        graphics.drawImage(cacheImage, drawX, drawY, 40);
    }

    /**
     * Paints one map cell into the cache at cache pixel (x, y): the base tile first, then the
     * overlay tile if there is one.
     */
    static final void drawTile(int tileX, int tileY, int x, int y) {
        byte overlay = overlayMap[tileX][tileY];
        drawTileSprite(cacheGraphics, worldMap[tileX][tileY], x, y, 32768);
        if (overlay != 0) {
            drawTileSprite(cacheGraphics, overlay, x, y, 32768);
        }
    }

    // redraws overlay tiles around an entity that should cover it
    static final void drawOverlay(int e) {
        // Redraws the overlay tiles of the 3 x 3 cells around the entity's cell directly on
        // screen, after the entity, so they cover it. Used for entities with flag 0x200. Cell
        // (tileX, tileY) lands at screen pixel tileX * 24 minus the shaken view.
        int viewX = screenX - shakeX;
        int viewY = screenY - shakeY;
        int tileX = (worldEntity[e][4] >> 12) - 1;
        int tileY = (worldEntity[e][5] >> 12) - 1;
        int baseX = (tileX << 4) + (tileX << 3) - viewX;
        int baseY = (tileY << 4) + (tileY << 3) - viewY;
        byte tile = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (tileX + col < 64 && tileY + row < 64 && tileX + col >= 0 && tileY + row >= 0) {
                    tile = overlayMap[tileX + col][tileY + row];
                }
                if (tile != 0) {
                    // In the top row only overlay tiles with attribute bit 4 are drawn over the
                    // entity. In the two lower rows all are drawn except those with bit 8.
                    if (row != 0) {
                        if ((tileFlags[tile & 0x7f] & 8) == 0) {
                            drawTileSprite(graphics, tile, baseX + (col << 4) + (col << 3),
                                    baseY + (row << 4) + (row << 3), 0);
                        }
                    } else if ((tileFlags[tile & 0x7f] & 4) != 0) {
                        drawTileSprite(graphics, tile, baseX + (col << 4) + (col << 3),
                                baseY + (row << 4) + (row << 3), 0);
                    }
                }
            }
        }
    }

    // tiles of 128 and above are drawn mirrored
    static final void drawTileSprite(Graphics g, int tile, int x, int y, int anchor) {
        // Picks the current tileset's sprite (33 plus the level table's tileset column) and treats
        // the byte tile code as 0..255. Codes of 128 and up draw frame code - 128 with bit 1 added
        // to the anchor flags.
        int sprite = 33 + GameScreen.levelTable[GameScreen.levelIndex][2];
        if (tile < 0) {
            tile += 256;
        }
        if (tile >= 128) {
            tile -= 128;
            GameController.spriteFrames[sprite].paintFrame(g, x, y, tile, anchor | 1);
        } else {
            GameController.spriteFrames[sprite].paintFrame(g, x, y, tile, anchor);
        }
    }

    /**
     * Repaints the whole cache for the current cacheX and cacheY, placing each cell at its wrapped
     * position. Past the map's last column or row the last one is repeated, so every cache cell
     * gets painted.
     */
    static void fillTileCache() {
        int tileX = cacheX / 24;
        int tileY = cacheY / 24;
        int px = cacheX % cacheWidth;
        int py = cacheY % cacheHeight;
        int startTileY = tileY;
        int startPy = py;
        for (int col = 0; col < cacheCols; col++) {
            int ty = startTileY;
            int y = startPy;
            for (int row = 0; row < cacheRows; row++) {
                drawTile(tileX, ty, px, y);
                y = (y + 24) % cacheHeight;
                if (ty < mapHeight - 1) {
                    ty++;
                }
            }
            px = (px + 24) % cacheWidth;
            if (tileX < mapWidth - 1) {
                tileX++;
            }
        }
    }

    // redraws the cache columns and rows that scrolled into view
    static void scrollTileCache() {
        if (cacheImage == null) {
            createTileCache();
        }
        // Scrolling right: the column just beyond the cache's right edge reuses the wrapped slot
        // of the column leaving on the left, cacheX mod cacheWidth, and cacheX advances one tile.
        // Each pass handles one tile, so a jump of several tiles repaints several columns.
        while (screenX / 24 > cacheX / 24) {
            int column = cacheX / 24 + cacheCols;
            int row = cacheY / 24;
            int px = cacheX % cacheWidth;
            int py = cacheY % cacheHeight;
            // At the map's right edge the loop ends without moving cacheX.
            if (column >= mapWidth) {
                break;
            }
            for (int i = 0; i < cacheRows; i++) {
                drawTile(column, row, px, py);
                py = (py + 24) % cacheHeight;
                row++;
                if (row >= mapHeight) {
                    break;
                }
            }
            cacheX += 24;
        }
        // Scrolling left: the column before cacheX goes into the slot one tile before cacheX in
        // the wrapped image, which held the rightmost column.
        while (screenX / 24 < cacheX / 24) {
            int column = cacheX / 24 - 1;
            int row = cacheY / 24;
            int px = (cacheX + cacheWidth - 24) % cacheWidth;
            int py = cacheY % cacheHeight;
            if (column < 0) {
                break;
            }
            for (int i = 0; i < cacheRows; i++) {
                drawTile(column, row, px, py);
                py = (py + 24) % cacheHeight;
                row++;
                if (row >= mapHeight) {
                    break;
                }
            }
            cacheX -= 24;
        }
        // The vertical passes mirror the horizontal ones with rows. They run after the column
        // passes, so new rows start from the updated cacheX.
        while (screenY / 24 > cacheY / 24) {
            int row = cacheY / 24 + cacheRows;
            int column = cacheX / 24;
            int py = cacheY % cacheHeight;
            int px = cacheX % cacheWidth;
            if (row >= mapHeight) {
                break;
            }
            for (int i = 0; i < cacheCols; i++) {
                drawTile(column, row, px, py);
                px = (px + 24) % cacheWidth;
                column++;
                if (column >= mapWidth) {
                    break;
                }
            }
            cacheY += 24;
        }
        while (screenY / 24 < cacheY / 24) {
            int row = cacheY / 24 - 1;
            int column = cacheX / 24;
            int py = (cacheY + cacheHeight - 24) % cacheHeight;
            int px = cacheX % cacheWidth;
            if (row < 0) {
                break;
            }
            for (int i = 0; i < cacheCols; i++) {
                drawTile(column, row, px, py);
                px = (px + 24) % cacheWidth;
                column++;
                if (column >= mapWidth) {
                    break;
                }
            }
            cacheY -= 24;
        }
    }

    /**
     * Converts the player's position to screen pixels the same way drawEntities does: 1.5 times
     * the map unit, minus the view.
     */
    static void updatePlayerScreenPos() {
        playerScreenX = (worldEntity[curEntity][4] + (worldEntity[curEntity][4] >> 1) >> 8) - screenX;
        playerScreenY = (worldEntity[curEntity][5] + (worldEntity[curEntity][5] >> 1) >> 8) - screenY;
    }

    // draws target markers, clamped to the screen edge with an arrow when off screen
    static void drawCompass() {
        int right = screenWidth - 16;
        int top = 16 + hudMargin;
        int bottom = screenHeight - 16 - hudMargin;
        updatePlayerScreenPos();
        for (int t = 0; t < 3; t++) {
            if (compassTargets[t][0] != -1) {
                // Marker position in screen pixels (map units times 1.5, minus the view). dir is
                // the octant from the player to the marker, used for the edge arrow.
                int targetX = compassTargets[t][0] + (compassTargets[t][0] >> 1);
                int targetY = compassTargets[t][1] + (compassTargets[t][1] >> 1);
                int onScreen = 1;
                int dir = octant(angleGet(compassTargets[t][0] - (worldEntity[curEntity][4] >> 8),
                        compassTargets[t][1] - (worldEntity[curEntity][5] >> 8)));
                int x = targetX - screenX;
                int y = targetY - screenY;
                // Each edge the marker lies beyond moves the point along the line from the player
                // to that edge, by similar triangles. For example, player at (88, 100), marker at
                // (300, 140) and right edge 160 give y = 100 + 72 * 40 / 212 = 113 and x = 160.
                if (x < 16) {
                    if (x != playerScreenX) {
                        y = playerScreenY + (16 - playerScreenX) * (y - playerScreenY) / (x - playerScreenX);
                    }
                    x = 16;
                    onScreen = 0;
                }
                if (x > right) {
                    if (x != playerScreenX) {
                        y = playerScreenY + (right - playerScreenX) * (y - playerScreenY) / (x - playerScreenX);
                    }
                    x = right;
                    onScreen = 0;
                }
                if (y < top) {
                    if (y != playerScreenY) {
                        x = playerScreenX + (top - playerScreenY) * (x - playerScreenX) / (y - playerScreenY);
                    }
                    y = top;
                    onScreen = 0;
                }
                if (y > bottom) {
                    if (y != playerScreenY) {
                        x = playerScreenX + (bottom - playerScreenY) * (x - playerScreenX) / (y - playerScreenY);
                    }
                    y = bottom;
                    onScreen = 0;
                }
                if (onScreen != 0) {
                    drawSprite(17, x, y, 3, 4, 0);
                } else {
                    drawSprite(17, x, y, 3, 4, 0);
                    // The arrow sits 8..15 px from the marker toward the target, pulsing with
                    // aniCount. Octants 5..7 reuse frames 3..1 mirrored.
                    int distance = (aniCount & 7) + 8;
                    int arrowX = x + (sin(dir << 5) * distance >> 8);
                    int arrowY = y + (cos(dir << 5) * distance >> 8);
                    if (dir <= 4) {
                        drawSprite(17, arrowX, arrowY, 4, dir, 0);
                    } else {
                        drawSprite(17, arrowX, arrowY, 4, 8 - dir, 1);
                    }
                }
            }
        }
    }

    /**
     * Draws the lock-on brackets, status icon, item panels, proximity gauge, health bar and
     * letterbox bars. The panels slide out while hudTimer is above 0 or letterbox flag 0x4000 is
     * set, and slide back 32 per frame afterwards.
     */
    static void drawHud() {
        // A combat frame refills the 12-frame hold, so the panels stay out until 12 frames after
        // combat ends.
        if ((stateFlags & 0x2000) != 0) {
            hudTimer = 12;
        } else if (hudTimer > 0) {
            hudTimer--;
        }
        if (hudTimer == 0 && (stateFlags & 0x4000) == 0) {
            if (hudSlide > 0) {
                hudSlide -= 32;
            }
        } else if (hudSlide < 256) {
            hudSlide += 32;
        }
        // slideX (0..64) pushes the side panels off the left or right edge; slideY (0..32) shifts
        // the health bar.
        int slideX = hudSlide >> 2;
        int slideY = hudSlide >> 3;
        if (lockTarget != -1 && lockCounter > 0) {
            int targetX = (worldEntity[lockTarget][4] >> 8) + (worldEntity[lockTarget][4] >> 9);
            int targetY = (worldEntity[lockTarget][5] >> 8) + (worldEntity[lockTarget][5] >> 9);
            int sx = targetX - screenX;
            int sy = targetY - (screenY + 16);
            // Brackets close in as lockCounter rises: at 1 they sit 27 px from the centre, at 24
            // they sit 4 px away. The centre is 16 px above the target's position.
            int size = 24 - lockCounter + 4;
            graphics.setColor(16776960);
            graphics.fillRect(sx - size - 3, sy - size, 3, 1);
            graphics.fillRect(sx - size - 3, sy + size, 3, 1);
            graphics.fillRect(sx + size, sy - size, 3, 1);
            graphics.fillRect(sx + size, sy + size, 3, 1);
            graphics.fillRect(sx - size, sy - size - 3, 1, 3);
            graphics.fillRect(sx - size, sy + size, 1, 3);
            graphics.fillRect(sx + size, sy - size - 3, 1, 3);
            graphics.fillRect(sx + size, sy + size, 1, 3);
        }
        for (int i = 0; i < 4; i++) {
            // Shows the icon for the first of stateFlags bits 0x20..0x100 that is set.
            if ((stateFlags & 1 << 5 + i) != 0) {
                drawSprite(18, centerX, 10, aniCount >> 2 & 1, i, 1024);
                break;
            }
        }
        // The left panel shows while keys remain or inventory bit 2 is held; the right panel shows
        // for bits 4 and 8.
        if (keys > 0 || (inventory & 2) != 0) {
            int offset = 0;
            drawSprite(15, 0 - slideX, 0 + offset, 1, 0, 1);
            if (keys > 0) {
                drawSprite(17, 11 - slideX, 16 + offset, 0, 0, 0);
            }
            if ((inventory & 2) != 0) {
                drawSprite(17, 34 - slideX, 16 + offset, 1, 0, 0);
            }
        }
        if ((inventory & 0xc) != 0) {
            drawSprite(15, screenWidth + slideX, 0, 1, 0, 2048);
            if ((inventory & 4) != 0) {
                drawSprite(17, screenWidth - 11 + slideX, 16, 2, 0, 0);
            }
            if ((inventory & 8) != 0) {
                drawSprite(17, screenWidth - 34 + slideX, 16, 3, 0, 0);
            }
        }
        // Unless stateFlags 8 is set, the gauge slides in while the nearest enemy's slot-17 value
        // is at most 50 (within about 114 map units). It blinks faster at 15 or less.
        if ((stateFlags & 8) == 0) {
            if (nearestEnemyDist > 50) {
                if (radarSlide > -64) {
                    radarSlide -= 16;
                }
            } else if (radarSlide < 0) {
                radarSlide += 16;
            }
            drawSprite(15, 0 - slideX + radarSlide, screenHeight + slideX, 0, 0, 4096);
            if (radarSlide == 0) {
                int blink;
                // The far blink uses a 16-step cycle and the near one a 4-step cycle. Step 3 is
                // shown as 1, so 3 of 16 steps, or 3 of 4, light the gauge.
                if (nearestEnemyDist > 15) {
                    blink = aniCount >> 1 & 0xf;
                } else {
                    blink = aniCount >> 1 & 3;
                }
                if (blink == 3) {
                    blink = 1;
                }
                if (blink > 0 && blink < 3) {
                    drawSprite(15, 0 - slideX + radarSlide, screenHeight + slideX, 1 + blink, 0, 4096);
                }
            }
        }
        // 64 px health bar at 8 health per pixel. For example, health 400 fills 50 px and the last
        // 14 px take the second colour. Health below 0 shows an empty bar.
        int health = worldEntity[curEntity][11] >> 3;
        if (health < 0) {
            health = 0;
        }
        graphics.setColor(49152);
        graphics.fillRect(centerX - 32, 1 + slideY, health, 4);
        graphics.setColor(12582912);
        graphics.fillRect(centerX - 32 + health, 1 + slideY, 64 - health, 4);
        // The letterbox grows by 32 per frame while stateFlags 0x4000 is set and shrinks
        // otherwise. At 256 each bar is 48 px high.
        if ((stateFlags & 0x4000) == 0) {
            if (letterbox > 0) {
                letterbox -= 32;
            }
        } else if (letterbox < 256) {
            letterbox += 32;
        }
        if (letterbox > 0) {
            int bar = (letterbox >> 3) + (letterbox >> 4);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, bar);
            graphics.fillRect(0, screenHeight - bar, screenWidth, bar);
        }
    }

    /**
     * Passes the top-left 72 x 24 area and a 66 x 69 area ending 24 px above the bottom, where the
     * item panel and gauge are drawn, to GameController.drawRegion with code 12.
     */
    static void invalidateHud() {
        GameController.drawRegion(12, 0, 0, 72, 24);
        GameController.drawRegion(12, 0, screenHeight - 24 - 69, 66, 69);
    }

    /**
     * Moves the view toward a focus point: the debug point, the script target, or the player
     * shifted ahead along its facing and 15 units up. The result is clamped to the world, the tile
     * cache is scrolled, and the entity lists are rebuilt when the coarse view key changes.
     */
    static void updateCamera() {
        int oldX = screenX;
        int oldY = screenY;
        int maxStep = 16;
        // Largest scroll that keeps the view inside the world's pixel extent (1.5 times map
        // units).
        int maxX = worldPixelWidth + (worldPixelWidth >> 1) - screenWidth;
        int maxY = worldPixelHeight + (worldPixelHeight >> 1) - screenHeight;
        int focusX;
        int focusY;
        if (debugView) {
            focusX = debugX;
            focusY = debugY;
        } else if (cameraTargetX != -1 && cameraTargetY != -1) {
            focusX = cameraTargetX;
            focusY = cameraTargetY;
        } else {
            int angle = worldEntity[curEntity][6];
            focusX = (worldEntity[curEntity][4] >> 8) + (sin(angle) >> 3);
            focusY = (worldEntity[curEntity][5] >> 8) - 15 + (cos(angle) >> 3);
        }
        // Converts the focus to the view origin that centres it. For example, focus x 200 becomes
        // 300 px, and minus centerX 88 that gives 212.
        int targetX = focusX + (focusX >> 1) - centerX;
        int targetY = focusY + (focusY >> 1) - centerY;
        int dx = screenX - targetX;
        int dy = screenY - targetY;
        switch (cameraMode) {
            // Mode 0 moves a quarter of the gap per frame, rounded toward negative and capped at
            // 64 px. For example, screenX 100 heading for 212 moves 28, to 128.
            case 0:
                screenX += targetX - screenX >> 2;
                if (screenX > oldX + 64) {
                    screenX = oldX + 64;
                } else if (screenX < oldX - 64) {
                    screenX = oldX - 64;
                }
                screenY += targetY - screenY >> 2;
                if (screenY > oldY + 64) {
                    screenY = oldY + 64;
                    break;
                }
                if (screenY < oldY - 64) {
                    screenY = oldY - 64;
                }
                break;
            // Modes 1 and 2 close a quarter of the gap each frame but at least 1 px, so they
            // settle exactly. Steps are capped at 16 or 128 px.
            case 1:
            case 2:
                if (cameraMode == 2) {
                    maxStep = 128;
                }
                if (dx > 0) {
                    if (dx < 4) {
                        dx = 1;
                    } else {
                        dx >>= 2;
                    }
                    if (dx > maxStep) {
                        dx = maxStep;
                    }
                } else if (dx < 0) {
                    if (dx > -4) {
                        dx = -1;
                    } else {
                        dx >>= 2;
                    }
                    if (dx < -maxStep) {
                        dx = -maxStep;
                    }
                }
                screenX -= dx;
                if (dy > 0) {
                    if (dy < 4) {
                        dy = 1;
                    } else {
                        dy >>= 2;
                    }
                    if (dy > maxStep) {
                        dy = maxStep;
                    }
                } else if (dy < 0) {
                    if (dy > -4) {
                        dy = -1;
                    } else {
                        dy >>= 2;
                    }
                    if (dy < -maxStep) {
                        dy = -maxStep;
                    }
                }
                screenY -= dy;
                break;
            // Mode 3 pans a fixed 4 px per axis and stops within 4 px of the target.
            case 3:
                if (targetX > screenX + 4) {
                    screenX += 4;
                }
                if (targetX < screenX - 4) {
                    screenX -= 4;
                }
                if (targetY > screenY + 4) {
                    screenY += 4;
                }
                if (targetY < screenY - 4) {
                    screenY -= 4;
                }
                break;
            default:
                break;
        }
        if (screenX < 0) {
            screenX = 0;
        }
        if (screenX > maxX) {
            screenX = maxX;
        }
        if (screenY < 0) {
            screenY = 0;
        }
        if (screenY > maxY) {
            screenY = maxY;
        }
        // Scrolling the cache after clamping keeps its painted area in step with the final view.
        scrollTileCache();
        // Coarse key built from the view's 16 px steps on each axis; a change wakes or parks
        // entities through updateActiveLists. For example, screenX 35 and screenY 20 give 16 + 2 =
        // 18.
        int cell = (screenY & ~0xf) + (screenX >> 4);
        if (cell != lastScreenCell) {
            updateActiveLists();
            activeListsRebuilt = true;
            lastScreenCell = cell;
        }
        // eventFlags 0x40 tells the script the camera has stopped; the next runScript sees it.
        if (oldX == screenX && oldY == screenY) {
            eventFlags |= 0x40;
        } else {
            eventFlags &= ~0x40;
        }
    }

    /**
     * Places the view on the player at once, with the same look-ahead as updateCamera's player
     * focus but without easing or clamping.
     */
    static void centerCamera() {
        int angle = worldEntity[curEntity][6];
        screenX = (worldEntity[curEntity][4] + (worldEntity[curEntity][4] >> 1) >> 8) - centerX + (sin(angle) >> 3);
        screenY = (worldEntity[curEntity][5] + (worldEntity[curEntity][5] >> 1) >> 8) - centerY - 15
                + (cos(angle) >> 3);
    }

    // clear/init entity list
    static void initEntityLists() {
        // Links all 64 slots into the free list 0 -> 1 -> ... -> 63 and empties the other lists.
        // Call this before any claimEntity.
        entListA = -1;
        entListR = -1;
        firstFree = 0;
        removedList = -1;
        for (int i = 0; i < 64; i++) {
            worldEntity[i][3] = i + 1;
        }
        worldEntity[63][3] = -1;
    }

    // claims new entity
    static short claimEntity(int type, int x, int y) {
        // Returns a slot holding a fresh entity of the given type at (x, y) in 1/256 map units,
        // with health and flags taken from GameScreen.entityTypes.
        int slot = -1;
        // With no free slot an active slot is recycled: the first with flag 4, else the first
        // entity of a type in recyclableTypes, taken in that order, else slot 1. The new entity's
        // data replaces whatever was there.
        if (firstFree == -1) {
            for (int e = entListA; e != -1; e = worldEntity[e][3]) {
                if ((worldEntity[e][9] & 4) != 0) {
                    slot = e;
                    break;
                }
            }
            if (slot == -1) {
                for (int i = 0; i < recyclableTypes.length; i++) {
                    for (int e = entListA; e != -1; e = worldEntity[e][3]) {
                        if (worldEntity[e][0] == recyclableTypes[i]) {
                            slot = e;
                            i = recyclableTypes.length;
                            break;
                        }
                    }
                }
                if (slot == -1) {
                    slot = 1;
                }
            }
        } else {
            // A free slot is popped and pushed onto the front of the active list. A recycled slot
            // keeps its place in the active list.
            slot = firstFree;
            firstFree = worldEntity[slot][3];
            worldEntity[slot][3] = entListA;
            entListA = slot;
        }
        // Slot 3 is saved across the wipe so the list link survives.
        int next = worldEntity[slot][3];
        for (int i = 0; i < 37; i++) {
            worldEntity[slot][i] = 0;
        }
        worldEntity[slot][3] = next;
        worldEntity[slot][0] = type;
        worldEntity[slot][4] = x;
        worldEntity[slot][5] = y;
        worldEntity[slot][11] = GameScreen.entityTypes[type][1];
        worldEntity[slot][9] = GameScreen.entityTypes[type][4];
        worldEntity[slot][14] = -1;
        worldEntity[slot][19] = -1;
        // Slot 30 = 511 makes the entity hear alert levels 0..8. Slots 21 and 22 record the node
        // it starts in as both its current and home node.
        worldEntity[slot][30] = 511;
        worldEntity[slot][21] = findNode(x >> 8, y >> 8);
        worldEntity[slot][22] = worldEntity[slot][21];
        worldEntity[slot][25] = -1;
        worldEntity[slot][31] = -1;
        worldEntity[slot][35] = 80;
        // Claiming a type-1 entity makes it the player. Types 3..5 count as enemies until they are
        // removed.
        if (type == 1) {
            curEntity = slot;
        }
        if (type >= 3 && type <= 5) {
            enemyCount++;
        }
        return (short) slot;
    }

    // removes entity from the active list
    static void release(int e) {
        // Unlinks e from the active list, then frees it at once if it has no group, or parks it
        // through deferFree if it has one. If e is not on the active list, the scan finds no
        // predecessor and the list stays as it was.
        if (e != entListA) {
            for (int prev = entListA; prev != -1; prev = worldEntity[prev][3]) {
                if (worldEntity[prev][3] == e) {
                    worldEntity[prev][3] = worldEntity[e][3];
                    break;
                }
            }
        } else {
            entListA = worldEntity[e][3];
        }
        // Group 0 means ungrouped, so the slot goes straight back to the free list.
        if (worldEntity[e][13] == 0) {
            worldEntity[e][3] = firstFree;
            firstFree = e;
        } else {
            deferFree(e);
        }
    }

    // keeps a grouped entity until no member of its group is left
    static void deferFree(int e) {
        // Puts e on removedList and raises group event 1 for it. setEntityFlag also checks
        // removedList, so it can tell when every member has been removed. Once no active or
        // sleeping member remains, all removed members of the group are freed together.
        int group = worldEntity[e][13];
        worldEntity[e][3] = removedList;
        removedList = e;
        setEntityFlag(e, 1);
        for (int other = entListA; other != -1; other = worldEntity[other][3]) {
            if (worldEntity[other][13] == group) {
                return;
            }
        }
        for (int other = entListR; other != -1; other = worldEntity[other][3]) {
            if (worldEntity[other][13] == group) {
                return;
            }
        }
        deleteGroup(group);
    }

    /**
     * Moves every removed member of the group from removedList to the free list. next is read
     * first because freeing rewrites slot 3.
     */
    static void deleteGroup(int group) {
        int next;
        for (int e = removedList; e != -1; e = next) {
            next = worldEntity[e][3];
            if (worldEntity[e][13] == group) {
                if (e != removedList) {
                    for (int prev = removedList; prev != -1; prev = worldEntity[prev][3]) {
                        if (worldEntity[prev][3] == e) {
                            worldEntity[prev][3] = worldEntity[e][3];
                            break;
                        }
                    }
                } else {
                    removedList = worldEntity[e][3];
                }
                worldEntity[e][3] = firstFree;
                firstFree = e;
            }
        }
    }

    // moves entities between the active and the sleeping list by distance from the view
    static void updateActiveLists() {
        // Rebuilds the two lists around the view centre. Sleeping entities inside a box of ±76800
        // position units (300 map units) wake up. Active ones outside it go to sleep unless flag 2
        // keeps them awake, and those with flag 4 are freed instead.
        int viewX = screenX + centerX;
        int viewY = screenY + centerY;
        int e = entListR;
        int prev = entListR;
        int next;
        for (; e != -1; e = next) {
            next = worldEntity[e][3];
            // (pixels << 9) / 3 converts screen pixels back to position units. For example, a view
            // centre at x 240 px gives 40960, which is map unit 160.
            int dx = worldEntity[e][4] - (viewX << 9) / 3;
            int dy = worldEntity[e][5] - (viewY << 9) / 3;
            if (dx > -76800 && dx < 76800 && dy > -76800 && dy < 76800) {
                if (e == entListR) {
                    entListR = worldEntity[e][3];
                    prev = entListR;
                } else {
                    worldEntity[prev][3] = worldEntity[e][3];
                }
                worldEntity[e][3] = entListA;
                entListA = e;
            } else {
                prev = e;
            }
        }
        int active = entListA;
        int prevActive = entListA;
        int nextActive;
        for (; active != -1; active = nextActive) {
            nextActive = worldEntity[active][3];
            int dx = worldEntity[active][4] - (viewX << 9) / 3;
            int dy = worldEntity[active][5] - (viewY << 9) / 3;
            // Freed flag-4 entities go straight to the free list, without the group handling
            // release gives.
            if ((worldEntity[active][9] & 2) == 0 && (dx <= -76800 || dx >= 76800 || dy <= -76800 || dy >= 76800)) {
                if (active == entListA) {
                    entListA = worldEntity[active][3];
                    prevActive = entListA;
                } else {
                    worldEntity[prevActive][3] = worldEntity[active][3];
                }
                if ((worldEntity[active][9] & 4) != 0) {
                    worldEntity[active][3] = firstFree;
                    firstFree = active;
                } else {
                    worldEntity[active][3] = entListR;
                    entListR = active;
                }
            } else {
                prevActive = active;
            }
        }
    }

    // removes flagged entities from the sleeping list
    static void removeFlaggedSleeping() {
        // Frees sleeping entities that carry removal bit 1 right away, with the same group
        // handling as release. Script removal calls this because updateEntities only sweeps the
        // active list.
        int next;
        for (int e = entListR; e != -1; e = next) {
            next = worldEntity[e][3];
            if ((worldEntity[e][9] & 1) != 0) {
                if (e != entListR) {
                    for (int prev = entListR; prev != -1; prev = worldEntity[prev][3]) {
                        if (worldEntity[prev][3] == e) {
                            worldEntity[prev][3] = worldEntity[e][3];
                            break;
                        }
                    }
                } else {
                    entListR = worldEntity[e][3];
                }
                if (worldEntity[e][13] == 0) {
                    worldEntity[e][3] = firstFree;
                    firstFree = e;
                } else {
                    deferFree(e);
                }
            }
        }
    }

    /**
     * Removes entities carrying bit 1, then, unless logic is stopped, updates visibility, the
     * player and each active entity by type. Marks set during this pass take effect on the next
     * call, so those entities are still drawn once.
     */
    static void updateEntities() {
        stateFlags &= ~0x1e0;
        int next;
        for (int e = entListA; e != -1; e = next) {
            next = worldEntity[e][3];
            // Slot 9 bit 1 is the removal mark, set by hurt, timers and script commands.
            if ((worldEntity[e][9] & 1) != 0) {
                if (worldEntity[e][0] >= 3 && worldEntity[e][0] <= 5) {
                    enemyCount--;
                }
                release(e);
            }
        }
        // Bit 4 of stateFlags stops all entity logic after the removals.
        if ((stateFlags & 4) != 0) {
            return;
        }
        // scanEnemies runs before the player and enemy updates so their decisions use this frame's
        // visibility.
        scanEnemies(false);
        updatePlayer();
        frameHits = 0;
        frameKills = 0;
        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
            switch (worldEntity[e][0]) {
                // Type 2 follows a patrol path in state 1; state 2 first picks the nearest path.
                case 2:
                    switch (worldEntity[e][2]) {
                        case 1:
                            followPath(e, 1024);
                            continue;
                        case 2:
                            findNearestPath(e);
                            worldEntity[e][2] = 1;
                            continue;
                        default:
                            continue;
                    }
                case 3:
                case 4:
                case 5:
                    updateEnemy(e);
                    break;
                // Types 7 and 8 shake the screen while alive. On their first frame they deal the
                // blast and spawn 8 particles 40 map units above the centre. They are marked for
                // removal from their seventh frame.
                case 7:
                case 8:
                    if (shakeTimer == 0) {
                        shakeTimer = 2;
                    }
                    worldEntity[e][10]++;
                    if (worldEntity[e][10] == 1) {
                        if (GameController.saveData[2] != 0) {
                            GameController.canvas.vibrate(300);
                        }
                        explode(worldEntity[e][4], worldEntity[e][5]);
                        int fx = worldEntity[e][4];
                        int fy = worldEntity[e][5] - 10240;
                        for (int i = 0; i < 4; i++) {
                            spawnEffect(7, fx, fy);
                            spawnEffect(8, fx, fy);
                        }
                        break;
                    }
                    if (worldEntity[e][10] >= 7) {
                        worldEntity[e][9] |= 1;
                    }
                    break;
                case 9:
                    // Type 9 is marked for removal once slot 10 reaches 100, on its 101st update.
                    if (worldEntity[e][10]++ >= 100) {
                        worldEntity[e][9] |= 1;
                    }
                    break;
                case 10:
                    if (++worldEntity[e][10] >= 7) {
                        explode(worldEntity[e][4], worldEntity[e][5]);
                        worldEntity[e][9] |= 1;
                    }
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    // pick-up items
                    if (worldEntity[e][2] == 0 && (worldEntity[e][10] += 8) >= 128) {
                        worldEntity[e][2] = 1;
                    }
                    if ((worldEntity[e][9] & 0x10000000) != 0) {
                        worldEntity[e][9] |= 1;
                        // Types 12..15 set inventory bits 1, 2, 4 and 8; type 12 also grants 6
                        // keys.
                        inventory |= 1 << worldEntity[e][0] - 12;
                        setEntityFlag(e, 8);
                        GameController.playSound(1);
                        if (worldEntity[e][0] == 12) {
                            keys = 6;
                        }
                    }
                    worldEntity[e][9] &= 0xefffffff;
                    break;
                case 18:
                    // Type 18 uses up inventory bit 4 when touched.
                    if ((worldEntity[e][9] & 0x10000000) != 0 && (inventory & 4) != 0) {
                        inventory &= ~4;
                        worldEntity[e][9] |= 1;
                        setEntityFlag(e, 8);
                        GameController.playSound(4);
                    }
                    worldEntity[e][9] &= 0xefffffff;
                    break;
                case 19:
                    // Type 19 starts a 31-frame countdown once the hold action completes, then
                    // raises group event 16.
                    if (worldEntity[e][2] == 0) {
                        if (checkTouchHitPoint(e, true, true)) {
                            worldEntity[e][2] = 1;
                            worldEntity[e][10] = 31;
                        }
                    } else if (--worldEntity[e][10] == 0) {
                        setEntityFlag(e, 16);
                    }
                    worldEntity[e][9] &= 0xefffffff;
                    break;
                case 20:
                    if (worldEntity[e][2] == 0) {
                        if (checkTouchHitPoint(e, true, false)) {
                            worldEntity[e][2] = 1;
                            worldEntity[e][10] = 31;
                        }
                    } else if (--worldEntity[e][10] == 0) {
                        worldEntity[e][9] |= 1;
                        setEntityFlag(e, 8);
                    }
                    worldEntity[e][9] &= 0xefffffff;
                    break;
                case 21:
                    // Holding the action on it switches the player to state 1 unless stateFlags has
                    // 0x200.
                    if (checkTouchHitPoint(e, true, false) && (stateFlags & 0x200) == 0
                            && worldEntity[curEntity][2] == 0) {
                        worldEntity[curEntity][2] = 1;
                    }
                    worldEntity[e][9] &= 0xefffffff;
                    break;
                case 24:
                case 25:
                    // measure the span between walls once
                    if ((worldEntity[e][9] & 0x40) == 0) {
                        // Type 24 measures horizontally: [15] becomes the distance to the first
                        // solid cell on the left and [16] the span between the solid cells, both
                        // in map units. For example, at x 43008 with solid cells 8 and 13, the
                        // walks stop at 36608 and 53248, giving 25 and 65. Type 25 does the same
                        // vertically and shortens the span by 32.
                        if (worldEntity[e][0] == 24) {
                            worldEntity[e][15] = worldEntity[e][4];
                            while ((getMap(worldEntity[e][15], worldEntity[e][5]) & 1) == 0) {
                                worldEntity[e][15] -= 256;
                            }
                            worldEntity[e][16] = worldEntity[e][4];
                            while ((getMap(worldEntity[e][16], worldEntity[e][5]) & 1) == 0) {
                                worldEntity[e][16] += 256;
                            }
                            worldEntity[e][15] = worldEntity[e][4] - worldEntity[e][15] >> 8;
                            worldEntity[e][16] = (worldEntity[e][16] - worldEntity[e][4] >> 8) + worldEntity[e][15];
                        } else {
                            worldEntity[e][15] = worldEntity[e][5];
                            while ((getMap(worldEntity[e][4], worldEntity[e][15]) & 1) == 0) {
                                worldEntity[e][15] -= 256;
                            }
                            worldEntity[e][16] = worldEntity[e][5];
                            while ((getMap(worldEntity[e][4], worldEntity[e][16]) & 1) == 0) {
                                worldEntity[e][16] += 256;
                            }
                            worldEntity[e][15] = worldEntity[e][5] - worldEntity[e][15] >> 8;
                            worldEntity[e][16] = (worldEntity[e][16] - worldEntity[e][5] >> 8) + worldEntity[e][15] - 32;
                        }
                        worldEntity[e][9] |= 0x40;
                    }
                    // Completing the hold action toggles the line entity. In state 0 it uses up a
                    // key to switch to state 1 and raises event 8; in state 1 it returns the key,
                    // goes back to 0 and raises event 16. Without keys nothing changes.
                    if (checkTouchHitPoint(e, true, false)) {
                        if (worldEntity[e][2] == 0) {
                            if (keys > 0) {
                                keys--;
                                worldEntity[e][2] = 1;
                                setEntityFlag(e, 8);
                            }
                            break;
                        }
                        keys++;
                        worldEntity[e][2] = 0;
                        setEntityFlag(e, 16);
                    }
                    break;
                case 47:
                case 48:
                case 49:
                    // Types 47..49 wait in state 0. Once their state is set they get bits 0x400
                    // (no collisions) and 4 (freed when off view), spawn an explosion on the first
                    // frame and are marked for removal on the fifth.
                    if (worldEntity[e][2] == 0) {
                        break;
                    }
                    worldEntity[e][9] |= 0x404;
                    worldEntity[e][10]++;
                    if (worldEntity[e][10] >= 5) {
                        worldEntity[e][9] |= 1;
                    }
                    if (worldEntity[e][10] == 1) {
                        claimEntity(7, worldEntity[e][4], worldEntity[e][5]);
                    }
                    break;
                case 50:
                    // A footprint lasts at most 9 frames and goes at once when its owner [14] is
                    // seen again, which resets the owner's [35] to 0, or is removed
                    // (clearTargetRefs sets [14] to -1).
                    if (worldEntity[e][10]++ < 8 && worldEntity[e][14] != -1 && worldEntity[worldEntity[e][14]][35] != 0) {
                        break;
                    }
                    worldEntity[e][9] |= 1;
                    break;
                case 51:
                    // Type 51 moves by its stored velocity and is marked for removal on its fourth
                    // frame.
                    worldEntity[e][4] += worldEntity[e][15];
                    worldEntity[e][5] += worldEntity[e][16];
                    if (worldEntity[e][10]++ >= 3) {
                        worldEntity[e][9] |= 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // true once the action key was held long enough while touching the entity
    static boolean checkTouchHitPoint(int e, boolean rearm, boolean keepProgress) {
        // Handles one frame of the hold-to-use action on an entity. While it is touched and a key
        // in 0x20a00 is held, slot 10 counts up, and the action completes on the frame it was
        // already 32: this sets bit 0x80 (used) and raises group event 8. While used, rearm counts
        // 76 frames before clearing 0x80 and raising event 16.
        if ((worldEntity[e][9] & 0x80) != 0) {
            if (rearm && worldEntity[e][10]++ >= 75) {
                worldEntity[e][10] = 0;
                worldEntity[e][9] &= 0xefffff7f;
                setEntityFlag(e, 16);
            }
            return false;
        }
        // Touching also raises stateFlags 0x100 so showProgress may draw the bar. Releasing the
        // key keeps the progress; moving off the entity resets it unless keepProgress is set.
        if ((worldEntity[e][9] & 0x10000000) != 0) {
            stateFlags |= 0x100;
            if ((GameController.keysDown & 0x20a00) != 0 && worldEntity[e][10]++ >= 32) {
                worldEntity[e][10] = 0;
                worldEntity[e][9] |= 0x80;
                setEntityFlag(e, 8);
                return true;
            }
            worldEntity[e][9] &= 0xefffffff;
        } else if (!keepProgress) {
            worldEntity[e][10] = 0;
        }
        return false;
    }

    /**
     * Records a progress bar 32 px left of and 64 px above the entity, 2 px per held frame (64 px
     * at 32), for draw to paint after the HUD.
     */
    static void showProgress(int e) {
        if ((stateFlags & 0x100) != 0 && worldEntity[e][10] != 0) {
            if ((worldEntity[e][9] & 0x10000000) == 0) {
                return;
            }
            int x = (worldEntity[e][4] >> 8) + (worldEntity[e][4] >> 9) - screenX - 32;
            int y = (worldEntity[e][5] >> 8) + (worldEntity[e][5] >> 9) - screenY - 64;
            progressWidth = worldEntity[e][10] * 64 / 32;
            progressX = x;
            progressY = y;
        }
    }

    /**
     * Player step: handles the lock-on finisher and knockback, runs the state machine on slot 2,
     * then updates the walk cycle, zone checks and the per-state frame counter.
     */
    static void updatePlayer() {
        int speed = 0;
        int oldState = worldEntity[curEntity][2];
        // Bit 2 of stateFlags freezes the player.
        if ((stateFlags & 2) != 0) {
            return;
        }
        // stateFlags 0x400 forces the faster state 1 from state 0.
        if ((stateFlags & 0x400) != 0 && worldEntity[curEntity][2] == 0) {
            worldEntity[curEntity][2] = 1;
        }
        // Slot 10 counts frames in the current state; it is cleared at the end if the state
        // changed this frame.
        worldEntity[curEntity][10]++;
        // Clears the per-frame bits 0x80000000, 0x40000000, 0x100000 (moving), 0x8000 (blocked)
        // and 0x10; the moves below set them again.
        worldEntity[curEntity][9] &= 0x3fef7fef;
        // Knockback or dash: moves slot 33 << 8 along slot 32 and lowers slot 33 by 3. For
        // example, 8 moves 2048, 1280 and 512 units over three frames, and 7 moves 1792, 1024 and
        // 256.
        if (worldEntity[curEntity][33] > 0) {
            entityMove(curEntity, worldEntity[curEntity][33] << 8, worldEntity[curEntity][32]);
            worldEntity[curEntity][33] -= 3;
        } else if (worldEntity[curEntity][2] != 20 && (stateFlags & 0x80) != 0) {
            if ((GameController.keysPressed & 0x20a00) != 0) {
                worldEntity[curEntity][2] = 9;
                worldEntity[curEntity][10] = 0;
                GameController.playSound(5);
                int target = worldEntity[curEntity][14];
                if (worldEntity[target][0] == 5) {
                    int diff = worldEntity[curEntity][6] - worldEntity[target][6];
                    // A type-5 target dies only when the two facings are within 40 of each other,
                    // counting wraparound: 250 and 5 differ by 245, which counts. Otherwise it
                    // survives. Other targets take 4000 damage.
                    if (diff > -40 && diff < 40 || diff < -215 || diff > 215) {
                        startDying(target);
                        claimEntity(7, worldEntity[target][4], worldEntity[target][5]);
                    }
                } else {
                    hurt(target, 4000);
                }
                lockTarget = -1;
                lockCounter = 0;
            }
        }
        switch (worldEntity[curEntity][2]) {
            case 0:
            case 1:
                {
                    // Movement keys set the facing to octant * 32 and the target speed to 768; a
                    // digit direction overrides them.
                    if ((GameController.keysDown & 0xf) != 0) {
                        int dir = key2DirTab[GameController.keysDown & 0xf];
                        if (dir != -1) {
                            worldEntity[curEntity][6] = dir << 5;
                        }
                        speed = 768;
                    }
                    if (GameController.digitDirection != -1) {
                        worldEntity[curEntity][6] = GameController.digitDirection << 5;
                        speed = 768;
                    }
                    // Bit 0x1000000 pressed together with any key in 0x43de00f switches to state
                    // 1.
                    if ((GameController.keysPressed & 0x1000000) != 0) {
                        if ((GameController.keysPressed & 0x43de00f) != 0) {
                            worldEntity[curEntity][2] = 1;
                        }
                    }
                    // State 1 falls back to 0 after standing still. Slot 10 also rises at the top
                    // of this method, so it climbs by 2 per idle frame and the switch happens on
                    // the sixth idle frame.
                    if (worldEntity[curEntity][2] == 1) {
                        if (speed > 0) {
                            worldEntity[curEntity][10] = 0;
                        } else if (worldEntity[curEntity][10]++ >= 10) {
                            worldEntity[curEntity][2] = 0;
                        }
                    } else if ((stateFlags & 0x10000) != 0 && (stateFlags & 0x200) == 0) {
                        // Being seen (stateFlags 0x10000) forces state 1 unless 0x200 is set.
                        worldEntity[curEntity][2] = 1;
                    }
                    // Speed eases toward the target, 256 per frame up and 512 per frame down: 0,
                    // 256, 512, 768 when starting and 768, 256, 0 when stopping.
                    approachValue(curEntity, speed, 256);
                    boolean blocked;
                    // Every state other than 0 moves at 1.5 times slot 7.
                    if (worldEntity[curEntity][2] == 0) {
                        blocked = entityMove(curEntity, worldEntity[curEntity][7], worldEntity[curEntity][6]);
                    } else {
                        blocked = entityMove(curEntity, worldEntity[curEntity][7] + (worldEntity[curEntity][7] >> 1),
                                worldEntity[curEntity][6]);
                    }
                    // pushing against a wall for a while presses the player to it
                    if (blocked && (worldEntity[curEntity][6] & 0x3f) == 0 && (stateFlags & 0x10000) == 0
                            && (stateFlags & 0x400) == 0) {
                        wallDirection = worldEntity[curEntity][6];
                        // After 7 blocked frames on a cardinal facing, the cell 16 sine units
                        // ahead is probed. If it is solid without attribute 2, the player presses
                        // against the wall (state 2) and group event 2 is raised.
                        if (wallPushCount++ >= 6) {
                            byte tile = getMap(worldEntity[curEntity][4] + (sin(worldEntity[curEntity][6]) << 4),
                                    worldEntity[curEntity][5] + (cos(worldEntity[curEntity][6]) << 4));
                            if ((tile & 1) != 0 && (tile & 2) == 0) {
                                wallPushCount = 0;
                                worldEntity[curEntity][2] = 2;
                                setEntityFlag(curEntity, 2);
                            }
                        }
                    } else if (speed != 0) {
                        wallDirection = -1;
                        wallPushCount = 0;
                    }
                    // The takedown prompt 0x20 from scanEnemies lets a press grab the nearest type
                    // 3 or 4 enemy within squared distance 800, in a 40-unit arc, that is not
                    // watching the player.
                    if (worldEntity[curEntity][2] != 3 && (stateFlags & 0x20) != 0) {
                        if ((GameController.keysPressed & 0x20a00) != 0) {
                            int target = findNearestTarget(curEntity, worldEntity[curEntity][6], 800, 40, 3, 4);
                            if (target != -1 && (worldEntity[target][9] & 0x40000) == 0) {
                                worldEntity[curEntity][2] = 8;
                                worldEntity[curEntity][14] = target;
                                // Both snap to their mid y and to 1536 units (6 map units) either
                                // side of the mid x, facing the same way with the player behind.
                                // With the player on the right, both face 192.
                                int midY = worldEntity[curEntity][5] + worldEntity[target][5] >> 1;
                                worldEntity[curEntity][5] = worldEntity[target][5] = midY;
                                int midX = worldEntity[curEntity][4] + worldEntity[target][4] >> 1;
                                if (worldEntity[curEntity][4] > worldEntity[target][4]) {
                                    worldEntity[curEntity][4] = midX + 1536;
                                    worldEntity[target][4] = midX - 1536;
                                    worldEntity[curEntity][6] = worldEntity[target][6] = 192;
                                    break;
                                }
                                worldEntity[curEntity][4] = midX - 1536;
                                worldEntity[target][4] = midX + 1536;
                                worldEntity[curEntity][6] = worldEntity[target][6] = 64;
                            }
                        }
                    }
                    break;
                }
            case 2:
                {
                    // pressed against a wall
                    if ((GameController.keysDown & 0xf) != 0) {
                        int dir = key2DirTab[GameController.keysDown & 0xf];
                        if (dir != -1) {
                            worldEntity[curEntity][6] = dir << 5;
                        }
                        speed = 512;
                    }
                    if (GameController.digitDirection != -1) {
                        worldEntity[curEntity][6] = GameController.digitDirection << 5;
                        speed = 512;
                    }
                    // Pressing a movement key toward the angle opposite the wall leaves the wall
                    // and raises group event 2.
                    if (worldEntity[curEntity][6] == (wallDirection + 128 & 0xff)) {
                        if ((GameController.keysPressed & 0x43de00f) != 0) {
                            worldEntity[curEntity][2] = 0;
                            setEntityFlag(curEntity, 2);
                            break;
                        }
                    }
                    // Converts the pressed direction into sliding along the wall; -1 (into or away
                    // from it) means standing still.
                    int turn = wallTurnTable[wallDirection >> 6][worldEntity[curEntity][6] >> 5];
                    if (turn == -1) {
                        speed = 0;
                    } else {
                        worldEntity[curEntity][6] = turn;
                    }
                    worldEntity[curEntity][7] = speed;
                    int oldX = worldEntity[curEntity][4];
                    int oldY = worldEntity[curEntity][5];
                    // Probes 16 sine units toward the wall plus a quarter of that along the slide.
                    // A free cell there means the wall ends, and the player may look around the
                    // corner.
                    int peekX = worldEntity[curEntity][4] + (sin(wallDirection) << 4) + (sin(turn) << 2);
                    int peekY = worldEntity[curEntity][5] + (cos(wallDirection) << 4) + (cos(turn) << 2);
                    if ((getMap(peekX, peekY) & 1) == 0) {
                        // at a corner: look around it
                        stateFlags |= 0x40;
                        worldEntity[curEntity][4] = peekX;
                        worldEntity[curEntity][5] = peekY;
                        // scanEnemies runs from the probe point with peeking true, which only adds
                        // visibility, and then the real position is restored.
                        scanEnemies(true);
                        worldEntity[curEntity][4] = oldX;
                        worldEntity[curEntity][5] = oldY;
                        worldEntity[curEntity][7] = 0;
                        if (peekFrame == 0) {
                            setEntityFlag(curEntity, 4);
                        }
                        // The peek index is the wall octant, plus 1 when the slide angle is less
                        // than half a turn past the wall angle. For example, wall 64 sliding
                        // toward 128 gives index 3 and code 4.
                        peekFrame = wallDirection >> 5;
                        if ((worldEntity[curEntity][6] - wallDirection & 0xff) < 128) {
                            peekFrame++;
                        }
                        // A press in 0x20a00 steps 2048 units around the corner and faces the old
                        // wall direction, unless a takedown is on offer.
                        if ((GameController.keysPressed & 0x20a00) != 0 && (stateFlags & 0x20) == 0) {
                            entityMove(curEntity, 2048, worldEntity[curEntity][6]);
                            worldEntity[curEntity][6] = wallDirection;
                            worldEntity[curEntity][2] = 0;
                            setEntityFlag(curEntity, 8192);
                            break;
                        }
                        peekFrame = peekFrames[peekFrame];
                        break;
                    }
                    entityMove(curEntity, worldEntity[curEntity][7], worldEntity[curEntity][6]);
                    if (peekFrame != 0) {
                        setEntityFlag(curEntity, 4);
                    }
                    peekFrame = 0;
                    break;
                }
            case 3:
                {
                    stateFlags |= 0x2000;
                    lockTarget = -1;
                    // In combat state 3 the four direction masks strike at angles 0, 128, 192 and
                    // 64. With no visible enemy, or when the nearest one is beyond 6, the player
                    // leaves combat.
                    if ((GameController.keysPressed & 0x43de00f) != 0) {
                        if ((GameController.keysPressed & 0x4004) != 0) {
                            attack(0);
                            break;
                        }
                        if ((GameController.keysPressed & 0x100008) != 0) {
                            attack(128);
                            break;
                        }
                        if ((GameController.keysPressed & 0x10001) != 0) {
                            attack(192);
                            break;
                        }
                        if ((GameController.keysPressed & 0x40002) != 0) {
                            attack(64);
                            break;
                        }
                    }
                    if (nearestEnemy == -1) {
                        worldEntity[curEntity][2] = 0;
                        worldEntity[curEntity][10] = 0;
                        break;
                    }
                    if (worldEntity[nearestEnemy][17] > 6) {
                        if ((stateFlags & 0x10000) != 0 && (stateFlags & 0x200) == 0) {
                            worldEntity[curEntity][2] = 1;
                        } else {
                            worldEntity[curEntity][2] = 0;
                        }
                        worldEntity[curEntity][10] = 0;
                    }
                    break;
                }
            case 4:
            case 5:
                stateFlags |= 0x2000;
                // Strike and hit-reaction states last 5 frames, then return to combat.
                if (worldEntity[curEntity][10] >= 5) {
                    worldEntity[curEntity][2] = 3;
                }
                break;
            case 6:
                stateFlags |= 0x2000;
                if (worldEntity[curEntity][10] >= 5) {
                    worldEntity[curEntity][2] = 3;
                }
                break;
            case 7:
                // State 7 walks the player along the nearest path, faster with flag 0x100; state
                // 10 picks that path first.
                if (worldEntity[curEntity][19] == -1) {
                    findNearestPath(curEntity);
                }
                if ((worldEntity[curEntity][9] & 0x100) != 0) {
                    followPath(curEntity, 896);
                } else {
                    followPath(curEntity, 768);
                }
                worldEntity[curEntity][7] = 768;
                speed = 768;
                break;
            case 8:
                // The grab kills the target when slot 10 reaches 3 and ends at 5.
                if (worldEntity[curEntity][10] == 3) {
                    startDying(worldEntity[curEntity][14]);
                    GameController.playSound(6);
                }
                if (worldEntity[curEntity][10] >= 5) {
                    worldEntity[curEntity][2] = 0;
                }
                break;
            case 9:
                if (worldEntity[curEntity][10] >= 6) {
                    worldEntity[curEntity][2] = 0;
                }
                break;
            case 10:
                findNearestPath(curEntity);
                worldEntity[curEntity][2] = 7;
                break;
            case 20:
                // Death animation shows frames 0..2 from slot 10 / 2; after 32 frames the game
                // leaves to menu state 31.
                worldEntity[curEntity][8] = worldEntity[curEntity][10] >> 1;
                if (worldEntity[curEntity][8] > 2) {
                    worldEntity[curEntity][8] = 2;
                }
                if (worldEntity[curEntity][10] >= 32) {
                    Menu.enterState(31, -1);
                    exitRequested = 1;
                }
                break;
            default:
                break;
        }
        // Stores the tile attributes under the player for drawEntities.
        worldEntity[curEntity][34] = getMap(worldEntity[curEntity][4], worldEntity[curEntity][5]);
        if (speed == 0) {
            worldEntity[curEntity][9] &= ~0x100000;
            worldEntity[curEntity][8] = 0;
        } else {
            // The walk cycle runs 0..11 while moving (drawn as 0..5); standing still clears it and
            // the moving bit.
            if (++worldEntity[curEntity][8] >= 12) {
                worldEntity[curEntity][8] = 0;
            }
            worldEntity[curEntity][9] |= 0x100000;
        }
        checkZones();
        if (oldState != worldEntity[curEntity][2]) {
            worldEntity[curEntity][10] = 0;
        }
    }

    /**
     * With a target within squared distance 500 in a 40-unit arc, turns to it, enters strike state
     * 4 and dashes 8. With none, it only dashes 7 along the angle and stays in state 3.
     */
    static void attack(int angle) {
        int target = findNearestTarget(curEntity, angle, 500, 40, 3, 4);
        if (target == -1) {
            worldEntity[curEntity][33] = 7;
            worldEntity[curEntity][32] = angle;
        } else {
            int toTarget = angleGet(worldEntity[target][4] - worldEntity[curEntity][4],
                    worldEntity[target][5] - worldEntity[curEntity][5]);
            worldEntity[curEntity][6] = toTarget;
            worldEntity[curEntity][2] = 4;
            worldEntity[curEntity][33] = 8;
            worldEntity[curEntity][10] = 0;
            worldEntity[curEntity][32] = worldEntity[curEntity][6];
        }
    }

    /**
     * Enemy step for types 3..5. It tracks how long the enemy has been unseen, turns pending
     * alerts into reactions through reactionTable and runs the state machine on slot 2. It then
     * applies the melee or shooting checks and drops footprints.
     */
    static void updateEnemy(int e) {
        int oldState = worldEntity[e][2];
        int kind = worldEntity[e][0] - 3;
        int minRange;
        int maxRange;
        // Range band in slot-17 units for shooting from state 19: type 3 needs above 20 and below
        // 30 (about 73..88 map units), type 4 above 8 and below 30.
        if (kind == 0) {
            minRange = 20;
            maxRange = 30;
        } else {
            minRange = 8;
            maxRange = 30;
        }
        worldEntity[e][9] &= 0x3fef7fef;
        // Slot 35 counts frames since the player last saw this enemy; footprints appear only while
        // it is between 1 and 79.
        if ((worldEntity[e][9] & 0x10000) == 0) {
            worldEntity[e][35]++;
        } else {
            worldEntity[e][35] = 0;
        }
        // While the enemy sees the player, its alert meter gains 64 at level 7 and loses 16 at the
        // end of the step. Starting from 0, the fifth consecutive frame reaches 256 and fires a
        // level-7 reaction.
        if ((worldEntity[e][9] & 0x40000) != 0) {
            alertEntity(e, 7, worldEntity[curEntity][4], worldEntity[curEntity][5], 64);
        }
        // Knockback and dashes work as they do for the player.
        if (worldEntity[e][33] > 0) {
            entityMove(e, worldEntity[e][33] << 8, worldEntity[e][32]);
            worldEntity[e][33] -= 3;
        }
        if (worldEntity[e][25] != -1) {
            // A pending alert acts only when it is higher than the level already reacted to (slot
            // 26); slot 26 returns to 0 when the enemy starts searching.
            if (worldEntity[e][25] > worldEntity[e][26]) {
                worldEntity[e][26] = worldEntity[e][25];
                int reaction = reactionTable[worldEntity[e][2]][worldEntity[e][26]];
                if (reaction != -1) {
                    switch (reaction) {
                        case 0:
                            if ((stateFlags & 0x200) == 0 && worldEntity[curEntity][2] == 0) {
                                worldEntity[curEntity][2] = 1;
                            }
                            break;
                        case 1:
                            if (worldEntity[e][2] != 19 && worldEntity[e][2] != 11) {
                                worldEntity[e][2] = 11;
                            }
                            // Enemies listening to level 4 within 200 units are alerted;
                            // alertEnemies squares the radius itself.
                            alertEnemies(4, worldEntity[e][4], worldEntity[e][5], 200);
                            if ((stateFlags & 0x200) == 0 && worldEntity[curEntity][2] == 0) {
                                worldEntity[curEntity][2] = 1;
                            }
                            break;
                        case 3:
                            if (worldEntity[e][2] != 14) {
                                worldEntity[e][2] = 14;
                            }
                            break;
                        case 4:
                            if (worldEntity[e][2] != 12) {
                                worldEntity[e][2] = 12;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            worldEntity[e][25] = -1;
        }
        switch (worldEntity[e][2]) {
            case 1:
                // State 1 picks the nearest path and patrols it, or idles if the level has none.
                findNearestPath(e);
                if (worldEntity[e][19] != -1) {
                    worldEntity[e][2] = 2;
                    break;
                }
                worldEntity[e][2] = 0;
                break;
            case 2:
                {
                    if ((worldEntity[e][9] & 0x100) != 0) {
                        followPath(e, 896);
                    } else {
                        followPath(e, 400);
                    }
                    // Keeps the current and home node up to date while inside a node, so a later
                    // return goes back to where the enemy left its route.
                    int sector = findNode(worldEntity[e][4] >> 8, worldEntity[e][5] >> 8);
                    if (sector != -1) {
                        worldEntity[e][22] = worldEntity[e][21] = sector;
                    }
                    // path point flags pick a look-around state
                    if ((worldEntity[e][9] & 0xf800000) != 0) {
                        if ((worldEntity[e][9] & 0x800000) != 0) {
                            worldEntity[e][2] = 5;
                        } else if ((worldEntity[e][9] & 0x1000000) != 0) {
                            worldEntity[e][2] = 3;
                        } else if ((worldEntity[e][9] & 0x2000000) != 0) {
                            worldEntity[e][2] = 7;
                        } else if ((worldEntity[e][9] & 0x4000000) != 0) {
                            worldEntity[e][2] = 9;
                        }
                        if ((worldEntity[e][9] & 0x8000000) != 0) {
                            worldEntity[e][2]++;
                        }
                        worldEntity[e][9] &= 0xf07fffff;
                        // Look-around states start from the facing rounded down to a multiple of
                        // 64; for example, 100 becomes 64.
                        worldEntity[e][6] &= 0xc0;
                    }
                    break;
                }
            case 3:
                if (worldEntity[e][10] >= 10) {
                    worldEntity[e][2] = 2;
                }
                break;
            case 4:
                if (worldEntity[e][10] >= 20) {
                    worldEntity[e][2] = 2;
                }
                break;
            // States 5 and 6 spin 16 per frame for 8 frames, a half turn.
            case 5:
                if (worldEntity[e][10] >= 8) {
                    worldEntity[e][2] = 2;
                    break;
                }
                worldEntity[e][6] = worldEntity[e][6] + 16 & 0xff;
                break;
            case 6:
                if (worldEntity[e][10] >= 8) {
                    worldEntity[e][2] = 2;
                    break;
                }
                worldEntity[e][6] = worldEntity[e][6] - 16 & 0xff;
                break;
            // States 7 and 9 play turnPattern at double speed over 12 frames (every second entry,
            // doubled). State 7 then turns 16 per frame until frame 20, a further half turn.
            // States 8 and 10 play the pattern at normal speed over 24 frames, and state 8 adds
            // the half turn up to frame 32.
            case 7:
                if (worldEntity[e][10] >= 12) {
                    if (worldEntity[e][10] >= 20) {
                        worldEntity[e][2] = 2;
                        break;
                    }
                    worldEntity[e][6] = worldEntity[e][6] + 16 & 0xff;
                    break;
                }
                worldEntity[e][6] = worldEntity[e][6] + turnPattern[worldEntity[e][10] << 1] * 2 & 0xff;
                break;
            case 8:
                if (worldEntity[e][10] >= 24) {
                    if (worldEntity[e][10] >= 32) {
                        worldEntity[e][2] = 2;
                        break;
                    }
                    worldEntity[e][6] = worldEntity[e][6] + 16 & 0xff;
                    break;
                }
                worldEntity[e][6] = worldEntity[e][6] + turnPattern[worldEntity[e][10]] & 0xff;
                break;
            case 9:
                if (worldEntity[e][10] >= 12) {
                    worldEntity[e][2] = 2;
                    break;
                }
                worldEntity[e][6] = worldEntity[e][6] + turnPattern[worldEntity[e][10] << 1] * 2 & 0xff;
                break;
            case 10:
                if (worldEntity[e][10] >= 24) {
                    worldEntity[e][2] = 2;
                    break;
                }
                worldEntity[e][6] = worldEntity[e][6] + turnPattern[worldEntity[e][10]] & 0xff;
                break;
            case 11:
                {
                    // chasing the last known position
                    if ((worldEntity[e][9] & 0x40000) != 0) {
                        worldEntity[e][27] = worldEntity[curEntity][4];
                        worldEntity[e][28] = worldEntity[curEntity][5];
                        worldEntity[e][10] = 0;
                        // Types 3 and 4 that see the player within their range band stop to shoot
                        // (state 19).
                        if (kind != 2 && worldEntity[e][17] < maxRange && worldEntity[e][17] > minRange) {
                            worldEntity[e][2] = 19;
                            break;
                        }
                    } else {
                        int dx = worldEntity[e][4] - worldEntity[e][27] >> 8;
                        int dy = worldEntity[e][5] - worldEntity[e][28] >> 8;
                        // Without sight, the chase ends within 10 map units of the point or after
                        // 128 frames, and the enemy searches (state 12).
                        if (dx * dx + dy * dy < 100 || worldEntity[e][10] > 128) {
                            worldEntity[e][2] = 12;
                            worldEntity[e][26] = 0;
                        }
                    }
                    worldEntity[e][6] = turnToward(worldEntity[e][6],
                            angleGet(worldEntity[e][27] - worldEntity[e][4], worldEntity[e][28] - worldEntity[e][5]), 2);
                    // Type 5 closes until slot 17 is 4 or less, then drains the player's health by
                    // 4 per frame.
                    if (kind == 2) {
                        if (worldEntity[e][17] > 4) {
                            entityMove(e, 648, worldEntity[e][6]);
                        } else if (worldEntity[curEntity][2] != 20) {
                            hurt(curEntity, 4);
                        }
                    } else {
                        entityMove(e, 896, worldEntity[e][6]);
                    }
                    int sector = findNode(worldEntity[e][4] >> 8, worldEntity[e][5] >> 8);
                    if (sector != -1) {
                        worldEntity[e][21] = sector;
                    }
                    break;
                }
            case 12:
                // State 12 sweeps with turnPattern for 24 frames. State 13 then walks back to the
                // home node and resumes its path, or idles.
                if (worldEntity[e][10] >= 24) {
                    worldEntity[e][2] = 13;
                    break;
                }
                worldEntity[e][6] = worldEntity[e][6] + turnPattern[worldEntity[e][10]] & 0xff;
                break;
            case 13:
                if (followRoute(e, worldEntity[e][22], 512)) {
                    if (worldEntity[e][19] != -1) {
                        worldEntity[e][2] = 2;
                        break;
                    }
                    worldEntity[e][2] = 0;
                }
                break;
            case 14:
                // State 14 walks to the node of the alert point, then searches.
                if (followRoute(e, worldEntity[e][23], 896)) {
                    worldEntity[e][2] = 12;
                    worldEntity[e][26] = 0;
                }
                break;
            case 16:
                stateFlags |= 0x2000;
                // Melee state 16 gives up to the chase if the player is beyond 6, steps in when
                // farther than 3, and lunges (state 17) when closer. The roll compares slot 10 & 7
                // with a random 0..7, so later frames of each 8 act more often.
                if (worldEntity[e][17] > 6) {
                    worldEntity[e][2] = 11;
                }
                worldEntity[e][6] = turnToward(worldEntity[e][6], angleGet(worldEntity[curEntity][4] - worldEntity[e][4],
                        worldEntity[curEntity][5] - worldEntity[e][5]), 2);
                if ((worldEntity[e][10] & 7) >= (randomBytes[randomIndex++ & 0xff] & 7)) {
                    if (worldEntity[e][17] > 3) {
                        entityMove(e, 1536, worldEntity[e][6]);
                        break;
                    }
                    worldEntity[e][6] = angleGet(worldEntity[curEntity][4] - worldEntity[e][4],
                            worldEntity[curEntity][5] - worldEntity[e][5]);
                    worldEntity[e][2] = 17;
                    break;
                }
                // While the player is striking, a 1-in-4 roll dodges 3072 units to one side.
                if (worldEntity[curEntity][2] == 4 && (randomBytes[randomIndex++ & 0xff] & 3) == 0) {
                    if ((randomBytes[randomIndex++ & 0xff] & 1) == 0) {
                        entityMove(e, 3072, worldEntity[e][6] + 64 & 0xff);
                        break;
                    }
                    entityMove(e, 3072, worldEntity[e][6] - 64 & 0xff);
                }
                break;
            case 17:
                stateFlags |= 0x2000;
                // The lunge dashes 8 on frame 8 and returns to melee at frame 10.
                if (worldEntity[e][10] == 8) {
                    worldEntity[e][33] = 8;
                    worldEntity[e][32] = worldEntity[e][6];
                    break;
                }
                if (worldEntity[e][10] >= 10) {
                    worldEntity[e][2] = 16;
                }
                break;
            case 18:
                stateFlags |= 0x2000;
                // Stagger lasts up to 5 frames, each with a 1-in-8 chance of ending early.
                if (worldEntity[e][10] < 5 && (randomBytes[randomIndex++ & 0xff] & 7) != 0) {
                    break;
                }
                worldEntity[e][2] = 16;
                break;
            case 19:
                // shooting at the player from range
                if (worldEntity[e][17] > maxRange || worldEntity[e][17] < minRange
                        || (worldEntity[e][9] & 0x40000) == 0) {
                    worldEntity[e][2] = 11;
                }
                // After 20 frames, fires every 8 frames, hitting the player for 64 and setting
                // 0x80000000, which selects the shooting frame when drawn.
                if (worldEntity[e][10] > 20 && (worldEntity[e][10] & 7) == 0) {
                    hurt(curEntity, 64);
                    GameController.playSound(5);
                    worldEntity[e][9] |= 0x80000000;
                }
                break;
            case 20:
                // Dying enemies animate frames 0..2 and are marked for removal after 32 frames.
                worldEntity[e][8] = worldEntity[e][10] >> 1;
                if (worldEntity[e][8] > 2) {
                    worldEntity[e][8] = 2;
                }
                if (worldEntity[e][10] >= 32) {
                    worldEntity[e][9] |= 1;
                }
                break;
            default:
                break;
        }
        // Meter decay comes after this frame's gains.
        decayAlert(e);
        switch (kind) {
            case 0:
            case 1:
                // Types 3 and 4 that see the player with slot 17 below 5 (under about 36 map
                // units) start melee. This forces the player into combat, facing opposite to the
                // enemy's facing.
                if ((worldEntity[e][9] & 0x40000) != 0 && worldEntity[e][2] != 16 && worldEntity[e][2] != 18
                        && worldEntity[e][2] != 17 && worldEntity[e][2] != 20 && worldEntity[e][17] < 5) {
                    worldEntity[e][2] = 16;
                    worldEntity[e][10] = 0;
                    if (worldEntity[curEntity][2] != 3 && worldEntity[curEntity][2] != 20) {
                        worldEntity[curEntity][2] = 3;
                        worldEntity[curEntity][6] = worldEntity[e][6] + 128 & 0xff;
                    }
                }
                break;
            case 2:
                // Type 5 fires a shot while chasing.
                if (worldEntity[e][2] == 11 && worldEntity[curEntity][2] != 20) {
                    spawnBullet(e);
                }
                break;
            default:
                break;
        }
        if ((worldEntity[e][9] & 0x100000) != 0 && worldEntity[e][35] < 80 && worldEntity[e][35] > 0) {
            spawnFootprint(e);
        }
        // Enemies that are not dying keep speed 768 and advance their frame counter.
        if (worldEntity[e][2] != 20) {
            worldEntity[e][7] = 768;
            worldEntity[e][8]++;
        }
        // Slot 10 restarts on a state change; entering the chase raises group event 8.
        if (worldEntity[e][2] != oldState) {
            worldEntity[e][10] = 0;
            if (worldEntity[e][2] == 11) {
                setEntityFlag(e, 8);
            }
        } else {
            worldEntity[e][10]++;
        }
    }

    // walks towards the goal node through the node route table
    static boolean followRoute(int e, int goal, int speed) {
        // Steers one frame toward the next node on the route from the current node (slot 21) to
        // goal. After 10 consecutive frames inside that node it becomes current, and the call
        // returns true once it is the goal. Slot 10 is the dwell counter and is cleared on leaving
        // the node.
        byte node = nodeRoutes[worldEntity[e][21]][goal];
        int dx = nodes[node][0] - (worldEntity[e][4] >> 8);
        int dy = nodes[node][1] - (worldEntity[e][5] >> 8);
        worldEntity[e][6] = turnToward(worldEntity[e][6], angleGet(dx, dy), 2);
        entityMove(e, speed, worldEntity[e][6]);
        if (inNode(worldEntity[e][4] >> 8, worldEntity[e][5] >> 8, node)) {
            if (worldEntity[e][10] >= 10) {
                worldEntity[e][21] = node;
                if (node == goal) {
                    return true;
                }
                worldEntity[e][10] = 0;
            }
        } else {
            worldEntity[e][10] = 0;
        }
        return false;
    }

    /**
     * Chooses the path whose first point is nearest by squared distance and restarts it from point
     * 0. Slot 19 is left as it was when the level has no paths.
     */
    static void findNearestPath(int e) {
        int best = 99999;
        for (int p = 0; p < pathCount; p++) {
            int dx = paths[p][0][0] - (worldEntity[e][4] >> 8);
            int dy = paths[p][0][1] - (worldEntity[e][5] >> 8);
            int distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                worldEntity[e][19] = p;
            }
        }
        worldEntity[e][20] = 0;
    }

    /**
     * While stateFlags 0x800 is off, drops a footprint every 4 frames, 4 sine units to the enemy's
     * left and right in turn. The print records its owner in slot 14 and a quarter-turn facing
     * 0..3 in slot 6.
     */
    static void spawnFootprint(int e) {
        if ((stateFlags & 0x800) != 0) {
            return;
        }
        if ((aniCount & 3) != 0) {
            return;
        }
        int angle = worldEntity[e][6];
        int side;
        if ((aniCount & 4) == 0) {
            side = angle + 64 & 0xff;
        } else {
            side = angle - 64 & 0xff;
        }
        int facing = angle + 32 & 0xff;
        short mark = claimEntity(50, worldEntity[e][4] + (sin(side) << 2), worldEntity[e][5] + (cos(side) << 2));
        // (angle + 32) >> 6 rounds the facing to the nearest quarter turn; for example, 100 gives
        // 2.
        worldEntity[mark][6] = facing >> 6;
        worldEntity[mark][14] = e;
    }

    /**
     * Every 4 frames, and only while the shooter is seen (slot 35 is 0), spawns a type-51 shot
     * three steps ahead that keeps a velocity of 4 sine units per frame.
     */
    static void spawnBullet(int e) {
        if ((aniCount & 3) == 0 && worldEntity[e][35] == 0) {
            int angle = worldEntity[e][6];
            int vx = sin(angle) << 2;
            int vy = cos(angle) << 2;
            short bullet = claimEntity(51, worldEntity[e][4] + vx * 3, worldEntity[e][5] + vy * 3);
            worldEntity[bullet][15] = vx;
            worldEntity[bullet][16] = vy;
        }
    }

    /**
     * Alerts each enemy that listens to this level (bit level of slot 30) and lies within radius
     * map units of (x, y). It adds a full meter, so the alert fires at once unless the level is
     * below the highest one the enemy has received.
     */
    static void alertEnemies(int level, int x, int y, int radius) {
        int radiusSquared = radius * radius;
        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
            if (worldEntity[e][0] >= 3 && worldEntity[e][0] <= 5 && (worldEntity[e][30] & 1 << level) != 0) {
                int dx = worldEntity[e][4] - x >> 8;
                int dy = worldEntity[e][5] - y >> 8;
                if (dx * dx + dy * dy <= radiusSquared) {
                    alertEntity(e, level, x, y, 256);
                }
            }
        }
    }

    /**
     * Alerts below the highest level this entity has received are ignored. Otherwise the meter
     * gains amount. At 256 the meter resets, the level becomes pending with (x, y) as the point to
     * chase and its node in slot 23, and stateFlags 0x200 is cleared.
     */
    static void alertEntity(int e, int level, int x, int y, int amount) {
        // Levels 7 and above are ignored while stateFlags has 0x200.
        if (level >= 7 && (stateFlags & 0x200) != 0) {
            return;
        }
        if (level >= worldEntity[e][24]) {
            worldEntity[e][24] = level;
            worldEntity[e][29] += amount;
            if (worldEntity[e][29] >= 256) {
                worldEntity[e][29] = 0;
                worldEntity[e][25] = level;
                worldEntity[e][27] = x;
                worldEntity[e][28] = y;
                worldEntity[e][23] = findNode(x >> 8, y >> 8);
                stateFlags &= ~0x200;
            }
        }
    }

    /**
     * Lowers the meter by 16 per frame, not below 0.
     */
    static void decayAlert(int e) {
        if (worldEntity[e][29] > 0) {
            worldEntity[e][29] -= 16;
            if (worldEntity[e][29] <= 0) {
                worldEntity[e][29] = 0;
            }
        }
    }

    // moves along the entity's patrol path
    static void followPath(int e, int speed) {
        // Heads straight for the current point at speed. Within 10 map units (squared 100), the
        // point's flags are applied and the next point is chosen. Flag 4 raises event 128, and
        // bits 0xf8 become slot-9 bits 0x800000..0x8000000, which ask updateEnemy for a
        // look-around.
        int path = worldEntity[e][19];
        int point = worldEntity[e][20];
        int dx = paths[path][point][0] - (worldEntity[e][4] >> 8);
        int dy = paths[path][point][1] - (worldEntity[e][5] >> 8);
        worldEntity[e][6] = angleGet(dx, dy);
        pathDistance = dx * dx + dy * dy;
        entityMove(e, speed, worldEntity[e][6]);
        worldEntity[e][9] |= 0x100000;
        if (pathDistance < 100) {
            short pointFlags = paths[path][point][2];
            if ((pointFlags & 4) != 0) {
                setEntityFlag(e, 128);
            }
            worldEntity[e][9] |= (pointFlags & 0xf8) << 20;
            // At the last point, event 64 is raised. Flag 1 stops in state 0, flag 2 reverses the
            // walk (bit 0x400000), and otherwise the path loops back to point 0.
            if (paths[path][point + 1][0] == -1) {
                setEntityFlag(e, 64);
                if ((pointFlags & 1) != 0) {
                    worldEntity[e][2] = 0;
                    return;
                }
                if ((pointFlags & 2) != 0) {
                    worldEntity[e][20]--;
                    worldEntity[e][9] |= 0x400000;
                    return;
                }
                worldEntity[e][20] = 0;
                return;
            }
            // Walking backward reaches point 0, then turns forward to point 1 and raises event 32.
            if ((worldEntity[e][9] & 0x400000) == 0) {
                point++;
            } else if (point == 0) {
                point = 1;
                worldEntity[e][9] &= ~0x400000;
                setEntityFlag(e, 32);
            } else {
                point--;
            }
            worldEntity[e][20] = point;
        }
    }

    /**
     * Returns the attribute byte of the worldMap tile under a position in 1/256 map units (4096
     * per tile); the index drops bit 7 of the tile code.
     */
    static byte getMap(int x, int y) {
        return tileFlags[worldMap[x >> 12][y >> 12] & 0x7f];
    }

    /**
     * Fires each armed zone that contains the player once: the zone is disarmed and event 256 << i
     * is raised for the player's group.
     */
    static void checkZones() {
        int x = worldEntity[curEntity][4] >> 8;
        int y = worldEntity[curEntity][5] >> 8;
        for (int i = 0; i < 8; i++) {
            if (zones[i][0] != -1 && x >= zones[i][0] && x <= zones[i][2] && y >= zones[i][1] && y <= zones[i][3]) {
                zones[i][0] = -1;
                setEntityFlag(curEntity, 256 << i);
            }
        }
    }

    /**
     * Counts active and sleeping entities per group; removed and free slots are not counted.
     */
    static void countGroups() {
        for (int i = 0; i < 16; i++) {
            groupCount[i] = 0;
        }
        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
            groupCount[worldEntity[e][13]]++;
        }
        for (int e = entListR; e != -1; e = worldEntity[e][3]) {
            groupCount[worldEntity[e][13]]++;
        }
    }

    /**
     * Hurts every active entity within squared distance 1000 (about 31 map units) of (x, y) by
     * 4000 and knocks types up to 5 away. It skips entities marked for removal or carrying 0x2000,
     * and skips the player when stateFlags 0x1000 is set.
     */
    static void explode(int x, int y) {
        GameController.playSound(3);
        int e = entListA;
        while (e != -1) {
            // stateFlags 0x1000 makes the player immune.
            if (e == curEntity && (stateFlags & 0x1000) != 0) {
                e = worldEntity[e][3];
                continue;
            }
            if ((worldEntity[e][9] & 0x2001) == 0) {
                int dx = worldEntity[e][4] - x >> 8;
                int dy = worldEntity[e][5] - y >> 8;
                int distance = dx * dx + dy * dy;
                // The push angle is the 8-way direction from the blast to the entity, times 32.
                int push = direction8(dx, dy) << 5;
                if (distance < 1000) {
                    hurt(e, 4000);
                    if (worldEntity[e][0] <= 5) {
                        worldEntity[e][33] = 10;
                        worldEntity[e][32] = push;
                    }
                }
            }
            e = worldEntity[e][3];
        }
    }

    /**
     * Returns the entity of type minType..maxType with the smallest checkTarget distance, or -1;
     * bestDistance keeps that distance.
     */
    static int findNearestTarget(int from, int angle, int range, int arc, int minType, int maxType) {
        int best = -1;
        bestDistance = 8388607;
        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
            if (worldEntity[e][0] >= minType && worldEntity[e][0] <= maxType) {
                int distance = checkTarget(from, angle, e, range, arc);
                if (distance != -1 && distance < bestDistance) {
                    best = e;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    // squared distance to a target inside the arc with a clear line, or -1
    static int checkTarget(int from, int angle, int target, int range, int arc) {
        // dx and dy are in map units, so range is a squared distance; range 500, for example,
        // reaches about 22 units.
        int dx = worldEntity[target][4] - worldEntity[from][4] >> 8;
        int dy = worldEntity[target][5] - worldEntity[from][5] >> 8;
        int x = worldEntity[from][4];
        int y = worldEntity[from][5];
        blockedY = -1;
        blockedX = -1;
        targetDist = dx * dx + dy * dy;
        if (targetDist > range) {
            return -1;
        }
        // Targets within a quarter of the range get a doubled arc.
        if (targetDist < range >> 2) {
            arc <<= 1;
        }
        // The angle gap is taken mod 256 and passes when it is within arc of 0 either way. For
        // example, facing 64 with the target at 100 gives 220, which lies inside 216..255 for arc
        // 40.
        int diff = angle - angleGet(dx, dy) & 0xff;
        if (diff < 256 - arc && diff > arc) {
            return -1;
        }
        // The line test samples 15 points from the source, each 1/16 of the way further, so the
        // target's own cell is not tested. A solid cell stores its position in blockedX and
        // blockedY.
        int stepX = dx << 4;
        int stepY = dy << 4;
        for (int i = 0; i < 15; i++) {
            if ((getMap(x, y) & 1) != 0) {
                blockedX = x;
                blockedY = y;
                return -1;
            }
            x += stepX;
            y += stepY;
        }
        return targetDist;
    }

    // updates which enemies see the player and which the player sees
    static void scanEnemies(boolean peeking) {
        // Recomputes, for every live enemy, its slot-17 distance and three sight bits: 0x10000 the
        // player can see it, 0x20000 it is in front of the player, 0x40000 it sees the player.
        // With peeking true, only visibility and the nearest distances change.
        int x = worldEntity[curEntity][4];
        int y = worldEntity[curEntity][5];
        stateFlags &= ~0x10000;
        nearestVisibleDist = 99999;
        nearestEnemyDist = 99999;
        nearestEnemy = -1;
        // When the player is pressed to a wall, the viewpoint moves toward the wall by the
        // player's radius.
        if (worldEntity[curEntity][2] == 2) {
            int reach = GameScreen.entityTypes[1][0];
            x += sin(wallDirection) * reach;
            y += cos(wallDirection) * reach;
        }
        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
            if (worldEntity[e][0] >= 3 && worldEntity[e][0] <= 5 && worldEntity[e][2] != 20) {
                if (!peeking) {
                    // Bits are kept while peeking, so the corner view adds to the normal scan made
                    // earlier in the same frame.
                    worldEntity[e][9] &= ~0x70000;
                }
                int dx = worldEntity[e][4] - x >> 8;
                int dy = worldEntity[e][5] - y >> 8;
                int distance = dx * dx + dy * dy;
                // Slot 17 is the squared map-unit distance / 256; 60 units, for example, gives 14.
                worldEntity[e][17] = distance >> 8;
                if (nearestEnemyDist > worldEntity[e][17]) {
                    nearestEnemyDist = worldEntity[e][17];
                }
                // Only enemies within 200 map units are considered for sight.
                if (distance < 40000) {
                    int visible = 1;
                    if (worldEntity[curEntity][2] == 2 && !peeking) {
                        // When the player is pressed to a wall, enemies on its far side are
                        // hidden: wall 0 hides those with smaller y, 64 those with larger x, 128
                        // larger y and 192 smaller x.
                        switch (wallDirection >> 6) {
                            case 0:
                                if (worldEntity[e][5] < worldEntity[curEntity][5]) {
                                    visible = 0;
                                }
                                break;
                            case 1:
                                if (worldEntity[e][4] > worldEntity[curEntity][4]) {
                                    visible = 0;
                                }
                                break;
                            case 2:
                                if (worldEntity[e][5] > worldEntity[curEntity][5]) {
                                    visible = 0;
                                }
                                break;
                            case 3:
                                if (worldEntity[e][4] < worldEntity[curEntity][4]) {
                                    visible = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (visible != 0) {
                        // Sight is blocked by tile attribute 0x80 at any of the 15 sample points.
                        int stepX = dx << 4;
                        int stepY = dy << 4;
                        int px = x;
                        int py = y;
                        for (int i = 0; i < 15; i++) {
                            if ((getMap(px, py) & 0x80) != 0) {
                                visible = 0;
                                break;
                            }
                            px += stepX;
                            py += stepY;
                        }
                    }
                    if (visible != 0) {
                        worldEntity[e][9] |= 0x10000;
                        if (nearestVisibleDist > worldEntity[e][17]) {
                            nearestVisibleDist = worldEntity[e][17];
                            nearestEnemy = e;
                        }
                        if (!peeking) {
                            int toEnemy = angleGet(dx, dy);
                            int diff = worldEntity[curEntity][6] - toEnemy & 0xff;
                            // In front of the player means within 32 of the player's facing.
                            if (diff >= 224 || diff <= 32) {
                                worldEntity[e][9] |= 0x20000;
                                // A close enemy (slot 17 below 3) that is not type 5, in front of
                                // the player and outside combat, offers a takedown.
                                if (worldEntity[e][0] != 5 && worldEntity[e][17] < 3 && (stateFlags & 0x2000) == 0) {
                                    stateFlags |= 0x20;
                                }
                                // With inventory bit 8, the player locks on to an enemy in front;
                                // after 24 frames the finisher becomes available on it.
                                if ((inventory & 8) != 0) {
                                    if (lockTarget != e) {
                                        lockCounter = 0;
                                        lockTarget = e;
                                    }
                                    if (lockCounter < 24) {
                                        lockCounter++;
                                    } else {
                                        worldEntity[curEntity][14] = e;
                                        stateFlags |= 0x80;
                                    }
                                }
                            }
                            // The enemy sees the player when its facing is within 40 of the
                            // direction to the player (the angle to the enemy plus 128), unless
                            // stateFlags 0x200 is set.
                            int facing = worldEntity[e][6] - toEnemy + 128 & 0xff;
                            if ((facing >= 216 || facing <= 40) && (stateFlags & 0x200) == 0) {
                                worldEntity[e][9] |= 0x40000;
                                spotted = true;
                                stateFlags |= 0x10000;
                                stateFlags &= ~0x20;
                            }
                        }
                    }
                }
            }
        }
        // The lock is lost when its target is no longer in front.
        if (lockTarget != -1 && (worldEntity[lockTarget][9] & 0x20000) == 0) {
            lockTarget = -1;
            lockCounter = 0;
        }
    }

    /**
     * Moves slot 7 toward target by step when speeding up and by 2 * step when slowing, clamping
     * at 0 so a reversal stops first.
     */
    static void approachValue(int e, int target, int step) {
        if (worldEntity[e][7] == target) {
            return;
        }
        if (target >= 0) {
            if (worldEntity[e][7] > target) {
                worldEntity[e][7] -= step << 1;
                if (worldEntity[e][7] < 0) {
                    worldEntity[e][7] = 0;
                }
            } else {
                worldEntity[e][7] += step;
                if (worldEntity[e][7] > target) {
                    worldEntity[e][7] = target;
                }
            }
        } else if (worldEntity[e][7] < target) {
            worldEntity[e][7] += step << 1;
            if (worldEntity[e][7] > 0) {
                worldEntity[e][7] = 0;
            }
        } else {
            worldEntity[e][7] -= step;
            if (worldEntity[e][7] < target) {
                worldEntity[e][7] = target;
            }
        }
    }

    // moves with wall collision and corner sliding; returns true when blocked
    static boolean entityMove(int e, int speed, int angle) {
        // Moves e by speed along angle, one axis at a time, against solid tile attribute 1 and the
        // type's radius. Speeds above 2048 are split into steps of 2048, and a blocked step ends
        // the move. Sets the moving bit, and 0x8000 when blocked.
        int x = worldEntity[e][4];
        int y = worldEntity[e][5];
        int radius = GameScreen.entityTypes[worldEntity[e][0]][0] << 8;
        boolean blocked = false;
        if (speed == 0) {
            return false;
        }
        // A negative speed moves backward: the angle turns by 128.
        if (speed < 0) {
            speed = -speed;
            angle = angle + 128 & 0xff;
        }
        if (speed > 2048) {
            if (entityMove(e, 2048, angle)) {
                return true;
            }
            speed -= 2048;
            x = worldEntity[e][4];
            y = worldEntity[e][5];
        }
        // Each axis step is sin or cos times speed / 256.
        int vx = sin(angle) * speed;
        int vy = cos(angle) * speed;
        int newX = x + (vx >> 8);
        int probeX;
        if (vx > 0) {
            probeX = newX + radius;
            if (probeX >= worldWidth) {
                newX = probeX = worldEntity[e][4];
            }
        } else {
            probeX = newX - radius;
            if (probeX < 0) {
                newX = probeX = worldEntity[e][4];
            }
        }
        // probeX is the leading edge; a solid cell there cancels the x move. Otherwise a solid
        // cell at the lower or upper edge nudges y by 512 away from it, sliding the entity round
        // corners.
        if ((getMap(probeX, y) & 1) != 0) {
            newX = worldEntity[e][4];
            blocked = true;
        } else {
            int slide = 0;
            if ((getMap(probeX, y + radius + 512) & 1) != 0) {
                slide -= 512;
            }
            if ((getMap(probeX, y - radius) & 1) != 0) {
                slide += 512;
            }
            y += slide;
        }
        int newY = y + (vy >> 8);
        int probeY;
        if (vy > 0) {
            // Moving down, the probe reaches radius + 512 below the centre, so entities keep extra
            // room below.
            probeY = newY + radius + 512;
            if (probeY >= worldHeight) {
                newY = probeY = worldEntity[e][5];
            }
        } else {
            probeY = newY - radius;
            if (probeY < 0) {
                newY = probeY = worldEntity[e][5];
            }
        }
        // Tested at the new x: a solid cell blocks y; otherwise solid cells to either side nudge x
        // by 512.
        if ((getMap(newX, probeY) & 1) != 0) {
            newY = worldEntity[e][5];
            blocked = true;
        } else {
            int slide = 0;
            if ((getMap(newX + radius, probeY) & 1) != 0) {
                slide -= 512;
            }
            if ((getMap(newX - radius, probeY) & 1) != 0) {
                slide += 512;
            }
            newX += slide;
        }
        worldEntity[e][4] = newX;
        worldEntity[e][5] = newY;
        worldEntity[e][9] |= 0x100000;
        if (blocked) {
            worldEntity[e][9] |= 0x8000;
        }
        return blocked;
    }

    // turns an angle towards the target by 1/2^shift of the difference
    static int turnToward(int current, int target, int shift) {
        // With shift 2, a gap within 4 snaps to target; otherwise the angle moves a quarter of the
        // way by the short way round. For example, 10 toward 100 gives 33, and 250 toward 10
        // unwraps 10 to 266 and gives 254.
        int diff = current - target;
        int limit = 1 << shift;
        if (diff >= -limit && diff <= limit) {
            return target;
        }
        if (diff > 128) {
            target += 256;
        }
        if (diff < -128) {
            target -= 256;
        }
        return current - (current >> shift) + (target >> shift) & 0xff;
    }

    /**
     * Tests every pair of active entities without flag 0x400 for box overlap of their summed
     * radii. Pairs with the player handle touch, melee hits and damage; enemies touching an active
     * line entity destroy it; pairs that both carry 0x800 are pushed apart.
     */
    static void collideEntities() {
        int first = entListA;
        while (first != -1) {
            if ((worldEntity[first][9] & 0x400) != 0) {
                first = worldEntity[first][3];
                continue;
            }
            int second = worldEntity[first][3];
            while (second != -1) {
                if ((worldEntity[second][9] & 0x400) != 0) {
                    second = worldEntity[second][3];
                    continue;
                }
                // reach is the summed radii in position units. low is the entity with the smaller
                // type number, so the player (type 1) is always low when present.
                int reach = GameScreen.entityTypes[worldEntity[first][0]][0]
                        + GameScreen.entityTypes[worldEntity[second][0]][0] << 8;
                int dx = worldEntity[first][4] - worldEntity[second][4];
                if (dx > -reach && dx < reach) {
                    int dy = worldEntity[first][5] - worldEntity[second][5];
                    if (dy > -reach && dy < reach) {
                        int low;
                        int high;
                        if (worldEntity[first][0] < worldEntity[second][0]) {
                            low = first;
                            high = second;
                        } else {
                            low = second;
                            high = first;
                        }
                        // Touching the player sets 0x10000000 on the other entity, which the next
                        // updateEntities reads for pickups and hold actions.
                        if (worldEntity[low][0] == 1) {
                            worldEntity[high][9] |= 0x10000000;
                            switch (worldEntity[high][0]) {
                                case 3:
                                case 4:
                                    if (worldEntity[low][2] != 6 && worldEntity[high][2] != 18) {
                                        GameController.playSound(0);
                                        // A striking player (state 4) staggers the enemy, knocks
                                        // it back along the player's facing and deals 32. State 5
                                        // deals 200 and stops the player's dash.
                                        if (worldEntity[low][2] == 4) {
                                            worldEntity[high][2] = 18;
                                            worldEntity[high][10] = 0;
                                            worldEntity[high][33] = 10;
                                            worldEntity[high][32] = worldEntity[low][6];
                                            hurt(high, 32);
                                            spawnEffect(9, worldEntity[high][4], worldEntity[high][5] - 7680);
                                            break;
                                        }
                                        if (worldEntity[low][2] == 5) {
                                            worldEntity[high][2] = 18;
                                            worldEntity[high][10] = 0;
                                            worldEntity[high][33] = 5;
                                            worldEntity[high][32] = worldEntity[low][6];
                                            worldEntity[low][33] = 0;
                                            hurt(high, 200);
                                            spawnEffect(9, worldEntity[high][4], worldEntity[high][5] - 7680);
                                            break;
                                        }
                                        // An enemy not yet in combat enters it unless stateFlags
                                        // has 0x200.
                                        if (worldEntity[high][2] < 16) {
                                            if ((stateFlags & 0x200) == 0) {
                                                worldEntity[high][2] = 16;
                                            }
                                            break;
                                        }
                                        // Otherwise an enemy already in combat hits the player:
                                        // state 6, knockback along the enemy's facing and 64
                                        // damage.
                                        if (worldEntity[low][2] != 20) {
                                            worldEntity[low][2] = 6;
                                            worldEntity[low][10] = 0;
                                            worldEntity[low][33] = 10;
                                            worldEntity[low][32] = worldEntity[high][6];
                                            hurt(low, 64);
                                            spawnEffect(9, worldEntity[low][4], worldEntity[low][5] - 7680);
                                        }
                                    }
                                    break;
                                // A player touching a type 24 or 25 entity skips the rest of the
                                // pair handling.
                                case 24:
                                case 25:
                                    second = worldEntity[second][3];
                                    continue;
                                default:
                                    break;
                            }
                        }
                        // An enemy touching a line entity in a nonzero state removes the line and
                        // spawns an explosion at the enemy.
                        if ((worldEntity[high][0] == 24 || worldEntity[high][0] == 25) && worldEntity[high][2] != 0
                                && worldEntity[low][0] >= 3 && worldEntity[low][0] <= 5) {
                            worldEntity[high][9] |= 1;
                            claimEntity(7, worldEntity[low][4], worldEntity[low][5]);
                            second = worldEntity[second][3];
                            continue;
                        }
                        // push both apart until they no longer overlap
                        if ((worldEntity[low][9] & worldEntity[high][9] & 0x800) != 0) {
                            int tries = 0;
                            int distance;
                            do {
                                int lowX = worldEntity[low][4];
                                int lowY = worldEntity[low][5];
                                int highX = worldEntity[high][4];
                                int highY = worldEntity[high][5];
                                // Each pass moves each pushable entity (no 0x1000) away from the
                                // pair's midpoint by its offset >> the type's weight. The move is
                                // clamped to the world and undone per axis when it would enter a
                                // solid cell. Passes repeat until the distance reaches reach or 10
                                // passes are done. For example, offsets of ±400 with weight 1 move
                                // each entity 200 further out.
                                int midX = lowX + highX >> 1;
                                int midY = lowY + highY >> 1;
                                if ((worldEntity[low][9] & 0x1000) == 0) {
                                    int startX = lowX;
                                    int startY = lowY;
                                    int weight = GameScreen.entityTypes[worldEntity[low][0]][2];
                                    int nextX = startX + (lowX - midX >> weight);
                                    if (nextX < 0) {
                                        nextX = 0;
                                    }
                                    if (nextX >= worldWidth) {
                                        nextX = worldWidth - 1;
                                    }
                                    if ((getMap(nextX, startY) & 1) != 0) {
                                        nextX = lowX;
                                    }
                                    int nextY = startY + (lowY - midY >> weight);
                                    if (nextY < 0) {
                                        nextY = 0;
                                    }
                                    if (nextY >= worldHeight) {
                                        nextY = worldHeight - 1;
                                    }
                                    if ((getMap(nextX, nextY) & 1) != 0) {
                                        nextY = lowY;
                                    }
                                    worldEntity[low][4] = nextX;
                                    worldEntity[low][5] = nextY;
                                }
                                if ((worldEntity[high][9] & 0x1000) == 0) {
                                    int startX = highX;
                                    int startY = highY;
                                    int weight = GameScreen.entityTypes[worldEntity[high][0]][2];
                                    int nextX = startX + (highX - midX >> weight);
                                    if (nextX < 0) {
                                        nextX = 0;
                                    }
                                    if (nextX >= worldWidth) {
                                        nextX = worldWidth - 1;
                                    }
                                    if ((getMap(nextX, startY) & 1) != 0) {
                                        nextX = highX;
                                    }
                                    int nextY = startY + (highY - midY >> weight);
                                    if (nextY < 0) {
                                        nextY = 0;
                                    }
                                    if (nextY >= worldHeight) {
                                        nextY = worldHeight - 1;
                                    }
                                    if ((getMap(nextX, nextY) & 1) != 0) {
                                        nextY = highY;
                                    }
                                    worldEntity[high][4] = nextX;
                                    worldEntity[high][5] = nextY;
                                }
                                int absX = worldEntity[low][4] - worldEntity[high][4];
                                if (absX < 0) {
                                    absX = -absX;
                                }
                                int absY = worldEntity[low][5] - worldEntity[high][5];
                                if (absY < 0) {
                                    absY = -absY;
                                }
                                // Octagonal distance estimate: the larger axis plus a quarter of
                                // the smaller; 400 and 100, for example, give 425.
                                if (absX > absY) {
                                    distance = absX + (absY >> 2);
                                } else {
                                    distance = absY + (absX >> 2);
                                }
                                tries++;
                            } while (distance < reach && tries < 10);
                        }
                    }
                }
                second = worldEntity[second][3];
            }
            first = worldEntity[first][3];
        }
    }

    /**
     * Subtracts damage from slot 11 unless the entity has 0x2000 or the removal mark; with
     * foundCodesBitField bit 2, the player's health is put back. At 0 or below the entity gets
     * dead bit 0x20000000 and loses its knockback. The player and enemies start dying; other types
     * are marked for removal.
     */
    static void hurt(int e, int damage) {
        if ((worldEntity[e][9] & 0x2001) != 0) {
            return;
        }
        worldEntity[e][11] -= damage;
        if ((GameController.foundCodesBitField & 2) != 0 && worldEntity[e][0] == 1) {
            worldEntity[e][11] += damage;
        }
        if (worldEntity[e][11] <= 0) {
            worldEntity[e][9] |= 0x20000000;
            worldEntity[e][33] = 0;
            switch (worldEntity[e][0]) {
                case 1:
                    startDying(e);
                    break;
                case 3:
                case 4:
                case 5:
                    startDying(e);
                    break;
                default:
                    worldEntity[e][9] |= 1;
                    break;
            }
        }
    }

    static void drawEntities() {
        // Draws active entities row by row from depthRows, back to front, at 1.5 times their map
        // position minus the shaken view. Sprite, row and frame come from type, state and facing.
        // Overlay tiles are redrawn over flagged entities, and debug crosses are drawn in the
        // debug view.
        int walkFrame = aniCount >> 2 & 3;
        int viewX = screenX - shakeX;
        int viewY = screenY - shakeY;
        // walkFrame runs 0, 1, 2, 1 over 16 frames. idleFrame follows it for 16 frames, then holds
        // 1 for the next 16.
        if (walkFrame == 3) {
            walkFrame = 1;
        }
        int idleFrame;
        if ((aniCount & 0x10) == 0) {
            idleFrame = walkFrame;
        } else {
            idleFrame = 1;
        }
        for (int row = 0; row < 80; row++) {
            for (int e = depthRows[row]; e != -1; e = worldEntity[e][12]) {
                int x = (worldEntity[e][4] >> 8) + (worldEntity[e][4] >> 9) - viewX;
                int y = (worldEntity[e][5] >> 8) + (worldEntity[e][5] >> 9) - viewY;
                int flip;
                if ((worldEntity[e][9] & 0x20) != 0) {
                    flip = 1;
                } else {
                    flip = 0;
                }
                clip();
                switch (worldEntity[e][0]) {
                    case 1:
                        {
                            y += 4;
                            // facing is facingFrames of the octant; drawDirectional turns it into
                            // a row and a mirror flag.
                            int facing = facingFrames[(worldEntity[e][6] + 16 & 0xff) >> 5];
                            // Tile attribute 0x10 under the player selects row 15, whatever its
                            // state.
                            if ((worldEntity[curEntity][34] & 0x10) != 0) {
                                if (worldEntity[e][7] == 0) {
                                    drawDirectional(9, x, y, 2, 15, 0);
                                    break;
                                }
                                drawDirectional(9, x, y, 2 + (aniCount >> 1) % 3, 15, 0);
                                break;
                            }
                            if ((worldEntity[curEntity][9] & 0x80000000) != 0) {
                                drawDirectional(9, x, y, 4, 12, facing);
                                break;
                            }
                            switch (worldEntity[curEntity][2]) {
                                case 0:
                                case 7:
                                case 10:
                                    if (worldEntity[e][7] == 0) {
                                        drawDirectional(9, x, y, idleFrame, 6, facing);
                                        break;
                                    }
                                    if ((worldEntity[curEntity][9] & 0x100) != 0) {
                                        drawDirectional(9, x, y, worldEntity[e][8] >> 1, 3, facing);
                                        break;
                                    }
                                    drawDirectional(9, x, y, worldEntity[e][8] >> 1, 0, facing);
                                    break;
                                case 1:
                                    if (worldEntity[e][7] == 0) {
                                        drawDirectional(9, x, y, idleFrame, 6, facing);
                                        break;
                                    }
                                    drawDirectional(9, x, y, worldEntity[e][8] >> 1, 3, facing);
                                    break;
                                case 2:
                                    // Corner-peek codes: a code p > 0 draws frame 2 + ((p - 1) &
                                    // 1) in row 16 + ((p - 1) >> 1 & 1); a negative code does the
                                    // same for -p, mirrored.
                                    if (peekFrame != 0) {
                                        if (peekFrame > 0) {
                                            drawSprite(9, x, y, 2 + (peekFrame - 1 & 1), 16 + (peekFrame - 1 >> 1 & 1), 0);
                                            break;
                                        }
                                        drawSprite(9, x, y, 2 + (-peekFrame - 1 & 1), 16 + (-peekFrame - 1 >> 1 & 1), 1);
                                        break;
                                    }
                                    if (worldEntity[e][7] == 0) {
                                        drawDirectional(9, x, y, 3, 6, wallDirection >> 6);
                                        break;
                                    }
                                    drawDirectional(9, x, y, 3 + walkFrame, 6, wallDirection >> 6);
                                    break;
                                case 3:
                                    drawDirectional(9, x, y, walkFrame, 9, facing);
                                    break;
                                case 4:
                                    if (worldEntity[e][10] < 2) {
                                        drawDirectional(9, x, y, 4, 9, facing);
                                        break;
                                    }
                                    drawDirectional(9, x, y, 5, 9, facing);
                                    break;
                                case 5:
                                    if (worldEntity[e][6] > 128) {
                                        drawSprite(9, x, y, 2, 16, 1);
                                        break;
                                    }
                                    drawSprite(9, x, y, 2, 16, 0);
                                    break;
                                case 6:
                                    drawDirectional(9, x, y, 0, 12, facing);
                                    break;
                                case 8:
                                    {
                                        int side;
                                        // During the grab the player is drawn mirrored when it
                                        // stands to the right of its target.
                                        if (worldEntity[e][4] > worldEntity[worldEntity[e][14]][4]) {
                                            side = 1;
                                        } else {
                                            side = 0;
                                        }
                                        if (worldEntity[curEntity][10] <= 3) {
                                            drawSprite(9, x, y, 0, 15, side);
                                            break;
                                        }
                                        drawSprite(9, x, y, 1, 15, side);
                                        break;
                                    }
                                case 9:
                                    if (worldEntity[curEntity][10] <= 2) {
                                        drawDirectional(9, x, y, 3, 12, facing);
                                        break;
                                    }
                                    drawDirectional(9, x, y, 4, 12, facing);
                                    break;
                                case 20:
                                    if (worldEntity[e][10] >= 10 && (aniCount & 1) != 0) {
                                        break;
                                    }
                                    drawDirectional(9, x, y, worldEntity[e][8], 12, facing);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 2:
                        {
                            int facing = facingFrames[(worldEntity[e][6] + 16 & 0xff) >> 5];
                            if (worldEntity[e][2] == 0) {
                                drawDirectional(13, x, y, idleFrame, 3, facing);
                                break;
                            }
                            drawDirectional(13, x, y, (aniCount >> 1) % 6, 0, facing);
                            break;
                        }
                    case 3:
                    case 4:
                        {
                            int facing = facingFrames[(worldEntity[e][6] + 16 & 0xff) >> 5];
                            // Only seen enemies are drawn, unless stateFlags has 0x800.
                            if ((stateFlags & 0x800) == 0 && (worldEntity[e][9] & 0x10000) == 0) {
                                break;
                            }
                            int sprite;
                            if (worldEntity[e][0] == 3) {
                                sprite = 10;
                            } else {
                                sprite = 11;
                            }
                            switch (worldEntity[e][2]) {
                                case 0:
                                    drawDirectional(sprite, x, y, 0, 0, facing);
                                    break;
                                case 11:
                                case 14:
                                    drawDirectional(sprite, x, y, (aniCount >> 1) % 6, 3, facing);
                                    break;
                                case 12:
                                    drawDirectional(sprite, x, y, 0, 0, facing);
                                    break;
                                case 16:
                                    if ((worldEntity[e][9] & 0x40000000) != 0) {
                                        drawDirectional(sprite, x, y, 4, 6, facing);
                                        break;
                                    }
                                    drawDirectional(sprite, x, y, walkFrame, 6, facing);
                                    break;
                                case 17:
                                    if (worldEntity[e][10] < 8) {
                                        drawDirectional(sprite, x, y, 3, 6, facing);
                                        break;
                                    }
                                    drawDirectional(sprite, x, y, 4, 6, facing);
                                    break;
                                case 18:
                                    if (facing == 0) {
                                        drawSprite(sprite, x, y, 2, 9, 0);
                                        break;
                                    }
                                    drawSprite(sprite, x, y, 2, 10, 0);
                                    break;
                                case 19:
                                    if ((worldEntity[e][9] & 0x80000000) == 0) {
                                        drawDirectional(sprite, x, y, 0, 9, facing);
                                        break;
                                    }
                                    drawDirectional(sprite, x, y, 1, 9, facing);
                                    break;
                                case 20:
                                    if (worldEntity[e][10] >= 10 && (aniCount & 1) != 0) {
                                        break;
                                    }
                                    if (facing > 1 && facing != 7) {
                                        drawDirectional(sprite, x, y, 2 + worldEntity[e][8], 10, 0);
                                        break;
                                    }
                                    drawDirectional(sprite, x, y, 2 + worldEntity[e][8], 9, 0);
                                    break;
                                default:
                                    drawWalker(e, sprite, x, y, facing);
                                    break;
                            }
                            break;
                        }
                    case 5:
                        {
                            int facing = facingFrames[(worldEntity[e][6] + 16 & 0xff) >> 5];
                            if (worldEntity[e][2] == 20) {
                                if (worldEntity[e][10] >= 10 && (aniCount & 1) != 0) {
                                    break;
                                }
                                if (facing > 4) {
                                    drawDirectional(12, x, y, worldEntity[e][8] + 1, 6, 1);
                                    break;
                                }
                                drawDirectional(12, x, y, worldEntity[e][8] + 1, 6, 0);
                                break;
                            }
                            if ((stateFlags & 0x800) == 0 && (worldEntity[e][9] & 0x10000) == 0) {
                                break;
                            }
                            drawWalker(e, 12, x, y, facing);
                            break;
                        }
                    case 6:
                    case 17:
                    case 26:
                    case 27:
                        break;
                    case 7:
                        // Explosion types step through frames at slot 10 / 2; type 7 also rises 4
                        // px per frame.
                        drawSprite(14, x - 8, y - (worldEntity[e][10] << 2), worldEntity[e][10] >> 1, 3, flip);
                        break;
                    case 8:
                        drawSprite(14, x, y, worldEntity[e][10] >> 1, 1, flip);
                        break;
                    case 9:
                        drawSprite(14, x, y, aniCount % 5, 0, flip);
                        break;
                    case 10:
                        drawSprite(14, x, y, worldEntity[e][10] >> 1, 2, flip);
                        break;
                    case 11:
                        drawSprite(17, x, y, 2, 3, flip);
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        // Items bob by sin(slot 10) / 8 px while slot 10 steps from 0 to 128 in
                        // state 0.
                        if (worldEntity[e][2] == 0) {
                            y -= sin(worldEntity[e][10]) >> 3;
                        }
                        drawSprite(17, x, y, worldEntity[e][0] - 12, 1, flip);
                        break;
                    case 18:
                    case 21:
                        // Used hold entities (0x80) blink; all of them report their hold progress.
                        if ((worldEntity[e][9] & 0x80) != 0 && (aniCount & 2) == 0) {
                            break;
                        }
                        showProgress(e);
                        break;
                    case 19:
                        drawSprite(32, x, y - 16, worldEntity[e][2], 0, 0);
                        showProgress(e);
                        break;
                    case 20:
                        drawSprite(19, x, y, 0, 0, flip);
                        showProgress(e);
                        if (worldEntity[e][2] > 0) {
                            // Type 20 shows its countdown as slot 10 / 8, so 3 down to 0.
                            GameController.screenLayouts[0].drawString(graphics, "" + (worldEntity[e][10] >> 3), x - 3, y - 32,
                                    0);
                        }
                        break;
                    case 24:
                    case 25:
                        // Line entities in state 0 show a fixed frame. Otherwise the line is drawn
                        // from x - slot 15 for slot 16 pixels.
                        if (worldEntity[e][2] == 0) {
                            drawSprite(17, x, y, worldEntity[e][0] - 24, 2, 0);
                        } else {
                            clip();
                            graphics.setColor(12615808);
                            if (worldEntity[e][0] == 24) {
                                graphics.fillRect(x - worldEntity[e][15], y, worldEntity[e][16], 1);
                            } else {
                                graphics.fillRect(x, y - worldEntity[e][15], 1, worldEntity[e][16]);
                            }
                            drawSprite(17, x, y, worldEntity[e][0] - 24, 3, 0);
                        }
                        showProgress(e);
                        break;
                    case 47:
                    case 48:
                    case 49:
                        drawSprite(19, x, y, worldEntity[e][2], worldEntity[e][0] - 47, flip);
                        break;
                    case 50:
                        // Footprint facing 3 reuses frame 1 mirrored.
                        if (worldEntity[e][6] == 3) {
                            drawSprite(17, x, y, 1, 4, 1);
                            break;
                        }
                        drawSprite(17, x, y, worldEntity[e][6], 4, 0);
                        break;
                    case 51:
                        drawSprite(14, x, y - 30, worldEntity[e][10], 0, flip);
                        break;
                    default:
                        {
                            int base = worldEntity[e][0] * 3;
                            short sprite = GameScreen.entitySprites[base];
                            if (sprite != -1) {
                                if (GameScreen.entitySprites[base + 1] == -1) {
                                    AnimSprite.paintSprite(graphics, GameController.spriteFrames[sprite], x, y, flip);
                                    break;
                                }
                                drawSprite(sprite, x, y, GameScreen.entitySprites[base + 1],
                                        GameScreen.entitySprites[base + 2], flip);
                            }
                            break;
                        }
                }
                if ((worldEntity[e][9] & 0x200) != 0) {
                    drawOverlay(e);
                }
                if (debugView) {
                    clip();
                    graphics.setColor(255);
                    graphics.fillRect(x, y - 3, 1, 7);
                    graphics.fillRect(x - 3, y, 7, 1);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void drawWalker(int e, int sprite, int x, int y, int facing) {
        if ((worldEntity[e][9] & 0x100000) != 0) {
            if ((worldEntity[e][9] & 0x100) != 0 && sprite != 12) {
                drawDirectional(sprite, x, y, (aniCount >> 1) % 6, 3, facing);
            } else {
                drawDirectional(sprite, x, y, (aniCount >> 1) % 6, 0, facing);
            }
        } else {
            drawDirectional(sprite, x, y, 0, 0, facing);
        }
    }

    // facings above 2 reuse the mirrored side row
    static void drawDirectional(int sprite, int x, int y, int frame, int row, int facing) {
        if (facing > 2) {
            drawSprite(sprite, x, y, frame, row + 1, 1);
        } else {
            drawSprite(sprite, x, y, frame, row + facing, 0);
        }
    }

    static void drawSprite(int sprite, int x, int y, int frame, int row, int flags) {
        if (GameController.spriteFrames[sprite] == null) {
            return;
        }
        // Frame index = row * frames per row from spriteTable[sprite * 4 + 1] + frame; a sprite
        // that is not loaded is skipped.
        int index = row * GameScreen.spriteTable[(sprite << 2) + 1] + frame;
        GameController.spriteFrames[sprite].paintFrame(graphics, x, y, index, flags);
    }

    /**
     * effects is a ring of 32 slots of 8 ints and nextEffect is the next slot, so the oldest effect
     * is overwritten.
     */
    static void spawnEffect(int type, int x, int y) {
        int life = 16;
        switch (type) {
            case 0:
                effects[nextEffect + 4] = randomBytes[randomIndex++ & 0xff] & 7;
                break;
            case 1:
            case 2:
            case 3:
                life = 20;
                break;
            case 4:
                x += (randomBytes[randomIndex++ & 0xff] & 7) - 3 << 8;
                life += randomBytes[randomIndex++ & 0xff] & 7;
                break;
            case 5:
            case 6:
                life = 999;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                effects[nextEffect + 4] = randomBytes[randomIndex++ & 0xff] & 7;
                break;
            default:
                break;
        }
        effects[nextEffect] = type;
        effects[nextEffect + 1] = life;
        effects[nextEffect + 2] = x;
        effects[nextEffect + 3] = y;
        nextEffect = nextEffect + 8 & 0xff;
    }

    static void drawEffects() {
        int index = nextEffect;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 32; i++) {
            if (effects[index + 1] > 0) {
                int x = (effects[index + 2] >> 8) + (effects[index + 2] >> 9) - screenX;
                int y = (effects[index + 3] >> 8) + (effects[index + 3] >> 9) - screenY;
                graphics.setColor(particleColors[effects[index]]);
                switch (effects[index]) {
                    case 0:
                        {
                            graphics.fillRect(x, y, 1, 1);
                            int spread = effects[index + 4] & 7;
                            effects[index + 2] += spreadTable[spread];
                            effects[index + 3] += (spreadTable[spread + 2] << 1) + (18 - effects[index + 1] << 6);
                            break;
                        }
                    case 1:
                    case 2:
                    case 3:
                        graphics.fillRect(x, y, effects[index + 1] >> 3, effects[index + 1] >> 3);
                        effects[index + 3] -= 1024;
                        break;
                    case 4:
                        if (effects[index + 1] > 8) {
                            graphics.fillRect(x, y, 2, 2);
                        } else {
                            graphics.fillRect(x, y, 1, 1);
                        }
                        effects[index + 3] -= 128;
                        break;
                    case 5:
                    case 6:
                        graphics.fillRect(x, y, 1, 8);
                        effects[index + 2] -= 512;
                        effects[index + 3] += 6144;
                        if (x < 0) {
                            effects[index + 2] += screenWidth << 8;
                        }
                        if (x > screenWidth) {
                            effects[index + 2] -= screenWidth << 8;
                        }
                        if (y > screenHeight) {
                            effects[index + 1] = 1;
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        {
                            if (effects[index + 1] > 8) {
                                graphics.fillRect(x, y, 2, 2);
                            } else {
                                graphics.fillRect(x, y, 1, 1);
                            }
                            int spread = effects[index + 4] & 7;
                            effects[index + 2] += spreadTable[spread] << 1;
                            if (effects[index] == 7) {
                                effects[index + 3] += (spreadTable[spread + 2] << 1) + (18 - effects[index + 1] << 7);
                                break;
                            }
                            effects[index + 3] += (spreadTable[spread + 2] << 1) + (16 - effects[index + 1] << 7);
                            break;
                        }
                    default:
                        break;
                }
                effects[index + 1]--;
            }
            index = index + 8 & 0xff;
        }
    }

    static void loadScripts() {
        openDataFile("/scripts.dat", GameScreen.levelTable[GameScreen.levelIndex][3]);
        ReadShort(0);
        short count = swapBytes((short) ReadShort(0));
        ReadShort(0);
        scriptCode = new short[count];
        for (int i = 0; i < count; i++) {
            scriptCode[i] = swapBytes((short) ReadShort(0));
        }
        closeDataFile();
        scriptLength = (short) scriptCode.length;
        scriptPos = 0;
        stackDepth = 0;
        waitCondition = 0;
        eventFlags = 0;
        waitTimer = 0;
        flagTimer = 0;
        hintMessage = -1;
        eventQueueHead = 0;
        for (int i = 0; i < 16; i++) {
            eventQueue[i] = -1;
        }
        for (int i = 0; i < 9; i++) {
            triggers[i][0] = 0;
        }
    }

    // runs level script commands until one waits; commands below 52 spawn entities
    static void runScript() {
        int done = 0;
        int bonusMessage = 0;
        if (waitTimer > 0) {
            waitTimer--;
            if (waitTimer == 0) {
                eventFlags |= 2;
            }
        }
        if (flagTimer > 0) {
            flagTimer--;
            if (flagTimer == 0) {
                setEntityFlag(curEntity, -32768);
            }
        }
        if (waitCondition == 256) {
            if ((GameController.keysPressed & 0x800) != 0) {
                waitCondition = 0;
            }
        }
        if (waitCondition == 128) {
            if ((groupFlags[waitGroup][waitSlot] & waitMask) == waitMask) {
                waitCondition = 0;
            }
        } else if ((eventFlags & waitCondition) != 0) {
            waitCondition = 0;
        }
        processEvents();
        while (done == 0 && scriptPos < scriptLength && waitCondition == 0) {
            short command = scriptCode[scriptPos++];
            if (command < 52) {
                short x = scriptCode[scriptPos++];
                short y = scriptCode[scriptPos++];
                if (x == -2) {
                    x = (short) (eventX >> 8);
                    y = (short) (eventY >> 8);
                }
                short group = scriptCode[scriptPos++];
                if (group != 0) {
                    deleteGroup(group);
                }
                short sprite = GameScreen.entitySprites[command * 3];
                if (sprite != -1 && GameController.spriteFrames[sprite] == null) {
                    continue;
                }
                scriptEntity = claimEntity(command, x << 8, y << 8);
                if (command == 1) {
                    worldEntity[scriptEntity][13] = 1;
                    continue;
                }
                worldEntity[scriptEntity][13] = group;
                continue;
            }
            switch (command) {
                case 100:
                    waitCondition = 1;
                    continue;
                case 101:
                    scriptPos = scriptCode[scriptPos];
                    waitStack[stackDepth] = 0;
                    continue;
                case 102:
                    {
                        short target = scriptCode[scriptPos++];
                        callStack[stackDepth] = scriptPos;
                        waitStack[stackDepth] = 0;
                        stackDepth++;
                        scriptPos = target;
                        continue;
                    }
                case 103:
                    stackDepth--;
                    scriptPos = callStack[stackDepth];
                    waitCondition = waitStack[stackDepth];
                    continue;
                case 104:
                    loopCounters[stackDepth] = scriptCode[scriptPos++];
                    callStack[stackDepth] = scriptPos;
                    stackDepth++;
                    continue;
                case 105:
                    stackDepth--;
                    if (--loopCounters[stackDepth] > 0) {
                        scriptPos = callStack[stackDepth];
                        stackDepth++;
                    }
                    continue;
                case 106:
                    waitTimer = scriptCode[scriptPos++];
                    waitCondition = 2;
                    continue;
                case 107:
                    waitCondition = 256;
                    continue;
                case 108:
                    flagTimer = scriptCode[scriptPos++];
                    continue;
                case 109:
                    scriptPos++;
                    continue;
                case 110:
                    currentTrigger = scriptCode[scriptPos++];
                    triggers[currentTrigger][1] = scriptCode[scriptPos++];
                    triggers[currentTrigger][2] = scriptCode[scriptPos++];
                    triggers[currentTrigger][0] = 0;
                    continue;
                case 111:
                    currentTrigger = scriptCode[scriptPos++];
                    triggers[currentTrigger][0] = 0;
                    continue;
                case 112:
                    {
                        int slot = triggers[currentTrigger][0]++ * 3;
                        short group = scriptCode[scriptPos++];
                        short mask = scriptCode[scriptPos++];
                        short kind = scriptCode[scriptPos++];
                        triggers[currentTrigger][3 + slot] = group;
                        triggers[currentTrigger][4 + slot] = mask;
                        triggers[currentTrigger][5 + slot] = kind;
                        groupFlags[group][kind] &= ~mask;
                        continue;
                    }
                case 113:
                    waitGroup = scriptCode[scriptPos++];
                    waitMask = scriptCode[scriptPos++];
                    waitSlot = scriptCode[scriptPos++];
                    groupFlags[waitGroup][waitSlot] &= ~waitMask;
                    waitCondition = 128;
                    continue;
                case 114:
                    waitCondition = scriptCode[scriptPos++];
                    eventFlags &= ~waitCondition;
                    continue;
                case 115:
                    {
                        short state = scriptCode[scriptPos++];
                        if ((worldEntity[scriptEntity][9] & 0x20000000) == 0) {
                            worldEntity[scriptEntity][2] = state;
                        }
                        continue;
                    }
                case 116:
                    {
                        short group = scriptCode[scriptPos++];
                        short state = scriptCode[scriptPos++];
                        for (int i = 0; i < 64; i++) {
                            if (worldEntity[i][13] == group) {
                                worldEntity[i][2] = state;
                            }
                        }
                        continue;
                    }
                case 117:
                    {
                        short angle = scriptCode[scriptPos++];
                        short speed = scriptCode[scriptPos++];
                        if ((worldEntity[scriptEntity][9] & 0x20000000) == 0) {
                            if (angle != -1) {
                                worldEntity[scriptEntity][6] = angle;
                            }
                            if (speed != -1) {
                                worldEntity[scriptEntity][7] = speed;
                            }
                        }
                        continue;
                    }
                case 118:
                    {
                        short group = scriptCode[scriptPos++];
                        short angle = scriptCode[scriptPos++];
                        short speed = scriptCode[scriptPos++];
                        for (int i = 0; i < 64; i++) {
                            if (worldEntity[i][13] == group && (worldEntity[i][9] & 0x20000000) == 0) {
                                if (angle != -1) {
                                    worldEntity[i][6] = angle;
                                }
                                if (speed != -1) {
                                    worldEntity[i][7] = speed;
                                }
                            }
                        }
                        continue;
                    }
                case 119:
                    worldEntity[scriptEntity][9] |= scriptCode[scriptPos++];
                    continue;
                case 120:
                    {
                        short group = scriptCode[scriptPos++];
                        short bits = scriptCode[scriptPos++];
                        for (int i = 0; i < 64; i++) {
                            if (worldEntity[i][13] == group) {
                                worldEntity[i][9] |= bits;
                            }
                        }
                        continue;
                    }
                case 121:
                    worldEntity[scriptEntity][9] &= ~scriptCode[scriptPos++];
                    continue;
                case 122:
                    {
                        short group = scriptCode[scriptPos++];
                        short bits = scriptCode[scriptPos++];
                        for (int i = 0; i < 64; i++) {
                            if (worldEntity[i][13] == group) {
                                worldEntity[i][9] &= ~bits;
                            }
                        }
                        continue;
                    }
                case 123:
                    worldEntity[scriptEntity][4] = scriptCode[scriptPos++] << 8;
                    worldEntity[scriptEntity][5] = scriptCode[scriptPos++] << 8;
                    continue;
                case 124:
                    worldEntity[scriptEntity][30] |= 1 << scriptCode[scriptPos++];
                    continue;
                case 125:
                    {
                        short group = scriptCode[scriptPos++];
                        short level = scriptCode[scriptPos++];
                        for (int i = 0; i < 64; i++) {
                            if (worldEntity[i][13] == group) {
                                worldEntity[i][30] |= 1 << level;
                            }
                        }
                        continue;
                    }
                case 126:
                    worldEntity[scriptEntity][30] &= ~(1 << scriptCode[scriptPos++]);
                    continue;
                case 127:
                    {
                        short group = scriptCode[scriptPos++];
                        short level = scriptCode[scriptPos++];
                        for (int i = 0; i < 64; i++) {
                            if (worldEntity[i][13] == group) {
                                worldEntity[i][30] &= ~(1 << level);
                            }
                        }
                        continue;
                    }
                case 128:
                    {
                        short group = scriptCode[scriptPos++];
                        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
                            if (worldEntity[e][13] == group) {
                                scriptEntity = (short) e;
                                eventX = worldEntity[e][4];
                                eventY = worldEntity[e][5];
                                break;
                            }
                        }
                        continue;
                    }
                case 129:
                    {
                        short group = scriptCode[scriptPos++];
                        int found = -1;
                        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
                            if (worldEntity[e][13] == group) {
                                found = e;
                                break;
                            }
                        }
                        if (found == -1) {
                            for (int e = entListR; e != -1; e = worldEntity[e][3]) {
                                if (worldEntity[e][13] == group) {
                                    found = e;
                                    break;
                                }
                            }
                        }
                        // Active members marked here go in the next updateEntities; sleeping ones
                        // are freed now by removeFlaggedSleeping.
                        if (found != -1) {
                            worldEntity[found][9] |= 1;
                            clearTargetRefs(found);
                            removeFlaggedSleeping();
                        }
                        continue;
                    }
                case 130:
                    {
                        short group = scriptCode[scriptPos++];
                        for (int i = 0; i < 64; i++) {
                            if (worldEntity[i][13] == group) {
                                worldEntity[i][9] |= 1;
                                clearTargetRefs(i);
                            }
                        }
                        removeFlaggedSleeping();
                        continue;
                    }
                case 131:
                    {
                        short path = scriptCode[scriptPos++];
                        short point = scriptCode[scriptPos++];
                        if ((worldEntity[scriptEntity][9] & 0x20000000) == 0) {
                            worldEntity[scriptEntity][19] = path;
                            worldEntity[scriptEntity][20] = point;
                            worldEntity[scriptEntity][2] = 2;
                        }
                        continue;
                    }
                case 132:
                    {
                        short group = scriptCode[scriptPos++];
                        short path = scriptCode[scriptPos++];
                        short point = scriptCode[scriptPos++];
                        for (int i = 0; i < 64; i++) {
                            if (worldEntity[i][13] == group && (worldEntity[i][9] & 0x20000000) == 0) {
                                worldEntity[i][19] = path;
                                worldEntity[i][20] = point;
                                worldEntity[i][2] = 2;
                            }
                        }
                        continue;
                    }
                case 133:
                    stateFlags |= scriptCode[scriptPos++];
                    continue;
                case 134:
                    stateFlags &= ~scriptCode[scriptPos++];
                    continue;
                case 135:
                    {
                        // level completed
                        GameController.transitioning = false;
                        if (GameController.saveData[3 + GameScreen.levelIndex] == -1
                                && (GameScreen.levelIndex == 2 || GameScreen.levelIndex == 5
                                        || GameScreen.levelIndex == 8 || GameScreen.levelIndex == 10
                                        || GameScreen.levelIndex == 12)) {
                            bonusMessage = 1;
                        }
                        GameController.saveData[3 + GameScreen.levelIndex] = 1;
                        if (!spotted) {
                            // Adds the level to those finished unseen.
                            GameController.saveData[19] |= 1 << GameScreen.levelIndex;
                        }
                        GameController.saveData();
                        if (GameScreen.levelIndex == 13) {
                            Menu.enterState(36, -1);
                        } else if (bonusMessage != 0) {
                            Menu.enterState(34, -1);
                        } else {
                            GameScreen.nextStep();
                        }
                        GameController.resetMusic();
                        waitCondition = 1;
                        continue;
                    }
                case 136:
                    {
                        Menu.enterState(31, -1);
                        exitRequested = 1;
                        waitCondition = 1;
                        continue;
                    }
                case 137:
                    screenMode = scriptCode[scriptPos++];
                    continue;
                case 138:
                    cameraMode = scriptCode[scriptPos++];
                    continue;
                case 139:
                    cameraTargetX = scriptCode[scriptPos++];
                    cameraTargetY = scriptCode[scriptPos++];
                    continue;
                case 140:
                    shakeTimer = scriptCode[scriptPos++];
                    continue;
                case 143:
                    {
                        messageId = scriptCode[scriptPos++];
                        messageTime = System.currentTimeMillis();
                        layoutMessage();
                        previousMode = screenMode;
                        screenMode = 2;
                        GameController.canvas.setSoftKeys(4, -1, -1);
                        waitCondition = 8;
                        GameController.canvas.clearKeys();
                        continue;
                    }
                case 144:
                    hintMessage = scriptCode[scriptPos++];
                    if (hintMessage == 127) {
                        previousMode = screenMode;
                        screenMode = 6;
                        GameController.canvas.setSoftKeys(4, -1, -1);
                    }
                    continue;
                case 147:
                    {
                        // copies a block of map tiles
                        short sourceX = scriptCode[scriptPos++];
                        short sourceY = scriptCode[scriptPos++];
                        short width = scriptCode[scriptPos++];
                        short height = scriptCode[scriptPos++];
                        short destX = scriptCode[scriptPos++];
                        short destY = scriptCode[scriptPos++];
                        for (short row = 0; row < height; row++) {
                            for (short col = 0; col < width; col++) {
                                int tileX = destX + col;
                                int tileY = destY + row;
                                worldMap[tileX][tileY] = worldMap[sourceX + col][sourceY + row];
                                overlayMap[tileX][tileY] = overlayMap[sourceX + col][sourceY + row];
                                int px = (tileX << 4) + (tileX << 3);
                                int py = (tileY << 4) + (tileY << 3);
                                if (px >= cacheX && px < cacheX + cacheWidth && py >= cacheY
                                        && py < cacheY + cacheHeight) {
                                    drawTile(tileX, tileY, px % cacheWidth, py % cacheHeight);
                                }
                            }
                        }
                        continue;
                    }
                case 150:
                    {
                        // game over message once no member of the group is left
                        short group = scriptCode[scriptPos++];
                        short unusedArg = scriptCode[scriptPos++];
                        short message = scriptCode[scriptPos++];
                        int found = -1;
                        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
                            if (worldEntity[e][13] == group) {
                                found = e;
                                break;
                            }
                        }
                        if (found != -1) {
                            continue;
                        }
                        for (int e = entListR; e != -1; e = worldEntity[e][3]) {
                            if (worldEntity[e][13] == group) {
                                found = e;
                                break;
                            }
                        }
                        if (found != -1) {
                            continue;
                        }
                        messageId = message;
                        messageTime = System.currentTimeMillis();
                        layoutMessage();
                        previousMode = screenMode;
                        screenMode = 2;
                        GameController.canvas.setSoftKeys(4, 10, -1);
                        waitCondition = 8;
                        gameOverMessage = true;
                        continue;
                    }
                case 151:
                    markerX = scriptCode[scriptPos++];
                    markerY = scriptCode[scriptPos++];
                    continue;
                case 152:
                    {
                        short index = scriptCode[scriptPos++];
                        compassTargets[index][0] = scriptCode[scriptPos++];
                        compassTargets[index][1] = scriptCode[scriptPos++];
                        continue;
                    }
                case 153:
                    {
                        short index = scriptCode[scriptPos++];
                        compassTargets[index][0] = -1;
                        continue;
                    }
                case 154:
                    {
                        short index = scriptCode[scriptPos++];
                        zones[index][0] = scriptCode[scriptPos++];
                        zones[index][1] = scriptCode[scriptPos++];
                        zones[index][2] = (short) (zones[index][0] + scriptCode[scriptPos++]);
                        zones[index][3] = (short) (zones[index][1] + scriptCode[scriptPos++]);
                        continue;
                    }
                case 155:
                    {
                        short index = scriptCode[scriptPos++];
                        zones[index][0] = -1;
                        continue;
                    }
                case 156:
                    {
                        GameController.playSound(scriptCode[scriptPos++]);
                        continue;
                    }
                case 157:
                    worldEntity[scriptEntity][31] = scriptCode[scriptPos++];
                    continue;
                case 158:
                    alertEnemies(scriptCode[scriptPos++], scriptCode[scriptPos++] << 8, scriptCode[scriptPos++] << 8,
                            scriptCode[scriptPos++]);
                    continue;
                case 159:
                    {
                        short level = scriptCode[scriptPos++];
                        short x = scriptCode[scriptPos++];
                        short y = scriptCode[scriptPos++];
                        short group = scriptCode[scriptPos++];
                        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
                            if (worldEntity[e][13] == group) {
                                alertEntity(e, level, x << 8, y << 8, 256);
                            }
                        }
                        continue;
                    }
                case 160:
                    {
                        short level = scriptCode[scriptPos++];
                        short x = scriptCode[scriptPos++];
                        short y = scriptCode[scriptPos++];
                        int left = scriptCode[scriptPos++] << 8;
                        int top = scriptCode[scriptPos++] << 8;
                        int right = left + (scriptCode[scriptPos++] << 8);
                        int bottom = top + (scriptCode[scriptPos++] << 8);
                        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
                            if (worldEntity[e][4] >= left && worldEntity[e][4] <= right && worldEntity[e][5] >= top
                                    && worldEntity[e][5] <= bottom) {
                                alertEntity(e, level, x << 8, y << 8, 256);
                            }
                        }
                        continue;
                    }
                case 161:
                    {
                        short type = scriptCode[scriptPos++];
                        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
                            if (worldEntity[e][0] == type) {
                                worldEntity[e][9] |= 1;
                            }
                        }
                        continue;
                    }
                case 162:
                    checkTriggers();
                    continue;
                default:
                    // Unknown commands set stateFlags 0x8000 and take no arguments.
                    stateFlags |= 0x8000;
                    continue;
            }
        }
        eventFlags = 0;
    }

    static void layoutMessage() {
        Menu.setScrollLimit(messageId, 0, dialogWidth - 20, dialogHeight - 24);
    }

    // starts the dying state of an entity
    static void startDying(int e) {
        if (worldEntity[e][2] == 20) {
            return;
        }
        worldEntity[e][8] = 0;
        worldEntity[e][10] = 0;
        worldEntity[e][2] = 20;
        worldEntity[e][9] |= 0x400;
        worldEntity[e][10] = 0;
        if (worldEntity[e][31] != -1) {
            claimEntity(worldEntity[e][31], worldEntity[e][4], worldEntity[e][5]);
        }
        GameController.playSound(2);
    }

    static void clearTargetRefs(int target) {
        for (int e = entListA; e != -1; e = worldEntity[e][3]) {
            if (worldEntity[e][14] == target) {
                worldEntity[e][14] = -1;
            }
        }
    }

    // records an event for the entity's group; slot 1 is set once every member has it
    static void setEntityFlag(int e, int flag) {
        int group = worldEntity[e][13];
        int all = 1;
        if (group == 0) {
            return;
        }
        worldEntity[e][18] |= flag;
        groupFlags[group][0] |= flag;
        eventX = worldEntity[e][4];
        eventY = worldEntity[e][5];
        for (int other = entListA; other != -1; other = worldEntity[other][3]) {
            if (worldEntity[other][13] == group && (worldEntity[other][18] & flag) == 0) {
                all = 0;
                break;
            }
        }
        if (all != 0) {
            for (int other = entListR; other != -1; other = worldEntity[other][3]) {
                if (worldEntity[other][13] == group && (worldEntity[other][18] & flag) == 0) {
                    all = 0;
                    break;
                }
            }
        }
        if (all != 0) {
            for (int other = removedList; other != -1; other = worldEntity[other][3]) {
                if (worldEntity[other][13] == group && (worldEntity[other][18] & flag) == 0) {
                    all = 0;
                    break;
                }
            }
        }
        if (all != 0) {
            groupFlags[group][1] |= flag;
        }
        checkTriggers();
    }

    static void checkTriggers() {
        for (int t = 0; t < 9; t++) {
            if (triggers[t][0] != 0) {
                int met = 1;
                int offset = 0;
                for (int c = 0; c < triggers[t][0]; c++) {
                    short mask = triggers[t][4 + offset];
                    if (triggers[t][5 + offset] == 1) {
                        if ((groupFlags[triggers[t][3 + offset]][1] & mask) != mask) {
                            met = 0;
                        }
                    } else if ((groupFlags[triggers[t][3 + offset]][0] & mask) != mask) {
                        met = 0;
                    }
                    offset += 3;
                }
                if (met != 0) {
                    queueEvent(triggers[t][2], triggers[t][1]);
                    if (triggers[t][1] == 1) {
                        int clearOffset = 0;
                        for (int c = 0; c < triggers[t][0]; c++) {
                            groupFlags[triggers[t][3 + clearOffset]][triggers[t][5 + clearOffset]] &= ~triggers[t][4
                                    + clearOffset];
                            clearOffset += 3;
                        }
                    } else {
                        triggers[t][0] = 0;
                    }
                }
            }
        }
    }

    static void queueEvent(short address, short mode) {
        eventQueue[eventQueueHead] = address;
        eventModes[eventQueueHead] = mode;
        eventQueueHead = eventQueueHead + 1 & 0xf;
    }

    // jumps to a queued script event; mode 1 calls it as a subroutine
    static void processEvents() {
        int index = eventQueueHead;
        for (int i = 0; i < 16; i++) {
            if (eventQueue[index] != -1) {
                if (eventModes[index] == 1) {
                    waitStack[stackDepth] = waitCondition;
                    waitCondition = 0;
                    callStack[stackDepth] = scriptPos;
                    stackDepth++;
                    scriptPos = eventQueue[index];
                } else {
                    waitCondition = 0;
                    scriptPos = eventQueue[index];
                }
                eventQueue[index] = -1;
                return;
            }
            index = index + 1 & 0xf;
        }
    }

    static int sin(int angle) {
        int a = angle & 0xff;
        if (a < 64) {
            return GameScreen.sineTable[a];
        }
        if (a < 128) {
            return GameScreen.sineTable[127 - a];
        }
        if (a < 192) {
            return -GameScreen.sineTable[a - 128];
        }
        return -GameScreen.sineTable[255 - a];
    }

    static int cos(int angle) {
        // cos(a) is sin(a - 64), the Y component for the same angle convention.
        return sin(angle + 192);
    }

    static int octant(int angle) {
        return angle + 16 >> 5 & 7;
    }

    static int angleGet(int dx, int dy) {
        return atan2(dy, dx);
    }

    // angle 0..255 of a vector
    static int atan2(int y, int x) {
        int absY = Math.abs(y);
        int absX = Math.abs(x);
        if (y == 0 && x == 0) {
            return 0;
        }
        int base;
        int part;
        if (y < 0) {
            if (x > 0) {
                if (absY < absX) {
                    base = 256;
                    part = 256 - ratio(absY, absX);
                } else {
                    base = 0;
                    part = ratio(absX, absY);
                }
            } else if (absY < absX) {
                base = 1536;
                part = ratio(absY, absX);
            } else {
                base = 1792;
                part = 256 - ratio(absX, absY);
            }
        } else if (x > 0) {
            if (absY < absX) {
                base = 512;
                part = ratio(absY, absX);
            } else {
                base = 768;
                part = 256 - ratio(absX, absY);
            }
        } else if (absY < absX) {
            base = 1280;
            part = 256 - ratio(absY, absX);
        } else {
            base = 1024;
            part = ratio(absX, absY);
        }
        return (part + base) * 32 >> 8 & 0xff;
    }

    static int ratio(int a, int b) {
        long value = a;
        if (b == 0) {
            b = 1;
        }
        return (int) ((value << 8) / b);
    }

    // rough 8-way direction of a vector
    static int direction8(int x, int y) {
        int dir = 1;
        int absX;
        if (x > 0) {
            absX = x;
        } else {
            absX = -x;
        }
        int absY;
        if (y > 0) {
            absY = y;
        } else {
            absY = -y;
        }
        if (absX < absY >> 2) {
            dir = 0;
        } else if (absY < absX >> 2) {
            dir = 2;
        }
        if (y > 0) {
            dir = 4 - dir;
        }
        if (x < 0) {
            dir = 8 - dir;
        }
        return dir & 7;
    }

    static void loadMap() {
        mapWidth = GameScreen.levelTable[GameScreen.levelIndex][5];
        mapHeight = GameScreen.levelTable[GameScreen.levelIndex][6];
        worldWidth = GameScreen.levelTable[GameScreen.levelIndex][7] << 12;
        worldHeight = GameScreen.levelTable[GameScreen.levelIndex][8] << 12;
        worldPixelWidth = GameScreen.levelTable[GameScreen.levelIndex][7] << 4;
        worldPixelHeight = GameScreen.levelTable[GameScreen.levelIndex][8] << 4;
        openDataFile("/maps.dat", GameScreen.levelTable[GameScreen.levelIndex][0]);
        for (int i = 0; i < 2; i++) {
            ReadByte(0);
        }
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                worldMap[x][y] = (byte) ReadByte(0);
            }
        }
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                overlayMap[x][y] = (byte) ReadByte(0);
            }
        }
        closeDataFile();
        openDataFile("/tiledata.dat", GameScreen.levelTable[GameScreen.levelIndex][2]);
        for (int i = 0; i < 128; i++) {
            tileFlags[i] = (byte) ReadByte(0);
        }
        closeDataFile();
    }

    static void loadPaths() {
        for (int p = 0; p < 16; p++) {
            for (int i = 0; i < 24; i++) {
                paths[p][i][0] = -1;
            }
        }
        openDataFile("/paths.dat", GameScreen.levelTable[GameScreen.levelIndex][1]);
        pathCount = ReadShort(0);
        for (int p = 0; p < pathCount; p++) {
            int originX = ReadShort(0);
            int originY = ReadShort(0);
            pathLength[p] = (byte) ReadShort(0);
            for (int i = 0; i < pathLength[p]; i++) {
                paths[p][i][0] = (short) (ReadShort(0) + originX);
                paths[p][i][1] = (short) (ReadShort(0) + originY);
                paths[p][i][2] = (short) ReadByte(0);
            }
        }
        closeDataFile();
    }

    static void loadNodes() {
        openDataFile("/nodes.dat", GameScreen.levelTable[GameScreen.levelIndex][1]);
        nodeCount = ReadByte(0);
        for (int n = 0; n < nodeCount; n++) {
            for (int i = 0; i < 4; i++) {
                nodes[n][i] = (short) (byte) ReadByte(0);
                if (nodes[n][i] < 0) {
                    nodes[n][i] = (short) (256 + nodes[n][i]);
                }
            }
            for (int i = 0; i < 2; i++) {
                nodes[n][i] *= 4;
            }
        }
        for (int from = 0; from < nodeCount; from++) {
            for (int to = 0; to < nodeCount; to++) {
                nodeRoutes[from][to] = (byte) ReadByte(0);
            }
        }
        closeDataFile();
    }

    static int findNode(int x, int y) {
        for (int n = 0; n < nodeCount; n++) {
            if (inNode(x, y, n)) {
                return n;
            }
        }
        return -1;
    }

    static boolean inNode(int x, int y, int node) {
        short nodeX = nodes[node][0];
        short nodeY = nodes[node][1];
        short halfWidth = nodes[node][2];
        short halfHeight = nodes[node][3];
        if (x >= nodeX - halfWidth && x <= nodeX + halfWidth) {
            if (y >= nodeY - halfHeight && y <= nodeY + halfHeight) {
                return true;
            }
            return false;
        }
        return false;
    }

    // seeks to the entry whose offset is stored in the file's header table
    static void openDataFile(String name, int index) {
        runCount[0] = 0;
        runValue[0] = 0;
        try {
            is = game.getClass().getResourceAsStream(name);
            dis = new DataInputStream(is);
            int headerPos = index << 2;
            dis.skip(headerPos);
            int offset = dis.read() | dis.read() << 8 | dis.read() << 16 | dis.read() << 24;
            dis.skip(offset - headerPos - 4);
        } catch (Exception e) {
        }
    }

    static void closeDataFile() {
        try {
            dis.close();
        } catch (Exception e) {
        }
        dis = null;
        is = null;
    }

    static int ReadShort(int channel) {
        return ReadByte(channel) << 8 | ReadByte(channel);
    }

    // run-length decoder: codes of 128 and above repeat the next byte, smaller ones copy bytes
    static int ReadByte(int channel) {
        // Run state per channel: runCount above 0 counts copies of runValue still to return,
        // runCount below 0 counts literal bytes still to copy, and 0 means the next raw byte is a
        // new code.
        if (runCount[channel] == 0) {
            int code = readRaw(channel);
            if (code >= 128) {
                runCount[channel] = code - 128 + 3;
                runValue[channel] = readRaw(channel);
            } else {
                // A code below 128 is followed by code + 1 literal bytes, kept as a negative count
                // that climbs back to 0; code 2 gives 3 literals and runCount -3.
                runCount[channel] = -code - 1;
            }
        }
        if (runCount[channel] > 0) {
            runCount[channel]--;
            return runValue[channel];
        }
        runCount[channel]++;
        return readRaw(channel);
    }

    static int readRaw(int channel) {
        int value = 0;
        // Channel 0 reads the resource stream opened by openDataFile; the other channels read the
        // in-memory arrays in streamData from position streamPos.
        if (channel == 0 && dis != null) {
            try {
                value = dis.read();
            } catch (Exception e) {
            }
        } else {
            value = streamData[channel][streamPos[channel]];
            streamPos[channel]++;
        }
        if (value < 0) {
            return value + 256;
        }
        return value;
    }

    static short swapBytes(short value) {
        return (short) ((value >> 8 & 0xff) + (value << 8 & 0xff00));
    }
}
