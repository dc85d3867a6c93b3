import javax.microedition.lcdui.Graphics;

/**
 * One car of the race: how it drives (keys, or the computer), where it is on the track, and its
 * laps, fuel, nitro and pit stop. Positions are 8.8 fixed point, 512000 to a segment.
 */
public class Car
{
  public static final int SEGMENT = 512000;
  
  public static Car[] pool = new Car[20];
  
  static
  {
    for (int i = 0; i < pool.length; i++)
      pool[i] = new Car();
  }
  
  // Who drives and what it asks for ===========================================
  public int driverId;
  public int controller;
  public int input;
  
  // Motion ====================================================================
  public int speed;
  public int rpm;
  public int steering;
  public int heading;
  public int segmentIndex;
  public int travelled;
  public int distance;
  private int offset;
  private int lateral;
  private int lane;
  private int lastSegment;
  
  // Race ======================================================================
  public int fuel;
  public int nitroCount;
  public int nitroLevel;
  public int lap;
  public int lapTime;
  public int bestLapTime;
  public int raceTime;
  public int rank;
  public int finishRank;
  public int gridSlot;
  public boolean retired;
  public int pitState;
  public boolean pitUsed;
  public int cockpitX;
  public boolean showShadow;
  private int time;
  private int fuelUse;
  private int pitTimer;
  
  private byte[] stats;
  private CachedImage sprite;
  
  // ===========================================================================
  /** z in 1/256 segment along the track, x from -256 (left edge) to 256 (right edge). */
  public void place(int z, int x)
  {
    segmentIndex = z >> 8;
    offset = (z & 255) * (SEGMENT / 256);
    travelled = segmentIndex;
    lastSegment = segmentIndex;
    lateral = x;
    lane = x * 3 / 4;
    distance = travelled * SEGMENT + offset;
  }
  
  public void init(int code, boolean person)
  {
    driverId = code;
    controller = person ? 1 : 0;
    setTeam(code / 2);
    input = speed = rpm = steering = 0;
    fuel = 1600;
    fuelUse = 0;
    nitroCount = stats[5];
    nitroLevel = 0;
    lap = lapTime = bestLapTime = raceTime = time = 0;
    finishRank = -1;
    retired = false;
    pitState = 0;
    pitUsed = false;
    cockpitX = 0;
  }
  
  public void setTeam(int team)
  {
    stats = RaceScene.carStats[team];
  }
  
  public void setSprite(CachedImage sprite)
  {
    this.sprite = sprite;
  }
  
  public int trackPosition() { return segmentIndex * SEGMENT + offset; }
  
  public int segmentOffset() { return offset / (SEGMENT / 256); }
  
  public int currentSegment() { return segmentIndex; }
  
  // ===========================================================================
  public void update(int ms)
  {
    // The place held: after qualifying, the race starts from it.
    gridSlot = rank;
    
    if (RaceScene.countdownTimer > 0)
      return;
    
    boolean racing = finishRank < 0 && !retired;
    
    if (racing)
    {
      lapTime += ms;
      time += ms;
    }
    
    int top = 2500 + stats[1] * 100;
    int keys = controller == 1 || controller == 2 ? input : drive(top);
    
    if (retired) keys = 0;
    else if (pitState == 1 || pitState == 2) keys = 8;
    else if (pitState == 3) keys = 4;
    
    // Nitro: one charge at a time, spent over about two seconds. Where the pit is offered, the key
    // asks for the pit instead.
    if (nitroLevel > 0)
      nitroLevel = Math.max(0, nitroLevel - (ms >> 3));
    else if ((keys & 16) != 0 && nitroCount > 0 && pitState == 0 && !pitOffered())
    {
      nitroCount--;
      nitroLevel = 256;
    }
    
    if (nitroLevel > 0) top += 400;
    
    boolean offRoad = lateral < -256 || lateral > 256;
    
    if (offRoad) top = 900;
    
    if ((keys & 8) != 0)
      speed -= ms * (20 + stats[4] * 4) / 12;
    else if ((keys & 4) != 0)
      speed += ms * (20 + stats[2] * 4) / (nitroLevel > 0 ? 20 : 40);
    else
      speed -= ms / 4;
    
    if (speed > top) speed = Math.max(top, speed - ms * 3);
    if (speed < 0) speed = 0;
    
    rpm = Math.min(1500, speed * 1500 / top);
    cockpitX = offRoad && speed > 0 ? (Engine.frameCounter & 2) - 1 : 0;
    
    // Steering works better with grip and speed; curves push the car to their outside.
    steering = (keys & 2) != 0 ? 1 : (keys & 1) != 0 ? -1 : 0;
    lateral += steering * ms * (20 + stats[3] * 3) * Math.min(speed, 1200) / 150000;
    lateral -= RaceScene.trackCurve[segmentIndex] * speed * ms / 1000000;
    lateral = GameScreen.clamp(lateral, -384, 384);
    
    int move = speed * 711 / 1000 * ms;
    offset += move;
    
    while (offset >= SEGMENT)
    {
      offset -= SEGMENT;
      travelled++;
      segmentIndex = (segmentIndex + 1) % RaceScene.segmentCount;
    }
    
    // A wrap of segmentIndex, driven or moved on, ends a lap.
    if (segmentIndex < lastSegment)
      finishLap();
    lastSegment = segmentIndex;
    
    // Fuel falls only for a person's car, and only with race aids on. A full tank lasts three
    // quarters of the race and a lap, so that a long race needs its one pit stop.
    if (controller == 1 && LevelEntity.variables[3] == 0 && racing)
    {
      int unit = SEGMENT / 1600 * RaceScene.segmentCount * (RaceScene.lapTotal * 3 + 4) / 4;
      fuelUse += move;
      fuel -= fuelUse / unit;
      fuelUse %= unit;
      
      if (fuel <= 0)
      {
        fuel = 0;
        retired = true;
      }
    }
    
    updatePit(ms);
    
    int angle = RaceScene.segmentAngle(segmentIndex);
    heading = (angle << 4) + GameScreen.stepToward(angle, RaceScene.segmentAngle(segmentIndex + 1)) * segmentOffset() / 16 & 4095;
    
    // A finished car stays ahead of every unfinished one, in the order of finishing.
    distance = finishRank >= 0 ? Integer.MAX_VALUE - finishRank : travelled * SEGMENT + offset;
    
    if (this == RaceScene.playerCar)
      RaceScene.horizonOffset = lateral * 250;
  }
  
  private void finishLap()
  {
    if (bestLapTime == 0 || lapTime < bestLapTime)
      bestLapTime = lapTime;
    
    lapTime = 0;
    lap++;
    
    if (lap >= RaceScene.lapTotal && finishRank < 0 && !retired)
    {
      finishRank = RaceScene.rankBase++;
      raceTime = time;
    }
  }
  
  /** Asked (1): brake to a stop; in the pit (2): refuel; leaving (3): drive off. */
  private void updatePit(int ms)
  {
    if (pitState == 1 && speed == 0)
    {
      pitState = 2;
      pitTimer = 2500;
    }
    else if (pitState == 2)
    {
      fuel = Math.min(1600, fuel + ms);
      
      if ((pitTimer -= ms) <= 0)
      {
        pitState = 3;
        pitTimer = 1500;
      }
    }
    else if (pitState == 3 && (pitTimer -= ms) <= 0)
    {
      pitState = 0;
      pitUsed = true;
    }
  }
  
  /** Where RaceScene.updateState offers the pit, from this frame's start. */
  private boolean pitOffered()
  {
    return this == RaceScene.playerCar && controller == 1 && finishRank < 0 && !pitUsed
      && LevelEntity.variables[3] == 0 && RaceScene.gameState != 2 && !RaceScene.attractMode
      && segmentIndex >= RaceScene.segmentCount - 13 && segmentIndex <= RaceScene.segmentCount - 3;
  }
  
  /** The computer's keys: keep to its lane, and slow for the curves ahead. */
  private int drive(int top)
  {
    int curve = RaceScene.curveAt(segmentIndex);
    int target = top * (86 + stats[6] * 2) / 100;
    
    if (curve > 40 || curve < -40)
      target = target * 2 / 3;
    
    int keys = speed < target ? 4 : speed > target + 100 ? 8 : 0;
    
    if (lateral < lane - 24) keys |= 2;
    else if (lateral > lane + 24) keys |= 1;
    
    return keys;
  }
  
  // ===========================================================================
  public boolean isVisible()
  {
    int d = RaceScene.signedDistance(RaceScene.playerCar.trackPosition(), trackPosition());
    
    // Ahead of the player and within the rows of road drawn this frame.
    return d > 0 && d < 46 * 32000;
  }
  
  public void draw(Graphics g)
  {
    if (!isVisible()) return;
    
    short[] road = RaceScene.findSegmentRange(trackPosition(), lateral);
    if (road == null) return;
    
    // The farther the car, the narrower the road there and the smaller the frame.
    int frame = 0;
    int last = sprite.getFrameCount() - 1;
    while (frame < last && sprite.getFrameWidth(frame) > (road[1] - road[0]) / 4)
      frame++;
    
    int x = RaceScene.playerOffset;
    int w = sprite.getFrameWidth(frame);
    
    if (showShadow)
    {
      g.setColor(0);
      g.fillRect(x - w / 2, road[2] - 2, w, 3);
    }
    
    sprite.drawFrameBottomCentered(g, frame, x, road[2]);
  }
  
  public void drawPlayer(Graphics g)
  {
    if (RaceScene.cockpitView) return;
    
    sprite.drawFrameBottomCentered(g, 0, 64 + cockpitX, 174);
  }
}
