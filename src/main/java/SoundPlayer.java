import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time on its own polling thread. play() only records the index and bumps the
 * request count, so the caller never waits on the media player.
 */
public class SoundPlayer
implements Runnable
{
  private static String[] soundFiles;
  private static Player player = null;
  // pending play requests
  private static volatile int requests = 0;
  // sound requested by play()
  private static int sound = -1;
  private static SoundPlayer instance;
  private static boolean[] enable;
  private static int [] durations;
  // sound that was last started
  private static int playing = -1;
  /**
   * The arrays are kept by reference and indexed by sound number. setEnableSound writes into the
   * caller's enable array, and durations holds each sound's wait time in milliseconds.
   */
  public SoundPlayer(String[] soundFile , boolean[] enable, int[] durations,int[] loop){
    this.soundFiles=soundFile;
    this.enable=enable;
    this.durations=durations;
    Thread t=new Thread(this);
    t.start();
  }


  public void setEnableSound(int index,boolean b) {
    // An index past the end of the enable array is ignored, but the sound is still requested.
    if(enable!=null && index<enable.length) enable[index]=b;
    play(index);
    
  }
  public void run()
  {
    long startTime;
    for (; ; )
    {
      if (requests >= 1)
      {
        // The counter is cleared before starting, so a play() that arrives during startSound
        // counts as a new request.
        requests = 0;
        startSound();
        if(sound<0) continue;
        if(enable==null || sound>=enable.length || !enable[sound] || playing!=sound) continue;
        startTime=System.currentTimeMillis();
        // stop() sets requests to 0 and a new play() changes sound; either one ends the wait below
        // early.
        requests=1;
        // wait for the sound's length unless a new request or a stop comes first
        while(System.currentTimeMillis()<startTime+durations[sound] && requests>=1 && playing==sound) {
          try{  Thread.sleep(10); }catch (Exception e){}
        }
      } else
      {
        try{  Thread.sleep(10); }catch (Exception e){}
      }
    }
  }

  public void play(int index)
  {
    // run() picks this up within about 10 ms.
    instance.sound = index;
    requests++;
  }

    public void stop() {
   requests = 0;
    playing = -1;
    
    try {
      if (player != null) {
        player.stop();
        player.close();
      }
    } 
    catch (Exception localException) {}
    player = null;
  }
  
  private void startSound() {
    // The previous player is stopped and closed first, so only one Player exists at a time.
    stop();
    try {
      // The MIME type comes from the extension, ignoring case: .mid is audio/midi, .amr is
      // audio/amr, and anything else is treated as WAV.
      player = Manager.createPlayer(getClass().getResourceAsStream("/" + soundFiles[sound]), soundFiles[sound].toLowerCase().endsWith(".mid") ? "audio/midi" : soundFiles[sound].toLowerCase().endsWith(".amr") ? "audio/amr" : "audio/x-wav");
    } 
    catch (Exception localException1) {}
    try
    {
      if (player != null) {
        player.start();
        // playing is set only after a successful start, so a failed start leaves -1 and is not
        // requested again.
        playing = sound;
      }
    } 
    catch (Exception localException2) {}
  }
}
