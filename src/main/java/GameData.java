/*
 * The race scene: track, cars, camera and HUD. Game.raceScene holds the one instance; Game.state 7
 * calls updateState and paint.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData
{
    /**
     * Package 7: per track, its geometry at 8192 * track, its roadside objects (decodeRows rows
     * {kind, type, side, sector}) at 49152 + 2048 * track and its rails (decodeRows rows {first
     * sector, last sector, shape type}) at 61440 + 1024 * track.
     */
    private static final int TRACK_DATA = 1879048192;
    private static final int MAP_DATA = 1879097344;
    private static final int RAIL_DATA = 1879109632;

    /**
     * Package 8: sprite sets of a PNG sheet, then at +1024 its modules (decodeShorts), at +2048
     * its frames (decodeQuadRows) and at +3072 its sequences (decodeRows).
     */
    private static final int CAR_SET = -2147483648;
    private static final int EFFECT_SET = -2147479552;
    private static final int SHADOW_SET = -2147475456;
    private static final int LABEL_SET = -2147471360;
    private static final int BANNER_SET = -2147467264;
    private static final int NITROUS_SET = -2147463168;
    private static final int BILLBOARD_SET = -2147459072;
    private static final int HUD_SET = -2147454976;
    /** One car sheet per colour, 1024 apart; the car set's own sheet slot is unused. */
    private static final int CAR_SHEETS = -2147450880;
    private static final int CAR_COLOURS = 6;
    /** Eleven MIDI effects, 64 apart. */
    private static final int SFX_DATA = -2147446784;

    /** Screen states of the race: loading, racing and the results panel. */
    private static final int LOADING = 204;
    private static final int RACING = 205;
    private static final int RESULTS = 206;

    /** The camera sits this far behind and above the player's car, so the car draws 1:1. */
    private static final int CAMERA_DISTANCE = 39936;
    private static final int CAMERA_LIFT = 10240;
    /** Road corners nearer than this depth are cut back to it. */
    private static final int NEAR_DEPTH = 4096;

    private static final int SKY_COLOUR = 0xFF78A8E0;
    private static final int GRASS_COLOUR = 0xFF3C8C3C;

    /**
     * One ARGB value per screen pixel, 240 wide by 320 high (240 × 320 = 76800). paint copies it
     * over the screen with drawRGB using a scan length of 240.
     */
    public static int[] pixels = new int[76800];
    public static int trackIndex;
    /**
     * The rules read it this way: 1 is the checkpoint time attack, 2 counts roses, 3 counts
     * barrier hits and 4 counts wrecks. Any other value grades by finishing place.
     */
    public static int raceMode;
    public static int careerEvent;
    /**
     * Holds LOADING, RACING or RESULTS. finish scores the race only while it is RACING, and
     * updateState treats RESULTS as waiting for a key.
     */
    public static int screenState;
    public static int carColour;
    public static int lapCount;
    public static int carIndex;
    public static int difficulty;
    public static int barrierHitLimit;
    /**
     * Row 0's second value is the time attack's starting seconds. Each later row is {sector,
     * seconds}, which recordSector adds when that sector is crossed.
     */
    public static short[][] checkpoints;
    /** Lap length of each track in tenths of a km (one sector is 4 m). */
    public static int[] lapLengths = { 22, 22, 23, 24, 30, 30 };
    public static Image[] backgroundImages;
    public static Image[] frameImages;
    public static String titleText;
    public static String bodyText;

    // Track
    public static int trackLength;
    /**
     * Node x and y. Node 0 stays at (0, 0), and loadTrack builds every later node from the one
     * before it.
     */
    public static int[][] trackPoints;
    /**
     * Degrees. wrapTurn and cameraAngle are both reduced modulo 360.
     */
    public static short[] headings;
    public static short[] trackHeights;
    /**
     * Full road width per node in 1024 units. Shifting left by 9 gives the half width in world
     * units that drawing and the barrier test use.
     */
    public static short[] trackWidths;
    /**
     * Added to each node's width to get the outer kerb strip. countBarrierHits also uses that
     * wider edge.
     */
    public static int shoulderWidth;
    public static int trackStart;
    /**
     * Signed turn from the last node's heading to node 0's, in the range -180..179. For example,
     * last 350 and first 10 gives (10 - 350 + 540) % 360 - 180 = 20.
     */
    public static int wrapTurn;
    public static int carryOffset;
    public static int lastFilled;
    public static boolean wrapped;
    /**
     * Indexed by track, with six slots like lapLengths; loadTrack fills only the current track's
     * slot.
     */
    public static int[][] driftZones = new int[6][];
    public static short[][] mapData;
    /**
     * Rows {first sector, last sector, shape}. paint draws only the rows that hold exactly three
     * values.
     */
    public static short[][] railSegments;

    // Camera
    public static int cameraX;
    public static int cameraY;
    public static int cameraHeight;
    /**
     * Kept in 0..359 by updateCameraView.
     */
    public static int cameraAngle;
    /**
     * Sector at draw distance 0; paint covers scanIndex through scanIndex + 24, wrapping at
     * trackLength.
     */
    public static int scanIndex;
    /**
     * Shift the projected centre and the horizon row; load resets both to 0.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;

    // Cars and rules
    public static RaceCar playerCar;
    public static int nitrousRamp;
    /**
     * Counts down once per update while positive. Reaching zero raises showBoostBanner exactly
     * once, and a value of 0 stays idle.
     */
    public static int bannerTimer;
    public static boolean raceStarted;
    /**
     * Milliseconds. Only the time attack sets it at load, and recordSector raises it.
     */
    public static int timeRemaining;
    public static boolean timeWarning;
    public static boolean lapWarned;
    public static boolean playerWon;
    /**
     * Resource ids, not sound handles; load step 25 fills them 64 apart from SFX_DATA.
     */
    public static int[] sfxIds = new int[11];

    // Sprite sets
    public static int[][] carPixels;
    public static int carWidth;
    public static short[][] carRegions;
    public static short[] carRegionY;
    public static short[][] carAnimSeq;
    public static int[] effectPixels;
    public static int effectWidth;
    public static short[][] effectRegions;
    public static short[] effectY;
    public static short[][] effectSeq;
    public static int[] shadowPixels;
    public static int shadowWidth;
    public static short[][] shadowRegions;
    public static short[] shadowY;
    public static short[][] shadowSeq;
    public static int[] labelPixels;
    public static int labelWidth;
    public static short[][] labelRegions;
    public static short[] labelY;
    public static int[] bannerPixels;
    public static int bannerWidth;
    public static short[][] bannerRegions;
    public static short[] bannerRegionY;
    public static short[][] bannerSequences;
    public static Image nitrousImage;
    public static short[][] nitrousRegions;
    public static short[] nitrousY;
    public static short[][] nitrousSeq;
    public static int[] billboardPixels;
    public static int billboardWidth;
    public static short[][] billboardRegions;
    public static short[] billboardY;
    public static short[][] billboardSeq;
    public static Image hudImage;
    public static short[][] hudRegions;
    public static short[] hudY;

    /**
     * Index 0 is the player's car; the time attack holds only that one.
     */
    static RaceCar[] cars;
    private static Billboard[] billboards;
    /** Vehicles to draw, by distance from scanIndex in sectors (0 nearest). */
    private static Vehicle[][] drawSlots = new Vehicle[25][8];
    /**
     * How many entries of each drawSlots row are in use, at most 8.
     */
    private static int[] slotCounts = new int[25];
    /**
     * The image most recently loaded by loadSheet. Each caller reads its width straight after,
     * before the next load replaces it.
     */
    private static Image sheet;
    /**
     * Number of cars that have been given their final place.
     */
    private static int finishedCount;
    /**
     * Player's progress at the previous update. It is the baseline for roses and the last-lap
     * banner, and it must be above 0 before the overtake banner can show.
     */
    private static int lastProgress;
    /**
     * Whether each side touched the edge at the previous update, so one continuous scrape counts
     * as a single hit.
     */
    private static boolean touchingLeft;
    private static boolean touchingRight;
    /**
     * Distinct cars knocked out in the wreck mode; addWreck ignores repeats.
     */
    private static Vector wrecked = new Vector();
    /**
     * 1 to 5, set by finish and shown on the results panel.
     */
    static int grade;

    public void updateState(int deltaMs)
    {
        // While loading, each call runs one load step instead of moving anything.
        if (Game.loading)
        {
            load();
            return;
        }
        if (Game.suspended)
        {
            // Paused: only the menu reads keys, so cars, timers and banners stay frozen.
            Game.gameScreen.handleKeys();
            return;
        }
        if (screenState == RESULTS)
        {
            // Any of these three latched keys leaves the results panel.
            if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768))
            {
                returnToMenus();
            }
            return;
        }
        // Either soft key pauses the race.
        if (KeyState.isLatched(2) || KeyState.isLatched(4))
        {
            // Sound is stopped before screen 150 becomes the current screen.
            SoundPlayer.reset();
            Game.gameScreen.setScreen(150);
            Game.suspended = true;
            return;
        }

        // Slot counts restart at zero each update, so the slots hold only what is added during
        // this update.
        for (int i = 0; i < 25; i++)
        {
            slotCounts[i] = 0;
        }
        // Cleared before the cars move, so it reflects only the current frame.
        playerCar.gearChanged = false;
        for (int i = 0; i < cars.length; i++)
        {
            cars[i].updateFrame(deltaMs);
        }
        // Each unordered pair is tested once; six cars make 15 tests.
        for (int i = 0; i < cars.length; i++)
        {
            for (int j = i + 1; j < cars.length; j++)
            {
                cars[i].collideWith(cars[j]);
            }
        }
        for (int i = 0; i < billboards.length; i++)
        {
            billboards[i].updateFrame(0);
        }
        // Ranking runs after movement and collisions, so places use this frame's progress.
        rankCars();
        countBarrierHits();

        // Roses are earned one per sector driven in a drift.
        if (playerCar.progress > lastProgress && Math.abs(playerCar.steerLevel) >= 4)
        {
            // Progress going from 100 to 102 with steerLevel at 4 or more adds 2 roses.
            playerCar.rosesEarned += playerCar.progress - lastProgress;
        }
        // Fires as the player steps onto the start of the final lap. For example, with trackLength
        // 550 and lapCount 3, progress reaches 1100 while lap is 2.
        if (playerCar.progress > lastProgress && playerCar.lap == lapCount - 1 && playerCar.progress % trackLength == 0)
        {
            RaceCar.showLastLapBanner = true;
        }
        lastProgress = playerCar.progress;
        if (bannerTimer > 0 && --bannerTimer == 0)
        {
            RaceCar.showBoostBanner = true;
        }
    }

    /**
     * One setup step per progress value while the loading panel shows; at 55 a key starts the race.
     */
    private static void load()
    {
        // Only multiples of 5 up to 35 do work; every other value just advances. The steps must
        // run in this order: loadTrack fills the widths that placeCars reads, and the map is built
        // before the rails reuse it.
        switch (Game.progress)
        {
            case 0:
                // The loading panel shows the track's tables from here until the race starts.
                Game.loadImages();
                screenState = LOADING;
                // The starting difficulty is the track index; AI cars add to it in placeCars.
                difficulty = trackIndex;
                // These RaceCar statics outlive a race and are cleared here so that nothing
                // carries over from the last one.
                RaceCar.engineCurve = null;
                RaceCar.gearCurve = null;
                RaceCar.aiTopSpeed = 0;
                RaceCar.showBoostBanner = false;
                RaceCar.showLastLapBanner = false;
                RaceCar.showOvertakeBanner = false;
                nitrousRamp = 0;
                bannerTimer = 0;
                timeWarning = false;
                lapWarned = false;
                playerWon = false;
                finishedCount = 0;
                touchingLeft = false;
                touchingRight = false;
                wrecked.removeAllElements();
                viewOffsetX = 0;
                viewOffsetY = 0;
                if (raceMode == 1)
                {
                    // Starting seconds, converted to milliseconds.
                    timeRemaining = checkpoints[0][1] * 1000;
                }
                break;
            case 5:
                loadTrack();
                break;
            case 10:
                mapData = SpriteRenderer.decodeRows(ResourceLoader.readResource(MAP_DATA + trackIndex * 2048));
                MapLoader.buildLayers();
                break;
            case 15:
                railSegments = SpriteRenderer.decodeRows(ResourceLoader.readResource(RAIL_DATA + trackIndex * 1024));
                RailDrawer.load();
                // Again, now that spanCounts holds the reach of the shapes that loaded.
                MapLoader.buildLayers();
                break;
            case 20:
                // The six colour sheets sit 1024 apart from CAR_SHEETS.
                carPixels = new int[CAR_COLOURS][];
                for (int i = 0; i < CAR_COLOURS; i++)
                {
                    carPixels[i] = loadSheet(CAR_SHEETS + i * 1024);
                }
                // Read now, because the next loadSheet call replaces sheet.
                carWidth = sheet.getWidth();
                carRegionY = SpriteRenderer.decodeShorts(ResourceLoader.readResource(CAR_SET + 1024));
                carRegions = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(CAR_SET + 2048));
                carAnimSeq = SpriteRenderer.decodeRows(ResourceLoader.readResource(CAR_SET + 3072));
                effectPixels = loadSheet(EFFECT_SET);
                effectWidth = sheet.getWidth();
                effectY = SpriteRenderer.decodeShorts(ResourceLoader.readResource(EFFECT_SET + 1024));
                effectRegions = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(EFFECT_SET + 2048));
                effectSeq = SpriteRenderer.decodeRows(ResourceLoader.readResource(EFFECT_SET + 3072));
                shadowPixels = loadSheet(SHADOW_SET);
                shadowWidth = sheet.getWidth();
                shadowY = SpriteRenderer.decodeShorts(ResourceLoader.readResource(SHADOW_SET + 1024));
                shadowRegions = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(SHADOW_SET + 2048));
                shadowSeq = SpriteRenderer.decodeRows(ResourceLoader.readResource(SHADOW_SET + 3072));
                labelPixels = loadSheet(LABEL_SET);
                labelWidth = sheet.getWidth();
                labelY = SpriteRenderer.decodeShorts(ResourceLoader.readResource(LABEL_SET + 1024));
                labelRegions = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(LABEL_SET + 2048));
                break;
            case 25:
                bannerPixels = loadSheet(BANNER_SET);
                bannerWidth = sheet.getWidth();
                bannerRegionY = SpriteRenderer.decodeShorts(ResourceLoader.readResource(BANNER_SET + 1024));
                bannerRegions = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(BANNER_SET + 2048));
                bannerSequences = SpriteRenderer.decodeRows(ResourceLoader.readResource(BANNER_SET + 3072));
                // Nitrous and HUD stay as Image objects rather than pixel arrays, so no width is
                // stored for them.
                nitrousImage = ResourceLoader.loadImageById(NITROUS_SET);
                nitrousY = SpriteRenderer.decodeShorts(ResourceLoader.readResource(NITROUS_SET + 1024));
                nitrousRegions = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(NITROUS_SET + 2048));
                nitrousSeq = SpriteRenderer.decodeRows(ResourceLoader.readResource(NITROUS_SET + 3072));
                billboardPixels = loadSheet(BILLBOARD_SET);
                billboardWidth = sheet.getWidth();
                billboardY = SpriteRenderer.decodeShorts(ResourceLoader.readResource(BILLBOARD_SET + 1024));
                billboardRegions = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(BILLBOARD_SET + 2048));
                billboardSeq = SpriteRenderer.decodeRows(ResourceLoader.readResource(BILLBOARD_SET + 3072));
                hudImage = ResourceLoader.loadImageById(HUD_SET);
                hudY = SpriteRenderer.decodeShorts(ResourceLoader.readResource(HUD_SET + 1024));
                hudRegions = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(HUD_SET + 2048));
                for (int i = 0; i < sfxIds.length; i++)
                {
                    // Effect 3, for example, is SFX_DATA + 192.
                    sfxIds[i] = SFX_DATA + i * 64;
                }
                break;
            case 30:
                placeCars();
                break;
            case 35:
                // One sector behind the player. Adding trackLength keeps the result non-negative:
                // sector 0 gives trackLength - 1.
                scanIndex = (playerCar.sectorIndex - 1 + trackLength) % trackLength;
                // Places the camera before the first frame is painted.
                updateCameraView();
                // Starts the baseline at the grid position, so the first update does not count all
                // starting progress as roses.
                lastProgress = playerCar.progress;
                RaceCar.clearMarks();
                Snow.reset();
                // Runs after every resource for the race has been read.
                ResourceLoader.clearCache();
                break;
        }
        // Steps 40 to 55 do nothing, which leaves the panel up for a while before a key is
        // accepted.
        if (Game.progress < 55)
        {
            Game.progress++;
        }
        else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768))
        {
            // Clearing loading hands control to the race updates. Sound index 2 + difficulty / 2
            // gives, for example, 4 on track 5.
            Game.loading = false;
            Game.releaseImages();
            screenState = RACING;
            SoundPlayer.playSound(2 + difficulty / 2, true);
        }
    }

    private static int[] loadSheet(int id)
    {
        // Stored in sheet so the caller can read its width; only the pixels are returned.
        sheet = ResourceLoader.loadImageById(id);
        return FixedMath.getPixels(sheet);
    }

    /**
     * Track entry: short length, start sector, shoulder width, then per sector the heading,
     * height and width shorts, then a count of drift layouts and the layout ints. Each node is one
     * 32768 step from the one before along its own heading.
     */
    private static void loadTrack()
    {
        try
        {
            // Each track's entry starts 8192 after the one before.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readResource(TRACK_DATA + trackIndex * 8192)));
            trackLength = in.readShort();
            trackStart = in.readShort();
            shoulderWidth = in.readShort();
            headings = new short[trackLength];
            trackHeights = new short[trackLength];
            trackWidths = new short[trackLength];
            trackPoints = new int[trackLength][2];
            for (int i = 0; i < trackLength; i++)
            {
                headings[i] = in.readShort();
                trackHeights[i] = in.readShort();
                trackWidths[i] = in.readShort();
                if (i > 0)
                {
                    // Heading 90 steps along +x by 32768. Heading 0 steps along y by the same
                    // amount, since cos(-90) is 0.
                    trackPoints[i][0] = trackPoints[i - 1][0] + (32768 * FixedMath.cos(headings[i] - 90) >> 10);
                    trackPoints[i][1] = trackPoints[i - 1][1] + (32768 * FixedMath.sin(headings[i] - 90) >> 10);
                }
            }
            // A short count followed by that many ints.
            driftZones[trackIndex] = new int[in.readShort()];
            for (int i = 0; i < driftZones[trackIndex].length; i++)
            {
                driftZones[trackIndex][i] = in.readInt();
            }
            in.close();
        }
        catch (Exception e)
        {
        }
        // Computed after the stream closes; the wrap fields are reset for the new track.
        wrapTurn = (headings[0] - headings[trackLength - 1] + 540) % 360 - 180;
        carryOffset = 0;
        lastFilled = -1;
        wrapped = false;
    }

    /**
     * The player starts on the right of sector trackStart + 2 with five AI cars on the grid ahead of it; the
     * checkpoint time attack (mode 1) is driven alone. Billboards stand every 40 sectors.
     */
    private static void placeCars()
    {
        // The time attack gets one car, every other mode six.
        cars = new RaceCar[raceMode == 1 ? 1 : 6];
        for (int i = 0; i < cars.length; i++)
        {
            RaceCar car = new RaceCar();
            cars[i] = car;
            if (i == 0)
            {
                playerCar = car;
                car.setDifficulty(difficulty);
                car.carType = carColour % CAR_COLOURS;
            }
            else
            {
                // AI difficulty rises by one per grid row and is capped at 6. With difficulty 2,
                // car 5 gets min(6, 2 + 2) = 4.
                car.setDifficulty(Math.min(6, difficulty + i / 2));
                // Colours shift by one per car, so six cars use each of the six colours once.
                car.carType = (carColour + i) % CAR_COLOURS;
            }
            car.label = "" + i;
            // Grid order sets the starting places: the player starts last (6 of 6) and car 5
            // first.
            car.racePosition = cars.length - i;
            // Two cars per row, with row i / 2 further up the track. Even indexes sit at +10240
            // across the road and odd ones at -10240.
            car.updateHeading(trackStart + 2 + i / 2, i % 2 == 0 ? 10240 : -10240, 0);
        }
        // One board every 40 sectors. A 550-sector track gets 13, standing at sectors 20, 60, and
        // so on up to 500.
        billboards = new Billboard[trackLength / 40];
        for (int i = 0; i < billboards.length; i++)
        {
            Billboard board = new Billboard();
            billboards[i] = board;
            board.animIndex = 5;
            // Half of road plus shoulder, plus 12, in 1024 units, on alternating sides. Width 20
            // and shoulder 4 give ((24 >> 1) + 12) << 10 = 24576.
            board.updateHeading(20 + i * 40, ((trackWidths[20 + i * 40] + shoulderWidth >> 1) + 12 << 10) * (i % 2 == 0 ? 1 : -1), 0);
        }
    }

    /**
     * Finished cars keep the place they finished in; the rest are ordered by progress and then by
     * how near they are to their next node.
     */
    private static void rankCars()
    {
        for (int i = 0; i < cars.length; i++)
        {
            // A car already placed has racePosition no more than finishedCount, so it is not
            // renumbered. A newly finished car still holds a place above that count.
            if (cars[i].finished && cars[i].racePosition > finishedCount)
            {
                cars[i].racePosition = ++finishedCount;
            }
        }
        for (int i = 0; i < cars.length; i++)
        {
            RaceCar car = cars[i];
            if (car.finished)
            {
                continue;
            }
            // One place is added for each unfinished car ahead. A tie in progress goes to the car
            // nearer its next node, and cars tied on both share a place.
            int place = finishedCount + 1;
            for (int j = 0; j < cars.length; j++)
            {
                if (j != i && !cars[j].finished && (cars[j].progress > car.progress || cars[j].progress == car.progress
                        && toNextNode(cars[j]) < toNextNode(car)))
                {
                    place++;
                }
            }
            // The banner shows only when the player's place improves after it has started moving.
            if (car == playerCar && place < car.racePosition && lastProgress > 0)
            {
                RaceCar.showOvertakeBanner = true;
            }
            car.racePosition = place;
        }
    }

    private static int toNextNode(RaceCar car)
    {
        // Distance to the next node measured along the car's target heading; smaller means nearer.
        return car.projectOntoHeading(trackPoints[car.nextSector][0], trackPoints[car.nextSector][1], car.targetAngle);
    }

    /**
     * A barrier contact is the player's side touching the shoulder edge; each new contact counts
     * once, the left side into leftHits and the right into rightHits.
     */
    private static void countBarrierHits()
    {
        // Half of road plus shoulder, less 1024. Width 20 and shoulder 4 give (24 << 9) - 1024 =
        // 11264.
        int edge = (trackWidths[playerCar.sectorIndex] + shoulderWidth << 9) - 1024;
        // The car's side is its centre offset plus or minus half its body width.
        boolean left = playerCar.laneOffset - (playerCar.bodyWidth >> 1) <= -edge;
        boolean right = playerCar.laneOffset + (playerCar.bodyWidth >> 1) >= edge;
        if (left && !touchingLeft)
        {
            playerCar.leftHits++;
        }
        if (right && !touchingRight)
        {
            playerCar.rightHits++;
        }
        touchingLeft = left;
        touchingRight = right;
    }

    /**
     * Called every frame once the player has retired; only the first call scores the race.
     */
    public void finish()
    {
        // Repeat calls return here, because the first one sets RESULTS.
        if (screenState != RACING)
        {
            return;
        }
        screenState = RESULTS;
        TextRenderer screen = Game.gameScreen;
        // Only the wreck mode needs a target: the wreck count needed for top grade.
        int target = raceMode == 4 ? GameTables2.delaySets[screen.boardType][screen.currentIndex][1] : 0;
        switch (raceMode)
        {
            case 1:
                grade = playerWon ? 5 : 1;
                break;
            case 2:
                // One reward table per group of three tracks. The loop runs downward, so the
                // lowest row whose threshold is met sets the grade. With 30 roses and thresholds
                // 40, 25, 10, row 1 wins and the grade is 4; meeting none leaves 1.
                short[][] rewards = GameTables2.rewardSets[trackIndex / 3];
                grade = 1;
                for (int i = rewards.length - 1; i >= 0; i--)
                {
                    if (playerCar.rosesEarned >= rewards[i][0])
                    {
                        grade = 5 - i;
                    }
                }
                break;
            case 3:
                // Limit 6 with 2 hits gives 5 - 6 / 6 = 4. No hits gives 5, and reaching the limit
                // drops the grade to 1.
                grade = playerCar.barrierHits < barrierHitLimit ? 5 - playerCar.barrierHits * 3 / barrierHitLimit : 1;
                break;
            case 4:
                grade = wrecked.size() >= target ? 5 : 1;
                break;
            default:
                // First place gives 5 and fourth gives 2; fifth and sixth both give 1.
                grade = Math.max(1, 6 - playerCar.racePosition);
                break;
        }
        // A career event records the grade and runs the unlocks. A grade of 2 or more pays the
        // event's value × 100, written into the save data at offset 8.
        if (careerEvent == 1)
        {
            screen.updateLevel(screen.boardType, screen.currentIndex, (byte) grade);
            screen.unlockCharacter(screen.boardType);
            screen.unlockCar(screen.boardType);
            screen.unlockSprint(screen.boardType);
            if (grade >= 2)
            {
                screen.cash += GameTables2.timingSets[screen.boardType][screen.currentIndex][3] * 100;
                TextRenderer.writeInt(screen.cash, TextRenderer.saveData, 8);
            }
        }
        else if (TextRenderer.bestRecords[trackIndex] == 0L || playerCar.elapsedTime < TextRenderer.bestRecords[trackIndex])
        {
            TextRenderer.bestRecords[trackIndex] = playerCar.elapsedTime;
        }
        // Saved in every case, after the scoring above.
        screen.save();
    }

    /**
     * A car knocked out in the wreck mode; each car counts once.
     */
    public void addWreck(RaceCar car)
    {
        if (!wrecked.contains(car))
        {
            wrecked.addElement(car);
        }
    }

    /**
     * Leaves the race the way the pause menu's exits do: a career event returns to its board
     * (208), a quick race to the main menu.
     */
    private void returnToMenus()
    {
        Game.suspended = false;
        // The race is unloaded before state 5 and screen 120 take over. pendingScreen is then set
        // to the screen to show once the loading from progress 15 ends.
        unloadRace();
        Game.setState(5);
        Game.gameScreen.setScreen(120);
        Game.startProgress(15);
        TextRenderer.pendingScreen = careerEvent == 1 ? 208 : 101;
    }

    /**
     * Drops every per-race reference, including the vehicles held in drawSlots, so they can be
     * collected. paint then returns early because playerCar is null.
     */
    public void unloadRace()
    {
        SoundPlayer.reset();
        for (int i = 0; i < 25; i++)
        {
            slotCounts[i] = 0;
        }
        cars = null;
        billboards = null;
        playerCar = null;
        mapData = null;
        railSegments = null;
        // Replaced with an empty array rather than null.
        GameTables.frameSets = new short[0][][];
        carPixels = null;
        effectPixels = null;
        shadowPixels = null;
        labelPixels = null;
        bannerPixels = null;
        billboardPixels = null;
        nitrousImage = null;
        hudImage = null;
        for (int i = 0; i < 25; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                drawSlots[i][j] = null;
            }
        }
    }

    public static void updateCameraView()
    {
        // Keeps the angle in 0..359; -30, for example, becomes 330.
        cameraAngle = (playerCar.angle % 360 + 360) % 360;
        // Puts the camera CAMERA_DISTANCE behind the car, against its facing direction.
        cameraX = playerCar.posX - (CAMERA_DISTANCE * FixedMath.sin(cameraAngle) >> 10);
        cameraY = playerCar.posY + (CAMERA_DISTANCE * FixedMath.cos(cameraAngle) >> 10);
        cameraHeight = playerCar.roadHeight + CAMERA_LIFT;
    }

    public static void addToDrawSlot(Vehicle vehicle, int slot)
    {
        // Anything farther than 24 sectors shares the farthest slot.
        if (slot > 24)
        {
            slot = 24;
        }
        // A slot that already holds 8 vehicles drops the new one.
        if (slotCounts[slot] < 8)
        {
            // Kept far to near, so a nearer vehicle in the same slot draws over a farther one.
            int i = slotCounts[slot]++;
            while (i > 0 && drawSlots[slot][i - 1].viewDepth < vehicle.viewDepth)
            {
                drawSlots[slot][i] = drawSlots[slot][i - 1];
                i--;
            }
            drawSlots[slot][i] = vehicle;
        }
    }

    public static int projectedSize(int size, int depth)
    {
        // At depth CAMERA_DISTANCE the size is unchanged; at twice that depth it halves. A depth
        // of 0 throws ArithmeticException.
        return size * CAMERA_DISTANCE / depth;
    }

    /**
     * Blends a colour toward the sky by distance: at the far end of the range it is half sky.
     */
    public static int shadeFor(int argb, int dist, int range)
    {
        // The mix runs 0 to 128 out of 256. dist 24 of range 25 gives 122, so red 200 blends to
        // 200 + ((120 - 200) * 122 >> 8) = 161.
        int mix = dist * 128 / range;
        int r = (argb >> 16 & 0xFF) + (((SKY_COLOUR >> 16 & 0xFF) - (argb >> 16 & 0xFF)) * mix >> 8);
        int g = (argb >> 8 & 0xFF) + (((SKY_COLOUR >> 8 & 0xFF) - (argb >> 8 & 0xFF)) * mix >> 8);
        int b = (argb & 0xFF) + (((SKY_COLOUR & 0xFF) - (argb & 0xFF)) * mix >> 8);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Sectors a roadside formation covers past its lead: a kind-3 lead is a RailDrawer shape and
     * reaches as far as that shape's own forward extent.
     */
    public static int spanLength(int kind, int type)
    {
        return kind == 3 ? RailDrawer.spanCounts[type] : 0;
    }

    public static void playSfx(int id)
    {
        SoundPlayer.playById(id, false);
    }

    /**
     * Checkpoint time attack: crossing a checkpoint sector (rows after the first) adds its seconds.
     */
    public static void recordSector(int sector)
    {
        for (int i = 1; i < checkpoints.length; i++)
        {
            // Each matching row adds its time, so duplicate rows for one sector add more than
            // once.
            if (checkpoints[i][0] == sector)
            {
                timeRemaining += checkpoints[i][1] * 1000;
            }
        }
    }

    public void paint(Graphics graphics)
    {
        // Nothing is drawn before placeCars has run or after unloadRace.
        if (playerCar == null)
        {
            return;
        }
        graphics.setColor(SKY_COLOUR);
        // The horizon is row 200 + viewOffsetY. Sky fills above it and grass fills the remaining
        // rows down to 320.
        FixedMath.fillRect(graphics, 0, 0, 240, 200 + viewOffsetY);
        graphics.setColor(GRASS_COLOUR);
        FixedMath.fillRect(graphics, 0, 200 + viewOffsetY, 240, 120 - viewOffsetY);

        // Far to near: the road piece of each sector, its roadside objects and rails, then the
        // vehicles placed in that slot.
        for (int d = 24; d >= 0; d--)
        {
            int sector = (scanIndex + d) % trackLength;
            int next = (sector + 1) % trackLength;
            // The wider kerb strip is drawn first and the road on top of it. Both alternate colour
            // by sector parity and fade by d.
            int half = trackWidths[sector] + shoulderWidth << 9;
            int nextHalf = trackWidths[next] + shoulderWidth << 9;
            graphics.setColor(shadeFor(sector % 2 == 0 ? 0xFFC83232 : 0xFFE6E6E6, d, 25));
            drawRoadPiece(graphics, sector, next, half, nextHalf);
            graphics.setColor(shadeFor(sector % 2 == 0 ? 0xFF646464 : 0xFF6E6E6E, d, 25));
            drawRoadPiece(graphics, sector, next, trackWidths[sector] << 9, trackWidths[next] << 9);
            // Every rail segment covering this sector is drawn on both sides of the road.
            for (int i = 0; i < railSegments.length; i++)
            {
                if (railSegments[i].length == 3 && sector >= railSegments[i][0] && sector <= railSegments[i][1])
                {
                    RailDrawer.draw(graphics, (byte) railSegments[i][2], 0, 0, 0, sector, false);
                    RailDrawer.draw(graphics, (byte) railSegments[i][2], 0, 0, 0, sector, true);
                }
            }
            short[][] objects = GameTables.frameSets[sector];
            for (int i = 0; i < objects.length; i++)
            {
                // Kind-3 objects are rail shapes. The magnitude of the side value gives their
                // offset in 1024 units, and a negative sign selects the other side.
                if (objects[i][0] == 3)
                {
                    RailDrawer.draw(graphics, (byte) objects[i][1], Math.abs(objects[i][2]) << 10, 0, 0, sector, objects[i][2] < 0);
                }
            }
            // d = 1 would map to slot 0 as well. It is skipped so that slot 0 draws once, at d =
            // 0, after the nearest road piece.
            if (d == 1)
            {
                continue;
            }
            int slot = d == 0 ? 0 : d - 1;
            for (int i = 0; i < slotCounts[slot]; i++)
            {
                // Each shadow is drawn before its vehicle, so the body covers it.
                drawSlots[slot][i].drawShadow(graphics);
                drawSlots[slot][i].drawSelf(graphics);
            }
        }
        graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, false);
        // Effects, snow, HUD, results and the pause menu follow in that order, each over the one
        // before.
        playerCar.drawSpeedEffects(graphics);
        if (trackIndex == 5)
        {
            Snow.render(graphics, 0);
        }
        drawHud(graphics);
        if (screenState == RESULTS)
        {
            drawResults(graphics);
        }
        if (Game.suspended)
        {
            TextRenderer.drawMenu(graphics);
        }
    }

    /**
     * Fills the strip between two nodes out to the given half widths, cutting the corners that lie
     * nearer than NEAR_DEPTH back to that depth.
     */
    private static void drawRoadPiece(Graphics graphics, int sector, int next, int half, int nextHalf)
    {
        int[] a = toCamera(sector, -half);
        int[] b = toCamera(sector, half);
        int[] c = toCamera(next, nextHalf);
        int[] e = toCamera(next, -nextHalf);
        // The left edge runs a–e and the right edge b–c. If either edge lies wholly nearer than
        // NEAR_DEPTH, the piece is skipped.
        if (!clip(a, e) || !clip(b, c))
        {
            return;
        }
        FixedMath.fillQuad(graphics, screenX(a), screenY(a), screenX(b), screenY(b), screenX(c), screenY(c), screenX(e), screenY(e));
    }

    /** Camera-space view x, depth and height of a point beside a node. */
    private static int[] toCamera(int node, int side)
    {
        int angle = headings[node];
        // The side offset goes along the heading itself, which is perpendicular to the heading -
        // 90 direction of travel used in loadTrack.
        int x = trackPoints[node][0] + (side * FixedMath.cos(angle) >> 10) - cameraX;
        // Y is flipped so that depth grows ahead of the camera.
        int y = cameraY - (trackPoints[node][1] + (side * FixedMath.sin(angle) >> 10));
        int[] point = new int[3];
        // Rotates by the camera angle: index 0 becomes view x and index 1 depth.
        point[0] = x * FixedMath.cos(cameraAngle) - y * FixedMath.sin(cameraAngle) >> 10;
        point[1] = x * FixedMath.sin(cameraAngle) + y * FixedMath.cos(cameraAngle) >> 10;
        point[2] = trackHeights[node] << 10;
        return point;
    }

    /** Moves the nearer end of an edge forward to NEAR_DEPTH; false when the whole edge is nearer. */
    private static boolean clip(int[] near, int[] far)
    {
        if (near[1] >= NEAR_DEPTH)
        {
            // If the near end is in front but the far end is not, the ends swap roles and the far
            // end is clipped instead.
            return far[1] >= NEAR_DEPTH || clip(far, near);
        }
        if (far[1] < NEAR_DEPTH)
        {
            return false;
        }
        // Only x (index 0) and height (index 2) are interpolated, as depth is set directly. With
        // near depth 2048 and far depth 6144, each moves halfway. The long product avoids int
        // overflow.
        for (int i = 0; i < 3; i += 2)
        {
            near[i] += (int) ((long) (far[i] - near[i]) * (NEAR_DEPTH - near[1]) / (far[1] - near[1]));
        }
        near[1] = NEAR_DEPTH;
        return true;
    }

    private static int screenX(int[] point)
    {
        // Focal length 200 about column 120. x 4096 at depth 8192 lands at column 220.
        return point[0] * 200 / point[1] + 120 + viewOffsetX;
    }

    private static int screenY(int[] point)
    {
        // Focal length 240, with the horizon at row 200. Points below camera height draw below it.
        return (cameraHeight - point[2]) * 240 / point[1] + 200 + viewOffsetY;
    }

    /**
     * Speed and gear, nitrous, lap of laps, race time, place and the mode's target.
     */
    private static void drawHud(Graphics graphics)
    {
        // Capped, so a finished race shows lapCount rather than one more.
        int lap = Math.min(playerCar.lap + 1, lapCount);
        TextRenderer.drawBorderedText(graphics, "LAP " + lap + "/" + lapCount, 4, 4, 0, 0xFFFFFF);
        TextRenderer.drawBorderedText(graphics, TextRenderer.formatTime(playerCar.elapsedTime), 4, 22, 0, 0xFFFFFF);
        TextRenderer.drawBorderedText(graphics, "POS " + playerCar.racePosition + "/" + cars.length, 160, 4, 0, 0xFFFFFF);
        String target = null;
        switch (raceMode)
        {
            case 1:
                target = "T " + TextRenderer.formatTime(Math.max(0, timeRemaining));
                break;
            case 2:
                target = "ROSES " + playerCar.rosesEarned + "/" + GameTables2.rewardSets[trackIndex / 3][0][0];
                break;
            case 3:
                target = "HITS " + (playerCar.leftHits + playerCar.rightHits) + "/" + barrierHitLimit;
                break;
            case 4:
                target = "WRECKS " + wrecked.size() + "/" + GameTables2.delaySets[Game.gameScreen.boardType][Game.gameScreen.currentIndex][1];
                break;
        }
        if (target != null)
        {
            TextRenderer.drawBorderedText(graphics, target, 120, 22, 0, 0xFFFF00);
        }
        TextRenderer.drawBorderedText(graphics, playerCar.displaySpeed + " KM/H  G" + (playerCar.gear + 1), 4, 298, 0, 0xFFFFFF);
        graphics.setColor(0x404040);
        graphics.fillRect(150, 302, 84, 10);
        graphics.setColor(0x00C0FF);
        // The bar fills 84 pixels in proportion to nitrous held; a capacity of 0 throws
        // ArithmeticException.
        graphics.fillRect(150, 302, 84 * playerCar.nitrousAmount / playerCar.nitrousCapacity, 10);
    }

    private static void drawResults(Graphics graphics)
    {
        graphics.setColor(0x202040);
        graphics.fillRect(30, 90, 180, 130);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(30, 90, 180, 130);
        // A null title or body is drawn as an empty string.
        TextRenderer.drawBorderedText(graphics, titleText == null ? "" : titleText, 40, 100, 0, 0xFFFF00);
        TextRenderer.drawBorderedText(graphics, "POS " + playerCar.racePosition + "/" + cars.length, 40, 125, 0, 0xFFFFFF);
        TextRenderer.drawBorderedText(graphics, TextRenderer.formatTime(playerCar.elapsedTime), 40, 145, 0, 0xFFFFFF);
        TextRenderer.drawBorderedText(graphics, "GRADE " + grade, 40, 165, 0, 0xFFFFFF);
        TextRenderer.drawBorderedText(graphics, bodyText == null ? "" : bodyText, 40, 195, 0, 0xFFFFFF);
    }
}
