/*
 * Hosts the game on a full-screen canvas and drives it from a frame loop on its own thread: each
 * pass asks the engine to update, requests a repaint, then sleeps so passes are spaced by about
 * frameDelay milliseconds. Key, pointer, show and hide events are forwarded to the engine and also
 * recorded as bit masks in static fields that other code can read. Until the static engine field
 * is set, painting shows a loading screen and input is ignored. A landscape-shaped canvas replaces
 * the game picture with a reorientation message.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2
    extends FullCanvas
    implements Runnable
{
  static GameRuntime engine;
  static int heldKeys;
  static int softKeyFlags;
  static int numericKeys;
  static int pendingKeys;
  static GameCanvas2 instance;
  public static boolean needsResize;
  boolean paused;
  static boolean running = true;

  static boolean active = true;
  static Display display;
  static Thread thread;
  static boolean firstFrame = true;
  /**
   * Default spacing in milliseconds, replaced once by the engine's own delay on the first pass
   * where the engine exists.
   */
  static long frameDelay = 50L;
  static long lastFrameTime = 0L;
  static int minFrameDelay = 15;
  public static int flags = 0;

  static void showCanvas()
  {
    // Only the first call builds the canvas, and with it the frame thread, so repeated calls never
    // start a second loop.
    if (instance == null)
    {
      GameRuntime.logMessage(256, "initHOALCanvas");
      instance = new GameCanvas2();

      Display.getDisplay(MainMidlet.instance).setCurrent(instance);
    }
  }

  static Display getDisplay()
  {
    if (display == null)
    {
      display = Display.getDisplay(MainMidlet.instance);
    }
    return display;
  }

  public GameCanvas2()
  {
    paused = false;
    setFullScreenMode(true);
    startThread();
    GameRuntime.logMessage(256, "mainthread.start();");
    instance = this;
  }

  void startThread()
  {
    // The field names the thread that owns the loop; an older loop sees a different value at its
    // next check and stops.
    thread = new Thread(this);
    thread.start();
  }

  public void run()
  {
    boolean shouldContinue = true;
    do
    {
      try {
        if (engine != null)
        {
          if (firstFrame)
          {
            firstFrame = false;
            frameDelay = engine.getFrameDelay();
          }
        }
        long elapsed;
        long delay;
        try {
          GameRuntime.logMessage(256, "Frame");
          if (engine != null)
          {
            engine.updateFrame();
          }
          if (running)
          {
            repaint();
          }

          // Elapsed covers the update and repaint of this pass, since lastFrameTime was set after
          // the previous sleep. With frameDelay 50: work taking 20 ms sleeps 30; work taking 45 ms
          // gives 5, raised to 15; the first pass (lastFrameTime 0) goes negative and also sleeps
          // 15.
          elapsed = System.currentTimeMillis() - lastFrameTime;
          delay = frameDelay - elapsed;
          if (delay > frameDelay)
          {
            delay = frameDelay;
          }
          if (delay < minFrameDelay)
          {
            delay = minFrameDelay;
          }
          if (delay > 0L)
          {
            Thread.sleep(delay);
          }
          // Also read by resumeGame to measure how long the loop was idle.
          lastFrameTime = System.currentTimeMillis();
        } catch (Exception e) {

        }
        if ((thread != Thread.currentThread()) || (!running))
        {
          shouldContinue = false;
        }
        // paint draws a black screen while exit is requested; serviceRepaints forces that paint
        // before the application is destroyed.
        if (GameRuntime.exitRequested)
        {
          shouldContinue = false;
          repaint();
          serviceRepaints();

          Thread.sleep(15L);
          MainMidlet.instance.notifyDestroyed();
        }
      } catch (Exception ignored) { }
    }
    while (shouldContinue);

    // If the loop ended while still running, a fresh thread takes over the frame loop, unless
    // another thread already has or an exit was requested.
    if (running && thread == Thread.currentThread() && !GameRuntime.exitRequested)
    {
      instance.startThread();
    }
    else if (thread == Thread.currentThread())
    {
      // Reached when the loop ended with running cleared or an exit requested, and no other thread
      // had taken over.
      engine.onShow();
      clearThread();
    }
  }

  static void clearThread()
  {
    thread = null;
  }

  public void paint(Graphics g)
  {
    int variant;
    if (GameRuntime.exitRequested)
    {
      g.setColor(0);
      g.setClip(0, 0, GameRuntime.screenWidth, GameRuntime.screenHeight);
      g.fillRect(0, 0, GameRuntime.screenWidth, GameRuntime.screenHeight);
      return;
    }
    if (engine == null)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, GameRuntime.screenWidth, GameRuntime.screenHeight);
      g.setColor(0);
      g.drawString("Loading", GameRuntime.screenWidth >> 1, GameRuntime.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
      return;
    }

    variant = 0;
    // The value doubles as the x offset of the message text.
    if (getWidth() > getHeight())
    {
      variant = 4;
    }
    if (variant > 0)
    {
      // Makes the next portrait paint copy the canvas size into GameRuntime's clip fields.
      needsResize = true;
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());

      Font fnt = Font.getFont(0, 0, 8);
      g.setFont(fnt);
      g.setColor(16777215);
      // Locale 0 shows only the two-line English message; other locales show it higher plus one
      // line per language.
      if (GameRuntime.localeIndex == 0)
      {
        g.drawString("Please Reorientate", variant, (getHeight() >> 1) - 40, Graphics.TOP | Graphics.LEFT);
        g.drawString("Handset Screen", variant, (getHeight() >> 1) - 20, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.drawString("Please Reorientate", variant, (getHeight() >> 1) - 80, Graphics.TOP | Graphics.LEFT);
        g.drawString("Handset Screen", variant, (getHeight() >> 1) - 60, Graphics.TOP | Graphics.LEFT);

        g.drawString("Please Reorientate Handset Screen", variant, (getHeight() >> 1) - 40, Graphics.TOP | Graphics.LEFT);
        g.drawString("Réorientez l’écran s’il vous plaît", variant, (getHeight() >> 1) - 20, Graphics.TOP | Graphics.LEFT);
        g.drawString("Riposiziona Schermo", variant, getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("Bitte richte Display neu aus", variant, (getHeight() >> 1) + 20, Graphics.TOP | Graphics.LEFT);
        g.drawString("Reorienta la pantalla del móvil", variant, (getHeight() >> 1) + 40, Graphics.TOP | Graphics.LEFT);
      }
      return;
    }
    if (needsResize)
    {
      GameRuntime.clipWidth = getWidth();
      GameRuntime.clipHeight = getHeight();
      needsResize = false;
    }
    engine.paintFrame(g);
    GameRuntime.paintSoftKeys(g);
  }

  protected synchronized void keyPressed(int keyCode)
  {
    try {
      if (engine == null)
      {
        return;
      }
      int code = keyCode;
      // Code -10 is dropped; -6 and -7 go to setSoftKeyState and reach neither the engine's key
      // handler nor the mapped masks.
      if (keyCode == -10) {
        return;
      }
      if (code == -6)
      {
        setSoftKeyState(false);
        return;
      }
      if (code == -7)
      {
      setSoftKeyState(true);
      return;
    }
    if ((keyCode >= 48) && (keyCode <= 57))
    {
      // Java uses only the low five bits of a shift distance, so '0' (48) sets bit 16 and '9' (57)
      // sets bit 25.
      numericKeys |= 1 << keyCode;
    }
    engine.handleKeyPressed(code);
    int mapped = GameRuntime.mapKeyCode(code);
    heldKeys |= 1 << mapped;
    // pendingKeys is not cleared on release, so a press stays recorded here until other code
    // clears it.
    pendingKeys |= 1 << mapped;
    } catch (Exception e) {

    }
  }

  protected void keyReleased(int keyCode)
  {
    // The key code and canvas are handed to DelayedCall on a new thread, so this callback returns
    // at once.
    new Thread(new DelayedCall(this, keyCode)).start();
  }

  /**
   * Synchronized with keyPressed so press and release updates to the shared masks never
   * interleave.
   */
  protected synchronized void releaseKey(int keyCode)
  {
    if (engine == null)
    {
      return;
    }
    int code = keyCode;
    if (keyCode == -10) {
      return;
    }
    if (code == -6)
    {
      setSoftKey(false);
      return;
    }
    if (code == -7)
    {
      setSoftKey(true);
      return;
    }
    if ((keyCode >= 48) && (keyCode <= 57))
    {
      // clear the same bit that keyPressed set
      numericKeys &= ~(1 << keyCode);
    }
    engine.handleKeyReleased(code);
    int mapped = GameRuntime.mapKeyCode(code);
    // Subtracting the bit from 0x7FFFFFFF gives a mask lacking that bit and bit 31, so both are
    // cleared.
    heldKeys &= 0x7FFFFFFF - (1 << mapped);
  }

  void setSoftKey(boolean right)
  {
    if (engine == null)
    {
      return;
    }
    // Left soft key gives 128|8 = 136, right gives 8192|16 = 8208; setSoftKeyState sets the same
    // bits on press.
    int mask = right ? 8192 : 128;
    mask = right ? mask | 0x10 : mask | 0x8;
    softKeyFlags &= 0x7FFFFFFF - mask;
    engine.setSuspended(right);
  }

  protected void showNotify()
  {
    resumeGame();
  }

  protected void hideNotify()
  {
    // Digit bits are reset because releases may not arrive while the canvas is hidden.
    numericKeys = 0;
    pauseGame();
  }

  protected void resumeGame()
  {
    paused = false;
    // Records how long since the frame loop last woke.
    GameRuntime.resumeGapMillis = (int)(System.currentTimeMillis() - lastFrameTime);
    if (engine == null)
    {
      return;
    }
    // paused was just set false, so this always unmutes.
    engine.setSoundMuted(paused);
  }

  void pauseGame()
  {
    if (engine == null)
    {
      return;
    }
    // In menu state 6 the engine is not told it is hidden and paused stays unchanged.
    if (Menu.state != 6)
    {
      engine.onHide();
      paused = true;
    }
  }

  protected void sizeChanged(int w, int h) { }

  protected void pointerPressed(int x, int y)
  {
    if (engine == null)
    {
      return;
    }
    engine.onPointerPressed(x, y);
  }

  protected void pointerReleased(int x, int y)
  {
    if (engine == null)
    {
      return;
    }
    engine.onPointerReleased(x, y);
  }

  protected void pointerDragged(int x, int y)
  {
    if (engine == null)
    {
      return;
    }
    engine.onPointerDragged(x, y);
  }

  private void setSoftKeyState(boolean right)
  {
    if (engine == null)
    {
      return;
    }
    engine.setPaused(right);
    int mask = right ? 8192 : 128;

    mask = right ? mask | 0x10 : mask | 0x8;
    softKeyFlags |= mask;
    // Soft key presses are also added to pendingKeys, which the release path leaves set.
    pendingKeys |= mask;
  }
}
