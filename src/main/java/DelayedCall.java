/**
 * Runnable that sleeps 60 ms on its own thread, then calls target.releaseKey(index), ignoring any
 * exception.
 */
final class DelayedCall implements Runnable {
  private final int index;
  private final GameCanvas2 target;


    DelayedCall(GameCanvas2 parent, int keyIndex) {
    target=parent;index=keyIndex;
  }

  public void run() {
    try {
        Thread.sleep(60);
      target.releaseKey(index);
    } catch (Exception e) {
    }
  }
}
