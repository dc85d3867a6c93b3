/*
 * Runs the game on a 128x176 area centred on the display, and loops beginFrame, handleState,
 * runFrame and flushGraphics until running is cleared. Key events set bits in heldKeys and
 * pressedKeys, and beginFrame merges them into GameScreen.keyState once a frame. A resource is
 * read whole into data, then parsed by big-endian readers that all advance the shared position.
 * Images are built by calling beginImage, filling the palette and rows, optionally rotating or
 * flipping, then createImage, which turns palette indices into ARGB pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's canvas and loop: frame clock, keys, the in-memory resource reader and the palette
 * pixel buffer that images are decoded into.
 */
public class Engine extends GameCanvas
{
  // Loop and clock ============================================================
  public static boolean running = true;
  /**
   * Milliseconds between the last two beginFrame calls; the first frame measures from the time
   * afterCollect recorded.
   */
  public static int deltaTime;
  public static int frameCounter;
  /**
   * Follows bit 8 of the running clock, so it is on for 256 ms and off for 256 ms in turn.
   */
  public static boolean blinkOn;
  private static long lastTime;
  private static int clock;
  
  // Keys: those held and not yet consumed, and those pressed since the last frame.
  public static int heldKeys;
  /**
   * Cleared each frame, so a key pressed and released within one frame still shows for that frame.
   */
  private static int pressedKeys;
  
  // The game's 128x176 area, centred on the display.
  private static int screenWidth, screenHeight, originX, originY;
  
  // Reader ====================================================================
  public static byte[] data;
  public static int position;
  /**
   * One saved place only: a second jumpTo before jumpBack overwrites it.
   */
  private static int returnPosition;
  
  // Pixel buffer ==============================================================
  private static byte[] pixels;
  private static int[] palette;
  private static int width, height;
  private static boolean transparent;
  
  // ===========================================================================
  public Engine()
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    setFullScreenMode(true);
  }
  
  // ===========================================================================
  public void run()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    // On a display smaller than 128x176 the origin clamps to 0 and the area is cut at the right
    // and bottom; a 240x320 display gives an origin of 56,72.
    originX = Math.max(0, (screenWidth - 128) / 2);
    originY = Math.max(0, (screenHeight - 176) / 2);
    GameScreen.graphics = getGraphics();
    // Translating once lets all later drawing use game coordinates, 0 to 127 across and 0 to 175
    // down.
    GameScreen.graphics.translate(originX, originY);
    // Sets lastTime before the loop, so the first deltaTime is a frame's length and not the whole
    // clock value.
    afterCollect();
    GameScreen.initGame();
    
    while (running)
    {
      // The frame's work is timed so the sleep pads each frame to about 40 ms, and sleeps at least
      // 1 ms when a frame runs late.
      long start = System.currentTimeMillis();
      
      GameScreen.beginFrame();
      GameScreen.handleState();
      GameScreen.runFrame();
      flushGraphics();
      
      // About 25 frames a second, as on a phone.
      try { Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - start))); } catch (InterruptedException e) {}
    }
  }
  
  // ===========================================================================
  public static void beginFrame()
  {
    long now = System.currentTimeMillis();
    
    deltaTime = (int)(now - lastTime);
    lastTime = now;
    frameCounter++;
    clock += deltaTime;
    blinkOn = (clock & 256) != 0;
    
    // Includes keys already released this frame, through the pressed bits.
    GameScreen.keyState = heldKeys | pressedKeys;
    pressedKeys = 0;
  }
  
  // ===========================================================================
  public static void afterCollect()
  {
    lastTime = System.currentTimeMillis();
  }
  
  // ===========================================================================
  public static void drawSplashFrame(Graphics g)
  {
    // Negative coordinates reach the display edges because of the translation; the four bars paint
    // everything outside the game area black, then the clip goes back to the game area.
    g.setClip(-originX, -originY, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(-originX, -originY, screenWidth, originY);
    g.fillRect(-originX, 176, screenWidth, screenHeight);
    g.fillRect(-originX, 0, originX, 176);
    g.fillRect(128, 0, screenWidth, 176);
    g.setClip(0, 0, 128, 176);
  }
  
  // Keys ======================================================================
  private int keyBit(int keyCode)
  {
    int bits = 0;
    
    // Digits 0 to 9 give bits 0x200 to 0x40000, star 0x80000 and pound 0x100000; the soft keys -6
    // and -7 return at once and never reach getGameAction.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) bits = 0x200 << (keyCode - KEY_NUM0);
    else if (keyCode == KEY_STAR) bits = 0x80000;
    else if (keyCode == KEY_POUND) bits = 0x100000;
    else if (keyCode == -6) return 0x200000;
    else if (keyCode == -7) return 0x400000;
    
    try
    {
      // A key that is also a game action gets both bits; getGameAction throws
      // IllegalArgumentException for a code it does not know, which leaves only the key bits.
      switch (getGameAction(keyCode))
      {
        case LEFT:   bits |= 1; break;
        case RIGHT:  bits |= 2; break;
        case UP:     bits |= 4; break;
        case DOWN:   bits |= 8; break;
        case FIRE:   bits |= 16; break;
        case GAME_A: bits |= 32; break;
        case GAME_B: bits |= 64; break;
        case GAME_C: bits |= 128; break;
        case GAME_D: bits |= 256; break;
      }
    }
    catch (IllegalArgumentException e) {}
    
    return bits;
  }
  
  protected void keyPressed(int keyCode)
  {
    int bit = keyBit(keyCode);
    
    heldKeys |= bit;
    pressedKeys |= bit;
  }
  
  protected void keyReleased(int keyCode)
  {
    // Release clears only the held bit; a pressed bit stays until the next beginFrame.
    heldKeys &= ~keyBit(keyCode);
  }
  
  protected void hideNotify()
  {
    GameScreen.suspendRace();
  }
  
  // Reader ====================================================================
  public static void openStream(String path)
  {
    try
    {
      InputStream in = Engine.class.getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      
      // Copies in 1024-byte pieces until read returns -1 at the end of the stream.
      for (int n; (n = in.read(buffer)) > 0; )
        out.write(buffer, 0, n);
      
      in.close();
      data = out.toByteArray();
      position = 0;
    }
    catch (Exception e)
    {
      // Any failure, including the null stream that getResourceAsStream gives for a missing path,
      // ends in this exception.
      throw new RuntimeException("Missing resource " + path);
    }
  }
  
  public static void closeStream()
  {
    data = null;
  }
  
  /** An archive is a u16 entry count and a u32 offset per entry; opening it selects entry 0. */
  public static void openArchive(String path)
  {
    openStream(path);
    seekEntry(0);
  }
  
  public static void closeArchive()
  {
    closeStream();
  }
  
  public static void seekEntry(int entry)
  {
    // Reads the entry's u32 offset from the table after the 2-byte count and moves there; entry 3
    // takes its offset from bytes 14 to 17.
    position = 2 + 4 * entry;
    position = readInt();
  }
  
  public static int readByte()
  {
    // Sign-extended, from -128 to 127.
    return data[position++];
  }
  
  public static int readUnsignedByte()
  {
    return data[position++] & 255;
  }
  
  public static short readShort()
  {
    return (short) readUnsignedShort();
  }
  
  public static int readUnsignedShort()
  {
    return readUnsignedByte() << 8 | readUnsignedByte();
  }
  
  public static int readInt()
  {
    // High word first; a value with its top bit set comes back negative.
    return readUnsignedShort() << 16 | readUnsignedShort();
  }
  
  public static String readString()
  {
    int length = readUnsignedShort();
    String s = "";
    
    try
    {
      // Steps back over the 2-byte length so readUTF sees the length and text together; if
      // decoding throws, position still moves past the string.
      s = new DataInputStream(new ByteArrayInputStream(data, position - 2, length + 2)).readUTF();
    }
    catch (Exception e) {}
    
    position += length;
    return s;
  }
  
  public static void readBytes(byte[] buffer)
  {
    System.arraycopy(data, position, buffer, 0, buffer.length);
    position += buffer.length;
  }
  
  public static void skip(int count)
  {
    position += count;
  }
  
  public static void jumpTo(int offset)
  {
    returnPosition = position;
    position = offset;
  }
  
  public static void jumpBack()
  {
    position = returnPosition;
  }
  
  // Pixel buffer ==============================================================
  public static void beginImage(int w, int h, int colours, boolean transparentZero)
  {
    width = w;
    height = h;
    // Allocates new buffers, so it must come before any palette, row or drawing call; the palette
    // size sets how many 3-byte colours readPalette consumes.
    pixels = new byte[w * h];
    palette = new int[colours];
    transparent = transparentZero;
  }
  
  public static void setPaletteColor(int index, int rgb)
  {
    palette[index] = rgb;
  }
  
  public static void readPalette()
  {
    copyPalette(data, position);
    position += palette.length * 3;
  }
  
  public static void copyPalette(byte[] source, int offset)
  {
    for (int i = 0; i < palette.length; i++, offset += 3)
      palette[i] = (source[offset] & 255) << 16 | (source[offset + 1] & 255) << 8 | source[offset + 2] & 255;
  }
  
  public static void readRow(int y)
  {
    copyRow(data, position, y);
    position += width;
  }
  
  public static void copyRow(byte[] source, int offset, int y)
  {
    // Row y starts at y * width, and the source must hold width bytes from offset.
    System.arraycopy(source, offset, pixels, y * width, width);
  }
  
  public static void fill(int index)
  {
    for (int i = 0; i < pixels.length; i++)
      pixels[i] = (byte) index;
  }
  
  public static void drawBufferLine(int x0, int y0, int x1, int y1, int index)
  {
    // An integer line walk with dy kept negative; points outside the buffer are skipped, so a line
    // may cross the edges.
    int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
    int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
    int error = dx + dy;
    
    while (true)
    {
      if (x0 >= 0 && x0 < width && y0 >= 0 && y0 < height)
        pixels[y0 * width + x0] = (byte) index;
      
      if (x0 == x1 && y0 == y1)
        return;
      
      int e2 = 2 * error;
      if (e2 >= dy) { error += dy; x0 += sx; }
      if (e2 <= dx) { error += dx; y0 += sy; }
    }
  }
  
  /** Turns the buffer a quarter turn clockwise. */
  public static void rotate90()
  {
    byte[] turned = new byte[pixels.length];
    
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
        turned[x * height + (height - 1 - y)] = pixels[y * width + x];
    
    pixels = turned;
    int w = width;
    width = height;
    height = w;
  }
  
  public static void flipHorizontal()
  {
    // Swaps from both ends of each row toward the middle; the centre pixel of an odd width stays
    // put.
    for (int y = 0; y < height; y++)
      for (int l = y * width, r = l + width - 1; l < r; l++, r--)
      {
        byte b = pixels[l];
        pixels[l] = pixels[r];
        pixels[r] = b;
      }
  }
  
  public static void flipVertical()
  {
    byte[] row = new byte[width];
    
    for (int t = 0, b = height - 1; t < b; t++, b--)
    {
      System.arraycopy(pixels, t * width, row, 0, width);
      System.arraycopy(pixels, b * width, pixels, t * width, width);
      System.arraycopy(row, 0, pixels, b * width, width);
    }
  }
  
  public static Image createImage()
  {
    int[] argb = new int[width * height];
    
    for (int i = 0; i < argb.length; i++)
    {
      int index = pixels[i] & 255;
      // With transparentZero set, index 0 gets alpha 0; every other index is made fully opaque.
      argb[i] = transparent && index == 0 ? 0 : 0xFF000000 | palette[index];
    }
    
    return Image.createRGBImage(argb, width, height, true);
  }
}
