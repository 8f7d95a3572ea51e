/*
 * Draws one frame of the game's menu, selection and information screens. renderState switches on
 * the static state code and paints that screen: a background, a header, soft-key labels and the
 * screen's own content. It reads selection indexes, save arrays and lookup tables kept in the
 * fields. Most screens share selectedIndex2 as the highlighted entry, so whatever sets state must
 * keep it within that screen's arrays. Several branches advance animation counters as they paint,
 * so the paint rate sets the animation speed. After the switch, an option menu and a message box
 * can be painted over any screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields mix static values shared by every instance with per-instance values. The instance reached
 * through Game.gameScreen supplies flags, animation tables and cursor drawing to states 106, 107
 * and 302.
 */
public final class TextRenderer {
    /**
     * Title menu entries for state 101. Each is right-aligned at 20 pixels per character, one row
     * every 30 pixels starting at y 50.
     */
    private static String[] menuItems;
    // Blink counter of the title menu, cycles from 1 to 26.
    private static int stage;
    private static short charSpacing;
    /**
     * On/off value per option row. State 107 shows onText when an entry equals 1 and offText for
     * any other value, so its length must cover optionNames.
     */
    byte[] flags = {1, 1};
    /**
     * When true, the option menu is painted after the screen, on top of it.
     */
    private boolean active;
    public static int auxCounter;
    public static int auxValue;
    /**
     * The selected banner's width is used to centre the slot bar in states 103 and 207.
     */
    private Image[] bannerImages;
    public long[] timers = new long[10];
    /**
     * Screen code chosen in renderState; an unknown value paints nothing but the overlays.
     */
    public static int state;
    /**
     * Highlighted entry shared by most screens and used directly as an array index, with no bounds
     * check in this method.
     */
    private static int selectedIndex2;
    /**
     * Third index into GameTables2.routeMapSets on screen 208, after boardType and selectedIndex2.
     */
    private static int selectedSubIndex;
    private static Image sharedImage;
    private static Image[] buttonImages;
    private Image previewImage = null;
    private Image cursorIcon;
    private Image buttonImage2 = null;
    public Image animationImage;
    private Image bottomBarImage;
    private Image crashImage;
    private Image footerImage;
    private static short[][] regionTable;
    private String[] levelNames = null;
    /**
     * First index into routeMapSets, timingSets, delaySets and carPartCounts on screen 208; only
     * values 0 to 3 also draw the board there.
     */
    public int boardType = 0;
    /**
     * Row of carColors used to crop the preview on screen 206; on screen 207 an extra marker
     * sprite is drawn when it equals selectedIndex2.
     */
    private int currentIndex2 = 0;
    short[] aniFrames = null;
    short[][] aniFrameSets = null;
    Image aniImage = null;
    private short[] lanePositions = null;
    private short[][] laneLayouts = null;
    private Image cursorImage = null;
    Image auxImage;
    short[] regionCoords = null;
    Image extraImage = null;
    int cash;
    int energyAmount;
    short bonusScore;
    /**
     * Per-character progress value for drawProgressBar, indexed by character id 0 to 3.
     */
    private short[] progress = new short[4];
    /**
     * Screen 205 reads three slots. Slot 0 is an entry drawn in a frame. Slot 1 is a career id
     * used as careerId - 1, so it must be at least 1. Slot 3 is a character id, or -1 for none.
     */
    public static byte[] saveData;
    /**
     * One row per character; element 2 is a level from 0 to 3. Level 3 draws a full progress bar
     * and is mapped to column 2 of zoneSets.
     */
    public static byte[][] carSaveData;
    private static Image[] characterImages;
    private Image helpImage;
    private int[] availableCharacters;
    /**
     * Screen 204 shows the confirm label only when the selected entry here is positive.
     */
    private byte[] carAvailable = {1, 0, 0, 0};
    /**
     * One row per boardType, indexed on screen 208 by the 0-based timing index; a positive count
     * shows the confirm label.
     */
    public byte[][] carPartCounts = {{1, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * On screen 102, a positive count draws the item icon and badge with drawRegions; otherwise
     * they go through drawSpriteSet.
     */
    private byte[] purchaseCounts = {1, 0, 0, 0, 0, 0};
    /**
     * Screen 102 shows the record icon when the selected value is positive; screen 208 formats it
     * with formatTime.
     */
    public static long[] bestRecords;
    public static String aboutText;
    private static String backLabel;
    private static String continueText;
    public static String careerText;
    private static String[] optionNames;
    public static String[][] topicEntries;
    private static String pageText;
    private static String onText;
    private static String offText;
    private static String footerHint;
    public static String footerText2;
    public static String cashLabel;
    private static String distanceLabel;
    private static String levelLimitLabel;
    public static String trackLabel;
    public static String bestScoreLabel;
    private static short[] menuRegionCoords;
    private static short[][] menuRegions;
    private static Image hitImage;
    private static short[] iconCoords;
    private static short[][] iconRects;
    /**
     * Rows of icon indexes played as frame animations on screen 102. Rows 0 and 1 drive the left
     * and right arrows; centerRow picks the row for the centre slot.
     */
    private static short[][] gameProgress;
    private static Image itemImage;
    static short[] angles;
    static short[][] angleLayouts;
    static Image badgeSheet;
    private static short[] levelFrameRect;
    private short[] effectCodes;
    private short[][] effectRows;
    private Image spriteSheet;
    Image buttonImage;
    private String[] notes;
    /**
     * Each row is x, y, width and height of a region in previewImage. Screen 206 crops that region
     * and centres it both ways inside a 100-pixel band.
     */
    public int[][] carColors = {{0, 115, 115, 64}, {78, 55, 109, 54}, {95, 183, 103, 53}, {78, 55, 105, 54},
            {88, 51, 113, 61}, {78, 55, 104, 52}};
    private short[] animSlots;
    private short[][] animFrames2;
    private Image animSheet;
    private boolean isReady = false;
    private boolean animationStopped = false;
    /**
     * Fill and outline colours for the panels and frames of screens 205 and 302.
     */
    private int borderColor = 2447485;
    private int colorB = 12041666;
    /**
     * Top-left corner of the 204 by 120 backdrop on screen 208.
     */
    private int buttonX = 0;
    private int buttonY = 0;
    private String[] itemDescriptions = null;
    String[] trackNames = null;
    /**
     * Row and frame of the left arrow animation on screen 102; rightAnimGroup and rightAnimFrame
     * do the same for the right arrow.
     */
    private static int animGroup;
    private static int animFrame;
    private static int rightAnimGroup;
    private static int rightAnimFrame;
    /**
     * Row of gameProgress for the centre slot of screen 102. Value 4 replaces the item icon with
     * that animation. The arrows advance only while it is below 1.
     */
    private static int centerRow;
    private static int centerCol;
    /**
     * Added to the centred banner x on screens 103 and 207, so a non-zero value shifts the bar
     * sideways.
     */
    private int slideOffset = 0;
    private static int columnCount;
    private static int hoverCol;
    /**
     * Used as both glyph width and line height when laying out text on screens 207, 208 and 302.
     */
    public static int charWidth;
    /**
     * Per-digit width when sizing the cash label on screen 206.
     */
    public static int baseSpeed;
    public static int messageBoxHeight;
    /**
     * Base line height on screen 106; each line takes this plus 6 pixels.
     */
    private static int cachedSpeed;
    /**
     * Screen 106 wraps its text here once, only while this is null, so the array must be reset to
     * null whenever the page text changes. Screen 105 draws it whenever it is non-null.
     */
    private String[] wrappedLines = null;
    /**
     * Index of the first line shown on screen 106.
     */
    private static int scrollIndex;
    /**
     * Rewritten on every paint of screen 106 from the space available.
     */
    private static int visibleLineCount;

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
            SpriteRenderer.drawTintedRegionsOffset(gr, hitImage, menuRegions[0], menuRegionCoords, 0, -10, 0, false, (byte) (stage < 13 ? 100 : 80));
            SpriteRenderer.drawTintedRegionsOffset(gr, hitImage, menuRegions[1], menuRegionCoords, 0, -10, 0, false, (byte) (stage >= 13 ? 100 : 80));
            gr.drawImage(bottomBarImage, 13, 144, 0);
            gr.drawImage(crashImage, 78, 128, 0);
            int itemY = 50;
            for (int i = 0; i < menuItems.length; ++i) {
                if (i == selectedIndex2) {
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
            drawTopText(gr, aboutText);
            // A debug label is drawn in the corner when tracing is on.
            if (CheatFlags.traceEnabled) {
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
            drawBottomText(gr, backLabel);
            if (carAvailable[selectedIndex2] > 0) {
                drawTopText(gr, aboutText);
            }
            gr.drawImage(buttonImage2, 0, buttonImage.getHeight() + 5, 0);
            drawSlots2(gr, 0, buttonImage.getHeight() + 5, selectedIndex2);
            int panelX = 5;
            // The panel starts 25 pixels above the bottom of buttonImage2, so it overlaps the
            // strip.
            int panelY = buttonImage.getHeight() + 5 + buttonImage2.getHeight() - 25;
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

            String layoutName = levelNames[selectedIndex2];
            drawShadowText(gr, layoutName, panelX + 6, row1Y, 0, 0xFFFF00);
            int currentDist = countStrongCells(selectedIndex2);
            int goalDist = GameTables2.stepSizes[selectedIndex2];
            drawShadowText(gr, distanceLabel + currentDist + "/" + goalDist, panelX + 6, row2Y, 0, 0xFFFFFF);
            byte timeLimit = GameTables2.offsetSteps[selectedIndex2];
            // An offset step of 0 shows the unlimited text instead of a level number.
            if (timeLimit == 0) {
                drawShadowText(gr, levelLimitLabel + "无限制(Lv X)", panelX + 6, row3Y, 0, 0xFFFFFF);
            } else {
                drawShadowText(gr, levelLimitLabel + "Lv " + timeLimit, panelX + 6, row3Y, 0, 0xFFFFFF);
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
            int tabX = (GameEngine.screenWidth - bannerImages[selectedIndex2].getWidth() >> 1) + slideOffset;
            drawSlotBar(gr, selectedIndex2, tabX, 41);
            drawAnimatedPair(gr, 20, 40, 200, selectedIndex2, 5, false);
            // The option list needs full unlock; the confirm label needs either unlock check to
            // pass.
            if (isFullyUnlocked(selectedIndex2)) {
                drawOptionList(gr, selectedIndex2, 220, 80);
            }
            drawPreviewImage(gr);
            drawItemCard(gr, selectedIndex2, 5, footerImage.getHeight() + 3, GameEngine.screenWidth - 10);
            drawBottomText(gr, backLabel);
            if (isFullyUnlocked(selectedIndex2) || isUnlocked(selectedIndex2)) {
                drawTopText(gr, aboutText);
            }
            break;
        }
        case 200: {
            drawScreen(g);
            break;
        }
        // Track screen with an item icon, record mark, distance and animated arrows.
        case 102: {
            Graphics gr = g;
            paintOverlay(gr);
            drawHeader(gr, 2);
            drawBottomText(gr, backLabel);
            if (isSlotOpen(selectedIndex2)) {
                drawTopText(gr, aboutText);
            }
            // Centres a 173-pixel slot: (screenWidth - 173) >> 1. The frame icon is drawn 14
            // pixels left of the item.
            int iconSlotX = GameEngine.screenWidth - 173 >> 1;
            SpriteRenderer.drawRegions(gr, itemImage, iconRects[13], iconCoords, iconSlotX - 14, 64, 0, false);
            // While centerRow is 4, the centre slot plays frame centerCol of that row instead of
            // the item icon.
            if (centerRow != 4) {
                if (purchaseCounts[selectedIndex2] > 0) {
                    SpriteRenderer.drawRegions(gr, itemImage, iconRects[selectedIndex2], iconCoords, iconSlotX, 76, 0, false);
                    SpriteRenderer.drawRegions(gr, badgeSheet, angleLayouts[selectedIndex2], angles, iconSlotX, 76, 0, false);
                } else {
                    drawSpriteSet(gr, itemImage, iconRects[selectedIndex2], iconCoords, iconSlotX, 76);
                    drawSpriteSet(gr, badgeSheet, angleLayouts[selectedIndex2], angles, iconSlotX, 76);
                }
            } else {
                SpriteRenderer.drawRegions(gr, itemImage, iconRects[gameProgress[centerRow][centerCol]], iconCoords, iconSlotX, 76, 0, false);
            }
            if (bestRecords[selectedIndex2] > 0L) {
                // 最高记录
                SpriteRenderer.drawRegions(gr, itemImage, iconRects[12], iconCoords, 188, 42, 0, false);
            }

            // 显示距离记录
            gr.setColor(0xffff00);
            // Best distances are stored in tenths, so 123 prints as 12.3.
            String s1 = "" + (GameData.levelBestTimes[selectedIndex2] / 10)
                    + "." + (GameData.levelBestTimes[selectedIndex2] % 10);
            drawBorderedText(gr, trackNames[selectedIndex2], 33, 50, 0, 0xffff00);
            drawBorderedText(gr, "里程:" + s1 + "KM", 95, 50, 0, 0xffff00);

            int iconX = GameEngine.screenWidth - 70 >> 1;
            SpriteRenderer.drawRegions(gr, itemImage, iconRects[selectedIndex2 + 6], iconCoords, iconX, 185, 0, false);
            // 左右箭头
            SpriteRenderer.drawRegions(gr, itemImage, iconRects[gameProgress[animGroup][animFrame]], iconCoords, 15, 205, 0, false);
            SpriteRenderer.drawRegions(gr, itemImage, iconRects[gameProgress[rightAnimGroup][rightAnimFrame]], iconCoords, GameEngine.screenWidth - 15, 205, 0, true);
            drawMessage(gr, selectedIndex2, columnCount, hoverCol);
            // Both arrow animations advance only while centerRow is 0 or negative. When either
            // arrow reaches length - 1 of its row, both arrows restart, the left on row 0 and the
            // right on row 1.
            if (centerRow < 1) {
                ++animFrame;
                if (animFrame >= gameProgress[animGroup].length - 1) {
                    animFrame = 0;
                    animGroup = 0;
                    rightAnimFrame = 0;
                    rightAnimGroup = 1;
                }
                ++rightAnimFrame;
                if (rightAnimFrame >= gameProgress[rightAnimGroup].length - 1) {
                    animFrame = 0;
                    animGroup = 0;
                    rightAnimFrame = 0;
                    rightAnimGroup = 1;
                }
            }
            // The centre column advances while centerRow is 0 or more. At the end of its row it
            // resets centerRow to 0, so the one-shot row-4 animation returns to the static icon
            // and the arrows resume.
            if (centerRow >= 0) {
                ++centerCol;
                if (centerCol >= gameProgress[centerRow].length - 1) {
                    animFrame = 0;
                    rightAnimFrame = 0;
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
            drawBottomText(gr, backLabel);
            drawAnimatedPair(gr, 20, 150, GameEngine.screenWidth - 40, selectedIndex2, topicEntries.length, true);
            gr.drawString(topicEntries[selectedIndex2][0], GameEngine.screenWidth - GameCanvas.boldFont.stringWidth(topicEntries[selectedIndex2][0]) >> 1, 70, 0);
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
            drawBottomText(gr, backLabel);
            int scrollW = GameEngine.screenWidth - 10;
            int trackY = GameEngine.screenHeight - 30 - 30;
            // Wrapped once and reused while wrappedLines stays non-null.
            if (wrappedLines == null) {
                wrappedLines = wrapText(pageText, scrollW, 0, GameCanvas.smallFont);
            }
            int lineHeight = cachedSpeed + 6;
            // Lines that fit between y 50 and 60 pixels above the bottom. With a 320-pixel screen
            // and cachedSpeed 14, that is 260 / 20 = 13 lines.
            visibleLineCount = trackY / lineHeight;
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
            if (wrappedLines.length > visibleLineCount) {
                // Each frame record takes four shorts, so the record number is shifted left by
                // two; elements 2 and 3 give the arrow's size, used to centre it.
                short lIdx = (short) (Game.gameScreen.animFrames2[3][0] << 2);
                short arrowH = Game.gameScreen.animSlots[lIdx + 2];
                short arrowW = Game.gameScreen.animSlots[lIdx + 3];
                int downY = 50 + lineHeight * visibleLineCount + 2;
                if (scrollIndex == 0) {
                    Game.gameScreen.drawCursorSprite(gr, (byte) 4, 5 + (scrollW - (arrowW << 1) >> 1), downY);
                } else if (scrollIndex == wrappedLines.length - visibleLineCount) {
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
            drawBottomText(gr, backLabel);
            gr.setFont(GameCanvas.largeFont);
            gr.setColor(0xFFFFFF);
            // Row width is the first name's length times 21, plus 80, and is centred. Every row
            // uses the first name's length, so values and arrows line up in one column.
            int rowX = (GameEngine.screenWidth - (optionNames[0].length() * 21 + 80)) >> 1;
            int rowY = 120;
            for (int i = 0; i < optionNames.length; ++i) {
                boolean sel = selectedIndex2 == i;
                drawSpriteText(gr, buttonImages[sel ? 1 : 0], optionNames[i], rowX, rowY);
                if (i == selectedIndex2) {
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
        // Level frame centred from its width in levelFrameRect[2]; drawFrame takes a 1-based
        // number.
        case 201: {
            Graphics gr = g;
            paintOverlay(gr);
            drawHeader(gr, 9);
            drawLabels(gr);
            int lvSquareX = GameEngine.screenWidth - levelFrameRect[2] >> 1;
            drawFrame(gr, lvSquareX, 95, selectedIndex2 + 1);
            drawEntry(gr, selectedIndex2, lvSquareX, 95);
            // The arrow pair spans the frame plus 28 pixels on each side.
            drawAnimatedPair(gr, lvSquareX - 28, 135, levelFrameRect[2] + 56, selectedIndex2, 4, true);
            drawMessage(gr, selectedIndex2, columnCount, hoverCol);
            break;
        }
        // Status screen: a three-button sidebar and a content panel that changes with the selected
        // button.
        case 205: {
            Graphics gr = g;
            Game.clearBackground(gr);
            paintOverlay(gr);
            drawHeader(gr, 10);
            drawBottomText(gr, backLabel);
            drawCursorSprite(gr, (byte) 3, 15, 39);
            drawCursorSprite(gr, (byte) 4, 15, 137);
            /* left sidebar buttons: 玩家 / 女孩 / 赛事 */
            int sel = selectedIndex2;
            gr.setColor(borderColor);
            gr.fillRect(5, 50, 35, 82);
            gr.setColor(colorB);
            gr.drawRect(6, 51, 32, 79);
            gr.drawRect(7, 52, 30, 77);
            gr.fillRect(8, 77, 30, 2);
            gr.fillRect(8, 103, 30, 2);

            /* right content panel */
            gr.setColor(borderColor);
            gr.fillRect(35, 50, 198, 234);
            gr.setColor(colorB);
            gr.drawRect(36, 51, 195, 231);
            gr.drawRect(37, 52, 193, 229);

            /* active button */
            int activeY = 50 + (sel * 24 + (sel << 1));
            gr.setColor(borderColor);
            gr.fillRect(4, activeY + 3, 37, 24);
            gr.setColor(colorB);
            gr.fillRect(4, activeY + 1, 32, 2);
            gr.fillRect(4, activeY + 3, 2, 24);
            gr.fillRect(4, activeY + 1 + 24 + 2, 33, 2);
            gr.setColor(borderColor);
            gr.drawLine(4, activeY + 3 + 24 + 2, 35, activeY + 3 + 24 + 2);

            drawBitmapText(gr, "玩家", 9, 60);
            drawBitmapText(gr, "女孩", 9, 86);
            drawBitmapText(gr, "赛事", 9, 112);

            switch (selectedIndex2) {
                case 0: {
                    SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[29], effectCodes, 105, 180, 0, false);
                    drawFrame(gr, 50, 65, saveData[0] + 1);
                    drawEntry(gr, saveData[0], 50, 65);
                    gr.setFont(GameCanvas.smallFont);
                    drawBitmapText(gr, footerText2, 50 + 2, 180 + 5);
                    byte careerId = saveData[1];
                    drawNumber(gr, (int) careerId, 122 + 15, 172 + 10);
                    drawBitmapText(gr, careerText + " ：", 50 + 2, 175 + 35);
                    // careerId - 1 indexes the population table, so a career id of 0 would go out
                    // of range.
                    drawBitmapText(gr, energyAmount + "/" + GameTables2.populationByZone[careerId - 1][1], 100 + 22, 175 + 35);
                    drawLevelProgress(gr, careerId, 50 + 2, 125 + 110);
                    drawBitmapText(gr, cashLabel + " ：", 50 + 2, 170 + 90);
                    drawFormattedValue(gr, 50 + 52, 155 + 105, cash + "");
                    break;
                }
                case 2: {
                    SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[29], effectCodes, 29 + 76, 30 + 170, 0, false);
                    drawCells(gr, 50, 65);
                    break;
                }
                case 1: {
                    byte charId = saveData[3];
                    gr.drawImage(helpImage, 50, 53, 0);
                    // With no character chosen (-1), the panel shows character 3, masked, and
                    // reads its save row.
                    if (charId == -1) {
                        drawMaskedImage(gr, characterImages[3], 15 + GameEngine.halfWidth - characterImages[3].getWidth() / 2 + 20, 63);
                        gr.setColor(colorB);
                        gr.fillRect(38, 185, 192, 2);
                        gr.setColor(borderColor);
                        gr.fillRect(38, 187, 192, 94);
                        SpriteRenderer.drawRegions(gr, spriteSheet, effectRows[29], effectCodes, 120, 202, 0, false);
                        gr.setColor(0);
                        gr.setFont(GameCanvas.smallFont);
                        drawBitmapText(gr, "好感度 Lv ", 50, 202);
                        drawBitmapText(gr, "" + carSaveData[3][2], 120, 202);
                        drawBitmapText(gr, careerText + " ：", 50, 227);
                        byte partB = carSaveData[3][2];
                        // Level 3 maps to column 2, so each zoneSets row is read with at most
                        // three entries.
                        drawProgressBar(gr, GameTables2.zoneSets[3][2][partB == 3 ? 2 : partB], progress[3], 50, 252);
                        break;
                    }
                    // Clips the portrait to a 113 by 118 window, then restores the full-screen
                    // clip for the rest of the frame.
                    gr.clipRect(110, 65, 113, 118);
                    gr.drawImage(characterImages[charId], 110, 65, 0);
                    gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    gr.setColor(colorB);
                    gr.fillRect(50, 185, 182, 2);
                    gr.setColor(0);
                    gr.setFont(GameCanvas.smallFont);
                    drawBitmapText(gr, "好感度 Lv   " + carSaveData[charId][2], 55, 202);
                    drawBitmapText(gr, careerText + " ：", 55, 227);
                    byte partB = carSaveData[charId][2];
                    // At the top level the limit is passed as both value and maximum, so the bar
                    // draws full.
                    if (partB == 3) {
                        drawProgressBar(gr, GameTables2.zoneSets[charId][2][partB == 3 ? 2 : partB], GameTables2.zoneSets[charId][2][partB == 3 ? 2 : partB], 55, 257);
                        break;
                    }
                    drawProgressBar(gr, GameTables2.zoneSets[charId][2][partB == 3 ? 2 : partB], progress[charId], 55, 257);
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
            drawBottomText(gr, backLabel);
            gr.drawImage(buttonImage2, 0, buttonImage.getHeight() + 5, 0);
            int boardT = boardType, selIdx = selectedIndex2, layoutSel = selectedSubIndex;
            int bgW = 204, bgH = 120;
            int bgX = buttonX, bgY = buttonY;
            // Route map entries are 1-based; subtracting 1 gives the row in timingSets. In that
            // row, element 0 picks the track, 1 the mode and 2 the lap count.
            byte timingIdx = (byte) (GameTables2.routeMapSets[boardType][selectedIndex2][selectedSubIndex] - 1);
            short rewardId = GameTables2.timingSets[boardType][timingIdx][0];
            SpriteRenderer.drawScaledRgbRegions(gr, itemImage, iconRects[rewardId], iconCoords, bgX, bgY + 14, 0, false, bgW, bgH);
            // Covers the scaled backdrop with a filled rectangle of the same size.
            fillRect(gr, bgX, bgY + 14, bgW, bgH, 0x8F000000);
            switch (boardT) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    drawBoard(gr, selIdx, layoutSel, boardT, bgX, bgY, bgW, 133);
                    break;
                }
                default:
                    break;
            }
            /* bottom description panel */
            int panelX = 5;
            int panelY = buttonImage.getHeight() + 5 + buttonImage2.getHeight() - 25;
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
            byte p = (byte) (GameTables2.routeMapSets[boardType][selectedIndex2][selectedSubIndex] - 1);
            if (carPartCounts[boardType][p] > 0) {
                drawTopText(gr, aboutText);
            }
            drawShadowText(gr, itemDescriptions[GameTables2.timingSets[boardType][p][1]], panelX + 12, row1Y, 0, 0xFFFF00);
            int row2Y = row1Y + (spacing + gr.getFont().getHeight());
            String s1 = trackLabel + trackNames[GameTables2.timingSets[boardType][p][0]];
            drawShadowText(gr, s1, panelX + 12, row2Y, 0, 0xFFFFFF);
            // Laps are placed after the track text at charWidth per character plus 12; the badge
            // sits three characters and 5 pixels further on.
            drawShadowText(gr, GameTables2.timingSets[boardType][p][2] + "圈 ", panelX + 12 + s1.length() * charWidth + 12, row2Y, 0, 0xFFFFFF);
            SpriteRenderer.drawRegions(gr, badgeSheet, angleLayouts[GameTables2.timingSets[boardType][p][0]], angles, panelX + 12 + s1.length() * charWidth + charWidth * 3 + 5, row2Y - 4, 0, false);
            int row3Y = row2Y + (spacing + gr.getFont().getHeight());
            // The third row depends on the mode: best time, starting time, roses to collect, fence
            // hits allowed, or enemy cars to wreck.
            switch ((byte) GameTables2.timingSets[boardType][p][1]) {
                case 0: {
                    drawShadowText(gr, bestScoreLabel + formatTime(bestRecords[GameTables2.timingSets[boardType][p][0]]), panelX + 12, row3Y, 0, 0xFFFFFF);
                    break;
                }
                case 1: {
                    short configIdx = GameTables2.timingSets[boardType][p][0];
                    short totalTime = GameTables2.layoutSets[configIdx][0][1];
                    drawShadowText(gr, "初始时间 " + totalTime + " 秒", panelX + 12, row3Y, 0, 0xFFFFFF);
                    break;
                }
                case 2: {
                    int configIdx = GameTables2.timingSets[boardType][p][0];
                    // Reward rows are shared by groups of three tracks, so track 7 reads row 2.
                    configIdx /= 3;
                    short totalTime = GameTables2.rewardSets[configIdx][0][0];
                    drawShadowText(gr, "收集玫瑰 " + totalTime + " 朵", panelX + 12, row3Y, 0, 0xFFFFFF);
                    break;
                }
                case 3: {
                    short totalTime = GameTables2.delaySets[boardType][p][1];
                    drawShadowText(gr, "碰撞上限 " + totalTime + " 栅栏", panelX + 12, row3Y, 0, 0xFFFFFF);
                    break;
                }
                case 4: {
                    short totalTime = GameTables2.delaySets[boardType][p][1];
                    drawShadowText(gr, "需要撞毁敌车数量 " + totalTime, panelX + 12, row3Y, 0, 0xFFFFFF);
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
            drawBottomText(gr, backLabel);
            if (previewImage != null) {
                // The crop is centred in the 100-pixel band from y 74, then lifted by 20. For row
                // 0 (height 64) the car is at y 72 and the shadow at 72 + 32 - 2 = 102.
                SpriteRenderer.drawRegions(gr, animSheet, animFrames2[2], animSlots, GameEngine.screenWidth - carColors[currentIndex2][2] >> 1, (74 + (100 - carColors[currentIndex2][3] >> 1) + (carColors[currentIndex2][3] >> 1) - 2) - 20, 0, false);
                // Transform 2 is Sprite.TRANS_MIRROR, so the crop is drawn flipped horizontally.
                gr.drawRegion(previewImage, carColors[currentIndex2][0], carColors[currentIndex2][1], carColors[currentIndex2][2], carColors[currentIndex2][3], 2, GameEngine.screenWidth - carColors[currentIndex2][2] >> 1, (74 + (100 - carColors[currentIndex2][3] >> 1)) - 20, 0);
            }
            int arrowY = footerImage.getHeight() - 20;
            // arrowY is lowered by 20 inside the call, so the tab panel gets footer height minus
            // 40.
            drawTabPanel(gr, selectedIndex2, 1, arrowY -= 20);
            String stars = "" + cash;
            // thousands separators widen the label
            int labelW = stars.length() * baseSpeed + stars.length() / 3 * baseSpeed + 11;
            drawFormattedValue(gr, GameEngine.screenWidth - labelW >> 1, GameEngine.screenHeight - 15, stars);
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
            int tabX = (GameEngine.screenWidth - bannerImages[selectedIndex2].getWidth() >> 1) + slideOffset;
            drawSlotBar(gr, selectedIndex2, tabX, 41);
            drawAnimatedPair(gr, 20, 40, 200, selectedIndex2, 5, false);
            drawBottomText(gr, backLabel);
            // The hint is hidden while the message box is showing.
            if (isUnlocked(selectedIndex2) && !animationStopped) {
                String title = footerHint;
                int hintX = 4;
                int hintY = GameEngine.screenHeight - charWidth - 4 - 4;
                gr.setFont(GameCanvas.smallFont);
                drawColoredBitmapText(gr, title, hintX, hintY, 0xFFFF);
            }
            drawPreviewImage(gr);
            if (selectedIndex2 == currentIndex2) {
                SpriteRenderer.drawRegions(gr, animSheet, animFrames2[39], animSlots, 152, 135, 0, false);
            }
            drawItemCard(gr, selectedIndex2, 5, footerImage.getHeight() + 3, GameEngine.screenWidth - 10);
            /* cash with thousands separator */
            gr.setFont(GameCanvas.smallFont);
            int cashFontW = gr.getFont().stringWidth("1,200,000");
            int cashFontH = gr.getFont().getHeight();
            String stars = "" + cash;
            int labelW = stars.length() * 6 + stars.length() / 3 * 6 + 10;
            drawFormattedValue(gr, GameEngine.screenWidth - labelW >> 1, GameEngine.screenHeight - 15, stars);
            // A price, the table value times 10000, is shown only when the stage table entry is
            // below 2.
            if (stageTable[selectedIndex2][1] < 2) {
                int arrY = footerImage.getHeight() - 13;
                stars = "" + LevelTables.tables[selectedIndex2][9][0] * 10000;
                labelW = stars.length() * 6 + stars.length() / 3 * 6 + 10;
                drawFormattedValue(gr, GameEngine.screenWidth - labelW >> 1, arrY, stars);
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
            drawCharacterPanel(gr);
            drawHeader(gr, 11);
            if (availableCharacters.length > 1) {
                drawAnimatedPair(gr, 30, 105, GameEngine.screenWidth - 60, 0, 0, true);
            }
            drawBottomText(gr, backLabel);
            byte careerId = carSaveData[availableCharacters[selectedIndex2]][2];
            if (careerId < 3) {
                drawTopText(gr, continueText);
            }
            // The portrait is centred, with per-character nudges: +20 for id 3, -8 for id 2.
            gr.drawImage(characterImages[availableCharacters[selectedIndex2]],
                    GameEngine.halfWidth - characterImages[availableCharacters[selectedIndex2]].getWidth() / 2
                        + (availableCharacters[selectedIndex2] == 3 ? 20 : availableCharacters[selectedIndex2] == 2 ? -8 : 0),
                    52, 0);
            drawPanelFrame(gr, 6, 175, 229, 55);
            gr.setColor(colorB);
            gr.drawRect(105, 198, 127, charWidth * 5);
            gr.drawRect(104, 198, 128, charWidth * 5 + 1);
            int id = availableCharacters[selectedIndex2];
            // Centres the note in a 55-pixel cell. Four characters at charWidth 12 give x 9 + 3 =
            // 12.
            drawBitmapText(gr, notes[id], 9 + (55 - notes[id].length() * charWidth >> 1), 178 + (21 - charWidth >> 1));
            gr.setColor(colorB);
            // Vertical gap between the level, affection and progress rows. With charWidth 12 it is
            // (99 - 36 - 25) / 2 = 19.
            int gap = (99 - charWidth * 3 - 20 - 5) / 2;
            byte zone = carSaveData[id][2];
            drawLevelLabels(gr, id, 120, 205);
            drawBitmapText(gr, "Lv", 14, 209);
            int badgeX = 29 + (charWidth << 1);
            // Without isReady the level badge is drawn at its normal size; otherwise it is scaled
            // up.
            if (!isReady) {
                SpriteRenderer.drawRegions(gr, aniImage, Game.gameScreen.aniFrameSets[zone + 10], aniFrames, badgeX, 208, 0, false);
            } else {
                short[] relations = aniFrameSets[zone + 10];
                short p = (short) (relations[0] << 2);
                short x = aniFrames[p];
                short y = aniFrames[p + 1];
                short wid = aniFrames[p + 2];
                short hei = aniFrames[p + 3];
                // the badge grows with the blink counter
                int newWidth = wid + stage;
                int newHeight = hei + stage;
                gr.drawImage(FixedMath.resizeImage(aniImage, x, y, wid, hei, newWidth, newHeight, 0), badgeX, 208, 0);
            }
            int affY = 209 + (charWidth + gap);
            SpriteRenderer.drawRegions(gr, cursorImage, laneLayouts[3], lanePositions, 14, affY - 10, 0, false);
            drawTriangle(gr, 44, affY + 2, 8, 0xFFFFFF);
            drawBitmapText(gr, "" + bonusScore, 64, affY);
            affY += charWidth + gap;
            drawBitmapText(gr, careerText, 14, affY);
            if (zone == 3) {
                drawProgressBar(gr, GameTables2.zoneSets[id][2][zone == 3 ? 2 : zone], GameTables2.zoneSets[id][2][zone == 3 ? 2 : zone], 14 + charWidth * 3 + 7, affY - 3);
                break;
            }
            drawProgressBar(gr, GameTables2.zoneSets[id][2][zone == 3 ? 2 : zone], progress[id], 14 + charWidth * 3 + 7, affY - 3);
            break;
        }
        default:
            break;
    }

    // Overlays are painted after the screen so they sit on top of it.
    if (active) {
        drawOptionMenu(g);
    }
    if (animationStopped) {
        // Centred vertically using messageBoxHeight.
        drawMessageBox(g, 0, GameEngine.screenHeight - messageBoxHeight >> 1);
    }
}
}
