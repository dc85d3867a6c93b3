import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the game in the emulator, once for each test class (surefire gives each its own JVM),
 * and plays it through the keys the way a player does.
 */
public class Game
{
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
  
  interface Condition { boolean holds(); }
  
  static void start()
  {
    if (MainMidlet.canvas == null)
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" });
    
    waitFor(0);
  }
  
  static void until(String what, Condition c)
  {
    long end = System.currentTimeMillis() + 60000;
    
    while (!c.holds())
    {
      assertTrue("timed out waiting for " + what + " on screen " + GameScreen.screenId, System.currentTimeMillis() < end);
      sleep(5);
    }
  }
  
  /** Waits until the screen is entered, its animations are over and nothing is loading. */
  static void waitFor(int screen)
  {
    Condition settled = () -> GameScreen.screenId == screen && !GameScreen.isAnimating()
      && GameScreen.pendingJob == 0 && !CachedImage.progressEnabled;
    
    // A screen is entered before the animation that follows it starts: it must hold a while.
    do
    {
      until("screen " + screen, settled);
      frames(3);
    }
    while (!settled.holds());
  }
  
  static void frames(int n)
  {
    int end = Engine.frameCounter + n;
    until(n + " frames", () -> Engine.frameCounter >= end);
  }
  
  static void sleep(int ms)
  {
    try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }
  
  static void press(int keyCode)
  {
    MainMidlet.canvas.keyPressed(keyCode);
    frames(2);
    MainMidlet.canvas.keyReleased(keyCode);
    frames(2);
  }
  
  /** A game action: Canvas.UP, LEFT, FIRE... */
  static void key(int action)
  {
    press(MainMidlet.canvas.getKeyCode(action));
  }
  
  static void digit(int n)
  {
    press(Canvas.KEY_NUM0 + n);
  }
  
  static void hold(int keyCode, boolean down)
  {
    if (down) MainMidlet.canvas.keyPressed(keyCode); else MainMidlet.canvas.keyReleased(keyCode);
  }
  
  /** FIRE on entry i of the current menu. */
  static void choose(int i)
  {
    until("menu", () -> GameScreen.menus != null);
    while (GameScreen.selectedIndex != i)
      key(Canvas.DOWN);
    key(Canvas.FIRE);
  }
}
