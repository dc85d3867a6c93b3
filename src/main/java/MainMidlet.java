import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: shows the game canvas and runs its loop in a thread of its own.
 */
public class MainMidlet extends MIDlet implements Runnable
{
  public static GameScreen canvas;
  
  protected void startApp()
  {
    if (canvas == null)
    {
      canvas = new GameScreen();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(this).start();
    }
    else
      Display.getDisplay(this).setCurrent(canvas);
  }
  
  protected void pauseApp()
  {
    GameScreen.suspendRace();
  }
  
  protected void destroyApp(boolean unconditional)
  {
    Engine.running = false;
  }
  
  public void run()
  {
    canvas.run();
    notifyDestroyed();
  }
}
