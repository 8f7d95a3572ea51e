/*
 * Integer and fixed-point math helpers, whole-degree sine and direction lookups, random helpers,
 * and software drawing and pixel utilities that write into the shared GameData.pixels buffer.
 * fixedDivide, fixedMultiply and fixedSqrt all read the shared precision state (precisionBits,
 * fractionMask, fixedOne) that setPrecision sets. The static initializer chooses 13 fraction bits,
 * and buildAngleTable switches to 10 before filling angleTable. initSineTable must run before sin
 * or cos, and buildAngleTable before angleOfVector, because those methods only read the tables.
 * The line, rectangle and triangle fills clip against GameEngine.screenWidth and screenHeight and
 * store the Graphics color with its alpha byte forced to 0xFF.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FixedMath
{

    /**
     * Unseeded generator shared by randomRemainder and randomBelow.
     */
    private static Random rng = new Random();

    /**
     * Clock-seeded generator used only by randomInRange.
     */
    private static Random seededRng = new Random(System.currentTimeMillis());

    /**
     * Sine per whole degree, indexed 0..359 and scaled so the peak at index 90 is about 1024;
     * filled by initSineTable.
     */
    private static short[] sineTable;

    /**
     * Whole-degree angles for tangents (row+1)/(column+1), stored at index row*100+column for rows
     * and columns 0..99; filled by buildAngleTable and read by angleOfVector.
     */
    private static byte[] angleTable;

    /**
     * Fraction bits of the current fixed-point format, 0..13; every fixed-point helper reads it,
     * so changing it changes the meaning of all fixed values computed afterwards.
     */
    private static int precisionBits = 0;

    /**
     * Equals fixedOne - 1 and selects the fraction bits in fixedMultiply.
     */
    private static int fractionMask = 0;

    /**
     * Degrees per radian in the current format (180 divided by fixedPi), used to turn radians into
     * degrees in buildAngleTable.
     */
    private static int angleScale;

    private static int scale10000 = 1;

    /**
     * Given at 16 fraction bits and shifted right by 16 - precision in setPrecision, so at 13 bits
     * fixedPi is 205887 >> 3 = 25735.
     */
    private static int fixedOne, fixedPi, asinCoeff3, asinCoeff2, asinCoeff1, asinCoeff0;

    /**
     * Constants at 16 fraction bits; setPrecision writes copies shifted to the current precision
     * into scaledAtanTaylor.
     */
    private static final int[] atanTaylorCoeffs =
    {
        43690, 26214, 18724, 14563, 11916, 10036, 9698
    };
    private static int[] scaledAtanTaylor = new int[atanTaylorCoeffs.length];
    /**
     * Same scheme as atanTaylorCoeffs, with copies written into scaledSinTaylor.
     */
    private static final int[] sinTaylorCoeffs =
    {
        10922, -182, 4
    };
    private static int[] scaledSinTaylor = new int[sinTaylorCoeffs.length];

    /**
     * Runs once at class load: the loop leaves scale10000 at 10000, and precision 13 makes
     * fixedOne 8192.
     */
    static
    {

        for (int i = 0; i < 4; i++)
        {

            scale10000 *= 10;

        }

        setPrecision(13);

    }

    /**
     * The result keeps the sign of the raw random int, so for a positive value it lies between
     * -(value-1) and value-1; a value of 0 throws ArithmeticException.
     */
    public static int randomRemainder(int value)
    {

        return rng.nextInt() % value;

    }

    /**
     * Returns 0..|upperBound|-1; the zero check avoids the division by zero that % would throw.
     */
    public static int randomBelow(int upperBound)
    {

        if (upperBound == 0)
        {

            return 0;

        }

        return Math.abs(rng.nextInt() % upperBound);

    }

    /**
     * The range is inclusive: with min 3 and max 5 the modulus is 3, giving 3, 4 or 5.
     */
    public static int randomInRange(int min, int max)
    {

        return min + Math.abs(seededRng.nextInt()) % ((max - min) + 1);

    }

    /**
     * Fills sineTable without floating point and must run before sin or cos are called.
     */
    public static void initSineTable()
    {

        sineTable = new short[360];

        // Two coupled accumulators step a rotation of one fifty-seventh of a radian, about one
        // degree, per index: acc tracks 57 times the scaled sine and remainder 57 times the scaled
        // cosine. Trace: index 0 stores 0, acc becomes 58368/57 = 1024, and index 1 stores 1024/57
        // = 17.
        int remainder = 1024 * 57;

        for (int acc = 0, i = 0; i <= 90; i++)
        {

            int term = acc / 57;

            sineTable[i] = (short) term;

            remainder -= term;

            acc += remainder / 57;

        }

        // Indices 91..180 mirror 89..0, so index 180 copies index 0 and holds 0.
        for (int i = 1; i <= 90; i++)
        {

            sineTable[i + 90] = sineTable[90 - i];

        }

        // Indices 181..359 are the negated values at 1..179, giving the negative half wave.
        for (int i = 1; i < 180; i++)
        {

            sineTable[i + 180] = (short) -sineTable[i];

        }

    }

    /**
     * Folds any int angle into 0..359 before the lookup; for example -30 becomes 330 and returns
     * -sineTable[30]. Values below -360 are first reduced by %, which leaves -359..0, so adding
     * 360 never goes negative.
     */
    public static int sin(int angle)
    {

        if (angle >= 360)
        {

            angle %= 360;

        } else if (angle < 0)
        {

            if (angle < -360)
            {

                angle %= 360;

            }

            angle = (angle + 360) % 360;

        }

        return sineTable[angle];

    }

    /**
     * Uses cos(a) = sin(a + 90) on the same table, so cos(0) returns sineTable[90].
     */
    public static int cos(int angle)
    {

        angle += 90;

        if (angle >= 360)
        {

            angle %= 360;

        } else if (angle < 0)
        {

            if (angle < -360)
            {

                angle %= 360;

            }

            angle = (angle + 360) % 360;

        }

        return sineTable[angle];

    }

    /**
     * Rebuilds angleTable and leaves the shared precision at 10 fraction bits, which later
     * fixedSqrt calls also use.
     */
    public static void buildAngleTable()
    {

        // Precision 10 matches the << 10 and >> 10 used below, so tangents and results share one
        // 22.10 format.
        setPrecision(10);

        angleTable = new byte[10000];

        int index = 0;

        for (int row = 0; row < 100; row++)
        {

            for (int column = 0; column < 100; column++)
            {

                // Tangent (row+1)/(column+1) in 22.10; both operands are at least 1, so it is
                // always positive.
                int tangent = ((row + 1) << 10) / (column + 1);

                // ratio = t / sqrt(1 + t*t), the sine of the angle whose tangent is t, so the asin
                // below yields atan(t). For row 0, column 0: t = 1024, the square root of 2048 is
                // about 1448, and ratio is about 724.
                int ratio = fixedDivide(tangent, fixedSqrt(fixedOne
                    + fixedMultiply(tangent, tangent)));

                int negative = 0;

                if (ratio < 0)
                {

                    negative = 1;

                    ratio = -ratio;

                }
                int angle, deviation;

                // asin(r) is found as pi/2 - sqrt(1-r) times a cubic in r built from
                // asinCoeff3..asinCoeff0.
                angle = fixedSqrt(fixedOne - ratio);

                deviation = asinCoeff3;

                deviation = fixedMultiply(deviation, ratio);

                deviation += asinCoeff2;

                deviation = fixedMultiply(deviation, ratio);

                deviation -= asinCoeff1;

                deviation = fixedMultiply(deviation, ratio);

                deviation += asinCoeff0;

                angle = fixedPi / 2 - fixedMultiply(angle, deviation);

                if (negative != 0)
                {

                    angle = -angle;

                }

                // angleScale turns radians into 22.10 degrees and >> 10 keeps whole degrees;
                // results lie in 0..90 and fit a byte. Row 0, column 0 gives about pi/4, stored as
                // 45.
                angleTable[index++] = (byte) (fixedMultiply(angle, angleScale) + 5 >> 10);

            }

        }

    }

    /**
     * Rescales every precision-dependent constant; values outside 0..13 are ignored and leave the
     * current format in place.
     */
    private static void setPrecision(int precision)
    {

        if (precision > 13 || precision < 0)
        {

            return;

        }

        // Set first because fixedDivide at the end reads precisionBits.
        precisionBits = precision;

        fixedPi = 205887 >> 16 - precision;

        fixedOne = 1 << precision;

        asinCoeff3 = -1228 >> 16 - precision;

        asinCoeff2 = 4866 >> 16 - precision;

        asinCoeff1 = 13901 >> 16 - precision;

        asinCoeff0 = 102939 >> 16 - precision;

        for (int i = 0; i < atanTaylorCoeffs.length; i++)
        {

            scaledAtanTaylor[i] = atanTaylorCoeffs[i] >> 16 - precision;

        }

        for (int i = 0; i < sinTaylorCoeffs.length; i++)
        {

            scaledSinTaylor[i] = sinTaylorCoeffs[i] >> 16 - precision;

        }

        fractionMask = fixedOne - 1;

        // 180 in the new format divided by fixedPi gives degrees per radian, about 57.3 in fixed
        // point.
        angleScale = fixedDivide(180 << precisionBits, fixedPi);

    }

    /**
     * Divides a by b in the current format. Leading zeros of |a| are shifted out and trailing
     * zeros of |b| are dropped to keep bits in the integer division, then the quotient is rescaled
     * by the net shift. Example at 10 bits, 2.0 / 1.0: a = 2048 gives a_shift 19, b = 1024 gives
     * b_shift 10, (2048 << 19) / 1 = 2^30, shift is 10 - 29 = -19, and the result is 2048.
     */
    private static int fixedDivide(int a, int b)
    {

        int a_negative;

        int quotient;

        int b_negative;

        int a_shift, b_shift, shift;

        // A zero dividend returns 0 even for a zero divisor; otherwise a zero divisor saturates to
        // the largest magnitude with a's sign.
        if (a == 0)
        {

            return 0;

        } else if (b == 0)
        {

            return a < 0 ? 0x80000001 : 0x7fffffff;

        }

        a_negative = 0;

        b_negative = 0;

        if (a < 0)
        {

            a_negative = 1;

            a = -a;

        }

        if (b < 0)
        {

            b_negative = 1;

            b = -b;

        }

        a_shift = 0;

        b_shift = 0;

        // Terminates because a is nonzero here; afterwards a << a_shift has its top set bit at bit
        // 30.
        while ((a & 1 << 30 - a_shift) == 0)
        {

            a_shift++;

        }

        // Counts the trailing zero bits of b, which is nonzero here, so b >> b_shift is odd.
        while ((b & 1 << b_shift) == 0)
        {

            b_shift++;

        }

        // (a << a_shift) / (b >> b_shift) equals a/b times 2^(a_shift+b_shift), so the quotient
        // must be scaled by 2^(precisionBits - a_shift - b_shift).
        shift = precisionBits - (a_shift + b_shift);

        quotient = (a << a_shift) / (b >> b_shift);

        if (shift > 0)
        {

            quotient <<= shift;

        } else
        {

            quotient >>= -(shift);

        }

        // Signs were stripped above; the result is negated when exactly one operand was negative.
        if ((a_negative ^ b_negative) == 1)
        {

            quotient = -quotient;

        }
        return quotient;

    }

    /**
     * Multiplies two fixed-point values in the current format, working on magnitudes and restoring
     * the sign at the end. At 10 bits, 1.5 * 2.0: a = 1536 splits into 1 and 512, b = 2048 splits
     * into 2 and 0, giving 2048 + 1024 + 0 + 0 = 3072, which is 3.0.
     */
    private static int fixedMultiply(int a, int b)
    {

        int result;
        int a_negative, b_negative;

        if ((a == 0) || (b == 0))
        {

            return 0;

        }

        a_negative = 0;

        b_negative = 0;

        if (a < 0)
        {

            a_negative = 1;

            a = -a;

        }

        if (b < 0)
        {

            b_negative = 1;

            b = -b;

        }

        // integer and fraction parts are multiplied separately to limit overflow
        result
                =
                (((a >> precisionBits) * (b >> precisionBits)) << precisionBits)
                + ((a & fractionMask) * (b >> precisionBits))
                + ((b & fractionMask) * (a >> precisionBits))
                + (((a & fractionMask) * (b & fractionMask)) >> precisionBits);

        if ((a_negative ^ b_negative) == 1)
        {

            result = -result;

        }

        return result;

    }

    /**
     * Square root in the current format by eight Newton steps from the guess (x + 1.0)/2, each
     * averaging the guess with x divided by it. At 10 bits, x = 2048 (2.0) starts at 1536 and
     * settles near 1448, about 1.414.
     */
    public static int fixedSqrt(int x)
    {

        int result;

        result = x + fixedOne >> 1;
        int i;

        // Newton iterations
        for (i = 0; i < 8; i++)
        {
            result = (result + fixedDivide(x, result)) >> 1;
        }

        return result;

    }

    /**
     * Returns whole degrees in 0..359 for the vector (x1 - x2, y1 - y2): zero x with non-negative
     * y gives 0, so identical points also give 0; negative x with zero y gives 90, zero x with
     * negative y gives 180, and positive x with zero y gives 270. angleTable must be built first.
     */
    public static int angleOfVector(int x1, int y1, int x2, int y2)
    {

        boolean right = true;

        boolean down = true;

        int theta;
        int dX = x1 - x2;

        int dY = y1 - y2;

        if (dX == 0)
        {

            if (dY >= 0)
            {
                return 0;
            }
            return 180;

        }

        if (dY == 0)
        {

            if (dX >= 0)
            {
                return 270;
            }
            return 90;

        }

        if (dY < 0)
        {

            down = false;

        }

        if (dX < 0)
        {

            right = false;

        }

        dX = Math.abs(dX);

        dY = Math.abs(dY);

        // Scaling both components to percentages of |dX| + |dY| keeps each below 100 when both are
        // nonzero, so table indices stay within 0..9999 while the ratio is roughly kept.
        int total = dX + dY;

        dX = (dX * 100) / total;

        dY = (dY * 100) / total;

        // Each quadrant adds its base angle and picks which component is the row, so values rise
        // smoothly between the axis cases. Example: dX = -10 and dY = 10 become 50 and 50, the
        // first branch reads angleTable[5050] = atan(51/51), and the result is 45.
        if (!right && down)
        {

            theta = angleTable[dX * 100 + dY];

        } else if (!right)
        {

            theta = 90 + angleTable[dY * 100 + dX];

        } else if (!down)
        {

            theta = 180 + angleTable[dX * 100 + dY];

        } else
        {

            theta = 270 + angleTable[dY * 100 + dX];

        }
        return theta;

    }

    /**
     * Nearest-neighbour scales the sx by sy block at (srcX, srcY) of px, whose rows are scanlength
     * apart, to dx by dy pixels at screen (x, y). Option 1 flips the block vertically, 2
     * horizontally and 3 both ways.
     */
    public static void drawTransformedPixels(int[] px, int scanlength, int srcX, int srcY,
        int sx, int sy, int dx, int dy, int option, int x, int y, int alpha)
    {

        int lx = dx;

        int ly = dy;

        // Right and bottom overhangs are cut by shortening the loops; pixels past the left and top
        // edges are skipped one by one below.
        if (x + dx > GameEngine.screenWidth)
        {

            lx = dx - (x + dx - GameEngine.screenWidth);

        }

        if (y + dy > GameEngine.screenHeight)
        {

            ly = dy - (y + dy - GameEngine.screenHeight);

        }

        int col = 0;

        for (int i = 0; i < ly; i++)
        {

            for (int j = 0; j < lx; j++)
            {

                // Example: sx 10 and dx 20 map destination columns 0..19 to source columns 0..9,
                // each used twice.
                int sampleX = j * sx / dx;

                int sampleY = i * sy / dy;

                switch (option)
                {

                    case 0:
                        col = px[srcX + sampleX + (srcY + sampleY) * scanlength];
                        break;

                    case 1:
                        col = px[srcX + sampleX + (srcY + (sy - sampleY - 1)) * scanlength];
                        break;

                    case 2:
                        col = px[srcX + (sx - sampleX - 1) + (srcY + sampleY) * scanlength];
                        break;

                    case 3:
                        col = px[srcX + (sx - sampleX - 1) + (srcY + (sy - sampleY - 1)) * scanlength];
                        break;

                }

                if (j + x < 0 || j + x > GameEngine.screenWidth || i + y < 0
                    || i + y >= GameEngine.screenHeight)
                {

                    continue;

                }

                // When alpha is 255, source pixels with a zero alpha byte are skipped and the rest
                // are copied; otherwise alphaBlend mixes by the source pixel's own alpha byte.
                // Destination rows here are 240 entries apart.
                if (alpha == 255)
                {

                    if (col >>> 24 == 0)
                    {

                        continue;

                    }

                    GameData.pixels[j + x + (i + y) * 240] = col;

                } else
                {

                    GameData.pixels[j + x + (i + y) * 240]
                        = alphaBlend(alpha, GameData.pixels[j + x + (i + y) * 240], col);

                }

            }

        }

    }

    /**
     * Reads the w by h region at (x, y) with getPixelsRegion and nearest-neighbour resamples it to
     * width by height, returned as an image with alpha.
     */
    public static Image resizeImage(Image src, int x, int y, int w, int h, int width, int height,
        int ignored)
    {

        int[] pixels = new int[width * height];

        int[] srcData = null;

        srcData = getPixelsRegion(src, x, y, w, h);

        for (int i = 0; i < height; i++)
        {

            for (int j = 0; j < width; j++)
            {

                // Reads source column j*w/width and row i*h/height; for w 4 and width 8, columns
                // 0..7 read 0,0,1,1,2,2,3,3.
                pixels[j + i * width] = srcData[j * w / width + i * h / height * w];

            }

        }

        return Image.createRGBImage(pixels, width, height, true);

    }

    /**
     * Nearest-neighbour resamples a w by h row-major array to 204 by 120, which is 24480 entries.
     */
    public static int[] downsampleTo204x120(int[] src, int w, int h, int ignored1, int ignored2,
        int ignored3)
    {

        int[] px = new int[24480];

        for (int i = 0; i < 120; i++)
        {

            for (int j = 0; j < 204; j++)
            {

                px[j + i * 204] = src[j * w / 204 + i * h / 120 * w];

            }

        }

        return px;

    }

    /**
     * buffer must hold at least data.length + 90 bytes; createImage decodes the whole buffer, so
     * its first 94 bytes come from the caller.
     */
    public static Image createImageFromBytes(byte[] buffer, byte[] data)
    {

        // data, without its first 4 bytes, is copied into buffer from offset 94
        for (int i = 4; i < data.length; i++)
        {

            buffer[94 + i - 4] = data[i];

        }

        return Image.createImage(buffer, 0, buffer.length);

    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {

        int c = g.getColor();

        // Clearing the top byte and subtracting 0x1000000 wraps the alpha byte to 0xFF, so
        // 0x00FF0000 becomes 0xFFFF0000.
        c = (c << 8 >>> 8) - 0x1000000;

        int ax, bx, ay, by;

        // Endpoints are ordered by x so the loop below walks left to right.
        if (x1 < x2)
        {

            ax = x1;
            bx = x2;
            ay = y1;
            by = y2;

        } else
        {

            ax = x2;
            bx = x1;
            ay = y2;
            by = y1;

        }

        // The unclipped ends are kept so y is interpolated along the original slope after ax and
        // bx are clipped to the screen.
        int trueX = ax;

        int trueBx = bx;

        bx = Math.min(bx, GameEngine.screenWidth);

        ax = Math.max(0, ax);

        if (bx != ax)
        {

            while (ax < bx)
            {

                // Sets one pixel per column, with y linear in x between the original endpoints.
                int y = ay + (by - ay) * (ax - trueX) / (trueBx - trueX);

                // Skips pixels whose buffer index is not within 1..76799.
                if (ax + y * GameEngine.screenWidth <= 0 || ax + y * GameEngine.screenWidth >= 76800)
                {

                    ax++;

                    continue;

                }

                GameData.pixels[ax + y * GameEngine.screenWidth] = c;

                ax++;

            }

        } else
        {

            // When clipping leaves ax equal to bx, as for x1 == x2, a vertical run is drawn at x1,
            // reusing trueX and ax as the lower and upper y. The run goes from max(0, low) up to
            // but not including min(screenHeight, high).
            trueX = Math.min(y1, y2);

            ax = Math.max(y1, y2);

            ay = Math.max(0, trueX);

            by = Math.min(GameEngine.screenHeight, ax);

            if (x1 >= 0 && x1 < GameEngine.screenWidth)
            {

                while (ay < by)
                {

                    GameData.pixels[x1 + ay * GameEngine.screenWidth] = c;

                    ay++;

                }

            }

        }

    }

    /**
     * x2 and y2 are a width and a height; they become exclusive right and bottom edges clipped to
     * the screen, so x1 -5 with width 20 fills columns 0..14.
     */
    public static void fillRect(Graphics g, int x1, int y1, int x2, int y2)
    {

        int c = g.getColor();

        // Alpha is forced to 0xFF as in drawLine.
        c = (c << 8 >>> 8) - 0x1000000;

        x2 = x1 + x2 > GameEngine.screenWidth ? GameEngine.screenWidth : x1
            + x2;

        x1 = x1 < 0 ? 0 : x1;

        y2 = y1 + y2 > GameEngine.screenHeight ? GameEngine.screenHeight : y1
            + y2;

        y1 = y1 < 0 ? 0 : y1;

        if (x1 > x2 || y1 > y2)
        {

            return;

        }

        for (int i = x1; i < x2; i++)
        {

            for (int j = y1; j < y2; j++)
            {

                GameData.pixels[i + j * GameEngine.screenWidth] = c;

            }

        }

    }

    /**
     * Fills a solid triangle through fillSpan: a triangle with a horizontal edge is one trapezoid,
     * and any other is split at its middle vertex into a top part and a bottom part.
     */
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {

        int rx, ry, sx, sy, tx, ty, ux, uy, ex, ey, c = 0;

        c = g.getColor();

        c = (c << 8 >>> 8) - 0x1000000;

        if (y1 == y2 || y2 == y3 || y3 == y1)
        {

            ux = ey = 0;

            rx = ry = sx = sy = ex = 0;

            // ex and ux hold the vertex off the flat edge, ey holds the flat edge's y, and rx..sx
            // holds its x span in order.
            if (y1 == y2)
            {

                ex = x3;

                ux = y3;

                ey = y2;

                if (x1 < x2)
                {

                    rx = x1;
                    sx = x2;

                } else
                {

                    rx = x2;
                    sx = x1;

                }

            } else if (y2 == y3)
            {

                ex = x1;

                ux = y1;

                ey = y2;

                if (x2 < x3)
                {

                    rx = x2;
                    sx = x3;

                } else
                {

                    rx = x3;
                    sx = x2;

                }

            } else if (y3 == y1)
            {

                ex = x2;

                ux = y2;

                ey = y3;

                if (x1 < x3)
                {

                    rx = x1;
                    sx = x3;

                } else
                {

                    rx = x3;
                    sx = x1;

                }

            }

            // An apex above the flat edge becomes a zero-width top edge; an apex below becomes a
            // zero-width bottom edge.
            if (ux < ey)
            {

                fillSpan(c, ex, ex, rx, sx, ux, ey);

            } else
            {

                fillSpan(c, rx, sx, ex, ex, ey, ux);

            }

        } else
        {

            // r is the vertex with the largest y, s the one with the smallest and e the middle
            // one; equal y values were handled above.
            rx = ry = sx = sy = tx = ty = ux = uy = ex = ey = 0;

            if (y1 > y2 && y1 > y3)
            {

                rx = x1;

                ry = y1;

                if (y2 < y3)
                {

                    sx = x2;
                    sy = y2;
                    ey = y3;
                    ex = x3;

                } else
                {

                    sx = x3;
                    sy = y3;
                    ey = y2;
                    ex = x2;

                }

            } else if (y2 > y3 && y2 > y1)
            {

                rx = x2;

                ry = y2;

                if (y1 < y3)
                {

                    sx = x1;
                    sy = y1;
                    ey = y3;
                    ex = x3;

                } else
                {

                    sx = x3;
                    sy = y3;
                    ey = y1;
                    ex = x1;

                }

            } else
            {

                rx = x3;

                ry = y3;

                if (y1 < y2)
                {

                    sx = x1;
                    sy = y1;
                    ey = y2;
                    ex = x2;

                } else
                {

                    sx = x2;
                    sy = y2;
                    ey = y1;
                    ex = x1;

                }

            }

            // This is the x where edge s to r crosses the middle row ey. With vertices (0,0),
            // (10,10), (0,20) it is 0, and after ordering the middle row runs 0..10.
            int newX = rx + (sx - rx) * (ey - ry) / (sy - ry);

            if (newX < ex)
            {

                int temp = ex;

                ex = newX;

                newX = temp;

            }

            // Draws the top part from apex s down to the middle row, then the bottom part from
            // that row down to r.
            fillSpan(c, sx, sx, ex, newX, sy, ey);

            fillSpan(c, ex, newX, rx, rx, ey, ry);

        }

    }

    public static void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4,
        int y4)
    {

        // The quad is split along the diagonal from vertex 1 to vertex 3; for vertices given in
        // order around a convex outline, the two triangles cover the quad.
        fillTriangle(g, x1, y1, x2, y2, x3, y3);

        fillTriangle(g, x3, y3, x4, y4, x1, y1);

    }

    // fills the trapezoid whose top edge runs x1..x2 at y1 and bottom edge x3..x4 at y2
    private static void fillSpan(int c, int x1, int x2, int x3, int x4, int y1, int y2)
    {

        int minX = Math.min(x1, x3);

        int maxX = Math.max(x2, x4);

        int top = y1;

        int bottom = y2;

        int height = y2 - y1;

        int clipLeft = Math.max(0, minX);

        int clipRight = Math.min(GameEngine.screenWidth, maxX);

        int spanWidth = clipRight - clipLeft;

        int clipTop = Math.max(0, top);

        int clipBottom = Math.min(GameEngine.screenHeight, bottom);

        int spanHeight = clipBottom - clipTop;

        // Draws only when the clipped bounding box has area and that area is below 76800.
        if (minX < GameEngine.screenWidth && maxX > 0 && top < GameEngine.screenHeight
            && bottom > 0 && spanWidth > 0 && spanHeight > 0 && spanWidth * spanHeight < 76800)
        {

            // Edge slopes are kept in 22.10 fixed point; height is never zero here because spanHeight
            // > 0 means y2 > y1.
            int leftStep = ((x3 - x1) << 10) / height;

            // Example: x1 = x2 = 10, x3 = 0 and x4 = 20 over height 10 give leftStep -1024 and
            // rightStep 1024, widening the span by one pixel per side each row.
            int rightStep = ((x4 - x2) << 10) / height;

            int left = x1 << 10;

            int right = x2 << 10;

            int i = clipLeft;

            // When the top lies above the screen, both edges are advanced to row 0 so drawing
            // starts on the first visible row.
            if (y1 < 0)
            {

                left += (leftStep * -(y1));

                right += (rightStep * -(y1));

            }

            // k runs through spanHeight inclusive, so spanHeight + 1 rows are visited; the index
            // check below keeps writes under 76800.
            for (int k = 0; k <= spanHeight; k++)
            {

                int from = left >> 10;

                int to = right >> 10;

                if (from < GameEngine.screenWidth && to > 0)
                {

                    // The left end is clamped to 0 and the right end to screenWidth - 1, both
                    // inclusive.
                    from = from > 0 ? from : 0;

                    // i holds clipLeft plus the rows walked so far times the screen width, so j is the
                    // pixel's index from the start of row clipTop.
                    for (int j = from - clipLeft + i; j <= ((to < GameEngine.screenWidth
                        ? to : GameEngine.screenWidth - 1) - clipLeft + i); j++)
                    {

                        if (j + clipTop * GameEngine.screenWidth < 76800)
                        {

                            GameData.pixels[j + clipTop * GameEngine.screenWidth] = c;

                        }

                    }

                }

                i += GameEngine.screenWidth;

                left += leftStep;

                right += rightStep;

            }

        }

    }

    /**
     * Replaces each pixel in place with a gray taken from its green channel and the given alpha
     * byte, except exact 0xFFFFFF and pixels with a zero alpha byte; returns the same array.
     */
    public static int[] toGrayscale(int[] pixels, byte alpha)
    {

        if (alpha >= 240)
        {

            return pixels;

        }

        for (int i = 0; i < pixels.length; i++)
        {

            int gray = 0;

            gray = pixels[i] >> 8 & 0xFF;

            if (pixels[i] != 0xFFFFFF && (pixels[i] & 0xFF000000) != 0)
            {

                pixels[i] = gray << 16 | gray << 8 | gray | alpha << 24;

            }

        }

        return pixels;

    }

    /**
     * Scales alpha in place by percent/100, so alpha 200 at 50 becomes 100; a negative percent
     * makes the product negative and leaves pixels as they were. The loop walks from the last
     * index down to 1.
     */
    public static int[] scaleAlpha(int[] pixels, byte percent)
    {

        for (int i = pixels.length - 1; i > 0; i--)
        {

            int oldAlpha = pixels[i] >>> 24;

            int newAlpha = 0;

            if (oldAlpha * percent / 100 < 0)
            {

                pixels[i] = pixels[i];

            } else
            {

                newAlpha = oldAlpha * percent / 100;

                pixels[i] = pixels[i] & 0xFFFFFF | newAlpha << 24;

            }

        }

        return pixels;

    }

    /**
     * Mixes each channel as ((255 - a) * dest + a * overlay) / 255, with a taken from the
     * overlay's own alpha byte, and returns the result with alpha forced to 0xFF; an overlay of
     * exactly 0 returns dest. Example: a 128, dest red 0 and overlay red 255 give red 128.
     */
    public static int alphaBlend(int alpha, int dest, int overlay)
    {

        if (overlay == 0)
        {

            return dest;

        }

        int a = overlay >>> 24;

        return ((((255 - a) * (dest >> 16 & 0xFF) + a * (overlay >> 16 & 0xFF)) / 255 << 16
            | ((255 - a) * (dest >> 8 & 0xFF) + a * (overlay >> 8 & 0xFF)) / 255 << 8
            | ((255 - a) * (dest & 0xFF) + a * (overlay & 0xFF)) / 255) << 8 >>> 8) - 0x1000000;

    }

    /**
     * In place, sets the alpha byte to op for every pixel except 0, 0xFFFFFFFF and pixels whose
     * alpha byte is already 0; an op of 250 or more leaves the array as it is.
     */
    public static void setOpaqueAlpha(int[] px, int op)
    {

        if (op >= 250)
        {

            return;

        }

        for (int i = 0; i < px.length; i++)
        {

            boolean keepAlpha = px[i] == 0 | px[i] == 0xFFFFFFFF | (px[i] & 0xFF000000) == 0;

            if (!keepAlpha)
            {

                px[i] = (op << 24) | (px[i] & 0xFFFFFF);

            }

        }

    }

    // mirrors the w x h block horizontally
    public static int[] flipHorizontal(int[] src, int w, int h)
    {

        // Copies rows into a 2D array, mirrors each row's columns and flattens the result back.
        // dst is allocated first, so a later OutOfMemoryError returns an all-zero array, while a
        // failure on dst itself returns null.
        int[] dst = null;

        try
        {

            dst = new int[w * h];

            int pos = 0;

            int[][] rows = new int[h][w];

            int row = 0;

            while (row < h)
            {

                int col = 0;

                while (col < w)
                {

                    rows[row][col] = src[pos++];

                    ++col;

                }

                ++row;

            }

            int[][] out = new int[h][w];

            for (int y = 0; y < h; y++)
            {

                for (int x = 0; x < w; x++)
                {

                    out[y][(w - 1) - x] = rows[y][x];

                }

            }

            int i = 0;

            for (int outRow = 0; outRow < h; outRow++)
            {

                for (int outCol = 0; outCol < w; outCol++)
                {

                    dst[i++] = out[outRow][outCol];

                }

            }

        } catch (OutOfMemoryError e)
        {

            // keep whatever was built so far

        }

        return dst;

    }

    /**
     * Moves row n to row h-1-n through two 2D copies. rows is allocated before dst, so running out
     * of memory there returns null, while a failure on flippedRows returns zeros.
     */
    public static int[] flipVertical(int[] src, int w, int h)
    {

        int[] dst = null;
        int n, i;

        try
        {

            int pos = 0;

            int[][] rows = new int[h][w];

            dst = new int[h * w];

            int row = 0;

            while (row < h)
            {

                int col = 0;

                while (col < w)
                {

                    rows[row][col] = src[pos++];

                    ++col;

                }

                ++row;

            }

            int[][] flippedRows = new int[h][w];

            n = 0;

            while (n < h)
            {

                int col = 0;

                while (col < w)
                {

                    flippedRows[h - 1 - n][col] = rows[n][col];

                    ++col;

                }

                ++n;

            }

            i = 0;

            n = 0;

            while (n < h)
            {

                int col = 0;

                while (col < w)
                {

                    dst[i] = flippedRows[n][col];

                    ++i;

                    ++col;

                }

                ++n;

            }

        } catch (OutOfMemoryError e)
        {

            // keep whatever was built so far

        }

        return dst;

    }

    /**
     * Subtracts 90 from each colour channel, clamping at 0, and keeps alpha, so red 200 becomes
     * 110 and red 50 becomes 0. On the NokiaN73 path, transparency comes from getPixels.
     */
    public static Image darkenImage(Image image, int ignored1, int ignored2)
    {

        int[] pixels = null;

        int w, h, a, r, g, b;

        w = image.getWidth();
        h = image.getHeight();

        if (Game.platform.startsWith("NokiaN73"))
        {

            pixels = getPixels(image);

        } else
        {

            w = image.getWidth();
            h = image.getHeight();

            pixels = new int[w * h];

            image.getRGB(pixels, 0, w, 0, 0, w, h);

        }

        for (int i = 0; i < h; i++)
        {

            for (int j = 0; j < w; j++)
            {

                a = pixels[i * w + j] >> 24;

                r = pixels[i * w + j] >> 16 & 0xFF;

                g = pixels[i * w + j] >> 8 & 0xFF;

                b = pixels[i * w + j] & 0xFF;

                r -= 90;

                g -= 90;

                b -= 90;
                if (r > 255)
                {
                    r = 255;
                } else if (r < 0)
                {
                    r = 0;
                }

                if (g > 255)
                {
                    g = 255;
                } else if (g < 0)
                {
                    g = 0;
                }

                if (b > 255)
                {
                    b = 255;
                } else if (b < 0)
                {
                    b = 0;
                }

                pixels[i * w + j] = (a << 24) | (r << 16) | (g << 8) | b;

            }

        }

        image = Image.createRGBImage(pixels, w, h, true);

        return image;

    }

    /**
     * Returns the image's ARGB pixels row by row, with width entries per row.
     */
    public static int[] getPixels(Image img)
    {

        int w, h;

        // Applies only to platform names starting with NokiaN73; on other platforms getRGB is used
        // as it is.
        if (Game.platform.startsWith("NokiaN73"))
        {

            // pixels that stay black over black and white over white are made transparent
            w = img.getWidth();

            h = img.getHeight();

            int[] blackpx = new int[w * h];

            int[] whitepx = new int[w * h];

            Image scratch = Image.createImage(w, h);

            Graphics g = scratch.getGraphics();

            g.setColor(0x000000);

            g.fillRect(0, 0, w, h);

            g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);

            scratch.getRGB(blackpx, 0, w, 0, 0, w, h);

            g.setColor(0xffffff);

            g.fillRect(0, 0, w, h);

            g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);

            scratch.getRGB(whitepx, 0, w, 0, 0, w, h);

            int[] pixels = new int[w * h];

            img.getRGB(pixels, 0, w, 0, 0, w, h);

            // Only RGB bits are compared; every other pixel keeps the image's own getRGB value.
            for (int i = 0; i < pixels.length; i++)
            {

                if ((blackpx[i] & 0x00ffFFFF) == 0 && (whitepx[i] & 0x00ffFFFF) == 0x00ffFFFF)
                {

                    pixels[i] = 0;

                }

            }

            return pixels;

        }

        w = img.getWidth();

        h = img.getHeight();

        int[] pixels = new int[w * h];

        img.getRGB(pixels, 0, w, 0, 0, w, h);

        return pixels;

    }

    /**
     * Works like getPixels for the width by height region at (x, y).
     */
    public static int[] getPixelsRegion(Image img, int x, int y, int width, int height)
    {

        int w, h;

        if (Game.platform.startsWith("NokiaN73"))
        {

            // pixels that stay black over black and white over white are made transparent
            w = width;

            h = height;

            int[] blackpx = new int[w * h];

            int[] whitepx = new int[w * h];

            Image scratch = Image.createImage(w, h);

            Graphics g = scratch.getGraphics();

            g.setColor(0x000000);

            g.fillRect(0, 0, w, h);

            // Drawing at (-x, -y) puts the region's top-left at the scratch origin, so index i
            // lines up with the getRGB region read below.
            g.drawImage(img, -x, -y, Graphics.TOP | Graphics.LEFT);

            scratch.getRGB(blackpx, 0, w, 0, 0, w, h);

            g.setColor(0xffffff);

            g.fillRect(0, 0, w, h);

            g.drawImage(img, -x, -y, Graphics.TOP | Graphics.LEFT);

            scratch.getRGB(whitepx, 0, w, 0, 0, w, h);

            int[] pixels = new int[w * h];

            img.getRGB(pixels, 0, w, x, y, width, height);

            for (int i = 0; i < pixels.length; i++)
            {

                if ((blackpx[i] & 0x00ffFFFF) == 0 && (whitepx[i] & 0x00ffFFFF) == 0x00ffFFFF)
                {

                    pixels[i] = 0;

                }

            }

            return pixels;

        }

        w = width;

        h = height;

        int[] pixels = new int[w * h];

        img.getRGB(pixels, 0, w, x, y, width, height);

        return pixels;

    }

}
