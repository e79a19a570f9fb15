/**
 * Runs a background thread, started by the constructor, that checks the clock every 100 ms. When
 * more than 3 seconds pass between checks, it calls hideNotify then showNotify on the canvas and
 * ignores any exception. The loop never ends.
 */
public final class RepaintWatchdog implements Runnable {
   private MainCanvas canvas;

   public RepaintWatchdog(MainCanvas canvas) {
      this.canvas = canvas;
      (new Thread(this)).start();
   }

   public final void run() {
      long currentTimeMillis = System.currentTimeMillis();

      while(true) {
         long currentTimeMillis1;
         // A long gap between ticks means the app was suspended
         if((currentTimeMillis1 = System.currentTimeMillis()) - currentTimeMillis > 3000L) {
            try {
               this.canvas.hideNotify();
               this.canvas.showNotify();
            } catch (Exception e) {
            }
         }

         currentTimeMillis = currentTimeMillis1;

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }
      }
   }
}
