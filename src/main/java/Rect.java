/**
 * Mutable rectangle record with a type byte defaulting to 1; edges and size are stored
 * independently, so nothing keeps width equal to right minus left.
 */
public class Rect {
  public byte type = 1;
  public int left = 0;
  public int top = 0;
  public int right = 0;
  public int bottom = 0;
  public int width = 0;
  public int height = 0;

  public Rect() {}

  public Rect(byte _type, int _left, int _top, int _right, int _bottom, int _width, int _height) {
    type = _type;
    left = _left;
    top = _top;
    right = _right;
    bottom = _bottom;
    width = _width;
    height = _height;
  }

  /**
   * Copies every field from r, which must not be null.
   */
  public void copyFrom(Rect r) {
    type = r.type;
    left = r.left;
    top = r.top;
    right = r.right;
    bottom = r.bottom;
    width = r.width;
    height = r.height;
  }
}
