/**
 * Holds one body's physics state: vectors for origin, velocity, acceleration, slope force and
 * friction, a Rect shape, restitution and mass that both start at 65536, a state value, and
 * running impulse, normal and velocity sums. copyFrom overwrites every field from another
 * Transform, copying the vectors through Vec2.set into this object's own Vec2 instances.
 */
public class Transform {

    public Vec2 origin = new Vec2(0, 0);    // x, y
    public Vec2 velocity = new Vec2(0, 0); // x, y
    public Vec2 acceleration = new Vec2(0, 0); // x, y
    public Vec2 slopeForce = new Vec2(0, 0);    // x, y
    public Vec2 friction = new Vec2(0, 0);    // x, y
    public Rect shape = new Rect();
    public int restitution = 65536;
    public int mass = 65536;
    public int state = 0;
    public int impulseSum = 0;
    public int impulseSquares = 0;
    public Vec2 normalSum = new Vec2(0, 0);
    public Vec2 velocitySum = new Vec2(0, 0);

    public void copyFrom(Transform other)
    {
        origin.set(other.origin);
        velocity.set(other.velocity);
        acceleration.set(other.acceleration);
        slopeForce.set(other.slopeForce);
        friction.set(other.friction);
        shape.copyFrom(other.shape);
        state = other.state;
        restitution = other.restitution;
        mass = other.mass;
        impulseSum = other.impulseSum;
        impulseSquares = other.impulseSquares;
        normalSum.set(other.normalSum);
        velocitySum.set(other.velocitySum);
    }
}
