/**
 * Constant lookup tables held as interface fields and grouped into sets whose members line up by
 * position. The four route tables are gathered in routeSets. The point tables go in timingSets and
 * their two-column companions in delaySets. The zone, reward and checkpoint tables have their own
 * sets, and the route maps sit in routeMapSets. Interface fields are implicitly public, static and
 * final, but final fixes only the array references, so an element written through one reader is
 * seen by all others.
 */
public interface GameTables2
{

    /**
     * stepSizes and offsetSteps each hold four values, the same count as each four-member set
     * here.
     */
    public static final byte stepSizes[] =
    {
        4, 6, 8, 12
    };
    public static final byte offsetSteps[] =
    {
        0, 3, 5, 8
    };
    /**
     * Each row lists zero, one or two values, and the final row is empty; 4 rows here with entries
     * from 2 to 4.
     */
    public static final byte shortRoutes[][] =
    {
        {
            2
        }, {
            3
        }, {
            4
        }, 
        {

        }
    };
    /**
     * Six rows with entries from 2 to 6; the last two rows are empty.
     */
    public static final byte mediumRoutes[][] =
    {
        {
            2
        }, {
            3, 4
        }, {
            5
        }, {
            5, 6
        }, 
        {

        }, 
        {

        }
    };
    /**
     * Eight rows with entries from 2 to 8, with 7 listed in two rows.
     */
    public static final byte longRoutes[][] =
    {
        {
            2
        }, {
            3, 4
        }, {
            5
        }, {
            6
        }, {
            7
        }, {
            7
        }, {
            8
        }, 
        {

        }
    };
    /**
     * Twelve rows, four of them empty and three listing two values, with entries from 2 to 12.
     */
    public static final byte branchRoutes[][] =
    {
        {
            2
        }, {
            3
        }, {
            4, 6
        }, {
            5
        }, 
        {

        }, {
            7
        }, {
            8, 9
        }, 
        {

        }, {
            10, 11
        }, 
        {

        }, {
            12
        }, 
        {

        }
    };
    /**
     * Row counts grow 4, 6, 8, 12 across the set, and the route map at the same position in
     * routeMapSets holds each number from 1 to that count once, with 0 in any other cell.
     */
    public static final byte routeSets[][][] =
    {
        shortRoutes, mediumRoutes, longRoutes, branchRoutes
    };
    /**
     * Each point table has four values per row and matches, row for row, the two-value table at
     * the same position in delaySets: 4 rows for spawn, 6 for station, 8 for train, 12 for signal.
     */
    public static final short spawnPoints[][] =
    {
        {
            0, 0, 3, 300
        }, {
            1, 0, 3, 300
        }, {
            0, 1, 2, 400
        }, {
            1, 1, 2, 400
        }
    };
    public static final short spawnTimes[][] =
    {
        {
            0, 0
        }, {
            0, 0
        }, {
            1, 35
        }, {
            1, 35
        }
    };
    public static final short stationPoints[][] =
    {
        {
            0, 2, 2, 500
        }, {
            2, 0, 3, 400
        }, {
            2, 1, 2, 500
        }, {
            1, 2, 2, 500
        }, {
            0, 3, 3, 600
        }, {
            2, 2, 2, 500
        }
    };
    public static final short stationDelays[][] =
    {
        {
            2, 50
        }, {
            0, 0
        }, {
            1, 35
        }, {
            2, 50
        }, {
            3, 5
        }, {
            2, 50
        }
    };
    public static final short trainTimings[][] =
    {
        {
            3, 0, 3, 600
        }, {
            1, 3, 3, 600
        }, {
            0, 4, 3, 1000
        }, {
            2, 3, 3, 800
        }, {
            3, 1, 3, 500
        }, {
            4, 0, 3, 600
        }, {
            3, 2, 2, 1000
        }, {
            4, 2, 2, 1000
        }
    };
    public static final short trainDelays[][] =
    {
        {
            0, 0
        }, {
            3, 5
        }, {
            4, 5
        }, {
            3, 5
        }, {
            1, 35
        }, {
            0, 0
        }, {
            2, 60
        }, {
            2, 60
        }
    };
    public static final short signalTimings[][] =
    {
        {
            5, 0, 3, 600
        }, {
            4, 1, 3, 800
        }, {
            5, 1, 3, 800
        }, {
            3, 3, 3, 800
        }, {
            1, 4, 3, 1000
        }, {
            4, 4, 3, 1000
        }, {
            5, 2, 2, 1000
        }, {
            2, 4, 3, 1000
        }, {
            4, 3, 3, 800
        }, {
            3, 4, 3, 1000
        }, {
            5, 3, 3, 800
        }, {
            5, 4, 3, 1000
        }
    };
    public static final short signalDelays[][] =
    {
        {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            3, 5
        }, {
            4, 5
        }, {
            4, 7
        }, {
            2, 60
        }, {
            4, 5
        }, {
            3, 5
        }, {
            4, 7
        }, {
            3, 5
        }, {
            4, 7
        }
    };
    public static final short timingSets[][][] =
    {
        spawnPoints, stationPoints, trainTimings, signalTimings
    };
    public static final short delaySets[][][] =
    {
        spawnTimes, stationDelays, trainDelays, signalDelays
    };
    public static final String codeStrings[] =
    {
        "84724", "83122", "75482", "58452"
    };
    /**
     * The four zone tables differ only in their first row, whose single value equals the table's
     * own index in zoneSets; the other two rows are identical.
     */
    public static final short zone0[][] =
    {
        {
            0
        }, {
            5, 10, 15
        }, {
            100, 200, 300
        }
    };
    public static final short zone1[][] =
    {
        {
            1
        }, {
            5, 10, 15
        }, {
            100, 200, 300
        }
    };
    public static final short zone2[][] =
    {
        {
            2
        }, {
            5, 10, 15
        }, {
            100, 200, 300
        }
    };
    public static final short zone3[][] =
    {
        {
            3
        }, {
            5, 10, 15
        }, {
            100, 200, 300
        }
    };
    public static final short zoneSets[][][] =
    {
        zone0, zone1, zone2, zone3
    };
    /**
     * Adding a row's second value to its first gives the next row's first value, e.g. 2375 + 1687
     * = 4062, and each second value is the previous one times 3 / 2 with the fraction dropped,
     * e.g. 1125 * 3 / 2 = 1687. The last row holds 37424 twice.
     */
    public static final int levelScores[][] =
    {
        {
            0, 500
        }, {
            500, 750
        }, {
            1250, 1125
        }, {
            2375, 1687
        }, {
            4062, 2530
        }, {
            6592, 3795
        }, {
            10387, 5692
        }, {
            16079, 8538
        }, {
            24617, 12807
        }, {
            37424, 37424
        }
    };
    /**
     * Six rows of six; in each row the first three values are equal and so are the last three, and
     * the last two rows are identical.
     */
    public static final short upgradeCosts[][] =
    {
        {
            300, 300, 300, 600, 600, 600
        }, {
            200, 200, 200, 300, 300, 300
        }, {
            150, 150, 150, 200, 200, 200
        }, {
            100, 100, 100, 150, 150, 150
        }, {
            50, 50, 50, 100, 100, 100
        }, {
            50, 50, 50, 100, 100, 100
        }
    };
    /**
     * Six values, the same count as upgradeCosts has rows and columns, in three equal pairs.
     */
    public static final short upgradeBase[] =
    {
        400, 400, 500, 500, 800, 800
    };
    /**
     * Four rows in each reward table, both columns falling from top to bottom; rewardTable1 is
     * never smaller in any cell.
     */
    public static final short rewardTable0[][] =
    {
        {
            45, 500
        }, {
            40, 400
        }, {
            30, 250
        }, {
            20, 50
        }
    };
    public static final short rewardTable1[][] =
    {
        {
            50, 1000
        }, {
            40, 800
        }, {
            30, 500
        }, {
            20, 100
        }
    };
    public static final short rewardSets[][][] =
    {
        rewardTable0, rewardTable1
    };
    /**
     * Each checkpoint table opens with a first value of 0 and closes with 11, with rising values
     * between; tables 0 to 2 have four rows, 3 to 5 have five.
     */
    public static final short checkpoints0[][] =
    {
        {
            0, 42
        }, {
            211, 34
        }, {
            460, 27
        }, {
            11, 26
        }
    };
    public static final short checkpoints1[][] =
    {
        {
            0, 52
        }, {
            275, 33
        }, {
            470, 32
        }, {
            11, 33
        }
    };
    public static final short checkpoints2[][] =
    {
        {
            0, 50
        }, {
            271, 28
        }, {
            481, 28
        }, {
            11, 30
        }
    };
    public static final short checkpoints3[][] =
    {
        {
            0, 45
        }, {
            161, 33
        }, {
            360, 32
        }, {
            510, 32
        }, {
            11, 31
        }
    };
    public static final short checkpoints4[][] =
    {
        {
            0, 45
        }, {
            195, 36
        }, {
            435, 36
        }, {
            672, 36
        }, {
            11, 31
        }
    };
    public static final short checkpoints5[][] =
    {
        {
            0, 50
        }, {
            221, 36
        }, {
            410, 36
        }, {
            661, 36
        }, {
            11, 35
        }
    };
    public static final short checkpointSets[][][] =
    {
        checkpoints0, checkpoints1, checkpoints2, checkpoints3, checkpoints4, checkpoints5
    };
    /**
     * limitsA steps up after its second row; limitsB keeps 1000 in its first column while the
     * second steps from 100 to 200 after the third row.
     */
    public static final short limitsA[][] =
    {
        {
            600, 200
        }, {
            600, 200
        }, {
            800, 300
        }, {
            800, 300
        }, {
            800, 300
        }, {
            800, 300
        }
    };
    public static final short limitsB[][] =
    {
        {
            1000, 100
        }, {
            1000, 100
        }, {
            1000, 100
        }, {
            1000, 200
        }, {
            1000, 200
        }, {
            1000, 200
        }
    };
    public static final byte routeMapA[][] =
    {
        {
            1, 2, 0
        }, {
            0, 3, 4
        }
    };
    public static final byte routeMapB[][] =
    {
        {
            0, 3, 5, 0
        }, {
            1, 2, 4, 6
        }
    };
    public static final byte routeMapC[][] =
    {
        {
            0, 3, 5, 0
        }, {
            1, 2, 7, 8
        }, {
            0, 4, 6, 0
        }
    };
    public static final byte routeMapD[][] =
    {
        {
            10, 9, 7, 8
        }, {
            12, 11, 6, 1
        }, {
            5, 4, 3, 2
        }
    };
    public static final byte routeMapSets[][][] =
    {
        routeMapA, routeMapB, routeMapC, routeMapD
    };
}
