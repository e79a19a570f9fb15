/*
 * Marks sound as ready again and releases the finished sound's player when any media player stops
 * or reaches its end.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundListener
    implements PlayerListener
{
	private static SoundListener	instance	= null;

	public static SoundListener getInstance()
	{
		if (instance == null)
			instance = new SoundListener();
		return instance;
	}

	public final void playerUpdate(Player player, String event, Object eventData)
{
		if (event.equals("stopped") || event.equals("endOfMedia"))
		{
			GameResources.soundReady = true;
			// A value of -1 means no sound is current; resetting it afterwards keeps a later event
			// from deallocating the same player twice.
			if (GameResources.currentSound != -1)
			{
				GameResources.players[GameResources.currentSound]
						.deallocate();
				GameResources.currentSound = -1;
			}
		}
}

}
