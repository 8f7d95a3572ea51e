/*
 * Runs the front end as one static state machine: update moves the current state on from key
 * latches and elapsed time, and paint draws whatever that state and the loading and waitingForKey
 * flags call for. Startup goes through state 0 (loads the logo and splash images), then 8 (logo
 * for a second), 9 (waits for a key and sets sound on or off), 10 (timed splash sequence), 1
 * (loading spread over frames behind a progress bar), 4 (title) and 5, where gameScreen takes over
 * input; state 7 hands both calls to raceScene. While waitingForKey is set, both methods ignore
 * state and only handle a resume prompt. loadImages and releaseImages fill and clear the
 * TextRenderer fields that the track details loading screen draws.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    private static Image logoImage;
    private static Image[] splashImages;
    static Image iconImage;
    static Image bgImage;
    /**
     * When true, paint shows the progress screen in place of the current state; startProgress sets
     * it, and state 1 clears it once progress passes progressMax.
     */
    public static boolean loading;
    public static boolean suspended;
    /**
     * While true, update only polls key 32768 and paint only draws the prompt, so state stays
     * untouched until that key clears it.
     */
    public static boolean waitingForKey;
    private static Image progressBarImage = ResourceLoader.loadImageById(268435456);
    /**
     * Counts load steps from 0; state 1 adds one per update, and paint scales it against
     * progressMax for the bar and the percentage.
     */
    public static int progress;
    public static int progressMax;
    /**
     * Values 0 to 10 select the branch in both update and paint; setState and direct assignments
     * change it between frames.
     */
    public static int state;
    /**
     * Fill colour for clearBackground; leaving the title (state 4 to 5) switches it to 0.
     */
    public static int clearColor = 0xFFFFFF;
    /**
     * Frame counter shared by the loading screen and the title prompt blink.
     */
    private static int blinkFrame;
    public static GameData raceScene = new GameData();
    public static TextRenderer gameScreen = new TextRenderer();
    private static FrameImage titleImage;
    /**
     * 0 is the opening splash image alone, 1 to 3 cycle an overlay on each painted frame, and 4 is
     * the final overlay; update moves between them on phaseTimer.
     */
    private static byte splashPhase;
    /**
     * Milliseconds summed from deltaMs, used only in state 8.
     */
    private static int elapsedMs;
    /**
     * Milliseconds spent in the current splashPhase, taken from wall-clock time in state 10.
     */
    private static int phaseTimer;
    public static String platform = System.getProperty("microedition.platform");
    /**
     * lastTime and currentTime hold the previous and the latest System.currentTimeMillis readings
     * taken in state 10.
     */
    private static long lastTime;
    private static long currentTime;
    static String[] helpLines;
    /**
     * Kept between frames and chosen again only when a load is painted at progress 0.
     */
    private static String currentTip = "";
    private static int dotsFrame;
    static Image pictureImage;

    public static void setState(int newState) {
        state = newState;
    }

    public static void update(int deltaMs) {
        // The prompt is handled before the state switch, so no state advances until key 32768 is
        // latched.
        if (waitingForKey) {
            if (KeyState.isLatched(32768)) {
                waitingForKey = false;
                // Parsed as state 4, or state 5 with TextRenderer.state 101. Only these cases restart sound 0
                // when the prompt is dismissed.
                if (state == 4 || state == 5 && TextRenderer.state == 101) {
                    SoundPlayer.playSound(0, true);
                }
            } else if (SoundPlayer.isStarted()) {
                SoundPlayer.reset();
            }

        } else {
            switch (state) {
                case 0:
                    // State 0 only preloads; the null checks keep images that are already loaded,
                    // and state 8 then shows the logo.
                    if(logoImage == null){
                        logoImage = ResourceLoader.loadImage("/mainlogo.png");
                    }

                    if (splashImages == null) {
                        splashImages = new Image[5];

                        for (int i = 0; i < 5; ++i) {
                            splashImages[i] = ResourceLoader.loadImage("/splashImage" + i + ".png");//开始加载图片
                        }
                    }

                    state = 8;
                    return;
                case 1:
                    // Spread the loading work over several frames
                    switch (progress) {
                        case 1:
                            FixedMath.initSineTable();
                            break;
                        case 5:
                            titleImage = new FrameImage(ResourceLoader.readResource(268435567));
                            break;
                        case 10:
                            ResourceLoader.loadStrings();
                            break;
                        case 15:
                            FixedMath.buildAngleTable();
                            break;
                        case 20:
                            gameScreen.loadSaveData();
                    }

                    // Trace for startProgress(25): the steps run on the updates where progress is
                    // 1, 5, 10, 15 and 20; the update that sees 25 raises progress to 26, which
                    // passes progressMax, so the title begins.
                    ++progress;
                    if (progress > progressMax) {
                        loading = false;
                        state = 4;
                        SoundPlayer.playById(1610612736, true);
                        ResourceLoader.clearCache();
                    }

                    return;
                case 2:
                    // Any of keys 32, 2 or 32768 turns sound on and records 1 in
                    // gameScreen.flags[0]; key 4 alone records 0 and leaves sound as it is. With
                    // no key latched, the state stays the same but the cache is still cleared on
                    // every frame.
                    if (!KeyState.isLatched(32) && !KeyState.isLatched(2) && !KeyState.isLatched(32768)) {
                        if (KeyState.isLatched(4)) {
                            gameScreen.flags[0] = 0;
                            state = 4;
                        }
                    } else {
                        SoundPlayer.enabled = true;
                        SoundPlayer.playById(1610612736, true);
                        gameScreen.flags[0] = 1;
                        state = 4;
                    }

                    ResourceLoader.clearCache();
                    return;
                case 3:
                    return;
                case 4:
                    // Restarts sound 0 whenever it is not running, so the title music comes back
                    // after a reset.
                    if (!SoundPlayer.isStarted()) {
                        SoundPlayer.playSound(0, true);
                    }

                    if (!KeyState.isLatched(32) && !KeyState.isLatched(2) && !KeyState.isLatched(32768)) {
                        break;
                    }

                    // Dropping titleImage releases the title picture once the menu takes over;
                    // paint draws it only while it is non-null.
                    state = 5;
                    clearColor = 0;
                    titleImage = null;
                    return;
                case 5:
                    gameScreen.updateInput();
                    return;
                case 6:
                    return;
                case 7:
                    raceScene.updateState(deltaMs);
                    return;
                case 8:
                    // If the logo is not loaded yet, this frame only loads it and counts no time,
                    // so the full second starts once the logo exists.
                    if(logoImage == null){
                        logoImage = ResourceLoader.loadImage("/mainlogo.png");
                        return;
                    }

                    // Example: at 50 ms per frame, the logo stays for 20 updates before state 9.
                    elapsedMs += deltaMs;
                    if (elapsedMs >= 1000) {
                        state = 9;
                        return;
                    }
                    break;

                case 9:
                    // Same key choice as state 2, but here sound starts through playTitleMusic and
                    // the next state is the splash (10), with the logo released.
                    if (!KeyState.isLatched(32) && !KeyState.isLatched(2) && !KeyState.isLatched(32768)) {
                        if (KeyState.isLatched(4)) {
                            gameScreen.flags[0] = 0;
                            state = 10;
                            logoImage = null;
                        }
                    } else {
                        SoundPlayer.enabled = true;
                        gameScreen.flags[0] = 1;
                        state = 10;
                        SoundPlayer.playTitleMusic();
                        logoImage = null;
                    }

                    return;
                case 10:
                    // Uses wall-clock time instead of deltaMs. currentTime starts at 0, so the
                    // first frame here measures from 0 and depends on the cap below.
                    lastTime = currentTime;
                    currentTime = System.currentTimeMillis();
                    long frameTime = currentTime - lastTime;
                    // The cap limits one frame to 500 ms of phase time, so at most that much of a
                    // phase is skipped after a stall.
                    if (frameTime > 500L) {
                        frameTime = 500L;
                    }

                    // If state 0 did not leave the splash images, they are loaded here and the
                    // frame ends without timing.
                    if (splashImages == null) {
                        splashImages = new Image[5];

                        for (int i = 0; i < 5; ++i) {
                            splashImages[i] = ResourceLoader.loadImage("/splashImage" + i + ".png");//开始加载图片
                        }

                        return;
                    }

                    // Phase timing: 1000 ms in phase 0, 2000 ms across phases 1 to 3 (paint cycles
                    // those), and 1000 ms in phase 4. Loading then starts with 25 steps and the
                    // splash images are released.
                    if (splashPhase == 0) {
                        phaseTimer = (int) (phaseTimer + frameTime);
                        if (phaseTimer >= 1000) {
                            splashPhase = 1;
                            phaseTimer = 0;
                            return;
                        }
                    } else if (splashPhase < 4) {
                        phaseTimer = (int) (phaseTimer + frameTime);
                        if (phaseTimer >= 2000) {
                            splashPhase = 4;
                            phaseTimer = 0;
                            return;
                        }
                    } else if (splashPhase == 4) {
                        phaseTimer = (int) (phaseTimer + frameTime);
                        if (phaseTimer >= 1000) {
                            phaseTimer = 0;
                            splashImages = null;
                            state = 1;
                            startProgress(25);
                        }
                    }
            }
        }
    }

    /**
     * Resets the counter and turns on the loading screen; max must be above 0 because paint
     * divides by it.
     */
    public static void startProgress(int max) {
        progress = 0;
        loading = true;
        progressMax = max;
    }

    public static void paint(Graphics graphics) {
        // The small system font is set on every frame, before any branch draws.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (waitingForKey) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            TextRenderer.drawBorderedText(graphics, "按5键继续", GameEngine.screenWidth - TextRenderer.measureBitmapText(graphics, "按5键继续") >> 1, GameEngine.screenHeight >> 1, 0, 16777215);
        } else {
            // The loading screen takes priority over every state while loading is set.
            if (loading) {
                // Sound that is playing during a load is reset on each painted frame.
                if (SoundPlayer.playing) {
                    SoundPlayer.reset();
                }

                // Runs from 0 to 100, then wraps to 0.
                if (++blinkFrame > 100) {
                    blinkFrame = 0;
                }

                graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                graphics.setColor(5592405);
                graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                int textY = 30;
                int lineHeight = 18;
                // Loads with progressMax 55 put the tip higher (y 30, 18-pixel lines) to leave
                // room for the track details; other loads use y 100 and 20-pixel lines.
                if (progressMax != 55) {
                    textY = 100;
                    lineHeight = 20;
                }

                // A tip is picked once, on the first painted frame of a load, and never for the
                // 25-step startup load. raceMode 1 to 4 map to topics 7 to 10; any other mode
                // takes a random topic below the array length.
                if (progress == 0 && 25 != progressMax) {
                    if (GameData.raceMode == 1) {
                        currentTip = TextRenderer.helpTopics[7][1];
                    } else if (GameData.raceMode == 2) {
                        currentTip = TextRenderer.helpTopics[8][1];
                    } else if (GameData.raceMode == 3) {
                        currentTip = TextRenderer.helpTopics[9][1];
                    } else if (GameData.raceMode == 4) {
                        currentTip = TextRenderer.helpTopics[10][1];
                    } else {
                        currentTip = TextRenderer.helpTopics[FixedMath.randomBelow(TextRenderer.helpTopics.length)][1];
                    }
                }

                // Tip text with a one-pixel outline
                int textX = GameEngine.screenWidth - 210 >> 1;
                // textX centres the 210-pixel wrap box: on a 240-pixel screen it is (240 - 210) >>
                // 1 = 15. The four-space prefix indents the first line.
                TextRenderer.drawWrappedBitmapText(graphics, "    " + currentTip, textX + 1, textY, 210, 100, lineHeight, 29358);
                TextRenderer.drawWrappedBitmapText(graphics, "    " + currentTip, textX - 1, textY, 210, 100, lineHeight, 29358);
                TextRenderer.drawWrappedBitmapText(graphics, "    " + currentTip, textX, textY - 1, 210, 100, lineHeight, 29358);
                TextRenderer.drawWrappedBitmapText(graphics, "    " + currentTip, textX, textY + 1, 210, 100, lineHeight, 29358);
                TextRenderer.drawWrappedBitmapText(graphics, "    " + currentTip, textX, textY, 210, 100, lineHeight, 16773632);
                // Track details for the 55-step load: each row is a label, followed by a value
                // placed at the label's length times charWidth.
                if (progressMax == 55) {
                    TextRenderer.drawBorderedText(graphics, TextRenderer.distanceLabel, 110, 135, 9181696, 16777215);
                    // lapLengths holds tenths of a kilometre, so a value of 35 prints as 3.5 KM.
                    TextRenderer.drawBorderedText(graphics, "" + (GameData.lapLengths[GameData.trackIndex] / 10) + "." + (GameData.lapLengths[GameData.trackIndex] % 10) + " KM", 110 + TextRenderer.distanceLabel.length() * TextRenderer.charWidth, 135, 6230027, 16773632);
                    TextRenderer.drawBorderedText(graphics, TextRenderer.lapsLabel, 110, 155, 9181696, 16777215);
                    TextRenderer.drawBorderedText(graphics, "" + GameData.lapCount, 110 + TextRenderer.lapsLabel.length() * TextRenderer.charWidth, 155, 6230027, 16773632);
                    TextRenderer.drawBorderedText(graphics, TextRenderer.bestTimeLabel, 110, 175, 9181696, 16777215);
                    TextRenderer.drawBorderedText(graphics, TextRenderer.formatTime(TextRenderer.bestRecords[GameData.trackIndex]), 110 + TextRenderer.bestTimeLabel.length() * TextRenderer.charWidth, 175, 6230027, 16773632);
                    TextRenderer.drawBorderedText(graphics, TextRenderer.trackLabel, 110, 195, 9181696, 16777215);
                    // Needs angleLayouts, angles and badgeSheet from loadImages. After
                    // releaseImages they are null.
                    SpriteRenderer.drawRegions(graphics, TextRenderer.badgeSheet, TextRenderer.angleLayouts[GameData.trackIndex], TextRenderer.angles, 150, 195, 0, false);
                    if (Game.pictureImage != null) {
                        graphics.drawImage(Game.pictureImage, 15, 140, 0);
                    }
                }

                // The bar spans two thirds of the width, screenWidth / 3 doubled, so a 240-pixel
                // screen gives 160.
                int barWidth = GameEngine.screenWidth / 3 << 1;
                int barHeight = progressBarImage.getHeight();
                graphics.setColor(3684408);
                // The background starts one pixel below the bar's top and is one pixel shorter
                // than the bar image.
                graphics.fillRect(GameEngine.screenWidth - barWidth >> 1, GameEngine.screenHeight - 60 + 1, barWidth, barHeight - 1);

                // One bar image is drawn per filled column; with barWidth 160, progress 10 of 25
                // fills 10 * 160 / 25 = 64 columns.
                for (int i = 0; i < progress * barWidth / progressMax; ++i) {
                    graphics.drawImage(progressBarImage, (GameEngine.screenWidth - barWidth >> 1) + i, GameEngine.screenHeight - 60, 0);
                }

                graphics.setColor(13531648);
                // The frame starts one pixel left of the bar and is barWidth + 1 wide, so it
                // encloses the bar.
                graphics.drawRect((GameEngine.screenWidth - barWidth >> 1) - 1, GameEngine.screenHeight - 60, barWidth + 1, barHeight);
                // After a 55-step load completes, the key prompt blinks in place of the
                // percentage. It shows while the counter, advanced by one more and taken mod 8, is
                // below 4.
                if (progressMax == 55 && progress >= progressMax) {
                    if ((blinkFrame = (blinkFrame + 1) % 8) < 4) {
                        TextRenderer.drawBorderedText(graphics, TextRenderer.pressKeyPrompt, GameEngine.screenWidth - TextRenderer.measureBitmapText(graphics, TextRenderer.pressKeyPrompt) >> 1, GameEngine.screenHeight - 60 + 25, 29358, 16777215);
                    }
                } else {
                    String loadingText = "读取中";
                    // dotsFrame 0 to 3 shows no dots, 4 to 7 one, 8 to 11 two, and 12 and up
                    // three; the trailing spaces keep the label width steady. The counter resets
                    // after reaching 17, giving an 18-frame cycle.
                    if (dotsFrame >= 12) {
                        loadingText = loadingText + "... ";
                    } else if (dotsFrame >= 8) {
                        loadingText = loadingText + "..  ";
                    } else if (dotsFrame >= 4) {
                        loadingText = loadingText + ".   ";
                    } else {
                        loadingText = loadingText + "    ";
                    }

                    if (dotsFrame++ > 16) {
                        dotsFrame = 0;
                    }

                    // The percentage uses integer division: progress 10 of 25 shows 40%.
                    String label = loadingText + progress * 100 / progressMax + "%";
                    TextRenderer.drawBorderedText(graphics, label, (GameEngine.screenWidth >> 1) - 50, GameEngine.screenHeight - 35, 29358, 16777215);
                }
            } else {
                // States 0, 1 and 6 draw nothing here; states 2 and 3 clear the screen with
                // clearColor.
                switch (state) {
                    case 0:
                        return;
                    case 1:
                        return;
                    case 2:
                        clearBackground(graphics);
                        return;
                    case 3:
                        clearBackground(graphics);
                        return;
                    case 4:
                        if (titleImage != null) {
                            FrameImage frame = titleImage;
                            // Both paths centre the image on (halfWidth, halfHeight) with anchor
                            // 3, which is HCENTER | VCENTER.
                            int x = GameEngine.halfWidth;
                            int y = GameEngine.halfHeight;
                            // The top bit of the flags selects drawing only the frame's region
                            if ((frame.flags & Integer.MIN_VALUE) != 0) {
                                graphics.drawRegion(frame.image, 0, 0, frame.width, frame.height, 0, x, y, 3);
                            } else {
                                graphics.drawImage(frame.image, x, y, 3);
                            }
                        }

                        // Blinks the prompt: four frames on, four off.
                        if ((blinkFrame = (blinkFrame + 1) % 8) < 4) {
                            TextRenderer.drawBorderedText(graphics, TextRenderer.pressKeyPrompt, GameEngine.screenWidth - TextRenderer.measureBitmapText(graphics, TextRenderer.pressKeyPrompt) >> 1, GameEngine.screenHeight - 35, 29358, 16777215);
                        }
                        return;
                    case 5:
                        gameScreen.renderState(graphics);
                        return;
                    case 6:
                        return;
                    case 7:
                        raceScene.paint(graphics);
                        return;
                    case 8:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        if (logoImage != null) {
                            // Logo heights 204, 320 and 220 each get a shorter clip, so only the
                            // upper part of the centred logo shows; logos of other heights are
                            // drawn in full.
                            if(logoImage.getHeight() == 204){
                                graphics.setClip(0, 0, GameEngine.screenWidth,  3*GameEngine.screenHeight/4 + 2);
                            }else if(logoImage.getHeight() == 320){
                                graphics.setClip(0, 0, GameEngine.screenWidth, 235);
                            } else if(logoImage.getHeight() == 220){
                                graphics.setClip(0, 0, GameEngine.screenWidth, 165);
                            }

                            graphics.drawImage(logoImage, GameEngine.screenWidth - logoImage.getWidth() >> 1, GameEngine.screenHeight - logoImage.getHeight() >> 1, 0);
                        }

                        // The clip is restored so that later drawing in this frame covers the
                        // whole screen.
                        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        return;
                    case 9:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        if (logoImage != null) {
                            graphics.drawImage(logoImage, GameEngine.screenWidth - logoImage.getWidth() >> 1, GameEngine.screenHeight - logoImage.getHeight() >> 1, 0);
                            return;
                        }
                        break;
                    case 10:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        if (splashImages != null) {
                            // Image 0 is the centred backdrop in every phase, and overlays 1 to 4
                            // are drawn on top.
                            graphics.drawImage(splashImages[0], GameEngine.screenWidth - splashImages[0].getWidth() >> 1, GameEngine.screenHeight - splashImages[0].getHeight() >> 1, 0);
                            if (splashPhase == 4) {
                                // The -8 is added before the shift, so the overlay sits 4 pixels
                                // above centre: screen height 320 and image height 100 give (-8 +
                                // 220) >> 1 = 106 instead of 110.
                                graphics.drawImage(splashImages[splashPhase], 0 + (GameEngine.screenWidth - splashImages[splashPhase].getWidth()) >> 1, -8 + (GameEngine.screenHeight - splashImages[splashPhase].getHeight()) >> 1, 0);
                            } else if (splashPhase > 0 && splashPhase < 4) {
                                graphics.drawImage(splashImages[splashPhase], 0 + (GameEngine.screenWidth - splashImages[splashPhase].getWidth()) >> 1, -8 + (GameEngine.screenHeight - splashImages[splashPhase].getHeight()) >> 1, 0);
                                // Each painted frame steps 1 → 2 → 3 → 1, so the overlay animates
                                // at paint rate while update times the phase.
                                ++splashPhase;
                                if (splashPhase > 3) {
                                    splashPhase = 1;
                                }
                            }
                        }
                }

            }
        }
    }

    public static void paintCredits(Graphics graphics) {
        // Lines are centred within a 320-pixel width using character count times charWidth, at y
        // 100 and 130; helpLines needs at least two entries.
        TextRenderer.drawBitmapText(graphics, helpLines[0], 320 - TextRenderer.charWidth * helpLines[0].length() >> 1, 100);
        TextRenderer.drawBitmapText(graphics, helpLines[1], 320 - TextRenderer.charWidth * helpLines[1].length() >> 1, 130);
    }


    /**
     * Pairs with loadImages, which must run again before another 55-step load screen is painted.
     */
    public static void releaseImages() {
        pictureImage = null;
        TextRenderer.angles = null;
        TextRenderer.angleLayouts = null;
        TextRenderer.badgeSheet = null;
    }

    /**
     * The assets follow GameData.trackIndex at the time of the call.
     */
    public static void loadImages() {
        // angles comes from decodeShorts and angleLayouts from decodeQuadRows; paint indexes
        // angleLayouts by trackIndex.
        TextRenderer.loadPicture(GameData.trackIndex);
        TextRenderer.angles = SpriteRenderer.decodeShorts(ResourceLoader.readResource(536943835));
        TextRenderer.angleLayouts = SpriteRenderer.decodeQuadRows(ResourceLoader.readResource(536943868));
        TextRenderer.badgeSheet = ResourceLoader.loadImageById(536943907);
    }

    /**
     * Draws text at (10, 120) with anchor 0 over four black copies offset one pixel left, up,
     * right and down, giving a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int fgColor) {
        graphics.setColor(0);
        graphics.drawString(text, 9, 120, 0);
        graphics.drawString(text, 10, 119, 0);
        graphics.drawString(text, 11, 120, 0);
        graphics.drawString(text, 10, 121, 0);
        graphics.setColor(fgColor);
        graphics.drawString(text, 10, 120, 0);
    }

    public static void clearBackground(Graphics graphics) {
        // The clip is reset first so the fill covers the whole screen even after a narrower clip
        // was set.
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        graphics.setColor(clearColor);
        graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }
}
