import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Career entry, hub and garage, event boards and route map, saved progress. */
public class CareerTest {
    static final int SOFT_RIGHT = -7, KEY_5 = '5', DOWN = -2, LEFT = -3, RIGHT = -4;
    /** saveData 15 + carSaveData 4x5 + stageTable 6x11 + 4 + 30 + 48 + bestRecords 6x8 + 144 + 6. */
    static final int RECORD_LENGTH = 381;

    @BeforeClass
    public static void clear() {
        MidletHarness.stop();
        MidletHarness.clearRecordStores();
        MidletHarness.start(); // loads the game's classes, which restart() resets
        assertTrue(MidletHarness.waitFor(() -> Game.state == 9 || Game.state == 5, 20000)); // boot images loaded
    }

    @AfterClass
    public static void stop() {
        MidletHarness.stop();
    }

    static TextRenderer gs() { return Game.gameScreen; }

    /** Reads a private field of the menu object (its progress tables are private). */
    static Object get(String name) {
        try {
            Field f = TextRenderer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(gs());
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static void key(int code, int screen) {
        MidletHarness.press(code);
        assertTrue("screen " + screen + " after key " + code + ", at " + TextRenderer.state,
                MidletHarness.waitFor(() -> TextRenderer.state == screen, 3000));
    }

    static byte[] record() {
        try {
            RecordStore store = RecordStore.openRecordStore("race", false);
            try { return store.getRecord(1); } finally { store.closeRecordStore(); }
        } catch (Exception e) { return null; }
    }

    static int recordInt(int offset) {
        byte[] r = record();
        return (r[offset] & 255) << 24 | (r[offset + 1] & 255) << 16 | (r[offset + 2] & 255) << 8 | r[offset + 3] & 255;
    }

    static void set(String name, Object value) {
        try {
            Field f = TextRenderer.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(gs(), value);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * Restarts the MIDlet to the main menu. The menu object and its statics outlive a restart in
     * one JVM, so they are first put back to what a new process holds: boot state, first menu
     * entry, no progress loaded, default tables.
     */
    static void restart() throws Exception {
        MidletHarness.stop();
        Game.state = 0;
        gs().setScreen(101);
        set("hasSavedGame", false);
        Method defaults = TextRenderer.class.getDeclaredMethod("restoreBackup");
        defaults.setAccessible(true);
        defaults.invoke(gs());
        StartTest.startToMainMenu();
    }

    /** Fresh record stores, a started MIDlet and a new career on the hub 202. */
    static void newCareer() throws Exception {
        MidletHarness.stop();
        MidletHarness.clearRecordStores();
        restart();
        MidletHarness.press(DOWN);
        key(KEY_5, 201);
        key(KEY_5, 202);
    }

    /** Car picker: slides to the next car and waits until the banners stop. */
    static void nextCar() {
        MidletHarness.press(RIGHT);
        assertTrue(MidletHarness.waitFor(() -> !(Boolean) get("busy"), 3000));
    }

    @Test
    public void careerEntryStartsNewGameThenContinuesOrResets() throws Exception {
        newCareer();
        assertEquals(RECORD_LENGTH, record().length);
        assertEquals(50000, recordInt(8)); // default tables: starting cash
        key(SOFT_RIGHT, 101);
        restart(); // saved progress is read at the start
        MidletHarness.press(DOWN);
        key(KEY_5, 200);
        key(KEY_5, 202); // continue
        key(SOFT_RIGHT, 101);
        key(KEY_5, 200);
        MidletHarness.press(DOWN);
        key(KEY_5, 200); // reset armed, not done
        assertTrue((Boolean) get("confirmPending"));
        assertNotNull(record());
        MidletHarness.press(DOWN);
        key(KEY_5, 201); // second confirm: progress deleted, new game list
        assertNull(record());
        MidletHarness.press(RIGHT);
        key(KEY_5, 202);
        assertEquals(1, record()[0]); // the chosen entry is saved
    }

    @Test
    public void garageBuysWithCashAndRefusesTooLittleOrLocked() throws Exception {
        newCareer();
        MidletHarness.press(LEFT); // hub entry 4: garage
        key(KEY_5, 206);
        MidletHarness.press(RIGHT); // item 1
        MidletHarness.press(KEY_5); // browse its parts
        MidletHarness.press(DOWN);
        assertFalse("stats preview the part", java.util.Arrays.equals(gs().shownStats, (short[]) get("installedStats")));
        MidletHarness.press(KEY_5);
        assertTrue("buy dialog", (Boolean) get("active"));
        MidletHarness.press(DOWN);
        MidletHarness.press(KEY_5);
        assertEquals(50000 - LevelTables.partPrices[0][0], gs().cash);
        assertEquals(gs().cash, recordInt(8));
        assertEquals(1, gs().installedParts[0][1]);
        assertArrayEquals("installed stats", gs().shownStats, (short[]) get("installedStats"));
        MidletHarness.press(SOFT_RIGHT);
        MidletHarness.press(RIGHT); // item 2, its second part costs more than the cash left
        MidletHarness.press(KEY_5);
        MidletHarness.press(DOWN);
        MidletHarness.press(KEY_5);
        assertTrue("not enough cash", (Boolean) get("messageShown"));
        MidletHarness.press(SOFT_RIGHT);
        MidletHarness.press(DOWN); // its third part needs the second first
        MidletHarness.press(KEY_5);
        assertFalse((Boolean) get("active"));
        assertEquals(0, gs().installedParts[0][2]);
        MidletHarness.press(SOFT_RIGHT);
        key(SOFT_RIGHT, 202);
        MidletHarness.press(LEFT);
        MidletHarness.press(LEFT);
        MidletHarness.press(LEFT);
        MidletHarness.press(LEFT); // entry 0: car picker
        key(KEY_5, 207);
        nextCar(); // car 1 costs more than the cash
        MidletHarness.press(KEY_5);
        assertTrue("not enough cash", (Boolean) get("messageShown"));
        MidletHarness.press(SOFT_RIGHT);
        nextCar(); // car 2 is locked
        MidletHarness.press(KEY_5);
        assertFalse((Boolean) get("active"));
        assertFalse((Boolean) get("messageShown"));
        assertEquals(35000, recordInt(8));
    }

    @Test
    public void boardsAndRouteMapOpenOnlyUnlockedEventsAndAnimateNewLinks() throws Exception {
        newCareer();
        MidletHarness.press(RIGHT); // hub entry 1: event boards
        key(KEY_5, 204);
        MidletHarness.press(RIGHT); // board 1 is locked
        key(KEY_5, 204);
        MidletHarness.press(LEFT);
        key(KEY_5, 208);
        MidletHarness.press(RIGHT); // event 2 is linked from event 1 but still locked
        key(KEY_5, 208);
        assertEquals(1, gs().currentIndex);
        MidletHarness.press(LEFT);
        // A race won on event 1 (as the race end reports it) opens event 2: the link grows on the map.
        gs().currentIndex = 0;
        gs().updateLevel(0, 0, (byte) 3);
        assertEquals(1, ((Number) get("phase")).intValue());
        assertTrue("animation ends", MidletHarness.waitFor(() -> ((Number) get("phase")).intValue() == 0, 5000));
        assertArrayEquals(new byte[] {3, 1, 0, 0}, gs().cellState);
        MidletHarness.press(RIGHT);
        MidletHarness.press(KEY_5);
        assertTrue("race", MidletHarness.waitFor(() -> Game.state == 7, 3000));
        assertEquals(1, GameData.careerEvent);
        assertEquals(GameTables2.timingSets[0][1][0], GameData.trackIndex);
        assertEquals(GameTables2.timingSets[0][1][2], GameData.lapCount);
    }

    @Test
    public void progressSurvivesRestartAndOnlyARecordOfTheRightLengthIsRead() throws Exception {
        newCareer();
        MidletHarness.press(LEFT);
        key(KEY_5, 206);
        MidletHarness.press(KEY_5); // item 0: colour
        MidletHarness.press(RIGHT);
        MidletHarness.press(KEY_5); // chosen and saved
        key(SOFT_RIGHT, 202);
        // Results as a race end writes them: grade, unlock, cash, best record, bonus score.
        gs().raceGrades[0][0] = 4;
        gs().unlockByScore(3);
        gs().cash = 181234;
        TextRenderer.writeInt(gs().cash, TextRenderer.saveData, 8);
        TextRenderer.bestRecords[2] = 83210;
        TextRenderer.writeShort((short) 77, TextRenderer.saveData, 12);
        ((byte[][][]) get("ownedParts"))[0][3][1] = 1; // a part owned
        ((byte[]) get("openTracks"))[1] = 1; // a quick race track opened
        MidletHarness.press(RIGHT); // hub entry 0: car picker
        key(KEY_5, 207);
        nextCar();
        MidletHarness.press(KEY_5); // buy car 1 for 120000
        MidletHarness.press(DOWN);
        MidletHarness.press(KEY_5);
        MidletHarness.press(KEY_5); // drive it
        assertEquals(202, TextRenderer.state);
        byte[] saved = record();
        assertEquals(RECORD_LENGTH, saved.length);

        restart();
        assertEquals(61234, gs().cash);
        assertEquals(1, TextRenderer.saveData[2]);
        assertEquals(2, ((byte[][]) get("stageTable"))[1][1]);
        assertEquals(1, gs().installedParts[0][0]);
        assertEquals(4, gs().raceGrades[0][0]);
        assertEquals(1, gs().raceGrades[1][0]);
        assertEquals(1, ((byte[]) get("boardStatus"))[1]);
        assertEquals(83210, TextRenderer.bestRecords[2]);
        assertEquals(77, gs().bonusScore);
        assertEquals(1, ((byte[][][]) get("ownedParts"))[0][3][1]);
        gs().save();
        assertArrayEquals("every table read back", saved, record());

        byte[] longer = new byte[saved.length + 1];
        System.arraycopy(saved, 0, longer, 0, saved.length);
        TextRenderer.writeInt(999999, longer, 8);
        MidletHarness.stop();
        RecordStore store = RecordStore.openRecordStore("race", false);
        store.setRecord(1, longer, 0, longer.length);
        store.closeRecordStore();
        restart();
        assertEquals(50000, gs().cash); // not unpacked
        assertEquals(RECORD_LENGTH, record().length); // written again at its own length
        assertEquals(50000, recordInt(8));
    }
}
