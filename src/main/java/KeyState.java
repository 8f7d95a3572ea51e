import javax.microedition.lcdui.Canvas;

public final class KeyState
{
    public static int keysLatched;
    public static int keysTapped;
    public static int keysHeld;
    public static int keysAction;
    public static int keysReleased;

    /**
     * True only when every bit of the mask is held. A mask of 0 always returns true, and
     * keyCodeToMask yields 0 for unmapped keys.
     */
    public static boolean isHeld(int keyMask)
    {
        if ((keysHeld & keyMask) == keyMask)
        {
            return true;
        }
        return false;
    }

    public static boolean isAction(int actionMask)
    {
        if ((keysAction & actionMask) == actionMask)
        {
            return true;
        }
        return false;
    }

    public static boolean isLatched(int actionMask)
    {
        if ((keysLatched & actionMask) == actionMask)
        {
            return true;
        }
        return false;
    }

    public static void setKey(int keyCode, boolean pressed)
    {
        int actionMask = keyCodeToMask(keyCode);
        if (pressed)
        {
            keysHeld |= actionMask;
            // ORed in, so several presses before the bits are read are all kept.
            keysTapped |= actionMask;
        }
        else
        {
            keysHeld &= ~actionMask;
            keysReleased |= actionMask;
        }
    }

    private static int keyCodeToMask(int keyCode)
    {
        if (keyCode == -6) return 2;
        if (keyCode == -7) return 4;

        // 35 and 42 are Canvas KEY_POUND and KEY_STAR. Codes 48 to 57 are the digits 0 to 9, each
        // mapped to 1024 shifted left by the digit: 53 gives 1024 << 5 = 32768.
        switch (keyCode)
        {
            case 1:
                return 8;
            case 2:
                return 64;
            case 5:
                return 128;
            case 6:
                return 16;
            case 35:
                return 0x100000;
            case 42:
                return 0x200000;
            case 48:
                return 1024;
            case 49:
                return 2048;
            case 50:
                return 4096;
            case 51:
                return 8192;
            case 52:
                return 16384;
            case 53:
                return 32768;
            case 54:
                return 65536;
            case 55:
                return 131072;
            case 56:
                return 262144;
            case 57:
                return 524288;
            default:
                break;
        }

        int gameAction = 0;
        // getGameAction throws IllegalArgumentException for an invalid key code; the action then
        // stays 0 and the mask is 0.
        try
        {
            gameAction = ((Canvas) GameEngine.canvas).getGameAction(keyCode);
        }
        catch (Exception ignored)
        {
        }

        switch (gameAction)
        {
            case 1:
                return 8;
            case 6:
                return 16;
            case 5:
                return 128;
            case 2:
                return 64;
            case 8:
                return 32;
            default:
                return 0;
        }
    }
}
