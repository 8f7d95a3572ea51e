import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The MIDlet starts in MicroEmulator and a user reaches the main menu by keys. */
public class StartTest {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_5 = '5';

    /** Starts the game and answers the sound prompt and the title as a user does. */
    static void startToMainMenu() {
        MidletHarness.start();
        assertTrue("sound prompt", MidletHarness.waitFor(() -> Game.state == 9, 10000));
        MidletHarness.press(SOFT_RIGHT); // sound off
        assertTrue("title after splash and loading", MidletHarness.waitFor(() -> Game.state == 4, 20000));
        MidletHarness.press(KEY_5);
        assertTrue("main menu", MidletHarness.waitFor(() -> Game.state == 5 && TextRenderer.state == 101, 5000));
    }

    @AfterClass
    public static void stop() {
        MidletHarness.stop();
    }

    @Test
    public void startsToTheMainMenu() {
        startToMainMenu();
        assertEquals(0, Game.gameScreen.flags[0]); // the sound prompt's answer
    }
}
