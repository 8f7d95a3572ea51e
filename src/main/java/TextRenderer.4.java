/*
 * Handles input and animation for a game's menu, garage, options and event screens. Digit keys
 * build a three-digit code that can add cash or bonus score or unlock items in the save data.
 * Other keys move a row cursor and open sub-screens, pick and buy car parts and colours with cash,
 * toggle sound and vibration, step a cursor across a route map, scroll wrapped text and marquee
 * labels, and slide car banners left or right. The screens share the static and instance cursors
 * selectedIndex2 and selectedSubIndex and the screen id state. Stored values change through
 * writeValue followed by save, and delays use timers on GameMain.gameScreen through markPressTime
 * and checkCooldown.
 */
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    private static int stage;
    private byte selectedIndex = -1;
    /**
     * Option toggles read by setOptionValue: index 0 is sound and index 1 is vibration, with 1
     * meaning on.
     */
    byte[] flags = new byte[]{(byte) 1, (byte) 1};
    private boolean active = false;
    public static int screenWidth;
    private Image[] bannerImages;
    public long[] timers = new long[10];
    public static int state = 0;
    /**
     * Main cursor, reused by every screen: the menu row, the garage item row, the car index while
     * banners slide, or the row on the route map.
     */
    private static int selectedIndex2;
    /**
     * Second cursor: the option within a garage item, or the column on the route map.
     */
    private static int selectedSubIndex;
    private static Image background;
    private static String glyphCharset;
    private Image previewImage = null;
    public Image animationImage;
    private Image[] iconImages;
    public int boardType = 0;
    /**
     * Used in handleCursorKeys as the number of garage item rows that left and right navigation
     * wraps around.
     */
    private static int bestScore = 0;
    private int currentIndex2 = 0;
    short[][] aniFrameSets = null;
    /**
     * Stored at offset 8 of saveData through writeValue.
     */
    int cash;
    /**
     * Stored at offset 4 of saveData.
     */
    int energyAmount;
    /**
     * Stored at offset 12 of saveData.
     */
    short bonusScore;
    public static byte[] saveData;
    public static byte[][] carSaveData;
    private int[] availableCharacters;
    /**
     * One flag per car, where 1 means available. The code handlers in checkCheatCode set it.
     */
    private byte[] carAvailable = new byte[]{(byte) 1, (byte) 0, (byte) 0, (byte) 0};
    /**
     * One part-level array per car, of lengths 4, 6, 8 and 12, indexed by selectedIndex2 on screen
     * 204.
     */
    public byte[][] carPartCounts = new byte[][]{new byte[]{(byte) 1, (byte) 0, (byte) 0, (byte) 0}, new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}, new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}, new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}};
    /**
     * One count per event slot. A slot counts as open only when its count is above zero
     * (isSlotOpen, buildSlotMessages).
     */
    private byte[] purchaseCounts = new byte[]{(byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    /**
     * For each of six cars, the option index currently chosen for each of eight items. It seeds
     * selectedSubIndex when an item row is entered.
     */
    public byte[][] boardBytes = new byte[][]{new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8]};
    /**
     * For each car and item, three ownership bytes. A zero at an option's position makes
     * confirming that option open the purchase dialog.
     */
    private byte[][][] boardCells = new byte[][][]{new byte[8][3], new byte[8][3], new byte[8][3], new byte[8][3], new byte[8][3], new byte[8][3]};
    private boolean editing = false;
    public static String titleText;
    public static String cancelLabel;
    private static String backLabel;
    private static String hint;
    private String[][] colorNames;
    private int[][] colorValues;
    private String carName;
    private String carSuffix;
    private String hintTextY;
    private String[] eventNames = null;
    private String[] eventHints;
    public int[][] carColors = new int[][]{new int[]{0, 115, 115, 64}, new int[]{78, 55, 109, 54}, new int[]{95, 183, 103, 53}, new int[]{78, 55, 105, 54}, new int[]{88, 51, 113, 61}, new int[]{78, 55, 104, 52}};
    /**
     * Option list per car, whose length bounds item 0's option cycling. Cars 4 and 5 have empty
     * lists, so handleCursorKeys refuses to edit item 0 for them.
     */
    private byte[][] optionIcons = new byte[][]{new byte[]{(byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9}, new byte[]{(byte) 9, (byte) 8, (byte) 5, (byte) 10, (byte) 12, (byte) 11}, new byte[]{(byte) 7, (byte) 11, (byte) 5, (byte) 12, (byte) 9, (byte) 8}, new byte[]{(byte) 13, (byte) 14, (byte) 16, (byte) 15, (byte) 7}, new byte[0], new byte[0]};
    /**
     * Next write position in buffer. It returns to 0 when the code is checked or when time runs
     * out.
     */
    static byte codeIndex;
    static byte[] buffer;
    /**
     * Entries 8 through 14 are the strings compared with the typed code in checkCheatCode.
     */
    static String[] codeNames;
    private String[] labelList = null;
    private boolean animating = false;
    private boolean dragging = false;
    private byte cursorSpeed = (byte) 1;
    private int elapsed = 0;
    /**
     * Per-direction hold flags. scrollList clears entries 2 and 3 after each step.
     */
    private byte[] keyHeld = new byte[4];
    private byte[] animFrames;
    private byte animStep = (byte) 0;
    private int barIndex = 9;
    private int[][] barStates = new int[10][5];
    private int[][] cellGrid = new int[15][8];
    /**
     * Page offset of 0 or 1 that is added to selectedSubIndex. This lets three visible slots cover
     * option indices 0 to 3.
     */
    private byte pressState = (byte) 0;
    private boolean busy = false;
    /**
     * Horizontal banner offset in pixels during a slide.
     */
    private int slideOffset = 0;
    private byte slideSpeed = (byte) 0;
    /**
     * Slide direction: -1 moves to the next car, 1 to the previous car, 0 means idle.
     */
    private byte gearIndex = (byte) 0;
    /**
     * X position of the marquee label. showMessages sets it to 3.
     */
    private static int columnCount;
    public static int charWidth;
    private String[] wrappedLines = null;
    /**
     * First wrapped line shown. tickB is used as the number of lines visible at once.
     */
    private static int scrollIndex;
    private static int tickB;

    // Records a pressed digit key into the code buffer and checks the code once it is full.
    private void readCheatInput() {
        // Each digit key has its own bit, doubling from 1024 for digit 0 to 524288 for digit 9.
        // Only the first latched digit in this chain is stored on a call.
        if (KeyState.isLatched(1024)) {
            byte[] digits = buffer;
            byte pos = codeIndex;
            codeIndex = (byte) (pos + 1);
            digits[pos] = (byte) 0;
        } else if (KeyState.isLatched(2048)) {
            byte[] digits = buffer;
            byte pos = codeIndex;
            codeIndex = (byte) (pos + 1);
            digits[pos] = (byte) 1;
        } else if (KeyState.isLatched(4096)) {
            byte[] digits = buffer;
            byte pos = codeIndex;
            codeIndex = (byte) (pos + 1);
            digits[pos] = (byte) 2;
        } else if (KeyState.isLatched(8192)) {
            byte[] digits = buffer;
            byte pos = codeIndex;
            codeIndex = (byte) (pos + 1);
            digits[pos] = (byte) 3;
        } else if (KeyState.isLatched(16384)) {
            byte[] digits = buffer;
            byte pos = codeIndex;
            codeIndex = (byte) (pos + 1);
            digits[pos] = (byte) 4;
        } else if (KeyState.isLatched(32768)) {
            byte[] digits = buffer;
            byte pos = codeIndex;
            codeIndex = (byte) (pos + 1);
            digits[pos] = (byte) 5;
        } else if (KeyState.isLatched(65536)) {
            byte[] digits = buffer;
            byte pos = codeIndex;
            codeIndex = (byte) (pos + 1);
            digits[pos] = (byte) 6;
        } else if (KeyState.isLatched(131072)) {
            byte[] digits = buffer;
            byte pos = codeIndex;
            codeIndex = (byte) (pos + 1);
            digits[pos] = (byte) 7;
        } else if (KeyState.isLatched(262144)) {
            byte[] digits = buffer;
            byte pos = codeIndex;
            codeIndex = (byte) (pos + 1);
            digits[pos] = (byte) 8;
        } else if (KeyState.isLatched(524288)) {
            byte[] digits = buffer;
            byte pos = codeIndex;
            codeIndex = (byte) (pos + 1);
            digits[pos] = (byte) 9;
        }
        String s = "";
        for (int i = 0; i < buffer.length; i++) {
            s = new StringBuffer().append(s).append(buffer[i]).toString();
        }
        // With a three-slot buffer, the third digit triggers the check. Resetting codeIndex
        // afterwards lets the next digit start a fresh code.
        if (codeIndex >= buffer.length) {
            checkCheatCode();
            codeIndex = (byte) 0;
        }
        // Timer 9 is marked only when it reads zero, so the 3000 ms window in the following check
        // counts from that mark rather than from every key.
        if (GameMain.gameScreen.timers[9] == 0) {
            GameMain.gameScreen.markPressTime((byte) 9);
        }
        // Input is discarded when the code is not completed in time.
        if (GameMain.gameScreen.checkCooldown(3000, (byte) 9)) {
            // A new array is allocated here, so its slots hold 0, not the -1 that checkCheatCode
            // writes.
            codeIndex = (byte) 0;
            buffer = new byte[3];
        }
    }

    /**
     * Joins the digit values into a string, so digits 1, 2, 3 give "123". Each slot is wiped to -1
     * as it is read. The codes are tried in order from codeNames[8] to codeNames[14] and the first
     * match ends the method.
     */
    private void checkCheatCode() {
        String s = "";
        for (int i = 0; i < buffer.length; i++) {
            s = new StringBuffer().append(s).append(buffer[i]).toString();
            buffer[i] = (byte) -1;
        }
        if (s.equals(codeNames[8])) {
            // Adds 500000 only while cash is below 89999999, so cash can reach at most 90499998,
            // e.g. 89999998 plus 500000.
            if (cash < 89999999) {
                cash += 500000;
                writeValue(cash, saveData, 8);
                save();
                return;
            }
            return;
        }
        if (s.equals(codeNames[9])) {
            // Adds 500 only below 30000, so the short peaks at 30499 and stays under its 32767
            // limit.
            if (bonusScore < (short) 30000) {
                bonusScore = (short) (bonusScore + (short) 500);
                writeValue(bonusScore, saveData, 12);
                save();
                return;
            }
            return;
        }
        if (s.equals(codeNames[10])) {
            // Raises saveData[1] by one up to 10, and clears energyAmount together with its stored
            // copy at offset 4.
            if (saveData[1] < (byte) 10) {
                saveData[1] = (byte) (saveData[1] + (byte) 1);
                energyAmount = 0;
                writeValue(energyAmount, saveData, 4);
                save();
                return;
            }
            return;
        }
        if (s.equals(codeNames[11])) {
            // Applies only on screen 207, and turns an item's unlock byte from 0 to 1 for the row
            // in selectedIndex2.
            if (state == 207 && saveDataBytes[selectedIndex2][1] == (byte) 0) {
                saveDataBytes[selectedIndex2][1] = (byte) 1;
                save();
                return;
            }
            return;
        }
        if (s.equals(codeNames[12])) {
            // On screen 204, makes the selected car available and sets every part level to 1. The
            // next two codes set them to 5, the last leaving its final part at 1.
            if (state == 204) {
                carAvailable[selectedIndex2] = (byte) 1;
                for (int i = 0; i < carPartCounts[selectedIndex2].length; i++) {
                    carPartCounts[selectedIndex2][i] = (byte) 1;
                }
                save();
                return;
            }
            return;
        }
        if (s.equals(codeNames[13])) {
            if (state == 204) {
                carAvailable[selectedIndex2] = (byte) 1;
                for (int i = 0; i < carPartCounts[selectedIndex2].length; i++) {
                    carPartCounts[selectedIndex2][i] = (byte) 5;
                }
                save();
                return;
            }
            return;
        }
        if (s.equals(codeNames[14]) && state == 204) {
            carAvailable[selectedIndex2] = (byte) 1;
            for (int i = 0; i < carPartCounts[selectedIndex2].length - 1; i++) {
                carPartCounts[selectedIndex2][i] = (byte) 5;
            }
            carPartCounts[selectedIndex2][carPartCounts[selectedIndex2].length - 1] = (byte) 1;
            save();
        }
    }

    /**
     * Zero or negative counts report the slot as closed.
     */
    private boolean isSlotOpen(int index) {
        if (purchaseCounts[index] > (byte) 0) {
            return true;
        }
        return false;
    }

    /**
     * Back (key bit 4) returns to screen 202 with row 2 highlighted. The confirm bits 32, 2 and
     * 32768 open the sub-screen for the current row.
     */
    private void moveRow() {
        if (KeyState.isLatched(4)) {
            openScreen(202);
            selectedIndex2 = 2;
            return;
        }
        if (KeyState.isLatched(32) || KeyState.isLatched(2) || KeyState.isLatched(32768)) {
            switch (selectedIndex2) {
                case 0:
                    // Five frame slots start at -1 so screen 301 begins with none filled.
                    animFrames = new byte[5];
                    for (int i = 0; i < animFrames.length; i++) {
                        animFrames[i] = (byte) -1;
                    }
                    animStep = (byte) 0;
                    openScreen(301);
                    return;
                case 1:
                    openScreen(302);
                    byte count = (byte) 0;
                    // First pass counts unlocked entries, those whose byte 1 is above zero, so the
                    // index array has exactly that size.
                    for (int i = 0; i < carSaveData.length; i++) {
                        if (carSaveData[i][1] > (byte) 0) {
                            count = (byte) (count + (byte) 1);
                        }
                    }
                    availableCharacters = new int[count];
                    byte index = (byte) 0;
                    for (int i = 0; i < carSaveData.length; i++) {
                        if (carSaveData[i][1] > (byte) 0) {
                            // The cursor lands on the entry whose byte 0 matches saveData[3]. For
                            // example, unlocked entries 0, 2 and 5 with a match on 2 give
                            // availableCharacters {0, 2, 5} and selectedIndex2 1. With no match,
                            // the cursor keeps the row value 1.
                            if (carSaveData[i][0] == saveData[3]) {
                                selectedIndex2 = index;
                            }
                            availableCharacters[index] = i;
                            index = (byte) (index + (byte) 1);
                            if (index >= count) {
                                break;
                            }
                        }
                    }
                    cellGrid = new int[15][8];
                    barStates = new int[10][5];
                    barIndex = 9;
                    dragging = false;
                    animating = false;
                    cursorSpeed = (byte) 1;
                    return;
                case 2:
                    openScreen(303);
                    return;
                default:
                    return;
            }
        } else if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
            selectedIndex2--;
            // Row 1 is skipped when hasAnyStat is false, so moving up from row 2 lands on row 0.
            // Wrapping uses the length of eventHints as the row count.
            if (!hasAnyStat() && selectedIndex2 == 1) {
                selectedIndex2--;
            }
            if (selectedIndex2 < 0) {
                selectedIndex2 = eventHints.length - 1;
            }
        } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
            selectedIndex2++;
            if (!hasAnyStat() && selectedIndex2 == 1) {
                selectedIndex2++;
            }
            if (selectedIndex2 >= eventHints.length) {
                selectedIndex2 = 0;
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
                if (selectedIndex2 > 0) {
                    if (!active) {
                        if (selectedIndex2 == 2) {
                            // Item 2 is the colour row, where option index is selectedSubIndex +
                            // 1. The third slot can be chosen only when option 1 is owned or
                            // option 2 is already marked 1.
                            if (selectedSubIndex != 2 || boardCells[currentIndex2][selectedIndex2][1] != (byte) 0 || boardCells[currentIndex2][selectedIndex2][2] == (byte) 1) {
                                if (selectedSubIndex + pressState > 0 && boardCells[currentIndex2][selectedIndex2][selectedSubIndex] == (byte) 0) {
                                    // elapsed keeps the price so the confirm branch below can
                                    // charge it later. If there is enough cash, the dialog shows
                                    // the name, car text, "$" price and two choices. Otherwise a
                                    // message is shown.
                                    elapsed = colorValues[selectedIndex2 - 1][selectedSubIndex + 1];
                                    if (cash >= elapsed) {
                                        String[] s1 = new String[]{colorNames[selectedIndex2 - 1][selectedSubIndex + 1], carName, new StringBuffer().append("$").append(colorValues[selectedIndex2 - 1][selectedSubIndex + 1]).toString(), carSuffix};
                                        String[] s2 = new String[]{cancelLabel, titleText};
                                        setOptions(s1, s2);
                                    } else {
                                        setMessage(hintTextY, backLabel);
                                    }
                                } else {
                                    commitChoice(currentIndex2, selectedIndex2, selectedSubIndex);
                                    editing = false;
                                }
                            }
                        } else if (selectedSubIndex + pressState > 0 && boardCells[currentIndex2][selectedIndex2][(selectedSubIndex + pressState) - 1] == (byte) 0) {
                            elapsed = colorValues[selectedIndex2 - 1][selectedSubIndex + pressState];
                            if (cash >= elapsed) {
                                String[] s1 = new String[]{colorNames[selectedIndex2 - 1][selectedSubIndex + pressState], carName, new StringBuffer().append("$").append(colorValues[selectedIndex2 - 1][selectedSubIndex + pressState]).toString(), carSuffix};
                                String[] s2 = new String[]{cancelLabel, titleText};
                                setOptions(s1, s2);
                            } else {
                                setMessage(hintTextY, backLabel);
                            }
                        } else {
                            commitChoice(currentIndex2, selectedIndex2, selectedSubIndex);
                            editing = false;
                        }
                    } else {
                        // The purchase dialog is open: buy the part when it was confirmed.
                        if (selectedIndex == 1) {
                            int carIndex = currentIndex2;
                            int itemIndex = selectedIndex2;
                            int optionIndex = selectedSubIndex;
                            // Cash is checked again before deducting. The new total is written to
                            // offset 8 before the choice is committed, and the dialog closes
                            // whether or not the part was bought.
                            if (cash >= elapsed) {
                                new StringBuffer().append("\u73a9\u5bb6\u8d44\u4ea7:").append(cash).append(", \u914d\u4ef6\u4ef7\u683c\uff1a").append(elapsed).toString();
                                cash -= elapsed;
                                writeValue(cash, saveData, 8);
                                commitChoice(carIndex, itemIndex, optionIndex);
                            }
                        }
                        clearSelection();
                    }
                } else {
                    // Item 0 is committed directly with no price check.
                    commitChoice(currentIndex2, selectedIndex2, selectedSubIndex);
                    editing = false;
                }
            } else if (currentIndex2 >= 4 && selectedIndex2 == 0) {
                return;
            } else {
                editing = true;
                // A stored option above 2 maps to slot 2 on page 1, e.g. stored 3 gives
                // selectedSubIndex 2 and pressState 1, so the preview shows option 3.
                selectedSubIndex = boardBytes[currentIndex2][selectedIndex2];
                if (selectedIndex2 > 0 && selectedIndex2 != 2) {
                    if (selectedSubIndex > 2) {
                        pressState = (byte) 1;
                        selectedSubIndex = 2;
                    } else {
                        pressState = (byte) 0;
                    }
                    previewStats(currentIndex2, selectedIndex2, selectedSubIndex + pressState);
                } else if (selectedIndex2 == 2) {
                    previewStats(currentIndex2, selectedIndex2, selectedSubIndex + 1);
                }
            }
        } else if (KeyState.isLatched(4)) {
            if (!editing) {
                openScreen(202);
                selectedIndex2 = 4;
            } else if (!active) {
                editing = false;
                selectedSubIndex = boardBytes[currentIndex2][selectedIndex2];
                loadStats(currentIndex2);
                if (selectedIndex2 == 0) {
                    applySelection(currentIndex2, selectedSubIndex);
                }
                pressState = (byte) 0;
            } else {
                clearSelection();
            }
        } else if (KeyState.isLatched(64) || KeyState.isLatched(16384)) {
            if (!active) {
                if (selectedIndex2 == 0 && editing) {
                    selectedSubIndex--;
                    // Cycles item 0's option list backwards with wrap. An empty list would give
                    // -1, which is clamped to 0.
                    if (selectedSubIndex < 0 && (selectedSubIndex = optionIcons[currentIndex2].length - 1) < 0) {
                        selectedSubIndex = 0;
                    }
                    applySelection(currentIndex2, selectedSubIndex);
                } else if (!editing) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        // Item rows wrap using bestScore as the row count. The stored option and
                        // stats reload for the new row, and the game screen's held-key flags are
                        // cleared.
                        selectedIndex2 = bestScore - 1;
                    }
                    selectedSubIndex = boardBytes[currentIndex2][selectedIndex2];
                    pressState = (byte) 0;
                    loadStats(currentIndex2);
                    if (selectedIndex2 == 0) {
                        applySelection(currentIndex2, selectedSubIndex);
                    }
                    for (int i = GameMain.gameScreen.keyHeld.length - 1; i >= 0; i--) {
                        GameMain.gameScreen.keyHeld[i] = (byte) 0;
                    }
                }
            }
        } else if ((KeyState.isLatched(128) || KeyState.isLatched(65536)) && !active) {
            if (selectedIndex2 == 0 && editing) {
                selectedSubIndex++;
                if (selectedSubIndex >= optionIcons[currentIndex2].length) {
                    selectedSubIndex = 0;
                }
                applySelection(currentIndex2, selectedSubIndex);
            } else if (!editing) {
                selectedIndex2++;
                if (selectedIndex2 >= bestScore) {
                    selectedIndex2 = 0;
                }
                selectedSubIndex = boardBytes[currentIndex2][selectedIndex2];
                pressState = (byte) 0;
                loadStats(currentIndex2);
                if (selectedIndex2 == 0) {
                    applySelection(currentIndex2, selectedSubIndex);
                }
                for (int i = GameMain.gameScreen.keyHeld.length - 1; i >= 0; i--) {
                    GameMain.gameScreen.keyHeld[i] = (byte) 0;
                }
            }
        }
        // Up and down change the option while editing. For ordinary items, slot and page together
        // step through indices 0 to 3 and wrap: up from 0 gives 3, down from 3 gives 0. Item 2
        // cycles slots 0 to 2, which preview options 1 to 3.
        if (!active) {
            int itemIndex = selectedIndex2;
            if (editing) {
                if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
                    if (itemIndex > 0 && itemIndex != 2) {
                        selectedSubIndex--;
                        if (selectedSubIndex < 0) {
                            pressState = (byte) (pressState - 1);
                            if (pressState < 0) {
                                selectedSubIndex = 2;
                                pressState = (byte) 1;
                            } else {
                                selectedSubIndex = 0;
                            }
                        }
                        new StringBuffer().append("CURCAR_INDEX = ").append(currentIndex2).append(", itemIndex = ").append(itemIndex).append(", index = ").append(selectedSubIndex + pressState).toString();
                        previewStats(currentIndex2, itemIndex, selectedSubIndex + pressState);
                        return;
                    } else if (itemIndex == 2) {
                        selectedSubIndex--;
                        if (selectedSubIndex < 0) {
                            selectedSubIndex = 2;
                        }
                        previewStats(currentIndex2, itemIndex, selectedSubIndex + 1);
                        return;
                    } else {
                        return;
                    }
                } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
                    if (itemIndex > 0 && itemIndex != 2) {
                        selectedSubIndex++;
                        if (selectedSubIndex > 2) {
                            pressState = (byte) (pressState + 1);
                            if (pressState > 1) {
                                selectedSubIndex = 0;
                                pressState = (byte) 0;
                            } else {
                                selectedSubIndex = 2;
                            }
                        }
                        previewStats(currentIndex2, itemIndex, selectedSubIndex + pressState);
                        return;
                    } else if (itemIndex == 2) {
                        selectedSubIndex++;
                        if (selectedSubIndex > 2) {
                            selectedSubIndex = 0;
                        }
                        previewStats(currentIndex2, itemIndex, selectedSubIndex + 1);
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
        if (saveDataBytes[index][1] > (byte) 1) {
            return true;
        }
        return false;
    }

    private boolean isUnlocked(int index) {
        if (saveDataBytes[index][1] == (byte) 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves the first visible line by one. It stops at 0 going up and at the line count minus
     * tickB going down, so the last page stays full.
     */
    private void scrollList() {
        if (KeyState.isLatched(8) || KeyState.isLatched(4096)) {
            scrollIndex--;
            if (scrollIndex < 0) {
                scrollIndex = 0;
            }
            keyHeld[2] = (byte) 0;
            keyHeld[3] = (byte) 0;
        } else if (KeyState.isLatched(16) || KeyState.isLatched(262144)) {
            scrollIndex++;
            if (scrollIndex > wrappedLines.length - tickB) {
                scrollIndex = wrappedLines.length - tickB;
            }
            keyHeld[2] = (byte) 0;
            keyHeld[3] = (byte) 0;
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
                if (flags[index] == (byte) 1) {
                    SoundPlayer.enabled = true;
                    SoundPlayer.playSound(1, false);
                    return;
                } else {
                    SoundPlayer.enabled = false;
                    return;
                }
            case 1:
                if (flags[index] == (byte) 1) {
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
     * target is inside the map, is a route node (value at least 1), and canSwap links it to the
     * current cell.
     */
    private void moveCursor(int dir) {
        byte[][] map = GameTables2.routeMapSets[boardType];
        if (dir == 2) {
            if (selectedIndex2 > 0 && map[selectedIndex2 - 1][selectedSubIndex] >= (byte) 1 && canSwap(selectedIndex2, selectedSubIndex, selectedIndex2 - 1, selectedSubIndex)) {
                selectedIndex2--;
            }
        } else if (dir == 8) {
            if (selectedIndex2 < map.length - 1 && map[selectedIndex2 + 1][selectedSubIndex] >= (byte) 1 && canSwap(selectedIndex2, selectedSubIndex, selectedIndex2 + 1, selectedSubIndex)) {
                selectedIndex2++;
            }
        } else if (dir == 4) {
            if (selectedSubIndex > 0 && map[selectedIndex2][selectedSubIndex - 1] >= (byte) 1 && canSwap(selectedIndex2, selectedSubIndex, selectedIndex2, selectedSubIndex - 1)) {
                selectedSubIndex--;
            }
        } else if (dir == 6 && selectedSubIndex < map[selectedIndex2].length - 1 && map[selectedIndex2][selectedSubIndex + 1] >= (byte) 1 && canSwap(selectedIndex2, selectedSubIndex, selectedIndex2, selectedSubIndex + 1)) {
            selectedSubIndex++;
        }
    }

    // Two cells are connected when either one's route list contains the other.
    private boolean canSwap(int i, int j, int i1, int j1) {
        byte[][] map = GameTables2.routeMapSets[boardType];
        // Map values are 1-based node ids, while routeSets is indexed from 0 and lists 1-based
        // ids. For example, cells 3 and 5 match if routeSets[2] holds 5 or routeSets[4] holds 3,
        // so a link listed one way works both ways.
        byte v1 = (byte) (map[i][j] - 1);
        byte v2 = (byte) (map[i1][j1] - 1);
        byte[] r1 = GameTables2.routeSets[boardType][v1];
        byte[] r2 = GameTables2.routeSets[boardType][v2];
        for (int k = 0; k < r1.length; k++) {
            if (r1[k] == v2 + 1) {
                return true;
            }
        }
        for (int k2 = 0; k2 < r2.length; k2++) {
            if (r2[k2] == v1 + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the digits into a string and returns the index of the last codeStrings entry equal to
     * it whose carSaveData byte 1 is above zero. Returns -1 when nothing matches.
     */
    private static byte findItemIndex(byte[] args) {
        byte value2 = -1;
        String s = "";
        for (int i = 0; i < args.length; i++) {
            s = new StringBuffer().append(s).append(args[i]).toString();
        }
        for (byte i2 = 0; i2 < GameTables2.codeStrings.length; i2 = (byte) (i2 + 1)) {
            if (s.equals(GameTables2.codeStrings[i2]) && carSaveData[i2][1] > 0) {
                value2 = i2;
            }
        }
        return value2;
    }

    private void buildSlotMessages() {
        // Six labels, one per slot in purchaseCounts. Closed slots get a fixed text instead of the
        // event name.
        String[] s = new String[6];
        for (int i = 0; i < purchaseCounts.length; i++) {
            if (purchaseCounts[i] > (byte) 0) {
                s[i] = eventNames[i];
            } else {
                s[i] = "请在生涯模式中进行解锁。";
            }
        }
        showMessages(s);
    }

    private void showMessages(String[] args) {
        labelList = args;
        // Starts the label at x 3 and re-marks timer 1, so scrolling waits another 2000 ms for the
        // new labels.
        columnCount = 3;
        GameMain.gameScreen.markPressTime((byte) 1);
    }

    // Scrolls a message that is wider than the screen.
    private void updateMessageScroll() {
        // Scrolls only after 2000 ms on timer 1, and only when the label is wider than the screen
        // minus one character. It moves 3 px left per call. For example, a 20-character label at
        // charWidth 8 is 160 px, and once its right end drops below x 10 it restarts at the right
        // screen edge.
        if (GameMain.gameScreen.checkCooldown(2000, (byte) 1) && labelList != null && labelList[selectedIndex2].length() * charWidth > GameEngine.screenWidth - charWidth) {
            columnCount -= 3;
            if (columnCount + (labelList[selectedIndex2].length() * charWidth) < 10) {
                columnCount = GameEngine.screenWidth;
            }
        }
    }

    /**
     * Speed starts at 8 pixels per call. busy stays true until updateSlide finishes the move.
     */
    private void startSlide(byte direction) {
        gearIndex = direction;
        busy = true;
        slideSpeed = (byte) 8;
    }

    /**
     * Speed rises by 1 per call up to 10. The slide ends once the offset passes the banner width
     * plus 15 px. For example, a 100 px banner needs 115 px, reached on the 12th call: 8, 9, then
     * 10 each call.
     */
    private void updateSlide() {
        if (gearIndex == -1) {
            slideOffset -= slideSpeed;
            if (slideSpeed < 10) {
                slideSpeed = (byte) (slideSpeed + 1);
            }
            if (slideOffset <= -(15 + bannerImages[selectedIndex2].getWidth())) {
                busy = false;
                slideOffset = 0;
                gearIndex = (byte) 0;
                selectedIndex2++;
                selectedSubIndex = 0;
                // The next car is clamped to the last of the six carColors entries, so a slide
                // past car 5 stays on 5.
                if (selectedIndex2 > carColors.length - 1) {
                    selectedIndex2 = carColors.length - 1;
                }
                previewImage = getImage(selectedIndex2);
                loadStats(selectedIndex2);
                selectedSubIndex = boardBytes[currentIndex2][0];
                // The chosen option is applied only when the car shown is the one being edited.
                // The image cache is cleared after each switch.
                if (selectedIndex2 == currentIndex2) {
                    applySelection(currentIndex2, selectedSubIndex);
                }
                ResourceLoader.clearCache();
            }
        } else if (gearIndex == 1) {
            slideOffset += slideSpeed;
            if (slideSpeed < 10) {
                slideSpeed = (byte) (slideSpeed + 1);
            }
            if (slideOffset >= 15 + bannerImages[selectedIndex2].getWidth()) {
                slideOffset = 0;
                gearIndex = (byte) 0;
                busy = false;
                selectedIndex2--;
                selectedSubIndex = 0;
                // Mirrors the leftward case, clamping at car 0.
                if (selectedIndex2 < 0) {
                    selectedIndex2 = 0;
                }
                previewImage = getImage(selectedIndex2);
                loadStats(selectedIndex2);
                selectedSubIndex = boardBytes[currentIndex2][0];
                if (selectedIndex2 == currentIndex2) {
                    applySelection(currentIndex2, selectedSubIndex);
                }
                ResourceLoader.clearCache();
            }
        }
    }
}
