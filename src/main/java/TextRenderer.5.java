/*
 * Turns a menu selection into a race setup and runs the per-tick bar and particle animations of a
 * garage-style screen, sharing most of its state through static fields with GameData and Game.
 * enterMode copies the chosen indexes and table rows into GameData, switches Game to state 7,
 * crops a picture into Game.pictureImage and then drops every cached sheet. updateProgress drives
 * barStates and cellGrid each tick with moveCell and spawnCell, and when a progress countdown runs
 * out it writes the result into carSaveData and saves. setScreen resets selection, scroll and key
 * state whenever the screen changes.
 */
import javax.microedition.lcdui.Image;

public final class TextRenderer {

  private static String[] menuItems;
  private static int stage;
  byte[] optionFlags = {1, 1};
  private boolean loaded;
  public static int pageIndex;
  public static int screenWidth;
  public static int carLane;
  private Image[] bannerImages;
  public long[] timers = new long[10];
  public static int state;
  private static int selectedIndex2;
  private static int selectedSubIndex;
  private static Image[] monkeyImages;
  private static String iconCharset;
  private Image previewImage = null;
  private Image buttonImage;
  private Image buttonImage2 = null;
  private Image cursorIcon;
  public Image animationImage;
  private Image bottomBarImage;
  private Image crashImage;
  private Image footerImage;
  private Image[] iconImages;
  private static short[] shardCoords;
  private static short[][] shardRects;
  private static short[][] shardFrames;
  private static Image shardImage;
  public int boardType = 0;
  public int currentIndex = 0;
  private int currentIndex2 = 0;
  private static int tickCount;
  Image cursorImage = null;
  private short[] lanePositions = null;
  private short[][] laneLayouts = null;
  private Image laneImage = null;
  Image bgImage;
  short[][] frameRegions = null;
  int cash;
  short bonusScore;
  /**
   * Four countdown slots; updateProgress decrements one and stores it as a short at offset 3 of
   * that slot's carSaveData row.
   */
  private short[] progress = new short[4];
  public static byte[] saveBytes;
  public static byte[][] carSaveData;
  private static Image[] dressImages;
  private Image provinceImage;
  private int[] scoreTable;
  public byte[][] carPartCounts = {{1, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
          {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
  public byte[][] boardBytes = new byte[6][8];
  /**
   * Per-cell flags set to 1 by markCell, indexed [row][col][level] with three levels.
   */
  private byte[][][] boardCells = new byte[6][8][3];
  private static String continueText;
  private static String loadText;
  private static short[] roleCoords;
  private static short[][] roleRects;
  private static Image roleImage;
  private static short[] iconCoords;
  private static short[][] iconRects;
  private static short[][] gameProgress;
  private static Image itemImage;
  private static short[] enemyCodes;
  private static short[][] enemyRows;
  private static Image enemyImage;
  private short[] effectCodes;
  private short[][] effectRows;
  private short[][] depthLayouts;
  private Image spriteSheet;
  private String[][] descriptions = null;
  private byte[][] imageData = null;
  private byte[][][] indexCube = null;
  private static short[] bonusCodes;
  private static short[][] bonusRows;
  private static Image bonusImage;
  private short[] animSlots;
  private short[][] animFrames2;
  private short[][] animSequences;
  private Image animSheet;
  private boolean animating = false;
  private boolean isReady = false;
  private boolean dragging = false;
  private byte cursorSpeed = 1;
  private byte[] keyHeld = new byte[4];
  private int barIndex = 9;
  /**
   * Point that every moving bar converges on; a bar counts as arrived only when both coordinates
   * reach it.
   */
  private int[] barOrigin = {55, 215};
  /**
   * Ten bars, each row holding x, y, status (1 moving, 2 arrived), x step and y step.
   */
  private int[][] barStates = new int[10][5];
  /**
   * Fifteen particles, each row holding x, y, x step, y step, delay, alpha, fade step and
   * direction.
   */
  private int[][] cellGrid = new int[15][8];
  private byte pressState = 0;
  private static int animGroup;
  private static int animFrame;
  private static int scrollOffset;
  private static int scrollTarget;
  private static int centerRow;
  private static int centerCol;
  private static int holdTicks;
  private boolean key_been_pressed = false;

  /**
   * Mode 0 starts from the current selection with fixed defaults; mode 1 reads the timingSets row
   * for boardType and currentIndex, whose entries 0, 1 and 2 give gameMode, eventType and
   * bonusCount2; any other mode does nothing.
   */
  private void enterMode(int mode) {
		switch (mode) {
    case 0:
      GameData.stageIndex = selectedIndex2;
      GameData.endTime = selectedSubIndex;
      currentIndex2 = selectedIndex2;
      GameData.menuChoice = 0;
      GameData.eventType = 0;
      GameData.bonusCount2 = 3;
      Game.setState(7);
      GameData.screenState = 204;
      Game.startProgress(55);
      // Game.pictureImage is a separate cropped image held by Game, so the releaseAll call that
      // follows leaves it in place.
      loadPicture(GameData.gameMode);
      releaseAll();
      return;
    case 1:
      GameData.gameMode = GameTables2.timingSets[this.boardType][this.currentIndex][0];
      GameData.stageIndex = currentIndex2;
      // Column 0 of boardBytes is the value markCell stores for col 0.
      GameData.endTime = this.boardBytes[currentIndex2][0];
      new StringBuffer().append("GameWorld.carColorIndex = ").append(GameData.endTime).toString();
      pageIndex = 208;
      screenWidth = selectedIndex2;
      carLane = selectedSubIndex;
      // eventType 1 takes pitStops from layoutSets by gameMode, 3 takes currentRow from delaySets;
      // other types leave both fields as they were.
      switch (GameData.eventType = (byte) GameTables2.timingSets[this.boardType][this.currentIndex][1]) {
      case 1:
        GameData.pitStops = GameTables2.layoutSets[GameData.gameMode];
        break;
      case 3:
        GameData.currentRow = (byte) GameTables2.delaySets[this.boardType][this.currentIndex][1];
        break;
      default:
        break;
      }
      GameData.bonusCount2 = GameTables2.timingSets[this.boardType][this.currentIndex][2];
      GameData.menuChoice = 1;
      Game.setState(7);
      GameData.screenState = 204;
      Game.startProgress(55);
      loadPicture(GameData.gameMode);
      releaseAll();
      return;
    default:
      return;
    }
	}

  /**
   * Loads the sheet and its tables only when they are absent, crops region index + 6 at (15, 140),
   * then clears them again, so every call reads the resources afresh.
   */
  public static void loadPicture(int index) {
    if (itemImage == null) {
      iconCoords = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536889564));
      iconRects = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536889809));
      gameProgress = SpriteRenderer.decodeRows(ResourceLoader.readResource(536889765));
      itemImage = ResourceLoader.loadImageById(536890200);
    }
    // The returned array supplies x, y, width and height for the crop; transform 0 leaves the
    // region unrotated.
    int[] rect = SpriteRenderer.getRegionRect(iconRects[index + 6], iconCoords, 15, 140, 0, false);
    Game.pictureImage = Image.createImage(itemImage, rect[0], rect[1], rect[2], rect[3], 0);
    clearSlotImages();
  }

  /**
   * Called once per tick. The countdown step is (cursorSpeed + 1) times byte 2 of the selected car
   * row; with cursorSpeed 1 and that byte 2 it is 4, so 10 becomes 6, then 2, then -2, which
   * finishes on the third tick.
   */
  private void updateProgress(int slot) {
    if (animating) {
      short gold = (short) carSaveData[selectedIndex2][2];
      progress[slot] -= (cursorSpeed + 1) * gold;
      if (progress[slot] <= 0) {
        animating = false;
        isReady = true;
        stage = 20;
        progress[slot] = 0;
        // Once clamped to zero the slot is written back, the row's byte 2 goes up by one, and the
        // data is saved before the grids are reset.
        writeShort(progress[slot], carSaveData[slot], 3);
        carSaveData[slot][2]++;
        save();
        cellGrid = new int[15][8];
        barStates = new int[10][5];
        barIndex = 9;
      }
      // move active bars toward their origin, marking them done once they reach it
      for (int i = 9; i >= 0; i--) {
        if (barStates[i][2] == 1) {
          // Clamping stops a bar from overshooting: x 60 with step 8 and origin 55 gives 52, which
          // is below 55, so x becomes 55.
          if (barStates[i][0] - barStates[i][3] < barOrigin[0]) {
            barStates[i][0] = barOrigin[0];
          } else {
            barStates[i][0] = barStates[i][0] - barStates[i][3];
          }
          if (barStates[i][1] - barStates[i][4] < barOrigin[1]) {
            barStates[i][1] = barOrigin[1];
          } else {
            barStates[i][1] = barStates[i][1] - barStates[i][4];
          }
          if (barStates[i][0] <= barOrigin[0] && barStates[i][1] <= barOrigin[1]) {
            barStates[i][2] = 2;
          }
        }
      }
      // Only bar 0 is checked, so the animation ends when it arrives even if other bars are still
      // moving.
      if (barStates[0][2] > 1) {
        animating = false;
        barIndex = 9;
        barStates = new int[10][5];
      }
    }
    // Idle branch: live particles drift until alpha drops below 80, then get a negative delay and
    // full alpha so they wait before reappearing.
    if (!dragging && !animating) {
      for (int i = 0; i < cellGrid.length; i++) {
        if (cellGrid[i][4] > 0) {
          int alpha = cellGrid[i][5];
          int direction = cellGrid[i][7];
          if (alpha < 80) {
            cellGrid[i][4] = -FixedMath.randomBelow(10) - 1;
            cellGrid[i][5] = 255;
          } else {
            moveCell(i, direction);
          }
        }
      }
    } else {
      // Active branch: a non-positive delay counts up by one per tick; once positive, the particle
      // moves and is respawned when alpha falls below 20.
      for (int i = 0; i < cellGrid.length; i++) {
        int alpha = cellGrid[i][5];
        int direction = cellGrid[i][7];
        int delay = cellGrid[i][4];
        if (delay <= 0) {
          cellGrid[i][4] = delay + 1;
        } else {
          moveCell(i, direction);
          if (alpha < 20) {
            spawnCell(i);
          }
        }
      }
    }
    // After a finished countdown, stage drops from 20 by 2 per tick and reaches 0 on the tenth
    // tick.
    if (isReady && (stage -= 2) <= 0) {
      stage = 0;
      isReady = false;
    }
  }

  /**
   * Directions 0–1 move left and up, 2–5 move right and up, each by the particle's own steps; any
   * other direction only fades.
   */
  private void moveCell(int cell, int direction) {
    switch (direction) {
      case 0:
        cellGrid[cell][0] = cellGrid[cell][0] - cellGrid[cell][2];
        cellGrid[cell][1] = cellGrid[cell][1] - cellGrid[cell][3];
        break;
      case 1:
        cellGrid[cell][0] = cellGrid[cell][0] - cellGrid[cell][2];
        cellGrid[cell][1] = cellGrid[cell][1] - cellGrid[cell][3];
        break;
      case 2:
        cellGrid[cell][0] = cellGrid[cell][0] + cellGrid[cell][2];
        cellGrid[cell][1] = cellGrid[cell][1] - cellGrid[cell][3];
        break;
      case 3:
        cellGrid[cell][0] = cellGrid[cell][0] + cellGrid[cell][2];
        cellGrid[cell][1] = cellGrid[cell][1] - cellGrid[cell][3];
        break;
      case 4:
        cellGrid[cell][0] = cellGrid[cell][0] + cellGrid[cell][2];
        cellGrid[cell][1] = cellGrid[cell][1] - cellGrid[cell][3];
        break;
      case 5:
        cellGrid[cell][0] = cellGrid[cell][0] + cellGrid[cell][2];
        cellGrid[cell][1] = cellGrid[cell][1] - cellGrid[cell][3];
        break;
      default:
        break;
    }
    // fade the cell out
    cellGrid[cell][5] = cellGrid[cell][5] - cellGrid[cell][6];
  }

  /**
   * Only particles whose delay is not positive are (re)spawned; ones already moving are left
   * alone.
   */
  private void spawnCells() {
    for (int i = 0; i < cellGrid.length; i++) {
      if (cellGrid[i][4] <= 0) {
        spawnCell(i);
      }
    }
  }

  private void spawnCell(int cell) {
    // Spawning happens only while byte 2 of the selected car row is below 3 and bonusScore is
    // positive; otherwise the particle keeps its old values.
    if (((short) carSaveData[selectedIndex2][2]) < 3 && this.bonusScore > 0) {
      cellGrid[cell][7] = FixedMath.randomBelow(6);
      cellGrid[cell][4] = -FixedMath.randomBelow(15);
      cellGrid[cell][5] = 255;
      // The direction picks the spawn area, around (105, 90), (110, 70) or (130, 95), with a
      // random offset added to each coordinate.
      switch (cellGrid[cell][7]) {
        case 0:
        case 1:
          cellGrid[cell][0] = 105;
          cellGrid[cell][1] = 90;
          cellGrid[cell][0] = cellGrid[cell][0] + FixedMath.randomRemainder(15);
          cellGrid[cell][1] = cellGrid[cell][1] + FixedMath.randomRemainder(30);
          cellGrid[cell][2] = 4;
          cellGrid[cell][3] = 2;
          cellGrid[cell][6] = 10;
          break;
        case 2:
        case 3:
          cellGrid[cell][0] = 110;
          cellGrid[cell][1] = 70;
          cellGrid[cell][0] = cellGrid[cell][0] + FixedMath.randomRemainder(21);
          cellGrid[cell][1] = cellGrid[cell][1] + FixedMath.randomRemainder(11);
          cellGrid[cell][2] = FixedMath.randomRemainder(4);
          cellGrid[cell][3] = 3;
          cellGrid[cell][6] = 10;
          break;
        case 4:
        case 5:
          cellGrid[cell][0] = 130;
          cellGrid[cell][1] = 95;
          cellGrid[cell][0] = cellGrid[cell][0] + FixedMath.randomRemainder(10);
          cellGrid[cell][1] = cellGrid[cell][1] + FixedMath.randomRemainder(21);
          cellGrid[cell][2] = 4;
          cellGrid[cell][3] = 2;
          cellGrid[cell][6] = 10;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Variant 0 decodes the stored bytes as they are; any other variant uses indexCube entry variant
   * - 1 on a copy, so whatever createImageFromBytes does to its array never reaches imageData.
   */
  private void loadPreview(int index, int variant) {
    if (variant == 0) {
      this.previewImage = ResourceLoader.imageFromBytes(this.imageData[index]);
      return;
    }
    byte[] copy = new byte[this.imageData[index].length];
    System.arraycopy(this.imageData[index], 0, copy, 0, copy.length);
    this.previewImage = FixedMath.createImageFromBytes(copy, this.indexCube[index][variant - 1]);
  }

  /**
   * The value is narrowed to a byte, so 300 is stored as 44, and every call saves.
   */
  private void setCount(int row, int col, int value) {
    this.boardBytes[row][col] = (byte) value;
    save();
  }

  /**
   * Col 2 flags level pressVal and stores it; col 0 only stores; other columns add pressState, so
   * pressVal 2 with pressState 1 flags level 2 and stores 3. The count always goes to row
   * currentIndex2, while the flag uses row.
   */
  private void markCell(int row, int col, int pressVal) {
    if (col == 2) {
      this.boardCells[row][col][pressVal] = 1;
      setCount(currentIndex2, col, pressVal);
    } else if (col == 0) {
      setCount(currentIndex2, col, pressVal);
    } else {
      if (pressVal + this.pressState > 0) {
        this.boardCells[row][col][(pressVal + this.pressState) - 1] = 1;
      }
      setCount(currentIndex2, col, pressVal + this.pressState);
    }
    loadStats(row);
  }

  /**
   * Leaving screen 101 resets the sound player and entering it starts sound 0; the sound is
   * untouched when staying on or off 101.
   */
  public final void setScreen(int screen) {
    if (state == 101 && screen != 101) {
      SoundPlayer.reset();
    }
    if (state != 101 && screen == 101) {
      SoundPlayer.playSound(0, true);
    }
    state = screen;
    selectedIndex2 = 0;
    selectedSubIndex = 0;
    animFrame = 0;
    animGroup = 0;
    scrollTarget = 0;
    scrollOffset = 0;
    centerCol = 0;
    centerRow = 0;
    holdTicks = 0;
    for (int i = keyHeld.length - 1; i >= 0; i--) {
      keyHeld[i] = 0;
    }
    this.key_been_pressed = false;
    // Screen 202 shows column 1 of the first five description rows, with loadText in third place
    // while the bonus is locked.
    if (202 == screen) {
      if (isBonusUnlocked()) {
        showMessages(new String[]{this.descriptions[0][1], this.descriptions[1][1], this.descriptions[2][1], this.descriptions[3][1], this.descriptions[4][1]});
      } else {
        showMessages(new String[]{this.descriptions[0][1], this.descriptions[1][1], loadText, this.descriptions[3][1], this.descriptions[4][1]});
      }
    }
  }

  /**
   * Nulls each element but keeps the array itself; a null array is ignored.
   */
  private static void clearImages(Image[] imageArr) {
    if (imageArr != null) {
      for (int i = 0; i < imageArr.length; i++) {
        imageArr[i] = null;
      }
    }
  }

  /**
   * After this, the next loadPicture call reads the sheet and tables again.
   */
  private static void clearSlotImages() {
    iconCoords = null;
    iconRects = null;
    gameProgress = null;
    itemImage = null;
  }

  /**
   * Drops every cached image and table held here, then asks for a collection; each loader must
   * rebuild its resources before they are drawn again.
   */
  private void releaseAll() {
    this.buttonImage = null;
    this.bottomBarImage = null;
    this.crashImage = null;
    this.footerImage = null;
    bonusCodes = null;
    bonusRows = null;
    bonusImage = null;
    roleRects = null;
    roleCoords = null;
    roleImage = null;
    this.imageData = null;
    this.indexCube = null;
    this.previewImage = null;
    this.animSlots = null;
    this.animFrames2 = null;
    this.animSequences = null;
    this.animSheet = null;
    this.bannerImages = null;
    clearSlotImages();
    enemyCodes = null;
    enemyRows = null;
    enemyImage = null;
    this.effectCodes = null;
    this.effectRows = null;
    this.depthLayouts = null;
    this.spriteSheet = null;
    this.cursorIcon = null;
    this.buttonImage2 = null;
    this.iconImages = null;
    shardRects = null;
    shardCoords = null;
    shardFrames = null;
    shardImage = null;
    this.lanePositions = null;
    this.laneLayouts = null;
    this.laneImage = null;
    dressImages = null;
    this.provinceImage = null;
    this.bgImage = null;
    monkeyImages = null;
    iconCharset = null;
    this.animationImage = null;
    System.gc();
  }
}
