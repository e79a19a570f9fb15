/*
 * Canvas that checks a subscription over HTTP before the app starts. start launches a thread that
 * calls update then repaint while running; update moves the static state from checking (1) to
 * launching (3) or invalid (2). In state 3 it calls mrcMIDlet.instance2.fallback() and ends the
 * loop; in state 2 only keyPressed acts, quitting on exitKey or #. subscriptionUrl must be set
 * before start, since the first update uses it.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SubscriptionCanvas extends Canvas implements Runnable {
	public static Thread 
		thread;


	public boolean
		running = false;


	public final void start() {
		running = true;

		thread = new Thread( this );
		thread.start();
	}


	/**
	 * The loop does not sleep; in state 2 update does nothing, so it keeps repainting until the
	 * app quits.
	 */
	public final void run() {
		while ( running ) {
			update();
			repaint();
		}
	}


	public int
		screenWidth,
		screenHeight;

	// 1 = checking, 2 = invalid, 3 = launching
	public static int
		state					= 1,
		exitKey					= -7;

	public static String
		subscriptionUrl;

	public static boolean
		valid = false;


	private void update() {
		switch ( state ) {
			case 1:
				try {
					// Any exception, including one from a null subscriptionUrl, is swallowed;
					// valid keeps its earlier value, false at first, and state becomes 2.
					valid = checkSubscription( subscriptionUrl );
				}
				catch ( Exception e ) {}

				if ( valid ) {
					state = 3;
				}
				else {
					state = 2;
				}

				break;

			case 3:
				mrcMIDlet.instance2.fallback();
				running = false;

				break;
		}
	}
	
	
	public final void paint( Graphics g ) {
		g.setColor( 0 );
		g.fillRect( 0, 0, screenWidth, screenHeight );

		g.setColor( 0xffffff );

		switch ( state ) {
		case 1:
			g.drawString(  "Validating subscription", screenWidth / 2, screenHeight / 2,  Graphics.BOTTOM | Graphics.HCENTER );

			break;
		case 2:
			g.drawString(  "Invalid subscription", screenWidth / 2, screenHeight / 2 - 20, Graphics.BOTTOM | Graphics.HCENTER );
			g.drawString(  "Please go to your", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER );
			g.drawString(  "account to renew", screenWidth / 2, screenHeight / 2 + 20, Graphics.BOTTOM | Graphics.HCENTER );
			g.drawString(  "#Exit", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT );

			break;
		case 3:
			g.drawString(  "Launching application", screenWidth / 2, screenHeight / 2,  Graphics.BOTTOM | Graphics.HCENTER );
			break;
		}
	}


	public final void keyPressed( int keys ) {
		if ( state == 2 ) {
			if ( keys == exitKey || keys == KEY_POUND ) {
				mrcMIDlet.instance2.quit();
			}
		}
	}


	/**
	 * Sends the URL's query string as a form-encoded POST body and returns true only when the
	 * response body matches the expected text.
	 */
	private static boolean checkSubscription( String url ) throws java.io.IOException {
		
		java.lang.StringBuffer
			request = new java.lang.StringBuffer(),
			result;

		int
			index;

		// Split the query string off the URL and send it as the POST body.
		if ( ( index = url.indexOf( '?' ) ) > -1 ) {
			request.append( url.substring( index + 1 ) );
			url = url.substring( 0, index );
		}

		HttpConnection
			c = (HttpConnection) Connector.open( url );
		
		c.setRequestMethod( HttpConnection.POST );
		c.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
		c.setRequestProperty( "Connection", "close" );
	
		java.io.DataOutputStream
			dos = new java.io.DataOutputStream( c.openOutputStream() );

		// getBytes uses the platform's default character encoding.
		dos.write( request.toString().getBytes() );

		if ( c.getResponseCode() == HttpConnection.HTTP_OK ) {
			result = new java.lang.StringBuffer();

			java.io.DataInputStream
				dis = new java.io.DataInputStream( c.openInputStream() );
				
			long
				len = c.getLength();

			// The response is only read when its length is known.
			if ( len != -1 ) {
				int
					i;

				// Each byte is appended as one char, so the reply is treated as single-byte text.
				for ( i = 0; i < len; i++ ) {
					int
						ch;

					if ( ( ch = dis.read() ) != -1 )
						result.append( (char) ch );
					else {
						while ( ( ch = dis.read() ) != -1 )
							result.append( (char) ch );
					}
				}
			}

			dis.close();

			// "X", any other body, a non-200 status or an unknown length all give false.
			if ( "X".equals( result.toString() ) ) 
				return false;

			if ( "S20500101".equals( result.toString() ) )
				return true;
		}
		
		return false;
	}
}
