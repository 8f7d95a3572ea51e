/*
 * Draws the game's menu and overlay screens and formats numbers for display. Most screens share
 * one layout: they clear and paint a background, draw a header, then drawPanel fills a bordered
 * box that starts just below the footer image and leaves charWidth plus 15 pixels at the bottom
 * for a hint line. Text is drawn through bitmap-text helpers and sprites through
 * SpriteRenderer.drawRegions. The sprites come from two sheet sets: spriteSheet with effectRows
 * and effectCodes, and animSheet with animFrames2, animSlots and animSequences. Static fields such
 * as selectedIndex2, stage, charWidth and the save arrays are shared by every instance, so a
 * cursor moved on one screen carries over to the next.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
	/**
	 * Static, so every instance sees the same array.
	 */
	private static String[] menuItems;
	/**
	 * Blink and dot counter. drawSlots advances it once per frame on the slot that has the cursor,
	 * and it wraps from 10 back to 0, so it stays in 0..10.
	 */
	private static int stage;
	/**
	 * The option box in drawOptionMenu is (charSpacing + 2) bold-font character widths wide.
	 */
	private static short charSpacing;
	private String[] labels;
	private String[] choices;
	/**
	 * Starts at -1, but setOptions and clearOptions both reset it to 0.
	 */
	private byte selectedIndex = -1;
	byte[] flags = { 1, 1 };
	private boolean active;
	public static int pageIndex;
	public static int screenWidth;
	public long[] timers = new long[10];
	public static int state;
	private static int selectedIndex2;
	private static Image background;
	private static Image[] buttonImages;
	private Image footerImage;
	private Image[] iconImages;
	Image bgImage;
	public static byte[] saveData;
	public static byte[][] carSaveData;
	private static Image[] characterImages;
	public static String aboutText;
	private static String backLabel;
	private static String hint;
	private short[] effectCodes;
	private short[][] effectRows;
	private Image spriteSheet;
	private String[] eventHints;
	private String eventTitle;
	private String eventSubtitle;
	private String doneText;
	private String eventNoteTwo;
	private String eventFooter;
	private String[] descriptions2;
	private String[] titles;
	private String[] notes;
	private short[] animSlots;
	private short[][] animFrames2;
	private short[][] animSequences;
	private Image animSheet;
	/**
	 * Indexes characterImages, titles and descriptions2 in step 2 of drawStateScreen, so it must
	 * be a valid index into all three.
	 */
	private byte cursor = 0;
	private boolean animationStopped = false;
	private String pendingMessage;
	/**
	 * One frame counter for each cursor animation. Animation number k (1..4) uses entry k - 1, and
	 * drawCursorSprite advances and wraps it.
	 */
	private byte[] keyHeld = new byte[4];
	/**
	 * Entry slots for drawStateScreen. Each holds a digit written by pushSlot, or -1 while the
	 * slot is still empty.
	 */
	private byte[] animFrames;
	/**
	 * Selects which page drawStateScreen shows (0 to 3). pushSlot only writes while it is 0.
	 */
	private byte animStep = 0;
	private int animX;
	private int animY;
	private int borderColor = 2447485;
	private int colorB = 12041666;
	String[] carNames = null;
	/**
	 * Used both as the width of one bitmap glyph and as the height of a text line when laying out
	 * panels.
	 */
	public static int charWidth;
	/**
	 * drawMessageBox uses it as the per-line height for its rounded background.
	 */
	public static int initialSpeed;

    /**
     * Sets the flag that stops drawCursorSprite and wraps the given text at 180 into labels, which
     * drawMessageBox then draws line by line.
     */
    private void setMessage(final String pendingMessage, final String backHint) {
        this.animationStopped = true;
        this.pendingMessage = backHint;
        GameCanvas.boldFont.stringWidth("\u56fd");
        this.labels = wrapText(pendingMessage, 180);
    }

    /**
     * Dims the whole screen first, so the box and its lines sit on top of whatever was painted
     * before.
     */
    private void drawMessageBox(final Graphics graphics, final int n, int n2) {
        fillRect(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, -872415232);
        if (this.pendingMessage != null && this.pendingMessage.length() > 0) {
            this.drawBottomText(graphics, this.pendingMessage);
        }
        final int n3 = 10;
        final int n4 = 10;
        graphics.setColor(-14934755);
        // The box is centred on n2, reaching half the label count times initialSpeed above it. It
        // is one line taller than the label count. Example: 3 labels at initialSpeed 14 give a top
        // of n2 - 21 and a height of 56.
        graphics.fillRoundRect(0, n2 - (this.labels.length * initialSpeed >> 1), GameEngine.screenWidth, (1 + this.labels.length) * initialSpeed, n3, n4);
        final int n5 = initialSpeed;
        graphics.setFont(GameCanvas.smallFont);
        graphics.setColor(16776960);
        for (int i = 0; i < this.labels.length; ++i) {
            // Each line is centred horizontally by its small-font width. Lines are spaced
            // initialSpeed + 5 apart, starting at n2.
            graphics.drawString(this.labels[i], GameEngine.screenWidth - GameCanvas.smallFont.stringWidth(this.labels[i]) >> 1, n2, 0);
            n2 += n5 + 5;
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
        final int n = this.labels.length + this.choices.length;
        graphics.setFont(GameCanvas.boldFont);
        final int stringWidth = GameCanvas.boldFont.stringWidth("\u5426");
        final int n2 = GameCanvas.boldFont.getHeight();
        // The box is centred horizontally. Its width is the width of one bold character times
        // (charSpacing + 2).
        final int n3 = GameEngine.screenWidth - stringWidth * (charSpacing + 2) >> 1;
        // The vertical start assumes two font heights per row. Example: 4 rows at height 16 on a
        // 320-high screen give (320 - 128) / 2 = 96.
        final int n4 = GameEngine.screenHeight - (n << 1) * n2 >> 1;
        final int n5 = stringWidth * (charSpacing + 2);
        // The height is one font height per row, plus a half-height gap for each row and two more,
        // minus 5. For 4 rows at height 16 that is 64 + 48 - 5 = 107.
        final int n6 = n * n2 + (n + 2) * (n2 >> 1) - 5;
        graphics.setColor(1842461);
        graphics.fillRect(n3, n4, n5, n6);
        int n7 = n4 + (n2 >> 1);
        for (int i = 0; i < this.labels.length; ++i) {
            // Even and odd label lines alternate between two colours.
            if (i % 2 == 0) {
                graphics.setColor(16776192);
            }
            else {
                graphics.setColor(16777215);
            }
            graphics.drawString(this.labels[i], n3 + (n5 - GameCanvas.boldFont.stringWidth(this.labels[i]) >> 1), n7, 0);
            n7 += n2 + (n2 >> 1);
        }
        // An extra half-line gap separates the labels from the choices.
        n7 += n2 >> 1;
        for (int j = 0; j < this.choices.length; ++j) {
            if (j == this.selectedIndex) {
                graphics.setColor(16776192);
                // Shifting right by 2 instead of 1 puts the cursor halfway into the left margin of
                // the centred choice, just before its text.
                Game.gameScreen.drawCursorSprite(graphics, (byte)2, n3 + (n5 - GameCanvas.boldFont.stringWidth(this.choices[j]) >> 2), n7 + 2);
            }
            else {
                graphics.setColor(16777215);
            }
            graphics.drawString(this.choices[j], n3 + (n5 - GameCanvas.boldFont.stringWidth(this.choices[j]) >> 1), n7, 0);
            n7 += n2 + (n2 >> 1);
        }
        // drawLabels runs last, so whatever it draws appears above the box.
        this.drawLabels(graphics);
    }

    /**
     * Groups the digits of s into threes, as formatNumber does. If animSheet is loaded, it first
     * draws the icon from frame 20 and pushes the text right past it. The text is always white.
     */
    private void drawFormattedValue(final Graphics graphics, final int n, final int n2, final String s) {
        String s2;
        String s3;
        if (s.length() <= 3) {
            s2 = s;
            s3 = "";
        }
        else {
            s2 = s.substring(s.length() - 3);
            s3 = s.substring(0, s.length() - 3);
        }
        String s4;
        String s5;
        if (s3.length() <= 3) {
            s4 = s3;
            s5 = "";
        }
        else {
            s4 = s3.substring(s3.length() - 3);
            s5 = s3.substring(0, s3.length() - 3);
        }
        String s6;
        String s7;
        if (s5.length() <= 3) {
            s6 = s5;
            s7 = "";
        }
        else {
            s6 = s5.substring(s5.length() - 3);
            s7 = s5.substring(0, s5.length() - 3);
        }
        if (s4.length() > 0) {
            s4 = s4 + ",";
        }
        if (s6.length() > 0) {
            s6 = s6 + ",";
        }
        if (s7.length() > 0) {
            s7 = s7 + ",";
        }
        int n3 = 0;
        int n4 = n;
        if (this.animSheet != null) {
            // Each slot in animSlots is a four-entry record, found by shifting the frame's first
            // slot number left by 2. The entry at offset 2, doubled, sets how far the text is
            // pushed.
            final short concat = (short)(this.animFrames2[20][0] << 2);
            final int n5 = this.animSlots[concat + 2] << 1;
            SpriteRenderer.drawRegions(graphics, this.animSheet, this.animFrames2[20], this.animSlots, n4, n2, 0, false);
            n3 += n5 + 2;
            n4 = n + n3;
        }
        this.drawColoredBitmapText(graphics, s7 + s6 + s4 + s2, n4, n2, 16777215);
    }

    // Groups the digits in threes, separated by commas.
    public static String formatNumber(final String s) {
        String s2;
        String s3;
        if (s.length() <= 3) {
            s2 = s;
            s3 = "";
        }
        else {
            s2 = s.substring(s.length() - 3);
            s3 = s.substring(0, s.length() - 3);
        }
        String s4;
        String s5;
        if (s3.length() <= 3) {
            s4 = s3;
            s5 = "";
        }
        else {
            s4 = s3.substring(s3.length() - 3);
            s5 = s3.substring(0, s3.length() - 3);
        }
        String s6;
        String s7;
        if (s5.length() <= 3) {
            s6 = s5;
            s7 = "";
        }
        else {
            s6 = s5.substring(s5.length() - 3);
            s7 = s5.substring(0, s5.length() - 3);
        }
        if (s4.length() > 0) {
            s4 = s4 + ",";
        }
        if (s6.length() > 0) {
            s6 = s6 + ",";
        }
        if (s7.length() > 0) {
            s7 = s7 + ",";
        }
        return s7 + s6 + s4 + s2;
    }

    /**
     * Formats s like formatNumber, adds "$ " in front and draws it in the bold font. The x
     * argument is not used: the text is always drawn at x 145, with its top at n2.
     */
    public static void drawShadowedNumber(final Graphics graphics, final int n, final int n2, final String s, final int color, final int outlineColor) {
        String s2;
        String s3;
        if (s.length() <= 3) {
            s2 = s;
            s3 = "";
        }
        else {
            s2 = s.substring(s.length() - 3);
            s3 = s.substring(0, s.length() - 3);
        }
        String s4;
        String s5;
        if (s3.length() <= 3) {
            s4 = s3;
            s5 = "";
        }
        else {
            s4 = s3.substring(s3.length() - 3);
            s5 = s3.substring(0, s3.length() - 3);
        }
        String s6;
        String s7;
        if (s5.length() <= 3) {
            s6 = s5;
            s7 = "";
        }
        else {
            s6 = s5.substring(s5.length() - 3);
            s7 = s5.substring(0, s5.length() - 3);
        }
        if (s4.length() > 0) {
            s4 = s4 + ",";
        }
        if (s6.length() > 0) {
            s6 = s6 + ",";
        }
        if (s7.length() > 0) {
            s7 = s7 + ",";
        }
        final String string = "$ " + s7 + s6 + s4 + s2;
        graphics.setFont(GameCanvas.boldFont);
        // A negative outlineColor turns the outline off. Otherwise the string is stamped at all
        // eight one-pixel neighbours of (145, n2) to form an outline, and the main colour is drawn
        // over it.
        if (outlineColor >= 0) {
            graphics.setColor(outlineColor);
            graphics.drawString(string, 144, n2, 0);
            graphics.drawString(string, 145, n2 - 1, 0);
            graphics.drawString(string, 146, n2, 0);
            graphics.drawString(string, 145, n2 + 1, 0);
            graphics.drawString(string, 144, n2 - 1, 0);
            graphics.drawString(string, 146, n2 - 1, 0);
            graphics.drawString(string, 144, n2 + 1, 0);
            graphics.drawString(string, 146, n2 + 1, 0);
        }
        graphics.setColor(color);
        graphics.drawString(string, 145, n2, 0);
    }

    /**
     * Draws a bar n3 pixels long. A left cap from frame 18 comes first, then n3 one-pixel columns
     * cut from the sheet at (93, 47), then a right cap from frame 19 where the bar ends.
     */
    private void drawProgressBar2(final Graphics graphics, int n, final int n2, final int n3) {
        SpriteRenderer.drawRegions(graphics, this.animSheet, this.animFrames2[18], this.animSlots, n, n2, 0, false);
        n += 8;
        for (int i = 0; i < n3; ++i) {
            graphics.drawRegion(this.animSheet, 93, 47, 1, 9, 0, n + i, n2 - 1, 0);
        }
        SpriteRenderer.drawRegions(graphics, this.animSheet, this.animFrames2[19], this.animSlots, n + n3, n2 - 1, 0, false);
    }

    /**
     * n selects the name from carNames, so carNames must be filled before this is called. n2 is
     * not read. The name is centred in a 95-wide area starting at x 8 and vertically in a 21-pixel
     * band.
     */
    private void drawItemCard(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        drawPanelFrame(graphics, 5, n3, n4, 95);
        drawComparison(graphics, 7, n3 + 25 + 2, n4 - 4, 91);
        final int n5 = n3 + 1;
        graphics.setFont(GameCanvas.smallFont);
        graphics.setColor(13358559);
        graphics.drawString(this.carNames[n], 8 + (95 - GameCanvas.smallFont.stringWidth(this.carNames[n]) >> 1), n5 + ((21 - TextRenderer.charWidth) >> 1), 0);
    }

    /**
     * Builds a slanted bar nine pixels tall. A left triangle, a 75-wide rectangle and a right
     * triangle are filled last, over four outline passes that are each offset by about one pixel
     * and drawn in different colours.
     */
    private static void drawBarShape(final Graphics graphics, final int n, final int n2) {
        graphics.setColor(4886207);
        graphics.drawLine(n + 9, n2 - 4, n + 75 + 18 + 6, n2 - 4);
        graphics.drawLine(n - 7, n2 + 9 + 3, n + 75 + 9, n2 + 9 + 3);
        graphics.drawLine(n + 9, n2 - 4, n - 6, n2 + 9 + 2);
        graphics.drawLine(n + 75 + 18 + 6, n2 - 3, n + 75 + 9, n2 + 9 + 3);
        graphics.setColor(3654911);
        graphics.drawLine(n + 9, n2 - 3, n + 75 + 18 + 4, n2 - 3);
        graphics.drawLine(n - 5, n2 + 9 + 2, n + 75 + 9 - 1, n2 + 9 + 2);
        graphics.drawLine(n + 9 - 1, n2 - 2, n - 4, n2 + 9 + 1);
        graphics.drawLine(n + 75 + 18 + 5, n2 - 3, n + 75 + 9, n2 + 9 + 2);
        graphics.setColor(0);
        graphics.drawLine(n + 9, n2 - 2, n + 75 + 18 + 2, n2 - 2);
        graphics.drawLine(n - 2, n2 + 9 + 1, n + 75 + 9, n2 + 9 + 1);
        graphics.drawLine(n + 9, n2 - 2, n - 3, n2 + 9 + 1);
        graphics.drawLine(n + 75 + 18 + 3, n2 - 2, n + 75 + 9, n2 + 9 + 1);
        graphics.setColor(9083295);
        graphics.drawLine(n + 9, n2 - 1, n + 75 + 18, n2 - 1);
        graphics.drawLine(n + 9 - 9 - 1, n2 + 9, n + 75 + 9, n2 + 9);
        graphics.drawLine(n + 9 - 1, n2, n + 9 - 9 - 1, n2 + 9);
        graphics.drawLine(n + 75 + 18 + 1, n2 - 1, n + 75 + 9, n2 + 9);
        graphics.setColor(14610936);
        graphics.fillTriangle(n, n2 + 9, n + 9, n2 + 9, n + 9, n2);
        graphics.fillRect(n + 9, n2, 75, 9);
        graphics.fillTriangle(n + 9 + 75, n2, n + 9 + 75, n2 + 9, n + 9 + 9 + 75, n2);
    }

    /**
     * Lists eventHints as numbered entries inside the panel and draws the animated cursor beside
     * entry selectedIndex2. eventHints needs at least two entries, because entry 1 sets the
     * horizontal position.
     */
    private void drawMainPanel(final Graphics graphics) {
        Game.clearBackground(graphics);
        this.paintBackground(graphics);
        this.drawHeader(graphics, 11);
        this.drawLabels(graphics);
        final int n2 = this.footerImage.getHeight() + 2;
        final int n3 = GameEngine.screenWidth - 4;
        final int n4 = GameEngine.screenHeight - n2 - TextRenderer.charWidth - 15;
        this.drawPanel(graphics, 2, n2, n3, n4);
        // Once the text lines are taken out, the free height is split into quarters for the gaps.
        // Example: a 200-high panel, 12-pixel glyphs and 3 hints give (200 - 6 - 36) / 4 = 39.
        final int n5 = (n4 - 6 - TextRenderer.charWidth * this.eventHints.length) / 4;
        // Every entry starts at the same x. That x comes from the length of entry 1 plus its
        // number prefix, so all entries line up on the left.
        final int n6 = n3 - (this.eventHints[1].length() + 1) * TextRenderer.charWidth + 15 >> 1;
        int n7 = n2 + (n5 + 3);
        for (int i = 0; i < this.eventHints.length; ++i) {
            // Entry 1 is greyed out until some car record has a positive value at index 1.
            if (hasAnyStat() || i != 1) {
                this.drawBitmapText(graphics, i + 1 + "." + this.eventHints[i], n6, n7);
            }
            else {
                this.drawColoredBitmapText(graphics, i + 1 + "." + this.eventHints[i], n6, n7, 10066329);
            }
            if (i == TextRenderer.selectedIndex2) {
                this.drawCursorSprite(graphics, (byte)2, n6 - 15, n7);
            }
            n7 += n5 + TextRenderer.charWidth;
        }
    }

    /**
     * letter picks animation sequence 1..4 from animSequences. Each call draws one frame and
     * advances that sequence's counter. The counter wraps before drawing, so it stays in range
     * even if the sequence got shorter.
     */
    private void drawCursorSprite(final Graphics graphics, final byte letter, final int n, final int n2) {
        if (!this.animationStopped) {
            if (this.keyHeld[letter - 1] >= this.animSequences[letter].length) {
                this.keyHeld[letter - 1] = 0;
            }
            SpriteRenderer.drawRegions(graphics, this.animSheet, this.animFrames2[this.animSequences[letter][this.keyHeld[letter - 1]]], this.animSlots, n, n2, 0, false);
            final byte[] keyHeld = this.keyHeld;
            final byte b = (byte)(letter - 1);
            ++keyHeld[b];
        }
    }

    /**
     * Fills the area with borderColor and draws two inset outlines in colorB. It then draws
     * effectRows frame 29 118 pixels left of the right edge, centred vertically for a
     * 44-pixel-tall frame and moved down 5.
     */
    private void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(this.borderColor);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(this.colorB);
        graphics.drawRect(n + 1, n2 + 1, n3 - 2 - 1, n4 - 2 - 1);
        graphics.drawRect(n + 2, n2 + 2, n3 - 4 - 1, n4 - 4 - 1);
        SpriteRenderer.drawRegions(graphics, this.spriteSheet, this.effectRows[29], this.effectCodes, n + n3 - 103 - 15, n2 + (n4 - 44 >> 1) + 5, 0, false);
    }

    /**
     * Has no effect unless animStep is 0. It writes b into the slot under the cursor and moves the
     * cursor right, going back to the first slot after the last. Example: with 4 slots and the
     * cursor at 3, it writes slot 3 and the cursor becomes 0.
     */
    private void pushSlot(final byte b) {
        if (this.animStep != 0) {
            return;
        }
        this.animFrames[TextRenderer.selectedIndex2] = b;
        if (++TextRenderer.selectedIndex2 >= this.animFrames.length) {
            TextRenderer.selectedIndex2 = 0;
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
        final int n = this.footerImage.getHeight() + 2;
        final int n2 = GameEngine.screenWidth - 4;
        final int n3 = GameEngine.screenHeight - n - TextRenderer.charWidth - 15;
        switch (this.animStep) {
            case 0: {
                this.drawPanel(graphics, 2, n, n2, n3);
                this.drawBitmapText(graphics, this.eventFooter, 22, n + 20);
                this.drawSlots(graphics, 2, n, n2);
                if (this.allSlotsFilled()) {
                    // The top hint only appears once every slot holds a digit.
                    this.drawTopText(graphics, this.eventTitle);
                }
                this.drawBottomText(graphics, TextRenderer.backLabel);
                return;
            }
            case 1: {
                graphics.drawImage(this.bgImage, GameEngine.screenWidth - this.bgImage.getWidth() >> 1, n - this.bgImage.getHeight() - 10, 0);
                this.drawPanel(graphics, 2, n, n2, n3);
                this.drawBitmapText(graphics, this.eventNoteTwo, 22, n + 20);
                // stage stays in 0..10, so stage / 3 draws from 0 to 3 dots, 7 pixels apart.
                for (int i = 0; i < TextRenderer.stage / 3; ++i) {
                    this.drawBitmapText(graphics, ".", 22 + TextRenderer.charWidth * 3 + (i + 1) * 7, n + 20);
                }
                this.drawSlots(graphics, 2, n, n2);
                this.drawBottomText(graphics, this.eventSubtitle);
                return;
            }
            case 2: {
                // Characters 2 and 3 are nudged horizontally (-10 and +20) from the shared animX,
                // animY position.
                graphics.drawImage(TextRenderer.characterImages[this.cursor], this.animX + ((this.cursor == 3) ? 20 : ((this.cursor == 2) ? -10 : 0)), this.animY, 0);
                this.drawPanel(graphics, 2, n, n2, n3);
                this.drawColoredBitmapText(graphics, this.titles[this.cursor], 52, n + 15, 16711680);
                final String s = this.descriptions2[this.cursor];
                // The number of glyphs that fit on one line, minus one. Example: a 240-wide screen
                // with 12-pixel glyphs gives 210 / 12 - 1 = 16.
                final int n4 = (GameEngine.screenWidth - 30) / TextRenderer.charWidth - 1;
                if (s.length() < n4) {
                    this.drawBitmapText(graphics, s, 12, n + 65);
                }
                else {
                    // n5 is the length up to and including the first '。'. If there is none, n5 is
                    // 0 and the else branch puts the whole text on its second line.
                    final int n5 = s.indexOf("。") + 1;
                    // When the sentence is longer than a line, it is cut at the line length, and
                    // the rest of the sentence and the remaining text take two more lines.
                    if (n5 > n4) {
                        this.drawBitmapText(graphics, s.substring(0, n4), 10, n + 60);
                        this.drawBitmapText(graphics, s.substring(n4, n5), 10, n + 60 + 20);
                        this.drawBitmapText(graphics, s.substring(n5), 10, n + 60 + 40);
                    }
                    else {
                        this.drawBitmapText(graphics, s.substring(0, n5), 10, n + 80);
                        this.drawBitmapText(graphics, s.substring(n5), 10, n + 80 + 20);
                    }
                }
                this.drawTopText(graphics, TextRenderer.aboutText);
                this.drawBottomText(graphics, TextRenderer.backLabel);
                return;
            }
            case 3: {
                this.drawPanel(graphics, 2, n, n2, n3);
                this.drawBitmapText(graphics, this.doneText, 22, n + 20);
                this.drawBottomText(graphics, TextRenderer.backLabel);
                break;
            }
        }
    }

    /**
     * Draws one underline per slot, starting at x 25, 70 pixels below n2, with the slot's digit
     * above it. There must be at least two slots, because the step divides by the slot count minus
     * one. n is not read.
     */
    private void drawSlots(final Graphics graphics, final int n, int n2, final int n3) {
        n2 += 70;
        final int n5 = (n3 - this.animFrames.length * TextRenderer.charWidth) / (this.animFrames.length - 1);
        int n6 = 25;
        graphics.setColor(16777215);
        for (int i = 0; i < this.animFrames.length; ++i) {
            // Only the slot with the cursor blinks. Its underline shows while stage is 3..7, which
            // is five of every eleven frames, and every other underline is always drawn.
            if (i == TextRenderer.selectedIndex2) {
                // Blink the underline of the current slot
                if (++TextRenderer.stage > 10) {
                    TextRenderer.stage = 0;
                }
                if (TextRenderer.stage > 2 && TextRenderer.stage < 8) {
                    graphics.fillRect(n6, n2, TextRenderer.charWidth, 2);
                }
            }
            else {
                graphics.fillRect(n6, n2, TextRenderer.charWidth, 2);
            }
            // -1 marks an empty slot, so only its underline appears.
            if (this.animFrames[i] != -1) {
                this.drawBitmapText(graphics, "" + this.animFrames[i], n6 + 3, n2 - TextRenderer.charWidth - 2);
            }
            n6 += n5;
        }
    }

    /**
     * An empty slot array counts as filled.
     */
    private boolean allSlotsFilled() {
        boolean b = true;
        for (int i = 0; i < this.animFrames.length; ++i) {
            if (this.animFrames[i] == -1) {
                b = false;
                break;
            }
        }
        return b;
    }

    /**
     * True when byte 14 of saveData is positive. saveData must have at least 15 entries.
     */
    private static boolean isBonusUnlocked() {
        boolean b = false;
        if (TextRenderer.saveData[14] > 0) {
            b = true;
        }
        return b;
    }

    /**
     * Scans every car record for a positive byte at index 1. If there are no records, the result
     * is false.
     */
    private static boolean hasAnyStat() {
        boolean b = false;
        for (byte b2 = 0; b2 < TextRenderer.carSaveData.length; ++b2) {
            if (TextRenderer.carSaveData[b2][1] > 0) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Lists one row per entry in notes. carSaveData needs at least as many records as notes,
     * because row i reads carSaveData[i].
     */
    private void drawStatsScreen(final Graphics graphics) {
        Game.clearBackground(graphics);
        this.paintBackground(graphics);
        this.drawHeader(graphics, 11);
        this.drawBottomText(graphics, TextRenderer.backLabel);
        final int n = this.footerImage.getHeight() + 2;
        this.drawPanel(graphics, 2, n, GameEngine.screenWidth - 4, GameEngine.screenHeight - n - TextRenderer.charWidth - 15);
        this.drawBitmapText(graphics, this.eventHints[2], 92, n + 10);
        int n2 = n + 30;
        for (int i = 0; i < this.notes.length; ++i) {
            // Rows whose car record is positive at index 1 show the matching codeStrings entry.
            // The others show a placeholder, while the label is drawn in both cases.
            if (TextRenderer.carSaveData[i][1] > 0) {
                this.drawBitmapText(graphics, this.notes[i] + ":", 67, n2);
                this.drawBitmapText(graphics, GameTables2.codeStrings[i], 127, n2);
            }
            else {
                this.drawBitmapText(graphics, this.notes[i] + ":", 67, n2);
                this.drawBitmapText(graphics, "？？？", 127, n2);
            }
            // Rows are one glyph height plus 10 pixels apart, starting 30 pixels below the panel
            // top.
            n2 += TextRenderer.charWidth + 10;
        }
    }

}
