/*
 * Generates the resource files the game reads: lookup tables, menu pages with their strings, track
 * outlines, PNG art, sprite archives and silent sounds. main sets the output directory in dir and
 * runs each writer in turn; output is built with Buf, so multi-byte values are big-endian except
 * where the WAV header reverses them. menus collects strings through str while writing the pages
 * and writes the text file only after the last page, so every label has its id. Sprite sets are
 * packed by archive, one file each.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources: the data files (/s, /text, /menus_en, /maps, the road bands and
 * team palettes) and plain placeholder art and sounds, in the forms the game's readers take.
 * Run: java tools/Resources.java src/main/resources
 */
public class Resources
{
  /**
   * Output directory for every write; set by main before any writer runs.
   */
  static File dir;
  
  public static void main(String[] args) throws IOException
  {
    dir = new File(args.length > 0 ? args[0] : "src/main/resources");
    dir.mkdirs();
    
    tables();
    menus();
    maps();
    pngs();
    archives();
    
    for (int i = 0; i <= 5; i++)
      write("snd" + i + ".wav", silentWav());
  }
  
  // Output helpers ============================================================
  static void write(String name, byte[] bytes) throws IOException
  {
    // Replaces any existing file; the stream is closed even if writing fails.
    try (FileOutputStream out = new FileOutputStream(new File(dir, name))) { out.write(bytes); }
  }
  
  /** A byte buffer that can patch a u16 after the fact. */
  static class Buf
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    
    /**
     * Bytes written so far; menus records it as a patch position.
     */
    int size() { return out.size(); }
    /**
     * Each writer keeps only the low bits it writes, so u16(-1) gives 0xFFFF and u8(-127) gives
     * 0x81.
     */
    Buf u8(int v) throws IOException { out.writeByte(v); return this; }
    Buf u16(int v) throws IOException { out.writeShort(v); return this; }
    Buf u32(int v) throws IOException { out.writeInt(v); return this; }
    Buf add(byte[] b) throws IOException { out.write(b); return this; }
    byte[] get() { return bytes.toByteArray(); }
  }
  
  static byte[] archive(List<byte[]> entries) throws IOException
  {
    Buf b = new Buf();
    // Layout: u16 entry count, one u32 offset per entry measured from the start of the file, then
    // the entries back to back. For 3 entries the header is 2 + 4 * 3 = 14 bytes, so the first
    // entry is at 14 and, if it is 10 bytes long, the second at 24.
    int offset = 2 + 4 * entries.size();
    
    b.u16(entries.size());
    for (byte[] e : entries) { b.u32(offset); offset += e.length; }
    for (byte[] e : entries) b.add(e);
    
    return b.get();
  }
  
  // /s: a sine over one turn, and the arc cosine table of computeAngle ==============
  static void tables() throws IOException
  {
    Buf b = new Buf();
    
    b.u16(256);
    // 256 steps per turn scaled by 4096, so step 64 is 4096 and step 192 is -4096.
    for (int i = 0; i < 256; i++) b.u16((int) Math.round(Math.sin(i * Math.PI / 128) * 4096));
    
    b.u16(257);
    // Inputs 0 to 256 in 257 steps, angles in units where 512 is a half turn: input 0 gives 256,
    // input 256 gives 0.
    for (int i = 0; i <= 256; i++) b.u16((int) Math.round(Math.acos(i / 256.0) * 512 / Math.PI));
    
    write("s", b.get());
  }
  
  // /text and /menus_en ==========================================================
  static List<String> strings = new ArrayList<>();
  /**
   * Each array is a list of string ids, in the order its placeholder was written.
   */
  static List<int[]> arrays = new ArrayList<>();
  static List<int[]> patches = new ArrayList<>(); // buffer position, array id
  static Buf menu = new Buf();
  
  static int str(String s)
  {
    // Duplicates share one id, so labels such as BACK and YES, used on many pages, are stored once
    // in the text file.
    int i = strings.indexOf(s);
    if (i >= 0) return i;
    strings.add(s);
    return strings.size() - 1;
  }
  
  /** Writes a placeholder for the word offset of a string array, patched once arrays are placed. */
  static void array(String... items) throws IOException
  {
    int[] ids = new int[items.length];
    // Labels become ids here, so strings join the text list in the order the arrays are declared.
    for (int i = 0; i < items.length; i++) ids[i] = str(items[i]);
    arrays.add(ids);
    patches.add(new int[] { menu.size(), arrays.size() - 1 });
    menu.u16(0);
  }
  
  /** Thousandths of the screen that the loader scales back to the pixel given. */
  static int sx(int px) { int v = 0; while (128 * v / 1000 - 1 < px) v++; return v; }
  /**
   * Both find the smallest v whose integer value 128 * v / 1000 - 1 (176 for sy) reaches px. For
   * px 64, v 507 gives 63 and v 508 gives 64, so sx(64) is 508; sx(0) is 8.
   */
  static int sy(int px) { int v = 0; while (176 * v / 1000 - 1 < px) v++; return v; }
  
  /**
   * BOTTOM_FLAG shares the value 1 with HCENTER but goes in a different field: the last word of a
   * plain entry, or a dialog's type.
   */
  static final int LEFT = 0, HCENTER = 1, RIGHT = 8, BOTTOM_FLAG = 1;
  static final int[] ROWS = { 40, 58, 76, 94, 112, 130 };
  
  /**
   * Pages are written back to back with nothing between them but this count, so it must match the
   * entry calls that follow.
   */
  static void page(int entries) throws IOException { menu.u16(entries); }
  
  /** A plain entry: FIRE goes to target. */
  static void plain(String label, int y, int target) throws IOException
  {
    // Seven words: tag 0xFFFF, label id, x, y, alignment, target and 0; x is the screen centre,
    // 64.
    menu.u16(0xFFFF).u16(str(label)).u16(sx(64)).u16(sy(y)).u16(HCENTER).u16(target).u16(0);
  }
  
  /** A plain entry at the bottom of the screen: align LEFT (left soft key) or RIGHT (right one). */
  static void bottom(String label, int align, int target) throws IOException
  {
    menu.u16(0xFFFF).u16(str(label)).u16(sx(64)).u16(sy(158)).u16(align).u16(target).u16(BOTTOM_FLAG);
  }
  
  /** An option entry on timers[var]: LEFT/RIGHT change it, FIRE goes to target. */
  static void option(String label, int y, int target, int var, int value, String... options) throws IOException
  {
    // Tag 0xFFFE; target & 0xFFFF writes -1 as 0xFFFF. A second position at x 110 on the same row
    // follows.
    menu.u16(0xFFFE).u16(str(label)).u16(sx(16)).u16(sy(y)).u16(LEFT).u16(target & 0xFFFF)
      .u16(sx(110)).u16(sy(y));
    array(options);
    menu.u16(value).u16(RIGHT).u16(var).u16(sx(2)).u16(sx(126)).u16(1).u16(1);
  }
  
  /**
   * A dialog entry (screen kind): while its type is available FIRE opens the dialog, whose left
   * soft key (or FIRE) runs confirm and right soft key runs cancel; otherwise FIRE goes to target.
   */
  static void dialog(String label, int y, int target, int type, String title, String yes, String no,
                     int confirm, int cancel) throws IOException
  {
    // With BOTTOM_FLAG set in type the entry sits at y 158, right-aligned, and the y given is
    // ignored, which is why EXIT and MENU pass 0.
    boolean low = (type & BOTTOM_FLAG) != 0;
    
    menu.u16(0xFFFD).u16(str(label)).u16(sx(64)).u16(sy(low ? 158 : y)).u16(low ? RIGHT : HCENTER)
      .u16(target & 0xFFFF).u16(0).u16(0).u16(0).u16(0).u16(str(title));
    array(yes, no);
    menu.u16(confirm & 0xFFFF).u16(cancel & 0xFFFF).u16(type);
  }
  
  static void menus() throws IOException
  {
    String[][] help = {
      { "DRIVE TWENTY CARS ROUND", "THE TRACK. UP SPEEDS UP", "DOWN BRAKES. LEFT AND", "RIGHT STEER." },
      { "KEY 9 FIRES NITRO. WITH", "RACE AIDS ON WATCH THE", "FUEL AND TAKE THE PIT", "WHEN ASKED." },
      { "POUND SWITCHES THE VIEW.", "SOFT KEYS PAUSE THE", "RACE AND GO BACK IN", "MENUS." },
    };
    String[] labels = {
      "CHOOSE TEAM", "CHOOSE DRIVER", "SPEED", "ACCEL", "GRIP", "BRAKES", "NITRO",
      "POS", "DRIVER", "TEAM", "PTS",
      "ACCELERATE", "LEFT", "RIGHT", "PIT OR NITRO", "BRAKE", "PRESS A KEY FOR", "HELP",
      "SEASON OVER", "ST", "ND", "RD", "TH", "TEAM", "LOADING", "FINISHED", "RETIRED", "OUT OF FUEL",
      "PRESS ", "FOR THE PIT", "RETIRE", "END SOLO RUN",
    };
    String[] rounds = { "ROUND 1 OVAL", "ROUND 2 CORNER", "ROUND 3 BENDS" };
    String[] tracks = { "OVAL", "CORNER", "BENDS" };
    String[] teams = { "FER", "BAR", "REN", "BMW", "MCL", "SAU", "RBL", "TOY", "JOR", "MIN" };
    
    // The header holds the help array count, a placeholder per help page, placeholders for the
    // labels and rounds, then the page count 18, which matches pages 0 to 17 below.
    menu.u16(help.length);
    for (String[] lines : help) array(lines);
    array(labels);
    array(rounds);
    menu.u16(18);
    
    // 0 main
    page(5);
    plain("QUICK RACE", ROWS[0], 8);
    dialog("CHAMPIONSHIP", ROWS[1], 4, 2, "CONTINUE SEASON", "CONTINUE", "NEW", 2, 9);
    plain("OPTIONS", ROWS[2], 3);
    plain("HELP", ROWS[3], 64);
    dialog("EXIT", 0, -1, BOTTOM_FLAG, "EXIT GAME", "YES", "NO", 8, -1);
    // 1 after quitting a quick race
    page(2);
    plain("NEW RACE", ROWS[0], 8);
    bottom("MENU", RIGHT, 0);
    // 2 unused
    page(0);
    // 3 options
    page(9);
    option("SOUND", 14, -1, 0, 1, "OFF", "ON", "EFFECTS");
    option("ACCEL", 30, -1, 1, 1, "AUTO", "MANUAL");
    option("AIDS", 46, -1, 3, 0, "ON", "OFF");
    option("LAPS", 62, -1, 4, 1, "2", "3", "5", "7");
    option("TIME", 78, -1, 7, 2, "RANDOM", "NIGHT", "DAY");
    option("VIEW", 94, -1, 53, 0, "BEHIND", "COCKPIT");
    plain("CONTROLS", 112, 52);
    dialog("DEFAULTS", 130, -1, 0, "DEFAULT KEYS", "YES", "NO", 1, -1);
    bottom("BACK", RIGHT, 50);
    // 4 championship team
    page(2);
    option("TEAM", 138, 14, 40, 0, teams);
    bottom("BACK", RIGHT, 0);
    // 5 unused
    page(0);
    // 6 season
    page(4);
    plain("NEXT ROUND", 76, 11);
    plain("TEAMS", 94, 7);
    plain("DRIVERS", 112, 12);
    dialog("MENU", 0, -1, BOTTOM_FLAG, "SAVE SEASON", "YES", "NO", 11, 6);
    // 7 team standings
    page(1);
    bottom("BACK", RIGHT, 6);
    // 8 track
    page(2);
    option("TRACK", 100, 15, 6, 0, tracks);
    bottom("BACK", RIGHT, 0);
    // 9 race
    page(5);
    plain("FROM THE BACK", ROWS[0], 73);
    plain("RANDOM GRID", ROWS[1], 72);
    plain("QUALIFYING", ROWS[2], 71);
    plain("SOLO", ROWS[3], 74);
    bottom("BACK", RIGHT, 15);
    // 10 pause
    page(4);
    plain("CONTINUE", ROWS[0], 76);
    plain("OPTIONS", ROWS[1], 3);
    dialog("RETIRE", ROWS[2], -1, 0, "LEAVE THE RACE", "YES", "NO", 13, -1);
    dialog("QUIT", 0, -1, BOTTOM_FLAG, "QUIT RACE", "YES", "NO", 10, -1);
    // 11 round
    page(3);
    plain("RACE", 100, 73);
    plain("QUALIFYING", 118, 71);
    bottom("BACK", RIGHT, 6);
    // 12 drivers 1 to 10
    page(2);
    bottom("MORE", LEFT, 13);
    bottom("BACK", RIGHT, 6);
    // 13 drivers 11 to 20
    page(1);
    bottom("BACK", RIGHT, 6);
    // 14 driver
    page(2);
    option("DRIVER", 130, 6, 54, 0, "FIRST", "SECOND");
    bottom("BACK", RIGHT, 4);
    // 15 team
    page(2);
    option("TEAM", 138, 9, 5, 0, teams);
    bottom("BACK", RIGHT, 8);
    // 16, 17 unused
    page(0);
    page(0);
    
    // Arrays follow the pages at even offsets; their word offsets are patched in.
    byte[] head = menu.get();
    // The menu buffer holds only u16 writes, so its length is even and each array's byte position
    // halves exactly to a word offset: an array at byte 1000 gets offset 500.
    Buf all = new Buf();
    all.add(head);
    int[] offsets = new int[arrays.size()];
    for (int i = 0; i < arrays.size(); i++)
    {
      offsets[i] = all.size() / 2;
      all.u16(arrays.get(i).length);
      for (int id : arrays.get(i)) all.u16(id);
    }
    byte[] out = all.get();
    // Placeholders sit in the head, which appending arrays leaves in place, so their recorded
    // positions still hold; each offset goes in high byte first and must fit in 16 bits.
    for (int[] p : patches)
    {
      out[p[0]] = (byte) (offsets[p[1]] >> 8);
      out[p[0] + 1] = (byte) offsets[p[1]];
    }
    write("menus_en", out);
    
    Buf text = new Buf();
    // u32 0, the string count, then each string as writeUTF gives it, a u16 byte length and
    // modified UTF-8, in id order.
    text.u32(0).u32(strings.size());
    for (String s : strings) text.out.writeUTF(s);
    write("text", text.get());
  }
  
  // /maps =======================================================================
  /** Each track is turtle steps: n segments heading d (0 +x, 64 +y, 256 to a turn). */
  static final int[][][] TRACKS = {
    { {15, 0}, {1, 32}, {12, 64}, {1, 96}, {30, 128}, {1, 160}, {12, 192}, {1, 224}, {15, 0} },
    { {16, 0}, {1, 32}, {10, 64}, {1, 96}, {12, 128}, {1, 96}, {10, 64}, {1, 96}, {18, 128},
      {1, 160}, {22, 192}, {1, 224}, {16, 0} },
    { {14, 0}, {1, 16}, {4, 32}, {1, 48}, {8, 64}, {1, 96}, {14, 128}, {1, 144}, {4, 160}, {1, 176},
      {8, 192}, {1, 224}, {14, 0} },
  };
  
  static void maps() throws IOException
  {
    List<byte[]> entries = new ArrayList<>();
    entries.add(new Buf().u16(TRACKS.length).get());
    
    for (int[][] steps : TRACKS)
    {
      // One heading per segment: {15, 0} adds fifteen segments heading 0.
      List<int[]> dirs = new ArrayList<>();
      for (int[] s : steps)
        for (int i = 0; i < s[0]; i++) dirs.add(new int[] { s[1] });
      
      int n = dirs.size();
      double[] xs = new double[n + 1], ys = new double[n + 1];
      for (int i = 0; i < n; i++)
      {
        // Each segment is 40 units long; heading 64 is a quarter turn, so such a segment adds 40
        // to y.
        double a = dirs.get(i)[0] * Math.PI / 128;
        xs[i + 1] = xs[i] + 40 * Math.cos(a);
        ys[i + 1] = ys[i] + 40 * Math.sin(a);
      }
      // Spreads what is left at the end over the lap, so that it closes on its start.
      for (int i = 1; i <= n; i++)
      {
        // Point i moves back by i/n of the end's offset, so point n lands on 0, 0 like point 0; if
        // the end missed by 8 units, each point moves 8 * i / n.
        xs[i] -= xs[n] * i / n;
        ys[i] -= ys[n] * i / n;
      }
      
      // Point n is the start again, so only points 0 to n-1 count.
      double minX = 1e9, minY = 1e9, maxX = -1e9, maxY = -1e9;
      for (int i = 0; i < n; i++)
      {
        minX = Math.min(minX, xs[i]); maxX = Math.max(maxX, xs[i]);
        minY = Math.min(minY, ys[i]); maxY = Math.max(maxY, ys[i]);
      }
      
      Buf b = new Buf();
      // Header: point count, width and height of the outline plus 20, and a zero word; each point
      // is then shifted by 10, leaving a 10-unit margin on every side.
      b.u32(n).u16((int) (maxX - minX) + 20).u16((int) (maxY - minY) + 20).u16(0);
      for (int i = 0; i < n; i++)
      {
        // The curve at a point is its turn in 256ths of a turn, times 15: loadTrack clamps it.
        int turn = ((dirs.get((i + 1) % n)[0] - dirs.get(i)[0]) % 256 + 384) % 256 - 128;
        // The clamp keeps the value in a signed byte: 32 * 15 = 480 is written as 127.
        b.u16((int) Math.round(xs[i] - minX) + 10).u16((int) Math.round(ys[i] - minY) + 10)
          .u8(Math.max(-127, Math.min(127, turn * 15)));
      }
      entries.add(b.get());
    }
    
    write("maps", archive(entries));
  }
  
  // Placeholder art ==============================================================
  /** A palette-indexed picture: index 0 is transparent unless opaque. */
  static class Pic
  {
    int w, h;
    int[] palette;
    byte[] p;
    boolean opaque;
    
    Pic(int w, int h, boolean opaque, int... palette)
    {
      this.w = w; this.h = h; this.opaque = opaque; this.palette = palette;
      p = new byte[w * h];
    }
    
    Pic rect(int x, int y, int rw, int rh, int c)
    {
      // Clipped to the picture, so a box overhanging an edge draws only its inside part.
      for (int j = Math.max(0, y); j < Math.min(h, y + rh); j++)
        for (int i = Math.max(0, x); i < Math.min(w, x + rw); i++) p[j * w + i] = (byte) c;
      return this;
    }
    
    /** A triangle pointing left (dir -1) or right (dir 1) across the box. */
    Pic arrow(int x, int y, int size, int dir, int c)
    {
      // Column i is 2 * half + 1 rows tall, centred in the box; half shrinks across the box for
      // dir 1 and grows for dir -1. With size 8 the first column of a right arrow is 9 rows,
      // clipped by rect to an 8-row picture.
      for (int i = 0; i < size; i++)
      {
        int half = dir > 0 ? (size - i) / 2 : i / 2;
        rect(x + i, y + size / 2 - half, 1, 2 * half + 1, c);
      }
      return this;
    }
    
    byte[] entry() throws IOException
    {
      Buf b = new Buf();
      // Header words: width, height, palette size, and 2 when opaque else 0; then one RGB triple
      // per colour and one index byte per pixel, row by row.
      b.u16(w).u16(h).u16(palette.length).u16(opaque ? 2 : 0);
      for (int c : palette) b.u8(c >> 16).u8(c >> 8).u8(c);
      return b.add(p).get();
    }
    
    void png(String name) throws IOException
    {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      for (int i = 0; i < p.length; i++)
      {
        // Read unsigned; index 0 becomes fully transparent unless the picture is opaque, other
        // indices opaque.
        int c = p[i] & 255;
        img.setRGB(i % w, i / w, !opaque && c == 0 ? 0 : 0xFF000000 | palette[c]);
      }
      ImageIO.write(img, "png", new File(dir, name));
    }
  }
  
  /**
   * One colour per team, used for the driver portraits and the palettes in /hud and /carO.
   */
  static final int[] TEAM_COLOURS = {
    0xD01010, 0xE0E0E0, 0x2050D0, 0x3070F0, 0xC0C0C0, 0x20A0A0, 0x202080, 0xF0F0F0, 0xF0D000, 0xF08000
  };
  
  /** A font strip: a plain block per glyph, as wide as its advance allows. */
  static void font(String name, byte[] widths, int height) throws IOException
  {
    int total = 0;
    for (byte w : widths) total += w;
    Pic f = new Pic(total, height, false, 0, 0xFFFFFF);
    // Each glyph block starts at its strip position and leaves two columns free on the right and a
    // row above and below: a 6-wide glyph lights columns 0 to 3.
    for (int i = 0, x = 0; i < widths.length; x += widths[i++])
      f.rect(x, 1, widths[i] - 2, height - 2, 1);
    f.png(name);
  }
  
  static void pngs() throws IOException
  {
    new Pic(128, 176, true, 0x102040).png("back1.png");
    new Pic(128, 176, true, 0x202020).png("back2.png");
    new Pic(96, 48, true, 0x000000, 0xF0F0F0).rect(8, 8, 80, 32, 1).png("logo.png");
    new Pic(128, 120, true, 0x000000, 0xC02020).rect(8, 20, 112, 80, 1).png("title.png");
    
    Pic pilots = new Pic(130, 128, true, 0x000000, 0xE0B090);
    // The palette is replaced by twelve colours: 0 to 9 the teams, 10 left black, 11 the face.
    // Drivers fill a 5 by 4 grid of 26 by 32 cells, two per team: driver 7 is at 52, 32 in team
    // colour 3.
    pilots.palette = new int[12];
    pilots.palette[11] = 0xE0B090;
    for (int t = 0; t < 10; t++) pilots.palette[t] = TEAM_COLOURS[t];
    for (int d = 0; d < 20; d++)
    {
      int x = d % 5 * 26, y = d / 5 * 32;
      pilots.rect(x, y, 26, 32, d / 2).rect(x + 7, y + 6, 12, 14, 11);
    }
    pilots.png("pilots.png");
    
    font("menu2.png", new byte[] {
      6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 6, 5, 6, 6, 5, 7, 6, 6,
      5, 6, 3, 6, 6, 5, 6, 6, 6, 6, 5, 5, 4 }, 7);
    font("hud1.png", new byte[] { 7, 2, 7, 6, 7, 6, 7, 6, 7, 7, 4 }, 7);
    font("hud2.png", new byte[] { 9, 4, 9, 9, 11, 9, 10, 10, 10, 9 }, 11);
  }
  
  static void archives() throws IOException
  {
    List<byte[]> e = new ArrayList<>();
    
    // /menu: border, bottom button, arrows, stat bar, loading bar, map start marker
    e.add(new Pic(16, 8, true, 0x606060, 0xA0A0A0).rect(0, 3, 16, 2, 1).entry());
    e.add(new Pic(80, 16, false, 0, 0x800000, 0xFFB000).rect(0, 0, 40, 16, 1).rect(40, 0, 40, 16, 2).entry());
    e.add(new Pic(16, 8, false, 0, 0xFFFFFF).arrow(0, 0, 8, -1, 1).arrow(8, 0, 8, 1, 1).entry());
    e.add(new Pic(16, 6, false, 0, 0x404040, 0x20C020).rect(0, 0, 7, 6, 1).rect(8, 0, 7, 6, 2).entry());
    e.add(new Pic(100, 16, true, 0x404040, 0x20C020).rect(0, 0, 100, 8, 1).entry());
    e.add(new Pic(5, 5, true, 0xFFFF00).entry());
    write("menu", archive(e));
    
    // /hud
    e.clear();
    e.add(new Pic(60, 30, true, 0x000000).entry());
    e.add(new Pic(36, 22, true, 0x000000).entry());
    e.add(new Pic(60, 6, true, 0x2060FF, 0x303030).rect(30, 0, 30, 6, 1).entry());
    e.add(new Pic(30, 10, true, 0x20C020, 0x40E040, 0xE0E020, 0xE08020, 0xE02020)
      .rect(6, 0, 6, 10, 1).rect(12, 0, 6, 10, 2).rect(18, 0, 6, 10, 3).rect(24, 0, 6, 10, 4).entry());
    e.add(new Pic(4, 4, true, 0).entry());
    e.add(new Pic(48, 40, false, 0, 0, 0x303030).rect(0, 8, 48, 32, 1).rect(0, 30, 48, 10, 2).entry());
    e.add(new Pic(32, 40, false, 0, 0, 0x303030).rect(0, 20, 32, 20, 2).entry());
    e.add(new Pic(16, 8, true, 0x400000, 0xFF2020).rect(8, 0, 8, 8, 1).entry());
    e.add(new Pic(48, 16, true, 0xE0E020, 0x20C020).rect(24, 0, 24, 16, 1).entry());
    e.add(new Pic(100, 16, false, 0, 0xFFFF00, 0xFF8000, 0xFFFFFF)
      .arrow(2, 0, 16, -1, 1).arrow(22, 0, 16, -1, 2).arrow(42, 0, 16, 1, 1).arrow(62, 0, 16, 1, 2)
      .rect(80, 0, 20, 16, 3).entry());
    e.add(new Pic(36, 20, true, 0x000000).entry());
    e.add(new Pic(40, 10, true, 0xE0E020, 0x303030).rect(0, 5, 40, 5, 1).entry());
    e.add(new Pic(6, 6, true, 0xE0E020).entry());
    // Nine bytes per team: black, the team colour and a dark grey as three RGB triples.
    for (int c : TEAM_COLOURS)
      e.add(new Buf().u8(0).u8(0).u8(0).u8(c >> 16).u8(c >> 8).u8(c).u8(0x30).u8(0x30).u8(0x30).get());
    write("hud", archive(e));
    
    // /env: seven kinds of roadside sprites, three sizes each
    e.clear();
    // Seven kinds of three sizes each, stored kind by kind; sizes halve from 24 by 32 to 12 by 16
    // and 6 by 8.
    Buf counts = new Buf().u16(7);
    for (int k = 0; k < 7; k++) counts.u16(3);
    e.add(counts.get());
    int[] kindColours = { 0x108010, 0x30A030, 0x808080, 0xF0F000, 0x404040, 0xF08000, 0xA0A0A0 };
    for (int k = 0; k < 7; k++)
      for (int s = 0; s < 3; s++)
      {
        int w = 24 >> s, h = 32 >> s;
        e.add(new Pic(w, h, false, 0, kindColours[k]).rect(w / 4, 0, w / 2, h, 1).entry());
      }
    write("env", archive(e));
    
    // /fx: a small sheet, then three road bands of 16x16 blue levels: edges, lanes and a line
    e.clear();
    e.add(new Pic(16, 8, true, 0x000000, 0xFFFFFF).rect(8, 0, 8, 8, 1).entry());
    int[] roads = { 0x50, 0x60, 0x40 };
    for (int road : roads)
    {
      // A 16 by 16 band of levels: the upper 8 rows are light, with 0xF0 edges and a 0xE0 centre
      // column; the lower rows have 0x10 edges and no centre line.
      byte[] band = new byte[256];
      for (int y = 0; y < 16; y++)
        for (int x = 0; x < 16; x++)
        {
          boolean light = y < 8;
          int c = road;
          if (x == 0 || x == 15) c = light ? 0xF0 : 0x10;
          else if (x == 8 && light) c = 0xE0;
          band[y * 16 + x] = (byte) c;
        }
      e.add(band);
    }
    write("fx", archive(e));
    
    // /ref: nine small frames
    e.clear();
    for (int i = 0; i < 9; i++) e.add(new Pic(4, 4, true, 0x808080).entry());
    write("ref", archive(e));
    
    // /sky: night palette, sky tile, three horizon strips
    e.clear();
    e.add(new Buf().u8(0x00).u8(0x00).u8(0x20).u8(0x10).u8(0x10).u8(0x40).get());
    e.add(new Pic(32, 96, true, 0x4080E0, 0x80B0F0).rect(0, 48, 32, 48, 1).entry());
    for (int s = 0; s < 3; s++)
    {
      Pic hills = new Pic(128, 12, false, 0, 0x206020 + s * 0x101010);
      // Step height is (x / 16 % 3 + s + 1) * 3: for s 0 at x 32 it is 9, so the block starts at
      // row 3 and rect clips its overhang.
      for (int x = 0; x < 128; x += 16) hills.rect(x, 12 - (x / 16 % 3 + s + 1) * 3, 16, 12, 1);
      e.add(hills.entry());
    }
    write("sky", archive(e));
    
    // /carO: ten team palettes, then ten car frames from near to far
    e.clear();
    for (int c : TEAM_COLOURS)
      e.add(new Buf().u8(0).u8(0).u8(0).u8(c >> 16).u8(c >> 8).u8(c).u8(0x10).u8(0x10).u8(0x10).get());
    int[] widths = { 48, 40, 34, 28, 23, 19, 15, 12, 9, 6 };
    for (int w : widths)
    {
      // Height is half the width but at least 3, wheels a fifth but at least 1: width 48 gives 24
      // and 9, width 6 gives 3 and 1.
      int h = Math.max(3, w / 2), t = Math.max(1, w / 5);
      e.add(new Pic(w, h, false, 0, 0xFF00FF, 0x101010)
        .rect(t, h / 4, w - 2 * t, h - h / 4, 1).rect(0, h / 2, t, h / 2, 2).rect(w - t, h / 2, t, h / 2, 2)
        .rect(0, 0, w, Math.max(1, h / 6), 1).entry());
    }
    write("carO", archive(e));
  }
  
  /** A tenth of a second of silence: 8 kHz, 8 bits, mono. */
  static byte[] silentWav() throws IOException
  {
    Buf b = new Buf();
    // WAV fields are little-endian, so each u32 goes through reverseBytes and each u16 is given
    // byte-swapped: 0x0100 writes 1, for the PCM format, one channel and block align, and 0x0800
    // writes 8 bits per sample. The RIFF size counts the 36 header bytes after it plus 800 data
    // bytes.
    b.add("RIFF".getBytes()).u32(Integer.reverseBytes(36 + 800)).add("WAVEfmt ".getBytes())
      .u32(Integer.reverseBytes(16)).u16(0x0100).u16(0x0100).u32(Integer.reverseBytes(8000))
      .u32(Integer.reverseBytes(8000)).u16(0x0100).u16(0x0800)
      .add("data".getBytes()).u32(Integer.reverseBytes(800));
    // 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
    for (int i = 0; i < 800; i++) b.u8(128);
    return b.get();
  }
}
