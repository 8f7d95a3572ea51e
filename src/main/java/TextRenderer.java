/*
 * Holds the shared state behind the game's menus, text, images and save tables. A static
 * initializer sets the default menu strings, save tables and speed values. The constructor loads
 * the shared background and glyph charset, calls loadResources, and then snapshots the starting
 * save tables. Most images, strings and tables are static, so every instance reads and writes the
 * same copies. The backup arrays filled by initTables are separate copies, so later edits to the
 * live tables do not change them.
 */
import javax.microedition.lcdui.Image;

public final class TextRenderer {
	private static String[] menuItems;
	private static int stage;
	private String[] labels;
	private static short charSpacing;
	private String[] choices;
	/**
	 * Starts at -1, which is outside every array index, so it cannot address an entry until code
	 * assigns it.
	 */
	private byte selectedIndex = -1;
	byte[] flags = { 1, 1 };
	private boolean active;
	public static int pageIndex;
	public static int screenWidth;
	public static int carLane;
	private Image[] bannerImages;
	public long[] timers = new long[10];
	public static int state;
	private static int selectedIndex2;
	private static int selectedSubIndex;

	private static Image background;
	private static String glyphCharset;
	private static Image[] buttonImages;
	private static String iconCharset;
	private Image previewImage = null;
	private Image cursorIcon;
	private Image buttonImage2 = null;
	private Image backgroundImage;
	public Image animationImage;
	private Image bottomBarImage;
	private Image crashImage;
	private Image footerImage;
	private Image[] iconImages;
	private static short[] mapTileCodes;
	private static short[][] frameSprites;
	private static short[][] frameOrder;
	private static Image gridImage;
	private String[] buttonLabels = null;
	public int boardType = 0;
	public int currentIndex = 0;
	private static int bestScore;
	private int currentIndex2 = 0;
	private static int difficulty;
	short[] aniFrames = null;
	short[][] aniFrameSets = null;
	Image cursorImage = null;
	private short[] lanePositions = null;
	private short[][] laneLayouts = null;
	private Image iconImage = null;
	Image bgImage;
	short[] frameIndices = null;
	short[][] speedLayouts = null;
	short[][] frameRegions = null;
	Image overlayImage = null;
	int cash;
	int energyAmount;
	short bonusScore;
	private short[] progress = new short[4];
	private boolean gameOver = false;
	public static byte[] saveData;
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
	private byte[] carAvailable = { 1, 0, 0, 0 };
	/**
	 * The rows have lengths 4, 6, 8 and 12. Because the table is ragged, initTables sizes each
	 * backup row from its own source row.
	 */
	public byte[][] carPartCounts = { { 1, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	private byte[] purchaseCounts = { 1, 0, 0, 0, 0, 0 };
	public static long[] bestRecords;
	/**
	 * boardCells below uses the same 6 by 8 dimensions, with three bytes per cell.
	 */
	public byte[][] boardBytes = new byte[6][8];
	private byte[][][] boardCells = new byte[6][8][3];
	private boolean editing = false;
	/**
	 * These five backup fields stay null until initTables runs from the constructor. They then
	 * hold copies of saveData, carSaveData, stageTable, carAvailable and carPartCounts.
	 */
	private byte[] backupHeader = null;
	private byte[][] backupBlocks = null;
	private byte[][] backupRows = null;
	private byte[] backupRank = null;
	private byte[][] backupRankRows = null;
	public static String titleText;
	public static String cancelLabel;
	public static String aboutText;
	private static String backLabel;
	public static String settingsText;
	private static String continueText;
	public static String careerText;
	public static String backText;
	public static String nextText;
	private static String backLabel2;
	private static String loadText;
	public static String levelText;
	public static String cancelText2;
	private static String[] optionNames;
	private static String hint;
	public static String menuText;
	public static String buttonText;
	public static String[][] levelNames;
	private static String pageText;
	private static String helpContent;
	private static String creditText;
	private static String labelZ;
	private static String labelA;
	private static String labelB;
	private static String labelC;
	private static String labelD;
	private static String labelE;
	private static String cancelText;
	private static String labelG;
	private static String labelH;
	private static String onText;
	private static String offText;
	private static String errorText;
	public static String levelNames2;
	public static String footerHint;
	private static String distanceLabel;
	private static String labelM;
	public static String tipText;
	public static String warningText;
	private static String firstStatName;
	private static String labelO;
	private static String headerText;
	private static String footerText;
	private static String labelR;
	private static String labelS;
	private static String labelT;
	private static String fourthStatUnit;
	public static String[] soundNames;
	public static String[] imageNames;
	public static String[] fileNames;
	public static String[] stageTitles;
	private String[][] colorNames;
	private int[][] colorValues;
	private String[] nameList = null;
	private String[] choiceLabelsA = null;
	private String[] choiceLabelsB = null;
	private String[] levelList = null;
	private String[] extraLabels = null;
	private static Image cursorImage2;
	private String carName;
	private String carSuffix;
	private String hintTextX;
	private String hintTextY;
	private static short[] menuRegionCoords;
	private static short[][] menuRegionRects;
	private static Image hitImage;
	private static short[] iconCoords;
	private static short[][] iconRects;
	private static short[][] gameProgress;
	private static Image itemImage;
	static short[] angles;
	static short[][] angleLayouts;
	static Image badgeSheet;
	private static short[] enemyCodes;
	private static short[][] enemyRows;
	private static Image enemyImage;
	private short[] effectCodes;
	private short[][] effectRows;
	private short[][] depthLayouts;
	private Image spriteSheet;
	Image buttonImage;
	private int alpha;
	private int frameStep;
	private String[][] descriptions = null;
	/**
	 * Holds each of the values 0 to 4 exactly once, matching the five entries of modeNames.
	 */
	private byte[] modeOrder = { 0, 2, 1, 3, 4 };
	private String[] eventNames = null;
	private String[] eventHints;
	private String eventTitle;
	private String eventSubtitle;
	private String doneText;
	private String eventNoteTwo;
	private String eventFooter;
	private String[] descriptions2;
	private String[] titles;
	private String[] notes;
	private byte[][] imageData = null;
	private byte[][][] indexCube = null;
	public int[][] carColors = { { 0, 115, 115, 64 }, { 78, 55, 109, 54 }, { 95, 183, 103, 53 },
			{ 78, 55, 105, 54 }, { 88, 51, 113, 61 }, { 78, 55, 104, 52 } };
	private static short[] bonusCodes;
	private static short[][] bonusRows;
	private static Image bonusImage;
	private static Image bonusOverlay;
	private short[] animSlots;
	private short[][] animFrames2;
	private short[][] animSequences;
	private Image animSheet;
	/**
	 * The last two rows are empty arrays rather than null, so reading their length gives 0 without
	 * a null check.
	 */
	private byte[][] optionIcons = { { 5, 6, 7, 8, 9 }, { 9, 8, 5, 10, 12, 11 }, { 7, 11, 5, 12, 9, 8 },
			{ 13, 14, 16, 15, 7 }, new byte[0], new byte[0] };
	public byte[] cellState;
	static byte codeIndex;
	static byte[] buffer;
	static String[] codeNames;
	private static int[] cheatKeys;
	private static int cheatKeyIndex;
	private byte cursor = 0;
	private String[] labelList = null;
	private boolean animating = false;
	private boolean isReady = false;
	private boolean dragging = false;
	private byte cursorSpeed = 1;
	private int elapsed = 0;
	private boolean animationStopped = false;
	private String pendingMessage;
	private byte[] keyHeld = new byte[4];
	private byte[] animFrames;
	private byte animStep = 0;
	private int dateTimeout = 0;
	private int animX;
	private int animY;
	private String[] levelLabels;
	private int barIndexUnused = 9;
	private int[] cellLevelsUnused = { 55, 215 };
	private int[][] cellLevelsRows = new int[10][5];
	private int[][] cellGridUnused = new int[15][8];
	private int alphaUnused = 2447485;
	private int fillUnused = 12041666;
	String[] itemDescriptions = null;
	private int headerUnused = 0;
	private int footerUnused = 0;
	private String[] buttonNames = null;
	String[] cellCodes = null;
	private byte[] animOffsets = new byte[6];
	private byte[] animPhases = new byte[6];
	private byte pressState = 0;
	short[] cellCodes2;
	private short[] cellLevels;
	private static int animGroup;
	private static int animFrame;
	private static int countC;
	private static int countD;
	private static int centerRow;
	private static int centerCol;
	private static int countG;
	private boolean busy = false;
	private int slideOffset = 0;
	private byte slideSpeed = 0;
	private byte gearIndex = 0;
	private boolean confirmPending = false;
	String[][] carDetails = null;
	private static int columnCount;
	private static int hoverCol;
	public static int charWidth;
	public static int baseSpeed;
	private static int glyphColumns;
	private static int glyphRegionColumns;
	public static int initialSpeed;
	private static int cachedSpeed;
	private String[] modeNames = { "NORMAL", "TIME", "COLLECT", "AVOID", "CRASH" };
	private String[] wrappedLines = null;
	private static int scrollIndex;
	private static int tickB;
	private byte phase = 0;
	private byte currentRace = -1;
	byte moveDir = -1;
	byte turnDir = -1;
	byte jumpDir = -1;
	byte carUnlockStep = -1;
	byte boostLevel = 0;
	byte slideDir = -1;
	byte brakeLevel = 0;

	static {
		MainCanvas.instance.getHeight();
		menuItems = new String[] { "\u5feb\u901f\u7ade\u8d5b", "\u6781\u901f\u751f\u6daf", "GDYX", "\u8bbe\u7f6e",
				"\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa" };
		stage = 0;
		charSpacing = 8;
		background = null;
		glyphCharset = null;
		buttonImages = null;
		iconCharset = null;
		difficulty = 3;
		// Default save header of fifteen bytes. initTables passes it to writeInt with the value
		// 50000 and offset 8 before copying it into backupHeader.
		saveData = new byte[] { 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Four rows of five bytes whose first byte runs 0 to 3. initTables uses row 0's length for
		// every backup row.
		carSaveData = new byte[][] { { 0, 0, 1, 0, 0 }, { 1, 0, 1, 0, 0 }, { 2, 0, 1, 0, 0 }, { 3, 0, 1, 0, 0 } };
		bestRecords = new long[6];
		levelNames = new String[11][2];
		pageText = "\u6b7b\u4ea1\u98de\u8f66II-\u66b4\u529b\u72c2\u98d9\n#Ver#\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709\uff0c\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\u3002\u793a\u4f8b\u5de5\u4f5c\u5ba4\u662f\u793a\u4f8b\u516c\u53f8\u65d7\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\u3002\n\u793a\u4f8b\u516c\u53f8\n(Nasdaq:XMPL)\n\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5G\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546\u3002\nwww.company.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n010-00000000\nservice@company.example";
		cursorImage2 = null;
		buffer = new byte[10];
		codeNames = new String[] { "999", "770", "771", "772", "773", "774", "775", "776", "110", "113", "117", "911",
				"912", "913", "917", "" };
		cheatKeys = new int[] { 2048, 8192, 131072, 524288, 2097152 };
		cheatKeyIndex = 0;
		animGroup = 0;
		animFrame = 0;
		countC = 0;
		countD = 0;
		centerRow = 0;
		centerCol = 0;
		countG = 0;
		columnCount = 0;
		hoverCol = 270;
		charWidth = 12;
		baseSpeed = 7;
		glyphColumns = 50;
		glyphRegionColumns = 9;
		// Chained assignment runs right to left, so initialSpeed and then cachedSpeed both take
		// charWidth's value of 12. This line must come after the charWidth assignment above, or
		// both would stay 0.
		cachedSpeed = initialSpeed = charWidth;
	}

	/**
	 * The static resources are loaded only while they are still null, so later instances reuse the
	 * first successful load. Any exception from loading or decoding is printed and swallowed.
	 * initTables and setDelay(101) still run afterwards, and a static left null is retried by the
	 * next construction.
	 */
	TextRenderer() {
		try {
			if (background == null) {
				background = ResourceLoader.loadImage(268517182);
			}
			if (glyphCharset == null) {
				// The loaded bytes are decoded as UTF-8. If loading the background above threw,
				// this step is skipped and glyphCharset stays null for a later instance to retry.
				glyphCharset = new String(ResourceLoader.loadBytes(268526562), "UTF-8");
			}
			// Runs only after both statics were loaded or already present. If either earlier step
			// throws, this call is skipped for this instance.
			loadResources();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Placed outside the try, so the save tables are backed up even when resource loading
		// failed.
		this.initTables();
		this.setDelay(101);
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

		backupRank = new byte[carAvailable.length];
		System.arraycopy(carAvailable, 0, backupRank, 0, backupRank.length);
		// Only the outer array is allocated here. Each inner row is sized from its own source row
		// in the loop, for example row 0 gets 4 bytes and row 3 gets 12.
		backupRankRows = new byte[carPartCounts.length][];

		for (int i = 0; i < carPartCounts.length; i++) {
			backupRankRows[i] = new byte[carPartCounts[i].length];
			System.arraycopy(carPartCounts[i], 0, backupRankRows[i], 0, backupRankRows[i].length);
		}

	}

}
