/**
 * This class holds the information for a physical body
 * and the associated data
 */
public class Body {
    public Transform primary;
    public Transform secondary;
    public Vec2 anchor;
    public Vec2 pivot;

}
