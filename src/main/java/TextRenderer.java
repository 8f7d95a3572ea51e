/*
 * Holds the shared state behind the game's menus, text, images and save tables. A static
 * initializer sets the default menu strings, save tables and speed values. The constructor loads
 * the shared background and glyph charset, calls loadFonts, and then snapshots the starting
 * save tables. Most images, strings and tables are static, so every instance reads and writes the
 * same copies. The backup arrays filled by initTables are separate copies, so later edits to the
 * live tables do not change them.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class TextRenderer {
	/**
	 * Title menu entries for state 101. Each is right-aligned at 20 pixels per character, one row
	 * every 30 pixels starting at y 50.
	 */
	/**
	 * Static, so every instance sees the same array.
	 */
	private static String[] menuItems;
	// Blink counter of the title menu, cycles from 1 to 26.
	/**
	 * Blink and dot counter. drawSlots advances it once per frame on the slot that has the cursor,
	 * and it wraps from 10 back to 0, so it stays in 0..10.
	 */
	private static int stage;
	private String[] labels;
	/**
	 * The option box in drawOptionMenu is (charSpacing + 2) bold-font character widths wide.
	 */
	private static short charSpacing;
	private String[] choices;
	/**
	 * Starts at -1, which is outside every array index, so it cannot address an entry until code
	 * assigns it.
	 */
	/**
	 * -1 means no dialog choice is highlighted yet. The dialog block moves it to 0 on the first
	 * forward press or to the last choice on the first backward press. State 207 buys only when it
	 * equals 1.
	 */
	/**
	 * Starts at -1, but setOptions and clearOptions both reset it to 0.
	 */
	private byte selectedIndex = -1;
	/**
	 * Option toggles edited in state 107 and indexed by selectedRow. Any nonzero entry is
	 * treated as on, so a press stores 0 into it, while a 0 entry gets 1.
	 */
	/**
	 * Flipped per selected row on screen 151 through setOptionValue, so only indices 0 and 1 are
	 * touched; drawMenu shows the values held in Game.gameScreen.flags.
	 */
	/**
	 * Option toggles read by setOptionValue: index 0 is sound and index 1 is vibration, with 1
	 * meaning on.
	 */
	/**
	 * On/off value per option row. State 107 shows onText when an entry equals 1 and offText for
	 * any other value, so its length must cover optionNames.
	 */
	byte[] flags = { 1, 1 };
	// Option toggles shown on screen 151
	/**
	 * When true, the option menu is painted after the screen, on top of it.
	 */
	private boolean active;
	/**
	 * The screen entered when loading in state 120 finishes.
	 */
	public static int pendingScreen;
	/**
	 * Copied into selectedRow when loading in state 120 finishes.
	 */
	public static int pendingRow;
	/**
	 * Copied into selectedSubIndex when loading in state 120 finishes.
	 */
	public static int pendingSubIndex;
	/**
	 * The selected banner's width is used to centre the slot bar in states 103 and 207.
	 */
	private Image[] bannerImages;
	/**
	 * Millisecond timestamps indexed by slot; markPressTime stores one and checkCooldown compares
	 * against it.
	 */
	// level text sprite
	public long[] timers = new long[10];
	/**
	 * Current screen id that updateInput switches on. Handlers move between ids by calling
	 * setScreen, and state 202 rereads it right after a possible setScreen(207).
	 */
	/**
	 * Screens 150 to 156 are handled here; for any other value handleKeys does nothing and
	 * drawMenu paints only the background panel.
	 */
	/**
	 * Screen code chosen in renderState; an unknown value paints nothing but the overlays.
	 */
	public static int state;
	/**
	 * Main row cursor shared by every screen. Each transition resets it because its valid range
	 * differs per screen: 0..5 in 102, 0..1 in 200, 0..3 in 204, and so on.
	 */
	// Current menu screen ID
	/**
	 * Shared by every screen. Each handler wraps it into that screen's range: 0 to list length
	 * minus 1 on the pause menu and 0 to 1 on the confirmations. drawMenu highlights the row equal
	 * to it.
	 */
	/**
	 * Main cursor, reused by every screen: the menu row, the garage item row, the car index while
	 * banners slide, or the row on the route map.
	 */
	/**
	 * Highlighted entry shared by most screens and used directly as an array index, with no bounds
	 * check in this method.
	 */
	private static int selectedRow;
	/**
	 * Column or sub-option cursor, paired with selectedRow. It is reset on most screen entries.
	 */
	// Current menu selection
	/**
	 * Second cursor: the option within a garage item, or the column on the route map.
	 */
	/**
	 * Third index into GameTables2.routeMapSets on screen 208, after boardType and selectedRow.
	 */
	private static int selectedSubIndex;

	// bitmap font sheet
	private static Image background;
	// characters available in the bitmap font sheet, in sheet order
	private static String glyphCharset;
	private static Image[] buttonImages;
	// characters available in the icon sheet, in sheet order
	private static String iconCharset;
	private Image previewImage = null;
	// car thumbnail
	private Image cursorIcon;
	private Image boardStripImage = null;
	private Image backgroundImage;
	// arrow image indicator
	public Image animationImage;
	private Image bottomBarImage;
	private Image crashImage;
	private Image footerImage;
	private Image[] iconImages;
	private static short[] mapTileCodes;
	/**
	 * Frame table for the sprite that runs along a growing link. The row is chosen by
	 * frameOrder[0][sharedFrame], so successive frames cycle through the indices listed in frameOrder[0].
	 */
	private static short[][] frameSprites;
	private static short[][] frameOrder;
	private static Image gridImage;
	private String[] buttonLabels = null;
	/**
	 * First index into routeMapSets, timingSets, delaySets and raceGrades on screen 208; only
	 * values 0 to 3 also draw the board there.
	 */
	/**
	 * Layout index used only by the animation pass. It picks the neighbour table
	 * GameTables2.routeSets[boardType], makes vertical links use codes 9 and 3 when it is 2, and selects
	 * the raceGrades row copied at the end. The static passes use the layoutIndex argument instead.
	 */
	public int boardType = 0;
	public int currentIndex = 0;
	/**
	 * Used in handleCursorKeys as the number of garage item rows that left and right navigation
	 * wraps around.
	 */
	private static int itemRowCount;
	/**
	 * Passed to loadCarSlotValues when the workshop confirmation is accepted; nothing shown changes it
	 * from 0.
	 */
	/**
	 * Row of previewCrops used to crop the preview on screen 206; on screen 207 an extra marker
	 * sprite is drawn when it equals selectedRow.
	 */
	private int currentCarIndex = 0;
	/**
	 * Number of rows reachable in state 205; selectedRow is clamped to 0..difficulty-1 there.
	 */
	private static int statusTabCount;
	short[] aniFrames = null;
	short[][] aniFrameSets = null;
	Image cursorImage = null;
	/**
	 * Groups of four shorts per region, indexed by a laneLayouts entry times 4.
	 */
	private short[] lanePositions = null;
	private short[][] laneLayouts = null;
	private Image iconImage = null;
	Image bgImage;
	/**
	 * Overlay sprite for element states 2 to 5. overlayImage is the image, frameRegions the frame table and frameIndices
	 * the code passed along to SpriteRenderer.drawRegions.
	 */
	short[] frameIndices = null;
	short[][] speedLayouts = null;
	short[][] frameRegions = null;
	Image overlayImage = null;
	/**
	 * Cash in whole units. Prices in state 207 are counted in units of 10000, so a cost of 3 needs
	 * cash of at least 30000 and removes exactly 30000. After a purchase it is written into
	 * saveData at byte offset 8.
	 */
	/**
	 * Stored at offset 8 of saveData through writeInt.
	 */
	int cash;
	/**
	 * Stored at offset 4 of saveData.
	 */
	int energyAmount;
	/**
	 * Pool drained into progress while the confirm key is held in state 302. It never goes below 0
	 * after a step and is stored as a short at saveData offset 12.
	 */
	/**
	 * Stored at offset 12 of saveData.
	 */
	short bonusScore;
	/**
	 * Per-index amount filled in state 302 and stored as a short at offset 3 of
	 * carSaveData[index]. Reaching the table target starts the animating phase.
	 */
	/**
	 * One short per car, taken from offset 3 of the matching carSaveData row; carSaveData needs at
	 * least as many rows as this array has entries.
	 */
	/**
	 * Four countdown slots; updateProgress decrements one and stores it as a short at offset 3 of
	 * that slot's carSaveData row.
	 */
	/**
	 * Per-character progress value for drawProgressBar, indexed by character id 0 to 3.
	 */
	private short[] progress = new short[4];
	/**
	 * Chooses what main-menu entry 1 does: true leads to the continue or reset screen 200, false
	 * to the fresh selection list 201.
	 */
	private boolean hasSavedGame = false;
	/**
	 * Persisted bytes with fixed offsets used here: [0] the choice made in 201, [1] the value
	 * passed to unlockByScore, [2] the current car index, [3] the foundCharacter claimed in 301, 8 for
	 * cash and 12 for bonusScore.
	 */
	/**
	 * Header block of the save. loadSaveData and restoreBackup read energy as an int at offset 4,
	 * cash as an int at 8 and the bonus score as a short at 12; restoreBackup also copies byte 2
	 * into currentCarIndex.
	 */
	/**
	 * Screen 205 reads three slots. Slot 0 is an entry drawn in a frame. Slot 1 is a career id
	 * used as careerId - 1, so it must be at least 1. Slot 3 is a character id, or -1 for none.
	 */
	public static byte[] saveData;
	/**
	 * Per-entry save rows. Index 1 is set to 2 when claimed in state 301, index 2 is read as a
	 * level 0..3 in state 302, and offset 3 receives progress.
	 */
	/**
	 * Treated as rectangular: its saved size is computed as row count times the length of row 0,
	 * so all rows must be the same length.
	 */
	/**
	 * One row per character; element 2 is a level from 0 to 3. Level 3 draws a full progress bar
	 * and is mapped to column 2 of zoneSets.
	 */
	public static byte[][] carSaveData;
	private static Image[] characterImages;
	private Image helpImage;
	private int[] availableCharacters;
	/**
	 * Six rows of eleven bytes whose first column counts 0 to 5. initTables sizes every backup row
	 * from row 0, so all rows must keep the same length.
	 */
	private byte[][] stageTable = { { 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	/**
	 * Only the first of the four entries starts at 1. initTables copies this array into
	 * backupRank.
	 */
	/**
	 * Per-board availability checked in state 204; only entries greater than 0 can be opened, so
	 * initially only board 0 can be.
	 */
	/**
	 * One flag per board, where 1 means available. The code handlers in checkCheatCode set it.
	 */
	/**
	 * Screen 204 shows the confirm label only when the selected entry here is positive.
	 */
	/**
	 * Availability per group: 0 locked, 1 opened by unlockByScore, 2 once every grade in that
	 * group's row is 5 (set in updateLevel).
	 */
	private byte[] boardStatus = { 1, 0, 0, 0 };
	/**
	 * The rows have lengths 4, 6, 8 and 12. Because the table is ragged, initTables sizes each
	 * backup row from its own source row.
	 */
	/**
	 * Template counts per board type, with rows of 4, 6, 8 and 12 cells. Entering 208 copies the
	 * chosen row into cellState, and 208 opens an item only when its count here is positive.
	 */
	/**
	 * Jagged rows of 4, 6, 8 and 12 bytes, so this block takes 30 bytes in the record; its size is
	 * summed row by row rather than multiplied.
	 */
	/**
	 * One grade array per board, of lengths 4, 6, 8 and 12, indexed by selectedRow on screen
	 * 204.
	 */
	/**
	 * One row per boardType, indexed on screen 208 by the 0-based timing index; a positive count
	 * shows the confirm label.
	 */
	/**
	 * One row per layout, with lengths 4, 6, 8 and 12. When an animation finishes, the row for
	 * boardType is copied over the first cellState.length entries, so cellState must be no longer
	 * than that row.
	 */
	/**
	 * Rows have 4, 6, 8 and 12 entries; drawDifficultyStars walks the row chosen by
	 * selectedSubIndex and turns each value into one slot sprite.
	 */
	/**
	 * One row per group, with 4, 6, 8 and 12 entries, so rows differ in length. A value is a grade:
	 * 0 locked, 1 open, up to 5 for the best result.
	 */
	public byte[][] raceGrades = { { 1, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	/**
	 * One count per event slot. A slot counts as open only when its count is above zero
	 * (isTrackOpen, buildSlotMessages).
	 */
	/**
	 * On screen 102, a positive count draws the item icon and badge with drawRegions; otherwise
	 * they go through drawSpriteSet.
	 */
	/**
	 * Entries 1 to 5 start at 0 and are set to 1 only by unlockSprint.
	 */
	private byte[] openTracks = { 1, 0, 0, 0, 0, 0 };
	/**
	 * Each entry takes 8 bytes in the record; restoreBackup replaces the array with six zeroed
	 * entries.
	 */
	/**
	 * Screen 102 shows the record icon when the selected value is positive; screen 208 formats it
	 * with formatTime.
	 */
	public static long[] bestRecords;
	/**
	 * ownedParts below uses the same 6 by 8 dimensions, with three bytes per cell.
	 */
	/**
	 * Per-car bytes. Entry [car][0] is used as the starting sub-option when entering states 206
	 * and 207.
	 */
	/**
	 * 6 by 8, so 48 bytes in the record, read row by row.
	 */
	/**
	 * For each of six cars, the option index currently chosen for each of eight items. It seeds
	 * selectedSubIndex when an item row is entered.
	 */
	/**
	 * Installed level per row (up to six) and slot column; the loops read only columns 1 to 7, and
	 * 0 means nothing installed. Slot 2's value indexes LevelTables.pairSets directly, while the
	 * other slots subtract one first.
	 */
	public byte[][] installedParts = new byte[6][8];
	/**
	 * 6 by 8 by 3, so 144 bytes in the record, read in 48 chunks of 3.
	 */
	/**
	 * For each car and item, three ownership bytes. A zero at an option's position makes
	 * confirming that option open the purchase dialog.
	 */
	/**
	 * Per-cell flags set to 1 by choosePart, indexed [row][col][level] with three levels.
	 */
	/**
	 * Flags indexed [page][row][slot], with page from currentCarIndex, row from selectedRow and
	 * slot 0..2. A 0 makes the option after that slot show a price, and makes the top line show
	 * errorText when that option is selected.
	 */
	private byte[][][] ownedParts = new byte[6][8][3];
	private boolean editing = false;
	/**
	 * These five backup fields stay null until initTables runs from the constructor. They then
	 * hold copies of saveData, carSaveData, stageTable, boardStatus and raceGrades.
	 */
	/**
	 * Sources for restoreBackup; each must be non-null and at least as long as the live array or
	 * row it is copied into.
	 */
	private byte[] backupHeader = null;
	private byte[][] backupBlocks = null;
	private byte[][] backupRows = null;
	private byte[] backupRank = null;
	private byte[][] backupRankRows = null;
	public static String acceptLabel;
	public static String cancelLabel;
	public static String confirmLabel;
	private static String backLabel;
	public static String settingsText;
	private static String continueText;
	public static String careerText;
	public static String backText;
	public static String nextText;
	private static String backLabel2;
	private static String loadText;
	public static String lapsLabel;
	public static String pressKeyPrompt;
	private static String[] optionNames;
	private static String resetQuestion;
	public static String menuText;
	public static String buttonText;
	public static String[][] helpTopics;
	private static String pageText;
	private static String pauseTitle;
	private static String resumeLabel;
	private static String restartLabel;
	private static String restartQuestion;
	private static String optionsLabel;
	private static String helpLabel;
	private static String mainMenuLabel;
	private static String mainMenuQuestion;
	private static String quitQuestion;
	private static String soundLabel;
	private static String vibrationLabel;
	private static String onText;
	private static String offText;
	private static String errorText;
	public static String playerLevelLabel;
	public static String cashLabel;
	static String distanceLabel;
	private static String requiredLevelLabel;
	public static String trackLabel;
	public static String bestTimeLabel;
	private static String firstStatName;
	private static String secondStatName;
	private static String thirdStatName;
	private static String fourthStatName;
	private static String firstStatUnit;
	private static String secondStatUnit;
	private static String thirdStatUnit;
	private static String fourthStatUnit;
	public static String[] soundNames;
	public static String[] imageNames;
	public static String[] fileNames;
	public static String[] stageTitles;
	private String[][] colorNames;
	private int[][] colorValues;
	private String[] tabNames = null;
	private String[] pauseLabels = null;
	private String[] workshopPauseLabels = null;
	/**
	 * Null until drawMenu first paints screen 150 and points the Game.gameScreen copy at
	 * pauseLabels or workshopPauseLabels; handleKeys reads that copy's length for wrapping.
	 */
	private String[] shownPauseLabels = null;
	private String[] extraLabels = null;
	// Entries of the current menu
	private static Image cursorImage2;
	private String pricePrefix;
	private String priceSuffix;
	private String notBoughtText;
	private String noCashText;
	private static short[] menuRegionCoords;
	private static short[][] menuRegionRects;
	private static Image hitImage;
	private static short[] iconCoords;
	private static short[][] iconRects;
	/**
	 * Rows of icon indexes played as frame animations on screen 102. Rows 0 and 1 drive the left
	 * and right arrows; centerRow picks the row for the centre slot.
	 */
	private static short[][] iconSequences;
	private static Image itemImage;
	static short[] angles;
	static short[][] angleLayouts;
	static Image badgeSheet;
	private static short[] titleFrameCoords;
	private static short[][] titleFrameRows;
	private static Image titleFrameImage;
	private short[] effectCodes;
	/**
	 * Frames of spriteSheet used for tiles. Frame 25 is drawn for state 0 and for targets revealed by the
	 * animation, frame 24 for states 1 to 5, frame 27 behind the selected element and frame 26 at
	 * its corner offset 17, 17.
	 */
	private short[][] effectRows;
	private short[][] depthLayouts;
	private Image spriteSheet;
	Image headerTileImage;
	private int alpha;
	private int frameStep;
	private String[][] descriptions = null;
	/**
	 * Holds each of the values 0 to 4 exactly once, matching the five entries of modeNames.
	 */
	/**
	 * Maps a menu position (selectedRow) to the row index used in effectRows, depthLayouts and
	 * the mode list.
	 */
	private byte[] modeOrder = { 0, 2, 1, 3, 4 };
	private String[] trackDescriptions = null;
	private String[] eventHints;
	private String eventTitle;
	private String eventSubtitle;
	private String doneText;
	private String eventNoteTwo;
	private String eventFooter;
	private String[] descriptions2;
	private String[] titles;
	private String[] notes;
	/**
	 * Six raw resources kept as undecoded bytes.
	 */
	private byte[][] imageData = null;
	/**
	 * Five groups holding 4, 5, 5, 4 and 0 raw resources; the last group is empty, so loops over
	 * it do nothing.
	 */
	private byte[][][] indexCube = null;
	/**
	 * Only the row count is read here: it bounds how far the slide in state 207 can move, with
	 * rows 0..5.
	 */
	/**
	 * Each row is x, y, width and height of a region in previewImage. Screen 206 crops that region
	 * and centres it both ways inside a 100-pixel band.
	 */
	// source regions of the car previews: x, y, width, height
	public int[][] previewCrops = { { 0, 115, 115, 64 }, { 78, 55, 109, 54 }, { 95, 183, 103, 53 },
			{ 78, 55, 105, 54 }, { 88, 51, 113, 61 }, { 78, 55, 104, 52 } };
	private static short[] headerTitleCoords;
	private static short[][] headerTitleRows;
	private static Image headerTitleImage;
	private static Image pauseCursorImage;
	private short[] animSlots;
	private short[][] animFrameRows;
	private short[][] animSequences;
	private Image animSheet;
	/**
	 * The last two rows are empty arrays rather than null, so reading their length gives 0 without
	 * a null check.
	 */
	/**
	 * Per-slot option lists whose lengths bound selectedSubIndex in state 103. The last two rows
	 * are empty, which the wrap logic there clamps to 0.
	 */
	/**
	 * Option list per car, whose length bounds item 0's option cycling. Cars 4 and 5 have empty
	 * lists, so handleCursorKeys refuses to edit item 0 for them.
	 */
	/**
	 * Per-page lists of animFrameRows indices drawn as the tab-0 icon row; the panel only reads the
	 * first four pages, and the last two are empty.
	 */
	// sprite frames of the side menu entries, per screen
	private byte[][] optionIcons = { { 5, 6, 7, 8, 9 }, { 9, 8, 5, 10, 12, 11 }, { 7, 11, 5, 12, 9, 8 },
			{ 13, 14, 16, 15, 7 }, new byte[0], new byte[0] };
	/**
	 * Working copy of the selected raceGrades row, made fresh on each entry to 208 so changes
	 * to it leave the template untouched.
	 */
	/**
	 * Per-element state, indexed by element number minus one. Any value above 0 removes that
	 * element from the animation's target list.
	 */
	public byte[] cellState;
	/**
	 * Next write position in buffer. It returns to 0 when the code is checked or when time runs
	 * out.
	 */
	static byte codeIndex;
	static byte[] buffer;
	/**
	 * Entries 8 through 14 are the strings compared with the typed code in checkCheatCode.
	 */
	static String[] cheatCodes;
	/**
	 * Expected key sequence, compared one latched key at a time in state 101.
	 */
	private static int[] cheatKeys;
	private static int cheatKeyIndex;
	/**
	 * Index found by findItemIndex in state 301. It selects the character image and is written to
	 * saveData[3] when claimed.
	 */
	/**
	 * Indexes characterImages, titles and descriptions2 in step 2 of drawStateScreen, so it must
	 * be a valid index into all three.
	 */
	private byte foundCharacter = 0;
	private String[] barMessages = null;
	/**
	 * Set when progress reaches its target in state 302. While set, every key in that screen is
	 * ignored except release handling.
	 */
	private boolean animating = false;
	private boolean isReady = false;
	/**
	 * True between a confirm press that started a transfer in 302 and the key's release. Held
	 * frames move points only while it is set.
	 */
	private boolean dragging = false;
	/**
	 * Points moved per held frame in state 302. The latched press sets it to 1, and each held
	 * frame ends by setting it to 3.
	 */
	private byte transferStep = 1;
	/**
	 * In state 207, holds the amount read from colorValues that cash must also cover before the
	 * buy dialog opens.
	 */
	private int pendingPrice = 0;
	/**
	 * True while a message is shown. All screen handling is skipped until it is cleared.
	 */
	private boolean messageShown = false;
	private String pendingMessage;
	/**
	 * scrollList clears entries 2 and 3 after each step.
	 */
	/**
	 * One frame counter for each cursor animation. Animation number k (1..4) uses entry k - 1, and
	 * drawCursorSprite advances and wraps it.
	 */
	private byte[] cursorAnimFrames = new byte[4];
	/**
	 * Its length bounds selectedRow in state 301, and it is searched by findItemIndex once the
	 * timer expires.
	 */
	/**
	 * Entry slots for drawStateScreen. Each holds a digit written by pushSlot, or -1 while the
	 * slot is still empty.
	 */
	private byte[] enteredDigits;
	/**
	 * Phase of state 301: 0 choosing, 1 waiting on the timer, 2 found and sliding in, 3 nothing
	 * found. Back from any nonzero phase returns to 0.
	 */
	/**
	 * Selects which page drawStateScreen shows (0 to 3). pushSlot only writes while it is 0.
	 */
	private byte animStep = 0;
	/**
	 * Wait length for phase 1 of state 301, set to 2000 plus randomBelow(2000) and passed to
	 * checkCooldown.
	 */
	private int waitDuration = 0;
	/**
	 * Position of the character image sliding in during phase 2 of state 301. It starts at the
	 * right screen edge.
	 */
	private int animX;
	private int animY;
	private String[] levelLabels;
	/**
	 * Reset to 9 together with a fresh barSegments at every confirm press and held frame in state
	 * 302.
	 */
	/**
	 * Index of the next bar segment to detach while animating; it counts down from 9, one segment
	 * per qualifying frame.
	 */
	private int nextBarSegment = 9;
	/**
	 * Point that every moving bar converges on; a bar counts as arrived only when both coordinates
	 * reach it.
	 */
	private int[] segmentTarget = { 55, 215 };
	/**
	 * Ten bars, each row holding x, y, status (1 moving, 2 arrived), x step and y step.
	 */
	/**
	 * Per segment: x, y, a visible flag, x step and y step.
	 */
	private int[][] barSegments = new int[10][5];
	/**
	 * Fifteen particles, each row holding x, y, x step, y step, delay, alpha, fade step and
	 * direction.
	 */
	/**
	 * Per cell: x, y, an active count in column 4, alpha in column 5 and a kind in column 7.
	 */
	private int[][] bonusParticles = new int[15][8];
	/**
	 * Fill and outline colours for the panels and frames of screens 205 and 302.
	 */
	private int panelColor = 2447485;
	private int panelEdgeColor = 12041666;
	String[] itemDescriptions = null;
	/**
	 * Set to 19 and to headerTileImage height plus 15 on each entry to state 208.
	 */
	/**
	 * Top-left corner of the 204 by 120 backdrop on screen 208.
	 */
	private int backdropX = 0;
	private int backdropY = 0;
	private String[] raceModeNames = null;
	String[] trackNames = null;
	// offset of the running link animation, per direction
	private byte[] animOffsets = new byte[6];
	// stage of the link animation per direction: 0..2 running, 3 finished
	private byte[] animPhases = new byte[6];
	/**
	 * Page offset of 0 or 1 that is added to selectedSubIndex. This lets three visible slots cover
	 * option indices 0 to 3.
	 */
	/**
	 * Index of the first visible option in drawOptionRows. It also moves the scroll thumb down 33
	 * px per step.
	 */
	private byte firstVisibleOption = 0;
	/**
	 * Four stat values being shown; the index also matches the slot type that applyCarSlots adds
	 * into.
	 */
	short[] shownStats;
	/**
	 * Baseline stats copied from shownStats by loadCarSlotValues; drawCarSection measures every
	 * change against this array.
	 */
	private short[] installedStats;
	/**
	 * Row and frame of the left arrow animation on screen 102; rightArrowRow and rightArrowFrame
	 * do the same for the right arrow.
	 */
	private static int animGroup;
	private static int animFrame;
	private static int rightArrowRow;
	private static int rightArrowFrame;
	/**
	 * While nonzero, left and right presses in state 102 do not change the slot. A move sets it to
	 * 4.
	 */
	/**
	 * Row of iconSequences for the centre slot of screen 102. Value 4 replaces the item icon with
	 * that animation. The arrows advance only while it is below 1.
	 */
	private static int centerRow;
	private static int centerCol;
	/**
	 * Shared frame counter into frameOrder[0]. It advances once per animated link per frame and wraps
	 * to 0 on reaching length minus one, so its index stays in 0 to length minus 2.
	 */
	private static int sharedFrame;
	/**
	 * While true, slides, sub-option changes and back are ignored in states 103 and 207.
	 */
	private boolean busy = false;
	/**
	 * Horizontal banner offset in pixels during a slide.
	 */
	/**
	 * Added to the centred banner x on screens 103 and 207, so a non-zero value shifts the bar
	 * sideways.
	 */
	private int slideOffset = 0;
	private byte slideSpeed = 0;
	/**
	 * Slide direction: -1 moves to the next car, 1 to the previous car, 0 means idle.
	 */
	private byte slideDirection = 0;
	/**
	 * Set by the first confirm of the reset entry in state 200. The second confirm then decides
	 * between cancelling and deleting.
	 */
	private boolean confirmPending = false;
	String[][] carDetails = null;
	/**
	 * Set to 3 alongside every markPressTime call made for a carousel move.
	 */
	/**
	 * Set to 3 by initStrings alongside the two-entry optionNames array.
	 */
	/**
	 * X position of the marquee label. showMessages sets it to 3.
	 */
	private static int messageScrollX;
	private static int messageBarY;
	// glyph cell height of the bitmap font; cells are one pixel narrower
	// Selection cursor image
	/**
	 * Used as both glyph width and line height when laying out text on screens 207, 208 and 302.
	 */
	/**
	 * Used both as the width of one bitmap glyph and as the height of a text line when laying out
	 * panels.
	 */
	public static int charWidth;
	// advance of a single-byte character when measuring text
	/**
	 * Per-digit width when sizing the cash label on screen 206.
	 */
	public static int narrowCharWidth;
	// number of glyph columns in the bitmap font sheet
	private static int glyphColumns;
	// number of icon columns in the icon sheet
	private static int glyphRegionColumns;
	/**
	 * drawMessageBox uses it as the per-line height for its rounded background.
	 */
	public static int messageLineHeight;
	/**
	 * Base line height on screen 106; each line takes this plus 6 pixels.
	 */
	private static int textLineHeight;
	private String[] modeNames = { "NORMAL", "TIME", "COLLECT", "AVOID", "CRASH" };
	/**
	 * Screen 106 wraps its text here once, only while this is null, so the array must be reset to
	 * null whenever the page text changes. Screen 105 draws it whenever it is non-null.
	 */
	private String[] wrappedLines = null;
	/**
	 * First wrapped line shown. linesPerPage is used as the number of lines visible at once.
	 */
	/**
	 * Index of the first line shown on screen 106.
	 */
	private static int scrollIndex;
	/**
	 * Rewritten on every paint of screen 106 from the space available.
	 */
	private static int linesPerPage;
	/**
	 * Input in state 208 is handled only while this is 0. It is reset to 0 on entry from 204.
	 */
	/**
	 * Only the value 1 runs the animation pass. Any positive value makes the element pass record
	 * the screen position of element currentRace + 1.
	 */
	/**
	 * These event fields hold -1 (or 0 for the levels) while nothing is pending; the unlock methods
	 * set them and reset() restores them.
	 */
	private byte phase = 0;
	/**
	 * Zero-based index of the element the animation starts from. Element numbers in the grid are
	 * one-based, hence the comparisons with currentRace + 1; at -1 no element matches.
	 */
	private byte currentRace = -1;
	byte bonusUnlockStep = -1;
	byte characterUnlockStep = -1;
	byte unlockedCharacter = -1;
	byte carUnlockStep = -1;
	byte unlockedCar = 0;
	byte trackUnlockStep = -1;
	byte unlockedTrack = 0;

	static {
		GameEngine.canvas.getHeight();
		menuItems = new String[] { "\u5feb\u901f\u7ade\u8d5b", "\u6781\u901f\u751f\u6daf", "GDYX", "\u8bbe\u7f6e",
				"\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa" };
		stage = 0;
		charSpacing = 8;
		background = null;
		glyphCharset = null;
		buttonImages = null;
		iconCharset = null;
		statusTabCount = 3;
		// Default save header of fifteen bytes. initTables passes it to writeInt with the value
		// 50000 and offset 8 before copying it into backupHeader.
		saveData = new byte[] { 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Four rows of five bytes whose first byte runs 0 to 3. initTables uses row 0's length for
		// every backup row.
		carSaveData = new byte[][] { { 0, 0, 1, 0, 0 }, { 1, 0, 1, 0, 0 }, { 2, 0, 1, 0, 0 }, { 3, 0, 1, 0, 0 } };
		bestRecords = new long[6];
		helpTopics = new String[11][2];
		pageText = "\u6b7b\u4ea1\u98de\u8f66II-\u66b4\u529b\u72c2\u98d9\n#Ver#\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709\uff0c\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\u3002\u793a\u4f8b\u5de5\u4f5c\u5ba4\u662f\u793a\u4f8b\u516c\u53f8\u65d7\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\u3002\n\u793a\u4f8b\u516c\u53f8\n(Nasdaq:XMPL)\n\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5G\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546\u3002\nwww.company.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n010-00000000\nservice@company.example";
		cursorImage2 = null;
		buffer = new byte[3];
		cheatCodes = new String[] { "999", "770", "771", "772", "773", "774", "775", "776", "110", "113", "117", "911",
				"912", "913", "917", "" };
		cheatKeys = new int[] { 2048, 8192, 131072, 524288, 2097152 };
		cheatKeyIndex = 0;
		animGroup = 0;
		animFrame = 0;
		rightArrowRow = 0;
		rightArrowFrame = 0;
		centerRow = 0;
		centerCol = 0;
		sharedFrame = 0;
		messageScrollX = 0;
		messageBarY = 270;
		charWidth = 12;
		narrowCharWidth = 7;
		glyphColumns = 50;
		glyphRegionColumns = 9;
		// Chained assignment runs right to left, so messageLineHeight and then textLineHeight both take
		// charWidth's value of 12. This line must come after the charWidth assignment above, or
		// both would stay 0.
		textLineHeight = messageLineHeight = charWidth;
	}

	/**
	 * The static resources are loaded only while they are still null, so later instances reuse the
	 * first successful load. Any exception from loading or decoding is printed and swallowed.
	 * initTables and setScreen(101) still run afterwards, and a static left null is retried by the
	 * next construction.
	 */
	TextRenderer() {
		try {
			if (background == null) {
				background = ResourceLoader.loadImageById(268517182);
			}
			if (glyphCharset == null) {
				// The loaded bytes are decoded as UTF-8. If loading the background above threw,
				// this step is skipped and glyphCharset stays null for a later instance to retry.
				glyphCharset = new String(ResourceLoader.readResource(268526562), "UTF-8");
			}
			// Runs only after both statics were loaded or already present. If either earlier step
			// throws, this call is skipped for this instance.
			loadFonts();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Placed outside the try, so the save tables are backed up even when resource loading
		// failed.
		this.initTables();
		this.setScreen(101);
	}

	// 备份初始存档数据
	private void initTables() {
		// This write happens before the copies below, so backupHeader already contains the value
		// passed to writeInt.
		writeInt(50000, saveData, 8);
		backupHeader = new byte[saveData.length];
		System.arraycopy(saveData, 0, backupHeader, 0, backupHeader.length);
		// Every backup row takes the length of carSaveData[0]. With all current rows five long,
		// each copy moves five bytes. A longer source row would be cut short, and a shorter one
		// would make arraycopy throw.
		backupBlocks = new byte[carSaveData.length][carSaveData[0].length];

		for (int i = 0; i < backupBlocks.length; i++) {
			System.arraycopy(carSaveData[i], 0, backupBlocks[i], 0, backupBlocks[i].length);
		}

		// As above, every row is sized from stageTable[0], so each copy moves eleven bytes from a
		// row that is eleven long.
		backupRows = new byte[stageTable.length][stageTable[0].length];

		for (int i = 0; i < backupRows.length; i++) {
			System.arraycopy(stageTable[i], 0, backupRows[i], 0, backupRows[i].length);
		}

		backupRank = new byte[boardStatus.length];
		System.arraycopy(boardStatus, 0, backupRank, 0, backupRank.length);
		// Only the outer array is allocated here. Each inner row is sized from its own source row
		// in the loop, for example row 0 gets 4 bytes and row 3 gets 12.
		backupRankRows = new byte[raceGrades.length][];

		for (int i = 0; i < raceGrades.length; i++) {
			backupRankRows[i] = new byte[raceGrades[i].length];
			System.arraycopy(raceGrades[i], 0, backupRankRows[i], 0, backupRankRows[i].length);
		}

	}

	/*
	 * Runs one frame of menu input. The static state value picks which screen's key handling runs.
	 * Each handler moves the shared cursors, calls setScreen to change screens, and writes progress
	 * into saveData or carSaveData before calling save. selectedRow and selectedSubIndex are one
	 * pair of cursors shared by every screen, so each transition sets them to the row and column the
	 * next screen expects. Two overlays take priority: an open choice dialog (active) moves its own
	 * selection first, and a shown message (messageShown) replaces all screen handling until it is
	 * dismissed. Loading advances one step per frame in state 120 and then restores a stored screen
	 * and cursor.
	 */


    /**
     * Called once per frame. All screens react to latched presses; only state 302 also reads held
     * and released keys. The dialog selection is moved before the screen handler runs, so a single
     * latched key can both change the dialog choice and reach the handler. In state 207 the
     * handler then reads selectedIndex to decide a purchase.
     */
    public final void updateInput() {
        // Keys 8 or 4096 step the dialog choice back and 16 or 262144 step it forward, wrapping at
        // both ends of choices. This runs even while a message is shown.
        if (this.active) {
            if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                this.selectedIndex--;

                if (this.selectedIndex < 0) {
                    this.selectedIndex = (byte) (this.choices.length - 1);
                }
            } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                this.selectedIndex++;

                if (this.selectedIndex >= this.choices.length) {
                    this.selectedIndex = 0;
                }
            }
        }

        String traceText;

        // A shown message takes over input: no screen handler and no drawFps run. Key 4 clears the
        // message and labels. The confirm group (32, 2 or 32768) acts only in state 101 with entry
        // 5 selected, where it exits.
        if (this.messageShown) {
            if (KeyState.isLatched(4)) {
                this.messageShown = false;
                this.pendingMessage = null;
                this.labels = null;
            } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                switch (state) {
                    case 101:
                        if (selectedRow == 5) {
                            GameEngine.exitGame();
                        }
                        break;

                }
            }
        } else {
            switch (state) {
                case 101: {
                    // playSound(0, true) is called only when isStarted() reports false, so staying
                    // on or returning to this menu does not restart the sound every frame.
                    if (!SoundPlayer.isStarted()) {
                        SoundPlayer.playSound(0, true);
                    }

                    // The two debug toggles are reachable only after the key sequence below has
                    // enabled tracing.
                    if (DebugOverlay.traceEnabled) {
                        if (KeyState.isLatched(2097152)) {
                            DebugOverlay.showFps = !DebugOverlay.showFps;
                        }

                        if (KeyState.isLatched(1048576)) {
                            DebugOverlay.soundEnabled = !DebugOverlay.soundEnabled;
                        }
                    }

                    // Entering the whole cheat key sequence toggles the debug overlay.
                    if (KeyState.isLatched(cheatKeys[cheatKeyIndex])) {
                        cheatKeyIndex++;

                        if (cheatKeyIndex == cheatKeys.length) {
                            DebugOverlay.traceEnabled = !DebugOverlay.traceEnabled;
                            cheatKeyIndex = 0;
                        }
                    } else if (KeyState.keysLatched != 0) {
                        cheatKeyIndex = 0;
                    }

                    traceText = "cheatKeyIndex=" + cheatKeyIndex;

                    // Main menu cursor wraps over menuItems, and the confirm group then opens the
                    // entry under it.
                    if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                        selectedRow--;

                        if (selectedRow < 0) {
                            selectedRow = menuItems.length - 1;
                        }
                    } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                        selectedRow++;

                        if (selectedRow > menuItems.length - 1) {
                            selectedRow = 0;
                        }
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        switch (selectedRow) {
                            case 0:
                                // Slot messages are built before entering 102, whose handler
                                // scrolls them every frame.
                                this.buildSlotMessages();
                                this.setScreen(102);
                                break;

                            case 1:
                                // With saved progress, the continue/reset screen opens with option
                                // 0 highlighted and its resetQuestion wrapped by wrapText with 120 as the
                                // second argument. Otherwise the four carDetails texts are listed
                                // for a fresh choice.
                                if (this.hasSavedGame) {
                                    this.setScreen(200);
                                    selectedRow = 0;
                                    this.confirmPending = false;
                                    this.wrappedLines = this.wrapText(resetQuestion, 120);
                                } else {
                                    this.showMessages(new String[] {
                                            this.carDetails[0][2],
                                            this.carDetails[1][2],
                                            this.carDetails[2][2],
                                            this.carDetails[3][2]
                                    });

                                    this.setScreen(201);
                                }
                                break;

                            case 2:
                                // A fixed string is stored in GameEngine.exitUrl before exiting.
                                // State 401 does the same on confirm and stores null on back.
                                GameEngine.exitUrl = "http://games.example";
                                GameEngine.exitGame();
                                break;

                            case 3:
                                this.setScreen(107);
                                break;

                            case 4: {
                                this.setScreen(105);
                                // selectedRow is still 4 at this point, so the first text shown
                                // is helpTopics[4][1]. State 105 then moves through helpTopics
                                // with the same cursor.
                                this.setWrappedText(helpTopics[selectedRow][1]);
                                break;
                            }

                            case 6:
                                if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                                    this.setScreen(400);
                                }
                                break;

                            case 5:
                                this.setScreen(106);
                                // Clearing wrappedLines and scrollIndex makes screen 106 start
                                // from its first line.
                                this.wrappedLines = null;
                                scrollIndex = 0;
                                break;
                        }
                    }
                    break;
                }

                case 120: {
                    // Work is spread over frames: step 1 preloads the background and frame images
                    // and step 5 loads the remaining assets. Every frame advances Game.progress by
                    // one, whether or not that step had work.
                    switch (Game.progress) {
                        case 1:
                            this.clearImages(GameData.backgroundImages);
                            this.clearImages(GameData.frameImages);
                            break;

                        case 5:
                            this.loadSaveData();
                            break;
                    }

                    Game.progress++;

                    // After the last step, loading ends and the stored screen and cursor pair are
                    // restored from pendingScreen, pendingRow and pendingSubIndex.
                    if (Game.progress > Game.progressMax) {
                        Game.loading = false;
                        this.setScreen(pendingScreen);

                        selectedRow = pendingRow;
                        selectedSubIndex = pendingSubIndex;
                    }

                    break;
                }

                case 102: {
                    // Six slots, 0..5, wrap in both directions. A new move starts only when
                    // centerRow is 0 and seeds the transition counters: left sets animGroup to 2,
                    // right sets rightArrowRow to 3.
                    if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        if (centerRow == 0) {
                            selectedRow--;

                            if (selectedRow < 0) {
                                selectedRow = 5;
                            }

                            centerRow = 4;
                            centerCol = 0;
                            animFrame = 0;
                            rightArrowFrame = 0;
                            animGroup = 2;
                        }

                        // messageScrollX and the press time are refreshed on every such press, even
                        // when centerRow blocked the move.
                        messageScrollX = 3;
                        Game.gameScreen.markPressTime((byte) 1);
                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {

                        if (centerRow == 0) {
                            selectedRow++;

                            if (selectedRow > 5) {
                                selectedRow = 0;
                            }

                            centerRow = 4;
                            centerCol = 0;
                            rightArrowFrame = 0;
                            animFrame = 0;
                            rightArrowRow = 3;
                        }

                        messageScrollX = 3;
                        Game.gameScreen.markPressTime((byte) 1);
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        // Only an open slot can be entered. It becomes GameData.trackIndex, its
                        // preview image is decoded from imageData, and its stats are loaded before
                        // screen 103 draws.
                        if (this.isTrackOpen(selectedRow)) {
                            GameData.trackIndex = selectedRow;

                            this.setScreen(103);

                            this.previewImage = ResourceLoader.imageFromBytes(this.imageData[selectedRow]);
                            selectedSubIndex = 0;

                            this.loadCarSlotValues(selectedRow);
                        }
                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                    }

                    this.updateMessageScroll();
                    break;
                }

                case 103: {
                    // Left and right slide between banners without wrapping: startSlide(1) needs
                    // selectedRow above 0 and startSlide(-1) needs it below the last banner.
                    // Neither starts while busy.
                    if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        if (selectedRow > 0 && !this.busy) {
                            this.startSlide((byte) 1);
                        }

                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        if (selectedRow < this.bannerImages.length - 1 && !this.busy) {
                            this.startSlide((byte) -1);
                        }

                    } else if ((KeyState.isLatched(8) || KeyState.isLatched(4096)) && !this.busy
                            && this.isFullyUnlocked(selectedRow)) {
                        // Sub-options change only for a fully unlocked slot and wrap within its
                        // optionIcons row. For an empty row, a backward step gives 0-1 = -1, which
                        // is clamped to 0, and a forward step gives 1 >= 0, which resets to 0.
                        selectedSubIndex--;

                        if (selectedSubIndex < 0) {
                            selectedSubIndex = this.optionIcons[selectedRow].length - 1;

                            if (selectedSubIndex < 0) {
                                selectedSubIndex = 0;
                            }
                        }

                        this.loadPreview(selectedRow, selectedSubIndex);
                    } else if ((KeyState.isLatched(16) || KeyState.isLatched(262144)) && !this.busy
                            && this.isFullyUnlocked(selectedRow)) {
                        selectedSubIndex++;

                        if (selectedSubIndex >= this.optionIcons[selectedRow].length) {
                            selectedSubIndex = 0;
                        }

                        this.loadPreview(selectedRow, selectedSubIndex);
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        // Unlocked slots act at once. The break skips updateSlide for this frame.
                        // A slot whose stageTable state is 1 only shows notBoughtText, and other
                        // states do nothing.
                        if (this.isFullyUnlocked(selectedRow)) {
                            this.enterMode(0);
                            break;

                        } else if (this.stageTable[selectedRow][1] == 1) {
                            this.setMessage(this.notBoughtText, backLabel);

                        }

                    } else if (KeyState.isLatched(4) && !this.busy) {
                        this.setScreen(102);
                        this.previewImage = null;
                    }

                    // Advanced every frame so a slide started by startSlide keeps moving. busy is
                    // checked above to avoid starting a second one.
                    this.updateSlide();
                    break;
                }

                case 105: {
                    // Level browser: the cursor wraps over helpTopics and the wrapped description
                    // is rebuilt after every move.
                    if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        selectedRow--;

                        if (selectedRow < 0) {
                            selectedRow = helpTopics.length - 1;
                        }

                        this.setWrappedText(helpTopics[selectedRow][1]);

                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        selectedRow++;

                        if (selectedRow > helpTopics.length - 1) {
                            selectedRow = 0;
                        }

                        this.setWrappedText(helpTopics[selectedRow][1]);
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {

                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                        // menuItems.length - 3 returns to the entry that opened this screen; with
                        // seven entries (0..6) that is entry 4. States 106, 107 and 400 use -2, -4
                        // and -1 the same way.
                        selectedRow = menuItems.length - 3;
                        this.wrappedLines = null;
                        scrollIndex = 0;
                    }

                    break;
                }

                case 106: {
                    if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                        // Both directions call scrollList, so the two key groups act alike here.
                        this.scrollList();

                    } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                        this.scrollList();
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {

                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                        selectedRow = menuItems.length - 2;
                        this.wrappedLines = null;
                    }

                    break;
                }

                case 107: {
                    // Options list: 8/4096 and 16/262144 wrap over optionNames, and either left or
                    // right key flips the selected flag through setOptionValue.
                    if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                        selectedRow--;

                        if (selectedRow < 0) {
                            selectedRow = optionNames.length - 1;
                        }
                    } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                        selectedRow++;

                        if (selectedRow > optionNames.length - 1) {
                            selectedRow = 0;
                        }
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)
                            || KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        if (this.flags[selectedRow] == 0) {
                            this.setOptionValue(selectedRow, 1);
                        } else {
                            this.setOptionValue(selectedRow, 0);
                        }
                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                        selectedRow = menuItems.length - 4;
                    }

                    break;
                }

                case 200: {
                    // The two choices toggle between 0 and 1 with any of the four step keys.
                    // Choice 1, or any confirm while a reset is pending, goes through the
                    // two-press reset path; choice 0 continues with the saved car.
                    if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        if (selectedRow == 1 || this.confirmPending) {

                            if (this.confirmPending) {
                                if (selectedRow == 0) {
                                    this.confirmPending = false;
                                } else {

                                    // The "race" record store is deleted. A missing store or any
                                    // other RecordStoreException is only printed, and the reset
                                    // still proceeds to clear hasSavedGame and show the fresh
                                    // selection list.
                                    String recordStoreName = "race";

                                    if (!recordStoreName.trim().equals("")) {
                                        try {
                                            RecordStore.deleteRecordStore(recordStoreName);
                                        } catch (RecordStoreNotFoundException ex) {

                                            System.out.println(ex.toString());
                                        } catch (RecordStoreException ex) {

                                            System.out.println(ex.toString());
                                        }
                                    }

                                    this.hasSavedGame = false;

                                    this.showMessages(new String[] {
                                            this.carDetails[0][2],
                                            this.carDetails[1][2],
                                            this.carDetails[2][2],
                                            this.carDetails[3][2]
                                    });

                                    this.setScreen(201);
                                }
                            } else {
                                // The first confirm only arms the reset and moves the cursor to 0,
                                // so a second immediate confirm cancels rather than deletes.
                                this.confirmPending = true;
                                selectedRow = 0;
                            }
                        } else {

                            // Continuing restores the car index from saveData[2] and loads its
                            // stats before the hub screen 202.
                            this.currentCarIndex = saveData[2];
                            this.setScreen(202);
                            this.loadCarSlotValues(this.currentCarIndex);
                        }
                    } else if (KeyState.isLatched(8) || KeyState.isLatched(4096)
                            || KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                        selectedRow++;

                        if (selectedRow > 1) {
                            selectedRow = 0;
                        }

                        traceText = "menuChoice = " + selectedRow;
                    } else if (KeyState.isLatched(4)) {
                        // Back cancels a pending reset first; only a second back leaves to the
                        // main menu, on entry 1.
                        if (this.confirmPending) {
                            this.confirmPending = false;
                            selectedRow = 0;
                        } else {
                            this.setScreen(101);
                            selectedRow = 1;
                        }
                    }

                    break;
                }

                case 201: {
                    // Confirming a choice marks progress as started, stores the chosen index in
                    // saveData[0] and saves, then builds the five hub entries. When
                    // isBonusUnlocked() is false, the third entry shows loadText instead of its
                    // description.
                    if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        this.hasSavedGame = true;
                        this.restoreBackup();
                        this.loadCarSlotValues(0);
                        saveData[0] = (byte) selectedRow;
                        this.save();

                        if (this.isBonusUnlocked()) {
                            this.showMessages(new String[] {
                                    this.descriptions[0][1],
                                    this.descriptions[1][1],
                                    this.descriptions[2][1],
                                    this.descriptions[3][1],
                                    this.descriptions[4][1]
                            });
                        } else {

                            this.showMessages(new String[] {
                                    this.descriptions[0][1],
                                    this.descriptions[1][1],
                                    loadText,
                                    this.descriptions[3][1],
                                    this.descriptions[4][1]
                            });
                        }

                        this.setScreen(202);
                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                        selectedRow = 1;
                        this.hasSavedGame = false;
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        // Left and right wrap over carDetails and refresh messageScrollX and the
                        // press time used for the transition. The description scrolls every frame
                        // below.
                        selectedRow--;

                        if (selectedRow < 0) {
                            selectedRow = this.carDetails.length - 1;
                        }

                        messageScrollX = 3;
                        Game.gameScreen.markPressTime((byte) 1);
                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        selectedRow++;

                        if (selectedRow >= this.carDetails.length) {
                            selectedRow = 0;
                        }

                        messageScrollX = 3;
                        Game.gameScreen.markPressTime((byte) 1);
                    }

                    this.updateMessageScroll();
                    break;
                }

                case 202: {

                    if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        // Hub entries: 0 opens the car picker at the saved car, 1 applies
                        // unlockByScore to saveData[1] and opens the board list, 2 opens the bonus
                        // menu only when unlocked, 3 opens 205 and 4 opens 206 with editing
                        // cleared.
                        switch (selectedRow) {
                            case 0:
                                this.setScreen(207);
                                // The picker starts on the saved car, so selectedRow, the
                                // preview image and selectedSubIndex all come from saveData[2] and
                                // installedParts.
                                this.currentCarIndex = saveData[2];

                                selectedRow = this.currentCarIndex;

                                this.previewImage = ResourceLoader.imageFromBytes(this.imageData[this.currentCarIndex]);
                                selectedSubIndex = this.installedParts[this.currentCarIndex][0];

                                this.loadCarSlotValues(this.currentCarIndex);
                                this.loadPreview(this.currentCarIndex, selectedSubIndex);
                                break;

                            case 1:

                                this.unlockByScore(saveData[1]);
                                this.setScreen(204);
                                break;

                            case 2:
                                if (this.isBonusUnlocked()) {
                                    this.setScreen(300);
                                }
                                break;

                            case 3:
                                this.setScreen(205);
                                break;

                            case 4:
                                this.setScreen(206);
                                this.editing = false;
                                selectedSubIndex = this.installedParts[this.currentCarIndex][0];
                                this.loadPreview(this.currentCarIndex, selectedSubIndex);
                                this.loadCarSlotValues(this.currentCarIndex);
                                break;
                        }
                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                        selectedRow = 1;
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        // Moving the hub cursor wraps over depthLayouts and restarts the blink at
                        // full alpha with sharedFrame cleared.
                        selectedRow--;

                        if (selectedRow < 0) {
                            selectedRow = this.depthLayouts.length - 1;
                        }

                        this.frameStep = 1;

                        this.alpha = 0xff;
                        sharedFrame = 0;

                        messageScrollX = 3;
                        Game.gameScreen.markPressTime((byte) 1);
                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        selectedRow++;

                        if (selectedRow >= this.depthLayouts.length) {
                            selectedRow = 0;
                        }

                        this.frameStep = 1;

                        this.alpha = 0xff;
                        sharedFrame = 0;

                        messageScrollX = 3;
                        Game.gameScreen.markPressTime((byte) 1);
                    }

                    // Blink cycle: after the increment, steps 1 and 2 set alpha to 0xff, steps 3
                    // and 4 leave it unchanged, steps 5 to 7 set 128, and step 8 wraps to 0 at
                    // 0xff. A key press sets the step to 1, so the next frame is at step 2, fully
                    // opaque.
                    this.frameStep++;

                    if (this.frameStep > 7) {
                        this.frameStep = 0;
                        this.alpha = 0xff;
                    } else if (this.frameStep < 3) {
                        this.alpha = 0xff;

                    } else if (this.frameStep >= 5) {
                        this.alpha = 128;
                    }

                    // state is reread here because confirming entry 0 above has already switched
                    // to 207, and the hub's message scroll is skipped on that frame.
                    if (state != 207) {
                        this.updateMessageScroll();
                    }
                    break;
                }

                case 204: {
                    if (KeyState.isLatched(4)) {
                        this.setScreen(202);
                        selectedRow = 1;
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        // A board opens only if boardStatus marks it. The slide offsets, phase
                        // and button position are reset, and the grid cursor starts at a per-type
                        // cell: row 0 col 0, row 1 col 0, row 1 col 0, or row 1 col 3.
                        if (this.boardStatus[selectedRow] > 0) {
                            this.boardType = selectedRow;

                            this.setScreen(208);

                            this.animOffsets = new byte[6];
                            this.animPhases = new byte[6];

                            this.phase = 0;

                            this.backdropX = 19;
                            this.backdropY = this.headerTileImage.getHeight() + 15;

                            switch (this.boardType) {
                                case 0:
                                    selectedRow = 0;
                                    selectedSubIndex = 0;
                                    break;

                                case 1:
                                    selectedRow = 1;
                                    selectedSubIndex = 0;
                                    break;

                                case 2:
                                    selectedRow = 1; // initialRow
                                    selectedSubIndex = 0; // initialColumn
                                    break;

                                case 3:
                                    selectedRow = 1;
                                    selectedSubIndex = 3;
                                    break;
                            }

                            // cellState is a new array of the same length as the template row,
                            // copied with System.arraycopy.
                            this.cellState = new byte[this.raceGrades[this.boardType].length];

                            System.arraycopy(this.raceGrades[this.boardType], 0, this.cellState, 0,
                                    this.cellState.length);
                        }
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        // Four boards, 0..3, wrap in both directions.
                        selectedRow--;

                        if (selectedRow < 0) {
                            selectedRow = 3;
                        }
                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        selectedRow++;

                        if (selectedRow >= 4) {
                            selectedRow = 0;
                        }
                    }
                    break;
                }

                case 205: {
                    // Back returns to hub entry 3. Rows 8/4096 and 16/262144 are clamped to
                    // 0..difficulty-1 rather than wrapped, and each row change resets the column
                    // to 0.
                    if (KeyState.isLatched(4)) {
                        this.setScreen(202);
                        selectedRow = 3;
                    } else if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                        selectedRow--;

                        if (selectedRow < 0) {
                            selectedRow = 0;
                        }

                        selectedSubIndex = 0;
                    } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                        selectedRow++;

                        if (selectedRow > statusTabCount - 1) {
                            selectedRow = statusTabCount - 1;
                        }

                        selectedSubIndex = 0;
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        // Columns wrap within 0..3 only for rows 0, 1 and 2; on other rows
                        // selectedSubIndex moves without a bound in this handler.
                        selectedSubIndex--;

                        switch (selectedRow) {
                            case 0:
                            case 1:
                            case 2:
                                if (selectedSubIndex < 0) {
                                    selectedSubIndex = 3;
                                }
                                break;
                        }
                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        selectedSubIndex++;

                        switch (selectedRow) {
                            case 0:
                            case 1:
                            case 2:
                                if (selectedSubIndex > 3) {
                                    selectedSubIndex = 0;
                                }
                                break;
                        }
                    }
                    break;
                }

                case 206: {

                    this.handleCursorKeys();

                    break;
                }

                case 208: {
                    if (this.phase == 0) {
                        if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                            // routeMapSets holds 1-based item numbers per cell, so 1 is subtracted to
                            // index raceGrades. enterMode(1) runs only when that item's count
                            // is positive.
                            this.currentIndex = GameTables2.routeMapSets[this.boardType][selectedRow][selectedSubIndex] - 1;

                            traceText = "CURCAR_INDEX  = " + this.currentCarIndex;

                            if (this.raceGrades[this.boardType][this.currentIndex] > 0) {
                                this.enterMode(1);
                            }
                        } else if (KeyState.isLatched(4)) {
                            this.setScreen(204);
                            selectedRow = this.boardType;
                        } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                            // Each key pair passes its own direction code (4, 6, 2 or 8) to
                            // moveCursor.
                            this.moveCursor(4);
                        } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                            this.moveCursor(6);
                        } else if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                            this.moveCursor(2);
                        } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                            this.moveCursor(8);
                        }
                    }
                    break;
                }

                case 207: {
                    // Back is ignored while a slide runs. With a dialog open it closes the dialog;
                    // otherwise it returns to the hub on entry 0.
                    if (KeyState.isLatched(4) && !this.busy) {
                        if (!this.active) {
                            this.setScreen(202);
                            selectedRow = 0;
                            this.previewImage = null;
                        } else {
                            this.clearOptions();
                        }
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2)
                            || (KeyState.isLatched(32768) && !this.busy)) {
                        // stageTable[i][1] drives the action: 2 makes the car current, stores it
                        // in saveData[2] and saves; 1 leads to the buy path; other states do
                        // nothing.
                        if (this.stageTable[selectedRow][1] == 2) {
                            saveData[2] = (byte) selectedRow;
                            this.currentCarIndex = selectedRow;
                            this.save();
                            this.setScreen(202);
                            this.previewImage = null;
                        } else if (this.stageTable[selectedRow][1] == 1) {
                            // Example: with cost 3 and cash 35000, 35000 / 10000 = 3 >= 3, so the
                            // dialog offers "$30000". With cash 29999, integer division gives 2,
                            // and noCashText is shown instead.
                            short cost = LevelTables.carSpecs[selectedRow][9][0];
                            if (this.cash / 10000 >= cost) {
                                if (!this.active) {
                                    // Before the dialog opens, cash must also cover the
                                    // colorValues entry for the previous row and the next column,
                                    // held in pendingPrice. When it does not, nothing happens.
                                    this.pendingPrice = this.colorValues[selectedRow - 1][selectedSubIndex + 1];
                                    if (this.cash >= this.pendingPrice) {
                                        this.setOptions(new String[] {
                                                this.itemDescriptions[selectedRow],
                                                this.pricePrefix,
                                                "$" + (cost * 10000),
                                                this.priceSuffix
                                        }, new String[] {
                                                cancelLabel,
                                                acceptLabel
                                        });

                                        traceText = "isShowBuyMsgDialog = " + this.active;
                                    }
                                } else {
                                    // Only dialog choice 1 buys. Ownership and price are checked
                                    // again at the moment of purchase, then cash drops by cost *
                                    // 10000, is written at offset 8, the car is marked owned, and
                                    // the data is saved.
                                    if (this.selectedIndex == 1) {
                                        int buyIndex = selectedRow;

                                        if (this.stageTable[buyIndex][1] == 1
                                                && this.cash / 10000 >= LevelTables.carSpecs[buyIndex][9][0]) {
                                            this.cash -= LevelTables.carSpecs[buyIndex][9][0] * 10000;
                                            writeInt(this.cash, saveData, 8);
                                            this.stageTable[selectedRow][1] = 2;
                                            this.save();
                                        }
                                    }

                                    // The dialog closes after any confirm, so choosing 0 cancels
                                    // without changes.
                                    this.clearOptions();
                                }
                            } else {
                                this.setMessage(this.noCashText, backLabel);

                            }
                        } else if (this.stageTable[selectedRow][1] == 0) {

                        }
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        // Slides are bounded by 0 and previewCrops.length - 1 without wrapping, and
                        // none starts while busy or while a dialog is open.
                        if (selectedRow > 0 && !this.busy && !this.active) {
                            this.startSlide((byte) 1);
                        }
                    } else if ((KeyState.isLatched(128) || KeyState.isLatched(65536))
                            && selectedRow < this.previewCrops.length - 1 && !this.busy && !this.active) {
                        this.startSlide((byte) -1);
                    }

                    // The slide stays frozen while the dialog is shown.
                    if (!this.active) {
                        this.updateSlide();
                    }

                    break;
                }

                case 300: {
                    handleBonusMenuKeys();
                    break;
                }
                case 301: {
                    if (KeyState.isLatched(4)) {
                        // Back leaves to the bonus menu only from phase 0. In phases 1, 2 and 3 it
                        // returns to phase 0 instead.
                        switch (animStep) {
                            case 0: {
                                setScreen(300);
                                selectedRow = 0;
                                break;
                            }

                            case 1:
                            case 3: {
                                animStep = 0;
                                break;
                            }

                            case 2: {
                                animStep = 0;
                                break;
                            }
                        }

                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2)) {
                        // In phase 0, confirm starts the wait only when allSlotsFilled() holds. In
                        // phase 2, it claims the found entry by setting its save state to 2 and
                        // storing foundCharacter in saveData[3], then saves and returns.
                        switch (animStep) {
                            case 0: {
                                if (this.allSlotsFilled()) {
                                    animStep = 1;
                                    // The wait is 2000 plus randomBelow(2000). markPressTime is
                                    // called with slot 1, and checkCooldown reads the same slot
                                    // below.
                                    waitDuration = 2000 + FixedMath.randomBelow(2000);
                                    markPressTime((byte) 1);
                                }
                                break;
                            }

                            case 2: {
                                carSaveData[foundCharacter][1] = 2;
                                saveData[3] = foundCharacter;

                                save();
                                setScreen(300);
                                selectedRow = 0;
                                break;
                            }
                        }
                    } else if (KeyState.isLatched(64)) {
                        // Keys 64 and 128 move the slot cursor with wraparound, but only in phase
                        // 0.
                        if (animStep == 0) {
                            selectedRow--;

                            if (selectedRow < 0) {
                                selectedRow = this.enteredDigits.length - 1;
                            }
                        }
                    } else if (KeyState.isLatched(128)) {
                        if (animStep == 0) {
                            selectedRow++;
                            if (selectedRow >= this.enteredDigits.length) {
                                selectedRow = 0;
                            }
                        }
                    } else if (KeyState.isLatched(1024)) {
                        // On this screen ten key bits, from 1024 up to 524288 in doubling steps,
                        // each push a value 0..9 through pushSlot. These include bits that other
                        // screens treat as step or confirm keys.
                        this.pushSlot((byte) 0);
                    } else if (KeyState.isLatched(2048)) {
                        this.pushSlot((byte) 1);
                    } else if (KeyState.isLatched(4096)) {
                        this.pushSlot((byte) 2);
                    } else if (KeyState.isLatched(8192)) {
                        this.pushSlot((byte) 3);
                    } else if (KeyState.isLatched(16384)) {
                        this.pushSlot((byte) 4);
                    } else if (KeyState.isLatched(32768)) {
                        this.pushSlot((byte) 5);
                    } else if (KeyState.isLatched(65536)) {
                        this.pushSlot((byte) 6);
                    } else if (KeyState.isLatched(131072)) {
                        this.pushSlot((byte) 7);
                    } else if (KeyState.isLatched(262144)) {
                        this.pushSlot((byte) 8);
                    } else if (KeyState.isLatched(524288)) {
                        this.pushSlot((byte) 9);
                    }

                    // Phase 1 polls the timer every frame. When it expires, findItemIndex either
                    // yields an index, which moves to phase 2 with the image placed at the right
                    // edge, or yields -1, which moves to phase 3.
                    switch (animStep) {
                        case 1: {
                            if (this.checkCooldown(this.waitDuration, (byte) 1)) {
                                byte foundIndex;
                                if ((foundIndex = this.findItemIndex(this.enteredDigits)) > -1) {
                                    this.foundCharacter = foundIndex;

                                    traceText = "dateGirlIndex = " + this.foundCharacter;

                                    this.animStep = 2;
                                    stage = 0;
                                    this.animX = GameEngine.screenWidth;
                                    // Aligns the image bottom 15 pixels below the footer image's
                                    // height: a footer 120 high and an image 90 high give animY =
                                    // 30 + 15 = 45.
                                    this.animY = this.footerImage.getHeight() - characterImages[foundIndex].getHeight() + 15;
                                } else {
                                    this.animStep = 3;
                                }
                            }

                            break;
                        }

                        case 2: {
                            // Slide in towards the centre of the screen.

                            if (this.animX > GameEngine.screenWidth - characterImages[this.foundCharacter].getWidth() >> 1) {
                                // Moves 20 per frame and clamps to the centre (screenWidth -
                                // width) >> 1. Example: width 240, image 100, centre 70: animX
                                // goes 240, 220, ..., 80, then 60 is clamped to 70 and stays
                                // there.
                                this.animX -= 20;

                                if (this.animX < GameEngine.screenWidth - characterImages[this.foundCharacter].getWidth() >> 1) {
                                    this.animX = GameEngine.screenWidth - characterImages[this.foundCharacter].getWidth() >> 1;
                                }
                            }

                            break;
                        }
                    }
                    break;
                }

                case 302: {
                    // Back and confirm are ignored while animating. A confirm press resets the
                    // step size and bars, and starts a transfer only if the level is below 3 and
                    // points remain.
                    if (KeyState.isLatched(4)) {
                        if (!this.animating) {
                            this.setScreen(300);
                            selectedRow = 1;
                        }
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        if (!this.animating) {
                            this.transferStep = 1;
                            this.nextBarSegment = 9;
                            this.barSegments = new int[10][5];

                            short level = carSaveData[selectedRow][2];

                            if (!this.dragging && level < 3 && this.bonusScore > 0) {
                                this.dragging = true;
                                this.spawnBonusParticles();
                            }
                        }
                    } else if (KeyState.isHeld(32) || KeyState.isHeld(2) || KeyState.isHeld(32768)) {
                        // Each held frame moves up to transferStep points from bonusScore into
                        // progress and saves both. The target comes from zoneSets for the
                        // current level, with level 3 reading the level-2 entry.
                        if (!this.animating && this.dragging) {
                            int index = selectedRow;

                            short level = carSaveData[index][2];
                            short target = GameTables2.zoneSets[index][2][level == 3 ? 2 : level];

                            if (level < 3 && this.bonusScore > 0) {
                                this.bonusScore -= this.transferStep;

                                // When fewer points remain than the step, only the remainder
                                // moves. Example: bonusScore 2, step 3, gives -1, so progress
                                // gains 3 + (-1) = 2 and bonusScore becomes 0.
                                if (this.bonusScore >= 0) {
                                    this.progress[index] += this.transferStep;
                                } else {
                                    this.progress[index] += this.transferStep + this.bonusScore;
                                    this.bonusScore = 0;
                                }

                                if (this.transferStep < 15) {
                                    this.transferStep++;
                                }

                                writeShort(this.bonusScore, saveData, 12);
                                writeShort(this.progress[index], carSaveData[index], 3);
                                this.save();

                                // Reaching the target freezes input for this screen by setting
                                // animating.
                                if (this.progress[index] >= target) {
                                    this.animating = true;
                                    this.transferStep = 5;
                                }
                            }

                            // Every held frame ends by setting the step to 3 and clearing the
                            // bars. It also restarts dragging when it is off and a transfer is
                            // possible.
                            this.transferStep = 3;
                            this.nextBarSegment = 9;
                            this.barSegments = new int[10][5];

                            short currentLevel = carSaveData[selectedRow][2];

                            if (!this.dragging && currentLevel < 3 && this.bonusScore > 0) {
                                this.dragging = true;
                                this.spawnBonusParticles();
                            }
                        }
                    } else if (KeyState.isReleased(32) || KeyState.isReleased(2) || KeyState.isReleased(32768)) {
                        // Releasing any confirm key stops the transfer. A new press is needed to
                        // start again.
                        this.dragging = false;
                    } else if (!KeyState.isLatched(64) && !KeyState.isLatched(16384)) {
                        if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                            if (!this.animating && ++selectedRow >= this.availableCharacters.length) {
                                selectedRow = 0;
                            }
                        }
                    } else if (!this.animating && --selectedRow < 0) {
                        selectedRow = this.availableCharacters.length - 1;
                    }

                    // Bars are refreshed every frame for the current index, whatever key was
                    // pressed.
                    this.updateProgress(selectedRow);
                    break;
                }

                case 303: {
                    // Only back acts here, returning to bonus menu entry 0.
                    if (KeyState.isLatched(4)) {
                        setScreen(300);
                        selectedRow = 0;
                    } else if (!KeyState.isLatched(32) && !KeyState.isLatched(2) && KeyState.isLatched(32768)) {

                    }

                    break;
                }

                case 400: {
                    // The image loads on the first frame, and keys are read only from the next
                    // frame on. Confirm drops the image and opens 401; back drops it and returns
                    // to the last menu entry.
                    if (Game.iconImage == null) {
                        Game.iconImage = ResourceLoader.loadImage("/exit1.png");
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        Game.iconImage = null;
                        this.setScreen(401);
                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                        selectedRow = menuItems.length - 1;
                        Game.iconImage = null;
                    }
                    break;
                }

                case 401: {
                    // The image loads lazily as in 400. Both confirm and back exit; they differ
                    // only in whether exitUrl holds the fixed string or null.
                    if (Game.bgImage == null) {
                        Game.bgImage = ResourceLoader.loadImage("/exit2.png");
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        GameEngine.exitUrl = "http://games.example";
                        GameEngine.exitGame();
                    } else if (KeyState.isLatched(4)) {
                        GameEngine.exitUrl = null;
                        GameEngine.exitGame();
                    }

                    break;
                }
            }

            // The frame rate is drawn only while tracing is on and no message is shown, because
            // this call sits inside the screen branch.
            if (DebugOverlay.traceEnabled) {
                readCheatInput();
            }
        }
    }
	/*
	 * Renders the game's text and menu screens: bitmap-font and icon-font text with a fallback to the
	 * device font, two text-wrapping routines, translucent fills, and the mode-select screen with its
	 * animated carousel. The glyph and icon sheets, their charsets and column counts, and the sizes
	 * charWidth and narrowCharWidth are shared statics that every text routine reads, so they must be set
	 * before any text is drawn or measured. The mode-select painter combines sprite regions, per-pixel
	 * alpha, grayscale copies and a frame counter that advances on each paint. Timers in the timers
	 * array let callers debounce key presses by slot.
	 */
 
	
	private void paintModeSelect(Graphics g)
	{
		g.drawImage(backgroundImage, 0, 0, 0);
		drawRightSoftKey(g, backLabel);
		// The top label is hidden only while position 2 is selected and the bonus is still locked.
		if (selectedRow != 2 || (selectedRow == 2 && isBonusUnlocked())) {
			drawLeftSoftKey(g, confirmLabel);
		}
		drawHeader(g, 3);
		for (int j = 0; j < 5; j++)
		{
			if (j == modeOrder[selectedRow])
			{
				// the selected entry is drawn with the current alpha
				int seq = effectRows[j][0];
				// effectCodes holds four shorts per region (x, y, width, height), so region seq
				// starts at seq * 4.
				int sx = effectCodes[seq * 4];
				int sy = effectCodes[seq * 4 + 1];
				int sw = effectCodes[seq * 4 + 2];
				int sh = effectCodes[seq * 4 + 3];
				int dx = effectRows[j][2];
				int dy = effectRows[j][3];
				int[] rgb = (int[])null;
				rgb = FixedMath.getPixelsRegion(spriteSheet, sx, sy, sw, sh);
				FixedMath.setOpaqueAlpha(rgb, alpha);
				g.drawRGB(rgb, 0, sw, dx, dy, sw, sh, true);
			}
			else
			{
				SpriteRenderer.drawRegions(g, spriteSheet, effectRows[j], effectCodes, 0, 0, 0, false);
			}
		}
		// Centres a strip three sprites wide plus 80 pixels of padding; for example, with
		// effectCodes[23] = 40 and a 240-pixel screen the strip is 200 wide and starts at x = 20.
		int stripX = (GameEngine.screenWidth - (effectCodes[23] * 3 + 20 + 40 + 20)) >> 1;
		drawAnimatedPair(g, stripX, 200, effectCodes[23] * 3 + 20 + 40 + 20, selectedRow, 0, true);
		int left = stripX + 20;
		int mode = selectedRow;
		int x = left + 10;
		// The previous entry wraps to the last layout when the first one is selected, so the
		// carousel is circular.
		int neighbour = mode - 1;
		if (neighbour < 0)
		{
			neighbour = depthLayouts.length - 1;
		}
		int frame = 0;
		if (neighbour == 0)
		{
			// Layout 0 is shown with its frame 2 when it appears as a neighbour; other neighbours
			// show frame 0.
			frame = 2;
		}
		drawSpriteSet(g, spriteSheet, effectRows[depthLayouts[modeOrder[neighbour]][frame]], effectCodes, x, 195);
		x += effectCodes[23] + 10;
		// The centre entry cycles through all frames of its layout, advancing sharedFrame once per
		// paint and wrapping to 0 at the end.
		SpriteRenderer.drawRegions(g, spriteSheet, effectRows[depthLayouts[modeOrder[mode]][sharedFrame]], effectCodes, x, 195, 0, false);
		sharedFrame++;
		if (sharedFrame >= depthLayouts[modeOrder[mode]].length)
		{
			sharedFrame = 0;
		}
		neighbour = mode + 1;
		if (neighbour >= depthLayouts.length)
		{
			neighbour = 0;
		}
		frame = 0;
		if (neighbour == 0)
		{
			frame = 2;
		}
		x += effectCodes[23] + 10;
		drawSpriteSet(g, spriteSheet, effectRows[depthLayouts[modeOrder[neighbour]][frame]], effectCodes, x, 195);
		mode = selectedRow;
		g.getFont().stringWidth(descriptions[mode][0]);
		// Centres the description by assuming every character is charWidth wide.
		drawBorderedText(g, descriptions[mode][0], (GameEngine.screenWidth - descriptions[mode][0].length() * charWidth) >> 1, 242, 0, 0xFFFF00);
		drawMessageBar(g, mode, messageScrollX, messageBarY);
	}
	
	/**
	 * Draws a sprite set in grayscale: each entry has four shorts, where the first indexes a
	 * region in coords and the last two are offsets from x and y. Pixels are read from the sheet,
	 * converted, then drawn with alpha.
	 */
	private static void drawSpriteSet(Graphics g, Image sprite, short[] entries, short[] coords, int x, int y)
	{
		for (int i = 0; i < entries.length; i += 4)
		{
			short idx = entries[i];
			int spriteX = coords[idx * 4];
			int spriteY = coords[idx * 4 + 1];
			int w = coords[idx * 4 + 2];
			int h = coords[idx * 4 + 3];
			int[] pixels = (int[])null;
			pixels = FixedMath.getPixelsRegion(sprite, spriteX, spriteY, w, h);
			FixedMath.toGrayscale(pixels, (byte)-6);
			g.drawRGB(pixels, 0, w, x + entries[i + 2], y + entries[i + 3], w, h, true);
		}
	}
	
	private void drawHeader(Graphics g, int idx) {
		g.setColor(0xFFFFFF);
		// The frame is two pixels taller than the button image, and the image is then tiled one
		// column at a time across the inner width.
		g.drawRect(1, 0, GameEngine.screenWidth - 3, headerTileImage.getHeight() + 1);
		for (int x = 1; x < GameEngine.screenWidth - 1; x++) {
			g.drawImage(headerTileImage, x, 1, 0);
		}
		if (idx >= 0) {
			SpriteRenderer.drawRegions(g, headerTitleImage, headerTitleRows[idx], headerTitleCoords, 10, 8, 0, false);
		}
	}
	
	/**
	 * Draws the animation unflipped at baseX when count is above 0 and mirrored at baseX + gap
	 * when count is below total; repeat forces both. All callers share animGroup and animFrame,
	 * and the frame advances only when neither active nor messageShown is set.
	 */
	private void drawAnimatedPair(Graphics g, int baseX, int y, int gap, int count, int total, boolean repeat)
	{
		boolean flip = false;
		int x;
		if ((count > 0) || (repeat))
		{
			x = baseX;
			flip = false;
			int seq = animSequences[animGroup][animFrame];
			SpriteRenderer.drawRegions(g, animSheet, animFrameRows[seq], animSlots, x, y, 0, flip);
		}
		if ((count < total) || (repeat))
		{
			x = baseX + gap;
			flip = true;
			int seq = animSequences[animGroup][animFrame];
			SpriteRenderer.drawRegions(g, animSheet, animFrameRows[seq], animSlots, x, y, 0, flip);
		}
		if (!active && !messageShown)
		{
			animFrame++;
			if (animFrame >= animSequences[animGroup].length)
			{
				animFrame = 0;
			}
		}
	}
	
	public final void paintOverlay(Graphics g)
	{
		if (animationImage != null)
		{
			g.drawImage(animationImage, 0, 0, 0);
		}
	}
	
	private static void drawSoftKeys(Graphics g) {
		drawLeftSoftKey(g, confirmLabel);
		drawRightSoftKey(g, backLabel);
	}

	public static void drawLeftSoftKey(Graphics g, String text) {
		g.setFont(GameCanvas.smallFont);
		// Places the text one charWidth plus eight pixels above the bottom edge, four pixels in
		// from the left.
		drawBorderedText(g, text, 4, GameEngine.screenHeight - charWidth - 4 - 4, 0, 0xFFFFFF);
	}

	public static void drawRightSoftKey(Graphics g, String text) {
		g.setFont(GameCanvas.smallFont);
		// Right-aligns with two pixels of margin using a width of charWidth per character,
		// whatever the glyph.
		int textW = text.length() * charWidth;
		drawBorderedText(g, text, GameEngine.screenWidth - textW - 2, GameEngine.screenHeight - charWidth - 8, 0, 0xFFFFFF);
	}

	/**
	 * Icon cells in the sheet are 25 by 23 pixels but each advances only 20, so neighbouring icons
	 * overlap by 5; a space also advances 20. Characters missing from iconCharset are drawn in red
	 * with the current font.
	 */
	private static void drawSpriteText(Graphics g, Image sheet, String text, int x, int y) {
		String ch = null;
		int newX = x;
		g.setColor(0xFF0000);
		while (text.length() > 0) {
			ch = text.substring(0, 1);
			if (ch.equals(" ")) {
				newX += 20;
			} else {
				int idx = iconCharset.indexOf(ch);
				if (idx < 0) {
					g.drawString(ch, newX, y, 0);
					newX += g.getFont().stringWidth(ch);
				} else {
					int row = idx / glyphRegionColumns;
					int col = idx % glyphRegionColumns;
					g.drawRegion(sheet, col * 25, row * 23, 25, 23, 0, newX, y, 0);
					newX += 20;
				}
			}
			text = text.substring(1);
		}
	}

	public static void drawColoredBitmapText(Graphics g, String text, int x, int y, int color) {
		char[] chars = null;
		String ch = null;
		g.setColor(color);
		int newX = x;
		// One cell buffer, charWidth - 1 wide and charWidth tall, reused for every glyph.
		int[] pixels = new int[(charWidth - 1) * charWidth];
		while (text.length() > 0) {
			ch = text.substring(0, 1);
			int idx = glyphCharset.indexOf(ch);
			if (idx < 0) {
				g.drawString(ch, newX, y, 0);
				newX += g.getFont().stringWidth(ch);
				text = text.substring(1);
			} else {
				// Sheet cells are laid out row-major; with glyphColumns 10 and charWidth 12, index
				// 23 gives row 2 and column 3, read from x = 33, y = 24.
				int row = idx / glyphColumns;
				int col = idx % glyphColumns;
				background.getRGB(pixels, 0, charWidth - 1, col * (charWidth - 1), row * charWidth, charWidth - 1, charWidth);
				// white glyph pixels take the colour, everything else becomes transparent
				for (int i = 0; i < pixels.length; i++) {
					if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
						pixels[i] = 0;
					} else {
						pixels[i] = 0xFF000000 | color;
					}
				}
				g.drawRGB(pixels, 0, charWidth - 1, newX, y, charWidth - 1, charWidth, true);
				chars = ch.toCharArray();
				// Characters from 32 to 127 advance a fixed 7 pixels; all others advance charWidth
				// + 1.
				newX += ((chars[0] >= 32 && chars[0] <= 127) ? 7 : (charWidth + 1));
				text = text.substring(1);
			}
		}
	}

	/** Draws text with the bitmap font; characters missing from it use the current font. */
	public static void drawBitmapText(Graphics g, String text, int x, int y) {
		char[] chars = null;
		String ch = null;
		int newX = x;
		while (text.length() > 0) {
			ch = text.substring(0, 1);
			int idx = glyphCharset.indexOf(ch);
			if (idx < 0) {
				g.drawString(ch, newX, y, 0);
				newX += g.getFont().stringWidth(ch);
				text = text.substring(1);
			} else {
				int row = idx / glyphColumns;
				int col = idx % glyphColumns;
				g.drawRegion(background, col * (charWidth - 1), row * charWidth, charWidth - 1, charWidth, 0, newX, y, 0);
				chars = ch.toCharArray();
				newX += ((chars[0] >= 32 && chars[0] <= 127) ? 7 : (charWidth + 1));
				text = text.substring(1);
			}
		}
	}

	public static void drawWrappedBitmapText(Graphics g, String text, int x, int y, int dx_unused, int dy_unused, int lineSpacing, int color) {
		// Everything is clipped to a 210 by 100 box at (x, y), and a character that would cross
		// the box's right edge starts a new line lineSpacing lower; text past the bottom is
		// clipped, not stopped.
		g.setClip(x, y, 210, 100);
		g.setColor(color);
		int[] pixels = null;
		pixels = new int[(charWidth - 1) * charWidth];
		int cx = x;
		int cy = y;
		String ch = null;
		while (text.length() > 0) {
			ch = text.substring(0, 1);
			int idx = glyphCharset.indexOf(ch);
			if (idx < 0) {
				int stringWidth = g.getFont().stringWidth(ch);
				if (cx + stringWidth > x + 210) {
					cx = x;
					cy += lineSpacing;
				}
				g.drawString(ch, cx, cy, 0);
				cx += stringWidth;
				text = text.substring(1);
			} else {
				int row = idx / glyphColumns;
				int col = idx % glyphColumns;
				background.getRGB(pixels, 0, charWidth - 1, col * (charWidth - 1), row * charWidth, charWidth - 1, charWidth);
				for (int i = 0; i < pixels.length; i++) {
					if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
						pixels[i] = 0;
					} else {
						pixels[i] = 0xFF000000 | color;
					}
				}
				char[] chars = ch.toCharArray();
				int w = (chars[0] >= 32 && chars[0] <= 127) ? 7 : (charWidth + 1);
				if (cx + w > x + 210) {
					cx = x;
					cy += lineSpacing;
				}
				g.drawRGB(pixels, 0, charWidth - 1, cx, cy, charWidth - 1, charWidth, true);
				cx += w;
				text = text.substring(1);
			}
		}
		// Restores a full-screen clip rather than the caller's previous clip.
		g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
	}

	/** Returns the width of the text when drawn with the bitmap font. */
	public static int measureBitmapText(Graphics g, String text) {
		int total_width = 0;
		char[] chars = null;
		String ch = null;
		while (text.length() > 0) {
			ch = text.substring(0, 1);
			int idx = glyphCharset.indexOf(ch);
			if (idx < 0) {
				total_width += g.getFont().stringWidth(ch);
				text = text.substring(1);
			} else {
				chars = ch.toCharArray();
				// Narrow characters are measured with narrowCharWidth, while the draw routines advance
				// them by 7, so measurement matches drawing only when narrowCharWidth is 7.
				total_width += ((chars[0] >= 32 && chars[0] <= 127) ? narrowCharWidth : (charWidth + 1));
				text = text.substring(1);
			}
		}
		return total_width;
	}

	/**
	 * Returns true once delay milliseconds have passed since markPressTime stored this slot, then
	 * zeroes the slot so the next check passes at once until a new press is marked. An unmarked
	 * slot (0) always passes.
	 */
	public final boolean checkCooldown(int delay, byte slot) {
		if (timers[slot] + delay > System.currentTimeMillis()) {
			return false;
		}
		timers[slot] = 0L;
		return true;
	}

	public final void markPressTime(byte slot) {
		timers[slot] = System.currentTimeMillis();
	}
	
	private void paintModeList(Graphics g) {
		int fontHeight = 0;
		int offset = 0;
		Game.clearBackground(g);
		fontHeight = g.getFont().getHeight();
		int startY = (GameEngine.screenHeight - (fontHeight * 5 + 40)) >> 1;
		for (int i = 0; i < 5; i++) {
			if (i == selectedRow) {
				g.setColor(0xFF0000);
				offset = 90;
			} else {
				g.setColor(0x555555);
				offset = 140;
			}
			g.drawString(modeNames[i], offset, startY, 0);
			startY += fontHeight + 5;
		}
		drawSoftKeys(g);
	}
	
	private void paintBackground(Graphics g) {
		g.drawImage(footerImage, 0, 0, 0);
	}
	
	private static String[] wrapTextByFont(String text, int maxWidth, int padding, Font font) {
		String remaining = "";
		String currentLine = "";
		int w = 0;
		char ch = '\0';
		String[] result = (String[])null;
		// The line limit is rounded down to a whole number of this wide sample character's widths,
		// while each character is measured with GameCanvas.smallFont rather than the font
		// argument.
		int charFixedW = font.charWidth('\u6b63');
		int charsPerLine = maxWidth / charFixedW;
		int fixedWidth = charsPerLine * charFixedW;
		int idx = 0;
		try {
			idx = 0;
			// Allocates 50 spare slots beyond the text length divided by characters per line; any
			// exception is printed and the lines collected so far are still returned.
			result = new String[text.length() / charsPerLine + 50];
			remaining = text;
			currentLine = "";
			w = 0;
			int i = 0;
			while (i < remaining.length()) {
				ch = remaining.charAt(i);
				int charW = GameCanvas.smallFont.charWidth(ch);
				if (ch == '\n') {
					// A newline on an empty line is skipped; otherwise it ends the current line.
					if (w == 0) { i++; continue; }
					i++;
					w = 0;
				} else {
					if (w + charW <= fixedWidth) {
						currentLine = currentLine + ch;
						w += charW;
						i++;
						continue;
					}
					// When a character does not fit and neither exception below applies, i is not
					// advanced, so the line is emitted and the same character starts the next
					// line.
					w = 0;
					// a following '^' keeps the character on this line and is skipped
					if (i + 1 < remaining.length() && remaining.charAt(i + 1) == '^') {
						currentLine = currentLine + ch;
						i += 2;
					// these punctuation marks stay at the end of the line instead of starting the next one
					} else if (ch == '\uff0c' || ch == '\uff01' || ch == '\u3002' || ch == '\u2026' || ch == '\uff5e' || ch == '\uff0f' || ch == '\u300a' || ch == '\u300b' || ch == '\uff1f' || ch == '\u3001' || ch == '\uff1b' || ch == '\uff1a' || ch == '\uff08' || ch == '\uff09' || ch == '\uff3b' || ch == '\uff3d' || ch == '\u3000' || ch == '\u201c' || ch == '\u201d') {
						currentLine = currentLine + ch;
						i++;
					}
				}
				result[idx++] = currentLine;
				currentLine = "";
			}
			if (!currentLine.equals("")) {
				result[idx++] = currentLine;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Copies only the filled slots so callers get an array with no null tails.
		String[] trimmed = new String[idx];
		for (int i = 0; i < idx; i++) {
			trimmed[i] = result[i];
		}
		return trimmed;
	}
	
	private void setWrappedText(String text) {
		wrappedLines = wrapText(text, 110);
	}
	
	/**
	 * Greedy wrap that estimates widths: characters up to 255 count narrowCharWidth, others count
	 * charWidth. With narrowCharWidth 6 and maxWidth 110, 18 narrow characters fill 108; the 19th
	 * reaches 114, so it starts the next line with width 6. An empty text yields an empty array.
	 */
	public static String[] wrapText(String text, int maxWidth) {
		String[] result = null;
		Vector vector = new Vector(5);
		String currentLine = "";
		char[] chars = null;
		int lineWidth = 0;
		chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] <= 255) {
				lineWidth += narrowCharWidth;
			} else {
				lineWidth += charWidth;
			}
			if (lineWidth > maxWidth) {
				vector.addElement(currentLine);
				currentLine = "";
				if (chars[i] <= 255) {
					lineWidth = 0 + narrowCharWidth;
				} else {
					lineWidth = 0 + charWidth;
				}
			}
			currentLine = currentLine + chars[i];
		}
		// a trailing line made of a lone comma or full stop is dropped
		if (currentLine != null && currentLine.length() > 0 && !currentLine.equals("\uff0c") && !currentLine.equals("\u3002")) {
			vector.addElement(currentLine);
		}
		result = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			result[i] = (String)vector.elementAt(i);
		}
		return result;
	}
	
	/**
	 * Darkens the whole screen with a translucent black fill except on the platform whose name
	 * this prefix matches.
	 */
	public static void drawDimmingOverlay(Graphics g) {
		if (!Game.platform.startsWith("NokiaN73")) {
			fillRect(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 0x55000000);
		}
	}
	
	/**
	 * Repeats one row buffer of the colour h times, so colour alpha such as 0x55 is blended by
	 * drawRGB; a height of 0 or less draws nothing.
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		int[] pixels = new int[w];
		for (int i = 0; i < w; i++) {
			pixels[i] = color;
		}
		while (--h >= 0) {
			g.drawRGB(pixels, 0, w, x, y, w, 1, true);
			y++;
		}
	}
	/*
	 * Restores saved race progress from the record store named "race" and then loads every string,
	 * image and sprite table the renderer draws with. The record is one flat byte array holding
	 * several arrays back to back. It is unpacked only when its length equals the sum of those arrays'
	 * sizes. Cash, energy, bonus score and per-car progress are then read from fixed offsets in the
	 * saved blocks. String setup runs once per process, guarded by acceptLabel, and font loading once,
	 * guarded by buttonImages. Resource loading ends with ResourceLoader.clearCache. restoreBackup
	 * rebuilds the same derived state from backup arrays. The static arrays saveData, carSaveData,
	 * bestRecords and helpTopics must already be allocated before loadSaveData runs.
	 */


    public final void loadSaveData() {
        TextRenderer instance = this;
        final byte[] rmsData;
        // With no record, saved state keeps its initial values and only the string and resource
        // loading below runs.
        if ((rmsData = RecordReader.readRecord("race")) == null) {
            // 继续执行
        } else {
            instance.hasSavedGame = true;
            new StringBuffer().append("isLoadRmsOk = ").append(instance.hasSavedGame).toString();
            int saveDataLen = saveData.length;
            int carSaveDataLen = carSaveData.length * carSaveData[0].length;
            int stageTableLen = instance.stageTable.length * instance.stageTable[0].length;
            int carAvailableLen = instance.boardStatus.length;
            // rows of raceGrades have different lengths
            int carPropertiesLen = 0;
            for (int i = 0; i < instance.raceGrades.length; i++) {
                carPropertiesLen += instance.raceGrades[i].length;
            }
            int boardBytesLen = instance.installedParts.length * instance.installedParts[0].length;
            int boardCellsLen = instance.ownedParts.length * instance.ownedParts[0].length * instance.ownedParts[0][0].length;
            int purchaseCountsLen = instance.openTracks.length;

            // Expected record size for the current array shapes. Worked example with the shown
            // shapes and six best records: 4 + 30 + 48 + 48 + 144 + 6 = 280 bytes, plus the sizes
            // of saveData, carSaveData and stageTable. The terms are not listed in record order,
            // but the sum is the same.
            int totalLen = saveDataLen + carSaveDataLen + stageTableLen + carAvailableLen + carPropertiesLen + boardBytesLen + (bestRecords.length << 3) + boardCellsLen + purchaseCountsLen;
            
            // A size mismatch skips unpacking and calls save() instead. The offset reads below the
            // else branch still run, on whatever saveData and carSaveData hold at that point.
            if (rmsData.length != totalLen) {
                instance.save();
            } else {
                // Record order is saveData, carSaveData, stageTable, boardStatus, raceGrades,
                // installedParts, bestRecords, ownedParts, openTracks. Each offset is advanced by
                // the previous block's size inside the call argument, so every block starts right
                // after the one before.
                int offset = 0;
                System.arraycopy(rmsData, offset, saveData, 0, saveDataLen);
                unflattenInto(rmsData, carSaveData, offset += saveDataLen);
                
                unflattenInto(rmsData, instance.stageTable, offset += carSaveDataLen);
                
                System.arraycopy(rmsData, offset += stageTableLen, instance.boardStatus, 0, carAvailableLen);
                
                unflattenInto(rmsData, instance.raceGrades, offset += carAvailableLen);
                // Advanced separately because the board loop below moves offset itself, one row at
                // a time.
                offset += carPropertiesLen;

                for (int i = 0; i < instance.installedParts.length; i++) {
                    System.arraycopy(rmsData, offset, instance.installedParts[i], 0, instance.installedParts[i].length);
                    offset += instance.installedParts[i].length;
                }
                
                // each record is stored as 8 big-endian bytes
                for (int j = 0; j < bestRecords.length; j++) {
                    // Bytes are masked with 0xFFL before shifting, so a negative byte does not
                    // sign-extend into the higher bits. Example: seven zero bytes followed by 0x01
                    // give 1; bytes 00 00 00 00 00 00 01 00 give 256.
                    bestRecords[j] = ((rmsData[offset] & 0xFFL) << 56) | ((rmsData[offset + 1] & 0xFFL) << 48) | ((rmsData[offset + 2] & 0xFFL) << 40) | ((rmsData[offset + 3] & 0xFFL) << 32) | ((rmsData[offset + 4] & 0xFFL) << 24) | ((rmsData[offset + 5] & 0xFFL) << 16) | ((rmsData[offset + 6] & 0xFFL) << 8) | (rmsData[offset + 7] & 0xFFL);
                    offset += 8;
                }
                for (int k = 0; k < instance.ownedParts.length; k++) {
                    for (int d = 0; d < instance.ownedParts[k].length; d++) {
                        System.arraycopy(rmsData, offset, instance.ownedParts[k][d], 0, instance.ownedParts[k][d].length);
                        offset += instance.ownedParts[k][d].length;
                    }
                }
                
                // openTracks is the last block, so offset plus its length equals
                // rmsData.length whenever the size check passed.
                System.arraycopy(rmsData, offset, instance.openTracks, 0, purchaseCountsLen);
                
                new StringBuffer().append("rmsData.length = ").append(rmsData.length).append(", srcPos = ").append(offset + purchaseCountsLen).toString();
            }
            // Runs whether or not the record was unpacked, so these values always match the
            // current saveData and carSaveData.
            instance.energyAmount = readInt(saveData, 4);
            instance.bonusScore = readShort(saveData, 12);
            
            new StringBuffer().append("playerFlowerNum = ").append(instance.bonusScore).toString();
            instance.cash = readInt(saveData, 8);
            
            for (int l = 0; l < instance.progress.length; l++) {
                instance.progress[l] = readShort(carSaveData[l], 3);
            }
        }
        
        // Strings and fonts load even when no record exists; both have their own once-only guards.
        instance.initStrings();
        loadFonts();
        
        // Each image or table is fetched by its numeric resource id. Related tables come in
        // groups: a short list from decodeShorts, rectangles from decodeQuadRows, row tables from
        // decodeRows, then the image sheet they index.
        instance.cursorIcon = ResourceLoader.loadImageById(268475531);
        instance.animationImage = ResourceLoader.loadImageById(268475946);
        instance.bottomBarImage = ResourceLoader.loadImageById(268498905);
        instance.crashImage = ResourceLoader.loadImageById(268497326);
        instance.footerImage = ResourceLoader.loadImageById(268502455);
        
        instance.aniFrames = SpriteRenderer.decodeShorts(ResourceLoader.readResource(805348514));
        instance.aniFrameSets = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(805348736));
        SpriteRenderer.decodeRows(ResourceLoader.readResource(805348727));
        instance.cursorImage = ResourceLoader.loadImageById(805349000);
        
        menuRegionCoords = SpriteRenderer.decodeShorts(ResourceLoader.readResource(805383940));
        menuRegionRects = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(805383979));
        hitImage = ResourceLoader.loadImageById(805384022);
        
        cursorImage2 = ResourceLoader.loadImageById(268528472);
        
        iconCoords = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536889564));
        iconRects = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536889809));
        iconSequences = SpriteRenderer.decodeRows(ResourceLoader.readResource(536889765));
        itemImage = ResourceLoader.loadImageById(536890200);
                
        angles = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536943835));
        angleLayouts = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536943868));
        badgeSheet = ResourceLoader.loadImageById(536943907);
        
        headerTitleCoords = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536945108));
        headerTitleRows = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536945200));
        SpriteRenderer.decodeRows(ResourceLoader.readResource(536945189));
        headerTitleImage = ResourceLoader.loadImageById(536945303);
        pauseCursorImage = ResourceLoader.loadImageById(536950112);
        
        instance.animSlots = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536950348));
        instance.animFrameRows = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536950537));
        instance.animSequences = SpriteRenderer.decodeRows(ResourceLoader.readResource(536950493));
        instance.animSheet = ResourceLoader.loadImageById(536950762);
        
        instance.imageData = new byte[6][];
        instance.imageData[0] = ResourceLoader.readResource(-1610612219);
        instance.imageData[1] = ResourceLoader.readResource(-1610584716);
        instance.imageData[2] = ResourceLoader.readResource(-1342176796);
        instance.imageData[3] = ResourceLoader.readResource(-1342144117);
        instance.imageData[4] = ResourceLoader.readResource(-1073710858);
        instance.imageData[5] = ResourceLoader.readResource(-1073741240);
        
        instance.indexCube = new byte[5][][];
        instance.indexCube[0] = new byte[4][];
        instance.indexCube[0][0] = ResourceLoader.readResource(-1610587288);
        instance.indexCube[0][1] = ResourceLoader.readResource(-1610586766);
        instance.indexCube[0][2] = ResourceLoader.readResource(-1610586244);
        instance.indexCube[0][3] = ResourceLoader.readResource(-1610585722);
        
        instance.indexCube[1] = new byte[5][];
        instance.indexCube[1][0] = ResourceLoader.readResource(-1610566324);
        instance.indexCube[1][1] = ResourceLoader.readResource(-1610565928);
        instance.indexCube[1][2] = ResourceLoader.readResource(-1610565532);
        instance.indexCube[1][3] = ResourceLoader.readResource(-1610565136);
        instance.indexCube[1][4] = ResourceLoader.readResource(-1610564740);
        
        instance.indexCube[2] = new byte[5][];
        instance.indexCube[2][0] = ResourceLoader.readResource(-1342148055);
        instance.indexCube[2][1] = ResourceLoader.readResource(-1342147371);
        instance.indexCube[2][2] = ResourceLoader.readResource(-1342146687);
        instance.indexCube[2][3] = ResourceLoader.readResource(-1342146003);
        instance.indexCube[2][4] = ResourceLoader.readResource(-1342145319);
        
        instance.indexCube[3] = new byte[4][];
        instance.indexCube[3][0] = ResourceLoader.readResource(-1342125429);
        instance.indexCube[3][1] = ResourceLoader.readResource(-1342125066);
        instance.indexCube[3][2] = ResourceLoader.readResource(-1342124703);
        instance.indexCube[3][3] = ResourceLoader.readResource(-1342124340);
        
        instance.indexCube[4] = new byte[0][];
        
        instance.bannerImages = new Image[6];
        instance.bannerImages[0] = ResourceLoader.loadImageById(805374696);
        instance.bannerImages[1] = ResourceLoader.loadImageById(805375722);
        instance.bannerImages[2] = ResourceLoader.loadImageById(805376815);
        instance.bannerImages[3] = ResourceLoader.loadImageById(805377860);
        instance.bannerImages[4] = ResourceLoader.loadImageById(805378785);
        instance.bannerImages[5] = ResourceLoader.loadImageById(805379978);
        
        // Allocated only when still null, so repeated calls keep existing values.
        if (instance.shownStats == null) {
            instance.shownStats = new short[4];
        }
        if (instance.installedStats == null) {
            instance.installedStats = new short[4];
        }
        
        titleFrameCoords = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536955389));
        titleFrameRows = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536955418));
        SpriteRenderer.decodeRows(ResourceLoader.readResource(536955452));
        titleFrameImage = ResourceLoader.loadImageById(536955461);
        
        characterImages = new Image[4];
        characterImages[0] = ResourceLoader.loadImageById(1342177280);
        characterImages[1] = ResourceLoader.loadImageById(1342184063);
        characterImages[2] = ResourceLoader.loadImageById(1342190940);
        characterImages[3] = ResourceLoader.loadImageById(1342198303);
        instance.bgImage = ResourceLoader.loadImageById(1342209243);
        instance.helpImage = ResourceLoader.loadImageById(1342204897);
        instance.lanePositions = SpriteRenderer.decodeShorts(ResourceLoader.readResource(1342209781));
        instance.laneLayouts = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(1342209843));
        instance.iconImage = ResourceLoader.loadImageById(1342209990);
        
        instance.effectCodes = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536967084));
        instance.effectRows = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536967205));
        instance.depthLayouts = SpriteRenderer.decodeRows(ResourceLoader.readResource(536967692));
        instance.spriteSheet = ResourceLoader.loadImageById(536967759);

        instance.headerTileImage = ResourceLoader.loadImageById(537006343);
        instance.backgroundImage = ResourceLoader.loadImageById(536979579);
        instance.boardStripImage = ResourceLoader.loadImageById(537006445);
        
        instance.iconImages = new Image[4];
        instance.iconImages[0] = ResourceLoader.loadImageById(268541555);
        instance.iconImages[1] = ResourceLoader.loadImageById(268541662);
        instance.iconImages[2] = ResourceLoader.loadImageById(268541973);
        instance.iconImages[3] = ResourceLoader.loadImageById(268542079);
                
        mapTileCodes = SpriteRenderer.decodeShorts(ResourceLoader.readResource(805381003));
        frameSprites = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(805381074));
        frameOrder = SpriteRenderer.decodeRows(ResourceLoader.readResource(805381048));
        gridImage = ResourceLoader.loadImageById(805381124);
        
        instance.frameIndices = SpriteRenderer.decodeShorts(ResourceLoader.readResource(537012223));
        instance.speedLayouts = SpriteRenderer.decodeRows(ResourceLoader.readResource(537012847));
        instance.frameRegions = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(537012352));
        instance.overlayImage = ResourceLoader.loadImageById(537012859);
        // Runs after every resource above has been read; anything fetched later has to be read
        // again through ResourceLoader.
        ResourceLoader.clearCache();
    }
    
    /**
     * Copies each backup array into the live save arrays, then resets the board, best records and
     * purchases to a fresh state and re-derives cash, energy, bonus score and progress the same
     * way loadSaveData does.
     */
    private void restoreBackup() {
        System.arraycopy(backupHeader, 0, saveData, 0, saveData.length);
        for (int i = 0; i < backupBlocks.length; i++) {
            System.arraycopy(backupBlocks[i], 0, carSaveData[i], 0, carSaveData[i].length);
        }
        for (int j = 0; j < backupRows.length; j++) {
            System.arraycopy(backupRows[j], 0, stageTable[j], 0, stageTable[j].length);
        }
        System.arraycopy(backupRank, 0, boardStatus, 0, boardStatus.length);
        for (int k = 0; k < raceGrades.length; k++) {
            System.arraycopy(backupRankRows[k], 0, raceGrades[k], 0, raceGrades[k].length);
        }
        // New arrays are allocated rather than cleared, so any other reference to the old arrays
        // keeps their old contents.
        installedParts = new byte[6][8];
        ownedParts = new byte[6][8][3];
        energyAmount = readInt(saveData, 4);
        bonusScore = readShort(saveData, 12);
        cash = readInt(saveData, 8);
        new StringBuffer().append("\u521d\u59cb\u91d1\u94b1\uff1a").append(cash).toString();
        for (int d = 0; d < progress.length; d++) {
            progress[d] = readShort(carSaveData[d], 3);
        }
        // Fixed at six records; this length feeds the bestRecords term of the size check on the
        // next load.
        bestRecords = new long[6];
        openTracks = new byte[6];
        // Only the first purchase slot starts at 1, matching the field's initial value.
        openTracks[0] = 1;
        currentCarIndex = saveData[2];
    }
    

    /**
     * Runs only while buttonImages is null. Any exception, including a missing UTF-8 decoder, is
     * printed and swallowed. Because the array is assigned before the loads, a failure part way
     * through leaves it partly filled and is never retried.
     */
    private static void loadFonts() {
        try {
            if (TextRenderer.buttonImages == null) {
                TextRenderer.buttonImages = new Image[2];
                TextRenderer.buttonImages[0] = ResourceLoader.loadImageById(268528584);
                TextRenderer.buttonImages[1] = ResourceLoader.loadImageById(268535009);
                final String charset;
                TextRenderer.iconCharset = (charset = new String(ResourceLoader.readResource(268541451), "UTF-8"));
                new StringBuffer().append("STR_MENU_FONT = ").append(charset).toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guarded by the static acceptLabel, so the block runs once per process. Instance fields set
     * here, such as pauseLabels or descriptions, are filled only on the instance whose call ran
     * the block first.
     */
    private void initStrings() {
        if (acceptLabel == null) {
            acceptLabel = ResourceLoader.getString(0);
            cancelLabel = ResourceLoader.getString(1);
            confirmLabel = ResourceLoader.getString(2);
            backLabel = ResourceLoader.getString(3);
            settingsText = ResourceLoader.getString(4);
            continueText = ResourceLoader.getString(5);
            careerText = ResourceLoader.getString(7);
            backText = ResourceLoader.getString(8);
            nextText = ResourceLoader.getString(9);
            resetQuestion = ResourceLoader.getString(41);
            menuText = ResourceLoader.getString(19);
            buttonText = ResourceLoader.getString(20);
            // Each helpTopics row takes two consecutive ids: row 0 gets 193 and 194, row 1 gets
            // 195 and 196. Rows must already exist with at least two slots.
            for (int i = 0; i < helpTopics.length; i++) {
                helpTopics[i][0] = ResourceLoader.getString(193 + (i << 1));
                helpTopics[i][1] = ResourceLoader.getString(194 + (i << 1));
            }
            String appProperty = ((MIDlet) GameEngine.midlet).getAppProperty("MIDlet-Version");
            new StringBuffer().append("verion = ").append(appProperty).toString();
            int placeholderPos;
            // replace the "#Ver#" placeholder with the installed version
            if (appProperty != null && appProperty.length() > 0 && (placeholderPos = pageText.indexOf("#Ver#")) != -1) {
                pageText = new StringBuffer().append(pageText.substring(0, placeholderPos)).append("Version:").append(appProperty)
                        .append(pageText.substring(placeholderPos + 5)).toString();
            }
            extraLabels = new String[4];
            fillStrings(extraLabels, 174);
            pauseTitle = ResourceLoader.getString(21);
            resumeLabel = ResourceLoader.getString(22);
            backLabel2 = ResourceLoader.getString(40);
            restartLabel = ResourceLoader.getString(23);
            restartQuestion = ResourceLoader.getString(24);
            optionsLabel = ResourceLoader.getString(27);
            helpLabel = ResourceLoader.getString(28);
            mainMenuLabel = ResourceLoader.getString(29);
            mainMenuQuestion = ResourceLoader.getString(30);
            quitQuestion = ResourceLoader.getString(32);
            soundLabel = ResourceLoader.getString(33);
            vibrationLabel = ResourceLoader.getString(34);
            onText = ResourceLoader.getString(35);
            offText = ResourceLoader.getString(36);
            errorText = ResourceLoader.getString(6);
            loadText = ResourceLoader.getString(14);
            lapsLabel = ResourceLoader.getString(16);
            pressKeyPrompt = ResourceLoader.getString(192);
            // Both menus share the same string references; the workshop menu adds a literal label
            // at position 2, so its later entries sit one slot further on.
            pauseLabels = new String[] {resumeLabel, restartLabel, optionsLabel, helpLabel, mainMenuLabel};
            workshopPauseLabels = new String[] {resumeLabel, restartLabel, "\u8fd4\u56de\u5de5\u4f5c\u5ba4", optionsLabel, helpLabel, mainMenuLabel};
            descriptions = new String[5][];
            // Five rows of two strings: ids 72 to 76 in column 0 and 77 to 81 in column 1.
            for (int i = 0; i < descriptions.length; i++) {
                descriptions[i] = new String[2];
                descriptions[i][0] = ResourceLoader.getString(i + 72);
                descriptions[i][1] = ResourceLoader.getString(i + 77);
            }
            optionNames = new String[2];
            optionNames[0] = soundLabel;
            optionNames[1] = vibrationLabel;
            messageScrollX = 3;
            carDetails = new String[4][];
            // Four rows of three strings, with ids 56 to 59, 64 to 67 and 68 to 71 by column.
            for (int i = 0; i < carDetails.length; i++) {
                carDetails[i] = new String[3];
                carDetails[i][0] = ResourceLoader.getString(i + 56);
                carDetails[i][1] = ResourceLoader.getString(i + 64);
                carDetails[i][2] = ResourceLoader.getString(i + 68);
            }
            notes = new String[4];
            fillStrings(notes, 60);
            buttonLabels = new String[4];
            fillStrings(buttonLabels, 93);
            distanceLabel = ResourceLoader.getString(97);
            requiredLevelLabel = ResourceLoader.getString(98);
            raceModeNames = new String[5];
            fillStrings(raceModeNames, 82);
            trackNames = new String[6];
            fillStrings(trackNames, 87);
            trackLabel = ResourceLoader.getString(100);
            bestTimeLabel = ResourceLoader.getString(101);
            itemDescriptions = new String[6];
            fillStrings(itemDescriptions, 102);
            firstStatName = ResourceLoader.getString(108);
            secondStatName = ResourceLoader.getString(109);
            thirdStatName = ResourceLoader.getString(110);
            fourthStatName = ResourceLoader.getString(111);
            firstStatUnit = ResourceLoader.getString(113);
            secondStatUnit = ResourceLoader.getString(114);
            thirdStatUnit = ResourceLoader.getString(115);
            fourthStatUnit = ResourceLoader.getString(116);
            tabNames = new String[8];
            fillStrings(tabNames, 130);
            // Equals 8, the size allocated just above.
            itemRowCount = tabNames.length;
            pricePrefix = ResourceLoader.getString(121);
            priceSuffix = ResourceLoader.getString(122);
            notBoughtText = ResourceLoader.getString(118);
            noCashText = ResourceLoader.getString(119);
            if (colorNames == null) {
                colorNames = new String[7][4];
            }
            if (colorValues == null) {
                colorValues = new int[7][4];
            }
            // Column 0 of every row gets string 138 and value 0. The remaining columns start from
            // base id 139 + 3i, so 139 for row 0 and 157 for row 6, and take their values from
            // LevelTables. LevelTables.partPrices[i] may have at most three entries, and
            // LevelTables.partPrices[i] at least as many.
            for (int i = 0; i < colorNames.length; i++) {
                colorNames[i][0] = ResourceLoader.getString(138);
                colorValues[i][0] = 0;
                fillStringsRange(colorNames[i], 139 + i * 3, 1);
                for (int j = 0; j < LevelTables.partPrices[i].length; j++) {
                    colorValues[i][j + 1] = LevelTables.partPrices[i][j];
                }
            }
            if (levelLabels == null) {
                levelLabels = new String[4];
            }
            // Reuses strings already loaded above, so this step must stay after tabNames is
            // filled.
            levelLabels[0] = backText;
            levelLabels[1] = tabNames[2];
            levelLabels[2] = nextText;
            levelLabels[3] = ResourceLoader.getString(10);
            if (eventHints == null) {
                eventHints = new String[3];
            }
            fillStrings(eventHints, 160);
            eventTitle = ResourceLoader.getString(11);
            eventSubtitle = ResourceLoader.getString(12);
            doneText = ResourceLoader.getString(163);
            eventNoteTwo = ResourceLoader.getString(164);
            eventFooter = ResourceLoader.getString(173);
            if (descriptions2 == null) {
                descriptions2 = new String[4];
            }
            fillStrings(descriptions2, 165);
            if (titles == null) {
                titles = new String[4];
            }
            fillStrings(titles, 169);
            playerLevelLabel = ResourceLoader.getString(178);
            cashLabel = ResourceLoader.getString(179);
            trackDescriptions = new String[6];
            fillStrings(trackDescriptions, 48);
            // These public static arrays are allocated and filled in one step.
            fillStrings(soundNames = new String[3], 230);
            fillStrings(imageNames = new String[6], 233);
            fillStrings(fileNames = new String[3], 239);
            fillStrings(stageTitles = new String[2], 242);
            // Also fills text owned by GameData and Game, so those classes get their strings only
            // once this block has run.
            GameData.titleText = ResourceLoader.getString(247);
            GameData.bodyText = ResourceLoader.getString(248);
            fillStrings(Game.helpLines = new String[2], 249);
        }
    }
	/*
	 * Runs the in-game pause menu and its sub-screens. handleKeys reads latched key bits from
	 * KeyState and either moves the shared static selection or switches screens. drawMenu paints
	 * whichever screen the static state field names, so both methods must agree on state and
	 * selectedRow. Two pause layouts exist, chosen by GameData.careerEvent: six entries when it is 0
	 * and seven otherwise, where the extra entry opens the return-to-workshop confirmation 156.
	 * drawMenu also installs Game.gameScreen.shownPauseLabels, which the pause screen's key wrapping reads,
	 * so a frame must be drawn before keys are handled on screen 150.
	 */
 // Glyph size used for text layout
	
	/**
	 * Copies consecutive resource strings into every slot, with dest[i] receiving string
	 * resIdOffset + i; an array of 3 with offset 40 gets ids 40, 41 and 42.
	 */
	public static void fillStrings(String[] dest, int resIdOffset) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = ResourceLoader.getString(resIdOffset + i);
		}
	}
	
	/**
	 * Leaves dest[0] untouched and fills from slot 1, shifting ids down by one: with length 3 and
	 * offset 40, dest[1] gets id 40 and dest[2] gets id 41.
	 */
	private static void fillStringsRange(String[] dest, int resIdOffset, int startIndex) {
		for (int i = 1; i < dest.length; i++) {
			dest[i] = ResourceLoader.getString(resIdOffset + i - 1);
		}
	}
	
	/**
	 * Dispatches latched keys for the current screen. The first branch serves the six-entry pause
	 * layout (careerEvent 0) and returns early. The second serves the seven-entry layout, whose
	 * extra entry 2 shifts options, screen 152, screen 155 and quit down by one index.
	 */
	public final void handleKeys() {
		// Never reassigned, so both exit paths below set pendingRow and pendingSubIndex to 0.
		int newStage = 0;
		if ((GameData.careerEvent) == 0) {
			switch (state) {
			case 150: { // Pause menu
				// Bits 8 or 4096 move up; decrementing below 0 wraps to the last entry, for
				// example from 0 to 5 with six labels.
				if ((KeyState.isLatched(8) || KeyState.isLatched(4096))) {
					if (--selectedRow < 0) {
						// Wrap around
						selectedRow = Game.gameScreen.shownPauseLabels.length - 1;
					}
				} else if ((KeyState.isLatched(16) || KeyState.isLatched(262144))) {
					// Bits 16 or 262144 move down, wrapping past the last entry back to 0.
					if (++selectedRow >= Game.gameScreen.shownPauseLabels.length) {
						// Wrap around
						selectedRow = 0;
					}
				} else if ((KeyState.isLatched(32) || KeyState.isLatched(2)
						|| KeyState.isLatched(32768))) {
					// Bits 32, 2 or 32768 confirm the highlighted entry.
					switch (selectedRow) {
					case 0: // Resume game
						// Resuming clears the suspended flag and, except on platforms whose name
						// starts with NokiaN73, plays sound 2 + difficulty / 2 with the flag true;
						// difficulty 3 gives 2 + 1 = 3 by integer division.
						Game.suspended = false;
						if (!Game.platform
								.startsWith("NokiaN73")) {
							SoundPlayer
							.playSound(
									2 + GameData.difficulty
									/ 2,
									true);
						}
						break;
					case 1:
						// Entry 1 opens the return-to-main-menu confirmation.
						setScreen(153);
						break;
					case 2:
						// On NokiaN73 the options screen starts on row 1, because drawMenu hides
						// row 0 there and the up and down keys do not move the selection.
						setScreen(151);
						if (Game.platform
								.startsWith("NokiaN73")) {
							selectedRow = 1;
						}
						selectedSubIndex = 0;
						break;
					case 3:
						setScreen(152);
						break;
					case 4:
						setScreen(155);
						break;
					case 5: // Quit confirmation
						setScreen(154);
						break;
					}
				}
				break;
			}
			case 151: // Option toggles
				// Bit 4 leaves the options screen and returns to the pause menu.
				if ((KeyState.isLatched(4))) {
					setScreen(150);
				} else if ((KeyState.isLatched(8)) || (KeyState.isLatched(4096))) {
					// The selection moves only off NokiaN73, but the wrap check still runs and
					// keeps the index within optionNames.
					if (!Game.platform
							.startsWith("NokiaN73")) {
						selectedRow--;
					}
					if (selectedRow < 0) {
						selectedRow = optionNames.length - 1;
					}
				} else if ((KeyState.isLatched(16)) || (KeyState.isLatched(262144))) {
					if (!Game.platform
							.startsWith("NokiaN73")) {
						selectedRow++;
					}
					if (selectedRow >= optionNames.length) {
						selectedRow = 0;
					}
				} else if ((KeyState.isLatched(64)) || (KeyState.isLatched(128))
						|| (KeyState.isLatched(16384)) || (KeyState.isLatched(65536))) {
					// Bits 64, 128, 16384 or 65536 flip the highlighted option; a flag of 0
					// becomes 1 and any other value becomes 0.
					if (flags[selectedRow] == 0) {
						setOptionValue(selectedRow, 1);
					} else {
						setOptionValue(selectedRow, 0);
					}
				}
				break;
			case 152: {
				// Screen 152 responds only to bit 4, which returns to the pause menu.
				if ((KeyState.isLatched(4))) {
					setScreen(150);
					break;
				}
				break;
			}
			case 153: { // Restart confirmation
				// With two choices every direction key toggles, because incrementing past 1 wraps
				// to 0, so up and down behave alike.
				if ((KeyState.isLatched(8)) || (KeyState.isLatched(16))
						|| (KeyState.isLatched(4096))
						|| (KeyState.isLatched(262144))) {
					selectedRow++;
					if (selectedRow > 1) {
						selectedRow = 0;
					}
				} else if ((KeyState.isLatched(32)) || (KeyState.isLatched(2))
						|| (KeyState.isLatched(32768))) {
					// Choice 0 goes back to the pause menu; choice 1 restarts the race.
					if (selectedRow == 0) {
						setScreen(150);
					} else {
						restartRace();
					}
				}
				break;
			}
			case 154: { // Quit confirmation
				if ((KeyState.isLatched(8)) || (KeyState.isLatched(16))
						|| (KeyState.isLatched(4096))
						|| (KeyState.isLatched(262144))) {
					selectedRow++;
					if (selectedRow > 1) {
						selectedRow = 0;
					}
				} else if ((KeyState.isLatched(32)) || (KeyState.isLatched(2))
						|| (KeyState.isLatched(32768))) {
					if (selectedRow == 0) {
						setScreen(150);
					} else {
						// Choice 1 shuts the application down by calling destroyApp(true) and then
						// notifyDestroyed on the MIDlet.
						GameEngine.midlet.destroyApp(true);
						((MIDlet) (GameEngine.midlet))
						.notifyDestroyed();
					}
				}
				break;
			}
			case 155: {
				// Uses the same two-way toggle as the other confirmations.
				if ((KeyState.isLatched(8)) || (KeyState.isLatched(16))
						|| (KeyState.isLatched(4096))
						|| (true == KeyState.isLatched(262144))) {
					selectedRow++;
					if (selectedRow > 1) {
						selectedRow = 0;
					}
				} else if ((KeyState.isLatched(32)) || (KeyState.isLatched(2))
						|| (KeyState.isLatched(32768))) {
					if (selectedRow == 0) {
						// Choice 0 returns to the pause menu through Game.gameScreen rather than
						// through this instance.
						Game.gameScreen.setScreen(150);
					} else {
						// Choice 1 resumes, clears the menu, sets game state 5, switches to screen
						// 120 and starts progress 15. It then records page 101 and zeroes
						// pendingRow and pendingSubIndex.
						Game.suspended = false;
						Game.raceScene.unloadRace();
						Game.setState(5);
						setScreen(120);
						Game.startProgress(15);
						pendingScreen = 101;
						pendingRow = pendingSubIndex = newStage;
					}
				}
				break;
			}
			}
			
			return;
		}
		
		// Seven-entry layout used when careerEvent is nonzero; screens 151 to 155 behave as in the
		// branch above.
		switch (state) {
		case 150: { // Pause menu
			if ((KeyState.isLatched(8)) || (KeyState.isLatched(4096))) {
				if (--selectedRow < 0) {
					// Wrap around
					selectedRow = Game.gameScreen.shownPauseLabels.length - 1;
				}
			} else if ((KeyState.isLatched(16)) || (KeyState.isLatched(262144))) {
				if (++selectedRow >= Game.gameScreen.shownPauseLabels.length) {
					// Wrap around
					selectedRow = 0;
				}
			} else if ((KeyState.isLatched(32)) || (KeyState.isLatched(2))
					|| (KeyState.isLatched(32768))) {
				// Entries map as 0 resume, 1 main-menu confirmation, 2 workshop confirmation, 3
				// options, 4 screen 152, 5 screen 155 and 6 quit.
				switch (selectedRow) {
				case 0: // Resume game
					Game.suspended = false;
					if (!Game.platform
							.startsWith("NokiaN73")) {
						SoundPlayer
						.playSound(
								2 + GameData.difficulty
								/ 2,
								true);
					}
					break;
				case 1:
					setScreen(153);
					break;
				case 2: // Return-to-workshop confirmation
					setScreen(156);
					break;
				case 3:
					setScreen(151);
					if (Game.platform
							.startsWith("NokiaN73")) {
						selectedRow = 1;
					}
					selectedSubIndex = 0;
					break;
				case 4:
					setScreen(152);
					break;
				case 5:
					setScreen(155);
					break;
				case 6: // Quit confirmation
					setScreen(154);
					break;
				}
			}
			break;
		}
		case 151: // Option toggles
			if ((KeyState.isLatched(4))) {
				setScreen(150);
			} else if ((KeyState.isLatched(8)) || (KeyState.isLatched(4096))) {
				if (!Game.platform
						.startsWith("NokiaN73")) {
					selectedRow--;
				}
				if (selectedRow < 0) {
					selectedRow = optionNames.length - 1;
				}
			} else if ((KeyState.isLatched(16)) || (KeyState.isLatched(262144))) {
				if (!Game.platform
						.startsWith("NokiaN73")) {
					selectedRow++;
				}
				if (selectedRow >= optionNames.length) {
					selectedRow = 0;
				}
			} else if ((KeyState.isLatched(64)) || (KeyState.isLatched(128))
					|| (KeyState.isLatched(16384)) || (KeyState.isLatched(65536))) {
				if (flags[selectedRow] == 0) {
					setOptionValue(selectedRow, 1);
				} else {
					setOptionValue(selectedRow, 0);
				}
			}
			break;
		case 152:
			if ((KeyState.isLatched(4))) {
				setScreen(150);
				break;
			}
			break;
		case 153: // Restart confirmation
			if ((KeyState.isLatched(8)) || (KeyState.isLatched(16))
					|| (KeyState.isLatched(4096))
					|| (KeyState.isLatched(262144))) {
				selectedRow++;
				if (selectedRow > 1) {
					selectedRow = 0;
				}
			} else if ((KeyState.isLatched(32)) || (KeyState.isLatched(2))
					|| (KeyState.isLatched(32768))) {
				if (selectedRow == 0) {
					setScreen(150);
				} else {
					restartRace();
				}
			}
			break;
		case 154: // Quit confirmation
			if ((KeyState.isLatched(8)) || (KeyState.isLatched(16))
					|| (KeyState.isLatched(4096))
					|| (KeyState.isLatched(262144))) {
				selectedRow++;
				if (selectedRow > 1) {
					selectedRow = 0;
				}
			} else if ((KeyState.isLatched(32)) || (KeyState.isLatched(2))
					|| (KeyState.isLatched(32768))) {
				if (selectedRow == 0) {
					setScreen(150);
				} else {
					GameEngine.midlet.destroyApp(true);
					((MIDlet) (GameEngine.midlet))
					.notifyDestroyed();
				}
			}
			break;
		case 155:
			if ((KeyState.isLatched(8)) || (KeyState.isLatched(16))
					|| (KeyState.isLatched(4096))
					|| (true == KeyState.isLatched(262144))) {
				selectedRow++;
				if (selectedRow > 1) {
					selectedRow = 0;
				}
			} else if ((KeyState.isLatched(32)) || (KeyState.isLatched(2))
					|| (KeyState.isLatched(32768))) {
				if (selectedRow == 0) {
					Game.gameScreen.setScreen(150);
				} else {
					Game.suspended = false;
					Game.raceScene.unloadRace();
					Game.setState(5);
					setScreen(120);
					Game.startProgress(15);
					pendingScreen = 101;
					pendingRow = pendingSubIndex = newStage;
				}
			}
			break;
		case 156: // Return-to-workshop confirmation
			if ((KeyState.isLatched(8)) || (KeyState.isLatched(16))
					|| (KeyState.isLatched(4096))
					|| (KeyState.isLatched(262144))) {
				selectedRow++;
				if (selectedRow > 1) {
					selectedRow = 0;
				}
			} else if ((KeyState.isLatched(32)) || (KeyState.isLatched(2))
					|| (KeyState.isLatched(32768))) {
				if (selectedRow == 0) {
					setScreen(150);
				} else {
					if (selectedRow == 0) {
						Game.gameScreen.setScreen(150);
					} else {
						// Accepting takes the same exit as screen 155, but records page 202 and
						// loads the stats for currentCarIndex.
						Game.suspended = false;
						Game.raceScene.unloadRace();
						Game.setState(5);
						setScreen(120);
						Game.startProgress(15);
						pendingScreen = 202;
						pendingRow = pendingSubIndex = newStage;
						loadCarSlotValues(currentCarIndex);
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Restarts the paused race in a fixed order: it clears the suspended flag and
	 * the menu, sets game state 7, sets screen state 204, starts progress 55 and then reloads
	 * images.
	 */
	private static void restartRace() {
		Game.suspended = false;
		Game.raceScene.unloadRace();
		Game.setState(7);
		GameData.screenState = 204;
		Game.startProgress(55);
		Game.loadImages();
	}
	
	/**
	 * Paints a fixed panel and then the screen named by state. The selected row is marked by the
	 * overlay image with a rotated copy beside it. Text x positions assume every glyph is
	 * charWidth wide.
	 */
	public static void drawMenu(Graphics g) {
		int lineHeight = TextRenderer.charWidth;
		// Spreads six rows over 140 pixels, dividing the leftover space among five gaps; charWidth
		// 12 gives (140 - 72) / 5 = 13. The value turns negative once charWidth exceeds 24,
		// because Java division truncates toward zero.
		int margin = (140 - lineHeight * 6) / 5;
		Game.gameScreen.headerTileImage.getHeight();
		// Left edge of a strip 13 cursor widths wide, centered on screen; x and menuX hold the
		// same value.
		int x = (GameEngine.screenWidth - 13 * cursorImage2
				.getWidth()) >> 1;
		int y = 115;
		int menuHeight = Game.gameScreen.headerTileImage.getHeight();
		// Places the panel top so that a band one button image high ends at y 100.
		int menuY = 100 - menuHeight;
		int cursorWidth = cursorImage2.getWidth();
		int menuX = (GameEngine.screenWidth - cursorWidth * 13) >> 1;
		// The panel fill is a fixed 156 by 221 pixels. The two outlines use the strip width and
		// the cursor or button image height, drawn one pixel outside the strip. The white one
		// (16777215 is 0xFFFFFF) is drawn last, so it covers the first where they overlap.
		g.setColor(5267065);
		g.fillRect(menuX, menuY, 156, 221);
		g.setColor(12763842);
		g.drawRect(menuX - 1, menuY - 1, cursorWidth * 13 + 1,
				cursorImage2.getHeight() + 1);
		g.setColor(16777215);
		g.drawRect(menuX - 1, menuY - 1, cursorWidth * 13 + 1,
				menuHeight + 1);
		
		int index;
		
		switch (state) {
		case 150: { // Pause menu
			// Titles are centered by length times charWidth; screen width 240 with 4 characters of
			// width 12 gives (240 - 48) / 2 = 96.
			drawBorderedText(g, pauseTitle, (GameEngine.screenWidth - pauseTitle.length()
					* TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			if ((GameData.careerEvent) == 0) {
				// Installs the label set that matches handleKeys' layout, pauseLabels for careerEvent 0 and workshopPauseLabels
				// otherwise, so that its wrapping uses the right length.
				Game.gameScreen.shownPauseLabels = Game.gameScreen.pauseLabels;
			} else {
				Game.gameScreen.shownPauseLabels = Game.gameScreen.workshopPauseLabels;
			}
			for (int i = 0; i < Game.gameScreen.shownPauseLabels.length; i++) {
				if (i == selectedRow) {
					// Centers the overlay vertically on the text row and draws it at x. A copy
					// rotated 180 degrees (MIDP Sprite transform 3) goes immediately to its right,
					// anchored at the row's y.
					int yOffset = (pauseCursorImage.getHeight() - lineHeight) >> 1;
					g.drawImage(pauseCursorImage, x,
							y - yOffset + 3, 0);
					g.drawRegion(pauseCursorImage, 0, 0,
							pauseCursorImage.getWidth(),
							pauseCursorImage.getHeight(), 3, x
							+ pauseCursorImage.getWidth(), y, 0);
					
					int textX = (GameEngine.screenWidth - Game.gameScreen.shownPauseLabels[i]
							.length() * TextRenderer.charWidth) >> 1;
					drawShadowText(g, Game.gameScreen.shownPauseLabels[i], textX,
							y + 4, 0, 16777215);
				} else {
					int textX = (GameEngine.screenWidth - Game.gameScreen.shownPauseLabels[i]
							.length() * TextRenderer.charWidth) >> 1;
					// Unselected rows use plain bitmap text without the shadow.
					drawBitmapText(g, Game.gameScreen.shownPauseLabels[i], textX, y + 4);
				}
				
				// Rows start at y 115 and advance by one line height plus the computed gap.
				y += lineHeight + margin;
			}
			drawLeftSoftKey(g, confirmLabel);
			return;
		}
		case 151: { // Option toggles
			// Rows start at 150 and advance by two line heights only for rows actually drawn, so
			// on NokiaN73, which hides row 0, row 1 takes the first slot.
			int rowY = 150;
			drawBorderedText(g, optionsLabel, (GameEngine.screenWidth - optionsLabel.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			for (index = 0; index < 2; index++) {
				if (!Game.platform.startsWith("NokiaN73") || index != 0) {
					if (index == selectedRow) {
						int yOffset = (pauseCursorImage.getHeight() - lineHeight) >> 1;
						g.drawImage(pauseCursorImage, x,
								rowY + 3 - yOffset, 0);
						g.drawRegion(pauseCursorImage, 0, 0,
								pauseCursorImage.getWidth(),
								pauseCursorImage.getHeight(),
								3,
								x
								+ pauseCursorImage
								.getWidth(),
								rowY, 0);
						// Option columns are placed from the current font's width of the title
						// optionsLabel, not from charWidth. The label starts 20 pixels left of that
						// centered position, and the value starts 60 pixels right of the label.
						int textX = ((GameEngine.screenWidth - g
								.getFont()
								.stringWidth(optionsLabel)) >> 1) - 20;
						String optionText = optionNames[index] + "：";
						drawShadowText(g, optionText, textX, rowY + 4,
								0, 16777215);
						// A flag of 1 shows onText and any other value shows offText.
						String valueText = (Game.gameScreen.flags[index] == 1) ? onText : offText;
						drawShadowText(
								g,
								valueText,
								((GameEngine.screenWidth - g
										.getFont()
										.stringWidth(optionsLabel)) >> 1) - 20
										+ 60, rowY + 4, 0, 16777215);
						// Left arrow before the value, drawn with a one-pixel shadow
						int arrowLeftX = ((GameEngine.screenWidth - g
								.getFont().stringWidth(optionsLabel)) >> 1) - 20 + 60 - 15;
						// Each arrow is drawn as a black triangle shifted one pixel, then the
						// colored triangle on top. The left arrow points left, with its tip 15
						// pixels before the value.
						int color = 130303;
						int arrowY = rowY + 4 + 4;
						g.setColor(0);
						g.fillTriangle(arrowLeftX + 1, arrowY,
								arrowLeftX + 1 + 8, arrowY + 1 - 5,
								arrowLeftX + 1 + 8, arrowY + 1 + 5);
						g.setColor(color);
						g.fillTriangle(arrowLeftX, arrowY,
								arrowLeftX + 8, arrowY - 5,
								arrowLeftX + 8, arrowY + 5);
						// Right arrow after the value, drawn with a one-pixel shadow
						int arrowXRight = ((GameEngine.screenWidth - g
								.getFont().stringWidth(optionsLabel)) >> 1) - 20 + 60 + charWidth + 5;
						int arrowYRight = rowY + 4 + 5;
						g.setColor(0);
						g.fillTriangle(arrowXRight + 1, arrowYRight + 1 - 5,
								arrowXRight + 1, arrowYRight + 1 + 5,
								arrowXRight + 1 + 8, arrowYRight + 1);
						g.setColor(color);
						g.fillTriangle(arrowXRight, arrowYRight - 5,
								arrowXRight, arrowYRight + 5,
								arrowXRight + 8, arrowYRight);
					} else {
						int textX = ((GameEngine.screenWidth - g
								.getFont()
								.stringWidth(optionsLabel)) >> 1) - 20;
						String optionText = optionNames[index] + "：";
						drawBitmapText(g, optionText, textX, rowY + 4);
						String valueText = (Game.gameScreen.flags[index] == 1) ? onText : offText;
						drawBitmapText(
								g,
								valueText,
								((GameEngine.screenWidth - g
										.getFont()
										.stringWidth(optionsLabel)) >> 1) - 20
										+ 60, rowY + 4);
					}
					rowY += lineHeight + lineHeight;
				}
			}
			drawRightSoftKey(g, backLabel);
			return;
		}
		case 152:
		{
			// Help rows start 20 pixels lower, at 135, are indented 22 pixels from the strip edge
			// and are spaced three line heights apart.
			y += 20;
			
			drawBorderedText(g, helpLabel, (GameEngine.screenWidth - helpLabel.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			for (int i = 0; i < Game.gameScreen.extraLabels.length; i++) {
				drawBorderedText(
						g,
						Game.gameScreen.extraLabels[i], x + 22, y, 0, 16777215);
				y += lineHeight * 3;
			}
			drawRightSoftKey(g, backLabel);
			return;
		}
		case 153: { // Restart confirmation
			drawBorderedText(g, restartQuestion, (GameEngine.screenWidth - restartQuestion.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			int rowY = 150;
			for (index = 0; index < 2; index++) {
				if (index == selectedRow) {
					int yOffset = (pauseCursorImage.getHeight() - lineHeight) >> 1;
					g.drawImage(pauseCursorImage, x,
							rowY + 3 - yOffset, 0);
					g.drawRegion(pauseCursorImage, 0, 0,
							pauseCursorImage.getWidth(),
							pauseCursorImage.getHeight(),
							3,
							x
							+ pauseCursorImage
							.getWidth(), rowY, 0);
				}
				// Both answers start at (screenWidth - charWidth) / 2, half a glyph left of
				// center, whatever their length. Index 0 shows cancelLabel and index 1 shows
				// acceptLabel, matching the handler, where 1 confirms.
				drawBorderedText(g, index == 0 ? cancelLabel : acceptLabel, (GameEngine.screenWidth - TextRenderer.charWidth) >> 1, rowY + 3, 0, 16777215);
				rowY += lineHeight + margin;
			}
			drawLeftSoftKey(g, confirmLabel);
			return;
		}
		case 154: { // Quit confirmation
			// Quit uses the same two-row layout as screen 153, with quitQuestion as the title.
			drawBorderedText(g, quitQuestion, (GameEngine.screenWidth - quitQuestion.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			int rowY = 150;
			for (index = 0; index < 2; index++) {
				if (index == selectedRow) {
					int yOffset = (pauseCursorImage.getHeight() - lineHeight) >> 1;
					g.drawImage(pauseCursorImage, x,
							rowY + 3 - yOffset, 0);
					g.drawRegion(pauseCursorImage, 0, 0,
							pauseCursorImage.getWidth(),
							pauseCursorImage.getHeight(),
							3,
							x
							+ pauseCursorImage
							.getWidth(), rowY, 0);
				}
				drawBorderedText(g, index == 0 ? cancelLabel : acceptLabel, (GameEngine.screenWidth - TextRenderer.charWidth) >> 1, rowY + 3, 0, 16777215);
				rowY += lineHeight + margin;
			}
			drawLeftSoftKey(g, confirmLabel);
			return;
		}
		case 155: {
			// Screen 155 repeats the two-row layout with mainMenuQuestion as the title.
			drawBorderedText(g, mainMenuQuestion, (GameEngine.screenWidth - mainMenuQuestion.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			int rowY = 150;
			for (index = 0; index < 2; index++) {
				if (index == selectedRow) {
					int yOffset = (pauseCursorImage.getHeight() - lineHeight) >> 1;
					g.drawImage(pauseCursorImage, x,
							rowY + 3 - yOffset, 0);
					g.drawRegion(pauseCursorImage, 0, 0,
							pauseCursorImage.getWidth(),
							pauseCursorImage.getHeight(),
							3,
							x
							+ pauseCursorImage
							.getWidth(), rowY, 0);
				}
				drawBorderedText(g, index == 0 ? cancelLabel : acceptLabel, (GameEngine.screenWidth - TextRenderer.charWidth) >> 1, rowY + 3, 0, 16777215);
				rowY += lineHeight + margin;
			}
			drawLeftSoftKey(g, confirmLabel);
			return;
		}
		case 156: { // Return-to-workshop confirmation
			// The title string is fixed here but centered using mainMenuQuestion's length, so its position
			// follows mainMenuQuestion.
			drawBorderedText(g, "要返回工作室？", (GameEngine.screenWidth - mainMenuQuestion.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			int rowY = 150;
			for (index = 0; index < 2; index++) {
				if (index == selectedRow) {
					int yOffset = (pauseCursorImage.getHeight() - lineHeight) >> 1;
					g.drawImage(pauseCursorImage, x,
							rowY + 3 - yOffset, 0);
					g.drawRegion(pauseCursorImage, 0, 0,
							pauseCursorImage.getWidth(),
							pauseCursorImage.getHeight(),
							3,
							x
							+ pauseCursorImage
							.getWidth(), rowY, 0);
				}
				drawBorderedText(g, index == 0 ? cancelLabel : acceptLabel, (GameEngine.screenWidth - TextRenderer.charWidth) >> 1, rowY + 3, 0, 16777215);
				rowY += lineHeight + margin;
			}
			drawLeftSoftKey(g, confirmLabel);
			break;
		}
		}
	}
	
	/**
	 * Draws the text eight times in borderColor at every one-pixel neighbour, then once in
	 * fillColor at the center, giving a one-pixel outline around the bitmap glyphs.
	 */
	public static void drawBorderedText(Graphics g, String text, int x, int y, int borderColor, int fillColor) {
		drawColoredBitmapText(g, text, x + 1, y, borderColor);
		drawColoredBitmapText(g, text, x - 1, y, borderColor);
		drawColoredBitmapText(g, text, x, y + 1, borderColor);
		drawColoredBitmapText(g, text, x, y - 1, borderColor);
		
		drawColoredBitmapText(g, text, x + 1, y + 1, borderColor);
		drawColoredBitmapText(g, text, x + 1, y - 1, borderColor);
		drawColoredBitmapText(g, text, x - 1, y + 1, borderColor);
		drawColoredBitmapText(g, text, x - 1, y - 1, borderColor);
		
		drawColoredBitmapText(g, text, x, y, fillColor);
	}
	
	/**
	 * Adds a shadow only to the right and below, as two stamps drawn before the main text.
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y, int shadowColor, int textColor) {
		drawColoredBitmapText(g, text, x + 1, y, shadowColor);
		drawColoredBitmapText(g, text, x, y + 1, shadowColor);
		drawColoredBitmapText(g, text, x, y, textColor);
	}
	
	/**
	 * Outlines with the Graphics font instead of the bitmap glyphs, using eight black stamps and
	 * then the text in textColor. MIDP treats anchor 0 as top-left, and the graphics color is left
	 * at textColor afterwards.
	 */
	public static void drawTextWithOutline(Graphics g, String text, int x, int y, int textColor) {
		g.setColor(0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x, y + 1, 0);
		g.drawString(text, x, y - 1, 0);
		
		g.drawString(text, x + 1, y + 1, 0);
		g.drawString(text, x + 1, y - 1, 0);
		g.drawString(text, x - 1, y + 1, 0);
		g.drawString(text, x - 1, y - 1, 0);
		
		g.setColor(textColor);
		g.drawString(text, x, y, 0);
	}
	/*
	 * Handles input and animation for a game's menu, garage, options and event screens. Digit keys
	 * build a three-digit code that can add cash or bonus score or unlock items in the save data.
	 * Other keys move a row cursor and open sub-screens, pick and buy car parts and colours with cash,
	 * toggle sound and vibration, step a cursor across a route map, scroll wrapped text and marquee
	 * labels, and slide car banners left or right. The screens share the static and instance cursors
	 * selectedRow and selectedSubIndex and the screen id state. Stored values change through
	 * writeInt followed by save, and delays use timers on Game.gameScreen through markPressTime
	 * and checkCooldown.
	 */


    // Records a pressed digit key into the code buffer and checks the code once it is full.
    private void readCheatInput() {
        // Each digit key has its own bit, doubling from 1024 for digit 0 to 524288 for digit 9.
        // Only the first latched digit in this chain is stored on a call.
        if (KeyState.isLatched(1024)) {
            buffer[codeIndex++] = 0;
        } else if (KeyState.isLatched(2048)) {
            buffer[codeIndex++] = 1;
        } else if (KeyState.isLatched(4096)) {
            buffer[codeIndex++] = 2;
        } else if (KeyState.isLatched(8192)) {
            buffer[codeIndex++] = 3;
        } else if (KeyState.isLatched(16384)) {
            buffer[codeIndex++] = 4;
        } else if (KeyState.isLatched(32768)) {
            buffer[codeIndex++] = 5;
        } else if (KeyState.isLatched(65536)) {
            buffer[codeIndex++] = 6;
        } else if (KeyState.isLatched(131072)) {
            buffer[codeIndex++] = 7;
        } else if (KeyState.isLatched(262144)) {
            buffer[codeIndex++] = 8;
        } else if (KeyState.isLatched(524288)) {
            buffer[codeIndex++] = 9;
        }
        String code = "";
        for (int i = 0; i < buffer.length; i++) {
            code = new StringBuffer().append(code).append(buffer[i]).toString();
        }
        // With a three-slot buffer, the third digit triggers the check. Resetting codeIndex
        // afterwards lets the next digit start a fresh code.
        if (codeIndex >= buffer.length) {
            checkCheatCode();
            codeIndex = 0;
        }
        // Timer 9 is marked only when it reads zero, so the 3000 ms window in the following check
        // counts from that mark rather than from every key.
        if (Game.gameScreen.timers[9] == 0) {
            Game.gameScreen.markPressTime((byte) 9);
        }
        // Input is discarded when the code is not completed in time.
        if (Game.gameScreen.checkCooldown(3000, (byte) 9)) {
            // A new array is allocated here, so its slots hold 0, not the -1 that checkCheatCode
            // writes.
            codeIndex = 0;
            buffer = new byte[3];
        }
    }

    /**
     * Joins the digit values into a string, so digits 1, 2, 3 give "123". Each slot is wiped to -1
     * as it is read. The codes are tried in order from cheatCodes[8] to cheatCodes[14] and the first
     * match ends the method.
     */
    private void checkCheatCode() {
        String code = "";
        for (int i = 0; i < buffer.length; i++) {
            code = new StringBuffer().append(code).append(buffer[i]).toString();
            buffer[i] = -1;
        }
        if (code.equals(cheatCodes[8])) {
            // Adds 500000 only while cash is below 89999999, so cash can reach at most 90499998,
            // e.g. 89999998 plus 500000.
            if (cash < 89999999) {
                cash += 500000;
                writeInt(cash, saveData, 8);
                save();
                return;
            }
            return;
        }
        if (code.equals(cheatCodes[9])) {
            // Adds 500 only below 30000, so the short peaks at 30499 and stays under its 32767
            // limit.
            if (bonusScore < 30000) {
                bonusScore = (short) (bonusScore + 500);
                writeShort(bonusScore, saveData, 12);
                save();
                return;
            }
            return;
        }
        if (code.equals(cheatCodes[10])) {
            // Raises saveData[1] by one up to 10, and clears energyAmount together with its stored
            // copy at offset 4.
            if (saveData[1] < 10) {
                saveData[1] = (byte) (saveData[1] + 1);
                energyAmount = 0;
                writeInt(energyAmount, saveData, 4);
                save();
                return;
            }
            return;
        }
        if (code.equals(cheatCodes[11])) {
            // Applies only on screen 207, and turns an item's unlock byte from 0 to 1 for the row
            // in selectedRow.
            if (state == 207 && stageTable[selectedRow][1] == 0) {
                stageTable[selectedRow][1] = 1;
                save();
                return;
            }
            return;
        }
        if (code.equals(cheatCodes[12])) {
            // On screen 204, makes the selected board available and sets every race grade to 1. The
            // next two codes set them to 5, the last leaving its final grade at 1.
            if (state == 204) {
                boardStatus[selectedRow] = 1;
                for (int i = 0; i < raceGrades[selectedRow].length; i++) {
                    raceGrades[selectedRow][i] = 1;
                }
                save();
                return;
            }
            return;
        }
        if (code.equals(cheatCodes[13])) {
            if (state == 204) {
                boardStatus[selectedRow] = 1;
                for (int i = 0; i < raceGrades[selectedRow].length; i++) {
                    raceGrades[selectedRow][i] = 5;
                }
                save();
                return;
            }
            return;
        }
        if (code.equals(cheatCodes[14]) && state == 204) {
            boardStatus[selectedRow] = 1;
            for (int i = 0; i < raceGrades[selectedRow].length - 1; i++) {
                raceGrades[selectedRow][i] = 5;
            }
            raceGrades[selectedRow][raceGrades[selectedRow].length - 1] = 1;
            save();
        }
    }

    /**
     * Zero or negative counts report the slot as closed.
     */
    private boolean isTrackOpen(int index) {
        if (openTracks[index] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Back (key bit 4) returns to screen 202 with row 2 highlighted. The confirm bits 32, 2 and
     * 32768 open the sub-screen for the current row.
     */
    private void handleBonusMenuKeys() {
        if (KeyState.isLatched(4)) {
            setScreen(202);
            selectedRow = 2;
            return;
        }
        if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
            switch (selectedRow) {
                case 0:
                    // Five frame slots start at -1 so screen 301 begins with none filled.
                    enteredDigits = new byte[5];
                    for (int i = 0; i < enteredDigits.length; i++) {
                        enteredDigits[i] = -1;
                    }
                    animStep = 0;
                    setScreen(301);
                    return;
                case 1:
                    setScreen(302);
                    byte count = 0;
                    // First pass counts unlocked entries, those whose byte 1 is above zero, so the
                    // index array has exactly that size.
                    for (int i = 0; i < carSaveData.length; i++) {
                        if (carSaveData[i][1] > 0) {
                            count = (byte) (count + 1);
                        }
                    }
                    availableCharacters = new int[count];
                    byte index = 0;
                    for (int i = 0; i < carSaveData.length; i++) {
                        if (carSaveData[i][1] > 0) {
                            // The cursor lands on the entry whose byte 0 matches saveData[3]. For
                            // example, unlocked entries 0, 2 and 5 with a match on 2 give
                            // availableCharacters {0, 2, 5} and selectedRow 1. With no match,
                            // the cursor keeps the row value 1.
                            if (carSaveData[i][0] == saveData[3]) {
                                selectedRow = index;
                            }
                            availableCharacters[index] = i;
                            index = (byte) (index + 1);
                            if (index >= count) {
                                break;
                            }
                        }
                    }
                    bonusParticles = new int[15][8];
                    barSegments = new int[10][5];
                    nextBarSegment = 9;
                    dragging = false;
                    animating = false;
                    transferStep = 1;
                    return;
                case 2:
                    setScreen(303);
                    return;
                default:
                    return;
            }
        } else if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
            selectedRow--;
            // Row 1 is skipped when hasAnyStat is false, so moving up from row 2 lands on row 0.
            // Wrapping uses the length of eventHints as the row count.
            if (!hasAnyStat() && selectedRow == 1) {
                selectedRow--;
            }
            if (selectedRow < 0) {
                selectedRow = eventHints.length - 1;
            }
        } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
            selectedRow++;
            if (!hasAnyStat() && selectedRow == 1) {
                selectedRow++;
            }
            if (selectedRow >= eventHints.length) {
                selectedRow = 0;
            }
        }
    }

    /**
     * Garage editor with three layers. When editing is false, the cursor picks an item row. When
     * editing is true, it picks an option. When active is true, a purchase dialog is open.
     * Confirm, back, left/right and up/down each act according to the current layer.
     */
    private void handleCursorKeys() {
        if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
            if (editing) {
                if (selectedRow > 0) {
                    if (!active) {
                        if (selectedRow == 2) {
                            // Item 2 is the colour row, where option index is selectedSubIndex +
                            // 1. The third slot can be chosen only when option 1 is owned or
                            // option 2 is already marked 1.
                            if (selectedSubIndex != 2 || ownedParts[currentCarIndex][selectedRow][1] != 0 || ownedParts[currentCarIndex][selectedRow][2] == 1) {
                                if (selectedSubIndex + firstVisibleOption > 0 && ownedParts[currentCarIndex][selectedRow][selectedSubIndex] == 0) {
                                    // pendingPrice keeps the price so the confirm branch below can
                                    // charge it later. If there is enough cash, the dialog shows
                                    // the name, car text, "$" price and two choices. Otherwise a
                                    // message is shown.
                                    pendingPrice = colorValues[selectedRow - 1][selectedSubIndex + 1];
                                    if (cash >= pendingPrice) {
                                        String[] dialogLines = new String[]{colorNames[selectedRow - 1][selectedSubIndex + 1], pricePrefix, new StringBuffer().append("$").append(colorValues[selectedRow - 1][selectedSubIndex + 1]).toString(), priceSuffix};
                                        String[] dialogChoices = new String[]{cancelLabel, acceptLabel};
                                        setOptions(dialogLines, dialogChoices);
                                    } else {
                                        setMessage(noCashText, backLabel);
                                    }
                                } else {
                                    choosePart(currentCarIndex, selectedRow, selectedSubIndex);
                                    editing = false;
                                }
                            }
                        } else if (selectedSubIndex + firstVisibleOption > 0 && ownedParts[currentCarIndex][selectedRow][(selectedSubIndex + firstVisibleOption) - 1] == 0) {
                            pendingPrice = colorValues[selectedRow - 1][selectedSubIndex + firstVisibleOption];
                            if (cash >= pendingPrice) {
                                String[] dialogLines = new String[]{colorNames[selectedRow - 1][selectedSubIndex + firstVisibleOption], pricePrefix, new StringBuffer().append("$").append(colorValues[selectedRow - 1][selectedSubIndex + firstVisibleOption]).toString(), priceSuffix};
                                String[] dialogChoices = new String[]{cancelLabel, acceptLabel};
                                setOptions(dialogLines, dialogChoices);
                            } else {
                                setMessage(noCashText, backLabel);
                            }
                        } else {
                            choosePart(currentCarIndex, selectedRow, selectedSubIndex);
                            editing = false;
                        }
                    } else {
                        // The purchase dialog is open: buy the part when it was confirmed.
                        if (selectedIndex == 1) {
                            int carIndex = currentCarIndex;
                            int itemIndex = selectedRow;
                            int optionIndex = selectedSubIndex;
                            // Cash is checked again before deducting. The new total is written to
                            // offset 8 before the choice is committed, and the dialog closes
                            // whether or not the part was bought.
                            if (cash >= pendingPrice) {
                                new StringBuffer().append("\u73a9\u5bb6\u8d44\u4ea7:").append(cash).append(", \u914d\u4ef6\u4ef7\u683c\uff1a").append(pendingPrice).toString();
                                cash -= pendingPrice;
                                writeInt(cash, saveData, 8);
                                choosePart(carIndex, itemIndex, optionIndex);
                            }
                        }
                        clearOptions();
                    }
                } else {
                    // Item 0 is committed directly with no price check.
                    choosePart(currentCarIndex, selectedRow, selectedSubIndex);
                    editing = false;
                }
            } else if (currentCarIndex >= 4 && selectedRow == 0) {
                return;
            } else {
                editing = true;
                // A stored option above 2 maps to slot 2 on page 1, e.g. stored 3 gives
                // selectedSubIndex 2 and firstVisibleOption 1, so the preview shows option 3.
                selectedSubIndex = installedParts[currentCarIndex][selectedRow];
                if (selectedRow > 0 && selectedRow != 2) {
                    if (selectedSubIndex > 2) {
                        firstVisibleOption = 1;
                        selectedSubIndex = 2;
                    } else {
                        firstVisibleOption = 0;
                    }
                    previewCarSlots(currentCarIndex, selectedRow, selectedSubIndex + firstVisibleOption);
                } else if (selectedRow == 2) {
                    previewCarSlots(currentCarIndex, selectedRow, selectedSubIndex + 1);
                }
            }
        } else if (KeyState.isLatched(4)) {
            if (!editing) {
                setScreen(202);
                selectedRow = 4;
            } else if (!active) {
                editing = false;
                selectedSubIndex = installedParts[currentCarIndex][selectedRow];
                loadCarSlotValues(currentCarIndex);
                if (selectedRow == 0) {
                    loadPreview(currentCarIndex, selectedSubIndex);
                }
                firstVisibleOption = 0;
            } else {
                clearOptions();
            }
        } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
            if (!active) {
                if (selectedRow == 0 && editing) {
                    selectedSubIndex--;
                    // Cycles item 0's option list backwards with wrap. An empty list would give
                    // -1, which is clamped to 0.
                    if (selectedSubIndex < 0 && (selectedSubIndex = optionIcons[currentCarIndex].length - 1) < 0) {
                        selectedSubIndex = 0;
                    }
                    loadPreview(currentCarIndex, selectedSubIndex);
                } else if (!editing) {
                    selectedRow--;
                    if (selectedRow < 0) {
                        // Item rows wrap using itemRowCount as the row count. The stored option and
                        // stats reload for the new row, and the game screen's held-key flags are
                        // cleared.
                        selectedRow = itemRowCount - 1;
                    }
                    selectedSubIndex = installedParts[currentCarIndex][selectedRow];
                    firstVisibleOption = 0;
                    loadCarSlotValues(currentCarIndex);
                    if (selectedRow == 0) {
                        loadPreview(currentCarIndex, selectedSubIndex);
                    }
                    for (int i = Game.gameScreen.cursorAnimFrames.length - 1; i >= 0; i--) {
                        Game.gameScreen.cursorAnimFrames[i] = 0;
                    }
                }
            }
        } else if ((KeyState.isLatched(128) || KeyState.isLatched(65536)) && !active) {
            if (selectedRow == 0 && editing) {
                selectedSubIndex++;
                if (selectedSubIndex >= optionIcons[currentCarIndex].length) {
                    selectedSubIndex = 0;
                }
                loadPreview(currentCarIndex, selectedSubIndex);
            } else if (!editing) {
                selectedRow++;
                if (selectedRow >= itemRowCount) {
                    selectedRow = 0;
                }
                selectedSubIndex = installedParts[currentCarIndex][selectedRow];
                firstVisibleOption = 0;
                loadCarSlotValues(currentCarIndex);
                if (selectedRow == 0) {
                    loadPreview(currentCarIndex, selectedSubIndex);
                }
                for (int i = Game.gameScreen.cursorAnimFrames.length - 1; i >= 0; i--) {
                    Game.gameScreen.cursorAnimFrames[i] = 0;
                }
            }
        }
        // Up and down change the option while editing. For ordinary items, slot and page together
        // step through indices 0 to 3 and wrap: up from 0 gives 3, down from 3 gives 0. Item 2
        // cycles slots 0 to 2, which preview options 1 to 3.
        if (!active) {
            int itemIndex = selectedRow;
            if (editing) {
                if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                    if (itemIndex > 0 && itemIndex != 2) {
                        selectedSubIndex--;
                        if (selectedSubIndex < 0) {
                            firstVisibleOption = (byte) (firstVisibleOption - 1);
                            if (firstVisibleOption < 0) {
                                selectedSubIndex = 2;
                                firstVisibleOption = 1;
                            } else {
                                selectedSubIndex = 0;
                            }
                        }
                        new StringBuffer().append("CURCAR_INDEX = ").append(currentCarIndex).append(", itemIndex = ").append(itemIndex).append(", index = ").append(selectedSubIndex + firstVisibleOption).toString();
                        previewCarSlots(currentCarIndex, itemIndex, selectedSubIndex + firstVisibleOption);
                        return;
                    } else if (itemIndex == 2) {
                        selectedSubIndex--;
                        if (selectedSubIndex < 0) {
                            selectedSubIndex = 2;
                        }
                        previewCarSlots(currentCarIndex, itemIndex, selectedSubIndex + 1);
                        return;
                    } else {
                        return;
                    }
                } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                    if (itemIndex > 0 && itemIndex != 2) {
                        selectedSubIndex++;
                        if (selectedSubIndex > 2) {
                            firstVisibleOption = (byte) (firstVisibleOption + 1);
                            if (firstVisibleOption > 1) {
                                selectedSubIndex = 0;
                                firstVisibleOption = 0;
                            } else {
                                selectedSubIndex = 2;
                            }
                        }
                        previewCarSlots(currentCarIndex, itemIndex, selectedSubIndex + firstVisibleOption);
                        return;
                    } else if (itemIndex == 2) {
                        selectedSubIndex++;
                        if (selectedSubIndex > 2) {
                            selectedSubIndex = 0;
                        }
                        previewCarSlots(currentCarIndex, itemIndex, selectedSubIndex + 1);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            return;
        }
    }

    /**
     * Byte 1 above 1 counts as fully unlocked, exactly 1 as unlocked (isUnlocked below), and 0 as
     * locked.
     */
    private boolean isFullyUnlocked(int index) {
        if (stageTable[index][1] > 1) {
            return true;
        }
        return false;
    }

    private boolean isUnlocked(int index) {
        if (stageTable[index][1] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves the first visible line by one. It stops at 0 going up and at the line count minus
     * linesPerPage going down, so the last page stays full.
     */
    private void scrollList() {
        if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
            scrollIndex--;
            if (scrollIndex < 0) {
                scrollIndex = 0;
            }
            cursorAnimFrames[2] = 0;
            cursorAnimFrames[3] = 0;
        } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
            scrollIndex++;
            if (scrollIndex > wrappedLines.length - linesPerPage) {
                scrollIndex = Math.max(0, wrappedLines.length - linesPerPage);
            }
            cursorAnimFrames[2] = 0;
            cursorAnimFrames[3] = 0;
        }
    }

    /**
     * Stores the toggle first. Turning sound on plays sound 1 and turning vibration on vibrates
     * once, as feedback. Other indices are only stored.
     */
    private void setOptionValue(int index, int value) {
        flags[index] = (byte) value;
        switch (index) {
            case 0:
                if (flags[index] == 1) {
                    SoundPlayer.enabled = true;
                    SoundPlayer.playSound(1, false);
                    return;
                } else {
                    SoundPlayer.enabled = false;
                    return;
                }
            case 1:
                if (flags[index] == 1) {
                    SoundPlayer.vibrationEnabled = true;
                    SoundPlayer.vibrate();
                    return;
                } else {
                    SoundPlayer.vibrationEnabled = false;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Directions follow keypad digits: 2 up, 8 down, 4 left, 6 right. A move happens only if the
     * target is inside the map, is a route node (value at least 1), and areLinked links it to the
     * current cell.
     */
    private void moveCursor(int dir) {
        byte[][] map = GameTables2.routeMapSets[boardType];
        if (dir == 2) {
            if (selectedRow > 0 && map[selectedRow - 1][selectedSubIndex] >= 1 && areLinked(selectedRow, selectedSubIndex, selectedRow - 1, selectedSubIndex)) {
                selectedRow--;
            }
        } else if (dir == 8) {
            if (selectedRow < map.length - 1 && map[selectedRow + 1][selectedSubIndex] >= 1 && areLinked(selectedRow, selectedSubIndex, selectedRow + 1, selectedSubIndex)) {
                selectedRow++;
            }
        } else if (dir == 4) {
            if (selectedSubIndex > 0 && map[selectedRow][selectedSubIndex - 1] >= 1 && areLinked(selectedRow, selectedSubIndex, selectedRow, selectedSubIndex - 1)) {
                selectedSubIndex--;
            }
        } else if (dir == 6 && selectedSubIndex < map[selectedRow].length - 1 && map[selectedRow][selectedSubIndex + 1] >= 1 && areLinked(selectedRow, selectedSubIndex, selectedRow, selectedSubIndex + 1)) {
            selectedSubIndex++;
        }
    }

    // Two cells are connected when either one's route list contains the other.
    private boolean areLinked(int row, int col, int otherRow, int otherCol) {
        byte[][] map = GameTables2.routeMapSets[boardType];
        // Map values are 1-based node ids, while routeSets is indexed from 0 and lists 1-based
        // ids. For example, cells 3 and 5 match if routeSets[2] holds 5 or routeSets[4] holds 3,
        // so a link listed one way works both ways.
        byte node = (byte) (map[row][col] - 1);
        byte otherNode = (byte) (map[otherRow][otherCol] - 1);
        byte[] routes = GameTables2.routeSets[boardType][node];
        byte[] otherRoutes = GameTables2.routeSets[boardType][otherNode];
        for (int k = 0; k < routes.length; k++) {
            if (routes[k] == otherNode + 1) {
                return true;
            }
        }
        for (int k2 = 0; k2 < otherRoutes.length; k2++) {
            if (otherRoutes[k2] == node + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the digits into a string and returns the index of the last codeStrings entry equal to
     * it whose carSaveData byte 1 is above zero. Returns -1 when nothing matches.
     */
    private static byte findItemIndex(byte[] digits) {
        byte foundIndex = -1;
        String code = "";
        for (int i = 0; i < digits.length; i++) {
            code = new StringBuffer().append(code).append(digits[i]).toString();
        }
        for (byte index = 0; index < GameTables2.codeStrings.length; index = (byte) (index + 1)) {
            if (code.equals(GameTables2.codeStrings[index]) && carSaveData[index][1] > 0) {
                foundIndex = index;
            }
        }
        return foundIndex;
    }

    private void buildSlotMessages() {
        // Six labels, one per slot in openTracks. Closed slots get a fixed text instead of the
        // event name.
        String[] messages = new String[6];
        for (int i = 0; i < openTracks.length; i++) {
            if (openTracks[i] > 0) {
                messages[i] = trackDescriptions[i];
            } else {
                messages[i] = "请在生涯模式中进行解锁。";
            }
        }
        showMessages(messages);
    }

    private void showMessages(String[] messages) {
        barMessages = messages;
        // Starts the label at x 3 and re-marks timer 1, so scrolling waits another 2000 ms for the
        // new labels.
        messageScrollX = 3;
        Game.gameScreen.markPressTime((byte) 1);
    }

    // Scrolls a message that is wider than the screen.
    private void updateMessageScroll() {
        // Scrolls only after 2000 ms on timer 1, and only when the label is wider than the screen
        // minus one character. It moves 3 px left per call. For example, a 20-character label at
        // charWidth 8 is 160 px, and once its right end drops below x 10 it restarts at the right
        // screen edge.
        if (Game.gameScreen.checkCooldown(2000, (byte) 1) && barMessages != null && barMessages[selectedRow].length() * charWidth > GameEngine.screenWidth - charWidth) {
            messageScrollX -= 3;
            if (messageScrollX + (barMessages[selectedRow].length() * charWidth) < 10) {
                messageScrollX = GameEngine.screenWidth;
            }
        }
    }

    /**
     * Speed starts at 8 pixels per call. busy stays true until updateSlide finishes the move.
     */
    private void startSlide(byte direction) {
        slideDirection = direction;
        busy = true;
        slideSpeed = 8;
    }

    /**
     * Speed rises by 1 per call up to 10. The slide ends once the offset passes the banner width
     * plus 15 px. For example, a 100 px banner needs 115 px, reached on the 12th call: 8, 9, then
     * 10 each call.
     */
    private void updateSlide() {
        if (slideDirection == -1) {
            slideOffset -= slideSpeed;
            if (slideSpeed < 10) {
                slideSpeed = (byte) (slideSpeed + 1);
            }
            if (slideOffset <= -(15 + bannerImages[selectedRow].getWidth())) {
                busy = false;
                slideOffset = 0;
                slideDirection = 0;
                selectedRow++;
                selectedSubIndex = 0;
                // The next car is clamped to the last of the six previewCrops entries, so a slide
                // past car 5 stays on 5.
                if (selectedRow > previewCrops.length - 1) {
                    selectedRow = previewCrops.length - 1;
                }
                previewImage = getImage(selectedRow);
                loadCarSlotValues(selectedRow);
                selectedSubIndex = installedParts[currentCarIndex][0];
                // The chosen option is applied only when the car shown is the one being edited.
                // The image cache is cleared after each switch.
                if (selectedRow == currentCarIndex) {
                    loadPreview(currentCarIndex, selectedSubIndex);
                }
                ResourceLoader.clearCache();
            }
        } else if (slideDirection == 1) {
            slideOffset += slideSpeed;
            if (slideSpeed < 10) {
                slideSpeed = (byte) (slideSpeed + 1);
            }
            if (slideOffset >= 15 + bannerImages[selectedRow].getWidth()) {
                slideOffset = 0;
                slideDirection = 0;
                busy = false;
                selectedRow--;
                selectedSubIndex = 0;
                // Mirrors the leftward case, clamping at car 0.
                if (selectedRow < 0) {
                    selectedRow = 0;
                }
                previewImage = getImage(selectedRow);
                loadCarSlotValues(selectedRow);
                selectedSubIndex = installedParts[currentCarIndex][0];
                if (selectedRow == currentCarIndex) {
                    loadPreview(currentCarIndex, selectedSubIndex);
                }
                ResourceLoader.clearCache();
            }
        }
    }
	/*
	 * Turns a menu selection into a race setup and runs the per-tick bar and particle animations of a
	 * garage-style screen, sharing most of its state through static fields with GameData and Game.
	 * enterMode copies the chosen indexes and table rows into GameData, switches Game to state 7,
	 * crops a picture into Game.pictureImage and then drops every cached sheet. updateProgress drives
	 * barSegments and bonusParticles each tick with moveBonusParticle and spawnBonusParticle, and when a progress countdown runs
	 * out it writes the result into carSaveData and saves. setScreen resets selection, scroll and key
	 * state whenever the screen changes.
	 */


  /**
   * Mode 0 starts from the current selection with fixed defaults; mode 1 reads the timingSets row
   * for boardType and currentIndex, whose entries 0, 1 and 2 give trackIndex, raceMode and
   * lapCount; any other mode does nothing.
   */
  private void enterMode(int mode) {
		switch (mode) {
    case 0:
      GameData.carIndex = selectedRow;
      GameData.carColour = selectedSubIndex;
      currentCarIndex = selectedRow;
      GameData.careerEvent = 0;
      GameData.raceMode = 0;
      GameData.lapCount = 3;
      Game.setState(7);
      GameData.screenState = 204;
      Game.startProgress(55);
      // Game.pictureImage is a separate cropped image held by Game, so the releaseAll call that
      // follows leaves it in place.
      loadPicture(GameData.trackIndex);
      releaseAll();
      return;
    case 1:
      GameData.trackIndex = GameTables2.timingSets[this.boardType][this.currentIndex][0];
      GameData.carIndex = currentCarIndex;
      // Column 0 of installedParts is the value choosePart stores for col 0.
      GameData.carColour = this.installedParts[currentCarIndex][0];
      new StringBuffer().append("GameWorld.carColorIndex = ").append(GameData.carColour).toString();
      pendingScreen = 208;
      pendingRow = selectedRow;
      pendingSubIndex = selectedSubIndex;
      // raceMode 1 takes checkpoints from checkpointSets by trackIndex, 3 takes barrierHitLimit from delaySets;
      // other types leave both fields as they were.
      switch (GameData.raceMode = (byte) GameTables2.timingSets[this.boardType][this.currentIndex][1]) {
      case 1:
        GameData.checkpoints = GameTables2.checkpointSets[GameData.trackIndex];
        break;
      case 3:
        GameData.barrierHitLimit = (byte) GameTables2.delaySets[this.boardType][this.currentIndex][1];
        break;
      default:
        break;
      }
      GameData.lapCount = GameTables2.timingSets[this.boardType][this.currentIndex][2];
      GameData.careerEvent = 1;
      Game.setState(7);
      GameData.screenState = 204;
      Game.startProgress(55);
      loadPicture(GameData.trackIndex);
      releaseAll();
      return;
    default:
      return;
    }
	}

  /**
   * Loads the sheet and its tables only when they are absent, crops region index + 6 at (15, 140),
   * then clears them again, so every call reads the resources afresh.
   */
  public static void loadPicture(int index) {
    if (itemImage == null) {
      iconCoords = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536889564));
      iconRects = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536889809));
      iconSequences = SpriteRenderer.decodeRows(ResourceLoader.readResource(536889765));
      itemImage = ResourceLoader.loadImageById(536890200);
    }
    // The returned array supplies x, y, width and height for the crop; transform 0 leaves the
    // region unrotated.
    int[] rect = SpriteRenderer.getRegionRect(iconRects[index + 6], iconCoords, 15, 140, 0, false);
    Game.pictureImage = Image.createImage(itemImage, rect[0], rect[1], rect[2], rect[3], 0);
    clearSlotImages();
  }

  /**
   * Called once per tick. The countdown step is (transferStep + 1) times byte 2 of the selected car
   * row; with transferStep 1 and that byte 2 it is 4, so 10 becomes 6, then 2, then -2, which
   * finishes on the third tick.
   */
  private void updateProgress(int slot) {
    if (animating) {
      short level = (short) carSaveData[selectedRow][2];
      progress[slot] -= (transferStep + 1) * level;
      if (progress[slot] <= 0) {
        animating = false;
        isReady = true;
        stage = 20;
        progress[slot] = 0;
        // Once clamped to zero the slot is written back, the row's byte 2 goes up by one, and the
        // data is saved before the grids are reset.
        writeShort(progress[slot], carSaveData[slot], 3);
        carSaveData[slot][2]++;
        save();
        bonusParticles = new int[15][8];
        barSegments = new int[10][5];
        nextBarSegment = 9;
      }
      // move active bars toward their origin, marking them done once they reach it
      for (int i = 9; i >= 0; i--) {
        if (barSegments[i][2] == 1) {
          // Clamping stops a bar from overshooting: x 60 with step 8 and origin 55 gives 52, which
          // is below 55, so x becomes 55.
          if (barSegments[i][0] - barSegments[i][3] < segmentTarget[0]) {
            barSegments[i][0] = segmentTarget[0];
          } else {
            barSegments[i][0] = barSegments[i][0] - barSegments[i][3];
          }
          if (barSegments[i][1] - barSegments[i][4] < segmentTarget[1]) {
            barSegments[i][1] = segmentTarget[1];
          } else {
            barSegments[i][1] = barSegments[i][1] - barSegments[i][4];
          }
          if (barSegments[i][0] <= segmentTarget[0] && barSegments[i][1] <= segmentTarget[1]) {
            barSegments[i][2] = 2;
          }
        }
      }
      // Only bar 0 is checked, so the animation ends when it arrives even if other bars are still
      // moving.
      if (barSegments[0][2] > 1) {
        animating = false;
        nextBarSegment = 9;
        barSegments = new int[10][5];
      }
    }
    // Idle branch: live particles drift until alpha drops below 80, then get a negative delay and
    // full alpha so they wait before reappearing.
    if (!dragging && !animating) {
      for (int i = 0; i < bonusParticles.length; i++) {
        if (bonusParticles[i][4] > 0) {
          int alpha = bonusParticles[i][5];
          int direction = bonusParticles[i][7];
          if (alpha < 80) {
            bonusParticles[i][4] = -FixedMath.randomBelow(10) - 1;
            bonusParticles[i][5] = 255;
          } else {
            moveBonusParticle(i, direction);
          }
        }
      }
    } else {
      // Active branch: a non-positive delay counts up by one per tick; once positive, the particle
      // moves and is respawned when alpha falls below 20.
      for (int i = 0; i < bonusParticles.length; i++) {
        int alpha = bonusParticles[i][5];
        int direction = bonusParticles[i][7];
        int delay = bonusParticles[i][4];
        if (delay <= 0) {
          bonusParticles[i][4] = delay + 1;
        } else {
          moveBonusParticle(i, direction);
          if (alpha < 20) {
            spawnBonusParticle(i);
          }
        }
      }
    }
    // After a finished countdown, stage drops from 20 by 2 per tick and reaches 0 on the tenth
    // tick.
    if (isReady && (stage -= 2) <= 0) {
      stage = 0;
      isReady = false;
    }
  }

  /**
   * Directions 0–1 move left and up, 2–5 move right and up, each by the particle's own steps; any
   * other direction only fades.
   */
  private void moveBonusParticle(int cell, int direction) {
    switch (direction) {
      case 0:
        bonusParticles[cell][0] = bonusParticles[cell][0] - bonusParticles[cell][2];
        bonusParticles[cell][1] = bonusParticles[cell][1] - bonusParticles[cell][3];
        break;
      case 1:
        bonusParticles[cell][0] = bonusParticles[cell][0] - bonusParticles[cell][2];
        bonusParticles[cell][1] = bonusParticles[cell][1] - bonusParticles[cell][3];
        break;
      case 2:
        bonusParticles[cell][0] = bonusParticles[cell][0] + bonusParticles[cell][2];
        bonusParticles[cell][1] = bonusParticles[cell][1] - bonusParticles[cell][3];
        break;
      case 3:
        bonusParticles[cell][0] = bonusParticles[cell][0] + bonusParticles[cell][2];
        bonusParticles[cell][1] = bonusParticles[cell][1] - bonusParticles[cell][3];
        break;
      case 4:
        bonusParticles[cell][0] = bonusParticles[cell][0] + bonusParticles[cell][2];
        bonusParticles[cell][1] = bonusParticles[cell][1] - bonusParticles[cell][3];
        break;
      case 5:
        bonusParticles[cell][0] = bonusParticles[cell][0] + bonusParticles[cell][2];
        bonusParticles[cell][1] = bonusParticles[cell][1] - bonusParticles[cell][3];
        break;
      default:
        break;
    }
    // fade the cell out
    bonusParticles[cell][5] = bonusParticles[cell][5] - bonusParticles[cell][6];
  }

  /**
   * Only particles whose delay is not positive are (re)spawned; ones already moving are left
   * alone.
   */
  private void spawnBonusParticles() {
    for (int i = 0; i < bonusParticles.length; i++) {
      if (bonusParticles[i][4] <= 0) {
        spawnBonusParticle(i);
      }
    }
  }

  private void spawnBonusParticle(int cell) {
    // Spawning happens only while byte 2 of the selected car row is below 3 and bonusScore is
    // positive; otherwise the particle keeps its old values.
    if (((short) carSaveData[selectedRow][2]) < 3 && this.bonusScore > 0) {
      bonusParticles[cell][7] = FixedMath.randomBelow(6);
      bonusParticles[cell][4] = -FixedMath.randomBelow(15);
      bonusParticles[cell][5] = 255;
      // The direction picks the spawn area, around (105, 90), (110, 70) or (130, 95), with a
      // random offset added to each coordinate.
      switch (bonusParticles[cell][7]) {
        case 0:
        case 1:
          bonusParticles[cell][0] = 105;
          bonusParticles[cell][1] = 90;
          bonusParticles[cell][0] = bonusParticles[cell][0] + FixedMath.randomRemainder(15);
          bonusParticles[cell][1] = bonusParticles[cell][1] + FixedMath.randomRemainder(30);
          bonusParticles[cell][2] = 4;
          bonusParticles[cell][3] = 2;
          bonusParticles[cell][6] = 10;
          break;
        case 2:
        case 3:
          bonusParticles[cell][0] = 110;
          bonusParticles[cell][1] = 70;
          bonusParticles[cell][0] = bonusParticles[cell][0] + FixedMath.randomRemainder(21);
          bonusParticles[cell][1] = bonusParticles[cell][1] + FixedMath.randomRemainder(11);
          bonusParticles[cell][2] = FixedMath.randomRemainder(4);
          bonusParticles[cell][3] = 3;
          bonusParticles[cell][6] = 10;
          break;
        case 4:
        case 5:
          bonusParticles[cell][0] = 130;
          bonusParticles[cell][1] = 95;
          bonusParticles[cell][0] = bonusParticles[cell][0] + FixedMath.randomRemainder(10);
          bonusParticles[cell][1] = bonusParticles[cell][1] + FixedMath.randomRemainder(21);
          bonusParticles[cell][2] = 4;
          bonusParticles[cell][3] = 2;
          bonusParticles[cell][6] = 10;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Variant 0 decodes the stored bytes as they are; any other variant uses indexCube entry variant
   * - 1 on a copy, so whatever createImageFromBytes does to its array never reaches imageData.
   */
  private void loadPreview(int index, int variant) {
    if (variant == 0) {
      this.previewImage = ResourceLoader.imageFromBytes(this.imageData[index]);
      return;
    }
    byte[] copy = new byte[this.imageData[index].length];
    System.arraycopy(this.imageData[index], 0, copy, 0, copy.length);
    this.previewImage = FixedMath.createImageFromBytes(copy, this.indexCube[index][variant - 1]);
  }

  /**
   * The value is narrowed to a byte, so 300 is stored as 44, and every call saves.
   */
  private void setInstalledPart(int row, int col, int value) {
    this.installedParts[row][col] = (byte) value;
    save();
  }

  /**
   * Col 2 flags level pressVal and stores it; col 0 only stores; other columns add firstVisibleOption, so
   * pressVal 2 with firstVisibleOption 1 flags level 2 and stores 3. The count always goes to row
   * currentCarIndex, while the flag uses row.
   */
  private void choosePart(int row, int col, int pressVal) {
    if (col == 2) {
      this.ownedParts[row][col][pressVal] = 1;
      setInstalledPart(currentCarIndex, col, pressVal);
    } else if (col == 0) {
      setInstalledPart(currentCarIndex, col, pressVal);
    } else {
      if (pressVal + this.firstVisibleOption > 0) {
        this.ownedParts[row][col][(pressVal + this.firstVisibleOption) - 1] = 1;
      }
      setInstalledPart(currentCarIndex, col, pressVal + this.firstVisibleOption);
    }
    loadCarSlotValues(row);
  }

  /**
   * Leaving screen 101 resets the sound player and entering it starts sound 0; the sound is
   * untouched when staying on or off 101.
   */
  public final void setScreen(int screen) {
    if (state == 101 && screen != 101) {
      SoundPlayer.reset();
    }
    if (state != 101 && screen == 101) {
      SoundPlayer.playSound(0, true);
    }
    state = screen;
    selectedRow = 0;
    selectedSubIndex = 0;
    animFrame = 0;
    animGroup = 0;
    rightArrowFrame = 0;
    rightArrowRow = 0;
    centerCol = 0;
    centerRow = 0;
    sharedFrame = 0;
    for (int i = cursorAnimFrames.length - 1; i >= 0; i--) {
      cursorAnimFrames[i] = 0;
    }
    this.busy = false;
    // Screen 202 shows column 1 of the first five description rows, with loadText in third place
    // while the bonus is locked.
    if (202 == screen) {
      if (isBonusUnlocked()) {
        showMessages(new String[]{this.descriptions[0][1], this.descriptions[1][1], this.descriptions[2][1], this.descriptions[3][1], this.descriptions[4][1]});
      } else {
        showMessages(new String[]{this.descriptions[0][1], this.descriptions[1][1], loadText, this.descriptions[3][1], this.descriptions[4][1]});
      }
    }
  }

  /**
   * Nulls each element but keeps the array itself; a null array is ignored.
   */
  private static void clearImages(Image[] images) {
    if (images != null) {
      for (int i = 0; i < images.length; i++) {
        images[i] = null;
      }
    }
  }

  /**
   * After this, the next loadPicture call reads the sheet and tables again.
   */
  private static void clearSlotImages() {
    iconCoords = null;
    iconRects = null;
    iconSequences = null;
    itemImage = null;
  }

  /**
   * Drops every cached image and table held here, then asks for a collection; each loader must
   * rebuild its resources before they are drawn again.
   */
  private void releaseAll() {
    this.cursorIcon = null;
    this.bottomBarImage = null;
    this.crashImage = null;
    this.footerImage = null;
    headerTitleCoords = null;
    headerTitleRows = null;
    headerTitleImage = null;
    menuRegionRects = null;
    menuRegionCoords = null;
    hitImage = null;
    this.imageData = null;
    this.indexCube = null;
    this.previewImage = null;
    this.animSlots = null;
    this.animFrameRows = null;
    this.animSequences = null;
    this.animSheet = null;
    this.bannerImages = null;
    clearSlotImages();
    titleFrameCoords = null;
    titleFrameRows = null;
    titleFrameImage = null;
    this.effectCodes = null;
    this.effectRows = null;
    this.depthLayouts = null;
    this.spriteSheet = null;
    this.backgroundImage = null;
    this.boardStripImage = null;
    this.iconImages = null;
    frameSprites = null;
    mapTileCodes = null;
    frameOrder = null;
    gridImage = null;
    this.lanePositions = null;
    this.laneLayouts = null;
    this.iconImage = null;
    characterImages = null;
    this.helpImage = null;
    this.bgImage = null;
    buttonImages = null;
    iconCharset = null;
    this.animationImage = null;
    System.gc();
  }
	/*
	 * Draws one frame of the game's menu, selection and information screens. renderState switches on
	 * the static state code and paints that screen: a background, a header, soft-key labels and the
	 * screen's own content. It reads selection indexes, save arrays and lookup tables kept in the
	 * fields. Most screens share selectedRow as the highlighted entry, so whatever sets state must
	 * keep it within that screen's arrays. Several branches advance animation counters as they paint,
	 * so the paint rate sets the animation speed. After the switch, an option menu and a message box
	 * can be painted over any screen.
	 */
	/**
	 * Fields mix static values shared by every instance with per-instance values. The instance reached
	 * through Game.gameScreen supplies flags, animation tables and cursor drawing to states 106, 107
	 * and 302.
	 */


    /**
     * Paints one frame for the current state, then the overlays. Screens 101, 102 and 302 advance
     * or read counters while painting, so painting more than once per frame changes their
     * animation speed.
     */
    public final void renderState(Graphics g) {

    switch (state) {

        // Title menu.
        case 101: {
            Graphics gr = g;
            Game.clearBackground(gr);
            gr.drawImage(animationImage, 0, 0, 0);
            // stage runs 1 to 26. The first region set takes value 100 for stages 1 to 12 and the
            // second for 13 to 26, so the two alternate every 13 frames.
            if (++stage > 26) {
                stage = 1;
            }
            SpriteRenderer.drawTintedRegionsOffset(gr, hitImage, menuRegionRects[0], menuRegionCoords, 0, -10, 0, false, (byte) (stage < 13 ? 100 : 80));
            SpriteRenderer.drawTintedRegionsOffset(gr, hitImage, menuRegionRects[1], menuRegionCoords, 0, -10, 0, false, (byte) (stage >= 13 ? 100 : 80));
            gr.drawImage(bottomBarImage, 13, 144, 0);
            gr.drawImage(crashImage, 78, 128, 0);
            int itemY = 50;
            for (int i = 0; i < menuItems.length; ++i) {
                if (i == selectedRow) {
                    // Selected entries sit 20 pixels further left than the others to leave room
                    // for the cursor. With a 240-pixel screen, a four-character entry sits at x
                    // 150, or at 130 when selected. The cursor then sits at 130 minus its width
                    // plus 5, overlapping the text.
                    drawSpriteText(gr, buttonImages[1], menuItems[i], GameEngine.screenWidth - menuItems[i].length() * 20 - 10 - 20, itemY);
                    gr.drawImage(cursorIcon, GameEngine.screenWidth - menuItems[i].length() * 20 - 10 - 20 - cursorIcon.getWidth() + 5, itemY + 3 - 1, 0);
                } else {
                    drawSpriteText(gr, buttonImages[0], menuItems[i], GameEngine.screenWidth - menuItems[i].length() * 20 - 10, itemY);
                }
                itemY += 30;
            }
            drawLeftSoftKey(gr, confirmLabel);
            // A debug label is drawn in the corner when tracing is on.
            if (DebugOverlay.traceEnabled) {
                drawShadowText(gr, "CHEAT MODE", 5, 5, 6230027, 16773632);
            }
            break;
        }
        // Layout detail screen: a preview strip above a three-row text panel.
        case 204: {
            Graphics gr = g;
            Game.clearBackground(gr);
            paintOverlay(gr);
            drawDimmingOverlay(gr);
            drawHeader(gr, 7);
            drawRightSoftKey(gr, backLabel);
            if (boardStatus[selectedRow] > 0) {
                drawLeftSoftKey(gr, confirmLabel);
            }
            gr.drawImage(boardStripImage, 0, headerTileImage.getHeight() + 5, 0);
            drawBoardSlots(gr, 0, headerTileImage.getHeight() + 5, selectedRow);
            int panelX = 5;
            // The panel starts 25 pixels above the bottom of boardStripImage, so it overlaps the
            // strip.
            int panelY = headerTileImage.getHeight() + 5 + boardStripImage.getHeight() - 25;
            int panelWidth = GameEngine.screenWidth - 10;
            int panelHeight = 85;
            drawPanel(gr, panelX, panelY, panelWidth, panelHeight);
            int textPadding = 4;
            int boxHeight = 77;
            int totalTextHeight = gr.getFont().getHeight() * 3;
            // Three text rows are spread over a 77-pixel box, with the leftover height split into
            // four equal gaps. With a 16-pixel font the gap is (77 - 48) / 4 = 7. Row 1 is then at
            // panelY + 15, and each later row is 23 pixels lower.
            int spacing = (boxHeight - totalTextHeight) / 4;
            int row1Y = panelY + textPadding + spacing + 4;
            int row2Y = row1Y + gr.getFont().getHeight() + spacing;
            int row3Y = row2Y + gr.getFont().getHeight() + spacing;

            String layoutName = buttonLabels[selectedRow];
            drawShadowText(gr, layoutName, panelX + 6, row1Y, 0, 0xFFFF00);
            int currentDist = countStrongCells(selectedRow);
            int goalDist = GameTables2.stepSizes[selectedRow];
            drawShadowText(gr, distanceLabel + currentDist + "/" + goalDist, panelX + 6, row2Y, 0, 0xFFFFFF);
            byte timeLimit = GameTables2.offsetSteps[selectedRow];
            // An offset step of 0 shows the unlimited text instead of a level number.
            if (timeLimit == 0) {
                drawShadowText(gr, requiredLevelLabel + "无限制(Lv X)", panelX + 6, row3Y, 0, 0xFFFFFF);
            } else {
                drawShadowText(gr, requiredLevelLabel + "Lv " + timeLimit, panelX + 6, row3Y, 0, 0xFFFFFF);
            }
            break;
        }
        case 103: {
            Graphics gr = g;
            Game.clearBackground(gr);
            paintBackground(gr);
            drawHeader(gr, 1);
            // Shift binds more loosely than subtraction, so this is (screenWidth - bannerWidth) /
            // 2 plus slideOffset.
            int tabX = (GameEngine.screenWidth - bannerImages[selectedRow].getWidth() >> 1) + slideOffset;
            drawBannerStrip(gr, selectedRow, tabX, 41);
            drawAnimatedPair(gr, 20, 40, 200, selectedRow, 5, false);
            // The option list needs full unlock; the confirm label needs either unlock check to
            // pass.
            if (isFullyUnlocked(selectedRow)) {
                drawSideMenu(gr, selectedRow, 220, 80);
            }
            drawPreview(gr);
            drawItemCard(gr, selectedRow, 5, footerImage.getHeight() + 3, GameEngine.screenWidth - 10);
            drawRightSoftKey(gr, backLabel);
            if (isFullyUnlocked(selectedRow) || isUnlocked(selectedRow)) {
                drawLeftSoftKey(gr, confirmLabel);
            }
            break;
        }
        case 200: {
            drawConfirmScreen(g);
            break;
        }
        // Track screen with an item icon, record mark, distance and animated arrows.
        case 102: {
            Graphics gr = g;
            paintOverlay(gr);
            drawHeader(gr, 2);
            drawRightSoftKey(gr, backLabel);
            if (isTrackOpen(selectedRow)) {
                drawLeftSoftKey(gr, confirmLabel);
            }
            // Centres a 173-pixel slot: (screenWidth - 173) >> 1. The frame icon is drawn 14
            // pixels left of the item.
            int iconSlotX = GameEngine.screenWidth - 173 >> 1;
            SpriteRenderer.drawRegions(gr, itemImage, iconRects[13], iconCoords, iconSlotX - 14, 64, 0, false);
            // While centerRow is 4, the centre slot plays frame centerCol of that row instead of
            // the item icon.
            if (centerRow != 4) {
                if (openTracks[selectedRow] > 0) {
                    SpriteRenderer.drawRegions(gr, itemImage, iconRects[selectedRow], iconCoords, iconSlotX, 76, 0, false);
                    SpriteRenderer.drawRegions(gr, badgeSheet, angleLayouts[selectedRow], angles, iconSlotX, 76, 0, false);
                } else {
                    drawSpriteSet(gr, itemImage, iconRects[selectedRow], iconCoords, iconSlotX, 76);
                    drawSpriteSet(gr, badgeSheet, angleLayouts[selectedRow], angles, iconSlotX, 76);
                }
            } else {
                SpriteRenderer.drawRegions(gr, itemImage, iconRects[iconSequences[centerRow][centerCol]], iconCoords, iconSlotX, 76, 0, false);
            }
            if (bestRecords[selectedRow] > 0L) {
                // 最高记录
                SpriteRenderer.drawRegions(gr, itemImage, iconRects[12], iconCoords, 188, 42, 0, false);
            }

            // 显示距离记录
            gr.setColor(0xffff00);
            // Best distances are stored in tenths, so 123 prints as 12.3.
            String distanceText = "" + (GameData.lapLengths[selectedRow] / 10)
                    + "." + (GameData.lapLengths[selectedRow] % 10);
            drawBorderedText(gr, trackNames[selectedRow], 33, 50, 0, 0xffff00);
            drawBorderedText(gr, "里程:" + distanceText + "KM", 95, 50, 0, 0xffff00);

            int iconX = GameEngine.screenWidth - 70 >> 1;
            SpriteRenderer.drawRegions(gr, itemImage, iconRects[selectedRow + 6], iconCoords, iconX, 185, 0, false);
            // 左右箭头
            SpriteRenderer.drawRegions(gr, itemImage, iconRects[iconSequences[animGroup][animFrame]], iconCoords, 15, 205, 0, false);
            SpriteRenderer.drawRegions(gr, itemImage, iconRects[iconSequences[rightArrowRow][rightArrowFrame]], iconCoords, GameEngine.screenWidth - 15, 205, 0, true);
            drawMessageBar(gr, selectedRow, messageScrollX, messageBarY);
            // Both arrow animations advance only while centerRow is 0 or negative. When either
            // arrow reaches length - 1 of its row, both arrows restart, the left on row 0 and the
            // right on row 1.
            if (centerRow < 1) {
                ++animFrame;
                if (animFrame >= iconSequences[animGroup].length - 1) {
                    animFrame = 0;
                    animGroup = 0;
                    rightArrowFrame = 0;
                    rightArrowRow = 1;
                }
                ++rightArrowFrame;
                if (rightArrowFrame >= iconSequences[rightArrowRow].length - 1) {
                    animFrame = 0;
                    animGroup = 0;
                    rightArrowFrame = 0;
                    rightArrowRow = 1;
                }
            }
            // The centre column advances while centerRow is 0 or more. At the end of its row it
            // resets centerRow to 0, so the one-shot row-4 animation returns to the static icon
            // and the arrows resume.
            if (centerRow >= 0) {
                ++centerCol;
                if (centerCol >= iconSequences[centerRow].length - 1) {
                    animFrame = 0;
                    rightArrowFrame = 0;
                    centerCol = 0;
                    centerRow = 0;
                }
            }

            break;
        }
        case 104: {
            paintModeList(g);
            break;
        }
        case 202: {
            paintModeSelect(g);
            break;
        }
        // Topic pages: a centred title and wrapped text, with arrows spanning the page count.
        case 105: {
            Graphics gr = g;
            paintOverlay(gr);
            drawDimmingOverlay(gr);
            drawHeader(gr, 0);
            drawRightSoftKey(gr, backLabel);
            drawAnimatedPair(gr, 20, 150, GameEngine.screenWidth - 40, selectedRow, helpTopics.length, true);
            gr.drawString(helpTopics[selectedRow][0], GameEngine.screenWidth - GameCanvas.boldFont.stringWidth(helpTopics[selectedRow][0]) >> 1, 70, 0);
            int descWidth = GameEngine.screenWidth - 120;
            // Lines start at half of screenWidth - 120. With a 240-pixel screen that is x 60.
            int textX = descWidth >> 1;
            if (wrappedLines != null) {
                // Centres the lines about y 170, stepping by font height + 3. With four lines and
                // a 12-pixel font the first line is at 170 - 2 * 15 = 140.
                int textY = 150 + (20 - (wrappedLines.length >> 1) * (GameCanvas.smallFont.getHeight() + 3));
                gr.setFont(GameCanvas.boldFont);
                for (int i = 0; i < wrappedLines.length; ++i) {
                    drawBitmapText(gr, wrappedLines[i], textX, textY);
                    textY += GameCanvas.smallFont.getHeight() + 3;
                }
            }
            break;
        }
        case 106: {
            // scrolling text page
            Graphics gr = g;
            paintOverlay(gr);
            drawDimmingOverlay(gr);
            drawHeader(gr, 12);
            drawRightSoftKey(gr, backLabel);
            int scrollW = GameEngine.screenWidth - 10;
            int trackY = GameEngine.screenHeight - 30 - 30 - 50;
            // Wrapped once and reused while wrappedLines stays non-null.
            if (wrappedLines == null) {
                wrappedLines = wrapTextByFont(pageText, scrollW, 0, GameCanvas.smallFont);
            }
            int lineHeight = textLineHeight + 6;
            // Lines that fit between y 50 and 60 pixels above the bottom. With a 320-pixel screen
            // and textLineHeight 14, that is 210 / 20 = 10 lines.
            linesPerPage = trackY / lineHeight;
            int toShow = trackY / lineHeight;
            if (toShow > wrappedLines.length) {
                toShow = wrappedLines.length;
            }
            int startIdx = 0;
            if (scrollIndex > 0) {
                startIdx = scrollIndex;
            }
            // A start past the end is pulled back so the last page is shown, but never below 0.
            if (startIdx > wrappedLines.length) {
                startIdx = wrappedLines.length - toShow;
                if (startIdx < 0) {
                    startIdx = 0;
                }
            }
            // The loop stops at the end of the text even when fewer than toShow lines remain.
            for (int i = startIdx; i < toShow + startIdx && i < wrappedLines.length; ++i) {
                // black outline, then the white text on top
                gr.setColor(0);
                gr.drawString(wrappedLines[i], 5, 50 + (i - startIdx) * lineHeight - 1, 0);
                gr.drawString(wrappedLines[i], 5, 50 + (i - startIdx) * lineHeight + 1, 0);
                gr.drawString(wrappedLines[i], 4, 50 + (i - startIdx) * lineHeight, 0);
                gr.drawString(wrappedLines[i], 6, 50 + (i - startIdx) * lineHeight, 0);
                gr.setColor(0xFFFFFF);
                gr.drawString(wrappedLines[i], 5, 50 + (i - startIdx) * lineHeight, 0);
            }
            // Arrows appear only when the text overflows: down at the top, up at the last page,
            // both in between.
            if (wrappedLines.length > linesPerPage) {
                // Each frame record takes four shorts, so the record number is shifted left by
                // two; elements 2 and 3 give the arrow's size, used to centre it.
                short regionStart = (short) (Game.gameScreen.animFrameRows[3][0] << 2);
                short arrowH = Game.gameScreen.animSlots[regionStart + 3];
                short arrowW = Game.gameScreen.animSlots[regionStart + 2];
                int downY = 50 + lineHeight * linesPerPage + 2;
                if (scrollIndex == 0) {
                    Game.gameScreen.drawCursorSprite(gr, (byte) 4, 5 + (scrollW - (arrowW << 1) >> 1), downY);
                } else if (scrollIndex == wrappedLines.length - linesPerPage) {
                    Game.gameScreen.drawCursorSprite(gr, (byte) 3, 5 + (scrollW - (arrowW << 1) >> 1), 50 - arrowH + 2);
                } else {
                    Game.gameScreen.drawCursorSprite(gr, (byte) 3, 5 + (scrollW - (arrowW << 1) >> 1), 50 - arrowH + 2);
                    Game.gameScreen.drawCursorSprite(gr, (byte) 4, 5 + (scrollW - (arrowW << 1) >> 1), downY);
                }
            }
            break;
        }
        // Each option row gets a sprite label, a value and, on the selected row, a pair of arrows.
        case 107: {
            // option rows with their on/off values
            Graphics gr = g;
            paintOverlay(gr);
            drawDimmingOverlay(gr);
            drawHeader(gr, 13);
            drawRightSoftKey(gr, backLabel);
            gr.setFont(GameCanvas.largeFont);
            gr.setColor(0xFFFFFF);
            // Row width is the first name's length times 21, plus 80, and is centred. Every row
            // uses the first name's length, so values and arrows line up in one column.
            int rowX = (GameEngine.screenWidth - (optionNames[0].length() * 21 + 80)) >> 1;
            int rowY = 120;
            for (int i = 0; i < optionNames.length; ++i) {
                boolean sel = selectedRow == i;
                drawSpriteText(gr, buttonImages[sel ? 1 : 0], optionNames[i], rowX, rowY);
                if (i == selectedRow) {
                    // Arrows sit 15 and 65 pixels past the label, around the value drawn at +40.
                    int arrowX = rowX + optionNames[0].length() * 21 + 15;
                    int oy = rowY + 4;
                    drawCursorSprite(gr, (byte) 1, arrowX, oy - 1);
                    drawCursorSprite(gr, (byte) 2, arrowX + 50, oy);
                }
                drawBitmapText(gr, Game.gameScreen.flags[i] == 1 ? onText : offText, rowX + optionNames[0].length() * 21 + 40, rowY + 4);
                rowY += 50;
            }
            break;
        }
        // Level frame centred from its width in titleFrameCoords[2]; drawTitleFrame takes a 1-based
        // number.
        case 201: {
            Graphics gr = g;
            paintOverlay(gr);
            drawHeader(gr, 9);
            drawSoftKeys(gr);
            int lvSquareX = GameEngine.screenWidth - titleFrameCoords[2] >> 1;
            drawTitleFrame(gr, lvSquareX, 95, selectedRow + 1);
            drawCarDetails(gr, selectedRow, lvSquareX, 95);
            // The arrow pair spans the frame plus 28 pixels on each side.
            drawAnimatedPair(gr, lvSquareX - 28, 135, titleFrameCoords[2] + 56, selectedRow, 4, true);
            drawMessageBar(gr, selectedRow, messageScrollX, messageBarY);
            break;
        }
        // Status screen: a three-button sidebar and a content panel that changes with the selected
        // button.
        case 205: {
            Graphics gr = g;
            Game.clearBackground(gr);
            paintOverlay(gr);
            drawHeader(gr, 10);
            drawRightSoftKey(gr, backLabel);
            drawCursorSprite(gr, (byte) 3, 15, 39);
            drawCursorSprite(gr, (byte) 4, 15, 137);
            /* left sidebar buttons: 玩家 / 女孩 / 赛事 */
            int sel = selectedRow;
            gr.setColor(panelColor);
            gr.fillRect(5, 50, 35, 82);
            gr.setColor(panelEdgeColor);
            gr.drawRect(6, 51, 32, 79);
            gr.drawRect(7, 52, 30, 77);
            gr.fillRect(8, 77, 30, 2);
            gr.fillRect(8, 103, 30, 2);

            /* right content panel */
            gr.setColor(panelColor);
            gr.fillRect(35, 50, 198, 234);
            gr.setColor(panelEdgeColor);
            gr.drawRect(36, 51, 195, 231);
            gr.drawRect(37, 52, 193, 229);

            /* active button */
            int activeY = 50 + (sel * 24 + (sel << 1));
            gr.setColor(panelColor);
            gr.fillRect(4, activeY + 3, 37, 24);
            gr.setColor(panelEdgeColor);
            gr.fillRect(4, activeY + 1, 32, 2);
            gr.fillRect(4, activeY + 3, 2, 24);
            gr.fillRect(4, activeY + 1 + 24 + 2, 33, 2);
            gr.setColor(panelColor);
            gr.drawLine(4, activeY + 3 + 24 + 2, 35, activeY + 3 + 24 + 2);

            drawBitmapText(gr, "玩家", 9, 60);
            drawBitmapText(gr, "女孩", 9, 86);
            drawBitmapText(gr, "赛事", 9, 112);

            switch (selectedRow) {
                case 0: {
                    SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[29], effectCodes, 105, 180, 0, false);
                    drawTitleFrame(gr, 50, 65, saveData[0] + 1);
                    drawCarDetails(gr, saveData[0], 50, 65);
                    gr.setFont(GameCanvas.smallFont);
                    drawBitmapText(gr, playerLevelLabel, 50 + 2, 180 + 5);
                    byte careerId = saveData[1];
                    drawNumber(gr, careerId, 122 + 15, 172 + 10);
                    drawBitmapText(gr, careerText + " ：", 50 + 2, 175 + 35);
                    // careerId - 1 indexes the population table, so a career id of 0 would go out
                    // of range.
                    drawBitmapText(gr, energyAmount + "/" + GameTables2.levelScores[careerId - 1][1], 100 + 22, 175 + 35);
                    drawProgressBar(gr, careerId, 50 + 2, 125 + 110);
                    drawBitmapText(gr, cashLabel + " ：", 50 + 2, 170 + 90);
                    drawFormattedValue(gr, 50 + 52, 155 + 105, cash + "");
                    break;
                }
                case 2: {
                    SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[29], effectCodes, 29 + 76, 30 + 170, 0, false);
                    drawDifficultyStars(gr, 50, 65);
                    break;
                }
                case 1: {
                    byte charId = saveData[3];
                    gr.drawImage(helpImage, 50, 53, 0);
                    // With no character chosen (-1), the panel shows character 3, masked, and
                    // reads its save row.
                    if (charId == -1) {
                        drawMaskedImage(gr, characterImages[3], 15 + GameEngine.halfWidth - characterImages[3].getWidth() / 2 + 20, 63);
                        gr.setColor(panelEdgeColor);
                        gr.fillRect(38, 185, 192, 2);
                        gr.setColor(panelColor);
                        gr.fillRect(38, 187, 192, 94);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[29], effectCodes, 120, 202, 0, false);
                        gr.setColor(0);
                        gr.setFont(GameCanvas.smallFont);
                        drawBitmapText(gr, "好感度 Lv ", 50, 202);
                        drawBitmapText(gr, "" + carSaveData[3][2], 120, 202);
                        drawBitmapText(gr, careerText + " ：", 50, 227);
                        byte level = carSaveData[3][2];
                        // Level 3 maps to column 2, so each zoneSets row is read with at most
                        // three entries.
                        drawProgressBar(gr, GameTables2.zoneSets[3][2][level == 3 ? 2 : level], progress[3], 50, 252);
                        break;
                    }
                    // Clips the portrait to a 113 by 118 window, then restores the full-screen
                    // clip for the rest of the frame.
                    gr.clipRect(110, 65, 113, 118);
                    gr.drawImage(characterImages[charId], 110, 65, 0);
                    gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    gr.setColor(panelEdgeColor);
                    gr.fillRect(50, 185, 182, 2);
                    gr.setColor(0);
                    gr.setFont(GameCanvas.smallFont);
                    drawBitmapText(gr, "好感度 Lv   " + carSaveData[charId][2], 55, 202);
                    drawBitmapText(gr, careerText + " ：", 55, 227);
                    byte level = carSaveData[charId][2];
                    // At the top level the limit is passed as both value and maximum, so the bar
                    // draws full.
                    if (level == 3) {
                        drawProgressBar(gr, GameTables2.zoneSets[charId][2][level == 3 ? 2 : level], GameTables2.zoneSets[charId][2][level == 3 ? 2 : level], 55, 257);
                        break;
                    }
                    drawProgressBar(gr, GameTables2.zoneSets[charId][2][level == 3 ? 2 : level], progress[charId], 55, 257);
                    break;
                }
                default:
                    break;
            }
            break;
        }
        // Race detail screen: a scaled backdrop, the board, and a three-row description.
        case 208: {
            Graphics gr = g;
            Game.clearBackground(gr);
            paintOverlay(gr);
            drawDimmingOverlay(gr);
            drawHeader(gr, 8);
            drawRightSoftKey(gr, backLabel);
            gr.drawImage(boardStripImage, 0, headerTileImage.getHeight() + 5, 0);
            int boardT = boardType, selIdx = selectedRow, layoutSel = selectedSubIndex;
            int bgW = 204, bgH = 120;
            int bgX = backdropX, bgY = backdropY;
            // Route map entries are 1-based; subtracting 1 gives the row in timingSets. In that
            // row, element 0 picks the track, 1 the mode and 2 the lap count.
            byte timingIdx = (byte) (GameTables2.routeMapSets[boardType][selectedRow][selectedSubIndex] - 1);
            short trackId = GameTables2.timingSets[boardType][timingIdx][0];
            SpriteRenderer.drawScaledRgbRegions(gr, itemImage, iconRects[trackId], iconCoords, bgX, bgY + 14, 0, false, bgW, bgH);
            // Covers the scaled backdrop with a filled rectangle of the same size.
            fillRect(gr, bgX, bgY + 14, bgW, bgH, 0x8F000000);
            switch (boardT) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    drawField(gr, selIdx, layoutSel, boardT, bgX, bgY, bgW, 133);
                    break;
                }
                default:
                    break;
            }
            /* bottom description panel */
            int panelX = 5;
            int panelY = headerTileImage.getHeight() + 5 + boardStripImage.getHeight() - 25;
            int panelWidth = GameEngine.screenWidth - 10;
            int panelHeight = 85;
            drawPanel(gr, panelX, panelY, panelWidth, panelHeight);
            int textPadding = 4;
            int boxHeight = 77;
            int totalTextHeight = gr.getFont().getHeight() * 3;
            int spacing = (boxHeight - totalTextHeight) / 4;
            int row1Y = (panelY + textPadding) + spacing + 4;
            gr.setColor(0xffff00);
            // Same 0-based timing index as timingIdx, recomputed here.
            byte timingRow = (byte) (GameTables2.routeMapSets[boardType][selectedRow][selectedSubIndex] - 1);
            if (raceGrades[boardType][timingRow] > 0) {
                drawLeftSoftKey(gr, confirmLabel);
            }
            drawShadowText(gr, raceModeNames[GameTables2.timingSets[boardType][timingRow][1]], panelX + 12, row1Y, 0, 0xFFFF00);
            int row2Y = row1Y + (spacing + gr.getFont().getHeight());
            String trackText = trackLabel + trackNames[GameTables2.timingSets[boardType][timingRow][0]];
            drawShadowText(gr, trackText, panelX + 12, row2Y, 0, 0xFFFFFF);
            // Laps are placed after the track text at charWidth per character plus 12; the badge
            // sits three characters and 5 pixels further on.
            drawShadowText(gr, GameTables2.timingSets[boardType][timingRow][2] + "圈 ", panelX + 12 + trackText.length() * charWidth + 12, row2Y, 0, 0xFFFFFF);
            SpriteRenderer.drawRegions(gr, badgeSheet, angleLayouts[GameTables2.timingSets[boardType][timingRow][0]], angles, panelX + 12 + trackText.length() * charWidth + charWidth * 3 + 5, row2Y - 4, 0, false);
            int row3Y = row2Y + (spacing + gr.getFont().getHeight());
            // The third row depends on the mode: best time, starting time, roses to collect, fence
            // hits allowed, or enemy cars to wreck.
            switch ((byte) GameTables2.timingSets[boardType][timingRow][1]) {
                case 0: {
                    drawShadowText(gr, bestTimeLabel + formatTime(bestRecords[GameTables2.timingSets[boardType][timingRow][0]]), panelX + 12, row3Y, 0, 0xFFFFFF);
                    break;
                }
                case 1: {
                    short configIdx = GameTables2.timingSets[boardType][timingRow][0];
                    short totalTime = GameTables2.checkpointSets[configIdx][0][1];
                    drawShadowText(gr, "初始时间 " + totalTime + " 秒", panelX + 12, row3Y, 0, 0xFFFFFF);
                    break;
                }
                case 2: {
                    int configIdx = GameTables2.timingSets[boardType][timingRow][0];
                    // Reward rows are shared by groups of three tracks, so track 7 reads row 2.
                    configIdx /= 3;
                    short roseCount = GameTables2.rewardSets[configIdx][0][0];
                    drawShadowText(gr, "收集玫瑰 " + roseCount + " 朵", panelX + 12, row3Y, 0, 0xFFFFFF);
                    break;
                }
                case 3: {
                    short fenceLimit = GameTables2.delaySets[boardType][timingRow][1];
                    drawShadowText(gr, "碰撞上限 " + fenceLimit + " 栅栏", panelX + 12, row3Y, 0, 0xFFFFFF);
                    break;
                }
                case 4: {
                    short wreckCount = GameTables2.delaySets[boardType][timingRow][1];
                    drawShadowText(gr, "需要撞毁敌车数量 " + wreckCount, panelX + 12, row3Y, 0, 0xFFFFFF);
                    break;
                }
                default:
                    break;
            }
            break;
        }
        // Black screen with an image centred once it has loaded.
        case 400: {
            g.setColor(0);
            g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            if (Game.iconImage != null) {
                g.drawImage(Game.iconImage,
                        GameEngine.screenWidth  - Game.iconImage.getWidth()  >> 1,
                        GameEngine.screenHeight - Game.iconImage.getHeight() >> 1, 0);
            }
            break;
        }
        case 401: {
            g.setColor(0);
            g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            if (Game.bgImage != null) {
                g.drawImage(Game.bgImage,
                        GameEngine.screenWidth - Game.bgImage.getWidth()  >> 1,
                        GameEngine.screenHeight - Game.bgImage.getHeight() >> 1, 0);
            }
            break;
        }
        // Car preview screen with a shadow sprite, a mirrored crop and a cash label.
        case 206: {
            Graphics gr = g;
            Game.clearBackground(gr);
            gr.drawImage(footerImage, 0, 0 - 20, 0);
            drawHeader(gr, 5);
            drawRightSoftKey(gr, backLabel);
            if (previewImage != null) {
                // The crop is centred in the 100-pixel band from y 74, then lifted by 20. For row
                // 0 (height 64) the car is at y 72 and the shadow at 72 + 32 - 2 = 102.
                SpriteRenderer.drawRegions(gr, animSheet, animFrameRows[2], animSlots, GameEngine.screenWidth - previewCrops[currentCarIndex][2] >> 1, (74 + (100 - previewCrops[currentCarIndex][3] >> 1) + (previewCrops[currentCarIndex][3] >> 1) - 2) - 20, 0, false);
                // Transform 2 is Sprite.TRANS_MIRROR, so the crop is drawn flipped horizontally.
                gr.drawRegion(previewImage, previewCrops[currentCarIndex][0], previewCrops[currentCarIndex][1], previewCrops[currentCarIndex][2], previewCrops[currentCarIndex][3], 2, GameEngine.screenWidth - previewCrops[currentCarIndex][2] >> 1, (74 + (100 - previewCrops[currentCarIndex][3] >> 1)) - 20, 0);
            }
            int arrowY = footerImage.getHeight() - 20;
            // arrowY is lowered by 20 inside the call, so the tab panel gets footer height minus
            // 40.
            drawTabPanel(gr, selectedRow, 1, arrowY -= 20);
            String amountText = "" + cash;
            // thousands separators widen the label
            int labelW = amountText.length() * narrowCharWidth + amountText.length() / 3 * narrowCharWidth + 11;
            drawFormattedValue(gr, GameEngine.screenWidth - labelW >> 1, GameEngine.screenHeight - 15, amountText);
            break;
        }
        case 207: {
            Graphics gr = g;
            // The clear colour is set before clearing, so this screen's background differs from
            // the others.
            Game.clearColor = 1381654;
            Game.clearBackground(gr);
            paintBackground(gr);
            drawHeader(gr, 4);
            int tabX = (GameEngine.screenWidth - bannerImages[selectedRow].getWidth() >> 1) + slideOffset;
            drawBannerStrip(gr, selectedRow, tabX, 41);
            drawAnimatedPair(gr, 20, 40, 200, selectedRow, 5, false);
            drawRightSoftKey(gr, backLabel);
            // The hint is hidden while the message box is showing.
            if (isUnlocked(selectedRow) && !messageShown) {
                String title = errorText;
                int hintX = 4;
                int hintY = GameEngine.screenHeight - charWidth - 4 - 4;
                gr.setFont(GameCanvas.smallFont);
                drawColoredBitmapText(gr, title, hintX, hintY, 0xFFFF);
            }
            drawPreview(gr);
            if (selectedRow == currentCarIndex) {
                SpriteRenderer.drawRegions(gr, animSheet, animFrameRows[39], animSlots, 152, 135, 0, false);
            }
            drawItemCard(gr, selectedRow, 5, footerImage.getHeight() + 3, GameEngine.screenWidth - 10);
            /* cash with thousands separator */
            gr.setFont(GameCanvas.smallFont);
            int cashFontW = gr.getFont().stringWidth("1,200,000");
            int cashFontH = gr.getFont().getHeight();
            String amountText = "" + cash;
            int labelW = amountText.length() * 6 + amountText.length() / 3 * 6 + 10;
            drawFormattedValue(gr, GameEngine.screenWidth - labelW >> 1, GameEngine.screenHeight - 15, amountText);
            // A price, the table value times 10000, is shown only when the stage table entry is
            // below 2.
            if (stageTable[selectedRow][1] < 2) {
                int arrY = footerImage.getHeight() - 13;
                amountText = "" + LevelTables.carSpecs[selectedRow][9][0] * 10000;
                labelW = amountText.length() * 6 + amountText.length() / 3 * 6 + 10;
                drawFormattedValue(gr, GameEngine.screenWidth - labelW >> 1, arrY, amountText);
            }
            break;
        }
        case 300: {
            drawMainPanel(g);
            break;
        }
        case 303: {
            drawStatsScreen(g);
            break;
        }
        case 301: {
            drawStateScreen(g);
            break;
        }
        // Character screen: portrait, note, level badge, affection score and progress bar.
        case 302: {
            Graphics gr = g;
            Game.clearBackground(gr);
            paintBackground(gr);
            drawBonusParticles(gr);
            drawHeader(gr, 11);
            if (availableCharacters.length > 1) {
                drawAnimatedPair(gr, 30, 105, GameEngine.screenWidth - 60, 0, 0, true);
            }
            drawRightSoftKey(gr, backLabel);
            byte selectedLevel = carSaveData[availableCharacters[selectedRow]][2];
            if (selectedLevel < 3) {
                drawLeftSoftKey(gr, continueText);
            }
            // The portrait is centred, with per-character nudges: +20 for id 3, -8 for id 2.
            gr.drawImage(characterImages[availableCharacters[selectedRow]],
                    GameEngine.halfWidth - characterImages[availableCharacters[selectedRow]].getWidth() / 2
                        + (availableCharacters[selectedRow] == 3 ? 20 : availableCharacters[selectedRow] == 2 ? -8 : 0),
                    52, 0);
            drawPanelFrame(gr, 6, 175, 229, 55);
            gr.setColor(panelEdgeColor);
            gr.drawRect(105, 198, 127, charWidth * 5);
            gr.drawRect(104, 198, 128, charWidth * 5 + 1);
            int id = availableCharacters[selectedRow];
            // Centres the note in a 55-pixel cell. Four characters at charWidth 12 give x 9 + 3 =
            // 12.
            drawBitmapText(gr, notes[id], 9 + (55 - notes[id].length() * charWidth >> 1), 178 + (21 - charWidth >> 1));
            gr.setColor(panelEdgeColor);
            // Vertical gap between the level, affection and progress rows. With charWidth 12 it is
            // (99 - 36 - 25) / 2 = 19.
            int gap = (99 - charWidth * 3 - 20 - 5) / 2;
            byte level = carSaveData[id][2];
            drawLevelLabels(gr, id, 120, 205);
            drawBitmapText(gr, "Lv", 14, 209);
            int badgeX = 29 + (charWidth << 1);
            // Without isReady the level badge is drawn at its normal size; otherwise it is scaled
            // up.
            if (!isReady) {
                SpriteRenderer.drawRegions(gr, cursorImage, Game.gameScreen.aniFrameSets[level + 10], aniFrames, badgeX, 208, 0, false);
            } else {
                short[] frameSet = aniFrameSets[level + 10];
                short regionStart = (short) (frameSet[0] << 2);
                short x = aniFrames[regionStart];
                short y = aniFrames[regionStart + 1];
                short wid = aniFrames[regionStart + 2];
                short hei = aniFrames[regionStart + 3];
                // the badge grows with the blink counter
                int newWidth = wid + stage;
                int newHeight = hei + stage;
                gr.drawImage(FixedMath.resizeImage(cursorImage, x, y, wid, hei, newWidth, newHeight, 0), badgeX, 208, 0);
            }
            int affY = 209 + (charWidth + gap);
            SpriteRenderer.drawRegions(gr, iconImage, laneLayouts[3], lanePositions, 14, affY - 10, 0, false);
            drawCross(gr, 44, affY + 2, 8, 0xFFFFFF);
            drawBitmapText(gr, "" + bonusScore, 64, affY);
            affY += charWidth + gap;
            drawBitmapText(gr, careerText, 14, affY);
            if (level == 3) {
                drawProgressBar(gr, GameTables2.zoneSets[id][2][level == 3 ? 2 : level], GameTables2.zoneSets[id][2][level == 3 ? 2 : level], 14 + charWidth * 3 + 7, affY - 3);
                break;
            }
            drawProgressBar(gr, GameTables2.zoneSets[id][2][level == 3 ? 2 : level], progress[id], 14 + charWidth * 3 + 7, affY - 3);
            break;
        }
        default:
            break;
    }

    // Overlays are painted after the screen so they sit on top of it.
    if (active) {
        drawOptionMenu(g);
    }
    if (messageShown) {
        // Centred vertically using messageLineHeight.
        drawMessageBox(g, 0, GameEngine.screenHeight - messageLineHeight >> 1);
    }
}
	/*
	 * Draws the game's menu and overlay screens and formats numbers for display. Most screens share
	 * one layout: they clear and paint a background, draw a header, then drawPanel fills a bordered
	 * box that starts just below the footer image and leaves charWidth plus 15 pixels at the bottom
	 * for a hint line. Text is drawn through bitmap-text helpers and sprites through
	 * SpriteRenderer.drawRegions. The sprites come from two sheet sets: spriteSheet with effectRows
	 * and effectCodes, and animSheet with animFrameRows, animSlots and animSequences. Static fields such
	 * as selectedRow, stage, charWidth and the save arrays are shared by every instance, so a
	 * cursor moved on one screen carries over to the next.
	 */


    /**
     * Sets the flag that stops drawCursorSprite and wraps the given text at 180 into labels, which
     * drawMessageBox then draws line by line.
     */
    private void setMessage(final String message, final String backHint) {
        this.messageShown = true;
        this.pendingMessage = backHint;
        GameCanvas.boldFont.stringWidth("\u56fd");
        this.labels = wrapText(message, 180);
    }

    /**
     * Dims the whole screen first, so the box and its lines sit on top of whatever was painted
     * before.
     */
    private void drawMessageBox(final Graphics graphics, final int x, int y) {
        fillRect(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, -872415232);
        if (this.pendingMessage != null && this.pendingMessage.length() > 0) {
            this.drawRightSoftKey(graphics, this.pendingMessage);
        }
        final int arcWidth = 10;
        final int arcHeight = 10;
        graphics.setColor(-14934755);
        // The box is centred on y, reaching half the label count times messageLineHeight above it. It
        // is one line taller than the label count. Example: 3 labels at messageLineHeight 14 give a top
        // of y - 21 and a height of 56.
        graphics.fillRoundRect(0, y - (this.labels.length * messageLineHeight >> 1), GameEngine.screenWidth, (1 + this.labels.length) * messageLineHeight, arcWidth, arcHeight);
        graphics.setFont(GameCanvas.smallFont);
        graphics.setColor(16776960);
        for (int i = 0; i < this.labels.length; ++i) {
            // Each line is centred horizontally by its small-font width. Lines are spaced
            // messageLineHeight + 5 apart, starting at y.
            graphics.drawString(this.labels[i], GameEngine.screenWidth - GameCanvas.smallFont.stringWidth(this.labels[i]) >> 1, y, 0);
            y += messageLineHeight + 5;
        }
    }

    /**
     * Shows a prompt made of label lines followed by selectable choices. The first choice is
     * selected.
     */
    private void setOptions(final String[] labels, final String[] choices) {
        this.active = true;
        this.labels = labels;
        this.choices = choices;
        this.selectedIndex = 0;
    }

    /**
     * Clearing labels is enough to make drawOptionMenu return without drawing anything.
     */
    private void clearOptions() {
        this.active = false;
        this.labels = null;
        this.choices = null;
        this.selectedIndex = 0;
    }

    private void drawOptionMenu(final Graphics graphics) {
        if (this.labels == null) {
            return;
        }
        // Dims the area between a 33-pixel top band and a 20-pixel bottom strip. The bottom strip
        // is then painted solid so the hint line stays readable.
        fillRect(graphics, 0, 33, GameEngine.screenWidth, GameEngine.screenHeight - 33 - 20, -1442840576);
        graphics.setColor(0);
        graphics.fillRect(0, GameEngine.screenHeight - 20, GameEngine.screenWidth, 20);
        final int rowCount = this.labels.length + this.choices.length;
        graphics.setFont(GameCanvas.boldFont);
        final int glyphWidth = GameCanvas.boldFont.stringWidth("\u5426");
        final int fontHeight = GameCanvas.boldFont.getHeight();
        // The box is centred horizontally. Its width is the width of one bold character times
        // (charSpacing + 2).
        final int boxX = GameEngine.screenWidth - glyphWidth * (charSpacing + 2) >> 1;
        // The vertical start assumes two font heights per row. Example: 4 rows at height 16 on a
        // 320-high screen give (320 - 128) / 2 = 96.
        final int boxY = GameEngine.screenHeight - (rowCount << 1) * fontHeight >> 1;
        final int boxWidth = glyphWidth * (charSpacing + 2);
        // The height is one font height per row, plus a half-height gap for each row and two more,
        // minus 5. For 4 rows at height 16 that is 64 + 48 - 5 = 107.
        final int boxHeight = rowCount * fontHeight + (rowCount + 2) * (fontHeight >> 1) - 5;
        graphics.setColor(1842461);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        int textY = boxY + (fontHeight >> 1);
        for (int i = 0; i < this.labels.length; ++i) {
            // Even and odd label lines alternate between two colours.
            if (i % 2 == 0) {
                graphics.setColor(16776192);
            }
            else {
                graphics.setColor(16777215);
            }
            graphics.drawString(this.labels[i], boxX + (boxWidth - GameCanvas.boldFont.stringWidth(this.labels[i]) >> 1), textY, 0);
            textY += fontHeight + (fontHeight >> 1);
        }
        // An extra half-line gap separates the labels from the choices.
        textY += fontHeight >> 1;
        for (int j = 0; j < this.choices.length; ++j) {
            if (j == this.selectedIndex) {
                graphics.setColor(16776192);
                // Shifting right by 2 instead of 1 puts the cursor halfway into the left margin of
                // the centred choice, just before its text.
                Game.gameScreen.drawCursorSprite(graphics, (byte)2, boxX + (boxWidth - GameCanvas.boldFont.stringWidth(this.choices[j]) >> 2), textY + 2);
            }
            else {
                graphics.setColor(16777215);
            }
            graphics.drawString(this.choices[j], boxX + (boxWidth - GameCanvas.boldFont.stringWidth(this.choices[j]) >> 1), textY, 0);
            textY += fontHeight + (fontHeight >> 1);
        }
        // drawSoftKeys runs last, so whatever it draws appears above the box.
        this.drawSoftKeys(graphics);
    }

    /**
     * Groups the digits of number into threes, as formatNumber does. If animSheet is loaded, it first
     * draws the icon from frame 20 and pushes the text right past it. The text is always white.
     */
    private void drawFormattedValue(final Graphics graphics, final int x, final int y, final String number) {
        String ones;
        String aboveOnes;
        if (number.length() <= 3) {
            ones = number;
            aboveOnes = "";
        }
        else {
            ones = number.substring(number.length() - 3);
            aboveOnes = number.substring(0, number.length() - 3);
        }
        String thousands;
        String aboveThousands;
        if (aboveOnes.length() <= 3) {
            thousands = aboveOnes;
            aboveThousands = "";
        }
        else {
            thousands = aboveOnes.substring(aboveOnes.length() - 3);
            aboveThousands = aboveOnes.substring(0, aboveOnes.length() - 3);
        }
        String millions;
        String aboveMillions;
        if (aboveThousands.length() <= 3) {
            millions = aboveThousands;
            aboveMillions = "";
        }
        else {
            millions = aboveThousands.substring(aboveThousands.length() - 3);
            aboveMillions = aboveThousands.substring(0, aboveThousands.length() - 3);
        }
        if (thousands.length() > 0) {
            thousands = thousands + ",";
        }
        if (millions.length() > 0) {
            millions = millions + ",";
        }
        if (aboveMillions.length() > 0) {
            aboveMillions = aboveMillions + ",";
        }
        int textOffset = 0;
        int textX = x;
        if (this.animSheet != null) {
            // Each slot in animSlots is a four-entry record, found by shifting the frame's first
            // slot number left by 2. The entry at offset 2, doubled, sets how far the text is
            // pushed.
            final short slot = (short)(this.animFrameRows[20][0] << 2);
            final int iconSpace = this.animSlots[slot + 2] << 1;
            SpriteRenderer.drawRegions(graphics, this.animSheet, this.animFrameRows[20], this.animSlots, textX, y, 0, false);
            textOffset += iconSpace + 2;
            textX = x + textOffset;
        }
        this.drawColoredBitmapText(graphics, aboveMillions + millions + thousands + ones, textX, y, 16777215);
    }

    // Groups the digits in threes, separated by commas.
    public static String formatNumber(final String number) {
        String ones;
        String aboveOnes;
        if (number.length() <= 3) {
            ones = number;
            aboveOnes = "";
        }
        else {
            ones = number.substring(number.length() - 3);
            aboveOnes = number.substring(0, number.length() - 3);
        }
        String thousands;
        String aboveThousands;
        if (aboveOnes.length() <= 3) {
            thousands = aboveOnes;
            aboveThousands = "";
        }
        else {
            thousands = aboveOnes.substring(aboveOnes.length() - 3);
            aboveThousands = aboveOnes.substring(0, aboveOnes.length() - 3);
        }
        String millions;
        String aboveMillions;
        if (aboveThousands.length() <= 3) {
            millions = aboveThousands;
            aboveMillions = "";
        }
        else {
            millions = aboveThousands.substring(aboveThousands.length() - 3);
            aboveMillions = aboveThousands.substring(0, aboveThousands.length() - 3);
        }
        if (thousands.length() > 0) {
            thousands = thousands + ",";
        }
        if (millions.length() > 0) {
            millions = millions + ",";
        }
        if (aboveMillions.length() > 0) {
            aboveMillions = aboveMillions + ",";
        }
        return aboveMillions + millions + thousands + ones;
    }

    /**
     * Formats number like formatNumber, adds "$ " in front and draws it in the bold font. The x
     * argument is not used: the text is always drawn at x 145, with its top at y.
     */
    public static void drawShadowedNumber(final Graphics graphics, final int x, final int y, final String number, final int color, final int outlineColor) {
        String ones;
        String aboveOnes;
        if (number.length() <= 3) {
            ones = number;
            aboveOnes = "";
        }
        else {
            ones = number.substring(number.length() - 3);
            aboveOnes = number.substring(0, number.length() - 3);
        }
        String thousands;
        String aboveThousands;
        if (aboveOnes.length() <= 3) {
            thousands = aboveOnes;
            aboveThousands = "";
        }
        else {
            thousands = aboveOnes.substring(aboveOnes.length() - 3);
            aboveThousands = aboveOnes.substring(0, aboveOnes.length() - 3);
        }
        String millions;
        String aboveMillions;
        if (aboveThousands.length() <= 3) {
            millions = aboveThousands;
            aboveMillions = "";
        }
        else {
            millions = aboveThousands.substring(aboveThousands.length() - 3);
            aboveMillions = aboveThousands.substring(0, aboveThousands.length() - 3);
        }
        if (thousands.length() > 0) {
            thousands = thousands + ",";
        }
        if (millions.length() > 0) {
            millions = millions + ",";
        }
        if (aboveMillions.length() > 0) {
            aboveMillions = aboveMillions + ",";
        }
        final String text = "$ " + aboveMillions + millions + thousands + ones;
        graphics.setFont(GameCanvas.boldFont);
        // A negative outlineColor turns the outline off. Otherwise the text is stamped at all
        // eight one-pixel neighbours of (145, y) to form an outline, and the main colour is drawn
        // over it.
        if (outlineColor >= 0) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, 144, y, 0);
            graphics.drawString(text, 145, y - 1, 0);
            graphics.drawString(text, 146, y, 0);
            graphics.drawString(text, 145, y + 1, 0);
            graphics.drawString(text, 144, y - 1, 0);
            graphics.drawString(text, 146, y - 1, 0);
            graphics.drawString(text, 144, y + 1, 0);
            graphics.drawString(text, 146, y + 1, 0);
        }
        graphics.setColor(color);
        graphics.drawString(text, 145, y, 0);
    }

    /**
     * Draws a bar length pixels long. A left cap from frame 18 comes first, then length one-pixel columns
     * cut from the sheet at (93, 47), then a right cap from frame 19 where the bar ends.
     */
    private void drawStatBar(final Graphics graphics, int x, final int y, final int length) {
        SpriteRenderer.drawRegions(graphics, this.animSheet, this.animFrameRows[18], this.animSlots, x, y, 0, false);
        x += 8;
        for (int i = 0; i < length; ++i) {
            graphics.drawRegion(this.animSheet, 93, 47, 1, 9, 0, x + i, y - 1, 0);
        }
        SpriteRenderer.drawRegions(graphics, this.animSheet, this.animFrameRows[19], this.animSlots, x + length, y - 1, 0, false);
    }

    /**
     * index selects the name from itemDescriptions, so itemDescriptions must be filled before this is called. x is
     * not read. The name is centred in a 95-wide area starting at x 8 and vertically in a 21-pixel
     * band.
     */
    private void drawItemCard(final Graphics graphics, final int index, final int x, final int y, final int width) {
        drawPanelFrame(graphics, 5, y, width, 95);
        drawCarSection(graphics, 7, y + 25 + 2, width - 4, 91);
        final int textTop = y + 1;
        graphics.setFont(GameCanvas.smallFont);
        graphics.setColor(13358559);
        graphics.drawString(this.itemDescriptions[index], 8 + (95 - GameCanvas.smallFont.stringWidth(this.itemDescriptions[index]) >> 1), textTop + ((21 - TextRenderer.charWidth) >> 1), 0);
    }

    /**
     * Builds a slanted bar nine pixels tall. A left triangle, a 75-wide rectangle and a right
     * triangle are filled last, over four outline passes that are each offset by about one pixel
     * and drawn in different colours.
     */
    private static void drawBarShape(final Graphics graphics, final int x, final int y) {
        graphics.setColor(4886207);
        graphics.drawLine(x + 9, y - 4, x + 75 + 18 + 6, y - 4);
        graphics.drawLine(x - 7, y + 9 + 3, x + 75 + 9, y + 9 + 3);
        graphics.drawLine(x + 9, y - 4, x - 6, y + 9 + 2);
        graphics.drawLine(x + 75 + 18 + 6, y - 3, x + 75 + 9, y + 9 + 3);
        graphics.setColor(3654911);
        graphics.drawLine(x + 9, y - 3, x + 75 + 18 + 4, y - 3);
        graphics.drawLine(x - 5, y + 9 + 2, x + 75 + 9 - 1, y + 9 + 2);
        graphics.drawLine(x + 9 - 1, y - 2, x - 4, y + 9 + 1);
        graphics.drawLine(x + 75 + 18 + 5, y - 3, x + 75 + 9, y + 9 + 2);
        graphics.setColor(0);
        graphics.drawLine(x + 9, y - 2, x + 75 + 18 + 2, y - 2);
        graphics.drawLine(x - 2, y + 9 + 1, x + 75 + 9, y + 9 + 1);
        graphics.drawLine(x + 9, y - 2, x - 3, y + 9 + 1);
        graphics.drawLine(x + 75 + 18 + 3, y - 2, x + 75 + 9, y + 9 + 1);
        graphics.setColor(9083295);
        graphics.drawLine(x + 9, y - 1, x + 75 + 18, y - 1);
        graphics.drawLine(x + 9 - 9 - 1, y + 9, x + 75 + 9, y + 9);
        graphics.drawLine(x + 9 - 1, y, x + 9 - 9 - 1, y + 9);
        graphics.drawLine(x + 75 + 18 + 1, y - 1, x + 75 + 9, y + 9);
        graphics.setColor(14610936);
        graphics.fillTriangle(x, y + 9, x + 9, y + 9, x + 9, y);
        graphics.fillRect(x + 9, y, 75, 9);
        graphics.fillTriangle(x + 9 + 75, y, x + 9 + 75, y + 9, x + 9 + 9 + 75, y);
    }

    /**
     * Lists eventHints as numbered entries inside the panel and draws the animated cursor beside
     * entry selectedRow. eventHints needs at least two entries, because entry 1 sets the
     * horizontal position.
     */
    private void drawMainPanel(final Graphics graphics) {
        Game.clearBackground(graphics);
        this.paintBackground(graphics);
        this.drawHeader(graphics, 11);
        this.drawSoftKeys(graphics);
        final int panelY = this.footerImage.getHeight() + 2;
        final int panelWidth = GameEngine.screenWidth - 4;
        final int panelHeight = GameEngine.screenHeight - panelY - TextRenderer.charWidth - 15;
        this.drawPanel(graphics, 2, panelY, panelWidth, panelHeight);
        // Once the text lines are taken out, the free height is split into quarters for the gaps.
        // Example: a 200-high panel, 12-pixel glyphs and 3 hints give (200 - 6 - 36) / 4 = 39.
        final int gap = (panelHeight - 6 - TextRenderer.charWidth * this.eventHints.length) / 4;
        // Every entry starts at the same x. That x comes from the length of entry 1 plus its
        // number prefix, so all entries line up on the left.
        final int entryX = panelWidth - (this.eventHints[1].length() + 1) * TextRenderer.charWidth + 15 >> 1;
        int entryY = panelY + (gap + 3);
        for (int i = 0; i < this.eventHints.length; ++i) {
            // Entry 1 is greyed out until some car record has a positive value at index 1.
            if (hasAnyStat() || i != 1) {
                this.drawBitmapText(graphics, i + 1 + "." + this.eventHints[i], entryX, entryY);
            }
            else {
                this.drawColoredBitmapText(graphics, i + 1 + "." + this.eventHints[i], entryX, entryY, 10066329);
            }
            if (i == TextRenderer.selectedRow) {
                this.drawCursorSprite(graphics, (byte)2, entryX - 15, entryY);
            }
            entryY += gap + TextRenderer.charWidth;
        }
    }

    /**
     * sequenceIndex picks animation sequence 1..4 from animSequences. Each call draws one frame and
     * advances that sequence's counter. The counter wraps before drawing, so it stays in range
     * even if the sequence got shorter.
     */
    private void drawCursorSprite(final Graphics graphics, final byte sequenceIndex, final int x, final int y) {
        if (!this.messageShown) {
            if (this.cursorAnimFrames[sequenceIndex - 1] >= this.animSequences[sequenceIndex].length) {
                this.cursorAnimFrames[sequenceIndex - 1] = 0;
            }
            SpriteRenderer.drawRegions(graphics, this.animSheet, this.animFrameRows[this.animSequences[sequenceIndex][this.cursorAnimFrames[sequenceIndex - 1]]], this.animSlots, x, y, 0, false);
            ++cursorAnimFrames[sequenceIndex - 1];
        }
    }

    /**
     * Fills the area with panelColor and draws two inset outlines in panelEdgeColor. It then draws
     * effectRows frame 29 118 pixels left of the right edge, centred vertically for a
     * 44-pixel-tall frame and moved down 5.
     */
    private void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(this.panelColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(this.panelEdgeColor);
        graphics.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
        graphics.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
        SpriteRenderer.drawRegions(graphics, this.spriteSheet, this.effectRows[29], this.effectCodes, x + width - 103 - 15, y + (height - 44 >> 1) + 5, 0, false);
    }

    /**
     * Has no effect unless animStep is 0. It writes digit into the slot under the cursor and moves the
     * cursor right, going back to the first slot after the last. Example: with 4 slots and the
     * cursor at 3, it writes slot 3 and the cursor becomes 0.
     */
    private void pushSlot(final byte digit) {
        if (this.animStep != 0) {
            return;
        }
        this.enteredDigits[TextRenderer.selectedRow] = digit;
        if (++TextRenderer.selectedRow >= this.enteredDigits.length) {
            TextRenderer.selectedRow = 0;
        }
    }

    /**
     * Draws the page chosen by animStep: 0 shows the entry slots, 1 a waiting page with dots and
     * slots, 2 a character's details, and 3 a finished message. Any other value draws only the
     * background and header.
     */
    private void drawStateScreen(final Graphics graphics) {
        Game.clearBackground(graphics);
        this.paintBackground(graphics);
        this.drawHeader(graphics, 11);
        final int panelY = this.footerImage.getHeight() + 2;
        final int panelWidth = GameEngine.screenWidth - 4;
        final int panelHeight = GameEngine.screenHeight - panelY - TextRenderer.charWidth - 15;
        switch (this.animStep) {
            case 0: {
                this.drawPanel(graphics, 2, panelY, panelWidth, panelHeight);
                this.drawBitmapText(graphics, this.eventFooter, 22, panelY + 20);
                this.drawSlots(graphics, 2, panelY, panelWidth);
                if (this.allSlotsFilled()) {
                    // The top hint only appears once every slot holds a digit.
                    this.drawLeftSoftKey(graphics, this.eventTitle);
                }
                this.drawRightSoftKey(graphics, TextRenderer.backLabel);
                return;
            }
            case 1: {
                graphics.drawImage(this.bgImage, GameEngine.screenWidth - this.bgImage.getWidth() >> 1, panelY - this.bgImage.getHeight() - 10, 0);
                this.drawPanel(graphics, 2, panelY, panelWidth, panelHeight);
                this.drawBitmapText(graphics, this.eventNoteTwo, 22, panelY + 20);
                // stage stays in 0..10, so stage / 3 draws from 0 to 3 dots, 7 pixels apart.
                for (int i = 0; i < TextRenderer.stage / 3; ++i) {
                    this.drawBitmapText(graphics, ".", 22 + TextRenderer.charWidth * 3 + (i + 1) * 7, panelY + 20);
                }
                this.drawSlots(graphics, 2, panelY, panelWidth);
                this.drawRightSoftKey(graphics, this.eventSubtitle);
                return;
            }
            case 2: {
                // Characters 2 and 3 are nudged horizontally (-10 and +20) from the shared animX,
                // animY position.
                graphics.drawImage(TextRenderer.characterImages[this.foundCharacter], this.animX + ((this.foundCharacter == 3) ? 20 : ((this.foundCharacter == 2) ? -10 : 0)), this.animY, 0);
                this.drawPanel(graphics, 2, panelY, panelWidth, panelHeight);
                this.drawColoredBitmapText(graphics, this.titles[this.foundCharacter], 52, panelY + 15, 16711680);
                final String description = this.descriptions2[this.foundCharacter];
                // The number of glyphs that fit on one line, minus one. Example: a 240-wide screen
                // with 12-pixel glyphs gives 210 / 12 - 1 = 16.
                final int lineLength = (GameEngine.screenWidth - 30) / TextRenderer.charWidth - 1;
                if (description.length() < lineLength) {
                    this.drawBitmapText(graphics, description, 12, panelY + 65);
                }
                else {
                    // sentenceEnd is the length up to and including the first '。'. If there is none, sentenceEnd is
                    // 0 and the else branch puts the whole text on its second line.
                    final int sentenceEnd = description.indexOf("。") + 1;
                    // When the sentence is longer than a line, it is cut at the line length, and
                    // the rest of the sentence and the remaining text take two more lines.
                    if (sentenceEnd > lineLength) {
                        this.drawBitmapText(graphics, description.substring(0, lineLength), 10, panelY + 60);
                        this.drawBitmapText(graphics, description.substring(lineLength, sentenceEnd), 10, panelY + 60 + 20);
                        this.drawBitmapText(graphics, description.substring(sentenceEnd), 10, panelY + 60 + 40);
                    }
                    else {
                        this.drawBitmapText(graphics, description.substring(0, sentenceEnd), 10, panelY + 80);
                        this.drawBitmapText(graphics, description.substring(sentenceEnd), 10, panelY + 80 + 20);
                    }
                }
                this.drawLeftSoftKey(graphics, TextRenderer.confirmLabel);
                this.drawRightSoftKey(graphics, TextRenderer.backLabel);
                return;
            }
            case 3: {
                this.drawPanel(graphics, 2, panelY, panelWidth, panelHeight);
                this.drawBitmapText(graphics, this.doneText, 22, panelY + 20);
                this.drawRightSoftKey(graphics, TextRenderer.backLabel);
                break;
            }
        }
    }

    /**
     * Draws one underline per slot, starting at x 25, 70 pixels below y, with the slot's digit
     * above it. There must be at least two slots, because the step divides by the slot count minus
     * one. x is not read.
     */
    private void drawSlots(final Graphics graphics, final int x, int y, final int width) {
        y += 70;
        final int step = (width - this.enteredDigits.length * TextRenderer.charWidth) / (this.enteredDigits.length - 1);
        int slotX = 25;
        graphics.setColor(16777215);
        for (int i = 0; i < this.enteredDigits.length; ++i) {
            // Only the slot with the cursor blinks. Its underline shows while stage is 3..7, which
            // is five of every eleven frames, and every other underline is always drawn.
            if (i == TextRenderer.selectedRow) {
                // Blink the underline of the current slot
                if (++TextRenderer.stage > 10) {
                    TextRenderer.stage = 0;
                }
                if (TextRenderer.stage > 2 && TextRenderer.stage < 8) {
                    graphics.fillRect(slotX, y, TextRenderer.charWidth, 2);
                }
            }
            else {
                graphics.fillRect(slotX, y, TextRenderer.charWidth, 2);
            }
            // -1 marks an empty slot, so only its underline appears.
            if (this.enteredDigits[i] != -1) {
                this.drawBitmapText(graphics, "" + this.enteredDigits[i], slotX + 3, y - TextRenderer.charWidth - 2);
            }
            slotX += step;
        }
    }

    /**
     * An empty slot array counts as filled.
     */
    private boolean allSlotsFilled() {
        boolean filled = true;
        for (int i = 0; i < this.enteredDigits.length; ++i) {
            if (this.enteredDigits[i] == -1) {
                filled = false;
                break;
            }
        }
        return filled;
    }

    /**
     * True when byte 14 of saveData is positive. saveData must have at least 15 entries.
     */
    private static boolean isBonusUnlocked() {
        boolean unlocked = false;
        if (TextRenderer.saveData[14] > 0) {
            unlocked = true;
        }
        return unlocked;
    }

    /**
     * Scans every car record for a positive byte at index 1. If there are no records, the result
     * is false.
     */
    private static boolean hasAnyStat() {
        boolean found = false;
        for (byte car = 0; car < TextRenderer.carSaveData.length; ++car) {
            if (TextRenderer.carSaveData[car][1] > 0) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Lists one row per entry in notes. carSaveData needs at least as many records as notes,
     * because row i reads carSaveData[i].
     */
    private void drawStatsScreen(final Graphics graphics) {
        Game.clearBackground(graphics);
        this.paintBackground(graphics);
        this.drawHeader(graphics, 11);
        this.drawRightSoftKey(graphics, TextRenderer.backLabel);
        final int panelY = this.footerImage.getHeight() + 2;
        this.drawPanel(graphics, 2, panelY, GameEngine.screenWidth - 4, GameEngine.screenHeight - panelY - TextRenderer.charWidth - 15);
        this.drawBitmapText(graphics, this.eventHints[2], 92, panelY + 10);
        int rowY = panelY + 30;
        for (int i = 0; i < this.notes.length; ++i) {
            // Rows whose car record is positive at index 1 show the matching codeStrings entry.
            // The others show a placeholder, while the label is drawn in both cases.
            if (TextRenderer.carSaveData[i][1] > 0) {
                this.drawBitmapText(graphics, this.notes[i] + ":", 67, rowY);
                this.drawBitmapText(graphics, GameTables2.codeStrings[i], 127, rowY);
            }
            else {
                this.drawBitmapText(graphics, this.notes[i] + ":", 67, rowY);
                this.drawBitmapText(graphics, "？？？", 127, rowY);
            }
            // Rows are one glyph height plus 10 pixels apart, starting 30 pixels below the panel
            // top.
            rowY += TextRenderer.charWidth + 10;
        }
    }
	/*
	 * Draws parts of a menu screen: a grid of translucent sprite cells, three level bonus labels, an
	 * animated ten-segment progress bar, a framed panel and a row of four car slots. Sprite regions
	 * are looked up in two steps: a layout row's first entry is shifted left by 2 to index four
	 * consecutive shorts in a position table, and the third and fourth of these are used as width and
	 * height. lanePositions, laneLayouts and iconImage start null and must be set before any drawing
	 * method that uses them runs.
	 */


  private void drawBonusParticles(Graphics g) {
    // Only rows whose column 4 is positive are drawn. Kinds 4 and 5 reuse layout rows 8 and 9
    // rotated clockwise, and any other kind draws nothing.
    for (int i = 0; i < bonusParticles.length; i++) {
      if (bonusParticles[i][4] > 0) {
        int cellAlpha = bonusParticles[i][5];
        int cellX = bonusParticles[i][0];
        int cellY = bonusParticles[i][1];
        switch (bonusParticles[i][7]) {
          case 0:
            drawTintedSprite(g, 9, cellX, cellY, cellAlpha, 0);
            break;
          case 1:
            drawTintedSprite(g, 8, cellX, cellY, cellAlpha, 0);
            break;
          case 2:
            drawTintedSprite(g, 6, cellX, cellY, cellAlpha, 0);
            break;
          case 3:
            drawTintedSprite(g, 7, cellX, cellY, cellAlpha, 0);
            break;
          case 4:
            drawTintedSprite(g, 8, cellX, cellY, cellAlpha, 7);
            break;
          case 5:
            drawTintedSprite(g, 9, cellX, cellY, cellAlpha, 7);
            break;
        }
      }
    }
  }

  private void drawTintedSprite(Graphics g, int row, int x, int y, int alpha, int transform) {
    // For example, an entry of 3 reads lanePositions 12 to 15.
    short base = (short) (laneLayouts[row][0] << 2);
    short srcX = lanePositions[base];
    short srcY = lanePositions[(base + 1)];
    short width = lanePositions[(base + 2)];
    short height = lanePositions[(base + 3)];
    int[] pixels = FixedMath.getPixelsRegion(iconImage, srcX, srcY, width, height);
    switch (transform) {
      default:
        break;

      case 7:
        pixels = FixedMath.flipHorizontal(pixels, width, height);
        break;
    }
    // Apply the alpha to every pixel that is neither transparent black nor white
    for (int i = 0; i < pixels.length; i++) {
      if ((pixels[i] != 0) && (pixels[i] != 16777215)) {
        pixels[i] &= 16777215;
        // Only the low byte of alpha is used, so 300 gives 44. drawRGB is told to process alpha,
        // so the pixels blend with what is already drawn.
        pixels[i] |= ((alpha & 0xFF) << 24);
      }
    }
    g.drawRGB(pixels, 0, width, x, y, width, height, true);
  }

  private void drawLevelLabels(Graphics g, int characterId, int col1X, int baseY) {
    short[][] zoneSet = GameTables2.zoneSets[characterId];
    // With charWidth 10 the rows land at y 205, 220 and 235. col1X and baseY are not used; x
    // always restarts at 120.
    int lineSpacing = charWidth + 5;
    for (int rowIdx = 0; rowIdx < 3; rowIdx++) {
      String label = "Lv" + (rowIdx + 1) + ":";
      int currentX = 120;
      g.setColor(16777215);
      drawBitmapText(g, label, currentX, 205 + (rowIdx * lineSpacing));
      // Each piece advances x by its width in smallFont, so the label, bonus and name sit end to
      // end.
      currentX += GameCanvas.smallFont.stringWidth(label);
      String bonus = "+" + GameTables2.zoneSets[characterId][1][rowIdx] + "%";
      g.setColor(65280);
      drawBitmapText(g, bonus, currentX, 205 + (rowIdx * lineSpacing));
      currentX += GameCanvas.smallFont.stringWidth(bonus);
      // Every row shows the same name, taken from zoneSet[0][0]; only the bonus changes per row.
      String levelName = levelLabels[zoneSet[0][0]];
      g.setColor(16777215);
      drawBitmapText(g, levelName, currentX, 205 + (rowIdx * lineSpacing));
    }
  }

  private void drawProgressBar(Graphics g, int maxVal, int curVal, int x, int y) {
    SpriteRenderer.drawRegions(g, iconImage, laneLayouts[0], lanePositions, x, y, 0, false);
    drawBitmapText(g, "0", x + 6, y + 4);
    // The maximum is drawn 22 pixels left of the bar's 170 pixel right edge.
    drawBitmapText(g, "" + maxVal, (x + 170) - 18 - 4, y + 4);
    for (int i = 0; i < 10; i++) {
      SpriteRenderer.drawRegions(g, iconImage, laneLayouts[2], lanePositions, x + 14 + (i * 13), y + 4, 0, false);
    }

    // Filled width of the 130 pixel bar
    int fillWidth = (curVal * 100) / maxVal;
    fillWidth = ((fillWidth * 130) / 100);
    fillWidth++;
    short level = carSaveData[selectedRow][2];
    // Once the fill no longer reaches the end of segment nextBarSegment, that segment is detached. Its
    // step toward segmentTarget is the distance divided by ten times the selected car's third save
    // byte, and a zero byte throws ArithmeticException.
    if (animating && (fillWidth <= (nextBarSegment + 1) * 13)) {
      barSegments[nextBarSegment][0] = x + 14 + nextBarSegment * 13;
      barSegments[nextBarSegment][1] = y + 4;
      barSegments[nextBarSegment][2] = 0;
      barSegments[nextBarSegment][3] = Math.abs(barSegments[nextBarSegment][0] - segmentTarget[0]) / (level * 10);
      barSegments[nextBarSegment][4] = Math.abs(segmentTarget[1] - barSegments[nextBarSegment][1]) / (level * 10);
      barSegments[nextBarSegment][0] -= nextBarSegment;
      barSegments[nextBarSegment][1] -= nextBarSegment;
      if (nextBarSegment < 9) {
        // Marks the segment detached on an earlier frame as visible, so each segment is shown from
        // the frame after its own detachment.
        barSegments[nextBarSegment + 1][2] = 1;
      }
      nextBarSegment--;
    }
    // The clip limits the full-segment pass to the computed fill width, and the next clip restores
    // the whole screen.
    g.setClip(x + 14, y + 4, fillWidth, y + 4 + 16);
    for (int k = 0; k < 10; k++) {
      SpriteRenderer.drawRegions(g, iconImage, laneLayouts[1], lanePositions, x + 14 + (k * 13), y + 4, 0, false);
    }

    g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    if (animating) {
      // Flagged segments are drawn at their stored positions, outside the clipped fill.
      for (int l = 9; l >= 0; l--) {
        if (barSegments[l][2] == 1) {
          SpriteRenderer.drawRegions(g, iconImage, laneLayouts[1], lanePositions, barSegments[l][0], barSegments[l][1], 0, false);
        }
      }

    }
  }

  public static void drawCross(Graphics g, int x, int y, int depth, int color) {
    g.setColor(color);
    // The two diagonals of a depth by depth square cross to form an X.
    g.drawLine(x, y, x + depth, y + depth);
    g.drawLine(x, y + depth, x + depth, y);
  }

  private void drawPanelFrame(Graphics g, int baseX, int baseY, int panelWidth, int headerWidth) {
    g.setColor(panelColor);
    g.fillRect(baseX, baseY, headerWidth, 21);
    // The triangle slants the tab's right edge out over 22 pixels down to the body's top.
    g.fillTriangle(baseX + headerWidth, baseY, baseX + headerWidth, baseY + 21, (baseX + headerWidth) + 22, baseY + 21);
    g.fillRect(baseX, baseY + 21, panelWidth, 99);
    g.setColor(panelEdgeColor);
    g.fillRect(baseX + 1, baseY + 1, headerWidth - 1, 2);
    g.fillRect(baseX + 1, baseY + 1, 2, 21);
    // Three parallel lines, each shifted by one pixel, thicken the highlight along the slanted
    // edge.
    g.drawLine((baseX + headerWidth) - 0, baseY + 1, ((baseX + headerWidth) - 1) + 22, (baseY + 1) + 21);
    g.drawLine((baseX + headerWidth) - 1, baseY + 1, ((baseX + headerWidth) - 2) + 22, (baseY + 1) + 21);
    g.drawLine((baseX + headerWidth) - 2, baseY + 1, ((baseX + headerWidth) - 3) + 22, (baseY + 1) + 21);
    g.drawRect(baseX + 1, (baseY + 21) + 1, panelWidth - 3, 96);
    g.drawRect(baseX + 2, (baseY + 21) + 2, panelWidth - 5, 94);
  }

  private void drawBoardSlots(Graphics g, int col1X, int baseY, int selectedIdx) {
    short module = effectRows[27][0];
    short base = (short) (module << 2);
    // The slot width is twice the width of layout 27's first region.
    int slotWidth = effectCodes[(base + 2)] << 1;
    short slotHeight = effectCodes[(base + 3)];
    int slotCount = 4;
    // The four slots share the width between 35 pixel margins. For example, screenWidth 240 and
    // slot width 40 give a gap of (240 - 70 - 160) / 3 = 3.
    int gap = (GameEngine.screenWidth - 35 - 35 - (slotWidth * slotCount)) / (slotCount - 1);
    col1X += 35;
    // The subtraction binds before the shift, so the slot is centred in 120 pixels, then moved
    // down 23 more.
    baseY += (120 - slotHeight >> 1);
    baseY += 23;
    for (int slot = 0; slot < slotCount; slot++) {
      if (slot == selectedIdx) {
        SpriteRenderer.drawRegions(g, spriteSheet, effectRows[27], effectCodes, col1X, baseY, 0, false);
        // Records where the selected slot was drawn.
        backdropX = col1X;
        backdropY = baseY;
      }
      // Availability 0 draws a tinted locked image, 1 and 2 draw their own images, and any other
      // value draws nothing.
      switch (boardStatus[slot]) {
        case 0:
          SpriteRenderer.drawTintedRegions(g, spriteSheet, effectRows[25], effectCodes, col1X + 3, baseY + 3, 0, false, (byte) -76);
          break;
        case 1:
          SpriteRenderer.drawRegions(g, spriteSheet, effectRows[24], effectCodes, col1X + 3, baseY + 3, 0, false);
          break;
        case 2:
          SpriteRenderer.drawRegions(g, spriteSheet, effectRows[28], effectCodes, col1X + 3, baseY + 3, 0, false);
          break;
      }
      if (slot == selectedIdx) {
        SpriteRenderer.drawRegions(g, spriteSheet, effectRows[26], effectCodes, col1X + 15, baseY + 15, 0, false);
      }
      col1X += slotWidth + gap;
    }
  }

  private int countStrongCells(int rowIndex) {
    int strongCount = 0;
    // Rows hold 4, 6, 8 and 12 entries, so any rowIndex outside 0 to 3 throws.
    byte[] cells = raceGrades[rowIndex];
    for (int i = 0; i < cells.length; i++) {
      if (cells[i] > 2) {
        strongCount++;
      }
    }
    return strongCount;
  }

  private static byte convertState(byte state) {
    // Only state 0 maps to 2; states 1 to 5 and any unlisted value give 0.
    int val = 0;
    switch (state) {
      case 0:
        val = 2;
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        val = 0;
        break;
    }
    return (byte) val;
  }
	/*
	 * Draws a grid of connected elements and animates links spreading out from one chosen element.
	 * drawField reads the grid from GameTables2.routeMapSets and the neighbour lists from GameTables2.routeSets,
	 * then paints in three passes: the links between neighbours, the element tiles with their state
	 * overlays and selection marks, and, while phase is 1, one frame of the growing-link animation.
	 * Element state lives in cellState, indexed by element number minus one. The animation writes 1
	 * into it as each target is reached, and once every branch is done it overwrites it with the
	 * progress row of the current layout and clears phase. Per-direction progress is kept between
	 * frames in animOffsets and animPhases, and sharedFrame steps through the frameOrder frames, so the animation only
	 * advances when drawField is called once per repaint.
	 */
	/**
	 * All drawing goes through drawField. The images and sprite tables it uses (spriteSheet, effectRows, effectCodes,
	 * overlayImage, frameRegions, frameIndices, iconImages, gridImage, frameSprites, mapTileCodes) are
	 * only read here and must be set before it runs.
	 */


    /**
     * Paints one frame of the field for layout layoutIndex with origin x, y, and marks the cell at row
     * activeRow, column activeCol as selected. Layouts other than 0 to 3 return before anything is drawn.
     */
    private void drawField(Graphics gr, int activeRow, int activeCol, int layoutIndex, int x, int y, int frameSize,
                           int smallFrame) {
        byte[] states = this.cellState;
        byte[][] grid = GameTables2.routeMapSets[layoutIndex];
        y += 15;
        int shift = 0;
        int marginX;
        int gapX;
        int gapY;
        // Each layout fixes a left margin marginX and spreads the 24 by 20 tiles evenly over a fixed
        // width and height. For layout 0 with five columns and three rows, gapX = (164 - 120) / 4 =
        // 11 and gapY = (78 - 60) / 2 = 9. Cases 0, 1 and 3 divide by the count minus one, so those
        // layouts need at least two rows and two columns.
        switch (layoutIndex) {
            case 0:
                marginX = 20;
                y += 20;
                gapX = (164 - 24 * grid[0].length) / (grid[0].length - 1);
                gapY = (78 - 20 * grid.length) / (grid.length - 1);
                break;
            case 1:
                marginX = 10;
                y += 20;
                gapX = (184 - 24 * grid[0].length) / (grid[0].length - 1);
                gapY = (78 - 20 * grid.length) / (grid.length - 1);
                break;
            case 2:
                marginX = 7;
                y += 5;
                // Layout 2 divides by columns plus one, leaving room for the shift offsets
                // below. With three columns, gapX = (194 - 72) / 4 = 30.
                gapX = (194 - 24 * grid[0].length) / (grid[0].length + 1);
                gapY = (108 - 20 * grid.length) / (grid.length - 1);
                shift = 20;
                break;
            case 3:
                marginX = 10;
                y += 10;
                gapX = (184 - 24 * grid[0].length) / (grid[0].length - 1);
                gapY = (98 - 20 * grid.length) / (grid.length - 1);
                break;
            default:
                return;
        }
        // rowY is the top of the current row. Each row advances it by gapY plus the tile
        // height 20.
        int rowY = y;

        // links between neighbouring elements
        for (int row = 0; row < grid.length; row++) {
            int cellX = x + marginX;
            for (int col = 0; col < grid[row].length; col++) {
                // In layout 2 three cells are pushed right: (0,1) and (2,1) by 19, and (1,2) by
                // 37. The shift is added into cellX, so every later cell in the same row moves
                // with it.
                if (layoutIndex == 2) {
                    if (row == 0 && col == 1 || row == 2 && col == 1) {
                        cellX = cellX + shift - 1;
                    } else if (row == 1 && col == 2) {
                        cellX = cellX + shift + 17;
                    }
                }
                if (grid[row][col] >= 1) {
                    byte[] neighbours;
                    if (layoutIndex == 2) {
                        // Each neighbour of this element is located in the grid, and its offset
                        // from this cell becomes a direction code: 6 right, 4 left, 9 below, 3
                        // above. A neighbour that is not adjacent still reaches drawClippedIcon with direction
                        // 0, and one for which findInNested gives null is skipped.
                        neighbours = GameTables2.routeSets[layoutIndex][grid[row][col] - 1];
                        for (int i = 0; i < neighbours.length; i++) {
                            byte neighbour = neighbours[i];
                            int direction = 0;
                            int[] target;
                            if ((target = findInNested(neighbour, grid)) != null) {
                                if (target[0] == row && target[1] == col + 1) {
                                    direction = 6;
                                } else if (target[0] == row && target[1] == col - 1) {
                                    direction = 4;
                                } else if (target[0] == row + 1 && target[1] == col) {
                                    direction = 9;
                                } else if (target[0] == row - 1 && target[1] == col) {
                                    direction = 3;
                                }
                                // The link's look follows the neighbour's state through convertState,
                                // not the state of the cell it starts from.
                                drawClippedIcon(gr, cellX, rowY, gapX, gapY, convertState(states[neighbour - 1]), direction);
                            }
                        }
                    } else {
                        // Same as the layout 2 branch, except that vertical links use codes 8 for
                        // below and 2 for above.
                        neighbours = GameTables2.routeSets[layoutIndex][grid[row][col] - 1];
                        for (int i = 0; i < neighbours.length; i++) {
                            byte neighbour = neighbours[i];
                            int direction = 0;
                            int[] target;
                            if ((target = findInNested(neighbour, grid)) != null) {
                                if (target[0] == row && target[1] == col + 1) {
                                    direction = 6;
                                } else if (target[0] == row && target[1] == col - 1) {
                                    direction = 4;
                                } else if (target[0] == row + 1 && target[1] == col) {
                                    direction = 8;
                                } else if (target[0] == row - 1 && target[1] == col) {
                                    direction = 2;
                                }
                                drawClippedIcon(gr, cellX, rowY, gapX, gapY, convertState(states[neighbour - 1]), direction);
                            }
                        }
                    }
                }
                // Empty cells still advance by tile width plus gap, so columns stay aligned across
                // rows.
                cellX = cellX + gapX + 24;
            }
            rowY += gapY + 20;
        }

        // the elements themselves
        rowY = y;
        // Top-left of element currentRace + 1, captured during this pass for the animation. Both stay 0 if
        // that element is not in the grid.
        int sourceX = 0;
        int sourceY = 0;
        for (int row = 0; row < grid.length; row++) {
            int cellX = x + marginX;
            for (int col = 0; col < grid[row].length; col++) {
                if (layoutIndex == 2) {
                    if (row == 0 && col == 1 || row == 2 && col == 1) {
                        cellX = cellX + shift - 1;
                    } else if (row == 1 && col == 2) {
                        cellX = cellX + shift + 18;
                    }
                }
                if (grid[row][col] >= 1) {
                    // The selection frame is drawn before the tile and 3 px up and left of it, so
                    // the tile covers its centre and only a border shows.
                    if (row == activeRow && col == activeCol) {
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[27], effectCodes, cellX - 3, rowY - 3, 0, false);
                    }
                    // The state of the element picks the tile. States 2 to 5 add an frameIndices overlay
                    // inset by 6, 2, using frames 8, 7, 6 and 5 respectively; other values draw
                    // nothing.
                    switch (states[grid[row][col] - 1]) {
                        case 0:
                            SpriteRenderer.drawTintedRegions(gr, spriteSheet, effectRows[25], effectCodes, cellX, rowY, 0, false, (byte) -1);
                            break;
                        case 1:
                            SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[24], effectCodes, cellX, rowY, 0, false);
                            break;
                        case 2:
                            SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[24], effectCodes, cellX, rowY, 0, false);
                            SpriteRenderer.drawRegions(gr, overlayImage, frameRegions[8], frameIndices, cellX + 6, rowY + 2, 0, false);
                            break;
                        case 3:
                            SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[24], effectCodes, cellX, rowY, 0, false);
                            SpriteRenderer.drawRegions(gr, overlayImage, frameRegions[7], frameIndices, cellX + 6, rowY + 2, 0, false);
                            break;
                        case 4:
                            SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[24], effectCodes, cellX, rowY, 0, false);
                            SpriteRenderer.drawRegions(gr, overlayImage, frameRegions[6], frameIndices, cellX + 6, rowY + 2, 0, false);
                            break;
                        case 5:
                            SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[24], effectCodes, cellX, rowY, 0, false);
                            SpriteRenderer.drawRegions(gr, overlayImage, frameRegions[5], frameIndices, cellX + 6, rowY + 2, 0, false);
                            break;
                        default:
                            break;
                    }
                    // The corner marker is drawn after the tile so it lies on top of it.
                    if (row == activeRow && col == activeCol) {
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[26], effectCodes, cellX + 17, rowY + 17, 0, false);
                    }
                    if (phase > 0 && grid[row][col] == currentRace + 1) {
                        sourceX = cellX;
                        sourceY = rowY;
                    }
                }
                cellX = cellX + gapX + 24;
            }
            rowY += gapY + 20;
        }

        // animation of the links growing from the selected element
        if (phase == 1) {
            // Neighbours come from the boardType layout here, while the grid positions come from
            // grid of layoutIndex.
            byte[] neighbours = GameTables2.routeSets[boardType][currentRace];
            // drop the neighbours that are already filled
            for (int i = 0; i < neighbours.length; i++) {
                if (cellState[neighbours[i] - 1] > 0) {
                    // Removal builds a copy one entry shorter that keeps every entry except index
                    // i.
                    byte[] rest = new byte[neighbours.length - 1];
                    for (int j = 0; j < neighbours.length; j++) {
                        if (j < i) {
                            rest[j] = neighbours[j];
                        } else if (j > i) {
                            rest[j - 1] = neighbours[j];
                        }
                    }
                    neighbours = rest;
                }
            }
            // Directions are judged from sourceCell towards each neighbour. A neighbour one
            // column right of sourceCell gives 6, left gives 4, one row below gives 8 or 9, above gives 2
            // or 3. If sourceCell is null, direction stays 0 and nothing is animated.
            int[] sourceCell = findInNested(currentRace + 1, grid);
            for (int i = 0; i < neighbours.length; i++) {
                byte neighbour = neighbours[i];
                int direction = 0;
                int[] target = findInNested(neighbour, grid);
                if (sourceCell != null) {
                    if (sourceCell[0] == target[0] && sourceCell[1] == target[1] - 1) {
                        direction = 6;
                    } else if (sourceCell[0] == target[0] && sourceCell[1] == target[1] + 1) {
                        direction = 4;
                    } else if (sourceCell[0] == target[0] - 1 && sourceCell[1] == target[1]) {
                        if (boardType == 2) {
                            direction = 9;
                        } else {
                            direction = 8;
                        }
                    } else if (sourceCell[0] == target[0] + 1 && sourceCell[1] == target[1]) {
                        if (boardType == 2) {
                            direction = 3;
                        } else {
                            direction = 2;
                        }
                    }
                }
                if (++sharedFrame >= frameOrder[0].length - 1) {
                    sharedFrame = 0;
                }
                // Each direction owns one slot of animOffsets and animPhases (2→0, 8→1, 4→2, 6→3, 3→4, 9→5).
                // Stage 0 extends the link by 3 px per frame, stage 1 widens the clip by 3 px per
                // frame to reveal the target tile, and stage 2 draws both in full, marks the
                // target and sets the stage to 3.
                if (direction == 2) {
                    if (animPhases[0] == 0) {
                        // Upward link: transform 5 (Sprite.TRANS_ROT90) turns the horizontal link
                        // image vertical. The clip ends 3 px above the tile and grows upward by
                        // animOffsets[0], and the running sprite sits at its top.
                        gr.setClip(sourceX, sourceY - animOffsets[0] - 3, 24, animOffsets[0]);
                        gr.drawRegion(iconImages[0], 0, 0, iconImages[0].getWidth(), iconImages[0].getHeight(), 5, sourceX + 9, sourceY - gapY, 0);
                        // The clip is reset to the whole screen after every clipped draw so that
                        // later drawing is not cut off.
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        SpriteRenderer.drawRegions(gr, gridImage, frameSprites[frameOrder[0][sharedFrame]], mapTileCodes, sourceX + 10, sourceY - animOffsets[0] - 3, 0, false);
                        animOffsets[0] += 3;
                        // With gapY = 9, animOffsets goes 3, 6, 9 over three frames, and the third frame
                        // switches to stage 1.
                        if (animOffsets[0] >= gapY) {
                            animPhases[0] = 1;
                            animOffsets[0] = 0;
                        }
                    } else if (animPhases[0] == 1) {
                        gr.setClip(sourceX, sourceY - gapY - animOffsets[0], 24, gapY + animOffsets[0] - 3);
                        gr.drawRegion(iconImages[0], 0, 0, iconImages[0].getWidth(), iconImages[0].getHeight(), 5, sourceX + 9, sourceY - gapY, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        // The target tile sits gapY + 20 above the source. Stage 1 lasts seven
                        // frames, until animOffsets reaches 21.
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX, sourceY - gapY - 20, 0, false);
                        animOffsets[0] += 3;
                        if (animOffsets[0] >= 20) {
                            animPhases[0] = 2;
                            animOffsets[0] = 0;
                        }
                    } else if (animPhases[0] == 2) {
                        gr.setClip(sourceX, sourceY - gapY - 20, 24, gapY + 20 - 3);
                        gr.drawRegion(iconImages[0], 0, 0, iconImages[0].getWidth(), iconImages[0].getHeight(), 5, sourceX + 9, sourceY - gapY, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX, sourceY - gapY - 20, 0, false);
                        // Writing 1 for the target makes the element pass draw it with frame 24
                        // from the next frame on.
                        cellState[grid[target[0]][target[1]] - 1] = 1;
                        animPhases[0] = 3;
                        animOffsets[0] = 0;
                    }
                } else if (direction == 8) {
                    if (animPhases[1] == 0) {
                        // Downward link: the clip starts 3 px below the source tile's bottom edge
                        // and grows down by animOffsets[1].
                        gr.setClip(sourceX, sourceY + 20 + 3, 24, animOffsets[1]);
                        gr.drawRegion(iconImages[0], 0, 0, iconImages[0].getWidth(), iconImages[0].getHeight(), 5, sourceX + 9, sourceY + 20, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        SpriteRenderer.drawRegions(gr, gridImage, frameSprites[frameOrder[0][sharedFrame]], mapTileCodes, sourceX + 9, sourceY + 20 + 3 + animOffsets[1], 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        animOffsets[1] += 3;
                        if (animOffsets[1] >= gapY) {
                            animPhases[1] = 1;
                            animOffsets[1] = 0;
                        }
                    } else if (animPhases[1] == 1) {
                        gr.setClip(sourceX, sourceY + 20 + 3, 24, gapY - 3);
                        gr.drawRegion(iconImages[0], 0, 0, iconImages[0].getWidth(), iconImages[0].getHeight(), 5, sourceX + 9, sourceY + 20, 0);
                        // A second clip shows only the top animOffsets[1] px of the target tile, so it
                        // appears to slide into view.
                        gr.setClip(sourceX, sourceY + 20 + gapY, 24, animOffsets[1]);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX, sourceY + 20 + gapY, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        animOffsets[1] += 3;
                        if (animOffsets[1] >= 20) {
                            animPhases[1] = 2;
                            animOffsets[1] = 0;
                        }
                    } else if (animPhases[1] == 2) {
                        gr.setClip(sourceX, sourceY + 20 + 3, 24, gapY);
                        gr.drawRegion(iconImages[0], 0, 0, iconImages[0].getWidth(), iconImages[0].getHeight(), 5, sourceX + 9, sourceY + 20, 0);
                        gr.setClip(sourceX, sourceY + 20 + gapY, 24, 20);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX, sourceY + 20 + gapY, 0, false);
                        cellState[grid[target[0]][target[1]] - 1] = 1;
                        animPhases[1] = 3;
                        animOffsets[1] = 0;
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    }
                } else if (direction == 4) {
                    if (animPhases[2] == 0) {
                        // Leftward link: the clip grows left from 3 px before the source tile, and
                        // this stage ends once animOffsets reaches gapX - 3.
                        gr.setClip(sourceX - animOffsets[2] - 3, sourceY, animOffsets[2], 20);
                        gr.drawImage(iconImages[0], sourceX - gapX, sourceY + 7, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        SpriteRenderer.drawRegions(gr, gridImage, frameSprites[frameOrder[0][sharedFrame]], mapTileCodes, sourceX - animOffsets[2] - 3, sourceY + 7, 0, false);
                        animOffsets[2] += 3;
                        if (animOffsets[2] >= gapX - 3) {
                            animPhases[2] = 1;
                            animOffsets[2] = 0;
                        }
                    } else if (animPhases[2] == 1) {
                        // The target tile is gapX + 24 to the left, and the clip widens leftward to
                        // uncover it.
                        gr.setClip(sourceX - gapX - animOffsets[2], sourceY, animOffsets[2] + gapX - 3, 40);
                        gr.drawImage(iconImages[0], sourceX - gapX, sourceY + 7, 0);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX - gapX - 24, sourceY, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        animOffsets[2] += 3;
                        if (animOffsets[2] > 20) {
                            animPhases[2] = 2;
                            animOffsets[2] = 0;
                        }
                    } else if (animPhases[2] == 2) {
                        gr.setClip(sourceX - gapX - 24, sourceY, gapX + 24 - 3, 20);
                        gr.drawImage(iconImages[0], sourceX - gapX, sourceY + 7, 0);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX - gapX - 24, sourceY, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        cellState[grid[target[0]][target[1]] - 1] = 1;
                        animPhases[2] = 3;
                        animOffsets[2] = 0;
                    }
                } else if (direction == 6) {
                    if (animPhases[3] == 0) {
                        // Rightward link: a 5 px high clip starting 2 px past the source tile's
                        // right edge grows to the right.
                        gr.setClip(sourceX + 24 + 2, sourceY + 7, animOffsets[3], 5);
                        gr.drawImage(iconImages[0], sourceX + 24, sourceY + 7, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        SpriteRenderer.drawRegions(gr, gridImage, frameSprites[frameOrder[0][sharedFrame]], mapTileCodes, sourceX + 24 + animOffsets[3], sourceY + 7, 0, false);
                        animOffsets[3] += 3;
                        if (animOffsets[3] >= gapX) {
                            animPhases[3] = 1;
                            animOffsets[3] = 0;
                        }
                    } else if (animPhases[3] == 1) {
                        gr.setClip(sourceX + 24 + 2, sourceY, gapX + animOffsets[3], 24);
                        gr.drawImage(iconImages[0], sourceX + 24, sourceY + 7, 0);
                        // The target tile starts gapX past the source's right edge.
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX + 24 + gapX, sourceY, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        animOffsets[3] += 3;
                        if (animOffsets[3] > 20) {
                            animPhases[3] = 2;
                            animOffsets[3] = 0;
                        }
                    } else if (animPhases[3] == 2) {
                        gr.setClip(sourceX + 24 + 3, sourceY, gapX + 20, 20);
                        gr.drawImage(iconImages[0], sourceX + 24, sourceY + 7, 0);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX + 24 + gapX, sourceY, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        cellState[grid[target[0]][target[1]] - 1] = 1;
                        animPhases[3] = 3;
                        animOffsets[3] = 0;
                    }
                } else if (direction == 3) {
                    // Upward link in layout 2: iconImages[1] is drawn with transform 2
                    // (Sprite.TRANS_MIRROR), without a running sprite. The target tile is drawn 19
                    // px right of the source and gapY + 20 above it.
                    if (animPhases[4] == 0) {
                        gr.setClip(sourceX, sourceY - animOffsets[4] - 3, 50, animOffsets[4]);
                        gr.drawRegion(iconImages[1], 0, 0, iconImages[1].getWidth(), iconImages[1].getHeight(), 2, sourceX + 12, sourceY - iconImages[1].getHeight(), 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        animOffsets[4] += 3;
                        if (animOffsets[4] >= gapY - 3) {
                            animPhases[4] = 1;
                            animOffsets[4] = 0;
                        }
                    } else if (animPhases[4] == 1) {
                        gr.setClip(sourceX, sourceY - gapY - animOffsets[4] - 3, 60, gapY + animOffsets[4]);
                        gr.drawRegion(iconImages[1], 0, 0, iconImages[1].getWidth(), iconImages[1].getHeight(), 2, sourceX + 12, sourceY - iconImages[1].getHeight(), 0);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX + 19, sourceY - gapY - 20, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        animOffsets[4] += 3;
                        if (animOffsets[4] > 20) {
                            animPhases[4] = 2;
                            animOffsets[4] = 0;
                        }
                    } else if (animPhases[4] == 2) {
                        gr.setClip(sourceX, sourceY - gapY - 20 - 3, 60, gapY + 20);
                        gr.drawRegion(iconImages[1], 0, 0, iconImages[1].getWidth(), iconImages[1].getHeight(), 2, sourceX + 12, sourceY - iconImages[1].getHeight(), 0);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX + 19, sourceY - gapY - 20, 0, false);
                        cellState[grid[target[0]][target[1]] - 1] = 1;
                        animPhases[4] = 3;
                        animOffsets[4] = 0;
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    }
                    //----------------------------------------------- вниз
                } else if (direction == 9) {
                    // Downward link in layout 2: iconImages[1] is drawn unmirrored below the source,
                    // with the target tile 19 px right and gapY + 20 below.
                    if (animPhases[5] == 0) {
                        gr.setClip(sourceX + 12, sourceY + 20 + 3, 50, animOffsets[5]);
                        gr.drawImage(iconImages[1], sourceX + 12, sourceY + 20, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        animOffsets[5] += 3;
                        if (animOffsets[5] >= gapY - 3) {
                            animPhases[5] = 1;
                            animOffsets[5] = 0;
                        }
                    } else if (animPhases[5] == 1) {
                        gr.setClip(sourceX + 12, sourceY + 20 + 3, 50, gapY + animOffsets[5]);
                        gr.drawImage(iconImages[1], sourceX + 12, sourceY + 20, 0);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX + 19, sourceY + gapY + 20, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        animOffsets[5] += 3;
                        if (animOffsets[5] >= 20) {
                            animPhases[5] = 2;
                            animOffsets[5] = 0;
                        }
                    } else if (animPhases[5] == 2) {
                        gr.setClip(sourceX + 12, sourceY + 20 + 3, 50, gapY + 20);
                        gr.drawImage(iconImages[1], sourceX + 12, sourceY + 20, 0);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[25], effectCodes, sourceX + 19, sourceY + gapY + 20, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        animPhases[5] = 3;
                        animOffsets[5] = 0;
                        cellState[grid[target[0]][target[1]] - 1] = 1;
                    }
                }
            }
            // Counts the slots in stage 3 across all six directions. When no unfilled neighbour
            // remains, 0 >= 0 ends the animation on its first frame.
            int doneCount = 0;
            for (int i = 0; i < animPhases.length; i++) {
                if (animPhases[i] == 3) {
                    doneCount++;
                }
            }
            if (doneCount >= neighbours.length) {
                // The copy replaces the 1s written during the animation with the stored states of
                // the current layout, and phase 0 stops this pass. The animPhases slots keep the
                // value 3 after this.
                System.arraycopy(raceGrades[boardType], 0, cellState, 0, cellState.length);
                phase = 0;
            }
        }
    }
	/*
	 * Draws menu panels on a MIDP Graphics: a tabbed frame, per-tab option lists with yellow
	 * highlighting and "$" prices, a bar scaled from energyAmount, a grid of part slots, and one- or
	 * two-digit numbers. drawTabPanel is the main path. It draws the frame and the eight tab icons,
	 * then picks the body by the selected tab: an icon row, a fixed three-row list, or drawOptionRows.
	 * It ends by handing the space below to drawCarSection. All of these read shared state: the
	 * statics selectedRow and selectedSubIndex, the fields currentCarIndex, firstVisibleOption, editing,
	 * messageShown and active, and the 0/1 flags in ownedParts that decide which rows are greyed
	 * or priced.
	 */


    /**
     * Scans rows in row-major order and returns {row, col} of the first cell equal to value, or
     * null when none matches or rows is empty. Each byte is widened before the compare, so a value
     * outside -128..127 never matches.
     */
    private static int[] findInNested(int value, byte[][] rows) {
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                if (rows[row][col] == value) {
                    int[] pos;
                    (pos = new int[2])[0] = row;
                    pos[1] = col;
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * mode picks where the icon sits relative to (x, y) and the clip that trims it. Modes 8 and 2
     * draw the image with transform 5 (Sprite.TRANS_ROT90), and mode 3 uses transform 2
     * (Sprite.TRANS_MIRROR). Modes 3 and 9 draw the next image, index + 1, so index + 1 must be
     * inside iconImages for them.
     */
    private void drawClippedIcon(Graphics graphics, int x, int y, int w, int h, int index, int mode) {
        if (mode == 6) {
            graphics.setClip(x + 24, y + 6, w, iconImages[index].getHeight());
            graphics.drawImage(iconImages[index], x + 24, y + 7, 0);
        } else if (mode == 4) {
            graphics.setClip(x - w, y + 6, w, iconImages[index].getHeight());
            graphics.drawImage(iconImages[index], x - w, y + 7, 0);
        } else if (mode == 8) {
            graphics.setClip(x + 9, y + 20, w, h);
            graphics.drawRegion(iconImages[index], 0, 0, iconImages[index].getWidth(), iconImages[index].getHeight(), 5, x + 9, y + 20, 0);
        } else if (mode == 2) {
            graphics.setClip(x + 9, y - h, w, h);
            graphics.drawRegion(iconImages[index], 0, 0, iconImages[index].getWidth(), iconImages[index].getHeight(), 5, x + 9, y - h, 0);
        } else if (mode == 3) {
            index++;
            graphics.setClip(x + 12, y - iconImages[index].getHeight() + 8, 50, 40);
            graphics.drawRegion(iconImages[index], 0, 0, iconImages[index].getWidth(), iconImages[index].getHeight(), 2, x + 12, y - iconImages[index].getHeight(), 0);
        } else if (mode == 9) {
            index++;
            graphics.setClip(x + 12, y + 20, iconImages[index].getWidth(), h);
            graphics.drawImage(iconImages[index], x + 12, y + 20, 0);
        }
        // The clip is always reset to the whole GameEngine screen, so later drawing is never
        // trimmed by the icon clip; an unknown mode draws nothing and only resets it.
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    // Draws a value of up to two digits with the digit sprites; the tens digit only when non-zero.
    public static void drawNumber(Graphics graphics, int value, int x, int y) {
        int tens;
        // Digit sprites start at aniFrameSets[10]. For 47, tens is 4, so row 14 is drawn, x moves 10
        // px, then row 17 is drawn. For 5, only row 15 is drawn, at the original x.
        if ((tens = value / 10) > 0) {
            SpriteRenderer.drawRegions(graphics, Game.gameScreen.cursorImage, Game.gameScreen.aniFrameSets[tens + 10], Game.gameScreen.aniFrames, x, y, 0, false);
            x += 10;
        }
        SpriteRenderer.drawRegions(graphics, Game.gameScreen.cursorImage, Game.gameScreen.aniFrameSets[value % 10 + 10], Game.gameScreen.aniFrames, x, y, 0, false);
    }

    public final void drawProgressBar(Graphics graphics, int level, int x, int y) {
        SpriteRenderer.drawRegions(graphics, overlayImage, frameRegions[0], frameIndices, x, y - 3, 0, false);
        // level is 1-based. A max of zero makes the division below throw ArithmeticException.
        int max = GameTables2.levelScores[level - 1][1];
        // Integer steps give a bar of at most 130 px when energyAmount equals max. For energy 30
        // and max 60: 3000/60 = 50, then 50*130/100 = 65 px.
        int width = energyAmount * 100 / max * 130 / 100;
        x += 14;
        y++;
        if (width > 0) {
            graphics.setColor(10313540);
            graphics.drawRect(x - 1, y - 1, width, 12);
        }
        // The fill is one sprite column drawn at each pixel offset, width - 1 times, inside the
        // outline drawn above.
        for (int i = 0; i < width - 1; i++) {
            SpriteRenderer.drawRegions(graphics, overlayImage, frameRegions[1], frameIndices, x + i, y, 0, false);
        }
    }

    // Draws the image as a black silhouette: every non-transparent pixel becomes opaque black.
    private static void drawMaskedImage(Graphics graphics, Image image, int x, int y) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = FixedMath.getPixelsRegion(image, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Keeps only whether the alpha byte is non-zero. Fully transparent pixels stay as they
            // are; all others become opaque black.
            if ((pixels[i] & -16777216) != 0) {
                pixels[i] = -16777216;
            }
        }
        // scanlength equals width because the pixel array holds the region row by row with no
        // padding. processAlpha is true, so transparent pixels leave the background visible.
        graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
    }

    /**
     * Draws a header sprite pair, the label for selectedSubIndex, a "count/steps" line from
     * countStrongCells and GameTables2.stepSizes, then one slot per entry of that row of
     * raceGrades.
     */
    private void drawDifficultyStars(Graphics graphics, int x, int y) {
        drawAnimatedPair(graphics, 50, 75, 168, 0, 0, true);
        drawBitmapText(graphics, buttonLabels[selectedSubIndex], 35 + (190 - buttonLabels[selectedSubIndex].length() * charWidth + 6 >> 1), 75);
        byte[] parts = raceGrades[selectedSubIndex];
        String text = new StringBuffer().append(countStrongCells(selectedSubIndex)).append("/").append(GameTables2.stepSizes[selectedSubIndex]).toString();
        // ">>" binds after the subtraction, so the whole free width is halved to centre the text
        // in a 190 px area starting at 35. For "3/8": 35 + (190 - 18 >> 1) = 121.
        drawBitmapText(graphics, text, 35 + (190 - text.length() * 6 >> 1), 90);
        int px = 50;
        int py = 130;
        for (int i = 0; i < parts.length; i++) {
            SpriteRenderer.drawRegions(graphics, overlayImage, frameRegions[4], frameIndices, px, py, 0, false);
            // Values 0 to 2 share frameRegions[8], and 3, 4 and 5 map to regions 7, 6 and 5. Any
            // other value leaves only the empty slot frame.
            switch (parts[i]) {
                case 0:
                case 1:
                case 2:
                    SpriteRenderer.drawRegions(graphics, overlayImage, frameRegions[8], frameIndices, px + 9, py + 9, 0, false);
                    break;
                case 3:
                    SpriteRenderer.drawRegions(graphics, overlayImage, frameRegions[7], frameIndices, px + 9, py + 9, 0, false);
                    break;
                case 4:
                    SpriteRenderer.drawRegions(graphics, overlayImage, frameRegions[6], frameIndices, px + 9, py + 9, 0, false);
                    break;
                case 5:
                    SpriteRenderer.drawRegions(graphics, overlayImage, frameRegions[5], frameIndices, px + 9, py + 9, 0, false);
            }
            // Slots are 44 px apart. After index 3, 7 and 11, py drops a row and px goes back to
            // 50.
            px += 44;
            // four slots per row
            if (i > 0 && (i + 1) % 4 == 0) {
                py += 44;
                px = 50;
            }
        }
    }

    /**
     * selected is the tab index 0..7, and tabs sit 29 px apart from x = 1. The frame is drawn
     * first, then the tab icons (animFrameRows[22 + s]), the raised selected tab, three separator
     * rows and the tab body. It ends with the comparison area.
     */
    private void drawTabPanel(Graphics graphics, int selected, int x, int y) {
        int slotX = 4;
        int rowY = y + 4;
        int width = GameEngine.screenWidth - 2;
        int panelHeight = GameEngine.screenHeight - y - 25;
        graphics.setColor(this.panelColor);
        int slotLeft = 1;
        graphics.fillRect(1, y + 4, 232, 18);
        graphics.fillRect(1, y + 27, width - 2, panelHeight - 25);
        graphics.fillTriangle(232, y, 232, y + 22, 236, y + 22);
        // Each of the eight tab outlines is a strip in panelColor edged with panelEdgeColor, with two
        // slanted lines forming its right edge.
        for (int s = 0; s < 8; s++) {
            graphics.setColor(this.panelColor);
            graphics.fillRect(slotLeft, y, 28, 4);
            graphics.setColor(this.panelEdgeColor);
            graphics.fillRect(slotLeft + 1, y + 1, 25, 2);
            graphics.fillRect(slotLeft + 1, y + 1, 2, 24);
            graphics.drawLine(slotLeft + 28 - 2, y + 1, slotLeft + 28 - 3 + 6, y + 24);
            graphics.drawLine(slotLeft + 28 - 3, y + 1, slotLeft + 28 - 4 + 6, y + 24);
            slotLeft += 29;
        }
        graphics.setColor(this.panelColor);
        graphics.drawRect(1, y + 24 + 2, width - 3, panelHeight - 24);
        graphics.setColor(this.panelEdgeColor);
        graphics.drawRect(2, y + 24 + 3, width - 5, panelHeight - 24 - 2);
        graphics.drawRect(3, y + 24 + 4, width - 7, panelHeight - 24 - 4);
        graphics.setColor(13358559);
        for (int s = 0; s < 8; s++) {
            if (s == selected) {
                // Only the selected tab's name is printed, above the strip.
                drawBorderedText(graphics, tabNames[s], slotX - 2, rowY - charWidth - 8, 0, 16777215);
            }
            SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[s + 22], animSlots, slotX + 13, rowY + 11, 0, false);
            slotX += 29;
        }
        // Covers the whole tab strip with the ARGB fill. The selected tab is then redrawn on top
        // of it, so only that tab is drawn over the layer.
        fillRect(graphics, 1, rowY - 4, width - 2, 27, -2013265920);
        graphics.setColor(panelColor);
        graphics.fillRect(selected * 29 + 1 + 3, rowY - 1, 22, 27);
        graphics.fillTriangle(selected * 29 + 1 + 25, rowY - 2, selected * 29 + 1 + 25, rowY + 27, selected * 29 + 1 + 32, rowY + 27);
        graphics.setColor(panelEdgeColor);
        graphics.drawLine(selected * 29 + 1 + 25, rowY - 2, selected * 29 + 1 + 31, rowY + 27);
        graphics.drawLine(selected * 29 + 1 + 26, rowY - 2, selected * 29 + 1 + 32, rowY + 27);
        graphics.fillRect(selected * 29 + 1 + 1, rowY - 3, 2, 27);
        graphics.fillRect(selected * 29 + 1 + 1, rowY - 3, 26, 2);
        SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[selected + 22], animSlots, selected * 29 + 1 + 3 + 13, rowY + 11, 0, false);
        rowY += 25;
        // Three rows, each a 2 px black line plus a 15 px sprite, 17 px in all. After the loop
        // rowY is 51 px past the first row, which is why the bodies below start at rowY - 51.
        for (int s = 0; s < 3; s++) {
            graphics.setColor(0);
            graphics.fillRect(4, rowY, width - 8, 2);
            rowY = rowY + 2;
            SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[30], animSlots, 4, rowY, 0, false);
            rowY = rowY + 15;
        }
        switch (selected) {
            case 0: {
                int textY;
                int cx, cy;
                int subIdx;
                int idx;

                idx = this.currentCarIndex;
                subIdx = selectedSubIndex;
                textY = rowY - 51;

                // Pages 4 and above have no icon row; a fixed yellow label is drawn instead.
                if (idx >= 4) {
                    drawColoredBitmapText(graphics, "无配色", 90, textY + 19, 16776960);
                    break;
                }

                drawLeftSoftKey(graphics, confirmLabel);

                // With n icons the row is n*12 + (n+1)*8 + 20 px wide, and ">>" halves the
                // remaining width. For n = 5 and width 238: (238 - 128) >> 1 = 55.
                cx = width - (
                        this.optionIcons[idx].length * 12
                                + (this.optionIcons[idx].length + 1 << 3)
                                + 20
                ) >> 1;
                cy = textY + 20;

                // While editing, cursor sprites 1 and 2 bracket the row, and frame 4 is drawn over
                // the icon at position selectedSubIndex.
                if (this.editing) {
                    this.drawCursorSprite(graphics, (byte) 1, cx, cy - 1);
                }

                cx += 15;

                for (int k = 0; k < this.optionIcons[idx].length; k++) {
                    SpriteRenderer.drawRegions(
                            graphics,
                            this.animSheet,
                            this.animFrameRows[this.optionIcons[idx][k]],
                            this.animSlots,
                            cx + 2, cy, 0, false
                    );

                    if (subIdx == k && this.editing) {
                        SpriteRenderer.drawRegions(
                                graphics,
                                this.animSheet,
                                this.animFrameRows[4],
                                this.animSlots,
                                cx, cy - 2, 0, false
                        );
                    }

                    cx += 20;
                }

                cx += 5;
                if (this.editing) {
                    this.drawCursorSprite(graphics, (byte) 2, cx, cy);
                }
                break;
            }
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                // colorNames and colorValues are indexed by selectedRow - 1, so selectedRow
                // must be at least 1 on these tabs.
                drawOptionRows(graphics, this.currentCarIndex, selectedRow, selectedSubIndex, colorNames[selectedRow - 1], colorValues[selectedRow - 1], 60, rowY - 51);
                break;
            }
            // Fixed list of parts 1..3, where part p is selected when selectedSubIndex equals p -
            // 1 and reads flag slot p - 1.
            case 2: {
                String[] names;
                int[] values;
                int textY;
                String s;

                int part;

                int idx = this.currentCarIndex;
                int rowIdx = selectedRow;
                int subIdx = selectedSubIndex;
                names = colorNames[selectedRow - 1];
                values = colorValues[selectedRow - 1];
                textY = rowY - 51;

                if (editing) {
                    // Shows errorText for a selected locked slot (flag 0, not slot 0). For slot 2
                    // this happens only when slot 1 is already 1; otherwise the regular confirmLabel
                    // is shown.
                    if (!this.messageShown && this.ownedParts[idx][rowIdx][subIdx] == 0 && subIdx > 0) {
                        if (subIdx == 2 && this.ownedParts[idx][rowIdx][subIdx - 1] == 1) {
                            drawLeftSoftKey(graphics, errorText);
                        } else if (subIdx != 2) {
                            drawLeftSoftKey(graphics, errorText);
                        }
                    } else if (!this.messageShown) {
                        drawLeftSoftKey(graphics, confirmLabel);
                    }
                } else if (!this.messageShown) {
                    // Inserts a space after the first character, so "AB" becomes "A B".
                    // substring(0, 1) needs a non-empty string.
                    s = this.descriptions[4][0];
                    drawLeftSoftKey(graphics, new StringBuffer()
                            .append(s.substring(0, 1))
                            .append(" ")
                            .append(s.substring(1))
                            .toString());
                }

                textY += 3;

                part = 1;

                for (; part <= 3; part++) {
                    if (subIdx + 1 == part && this.editing && !this.active) {
                        this.drawCursorSprite(graphics, (byte) 2, 45, textY - 1);
                    }

                    s = names[part];

                    if (part == 1) {
                        if (subIdx + 1 == part) {
                            drawColoredBitmapText(graphics, s, 60, textY, 16776960);
                        } else {
                            drawColoredBitmapText(graphics, s, 60, textY, 16777215);
                        }

                    } else if (part == 2) {
                        if (part == subIdx + 1) {
                            drawColoredBitmapText(graphics, s, 60, textY, 16776960);

                            // Part 2 gets a price while slot 1 is 0, in yellow when selected and
                            // white otherwise.
                            if (this.ownedParts[idx][rowIdx][1] == 0) {
                                s = new StringBuffer().append("").append(values[part]).toString();
                                drawColoredBitmapText(graphics, new StringBuffer().append("$").append(formatNumber(s)).toString(), 145, textY, 16776960);
                            }
                        } else {
                            drawColoredBitmapText(graphics, s, 60, textY, 16777215);

                            if (this.ownedParts[idx][rowIdx][1] == 0) {
                                s = new StringBuffer().append("").append(values[part]).toString();
                                drawColoredBitmapText(graphics, new StringBuffer().append("$").append(formatNumber(s)).toString(), 145, textY, 16777215);
                            }
                        }

                    } else if (part == 3) {
                        String price;
                        // Part 3 shows only its name once slot 2 is set. It is greyed with its
                        // price while slot 1 is 0, and priced in yellow or white once slot 1 is 1.
                        if (this.ownedParts[idx][rowIdx][2] == 1) {
                            if (part == subIdx + 1) {
                                drawColoredBitmapText(graphics, s, 60, textY, 16776960);
                            } else {
                                drawColoredBitmapText(graphics, s, 60, textY, 16777215);
                            }
                        } else if (this.ownedParts[idx][rowIdx][1] == 0) {
                            // not yet available: greyed out
                            drawColoredBitmapText(graphics, s, 60, textY, 11184810);
                            price = new StringBuffer().append("").append(values[part]).toString();
                            drawColoredBitmapText(graphics, new StringBuffer().append("$").append(formatNumber(price)).toString(), 145, textY, 11184810);
                        } else if (this.ownedParts[idx][rowIdx][1] == 1 && part == subIdx + 1) {
                            drawColoredBitmapText(graphics, s, 60, textY, 16776960);
                            price = new StringBuffer().append("").append(values[part]).toString();
                            drawColoredBitmapText(graphics, new StringBuffer().append("$").append(formatNumber(price)).toString(), 145, textY, 16776960);
                        } else if (this.ownedParts[idx][rowIdx][1] == 1) {
                            drawColoredBitmapText(graphics, s, 60, textY, 16777215);
                            price = new StringBuffer().append("").append(values[part]).toString();
                            drawColoredBitmapText(graphics, new StringBuffer().append("$").append(formatNumber(price)).toString(), 145, textY, 16777215);
                        }
                    }

                    // Row pitch is charWidth + 5 px, matching drawOptionRows.
                    textY += charWidth - 1 + 6;
                }

                break;
            }
        }

        // A black line and then a panelEdgeColor line close the body, and drawCarSection fills the rest
        // down to 22 px above the screen bottom.
        graphics.setColor(0);
        graphics.fillRect(4, rowY, width - 8, 2);
        rowY += 2;
        graphics.setColor(panelEdgeColor);
        graphics.fillRect(4, rowY, width - 8, 2);
        drawCarSection(graphics, 2, rowY, width - 4, GameEngine.screenHeight - rowY - 22);
    }

    /**
     * Shows the three options from firstVisibleOption onward. column is relative to that window, so the
     * highlighted option is column + firstVisibleOption. For example, firstVisibleOption 2 and column 1 highlight
     * option 3, and the thumb sits 66 px down its track.
     */
    private void drawOptionRows(Graphics graphics, int page, int row, int column, String[] names, int[] values, int x, int y) {
        if (editing) {
            // scroll bar track and thumb
            SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[37], animSlots, GameEngine.screenWidth - 12, y + 3, 0, false);
            SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[38], animSlots, GameEngine.screenWidth - 12 + 1, y + 3 + 1 + this.firstVisibleOption * 33, 0, false);
            // This is the flag slot just before the highlighted option, the same one that gives
            // that option its price below. It is negative at the very first option, so the guard
            // skips the array read there.
            int slot = this.firstVisibleOption + column - 1;
            if (!messageShown && slot >= 0 && ownedParts[page][row][slot] == 0) {
                drawLeftSoftKey(graphics, errorText);
            } else if (!messageShown) {
                drawLeftSoftKey(graphics, confirmLabel);
            }
        } else if (!messageShown) {
            String s = descriptions[4][0];
            drawLeftSoftKey(graphics, new StringBuffer().append(s.substring(0, 1)).append(" ").append(s.substring(1)).toString());
        }
        y += 3;
        // names must have at least firstVisibleOption + 3 entries. Option 0 never reads a flag, so it
        // never shows a price or the ":" suffix.
        for (int option = this.firstVisibleOption; option < this.firstVisibleOption + 3; option++) {
            if (column + this.firstVisibleOption == option && editing && !active) {
                drawCursorSprite(graphics, (byte) 2, 45, y);
            }
            String label = names[option];
            // A locked option (previous slot still 0) gets ":" after its label and its "$" price
            // in column 145. Both are yellow when selected.
            if (option > 0 && ownedParts[page][row][option - 1] == 0) {
                label = new StringBuffer().append(label).append(":").toString();
            }
            if (option == column + this.firstVisibleOption) {
                drawColoredBitmapText(graphics, label, 60, y, 16776960);
            } else {
                drawBitmapText(graphics, label, 60, y);
            }
            if (option > 0 && ownedParts[page][row][option - 1] == 0) {
                String cost = new StringBuffer().append("").append(values[option]).toString();
                if (option == column + this.firstVisibleOption) {
                    drawColoredBitmapText(graphics, new StringBuffer().append("$").append(formatNumber(cost)).toString(), 145, y, 16776960);
                } else {
                    drawBitmapText(graphics, new StringBuffer().append("$").append(formatNumber(cost)).toString(), 145, y);
                }
            }
            y += charWidth - 1 + 6;
        }
    }
	/*
	 * Draws the upgrade and selection screens with MIDP lcdui: a side menu of sprite entries, a
	 * scrolling strip of banner images, a preview thumbnail, a four-row stat panel and a two-choice
	 * confirm screen. Stats come from LevelTables. loadCarSlotValues builds the installed stats and
	 * copies them into installedStats as the baseline. previewCarSlots rebuilds only shownStats for a
	 * candidate slot level, and drawCarSection compares the two arrays row by row to colour text and
	 * draw change stripes. The image, frame and data fields used by SpriteRenderer.drawRegions must be
	 * non-null before any draw method runs.
	 */


    /**
     * Lays out four equal rows inside the box, each with a right-aligned label, a framed bar, a
     * value with unit, and stripes wherever shownStats differs from installedStats.
     */
    private void drawCarSection(Graphics graphics, int x, int y, int width, int height)
    {
        SpriteRenderer.drawRegions(graphics, spriteSheet, effectRows[29], effectCodes, x + width - 103 - 5, y + (height - 44 >> 1), 0, false);
        // The vertical space left after four text rows is split into gaps; with height 100 and
        // charWidth 8 each gap is (100 - 4 - 32) / 4 = 16.
        int rowGap = (height - 4 - (charWidth << 2)) / 4;
        int step = charWidth;
        x += 7;
        int rowY = y + (2 + (rowGap >> 1) + 1);
        // Bars start after room for four label characters.
        int barX = x + (step << 2);
        String separator = " ";

        // Labels are right-aligned to four characters, so a three-letter label starts one step
        // further right and every label ends at x + 4 * step.
        drawBitmapText(graphics, firstStatName, x + (4 - firstStatName.length()) * step, rowY);
        drawBarShape(graphics, barX + 3, rowY + 2);
        // Scales the value to a bar of at most 76 pixels relative to LevelTables.baseValues; for
        // example, 150 against 200 gives 150 * 100 / 200 = 75, then 75 * 76 / 100 = 57.
        int baseBar = installedStats[0] * 100 / LevelTables.baseValues[0] * 76 / 100;
        int newBar = shownStats[0] * 100 / LevelTables.baseValues[0] * 76 / 100;
        // The fill is clamped so that a value above the reference unit does not spill past the
        // frame.
        drawStatBar(graphics, barX + 4, rowY + 3, baseBar > 75 ? 75 : baseBar);
        int textX = barX + 36 + 75;
        if (installedStats[0] > shownStats[0]) {
            drawColoredBitmapText(graphics, shownStats[0] + separator + firstStatUnit, textX, rowY, 0xff0000);
            int diff = baseBar - newBar;
            // At least two stripes are drawn, so a change smaller than two pixels still shows.
            int stripes = diff < 2 ? 2 : diff;
            // Each stripe leans eight pixels to the right, so starting at baseBar + 8 - stripes
            // makes a decrease marker end at the tip of the current bar.
            drawChangeMarker(graphics, barX + 4 + baseBar + 8 - stripes, rowY, stripes, 0xff0000);
        } else if (installedStats[0] < shownStats[0]) {
            int diff = newBar - baseBar;
            // An increase marker starts at the tip of the current bar and extends by the gain.
            drawChangeMarker(graphics, barX + 4 + baseBar + 8, rowY, diff < 2 ? 2 : diff, 0xff00);
            drawColoredBitmapText(graphics, shownStats[0] + separator + firstStatUnit, textX, rowY, 0xff00);
        } else {
            drawBitmapText(graphics, shownStats[0] + separator + firstStatUnit, textX, rowY);
        }

        rowY += step + rowGap;
        drawBitmapText(graphics, secondStatName, x + (4 - secondStatName.length()) * step, rowY);
        drawBarShape(graphics, barX + 3, rowY + 2);
        baseBar = installedStats[1] * 100 / LevelTables.baseValues[1] * 76 / 100;
        newBar = shownStats[1] * 100 / LevelTables.baseValues[1] * 76 / 100;
        drawStatBar(graphics, barX + 4, rowY + 3, baseBar > 75 ? 75 : baseBar);
        if (installedStats[1] > shownStats[1]) {
            drawColoredBitmapText(graphics, shownStats[1] + separator + secondStatUnit, textX, rowY, 0xff0000);
            int diff = baseBar - newBar;
            int stripes = diff < 2 ? 2 : diff;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8 - stripes, rowY, stripes, 0xff0000);
        } else if (installedStats[1] < shownStats[1]) {
            drawColoredBitmapText(graphics, shownStats[1] + separator + secondStatUnit, textX, rowY, 0xff00);
            int diff = newBar - baseBar;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8, rowY, diff < 2 ? 2 : diff, 0xff00);
        } else {
            drawBitmapText(graphics, shownStats[1] + separator + secondStatUnit, textX, rowY);
        }

        // lower is better for this stat, so the bar is inverted and the colours swapped
        rowY += step + rowGap;
        drawBitmapText(graphics, thirdStatName, x + (4 - thirdStatName.length()) * step, rowY);
        drawBarShape(graphics, barX + 3, rowY + 2);
        // This row divides instead of multiplying, so a larger value gives a shorter bar; for
        // example, 2500 against 2000 gives 7600 / 125 = 60 pixels.
        baseBar = 7600 / (installedStats[2] * 100 / LevelTables.baseValues[2]);
        newBar = 7600 / (shownStats[2] * 100 / LevelTables.baseValues[2]);
        drawStatBar(graphics, barX + 4, rowY + 3, baseBar > 75 ? 75 : baseBar);
        if (installedStats[2] > shownStats[2]) {
            // A drop in this value is shown in green and a rise in red, the reverse of the other
            // rows.
            drawColoredBitmapText(graphics, statText(shownStats[2]) + separator + thirdStatUnit, textX, rowY, 0xff00);
            int diff = newBar - baseBar;
            int stripes = diff < 2 ? 2 : diff;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8 - stripes, rowY, stripes, 0xff00);
        } else if (installedStats[2] < shownStats[2]) {
            drawColoredBitmapText(graphics, statText(shownStats[2]) + separator + thirdStatUnit, textX, rowY, 0xff0000);
            int diff = baseBar - newBar;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8, rowY, diff < 2 ? 2 : diff, 0xff0000);
        } else {
            drawBitmapText(graphics, statText(shownStats[2]) + separator + thirdStatUnit, textX, rowY);
        }

        rowY += step + rowGap;
        drawBitmapText(graphics, fourthStatName, x + (4 - fourthStatName.length()) * step, rowY);
        drawBarShape(graphics, barX + 3, rowY + 2);
        baseBar = installedStats[3] * 100 / LevelTables.baseValues[3] * 76 / 100;
        newBar = shownStats[3] * 100 / LevelTables.baseValues[3] * 76 / 100;
        drawStatBar(graphics, barX + 4, rowY + 3, baseBar > 76 ? 76 : baseBar);
        if (installedStats[3] > shownStats[3]) {
            drawColoredBitmapText(graphics, shownStats[3] + separator + fourthStatUnit, textX, rowY, 0xff0000);
            int diff = baseBar - newBar;
            int stripes = diff < 2 ? 2 : diff;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8 - stripes, rowY, stripes, 0xff0000);
        } else if (installedStats[3] < shownStats[3]) {
            drawColoredBitmapText(graphics, shownStats[3] + separator + fourthStatUnit, textX, rowY, 0xff00);
            int diff = newBar - baseBar;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8, rowY, diff < 2 ? 2 : diff, 0xff00);
        } else {
            drawBitmapText(graphics, shownStats[3] + separator + fourthStatUnit, textX, rowY);
        }
    }

    // draws diagonal stripes marking the change of a stat bar
    private static void drawChangeMarker(Graphics graphics, int x, int y, int count, int color) {
        graphics.setColor(color);
        for (int i = 0; i < count; i++) {
            // Each stripe is a diagonal eight pixels wide and eight tall, and successive stripes
            // are offset by one pixel.
            graphics.drawLine(x + i, y + 10, x + 8 + i, y + 2);
        }
    }

    /**
     * Rebuilds shownStats from the base table rows, applies every installed slot level, and then
     * freezes the result as the installedStats baseline.
     */
    private void loadCarSlotValues(int carIndex) {
        shownStats[0] = LevelTables.carSpecs[carIndex][2][0];
        shownStats[1] = LevelTables.carSpecs[carIndex][8][0];
        short low = LevelTables.carSpecs[carIndex][3][0];
        short lowValue = LevelTables.carSpecs[carIndex][3][2];
        short high = LevelTables.carSpecs[carIndex][4][0];
        short highValue = LevelTables.carSpecs[carIndex][4][2];
        int torque;
        // The third stat is derived from the rows 3 and 4 values with integer arithmetic; for
        // example, low 200 and high 400 take the second branch and give 100000 / 50000 * 100 =
        // 200.
        if (low < 100) {
            torque = high + (lowValue - low) / highValue * (100 - low);
        } else {
            torque = 100000 / (low * 100000 / high) * 100;
        }
        shownStats[2] = (short) torque;
        shownStats[3] = LevelTables.carSpecs[carIndex][1][0];
        for (int slot = 1; slot < 8; slot++) {
            if (installedParts[carIndex][slot] > 0) {
                // Slot 2 indexes its level table without subtracting one, and every other slot
                // subtracts one, matching the layout of installedParts.
                applyCarSlots(LevelTables.pairSets[slot - 1][installedParts[carIndex][slot] - (slot == 2 ? 0 : 1)], carIndex);
            }
        }
        // Taking the baseline only here means a later preview call changes shownStats alone, and
        // drawCarSection can show the difference.
        System.arraycopy(shownStats, 0, installedStats, 0, installedStats.length);
    }

    /**
     * Each entry is a pair of slot type and percentage. Its modifier is computed from the
     * unmodified table value and not from the running shownStats, so several upgrades add up
     * instead of compounding.
     */
    private void applyCarSlots(short[][] slotData, int carIndex) {
        for (int i = 0; i < slotData.length; i++) {
            int modifier = 0;
            short slotType = slotData[i][0];
            switch (slotType) {
                case 0: {
                    short diff = (short) (slotData[i][1] - 100);
                    // A percentage of 110 on a base of 300 gives (300 * 10) / 100 = 30, and a
                    // percentage below 100 gives a negative modifier.
                    modifier = (LevelTables.carSpecs[carIndex][2][0] * diff) / 100;
                    break;
                }
                case 1: {
                    short diff = (short) (slotData[i][1] - 100);
                    modifier = (LevelTables.carSpecs[carIndex][8][0] * diff) / 100;
                    break;
                }
                case 2: {
                    short diff = (short) (slotData[i][1] - 100);
                    short low = LevelTables.carSpecs[carIndex][3][0];
                    short lowValue = LevelTables.carSpecs[carIndex][3][2];
                    short high = LevelTables.carSpecs[carIndex][4][0];
                    short highValue = LevelTables.carSpecs[carIndex][4][2];
                    int torque;
                    if (low < 100) {
                        torque = high + (lowValue - low) / highValue * (100 - low);
                    } else {
                        torque = 100000 / (low * 100000 / high) * 100;
                    }
                    modifier = ((short) torque * diff) / 100;
                    break;
                }
                case 3: {
                    // Type 3 adds the percentage offset directly and is not scaled by the base
                    // value.
                    modifier = slotData[i][1] - 100;
                    break;
                }
                default:
                    break;
            }
            // Types outside 0 to 3 keep a modifier of 0 but still index shownStats with their
            // type.
            shownStats[slotType] += modifier;
        }
    }

    /**
     * Computes shownStats as if slot previewSlot held level previewLevel while every other slot keeps
     * its installed level. A previewLevel of 0 previews that slot as empty, and installedStats is left
     * as the comparison baseline.
     */
    private void previewCarSlots(int carIndex, int previewSlot, int previewLevel) {
        shownStats[0] = LevelTables.carSpecs[carIndex][2][0];
        shownStats[1] = LevelTables.carSpecs[carIndex][8][0];
        short low = LevelTables.carSpecs[carIndex][3][0];
        short lowValue = LevelTables.carSpecs[carIndex][3][2];
        short high = LevelTables.carSpecs[carIndex][4][0];
        short highValue = LevelTables.carSpecs[carIndex][4][2];
        int torque;
        if (low < 100) {
            torque = high + (lowValue - low) / highValue * (100 - low);
        } else {
            torque = 100000 / (low * 100000 / high) * 100;
        }
        shownStats[2] = (short) torque;
        shownStats[3] = LevelTables.carSpecs[carIndex][1][0];
        for (int i = 1; i < 8; i++) {
            // The candidate level is always looked up at previewLevel - 1, even for slot 2.
            if (i == previewSlot && previewLevel > 0) {
                applyCarSlots(LevelTables.pairSets[i - 1][previewLevel - 1], carIndex);
            } else if (i != previewSlot || previewLevel != 0) {
                if (installedParts[carIndex][i] > 0) {
                    int slotNum = installedParts[carIndex][i] - (i != 2 ? 1 : 0);
                    applyCarSlots(LevelTables.pairSets[i - 1][slotNum], carIndex);
                }
            }
        }
    }

    // formats a value in thousandths with one decimal place
    private static String statText(int value) {
        // Splits thousandths into a whole part and one truncated decimal, so 2547 becomes "2.5"
        // and 3050 becomes "3.0".
        String text = "" + value / 1000;
        text = text + ".";
        return text + value % 1000 / 100;
    }

    /**
     * Draws the sprite entries listed in optionIcons for this screen as a vertical column, and marks
     * the hovered entry with an overlay frame.
     */
    private void drawSideMenu(Graphics graphics, int menuIndex, int x, int itemY) {
        if (optionIcons[menuIndex].length > 0) {
            // The backing panel grows 16 pixels per entry plus 6, while the entries themselves
            // step 15 pixels apart.
            fillRect(graphics, 220, 74, 15, (optionIcons[menuIndex].length << 4) + 6, -1711276033);
            SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[3], animSlots, 220, 65, 0, false);
            for (int i = 0; i < optionIcons[menuIndex].length; i++) {
                SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[optionIcons[menuIndex][i]], animSlots, 221, itemY, 0, false);
                if (selectedSubIndex == i) {
                    SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[4], animSlots, 219, itemY - 2, 0, false);
                }
                itemY += 15;
            }
            // The closing frame goes just below the last entry, because itemY has been advanced
            // past every row.
            SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[17], animSlots, 220, itemY + 3, 0, false);
        }
        // Frame 39 is drawn only when the given screen is the one in currentCarIndex.
        if (menuIndex == currentCarIndex) {
            SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[39], animSlots, 152, 135, 0, false);
        }
    }

    /**
     * Centres the thumbnail region from previewCrops horizontally and within a 100-pixel band
     * starting at y 74; for example, a width of 115 and height of 64 on a 240-pixel screen gives x
     * = 62 and y = 74 + 18 = 92.
     */
    private void drawPreview(Graphics graphics) {
        if (previewImage != null) {
            SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[2], animSlots,
                    (GameEngine.screenWidth - previewCrops[selectedRow][2] >> 1) - 5,
                    72 + (100 - previewCrops[selectedRow][3] >> 1) + (previewCrops[selectedRow][3] >> 1) - 2, 0, false);
            // Status values other than 0 and 1 draw the plain thumbnail with a caption; transform
            // 2 (Sprite.TRANS_MIRROR) flips it horizontally.
            if (stageTable[selectedRow][1] != 0 && stageTable[selectedRow][1] != 1) {
                graphics.drawRegion(previewImage, previewCrops[selectedRow][0], previewCrops[selectedRow][1],
                        previewCrops[selectedRow][2], previewCrops[selectedRow][3], 2,
                        GameEngine.screenWidth - previewCrops[selectedRow][2] >> 1, 74 + (100 - previewCrops[selectedRow][3] >> 1), 0);
                drawLeftSoftKey(graphics, confirmLabel);
            } else {
                // For status 0 or 1 the region's pixels are copied and passed through
                // FixedMath.toGrayscale, then rebuilt with createRGBImage keeping alpha, so the
                // thumbnail is drawn altered and without a caption.
                int[] pixels = FixedMath.getPixelsRegion(previewImage, previewCrops[selectedRow][0], previewCrops[selectedRow][1],
                        previewCrops[selectedRow][2], previewCrops[selectedRow][3]);
                FixedMath.toGrayscale(pixels, (byte) -1);
                graphics.drawRegion(Image.createRGBImage(pixels, previewCrops[selectedRow][2], previewCrops[selectedRow][3], true),
                        0, 0, previewCrops[selectedRow][2], previewCrops[selectedRow][3], 2,
                        GameEngine.screenWidth - previewCrops[selectedRow][2] >> 1, 74 + (100 - previewCrops[selectedRow][3] >> 1), 0);
            }
        }
        // Status 0 also gets the frame 21 overlay centred over the thumbnail.
        if (stageTable[selectedRow][1] == 0) {
            SpriteRenderer.drawRegions(graphics, animSheet, animFrameRows[21], animSlots, GameEngine.screenWidth - 15 >> 1, 110, 0, false);
        }
    }

    /**
     * Draws the banners in a row with the selected one at x, and draws those before and after it
     * darkened and spaced by the first banner's width plus 15.
     */
    private void drawBannerStrip(Graphics graphics, int selected, int x, int y) {
        fillRect(graphics, GameEngine.screenWidth - 166 >> 1, 40, 166, 36, -1442840576);
        // The side tabs appear only for the middle selections 1 to 4, not at either end.
        if (selected > 0 && selected < 5) {
            fillRect(graphics, (GameEngine.screenWidth >> 1) - 83 - 7, 51, 7, 15, -1442840576);
            fillRect(graphics, (GameEngine.screenWidth >> 1) + 166 - 83, 51, 7, 17, -1442840576);
        }
        // The clip limits the strip to a window about three banners wide around x, with
        // slideOffset shifting its left edge.
        graphics.setClip(x - 20 - bannerImages[0].getWidth() - slideOffset, 36, bannerImages[1].getWidth() * 3 + 40 + 15, 45);
        for (int i = selected - 1; i >= 0; i--) {
            graphics.drawImage(FixedMath.darkenImage(bannerImages[i], 1, -90),
                    x - (bannerImages[0].getWidth() + 15) * (selected - i),
                    41 + (34 - bannerImages[i].getHeight() >> 1), 0);
        }
        graphics.drawImage(bannerImages[selected],
                x, 41 + (34 - bannerImages[selected].getHeight() >> 1), 0);
        for (int i = selected + 1; i < bannerImages.length; i++) {
            graphics.drawImage(FixedMath.darkenImage(bannerImages[i], 1, -90),
                    x + (bannerImages[0].getWidth() + 15) * (i - selected),
                    41 + (34 - bannerImages[i].getHeight() >> 1), 0);
        }
        // The clip is reset to the full screen so that later drawing is not cut to the strip.
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    /**
     * Draws the confirm screen: when confirmPending is set, a message box with two options; otherwise
     * two large buttons. selectedIndex 0 or 1 marks the chosen one in red or with the highlighted
     * button image.
     */
    private void drawConfirmScreen(Graphics graphics) {
        Game.clearBackground(graphics);
        paintOverlay(graphics);
        drawHeader(graphics, 6);
        // Frame index saveData[0] + 1 skips frame 0, which drawTitleFrame always draws as the
        // base.
        drawTitleFrame(graphics, GameEngine.screenWidth - titleFrameCoords[2] >> 1, 40, saveData[0] + 1);
        drawCarDetails(graphics, saveData[0], GameEngine.screenWidth - titleFrameCoords[2] >> 1, 40);
        if (confirmPending) {
            graphics.setColor(0x111111);
            graphics.fillRect(GameEngine.screenWidth - 160 >> 1, 80, 160, 175);
            int lineY = 100;
            for (int i = 0; i < wrappedLines.length; i++) {
                String line = wrappedLines[i];
                int lineWidth = 0;
                // Line width is estimated as charWidth per character, so centring assumes every
                // glyph is equally wide.
                for (int c = 0; c < line.length(); c++) {
                    lineWidth += charWidth;
                }
                drawBitmapText(graphics, line, (GameEngine.screenWidth - lineWidth >> 1) - 4, lineY);
                lineY += charWidth + 15;
            }
            // This equals the y that follows the last message line plus 10, so the options sit
            // just under the text.
            int optionY = 100 + (charWidth * wrappedLines.length + 15 * wrappedLines.length + 10);
            int optionX = GameEngine.screenWidth - charWidth >> 1;
            drawColoredBitmapText(graphics, cancelLabel, optionX, optionY, selectedRow == 0 ? 0xff0000 : 0xffffff);
            drawColoredBitmapText(graphics, acceptLabel, optionX, optionY + 30, selectedRow == 1 ? 0xff0000 : 0xffffff);
            if (selectedRow == 0) {
                graphics.drawImage(cursorIcon, optionX - cursorIcon.getWidth(), optionY, 0);
            } else if (selectedRow == 1) {
                graphics.drawImage(cursorIcon, optionX - cursorIcon.getWidth(), optionY + 30, 0);
            }
        } else {
            // Both buttons share an x centred on the length of backLabel at 20 pixels per
            // character.
            int buttonX = GameEngine.screenWidth - backLabel.length() * 20 >> 1;
            int buttonY = 180;
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    // The selected button uses image 1 and the other uses image 0, because each
                    // index tests for the other choice being selected.
                    drawSpriteText(graphics, buttonImages[selectedRow == 1 ? 0 : 1], continueText, buttonX, 180);
                } else {
                    drawSpriteText(graphics, buttonImages[selectedRow == 0 ? 0 : 1], backLabel, buttonX, 223);
                }
                // The cursor follows buttonY, which steps by 43 to match the fixed button
                // positions 180 and 223.
                if (i == selectedRow) {
                    graphics.drawImage(cursorIcon, buttonX - cursorIcon.getWidth() + 7, buttonY + 5, 0);
                }
                buttonY += 43;
            }
        }
        // Soft keys are drawn last, so they appear on top of the dialog or the buttons.
        drawSoftKeys(graphics);
    }

    /**
     * Draws a full-width band around messageBarY; the line is centred when it fits the screen
     * width and otherwise starts at x.
     */
    private void drawMessageBar(Graphics graphics, int lineIndex, int x, int y) {
        fillRect(graphics, 0, messageBarY - 7, GameEngine.screenWidth, 27, -1153479844);
        if (barMessages != null) {
            // lines wider than the screen start at x, shorter ones are centred
            if (measureBitmapText(graphics, barMessages[lineIndex]) > GameEngine.screenWidth) {
                drawBorderedText(graphics, barMessages[lineIndex], x, y, 0, 0xffffff);
                return;
            }
            drawBorderedText(graphics, barMessages[lineIndex], GameEngine.screenWidth - measureBitmapText(graphics, barMessages[lineIndex]) >> 1, y, 0, 0xffffff);
        }
    }

    /**
     * Frame 0 is the shared backing; the requested frame is drawn over it at the same position.
     */
    private static void drawTitleFrame(Graphics graphics, int x, int y, int frame) {
        SpriteRenderer.drawRegions(graphics, titleFrameImage, titleFrameRows[0], titleFrameCoords, x, y, 0, false);
        SpriteRenderer.drawRegions(graphics, titleFrameImage, titleFrameRows[frame], titleFrameCoords, x, y, 0, false);
    }

    /**
     * Draws the first detail string, then an icon one text row lower, then the second string one
     * row below that, each row being charWidth + 10 pixels.
     */
    private void drawCarDetails(Graphics graphics, int carIndex, int x, int y) {
        x += 60;
        y += 38;
        graphics.setColor(0x171974);
        graphics.drawString(carDetails[carIndex][0], x, y, 0);
        int iconY = y + (charWidth + 10);
        int iconFrame = 0;
        // Only indices 1 to 3 pick their own icon frame; every other index uses frame 0.
        switch (carIndex) {
            case 1:
                iconFrame = 3;
                break;
            case 2:
                iconFrame = 4;
                break;
            case 3:
                iconFrame = 2;
                break;
            default:
                break;
        }
        SpriteRenderer.drawRegions(graphics, badgeSheet, angleLayouts[iconFrame], angles, x, iconY + 3, 0, false);
        int textY = iconY + (charWidth + 10);
        graphics.drawString(carDetails[carIndex][1], x, textY, 0);
        // Restoring white keeps later text from inheriting the dark blue set above.
        graphics.setColor(0xffffff);
    }
	/*
	 * Keeps a racing game's progress and turns race results into unlocks. save() packs every progress
	 * array back to back into one byte record of the "race" record store, so the order of its segments
	 * is the layout any reader must follow. updateLevel, unlockByScore, unlockCharacter, unlockCar and
	 * unlockSprint compare the grades in raceGrades with GameTables2, update unlock flags and set
	 * one-shot byte fields that reset() returns to their idle values. Static helpers encode and decode
	 * big-endian ints and shorts and copy between flat and row-based byte arrays.
	 */


  // Serializes all progress into the first record of the "race" store.
  public final void save() {
    int saveLength = saveData.length;
    // Assumes every row has the length of row 0, as do stageSize, boardSize and cellSize;
    // raceGrades rows differ, so they are summed below (4+6+8+12 = 30).
    int carSaveSize = carSaveData.length * carSaveData[0].length;
    int stageSize = this.stageTable.length * this.stageTable[0].length;
    int carAvailableLength = this.boardStatus.length;
    int partCountSize = 0;

    for(int row = 0; row < this.raceGrades.length; ++row) {
      partCountSize += this.raceGrades[row].length;
    }

    int boardSize = this.installedParts.length * this.installedParts[0].length;
    int cellSize = this.ownedParts.length * this.ownedParts[0].length * this.ownedParts[0][0].length;
    int purchaseLength = this.openTracks.length;
    // Each long in bestRecords takes 8 bytes (length << 3); three records add 24 bytes.
    byte[] data = new byte[saveLength + carSaveSize + stageSize + carAvailableLength + partCountSize + boardSize + (bestRecords.length << 3) + cellSize + purchaseLength];
    int offset = 0;
    System.arraycopy(saveData, 0, data, offset, saveLength);
    offset += saveLength;
    // flattenInto gets offset by value and cannot advance it here, so the caller adds the segment
    // size after each call.
    flattenInto(carSaveData, data, offset);
    offset += carSaveSize;
    flattenInto(this.stageTable, data, offset);
    offset += stageSize;

    System.arraycopy(this.boardStatus, 0, data, offset, carAvailableLength);
    offset += carAvailableLength;
    flattenInto(this.raceGrades, data, offset);
    offset += partCountSize;

    int index;
    for(index = 0; index < this.installedParts.length; ++index) {
      System.arraycopy(this.installedParts[index], 0, data, offset, this.installedParts[index].length);
      offset += this.installedParts[index].length;
    }

    // Each record time is stored as 8 big-endian bytes.
    for(index = 0; index < bestRecords.length; ++index) {
      long value = bestRecords[index];
      data[offset] = (byte)((int)(value >> 56));
      data[offset + 1] = (byte)((int)(value >> 48));
      data[offset + 2] = (byte)((int)(value >> 40));
      data[offset + 3] = (byte)((int)(value >> 32));
      data[offset + 4] = (byte)((int)(value >> 24));
      data[offset + 5] = (byte)((int)(value >> 16));
      data[offset + 6] = (byte)((int)(value >> 8));
      data[offset + 7] = (byte)((int)value);
      offset += 8;
    }

    for(index = 0; index < this.ownedParts.length; ++index) {
      for(int column = 0; column < this.ownedParts[index].length; ++column) {
        System.arraycopy(this.ownedParts[index][column], 0, data, offset, this.ownedParts[index][column].length);
        offset += this.ownedParts[index][column].length;
      }
    }

    // openTracks is the last segment, so offset is not advanced afterwards.
    System.arraycopy(this.openTracks, 0, data, offset, purchaseLength);
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("race", true);
      // In an empty store addRecord gives the first record id 1, which every later save overwrites
      // with setRecord.
      if(store.getNumRecords() < 1) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } finally {
      // Closing in finally releases the store even when adding or setting the record throws.
      if(store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

  }

  private static void flattenInto(byte[][] source, byte[] dest, int offset) {
    for(int row = 0; row < source.length; ++row) {
      System.arraycopy(source[row], 0, dest, offset, source[row].length);
      offset += source[row].length;
    }

  }

  /**
   * Each byte is masked after the shift because Java sign-extends bytes; without the masks a
   * negative byte would fill the higher bits. Bytes {0, 0, 1, -1} give 256 + 255 = 511.
   */
  private static int readInt(byte[] data, int offset) {
    return data[offset] << 24 & -16777216 | data[offset + 1] << 16 & 16711680 | data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255;
  }

  /**
   * Inverse of readInt: highest byte first; 511 becomes {0, 0, 1, -1}.
   */
  public static void writeInt(int value, byte[] data, int offset) {
    data[offset] = (byte)(value >> 24);
    data[offset + 1] = (byte)(value >> 16);
    data[offset + 2] = (byte)(value >> 8);
    data[offset + 3] = (byte)value;
  }

  /**
   * Bytes {1, 2} give 258; the mask on the low byte keeps a negative byte from setting the high
   * bits.
   */
  private static short readShort(byte[] data, int offset) {
    return (short)(data[offset] << 8 & '\uff00' | data[offset + 1] & 255);
  }

  public static void writeShort(short value, byte[] data, int offset) {
    data[offset] = (byte)(value >> 8);
    data[offset + 1] = (byte)value;
  }

  /**
   * Inverse of flattenInto: fills each row of dest in turn with as many bytes as the row holds,
   * reading from source starting at offset.
   */
  private static void unflattenInto(byte[] source, byte[][] dest, int offset) {
    for(int row = 0; row < dest.length; ++row) {
      System.arraycopy(source, offset, dest[row], 0, dest[row].length);
      offset += dest[row].length;
    }

  }

  // Formats milliseconds as mm:ss.cc
  public static String formatTime(long millis) {
    // 125430 ms gives 2 minutes, 5430 ms left, so 5 seconds and 43 centiseconds: "02:05.43".
    // Minutes are not capped, so 100 minutes prints three digits.
    int minutes = (int)(millis / 60000L);
    int seconds = (int)(millis % 60000L / 1000L);
    int centis = (int)(millis % 60000L % 1000L / 10L);
    String minuteText = minutes < 10?new StringBuffer().append("0").append(minutes).toString():new StringBuffer().append("").append(minutes).toString();
    String secondText = seconds < 10?new StringBuffer().append("0").append(seconds).toString():new StringBuffer().append("").append(seconds).toString();
    String centiText = centis < 10?new StringBuffer().append("0").append(centis).toString():new StringBuffer().append("").append(centis).toString();
    return new StringBuffer().append(minuteText).append(":").append(secondText).append(".").append(centiText).toString();
  }

  /**
   * Clears only the pending event fields; progress arrays are left as they are.
   */
  public final void reset() {
    this.phase = 0;
    this.currentRace = -1;
    this.bonusUnlockStep = -1;
    this.characterUnlockStep = -1;
    this.unlockedCharacter = -1;
    this.carUnlockStep = -1;
    this.trackUnlockStep = -1;
    this.unlockedCar = 0;
    this.unlockedTrack = 0;
  }

  public final void updateLevel(int group, int level, byte grade) {
    // The last entry of a row has no follow-up entries to open.
    if(level < this.raceGrades[group].length - 1) {
      // routeSets[group][level] lists the 1-based entry numbers that finishing this level opens;
      // hence the - 1 below.
      byte[][] unlocks = GameTables2.routeSets[group];
      if(unlocks[level].length > 0) {
        for(int i = 0; i < unlocks[level].length; ++i) {
          // Only entries still at 0 are opened, and each one also starts the unlock animation:
          // currentRace takes the level, phase becomes 1 and both animation arrays restart at
          // zero.
          if(this.raceGrades[group][unlocks[level][i] - 1] == 0) {
            this.raceGrades[group][unlocks[level][i] - 1] = 1;
            new StringBuffer().append("\u89e3\u9501 ").append(group).append(".").append(level).toString();
            this.currentRace = (byte)level;
            this.phase = 1;
            this.animOffsets = new byte[6];
            this.animPhases = new byte[6];
          }
        }
      }
    }

    // A grade is kept only if it beats the stored one. It is mirrored into cellState at
    // currentIndex, so cellState must be set before this call.
    if(this.raceGrades[group][level] < grade) {
      this.raceGrades[group][level] = grade;
      this.cellState[this.currentIndex] = grade;
    }

    boolean allComplete = true;

    for(int i = 0; i < this.raceGrades[group].length; ++i) {
      if(this.raceGrades[group][i] != 5) {
        allComplete = false;
        break;
      }
    }

    // A row whose grades are all 5 marks the group as fully complete.
    if(allComplete) {
      this.boardStatus[group] = 2;
      return;
    }

  }

  public final void unlockByScore(int score) {
    // Group 0 is open from the start; groups 1 to 3 open once the score reaches offsetSteps[1..3].
    // The == 0 test makes each opening happen once, and setting the first grade to 1 makes that
    // group's first entry playable.
    if(score >= GameTables2.offsetSteps[1] && this.boardStatus[1] == 0) {
      this.boardStatus[1] = 1;
      this.raceGrades[1][0] = 1;
    }

    if(score >= GameTables2.offsetSteps[2] && this.boardStatus[2] == 0) {
      this.boardStatus[2] = 1;
      this.raceGrades[2][0] = 1;
    }

    if(score >= GameTables2.offsetSteps[3] && this.boardStatus[3] == 0) {
      this.boardStatus[3] = 1;
      this.raceGrades[3][0] = 1;
    }

  }

  public final void unlockCharacter(int group) {
    // carSaveData[group][1] marks that this unlock has already happened, so it fires once per
    // group.
    if(carSaveData[group][1] == 0) {
      boolean complete = true;
      short[][] timings = GameTables2.timingSets[group];

      for(int i = 0; i < this.raceGrades[group].length; ++i) {
        // The entry's type in timings[i][1] sets the grade needed: type 0 needs above 2, type 1
        // needs exactly 5, types 2 to 4 need at least 2, and any other type needs nothing.
        switch(timings[i][1]) {
        case 0:
          if(this.raceGrades[group][i] <= 2) {
            complete = false;
          }
          break;
        case 1:
          if(this.raceGrades[group][i] != 5) {
            complete = false;
          }
          break;
        case 2:
        case 3:
        case 4:
          if(this.raceGrades[group][i] < 2) {
            complete = false;
          }
        }
      }

      if(complete) {
        // Group 0 also sets saveData[14] and bonusUnlockStep the first time it completes.
        if(group == 0 && saveData[14] == 0) {
          this.bonusUnlockStep = 0;
          saveData[14] = 1;
        }

        carSaveData[group][1] = 1;
        this.unlockedCharacter = (byte)group;
        this.characterUnlockStep = 0;
        new StringBuffer().append("\u89e3\u9501\u7535\u8bdd\uff1a ").append(this.unlockedCharacter).toString();
      }
    }

  }

  public final void unlockCar(int group) {
    // Group g opens stageTable[g + 2][1] and sets unlockedCar to g + 2, only when all of its grades
    // are 5 and only once; groups outside 0 to 3 do nothing.
    if(group == 0) {
      if(this.stageTable[2][1] == 0 && this.isLevelComplete(group) == 1) {
        this.stageTable[2][1] = 1;
        this.carUnlockStep = 0;
        this.unlockedCar = 2;
      }
    } else if(group == 1) {
      if(this.stageTable[3][1] == 0 && this.isLevelComplete(group) == 1) {
        this.stageTable[3][1] = 1;
        this.carUnlockStep = 0;
        this.unlockedCar = 3;
      }
    } else if(group == 2) {
      if(this.stageTable[4][1] == 0 && this.isLevelComplete(group) == 1) {
        this.stageTable[4][1] = 1;
        this.carUnlockStep = 0;
        this.unlockedCar = 4;
      }
    } else if(group == 3 && this.stageTable[5][1] == 0 && this.isLevelComplete(group) == 1) {
      this.stageTable[5][1] = 1;
      this.carUnlockStep = 0;
      this.unlockedCar = 5;
    }

    new StringBuffer().append("\u89e3\u9501\u8f66\u8f86: ").append(this.unlockedCar).toString();
  }

  public final void unlockSprint(int group) {
    // Uses the same grade rule as unlockCharacter. There is no once-only flag for the whole check; each
    // branch instead tests its openTracks entry, so the events fire once per group.
    boolean complete = true;
    short[][] timings = GameTables2.timingSets[group];

    for(int i = 0; i < this.raceGrades[group].length; ++i) {
      switch(timings[i][1]) {
      case 0:
        if(this.raceGrades[group][i] <= 2) {
          complete = false;
        }
        break;
      case 1:
        if(this.raceGrades[group][i] != 5) {
          complete = false;
        }
        break;
      case 2:
      case 3:
      case 4:
        if(this.raceGrades[group][i] < 2) {
          complete = false;
        }
      }
    }

    if(complete) {
      new StringBuffer().append("\u89e3\u9501\u5feb\u901f\u7ade\u8d5b\u8d5b\u9053\uff1a ").append(this.unlockedCharacter).toString();
      switch(group) {
      case 0:
        if(this.openTracks[1] == 0) {
          this.openTracks[1] = 1;
          this.unlockedTrack = 1;
          this.trackUnlockStep = 0;
        }
        break;
      case 1:
        if(this.openTracks[2] == 0) {
          this.openTracks[2] = 1;
          this.unlockedTrack = 2;
          this.trackUnlockStep = 0;
        }
        break;
      case 2:
        if(this.openTracks[3] == 0) {
          this.openTracks[3] = 1;
          this.unlockedTrack = 3;
          this.trackUnlockStep = 0;
        }
        break;
      case 3:
        // Group 3 opens both entries 4 and 5, and unlockedTrack follows group + 1.
        if(this.openTracks[4] == 0) {
          this.openTracks[4] = 1;
          this.openTracks[5] = 1;
          this.unlockedTrack = 4;
          this.trackUnlockStep = 0;
        }
      }

      new StringBuffer().append("\u89e3\u9501\u5feb\u901f\u7ade\u8d5b\u5730\u56fe\uff1a ").append(this.unlockedTrack).toString();
    }

  }

  // Returns 1 when every entry of the group has reached grade 5, else 0.
  private byte isLevelComplete(int group) {
    boolean complete = true;

    // Unlike updateLevel's loop this does not stop at the first miss, but the result is the same.
    for(int i = 0; i < this.raceGrades[group].length; ++i) {
      if(this.raceGrades[group][i] != 5) {
        complete = false;
      }
    }

    return (byte)(complete?1:0);
  }

  private Image getImage(int index) {
    // Decodes the bytes again on every call. imageData starts as null, so it must be filled before
    // this is called or indexing throws NullPointerException.
    return ResourceLoader.imageFromBytes(this.imageData[index]);
  }
}
