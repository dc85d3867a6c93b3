import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quick races from the menus to their results; every test starts and ends on the main menu. */
public class RaceTest
{
  @Before
  public void start()
  {
    Game.start();
    
    if (!RaceScene.inputEnabled)
    {
      // Five P on the help screen unlock the cheat keys.
      Game.choose(3);
      Game.waitFor(64);
      for (int i = 0; i < 5; i++)
        Game.press(Canvas.KEY_POUND);
      Game.key(Canvas.FIRE);
      Game.waitFor(0);
      assertTrue(RaceScene.inputEnabled);
    }
  }
  
  /** From the main menu through track and team to race start entry i of screen 9. */
  static void quickRace(int entry)
  {
    Game.choose(0);
    Game.waitFor(8);
    fromTrackScreen(entry);
  }
  
  /** From the track screen with its current track and team to race start entry i of screen 9. */
  static void fromTrackScreen(int entry)
  {
    Game.key(Canvas.FIRE);
    Game.waitFor(15);
    Game.key(Canvas.FIRE);
    Game.waitFor(9);
    Game.choose(entry);
    Game.waitFor(70);
  }
  
  /** Moves the player on a third of a lap at a time until the race is over, then to its results. */
  static void finish()
  {
    Game.until("the countdown", () -> RaceScene.countdownTimer == 0);
    while (RaceScene.playerCar.finishRank < 0)
      Game.digit(7);
    Game.waitFor(77);
  }
  
  static void leaveResults(int next)
  {
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(next);
  }
  
  /** From the results of a quick race, through the track screen, back to the main menu. */
  static void resultsThenMenu()
  {
    leaveResults(8);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(0);
  }
  
  @Test
  public void trackAndTeamOptionsChangePreviewAndStats()
  {
    Game.choose(0);
    Game.waitFor(8);
    int segments = RaceScene.segmentCount;
    Game.key(Canvas.RIGHT);
    Game.frames(2);
    assertEquals(1, RaceScene.trackIndex);
    assertNotEquals(segments, RaceScene.segmentCount);
    Game.key(Canvas.FIRE);
    Game.waitFor(15);
    int team = LevelEntity.variables[5];
    Game.key(Canvas.RIGHT);
    assertEquals((team + 1) % 10, LevelEntity.variables[5]);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(8);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(0);
  }
  
  @Test
  public void fromTheBackTheKeysDriveAndTheRaceEndsInResults()
  {
    quickRace(0);
    Car player = RaceScene.playerCar;
    assertEquals(20, RaceScene.carCount);
    assertEquals(GameScreen.lapCounts[LevelEntity.variables[4]], RaceScene.lapTotal);
    assertTrue(RaceScene.countdownTimer > 0);
    int start = player.distance;
    Game.frames(5);
    assertEquals(start, player.distance);
    assertEquals(19, player.rank);
    
    Game.until("the countdown", () -> RaceScene.countdownTimer == 0);
    Game.hold(MainMidlet.canvas.getKeyCode(Canvas.UP), true);
    Game.sleep(1500);
    Game.hold(MainMidlet.canvas.getKeyCode(Canvas.UP), false);
    assertTrue(player.speed > 0);
    assertTrue(player.distance > start);
    
    // Unfinished cars are ranked by their progress.
    Game.frames(1);
    for (int i = 1; i < RaceScene.carCount; i++)
      assertTrue(RaceScene.cars[i - 1].distance >= RaceScene.cars[i].distance);
    
    finish();
    assertEquals(RaceScene.lapTotal, player.lap);
    assertEquals(0, player.finishRank);
    assertTrue(player.raceTime > 0);
    resultsThenMenu();
  }
  
  @Test
  public void qualifyingLeadsToTheRaceFromTheSlotEarned()
  {
    quickRace(2);
    assertEquals(1, RaceScene.raceType);
    assertEquals(1, RaceScene.lapTotal);
    finish();
    leaveResults(70);
    assertEquals(0, RaceScene.raceType);
    Game.frames(2);
    assertEquals(0, RaceScene.playerCar.rank);
    Game.digit(8);
    Game.waitFor(77);
    resultsThenMenu();
  }
  
  @Test
  public void randomGridAndTheEndCheat()
  {
    quickRace(1);
    assertEquals(20, RaceScene.carCount);
    Game.digit(8);
    Game.waitFor(77);
    
    // A slow frame that scrolls the results two rows past the last one still moves on.
    GameScreen.scrollOffset = -(RaceScene.carCount + 2) * (GameScreen.pilotsImage.getHeight() / 3);
    Game.waitFor(8);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(0);
  }
  
  @Test
  public void starStartsANightRaceAndSevenMovesAThirdOfALap()
  {
    Game.press(Canvas.KEY_STAR);
    Game.waitFor(70);
    assertEquals(20, RaceScene.carCount);
    assertEquals(3, RaceScene.lapTotal);
    assertTrue(RaceScene.isNight);
    Game.until("the countdown", () -> RaceScene.countdownTimer == 0);
    int segment = RaceScene.playerCar.segmentIndex;
    Game.digit(7);
    assertEquals((segment + RaceScene.segmentCount / 3) % RaceScene.segmentCount, RaceScene.playerCar.segmentIndex);
    Game.digit(8);
    Game.waitFor(77);
    resultsThenMenu();
  }
  
  @Test
  public void pauseContinuesOptionsRetiresAndQuits() throws Exception
  {
    quickRace(0);
    Car player = RaceScene.playerCar;
    
    // The phone pausing the game opens the pause menu.
    MainMidlet midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
    java.lang.reflect.Method pause = MainMidlet.class.getDeclaredMethod("pauseApp");
    pause.invoke(midlet);
    Game.waitFor(10);
    Game.choose(0);
    Game.waitFor(70);
    assertSame(player, RaceScene.playerCar);
    
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(10);
    Game.choose(1);
    Game.waitFor(3);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(10);
    
    Game.choose(2);
    assertNotNull(GameScreen.focusedItem);
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(8);
    
    fromTrackScreen(0);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(10);
    Game.press(Game.SOFT_RIGHT);
    assertNotNull(GameScreen.focusedItem);
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(1);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(0);
  }
  
  @Test
  public void pitStopRefuelsAndEmptyTankRetires()
  {
    LevelEntity.variables[3] = 0;
    quickRace(0);
    Car player = RaceScene.playerCar;
    Game.until("the countdown", () -> RaceScene.countdownTimer == 0);
    
    player.segmentIndex = RaceScene.segmentCount - 10;
    player.fuel = 800;
    Game.frames(2);
    int charges = player.nitroCount;
    Game.digit(9);
    Game.until("the pit", () -> player.pitState == 2);
    assertEquals(charges, player.nitroCount);
    Game.until("a full tank", () -> player.fuel == 1600);
    Game.until("leaving the pit", () -> player.pitState == 0);
    assertTrue(player.pitUsed);
    Game.digit(9);
    assertEquals(charges - 1, player.nitroCount);
    
    // Cockpit view, then running dry.
    Game.press(Canvas.KEY_POUND);
    assertTrue(RaceScene.cockpitView);
    Game.press(Canvas.KEY_POUND);
    assertFalse(RaceScene.cockpitView);
    player.fuel = 1;
    Game.hold(MainMidlet.canvas.getKeyCode(Canvas.UP), true);
    Game.until("retiring", () -> player.retired);
    Game.hold(MainMidlet.canvas.getKeyCode(Canvas.UP), false);
    assertEquals(LevelEntity.menuLabels[26], RaceScene.statusText);
    Game.waitFor(77);
    assertEquals(0, player.raceTime);
    resultsThenMenu();
  }
}
