/**
 * Static game data tables.
 */
public interface LevelTables {

    /**
     * Interface fields are implicitly public static final, but only the reference is final, so the
     * elements of this four-entry array and of every table below can still be changed by any code
     * that reads them.
     */
    short[] baseValues = new short[]{450, 1500, 1500, 600};

    // ── Lookup arrays for table 0 ─────────────────────────────────────────────
    short[] table0Points = new short[]{80, 117, 171, 245, 261};
    /**
     * Pairs index by index with table0Points, five entries each; both arrays also sit in table0 as
     * rows 3 and 4, so they are the same objects and a write through either name shows in the
     * other.
     */
    short[] table0Values = new short[]{4397, 2798, 5832, 19214, 23000};

    // ── Table 0 (10 rows; rows 3 and 4 are the lookup arrays above) ───────────
    short[][] table0 = new short[][]{
        { 385}, { 100}, { 260}, table0Points, table0Values,
        {  22}, {  29}, {1000}, { 400}, {   0}
    };

    // ── Lookup arrays for table 1 ─────────────────────────────────────────────
    short[] table1Points = new short[]{96, 134, 175, 218, 264, 281};
    /**
     * Six entries, matching the six in table1Points, whose values rise from 96 to 281 while these
     * do not rise in order.
     */
    short[] table1Values = new short[]{4160, 2820, 4014, 6093, 11541, 14000};

    // ── Table 1 ───────────────────────────────────────────────────────────────
    short[][] table1 = new short[][]{
        { 525}, { 100}, { 280}, table1Points, table1Values,
        {  30}, {  30}, {1560}, { 560}, {  12}
    };

    // ── Lookup arrays for table 2 ─────────────────────────────────────────────
    short[] table2Points = new short[]{72, 118, 166, 215, 261, 301};
    /**
     * Same shape as table 1: six points rising from 72 to 301, with six values paired to them.
     */
    short[] table2Values = new short[]{3839, 3086, 4549, 6460, 9764, 13000};

    // ── Table 2 ───────────────────────────────────────────────────────────────
    short[][] table2 = new short[][]{
        { 525}, { 100}, { 300}, table2Points, table2Values,
        {  30}, {  30}, {1560}, { 420}, {  15}
    };

    // ── Lookup arrays for table 3 ─────────────────────────────────────────────
    short[] table3Points = new short[]{97, 138, 187, 241, 300, 361};
    /**
     * The last value here, 20034, is the largest in any values array and still fits a short, whose
     * top is 32767.
     */
    short[] table3Values = new short[]{3008, 1752, 2715, 4549, 7200, 20034};

    // ── Table 3 ───────────────────────────────────────────────────────────────
    short[][] table3 = new short[][]{
        { 525}, { 100}, { 360}, table3Points, table3Values,
        {  30}, {  30}, {1560}, {1000}, {  35}
    };

    // ── Lookup arrays for table 4 ─────────────────────────────────────────────
    short[] table4Points = new short[]{116, 145, 184, 229, 276, 316};
    /**
     * Six values for the six entries of table4Points, the same sharing with rows 3 and 4 as in
     * table 0.
     */
    short[] table4Values = new short[]{4358, 1172, 2000, 3000, 5000, 8000};

    // ── Table 4 ───────────────────────────────────────────────────────────────
    short[][] table4 = new short[][]{
        { 600}, { 100}, { 315}, table4Points, table4Values,
        {  35}, {  30}, {1560}, { 580}, {  25}
    };

    // ── Lookup arrays for table 5 ─────────────────────────────────────────────
    short[] table5Points = new short[]{148, 192, 240, 285, 325, 371};
    /**
     * Paired with table5Points; every points array in this file rises strictly, and table 5 ends
     * highest, at 371.
     */
    short[] table5Values = new short[]{3871, 1172, 2125, 4907, 9713, 13719};

    // ── Table 5 ───────────────────────────────────────────────────────────────
    short[][] table5 = new short[][]{
        { 525}, { 100}, { 370}, table5Points, table5Values,
        {  30}, {  30}, {1560}, { 600}, {  30}
    };

    // ── All carSpecs (6 entries) ────────────────────────────────────────────────
    short[][][] carSpecs = new short[][][]{
        table0,
        table1,
        table2,
        table3,
        table4,
        table5,
    };

    // ── Ranges — 3 values each ────────────────────────────────────────────────
    int[] ranges0  = { 15000, 20000, 25000};
    /**
     * Like ranges0, each rangesN row holds three rising values; this one has the widest spread,
     * from 20000 to 150000.
     */
    int[] ranges1  = { 20000, 100000, 150000};
    int[] ranges2  = { 30000, 80000, 120000};
    int[] ranges3  = { 10000, 30000, 50000};
    int[] ranges4  = { 15000, 35000, 55000};
    int[] ranges5  = { 10000, 30000, 50000};
    /**
     * The smallest top value of the seven rows, 30000.
     */
    int[] ranges6  = { 10000, 20000, 30000};

    /**
     * Seven rows, ranges0 to ranges6 in order, matching the seven entries of pairSets and the
     * three sets each pairSetsN holds.
     */
    int[][] partPrices = new int[][]{
        ranges0, ranges1, ranges2,
        ranges3, ranges4, ranges5, ranges6
    };

    // ── Pair sets (3-D): [3 sets][n pairs][2 shorts]
    short[][][] pairSets0 = new short[][][]{
        { {2,  90} },
        { {2,  90}, {0, 104} },
        { {2,  90}, {0, 102}, {1, 104} }
    };

    /**
     * Across all seven groups the first short of a pair is 0 to 3, and only this group uses 3; its
     * second value grows 100, 300, 600 while the 2 pair stays at 100.
     */
    short[][][] pairSets1 = new short[][][]{
        { {2, 100}, {3, 100} },
        { {2, 100}, {3, 300} },
        { {2, 100}, {3, 600} }
    };

    /**
     * Sets need not grow in length: the third set has three pairs like the second, and its 2 pair
     * drops to 90.
     */
    short[][][] pairSets2 = new short[][][]{
        { {0, 102}, {1, 104} },
        { {0, 104}, {1, 106}, {2, 107} },
        { {0, 104}, {1, 110}, {2,  90} }
    };

    /**
     * Set lengths here are one, two and two pairs.
     */
    short[][][] pairSets3 = new short[][][]{
        { {1, 103} },
        { {0, 104}, {1, 104} },
        { {1, 105}, {2, 107} }
    };

    /**
     * The middle set has three pairs while the first and last have one each, so code walking a set
     * must use its own length.
     */
    short[][][] pairSets4 = new short[][][]{
        { {0, 106} },
        { {0,  94}, {1, 104}, {2,  90} },
        { {0, 108} }
    };

    /**
     * Each set has two pairs; the first short of the first pair is 0 in the first two sets and 1
     * in the third.
     */
    short[][][] pairSets5 = new short[][][]{
        { {0,  96}, {1, 104} },
        { {0,  97}, {2,  90} },
        { {1, 106}, {2,  97} }
    };

    /**
     * Each set starts with a 0 pair whose second value rises 106, 108, 110.
     */
    short[][][] pairSets6 = new short[][][]{
        { {0, 106}, {1, 104} },
        { {0, 108}, {1, 104} },
        { {0, 110}, {2,  90} }
    };

    // All pair sets (7 entries)
    short[][][][] pairSets = new short[][][][]{
        pairSets0, pairSets1, pairSets2, pairSets3,
        pairSets4, pairSets5, pairSets6
    };
}
