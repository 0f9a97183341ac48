/*
 * Runs a golf game on a MIDP Canvas as a state machine in which the byte gameState selects what
 * run() updates and what paint() draws. run() queues itself again with Display.callSerially after
 * each pass. Each pass drains the key and soft-key events that the UI callbacks buffered in
 * eventQueue, updates the current state, advances the 100 ms tick and requests a repaint; once the
 * state reaches 29 it exits the MIDlet instead. setState is the one place the state changes: it
 * frees the images of the screen being left, loads those of the screen entered, sets per-state
 * fields and soft-key labels, and restarts the state clock. A hole is played through states 16 to
 * 28, with TileMap loading the course on its own thread and BallSimulator supplying the shot path.
 * Settings, high scores, course progress and a game in progress are kept in a single record of the
 * record store "superputt.data".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Work enters through three routes. The key and command callbacks touch only the event queue and
 * its count, under the queue's own lock. run(), queued by callSerially, performs the updates and
 * most state changes, many of them in synchronized methods on the canvas. paint draws while
 * holding paintLock. The static drawing helpers all use the shared currentGraphics, so paint sets
 * it before drawing and clears it afterwards.
 */
public class SuperPuttCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Colours of the six aim dots, from bright red to black. drawAimDots picks entry (length +
     * frameCounter - step) % length, so as frameCounter grows each dot steps through the list and
     * the fade appears to run along the aim line.
     */
    private static final int[] FADE_COLORS = {
        0xff5555,
        0xcc4444,
        0x993333,
        0x662222,
        0x331111,
        0x000000
    };

    // characters cycled through by the number keys during name entry
    private static final char[][] KEY_CHARS = {
        {' '},
        {'.', ',', '\'', '?', '!', '"', '1', '-', '(', ')', '@', '/', ':', '_'},
        {'A', 'B', 'C', '2'},
        {'D', 'E', 'F', '3'},
        {'G', 'H', 'I', '4'},
        {'J', 'K', 'L', '5'},
        {'M', 'N', 'O', '6'},
        {'P', 'Q', 'R', 'S', '7', '$'},
        {'T', 'U', 'V', '8'},
        {'W', 'X', 'Y', 'Z', '9'},
        {'*', '+'},
        {'#'}
    };

    /**
     * Base aim angle of each hole, indexed [course][hole]. startHole adds a random offset from
     * -10000 to 9999 and wraps the sum into the 0 to 411775 range that updateAim also keeps. For
     * example, a base of 206000 gives a start aim from 196000 to 215999.
     */
    private static final int[][] START_ANGLES = {
        {107000, 103000, 206000, 206000, 210000,
            177000, 206000, 206000, 210000},
        {105000, 103000, 307000, 206000, 0,
            274000, 206000, 103000, 222000},
        {108000, 206000, 306000, 52000, 279000,
            206000, 3000, 104000, 223000},
        {101000, 248000, 22000, 206000, 206000,
            206000, 310000, 206000, 106000},
        {158000, 0, 206000, 206000, 269000,
            104000, 224000, 206000, 0}
    };
    /**
     * Par of each hole, indexed [course][hole]. The nine pars of a course are summed into
     * coursePar, added hole by hole into totalPar, and compared with a finished hole's strokes in
     * setState to choose the result message, music and animation.
     */
    private static final int[][] HOLE_PARS = {
        {2, 2, 2, 2, 3, 2, 3, 2, 2},
        {2, 2, 3, 2, 2, 2, 4, 2, 4},
        {2, 2, 2, 2, 2, 2, 2, 3, 3},
        {2, 2, 3, 2, 2, 4, 3, 2, 2},
        {2, 2, 2, 3, 2, 4, 2, 2, 3}
    };
    // x, y, width, height inside /mi.png
    private static final short[][] MENU1_RECTS = {
        {0, 0, 176, 66}, // title bar
        {154, 66, 22, 22}, // background tile
        {0, 101, 40, 41},
        {79, 66, 37, 44},
        {0, 66, 37, 35},
        {40, 101, 40, 41},
        {116, 66, 37, 44},
        {37, 66, 37, 35},
        {157, 91, 11, 7}, // scroll up
        {157, 99, 11, 6} // scroll down
    };
    // x, y, width, height inside /mm.png
    private static final short[][] MENU2_RECTS = {
        {178, 78, 7, 11}, // left arrow
        {170, 78, 6, 11}, // right arrow
        {0, 62, 37, 47},
        {74, 64, 38, 45},
        {37, 62, 37, 47},
        {112, 64, 38, 45},
        {0, 0, 62, 62}, // course pictures
        {62, 0, 62, 62},
        {124, 0, 62, 62},
        {0, 109, 62, 62},
        {62, 109, 62, 62},
        {186, 5, 25, 58}, // character pictures
        {124, 113, 27, 58},
        {151, 113, 25, 58},
        {176, 113, 27, 58}
    };
    // x, y, width, height inside /gi.png
    private static final short[][] HUD_RECTS = {
        {0, 0, 15, 98}, // power meter frame
        {15, 0, 7, 83}, // power meter bar
        {0, 130, 34, 28}, // hole number panel
        {0, 105, 22, 12}, // up arrow
        {0, 117, 22, 12}, // down arrow
        {22, 105, 12, 22}, // left arrow
        {15, 83, 12, 22} // right arrow
    };
    /**
     * Left edge of each of the eight facing frames in the character images /c1.png to /c4.png,
     * indexed [character][frame]. loadCharImages cuts frame i at this x, with the width from
     * CHAR_FRAME_W and a fixed height of 36. Rows 0 and 2 are equal, as are rows 1 and 3.
     */
    private static final int[][] CHAR_FRAME_X = {
        {0, 16, 30, 44, 60, 74, 90, 104},
        {0, 11, 25, 42, 55, 66, 79, 96},
        {0, 16, 30, 44, 60, 74, 90, 104},
        {0, 11, 25, 42, 55, 66, 79, 96}};
    /**
     * Width of each facing frame, matching CHAR_FRAME_X. In every row each x plus its width gives
     * the next x, so the frames sit edge to edge; in the first row, for example, 16 + 14 = 30 is
     * where the third frame starts.
     */
    private static final int[][] CHAR_FRAME_W = {
        {16, 14, 14, 16, 14, 16, 14, 14},
        {11, 14, 17, 13, 11, 13, 17, 14},
        {16, 14, 14, 16, 14, 16, 14, 14},
        {11, 14, 17, 13, 11, 13, 17, 14}
    };
    /**
     * Cell height of the hole-in-one strip, /h1.png to /h4.png (animKind 1), per character.
     * loadCharAnimation passes it to TileStrip.setup together with the full image width.
     */
    private static final int[] ANIM_HEIGHTS_A = {48, 36, 36, 36};
    /**
     * Cell height of the other result strip, /s1.png to /s4.png (animKind 2), per character.
     */
    private static final int[] ANIM_HEIGHTS_B = {42, 36, 39, 36};
    /**
     * Copied into animTicks for the animKind 2 animation. tick() takes one off each time the strip
     * shows its last frame, so character 1 plays the strip three times before updateResult can
     * leave state 25.
     */
    private static final byte[] ANIM_LOOPS = {1, 3, 1, 1}; // animation loops per character

    // start of the putter line relative to the character frame: [character][direction][x, y]
    private static final int[][][] PUTTER_SHAFT_OFFSETS = {
        {
            {8, 21}, {4, 21}, {3, 21}, {7, 19},
            {7, 19}, {8, 19}, {10, 21}, {9, 21}
        },
        {
            {5, 21}, {3, 21}, {4, 21}, {5, 19},
            {5, 19}, {9, 19}, {12, 21}, {10, 21}
        },
        {
            {8, 21}, {4, 21}, {3, 21}, {7, 19},
            {7, 19}, {8, 19}, {10, 21}, {9, 21}
        },
        {
            {5, 21}, {3, 21}, {4, 21}, {5, 19},
            {5, 19}, {9, 19}, {12, 21}, {10, 21}
        }
    };
    // putter head relative to the ball: [direction][swing step][x, y]
    private static final int[][][] PUTTER_HEAD_OFFSETS = {
        {
            {-3, 0}, {-5, 0}, {-6, -1}, {-8, -1}
        },
        {
            {-1, -1}, {-3, -1}, {-4, -2}, {-6, -2}
        },
        {
            {0, 0}, {0, -1}, {0, -2}, {0, -3}
        },
        {
            {1, -1}, {3, -1}, {4, -2}, {6, -2}
        },
        {
            {3, 0}, {5, 0}, {6, -1}, {8, -1}
        },
        {
            {1, 0}, {3, 0}, {4, 1}, {6, 1}
        },
        {
            {0, 0}, {0, -1}, {0, -2}, {0, -3}
        },
        {
            {-1, 0}, {-3, 0}, {-4, 1}, {-6, 1}
        }
    };

    // graphics target of the static drawing helpers
    public static Graphics currentGraphics;
    /**
     * In this class only paint locks this object, and it holds it for the whole drawing pass.
     */
    public static Object paintLock = new Object();
    /**
     * Owning MIDlet. The loop calls its exitApp, sets its saveOnExit flag when memory runs out,
     * and hands it to each TileMap that is created.
     */
    public final SuperPuttMIDlet midlet;
    /**
     * Set once the result animation has been drawn; the animation only
     * advances after that.
     */
    private boolean animationDrawn = false;
    /**
     * Raised by saveEnteredName when a total under coursePar opens the next course. recordScore
     * then routes to the unlock screen, state 9, instead of the high score table. setState clears
     * it on every entry to state 10.
     */
    private boolean courseUnlocked = false;
    /**
     * One-frame delay flag. It is set on entry to states 2 and 22 and cleared by the first run()
     * pass, so that state's screen is painted once before its work runs: the switch to returnState
     * in state 2, and launchBall in state 22.
     */
    private boolean drawFirst = false;
    /**
     * True while a course is in progress and should be resumed at start-up. setupCourse sets it;
     * checkHighScore, the pause menu's quit option and the star key on the start-up screens clear
     * it. writeState stores it, and loadGame reads the game fields back only when it is set.
     */
    private boolean hasSavedGame = false;
    /**
     * Toggled by GAME_A while aiming. While true, drawCharacter draws only the ball. It is cleared
     * on entry to states 16, 18 and 23.
     */
    private boolean mapVisible = false;
    /**
     * Records whether settings and help were opened from the pause menu. If so, onBack returns to
     * state 14; otherwise it returns to the main menu, state 4.
     */
    private boolean inGame;
    /**
     * While this is false, updateResult plays song messageKind once and then sets it. setState
     * sets it to true for a shot that did not finish the hole, so that case plays no music.
     */
    private boolean resultMusicPlayed = false;
    /**
     * Direction of the putter swing in state 23. tick() raises swingStep while this is false and
     * lowers it while true; waitForSwing flips it when swingStep reaches 3.
     */
    private boolean swingReturning = false;
    /**
     * Makes updateLoading read the record store only on its first pass through state 0.
     */
    private boolean recordsLoaded = false;
    private boolean soundOn = true;
    /**
     * Set by tick() after the course tiles have advanced a frame. paint passes it to course.paint
     * and clears it right away, so it is true for at most one paint per animated tick.
     */
    private boolean repaintCourse = false;
    /**
     * Number of plays of the result animation still to run. tick() decrements it each time the
     * strip reaches its last frame, and updateResult waits for zero before leaving state 25. A
     * hole in one sets 3; a bad score sets the character's ANIM_LOOPS entry.
     */
    private byte animTicks = 0;
    /**
     * First high score row on screen. The scroll handlers keep it from 0 to 10 - visibleRows, and
     * it goes back to 0 whenever the course shown changes.
     */
    private byte menuScroll = 0;
    private byte animKind = 0; // 1 = hole in one, 2 = bad score
    /**
     * Counts down from 2 with each pound key on the start-up screens. At 0, the star and pound
     * keys in the aiming state skip or replay the hole.
     */
    private byte holeCodeStep = 2;
    /**
     * Course being selected or played, 0 to 4. It indexes HOLE_PARS, START_ANGLES and the high
     * score tables, and picks the course name from text entry 73 onward.
     */
    private byte courseIndex = 0;
    private byte holeIndex; // hole to be played
    /**
     * -1 after setupCourse means no turn has begun yet. Entering state 19 turns it into 0, and
     * until then paint in state 19 draws only the course.
     */
    private byte activePlayer; // identify the current player
    /**
     * Current screen. It is -1 until startGame sets 0, and only setState writes it. Any value of
     * 29 or more makes run() exit the MIDlet.
     */
    private byte gameState = -1;
    /**
     * Player whose shot has just been resolved in state 25. setState picks the next activePlayer
     * from it, and paint and updateResult draw and move this player's ball while the result shows.
     * It is -1 until the first shot of a hole is resolved.
     */
    private byte lastActivePlayer = 1;
    /**
     * Highlighted item of the current screen. Its meaning depends on the state: a menu entry, a
     * course, the player count minus one, or a character.
     */
    private byte menuCursor;
    /**
     * Number of players recordScore has already handled after a course. It is reset to 0 on entry
     * to state 10.
     */
    private byte entriesOffered;
    /**
     * State that the transition state 2 switches to. Callers set it before calling setState(2);
     * for every other state, setState makes the new state itself the return target.
     */
    private byte returnState = -1;
    private byte playerCount = 1;
    /**
     * Par of the holes started so far. startHole adds each new hole's par, and drawScoreTable
     * compares each player's total with it.
     */
    private byte totalPar;
    private byte powerChange = 0; // power change: 1 = increasing, -1 = decreasing, 0 = none
    /**
     * Row that recordScore moved the new high score into. saveEnteredName writes the typed name
     * into this row, and drawNameEntry shows it as the rank.
     */
    private byte bestRowIndex;
    /**
     * Player picking a character in state 7, 0 or 1.
     */
    private byte playerCursor = 0;
    /**
     * Character whose frames are in charSprites, or -1 when none are loaded. drawAimLine also uses
     * it to pick the putter shaft offsets.
     */
    private byte loadedCharIndex = -1;
    /**
     * Sum of the nine pars of the current course. A total below it can unlock the next course.
     */
    private byte coursePar;
    /**
     * Course progress kept aside while the start-up key sequence unlocks every course, so that
     * writeState can store the real progress.
     */
    private byte savedMaxCourse;
    /**
     * State of the start-up key sequence: 2 at first, 1 after pound, and 0 after a following 9,
     * which sets maxCourse to 4.
     */
    private byte courseCodeStep = 2;
    /**
     * Highest course index that can be chosen. Course select and high scores stop their cursor
     * here, and state 9 raises it by one.
     */
    private byte maxCourse;
    /**
     * Best totals per [course][row], in ascending order from row 0. resetScores fills every row
     * with 72.
     */
    private byte[][] highScores;
    /**
     * Raw text table read from /sz.d: two-byte offsets at the front, then the text bytes that
     * readString slices.
     */
    private byte[] resourceData;
    private int aimTurn; // aim rotation: 1 = left, -1 = right, 0 = none
    /**
     * Colour cycled by animateColors and painted as the whole background of state 9.
     */
    private int backgroundColor = 0;
    /**
     * Credits page to draw, one per second of state 15. It starts at -2, so no page is drawn
     * before the first update.
     */
    private int creditsPage = -2;
    /**
     * Position in the name being edited. The name entry code keeps it between 0 and 2.
     */
    private int nameCursor = 0;
    /**
     * Incremented once per 100 ms tick. It drives the aim dot fade, the blinking name cursor and
     * the bobbing edge arrows.
     */
    private int frameCounter = 0;
    /**
     * First help line on screen. The scroll handlers keep it from 0 to textLines.size() -
     * visibleListRows.
     */
    private int scrollIndex = 0;
    /**
     * Number of repeated presses of the same digit key. It picks the letter in that key's
     * KEY_CHARS row, taken modulo the row length.
     */
    private int letterRepeat = 0;
    /**
     * Buffer for up to 32 encoded key events, filled by the UI callbacks and drained by
     * processEvents. Bit 0x800000 marks a release.
     */
    private int[] eventQueue;
    private int eventCount = 0;
    /**
     * Event code of the last letter key, or -1 when the next key starts a fresh letter. Pressing
     * the same code again cycles the letter instead of moving on.
     */
    private int lastKeyCode = -1;
    /**
     * Camera offset added to course screen coordinates. panCamera keeps it between cameraMinX and
     * 0, and likewise cameraY between cameraMinY and 0.
     */
    private int cameraX = 0;
    private int cameraY = 0;
    /**
     * Lowest camera offsets: the canvas size minus the course size, or 0 when the course fits on
     * screen. They are set when a course finishes loading.
     */
    private int cameraMinX = 0;
    private int cameraMinY = 0;
    /**
     * Number of high score rows that fit on screen, computed by layoutMetrics. It limits
     * menuScroll and the rows drawn.
     */
    private int visibleRows = 4;
    /**
     * Number of help lines that fit on screen, computed by layoutMetrics.
     */
    private int visibleListRows = 6;
    /**
     * Pan direction held in state 21, -1, 0 or 1 per axis. scrollCamera multiplies its step by
     * these values.
     */
    private int panX = 0;
    private int panY = 0;
    /**
     * Lit height of the power bar in pixels, from 0 to the bar strip's stride, derived from
     * powerLevel.
     */
    private int powerBarHeight = 0;
    /**
     * Putter swing step, 0 to 3, used as an index into PUTTER_HEAD_OFFSETS. tick() changes it only
     * in state 23.
     */
    private int swingStep = 0;
    private int messageColor = 0xFFFFFF;
    /**
     * Song updateResult plays for a finished hole: 1 for a hole in one, 2 under par, 3 at par, 4
     * over par, and 7 when the stroke limit is reached.
     */
    private int messageKind = 0;
    /**
     * Milliseconds of the shot shown so far. Each frame adds at most 200, so a slow frame cannot
     * skip far along the path.
     */
    private int flightTime = 0;
    /**
     * Each index is a fixed slot filled by layoutMetrics and read by the draw methods. Slots 133
     * and 134 hold the small and large font heights, which many other slots are built from; slots
     * 0 and 76 are zero.
     */
    private int[] layoutTable = new int[140]; // screen layout metrics
    /**
     * Surface height at puttPoint, kept with it so the character and the result animation are
     * drawn where the shot was taken.
     */
    private int puttHeight = 0;
    /**
     * Path segment reached on the previous flight frame. updateFlight asks for the flags between
     * it and the current segment, so a flag passed between two frames is still seen.
     */
    private int lastSegment = 0;
    /**
     * Shot strength passed to BallSimulator.simulate. updatePower keeps it between 13107 and
     * 65536, and each turn starts at 39321.
     */
    private int powerLevel = 32768;
    /**
     * Time the current turn key was pressed, used for the faster turn after one second. It is -1
     * when no key is held.
     */
    private long aimStartTime = -1;
    private long lastAimTime = -1;
    /**
     * Start of the current 100 ms tick, or -1 before the first one.
     */
    private long lastTickTime = -1;
    /**
     * Time the last key was handled. It is the start time for held keys, and name entry uses it to
     * confirm a letter after an idle second.
     */
    private long lastInputTime = -1;
    private long lastPanTime = -1;
    private long lastPowerTime = -1;
    private long unusedTime = -1;
    private long lastFlightTime = 0;
    private long panStartTime = -1;
    private long powerStartTime = -1;
    /**
     * Milliseconds that state 25 waits before leaving. setState sets 1000 on entering state 19 and
     * 3000 for a finished hole, and updateResult extends it by the time spent loading the
     * animation.
     */
    private long stateTimeout = 0;
    /**
     * Milliseconds since the current state began, recomputed at the start of each run() pass.
     */
    private long stateElapsed = 0;
    private long stateStartTime = 0;
    private Display display;
    private String holeLabel = null;
    private String playerName = new String("AAA");
    private String parLabel = null;
    /**
     * Text of the result box in state 25, or null for no box. messageColor fills the box.
     */
    private String messageText = null;
    private String strokeText = null;
    /**
     * Names matching highScores. A row's name is null between recordScore inserting the score and
     * saveEnteredName filling in the name.
     */
    private String[][] highScoreNames = new String[5][10];

    private TileMap course; // current course layout

    /**
     * Both players are created in the constructor and never replaced. playerCount says how many
     * take part, and the per-player loops stop at it.
     */
    private Actor[] players = new Actor[2];
    /**
     * Shot model of the loaded course. It is created once loading completes and dropped together
     * with the course.
     */
    private BallSimulator shotPhysics;
    /**
     * Scratch points for drawing. pointA and pointB are replaced by the Vec2 that course.toScreen
     * returns, while pointD is reused in place.
     */
    private Vec2 pointA = new Vec2(0, 0);
    private Vec2 pointB = new Vec2(0, 0);
    /**
     * Ball position when the current turn began. The character and the result animation are drawn
     * here while the ball moves.
     */
    private Vec2 puttPoint = new Vec2(0, 0);
    private Vec2 pointD = new Vec2(0, 0);

    // misc objects
    private Font smallFont;
    private Font largeFont;
    /**
     * Single-image screens. Each is loaded when its state is entered and set to null after use so
     * the memory can be reclaimed.
     */
    private TileStrip scoreTableSprite = null;
    private TileStrip introSprite = null;
    private TileStrip logoSprite = null;
    private TileStrip splashSprite = null;
    /**
     * Cells cut from /mi.png using MENU1_RECTS and from /mm.png using MENU2_RECTS. setState loads
     * and frees them as menu screens are entered and left.
     */
    private TileStrip[] menuSprites1;
    private TileStrip[] menuSprites2;
    private TileStrip[] hudSprites;
    private TileStrip animSprite = null;
    private TileStrip[] charSprites = null;
    private Random random;
    private Vector textLines = new Vector(); // help text lines
    private Command leftCommand;
    private Command rightCommand;
    /**
     * One realized MIDI player per song in /s.s, indexed by the playMusic argument. A slot stays
     * null if its song failed to load.
     */
    private Player[] musicPlayers;
    public int canvasWidth;
    public int canvasHeight;
    /**
     * Player started last, kept so the next playMusic can stop and rewind it.
     */
    private Player currentMusic = null;
    private int currentMusicIndex = -1;

    /**
     * Sets things up in dependency order. The text table comes first, since layoutMetrics,
     * buildHelpText and every label read it through readString. The layout comes next, since
     * buildHelpText wraps to layoutTable[90]. Music and the two players follow. The game loop does
     * not start until startGame is called.
     */
    public SuperPuttCanvas(final SuperPuttMIDlet midlet, final Display display) {
        highScores = new byte[5][10];

        this.midlet = midlet;
        // The canvas size is read once here, and every layout value is derived from these two
        // fields.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        setCommandListener(this);

        loadResources();
        layoutMetrics();

        buildHelpText();
        // 32 slots. keyPressed and keyReleased stop adding at 32, and commandAction at 31, because
        // it adds a press and a release together.
        eventQueue = new int[32];
        eventCount = 0;
        lastInputTime = System.currentTimeMillis();
        playerCount = 1;
        courseIndex = 0;
        this.display = display;
        loadMusicData();

        players[0] = new Actor((byte) 9);
        players[1] = new Actor((byte) 9);
        players[1].kind = 1; // second player starts with the second character

        maxCourse = 0;
        playerName = new String("AAA");

        // Default table of 72 and AAA in every row; loadGame overwrites it later when a saved
        // record exists.
        resetScores();

        menuCursor = 0;
        inGame = false;
    }

    /**
     * Shows an error alert built from text entries 137 and 138 for five seconds, then sleeps five
     * seconds on the calling thread, so the caller waits until the alert has gone.
     */
    public void showErrorAlert() {
        final Alert a = new Alert(readString(137));
        a.setTimeout(5000);
        a.setString(readString(138));
        a.setType(AlertType.ERROR);
        display.setCurrent(a);
        try {
            Thread.sleep(5000);
        } catch (Exception e) {
        }
    }

    private void layoutMetrics() { // integer metrics for all screens

        // Font heights come first because most of the slots below are measured in small or large
        // font lines.
        layoutTable[133] = smallFont.getHeight();
        layoutTable[134] = largeFont.getHeight();

        layoutTable[76] = 0;
        layoutTable[0] = 0;

        int w = MENU1_RECTS[0][3]; // title bar height
        // Shift binds more loosely than plus and minus, so this is (canvasHeight - layoutTable[0]
        // + w) / 2. On a 208-pixel canvas with the 66-pixel title bar it is 137, halfway between
        // the bottom of the title bar and the bottom of the screen.
        int centerY = canvasHeight - layoutTable[0] + w >> 1;
        // Fixed pixel sizes. w2 is how far a selected icon rises, and w3 to w7 are the distances
        // of the icon tops above the baseline sh8.
        int w2 = 9;
        int w3 = 30;
        int w4 = 27;
        int w5 = 24;
        int w6 = 28;
        int w7 = 18;

        // MAIN MENU
        int w8 = canvasWidth - MENU1_RECTS[3][2] - MENU1_RECTS[2][2] - MENU2_RECTS[2][2] - MENU2_RECTS[3][2];
        // Height left below the title bar after the label line, the rise and two icon slots; sh8
        // puts the icon baseline a third of this lower.
        int h8 = canvasHeight - layoutTable[0] - w - layoutTable[133] - w2 - (w3 << 1);
        int sh8 = w + h8 / 3 + w2 + w3;

        // The main menu label goes below the icons, another third of the free height lower.
        layoutTable[95] = sh8 + w3 + h8 / 3 + 1;
        layoutTable[2] = w8 / 5;
        layoutTable[3] = sh8 - w3;
        layoutTable[4] = layoutTable[3] - w2;
        layoutTable[5] = MENU2_RECTS[2][2] + w8 * 2 / 5;
        layoutTable[6] = sh8 - w4;
        layoutTable[7] = layoutTable[6] - w2;
        layoutTable[8] = MENU2_RECTS[2][2] + MENU2_RECTS[3][2] + w8 * 3 / 5;
        layoutTable[9] = sh8 - w5;
        layoutTable[10] = layoutTable[9] - w2;
        layoutTable[11] = MENU2_RECTS[2][2]
            + MENU2_RECTS[3][2]
            + MENU2_RECTS[2][2]
            + w8 * 4 / 5;
        layoutTable[12] = sh8 - w6;
        layoutTable[13] = layoutTable[12] - w2;

        // COURSE SELECT
        int h9 = canvasHeight - layoutTable[0] - w - layoutTable[133] * 2 - MENU2_RECTS[6][3];
        layoutTable[96] = w + h9 / 4 + 1;
        // The picture is centred across the screen. Slots 17 and 18 place the arrows 4 pixels
        // outside its left and right edges, and slot 16 centres them vertically on it.
        layoutTable[14] = (canvasWidth - MENU2_RECTS[6][2]) >> 1;
        layoutTable[15] = w + h9 * 2 / 4 + layoutTable[133];
        layoutTable[97] = w + h9 * 3 / 4 + layoutTable[133] + MENU2_RECTS[6][3] + 1;
        layoutTable[16] = layoutTable[15] + ((MENU2_RECTS[6][3] - MENU2_RECTS[0][3]) >> 1);
        layoutTable[17] = layoutTable[14] - 4 - MENU2_RECTS[0][2];
        layoutTable[18] = layoutTable[14] + MENU2_RECTS[6][2] + 4;

        // PLAYER SELECT
        layoutTable[24] = 48;
        layoutTable[25] = 63;
        // Player select: two 48 by 63 panels, with the spare width split into thirds. On a
        // 176-pixel canvas the spare width is 80, so the panels start at x 26 and 101.
        int w2f = canvasWidth - layoutTable[24] * 2;
        int h2f = canvasHeight - layoutTable[0] - w - layoutTable[133] - layoutTable[25] - 3;
        layoutTable[98] = w + h2f / 3 + 1;
        layoutTable[26] = w2f / 3;
        layoutTable[27] = layoutTable[24] + w2f * 2 / 3;
        layoutTable[28] = w + h2f * 2 / 3 + layoutTable[133];
        // One character picture is centred in the first panel; slots 30 and 31 put two pictures
        // side by side in the second panel.
        layoutTable[29] = layoutTable[26] + 1 + (layoutTable[24] - MENU2_RECTS[11][2] >> 1);
        layoutTable[30] = layoutTable[27] + 1;
        layoutTable[31] = layoutTable[27] + MENU2_RECTS[11][2];
        layoutTable[32] = layoutTable[28] + 3;

        // CHARACTER SELECT
        layoutTable[33] = 48;
        layoutTable[34] = 63;
        // Character select: a single 48 by 63 panel, centred across the screen, with the free
        // height split into thirds as in player select.
        int hcshc = canvasHeight - layoutTable[0] - w - layoutTable[133] - layoutTable[34];
        layoutTable[99] = w + hcshc / 3 + 1;
        layoutTable[35] = canvasWidth - layoutTable[33] >> 1;
        layoutTable[36] = w + hcshc * 2 / 3 + layoutTable[133];
        layoutTable[37] = layoutTable[35] + 1 + (layoutTable[33] - MENU2_RECTS[11][2] >> 1);
        layoutTable[38] = layoutTable[36] + 3;
        layoutTable[39] = layoutTable[36] + (layoutTable[34] - MENU2_RECTS[0][3] >> 1);
        layoutTable[40] = layoutTable[35] - 4 - MENU2_RECTS[0][2];
        layoutTable[41] = layoutTable[35] + layoutTable[33] + 4;

        // PAUSE MENU
        int w2l = canvasWidth - MENU1_RECTS[3][2] - MENU1_RECTS[2][2] - MENU1_RECTS[4][2];
        layoutTable[42] = w2l / 4;
        layoutTable[43] = sh8 - w4;
        layoutTable[44] = layoutTable[43] - w2;
        layoutTable[45] = MENU2_RECTS[3][2] + w2l * 2 / 4;
        layoutTable[46] = sh8 - w5;
        layoutTable[47] = layoutTable[46] - w2;
        layoutTable[48] = MENU2_RECTS[3][2] + MENU2_RECTS[2][2] + w2l * 3 / 4;
        layoutTable[49] = sh8 - w7;
        layoutTable[50] = layoutTable[49] - w2;

        // HUD score panel and scroll arrows
        layoutTable[54] = 4;
        layoutTable[55] = 2;
        // The score panel starts 4 pixels from the left and 2 from the top, is canvasWidth - 4
        // wide, and is one small font line plus 2 pixels tall.
        layoutTable[56] = canvasWidth - layoutTable[54];
        layoutTable[57] = layoutTable[133] + 2;
        layoutTable[58] = 2;
        layoutTable[59] = 2;
        layoutTable[60] = 2;
        // Edge arrows for camera scroll mode: the left and right arrows are centred vertically at
        // the screen sides, and the up and down arrows centred horizontally at the top and bottom,
        // each 2 pixels in from the edge.
        layoutTable[61] = canvasHeight - HUD_RECTS[5][3] >> 1;
        layoutTable[62] = canvasWidth - HUD_RECTS[6][2] - 2;
        layoutTable[63] = canvasHeight - HUD_RECTS[6][3] >> 1;
        layoutTable[64] = canvasWidth - HUD_RECTS[3][2] >> 1;
        layoutTable[65] = 2;
        layoutTable[66] = canvasWidth - HUD_RECTS[4][2] >> 1;
        layoutTable[67] = canvasHeight - HUD_RECTS[4][3] - 2;
        layoutTable[68] = layoutTable[133] + 2;

        // power meter
        layoutTable[69] = canvasHeight;
        layoutTable[70] = 1;
        layoutTable[72] = canvasWidth - 1;
        layoutTable[78] = 2;
        // Power meter frame top. Shift binds last, so this is (canvasHeight + 28 - 98) / 2, which
        // is 69 on a 208-pixel canvas. The bar inside starts 3 pixels right of and 10 pixels below
        // the frame.
        layoutTable[79] = layoutTable[69] + HUD_RECTS[2][3] - HUD_RECTS[0][3] >> 1;
        layoutTable[80] = layoutTable[78] + 3;
        layoutTable[81] = layoutTable[79] + 10;

        // score table
        layoutTable[82] = canvasWidth - 176 >> 1;
        layoutTable[83] = 0;
        layoutTable[85] = 12;
        layoutTable[77] = 18;
        layoutTable[84] = layoutTable[82] + 42;

        // SETTINGS
        layoutTable[51] = 6;
        layoutTable[52] = canvasWidth - 6;
        layoutTable[53] = w + 3;

        // HELP
        layoutTable[126] = 2;
        layoutTable[127] = w + layoutTable[76];
        layoutTable[91] = layoutTable[133];
        // Number of help lines that fit between the title bar and the bottom, at one small font
        // line each.
        visibleListRows = (canvasHeight - layoutTable[0] - layoutTable[127]) / layoutTable[91];
        layoutTable[86] = canvasWidth - MENU1_RECTS[8][2] - 3;
        layoutTable[87] = w + 3;
        layoutTable[88] = layoutTable[86];
        layoutTable[89] = canvasHeight - layoutTable[0] - MENU1_RECTS[9][3] - 3;
        layoutTable[90] = layoutTable[86] - layoutTable[126] - 3; // help text wrap width

        layoutTable[92] = 1;
        layoutTable[93] = canvasWidth - 1;
        layoutTable[94] = canvasHeight - (layoutTable[0] + layoutTable[133] >> 1) + 2;

        // HIGH SCORES
        layoutTable[100] = w + layoutTable[76];
        layoutTable[116] = layoutTable[100] + layoutTable[133];
        layoutTable[117] = layoutTable[116] + (layoutTable[133] - MENU2_RECTS[0][3] >> 1);
        layoutTable[118] = canvasWidth - MENU1_RECTS[8][2] - 4;
        layoutTable[119] = layoutTable[116] + layoutTable[133];
        layoutTable[120] = layoutTable[119];
        // Number of high score rows that fit between the first row and the bottom. With a
        // 208-pixel canvas and a 16-pixel font: (208 - 98) / 16 = 6.
        visibleRows = (canvasHeight - layoutTable[0] - layoutTable[119]) / layoutTable[133];
        // The down arrow sits level with the bottom of the last visible row.
        layoutTable[121] = layoutTable[119] + visibleRows * layoutTable[133] - MENU1_RECTS[9][3];
        layoutTable[124] = 4 + MENU1_RECTS[8][2] + 4;
        // Row columns: the rank at slot 124, the name 20 pixels further right at slot 122, and the
        // score right-aligned at slot 123.
        layoutTable[122] = 4 + layoutTable[124] + 16;
        layoutTable[123] = layoutTable[118] - 4;

        // NAME ENTRY
        layoutTable[101] = w + layoutTable[76];
        layoutTable[102] = canvasHeight - layoutTable[0] - layoutTable[133] - 3;
        // The name entry row is centred vertically on centerY.
        layoutTable[125] = centerY - (layoutTable[133] >> 1);

        // score table rows
        layoutTable[103] = layoutTable[83] + 63 + (layoutTable[77] - layoutTable[133] >> 1) + layoutTable[76];
        layoutTable[108] = layoutTable[83] + 121 + (layoutTable[77] - layoutTable[133] >> 1) + layoutTable[76];
        layoutTable[109] = layoutTable[83] + 139 + (layoutTable[77] - layoutTable[133] >> 1) + layoutTable[76];
        layoutTable[105] = layoutTable[82] + 10;
        layoutTable[106] = layoutTable[82] + 157;
        layoutTable[104] = layoutTable[83] + 85 + (layoutTable[77] - layoutTable[133] >> 1) + layoutTable[76];
        layoutTable[107] = layoutTable[83] + 103 + (layoutTable[77] - layoutTable[133] >> 1) + layoutTable[76];

        // hud
        layoutTable[110] = layoutTable[58] + 6;
        layoutTable[111] = layoutTable[59] + layoutTable[76] + 6;
        layoutTable[112] = layoutTable[58] + HUD_RECTS[2][2] + 3;
        layoutTable[113] = layoutTable[55] + (layoutTable[57] - layoutTable[133] >> 1) + layoutTable[76];
        layoutTable[114] = canvasWidth - 4;

        // hole loading screen
        layoutTable[23] = 12;
        // Hole loading screen. The progress bar is 12 pixels tall and canvasWidth - 48 wide,
        // centred, with its bottom 10 pixels above the bottom of the screen. The status line sits
        // just above the bar, and the title, hole name and par lines are centred in the space
        // above that.
        layoutTable[22] = canvasWidth - 48;
        layoutTable[20] = canvasWidth - layoutTable[22] >> 1;
        layoutTable[21] = canvasHeight - layoutTable[23] - 10;
        layoutTable[75] = layoutTable[21] - layoutTable[133] - 4;
        layoutTable[115] = 5 + layoutTable[75] - layoutTable[134] - 8 - layoutTable[133] * 2 >> 1;
        layoutTable[74] = layoutTable[115] + layoutTable[134] + 4;
        layoutTable[19] = layoutTable[74] + layoutTable[133] + 4;

        // reset confirmation
        layoutTable[128] = centerY - layoutTable[133] - 2;
        layoutTable[129] = centerY + 2;

        // credits
        layoutTable[130] = layoutTable[133]; // line height
        layoutTable[131] = 0; // gap inside a group
        layoutTable[132] = 4; // gap between groups
        // Top of each credits page, chosen to centre its block of lines. Page 0 has four lines and
        // three group gaps, so its top is (canvasHeight - 4 lines - 3 * 4) / 2; the other pages
        // use their own line and gap counts from drawCreditsScreen.
        layoutTable[135] = canvasHeight - layoutTable[130] * 4 - layoutTable[132] * 3 >> 1;
        layoutTable[136] = canvasHeight - layoutTable[130] * 5 - layoutTable[131] - layoutTable[132] * 3 >> 1;
        layoutTable[137] = canvasHeight - layoutTable[130] * 4 - layoutTable[132] * 3 >> 1;
        layoutTable[138] = canvasHeight - layoutTable[130] * 6 - layoutTable[131] * 4 - layoutTable[132] >> 1;
        layoutTable[139] = canvasHeight - layoutTable[130] * 3 - layoutTable[131] - layoutTable[132] >> 1;
    }

    // record store access
    private synchronized boolean loadGame() {
        // Reads record 1 of superputt.data in exactly the field order writeState uses. It returns
        // false when the store is missing, unreadable or too short, and any fields read before the
        // failure keep their new values. updateLoading calls it once and creates a fresh store
        // when it returns false.
        boolean result = true;
        RecordStore scoreStr = null;

        try {
            // Opening with false throws when no store exists instead of creating an empty one, and
            // that is how a first start is detected.
            scoreStr = RecordStore.openRecordStore("superputt.data", false);

            if (scoreStr != null) {
                // Record 1 is the only record; saveNewGame adds it as the first record of a fresh
                // store.
                byte[] temp = new byte[scoreStr.getRecordSize(1)];
                scoreStr.getRecord(1, temp, 0);

                ByteArrayInputStream dataIn = new ByteArrayInputStream(temp);
                DataInputStream dataStream = new DataInputStream(dataIn);

                soundOn = dataStream.readBoolean();
                maxCourse = dataStream.readByte();
                playerName = dataStream.readUTF();

                for (int i = 0; i < 5; i++) {
                    for (int z = 0; z < 10; z++) {
                        highScores[i][z] = dataStream.readByte();
                        highScoreNames[i][z] = dataStream.readUTF();
                    }
                }

                // A single byte that writeState writes as 0; it is read and discarded to keep the
                // fields after it in step.
                dataStream.readByte();
                hasSavedGame = dataStream.readBoolean();

                // The game fields are always written but read only when a game is in progress;
                // otherwise the fields keep the values they had.
                if (hasSavedGame) {
                    courseIndex = dataStream.readByte();
                    holeIndex = dataStream.readByte();
                    playerCount = dataStream.readByte();
                    activePlayer = dataStream.readByte();
                    for (int z = 0; z < 2; z++) {
                        players[z].finished = dataStream.readBoolean();
                        players[z].hidden = dataStream.readBoolean();
                        players[z].kind = dataStream.readByte();
                        for (int i = 0; i < 9; i++) {
                            players[z].strokes[i] = dataStream.readByte();
                        }
                        players[z].position.x = dataStream.readInt();
                        players[z].position.y = dataStream.readInt();
                        // Only the turn's starting spot, origin, is saved, so both position and
                        // origin are set from it.
                        players[z].origin.x = players[z].position.x;
                        players[z].origin.y = players[z].position.y;
                        players[z].aimAngle = dataStream.readInt();
                    }
                }
            } else {
                result = false;
            }
        } catch (RecordStoreException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        } finally {
            // The store is closed on every path, including a failure after it was opened.
            try {
                if (scoreStr != null) {
                    scoreStr.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return result;
    }

    /**
     * Replaces the store with a new one holding a single record built from the current fields, so
     * that saveGame's setRecord(1) will find it. Deleting a store that does not exist throws, and
     * that exception is ignored.
     */
    private synchronized boolean saveNewGame() {
        boolean result = true;

        try {
            try {
                RecordStore.deleteRecordStore("superputt.data");
            } catch (RecordStoreException se) {
            }
            RecordStore scoreStr = RecordStore.openRecordStore("superputt.data", true);
            if (scoreStr != null) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                writeState(byteOut);

                byte[] temp = byteOut.toByteArray();
                scoreStr.addRecord(temp, 0, temp.length);
                scoreStr.closeRecordStore();
            } else {
                result = false;
            }
        } catch (RecordStoreException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Overwrites record 1 with the current fields, returning false if the store cannot be opened
     * or written. It is called when a hole starts, when settings are left, after a name entry, on
     * a course unlock and at the end of a course.
     */
    public synchronized boolean saveGame() {

        boolean result = true;

        try {
            RecordStore scoreStr = RecordStore.openRecordStore("superputt.data", false);

            if (scoreStr != null) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

                writeState(byteOut);

                byte[] temp = byteOut.toByteArray();
                scoreStr.setRecord(1, temp, 0, temp.length);
                scoreStr.closeRecordStore();
            } else {
                result = false;
            }
        } catch (RecordStoreException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    /**
     * Serializes the settings, the high score tables and the game in progress into one record.
     * loadGame reads the same fields in the same order, so any change here needs the matching
     * change there.
     */
    private void writeState(ByteArrayOutputStream byteOut) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(byteOut);

        dataOut.writeBoolean(soundOn);
        // while all courses are unlocked, store the real progress
        if (courseCodeStep == 0) {
            dataOut.writeByte(savedMaxCourse);
        } else {
            dataOut.writeByte(maxCourse);
        }
        dataOut.writeUTF(playerName);
        for (int i = 0; i < 5; i++) {
            for (int z = 0; z < 10; z++) {
                dataOut.writeByte(highScores[i][z]);
                dataOut.writeUTF(highScoreNames[i][z]);
            }
        }
        dataOut.writeByte(0);
        dataOut.writeBoolean(hasSavedGame);
        // game in progress
        dataOut.writeByte(courseIndex);
        dataOut.writeByte(holeIndex);
        dataOut.writeByte(playerCount);
        dataOut.writeByte(activePlayer);
        for (int z = 0; z < 2; z++) {
            dataOut.writeBoolean(players[z].finished);
            dataOut.writeBoolean(players[z].hidden);
            dataOut.writeByte(players[z].kind);
            for (int i = 0; i < 9; i++) {
                dataOut.writeByte(players[z].strokes[i]);
            }
            // The turn's starting spot, origin, is stored rather than the current position.
            dataOut.writeInt(players[z].origin.x);
            dataOut.writeInt(players[z].origin.y);
            dataOut.writeInt(players[z].aimAngle);
        }
    }

    /**
     * Fills every row of the five courses with 72 and AAA; recordScore admits a new total only if
     * it is lower than row 9. After the reset confirmation, this reaches the store when the
     * settings screen is left, since leaving it saves.
     */
    private synchronized void resetScores() {
        for (int i = 0; i < 5; i++) {
            for (int z = 0; z < 10; z++) {
                highScores[i][z] = 72;
                highScoreNames[i][z] = new String("AAA");
            }
        }
    }

    /**
     * One frame of the game loop: drain the buffered input, refresh stateElapsed, run the current
     * state's update, then tick, repaint and queue itself again with callSerially. Each update
     * decides from stateElapsed or from flags when to call setState.
     */
    public void run() {
        try {
            processEvents();

            // Computed before the switch, so every update in this pass sees the same elapsed time.
            stateElapsed = System.currentTimeMillis() - stateStartTime;

            switch (gameState) {
                case 0:
                    updateLoading();
                    break;
                case 1:
                    waitTitle();
                    break;
                // Transition state. The first pass after setState(2) only clears drawFirst, so
                // paint shows the loading or hole screen once. The next pass switches to
                // returnState, and that setState call does the loading for the new screen.
                case 2:
                    // let the loading screen draw once before switching
                    if (drawFirst) {
                        drawFirst = false;
                    } else {
                        setState(returnState);
                    }
                    break;
                case 3:
                    waitIntro();
                    break;
                case 9:
                    animateColors();
                    break;
                case 15:
                    updateCredits();
                    break;
                case 16:
                    setupCourse();
                    break;
                case 17:
                    startHole();
                    break;
                case 18:
                    resumeGame();
                    break;
                case 19:
                    checkSinglePlayer();
                    break;
                // Aiming: both updates run on every pass and limit themselves to one step per 100
                // ms.
                case 20:
                    updateAim();
                    updatePower();
                    break;
                case 21:
                    scrollCamera();
                    break;
                case 22:
                    // The launch waits for one painted frame, which shows state 22's message box,
                    // before the shot is simulated.
                    if (drawFirst) {
                        drawFirst = false;
                    } else {
                        launchBall();
                    }
                    break;
                case 23:
                    waitForSwing();
                    break;
                case 24:
                    updateFlight();
                    break;
                case 25:
                    updateResult();
                    break;
                case 27:
                    finishHole();
                    break;
                case 28:
                    checkHighScore();
                    break;
                default:
                    break;
            }
            // From state 29 on, the callback is not queued again and the MIDlet exits.
            if (gameState < 29) {
                tick();
                repaint();
                display.callSerially(this);
            } else {
                midlet.exitApp();
            }
        } catch (Exception e) {
            // An exception stops the loop, because this pass never reaches callSerially and so
            // run() is not scheduled again.
            System.out.println("*** Error during run ***\n" + e.getMessage());
            e.printStackTrace();
        } catch (OutOfMemoryError oom) {
            midlet.saveOnExit = true;
            midlet.exitApp();
        }
    }

    // state range checks
    private static final boolean isMenuState(byte state) {
        // Screens drawn over the tiled menu background, states 4 to 15, including name entry, the
        // pause menu and the credits.
        return state >= 4 && state <= 15;
    }

    private static final boolean isOutOfGameMenu(byte state) {
        // Menus reached outside a game, states 4 to 10. Entering this range from any other state
        // frees all game resources.
        return state >= 4 && state <= 10;
    }

    /**
     * Settings, reset confirmation and help, which can be opened from both the main menu and the
     * pause menu.
     */
    private static final boolean isSettingsState(byte state) {
        return state >= 11 && state <= 13;
    }

    /**
     * Picks the soft-key labels for a state from the text table. The left label becomes an OK
     * command and the right label a BACK command. A null label removes the command on that side,
     * while a single space keeps a command there with blank text.
     */
    private void updateCommands(byte state) {
        String left = null;
        String right = null;
        String oneSpace = " ";

        switch (state) {
            case 4:
                left = readString(0);
                right = readString(3);
                break;
            case 5:
            case 6:
            case 7:
            case 11:
            case 14:
                left = readString(0);
                right = readString(1);
                break;
            case 8:
            case 13:
                left = oneSpace;
                right = readString(1);
                break;
            case 10:
                left = readString(0);
                right = readString(30);
                break;
            case 12:
                left = readString(38);
                right = readString(39);
                break;
            // The turn announcement gets a left key only with two players; with one player,
            // checkSinglePlayer moves on at once.
            case 19:
                if (playerCount > 1) {
                    left = readString(2);
                }
                break;
            case 20:
                left = readString(4);
                right = readString(5);
                break;
            case 21:
                left = oneSpace;
                right = readString(1);
                break;
            case 26:
                left = readString(2);
                break;
            default:
                break;
        }

        leftCommand = updateCommand(leftCommand, Command.OK, left);
        rightCommand = updateCommand(rightCommand, Command.BACK, right);
    }

    /**
     * Keeps the existing command when its label already matches, so commands are not removed and
     * added again on every state change. Returns the command now shown, or null if there is none.
     */
    private Command updateCommand(Command oldCmd, int commandType, String text) {
        Command newCmd = oldCmd;

        if (text != null) {
            if (newCmd != null) {
                if (!text.equals(newCmd.getLabel())) {
                    removeCommand(newCmd);
                    newCmd = new Command(text, commandType, 1);
                    addCommand(newCmd);
                }
            } else {
                newCmd = new Command(text, commandType, 1);
                addCommand(newCmd);
            }
        } else {
            if (newCmd != null) {
                removeCommand(newCmd);
                newCmd = null;
            }
        }

        return newCmd;
    }

    /**
     * The only place gameState changes. It records the new state, frees what the old state held,
     * loads the menu images needed for the new range, runs the entry actions of the new state,
     * updates the soft keys and restarts the state clock. If the state does not change, only
     * gameState and returnState are assigned.
     */
    private synchronized void setState(byte newState) {
        System.out.println("setState:" + newState);
        byte oldState = gameState;

        gameState = newState;

        // setState(2) leaves returnState as the caller set it; any other new state becomes the
        // return target itself.
        if (newState != 2) {
            returnState = gameState;
        }
        if (gameState != oldState) {

            // release resources of the state being left
            switch (oldState) {
                // Leaving the launch state, which happens right after simulate has run, requests a
                // garbage collection.
                case 22:
                    System.gc();
                    break;

                case 25:
                    // drop the result animation
                    animKind = 0;
                    animSprite = null;
                    break;
                default:
                    break;
            }

            // Leaving the flight state tells shotPhysics to clear its timeline.
            if (oldState == 24 && shotPhysics != null) {
                shotPhysics.clearTimeline();
            }

            if (oldState == 26) {
                scoreTableSprite = null;
            }

            // Menu images are freed by range using returnState, not gameState. During setState(2),
            // returnState still names the screen after the transition, so moving between menus
            // through state 2 keeps their images. For example, leaving character select, state 7,
            // for a transition to state 16 frees both menu image sets.
            if ((isOutOfGameMenu(oldState) || isSettingsState(oldState)) &&
                    !isOutOfGameMenu(returnState) && !isSettingsState(returnState)) {
                freeMenuImages2();
            }
            if (isMenuState(oldState) && !isMenuState(returnState)) {
                freeMenuImages1();
            }
            // Entering an out-of-game menu from a game or start-up screen drops the HUD, the
            // character frames, the course and the shot model, then loads the cells of /mm.png.
            if (isOutOfGameMenu(gameState) && !isOutOfGameMenu(oldState)) {
                freeHudImages();
                freeCharImages();

                if (course != null) {
                    // With no course object, TileMap's shared data is released through its static
                    // call instead.
                    course.release();
                } else {
                    TileMap.releaseShared();
                }
                course = null;
                shotPhysics = null;
                loadMenuImages2();
            }
            if (isMenuState(gameState) && !isMenuState(oldState)) {
                loadMenuImages1();
            }

            switch (gameState) {
                case 0:
                    loadSplashImage();
                    break;
                case 1:
                    loadTitleImage();
                    break;
                case 2:
                    drawFirst = true;
                    // Progress is reset to 0 so the hole screen's bar starts empty for the next
                    // load.
                    TileMap.loadProgress = 0;
                    break;
                case 3:
                    loadIntroImage();
                    break;
                case 4:
                    menuCursor = 0;
                    inGame = false;
                    break;
                case 5:
                    // Course select and high scores open on the current course; player select
                    // opens on the current player count.
                    menuCursor = courseIndex;
                    break;
                case 6:
                    menuCursor = (byte) (playerCount - 1);
                    break;
                case 7:
                    playerCursor = 0;
                    menuCursor = players[playerCursor].kind;
                    break;
                case 8:
                    menuCursor = courseIndex;
                    menuScroll = 0;
                    break;
                case 9:
                    // Unlock screen: the new course becomes selectable, is saved at once, and its
                    // music starts.
                    maxCourse++;
                    saveGame();
                    playMusic(6, 1);
                    break;
                case 10:
                    inGame = false;
                    entriesOffered = 0;
                    courseUnlocked = false;
                    // Entering name entry checks the first player's total at once; recordScore may
                    // leave state 10 again from inside this call.
                    recordScore();
                    break;
                case 11:
                    menuCursor = 0;
                    break;
                case 13:
                    scrollIndex = 0;
                    break;
                case 14:
                    menuCursor = 0;
                    inGame = true;
                    break;
                case 15:
                    creditsPage = -2;
                    break;
                case 16:
                    mapVisible = false;
                    break;
                case 18:
                    mapVisible = false;
                    break;

                case 19:
                    // The same value is also the wait in state 25 after a shot that does not
                    // finish the hole, since setState changes it there only for finished holes.
                    stateTimeout = 1000;
                    // After setupCourse no player is active yet, so the first turn of a course
                    // goes to player 0.
                    if (activePlayer == -1) {
                        activePlayer = 0;
                    }
                    parLabel = readString(16) + ": " + HOLE_PARS[courseIndex][holeIndex];
                    strokeText = readString(31) + ": " + (players[activePlayer].strokes[holeIndex] + 1);
                    holeLabel = Integer.toString(holeIndex + 1);
                    loadCharImages(players[activePlayer].kind);
                    loadHudImages();

                    // First shot of the hole: place the ball on the simulator at the tee, read
                    // both surface heights and make the ball visible.
                    if (players[activePlayer].strokes[holeIndex] == 0) {
                        shotPhysics.placeBall(activePlayer, players[activePlayer].position);
                        players[activePlayer].height = shotPhysics.lookupSurface(players[activePlayer].position);
                        players[activePlayer].restHeight = shotPhysics.lookupSurface(players[activePlayer].origin);
                        players[activePlayer].updateCell();
                        players[activePlayer].hidden = false;
                    }

                    puttPoint.set(players[activePlayer].position);
                    puttHeight = players[activePlayer].height;
                    aimTurn = 0;
                    // Each turn starts at 39321, so the bar is (39321 - 13107) / 52429 of the bar
                    // strip's stride, about half.
                    powerLevel = 39321;
                    powerBarHeight = FixedMath.integerPart(FixedMath.divide(powerLevel - 13107, 52429)
                            * hudSprites[1].stride);
                    powerChange = 0;

                    // The camera snaps to the ball's screen point raised by 18 pixels, so the
                    // character above the ball stays in view.
                    Vec2 temp = course.toScreen(players[activePlayer].position, players[activePlayer].height);
                    temp.y -= 18;
                    moveCameraTo(temp, true);

                    messageText = null;
                    break;
                case 22:
                    drawFirst = true;
                    break;
                case 23:
                    mapVisible = false;
                    break;
                case 25:
                    // A shot is counted when its result is shown, not when the ball is hit.
                    players[activePlayer].strokes[holeIndex]++;
                    animKind = 0;
                    animTicks = 0;

                    // the seventh stroke ends the hole with a score of 8
                    if (!players[activePlayer].finished && players[activePlayer].strokes[holeIndex] == 7) {
                        players[activePlayer].strokes[holeIndex] = 8;
                        players[activePlayer].finished = true;
                    }
                    // A finished hole's result is checked in this order: one stroke (a hole in
                    // one, even on a par 2), eight or more, more than one over par, one over,
                    // under par, then par. With par 3, for example, 5 strokes plays the bad-score
                    // animation, and 4 strokes shows "1" followed by text 15 in orange.
                    if (players[activePlayer].finished) {
                        stateTimeout = 3000;
                        byte strokes = players[activePlayer].strokes[holeIndex];
                        if (strokes == 1) {
                            animKind = 1;
                            animTicks = 3;
                            resultMusicPlayed = false;
                            messageKind = 1;
                        } else if (strokes >= 8) {
                            resultMusicPlayed = false;
                            messageKind = 7;
                            animKind = 2;
                            animTicks = ANIM_LOOPS[players[activePlayer].kind];
                        } else if (strokes > HOLE_PARS[courseIndex][holeIndex] + 1) {
                            animKind = 2;
                            animTicks = ANIM_LOOPS[players[activePlayer].kind];
                            resultMusicPlayed = false;
                            messageKind = 4;
                        } else if (strokes > HOLE_PARS[courseIndex][holeIndex]) {
                            messageText = (strokes - HOLE_PARS[courseIndex][holeIndex]) + " " + readString(15);
                            messageColor = 0xE09000;
                            resultMusicPlayed = false;
                            messageKind = 4;
                        } else if (strokes < HOLE_PARS[courseIndex][holeIndex]) {
                            messageText = (HOLE_PARS[courseIndex][holeIndex] - strokes) + " " + readString(14);
                            messageColor = 0x408000;
                            resultMusicPlayed = false;
                            messageKind = 2;
                        } else {
                            messageText = readString(16);
                            messageColor = 0x406000;
                            resultMusicPlayed = false;
                            messageKind = 3;
                        }
                    } else {
                        messageText = null;
                        resultMusicPlayed = true;
                        players[activePlayer].origin.set(players[activePlayer].position);
                        players[activePlayer].restHeight = players[activePlayer].height;
                    }
                    // Picks who plays next. With one player it is 0. When both have finished, it
                    // searches back from this hole and takes the player with fewer strokes on the
                    // latest hole they differ, or 0 on a full tie. Otherwise the other player goes
                    // if they are still playing, and the same player goes again if not.
                    lastActivePlayer = activePlayer;
                    activePlayer = 0;
                    if (playerCount > 1) {
                        if (players[0].finished && players[1].finished) {
                            int z;
                            // Example: 3 and 3 strokes on this hole and 2 and 4 on the hole
                            // before. The search passes the tie and picks player 0.
                            for (z = holeIndex; z >= 0; z--) {
                                if (players[0].strokes[z] < players[1].strokes[z]) {
                                    activePlayer = 0;
                                    break;
                                }
                                if (players[1].strokes[z] < players[0].strokes[z]) {
                                    activePlayer = 1;
                                    break;
                                }
                            }
                        } else {
                            if (!players[1 - lastActivePlayer].finished) {
                                activePlayer = (byte) (1 - lastActivePlayer);
                            } else {
                                activePlayer = lastActivePlayer;
                            }
                        }
                    }
                    break;
                case 26:
                    loadScoreTableImage();
                    break;
                default:
                    break;
            }
            // The soft keys are updated on every real state change.
            updateCommands(gameState);

            // The state clock restarts last, after entry actions that may take time themselves.
            stateStartTime = System.currentTimeMillis();
            stateElapsed = 0;
        }
    }

    // Transition update routines

    private void animateColors() {
        // The unlock screen runs for five seconds and then shows the high scores. The colour takes
        // each channel from a sine of the elapsed time, the three sines shifted apart in phase,
        // scaled to 255 and masked to one byte.
        if (stateElapsed > 5000) {
            setState((byte) 8);
        } else {
            backgroundColor = ((FixedMath.integerPart(255 * FixedMath.sin((int) stateElapsed * 206)) & 255) << 16)
                + ((FixedMath.integerPart(255 * FixedMath.sin((int) stateElapsed * 206 + 137258)) & 255) << 8)
                + (FixedMath.integerPart(255 * FixedMath.sin((int) stateElapsed * 206 + 274516)) & 255);
        }
    }

    /**
     * Offers the next player a high score entry, or leaves name entry when no player is left. A
     * total below row 9 replaces that row and then moves up past every strictly higher row.
     * Example: if rows 7 to 9 hold 60, 65 and 72, a total of 63 replaces 72, moves past 65 and
     * stops under 60, leaving bestRowIndex at 8. A total that does not qualify ends name entry at
     * once, without offering the other player an entry.
     */
    private void recordScore() {
        // The next key press starts a fresh letter.
        lastKeyCode = -1;
        // entriesOffered counts players already offered an entry; the better total goes first, the
        // other on the second pass.
        if (entriesOffered < playerCount) {
            // The lower total goes first, player 0 on a tie; the second pass takes the other
            // player.
            if (playerCount != 1
                    && players[0].totalStrokes() > players[1].totalStrokes()) {
                activePlayer = 1;
            } else {
                activePlayer = 0;
            }
            if (entriesOffered == 1) {
                activePlayer = (byte) (1 - activePlayer);
            }
            byte total = players[activePlayer].totalStrokes();
            if (total < highScores[courseIndex][9]) {
                playMusic(5, 1);
                highScores[courseIndex][9] = total;
                // The name stays null until saveEnteredName writes it.
                highScoreNames[courseIndex][9] = null;
                bestRowIndex = 9;
                while ((bestRowIndex > 0) && (highScores[courseIndex][bestRowIndex]
                        < highScores[courseIndex][bestRowIndex - 1])) {
                    byte tempScore = highScores[courseIndex][bestRowIndex];
                    String tempName = highScoreNames[courseIndex][bestRowIndex];
                    highScores[courseIndex][bestRowIndex] = highScores[courseIndex][bestRowIndex - 1];
                    highScoreNames[courseIndex][bestRowIndex] = highScoreNames[courseIndex][bestRowIndex - 1];
                    highScores[courseIndex][bestRowIndex - 1] = tempScore;
                    highScoreNames[courseIndex][bestRowIndex - 1] = tempName;
                    bestRowIndex--;
                }
            } else {
                if (courseUnlocked) {
                    setState((byte) 9);
                } else {
                    setState((byte) 8);
                }
            }
            entriesOffered++;
        } else {
            if (courseUnlocked) {
                setState((byte) 9);
            } else {
                setState((byte) 8);
            }
        }
    }

    /**
     * Stores the typed name in the new row. If this player beat the course par and the next course
     * is not yet open, it marks that course for unlocking. Example: on course 1 with maxCourse 1
     * and par 23, a total of 20 unlocks course 2. It then saves and moves on to the next entry.
     */
    private void saveEnteredName() {
        highScoreNames[courseIndex][bestRowIndex] = new String(playerName);
        // unlock the next course when this one was finished under par
        if (players[activePlayer].totalStrokes() < coursePar
                && courseIndex + 1 < 5
                && courseIndex + 1 > maxCourse) {
            courseUnlocked = true;
        }
        saveGame();
        recordScore();
    }

    // the master "clock"

    private void tick() {
        // Returns at once unless 100 ms have passed, so everything below runs at most ten times a
        // second, however often run() is called.
        if ((System.currentTimeMillis() - lastTickTime < 100) && (lastTickTime != -1)) {
            return;
        }

        lastTickTime = System.currentTimeMillis();

        frameCounter++;

        // The putter swing moves one step per tick; waitForSwing turns it round at 3 and ends the
        // swing at 0.
        if (gameState == 23) {
            if (swingReturning) {
                swingStep--;
            } else {
                swingStep++;
            }
        }

        // Frames advance only after paint has drawn the strip once. Each advance that lands on the
        // last frame uses up one of animTicks.
        if (animSprite != null && animationDrawn && animTicks > 0) {
            animSprite.advance();
            if (animSprite.index == animSprite.offsets.length - 1) {
                animTicks--;
            }
        }

        // advance all course tiles
        if (course != null && TileMap.tileTypes != null && TileMap.loaded
                && gameState >= 19 && gameState <= 25) {
            // Animated course tiles step only in the play states 19 to 25, and a tile marked
            // reversed steps backward.
            repaintCourse = true;
            for (int i = 0; i < TileMap.tileTypes.length; i++) {
                Sprite tile = TileMap.tileTypes[i];
                if (tile.reversed) {
                    tile.frames.retreat();
                } else {
                    tile.frames.advance();
                }
            }
        }
    }

    // ----------
    // userinput.
    // ----------

    public void commandAction(Command c, Displayable s) {
        // A soft key becomes a press and a release of the same bit, 0x400000 for BACK and 0x200000
        // for OK. These are queued like hardware keys, so run() handles them in order with the
        // other keys. Both go in together, which is why the limit here is 31.
        synchronized (eventQueue) {
            if (eventCount < 31) {
                if (c.getCommandType() == Command.BACK) {
                    eventQueue[eventCount++] = 0x400000;
                    eventQueue[eventCount++] = 0x400000 | 0x800000;
                } else if (c.getCommandType() == Command.OK) {
                    eventQueue[eventCount++] = 0x200000;
                    eventQueue[eventCount++] = 0x200000 | 0x800000;
                }
            }
        }
    }

    /**
     * Runs at the start of each run() pass and handles events in arrival order. Presses go to
     * handleKey; events with 0x800000 set go to handleKeyRelease with that bit removed. Afterwards
     * the slots are cleared and the count reset.
     */
    private void processEvents() {
        for (int i = 0; i < eventCount; i++) {
            if ((eventQueue[i] & 0x800000) == 0) {
                handleKey(eventQueue[i]);
            } else {
                handleKeyRelease(eventQueue[i] & ~0x800000);
            }
            eventQueue[i] = 0;
        }
        eventCount = 0;
    }

    /**
     * Queues the mapped event. Key codes that map to no bits are dropped, and events past the 32nd
     * are lost until the next pass drains the queue.
     */
    public void keyPressed(int keyCode) {
        synchronized (eventQueue) {
            if (eventCount < 32) {
                int keyEvent = mapKey(keyCode);
                if (keyEvent != 0) {
                    eventQueue[eventCount++] = keyEvent;
                }
            }
        }
    }

    public void keyReleased(int keyCode) {
        synchronized (eventQueue) {
            if (eventCount < 32) {
                int keyEvent = mapKey(keyCode);
                if (keyEvent != 0) {
                    eventQueue[eventCount++] = keyEvent | 0x800000;
                }
            }
        }
    }

    /**
     * Maps a key code to event bits: the low 12 bits are the number keys,
     * star and pound, the upper bits the game actions.
     */
    public int mapKey(int keyCode) {

        // The first pass compares the raw key code with the digit, star and pound constants; the
        // second pass adds the bit for the game action the device assigns to the key. Digits 2, 4,
        // 5, 6 and 8 also carry a direction or fire bit, so the number pad works as arrows. For
        // example, key 5 gives 0x10020, which handleKey splits into digit bit 32 and fire bit
        // 0x10000.
        int gameAction = keyCode;
        int result = 0;
        for (int i = 0; i < 2; i++) {
            // second pass looks at the game action of the key
            if (i == 1 && result != 0x200000 && result != 0x400000) {
                gameAction = getGameAction(keyCode);
            } else if (i != 0) {
                continue;
            }
            switch (gameAction) {
                case Canvas.UP:
                    result |= 0x1000;
                    break;
                case Canvas.LEFT:
                    result |= 0x4000;
                    break;
                case Canvas.RIGHT:
                    result |= 0x8000;
                    break;
                case Canvas.DOWN:
                    result |= 0x2000;
                    break;
                case Canvas.FIRE:
                    result |= 0x10000;
                    break;
                case Canvas.GAME_A:
                    result |= 0x20000;
                    break;
                case Canvas.GAME_B:
                    result |= 0x40000;
                    break;
                case Canvas.GAME_C:
                    result |= 0x80000;
                    break;
                case Canvas.GAME_D:
                    result |= 0x100000;
                    break;
                case Canvas.KEY_POUND:
                    result |= 0x800;
                    break;
                case Canvas.KEY_STAR:
                    result |= 0x400;
                    break;
                case Canvas.KEY_NUM0:
                    result |= 1;
                    break;
                case Canvas.KEY_NUM1:
                    result |= 2;
                    break;
                case Canvas.KEY_NUM2:
                    result |= 0x1004;
                    break;
                case Canvas.KEY_NUM3:
                    result |= 8;
                    break;
                case Canvas.KEY_NUM4:
                    result |= 0x4010;
                    break;
                case Canvas.KEY_NUM5:
                    result |= 0x10020;
                    break;
                case Canvas.KEY_NUM6:
                    result |= 0x8040;
                    break;
                case Canvas.KEY_NUM7:
                    result |= 0x80;
                    break;
                case Canvas.KEY_NUM8:
                    result |= 0x2100;
                    break;
                case Canvas.KEY_NUM9:
                    result |= 0x200;
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Splits the event into its low 12 digit bits and its upper action bits and dispatches on the
     * state. In menus, OK and BACK go to onSelect and onBack. Name entry receives every other key
     * as text input, and the other menus map the directions and fire. The remaining states read
     * digits or actions as below.
     */
    private void handleKey(int keyTyped) {
        int lsb = keyTyped & 4095;
        int msb = keyTyped & ~4095;
        lastInputTime = System.currentTimeMillis();
        // Credits, state 15, is left out here, so any key there reaches the branch below that ends
        // the app.
        if (isMenuState(gameState) && gameState != 15) {
            switch (msb) {
                case 0x200000:
                    onSelect();
                    break;
                case 0x400000:
                    onBack();
                    break;
                default:
                    if (gameState == 10) {
                        handleTextInput(keyTyped);
                    } else {
                        switch (msb) {
                            case 0x1000:
                                onScrollUp();
                                break;
                            case 0x2000:
                                onScrollDown();
                                break;
                            case 0x4000:
                                onLeft();
                                break;
                            case 0x8000:
                                onRight();
                                break;
                            case 0x10000:
                                onSelect();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        } else {
            switch (gameState) {
                case 0:
                case 1:
                    // key sequence on the start-up screens
                    switch (lsb) {
                        // Start-up key sequence. Pound moves courseCodeStep from 2 to 1, and a
                        // following 9 unlocks every course while keeping the real progress in
                        // savedMaxCourse. Each pound also lowers holeCodeStep toward 0. Star drops
                        // the saved game, so the title goes on to the intro.
                        case 512:
                            if (courseCodeStep == 1) {
                                courseCodeStep--;
                                savedMaxCourse = maxCourse;
                                maxCourse = 4;
                                playMusic(6, 1);
                            }
                            break;

                        case 1024:
                            hasSavedGame = false;
                            break;

                        case 2048:
                            if (holeCodeStep > 0) {
                                holeCodeStep--;
                            }
                            if (courseCodeStep == 2) {
                                courseCodeStep--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    // Any key on the credits screen ends the app.
                    setState((byte) 29);
                    break;
                case 19:
                    setState((byte) 20);
                    break;
                case 20:
                    // Once pound was pressed twice at start-up, star ends the hole at once and
                    // pound clears both players' strokes for it.
                    if (holeCodeStep == 0) {
                        switch (lsb) {
                            case 1024:
                                setState((byte) 27);
                                break;

                            case 2048:
                                players[0].strokes[holeIndex] = 0;
                                players[1].strokes[holeIndex] = 0;
                                // This sequence replays the hole: strokes are cleared, and
                                // startHole, with the course loaded, puts the balls on the tee.
                                setState((byte) 17);
                                break;
                            default:
                                break;
                        }
                    }
                    switch (msb) {
                        case 0x200000:
                            // pause menu
                            aimTurn = 0;
                            // The pause menu is reached through the transition screen, with state
                            // 14 as the target.
                            returnState = 14;
                            setState((byte) 2);
                            break;
                        case 0x400000:
                            // scroll mode
                            aimTurn = 0;
                            setState((byte) 21);
                            break;
                        case 0x1000:
                            // Power and aim only start changing here. updatePower and updateAim
                            // apply the change every 100 ms until a key release clears it.
                            powerStartTime = lastInputTime;
                            powerChange = 1;
                            break;
                        case 0x2000:
                            powerStartTime = lastInputTime;
                            powerChange = -1;
                            break;
                        case 0x4000:
                            aimTurn = 1;
                            aimStartTime = lastInputTime;
                            break;
                        case 0x8000:
                            aimTurn = -1;
                            aimStartTime = lastInputTime;
                            break;
                        case 0x10000:
                            // hit the ball
                            aimTurn = 0;
                            powerChange = 0;
                            setState((byte) 22);
                            break;
                        case 0x20000:
                            mapVisible = !mapVisible;
                            break;
                        default:
                            break;
                    }
                    break;
                case 21:
                    switch (msb) {
                        case 0x1000:
                            // Scroll mode pans 4 pixels on each press, and scrollCamera keeps
                            // panning while the key is held. An up key raises cameraY, which moves
                            // the view toward the top of the course.
                            panY = 1;
                            panCamera(0, 4);
                            panStartTime = lastInputTime;
                            break;
                        case 0x2000:
                            panY = -1;
                            panCamera(0, -4);
                            panStartTime = lastInputTime;
                            break;
                        case 0x4000:
                            panX = 1;
                            panCamera(4, 0);
                            panStartTime = lastInputTime;
                            break;
                        case 0x8000:
                            panX = -1;
                            panCamera(-4, 0);
                            panStartTime = lastInputTime;
                            break;
                        case 0x400000:
                            setState((byte) 20);
                            break;
                        default:
                            break;
                    }
                    break;
                case 26:
                    switch (msb) {
                        case 0x200000:
                            // After holes 1 to 8 the next hole loads through the transition
                            // screen; after the ninth, the course ends in state 28.
                            if (holeIndex < 8) {
                                returnState = 17;
                                setState((byte) 2);
                            } else {
                                setState((byte) 28);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Releases matter only while aiming and scrolling. The OK and BACK releases that every soft
     * key queues are ignored.
     */
    private void handleKeyRelease(int keyTyped) {

        int msb = keyTyped & ~4095;

        switch (msb) {
            case 0x200000:
            case 0x400000:
                return;
            default:
                break;
        }

        switch (gameState) {
            case 20:
                switch (msb) {
                    case 0x1000:
                    case 0x2000:
                    case 0x4000:
                    case 0x8000:
                        // Releasing any direction key while aiming stops both the turn and the
                        // power change, even if another key is still held.
                        powerChange = 0;
                        aimTurn = 0;
                        aimStartTime = -1;
                        powerStartTime = -1;
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (msb) {
                    case 0x1000:
                    case 0x2000:
                        panY = 0;
                        panStartTime = -1;
                        break;
                    case 0x4000:
                    case 0x8000:
                        panX = 0;
                        panStartTime = -1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Name entry of up to three letters. A digit key writes a letter from its KEY_CHARS row at
     * nameCursor, and pressing it again cycles to the next letter in the row. A different key
     * first moves to the next position, unless the cursor is already on the third. Left and right
     * alone move the cursor without writing. Example: 2, 2, then 3 gives B at position 0 and D at
     * position 1.
     */
    private synchronized void handleTextInput(int keycode) {
        if (gameState != 10) {
            return;
        }

        int key = keycode & 4095; // LSB only
        int special = keycode & ~4095; // MSB only

        // first, check key pressed
        if (key != 0) {
            int keytype = 0;

            // Turns the single digit bit into its KEY_CHARS row: bit 1 << n gives row n, with star
            // at row 10 and pound at row 11.
            switch (key) {
                case 1:
                    keytype = 0;
                    break;
                case 2:
                    keytype = 1;
                    break;
                case 4:
                    keytype = 2;
                    break;
                case 8:
                    keytype = 3;
                    break;
                case 16:
                    keytype = 4;
                    break;
                case 32:
                    keytype = 5;
                    break;
                case 64:
                    keytype = 6;
                    break;
                case 128:
                    keytype = 7;
                    break;
                case 256:
                    keytype = 8;
                    break;
                case 512:
                    keytype = 9;
                    break;
                case 1024:
                    keytype = 10;
                    break;
                case 2048:
                    keytype = 11;
                    break;
                default:
                    break;
            }
            // a different key moves on to the next letter, the same key cycles
            if (nameCursor != 2 && lastKeyCode != -1 && lastKeyCode != keycode) {
                nameCursor++;
                letterRepeat = 0;
            } else if (keycode != lastKeyCode) {
                letterRepeat = 0;
            } else {
                letterRepeat++;
            }

            char letter = KEY_CHARS[keytype][letterRepeat % KEY_CHARS[keytype].length];
            // The array grows when the cursor is past the end, so a shortened name can be
            // lengthened again one letter at a time.
            char[] array = new char[Math.max(playerName.length(), nameCursor + 1)];
            playerName.getChars(0, playerName.length(), array, 0);
            array[nameCursor] = letter;
            playerName = new String(array);
            lastKeyCode = keycode;
        } else {
            // second, check special key pressed
            switch (special) {
                // Left and right end the current letter, so the next digit starts a fresh one at
                // the new position.
                case 0x4000:
                    lastKeyCode = -1;
                    nameCursor--;
                    if (nameCursor < 0) {
                        nameCursor = 0;
                    }
                    break;
                case 0x8000:
                    lastKeyCode = -1;
                    nameCursor++;
                    // Right stops at the last letter, or just past the end of a shorter name, and
                    // never goes beyond position 2.
                    if (playerName.length() > 0 && nameCursor > Math.min(2, playerName.length())) {
                        nameCursor = Math.min(2, playerName.length());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fire or OK in a menu. Course select accepts only unlocked courses. Character select fills in
     * one player at a time and, after the last, starts the course through the transition to state
     * 16.
     */
    private synchronized void onSelect() {
        switch (gameState) {
            case 4:
                switch (menuCursor) {
                    case 0:
                        setState((byte) 5);
                        break;
                    case 1:
                        setState((byte) 13);
                        break;
                    case 2:
                        setState((byte) 11);
                        break;
                    case 3:
                        setState((byte) 8);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                if (menuCursor <= maxCourse) {
                    courseIndex = menuCursor;
                    setState((byte) 6);
                }
                break;
            case 6:
                playerCount = (byte) (menuCursor + 1);
                setState((byte) 7);
                break;
            case 7:
                players[playerCursor].kind = menuCursor;
                if (playerCursor < playerCount - 1) {
                    playerCursor++;
                    // If the second player's stored character is the one just chosen, the cursor
                    // starts on the next character instead.
                    if (players[playerCursor].kind == menuCursor) {
                        menuCursor =
                                (byte) ((players[playerCursor].kind + 1) % 4);
                    } else {
                        menuCursor = players[playerCursor].kind;
                    }
                } else {
                    // Set to -1 so that startHole's first increment begins at hole 0.
                    holeIndex = -1;

                    returnState = 16;
                    setState((byte) 2);
                }
                break;
            case 10:
                saveEnteredName();
                break;
            case 11:
                switch (menuCursor) {
                    case 0:
                        // Sound toggles at once, and switching it off stops the current song. The
                        // setting is saved when the settings screen is left.
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopMusic();
                        }
                        break;
                    case 1:
                        setState((byte) 12);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                resetScores();
                setState((byte) 11);
                break;
            case 14:
                switch (menuCursor) {
                    case 0:
                        setState((byte) 13);
                        break;
                    case 1:
                        setState((byte) 11);
                        break;
                    case 2:
                        // Quitting from the pause menu abandons the saved game and returns to the
                        // main menu, whose entry frees the course.
                        hasSavedGame = false;
                        course = null;
                        shotPhysics = null;
                        returnState = 4;
                        setState((byte) 2);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * BACK in each screen: returns to the previous menu, opens the credits from the main menu,
     * deletes a letter in name entry, and from the pause menu resumes play through the transition
     * screen.
     */
    private synchronized void onBack() {
        switch (gameState) {
            case 4:
                setState((byte) 15);
                break;
            case 5:
                setState((byte) 4);
                break;
            case 6:
                setState((byte) 5);
                break;
            case 7:
                if (playerCursor > 0) {
                    playerCursor--;
                    menuCursor = players[playerCursor].kind;
                } else {
                    setState((byte) 6);
                }
                break;
            case 8:
                setState((byte) 4);
                break;
            case 10: // clear character at cursor position
                // Deletes the letter under the cursor, or the last letter when the cursor is past
                // the end. Example: ABC with the cursor at 1 becomes AC.
                if (playerName.length() > 0) {
                    if (nameCursor == playerName.length()) {
                        nameCursor--;
                    }
                    if (nameCursor == playerName.length() - 1) {
                        playerName =
                                playerName.substring(0,
                                        nameCursor);
                    } else {
                        playerName =
                                playerName.substring(0,
                                        nameCursor) +
                                playerName.substring(nameCursor + 1,
                                        playerName.length());
                    }
                }
                break;
            case 11:
                saveGame(); // save settings immediately
                setState(inGame ? (byte) 14 : (byte) 4);
                break;
            case 12:
                setState((byte) 11);
                break;
            case 13:
                setState(inGame ? (byte) 14 : (byte) 4);
                break;
            case 14: // back to the game
                returnState = 20;
                setState((byte) 2);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the cursor left. The main menu, character select and pause menu wrap round; course
     * select and high scores stop at 0; player select toggles between one and two players.
     */
    private synchronized void onLeft() {
        switch (gameState) {
            case 4:
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = 3;
                }
                break;
            case 5:
                if (menuCursor > 0) {
                    menuCursor--;
                }
                break;
            case 6:
                menuCursor = (byte) (1 - menuCursor);
                break;
            case 7:
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = 3;
                }
                // skip the character taken by the first player
                if (playerCursor > 0 && menuCursor == players[0].kind) {
                    if (menuCursor > 0) {
                        menuCursor--;
                    } else {
                        menuCursor = 3;
                    }
                }
                break;
            case 8:
                if (menuCursor > 0) {
                    menuCursor--;
                }
                menuScroll = 0;
                break;
            case 14:
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mirror of onLeft. Course select and high scores stop at maxCourse, so a locked course can be
     * neither chosen nor viewed.
     */
    private synchronized void onRight() {
        switch (gameState) {
            case 4:
                menuCursor = (byte) ((menuCursor + 1) % 4);
                break;
            case 5:
                if (menuCursor < maxCourse) {
                    menuCursor++;
                }
                break;
            case 6:
                menuCursor = (byte) (1 - menuCursor);
                break;
            case 7:
                menuCursor = (byte) ((menuCursor + 1) % 4);
                if (playerCursor > 0 && menuCursor == players[0].kind) {
                    menuCursor =
                            (byte) ((menuCursor + 1) % 4);
                }
                break;
            case 8:
                if (menuCursor < maxCourse) {
                    menuCursor++;
                }
                menuScroll = 0;
                break;
            case 14:
                menuCursor = (byte) ((menuCursor + 1) % 3);
                break;
            default:
                break;
        }
    }

    /**
     * Up scrolls the high score list, the settings cursor and the help text, each stopping at its
     * first entry.
     */
    private synchronized void onScrollUp() {
        switch (gameState) {
            case 8:
                if (menuScroll > 0) {
                    menuScroll--;
                }
                break;
            case 11:
                if (menuCursor > 0) {
                    menuCursor--;
                }
                break;
            case 13:
                if (scrollIndex > 0) {
                    scrollIndex--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Down scrolls the same lists, stopping once the last row or help line is on screen. For the
     * high scores that is 10 - visibleRows, for example 4 when six rows are visible.
     */
    private synchronized void onScrollDown() {
        switch (gameState) {
            case 8: {
                byte maxScroll = (byte) (10 - visibleRows);
                if (menuScroll < maxScroll) {
                    menuScroll++;
                }
                break;
            }
            case 11:
                if (menuCursor < 1) {
                    menuCursor++;
                }
                break;
            case 13: {
                int maxIndex = textLines.size() - visibleListRows;
                if (scrollIndex < maxIndex) {
                    scrollIndex++;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs at most every 100 ms. Once the key has been held for more than 500 ms, it pans in the
     * held direction by a step scaled from the elapsed time. Before that it pans by nothing, so
     * the 4-pixel step of the press itself stands alone.
     */
    private void scrollCamera() {
        int dX = 100;
        long time = System.currentTimeMillis();
        if (lastPanTime != -1) {
            dX = (int) (time - lastPanTime);
            if (dX < 100) {
                return;
            }
        }
        int temp = 0;
        int temp2 = 0;
        // keep scrolling while an arrow key is held down
        if (time - panStartTime > 500) {
            dX = FixedMath.integerPart(4194 * dX);
            temp = panX * dX;
            temp2 = panY * dX;
        }
        lastPanTime = time;

        panCamera(temp, temp2);
    }

    /**
     * Turns the active player's aim in the held direction at most every 100 ms, scaled by the
     * actual time since the last step, then wraps the angle back into 0 to 411775. With no key
     * held aimTurn is 0 and the angle stays as it is.
     */
    private void updateAim() {
        int dX = 100;
        long time = System.currentTimeMillis();
        if (lastAimTime != -1) {
            dX = (int) (time - lastAimTime);
            if (dX < 100) {
                return;
            }
        }
        lastAimTime = time;
        // Holding a turn key longer than one second multiplies the speed by five: at a 100 ms
        // step the aim turns 1000 per tick at first and 5000 later.
        if (time - aimStartTime > 1000) {
            players[activePlayer].aimAngle += 50 * dX * aimTurn;
        } else {
            players[activePlayer].aimAngle += 10 * dX * aimTurn;
        }
        if (players[activePlayer].aimAngle < 0) {
            players[activePlayer].aimAngle += 411775;
        } else if (players[activePlayer].aimAngle >= 411775) {
            players[activePlayer].aimAngle -= 411775;
        }
    }

    /**
     * Steps powerLevel at most every 100 ms by 65536 divided by the bar's stride, doubling the
     * step after a second of holding. It then clamps to 13107 to 65536 and sets the lit bar
     * height. With an 83-pixel stride, for example, each step is 789, and the bar shows
     * (powerLevel - 13107) / 52429 of 83 pixels.
     */
    private void updatePower() {
        int interval = 100;
        long time = System.currentTimeMillis();

        if (lastPowerTime != -1) {
            interval = (int) (time - lastPowerTime);
            if (interval < 100) {
                return;
            }
        }
        lastPowerTime = time;
        // The time gap read above only limits how often the step happens; the step size itself
        // does not depend on it.
        interval = (65536 / hudSprites[1].stride) * powerChange;

        if (time - powerStartTime > 1000) {
            interval <<= 1; // x2
        }
        powerLevel += interval;
        //range check
        if (powerLevel > 65536) {
            powerLevel = 65536;
            powerBarHeight = hudSprites[1].stride;
        } else if (powerLevel < 13107) {
            powerLevel = 13107;
            powerBarHeight = 0;
        } else {
            powerBarHeight = FixedMath.integerPart(
                    FixedMath.divide(powerLevel - 13107, 52429) *
                    hudSprites[1].stride);
        }
    }

    /**
     * Drops the old course and shot model and starts a TileMap for the current course and hole on
     * its own thread. startHole and resumeGame then poll TileMap.loaded on later passes. The last
     * argument is the bottom edge of the score panel.
     */
    private synchronized void startCourse() {
        shotPhysics = null;
        course = null;
        // load the hole's course in the background
        course = new TileMap(midlet, courseIndex, holeIndex,
                canvasWidth, canvasHeight, layoutTable[55] + layoutTable[57]);
        new Thread(course).start();
    }

    // Transition test methods
    private synchronized void waitTitle() {
        // After three seconds the title moves on: through the transition screen to resume a saved
        // game, or else to the intro.
        if (stateElapsed > 3000) {
            logoSprite = null;
            if (hasSavedGame) {
                returnState = 18;
                setState((byte) 2);
            } else {
                setState((byte) 3);
            }
        }
    }

    /**
     * The first pass loads the record, creating a fresh store when none can be read. After three
     * seconds the splash image is dropped and the title follows.
     */
    private synchronized void updateLoading() {

        if (!recordsLoaded) {
            recordsLoaded = true;
            if (!loadGame()) {
                saveNewGame();
            }
        }
        if (stateElapsed > 3000) {
            splashSprite = null;
            setState((byte) 1);
        }
    }

    private synchronized void updateCredits() {
        // One credits page per second; after page 4 the app exits.
        creditsPage = (int) (stateElapsed / 1000);
        if (creditsPage >= 5) {
            setState((byte) 29);
        }
    }

    private synchronized void waitIntro() {
        if (stateElapsed > 3000) {
            setState((byte) 4);
        }
    }

    // Transition update methods
    private synchronized void setupCourse() {
        // Resets both players and the par totals for a new course, marks a game in progress, and
        // goes to startHole, which advances holeIndex from -1 to 0.
        holeIndex = -1;
        activePlayer = -1;
        players[0].clear();
        players[1].clear();
        coursePar = 0;
        totalPar = 0;
        for (int i = 0; i < 9; i++) {
            coursePar += HOLE_PARS[courseIndex][i];
        }
        hasSavedGame = true;
        setState((byte) 17);
    }

    /**
     * Returns 0 to range - 1 as the absolute value of the remainder of a random int. The generator
     * is seeded from the clock on first use.
     */
    private int randomInt(int range) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        return Math.abs(random.nextInt() % range);
    }

    /**
     * Runs over several passes of state 17. With no course, it advances to the next hole, gives
     * each player a fresh start aim near the hole's base angle, adds the hole's par, saves and
     * starts loading. Later passes wait for TileMap.loaded, then place the balls on the course's
     * spawn point, set the camera limits and start the first turn.
     */
    private synchronized void startHole() {
        if (course == null) {
            // first update: advance to the next hole and start loading it
            holeIndex++;

            for (byte z = 0; z < playerCount; z++) {
                players[z].finished = false;
                players[z].hidden = true;
                players[z].aimAngle = START_ANGLES[courseIndex][holeIndex] + randomInt(20000) - 10000;
                if (players[z].aimAngle < 0) {
                    players[z].aimAngle += 411775;
                } else if (players[z].aimAngle >= 411775) {
                    players[z].aimAngle -= 411775;
                }
            }
            // No shot has been resolved on this hole yet.
            lastActivePlayer = -1;
            totalPar += HOLE_PARS[courseIndex][holeIndex];

            saveGame();

            startCourse();
        } else if (TileMap.loaded) {
            // second update: the course is loaded, place the balls
            course.setActors(players);

            shotPhysics =
                    new BallSimulator(course);
            for (byte z = 0; z < playerCount; z++) {
                players[z].origin.set(course.spawnPoint);
                players[z].position.set(course.spawnPoint);
            }

            // Example: a 400-pixel-wide course on a 176-pixel canvas lets the camera go down to
            // -224. A course narrower than the screen gives 0, so it cannot scroll.
            cameraMinX = Math.min(0, -course.pixelWidth + canvasWidth);
            cameraMinY = Math.min(0, -course.pixelHeight + canvasHeight);

            setState((byte) 19);
        }
    }

    private synchronized void checkSinglePlayer() {
        // With one player there is no turn to announce, so play goes straight to aiming; with two,
        // the announcement waits for a key.
        if (playerCount == 1) {
            setState((byte) 20);
        }
    }

    /**
     * Builds the aim direction from the sine and cosine of aimAngle and has BallSimulator compute
     * the whole shot for the active player at the chosen power. It then starts the swing animation
     * and resets the flight clock that updateFlight reads.
     */
    private synchronized void launchBall() {

        Vec2 velocity = new Vec2(FixedMath.sin(players[activePlayer].aimAngle),
                FixedMath.cos(players[activePlayer].aimAngle));

        shotPhysics.simulate(activePlayer, powerLevel, velocity);
        swingReturning = false;
        setState((byte) 23);
        lastFlightTime = 0;
        flightTime = 0;
        lastSegment = 0;
    }

    private synchronized void waitForSwing() {
        // The swing runs from 0 up to 3 and back to 0, one step per tick or about 600 ms, and only
        // then does the ball start moving.
        if (swingStep == 3) {
            swingReturning = true;
        } else if (swingStep == 0 && swingReturning) {
            setState((byte) 24);
        }
    }

    /**
     * Moves the shot along its precomputed path. The flight clock grows by the frame time, capped
     * at 200 ms, and is turned into a path segment whose position and surface height the ball
     * takes. If flag 0x10 turns up between the previous and the current segment, the ball is
     * hidden and the player's hole is finished. The camera follows with its 16-pixel margin, and
     * the state ends once the segment reaches the path's end.
     */
    private synchronized void updateFlight() {

        long time = System.currentTimeMillis();
        // lastFlightTime is 0 on the first frame of a flight, so the flight starts with no elapsed
        // time.
        if (lastFlightTime == 0) {
            lastFlightTime = time;
        }

        long timeDiff = time - lastFlightTime;
        flightTime += Math.min((int) timeDiff, 200);

        int segment = FixedMath.divide(flightTime, 1000);

        lastFlightTime = time;

        if (!players[activePlayer].finished) {
            shotPhysics.getPosition(segment, players[activePlayer].position);
            players[activePlayer].height = shotPhysics.lookupSurface(players[activePlayer].position);
            players[activePlayer].updateCell();

            if ((shotPhysics.collectFlags(lastSegment, segment) & 0x10) != 0) {
                players[activePlayer].hidden = true;
                players[activePlayer].finished = true;
            }
        }
        lastSegment = segment;
        moveCameraTo(course.toScreen(players[activePlayer].position,
                players[activePlayer].height), false);

        if (segment >= shotPhysics.elapsed) {
            setState((byte) 25);
        }
    }

    /**
     * On the first pass with a result animation pending: put the ball back at the putt point, snap
     * the camera there and shift it 16 pixels, free the character frames, load the animation, set
     * the message and extend the timeout by the time all this took. On every pass the result music
     * plays once. After the timeout, and once all animation plays have run, play returns to state
     * 19 while anyone is unfinished, and goes to state 27 otherwise.
     */
    private synchronized void updateResult() {
        if (animSprite == null && animKind != 0) {
            // Force camera focus
            players[lastActivePlayer].position.set(puttPoint);
            players[lastActivePlayer].height = puttHeight;

            moveCameraTo(course.toScreen(players[lastActivePlayer].position, players[lastActivePlayer].height), true);
            panCamera(0, -16);

            // free memory for animation...
            freeCharImages();
            // load the result animation
            loadCharAnimation(players[lastActivePlayer].kind);
            animationDrawn = false;

            byte strokes = players[lastActivePlayer].strokes[holeIndex];

            // This message replaces the one setState chose: a hole in one, the eight-stroke limit,
            // or the strokes over par, for example "2" and text 15 for 5 strokes on a par 3.
            if (strokes == 1) {
                messageText = readString(13);
                messageColor = 0x40A000;
            } else if (strokes == 8) {
                messageText = readString(26);
                messageColor = 0xF04000;
            } else {
                messageText = (strokes - HOLE_PARS[courseIndex][holeIndex]) + " " + readString(15);
                messageColor = 0xE09000;
            }

            stateTimeout = 3000 + (System.currentTimeMillis() - stateStartTime);
        }

        if (!resultMusicPlayed) { // play the result music once
            resultMusicPlayed = true;
            playMusic(messageKind, 1);
        }

        if (stateElapsed > stateTimeout && animTicks == 0) {
            for (byte z = 0; z < playerCount; z++) {
                if (!players[z].finished) {
                    setState((byte) 19);
                    return;
                }
            }
            setState((byte) 27);
        }
    }

    /**
     * Releases the course before the score table image loads.
     */
    private synchronized void finishHole() {
        TileMap.releaseShared();
        course = null;
        shotPhysics = null;
        setState((byte) 26);
    }

    /**
     * The course is over, so the saved game is cleared and stored. Name entry follows if any
     * player beat this course's tenth score; otherwise the main menu follows.
     */
    private synchronized void checkHighScore() {
        hasSavedGame = false;
        saveGame();
        for (byte z = 0; z < playerCount; z++) {
            if (players[z].totalStrokes() < highScores[courseIndex][9]) {
                returnState = 10;
                setState((byte) 2);
                return;
            }
        }
        returnState = 4;
        setState((byte) 2);
    }

    /**
     * Entry point: enters the splash state and schedules the first run() pass, which then keeps
     * scheduling itself.
     */
    public void startGame() {
        setState((byte) 0);
        display.callSerially(this);
    }

    /**
     * Same two-phase load as startHole, for a game read from the record store. The first pass
     * rebuilds coursePar and totalPar up to the saved hole and starts loading. Once loading is
     * done, players with no stroke on this hole move to the spawn point, each ball is placed on
     * the simulator, finished players get flag 2 there, and play resumes or, if everyone has
     * finished, the hole ends.
     */
    private synchronized void resumeGame() {
        if (course == null) {
            lastActivePlayer = -1;
            coursePar = 0;
            for (int i = 0; i < 9; i++) {
                coursePar += HOLE_PARS[courseIndex][i];
            }
            // count total par up to this hole
            for (int i = 0; i <= holeIndex; i++) {
                totalPar += HOLE_PARS[courseIndex][i];
            }
            startCourse();
        } else if (TileMap.loaded) {
            course.setActors(players);

            shotPhysics = new BallSimulator(course);
            boolean anyInPlay = false;
            for (int z = 0; z < playerCount; z++) {
                if (players[z].strokes[holeIndex] == 0) {
                    players[z].origin.set(course.spawnPoint);
                    players[z].position.set(course.spawnPoint);
                }
                shotPhysics.placeBall(z, players[z].position);
                players[z].height = shotPhysics.lookupSurface(players[z].position);
                players[z].restHeight = shotPhysics.lookupSurface(players[z].origin);
                players[z].updateCell();
                if (players[z].finished) {
                    shotPhysics.setFlags(z, (byte) 2);
                } else {
                    anyInPlay = true;
                }
            }

            cameraMinX = Math.min(0, -course.pixelWidth +
                    canvasWidth);
            cameraMinY = Math.min(0, -course.pixelHeight +
                    canvasHeight);
            if (anyInPlay) {
                setState((byte) 19);
            } else {
                setState((byte) 27);
            }
        }
    }

    /**
     * Snap mode puts the target at the centre of the screen: the pan leaves cameraX at canvasWidth
     * / 2 - target.x, for example 88 - 300 = -212 on a 176-pixel canvas, before clamping. Follow
     * mode moves only as far as needed to keep the target 16 pixels inside each edge.
     */
    private void moveCameraTo(Vec2 target, boolean snap) {
        int dX = (canvasWidth >> 1) - cameraX;
        int dY = (canvasHeight >> 1) - cameraY;
        int temp = 0;
        int temp2 = 0;
        if (snap) {
            panCamera(dX - target.x, dY - target.y);
        } else {
            // keep the target at least 16 pixels inside the screen
            if (target.x > -cameraX + canvasWidth - 16) {
                temp = (-cameraX + canvasWidth - 16 - target.x);
            } else if (target.x < -cameraX + 16) {
                temp = (-cameraX + 16 - target.x);
            }

            if (target.y > -cameraY + canvasHeight - 16) {
                temp2 = (-cameraY + canvasHeight - 16 - target.y);
            } else if (target.y < -cameraY + 16) {
                temp2 = (-cameraY + 16 - target.y);
            }

            panCamera(temp, temp2);
        }
    }

    /**
     * Moves the camera, then clamps each axis between its minimum and 0, so the view stays within
     * the course when the course is larger than the screen.
     */
    private void panCamera(int x, int y) {
        cameraX += x;
        cameraY += y;
        cameraX = (cameraX < cameraMinX)
                ? cameraMinX
                : (cameraX > 0)
                ? 0
                : cameraX;
        cameraY = (cameraY < cameraMinY)
                ? cameraMinY
                : (cameraY > 0)
                ? 0
                : cameraY;
    }

    // top part of the start-up image
    private synchronized void loadTitleImage() {
        // Cuts the 176 by 93 area from /sc.png. A failed load leaves logoSprite null, and
        // drawTitle then draws nothing.
        try {
            Image resultImage = Image.createImage("/sc.png");
            logoSprite = null;
            logoSprite = new TileStrip(1);
            logoSprite.setup(resultImage, 0, 0, 176, 93);
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            logoSprite = null;
        }
    }

    // bottom part of the start-up image
    private synchronized void loadSplashImage() {
        // Cuts the 176 by 41 strip below that area; drawSplash draws nothing while it is null.
        try {
            Image resultImage = Image.createImage("/sc.png");
            splashSprite = null;
            splashSprite = new TileStrip(1);
            splashSprite.setup(resultImage, 0, 93, 176, 41);
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            splashSprite = null;
        }
    }

    // actual image load/unload methods
    private synchronized void loadIntroImage() {
        // The whole of /sg.png, as one cell.
        try {
            Image resultImage = Image.createImage("/sg.png");
            introSprite = null;
            introSprite = new TileStrip(1);
            introSprite.setup(resultImage, 0, 0,
                    resultImage.getWidth(), resultImage.getHeight());
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            introSprite = null;
        }
    }

    private synchronized void loadScoreTableImage() {
        // The whole of /sx.png as one cell, loaded on entering state 26 and dropped on leaving it.
        try {
            Image resultImage = Image.createImage("/sx.png");
            scoreTableSprite = null;
            scoreTableSprite = new TileStrip(1);
            scoreTableSprite.setup(resultImage, 0, 0, resultImage.getWidth(),
                    resultImage.getHeight());
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            scoreTableSprite = null;
        }
    }

    /**
     * Loads only while the array is null: ten cells of /mi.png, cut as MENU1_RECTS lists, all
     * sharing the one image.
     */
    private synchronized void loadMenuImages1() {
        try {
            if (menuSprites1 == null) {
                Image resultImage = Image.createImage("/mi.png");
                menuSprites1 = new TileStrip[10];
                for (int i = 0; i < 10; i++) {
                    System.out.println("Creating menu1 sprite " + i);
                    menuSprites1[i] = new TileStrip(1);
                    menuSprites1[i].setup(resultImage, MENU1_RECTS[i][0],
                            MENU1_RECTS[i][1], MENU1_RECTS[i][2],
                            MENU1_RECTS[i][3]);
                }
            }
        } catch (Exception ex) {
            System.out.println("*** Error while loading Menu resources ***\n" +
                    ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Fifteen cells of /mm.png, cut as MENU2_RECTS lists: arrows, menu icons, course pictures and
     * character pictures.
     */
    private synchronized void loadMenuImages2() {
        try {
            if (menuSprites2 == null) {
                Image resultImage = Image.createImage("/mm.png");
                menuSprites2 = new TileStrip[15];
                for (int i = 0; i < 15; i++) {
                    System.out.println("Creating menu2 sprite " + i);
                    menuSprites2[i] = new TileStrip(1);
                    menuSprites2[i].setup(resultImage, MENU2_RECTS[i][0],
                            MENU2_RECTS[i][1], MENU2_RECTS[i][2],
                            MENU2_RECTS[i][3]);
                }
            }
        } catch (Exception ex) {
            System.out.println("*** Error while loading Menu resources ***\n" +
                    ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Dropping the array lets the image be reclaimed. The menu draw methods need it, so setState
     * reloads it on every entry into the menu range.
     */
    public synchronized void freeMenuImages1() {
        setGraphics(null);
        menuSprites1 = null;
    }

    public synchronized void freeMenuImages2() {
        setGraphics(null);
        menuSprites2 = null;
    }

    /**
     * Seven cells of /gi.png, loaded at a turn's start when missing. The stride of the power bar
     * cell sets the bar's full height.
     */
    private void loadHudImages() {
        try {
            if (hudSprites == null) {
                Image resultImage = Image.createImage("/gi.png");
                hudSprites = new TileStrip[7];
                for (int i = 0; i < 7; i++) {
                    hudSprites[i] = new TileStrip(1);
                    hudSprites[i].setup(resultImage, HUD_RECTS[i][0],
                            HUD_RECTS[i][1], HUD_RECTS[i][2], HUD_RECTS[i][3]);
                }
            }
        } catch (Exception ex) {
            System.out.println("*** Error while loading HUD resources ***\n" +
                    ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void freeHudImages() {
        setGraphics(null);
        hudSprites = null;
    }

    /**
     * Reloads only when the active player's character differs from the loaded one, so successive
     * turns with the same character reuse the frames. It cuts the eight 36-pixel-high facing
     * frames from /c<n>.png. If loading fails, charSprites stays null and drawCharacter draws
     * nothing.
     */
    private void loadCharImages(byte charIndex) {
        try {
            if (players[activePlayer].kind != loadedCharIndex ||
                    charSprites == null) {
                freeCharImages();
                if (charIndex >= 0 && charIndex < 4) {
                    Image resultImage =
                            Image.createImage("/c" +
                            (charIndex + 1) + ".png");
                    charSprites = new TileStrip[8];
                    // one frame per facing direction
                    for (int i = 0; i <= 7; i++) {
                        charSprites[i] = new TileStrip(1);
                        charSprites[i].setup(resultImage, CHAR_FRAME_X[charIndex][i],
                                0, CHAR_FRAME_W[charIndex][i], 36);
                    }
                    loadedCharIndex = charIndex;
                }
            }
        } catch (Exception ex) {
            System.out.println("*** Error while loading character resources ***\n" +
                    ex.getMessage());
            ex.printStackTrace();
            charSprites = null;
        }
    }

    /**
     * Loads the result strip for animKind 1 or 2 once, with cell height from ANIM_HEIGHTS_A or
     * ANIM_HEIGHTS_B. If loading fails, the strip is dropped and animKind goes back to 0.
     */
    private void loadCharAnimation(byte charIndex) {
        if (animKind == 0) {
            return;
        }
        try {
            if (animSprite == null &&
                    charIndex >= 0 && charIndex < 4) {
                int imageHeight = (animKind == 1)
                        ? ANIM_HEIGHTS_A[charIndex]
                        : ANIM_HEIGHTS_B[charIndex];
                Image resultImage = Image.createImage(((animKind == 1) ? "/h" : "/s") +
                        (charIndex + 1) + ".png");

                animSprite = new TileStrip(8);
                animSprite.setup(resultImage, 0, 0, resultImage.getWidth(), imageHeight);
            }
        } catch (Exception ex) {
            System.out.println("*** Error while loading character animation***\n" +
                    ex.getMessage());
            ex.printStackTrace();
            animSprite = null;
            animKind = 0;
        }
    }

    /**
     * Drops the character frames and the result animation together. Setting loadedCharIndex to -1
     * forces the next loadCharImages call to reload.
     */
    public void freeCharImages() {
        charSprites = null;
        animSprite = null;
        loadedCharIndex = -1;
    }

    //-------
    // Paint
    //-------

    public void paint(Graphics g) {
        // Draws the screen for gameState while holding paintLock, with the clip reset to the whole
        // canvas and currentGraphics set for the static helpers; currentGraphics is cleared
        // afterwards. Exceptions are logged, so one failed frame does not stop later paints.
        synchronized (paintLock) {
            try {
                setGraphics(g);
                setClipRect(g, 0, 0, canvasWidth, canvasHeight);

                switch (gameState) {
                    case 0:
                        drawSplash(g);
                        break;
                    case 1:
                        drawTitle(g);
                        g.setColor(0x0000FF);
                        break;
                    case 2:
                        drawHoleScreen(g);
                        break;
                    case 3:
                        drawIntro(g);
                        break;
                    case 4:
                        drawMainMenu(g);
                        break;
                    case 5:
                        drawCourseSelect(g);
                        break;
                    case 6:
                        drawPlayerSelect(g);
                        break;
                    case 7:
                        drawCharSelect(g);
                        break;
                    case 8:
                        drawHighScores(g);
                        break;
                    case 9:
                        // Unlock screen: two large lines, one ending and one starting at the
                        // centre, over the cycling colour.
                        g.setColor(backgroundColor);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        g.setFont(largeFont);
                        {
                            int centerX = canvasWidth >> 1;
                            int centerY = canvasHeight >> 1;
                            drawShadowText(g, readString(71), centerX, centerY,
                                    Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0x000000);
                            drawShadowText(g, readString(72), centerX, centerY,
                                    Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                        }
                        break;
                    case 10:
                        drawNameEntry(g);
                        break;
                    case 11:
                        drawSettingsMenu(g);
                        break;
                    case 12:
                        drawResetConfirm(g);
                        break;
                    case 13:
                        drawHelpPage(g);
                        break;
                    case 14:
                        drawPauseMenu(g);
                        break;
                    case 15:
                        drawCreditsScreen(g);
                        break;
                    case 16:
                    case 17:
                    case 18:
                        // Loading states show the hole screen only once a course object exists.
                        if (course != null) {
                            drawHoleScreen(g);
                        }
                        break;
                    case 19:
                        drawCourse(g);
                        // No player is active before the first turn is set up, so only the course
                        // is drawn.
                        if (activePlayer == -1) {
                            break;
                        }
                        if (playerCount > 1 && !players[1 -
                                activePlayer].hidden) {
                            drawTargetMarker(g, 1 - activePlayer);
                        }
                        drawCharacter(g, activePlayer);

                        // With two players, the turn banner shows the player number with text 136
                        // below it.
                        if (playerCount > 1) {
                            drawMessageBox(g, readString(7) + " " + (activePlayer + 1),
                                    (playerCount > 1) ? readString(136) : null, 0, (byte) 0);
                        }
                        break;
                    case 20:
                        // Aiming view: the course, the other ball's marker, the aim dots and the
                        // player, then the HUD on top.
                        drawCourse(g);
                        if (playerCount > 1 &&
                                !players[1 - activePlayer].hidden) {
                            drawTargetMarker(g, 1 - activePlayer);
                        }
                        drawAimDots(g);
                        drawCharacter(g, activePlayer);

                        drawPowerMeter(g);
                        drawScorePanel(g);
                        drawHoleNumber(g, holeIndex + 1);
                        break;
                    case 21:
                        drawCourse(g);
                        if (playerCount > 1 &&
                                !players[1 - activePlayer].hidden) {
                            drawTargetMarker(g, 1 - activePlayer);
                        }
                        drawCharacter(g, activePlayer);
                        drawEdgeArrows(g);
                        break;
                    case 22:
                        drawCourse(g);
                        if (playerCount > 1 &&
                                !players[1 - activePlayer].hidden) {
                            drawTargetMarker(g, 1 - activePlayer);
                        }
                        drawCharacter(g, activePlayer);
                        drawMessageBox(g, readString(135), null, 0, (byte) 0);
                        break;
                    case 23:
                        drawCourse(g);
                        if (playerCount > 1 &&
                                !players[1 - activePlayer].hidden) {
                            drawTargetMarker(g, 1 - activePlayer);
                        }
                        drawCharacter(g, activePlayer);
                        break;
                    case 24:
                        drawCourse(g);
                        if (playerCount > 1 &&
                                !players[1 - activePlayer].hidden) {
                            drawTargetMarker(g, 1 - activePlayer);
                        }
                        drawCharacter(g, activePlayer);
                        break;
                    case 25:
                        drawCourse(g);
                        // While the result shows, the player who just shot is drawn, since
                        // activePlayer already names the next one.
                        if (playerCount > 1 &&
                                !players[1 - lastActivePlayer].hidden) {
                            drawTargetMarker(g, 1 - lastActivePlayer);
                        }
                        if (animSprite != null) {
                            drawBallSprite(g, lastActivePlayer);
                            drawCharacterAnimation(g);
                            animationDrawn = true;
                        } else {
                            drawCharacter(g, lastActivePlayer);
                        }
                        // Draw message for number of strokes taken
                        if (messageText != null) {
                            // The box goes to the bottom of the screen unless the ball is in the
                            // bottom band, in which case it goes to the top and leaves the ball
                            // visible.
                            pointA = course.toScreen(players[lastActivePlayer].position, players[lastActivePlayer].height);
                            if (pointA.y + cameraY < canvasHeight - 10 - layoutTable[134]) {
                                drawMessageBox(g, messageText, null, messageColor, (byte) 2); // bottom part of screen
                            } else {
                                drawMessageBox(g, messageText, null, messageColor, (byte) 1);
                            }
                        }
                        break;
                    case 26:
                        drawScoreTable(g);
                        break;
                    default:
                        break;
                }
                setGraphics(null);
            } catch (Exception e) {
                System.out.println("*** Error during paint ***\n" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    //-------------------------
    // Boring support methods.
    //-------------------------

    private void drawShadowText(Graphics g, String s, int x, int y, int anchor, int color, int shadow) {
        // Draws the text one pixel down and to the right in the shadow colour, then in place in
        // the main colour.
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws six dots along the aim line, one step further from the ball each time, each at the
     * surface height of its course point. A lookup that returns -1, or a jump of more than 65536
     * from the last height, keeps the previous height instead.
     */
    private void drawAimDots(Graphics g) {
        int dX = FixedMath.multiply(9830,
                FixedMath.sin(players[activePlayer].aimAngle));
        int dY = FixedMath.multiply(9830,
                FixedMath.cos(players[activePlayer].aimAngle));
        int next;
        int lastSurface = shotPhysics.lookupSurface(players[activePlayer].position);
        for (int steps = 1; steps <= 6; steps++) {
            g.setColor(FADE_COLORS[(FADE_COLORS.length +
                    frameCounter - steps) % FADE_COLORS.length]);
            pointD.x = players[activePlayer].position.x + (steps * dX);
            pointD.y = players[activePlayer].position.y + (steps * dY);
            next = shotPhysics.lookupSurface(pointD);
            // ignore sudden jumps in surface height
            if (next != -1 && (Math.abs(next - lastSurface) <= 65536)) {
                lastSurface = next;
            }
            pointB = course.toScreen(pointD, lastSurface);
            pointB.x += cameraX - 1;
            pointB.y += cameraY;
            g.fillRect(pointB.x, pointB.y, 2, 2);
        }
    }

    /**
     * Passes repaintCourse once and then clears it, so a redraw requested by tick() affects this
     * paint only.
     */
    private void drawCourse(final Graphics g) {
        course.paint(g, cameraX, cameraY, repaintCourse);
        repaintCourse = false;
    }

    /**
     * Draws a ball unless the index is -1 or the ball is hidden, then sets currentGraphics back to
     * g for the helpers that follow.
     */
    private void drawBallSprite(final Graphics g, final byte ball) {
        if (ball != -1 && !players[ball].hidden) {
            course.drawBall(g, ball, cameraX, cameraY);
            setGraphics(g);
        }
    }

    /**
     * Small blue ellipse at the other player's ball, drawn before the active player's character.
     */
    private void drawTargetMarker(final Graphics g, final int player) {
        pointA = course.toScreen(players[player].position, players[player].height);
        final int drawX = pointA.x + cameraX - 2;
        final int drawY = pointA.y + cameraY - 1;
        g.setColor(0x0000f0);
        g.drawArc(drawX, drawY, 4, 2, 0, 360);
    }

    /**
     * Framed panel for loading and transition screens. In state 2 the caption follows returnState,
     * the screen about to appear.
     */
    private void drawHoleScreen(final Graphics g) {
        byte screen;
        final int BORDER_OFFSET = 4;
        g.setColor(0xd09000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x6000);
        g.fillRect(BORDER_OFFSET, BORDER_OFFSET, canvasWidth - (BORDER_OFFSET << 1), canvasHeight - (BORDER_OFFSET << 1));
        g.setColor(0x705000);
        g.drawLine(BORDER_OFFSET, BORDER_OFFSET, canvasWidth - BORDER_OFFSET - 1, BORDER_OFFSET);
        g.drawLine(BORDER_OFFSET, BORDER_OFFSET, BORDER_OFFSET, canvasHeight - BORDER_OFFSET - 1);
        g.drawLine(1, canvasHeight - 1, canvasWidth - 1, canvasHeight - 1);
        g.drawLine(canvasWidth - 1, 0, canvasWidth - 1, canvasHeight - 1);
        g.setColor(0xf0c000);
        g.drawLine(canvasWidth - BORDER_OFFSET - 1, BORDER_OFFSET, canvasWidth - BORDER_OFFSET - 1, canvasHeight - BORDER_OFFSET - 1);
        g.drawLine(BORDER_OFFSET + 1, canvasHeight - BORDER_OFFSET - 1, canvasWidth - BORDER_OFFSET - 1, canvasHeight - BORDER_OFFSET - 1);
        g.drawLine(0, 0, 0, canvasHeight - 1);
        g.drawLine(0, 0, canvasWidth - 2, 0);

        screen = (gameState != 2)
                ? gameState
                : returnState;
        switch (screen) {
            case 4:
            case 10:
            case 14:
                {
                    g.setFont(largeFont);
                    int centerX = canvasWidth >> 1;
                    int centerY = (canvasHeight - layoutTable[134]) >> 1;
                    drawShadowText(g, readString(123), centerX, centerY, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                    break;
                }
            case 16:
            case 17:
                // Until startHole's first pass runs, holeIndex still names the previous hole, so
                // one is added here, and drawHoleInfo adds another for display. When a course
                // starts, holeIndex -1 therefore shows hole 1.
                if (course == null) {
                    drawHoleInfo(g, holeIndex + 1, // hole index not advanced yet
                            readString(27));
                } else {
                    drawHoleInfo(g, holeIndex,
                            readString(27));
                }
                break;
            case 18:
                drawHoleInfo(g, holeIndex,
                        readString(28));
                break;
            default:
                {
                    g.setFont(largeFont);
                    int centerX = canvasWidth >> 1;
                    int centerY = (canvasHeight - layoutTable[134]) >> 1;
                    drawShadowText(g, readString(27), centerX, centerY, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                    break;
                }
        }
    }

    /**
     * Draws the hole caption, the hole name from text entry 78 + 9 * course + hole, the par, the
     * status line and the load bar. Example: with a 128-pixel bar and TileMap.loadProgress at 50,
     * lb = 50 * 126 / 100 = 63, so 63 pixels are red and the other 63 black.
     */
    private void drawHoleInfo(Graphics g, int holeNum, String status) {
        g.setFont(largeFont);
        {
            int centerX = canvasWidth >> 1;
            int yValue = layoutTable[115];
            drawShadowText(g, readString(124) + " " + (holeNum + 1), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);

            g.setFont(smallFont);
            yValue = layoutTable[74];
            drawShadowText(g, readString(78 + 9 * courseIndex + holeNum), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);

            yValue = layoutTable[19];
            drawShadowText(g, readString(16) + " " + HOLE_PARS[courseIndex][holeNum], centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);

            drawShadowText(g, status, centerX, layoutTable[75], Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);

            // loading progress bar
            g.setColor(0xeebb00);
            g.drawRect(layoutTable[20], layoutTable[21], layoutTable[22] - 1, layoutTable[23] - 1);
            int lb = (TileMap.loadProgress * (layoutTable[22] - 2)) / 100;
            int rb = layoutTable[22] - 2 - lb;
            if (lb > 0) {
                g.setColor(0xff0000);
                g.fillRect(layoutTable[20] + 1, layoutTable[21] + 1,
                        lb, layoutTable[23] - 2);
                g.setColor(0xff6666);
                g.fillRect(layoutTable[20] + 1, layoutTable[21] + 4,
                        lb, 4);
            }
            if (rb > 0) {
                g.setColor(0x000000);
                g.fillRect(layoutTable[20] + 1 + lb, layoutTable[21] + 1,
                        rb, layoutTable[23] - 2);
            }
        }
    }

    /**
     * Centred logo on black, with a line of text near the bottom, drawn only once the image has
     * loaded.
     */
    private void drawTitle(final Graphics g) {
        final int BACK_COLOR = 0x000000;
        final int TEXT_COLOR = 0xF7B509;
        if (logoSprite != null) {
            g.setColor(BACK_COLOR);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            drawSprite(logoSprite,
                    (canvasWidth - logoSprite.cellWidth) >> 1,
                    (canvasHeight - logoSprite.stride) >> 1);
            g.setFont(smallFont);
            g.setColor(TEXT_COLOR);
            g.drawString("www.parlane.example", canvasWidth >> 1,
                    canvasHeight - 3 - layoutTable[133], Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Centred splash image on black, drawn only once it has loaded.
     */
    private void drawSplash(final Graphics g) {
        final int BACK_COLOR = 0x000000;
        if (splashSprite != null) {
            g.setColor(BACK_COLOR);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            drawSprite(splashSprite,
                    (canvasWidth - splashSprite.cellWidth) >> 1,
                    (canvasHeight - splashSprite.stride) >> 1);
        }
    }

    /**
     * Intro image at the top centre on white, with two lines of text near the bottom, the second
     * taken from text entry 131.
     */
    private void drawIntro(final Graphics g) {
        final int BACK_COLOR = 0xFFFFFF;
        final int TEXT_COLOR = 0xFFFF00;
        if (introSprite != null) {
            g.setColor(BACK_COLOR);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            drawSprite(introSprite,
                    (canvasWidth - introSprite.cellWidth) >> 1, 0);
            int centerX = canvasWidth >> 1;
            int lineY = canvasHeight - (layoutTable[133] << 1) - 2;
            g.setFont(smallFont);
            drawShadowText(g, "\u00a9 Parlane 2003", centerX, lineY, Graphics.TOP | Graphics.HCENTER, TEXT_COLOR, 0x000000);
            lineY += layoutTable[133];
            drawShadowText(g, readString(131), centerX, lineY, Graphics.TOP | Graphics.HCENTER, TEXT_COLOR, 0x000000);
        }
    }

    /**
     * Draws a message box; position 1 = top, 2 = bottom, otherwise centered.
     */
    private void drawMessageBox(Graphics g, String message1, String message2, int color, byte position) {

        // The box width fits the wider of the two lines. Its height is one large line, plus a
        // small line and 3 pixels when there is a second message. The box adds 6 pixels on each
        // side and 4 above and below.
        int textWidth = largeFont.stringWidth(message1);
        int textHeight = layoutTable[134];
        if (message2 != null) {
            textWidth = Math.max(textWidth, smallFont.stringWidth(message2));
            textHeight += layoutTable[133] + 3;
        }
        g.setColor(color);
        int rectX = (canvasWidth - textWidth) >> 1;
        int rectY;
        switch (position) {
            case 1:
                rectY = 10; // top
                break;
            case 2:
                rectY = canvasHeight - textHeight - 10; // bottom
                break;
            default:
                rectY = (canvasHeight - textHeight) >> 1; // center
                break;
        }
        g.fillRoundRect(rectX - 6, rectY - 4, textWidth + 12,
                textHeight + 8, 6, 6);
        g.setColor(0xffff00); // message box border
        g.drawRoundRect(rectX - 6, rectY - 4, textWidth + 12,
                textHeight + 8, 6, 6);
        g.setColor(0xffffff);
        g.setFont(largeFont);
        int centerX = canvasWidth >> 1;
        int lineY = rectY + layoutTable[76];
        if (message1 != null) {
            g.drawString(message1, centerX, lineY, Graphics.TOP |
                    Graphics.HCENTER);
        }
        lineY += layoutTable[134] + 3;
        g.setFont(smallFont);
        if (message2 != null) {
            g.drawString(message2, centerX, lineY, Graphics.TOP |
                    Graphics.HCENTER);
        }
    }

    // tiles the menu background
    private synchronized void drawBackground(Graphics g) {
        // Steps left from the header's x by whole tile widths until it reaches 0 or less, so the
        // tiles line up with the header. Example: a 240-pixel canvas starts at 32, then 10, then
        // -12.
        int startX;
        for (startX = canvasWidth - menuSprites1[0].cellWidth >> 1; startX > 0; startX -= menuSprites1[1].cellWidth) {
        }
        int startY = 0;
        for (int x = startX; x < canvasWidth; x += menuSprites1[1].cellWidth) {
            for (int y = startY; y < canvasHeight; y += menuSprites1[1].stride) {
                drawSprite(menuSprites1[1], x, y);
            }
        }
    }

    /**
     * The header image, centred at the top.
     */
    private synchronized void drawHeader(Graphics g) {
        int xValue = canvasWidth - menuSprites1[0].cellWidth >> 1;
        drawSprite(menuSprites1[0], xValue, 0);
    }

    /**
     * Four icons. The selected one uses its highlighted cell and sits w2 pixels higher, and the
     * label underneath names it.
     */
    private synchronized void drawMainMenu(Graphics g) {
        drawBackground(g);
        drawHeader(g);
        g.setFont(smallFont);
        g.setColor(0xffffff);
        drawSprite(menuSprites2[menuCursor == 0 ? 4 : 2], layoutTable[2], layoutTable[menuCursor == 0 ? 4 : 3]);
        drawSprite(menuSprites1[menuCursor == 1 ? 6 : 3], layoutTable[5], layoutTable[menuCursor == 1 ? 7 : 6]);
        drawSprite(menuSprites1[menuCursor == 2 ? 5 : 2], layoutTable[8], layoutTable[menuCursor == 2 ? 10 : 9]);
        drawSprite(menuSprites2[menuCursor == 3 ? 5 : 3], layoutTable[11], layoutTable[menuCursor == 3 ? 13 : 12]);
        int label = 0;
        switch (menuCursor) {
            case 0:
                label = 17;
                break;
            case 1:
                label = 21;
                break;
            case 2:
                label = 18;
                break;
            case 3:
                label = 20;
                break;
            default:
                break;
        }
        drawShadowText(g, readString(label), canvasWidth >> 1, layoutTable[95], Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
    }

    /**
     * Same scheme as the main menu with three icons: help, settings and quit.
     */
    private synchronized void drawPauseMenu(Graphics g) {
        drawBackground(g);
        drawHeader(g);
        g.setFont(smallFont);
        g.setColor(0xffffff);
        drawSprite(menuSprites1[menuCursor == 0 ? 6 : 3], layoutTable[42], layoutTable[menuCursor == 0 ? 44 : 43]);
        drawSprite(menuSprites1[menuCursor == 1 ? 5 : 2], layoutTable[45], layoutTable[menuCursor == 1 ? 47 : 46]);
        drawSprite(menuSprites1[menuCursor == 2 ? 7 : 4], layoutTable[48], layoutTable[menuCursor == 2 ? 50 : 49]);
        int label = 0;
        switch (menuCursor) {
            case 0:
                label = 21;
                break;
            case 1:
                label = 18;
                break;
            case 2:
                label = 22;
                break;
            default:
                break;
        }
        drawShadowText(g, readString(label), canvasWidth >> 1, layoutTable[95], Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
    }

    /**
     * Two rows, the selected one in yellow; the sound row shows its current value at the right.
     */
    private synchronized void drawSettingsMenu(Graphics g) {
        drawBackground(g);
        drawHeader(g);
        g.setFont(smallFont);
        int color = (menuCursor == 0) ? 0xffff00 : 0xffffff;
        int yValue = layoutTable[53];
        drawShadowText(g, readString(23) + ":", layoutTable[51], yValue, Graphics.TOP | Graphics.LEFT, color, 0x000000);
        drawShadowText(g, readString(soundOn ? 24 : 25), layoutTable[52], yValue, Graphics.TOP | Graphics.RIGHT, color, 0x000000);
        color = (menuCursor == 1) ? 0xffff00 : 0xffffff;
        yValue += layoutTable[133] + 3;
        drawShadowText(g, readString(36), layoutTable[51], yValue, Graphics.TOP | Graphics.LEFT, color, 0x000000);
    }

    /**
     * Draws the visible window of the ten rows for the course under menuCursor. Arrows beside the
     * course name appear only toward another unlocked course, and scroll arrows only where more
     * rows exist.
     */
    private synchronized void drawHighScores(Graphics g) {
        drawBackground(g);
        drawHeader(g);
        g.setFont(smallFont);
        int centerX = canvasWidth >> 1;
        drawShadowText(g, readString(12), centerX, layoutTable[100], Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000);
        String courseName = readString(73 + menuCursor);
        drawShadowText(g, courseName, centerX, layoutTable[116], Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
        int yValue = layoutTable[119];
        for (int row = menuScroll; row < menuScroll + visibleRows; row++) {
            drawShadowText(g, Integer.toString(row + 1) + ".", layoutTable[124], yValue, Graphics.TOP | Graphics.LEFT, 0xffffff, 0x000000);
            drawShadowText(g, highScoreNames[menuCursor][row], layoutTable[122], yValue, Graphics.TOP | Graphics.LEFT, 0xffffff, 0x000000);
            byte score = highScores[menuCursor][row];
            drawShadowText(g, Integer.toString(score), layoutTable[123], yValue, Graphics.TOP | Graphics.RIGHT, 0xffffff, 0x000000);
            yValue += layoutTable[133];
        }
        if (menuCursor > 0) {
            int xValue = (canvasWidth - smallFont.stringWidth(courseName) >> 1) - menuSprites2[0].cellWidth - 4;
            drawSprite(menuSprites2[0], xValue, layoutTable[117]);
        }
        if (menuCursor < maxCourse) {
            int xValue = (canvasWidth + smallFont.stringWidth(courseName) >> 1) + 4;
            drawSprite(menuSprites2[1], xValue, layoutTable[117]);
        }
        if (menuScroll > 0) {
            drawSprite(menuSprites1[8], layoutTable[118], layoutTable[120]);
        }
        if (menuScroll < 10 - visibleRows) {
            drawSprite(menuSprites1[9], layoutTable[118], layoutTable[121]);
        }
    }

    /**
     * The selected course's picture and name, with arrows only toward other unlocked courses.
     */
    private synchronized void drawCourseSelect(Graphics g) {
        drawBackground(g);
        drawHeader(g);
        g.setColor(0xffffff);
        g.setFont(smallFont);
        int centerX = canvasWidth >> 1;
        drawShadowText(g, readString(8), centerX, layoutTable[96], Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
        drawShadowText(g, readString(73 + menuCursor), centerX, layoutTable[97], Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
        drawSprite(menuSprites2[6 + menuCursor], layoutTable[14], layoutTable[15]);
        if (menuCursor > 0) {
            drawSprite(menuSprites2[0], layoutTable[17], layoutTable[16]);
        }
        if (menuCursor < maxCourse) {
            drawSprite(menuSprites2[1], layoutTable[18], layoutTable[16]);
        }
    }

    /**
     * Two panels, with a yellow frame around the chosen player count; the first panel holds one
     * figure and the second holds two.
     */
    private synchronized void drawPlayerSelect(Graphics g) {
        drawBackground(g);
        drawHeader(g);
        int top = layoutTable[28];
        for (byte i = 0; i < 2; i++) {
            int left = layoutTable[26 + i];
            g.setColor(0x00a000);
            g.fillRect(left, top, layoutTable[24], layoutTable[25]);
            g.setColor(0x002000);
            g.drawLine(left + 1, top + layoutTable[25], left + layoutTable[24], top + layoutTable[25]);
            g.drawLine(left + layoutTable[24], top + 1, left + layoutTable[24], top + layoutTable[25]);
        }
        g.setColor(0xffff00);
        g.drawRect(layoutTable[26 + menuCursor] - 2, layoutTable[28] - 2, layoutTable[24] + 3, layoutTable[25] + 3);
        g.setFont(smallFont);
        drawShadowText(g, readString(9), canvasWidth >> 1, layoutTable[98], Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
        int yValue = layoutTable[32];
        for (byte i = 0; i < 2; i++) {
            drawSprite(menuSprites2[11], layoutTable[29 + i], yValue);
        }
        drawSprite(menuSprites2[12], layoutTable[31], yValue);
    }

    /**
     * One panel with the chosen character's picture, a caption for player 1 or 2 from text entry
     * 10 + playerCursor, and arrows on both sides.
     */
    private synchronized void drawCharSelect(Graphics g) {
        drawBackground(g);
        drawHeader(g);
        int xValue = layoutTable[35];
        int yValue = layoutTable[36];
        g.setColor(0x00a000);
        g.fillRect(xValue, yValue, layoutTable[33], layoutTable[34]);
        g.setColor(0x002000);
        g.drawLine(xValue + 1, yValue + layoutTable[34], xValue + layoutTable[33], yValue + layoutTable[34]);
        g.drawLine(xValue + layoutTable[33], yValue + 1, xValue + layoutTable[33], yValue + layoutTable[34]);
        g.setFont(smallFont);
        drawShadowText(g, readString(10 + playerCursor), canvasWidth >> 1, layoutTable[99], Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
        drawSprite(menuSprites2[11 + menuCursor], layoutTable[37], layoutTable[38]);
        drawSprite(menuSprites2[0], layoutTable[40], layoutTable[39]);
        drawSprite(menuSprites2[1], layoutTable[41], layoutTable[39]);
    }

    /**
     * Draws the course name, hole numbers, pars, and each player's strokes up to the current hole:
     * green under par, grey at par and red over. Totals are compared with totalPar, the par of the
     * holes started so far.
     */
    private synchronized void drawScoreTable(Graphics g) {
        g.setFont(smallFont);
        if (scoreTableSprite != null) {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            drawSprite(scoreTableSprite, layoutTable[82], layoutTable[83]);
        }
        g.setColor(0xffffff);
        g.drawString(readString(73 + courseIndex), canvasWidth >> 1, layoutTable[103], Graphics.TOP | Graphics.HCENTER);
        // hole numbers
        int xValue = layoutTable[84];
        int yValue = layoutTable[104];
        for (int i = 1; i <= 9; i++) {
            g.drawString(Integer.toString(i), xValue, yValue, Graphics.TOP | Graphics.HCENTER);
            xValue += layoutTable[85];
        }
        // pars
        int parY = layoutTable[107];
        g.drawString(readString(16), layoutTable[105], parY, Graphics.TOP | Graphics.LEFT);
        xValue = layoutTable[84];
        for (byte i = 0; i < 9; i++) {
            g.drawString(Integer.toString(HOLE_PARS[courseIndex][i]), xValue, parY, Graphics.TOP | Graphics.HCENTER);
            xValue += layoutTable[85];
        }
        g.drawString(Integer.toString(coursePar), layoutTable[106], parY, Graphics.TOP | Graphics.HCENTER);
        // strokes per player
        for (int p = 0; p < playerCount; p++) {
            int rowY = layoutTable[108 + p];
            g.setColor(0x707070);
            g.drawString(readString(7).substring(0, 1) + (p + 1), layoutTable[105], rowY, Graphics.TOP | Graphics.LEFT);
            xValue = layoutTable[84];
            for (int h = 0; h <= holeIndex; h++) {
                if (players[p].strokes[h] < HOLE_PARS[courseIndex][h]) {
                    g.setColor(0x20a000);
                } else if (players[p].strokes[h] == HOLE_PARS[courseIndex][h]) {
                    g.setColor(0x707070);
                } else {
                    g.setColor(0xa00000);
                }
                g.drawString(Integer.toString(players[p].strokes[h]), xValue, rowY, Graphics.TOP | Graphics.HCENTER);
                xValue += layoutTable[85];
            }
            byte total = players[p].totalStrokes();
            if (total < totalPar) {
                g.setColor(0x20a000);
            } else if (total == totalPar) {
                g.setColor(0x707070);
            } else {
                g.setColor(0xa00000);
            }
            g.drawString(Integer.toString(total), layoutTable[106], rowY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Shows the row being filled in, with its rank, the name being typed and the score, and a
     * cursor blinking at nameCursor.
     */
    private void drawNameEntry(final Graphics g) {
        int centerX = 0;
        int yValue = 0;
        drawBackground(g);
        drawHeader(g);
        g.setFont(smallFont);
        centerX = canvasWidth >> 1;
        yValue = layoutTable[101];
        drawShadowText(g, readString(29), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);

        yValue = layoutTable[102];
        drawShadowText(g, readString(7) + " " + (activePlayer + 1), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);

        int leftX = layoutTable[124];
        yValue = layoutTable[125];
        drawShadowText(g, Integer.toString(bestRowIndex + 1) + ".", leftX, yValue, Graphics.TOP | Graphics.LEFT, 0xffff00, 0x000000);
        centerX = layoutTable[122];
        drawShadowText(g, playerName, centerX, yValue, Graphics.TOP | Graphics.LEFT, 0xffff00, 0x000000);
        centerX = layoutTable[123];
        drawShadowText(g, Integer.toString(highScores[courseIndex][bestRowIndex]), centerX, yValue, Graphics.TOP | Graphics.RIGHT, 0xffff00, 0x000000);

        // blinking cursor; an idle second confirms the current letter
        if ((frameCounter & 2) != 0) {
            // The idle check runs only while the cursor blink is on, so a letter may be confirmed
            // slightly more than a second after the last key.
            if (System.currentTimeMillis() - lastInputTime > 1000 && lastKeyCode != -1) {
                nameCursor++;
                if (nameCursor > 2) {
                    nameCursor = 2;
                }
                lastKeyCode = -1;
            }
            leftX = layoutTable[122] + smallFont.substringWidth(playerName, 0, nameCursor);
            g.drawLine(leftX, yValue, leftX, yValue + layoutTable[133]);
        }
    }

    /**
     * Five fixed pages chosen by creditsPage, each starting at the layout slot that centres its
     * lines and gaps.
     */
    private void drawCreditsScreen(Graphics g) {
        drawBackground(g);
        g.setFont(smallFont);
        int centerX = canvasWidth >> 1;
        int yValue;
        switch (creditsPage) {
            case 0:
                yValue = layoutTable[135];
                drawShadowText(g, readString(32), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000);
                yValue += layoutTable[130] + layoutTable[132];
                drawShadowText(g, "Mark Ellison", centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                yValue += layoutTable[130] + layoutTable[132];
                drawShadowText(g, readString(125), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000);
                drawShadowText(g, "Owen Pratt", centerX, yValue + (layoutTable[130] + layoutTable[132]), Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                break;
            case 1:
                yValue = layoutTable[136];
                drawShadowText(g, readString(126), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000);
                yValue += layoutTable[130] + layoutTable[132];
                drawShadowText(g, "Neil Barrow", centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                yValue += layoutTable[130] + layoutTable[132];
                drawShadowText(g, readString(33), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000);
                yValue += layoutTable[130] + layoutTable[132];
                drawShadowText(g, "Mark Ellison", centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                drawShadowText(g, "Dean Whitlock", centerX, yValue + (layoutTable[130] + layoutTable[131]), Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                break;
            case 2:
                yValue = layoutTable[137];
                drawShadowText(g, readString(34), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000);
                yValue += layoutTable[130] + layoutTable[132];
                drawShadowText(g, "Carl Dorsey", centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                yValue += layoutTable[130] + layoutTable[132];
                drawShadowText(g, readString(127), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000);
                drawShadowText(g, "Ray Lomax", centerX, yValue + (layoutTable[130] + layoutTable[132]), Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                break;
            case 3:
                yValue = layoutTable[138];
                drawShadowText(g, readString(35), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000);
                yValue += layoutTable[130] + layoutTable[132];
                drawShadowText(g, "Ray Lomax", centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                yValue += layoutTable[130] + layoutTable[131];
                drawShadowText(g, "Neil Barrow", centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                yValue += layoutTable[130] + layoutTable[131];
                drawShadowText(g, "Mark Ellison", centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                yValue += layoutTable[130] + layoutTable[131];
                drawShadowText(g, "Carl Dorsey", centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                drawShadowText(g, "Owen Pratt", centerX, yValue + (layoutTable[130] + layoutTable[131]), Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                break;
            case 4:
                yValue = layoutTable[139];
                drawShadowText(g, readString(129), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000);
                yValue += layoutTable[130] + layoutTable[131];
                drawShadowText(g, readString(130), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0x000000);
                drawShadowText(g, "Tidewater Audio", centerX, yValue + (layoutTable[130] + layoutTable[132]), Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
                break;
            default:
                break;
        }
    }

    // builds the help text, wrapping the long paragraphs to the screen width
    private void buildHelpText() {
        // Short lines are added as they are, and the last three paragraphs are word-wrapped. Each
        // pass cuts at the last space, moves the cut left one word at a time until the start fits
        // layoutTable[90], stores that line and continues after the cut. The remainder is added
        // once it fits.
        textLines.addElement(readString(40));
        textLines.addElement(readString(41));
        textLines.addElement(readString(55));
        textLines.addElement(readString(42));
        textLines.addElement(readString(56));
        textLines.addElement(readString(43));
        textLines.addElement(readString(57));
        textLines.addElement(readString(44));
        textLines.addElement(readString(58));
        textLines.addElement(readString(45));
        textLines.addElement(readString(59));
        textLines.addElement(readString(48));
        textLines.addElement(readString(62));
        textLines.addElement(readString(46));
        textLines.addElement(readString(60));
        textLines.addElement(readString(47));
        textLines.addElement(readString(61));
        textLines.addElement("");
        textLines.addElement(readString(49));
        textLines.addElement(readString(50));
        textLines.addElement(readString(63));
        textLines.addElement(readString(51));
        textLines.addElement(readString(64));
        textLines.addElement(readString(52));
        textLines.addElement(readString(65));
        textLines.addElement(readString(53));
        textLines.addElement(readString(66));
        textLines.addElement(readString(54));
        textLines.addElement(readString(67));
        for (int i = 0; i < 3; i++) {
            textLines.addElement("");
            String text;
            int cut;
            for (text = readString(68 + i); smallFont.stringWidth(text) > layoutTable[90]; text = text.substring(cut + 1)) {
                cut = text.lastIndexOf(' ');
                String line;
                for (line = text.substring(0, cut); smallFont.stringWidth(line) > layoutTable[90]; line = text.substring(0, cut)) {
                    cut = line.lastIndexOf(' ', cut);
                }
                textLines.addElement(line);
            }
            textLines.addElement(text);
        }
    }

    /**
     * Draws visibleListRows lines from scrollIndex, with arrows where more text lies above or
     * below.
     */
    private void drawHelpPage(final Graphics g) {
        drawBackground(g);
        drawHeader(g);

        g.setFont(smallFont);
        int xValue = layoutTable[126];
        int yValue = layoutTable[127];
        for (int i = scrollIndex; i < visibleListRows + scrollIndex; i++) {
            drawShadowText(g, (String) textLines.elementAt(i), xValue, yValue, Graphics.TOP | Graphics.LEFT, 0xffffff, 0x000000);
            yValue += layoutTable[91];
        }

        if (scrollIndex > 0) {
            xValue = layoutTable[86];
            yValue = layoutTable[87];
            drawSprite(menuSprites1[8], xValue, yValue);
        }
        int visibleLimit = textLines.size() - visibleListRows;
        if (scrollIndex < visibleLimit) {
            xValue = layoutTable[88];
            yValue = layoutTable[89];
            drawSprite(menuSprites1[9], xValue, yValue);
        }
    }

    /**
     * The two confirmation lines from text entries 36 and 37, centred around centerY.
     */
    private void drawResetConfirm(final Graphics g) {
        drawBackground(g);
        drawHeader(g);

        int centerX = canvasWidth >> 1;
        int yValue = layoutTable[128];
        g.setFont(smallFont);
        drawShadowText(g, readString(36), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
        yValue = layoutTable[129];
        drawShadowText(g, readString(37), centerX, yValue, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
    }

    /**
     * Shows an arrow for each direction the camera can still move, bobbing with dZ = (frameCounter
     * & 3) ^ 3, which cycles through 3, 2, 1 and 0.
     */
    private void drawEdgeArrows(Graphics g) {
        int dZ = (frameCounter & 3) ^ 3;
        if (cameraX < 0) {
            int xValue = layoutTable[60] + dZ;
            int yValue = layoutTable[61];
            drawSprite(hudSprites[5], xValue, yValue);
        }
        if (cameraX > cameraMinX) {
            int xValue = layoutTable[62] - dZ;
            int yValue = layoutTable[63];
            drawSprite(hudSprites[6], xValue, yValue);
        }
        if (cameraY < 0) {
            int xValue = layoutTable[64];
            int yValue = layoutTable[65] + dZ;
            drawSprite(hudSprites[3], xValue, yValue);
        }
        if (cameraY > cameraMinY) {
            int xValue = layoutTable[66];
            int yValue = layoutTable[67] - dZ;
            drawSprite(hudSprites[4], xValue, yValue);
        }
    }

    /**
     * Blue panel with the par on the left and the stroke count on the right, both set on entry to
     * state 19.
     */
    private void drawScorePanel(Graphics g) {
        // Score display background
        g.setColor(0x0033FF);
        g.fillRect(layoutTable[54], layoutTable[55], layoutTable[56], layoutTable[57]);
        // Par
        g.setFont(smallFont);
        g.setColor(0xffffff);

        if (parLabel != null) {
            g.drawString(parLabel, layoutTable[112],
                    layoutTable[113], Graphics.TOP |
                    Graphics.LEFT);
        }
        g.drawString(strokeText, layoutTable[114],
                layoutTable[113], Graphics.TOP |
                Graphics.RIGHT);
    }

    /**
     * Draws the frame, then the bar: the bar image is drawn stride - powerBarHeight lower and
     * clipped to powerBarHeight, so its upper part fills the lower part of the frame, and the old
     * clip is then restored. Example with stride 83 and height 41: the image is drawn 42 pixels
     * lower and 41 pixels of it show.
     */
    private void drawPowerMeter(Graphics g) {
        drawSprite(hudSprites[0],
                layoutTable[78], layoutTable[79]);
        if (powerBarHeight != 0) {
            int xValue = layoutTable[80];
            int yValue = layoutTable[81] +
                    (hudSprites[1].stride - powerBarHeight);

            int cx = getClipX(g);
            int cy = getClipY(g);
            int cw = getClipWidth(g);
            int ch = getClipHeight(g);
            setClipRect(g, xValue, yValue,
                    hudSprites[1].cellWidth,
                    powerBarHeight);
            drawSprite(hudSprites[1], xValue, yValue);
            setClipRect(g, cx, cy, cw, ch);
        }
    }

    /**
     * Panel image with holeLabel, which is set on entry to state 19, drawn over it.
     */
    private void drawHoleNumber(Graphics g, int holeNum) {
        drawSprite(hudSprites[2],
                layoutTable[58], layoutTable[59]);
        g.setColor(0xffffff);
        g.setFont(smallFont);
        g.drawString(holeLabel,
                layoutTable[110],
                layoutTable[111], Graphics.TOP |
                Graphics.LEFT);
    }

    /**
     * Centres the animation on the putt point, with its bottom 8 pixels below that point.
     */
    private void drawCharacterAnimation(Graphics g) {
        if (animSprite != null) {
            pointA = course.toScreen(puttPoint, puttHeight);
            int drawX = pointA.x + cameraX -
                    (animSprite.cellWidth >> 1);
            int drawY = pointA.y + cameraY -
                    animSprite.stride + 8;
            drawSprite(animSprite, drawX, drawY);
        }
    }

    /**
     * Draws the player character, its putter and the ball in the order
     * that matches the direction the character faces.
     */
    private void drawCharacter(Graphics g, byte c) {
        // Picks one of eight frames from the aim angle. The range 0 to 411775 is cut into bands of
        // about 51472: the band around 0 (below 26308 or from 386611) gives frame 3, and the bands
        // going up give 2, 1, 0, 7, 6, 5 and 4. The figure stands 8 pixels from the putt point
        // along shadowAngle, and the order in which ball, putter and figure are drawn depends on
        // the frame.
        if (charSprites == null) {
            return;
        }
        int cardinalIndex; // which frame the character is showing

        if (players[c].aimAngle < 386611 && players[c].aimAngle >= 26308) {
            if (players[c].aimAngle >= 26308 &&
                    players[c].aimAngle < 76636) {
                cardinalIndex = 2;
            } else if (players[c].aimAngle >= 76636 &&
                    players[c].aimAngle < 128108) {
                cardinalIndex = 1;
            } else if (players[c].aimAngle >= 128108
                    && players[c].aimAngle < 179580) {
                cardinalIndex = 0;
            } else if (players[c].aimAngle >= 179580
                    && players[c].aimAngle < 231051) {
                cardinalIndex = 7;
            } else if (players[c].aimAngle >= 231051
                    && players[c].aimAngle < 282523) {
                cardinalIndex = 6;
            } else if (players[c].aimAngle >= 282523
                    && players[c].aimAngle < 333995) {
                cardinalIndex = 5;
            } else {
                cardinalIndex = 4;
            }
        } else {
            cardinalIndex = 3;
        }

        pointA = course.toScreen(puttPoint, puttHeight);
        int spriteX = pointA.x + cameraX;
        int spriteY = pointA.y + cameraY;

        // Angle used to place the figure: the negated aim plus 102944 + 51471, wrapped into 0 to
        // 411775.
        int shadowAngle = -players[c].aimAngle + 102944 + 51471;
        pointA = course.toScreen(players[c].position,
                players[c].height);
        int ballY = pointA.y + cameraY;

        if (shadowAngle < 0) {
            shadowAngle += 411775;
        } else if (shadowAngle >= 411775) {
            shadowAngle -= 411775;
        }

        int dX =
                -FixedMath.integerPart(8 *
                FixedMath.sin(shadowAngle));
        int dY =
                -FixedMath.integerPart(8 *
                FixedMath.cos(shadowAngle));

        // assign coordinates of character image
        int drawX = spriteX - dX -
                (charSprites[cardinalIndex].cellWidth >> 1);
        int drawY = spriteY + dY -
                charSprites[cardinalIndex].stride;
        if (mapVisible) {
            drawBallSprite(g, c);
        } else {
            switch (cardinalIndex) {
                case 0:
                    drawBallSprite(g, c);
                    drawCharacterPart(g, (byte) cardinalIndex, drawX, drawY);
                    drawAimLine(g, (byte) cardinalIndex, drawX, drawY, spriteX, spriteY);
                    break;
                case 1:
                    // In frame 1 the ball is drawn first when it lies above the figure's feet, and
                    // last otherwise.
                    if (ballY < drawY + charSprites[cardinalIndex].stride) {
                        drawBallSprite(g, c);
                        drawCharacterPart(g, (byte) cardinalIndex, drawX, drawY);
                        drawAimLine(g, (byte) cardinalIndex, drawX, drawY, spriteX, spriteY);
                    } else {
                        drawCharacterPart(g, (byte) cardinalIndex, drawX, drawY);
                        drawAimLine(g, (byte) cardinalIndex, drawX, drawY, spriteX, spriteY);
                        drawBallSprite(g, c);
                    }
                    break;
                case 2:
                case 3:
                    drawAimLine(g, (byte) cardinalIndex, drawX, drawY, spriteX, spriteY);
                    drawBallSprite(g, c);
                    drawCharacterPart(g, (byte) cardinalIndex, drawX, drawY);
                    break;
                case 4:
                case 5:
                case 6:
                    drawBallSprite(g, c);
                    drawAimLine(g, (byte) cardinalIndex, drawX, drawY, spriteX, spriteY);
                    drawCharacterPart(g, (byte) cardinalIndex, drawX, drawY);
                    break;
                case 7:
                    drawBallSprite(g, c);
                    drawCharacterPart(g, (byte) cardinalIndex, drawX, drawY);
                    drawAimLine(g, (byte) cardinalIndex, drawX, drawY, spriteX, spriteY);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawCharacterPart(Graphics g, byte ballIndex, int x, int y) {
        drawSprite(charSprites[ballIndex], x, y);
    }

    /**
     * Draws the putter. A grey shaft runs from the figure point given by PUTTER_SHAFT_OFFSETS for
     * the loaded character and frame to the head, which sits at the ball plus the swing offset.
     * Then a small light head is drawn in a shape chosen by the frame, with opposite frames
     * sharing a shape.
     */
    private void drawAimLine(Graphics g, byte ballIndex,
            int bx, int by, // character position
            int sx, int sy) { // ball position
        int cx, cy; // putter head position

        // swingStep 0..3 picks the putter swing step, so it must stay below 4.
        cx = sx + PUTTER_HEAD_OFFSETS[ballIndex][swingStep][0];
        cy = sy + PUTTER_HEAD_OFFSETS[ballIndex][swingStep][1];

        // putter shaft
        int tx = bx + PUTTER_SHAFT_OFFSETS[loadedCharIndex][ballIndex][0];
        int ty = by + PUTTER_SHAFT_OFFSETS[loadedCharIndex][ballIndex][1];

        g.setColor(0x666666);
        g.drawLine(tx, ty, cx, cy);

        // putter head
        switch (ballIndex) {
            case 0:
            case 4:
                g.setColor(0xBBBBBB);
                g.fillRect(cx - 1, cy - 1, 2, 3);
                break;
            case 1:
            case 5:
                g.setColor(0xBBBBBB);
                g.drawLine(cx - 2, cy + 1, cx + 2, cy - 1);
                g.drawLine(cx - 2, cy, cx + 2, cy - 2);
                break;
            case 2:
            case 6:
                g.setColor(0xBBBBBB);
                g.drawLine(cx - 2, cy, cx + 2, cy);
                g.drawLine(cx - 2, cy - 1, cx + 2, cy - 1);
                break;
            case 3:
            case 7:
                g.setColor(0xBBBBBB);
                g.drawLine(cx - 2, cy - 1, cx + 2, cy + 1);
                g.drawLine(cx - 2, cy - 2, cx + 2, cy);
                break;
            default:
                break;
        }
    }

    // ---------------------
    // Application services.
    // ---------------------

    public static final void setGraphics(final Graphics g) {
        // Sets the target of the static helpers; null clears it.
        if (g == null) {
            currentGraphics = null;
        } else if (g != currentGraphics) {
            currentGraphics = g;
        }
    }

    /**
     * Draws on currentGraphics, which setGraphics must have set beforehand.
     */
    public static final void drawImage(final Image i, final int x,
            final int y, final int anchor) {
        currentGraphics.drawImage(i, x, y, anchor);
    }

    /**
     * Shows the strip's current cell. It clips to a cellWidth by stride box at x, y, draws the
     * whole image shifted left by origin and up by the current frame's offset, then restores the
     * previous clip.
     */
    public static final void drawSprite(final TileStrip t,
            final int x, final int y) {
        final int oldCX = getClipX(currentGraphics);
        final int oldCY = getClipY(currentGraphics);
        final int oldCW = getClipWidth(currentGraphics);
        final int oldCH = getClipHeight(currentGraphics);

        clipRect(currentGraphics, x, y,
                t.cellWidth, t.stride);
        drawImage(t.image, x - t.origin, y - t.offsets[t.index],
                Graphics.TOP | Graphics.LEFT);
        setClipRect(currentGraphics, oldCX, oldCY,
                oldCW, oldCH);
    }

    public static final void setClipRect(Graphics g,
            int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Intersects the new box with the current clip, where setClipRect replaces the clip.
     */
    public static final void clipRect(Graphics g,
            int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public static final int getClipX(final Graphics g) {
        return g.getClipX();
    }

    public static final int getClipY(final Graphics g) {
        return g.getClipY();
    }

    public static final int getClipWidth(final Graphics g) {
        return g.getClipWidth();
    }

    public static final int getClipHeight(final Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Reads /s.s: the song count, the total size, one start offset per song, then the songs back
     * to back. Each song's size is the next offset minus its own, and the last runs to the total
     * size. At most eight songs are read. Example: offsets 20, 520 and 900 with total size 1000
     * give 500, 380 and 100 bytes.
     */
    private void loadMusicData() {
        byte[][] songData = new byte[8][];
        InputStream in = null;

        try {
            in = this.getClass().getResourceAsStream("/s.s");
            DataInputStream data = new DataInputStream(in);

            if ((in != null) & (data != null)) {
                int numSongs = data.readInt();
                int fileSize = data.readInt();
                int[] offsets = new int[numSongs];

                // read offsets
                for (int i = 0; i < numSongs; i++) {
                    offsets[i] = data.readInt();
                }
                // read songs
                for (int i = 0; i < Math.min(8, numSongs); i++) {
                    int size;
                    if (i != numSongs - 1) {
                        size = offsets[i + 1] - offsets[i];
                    } else {
                        size = fileSize - offsets[i];
                    }
                    songData[i] = new byte[size];
                    // Songs are read whole, in file order.
                    data.readFully(songData[i], 0, size);
                }
                createPlayers(songData, 8);
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Creates and realizes a MIDI player for each song. A song that fails is logged, and its slot
     * stays null.
     */
    private void createPlayers(byte[][] songData, int count) {
        musicPlayers = new Player[8];
        for (int i = 0; i < count; i++) {
            try {
                ByteArrayInputStream inputStreamMIDI =
                        new ByteArrayInputStream(songData[i]);
                musicPlayers[i] = Manager.createPlayer(inputStreamMIDI, "audio/midi");
                musicPlayers[i].realize();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing with sound off or a missing song. Otherwise it stops and rewinds the current
     * song, also deallocating its player when switching to a different song, then starts the
     * chosen song with times as its loop count.
     */
    private void playMusic(int which, int times) {
        if (!soundOn) {
            return;
        }
        if (musicPlayers != null && musicPlayers[which] != null) {
            if (currentMusic != null) {
                try { // rewind the current player
                    currentMusic.stop();
                    currentMusic.setMediaTime(0);
                } catch (MediaException me) {
                    System.out.println(me.getMessage());
                    me.printStackTrace();
                } catch (IllegalStateException e) { // closed at the end of its song
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
                if (currentMusicIndex != which) {
                    try {
                        currentMusic.deallocate();
                    } catch (IllegalStateException e) {
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            currentMusic = musicPlayers[which];
            currentMusicIndex = which;
            try {
                currentMusic.setLoopCount(times);
                currentMusic.start();
            } catch (MediaException me) {
                System.out.println(me.getMessage());
                me.printStackTrace();
            } catch (IllegalStateException e) { // closed at the end of its song
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the current song and forgets it, so the next playMusic call has nothing to rewind.
     */
    private void stopMusic() {
        try {
            if ((musicPlayers != null) && (currentMusic != null)) {
                currentMusic.stop();
                currentMusic = null;
                currentMusicIndex = -1;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    // string table: offsets followed by the text data
    private void loadResources() {
        // Reads exactly 2238 bytes of the text table. A shorter file throws, and the error is only
        // logged.
        DataInputStream in = null;

        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/sz.d"));
            resourceData = new byte[2238];
            in.readFully(resourceData);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Entry i starts at the big-endian 16-bit offset stored at byte 2i and ends where entry i + 1
     * starts, so the table holds one offset more than its last entry. Example: offsets 0x0100 and
     * 0x0105 give the five bytes from 256, decoded with the platform's default encoding.
     */
    private String readString(int position) {
        int pos = (resourceData[(position << 1)] << 8 & 65280)
                | (resourceData[(position << 1) + 1] & 255);
        int next = (resourceData[(position << 1) + 2] << 8 & 65280)
                | (resourceData[(position << 1) + 3] & 255);
        return new String(resourceData, pos, next - pos);
    }
}
