/*
 * Runs one race on a fixed 128x176 screen and keeps all race state in static fields. startRace
 * loads the HUD, roadside, effect and sky art, reads one track's points from the "/maps" archive,
 * generates roadside decorations and a minimap, then places and initialises the cars listed in
 * carOrder. resetCarCount, addCar and addPlayerCar must fill carOrder before startRace runs. Each
 * frame, updateRace feeds input to the cars, re-sorts them by distance and advances the countdown,
 * curve, pit and finish messages. paintRace then draws sky, road, roadside objects, cars, minimap
 * and HUD. drawRoad projects three segments of 16 rows into segmentScreenRanges, and
 * findSegmentRange reads those rows back to place objects.
 */
import javax.microedition.lcdui.Graphics;

public class RaceScene {
	
	/**
	 * Subtracted from the road centre in drawRoad, so it shifts the whole road sideways; nothing
	 * here writes it.
	 */
	public static int horizonOffset;
	/**
	 * Copy of Engine.deltaTime taken at the start of updateRace; countdownTimer, stateTimer and
	 * finishTimer are each reduced by it.
	 */
	public static int frameTime;
	/**
	 * Per-segment curvature from loadTrack, rounded to a multiple of 15 within -60..60. Its length
	 * of 256 also sizes trackPoints and trackData, so a track can have at most 256 segments.
	 */
	public static byte[] trackCurve = new byte[256];

	/**
	 * Number of segments in the loaded track; positions wrap modulo it, and findSegmentRange
	 * treats one segment as 2000 units.
	 */
	public static int segmentCount;
	public static int lapTotal;
	public static int carCount;
	/**
	 * Value 1 turns on attractMode in startRace; value 2, like attractMode, hides the lap and
	 * position panels, the opponent minimap dots and the pit prompt.
	 */
	public static int gameState=0;
	public static int raceType;
	/**
	 * First rank given to cars that have not finished; startRace resets it to 0.
	 */
	public static int rankBase;
	public static int penalty;
	/**
	 * Set from gameState in startRace; when it is on, every car starts at the same spot and only
	 * the player car is drawn.
	 */
	public static boolean attractMode = false;
	/**
	 * Gates the end-race and skip-ahead keys in updateRace.
	 */
	public static boolean inputEnabled= false;
	public static Car playerCar;
	public static Car rivalCar;
	/**
	 * Filled from Car.pool in startRace and re-sorted every frame by distance, so index 0 holds
	 * the car furthest ahead; only the first carCount entries take part.
	 */
	public static Car[] cars = new Car[20];
	
	public static CachedImage fxSprite;
	public static CachedImage reflectionSprite;
	
	/**
	 * Road colour bands from "/fx", indexed [band][row][entry]. Each row is packed into at most 16
	 * runs plus one trailing slot, because drawBandLine and drawBandRect read one entry past the
	 * last run.
	 */
	public static int[][][] fxColors = new int[3][16][17];
	
	public static CachedImage hudBackground;
	public static CachedImage lapPanel;
	public static CachedImage positionPanel;
	public static CachedImage speedBar;
	public static CachedImage leftGauge;
	public static CachedImage nitroBar;
	public static CachedImage rpmSegments;
	public static CachedImage dashboard;
	public static CachedImage countdownLights;
	public static CachedImage resultIcon;
	public static CachedImage messageIcon;
	
	/**
	 * One sprite set per team, indexed by a carOrder value halved; startRace fills empty slots
	 * with the player team's set.
	 */
	public static CachedImage[] carSprites = new CachedImage[10];
	public static String statusText;
	private static int stateTimer;
	/**
	 * 0 means no message, 1 or 2 a curve warning for a negative or positive curve, 3 finish or
	 * retirement, and 4 the pit prompt; drawHud maps each value to its icon or text.
	 */
	private static int messageState;
	/**
	 * Distance at which the current curve warning lapses.
	 */
	private static int recoverTime;
	/**
	 * Start-light countdown, set to 4200 by startRace; while it is above 0, cars still update but
	 * updateState does nothing except reduce it.
	 */
	public static int countdownTimer;
	/**
	 * Set to 3000 once the race counts as finished, then reduced every frame; a negative value
	 * lets updateRace switch to screen 77.
	 */
	public static int finishTimer;
	public static boolean raceFinished;
	public static int seasonState;
	
		/**
		 * Roadside kinds picked at random for ordinary stretches; 0 leaves that side empty.
		 */
		private static final byte[] tileChoices = {
	        0x01, 0x02, 0x00
		};
	  
	private static int mapWidth;
	private static int mapScaleBase;
	private static int mapFlags;
	/**
	 * 8.8 fixed-point factor from track units to minimap pixels, set in buildMinimap.
	 */
	private static int minimapScale;
	public static int minimapWidth;
	public static int minimapHeight;
	public static CachedImage minimapImage;
	/**
	 * One (x, y) track point per segment as read by loadTrack; segmentAngle and the minimap are
	 * computed from them.
	 */
	private static short[][] trackPoints = new short[trackCurve.length][2];
	
	private static int skyScroll;
	/**
	 * Largest y of the farthest road row seen so far. drawSky reads the previous frame's value
	 * because it runs before drawRoad; the value only grows until setCockpitView resets it to 0.
	 */
	private static int horizonLine;
	public static boolean isNight;
	public static int skyIndex;
	public static int horizonColor;
	public static int bandIndex;
	
	/**
	 * Selects the raceSettings row and the map entry in startRace; loadTrack overwrites trackCount
	 * with the count stored in the archive.
	 */
	public static int trackIndex =0,
		trackCount=4;
	private static CachedImage skyImage;
	
	private static CachedImage skyBackground;
	private static CachedImage cloudSprite;
	
	/**
	 * Number of night streaks drawn per frame; buildSkyImage picks it at random.
	 */
	private static int starCount=7;
	/**
	 * Three roadside entries per segment, built by buildTrackData and read by drawRoadside.
	 */
	private static byte[] trackData = new byte[trackCurve.length * 3];
	/**
	 * Pairs of (first frame, frame count) for each roadside kind; a non-null value also marks the
	 * environment as already loaded.
	 */
	private static int[] kindFrames;
	private static int trackSize;
	private static CachedImage roadsideSprite;
	/**
	 * Output of setSegmentClip, read back by drawRoadside to draw the bars of kinds 10 and 11.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	
	public static final String[] teamCodes = new String[] {
	      "FER", "BAR", "REN", "BMW",
	      "MCL", "SAU", "RBL", "TOY",
	      "JOR", "MIN"
	};
	/**
	 * Two entries for each of the ten teamCodes rows, in the same order.
	 */
	public static final String[][] driverNames = new String[][] {	      
	      {"L. SCHWARZ", "P. MEDEIROS"},
	      {"U. WARREN",  "Y. YAMAMOTO"},
	      {"L. GARCIA",  "K RUSSO"},
	      {"A. WILLIAMS","K. GERHARD"},
	      {"H. ANDERSEN","H. VERDUGO"},
	      {"R. DAVID",   "Y. CHAVES"},
	      {"G. JOHNSON", "O. KRAMER"},
	      {"S. RICCI",   "D. SCHWARZ"},
	      {"N. MOHNANI ","C. PACHECO"},
	      {"H. VISSER ",  "R. SMIT"},
	};
	/**
	 * Ten rows, one per team; the first value of each row equals its row index.
	 */
	public static final byte[][] carStats = new byte[][] {
	      {0, 5, 4, 4, 4, 5, 5},
	      {1, 3, 4, 3, 4, 3, 4},
	      {2, 4, 4, 3, 5, 3, 4},
	      {3, 4, 4, 3, 3, 3, 4},
	      {4, 3, 3, 4, 4, 3, 5},
	      {5, 3, 3, 4, 3, 3, 4},
	      {6, 3, 4, 3, 3, 3, 3},
	      {7, 4, 3, 3, 3, 3, 3},
	      {8, 4, 4, 4, 2, 2, 2},
	      {9, 3, 3, 3, 3, 3, 1},
	  };
	
	/**
	 * carOrder values for the cars in grid order, as added by addCar and addPlayerCar; halving a
	 * value gives the team used for sprites and palettes.
	 */
	public static int[] carOrder=new int[20];
	
	// per track: sky index, horizon colour, colour band index, unused
	private static final int[][] raceSettings = new int[][] {
	      
	      {
	         0,
	         0x208020,
	         1,
	         0,
	      },
	      {
	         2,
	         0x20d020,
	         0,
	         0,
	      },
	      {
	         0,
	         0x208020,
	         2,
	         0,
	      },
	      {
	         2,
	         0x20d020,
	         0,
	         0,
	      },
	      {
	         0,
	         0x40a040,
	         0,
	         0,
	      },
	      {
	         1,
	         0x40a040,
	         0,
	         0,
	      },
	      {
	         2,
	         0x40a040,
	         0,
	         0,
	      },
	      {
	         1,
	         0x40a040,
	         1,
	         0,
	      },
	      {
	         2,
	         0x40a040,
	         0,
	         0,
	      },
	      {
	         1,
	         0x20d020,
	         1,
	         0,
	      },
	      {
	         0,
	         0x208020,
	         1,
	         0,
	      },
	      {
	         2,
	         0x20d020,
	         0,
	         0,
	      },
	      {
	         0,
	         0x208020,
	         0,
	         0,
	      },
	      {
	         0,
	         0x40a040,
	         0,
	         0,
	      },
	      {
	         2,
	         0x40a040,
	         2,
	         0,
	      },
	      {
	         0,
	         0x208020,
	         0,
	         0,
	      },
	      {
	         1,
	         0x40a040,
	         1,
	         0,
	      },
	      {
	         0,
	         0x208020,
	         0,
	         0,
	      },
	      {
	         1,
	         0x40a040,
	         0,
	         0,
	      },
	      {
	         1,
	         0x20d020,
	         2,
	         0,
	      },
	   };
	
	/**
	 * Slot in carOrder that holds the player's car. It must be set before startRace, which reads
	 * it and then resets it and rivalIndex to -1.
	 */
	public static int playerIndex=-1;
	public static int rivalIndex=-1;
	/**
	 * 16.16 fixed-point horizontal projection factor: 65536, which is 1.0, in the outside view and
	 * 89600 in cockpit view.
	 */
	private static long cameraScale;
	/**
	 * Vertical projection factor; through projectHeight it puts the horizon limit at y 88 in the
	 * outside view and 66 in the cockpit.
	 */
	private static long cameraHeightScale;
	/**
	 * Lowest y the road fills; in cockpit view it is raised by half the dashboard height.
	 */
	private static int screenBottom;
	public static boolean cockpitView = false;
	/**
	 * One entry per road row, 3 segments times 16 rows, holding screen left, screen right and row
	 * y; a left value of -32768 marks a row with no usable span.
	 */
	private static short[][] segmentScreenRanges = new short[48][3];
	/**
	 * Depth of the nearest road row in the latest drawRoad; findSegmentRange uses it to map a
	 * distance to a row.
	 */
	private static int cameraPos;
	/**
	 * Screen x computed by the last findSegmentRange call that found a row.
	 */
	public static int playerOffset;
	/**
	 * Nearness of the last findSegmentRange target, from 256 at the near end down to 0 at the far
	 * end.
	 */
	public static int segmentFraction;

	 
	/**
	 * Loads the nine reflection frames and the "/fx" sprite and colour bands, once each; later
	 * calls return early because the fields stay non-null.
	 */
	private static final void loadEffectSprites() {
		int y,x,count,run;
		  if (reflectionSprite == null) {
			  Engine.openArchive("/ref");
			  
			  reflectionSprite =CachedImage.createFrames(9);
			  for (int i = 0; i < 9; i++) {
				  CachedImage.setFrame(reflectionSprite, i, i, 0);
			  }
			  Engine.closeArchive();
		  } 
		  
		  if (fxSprite != null) {
			  return;
		  }
		  
		  Engine.openArchive("/fx");
		  
		  fxSprite = CachedImage.createGrid(0, 2, 1, 0);
		  
		  // each row is stored as run-length entries: run length in the top byte, colour index below
		  for (int band = 0; band < 3; band++) {
			  Engine.seekEntry(1 + band);
			  
			  for ( y = 0; y < 16; y++) {
				  count=0;
				  // Each row holds 16 colour indices, and a run ends wherever the next index
				  // differs; a row starting 3,3,7,7,7 yields (2<<24)|3 and then (3<<24)|7.
				  int colorIndex=Engine.readUnsignedByte();
				  run=1;
				  for (x = 1; x < 16; x++) {
					  int nextColorIndex=Engine.readUnsignedByte();
					  if (nextColorIndex != colorIndex) {
						  fxColors[band][y][count++] = (run << 24) | colorIndex;
						  run=1;
						  colorIndex = nextColorIndex;
					  } else {
						  run++;
					  }
				  }
				  // Closes the last run, which the loop leaves open; a row of a single colour
				  // yields one entry, (16<<24)|index.
				  fxColors[band][y][count] = (run << 24) | colorIndex;
			  }
		  }
		  Engine.closeArchive();
	  }
	  
	/**
	 * Rebuilds the dashboard for every race with palette 13 plus the player's team. The other HUD
	 * images load only the first time, with leftGauge serving as the loaded flag.
	 * carOrder[playerIndex] must be valid, so this runs before startRace resets playerIndex.
	 */
	private static final void loadHud() {
		  Engine.openArchive("/hud");
		  if(dashboard!=null) {
			  dashboard.release();
		  }
		  dashboard = CachedImage.createFrames(3);
		  CachedImage.setPalette(13 + carOrder[playerIndex] / 2);
		  CachedImage.setFrame(dashboard, 0, 5, 0);
		  CachedImage.setFrame(dashboard, 2, 5, 4096 * 2);
		  CachedImage.setFrame(dashboard, 1, 6, 0);
		  CachedImage.resetPalette();
		  if(leftGauge!=null) {
			  Engine.closeArchive();
			  return;
		  }
		  
	      hudBackground=CachedImage.createSingle(0, 0);
	      positionPanel=CachedImage.createSingle(1, 0);
	      lapPanel=CachedImage.createSingle(10, 0);
	      rpmSegments=CachedImage.createGrid(3, 5, 1, 0);
	      nitroBar=CachedImage.createGrid(2, 2, 1, 0);
	      countdownLights=CachedImage.createGrid(7, 2, 1, 0);
	      resultIcon=CachedImage.createGrid(8, 2, 1, 0);
	      messageIcon=CachedImage.createGrid(9, 5, 1, 0);
	      speedBar=CachedImage.createGrid(11, 1, 2, 0);
	      leftGauge=CachedImage.createSingle(12, 0);
	      Engine.closeArchive();
	}
	  
	/**
	 * Splits a time in thousandths into minutes (wrapped at 60), seconds and thousandths, and
	 * appends them with widths 2, 2 and 3 separated by colons; 83456 splits into 1, 23 and 456. A
	 * null prefix keeps the font's current text instead of replacing it.
	 */
	public static final StringBuffer formatTime(BitmapFont font, String prefix, int time) {
		  int millis = time % 1000;
		  time /= 1000;
		  int seconds = time % 60;
		  time /= 60;
		  time %= 60;
		  if (prefix != null) {
			  font.setText(prefix);
		  }
	      font.appendPadded(time,2).append(':');
	      font.appendPadded(seconds, 2).append(':');
	      return font.appendPadded(millis, 3);
	}
	
	
	/**
	 * Adds the GameScreen.stepToward results for three consecutive pairs of segment angles,
	 * starting three segments ahead of pos and wrapping at segmentCount, to measure how sharply
	 * the track bends ahead.
	 */
	public static final int curveAt(int pos) {
		int next;
		int index = (pos + 3) % segmentCount;
		int total = 0;
		for (int i = 0; i < 3; i++) {
			next = (index + 1) % segmentCount;
			total += GameScreen.stepToward(segmentAngle(index), segmentAngle(next));
			index = next;
		}
		return total;
	}
	  
	/**
	 * Classifies the curve ahead of the player's segment as -1 below -60, 1 above 60 and 0
	 * otherwise.
	 */
	public static final int curveDirection(int pos) {
		int curve = curveAt(playerCar.segmentIndex);
		if (curve < -60) {
			return -1;
		}

		if (curve > 60) {
			return 1;
		}

		return 0;
	}
	  
	/**
	 * Runs after updateCars each frame and drives messageState, stateTimer and the finish timers.
	 * The steps run in a fixed order: countdown, then pit prompt or finish, then curve warning,
	 * then timer expiry.
	 */
	private static final void updateState() {
		int state;
		// variables[3] equal to 0 enables the curve warnings and the pit prompt.
		boolean safeState = LevelEntity.variables[3] == 0;
		
		//Countdown
		if (countdownTimer > 0) {
			countdownTimer = Math.max(0, countdownTimer - frameTime);
			return;
		}
		
		if (playerCar.finishRank < 0 && !playerCar.retired) {
			//Pit Input
			if (safeState && playerCar.segmentIndex >= segmentCount - 13 && playerCar.segmentIndex <= segmentCount - 3
					&& playerCar.finishRank < 0 && playerCar.pitState == 0 && !playerCar.pitUsed && gameState != 2 && !attractMode) {
				messageState = 4;
				stateTimer = 2500;
				// Only a locally controlled car (controller 1) accepts the key, and clearing
				// keyState consumes the press.
				if (playerCar.controller == 1 && (GameScreen.keyAction & 16) != 0) {
					GameScreen.keyState = 0;
					playerCar.pitState = 1;
				}
			}
		} else {
			//Finish State
			messageState = 3;
			stateTimer = 2500;
			// Shows menuLabels[26] for a retired car and menuLabels[25] otherwise.
			statusText = playerCar.retired ? LevelEntity.menuLabels[26] : LevelEntity.menuLabels[25];
			if (!raceFinished) {
				// Under lockInput the finish also waits for the rival to finish; then finishTimer
				// starts at 3000 and is reduced from the next frame on.
				if (!GameScreen.lockInput || rivalCar.finishRank >= 0) {
					raceFinished = true;
					finishTimer = 3000;
				}
			} else {
				finishTimer -= frameTime;
			}
		}
		
		//Curve State
		if (safeState && messageState <= 2) {
			int curveState = curveDirection(playerCar.segmentIndex);
			if (curveState != 0) {
				state = curveState < 0 ? 1 : 2;
				if (state != messageState) {
	
					// A new warning lasts until the car has covered 2560000 more distance units,
					// and stateTimer is held at 2500 for as long as it lasts.
					recoverTime = playerCar.distance + 2560000;
					messageState = state;
				}
			}
		}
		if(messageState == 1 || messageState == 2) {
			if (playerCar.distance > recoverTime) {
				messageState = 0;
				stateTimer = 0;
			} else {
				stateTimer = 2500;
			}
		}
		  
		//Timer Update
		if (messageState != 0) {
			stateTimer -= frameTime;
			if (stateTimer < 0) {
				messageState = 0;
				stateTimer = 0;
			}
		}
	}
	
	/**
	 * Draws the HUD over the scene: lap times, lap and position panels, the cockpit dashboard with
	 * rpm lights, the fuel bar, a speed box and nitro. It then draws one central message chosen by
	 * priority: countdown lights first, then pit result, then messageState.
	 */
	private static final void drawHud(Graphics g) {
		int top = 0;
		hudBackground.drawImage(g, 0, 0);
	      formatTime(GameScreen.smallDigitFont, "", playerCar.lapTime);
	      GameScreen.smallDigitFont.drawLayout(g, 1, top + 6, 0);
	      formatTime(GameScreen.smallDigitFont, "", playerCar.bestLapTime);
	      GameScreen.smallDigitFont.drawLayout(g, 1, top + 19, 0);
	      if (gameState != 2 && !attractMode) {
	         int textX = 2;
	         int textY = 54;
	         positionPanel.drawImage(g, 0, 46);
	         GameScreen.digitFont.setText("").append(Math.min(lapTotal, playerCar.lap + 1));
	         GameScreen.digitFont.drawLayout(g, textX, textY, 0);
	         GameScreen.largeFont.setText("/").append(lapTotal);
	         GameScreen.largeFont.drawLayout(g, textX + GameScreen.digitFont.measureWidth(), textY, 0);
	         textX = 2;
	         textY = 33;
	         lapPanel.drawImage(g, 0, 26);
	         GameScreen.digitFont.setText("").append(playerCar.rank + 1);
	         GameScreen.digitFont.drawLayout(g, textX, textY, 0);
	         GameScreen.largeFont.setText("/").append(carCount);
	         GameScreen.largeFont.drawLayout(g, textX + GameScreen.digitFont.measureWidth(), textY, 0);
	      }
	      if (cockpitView) {
	         int dashX = playerCar.cockpitX;
	         int dashY = 176 - dashboard.getFrameHeight(0);
	         dashboard.drawFrame(g, 0, dashX, dashY);
	         int x = dashX + dashboard.getFrameWidth(0);
	         dashboard.drawFrame(g, 1, x, dashY);
	         dashboard.drawFrame(g, 2, x + dashboard.getFrameWidth(1), dashY);
	         g.setColor(1905170);
	         int y = dashY + dashboard.getFrameHeight(1);
	         g.fillRect(x, y, dashboard.getFrameWidth(1), 176 - y);
	         // rise is in 1/256 pixels and is negative, so higher rpm lifts the segments. With
	         // frame height 10 and rpm 1500, rise is -2560; segmentY starts 5 pixels above y, and
	         // each step of -512 puts the next segment 2 pixels lower.
	         int rise = (rpmSegments.getFrameHeight(0) * playerCar.rpm << 8) / -1500;
	         int segmentY = (y << 8) + rise / 2;
	         int segmentStep = rise / 5;
	         for (int i = 0; i < 5; i++) {
	        	rpmSegments.drawFrame(g, i, x, segmentY >> 8);
	            segmentY -= segmentStep;
	            x += rpmSegments.getFrameWidth(i);
	         }
	      }
	      
	      int barWidth = speedBar.getFrameWidth(0);
	      int barHeight = speedBar.getFrameHeight(0);
	      int gaugeX;
	      int gaugeY;
	      if (cockpitView) {
	         gaugeX = 128 - barWidth - 2 - leftGauge.getWidth() - 2;
	         gaugeY = minimapImage.getHeight() + 5;
	      } else {
	         gaugeX = 3;
	         gaugeY = 176 - barHeight - 3;
	      }
	      leftGauge.drawImage(g, gaugeX, gaugeY - 1);
	      int barX = gaugeX + (leftGauge.getWidth() + 2);
	      // A fuel value of 1600 fills the bar, so fuel 800 on a 40-pixel bar fills 20 pixels.
	      // Frame 0 is clipped to the filled part and frame 1 to the rest, and the clip then
	      // returns to the full screen.
	      int filled = playerCar.fuel * barWidth / 1600;
	      g.setClip(barX, gaugeY, filled, barHeight);
	      speedBar.drawFrame(g, 0, barX, gaugeY);
	      g.setClip(barX + filled, gaugeY, barWidth - filled, barHeight);
	      speedBar.drawFrame(g, 1, barX, gaugeY);
	      g.setClip(0, 0, 128, 176);
	      // Below a tenth of 1600, the bar gets a blinking white border.
	      if (playerCar.fuel < 1600 / 10 && Engine.blinkOn) {
	         g.setColor(255, 255, 255);
	         g.drawRect(barX, gaugeY, barWidth, barHeight);
	      }
	      
	      int boxWidth = GameScreen.activeFont.averageWidth * 5;
	      int boxHeight = GameScreen.activeFont.lineHeight * 2 + 2;
	      int boxX = cockpitView ? 128 - boxWidth : 98;
	      int boxY = 176 - boxHeight;
	      g.setColor(0);
	      g.fillRect(boxX, boxY, boxWidth, boxHeight);
	      GameScreen.activeFont.setText("").append(playerCar.speed / 10).append("|KM/H");
	      GameScreen.activeFont.drawLayout(g, boxX + 1, boxY + 1, 0);
	      
	      int nitroWidth = nitroBar.getFrameWidth(0);
	      int nitroHeight = nitroBar.getFrameHeight(0);
	      GameScreen.smallDigitFont.setText("").append(playerCar.nitroCount);
	      if (cockpitView) {
	         int nitroX = nitroHeight + 4;
	         int nitroY = 176 - nitroHeight - 2;
	         g.setColor(0);
	         g.fillRect(nitroX + 1, nitroY, nitroHeight, nitroHeight);
	         GameScreen.smallDigitFont.drawLayout(g, nitroX + 4, nitroY + 3, 0);
	      } else {
	         int nitroX = 12 + leftGauge.getWidth() + speedBar.getFrameWidth(0);
	         int nitroY = 176 - nitroHeight - 2;
	         // nitroLevel 256 fills the whole bar and 128 fills half of it.
	         int nitroFill = playerCar.nitroLevel * nitroWidth >> 8;
	         g.setClip(nitroX, nitroY, nitroFill, nitroHeight);
	         nitroBar.drawFrame(g, 0, nitroX, nitroY);
	         g.setClip(nitroX + nitroFill, nitroY, nitroWidth - nitroFill, nitroHeight);
	         nitroBar.drawFrame(g, 1, nitroX, nitroY);
	         g.setClip(0, 0, 128, 176);
	         g.setColor(0);
	         g.fillRect(nitroX + nitroWidth + 1, nitroY, nitroHeight, nitroHeight);
	         GameScreen.smallDigitFont.drawLayout(g, nitroX + nitroWidth + 4, nitroY + 3, 0);
	      }
	      
	      if (countdownTimer > 0) {
	         // countdownTimer starts at 4200, so lit counts steps of 600: 4200 gives 0, 3000 gives
	         // 1, 600 gives 5, and anything from 599 down gives 6, which turns every light back to
	         // frame 0.
	         int lit = (4200 - countdownTimer - 1) / 600;
	         int lightX = 42;
	         int lightY = 88;

	         for (int i = 0; i < 5; i++) {
	            int frame = lit == 6 ? 0 : (i < lit ? 1 : 0);
	            countdownLights.drawFrameCentered(g, frame, lightX, lightY);
	            lightX += countdownLights.getFrameWidth(0);
	         }
	      } else if (playerCar.pitState != 0) {
	         switch (playerCar.pitState) {
	            case 2:
	               resultIcon.drawFrameBottomCentered(g, 0, 128 / 2, 88);
	               break;
	            case 3:
	               resultIcon.drawFrameBottomCentered(g, 1, 128 / 2, 88);
	         }
	      } else if (messageState != 0) {
	         switch (messageState) {
	            case 1:
	               messageIcon.drawFrameCentered(g, Engine.blinkOn ? 0 : 1, 128 / 2, 88);
	               break;
	            case 2:
	               messageIcon.drawFrameCentered(g, Engine.blinkOn ? 2 : 3, 128 / 2, 88);
	               break;
	            case 3:
	               if (!playerCar.retired) {
	                  if (Engine.blinkOn) {
	                     messageIcon.drawFrameCentered(g, 4, 128 / 2, 88);
	                  }

	                  GameScreen.largeFont.drawText(g, statusText, 128 / 2, 88 + messageIcon.getFrameHeight(0) / 2 + 2, 1);
	               } else {
	                  GameScreen.largeFont.drawText(g, LevelEntity.menuLabels[26], 128 / 2, 88, 1);
	                  GameScreen.largeFont.drawText(g, LevelEntity.menuLabels[27], 128 / 2, 88 + GameScreen.largeFont.lineHeight, 1);
	               }
	               break;
	            case 4:
	               if (Engine.blinkOn) {
	                  // The prompt is drawn only on blink-off frames, so it flashes; nothing in
	                  // drawHud follows this case.
	                  return;
	               }

	               // Shows menuLabels[28] followed by the name of the key bound in variables[14],
	               // with menuLabels[29] on the line below.
	               GameScreen.largeFont.setText(LevelEntity.menuLabels[28]).append(GameScreen.getKeyLabel(LevelEntity.variables[14]));
	               GameScreen.largeFont.drawLayout(g, 128 / 2, 88 - GameScreen.largeFont.lineHeight, 1);
	               GameScreen.largeFont.drawText(g, LevelEntity.menuLabels[29], 128 / 2, 88, 1);
	         }

	      }
	}

	/**
	 * Reads the archive's track count, then the chosen track's header (segment count, map width,
	 * scale base, flags), then two shorts and a curvature byte per segment. Curvature is cut to a
	 * multiple of 15 within -60..60: 70 gives 60, -100 gives -60 and 14 gives 0.
	 */
	public static final void loadTrack(int track) {
	      Engine.openArchive("/maps");
	      // The track count is read from entry 0, which openArchive selects.
	      trackCount = Engine.readShort();
	      // Each entry after 0 holds one track, so track n is entry n+1.
	      Engine.seekEntry(track + 1);
	      segmentCount = Engine.readInt();
	      mapWidth = Engine.readShort();
	      mapScaleBase = Engine.readShort();
	      mapFlags = Engine.readShort();
	      for(int i=0;i<segmentCount;i++) {
	    	 trackPoints[i][0]=Engine.readShort();
	    	 trackPoints[i][1]=Engine.readShort();
	    	 byte curve=(byte)Engine.readByte();
	    	 byte steps=(byte)(curve/15);
   	 
		     if (steps > 4) {
		    	 steps = 4;
		     } else if (steps < -4) {
		    	 steps = -4;
		     }
		     
		     trackCurve[i] = (byte)(steps * 15);
		     
	      }
	      Engine.closeArchive();
	}
	
	// three entries per segment; each byte holds two roadside object kinds, one per nibble
	private static final boolean buildTrackData() {
	      
	      // The first 18 entries, covering six segments, alternate 80 and 5, which place kind 5 in
	      // the high and then the low nibble; drawRoadside shows these as kind 3 once the
	      // countdown ends.
	      int index=0;
	      int end=18;
	     
	      while(index<end) {
	    	  trackData[index++] = 80;
	    	  trackData[index++] = 5;
	      }
	      
	      // Entry 18 holds kind 9 on the low side only; random stretches then fill the track up to
	      // 13 segments before its end.
	      trackData[index++] = 0x09;
	      end = (segmentCount - 13) * 3;
	      trackSize = segmentCount * 3;

	      while (index < end) {
	         int curve = curveAt(index / 3);
	         // Where the curve is sharper than 60 either way, two random entries are followed by
	         // up to 11 marker entries. 70 packs kind 6 low and kind 4 high, 68 packs kind 4 on
	         // both sides, and the sign of the curve picks which.
	         if (curve > 60 || curve < -60) {
	            int marker = curve > 60 ? 70 : 68;

	            trackData[index++] = (byte)(tileChoices[GameScreen.nextRandom() % tileChoices.length] | tileChoices[GameScreen.nextRandom() % tileChoices.length] << 4);
	            trackData[index++] = (byte)(tileChoices[GameScreen.nextRandom() % tileChoices.length] | tileChoices[GameScreen.nextRandom() % tileChoices.length] << 4);

	            int limit = Math.min(index + 2 + 9, end);
	            while (index < limit) {
	               trackData[index++] = (byte) marker;
	            }
	         }

	         // Every pass ends with one more entry: kind 10 on the low side when the 6-bit random
	         // value is 33 to 36 (4 chances in 64), and two random tileChoices picks otherwise.
	         int location = GameScreen.nextRandom() & 63;
	         if (location > 32 && location < 37) {
	            trackData[index++] = 0xa;
	         } else {
	        	 trackData[index++] = (byte)(tileChoices[GameScreen.nextRandom() % tileChoices.length] | tileChoices[GameScreen.nextRandom() % tileChoices.length] << 4);
	         }
	         
	      }

	      // From there up to two segments before the end, entries alternate 0x83 (kind 3 low, kind
	      // 8 high) and 0x03. 0x83 is negative as a byte, but drawRoadside's shift followed by &
	      // 15 still reads 8.
	      end = (segmentCount - 3 + 1) * 3;

	      while (index < end) {
	    	  trackData[index++] = (byte) 0x83;
	    	  trackData[index++] = 0x03;

	      }

	      // The last two segments get random picks again.
	      end = trackSize;

	      while (index < end) {
	    	  trackData[index++] = (byte)(tileChoices[GameScreen.nextRandom() % tileChoices.length] | tileChoices[GameScreen.nextRandom() % tileChoices.length] << 4);
	    	  
	      }

	      return true;
	}
	
	/**
	 * Draws the track outline into an offscreen buffer with three palette colours, scaled so that
	 * mapScaleBase maps to 35 pixels (mapScaleBase 700 gives a factor of 12/256). The width is
	 * capped at 81, and 4 is added to each side length as margin. Each edge is drawn twice: first
	 * in colour 1 one pixel down and right, then in colour 2. The loop runs up to segmentCount so
	 * that the last point joins point 0.
	 */
	public static final void buildMinimap() {
	      int size=35;
	      int maxWidth = 7 * size / 3;
	      minimapScale = (size << 8) / mapScaleBase;
	      minimapWidth = Math.min(maxWidth, mapWidth * minimapScale >> 8) + 4;
	      minimapHeight = size + 4;
	      // Frees the previous race's minimap before the new one is drawn.
	      if(minimapImage!=null) {
	    	  minimapImage.release();
	      }
	      Engine.beginImage(minimapWidth, minimapHeight, 3, true);
	      Engine.setPaletteColor(0, 0xff00ff);
	      Engine.setPaletteColor(1, 0x0);
	      Engine.setPaletteColor(2, 0xffffff);
	      Engine.fill(0);
	     
	      int lastX = trackPoints[0][0] * minimapScale >> 8;
	      int lastY = trackPoints[0][1] * minimapScale >> 8;
	      for(int point=1;point<=segmentCount;point++) {
	    	  int x=trackPoints[point%segmentCount][0] * minimapScale >> 8;
	    	  int y=trackPoints[point%segmentCount][1] * minimapScale >> 8;
	    	  Engine.drawBufferLine(lastX+1,lastY+1,x+1,y+1,1);
	    	  Engine.drawBufferLine(lastX,lastY,x,y,2);
	    	  
	    	  lastX = x;
	          lastY = y;
	    	  
	      }
	      minimapImage = CachedImage.createFromBuffer();
	     
	}
	
	/**
	 * Fills a 4x4 box for track point i in the same scaled space, using the x origin at which
	 * drawMinimap places the image.
	 */
	private static final void drawMinimapDot(Graphics g, int i) {
         g.fillRect(128 - minimapWidth - 1 + (trackPoints[i][0] * minimapScale >> 8) - 2, -1 + (trackPoints[i][1] * minimapScale >> 8) - 1, 4, 4);
      }
	
	
	/**
	 * Draws GameScreen.hudSprite at track point 6 scaled into minimap space, offset by x and y.
	 */
	public static final void drawMinimapPlayer( Graphics g, int x, int y) {
		 GameScreen.hudSprite.drawImage(g, x + (trackPoints[6][0] * minimapScale >> 8), y + (trackPoints[6][1] * minimapScale >> 8));
	}
	
	/**
	 * The drawing order sets the stacking: opponents in red, the rival in blue, then the player in
	 * white on top. Opponents are hidden in attract mode and when gameState is 2.
	 */
	private static final void drawMinimap(Graphics g) {
	      g.setClip(128 - minimapWidth - 1, 1, minimapWidth, minimapHeight);
	      minimapImage.drawImage(g,128 - minimapWidth - 1, 1);
	      g.setClip(0, 0, 128, 176);
	      drawMinimapPlayer(g,128 - minimapWidth - 3, -2);
	      if (!attractMode && gameState != 2) {
	         g.setColor(0xff0000);

	         for(int j=0;j<carCount;j++) {
	            Car car = cars[j];
	            if (car != playerCar && car != rivalCar) {
	               drawMinimapDot(g, car.segmentIndex);
	            }
	         }
	      }

	      if (rivalCar != null) {
	         g.setColor(255);
	         drawMinimapDot(g, rivalCar.segmentIndex);
	      }

	      g.setColor(0xffffff);
	      drawMinimapDot(g, playerCar.segmentIndex);
	}
	
	/**
	 * Builds a 128-wide sky strip: the day or night background frame is tiled across it, and the
	 * cloud frame for skyIndex is placed on its bottom edge. Frame 1 is the same picture under
	 * palette 0. isNight and skyIndex are read as they stand when this runs.
	 */
	private static final void buildSkyImage() {
	      starCount = GameScreen.randomRange(10, 15);
	      if (skyBackground == null) {
	         skyBackground = CachedImage.createFrames(2);
	         cloudSprite = CachedImage.createFrames(3);
	         Engine.openArchive("/sky");
	         CachedImage.setFrame(skyBackground, 0, 1, 0);
	         CachedImage.setPalette(0);
	         CachedImage.setFrame(skyBackground, 1, 1, 0);
	         CachedImage.resetPalette();
	         CachedImage.setFrame(cloudSprite, 0, 2, 0);
	         CachedImage.setFrame(cloudSprite, 1, 3, 0);
	         CachedImage.setFrame(cloudSprite, 2, 4, 0);
	         Engine.closeArchive();
	      }

	      if (skyImage == null) {
	         skyImage = CachedImage.createBlank(128, skyBackground.getFrameHeight(0));
	      }

	      Graphics g = skyImage.getGraphics();
	      int index = isNight ? 1 : 0;

	      // Tiles are stepped by the frame width, so the last tile may be cut off at x 128.
	      for(int j=0;j<128;j+=skyBackground.getFrameWidth(index)) {
	         skyBackground.drawFrame(g, index, j, 0);
	      }

	      cloudSprite.drawFrame(g, skyIndex, 0,skyBackground.getFrameHeight(index) - cloudSprite.getFrameHeight(skyIndex));
	   }
	
	/**
	 * Draws the sky strip above horizonLine, scrolled 2 pixels per frame in the steering direction
	 * while the car moves, wrapping at 128. At night, on one frame in 16 and with a further random
	 * chance from GameScreen.randomRange(0, 8), the whole sky area flashes white instead.
	 */
	private static final void drawSky(Graphics g) {
	      int scroll;
	      if (isNight && (Engine.frameCounter & 15) == 0 && GameScreen.randomRange(0, 8) == 0) {
	         g.setClip(0, 0, 128, 176);
	         g.setColor(-1);
	         g.fillRect(0, 0, 128, horizonLine);
	      } else {
	         if (playerCar.speed != 0) {
	            scroll = GameScreen.signum(playerCar.steering) * 2;
	         } else {
	            scroll = 0;
	         }

	         skyScroll += scroll;
	         if (skyScroll < 0) {
	            skyScroll = 127;
	         } else if (skyScroll >= 128) {
	            skyScroll = 0;
	         }

	         int skyY = horizonLine - skyImage.getHeight();

	         while (skyScroll < 0) {
	            skyScroll += 128;
	         }
	         

	         // The strip is drawn twice to cover the wrap: with scroll 30, screen x 0..97 shows
	         // image x 30..127 and x 98..127 shows image x 0..29. With no scroll one copy fills
	         // the area and the clip stays on the sky; drawRoad sets its own clip afterwards.
	         int splitX = 128 - skyScroll;
	         g.setClip(0, 0, splitX, horizonLine);
	         skyImage.drawImage(g, - skyScroll, skyY);
	         if (skyScroll == 0) {
	            return;
	         }

	         g.setClip(splitX, 0, skyScroll, horizonLine);
	         skyImage.drawImage(g, splitX, skyY);
	         g.setClip(0, 0, 128, 176);
	      }
	   }
	
	/**
	 * Loads the roadside sprites once. Entry 0 holds the kind count and each kind's frame count,
	 * and frames are laid out kind after kind: counts 3 and 2 give kindFrames 0,3,3,2 and five
	 * frames read from entries 1 to 5.
	 */
	private static final void loadEnvironment() {
		if(kindFrames!=null) {
			return;
		}
		
	      Engine.openArchive("/env");
	      Engine.seekEntry(0);
	      int count = Engine.readShort();
	      int frameTotal = 0;
	      kindFrames=new int[count*2];

	      for (int i = 0; i < count; i++) {
	         int frames = Engine.readShort();
	         kindFrames[2*i+0]=frameTotal;
	         kindFrames[2*i+1]=frames;
	         frameTotal += frames;
	      }

	      roadsideSprite = CachedImage.createFrames(frameTotal);

	      for (int i = 0; i < frameTotal; i++) {
	    	  CachedImage.setFrame(roadsideSprite, i, i + 1, 0);
	      }

	      Engine.closeArchive();
	   }
	
	/**
	 * Fills a box placed relative to one road row. left and width are in 1/256 of the row's screen
	 * width, measured from its left edge, and top and height scale the same way from the row's y.
	 * Span 64 with left 240 puts x 60 pixels right of the edge; a negative height fills upward
	 * from y.
	 */
	private static final void fillSegmentQuad(Graphics g, int left, int top, int width, int height, short[] curve) {
	      int span = curve[1] - curve[0];
	      int x = curve[0] + (span * left >> 8);
	      int w = span * width >> 8;
	      int y = curve[2] + (span * top >> 8);
	      int h = span * height >> 8;
	      if (h < 0) {
	         g.fillRect(x, y + h, w, -h);
	      } else {
	         g.fillRect(x, y, w, h);
	      }

	   }
	
	/**
	 * Uses the same mapping as fillSegmentQuad but stores the box in clipX, clipY, clipWidth and
	 * clipHeight for the caller.
	 */
	private static final void setSegmentClip(int left, int top, int width, int height, short[] curve) {
	      int span = curve[1] - curve[0];
	      clipX = curve[0] + (span * left >> 8);
	      clipWidth = span * width >> 8;
	      clipY = curve[2] + (span * top >> 8);
	      height = span * height >> 8;
	      if (height < 0) {
	         clipY += height;
	         clipHeight = -height;
	      } else {
	         clipHeight = height;
	      }

	   }
	
	/**
	 * Kinds are 1-based, and kindFrames holds (first frame, frame count) for each kind.
	 * segmentFraction 256 picks frame 0. With 4 frames, fraction 128 picks frame 2, and fraction 0
	 * is clamped to frame 3.
	 */
	private static final int roadsideFrame(int kind) {
	      --kind;
	      int frames = kindFrames[kind*2+1];
	      int frame = (256 - segmentFraction) * frames >> 8;
	      if (frame < 0) {
	         frame = 0;
	      } else if (frame >= frames) {
	         frame = frames - 1;
	      }

	      return kindFrames[kind*2] + frame;
	   }
	
	/**
	 * Draws decorations for the nine trackData entries ahead of the car, farthest first so that
	 * nearer ones overlap them. An entry spans 666 units, about a third of a 2000-unit segment.
	 * Each byte holds the left kind in its low nibble and the right kind in its high nibble, and
	 * entries that map to no road row are skipped.
	 */
	private static final void drawRoadside(Graphics g) {
	      g.setClip(0, 0, 128, 176);
	      short[] curve = null;
	      // Adding 9 starts at the farthest entry, and the loop steps back towards the car.
	      int index = (playerCar.trackPosition() >> 8) / 666 + 9;
	      int slot = index % trackSize;

	      for (index = 9; index > 0; --index) {
	         // findSegmentRange also sets segmentFraction, which the lighting and roadsideFrame
	         // below read.
	         curve = findSegmentRange(666 * slot << 8, 0);
	         if (curve != null) {
	        	 for(int j=0;j<2;j++) {
	            int tile = trackData[slot];
	            if (j != 0) {
	               tile >>= 4;
	            }

	            int kind = tile & 15;
	            if (kind >= 1) {
	               // Kind 5 is drawn as itself until the countdown ends, and as kind 3 after that.
	               if (kind == 5 && countdownTimer == 0) {
	                  kind = 3;
	               }

	               // Kinds 8 to 11 also draw flat shapes, but only when segmentFraction is below
	               // 230, which excludes the nearest stretch. intensity grows with
	               // segmentFraction, so the shapes get brighter as they come closer.
	               if (kind >= 8 && segmentFraction < 230) {
	                  g.setClip(0, 0, 128, 176);
	                  int intensity = GameScreen.clamp(segmentFraction - 1, 0, 255);
	                  if (kind == 8) {
	                     g.setColor(0);
	                     fillSegmentQuad(g, 240, -240, 90, 235, curve);
	                     fillSegmentQuad(g, 150, -260, 120, 70, curve);
	                     setBandColor(g, 0x808080, intensity);
	                     fillSegmentQuad(g, 266, 0, 190, -256, curve);
	                     fillSegmentQuad(g, 138, -310, 318, 70, curve);
	                  } else if (kind == 9) {
	                     setBandColor(g, 0x808080, intensity);
	                     fillSegmentQuad(g, -200, 0, 25, -300, curve);
	                     fillSegmentQuad(g, 430, 0, 25, -300, curve);
	                     g.setColor(0);
	                     fillSegmentQuad(g, -200, -300, 640, 100, curve);
	                  } else if (kind == 10) {
	                     int doubled = intensity * 2;
	                     setBandColor(g, 0x909090, doubled);
	                     fillSegmentQuad(g, -25, 0, 15, -140, curve);
	                     fillSegmentQuad(g, 266, 0, 15, -140, curve);
	                     setBandColor(g, 0xffffff, doubled);
	                     fillSegmentQuad(g, -50, 0, 30, -200, curve);
	                     fillSegmentQuad(g, 276, 0, 30, -200, curve);
	                     setSegmentClip(-50, -200, 356, 80, curve);
	                     g.fillRect(clipX, clipY, clipWidth, clipHeight);
	                  } else if (kind == 11) {
	                     setBandColor(g, 16777215, intensity * 2);
	                     fillSegmentQuad(g, 300, 0, 10, -130, curve);
	                     fillSegmentQuad(g, 520, 0, 10, -130, curve);
	                     setSegmentClip(266, -200, 290, 80, curve);
	                     g.fillRect(clipX, clipY, clipWidth, clipHeight);
	                  }
	               }

	               // Kind 8 also draws the kind 7 sprite.
	               if (kind == 8) {
	                  kind = 7;
	               }

	               if (kind > 0 && kind < 8) {
	                  int frame = roadsideFrame(kind);
	                  int x;
	                  // Kind 7 sits on the road edge itself; the other kinds stand one frame width
	                  // outside the edge.
	                  if (kind == 7) {
	                     x = j == 0 ? curve[0] : curve[1];
	                  } else {
	                     x = j == 0 ? curve[0] - roadsideSprite.getFrameWidth(frame) : curve[1] + roadsideSprite.getFrameWidth(frame);
	                  }

	                  int y = curve[2];
	                  roadsideSprite.drawFrameBottomCentered(g, frame, x, y);
	               }
	            }
	        	 }
	         }

	         // Steps back one entry, wrapping from 0 to trackSize - 1, whether or not it was drawn.
	         slot = (slot - 1 + trackSize) % trackSize;
	      }

	   }
	
	/**
	 * Starts a new grid; call it before addCar and addPlayerCar.
	 */
	public static final void resetCarCount() {
		carCount=0;
	}
	
	public static final void addCar(int index) {
		carOrder[carCount++]=index;
	}
	
	/**
	 * Records where the player's entry lands in carOrder, for startRace to read.
	 */
	public static final void addPlayerCar(int index) {
		playerIndex=carCount;
		carOrder[carCount++]=index;
	}
	
	/**
	 * Sets up a race from carOrder, playerIndex, rivalIndex, trackIndex, raceType and gameState,
	 * with CachedImage progress reporting around the loading. Each asset belongs to the group
	 * chosen by the CachedImage.setGroup call just before it. The method ends by resetting both
	 * indices to -1, so the next race needs a fresh grid.
	 */
	public static final void startRace() {
		int spacing;
	      CachedImage.beginProgress(160);
	      CachedImage.tickProgress();
	      CachedImage.collect(raceType == 0 ? 0 : 2);
	      
	      CachedImage.setGroup(0);
	     
	      loadHud();
	      loadEnvironment();
	      loadEffectSprites();
	      buildSkyImage();
	     
	      CachedImage.setGroup(1);
	      loadTrack(trackIndex);
	      buildTrackData();
	      attractMode = gameState == 1;
	      
	      CachedImage.setGroup(0);
	      buildMinimap();
	      
	      CachedImage.setGroup(1);
	      spacing = 512 / (carCount + 1);
	      // The cars are the first 20 pool objects, reused for every race.
	      System.arraycopy(Car.pool, 0, cars, 0, 20);
	      int carSprite;
	      int palette;
	      // Sprites load when raceType is below 2 or the player's team has none yet; with raceType
	      // 1 they go into group 2.
	      if (raceType < 2 || carSprites[carOrder[playerIndex] / 2] == null) {
	         if (raceType == 1) {
	            CachedImage.setGroup(2);
	         }

	         carSprite = carOrder[playerIndex] / 2;
	         if (carSprites[carSprite] == null) {

	            // The player's team sprite is read from entries 10 to 19 of "/carO" under that
	            // team's palette, then the rival's when lockInput is set; palette counts how many
	            // sets have been loaded.
	            Engine.openArchive("/carO");
	            CachedImage.setPalette(carSprite);
	            carSprites[carSprite] = CachedImage.createFrames(10);

	            for (palette = 0; palette < 10; palette++) {
	               CachedImage.setFrame(carSprites[carSprite], palette, 10 + palette, 0);
	            }

	            CachedImage.resetPalette();
	            palette = 1;
	            if (GameScreen.lockInput) {
	               carSprite = carOrder[rivalIndex] / 2;

	               CachedImage.setPalette(carSprite);
	               carSprites[carSprite] = CachedImage.createFrames(10);

	               for (int frame = 0; frame < 10; frame++) {
	                  CachedImage.setFrame(carSprites[carSprite], frame, 10 + frame, 0);
	               }

	               CachedImage.resetPalette();
	               palette = 2;
	            }

	            // Other teams load while that count is below 10, skipping teams already loaded;
	            // afterwards, every slot of carSprites that is still empty points to the player's
	            // set.
	            for (carSprite = 0; carSprite < carCount; carSprite++) {
	               if (palette < 10) {
	                  int team = carOrder[carSprite] / 2;
	                  if (carSprites[team] == null) {
	                     CachedImage.setPalette(team);
	                     carSprites[team] = CachedImage.createFrames(10);

	                     for (int frame = 0; frame < 10; frame++) {
	                        CachedImage.setFrame(carSprites[team], frame, 10 + frame, 0);
	                     }

	                     CachedImage.resetPalette();
	                     ++palette;
	                  }
	               }
	            }
	            
	            
	            Engine.closeArchive();
	            CachedImage sharedCarSprite = carSprites[carOrder[playerIndex] / 2];

	            for (carSprite = 0; carSprite < carSprites.length; carSprite++) {
	               if (carSprites[carSprite] == null) {
	                  carSprites[carSprite] = sharedCarSprite;
	               }
	            }
	         }
	      }

	      // playerPos counts down, so the first car starts furthest ahead: with 4 cars the
	      // positions are 256, 192, 128 and 64, and the lateral offset alternates -128 and 128. In
	      // attract mode every car starts at 0, 0.
	      carSprite = 0;int playerPos=carCount - 1;
	      while(carSprite<carCount) {
	    	  palette= carOrder[carSprite];
	    	  Car car = cars[carSprite];
	    	  if (attractMode) {
	    		  car.place(0, 0);
	          } else {
	        	  car.place((playerPos + 1) * 64, (carSprite & 1) == 0 ? -128 : 128);
	          }

	          car.setSprite(carSprites[palette / 2]);
	          // car.init receives the carOrder value and whether this car is the player or the
	          // rival.
	          car.init(palette, carSprite == playerIndex || carSprite == rivalIndex);
		      carSprite++;
		      playerPos--;
	      }

	      // Must run before the indices are reset below.
	      playerCar = cars[playerIndex];
	      playerCar.setTeam(carOrder[playerIndex] / 2);
	      playerCar.controller = 1;
	      rivalCar = rivalIndex < 0 ? null : cars[rivalIndex];
	      playerIndex = -1;
	      rivalIndex = -1;
	      raceFinished = false;
	      countdownTimer = 4200;
	      finishTimer = 0;
	      stateTimer = 0;
	      messageState = 0;
	      penalty = 0;
	      rankBase = 0;
	      // raceSettings has 20 rows, so trackIndex must stay below 20.
	      skyIndex = raceSettings[trackIndex][0];
	      horizonColor = raceSettings[trackIndex][1];
	      bandIndex = raceSettings[trackIndex][2];
	      // Applies the stored view setting, which also sets the camera constants that drawRoad
	      // uses.
	      refreshCockpit();
	      CachedImage.clearGroup();
	      CachedImage.endProgress();
	   }
	
	/**
	 * Orders the cars by distance, largest first, with a pairwise swap sort over carCount entries,
	 * then assigns ranks. Finished cars keep their finishRank, and the rest get consecutive ranks
	 * from rankBase in sorted order. Once raceFinished is set, those ranks are also stored as
	 * finishRank, which freezes the order of the cars still running.
	 */
	private static final void sortCarsByProgress() {
		for (int i = 0 ; i < carCount - 1; i++) {
			for (int j = i + 1; j < carCount; j++) {
				Car car = cars[i];
				Car otherCar = cars[j];
				if(car.distance < otherCar.distance) {
					cars[i] = otherCar;
			        cars[j] = car;
				}
			}
		}
		
		int rank=rankBase;
		if(raceFinished) {
			for (int i = 0 ; i < carCount; i++) {
				Car car = cars[i];
				if (car.finishRank < 0) {
	                  car.rank = rank++;
	                  car.finishRank = car.rank;
	               } else {
	                  car.rank = car.finishRank;
	               }
			}
			
		} else {
			for (int i = 0 ; i < carCount; i++) {
				Car car = cars[i];
				if (car.finishRank < 0) {
	                  car.rank = rank++;
	               } else {
	                  car.rank = car.finishRank;
	               }
			}
		}
	}
	
	/**
	 * Gives each car its input (the keys for controller 1, GameScreen.pendingState for controller
	 * 2, none otherwise) and steps it by frameTime. The sort comes after the updates so that ranks
	 * reflect this frame's positions.
	 */
	private static final void updateCars() {
		for (int i=0;i<carCount;i++) {
			Car car = cars[i];
			if (car.controller == 1) {
		         car.input = GameScreen.keyAction;
		      } else if (car.controller == 2) {
		         car.input = GameScreen.pendingState;
		      } else {
		         car.input = 0;
		      }

			car.update(frameTime);
		}
		
		sortCarsByProgress();
	}

	/**
	 * Marks shadows on at most six visible non-player cars, scanning from the back of the order.
	 * It then draws the cars from the leader onward, so later entries are drawn over earlier ones.
	 * In attract mode only the player car is drawn.
	 */
	private static final void drawCars(Graphics g) {
		int i;
	      int shadowsLeft = 6;
	      
	      if (!attractMode) {
	         i = carCount;

	         do {
	        	if(i<=0) {
	        		break;
	        	}
	            --i;
	            Car car = cars[i];
	            if (car != playerCar) {
	               if (car.isVisible()) {
	                  car.showShadow = shadowsLeft > 0;
	                  --shadowsLeft;
	               } else {
	                  car.showShadow = false;
	               }
	            }
	         } while(true);
	      }
	      for(i=0;i<carCount;i++) {
	            Car car = cars[i];
	            if (car == playerCar) {
	               car.drawPlayer(g);
	            } else if (!attractMode) {
	               car.draw(g);
	            }
	         
	      }
	}
	   
	
	/**
	 * One game tick, skipped while GameScreen.pendingJob is non-zero. Cars update before
	 * updateState so that the messages see this frame's positions.
	 */
	public static final void updateRace() {
		if (GameScreen.pendingJob != 0) {
			return;
		}
		frameTime = Engine.deltaTime;
		updateCars();
		updateState();
		if(inputEnabled) {
			// Key bit 0x20000 ends the race at once and switches to screen 77.
			if ((GameScreen.keyState & 0x20000) != 0) {
				GameScreen.heldKeys = 0;
				GameScreen.keyState = 0;
				raceFinished = true;
				GameScreen.changeScreen(77);
			} 
			
			// Key bit 0x10000 moves the player, and the rival under lockInput, a third of the
			// track ahead: with 120 segments the shift is 40, so segment 100 becomes 20.
			if ((GameScreen.keyState & 0x10000) != 0){
				GameScreen.heldKeys = 0;
				GameScreen.keyState = 0;
				int shift = segmentCount / 3;
				playerCar.travelled += shift;
				playerCar.segmentIndex += shift;
				playerCar.segmentIndex %= segmentCount;
				if (GameScreen.lockInput) {
					rivalCar.travelled += shift;
					rivalCar.segmentIndex += shift;
					rivalCar.segmentIndex %= segmentCount;
				}
			}
			
		}
		
		// variables[53] holds the view setting. A change made elsewhere is applied unless the car is
		// pitting; otherwise the key toggles the view.
		if (playerCar.pitState == 0 && (LevelEntity.variables[53] == 1) != cockpitView) {
	         refreshCockpit();
	      } else if ((GameScreen.keyState & 0x100000) != 0) {
	    	  LevelEntity.variables[53] = (LevelEntity.variables[53] ^ 1);
	    	  refreshCockpit();
	    	  GameScreen.heldKeys = 0;
	    	  GameScreen.keyState = 0;
	      }

		// finishTimer can only drop below 0 after updateState has started it at 3000.
		if (finishTimer < 0 && !GameScreen.isAnimating()) {
			GameScreen.changeScreen(77);
		}
	}
	
	/**
	 * Opens the pause menu at the next frame, as the MENU key does; the phone's pause and hide
	 * calls come from another thread than the game loop.
	 */
	public static final void pause() {
		GameScreen.heldKeys |= 0x200000;
	}
	
	/**
	 * Draws back to front. drawRoad must run before drawRoadside because it fills
	 * segmentScreenRanges and cameraPos, which findSegmentRange reads.
	 */
	public static final void paintRace(Graphics g) {
		if (GameScreen.pendingJob != 0) {
			return;
		}

		drawSky(g);
		drawRoad(g);
		drawRoadside(g);
		drawCars(g);
		if (isNight) {
	         g.setColor(-1);

	         // At night, starCount short diagonal streaks are drawn at fresh random points every
	         // frame.
	         for(int j=0;j<starCount;j++) {
	            int x = GameScreen.randomRange( 0, 128);
	            int y = GameScreen.randomRange(0, 176);
	            g.drawLine(x, y, x - 3, y + 6);
	         }
	      }
		drawMinimap(g);
		drawHud(g);
	}
	
	/**
	 * Chooses the projection constants for the view and resets horizonLine so that drawRoad
	 * recomputes it for the new camera. With a null dashboard, the road keeps all 176 lines.
	 */
	public static final void setCockpitView(boolean view) {
	      cockpitView = view;
	      if (cockpitView) {
	         screenBottom = 176 - (dashboard != null ? dashboard.getFrameHeight(0) / 2 : 0);
	         cameraScale = 89600L;
	         cameraHeightScale = 28160L;
	      } else {
	         screenBottom = 176;
	         cameraScale = 65536L;
	         cameraHeightScale = 22528L;
	      }

	      horizonLine = 0;
	   }
	
	public static final void refreshCockpit() {
		setCockpitView(LevelEntity.variables[53]==1);
	}
	
	/**
	 * Projects a lateral position x at depth z to a screen x: the factor cameraScale/(z+65537)
	 * shrinks with depth, and adding 16384 before the shift by 8 puts x 0 at screen x 64. With the
	 * outside camera, x 25600 at z 65535 maps to 114.
	 */
	public static final int projectScale(int x, int z) {
	      return (int)((cameraScale * x / (1 + z + 65536) + 16384L) >> 8);
	   }

	/**
	 * Screen y of a road point at depth z: z 0 gives 45056>>8, which is 176. As z grows, the
	 * result nears (45056 - cameraHeightScale)>>8, which is 88 in the outside view and 66 in the
	 * cockpit.
	 */
	public static final int projectHeight(int z) {
		return ((int)(-(cameraHeightScale * z / (1 + z + 65536))) + 45056) >> 8;
	}
	   
	// quadratic Bezier through three control values, inc in 1/256 steps
	private static final int interpolateCurve(int start, int middle, int end, int inc) {
	      // With t = inc/256, the weights are (1-t)^2, 2t(1-t) and t^2, each scaled to 256. inc
	      // 128 gives 64, 128 and 64, which is (start + 2*middle + end)/4, and inc 0 returns
	      // start.
	      long squared = inc * inc >> 8;
	      long inverse = 256 - inc;
	      return (int)((long)start * (inverse * inverse >> 8) + (long)middle * ((long)inc * inverse >> 7) + (long)end * squared >> 8);
	   }
	
	// draws one road row; band holds run-length entries (run length in the top byte)
	private static final void drawBandLine(Graphics g, int x, int y, int width, int[] band, int intensity) {
	      // Each run covers run/16 of the width, stepped in 8.8 fixed point so that rounding
	      // errors do not add up; width 64 gives a step of 1024, which is four pixels per run
	      // unit. Screen parts left and right of the road are drawn in horizonColor, and runs
	      // lying wholly off-screen are skipped.
	      int remaining = 16;
	      int color = band[0];
	      int run = color >> 24;
	      int next = 1;
	      int step = width << 8 >> 4;
	      int endFixed = (x << 8) + step * run;
	      int startX = x;
	      int endX = endFixed >> 8;
	      if (startX > 0) {
	         setBandColor(g, horizonColor, intensity);
	         g.drawLine(0, y, startX, y);
	      }

	      while (remaining > 0) {
	         if (endX > 0 && startX < 128) {
	            setBandColor(g, color, intensity);
	            g.drawLine(startX, y, endX, y);
	         }

	         remaining -= run;
	         color = band[next++];
	         run = color >> 24;
	         startX = endX;
	         endFixed += step * run;
	         endX = endFixed >> 8;
	      }

	      if (startX < 128) {
	         setBandColor(g, horizonColor, intensity);
	         g.drawLine(startX, y, 128, y);
	      }

	   }
	
	/**
	 * Walks the runs the same way as drawBandLine but fills height lines per run; drawRoad uses it
	 * when a road row covers more than one line.
	 */
	private static final void drawBandRect(Graphics g, int x, int y, int width, int height, int[] band, int intensity) {
	      int remaining = 16;
	      int color = band[0];
	      int run = color >> 24;
	      int next = 1;
	      int step = width << 8 >> 4;
	      int endFixed = (x << 8) + step * run;
	      int startX = x;
	      int endX = endFixed >> 8;
	      if (startX > 0) {
	         setBandColor(g, horizonColor, intensity);
	         g.fillRect(0, y, startX, height);
	      }

	      while (remaining > 0) {
	         if (endX > 0 && startX < 128) {
	            setBandColor(g, color, intensity);
	            g.fillRect(startX, y, endX - startX, height);
	         }

	         remaining -= run;
	         color = band[next++];
	         run = color >> 24;
	         startX = endX;
	         endFixed += step * run;
	         endX = endFixed >> 8;
	      }

	      if (startX < 128) {
	         setBandColor(g, horizonColor, intensity);
	         g.fillRect(startX, y, 128 - startX, height);
	      }

	   }
	
	/**
	 * Scales each channel by intensity/256 and caps it at 255: 256 keeps the colour, 128 halves
	 * it, and 0x808080 at 384 becomes 0xc0c0c0.
	 */
	private static final void setBandColor(Graphics g, int color, int intensity) {
	      int blue = color & 255;
	      int green = color >> 8 & 255;
	      int scaledRed = (color >> 16 & 255) * intensity >> 8;
	      int scaledGreen = green * intensity >> 8;
	      int scaledBlue = blue * intensity >> 8;
	      if (scaledRed > 255) {
	         scaledRed = 255;
	      }

	      if (scaledGreen > 255) {
	         scaledGreen = 255;
	      }

	      if (scaledBlue > 255) {
	         scaledBlue = 255;
	      }

	      g.setColor(scaledRed, scaledGreen, scaledBlue);
	   }
	
	/**
	 * Draws three track segments ahead of the car, 16 rows each, from near to far. Each segment's
	 * bend is the angle step from the car's heading to the segment's direction, times 3200. Rows 0
	 * to 7 follow a curve between the previous and current segment midpoints, and rows 8 to 15
	 * between the current and next ones. Every row is projected, saved into segmentScreenRanges
	 * and painted from its y down to the previous row's y.
	 */
	private static final void drawRoad(Graphics g) {
		int rowY = 0;
		int segIndex = playerCar.currentSegment();
		int prevCurve = (GameScreen.stepToward(playerCar.heading >> 4, segmentAngle(segIndex - 1)) * 500 << 8) / 40;
		int curve = (GameScreen.stepToward(playerCar.heading >> 4, segmentAngle(segIndex + 0)) * 500 << 8) / 40;
		int nextCurve = (GameScreen.stepToward(playerCar.heading >> 4, segmentAngle(segIndex + 1)) * 500 << 8) / 40;
		// The road is 128000 wide, so a left edge at -64000 centres it on x 0 before the car's
		// segment offset and horizonOffset shift it.
		int center = -64000 - (playerCar.segmentOffset() * curve >> 8) - horizonOffset;
		int prevCenter = center - prevCurve;
		int nextCenter = center + curve;
		int[][] colorBands = fxColors[bandIndex];
		int dz = 32000;
		// Depth starts at minus the car's segment offset times 2000, so the near rows slide
		// towards the camera as the car moves through a segment.
		int z0 = -(playerCar.segmentOffset() * 2000);
		int numSegments = 3;

		cameraPos = z0;
		g.setClip(0, 0, 128, 176);

	      for (int val = 0; val < numSegments; val++) {
	    	 int prevY = projectHeight(z0);
	         int row = 0;

	         while (row < 16) {
	            int left;
	            if (row < 8) {
	               left = interpolateCurve(prevCenter + prevCurve / 2, center, center + curve / 2, 128 + (row << 4));
	            } else {
	               left = interpolateCurve(center + curve / 2, nextCenter, nextCenter + nextCurve / 2, row - 8 << 4);
	            }

	            int right = left + 128000;
	            int screenLeft = projectScale(left, z0);
	            int screenRight = projectScale(right, z0);
	            rowY = projectHeight(z0 + dz);
	            short[] segment = segmentScreenRanges[(val << 4) + row];
	            // Rows with a reversed span, or with edges outside the range of a short, get left
	            // -32768 so that findSegmentRange skips them.
	            if (screenLeft <= screenRight && screenLeft >= -32768 && screenRight <= 32767) {
	               segment[0] = (short)screenLeft;
	               segment[1] = (short)screenRight;
	               segment[2] = (short)rowY;
	            } else {
	               segment[0] = -32768;
	               segment[1] = Short.MAX_VALUE;
	            }

	            // A row is painted only if it lies at or above the previous row, and its band is
	            // clamped between y 0 and screenBottom. intensity is (3*(z0/dz) + 80)*2: 160 for
	            // the row at depth 0, rising by 6 per row.
	            if (screenLeft <= screenRight && rowY <= prevY) {
	               int intensity = z0 / dz * 3 + 80 << 1;
	               if (intensity < 0) {
	                  intensity = 0;
	               }

	               int max = Math.max(0, rowY);
	               int min = Math.min(screenBottom, prevY);
	               int width = screenRight - screenLeft;
	               int height = min - max;
	               if (height > 0) {
	                  if (height == 1) {
	                	  drawBandLine(g, screenLeft, rowY, width, colorBands[row & 15], intensity);
	                  } else {
	                	  drawBandRect(g, screenLeft, rowY, width, height, colorBands[row & 15], intensity);
	                  }
	               }
	            }

	            row++;
	            prevY = rowY;
	            z0 += dz;
	         }

	         // Shifts the three curve values one segment on and fetches the next bend, so the
	         // midpoint chain stays continuous from one segment to the next.
	         ++segIndex;
	         segIndex %= segmentCount;
	         prevCenter = center;
	         center = nextCenter;
	         nextCenter += nextCurve;
	         prevCurve = curve;
	         curve = nextCurve;
	         nextCurve = (GameScreen.stepToward(playerCar.heading >> 4, segmentAngle(segIndex + 1)) * 500 << 8) / 40;
	      }

	      // horizonLine keeps the largest y of the farthest row, for drawSky to use.
	      horizonLine = Math.max(horizonLine, rowY);
	}
	
	/**
	 * Computes the direction from a segment's point to the next point with GameScreen.computeAngle
	 * of the differences times 16. An index up to one lap outside 0..segmentCount-1 is wrapped,
	 * which covers the one-below and one-above indexes that drawRoad passes.
	 */
	public static final int segmentAngle(int index) {
	      if (index < 0) {
	         index += segmentCount;
	      } else if (index >= segmentCount) {
	         index -= segmentCount;
	      }

	      int next = (index + 1) % segmentCount;
	      return GameScreen.computeAngle(trackPoints[next][0] - trackPoints[index][0] << 4, trackPoints[next][1] - trackPoints[index][1] << 4);
	   }
	
	/**
	 * Finds the road row that a track position falls in, relative to the player, and returns that
	 * row's screen span, or null. An offset of -256, 0 or 256 puts playerOffset on the row's left
	 * edge, centre or right edge.
	 */
	public static final short[] findSegmentRange(int pos, int offset) {
	      int distance = signedDistance(playerCar.trackPosition(), pos);
	      int rowIndex = (distance - cameraPos) / 2000;
	      int segIndex = distance / 2000;
	      if (segIndex <= 819 && segIndex >= -51) {
	         // Only segIndex -51..819 is mapped. segmentFraction falls from 256 at -51 to 0 at
	         // 819; segIndex 384 gives 256 - 435*256/870 = 128. roadsideFrame and drawRoadside read
	         // this side effect, so this call must come before them.
	         segmentFraction = 256 - (segIndex + 51 << 8) / 870;
	         // rowIndex counts 2000-unit steps and one row spans 16 of them (dz is 32000), so
	         // <<4>>8 divides by 16; the scan then moves forward past rows marked unusable.
	         int findidx = GameScreen.clamp(rowIndex << 4 >> 8, 0, 48 - 1);

	         while(findidx < 48 && segmentScreenRanges[findidx][0] == -32768) {
	            ++findidx;
	         }

	         if (findidx >= 48) {
	            return null;
	         } else {
	            short[] curve = segmentScreenRanges[findidx];
	            playerOffset = curve[0] + ((curve[1] - curve[0]) * (offset + 256) >> 9);
	            return curve;
	         }
	      } else {
	         return null;
	      }
	   }
	
	/**
	 * Returns offset minus position along the looping track, taking the shorter way round; half
	 * holds one full lap, segmentCount*2000<<8. With 100 segments the lap is 51200000, so position
	 * 1000000 and offset 50000000, which are 49000000 apart, more than half a lap, give -2200000.
	 */
	public static final int signedDistance(int position, int offset) {
	      int diff = position > offset ? position - offset : offset - position;
	      int half = segmentCount * 2000 << 8;
	      return diff <= half >> 1 ? (offset > position ? diff : -diff) : (offset > position ? -(half - diff) : half - diff);
	   }

}
