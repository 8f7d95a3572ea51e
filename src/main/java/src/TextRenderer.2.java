/*
 * Renders the game's text and menu screens: bitmap-font and icon-font text with a fallback to the
 * device font, two text-wrapping routines, translucent fills, and the mode-select screen with its
 * animated carousel. The glyph and icon sheets, their charsets and column counts, and the sizes
 * charWidth and baseSpeed are shared statics that every text routine reads, so they must be set
 * before any text is drawn or measured. The mode-select painter combines sprite regions, per-pixel
 * alpha, grayscale copies and a frame counter that advances on each paint. Timers in the timers
 * array let callers debounce key presses by slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
	private static int phase;
	public static int state;
	public static int screenWidth;
	// glyph cell height of the bitmap font; cells are one pixel narrower
	public static int charWidth;
	// advance of a single-byte character when measuring text
	public static int baseSpeed;
	// bitmap font sheet
	private static Image background;
	// characters available in the bitmap font sheet, in sheet order
	private static String glyphCharset;
	// number of glyph columns in the bitmap font sheet
	private static int glyphColumns;
	private static Image[] buttonImages;
	// characters available in the icon sheet, in sheet order
	private static String iconCharset;
	// number of icon columns in the icon sheet
	private static int glyphRegionColumns;
	private Image backgroundImage;
	private Image footerImage;
	/**
	 * Millisecond timestamps indexed by slot; markPressTime stores one and checkCooldown compares
	 * against it.
	 */
	public long[] timers = new long[10];
	public Image animationImage;
	private static int animGroup;
	private static int animFrame;
	private static int countG;
	byte[] flags = { (byte)1, (byte)1 };
	
	private static int columnCount;
	private static int hoverCol;
	private boolean active = false;
	private static int selectedIndex2;

	public static String aboutText;

	private static String backLabel;
	
	private short[] effectCodes;
	private short[][] effectRows;
	private short[][] depthLayouts;
	
	private Image spriteSheet;
	private int alpha;
	private String[][] descriptions = (String[][])null;
	/**
	 * Maps a menu position (selectedIndex2) to the row index used in effectRows, depthLayouts and
	 * the mode list.
	 */
	private byte[] modeOrder = new byte[] { (byte)0, (byte)2, (byte)1, (byte)3, (byte)4 };
	
	private static short[] bonusCodes;
	private static short[][] bonusRows;
	private static Image bonusImage;
	
	private short[] animSlots;
	private short[][] animFrames2;
	private short[][] animSequences;
	private Image animSheet;
	short[] aniFrames = null;
	short[][] aniFrameSets = (short[][])null;
	private boolean animationStopped = false;
	private String[] modeNames = new String[] { "NORMAL", "TIME", "COLLECT", "AVOID", "CRASH" };
	private String[] wrappedLines = (String[])null;
	Image buttonImage; 
	
	private void paintModeSelect(Graphics g)
	{
		g.drawImage(backgroundImage, 0, 0, 0);
		drawBottomText(g, backLabel);
		// The top label is hidden only while position 2 is selected and the bonus is still locked.
		if (selectedIndex2 != 2 || (selectedIndex2 == 2 && isBonusUnlocked())) {
			drawTopText(g, aboutText);
		}
		drawHeader(g, 3);
		for (int j = 0; j < 5; j++)
		{
			if (j == modeOrder[selectedIndex2])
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
		int j = (GameScreen.screenWidth - (effectCodes[23] * 3 + 20 + 40 + 20)) >> 1;
		drawAnimatedPair(g, j, 200, effectCodes[23] * 3 + 20 + 40 + 20, selectedIndex2, 0, true);
		int left = j + 20;
		int mode = selectedIndex2;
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
		// The centre entry cycles through all frames of its layout, advancing countG once per
		// paint and wrapping to 0 at the end.
		SpriteRenderer.drawRegions(g, spriteSheet, effectRows[depthLayouts[modeOrder[mode]][countG]], effectCodes, x, 195, 0, false);
		countG++;
		if (countG >= depthLayouts[modeOrder[mode]].length)
		{
			countG = 0;
		}
		neighbour = mode + 1;
		if (neighbour >= depthLayouts.length)
		{
			neighbour = 0;
		}
		if (neighbour == 0)
		{
			frame = 2;
		}
		x += effectCodes[23] + 10;
		drawSpriteSet(g, spriteSheet, effectRows[depthLayouts[modeOrder[neighbour]][frame]], effectCodes, x, 195);
		mode = selectedIndex2;
		g.getFont().stringWidth(descriptions[mode][0]);
		// Centres the description by assuming every character is charWidth wide.
		drawBorderedText(g, descriptions[mode][0], (GameScreen.screenWidth - descriptions[mode][0].length() * charWidth) >> 1, 242, 0, 0xFFFF00);
		drawMessage(g, mode, columnCount, hoverCol);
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
			int h2 = coords[idx * 4 + 3];
			int[] pixels = (int[])null;
			pixels = FixedMath.getPixelsRegion(sprite, spriteX, spriteY, w, h2);
			FixedMath.toGrayscale(pixels, (byte)-6);
			g.drawRGB(pixels, 0, w, x + entries[i + 2], y + entries[i + 3], w, h2, true);
		}
	}
	
	private void drawHeader(Graphics g, int idx) {
		g.setColor(0xFFFFFF);
		// The frame is two pixels taller than the button image, and the image is then tiled one
		// column at a time across the inner width.
		g.drawRect(1, 0, GameScreen.screenWidth - 3, buttonImage.getHeight() + 1);
		for (int x = 1; x < GameScreen.screenWidth - 1; x++) {
			g.drawImage(buttonImage, x, 1, 0);
		}
		if (idx >= 0) {
			SpriteRenderer.drawRegions(g, bonusImage, bonusRows[idx], bonusCodes, 10, 8, 0, false);
		}
	}
	
	/**
	 * Draws the animation unflipped at baseX when count is above 0 and mirrored at baseX + gap
	 * when count is below total; repeat forces both. All callers share animGroup and animFrame,
	 * and the frame advances only when neither active nor animationStopped is set.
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
			SpriteRenderer.drawRegions(g, animSheet, animFrames2[seq], animSlots, x, y, 0, flip);
		}
		if ((count < total) || (repeat))
		{
			x = baseX + gap;
			flip = true;
			int seq = animSequences[animGroup][animFrame];
			SpriteRenderer.drawRegions(g, animSheet, animFrames2[seq], animSlots, x, y, 0, flip);
		}
		if (!active && !animationStopped)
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
	
	private static void drawLabels(Graphics g) {
		drawTopText(g, aboutText);
		drawBottomText(g, backLabel);
	}

	public static void drawTopText(Graphics g, String s) {
		g.setFont(GameCanvas.smallFont);
		// Places the text one charWidth plus eight pixels above the bottom edge, four pixels in
		// from the left.
		drawBorderedText(g, s, 4, GameScreen.screenHeight - charWidth - 4 - 4, 0, 0xFFFFFF);
	}

	public static void drawBottomText(Graphics g, String s) {
		g.setFont(GameCanvas.smallFont);
		// Right-aligns with two pixels of margin using a width of charWidth per character,
		// whatever the glyph.
		int textW = s.length() * charWidth;
		drawBorderedText(g, s, GameScreen.screenWidth - textW - 2, GameScreen.screenHeight - charWidth - 8, 0, 0xFFFFFF);
	}

	/**
	 * Icon cells in the sheet are 25 by 23 pixels but each advances only 20, so neighbouring icons
	 * overlap by 5; a space also advances 20. Characters missing from iconCharset are drawn in red
	 * with the current font.
	 */
	private static void drawSpriteText(Graphics g, Image letter, String text, int x, int y) {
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
					g.drawRegion(letter, col * 25, row * 23, 25, 23, 0, newX, y, 0);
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
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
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
				// Narrow characters are measured with baseSpeed, while the draw routines advance
				// them by 7, so measurement matches drawing only when baseSpeed is 7.
				total_width += ((chars[0] >= 32 && chars[0] <= 127) ? baseSpeed : (charWidth + 1));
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
		int startY = (GameScreen.screenHeight - (fontHeight * 5 + 40)) >> 1;
		for (int i = 0; i < 5; i++) {
			if (i == selectedIndex2) {
				g.setColor(0xFF0000);
				offset = 90;
			} else {
				g.setColor(0x555555);
				offset = 140;
			}
			g.drawString(modeNames[i], offset, startY, 0);
			startY += fontHeight + 5;
		}
		drawLabels(g);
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
	 * Greedy wrap that estimates widths: characters up to 255 count baseSpeed, others count
	 * charWidth. With baseSpeed 6 and maxWidth 110, 18 narrow characters fill 108; the 19th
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
				lineWidth += baseSpeed;
			} else {
				lineWidth += charWidth;
			}
			if (lineWidth > maxWidth) {
				vector.addElement(currentLine);
				currentLine = "";
				if (chars[i] <= 255) {
					lineWidth = 0 + baseSpeed;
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
			fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0x55000000);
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
}
