/*
 * Entry point of the application: startGame stores the instance and starts a thread whose run
 * creates the GameCanvas, hands it to GameCanvas2 as its engine and shows the canvas. pauseApp
 * forwards pauses to GameCanvas2 once started, and stops all sounds on every call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable {
  
  static GameCanvas gameCanvas;

  static MainMidlet instance=null;


  static public Display display;
  static boolean startPending=true;
  
  public MainMidlet() 
  {
  
  }
  
  /**
   * Does nothing; the game starts only when startGame is called.
   */
  public void startApp() {
  
  }
  
   public void startGame()
   {
     instance=this;
     new Thread(this).start();
   }
   
  public void run() {
       // startPending is cleared first, so pauseApp forwards pauses once the game thread is running.
       startPending=false;
       initGame();
       display = Display.getDisplay(this);
       GameCanvas2.showCanvas();


  }

  static void initGame()
  {
    gameCanvas = new GameCanvas();
    GameCanvas2.engine=gameCanvas;
  }
  
  public void pauseApp() {   
    if(!startPending && GameCanvas2.instance!=null) GameCanvas2.instance.pauseGame();
    GameRuntime.stopAllSounds();
  }
  
  public void destroyApp(boolean unconditional) {
  }
}
