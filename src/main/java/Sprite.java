/**
 * Mutable sprite state: both constructors give an invisible, unreversed sprite at 0,0 with a 16 by
 * 16 frame, turnPoint 0 and its own zero friction, slope and force vectors; only type and frame
 * strip length differ.
 */
public class Sprite {
  public byte type;
  public short x;
  public short y;
  public short frameHeight;
  public short frameWidth;
  public Vec2 friction;
  public Vec2 slope;
  public Vec2 force;
  public boolean visible;
  public boolean reversed = false;
  public TileStrip frames;

  public byte turnPoint;

  /**
   * tileStripLength sizes the TileStrip created here, so each sprite starts with its own strip.
   */
  public Sprite(byte type, byte tileStripLength) {
    frames = new TileStrip(tileStripLength);
    this.type = type;
    visible = false;
    y = 0;
    x = 0;
    frameHeight = 16;
    frameWidth = 16;
    friction = new Vec2(0, 0);
    slope = new Vec2(0, 0);
    force = new Vec2(0, 0);
    turnPoint = 0;
  }

  /**
   * Same as the other constructor with type 0 and a strip length of 1.
   */
  public Sprite() {
    frames = new TileStrip(1);
    type = 0;
    visible = false;
    y = 0;
    x = 0;
    frameHeight = 16;
    frameWidth = 16;
    friction = new Vec2(0, 0);
    slope = new Vec2(0, 0);
    force = new Vec2(0, 0);
    turnPoint = 0;
  }
}
