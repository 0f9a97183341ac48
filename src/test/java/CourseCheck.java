/**
 * Test helper for CourseDataTest, run inside the MIDlet's class loader so that TileMap reads the
 * shipped data as it does in the game: loads every hole of every course and putts from the tee
 * straight at the cup at each power step of the meter. Returns the holes that did not load or
 * were never holed.
 */
public class CourseCheck {
    public static String check(SuperPuttMIDlet midlet) {
        StringBuffer failures = new StringBuffer();
        for (byte c = 0; c < 5; c++) {
            for (byte h = 0; h < 9; h++) {
                TileMap course = new TileMap(midlet, c, h, 176, 176, 20);
                // Loads under the canvas's paint lock, as the game does, so the loading never
                // overlaps a paint.
                synchronized (SuperPuttCanvas.paintLock) {
                    TileMap.releaseShared();
                    course.run();
                }
                course.setActors(new Actor[] {new Actor((byte) 9), new Actor((byte) 9)});
                Vec2 aim = new Vec2(course.cupPoint.x - course.spawnPoint.x,
                        course.cupPoint.y - course.spawnPoint.y);
                aim.normalize();
                String powers = "";
                // Steps of 789 from 13107: 13107, 13896, and so on up to 65181, which makes 67
                // powers.
                for (int power = 13107; power <= 65536; power += 789) {
                    // Each power gets a fresh simulator, so nothing from the previous putt carries
                    // over.
                    BallSimulator physics = new BallSimulator(course);
                    physics.placeBall(0, course.spawnPoint);
                    physics.simulate(0, power, aim);
                    if ((physics.collectFlags(0, physics.elapsed) & 16) != 0) {
                        powers += " " + power;
                    }
                }
                System.out.println("course " + (c + 1) + " hole " + (h + 1) + ": holed at" + powers);
                // TileMap.loaded is static and reflects the hole just run.
                if (!TileMap.loaded || powers.length() == 0) {
                    failures.append(" c" + (c + 1) + "h" + (h + 1));
                }
            }
        }
        return failures.toString();
    }
}
