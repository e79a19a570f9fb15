/*
 * Runs one level of a tile-map game frame by frame, with all of its state held in static fields.
 * initLevel loads the level script and fills an off-screen tile buffer. updateFrame runs the
 * script, sprite logic, collision and the camera, and renderFrame draws the buffer, sprites,
 * particles and interface. Sprites are rows of the shared spriteData table that move between
 * active, dormant, free and deferred lists linked through field 3, so every walk follows those
 * chains. A small bytecode interpreter in runScript spawns and steers sprites and waits on timers,
 * input or group events; signalGroup and checkConditions wake it. Because the script allocates
 * sprites and looks up nodes, initLevel relies on initSpriteLists, loadMapAndTiles, loadPaths and
 * loadNodes having filled their tables first.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld
{
	/**
	 * Owning application object. openResource uses its class to locate resource files, so resource
	 * loading needs the constructor to have run.
	 */
	private static Game midlet;
	/**
	 * Used only in the constructor to fill noiseTable. Per-frame randomness instead walks
	 * noiseTable through noiseIndex.
	 */
	private Random random = new Random();
	
	/**
	 * Screen graphics context for every on-screen draw here. It is assigned elsewhere and read at
	 * draw time; map tiles go to mapGraphics instead.
	 */
	static Graphics graphics;
	
	// Pseudo-random noise table, filled once in the constructor
	static byte[] noiseTable = new byte[256];
	/**
	 * Shared cursor into noiseTable. Each random draw reads noiseTable[noiseIndex++ & 255], so the
	 * sequence wraps after 256 draws, and the order in which sprites consume values changes every
	 * later result.
	 */
	static int noiseIndex;
	
	private static int viewHeight;
	private static int viewWidth;
	/**
	 * Half the view size, the screen point the camera keeps the focus on. dialogY also starts
	 * here, so the dialog fills the lower half of the screen.
	 */
	private static int anchorX;
	private static int anchorY;
	
	/**
	 * Base tile index per cell, indexed [column][row], with 16-pixel cells. Bytes are signed:
	 * values of 128 and above come out negative and draw mirrored, and tileAt masks with 127 to
	 * look up flags.
	 */
	private static byte[][] tileMap = new byte[64][64];
	/**
	 * Second tile layer drawn over tileMap, where 0 means no overlay. drawTilesAround repaints
	 * these over sprites that have flag bit 9 (512).
	 */
	private static byte[][] overlayMap = new byte[64][64];
	/**
	 * Behaviour flags for tile indices 0-127. Bit values used here: 1 blocks movement and
	 * targeting lines, 2 prevents wall hugging, 4 and 8 choose which overlay tiles are repainted
	 * over sprites, 16 selects a special player pose, and 128 blocks enemy sightlines.
	 */
	private static byte[] tileFlags = new byte[256 >> 1];
	
	// Depth sorting buckets
	private static byte[] depthBuckets = new byte[80];
	
	// Map dimensions
	private static int mapColumns;
	/**
	 * Map size in tiles, which bounds the ring-buffer redraws. At most 64 each, since tileMap is
	 * 64 by 64.
	 */
	private static int mapRows;
	/**
	 * Map extent in 1/256-pixel units (the level's size entry shifted left by 12). moveSprite and
	 * the push-apart step keep positions inside it.
	 */
	private static int mapFixedWidth;
	private static int mapFixedHeight;
	/**
	 * The same extent in pixels (shifted left by 4). The camera is clamped to these values minus
	 * the view size.
	 */
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	
	// Camera position in pixels
	static int cameraX;
	/**
	 * Camera top-left in map pixels, together with cameraX. updateCamera clamps both to the map.
	 */
	static int cameraY;
	/**
	 * Map pixel position of the top-left tile held in mapImage. It starts at 0 and moves in steps
	 * of 16 as updateCamera repaints one row or column of the ring buffer.
	 */
	private static int tileOriginX;
	private static int tileOriginY;
	
	/**
	 * Fixed camera target set by script op 139. -1 in either coordinate means follow the player
	 * with a look-ahead.
	 */
	private static int focusX;
	private static int focusY;
	/**
	 * Camera easing chosen by script op 138. 0 moves a quarter of the gap per frame, capped at 64
	 * pixels. 1 and 2 also move a quarter but at least 1 pixel, capped at 16 and 128. 3 moves 4
	 * pixels per frame.
	 */
	private static int cameraMode;
	
	// Screen shake
	private static short shakeTimer;
	/**
	 * Shake offsets for the current frame, recomputed in updateFrame. The map and the sprites are
	 * both shifted by them.
	 */
	private static short shakeX;
	private static short shakeY;
	
	// Sprite data: [slot][37 fields]
	// Field layout:
	//  0: type
	//  1: (unused)
	//  2: state/sub-state
	//  3: linked list next
	//  4: x (fixed point, 8 fractional bits)
	//  5: y (fixed point, 8 fractional bits)
	//  6: heading angle (0-255)
	//  7: speed/velocity (signed)
	//  8: animation counter
	//  9: flags bitfield
	// 10: timer/counter
	// 11: HP
	// 12: depth-sort next sprite
	// 13: group ID
	// 14: target sprite index
	// 15-16: extents or velocity
	// 17: distance to the player
	// 18: signalled event bits
	// 19-20: path index and path point
	// 21-23: node navigation data
	// 24-29: alert levels, position and meter
	// 30: mask of hit kinds the sprite reacts to
	// 31: sprite type spawned on death
	// 32: push heading
	// 33: push strength
	// 34: tile flags at position
	// 35: frames since last seen
	// 36: (unused)
	static int[][] spriteData = new int[64][37];
	
	/**
	 * Slot of the player sprite. allocSprite updates it whenever a type 1 sprite is created.
	 */
	static int playerIndex;
	/**
	 * Heads of the four lists threaded through spriteData field 3, with -1 meaning empty. Active
	 * sprites are updated, collided and drawn. Dormant ones are far from the view and wait for
	 * updateCamera to reactivate them. Free slots feed allocSprite. Deferred ones are removed
	 * group members that wait until the rest of their group is gone.
	 */
	private static int activeHead;
	private static int dormantHead;
	private static int freeHead;
	private static int deferredHead;
	
	static int frameCounter;
	/**
	 * Last camera cell for which sprites were activated or parked. -1 forces a pass on the next
	 * camera update.
	 */
	private static int cellKey;
	private static int candidateDistSq;
	
	// Dialog
	private static short dialogId;
	/**
	 * Time the dialog opened. Paging and closing ignore input until 500 ms after it.
	 */
	private static long lastActionTime;
	private static boolean promptShown;
	
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	static int dialogHeight;
	
	/**
	 * Top-level mode: 0 is play, 2 is a scrolling dialog, 6 waits on an overlay message. Other
	 * values, set by script op 137, stop sprite updates. previousState holds the mode to return
	 * to.
	 */
	static short gameState;
	private static short previousState;
	
	/**
	 * Bit set shared by the script (ops 133 and 134) and game logic. For example, 4 suspends
	 * sprite behaviour, 16 adds constant shake, 8192 marks combat for the interface, 16384 shows
	 * letterbox bars, and 65536 is set while an enemy in view faces the player.
	 */
	private static int stateFlags;
	private static int tickAccumulator;
	/**
	 * Off-screen ring buffer of blocksAcross by blocksDown tiles of 16 pixels each. It is created
	 * on first need, and mapGraphics draws into it.
	 */
	private static Image mapImage;
	private static Graphics mapGraphics;
	private static int blockWidth;
	private static int blockHeight;
	private static int blocksAcross;
	private static int blocksDown;
	
	// Particle effects - [type, life, x*256, y*256, seed] x32
	private static int[] particles = new int[256];
	/**
	 * Offset of the next particle slot. It steps by 8 and wraps at 256, so the 33rd effect
	 * overwrites the oldest one.
	 */
	private static int particleCursor;
	
	private static int targetDistSq;
	private static int nearestDist;
	private static int nearestEnemyDist;
	private static int nearestTarget;
	
	// Script execution
	private static short[] scriptCode;
	/**
	 * Program length and counter, in 16-bit words. Once the counter reaches the length the
	 * interpreter runs nothing more.
	 */
	private static short scriptLength;
	private static short scriptPc;
	/**
	 * Ring of 16 script addresses queued by checkConditions, with -1 meaning empty. wakeKinds
	 * tells a call (1) from a jump, and wakeHead is the next write position.
	 */
	private static short[] wakeTargets = new short[0x10];
	private static short[] wakeKinds = new short[0x10];
	private static int wakeHead;
	
	/**
	 * Per-depth frames for calls and loops. callStack holds the return or loop-start address,
	 * loopCounters the remaining passes, and waitStack the wait mode to restore when a woken call
	 * returns.
	 */
	private static short[] callStack = new short[0x8];
	private static short[] loopCounters = new short[0x8];
	private static short[] waitStack = new short[0x8];
	private static short stackDepth;
	
	private static short scriptSprite;
	/**
	 * What the script is blocked on. 0 runs. 128 waits for flagBits bits. 256 waits for input bit
	 * 0x800. Any other value waits until signalFlags shares a bit with it. Value 1 is never raised
	 * by the code here, so the script stays halted until a wake target redirects it.
	 */
	private static short waitMode;
	/**
	 * Event bits raised since the last runScript: 2 means the wait timer expired, 8 means the
	 * dialog closed. They are cleared at the end of every runScript, so a wait only sees events
	 * from that window.
	 */
	private static short signalFlags;
	private static short waitTimer;
	private static short effectTimer;
	
	private static short overlayId;
	/**
	 * Collected items, as bits 1 << (type - 12) for pickups 12-15. Bits 2, 4 and 8 show interface
	 * icons, bit value 4 is spent by type 18 sprites, and 8 enables the aim lock.
	 */
	private static int pickupFlags;
	private static boolean loaded = false;
	static private int spareA = 0;
	static private int idleMarker = 0;
	/**
	 * Sprite sheet index of the current tileset: 0x21 plus the level's tileset entry.
	 */
	private static int tilesetSprite;
	
	/**
	 * Heading the player faced into the wall when wall hugging began, or -1. State 2 slides
	 * perpendicular to it.
	 */
	private static int lastHeading;
	/**
	 * Counts frames the player spent blocked while heading along an axis. A suitable wall on the
	 * seventh such frame starts wall hugging.
	 */
	private static int turnAttempts;
	/**
	 * Peek pose at a wall edge while hugging: 0 for none, otherwise a signed value from
	 * turnDeltas. Its sign picks mirroring in drawSprites.
	 */
	private static int turnState;
	
	/**
	 * Event bits per group. [group][0] collects bits any member has signalled, and [group][1] the
	 * bits every member has signalled. Script ops 112 and 113 clear bits before waiting on them.
	 */
	private static short[][] flagBits = new short[16][2];
	/**
	 * Up to nine script wake conditions. [0] is the number of terms, [1] the kind (1 calls and
	 * re-arms, others jump once), [2] the script target. Each term k then sits at 3 + 3k as group
	 * row, bit mask and column (1 for all-member bits, otherwise any-member bits). Twelve slots
	 * allow three terms.
	 */
	private static short[][] waitConditions = new short[9][12];
	private static int conditionIndex;
	private static int lastEvent;
	private static short[] typeCounts = new short[0x10];
	private static short flagRow;
	private static short flagMask;
	private static short flagCol;
	private static int playerScreenX;
	private static int playerScreenY;
	/**
	 * Up to three map points, in pixels, shown as screen-edge indicators. An x of -1 disables a
	 * marker.
	 */
	private static short[][] markers = new short[3][2];
	/**
	 * Up to eight one-shot rectangles stored as left, top, right, bottom in pixels. When the
	 * player enters one it is disabled and bit 256 << index is signalled.
	 */
	private static short[][] triggerRects = new short[8][4];
	private static int pathCount;
	private static byte[] pathLengths = new byte[16];
	/**
	 * Patrol paths: up to 16 paths of 24 points, each point x, y in pixels plus a flag word. A
	 * point whose x is -1 ends the path.
	 */
	private static short[][][] pathPoints = new short[16][24][3];
	/**
	 * Navigation nodes as centre x, centre y, half width and half height in pixels. The centres
	 * are stored divided by 4 in the file.
	 */
	private static short[][] nodes = new short[50][4];
	/**
	 * Next-hop table: nodeLinks[from][to] is the node to walk to first when going from one node to
	 * another.
	 */
	private static byte[][] nodeLinks = new byte[50][50];
	private static int nodeCount;
	private static int lastSpriteX;
	private static int lastSpriteY;
	private static int aimTarget;
	private static int aimTimer;
	private static int keys;
	private static int bestDistSq;
	private static int panelOffset;
	private static int flashTimer;
	private static int letterboxHeight;
	private static int bannerOffset;
	private static boolean sawEnemy;
	private static int enemyCount;
	private static int progressX;
	private static int progressY;
	private static int progressWidth;
	/**
	 * Alternate byte sources that readRawByte uses when stream is not 0. streamPos, runCount and
	 * runValue keep each stream's position and run-length state.
	 */
	private static byte[][] streamBuffers = new byte[3][];
	private static int[] streamPos = new int[3];
	/**
	 * Run-length state per stream. A positive value counts remaining repeats of runValue, a
	 * negative one counts literal bytes still to copy, and 0 means a header byte comes next.
	 */
	private static int[] runCount = new int[3];
	private static int[] runValue = new int[3];
	private static InputStream resourceStream = null;
	private static DataInputStream dataStream = null;
	
	
	// Lookup tables
	private static int[][] directionTable =
	{
		{ -1, 64, 64, 64, -1, 192, 192, 192 },
		{ 0, 0, -1, 128, 128, 128, -1, 0 },
		{ -1, 64, 64, 64, -1, 192, 192, 192 },
		{ 0, 0, -1, 128, 128, 128, -1, 0 }
	};
	
	/**
	 * Maps the wall-edge index (lastHeading / 32, plus 1 for the clockwise side) to the signed
	 * peek pose stored in turnState.
	 */
	private static int[] turnDeltas =
	{
		-1, 1, 2, 4, 3, -3, -4, -2 
	};
	
	/**
	 * Sprite types allocSprite may overwrite, in this priority order, when no slot is free and no
	 * active sprite has flag bit 2.
	 */
	private static int[] targetTypes =
	{
		0x7, 0x8, 0x9, 0xA
	};
	
	/**
	 * Alert reactions indexed [enemy state][alert kind 0-8]. -1 ignores the alert. updateEnemy
	 * handles codes 0 (an idle player starts running), 1 (chase and alert others), 3 (investigate
	 * the alert node) and 4 (look around). States 1, 15-18 and 20 ignore every kind.
	 */
	private static int[][] stateTransitions =
	{
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, 0x3, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, -1, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, -1, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, 0x1, 0x0 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
	};
	
	/**
	 * Eight-direction offsets in 1/256 pixels. Entries i and i + 2 give the x and y parts of one
	 * direction, which is why two extra entries follow the eight.
	 */
	private static int[] particleOffsets =
	{
		0, 181, 256, 181, 0, -181, -256, -181, 0, 181 
	};
	
	/**
	 * Maps the low four input bits to a heading in units of 32; angleOf puts 0 toward negative y
	 * and 64 toward positive x. No input, and combinations containing opposing bits, give -1.
	 */
	private static int[] keyToHeading =
	{
		-1, 6, 2, -1,
		0, 7, 1, -1,
		4, 5, 3, -1,
		-1, -1, -1, -1 
	};
	
	private static int[] particleColors =
	{
		12632319, 255, 65280, 16776960, 12632256, 8421504, 12632256, 16309010, 11759360, 16715792, 16777024 
	};
	
	/**
	 * Per-frame heading changes for look-around sweeps. The 24 entries sum to zero: they turn 64
	 * one way, 128 back and 64 again, so the sprite ends facing where it began.
	 */
	private static int[] stepDeltas =
	{
		0xFFFFFFF0,
		0xFFFFFFF0,
		0xFFFFFFF0,
		0xFFFFFFF0,
		0x0,
		0x0,
		0x0,
		0x0,
		0x10,
		0x10,
		0x10,
		0x10,
		0x10,
		0x10,
		0x10,
		0x10,
		0x0,
		0x0,
		0x0,
		0x0,
		0xFFFFFFF0,
		0xFFFFFFF0,
		0xFFFFFFF0,
		0xFFFFFFF0 
	};
	
	/**
	 * Maps the rounded heading octant to a drawing direction. 0 and 2 are the two axis rows, 1
	 * covers one side, and 3 covers the other side, which drawSpriteType draws mirrored from row
	 * 1.
	 */
	private static int[] frameLookup =
	{
		0x0, 0x1, 0x1, 0x1, 0x2, 0x3, 0x3, 0x3 
	};
	
	/**
	 * Frame remap tables per sprite sheet (9, then 10-11, 13 and 12). drawFrame computes row *
	 * frames-per-row + frame and looks up the actual image index here.
	 */
	private static int[] spriteFrames =
	{
		0, 0, 0, 4, 4, 4, 6, 6, 6, 0xa, 0xa, 0xa, 0xc, 0xc, 0xc, 0x10, 0x10, 0x10, 0x12, 0x12, 0x12, 0x16, 0x16, 0x16, 0x18, 0x18, 0x18, 0x1c, 0x1c, 0x1c, 0x1e, 0x1e, 0x1e, 0x22, 0x22, 0x22, 0x24, 0x24, 0x24, 0x27, 0x27, 0x27, 0x2a, 0x2a, 0x2a, 0x2d, 0x2d, 0x2d, 0x30, 0x30, 0x30, 0x33, 0x33, 0x33, 0x36, 0x36, 0x36, 0x36, 0x36, 0x3b, 0x3c, 0x3c, 0x3c, 0x3c, 0x3c, 0x41, 0x42, 0x42, 0x42, 0x42, 0x42, 0x47, 0x48, 0x48, 0x4a, 0x4b, 0x4b, 0x0, 0x4e, 0x4e, 0x50, 0x51, 0x51, 0x0, 0x54, 0x54, 0x56, 0x57, 0x57, 0x0, 0x5a, 0x5b, 0x5c, 0x5c, 0x5e, 0x0, 0x60, 0x61, 0x62, 0x63, 0x0, 0x0, 0x66, 0x67, 0x68, 0x69, 0x0, 0x0, 0x6c, 0x6d, 0x0, 0x0, 0x0, 0x0 
	};
	private static int[] spriteFramesAlt =
	{
		0, 0, 0, 3, 3, 3, 6, 6, 6, 9, 9, 9, 0xc, 0xc, 0xc, 0xf, 0xf, 0xf, 0x12, 0x12, 0x12, 0x15, 0x15, 0x15, 0x18, 0x18, 0x18, 0x1b, 0x1b, 0x1b, 0x1e, 0x1e, 0x1e, 0x21, 0x21, 0x21, 0x24, 0x24, 0x24, 0x24, 0x28, 0x24, 0x2a, 0x2a, 0x2a, 0x2a, 0x2e, 0x2a, 0x30, 0x30, 0x30, 0x30, 0x34, 0x30, 0x36, 0x36, 0x38, 0x38, 0x3a, 0x0, 0x3c, 0x3c, 0x3e, 0x3e, 0x40, 0x0, 0x42, 0x42, 0x0, 0x0, 0x0, 0x0 
	};
	private static int[] effectFrames =
	{
		0, 0, 0, 3, 3, 3, 6, 6, 6, 9, 9, 9, 0xc, 0xc, 0xc, 0xf, 0xf, 0xf, 0x12, 0x12, 0x12, 0x0, 0x0, 0x0, 0x18, 0x18, 0x18, 0x0, 0x0, 0x0, 0x1e, 0x1e, 0x1e, 0x0, 0x0, 0x0 
	};
	private static int[] effectFramesAlt =
	{
		0, 0, 0, 3, 3, 3, 6, 6, 6, 9, 9, 9, 0xc, 0xc, 0xc, 0xf, 0xf, 0xf, 0x13, 0x13, 0x13, 0x0, 0x0, 0x0, 0x19, 0x19, 0x19, 0x0, 0x0, 0x0, 0x1f, 0x1f, 0x1f, 0x0, 0x0, 0x0, 0x25, 0x25, 0x27, 0x27, 0x0, 0x0 
	};
	
	/**
	 * Copies screen geometry from GameScreen2, places the dialog in the lower half inset by 5
	 * pixels, and fills noiseTable; the map buffer is created later on demand. Example: with a
	 * width of 176 and halfHeight 104, the dialog starts at y 104 and is 166 wide and 89 high.
	 */
	GameWorld(Game game)
	{
		midlet = game;
		viewHeight = GameScreen2.height;
		viewWidth = GameScreen2.width;
		anchorX = GameScreen2.halfWidth;
		anchorY = GameScreen2.halfHeight;
		dialogX = 5;
		dialogY = anchorY;
		dialogWidth = viewWidth - 10;
		dialogHeight = anchorY - 15;
		mapImage = (Image) null;
		for (int index = 0; index < 256; index++)
		{
			noiseTable[index] = (byte) random.nextInt();
		}
		noiseIndex = 0;
		tileOriginX = 0;
		tileOriginY = 0;
	}
	
	/**
	 * Resets the clip to the full view. Drawing steps call it after the dialog text area has
	 * narrowed the clip.
	 */
	private static void applyClip()
	{
		graphics.setClip(0, 0, viewWidth, viewHeight);
	}
	
	// Initializes the level: loads the script, runs it, places the camera and draws the visible tiles
	static void initLevel()
	{
		// Clears all per-level state before the script runs, because the script's first run spawns
		// sprites, sets flags and may open dialogs.
		Game.stopMusic();
		gameState = 0;
		Game.paused = true;
		stateFlags = 0;
		frameCounter = 0;
		cellKey = -1;
		tickAccumulator = 0;
		lastHeading = -1;
		turnAttempts = 0;
		turnState = 0;
		pickupFlags = 0;
		keys = 0;
		panelOffset = 256;
		flashTimer = 0;
		letterboxHeight = 0;
		bannerOffset = -64;
		shakeTimer = 0;
		cameraMode = 0;
		promptShown = false;
		lastEvent = 0;
		nearestDist = 99999;
		nearestEnemyDist = 99999;
		sawEnemy = false;
		enemyCount = 0;
		aimTarget = -1;
		aimTimer = 0;
		// Markers and trigger rectangles are disabled by putting -1 in their first coordinate.
		for (int index = 0; index < 3; index++)
		{
			markers[index][0] = -1;
		}
		for (int index = 0; index < 8; index++)
		{
			triggerRects[index][0] = -1;
		}
		// The script entry is picked by the level's entry 3 in GameScreen.frameTable. Its words
		// are stored low byte first, hence swapShortBytes on each one.
		openResource("/scripts.dat", GameScreen.frameTable[GameScreen.selectedIndex][3]);
		// Of the three header words, only the second (the word count) is kept.
		readShort(0);
		short count = swapShortBytes((short) readShort(0));
		readShort(0);
		scriptCode = new short[count];
		for (int index = 0; index < count; index++)
		{
			scriptCode[index] = swapShortBytes((short) readShort(0));
		}
		closeResource();
		scriptLength = (short) scriptCode.length;
		scriptPc = 0;
		stackDepth = 0;
		waitMode = 0;
		signalFlags = 0;
		waitTimer = 0;
		effectTimer = 0;
		overlayId = -1;
		wakeHead = 0;
		for (int index = 0; index < 0x10; index++)
		{
			wakeTargets[index] = -1;
		}
		for (int index = 0; index < 9; index++)
		{
			waitConditions[index][0] = 0;
		}
		playerIndex = 0;
		focusX = -1;
		focusY = -1;
		// The first run executes level setup up to the first wait, spawning the player and other
		// sprites before the camera is placed.
		runScript();
		int angle = spriteData[playerIndex][6];
		// Starts the camera at the look-ahead point updateCamera aims for: 15 pixels above the
		// player, plus sine and cosine of its heading shifted right by 3. The first update then
		// has little gap to close.
		cameraX = (spriteData[playerIndex][4] >> 8) - anchorX + (sinFixed(angle) >> 3);
		cameraY = (spriteData[playerIndex][5] >> 8) - anchorY - 15
				+ (cosFixed(angle) >> 3);
		// Clamps the camera, creates mapImage if needed and may move tileOriginX and tileOriginY,
		// which the fill below starts from.
		updateCamera();
		int column = tileOriginX >> 4;
		int row = tileOriginY >> 4;
		// Fills the whole ring buffer with one 16-pixel cell per map tile, starting at the buffer
		// position that matches the tile origin, so later scrolling can overwrite single rows and
		// columns in place. Indices stop at the last map row or column, repeating it instead of
		// reading past the map.
		int px = tileOriginX % blockWidth;
		int py = tileOriginY % blockHeight;
		int rowStart = row;
		int pyStart = py;
		for (int bx = 0; bx < blocksAcross; bx++)
		{
			int rowIdx = rowStart;
			int yy = pyStart;
			for (int by = 0; by < blocksDown; by++)
			{
				drawBlock(column, rowIdx, px, yy);
				yy = (yy + 16) % blockHeight;
				if (rowIdx < (mapRows - 1))
				{
					rowIdx++;
				}
			}
			px = (px + 16) % blockWidth;
			if (column < (mapColumns - 1))
			{
				column++;
			}
		}
		// Particle life is field 1 of each 8-int slot, and zero life hides the slot.
		for (int p = 0; p < 32; p++)
		{
			particles[(p << 3) + 1] = 0;
		}
		GameScreen2.resetKeys();
		gameState = 0;
	}
	
	/**
	 * Releases sprite sheets 0x21 to 0x29 and loads the level's tileset sheet, the same index
	 * drawTile paints from.
	 */
	static void loadTileset()
	{
		for (int index = 0x21; index < 0x2A; index++)
		{
			Game.releaseSprite(index);
		}
		Game.loadSprite(tilesetSprite = 0x21 + GameScreen.frameTable[GameScreen.selectedIndex][2]);
		Localization.closeBlockStream();
	}
	
	// Advances the game by one frame
	static void updateFrame()
	{
		// Combat bit 8192 is rebuilt each frame by the states that set it. frameCounter stops
		// while a dialog is shown.
		Game.needsRedraw = true;
		stateFlags &= ~(8192);
		if ( gameState != 2 )
		{
			frameCounter += 1;
		}
		// In dialog mode only paging and closing are processed, and nothing else in the world
		// moves.
		if ( gameState == 2 )
		{
			DialogBox.openPanel( 4, false, 0x4004, 0x100008 );
			if ( DialogBox.scrollPos < DialogBox.scrollMax )
			{
				if ( GameScreen2.leftIcon == 4 )
				{
					Game.board.showIcons(5, -1, -1);
				}
			}
			else
			{
				if ( GameScreen2.leftIcon == 5 )
				{
					Game.board.showIcons(4, -1, -1);
				}
			}
			// From 500 ms after opening, input in mask 0x20a00 pages by the visible text height
			// (dialog height minus 24) until scrollMax. The next press closes the dialog, restores
			// the previous mode and raises signal 8 for a waiting script. Example: height 89 and
			// scrollMax 150 page to 65, 130 and 150, then close.
			if ( ( Game.wasShown & 0x20a00 ) != 0 && (System.currentTimeMillis() - lastActionTime) >= 500L )
			{
				if ( DialogBox.scrollPos < DialogBox.scrollMax )
				{
					DialogBox.scrollPos += dialogHeight - 24;
					if ( DialogBox.scrollPos > DialogBox.scrollMax )
					{
						DialogBox.scrollPos = DialogBox.scrollMax;
					}
				}
				else
				{
					gameState = previousState;
					Game.board.showIcons(-1, 10, 40);
					signalFlags |= 8;
					// promptShown is set by script op 150, so closing that dialog also unpauses
					// the game and switches Game.state.
					if ( promptShown )
					{
						Game.paused = false;
						Game.playTune(0);
						DialogBox.setMode(2, -1);
						Game.state = 4;
					}
				}
			}
			return;
		}
		
		// Overlay wait (op 144 with id 127): stays frozen until input in mask 0x20a00 arrives,
		// then resumes the previous mode.
		if ( gameState == 6 )
		{
			if ( ( Game.wasShown & 0x20a00 ) == 0 )
			{
				return;
			}
			Game.board.showIcons(-1, 10, 40);
			gameState = previousState;
		}
		
		// Tallies members per group number (field 13) over the active and dormant lists.
		for (int index = 0; index < 16; index++)
		{
			typeCounts[index] = 0;
		}
		
		for (int sprite = activeHead; sprite != -1; sprite = spriteData[sprite][3])
		{
			typeCounts[spriteData[sprite][13]] += 1;
		}
		
		for (int sprite = dormantHead; sprite != -1; sprite = spriteData[sprite][3])
		{
			typeCounts[spriteData[sprite][13]] += 1;
		}
		
		// The script runs before sprites update, so states it sets this frame take effect at once.
		runScript();
		shakeX = 0;
		shakeY = 0;
		
		// Shake alternates axes by the remaining count: even counts offset y, odd counts offset x,
		// each by the count itself. Example: a timer of 4 gives x 3, y 2, x 1, then 0.
		if ( shakeTimer > 0 )
		{
			shakeTimer--;
			if ( (shakeTimer & 1) == 0 )
			{
				shakeY = shakeTimer;
			}
			else
			{
				shakeX = shakeTimer;
			}
		}
		
		if ( (stateFlags & 16) != 0 )
		{
			if ( (frameCounter & 1) == 0 )
			{
				shakeY = 2;
			}
			else
			{
				shakeX = 2;
			}
		}
		
		// Sprite logic and collisions run only in mode 0.
		if ( gameState == 0 )
		{
			tickAccumulator += Game.frameDelta;
			updateSprites();
			
			// Pairwise overlap test over active sprites, skipping any with flag bit 10. Two
			// sprites overlap when both axis gaps are under the sum of their half sizes from
			// rowTable column 0, in 1/256 pixels. Within a pair the lower type is taken as first,
			// so the player (type 1) comes first against any type above 1.
			int sprite = activeHead;
			while ( sprite != -1 )
			{
				if ( ( spriteData[sprite][9] & 1024 ) != 0 )
				{
					sprite = spriteData[sprite][3];
				}
				else
				{
					int other = spriteData[sprite][3];
					while ( other != -1 )
					{
						if ( ( spriteData[other][9] & 1024 ) != 0 )
						{
							other = spriteData[other][3];
						}
						else
						{
							int reach = GameScreen.rowTable[spriteData[sprite][0]][0]
									+ GameScreen.rowTable[spriteData[other][0]][0];
							reach <<= 8;
							
							int dx;
							int dy;
							
							if ((dx = spriteData[sprite][4] - spriteData[other][4]) > -reach && dx < reach &&
								(dy = spriteData[sprite][5] - spriteData[other][5]) > -reach && dy < reach)
							{
								int first;
								int second;
								
								if ( spriteData[sprite][0] < spriteData[other][0] )
								{
									first = sprite;
									second = other;
								}
								else
								{
									first = other;
									second = sprite;
								}
								
								// Player contact marks the other sprite with bit 28, which
								// pickups, switches and hold objects read in updateSprites.
								if ( spriteData[first][0] == 1 )
								{
									spriteData[second][9] |= 268435456;
									
									switch ( spriteData[second][0] )
									{
									// Player against enemy types 3 and 4, unless the player is hit
									// (state 6) or the enemy is stunned (18). Player state 4 stuns
									// the enemy, knocks it back 10 along the player's heading and
									// deals 32. State 5 deals 200 and ends the player's own push.
									// Otherwise an enemy below state 16 starts fighting when
									// stateFlags 512 is clear, and an engaged one knocks the
									// player back for 64 unless the player is dying.
									case 3:
									case 4:
										if ( spriteData[first][2] != 6 && spriteData[second][2] != 18 )
										{
											if ( spriteData[first][2] == 4 )
											{
												spriteData[second][2] = 18;
												spriteData[second][10] = 0;
												spriteData[second][33] = 10;
												spriteData[second][32] = spriteData[first][6];
												damageSprite(second, 32);
												queueEffect(9, spriteData[second][4], spriteData[second][5] - 0x1e00);
											}
											else if ( spriteData[first][2] == 5 )
											{
												spriteData[second][2] = 18;
												spriteData[second][10] = 0;
												spriteData[second][33] = 5;
												spriteData[second][32] = spriteData[first][6];
												spriteData[first][33] = 0;
												damageSprite(second, 200);
												queueEffect(9, spriteData[second][4], spriteData[second][5] - 0x1e00);
											}
											else
											{
												if ( spriteData[second][2] < 16 )
												{
													if ( ( stateFlags & 512 ) == 0 )
													{
														spriteData[second][2] = 16;
													}
												}
												else if ( spriteData[first][2] != 20 )
												{
													spriteData[first][2] = 6;
													spriteData[first][10] = 0;
													spriteData[first][33] = 10;
													spriteData[first][32] = spriteData[second][6];
													damageSprite(first, 64);
													queueEffect(9, spriteData[first][4], spriteData[first][5] - 0x1e00);
												}
											}
										}
										break;
									// Barrier types 24 and 25 skip the rest of the pair handling
									// when the player touches them.
									case 24:
									case 25:
										other = spriteData[other][3];
										continue;
									default:
										break;
									}
								}
								
								// A barrier with non-zero state touching an enemy of type 3 to 5
								// is flagged for removal, a type 7 sprite is spawned at the enemy,
								// and the pair gets no push.
								if ( (spriteData[second][0] == 24 || spriteData[second][0] == 25) && spriteData[second][2] != 0 &&
									 spriteData[first][0] >= 3 && spriteData[first][0] <= 5 )
								{
									spriteData[second][9] |= 1;
									allocSprite(7, spriteData[first][4], spriteData[first][5]);
									other = spriteData[other][3];
									continue;
								}
								
								// Push overlapping solid sprites apart
								if ( ( spriteData[first][9] & spriteData[second][9] & 2048 ) != 0 )
								{
									int dist;
									int tries = 0;
									do
									{
										int x1 = spriteData[first][4];
										int y1 = spriteData[first][5];
										int x2 = spriteData[second][4];
										int y2 = spriteData[second][5];
										int midX = ( x1 + x2 ) >> 1;
										int midY = ( y1 + y2 ) >> 1;
										
										int nx; int ny; int shift; int cx; int cy;
										
										if ( ( spriteData[first][9] & 4096 ) == 0 )
										{
											nx = x1; ny = y1;
											shift = GameScreen.rowTable[spriteData[first][0]][2];
											cx = nx + ( ( x1 - midX ) >> shift );
											if ( cx < 0 ) cx = 0;
											if ( cx >= mapFixedWidth ) cx = mapFixedWidth - 1;
											if ( ( tileAt( cx, ny ) & 1 ) != 0 ) cx = x1;
											cy = ny + ( ( y1 - midY ) >> shift );
											if ( cy < 0 ) cy = 0;
											if ( cy >= mapFixedHeight ) cy = mapFixedHeight - 1;
											if ( ( tileAt( cx, cy ) & 1 ) != 0 ) cy = y1;
											spriteData[first][4] = cx;
											spriteData[first][5] = cy;
										}
										
										if ( ( spriteData[second][9] & 4096 ) == 0 )
										{
											nx = x2; ny = y2;
											shift = GameScreen.rowTable[spriteData[second][0]][2];
											cx = nx + ( ( x2 - midX ) >> shift );
											if ( cx < 0 ) cx = 0;
											if ( cx >= mapFixedWidth ) cx = mapFixedWidth - 1;
											if ( ( tileAt( cx, ny ) & 1 ) != 0 ) cx = x2;
											cy = ny + ( ( y2 - midY ) >> shift );
											if ( cy < 0 ) cy = 0;
											if ( cy >= mapFixedHeight ) cy = mapFixedHeight - 1;
											if ( ( tileAt( cx, cy ) & 1 ) != 0 ) cy = y2;
											spriteData[second][4] = cx;
											spriteData[second][5] = cy;
										}
										
										int adx, ady;
										if ( ( adx = ( spriteData[first][4] - spriteData[second][4] ) ) < 0 ) adx = -adx;
										if ( ( ady = ( spriteData[first][5] - spriteData[second][5] ) ) < 0 ) ady = -ady;
										if ( adx > ady ) dist = adx + ( ady >> 2 );
										else dist = ady + ( adx >> 2 );
										tries++;
									} while ( dist < reach && tries < 10 );
								}
							}
							other = spriteData[other][3];
						}
					}
					sprite = spriteData[sprite][3];
				}
			}
		}
		updateCamera();
		if ( DialogBox.step == 30 && ( Game.wasShown & 0x400 ) != 0 )
		{
			DialogBox.setMode(26, 4);
			Game.stopTrack();
		}
	}
	
	// Draws the map, sprites, particles and the on-screen interface
	static void renderFrame() {
		// progressX of -1 means no hold progress bar. showProgress sets it while sprites are
		// drawn, and the bar is painted after them.
		progressX = -1;
		// Depth sort by screen y. Each active sprite goes into one of 80 buckets of 4 pixels,
		// measured after subtracting rowTable column 3, and is chained through field 12 with the
		// bucket head in depthBuckets. Flag bit 3 forces bucket 0 (drawn first) and bit 4 the last
		// bucket. Example: 130 pixels below the camera top with offset 10 gives bucket 30.
		for (int index = 0; index < 80; index++) {
			depthBuckets[index] = -1;
		}
		
		for (int sprite = activeHead; sprite != -1; sprite = spriteData[sprite][3]) {
			int bucket;
			if ((bucket = ((spriteData[sprite][5] >> 8) - cameraY - GameScreen.rowTable[spriteData[sprite][0]][3]) >> 2) < 0) {
				bucket = 0;
			}
			if (bucket >= 80) {
				bucket = 79;
			}
			if ((spriteData[sprite][9] & 8) != 0) {
				bucket = 0;
			} else if ((spriteData[sprite][9] & 16) != 0) {
				bucket = 79;
			}
			spriteData[sprite][12] = depthBuckets[bucket];
			depthBuckets[bucket] = (byte) sprite;
		}
		
		if ( mapImage == null )
		{
			createMapImage();
		}
		// mapImage wraps both ways, so it is drawn four times at one point with the MIDP anchors
		// top-left, top-right, bottom-left and bottom-right (20, 24, 36, 40), tiling the wrapped
		// buffer across the view. Example: blockWidth 208 and cameraX 50 put that point at x 158,
		// so buffer column 50 lands on screen x 0.
		int offX = blockWidth - ( cameraX % blockWidth );
		int offY = blockHeight - ( cameraY % blockHeight );
		int dx = offX + shakeX;
		int dy = offY + shakeY;
		applyClip();
		graphics.drawImage( mapImage, dx, dy, 20 );
		graphics.drawImage( mapImage, dx, dy, 24 );
		graphics.drawImage( mapImage, dx, dy, 36 );
		graphics.drawImage( mapImage, dx, dy, 40 );
		drawSprites();
		// Particles are visited from the cursor, the oldest slot, round all 32. Each live one is
		// drawn, moved by its type's rule and loses one life. Types 5 and 6 wrap horizontally
		// across the view and end once below it.
		int particle = particleCursor;
		graphics.setClip( 0, 0, viewWidth, viewHeight );
		for (int pi = 0; pi < 32; pi++) {
			if (particles[particle + 1] <= 0) {
				/* empty */
			} else {
				int px = ( particles[particle + 2] >> 8 ) - cameraX;
				int py = ( particles[particle + 3] >> 8 ) - cameraY;
				graphics.setColor(particleColors[particles[particle]]);
				switch (particles[particle]) {
				case 0: {
					graphics.fillRect( px, py, 1, 1 );
					// Type 0 drifts in one of eight directions chosen by its seed, with a downward
					// term that grows as its life runs out.
					int fi = ( particles[particle + 4] & 7 );
					particles[particle + 2] += particleOffsets[fi];
					particles[particle + 3] += ( particleOffsets[fi + 2] << 1 ) + ( 18 - particles[particle + 1] << 6 );
					break;
				}
				case 1:
				case 2:
				case 3:
					graphics.fillRect( px, py, particles[particle + 1] >> 3, particles[particle + 1] >> 3 );
					particles[particle + 3] -= 1024;
					break;
				case 4: {
					if ( particles[particle + 1] > 8 ) {
						graphics.fillRect( px, py, 2, 2 );
					} else {
						graphics.fillRect( px, py, 1, 1 );
					}
					particles[particle + 3] -= 128;
					break;
				}
				case 5:
				case 6:
					graphics.fillRect( px, py, 1, 8 );
					particles[particle + 2] -= 512;
					particles[particle + 3] += 6144;
					if ( px < 0 ) {
						particles[particle + 2] += ( viewWidth << 8 );
					}
					if ( px > viewWidth ) {
						particles[particle + 2] -= ( viewWidth << 8 );
					}
					if ( py > viewHeight ) {
						particles[particle + 1] = 1;
					}
					break;
				case 7:
				case 8:
				case 9:
				case 10: {
					if ( particles[particle + 1] > 8 ) {
						graphics.fillRect( px, py, 2, 2 );
					} else {
						graphics.fillRect( px, py, 1, 1 );
					}
					int fi = ( particles[particle + 4] & 7 );
					particles[particle + 2] += ( particleOffsets[fi] << 1 );
					if ( particles[particle] == 7 ) {
						particles[particle + 3] += ( particleOffsets[fi + 2] << 1 ) + ( 18 - particles[particle + 1] << 7 );
					} else {
						particles[particle + 3] += ( particleOffsets[fi + 2] << 1 ) + ( 16 - particles[particle + 1] << 7 );
					}
					break;
				}
				default:
					break;
				}
				particles[particle + 1]--;
			}
			particle = particle + 8 & 255;
		}
		
		// Bit 8192 holds flashTimer at 12 while combat lasts. The side panels return on screen
		// (offset falls to 0 in steps of 32) only when the timer is zero and bit 16384 is clear.
		// Otherwise they move off by up to halfPanel = 64 pixels over 8 frames.
		if ( ( stateFlags & 8192 ) != 0 ) {
			flashTimer = 12;
		} else if ( flashTimer > 0 ) {
			flashTimer--;
		}
		if ( flashTimer == 0 && ( stateFlags & 16384 ) == 0 ) {
			if ( panelOffset > 0 ) {
				panelOffset -= 32;
			}
		} else if ( panelOffset < 256 ) {
			panelOffset += 32;
		}
		int halfPanel = panelOffset >> 2;
		int quarterPanel = panelOffset >> 3;
		// The aim brackets tighten as aimTimer counts to 24: the arm length 28 - aimTimer shrinks
		// from 28 to 4 pixels. They are drawn as eight short strokes around a point 16 pixels
		// above the target's position.
		if ( aimTarget != -1 && aimTimer > 0 ) {
			int ax = spriteData[aimTarget][4] >> 8;
			int ay = spriteData[aimTarget][5] >> 8;
			int bx = ax - cameraX;
			int by = ay - ( cameraY + 16 );
			int arm = 24 - aimTimer + 4;
			graphics.setColor(0xFFFF00);
			graphics.fillRect( bx - arm - 3, by - arm, 3, 1 );
			graphics.fillRect( bx - arm - 3, by + arm, 3, 1 );
			graphics.fillRect( bx + arm, by - arm, 3, 1 );
			graphics.fillRect( bx + arm, by + arm, 3, 1 );
			graphics.fillRect( bx - arm, by - arm - 3, 1, 3 );
			graphics.fillRect( bx - arm, by + arm, 1, 3 );
			graphics.fillRect( bx + arm, by - arm - 3, 1, 3 );
			graphics.fillRect( bx + arm, by + arm, 1, 3 );
		}
		// Shows the lowest set bit among stateFlags bits 5-8 as a blinking icon whose row is the
		// bit's index.
		for (int slot = 0; slot < 4; slot++) {
			if ( ( stateFlags & 1 << slot + 5 ) != 0 ) {
				drawFrame( 18, anchorX, 10, frameCounter >> 2 & 1, slot, 1024 );
				break;
			}
		}
		if ( keys > 0 || ( pickupFlags & 2 ) != 0 ) {
			drawFrame( 15, 0 - halfPanel, 0, 1, 0, 1 );
			if ( keys > 0 ) {
				drawFrame( 17, 11 - halfPanel, 16, 0, 0, 0 );
			}
			if ( ( pickupFlags & 2 ) != 0 ) {
				drawFrame( 17, 34 - halfPanel, 16, 1, 0, 0 );
			}
		}
		if ( ( pickupFlags & 12 ) != 0 ) {
			drawFrame( 15, viewWidth + halfPanel, 0, 1, 0, 2048 );
			if ( ( pickupFlags & 4 ) != 0 ) {
				drawFrame( 17, viewWidth - 11 + halfPanel, 16, 2, 0, 0 );
			}
			if ( ( pickupFlags & 8 ) != 0 ) {
				drawFrame( 17, viewWidth - 34 + halfPanel, 16, 3, 0, 0 );
			}
		}
		// The proximity banner slides in 16 pixels a frame while the nearest-enemy value (distance
		// squared / 256) is at most 50, about 113 pixels. It blinks faster at 15 or less, about 62
		// pixels.
		if ( ( stateFlags & 8 ) == 0 ) {
			if ( nearestEnemyDist > 50 ) {
				if ( bannerOffset > -64 ) {
					bannerOffset -= 16;
				}
			} else if ( bannerOffset < 0 ) {
				bannerOffset += 16;
			}
			drawFrame( 15, 0 - halfPanel + bannerOffset, viewHeight + halfPanel, 0, 0, 4096 );
			if ( bannerOffset == 0 ) {
				int bannerFrame;
				if ( nearestEnemyDist > 15 ) {
					bannerFrame = frameCounter >> 1 & 15;
				} else {
					bannerFrame = frameCounter >> 1 & 3;
				}
				if ( bannerFrame == 3 ) {
					bannerFrame = 1;
				}
				if ( bannerFrame > 0 && bannerFrame < 3 ) {
					drawFrame( 15, 0 - halfPanel + bannerOffset, viewHeight + halfPanel, bannerFrame + 1, 0, 4096 );
				}
			}
		}
		// Health bar 64 pixels wide at one eighth of HP, drawn as the remaining part and then the
		// lost part. HP 256 gives 32 and 32.
		int hpWidth;
		if ( ( hpWidth = spriteData[playerIndex][11] >> 3 ) < 0 ) {
			hpWidth = 0;
		}
		graphics.setColor( 0xC000 );
		graphics.fillRect( anchorX - 32, quarterPanel + 1, hpWidth, 4 );
		graphics.setColor( 0xC00000 );
		graphics.fillRect( anchorX - 32 + hpWidth, quarterPanel + 1, 64 - hpWidth, 4 );
		// Letterbox bars grow to 32 pixels (256 >> 3) over 8 frames while bit 16384 is set, and
		// shrink back otherwise.
		if ( ( stateFlags & 16384 ) == 0 ) {
			if ( letterboxHeight > 0 ) {
				letterboxHeight -= 32;
			}
		} else if ( letterboxHeight < 256 ) {
			letterboxHeight += 32;
		}
		if ( letterboxHeight > 0 ) {
			int bar = letterboxHeight >> 3;
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, viewWidth, bar );
			graphics.fillRect( 0, viewHeight - bar, viewWidth, bar );
		}
		// Hold progress bar: width from showProgress inside a 64-wide outline, kept at least 20
		// pixels from the top.
		if ( progressX != -1 ) {
			if ( progressY < 20 ) {
				progressY = 20;
			}
			graphics.setColor( 0xFF0000 );
			graphics.fillRect( progressX, progressY, progressWidth, 8 );
			graphics.setColor( 0xFFFFFF );
			graphics.drawRect( progressX, progressY, 64, 8 );
		}
		// Bit value 1 hides markers, overlay text and the dialog.
		if ( ( stateFlags & 1 ) == 0 ) {
			drawMarkers();
			if ( gameState != 2 && overlayId != -1 ) {
				short overlay = overlayId;
				applyClip();
				DialogBox.drawDialog( 0, overlay, 0, viewWidth - 4, anchorX, anchorY >> 1, 17 );
			}
			// Dialog: background, inner frame, text clipped to the box and shifted up by
			// scrollPos, and a scroll bar when scrollMax is non-zero.
			if ( gameState == 2 ) {
				applyClip();
				graphics.setColor( 0 );
				graphics.fillRect( dialogX, dialogY, dialogWidth + 6, dialogHeight );
				graphics.setColor( 6320224 );
				graphics.drawRect( dialogX + 2, dialogY + 2, dialogWidth - 4 + 6, dialogHeight - 4 );
				graphics.setClip( dialogX + 5, dialogY + 14, dialogWidth - 10, dialogHeight - 24 );
				DialogBox.drawDialog( 0, dialogId, 0, dialogWidth - 20, dialogX + 5, dialogY + 14 - DialogBox.scrollPos, 20 );
				if ( DialogBox.scrollMax != 0 ) {
					applyClip();
					DialogBox.drawScroll( viewWidth - 10, dialogY + 14, dialogHeight - 24, true );
				}
			}
		}
	}
	
	/**
	 * Sizes the ring buffer two cells larger than the view in each direction, so a partly scrolled
	 * view is always covered. Example: a 176 by 208 view gives 13 by 15 cells, 208 by 240 pixels.
	 */
	private static void createMapImage()
	{
		blocksAcross = ( viewWidth >> 4 ) + 2;
		blocksDown = ( viewHeight >> 4 ) + 2;
		blockWidth = blocksAcross << 4;
		blockHeight = blocksDown << 4;
		mapGraphics = ( mapImage = Image.createImage( blockWidth, blockHeight ) ).getGraphics();
	}
	
	/**
	 * Paints one map cell into mapImage at buffer position px, py: the base tile, then the overlay
	 * tile when it is non-zero.
	 */
	private static void drawBlock(int col, int row, int px, int py)
	{
		byte overlay = overlayMap[col][row];
		drawTile( mapGraphics, tileMap[col][row], px, py, 32768 );
		if ( overlay != 0 )
		{
			drawTile( mapGraphics, overlay, px, py, 32768 );
		}
	}
	
	// Redraws the overlay tiles around a sprite on top of it
	private static void drawTilesAround( int sprite )
	{
		// Repaints overlay tiles from the 3 by 3 block around the sprite's tile, in screen
		// coordinates that include shake. The top row repaints tiles with flag 4 and the lower
		// rows those without flag 8, so parts of the overlay appear in front of the sprite.
		int left, top, col, row, baseX, baseY;
		byte tile;

		left = cameraX - shakeX;
		top = cameraY - shakeY;
		col = ( spriteData[sprite][4] >> 12 ) - 1;
		row = ( spriteData[sprite][5] >> 12 ) - 1;
		baseX = ( col << 4 ) - left;
		baseY = ( row << 4 ) - top;
		tile = 0;
		for ( int dy = 0; dy < 3; dy++ )
		{
			for ( int dx = 0; dx < 3; dx++ )
			{
				if ( col + dx < 64 && row + dy < 64 && col + dx >= 0 && row + dy >= 0 )
				{
					tile = overlayMap[col + dx][row + dy];
				}
				if ( tile != 0 )
				{
					if ( dy != 0 )
					{
						/* only draw if flag 8 is not set */
						if ( ( tileFlags[tile & 127] & 8 ) == 0 )
						{
							drawTile( graphics, tile, baseX + ( dx << 4 ), baseY + ( dy << 4 ), 0 );
						}
					}
					else
					{
						/* top row: only draw if flag 4 is set */
						if ( ( tileFlags[tile & 127] & 4 ) != 0 )
						{
							drawTile( graphics, tile, baseX + ( dx << 4 ), baseY + ( dy << 4 ), 0 );
						}
					}
				}
			}
		}
	}
	
	// Tile values of 128 and above are drawn mirrored
	private static void drawTile( Graphics g, int tile, int x, int y, int flags )
	{
		// The sheet is 0x21 plus the level's tileset entry, matching loadTileset. Example: byte
		// -100 becomes 156, which draws index 28 with flag bit value 1 added.
		int frame = 0x21 + GameScreen.frameTable[GameScreen.selectedIndex][2];
		if ( tile < 0 )
		{
			tile += 256;
		}
		if ( tile >= 128 )
		{
			tile -= 128;
			Game.sprites[frame].paint( g, x, y, tile, flags | 1 );
			return;
		}
		Game.sprites[frame].paint( g, x, y, tile, flags );
	}
	
	// Off-screen map markers, clamped to the screen edge with a direction arrow
	private static void drawMarkers()
	{
		// For each enabled marker inside a 16-pixel margin, the icon is drawn in place. Otherwise
		// the point slides along the line from the player's screen position to the edge it
		// crosses, and an arrow pulses 8 to 15 pixels from it toward the marker's octant, mirrored
		// for octants above 4.
		int maxX = viewWidth - 16;
		int maxY = viewHeight - 16;

		playerScreenX = ( spriteData[playerIndex][4] >> 8 ) - cameraX;
		playerScreenY = ( spriteData[playerIndex][5] >> 8 ) - cameraY;

		for ( int index = 0; index < 3; index++ )
		{
			if ( markers[index][0] != -1 )
			{
				short mx = markers[index][0];
				short my = markers[index][1];
				int moving = 1;
				// Rounds to the nearest octant: (angle + 16) / 32, modulo 8. For example, angle 70
				// gives 2.
				int angle = angleOf( markers[index][0] - ( spriteData[playerIndex][4] >> 8 ), markers[index][1] - ( spriteData[playerIndex][5] >> 8 ) );
				angle = angle + 16 >> 5 & 7;

				int sx = mx - cameraX;
				int sy = my - cameraY;

				if ( sx < 16 )
				{
					if ( sx != playerScreenX )
					{
						// Similar triangles give the y where the player-to-marker line meets x =
						// 16. Example: player (80, 100) and marker (-20, 150) give 100 + (-64 *
						// 50) / (-100) = 132.
						sy = playerScreenY + ( 16 - playerScreenX ) * ( sy - playerScreenY ) / ( sx - playerScreenX );
					}
					sx = 16;
					moving = 0;
				}
				if ( sx > maxX )
				{
					if ( sx != playerScreenX )
					{
						sy = playerScreenY + ( maxX - playerScreenX ) * ( sy - playerScreenY ) / ( sx - playerScreenX );
					}
					sx = maxX;
					moving = 0;
				}
				if ( sy < 16 )
				{
					if ( sy != playerScreenY )
					{
						sx = playerScreenX + ( 16 - playerScreenY ) * ( sx - playerScreenX ) / ( sy - playerScreenY );
					}
					sy = 16;
					moving = 0;
				}
				if ( sy > maxY )
				{
					if ( sy != playerScreenY )
					{
						sx = playerScreenX + ( maxY - playerScreenY ) * ( sx - playerScreenX ) / ( sy - playerScreenY );
					}
					sy = maxY;
					moving = 0;
				}
				if ( moving != 0 )
				{
					drawFrame( 17, sx, sy, 3, 4, 0 );
				}
				else
				{
					drawFrame( 17, sx, sy, 3, 4, 0 );
					int pulse = ( frameCounter & 7 ) + 8;
					int ix = sx + ( sinFixed( angle << 5 ) * pulse >> 8 );
					int iy = sy + ( cosFixed( angle << 5 ) * pulse >> 8 );
					if ( angle <= 4 )
					{
						drawFrame( 17, ix, iy, 4, angle, 0 );
					}
					else
					{
						drawFrame( 17, ix, iy, 4, 8 - angle, 1 );
					}
				}
			}
		}
	}
	
	// Camera movement, map scrolling and activation of sprites near the view
	private static void updateCamera()
	{
		// Eases the camera toward a focus point by cameraMode, clamps it, scrolls the tile ring
		// buffer, and, on entering a new camera cell, swaps sprites between the active and dormant
		// lists by distance. Finally stateFlags bit value 64 records whether the camera stayed
		// still.
		int oldX = cameraX;
		int oldY = cameraY;
		int step = 16;
		int maxX = mapPixelWidth - viewWidth;
		int maxY = mapPixelHeight - viewHeight;

		int fx, fy;
		// Default focus: the player's pixel position 15 pixels up, plus sine and cosine of its
		// heading shifted right by 3 as a look-ahead.
		if ( focusX == -1 || focusY == -1 )
		{
			int angle = spriteData[playerIndex][6];
			fx = ( spriteData[playerIndex][4] >> 8 ) + ( sinFixed( angle ) >> 3 );
			fy = ( spriteData[playerIndex][5] >> 8 ) - 15 + ( cosFixed( angle ) >> 3 );
		}
		else
		{
			fx = focusX;
			fy = focusY;
		}

		int tx = fx - anchorX;
		int ty = fy - anchorY;
		int dxCam = cameraX - tx;
		int dyCam = cameraY - ty;

		switch (cameraMode)
		{
		case 0:
			// Mode 0 moves a quarter of the remaining gap, at most 64 pixels a frame. A target 100
			// pixels right moves the camera 25.
			if ( ( cameraX += ( tx - cameraX ) >> 2 ) > oldX + 64 ) cameraX = oldX + 64;
			else if ( cameraX < oldX - 64 ) cameraX = oldX - 64;
			if ( ( cameraY += ( ty - cameraY ) >> 2 ) > oldY + 64 ) cameraY = oldY + 64;
			else if ( cameraY < oldY - 64 ) cameraY = oldY - 64;
			break;
		case 1:
		case 2:
			if ( cameraMode == 2 ) { step = 128; }
			// dxCam is camera minus target, so it is subtracted. It is a quarter of the gap, at
			// least 1 and at most step.
			if ( dxCam > 0 )
			{
				if ( dxCam < 4 ) dxCam = 1;
				else dxCam >>= 2;
				if ( dxCam > step ) dxCam = step;
			}
			else if ( dxCam < 0 )
			{
				if ( dxCam > -4 ) dxCam = -1;
				else dxCam >>= 2;
				if ( dxCam < -step ) dxCam = -step;
			}
			cameraX -= dxCam;
			if ( dyCam > 0 )
			{
				if ( dyCam < 4 ) dyCam = 1;
				else dyCam >>= 2;
				if ( dyCam > step ) dyCam = step;
			}
			else if ( dyCam < 0 )
			{
				if ( dyCam > -4 ) dyCam = -1;
				else dyCam >>= 2;
				if ( dyCam < -step ) dyCam = -step;
			}
			cameraY -= dyCam;
			break;
		case 3:
			if ( tx > cameraX + 4 ) cameraX += 4;
			if ( tx < cameraX - 4 ) cameraX -= 4;
			if ( ty > cameraY + 4 ) cameraY += 4;
			if ( ty < cameraY - 4 ) cameraY -= 4;
			break;
		}
		if ( cameraX < 0 ) cameraX = 0;
		if ( cameraX > maxX ) cameraX = maxX;
		if ( cameraY < 0 ) cameraY = 0;
		if ( cameraY > maxY ) cameraY = maxY;
		if ( mapImage == null )
		{
			createMapImage();
		}
		// While the camera's 16-aligned x lies right of the tile origin, the map column just past
		// the buffer's right edge is painted at the buffer x of the column falling off the left
		// (positions wrap modulo blockWidth), and the origin advances 16. It stops at the map
		// edge. The next three loops do the same leftward, downward and upward.
		while ( ( cameraX & ~15 ) > ( tileOriginX & ~15 ) )
		{
			int column = ( tileOriginX >> 4 ) + blocksAcross;
			int row = tileOriginY >> 4;
			int px = tileOriginX % blockWidth;
			int py = tileOriginY % blockHeight;
			if ( column < mapColumns )
			{
				for ( int by = 0; by < blocksDown; by++ )
				{
					drawBlock( column, row, px, py );
					py = ( py + 16 ) % blockHeight;
					row++;
					if ( row >= mapRows ) break;
				}
				tileOriginX += 16;
			}
			else break;
		}
		while ( ( cameraX & ~15 ) < ( tileOriginX & ~15 ) )
		{
			int column = ( tileOriginX >> 4 ) - 1;
			int row = tileOriginY >> 4;
			// Moving left, the new column goes into the wrapped buffer slot one cell before the
			// origin: (origin + blockWidth - 16) mod blockWidth.
			int px = ( tileOriginX + blockWidth - 16 ) % blockWidth;
			int py = tileOriginY % blockHeight;
			if ( column >= 0 )
			{
				for ( int by = 0; by < blocksDown; by++ )
				{
					drawBlock( column, row, px, py );
					py = ( py + 16 ) % blockHeight;
					row++;
					if ( row >= mapRows ) break;
				}
				tileOriginX -= 16;
			}
			else break;
		}
		while ( ( cameraY & ~15 ) > ( tileOriginY & ~15 ) )
		{
			int row = ( tileOriginY >> 4 ) + blocksDown;
			int column = tileOriginX >> 4;
			int py = tileOriginY % blockHeight;
			int px = tileOriginX % blockWidth;
			if ( row < mapRows )
			{
				for ( int bx = 0; bx < blocksAcross; bx++ )
				{
					drawBlock( column, row, px, py );
					px = ( px + 16 ) % blockWidth;
					column++;
					if ( column >= mapColumns ) break;
				}
				tileOriginY += 16;
			}
			else break;
		}
		while ( ( cameraY & ~15 ) < ( tileOriginY & ~15 ) )
		{
			int row = ( tileOriginY >> 4 ) - 1;
			int column = tileOriginX >> 4;
			int py = ( tileOriginY + blockHeight - 16 ) % blockHeight;
			int px = tileOriginX % blockWidth;
			if ( row >= 0 )
			{
				for ( int bx = 0; bx < blocksAcross; bx++ )
				{
					drawBlock( column, row, px, py );
					px = ( px + 16 ) % blockWidth;
					column++;
					if ( column >= mapColumns ) break;
				}
				tileOriginY -= 16;
			}
			else break;
		}
		// Activation runs only when this key changes; the key combines the aligned camera y with x
		// / 16.
		int cell = ( cameraY & ~15 ) + ( cameraX >> 4 );
		if ( cell != cellKey )
		{
			// Dormant sprites within 300 pixels (76800 in 1/256 units) of the view centre on both
			// axes move to the active list. Active ones beyond that on either axis move to
			// dormant, or to free when flag bit 2 is set, unless flag bit 1 pins them. w2 and v2
			// trail one node behind so a sprite can be unlinked mid-list.
			int ox = cameraX + anchorX;
			int oy = cameraY + anchorY;
			int w1 = dormantHead;
			int w2 = dormantHead;
			int next;
			for ( ; w1 != -1; w1 = next )
			{
				next = spriteData[w1][3];
				int dx = spriteData[w1][4] - ( ox << 8 );
				int dy = spriteData[w1][5] - ( oy << 8 );
				if ( dx > -76800 && dx < 76800 && dy > -76800 && dy < 76800 )
				{
					if ( w1 == dormantHead )
					{
						w2 = dormantHead = spriteData[w1][3];
					}
					else
					{
						spriteData[w2][3] = spriteData[w1][3];
					}
					spriteData[w1][3] = activeHead;
					activeHead = w1;
				}
				else
				{
					w2 = w1;
				}
			}
			int v1 = activeHead;
			int v2 = activeHead;
			int next2;
			for ( ; v1 != -1; v1 = next2 )
			{
				next2 = spriteData[v1][3];
				int dx = spriteData[v1][4] - ( ox << 8 );
				int dy = spriteData[v1][5] - ( oy << 8 );
				if ( ( spriteData[v1][9] & 2 ) == 0 && ( dx <= -76800 || dx >= 76800 || dy <= -76800 || dy >= 76800 ) )
				{
					if ( v1 == activeHead )
					{
						v2 = activeHead = spriteData[v1][3];
					}
					else
					{
						spriteData[v2][3] = spriteData[v1][3];
					}
					if ( ( spriteData[v1][9] & 4 ) != 0 )
					{
						spriteData[v1][3] = freeHead;
						freeHead = v1;
					}
					else
					{
						spriteData[v1][3] = dormantHead;
						dormantHead = v1;
					}
				}
				else
				{
					v2 = v1;
				}
			}
			cellKey = cell;
		}
		if ( oldX == cameraX && oldY == cameraY )
		{
			stateFlags |= 64;
			return;
		}
		stateFlags &= ~64;
	}
	
	/**
	 * Chains slots 0 to 63 into the free list in order and empties the other lists, so slot 0 is
	 * handed out first.
	 */
	static void initSpriteLists()
	{
		activeHead = -1;
		dormantHead = -1;
		freeHead = 0;
		deferredHead = -1;
		for ( int index = 0; index < 64; index++ )
		{
			spriteData[index][3] = index + 1;
		}
		spriteData[63][3] = -1;
	}
	
	// Takes a free slot, or reuses an active one when none is free
	private static short allocSprite( int type, int x, int y )
	{
		// With free slots, pops the free head onto the active list. Otherwise it takes an active
		// sprite with bit 2, else the first active sprite of types 7, 8, 9, 10 in that order, else
		// slot 1, and a reused slot keeps its list link. All 37 fields are zeroed except the link.
		// HP and flags then come from rowTable columns 1 and 4, references are set to -1, the
		// reaction mask covers kinds 0-8, and frames-since-seen is 80.
		int slot = -1;
		if ( freeHead == -1 )
		{
			for ( int sprite = activeHead; sprite != -1; sprite = spriteData[sprite][3] )
			{
				if ( ( spriteData[sprite][9] & 4 ) != 0 )
				{
					slot = sprite;
					break;
				}
			}
			if ( slot == -1 )
			{
				for ( int k = 0; k < targetTypes.length; k++ )
				{
					for ( int sprite = activeHead; sprite != -1; sprite = spriteData[sprite][3] )
					{
						if ( spriteData[sprite][0] == targetTypes[k] )
						{
							slot = sprite;
							k = targetTypes.length;
							break;
						}
					}
				}
				if ( slot == -1 )
				{
					slot = 1;
				}
			}
		}
		else
		{
			slot = freeHead;
			freeHead = spriteData[slot][3];
			spriteData[slot][3] = activeHead;
			activeHead = slot;
		}
		int next = spriteData[slot][3];
		for ( int field = 0; field < 37; field++ )
		{
			spriteData[slot][field] = 0;
		}
		spriteData[slot][3] = next;
		spriteData[slot][0] = type;
		spriteData[slot][4] = x;
		spriteData[slot][5] = y;
		spriteData[slot][11] = GameScreen.rowTable[type][1];
		spriteData[slot][9] = GameScreen.rowTable[type][4];
		spriteData[slot][14] = -1;
		spriteData[slot][19] = -1;
		spriteData[slot][30] = 511;
		// Home and current navigation nodes both start as the node that contains the spawn point,
		// or -1 outside every node.
		spriteData[slot][21] = nodeAt( x >> 8, y >> 8 );
		spriteData[slot][22] = spriteData[slot][21];
		spriteData[slot][25] = -1;
		spriteData[slot][31] = -1;
		spriteData[slot][35] = 80;
		if ( type == 1 )
		{
			playerIndex = slot;
		}
		// enemyCount counts types 3-5 and drops when updateSprites unlinks one.
		if ( type >= 3 && type <= 5 )
		{
			enemyCount++;
		}
		return (short) slot;
	}
	
	/**
	 * Parks a removed group member on the deferred list and signals bit value 1 to its group. The
	 * group's deferred members are freed together only once no active or dormant member remains,
	 * so signalGroup still counts them until then.
	 */
	private static void deferRemove( int sprite )
	{
		int group = spriteData[sprite][13];
		spriteData[sprite][3] = deferredHead;
		deferredHead = sprite;
		signalGroup( sprite, 1 );
		for ( int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3] )
		{
			if ( spriteData[v1][13] == group )
			{
				return;
			}
		}
		for ( int w1 = dormantHead; w1 != -1; w1 = spriteData[w1][3] )
		{
			if ( spriteData[w1][13] == group )
			{
				return;
			}
		}
		releaseGroup( group );
	}
	
	/**
	 * Moves every deferred sprite of the group to the free list. For a sprite that is not the
	 * head, its predecessor is found by rescanning from the head.
	 */
	private static void releaseGroup( int group )
	{
		int next;
		for ( int sprite = deferredHead; sprite != -1; sprite = next )
		{
			next = spriteData[sprite][3];
			if ( spriteData[sprite][13] == group )
			{
				if ( sprite != deferredHead )
				{
					for ( int prev = deferredHead; prev != -1; prev = spriteData[prev][3] )
					{
						if ( spriteData[prev][3] == sprite )
						{
							spriteData[prev][3] = spriteData[sprite][3];
							break;
						}
					}
				}
				else
				{
					deferredHead = spriteData[sprite][3];
				}
				spriteData[sprite][3] = freeHead;
				freeHead = sprite;
			}
		}
	}
	
	/**
	 * Unlinks dormant sprites that have bit 0 set. Ungrouped ones (group 0) are freed at once, and
	 * grouped ones go through deferRemove. Active flagged sprites are handled by the next
	 * updateSprites.
	 */
	private static void sweepFlagged()
	{
		int next;
		for ( int sprite = dormantHead; sprite != -1; sprite = next )
		{
			next = spriteData[sprite][3];
			if ( ( spriteData[sprite][9] & 1 ) != 0 )
			{
				if ( sprite != dormantHead )
				{
					for ( int prev = dormantHead; prev != -1; prev = spriteData[prev][3] )
					{
						if ( spriteData[prev][3] == sprite )
						{
							spriteData[prev][3] = spriteData[sprite][3];
							break;
						}
					}
				}
				else
				{
					dormantHead = spriteData[sprite][3];
				}
				if ( spriteData[sprite][13] == 0 )
				{
					spriteData[sprite][3] = freeHead;
					freeHead = sprite;
				}
				else
				{
					deferRemove( sprite );
				}
			}
		}
	}
	
	/**
	 * Clears stateFlags values 32 to 256, which sightlines, holds and the player logic set again
	 * this frame. Then it unlinks active sprites with bit 0 the same way sweepFlagged does,
	 * decrementing enemyCount for types 3-5.
	 */
	private static void updateSprites()
	{
		stateFlags &= ~480;
		int next;
		for ( int sprite = activeHead; sprite != -1; sprite = next )
		{
			next = spriteData[sprite][3];
			if ( ( spriteData[sprite][9] & 1 ) != 0 )
			{
				if ( spriteData[sprite][0] >= 3 && spriteData[sprite][0] <= 5 )
				{
					enemyCount--;
				}
				int dead = sprite;
				if ( sprite != activeHead )
				{
					for ( int prev = activeHead; prev != -1; prev = spriteData[prev][3] )
					{
						if ( spriteData[prev][3] == dead )
						{
							spriteData[prev][3] = spriteData[dead][3];
							break;
						}
					}
				}
				else
				{
					activeHead = spriteData[dead][3];
				}
				if ( spriteData[dead][13] == 0 )
				{
					spriteData[dead][3] = freeHead;
					freeHead = dead;
				}
				else
				{
					deferRemove( dead );
				}
			}
		}
		// stateFlags value 4 freezes all sprite behaviour once removals are done.
		if ( ( stateFlags & 4 ) != 0 )
		{
			return;
		}
		// Sightlines come first because updateHero and updateEnemy read the distances and
		// visibility bits it sets.
		scanSightlines( false );
		updateHero();
		for ( int sprite = activeHead; sprite != -1; sprite = spriteData[sprite][3] )
		{
			switch ( spriteData[sprite][0] )
			{
			case 2:
				switch ( spriteData[sprite][2] )
				{
				case 1:
					steerPath( sprite, 1024 );
					break;
				case 2:
					assignPath( sprite );
					spriteData[sprite][2] = 1;
					break;
				}
				break;
			case 3:
			case 4:
			case 5:
				updateEnemy( sprite );
				break;
			case 7:
			case 8:
				// Types 7 and 8: shake for at least 2 frames. On the first frame, vibrate if
				// saveData[2] is set, damage nearby sprites and emit four particle pairs 40 pixels
				// up. The sprite is removed on its seventh frame.
				if ( shakeTimer == 0 )
				{
					shakeTimer = 2;
				}
				spriteData[sprite][10]++;
				if ( spriteData[sprite][10] == 1 )
				{
					if ( Game.saveData[2] != 0 )
					{
						GameScreen2.vibrate( 300 );
					}
					explode( spriteData[sprite][4], spriteData[sprite][5] );
					int ex = spriteData[sprite][4];
					int ey = spriteData[sprite][5] - 0x2800;
					for ( int i4 = 0; i4 < 4; i4++ )
					{
						queueEffect( 7, ex, ey );
						queueEffect( 8, ex, ey );
					}
				}
				else if ( spriteData[sprite][10] >= 7 )
				{
					spriteData[sprite][9] |= 1;
				}
				break;
			case 9:
				// Type 9 is removed on its 101st update. Type 10 explodes and is removed on its
				// seventh.
				if ( spriteData[sprite][10]++ >= 100 )
				{
					spriteData[sprite][9] |= 1;
				}
				break;
			case 10:
				if ( ++spriteData[sprite][10] >= 7 )
				{
					explode( spriteData[sprite][4], spriteData[sprite][5] );
					spriteData[sprite][9] |= 1;
				}
				break;
			case 12:
			case 13:
			case 14:
			case 15:
				// Pickups 12-15 rise in state 0 by 8 per frame until 128, then switch to state 1.
				// When touched they are removed, set pickupFlags bit (type - 12) and signal 8, and
				// type 12 sets keys to 6. Bit 28 is cleared each frame, so the collision pass must
				// renew contact.
				if ( spriteData[sprite][2] == 0 && ( spriteData[sprite][10] += 8 ) >= 128 )
				{
					spriteData[sprite][2] = 1;
				}
				if ( ( spriteData[sprite][9] & 268435456 ) != 0 )
				{
					spriteData[sprite][9] |= 1;
					pickupFlags |= 1 << spriteData[sprite][0] - 12;
					signalGroup( sprite, 8 );
					if ( spriteData[sprite][0] == 12 )
					{
						keys = 6;
					}
				}
				spriteData[sprite][9] &= -268435457;
				break;
			case 18:
				// Type 18 spends pickupFlags value 4 on contact and removes itself.
				if ( ( spriteData[sprite][9] & 268435456 ) != 0 && ( pickupFlags & 4 ) != 0 )
				{
					pickupFlags &= -5;
					spriteData[sprite][9] |= 1;
					signalGroup( sprite, 8 );
				}
				spriteData[sprite][9] &= -268435457;
				break;
			case 19:
				// Type 19 arms after a completed hold and signals 16 after 31 more frames. Type 20
				// removes itself with signal 8 at the end of its 31-frame count.
				if ( spriteData[sprite][2] == 0 )
				{
					if ( checkHold( sprite, true, true ) )
					{
						spriteData[sprite][2] = 1;
						spriteData[sprite][10] = 31;
					}
				}
				else if ( --spriteData[sprite][10] == 0 )
				{
					signalGroup( sprite, 16 );
				}
				spriteData[sprite][9] &= -268435457;
				break;
			case 20:
				if ( spriteData[sprite][2] == 0 )
				{
					if ( checkHold( sprite, true, false ) )
					{
						spriteData[sprite][2] = 1;
						spriteData[sprite][10] = 31;
					}
				}
				else if ( --spriteData[sprite][10] == 0 )
				{
					spriteData[sprite][9] |= 1;
					signalGroup( sprite, 8 );
				}
				spriteData[sprite][9] &= -268435457;
				break;
			case 21:
				// Type 21: a completed hold makes an idle player run while stateFlags 512 is
				// clear.
				if ( checkHold( sprite, true, false ) && ( stateFlags & 512 ) == 0 && spriteData[playerIndex][2] == 0 )
				{
					spriteData[playerIndex][2] = 1;
				}
				spriteData[sprite][9] &= -268435457;
				break;
			case 24:
			case 25:
				// Barriers measure themselves once, guarded by bit 6. They scan 1 pixel at a time
				// from their position to the first solid tile on each side. Field 15 becomes the
				// distance to the left or upper wall in pixels and field 16 the full span (minus
				// 32 for type 25); these set the drawn line.
				if ( ( spriteData[sprite][9] & 64 ) == 0 )
				{
					if ( spriteData[sprite][0] == 24 )
					{
						spriteData[sprite][15] = spriteData[sprite][4];
						while ( ( tileAt( spriteData[sprite][15], spriteData[sprite][5] ) & 1 ) == 0 )
						{
							spriteData[sprite][15] -= 256;
						}
						spriteData[sprite][16] = spriteData[sprite][4];
						while ( ( tileAt( spriteData[sprite][16], spriteData[sprite][5] ) & 1 ) == 0 )
						{
							spriteData[sprite][16] += 256;
						}
						spriteData[sprite][15] = spriteData[sprite][4] - spriteData[sprite][15] >> 8;
						spriteData[sprite][16] = ( spriteData[sprite][16] - spriteData[sprite][4] >> 8 ) + spriteData[sprite][15];
					}
					else
					{
						spriteData[sprite][15] = spriteData[sprite][5];
						while ( ( tileAt( spriteData[sprite][4], spriteData[sprite][15] ) & 1 ) == 0 )
						{
							spriteData[sprite][15] -= 256;
						}
						spriteData[sprite][16] = spriteData[sprite][5];
						while ( ( tileAt( spriteData[sprite][4], spriteData[sprite][16] ) & 1 ) == 0 )
						{
							spriteData[sprite][16] += 256;
						}
						spriteData[sprite][15] = spriteData[sprite][5] - spriteData[sprite][15] >> 8;
						spriteData[sprite][16] = ( spriteData[sprite][16] - spriteData[sprite][5] >> 8 ) + spriteData[sprite][15] - 32;
					}
					spriteData[sprite][9] |= 64;
				}
				// A completed hold toggles the barrier. Going from state 0 to 1 needs and spends a
				// key and signals 8. Going from 1 to 0 returns the key and signals 16.
				if ( checkHold( sprite, true, false ) )
				{
					if ( spriteData[sprite][2] == 0 )
					{
						if ( keys > 0 )
						{
							keys--;
							spriteData[sprite][2] = 1;
							signalGroup( sprite, 8 );
						}
					}
					else
					{
						keys++;
						spriteData[sprite][2] = 0;
						signalGroup( sprite, 16 );
					}
				}
				break;
			case 47:
			case 48:
			case 49:
				// Types 47-49, once given a non-zero state, get bits 10 and 2, spawn a type 7
				// sprite on their first count and are removed on the fifth.
				if ( spriteData[sprite][2] != 0 )
				{
					spriteData[sprite][9] |= 1028;
					spriteData[sprite][10] += 1;
					if ( spriteData[sprite][10] >= 5 )
					{
						spriteData[sprite][9] |= 1;
					}
					if ( spriteData[sprite][10] == 1 )
					{
						allocSprite( 7, spriteData[sprite][4], spriteData[sprite][5] );
					}
				}
				break;
			case 50:
				// Type 50 marks are removed after 9 updates, when their owner reference is -1, or
				// when the owner is visible again (its field 35 is 0).
				if ( spriteData[sprite][10]++ >= 8 || spriteData[sprite][14] == -1 || spriteData[spriteData[sprite][14]][35] == 0 )
				{
					spriteData[sprite][9] |= 1;
				}
				break;
			case 51:
				// Type 51 moves by the velocity in fields 15 and 16 for 4 updates, then is
				// removed.
				spriteData[sprite][4] += spriteData[sprite][15];
				spriteData[sprite][5] += spriteData[sprite][16];
				if ( spriteData[sprite][10]++ >= 3 )
				{
					spriteData[sprite][9] |= 1;
				}
				break;
			}
		}
	}
	
	/**
	 * A cooldown (bit 7) counts to 76 frames, then clears bits 7 and 28 and signals 16. While
	 * touched (bit 28), this sets stateFlags 256 for the progress bar and counts frames with input
	 * in mask 0x20a00. On the 33rd counted frame it starts the cooldown, signals 8 and returns
	 * true. When untouched the count resets unless strike is set, so strike objects keep their
	 * progress.
	 */
	private static boolean checkHold( int sprite, boolean hold, boolean strike )
	{
		if ( ( spriteData[sprite][9] & 128 ) != 0 )
		{
			if ( spriteData[sprite][10]++ >= 75 )
			{
				spriteData[sprite][10] = 0;
				spriteData[sprite][9] &= -268435585;
				signalGroup( sprite, 16 );
			}
			return false;
		}
		if ( ( spriteData[sprite][9] & 268435456 ) != 0 )
		{
			stateFlags |= 256;
			if ( ( Game.eventBits & 0x20a00 ) != 0 && spriteData[sprite][10]++ >= 32 )
			{
				spriteData[sprite][10] = 0;
				spriteData[sprite][9] |= 128;
				signalGroup( sprite, 8 );
				return true;
			}
			spriteData[sprite][9] &= -268435457;
		}
		else if ( !strike )
		{
			spriteData[sprite][10] = 0;
		}
		return false;
	}
	
	/**
	 * Publishes a progress bar for a touched hold object: twice the held count in pixels (64 at 32
	 * frames), placed 32 pixels left of and 64 above its position on screen.
	 */
	private static void showProgress( int sprite )
	{
		if ( ( stateFlags & 256 ) != 0 && spriteData[sprite][10] != 0 )
		{
			if ( ( spriteData[sprite][9] & 268435456 ) == 0 )
			{
				return;
			}
			int tx = ( spriteData[sprite][4] >> 8 ) - cameraX - 32;
			int ty = ( spriteData[sprite][5] >> 8 ) - cameraY - 64;
			progressWidth = ( spriteData[sprite][10] << 6 ) / 32;
			progressX = tx;
			progressY = ty;
		}
	}
	
	// Player state machine
	private static void updateHero() {
		// state keeps the entry state, so the counter in field 10 restarts whenever the state
		// changes. stateFlags value 2 freezes the player entirely.
		int flags = 0;
		int state = spriteData[playerIndex][2];
		if ( ( stateFlags & 2 ) != 0 ) {
			return;
		}
		// stateFlags value 1024 switches an idle player to running.
		if ( ( stateFlags & 1024 ) != 0 && spriteData[playerIndex][2] == 0 ) {
			spriteData[playerIndex][2] = 1;
		}
		spriteData[playerIndex][10]++;
		// Clears bits 4, 15, 20, 30 and 31 so the per-frame moving, blocked and pose marks are
		// rebuilt.
		spriteData[playerIndex][9] &= 0x3fef7fef;
		// A pending push (strength in field 33, heading in field 32) moves the player 256 units
		// per strength point and decays by 3 a frame, for example 10, 7, 4, 1. It takes priority
		// over firing the aim lock.
		if ( spriteData[playerIndex][33] > 0 ) {
			moveSprite( playerIndex, spriteData[playerIndex][33] << 8, spriteData[playerIndex][32] );
			spriteData[playerIndex][33] -= 3;
		} else if ( spriteData[playerIndex][2] != 20 && ( stateFlags & 128 ) != 0 && ( Game.wasShown & 0x20a00 ) != 0 ) {
			spriteData[playerIndex][2] = 9;
			spriteData[playerIndex][10] = 0;
			int hit = spriteData[playerIndex][14];
			if ( spriteData[hit][0] == 5 ) {
				int dh;
				if ( ( dh = spriteData[playerIndex][6] - spriteData[hit][6] ) > -40 && dh < 40 || dh < -215
						|| dh > 215 ) {
					killSprite( hit );
					allocSprite( 7, spriteData[hit][4], spriteData[hit][5] );
				}
			} else {
				damageSprite( hit, 4000 );
			}
			aimTarget = -1;
			aimTimer = 0;
		}
		switch ( spriteData[playerIndex][2] ) {
		case 0:
		case 1: {
			// Input bits choose a heading through keyToHeading and a target speed of 768. A
			// Game.reserved2 other than -1 overrides the heading with its own index.
			if ( ( Game.eventBits & 15 ) != 0 ) {
				int keyAngle;
				if ( ( keyAngle = keyToHeading[Game.eventBits & 15] ) != -1 ) {
					spriteData[playerIndex][6] = keyAngle << 5;
				}
				flags = 768;
			}
			if ( Game.reserved2 != -1 ) {
				spriteData[playerIndex][6] = Game.reserved2 << 5;
				flags = 768;
			}
			if ( ( Game.wasShown & 16777216 ) != 0 && ( Game.wasShown & 0x43de00f ) != 0 ) {
				spriteData[playerIndex][2] = 1;
			}
			// Running (state 1) needs continued input, and without it falls back to walking once
			// the counter passes 10. While seen (stateFlags 65536 without 512), an idle player is
			// forced to run.
			if ( spriteData[playerIndex][2] == 1 ) {
				if ( flags > 0 ) {
					spriteData[playerIndex][10] = 0;
				} else if ( spriteData[playerIndex][10]++ >= 10 ) {
					spriteData[playerIndex][2] = 0;
				}
			} else if ( ( stateFlags & 65536 ) != 0 && ( stateFlags & 512 ) == 0 ) {
				spriteData[playerIndex][2] = 1;
			}
			// Speed ramps toward 768, or toward 0 without input. Running moves one and a half
			// times as far.
			approachSpeed( playerIndex, flags, 256 );
			boolean moved;
			if ( spriteData[playerIndex][2] == 0 ) {
				moved = moveSprite( playerIndex, spriteData[playerIndex][7], spriteData[playerIndex][6] );
			} else {
				moved = moveSprite( playerIndex, spriteData[playerIndex][7] + ( spriteData[playerIndex][7] >> 1 ),
						spriteData[playerIndex][6] );
			}
			// moveSprite returns true when blocked, so this counts frames spent pushing along an
			// axis into something. On the seventh, if the tile sinFixed << 4 ahead is solid and
			// lacks flag 2, the player enters state 2 and signals 2.
			if ( moved && ( spriteData[playerIndex][6] & 63 ) == 0 && ( stateFlags & 65536 ) == 0
					&& ( stateFlags & 1024 ) == 0 ) {
				lastHeading = spriteData[playerIndex][6];
				byte tileFlag;
				if ( turnAttempts++ >= 6
						&& ( ( tileFlag = tileAt( spriteData[playerIndex][4] + ( sinFixed( spriteData[playerIndex][6] ) << 4 ), spriteData[playerIndex][5]
								+ ( cosFixed( spriteData[playerIndex][6] ) << 4 ) ) ) & 1 ) != 0
						&& ( tileFlag & 2 ) == 0 ) {
					turnAttempts = 0;
					spriteData[playerIndex][2] = 2;
					signalGroup( playerIndex, 2 );
				}
			} else if ( flags != 0 ) {
				lastHeading = -1;
				turnAttempts = 0;
			}
			int target;
			// Takedown. With stateFlags 32 and input, a type 3 or 4 enemy within squared distance
			// 800 and the cone that is not facing the player (bit 18) is grabbed. Both move to
			// their mean y and stand 6 pixels either side of the mean x, facing the same way along
			// x with the player behind.
			if ( spriteData[playerIndex][2] != 3 && ( stateFlags & 32 ) != 0 && ( Game.wasShown & 0x20a00 ) != 0
					&& ( target = findTargetSprite( playerIndex, spriteData[playerIndex][6], 800, 40, 3,
							4 ) ) != -1 && ( spriteData[target][9] & 262144 ) == 0 ) {
				spriteData[playerIndex][2] = 8;
				spriteData[playerIndex][14] = target;
				int midY = spriteData[playerIndex][5] + spriteData[target][5] >> 1;
				int[] hero = spriteData[playerIndex];
				spriteData[target][5] = midY;
				hero[5] = midY;
				int midX = spriteData[playerIndex][4] + spriteData[target][4] >> 1;
				if ( spriteData[playerIndex][4] > spriteData[target][4] ) {
					spriteData[playerIndex][4] = midX + 1536;
					spriteData[target][4] = midX - 1536;
					int[] other = spriteData[playerIndex];
					spriteData[target][6] = 192;
					other[6] = 192;
				} else {
					spriteData[playerIndex][4] = midX - 1536;
					spriteData[target][4] = midX + 1536;
					int[] other = spriteData[playerIndex];
					spriteData[target][6] = 64;
					other[6] = 64;
				}
			}
			break;
		}
		case 2: {
			// Wall hug: input picks a heading, and directionTable turns it into a slide along the
			// wall (-1 stops). Pressing away from the wall (lastHeading + 128) together with input
			// in mask 0x43de00f leaves the hug.
			if ( ( Game.eventBits & 15 ) != 0 ) {
				int keyAngle;
				if ( ( keyAngle = keyToHeading[Game.eventBits & 15] ) != -1 ) {
					spriteData[playerIndex][6] = keyAngle << 5;
				}
				flags = 512;
			}
			if ( Game.reserved2 != -1 ) {
				spriteData[playerIndex][6] = Game.reserved2 << 5;
				flags = 512;
			}
			if ( spriteData[playerIndex][6] == ( lastHeading + 128 & 255 ) && ( Game.wasShown & 0x43de00f ) != 0 ) {
				spriteData[playerIndex][2] = 0;
				signalGroup( playerIndex, 2 );
				break;
			}
			int dirAngle;
			if ( ( dirAngle = directionTable[lastHeading >> 6][spriteData[playerIndex][6] >> 5] ) == -1 ) {
				flags = 0;
			} else {
				spriteData[playerIndex][6] = dirAngle;
			}
			spriteData[playerIndex][7] = flags;
			int keepX = spriteData[playerIndex][4];
			int keepY = spriteData[playerIndex][5];
			// Probe point: 16 sine steps toward the wall plus 4 along the slide. If it is solid
			// the wall continues and the slide proceeds. Otherwise the player is at the wall's
			// end: sightlines are rescanned from the probe to peek round it, turnState records the
			// pose, and signal 4 marks entering or leaving it.
			int probeX = spriteData[playerIndex][4] + ( sinFixed( lastHeading ) << 4 ) + ( sinFixed( dirAngle ) << 2 );
			int probeY = spriteData[playerIndex][5] + ( cosFixed( lastHeading ) << 4 ) + ( cosFixed( dirAngle ) << 2 );
			if ( ( tileAt( probeX, probeY ) & 1 ) != 0 ) {
				moveSprite( playerIndex, spriteData[playerIndex][7], spriteData[playerIndex][6] );
				if ( turnState != 0 ) {
					signalGroup( playerIndex, 4 );
				}
				turnState = 0;
			} else {
				stateFlags |= 64;
				spriteData[playerIndex][4] = probeX;
				spriteData[playerIndex][5] = probeY;
				scanSightlines( true );
				spriteData[playerIndex][4] = keepX;
				spriteData[playerIndex][5] = keepY;
				spriteData[playerIndex][7] = 0;
				if ( turnState == 0 ) {
					signalGroup( playerIndex, 4 );
				}
				turnState = lastHeading >> 5;
				// turnState is twice the wall side index, plus 1 when the slide heading lies less
				// than half a turn clockwise of lastHeading. Example: lastHeading 0 and slide 64
				// give 1.
				if ( ( spriteData[playerIndex][6] - lastHeading & 255 ) < 128 ) {
					turnState++;
				}
				// Input in mask 0x20a00 with no close enemy steps out at speed 2048, restores the
				// wall heading and walking state, and signals 8192.
				if ( ( Game.wasShown & 0x20a00 ) != 0 && ( stateFlags & 32 ) == 0 ) {
					moveSprite( playerIndex, 2048, spriteData[playerIndex][6] );
					spriteData[playerIndex][6] = lastHeading;
					spriteData[playerIndex][2] = 0;
					signalGroup( playerIndex, 8192 );
				} else {
					turnState = turnDeltas[turnState];
				}
			}
			break;
		}
		// Combat stance: each of four input masks attacks toward heading 0, 128, 192 or 64.
		// Without input, the stance ends when no enemy is visible or the nearest one's distance
		// value exceeds 6.
		case 3:
			stateFlags |= 8192;
			aimTarget = -1;
			if ( ( Game.wasShown & 0x43de00f ) != 0 ) {
				if ( ( Game.wasShown & 16388 ) != 0 ) {
					attack( 0 );
					break;
				}
				if ( ( Game.wasShown & 1048584 ) != 0 ) {
					attack( 128 );
					break;
				}
				if ( ( Game.wasShown & 65537 ) != 0 ) {
					attack( 192 );
					break;
				}
				if ( ( Game.wasShown & 262146 ) != 0 ) {
					attack( 64 );
					break;
				}
			}
			if ( nearestTarget == -1 ) {
				spriteData[playerIndex][2] = 0;
				spriteData[playerIndex][10] = 0;
			} else if ( spriteData[nearestTarget][17] > 6 ) {
				if ( ( stateFlags & 65536 ) != 0 && ( stateFlags & 512 ) == 0 ) {
					spriteData[playerIndex][2] = 1;
				} else {
					spriteData[playerIndex][2] = 0;
				}
				spriteData[playerIndex][10] = 0;
			}
			break;
		case 4:
		case 5:
			stateFlags |= 8192;
			if ( spriteData[playerIndex][10] >= 5 ) {
				spriteData[playerIndex][2] = 3;
			}
			break;
		case 6:
			stateFlags |= 8192;
			if ( spriteData[playerIndex][10] >= 5 ) {
				spriteData[playerIndex][2] = 3;
			}
			break;
		// Path walking at 768, or 896 with bit 8. State 10 first picks the nearest path.
		case 7:
			if ( spriteData[playerIndex][19] == -1 ) {
				assignPath( playerIndex );
			}
			if ( ( spriteData[playerIndex][9] & 256 ) != 0 ) {
				steerPath( playerIndex, 896 );
			} else {
				steerPath( playerIndex, 768 );
			}
			spriteData[playerIndex][7] = 768;
			flags = 768;
			break;
		// The takedown kills its target on frame 3 and ends on frame 5. The aimed shot ends on
		// frame 6.
		case 8:
			if ( spriteData[playerIndex][10] == 3 ) {
				killSprite( spriteData[playerIndex][14] );
			}
			if ( spriteData[playerIndex][10] >= 5 ) {
				spriteData[playerIndex][2] = 0;
			}
			break;
		case 9:
			if ( spriteData[playerIndex][10] >= 6 ) {
				spriteData[playerIndex][2] = 0;
			}
			break;
		case 10:
			assignPath( playerIndex );
			spriteData[playerIndex][2] = 7;
			break;
		// Dying: the animation frame is the counter / 2, capped at 2, and at 32 frames DialogBox
		// mode 31 is set.
		case 20:
			spriteData[playerIndex][8] = spriteData[playerIndex][10] >> 1;
			if ( spriteData[playerIndex][8] > 2 ) {
				spriteData[playerIndex][8] = 2;
			}
			if ( spriteData[playerIndex][10] >= 32 ) {
				DialogBox.setMode( 31, -1 );
			}
			break;
		}
		// Field 34 keeps the flags of the tile under the player, which drawSprites reads for flag
		// 16.
		spriteData[playerIndex][34] = tileAt( spriteData[playerIndex][4], spriteData[playerIndex][5] );
		// The walking counter cycles 0-11 only while there is movement input, and bit 20 marks the
		// player as moving.
		if ( flags == 0 ) {
			spriteData[playerIndex][9] &= ~0x100000;
			spriteData[playerIndex][8] = 0;
		} else {
			if ( ++spriteData[playerIndex][8] >= 12 ) {
				spriteData[playerIndex][8] = 0;
			}
			spriteData[playerIndex][9] |= 1048576;
		}
		updateTriggers();
		if ( state != spriteData[playerIndex][2] ) {
			spriteData[playerIndex][10] = 0;
		}
	}
	
	/**
	 * Looks for an enemy within squared distance 500 near the given heading. With none, the player
	 * lunges with push strength 7. With a target, the player turns to it, enters state 4 and is
	 * pushed 8 along that heading; the collision pass applies the strike on contact.
	 */
	private static void attack( int angle )
	{
		int target;
		if ( ( target = findTargetSprite( playerIndex, angle, 500, 40, 3, 4 ) ) == -1 )
		{
			spriteData[playerIndex][33] = 7;
			spriteData[playerIndex][32] = angle;
			return;
		}
		int heading = angleOf( spriteData[target][4] - spriteData[playerIndex][4], spriteData[target][5] - spriteData[playerIndex][5] );
		spriteData[playerIndex][6] = heading;
		spriteData[playerIndex][2] = 4;
		spriteData[playerIndex][33] = 8;
		spriteData[playerIndex][10] = 0;
		spriteData[playerIndex][32] = spriteData[playerIndex][6];
	}
	
	// Enemy AI state machine
	private static void updateEnemy(int sprite)
	{
		// kind is 0, 1 or 2 for types 3, 4, 5. waitLimit is the inner distance bound of the ranged
		// state 19: 20 for kind 0, otherwise 8.
		int state = spriteData[sprite][2];
		int kind;
		int waitLimit;
		if ((kind = spriteData[sprite][0] - 3) == 0) {
			waitLimit = 20;
		} else {
			waitLimit = 8;
		}
		spriteData[sprite][9] &= 0x3fef7fef;
		// Field 35 counts frames since the enemy was last visible (bit 16). Trail marks and
		// projectiles depend on it.
		if ((spriteData[sprite][9] & 65536) == 0) {
			spriteData[sprite][35]++;
		} else {
			spriteData[sprite][35] = 0;
		}
		// While the enemy faces the player in view (bit 18) it accrues alert kind 7 at 64 per
		// frame. With decay of 16, the meter fires on the fifth consecutive frame: 64, 112, 160,
		// 208, 256.
		if ((spriteData[sprite][9] & 262144) != 0) {
			alertSprite(sprite, 7, spriteData[playerIndex][4], spriteData[playerIndex][5], 64);
		}
		if (spriteData[sprite][33] > 0) {
			moveSprite(sprite, spriteData[sprite][33] << 8, spriteData[sprite][32]);
			spriteData[sprite][33] -= 3;
		}
		// A fired alert (field 25) is acted on only if its kind exceeds the highest already
		// handled (field 26). stateTransitions then chooses the reaction for the current state.
		// Field 25 is cleared either way.
		if (spriteData[sprite][25] != -1) {
			if (spriteData[sprite][25] > spriteData[sprite][26]) {
				spriteData[sprite][26] = spriteData[sprite][25];
				int code;
				if ((code = stateTransitions[spriteData[sprite][2]][spriteData[sprite][26]]) != -1) {
					switch (code) {
					case 0:
						if ((stateFlags & 512) == 0 && spriteData[playerIndex][2] == 0) {
							spriteData[playerIndex][2] = 1;
						}
						break;
					case 1:
						if (spriteData[sprite][2] != 19 && spriteData[sprite][2] != 11) {
							spriteData[sprite][2] = 11;
						}
						// A chasing enemy alerts every enemy within 200 pixels that reacts to kind
						// 4. The 256 amount fills their meter at once.
						alertEnemies(4, spriteData[sprite][4], spriteData[sprite][5], 200);
						if ((stateFlags & 512) == 0 && spriteData[playerIndex][2] == 0) {
							spriteData[playerIndex][2] = 1;
						}
						break;
					case 3:
						if (spriteData[sprite][2] != 14) {
							spriteData[sprite][2] = 14;
						}
						break;
					case 4:
						if (spriteData[sprite][2] != 12) {
							spriteData[sprite][2] = 12;
						}
						break;
					}
				}
			}
			spriteData[sprite][25] = -1;
		}
		switch (spriteData[sprite][2]) {
		case 1:
			assignPath(sprite);
			if (spriteData[sprite][19] != -1) {
				spriteData[sprite][2] = 2;
			} else {
				spriteData[sprite][2] = 0;
			}
			break;
		case 2: {
			// Patrols at 400, or 896 with bit 8. Path flags copied into bits 23-27 start a
			// look-around: bit 23 gives state 5, 24 gives 3, 25 gives 7, 26 gives 9, and bit 27
			// adds one. The heading snaps to a multiple of 64.
			if ((spriteData[sprite][9] & 256) != 0) {
				steerPath(sprite, 896);
			} else {
				steerPath(sprite, 400);
			}
			int nodeIdx;
			// While patrolling, the node the enemy stands in becomes both home (field 22) and
			// current (field 21), so state 13 returns to the last patrolled node.
			if ((nodeIdx = nodeAt(spriteData[sprite][4] >> 8, spriteData[sprite][5] >> 8)) != -1) {
				int[] enemy = spriteData[sprite];
				spriteData[sprite][21] = nodeIdx;
				enemy[22] = nodeIdx;
			}
			if ((spriteData[sprite][9] & 0xf800000) != 0) {
				if ((spriteData[sprite][9] & 8388608) != 0) {
					spriteData[sprite][2] = 5;
				} else if ((spriteData[sprite][9] & 16777216) != 0) {
					spriteData[sprite][2] = 3;
				} else if ((spriteData[sprite][9] & 33554432) != 0) {
					spriteData[sprite][2] = 7;
				} else if ((spriteData[sprite][9] & 67108864) != 0) {
					spriteData[sprite][2] = 9;
				}
				if ((spriteData[sprite][9] & 134217728) != 0) {
					spriteData[sprite][2]++;
				}
				spriteData[sprite][9] &= 0xf07fffff;
				spriteData[sprite][6] &= 192;
			}
			break;
		}
		case 3:
			if (spriteData[sprite][10] >= 10) {
				spriteData[sprite][2] = 2;
			}
			break;
		case 4:
			if (spriteData[sprite][10] >= 20) {
				spriteData[sprite][2] = 2;
			}
			break;
		case 5:
			if (spriteData[sprite][10] >= 8) {
				spriteData[sprite][2] = 2;
			} else {
				spriteData[sprite][6] = spriteData[sprite][6] + 16 & 255;
			}
			break;
		case 6:
			if (spriteData[sprite][10] >= 8) {
				spriteData[sprite][2] = 2;
			} else {
				spriteData[sprite][6] = spriteData[sprite][6] - 16 & 255;
			}
			break;
		case 7:
			if (spriteData[sprite][10] >= 12) {
				if (spriteData[sprite][10] >= 20) {
					spriteData[sprite][2] = 2;
				} else {
					spriteData[sprite][6] = spriteData[sprite][6] + 16 & 255;
				}
			} else {
				// States 7 and 9 use every other stepDeltas entry at double size, completing the
				// same sweep in 12 frames instead of 24. State 7 then turns 16 per frame until
				// frame 20.
				spriteData[sprite][6] = spriteData[sprite][6] + (stepDeltas[spriteData[sprite][10] << 1] << 1) & 255;
			}
			break;
		case 8:
			if (spriteData[sprite][10] >= 24) {
				if (spriteData[sprite][10] >= 32) {
					spriteData[sprite][2] = 2;
				} else {
					spriteData[sprite][6] = spriteData[sprite][6] + 16 & 255;
				}
			} else {
				spriteData[sprite][6] = spriteData[sprite][6] + stepDeltas[spriteData[sprite][10]] & 255;
			}
			break;
		case 9:
			if (spriteData[sprite][10] >= 12) {
				spriteData[sprite][2] = 2;
			} else {
				spriteData[sprite][6] = spriteData[sprite][6] + (stepDeltas[spriteData[sprite][10] << 1] << 1) & 255;
			}
			break;
		case 10:
			if (spriteData[sprite][10] >= 24) {
				spriteData[sprite][2] = 2;
			} else {
				spriteData[sprite][6] = spriteData[sprite][6] + stepDeltas[spriteData[sprite][10]] & 255;
			}
			break;
		case 11: {
			// Chase. While the player is seen, the target point tracks the player, and kinds 0 and
			// 1 switch to state 19 when the distance value lies strictly between waitLimit and 30.
			// Without sight, the enemy heads for the last seen point and looks around (state 12)
			// once within 10 pixels or after 128 frames.
			if ((spriteData[sprite][9] & 262144) != 0) {
				spriteData[sprite][27] = spriteData[playerIndex][4];
				spriteData[sprite][28] = spriteData[playerIndex][5];
				spriteData[sprite][10] = 0;
				if (kind != 2 && spriteData[sprite][17] < 30 && spriteData[sprite][17] > waitLimit) {
					spriteData[sprite][2] = 19;
					break;
				}
			} else {
				int ddx = spriteData[sprite][4] - spriteData[sprite][27] >> 8;
				int ddy = spriteData[sprite][5] - spriteData[sprite][28] >> 8;
				if (ddx * ddx + ddy * ddy < 100 || spriteData[sprite][10] > 128) {
					spriteData[sprite][2] = 12;
					spriteData[sprite][26] = 0;
				}
			}
			spriteData[sprite][6] = blendAngle(spriteData[sprite][6], angleOf(spriteData[sprite][27] - spriteData[sprite][4], spriteData[sprite][28] - spriteData[sprite][5]), 2);
			// Kind 2 closes in at 648 and drains 4 HP per frame once the distance value is 4 or
			// less.
			if (kind == 2) {
				if (spriteData[sprite][17] > 4) {
					moveSprite(sprite, 648, spriteData[sprite][6]);
				} else if (spriteData[playerIndex][2] != 20) {
					damageSprite(playerIndex, 4);
				}
			} else {
				moveSprite(sprite, 896, spriteData[sprite][6]);
			}
			int nodeIdx;
			// Chasing updates only the current node, keeping home for the return.
			if ((nodeIdx = nodeAt(spriteData[sprite][4] >> 8, spriteData[sprite][5] >> 8)) != -1) {
				spriteData[sprite][21] = nodeIdx;
			}
			break;
		}
		case 12:
			if (spriteData[sprite][10] >= 24) {
				spriteData[sprite][2] = 13;
			} else {
				spriteData[sprite][6] = spriteData[sprite][6] + stepDeltas[spriteData[sprite][10]] & 255;
			}
			break;
		case 13:
			// State 13 walks home through nodes, then resumes the patrol or idles. State 14 walks
			// to the alert node, then looks around.
			if (walkToNode(sprite, spriteData[sprite][22], 512)) {
				if (spriteData[sprite][19] != -1) {
					spriteData[sprite][2] = 2;
				} else {
					spriteData[sprite][2] = 0;
				}
			}
			break;
		case 14:
			if (walkToNode(sprite, spriteData[sprite][23], 896)) {
				spriteData[sprite][2] = 12;
				spriteData[sprite][26] = 0;
			}
			break;
		case 16:
			// Melee: faces the player. On frames where the counter's low three bits reach a random
			// 0-7 it closes in at 1536, or lunges (state 17) at a distance value of 3 or less.
			// While the player attacks (state 4) it may sidestep a quarter turn at about one
			// chance in four.
			stateFlags |= 8192;
			if (spriteData[sprite][17] > 6) {
				spriteData[sprite][2] = 11;
			}
			spriteData[sprite][6] = blendAngle(spriteData[sprite][6], angleOf(spriteData[playerIndex][4] - spriteData[sprite][4], spriteData[playerIndex][5] - spriteData[sprite][5]), 2);
			if ((spriteData[sprite][10] & 7) >= (noiseTable[noiseIndex++ & 255] & 7)) {
				if (spriteData[sprite][17] > 3) {
					moveSprite(sprite, 1536, spriteData[sprite][6]);
				} else {
					spriteData[sprite][6] = angleOf(spriteData[playerIndex][4] - spriteData[sprite][4], spriteData[playerIndex][5] - spriteData[sprite][5]);
					spriteData[sprite][2] = 17;
				}
			} else if (spriteData[playerIndex][2] == 4 && (noiseTable[noiseIndex++ & 255] & 3) == 0) {
				if ((noiseTable[noiseIndex++ & 255] & 1) == 0) {
					moveSprite(sprite, 3072, spriteData[sprite][6] + 64 & 255);
				} else {
					moveSprite(sprite, 3072, spriteData[sprite][6] - 64 & 255);
				}
			}
			break;
		case 17:
			stateFlags |= 8192;
			// Lunge: pushed 8 along its heading on frame 8, then back to melee on frame 10.
			if (spriteData[sprite][10] == 8) {
				spriteData[sprite][33] = 8;
				spriteData[sprite][32] = spriteData[sprite][6];
			} else if (spriteData[sprite][10] >= 10) {
				spriteData[sprite][2] = 16;
			}
			break;
		case 18:
			stateFlags |= 8192;
			// Stun ends after 5 frames, or earlier with about one chance in eight per frame.
			if (spriteData[sprite][10] < 5 && (noiseTable[noiseIndex++ & 255] & 7) != 0) {
				break;
			}
			spriteData[sprite][2] = 16;
			break;
		case 19:
			// Ranged: returns to chase when outside the band or unseen. After frame 20 it hits the
			// player for 64 every 8 frames and sets bit 31 for that frame's pose.
			if (spriteData[sprite][17] > 30 || spriteData[sprite][17] < waitLimit || (spriteData[sprite][9] & 262144) == 0) {
				spriteData[sprite][2] = 11;
			}
			if (spriteData[sprite][10] > 20 && (spriteData[sprite][10] & 7) == 0) {
				damageSprite(playerIndex, 64);
				spriteData[sprite][9] |= -2147483648;
			}
			break;
		case 20:
			// Dying: frame from counter / 2, capped at 2. The sprite is removed at 32.
			spriteData[sprite][8] = spriteData[sprite][10] >> 1;
			if (spriteData[sprite][8] > 2) {
				spriteData[sprite][8] = 2;
			}
			if (spriteData[sprite][10] >= 32) {
				spriteData[sprite][9] |= 1;
			}
			break;
		}
		// The alert meter decays after any gain this frame, so a one-frame gain of 64 leaves 48.
		decayAlert(sprite);
		switch (kind) {
		case 0:
		case 1:
			// Kinds 0 and 1 that see the player within distance value 5 start melee. They also
			// pull a player who is not already in stance 3 or dying into combat stance, facing the
			// enemy.
			if ((spriteData[sprite][9] & 262144) != 0 && spriteData[sprite][2] != 16 && spriteData[sprite][2] != 18 && spriteData[sprite][2] != 17 && spriteData[sprite][2] != 20 && spriteData[sprite][17] < 5) {
				spriteData[sprite][2] = 16;
				spriteData[sprite][10] = 0;
				if (spriteData[playerIndex][2] != 3 && spriteData[playerIndex][2] != 20) {
					spriteData[playerIndex][2] = 3;
					spriteData[playerIndex][6] = spriteData[sprite][6] + 128 & 255;
				}
			}
			break;
		case 2:
			if (spriteData[sprite][2] == 11 && spriteData[playerIndex][2] != 20) {
				spawnProjectile(sprite);
			}
			break;
		default:
			break;
		}
		// Moving while recently unseen (1 to 79 frames) leaves trail marks.
		if ((spriteData[sprite][9] & 1048576) != 0 && spriteData[sprite][35] < 80 && spriteData[sprite][35] > 0) {
			spawnTrail(sprite);
		}
		// Animation speed is fixed at 768 except while dying. The state counter restarts on a
		// state change, and entering chase signals 8.
		if (spriteData[sprite][2] != 20) {
			spriteData[sprite][7] = 768;
			spriteData[sprite][8]++;
		}
		if (spriteData[sprite][2] != state) {
			spriteData[sprite][10] = 0;
			if (spriteData[sprite][2] == 11) {
				signalGroup(sprite, 8);
			}
		} else {
			spriteData[sprite][10]++;
		}
	}

	// Steps towards the next node on the way to the given node; true once it is reached
	private static boolean walkToNode(int sprite, int node, int speed)
	{
		// Steers by blended heading toward the next hop from the current node (field 21) to the
		// goal. The hop becomes the current node only after 10 consecutive frames inside its
		// rectangle (field 10, incremented by updateEnemy), and leaving resets the count. Returns
		// true once the goal itself is reached.
		byte nodeIdx = nodeLinks[spriteData[sprite][21]][node];
		int ddx = nodes[nodeIdx][0] - ( spriteData[sprite][4] >> 8 );
		int ddy = nodes[nodeIdx][1] - ( spriteData[sprite][5] >> 8 );
		spriteData[sprite][6] = blendAngle( spriteData[sprite][6], angleOf( ddx, ddy ), 2 );
		moveSprite( sprite, speed, spriteData[sprite][6] );
		if ( insideNode( spriteData[sprite][4] >> 8, spriteData[sprite][5] >> 8, nodeIdx ) )
		{
			if ( spriteData[sprite][10] >= 10 )
			{
				spriteData[sprite][21] = nodeIdx;
				if ( nodeIdx == node )
				{
					return( true );
				}
				spriteData[sprite][10] = 0;
			}
		}
		else
		{
			spriteData[sprite][10] = 0;
		}
		return( false );
	}
	
	// Picks the path whose first point is closest to the sprite
	private static void assignPath(int sprite)
	{
		// Uses squared pixel distance to each path's first point. The first path with the lowest
		// value wins and walking restarts at point 0. With no paths, field 19 keeps its old value.
		int best = 99999;
		for (int k = 0; k < pathCount; k++) {
			int dx = pathPoints[k][0][0] - (spriteData[sprite][4] >> 8);
			int dy = pathPoints[k][0][1] - (spriteData[sprite][5] >> 8);
			int d2;
			if ((d2 = dx * dx + dy * dy) < best) {
				best = d2;
				spriteData[sprite][19] = k;
			}
		}
		spriteData[sprite][20] = 0;
	}
	
	/**
	 * Every fourth frame, unless stateFlags 2048 is set, drops a type 50 mark 4 sine steps to one
	 * side of the sprite, switching sides every 4 frames. The mark stores its owner in field 14,
	 * and in field 6 the quadrant 0-3 of the heading turned by 32, which it uses as its frame.
	 */
	private static void spawnTrail(int sprite)
	{
		if ((stateFlags & 2048) != 0) {
			return;
		}
		if ((frameCounter & 3) != 0) {
			return;
		}
		int heading = spriteData[sprite][6];
		int back;
		if ((frameCounter & 4) == 0) {
			back = heading + 64 & 255;
		} else {
			back = heading - 64 & 255;
		}
		int nextHeading = heading + 32 & 255;
		short node = allocSprite(50, spriteData[sprite][4] + (sinFixed(back) << 2), spriteData[sprite][5] + (cosFixed(back) << 2));
		spriteData[node][6] = nextHeading >> 6;
		spriteData[node][14] = sprite;
	}
	
	/**
	 * Every fourth frame while the enemy is visible this frame (field 35 is 0), fires a type 51
	 * sprite three velocity steps ahead that moves 4 sine steps per update.
	 */
	private static void spawnProjectile(int sprite)
	{
		if ((frameCounter & 3) != 0 || spriteData[sprite][35] != 0) {
			return;
		}
		int heading =  spriteData[sprite][6];
		int vx =  sinFixed(heading) << 2;
		int vy =  cosFixed(heading) << 2;
		short proj = allocSprite(51, spriteData[sprite][4] + vx * 3,
				spriteData[sprite][5] + vy * 3);
		spriteData[proj][15] = vx;
		spriteData[proj][16] = vy;
	}
	
	// Applies a hit of the given kind to every enemy within the radius that reacts to it
	private static void alertEnemies(int kind, int x, int y, int radius)
	{
		// Only types 3-5 whose reaction mask (field 30) contains the kind bit are affected. The
		// distance is in whole pixels and includes the radius itself.
		int radiusSq = radius * radius;
		for (int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3]) {
			if (spriteData[v1][0] < 3 || spriteData[v1][0] > 5) {
				/* empty */
			} else if ((spriteData[v1][30] & 1 << kind) == 0) {
				/* empty */
			} else {
				int dx = spriteData[v1][4] - x >> 8;
				int dy = spriteData[v1][5] - y >> 8;
				if (dx * dx + dy * dy <= radiusSq) {
					alertSprite(v1, kind, x, y, 256);
				}
			}
		}
	}
	
	/**
	 * Ignores alerts of a lower kind than the current level (field 24), and kinds 7 and above
	 * while stateFlags 512 is set. Otherwise the level becomes this kind and the meter gains
	 * amount. At 256 the meter resets and the pending kind, alert point and its node are stored
	 * for updateEnemy, and stateFlags 512 is cleared.
	 */
	private static void alertSprite(int sprite, int kind, int x, int y, int amount)
	{
		if (kind >= 7 && (stateFlags & 512) != 0) {
			return;
		}
		if (kind >= spriteData[sprite][24]) {
			spriteData[sprite][24] = kind;
			spriteData[sprite][29] += amount;
			if (spriteData[sprite][29] >= 256) {
				spriteData[sprite][29] = 0;
				spriteData[sprite][25] = kind;
				spriteData[sprite][27] = x;
				spriteData[sprite][28] = y;
				spriteData[sprite][23] = nodeAt(x >> 8, y >> 8);
				stateFlags = stateFlags & -513;
			}
		}
	}
	
	private static void decayAlert(int sprite)
	{
		if (spriteData[sprite][29] > 0) {
			spriteData[sprite][29] -= 16;
			if (spriteData[sprite][29] <= 0) {
				spriteData[sprite][29] = 0;
			}
		}
	}
	
	// Moves the sprite along its assigned path
	private static void steerPath(int sprite, int speed)
	{
		// Heads straight for the current point (field 20) of the path in field 19. Within 10
		// pixels it applies the point's flags: 4 signals 128 and bits 3-7 go to sprite bits 23-27.
		// At the last point it signals 64, then stops (flag 1), reverses (flag 2, setting bit 22)
		// or loops to point 0. While reversed it walks back, and at point 0 turns forward again
		// with signal 32.
		int pathIdx = spriteData[sprite][19];
		int pointIdx = spriteData[sprite][20];
		int ddx = pathPoints[pathIdx][pointIdx][0] - (spriteData[sprite][4] >> 8);
		int ddy = pathPoints[pathIdx][pointIdx][1] - (spriteData[sprite][5] >> 8);
		spriteData[sprite][6] = angleOf(ddx, ddy);
		targetDistSq = ddx * ddx + ddy * ddy;
		moveSprite(sprite, speed, spriteData[sprite][6]);
		spriteData[sprite][9] |= 1048576;
		if (targetDistSq < 100) {
			short flags;
			if (((flags = pathPoints[pathIdx][pointIdx][2]) & 4) != 0) {
				signalGroup(sprite, 128);
			}
			spriteData[sprite][9] |= (flags & 248) << 20;
			if (pathPoints[pathIdx][pointIdx + 1][0] == -1) {
				signalGroup(sprite, 64);
				if ((flags & 1) != 0) {
					spriteData[sprite][2] = 0;
				} else if ((flags & 2) != 0) {
					spriteData[sprite][20]--;
					spriteData[sprite][9] |= 4194304;
				} else {
					spriteData[sprite][20] = 0;
				}
			} else {
				if ((spriteData[sprite][9] & 4194304) == 0) {
					pointIdx++;
				} else if (pointIdx == 0) {
					pointIdx = 1;
					spriteData[sprite][9] &= -4194305;
					signalGroup(sprite, 32);
				} else {
					pointIdx--;
				}
				spriteData[sprite][20] = pointIdx;
			}
		}
	}
	
	// Flags of the map tile under a fixed-point position
	private static byte tileAt(int x, int y)
	{
		// x >> 12 is the 16-pixel column of a 1/256-pixel position. For example, x 0x5300 is
		// column 5.
		return tileFlags[tileMap[x >> 12][y >> 12] & 127];
	}
	
	/**
	 * Rectangles are inclusive. Each fires once, signalling bit 256 << index to the player's
	 * group.
	 */
	private static void updateTriggers()
	{
		int px = spriteData[playerIndex][4] >> 8;
		int py = spriteData[playerIndex][5] >> 8;
		for (int index = 0; index < 8; index++) {
			if (triggerRects[index][0] == -1 || px < triggerRects[index][0] || px > triggerRects[index][2] || py < triggerRects[index][1] || py > triggerRects[index][3]) {
				/* empty */
			} else {
				triggerRects[index][0] = -1;
				signalGroup(playerIndex, 256 << index);
			}
		}
	}
	
	// Damages and pushes away every sprite close to an explosion
	private static void explode(int x, int y)
	{
		// Skips the player under stateFlags 4096, and any sprite with flag bit 0 or 13. Within
		// squared distance 1000, about 31 pixels, it deals 4000 damage and pushes types up to 5
		// with strength 10 away from the blast. The push uses one of eight headings: along an axis
		// when one offset is under a quarter of the other, diagonal otherwise. Example: offset
		// (10, -1) gives octant 2, heading 64.
		int v1 = activeHead;
		while (v1 != -1) {
			if (v1 == playerIndex && (stateFlags & 4096) != 0) {
				v1 = spriteData[v1][3];
			} else if ((spriteData[v1][9] & 8193) != 0) {
				v1 = spriteData[v1][3];
			} else {
				int dx = spriteData[v1][4] - x >> 8;
				int dy = spriteData[v1][5] - y >> 8;
				int distSq = dx * dx + dy * dy;
				int ay = dy;
				int ax = dx;
				int octant = 1;
				int absX;
				if (ax > 0) {
					absX = ax;
				} else {
					absX = -ax;
				}
				int absY;
				if (ay > 0) {
					absY = ay;
				} else {
					absY = -ay;
				}
				if (absX < absY >> 2) {
					octant = 0;
				} else if (absY < absX >> 2) {
					octant = 2;
				}
				if (ay > 0) {
					octant = 4 - octant;
				}
				if (ax < 0) {
					octant = 8 - octant;
				}
				int heading = (octant & 7) << 5;
				if (distSq < 1000) {
					damageSprite(v1, 4000);
					if (spriteData[v1][0] <= 5) {
						spriteData[v1][33] = 10;
						spriteData[v1][32] = heading;
					}
				}
				v1 = spriteData[v1][3];
			}
		}
	}
	
	// Finds the closest enemy within range and cone that has a clear line from the sprite
	private static int findTargetSprite(int from, int heading, int range, int cone, int minType, int maxType)
	{
		// Considers active sprites of type 3 or 4 only. range is a squared pixel distance. The
		// cone is 40 either side of heading, doubled for candidates closer than a quarter of the
		// squared range. Line of fire is tested at 15 points from the source toward the candidate,
		// each one sixteenth further, against tile flag 1. The closest passing candidate wins, or
		// -1.
		int found = -1;
		bestDistSq = 8388607;
		for (int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3]) {
			if (spriteData[v1][0] < 3 || spriteData[v1][0] > 4) {
				/* empty */
			} else {
				int limit = 40;
				int rangeSq = range;
				int cand = v1;
				int fromSprite = from;
				int fromHeading = heading;
				int dx = spriteData[cand][4] - spriteData[fromSprite][4] >> 8;
				int dy = spriteData[cand][5] - spriteData[fromSprite][5] >> 8;
				int sx = spriteData[fromSprite][4];
				int sy = spriteData[fromSprite][5];
				int score;
				check: {
					if ((candidateDistSq = dx * dx + dy * dy) > rangeSq) {
						score = -1;
					} else {
						if (candidateDistSq < rangeSq >> 2) {
							limit <<= 1;
						}
						int angleDiff;
						if ((angleDiff = fromHeading - angleOf(dx, dy) & 255) >= 256 - limit || angleDiff <= limit) {
							int stepX = dx << 4;
							int stepY = dy << 4;
							for (int step = 0; step < 15; step++) {
								if ((tileAt(sx, sy) & 1) != 0) {
									score = -1;
									break check;
								}
								sx += stepX;
								sy += stepY;
							}
							score = candidateDistSq;
						} else {
							score = -1;
						}
					}
				}
				int result = score;
				if (score != -1 && result < bestDistSq) {
					found = v1;
					bestDistSq = result;
				}
			}
		}
		return found;
	}
	
	// Updates enemy distances and visibility relative to the player
	private static void scanSightlines(boolean probe)
	{
		// Resets the nearest values, then stores distance squared / 256 in field 17 for every
		// non-dying enemy of type 3-5. With probe (peeking from a wall edge), bits 16-18 are not
		// cleared and the cone and facing checks are skipped. While hugging, the origin moves
		// ahead along lastHeading by the player's size.
		int sx = spriteData[playerIndex][4];
		int sy = spriteData[playerIndex][5];
		stateFlags &= -65537;
		nearestDist = 99999;
		nearestEnemyDist = 99999;
		nearestTarget = -1;
		if (spriteData[playerIndex][2] == 2) {
			int lead = GameScreen.rowTable[1][0];
			sx += sinFixed(lastHeading) * lead;
			sy += cosFixed(lastHeading) * lead;
		}
		for (int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3]) {
			if (spriteData[v1][0] < 3 || spriteData[v1][0] > 5) {
				/* empty */
			} else if (spriteData[v1][2] == 20) {
				/* empty */
			} else {
				if (!probe) {
					spriteData[v1][9] &= -458753;
				}
				int dx = spriteData[v1][4] - sx >> 8;
				int dy = spriteData[v1][5] - sy >> 8;
				int distSq = dx * dx + dy * dy;
				spriteData[v1][17] = distSq >> 8;
				if (nearestEnemyDist > spriteData[v1][17]) {
					nearestEnemyDist = spriteData[v1][17];
				}
				// Only enemies within 200 pixels get a sight test. While hugging, those on the
				// wall's far side are hidden; otherwise 15 samples along the line fail on tile
				// flag 128.
				if (distSq < 40000) {
					int visible = 1;
					if (spriteData[playerIndex][2] == 2 && !probe) {
						switch (lastHeading >> 6) {
						case 0:
							if (spriteData[v1][5] < spriteData[playerIndex][5]) {
								visible = 0;
							}
							break;
						case 1:
							if (spriteData[v1][4] > spriteData[playerIndex][4]) {
								visible = 0;
							}
							break;
						case 2:
							if (spriteData[v1][5] > spriteData[playerIndex][5]) {
								visible = 0;
							}
							break;
						case 3:
							if (spriteData[v1][4] < spriteData[playerIndex][4]) {
								visible = 0;
							}
							break;
						}
					}
					if (visible != 0) {
						int stepX = dx << 4;
						int stepY = dy << 4;
						int px = sx;
						int py = sy;
						for (int step = 0; step < 15; step++) {
							if ((tileAt(px, py) & 128) != 0) {
								visible = 0;
								break;
							}
							px += stepX;
							py += stepY;
						}
					}
					if (visible != 0) {
						spriteData[v1][9] |= 65536;
						if (nearestDist > spriteData[v1][17]) {
							nearestDist = spriteData[v1][17];
							nearestTarget = v1;
						}
						if (!probe) {
							int angle = angleOf(dx, dy);
							int diff;
							// An enemy within 32 of the player's heading gets bit 17. If it is
							// also within distance value 3, is not type 5 and combat is off, it
							// enables a takedown (stateFlags 32). With pickupFlags 8, aimTimer
							// counts up to 24 on the same target and then locks it (stateFlags
							// 128).
							if ((diff = spriteData[playerIndex][6] - angle & 255) >= 224 || diff <= 32) {
								spriteData[v1][9] |= 131072;
								if (spriteData[v1][0] != 5 && spriteData[v1][17] < 3 && (stateFlags & 8192) == 0) {
									stateFlags |= 32;
								}
								if ((pickupFlags & 8) != 0) {
									if (aimTarget != v1) {
										aimTimer = 0;
										aimTarget = v1;
									}
									if (aimTimer < 24) {
										aimTimer++;
									} else {
										spriteData[playerIndex][14] = v1;
										stateFlags |= 128;
									}
								}
							}
							int facing;
							// facing is the enemy's heading relative to the direction back toward
							// the player. Within 40 the enemy sees the player: bit 18 is set,
							// sawEnemy latches, stateFlags 65536 is set and the takedown flag is
							// cleared.
							if (((facing = spriteData[v1][6] - angle + 128 & 255) >= 216 || facing <= 40) && (stateFlags & 512) == 0) {
								spriteData[v1][9] |= 262144;
								sawEnemy = true;
								stateFlags = (stateFlags |= 65536) & -33;
							}
						}
					}
				}
			}
		}
		// The aim target is dropped once it leaves the front cone.
		if (aimTarget != -1 && (spriteData[aimTarget][9] & 131072) == 0) {
			aimTarget = -1;
			aimTimer = 0;
		}
	}
	
	// Moves the sprite's speed towards the target speed
	private static void approachSpeed(int sprite, int target, int rate)
	{
		// Moves field 7 toward target by 256 per call when gaining magnitude and by 512 when
		// losing it, clamping at 0 while braking. Example: 0 to 768 takes 3 calls, and 768 to 0
		// takes 2.
		if (spriteData[sprite][7] == target) {
			return;
		}
		if (target >= 0) {
			if (spriteData[sprite][7] > target) {
				spriteData[sprite][7] -= 512;
				if (spriteData[sprite][7] < 0) {
					spriteData[sprite][7] = 0;
				}
			} else {
				spriteData[sprite][7] += 256;
				if (spriteData[sprite][7] > target) {
					spriteData[sprite][7] = target;
				}
			}
		} else if (spriteData[sprite][7] < target) {
			spriteData[sprite][7] += 512;
			if (spriteData[sprite][7] > 0) {
				spriteData[sprite][7] = 0;
			}
		} else {
			spriteData[sprite][7] -= 256;
			if (spriteData[sprite][7] < target) {
				spriteData[sprite][7] = target;
			}
		}
	}
	
	// Moves a sprite with wall collision and sliding; returns true when blocked
	private static boolean moveSprite(int sprite, int speed, int heading)
	{
		// Moves by sine and cosine of heading times speed, shifted right by 8. A negative speed
		// reverses the heading, and speeds above 2048 are split into 2048 chunks by recursion,
		// stopping at the first block. Each axis is tested at the leading edge (half size from
		// rowTable column 0, plus 2 pixels below). A solid tile cancels that axis and marks
		// blocked; a wall at one corner only nudges the sprite 2 pixels sideways. Sets bit 20, and
		// bit 15 when blocked.
		int x = spriteData[sprite][4];
		int y = spriteData[sprite][5];
		int half = GameScreen.rowTable[spriteData[sprite][0]][0] << 8;
		boolean blocked = false;
		if (speed == 0) {
			return false;
		}
		if (speed < 0) {
			speed = -speed;
			heading = heading + 128 & 255;
		}
		if (speed > 2048) {
			if (moveSprite(sprite, 2048, heading)) {
				return true;
			}
			speed -= 2048;
			x = spriteData[sprite][4];
			y = spriteData[sprite][5];
		}
		int stepX = sinFixed(heading) * speed;
		int stepY = cosFixed(heading) * speed;
		int nx = x + (stepX >> 8);
		int nxOut;
		if (stepX > 0) {
			if ((nxOut = nx + half) >= mapFixedWidth) {
				nx = nxOut = spriteData[sprite][4];
			}
		} else if ((nxOut = nx - half) < 0) {
			nx = nxOut = spriteData[sprite][4];
		}
		if ((tileAt(nxOut, y) & 1) != 0) {
			nx = spriteData[sprite][4];
			blocked = true;
		} else {
			int slide = 0;
			if ((tileAt(nxOut, y + half + 512) & 1) != 0) {
				slide -= 512;
			}
			if ((tileAt(nxOut, y - half) & 1) != 0) {
				slide += 512;
			}
			y += slide;
		}
		int ny = y + (stepY >> 8);
		int nyOut;
		if (stepY > 0) {
			if ((nyOut = ny + half + 512) >= mapFixedHeight) {
				ny = nyOut = spriteData[sprite][5];
			}
		} else if ((nyOut = ny - half) < 0) {
			ny = nyOut = spriteData[sprite][5];
		}
		if ((tileAt(nx, nyOut) & 1) != 0) {
			ny = spriteData[sprite][5];
			blocked = true;
		} else {
			int slide = 0;
			if ((tileAt(nx + half, nyOut) & 1) != 0) {
				slide -= 512;
			}
			if ((tileAt(nx - half, nyOut) & 1) != 0) {
				slide += 512;
			}
			nx += slide;
		}
		spriteData[sprite][4] = nx;
		spriteData[sprite][5] = ny;
		spriteData[sprite][9] |= 1048576;
		if (blocked) {
			spriteData[sprite][9] |= 32768;
		}
		return blocked;
	}
	
	/**
	 * Snaps to target within 4. Otherwise it unwraps the target by a full turn to take the shorter
	 * way and keeps three quarters of current plus a quarter of target. Example: 0 toward 200
	 * unwraps to -56 and returns 242.
	 */
	private static int blendAngle(int current, int target, int rate)
	{
		int diff;
		if ((diff = current - target) >= -4 && diff <= 4) {
			return target;
		} else {
			if (diff > 128) {
				target += 256;
			}
			if (diff < -128) {
				target -= 256;
			}
			return current - (current >> 2) + (target >> 2) & 255;
		}
	}
	
	/**
	 * Ignored for sprites with flag bit 0 or 13. The player's damage is undone when
	 * Game.unlockedMask has value 2. At 0 HP or below it sets bit 29 and stops any push. The
	 * player and types 3-5 then start dying; other types are flagged for removal.
	 */
	private static void damageSprite(int sprite, int amount)
	{
		if ((spriteData[sprite][9] & 8193) != 0) {
			return;
		}
		spriteData[sprite][11] -= amount;
		if ((Game.unlockedMask & 2) != 0 && spriteData[sprite][0] == 1) {
			spriteData[sprite][11] += amount;
		}
		if (spriteData[sprite][11] <= 0) {
			spriteData[sprite][9] |= 536870912;
			spriteData[sprite][33] = 0;
			switch (spriteData[sprite][0]) {
			case 1:
				killSprite(sprite);
				return;
			case 3:
			case 4:
			case 5:
				killSprite(sprite);
				return;
			default:
				spriteData[sprite][9] |= 1;
				break;
			}
		}
	}
	
	// Draws all active sprites in depth order
	private static void drawSprites() {
		// facing cycles 0, 1, 2, 1 every 4 frames, and facingAlt holds 1 during half of each
		// 32-frame cycle. Buckets are drawn from 0 upward, so sprites lower on screen cover those
		// above.
		int facing = frameCounter >> 2 & 3;
		int baseX = cameraX - shakeX;
		int baseY = cameraY - shakeY;
		
		if (facing == 3) {
			facing = 1;
		}
		int facingAlt;
		if ((frameCounter & 16) == 0) {
			facingAlt = facing;
		} else {
			facingAlt = 1;
		}
		
		for (int bucket = 0; bucket < 80; bucket++) {
			for (int sprite = depthBuckets[bucket]; sprite != -1; sprite = spriteData[sprite][12]) {
				int px = (spriteData[sprite][4] >> 8) - baseX;
				int py = (spriteData[sprite][5] >> 8) - baseY;
				int flagged;
				if ((spriteData[sprite][9] & 32) != 0) {
					flagged = 1;
				} else {
					flagged = 0;
				}
				
				applyClip();
				switch (spriteData[sprite][0]) {
				case 1: { // player
					py += 4;
					// Direction index: heading rounded to the nearest octant, then mapped through
					// frameLookup.
					int dirIdx = frameLookup[(spriteData[sprite][6] + 16 & 255) >> 5];
					// Tile flag 16 under the player replaces every pose with row 15, animated only
					// while moving.
					if ((spriteData[playerIndex][34] & 16) != 0) {
						if (spriteData[sprite][7] == 0) {
							drawSpriteType(9, px, py, 2, 15, 0);
						} else {
							drawSpriteType(9, px, py, 2 + (frameCounter >> 1) % 3, 15, 0);
						}
					} else if ((spriteData[playerIndex][9] & 0x80000000) != 0) {
						drawSpriteType(9, px, py, 4, 12, dirIdx);
					} else {
						switch (spriteData[playerIndex][2]) {
						case 0:
						case 7:
						case 10:
							if (spriteData[sprite][7] == 0) {
								drawSpriteType(9, px, py, facingAlt, 6, dirIdx);
							} else if ((spriteData[playerIndex][9] & 256) != 0) {
								drawSpriteType(9, px, py, spriteData[sprite][8] >> 1, 3, dirIdx);
							} else {
								drawSpriteType(9, px, py, spriteData[sprite][8] >> 1, 0, dirIdx);
							}
							break;
						case 1:
							if (spriteData[sprite][7] == 0) {
								drawSpriteType(9, px, py, facingAlt, 6, dirIdx);
							} else {
								drawSpriteType(9, px, py, spriteData[sprite][8] >> 1, 3, dirIdx);
							}
							break;
						case 2:
							// Peek pose: the sign of turnState selects mirroring, and |turnState|
							// - 1 picks the frame (low bit) and row 16 or 17 (next bit).
							if (turnState != 0) {
								if (turnState > 0) {
									drawFrame(9, px, py, 2 + (turnState - 1 & 1), 16 + (turnState - 1 >> 1 & 1), 0);
								} else {
									drawFrame(9, px, py, 2 + (-turnState - 1 & 1), 16 + (-turnState - 1 >> 1 & 1), 1);
								}
							} else if (spriteData[sprite][7] == 0) {
								drawSpriteType(9, px, py, 3, 6, lastHeading >> 6);
							} else {
								drawSpriteType(9, px, py, facing + 3, 6, lastHeading >> 6);
							}
							break;
						case 3:
							drawSpriteType(9, px, py, facing, 9, dirIdx);
							break;
						case 4:
							if (spriteData[sprite][10] < 2) {
								drawSpriteType(9, px, py, 4, 9, dirIdx);
							} else {
								drawSpriteType(9, px, py, 5, 9, dirIdx);
							}
							break;
						case 5:
							if (spriteData[sprite][6] > 128) {
								drawFrame(9, px, py, 2, 16, 1);
							} else {
								drawFrame(9, px, py, 2, 16, 0);
							}
							break;
						case 6:
							drawSpriteType(9, px, py, 0, 12, dirIdx);
							break;
						case 8: {
							int flip;
							if (spriteData[sprite][4] > spriteData[spriteData[sprite][14]][4]) {
								flip = 1;
							} else {
								flip = 0;
							}
							if (spriteData[playerIndex][10] <= 3) {
								drawFrame(9, px, py, 0, 15, flip);
							} else {
								drawFrame(9, px, py, 1, 15, flip);
							}
							break;
						}
						case 9:
							if (spriteData[playerIndex][10] <= 2) {
								drawSpriteType(9, px, py, 3, 12, dirIdx);
							} else {
								drawSpriteType(9, px, py, 4, 12, dirIdx);
							}
							break;
						case 20:
							if (spriteData[sprite][10] >= 10 && (frameCounter & 1) != 0) {
								/* don't draw */
							} else {
								drawSpriteType(9, px, py, spriteData[sprite][8], 12, dirIdx);
							}
							break;
						}
					}
					break;
				}
				case 2: {
					int dirIdx = frameLookup[(spriteData[sprite][6] + 16 & 255) >> 5];
					if (spriteData[sprite][2] == 0) {
						drawSpriteType(13, px, py, facingAlt, 3, dirIdx);
					} else {
						drawSpriteType(13, px, py, (frameCounter >> 1) % 6, 0, dirIdx);
					}
					break;
				}
				case 3:
				case 4: {
					int dirIdx = frameLookup[(spriteData[sprite][6] + 16 & 255) >> 5];
					// Enemies are drawn only while visible to the player (bit 16), unless
					// stateFlags 2048 reveals them.
					if ((stateFlags & 2048) == 0 && (spriteData[sprite][9] & 65536) == 0) {
						break;
					}
					int kindFrame;
					if (spriteData[sprite][0] == 3) {
						kindFrame = 10;
					} else {
						kindFrame = 11;
					}
					switch (spriteData[sprite][2]) {
					case 0:
						drawSpriteType(kindFrame, px, py, 0, 0, dirIdx);
						break;
					case 11:
					case 14:
						drawSpriteType(kindFrame, px, py, (frameCounter >> 1) % 6, 3, dirIdx);
						break;
					case 12:
						drawSpriteType(kindFrame, px, py, 0, 0, dirIdx);
						break;
					case 16:
						if ((spriteData[sprite][9] & 0x40000000) != 0) {
							drawSpriteType(kindFrame, px, py, 4, 6, dirIdx);
						} else {
							drawSpriteType(kindFrame, px, py, facing, 6, dirIdx);
						}
						break;
					case 17:
						if (spriteData[sprite][10] < 8) {
							drawSpriteType(kindFrame, px, py, 3, 6, dirIdx);
						} else {
							drawSpriteType(kindFrame, px, py, 4, 6, dirIdx);
						}
						break;
					case 18:
						if (dirIdx == 0) {
							drawFrame(kindFrame, px, py, 2, 9, 0);
						} else {
							drawFrame(kindFrame, px, py, 2, 10, 0);
						}
						break;
					case 19:
						if ((spriteData[sprite][9] & 0x80000000) == 0) {
							drawSpriteType(kindFrame, px, py, 0, 9, dirIdx);
						} else {
							drawSpriteType(kindFrame, px, py, 1, 9, dirIdx);
						}
						break;
					case 20:
						if (spriteData[sprite][10] >= 10 && (frameCounter & 1) != 0) {
							/* don't draw */
						} else {
							if (dirIdx > 1 && dirIdx != 7) {
								drawSpriteType(kindFrame, px, py, 2 + spriteData[sprite][8], 10, 0);
							} else {
								drawSpriteType(kindFrame, px, py, 2 + spriteData[sprite][8], 9, 0);
							}
						}
						break;
					default:
						drawSpriteFrame(sprite, kindFrame, px, py, dirIdx);
						break;
					}
					break;
				}
				case 5: {
					int dirIdx = frameLookup[(spriteData[sprite][6] + 16 & 255) >> 5];
					if (spriteData[sprite][2] == 20) {
						if (spriteData[sprite][10] >= 10 && (frameCounter & 1) != 0) {
							/* don't draw */
						} else if (dirIdx > 4) {
							drawSpriteType(12, px, py, spriteData[sprite][8] + 1, 6, 1);
						} else {
							drawSpriteType(12, px, py, spriteData[sprite][8] + 1, 6, 0);
						}
					} else if ((stateFlags & 2048) == 0 && (spriteData[sprite][9] & 65536) == 0) {
						/* don't draw */
					} else {
						drawSpriteFrame(sprite, 12, px, py, dirIdx);
					}
					break;
				}
				case 6:
				case 17:
				case 26:
				case 27:
					break;
				case 7:
					drawFrame(14, px - 8, py - (spriteData[sprite][10] << 2), spriteData[sprite][10] >> 1, 3, flagged);
					break;
				case 8:
					drawFrame(14, px, py, spriteData[sprite][10] >> 1, 1, flagged);
					break;
				case 9:
					drawFrame(14, px, py, frameCounter % 5, 0, flagged);
					break;
				case 10:
					drawFrame(14, px, py, spriteData[sprite][10] >> 1, 2, flagged);
					break;
				case 11:
					drawFrame(17, px, py, 2, 3, flagged);
					break;
				case 12:
				case 13:
				case 14:
				case 15:
					// Rising pickups bob by a sine of their counter.
					if (spriteData[sprite][2] == 0) {
						py -= sinFixed(spriteData[sprite][10]) >> 3;
					}
					drawFrame(17, px, py, spriteData[sprite][0] - 12, 1, flagged);
					break;
				case 18:
				case 21:
					// Hold objects blink during cooldown and report progress while touched.
					if ((spriteData[sprite][9] & 128) != 0 && (frameCounter & 2) == 0) {
						/* don't draw */
					} else {
						showProgress(sprite);
					}
					break;
				case 19:
					drawFrame(32, px, py - 16, spriteData[sprite][2], 0, 0);
					showProgress(sprite);
					break;
				case 20:
					drawFrame(19, px, py, 0, 0, flagged);
					showProgress(sprite);
					if (spriteData[sprite][2] > 0) {
						Game.fonts[0].drawText(graphics, "" + (spriteData[sprite][10] >> 3), px - 3, py - 32, 0);
					}
					break;
				case 24:
				case 25:
					if (spriteData[sprite][2] == 0) {
						drawFrame(17, px, py, spriteData[sprite][0] - 24, 2, 0);
					} else {
						applyClip();
						graphics.setColor(12615808);
						if (spriteData[sprite][0] == 24) {
							graphics.fillRect(px - spriteData[sprite][15], py, spriteData[sprite][16], 1);
						} else {
							graphics.fillRect(px, py - spriteData[sprite][15], 1, spriteData[sprite][16]);
						}
						drawFrame(17, px, py, spriteData[sprite][0] - 24, 3, 0);
					}
					showProgress(sprite);
					break;
				case 47:
				case 48:
				case 49:
					drawFrame(19, px, py, spriteData[sprite][2], spriteData[sprite][0] - 47, flagged);
					break;
				case 50: // trail marker
					if (spriteData[sprite][6] == 3) {
						drawFrame(17, px, py, 1, 4, 1);
					} else {
						drawFrame(17, px, py, spriteData[sprite][6], 4, 0);
					}
					break;
				case 51: // projectile
					drawFrame(14, px, py - 21, spriteData[sprite][10], 0, flagged);
					break;
				// Other types draw from GameScreen.indexTable. Entry type * 3 is the sheet, with
				// -1 meaning nothing is drawn. If the next entry is -1 the whole sheet is painted;
				// otherwise the next two entries give frame and row.
				default: {
					int typeIdx = spriteData[sprite][0] * 3;
					short frameIdx;
					if ((frameIdx = GameScreen.indexTable[typeIdx]) != -1) {
						if (GameScreen.indexTable[typeIdx + 1] == -1) {
							SpriteFrames.paintSprite(graphics, Game.sprites[frameIdx], px, py, flagged);
						} else {
							drawFrame(frameIdx, px, py, GameScreen.indexTable[typeIdx + 1], GameScreen.indexTable[typeIdx + 2], flagged);
						}
					}
					break;
				}
				}
				// Bit 9 repaints nearby overlay tiles over the sprite.
				if ((spriteData[sprite][9] & 512) != 0) {
					drawTilesAround(sprite);
				}
			}
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
	}
	
	// Draws a sprite with its walking animation while it moves
	private static void drawSpriteFrame(int sprite, int type, int x, int y, int dir) {
		// Moving sprites (bit 20) cycle six frames every two game frames, in row 3 when bit 8 is
		// set and the sheet is not 12. Still sprites show frame 0.
		if ((spriteData[sprite][9] & 1048576) != 0) {
			if ((spriteData[sprite][9] & 256) != 0 && type != 12) {
				drawSpriteType(type, x, y, (frameCounter >> 1) % 6, 3, dir);
			} else {
				drawSpriteType(type, x, y, (frameCounter >> 1) % 6, 0, dir);
			}
		} else {
			drawSpriteType(type, x, y, 0, 0, dir);
		}
	}
	
	// Directions above 2 use the row after the base row, drawn mirrored
	private static void drawSpriteType(int type, int x, int y, int frame, int row, int dir)
	{
		// Example: direction 1 with row 6 draws row 7 unmirrored, and direction 3 draws row 7
		// mirrored.
		if (dir > 2) {
			drawFrame(type, x, y, frame, row + 1, 1);
		} else {
			drawFrame(type, x, y, frame, row + dir, 0);
		}
	}
	
	/**
	 * Returns without drawing when the sheet is not loaded. The linear index is row times the
	 * sheet's frames per row (sizeTable entry type * 4 + 1) plus frame, remapped for sheets 9-13.
	 * Example: on sheet 9 with 3 frames per row, row 3 and frame 1 give 10, and spriteFrames[10]
	 * is 10.
	 */
	static void drawFrame( int type, int x, int y, int frame, int sub, int flags )
	{
		if ( Game.sprites[type] == null )
		{
			return;
		}
		int index = sub * GameScreen.sizeTable[( type << 2 ) + 1] + frame;
		switch ( type )
		{
		case 9:
			index = spriteFrames[index];
			break;
		case 10:
		case 11:
			index = spriteFramesAlt[index];
			break;
		case 12:
			index = effectFramesAlt[index];
			break;
		case 13:
			index = effectFrames[index];
			break;
		}
		Game.sprites[type].paint( graphics, x, y, index, flags );
	}
	
	// Adds a particle to the ring buffer
	private static void queueEffect(int type, int x, int y)
	{
		// Writes one particle at the cursor and advances it, overwriting the oldest slot once all
		// 32 are used. Life is 16 by default, 20 for types 1-3, and 16-23 for type 4, which also
		// shifts x by -3 to 4 pixels. Types 5-6 get 999 and end on leaving the view. Types 0 and
		// 7-10 take a direction seed 0-7 from noiseTable.
		int life = 16;
		switch (type) {
		case 0:
			particles[particleCursor + 4] = noiseTable[noiseIndex++ & 255] & 7;
			break;
		case 1:
		case 2:
		case 3:
			life = 20;
			break;
		case 4:
			x += (noiseTable[noiseIndex++ & 255] & 7) - 3 << 8;
			life = 16 + (noiseTable[noiseIndex++ & 255] & 7);
			break;
		case 5:
		case 6:
			life = 999;
			break;
		case 7:
		case 8:
		case 9:
		case 10:
			particles[particleCursor + 4] = noiseTable[noiseIndex++ & 255] & 7;
			break;
		}
		particles[particleCursor] = type;
		particles[particleCursor + 1] = life;
		particles[particleCursor + 2] = x;
		particles[particleCursor + 3] = y;
		particleCursor = particleCursor + 8 & 255;
	}
	
	// Runs script commands until one of them makes the script wait
	private static void runScript()
	{
		// Each call ticks the wait and effect timers, checks whether the current wait is met,
		// redirects to at most one queued wake target, then runs commands until one sets waitMode
		// or the program ends.
		int bonusEnding = 0;
		if ( waitTimer > 0 && --waitTimer == 0 )
		{
			signalFlags |= 2;
		}
		if ( effectTimer > 0 && --effectTimer == 0 )
		{
			// When effectTimer expires, -32768 is signalled to the player's group.
			signalGroup( playerIndex, -32768 );
		}
		if ( waitMode == 256 && ( Game.wasShown & 0x800 ) != 0 )
		{
			waitMode = 0;
		}
		if ( waitMode == 128 )
		{
			if ( ( flagBits[flagRow][flagCol] & flagMask ) == flagMask )
			{
				waitMode = 0;
			}
		}
		else if ( ( signalFlags & waitMode ) != 0 )
		{
			waitMode = 0;
		}
		resumeWaitingScripts();
		while ( scriptPc < scriptLength && waitMode == 0 )
		{
			short op;
			// Opcodes below 52 spawn a sprite of that type from operands x, y (pixels) and group;
			// x of -2 reuses the last recorded sprite position. A non-zero group first frees its
			// deferred members. The spawn is skipped when the type's sheet is not loaded. The new
			// sprite becomes the target of later per-sprite ops, and the player always gets group
			// 1.
			if ( ( op = scriptCode[scriptPc++] ) < 52 )
			{
				// Spawn a sprite: type, x, y, group
				short x = scriptCode[scriptPc++];
				short y = scriptCode[scriptPc++];
				if ( x == -2 )
				{
					x = (short) ( lastSpriteX >> 8 );
					y = (short) ( lastSpriteY >> 8 );
				}
				short group;
				if ( ( group = scriptCode[scriptPc++] ) != 0 )
				{
					releaseGroup( group );
				}
				short sheet;
				if ( ( sheet = GameScreen.indexTable[op * 3] ) != -1 && Game.sprites[sheet] == null )
				{
					continue;
				}
				scriptSprite = allocSprite( op, x << 8, y << 8 );
				if ( op == 1 )
				{
					spriteData[scriptSprite][13] = 1;
					continue;
				}
				spriteData[scriptSprite][13] = group;
				continue;
			}
			switch ( op )
			{
			case 100:
				waitMode = 1;
				continue;
			case 101:
				// 101 jumps to an absolute word address. 102 calls, saving the return address. 103
				// returns and restores the wait mode saved by a wake-up call.
				scriptPc = scriptCode[scriptPc];
				waitStack[stackDepth] = 0;
				continue;
			case 102:
			{
				short target = scriptCode[scriptPc++];
				callStack[stackDepth] = scriptPc;
				waitStack[stackDepth] = 0;
				stackDepth++;
				scriptPc = target;
				continue;
			}
			case 103:
				stackDepth--;
				scriptPc = callStack[stackDepth];
				waitMode = waitStack[stackDepth];
				continue;
			case 104:
				// 104 count opens a loop, and 105 decrements the counter and jumps back while it
				// stays above 0, so count 3 runs the body three times. The loop holds one stack
				// level, so calls inside it nest above it.
				loopCounters[stackDepth] = scriptCode[scriptPc++];
				callStack[stackDepth] = scriptPc;
				stackDepth++;
				continue;
			case 105:
				stackDepth--;
				if ( --loopCounters[stackDepth] > 0 )
				{
					scriptPc = callStack[stackDepth];
					stackDepth++;
				}
				continue;
			case 106:
				// 106 waits that many frames; runScript raises signal 2 when the timer reaches 0.
				waitTimer = scriptCode[scriptPc++];
				waitMode = 2;
				continue;
			case 107:
				waitMode = 256;
				continue;
			case 108:
				effectTimer = scriptCode[scriptPc++];
				continue;
			case 109:
			{
				new StringBuffer().append( "Script Marker " ).append( scriptCode[scriptPc++] ).toString();
				continue;
			}
			case 110:
				// 110 arms condition slot n with a kind and target and clears its terms. 111
				// disarms a slot. 112 appends a term (group row, mask, column) to the slot named
				// last and clears those bits, so only new events count.
				conditionIndex = scriptCode[scriptPc++];
				waitConditions[conditionIndex][1] = scriptCode[scriptPc++];
				waitConditions[conditionIndex][2] = scriptCode[scriptPc++];
				waitConditions[conditionIndex][0] = 0;
				continue;
			case 111:
				conditionIndex = scriptCode[scriptPc++];
				waitConditions[conditionIndex][0] = 0;
				continue;
			case 112:
			{
				int offset = waitConditions[conditionIndex][0]++ * 3;
				short row = scriptCode[scriptPc++];
				short mask = scriptCode[scriptPc++];
				short col = scriptCode[scriptPc++];
				waitConditions[conditionIndex][offset + 3] = row;
				waitConditions[conditionIndex][offset + 4] = mask;
				waitConditions[conditionIndex][offset + 5] = col;
				flagBits[row][col] &= ~mask;
				continue;
			}
			case 113:
				// 113 waits until the given group row and column hold all mask bits, clearing them
				// first.
				flagRow = scriptCode[scriptPc++];
				flagMask = scriptCode[scriptPc++];
				flagCol = scriptCode[scriptPc++];
				flagBits[flagRow][flagCol] &= ~flagMask;
				waitMode = 128;
				continue;
			case 114:
				// 114 waits for any of the given signal bits and drops any of them already raised.
				waitMode = scriptCode[scriptPc++];
				signalFlags &= ~waitMode;
				continue;
			case 115:
			{
				short state = scriptCode[scriptPc++];
				// Per-sprite ops skip sprites whose HP ran out (bit 29). The group ops 116, 118,
				// 120, 122, 125, 127, 130 and 132 scan all 64 slots, whatever list they are on.
				if ( ( spriteData[scriptSprite][9] & 0x20000000 ) == 0 )
				{
					spriteData[scriptSprite][2] = state;
				}
				continue;
			}
			case 116:
			{
				short group = scriptCode[scriptPc++];
				short state = scriptCode[scriptPc++];
				for ( int index = 0; index < 64; index++ )
				{
					if ( spriteData[index][13] == group )
					{
						spriteData[index][2] = state;
					}
				}
				continue;
			}
			case 117:
			{
				short heading = scriptCode[scriptPc++];
				short speed = scriptCode[scriptPc++];
				if ( ( spriteData[scriptSprite][9] & 0x20000000 ) == 0 )
				{
					if ( heading != -1 )
					{
						spriteData[scriptSprite][6] = heading;
					}
					if ( speed != -1 )
					{
						spriteData[scriptSprite][7] = speed;
					}
				}
				continue;
			}
			case 118:
			{
				short group = scriptCode[scriptPc++];
				short heading = scriptCode[scriptPc++];
				short speed = scriptCode[scriptPc++];
				for ( int index = 0; index < 64; index++ )
				{
					if ( spriteData[index][13] == group && ( spriteData[index][9] & 0x20000000 ) == 0 )
					{
						if ( heading != -1 )
						{
							spriteData[index][6] = heading;
						}
						if ( speed != -1 )
						{
							spriteData[index][7] = speed;
						}
					}
				}
				continue;
			}
			case 119:
				spriteData[scriptSprite][9] |= scriptCode[scriptPc++];
				continue;
			case 120:
			{
				short group = scriptCode[scriptPc++];
				short bits = scriptCode[scriptPc++];
				for ( int index = 0; index < 64; index++ )
				{
					if ( spriteData[index][13] == group )
					{
						spriteData[index][9] |= bits;
					}
				}
				continue;
			}
			case 121:
				spriteData[scriptSprite][9] &= ~scriptCode[scriptPc++];
				continue;
			case 122:
			{
				short group = scriptCode[scriptPc++];
				short bits = scriptCode[scriptPc++];
				for ( int index = 0; index < 64; index++ )
				{
					if ( spriteData[index][13] == group )
					{
						spriteData[index][9] &= ~bits;
					}
				}
				continue;
			}
			case 123:
				// 123 places the current sprite at pixel coordinates.
				spriteData[scriptSprite][4] = scriptCode[scriptPc++] << 8;
				spriteData[scriptSprite][5] = scriptCode[scriptPc++] << 8;
				continue;
			case 124:
				// 124-127 set or clear bits of the alert reaction mask (field 30), one kind per
				// bit.
				spriteData[scriptSprite][30] |= 1 << scriptCode[scriptPc++];
				continue;
			case 125:
			{
				short group = scriptCode[scriptPc++];
				short kind = scriptCode[scriptPc++];
				for ( int index = 0; index < 64; index++ )
				{
					if ( spriteData[index][13] == group )
					{
						spriteData[index][30] |= 1 << kind;
					}
				}
				continue;
			}
			case 126:
				spriteData[scriptSprite][30] &= ~( 1 << scriptCode[scriptPc++] );
				continue;
			case 127:
			{
				short group = scriptCode[scriptPc++];
				short kind = scriptCode[scriptPc++];
				for ( int index = 0; index < 64; index++ )
				{
					if ( spriteData[index][13] == group )
					{
						spriteData[index][30] &= ~( 1 << kind );
					}
				}
				continue;
			}
			case 128:
			{
				// 128 selects the first active member of a group as the current sprite and records
				// its position for x = -2 spawns.
				short group = scriptCode[scriptPc++];
				for ( int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3] )
				{
					if ( spriteData[v1][13] == group )
					{
						scriptSprite = (short) v1;
						lastSpriteX = spriteData[v1][4];
						lastSpriteY = spriteData[v1][5];
						break;
					}
				}
				continue;
			}
			case 129:
			{
				// 129 flags the first group member found in the active, then dormant, list for
				// removal, clears target references to it and unlinks flagged dormant sprites at
				// once. Active ones are unlinked by the next updateSprites.
				short group = scriptCode[scriptPc++];
				int found = -1;
				for ( int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3] )
				{
					if ( spriteData[v1][13] == group )
					{
						found = v1;
						break;
					}
				}
				if ( found == -1 )
				{
					for ( int w1 = dormantHead; w1 != -1; w1 = spriteData[w1][3] )
					{
						if ( spriteData[w1][13] == group )
						{
							found = w1;
							break;
						}
					}
				}
				if ( found != -1 )
				{
					spriteData[found][9] |= 1;
					clearTargetRefs( found );
					sweepFlagged();
				}
				continue;
			}
			case 130:
			{
				short group = scriptCode[scriptPc++];
				for ( int index = 0; index < 64; index++ )
				{
					if ( spriteData[index][13] == group )
					{
						spriteData[index][9] |= 1;
						clearTargetRefs( index );
					}
				}
				sweepFlagged();
				continue;
			}
			case 131:
			{
				short path = scriptCode[scriptPc++];
				short point = scriptCode[scriptPc++];
				if ( ( spriteData[scriptSprite][9] & 0x20000000 ) == 0 )
				{
					spriteData[scriptSprite][19] = path;
					spriteData[scriptSprite][20] = point;
					spriteData[scriptSprite][2] = 2;
				}
				continue;
			}
			case 132:
			{
				short group = scriptCode[scriptPc++];
				short path = scriptCode[scriptPc++];
				short point = scriptCode[scriptPc++];
				for ( int index = 0; index < 64; index++ )
				{
					if ( spriteData[index][13] == group && ( spriteData[index][9] & 0x20000000 ) == 0 )
					{
						spriteData[index][19] = path;
						spriteData[index][20] = point;
						spriteData[index][2] = 2;
					}
				}
				continue;
			}
			case 133:
				stateFlags |= scriptCode[scriptPc++];
				continue;
			case 134:
				stateFlags &= ~scriptCode[scriptPc++];
				continue;
			case 135:
				// Level completed
				Game.paused = false;
				// 135 completes the level. A bonus ending is chosen when this level's save entry
				// is -1 and selectedIndex is 2, 5, 8, 10 or 12, and index 9 has its own ending
				// mode. A bit in saveData[19] records finishing while sawEnemy stayed false. The
				// script then halts.
				if ( Game.saveData[3 + GameScreen.selectedIndex] == -1
						&& ( GameScreen.selectedIndex == 2 || GameScreen.selectedIndex == 5 || GameScreen.selectedIndex == 8
								|| GameScreen.selectedIndex == 10 || GameScreen.selectedIndex == 12 ) )
				{
					bonusEnding = 1;
				}
				Game.saveData[3 + GameScreen.selectedIndex] = 1;
				if ( !sawEnemy )
				{
					Game.saveData[19] |= 1 << GameScreen.selectedIndex;
				}
				Game.writeSave();
				if ( GameScreen.selectedIndex == 9 )
				{
					DialogBox.setMode( 36, -1 );
				}
				else if ( bonusEnding != 0 )
				{
					DialogBox.setMode( 34, -1 );
				}
				else
				{
					GameScreen.nextLevel();
				}
				Game.stopTrack();
				waitMode = 1;
				continue;
			case 136:
				DialogBox.setMode( 31, -1 );
				waitMode = 1;
				continue;
			case 137:
				// 137-140 set gameState, the camera mode, a fixed focus point and the shake
				// length.
				gameState = scriptCode[scriptPc++];
				continue;
			case 138:
				cameraMode = scriptCode[scriptPc++];
				continue;
			case 139:
				focusX = scriptCode[scriptPc++];
				focusY = scriptCode[scriptPc++];
				continue;
			case 140:
				shakeTimer = scriptCode[scriptPc++];
				continue;
			case 143:
				// 143 opens a scrolling dialog for a text id and waits for signal 8, which
				// updateFrame raises on closing it.
				dialogId = scriptCode[scriptPc++];
				lastActionTime = System.currentTimeMillis();
				layoutDialog();
				previousState = gameState;
				gameState = 2;
				Game.board.showIcons( 4, -1, -1 );
				waitMode = 8;
				GameScreen2.resetKeys();
				continue;
			case 144:
				// 144 sets the overlay text. Id 127 also freezes the world until input, through
				// gameState 6.
				if ( ( overlayId = scriptCode[scriptPc++] ) == 127 )
				{
					previousState = gameState;
					gameState = 6;
					Game.board.showIcons( 4, -1, -1 );
				}
				continue;
			case 147:
			{
				// Copy a block of map tiles
				short srcX = scriptCode[scriptPc++];
				short srcY = scriptCode[scriptPc++];
				short width = scriptCode[scriptPc++];
				short height = scriptCode[scriptPc++];
				short dstX = scriptCode[scriptPc++];
				short dstY = scriptCode[scriptPc++];
				// 147 copies a width by height block of both tile layers and repaints copied cells
				// that fall within the ring buffer's window at their wrapped position.
				for ( short row = 0; row < height; row++ )
				{
					for ( short col = 0; col < width; col++ )
					{
						int tx = dstX + col;
						int ty = dstY + row;
						tileMap[tx][ty] = tileMap[srcX + col][srcY + row];
						overlayMap[tx][ty] = overlayMap[srcX + col][srcY + row];
						int px = tx << 4;
						int py = ty << 4;
						if ( px >= tileOriginX && px < tileOriginX + blockWidth && py >= tileOriginY && py < tileOriginY + blockHeight )
						{
							drawBlock( tx, ty, px % blockWidth, py % blockHeight );
						}
					}
				}
				continue;
			}
			case 150:
			{
				// 150 reads a group, a skipped word and a text id. When no active or dormant
				// member of the group remains, it opens a dialog whose closing unpauses and
				// changes Game.state (promptShown).
				short group = scriptCode[scriptPc++];
				scriptPc++;
				short text = scriptCode[scriptPc++];
				int found = -1;
				for ( int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3] )
				{
					if ( spriteData[v1][13] == group )
					{
						found = v1;
						break;
					}
				}
				if ( found == -1 )
				{
					for ( int w1 = dormantHead; w1 != -1; w1 = spriteData[w1][3] )
					{
						if ( spriteData[w1][13] == group )
						{
							found = w1;
							break;
						}
					}
					if ( found == -1 )
					{
						dialogId = text;
						lastActionTime = System.currentTimeMillis();
						layoutDialog();
						previousState = gameState;
						gameState = 2;
						Game.board.showIcons( 4, 10, -1 );
						waitMode = 8;
						promptShown = true;
					}
				}
				continue;
			}
			case 151:
				// 151 skips two operand words, and 156 skips one.
				scriptPc = (short) ( ++scriptPc + 1 );
				continue;
			case 152:
			{
				short index = scriptCode[scriptPc++];
				// 152 sets marker n to pixel x, y, and 153 hides it. 154 defines trigger n from x,
				// y, width and height, and 155 disables it.
				markers[index][0] = scriptCode[scriptPc++];
				markers[index][1] = scriptCode[scriptPc++];
				continue;
			}
			case 153:
			{
				short index = scriptCode[scriptPc++];
				markers[index][0] = -1;
				continue;
			}
			case 154:
			{
				short index = scriptCode[scriptPc++];
				triggerRects[index][0] = scriptCode[scriptPc++];
				triggerRects[index][1] = scriptCode[scriptPc++];
				triggerRects[index][2] = (short) ( triggerRects[index][0] + scriptCode[scriptPc++] );
				triggerRects[index][3] = (short) ( triggerRects[index][1] + scriptCode[scriptPc++] );
				continue;
			}
			case 155:
			{
				short index = scriptCode[scriptPc++];
				triggerRects[index][0] = -1;
				continue;
			}
			case 156:
				scriptPc++;
				continue;
			case 157:
				// 157 sets the sprite type spawned when the current sprite dies.
				spriteData[scriptSprite][31] = scriptCode[scriptPc++];
				continue;
			case 158:
				// 158 alerts enemies around a point, reading kind, x, y in pixels and radius. Java
				// evaluates the operand reads left to right, so they are consumed in that order.
				alertEnemies( scriptCode[scriptPc++], scriptCode[scriptPc++] << 8, scriptCode[scriptPc++] << 8, scriptCode[scriptPc++] );
				continue;
			case 159:
			{
				// 159 alerts every active member of a group as if the event happened at x, y. 160
				// alerts every active sprite inside a rectangle the same way.
				short kind = scriptCode[scriptPc++];
				short x = scriptCode[scriptPc++];
				short y = scriptCode[scriptPc++];
				short group = scriptCode[scriptPc++];
				for ( int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3] )
				{
					if ( spriteData[v1][13] == group )
					{
						alertSprite( v1, kind, x << 8, y << 8, 256 );
					}
				}
				continue;
			}
			case 160:
			{
				short kind = scriptCode[scriptPc++];
				short x = scriptCode[scriptPc++];
				short y = scriptCode[scriptPc++];
				int left = scriptCode[scriptPc++] << 8;
				int top = scriptCode[scriptPc++] << 8;
				int right = left + ( scriptCode[scriptPc++] << 8 );
				int bottom = top + ( scriptCode[scriptPc++] << 8 );
				for ( int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3] )
				{
					if ( spriteData[v1][4] >= left && spriteData[v1][4] <= right && spriteData[v1][5] >= top && spriteData[v1][5] <= bottom )
					{
						alertSprite( v1, kind, x << 8, y << 8, 256 );
					}
				}
				continue;
			}
			case 161:
			{
				short type = scriptCode[scriptPc++];
				// 161 flags every active sprite of a type for removal.
				for ( int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3] )
				{
					if ( spriteData[v1][0] == type )
					{
						spriteData[v1][9] |= 1;
					}
				}
				continue;
			}
			case 162:
				checkConditions();
				continue;
			default:
				// Unknown opcodes set stateFlags 0x8000 and execution continues with the next
				// word.
				stateFlags |= 0x8000;
				continue;
			}
		}
		signalFlags = 0;
	}
	
	private static void layoutDialog()
	{
		// Lays out the text for an area 20 narrower and 24 shorter than the box, the same height
		// step renderFrame clips to and pages by.
		DialogBox.layoutText( dialogId, 0, dialogWidth - 20, dialogHeight - 24 );
	}
	
	/**
	 * Starts dying state 20 only once. It resets the animation and counter, sets bit 10 to drop
	 * the sprite from collisions, and spawns the type in field 31 at its position when that is
	 * set.
	 */
	private static void killSprite( int sprite )
	{
		if ( spriteData[sprite][2] == 20 )
		{
			return;
		}
		spriteData[sprite][8] = 0;
		spriteData[sprite][10] = 0;
		spriteData[sprite][2] = 20;
		spriteData[sprite][9] |= 0x400;
		spriteData[sprite][10] = 0;
		if ( spriteData[sprite][31] != -1 )
		{
			allocSprite( spriteData[sprite][31], spriteData[sprite][4], spriteData[sprite][5] );
		}
	}
	
	/**
	 * Clears target references (field 14) on active sprites only.
	 */
	private static void clearTargetRefs( int sprite )
	{
		for ( int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3] )
		{
			if ( spriteData[v1][14] == sprite )
			{
				spriteData[v1][14] = -1;
			}
		}
	}
	
	// Records an event for the sprite's group; marks it as shared once every member has it
	private static void signalGroup( int sprite, int bits )
	{
		// Group 0 never signals. The bits go to the sprite's field 18 and the group's any-member
		// row, and the position is recorded for x = -2 spawns. They reach the all-members row only
		// when every group sprite in the active, dormant and deferred lists has them. Conditions
		// are rechecked immediately.
		int group = spriteData[sprite][13];
		int allSignalled = 1;
		if ( group == 0 )
		{
			return;
		}
		spriteData[sprite][18] |= bits;
		flagBits[group][0] |= bits;
		lastSpriteX = spriteData[sprite][4];
		lastSpriteY = spriteData[sprite][5];
		for ( int v1 = activeHead; v1 != -1; v1 = spriteData[v1][3] )
		{
			if ( spriteData[v1][13] == group && ( spriteData[v1][18] & bits ) == 0 )
			{
				allSignalled = 0;
				break;
			}
		}
		if ( allSignalled != 0 )
		{
			for ( int w1 = dormantHead; w1 != -1; w1 = spriteData[w1][3] )
			{
				if ( spriteData[w1][13] == group && ( spriteData[w1][18] & bits ) == 0 )
				{
					allSignalled = 0;
					break;
				}
			}
		}
		if ( allSignalled != 0 )
		{
			for ( int y1 = deferredHead; y1 != -1; y1 = spriteData[y1][3] )
			{
				if ( spriteData[y1][13] == group && ( spriteData[y1][18] & bits ) == 0 )
				{
					allSignalled = 0;
					break;
				}
			}
		}
		if ( allSignalled != 0 )
		{
			flagBits[group][1] |= bits;
		}
		checkConditions();
	}
	
	// Queues the script target of every wait condition whose flags are all set
	private static void checkConditions()
	{
		// A slot with terms is met when each term's mask is fully present in its group row. Its
		// target is queued on the wake ring. Kind 1 clears the term bits so the events must recur
		// to fire again; other kinds disarm the slot.
		for ( int index = 0; index < 9; index++ )
		{
			if ( waitConditions[index][0] != 0 )
			{
				int met = 1;
				int offset = 0;
				for ( int k = 0; k < waitConditions[index][0]; k++ )
				{
					short mask = waitConditions[index][offset + 4];
					if ( waitConditions[index][offset + 5] == 1 )
					{
						if ( ( flagBits[waitConditions[index][offset + 3]][1] & mask ) != mask )
						{
							met = 0;
						}
					}
					else if ( ( flagBits[waitConditions[index][offset + 3]][0] & mask ) != mask )
					{
						met = 0;
					}
					offset += 3;
				}
				if ( met != 0 )
				{
					short target = waitConditions[index][2];
					short kind = waitConditions[index][1];
					wakeTargets[wakeHead] = target;
					wakeKinds[wakeHead] = kind;
					wakeHead = wakeHead + 1 & 0xf;
					if ( waitConditions[index][1] == 1 )
					{
						int pos = 0;
						for ( int k = 0; k < waitConditions[index][0]; k++ )
						{
							flagBits[waitConditions[index][pos + 3]][waitConditions[index][pos + 5]] &= ~waitConditions[index][pos + 4];
							pos += 3;
						}
					}
					else
					{
						waitConditions[index][0] = 0;
					}
				}
			}
		}
	}

	// Jumps or calls to the first queued wake target
	private static void resumeWaitingScripts() {

		// Scans from wakeHead, the oldest position, and handles a single entry per call. Kind 1
		// calls the target, saving the address and wait mode so op 103 resumes the interrupted
		// wait. Other kinds jump, abandoning it.
		int slot = wakeHead;
		for (int index = 0; index < 16; index++) {
			if (wakeTargets[slot] != -1) {
				if (wakeKinds[slot] == 1) {
					waitStack[stackDepth] = waitMode;
					waitMode = 0;
					callStack[stackDepth] = scriptPc;
					stackDepth++;
					scriptPc = (short) wakeTargets[slot];
				} else {
					waitMode = 0;
					scriptPc = (short) wakeTargets[slot];
				}
				wakeTargets[slot] = -1;
				return;
			}
			slot = slot + 1 & 0xf;
		}
	}
	
	// Sine of a 0-255 angle from the quarter-wave table
	static int sinFixed(int angle) {
		// Reads the 64-entry quarter wave in GameScreen.tileTable, mirrored and negated for the
		// other quarters. Angle 64 reads tileTable[63].
		int index;
		
		if ((index = angle & 255) < 64) {
			return GameScreen.tileTable[index];
		} else if (index < 128) {
			return GameScreen.tileTable[127 - index];
		} else if (index < 192) {
			return -GameScreen.tileTable[index - 128];
		} else {
			return -GameScreen.tileTable[255 - index];
		}
	}
	
	/**
	 * Cosine is the sine of angle + 192, which is angle - 64 wrapped to 0-255.
	 */
	static int cosFixed(int angle) {
		return sinFixed((short) (angle + 192));
	}
	
	// Angle (0-255) of a direction vector
	private static int angleOf(int dx, int dy) {
		// Works in 2048 units per turn. Each octant has a base of 256 steps plus an offset from
		// the ratio of the smaller component to the larger (0-256), a linear approximation of the
		// arctangent, and the sum is divided by 8. 0 points toward negative y, 64 toward positive
		// x, 128 toward positive y. Example: (10, -10) gives 256 and so returns 32.
		int x = dx;
		int y = dy;
		int absY = Math.abs(dy);
		int absX = Math.abs(dx);
		if (y == 0 && x == 0) {
			return 0;
		}
		int base;
		int offset;
		if (y < 0) {
			if (x > 0) {
				
				if (absY < absX) {
					base = 256;
					offset = 256 - ratioOf(absY, absX);
				} else {
					base = 0;
					offset = ratioOf(absX, absY);
				}
				
			} else if (absY < absX) {
				base = 1536;
				offset = ratioOf(absY, absX);
			} else {
				base = 1792;
				offset = 256 - ratioOf(absX, absY);
			}
		} else if (x > 0) {
			if (absY < absX) {
				base = 512;
				offset = ratioOf(absY, absX);
			} else {
				base = 768;
				offset = 256 - ratioOf(absX, absY);
			}
		} else if (absY < absX) {
			base = 1280;
			offset = 256 - ratioOf(absY, absX);
		} else {
			base = 1024;
			offset = ratioOf(absX, absY);
		}
		
		int sum;
		int scaled;
		int result;
		return (result = ((scaled = ((sum = offset + base) << 5)) >> 8)) & 255;
	}

	/**
	 * Computes numerator * 256 / divisor in long arithmetic, treating a 0 divisor as 1. For
	 * example, (3, 4) gives 192.
	 */
	private static int ratioOf(int numerator, int divisor) {
		long num = numerator;
		
		if (divisor == 0) {
			divisor = 1;
		}
		
		long shifted;
		long quotient;
		return (int) (quotient = (shifted = num << 8) / divisor);
	}
	
	/**
	 * Reads the level's entry of maps.dat: two skipped bytes, then the base layer and the overlay
	 * layer row by row into [column][row], each byte run-length decoded. Then it reads 128 tile
	 * flag bytes from the tileset's entry of tiledata.dat.
	 */
	static void loadMapAndTiles()
	{
		mapColumns = GameScreen.frameTable[GameScreen.selectedIndex][5];
		mapRows = GameScreen.frameTable[GameScreen.selectedIndex][6];
		mapFixedWidth = GameScreen.frameTable[GameScreen.selectedIndex][7] << 12;
		mapFixedHeight = GameScreen.frameTable[GameScreen.selectedIndex][8] << 12;
		mapPixelWidth = GameScreen.frameTable[GameScreen.selectedIndex][7] << 4;
		mapPixelHeight = GameScreen.frameTable[GameScreen.selectedIndex][8] << 4;
		openResource( "/maps.dat", GameScreen.frameTable[GameScreen.selectedIndex][0] );
		for ( int index = 0; index < 2; index++ )
		{
			readPacked( 0 );
		}
		for ( int row = 0; row < mapRows; row++ )
		{
			for ( int column = 0; column < mapColumns; column++ )
			{
				tileMap[column][row] = (byte) readPacked( 0 );
			}
		}
		for ( int row = 0; row < mapRows; row++ )
		{
			for ( int column = 0; column < mapColumns; column++ )
			{
				overlayMap[column][row] = (byte) readPacked( 0 );
			}
		}
		closeResource();
		openResource( "/tiledata.dat", GameScreen.frameTable[GameScreen.selectedIndex][2] );
		for ( int index = 0; index < 128; index++ )
		{
			tileFlags[index] = (byte) readPacked( 0 );
		}
		closeResource();
	}
	
	/**
	 * Marks every point unused so steerPath finds a terminator. Then, for each path, it reads a
	 * base x, y, a count, and points as 16-bit offsets from the base plus a flag byte.
	 */
	static void loadPaths() {
		for (int index = 0; index < 16; index++) {
			for (int point = 0; point < 24; point++) {
				pathPoints[index][point][0] = -1;
			}
		}
		openResource("/paths.dat", GameScreen.frameTable[GameScreen.selectedIndex][1]);
		pathCount = readShort(0);
		for (int index = 0; index < pathCount; index++) {
			int baseX = readShort(0);
			int baseY = readShort(0);
			pathLengths[index] = (byte) readShort(0);
			for (int point = 0; point < pathLengths[index]; point++) {
				pathPoints[index][point][0] = (short) (readShort(0) + baseX);
				pathPoints[index][point][1] = (short) (readShort(0) + baseY);
				pathPoints[index][point][2] = (short) readPacked(0);
			}
		}
		closeResource();
	}
	
	/**
	 * Reads four unsigned bytes per node and scales the centre by 4, then reads the next-hop
	 * matrix of nodeCount squared bytes.
	 */
	static void loadNodes()
	{
		openResource( "/nodes.dat", GameScreen.frameTable[GameScreen.selectedIndex][1] );
		nodeCount = readPacked( 0 );
		for ( int index = 0; index < nodeCount; index++ )
		{
			for ( int field = 0; field < 4; field++ )
			{
				nodes[index][field] = (byte) readPacked( 0 );
				if ( nodes[index][field] < 0 )
				{
					nodes[index][field] = (short) ( 256 + nodes[index][field] );
				}
			}
			for ( int field = 0; field < 2; field++ )
			{
				nodes[index][field] <<= 2;
			}
		}
		for ( int row = 0; row < nodeCount; row++ )
		{
			for ( int column = 0; column < nodeCount; column++ )
			{
				nodeLinks[row][column] = (byte) readPacked( 0 );
			}
		}
		closeResource();
	}
	
	/**
	 * Returns the first node, in index order, whose rectangle contains the pixel point, or -1.
	 */
	private static int nodeAt( int x, int y )
	{
		for ( int index = 0; index < nodeCount; index++ )
		{
			if ( insideNode( x, y, index ) )
			{
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * Inclusive test: x within centre ± half width and y within centre ± half height.
	 */
	private static boolean insideNode( int x, int y, int index )
	{
		short left = nodes[index][0];
		short top = nodes[index][1];
		short halfW = nodes[index][2];
		short halfH = nodes[index][3];
		if ( x >= left - halfW && x <= left + halfW )
		{
			if ( y >= top - halfH && y <= top + halfH )
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	// Opens a packed resource file and seeks to the entry with the given index
	private static void openResource( String name, int index )
	{
		// Resets stream 0's run state, reopens the file, then reads a little-endian 32-bit
		// absolute offset from header slot index and skips forward to it. Example: index 2 skips 8
		// bytes, reads 100, then skips 100 - 8 - 4 = 88.
		runCount[0] = 0;
		runValue[0] = 0;
		try
		{
			if ( resourceStream != null )
			{
				resourceStream.close();
			}
		}
		catch ( Exception e1 )
		{
		}
		resourceStream = null;
		try
		{
			resourceStream = midlet.getClass().getResourceAsStream( name );
			dataStream = new DataInputStream( resourceStream );
			int offset = index << 2;
			dataStream.skip( offset );
			int read, b1, b2, end;
			end = ( b2 = ( b1 = ( read = dataStream.read() ) | dataStream.read() << 8 ) | dataStream.read() << 16 )
					| dataStream.read() << 24;
			dataStream.skip( end - offset - 4 );
		}
		catch ( Exception e1 )
		{
		}
	}
	
	/**
	 * Closes the data stream and the raw stream, ignoring errors, and sets both to null.
	 */
	private static void closeResource()
	{
		try
		{
			if ( dataStream != null )
			{
				dataStream.close();
			}
		}
		catch ( Throwable e1 )
		{
		}
		dataStream = null;
		try
		{
			if ( resourceStream != null )
			{
				resourceStream.close();
			}
		}
		catch ( Throwable e1 )
		{
		}
		resourceStream = null;
	}
	
	/**
	 * Big-endian 16-bit value, 0 to 65535, built from two run-length decoded bytes.
	 */
	private static int readShort(int stream)
	{
		int high;
		return (high = readPacked(0)) << 8 | readPacked(0);
	}
	
	// Run-length decoder: headers of 128 and above repeat one byte, others copy literal bytes
	private static int readPacked(int stream) {
		// Example: header 130 followed by 7 yields 7 five times (130 - 128 + 3). Header 2 yields
		// the next 3 raw bytes.
		if (runCount[stream] == 0) {
			int header;
			if ((header = readRawByte(stream)) >= 128) {
				runCount[stream] = header - 128 + 3;
				runValue[stream] = readRawByte(stream);
			} else {
				runCount[stream] = -header - 1;
			}
		}
		if (runCount[stream] > 0) {
			runCount[stream]--;
			return runValue[stream];
		} else {
			runCount[stream]++;
			return readRawByte(stream);
		}
	}

	/**
	 * Returns bytes as 0-255. Stream 0 reads the open file while dataStream is set; other streams
	 * read their in-memory buffer.
	 */
	private static int readRawByte( int stream )
	{
		int value = 0;
		if ( stream == 0 && dataStream != null )
		{
			try
			{
				value = dataStream.read();
			}
			catch ( Exception e1 )
			{
			}
		}
		else
		{
			value = streamBuffers[stream][streamPos[stream]];
			streamPos[stream]++;
		}
		if ( value < 0 )
		{
			return value + 256;
		}
		return value;
	}
	
	/**
	 * Swaps the two bytes of a script word stored low byte first, so 0x3412 becomes 0x1234.
	 */
	private static short swapShortBytes(short value)
	{
		return (short) ((value >> 8 & 0xff) + (value << 8 & 65280));
	}
}
