import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music (sound 0) and effects through the phone's media players. Where the phone or machine has
 * no audio, every call fails quietly and the game goes on.
 */
public class Sound
{
  private static Player[] players = new Player[6];
  private static boolean enabled;
  private static int current = -1;
  
  public static void setEnabled(boolean on)
  {
    if (!on) stop();
    enabled = on;
  }
  
  public static boolean isPlaying() { return current >= 0; }
  
  /** The sound that plays, or -1 for none. */
  public static int getState() { return current; }
  
  public static void preload(int first, int last)
  {
    for (int i = first; i <= last; i++)
      load(i);
  }
  
  private static Player load(int id)
  {
    try
    {
      if (players[id] == null)
      {
        players[id] = Manager.createPlayer(Sound.class.getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
        players[id].prefetch();
      }
    }
    catch (Exception e) {}
    
    return players[id];
  }
  
  public static void play(int id, boolean loop)
  {
    if (!enabled) return;
    
    stop();
    current = id;
    
    try
    {
      Player p = load(id);
      p.setLoopCount(loop ? -1 : 1);
      p.start();
    }
    catch (Exception e) {}
  }
  
  public static void stop()
  {
    try
    {
      if (current >= 0) players[current].stop();
    }
    catch (Exception e) {}
    
    current = -1;
  }
}
