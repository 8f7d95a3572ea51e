/*
 * Drives the game's race scene in the emulator through JUnit. Each test starts from the main menu,
 * which the @Before method restores, because the game's static state outlives tests and earlier
 * races. Races are set up either through the menus or through enterRace, which sets GameData's
 * statics directly. Both routes move the player three sectors before the start/finish line, so a
 * lap takes a few seconds of driving. Work that must run on the display's event thread goes
 * through callSerially. Failures from that thread are carried back in arrays and asserted once the
 * harness has synced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race scene (GameData, RaceCar) run in the emulator. Races start a few sectors before the
 * start/finish line, so one lap is a few seconds of driving: the car accelerates by itself.
 */
public class RaceTest {
    /**
     * Negative values are the key codes the emulator reports for the soft keys, directions and
     * select; FIVE is the character code of '5'.
     */
    private static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, FIVE = 53;

    @BeforeClass
    public static void boot() {
        // Record stores are wiped before the MIDlet starts, so saved settings from earlier runs
        // cannot change the boot path.
        MidletHarness.clearRecordStores();
        MidletHarness.start();
    }

    @AfterClass
    public static void stop() {
        MidletHarness.stop();
    }

    /** Every test starts on the main menu; the MIDlet's statics outlive restarts, so check them. */
    @Before
    public void toMainMenu() {
        // Up to 150 rounds, each handling one screen on the way back; the loop stops once the main
        // menu page (101) is showing in state 5 and nothing is loading.
        for (int tries = 0; tries < 150 && !(Game.state == 5 && TextRenderer.state == 101 && !Game.loading); tries++) {
            if (Game.state == 7) {
                Game.suspended = true; // the race stops moving before it is cleared
                // The condition never holds, so this just lets 200 ms pass for the game loop to
                // notice the suspension before the race is unloaded.
                MidletHarness.waitFor(() -> false, 200);
                Game.raceScene.unloadRace();
                Game.setState(5); // the way the pause menu leaves for the main menu
                Game.gameScreen.setScreen(120);
                Game.startProgress(15);
                TextRenderer.pendingScreen = 101;
                Game.suspended = false;
            } else if (Game.state == 5 && !Game.loading && TextRenderer.state != 120) {
                Game.gameScreen.setScreen(120);
                Game.startProgress(15);
                TextRenderer.pendingScreen = 101;
            } else if (Game.waitingForKey || Game.state == 4) {
                MidletHarness.press(FIVE); // the title or the resume prompt
            } else if (Game.state == 9) {
                MidletHarness.press(SOFT2); // sound off
            } else {
                // Splash, loading and panel transitions need no key, so the loop only waits for
                // them.
                MidletHarness.waitFor(() -> false, 200);
            }
        }
        // Fails here if 150 rounds were not enough to reach the menu.
        assertEquals(101, TextRenderer.state);
    }

    @Test
    public void quickRaceThroughTheMenus() {
        MidletHarness.press(SELECT); // main menu entry 0
        assertTrue(MidletHarness.waitFor(() -> TextRenderer.state == 102, 2000));
        MidletHarness.press(SELECT); // track 0
        assertTrue(MidletHarness.waitFor(() -> TextRenderer.state == 103, 2000));
        // Presses are repeated because an early select is ignored while the banner is still
        // moving; ten presses are the limit.
        for (int tries = 0; tries < 10 && Game.state != 7; tries++) {
            MidletHarness.press(SELECT); // the first car, once its banner has slid in
        }
        assertEquals(7, Game.state);
        assertEquals(0, GameData.raceMode);
        // Progress 55 with loading still set is the grid's prompt; the race waits there for
        // select.
        assertTrue(MidletHarness.waitFor(() -> Game.loading && Game.progress >= 55, 10000));
        assertEquals("a tree's shape reaches no sector ahead", 0, GameData.spanLength(3, 0));
        assertEquals("a rail's shape reaches one sector ahead", 1, GameData.spanLength(3, 2));

        MidletHarness.press(SELECT); // and nothing more: the AI cars race through the S-bend
        // Each of cars 1 to 5 has to pass progress 60 before their speeds are checked.
        assertTrue(MidletHarness.waitFor(() -> GameData.cars[1].progress > 60 && GameData.cars[2].progress > 60
                && GameData.cars[3].progress > 60 && GameData.cars[4].progress > 60 && GameData.cars[5].progress > 60, 15000));
        // The loop starts at 1, skipping the player at index 0, so each AI car must be over 50
        // km/h.
        for (int i = 1; i < GameData.cars.length; i++) {
            assertTrue("AI car " + i + " at " + GameData.cars[i].displaySpeed + " km/h", GameData.cars[i].displaySpeed > 50);
        }
        Game.suspended = true; // the race stands still while the player is moved to the line
        MidletHarness.waitFor(() -> false, 200);
        // moveToLine(1) puts the player at trackLength - 3 with one lap to go, while the race is
        // frozen.
        RaceCar player = moveToLine(1);
        Game.suspended = false;
        assertTrue(MidletHarness.waitFor(() -> player.progress > GameData.trackLength - 2, 5000));
        assertTrue("the lap counts when the car crosses sector 0", MidletHarness.waitFor(() -> player.lap == 1, 10000));
        // progress counts on across laps while sectorIndex wraps, so one lap in they differ by
        // exactly trackLength: with length L, progress L+2 pairs with sector 2.
        assertEquals(GameData.trackLength, player.progress - player.sectorIndex);
        finishAndLeave(5);
    }

    @Test
    public void timeAttackEndsWhenTheClockRunsOut() {
        RaceCar player = enterRace(1, 2);
        assertEquals("driven alone", 1, GameData.cars.length);
        // The starting clock is the second value of the first checkpoint entry, times 1000.
        assertEquals(GameTables2.checkpointSets[0][0][1] * 1000, GameData.timeRemaining);
        MidletHarness.press(SELECT);
        // 300 leaves well under the 3 s wait before the clock reaches zero.
        GameData.timeRemaining = 300;
        assertTrue(MidletHarness.waitFor(() -> player.finished, 3000));
        assertFalse(GameData.playerWon);
        finishAndLeave(1);
    }

    @Test
    public void checkpointAddsTime() {
        enterRace(1, 2);
        int before = GameData.timeRemaining;
        // Recording the sector of checkpoint entry 1 adds that entry's time, times 1000, to the
        // clock.
        GameData.recordSector(GameTables2.checkpointSets[0][1][0]);
        assertEquals(before + GameTables2.checkpointSets[0][1][1] * 1000, GameData.timeRemaining);
    }

    @Test
    public void fenceHitsEndTheRace() {
        RaceCar player = enterRace(3, 2);
        MidletHarness.press(SELECT);
        MidletHarness.hold(RIGHT, 2500); // into the right barrier
        // enterRace sets barrierHitLimit to 1, so one hit on either side is enough to end the
        // race.
        assertTrue(MidletHarness.waitFor(() -> player.rightHits + player.leftHits >= 1, 4000));
        assertTrue(MidletHarness.waitFor(() -> player.finished, 2000));
        finishAndLeave(1);
    }

    @Test
    public void rosesAndWrecksAreScoredAtTheLine() {
        RaceCar player = enterRace(2, 1);
        // Set before the start so the results panel scores them; grade 5 is expected.
        player.rosesEarned = 45;
        MidletHarness.press(SELECT);
        finishAndLeave(5);

        RaceCar wrecker = enterRace(4, 1);
        assertEquals("mode 4 starts with nitrous", 80, wrecker.nitrousAmount);
        Game.gameScreen.boardType = 2; // the target is this career event's
        Game.gameScreen.currentIndex = 2; // wreck 5 cars
        MidletHarness.press(SELECT);
        finishAndLeave(1);
    }

    @Test
    public void careerResultIsWrittenBack() {
        TextRenderer board = Game.gameScreen;
        board.boardType = 0;
        board.currentIndex = 0; // track 0, mode 0, reward 300
        // A fresh cell state array, as long as the track 0 grade row, so earlier tests leave no
        // marks.
        board.cellState = new byte[board.raceGrades[0].length];
        enterRace(0, 1);
        // Set after enterRace, which clears it, so the result goes back to the career board and
        // finishAndLeave expects page 208.
        GameData.careerEvent = 1;
        int cash = board.cash;
        MidletHarness.press(SELECT);
        finishAndLeave(5);
        assertEquals(5, board.raceGrades[0][0]);
        // The reward of 300 shows up as 30000 in cash.
        assertEquals(cash + 30000, board.cash);
    }

    @Test
    public void carsCollide() {
        RaceCar player = enterRace(0, 1);
        RaceCar other = GameData.cars[1];
        // The other car is laid out in the player's sector, 4096 to the side, so the two overlap.
        other.layoutAt(player.sectorIndex, player.laneOffset + 4096, 0);
        int gap = other.posX - player.posX;
        player.forwardSpeed = other.forwardSpeed = 27648;
        assertTrue(player.collideWith(other));
        assertTrue("pushed apart", Math.abs(other.posX - player.posX) > Math.abs(gap));
        // The push may change each speed, but by less than 4096 from the common 27648.
        assertTrue("keeps about the length of v + push: " + player.forwardSpeed, Math.abs(player.forwardSpeed - 27648) < 4096);
        assertTrue("keeps about the length of v + push: " + other.forwardSpeed, Math.abs(other.forwardSpeed - 27648) < 4096);
        // Ten times as far apart (40960), the cars must not touch.
        other.layoutAt(player.sectorIndex, player.laneOffset + 40960, 0);
        assertFalse(player.collideWith(other));
    }

    @Test
    public void pauseFreezesAndResumes() {
        RaceCar player = enterRace(0, 1);
        MidletHarness.press(SELECT);
        assertTrue(MidletHarness.waitFor(() -> player.elapsedTime > 500, 3000));
        MidletHarness.press(SOFT1);
        assertTrue(Game.suspended);
        long frozen = player.elapsedTime;
        MidletHarness.press(UP); // the menu still moves while the race is frozen
        MidletHarness.press(DOWN);
        // The menu keys moved the selection, yet the race clock did not advance.
        assertEquals(frozen, player.elapsedTime);
        MidletHarness.press(SELECT); // entry 0: resume
        assertFalse(Game.suspended);
        assertTrue(MidletHarness.waitFor(() -> player.elapsedTime > frozen, 2000));
    }

    @Test
    public void roadsideDrawingSkipsWhatIsBehindAndDrawsTheRest() throws Exception {
        enterRace(0, 1); // the camera 4 sectors before the line, the start of the track ahead
        Game.suspended = true;
        // Assertions on the display thread would not reach JUnit, so a throwable and the three
        // results are carried out in arrays and checked after sync.
        Object[] failure = new Object[1];
        boolean[] drawn = new boolean[3];
        GameEngine.display.callSerially(() -> {
            try {
                Graphics g = Image.createImage(240, 320).getGraphics();
                Billboard board = new Billboard();
                board.updateHeading(20, 0, 0);
                board.viewDepth = 1024; // depth clamped: behind the camera, 21 sectors ahead by the wrap
                board.drawSelf(g);
                // frameIndex stays 0 when the billboard is not drawn.
                drawn[0] = board.frameIndex != 0;

                // Shape 20's colour, vertex and primitive tables are swapped through reflection;
                // the finally block puts the originals back so later drawing uses the real shape.
                int[][] shapeColours = (int[][]) railField("shapeColours");
                short[][][] vertices = (short[][][]) railField("shapeVertices"), shapes = (short[][][]) railField("shapePrimitives");
                int[] colours = shapeColours[20];
                short[][] points = vertices[20], primitives = shapes[20];
                try { // a triangle outline, and a point a sector behind segment 0
                    shapeColours[20] = new int[] {0xFFFF0000};
                    vertices[20] = new short[][] {{-8, 0, 0}, {8, 0, 0}, {0, 0, 8}, {0, -40, 0}};
                    shapes[20] = new short[][] {{3, 0, 0, 1, 2}};
                    // The pixel buffer is copied first, so any change made by the draw call shows
                    // up as a difference.
                    int[] before = GameData.pixels.clone();
                    RailDrawer.draw(g, (byte) 20, 0, 0, 0, 0, false);
                    drawn[1] = !java.util.Arrays.equals(before, GameData.pixels);
                } finally {
                    shapeColours[20] = colours;
                    vertices[20] = points;
                    shapes[20] = primitives;
                }

                int[] red = new int[4];
                java.util.Arrays.fill(red, 0xFFFF0000);
                // Index 100 * 240 + 100 is column 100 of row 100 in the 240-wide buffer; it is
                // cleared so only this blit can turn it red.
                GameData.pixels[100 * 240 + 100] = 0;
                SpriteRenderer.blitScaledPixels(red, 2, new short[] {0, 0, -1000, 0, 0, 0, 100, 100}, new short[] {0, 0, 2, 2}, 0, 0, 0, false, 1024, 1024, 255);
                drawn[2] = GameData.pixels[100 * 240 + 100] == 0xFFFF0000;

                Image sheet = Image.createImage(10, 10); // a mirrored module stretched to 204x120
                // No result is recorded; the call passes if it throws nothing.
                SpriteRenderer.drawScaledRgbRegions(g, sheet, new short[] {0, 8, 0, 0}, new short[] {0, 0, 10, 10}, 0, 0, 0, false, 1, 1);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        MidletHarness.sync();
        Game.suspended = false;
        assertEquals(null, failure[0]);
        assertFalse("a clamped billboard in the wrap window is not drawn", drawn[0]);
        assertTrue("a triangle outline is drawn", drawn[1]);
        assertTrue("a module off the screen does not stop the next", drawn[2]);
    }

    @Test
    public void trackGeometryAngleAlphaAndHeldKeys() {
        enterRace(0, 1);
        // Angles wrap by 360: -720 is two turns back to 0, and -810 + 1080 = 270.
        assertEquals(FixedMath.sin(0), FixedMath.sin(-720));
        assertEquals(FixedMath.cos(270), FixedMath.cos(-810));
        // An opaque alpha scaled by 60 gives 0x99, which is 153, or 255 * 60 / 100, and the colour
        // bits are unchanged.
        assertEquals(0x99102030, FixedMath.scaleAlpha(new int[] {0, 0xFF102030}, (byte) 60)[1]);

        Game.suspended = true;
        MidletHarness.waitFor(() -> false, 200);
        RaceCar car = GameData.cars[1];
        int sector = 0;
        while (GameData.headings[(sector + GameData.trackLength - 1) % GameData.trackLength] % 90 == 0) sector++;
        car.layoutAt(sector, 0, 0);
        int x = car.posX, y = car.posY;
        car.layoutAt(sector, 0, 8192);
        long sideX = car.posX - x, sideY = car.posY - y;
        car.layoutAt(sector, 8192, 0);
        // Dot product of the displacement made by the second argument with the one made by the
        // third; near zero means they are perpendicular.
        long across = (car.posX - x) * sideX + (car.posY - y) * sideY;
        Game.suspended = false;
        // With both offsets 8192, the limit 8192² / 50 lets their directions differ from a right
        // angle by only about 2% in cosine.
        assertTrue("the side offset is at right angles: " + across, Math.abs(across) < 8192L * 8192 / 50);

        KeyState.setKey('4', true);
        KeyState.setKey('6', true);
        KeyState.setKey('6', false);
        // 16384 is the mask these assertions tie to '4' and 65536 the one tied to '6'; releasing 6
        // must not clear 4.
        assertTrue("4 is still held", KeyState.isHeld(16384));
        assertFalse(KeyState.isHeld(65536));
        // KeyState is static, so 4 is released or the next test would see it held.
        KeyState.setKey('4', false);
    }

    private static Object railField(String name) throws ReflectiveOperationException {
        Field f = RailDrawer.class.getDeclaredField(name);
        f.setAccessible(true);
        // The fields are static, so no instance is passed to get.
        return f.get(null);
    }

    /** Sets up a race the way the menus' enterMode does, on track 0, and waits for its grid. */
    private static RaceCar enterRace(int mode, int laps) {
        GameData.trackIndex = 0;
        GameData.carIndex = 0;
        GameData.carColour = 0;
        GameData.careerEvent = 0;
        GameData.raceMode = mode;
        GameData.lapCount = laps;
        GameData.checkpoints = GameTables2.checkpointSets[0];
        // One barrier hit ends the race; fenceHitsEndTheRace relies on this.
        GameData.barrierHitLimit = 1;
        Game.loadImages();
        Game.setState(7);
        GameData.screenState = 204;
        Game.startProgress(55);
        // The grid is reached once loading reports progress 55.
        return waitForGrid(laps);
    }

    /** Waits for the loading panel's prompt, then moves the player to 3 sectors before the line. */
    private static RaceCar waitForGrid(int laps) {
        assertTrue(MidletHarness.waitFor(() -> Game.loading && Game.progress >= 55, 10000));
        return moveToLine(laps);
    }

    private static RaceCar moveToLine(int laps) {
        // Set again because the menu route picks its own lap count before the player is moved.
        GameData.lapCount = laps;
        RaceCar player = GameData.playerCar;
        player.updateHeading(GameData.trackLength - 3, 0, 0);
        // The camera scan starts one sector behind the player, and updateCameraView rebuilds the
        // view from it.
        GameData.scanIndex = GameData.trackLength - 4;
        GameData.updateCameraView();
        return player;
    }

    /** Waits for the results panel, checks the grade, then leaves for the menus. */
    private static void finishAndLeave(int grade) {
        // Screen state 206 is the results panel, which may take up to 15 s to appear.
        assertTrue(MidletHarness.waitFor(() -> GameData.screenState == 206, 15000));
        assertEquals(grade, GameData.grade);
        MidletHarness.press(SELECT);
        assertEquals(5, Game.state);
        // A career result returns to page 208, and any other race to the main menu page 101.
        int page = GameData.careerEvent == 1 ? 208 : 101;
        assertTrue(MidletHarness.waitFor(() -> TextRenderer.state == page, 5000));
    }
}
