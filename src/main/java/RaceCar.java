/*
 * Simulates and draws one car on a node-based pseudo-3D track, both for GameData.playerCar and for
 * computer-driven rivals. setDifficulty (or setConfig) must supply the speed limits and mass table
 * before updateHeading resets the race state and derives maxSpeed. After that, updateFrame runs
 * once per tick with the elapsed time: it reads keys or builds AI key bits, then integrates speed,
 * gears, steering, drift, nitrous and jumps, moves the car along the track nodes, keeps it on the
 * road and projects it through the camera in updateCamera. collideWith tests one pair of cars and
 * pushes overlapping ones apart through applyImpulse. drawSelf, drawShadow and drawSpeedEffects
 * render from the screen position that the last updateFrame stored, and the static mark, smoke,
 * trail and banner state is shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceCar extends Vehicle {

   /**
    * Set by the per-mode rules in updateFrame. Once it is true, updateFrame replaces the car's
    * input with the brake bit (16), so the car coasts to a stop.
    */
   public boolean finished;
   /**
    * Set when a finished car has slowed to 1024 or less. For the player this also ends the race
    * scene, and drawSelf holds the last animation frame.
    */
   public boolean retired;
   /**
    * Latched the first time forwardSpeed reaches maxSpeed. A rival stops accelerating at that
    * point, and the player's flag decides how off-screen rivals advance.
    */
   private boolean reachedTopSpeed;
   /**
    * The delta passed to the latest updateFrame, reused for the shoulder slowdown and for braking
    * inactive finished rivals.
    */
   private int frameTime;
   /**
    * A 0..3000 reading of how far the player's displaySpeed is through the current gear's band,
    * smoothed each tick in updateFrame.
    */
   public static int speedGauge;
   /**
    * Bit 2 is set on the player's first boost, and only then, to start GameData.bannerTimer.
    */
   public int flags;
   /**
    * Set on a rival that the player's level-2 boost rams. It works like crashed: no thrust, a
    * forced speed in applyImpulse, cleared when speed reaches zero or the player is over 3 nodes
    * ahead.
    */
   private boolean turning;
   /**
    * Set on a rival that the player's level-3 boost rams. It is cleared the same ways as turning,
    * and in raceMode 4 clearing it also registers a wreck.
    */
   private boolean crashed;
   public String label;
   /**
    * Completed laps, recomputed as progress / trackLength each time a node is passed.
    */
   public int lap;
   /**
    * Race time in the units of updateFrame's delta. It stops growing once the car is finished and
    * feeds the lap times.
    */
   public long elapsedTime;
   /**
    * Shortest completed lap. It starts at Long.MAX_VALUE, so the first lap recorded always
    * replaces it.
    */
   private long bestLapTime;
   /**
    * Duration of each lap, indexed from 0. Long.MAX_VALUE marks a lap not yet done, which the
    * best-lap search can never pick.
    */
   private long[] lapTimes;
   /**
    * Count of nodes passed, offset by the start sector relative to GameData.trackStart. It grows
    * by one per node, both in the node loop and in the off-screen fast-forward.
    */
   public int progress;
   public int gearIndex;
   /**
    * Place in the race, read for the marker drawn over rivals and for picking the rival that may
    * boost randomly.
    */
   public int racePosition;
   public static boolean showBoostBanner = false;
   public static boolean showLastLapBanner = false;
   public static boolean showOvertakeBanner = false;
   /**
    * Which banner sequence drawSelf plays: 0 boost, 1 last lap, 2 overtake.
    */
   private static int bannerType = 0;
   /**
    * Frame within the banner sequence. It is shared by all banner types and reset when a sequence
    * finishes.
    */
   private static int bannerFrame = 0;
   /**
    * Sector passed to updateHeading, used as the base for progress.
    */
   private int startPos;
   /**
    * Engine force used by speed integration and the shoulder slowdown. computeBaseAccel resets it
    * to baseAccel on every gear change.
    */
   private int accel;
   private int baseAccel;
   /**
    * Top speed in internal units, where 24576 equals displaySpeed 200. updateHeading sets it from
    * ratedTopSpeed for the player and from the shared AI values for rivals.
    */
   private int maxSpeed;
   /**
    * Extra speed allowed above maxSpeed while boosting. It decays to 5% of itself per tick once
    * the boost ends.
    */
   private int overspeedMargin = 0;
   /**
    * Target heading offset in degrees, taken from steerTable and overwritten with ±20 by boost
    * rams and with the impulse direction by applyImpulse.
    */
   private int steering;
   /**
    * Offset from the middle of steerTable, kept in -5..5 by the callers of adjustSteer.
    */
   private int steerIndex;
   private int ticksSinceSteer;
   /**
    * Top speed in display units from setConfig. Zero means the last entry of speedLimits is used.
    */
   private int ratedTopSpeed;
   /**
    * When false, speed integration adds no engine thrust. Rivals clear it at top speed, and
    * finished or deactivated cars clear it too.
    */
   private boolean accelerating;
   private static int driftNitrousGain;
   /**
    * Upward speed in the same units as elevation. Only the player's elevation integrates it, and
    * it is set from forwardSpeed when the road kicks up.
    */
   private int verticalSpeed;
   /**
    * Speed along the heading in 1024-scaled units; each tick it is multiplied into the sin/cos
    * move step.
    */
   public int forwardSpeed;
   /**
    * Speed in display units, 0..200 below forwardSpeed 24576 and gaining 400 display units for
    * each further 24576.
    */
   public int displaySpeed;
   /**
    * Rendered wheel angle in degrees. It chases steering in 5-degree steps and drives thrust loss,
    * steerLevel and the movement heading.
    */
   public int wheelAngle;
   private boolean nitrousActive;
   /**
    * Boost fuel. Drift and jump nodes refill it up to nitrousCapacity, and each player boost burns
    * up to nitrousBurnRate.
    */
   public int nitrousAmount = 0;
   public int nitrousCapacity = 600;
   private static int jumpNitrousGain;
   private static int nitrousStep;
   private static int nitrousBurnRate;
   /**
    * Ticks of the running boost. It is compared with nitrousMax for the player and nitrousBurnRate
    * for rivals, and zeroed when no boost runs.
    */
   public int nitrousTimer;
   /**
    * Amount burned by the player's latest boost, which also sets how long that boost lasts.
    */
   public static int nitrousMax = 50;
   /**
    * -1 until setDifficulty. It lowers rival top speed by 300 per step below 6 and scales the
    * chance of a random rival boost.
    */
   private int difficulty;
   /**
    * Strength of the running boost, chosen from the tank level when the player starts it. Levels 2
    * and 3 make rammed rivals spin or crash, and rivals always boost at level 1.
    */
   private byte nitrousLevel;
   public short rosesEarned;
   /**
    * Counts of left and right hits. In raceMode 3 their sum, as a byte, ends the race at
    * GameData.barrierHitLimit.
    */
   public int leftHits;
   public int rightHits;
   public int pathNode;
   public byte barrierHits;
   /**
    * Rivals taken out by the player in raceMode 4, counted when a crashed rival drops more than 3
    * nodes behind.
    */
   public byte passedCount;
   /**
    * verticalSpeed from the previous tick. A change from ≥0 to <0 while airborne marks the top of
    * a jump.
    */
   private int prevVerticalSpeed;
   /**
    * Distance still to travel to the next node along targetAngle. Zero or less means the node has
    * been passed.
    */
   private int nodeProgress;

   /**
    * Shared tuning loaded once from LevelTables by setDifficulty. All cars then share the same
    * engineCurve and gearCurve arrays as their speedLimits and massTable.
    */
   public static short accelCfg;
   public static short brakeCfg;
   public static short turnCfg;
   public static short[] engineCurve;
   public static short[] gearCurve;
   /**
    * Shared rival top speed in internal units, computed once from the car spec. aiDiffSpeed is
    * subtracted from it for every rival.
    */
   public static int aiTopSpeed;
   public static int aiDiffSpeed;
   /**
    * Set each time a node is entered, from GameData.driftZones. At most one of the two is true,
    * matching the direction of the curve zone.
    */
   private boolean canDriftLeft;
   private boolean canDriftRight;
   /**
    * 1 for a left drift and 2 for a right one. A drift ends when the zone for its direction ends.
    */
   private byte driftDirection;
   private boolean drifting;
   /**
    * Nodes passed while drifting. Odd counts add driftNitrousGain, so fuel arrives every other
    * node.
    */
   private int driftTicks;
   /**
    * True for one tick when a steering key is held during a drift. The car then also moves 4096
    * sideways toward that key.
    */
   private boolean sliding;
   /**
    * Steering in degrees for steerIndex -5..5 around the middle entry. Only the end entries exceed
    * ±14, the threshold that starts a drift.
    */
   private static byte[] steerTable = new byte[]{-15, -14, -12, -9, -5, 0, 5, 9, 12, 14, 15};
   /**
    * Braking per tick, applied by the brake key and while turning or crashed. updateHeading resets
    * it to 716 after setConfig.
    */
   private int dragCoef;
   /**
    * Deceleration gathered during one tick and subtracted from forwardSpeed. It is zeroed at the
    * start of each full update.
    */
   private int brakeForce;
   private boolean brakeLight;
   public boolean gearChanged;
   /**
    * Upper displaySpeed of each gear, with the last entry as the top gear. Gear shifts and
    * shoulder slowdowns compare against it.
    */
   private short[] speedLimits;
   /**
    * Per-gear divisor of engine force, so a larger entry gives slower acceleration in that gear.
    */
   private short[] massTable;
   public int gear;
   private int nextGear;
   /**
    * Gear below the current one. Its speed limit is the downshift threshold and the low end of the
    * gauge band.
    */
   private int prevGear;
   /**
    * Gear before the latest shift. drawExtras plays the shift flash when it is higher than gear,
    * which means a downshift.
    */
   private int lastGear;
   int carType;
   /**
    * Thirty spark marks shared by all cars: markPositions in screen coordinates, markOffsets as
    * the per-tick motion that decays to zero.
    */
   private static short[][] markPositions = new short[30][2];
   private static byte[][] markOffsets = new byte[30][2];
   private static int markCount = 30;
   /**
    * Ten speed streaks, each stored as [live flag, x1, y1, x2, y2, spare flag]. updateCamera
    * creates them and drawSpeedEffects draws and clears them.
    */
   private static int[][] smokeParticles = new int[10][6];
   private boolean airborne;
   /**
    * Counts down during the player's jump to shape its gravity curve. While it is nonzero, each
    * odd node passed adds jump fuel.
    */
   private int jumpTicks;
   private int jumpNodes;
   /**
    * Indexed by |steerLevel| 0..6. collideWith moves the car's collision circle this far ahead
    * along its heading and uses the value as the circle's diameter.
    */
   static final int[] collisionRadii = new int[]{18432, 20480, 20480, 22528, 22528, 22528, 22528};
   /**
    * True when the player was hit from the side or ahead, so drawSelf paints the sparks over the
    * car rather than under it.
    */
   private boolean marksOverCar;
   /**
    * Allows one spark burst at a time. initMarks callers clear it, and updateMarks sets it again
    * when a mark has stopped.
    */
   private boolean markReady = true;
   /**
    * ±4 degrees toward the last steer side. It is added to the heading and used in thrust while
    * wheels are straight but steerTimer still runs.
    */
   private int steerBias;
   /**
    * Ticks left for the steerBias drift after a steering key. It is reloaded on each steer press
    * and counts down only while wheelAngle is 0.
    */
   private int steerTimer;
   /**
    * Visual lean from -6 to 6. ±1..±3 are normal turns, ±4 is full lock, and ±5/±6 are drift
    * poses. It indexes the sprite, shadow, radius and offset tables.
    */
   int steerLevel;
   private int prevSteerLevel;
   /**
    * Distance gathered by an inactive rival. Every 32768 advances it one node without physics.
    */
   private int distanceAccum = 0;
   /**
    * Nodes behind the player within which a rival stays fully simulated; the window ahead is 15
    * nodes.
    */
   private static int activeSectorsBehind = 5;
   private int animFrame = 0;
   private int prevAnimState;
   private int animState;
   /**
    * Sprite animation state for |steerLevel| 0..6. States 2 and 3 are reserved for spinning and
    * crashed cars.
    */
   private static int[] carFrameMap = new int[]{4, 5, 6, 0, 1, 16, 17};
   private static int alphaLevel = 255;
   /**
    * HUD region of 92×30 pixels, read once on first use and reused for every rival's position
    * marker.
    */
   private static int[] positionMarkerPixels;
   /**
    * Sideways offset of the single boost puff, indexed by 6 + steerLevel for steerLevel -6..6.
    */
   private static int[] steerOffsets = new int[]{-6144, -6144, -6144, -5120, -4096, -2048, -1024, 0, 1024, 2048, 3072, 3072, 3072};
   private int sparkFrame;
   private int shadowAnimIdx;
   private int dustFrame;
   private int boostFrame;
   /**
    * Rows indexed by 3 + steerLevel (-3..3). Each row holds the left dust sprite x,y and the right
    * dust sprite x,y before scaling by depth.
    */
   private static int[][] wheelOffsets = new int[][]{
      {-20, 8,  40,  2}, {-26, 8,  36,  4}, {-28, 8,  34,  6},
      {-32, 10, 32,  10}, {-34, 6,  28, 8}, {-36, 4,  26, 8},
      {-40, 2,  20, 8
   }};
   /**
    * Frames of the two full-screen nitrous overlays. The first plays once per boost and then sets
    * nitrousSecondShown so the second loops.
    */
   private static int nitrousFirstFrame;
   private static int nitrousSecondFrame;
   private static boolean nitrousSecondShown = false;
   /**
    * Number of valid entries in trailPoints (0..2). Each holds the player's world x, y and
    * elevation from one of the last two ticks.
    */
   private static int trailCount = 0;
   private static int[][] trailPoints = new int[2][3];
   /**
    * Tyre-trail endpoints cached from the last visible trail segment and redrawn as skid dust by
    * drawSkid.
    */
   private static int skidAStartX;
   private static int skidAEndX;
   private static int skidAStartY;
   private static int skidAEndY;
   private static int skidBStartX;
   private static int skidBEndX;
   private static int skidBStartY;
   private static int skidBEndY;
   private static int skidCStartX;
   private static int skidCEndX;
   private static int skidCStartY;
   private static int skidCEndY;
   private int skidFrame = 0;

   /**
    * Returns label, so the car can be printed by name.
    */
   public final String toString() {
      return this.label;
   }

   /**
    * difficulty starts at -1, meaning setDifficulty has not run yet.
    */
   public RaceCar() {
      byte[] offsets = new byte[]{-25, -22, -20, -17, -15, -5, 0, 5, 15, 17, 20, 22, 25};
      this.difficulty = -1;
      this.brakeLight = false;
      this.gearChanged = false;
      this.marksOverCar = false;
   }

   /**
    * Seeds all 30 marks around an origin in screen coordinates. direction 0 gives x motion of -6
    * minus a random amount, 1 gives +6 plus a random amount, and 2 a random remainder. The y
    * motion is zero minus a random amount. updateMarks then moves each mark by its offsets and
    * shrinks them by one per tick.
    */
   private static void initMarks(int originX, int originY, int direction, int size) {
      for (int index = 0; index < markCount; index++) {
         if (direction == 0) {
            markOffsets[index][0] = (byte) (-6 - FixedMath.randomBelow(16));
         } else if (direction == 1) {
            markOffsets[index][0] = (byte) (6 + FixedMath.randomBelow(16));
         } else if (direction == 2) {
            markOffsets[index][0] = (byte) FixedMath.randomRemainder(19);
         }

         markOffsets[index][1] = (byte) (-FixedMath.randomBelow(16));
         markPositions[index][0] = (short) (originX + markOffsets[index][0]);
         // The starting y also gets a random spread from two random terms, so the burst does not
         // start on one line.
         markPositions[index][1] = (short) (originY + markOffsets[index][1] + (FixedMath.randomRemainder(13) - 1 - FixedMath.randomBelow(10)));
      }

   }

   /**
    * Resets the car for a new race and places it at sector, lane and offset through the base
    * class. speedLimits must already be set by setConfig or setDifficulty, because both the top
    * speed and computeBaseAccel read it.
    */
   public final void updateHeading(int sector, int lane, int offset) {
      this.gear = 0;
      this.accelerating = true;
      this.retired = false;
      this.elapsedTime = 0L;
      this.bestLapTime = Long.MAX_VALUE;
      // Sized by GameData.lapCount and filled with Long.MAX_VALUE, so the best-lap search only
      // ever picks finished laps.
      this.lapTimes = new long[GameData.lapCount];

      for (int index = 0; index < GameData.lapCount; index++) {
         this.lapTimes[index] = Long.MAX_VALUE;
      }

      int topSpeed;
      if ((topSpeed = this.ratedTopSpeed) == 0) {
         topSpeed = this.speedLimits[this.speedLimits.length - 1];
      }

      // Inverse of the displaySpeed mapping. Example: top speed 300 gives (100 × 24576 / 400) +
      // 24576 = 30720, and top speed 150 gives 150 × 24576 / 200 = 18432.
      if (topSpeed > 200) {
         this.maxSpeed = (topSpeed - 200) * 24576 / 400;
         this.maxSpeed += 24576;
      } else {
         this.maxSpeed = topSpeed * 24576 / 200;
      }

      (new StringBuffer()).append("maxSpeed=").append(this.maxSpeed).toString();
      if (this != GameData.playerCar) {
         // Rivals ignore their own rating. Example: aiTopSpeed 24576, aiDiffSpeed 6553 and
         // difficulty 2 give 24576 − 6553 − 1200 = 16823.
         this.maxSpeed = aiTopSpeed - aiDiffSpeed - 300 * (6 - this.difficulty);
      }

      // Runs after gear was zeroed above, so the first gear's band sets the starting accel.
      this.computeBaseAccel();
      this.dragCoef = 716;
      this.steering = 0;
      this.forwardSpeed = 0;
      this.displaySpeed = this.forwardSpeed * 200 / 24576;
      this.bodyWidth = 16384;
      this.startPos = sector;
      this.progress = this.startPos - GameData.trackStart;
      // The base class positions the car only after the speed fields are set.
      super.updateHeading(sector, lane, offset);
      // In raceMode 4 the player starts with 160 fuel if the tank holds more than 100, and 80
      // otherwise.
      if (this == GameData.playerCar && 4 == GameData.raceMode) {
         if (this.nitrousCapacity > 100) {
            this.nitrousAmount = 160;
            return;
         }
         this.nitrousAmount = 80;
      }

   }

   /**
    * Stores per-car tuning. The third value becomes the base-class mass used to split collision
    * pushes. setDifficulty fills the slots with the car spec's top speed, accelCfg, brakeCfg and
    * turnCfg.
    */
   public final void setConfig(short ratedTopSpeed, short nitrousCapacity, short scale, short dragCoef, short[] speedLimits, short[] massTable) {
      this.ratedTopSpeed = ratedTopSpeed;
      this.nitrousCapacity = nitrousCapacity;
      this.mass = scale;
      this.dragCoef = dragCoef;
      this.speedLimits = speedLimits;
      this.massTable = massTable;
   }

   /**
    * Derives accel from the width of the current gear's speed band, using the same piecewise
    * mapping as maxSpeed. Example: bands 120 and 200 give range 80, so 80 × 24576 / 200 = 9830.
    * gear and prevGear must already hold the new gear when it is called.
    */
   private void computeBaseAccel() {
      int range;
      int value;
      if ((range = this.speedLimits[this.gear] - this.speedLimits[this.prevGear]) > 200) {
         value = 24576 + (range - 200) * 24576 / 400;
      } else {
         value = range * 24576 / 200;
      }

      // First gear has no band below it, so its own limit is used. Example: limit 60 gives 60 ×
      // 24576 / 200 = 7372.
      if (this.gear == 0) {
         value = this.speedLimits[this.gear] * 24576 / 200;
      }

      this.baseAccel = value;
      this.accel = this.baseAccel;
   }

   /**
    * Stores the difficulty and gives this car the shared tuning. The static tables are loaded only
    * while engineCurve or gearCurve is null, so the first caller's difficulty sets the shared gear
    * scaling.
    */
   public final void setDifficulty(int difficulty) {
      this.difficulty = difficulty;
      if (engineCurve == null || gearCurve == null) {
         accelCfg = LevelTables.carSpecs[GameData.carIndex][1][0];
         brakeCfg = LevelTables.carSpecs[GameData.carIndex][7][0];
         turnCfg = LevelTables.carSpecs[GameData.carIndex][5][0];
         engineCurve = new short[LevelTables.carSpecs[GameData.carIndex][3].length];
         gearCurve = new short[LevelTables.carSpecs[GameData.carIndex][4].length];
         // Copies the curves into new arrays, so scaling gearCurve below leaves LevelTables
         // unchanged.
         System.arraycopy(LevelTables.carSpecs[GameData.carIndex][3], 0, engineCurve, 0, engineCurve.length);
         System.arraycopy(LevelTables.carSpecs[GameData.carIndex][4], 0, gearCurve, 0, gearCurve.length);
         short topSpeed = LevelTables.carSpecs[GameData.carIndex][2][0];
         if (aiTopSpeed == 0) {
            aiTopSpeed = topSpeed;
            if (topSpeed > 200) {
               aiTopSpeed = (aiTopSpeed = (aiTopSpeed - 200) * 24576 / 400) + 24576;
            } else {
               aiTopSpeed = aiTopSpeed * 24576 / 200;
            }

            // Spreads a fixed 2097152 over the number of ticks a top-speed car needs for the race
            // less 60 nodes at 32768 per node. Example: trackLength 100 and 3 laps give 240 << 15
            // = 7864320, ÷ 24576 = 320 ticks, so aiDiffSpeed = 6553.
            aiDiffSpeed = 2097152 / ((GameData.trackLength * GameData.lapCount - 60 << 15) / aiTopSpeed);
            (new StringBuffer()).append("aiDiffSpeed=").append(aiDiffSpeed).toString();
         }

         // Scales every gear divisor by (70 − 2 × difficulty)%. Example: difficulty 5 keeps 60%,
         // and the smaller divisor raises acceleration.
         for (int index = 0; index < gearCurve.length; index++) {
            gearCurve[index] = (short) (gearCurve[index] * (70 - (this.difficulty << 1)) / 100);
         }
      }

      // Every car gets the same shared engineCurve and gearCurve arrays as its speedLimits and
      // massTable.
      this.setConfig(LevelTables.carSpecs[GameData.carIndex][2][0], accelCfg, brakeCfg, turnCfg, engineCurve, gearCurve);
   }

   /**
    * Returns true and moves both cars when their collision circles overlap. Both cars must be
    * active, within 5120 in elevation and within one node of each other along the track, which
    * includes the pair on either side of the start node.
    */
   public final boolean collideWith(RaceCar other) {
      int heightDiff = this.elevation - other.elevation;
      if (super.active && other.active && Math.abs(heightDiff) <= 5120) {
         int sectorGap;
         // The second test catches the pair that straddles the track's wrap. Example: trackLength
         // 100 with sectors 99 and 0 gives gap 99, which is ≥ 98.
         if ((sectorGap = Math.abs(this.sectorIndex - other.sectorIndex)) <= 1 || sectorGap >= GameData.trackLength - 2) {
            int radius = collisionRadii[Math.abs(this.steerLevel)];
            int otherRadius = collisionRadii[Math.abs(other.steerLevel)];
            // Two rivals get circles 4096 larger, so they keep more room between them than a rival
            // and the player.
            if (this != GameData.playerCar && other != GameData.playerCar) {
               radius += 4096;
               otherRadius += 4096;
            }

            // The heading leaves out the node turn still ahead and adds the wheel angle, as
            // updateFrame does for movement.
            int heading = this.angle - (this.targetAngle - this.previousAngle) + this.wheelAngle;
            int otherHeading = other.angle - (other.targetAngle - other.previousAngle) + other.wheelAngle;
            int centerX = this.posX + (radius * FixedMath.sin(heading) >> 10);
            int centerY = this.posY - (radius * FixedMath.cos(heading) >> 10);
            int otherCenterX = other.posX + (otherRadius * FixedMath.sin(otherHeading) >> 10);
            int otherCenterY = other.posY - (otherRadius * FixedMath.cos(otherHeading) >> 10);
            int contactAngle;
            int distance;
            // Divides by whichever of sin or cos is larger in size for this contact angle, so the
            // divisor is never close to zero.
            if ((contactAngle = FixedMath.angleOfVector(centerX, centerY, otherCenterX, otherCenterY)) >= 45 && contactAngle < 135 || contactAngle >= 225 && contactAngle < 315) {
               distance = (otherCenterX - centerX << 10) / FixedMath.sin(contactAngle);
            } else {
               distance = (centerY - otherCenterY << 10) / FixedMath.cos(contactAngle);
            }

            int overlap;
            // The sum of half-radii works as the touching distance, so overlap ≤ 0 means the
            // circles intersect.
            if ((overlap = distance - ((radius >> 1) + (otherRadius >> 1))) <= 0) {
               int contactX = centerX + (distance / 2 * FixedMath.sin(contactAngle) >> 10);
               int contactY = centerY - (distance / 2 * FixedMath.cos(contactAngle) >> 10);
               // overlap is zero or negative, so this vector points away from the other car and
               // pushes this car clear.
               int pushX = overlap * FixedMath.sin(contactAngle) >> 10;
               int pushY = -overlap * FixedMath.cos(contactAngle) >> 10;
               // The push is split in proportion to the other car's mass, so the heavier car
               // moves less. this car takes shareX/shareY, and the other takes the remainder with
               // the sign reversed. Example: scales 2 and 1 with pushX -300 give this car -100 and
               // the other +200.
               int shareX = pushX * other.mass / (this.mass + other.mass);
               int shareY = pushY * other.mass / (this.mass + other.mass);
               // A boost ram needs the player boosting above displaySpeed 150 and the player's
               // viewDepth more than 5120 below the rival's, so the player comes from behind.
               if ((this == GameData.playerCar || other == GameData.playerCar) && GameData.playerCar.nitrousActive && GameData.playerCar.displaySpeed > 150) {
                  if (this == GameData.playerCar && this.viewDepth < other.viewDepth - 5120) {
                     if (!other.crashed && !other.turning) {
                        if (GameData.playerCar.nitrousLevel == 3) {
                           other.crashed = true;
                           if (GameData.raceMode != 4) {
                              GameData.playSfx(GameData.sfxIds[10]);
                           }

                           // The rammed rival is thrown toward the side of the road it is already
                           // on: -20 degrees left of centre, +20 otherwise.
                           if (other.laneOffset < 0) {
                              other.steering = -20;
                           } else {
                              other.steering = 20;
                           }
                        } else if (GameData.playerCar.nitrousLevel == 2) {
                           other.turning = true;
                           (new StringBuffer()).append("--->").append(other).append("   is Truning......").toString();
                           (new StringBuffer()).append("--player nitrous ->").append(GameData.playerCar.nitrousLevel).append("  ").append(GameData.playerCar.nitrousAmount).toString();
                           if (GameData.raceMode != 4) {
                              GameData.playSfx(GameData.sfxIds[10]);
                           }

                           if (other.laneOffset < 0) {
                              other.steering = -20;
                           } else {
                              other.steering = 20;
                           }
                        }
                     }
                  } else if (other == GameData.playerCar && other.viewDepth < this.viewDepth - 5120 && !this.crashed && !this.turning) {
                     if (GameData.playerCar.nitrousLevel == 3) {
                        this.crashed = true;
                        if (GameData.raceMode != 4) {
                           GameData.playSfx(GameData.sfxIds[10]);
                        }

                        if (this.laneOffset < 0) {
                           this.steering = -20;
                        } else {
                           this.steering = 20;
                        }
                     } else if (GameData.playerCar.nitrousLevel == 2) {
                        this.turning = true;
                        (new StringBuffer()).append("--this->").append(this).append("   is Truning......").toString();
                        (new StringBuffer()).append("--player nitrous ->").append(GameData.playerCar.nitrousLevel).append("  ").append(GameData.playerCar.nitrousAmount).toString();
                        if (GameData.raceMode != 4) {
                           GameData.playSfx(GameData.sfxIds[10]);
                        }

                        if (this.laneOffset < 0) {
                           this.steering = -20;
                        } else {
                           this.steering = 20;
                        }
                     }
                  }
               }

               this.applyImpulse(other, contactX, contactY, shareX, shareY);
               other.applyImpulse(this, contactX, contactY, -(pushX - shareX), -(pushY - shareY));
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Moves this car by its share of the push and turns its motion toward the sum of its velocity
    * and the push. This sets steering relative to angle and, for a normal car, the new speed. The
    * player also starts a spark burst whose side and layer depend on where the other car is.
    */
   private void applyImpulse(RaceCar other, int contactX, int contactY, int pushX, int pushY) {
      if (this == GameData.playerCar) {
         SoundPlayer.vibrate();
      }

      if (pushX != 0 || pushY != 0) {
         this.posX += pushX;
         this.posY += pushY;
         int velocityX = this.forwardSpeed * FixedMath.sin(this.angle + this.steering) >> 10;
         int velocityY = -this.forwardSpeed * FixedMath.cos(this.angle + this.steering) >> 10;
         int resultX = velocityX + pushX;
         int resultY = velocityY + pushY;
         // Normalised into the -180..180 range, so steerTable and wheelAngle never chase a full
         // turn the long way round.
         this.steering = FixedMath.angleOfVector(0, 0, resultX, resultY) - this.angle;
         if (this.steering >= 180) {
            this.steering -= 360;
         } else if (this.steering <= -180) {
            this.steering += 360;
         }

         if (!this.turning && !this.crashed && !this.finished) {
            this.forwardSpeed = FixedMath.fixedSqrt(resultX * resultX + resultY * resultY >> 10);
         }

         // A spinning or crashed car is thrown at the player's top speed plus 12288, whatever its
         // own speed was.
         if ((this.turning || this.crashed) && !this.finished) {
            this.forwardSpeed = GameData.playerCar.maxSpeed + 12288;
         }

         if (this == GameData.playerCar) {
            // The player runs into the other car from behind only if it is more than 8192 deeper in
            // view. The side of the spray follows which car is further right. markReady limits
            // this to one burst at a time until updateMarks lets the marks settle.
            if (other.viewDepth - this.viewDepth > 8192) {
               if (this.laneOffset > other.laneOffset) {
                  if (this.markReady) {
                     initMarks(138, 255, 1, 10);
                     this.markReady = false;
                  }
               } else if (this.markReady) {
                  initMarks(138, 255, 0, 10);
                  this.markReady = false;
               }

               this.marksOverCar = false;
            } else {
               this.marksOverCar = true;
               if (this.laneOffset > other.laneOffset) {
                  if (this.markReady) {
                     initMarks(78, 270, 2, 10);
                     this.markReady = false;
                  }
               } else if (this.markReady) {
                  initMarks(158, 270, 2, 10);
                  this.markReady = false;
               }
            }

         }
      }
   }

   /**
    * Projects the car to the screen and registers it for drawing, but only when it lies in the 25
    * nodes starting at GameData.scanIndex. It also spawns speed streaks when this car is fast or
    * boosting.
    */
   private void updateCamera() {
      // The first test covers the window wrapping past the last node. Example: trackLength 100,
      // scanIndex 90 and sector 5 give 5 + 9 = 14 < 25, which counts as visible.
      if (this.sectorIndex + (GameData.trackLength - 1 - GameData.scanIndex) < 25 || this.sectorIndex < GameData.scanIndex + 25 && this.sectorIndex >= GameData.scanIndex) {
         int relX = this.posX - GameData.cameraX;
         int relY = GameData.cameraY - this.posY;
         int viewX = relX * FixedMath.cos(GameData.cameraAngle) - relY * FixedMath.sin(GameData.cameraAngle) >> 10;
         // Depth is clamped to at least 1024, so the divisions below never reach zero or flip the
         // car behind the camera.
         this.viewDepth = relX * FixedMath.sin(GameData.cameraAngle) + relY * FixedMath.cos(GameData.cameraAngle) >> 10;
         if (this.viewDepth < 1024) {
            this.viewDepth = 1024;
         }

         int heightDiff = GameData.cameraHeight - this.elevation;
         // Horizontal focal factor 200 centred on x 120, and vertical factor 240 on a horizon at y
         // 200, both shifted by the view offsets.
         this.screenX = viewX * 200 / this.viewDepth + 120 + GameData.viewOffsetX;
         this.screenY = heightDiff * 240 / this.viewDepth + 200 + GameData.viewOffsetY;
         int order;
         // Draw order is the node distance from scanIndex, wrapped and reduced by one with a floor
         // of 0.
         if ((order = this.sectorIndex - GameData.scanIndex) < 0) {
            order += GameData.trackLength - 1;
         }

         if (--order < 0) {
            order = 0;
         }

         GameData.addToDrawSlot(this, order);
         // 27648 equals displaySpeed 250.
         if ((this.forwardSpeed >= 27648 || this.nitrousActive) && !Game.suspended) {
            // Each of the 10 smoke streaks sits in its own 36-degree sector, and a free streak
            // starts with a 1-in-2 chance per frame. drawSpeedEffects clears a streak once it is
            // drawn, so the streaks last a single frame.
            for (int index = 0; index < 10; ++index) {
               if (smokeParticles[index][0] == 0 && FixedMath.randomBelow(2) == 0) {
                  smokeParticles[index][0] = 1;
                  int direction = index * 36 + FixedMath.randomRemainder(10);
                  int startRadius = FixedMath.randomInRange(100, 160);
                  // Each streak starts 100..160 out from the point (120, 180) and reaches a
                  // further 120..180 along the same direction. Its end is lifted 20 pixels.
                  smokeParticles[index][1] = 120 + (startRadius * FixedMath.cos(direction) >> 10) + GameData.viewOffsetX;
                  smokeParticles[index][2] = 180 + (startRadius * FixedMath.sin(direction) >> 10) + GameData.viewOffsetY;
                  int length = FixedMath.randomInRange(120, 180);
                  smokeParticles[index][3] = smokeParticles[index][1] + (length * FixedMath.cos(direction) >> 10);
                  smokeParticles[index][4] = smokeParticles[index][2] - 20 + (length * FixedMath.sin(direction) >> 10);
                  smokeParticles[index][5] = 1;
               }
            }
         }

      }
   }

   /**
    * Advances every spark one tick. Each offset axis first moves one step toward zero, and the
    * mark then moves by what is left. A mark with both offsets at zero stays still, and as soon as
    * any mark reaches that state markReady is set again.
    */
   private void updateMarks() {
      for (int index = 0; index < markCount; ++index) {
         if (markOffsets[index][0] > 0) {
            --markOffsets[index][0];
         } else if (markOffsets[index][0] < 0) {
            ++markOffsets[index][0];
         }

         if (markOffsets[index][1] > 0) {
            --markOffsets[index][1];
         } else if (markOffsets[index][1] < 0) {
            ++markOffsets[index][1];
         }

         if (markOffsets[index][0] == 0 && markOffsets[index][1] == 0) {
            this.markReady = true;
         } else {
            markPositions[index][0] += markOffsets[index][0];
            markPositions[index][1] += markOffsets[index][1];
         }
      }

   }

   /**
    * Stops every spark at once. drawMarks skips all of them, and the next updateMarks sets
    * markReady again.
    */
   public static void clearMarks() {
      for (int index = 0; index < markOffsets.length; index++) {
         markOffsets[index][0] = 0;
         markOffsets[index][1] = 0;
      }
   }

   /**
    * Callers check the ±5 bound before stepping away from centre, so steerIndex stays within
    * steerTable's 11 entries.
    */
   private void adjustSteer(int dir) {
      // ticksSinceSteer counts ticks since the last change. The steer step is applied only when more than
      // one tick has passed, so steerIndex moves at most once every two ticks.
      if (ticksSinceSteer > 1) {
         steerIndex += dir;
         ticksSinceSteer = 0;
      }
   }

   /**
    * Advances the car by one tick of delta time. The order matters: race-end rules, then rival
    * activity, input, steering and drift, speed and gears, movement and node passing, road edges,
    * camera, vertical motion and effects. Inactive rivals leave early after a cheap distance-only
    * advance.
    */
   public final void updateFrame(int delta) {
      frameTime = delta;
      if (!this.finished) {
         elapsedTime += (long) delta;
         // In raceMode 1 the shared countdown is reduced while GameData.raceStarted is false.
         if (GameData.raceMode == 1 && !GameData.raceStarted) {
            GameData.timeRemaining -= delta;
         }
      }

      switch (GameData.raceMode) {
         case 0:
            if (this.lap >= GameData.lapCount) {
               finished = true;
               accelerating = false;
            }
            break;
         case 1:
            if (!GameData.raceStarted) {
               if (GameData.timeRemaining >= 0 && this.lap < GameData.lapCount) {
                  // The warning sound plays once on crossing 10000. It is re-armed if
                  // timeRemaining goes back above 10000.
                  if (GameData.timeRemaining <= 10000 && !GameData.timeWarning) {
                     GameData.playSfx(GameData.sfxIds[7]);
                     GameData.timeWarning = true;
                  } else if (GameData.timeRemaining > 10000 && GameData.timeWarning) {
                     GameData.timeWarning = false;
                  }
               } else {
                  finished = true;
                  accelerating = false;
                  // The player wins only with time left. Finishing on time exhaustion gives
                  // timeRemaining ≤ 0 and a loss.
                  GameData.playerWon = GameData.timeRemaining > 0;
               }
            }
            break;
         case 2:
            if (this.lap >= GameData.lapCount) {
               finished = true;
               accelerating = false;
            }

            // Warns once on the last lap when the player's rosesEarned is below 45, or below 50 on
            // tracks with trackIndex above 2.
            if (this.lap == GameData.lapCount - 1 && GameData.playerCar.rosesEarned < (GameData.trackIndex > 2 ? 50 : 45) && !GameData.lapWarned) {
               GameData.playSfx(GameData.sfxIds[8]);
               GameData.lapWarned = true;
            }
            break;
         case 3:
            // In mode 3 the race ends once leftHits plus rightHits reaches barrierHitLimit or all
            // laps are done. The sum is truncated to a byte first.
            this.barrierHits = (byte)(this.leftHits + this.rightHits);
            if (this.barrierHits < GameData.barrierHitLimit && this.lap < GameData.lapCount) {
               break;
            }

            this.finished = true;
            this.accelerating = false;
            break;
         case 4:
            if (this.lap >= GameData.lapCount) {
               this.finished = true;
               this.accelerating = false;
            }
            break;
         default:
            break;
      }

      // A finished car counts as retired once it has almost stopped, at 1024 or less.
      if (this.finished && this.forwardSpeed <= 1024) {
         this.retired = true;
         if (this == GameData.playerCar) {
            SoundPlayer.reset();
            Game.raceScene.finish();
         }
      }

      if (this != GameData.playerCar) {
         // A spinning or crashed rival more than 3 nodes behind the player recovers at once. In
         // raceMode 4 it is first counted as the player's wreck.
         if (GameData.playerCar.progress - this.progress > 3) {
            if (this.turning) {
               this.turning = false;
            }

            if (this.crashed) {
               this.crashed = false;
               if (GameData.raceMode == 4) {
                  Game.raceScene.addWreck(this);
                  ++GameData.playerCar.passedCount;
               }
            }
         }

         // an AI car is simulated in full only near the player
         int aheadLimit = GameData.playerCar.sectorIndex + 15;
         int behindLimit = GameData.playerCar.sectorIndex - activeSectorsBehind;
         boolean nearPlayer;
         if (aheadLimit >= GameData.trackLength) {
            nearPlayer = this.sectorIndex >= behindLimit && this.sectorIndex < GameData.trackLength || this.sectorIndex >= 0 && this.sectorIndex <= aheadLimit % GameData.trackLength;
         } else if (behindLimit < 0) {
            nearPlayer = this.sectorIndex >= 0 && this.sectorIndex <= aheadLimit || this.sectorIndex >= (behindLimit + GameData.trackLength) % GameData.trackLength && this.sectorIndex < GameData.trackLength;
         } else {
            nearPlayer = this.sectorIndex >= behindLimit && this.sectorIndex <= aheadLimit;
         }

         if (nearPlayer) {
            // A rival coming back into range is placed again on its current node and given that
            // node's heading. previousAngle is unwrapped so the turn takes the short way.
            if (!super.active) {
               super.active = true;
               this.layoutAt(this.sectorIndex, 0, 0);
               this.targetAngle = GameData.headings[this.sectorIndex];
               this.previousAngle = this.angle;
               if (this.targetAngle - this.previousAngle >= 180) {
                  this.previousAngle += 360;
               } else if (this.targetAngle - this.previousAngle <= -180) {
                  this.previousAngle -= 360;
               }

               this.angle = this.previousAngle;
            }
         } else if (super.active) {
            super.active = false;
            this.accelerating = false;
            if (!this.reachedTopSpeed) {
               this.reachedTopSpeed = true;
            }

            this.forwardSpeed = this.maxSpeed;
            this.distanceAccum = 0;
         }

         if (!super.active) {
            if (this.finished) {
               // A finished off-screen rival brakes by dragCoef plus an engine-sized term each
               // tick, down to zero.
               this.forwardSpeed -= this.dragCoef + this.accel * this.frameTime / this.massTable[this.gear];
               if (this.forwardSpeed < 0) {
                  this.forwardSpeed = 0;
               }
            }

            // Before the player first reaches top speed, off-screen rivals match the player's
            // pace, or move 4608 per tick while the player is below the first gear limit. That
            // stops them from running away at the start.
            if (!GameData.playerCar.reachedTopSpeed) {
               if (GameData.playerCar.displaySpeed >= GameData.playerCar.speedLimits[0]) {
                  if (!this.finished) {
                     this.distanceAccum += GameData.playerCar.forwardSpeed;
                  } else {
                     this.distanceAccum += this.forwardSpeed;
                  }
               } else if (!this.finished) {
                  this.distanceAccum += 4608;
               } else {
                  this.distanceAccum += this.forwardSpeed;
               }
            } else {
               this.distanceAccum += this.forwardSpeed;
            }

            // Each 32768 gathered moves the rival one node and updates progress and lap. Reaching
            // the last lap marks it finished and active, so full physics brakes it.
            while (this.distanceAccum > 32768) {
               this.sectorIndex = this.nextSector;
               this.nextSector = Vehicle.nextIndex(this.sectorIndex);
               ++this.progress;
               this.lap = this.progress / GameData.trackLength;
               if (this.lap >= GameData.lapCount) {
                  this.finished = true;
                  super.active = true;
               }

               this.distanceAccum -= 32768;
            }

            return;
         }
      }

      this.prevVerticalSpeed = this.verticalSpeed;
      this.brakeForce = 0;
      this.sliding = false;
      // Counts up every full tick so adjustSteer can limit how often steerIndex moves.
      ++this.ticksSinceSteer;
      // The timer counts down only with straight wheels, so the steerBias drift lasts for that
      // many straight ticks after a steering key.
      if (this.steerTimer > 0 && this.wheelAngle == 0) {
         --this.steerTimer;
      }

      int keys;
      if (this == GameData.playerCar) {
         keys = KeyState.keysHeld;
      } else {
         int aiKeys;
         if (!this.turning && !this.crashed) {
            // AI steering: stay on the road and follow the upcoming curves
            int width = GameData.trackWidths[this.sectorIndex] << 10;
            int steer;
            // A car more than a third of the road width from the centre steers back toward it. Bit
            // 0x40 is left and 0x80 is right, the same bits read from the keypad below.
            if (this.laneOffset > (width >> 1 << 1) / 3) {
               // These two values set only the left and right bits tested in the key decoding
               // below.
               steer = 64;
            } else if (this.laneOffset < (-width >> 1 << 1) / 3) {
               steer = 128;
            } else {
               steer = 0;
            }

            // Sums the signed turns between successive node headings over the next stretch of
            // about ten nodes. The sign gives the direction of the coming bend.
            int ahead = Vehicle.nextIndex(this.sectorIndex);
            int further = Vehicle.nextIndex(ahead);
            int curve = 0;
            int previousHeading = FixedMath.angleOfVector(GameData.trackPoints[this.sectorIndex][0], GameData.trackPoints[this.sectorIndex][1], GameData.trackPoints[ahead][0], GameData.trackPoints[ahead][1]);
            int nextHeading = FixedMath.angleOfVector(GameData.trackPoints[ahead][0], GameData.trackPoints[ahead][1], GameData.trackPoints[further][0], GameData.trackPoints[further][1]);

            for (int step = 0; step < 10; ++step) {
               int turnDelta;
               if ((turnDelta = nextHeading - previousHeading) >= 180) {
                  turnDelta -= 360;
               } else if (turnDelta <= -180) {
                  turnDelta += 360;
               }

               previousHeading = nextHeading;
               nextHeading = FixedMath.angleOfVector(GameData.trackPoints[ahead][0], GameData.trackPoints[ahead][1], GameData.trackPoints[further][0], GameData.trackPoints[further][1]);
               curve += turnDelta;
               ahead = further;
               further = Vehicle.nextIndex(further);
            }

            // A bend above 25 degrees adds the matching steer bit. Above 50 degrees the centring
            // pull the other way is dropped unless the car already sits within one body width of
            // the outer edge.
            if (curve > 25) {
               steer |= 0x80;
               if (curve > 50 && this.laneOffset < (width >> 1) - this.bodyWidth) {
                  steer &= ~0x40;
               }
            } else if (curve < -25) {
               steer |= 0x40;
               if (curve < -50 && this.laneOffset > (-width >> 1) + this.bodyWidth) {
                  steer &= ~0x80;
               }
            }

            if ((steer & 0x40) != 0 && (steer & 0x80) != 0) {
               steer = 0;
            }

            aiKeys = steer;
         } else {
            aiKeys = 0;
         }

         keys = aiKeys;
         // The rival one place behind the player sometimes fires a boost (bit 0x1000). This
         // happens when FixedMath.randomBelow(40 + difficulty) returns 1, so harder rivals boost
         // less often.
         if (this.racePosition == GameData.playerCar.racePosition + 1 && FixedMath.randomBelow(40 + this.difficulty) == 1) {
            keys = 4096;
         }
      }

      if (this.finished) {
         keys = 16;
      }

      // Each action has two key bits, one from the keypad and one alternate. The if-chain below
      // gives boost priority over brake, and brake over steering.
      boolean boost = (keys & 8) != 0 || (keys & 0x1000) != 0;
      boolean brake = (keys & 0x10) != 0 || (keys & 0x40000) != 0;
      boolean left = (keys & 0x40) != 0 || (keys & 0x4000) != 0;
      boolean right = (keys & 0x80) != 0 || (keys & 0x10000) != 0;
      // The player's brake light goes off when either brake key is released.
      if (this == GameData.playerCar && (KeyState.isReleased(16) || KeyState.isReleased(262144))) {
         this.brakeLight = false;
      }

      if (this == GameData.playerCar) {
         // The shared boost ramp rises 2000 per tick to 12288 while boosting and falls 720 per
         // tick otherwise. Example: from 0 it reaches the cap on the 7th tick, and from the cap it
         // falls to 0 on the 18th.
         if (this.nitrousActive && GameData.nitrousRamp < 12288) {
            if ((GameData.nitrousRamp += 2000) > 12288) {
               GameData.nitrousRamp = 12288;
            }
         } else if (!this.nitrousActive && GameData.nitrousRamp > 0 && !this.finished && (GameData.nitrousRamp -= 720) < 0) {
            GameData.nitrousRamp = 0;
         }
      }

      if (boost) {
         if (this == GameData.playerCar) {
            // The player needs at least 30 fuel and no boost already running. The level comes from
            // the tank: above 300 gives 3, above 100 gives 2, anything less gives 1.
            if (this.nitrousAmount >= 30 && !this.nitrousActive) {
               if (this.nitrousAmount > 300) {
                  this.nitrousLevel = 3;
               } else if (this.nitrousAmount > 100) {
                  this.nitrousLevel = 2;
               } else {
                  this.nitrousLevel = 1;
               }

               this.nitrousActive = true;
               if (this.flags == 0) {
                  this.flags |= 2;
                  if ((this.flags & 2) != 0) {
                     GameData.bannerTimer = 5;
                  }
               }

               // nitrousMax becomes the amount actually burned, capped at nitrousBurnRate. The
               // boost therefore ends early when the tank runs dry. Example: 40 left with rate 50
               // gives nitrousMax 40 and leaves 0.
               this.nitrousAmount -= nitrousBurnRate;
               if (this.nitrousAmount < 0) {
                  nitrousMax = nitrousBurnRate + this.nitrousAmount;
                  this.nitrousAmount = 0;
               } else {
                  nitrousMax = nitrousBurnRate;
               }

               this.nitrousTimer += nitrousStep;
            }
         } else if (!this.nitrousActive) {
            this.nitrousLevel = 1;
            this.nitrousActive = true;
            this.nitrousTimer += nitrousStep;
         }
      } else if (brake) {
         if (this.nitrousActive) {
            this.nitrousActive = false;
         }

         this.brakeForce += this.dragCoef;
         if (this == GameData.playerCar && !this.brakeLight) {
            this.brakeLight = true;
         }
      } else if (right) {
         // During a drift a steering key only sets sliding, which adds a sideways shift, so
         // steerIndex stays at full lock.
         if (this.drifting) {
            this.sliding = true;
         } else {
            if (this.steerIndex < 5) {
               this.adjustSteer(1);
            }

            // The steerBias drift after release lasts 16 to 32 ticks, growing with speed. Example:
            // at maxSpeed it is (16 × maxSpeed / maxSpeed) + 16 = 32.
            this.steerTimer = (this.forwardSpeed << 4) / this.maxSpeed + 16;
         }
      } else if (left) {
         if (this.drifting) {
            this.sliding = true;
         } else {
            if (this.steerIndex > -5) {
               this.adjustSteer(-1);
            }

            this.steerTimer = (this.forwardSpeed << 4) / this.maxSpeed + 16;
         }
      } else if (!this.drifting) {
         if (this.steerIndex > 0) {
            this.adjustSteer(-1);
         } else if (this.steerIndex < 0) {
            this.adjustSteer(1);
         }
      }

      // The middle index, 11 >> 1 = 5, makes steerIndex 0 select 0 degrees.
      this.steering = steerTable[(steerTable.length >> 1) + this.steerIndex];
      // Full lock, ±15, becomes ±17 where a drift that way isn't allowed. So ±15 appears only
      // inside a matching drift zone.
      if (!this.canDriftLeft && this.steering < -14) {
         this.steering = -17;
      }

      if (!this.canDriftRight && this.steering > 14) {
         this.steering = 17;
      }

      // A drift starts at forwardSpeed 16384 or more (displaySpeed 133) at full lock inside a zone
      // for that direction.
      if (!this.drifting && this.forwardSpeed >= 16384) {
         if (this.canDriftRight && this.steering > 14) {
            this.drifting = true;
            this.driftDirection = 2;
         }

         if (this.canDriftLeft && this.steering < -14) {
            this.drifting = true;
            this.driftDirection = 1;
         }
      }

      // A drift ends when the car leaves the zone for its direction, starting the dust animation
      // and a sound.
      if (this.drifting) {
         if (this.driftDirection == 2 && !this.canDriftRight) {
            this.drifting = false;
            this.dustFrame = 1;
            if (GameData.raceMode != 4) {
               GameData.playSfx(GameData.sfxIds[0]);
            }
         }

         if (this.driftDirection == 1 && !this.canDriftLeft) {
            this.drifting = false;
            this.dustFrame = 1;
            if (GameData.raceMode != 4) {
               GameData.playSfx(GameData.sfxIds[0]);
            }
         }
      }

      // The wheels turn 5 degrees per tick and snap once within 6. Example: 0 toward 15 goes 5,
      // 10, 15.
      if (this.wheelAngle != this.steering) {
         if (Math.abs(this.steering - this.wheelAngle) <= 6) {
            this.wheelAngle = this.steering;
         } else if (this.steering - this.wheelAngle > 0) {
            this.wheelAngle += 5;
         } else if (this.steering - this.wheelAngle < 0) {
            this.wheelAngle -= 5;
         }
      }

      if (this.steerIndex != 0) {
         if (this.steerIndex < 0) {
            this.steerBias = -4;
         } else {
            this.steerBias = 4;
         }
      }

      // Thrust is accel × delta / the gear divisor, scaled by the cosine of the wheel angle, so
      // turning costs speed. steerBias is used instead while the wheels are straight but
      // steerTimer runs. Spinning or crashed cars get drag only.
      if (!this.turning && !this.crashed) {
         if (this.accelerating && this.brakeForce == 0) {
            if (this.wheelAngle == 0 && this.steerTimer != 0) {
               this.forwardSpeed += this.accel * delta / this.massTable[this.gear] * FixedMath.cos(Math.abs(this.steerBias)) >> 10;
            } else {
               this.forwardSpeed += this.accel * delta / this.massTable[this.gear] * FixedMath.cos(Math.abs(this.wheelAngle)) >> 10;
            }
         }

         // A boost adds twice the normal thrust again, on top of the term above.
         if (this.nitrousActive) {
            if (this.wheelAngle == 0 && this.steerTimer != 0) {
               this.forwardSpeed += (this.accel * delta << 1) / this.massTable[this.gear] * FixedMath.cos(Math.abs(this.steerBias)) >> 10;
            } else {
               this.forwardSpeed += (this.accel * delta << 1) / this.massTable[this.gear] * FixedMath.cos(Math.abs(this.wheelAngle)) >> 10;
            }
         }
      } else {
         this.brakeForce += this.dragCoef;
      }

      this.forwardSpeed -= this.brakeForce;
      // Speed never goes negative. Stopping ends a spin or crash, and in raceMode 4 a stopped
      // crashed car is registered as a wreck.
      if (this.forwardSpeed < 0) {
         this.forwardSpeed = 0;
         if (this.crashed) {
            this.crashed = false;
            if (GameData.raceMode == 4) {
               Game.raceScene.addWreck(this);
            }
         }

         if (this.turning) {
            this.turning = false;
         }
      }

      if (!this.reachedTopSpeed && this.forwardSpeed >= this.maxSpeed) {
         this.reachedTopSpeed = true;
         if (this != GameData.playerCar) {
            this.accelerating = false;
         }
      }

      // The boost allowance is a percentage that grows as maxSpeed falls. Example: maxSpeed 24576
      // gives 2 + 16384 × 10 / 13312 = 14%, a margin of 3440, while maxSpeed 40960 gives 2%.
      int overspeedPercent = 2 + (40960 - this.maxSpeed) * 10 / 13312;
      if (this.nitrousActive) {
         if (this.forwardSpeed > this.maxSpeed) {
            this.overspeedMargin = this.maxSpeed * overspeedPercent / 100;
         }
      } else if (this.overspeedMargin > 1024) {
         // After a boost the margin shrinks to 5% each tick. Example: 3440, then 172, then 0.
         this.overspeedMargin = this.overspeedMargin * 5 / 100;
      } else {
         this.overspeedMargin = 0;
      }

      // Above the limit the speed closes 30% of the gap per tick rather than being clipped.
      // Example: limit 28016 and speed 30000 give 30000 − 595 = 29405.
      if (this.forwardSpeed > this.maxSpeed + this.overspeedMargin) {
         this.forwardSpeed += (this.maxSpeed + this.overspeedMargin - this.forwardSpeed) * 30 / 100;
      }

      // Same mapping as maxSpeed, reversed. Example: 30720 gives 200 + 6144 × 400 / 24576 = 300.
      if (this.forwardSpeed > 24576) {
         this.displaySpeed = 200 + (this.forwardSpeed - 24576) * 400 / 24576;
      } else {
         this.displaySpeed = this.forwardSpeed * 200 / 24576;
      }

      if (this == GameData.playerCar) {
         // Only the player shifts. It moves up past the current gear's limit and down once at or
         // below the previous gear's limit, and each shift recomputes accel for the new band.
         if (this.displaySpeed > this.speedLimits[this.gear] && this.gear < this.speedLimits.length - 1) {
            this.gearChanged = true;
            this.prevGear = this.gear;
            this.lastGear = this.gear;
            this.gear = this.nextGear;
            this.nextGear = Math.min(this.gear + 1, this.speedLimits.length - 1);
            this.computeBaseAccel();
         } else if (this.displaySpeed <= this.speedLimits[this.prevGear] && this.gear > 0) {
            this.gearChanged = true;
            this.nextGear = this.gear;
            this.lastGear = this.gear;
            this.gear = this.prevGear;
            this.prevGear = Math.max(0, this.gear - 1);
            this.computeBaseAccel();
         }

         int gauge;
         if (this.gear == 0) {
            // The gauge is the position within the gear's band, 0..3000. Example: band 120..200 at
            // displaySpeed 160 gives 1500.
            gauge = this.displaySpeed * 3000 / this.speedLimits[this.gear];
         } else {
            gauge = (this.displaySpeed - this.speedLimits[this.prevGear]) * 3000 / (this.speedLimits[this.gear] - this.speedLimits[this.prevGear]);
         }

         if (speedGauge != gauge) {
            int gaugeDiff;
            // Small changes snap and large ones close half the gap each tick. Example: 0 toward
            // 1500 goes 750, 1125, 1500.
            if (Math.abs(gaugeDiff = gauge - speedGauge) < 400) {
               speedGauge = gauge;
            } else {
               speedGauge += gaugeDiff >> 1;
            }
         }
      }

      int heading = this.angle - (this.targetAngle - this.previousAngle) + this.wheelAngle;
      // While drifting the car travels along the node heading, whatever the wheels show, so the
      // drift follows the curve.
      if (this.drifting) {
         heading = this.targetAngle;
      }

      if (this.wheelAngle == 0 && this.steerTimer != 0 && !this.drifting) {
         heading += this.steerBias;
      }

      int moveAngle = heading % 360;
      this.posX += this.forwardSpeed * FixedMath.sin(moveAngle) >> 10;
      this.posY += -this.forwardSpeed * FixedMath.cos(moveAngle) >> 10;
      // A slide pushes the car 4096 per tick at right angles to its travel, toward the held key.
      if (this.sliding) {
         if (left) {
            this.posX += 4096 * FixedMath.sin(moveAngle - 90) >> 10;
            this.posY += -4096 * FixedMath.cos(moveAngle - 90) >> 10;
         } else if (right) {
            this.posX += 4096 * FixedMath.sin(moveAngle + 90) >> 10;
            this.posY += -4096 * FixedMath.cos(moveAngle + 90) >> 10;
         }
      }

      if (this.nitrousActive) {
         // The player's boost ends when its timer reaches nitrousMax, the amount burned. A rival's
         // ends after nitrousBurnRate ticks. Both reset level and timer.
         if (this == GameData.playerCar) {
            this.nitrousTimer += nitrousStep;
            if (this.nitrousTimer >= nitrousMax) {
               this.nitrousTimer = nitrousMax;
               this.nitrousLevel = 0;
               this.nitrousActive = false;
               this.nitrousTimer = 0;
            }
         } else {
            ++this.nitrousTimer;
            if (this.nitrousTimer >= nitrousBurnRate) {
               this.nitrousTimer = nitrousMax;
               this.nitrousLevel = 0;
               this.nitrousActive = false;
               this.nitrousTimer = 0;
            }
         }
      } else {
         this.nitrousTimer = 0;
      }

      this.prevSteerLevel = this.steerLevel;
      this.steerLevel = 0;
      // wheelAngle thresholds 4, 8, 11 and 14 give lean 1..4 on each side.
      if (this.wheelAngle <= -14) {
         this.steerLevel = -4;
      } else if (this.wheelAngle <= -11) {
         this.steerLevel = -3;
      } else if (this.wheelAngle <= -8) {
         this.steerLevel = -2;
      } else if (this.wheelAngle <= -4) {
         this.steerLevel = -1;
      } else if (this.wheelAngle >= 14) {
         this.steerLevel = 4;
      } else if (this.wheelAngle >= 11) {
         this.steerLevel = 3;
      } else if (this.wheelAngle >= 8) {
         this.steerLevel = 2;
      } else if (this.wheelAngle >= 4) {
         this.steerLevel = 1;
      }

      // The lean changes by at most one step per tick. A drift pose of ±5 or ±6 drops straight
      // back to ±4 on the same side.
      if (this.prevSteerLevel != 5 && this.prevSteerLevel != 6) {
         if (this.prevSteerLevel != -5 && this.prevSteerLevel != -6) {
            if (this.steerLevel < this.prevSteerLevel) {
               this.steerLevel = this.prevSteerLevel - 1;
            } else if (this.steerLevel > this.prevSteerLevel) {
               this.steerLevel = this.prevSteerLevel + 1;
            }
         } else {
            this.steerLevel = -4;
         }
      } else {
         this.steerLevel = 4;
      }

      // steerLevel is clamped to ±3, or ±6 while drifting. So ±4..±6 only happen while drifting,
      // and the non-drift row lookups in wheelOffsets (3 + steerLevel, 7 rows) stay in bounds.
      // steerOffsets (6 + steerLevel) and collisionRadii / carFrameMap (absolute value) cover ±6.
      int steerLimit = 3;
      if (this.drifting) {
         steerLimit = 6;
      }

      if (this.steerLevel > steerLimit) {
         this.steerLevel = steerLimit;
      }

      if (this.steerLevel < -steerLimit) {
         this.steerLevel = -steerLimit;
      }

      int heldKeys = KeyState.keysHeld;
      // Drift poses come from the keypad state held now: at full left lean, left gives -5 and
      // right -6, mirrored on the right.
      boolean heldLeft = (heldKeys & 0x40) != 0 || (heldKeys & 0x4000) != 0;
      boolean heldRight = (heldKeys & 0x80) != 0 || (heldKeys & 0x10000) != 0;
      if (this.steerLevel <= -4) {
         if (heldLeft) {
            this.steerLevel = -5;
         } else if (heldRight) {
            this.steerLevel = -6;
         }
      } else if (this.steerLevel >= 4) {
         if (heldLeft) {
            this.steerLevel = 6;
         } else if (heldRight) {
            this.steerLevel = 5;
         }
      }

      // advance through every sector node the car has passed
      this.nodeProgress = this.projectOntoHeading(GameData.trackPoints[this.nextSector][0], GameData.trackPoints[this.nextSector][1], this.targetAngle);
      // Loops in case one tick passes several nodes. Each pass moves to the next node and redoes
      // heading, drift zone, slope, rewards, lap timing and the player's track fill.
      while (this.nodeProgress <= 0) {
         this.sectorIndex = this.nextSector;
         this.nextSector = Vehicle.nextIndex(this.sectorIndex);
         this.previousAngle = this.targetAngle;
         // In raceMode 1 every node the unfinished player passes is reported to
         // GameData.recordSector.
         if (this == GameData.playerCar && GameData.raceMode == 1 && !this.finished) {
            GameData.recordSector(this.sectorIndex);
         }

         this.targetAngle = GameData.headings[this.sectorIndex];
         // Unwraps previousAngle so the turn stays within ±180. Example: 350 to 10 turns
         // previousAngle into -10, a turn of +20.
         if (this.targetAngle - this.previousAngle >= 180) {
            this.previousAngle += 360;
         } else if (this.targetAngle - this.previousAngle <= -180) {
            this.previousAngle -= 360;
         }

         this.angle = this.previousAngle;
         int lapSector = this.sectorIndex % GameData.trackLength;
         int layoutIndex = 0;

         while (true) {
            if (layoutIndex >= GameData.driftZones[GameData.trackIndex].length) {
               this.canDriftLeft = false;
               this.canDriftRight = false;
               break;
            }

            // Each zone packs its start node into the top 16 bits, its length into bits 4..15 and
            // its side into the low 4 bits, where 1 means right. Example: 0x00140051 covers nodes
            // 20..24 as a right curve.
            int layout = GameData.driftZones[GameData.trackIndex][layoutIndex];
            int rangeStart = layout >>> 16;
            int rangeEnd = rangeStart + ((layout & 0xfff0) >>> 4);
            boolean rightCurve = (layout & 0xf) == 1;
            if (lapSector < rangeStart || lapSector >= rangeEnd) {
               ++layoutIndex;
               continue;
            }

            if (rightCurve) {
               this.canDriftLeft = false;
               this.canDriftRight = true;
            } else {
               this.canDriftLeft = true;
               this.canDriftRight = false;
            }
            break;
         }

         this.rotationBack = this.rotationFront;
         short fromHeight = GameData.trackHeights[this.sectorIndex];
         short toHeight = GameData.trackHeights[this.nextSector];
         // The slope angle between this node and the next is 90 on flat ground. If the car is on
         // the ground and the slope gets steeper, it takes an upward speed of forwardSpeed times cos of
         // the old slope.
         this.rotationFront = fromHeight == toHeight ? 90 : FixedMath.angleOfVector(0, toHeight, 32, fromHeight);
         // A car on the ground takes upward speed only when the road's slope angle rises, which is
         // how ramps launch the player.
         if (this.elevation <= this.roadHeight && this.rotationFront > this.rotationBack) {
            this.verticalSpeed = this.forwardSpeed * FixedMath.cos(this.rotationBack) >> 10;
         }

         this.nodeProgress = this.projectOntoHeading(GameData.trackPoints[this.nextSector][0], GameData.trackPoints[this.nextSector][1], this.targetAngle);
         ++this.progress;
         // Drifting and jumping add fuel on every other node passed, and the tank is then capped
         // at nitrousCapacity.
         if (this.drifting) {
            ++this.driftTicks;
            if (this.driftTicks % 2 == 1) {
               this.nitrousAmount += driftNitrousGain;
            }
         }

         if (this.jumpTicks != 0) {
            ++this.jumpNodes;
            if (this.jumpNodes % 2 == 1) {
               this.nitrousAmount += jumpNitrousGain;
            }
         }

         if (this.nitrousAmount > this.nitrousCapacity) {
            this.nitrousAmount = this.nitrousCapacity;
         }

         this.lap = this.progress / GameData.trackLength;
         // Runs on the node that ends each lap. A lap's time is elapsedTime minus all earlier
         // laps. Example: 95000 elapsed after lap 2 with lap 1 at 45000 records 50000. The best
         // lap is then searched again.
         if (this.progress > 0 && this.progress % GameData.trackLength == 0) {
            int completedLaps;
            if ((completedLaps = this.lap) - 1 > 0) {
               this.lapTimes[completedLaps - 1] = this.elapsedTime;

               for (int earlier = completedLaps - 2; earlier >= 0; --earlier) {
                  this.lapTimes[completedLaps - 1] -= this.lapTimes[earlier];
               }
            } else {
               this.lapTimes[completedLaps - 1] = this.elapsedTime;
            }

            for (int index = completedLaps - 1; index >= 0; --index) {
               if (this.bestLapTime > this.lapTimes[index]) {
                  this.bestLapTime = this.lapTimes[index];
               }
            }
         }

         // rebuild the piece of track that comes into view ahead of the player
         if (this == GameData.playerCar && !this.retired) {
            // The node 26 past scanIndex is rebuilt only after the view has first run past the
            // last node. From then on each node is laid 32768 from the one before, along the
            // previous heading plus carryOffset.
            int lastIndex = GameData.scanIndex + 25;
            int fillIndex = lastIndex + 1;
            int afterIndex = fillIndex + 1;
            if (fillIndex >= GameData.trackLength && !GameData.wrapped) {
               GameData.wrapped = true;
            }

            int fillSector = fillIndex % GameData.trackLength;
            int lastSector = lastIndex % GameData.trackLength;
            if (GameData.wrapped && GameData.lastFilled != fillSector) {
               int afterSector = afterIndex % GameData.trackLength;
               // On reaching sector 0, the pending turn is replaced with wrapTurn.
               if (fillSector == 0) {
                  GameData.carryOffset = GameData.wrapTurn;
               }

               short oldHeading = GameData.headings[fillSector];
               GameData.headings[fillSector] = (short)((GameData.headings[lastSector] + GameData.carryOffset + 360) % 360);
               int stepX = 32768 * FixedMath.cos(GameData.headings[fillSector] - 90) >> 10;
               int stepY = 32768 * FixedMath.sin(GameData.headings[fillSector] - 90) >> 10;
               GameData.trackPoints[fillSector][0] = GameData.trackPoints[lastSector][0] + stepX;
               GameData.trackPoints[fillSector][1] = GameData.trackPoints[lastSector][1] + stepY;
               GameData.lastFilled = fillSector;
               // Keeps the turn that originally separated this node from the next one, so the
               // rebuilt track repeats the same bends.
               GameData.carryOffset = GameData.headings[afterSector] - oldHeading;
            }

            // One scan step per node the player passes, wrapping at trackLength, keeps the 25-node
            // draw window ahead of the player.
            GameData.scanIndex = ++GameData.scanIndex % GameData.trackLength;
         }
      }

      int nodeDx = GameData.trackPoints[this.nextSector][0] - this.posX;
      int nodeDy = this.posY - GameData.trackPoints[this.nextSector][1];
      // The car's sideways distance from the next node, measured across the target heading.
      int along = nodeDx * FixedMath.cos(this.targetAngle) - nodeDy * FixedMath.sin(this.targetAngle) >> 10;
      int turn;
      int turnCos;
      // A 90-degree turn would make the divisor zero, so it is forced to 1.
      if ((turnCos = FixedMath.cos(turn = this.targetAngle - this.previousAngle)) == 0) {
         turnCos = 1;
      }

      // The nominal gap between nodes, 32768, is lengthened or shortened by the car's sideways
      // offset times the tangent of the turn. A car on the inside of a bend finishes the segment
      // sooner.
      int segmentLength = 32768 + along * FixedMath.sin(turn) / turnCos;
      if (this.nodeProgress > segmentLength) {
         this.nodeProgress = segmentLength;
      }

      // Heading and road height are blended by the fraction of the segment covered. Example: a
      // 20-degree turn at halfway gives previousAngle + 10.
      this.angle = this.previousAngle + turn * (segmentLength - this.nodeProgress) / segmentLength;
      this.prevRoadHeight = this.roadHeight;
      int startHeight = GameData.trackHeights[this.sectorIndex] << 10;
      int endHeight = GameData.trackHeights[this.nextSector] << 10;
      if (startHeight != endHeight) {
         this.roadHeight = (endHeight - startHeight) * (segmentLength - this.nodeProgress) / segmentLength + startHeight;
      } else {
         this.roadHeight = startHeight;
      }

      if (this == GameData.playerCar) {
         GameData.updateCameraView();
      }

      // keep the car between the road edges
      int span;
      // Gap between the two nodes measured along the current heading, with a floor of 1024 so the
      // lane blend below never divides by zero.
      if ((span = GameData.trackPoints[this.nextSector][0] * FixedMath.sin(this.angle) - GameData.trackPoints[this.nextSector][1] * FixedMath.cos(this.angle)
            - (GameData.trackPoints[this.sectorIndex][0] * FixedMath.sin(this.angle) - GameData.trackPoints[this.sectorIndex][1] * FixedMath.cos(this.angle))) < 1024) {
         span = 1024;
      }

      if (span == 0) {
         (new StringBuffer()).append(this.nextSector).append(" next x=").append(GameData.trackPoints[this.nextSector][0]).append("  ,  y=").append(GameData.trackPoints[this.nextSector][1]).toString();
         (new StringBuffer()).append(this.sectorIndex).append("  cur x=").append(GameData.trackPoints[this.sectorIndex][0]).append("  ,  y=").append(GameData.trackPoints[this.sectorIndex][1]).toString();
         (new StringBuffer()).append("cos = ").append(FixedMath.cos(this.angle)).append(", sin = ").append(FixedMath.sin(this.angle)).append(" , angle = ").append(this.angle).toString();
      }

      int remaining = this.projectOntoHeading(GameData.trackPoints[this.nextSector][0], GameData.trackPoints[this.nextSector][1], this.angle);
      int nextDx = GameData.trackPoints[this.nextSector][0] - this.posX;
      int nextDy = this.posY - GameData.trackPoints[this.nextSector][1];
      int nextSide = -(nextDx * FixedMath.cos(this.angle) - nextDy * FixedMath.sin(this.angle)) >> 10;
      int curDx = GameData.trackPoints[this.sectorIndex][0] - this.posX;
      int curDy = this.posY - GameData.trackPoints[this.sectorIndex][1];
      int curSide = -(curDx * FixedMath.cos(this.angle) - curDy * FixedMath.sin(this.angle)) >> 10;
      // Sideways offset from the road centre, blended from the offsets at the two nodes by how far
      // the car has travelled.
      this.laneOffset = curSide + (nextSide - curSide) * (span - remaining) / span;
      int roadFrom = GameData.trackWidths[this.sectorIndex] << 10;
      int roadTo = GameData.trackWidths[this.nextSector] << 10;
      // Shoulder width is added before the shift, so each edge is a whole track width plus
      // shoulder, scaled by 1024.
      int shoulderFrom = GameData.trackWidths[this.sectorIndex] + GameData.shoulderWidth << 10;
      int shoulderTo = GameData.trackWidths[this.nextSector] + GameData.shoulderWidth << 10;
      int halfRoad;
      if (roadFrom == roadTo) {
         halfRoad = roadFrom >> 1;
      } else {
         halfRoad = (roadFrom - roadTo) * remaining / span + roadTo >> 1;
      }

      int halfShoulder;
      if (shoulderFrom == shoulderTo) {
         halfShoulder = shoulderFrom >> 1;
      } else {
         halfShoulder = (shoulderFrom - shoulderTo) * remaining / span + shoulderTo >> 1;
      }

      int roadLeft = -halfRoad;
      int roadRight = halfRoad;
      int shoulderLeft = -halfShoulder;
      int carLeft = this.laneOffset - (this.bodyWidth >> 1);
      int carRight = this.laneOffset + (this.bodyWidth >> 1);
      // On the left shoulder the car loses 2 × accel × frameTime / gear divisor per tick above 80%
      // of the first gear limit. Past the shoulder it is also pushed back so its edge sits on the
      // shoulder edge, with sparks and a vibration.
      if (carLeft < roadLeft) {
         if (carLeft >= shoulderLeft) {
            if (this.displaySpeed > this.speedLimits[0] * 80 / 100) {
               this.forwardSpeed -= (this.accel * this.frameTime << 1) / this.massTable[this.gear];
            }
         } else {
            // Moves laneOffset to exactly -halfShoulder + half the body width, at right angles to
            // the heading.
            int push = -(this.laneOffset + (-shoulderLeft - (this.bodyWidth >> 1)));
            this.posX = (push * FixedMath.cos(this.angle) >> 10) + this.posX;
            this.posY += push * FixedMath.sin(this.angle) >> 10;
            if (this == GameData.playerCar) {
               GameData.updateCameraView();
            }

            if (this.displaySpeed > this.speedLimits[0] * 80 / 100) {
               this.forwardSpeed -= (this.accel * this.frameTime << 1) / this.massTable[this.gear];
            }

            if (this.markReady) {
               initMarks(80, 260, 0, 10);
               this.markReady = false;
               SoundPlayer.vibrate();
            }
         }
      }

      // Mirror of the left-edge handling, for the right side of the road.
      if (carRight > roadRight) {
         if (carRight <= halfShoulder) {
            if (this.displaySpeed > this.speedLimits[0] * 80 / 100) {
               this.forwardSpeed -= (this.accel * this.frameTime << 1) / this.massTable[this.gear];
            }
         } else {
            int push = -(this.laneOffset - (halfShoulder - (this.bodyWidth >> 1)));
            this.posX = (push * FixedMath.cos(this.angle) >> 10) + this.posX;
            this.posY += push * FixedMath.sin(this.angle) >> 10;
            if (this == GameData.playerCar) {
               GameData.updateCameraView();
            }

            if (this.displaySpeed > this.speedLimits[0] * 80 / 100) {
               this.forwardSpeed -= (this.accel * this.frameTime << 1) / this.massTable[this.gear];
            }

            if (this.markReady) {
               initMarks(160, 260, 1, 10);
               this.markReady = false;
               SoundPlayer.vibrate();
            }
         }
      }

      // Projected only after all position changes this tick, so drawing uses the final screen
      // position.
      this.updateCamera();

      // vertical motion: jumps and landing
      this.prevElevation = this.elevation;
      // A grounded car with no vertical speed is pressed down by 8192 each tick, which keeps the
      // player on the road when it drops away.
      if (this.verticalSpeed == 0 && this.prevElevation == this.prevRoadHeight && !this.airborne) {
         this.verticalSpeed -= 8192;
      }

      if (this.airborne && this == GameData.playerCar) {
         // Gravity during a jump: 256 per tick for jumpTicks 8..10, 64 for 6..7 to give a hang at
         // the top, then 512.
         if (this.jumpTicks > 7) {
            this.verticalSpeed -= 256;
         } else if (this.jumpTicks > 5) {
            this.verticalSpeed -= 64;
         } else {
            this.verticalSpeed -= 512;
         }

         --this.jumpTicks;
      }

      if (this == GameData.playerCar) {
         this.elevation += this.verticalSpeed;
      }

      // Landing clamps the car to the road, removes downward speed and ends the jump countdown.
      if (this.elevation <= this.roadHeight) {
         this.elevation = this.roadHeight;
         if (this.verticalSpeed <= 0) {
            this.verticalSpeed = 0;
         }

         if (this == GameData.playerCar && this.airborne) {
            this.jumpTicks = 0;
         }

         this.airborne = false;
      } else if (this == GameData.playerCar) {
         this.airborne = true;
         if (FixedMath.randomBelow(5) == 1 && GameData.raceMode != 4) {
            GameData.playSfx(GameData.sfxIds[2]);
         }
      }

      // jumpTicks restarts at 10 at the top of the arc, the tick where vertical speed turns
      // negative.
      if (this == GameData.playerCar && this.airborne && this.prevVerticalSpeed >= 0 && this.verticalSpeed < 0) {
         this.jumpTicks = 10;
      }

      if (this != GameData.playerCar) {
         // Rivals never leave the road, since only the player integrates elevation.
         this.elevation = this.roadHeight;
      }

      if (this == GameData.playerCar) {
         updateMarks();
      }

      if (this == GameData.playerCar) {
         // The trail holds the last two positions. When full, the older entry is dropped before
         // the new position is added.
         if (trailCount >= 2) {
            for (int shift = 1; shift < 2; ++shift) {
               trailPoints[0][0] = trailPoints[1][0];
               trailPoints[0][1] = trailPoints[1][1];
               trailPoints[0][2] = trailPoints[1][2];
            }

            --trailCount;
         }

         trailPoints[trailCount][0] = this.posX;
         trailPoints[trailCount][1] = this.posY;
         trailPoints[trailCount][2] = this.elevation;
         ++trailCount;
      }

   }

   /**
    * Draws a rival (sprite, place marker, effects) only when it is active and inside the 25-node
    * window. The player is drawn in layers: tyre trails and skid dust, sparks, body, banner, brake
    * light, wheel dust and effects. Animation frames advance only while Game.suspended is false.
    */
   public final void drawSelf(Graphics graphics) {
      if (!super.active) {
        return;
      }

      if (this != GameData.playerCar) {
         if (this.sectorIndex + (GameData.trackLength - 1 - GameData.scanIndex) < 25 || this.sectorIndex < GameData.scanIndex + 25 && this.sectorIndex >= GameData.scanIndex) {
            this.prevAnimState = this.animState;
            if (this.turning) {
               this.animState = 2;
            } else if (this.crashed) {
               this.animState = 3;
            } else {
               // Sprites are mirrored when leaning left, so one set of frames covers both
               // directions. They are scaled by 39936 / viewDepth.
               this.animState = carFrameMap[Math.abs(this.steerLevel)];
            }

            if (this.prevAnimState != this.animState) {
               this.animFrame = 0;
            }

            SpriteRenderer.blitScaledPixels(GameData.carPixels[this.carType], GameData.carWidth, GameData.carRegions[GameData.carAnimSeq[this.animState][this.animFrame]], GameData.carRegionY, this.screenX, this.screenY, 0, this.steerLevel < 0, this.viewDepth, 39936, alphaLevel);
            if (this.racePosition > 0 && !this.finished) {
               if (positionMarkerPixels == null) {
                  positionMarkerPixels = new int[2760];
                  positionMarkerPixels = FixedMath.getPixelsRegion(GameData.hudImage, 0, 0, 92, 30);
               }

               // Slots above 3 use a fixed sprite region indexed by racePosition. Slots 1..3 use regions
               // 11..13.
               if (this.racePosition > 3) {
                  SpriteRenderer.blitPixels(positionMarkerPixels, 92, GameData.hudRegions[this.racePosition], GameData.hudY, this.screenX - 5, this.screenY - 10 - GameData.projectedSize(12, this.viewDepth), 0, false, 255);
               } else {
                  SpriteRenderer.blitPixels(positionMarkerPixels, 92, GameData.hudRegions[10 + this.racePosition], GameData.hudY, this.screenX - 5, this.screenY - 10 - GameData.projectedSize(12, this.viewDepth), 0, false, 255);
               }
            }

            if (!Game.suspended) {
               ++this.animFrame;
               if (this.animFrame >= GameData.carAnimSeq[this.animState].length) {
                  this.animFrame = 0;
               }
            }

            this.drawExtras(graphics);
         }
      } else {
         /**********PLAYER**********/
         if (!airborne) {
            // tyre trails behind the car while cornering hard
            if (Math.abs(steerLevel) >= 4 && trailCount > 1) {
               // Each trail segment draws three strips, from the wheel points down to the bottom
               // edge at y 320. Their offsets depend on the lean direction and on car index 4.
               graphics.setColor(5329493);
               int relX = trailPoints[0][0] - GameData.cameraX;
               int relY = GameData.cameraY - trailPoints[0][1];
               int viewX = relX * FixedMath.cos(GameData.cameraAngle) - relY * FixedMath.sin(GameData.cameraAngle) >> 10;
               int viewY;
               if ((viewY = relX * FixedMath.sin(GameData.cameraAngle) + relY * FixedMath.cos(GameData.cameraAngle) >> 10) < 1024) {
                  viewY = 1024;
               }
               int heightDiff = GameData.cameraHeight - trailPoints[0][2];
               int sx = viewX * 200 / viewY + 120 + GameData.viewOffsetX;
               int sy = heightDiff * 240 / viewY + 200 + GameData.viewOffsetY;
               int trailA1 = 4;
               int trailA2 = -6;
               int trailA3 = 9;
               if (GameData.carIndex == 4) {
                  trailA3 = 12;
               }
               int trailB1 = -4;
               int trailB2 = -10;
               if (steerLevel < 0) {
                  trailA1 = -4;
                  trailA2 = -9;
                  if (GameData.carIndex == 4) {
                     trailA2 = -12;
                  }
                  trailA3 = 7;
                  trailB1 = -13;
                  trailB2 = -5;
               }
               for (int i1 = 1; i1 < trailCount; ++i1) {
                  int rx1 = trailPoints[i1][0] - GameData.cameraX;
                  int ry1 = GameData.cameraY - trailPoints[i1][1];
                  int vx1 = rx1 * FixedMath.cos(GameData.cameraAngle) - ry1 * FixedMath.sin(GameData.cameraAngle) >> 10;
                  int vy1;
                  if ((vy1 = rx1 * FixedMath.sin(GameData.cameraAngle) + ry1 * FixedMath.cos(GameData.cameraAngle) >> 10) < 1024) {
                     vy1 = 1024;
                  }
                  int h1 = GameData.cameraHeight - trailPoints[i1][2];
                  int sx2 = vx1 * 200 / vy1 + 120;
                  int sy2 = h1 * 240 / vy1 + 200;
                  // A segment is drawn only when some part of it lies within x 0..240 and y
                  // 55..320.
                  if ((sx >= 0 || sx2 >= 0) && (sx < 240 || sx2 < 240) &&
                     (sy >= 55 || sy2 >= 55) && (sy < 320 || sy2 < 320)) {
                     int a1 = sx2 + trailA1 * 200 / (vy1 >> 10);
                     int a2 = sx2 + trailA2 * 200 / (vy1 >> 10);
                     int a3 = sx2 + trailA3 * 200 / (vy1 >> 10);
                     int ay1 = sy2 + 7, ay2 = sy2 + trailB1, ay3 = sy2 + trailB2;
                     int b2 = a2 - 30, b1 = a1 - 10, b3 = a3 + 5;
                     if (steerLevel < 0) { b2 = a2 - 25; b1 = a1 - 5; b3 = a3 + 10; }
                     FixedMath.fillQuad(graphics, b1 - 4, 320, b1 + 4, 320, a1 + 3, ay1, a1 - 3, ay1);
                     FixedMath.fillQuad(graphics, b2 - 4, 320, b2 + 4, 320, a2 + 3, ay2, a2 - 3, ay2);
                     FixedMath.fillQuad(graphics, b3 - 4, 320, b3 + 4, 320, a3 + 3, ay3, a3 - 3, ay3);
                     sx = sx2;
                     sy = sy2;
                     // The last visible segment's endpoints are kept for the skid dust below,
                     // which draws from them even in frames where no segment is visible.
                     skidBStartX = a1; skidBEndX = b1; skidBStartY = ay1; skidBEndY = 320;
                     skidAStartX = a2; skidAEndX = b2; skidAStartY = ay2; skidAEndY = 320;
                     skidCStartX = a3; skidCEndX = b3; skidCStartY = ay3; skidCEndY = 320;
                  }
               }
            }

            if (Math.abs(steerLevel) > 3) {
               drawSkid(graphics, skidAStartX, skidAEndX, skidAStartY, skidAEndY);
            }
            if (Math.abs(steerLevel) > 3) {
               drawSkid(graphics, skidBStartX, skidBEndX, skidBStartY, skidBEndY);
            }
            if (Math.abs(steerLevel) > 3) {
               drawSkid(graphics, skidCStartX, skidCEndX, skidCStartY, skidCEndY);
            }
         }

         // Sparks go under the car after a hit from behind and over it otherwise.
         if (!marksOverCar) {
            drawMarks(graphics);
         }

         prevAnimState = animState;
         if (turning) {
            animState = 2;
         } else if (crashed) {
            animState = 3;
         } else {
            animState = carFrameMap[Math.abs(steerLevel)];
         }
         if (prevAnimState != animState)
            animFrame = 0;

         SpriteRenderer.blitCompositeBounds(GameData.carPixels[carType], GameData.carWidth,
            GameData.carRegions[GameData.carAnimSeq[animState][animFrame]], GameData.carRegionY,
            screenX, screenY, 0, steerLevel < 0, viewDepth, 39936, alphaLevel);
         if (!Game.suspended && displaySpeed > 0) {
            ++animFrame;
            if (animFrame >= GameData.carAnimSeq[animState].length) {
               // Once the car has retired, its animation stops on the final frame.
               animFrame = !retired ? 0 : GameData.carAnimSeq[animState].length - 1;
            }
         }

         if (marksOverCar)
            drawMarks(graphics);

         // If more than one banner is on, the later check wins: overtake, then last lap, then
         // boost. Each plays once, and then all three flags clear.
         if (showBoostBanner) bannerType = 0;
         if (showLastLapBanner) bannerType = 1;
         if (showOvertakeBanner) bannerType = 2;
         if (showBoostBanner || showLastLapBanner || showOvertakeBanner) {
            SpriteRenderer.blitPixels(GameData.bannerPixels, GameData.bannerWidth,
               GameData.bannerRegions[GameData.bannerSequences[bannerType][bannerFrame]],
               GameData.bannerRegionY, screenX, screenY - 50, 0, false, 255);
            if (!Game.suspended && ++bannerFrame >= GameData.bannerSequences[bannerType].length) {
               bannerFrame = 0;
               showBoostBanner = false;
               showLastLapBanner = false;
               showOvertakeBanner = false;
            }
         }

         if (brakeLight) {
            // The brake-light overlay uses regions 16..20 by lean, capped at 4.
            SpriteRenderer.blitScaledPixels(GameData.carPixels[carType], GameData.carWidth,
               GameData.carRegions[16 + Math.min(4, Math.abs(steerLevel))], GameData.carRegionY,
               screenX, screenY, 0, steerLevel < 0, viewDepth, 39936, alphaLevel);
         }

         if (!airborne) {
            // Wheel dust shows while braking or after a drift ends, but not during a drift. With
            // the brake held it loops frames 2..3; otherwise it plays once to the end.
            if (displaySpeed > 3 && (dustFrame != 0 || brakeLight) && !drifting) {
               int offX = wheelOffsets[3 + steerLevel][0] * 39936 / viewDepth;
               int offY = wheelOffsets[3 + steerLevel][1] * 39936 / viewDepth;
               SpriteRenderer.blitScaledPixels(GameData.effectPixels, GameData.effectWidth,
                  GameData.effectRegions[GameData.effectSeq[68][dustFrame]], GameData.effectY,
                  screenX + offX, screenY + offY, 0, true, viewDepth, 39936, 160);
               int offX2 = wheelOffsets[3 + steerLevel][2] * 39936 / viewDepth;
               int offY2 = wheelOffsets[3 + steerLevel][3] * 39936 / viewDepth;
               SpriteRenderer.blitScaledPixels(GameData.effectPixels, GameData.effectWidth,
                  GameData.effectRegions[GameData.effectSeq[68][dustFrame]], GameData.effectY,
                  screenX + offX2, screenY + offY2, 0, false, viewDepth, 39936, 160);
               if (!Game.suspended) {
                  ++dustFrame;
                  if (brakeLight) {
                     if (dustFrame > 3) dustFrame = 2;
                  } else if (dustFrame >= GameData.effectSeq[68].length) {
                     dustFrame = 0;
                  }
               }
            }
         }

         drawExtras(graphics);
      }
   }

   // World to screen projection
   private static int[] worldToScreen(int wx, int wy, int wz) {
      // Road heights are shifted by 10 to match elevation's scale. The result is a new [x, y] pair
      // on every call.
      int hz = wz << 10;
      int cosA = FixedMath.cos(GameData.cameraAngle);
      int sinA = FixedMath.sin(GameData.cameraAngle);
      int dx = wx - GameData.cameraX;
      int dy = GameData.cameraY - wy;
      int dh = GameData.cameraHeight - hz;
      int rx = (dx * cosA - dy * sinA) >> 10;
      int depth = (dx * sinA + dy * cosA) >> 10;
      if (depth < 1024) depth = 1024;
      int sx = rx * 200 / depth + 120 + GameData.viewOffsetX;
      int sy = dh * 240 / depth + 200 + GameData.viewOffsetY;
      return new int[]{sx, sy};
   }

   /**
    * Draws the shadow frame for the current lean under the car. The player's shadow is always
    * drawn, a rival's only inside the 25-node window. While airborne the shadow stays on the road
    * height rather than following the car.
    */
   public final void drawShadow(Graphics graphics) {
      int frame = 0;
      // Frames: lean -1..-4 gives 8..5 and 1..4 gives 1..4. Drift poses at or below -5 use 5,
      // those at or above 5 use 4, and no lean uses 0.
      if (this.steerLevel < 0 && this.steerLevel > -5) {
         frame = 9 + this.steerLevel;
      } else if (this.steerLevel > 0 && this.steerLevel < 5) {
         frame = this.steerLevel;
      } else if (this.steerLevel < -4) {
         frame = 5;
      } else if (this.steerLevel > 4) {
         frame = 4;
      }

      int yPos = this.screenY;
      if (this.airborne) {
         yPos = (GameData.cameraHeight - this.roadHeight) * 240 / this.viewDepth + 200;
      }

      if (this == GameData.playerCar ||
         this.sectorIndex + (GameData.trackLength - 1 - GameData.scanIndex) < 25 ||
         this.sectorIndex < GameData.scanIndex + 25 && this.sectorIndex >= GameData.scanIndex) {
         SpriteRenderer.blitScaledPixels(GameData.labelPixels, GameData.labelWidth,
            GameData.labelRegions[frame], GameData.labelY, this.screenX, yPos, 0, false, this.viewDepth, 39936, 170);
      }
   }

   /**
    * Draws boost effects and the downshift flash for this car. shadowAnimIdx counts ticks since
    * the boost began: the puff sequence plays once, the flame starts 5 frames before that sequence
    * ends, and the count resets when the boost stops.
    */
   private void drawExtras(Graphics graphics) {
      int seq;
      if (nitrousActive) {
         // Each GameData.carIndex has its own block of 10 effect sequences. Boost uses the first 5 and the
         // downshift flash uses the last 5. Levels ±5 and ±6 step back by 1 and 2 to reuse earlier
         // frames.
         seq = 7 + Math.abs(steerLevel);
         if (GameData.carIndex == 3) {
            seq = 17 + Math.abs(steerLevel);
         } else if (GameData.carIndex == 1) {
            seq = 27 + Math.abs(steerLevel);
         } else if (GameData.carIndex == 2) {
            seq = 37 + Math.abs(steerLevel);
         } else if (GameData.carIndex == 4) {
            seq = 57 + Math.abs(steerLevel);
         } else if (GameData.carIndex == 5) {
            seq = 47 + Math.abs(steerLevel);
         }

         if (Math.abs(steerLevel) == 5) --seq;
         else if (Math.abs(steerLevel) == 6) seq -= 2;
         if (shadowAnimIdx >= GameData.shadowSeq[0].length - 5) {
            SpriteRenderer.blitScaledPixels(GameData.effectPixels, GameData.effectWidth,
               GameData.effectRegions[GameData.effectSeq[seq][boostFrame]], GameData.effectY,
               screenX, screenY, 0, steerLevel < 0, viewDepth, 39936, 170);
            if (!Game.suspended) {
               ++boostFrame;
               if (boostFrame >= GameData.effectSeq[seq].length) {
                  boostFrame = 0;
               }
            }
         }

         if (shadowAnimIdx < GameData.shadowSeq[0].length) {
            if (this == GameData.playerCar) {
               if (GameData.carIndex != 3 && GameData.carIndex != 4) {
                  int offX = 0, wheelOffA, wheelOffB;
                  // Puffs sit on both sides at distances set by the lean. Example: |steerLevel| 2
                  // gives 6144 and 2048, swapped when leaning left. Each is turned up to 20
                  // degrees by 5 per lean step.
                  if (Math.abs(steerLevel) == 0) { wheelOffA = 4096; wheelOffB = 4096; }
                  else if (Math.abs(steerLevel) == 1) { wheelOffA = 5120; wheelOffB = 3072; }
                  else if (Math.abs(steerLevel) == 2) { wheelOffA = 6144; wheelOffB = 2048; }
                  else if (Math.abs(steerLevel) == 3) { wheelOffA = 7168; wheelOffB = 1024; }
                  else { wheelOffA = 9216; wheelOffB = -1024; }
                  int steerClamp = steerLevel * 5;
                  if (steerClamp < -20) steerClamp = -20;
                  if (steerClamp > 20) steerClamp = 20;
                  if (steerLevel < 0) { int tmp = wheelOffA; wheelOffA = wheelOffB; wheelOffB = tmp; }
                  int shX = posX + (wheelOffA * FixedMath.sin(angle - 90 + steerClamp) >> 10);
                  int shY = posY + (-wheelOffA * FixedMath.cos(angle - 90 + steerClamp) >> 10);
                  int shX2 = posX + (wheelOffB * FixedMath.sin(angle + 90 + steerClamp) >> 10);
                  int shY2 = posY + (-wheelOffB * FixedMath.cos(angle + 90 + steerClamp) >> 10);
                  int[] leftScreen = worldToScreen(shX, shY, GameData.trackHeights[sectorIndex]);
                  int[] rightScreen = worldToScreen(shX2, shY2, GameData.trackHeights[sectorIndex]);
                  SpriteRenderer.blitScaledPixels(GameData.shadowPixels, GameData.shadowWidth,
                     GameData.shadowRegions[GameData.shadowSeq[0][shadowAnimIdx]], GameData.shadowY,
                     leftScreen[0], leftScreen[1], 0, false, viewDepth, 39936, 255);
                  SpriteRenderer.blitScaledPixels(GameData.shadowPixels, GameData.shadowWidth,
                     GameData.shadowRegions[GameData.shadowSeq[0][shadowAnimIdx]], GameData.shadowY,
                     rightScreen[0], rightScreen[1], 0, true, viewDepth, 39936, 255);
               } else {
                  // Car indices 3 and 4 use one puff, offset sideways from steerOffsets for
                  // steerLevel -6..6.
                  int wheelOff = steerOffsets[6 + steerLevel];
                  int steerClamp = steerLevel * 5;
                  if (steerClamp < -20) steerClamp = -20;
                  if (steerClamp > 20) steerClamp = 20;
                  int shX = posX + (wheelOff * FixedMath.sin(angle - 90 + steerClamp) >> 10);
                  int shY = posY - (wheelOff * FixedMath.cos(angle - 90 + steerClamp) >> 10);
                  int[] screen = worldToScreen(shX, shY, GameData.trackHeights[sectorIndex]);
                  SpriteRenderer.blitScaledPixels(GameData.shadowPixels, GameData.shadowWidth,
                     GameData.shadowRegions[GameData.shadowSeq[0][shadowAnimIdx]], GameData.shadowY,
                     screen[0], screen[1], 0, false, viewDepth, 39936, 170);
               }
            }

            if (!Game.suspended) {
               ++shadowAnimIdx;
            }
         }
      } else {
         shadowAnimIdx = 0;
      }

      // A downshift, where the last gear is above the current one, plays the spark flash from each
      // car's second block of five sequences.
      if (gearChanged && lastGear > gear && this == GameData.playerCar) {
         seq = 12 + Math.abs(steerLevel);
         if (GameData.carIndex == 3) {
            seq = 22 + Math.abs(steerLevel);
         } else if (GameData.carIndex == 1) {
            seq = 32 + Math.abs(steerLevel);
         } else if (GameData.carIndex == 2) {
            seq = 42 + Math.abs(steerLevel);
         } else if (GameData.carIndex == 4) {
            seq = 62 + Math.abs(steerLevel);
         } else if (GameData.carIndex == 5) {
            seq = 52 + Math.abs(steerLevel);
         }

         if (Math.abs(steerLevel) == 5) --seq;
         else if (Math.abs(steerLevel) == 6) seq -= 2;
         SpriteRenderer.blitScaledPixels(GameData.effectPixels, GameData.effectWidth,
            GameData.effectRegions[GameData.effectSeq[seq][sparkFrame]], GameData.effectY,
            screenX, screenY, 0, steerLevel < 0, viewDepth, 39936, 255);
         if (!Game.suspended) {
            ++sparkFrame;
            if (sparkFrame >= GameData.effectSeq[seq].length) {
               sparkFrame = 0;
            }
         }
      }
   }

   /**
    * Draws the full-screen boost overlay and the streaks spawned in updateCamera, but only while
    * this car is boosting or at 27648 or more. Each streak is drawn once and then cleared.
    */
   final void drawSpeedEffects(Graphics graphics) {
      if (this.forwardSpeed < 27648 && !this.nitrousActive) {
         nitrousSecondShown = false;
      } else {
         if (this.nitrousActive) {
            // The overlay is centred on a 240-pixel-wide frame by offsetting half of any extra
            // screen width.
            SpriteRenderer.drawRegions(graphics, GameData.nitrousImage, GameData.nitrousRegions[GameData.nitrousSeq[1][nitrousFirstFrame]], GameData.nitrousY, GameEngine.screenWidth - 240 >> 1, 40, 0, false);
            if (!Game.suspended && ++nitrousFirstFrame >= GameData.nitrousSeq[1].length) {
               nitrousFirstFrame = 0;
               nitrousSecondShown = true;
            }
         }

         if (nitrousSecondShown && this.nitrousActive) {
            SpriteRenderer.drawRegions(graphics, GameData.nitrousImage, GameData.nitrousRegions[GameData.nitrousSeq[0][nitrousSecondFrame]], GameData.nitrousY, GameEngine.screenWidth - 240 >> 1, 40, 0, false);
            if (!Game.suspended && ++nitrousSecondFrame >= GameData.nitrousSeq[0].length) {
               nitrousSecondFrame = 0;
            }
         }

         for (int index = 0; index < 10; ++index) {
            if (smokeParticles[index][0] == 1) {
               graphics.setColor(16777215);
               graphics.drawLine(smokeParticles[index][1], smokeParticles[index][2], smokeParticles[index][3], smokeParticles[index][4]);
               smokeParticles[index][0] = 0;
            }
         }

      }
   }

   /**
    * Draws each moving spark as two lines of different colour, one pixel apart. They run from its
    * position back along its current offset, so faster sparks leave longer streaks. The positions
    * are screen coordinates, as initMarks seeds them.
    */
   private void drawMarks(Graphics graphics) {
      int heightDiff = GameData.cameraHeight - (this.elevation + 10);
      int[][] screenPoints = new int[markCount][2];

      int index;
      for (index = 0; index < markCount; ++index) {
         int depth;
         int viewX = (markPositions[index][0] - GameData.cameraX) * FixedMath.cos(GameData.cameraAngle) - (GameData.cameraY - markPositions[index][1]) * FixedMath.sin(GameData.cameraAngle) >> 10;
         if ((depth = (markPositions[index][0] - GameData.cameraX) * FixedMath.sin(GameData.cameraAngle) + (GameData.cameraY - markPositions[index][1]) * FixedMath.cos(GameData.cameraAngle) >> 10) < 1024) {
            depth = 1024;
         }

         screenPoints[index][0] = viewX * 200 / depth + 120 + GameData.viewOffsetX;
         screenPoints[index][1] = heightDiff * 240 / depth + 200 + GameData.viewOffsetY;
      }

      for (index = 0; index < markCount; ++index) {
         if (markOffsets[index][0] != 0 || markOffsets[index][1] != 0) {
            graphics.setColor(16776960);
            FixedMath.drawLine(graphics, markPositions[index][0], markPositions[index][1], markPositions[index][0] - markOffsets[index][0], markPositions[index][1] - markOffsets[index][1]);
            graphics.setColor(16737792);
            FixedMath.drawLine(graphics, markPositions[index][0], markPositions[index][1] + 1, markPositions[index][0] - markOffsets[index][0], markPositions[index][1] - markOffsets[index][1]);
         }
      }
   }

   /**
    * Lays skid dust sprites from (startX, startY) toward the end point, one step per 8 pixels of
    * height and at least one. Example: y 200 to 320 gives 15 steps of 8. skidFrame cycles 0..4
    * and, with the step index, jitters each sprite vertically.
    */
   private void drawSkid(Graphics g, int startX, int endX, int startY, int endY) {
      int steps = Math.abs((endY - startY) / 8);
      if (steps == 0) steps = 1;
      int stepY = (endY - startY) / steps;
      int stepX = (endX - startX) / steps;
      if (!Game.suspended) {
         ++skidFrame;
         if (skidFrame > 4) skidFrame = 0;
      }

      for (int i = 0; i < steps; i++) {
         int jitter = skidFrame + i % 5;
         int px = startX + stepX * i;
         int py = startY + stepY * i + jitter;
         boolean flickA = FixedMath.randomBelow(4) == 0;
         if (!Game.suspended) flickA = false;
         SpriteRenderer.blitPixels(GameData.effectPixels, GameData.effectWidth,
            GameData.effectRegions[0], GameData.effectY, px, py, 0, flickA, 160);
         boolean flickB = FixedMath.randomBelow(4) == 0;
         if (!Game.suspended) flickB = false;
         SpriteRenderer.blitPixels(GameData.effectPixels, GameData.effectWidth,
            GameData.effectRegions[0], GameData.effectY, px, py - jitter, 0, flickB, 160);
      }
   }

   static {
      int[][] sizePairs = {{7568, 7568}, {6244, 6144}, {8192, 8192}, {9216, 9216}, {10240, 9216}};
      int[] speedSteps = {24576, 22528, 20480, 20480, 18432};
      // Drift and jump nodes each add 1 fuel, the boost timer grows 1 per tick, and one boost
      // burns up to 50 fuel.
      driftNitrousGain = 1;
      jumpNitrousGain = 1;
      nitrousStep = 1;
      nitrousBurnRate = 50;
      int[][] rewardPairs = {{300, 1}, {300, 3}, {400, 4}, {300, 5}, {200, 10}, {100, 3}, {38, 1}};
   }
}
