/*
 * Tracks key input as bit masks: setKey turns a key code into one bit, which a press sets in the
 * held and tapped masks and a release clears from held and sets in released. The query methods
 * test the held, latched and released-latched masks and need every bit of the given mask, so a
 * zero mask always passes.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState
{
    public static int keysLatched;
    public static int keysTapped;
    public static int keysHeld;
    public static int keysReleasedLatched;
    public static int keysReleased;

    public static boolean isHeld(int keyMask)
    {
        if ((keysHeld & keyMask) == keyMask)
        {
            return true;
        }
        return false;
    }

    public static boolean isReleased(int keyMask)
    {
        if ((keysReleasedLatched & keyMask) == keyMask)
        {
            return true;
        }
        return false;
    }

    public static boolean isLatched(int keyMask)
    {
        if ((keysLatched & keyMask) == keyMask)
        {
            return true;
        }
        return false;
    }

    public static void setKey(int keyCode, boolean pressed)
    {
        // Unmapped keys give mask 0, so the updates below then change nothing.
        int keyMask = keyCodeToMask(keyCode);
        if (pressed)
        {
            keysHeld |= keyMask;
            keysTapped |= keyMask;
        }
        else
        {
            keysHeld &= ~keyMask;
            keysReleased |= keyMask;
        }
    }

    private static int keyCodeToMask(int keyCode)
    {
        if (keyCode == -6) return 2;
        if (keyCode == -7) return 4;

        switch (keyCode)
        {
            // Raw codes 1, 2, 5 and 6 equal Canvas.UP, LEFT, RIGHT and DOWN, so they get the same
            // bits as the matching game actions below.
            case 1:
                return 8;
            case 2:
                return 64;
            case 5:
                return 128;
            case 6:
                return 16;
            case Canvas.KEY_POUND:
                return 0x100000;
            case Canvas.KEY_STAR:
                return 0x200000;
            // Digits 0 to 9 take consecutive bits, from 1024 up to 524288.
            case Canvas.KEY_NUM0:
                return 1024;
            case Canvas.KEY_NUM1:
                return 2048;
            case Canvas.KEY_NUM2:
                return 4096;
            case Canvas.KEY_NUM3:
                return 8192;
            case Canvas.KEY_NUM4:
                return 16384;
            case Canvas.KEY_NUM5:
                return 32768;
            case Canvas.KEY_NUM6:
                return 65536;
            case Canvas.KEY_NUM7:
                return 131072;
            case Canvas.KEY_NUM8:
                return 262144;
            case Canvas.KEY_NUM9:
                return 524288;
            default:
                break;
        }

        // Codes not matched above go through the canvas's game-action mapping; if getGameAction
        // throws, the action stays 0 and the key is ignored.
        int gameAction = 0;
        try
        {
            gameAction = GameEngine.canvas.getGameAction(keyCode);
        }
        catch (Exception ignored)
        {
        }

        switch (gameAction)
        {
            case Canvas.UP:
                return 8;
            case Canvas.DOWN:
                return 16;
            case Canvas.RIGHT:
                return 128;
            case Canvas.LEFT:
                return 64;
            case Canvas.FIRE:
                return 32;
            default:
                return 0;
        }
    }
}
