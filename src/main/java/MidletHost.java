/*
 * Starts the game from the MIDlet lifecycle. The first startApp hands off to a new thread, which
 * clears startPending and shows GameCanvas. createCanvas builds the KeyStateScreen that becomes
 * both gameCanvas and GameCanvas.currentScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MidletHost extends MIDlet implements Runnable
{
    public static KeyStateScreen gameCanvas;
    public static MidletHost instance = null;
    public static boolean startPending = true;

    public final void launch()
    {
        MidletHost.instance = this;
        new Thread(this).start();
    }

    public void run()
    {
        // Once this is cleared, later startApp calls, such as a resume after pauseApp, skip
        // launching.
        MidletHost.startPending = false;
        Display.getDisplay(this);
        GameCanvas.show();
    }

    public void startApp()
                      throws MIDletStateChangeException
    {
        if (MidletHost.startPending)
        {
            launch();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void createCanvas()
    {
        MidletHost.gameCanvas = new KeyStateScreen();
        GameCanvas.currentScreen = MidletHost.gameCanvas;
    }

}
