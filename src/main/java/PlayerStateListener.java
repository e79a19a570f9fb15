/*
 * Tracks media player events for the game: it records whether audio has started and pauses the
 * canvas when the device is lost.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlayerStateListener
  implements PlayerListener
{
  public static boolean playing = false;

  private static PlayerStateListener instance = null;

  public static PlayerStateListener getInstance() {
    if (instance == null) {
      instance = new PlayerStateListener();
    }
    return instance;
  }

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    if (event.equals("deviceUnavailable")) {
      MainCanvas.instance.pause();
      playing = false;
    }
    else {
      playing = true;
    }

    // A stopped or finished player is deallocated and cleared from Platform, so a new one can be
    // started.
    if ((event.equals("stopped")) || 
      (event.equals("endOfMedia"))) {
      Platform.playerStopped = true; if (Platform.currentPlayer != -1) {
        Platform.players[Platform.currentPlayer].deallocate();
        Platform.currentPlayer = -1;
      }
    }
  }
}
