/*
 * Draws menu panels on a MIDP Graphics: a tabbed frame, per-tab option lists with yellow
 * highlighting and "$" prices, a bar scaled from energyAmount, a grid of part slots, and one- or
 * two-digit numbers. drawTabPanel is the main path. It draws the frame and the eight tab icons,
 * then picks the body by the selected tab: an icon row, a fixed three-row list, or drawOptionRows.
 * It ends by handing the space below to drawComparison. All of these read shared state: the
 * statics selectedIndex2 and selectedSubIndex, the fields currentIndex2, pressState, editing,
 * animationStopped and active, and the 0/1 flags in boardCells that decide which rows are greyed
 * or priced.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    private static int stage;
    byte[] flags = {1, 1};
    private boolean active;
    public static int screenWidth;
    private Image[] bannerImages;
    public long[] timers = new long[10];
    private static int selectedIndex2;
    private static int selectedSubIndex;
    private static Image background;
    private Image[] iconImages;
    private String[] buttonLabels = null;
    private int currentIndex2 = 0;
    short[] frameIndices = null;
    short[][] frameRegions = null;
    Image overlayImage = null;
    int energyAmount;
    /**
     * Rows have 4, 6, 8 and 12 entries; drawDifficultyStars walks the row chosen by
     * selectedSubIndex and turns each value into one slot sprite.
     */
    public byte[][] carPartCounts = {{1, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Flags indexed [page][row][slot], with page from currentIndex2, row from selectedIndex2 and
     * slot 0..2. A 0 makes the option after that slot show a price, and makes the top line show
     * errorText when that option is selected.
     */
    private byte[][][] boardCells = new byte[6][8][3];
    private boolean editing = false;
    public static String aboutText;
    private static String errorText;
    private String[][] colorNames;
    private int[][] colorValues;
    private String[] nameList = null;
    private String[][] descriptions = null;
    private short[] animSlots;
    private short[][] animFrames2;
    private Image animSheet;
    /**
     * Per-page lists of animFrames2 indices drawn as the tab-0 icon row; the panel only reads the
     * first four pages, and the last two are empty.
     */
    private byte[][] optionIcons = {
            {5, 6, 7, 8, 9},
            {9, 8, 5, 10, 12, 11},
            {7, 11, 5, 12, 9, 8},
            {13, 14, 16, 15, 7},
            new byte[0],
            new byte[0]
    };
    private boolean animationStopped = false;
    private int borderColor = 2447485;
    private int colorB = 12041666;
    /**
     * Index of the first visible option in drawOptionRows. It also moves the scroll thumb down 33
     * px per step.
     */
    private byte pressState = 0;
    public static int charWidth;

    /**
     * Scans rows in row-major order and returns {row, col} of the first cell equal to value, or
     * null when none matches or rows is empty. Each byte is widened before the compare, so a value
     * outside -128..127 never matches.
     */
    private static int[] findInNested(int value, byte[][] rows) {
        Object unused = null;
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
        // Digit sprites start at regionRows[10]. For 47, tens is 4, so row 14 is drawn, x moves 10
        // px, then row 17 is drawn. For 5, only row 15 is drawn, at the original x.
        if ((tens = value / 10) > 0) {
            SpriteRenderer.drawRegions(graphics, Game.gameScreen.sheetImage, Game.gameScreen.regionRows[tens + 10], Game.gameScreen.regionSlots, x, y, 0, false);
            x += 10;
        }
        SpriteRenderer.drawRegions(graphics, Game.gameScreen.sheetImage, Game.gameScreen.regionRows[value % 10 + 10], Game.gameScreen.regionSlots, x, y, 0, false);
    }

    public final void drawProgressBar(Graphics graphics, int level, int x, int y) {
        SpriteRenderer.drawRegions(graphics, overlayImage, frameRegions[0], frameIndices, x, y - 3, 0, false);
        int unused = 0;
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
        Object unused = null;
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
        graphics.drawRGB(pixels, 0, width, x, 63, width, height, true);
    }

    /**
     * Draws a header sprite pair, the label for selectedSubIndex, a "count/steps" line from
     * countStrongCells and GameTables2.stepSizes, then one slot per entry of that row of
     * carPartCounts.
     */
    private void drawDifficultyStars(Graphics graphics, int x, int y) {
        drawAnimatedPair(graphics, 50, 75, 168, 0, 0, true);
        drawBitmapText(graphics, buttonLabels[selectedSubIndex], 35 + (190 - buttonLabels[selectedIndex2].length() * charWidth + 6 >> 1), 75);
        byte[] parts = carPartCounts[selectedSubIndex];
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
     * first, then the tab icons (animFrames2[22 + s]), the raised selected tab, three separator
     * rows and the tab body. It ends with the comparison area.
     */
    private void drawTabPanel(Graphics graphics, int selected, int x, int y) {
        int slotX = 4;
        int rowY = y + 4;
        int width = GameEngine.screenWidth - 2;
        int height = GameEngine.screenHeight - y - 25;
        int unusedA = 0;
        int panelHeight = height;
        int panelWidth = width;
        int top = y;
        int unusedB = 0;
        Graphics gfx = graphics;
        TextRenderer self = this;
        gfx.setColor(self.borderColor);
        int unusedC = 0;
        int slotLeft = 1;
        gfx.fillRect(1, top + 4, 232, 18);
        gfx.fillRect(1, top + 27, panelWidth - 2, panelHeight - 25);
        gfx.fillTriangle(232, top, 232, top + 22, 236, top + 22);
        // Each of the eight tab outlines is a strip in borderColor edged with colorB, with two
        // slanted lines forming its right edge.
        for (int s = 0; s < 8; s++) {
            gfx.setColor(self.borderColor);
            gfx.fillRect(slotLeft, top, 28, 4);
            gfx.setColor(self.colorB);
            gfx.fillRect(slotLeft + 1, top + 1, 25, 2);
            gfx.fillRect(slotLeft + 1, top + 1, 2, 24);
            gfx.drawLine(slotLeft + 28 - 2, top + 1, slotLeft + 28 - 3 + 6, top + 24);
            gfx.drawLine(slotLeft + 28 - 3, top + 1, slotLeft + 28 - 4 + 6, top + 24);
            slotLeft += 29;
        }
        gfx.setColor(self.borderColor);
        gfx.drawRect(1, top + 24 + 2, panelWidth - 3, panelHeight - 24);
        gfx.setColor(self.colorB);
        gfx.drawRect(2, top + 24 + 3, panelWidth - 5, panelHeight - 24 - 2);
        gfx.drawRect(3, top + 24 + 4, panelWidth - 7, panelHeight - 24 - 4);
        graphics.setColor(13358559);
        for (int s = 0; s < 8; s++) {
            if (s == selected) {
                // Only the selected tab's name is printed, above the strip.
                drawBorderedText(graphics, nameList[s], slotX - 2, rowY - charWidth - 8, 0, 16777215);
            }
            SpriteRenderer.drawRegions(graphics, animSheet, animFrames2[s + 22], animSlots, slotX + 13, rowY + 11, 0, false);
            slotX += 29;
        }
        // Covers the whole tab strip with the ARGB fill. The selected tab is then redrawn on top
        // of it, so only that tab is drawn over the layer.
        fillRect(graphics, 1, rowY - 4, width - 2, 27, -2013265920);
        graphics.setColor(borderColor);
        graphics.fillRect(selected * 29 + 1 + 3, rowY - 1, 22, 27);
        graphics.fillTriangle(selected * 29 + 1 + 25, rowY - 2, selected * 29 + 1 + 25, rowY + 27, selected * 29 + 1 + 32, rowY + 27);
        graphics.setColor(colorB);
        graphics.drawLine(selected * 29 + 1 + 25, rowY - 2, selected * 29 + 1 + 31, rowY + 27);
        graphics.drawLine(selected * 29 + 1 + 26, rowY - 2, selected * 29 + 1 + 32, rowY + 27);
        graphics.fillRect(selected * 29 + 1 + 1, rowY - 3, 2, 27);
        graphics.fillRect(selected * 29 + 1 + 1, rowY - 3, 26, 2);
        SpriteRenderer.drawRegions(graphics, animSheet, animFrames2[selected + 22], animSlots, selected * 29 + 1 + 3 + 13, rowY + 11, 0, false);
        rowY += 25;
        // Three rows, each a 2 px black line plus a 15 px sprite, 17 px in all. After the loop
        // rowY is 51 px past the first row, which is why the bodies below start at rowY - 51.
        for (int s = 0; s < 3; s++) {
            graphics.setColor(0);
            graphics.fillRect(4, rowY, width - 8, 2);
            rowY = rowY + 2;
            SpriteRenderer.drawRegions(graphics, animSheet, animFrames2[30], animSlots, 4, rowY, 0, false);
            rowY = rowY + 15;
        }
        switch (selected) {
            case 0: {
                int index;
                int sub;
                int w;
                int textY;
                int cx, cy;
                int subIdx;
                int idx;
                Graphics gfx2;
                TextRenderer self2;

                index = this.currentIndex2;
                sub = selectedSubIndex;
                w = width;
                textY = rowY - 51;
                subIdx = sub;
                idx = index;
                gfx2 = graphics;
                self2 = this;

                // Pages 4 and above have no icon row; a fixed yellow label is drawn instead.
                if (idx >= 4) {
                    drawColoredBitmapText(gfx2, "无配色", 90, textY + 19, 16776960);
                    break;
                }

                drawTopText(gfx2, aboutText);

                // With n icons the row is n*12 + (n+1)*8 + 20 px wide, and ">>" halves the
                // remaining width. For n = 5 and width 238: (238 - 128) >> 1 = 55.
                cx = w - (
                        self2.optionIcons[idx].length * 12
                                + (self2.optionIcons[idx].length + 1 << 3)
                                + 20
                ) >> 1;
                cy = textY + 20;

                // While editing, cursor sprites 1 and 2 bracket the row, and frame 4 is drawn over
                // the icon at position selectedSubIndex.
                if (self2.editing) {
                    self2.drawCursorSprite(gfx2, (byte) 1, cx, cy - 1);
                }

                cx += 15;

                for (int k = 0; k < self2.optionIcons[idx].length; k++) {
                    SpriteRenderer.drawRegions(
                            gfx2,
                            self2.animSheet,
                            self2.animFrames2[self2.optionIcons[idx][k]],
                            self2.animSlots,
                            cx + 2, cy, 0, false
                    );

                    if (subIdx == k && self2.editing) {
                        SpriteRenderer.drawRegions(
                                gfx2,
                                self2.animSheet,
                                self2.animFrames2[4],
                                self2.animSlots,
                                cx, cy - 2, 0, false
                        );
                    }

                    cx += 20;
                }

                cx += 5;
                if (self2.editing) {
                    self2.drawCursorSprite(gfx2, (byte) 2, cx, cy);
                }
                break;
            }
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                // colorNames and colorValues are indexed by selectedIndex2 - 1, so selectedIndex2
                // must be at least 1 on these tabs.
                drawOptionRows(graphics, this.currentIndex2, selectedIndex2, selectedSubIndex, colorNames[selectedIndex2 - 1], colorValues[selectedIndex2 - 1], 60, rowY - 51);
                break;
            }
            // Fixed list of parts 1..3, where part p is selected when selectedSubIndex equals p -
            // 1 and reads flag slot p - 1.
            case 2: {
                int index;
                int row;
                int sub;
                String[] names;
                int[] values;
                int textY;
                Graphics gfx2;
                String s;

                int part;

                TextRenderer self2;

                index = this.currentIndex2;
                row = selectedIndex2;
                sub = selectedSubIndex;
                names = colorNames[selectedIndex2 - 1];
                values = colorValues[selectedIndex2 - 1];
                textY = rowY - 51;

                int[] values2 = values;
                String[] names2 = names;
                int subIdx = sub;
                int rowIdx = row;
                int idx = index;

                gfx2 = graphics;
                self2 = this;

                if (editing) {
                    // Shows errorText for a selected locked slot (flag 0, not slot 0). For slot 2
                    // this happens only when slot 1 is already 1; otherwise the regular aboutText
                    // is shown.
                    if (!self2.animationStopped && self2.boardCells[idx][rowIdx][subIdx] == 0 && subIdx > 0) {
                        if (subIdx == 2 && self2.boardCells[idx][rowIdx][subIdx - 1] == 1) {
                            drawTopText(gfx2, errorText);
                        } else if (subIdx != 2) {
                            drawTopText(gfx2, errorText);
                        }
                    } else if (!self2.animationStopped) {
                        drawTopText(gfx2, aboutText);
                    }
                } else if (!self2.animationStopped) {
                    // Inserts a space after the first character, so "AB" becomes "A B".
                    // substring(0, 1) needs a non-empty string.
                    s = self2.descriptions[4][0];
                    drawTopText(gfx2, new StringBuffer()
                            .append(s.substring(0, 1))
                            .append(" ")
                            .append(s.substring(1))
                            .toString());
                }

                textY += 3;
                Object unused0 = null;

                part = 1;

                for (; part <= 3; part++) {
                    if (subIdx + 1 == part && self2.editing && !self2.active) {
                        self2.drawCursorSprite(gfx2, (byte) 2, 45, textY - 1);
                    }

                    s = names2[part];

                    if (part == 1) {
                        if (subIdx + 1 == part) {
                            drawColoredBitmapText(gfx2, s, 60, textY, 16776960);
                        } else {
                            drawColoredBitmapText(gfx2, s, 60, textY, 16777215);
                        }

                    } else if (part == 2) {
                        if (part == subIdx + 1) {
                            drawColoredBitmapText(gfx2, s, 60, textY, 16776960);

                            // Part 2 gets a price while slot 1 is 0, in yellow when selected and
                            // white otherwise.
                            if (self2.boardCells[idx][rowIdx][1] == 0) {
                                s = new StringBuffer().append("").append(values2[part]).toString();
                                drawColoredBitmapText(gfx2, new StringBuffer().append("$").append(formatNumber(s)).toString(), 145, textY, 16776960);
                            }
                        } else {
                            drawColoredBitmapText(gfx2, s, 60, textY, 16777215);

                            if (self2.boardCells[idx][rowIdx][1] == 0) {
                                s = new StringBuffer().append("").append(values2[part]).toString();
                                drawColoredBitmapText(gfx2, new StringBuffer().append("$").append(formatNumber(s)).toString(), 145, textY, 16777215);
                            }
                        }

                    } else if (part == 3) {
                        String price;
                        // Part 3 shows only its name once slot 2 is set. It is greyed with its
                        // price while slot 1 is 0, and priced in yellow or white once slot 1 is 1.
                        if (self2.boardCells[idx][rowIdx][2] == 1) {
                            if (part == subIdx + 1) {
                                drawColoredBitmapText(gfx2, s, 60, textY, 16776960);
                            } else {
                                drawColoredBitmapText(gfx2, s, 60, textY, 16777215);
                            }
                        } else if (self2.boardCells[idx][rowIdx][1] == 0) {
                            // not yet available: greyed out
                            drawColoredBitmapText(gfx2, s, 60, textY, 11184810);
                            price = new StringBuffer().append("").append(values2[part]).toString();
                            drawColoredBitmapText(gfx2, new StringBuffer().append("$").append(formatNumber(price)).toString(), 145, textY, 11184810);
                        } else if (self2.boardCells[idx][rowIdx][1] == 1 && part == subIdx + 1) {
                            drawColoredBitmapText(gfx2, s, 60, textY, 16776960);
                            price = new StringBuffer().append("").append(values2[part]).toString();
                            drawColoredBitmapText(gfx2, new StringBuffer().append("$").append(formatNumber(price)).toString(), 145, textY, 16776960);
                        } else if (self2.boardCells[idx][rowIdx][1] == 1) {
                            drawColoredBitmapText(gfx2, s, 60, textY, 16777215);
                            price = new StringBuffer().append("").append(values2[part]).toString();
                            drawColoredBitmapText(gfx2, new StringBuffer().append("$").append(formatNumber(price)).toString(), 145, textY, 16777215);
                        }
                    }

                    // Row pitch is charWidth + 5 px, matching drawOptionRows.
                    textY += charWidth - 1 + 6;
                }

                break;
            }
        }

        // A black line and then a colorB line close the body, and drawComparison fills the rest
        // down to 22 px above the screen bottom.
        graphics.setColor(0);
        graphics.fillRect(4, rowY, width - 8, 2);
        rowY += 2;
        graphics.setColor(colorB);
        graphics.fillRect(4, rowY, width - 8, 2);
        drawComparison(graphics, 2, rowY, width - 4, GameEngine.screenHeight - rowY - 22);
    }

    /**
     * Shows the three options from pressState onward. column is relative to that window, so the
     * highlighted option is column + pressState. For example, pressState 2 and column 1 highlight
     * option 3, and the thumb sits 66 px down its track.
     */
    private void drawOptionRows(Graphics graphics, int page, int row, int column, String[] names, int[] values, int x, int y) {
        if (editing) {
            // scroll bar track and thumb
            SpriteRenderer.drawRegions(graphics, animSheet, animFrames2[37], animSlots, GameEngine.screenWidth - 12, y + 3, 0, false);
            SpriteRenderer.drawRegions(graphics, animSheet, animFrames2[38], animSlots, GameEngine.screenWidth - 12 + 1, y + 3 + 1 + this.pressState * 33, 0, false);
            // This is the flag slot just before the highlighted option, the same one that gives
            // that option its price below. It is negative at the very first option, so the guard
            // skips the array read there.
            int slot = this.pressState + column - 1;
            if (!animationStopped && slot >= 0 && boardCells[page][row][slot] == 0) {
                drawTopText(graphics, errorText);
            } else if (!animationStopped) {
                drawTopText(graphics, aboutText);
            }
        } else if (!animationStopped) {
            String s = descriptions[4][0];
            drawTopText(graphics, new StringBuffer().append(s.substring(0, 1)).append(" ").append(s.substring(1)).toString());
        }
        y += 3;
        Object unused = null;
        // names must have at least pressState + 3 entries. Option 0 never reads a flag, so it
        // never shows a price or the ":" suffix.
        for (int option = this.pressState; option < this.pressState + 3; option++) {
            if (column + this.pressState == option && editing && !active) {
                drawCursorSprite(graphics, (byte) 2, 45, y);
            }
            String label = names[option];
            // A locked option (previous slot still 0) gets ":" after its label and its "$" price
            // in column 145. Both are yellow when selected.
            if (option > 0 && boardCells[page][row][option - 1] == 0) {
                label = new StringBuffer().append(label).append(":").toString();
            }
            if (option == column + this.pressState) {
                drawColoredBitmapText(graphics, label, 60, y, 16776960);
            } else {
                drawBitmapText(graphics, label, 60, y);
            }
            if (option > 0 && boardCells[page][row][option - 1] == 0) {
                String cost = new StringBuffer().append("").append(values[option]).toString();
                if (option == column + this.pressState) {
                    drawColoredBitmapText(graphics, new StringBuffer().append("$").append(formatNumber(cost)).toString(), 145, y, 16776960);
                } else {
                    drawBitmapText(graphics, new StringBuffer().append("$").append(formatNumber(cost)).toString(), 145, y);
                }
            }
            y += charWidth - 1 + 6;
        }
    }
}
