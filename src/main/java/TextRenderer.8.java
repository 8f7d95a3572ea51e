/*
 * Draws parts of a menu screen: a grid of translucent sprite cells, three level bonus labels, an
 * animated ten-segment progress bar, a framed panel and a row of four car slots. Sprite regions
 * are looked up in two steps: a layout row's first entry is shifted left by 2 to index four
 * consecutive shorts in a position table, and the third and fourth of these are used as width and
 * height. lanePositions, laneLayouts and iconImage start null and must be set before any drawing
 * method that uses them runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

  private static int nextId;

  byte[] flags = {
    1, 1
  };

  private Image[] bannerImages;

  public static int state;

  private static int selectedIndex2;

  /**
   * Groups of four shorts per region, indexed by a laneLayouts entry times 4.
   */
  private short[] lanePositions = null;

  private short[][] laneLayouts = null;

  private Image iconImage = null;

  public static byte[][] carSaveData;

  private byte[] carAvailable = {
    1, 0, 0, 0
  };

  public byte[][] carPartCounts = {
    {1, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
  };

  private short[] effectCodes;

  private short[][] effectRows;

  private Image spriteSheet;

  private boolean animating = false;

  private String[] levelNames2;

  /**
   * Index of the next bar segment to detach while animating; it counts down from 9, one segment
   * per qualifying frame.
   */
  private int barIndex = 9;

  private int[] barOrigin = {
    55, 215
  };

  /**
   * Per segment: x, y, a visible flag, x step and y step.
   */
  private int[][] barStates = new int[10][5];

  /**
   * Per cell: x, y, an active count in column 4, alpha in column 5 and a kind in column 7.
   */
  private int[][] cellGrid = new int[15][8];

  private int borderColor = 2447485;

  private int colorB = 12041666;

  private int buttonX = 0;

  private int buttonY = 0;

  public static int charWidth;

  private void drawCells(Graphics g) {
    // Only rows whose column 4 is positive are drawn. Kinds 4 and 5 reuse layout rows 8 and 9
    // rotated clockwise, and any other kind draws nothing.
    for (int i = 0; i < cellGrid.length; i++) {
      if (cellGrid[i][4] > 0) {
        int j = cellGrid[i][5];
        int k = cellGrid[i][0];
        int l = cellGrid[i][1];
        switch (cellGrid[i][7]) {
          case 0:
            drawTintedSprite(g, 9, k, l, j, 0);
            break;
          case 1:
            drawTintedSprite(g, 8, k, l, j, 0);
            break;
          case 2:
            drawTintedSprite(g, 6, k, l, j, 0);
            break;
          case 3:
            drawTintedSprite(g, 7, k, l, j, 0);
            break;
          case 4:
            drawTintedSprite(g, 8, k, l, j, 7);
            break;
          case 5:
            drawTintedSprite(g, 9, k, l, j, 7);
            break;
        }
      }
    }
  }

  private void drawTintedSprite(Graphics g, int row, int x, int y, int alpha, int transform) {
    // For example, an entry of 3 reads lanePositions 12 to 15.
    short word0 = (short) (laneLayouts[row][0] << 2);
    short word1 = lanePositions[word0];
    short word2 = lanePositions[(word0 + 1)];
    short word3 = lanePositions[(word0 + 2)];
    short word4 = lanePositions[(word0 + 3)];
    int[] ai = null;
    ai = FixedMath.getPixelsRegion(iconImage, word1, word2, word3, word4);
    switch (transform) {
      default:
        break;

      case 7:
        ai = FixedMath.rotateClockwise(ai, word3, word4);
        break;
    }
    // Apply the alpha to every pixel that is neither transparent black nor white
    for (int i1 = 0; i1 < ai.length; i1++) {
      if ((ai[i1] != 0) && (ai[i1] != 16777215)) {
        ai[i1] &= 16777215;
        // Only the low byte of alpha is used, so 300 gives 44. drawRGB is told to process alpha,
        // so the pixels blend with what is already drawn.
        ai[i1] |= ((alpha & 0xFF) << 24);
      }
    }
    g.drawRGB(ai, 0, word3, x, y, word3, word4, true);
  }

  private void drawLevelLabels(Graphics g, int actionIndex, int col1X, int baseY) {
    short[][] zoneSet = GameTables2.zoneSets[actionIndex];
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
      String bonus = "+" + GameTables2.zoneSets[actionIndex][1][rowIdx] + "%";
      g.setColor(65280);
      drawBitmapText(g, bonus, currentX, 205 + (rowIdx * lineSpacing));
      currentX += GameCanvas.smallFont.stringWidth(bonus);
      // Every row shows the same name, taken from zoneSet[0][0]; only the bonus changes per row.
      String levelName = levelNames2[zoneSet[0][0]];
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
    int j = (curVal * 100) / maxVal;
    j = ((j * 130) / 100);
    j++;
    short word0 = (short) carSaveData[selectedIndex2][2];
    // Once the fill no longer reaches the end of segment barIndex, that segment is detached. Its
    // step toward barOrigin is the distance divided by ten times the selected car's third save
    // byte, and a zero byte throws ArithmeticException.
    if (animating && (j <= (barIndex + 1) * 13)) {
      barStates[barIndex][0] = x + 14 + barIndex * 13;
      barStates[barIndex][1] = y + 4;
      barStates[barIndex][2] = 0;
      barStates[barIndex][3] = Math.abs(barStates[barIndex][0] - barOrigin[0]) / (word0 * 10);
      barStates[barIndex][4] = Math.abs(barOrigin[1] - barStates[barIndex][1]) / (word0 * 10);
      barStates[barIndex][0] -= barIndex;
      barStates[barIndex][1] -= barIndex;
      if (barIndex < 9) {
        // Marks the segment detached on an earlier frame as visible, so each segment is shown from
        // the frame after its own detachment.
        barStates[barIndex + 1][2] = 1;
      }
      barIndex--;
    }
    // The clip limits the full-segment pass to the computed fill width, and the next clip restores
    // the whole screen.
    g.setClip(x + 14, y + 4, j, y + 4 + 16);
    for (int k = 0; k < 10; k++) {
      SpriteRenderer.drawRegions(g, iconImage, laneLayouts[1], lanePositions, x + 14 + (k * 13), y + 4, 0, false);
    }

    g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    if (animating) {
      // Flagged segments are drawn at their stored positions, outside the clipped fill.
      for (int l = 9; l >= 0; l--) {
        if (barStates[l][2] == 1) {
          SpriteRenderer.drawRegions(g, iconImage, laneLayouts[1], lanePositions, barStates[l][0], barStates[l][1], 0, false);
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
    g.setColor(borderColor);
    g.fillRect(baseX, baseY, headerWidth, 21);
    // The triangle slants the tab's right edge out over 22 pixels down to the body's top.
    g.fillTriangle(baseX + headerWidth, baseY, baseX + headerWidth, baseY + 21, (baseX + headerWidth) + 22, baseY + 21);
    g.fillRect(baseX, baseY + 21, panelWidth, 99);
    g.setColor(colorB);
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

  private void drawSlots2(Graphics g, int col1X, int baseY, int selectedIdx) {
    short word0 = effectRows[27][0];
    short word1 = (short) (word0 << 2);
    // The slot width is twice the width of layout 27's first region.
    int i = effectCodes[(word1 + 2)] << 1;
    short word2 = effectCodes[(word1 + 3)];
    int j = 4;
    // The four slots share the width between 35 pixel margins. For example, screenWidth 240 and
    // slot width 40 give a gap of (240 - 70 - 160) / 3 = 3.
    int k = (GameEngine.screenWidth - 35 - 35 - (i * j)) / (j - 1);
    col1X += 35;
    // The subtraction binds before the shift, so the slot is centred in 120 pixels, then moved
    // down 23 more.
    baseY += (120 - word2 >> 1);
    int l = 23;
    baseY += l;
    for (int i1 = 0; i1 < j; i1++) {
      if (i1 == selectedIdx) {
        SpriteRenderer.drawRegions(g, spriteSheet, effectRows[27], effectCodes, col1X, baseY, 0, false);
        // Records where the selected slot was drawn.
        buttonX = col1X;
        buttonY = baseY;
      }
      // Availability 0 draws a tinted locked image, 1 and 2 draw their own images, and any other
      // value draws nothing.
      switch (carAvailable[i1]) {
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
      if (i1 == selectedIdx) {
        SpriteRenderer.drawRegions(g, spriteSheet, effectRows[26], effectCodes, col1X + 15, baseY + 15, 0, false);
      }
      col1X += i + k;
    }
  }

  private int countStrongCells(int rowIndex) {
    int strongCount = 0;
    // Rows hold 4, 6, 8 and 12 entries, so any rowIndex outside 0 to 3 throws.
    byte[] cells = carPartCounts[rowIndex];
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
}
