/*
 * Tracks key input as a bit mask, paints the game with two soft-key icons along the bottom edge,
 * and drives the per-frame update. Key events set and clear bits in keyState. Once per frame,
 * updateKeyState copies that mask into Game fields, works out which bits were newly pressed, and
 * flags a double tap with bit 16777216. render places the icons from iconTimer, which showIcons
 * sets.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends Localization {

	private Game engine = Game.instance;
	static int width;
	static int height;
	static int halfHeight;
	static int halfWidth;

	GameScreen2() {
		width = 240;
		height = 320;
		halfWidth = width >> 1;
		halfHeight = height >> 1;
	}

	public final void render(Graphics g) {
		// A timer of -1 keeps the icons shown. A timer above 3 holds them at rest until the
		// countdown reaches 3.
		if (iconTimer == -1 || iconTimer > 3) {
			iconY = height - 24;
			if (Game.paused) {
				iconY += 5;
			}
		} else if (iconTimer == 0) {
			iconY = height;
		} else {
			// The icons slide down as the timer falls, with height 320: a timer of 3 gives 300 and
			// a timer of 1 gives 308. At 0 they are hidden.
			iconY = height - 24 + (4 - iconTimer << 2);
		}

		if (iconTimer > 0) {
			iconTimer--;
		}

		Game.paint(g);
		// skipPaint suppresses the icons for a single frame and is reset below.
		if (!skipPaint && iconTimer != 0 && iconY <= height) {
			g.setClip(0, 0, width, height);
			if (leftIcon != -1) {
				Game.drawIcon(g, leftIcon, 2, iconY, 20);
			}

			if (rightIcon != -1) {
				Game.drawIcon(g, rightIcon, width - 2, iconY, 24);
			}
		}

		skipPaint = false;
	}

	static int keyState = 0;
	private static int lastMappedKey = -1;
	private static int lastDigit = -1;
	private static int lastRawKey = -1;
	private static long lastKeyTime;
	private static int lastKeyMask;
	private static boolean doubleTapped = false;
	static boolean skipPaint = false;
	final void updateKeyState() {
		// stateTimer holds the keys down this frame, and reserved keeps this mask for the next
		// call.
		Game.stateTimer = keyState;
		Game.wasShown = keyState & ~Game.reserved;
		Game.reserved = keyState;
		Game.reserved2 = lastMappedKey;
		// 4190208 is 4096 times 1023, the ten digit bits, so keyCode is set only when a digit was
		// newly pressed.
		if ((Game.wasShown & 4190208) != 0) {
			Game.keyCode = lastDigit;
		} else {
			Game.keyCode = -1;
		}

		int newKeys = Game.wasShown;
		if (newKeys != 0) {
			// the same keys pressed again within 400 ms count as a double tap
			if (newKeys == lastKeyMask && System.currentTimeMillis() - lastKeyTime < 400L) {
				Game.wasShown |= 16777216;
				doubleTapped = true;
			} else {
				lastKeyMask = newKeys;
			}

			lastKeyTime = System.currentTimeMillis();
		}

		// While the double-tapped keys stay held, the double-tap bit stays set in the held mask.
		if (doubleTapped && Game.stateTimer == lastKeyMask) {
			Game.stateTimer |= 16777216;
		} else {
			doubleTapped = false;
		}
	}

	static void resetKeys() {
		keyState = 0;
		lastMappedKey = -1;
	}

	private static int[] keypadMap = new int[]{-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};

	final void onSoftKeyPressed(boolean isLeft) {
		if (isLeft) {
			keyState |= 1024;
		} else {
			keyState |= 512;
		}

	}

	final void onSoftKeyReleased(boolean isLeft) {
		if (isLeft) {
			keyState &= -1025;
		} else {
			keyState &= -513;
		}

	}

	protected final void onKeyPressed(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			// Each digit gets its own bit. For example, '5' (code 53) sets 4096<<5, which is
			// 131072.
			keyState |= 4096 << keyCode - 48;
			lastMappedKey = keypadMap[keyCode - 48];
			lastDigit = keyCode - 48;
		} else {
			lastDigit = -1;
			switch (keyCode) {
				case -8:
					keyState |= 1024;
					break;
				case -5:
					keyState |= 2048;
					break;
				case 35:
					keyState |= 4194304;
					break;
				case 42:
					keyState |= 8388608;
					break;
				default:
					// Each direction press clears its opposite direction's bit, so at most one of
					// each opposing pair stays set.
					switch (keyToButton(keyCode)) {
						case 1:
							keyState &= -9;
							keyState |= 4;
							break;
						case 2:
							keyState &= -3;
							keyState |= 1;
						case 3:
						case 4:
						default:
							break;
						case 5:
							keyState &= -2;
							keyState |= 2;
							break;
						case 6:
							keyState &= -5;
							keyState |= 8;
					}
			}
		}

	}

	protected final void onKeyReleased(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			keyState &= ~(4096 << keyCode - 48);
			lastMappedKey = -1;
			lastDigit = -1;
		} else {
			switch (keyCode) {
				case -8:
					keyState &= -1025;
					break;
				case -5:
					keyState &= -2049;
					break;
				case 35:
					keyState &= -4194305;
					break;
				case 42:
					keyState &= -8388609;
					break;
				default:
					switch (keyToButton(keyCode)) {
						case 1:
							keyState &= -5;
							break;
						case 2:
							keyState &= -2;
							break;
						case 3:
						case 4:
						default:
							break;
						case 5:
							keyState &= -3;
							break;
						case 6:
							keyState &= -9;
					}
			}
		}

	}

	static int leftIcon = -1;
	static int rightIcon = -1;
	static int iconTimer = 0;
	static int iconY = 0;

	/**
	 * A duration of -1 shows the icons until showIcons is called again.
	 */
	final void showIcons(int leftKey, int rightKey, int duration) {
		leftIcon = leftKey;
		rightIcon = rightKey;
		iconTimer = duration;
		Game.needsRedraw = true;
	}

	protected final void onPause() {
		Game.pauseGame();
	}

	protected final void onResume() {
		Game.clearPending();
	}

	public final void update() {
		// A state of -1 stops updates, and a state of 0 runs init before the first update.
		if (Game.state != -1) {
			if (Game.state == 0) {
				Game.instance.init();
			}

			Game.update();
		}
	}
}
