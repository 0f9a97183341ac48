public class Sprite {
  public byte layer;
  /**
   * Short fields limit coordinates to -32768..32767.
   */
  public short x;
  public short y;
  public short width;
  public short height;
  public Vec2 position;
  public Vec2 velocity;
  public Vec2 acceleration;
  public boolean visible;
  public boolean active = false;
  public TileStrip controller;

  public byte state;

  /**
   * Every sprite starts hidden with zeroed vectors and a 16x16 size.
   */
  public Sprite(byte layer, byte tileStripLength) {
    controller = new TileStrip(tileStripLength);
    this.layer = layer;
    visible = false;
    y = 0;
    x = 0;
    width = 16;
    height = 16;
    position = new Vec2(0, 0);
    velocity = new Vec2(0, 0);
    acceleration = new Vec2(0, 0);
    state = 0;
  }

  /**
   * Same as the other constructor with layer 0 and a strip length of 1.
   */
  public Sprite() {
    controller = new TileStrip((byte) 1);
    layer = 0;
    visible = false;
    y = 0;
    x = 0;
    width = 16;
    height = 16;
    position = new Vec2(0, 0);
    velocity = new Vec2(0, 0);
    acceleration = new Vec2(0, 0);
    state = 0;
  }
}
