/*
 * Restores saved race progress from the record store named "race" and then loads every string,
 * image and sprite table the renderer draws with. The record is one flat byte array holding
 * several arrays back to back. It is unpacked only when its length equals the sum of those arrays'
 * sizes. Cash, energy, bonus score and per-car progress are then read from fixed offsets in the
 * saved blocks. String setup runs once per process, guarded by titleText, and font loading once,
 * guarded by buttonImages. Resource loading ends with ResourceLoader.clearCache. restoreBackup
 * rebuilds the same derived state from backup arrays. The static arrays saveData, carSaveData,
 * bestRecords and detailTexts must already be allocated before loadSaveData runs.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class TextRenderer {
    private static String[] stringTable;
    private static int counter;
    byte[] settings = {1, 1};
    private boolean active;
    private Image[] bannerImages;
    public static int state;
    private static Image logoImage;
    private static Image[] buttonImages;
    private static String iconCharset;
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
    private String[] resultLabels = null;
    private static int buttonLabelCount;
    private int currentIndex2 = 0;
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
    /**
     * One short per car, taken from offset 3 of the matching carSaveData row; carSaveData needs at
     * least as many rows as this array has entries.
     */
    private short[] progress = new short[4];
    private boolean gameOver = false;
    /**
     * Header block of the save. loadSaveData and restoreBackup read energy as an int at offset 4,
     * cash as an int at 8 and the bonus score as a short at 12; restoreBackup also copies byte 2
     * into currentIndex2.
     */
    public static byte[] saveData;
    /**
     * Treated as rectangular: its saved size is computed as row count times the length of row 0,
     * so all rows must be the same length.
     */
    public static byte[][] carSaveData;
    private static Image[] characterImages;
    private Image helpImage;
    private byte[] carAvailable = {1, 0, 0, 0};
    /**
     * Jagged rows of 4, 6, 8 and 12 bytes, so this block takes 30 bytes in the record; its size is
     * summed row by row rather than multiplied.
     */
    public byte[][] carPartCounts = {{1, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    private byte[] purchaseCounts = {1, 0, 0, 0, 0, 0};
    /**
     * Each entry takes 8 bytes in the record; restoreBackup replaces the array with six zeroed
     * entries.
     */
    public static long[] bestRecords;
    /**
     * 6 by 8, so 48 bytes in the record, read row by row.
     */
    public byte[][] boardBytes = new byte[6][8];
    /**
     * 6 by 8 by 3, so 144 bytes in the record, read in 48 chunks of 3.
     */
    private byte[][][] boardCells = new byte[6][8][3];
    /**
     * Sources for restoreBackup; each must be non-null and at least as long as the live array or
     * row it is copied into.
     */
    private byte[] backupHeader = null;
    private byte[][] backupBlocks = null;
    private byte[][] backupRows = null;
    private byte[] backupRank = null;
    private byte[][] backupRankRows = null;
    public static String titleText;
    public static String buttonText;
    public static String cancelLabel;
    private static String backLabel;
    public static String settingsText;
    private static String continueText;
    public static String careerText;
    public static String backText;
    public static String nextText;
    private static String nameText;
    private static String heightText;
    public static String promptText;
    public static String noticeText;
    private static String[] optionNames;
    private static String playText;
    public static String cancelText2;
    public static String menuText;
    public static String[][] detailTexts;
    private static String aboutText;
    private static String introText;
    private static String resumeText;
    private static String restartText;
    private static String levelText;
    private static String soundText;
    private static String helpText;
    private static String quitText;
    private static String confirmText;
    private static String cancelText;
    private static String yesText;
    private static String noText;
    private static String onText;
    private static String offText;
    private static String errorText;
    public static String footerText2;
    public static String footerHint;
    private static String distanceLabel;
    private static String timeLabel;
    public static String tipText;
    public static String warningText;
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
    private String[] buttonLabels = null;
    private String[] pauseMenuLabels = null;
    private String[] workshopMenuLabels = null;
    private String[] choiceLabels = null;
    private static Image cursorImage2;
    private String carName;
    private String carSuffix;
    private String hintTitle;
    private String hintBody;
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
    private String[][] stageInfo = null;
    private String[] stageNames = null;
    private String[] rankNames;
    private String shopTitle;
    private String shopText;
    private String purchaseText;
    private String purchaseFailText;
    private String shopHint;
    private String[] partNames;
    private String[] partDescriptions;
    private String[] levelNames;
    /**
     * Six raw resources kept as undecoded bytes.
     */
    private byte[][] imageData = null;
    /**
     * Five groups holding 4, 5, 5, 4 and 0 raw resources; the last group is empty, so loops over
     * it do nothing.
     */
    private byte[][][] indexCube = null;
    private static short[] bonusCodes;
    private static short[][] bonusRows;
    private static Image bonusImage;
    private static Image bonusOverlay;
    private short[] animSlots;
    private short[][] animFrames;
    private short[][] animSequences;
    private Image animSheet;
    private String[] confirmOptions;
    String[] carTitles = null;
    private String[] difficultyNames = null;
    String[] trackNames = null;
    short[] cellCodes;
    private short[] cellLevels;
    String[][] modeDescriptions = null;
    /**
     * Set to 3 by initStrings alongside the two-entry optionNames array.
     */
    private static int optionIndex;

    public final void loadSaveData() {
        TextRenderer instance = this;
        final byte[] rmsData;
        // With no record, saved state keeps its initial values and only the string and resource
        // loading below runs.
        if ((rmsData = RecordReader.readRecord("race")) == null) {
            // 继续执行
        } else {
            instance.gameOver = true;
            new StringBuffer().append("isLoadRmsOk = ").append(instance.gameOver).toString();
            int saveDataLen = saveData.length;
            int carSaveDataLen = carSaveData.length * carSaveData[0].length;
            int stageTableLen = instance.stageTable.length * instance.stageTable[0].length;
            int carAvailableLen = instance.carAvailable.length;
            // rows of carPartCounts have different lengths
            int carPropertiesLen = 0;
            for (int i = 0; i < instance.carPartCounts.length; i++) {
                carPropertiesLen += instance.carPartCounts[i].length;
            }
            int boardBytesLen = instance.boardBytes.length * instance.boardBytes[0].length;
            int boardCellsLen = instance.boardCells.length * instance.boardCells[0].length * instance.boardCells[0][0].length;
            int purchaseCountsLen = instance.purchaseCounts.length;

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
                // Record order is saveData, carSaveData, stageTable, carAvailable, carPartCounts,
                // boardBytes, bestRecords, boardCells, purchaseCounts. Each offset is advanced by
                // the previous block's size inside the call argument, so every block starts right
                // after the one before.
                int offset = 0;
                System.arraycopy(rmsData, offset, saveData, 0, saveDataLen);
                unflattenInto(rmsData, carSaveData, offset += saveDataLen);
                
                unflattenInto(rmsData, instance.stageTable, offset += carSaveDataLen);
                
                System.arraycopy(rmsData, offset += stageTableLen, instance.carAvailable, 0, carAvailableLen);
                
                unflattenInto(rmsData, instance.carPartCounts, offset += carAvailableLen);
                // Advanced separately because the board loop below moves offset itself, one row at
                // a time.
                offset += carPropertiesLen;

                for (int i = 0; i < instance.boardBytes.length; i++) {
                    System.arraycopy(rmsData, offset, instance.boardBytes[i], 0, instance.boardBytes[i].length);
                    offset += instance.boardBytes[i].length;
                }
                
                // each record is stored as 8 big-endian bytes
                for (int j = 0; j < bestRecords.length; j++) {
                    // Bytes are masked with 0xFFL before shifting, so a negative byte does not
                    // sign-extend into the higher bits. Example: seven zero bytes followed by 0x01
                    // give 1; bytes 00 00 00 00 00 00 01 00 give 256.
                    bestRecords[j] = ((rmsData[offset] & 0xFFL) << 56) | ((rmsData[offset + 1] & 0xFFL) << 48) | ((rmsData[offset + 2] & 0xFFL) << 40) | ((rmsData[offset + 3] & 0xFFL) << 32) | ((rmsData[offset + 4] & 0xFFL) << 24) | ((rmsData[offset + 5] & 0xFFL) << 16) | ((rmsData[offset + 6] & 0xFFL) << 8) | (rmsData[offset + 7] & 0xFFL);
                    offset += 8;
                }
                for (int k = 0; k < instance.boardCells.length; k++) {
                    for (int d = 0; d < instance.boardCells[k].length; d++) {
                        System.arraycopy(rmsData, offset, instance.boardCells[k][d], 0, instance.boardCells[k][d].length);
                        offset += instance.boardCells[k][d].length;
                    }
                }
                
                // purchaseCounts is the last block, so offset plus its length equals
                // rmsData.length whenever the size check passed.
                System.arraycopy(rmsData, offset, instance.purchaseCounts, 0, purchaseCountsLen);
                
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
        gameProgress = SpriteRenderer.decodeRows(ResourceLoader.readResource(536889765));
        itemImage = ResourceLoader.loadImageById(536890200);
                
        angles = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536943835));
        angleLayouts = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536943868));
        badgeSheet = ResourceLoader.loadImageById(536943907);
        
        bonusCodes = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536945108));
        bonusRows = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536945200));
        SpriteRenderer.decodeRows(ResourceLoader.readResource(536945189));
        bonusImage = ResourceLoader.loadImageById(536945303);
        bonusOverlay = ResourceLoader.loadImageById(536950112);
        
        instance.animSlots = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536950348));
        instance.animFrames = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536950537));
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
        if (instance.cellCodes == null) {
            instance.cellCodes = new short[4];
        }
        if (instance.cellLevels == null) {
            instance.cellLevels = new short[4];
        }
        
        enemyCodes = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536955389));
        enemyRows = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536955418));
        SpriteRenderer.decodeRows(ResourceLoader.readResource(536955452));
        enemyImage = ResourceLoader.loadImageById(536955461);
        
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

        instance.buttonImage = ResourceLoader.loadImageById(537006343);
        instance.backgroundImage = ResourceLoader.loadImageById(536979579);
        instance.buttonImage2 = ResourceLoader.loadImageById(537006445);
        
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
        System.arraycopy(backupRank, 0, carAvailable, 0, carAvailable.length);
        for (int k = 0; k < carPartCounts.length; k++) {
            System.arraycopy(backupRankRows[k], 0, carPartCounts[k], 0, carPartCounts[k].length);
        }
        // New arrays are allocated rather than cleared, so any other reference to the old arrays
        // keeps their old contents.
        boardBytes = new byte[6][8];
        boardCells = new byte[6][8][3];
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
        purchaseCounts = new byte[6];
        // Only the first purchase slot starts at 1, matching the field's initial value.
        purchaseCounts[0] = 1;
        currentIndex2 = saveData[2];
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
                final String s2;
                TextRenderer.iconCharset = (s2 = new String(ResourceLoader.readResource(268541451), "UTF-8"));
                new StringBuffer().append("STR_MENU_FONT = ").append(s2).toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guarded by the static titleText, so the block runs once per process. Instance fields set
     * here, such as pauseMenuLabels or stageInfo, are filled only on the instance whose call ran
     * the block first.
     */
    private void initStrings() {
        if (titleText == null) {
            titleText = ResourceLoader.getString(0);
            buttonText = ResourceLoader.getString(1);
            cancelLabel = ResourceLoader.getString(2);
            backLabel = ResourceLoader.getString(3);
            settingsText = ResourceLoader.getString(4);
            continueText = ResourceLoader.getString(5);
            careerText = ResourceLoader.getString(7);
            backText = ResourceLoader.getString(8);
            nextText = ResourceLoader.getString(9);
            playText = ResourceLoader.getString(41);
            cancelText2 = ResourceLoader.getString(19);
            menuText = ResourceLoader.getString(20);
            // Each detailTexts row takes two consecutive ids: row 0 gets 193 and 194, row 1 gets
            // 195 and 196. Rows must already exist with at least two slots.
            for (int i = 0; i < detailTexts.length; i++) {
                detailTexts[i][0] = ResourceLoader.getString(193 + (i << 1));
                detailTexts[i][1] = ResourceLoader.getString(194 + (i << 1));
            }
            String appProperty = ((MIDlet) Game.app).getAppProperty("MIDlet-Version");
            new StringBuffer().append("verion = ").append(appProperty).toString();
            int indexOf;
            // replace the "#Ver#" placeholder with the installed version
            if (appProperty != null && appProperty.length() > 0 && (indexOf = aboutText.indexOf("#Ver#")) != -1) {
                aboutText = new StringBuffer().append(aboutText.substring(0, indexOf)).append("Version:").append(appProperty)
                        .append(aboutText.substring(indexOf + 5)).toString();
            }
            choiceLabels = new String[4];
            fillStrings(choiceLabels, 174);
            introText = ResourceLoader.getString(21);
            resumeText = ResourceLoader.getString(22);
            nameText = ResourceLoader.getString(40);
            restartText = ResourceLoader.getString(23);
            levelText = ResourceLoader.getString(24);
            soundText = ResourceLoader.getString(27);
            helpText = ResourceLoader.getString(28);
            quitText = ResourceLoader.getString(29);
            confirmText = ResourceLoader.getString(30);
            cancelText = ResourceLoader.getString(32);
            yesText = ResourceLoader.getString(33);
            noText = ResourceLoader.getString(34);
            onText = ResourceLoader.getString(35);
            offText = ResourceLoader.getString(36);
            errorText = ResourceLoader.getString(6);
            heightText = ResourceLoader.getString(14);
            promptText = ResourceLoader.getString(16);
            noticeText = ResourceLoader.getString(192);
            // Both menus share the same string references; the workshop menu adds a literal label
            // at position 2, so its later entries sit one slot further on.
            String[] menuItems = {resumeText, restartText, soundText, helpText, quitText};
            String[] workshopMenuItems = {resumeText, restartText, "\u8fd4\u56de\u5de5\u4f5c\u5ba4", soundText, helpText, quitText};
            pauseMenuLabels = menuItems;
            workshopMenuLabels = workshopMenuItems;
            stageInfo = new String[5][];
            // Five rows of two strings: ids 72 to 76 in column 0 and 77 to 81 in column 1.
            for (int i = 0; i < stageInfo.length; i++) {
                stageInfo[i] = new String[2];
                stageInfo[i][0] = ResourceLoader.getString(i + 72);
                stageInfo[i][1] = ResourceLoader.getString(i + 77);
            }
            optionNames = new String[2];
            optionNames[0] = yesText;
            optionNames[1] = noText;
            optionIndex = 3;
            modeDescriptions = new String[4][];
            // Four rows of three strings, with ids 56 to 59, 64 to 67 and 68 to 71 by column.
            for (int i = 0; i < modeDescriptions.length; i++) {
                modeDescriptions[i] = new String[3];
                modeDescriptions[i][0] = ResourceLoader.getString(i + 56);
                modeDescriptions[i][1] = ResourceLoader.getString(i + 64);
                modeDescriptions[i][2] = ResourceLoader.getString(i + 68);
            }
            levelNames = new String[4];
            fillStrings(levelNames, 60);
            resultLabels = new String[4];
            fillStrings(resultLabels, 93);
            distanceLabel = ResourceLoader.getString(97);
            timeLabel = ResourceLoader.getString(98);
            difficultyNames = new String[5];
            fillStrings(difficultyNames, 82);
            trackNames = new String[6];
            fillStrings(trackNames, 87);
            tipText = ResourceLoader.getString(100);
            warningText = ResourceLoader.getString(101);
            carTitles = new String[6];
            fillStrings(carTitles, 102);
            firstStatName = ResourceLoader.getString(108);
            secondStatName = ResourceLoader.getString(109);
            thirdStatName = ResourceLoader.getString(110);
            fourthStatName = ResourceLoader.getString(111);
            firstStatUnit = ResourceLoader.getString(113);
            secondStatUnit = ResourceLoader.getString(114);
            thirdStatUnit = ResourceLoader.getString(115);
            fourthStatUnit = ResourceLoader.getString(116);
            buttonLabels = new String[8];
            fillStrings(buttonLabels, 130);
            // Equals 8, the size allocated just above.
            buttonLabelCount = buttonLabels.length;
            carName = ResourceLoader.getString(121);
            carSuffix = ResourceLoader.getString(122);
            hintTitle = ResourceLoader.getString(118);
            hintBody = ResourceLoader.getString(119);
            if (colorNames == null) {
                colorNames = new String[7][4];
            }
            if (colorValues == null) {
                colorValues = new int[7][4];
            }
            // Column 0 of every row gets string 138 and value 0. The remaining columns start from
            // base id 139 + 3i, so 139 for row 0 and 157 for row 6, and take their values from
            // ColorTable. ColorTable.keys[i] may have at most three entries, and
            // ColorTable.values[i] at least as many.
            for (int i = 0; i < colorNames.length; i++) {
                colorNames[i][0] = ResourceLoader.getString(138);
                colorValues[i][0] = 0;
                fillStringsRange(colorNames[i], 139 + i * 3, 1);
                for (int j = 0; j < ColorTable.keys[i].length; j++) {
                    colorValues[i][j + 1] = ColorTable.values[i][j];
                }
            }
            if (confirmOptions == null) {
                confirmOptions = new String[4];
            }
            // Reuses strings already loaded above, so this step must stay after buttonLabels is
            // filled.
            confirmOptions[0] = backText;
            confirmOptions[1] = buttonLabels[2];
            confirmOptions[2] = nextText;
            confirmOptions[3] = ResourceLoader.getString(10);
            if (rankNames == null) {
                rankNames = new String[3];
            }
            fillStrings(rankNames, 160);
            shopTitle = ResourceLoader.getString(11);
            shopText = ResourceLoader.getString(12);
            purchaseText = ResourceLoader.getString(163);
            purchaseFailText = ResourceLoader.getString(164);
            shopHint = ResourceLoader.getString(173);
            if (partNames == null) {
                partNames = new String[4];
            }
            fillStrings(partNames, 165);
            if (partDescriptions == null) {
                partDescriptions = new String[4];
            }
            fillStrings(partDescriptions, 169);
            footerText2 = ResourceLoader.getString(178);
            footerHint = ResourceLoader.getString(179);
            stageNames = new String[6];
            fillStrings(stageNames, 48);
            // These public static arrays are allocated and filled in one step.
            fillStrings(soundNames = new String[3], 230);
            fillStrings(imageNames = new String[6], 233);
            fillStrings(fileNames = new String[3], 239);
            fillStrings(stageTitles = new String[2], 242);
            // Also fills text owned by MessageBox and Hud, so those classes get their strings only
            // once this block has run.
            MessageBox.titleText = ResourceLoader.getString(247);
            MessageBox.bodyText = ResourceLoader.getString(248);
            fillStrings(Hud.labels = new String[2], 249);
        }
    }

}
