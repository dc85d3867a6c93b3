/*
 * Holds decoded images or frame arrays, handed out from a 64-slot pool that is built on first use,
 * with each slot tagged by the current group. Factory methods acquire a holder and then fill it
 * from a resource path, a blank image, or Engine's stream. createGrid, createSingle, setFrame and
 * setFrames first seek an entry, and decodeImage or decodeSheet then read a header of four
 * unsigned shorts, a palette and pixel rows into Engine before asking it for the Image. A palette
 * index stored by setPalette makes the decoders copy that palette instead of the stored one. Image
 * creation can tick a progress counter, which redraws a frame through GameScreen between
 * beginProgress and endProgress.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holder for one image or an array of frames, handed out only by acquire, since the constructor is
 * private: from a fixed pool of 64 slots, or outside the pool once all 64 are in use.
 */
public class CachedImage
{
  // Properties ================================================================
  public Image   image;
  public Image[] frames;
  
  // -------------------------------------------------------------------------
  private int group;
  /**
   * Set by acquire and cleared by release; a slot whose flag is false is reused by the next
   * acquire.
   */
  private boolean inUse;
  
  // -------------------------------------------------------------------------
  private static int paletteIndex = -1;
  
  // Progress Bar
  public static boolean progressEnabled = false;
  public static boolean progressAborted = false;
  /**
   * progressValue counts ticks and is capped at progressMax.
   */
  private static int progressMax;
  private static int progressValue;
  
  // Memory Management
  private static int currentGroup = 0;
  /**
   * Null until the first acquire, which creates all 64 slots at once.
   */
  private static CachedImage[] pool;
  
  // Constructor ===============================================================
  private CachedImage() {}
  
  // Sprite Sheet Methods ======================================================
  public final int getFrameWidth(int frame)  { return frames[frame].getWidth(); }
  public final int getFrameHeight(int frame) { return frames[frame].getHeight(); }
  public final int getWidth()               { return image.getWidth(); }
  public final int getHeight()              { return image.getHeight(); }
  
  public int getFrameCount()
  {
    return frames.length;
  }
  
  // =========================================================================
  // Returns the approximate memory usage of the image in bytes.
  public final int getMemoryBytes()
  {
    // Counts the width times height pixels of the image and of each non-null frame, then doubles
    // the sum, which assumes two bytes per pixel: a 16x16 image plus two 8x8 frames gives
    // (256+128)*2 = 768.
    int size = 0;
    
    if (image != null)
      size += image.getWidth() * image.getHeight();
    
    if (frames != null)
    {
      Image frame;
      
      for (int i = 0; i < frames.length; i++)
      {
        frame = frames[i];
        if (frame != null)
          size += frame.getWidth() * frame.getHeight();
      }
    }
    
    return size * 2;
  }
  
  // =========================================================================
  public final boolean isFree()
  {
    return !inUse;
  }
  
  // =========================================================================
  public final void release()
  {
    // Drops every image reference, including each frame element, so that acquire can reuse the
    // slot and the images can be collected.
    inUse = false;
    image = null;
    
    if (frames == null)
      return;
    
    for (int i = 0; i < frames.length; i++)
      frames[i] = null;
    
    frames = null;
  }
  
  // LCDUI Graphic Methods =====================================================
  public Graphics getGraphics()
  {
    return image.getGraphics();
  }
  
  // =========================================================================
  public final void drawImage(Graphics g, int x, int y)
  {
    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  // =========================================================================
  public final void drawFrame(Graphics g, int f, int x, int y)
  {
    g.drawImage(frames[f], x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  // =========================================================================
  public final void drawCentered(Graphics g)
  {
    // Center of the 128 by 176 area used throughout.
    drawCenteredAt(g, 64, 88);
  }
  
  // =========================================================================
  public final void drawCenteredAt(Graphics g, int cx, int cy)
  {
    // The halved size moves the anchor to the top-left: a 30x20 image centered on (64,88) is drawn
    // at (49,78).
    g.drawImage(
      image,
      cx - (image.getWidth() >> 1), cy - (image.getHeight() >> 1),
      Graphics.TOP | Graphics.LEFT
    );
  }
  
  // =========================================================================
  public final void drawFrameCentered(Graphics g, int f, int cx, int cy)
  {
    Image frame = frames[f];
    
    g.drawImage(
      frame,
      cx - (frame.getWidth() >> 1), cy - (frame.getHeight() >> 1),
      Graphics.TOP | Graphics.LEFT
    );
  }
  
  // =========================================================================
  public final void drawFrameBottomCentered(Graphics g, int f, int cx, int cy)
  {
    Image frame = frames[f];
    
    // The frame is centered horizontally, with its bottom edge on cy.
    g.drawImage(
      frame,
      cx - (frame.getWidth() >> 1), cy - frame.getHeight(),
      Graphics.TOP | Graphics.LEFT
    );
  }
  
  // =========================================================================
  public final void drawClipped(Graphics g,
                                int dstX, int dstY,
                                int regX, int regY, int regW, int regH)
  {
    // The clip is set to the destination rectangle, and the image is offset so that the pixel at
    // (regX,regY) lands on (dstX,dstY). The clip is then reset to the full area.
    g.setClip(dstX, dstY, regW, regH);
    g.drawImage(image, dstX - regX, dstY - regY, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 128, 176);
  }
  
  // =========================================================================
  public final void drawTiles(Graphics g, int idx, int cols, int rows, int x, int y)
  {
    // The image is split into cols by rows equal tiles, with idx in row-major order: a 64x32 image
    // with 4 columns and 2 rows gives 16x16 tiles, so idx 5 starts at (16,16).
    int w = image.getWidth() / cols;
    int h = image.getHeight() / rows;
    int tx = (idx % cols) * w;
    int ty = (idx / cols) * h;
    
    g.clipRect(x, y, w, h);
    g.drawRegion(image, tx, ty, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 128, 176);
  }
  
  // ===========================================================================
  // Image Loading Methods
  
  public static final void setPalette(int idx)
  {
    // Remembers the stream position of the entry; the decoders later copy the palette from
    // Engine.data at that position instead of reading each image's own palette.
    Engine.seekEntry(idx);
    paletteIndex = Engine.position;
  }
  
  // =========================================================================
  public static final void resetPalette()
  {
    // With -1, the decoders read the palette stored with each image.
    paletteIndex = -1;
  }
  
  // =========================================================================
  public static final CachedImage createFrames(int length)
  {
    CachedImage ci = CachedImage.acquire();
    
    // Only the array is made; its slots stay null until setFrame or setFrames fill them.
    ci.frames = new Image[length];
    
    return ci;
  }
  
  // =========================================================================
  public static final CachedImage createFromBuffer()
  {
    CachedImage ci = CachedImage.acquire();
    
    ci.image = Engine.createImage();
    CachedImage.tickProgress();
    
    return ci;
  }
  
  // =========================================================================
  public static final CachedImage createBlank(int w, int h)
  {
    CachedImage ci = CachedImage.acquire();
    
    ci.image = Image.createImage(w, h);
    CachedImage.tickProgress();
    
    return ci;
  }
  
  // =========================================================================
  public static final CachedImage createFromPath(String path)
  {
    CachedImage ci = CachedImage.acquire();
    
    try
    {
      // If loading throws, the image stays null, and the holder is still returned and the progress
      // is still ticked.
      ci.image = Image.createImage(path);
    }
    catch (Exception e) {}
    
    CachedImage.tickProgress();
    
    return ci;
  }
  
  // =========================================================================
  public static final CachedImage createGrid(
    int paletteID, int frameWidth, int frameHeight, int flags)
  {
    // frameWidth and frameHeight act as column and row counts here: decodeSheet divides the sheet
    // size by them.
    Engine.seekEntry(paletteID);
    
    return createSheet(frameWidth, frameHeight, flags);
  }
  
  // =========================================================================
  public static final CachedImage createSingle(int paletteID, int flags)
  {
    CachedImage ci = CachedImage.acquire();
    
    Engine.seekEntry(paletteID);
    
    ci.image = decodeImage(flags);
    
    return ci;
  }
  
  // =========================================================================
  public static final void setFrame(CachedImage ci,
    int idx, int paletteID, int flags)
  {
    Engine.seekEntry(paletteID);
    
    ci.frames[idx] = decodeImage(flags);
  }
  
  // =========================================================================
  public static final void setFrames(CachedImage ci,
    int startIndex, int paletteID, int fw, int fh, int flags)
  {
    Engine.seekEntry(paletteID);
    
    decodeSheet(ci, startIndex, fw, fh, flags);
  }
  
  // =========================================================================
  private static final CachedImage createSheet(int frameWidth, int frameHeight, int flags)
  {
    CachedImage ci = CachedImage.acquire();
    
    // One slot for each column and row: 4 by 2 gives 8 frames, filled from index 0.
    ci.frames = new Image[frameWidth * frameHeight];
    
    decodeSheet(ci, 0, frameWidth, frameHeight, flags);
    
    return ci;
  }
  
  // =========================================================================
  private static final void decodeSheet(CachedImage ci, int index,
    int frameWidth, int frameHeight, int flags)
  {
    // The header holds width, height, palette count and format. Format bit 0 marks an empty sheet,
    // which returns with no frames written, and bit 1 is passed inverted to beginImage.
    int w = Engine.readUnsignedShort();
    int h = Engine.readUnsignedShort();
    int pc = Engine.readUnsignedShort();
    int format = Engine.readUnsignedShort();
    int pos = 0;
    
    if ((format & 1) == 1)
      return; // Empty sprite sheet
    
    // Size of one frame: a 64x32 sheet with 4 columns and 2 rows gives 16x16 frames.
    int fw = w / frameWidth;
    int fh = h / frameHeight;
    
    Engine.beginImage(fw, fh, pc, (format & 2) == 0);
    
    // Copy palette.
    if (paletteIndex > 0)
    {
      // After copying the remembered palette, the pc*3 stored palette bytes are skipped so the
      // stream lines up with the pixel data.
      Engine.copyPalette(Engine.data, paletteIndex);
      Engine.skip(pc * 3);
    }
    else
      Engine.readPalette();
    
    // Get the pixel data buffer.
    byte[] buffer;
    
    // When Engine.data is present, pixels are read in place starting from the current position.
    // Otherwise w*h bytes, one per pixel, are read into a temporary buffer.
    if (Engine.data != null)
    {
      buffer = Engine.data;
      pos = Engine.position;
    }
    else
    {
      buffer = new byte[w * h];
      Engine.readBytes(buffer);
    }
    
    int j;
    int pos2;
    
    for (int y = 0; y < frameHeight; y++)
      for (int x = 0; x < frameWidth; x++)
      {
        // Start of frame (x,y), moving y full frame-rows down and x frames across: with w=64 and
        // 16x16 frames, (1,1) starts at 1024+16 = 1040. Each of the fh rows then moves one sheet
        // width further.
        pos2 = pos + y * fh * w + x * fw;
        
        for(j = fh; j-- > 0; )
        {
          Engine.copyRow(buffer, pos2, fh - j - 1);
          pos2 += w;
        }
        
        // Each frame is flipped on its own, horizontally for flag 0x2000 and vertically for
        // 0x4000. Frames are stored in row-major order from index, so setFrames can fill a later
        // part of an existing array.
        if ((flags & 0x2000) != 0)
          Engine.flipHorizontal();
        if ((flags & 0x4000) != 0)
          Engine.flipVertical();
        
        ci.frames[index++] = Engine.createImage();
        CachedImage.tickProgress();
      }
    
    // Only the temporary buffer is dropped before requesting collection; Engine.data is left as it
    // is.
    if (buffer != Engine.data)
    {
      buffer = null;
      System.gc();
    }
  }
  
  // =========================================================================
  private static final Image decodeImage(int flags)
  {
    int w = Engine.readUnsignedShort();
    int h = Engine.readUnsignedShort();
    int pc = Engine.readUnsignedShort();
    int format = Engine.readUnsignedShort();
    boolean blank = (format & 1) == 1;
    
    // A blank image yields null when any flag is set. With flags 0, it becomes an image filled
    // with one value read from the stream.
    if (blank && flags != 0)
      return null;
    
    Engine.beginImage(w, h, pc, (format & 2) == 0);
    
    // Copy palette.
    if (paletteIndex > 0)
    {
      Engine.copyPalette(Engine.data, paletteIndex);
      Engine.skip(pc * 3);
    }
    else
      Engine.readPalette();
    
    // If the image is blank, fill the pixel buffer with a single value.
    if (blank)
    {
      Engine.fill(Engine.readInt());
      return Engine.createImage();
    }
    
    // Read each pixel row.
    for (int y = 0; y < h; y++)
      Engine.readRow(y);
    
    // Rotate and flip image if required.
    if ((flags & 0x1ff) == 90)
      Engine.rotate90();
    
    // Only a value of 90 in the low nine bits of flags rotates the image, and the rotation is done
    // before any flip.
    if ((flags & 0x2000) != 0)
      Engine.flipHorizontal();
    
    if ((flags & 0x4000) != 0)
      Engine.flipVertical();
    
    // Ticks before the image is created; the blank path above returns without ticking.
    CachedImage.tickProgress();
    
    return Engine.createImage();
  }
  
  // LOADING PROGRESS BAR ======================================================
  public static final void beginProgress(int max)
  {
    // progressMax must be non-zero before getProgressPercent is called, since that divides by it.
    progressEnabled = true;
    progressMax = max;
    progressValue = 0;
    progressAborted = false;
  }
  
  // =========================================================================
  public static final void endProgress()
  {
    progressEnabled = false;
    progressAborted = false;
    progressValue = progressMax;
  }
  
  // =========================================================================
  public static final void tickProgress()
  {
    if (!progressEnabled) return;
    
    // Each tick redraws and flushes a whole frame through GameScreen, so the loading screen
    // updates between images.
    progressValue = Math.min(progressMax, ++progressValue);
    GameScreen.beginFrame();
    
    GameScreen.runFrame();
    MainMidlet.canvas.flushGraphics();
  }
  
  // =========================================================================
  public static final int getProgressPercent()
  {
    // Integer percent: 3 ticks of 8 give 300/8 = 37.
    return 100 * progressValue / progressMax;
  }
  
  // MEMORY MANAGEMENT =========================================================
  public static final void setGroup(int group)
  {
    // Stamped on each pool slot acquired afterwards; slots made outside the pool keep group 0.
    currentGroup = group;
  }
  
  // =========================================================================
  public static final void clearGroup()
  {
    currentGroup = 0;
  }
  
  // =========================================================================
  // Returns the approximate memory usage in bytes.
  public static final int getMemoryUsage()
  {
    int bytes = 0;
    
    // Walks all 64 slots, so the pool must already exist. Free slots count only what they still
    // reference.
    for (int i = 0; i < 64; i++)
      bytes += pool[i].getMemoryBytes();
    
    return bytes;
  }
  
  // =========================================================================
  public static final void collect(int threshold)
  {
    // Returns without collecting until the first holder has been acquired.
    if (pool == null)
      return;
    
    // Trigger garbage collection.
    System.gc();
    GameScreen.afterCollect();
  }
  
  // =========================================================================
  private static final CachedImage acquire()
  {
     if (pool == null)
     {
       // The first call builds every slot and returns slot 0 already marked in use.
       pool = new CachedImage[64];
       
       for (int i = 0; i < 64; i++)
         pool[i] = new CachedImage();
       
       pool[0].group = currentGroup;
       pool[0].inUse = true;
       
       return pool[0];
     }
     
     if (getMemoryUsage() >= 0x100000) {}
    
    CachedImage ci;
    
    // Takes the first free slot in index order, clears any old references and tags it with the
    // current group. When all 64 are in use, the holder is made outside the pool.
    for (int i = 0; i < 64; i++)
    {
      ci = pool[i];
      
      if (!ci.inUse)
      {
        // A reused slot may still reference images from its last use if it was freed without
        // release, so those references are cleared here.
        ci.image = null;
        ci.frames = null;
        ci.group = currentGroup;
        ci.inUse = true;
        
        return ci;
      }
    }
    
    // This holder is not in the pool, so getMemoryUsage does not count it and releasing it frees
    // no slot.
    ci = new CachedImage();
    ci.inUse = true;
    
    return ci;
  }
}
