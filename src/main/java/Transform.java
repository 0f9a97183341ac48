/**
 * Holds the full state of one transform; copyFrom writes into the existing vectors instead of
 * sharing another object's.
 */
public class Transform {

    public Vec2 origin = new Vec2(0, 0);    // x, y
    public Vec2 velocity = new Vec2(0, 0); // x, y
    public Vec2 acceleration = new Vec2(0, 0); // x, y
    public Vec2 offset = new Vec2(0, 0);    // x, y
    public Vec2 bounds = new Vec2(0, 0);    // x, y
    public Rect shape = new Rect();
    public int scaleX = 65536;
    public int scaleY = 65536;
    public int rotation = 0;
    public int alpha = 0;
    public int frame = 0;
    public Vec2 size = new Vec2(0, 0);
    public Vec2 extent = new Vec2(0, 0);

    /**
     * Copies values into this object's own vectors, so later changes to the other transform never
     * reach it.
     */
    public void copyFrom(Transform other)
    {
        origin.set(other.origin);
        velocity.set(other.velocity);
        acceleration.set(other.acceleration);
        offset.set(other.offset);
        bounds.set(other.bounds);
        shape.copyFrom(other.shape);
        rotation = other.rotation;
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        alpha = other.alpha;
        frame = other.frame;
        size.set(other.size);
        extent.set(other.extent);
    }
}
