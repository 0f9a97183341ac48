/**
 * This class describes a position or velocity in x,y coords
 */
public class Vec2 {
    public int x = 0;
    public int y = 0;

    /** Constructor. Creates a default vector with 0, 0 values */
    public Vec2() {
    }

    /** Constructor. Creates a vector with the given values */
    public Vec2(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public final int lengthSquared() {
        return FixedMath.multiply(x, x) + FixedMath.multiply(y, y);
    }

    public final int length() {
        return FixedMath.sqrt(lengthSquared());
    }

    /**
     * Scales the vector into the range 1.0 to 2.0 before dividing, so the fixed point length
     * neither overflows nor loses precision. The sign is handled apart, because the shifts work on
     * magnitudes.
     */
    public void normalize() {
    	if (x == 0 && y == 0) {
    		return;
    	}
    	int sx2 = (x < 0 ? -1 : 1);
    	int sy2 = (y < 0 ? -1 : 1);
    	x *= sx2;
    	y *= sy2;
    	while (x > 131072 || y > 131072) {
    		x = x >> 1;
    		y = y >> 1;
    	}
    	// Cannot loop forever, because the zero vector has already returned.
    	while (x < 65536 && y < 65536) {
    		x = x << 1;
    		y = y << 1;
    	}
    	x *= sx2;
    	y *= sy2;
    	int divisor = length();
    	x = FixedMath.divide(x, divisor);
    	y = FixedMath.divide(y, divisor);
    }
    
    public void scale(int scale) {
    	x = FixedMath.multiply(x, scale);
    	y = FixedMath.multiply(y, scale);
    }

    public void set(Vec2 vector) {
        x = vector.x;
        y = vector.y;
    }
    
    public void setXY(int newX, int newY) {
    	x = newX;
    	y = newY;
    }
}
