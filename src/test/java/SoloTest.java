/*
 * Starts the game, goes through the track, team and race screens to a solo race, and checks that
 * it holds one car on one lap with driver 2. After the countdown it holds UP for a second to see
 * the car move, then leaves with the left soft key to screen 10.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A solo race as the first race after the game starts, in a JVM of its own. */
public class SoloTest
{
  @Test
  public void soloRaceDrivesTheChosenTeamsCar()
  {
    Game.start();
    Game.choose(0);
    Game.waitFor(8);
    Game.key(Canvas.FIRE);
    Game.waitFor(15);
    Game.key(Canvas.RIGHT);
    Game.key(Canvas.FIRE);
    Game.waitFor(9);
    Game.choose(3);
    Game.waitFor(70);
    
    assertEquals(2, RaceScene.raceType);
    assertEquals(1, RaceScene.carCount);
    assertEquals(1, RaceScene.lapTotal);
    assertEquals(2, RaceScene.playerCar.driverId);
    assertNotNull(RaceScene.carSprites[1]);
    
    Game.until("the countdown", () -> RaceScene.countdownTimer == 0);
    Game.hold(MainMidlet.canvas.getKeyCode(Canvas.UP), true);
    Game.sleep(1000);
    assertTrue(RaceScene.playerCar.speed > 0);
    Game.hold(MainMidlet.canvas.getKeyCode(Canvas.UP), false);
    
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(10);
    assertEquals(LevelEntity.menuLabels[31], GameScreen.menus[2].label);
  }
}
