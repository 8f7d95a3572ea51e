/*
 * Global debug flags, plus an optional frame-rate readout drawn as outlined white text when
 * showFps is on.
 */
import javax.microedition.lcdui.Graphics;

public final class DebugOverlay
{

    public static boolean traceEnabled = false;
    public static boolean soundEnabled = false;
    public static boolean showFps = false;
    public static long frameTimeMs = 1L;

    public static void drawFps(Graphics g)
    {
        if(showFps && frameTimeMs != 0L)
        {
            // Integer division: a 40 ms frame gives 1000 / 40 = 25.
            int fps = (int)(1000L / frameTimeMs);
            Game.drawOutlinedText(g, (new StringBuffer()).append("fps=").append(fps).toString(), 0xffffff);
        }
    }

}
