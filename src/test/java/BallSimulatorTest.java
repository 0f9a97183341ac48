/*
 * Builds a nine by five cell course, a floor of one flat tile type ringed by empty cells, then
 * putts across it with BallSimulator and checks the flags, positions and surface heights it
 * reports. Flag 16 marks a holed ball and flag 32 a touched wall. buildCourse runs before each
 * test and resets the static TileMap.tileTypes as well, so changes to tile types or walls do not
 * carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The putting physics, through TileMap and BallSimulator as the game joins them: a floor
 * of one flat tile type inside a ring of empty cells whose walls face inward.
 */
public class BallSimulatorTest {
    /**
     * Side of one cell; the spawn at CELL + CELL/2 is the middle of column 1.
     */
    private static final int CELL = 13107;
    private TileMap course;
    private BallSimulator physics;

    @Before
    public void buildCourse() {
        Sprite floor = new Sprite((byte) 0, (byte) 1);
        floor.friction.setXY(9830, 9830);
        TileMap.tileTypes = new Sprite[] {floor};
        course = new TileMap(null, (byte) 0, (byte) 0, 176, 176, 20);
        course.tilesWide = 9;
        course.tilesHigh = 5;
        course.tiles = new byte[5][9][5];
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 9; x++) {
                boolean ring = x == 0 || y == 0 || x == 8 || y == 4;
                course.tiles[y][x][0] = (byte) (ring ? -1 : 0);
                course.tiles[y][x][1] = -1;
                // Layer 3 gets one bit per outer side a cell lies on, so corners get two: cell
                // (0,0) gets 1 | 64 = 65.
                course.tiles[y][x][3] = (byte) ((y == 0 ? 1 : 0) | (x == 0 ? 64 : 0)
                        | (y == 4 ? 16 : 0) | (x == 8 ? 4 : 0));
            }
        }
        course.spawnPoint = new Vec2(CELL + CELL / 2, 2 * CELL + CELL / 2);
        // Spawn and cup share row 2, five cells apart, so aim (65536, 0) points straight at the
        // cup.
        course.cupPoint = new Vec2(6 * CELL + CELL / 2, 2 * CELL + CELL / 2);
        course.setActors(new Actor[] {new Actor((byte) 9), new Actor((byte) 9)});
        physics = new BallSimulator(course);
        physics.placeBall(0, course.spawnPoint);
    }

    @Test
    public void aPuttStraightAtTheCupDropsAtTheMetersStartingPower() {
        physics.simulate(0, 39321, new Vec2(65536, 0));
        assertEquals(16, physics.collectFlags(0, physics.elapsed) & 16);
        Vec2 end = new Vec2();
        physics.getPosition(physics.elapsed, end);
        assertTrue(Math.abs(end.x - course.cupPoint.x) < CELL / 2);
    }

    @Test
    public void aPuttAtTheWallComesBackAndStaysOnTheFloor() {
        physics.simulate(0, 39321, new Vec2(0, -65536));
        byte flags = physics.collectFlags(0, physics.elapsed);
        assertEquals("the wall was touched", 32, flags & 32);
        assertEquals("not holed", 0, flags & 16);
        Vec2 at = new Vec2();
        int nearest = Integer.MAX_VALUE;
        // Samples every 1024 time units; the floor spans CELL to 8*CELL across and CELL to 4*CELL
        // down.
        for (int t = 0; t <= physics.elapsed; t += 1024) {
            physics.getPosition(t, at);
            nearest = Math.min(nearest, at.y);
            assertTrue("inside the ring", at.x >= CELL && at.x <= 8 * CELL && at.y >= CELL && at.y <= 4 * CELL);
        }
        assertTrue("reached the wall", nearest < CELL + CELL / 3);
        physics.getPosition(physics.elapsed, at);
        // Ending half a cell beyond the nearest approach shows the ball bounced back.
        assertTrue("came back off it", at.y > nearest + CELL / 2);
    }

    @Test
    public void aPuttPastTheEndOfAWallRollsOnAsIfItWereNotThere() {
        // a wall across part of the floor, one cell long, facing both ways along y = 2 cells; the
        // putt crosses that line short of the wall and passes its near end a sixth of a cell clear
        course.tiles[1][4][3] = 1;
        course.tiles[2][4][3] = 16;
        Vec2 aim = new Vec2(FixedMath.sin(124658), FixedMath.cos(124658));
        physics.simulate(0, 31254, aim);
        assertEquals("the wall was not touched", 0, physics.collectFlags(0, physics.elapsed) & 32);
        Vec2 walled = new Vec2();
        physics.getPosition(physics.elapsed, walled);

        // Rebuilds the course without the extra wall, so the same putt gives the open-floor end
        // point.
        buildCourse();
        physics.simulate(0, 31254, aim);
        Vec2 open = new Vec2();
        physics.getPosition(physics.elapsed, open);
        assertEquals(open.x, walled.x);
        assertEquals(open.y, walled.y);
    }

    @Test
    public void eventsAreReportedOnce() {
        physics.simulate(0, 39321, new Vec2(65536, 0));
        assertEquals(16, physics.collectFlags(0, physics.elapsed) & 16);
        // A second collect over the same span finds nothing, so collecting consumes the events.
        assertEquals(0, physics.collectFlags(0, physics.elapsed));
    }

    @Test
    public void theSurfaceIsMissingOffTheFloorAndRisesAlongASlope() {
        assertEquals(-1, physics.lookupSurface(new Vec2(-1, CELL)));
        // Column 0 of row 2 is a ring cell, so it has no surface.
        assertEquals(-1, physics.lookupSurface(new Vec2(CELL / 2, 2 * CELL)));
        assertEquals(0, physics.lookupSurface(course.spawnPoint));
        Sprite slope = new Sprite((byte) 1, (byte) 1);
        slope.slope.setXY(65536, 0);
        TileMap.tileTypes = new Sprite[] {TileMap.tileTypes[0], slope};
        course.tiles[2][3][0] = 1;
        course.tiles[2][3][2] = 2;
        // Cell (3,2) gets the slope type and height 2; its middle is expected at 2 * 65536 plus
        // half of 65536, within 16.
        assertEquals(2 * 65536 + 32768, physics.lookupSurface(new Vec2(3 * CELL + CELL / 2, 2 * CELL + CELL / 2)), 16);
    }
}
