/*
 * Plays one championship through the menus, one step per test, each starting on the screen the
 * step before left, so the steps pass only together and in name order. The helpers press keys and
 * choose entries through Game, then wait for a screen number; races are won through RaceTest.
 * Points are read from LevelEntity.variables at index 20 plus the driver, so driver 3's are at 23.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One championship played through the menus, its steps in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest
{
  static int points(int driver) { return LevelEntity.variables[20 + driver]; }
  
  /**
   * Zero means no driver has scored.
   */
  static int allPoints()
  {
    int sum = 0;
    for (int d = 0; d < 20; d++) sum += points(d);
    return sum;
  }
  
  /** From the season screen: the next round's race, won with the cheat, to the next screen. */
  static void winRound(int next)
  {
    startRound();
    RaceTest.finish();
    RaceTest.leaveResults(next);
  }
  
  /** From the season screen to the next round's race. */
  static void startRound()
  {
    Game.choose(0);
    Game.waitFor(11);
    Game.choose(0);
    Game.waitFor(70);
  }
  
  /**
   * One RIGHT then FIRE on the team screen and again on the driver screen; step 1 shows this picks
   * team 1 and driver 3.
   */
  static void chooseTeamAndDriver()
  {
    Game.key(Canvas.RIGHT);
    Game.key(Canvas.FIRE);
    Game.waitFor(14);
    Game.key(Canvas.RIGHT);
    Game.key(Canvas.FIRE);
    Game.waitFor(6);
  }
  
  @Test
  public void step1NewSeasonChoosesTeamThenDriver()
  {
    new RaceTest().start();
    Game.choose(1);
    Game.waitFor(4);
    assertNull(GameScreen.focusedItem);
    chooseTeamAndDriver();
    
    assertEquals(1, GameScreen.gameMode);
    assertEquals(1, LevelEntity.variables[9]);
    assertEquals(1, LevelEntity.variables[40]);
    assertEquals(3, LevelEntity.variables[51]);
    // The computer teams are drawn, each once.
    int seen = 0;
    // Each of the ten slots sets the bit of its team; 1023 is bits 0 to 9, reached only if the ten
    // values are 0 to 9 with no repeat.
    for (int i = 0; i < 10; i++) seen |= 1 << LevelEntity.variables[40 + i];
    assertEquals(1023, seen);
  }
  
  @Test
  public void step2QualifyingScoresNothingAndTheRaceScoresByPlace()
  {
    Game.choose(0);
    Game.waitFor(11);
    assertEquals(0, LevelEntity.variables[6]);
    // Qualifying is finished first and scores nothing; its results lead straight into the race.
    Game.choose(1);
    Game.waitFor(70);
    RaceTest.finish();
    assertEquals(0, allPoints());
    RaceTest.leaveResults(70);
    
    RaceTest.finish();
    assertEquals(10, points(3));
    // Cars are checked in index order; every index from 8 on uses placeBonus[8], so the car at
    // index 12 gets placeBonus[8] too.
    for (int i = 0; i < 20; i++)
      assertEquals(GameScreen.placeBonus[Math.min(i, 8)], points(RaceScene.cars[i].driverId));
    RaceTest.leaveResults(6);
    
    int[] saved = new int[90];
    GameScreen.loadScores("fastest1_119", saved);
    assertEquals(2, saved[9]);
    assertEquals(10, saved[23]);
  }
  
  @Test
  public void step3StandingsSortTeamsAndDrivers()
  {
    Game.choose(1);
    Game.waitFor(7);
    int team = GameScreen.buildRankOrder();
    int score = GameScreen.getTeamScore(1);
    int above = 0, level = 0;
    for (int t = 0; t < 10; t++)
    {
      if (GameScreen.getTeamScore(t) > score) above++;
      if (GameScreen.getTeamScore(t) == score) level++;
    }
    // Teams level on points may come in any order, so the team's place must lie within its tied
    // block: with 3 teams above and 2 level, place 3 or 4.
    assertTrue(team >= above && team < above + level);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(6);
    
    Game.choose(2);
    Game.waitFor(12);
    assertEquals(0, GameScreen.buildOrderByScore());
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(13);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(6);
  }
  
  @Test
  public void step4QuittingARaceGoesBackToTheSeason()
  {
    startRound();
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(10);
    Game.press(Game.SOFT_RIGHT);
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(6);
    assertEquals(2, LevelEntity.variables[9]);
  }
  
  @Test
  public void step5AfterARestartTheSeasonContinuesOrStartsAnew()
  {
    Game.press(Game.SOFT_RIGHT);
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(0);
    
    // Clearing every variable and reloading the settings stands for a restart, after which
    // continuing brings back the saved season and its points.
    java.util.Arrays.fill(LevelEntity.variables, 0);
    GameScreen.loadSettings();
    Game.choose(1);
    assertNotNull(GameScreen.focusedItem);
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(6);
    assertEquals(2, LevelEntity.variables[9]);
    assertEquals(10, points(3));
    
    // Back at the main menu, the dialog's right soft key starts a new season instead, clearing all
    // points.
    Game.press(Game.SOFT_RIGHT);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(0);
    Game.choose(1);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(4);
    assertEquals(0, allPoints());
    assertEquals(1, LevelEntity.variables[9]);
  }
  
  @Test
  public void step6TheLastTrackEndsTheSeason()
  {
    chooseTeamAndDriver();
    winRound(6);
    winRound(6);
    winRound(78);
    // Three wins at 10 points each give the player's driver 30.
    assertEquals(30, points(LevelEntity.variables[51]));
    assertEquals(0, GameScreen.driverPlace);
    int[] saved = new int[90];
    GameScreen.loadScores("fastest1_119", saved);
    assertEquals(100, saved[9]);
    
    Game.key(Canvas.FIRE);
    Game.waitFor(0);
    Game.choose(1);
    Game.waitFor(4);
  }
}
