/*
 * The race scene: track, cars, camera and HUD. Game.menu holds the one instance; Game.state 7
 * calls updateState and paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData
{
    public static int[] pixels = new int[76800];
    public static int gameMode;
    public static int eventType;
    public static int menuChoice;
    public static int screenState;
    public static int levelId;
    public static int endTime;
    public static int bonusCount2;
    public static int stageIndex;
    public static int difficulty;
    public static int currentRow;
    public static short[][] pitStops;
    public static int[] levelBestTimes = new int[6];
    public static Image[] backgroundImages;
    public static Image[] frameImages;
    public static String titleText;
    public static String bodyText;

    public void updateState(int deltaMs)
    {
    }

    public void paint(Graphics graphics)
    {
    }

    public void clearMenu()
    {
    }
}
