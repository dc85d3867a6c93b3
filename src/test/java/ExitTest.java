import static org.junit.Assert.*;

import org.junit.Test;

/** Exit from the main menu ends the game, in a JVM of its own. */
public class ExitTest
{
  @Test
  public void exitAsksThenEndsTheMidlet()
  {
    Game.start();
    Game.press(Game.SOFT_RIGHT);
    assertNotNull(GameScreen.focusedItem);
    assertTrue(Engine.running);
    MainMidlet.canvas.keyPressed(Game.SOFT_LEFT);
    Game.until("the end of the loop", () -> !Engine.running);
  }
}
