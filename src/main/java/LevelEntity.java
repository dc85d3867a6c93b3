/*
 * Menu entries read from a binary level stream, each being one of three kinds: a plain button, an
 * option selector, or a screen entry with a box, a title and subtitles. loadStrings must run
 * first, because every string in a level is stored as an index into the shared strings table.
 * loadLevel reads the string tables and then pages of entries, each beginning with its kind,
 * followed by fields for that kind; positions are stored in thousandths of the 128 by 176 area.
 * Option selectors keep their chosen index either in the shared variables array or in their own
 * field. draw uses the kind to pick a drawing method, and offsetX shifts every entry sideways.
 */
import javax.microedition.lcdui.Graphics;

public class LevelEntity
{
  // TYPES =====================================================================
  public final static int ITEM_PLAIN = 1;
  public final static int ITEM_OPTION_SELECT = 2;
  public final static int ITEM_SCREEN = 3;
  
  // ---------------------------------------------------------------------------
  public static int[] variables = new int[90];
  public static String[][] stringTables;
  public static String[] menuLabels;
  public static String[] itemNames;
  public static String[] strings;
  
  public static int offsetX;
  
  private int kind;
  
  public String label;
  public int labelX, y, align, lineSpacing, flags, fontId;
  public String[] options;
  private int ownValue;
  public int optionX, optionY, optionAlign;
  public int varIndex, rightX, barX, boxLeft, boxTop, boxRight, boxBottom;
  public String title;
  public String[] subtitles;
  public int iconId, extra;
  
  public boolean isOptionSelect() { return kind == ITEM_OPTION_SELECT; }
  public boolean isScreen() { return kind == ITEM_SCREEN; }
  
  /**
   * Only plain and screen entries with bit 0 of flags set count as interactive; option selectors
   * never do.
   */
  public boolean isInteractive() { return (flags & 1) == 1 && (kind == ITEM_PLAIN || kind == ITEM_SCREEN); }
  
  public void draw(Graphics g, int state) {
    switch (kind) {
      case ITEM_PLAIN: drawButton(g, state); break;
      case ITEM_OPTION_SELECT: drawItem(g, state); break;
      case ITEM_SCREEN: drawButton(g, state); break;
    }
  }

  /**
   * Thousandths to pixels: 500 gives 128*500/1000-1 = 63 for x and 87 for y, while scaledRight
   * gives 66, so boxes extend a little past their stored edges.
   */
  private static final int scaledX() {  return 128 * Engine.readShort() / 1000 - 1; }
  private static final int scaledY() {  return 176 * Engine.readShort() / 1000 - 1; }

  private static final int scaledRight() { return 128 * Engine.readShort() / 1000 + 2; }
  private static final int scaledBottom() { return 176 * Engine.readShort() / 1000 + 2; }

  private static final String readString() {
    // Index into strings, which loadStrings must already have filled.
    int index = Engine.readUnsignedShort();
    
    return strings[index];
  }
  
  // =========================================================================
  private static final String[] readStringArray()
  {
    // Between Engine.jumpTo, called with the first short doubled, and Engine.jumpBack, a count and
    // that many string indices are read.
    int length = Engine.readUnsignedShort();
    
    Engine.jumpTo(length * 2);
    
    length = Engine.readUnsignedShort();
    
    String[] array = new String[length];
    
    for (int i = 0; i < length; i++)
      array[i] = readString();
    
    Engine.jumpBack();
    
    return array;
  }
  
  // =========================================================================
  public static final void loadStrings(String path)
  {
    Engine.openStream(path);
    // The stream holds a header int, a count, and then that many strings.
    Engine.readInt(); // Skip string table header (not needed)
    
    int length = Engine.readInt();
    
    strings = new String[length];
    
    for (int i = 0; i < length; i++)
      strings[i] = Engine.readString();
    
    Engine.closeStream();
  }

  public static final LevelEntity[][] loadLevel(String path, boolean keepValues) {
	LevelEntity[][] les = null;
	LevelEntity le = null;
	int pageCount, totalCount, i, j, value, tableCount;
	  
	Engine.openStream(path);
	
	// Level order: string table count, the tables, menu labels, item names, page count, then for
	// each page an entry count and its entries.
	tableCount = Engine.readUnsignedShort();
	
	stringTables = new String[tableCount][];
	
	for (i = 0; i < tableCount; i++)
	  stringTables[i] = readStringArray();
	
	menuLabels  = readStringArray();
	itemNames   = readStringArray();
	totalCount = Engine.readUnsignedShort();
	les = new LevelEntity[totalCount][];
	  
	for (i = 0; i < totalCount; i++) {
	pageCount = Engine.readUnsignedShort();
	les[i] = new LevelEntity[pageCount];
	  
	for (j = 0; j < pageCount; j++) {
		le = new LevelEntity();
		// The kind is stored as a negated signed short: 0xFFFF becomes -1 and then 1, ITEM_PLAIN,
		// while 0xFFFE gives 2.
		le.kind = -(short) Engine.readUnsignedShort();

		switch (le.kind) {
			case ITEM_PLAIN:
	  
				le.label = readString();
				le.labelX = scaledX();
				le.y = scaledY();
				le.align = Engine.readShort();
				le.lineSpacing = Engine.readShort();
				le.flags = Engine.readShort();
			  
				break;

			case ITEM_OPTION_SELECT:
	  
				le.label = readString();
				le.labelX = scaledX();
				le.y = scaledY();
				le.align = Engine.readShort();
				le.lineSpacing = Engine.readShort();
				le.optionX = scaledX();
				le.optionY = scaledY();
	  
				le.options = readStringArray();
				
				// The stored value is always read so the stream stays aligned, but it is applied
				// only when keepValues is set. When varIndex is 0 or more, it is written into the
				// shared variables.
				value = Engine.readShort();
				
				le.optionAlign = Engine.readShort();
				le.varIndex = Engine.readShort();
				le.barX  = scaledX();
				le.rightX = scaledX();
				le.fontId  = Engine.readShort();
				le.flags = Engine.readShort();
				
				if (keepValues)
					le.setValue(value);
				
				break;
				
			case ITEM_SCREEN:
	  
				le.label = readString();
				le.labelX = scaledX();
				le.y = scaledY();
				le.align = Engine.readShort();
				le.lineSpacing = Engine.readShort();
				le.boxLeft = scaledX();
				le.boxTop = scaledY();
				le.boxRight = scaledRight();
				le.boxBottom = scaledBottom();
				le.title = readString();
				le.subtitles = readStringArray();
				le.iconId = Engine.readShort();
				le.extra = Engine.readShort();
				le.flags = Engine.readShort();
				  
				break;
			default:
				// An unknown kind ends loading early: the current page keeps nulls from this entry
				// on, and later pages stay null.
				Engine.closeStream();
				return les;
		}
		  
		les[i][j] = le;
	}
	  
	// One progress tick for each page.
	CachedImage.tickProgress();
	}
	  
	Engine.closeStream();
	  
	return les;
  }
  
  // =========================================================================
  public void drawButton(Graphics g, int state)
  {
    // This tests flags for exactly 1, unlike the bit test in isInteractive. The selector frame is
    // picked by state and sits at y=158, and the text is centered on it: with a frame 40 wide, w
    // is 20, so x is offsetX+96 for RIGHT alignment and offsetX+32 otherwise.
    if (flags == 1) // Button drawn near the bottom of the screen.
    {
      int w = GameScreen.selectorImage.getFrameWidth(0) >> 1;
      int x = offsetX + (align == Graphics.RIGHT ? 11 + 105 - w : 11 + 1 + w);
			int y = 158;
			
      GameScreen.selectorImage.drawFrameCentered(g, state, x, y);
      GameScreen.largeFont.drawText(g, label, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }
    else
    {
      // A black outline 103 by 14 is drawn around a fill that sits one pixel inside it.
      g.setColor(0);
      g.drawRect(offsetX + 11, y - 2, 103, 14);
      // State 1 is the highlighted one.
      g.setColor(state == 1 ? 0xFFB000 : 0xFF0000);
      g.fillRect(offsetX + 11 + 1, y - 1, 103 - 1, 14 - 1);
      
      GameScreen.largeFont.drawText(
        g, label, offsetX + labelX, y - 1 + 6, align | Graphics.VCENTER);
    }
  }
  
  // =========================================================================
  public void scroll(int delta)
  {
    // Adding options.length keeps the sum non-negative before the modulo: with 3 options, value 0
    // and delta -1 give (0-1+3)%3 = 2.
    setValue((getValue() + delta + options.length) % options.length);
  }
  
  // =========================================================================
  public int getValue()
  {
    // A varIndex of 0 or more reads the shared variables slot instead of this entry's own value.
    return varIndex >= 0 ? variables[varIndex] : ownValue;
  }
  
  // =========================================================================
  public void setValue(int value)
  {
    if (varIndex >= 0)
      variables[varIndex] = value;
    else
      ownValue = value;
  }
  
  // =========================================================================
  public void drawItem(Graphics g, int state)
  {
    // With flags 1, a black backing is drawn first, then an orange (selected) or red inner box
    // over it.
    g.setColor(0); // Black
    
    if (state == 1) // Highlight menu item if selected.
    {
      if (flags == 1)
      {
				g.fillRect(offsetX + barX, optionY, 104, 15);
				
				g.setColor(0xFFB000); // Orange 
				g.fillRect(offsetX + 12, y - 1, 103 - 1, 14 - 1);
      }
      
      // Arrows are shown only on the selected item, at barX and at rightX minus the arrow width.
      GameScreen.arrowSprite.drawFrame(g, 0, offsetX + barX, optionY);
      GameScreen.arrowSprite.drawFrame(g, 1, offsetX + rightX - GameScreen.arrowSprite.getFrameWidth(0), optionY);
    }
    else // Not selected.
    {
      if (flags == 1)
      {
				g.fillRect(offsetX + 12 - 1, y - 2, 104, 15);
				g.setColor(0xFF0000); // Red
				g.fillRect(offsetX + 12, y - 1, 103 - 1, 14 - 1);
      }
    }
    
    // fontId 1 uses the large font, and any other value uses the active font.
    BitmapFont font = fontId == 1 ? GameScreen.largeFont : GameScreen.activeFont;
    
    font.drawText(g, label, offsetX + labelX, y, align);
    // The current value indexes options, so it must stay inside the array; scroll keeps it there.
    font.drawText(g, options[getValue()], offsetX + optionX, optionY, optionAlign);
  }
  
  // =========================================================================
  public void drawScreen(Graphics g)
  {
    // Draw Menu Tip Background.
    if (GameScreen.backgroundImage2 != null)
      GameScreen.backgroundImage2.drawCentered(g);
    else
    {
      g.setColor(0); // Black
      g.fillRect(0, 0, 128, 176);
    }
    
    g.setColor(0xFFFFFF); // White
    
    g.fillRect(8, 25, 112, 126); // Fill box for inner border
    
    g.setColor(0); // Black
    g.fillRect(8 + 2, 25 + 2, 112 - 4, 126 - 4);
    
    // The bottom bar is as tall as the border tile when one exists, and otherwise one large-font
    // line plus 2. The title is drawn at one fifth of each dimension, (25,35).
    int height = GameScreen.borderTile == null ?
      GameScreen.largeFont.lineHeight + 2 : GameScreen.borderTile.getHeight();
    
    // Bottom bar background.
		g.setColor(0);
		g.fillRect(0, 176 - height, 128, height);
    
    // Draw menu tip title.
    GameScreen.largeFont.drawText(g, title, 128 / 5, 176 / 5, 0);
    // Draw tip subtitles.
    GameScreen.largeFont.drawText(g, subtitles[0], 0, 176, Graphics.LEFT | Graphics.BOTTOM);
    // subtitles needs at least two entries, drawn bottom-left and bottom-right.
    GameScreen.largeFont.drawText(g, subtitles[1], 128, 176, Graphics.RIGHT | Graphics.BOTTOM);
  }
}
