import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the shared game state as statics: the canvas, the display, the screen size and the single
 * background loop that advances and repaints each frame.
 */
public final class GameEngine {

    // Core objects
    public static GameCanvas canvas;
    public static GameMIDlet midlet;
    public static Display display;

    // Screen properties
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;

    // Game loop
    private static long lastFrameTime;
    private static long frameTime;
    private static Thread gameThread;
    private static Thread loopOwner;
    public static boolean inLandscape = false;
    private static int gcCounter;

    /**
     * Call only after midlet is set, because Display.getDisplay needs it. Half sizes use an
     * unsigned shift, so an odd width such as 175 gives 87.
     */
    public static GameCanvas initCanvas() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        screenWidth = canvas.getWidth();
        halfWidth = screenWidth >>> 1;
        screenHeight = canvas.getHeight();
        halfHeight = screenHeight >>> 1;
        return canvas;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Main game loop running on background thread.
     * Waits at least 50 ms per frame, updates the key state and repaints,
     * then sleeps for 65 ms minus the frame time (at least 1 ms).
     */
    public static void runLoop() {
        // Only one thread may run the frame loop. A newer thread waits here until the old loop
        // clears loopOwner. A thread that pause or resume has already replaced returns without
        // running.
        Thread ownerThread = Thread.currentThread();
        synchronized (canvas) {
            while (loopOwner != null) {
                if (gameThread != ownerThread) return;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    // Loop continues
                }
            }
            loopOwner = ownerThread;
        }

        // The loop keeps running while this thread is still gameThread. Pause sets gameThread to
        // null, and a failed paint does the same, which ends the loop after the current frame.
        do {
            try {
                // ---- Frame timing ----
                long currentTime;
                long elapsed;
                // Busy-waits until at least 50 ms have passed since the last frame. The first
                // frame after resume measures from the time resume stored.
                do {
                    currentTime = System.currentTimeMillis();
                    elapsed = currentTime - lastFrameTime;
                } while (elapsed < 50L);

                if (DebugOverlay.showFps) {
                    DebugOverlay.frameTimeMs = System.currentTimeMillis() - lastFrameTime;
                }

                lastFrameTime = currentTime;
                // A gap over 200 ms, such as one caused by a suspend, reuses the last frame time.
                // Resume seeds frameTime with 200, so the first frame after it counts as 200 ms.
                if (elapsed > 200L) {
                    // Ignore long stalls by reusing the previous frame time
                    elapsed = frameTime;
                }
                frameTime = elapsed;

                // ---- Input processing ----
                synchronized (midlet) {
                    // Each frame moves the tapped and released bits into the two latched
                    // fields and clears the sources. Holding the midlet lock keeps key events that
                    // use the same lock from landing halfway through the swap.
                    KeyState.keysLatched = KeyState.keysTapped;
                    KeyState.keysTapped = 0;
                    KeyState.keysReleasedLatched = KeyState.keysReleased;
                    KeyState.keysReleased = 0;

                    if (!inLandscape) {
                        // The value passed to Game.update is 110 to 115.
                        int deltaMs = 110 + FixedMath.randomBelow(6);
                        Game.update(deltaMs);
                    }
                }

                // ---- Rendering (only while not paused) ----
                if (!paused) {
                    // Paint draws only while this flag is set, so a repaint that nothing requested
                    // draws nothing.
                    repaintPending = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }

                // Sleep the rest of a 65 ms frame
                long sleepTime = 65L - frameTime;
                if (sleepTime > 0L) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        // Continue
                    }
                } else {
                    // Frame took too long — sleep minimum
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        // Continue
                    }
                }

                // Periodic garbage collection every 200 frames
                gcCounter++;
                if (gcCounter >= 200) {
                    gcCounter = 0;
                    System.gc();
                }
            } catch (Exception e) {
                // Loop continues even if exception occurs
            }
        } while (gameThread == loopOwner);

        // Clears ownership so the next loop thread, which may be waiting in the loop above, can
        // take over.
        loopOwner = null;
        System.gc();
    }

    private static boolean repaintPending = true;
    private static boolean firstFrame = true;

    /**
     * Paint current frame to screen.
     */
    public static void paint(Graphics g) {
        // A failure while drawing stops the loop, because clearing gameThread ends the frame loop.
        if (!repaintPending) return;
        try {
            if (firstFrame) {
                firstFrame = false;
            }
            Game.paint(g);
            DebugOverlay.drawFps(g);
            repaintPending = false;
        } catch (Exception e) {
            gameThread = null;
        }
    }

    private static boolean paused = true;

    /**
     * Pause the game.
     */
    protected static void pause() {
        if (!paused) {
            if (Game.state == 7) {
                Game.gameScreen.setScreen(150);
                Game.suspended = true;
            }
            Game.waitingForKey = true;
            gameThread = null;
            paused = true;
            firstFrame = true;
        }
    }

    /**
     * Resume the game.
     */
    protected static void resume() {
        if (paused) {
            paused = false;
            if (GameEngine.inLandscape || 7 != Game.state || 205 != GameData.screenState) {
                Game.waitingForKey = false;
            }
            lastFrameTime = System.currentTimeMillis();
            frameTime = 200L;
            gameThread = new Thread(canvas);
            gameThread.start();
        }
        SoundPlayer.reset();
    }

    /** Link passed to GameCanvas.launchUrl on exit; null skips it. */
    public static String exitUrl = null;

    /**
     * Exit the game.
     */
    public static void exitGame() {
        // The 500 ms sleep after the request gives it time to finish before the midlet is
        // destroyed.
        if (exitUrl != null) {
            GameCanvas.launchUrl(midlet, exitUrl);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // Continue exiting
            }
        }
        midlet.notifyDestroyed();
    }
}
