/*
 * Simulates and draws a field of 140 snowflakes whose motion follows the player's speed. Positions
 * are kept in fixed point with 12 fractional bits, and reset seeds the generator with a fixed
 * value, so every reset produces the same starting layout. Each render call first maps
 * GameData.playerCar.displaySpeed to push limits through setSpeed. It then moves every flake by
 * its own drift plus a push away from a focus point, respawns flakes that leave the screen, and
 * fills one square per flake. reset must run before render, since it allocates the arrays and the
 * generator.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Snow {

    private static Random random;
    private static int targetX = 120;
    private static int targetY = 190;
    /**
     * Copied from GameEngine when the class initialises, so later changes to the engine's size are
     * not seen here.
     */
    private static int screenWidth = GameEngine.screenWidth;
    private static int screenHeight = GameEngine.screenHeight;
    /**
     * Speeds in fixed-point metres per second: 40 km/h is 45511 and 120 km/h is 136533; setSpeed
     * interpolates between the two.
     */
    private static int lowSpeed = kmhToFixed(40);
    private static int highSpeed = kmhToFixed(120);
    /**
     * Push limits before scaling, in fixed point: maxSpeedX is 380 pixels, maxSpeedY 360 and
     * baseSpeed 20.
     */
    private static int maxSpeedX = (19 << 12) * 20;
    private static int maxSpeedY = (18 << 12) * 20;
    private static int baseSpeed = 4096 * 20;
    private static int unit = 4096;
    private static int speedScale = 10922;
    /**
     * tilt copies targetY (190) at initialisation and is the highest value camY reaches.
     */
    private static int tilt = targetY;
    /**
     * Drift limits for new flakes: 5461 is about 1.33 pixels sideways per frame, and 8192 is 2
     * pixels down.
     */
    private static int maxVelocity = 5461;
    private static int maxFall = 8192;
    /**
     * Slope limit of about 5.67 in fixed point; beyond it a flake gets no vertical push.
     */
    private static int maxAngle = 23224;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVY;
    private static int[] particleVX;
    private static byte[] particleSize;
    private static int particleCount = 0;
    private static int maxPushX;
    private static int maxPushY;
    /**
     * Focus point in pixels that flakes are pushed away from; camX is always set to targetX.
     */
    private static int camX;
    private static int camY;
    private static int depthScale;

    static void reset() {
        // A fixed seed makes the pattern repeat on every reset.
        long seed = 1000L;
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }

        particleCount = 140;
        // The arrays are allocated once and reused, so particleCount must not exceed 140.
        if (particleX == null) {
            particleX = new int[140];
            particleY = new int[140];
            particleVY = new int[140];
            particleVX = new int[140];
            particleSize = new byte[140];
        }

        // Speed 0 with scale 33 gives maxPushX 0 and maxPushY 81920 * 33 / 4096 = 660; render
        // recomputes these on every frame anyway.
        setSpeed(0, 33);

        for (int i = 0; i < particleCount; ++i) {
            spawnParticle(i);
        }
    }

    private static void spawnParticle(int i) {
        // Places the flake anywhere on screen, not only at an edge, with vx in [-5461, 5461) and
        // vy in [0, 8192); size is 2 or 3, since randomRange excludes the upper bound.
        particleX[i] = randomRange(0, 0 + screenWidth) << 12;
        particleY[i] = randomRange(0, 0 + screenHeight) << 12;
        int vx = randomRange(-maxVelocity, maxVelocity);
        int vy = randomRange(0, maxFall);
        particleVX[i] = vx;
        particleVY[i] = vy;
        particleSize[i] = (byte) randomRange(2, 4);
    }

    private static void setSpeed(int speed, int scale) {
        // Below lowSpeed only the downward push applies; at or above highSpeed every value sits at
        // its limit.
        if (speed <= lowSpeed) {
            maxPushX = 0;
            maxPushY = baseSpeed;
            depthScale = unit;
            camY = 0;
        } else if (speed >= highSpeed) {
            maxPushX = maxSpeedX;
            maxPushY = maxSpeedY;
            depthScale = speedScale;
            camY = tilt;
        } else {
            // Interpolate linearly between lowSpeed and highSpeed
            int offset = speed - lowSpeed;
            int range = highSpeed - lowSpeed;
            // Dividing before the shift truncates to whole units. At 80 km/h (offset 45511 of
            // 91022), maxPushX becomes 190 << 12, half of maxSpeedX.
            maxPushX = 0 + (mulFixed(offset, maxSpeedX) / range << 12);
            maxPushY = baseSpeed + (mulFixed(offset, maxSpeedY - baseSpeed) / range << 12);
            depthScale = unit + (mulFixed(offset, speedScale - unit) / range << 12);
            // At 80 km/h, camY is 45511 * 190 / 91022 = 95.
            camY = 0 + offset * tilt / range;
        }

        // scale is a factor over 4096: render's 75 turns a maxPushY of 81920 into 1500 at low
        // speed.
        maxPushX = maxPushX * scale / 4096;
        maxPushY = maxPushY * scale / 4096;
        depthScale = depthScale * scale / 4096;
        camX = targetX;
    }

    static void render(Graphics graphics, int bgAlpha) {
        // The limits are recomputed from the car's current speed, with scale 75, on every call.
        setSpeed(kmhToFixed(GameData.playerCar.displaySpeed), 75);
        graphics.setColor(16777215);
        int halfWidth = screenWidth >> 1;

        for (int i = 0; i < particleCount; ++i) {
            int px = toPixel(particleX[i]);
            int py = toPixel(particleY[i]);
            int dx = px - camX;
            int dy = py - camY;
            int pushX;
            if (maxPushX != 0) {
                if (Math.abs(dx) >= halfWidth) {
                    pushX = dx > 0 ? maxPushX : -maxPushX;
                } else {
                    // Sideways push grows with distance from the focus and is capped at maxPushX
                    // beyond half the screen width.
                    pushX = dx * maxPushX / halfWidth;
                }
            } else {
                pushX = 0;
            }

            int pushY;
            // Vertical push applies only when a flake lies within slope maxAngle of straight above
            // or below the focus, and it fades linearly as the slope grows; flakes above the focus
            // are pushed up at half strength. Excluding dy 0 avoids dividing by zero. Example with
            // maxPushY 1500: dx 100, dy 50 gives slope 8192 and pushY (23224 - 8192) * 1500 /
            // 23224 = 970.
            if (maxPushY != 0 && dy != 0) {
                int slope;
                if ((slope = Math.abs((dx << 12) / dy)) <= maxAngle) {
                    pushY = (maxAngle - slope) * maxPushY / maxAngle;
                    if (dy < 0) {
                        pushY = -(pushY >> 1);
                    }
                } else {
                    pushY = 0;
                }
            } else {
                pushY = 0;
            }

            particleX[i] += particleVX[i] + pushX;
            particleY[i] += particleVY[i] + pushY;
            px = toPixel(particleX[i]);
            py = toPixel(particleY[i]);
            byte size;
            // A flake that is off screen after moving is replaced by a fresh spawn in the same
            // frame.
            if ((size = particleSize[i]) > 3 || px < 0 || px > 0 + screenWidth || py < 0 || py > 0 + screenHeight) {
                spawnParticle(i);
                px = toPixel(particleX[i]);
                py = toPixel(particleY[i]);
                size = particleSize[i];
            }

            if (size > 0) {
                graphics.fillRect(px, py, size, size);
            }
        }

    }

    /**
     * Returns a value in [min, max) taken from the absolute value of nextInt modulo the span;
     * equal bounds return max.
     */
    private static int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }

            return min + value % (max - min);
        } else {
            return max;
        }
    }

    // Fixed-point (12 fractional bits) to integer, rounded
    private static int toPixel(int fixed) {
        return fixed + 2048 >> 12;
    }

    // Fixed-point multiply with rounding
    private static int mulFixed(int x, int y) {
        return (int) ((long) x * y + 2048L >> 12);
    }

    private static int kmhToFixed(int kmh) {
        // Divides by 3.6 to give metres per second in fixed point: 40 gives (40 << 12) * 10 / 36 =
        // 45511.
        return (kmh << 12) * 10 / 36;
    }
}
