import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen that paints through an off-screen buffer, draws the soft-key labels and tracks the key state bits

public final class KeyStateScreen extends GameResources	{
	public static int 	screenWidth2,
						screenHeight2,
						halfWidth,
						halfHeight;
	
	public static int 	keyBits = 0,
						releasedBits = 0, 
						lastDigitCode = -1,
						lastDigit = -1,
						pendingKey = -1;	
						
	public static long 	lastKeyTime; 							// time of last key
	public static int 	lastKeyMask;			// to check re-press of last keys
	public static boolean repeating = false,  				// for repeating
						skipFrame = false;
	public static int [] digitKeyCodes = { -1, 7, 0, 1, 6, -1, 2, 5, 4, 3 };
	public static int 	leftSoftLabel = -1, 
						rightSoftLabel = -1,
						labelFrames = 0,
						labelY = 0;
	public static Image backBuffer = null;
	
	public Game handler = Game.instance;
	
	public KeyStateScreen()	{
		screenWidth2 = 240;
		screenHeight2 = 320;
		halfWidth = screenWidth2 >> 1;
		halfHeight = screenHeight2 >> 1;
		backBuffer = Image.createImage(screenWidth2, screenHeight2);
	}
	
	
	// paints the game and the soft-key labels into the back buffer, then copies it to the screen
	public final void paint(Graphics g) 	{
		Graphics g2 = backBuffer.getGraphics();
		
		// labels slide in from the bottom edge while labelFrames counts down from 3 to 1
		if (labelFrames == -1 || labelFrames > 3) { labelY = screenHeight2 - 24;
			if (GameWorld.gameState == 2  || rightSoftLabel == 10) { labelY += 5; }
		}
		else if (labelFrames == 0) { labelY = screenHeight2; }
		else { labelY = screenHeight2 - 24 + ((4 - labelFrames) << 2); }
		if (labelFrames > 0) labelFrames--;
		
		Game.paint(g2);
		
		if (!skipFrame && labelFrames != 0 && labelY <= screenHeight2) 			{			// draw labels only if in region of screen and flag has not dropped 
			g2.setClip(0, 0, screenWidth2, screenHeight2);				
			if (leftSoftLabel != -1) 		{ Game.drawLogo(g2, leftSoftLabel,	2, labelY, Graphics.TOP | Graphics.LEFT); }
			if (rightSoftLabel != -1) 		{ Game.drawLogo(g2, rightSoftLabel, screenWidth2 - 2, labelY, Graphics.TOP | Graphics.RIGHT); }
		}	
		skipFrame = false;
		g.drawImage(backBuffer, 0, 0, 0);
	}
	
	public final void setSoftLabels(final int leftSoftLabel, final int rightSoftLabel, final int labelFrames)	{ 
		this.leftSoftLabel = leftSoftLabel;
		this.rightSoftLabel = rightSoftLabel;
		this.labelFrames = labelFrames;
	}
	
	// publishes the current key bits to the game and detects quick re-presses as repeats
	public final void updateKeyState()	{
		Game.keyStates = keyBits;

		// keys pressed since the previous update
		Game.pendingKeyStates2 = keyBits & ~Game.pendingKeyStates1;
		Game.pendingKeyStates1 = keyBits;
		Game.pendingKeyStates3 = lastDigitCode;

		if ((Game.pendingKeyStates2 & 0x3ff000) != 0)  			// a digit key was just pressed
		{
			Game.keyCode = lastDigit;
		}
		else 
		{
			Game.keyCode = -1;
		}
		
		keyBits &= ~releasedBits;
		releasedBits = 0;
		
		if (Game.pendingKeyStates2 != 0) {	// any newly pressed key
			if (Game.pendingKeyStates2 == lastKeyMask && System.currentTimeMillis() - lastKeyTime < 600) {
				Game.pendingKeyStates2 |= 0x1000000; // same keys pressed again quickly: flag as repeat
				repeating = true;
			}
			else lastKeyMask = Game.pendingKeyStates2;
			lastKeyTime = System.currentTimeMillis();
		}
		// keep flagging the repeat while the same keys stay held
		if (repeating && Game.keyStates == lastKeyMask) { Game.keyStates |= 0x1000000; return; }
		repeating = false;
	}
	
	public static void resetKeys()	{
		keyBits = releasedBits = 0;
		lastDigitCode = lastDigit = -1;
	}
	
	public final void setActive(boolean active)	{ if (active) keyBits |= 0x400; else keyBits |= 0x200; }
	public final void setVisible(boolean visible)	{ if (visible) keyBits &= ~0x400; else keyBits &= ~0x200; }
	
	public final void onKeyPressed(int keyCode) 	{ 
		// digit keys 0-9 map to bits 12-21
		if (keyCode >= 48 && keyCode <= 57) 	{ keyBits |= (1 << (keyCode - 48 + 12));
			lastDigitCode = digitKeyCodes[keyCode - 48];
			lastDigit = keyCode - 48;
			return;
		}  
		lastDigit = -1;
		switch (keyCode) {
			case -8:			keyBits |= 0x400; return;
			case -5:			keyBits |= 0x800; return;
			case 35:			keyBits |= 0x400000; return;
			case 42:			keyBits |= 0x800000; return;
			default:
				// game actions: 1 up, 2 left, 5 right, 6 down
				switch (GameResources.keyToAction(keyCode)) {
					case 1:		keyBits &= ~8; keyBits |= 4; return;
					case 2:		keyBits &= ~2; keyBits |= 1; return;
					case 5:		keyBits &= ~1; keyBits |= 2; break;
					case 6:		keyBits &= ~4; keyBits |= 8; return;
					default:	break;
				}
				return;
		}
	}
	
	public final void onKeyReleased(int keyCode) 	{ 
		if (keyCode >= 48 && keyCode <= 57) 	{ keyBits &= ~(1 << (keyCode - 48 + 12));
			lastDigitCode = -1;
			lastDigit = -1;
			return;
		}  
		switch (keyCode) {
			case -8:			keyBits &= ~0x400; return;
			case -5:			keyBits &= ~0x800; return;
			case 35:			keyBits &= ~0x400000; return;
			case 42:			keyBits &= ~0x800000; return;
			default:
				switch (GameResources.keyToAction(keyCode)) {
					case 1:		keyBits &= ~4; return;
					case 2:		keyBits &= ~1; return;
					case 5:		keyBits &= ~2; break;
					case 6:		keyBits &= ~8; return;
					default:	break;
				}
				return;
		}
	}
	
	public final void update()		      { Game.enterTransition(); }
	public final void tick()		      { Game.clearPause(); }
	public final void refresh()		  { 
		if (Game.state == 0) Game.instance.initialize(); 
		Game.update();
	}
	
}
