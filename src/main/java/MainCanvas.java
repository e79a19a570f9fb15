/*
 * Full-screen canvas that drives the game: building it starts a thread whose run loop ticks the
 * shared static game, repaints synchronously and sleeps to keep a frame rate. Key events are
 * forwarded to the game and also recorded in the static bitmasks keysDown, keysPressed,
 * actionKeysDown and digitKeysDown. Soft keys go through pressSoftKey and releaseSoftKey. Until
 * the static game field is set, input and pause handling do nothing and paint draws a loading
 * screen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Runnable {

	public static Thread thread;
	public static boolean
		running = true;

	public static MainCanvas instance = null;


	/**
	 * Creates and shows the canvas only the first time; later calls do nothing while instance is
	 * set.
	 */
	public static void show() {
		if ( instance == null ) {
			instance = new MainCanvas();
			Display.getDisplay( HOALMidlet.midlet ).setCurrent( instance );
		}
	}


	public MainCanvas() {
		setFullScreenMode( true );
		// The thread starts before instance is assigned, but run only reads instance after its
		// loop ends.
		startThread();

		instance = this;
	}


	private void startThread() {
		thread = new Thread( this );
		thread.start();
	}


	/**
	 * Makes run read Game.getFrameInterval once, on the first pass after game becomes non-null.
	 */
	public static boolean
		initPending = true;

	public static long
		frameInterval = 50,
		lastFrameTime = 0;

	public static int
		minFrameDelay = 15;


	public final void run() {
		boolean
			flag = true;

		do {
			try {
					if ( game != null && initPending ) {
						initPending = false;
						frameInterval = Game.getFrameInterval();
					}

				try {
					if ( game != null ) {
						game.tick();
					}

					if ( running ) {
						repaint();

						serviceRepaints();
					}

					long
						time = System.currentTimeMillis(),
						elapsedTime = time - lastFrameTime;

					// Defer execution of the thread if necessary
					try {
						// With frameInterval 50, a frame taking 20 ms sleeps 30; one taking 45 ms
						// gives 5, raised to minFrameDelay 15; a negative elapsed time is capped
						// at 50.
						long
							sleepTime = frameInterval - elapsedTime;

						if ( sleepTime > frameInterval ) {
							sleepTime = frameInterval;
						}

						if ( sleepTime < minFrameDelay ) {
							sleepTime = minFrameDelay;
						}

						if ( sleepTime > 0 ) {
							Thread.sleep( sleepTime );
						}
					}
					catch ( Exception e ) {
						new StringBuffer().append("Exception ").append( e ).toString();
						e.printStackTrace();
					}

					// Taken after the sleep, so the next pass's elapsedTime covers only that
					// frame's tick and paint.
					lastFrameTime = System.currentTimeMillis();
				}
				catch ( Exception e ) {}

				// flag can only turn false: the loop ends once this is no longer the current
				// thread or running is cleared.
				flag &= thread == Thread.currentThread() && running;
			}
			catch ( Exception e ) {}
		} while ( flag );

		// Restart the loop in a new thread while the canvas is still running and no other thread has
		// taken it over
		if ( running && thread == Thread.currentThread() ) {
			instance.startThread();
		}
	}


	public static Game game = null;


	public final void paint( Graphics g ) {
		if ( game == null ) {
			final int
				WIDTH = Game.width,
				HEIGHT = Game.height;

			g.setColor( 0xffffff );
			g.fillRect( 0, 0, WIDTH, HEIGHT );
			g.setColor( 0x000000 );
			g.drawString( "Loading", WIDTH >> 1, HEIGHT >> 1, Graphics.BOTTOM | Graphics.HCENTER );
			return;
		}

		game.paint( g );

		Game.paintOverlay( g );
	}


	public boolean
		altHeld = false;

	/**
	 * Bitmasks of held or newly pressed keys; keysPressed is only ever set in this class, never
	 * cleared here.
	 */
	public static int
		keysDown = 0,
		actionKeysDown = 0,
		digitKeysDown = 0,
		keysPressed = 0;


	public final void keyPressed( int keys ) {
		if ( altHeld && keys == -18 ) {
			altHeld = false;
		}
	
		if ( keys == -17 ) {
			altHeld = true;
		}

		if ( game == null ) {
			return;
		}

		// -6 and -7 are the left and right soft keys
		if ( keys == -6 ) {
			pressSoftKey( false );
			return;
		}

		else if ( keys == -7 ) {
			pressSoftKey( true );
			return;
		}

			// Java masks int shift counts to five bits, so '0' (48) sets bit 16 and '9' (57) sets
			// bit 25.
			if ( keys >= '0' && keys <= '9' )
				digitKeysDown |= 1 << keys;

			game.keyPressed( keys );
			// Bit position comes from Game.getKeyIndex, so the game decides which keys share a
			// bit.
			int keyIndex = 1 << Game.getKeyIndex( keys );
			keysDown |= keyIndex;
			keysPressed |= keyIndex;
			
		}


	public final void keyReleased( int keys ) {
		if ( game == null ) {
			return;
		}

		if ( keys == -6 ) {
			releaseSoftKey( false );
		}

		else if ( keys == -7 ) {
			releaseSoftKey( true );
		}

		else {
		if ( keys >= '0' && keys <= '9' )
			digitKeysDown &= ~( 1 << keys );

		game.keyReleased( keys );
		// Subtracting the bit from Integer.MAX_VALUE builds the mask that clears it.
		keysDown &= Integer.MAX_VALUE - ( 1 << Game.getKeyIndex( keys ) );
		}
		}


	private static void releaseSoftKey( boolean rightSoftKey ) {
		if ( game == null ) {
			return;
		}

		// Left soft key gives 128|8 = 136, right gives 8192|0x10 = 8208; pressSoftKey sets the
		// same bits.
		final int
			softKeyBit = rightSoftKey ? 8192 : 128,
			k = ( rightSoftKey ^ false ) ? softKeyBit | 0x10 : softKeyBit | 8;

		actionKeysDown &= Integer.MAX_VALUE - k;

		game.softKeyReleased( rightSoftKey );
	}

	public final void showNotify() {
		resume();
	}


	public final void hideNotify() {
		pause();
	}
	
	
	public boolean
		paused = false;


	private void resume() {
		paused = false;

		final long
			now = System.currentTimeMillis();

		if ( game == null ) {
			return;
		}
		
		game.resume();
	}


	public final void pause() {
		if ( game == null ) {
			return;
		}

		// Pausing is skipped while GameState.state is 6, leaving paused false.
		if ( GameState.state != 6 ) {
			game.pause();

			paused = true;
		}
	}


	public final void sizeChanged( int w, int h ) {
	}


	public final void pointerPressed( int sx, int sy ) {
		if ( game == null ) {
			return;
		}
	}


	public final void pointerReleased( int sx, int sy ) {
		if ( game == null ) {
			return;
		}
	}


	public final void pointerDragged( int sx, int sy ) {
		if ( game == null ) {
			return;
		}
	}


	private static void pressSoftKey( boolean rightSoftKey  ) {
		if ( game == null ) {
			return;
		}

		game.softKeyPressed( rightSoftKey );

		final int
			softKeyBit = rightSoftKey ? 8192 : 128,
			k = ( rightSoftKey ^ false ) ? softKeyBit | 0x10 : softKeyBit | 8;
			
		// Soft keys set actionKeysDown and keysPressed but never keysDown.
		actionKeysDown |= k;
		keysPressed |= k;
	}
}
