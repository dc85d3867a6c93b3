/*
 * Draws text from one sprite strip whose glyphs sit side by side. Each glyph's width is in
 * advances, and its left edge is in offsets, which are built from those widths. Text is collected
 * in an internal buffer by setText, append and appendPadded, and drawLayout then draws it, with
 * '|' starting a new line; drawText does both steps in one call. setSprite must be called before
 * drawing, because it supplies the image and the line height. measureWidth uses the same
 * per-character rules as drawLayout, so aligned lines come out where they are measured.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
  // Properties ================================================================
  private StringBuffer text = new StringBuffer(64);
  
  private int spacing;
  private CachedImage sprite;
  private byte[]      advances;
  private int[]       offsets;
  
  public int    lineHeight;
  public int    averageWidth; // Used for spaces and unknown characters
  public String charset;
  
  // ===========================================================================
  public String toString()
  {
    return text.toString();
  }
  
  // ===========================================================================
  public StringBuffer setText(String string)
  {
    text.setLength(0);
    
    return text.append(string);
  }
  
  // ===========================================================================
  public StringBuffer append(String string)
  {
    return text.append(string);
  }
  
  // ===========================================================================
  public StringBuffer appendPadded(int i, int length)
  {
    // Takes the digit count away from the target length, and the rest is padded with zeros: for
    // i=42 and length=5, 5-2 leaves 3 zeros, giving "00042". When length is not more than the
    // digit count, no zeros are added.
    length -= i < 10 ? 1 : i < 100 ? 2 : i < 1000 ? 3 : i < 10000 ? 4 : 5;
    
    for (; length-- > 0; ) text.append('0');
    
    return text.append(i);
  }
  
  // ===========================================================================
  public BitmapFont(byte[] advances, String charset, int spacing)
  {
    setGlyphs(advances, charset, spacing);
  }
  
  // ===========================================================================
  public void setSprite(CachedImage sprite)
  {
    this.sprite     = sprite;
    // The line height is the full sprite height, so the strip holds a single row of glyphs.
    this.lineHeight = this.sprite.getHeight();
  }
  
  // ===========================================================================
  public void setGlyphs(byte[] advances, String charset, int spacing)
  {
    this.charset = charset;
    this.spacing = spacing;
    this.advances = advances;
    // offsets[i] is the sum of the advances before glyph i: advances {3,5,4} give offsets {0,3,8}
    // and a total of 12.
    this.offsets  = new int[this.advances.length];
    
    int total  = 0;
    
    // Calculate glyph offsets and average character width.
    for (int i = 0; i < this.advances.length; i++)
    {
      offsets[i] = total;
      total += this.advances[i];
    }
    
    // Integer average, which is 12/3=4 in the example above. advances must hold at least one
    // entry, since this divides by its length.
    averageWidth = total / this.advances.length;
  }
  
  // ===========================================================================
  public int measureWidth()
  {
    return measureWidth(0);
  }
  
  // ===========================================================================
  // Width of the line that starts at index i, up to the next '|', as drawLayout draws it.
  public int measureWidth(int i)
  {
    int total = 0;
    int c;
    
    for (; i < text.length() && text.charAt(i) != '|'; i++)
    {
      c = text.charAt(i);
      
      // Spaces advance by the average width only; other characters add spacing.
      if (c == ' ')
        total += averageWidth;
      else
      {
        c = charset.indexOf(c);
        // An unknown character counts as averageWidth plus spacing, exactly as drawLayout advances
        // past it without drawing.
        total += (c >= 0 ? advances[c] : averageWidth) + spacing;
      }
    }
    
    return total;
  }
  
  // ===========================================================================
  public void drawText(Graphics g, String string, int x, int y, int align)
  {
    setText(string);
    drawLayout(g, x, y, align);
  }
  
  // ===========================================================================
  public void drawLayout(Graphics g, int x, int y, int align)
  {
    int c;
		// Each line starts at this x, shifted by its own width.
		int ox = x;
    int length = text.length();
		
		// Vertical alignment is applied once, to the first line; later lines move down from there.
		if ((align & Graphics.BOTTOM) != 0) y -= lineHeight;
		else if ((align & Graphics.VCENTER) != 0) y -= lineHeight / 2;
		
    Image image = sprite.image;
    
    for (int i = 0; i < length; i++)
    {
      if (i == 0 || text.charAt(i - 1) == '|')
      {
        x = ox;
        // At the start of each line, x goes back to the anchor and is shifted left by the full
        // width of that line for RIGHT, or by half of it for HCENTER.
        if ((align & Graphics.RIGHT) != 0) x -= measureWidth(i);
        else if ((align & Graphics.HCENTER) != 0) x -= measureWidth(i) / 2;
      }
      
      c = text.charAt(i);
      
			// A '|' only moves y down; x is reset when the next character starts a new line in the
			// block above.
			if (c == ' ')
				x += averageWidth;
			else if (c == '|')
			{ y += lineHeight; }
			else
			{
				c = charset.indexOf(c);
				
				// Unknown characters get an empty space.
				int w = c < 0 ? averageWidth : advances[c];
				
				// Draw character from font sprite (fixed height).
				if (c >= 0)
				{
					// The clip is limited to the glyph cell, and the whole strip is drawn shifted
					// left by the glyph's offset so only that glyph shows: with offset 8 at x=20,
					// the strip is drawn at 12.
					g.setClip(x, y, w, lineHeight);
					g.drawImage(image, x - offsets[c], y, Graphics.TOP | Graphics.LEFT);
				}
				
				// Unknown characters still advance by averageWidth plus spacing, leaving a gap.
				x += w + spacing;
			}
    }
		
		// Restore clipping region.
		g.setClip(0, 0, 128, 176);
  }
}
