/*
 * Runs one frame of menu input. The static state value picks which screen's key handling runs.
 * Each handler moves the shared cursors, calls setScreen to change screens, and writes progress
 * into saveData or carSaveData before calling save. selectedIndex2 and selectedSubIndex are one
 * pair of cursors shared by every screen, so each transition sets them to the row and column the
 * next screen expects. Two overlays take priority: an open choice dialog (active) moves its own
 * selection first, and a shown message (animationStopped) replaces all screen handling until it is
 * dismissed. Loading advances one step per frame in state 120 and then restores a stored screen
 * and cursor.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Per-frame input update for the menu screens: it reads the key state and moves the selection,
// opens and closes screens, and saves or clears stored records.
public final class TextRenderer {
    private static String[] menuItems;
    private static int stage;
    private static short charSpacing;

    private String[] labels;
    private String[] choices;
    /**
     * -1 means no dialog choice is highlighted yet. The dialog block moves it to 0 on the first
     * forward press or to the last choice on the first backward press. State 207 buys only when it
     * equals 1.
     */
    private byte selectedIndex = -1;
    /**
     * Option toggles edited in state 107 and indexed by selectedIndex2. Any nonzero entry is
     * treated as on, so a press stores 0 into it, while a 0 entry gets 1.
     */
    byte[] flags = { 1, 1 };
    private boolean active;
    /**
     * The screen entered when loading in state 120 finishes.
     */
    public static int pageIndex;
    /**
     * Copied into selectedIndex2 when loading in state 120 finishes.
     */
    public static int screenWidth;
    /**
     * Copied into selectedSubIndex when loading in state 120 finishes.
     */
    public static int carLane;

    private Image[] bannerImages;
    /**
     * Current screen id that updateInput switches on. Handlers move between ids by calling
     * setScreen, and state 202 rereads it right after a possible setScreen(207).
     */
    public static int state;
    /**
     * Main row cursor shared by every screen. Each transition resets it because its valid range
     * differs per screen: 0..5 in 102, 0..1 in 200, 0..3 in 204, and so on.
     */
    private static int selectedIndex2;
    /**
     * Column or sub-option cursor, paired with selectedIndex2. It is reset on most screen entries.
     */
    private static int selectedSubIndex;
    private static Image background;
    private static String glyphCharset;
    private static Image[] buttonImages;
    private Image previewImage = null;
    public Image animationImage;
    private Image footerImage;

    public int boardType = 0;
    public int currentIndex = 0;
    private int currentIndex2 = 0;

    /**
     * Number of rows reachable in state 205; selectedIndex2 is clamped to 0..difficulty-1 there.
     */
    private static int difficulty;

    short[] aniFrames = null;
    short[][] aniFrameSets = null;
    Image bgImage;
    short[] frameIndices = null;

    /**
     * Cash in whole units. Prices in state 207 are counted in units of 10000, so a cost of 3 needs
     * cash of at least 30000 and removes exactly 30000. After a purchase it is written into
     * saveData at byte offset 8.
     */
    int cash;
    /**
     * Pool drained into progress while the confirm key is held in state 302. It never goes below 0
     * after a step and is stored as a short at saveData offset 12.
     */
    short bonusScore;

    /**
     * Per-index amount filled in state 302 and stored as a short at offset 3 of
     * carSaveData[index]. Reaching the table target starts the animating phase.
     */
    private short[] progress = new short[4];
    /**
     * Chooses what main-menu entry 1 does: true leads to the continue or reset screen 200, false
     * to the fresh selection list 201.
     */
    private boolean gameOver = false;
    /**
     * Persisted bytes with fixed offsets used here: [0] the choice made in 201, [1] the value
     * passed to unlockByScore, [2] the current car index, [3] the cursor claimed in 301, 8 for
     * cash and 12 for bonusScore.
     */
    public static byte[] saveData;

    /**
     * Per-entry save rows. Index 1 is set to 2 when claimed in state 301, index 2 is read as a
     * level 0..3 in state 302, and offset 3 receives progress.
     */
    public static byte[][] carSaveData;

    private static Image[] characterImages;

    private int[] availableCharacters;

    /**
     * Per-board availability checked in state 204; only entries greater than 0 can be opened, so
     * initially only board 0 can be.
     */
    private byte[] carAvailable = { 1, 0, 0, 0 };

    /**
     * Template counts per board type, with rows of 4, 6, 8 and 12 cells. Entering 208 copies the
     * chosen row into cellState, and 208 opens an item only when its count here is positive.
     */
    public byte[][] carPartCounts = {
            { 1, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
    };

    /**
     * Per-car bytes. Entry [car][0] is used as the starting sub-option when entering states 206
     * and 207.
     */
    public byte[][] boardBytes = new byte[6][8];
    private boolean editing = false;

    public static String titleText;
    public static String cancelLabel;
    private static String backLabel;
    private static String continueText;
    private static String loadText;

    private static String[] optionNames;
    private static String hint;
    public static String[][] levelNames;

    private int[][] colorValues;

    private String carName;
    private String carSuffix;
    private String hintTextX;
    private String hintTextY;

    private short[][] depthLayouts;
    Image buttonImage;

    private int alpha;
    private int frameStep;

    private String[][] descriptions = null;
    private byte[][] imageData = null;

    /**
     * Only the row count is read here: it bounds how far the slide in state 207 can move, with
     * rows 0..5.
     */
    public int[][] carColors = { { 0, 115, 115, 64 }, { 78, 55, 109, 54 }, { 95, 183, 103, 53 },
            { 78, 55, 105, 54 }, { 88, 51, 113, 61 }, { 78, 55, 104, 52 } };

    /**
     * Per-slot option lists whose lengths bound selectedSubIndex in state 103. The last two rows
     * are empty, which the wrap logic there clamps to 0.
     */
    private byte[][] optionIcons = {
            { 5, 6, 7, 8, 9 },
            { 9, 8, 5, 10, 12, 11 },
            { 7, 11, 5, 12, 9, 8 },
            { 13, 14, 16, 15, 7 },
            new byte[0],
            new byte[0]
    };

    /**
     * Working copy of the selected carPartCounts row, made fresh on each entry to 208 so changes
     * to it leave the template untouched.
     */
    public byte[] cellState;

    /**
     * Expected key sequence, compared one latched key at a time in state 101.
     */
    private static int[] cheatKeys;
    private static int cheatKeyIndex;

    /**
     * Index found by findItemIndex in state 301. It selects the character image and is written to
     * saveData[3] when claimed.
     */
    private byte cursor = 0;

    /**
     * Set when progress reaches its target in state 302. While set, every key in that screen is
     * ignored except release handling.
     */
    private boolean animating = false;
    /**
     * True between a confirm press that started a transfer in 302 and the key's release. Held
     * frames move points only while it is set.
     */
    private boolean dragging = false;

    /**
     * Points moved per held frame in state 302. The latched press sets it to 1, and each held
     * frame ends by setting it to 3.
     */
    private byte cursorSpeed = 1;

    /**
     * In state 207, holds the amount read from colorValues that cash must also cover before the
     * buy dialog opens.
     */
    private int elapsed = 0;
    /**
     * True while a message is shown. All screen handling is skipped until it is cleared.
     */
    private boolean animationStopped = false;
    private String pendingMessage;

    /**
     * Its length bounds selectedIndex2 in state 301, and it is searched by findItemIndex once the
     * timer expires.
     */
    private byte[] animFrames;
    /**
     * Phase of state 301: 0 choosing, 1 waiting on the timer, 2 found and sliding in, 3 nothing
     * found. Back from any nonzero phase returns to 0.
     */
    private byte animStep = 0;
    /**
     * Wait length for phase 1 of state 301, set to 2000 plus randomBelow(2000) and passed to
     * checkCooldown.
     */
    private int dateTimeout = 0;

    /**
     * Position of the character image sliding in during phase 2 of state 301. It starts at the
     * right screen edge.
     */
    private int animX;
    private int animY;

    /**
     * Reset to 9 together with a fresh barStates at every confirm press and held frame in state
     * 302.
     */
    private int barIndex = 9;
    private int[][] barStates = new int[10][5];

    String[] carNames = null;

    /**
     * Set to 19 and to buttonImage height plus 15 on each entry to state 208.
     */
    private int buttonX = 0;
    private int buttonY = 0;

    private byte[] animOffsets = new byte[6];
    private byte[] animPhases = new byte[6];

    private static int animGroup;
    private static int animFrame;
    private static int countC;
    private static int countD;
    /**
     * While nonzero, left and right presses in state 102 do not change the slot. A move sets it to
     * 4.
     */
    private static int centerRow;
    private static int centerCol;
    private static int countG;

    /**
     * While true, slides, sub-option changes and back are ignored in states 103 and 207.
     */
    private boolean busy = false;
    /**
     * Set by the first confirm of the reset entry in state 200. The second confirm then decides
     * between cancelling and deleting.
     */
    private boolean confirmPending = false;

    String[][] carDetails = null;

    /**
     * Set to 3 alongside every markPressTime call made for a carousel move.
     */
    private static int columnCount;

    private String[] wrappedLines = null;
    private static int scrollIndex;

    /**
     * Input in state 208 is handled only while this is 0. It is reset to 0 on entry from 204.
     */
    private byte phase = 0;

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

        String cheatSequenceString;

        // A shown message takes over input: no screen handler and no drawFps run. Key 4 clears the
        // message and labels. The confirm group (32, 2 or 32768) acts only in state 101 with entry
        // 5 selected, where it exits.
        if (this.animationStopped) {
            if (KeyState.isLatched(4)) {
                this.animationStopped = false;
                this.pendingMessage = null;
                this.labels = null;
            } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                switch (state) {
                    case 101:
                        if (selectedIndex2 == 5) {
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

                    cheatSequenceString = "cheatKeyIndex=" + cheatKeyIndex;

                    // Main menu cursor wraps over menuItems, and the confirm group then opens the
                    // entry under it.
                    if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                        selectedIndex2--;

                        if (selectedIndex2 < 0) {
                            selectedIndex2 = menuItems.length - 1;
                        }
                    } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                        selectedIndex2++;

                        if (selectedIndex2 > menuItems.length - 1) {
                            selectedIndex2 = 0;
                        }
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        switch (selectedIndex2) {
                            case 0:
                                // Slot messages are built before entering 102, whose handler
                                // scrolls them every frame.
                                this.buildSlotMessages();
                                this.setScreen(102);
                                break;

                            case 1:
                                // With saved progress, the continue/reset screen opens with option
                                // 0 highlighted and its hint wrapped by wrapText with 120 as the
                                // second argument. Otherwise the four carDetails texts are listed
                                // for a fresh choice.
                                if (this.gameOver) {
                                    this.setScreen(200);
                                    selectedIndex2 = 0;
                                    this.confirmPending = false;
                                    this.wrappedLines = this.wrapText(hint, 120);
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
                                // A fixed string is stored in GameEngine.saveName before exiting.
                                // State 401 does the same on confirm and stores null on back.
                                GameEngine.saveName = "http://games.example";
                                GameEngine.exitGame();
                                break;

                            case 3:
                                this.setScreen(107);
                                break;

                            case 4: {
                                this.setScreen(105);
                                // selectedIndex2 is still 4 at this point, so the first text shown
                                // is levelNames[4][1]. State 105 then moves through levelNames
                                // with the same cursor.
                                this.setWrappedText(levelNames[selectedIndex2][1]);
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
                            this.preloadImages(GameData.backgroundImages);
                            this.preloadImages(GameData.frameImages);
                            break;

                        case 5:
                            this.loadAssets();
                            break;
                    }

                    Game.progress++;

                    // After the last step, loading ends and the stored screen and cursor pair are
                    // restored from pageIndex, screenWidth and carLane.
                    if (Game.progress > Game.progressMax) {
                        Game.loading = false;
                        this.setScreen(pageIndex);

                        selectedIndex2 = screenWidth;
                        selectedSubIndex = carLane;
                    }

                    break;
                }

                case 102: {
                    // Six slots, 0..5, wrap in both directions. A new move starts only when
                    // centerRow is 0 and seeds the transition counters: left sets animGroup to 2,
                    // right sets countC to 3.
                    if ((KeyState.isLatched(64) || KeyState.isLatched(16384)) && centerRow == 0) {
                        if (centerRow == 0) {
                            selectedIndex2--;

                            if (selectedIndex2 < 0) {
                                selectedIndex2 = 5;
                            }

                            centerRow = 4;
                            centerCol = 0;
                            animFrame = 0;
                            countD = 0;
                            animGroup = 2;
                        }

                        // columnCount and the press time are refreshed on every such press, even
                        // when centerRow blocked the move.
                        columnCount = 3;
                        Game.gameScreen.markPressTime((byte) 1);
                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {

                        if (centerRow == 0) {
                            selectedIndex2++;

                            if (selectedIndex2 > 5) {
                                selectedIndex2 = 0;
                            }

                            centerRow = 4;
                            centerCol = 0;
                            countD = 0;
                            animFrame = 0;
                            countC = 3;
                        }

                        columnCount = 3;
                        Game.gameScreen.markPressTime((byte) 1);
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        // Only an open slot can be entered. It becomes GameData.gameMode, its
                        // preview image is decoded from imageData, and its stats are loaded before
                        // screen 103 draws.
                        if (this.isSlotOpen(selectedIndex2)) {
                            GameData.gameMode = selectedIndex2;

                            this.setScreen(103);

                            this.previewImage = ResourceLoader.imageFromBytes(this.imageData[selectedIndex2]);
                            selectedSubIndex = 0;

                            this.loadStats(selectedIndex2);
                        }
                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                    }

                    this.updateMessageScroll();
                    break;
                }

                case 103: {
                    // Left and right slide between banners without wrapping: startSlide(1) needs
                    // selectedIndex2 above 0 and startSlide(-1) needs it below the last banner.
                    // Neither starts while busy.
                    if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        if (selectedIndex2 > 0 && !this.busy) {
                            this.startSlide((byte) 1);
                        }

                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        if (selectedIndex2 < this.bannerImages.length - 1 && !this.busy) {
                            this.startSlide((byte) -1);
                        }

                    } else if ((KeyState.isLatched(8) || KeyState.isLatched(4096)) && !this.busy
                            && this.isFullyUnlocked(selectedIndex2)) {
                        // Sub-options change only for a fully unlocked slot and wrap within its
                        // optionIcons row. For an empty row, a backward step gives 0-1 = -1, which
                        // is clamped to 0, and a forward step gives 1 >= 0, which resets to 0.
                        selectedSubIndex--;

                        if (selectedSubIndex < 0) {
                            selectedSubIndex = this.optionIcons[selectedIndex2].length - 1;

                            if (selectedSubIndex < 0) {
                                selectedSubIndex = 0;
                            }
                        }

                        this.selectPart(selectedIndex2, selectedSubIndex);
                    } else if ((KeyState.isLatched(16) || KeyState.isLatched(262144)) && !this.busy
                            && this.isFullyUnlocked(selectedIndex2)) {
                        selectedSubIndex++;

                        if (selectedSubIndex >= this.optionIcons[selectedIndex2].length) {
                            selectedSubIndex = 0;
                        }

                        this.selectPart(selectedIndex2, selectedSubIndex);
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        // Unlocked slots act at once. The break skips updateSlide for this frame.
                        // A slot whose stageTable state is 1 only shows hintTextX, and other
                        // states do nothing.
                        if (this.isFullyUnlocked(selectedIndex2)) {
                            this.selectItem(0);
                            break;

                        } else if (this.stageTable[selectedIndex2][1] == 1) {
                            this.setMessage(this.hintTextX, backLabel);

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
                    // Level browser: the cursor wraps over levelNames and the wrapped description
                    // is rebuilt after every move.
                    if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        selectedIndex2--;

                        if (selectedIndex2 < 0) {
                            selectedIndex2 = levelNames.length - 1;
                        }

                        this.setWrappedText(levelNames[selectedIndex2][1]);

                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        selectedIndex2++;

                        if (selectedIndex2 > levelNames.length - 1) {
                            selectedIndex2 = 0;
                        }

                        this.setWrappedText(levelNames[selectedIndex2][1]);
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {

                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                        // menuItems.length - 3 returns to the entry that opened this screen; with
                        // seven entries (0..6) that is entry 4. States 106, 107 and 400 use -2, -4
                        // and -1 the same way.
                        selectedIndex2 = menuItems.length - 3;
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
                        selectedIndex2 = menuItems.length - 2;
                        this.wrappedLines = null;
                    }

                    break;
                }

                case 107: {
                    // Options list: 8/4096 and 16/262144 wrap over optionNames, and either left or
                    // right key flips the selected flag through setOptionValue.
                    if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                        selectedIndex2--;

                        if (selectedIndex2 < 0) {
                            selectedIndex2 = optionNames.length - 1;
                        }
                    } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                        selectedIndex2++;

                        if (selectedIndex2 > optionNames.length - 1) {
                            selectedIndex2 = 0;
                        }
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)
                            || KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        if (this.flags[selectedIndex2] == 0) {
                            this.setOptionValue(selectedIndex2, 1);
                        } else {
                            this.setOptionValue(selectedIndex2, 0);
                        }
                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                        selectedIndex2 = menuItems.length - 4;
                    }

                    break;
                }

                case 200: {
                    // The two choices toggle between 0 and 1 with any of the four step keys.
                    // Choice 1, or any confirm while a reset is pending, goes through the
                    // two-press reset path; choice 0 continues with the saved car.
                    if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        if (selectedIndex2 == 1 || this.confirmPending) {

                            if (this.confirmPending) {
                                if (selectedIndex2 == 0) {
                                    this.confirmPending = false;
                                } else {

                                    // The "race" record store is deleted. A missing store or any
                                    // other RecordStoreException is only printed, and the reset
                                    // still proceeds to clear gameOver and show the fresh
                                    // selection list.
                                    String feedRecordName = "race";

                                    if (!feedRecordName.trim().equals("")) {
                                        try {
                                            RecordStore.deleteRecordStore(feedRecordName);
                                        } catch (RecordStoreNotFoundException ex) {

                                            System.out.println(ex.toString());
                                        } catch (RecordStoreException ex) {

                                            System.out.println(ex.toString());
                                        }
                                    }

                                    this.gameOver = false;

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
                                selectedIndex2 = 0;
                            }
                        } else {

                            // Continuing restores the car index from saveData[2] and loads its
                            // stats before the hub screen 202.
                            this.currentIndex2 = saveData[2];
                            this.setScreen(202);
                            this.loadStats(this.currentIndex2);
                        }
                    } else if (KeyState.isLatched(8) || KeyState.isLatched(4096)
                            || KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                        selectedIndex2++;

                        if (selectedIndex2 > 1) {
                            selectedIndex2 = 0;
                        }

                        cheatSequenceString = "menuChoice = " + selectedIndex2;
                    } else if (KeyState.isLatched(4)) {
                        // Back cancels a pending reset first; only a second back leaves to the
                        // main menu, on entry 1.
                        if (this.confirmPending) {
                            this.confirmPending = false;
                            selectedIndex2 = 0;
                        } else {
                            this.setScreen(101);
                            selectedIndex2 = 1;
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
                        this.gameOver = true;
                        this.clearSelection();
                        this.loadStats(0);
                        saveData[0] = (byte) selectedIndex2;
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
                        selectedIndex2 = 1;
                        this.gameOver = false;
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        // Left and right wrap over carDetails and refresh columnCount and the
                        // press time used for the transition. The description scrolls every frame
                        // below.
                        selectedIndex2--;

                        if (selectedIndex2 < 0) {
                            selectedIndex2 = this.carDetails.length - 1;
                        }

                        columnCount = 3;
                        Game.gameScreen.markPressTime((byte) 1);
                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        selectedIndex2++;

                        if (selectedIndex2 >= this.carDetails.length) {
                            selectedIndex2 = 0;
                        }

                        columnCount = 3;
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
                        switch (selectedIndex2) {
                            case 0:
                                this.setScreen(207);
                                // The picker starts on the saved car, so selectedIndex2, the
                                // preview image and selectedSubIndex all come from saveData[2] and
                                // boardBytes.
                                this.currentIndex2 = saveData[2];

                                selectedIndex2 = this.currentIndex2;

                                this.previewImage = ResourceLoader.imageFromBytes(this.imageData[this.currentIndex2]);
                                selectedSubIndex = this.boardBytes[this.currentIndex2][0];

                                this.loadStats(this.currentIndex2);
                                this.selectPart(this.currentIndex2, selectedSubIndex);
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
                                selectedSubIndex = this.boardBytes[this.currentIndex2][0];
                                this.selectPart(this.currentIndex2, selectedSubIndex);
                                this.loadStats(this.currentIndex2);
                                break;
                        }
                    } else if (KeyState.isLatched(4)) {
                        this.setScreen(101);
                        selectedIndex2 = 1;
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        // Moving the hub cursor wraps over depthLayouts and restarts the blink at
                        // full alpha with countG cleared.
                        selectedIndex2--;

                        if (selectedIndex2 < 0) {
                            selectedIndex2 = this.depthLayouts.length - 1;
                        }

                        this.frameStep = 1;

                        this.alpha = 0xff;
                        countG = 0;

                        columnCount = 3;
                        Game.gameScreen.markPressTime((byte) 1);
                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        selectedIndex2++;

                        if (selectedIndex2 >= this.depthLayouts.length) {
                            selectedIndex2 = 0;
                        }

                        this.frameStep = 1;

                        this.alpha = 0xff;
                        countG = 0;

                        columnCount = 3;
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
                        selectedIndex2 = 1;
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        // A board opens only if carAvailable marks it. The slide offsets, phase
                        // and button position are reset, and the grid cursor starts at a per-type
                        // cell: row 0 col 0, row 1 col 0, row 1 col 0, or row 1 col 3.
                        if (this.carAvailable[selectedIndex2] > 0) {
                            this.boardType = selectedIndex2;

                            this.setScreen(208);

                            this.animOffsets = new byte[6];
                            this.animPhases = new byte[6];

                            this.phase = 0;

                            this.buttonX = 19;
                            this.buttonY = this.buttonImage.getHeight() + 15;

                            switch (this.boardType) {
                                case 0:
                                    selectedIndex2 = 0;
                                    selectedSubIndex = 0;
                                    break;

                                case 1:
                                    selectedIndex2 = 1;
                                    selectedSubIndex = 0;
                                    break;

                                case 2:
                                    selectedIndex2 = 1; // initialRow
                                    selectedSubIndex = 0; // initialColumn
                                    break;

                                case 3:
                                    selectedIndex2 = 1;
                                    selectedSubIndex = 3;
                                    break;
                            }

                            // cellState is a new array of the same length as the template row,
                            // copied with System.arraycopy.
                            this.cellState = new byte[this.carPartCounts[this.boardType].length];

                            System.arraycopy(this.carPartCounts[this.boardType], 0, this.cellState, 0,
                                    this.cellState.length);
                        }
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        // Four boards, 0..3, wrap in both directions.
                        selectedIndex2--;

                        if (selectedIndex2 < 0) {
                            selectedIndex2 = 3;
                        }
                    } else if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                        selectedIndex2++;

                        if (selectedIndex2 >= 4) {
                            selectedIndex2 = 0;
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
                        selectedIndex2 = 3;
                    } else if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                        selectedIndex2--;

                        if (selectedIndex2 < 0) {
                            selectedIndex2 = 0;
                        }

                        selectedSubIndex = 0;
                    } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                        selectedIndex2++;

                        if (selectedIndex2 > difficulty - 1) {
                            selectedIndex2 = difficulty - 1;
                        }

                        selectedSubIndex = 0;
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        // Columns wrap within 0..3 only for rows 0, 1 and 2; on other rows
                        // selectedSubIndex moves without a bound in this handler.
                        selectedSubIndex--;

                        switch (selectedIndex2) {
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

                        switch (selectedIndex2) {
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
                            // partGrids holds 1-based item numbers per cell, so 1 is subtracted to
                            // index carPartCounts. selectItem(1) runs only when that item's count
                            // is positive.
                            this.currentIndex = CarTables.partGrids[this.boardType][selectedIndex2][selectedSubIndex] - 1;

                            cheatSequenceString = "CURCAR_INDEX  = " + this.currentIndex2;

                            if (this.carPartCounts[this.boardType][this.currentIndex] > 0) {
                                this.selectItem(1);
                            }
                        } else if (KeyState.isLatched(4)) {
                            this.setScreen(204);
                            selectedIndex2 = this.boardType;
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
                            selectedIndex2 = 0;
                            this.previewImage = null;
                        } else {
                            this.closeDialog();
                        }
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2)
                            || (KeyState.isLatched(32768) && !this.busy)) {
                        // stageTable[i][1] drives the action: 2 makes the car current, stores it
                        // in saveData[2] and saves; 1 leads to the buy path; other states do
                        // nothing.
                        if (this.stageTable[selectedIndex2][1] == 2) {
                            saveData[2] = (byte) selectedIndex2;
                            this.currentIndex2 = selectedIndex2;
                            this.save();
                            this.setScreen(202);
                            this.previewImage = null;
                        } else if (this.stageTable[selectedIndex2][1] == 1) {
                            // Example: with cost 3 and cash 35000, 35000 / 10000 = 3 >= 3, so the
                            // dialog offers "$30000". With cash 29999, integer division gives 2,
                            // and hintTextY is shown instead.
                            short cost = LevelTables.tables[selectedIndex2][9][0];
                            if (this.cash / 10000 >= cost) {
                                if (!this.active) {
                                    // Before the dialog opens, cash must also cover the
                                    // colorValues entry for the previous row and the next column,
                                    // held in elapsed. When it does not, nothing happens.
                                    this.elapsed = this.colorValues[selectedIndex2 - 1][selectedSubIndex + 1];
                                    if (this.cash >= this.elapsed) {
                                        this.setOptions(new String[] {
                                                this.carNames[selectedIndex2],
                                                this.carName,
                                                "$" + (cost * 10000),
                                                this.carSuffix
                                        }, new String[] {
                                                cancelLabel,
                                                titleText
                                        });

                                        cheatSequenceString = "isShowBuyMsgDialog = " + this.active;
                                    }
                                } else {
                                    // Only dialog choice 1 buys. Ownership and price are checked
                                    // again at the moment of purchase, then cash drops by cost *
                                    // 10000, is written at offset 8, the car is marked owned, and
                                    // the data is saved.
                                    if (this.selectedIndex == 1) {
                                        int buyIndex = selectedIndex2;

                                        if (this.stageTable[buyIndex][1] == 1
                                                && this.cash / 10000 >= LevelTables.tables[buyIndex][9][0]) {
                                            this.cash -= LevelTables.tables[buyIndex][9][0] * 10000;
                                            writeInt(this.cash, saveData, 8);
                                            this.stageTable[selectedIndex2][1] = 2;
                                            this.save();
                                        }
                                    }

                                    // The dialog closes after any confirm, so choosing 0 cancels
                                    // without changes.
                                    this.closeDialog();
                                }
                            } else {
                                this.setMessage(this.hintTextY, backLabel);

                            }
                        } else if (this.stageTable[selectedIndex2][1] == 0) {

                        }
                    } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
                        // Slides are bounded by 0 and carColors.length - 1 without wrapping, and
                        // none starts while busy or while a dialog is open.
                        if (selectedIndex2 > 0 && !this.busy && !this.active) {
                            this.startSlide((byte) 1);
                        }
                    } else if ((KeyState.isLatched(128) || KeyState.isLatched(65536))
                            && selectedIndex2 < this.carColors.length - 1 && !this.busy && !this.active) {
                        this.startSlide((byte) -1);
                    }

                    // The slide stays frozen while the dialog is shown.
                    if (!this.active) {
                        this.updateSlide();
                    }

                    break;
                }

                case 300: {
                    handleBonusMenu();
                    break;
                }
                case 301: {
                    if (KeyState.isLatched(4)) {
                        // Back leaves to the bonus menu only from phase 0. In phases 1, 2 and 3 it
                        // returns to phase 0 instead.
                        switch (animStep) {
                            case 0: {
                                setScreen(300);
                                selectedIndex2 = 0;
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
                        // storing cursor in saveData[3], then saves and returns.
                        switch (animStep) {
                            case 0: {
                                if (this.allSlotsFilled()) {
                                    animStep = 1;
                                    // The wait is 2000 plus randomBelow(2000). markPressTime is
                                    // called with slot 1, and checkCooldown reads the same slot
                                    // below.
                                    dateTimeout = 2000 + FixedMath.randomBelow(2000);
                                    markPressTime((byte) 1);
                                }
                                break;
                            }

                            case 2: {
                                carSaveData[cursor][1] = 2;
                                saveData[3] = cursor;

                                save();
                                setScreen(300);
                                selectedIndex2 = 0;
                                break;
                            }
                        }
                    } else if (KeyState.isLatched(64)) {
                        // Keys 64 and 128 move the slot cursor with wraparound, but only in phase
                        // 0.
                        if (animStep == 0) {
                            selectedIndex2--;

                            if (selectedIndex2 < 0) {
                                selectedIndex2 = this.animFrames.length - 1;
                            }
                        }
                    } else if (KeyState.isLatched(128)) {
                        if (animStep == 0) {
                            selectedIndex2++;
                            if (selectedIndex2 >= this.animFrames.length) {
                                selectedIndex2 = 0;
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
                            if (this.checkCooldown(this.dateTimeout, (byte) 1)) {
                                byte foundIndex;
                                if ((foundIndex = this.findItemIndex(this.animFrames)) > -1) {
                                    this.cursor = foundIndex;

                                    cheatSequenceString = "dateGirlIndex = " + this.cursor;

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

                            if (this.animX > GameEngine.screenWidth - characterImages[this.cursor].getWidth() >> 1) {
                                // Moves 20 per frame and clamps to the centre (screenWidth -
                                // width) >> 1. Example: width 240, image 100, centre 70: animX
                                // goes 240, 220, ..., 80, then 60 is clamped to 70 and stays
                                // there.
                                this.animX -= 20;

                                if (this.animX < GameEngine.screenWidth - characterImages[this.cursor].getWidth() >> 1) {
                                    this.animX = GameEngine.screenWidth - characterImages[this.cursor].getWidth() >> 1;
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
                            selectedIndex2 = 1;
                        }
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        if (!this.animating) {
                            this.cursorSpeed = 1;
                            this.barIndex = 9;
                            this.barStates = new int[10][5];

                            short level = carSaveData[selectedIndex2][2];

                            if (!this.dragging && level < 3 && this.bonusScore > 0) {
                                this.dragging = true;
                                this.playTickSound();
                            }
                        }
                    } else if (KeyState.isHeld(32) || KeyState.isHeld(2) || KeyState.isHeld(32768)) {
                        // Each held frame moves up to cursorSpeed points from bonusScore into
                        // progress and saves both. The target comes from upgradeTargets for the
                        // current level, with level 3 reading the level-2 entry.
                        if (!this.animating && this.dragging) {
                            int index = selectedIndex2;

                            short level = carSaveData[index][2];
                            short target = CarTables.upgradeTargets[index][2][level == 3 ? (short) 2 : level];

                            if (level < 3 && this.bonusScore > 0) {
                                this.bonusScore -= this.cursorSpeed;

                                // When fewer points remain than the step, only the remainder
                                // moves. Example: bonusScore 2, step 3, gives -1, so progress
                                // gains 3 + (-1) = 2 and bonusScore becomes 0.
                                if (this.bonusScore >= 0) {
                                    this.progress[index] += this.cursorSpeed;
                                } else {
                                    this.progress[index] += this.cursorSpeed + this.bonusScore;
                                    this.bonusScore = 0;
                                }

                                if (this.cursorSpeed < 15) {
                                    this.cursorSpeed++;
                                }

                                writeShort(this.bonusScore, saveData, 12);
                                writeShort(this.progress[index], carSaveData[index], 3);
                                this.save();

                                // Reaching the target freezes input for this screen by setting
                                // animating.
                                if (this.progress[index] >= target) {
                                    this.animating = true;
                                    this.cursorSpeed = 5;
                                }
                            }

                            // Every held frame ends by setting the step to 3 and clearing the
                            // bars. It also restarts dragging when it is off and a transfer is
                            // possible.
                            this.cursorSpeed = 3;
                            this.barIndex = 9;
                            this.barStates = new int[10][5];

                            short currentLevel = carSaveData[selectedIndex2][2];

                            if (!this.dragging && currentLevel < 3 && this.bonusScore > 0) {
                                this.dragging = true;
                                this.playTickSound();
                            }
                        }
                    } else if (KeyState.isReleased(32) || KeyState.isReleased(2) || KeyState.isReleased(32768)) {
                        // Releasing any confirm key stops the transfer. A new press is needed to
                        // start again.
                        this.dragging = false;
                    } else if (!KeyState.isLatched(64) && !KeyState.isLatched(16384)) {
                        if (KeyState.isLatched(128) || KeyState.isLatched(65536)) {
                            if (!this.animating && ++selectedIndex2 >= this.availableCharacters.length) {
                                selectedIndex2 = 0;
                            }
                        }
                    } else if (!this.animating && --selectedIndex2 < 0) {
                        selectedIndex2 = this.availableCharacters.length - 1;
                    }

                    // Bars are refreshed every frame for the current index, whatever key was
                    // pressed.
                    this.refreshBars(selectedIndex2);
                    break;
                }

                case 303: {
                    // Only back acts here, returning to bonus menu entry 0.
                    if (KeyState.isLatched(4)) {
                        setScreen(300);
                        selectedIndex2 = 0;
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
                        selectedIndex2 = menuItems.length - 1;
                        Game.iconImage = null;
                    }
                    break;
                }

                case 401: {
                    // The image loads lazily as in 400. Both confirm and back exit; they differ
                    // only in whether saveName holds the fixed string or null.
                    if (Game.bgImage == null) {
                        Game.bgImage = ResourceLoader.loadImage("/exit2.png");
                    } else if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
                        GameEngine.saveName = "http://games.example";
                        GameEngine.exitGame();
                    } else if (KeyState.isLatched(4)) {
                        GameEngine.saveName = null;
                        GameEngine.exitGame();
                    }

                    break;
                }
            }

            // The frame rate is drawn only while tracing is on and no message is shown, because
            // this call sits inside the screen branch.
            if (DebugOverlay.traceEnabled) {
                drawFps();
            }
        }
    }
}
