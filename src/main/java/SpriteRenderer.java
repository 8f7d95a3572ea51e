/*
 * Turns packed byte arrays into short tables and draws sprite frames described by those tables.
 * Drawing methods read a frame as groups of four values (module index, flags, x offset, y offset),
 * where module index k selects the rectangle srcX, srcY, width and height stored at modules[4k] to
 * modules[4k+3]. Every drawing method decodes the flags the same way: bit 0 hides a piece, and
 * bits 1 to 3 give an orientation code from 0 to 7. Some methods draw through MIDP Graphics, while
 * others copy ARGB ints into the 240-by-320 GameData.pixels buffer or hand them to FixedMath. The
 * only shared field is the stream marker, which is only read, so calls need no order beyond
 * decoding a table before it is drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so the class holds no per-sprite state; callers pass the image, frame
 * and module tables on each call.
 */
public final class SpriteRenderer {
  /**
   * Value that the first big-endian short of every stream must equal; any other value makes a
   * decoder return null before it allocates anything.
   */
  private static short magic = (short) 100;

  // Stream layout: magic short, a flag telling whether values are stored as shorts
  // (otherwise as bytes), then an entry count followed by the values.
  public static short[] decodeShorts(byte[] data) {
    // Stays null if reading the header throws, so a stream too short for its header also yields
    // null.
    short[] result = null;
    try {
      DataInputStream input = null;
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      input = new DataInputStream(byteStream);
      // DataInputStream reads big-endian, so the marker 100 must be stored as the two bytes 0x00
      // 0x64.
      if (input.readShort() != magic) return null;
      boolean wide = input.readBoolean();
      // The count is a signed short that counts groups of four, so a count of 3 gives 12 values; a
      // negative count makes the allocation throw, the catch swallows it, and the result stays
      // null.
      int count = input.readShort();
      result = new short[count << 2];
      int k;
      if (wide) {
        // Wide streams hold signed 16-bit values, two bytes each.
        for (k = 0; k < count << 2; k++)
          result[k] = input.readShort();
      } else
        for (k = 0; k < count << 2; k++)
          result[k] = (short) (0xFF & input.readByte());
      input.close();
      byteStream.close();
    } catch (Exception e) {
    } catch (Throwable t) {
    }
    // on a read error whatever was decoded so far is returned
    return result;
  }

  /**
   * Decodes rows of varying length, each prefixed by an unsigned byte that counts its groups of
   * four; a prefix of 3 gives a 12-value row, and the longest possible row holds 1020 values. In
   * narrow mode the first value of each group is read unsigned (0..255) and the other three signed
   * (-128..127).
   */
  public static short[][] decodeQuadRows(byte[] data) {
    short[][] result = null;
    try {
      DataInputStream input = null;
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      input = new DataInputStream(byteStream);
      if (input.readShort() != magic) return null;
      boolean wide = input.readBoolean();
      int rowCount = input.readShort();
      result = new short[rowCount][];
      int i = 0;
      int row;
      if (wide)
        for (row = 0; row < rowCount; row++) {
          // The cast applies before the shift, so the unsigned prefix is multiplied by four.
          result[row] = new short[(short) (0xFF & input.readByte()) << 2];
          for (i = 0; i < result[row].length; i++)
            result[row][i] = input.readShort();
        }
      else {
        for (row = 0; row < rowCount; row++) {
          result[row] = new short[(short) (0xFF & input.readByte()) << 2];
          // The step of four walks group by group, so the row length is always a multiple of four.
          for (i = 0; i < result[row].length; i += 4) {
            result[row][i] = (short) (0xFF & input.readByte());
            // readByte sign-extends, so byte 0xF6 is stored as -10; the draw methods below add the
            // third and fourth values of each group to the position, so those values may need to
            // be negative.
            result[row][(i + 1)] = input.readByte();
            result[row][(i + 2)] = input.readByte();
            result[row][(i + 3)] = input.readByte();
          }
        }
      }
      input.close();
      byteStream.close();
    } catch (Exception e) {
    } catch (Throwable t) {
    }
    // If a read fails partway, rows not yet reached stay null inside the returned array.
    return result;
  }

  /**
   * Same framing as decodeQuadRows, except that the prefix byte is the row length itself (0..255
   * values) and narrow values are all read unsigned.
   */
  public static short[][] decodeRows(byte[] data) {
    short[][] result = null;
    try {
      DataInputStream input = null;
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      input = new DataInputStream(byteStream);
      if (input.readShort() != magic) return null;
      boolean wide = input.readBoolean();
      int rowCount = input.readShort();
      result = new short[rowCount][];
      int i = 0;
      int row;
      if (wide)
        for (row = 0; row < rowCount; row++) {
          result[row] = new short[(short) (0xFF & input.readByte())];
          for (i = 0; i < result[row].length; i++)
            result[row][i] = input.readShort();
        }
      else {
        for (row = 0; row < rowCount; row++) {
          result[row] = new short[(short) (0xFF & input.readByte())];
          for (i = 0; i < result[row].length; i++)
            result[row][i] = (short) (0xFF & input.readByte());
        }
      }
      input.close();
      byteStream.close();
    } catch (Exception e) {
      // Unlike the other decoders, this one prints the exception before returning whatever was
      // decoded so far.
      e.printStackTrace();
    } catch (Throwable t) {
    }
    return result;
  }

  /**
   * Draws each visible piece of a frame with Graphics.drawRegion, mirroring the whole frame about
   * x when flipped is set.
   */
  public static void drawRegions(Graphics graphics,
                                 Image image,
                                 short[] frame,
                                 short[] modules,
                                 int x,
                                 int y,
                                 int anchor,
                                 boolean flipped) {
    int transform = 0;
    // Each group of four in the frame is one piece, drawn in frame order, so later pieces paint
    // over earlier ones.
    for (int j = 0; j < frame.length; j += 4) {
      int flags = frame[(j + 1)];
      int module = frame[j];
      // A set bit 0 hides the piece, and nothing is read for it from the module table.
      if ((flags & 0x1) == 0) {
        // Bits 1-2 give 0..3, and bit 3 adds (high + 1) << 1, which is 4 because + binds before
        // <<. For example, flags 0x0A give 1 + 4 = 5, so the code never exceeds 7.
        int high = (flags & 0x8) >> 3;
        transform = (flags & 0x6) >> 1;
        transform += (high == 0 ? 0 : high + 1 << 1);
        if (transform == 8) transform = 4;
        else if (transform == 9) transform = 5;
        // Mirroring the frame swaps codes 0 and 4 and maps every other code c to 8 - c (1↔7, 2↔6,
        // 3↔5); for example, code 5 becomes 3.
        if (flipped)
          if ((transform == 0) || (transform == 4)) transform = 4 - transform;
          else transform = 8 - transform;
        // Each module takes four slots in the module table, so index 3 starts at slot 12.
        int base = (short) (module << 2);
        int srcX = modules[base];
        int srcY = modules[(base + 1)];
        int width = modules[(base + 2)];
        int height = modules[(base + 3)];
        int drawnWidth = width;
        // map the orientation code to a Sprite transform; odd codes are turned by
        // 90 degrees, so the drawn width is the module's height
        switch (transform) {
          // The results are MIDP Sprite transform constants: 0 NONE, 5 ROT90, 3 ROT180, 6 ROT270,
          // 2 MIRROR, 4 MIRROR_ROT270, 1 MIRROR_ROT180 and 7 MIRROR_ROT90.
          case 0:
            transform = 0;
            drawnWidth = width;
            break;
          case 1:
            transform = 5;
            drawnWidth = height;
            break;
          case 2:
            transform = 3;
            drawnWidth = width;
            break;
          case 3:
            transform = 6;
            drawnWidth = height;
            break;
          case 4:
            transform = 2;
            drawnWidth = width;
            break;
          case 5:
            transform = 4;
            drawnWidth = height;
            break;
          case 6:
            transform = 1;
            drawnWidth = width;
            break;
          case 7:
            transform = 7;
            drawnWidth = height;
        }
        int drawX;
        // When flipped, x is the mirror axis: a piece at offset dx with drawn width w covers
        // x-dx-w up to x-dx. With x=100, dx=10 and w=20, drawX is 70.
        if (!flipped)
          drawX = x + frame[(j + 2)];
        else drawX = x - (frame[(j + 2)] + drawnWidth);
        // MIDP treats an anchor of 0 as TOP|LEFT, so drawX and y plus the offset give the top-left
        // corner of the transformed region.
        graphics.drawRegion(image,
                            srcX,
                            srcY,
                            width,
                            height,
                            transform,
                            drawX,
                            y + frame[(j + 3)],
                            0);
      }
    }
  }

  /**
   * Returns srcX, srcY, width and height of the module named by the first group of the frame only,
   * or all zeros when that group's hide bit is set; the frame must hold at least two values.
   */
  public static int[] getRegionRect(short[] frame,
                                    short[] modules, int x, int y, int anchor, boolean flipped) {
    short srcX = 0;
    short srcY = 0;
    short width = 0;
    short height = 0;
    int flags = frame[1];
    int module = frame[0];
    if ((flags & 0x1) == 0) {
      int base = (short) (module << 2);
      srcX = modules[base];
      srcY = modules[(base + 1)];
      width = modules[(base + 2)];
      height = modules[(base + 3)];
    }
    return (new int[]{srcX, srcY, width, height});
  }

  /**
   * Same flag and orientation decoding as drawRegions, but each visible piece is drawn as pixels.
   * They are fetched with FixedMath.getPixelsRegion, passed with alpha to FixedMath.toGrayscale,
   * and drawn with drawRGB. Only code 4 (Sprite value 2) changes the pixels, through
   * FixedMath.flipHorizontal; the other codes draw width by height unrotated, and the frame is not
   * mirrored for flipped.
   */
  public static void drawTintedRegions(Graphics graphics,
                                       Image image, short[] frame,
                                       short[] modules, int x, int y,
                                       int anchor, boolean flipped, byte alpha) {
    int transform = 0;
    for (int j = 0; j < frame.length; j += 4) {
      int flags = frame[(j + 1)];
      int module = frame[j];
      if ((flags & 0x1) == 0) {
        int high = (flags & 0x8) >> 3;
        transform = (flags & 0x6) >> 1;
        transform += (high == 0 ? 0 : high + 1 << 1);
        if (transform == 8) transform = 4;
        else if (transform == 9) transform = 5;
        int base = (short) (module << 2);
        int srcX = modules[base];
        int srcY = modules[(base + 1)];
        int width = modules[(base + 2)];
        int height = modules[(base + 3)];
        switch (transform) {
          case 0:
            transform = 0;
            break;
          case 1:
            transform = 5;
            break;
          case 2:
            transform = 3;
            break;
          case 3:
            transform = 6;
            break;
          case 4:
            transform = 2;
            break;
          case 5:
            transform = 4;
            break;
          case 6:
            transform = 1;
            break;
          case 7:
            transform = 7;
        }
        // Offsets are always added here, even for flipped frames.
        int drawX = x + frame[(j + 2)];
        int drawY = y + frame[(j + 3)];
        int[] pixels = FixedMath.getPixelsRegion(image, srcX, srcY, width, height);
        FixedMath.toGrayscale(pixels, alpha);
        // The flip runs on the array returned by toGrayscale, so it sees the processed pixels.
        if (transform == 2) pixels = FixedMath.flipHorizontal(pixels, width, height);
        // A scan length equal to width keeps rows contiguous, and true makes drawRGB honour each
        // pixel's alpha byte.
        graphics.drawRGB(pixels,
                         0,
                         width,
                         drawX,
                         drawY,
                         width,
                         height,
                         true);
      }
    }
  }

  /**
   * Reads each visible piece with Image.getRGB and passes the pixels with alphaPercent to
   * FixedMath.scaleAlpha. Two orientation codes reorder the pixels: code 4 (Sprite 2) goes through
   * flipHorizontal and code 6 (Sprite 1, mirror plus 180 degrees) through flipVertical.
   */
  public static void drawTintedRegionsOffset(Graphics graphics,
                                             Image image, short[] frame,
                                             short[] modules, int x, int y,
                                             int anchor, boolean flipped, byte alphaPercent) {
    int transform = 0;
    for (int j = 0; j < frame.length; j += 4) {
      int flags = frame[(j + 1)];
      int module = frame[j];

      if ((flags & 0x1) == 0) {
        int high = (flags & 0x8) >> 3;
        transform = (flags & 0x6) >> 1;
        transform += (high == 0 ? 0 : high + 1 << 1);
        if (transform == 8) transform = 4;
        else if (transform == 9) transform = 5;
        int base = (short) (module << 2);
        int srcX = modules[base];
        int srcY = modules[(base + 1)];
        int width = modules[(base + 2)];
        int height = modules[(base + 3)];
        switch (transform) {
          case 0:
            transform = 0;
            break;
          case 1:
            transform = 5;
            break;
          case 2:
            transform = 3;
            break;
          case 3:
            transform = 6;
            break;
          case 4:
            transform = 2;
            break;
          case 5:
            transform = 4;
            break;
          case 6:
            transform = 1;
            break;
          case 7:
            transform = 7;
        }
        // drawn at a fixed position relative to the origin, ignoring x and y
        int drawX = 0 + frame[(j + 2)];
        // The -10 raises every piece ten pixels above its stored offset.
        int drawY = -10 + frame[(j + 3)];

        // Image.getRGB fills rows of ARGB ints with scan length width, so the buffer must hold
        // exactly width * height values.
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, srcX, srcY, width, height);

        FixedMath.scaleAlpha(pixels, alphaPercent);

        // Codes 4 and 6 are the only codes handled; the other six are drawn as stored.
        if (transform == 2)
          pixels = FixedMath.flipHorizontal(pixels, width, height);
        else if (transform == 1) {
          pixels = FixedMath.flipVertical(pixels, width, height);
        }

        graphics.drawRGB(pixels,
                         0,
                         width,
                         drawX,
                         drawY,
                         width,
                         height,
                         true);
      }
    }
  }

  /**
   * Copies each visible piece with Image.getRGB, resamples it with FixedMath.downsampleTo204x120
   * into a 204-by-120 buffer, and draws that buffer with drawRGB at x and y plus the piece offset.
   */
  public static void drawScaledRgbRegions(Graphics graphics,
                                          Image image, short[] frame,
                                          short[] modules, int x, int y,
                                          int anchor, boolean flipped, int scaleDivisor, int scaleMultiplier) {
    int transform = 0;
    for (int j = 0; j < frame.length; j += 4) {
      int flags = frame[(j + 1)];
      int module = frame[j];
      if ((flags & 0x1) == 0) {
        int high = (flags & 0x8) >> 3;
        transform = (flags & 0x6) >> 1;
        transform += (high == 0 ? 0 : high + 1 << 1);
        if (transform == 8) transform = 4;
        else if (transform == 9) transform = 5;
        int base = (short) (module << 2);
        int srcX = modules[base];
        int srcY = modules[(base + 1)];
        int width = modules[(base + 2)];
        int height = modules[(base + 3)];
        switch (transform) {
          case 0:
            transform = 0;
            break;
          case 1:
            transform = 5;
            break;
          case 2:
            transform = 3;
            break;
          case 3:
            transform = 6;
            break;
          case 4:
            transform = 2;
            break;
          case 5:
            transform = 4;
            break;
          case 6:
            transform = 1;
            break;
          case 7:
            transform = 7;
        }
        // Offsets are added directly, so the frame is not mirrored here.
        int drawX = x + frame[(j + 2)];
        int drawY = y + frame[(j + 3)];
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, srcX, srcY, width, height);

        // every module is stretched to a fixed 204x120 area
        pixels = FixedMath.downsampleTo204x120(pixels, width, height, 204, 120, 0);

        if (transform == 2) {
          // The flip uses the resampled dimensions, because the buffer no longer has the module's
          // own width and height.
          pixels = FixedMath.flipHorizontal(pixels, 204, 120);
        }

        // Scan length, width and height all match the 204-by-120 resampled buffer.
        graphics.drawRGB(pixels,
                         0,
                         204,
                         drawX,
                         drawY,
                         204,
                         120,
                         true);
      }
    }
  }

  /**
   * Software blit into GameData.pixels, a 240-pixel-wide buffer. Only orientation 4 is
   * honoured (horizontal mirror); other orientations copy unrotated.
   */
  public static void blitPixels(int[] src, int srcStride,
                                short[] frame, short[] modules, int x,
                                int y, int anchor, boolean flipped, int alpha) {
    int orientation = 0;
    for (int k = 0; k < frame.length; k += 4) {
      int flags = frame[(k + 1)];
      int module = frame[k];
      if ((flags & 0x1) == 0) {
        int high = (flags & 0x8) >> 3;
        orientation = (flags & 0x6) >> 1;
        orientation += (high == 0 ? 0 : high + 1 << 1);
        if (orientation == 8) orientation = 4;
        else if (orientation == 9) orientation = 5;
        // Same mirroring as in drawRegions; with flipped set, an unrotated piece becomes code 4
        // and so is copied mirrored below.
        if (flipped)
          if ((orientation == 0) || (orientation == 4)) orientation = 4 - orientation;
          else orientation = 8 - orientation;
        int base = (short) (module << 2);
        int srcX = modules[base];
        int srcY = modules[(base + 1)];
        int width = modules[(base + 2)];
        int height = modules[(base + 3)];
        // drawnWidth only affects the flipped x position; the copy loops below use width and
        // height.
        int drawnWidth = width;
        switch (orientation) {
          case 0:
            drawnWidth = width;
            break;
          case 1:
            drawnWidth = height;
            break;
          case 2:
            drawnWidth = width;
            break;
          case 3:
            drawnWidth = height;
            break;
          case 4:
            drawnWidth = width;
            break;
          case 5:
            drawnWidth = height;
            break;
          case 6:
            drawnWidth = width;
            break;
          case 7:
            drawnWidth = height;
        }
        int drawX;
        if (!flipped)
          drawX = x + frame[(k + 2)];
        else drawX = x - (frame[(k + 2)] + drawnWidth);
        int drawY = y + frame[(k + 3)];
        // clip against the 240x320 screen buffer
        int right = drawX + width;
        int bottom = drawY + height;
        if (right > 240) right = 240;
        if (bottom > 320) bottom = 320;
        int startX = drawX;
        int startY = drawY;
        // Clamping the start keeps px within 0..239 and py within 0..319; for example, drawX = -3
        // starts at px 0, which reads source column srcX + 3.
        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;
        // The outer loop runs over columns and the inner over rows; each destination pixel is
        // written at most once per piece.
        for (int px = startX; px < right; px++)
          for (int py = startY; py < bottom; py++) {
            int index = 0;
            // The mirrored read runs through the source columns backwards: with width 10 and drawX
            // 5, px 5 reads srcX + 9 and px 14 reads srcX + 0. The source row is srcY + (py -
            // drawY), and srcStride is the number of ints per source row.
            if (orientation == 4)
              index = srcX
                      + width
                      - 1
                      - (px - drawX)
                      + (py - drawY + srcY)
                      * srcStride;
            else index = srcX
                      + (px - drawX)
                      + (py - drawY + srcY)
                      * srcStride;
            // At full alpha, any source pixel whose alpha byte is nonzero overwrites the
            // destination as it is, and fully transparent pixels leave it untouched. At any other
            // alpha, every pixel in the clipped area goes through FixedMath.alphaBlend with the
            // current destination.
            if (alpha == 255) {
              if (src[index] >>> 24 != 0)
                GameData.pixels[(px + py * 240)] = src[index];
            } else GameData.pixels[(px + py * 240)] = FixedMath.alphaBlend(alpha,
                                                                          GameData.pixels[(px + py * 240)],
                                                                          src[index]);
          }
      }
    }
  }

  /**
   * Scaled counterpart of blitPixels that multiplies offsets and sizes by scaleMultiplier, divides
   * them by scaleDivisor (integer division, so the divisor must be nonzero), and passes each piece
   * with its Sprite transform value to FixedMath.drawTransformedPixels.
   */
  public static void blitScaledPixels(int[] src, int srcStride,
                                      short[] frame, short[] modules, int x,
                                      int y, int anchor, boolean flipped, int scaleDivisor, int scaleMultiplier,
                                      int alpha) {
    int transform = 0;
    for (int k = 0; k < frame.length; k += 4) {
      int flags = frame[(k + 1)];
      int module = frame[k];
      if ((flags & 0x1) == 0) {
        int high = (flags & 0x8) >> 3;
        transform = (flags & 0x6) >> 1;
        transform += (high == 0 ? 0 : high + 1 << 1);
        if (transform == 8) transform = 4;
        else if (transform == 9) transform = 5;
        if (flipped)
          if ((transform == 0) || (transform == 4)) transform = 4 - transform;
          else transform = 8 - transform;
        int base = (short) (module << 2);
        int srcX = modules[base];
        int srcY = modules[(base + 1)];
        int width = modules[(base + 2)];
        int height = modules[(base + 3)];
        int drawnWidth = width;
        switch (transform) {
          case 0:
            transform = 0;
            drawnWidth = width;
            break;
          case 1:
            transform = 5;
            drawnWidth = height;
            break;
          case 2:
            transform = 3;
            drawnWidth = width;
            break;
          case 3:
            transform = 6;
            drawnWidth = height;
            break;
          case 4:
            transform = 2;
            drawnWidth = width;
            break;
          case 5:
            transform = 4;
            drawnWidth = height;
            break;
          case 6:
            transform = 1;
            drawnWidth = width;
            break;
          case 7:
            transform = 7;
            drawnWidth = height;
        }
        int drawX;
        // Multiplying before dividing keeps precision until the end: at 3/2, dx 10 becomes 15 and
        // dx 5 becomes 7.
        if (!flipped)
          drawX = x + frame[(k + 2)] * scaleMultiplier / scaleDivisor;
        else
          drawX = x - (frame[(k + 2)] + drawnWidth) * scaleMultiplier / scaleDivisor;
        int drawY = y + frame[(k + 3)] * scaleMultiplier / scaleDivisor;
        int right;
        // The clamped right and bottom edges serve only the visibility test; the draw call still
        // gets the unclipped position and full scaled size.
        if ((right = drawX + width * scaleMultiplier / scaleDivisor) > 240) right = 240;
        int bottom;
        if ((bottom = drawY + height * scaleMultiplier / scaleDivisor) > 320) bottom = 320;
        // a module outside the screen is skipped
        if ((drawY > 320)
            || (bottom < 0)
            || (drawX > 240)
            || (right < 0))
          continue;
        // The target size is the module size scaled the same way; a 16-by-8 module at 3/2 becomes
        // 24 by 12.
        FixedMath.drawTransformedPixels(src, srcStride,
                             srcX,
                             srcY,
                             width,
                             height,
                             width * scaleMultiplier / scaleDivisor,
                             height * scaleMultiplier / scaleDivisor,
                             transform,
                             drawX,
                             drawY,
                             alpha);
      }
    }
  }

  /**
   * Merges all visible pieces into one unscaled ARGB buffer covering their bounding box, then
   * draws that buffer once, scaled, through FixedMath.drawTransformedPixels with transform 0. In
   * the merge, orientation only mirrors code-4 pieces and places flipped pieces; the other codes
   * are copied unrotated.
   */
  public static void blitCompositeBounds(int[] src, int srcStride,
                                         short[] frame, short[] modules, int x,
                                         int y, int anchor, boolean flipped, int scaleDivisor, int scaleMultiplier,
                                         int alpha) {
    int orientation = 0;
    // Extreme starting values let the first visible piece set the box on its own.
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    // first pass: bounding box of all visible modules
    for (int k = 0; k < frame.length; k += 4) {
      int flags = frame[(k + 1)];
      int module = frame[k];
      if ((flags & 0x1) == 0) {
        int high = (flags & 0x8) >> 3;
        orientation = (flags & 0x6) >> 1;
        orientation += (high == 0 ? 0 : high + 1 << 1);
        if (orientation == 8) orientation = 4;
        else if (orientation == 9) orientation = 5;
        if (flipped)
          if ((orientation == 0) || (orientation == 4)) orientation = 4 - orientation;
          else orientation = 8 - orientation;
        int base = (short) (module << 2);
        int width = modules[(base + 2)];
        int height = modules[(base + 3)];
        int drawnWidth = width;
        switch (orientation) {
          case 0:
            drawnWidth = width;
            break;
          case 1:
            drawnWidth = height;
            break;
          case 2:
            drawnWidth = width;
            break;
          case 3:
            drawnWidth = height;
            break;
          case 4:
            drawnWidth = width;
            break;
          case 5:
            drawnWidth = height;
            break;
          case 6:
            drawnWidth = width;
            break;
          case 7:
            drawnWidth = height;
        }
        int partX;
        if (!flipped)
          partX = x + frame[(k + 2)];
        else partX = x - (frame[(k + 2)] + drawnWidth);
        int partY = y + frame[(k + 3)];
        minX = Math.min(minX, partX);
        minY = Math.min(minY, partY);
        // The far edges use the module's width and height, not drawnWidth.
        maxX = Math.max(maxX, partX + width);
        maxY = Math.max(maxY, partY + height);
      }
    }
    // The +1 makes the buffer one column wider and one row taller than the box; pieces spanning x
    // 10 up to 30 give a width of 21.
    int compositeWidth = maxX - minX + 1;
    int compositeHeight = maxY - minY + 1;
    // A new int array starts at zero, so pixels no piece covers have alpha 0 and stay transparent
    // when drawn.
    int[] composite = new int[(maxX - minX + 1) * (maxY - minY + 1)];
    // second pass: copy the opaque pixels of every module into the composite
    for (int k = 0; k < frame.length; k += 4) {
      int flags = frame[(k + 1)];
      int module = frame[k];
      if ((flags & 0x1) == 0) {
        int high = (flags & 0x8) >> 3;
        orientation = (flags & 0x6) >> 1;
        orientation += (high == 0 ? 0 : high + 1 << 1);
        if (orientation == 8) orientation = 4;
        else if (orientation == 9) orientation = 5;
        if (flipped)
          if ((orientation == 0) || (orientation == 4)) orientation = 4 - orientation;
          else orientation = 8 - orientation;
        int base = (short) (module << 2);
        int srcX = modules[base];
        int srcY = modules[(base + 1)];
        int width = modules[(base + 2)];
        int height = modules[(base + 3)];
        int drawnWidth = width;
        switch (orientation) {
          case 0:
            drawnWidth = width;
            break;
          case 1:
            drawnWidth = height;
            break;
          case 2:
            drawnWidth = width;
            break;
          case 3:
            drawnWidth = height;
            break;
          case 4:
            drawnWidth = width;
            break;
          case 5:
            drawnWidth = height;
            break;
          case 6:
            drawnWidth = width;
            break;
          case 7:
            drawnWidth = height;
        }
        int partX;
        if (!flipped)
          partX = x + frame[(k + 2)];
        else partX = x - (frame[(k + 2)] + drawnWidth);
        int partY = y + frame[(k + 3)];
        for (int col = 0; col < width; col++)
          for (int row = 0; row < height; row++) {
            // The column is read unmirrored first and then reread from the far side for code 4, so
            // column 0 of a 10-wide piece takes source column srcX + 9.
            int pixel = src[(srcX + col + (srcY + row) * srcStride)];
            if (orientation == 4)
              pixel = src[(srcX + (width - col - 1) + (srcY + row) * srcStride)];
            // Only pixels with a nonzero alpha byte are written, and later pieces overwrite
            // earlier ones where they overlap, so frame order sets the stacking.
            if ((pixel & 0xFF000000) != 0)
              composite[(partX - minX + col + (partY - minY + row) * compositeWidth)] = pixel;
          }
      }
    }
    // Scaling the box offset around (x, y) keeps that point fixed on screen: with x=100, minX=80
    // and a 2/1 scale, destX is 60.
    int destX = x - (x - minX) * scaleMultiplier / scaleDivisor;
    int destY = y - (y - minY) * scaleMultiplier / scaleDivisor;
    // Source origin 0,0 and a scan length of compositeWidth cover the whole merged buffer.
    FixedMath.drawTransformedPixels(composite, compositeWidth,
                         0, 0,
                         compositeWidth,
                         compositeHeight,
                         compositeWidth * scaleMultiplier / scaleDivisor,
                         compositeHeight * scaleMultiplier / scaleDivisor,
                         0, destX, destY, alpha);
  }

  /**
   * Returns the sum of the widths of all visible modules and the height of the last visible one,
   * ignoring offsets; visible modules of 10x5 and then 20x8 give {30, 8}, and an empty frame gives
   * {0, 0}.
   */
  public static int[] getTotalSize(short[] frame,
                                   short[] modules) {
    int[] size = new int[2];
    for (int k = 0; k < frame.length; k += 4) {
      int flags = frame[(k + 1)];
      int module = frame[k];
      // Hidden pieces add nothing to either value.
      if ((flags & 0x1) == 0) {
        int base = (short) (module << 2);
        int width = modules[(base + 2)];
        int height = modules[(base + 3)];
        size[0] += width;
        size[1] = height;
      }
    }
    return size;
  }
}
