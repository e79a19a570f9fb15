/*
 * Builds the game canvas and display on a background thread started by start2, and keeps them in
 * static fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {

    static GameCanvas game;
    static GameMidlet instance = null;
    public static Display display;
    static boolean running = true;

    public void start2() {
        instance = this;
        // Run initialization on a background thread.
        Thread initThread = new Thread(this);
        initThread.start();
    }

    public void run() {
        // Cleared before setup begins, so it is already false while the canvas and settings are
        // being built.
        running = false;

        createGame();    
        display = Display.getDisplay(this);
        Settings.init();
    }

    static void createGame() {
        game = new GameCanvas();
        // Set here so Settings holds the canvas before run calls Settings.init.
        Settings.canvas = game;
    }

    public void startApp() { }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }
}
