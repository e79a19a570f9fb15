import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point. The game does not start from startApp; start() must be called, and it runs the game
 * setup on a separate thread.
 */
public class HOALMidlet extends MIDlet implements Runnable
{
    public static HOALMidlet midlet = null;
    public static Display myDisplay;
    public static Engine game;

    public static final boolean DEBUG = false;

    /**
     * Starts the game thread.
     */
    public void start()
    {

        // Publishes the instance before the thread starts, so that run() and other code see a set
        // midlet.
        midlet = this;

        // Start the thread
        (new Thread(this)).start();

    }

    /**
     * Thread logic. Starts the game and shows the canvas.
     */
    public void run ()
    {

        HOALMidlet.initGame();
        // Display is fetched after initGame, so vibrate() must not be called before run() reaches
        // this line.
        myDisplay = Display.getDisplay(this);
        MainCanvas.show();

    }

    public static void initGame()
    {

         game = new Engine();
         MainCanvas.game = game;

    }

    /**
     * Override of startApp
     *
     * @throws MIDletStateChangeException
     */

    public void startApp() throws MIDletStateChangeException
    {
    }

    /**
     * Override of pauseApp
     */
    public void pauseApp()
    {
    }

    /**
     * Override of destroyApp
     *
     * @param unconditional
     */
    public void destroyApp(boolean unconditional)
    {
    }

    public static void vibrate(int time){
        myDisplay.vibrate(time);
    }
}
