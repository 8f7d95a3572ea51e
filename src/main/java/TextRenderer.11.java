/*
 * Draws the upgrade and selection screens with MIDP lcdui: a side menu of sprite entries, a
 * scrolling strip of banner images, a preview thumbnail, a four-row stat panel and a two-choice
 * confirm screen. Stats come from CarData tables. loadCarSlotValues builds the installed stats and
 * copies them into currentLevel as the baseline. previewCarSlots rebuilds only statValues for a
 * candidate slot level, and drawCarSection compares the two arrays row by row to colour text and
 * draw change stripes. The image, frame and data fields used by SpriteRenderer.drawRegions must be
 * non-null before any draw method runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{

    private static String[] textLines;
    private static int loadStep;
    byte[] prevPrices = new byte[]{(byte) 0x01, (byte) 0x01};
    public static int menuLevel;
    public static int menuPage;
    private Image[] bannerImages; // level text sprite
    public long[] timers = new long[10];
    public static int menuResult;
    private static int selectedIndex;
    private static int hoverIndex;
    private static Image logoImage;
    private static Image[] buttonImages;
    private Image previewImage = null;// car thumbnail
    private Image cursorIcon;// arrow image indicator
    public Image animationImage2;
    private int currentIndex = 0;
    public static byte[] textByteTable;
    /**
     * Installed level per row (up to six) and slot column; the loops read only columns 1 to 7, and
     * 0 means nothing installed. Slot 2's value indexes CarData.slotLevels directly, while the
     * other slots subtract one first.
     */
    public byte[][] textTable2 = new byte[6][8];
    public static String secondOptionText;
    public static String firstOptionText;
    public static String previewCaption;
    private static String secondMenuText;
    private static String firstMenuText;
    private static String firstStatLabel;
    private static String secondStatLabel;
    private static String thirdStatLabel;
    private static String fourthStatLabel;
    private static String firstStatUnit;
    private static String secondStatUnit;
    private static String thirdStatUnit;
    private static String fourthStatUnit;
    static short[] iconData;
    static short[][] iconFrames;
    static Image iconImage;
    private static short[] titleData;
    private static short[][] titleFrames;
    private static Image titleImage;
    private short[] effectLevel;
    private short[][] effectForms;
    private Image spriteImage;
    // source regions of the car previews: x, y, width, height
    public int[][] carColors = new int[][]{
        {0, 115, 115, 64},
        {78, 55, 109, 54},
        {95, 183, 103, 53},
        {78, 55, 105, 54},
        {88, 51, 113, 61},
        {78, 55, 104, 52}
    };
    private short[] priceLevel;
    private short[][] priceForm2;
    private Image priceImage;

    // sprite frames of the side menu entries, per screen
    private byte[][] animTable = new byte[][]{
        {5, 6, 7, 8, 9},
        {9, 8, 5, 10, 12, 11},
        {7, 11, 5, 12, 9, 8},
        {13, 14, 16, 15, 7},
        {}, {}
    };
    private String[] stringTable = null;
    /**
     * Four stat values being shown; the index also matches the slot type that applyCarSlots adds
     * into.
     */
    short[] statValues;
    /**
     * Baseline stats copied from statValues by loadCarSlotValues; drawCarSection measures every
     * change against this array.
     */
    private short[] currentLevel;
    private int scrollOffset = 0;
    private boolean showDialog = false;
    String[][] carDetails = null;
    private static int messageBarY;
    public static int charWidth;
    private String[] wrappedMessage = null;

    /**
     * Lays out four equal rows inside the box, each with a right-aligned label, a framed bar, a
     * value with unit, and stripes wherever statValues differs from currentLevel.
     */
    private void drawCarSection(Graphics graphics, int x, int y, int width, int height)
    {
        SpriteRenderer.drawRegions(graphics, spriteImage, effectForms[29], effectLevel, x + width - 103 - 5, y + (height - 44 >> 1), 0, false);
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
        drawLabel(graphics, firstStatLabel, x + (4 - firstStatLabel.length()) * step, rowY);
        drawPanelFrame(graphics, barX + 3, rowY + 2);
        // Scales the value to a bar of at most 76 pixels relative to CarData.initUnits; for
        // example, 150 against 200 gives 150 * 100 / 200 = 75, then 75 * 76 / 100 = 57.
        int baseBar = currentLevel[0] * 100 / CarData.initUnits[0] * 76 / 100;
        int newBar = statValues[0] * 100 / CarData.initUnits[0] * 76 / 100;
        // The fill is clamped so that a value above the reference unit does not spill past the
        // frame.
        drawBarFill(graphics, barX + 4, rowY + 3, baseBar > 75 ? 75 : baseBar);
        int textX = barX + 36 + 75;
        if (currentLevel[0] > statValues[0]) {
            drawColoredText(graphics, statValues[0] + separator + firstStatUnit, textX, rowY, 0xff0000);
            int diff = baseBar - newBar;
            // At least two stripes are drawn, so a change smaller than two pixels still shows.
            int stripes = diff < 2 ? 2 : diff;
            // Each stripe leans eight pixels to the right, so starting at baseBar + 8 - stripes
            // makes a decrease marker end at the tip of the current bar.
            drawChangeMarker(graphics, barX + 4 + baseBar + 8 - stripes, rowY, stripes, 0xff0000);
        } else if (currentLevel[0] < statValues[0]) {
            int diff = newBar - baseBar;
            // An increase marker starts at the tip of the current bar and extends by the gain.
            drawChangeMarker(graphics, barX + 4 + baseBar + 8, rowY, diff < 2 ? 2 : diff, 0xff00);
            drawColoredText(graphics, statValues[0] + separator + firstStatUnit, textX, rowY, 0xff00);
        } else {
            drawLabel(graphics, statValues[0] + separator + firstStatUnit, textX, rowY);
        }

        rowY += step + rowGap;
        drawLabel(graphics, secondStatLabel, x + (4 - secondStatLabel.length()) * step, rowY);
        drawPanelFrame(graphics, barX + 3, rowY + 2);
        baseBar = currentLevel[1] * 100 / CarData.initUnits[1] * 76 / 100;
        newBar = statValues[1] * 100 / CarData.initUnits[1] * 76 / 100;
        drawBarFill(graphics, barX + 4, rowY + 3, baseBar > 75 ? 75 : baseBar);
        if (currentLevel[1] > statValues[1]) {
            drawColoredText(graphics, statValues[1] + separator + secondStatUnit, textX, rowY, 0xff0000);
            int diff = baseBar - newBar;
            int stripes = diff < 2 ? 2 : diff;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8 - stripes, rowY, stripes, 0xff0000);
        } else if (currentLevel[1] < statValues[1]) {
            drawColoredText(graphics, statValues[1] + separator + secondStatUnit, textX, rowY, 0xff00);
            int diff = newBar - baseBar;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8, rowY, diff < 2 ? 2 : diff, 0xff00);
        } else {
            drawLabel(graphics, statValues[1] + separator + secondStatUnit, textX, rowY);
        }

        // lower is better for this stat, so the bar is inverted and the colours swapped
        rowY += step + rowGap;
        drawLabel(graphics, thirdStatLabel, x + (4 - thirdStatLabel.length()) * step, rowY);
        drawPanelFrame(graphics, barX + 3, rowY + 2);
        // This row divides instead of multiplying, so a larger value gives a shorter bar; for
        // example, 2500 against 2000 gives 7600 / 125 = 60 pixels.
        baseBar = 7600 / (currentLevel[2] * 100 / CarData.initUnits[2]);
        newBar = 7600 / (statValues[2] * 100 / CarData.initUnits[2]);
        drawBarFill(graphics, barX + 4, rowY + 3, baseBar > 75 ? 75 : baseBar);
        if (currentLevel[2] > statValues[2]) {
            // A drop in this value is shown in green and a rise in red, the reverse of the other
            // rows.
            drawColoredText(graphics, statText(statValues[2]) + separator + thirdStatUnit, textX, rowY, 0xff00);
            int diff = newBar - baseBar;
            int stripes = diff < 2 ? 2 : diff;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8 - stripes, rowY, stripes, 0xff00);
        } else if (currentLevel[2] < statValues[2]) {
            drawColoredText(graphics, statText(statValues[2]) + separator + thirdStatUnit, textX, rowY, 0xff0000);
            int diff = baseBar - newBar;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8, rowY, diff < 2 ? 2 : diff, 0xff0000);
        } else {
            drawLabel(graphics, statText(statValues[2]) + separator + thirdStatUnit, textX, rowY);
        }

        rowY += step + rowGap;
        drawLabel(graphics, fourthStatLabel, x + (4 - fourthStatLabel.length()) * step, rowY);
        drawPanelFrame(graphics, barX + 3, rowY + 2);
        baseBar = currentLevel[3] * 100 / CarData.initUnits[3] * 76 / 100;
        newBar = statValues[3] * 100 / CarData.initUnits[3] * 76 / 100;
        drawBarFill(graphics, barX + 4, rowY + 3, baseBar > 76 ? 76 : baseBar);
        if (currentLevel[3] > statValues[3]) {
            drawColoredText(graphics, statValues[3] + separator + fourthStatUnit, textX, rowY, 0xff0000);
            int diff = baseBar - newBar;
            int stripes = diff < 2 ? 2 : diff;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8 - stripes, rowY, stripes, 0xff0000);
        } else if (currentLevel[3] < statValues[3]) {
            drawColoredText(graphics, statValues[3] + separator + fourthStatUnit, textX, rowY, 0xff00);
            int diff = newBar - baseBar;
            drawChangeMarker(graphics, barX + 4 + baseBar + 8, rowY, diff < 2 ? 2 : diff, 0xff00);
        } else {
            drawLabel(graphics, statValues[3] + separator + fourthStatUnit, textX, rowY);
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
     * Rebuilds statValues from the base table rows, applies every installed slot level, and then
     * freezes the result as the currentLevel baseline.
     */
    private void loadCarSlotValues(int slotIndex) {
        statValues[0] = CarData.tables[slotIndex][2][0];
        statValues[1] = CarData.tables[slotIndex][8][0];
        short low = CarData.tables[slotIndex][3][0];
        short lowValue = CarData.tables[slotIndex][3][2];
        short high = CarData.tables[slotIndex][4][0];
        short highValue = CarData.tables[slotIndex][4][2];
        int torque;
        // The third stat is derived from the rows 3 and 4 values with integer arithmetic; for
        // example, low 200 and high 400 take the second branch and give 100000 / 50000 * 100 =
        // 200.
        if (low < 100) {
            torque = high + (lowValue - low) / highValue * (100 - low);
        } else {
            torque = 100000 / (low * 100000 / high) * 100;
        }
        statValues[2] = (short) torque;
        statValues[3] = CarData.tables[slotIndex][1][0];
        for (int slot = 1; slot < 8; slot++) {
            if (textTable2[slotIndex][slot] > 0) {
                // Slot 2 indexes its level table without subtracting one, and every other slot
                // subtracts one, matching the layout of textTable2.
                applyCarSlots(CarData.slotLevels[slot - 1][textTable2[slotIndex][slot] - (slot == 2 ? 0 : 1)], slotIndex);
            }
        }
        // Taking the baseline only here means a later preview call changes statValues alone, and
        // drawCarSection can show the difference.
        System.arraycopy(statValues, 0, currentLevel, 0, currentLevel.length);
    }

    /**
     * Each entry is a pair of slot type and percentage. Its modifier is computed from the
     * unmodified table value and not from the running statValues, so several upgrades add up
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
                    modifier = (CarData.tables[carIndex][2][0] * diff) / 100;
                    break;
                }
                case 1: {
                    short diff = (short) (slotData[i][1] - 100);
                    modifier = (CarData.tables[carIndex][8][0] * diff) / 100;
                    break;
                }
                case 2: {
                    short diff = (short) (slotData[i][1] - 100);
                    short low = CarData.tables[carIndex][3][0];
                    short lowValue = CarData.tables[carIndex][3][2];
                    short high = CarData.tables[carIndex][4][0];
                    short highValue = CarData.tables[carIndex][4][2];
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
            // Types outside 0 to 3 keep a modifier of 0 but still index statValues with their
            // type.
            statValues[slotType] += modifier;
        }
    }

    /**
     * Computes statValues as if slot levelIndex held level slotIndex while every other slot keeps
     * its installed level. A slotIndex of 0 previews that slot as empty, and currentLevel is left
     * as the comparison baseline.
     */
    private void previewCarSlots(int carIndex, int levelIndex, int slotIndex) {
        statValues[0] = CarData.tables[carIndex][2][0];
        statValues[1] = CarData.tables[carIndex][8][0];
        short low = CarData.tables[carIndex][3][0];
        short lowValue = CarData.tables[carIndex][3][2];
        short high = CarData.tables[carIndex][4][0];
        short highValue = CarData.tables[carIndex][4][2];
        int torque;
        if (low < 100) {
            torque = high + (lowValue - low) / highValue * (100 - low);
        } else {
            torque = 100000 / (low * 100000 / high) * 100;
        }
        statValues[2] = (short) torque;
        statValues[3] = CarData.tables[carIndex][1][0];
        for (int i = 1; i < 8; i++) {
            // The candidate level is always looked up at slotIndex - 1, even for slot 2.
            if (i == levelIndex && slotIndex > 0) {
                applyCarSlots(CarData.slotLevels[i - 1][slotIndex - 1], carIndex);
            } else if (i != levelIndex || slotIndex != 0) {
                if (textTable2[carIndex][i] > 0) {
                    int slotNum = textTable2[carIndex][i] - (i != 2 ? 1 : 0);
                    applyCarSlots(CarData.slotLevels[i - 1][slotNum], carIndex);
                }
            }
        }
    }

    // formats a value in thousandths with one decimal place
    private static String statText(int value) {
        // Splits thousandths into a whole part and one truncated decimal, so 2547 becomes "2.5"
        // and 3050 becomes "3.0".
        String value2 = "" + value / 1000;
        value2 = value2 + ".";
        return value2 + value % 1000 / 100;
    }

    /**
     * Draws the sprite entries listed in animTable for this screen as a vertical column, and marks
     * the hovered entry with an overlay frame.
     */
    private void drawSideMenu(Graphics graphics, int menuIndex, int x, int itemY) {
        if (animTable[menuIndex].length > 0) {
            // The backing panel grows 16 pixels per entry plus 6, while the entries themselves
            // step 15 pixels apart.
            fillRect(graphics, 220, 74, 15, (animTable[menuIndex].length << 4) + 6, -1711276033);
            SpriteRenderer.drawRegions(graphics, priceImage, priceForm2[3], priceLevel, 220, 65, 0, false);
            for (int i = 0; i < animTable[menuIndex].length; i++) {
                SpriteRenderer.drawRegions(graphics, priceImage, priceForm2[animTable[menuIndex][i]], priceLevel, 221, itemY, 0, false);
                if (hoverIndex == i) {
                    SpriteRenderer.drawRegions(graphics, priceImage, priceForm2[4], priceLevel, 219, itemY - 2, 0, false);
                }
                itemY += 15;
            }
            // The closing frame goes just below the last entry, because itemY has been advanced
            // past every row.
            SpriteRenderer.drawRegions(graphics, priceImage, priceForm2[17], priceLevel, 220, itemY + 3, 0, false);
        }
        // Frame 39 is drawn only when the given screen is the one in currentIndex.
        if (menuIndex == currentIndex) {
            SpriteRenderer.drawRegions(graphics, priceImage, priceForm2[39], priceLevel, 152, 135, 0, false);
        }
    }

    /**
     * Centres the thumbnail region from carColors horizontally and within a 100-pixel band
     * starting at y 74; for example, a width of 115 and height of 64 on a 240-pixel screen gives x
     * = 62 and y = 74 + 18 = 92.
     */
    private void drawPreview(Graphics graphics) {
        if (previewImage != null) {
            SpriteRenderer.drawRegions(graphics, priceImage, priceForm2[2], priceLevel,
                    (GameEngine.screenWidth - carColors[selectedIndex][2] >> 1) - 5,
                    72 + (100 - carColors[selectedIndex][3] >> 1) + (carColors[selectedIndex][3] >> 1) - 2, 0, false);
            // Status values other than 0 and 1 draw the plain thumbnail with a caption; transform
            // 2 (Sprite.TRANS_MIRROR) flips it horizontally.
            if (carStatus[selectedIndex][1] != 0 && carStatus[selectedIndex][1] != 1) {
                graphics.drawRegion(previewImage, carColors[selectedIndex][0], carColors[selectedIndex][1],
                        carColors[selectedIndex][2], carColors[selectedIndex][3], 2,
                        GameEngine.screenWidth - carColors[selectedIndex][2] >> 1, 74 + (100 - carColors[selectedIndex][3] >> 1), 0);
                drawCaption(graphics, previewCaption);
            } else {
                // For status 0 or 1 the region's pixels are copied and passed through
                // FixedMath.filterPixels, then rebuilt with createRGBImage keeping alpha, so the
                // thumbnail is drawn altered and without a caption.
                int[] pixels = FixedMath.getRegionPixels(previewImage, carColors[selectedIndex][0], carColors[selectedIndex][1],
                        carColors[selectedIndex][2], carColors[selectedIndex][3]);
                FixedMath.filterPixels(pixels, (byte) -1);
                graphics.drawRegion(Image.createRGBImage(pixels, carColors[selectedIndex][2], carColors[selectedIndex][3], true),
                        0, 0, carColors[selectedIndex][2], carColors[selectedIndex][3], 2,
                        GameEngine.screenWidth - carColors[selectedIndex][2] >> 1, 74 + (100 - carColors[selectedIndex][3] >> 1), 0);
            }
        }
        // Status 0 also gets the frame 21 overlay centred over the thumbnail.
        if (carStatus[selectedIndex][1] == 0) {
            SpriteRenderer.drawRegions(graphics, priceImage, priceForm2[21], priceLevel, GameEngine.screenWidth - 15 >> 1, 110, 0, false);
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
        // scrollOffset shifting its left edge.
        graphics.setClip(x - 20 - bannerImages[0].getWidth() - scrollOffset, 36, bannerImages[1].getWidth() * 3 + 40 + 15, 45);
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
     * Draws the confirm screen: when showDialog is set, a message box with two options; otherwise
     * two large buttons. selectedIndex 0 or 1 marks the chosen one in red or with the highlighted
     * button image.
     */
    private void drawConfirmScreen(Graphics graphics) {
        Background.draw(graphics);
        drawFrame(graphics);
        drawHeader(graphics);
        // Frame index textByteTable[0] + 1 skips frame 0, which drawTitleFrame always draws as the
        // base.
        drawTitleFrame(graphics, GameEngine.screenWidth - titleData[2] >> 1, 40, textByteTable[0] + 1);
        drawCarDetails(graphics, textByteTable[0], GameEngine.screenWidth - titleData[2] >> 1, 40);
        if (showDialog) {
            graphics.setColor(0x111111);
            graphics.fillRect(GameEngine.screenWidth - 160 >> 1, 80, 160, 175);
            int lineY = 100;
            for (int i = 0; i < wrappedMessage.length; i++) {
                String line = wrappedMessage[i];
                int lineWidth = 0;
                // Line width is estimated as charWidth per character, so centring assumes every
                // glyph is equally wide.
                for (int c = 0; c < line.length(); c++) {
                    lineWidth += charWidth;
                }
                drawLabel(graphics, line, (GameEngine.screenWidth - lineWidth >> 1) - 4, lineY);
                lineY += charWidth + 15;
            }
            // This equals the y that follows the last message line plus 10, so the options sit
            // just under the text.
            int optionY = 100 + (charWidth * wrappedMessage.length + 15 * wrappedMessage.length + 10);
            int optionX = GameEngine.screenWidth - charWidth >> 1;
            drawColoredText(graphics, firstOptionText, optionX, optionY, selectedIndex == 0 ? 0xff0000 : 0xffffff);
            drawColoredText(graphics, secondOptionText, optionX, optionY + 30, selectedIndex == 1 ? 0xff0000 : 0xffffff);
            if (selectedIndex == 0) {
                graphics.drawImage(cursorIcon, optionX - cursorIcon.getWidth(), optionY, 0);
            } else if (selectedIndex == 1) {
                graphics.drawImage(cursorIcon, optionX - cursorIcon.getWidth(), optionY + 30, 0);
            }
        } else {
            // Both buttons share an x centred on the length of secondMenuText at 20 pixels per
            // character.
            int buttonX = GameEngine.screenWidth - secondMenuText.length() * 20 >> 1;
            int buttonY = 180;
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    // The selected button uses image 1 and the other uses image 0, because each
                    // index tests for the other choice being selected.
                    drawButton(graphics, buttonImages[selectedIndex == 1 ? 0 : 1], firstMenuText, buttonX, 180);
                } else {
                    drawButton(graphics, buttonImages[selectedIndex == 0 ? 0 : 1], secondMenuText, buttonX, 223);
                }
                // The cursor follows buttonY, which steps by 43 to match the fixed button
                // positions 180 and 223.
                if (i == selectedIndex) {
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
        if (stringTable != null) {
            // lines wider than the screen start at x, shorter ones are centred
            if (textWidth(graphics, stringTable[lineIndex]) > GameEngine.screenWidth) {
                drawOutlinedText(graphics, stringTable[lineIndex], x, y, 0, 0xffffff);
                return;
            }
            drawOutlinedText(graphics, stringTable[lineIndex], GameEngine.screenWidth - textWidth(graphics, stringTable[lineIndex]) >> 1, y, 0, 0xffffff);
        }
    }

    /**
     * Frame 0 is the shared backing; the requested frame is drawn over it at the same position.
     */
    private static void drawTitleFrame(Graphics graphics, int x, int y, int frame) {
        SpriteRenderer.drawRegions(graphics, titleImage, titleFrames[0], titleData, x, y, 0, false);
        SpriteRenderer.drawRegions(graphics, titleImage, titleFrames[frame], titleData, x, y, 0, false);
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
        SpriteRenderer.drawRegions(graphics, iconImage, iconFrames[iconFrame], iconData, x, iconY + 3, 0, false);
        int textY = iconY + (charWidth + 10);
        graphics.drawString(carDetails[carIndex][1], x, textY, 0);
        // Restoring white keeps later text from inheriting the dark blue set above.
        graphics.setColor(0xffffff);
    }
}
