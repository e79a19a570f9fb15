/*
 * Runs a menu and text-screen state machine on static fields. open(mode, hint) resets selection,
 * scroll and soft labels, then fills the item list or lays out wrapped localized text. update() is
 * called each tick: it reads the key bit sets in Game.resumePending and Game.pauseCount, moves the
 * selection or scroll, and switches modes through open. paint() draws the current mode either
 * through Level or through drawBody and drawCredits, which read the text cached in the three slots
 * of textData, textWidths and textFonts. The constructor must run before open, and graphics must
 * be set before painting.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState {

	public static Game gameCanvas;
	public static Graphics graphics;

	public static int screenHeight;
	public static int screenWidth;
	public static int centerX;

	public static int topY;
	/**
	 * Ids of the current menu entries; addItem fills it up to 16, and open searches it for a
	 * non-negative hint to set selected.
	 */
	public static int[] itemIds;
	public static int titleId;
	public static int labelId;
	public static int labelWidth;
	public static int itemCount;
	/**
	 * Current screen number set by open; update and paint switch on it, and values without a case
	 * go to Level.
	 */
	public static int mode;
	public static int selected;
	/**
	 * Counts ticks while certain held-key bits in Game.pauseCount stay set, so key repeat starts
	 * only after 12 ticks of continuous holding.
	 */
	public static int tickCount;
	/**
	 * Scroll offset in pixels; scrollBy keeps it within 0..scrollMax, while modes 3 and 4 advance
	 * it past scrollMax to run text upward.
	 */
	public static int scrollPos;
	public static int scrollMax;
	public static int listY;
	public static int idle;
	public static long lastTime;
	public static boolean enabled;
	/**
	 * Three text slots, indexed by the first argument of loadTextBytes and loadLabel: the encoded
	 * bytes, the wrapped block height in pixels, and the font index used to draw them.
	 */
	public static byte[][] textData = new byte[3][];
	public static int[] textWidths = new int[3];
	public static int[] textFonts = new int[3];
	/**
	 * Text viewport set by setViewport; layoutText wraps to viewW and subtracts viewH, so this
	 * must be set before open lays out text.
	 */
	public static int viewX;
	public static int viewY;
	public static int viewW;
	public static int viewH;

	static {
		// letters on the phone keypad keys
		String[] keyLetters = { "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
	}
	
	/**
	 * Copies screen metrics from KeyStateScreen into the static fields and allocates itemIds, so
	 * it must run before any layout or drawing.
	 */
	public GameState(Game gameCanvas2) {
		gameCanvas = gameCanvas2;
		screenWidth = KeyStateScreen.screenWidth2;
		screenHeight = KeyStateScreen.screenHeight2;
		centerX = KeyStateScreen.halfWidth;
		topY = KeyStateScreen.halfHeight;
		itemIds = new int[16];
	}

	public static void resetClip() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void update() {
		tickCount++;
		// Resets the repeat counter when none of the held direction bits are set, so repeat timing
		// restarts with each new press.
		if ((Game.pauseCount & 0x10400c) == 0) {
			tickCount = 0;
		}
		if (idle == 0) {
			// key repeat while a direction is held
			if (tickCount >= 12) {
				// After 12 held ticks, the held bits are re-raised in Game.resumePending as if
				// pressed again, which gives one repeated step every 12 ticks.
				if ((Game.pauseCount & 0x4004) != 0) {
					Game.resumePending |= 4;
				}
				if ((Game.pauseCount & 0x100008) != 0) {
					Game.resumePending |= 8;
				}
				tickCount = 0;
			}
			// Moves the selection without wrapping: bits in the first mask step up, bits in the
			// second step down, and the index is clamped at both ends.
			moveSelection(16388, 1048584, false);
		}
		switch (mode) {
		case 0:
			Level.updateInputState();
			if ((Game.resumePending & 0x20a00) != 0) {
				// Saves the chosen enabled language into saveData[1], then opens mode 1 with hint
				// 8 + saveData[0]; that matches item ids 8 and 9, so a saved 0 highlights the
				// first entry.
				Game.setLanguage(Game.enabledIndices[selected]);
				Game.saveData[1] = Game.enabledIndices[selected];
				Game.saveSettings();
				open(1, 8 + Game.saveData[0]);
			}
			if ((Game.resumePending & 0x400) != 0) {
				// Back leads to mode 9, which times out; lastTime starts its 5 second count.
				lastTime = System.currentTimeMillis();
				open(9, -1);
				return;
			}
			break;
		case 1:
			Level.updateInputState();
			if ((Game.resumePending & 0x20a00) != 0) {
				// Stores the chosen index, 0 or 1, as saveData[0]; applySelection reads it.
				Game.saveData[0] = selected;
				Game.saveSettings();
				applySelection();
				open(2, -1);
			}
			if (Game.enabledCount > 1
					&& (Game.resumePending & 0x400) != 0) {
				if (Game.enabledCount == 1) {
					lastTime = System.currentTimeMillis();
					open(9, -1);
					return;
				} else {
					// The negative hint makes open select an index directly: the index whose
					// language id is saveData[1].
					int index = 0;
					for (int i = 0; i < Game.enabledCount; i++) {
						if (Game.enabledIndices[i] == Game.saveData[1]) {
							index = i;
						}
					}
					open(0, -index - 1);
					return;
				}
			}
			break;
		case 3:
			// Text auto-scrolls 4 pixels per tick; once it has run scrollMax plus twice the view
			// height, or on confirm, the screen moves to mode 4.
			scrollPos += 4;
			if ((Game.resumePending & 0x400) != 0) {
				open(2, 19);
			}
			if ((Game.resumePending & 0x20a00) == 0
					&& scrollPos < scrollMax + (viewH << 1)) {
				break;
			}
			open(4, 0);
			return;
		case 4:
			scrollPos += 4;
			if ((Game.resumePending & 0x400) == 0
					&& scrollPos < scrollMax + (viewH << 1)) {
				break;
			}
			open(2, 19);
			return;
		case 5:
			// Scrolls 4 pixels per tick while keys are held; confirm sets Game.urlPending and
			// shuts the canvas down.
			scrollBy(4, false, 16388, 1048584);
			if ((Game.resumePending & 0x20a00) != 0) {
				Game.urlPending = true;
				Game.stopAllSound();
				gameCanvas.shutdown();
			}
			if ((Game.resumePending & 0x400) != 0) {
				open(2, 45);
				return;
			}
			break;
		case 6:
			// Closes 5 seconds after lastTime; open(6) does not set it, so callers set it first,
			// as mode 8 does.
			if (System.currentTimeMillis() - lastTime > 5000L) {
				gameCanvas.shutdown();
			}
			if ((Game.resumePending & 0x20a00) != 0
					&& Game.exitEnabled && Game.label == null) {
				Game.urlPending = true;
				gameCanvas.shutdown();
			}
			if ((Game.resumePending & 0x400) != 0
					&& Game.label == null) {
				gameCanvas.shutdown();
				return;
			}
			break;
		case 7:
			scrollBy(4, false, 16388, 1048584);
			// With nothing to scroll, the screen moves to mode 9 after 5 seconds; longer text
			// waits for a key.
			if (scrollMax == 0
					&& System.currentTimeMillis() - lastTime > 5000L) {
				open(9, -1);
			}
			if ((Game.resumePending & 0x20a00) != 0
					&& Game.exitEnabled) {
				Game.urlPending = true;
				gameCanvas.shutdown();
			}
			if ((Game.resumePending & 0x400) != 0) {
				open(9, -1);
				return;
			}
			break;
		case 8:
			Level.updateInputState();
			if ((Game.resumePending & 0x20a00) != 0) {
				// Item 0 restarts sound effect 0 and opens mode 2 at entry 20; any other item
				// leaves through mode 7, 6 or 9, depending on Game.fullVersion and
				// Game.exitEnabled.
				if (selected == 0) {
					Game.playingSfx = -1;
					Game.startSfx(0);
					open(2, 20);
				} else {
					lastTime = System.currentTimeMillis();
					if (Game.fullVersion) {
						open(7, -1);
					} else if (Game.exitEnabled) {
						open(6, 45);
					} else {
						open(9, -1);
					}
				}
			}
			if ((Game.resumePending & 0x400) != 0) {
				Game.playingSfx = -1;
				Game.startSfx(0);
				open(2, 20);
				return;
			}
			break;
		case 9:
			// Waits out 5 seconds from lastTime, then shuts down; any exception is swallowed, so
			// the tick simply ends.
			try {
				if (System.currentTimeMillis() - lastTime > 5000L && gameCanvas != null) {
					gameCanvas.shutdown();
				}
				return;
			} catch (Exception exception) {
				return;
			}
		default:
			// Modes without a case here, such as 2, are driven by Level.
			Level.handleInput();
			break;
		}
	}

	public static void paint() {
		// While Game.trackingEnabled is set, text 11 is drawn over the background instead of the
		// mode. The flag is then cleared and a frame skip is requested, so this happens for a
		// single frame.
		if (Game.trackingEnabled) {
			Level.drawBackground();
			Game.drawText(Game.fonts[1], graphics, 11, centerX,
					135, 17);
			Game.trackingEnabled = false;
			KeyStateScreen.skipFrame = true;
			Game.updateTimestamp();
			return;
		}
		switch (mode) {
		case 3:
		case 4:
			// Modes 3 and 4 draw text that runs upward on its own; modes 5 and 7 draw
			// user-scrolled text with a scrollbar.
			drawBody(false);
			Level.drawSprites();
			return;
		case 5:
			drawBody(true);
			Level.drawSprites();
			return;
		case 6:
			drawCredits();
			return;
		case 7:
			drawBody(true);
			Level.drawSprites();
			return;
		case 9:
			drawCredits();
			return;
		default:
			Level.renderState();
			return;
		}
	}

	/**
	 * Applies at most one step per direction per call, and both masks may fire in one call. With
	 * wrap set the index wraps, so stepping up from 0 gives itemCount - 1; without it, the index
	 * stops at the ends.
	 */
	private static void moveSelection(int upMask, int downMask, boolean wrap) {
		if ((Game.resumePending & upMask) != 0) {
			selected--;
			if (selected < 0) {
				if (wrap) {
					selected = itemCount - 1;
				} else {
					selected = 0;
				}
			}
		}
		if ((Game.resumePending & downMask) != 0) {
			selected++;
			if (selected == itemCount) {
				if (wrap) {
					selected = 0;
					return;
				}
				selected = itemCount - 1;
			}
		}
	}

	/**
	 * Switches to mode targetState and rebuilds its state. A negative targetId selects index
	 * -targetId - 1, else the item with that id: open(1, 9) adds ids 8 and 9 and selects index 1.
	 * Title, label, items, scroll and soft labels are cleared first so nothing from the previous
	 * mode carries over.
	 */
	public static void open(int targetState, int targetId) {
		itemCount = 0;
		mode = targetState;
		if (targetId < 0) {
			selected = -targetId - 1;
		} else {
			selected = 0;
		}
		titleId = -1;
		labelId = -1;
		tickCount = 0;
		itemCount = 0;
		listY = 9876;
		idle = 0;
		Game.screen.setSoftLabels(-1, -1, 0);
		resetScroll();
		switch (targetState) {
		case 0:
			// With a single language there is nothing to choose, so it is applied and saved and
			// the sound menu opens directly; after that call returns, the steps below run again on
			// the state it left.
			if (Game.enabledCount == 1) {
				Game.setLanguage(Game.enabledIndices[0]);
				Game.saveData[1] = Game.enabledIndices[0];
				Game.saveSettings();
				open(1, 8 + Game.saveData[0]);
				break;
			}
			// Every language entry has id 0, so these entries are chosen by index, not by id.
			for (int i = 0; i < Game.enabledCount; i++) {
				addItem(0);
			}
			Game.screen.setSoftLabels(1, 2, -1);
			break;
		case 1:
			labelId = 22;
			addItem(8);
			addItem(9);
			if (Game.enabledCount <= 1)
				Game.screen.setSoftLabels(1, -1, -1);
			else
				Game.screen.setSoftLabels(1, 3, -1);
			break;
		case 3:
			titleId = 19;
			layoutText(31);
			// Adds four lines of font 3 to the range, leaving room for the extra lines drawBody
			// places below the text in mode 3.
			scrollMax += Game.fonts[3].getHeight() << 2;
			Game.screen.setSoftLabels(36, 3, -1);
			break;
		case 4:
			titleId = 36;
			layoutText(199);
			Game.screen.setSoftLabels(-1, 3, -1);
			break;
		case 5:
			if (Game.fullVersion) {
				titleId = 44;
				Game.screen.setSoftLabels(7, 3, -1);
				layoutText(29);
			} else {
				titleId = 45;
				Game.screen.setSoftLabels(9, 8, -1);
				layoutText(28);
			}
			break;
		case 6:
			Game.stopSfx();
			// Image 0, used by drawCredits, is loaded only when absent, and all 42 slots are
			// unloaded first to free memory.
			if (Game.images[0] == null) {
				for (int i = 0; i < 42; i++)
					Game.unloadGfx(i);

				Game.loadGfx(0);
			}
			if (Game.exitEnabled) {
				if (Game.fullVersion)
					Game.screen.setSoftLabels(7, 2, -1);
				else if (Game.label == null)
					Game.screen.setSoftLabels(45, 2, -1);
				else
					Game.screen.setSoftLabels(-1, -1, -1);
			} else {
				Game.screen.setSoftLabels(-1, 2, -1);
			}
			break;
		case 7:
			Game.stopSfx();
			lastTime = System.currentTimeMillis();
			if (Game.exitEnabled)
				Game.screen.setSoftLabels(7, 2, -1);
			else
				Game.screen.setSoftLabels(-1, 2, -1);
			// Text 30 is shown when Game.url is null; otherwise text 29 is shown.
			if (Game.url == null) {
				layoutText(30);
				break;
			}
			layoutText(29);
			break;
		case 8:
			labelId = 25;
			addItem(8);
			addItem(9);
			Game.screen.setSoftLabels(1, 3, -1);
			break;
		case 9:
			// Frees every graphics slot and all sound, and requests garbage collection, before
			// reloading image 0 for the closing screen.
			for (int i = 0; i < 42; i++) {
				Game.unloadGfx(i);
			}
			Game.stopAllSound();
			System.gc();
			Game.loadGfx(0);
			Game.updateTimestamp();
			lastTime = System.currentTimeMillis();
			break;
		default:
			Level.buildSprites();
			break;
		}
		// If no id matches the hint, selected stays 0.
		if (targetId >= 0) {
			for (int i = 0; i < itemCount; i++){
				if (itemIds[i] == targetId) {
					selected = i;
					break;
				}
			}	
		}
		// Keeps selected in range; with no items it becomes -1.
		if (selected >= itemCount) {
			selected = itemCount - 1;
		}
		if (labelId != -1) {
			// The label goes into text slot 0 in font 1, wrapped to the screen width minus 20;
			// labelWidth receives its height in pixels.
			labelWidth = loadTextBytes(0, labelId, 1, Game.screenWidth - 20);
		}
	}

	private static void drawCredits() {
		graphics.setColor(0xffffff);
		resetClip();
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		Game.fonts[0].setColor(0x734f3d, 0xffffff, 0);
		Sprite.drawSprite(graphics, Game.images[0], centerX,
				topY - 30 + 30, 1536);
		drawLabel(0, "(C)2009 Sample Studio, Inc.", 0, screenWidth,
				centerX, 3, 17);
		Game.fonts[0].drawString(graphics, "www.samplestudio.example", centerX,
				KeyStateScreen.labelY - 2, 33);
	}

	public static void addItem(int entry) {
		// Items beyond 16 are dropped, matching the size of itemIds.
		if (itemCount == 16) {
			return;
		} else {
			itemIds[itemCount] = entry;
			itemCount++;
			return;
		}
	}

	private static void resetScroll() {
		scrollPos = 0;
		scrollMax = 0;
	}

	/**
	 * With useResume set, reacts to fresh presses in Game.resumePending; otherwise to keys held
	 * in Game.pauseCount. The result is clamped: with scrollMax 10, scrollPos 8 plus 4 gives 10.
	 */
	public static void scrollBy(int step, boolean useResume, int upMask, int downMask) {
		if (useResume) {
			if ((Game.resumePending & upMask) != 0) {
				scrollPos -= step;
			}
			if ((Game.resumePending & downMask) != 0) {
				scrollPos += step;
			}

		} else {
			if ((Game.pauseCount & upMask) != 0) {
				scrollPos -= step;
			}
			if ((Game.pauseCount & downMask) != 0) {
				scrollPos += step;

			}
		}
		if (scrollPos < 0) {
			scrollPos = 0;
		}
		if (scrollPos > scrollMax) {
			scrollPos = scrollMax;
		}
	}

	/**
	 * Stores the text viewport only; no text is loaded here.
	 */
	public static void setViewport(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewW = w;
		viewH = h;
	}

	/**
	 * Lays out text textId in slot 0 with font 3 at the view width.
	 */
	public static void layoutText(int textId) {
		setScrollMax(textId, 3, viewW, viewH);
	}

	public static void setScrollMax(int textId, int fontIndex, int maxWidth, int extraHeight) {
		// The range is the wrapped height minus the view height: 12 lines of 15 pixels (180) in a
		// 120 pixel view give 60. Text that fits gives 0.
		scrollMax = loadTextBytes(0, textId, fontIndex, maxWidth) - extraHeight;
		if (scrollMax < 0) {
			scrollMax = 0;
		}
		scrollPos = 0;
	}

	public static void drawBody(boolean lineMode) {
		Level.drawBackground();
		drawTitle();
		// Clips to the view rows so that scrolled text cannot draw over the title.
		graphics.setClip(0, viewY, screenWidth, viewH);
		if (lineMode) {
			drawTextPart(0, viewX, viewY, screenWidth, viewH, scrollPos, 20);
			if (scrollMax > 0) {
				drawScrollbar(screenWidth - 8, viewY, viewH, false);
			}
			return;
		} else {
			// y starts at the bottom edge of the view and rises as scrollPos grows. It then steps
			// past the text block and three blank lines to place the vendor, name and version
			// lines.
			int y = viewY + viewH - scrollPos;
			drawTextPart(0, centerX, viewY, screenWidth, viewH,
					scrollPos - viewH, 17);
			if (mode == 3) {
				y += textWidths[0];
				y += Game.fonts[3].getHeight() * 3;
				drawLabel(1, Game.vendorName, 3, viewW, centerX, y, 17);
				y += textWidths[1];
				Game.fonts[3].drawString(graphics, Game.gameName, centerX, y,
						17);
				y += Game.fonts[3].getHeight();
				Game.fonts[3].drawString(graphics, Game.versionText, centerX,
						y, 17);
				if (Game.fullVersion) {
					y += Game.fonts[3].getHeight();
					Game.fonts[3].drawString(graphics, "DEMO", centerX, y, 17);
				}
			}
			return;
		}
	}

	public static void drawTitle() {
		if (titleId != -1) {
			// A non-null Game.label replaces titles 44 and 45, which are the ones mode 5 sets.
			if (Game.label != null
					&& (titleId == 45 || titleId == 44)) {
				Game.fonts[1].drawString(graphics, Game.label, Game.drawX,
						4, 17);
			} else {
				Game.drawTextAligned(Game.fonts[1], graphics, titleId,
						Game.drawX, 4, 198, 17);
			}
			if (Game.fullVersion && titleId == 14) {
				Game.drawText(Game.fonts[1], graphics, 13, viewW
						+ viewX, viewY, 24);
			}
		}
	}

	/**
	 * Thumb length is height squared over total content height: height 100 and scrollMax 300 give
	 * 10000 / 400 = 25. Its top moves across the remaining height - barHeight px in proportion to
	 * scrollPos, and the zero check avoids dividing by scrollMax.
	 */
	public static void drawScrollbar(int x, int y, int height, boolean useSprites) {
		int barHeight = (height * height) / (scrollMax + height);
		if (barHeight > height) {
			barHeight = height;
		}
		int barY;
		if (scrollMax == 0) {
			barY = y;
		} else {
			barY = y + ((height - barHeight) * scrollPos) / scrollMax;
		}
		resetClip();
		// With useSprites set and image 5 loaded, a sprite track is drawn; else a plain frame is
		// drawn, white when image 3 exists or useSprites is set, and black otherwise.
		if (useSprites && Game.images[5] != null) {
			graphics.setColor(0x507050);
			graphics.fillRect(x + 1, barY + 1, 4, barHeight);
			for (int i = 0; i < height; i += Game.images[5].getFrameHeight()) {
				Game.images[5].render(graphics, x - 2, y + i, 1, 0);
			}
			Game.images[5].render(graphics, x - 2, y + 6, 0, 4096);
			Game.images[5].render(graphics, x - 2, y + height - 7, 2, 0);
		} else {
			if (Game.images[3] != null || useSprites) {
				graphics.setColor(0xffffff);
			} else {
				graphics.setColor(0);
			}
			graphics.drawRect(x, y - 1, 6, height + 3);
			graphics.fillRect(x + 2, barY + 1, 3, barHeight);
		}
	}

	/**
	 * Loads textId into slot in font fontIndex, wrapped to maxWidth, then draws it at (x, y) with
	 * anchor flags, passing -1 for width and height and no offset.
	 */
	public static void drawTextAt(int slot, int textId, int fontIndex, int maxWidth, int x, int y, int flags) {
		loadTextBytes(slot, textId, fontIndex, maxWidth);
		drawTextPart(slot, x, y, -1, -1, 0, flags);
	}

	private static void drawLabel(int slot, String text, int fontIndex, int maxWidth, int x, int y, int flags) {
		loadLabel(slot, text, fontIndex, maxWidth);
		drawTextPart(slot, x, y, -1, -1, 0, flags);
	}

	/**
	 * Fetches the localized bytes for textId in font fontIndex into slot, wraps them to maxWidth.
	 * The return value is the block height, computed as the wrap result times the font height. The
	 * slot keeps this text until it is reused, and drawTextPart draws from it.
	 */
	private static int loadTextBytes(int slot, int textId, int fontIndex, int maxWidth) {
		textData[slot] = Game.getLocalizedBytes(Game.fonts[fontIndex], textId);
		textWidths[slot] = Game.fonts[fontIndex].wrapText(textData[slot], maxWidth)
				* Game.fonts[fontIndex].getHeight();
		textFonts[slot] = fontIndex;
		return textWidths[slot];
	}

	/**
	 * Same as loadTextBytes, but for a literal string encoded by the font.
	 */
	private static int loadLabel(int slot, String text, int fontIndex, int maxWidth) {
		textData[slot] = Game.fonts[fontIndex].encode(text);
		textWidths[slot] = Game.fonts[fontIndex].wrapText(textData[slot], maxWidth)
				* Game.fonts[fontIndex].getHeight();
		textFonts[slot] = fontIndex;
		return textWidths[slot];
	}

	/**
	 * Draws the slot in the font it was loaded with, so the slot must be loaded first.
	 */
	private static void drawTextPart(int slot, int x, int y, int boxWidth, int boxHeight, int scrollY, int flags) {
		Game.fonts[textFonts[slot]].drawBytes(graphics, textData[slot], x, y, boxWidth,
				boxHeight, scrollY, flags);
	}

	/**
	 * saveData[0] of 0 turns sound off and stops it; any other value turns sound on and starts
	 * effect 0 unless Game.waiting is set.
	 */
	private static void applySelection() {
		if (Game.saveData[0] == 0) {
			Game.setSoundEnabled(false);
			Game.stopAllSound();
		} else {
			Game.setSoundEnabled(true);
			if (!Game.waiting) {
				Game.startSfx(0);
			}
		}
	}

}
