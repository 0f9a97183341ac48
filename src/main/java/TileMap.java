import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class handles the creation, painting, and freeing of the
 * hole tile maps.
 */
public class TileMap implements Runnable {

    // The main class that controlls all
    public final SuperPuttMIDlet midlet;

    // Whether or not this map has been completely initialized
    public static boolean loaded;

    // Progress of the loading of a level
    public static int loadProgress = 0;

    // Which drawing method was taken, or how many tiles were painted
    public static int loadStage;

    // How many tiles wide the level is
    public int tilesWide;

    // How many tiles high the level is
    public int tilesHigh;

    // The 3D world space in 2D screen pixels
    public int pixelWidth;
    public int pixelHeight;

    // Highest tile stack in the hole, plus one
    private byte maxHeight = 1;

    // Size of the game area on the screen
    private static int screenWidth;
    private static int screenHeight;

    // How far down the hole should move on the screen
    public int heightOffset = 20;

    // This holds the buffer
    private static Image buffer = null;
    private static Graphics bufferGraphics = null;

    // This is the tiled Image that holds us
    private Image[] tileImages;

    // Tiles in x and y, across our image
    private int tilesAcross;
    private int tilesDown;

    // Point to check for visibility
    private Vec2 scratchPoint = new Vec2(0, 0);

    // Visible tiles we will draw
    private Vector visibleTiles = new Vector(20);

    // Last draw position
    private int lastX = 1;
    private int lastY = 1;

    // Did we get enough room for a full buffer?
    private boolean fullBuffer = false;

    // Which hole of the course file to load
    private byte holeIndex;

    // Which course file the hole is in
    private byte courseIndex;

    // The players, whose balls are drawn
    public Actor[] actors;

    // Where in the world the ball starts
    public Vec2 spawnPoint;

    // Where the cup is in the world
    public Vec2 cupPoint;

    // Diagonal index of the cup's cell
    private int cupDiagonal = 0;

    // Height of the cup
    private byte cupHeight = 0;

    // Extra byte stored with the spawn point
    private byte spawnTile = 0;

    // The tile data for each cell
    public byte[][][] tiles;

    // The data for the tileset
    public static Sprite[] tileTypes;

    // Sprite strips for the highlight, the cup marker and the background
    private static TileStrip highlightImage;
    private static TileStrip cupMarker;
    private static TileStrip tileTexture;

    // The mask for the tileset
    private static byte[] tilesetMask;
    private static int tilesetWidth;

    // Mask of all visible pixels
    private byte[] visibilityMask;

    // Gray levels for the 5x5 actor marker
    private short[] shadeColors = { 0, 0, 255, 255, 0, 0, 206, 255, 255, 255, 0, 206,
            206, 255, 255, 82,  82, 206, 206, 82,  82, 82, 82, 82, 82 };

    /**
     * Create the tileMap for a specific hole.
     * @param course the course whose file holds the hole
     * @param hole the hole to load
     */
    public TileMap(SuperPuttMIDlet midlet, byte course, byte hole,
            int width, int height, int topMargin) {
        this.midlet = midlet;
        loaded = false;
        courseIndex = course;
        holeIndex = hole;
        screenWidth = width;
        screenHeight = height;
        heightOffset = topMargin;
    }

    /**
     * Loads the hole, then the shared resources, and sets loaded last so a reader polling it never
     * sees a partial map. Running out of memory at any step saves and exits instead of leaving the
     * map half built.
     */
    public void run() {
        try {
            // Load the hole first
            loadLevel();

            // Load the shared tileset, the buffer and the visibility mask
            loadResources();

            // Ready to go
            loaded = true;
        } catch (OutOfMemoryError error) {
            midlet.saveOnExit = true;
            midlet.exitApp();
        }
    }

    /**
     * Each shared resource is built only when it is still null, so a second map reuses the tileset
     * and buffer left by the first. Any exception is printed and swallowed, so loaded still
     * becomes true afterwards.
     */
    public void loadResources() {
        try {
            if (tileTypes == null) {
                loadTileset();
            }
            loadProgress = 50;
            if (buffer == null) {
                createBuffer();
            }
            loadProgress = 75;
            if (visibilityMask == null) {
                buildVisibility();
            }
            loadProgress = 100;

        } catch (Exception ex) {
            System.out.println("*** Error while loading Hole " +
                    "resources ***" + '\n' + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Drops the per-map images and mask, then the static ones, so a later map must rebuild them
     * all.
     */
    public void release() {
        SuperPuttCanvas.setGraphics(null);
        buffer = null;
        bufferGraphics = null;
        tileImages = null;
        visibilityMask = null;
        visibleTiles.removeAllElements();
        releaseShared();
    }

    public static void releaseShared() {
        SuperPuttCanvas.setGraphics(null);
        buffer = null;
        bufferGraphics = null;
        tilesetMask = null;
        tileTypes = null;
        highlightImage = null;
        cupMarker = null;
        tileTexture = null;
    }

    /**
     * Create the backbuffer for this map
     */
    private void createBuffer() {
        // A value no focus can reach forces the first paint to rebuild the visible tile list.
        lastX = 10000;

        fullBuffer = false;
        if (buffer == null) {
            try {
                buffer = Image.createImage(pixelWidth, pixelHeight);
                loadStage = 100;
            } catch (OutOfMemoryError oom) {
            }
            // Even when the full buffer fits, it is dropped unless 30000 bytes stay free, and a
            // screen-sized buffer is used instead.
            if (!hasMemory(30000)) {
                buffer = null;
            }
            if (buffer == null) {
                buffer = Image.createImage(screenWidth, screenHeight);
            } else {
                fullBuffer = true;
            }
            bufferGraphics = buffer.getGraphics();
        }

        loadProgress = 60;
        if (fullBuffer) {
            System.out.println("Available memory1:" +
                    SuperPuttMIDlet.freeMemory());
            drawRegion(bufferGraphics, 0, 0, 0, 0, pixelWidth, pixelHeight);
            return;
        }

        // This is the hand-tiling method
        loadStage = 101;
        System.out.println("Tile drawing method taken");
        // The map is cut into images of 176x208; sizes are rounded up, so a 400 pixel width gives
        // (400 + 175) / 176 = 3 columns.
        int width = Math.max(screenWidth, (tilesWide + tilesHigh) * 8);
        int height = Math.max(screenHeight, (tilesWide + tilesHigh) * 4 + heightOffset);

        // How many tiles in x, y?
        tilesAcross = (width + (176 - 1)) /
                176;
        tilesDown = (height + (208 - 1)) /
                208;
        int count = tilesAcross * tilesDown;
        tileImages = new Image[count];
        Image[] imgList = new Image[count];

        // See how big a buffer we can get
        int number = 0;
        try {
            // Images are made only while 30000 bytes stay free, so number can end below count.
            while (hasMemory(30000) && number < count) {
                // Get the width, height correct
                int imageWidth = 176;
                int imageHeight = 208;

                // The last row and last column take only the remainder, so 400 wide ends in a 48
                // pixel column.
                if (number / tilesAcross == tilesDown - 1 &&
                    (height % 208) != 0) {
                    imageHeight = height % 208;
                }

                if (number % tilesAcross == tilesAcross - 1 &&
                    (width % 176) != 0) {
                    imageWidth = width % 176;
                }
                imgList[number] = Image.createImage(imageWidth, imageHeight);

                // Increment the count
                number++;
            }
        } catch (OutOfMemoryError oom) {
            System.out.println("Shouldn't be in here damnit!" +
                    '\n' + oom.getMessage());
            oom.printStackTrace();
        }

        loadProgress = 64;

        System.out.println("Creating " + number + " tiles out of " + count);

        // We didn't get any images
        if (number == 0) {
            // Use the buffer for drawing instead
            tileImages = null;
            drawRegion(bufferGraphics, 0, 0, 0, 0, screenWidth, screenHeight);
            loadStage = 101;
            return;
        }

        // Fixed point step that spreads the available tiles evenly
        loadProgress = 68;
        // The step is number/count in 16.16 fixed point. Starting at one half spreads the cached
        // images evenly; with 3 of 6 the counter goes 1.0, 1.5, 2.0 and every second cell gets
        // one.
        int skipDiff = 65536;
        if (count > number) {
            skipDiff = FixedMath.divide(FixedMath.toFixed(number),
                    FixedMath.toFixed(count));
        }
        int skipCounter = 32768;

        // Paint the tiled buffer list
        int index = 0;
        for (int y = 0; y < tilesDown; y++) {
            for (int x = 0; x < tilesAcross; x++) {
                skipCounter += skipDiff;
                // Cells that get no image stay null in tileImages and are drawn straight into the
                // buffer at paint time.
                if (index < number && skipCounter >= 65536) {
                    // Take the next free tile image
                    Image tileImage = imgList[index];

                    // Paint the map onto the tile
                    drawRegion(tileImage.getGraphics(),
                               -x * 176,
                               -y * 208, 0, 0,
                        176, 208);
                    tileImages[y * tilesAcross + x] = tileImage;
                    index++;
                    skipCounter -= 65536;
                    System.out.println("Painting tile:" + index);
                }
            }
            loadProgress = 68 + (7 * (y + 1) / tilesDown);
        }
        // In this path loadStage ends as the number of cells painted.
        loadStage = index;

        // Done
        loadProgress = 75;
    }

    public void setActors(Actor[] list) {
        actors = list;
    }

    /**
     * Collects the non-empty tiles on screen whose sprite strip has more than one offset. These
     * are redrawn over the actors on every paint.
     */
    private void updateVisibleTiles(int focusX, int focusY) {
        visibleTiles.removeAllElements();
        // This is the maximum diagonal line that can be visible
        int firstEdge = Math.max(0, (focusY - heightOffset) /
                                 4 - 1);
        int lastEdge = Math.min(tilesWide + tilesHigh - 2,
                    (-focusY + screenHeight - heightOffset) /
                     4 + 1 + maxHeight);
        int startOffset = (tilesHigh + focusX / 8);
        int endOffset = (tilesHigh - 1 +
                         (focusX - screenWidth + 1)
                                    / 8);

        // Run through the diagonals, starting at top point
        for (int i = firstEdge; i <= lastEdge; i++) {
            // Find the relative column based on screen correction
            int col1 = (((i - startOffset) + 1) >> 1);
            int col2 = ((i - endOffset) >> 1);
            int x1 = Math.max(col1, 0);
            int x2 = Math.min(col2, tilesWide - 1);

            // Draw both out to their maximums based on screen geometry
            for (int x = x1; x <= x2; x++) {
                // Check for bounds
                int y = i - x;
                if (y >= 0 && y < tilesHigh) {
                    byte data = tiles[y][x][0];
                    if (data != -1 &&
                            getTileType(data)
                                .frames.offsets.length > 1) {
                        visibleTiles.addElement(new Vec2(x, y));
                    }
                }
            }
        }
    }

    private void drawVisibleTiles(int focusX, int focusY) {
        // Use the buffer
        SuperPuttCanvas.setGraphics(bufferGraphics);
        for (int i = 0; i < visibleTiles.size(); i++) {
            Vec2 pos = ((Vec2)visibleTiles.elementAt(i));
            if (fullBuffer) {
                drawTile(pos.x, pos.y, 0, 0, false);
            } else {
                drawTile(pos.x, pos.y, focusX, focusY, false);
            }
        }
        SuperPuttCanvas.setGraphics(null);
    }

    /**
     * Focus values are the negated camera position, so they are normally zero or negative.
     */
    public void paint(Graphics graphics, int focusX, int focusY, boolean refresh) {
        // The visible list is rebuilt only when the camera has moved.
        if (focusX != lastX || focusY != lastY) {
            updateVisibleTiles(focusX, focusY);
        }

        // If we are using a full buffer, then this is easy
        if (fullBuffer) {
            // Draw to the buffer at the focus point
            if (refresh) {
                // A full buffer is never scrolled, so its clip follows the camera by the negated
                // focus.
                bufferGraphics.setClip(-focusX, -focusY, screenWidth, screenHeight);
                drawVisibleTiles(focusX, focusY);
            }
            lastX = focusX;
            lastY = focusY;
            // Paint the buffer to the graphics, in camera order
            SuperPuttCanvas.setGraphics(graphics);
            graphics.drawImage(buffer, focusX, focusY, Graphics.LEFT | Graphics.TOP);
            return;
        }

        // Only draw stuff if we have scrolled
        if (focusX == lastX && focusY == lastY) {

            // Don't have to redo the tiles
            if (refresh) {
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                drawVisibleTiles(focusX, focusY);
            }

        // See what we are doing
        } else {
            // This is the tiewise paint
            if (tileImages == null) {
                // Just paint the buffer to itself
                lastX = focusX;
                lastY = focusY;
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                drawRegion(bufferGraphics, focusX, focusY, 0, 0, screenWidth, screenHeight);

            } else {

                lastX = focusX;
                lastY = focusY;

                int clipX = SuperPuttCanvas.getClipX(graphics);
                int clipY = SuperPuttCanvas.getClipY(graphics);
                int clipWidth = SuperPuttCanvas.getClipWidth(graphics);
                int clipHeight = SuperPuttCanvas.getClipHeight(graphics);

                // Reference assumes focusX, Y is always negative
                int initialX = -focusX / 176;
                int initialY = -focusY / 208;
                int offsetY = focusY % 208;

                for (int y = initialY; y < tilesDown && offsetY < screenHeight;
                        y++, offsetY += 208) {
                    int offsetX = focusX % 176;
                    for (int x = initialX; x < tilesAcross && offsetX < screenWidth;
                            x++, offsetX += 176) {
                        // Draw it up!
                        SuperPuttCanvas.setClipRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
                        // Cells that got no image when memory ran short are painted from the map
                        // data instead.
                        if (tileImages[y * tilesAcross + x] == null) {
                            SuperPuttCanvas.clipRect(bufferGraphics, offsetX, offsetY,
                                176, 208);
                            drawRegion(bufferGraphics, focusX, focusY, offsetX, offsetY,
                                176, 208);
                        } else {
                            SuperPuttCanvas.clipRect(bufferGraphics, offsetX, offsetY,
                                176, 208);
                            bufferGraphics.drawImage(tileImages[y * tilesAcross + x],
                                offsetX, offsetY,
                                Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                // Draw the tiles in front of actors
                SuperPuttCanvas.setClipRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
                // The foreground pass runs last so those tiles cover the actors already on the
                // buffer.
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                drawVisibleTiles(focusX, focusY);

                SuperPuttCanvas.setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
            }
        }

        // Paint the buffer to the graphics at the camera offset
        SuperPuttCanvas.setGraphics(graphics);
        graphics.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    // Draw the tiles into the given buffer offset by the dx and dy value
    private void drawRegion(Graphics graphics, int x, int y, int dx, int dy, int width, int height) {
        synchronized(SuperPuttCanvas.paintLock) {
            SuperPuttCanvas.setGraphics(graphics);
            // Paint the background texture
            for (int yCheck = (y + dy) % 32; yCheck < dy + height;
                yCheck += 32) {
                for (int xCheck = (x + dx) % 32; xCheck < dx + width;
                    xCheck += 32) {
                    SuperPuttCanvas.drawSprite(tileTexture, xCheck, yCheck);
                }
            }

            // This is the maximum diagonal line that can be visible
            int firstEdge = Math.max(0, (y + dy - heightOffset) /
                                     4 - 1);
            int lastEdge = Math.min(tilesWide + tilesHigh - 2,
                        (-y + dy + height - heightOffset) /
                         4 + 1 + maxHeight);
            int startOffset = (tilesHigh + (x - dx) / 8);
            int endOffset = (tilesHigh - 1 +
                             (x - dx - width + 1)
                                        / 8);

            // Run through the diagonals, starting at top point
            for (int i = firstEdge; i <= lastEdge; i++) {
                // Find the relative column based on screen correction
                int col1 = (((i - startOffset) + 1) >> 1);
                int col2 = ((i - endOffset) >> 1);
                int x1 = Math.max(col1, 0);
                int x2 = Math.min(col2, tilesWide - 1);

                // Draw both out to their maximums based on screen geometry
                for (int x2D = x1; x2D <= x2; x2D++) {
                    // Check for bounds
                    int y2D = i - x2D;
                    if (y2D >= 0 && y2D < tilesHigh &&
                            tiles[y2D][x2D][0] != -1) {
                        drawTile(x2D, y2D, x, y, true);
                    }
                }
            }

            // Draw the cup
            drawCup(x, y);

        }
    }

    // Draw the tile at the given location
    private void drawTile(int x, int y, int focusX, int focusY, boolean stack) {
        // Get the info for the tile
        byte data = tiles[y][x][0];
        byte stackType = tiles[y][x][1];
        byte stackHeight = tiles[y][x][2];
        byte stackStart = tiles[y][x][4];
        Sprite tile = getTileType(data);

        // Convert to screen coords
        int ey = heightOffset + 8 + (x + y) * 4 + focusY;
        int ex = (tilesHigh - 1 + (x << 1) - (x + y)) * 8 + focusX;

        // Are we adding a stacked area
        if (stackType != -1 && stack) {
            // Get the info about the following tile, to pick up the mortar
            Sprite mortar = getTileType(stackType);

            // And also find the top and bottom of the drawing area
            int top = ey - (mortar.frameHeight + (stackStart * 4));
            int bottom = -8;
            // Stops once the strip rises above -8, since anything higher is off the top of the
            // image.
            for (int i = stackStart; i < stackHeight && top > bottom; i++) {
                // Draw the mortar, using the EXISTING offsets
                SuperPuttCanvas.drawSprite(mortar.frames, ex, top);
                top -= 4;
            }
        }

        // Now do the actual drawing
        ey += -tile.frameHeight - (stackHeight * 4);

        SuperPuttCanvas.drawSprite(tile.frames, ex, ey);
    }

    /**
     * Draws the 5x5 marker only over pixels marked visible in the mask, so scenery in front hides
     * it. Once a row is fully visible, all rows above it are drawn in full.
     */
    public void drawBall(Graphics graphics, byte id, int focusX, int focusY) {
        // Don't draw the ball of any hidden actor
        if (actors[id].hidden) {
            return;
        }
        // Convert the 3d point to 2d space
        scratchPoint = toScreen(actors[id].position, actors[id].height);
        int x = scratchPoint.x - 2 + focusX;
        int y = scratchPoint.y - 2 - 1 + focusY;

        // Not in view?
        if (x < 0 || x >= screenWidth || y < 0 || y >= screenHeight) {
            return;
        }

        // Save graphics state
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(0, 0, screenWidth, screenHeight);
        boolean wide = false;
        for (int j = 4; j >= 0; j--) {
            int count = 0;
            for (int i = 0; i < 5; i++) {
                int index = j * 5 + i;
                if (!wide && !getBit(visibilityMask,
                        (y + j - focusY) * pixelWidth
                        + x + i - focusX)) {
                    continue;
                }
                // Zero entries in shadeColors are see-through and are skipped.
                if (shadeColors[index] != 0) {
                    graphics.setColor(shadeColors[index], shadeColors[index], shadeColors[index]);
                    graphics.drawLine(x + i, y + j, x + i, y + j);
                }
                count++;
            }
            if (!wide && count == 5) {
                wide = true;
            }
        }

        // Restore graphics state
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Draw the cup marker at the given location
    private void drawCup(int x, int y) {
        // Get the point in screen coordinates
        Vec2 offset = toScreen(cupPoint, FixedMath.toFixed(cupHeight));

        // Draw the cup at the point
        SuperPuttCanvas.drawSprite(cupMarker, x + offset.x - 4, y + offset.y - 2);
    }

    /**
     * Convert the specified point to its 2D location
     * @param point The 3D world point to go from
     * @param z the height to use
     * @return the modified point
     */
    public Vec2 toScreen(Vec2 point, int z) {
        // 13107 is the fixed point size of one cell, so the quotient counts cells. Each cell then
        // becomes 8 pixels across and 4 down, and z lifts the point 4 pixels per unit.
        scratchPoint.x = FixedMath.integerPart(FixedMath.divide(point.x - point.y,
                13107) * 8)
                + tilesHigh * 8;
        scratchPoint.y = FixedMath.integerPart(FixedMath.divide(point.x + point.y,
                13107) * 4
                - (z * 4)) + heightOffset;
        return scratchPoint;
    }

    // Fill in the stack table
    private void computeStacks() {
        for (int y = 0; y < tilesHigh - 1; y++) {
            for (int x = 0; x < tilesWide - 1; x++) {
                byte base = tiles[y][x][2];
                int next = Math.min(Math.min(tiles[y][x+1][2],
                        tiles[y+1][x][2]),
                        tiles[y+1][x+1][2]);

                // If a neighbor is lower, the stack starts at its height
                if (next < base) {
                    tiles[y][x][4] = (byte)next;

                // Otherwise there is no stack to draw
                } else {
                    tiles[y][x][1] = -1;
                }
            }
        }
    }

    /**
     * Load the specified level
     * @return true if the level loaded
     */
    private boolean loadLevel() {
        DataInputStream is = null;
        try {
            // Create the data stream
            is = new DataInputStream(getClass().getResourceAsStream(
                        "/c" + (courseIndex + 1) + ".m"));

            // Read in the header
            is.readInt();
            is.readInt();
            is.skip(holeIndex * 4);
            // The hole's entry in the offset table is where it starts in the file; this skips
            // there from the 12 bytes and the entries already read.
            is.skip(is.readInt() - (12 +
                    holeIndex * 4));
            is.readByte();
            is.readUTF();

            // Read in the level stats
            tilesWide = is.readInt();
            tilesHigh = is.readInt();
            tiles = new byte[tilesHigh][tilesWide][5];
            spawnPoint = new Vec2();
            spawnPoint.x = is.readInt();
            spawnPoint.y = is.readInt();
            spawnTile = is.readByte();
            cupPoint = new Vec2();
            cupPoint.x = is.readInt();
            cupPoint.y = is.readInt();
            cupHeight = is.readByte();

            // Find the diagonal of the cup's cell
            int x = cupPoint.x + 4588;
            int y = cupPoint.y + 4588;
            cupDiagonal = (x / 13107) +
                       (y / 13107);

            // Unused header byte
            is.readByte();

            // Read in the tiles themselves
            for (int y2D = 0; y2D < tilesHigh; y2D++) {
                for (int x2D = 0; x2D < tilesWide; x2D++) {
                    for (byte i = 0;
                            i < 4; i++) {
                        // Read the tile info
                        tiles[y2D][x2D][i] = is.readByte();
                    }

                    // Default the stack start to nothing
                    tiles[y2D][x2D][4] = 0;
                    byte tile = tiles[y2D][x2D][0];
                    byte tileHeight = tiles[y2D][x2D][2];

                    // Mark the highest point in the hole
                    if (maxHeight < (byte)(tileHeight + 1)) {
                        maxHeight = (byte)(tileHeight + 1);
                    }

                    // Figure out far we have to translate the hole down
                    heightOffset = Math.max(heightOffset,
                            (tileHeight - x2D - y2D) * 4);
                }

                // Indicate the progress so far
                loadProgress = 20 * (y2D + 1) / tilesHigh;
            }

            // Leave a little space
            int centred = screenHeight - ((tilesWide + tilesHigh) *
                4) + heightOffset;
            centred = centred >> 1;
            // Adds a 36 pixel margin, but keeps the hole centred when that is further down.
            heightOffset += 36;

            // But don't leave too much
            heightOffset = Math.max(heightOffset, centred);

            // Precalculate screen size
            pixelWidth = Math.max(screenWidth, (tilesWide + tilesHigh) * 8);
            pixelHeight = Math.max(screenHeight, (tilesWide + tilesHigh) * 4
                    + heightOffset);

            computeStacks();

            // Indicate we are largely done
            loadProgress = 25;

            // Drawing now possible
            return true;

        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
            ioe.printStackTrace();
            return false;
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Load the tileset shared by all levels
     */
    private static void loadTileset() {
        DataInputStream is = null;
        try {

            // Create an object that will create a proper stream
            is = new DataInputStream((new Object()).getClass().getResourceAsStream("/ts.t"));

            is.readByte();
            is.readUTF();

            // Load the overall tileset image
            Image tilesImage = Image.createImage("/ts.png");

            // Indicate progress
            loadProgress = 30;
            loadTileMask(tilesImage.getWidth(), tilesImage.getHeight());

            // Indicate progress
            loadProgress = 35;

            // Create the image set for highlighting
            highlightImage = new TileStrip(1);
            highlightImage.setup(tilesImage, 8, 239, 5, 5);

            // Create the image set for the marker
            cupMarker = new TileStrip(1);
            cupMarker.setup(tilesImage, 0, 239, 8, 4);

            // Create the image set for the tile background
            tileTexture = new TileStrip(1);
            tileTexture.setup(tilesImage, 0, 244, 32, 32);

            // Read in the tiles
            tileTypes = new Sprite[is.readInt()];

            for (int i = 0; i < tileTypes.length; i++) {
                // These are the parts of the tile
                byte t = is.readByte();
                byte frameCount = is.readByte();

                Sprite tile = new Sprite(t, frameCount);

                // Read in the general data
                tile.x = is.readShort();
                tile.y = is.readShort();
                tile.frameWidth = is.readShort();
                tile.frameHeight = is.readShort();
                tile.friction.x = is.readInt();
                tile.friction.y = is.readInt();
                tile.slope.x = is.readInt();
                tile.slope.y = is.readInt();
                tile.force.x = is.readInt();
                tile.force.y = is.readInt();
                tile.visible = is.readBoolean();
                tile.turnPoint = is.readByte();
                tile.reversed = is.readBoolean();

                // Set up the frames
                tile.frames.setup(tilesImage, tile.x, tile.y,
                                tile.frameWidth, tile.frameHeight);

                // A reversed tile starts on its last frame
                if (tile.reversed) {
                    tile.frames.retreat();
                }
                // Keep the tile
                tileTypes[t] = tile;
                loadProgress = 35 + (15 * (i + 1) / tileTypes.length);
            }
        } catch (Exception ex) {
            System.out.println("*** Error while loading tiles ***" + '\n' +
                ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Find the data of the specified tile type
     * @param type the type to find
     * @return the tile data
     */
    public static final Sprite getTileType(int type) {
        if (type >= 0 && type < tileTypes.length) {
            return tileTypes[type];
        } else {
            return null;
        }
    }

    /**
     * Trying a real allocation of the amount forces the heap to grow or collect before answering.
     */
    private static final boolean hasMemory(int amount) {
        if (SuperPuttMIDlet.freeMemory() >= amount) {
            return true;
        }
        byte[] temp;
        try {
            temp = new byte[amount];
        } catch (OutOfMemoryError error) {
            if (SuperPuttMIDlet.freeMemory() >= amount) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private static void loadTileMask(int width, int height) {
        DataInputStream is = null;
        try {
            // Create an object that will create a proper data stream
            is = new DataInputStream((new Object()).getClass().getResourceAsStream("/ts.m"));
            // Two mask bits for each tileset pixel, rounded up to whole bytes.
            tilesetMask = new byte[((width * height * 2) + 7) >> 3];
            is.readFully(tilesetMask);
            tilesetWidth = width;
        } catch (Exception ex) {
            System.out.println("***Error during loadTilesetMask" + '\n' +
                ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Paints the mask of every tile in back-to-front diagonal order, so nearer tiles overwrite the
     * bits of the ones behind.
     */
    private void buildVisibility() {
        visibilityMask = new byte[((pixelWidth * pixelHeight) + 7) >> 3];
        int top = tilesWide + tilesHigh - 2;
        for (int i = 0; i <= top; i++) {
            for (int x = 0; x < tilesWide; x++) {
                int y = i - x;
                if (y >= 0 && y < tilesHigh && tiles[y][x][0] != -1) {
                    markVisible(x, y);
                }
            }
            loadProgress = 75 + (25 * (i + 1) / (top + 1));
        }
    }

    private void markVisible(int x, int y) {
        // Get the info for the tile
        byte data = tiles[y][x][0];
        byte stackType = tiles[y][x][1];
        byte stackHeight = tiles[y][x][2];
        byte stackStart = tiles[y][x][4];
        Sprite tile = getTileType(data);

        // Convert to screen coords
        int ey = heightOffset + 8 + (x + y) * 4;
        int ex = (tilesHigh - 1 + (x << 1) - (x + y)) * 8;

        // Are we adding a stacked area
        if (stackType != -1) {
            // Get the info about the following tile, to pick up the mortar
            Sprite mortar = getTileType(stackType);

            // And also find the top and bottom of the drawing area
            int top = ey - (mortar.frameHeight + (stackStart * 4));
            int bottom = -8;
            for (int i = stackStart; i < stackHeight && top > bottom; i++) {
                // Draw the mortar, using the EXISTING offsets
                copyMask(ex, top, mortar.frameWidth, mortar.frameHeight, mortar.x, mortar.y);
                top -= 4;
            }
        }

        // Now do the actual drawing
        ey += -tile.frameHeight - (stackHeight * 4);

        copyMask(ex, ey, tile.frameWidth, tile.frameHeight, tile.x, tile.y);
    }

    /**
     * Merges the tileset mask into the visibility bits, a nibble or a byte at a time. Bits are
     * copied where the tileset marks opaque, and the old bits are kept elsewhere.
     */
    private void copyMask(int ex, int ey, int width, int height, int x, int y) {
        int dest = ey * pixelWidth + ex;
        int source = y * tilesetWidth + x;
        for (int j = 0; j < height; j++) {
            // Get the bit offset in the screen
            int temps = j * pixelWidth + dest;

            // Get the offset in the tileset
            int tempt = j * tilesetWidth + source;

            // Run across the line properly
            int count = 0;
            int step = 0;
            for (int i = 0; i < width; i += step) {
                int lo1 = 0;
                int hi1 = 0;
                int stepMax = 8;
                int index = (tempt + i) >> 2;
                int index2 = (temps + i) >> 3;

                // Take the odd bytes
                if ((index % 2) == 1) {
                    lo1 = 1;
                    stepMax = 4;
                    index -= 1;
                }
                if ((temps + i) % 8 == 4) {
                    hi1 = 1;
                }
                int b1 = tilesetMask[index];
                index += 1;
                int b2 = tilesetMask[index];
                if (hi1 != 0) {
                    b1 <<= 4;
                    b2 <<= 4;
                }
                if (lo1 != 0) {
                    b1 >>= 4;
                    b2 >>= 4;
                }
                int visible = (b1 & b2) | (~b2 & visibilityMask[index2]);
                step = (temps + i) % 8;
                step = Math.min(width - i, Math.min(stepMax, 8 - step));
                int mask = ((1 << (step + ((temps + i) % 8))) - 1)
                    & ~((1 << ((temps + i) % 8)) - 1);
                visible = visible & mask;
                visibilityMask[index2] = (byte)(visibilityMask[index2] & ~mask);
                visibilityMask[index2] = (byte)(visibilityMask[index2] | visible);
            }
        }
    }

    /**
     * Reads bit pos in least-significant-first order within each byte.
     */
    private boolean getBit(byte[] mask, int pos) {
        int b = pos & 0x7;
        int r = (mask[pos >> 3] & (1 << b)) >> b;
        if (r == 1) {
            return true;
        } else {
            return false;
        }
    }
}
