import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Form;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Settings, help and about, bonus screens, cheats, more games and exit, hide
 * and rotation, sound and vibration, played by keys from the main menu.
 */
public class MenusTest {
    static final int SOFT_RIGHT = -7, FIRE = -5, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = '5';

    @AfterClass
    public static void stop() {
        MidletHarness.stop();
    }

    /** Every test starts on main menu entry 0. The MIDlet's statics outlive a restart, so check them. */
    @Before
    public void toMainMenu() {
        if (!MidletHarness.isRunning()) MidletHarness.start();
        for (int tries = 0; tries < 150 && !(Game.state == 5 && TextRenderer.state == 101 && !Game.loading); tries++) {
            if (Game.waitingForKey || Game.state == 4) {
                MidletHarness.press(FIVE);
            } else if (Game.state == 9) {
                MidletHarness.press(SOFT_RIGHT); // sound off
            } else if (Game.state == 7) { // leave as a finished race does, between two paints
                GameEngine.display.callSerially(() -> {
                    Game.suspended = false;
                    Game.raceScene.unloadRace();
                    Game.setState(5);
                    Game.gameScreen.setScreen(120); // reloads the menu images
                    Game.startProgress(15);
                    TextRenderer.pendingScreen = 101;
                });
                MidletHarness.sync();
            } else if (Game.state == 5 && !Game.loading) {
                Game.gameScreen.setScreen(101);
            } else {
                MidletHarness.waitFor(() -> false, 200);
            }
        }
        Game.gameScreen.setScreen(101);
        MidletHarness.sync();
        assertEquals(101, TextRenderer.state);
    }

    @Test
    public void settingsToggleSoundAndVibrationAndKeepThem() {
        TextRenderer menus = Game.gameScreen;
        byte sound = menus.flags[0], vibration = menus.flags[1];
        open(3, 107);
        BufferedImage before = MidletHarness.screen();
        MidletHarness.press(RIGHT);
        assertEquals(1 - sound, menus.flags[0]);
        assertEquals(menus.flags[0] == 1, SoundPlayer.enabled);
        assertFalse("the new value is shown", Arrays.equals(pixels(before), pixels(MidletHarness.screen())));
        MidletHarness.press(DOWN);
        MidletHarness.press(LEFT);
        assertEquals(1 - vibration, menus.flags[1]);
        assertEquals(menus.flags[1] == 1, SoundPlayer.vibrationEnabled);
        MidletHarness.press(SOFT_RIGHT);
        MidletHarness.press(FIRE); // the cursor came back to entry 3
        assertEquals(107, TextRenderer.state);
        assertArrayEquals(new byte[] {(byte) (1 - sound), (byte) (1 - vibration)}, menus.flags);
        assertEquals(menus.flags[0] == 1, SoundPlayer.enabled);
        MidletHarness.press(RIGHT);
        MidletHarness.press(DOWN);
        MidletHarness.press(RIGHT);
        assertArrayEquals(new byte[] {sound, vibration}, menus.flags);
    }

    @Test
    public void helpTopicsAndAboutWithTheVersion() {
        open(4, 105);
        assertArrayEquals(TextRenderer.wrapText(TextRenderer.helpTopics[0][1], 110), lines());
        MidletHarness.press(LEFT); // wraps to the last topic
        int last = TextRenderer.helpTopics.length - 1;
        assertEquals(last, field(null, "selectedRow"));
        assertArrayEquals(TextRenderer.wrapText(TextRenderer.helpTopics[last][1], 110), lines());
        MidletHarness.press(SOFT_RIGHT);
        assertEquals(4, field(null, "selectedRow"));
        MidletHarness.press(DOWN);
        MidletHarness.press(FIRE);
        assertEquals(106, TextRenderer.state);
        String version = GameEngine.midlet.getAppProperty("MIDlet-Version");
        assertNotNull("race.jad gives the version", version);
        String about = String.join("\n", lines());
        assertTrue(about, about.contains("Version:" + version) && !about.contains("#Ver#"));
        int page = (int) field(null, "linesPerPage"), lineHeight = (int) field(null, "textLineHeight") + 6;
        assertTrue("the page ends above the bottom label", 50 + page * lineHeight <= GameEngine.screenHeight - 60);
        for (int i = 0; i <= Math.max(0, lines().length - page); i++) MidletHarness.press(DOWN);
        assertEquals("scrolled to the last page", Math.max(0, lines().length - page), field(null, "scrollIndex"));
        MidletHarness.press(SOFT_RIGHT);
        assertEquals(101, TextRenderer.state);
    }

    @Test
    public void bonusDrawTransferAndList() {
        TextRenderer menus = Game.gameScreen;
        byte[] save = TextRenderer.saveData.clone(), car0 = TextRenderer.carSaveData[0].clone();
        short points = menus.bonusScore;
        try {
            TextRenderer.saveData[14] = 1; // the bonus is open
            TextRenderer.carSaveData[0][1] = 1; // character 0 can be found
            menus.bonusScore = 40;
            menus.setScreen(202); // the career hub
            MidletHarness.press(RIGHT);
            MidletHarness.press(RIGHT);
            MidletHarness.press(FIRE);
            assertEquals(300, TextRenderer.state);
            MidletHarness.press(FIRE);
            assertEquals(301, TextRenderer.state);
            for (char digit : GameTables2.codeStrings[0].toCharArray()) MidletHarness.press(digit);
            MidletHarness.press(FIRE); // the wait, then character 0 slides in
            assertTrue(MidletHarness.waitFor(() -> (byte) field(menus, "animStep") == 2, 6000));
            MidletHarness.press(FIRE);
            assertEquals(300, TextRenderer.state);
            assertEquals(2, TextRenderer.carSaveData[0][1]);
            assertEquals(0, TextRenderer.saveData[3]);

            MidletHarness.press(DOWN);
            MidletHarness.press(FIRE);
            assertEquals(302, TextRenderer.state);
            MidletHarness.hold(FIRE, 1500); // points flow into character 0's progress
            assertEquals(0, menus.bonusScore);
            assertEquals(40, TextRenderer.carSaveData[0][3] << 8 | TextRenderer.carSaveData[0][4] & 0xFF);
            MidletHarness.press(SOFT_RIGHT);
            MidletHarness.press(DOWN);
            MidletHarness.press(FIRE);
            assertEquals(303, TextRenderer.state);
            MidletHarness.press(SOFT_RIGHT);
            assertEquals(300, TextRenderer.state);
        } finally {
            System.arraycopy(save, 0, TextRenderer.saveData, 0, save.length);
            System.arraycopy(car0, 0, TextRenderer.carSaveData[0], 0, car0.length);
            menus.bonusScore = points;
            menus.save();
        }
    }

    @Test
    public void traceModeShowsFpsAndCheatCodeAddsCash() {
        TextRenderer menus = Game.gameScreen;
        for (int key : new int[] {'1', '3', '7', '9', '*'}) MidletHarness.press(key);
        assertTrue(DebugOverlay.traceEnabled);
        MidletHarness.press('*');
        assertTrue(DebugOverlay.showFps);
        int cash = menus.cash;
        // Typed digits are dropped every 3 s: start a code right after that.
        assertTrue(MidletHarness.waitFor(() -> System.currentTimeMillis() - menus.timers[9] < 150, 4000));
        for (char digit : "110".toCharArray()) MidletHarness.press(digit);
        assertEquals(cash + 500000, menus.cash);
        byte[] saved = RecordReader.readRecord("race");
        assertEquals(menus.cash, (saved[8] & 0xFF) << 24 | (saved[9] & 0xFF) << 16 | (saved[10] & 0xFF) << 8 | saved[11] & 0xFF);
        for (int key : new int[] {'1', '3', '7', '9', '*'}) MidletHarness.press(key); // * also hides the fps
        assertFalse(DebugOverlay.traceEnabled || DebugOverlay.showFps);
    }

    @Test
    public void moreGamesAndExitEndTheMidlet() {
        open(6, 400);
        MidletHarness.press(FIRE);
        assertEquals(401, TextRenderer.state);
        MidletHarness.press(FIRE);
        assertTrue(MidletHarness.waitFor(() -> !MidletHarness.isRunning(), 3000));
        assertEquals("http://games.example", GameEngine.exitUrl);

        GameEngine.exitUrl = null;
        toMainMenu(); // restarts the MIDlet
        MidletHarness.press(DOWN);
        MidletHarness.press(DOWN);
        MidletHarness.press(FIRE);
        assertTrue(MidletHarness.waitFor(() -> !MidletHarness.isRunning(), 3000));
        assertEquals("http://games.example", GameEngine.exitUrl);
    }

    @Test
    public void hideStopsTheMusicAndInARaceWaitsForFive() {
        sound(1);
        try {
            assertTrue(MidletHarness.waitFor(() -> SoundPlayer.playing, 2000));
            hide();
            assertFalse(SoundPlayer.playing);
            show();
            assertTrue("the menu music comes back", MidletHarness.waitFor(() -> SoundPlayer.playing, 2000));

            MidletHarness.press(FIRE); // quick race, first track, first car
            MidletHarness.press(FIRE);
            MidletHarness.press(FIRE);
            assertTrue(MidletHarness.waitFor(() -> Game.loading && Game.progress >= 55, 10000));
            assertFalse("hides in the menus do not pause the race", Game.suspended);
            MidletHarness.press(FIRE);
            assertTrue(MidletHarness.waitFor(() -> GameData.screenState == 205, 2000));
            hide();
            show();
            assertTrue(Game.waitingForKey);
            MidletHarness.press(FIRE);
            assertTrue("only 5 continues", Game.waitingForKey);
            MidletHarness.press(FIVE);
            assertFalse(Game.waitingForKey);
            assertTrue(Game.suspended);
            assertEquals("the pause menu", 150, TextRenderer.state);
        } finally {
            sound(0);
        }
    }

    @Test
    public void landscapeShowsCreditsAndPortraitResumes() {
        try {
            MidletHarness.resize(320, 240);
            assertTrue(GameEngine.inLandscape);
            BufferedImage credits = MidletHarness.screen();
            assertEquals("black, not the menu", 0, credits.getRGB(120, 160) & 0xFFFFFF);
            assertNotEquals("the credits' first line", 0, credits.getRGB(130, 105) & 0xFFFFFF);
            assertTrue("the loop ends", MidletHarness.waitFor(() -> field(GameEngine.class, "loopOwner") == null, 1000));
            MidletHarness.press(DOWN);
            assertEquals("paused", 0, field(null, "selectedRow"));
        } finally {
            MidletHarness.resize(240, 320);
        }
        assertFalse(GameEngine.inLandscape);
        assertTrue("the key waiting is read on resume", MidletHarness.waitFor(() -> (int) field(null, "selectedRow") == 1, 2000));
    }

    @Test
    public void musicFollowsTheSoundSettingAndVibrationItsOwn() {
        TextRenderer menus = Game.gameScreen;
        byte vibration = menus.flags[1];
        try {
            open(3, 107);
            if (menus.flags[0] == 1) MidletHarness.press(RIGHT);
            MidletHarness.press(SOFT_RIGHT);
            assertFalse("silent while off", MidletHarness.waitFor(() -> SoundPlayer.playing, 1500));
            MidletHarness.press(FIRE);
            MidletHarness.press(RIGHT);
            MidletHarness.press(SOFT_RIGHT);
            assertTrue("menu music while on", MidletHarness.waitFor(() -> SoundPlayer.playing, 2000));

            MidletHarness.press(FIRE);
            MidletHarness.press(DOWN);
            if (menus.flags[1] == 1) MidletHarness.press(RIGHT);
            long last = (long) field(SoundPlayer.class, "lastVibrateTime");
            SoundPlayer.vibrate(); // as a collision does
            assertEquals("no vibration while off", last, field(SoundPlayer.class, "lastVibrateTime"));
            MidletHarness.press(RIGHT); // turning it on vibrates once
            assertTrue((long) field(SoundPlayer.class, "lastVibrateTime") > last);
        } finally {
            sound(0);
            menus.flags[1] = vibration;
            SoundPlayer.vibrationEnabled = vibration == 1;
        }
    }

    /** Moves the main menu cursor down to the entry and opens it. */
    private static void open(int entry, int screen) {
        for (int i = 0; i < entry; i++) MidletHarness.press(DOWN);
        MidletHarness.press(FIRE);
        assertEquals(screen, TextRenderer.state);
    }

    /** The sound flag and the player's switch, as the settings leave them. */
    private static void sound(int on) {
        Game.gameScreen.flags[0] = (byte) on;
        SoundPlayer.enabled = on == 1;
    }

    private static void hide() {
        GameEngine.display.setCurrent(new Form("call"));
        assertTrue(MidletHarness.waitFor(() -> (boolean) field(GameEngine.class, "paused"), 2000));
    }

    private static void show() {
        GameEngine.display.setCurrent(GameEngine.canvas);
        assertTrue(MidletHarness.waitFor(() -> !(boolean) field(GameEngine.class, "paused"), 2000));
    }

    private static String[] lines() {
        assertTrue(MidletHarness.waitFor(() -> field(Game.gameScreen, "wrappedLines") != null, 1000));
        return (String[]) field(Game.gameScreen, "wrappedLines");
    }

    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** A private field of TextRenderer (owner an instance or null), or a static one of another class. */
    private static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : TextRenderer.class;
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
