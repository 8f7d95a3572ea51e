/*
 * Loads 3D shapes from packed resources and draws them in perspective along the track. load fills
 * the per-type colour, vertex and primitive arrays and recomputes spanCounts, so it must run
 * before draw is used for a type. draw places each vertex against a track sector from the GameData
 * tables, turns it into camera space, projects it to the screen and paints the primitives with
 * colours shaded by distance ahead of scanIndex.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class RailDrawer {

    /**
     * The three shape arrays are indexed by type, 0 to 42; a slot stays null unless load read that
     * type.
     */
    private static int[][] shapeColours;
    private static short[][][] shapeVertices;
    private static short[][][] shapePrimitives;

    /**
     * Ids for ResourceLoader.readResource, one per type; the top four bits choose the package file
     * and the low 28 bits the entry offset.
     */
    private static int[] typeCodes = {
        -1879048192, -1879047778, -1879047446, -1879046768, -1879045146, -1879044316, -1879043042, -1879042700, -1879042350, -1879041648,
        -1879041218, -1879041072, -1879040902, -1879040744, -1879040492, -1879040276, -1879040122, -1879040072, -1879039626, -1879039508,
        -1879039256, -1879039188, -1879038966, -1879038750, -1879038534, -1879038082, -1879037868, -1879037416, -1879037024, -1879036572,
        -1879036120, -1879035764, -1879035302, -1879034756, -1879034174, -1879033392, -1879032206, -1879031504, -1879031198, -1879031120, -1879031052, -1879030542, -1879029944
    };

    /**
     * Per-type scale in 1/1024 units: 1024 keeps vertex coordinates as stored and 1536 stretches
     * them by half again.
     */
    private static int[] typeScales = {
        1024, 1536, 1024, 1024, 1024, 1024, 1024, 1024, 1536, 1024, 1024, 1024, 1024, 1024,
        1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024,
        1024, 1024, 1024, 1200, 1024, 1024, 1024, 1024, 1024, 1024, 1024
    };

    /**
     * Segments each type spans ahead of its anchor segment; computeSpanCounts overwrites the entry
     * of every type with loaded vertices, and the rest keep these values.
     */
    static int[] spanCounts = {3, 1, 6, 8, 8, 7, 2, 8, 5, 10, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 2, 2, 5, 2, 5, 5, 5, 5, 5, 6, 6, 6, 7, 7, 2, 3, 2, 2, 2, 3, 3};

    static void load() {
        shapeColours = null;
        shapeVertices = null;
        shapePrimitives = null;
        shapeColours = new int[43][];
        shapeVertices = new short[43][][];
        shapePrimitives = new short[43][][];
        for (int i = 0; i < 43; i++) {
            shapeColours[i] = null;
            shapeVertices[i] = null;
            shapePrimitives[i] = null;
        }
        // Types named by frames of kind 3, by each rail segment's column 2, and type 20 are
        // loaded; a type met more than once is read again and replaced.
        for (int i = 0; i < GameData.trackLength; i++) {
            for (short[] data : GameTables.frameSets[i]) {
                short kind = data[0];
                short type = data[1];
                if (kind == 3) {
                    loadShape(ResourceLoader.readResource(typeCodes[type]), type);
                }
            }
        }
        int railType;
        for (int i = 0; i < GameData.railSegments.length; i++) {
            railType = GameData.railSegments[i][2];
            new StringBuffer().append("curRaiL ").append(i).append("-->").append(railType).toString();
            loadShape(ResourceLoader.readResource(typeCodes[railType]), railType);
        }

        loadShape(ResourceLoader.readResource(typeCodes[20]), 20);
        computeSpanCounts();
    }

    /**
     * Layout: a short colour count and that many ints; a short vertex count and three shorts per
     * vertex (lateral, forward, height as draw uses them); a short primitive count, each primitive
     * a kind and a colour index followed by vertex indices.
     */
    private static void loadShape(byte[] data, int type) {
        try {
            ByteArrayInputStream byteArrayInputStream;
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(data));
            int[] colors = new int[dataInputStream.readShort()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = dataInputStream.readInt();
            }
            short[][] vertices = new short[dataInputStream.readShort()][3];
            for (int v = 0; v < vertices.length; v++) {
                vertices[v][0] = dataInputStream.readShort();
                vertices[v][1] = dataInputStream.readShort();
                vertices[v][2] = dataInputStream.readShort();
            }
            short[][] primitives = new short[dataInputStream.readShort()][];
            for (int p = 0; p < primitives.length; p++) {
                short kind = dataInputStream.readShort();
                short color = dataInputStream.readShort();
                // Kinds 0 and 2 take four vertex indices, 1 and 3 take three, and 4 takes two; any
                // other kind reads nothing further.
                switch (kind) {
                    case 0:
                    case 2:
                        primitives[p] = new short[6];
                        primitives[p][0] = kind;
                        primitives[p][1] = color;
                        primitives[p][2] = dataInputStream.readShort();
                        primitives[p][3] = dataInputStream.readShort();
                        primitives[p][4] = dataInputStream.readShort();
                        primitives[p][5] = dataInputStream.readShort();
                        break;
                    case 1:
                    case 3:
                        primitives[p] = new short[5];
                        primitives[p][0] = kind;
                        primitives[p][1] = color;
                        primitives[p][2] = dataInputStream.readShort();
                        primitives[p][3] = dataInputStream.readShort();
                        primitives[p][4] = dataInputStream.readShort();
                        break;
                    case 4:
                        primitives[p] = new short[4];
                        primitives[p][0] = kind;
                        primitives[p][1] = color;
                        primitives[p][2] = dataInputStream.readShort();
                        primitives[p][3] = dataInputStream.readShort();
                        break;
                }
            }
            // The slots are written only after the whole stream parses, so on an exception this
            // type's slots keep what they held before.
            shapeColours[type] = colors;
            shapeVertices[type] = vertices;
            shapePrimitives[type] = primitives;
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {

        }
    }

    /**
     * Checks that the shape's far end stays within the 25-segment view window ahead of scanIndex,
     * with wrap-around near the end of the track.
     */
    public static void draw(Graphics graphics, byte type, int lateralOffset, int reserved, int heightOffset, int segment, boolean mirrored) {

        // Worked case: trackLength 100, scanIndex 90, window end (90 + 25) % 100 = 15; a shape at
        // 95 spanning 3 reaches 98, not below 75, so it is drawn, while one at 40 reaching 43 is
        // skipped.
        if (GameData.scanIndex + 25 < GameData.trackLength) {
            if (segment + spanCounts[type] >= GameData.scanIndex + 25) {
                return;
            }
        }
        else if (segment + spanCounts[type] >= (GameData.scanIndex + 25) % GameData.trackLength) {
            if (segment + spanCounts[type] < GameData.trackLength - 25) {
                return;
            }
        }
        short[][] primitives = shapePrimitives[type];
        short[][] vertices = shapeVertices[type];
        int scale = typeScales[type];
        int[][] points = new int[vertices.length][2];
        for (int v = 0; v < points.length; v++) {
            short[] vertex = vertices[v];
            int seg = segment;
            // Vertex coordinate times scale gives units where 32768 is one segment, which is 32
            // vertex units at scale 1024.
            int along = vertex[1] * scale;
            int lift = vertex[2] * scale + heightOffset;
            // move whole segment lengths (32768 units) of the forward offset into the segment index
            while (Math.abs(along) >= 32768) {
                // For along -40000 one pass adds 32768, leaving -7232 with seg one lower.
                if (along < 0) {
                    along += 32768;
                    seg--;
                }
                if (along > 0) {
                    along -= 32768;
                    seg++;
                }
            }
            int sector = seg % GameData.trackLength;
            // Adding trackLength before the second modulo wraps negative indices: seg -1 on a
            // 100-segment track becomes 99.
            sector = (sector + GameData.trackLength) % GameData.trackLength;
            int side;
            if (mirrored) {
                // Mirroring flips the lateral position to the other side of the track, and the
                // track half-width offset flips with it.
                side = -(vertex[0] * scale + lateralOffset) - (GameData.trackWidths[sector] << 10 >> 1);
            }
            else {
                // The width term shifts every vertex by half the sector's width, times 1024, from
                // the track point.
                side = vertex[0] * scale + lateralOffset + (GameData.trackWidths[sector] << 10 >> 1);
            }
            int x = GameData.trackPoints[sector][0];
            int y = GameData.trackPoints[sector][1];
            int z = (GameData.trackHeights[sector] << 10) + lift;
            short angle = GameData.headings[sector];
            // The lateral push goes along heading minus or plus 90 and the forward remainder along
            // the heading or heading + 180; each product is shifted right by 10 back to world
            // units.
            if (side < 0) {
                x += -side * FixedMath.sin(angle - 90) >> 10;
                y += side * FixedMath.cos(angle - 90) >> 10;
            }
            else if (side > 0) {
                x += side * FixedMath.sin(angle + 90) >> 10;
                y += -side * FixedMath.cos(angle + 90) >> 10;
            }
            if (along > 0) {
                x += along * FixedMath.sin(angle) >> 10;
                y += -along * FixedMath.cos(angle) >> 10;
            }
            else if (along < 0) {
                x += -along * FixedMath.sin(angle + 180) >> 10;
                y += along * FixedMath.cos(angle + 180) >> 10;
            }
            int cos = FixedMath.cos(GameData.cameraAngle);
            int sin = FixedMath.sin(GameData.cameraAngle);
            // dy and dz are camera minus point, so screen y grows as a point falls below camera
            // height.
            int dx = x - GameData.cameraX;
            int dy = GameData.cameraY - y;
            int dz = GameData.cameraHeight - z;
            int viewX = dx * cos - dy * sin >> 10;
            int depth;
            // Depth is clamped to at least 1024 so points beside or behind the camera never divide
            // by zero or flip sign.
            if ((depth = dx * sin + dy * cos >> 10) < 1024) {
                depth = 1024;
            }
            // Perspective divide with factors 200 and 240 around (120, 200); viewX 2048 at depth
            // 4096 gives 2048 * 200 / 4096 = 100, so x = 220 plus viewOffsetX.
            int screenX = viewX * 200 / depth + 120 + GameData.viewOffsetX;
            int screenY = dz * 240 / depth + 200 + GameData.viewOffsetY;
            points[v] = new int[]{screenX, screenY};
        }
        int[] colors = new int[shapeColours[type].length];
        for (int c = 0; c < colors.length; c++) {
            // shadeFor gets the segments ahead of scanIndex, wrapped: scanIndex 98 and segment 3
            // on 100 segments give 5.
            colors[c] = GameData.shadeFor(shapeColours[type][c], segment - GameData.scanIndex < 0 ?
                    segment - GameData.scanIndex + GameData.trackLength : segment - GameData.scanIndex, 25);
        }
        int count = primitives.length;
        // Primitives paint in list order with no depth sort, so later entries cover earlier ones.
        for (int p = 0; p < count; p++) {
            int kind;
            if ((kind = primitives[p][0]) == 0) {
                int[] p1 = points[primitives[p][2]];
                int[] p2 = points[primitives[p][3]];
                int[] p3 = points[primitives[p][4]];
                int[] p4 = points[primitives[p][5]];
                int color = colors[primitives[p][1]];
                graphics.setColor(color);
                // The quad fills as two triangles sharing the p1 to p3 diagonal.
                fillTriangle(graphics, color, p1, p2, p3);
                fillTriangle(graphics, color, p3, p4, p1);
            }
            else if (kind == 2) {
                int[] p1 = points[primitives[p][2]];
                int[] p2 = points[primitives[p][3]];
                int[] p3 = points[primitives[p][4]];
                int[] p4 = points[primitives[p][5]];
                int color = colors[primitives[p][1]];
                graphics.setColor(color);
                FixedMath.drawLine(graphics, p1[0], p1[1], p2[0], p2[1]);
                FixedMath.drawLine(graphics, p2[0], p2[1], p3[0], p3[1]);
                FixedMath.drawLine(graphics, p3[0], p3[1], p4[0], p4[1]);
                FixedMath.drawLine(graphics, p4[0], p4[1], p1[0], p1[1]);
            }
            else if (kind == 1) {
                int[] p1 = points[primitives[p][2]];
                int[] p2 = points[primitives[p][3]];
                int[] p3 = points[primitives[p][4]];
                fillTriangle(graphics, colors[primitives[p][1]], p1, p2, p3);
            }
            else if (kind == 3) {
                int[] p1 = points[primitives[p][2]];
                int[] p2 = points[primitives[p][3]];
                int[] p3 = points[primitives[p][4]];
                int color = colors[primitives[p][1]];
                graphics.setColor(color);
                FixedMath.drawLine(graphics, p1[0], p1[1], p2[0], p2[1]);
                FixedMath.drawLine(graphics, p2[0], p2[1], p3[0], p3[1]);
                FixedMath.drawLine(graphics, p3[0], p3[1], p1[0], p1[1]);
            }
            else if (kind == 4) {
                int[] p1 = points[primitives[p][2]];
                int[] p2 = points[primitives[p][3]];
                int color = colors[primitives[p][1]];
                graphics.setColor(color);
                FixedMath.drawLine(graphics, p1[0], p1[1], p2[0], p2[1]);
            }
        }
    }

    /**
     * For each loaded type the largest forward coordinate is scaled, shifted by 10, divided by 32
     * and rounded up: 40 at scale 1024 gives 40 / 32 = 1 remainder 8, so 2 segments.
     */
    private static void computeSpanCounts() {
        int[] extents = new int[shapeVertices.length];
        for (int i = 0; i < shapeVertices.length; i++) {
            if (shapeVertices[i] != null) {
                int maxAlong = Integer.MIN_VALUE;
                for (int j = 0; j < shapeVertices[i].length; j++) {
                    if (shapeVertices[i][j][1] > maxAlong) {
                        maxAlong = shapeVertices[i][j][1];
                    }
                }
                extents[i] = maxAlong * typeScales[i] >> 10;
                spanCounts[i] = extents[i] / 32;
                if (extents[i] % 32 != 0) {
                    spanCounts[i]++;
                }
            }
        }
    }

    private static void fillTriangle(Graphics g, int c, int[] xy1, int[] xy2, int[] xy3) {
        g.setColor(c);
        FixedMath.fillTriangle(g, xy1[0], xy1[1], xy2[0], xy2[1], xy3[0], xy3[1]);
    }
}
