/**
 * Base class for functional objects in the game
 */
public class Actor {

    public byte[] flags;

    public boolean active;

    public byte kind;

    public Vec2 origin = new Vec2(0, 0);
    public Vec2 position = new Vec2(0, 0);
    public int weight = 0;
    public Vec2 cell = new Vec2(0, 0);
    public int index = 0;
    public int height = 0;
    public int zOrder = 0;
    public int health = 0;
    public boolean hidden = true;

    public Actor(byte count) {
        flags = new byte[count];
        for (byte i = 0; i < count; i++) {
            flags[i] = 0;
        }
    }

    public void clear() {
    	for (byte i = 0; i < flags.length; i++) {
            flags[i] = 0;
    	}
    }

    /**
     * The sum is a byte, so totals over 127 wrap round.
     */
    public final byte sumFlags() {
    	byte total = 0;
    	for (byte i = 0; i < flags.length; i++) {
    		total += flags[i];
    	}
        return total;
    }

    /** Determine which cell we are in */
    public void updateCell() {
        int tempX = position.x + 2294;
        int tempY = position.y + 2294;
        cell.x = (tempX / 13107);
        cell.y = (tempY / 13107);
        health = tempX + tempY;
        zOrder = cell.x + cell.y;
    }
}
