import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/**
 * Loading a hole builds its visibility mask from the tileset mask, tile by tile, as TileMap.run
 * does after the tileset is read: a tile that starts half way into a run of 8 tileset pixels.
 */
public class TileMapTest {
    /**
     * A null value only reads the field, so this helper cannot set a field to null.
     */
    private static Object field(Object target, String name, Object value) throws Exception {
        Field field = TileMap.class.getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) {
            field.set(target, value);
        }
        return field.get(target);
    }

    /**
     * If buildVisibility never returns, the test fails after 10 seconds rather than hanging.
     */
    @Test(timeout = 10000)
    public void aTileAtAHalfRunOfTheTilesetIsMarkedVisibleWholly() throws Exception {
        // a 24x8 tileset, every pixel floor and opaque; the tile is 16x8 at x = 4
        Sprite tile = new Sprite((byte) 0, (byte) 1);
        // Starting at x = 4 puts the tile half way into the first run of 8 tileset pixels, the
        // case under test.
        tile.x = 4;
        tile.frameWidth = 16;
        tile.frameHeight = 8;
        TileMap.tileTypes = new Sprite[] {tile};
        // Filled with -1, every bit is set, so every tileset pixel is floor and opaque.
        byte[] tileset = new byte[48];
        Arrays.fill(tileset, (byte) -1);
        field(null, "tilesetMask", tileset);
        field(null, "tilesetWidth", new Integer(24));

        TileMap hole = new TileMap(null, (byte) 0, (byte) 0, 16, 16, 8);
        hole.tilesWide = 1;
        hole.tilesHigh = 1;
        hole.tiles = new byte[][][] {{{0, -1, 0, 0, 0}}};
        hole.pixelWidth = 16;
        hole.pixelHeight = 16;
        Method build = TileMap.class.getDeclaredMethod("buildVisibility", new Class[0]);
        build.setAccessible(true);
        build.invoke(hole, new Object[0]);

        byte[] visible = (byte[]) field(hole, "visibilityMask", null);
        // The first 16 bytes of the mask must stay 0 and every later byte must be -1.
        for (int i = 0; i < visible.length; i++) {
            assertEquals("byte " + i, i < 16 ? 0 : -1, visible[i]);
        }
    }
}
