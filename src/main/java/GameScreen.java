/*
 * Runs the menu, splash and between-race screens of a 128×176 display and moves the game from one
 * screen to the next. runFrame is called once per frame. It advances the shared slide or bar
 * animation, draws the screen chosen by screenId, then passes input to handleInput, which may call
 * changeScreen. changeScreen either calls enterScreen at once or starts an animation whose end, in
 * updateAnim, enters nextScreenId; enterScreen installs the menus and sets up grids, seasons and
 * points kept in LevelEntity.variables. Heavy loading is deferred through pendingJob for
 * handleState, and the variables persist as 24-bit ints in a record store.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Engine 
{    
    // ---------- fields ----------
    public static Graphics graphics;
    
    /**
     * Bit set of pressed keys, where bit i is the key named keyNames[i]: 4 is UP, 8 DOWN, 0x10
     * FIRE and 0x600000 either MENU key. Handlers zero it together with heldKeys after acting, so
     * one press is handled once.
     */
    public static int 		keyState;
    /**
     * Action bits from mapKeysToActions, refreshed each frame on screen 70 while no animation runs
     * and lockInput is false.
     */
    public static int 		keyAction;
    public static int		pendingState;
    
    public static CachedImage	titleImage;
    public static CachedImage	logoImage;
    public static CachedImage	backgroundImage; 		// back1.png
    public static CachedImage	borderTile; 
    public static CachedImage	backgroundImage2; 		// back2.png
    public static CachedImage	selectorImage;
    public static CachedImage	arrowSprite;
    public static CachedImage	barSprite;
    public static CachedImage	pilotsImage;
    /**
     * Width of one pilot portrait: a tenth of the width of pilots.png.
     */
    public static int		pilotFrameWidth;
    public static CachedImage	sliderSprite;
    public static CachedImage	hudSprite;
    public static CachedImage	pilotCard;

    /**
     * One advance width per character of a font's character set, in the same order.
     * loadMenuResources pairs this table with "0123456789", the next with "0123456789:" and the
     * large table with the 43-character set, so each length must match its string.
     */
    private final static byte[] digitWidths		= new byte[]
    {
            9, 4, 9, 9, 11, 9, 10, 10, 10, 9
    };
    
    private final static byte[] smallDigitWidths	= new byte[]
    {
            7, 2, 7, 6, 7, 6, 7, 6, 7, 7, 4
            
    };
    
    private final static byte[] largeFontWidths	= new byte[]
    {
            6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 
            6, 5, 6, 6, 6, 6, 6, 6, 5, 6, 
            6, 6, 6, 5, 6, 6, 5, 7, 6, 6, 
            5, 6, 3, 6, 6, 5, 6, 6, 6, 6, 
            5, 5, 4, 
    };

    /**
     * Font used by drawPilotInfo, drawConfirm and the tables; set to largeFont on loading.
     */
    public static BitmapFont	activeFont;
    public static BitmapFont	largeFont;
    public static BitmapFont	smallDigitFont;
    public static BitmapFont	digitFont;
    
    public static int		timer = 0;
    public static String	statusText = "";
    public static int		variant = 0;

    /**
     * -1 before the first screen, which makes the first changeScreen enter at once. Ids below 18
     * take their menu list from menuTable.
     */
    public static int		screenId = -1;
    public static int		previousScreenId = -1;
    /**
     * Target of a pending transition; updateAnim enters it when a slide-out or bar rise ends.
     */
    public static int		nextScreenId = -1;
    
    /**
     * Dialog item opened by FIRE; while it is set, handleInput sends keys to its actions instead
     * of moving the selection.
     */
    public static LevelEntity	focusedItem = null;
    
    /**
     * Keys bound so far on screen 52, from 0 to 5; it also picks the prompt drawKeyPrompt shows.
     */
    public static int		boundKeyCount;
    public static int		selectedIndex = 0;
    
    /**
     * Number of driver slots, two per team; the grid, tables and sorts use only the first
     * slotCount entries.
     */
    public static int		slotCount;
    public static int		savedValue;
    /**
     * Set to 0 by screen 8 and the quick race, to 1 by screen 6 (points are awarded and rounds
     * counted in variables[9] only in this mode), and to 2 by screen 2.
     */
    public static int		gameMode;
    /**
     * When true, keyAction keeps its last value during a race.
     */
    public static boolean	lockInput;
    
    public static LevelEntity	menus[];
    /**
     * Menu items per screen id, loaded in loadMenuResources; enterScreen copies a row into menus.
     */
    public static LevelEntity	menuTable[][];
    
    /**
     * Horizontal pixel offset per menu item or title strip during a slide, read only through
     * getItemOffset, which gives 0 when idle.
     */
    private static int 		itemOffsets[]   = new int[16];    // per menu item
    private static int 		barWidths[]   = new int[8];     // per bar
    
    /**
     * animState is 0 idle, 1 slide-in, 2 slide-out, 3 bars rising, 4 bars dropping. animIndex
     * bounds the items or bars that move, animCount is the item count, animTimer the ms since
     * animIndex last stepped, and animDuration the ms left.
     */
    private static int 		animState, 
    				animIndex, 
    				animCount, 
    				animTimer, 
    				animDuration;
    
    public static int 		lastHighlight = -1;
    
    private static boolean 	useDefaultSettings = false;

    /**
     * Stops any animation and zeroes the slide offsets; barWidths keep their values, but drawBars
     * draws nothing once animState is 0.
     */
    public static final void resetAnim() {
        for (int i = 0; i < itemOffsets.length; i++) itemOffsets[i] = 0;
        animState = 0;
        animDuration = 0;
    }

    /**
     * Bars grow from 0 toward 20 px, covering the screen in black before the switch.
     */
    public static final void startBarsRising() {
        animState    = 3;
        animDuration = 1000;
        animIndex    = 0;
        animTimer    = 0;
        for (int i = 0; i < 8; i++) {
            barWidths[i] = 0;
        }
    }

    /**
     * Bars start full at 20 px and shrink to 0, uncovering the newly entered screen.
     */
    public static final void startBarsDrop() {
        animState    = 4;
        animDuration = 1000;
        animIndex    = 0;
        animTimer    = 0;
        for (int i = 0; i < 8; i++) {
            barWidths[i] = 20; 
        }
    }
    
    public static final void startSlideIn() {
        animState = 1;
        animDuration = 1000;
        animIndex = 0;
        animTimer = 0;
        // The fallback of 6 matches the six strips of the title image, which slides in with no menu
        // loaded.
        animCount = menus==null ? 6 : menus.length;
        for (int i = 0; i < itemOffsets.length; i++) itemOffsets[i] = -128;
    }

    public static final void startSlideOut() {
        animState = 2;
        animDuration = 1000;
        animCount = menus==null ? 6 : menus.length;
        // Sliding out starts at the last item and walks up to the first.
        animIndex = animCount-1; 
        animTimer = 0;
        for (int i = 0; i < itemOffsets.length; i++) itemOffsets[i] = 0;
    }
    
    /**
     * Draws only in the two bar states. Bars sit 20 px apart and are drawn 2 px wider than their
     * width, so a width of 20 gives 22 px and overlaps the next bar; eight bars span 160 px, past
     * the 128 px screen.
     */
    public static final void drawBars() {
    	switch (animState) {
    	case 3: // rising/dropping bars
    	case 4: 
	    {
		graphics.setColor(0);
    		for (int i = 0, x = 0; i < 8; i++, x += 20) {
		    int v = barWidths[i];
		    if (v > 0) {
			graphics.fillRect(x, 0, v + 2, 176);
		    }
		}
		break;
    	    }
    	}
    }
    
    /**
     * Advances the current animation by dt ms and returns whether it is still running. Every state
     * ends once 1000 ms have passed; a finished slide-out or bar rise then enters nextScreenId and
     * starts the matching inward animation.
     */
    public static final boolean updateAnim(int dt) {
        if (animState == 0) return false;
        animTimer += dt;

        switch (animState) {
        case 1:
            if (animTimer > 100) {
                animTimer = 0; 
                // During slide-in one more item starts moving every 100 ms, capped at the last
                // item.
                animIndex = Math.min(animCount-1, animIndex+1);
            }
            // Halving with integer division moves an offset from -128 to 0 in eight frames: -128,
            // -64, -32, … -1, then 0, since -1/2 is 0 in Java.
            for (int i=0; i<=animIndex; ++i) itemOffsets[i] /= 2; 
            break;
        case 2: 
            if (animTimer > 100) {
                animTimer = 0;
                animIndex = Math.max(0, animIndex-1);
            }
            // Each active item moves half of the remaining way to 128: 0, 64, 96, 112, … up to
            // 127, where (128-127)/2 is 0, so it stops at 127.
            for (int i=animCount-1; i>=animIndex; --i) itemOffsets[i] += (128-itemOffsets[i])/2;
            break;
        case 3: 
            // Bars join one per call rather than per 100 ms, so all eight move after eight calls.
            animIndex = Math.min(8, animIndex+1);
            for (int i=0; i<animIndex; ++i) {
                // A width goes 0, 10, 15, 17, 18, 19 and stays at 19, since (20-19)/2 is 0.
                barWidths[i] += (20-barWidths[i])/2; 
            }
            break;
        case 4: 
            animIndex = Math.min(8, animIndex+1);
            // A width goes 20, 10, 5, 2, 1, 0.
            for (int i=0; i<animIndex; ++i) barWidths[i] /= 2;
            break;
        }
        
        // animDuration covers the whole animation rather than one item, so the 1000 ms limit, not
        // the offsets, ends each state.
        animDuration -= dt;
        if (animDuration < 0) {
            animDuration = 0;
            // The state is cleared before enterScreen, and the slide-in starts only after it, for
            // two reasons. enterScreen calls resetAnim, which would wipe an animation started
            // earlier. startSlideIn also sizes itself from the menus that enterScreen has just
            // installed.
            if (animState == 2) { 
        	animState = 0; 
                enterScreen(nextScreenId);
                startSlideIn(); 
                return false; 
            }
	    if (animState == 3) { 
	        animState = 0; 
	        enterScreen(nextScreenId);
	        startBarsDrop(); 
	        return false; 
	    }
            animState = 0; 
            return false;
        }
        // True while running; false on the frame the animation ends and whenever idle.
        return true;
    }
    
    /**
     * i must be below 16, the size of itemOffsets.
     */
    public static final int getItemOffset(int i) {
        if (animState == 0) return 0;
        return itemOffsets[i];
    }
    
    public static final boolean isAnimating() {
        return animState != 0;
    }

    public static final void onEnter() {
    }

    /**
     * The /menu archive sprites load only while sliderSprite is null, and the backgrounds and
     * pilots.png only while pilotsImage is null, so repeat calls do no work once both exist.
     * drawTitle watches pilotsImage to learn that menu loading has finished.
     */
    public static final void loadMenuImages()
    {
	// The group chosen from RaceScene.seasonState stays in force only when both loads are skipped;
	// each load sets group 0 itself.
	CachedImage.setGroup(RaceScene.seasonState == 0 ? 0 : 2);
	onEnter();
	
	if (sliderSprite == null) {
	    CachedImage.setGroup(0);
	    Engine.openArchive("/menu");
	    borderTile = CachedImage.createSingle(0, 0);
    	    selectorImage = CachedImage.createGrid(1, 2, 1, 0);
    	    arrowSprite = CachedImage.createGrid(2, 2, 1, 0);
    	    barSprite = CachedImage.createGrid(3, 2, 1, 0);
    	    sliderSprite = CachedImage.createGrid(4, 1, 2, 0);
    	    hudSprite = CachedImage.createSingle(5, 0);
    	    Engine.closeArchive();
        }
	
	if (pilotsImage != null) return;

        CachedImage.setGroup(0); 
        backgroundImage = CachedImage.createFromPath("/back1.png");
        backgroundImage2 = CachedImage.createFromPath("/back2.png");
        pilotsImage = CachedImage.createFromPath("/pilots.png");
        // Ten portraits sit side by side in pilots.png.
        pilotFrameWidth = pilotsImage.getWidth()/10;
	CachedImage.clearGroup();
    }

    /**
     * Writes default key masks into the action slots variables[11..15] that mapKeysToActions
     * reads; each value uses keyState's bit layout.
     */
    public static final void applyDefaultKeys()
    {
	LevelEntity.variables[11] = 20;
	LevelEntity.variables[15] = 8;
	LevelEntity.variables[12] = 1;
	LevelEntity.variables[13] = 2;
	LevelEntity.variables[14] = 1 << 18;
    }
    
    public static final void loadSettings() 
    {
	// A missing record falls back to the default key bindings and flags useDefaultSettings.
	if (!loadScores("fastest1_119", LevelEntity.variables))
	{
	    useDefaultSettings = true;
	    applyDefaultKeys();
	}
    }

    public static final void saveSettings()
    {
	// Stores the whole variables array, so settings, points and the round counter are saved
	// together under the name loadSettings reads.
	saveScores("fastest1_119", LevelEntity.variables);
    }
    
    /**
     * The wave tables are read first because computeAngle needs angleTable. changeScreen(80)
     * enters the logo at once, since screenId is still -1.
     */
    public static final void initGame()
    {
        loadWaveTables();
	loadSettings();
	changeScreen(80);
    }

    /**
     * Fills the full 128×176 area in black and resets the clip so later drawing is not cut off.
     */
    public static final void clearScreen() 
    {
	graphics.setColor(0);
	graphics.setClip(0, 0, 128, 176);
        graphics.fillRect(0, 0, 128, 176);
    }
    
    /**
     * Ends a points season by fixing driverPlace and teamPlace from the final points, which
     * drawSeasonOver then shows. Menu images load first because that screen draws a pilot, the
     * background and the border.
     */
    public static final void endSeason() 
    {
    	loadMenuImages();
	menus = null;
        
        // buildOrderByScore relies on teamOrder and slotCount as set up for the season.
        driverPlace 	= buildOrderByScore();
        teamPlace 	= buildRankOrder(); 
        // 100 is the variables[9] value that isItemAvailable tests for types 2..5. Saved, so that a
        // restart does not offer the finished season again.
        LevelEntity.variables[9]	= 100;
        saveSettings();
    }

    /**
     * Shows the player's final driver and team places; any key press returns to screen 0.
     */
    public static final void drawSeasonOver() 
    {
	clearScreen();
	if (backgroundImage != null) backgroundImage.drawCentered(graphics);
	
	int offset = getItemOffset(0);

	largeFont.drawText(graphics, LevelEntity.menuLabels[18], 64 + offset, 17, 1);
	drawPilot(RaceScene.playerCar.driverId, 51 + offset, 35, false);
	
	// The suffix label comes from the last digit of the 1-based place. Place 2 uses
	// menuLabels[20], place 11 uses menuLabels[19], and places 4 through 10 use menuLabels[22].
	switch ((driverPlace + 1) % 10) {
	case 1: largeFont.setText(LevelEntity.menuLabels[19]); break;
	case 2: largeFont.setText(LevelEntity.menuLabels[20]); break;
	case 3: largeFont.setText(LevelEntity.menuLabels[21]); break;
	default: largeFont.setText(LevelEntity.menuLabels[22]); break;
	}
	
	int x = 38 + offset;
	// The number is drawn with digitFont, then the suffix already set in largeFont is drawn 3 px
	// past the digits' width.
	digitFont.setText("").append(driverPlace + 1);
	digitFont.drawLayout(graphics, x, 96, 32);
        
        x += digitFont.measureWidth() + 3;
        largeFont.drawLayout(graphics, x, 96, 32);
	largeFont.setText(LevelEntity.menuLabels[23]).append(" ").append(RaceScene.teamCodes[RaceScene.playerCar.driverId / 2]);
	largeFont.drawLayout(graphics, 64, 126, 3);
	
        // The team line builds the number and its suffix into one largeFont string.
        largeFont.setText("").append(teamPlace + 1);
	switch ((teamPlace + 1) % 10) {
	case 1: largeFont.append(LevelEntity.menuLabels[19]); break;
	case 2: largeFont.append(LevelEntity.menuLabels[20]); break;
	case 3: largeFont.append(LevelEntity.menuLabels[21]); break;
	default: largeFont.append(LevelEntity.menuLabels[22]); break;
	}
	largeFont.drawLayout(graphics, 64, 140, 3);
        
	drawBorder();
	
	// keyState is cleared with heldKeys so the next screen does not take the same press.
	if (keyState != 0) {
	    changeScreen(0);
	    heldKeys = 0;
            keyState = 0;
	}
    }
    
    /**
     * Y of the first ranking row. It starts at 176, below the screen, and falls as the list
     * scrolls up.
     */
    public static int scrollOffset;

    // order points by place 
    public final static byte placeBonus[] = new byte[] { 10, 8, 6, 5, 4, 3, 2, 1, 0 };
    
    public static int teamPlace;
    public static int driverPlace;
    
    /**
     * Row sizes derived from pilots.png in prepareRace: a highlight band a quarter of its height,
     * a row pitch of a third, and enough rows to fill 176 px plus two partly shown.
     */
    private static int headerHeight, rowStep, visibleRows;
    
    // setup 
    public static final void prepareRace() 
    {
    	// Runs on entering screen 77 and must come before drawRanking: it adds the finished race's
    	// points, sizes the ranking rows and fills in times for cars without one.
    	loadMenuImages();
	menus = null;
	
	scrollOffset = 176;
	
	// add points from the previous round 
	if (gameMode == 1 && RaceScene.raceType == 0)
	{
	    for (int i = 0; i < RaceScene.carCount; ++i)
	    {
		Car car = RaceScene.cars[i];
		// cars[] is taken as finishing order: 1st gets 10 points, 8th gets 1, and 9th or later
		// gets 0 through the clamp. Driver points live at variables[20 + driverId].
		LevelEntity.variables[20 + car.driverId] += placeBonus[Math.min(i, placeBonus.length - 1)];
	    }
	    // variables[9] counts rounds and variables[55] sums the player's race times.
	    ++LevelEntity.variables[9];
	    LevelEntity.variables[55] += RaceScene.playerCar.raceTime;
	}

        // pilotsImage must be loaded; loadMenuImages above ensures that.
        headerHeight = pilotsImage.getHeight() / 4;
        rowStep = pilotsImage.getHeight() / 3; 
        visibleRows = 176/rowStep + 2;

        for (int i = 0; i < RaceScene.carCount; ++i)
        {
            Car car = RaceScene.cars[i]; 
            
            // Retired cars get time 0. Other cars without a time get the player's time plus 500
            // per position in cars[] plus up to 499 more, so car 3 gets player time + 1500 +
            // 0..499.
            if (car.retired) {
                car.raceTime = 0; 
            } else if (car.raceTime == 0) {
        	// attach random offset to initial race result
        	car.raceTime = (RaceScene.playerCar.raceTime + 500 * i) + nextRandomBelow(500);
            }
        }
    }

    // draw a pilot picture
    public static final void drawPilot(int pilot, int x, int y, boolean fade) {
	        // pilot is a driver id, team * 2 + seat. With fade set, x moves left by one portrait
	        // width.
	        GameScreen.pilotsImage.drawTiles(graphics, pilot, 5, 4, x - (fade ? pilotFrameWidth : 0), y);
    }
    
    // draws the rankings before a next race 
    public static final void drawRanking() 
    { 
        // Skips rows scrolled above the top: with rowStep 20 and scrollOffset -50, start is 2 and
        // the first drawn row is at y -10. count never drops below 0 and reaches 0 once every row
        // has scrolled off, which closes the screen below.
        int start = Math.max(0, -scrollOffset / rowStep);
        int y = scrollOffset + start * rowStep;
        int count = Math.max(0, Math.min(RaceScene.carCount - start, visibleRows));

        int x = 23;
	clearScreen();
	
	if (backgroundImage != null) backgroundImage.drawCentered(graphics);

        for (int i = start; i < start + count; ++i, y += rowStep)
        {
            Car car = null;
            
            // Finds the car whose rank equals row i, since cars[] is not in rank order here.
            for (int j = 0; j < RaceScene.carCount; ++j) {
                car = RaceScene.cars[j];
                if (car.rank == i) break; 
            } 
            
            if (car == null) continue;
            
            // The player's row gets a blue band headerHeight tall behind it.
            if (car == RaceScene.playerCar) {
            	graphics.setColor(64, 64, 255);
            	graphics.fillRect(0, y, 128, headerHeight);
            }
            	
	    drawPilot(car.driverId, x, y, false);
	    digitFont.setText("").append(i + 1);
	    digitFont.drawLayout(graphics, 2, y, 0);

            // draw pilot and team name
	    String pilot = RaceScene.driverNames[car.driverId / 2][car.driverId & 1];
	    String team = RaceScene.teamCodes[car.driverId / 2];
            
	    // One largeFont string per row holds the name, best time, points in mode 1 and the team
	    // code, each part separated by '|'.
	    largeFont.setText(pilot).append("|BEST:");
	    RaceScene.formatTime(largeFont, null, car.raceTime);
            
            if (gameMode == 1)
            {
        	// Points follow placeBonus by row, the same table prepareRace used, so row 0 shows 10.
        	byte points = placeBonus[Math.min(i, placeBonus.length - 1)];
        	largeFont.append("|").append(points)
        		.append(' ').append(LevelEntity.menuLabels[10]);
            }
            largeFont.append("|").append(team);
	    largeFont.drawLayout(graphics, x + 32, y, 0);
        }
	        
	drawBorder();
	
	// scroll the list
        if ((keyState & 4) != 0) 
    	    scrollOffset = Math.min(176, scrollOffset + (deltaTime >> 1));
        else 
            scrollOffset -= (keyState & 0x10) != 0 ? deltaTime >> 1 : deltaTime >> 5;

        // Once the list has scrolled past or a MENU key is pressed, and no transition is running,
        // leaves for screen 59, whose real target chooseNextScreen picks.
        if (!isAnimating() && (count == 0 || (keyState & 0x600000) != 0)) 
        {
            heldKeys = 0; 
            keyState = 0;
            changeScreen(59);
        }
    }
    
    /**
     * Milliseconds left on the logo or title screen.
     */
    public static int splashTimer;
    /**
     * Deferred work for handleState: 0 none, 1 load the menu resources, 2 start the race.
     */
    public static int pendingJob = 0;
    public static int pageIndex;
    public static int cheatCounter;
    
    /**
     * Shows /logo.png for 1500 ms through updateLogo.
     */
    public static final void loadLogo()
    {
	logoImage = CachedImage.createFromPath("/logo.png");
	splashTimer = 1500;
	pendingJob = 0;
    }
    
    /**
     * Draws the logo and counts it down; when the time runs out the image is released and screen
     * 81 follows at once, since leaving 80 needs no animation.
     */
    public static final void updateLogo() {
	clearScreen();
        if (logoImage == null) return;
	logoImage.drawCentered(graphics);
        splashTimer -= deltaTime;

        if (splashTimer < 0)
        {
            logoImage.release(); 
            logoImage = null;
            changeScreen(81);
        }
    }
    
    /**
     * Keeps the title for at least 2000 ms counted from before the load: a load of 600 ms leaves
     * splashTimer at 1400, and a load of more than 2000 ms still leaves 1.
     */
    public static final void loadTitle()
    {   
	int start = (int)System.currentTimeMillis(); 
	titleImage = CachedImage.createFromPath("/title.png");
        splashTimer = Math.max(1, 2000 - (int)System.currentTimeMillis() + start);
	menus = null; 
	startSlideIn(); 
    }
    
    public static final void drawTitle() 
    {
    	// Once menu resources exist (pilotsImage set) and the slide is done, the title moves to
    	// screen 0.
    	if (pilotsImage != null && animState == 0) {
    	    changeScreen(0);
    	    return;
    	}
    	
    	if (titleImage == null) return;
    	
	// The title image holds six strips of equal height stacked vertically.
	final int frameHeight = titleImage.getHeight() / 6;
	
	if (animState == 0) {
	    graphics.setClip(0, 0, 128, 176);
	    titleImage.drawCentered(graphics);
	} else {
	    int y = (176 - titleImage.getHeight()) / 2;
	    for (int i = 0; i < 6; ++i, y += frameHeight) {
		int offset = getItemOffset(i);
		// Six horizontal strips, each shifted by its own slide offset so they slide in one after
		// another.
		titleImage.drawClipped(graphics, offset, y, 0, frameHeight * i, 128, frameHeight);
	    } 
	}

	// When the wait ends, pendingJob 1 makes handleState load the menu resources; only after that
	// is pilotsImage set, so the first check above passes.
	if (splashTimer > 0) {
	    splashTimer -= deltaTime; 
	    if (splashTimer <= 0) {
		splashTimer = 0;
		pendingJob = 1;
	    }
	}
    }

    /**
     * variables[0] selects the sound mode: 0 disables sound, 1 keeps track 0 looping and starts it
     * when nothing plays, and 2 stops playback when Sound.getState() returns 0.
     */
    public static final void syncSound()
    {
        Sound.setEnabled(LevelEntity.variables[0] != 0);
	if (LevelEntity.variables[0] == 1) {
	    if (!Sound.isPlaying())
		Sound.play(0, true);
	} else
	    if (LevelEntity.variables[0] == 2) {
	        if (Sound.getState() == 0) {
	            Sound.stop();
	        }
	    }
    }
    
    /**
     * Loads the fonts, HUD sprites, text, menu table and menu images between beginProgress and
     * endProgress; while CachedImage.progressEnabled is set, runFrame draws only the slider. The
     * title image is released first.
     */
    public static final void loadMenuResources() 
    {
	CachedImage.setGroup(0);
	CachedImage.beginProgress(35);
	CachedImage.tickProgress();
        titleImage.release(); 
        titleImage = null; 
        Sound.preload(1, 5);
        
        // The character string must list exactly the 43 characters that largeFontWidths sizes, in
        // order: letters, then digits, then '/' and '.'.
        largeFont = new BitmapFont(largeFontWidths, "ABC\u00c7DEFGHI\u0130JKLMNO\u00d6PQRS\u015eTU\u00dcVWXYZ0123456789/.", -1);
	activeFont = largeFont;
	CachedImage hud1 = CachedImage.createFromPath("/hud1.png");
        smallDigitFont = new BitmapFont(smallDigitWidths, "0123456789:", -1);
        CachedImage menu2 = CachedImage.createFromPath("/menu2.png");
	largeFont.setSprite(menu2);
	smallDigitFont.setSprite(hud1);
        digitFont = new BitmapFont(digitWidths, "0123456789", -1); 
        CachedImage hud2 = CachedImage.createFromPath("/hud2.png");
        digitFont.setSprite(hud2);
	
        // The strings must load before loadLevel builds the menus from them.
        LevelEntity.loadStrings("/text");
        // Tells loadLevel whether loadSettings fell back to defaults.
        menuTable = LevelEntity.loadLevel("/menus_en", useDefaultSettings);
        loadMenuImages();

	CachedImage.endProgress();
        syncSound();
    }
    
    public static final void onReset() 
    {
    }

    public static final int getTeamScore(int team)
    {
	// A team scores the sum of its two drivers: team 3 gives variables[26] + variables[27].
	return LevelEntity.variables[20 + team * 2] + LevelEntity.variables[20 + team * 2 + 1];
    }
    
    // teams and drivers in race order, then sorted by points
    private static int teamOrder[] = new int[RaceScene.carStats.length];
    /**
     * Driver ids per slot. buildPilotTable and screen 6 give slots 2i and 2i+1 to team
     * teamOrder[i], while screen 9 puts first seats in the first half and second seats in the
     * second. All four arrays are sized from RaceScene.carStats.length when this class
     * initializes.
     */
    private static int slotIds[] = new int[RaceScene.carStats.length * 2];
    private static int rankOrder[] = new int[RaceScene.carStats.length];
    private static int sortedSlots[] = new int[RaceScene.carStats.length * 2];

    /**
     * Lists the drivers of the first slotCount slots in team order, then sorts them by points,
     * highest first, into sortedSlots for drawTimeList.
     */
    public static final int buildOrderByScore() 
    {
        for (int i = 0; i < slotCount; ++i) {
            int firstDriver = teamOrder[i / 2] * 2;
            sortedSlots[i] = firstDriver + (i & 1);
        }

        // Exchange sort: each outer pass brings the highest remaining points to position i,
        // swapping only when the earlier driver has strictly fewer.
        for (int i = 0; i < slotCount - 1; i++) {
            for (int k = i + 1; k < slotCount; k++) {
                int idxI = sortedSlots[i];
                int idxK = sortedSlots[k];
                if (LevelEntity.variables[20 + idxI] < LevelEntity.variables[20 + idxK]) {
                    sortedSlots[i] = idxK;
                    sortedSlots[k] = idxI;
                }
            }
        }
        
        // Returns the player's 0-based place by points, or -1 if variables[51] is in no slot.
        for (int i = slotCount; i-- > 0;)
            if (sortedSlots[i] == LevelEntity.variables[51])
        	return i;
        
        return -1;
    }

    /**
     * Copies teamOrder into rankOrder, then sorts the first slotCount/2 teams by getTeamScore,
     * highest first, for drawRankList.
     */
    public static final int buildRankOrder() 
    {
        for (int i = 0; i<teamOrder.length; ++i)
    	    rankOrder[i] = teamOrder[i];

        // Sorts the first slotCount / 2 teams by combined points. Returns the place of
        // teamOrder[0], the player's team.
        for (int i = 0; i < slotCount / 2 - 1; i++) {
            for (int k = i + 1; k < slotCount / 2; k++) {
                int scoreI = rankOrder[i];
                int scoreK = rankOrder[k];
                if (getTeamScore(scoreI) < getTeamScore(scoreK)) {
                    rankOrder[i] = scoreK;
                    rankOrder[k] = scoreI;
                }
            }
        }

        for (int j = slotCount / 2; j-- > 0;)
            if (rankOrder[j] == teamOrder[0])
        	return j;
        
        return -1;
    }
    
    // draws the border tiles at the top and bottom
    public static final void drawBorder() {
        // Tiles the border along the top and bottom; y0 puts the bottom row flush with the lower
        // edge.
        final int y0 = 176 - borderTile.getHeight();
        for (int i=0; i < 128; i += borderTile.getWidth()) {
            borderTile.drawImage(graphics, i, 0);
            borderTile.drawImage(graphics, i, y0);
        }
    }
    
    // clears the screen and draws the background
    public static void drawBackdrop() 
    {
    	// The background is drawn centred at 64, 88, the middle of the screen, only when loaded
    	// and not freed.
    	graphics.setClip(0, 0, 128, 176);
    	graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 176);
        if (backgroundImage != null && !backgroundImage.isFree())
            backgroundImage.drawCenteredAt(graphics, 64, 88);
        drawBorder();
    }
    
    // draws the background image
    public static final void drawFadeBackground() 
    {
        // Unlike drawBackdrop, the clip is not reset here and no border is drawn.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 176);
        if (backgroundImage2 != null && !backgroundImage2.isFree())
            backgroundImage2.drawCenteredAt(graphics, 64, 88);
    }
    
    // draws menu items based on their type and state
    public static final void drawMenuItems() 
    {
        // Screens 18 and up have no menu list, so nothing is drawn for them.
        if (menus == null)
            return;

	// LevelEntity.offsetX is shared: it is set per item before drawing and zeroed when idle.
	if (animState == 0) LevelEntity.offsetX = 0;
        for (int i = 0; i < menus.length; i++) {
    	    if (animState != 0)
    		LevelEntity.offsetX = getItemOffset(i);
    	    // The selected item is drawn with state 1 and the rest with 0; an open dialog is drawn
    	    // over all items.
    	    menus[i].draw(graphics, i == selectedIndex ? 1 : 0);
        }

        if (focusedItem != null)
            focusedItem.drawScreen(graphics);
    }
    
    // draws the loading progress bar
    public static final void drawSlider(Graphics g)
    {
	// Draws the loading bar from two frames of sliderSprite, each limited by a clip: frame 0 left
	// of the progress point and frame 1 right of it. At 40% with a 100 px frame, 40 px of frame 0
	// and 60 px of frame 1 show.
	CachedImage img = sliderSprite;
	if (img == null || img.isFree() || g == null) return;

	int fw = img.getFrameWidth(0), fh = img.getFrameHeight(0);
        final int x = (128 - fw) / 2; 
	final int y = 176 - img.getFrameHeight(0) - 3;
	int w = CachedImage.getProgressPercent() * fw / 100;

	g.setClip(x, y, w, fh);
	img.drawFrame(g, 0, x, y);
	g.setClip(x + w, y, fw - w, fh);
	img.drawFrame(g, 1, x, y);
        g.setClip(0, 0, 128, 176);
	largeFont.drawText(g, LevelEntity.menuLabels[24], 64, y - 2, 33); 
    }

    // runs pending loading work
    public static final void handleState()
    { 
        // Each job runs once, since pendingJob returns to 0 after it; job 2 is requested by
        // entering screen 70.
        switch (pendingJob)
        {
	case 0: return;
	case 1: loadMenuResources(); break;
	case 2: RaceScene.startRace(); break;
        }
        
        pendingJob = 0;
    }
    
    /**
     * Pauses the race only while screen 70 is showing.
     */
    public static final void suspendRace()
    {
	if (screenId == 70) {
	    RaceScene.pause();
	}
    }
    
    // updates and displays the next frame
    public static final void runFrame()
    {
    	// While loading progress is shown, nothing else is updated or drawn.
    	if (CachedImage.progressEnabled)
    	{
    	    drawSlider(graphics);
    	    return;
    	}
	
	updateAnim(deltaTime);

        switch (screenId) 
        {
        case 0:		drawBackdrop();
        		// With RaceScene.inputEnabled, set by the cheat on screen 64, the S key starts a
        		// 20-car race straight from here on track variables[6], with team 0 leading the
        		// pilot table.
        		if (RaceScene.inputEnabled && (keyState & 0x80000) != 0)
        		{
        		    // start a race straight from this screen
        		    heldKeys = 0;
        		    keyState = 0;
        		    gameMode = 0;
        		    RaceScene.carCount = 20;
        		    slotCount = 20;
        		    buildPilotTable(0);
        		    savedValue = LevelEntity.variables[5];
        		    RaceScene.trackIndex = LevelEntity.variables[6];
        		    RaceScene.loadTrack(RaceScene.trackIndex);
        		    RaceScene.buildMinimap();
        		    // Entered at once, so that the laps and night set below stay for the race.
        		    enterScreen(73);
        		    RaceScene.lapTotal = 3;
        		    RaceScene.isNight = true;
        		}
        				break;
        case 1:		drawBackdrop();			break;
        case 2:		drawBackdrop();			break;
        case 3:		Sound.setEnabled(LevelEntity.variables[0] != 0);
        		drawFadeBackground();		syncSound(); break;
        case 4:		drawFadeBackground(); 		
                        drawPilotInfo(40);
                        // Redraws the computer teams every frame after the player's team. The
                        // order is kept in variables[40..] for screen 6.
                        slotCount = RaceScene.teamCodes.length * 2; 
	                // buildPilotTable draws the other teams at random, so they change each frame
	                // until the screen is left.
	                buildPilotTable(LevelEntity.variables[40]); 
	                for (int i = 0; i < slotCount / 2; ++i)
	                    LevelEntity.variables[40 + i] = teamOrder[i];
        				break;
        case 5:		drawFadeBackground(); 		break;
        case 6:
        {
            drawBackdrop();
            int offset = animState == 0 ? 0 : getItemOffset(0);
            int pilot = LevelEntity.variables[51];
            // pilotCard is the car sprite of the driver's team, variables[51] / 2; without one,
            // the portrait is centred instead.
            pilotCard = RaceScene.carSprites[pilot / 2];
            if (pilotCard != null) {
                drawPilot(pilot, offset + 32, 17, true);
                pilotCard.drawFrame(graphics, 0, offset + 96, 35);
                break;
            }
            drawPilot(pilot, offset + 64, 17, true);
            break;
        }
        case 7:		drawFadeBackground(); 		drawRankList();     		break;
        // Screen 8 uses two slots per team in carStats and shows the chosen track's minimap.
        case 8:		slotCount = RaceScene.carStats.length * 2; 
                        savedValue = LevelEntity.variables[5];
                        drawFadeBackground(); 		drawPreview(26);		break;
        case 9:		drawFadeBackground(); 					break;
        case 10:	drawBackdrop();							break;
        case 11:	slotCount = RaceScene.teamCodes.length * 2; 
                        savedValue = LevelEntity.variables[40];    
                        drawFadeBackground(); 		drawCounter();			break;
        case 12:
        case 13:	drawFadeBackground(); 		drawTimeList(screenId - 12);	break;
        case 14:	drawFadeBackground(); 		drawConfirm();			break;
        case 15:	drawFadeBackground(); 		drawPilotInfo(5);    		break;
        case 22:	drawBackdrop();							break;
        // Saves settings and clears Engine.running; screen 51 draws no menu.
        case 51: 	saveSettings(); 	Engine.running = false;		 break;
        case 52:	drawFadeBackground();
        		// After the fifth key, settings are saved and screen 3 is entered directly.
        		// screenId is set to previousScreenId first, so enterScreen records that screen,
        		// not 52, as previous.
        		if (boundKeyCount == 5) { 
        		    saveSettings();
                            screenId = previousScreenId;
                            enterScreen(3);
                            break;
                        }
                        drawKeyPrompt();
            			break;
        case 64:	drawFadeBackground(); 		drawSelectionList();		break;
        // The race updates and paints itself; no menus are drawn over it.
        case 70:	RaceScene.updateRace();	RaceScene.paintRace(graphics);					break;
        case 77:	drawRanking();							 break;
        case 78: 	drawSeasonOver();		break;
        case 80:	updateLogo();			break;
        case 81:	drawTitle(); 			break;
        }
	
	// Screens 51, 52, 70 and 77 draw no menu list.
	switch (screenId) {
	case 51:
	case 52:
	case 70:
	case 77: 
	    break;
	default:
	    drawMenuItems(); 
	    break;
        }
	    
        // handle controls
	handleInput();
	// Bars are drawn last so that they cover everything during a bar transition.
	drawBars();
        drawSplashFrame(graphics);
    }
    
    /**
     * Key names by bit index in keyState, looked up through getKeyLabel.
     */
    public final static String keyNames[] = new String[] 
    {
    	"LEFT", 	"RIGHT", 	"UP", 		"DOWN",
    	"FIRE",		"A", 		"B", 		"C",
    	"D", 		"0", 		"1", 		"2",
    	"3", 		"4", 		"5", 		"6",
    	"7", 		"8", 		"9", 		"S",
    	"P", 		"MENU 1", 	"MENU 2", 	"MENU 3"
    };

    public static final void drawKeyPrompt()
    {
	String s = "";
	    
	// One prompt per slot, menuLabels[11] for the first key up to [15] for the fifth; at five the
	// string stays empty, and runFrame leaves before calling this.
	if (boundKeyCount == 0)
	{
	    s = LevelEntity.menuLabels[11];
	} else
	if (boundKeyCount == 1)
	{
	    s = LevelEntity.menuLabels[12];
	} else
	if (boundKeyCount == 2)
	{
	    s = LevelEntity.menuLabels[13]; 
	} else
	if (boundKeyCount == 3)
	{
	    s = LevelEntity.menuLabels[14]; 
	} else
	if (boundKeyCount == 4)
	{
	    s = LevelEntity.menuLabels[15]; 
	}	
	
	largeFont.drawText(graphics, LevelEntity.menuLabels[16], 64, 70, 1);
	largeFont.drawText(graphics, s, 64, 105, 1);
    }
    
    public static final void drawSelectionList()
    {
	// Shows page pageIndex of LevelEntity.stringTables, one line per 8 px, with arrows when a page
	// exists before or after it.
	int x = getItemOffset(0) + 12;
	int y = 26;

	int numItems = LevelEntity.stringTables[pageIndex].length;
	int lastPage = LevelEntity.stringTables.length - 1;

	largeFont.drawText(graphics, LevelEntity.menuLabels[17], 64 + getItemOffset(0), 4, 1);
    
	for (int i = 0; i < numItems; ++i)
	{
	    activeFont.drawText(graphics, LevelEntity.stringTables[pageIndex][i], x, y, 0);
	    y += 8;
	}
	
	if (pageIndex != 0) {
	    arrowSprite.drawFrame(graphics, 0, 6 + getItemOffset(0), 154);
	}
	
	if (pageIndex != lastPage) {
	    arrowSprite.drawFrame(graphics, 1, 121 + getItemOffset(0) - arrowSprite.getFrameWidth(0), 154);
	}
	
	// Five P presses on this screen set RaceScene.inputEnabled, which turns on the S-key race on
	// screen 0; entering screen 64 resets cheatCounter.
	if (cheatCounter >= 5) {
	    RaceScene.inputEnabled = true;
	    largeFont.drawText(graphics, "CHEAT", 64, 176, 33);
	}
	
	if (!isAnimating()) 
	{
	    // LEFT and RIGHT change pages, clamped to the first and last page.
	    if ((keyState & 1) != 0) 
	    {
	        heldKeys = 0; 
	        keyState = 0; 
		pageIndex--;
		if (pageIndex < 0) pageIndex = 0;
	    }
	    
	    if ((keyState & 2) != 0)
	    { 
	        heldKeys = 0; 
	        keyState = 0; 
		pageIndex++;
		if (pageIndex >= lastPage) pageIndex = lastPage;
	    }
	    
	    // FIRE or either MENU key returns to screen 0.
	    if ((keyState & 0x10) != 0 || (keyState & 0x600000) != 0) {
                changeScreen(0);
            }
	    
	    // Each P press counts once, as keyState and heldKeys are zeroed.
	    if ((keyState & 0x100000) != 0)
	    {
                heldKeys = 0; 
                keyState = 0;
                cheatCounter++;
	    }
	}
    }
    
    public static final void drawPreview(int y) 
    {
	// Reloads only when variables[6] differs from trackIndex. A trackIndex of -1 forces a reload.
	if (LevelEntity.variables[6] != RaceScene.trackIndex) {
	    RaceScene.trackIndex = LevelEntity.variables[6];
	    RaceScene.loadTrack(RaceScene.trackIndex);
	    RaceScene.buildMinimap();
	}
	
	// The minimap is centred horizontally and follows the slide offset; the clip keeps its image
	// inside its own box.
	int x = 64 - (RaceScene.minimapWidth / 2) + getItemOffset(0); 
	graphics.setClip(x, y, RaceScene.minimapWidth, RaceScene.minimapHeight);
	RaceScene.minimapImage.drawImage(graphics, x, y);
	graphics.setClip(0, 0, 128, 176);
	RaceScene.drawMinimapPlayer(graphics, x, y);
    }
    
    public static final void drawCounter() {
        drawPreview(8);
	// variables[9] must be at least 1.
	largeFont.setText(LevelEntity.itemNames[LevelEntity.variables[9] - 1]); 
	// The item name is drawn just below the minimap, which starts at y 8.
	int x = getItemOffset(0) + 64; 
	largeFont.drawLayout(graphics, x, 5 + RaceScene.minimapImage.getHeight() + 2, 1);
    }
    
    public static final void drawStatBar(int barValue, int x, int y) {
	// Draws five empty cells, then draws barValue filled ones over them, so a value of 3 shows
	// three filled and two empty.
	final int w = barSprite.getFrameWidth(0);
        for (int i = 0; i < 5; ++i)
            barSprite.drawFrame(graphics, 0, x + i * w, y);
        for (int i = 0; i < barValue; ++i)
            barSprite.drawFrame(graphics, 1, x + i * w, y);
    }

    public static final void buildPilotTable(int firstPilot)
    {
        // firstPilot is a team index. teamOrder[0] is the player's team, and slots 0 and 1 take
        // the player and teammate ids from variables[51] and [52].
        teamOrder[0] = firstPilot;
        slotIds[0] = LevelEntity.variables[51];
        slotIds[1] = LevelEntity.variables[52];
        
        // uids marks used teams with one bit each, so carStats.length must stay within 32 and
        // slotCount / 2 must not exceed carStats.length, or the retry loop below does not end.
        int uids = 1 << firstPilot; 

        for (int i = 1; i < slotCount / 2; ++i) {
            int uid = 0;

            do {
                uid = nextRandomBelow(RaceScene.carStats.length);
            } while ((uids & (1 << uid)) != 0);

            teamOrder[i] = uid;
            // Slots 2i and 2i+1 hold the two drivers of team teamOrder[i]; driver id = team * 2 +
            // seat.
            slotIds[2 * i + 0] = uid * 2 + 0;
            slotIds[2 * i + 1] = uid * 2 + 1;
	    uids |= 1 << uid;
        }
    }
    
    public static final void drawPilotInfo(int index)
    {
        // index picks the variables entry holding the team: 40 on screen 4 and 5 on screen 15.
        // stats[1..5] fill the five bars.
        int team = LevelEntity.variables[index];
	int x = getItemOffset(0);
	
	activeFont.drawText(graphics, LevelEntity.menuLabels[0], 64 + x, 4, 1);
	
	// draw stat labels	
	graphics.setColor(0xFFFFFF);
	activeFont.drawText(graphics, LevelEntity.menuLabels[2], 12 + x, 88, 0);
	activeFont.drawText(graphics, LevelEntity.menuLabels[3], 12 + x, 96, 0);
	activeFont.drawText(graphics, LevelEntity.menuLabels[4], 12 + x, 105, 0);
	activeFont.drawText(graphics, LevelEntity.menuLabels[5], 12 + x, 114, 0);
	activeFont.drawText(graphics, LevelEntity.menuLabels[6], 12 + x, 123, 0);
        
        byte stats[] = RaceScene.carStats[team];
        
        // draw first/second pilot images 
        drawPilot(team * 2 + 0, 25 + x, 35, false);
	drawPilot(team * 2 + 1, 76 + x, 35, false);
	
	// Bars start 76 px right of the current slide offset.
	x += 76; 
	
	// draw stat bars 
        drawStatBar(stats[1], x, 88);
        drawStatBar(stats[2], x, 96);
	drawStatBar(stats[3], x, 105);
	drawStatBar(stats[4], x, 114);
	drawStatBar(stats[5], x, 123);
    }
    
    // confirm selection 
    public static final void drawConfirm()
    {
	// Recomputes every frame the player and teammate driver ids from the team in variables[40] and
	// the seat in variables[54], and stores them in variables[51] and [52] for the grid.
	int x = getItemOffset(0);
	int team = LevelEntity.variables[40];
	int driver = LevelEntity.variables[54];

	int pid = LevelEntity.variables[40] * 2;
	int teammate = pid + 1;
	// variables[54] picks the player's seat. Team 3 with seat 1 makes the player driver 7 and the
	// teammate 6.
	if (driver == 1) {
	    pid++;
	    teammate--;
	}
	
	LevelEntity.variables[51] = pid;
	LevelEntity.variables[52] = teammate;
	
	activeFont.drawText(graphics, LevelEntity.menuLabels[1], 64 + x, 17, 1);   
	activeFont.drawText(graphics, RaceScene.driverNames[team][driver], 64 + x, 109, 1);
	GameScreen.pilotsImage.drawTiles(graphics, pid, 5, 4, 51 + x, 70);
    }
    
    // draw table
    public static final void drawRankList()
    {
	int x = getItemOffset(0);
        activeFont.drawText(graphics, LevelEntity.menuLabels[7], 7 + x, 8, 0);
        activeFont.drawText(graphics, LevelEntity.menuLabels[9], 28 + x, 8, 0);
          activeFont.drawText(graphics, LevelEntity.menuLabels[10], 115 + x, 8, 8);

        // Rows follow rankOrder, filled by buildRankOrder on entering screen 7; the player's team,
        // variables[40], is highlighted.
        for (int i = 0, y = 26; i < slotCount/2; ++i, y += 8)
	{
	    int index = rankOrder[i];  
	    
	    if (index == LevelEntity.variables[40]) {
		graphics.setColor(64, 64, 255);
		graphics.fillRect(x, y, 128, 8);
	    }
	    
	    activeFont.setText("").append(i + 1); 
	    activeFont.drawLayout(graphics, 7 + x, y, 0);
     	    
	    int score = getTeamScore(index);
	    
	    activeFont.drawText(graphics, RaceScene.teamCodes[index], 28 + x, y, 0);
	    activeFont.setText("").append(score); 
	    activeFont.drawLayout(graphics, 115 + x, y, 8);
	}
    }

    // draw table
    public static final void drawTimeList(int page)
    {
	int x = getItemOffset(0);
        activeFont.drawText(graphics, LevelEntity.menuLabels[7], 7 + x, 8, 0);
        activeFont.drawText(graphics, LevelEntity.menuLabels[8], 28 + x, 8, 0);
          activeFont.drawText(graphics, LevelEntity.menuLabels[10], 115 + x, 8, 8);

	int y, j;
        // Ten drivers per page: page 0 shows places 1–10 and page 1 places 11–20, stopping at
        // slotCount. Points come from variables[20 + driver id].
        for (j = 10 * page, y = 26; j < Math.min(10 * (page + 1), slotCount); ++j, y += 8)
	{
            int index = sortedSlots[j];  
	    if (index == LevelEntity.variables[51]) {
		graphics.setColor(64, 64, 255);
		graphics.fillRect(x, y, 128, 8);
	    }
	    
	    activeFont.setText("").append(j + 1); 
	    activeFont.drawLayout(graphics, 7 + x, y, 0);
     	    
	    int score = LevelEntity.variables[20 + index];
	    
	    activeFont.drawText(graphics, RaceScene.driverNames[index >> 1][index & 1], 28 + x, y, 0);
	    activeFont.setText("").append(score); 
	    activeFont.drawLayout(graphics, 115 + x, y, 8);
	}
    }
    
    public static final byte[] loadRecord(String name)
    {
	try {
            // Reads record 1 of the named store; a missing store or any error gives null, which
            // loadScores treats as no saved data.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) { }
	return null;
    }

    public static final boolean saveRecord(String name, byte[] data)
    {
        try {
            RecordStore rs;

            // Overwrites record 1 when the store opens. Otherwise it creates the store and adds
            // the record, which as the first record of a new store gets id 1. An exception outside
            // the first attempt makes it return false.
            try {
                rs = RecordStore.openRecordStore(name, false);
                rs.setRecord(1, data, 0, data.length);
            } 
            catch (Exception e) {
                rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
            return true;
        } catch (Exception e) { }
        
	return false;     
    }
    
    public static final boolean loadScores(String recordName, int[] dest)
    {
	// Each int is read from three bytes, low byte first, so values come back as 0..16777215.
	// Entries past the end of a shorter record become 0.
	byte data[] = loadRecord(recordName);
	
	if (data != null ) {
	    int off = 0;

	    for (int i = 0; i < dest.length; ++i, off += 3)
		dest[i] = off + 3 <= data.length ? 
                        (((data[off+0]&255)<<0)|((data[off+1]&255)<<8)|((data[off+2]&255)<<16)) : 0;
	    return true;
	} 
	return false;
    }
    
    public static final void saveScores(String recordName, int[] source)
    {
	// Keeps only the low 24 bits of each int, low byte first, the reverse of loadScores for values
	// in 0..16777215.
	byte data[] = new byte[source.length * 3];

	for (int i = 0; i < data.length; i += 3)
	{
	    int src = source[i / 3] ;
	    data[i + 0] = (byte)((src >>  0) & 0xFF);
	    data[i + 1] = (byte)((src >>  8) & 0xFF);
	    data[i + 2] = (byte)((src >> 16) & 0xFF);
	}
	
	saveRecord(recordName, data);
    }
    
    public static final boolean isItemAvailable(int t) 
    {
	// Clearing bit 0 pairs the types. 2 and 3 are available only while variables[9] is neither 0 nor
	// 100. 4 and 5 are available only when variables[9] is 100. All other types are always available.
	int t2 = t & 0xFFFFFFFE;
        if (t2 == 2) return LevelEntity.variables[9] != 0 && LevelEntity.variables[9] != 100;
        if (t2 == 4) return LevelEntity.variables[9] == 100;
        
        return true;
    }

    public final static int lowestSetBit(int key) 
    {
        // Returns the index of the lowest set bit, or 0 when no bit is set, the same answer as for
        // bit 0; getKeyLabel(0) therefore gives "LEFT".
        for (int i = 0, m = 1; i < 32; ++i, m <<= 1)
            if ((key & m) != 0)
        	return i;
        return 0;
    }

    public static final String getKeyLabel(int key) 
    {
        return keyNames[lowestSetBit(key)];
    }

    public final static int lowestBitValue(int state) 
    {
        // Keeps one key, preferring the LEFT to FIRE bits 0..4 over the digit keys at bits 9..18;
        // any other key gives 0. Returns that bit's value, so 0x12 gives 2.
        int action = state & 0x1F;
        if (action != 0) return 1 << lowestSetBit(action);
        
        action = state & 0x7FE00;
        if (action != 0) return 1 << lowestSetBit(action);
        
        return 0;
    }
    
    public final static int mapKeysToActions(int state) 
    {
    	// An action bit is set when any key in its slot's mask is down: variables[12] gives 1,
    	// [13] gives 2, [11] gives 4, [15] gives 8 and [14] gives 16.
    	int res = 0;
    	if ((state & LevelEntity.variables[12]) != 0) res |= 1;
    	if ((state & LevelEntity.variables[13]) != 0) res |= 2;
    	if ((state & LevelEntity.variables[11]) != 0) res |= 4;
    	if ((state & LevelEntity.variables[15]) != 0) res |= 8;
    	if ((state & LevelEntity.variables[14]) != 0) res |= 16;
    	// With variables[1] at 0, action 4 is always on.
    	if (LevelEntity.variables[1] == 0) res |= 4; 
        // Every action reads as 0 while RaceScene.countdownTimer is nonzero.
        return RaceScene.countdownTimer == 0 ? res : 0;
    }
    
    public static final int chooseNextScreen() 
    {
	int value;
        // Order matters: in mode 1, once variables[9] exceeds trackCount, screen 78 wins over every
        // other case.
        if (LevelEntity.variables[9] > RaceScene.trackCount && gameMode == 1) value = 78;
        else
        if (RaceScene.raceType == 1) value = 75;
        else
        if (gameMode == 0) value = 8;
        else
        if (gameMode == 1) {
    	    // Saves progress before screen 6 opens the next round.
    	    saveSettings();
            value = 6;
        }
        else
        if (gameMode == 2) value = 20;
        else value = 0;
        
        return value;
    }

    public static final void moveSelection(int dir) 
    {
        heldKeys = 0; 
        keyState = 0;
        // Wraps around; adding menus.length keeps the sum non-negative, so with 5 items a step of
        // -1 from 0 gives (0 + 5 - 1) % 5 = 4. Keys are cleared, so one press moves one step.
        selectedIndex = (selectedIndex + menus.length + dir) % menus.length;
    }
    
    // handles keyboard input
    public static final void handleInput() 
    {
    	// No input is taken during any transition animation.
    	if (animState != 0) return;
        switch (screenId) {
	case 52:
	    {
	        // Each accepted key fills the next slot with the single bit from lowestBitValue.
	        int j = lowestBitValue(keyState);
	        if (j != 0)
	        {
	    	    heldKeys = 0; 
	    	    keyState = 0;
	    	    // A key already in an earlier slot is refused, so variables[11..15] never repeat a
	    	    // key.
	    	    for (int i = 0; i < boundKeyCount; ++i)
	    	    {
	    		if (LevelEntity.variables[11 + i] == j)
	    		    return;
	    	    }
	    	    // Slots fill in the order variables[11] … [15]. runFrame saves and leaves after the
	    	    // fifth.
	    	    LevelEntity.variables[11 + boundKeyCount] = j;
	    	    boundKeyCount++;
	        }
	    }
	    break;
	    
        case 70:
            // A MENU key during a race opens screen 22 in mode 2 and screen 10 otherwise, through
            // enterScreen, so with no transition.
            if ((keyState & 0x600000) != 0) { 
                heldKeys = 0;
                keyState = 0;
                enterScreen(gameMode == 2 ? 22 : 10);
            }
            if (!lockInput)
            	keyAction = mapKeysToActions(keyState);
            break;
            
	default:
	        // Screens without a menu list take no input here.
	        if (menus == null) return;
	        
        	if (focusedItem == null) {
        	    LevelEntity current = menus[selectedIndex];

        	    if ((keyState & 0x600000) != 0) {
        		// MENU 2 (bit 22) jumps to the last item, and MENU 1 to the second last if that is
        		// a screen item. keyState then becomes FIRE, so the item triggers below.
        		if ((keyState & 0x400000) != 0) {
        		    selectedIndex = menus.length - 1;
        		} else if (menus.length > 1 && menus[menus.length - 2].isScreen()) {
        		    selectedIndex = menus.length - 2;
        		}
                        keyState = 16;
        	    }

        	    current = menus[selectedIndex];

        	    // On screen items, LEFT and RIGHT move the selection. On option items they
        	    // change the value instead.
        	    if ((keyState & 4) != 0 || ((keyState & 1) != 0 && current.isScreen())) {    
        		moveSelection(-1);
                    } else if ((keyState & 8) != 0 || ((keyState & 2) != 0) && current.isScreen()) {
                	moveSelection(1); 
                    } else if ((keyState & 0x10) != 0) {
                        heldKeys = 0; 
                        keyState = 0;
                        if (current.isScreen()) {
                            // An available dialog type opens as focusedItem, answered by
                            // its confirm (iconId) or cancel (extra) action. Any other goes straight
                            // to its target (lineSpacing).
                            if (isItemAvailable(current.flags))
                                focusedItem = current;
                            else
                                changeScreen(current.lineSpacing);
                        } else {
                            changeScreen(current.lineSpacing);
                        }
                    } else if ((keyState & 1) != 0 && current.isOptionSelect()) {
                	heldKeys = 0; 
                	keyState = 0;
                	current.scroll(-1);
                    } else if ((keyState & 2) != 0 && current.isOptionSelect()) {
                	heldKeys = 0; 
                	keyState = 0;
                	current.scroll(1);
                    }
                } else {
                    // In a dialog, FIRE or MENU 1 runs the confirm action and MENU 2 the cancel
                    // action; handleMenuAction then closes the dialog.
                    if ((keyState & 0x200000) != 0 || (keyState & 0x10) != 0) {
                        handleMenuAction(focusedItem.iconId); 
                        heldKeys = 0; 
                        keyState = 0;
                    } else if ((keyState & 0x400000) != 0) {
                        handleMenuAction(focusedItem.extra);
                        heldKeys = 0; 
                        keyState = 0;
                    }
                }
        	break;
        }
    }
    
    // screen transitions
    public static final void changeScreen(int id) 
    {
	// Negative ids are ignored. The transition style depends on the screen being left, not on the
	// target.
	if (id < 0) return;
        nextScreenId = id;
        
        switch (screenId) 
        {
        // These screens switch at once. The next group uses the bar wipe and all others the slide.
        // For those, updateAnim enters nextScreenId when the animation ends.
        case -1:
        case 2:		
        case 19:       
        case 52: 
        case 55:      
        case 56:    
        case 57: 
        case 76: 
        case 80:   enterScreen(id); return;
        case 9: 
        case 11:
        case 59: 
        case 70:
        case 77: 
        case 78:
        case 81: startBarsRising();
            return;
        default: startSlideOut();
            return;
        }
    }

    public static final void enterScreen(int id) 
    {
        // Special ids are handled first; then menus, sound and per-screen setup are installed.
        // Race ids 71..75 build a grid and end on screen 70 with pendingJob 2.
        if (id < 0) 
            return; 
        
        // Clears any running animation, which is why updateAnim starts its inward animation only
        // after this call.
        resetAnim();
        
	try 
        {
            switch (id) {
            case 6: 
                // Screen 6 falls back to screen 4 while variables[9] is 0.
                if (LevelEntity.variables[9] == 0) id = 4;
                break;
                
            case 50:
            case 54:
                if (id == 50)
                    saveSettings();
                // 50 and 54 return to the previous screen and reload its menu without changing
                // previousScreenId; 50 also saves.
                screenId = previousScreenId;
                menus = menuTable[screenId];
                selectedIndex = 0;
                return;
                
            case 52:  
        	screenId = id;
        	// Key binding starts at slot 0; previousScreenId and menus are left as they were.
        	boundKeyCount = 0;
        	return;
        
            case 59:   
        	// Screen 59 redirects to whatever chooseNextScreen returns.
        	screenId = chooseNextScreen();
        	id = screenId;
        	break;
            }
        } catch (Exception e) { }
        
        // The catch covers only the special cases above; the setup below runs outside it.
        previousScreenId = screenId; 
    	screenId = id;
        selectedIndex = 0;

        // Screens 3, 10 and 22 take their menu without loading menu images.
        if (screenId < 18) {
            if (screenId != 3 && screenId != 10 && screenId != 22)
            {
        	loadMenuImages();
            }
            menus = menuTable[screenId];
        } else {
            menus = null;
        }
        // Sound follows variables[0] on every screen change.
        syncSound();

        switch (screenId) 
        {
        case 0:
            onReset();
            break;
        case 2:
            gameMode = 2; 
            // A fixed seed makes each mode-2 session draw the same sequence from nextRandom.
            seedRandom(-1426137394);
            break;
        case 4:
            RaceScene.seasonState = 0;
            // Clears the points of both drivers of every team (variables[20] onward) and starts the
            // round counter variables[9] at 1.
            for (int i = 0; i < RaceScene.carStats.length * 2; i++)
                LevelEntity.variables[20 + i] = 0;
            LevelEntity.variables[9] = 1;
            LevelEntity.variables[55] = 0;
            break;
        case 6:
            gameMode = 1;
            slotCount = RaceScene.teamCodes.length * 2;
            for (int i = 0; i < slotCount / 2; ++i) {
                // Team order comes from variables[40..], written on screen 4. Slots 0 and 1 are
                // then replaced by the driver ids that drawConfirm stored.
                teamOrder[i] = LevelEntity.variables[40 + i];
                slotIds[2 * i + 0] = teamOrder[i] * 2 + 0;
                slotIds[2 * i + 1] = teamOrder[i] * 2 + 1;
            }
            slotIds[0] = LevelEntity.variables[51];
            slotIds[1] = LevelEntity.variables[52];
            break;
        case 7:
            buildRankOrder();
            break;
        case 8:
            RaceScene.seasonState = 0;
            LevelEntity.variables[6] = 0;
            RaceScene.trackIndex = -1;
            gameMode = 0;
            break;
        case 9:
        {
            // Grid for team variables[5]: slot 0 and slot half hold the player's two drivers, and
            // each other team takes one slot in each half. uids keeps any team from repeating.
            int team = LevelEntity.variables[5];
            int half = slotCount / 2;
            slotIds[0] = team * 2;
            slotIds[half] = team * 2 + 1;
            int uids = 1 << team;
            for (int i = 1; i < half; ++i) {
                int uid;
                do {
                    uid = nextRandomBelow(RaceScene.carStats.length);
                } while ((uids & (1 << uid)) != 0);
                slotIds[i] = uid * 2 + 0;
                slotIds[i + half] = uid * 2 + 1;
                uids |= 1 << uid;
            }
            break;
        }
        case 10:
            menus = menuTable[10];
            menus[2].label = RaceScene.raceType == 2 ? LevelEntity.menuLabels[31] : LevelEntity.menuLabels[30];
            break;
        case 11:
            // Round n in variables[9] runs on track n - 1; trackIndex -1 makes drawPreview reload
            // it.
            LevelEntity.variables[6] = LevelEntity.variables[9] - 1;
            RaceScene.trackIndex = -1; 
            break;
        case 12: 
        case 13:
            buildOrderByScore();
            break;
        case 14:
        {
       	    LevelEntity.variables[54] = 0;
            onEnter();
            break;
        }
        case 15:
            RaceScene.seasonState = 0;
            break;
        case 64:
            pageIndex = 0;
            cheatCounter = 0;
            break;
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
        	// Screen 74 is a one-lap run with only the player's car and a random night; the others
        	// put the player in one lane and fill every other lane from slotIds.
        	RaceScene.resetCarCount();
                if (screenId == 74)
                {
                    RaceScene.addPlayerCar(slotIds[0]);
                    RaceScene.lapTotal = 1;
                    RaceScene.isNight = (nextRandom() & 1) != 0;
		} else {
		    // At most 20 cars on the grid.
		    slotCount = Math.min(20, slotCount);
        	    final int lane;
        	    
        	    // The player's lane is random on 72, the previous grid slot on 75, and the last
        	    // lane otherwise.
        	    if (screenId == 72) 
        		lane = nextRandomBelow(slotCount);
        	    else 
        	    if (screenId == 75)
        		lane = RaceScene.playerCar.gridSlot;
        	    else
        		lane = slotCount - 1;

        	    // uids starts with bit 0 set, so slot 0, the player's own driver, is never given
        	    // to another car. Each other lane takes a distinct slot in 1..slotCount-1, exactly
        	    // enough for slotCount-1 lanes.
        	    for (int j = 0, uids = 1, occupied = 1; j < slotCount; ++j)
        	    {
        		if (j == lane)
        		{
        		    RaceScene.addPlayerCar(slotIds[0]);
        		} else 
        		{
            	            int uid = 0;
            	            while ((uids & (1 << uid)) != 0)
            	        	uid = nextRandomBelow(slotCount);

            	            uids |= 1 << uid;
            	            RaceScene.addCar(slotIds[uid]);
        		}
        	    }
        	    
        	    // variables[4] must be 0..3 to index lapCounts.
        	    RaceScene.lapTotal = screenId == 71 ? 1 : lapCounts[LevelEntity.variables[4]];
        	    // variables[7] of 0 picks at random. A value of 1 gives 2 - 1 = 1, so isNight is
        	    // true. A value of 2 gives 0, so isNight is false.
        	    RaceScene.isNight = (LevelEntity.variables[7] == 0 ? nextRandom() & 1 : 2 - LevelEntity.variables[7]) != 0;
		}
		// raceType is 2 for screen 74, 1 for 71 and 0 otherwise; prepareRace awards points only
		// for 0 in mode 1.
		RaceScene.raceType = screenId == 74 ? 2 : screenId == 71 ? 1 : 0;
		if (RaceScene.seasonState == 0 && gameMode == 1 && screenId != 71 && screenId != 74)
		    RaceScene.seasonState = 1;
		// Falls through into case 70, so a new race is requested through pendingJob.
		screenId = 70;
        case 70:
        	pendingJob = 2;
        	break;
                
        case 76:   
               // Goes back to the running race without setting pendingJob, so no new race
               // starts.
               screenId = 70;
               break;
               
        case 77:   
        	// Adds points and sets up the rows that drawRanking shows.
        	prepareRace();
                break;

        case 78:
        	endSeason();
        	break;
                
        case 80:
	        loadLogo();
	        break;
	        
        case 81:	
	        loadTitle(); 
	        break;
        }
    }
    
    /**
     * Lap totals picked by variables[4].
     */
    public static final int	lapCounts[] = new int[] { 2, 3, 5, 7 };
    
    public static final void handleMenuAction(int action) 
    {
        // Dialog actions; the dialog closes after any of them. Action 10 returns to the setup of
        // the current mode: screen 1, 6 or 0.
        switch (action) 
        {
        case 1:
             applyDefaultKeys();
             saveSettings();
             break;
        
            case 2:  
        	changeScreen(6); 
        	break;
        	
            case 6: 
        	changeScreen(0); 
        	break;
        	
            case 7: 
        	saveSettings(); 
        	break;

            case 8: 
        	Engine.running = false; 
        	break;

	    case 9:
	        changeScreen(4);
	        break;
        	
            case 10:
        	if (gameMode == 0) changeScreen(1);
        		else if (gameMode == 1) changeScreen(6);
        			else changeScreen(0);
        	break;

            case 11: 
        	saveSettings();
        	changeScreen(0); 
        	break;
                
            case 13: 
        	changeScreen(chooseNextScreen()); 
        	break;
        }
        focusedItem = null;
    }
    
    //// shared implementation of pseudorandom number routines
    
    private static Random seededRandom = new Random();
    /**
     * Unseeded generator used only by randomRange, so calls to randomRange leave the seeded
     * sequence unchanged.
     */
    private static Random randomGen = new Random(); 
    private static int randomCalls;

    /** Seeds the pseudorandom number generator with the seed specified. */
    public static void seedRandom(int seed) {
	// Resets randomCalls so it counts draws since the last seed.
	seededRandom.setSeed(seed);
	randomCalls = 0;
    }

    /** Returns a pseudorandom value in the range [from, to], inclusively. */
    public static int randomRange(int from, int to) {
        // Uses 16 bits of the unseeded generator; a range of 2 to 5 gives 2 + (0..65535) % 4.
        return from + (randomGen.nextInt() & 0xFFFF) % (to + 1 - from);
    }

    /** Returns a pseudorandom value based on the seed of a predefined range of 0 to 0xFFFF. */
    public static int nextRandom() {
	// Values 0..65535 from the seeded generator.
	int i = seededRandom.nextInt() & 0xFFFF;
        randomCalls++;
        return i;
    }
    
    /** Returns a pseudorandom value in the range of [0, limit-1], inclusively. */ 
    public static int nextRandomBelow(int limit) { 
        // limit must be positive; nextRandomBelow(500) returns 0..499.
        return nextRandom() % limit; 
    } 

    /** Returns a pseudorandom value in the range [from, to], inclusively. */
    public static int randomInt(int from, int to) {
        // Same as randomRange, but drawn from the seeded generator.
        return from + nextRandom() % (to + 1 - from);
    }
    
    // shared implementation of math functions
    
    public static int clamp(int value, int min, int max) {
        return (value < min) ? min : ((value > max) ? max : value);
    }

    public static int computeAngle(int dy, int dx) {

        // Angle of a vector on a 256-step circle. The squared length is scaled down by 256 so that
        // isqrt, which returns about 16 × √n, gives about the length: dx 30 and dy 40 give 2500 >>
        // 8 = 9 and isqrt(9) = 48, for a true length of 50.
        int x = dy * dy + dx * dx >> 8;
        x = isqrt(x);
        if (x == 0)
            return 0;
        // |dy| × 256 / length is the sine scaled by 256 and serves as an index into angleTable:
        // 10240 / 48 = 213. Indices past the table end give 0, as does a scaled length of 0.
        x = (dy << 8) / x;
        if (x < 0)
            x = -x;
        if (x >= angleTable.length)
            return 0;
        x = angleTable[x] / 4;
        // The table value belongs to the first quadrant; the signs of dx and dy map it to x, 128 -
        // x, 256 - x or 128 + x.
        if (dx >= 0) {
            if (dy >= 0)
                return x;
            else
                return 128 - x;
        } else if (dy >= 0)
            return 256 - x;
        return 128 + x;
    }
    
    public static int isqrt(int n) {
        // Newton's method on f = n × 256, so the result is about 16 × √n. It takes eight fixed
        // steps from (n + 256) / 2: for 9 they run 132, 74, 52, 48, 48. An n of 0 returns before
        // any division.
        long u = n, f = u << 8;
        if (u == 0)
            return 0;
        long r = (u + f / u) >> 1;
        
        r = (r + f / r) >> 1;
        r = (r + f / r) >> 1;
        r = (r + f / r) >> 1;
        r = (r + f / r) >> 1;
        r = (r + f / r) >> 1;
        r = (r + f / r) >> 1;
        r = (r + f / r) >> 1;
        return (int) r;
    }
    
    public static final int signum(int a) {
        return a < 0 ? -1 : (a > 0 ? 1 : 0);
    }
    
    // steps to the provided destination independently of direction, with a shortest path on a circular angular range.
    public static int stepToward(int startAngle, int targetAngle) { 
        // Returns the signed step along the shorter way round a 256-step circle; up to 128 apart,
        // the direct difference is used.
        int startToTarget = startAngle > targetAngle ? startAngle-targetAngle : targetAngle-startAngle; 
        
        if (startToTarget <= 128) 
            return targetAngle > startAngle ? startToTarget : -startToTarget; 

        // Past half a turn the other way is shorter: start 250 and target 10 are 240 apart, giving
        // 16, returned as +16 since 250 + 16 wraps to 10.
        startToTarget = 256 - startToTarget; 
        return targetAngle > startAngle ? -startToTarget : startToTarget; 
    } 

    public static short wavePoints[] 	= null;
    public static short angleTable[] 	= null;

    public static final void loadWaveTables() {
	// Stream /s holds two arrays, each an unsigned 16-bit count followed by that many signed
	// shorts: wavePoints first, then angleTable.
	Engine.openStream("/s");

	int n = Engine.readUnsignedShort();
        wavePoints = new short[n]; 
	for (int i = 0; i < n; ++i)
	    wavePoints[i] = Engine.readShort();

	n = Engine.readUnsignedShort();
        angleTable = new short[n]; 
	for (int i = 0; i < n; ++i)
	    angleTable[i] = Engine.readShort();
        Engine.closeStream();
    }
    
    public static int bestPoints[] = new int[3];
    public static int bestTimes[] = new int[3];
    public static int bestScores[] = new int[3];
    
}
