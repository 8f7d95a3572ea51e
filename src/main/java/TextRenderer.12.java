/*
 * Keeps a racing game's progress and turns race results into unlocks. save() packs every progress
 * array back to back into one byte record of the "race" record store, so the order of its segments
 * is the layout any reader must follow. updateLevel, unlockByScore, unlockRace, unlockCar and
 * unlockSprint compare the grades in carPartCounts with TimingTables, update unlock flags and set
 * one-shot byte fields that reset() returns to their idle values. Static helpers encode and decode
 * big-endian ints and shorts and copy between flat and row-based byte arrays.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TextRenderer {
  private static int loadOK;
  byte[] flags = {1, 1};
  public long[] steps = new long[10];
  public static int state;
  public int currentIndex = 0;
  Image logoImage;
  short travel;
  public static byte[] saveData;
  public static byte[][] carSaveData;
  private int[] availableCharacters;
  /**
   * Availability per group: 0 locked, 1 opened by unlockByScore, 2 once every grade in that
   * group's row is 5 (set in updateLevel).
   */
  private byte[] carAvailable = {1, 0, 0, 0};
  /**
   * One row per group, with 4, 6, 8 and 12 entries, so rows differ in length. A value is a grade:
   * 0 locked, 1 open, up to 5 for the best result.
   */
  public byte[][] carPartCounts = {{1, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
  /**
   * Entries 1 to 5 start at 0 and are set to 1 only by unlockSprint.
   */
  private byte[] purchaseCounts = {1, 0, 0, 0, 0, 0};
  public static long[] bestRecords;
  public byte[][] boardBytes = new byte[6][8];
  private byte[][][] boardCells = new byte[6][8][3];
  private byte[][] imageData = null;
  public byte[] cellState;
  private byte[] animOffsets = new byte[6];
  private byte[] animPhases = new byte[6];
  /**
   * These event fields hold -1 (or 0 for the levels) while nothing is pending; the unlock methods
   * set them and reset() restores them.
   */
  private byte phase = 0;
  private byte currentRace = -1;
  byte moveDir = -1;
  byte turnDir = -1;
  byte jumpDir = -1;
  byte carUnlockStep = -1;
  byte boostLevel = 0;
  byte slideDir = -1;
  byte brakeLevel = 0;

  // Serializes all progress into the first record of the "race" store.
  public final void save() {
    int saveLength = saveData.length;
    // Assumes every row has the length of row 0, as do stageSize, boardSize and cellSize;
    // carPartCounts rows differ, so they are summed below (4+6+8+12 = 30).
    int carSaveSize = carSaveData.length * carSaveData[0].length;
    int stageSize = this.stageTable.length * this.stageTable[0].length;
    int carAvailableLength = this.carAvailable.length;
    int partCountSize = 0;

    for(int row = 0; row < this.carPartCounts.length; ++row) {
      partCountSize += this.carPartCounts[row].length;
    }

    int boardSize = this.boardBytes.length * this.boardBytes[0].length;
    int cellSize = this.boardCells.length * this.boardCells[0].length * this.boardCells[0][0].length;
    int purchaseLength = this.purchaseCounts.length;
    // Each long in bestRecords takes 8 bytes (length << 3); three records add 24 bytes.
    byte[] data = new byte[saveLength + carSaveSize + stageSize + carAvailableLength + partCountSize + boardSize + (bestRecords.length << 3) + cellSize + purchaseLength];
    int offset = 0;
    System.arraycopy(saveData, 0, data, offset, saveLength);
    offset += saveLength;
    // flattenInto gets offset by value and cannot advance it here, so the caller adds the segment
    // size after each call.
    flattenInto(carSaveData, data, offset);
    offset += carSaveSize;
    flattenInto(this.stageTable, data, offset);
    offset += stageSize;

    System.arraycopy(this.carAvailable, 0, data, offset, carAvailableLength);
    offset += carAvailableLength;
    flattenInto(this.carPartCounts, data, offset);
    offset += partCountSize;

    int index;
    for(index = 0; index < this.boardBytes.length; ++index) {
      System.arraycopy(this.boardBytes[index], 0, data, offset, this.boardBytes[index].length);
      offset += this.boardBytes[index].length;
    }

    // Each record time is stored as 8 big-endian bytes.
    for(index = 0; index < bestRecords.length; ++index) {
      long value = bestRecords[index];
      data[offset] = (byte)((int)(value >> 56));
      data[offset + 1] = (byte)((int)(value >> 48));
      data[offset + 2] = (byte)((int)(value >> 40));
      data[offset + 3] = (byte)((int)(value >> 32));
      data[offset + 4] = (byte)((int)(value >> 24));
      data[offset + 5] = (byte)((int)(value >> 16));
      data[offset + 6] = (byte)((int)(value >> 8));
      data[offset + 7] = (byte)((int)value);
      offset += 8;
    }

    for(index = 0; index < this.boardCells.length; ++index) {
      for(int column = 0; column < this.boardCells[index].length; ++column) {
        System.arraycopy(this.boardCells[index][column], 0, data, offset, this.boardCells[index][column].length);
        offset += this.boardCells[index][column].length;
      }
    }

    // purchaseCounts is the last segment, so offset is not advanced afterwards.
    System.arraycopy(this.purchaseCounts, 0, data, offset, purchaseLength);
    byte[] record = data;
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("race", true);
      // In an empty store addRecord gives the first record id 1, which every later save overwrites
      // with setRecord.
      if(store.getNumRecords() < 1) {
        store.addRecord(record, 0, record.length);
      } else {
        store.setRecord(1, record, 0, record.length);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } finally {
      // Closing in finally releases the store even when adding or setting the record throws.
      if(store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

  }

  private static void flattenInto(byte[][] source, byte[] dest, int offset) {
    for(int row = 0; row < source.length; ++row) {
      System.arraycopy(source[row], 0, dest, offset, source[row].length);
      offset += source[row].length;
    }

  }

  /**
   * Each byte is masked after the shift because Java sign-extends bytes; without the masks a
   * negative byte would fill the higher bits. Bytes {0, 0, 1, -1} give 256 + 255 = 511.
   */
  private static int readInt(byte[] data, int offset) {
    return data[offset] << 24 & -16777216 | data[offset + 1] << 16 & 16711680 | data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255;
  }

  /**
   * Inverse of readInt: highest byte first; 511 becomes {0, 0, 1, -1}.
   */
  public static void writeInt(int value, byte[] data, int offset) {
    data[offset] = (byte)(value >> 24);
    data[offset + 1] = (byte)(value >> 16);
    data[offset + 2] = (byte)(value >> 8);
    data[offset + 3] = (byte)value;
  }

  /**
   * Bytes {1, 2} give 258; the mask on the low byte keeps a negative byte from setting the high
   * bits.
   */
  private static short readShort(byte[] data, int offset) {
    return (short)(data[offset] << 8 & '\uff00' | data[offset + 1] & 255);
  }

  public static void writeShort(short value, byte[] data, int offset) {
    data[offset] = (byte)(value >> 8);
    data[offset + 1] = (byte)value;
  }

  /**
   * Inverse of flattenInto: fills each row of dest in turn with as many bytes as the row holds,
   * reading from source starting at offset.
   */
  private static void unflattenInto(byte[] source, byte[][] dest, int offset) {
    for(int row = 0; row < dest.length; ++row) {
      System.arraycopy(source, offset, dest[row], 0, dest[row].length);
      offset += dest[row].length;
    }

  }

  // Formats milliseconds as mm:ss.cc
  public static String formatTime(long millis) {
    // 125430 ms gives 2 minutes, 5430 ms left, so 5 seconds and 43 centiseconds: "02:05.43".
    // Minutes are not capped, so 100 minutes prints three digits.
    int minutes = (int)(millis / 60000L);
    int seconds = (int)(millis % 60000L / 1000L);
    int centis = (int)(millis % 60000L % 1000L / 10L);
    String minuteText = minutes < 10?new StringBuffer().append("0").append(minutes).toString():new StringBuffer().append("").append(minutes).toString();
    String secondText = seconds < 10?new StringBuffer().append("0").append(seconds).toString():new StringBuffer().append("").append(seconds).toString();
    String centiText = centis < 10?new StringBuffer().append("0").append(centis).toString():new StringBuffer().append("").append(centis).toString();
    return new StringBuffer().append(minuteText).append(":").append(secondText).append(".").append(centiText).toString();
  }

  /**
   * Clears only the pending event fields; progress arrays are left as they are.
   */
  public final void reset() {
    this.phase = 0;
    this.currentRace = -1;
    this.moveDir = -1;
    this.turnDir = -1;
    this.jumpDir = -1;
    this.carUnlockStep = -1;
    this.slideDir = -1;
    this.boostLevel = 0;
    this.brakeLevel = 0;
  }

  public final void updateLevel(int group, int level, byte grade) {
    // The last entry of a row has no follow-up entries to open.
    if(level < this.carPartCounts[group].length - 1) {
      // routeSets[group][level] lists the 1-based entry numbers that finishing this level opens;
      // hence the - 1 below.
      byte[][] unlocks = TimingTables.routeSets[group];
      if(unlocks[level].length > 0) {
        for(int i = 0; i < unlocks[level].length; ++i) {
          // Only entries still at 0 are opened, and each one also starts the unlock animation:
          // currentRace takes the level, phase becomes 1 and both animation arrays restart at
          // zero.
          if(this.carPartCounts[group][unlocks[level][i] - 1] == 0) {
            this.carPartCounts[group][unlocks[level][i] - 1] = 1;
            new StringBuffer().append("\u89e3\u9501 ").append(group).append(".").append(level).toString();
            this.currentRace = (byte)level;
            this.phase = 1;
            this.animOffsets = new byte[6];
            this.animPhases = new byte[6];
          }
        }
      }
    }

    // A grade is kept only if it beats the stored one. It is mirrored into cellState at
    // currentIndex, so cellState must be set before this call.
    if(this.carPartCounts[group][level] < grade) {
      this.carPartCounts[group][level] = grade;
      this.cellState[this.currentIndex] = grade;
    }

    boolean allComplete = true;

    for(int i = 0; i < this.carPartCounts[group].length; ++i) {
      if(this.carPartCounts[group][i] != 5) {
        allComplete = false;
        break;
      }
    }

    // A row whose grades are all 5 marks the group as fully complete.
    if(allComplete) {
      this.carAvailable[group] = 2;
      return;
    }

  }

  public final void unlockByScore(int score) {
    // Group 0 is open from the start; groups 1 to 3 open once the score reaches offsetSteps[1..3].
    // The == 0 test makes each opening happen once, and setting the first grade to 1 makes that
    // group's first entry playable.
    if(score >= TimingTables.offsetSteps[1] && this.carAvailable[1] == 0) {
      this.carAvailable[1] = 1;
      this.carPartCounts[1][0] = 1;
    }

    if(score >= TimingTables.offsetSteps[2] && this.carAvailable[2] == 0) {
      this.carAvailable[2] = 1;
      this.carPartCounts[2][0] = 1;
    }

    if(score >= TimingTables.offsetSteps[3] && this.carAvailable[3] == 0) {
      this.carAvailable[3] = 1;
      this.carPartCounts[3][0] = 1;
    }

  }

  public final void unlockRace(int group) {
    // carSaveData[group][1] marks that this unlock has already happened, so it fires once per
    // group.
    if(carSaveData[group][1] == 0) {
      boolean complete = true;
      short[][] timings = TimingTables.timingSets[group];

      for(int i = 0; i < this.carPartCounts[group].length; ++i) {
        // The entry's type in timings[i][1] sets the grade needed: type 0 needs above 2, type 1
        // needs exactly 5, types 2 to 4 need at least 2, and any other type needs nothing.
        switch(timings[i][1]) {
        case 0:
          if(this.carPartCounts[group][i] <= 2) {
            complete = false;
          }
          break;
        case 1:
          if(this.carPartCounts[group][i] != 5) {
            complete = false;
          }
          break;
        case 2:
        case 3:
        case 4:
          if(this.carPartCounts[group][i] < 2) {
            complete = false;
          }
        }
      }

      if(complete) {
        // Group 0 also sets saveData[14] and moveDir the first time it completes.
        if(group == 0 && saveData[14] == 0) {
          this.moveDir = 0;
          saveData[14] = 1;
        }

        carSaveData[group][1] = 1;
        this.jumpDir = (byte)group;
        this.turnDir = 0;
        new StringBuffer().append("\u89e3\u9501\u7535\u8bdd\uff1a ").append(this.jumpDir).toString();
      }
    }

  }

  public final void unlockCar(int group) {
    // Group g opens stageTable[g + 2][1] and sets boostLevel to g + 2, only when all of its grades
    // are 5 and only once; groups outside 0 to 3 do nothing.
    if(group == 0) {
      if(this.stageTable[2][1] == 0 && this.isLevelComplete(group) == 1) {
        this.stageTable[2][1] = 1;
        this.carUnlockStep = 0;
        this.boostLevel = 2;
      }
    } else if(group == 1) {
      if(this.stageTable[3][1] == 0 && this.isLevelComplete(group) == 1) {
        this.stageTable[3][1] = 1;
        this.carUnlockStep = 0;
        this.boostLevel = 3;
      }
    } else if(group == 2) {
      if(this.stageTable[4][1] == 0 && this.isLevelComplete(group) == 1) {
        this.stageTable[4][1] = 1;
        this.carUnlockStep = 0;
        this.boostLevel = 4;
      }
    } else if(group == 3 && this.stageTable[5][1] == 0 && this.isLevelComplete(group) == 1) {
      this.stageTable[5][1] = 1;
      this.carUnlockStep = 0;
      this.boostLevel = 5;
    }

    new StringBuffer().append("\u89e3\u9501\u8f66\u8f86: ").append(this.boostLevel).toString();
  }

  public final void unlockSprint(int group) {
    // Uses the same grade rule as unlockRace. There is no once-only flag for the whole check; each
    // branch instead tests its purchaseCounts entry, so the events fire once per group.
    boolean complete = true;
    short[][] timings = TimingTables.timingSets[group];

    for(int i = 0; i < this.carPartCounts[group].length; ++i) {
      switch(timings[i][1]) {
      case 0:
        if(this.carPartCounts[group][i] <= 2) {
          complete = false;
        }
        break;
      case 1:
        if(this.carPartCounts[group][i] != 5) {
          complete = false;
        }
        break;
      case 2:
      case 3:
      case 4:
        if(this.carPartCounts[group][i] < 2) {
          complete = false;
        }
      }
    }

    if(complete) {
      new StringBuffer().append("\u89e3\u9501\u5feb\u901f\u7ade\u8d5b\u8d5b\u9053\uff1a ").append(this.jumpDir).toString();
      switch(group) {
      case 0:
        if(this.purchaseCounts[1] == 0) {
          this.purchaseCounts[1] = 1;
          this.brakeLevel = 1;
          this.slideDir = 0;
        }
        break;
      case 1:
        if(this.purchaseCounts[2] == 0) {
          this.purchaseCounts[2] = 1;
          this.brakeLevel = 2;
          this.slideDir = 0;
        }
        break;
      case 2:
        if(this.purchaseCounts[3] == 0) {
          this.purchaseCounts[3] = 1;
          this.brakeLevel = 3;
          this.slideDir = 0;
        }
        break;
      case 3:
        // Group 3 opens both entries 4 and 5, and brakeLevel follows group + 1.
        if(this.purchaseCounts[4] == 0) {
          this.purchaseCounts[4] = 1;
          this.purchaseCounts[5] = 1;
          this.brakeLevel = 4;
          this.slideDir = 0;
        }
      }

      new StringBuffer().append("\u89e3\u9501\u5feb\u901f\u7ade\u8d5b\u5730\u56fe\uff1a ").append(this.brakeLevel).toString();
    }

  }

  // Returns 1 when every entry of the group has reached grade 5, else 0.
  private byte isLevelComplete(int group) {
    boolean complete = true;

    // Unlike updateLevel's loop this does not stop at the first miss, but the result is the same.
    for(int i = 0; i < this.carPartCounts[group].length; ++i) {
      if(this.carPartCounts[group][i] != 5) {
        complete = false;
      }
    }

    return (byte)(complete?1:0);
  }

  private Image getImage(int index) {
    // Decodes the bytes again on every call. imageData starts as null, so it must be filled before
    // this is called or indexing throws NullPointerException.
    return ResourceLoader.imageFromBytes(this.imageData[index]);
  }
}
