/*
 * Hands itself to GameEngine and builds the game canvas. On each start it shows the remembered
 * screen and resumes the engine only when that screen is the game canvas, and pausing goes
 * straight to GameEngine.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    private static GameCanvas gameScreen;
    private static Displayable currentDisplayable;

    public GameMIDlet()
    {
        GameEngine.midlet = this;
        currentDisplayable = gameScreen = GameEngine.initCanvas();
    }

    public void destroyApp(boolean releaseResources) { }

    public void pauseApp()
    {
        GameEngine.pause();
    }

    public void startApp()
    {
        Displayable pendingDisplay;
        if ((pendingDisplay = currentDisplayable) != null)
        {
            currentDisplayable = pendingDisplay;
            if (GameEngine.display.getCurrent() != pendingDisplay)
            {
                GameEngine.display.setCurrent(pendingDisplay);
            }
        }
        // The engine stays paused while any other screen is current.
        if (currentDisplayable == gameScreen)
        {
            GameEngine.resume();
        }
    }
}
