/*
 * Checks race, image, font, record and menu rules by calling the game's code directly, with the
 * game started and track 0 loaded once for the whole class. The tests share RaceScene and
 * LevelEntity statics, and several set the ones they depend on, such as lapTotal, rankBase and
 * variables[3], without restoring them. Cars are built by car and stepped by drive in updates of
 * 50, outside the game loop.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus and races rest on, checked on the running game while it waits at its menu. */
public class RulesTest
{
  @BeforeClass
  public static void start()
  {
    Game.start();
    RaceScene.loadTrack(0);
  }
  
  static Car car(int segment, boolean person)
  {
    Car c = new Car();
    // Segment 3 gives position 3 << 8 = 768.
    c.place(segment << 8, 0);
    c.init(0, person);
    return c;
  }
  
  static void drive(Car c, int updates)
  {
    // Overwrites input with 4 on every call, so tests that need other input set it and call update
    // themselves.
    c.input = 4;
    for (int i = 0; i < updates; i++) c.update(50);
  }
  
  @Test
  public void lapsEndAtTheLineAndFinishersStayAheadInOrder()
  {
    // One lap and no earlier finishers, so the first car to cross the line takes rank 0.
    RaceScene.lapTotal = 1;
    RaceScene.rankBase = 0;
    int last = RaceScene.segmentCount - 1;
    // Two cars start on the last segment so the line is near; finishRank stays below 0 until a car
    // crosses it, as the third car's -1 shows.
    Car first = car(last, false), second = car(last, false), behind = car(last - 1, false);
    
    while (first.finishRank < 0) drive(first, 1);
    assertEquals(1, first.lap);
    assertEquals(0, first.finishRank);
    assertTrue(first.raceTime > 0 && first.raceTime == first.bestLapTime);
    
    while (second.finishRank < 0) drive(second, 1);
    assertEquals(1, second.finishRank);
    // rankBase counts finishers: two so far, the second having taken rank 1.
    assertEquals(2, RaceScene.rankBase);
    drive(behind, 1);
    assertEquals(-1, behind.finishRank);
    assertTrue(first.distance > second.distance && second.distance > behind.distance);
  }
  
  @Test
  public void fuelFallsOnlyForThePlayerWithAidsOnAndEmptyRetires()
  {
    LevelEntity.variables[3] = 1;
    Car player = car(0, true);
    drive(player, 40);
    assertEquals(1600, player.fuel);
    
    LevelEntity.variables[3] = 0;
    Car computer = car(0, false);
    drive(computer, 40);
    drive(player, 40);
    assertEquals(1600, computer.fuel);
    assertTrue(player.fuel < 1600);
    
    // With one unit left the tank empties within a few updates, retiring the car with fuel held at
    // 0 rather than below; the car then rolls to a stop.
    player.fuel = 1;
    drive(player, 5);
    assertTrue(player.retired);
    assertEquals(0, player.fuel);
    drive(player, 300);
    assertEquals(0, player.speed);
  }
  
  @Test
  public void pitStopStopsRefuelsAndSendsTheCarOn()
  {
    Car player = car(0, true);
    drive(player, 40);
    player.fuel = 100;
    // The states run 1, 2, 3 and on: the car stops in 1, is refuelled to 1600 in 2, and pitUsed is
    // set only when it leaves 3.
    player.pitState = 1;
    while (player.pitState == 1) drive(player, 1);
    assertEquals(0, player.speed);
    while (player.pitState == 2) drive(player, 1);
    assertEquals(1600, player.fuel);
    assertEquals(3, player.pitState);
    assertFalse(player.pitUsed);
    while (player.pitState == 3) drive(player, 1);
    assertTrue(player.pitUsed);
    assertTrue(player.speed > 0);
  }
  
  @Test
  public void steeringOffTheRoadSlowsAndNitroBoosts()
  {
    RaceScene.trackCurve[0] = RaceScene.trackCurve[1] = 0;
    Car player = car(0, true);
    drive(player, 80);
    int top = player.speed;
    // One update with 16 added spends one of the carStats[0][5] nitro charges and sets nitroLevel
    // to 256.
    player.input = 16 | 4;
    player.update(50);
    assertEquals(RaceScene.carStats[0][5] - 1, player.nitroCount);
    assertEquals(256, player.nitroLevel);
    drive(player, 20);
    assertTrue(player.speed > top);
    
    for (int i = 0; i < 60; i++)
    {
      player.input = 2 | 4;
      player.update(50);
    }
    assertEquals(1, player.steering);
    assertTrue(player.speed <= 900);
  }
  
  @Test
  public void imagesFlipAndTurnInTheBuffer()
  {
    // Index 0 reads back as opaque black; the white pixel is on the right after the flip and at
    // the bottom of the 1-wide image after the turn.
    Engine.beginImage(2, 1, 2, false);
    Engine.setPaletteColor(1, 0xFFFFFF);
    Engine.fill(0);
    Engine.drawBufferLine(0, 0, 0, 0, 1);
    Engine.flipHorizontal();
    int[] row = new int[2];
    Engine.createImage().getRGB(row, 0, 2, 0, 0, 2, 1);
    assertArrayEquals(new int[] { 0xFF000000, 0xFFFFFFFF }, row);
    
    Engine.rotate90();
    javax.microedition.lcdui.Image turned = Engine.createImage();
    assertEquals(1, turned.getWidth());
    turned.getRGB(row, 0, 1, 0, 0, 1, 2);
    assertArrayEquals(new int[] { 0xFF000000, 0xFFFFFFFF }, row);
  }
  
  @Test
  public void eachLineOfAlignedTextEndsAtTheAnchor()
  {
    BitmapFont font = new BitmapFont(new byte[] { 6 }, "A", -1);
    CachedImage strip = CachedImage.createFromPath("/menu2.png");
    font.setSprite(strip);
    javax.microedition.lcdui.Image page = javax.microedition.lcdui.Image.createImage(128, 176);
    javax.microedition.lcdui.Graphics g = page.getGraphics();
    g.fillRect(0, 0, 128, 176);
    // The | breaks the text into two lines, and each line is right-aligned by its own width, so A
    // and AA must end at the same column.
    font.drawText(g, "A|AA", 100, 0, javax.microedition.lcdui.Graphics.RIGHT);
    strip.release();
    
    int[] row = new int[128];
    for (int line = 0; line < 2; line++)
    {
      page.getRGB(row, 0, 128, 0, 2 + line * font.lineHeight, 128, 1);
      // The page is black, the MIDP default colour, so the scan from the right stops at the glyph.
      int right = 127;
      while (row[right] == 0xFF000000) right--;
      assertEquals(98, right);
    }
  }
  
  @Test
  public void imagesAreStillMadeOnceThePoolIsFull()
  {
    CachedImage[] taken = new CachedImage[70];
    for (int i = 0; i < taken.length; i++)
      assertEquals(1, (taken[i] = CachedImage.createFrames(1)).getFrameCount());
    for (CachedImage image : taken)
      image.release();
  }
  
  @Test
  public void recordsKeepTheLow24BitsOfEachValue()
  {
    // -1 returns as 0xFFFFFF, its low 24 bits; 70000 fits unchanged; the unsaved fourth slot reads
    // 0.
    GameScreen.saveScores("rules", new int[] { 70000, -1, 5 });
    int[] back = new int[4];
    assertTrue(GameScreen.loadScores("rules", back));
    assertArrayEquals(new int[] { 70000, 0xFFFFFF, 5, 0 }, back);
    assertFalse(GameScreen.loadScores("none", back));
  }
  
  @Test
  public void optionsWrapBothWays()
  {
    LevelEntity option = new LevelEntity();
    option.options = new String[] { "A", "B", "C" };
    option.varIndex = -1;
    // From the first of three options, going back wraps to 2 and going on from 2 wraps to 0.
    option.scroll(-1);
    assertEquals(2, option.getValue());
    option.scroll(1);
    assertEquals(0, option.getValue());
  }
  
  @Test
  public void seasonDialogsAreOfferedOnlyWhileASeasonIsSaved()
  {
    LevelEntity.variables[9] = 0;
    assertFalse(GameScreen.isItemAvailable(2));
    assertTrue(GameScreen.isItemAvailable(1));
    LevelEntity.variables[9] = 2;
    assertTrue(GameScreen.isItemAvailable(3));
    assertFalse(GameScreen.isItemAvailable(4));
    LevelEntity.variables[9] = 100;
    assertFalse(GameScreen.isItemAvailable(2));
    assertTrue(GameScreen.isItemAvailable(4));
  }
}
