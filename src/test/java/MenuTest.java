/*
 * Plays the main menu through the emulator key helpers, waits for screens by their ids and checks
 * the game's static fields for selection, focus, option values, saved settings and help pages.
 * Game.start starts the game only once per JVM, so each test must return to screen 0 for the next
 * test to work.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The menus as a player meets them after the game starts. */
public class MenuTest
{
  /** Every test starts and ends on the main menu. */
  @Before
  public void start()
  {
    Game.start();
  }
  
  @Test
  public void startsThroughLogoAndTitleToTheMainMenu()
  {
    assertNull(GameScreen.logoImage);
    assertNull(GameScreen.titleImage);
    assertSame(GameScreen.menuTable[0], GameScreen.menus);
    assertEquals(5, GameScreen.menus.length);
    assertNotNull(LevelEntity.menuLabels[31]);
  }
  
  @Test
  public void keysMoveOpenAndLeave()
  {
    Game.key(Canvas.DOWN);
    assertEquals(1, GameScreen.selectedIndex);
    Game.key(Canvas.UP);
    Game.key(Canvas.UP);
    // From entry 1, two UP presses pass entry 0 and wrap to the last of the five entries.
    assertEquals(4, GameScreen.selectedIndex);
    
    // The right soft key takes the last entry: exit asks first, and no leaves it.
    Game.key(Canvas.UP);
    // Selection is 3 here, yet the right soft key focuses entry 4.
    Game.press(Game.SOFT_RIGHT);
    assertSame(GameScreen.menus[4], GameScreen.focusedItem);
    Game.press(Game.SOFT_RIGHT);
    assertNull(GameScreen.focusedItem);
    assertTrue(Engine.running);
    
    // The left soft key takes the current entry.
    Game.key(Canvas.UP);
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(64);
    Game.press(Game.SOFT_RIGHT);
  }
  
  @Test
  public void optionsChangeAndAreKeptAfterARestart()
  {
    Game.choose(2);
    Game.waitFor(3);
    int[] before = new int[6];
    
    for (int i = 0; i < 6; i++)
    {
      LevelEntity option = GameScreen.menus[i];
      before[i] = option.getValue();
      Game.key(Canvas.RIGHT);
      // Each option wraps: with three values starting at 0, RIGHT gives 1 and two LEFT presses
      // give 2.
      assertEquals((before[i] + 1) % option.options.length, option.getValue());
      Game.key(Canvas.LEFT);
      Game.key(Canvas.LEFT);
      assertEquals((before[i] + option.options.length - 1) % option.options.length, option.getValue());
      Game.key(Canvas.DOWN);
    }
    
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(0);
    
    // The values are copied before zeroing, so equal reloaded values show that leaving the options
    // screen saved them.
    int[] saved = (int[]) LevelEntity.variables.clone();
    java.util.Arrays.fill(LevelEntity.variables, 0);
    GameScreen.loadSettings();
    assertArrayEquals(saved, LevelEntity.variables);
  }
  
  @Test
  public void soundSettingStartsAndStopsTheMusic()
  {
    Game.choose(2);
    Game.waitFor(3);
    // Starts from sound off, so the first RIGHT turns music, sound 0, on and the second turns it
    // off.
    while (LevelEntity.variables[0] != 0)
      Game.key(Canvas.LEFT);
    assertEquals(-1, Sound.getState());
    Game.key(Canvas.RIGHT);
    assertEquals(0, Sound.getState());
    Game.key(Canvas.RIGHT);
    assertEquals(-1, Sound.getState());
    Game.press(Game.SOFT_RIGHT);
  }
  
  @Test
  public void defaultsAskThenRestoreTheKeysAndSave()
  {
    // 0x400 is the bit of key 1, not the default binding; the defaults put 20 back.
    LevelEntity.variables[11] = 0x400;
    Game.choose(2);
    Game.waitFor(3);
    Game.choose(7);
    assertNotNull(GameScreen.focusedItem);
    Game.press(Game.SOFT_LEFT);
    assertEquals(20, LevelEntity.variables[11]);
    
    int[] saved = new int[90];
    GameScreen.loadScores("fastest1_119", saved);
    assertEquals(20, saved[11]);
    // 1 << 18 equals 0x40000, the bit of key 9.
    assertEquals(1 << 18, saved[14]);
    Game.press(Game.SOFT_RIGHT);
  }
  
  @Test
  public void controlsBindFiveKeysRefusingOneAlreadyBound()
  {
    Game.choose(2);
    Game.waitFor(3);
    Game.choose(6);
    Game.waitFor(52);
    // The second 1 is refused, so the five keys bound are 1, 3, 7, 0 and 9, stored from index 11
    // on; the fifth returns to screen 3.
    Game.digit(1);
    Game.digit(1);
    assertEquals(1, GameScreen.boundKeyCount);
    Game.digit(3);
    Game.digit(7);
    Game.digit(0);
    Game.digit(9);
    Game.waitFor(3);
    
    int[] saved = new int[90];
    GameScreen.loadScores("fastest1_119", saved);
    assertEquals(0x400, saved[11]);
    assertEquals(0x200, saved[14]);
    assertEquals(0x40000, saved[15]);
    assertEquals(0x400, LevelEntity.variables[11]);
    Game.press(Game.SOFT_RIGHT);
  }
  
  @Test
  public void helpPagesTurnAndFireGoesBack()
  {
    Game.choose(3);
    Game.waitFor(64);
    Game.key(Canvas.RIGHT);
    Game.key(Canvas.RIGHT);
    Game.key(Canvas.RIGHT);
    assertEquals(2, GameScreen.pageIndex);
    Game.key(Canvas.LEFT);
    assertEquals(1, GameScreen.pageIndex);
    Game.key(Canvas.FIRE);
    Game.waitFor(0);
  }
}
