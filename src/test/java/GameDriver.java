import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts SuperPuttMIDlet in MicroEmulator's Headless launcher, as the host does,
 * presses keys through the canvas's own keyPressed, keyReleased and commandAction, and reads
 * what the game shows: its setState lines, its saved record and its screen. The game's classes
 * are loaded by MicroEmulator's MIDlet class loader from target/classes, as from a suite, so
 * the canvas is reached through its public methods by reflection.
 */
public class GameDriver {
    /**
     * Cursor and fire keys arrive as negative codes; STAR and POUND are the character codes of '*'
     * and '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int STAR = 42, POUND = 35;
    /**
     * Every complete line printed to System.out. The output thread and the test thread share it,
     * so all access locks on it.
     */
    private static final List lines = new ArrayList();
    private static StringBuffer partial = new StringBuffer();
    /**
     * Index just past the last awaited setState line; await searches only from here, so an old
     * state never satisfies a new wait.
     */
    private static int mark = 0;
    private static File home;
    public static Canvas canvas;

    /** Starts the MIDlet on the record store kept under home (file record stores). */
    public static void start(File storeHome) throws Exception {
        home = storeHome;
        home.mkdirs();
        // Set before launch so that the file record stores live under home.
        System.setProperty("user.home", home.getAbsolutePath());
        // Cleared so that launch waits for the new MIDlet's canvas, not the previous one's.
        canvas = null;
        // A Tee is already installed by an earlier start in this JVM; wrapping it again would
        // record every line twice.
        if (System.out instanceof Tee) {
            launch();
            return;
        }
        final PrintStream out = System.out;
        // Every byte still reaches the original stream. lines receives the text split at '\n' and
        // trimmed, which also drops a '\r'.
        System.setOut(new Tee(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (lines) {
                    if (b == '\n') {
                        lines.add(partial.toString().trim());
                        partial.setLength(0);
                    } else {
                        // Each byte is cast to a char, so only ASCII text is recorded faithfully.
                        partial.append((char) b);
                    }
                }
            }
        }));
        launch();
    }

    private static class Tee extends PrintStream {
        Tee(OutputStream out) {
            super(out, true);
        }
    }

    private static void launch() throws Exception {
        // test-classes is on the MIDlet's class path so CourseCheck can run inside its loader.
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "SuperPuttMIDlet"});
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Waits up to 100 × 50 ms = 5 s; canvas stays null if no CommandListener appears.
        for (int i = 0; i < 100 && canvas == null; i++) {
            if (display.getCurrent() instanceof CommandListener) {
                canvas = (Canvas) display.getCurrent();
            }
            Thread.sleep(50);
        }
    }

    /** The host pauses the MIDlet, as for a call, and resumes it; pauseApp saves the game. */
    public static void pauseAndResume() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        access.startApp();
    }

    /**
     * The host ends the MIDlet (destroyApp saves the game) and starts it again on the same record
     * store.
     */
    public static void restart() throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("SuperPuttMIDlet"); i++) {
            Thread.sleep(100);
        }
        start(home);
    }

    /** Calls a public method of the game's class named, with the MIDlet's class loader. */
    public static Object call(Object target, String className, String method, Class[] types, Object[] args)
            throws Exception {
        // Only the MIDlet loader's class matches the canvas's class; the test loader's copy would
        // be a different class.
        Class type = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className);
        return type.getMethod(method, types).invoke(target, args);
    }

    /**
     * Runs the call on the display's event queue, where MicroEmulator hands the canvas its keys
     * and where the game's own run() is queued, so that a key never lands while run() takes them.
     */
    private static void serially(Runnable call) {
        // callSerially returns at once, so callers sleep afterwards to let the call run.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(call);
    }

    private static void key(final String method, final int keyCode) {
        serially(new Runnable() {
            public void run() {
                try {
                    call(canvas, "SuperPuttCanvas", method, new Class[] {int.class}, new Object[] {new Integer(keyCode)});
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public static void start() throws Exception {
        // The temporary file is deleted only to reserve a fresh, unique path, which start then
        // creates as a directory.
        File home = File.createTempFile("superputt", "");
        home.delete();
        start(home);
    }

    /** Waits for the game's next "setState:state" after the last one awaited. */
    public static void await(int state, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        String wanted = "setState:" + state;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                for (int i = mark; i < lines.size(); i++) {
                    if (lines.get(i).equals(wanted)) {
                        // Moving mark past the match means earlier lines are never matched again.
                        mark = i + 1;
                        return;
                    }
                }
            }
            Thread.sleep(20);
        }
        // Lists the states seen since mark, to show where the game went instead.
        throw new AssertionError("no " + wanted + " within " + timeoutMillis + " ms; states since: " + statesSince());
    }

    public static void await(int state) throws InterruptedException {
        await(state, 15000);
    }

    /** The states the game went through since the last one awaited. */
    public static String statesSince() {
        StringBuffer seen = new StringBuffer();
        synchronized (lines) {
            for (int i = mark; i < lines.size(); i++) {
                if (((String) lines.get(i)).startsWith("setState:")) {
                    // 9 is the length of "setState:".
                    seen.append(((String) lines.get(i)).substring(9)).append(' ');
                }
            }
        }
        return seen.toString().trim();
    }

    /** The state the game is in, from its last setState line. */
    public static int state() {
        synchronized (lines) {
            // Searches from the newest line and ignores mark.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (((String) lines.get(i)).startsWith("setState:")) {
                    return Integer.parseInt(((String) lines.get(i)).substring(9));
                }
            }
        }
        return -1;
    }

    public static boolean printed(String text) {
        synchronized (lines) {
            // Searches every line ever printed, ignoring mark.
            for (int i = 0; i < lines.size(); i++) {
                if (((String) lines.get(i)).indexOf(text) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 0);
    }

    public static void hold(int keyCode, long millis) throws InterruptedException {
        key("keyPressed", keyCode);
        // The key stays down for millis + 150 ms, so callers pass 150 less than the hold they
        // want.
        Thread.sleep(millis + 150);
        key("keyReleased", keyCode);
        Thread.sleep(150);
    }

    /** The left soft key, a Command of type OK. */
    public static void ok() throws InterruptedException {
        command(Command.OK);
    }

    /** The right soft key, a Command of type BACK. */
    public static void back() throws InterruptedException {
        command(Command.BACK);
    }

    private static void command(final int type) throws InterruptedException {
        serially(new Runnable() {
            public void run() {
                ((CommandListener) canvas).commandAction(new Command("", type, 1), canvas);
            }
        });
        // Gives the queued command time to run.
        Thread.sleep(300);
    }

    /** What the canvas paints now. */
    public static int[] screen() throws Exception {
        return screen(0);
    }

    /** What the canvas paints now, less a margin of the pixels given at each edge. */
    public static int[] screen(int margin) throws Exception {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Image image = Image.createImage(width, height);
        call(canvas, "SuperPuttCanvas", "paint", new Class[] {Graphics.class}, new Object[] {image.getGraphics()});
        // The margin comes off every edge, so 2 * margin must stay below both the width and the
        // height.
        int[] pixels = new int[(width - 2 * margin) * (height - 2 * margin)];
        // The scanlength equals the region's width, so the rows pack with no gaps.
        image.getRGB(pixels, 0, width - 2 * margin, margin, margin, width - 2 * margin, height - 2 * margin);
        return pixels;
    }

    /**
     * Presses the key until the screen (less the margin) stops changing, at most the times given;
     * returns how many presses changed it.
     */
    public static int pressUntilStill(int keyCode, int most, int margin) throws Exception {
        int changes = 0;
        int[] before = screen(margin);
        // Returning most means the screen never stopped changing.
        while (changes < most) {
            press(keyCode);
            int[] now = screen(margin);
            if (Arrays.equals(before, now)) {
                break;
            }
            before = now;
            changes++;
        }
        return changes;
    }

    /** Start-up to the main menu, with the key codes given pressed on the splash. */
    public static void toMainMenu(int[] keyCodes) throws InterruptedException {
        await(0);
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
        // 1, 3 and 4 must arrive in this order, because each await starts after the previous
        // match.
        await(1);
        await(3);
        await(4);
    }

    public static void toMainMenu() throws InterruptedException {
        toMainMenu(new int[0]);
    }

    /** From the main menu: Play, a course, the number of players, a character each, to aiming. */
    public static void newGame(int course, int players) throws InterruptedException {
        press(FIRE);
        await(5);
        for (int i = 0; i < course; i++) {
            press(RIGHT);
        }
        press(FIRE);
        await(6);
        // One player stays on the default choice.
        if (players == 2) {
            press(RIGHT);
        }
        press(FIRE);
        await(7);
        // One FIRE per player picks a character.
        for (int i = 0; i < players; i++) {
            press(FIRE);
        }
        await(2);
        await(16);
        await(17);
        await(19);
    }

    /**
     * From the start of the first hole of a course, after the key codes `#` `#`: any key ends a
     * two-player turn screen ('0' does nothing while aiming), `*` ends each hole, OK on the score
     * card goes on, to the high-score check after the ninth.
     */
    public static void endEveryHoleWithStar() throws InterruptedException {
        for (int hole = 0; hole < 9; hole++) {
            if (hole > 0) {
                await(17);
                await(19);
            }
            // '0' ends a two-player turn screen and does nothing while aiming, so the same key
            // works in either case.
            press('0');
            await(20);
            press(STAR);
            await(27);
            await(26);
            ok();
        }
        await(28);
    }

    /**
     * Turns the aim from the angle saved at the start of the hole to the one given (65536 per
     * radian; LEFT adds about 10 for each millisecond held, below a second), sets the power by
     * holding UP (millis above 0) or DOWN (below 0) from the meter's starting 0.6, and swings.
     */
    public static void putt(int savedAim, int angle, int powerMillis) throws InterruptedException {
        int turn = angle - savedAim;
        // Brings the turn into -π..π: 205887 is about π·65536 and 411775 about 2π·65536. For
        // example, 300000 becomes -111775, so the aim turns the shorter way.
        if (turn > 205887) {
            turn -= 411775;
        } else if (turn < -205887) {
            turn += 411775;
        }
        // A remainder within 1500 (about 150 ms of holding) is left unturned.
        while (Math.abs(turn) > 1500) {
            // Steps of at most 6000 stay under the one-second hold that the turning rate is stated
            // for.
            int step = Math.max(-6000, Math.min(6000, turn));
            // Less 150 because hold adds 150 ms; a step of 6000 is held 450 + 150 = 600 ms.
            hold(step > 0 ? LEFT : RIGHT, Math.abs(step) / 10 - 150);
            turn -= step;
        }
        if (powerMillis != 0) {
            // The press lasts |powerMillis| ms in total.
            hold(powerMillis > 0 ? UP : DOWN, Math.abs(powerMillis) - 150);
        }
        press(FIRE);
        await(22);
    }

    public static void putt(int savedAim, int angle) throws InterruptedException {
        putt(savedAim, angle, 0);
    }

    /** A putt at the meter's lowest power, which rolls the ball a little way. */
    public static void tinyPutt() throws InterruptedException {
        // 2.3 s of DOWN from the starting 0.6 takes the meter to its lowest power.
        hold(DOWN, 2300);
        press(FIRE);
        await(22);
    }

    /** From aiming: putts the active player's ball from where it lies at the point given. */
    public static void puttAt(int x, int y, int powerMillis) throws Exception {
        // pauseApp saves the game, so the record holds the ball's current position and aim.
        pauseAndResume();
        Record saved = record();
        int p = saved.activePlayer;
        // atan2(dx, dy) puts x first, matching the aim angles putt compares; negative angles are
        // lifted by 411775 into 0..411775.
        int angle = (int) Math.round(Math.atan2(x - saved.x[p], y - saved.y[p]) * 65536);
        putt(saved.aim[p], angle < 0 ? angle + 411775 : angle, powerMillis);
    }

    /** The colour of the result message box the game shows in the result state, or -1. */
    public static int resultColour(int[] colours) throws Exception {
        await(25);
        // Up to 30 screens taken 100 ms apart.
        for (int i = 0; i < 30; i++) {
            int[] pixels = screen();
            for (int j = 0; j < pixels.length; j++) {
                for (int c = 0; c < colours.length; c++) {
                    // Alpha is masked off, so only the RGB value is compared.
                    if ((pixels[j] & 0xffffff) == colours[c]) {
                        return colours[c];
                    }
                }
            }
            Thread.sleep(100);
        }
        return -1;
    }

    /** The saved record, as writeState writes it. */
    public static class Record {
        public boolean soundOn;
        public int maxCourse;
        public String playerName;
        public int[][] scores = new int[5][10];
        public String[][] names = new String[5][10];
        public boolean savedGame;
        public int course, hole, playerCount, activePlayer;
        public boolean[] finished = new boolean[2], hidden = new boolean[2];
        public int[] kind = new int[2], x = new int[2], y = new int[2], aim = new int[2];
        public int[][] strokes = new int[2][9];
    }

    public static Record record() throws Exception {
        // false: the store must already exist.
        RecordStore store = RecordStore.openRecordStore("superputt.data", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        Record r = new Record();
        r.soundOn = in.readBoolean();
        r.maxCourse = in.readByte();
        r.playerName = in.readUTF();
        for (int i = 0; i < 5; i++) {
            for (int z = 0; z < 10; z++) {
                r.scores[i][z] = in.readByte();
                r.names[i][z] = in.readUTF();
            }
        }
        // This byte is read and dropped; every read here must follow writeState's field order
        // exactly.
        in.readByte();
        r.savedGame = in.readBoolean();
        r.course = in.readByte();
        r.hole = in.readByte();
        r.playerCount = in.readByte();
        r.activePlayer = in.readByte();
        for (int z = 0; z < 2; z++) {
            r.finished[z] = in.readBoolean();
            r.hidden[z] = in.readBoolean();
            r.kind[z] = in.readByte();
            for (int i = 0; i < 9; i++) {
                r.strokes[z][i] = in.readByte();
            }
            r.x[z] = in.readInt();
            r.y[z] = in.readInt();
            r.aim[z] = in.readInt();
        }
        return r;
    }
}
