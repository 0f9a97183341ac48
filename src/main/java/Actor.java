/**
 * Base class for functional objects in the game
 */
public class Actor {

    /**
     * One entry per slot given to the constructor; totalStrokes adds them into a byte, so totals
     * above 127 wrap negative.
     */
    public byte[] strokes;

    public boolean finished;

    public byte kind;

    public Vec2 origin = new Vec2(0, 0);
    public Vec2 position = new Vec2(0, 0);
    public int aimAngle = 0;
    public Vec2 cell = new Vec2(0, 0);
    public int restHeight = 0;
    public int height = 0;
    public int zOrder = 0;
    public int depth = 0;
    public boolean hidden = true;

    public Actor(byte count) {
        strokes = new byte[count];
        for (byte i = 0; i < count; i++) {
            strokes[i] = 0;
        }
    }

    public void clear() {
    	for (byte i = 0; i < strokes.length; i++) {
            strokes[i] = 0;
    	}
    }

    public final byte totalStrokes() {
    	byte total = 0;
    	for (byte i = 0; i < strokes.length; i++) {
    		total += strokes[i];
    	}
        return total;
    }

    /** Determine which cell we are in */
    public void updateCell() {
        // Shifts each axis by 2294 before dividing by 13107, so x = 10813 gives tempX 13107 and
        // cell.x 1; depth and zOrder both sum the two axes, one in raw units and one in cells.
        int tempX = position.x + 2294;
        int tempY = position.y + 2294;
        cell.x = (tempX / 13107);
        cell.y = (tempY / 13107);
        depth = tempX + tempY;
        zOrder = cell.x + cell.y;
    }
}
