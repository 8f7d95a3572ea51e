/*
 * Draws a grid of connected elements and animates links spreading out from one chosen element.
 * drawField reads the grid from GameTables2.elem and the neighbour lists from GameTables2.elem2,
 * then paints in three passes: the links between neighbours, the element tiles with their state
 * overlays and selection marks, and, while animMode is 1, one frame of the growing-link animation.
 * Element state lives in giveMoney, indexed by element number minus one. The animation writes 1
 * into it as each target is reached, and once every branch is done it overwrites it with the
 * progress row of the current layout and clears animMode. Per-direction progress is kept between
 * frames in move and anim, and countG steps through the txtPos frames, so the animation only
 * advances when drawField is called once per repaint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing goes through drawField. The images and sprite tables it uses (sp2, white, outline,
 * rct3, rctPos, rct, txtImage, txtRotation, txtCode, back) are only read here and must be set
 * before it runs.
 */
public final class TextRenderer {
    private static int stage;
    byte[] pairFlags = {1, 1};
    public static int cnt;
    public static int elect;
    public long[] times = new long[10];
    private Image[] back;
    private static short[] txtCode;
    /**
     * Frame table for the sprite that runs along a growing link. The row is chosen by
     * txtPos[0][countG], so successive frames cycle through the indices listed in txtPos[0].
     */
    private static short[][] txtRotation;
    private static short[][] txtPos;
    private static Image txtImage;
    /**
     * Layout index used only by the animation pass. It picks the neighbour table
     * GameTables2.elem2[russia], makes vertical links use codes 9 and 3 when it is 2, and selects
     * the progress row copied at the end. The static passes use the acOr argument instead.
     */
    public int russia = 0;
    /**
     * Overlay sprite for element states 2 to 5. rct3 is the image, rctPos the frame table and rct
     * the code passed along to Sprites.imgrot.
     */
    short[] rct = null;
    short[][] rctPos = null;
    Image rct3 = null;

    /**
     * One row per layout, with lengths 4, 6, 8 and 12. When an animation finishes, the row for
     * russia is copied over the first giveMoney.length entries, so giveMoney must be no longer
     * than that row.
     */
    public byte[][] progress = {{1, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    private short[] outline;
    /**
     * Frames of sp2 used for tiles. Frame 25 is drawn for state 0 and for targets revealed by the
     * animation, frame 24 for states 1 to 5, frame 27 behind the selected element and frame 26 at
     * its corner offset 17, 17.
     */
    private short[][] white;
    private Image sp2;
    /**
     * Per-element state, indexed by element number minus one. Any value above 0 removes that
     * element from the animation's target list.
     */
    public byte[] giveMoney;
    // offset of the running link animation, per direction
    private byte[] move = new byte[6];
    // stage of the link animation per direction: 0..2 running, 3 finished
    private byte[] anim = new byte[6];
    /**
     * Shared frame counter into txtPos[0]. It advances once per animated link per frame and wraps
     * to 0 on reaching length minus one, so its index stays in 0 to length minus 2.
     */
    private static int countG;
    /**
     * Only the value 1 runs the animation pass. Any positive value makes the element pass record
     * the screen position of element car + 1.
     */
    private byte animMode = 0;
    /**
     * Zero-based index of the element the animation starts from. Element numbers in the grid are
     * one-based, hence the comparisons with car + 1; at -1 no element matches.
     */
    private byte car = -1;

    /**
     * Paints one frame of the field for layout acOr with origin x, y, and marks the cell at row
     * activ, column acEl as selected. Layouts other than 0 to 3 return before anything is drawn.
     */
    private void drawField(Graphics gr, int activ, int acEl, int acOr, int x, int y, int frameSize,
                           int smallFrame) {
        byte[] giveT = this.giveMoney;
        byte[][] massH = GameTables2.elem[acOr];
        y += 15;
        int shiftCount = 0;
        int x0;
        int xS;
        int y0;
        // Each layout fixes a left margin x0 and spreads the 24 by 20 tiles evenly over a fixed
        // width and height. For layout 0 with five columns and three rows, xS = (164 - 120) / 4 =
        // 11 and y0 = (78 - 60) / 2 = 9. Cases 0, 1 and 3 divide by the count minus one, so those
        // layouts need at least two rows and two columns.
        switch (acOr) {
            case 0:
                x0 = 20;
                y += 20;
                xS = (164 - 24 * massH[0].length) / (massH[0].length - 1);
                y0 = (78 - 20 * massH.length) / (massH.length - 1);
                break;
            case 1:
                x0 = 10;
                y += 20;
                xS = (184 - 24 * massH[0].length) / (massH[0].length - 1);
                y0 = (78 - 20 * massH.length) / (massH.length - 1);
                break;
            case 2:
                x0 = 7;
                y += 5;
                // Layout 2 divides by columns plus one, leaving room for the shiftCount offsets
                // below. With three columns, xS = (194 - 72) / 4 = 30.
                xS = (194 - 24 * massH[0].length) / (massH[0].length + 1);
                y0 = (108 - 20 * massH.length) / (massH.length - 1);
                shiftCount = 20;
                break;
            case 3:
                x0 = 10;
                y += 10;
                xS = (184 - 24 * massH[0].length) / (massH[0].length - 1);
                y0 = (98 - 20 * massH.length) / (massH.length - 1);
                break;
            default:
                return;
        }
        // gH is the top of the current row. Each row advances it by the gap y0 plus the tile
        // height 20.
        int gH = y;

        // links between neighbouring elements
        for (int a = 0; a < massH.length; a++) {
            int xFactual = x + x0;
            for (int b = 0; b < massH[a].length; b++) {
                // In layout 2 three cells are pushed right: (0,1) and (2,1) by 19, and (1,2) by
                // 37. The shift is added into xFactual, so every later cell in the same row moves
                // with it.
                if (acOr == 2) {
                    if (a == 0 && b == 1 || a == 2 && b == 1) {
                        xFactual = xFactual + shiftCount - 1;
                    } else if (a == 1 && b == 2) {
                        xFactual = xFactual + shiftCount + 17;
                    }
                }
                if (massH[a][b] >= 1) {
                    byte[] nomConn;
                    if (acOr == 2) {
                        // Each neighbour of this element is located in the grid, and its offset
                        // from this cell becomes a direction code: 6 right, 4 left, 9 below, 3
                        // above. A neighbour that is not adjacent still reaches imgrota with pos
                        // 0, and one for which outlineCoord gives null is skipped.
                        nomConn = GameTables2.elem2[acOr][massH[a][b] - 1];
                        for (int i = 0; i < nomConn.length; i++) {
                            byte nom = nomConn[i];
                            int pos = 0;
                            int[] aa;
                            if ((aa = outlineCoord(nom, massH)) != null) {
                                if (aa[0] == a && aa[1] == b + 1) {
                                    pos = 6;
                                } else if (aa[0] == a && aa[1] == b - 1) {
                                    pos = 4;
                                } else if (aa[0] == a + 1 && aa[1] == b) {
                                    pos = 9;
                                } else if (aa[0] == a - 1 && aa[1] == b) {
                                    pos = 3;
                                }
                                // The link's look follows the neighbour's state through isFilled,
                                // not the state of the cell it starts from.
                                imgrota(gr, xFactual, gH, xS, y0, isFilled(giveT[nom - 1]), pos);
                            }
                        }
                    } else {
                        // Same as the layout 2 branch, except that vertical links use codes 8 for
                        // below and 2 for above.
                        nomConn = GameTables2.elem2[acOr][massH[a][b] - 1];
                        for (int i = 0; i < nomConn.length; i++) {
                            byte nom = nomConn[i];
                            int pos = 0;
                            int[] aa;
                            if ((aa = outlineCoord(nom, massH)) != null) {
                                if (aa[0] == a && aa[1] == b + 1) {
                                    pos = 6;
                                } else if (aa[0] == a && aa[1] == b - 1) {
                                    pos = 4;
                                } else if (aa[0] == a + 1 && aa[1] == b) {
                                    pos = 8;
                                } else if (aa[0] == a - 1 && aa[1] == b) {
                                    pos = 2;
                                }
                                imgrota(gr, xFactual, gH, xS, y0, isFilled(giveT[nom - 1]), pos);
                            }
                        }
                    }
                }
                // Empty cells still advance by tile width plus gap, so columns stay aligned across
                // rows.
                xFactual = xFactual + xS + 24;
            }
            gH += y0 + 20;
        }

        // the elements themselves
        gH = y;
        // Top-left of element car + 1, captured during this pass for the animation. Both stay 0 if
        // that element is not in the grid.
        int axS = 0;
        int ayS = 0;
        for (int a = 0; a < massH.length; a++) {
            int xFactual = x + x0;
            for (int b = 0; b < massH[a].length; b++) {
                if (acOr == 2) {
                    if (a == 0 && b == 1 || a == 2 && b == 1) {
                        xFactual = xFactual + shiftCount - 1;
                    } else if (a == 1 && b == 2) {
                        xFactual = xFactual + shiftCount + 18;
                    }
                }
                if (massH[a][b] >= 1) {
                    // The selection frame is drawn before the tile and 3 px up and left of it, so
                    // the tile covers its centre and only a border shows.
                    if (a == activ && b == acEl) {
                        Sprites.imgrot(gr, sp2, white[27], outline, xFactual - 3, gH - 3, 0, false);
                    }
                    // The state of the element picks the tile. States 2 to 5 add an rct overlay
                    // inset by 6, 2, using frames 8, 7, 6 and 5 respectively; other values draw
                    // nothing.
                    switch (giveT[massH[a][b] - 1]) {
                        case 0:
                            Sprites.imgrot(gr, sp2, white[25], outline, xFactual, gH, 0, false, (byte) -1);
                            break;
                        case 1:
                            Sprites.imgrot(gr, sp2, white[24], outline, xFactual, gH, 0, false);
                            break;
                        case 2:
                            Sprites.imgrot(gr, sp2, white[24], outline, xFactual, gH, 0, false);
                            Sprites.imgrot(gr, rct3, rctPos[8], rct, xFactual + 6, gH + 2, 0, false);
                            break;
                        case 3:
                            Sprites.imgrot(gr, sp2, white[24], outline, xFactual, gH, 0, false);
                            Sprites.imgrot(gr, rct3, rctPos[7], rct, xFactual + 6, gH + 2, 0, false);
                            break;
                        case 4:
                            Sprites.imgrot(gr, sp2, white[24], outline, xFactual, gH, 0, false);
                            Sprites.imgrot(gr, rct3, rctPos[6], rct, xFactual + 6, gH + 2, 0, false);
                            break;
                        case 5:
                            Sprites.imgrot(gr, sp2, white[24], outline, xFactual, gH, 0, false);
                            Sprites.imgrot(gr, rct3, rctPos[5], rct, xFactual + 6, gH + 2, 0, false);
                            break;
                        default:
                            break;
                    }
                    // The corner marker is drawn after the tile so it lies on top of it.
                    if (a == activ && b == acEl) {
                        Sprites.imgrot(gr, sp2, white[26], outline, xFactual + 17, gH + 17, 0, false);
                    }
                    if (animMode > 0 && massH[a][b] == car + 1) {
                        axS = xFactual;
                        ayS = gH;
                    }
                }
                xFactual = xFactual + xS + 24;
            }
            gH += y0 + 20;
        }

        // animation of the links growing from the selected element
        if (animMode == 1) {
            // Neighbours come from the russia layout here, while the grid positions come from
            // massH of acOr.
            byte[] nomConn = GameTables2.elem2[russia][car];
            // drop the neighbours that are already filled
            for (int i = 0; i < nomConn.length; i++) {
                if (giveMoney[nomConn[i] - 1] > 0) {
                    // Removal builds a copy one entry shorter that keeps every entry except index
                    // i.
                    byte[] rest = new byte[nomConn.length - 1];
                    for (int n = 0; n < nomConn.length; n++) {
                        if (n < i) {
                            rest[n] = nomConn[n];
                        } else if (n > i) {
                            rest[n - 1] = nomConn[n];
                        }
                    }
                    nomConn = rest;
                }
            }
            // Directions are judged from the source p towards each neighbour. A neighbour one
            // column right of p gives 6, left gives 4, one row below gives 8 or 9, above gives 2
            // or 3. If p is null, pos stays 0 and nothing is animated.
            int[] p = outlineCoord(car + 1, massH);
            for (int i = 0; i < nomConn.length; i++) {
                byte nom = nomConn[i];
                int pos = 0;
                int[] aa = outlineCoord(nom, massH);
                if (p != null) {
                    if (p[0] == aa[0] && p[1] == aa[1] - 1) {
                        pos = 6;
                    } else if (p[0] == aa[0] && p[1] == aa[1] + 1) {
                        pos = 4;
                    } else if (p[0] == aa[0] - 1 && p[1] == aa[1]) {
                        if (russia == 2) {
                            pos = 9;
                        } else {
                            pos = 8;
                        }
                    } else if (p[0] == aa[0] + 1 && p[1] == aa[1]) {
                        if (russia == 2) {
                            pos = 3;
                        } else {
                            pos = 2;
                        }
                    }
                }
                if (++countG >= txtPos[0].length - 1) {
                    countG = 0;
                }
                // Each direction owns one slot of move and anim (2→0, 8→1, 4→2, 6→3, 3→4, 9→5).
                // Stage 0 extends the link by 3 px per frame, stage 1 widens the clip by 3 px per
                // frame to reveal the target tile, and stage 2 draws both in full, marks the
                // target and sets the stage to 3.
                if (pos == 2) {
                    if (anim[0] == 0) {
                        // Upward link: transform 5 (Sprite.TRANS_ROT90) turns the horizontal link
                        // image vertical. The clip ends 3 px above the tile and grows upward by
                        // move[0], and the running sprite sits at its top.
                        gr.setClip(axS, ayS - move[0] - 3, 24, move[0]);
                        gr.drawRegion(back[0], 0, 0, back[0].getWidth(), back[0].getHeight(), 5, axS + 9, ayS - y0, 0);
                        // The clip is reset to the whole screen after every clipped draw so that
                        // later drawing is not cut off.
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        Sprites.imgrot(gr, txtImage, txtRotation[txtPos[0][countG]], txtCode, axS + 10, ayS - move[0] - 3, 0, false);
                        move[0] += 3;
                        // With y0 = 9, move goes 3, 6, 9 over three frames, and the third frame
                        // switches to stage 1.
                        if (move[0] >= y0) {
                            anim[0] = 1;
                            move[0] = 0;
                        }
                    } else if (anim[0] == 1) {
                        gr.setClip(axS, ayS - y0 - move[0], 24, y0 + move[0] - 3);
                        gr.drawRegion(back[0], 0, 0, back[0].getWidth(), back[0].getHeight(), 5, axS + 9, ayS - y0, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        // The target tile sits y0 + 20 above the source. Stage 1 lasts seven
                        // frames, until move reaches 21.
                        Sprites.imgrot(gr, sp2, white[25], outline, axS, ayS - y0 - 20, 0, false);
                        move[0] += 3;
                        if (move[0] >= 20) {
                            anim[0] = 2;
                            move[0] = 0;
                        }
                    } else if (anim[0] == 2) {
                        gr.setClip(axS, ayS - y0 - 20, 24, y0 + 20 - 3);
                        gr.drawRegion(back[0], 0, 0, back[0].getWidth(), back[0].getHeight(), 5, axS + 9, ayS - y0, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        Sprites.imgrot(gr, sp2, white[25], outline, axS, ayS - y0 - 20, 0, false);
                        // Writing 1 for the target makes the element pass draw it with frame 24
                        // from the next frame on.
                        giveMoney[massH[aa[0]][aa[1]] - 1] = 1;
                        anim[0] = 3;
                        move[0] = 0;
                    }
                } else if (pos == 8) {
                    if (anim[1] == 0) {
                        // Downward link: the clip starts 3 px below the source tile's bottom edge
                        // and grows down by move[1].
                        gr.setClip(axS, ayS + 20 + 3, 24, move[1]);
                        gr.drawRegion(back[0], 0, 0, back[0].getWidth(), back[0].getHeight(), 5, axS + 9, ayS + 20, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        Sprites.imgrot(gr, txtImage, txtRotation[txtPos[0][countG]], txtCode, axS + 9, ayS + 20 + 3 + move[1], 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        move[1] += 3;
                        if (move[1] >= y0) {
                            anim[1] = 1;
                            move[1] = 0;
                        }
                    } else if (anim[1] == 1) {
                        gr.setClip(axS, ayS + 20 + 3, 24, y0 - 3);
                        gr.drawRegion(back[0], 0, 0, back[0].getWidth(), back[0].getHeight(), 5, axS + 9, ayS + 20, 0);
                        // A second clip shows only the top move[1] px of the target tile, so it
                        // appears to slide into view.
                        gr.setClip(axS, ayS + 20 + y0, 24, move[1]);
                        Sprites.imgrot(gr, sp2, white[25], outline, axS, ayS + 20 + y0, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        move[1] += 3;
                        if (move[1] >= 20) {
                            anim[1] = 2;
                            move[1] = 0;
                        }
                    } else if (anim[1] == 2) {
                        gr.setClip(axS, ayS + 20 + 3, 24, y0);
                        gr.drawRegion(back[0], 0, 0, back[0].getWidth(), back[0].getHeight(), 5, axS + 9, ayS + 20, 0);
                        gr.setClip(axS, ayS + 20 + y0, 24, 20);
                        Sprites.imgrot(gr, sp2, white[25], outline, axS, ayS + 20 + y0, 0, false);
                        giveMoney[massH[aa[0]][aa[1]] - 1] = 1;
                        anim[1] = 3;
                        move[1] = 0;
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    }
                } else if (pos == 4) {
                    if (anim[2] == 0) {
                        // Leftward link: the clip grows left from 3 px before the source tile, and
                        // this stage ends once move reaches xS - 3.
                        gr.setClip(axS - move[2] - 3, ayS, move[2], 20);
                        gr.drawImage(back[0], axS - xS, ayS + 7, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        Sprites.imgrot(gr, txtImage, txtRotation[txtPos[0][countG]], txtCode, axS - move[2] - 3, ayS + 7, 0, false);
                        move[2] += 3;
                        if (move[2] >= xS - 3) {
                            anim[2] = 1;
                            move[2] = 0;
                        }
                    } else if (anim[2] == 1) {
                        // The target tile is xS + 24 to the left, and the clip widens leftward to
                        // uncover it.
                        gr.setClip(axS - xS - move[2], ayS, move[2] + xS - 3, 40);
                        gr.drawImage(back[0], axS - xS, ayS + 7, 0);
                        Sprites.imgrot(gr, sp2, white[25], outline, axS - xS - 24, ayS, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        move[2] += 3;
                        if (move[2] > 20) {
                            anim[2] = 2;
                            move[2] = 0;
                        }
                    } else if (anim[2] == 2) {
                        gr.setClip(axS - xS - 24, ayS, xS + 24 - 3, 20);
                        gr.drawImage(back[0], axS - xS, ayS + 7, 0);
                        Sprites.imgrot(gr, sp2, white[25], outline, axS - xS - 24, ayS, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        giveMoney[massH[aa[0]][aa[1]] - 1] = 1;
                        anim[2] = 3;
                        move[2] = 0;
                    }
                } else if (pos == 6) {
                    if (anim[3] == 0) {
                        // Rightward link: a 5 px high clip starting 2 px past the source tile's
                        // right edge grows to the right.
                        gr.setClip(axS + 24 + 2, ayS + 7, move[3], 5);
                        gr.drawImage(back[0], axS + 24, ayS + 7, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        Sprites.imgrot(gr, txtImage, txtRotation[txtPos[0][countG]], txtCode, axS + 24 + move[3], ayS + 7, 0, false);
                        move[3] += 3;
                        if (move[3] >= xS) {
                            anim[3] = 1;
                            move[3] = 0;
                        }
                    } else if (anim[3] == 1) {
                        gr.setClip(axS + 24 + 2, ayS, xS + move[3], 24);
                        gr.drawImage(back[0], axS + 24, ayS + 7, 0);
                        // The target tile starts xS past the source's right edge.
                        Sprites.imgrot(gr, sp2, white[25], outline, axS + 24 + xS, ayS, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        move[3] += 3;
                        if (move[3] > 20) {
                            anim[3] = 2;
                            move[3] = 0;
                        }
                    } else if (anim[3] == 2) {
                        gr.setClip(axS + 24 + 3, ayS, xS + 20, 20);
                        gr.drawImage(back[0], axS + 24, ayS + 7, 0);
                        Sprites.imgrot(gr, sp2, white[25], outline, axS + 24 + xS, ayS, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        giveMoney[massH[aa[0]][aa[1]] - 1] = 1;
                        anim[3] = 3;
                        move[3] = 0;
                    }
                } else if (pos == 3) {
                    // Upward link in layout 2: back[1] is drawn with transform 2
                    // (Sprite.TRANS_MIRROR), without a running sprite. The target tile is drawn 19
                    // px right of the source and y0 + 20 above it.
                    if (anim[4] == 0) {
                        gr.setClip(axS, ayS - move[4] - 3, 50, move[4]);
                        gr.drawRegion(back[1], 0, 0, back[1].getWidth(), back[1].getHeight(), 2, axS + 12, ayS - back[1].getHeight(), 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        move[4] += 3;
                        if (move[4] >= y0 - 3) {
                            anim[4] = 1;
                            move[4] = 0;
                        }
                    } else if (anim[4] == 1) {
                        gr.setClip(axS, ayS - y0 - move[4] - 3, 60, y0 + move[4]);
                        gr.drawRegion(back[1], 0, 0, back[1].getWidth(), back[1].getHeight(), 2, axS + 12, ayS - back[1].getHeight(), 0);
                        Sprites.imgrot(gr, sp2, white[25], outline, axS + 19, ayS - y0 - 20, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        move[4] += 3;
                        if (move[4] > 20) {
                            anim[4] = 2;
                            move[4] = 0;
                        }
                    } else if (anim[4] == 2) {
                        gr.setClip(axS, ayS - y0 - 20 - 3, 60, y0 + 20);
                        gr.drawRegion(back[1], 0, 0, back[1].getWidth(), back[1].getHeight(), 2, axS + 12, ayS - back[1].getHeight(), 0);
                        Sprites.imgrot(gr, sp2, white[25], outline, axS + 19, ayS - y0 - 20, 0, false);
                        giveMoney[massH[aa[0]][aa[1]] - 1] = 1;
                        anim[4] = 3;
                        move[4] = 0;
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    }
                    //----------------------------------------------- вниз
                } else if (pos == 9) {
                    // Downward link in layout 2: back[1] is drawn unmirrored below the source,
                    // with the target tile 19 px right and y0 + 20 below.
                    if (anim[5] == 0) {
                        gr.setClip(axS + 12, ayS + 20 + 3, 50, move[5]);
                        gr.drawImage(back[1], axS + 12, ayS + 20, 0);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        move[5] += 3;
                        if (move[5] >= y0 - 3) {
                            anim[5] = 1;
                            move[5] = 0;
                        }
                    } else if (anim[5] == 1) {
                        gr.setClip(axS + 12, ayS + 20 + 3, 50, y0 + move[5]);
                        gr.drawImage(back[1], axS + 12, ayS + 20, 0);
                        Sprites.imgrot(gr, sp2, white[25], outline, axS + 19, ayS + y0 + 20, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        move[5] += 3;
                        if (move[5] >= 20) {
                            anim[5] = 2;
                            move[5] = 0;
                        }
                    } else if (anim[5] == 2) {
                        gr.setClip(axS + 12, ayS + 20 + 3, 50, y0 + 20);
                        gr.drawImage(back[1], axS + 12, ayS + 20, 0);
                        Sprites.imgrot(gr, sp2, white[25], outline, axS + 19, ayS + y0 + 20, 0, false);
                        gr.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                        anim[5] = 3;
                        move[5] = 0;
                        giveMoney[massH[aa[0]][aa[1]] - 1] = 1;
                    }
                }
            }
            // Counts the slots in stage 3 across all six directions. When no unfilled neighbour
            // remains, 0 >= 0 ends the animation on its first frame.
            int anim3 = 0;
            for (int i = 0; i < anim.length; i++) {
                if (anim[i] == 3) {
                    anim3++;
                }
            }
            if (anim3 >= nomConn.length) {
                // The copy replaces the 1s written during the animation with the stored states of
                // the current layout, and animMode 0 stops this pass. The anim slots keep the
                // value 3 after this.
                System.arraycopy(progress[russia], 0, giveMoney, 0, giveMoney.length);
                animMode = 0;
            }
        }
    }
}
