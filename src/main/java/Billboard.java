/*
 * Places a billboard at a fixed track point and projects it from camera-relative coordinates to a
 * screen x, a screen y and a depth. Each frame it also queues the billboard in a draw slot set by
 * how far ahead of the scan sector it lies. It is drawn as a scaled sprite whose frame advances
 * once per draw. updateHeading must run first to set the home point and switch the billboard on,
 * and drawSelf uses the screenX, screenY and viewDepth left by updateFrame.
 */
import javax.microedition.lcdui.Graphics;

public final class Billboard extends Vehicle
{
    private int homeLateral;
    private int homeAlong;
    int frameIndex;
    int animIndex;
    byte state;

    /**
     * The target point becomes the home position that updateFrame lays the object out at.
     */
    public final void updateHeading(int sector, int lateral, int along)
    {
        super.updateHeading(sector, lateral, along);
        this.bodyWidth = 20480;
        this.homeLateral = lateral;
        this.homeAlong = along;
        this.active = true;
        this.visible = true;
    }

    public final void updateFrame(int deltaMs)
    {
        int inset;
        int dy;
        if (!this.active)
        {
            // An inactive billboard with state 1 switches back on once the scan sector has passed
            // its sector, but it is not laid out until the next call.
            if (this.state == 1 && this.sectorIndex < GameData.scanIndex)
            {
                this.active = true;
                this.visible = true;
            }
            return;
        }

        Billboard obj = this;
        // Only billboards within 25 sectors ahead of scanIndex are processed, and the first test
        // covers wraparound: with trackLength 100, scanIndex 90 and sector 5, 99 - 90 + 5 = 14, so
        // the billboard stays.
        inset = (GameData.trackLength - 1) - GameData.scanIndex + this.sectorIndex;
        if (inset >= 25 && (obj.sectorIndex >= GameData.scanIndex + 25 || obj.sectorIndex < GameData.scanIndex))
        {
            return;
        }

        obj.layoutAt(obj.sectorIndex, obj.homeLateral, obj.homeAlong);

        inset = obj.posX - GameData.cameraX;
        dy = GameData.cameraY - obj.posY;

        // Depth is the offset projected onto the view direction, and the shift by 10 rescales the
        // sin and cos products.
        int depth = (inset * FixedMath.sin(GameData.cameraAngle) + dy * FixedMath.cos(GameData.cameraAngle)) >> 10;
        obj.viewDepth = depth;
        // The clamp keeps the divisions below away from zero or negative depth, and drawSelf skips
        // any billboard left at this clamp.
        if (depth < 1024)
        {
            depth = 1024;
            obj.viewDepth = 1024;
        }

        obj.screenX = (inset * FixedMath.cos(GameData.cameraAngle) - dy * FixedMath.sin(GameData.cameraAngle)) >> 10;
        int vertical = (240 * (GameData.cameraHeight - obj.elevation)) / depth;
        // From here on, screenX and screenY hold the projected screen x and y.
        obj.screenX = ((obj.screenX * 200) / depth) + 120 + GameData.viewOffsetX;
        obj.screenY = (vertical + 200) + GameData.viewOffsetY;

        // The slot is the sector distance ahead, wrapped by trackLength - 1 and less one, and
        // never below 0.
        int insertIndex = obj.sectorIndex - GameData.scanIndex;
        if (insertIndex < 0)
        {
            insertIndex += GameData.trackLength - 1;
        }
        inset = --insertIndex;
        if (inset < 0)
        {
            inset = 0;
        }
        GameData.addToDrawSlot(obj, inset);
    }

    public final void drawSelf(Graphics g)
    {
        int ahead;
        if (!this.active)
        {
            return;
        }

        ahead = GameData.trackLength - 1 - GameData.scanIndex + this.sectorIndex;
        // This is the same 25-sector window as updateFrame, and it also rejects depth at or under
        // the 1024 near clamp.
        if (ahead >= 25 && (this.sectorIndex >= GameData.scanIndex + 25 || this.sectorIndex < GameData.scanIndex) || this.viewDepth <= 1024)
        {
            return;
        }

        SpriteRenderer.blitScaledPixels(GameData.billboardPixels, GameData.billboardWidth, GameData.billboardRegions[GameData.billboardSeq[this.animIndex][this.frameIndex]], GameData.billboardY, this.screenX, this.screenY, 0, false, this.viewDepth, 99840, 0xFF);

        this.frameIndex++;
        // At the end of a sequence the frame restarts; animations below index 5 play once and
        // switch the billboard off, while the others loop.
        if (this.frameIndex >= GameData.billboardSeq[this.animIndex].length)
        {
            this.frameIndex = 0;
            if (this.animIndex < 5)
            {
                this.active = false;
            }
        }
    }
}
