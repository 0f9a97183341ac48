/**
 * One contact between two bodies: the wall's normal and their relative velocity
 */
public class Body {
    public Transform primary;
    public Transform secondary;
    public Vec2 normal;
    public Vec2 relativeVelocity;

}
