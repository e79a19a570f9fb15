/*
 * Keeps the key state as static bitmasks and draws each frame into a back buffer. Key press and
 * release events set or clear bits in keyState. Once per update, handleKeys copies those bits into
 * GameController's key fields and derives the newly pressed bits and a repeat bit. paintFrame lets
 * the controller render into the buffer, overlays the soft key labels on a bar that can slide off
 * the bottom, and copies the buffer to the screen. updateFrame runs the controller's init while
 * its state is 0, then its update.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas  extends GameRuntime
{
   /**
    * Holds the instance GameController creates statically; render, update and the key fields are
    * reached through it.
    */
   GameController controller = GameController.instance;
   static int height;
   static int width;
   static int centerX;
   static int centerY;
   /**
    * Bit layout: 1 left, 2 right, 4 up, 8 down, 0x200 and 0x400 from setPaused and setSuspended
    * (key code -8 also uses 0x400), 0x800 key code -5, bits 12 to 21 digits 0 to 9, 0x400000
    * pound, 0x800000 star.
    */
   static int keyState=0;
   static int digitDirection=-1;
   static int lastDigit=-1;
   static int typed=-1;
   static long rt=0;
   static long lastKeyTime;
   /**
    * lastKeyTime and lastKeyMask record the last newly pressed mask and when it was pressed, for
    * repeat detection in handleKeys.
    */
   static int lastKeyMask;

  /**
   * Stays true while the held keys still equal lastKeyMask after a repeat was seen.
   */
  static boolean repeating=false;
  /**
   * When set, paintFrame skips the soft key labels for one frame, then clears it.
   */
  static boolean skip=false;
  static boolean redraw=true;

   // value reported for each digit key 0-9
   static int[] digitDirections={-1,7,0,1,6,-1,2,5,4,3};

  static int softLeftCode=-1;
  static int softRightCode=-1;
  /**
   * -1 keeps the bar shown with no countdown; a positive value drops by one each paintFrame; 0
   * hides the bar.
   */
  static int messageTimer=0;
  static int barY=0;



  static int COLOR_WHITE2 =0xFFFFFF;
  static int COLOR_BLACK2=0x000000;

  static Image buffer=null;
  
  GameCanvas()
  {
   
    // A fixed 240x320 back buffer is used; centerX and centerY are its centre.
    width=240;
    height=320;
    centerX=width>>1;
    centerY=height>>1;
    buffer=Image.createImage(width,height);
  }


  public void paintFrame(Graphics g)
  {

    Graphics screen=g;
    // All drawing goes into buffer's Graphics; screen keeps the real target so the finished buffer
    // is copied to it at the end.
    g=buffer.getGraphics();
    // The soft key bar sits at height-24 when messageTimer is -1 or above 3. For 1 to 3 it slides
    // down 4 px per step (timer 2 gives 304 at height=320), and at 0 it is off screen.
    if(messageTimer==-1 || messageTimer>3) {
      barY= height-24;
      // Screen mode 2, or right label id 10, lowers the bar by 5 px, to 301 at height 320.
      if ( GameController.world.screenMode==2 || softRightCode==10) barY+=5;
    }
    else if(messageTimer!=0) barY= height-24+((4-messageTimer)<<2);
    else barY= height;
    // The decrement follows the barY calculation, so a timer of 4 shows the bar at 296, then at
    // 300, 304 and 308 on later frames, and hides it once the timer reaches 0.
    if(messageTimer>0) messageTimer--;
    controller.render(g);

    if ( !skip) {


      if(barY<height)
      {
        // Resets the clip to the whole buffer so the labels are not cut off by a clip that render
        // left set.
        g.setClip(0,0,width,height);
        if(softLeftCode!=-1) controller.drawText(g,softLeftCode,2,barY, Graphics.TOP|Graphics.LEFT);
        if(softRightCode!=-1) controller.drawText(g,softRightCode,width-2,barY, Graphics.TOP|Graphics.RIGHT);
      }


    }
    // Cleared whether or not it suppressed the labels this frame.
    skip=false;
    screen.drawImage(buffer,0,0,0);


  }

  void setSoftKeys(int id1,int id2,int time)
  {
    softLeftCode=id1;
    softRightCode=id2;
    messageTimer=time;
    // Forces the next render to draw a frame so the new labels appear.
    GameController.instance.needsRedraw=true;


  }
void  handleKeys()
{

    controller.keysDown=keyState;
    // keysPressed holds only the bits newly set since the last frame.
    int kc= keyState & (~controller.keysPrevious);
    controller.keysPressed=kc;
    // Updated after kc is computed, so the next frame compares against this frame's keys.
    controller.keysPrevious=keyState;
    controller.digitDirection=digitDirection;
    // digit key bits
    if( (kc & 0x3ff000) !=0) controller.keyOnce=lastDigit;
    else controller.keyOnce=-1;
    controller.keyTyped=typed;

    // same keys pressed again within 400 ms set the repeat bit
    if(kc!=0)
    {
      // Example: tapping right (2) twice within 400 ms gives kc==2==lastKeyMask on the second tap,
      // so keysPressed gets 0x1000000.
      if(kc==lastKeyMask && System.currentTimeMillis()-lastKeyTime<400) {
              controller.keysPressed |= 0x1000000;
              repeating=true;
      }
      else lastKeyMask=kc;
      // The time is refreshed on every new press, so a chain of quick identical taps keeps
      // reporting repeats.
      lastKeyTime=System.currentTimeMillis();
    }
    // Keeps the repeat bit in keysDown for as long as exactly that mask is held; any change ends
    // repeating.
    if(repeating && controller.keysDown==lastKeyMask) controller.keysDown|=0x1000000;
    else repeating=false;


}

  /**
   * Clears only held keys and digitDirection; lastDigit and the controller's copies keep their
   * values until the next handleKeys.
   */
  void clearKeys()
  {
    keyState=0;
    digitDirection=-1;

  }
  

  void setPaused(boolean state)
  {

    // true sets bit 0x400, the same bit key code -8 sets; false sets 0x200.
    keyState|=state ? 0x400 : 0x200;
  }

  void setSuspended(boolean state)
  {

     // true clears 0x400 and false clears 0x200, matching the bits setPaused sets.
     keyState&=state ? ~0x400 : ~0x200;
  }



 protected void handleKeyPressed(int key)
 {

   if(key>='0' && key<='9')
   {
     // '0' maps to bit 12 (0x1000) and '9' to bit 21 (0x200000), inside the 0x3ff000 mask
     // handleKeys checks.
     keyState |= (1 << (12+key-'0'));
     digitDirection=digitDirections[key-'0'];

     lastDigit=key-'0';
     return;
   }
   // Any non-digit press clears lastDigit, so keyOnce cannot report an earlier digit.
   lastDigit=-1;
   
   switch(key)
   {

    case -8:
      keyState |= 0x400;
      break;
    case -5:
      keyState |= 0x800;
      break;
    case Canvas.KEY_POUND:
      keyState |= 0x400000;
      break;
    case Canvas.KEY_STAR:
      keyState |= 0x800000;
      break;
     default:
     // Each direction press clears its opposite bit, so presses never leave left and right, or up
     // and down, set together.
     switch(GameRuntime.mapKeyCode( key)){

      case Canvas.UP:
        keyState&=~8;
        keyState |= 4;
        break;
      case Canvas.LEFT:
        keyState&=~2;
        keyState |= 1;
        break;
      case Canvas.RIGHT:
        keyState&=~1;
        keyState |= 2;
        break;
      case Canvas.DOWN:
        keyState&=~4;
        keyState |= 8;
        break;
     }
   }

 }

  protected void handleKeyReleased(int key)
  {

   if(key>='0' && key<='9')
   {
     // Releasing any digit clears digitDirection and lastDigit, even if another digit is still held.
     keyState&= ~(1 << (12+key-'0'));
     digitDirection=-1;
     lastDigit=-1;
     return;
   }
   switch (key)
    {
      case -8:
        keyState &=~0x400;
        break;
      case -5:
        keyState &=~0x800;
        break;
      case Canvas.KEY_POUND:
        keyState&=~0x400000;
        break;
    case Canvas.KEY_STAR:
      keyState&=~0x800000;
      break;
      default:
        // Releasing a direction clears only its own bit.
        switch(GameRuntime.mapKeyCode( key)){

          case Canvas.UP:
            keyState&=~4;
            break;
          case Canvas.LEFT:
            keyState&=~1;
            break;
          case Canvas.RIGHT:
            keyState&=~2;
            break;
          case Canvas.DOWN:
             keyState&=~8;
             break;
          }
      }
  }

  void onIdle()
  {
  }
  protected void onHide(){
    // Hiding the display pauses the game through GameController.pauseGame.
    GameController.pauseGame();
  }


  protected void setSoundMuted(boolean b){

      // Ignores b; only leaves pause state 2, through clearPauseMode.
      GameController.clearPauseMode();
    
  }


   public void updateFrame() {
    // init itself returns early unless state is 0 and sets state to 1, so this runs once.
    if (GameController.state == 0)
    {

      GameController.instance.init();
    }

    controller.update();

  }


}
