/*
 * Runs a drag race on a full-screen canvas. paint picks a screen from the midlet's displayState:
 * splash (101), loading (102), or the race (112), which later gives way to the result screens. The
 * race loop runs on a worker thread and moves a phase counter through five steps: 0 waits for UP,
 * 1 revs while a key is held, 2 plays the burnout frames, 3 runs the staging lights and 4 is
 * driving. keyPressed and keyReleased also move that counter. Each frame of about 115 ms, the loop
 * updates the player model, scrolls the road sprite and repaints, and paint reads phase, stage,
 * eventFlags and segmentCoords. resetRace sets up the model and flags before a race, and when the
 * loop ends the results go to the midlet or to a server command.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Counts of frames, timestamps and flags in this class are shared between the loop thread, the key
 * callbacks and paint, and only running, paused and menuRequested are volatile.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private static final Font proportionalSmallFont;

    private static final Font proportionalBoldFont;

    private static final Font proportionalItalicLargeFont;

    private static final Font proportionalBoldLargeFont;

    private static final Font monoBoldSmallFont;

    /**
     * Needle direction table in the FixedMath scale where 1000000 is 1.0, as the 1000000L - t
     * blends elsewhere treat it; drawSpeedometer reads entry rpm/1000, so the 13 entries span 0 to
     * 12000 rpm, with curveYs giving the matching vertical part.
     */
    private static final long[] curveXs = {
        707107L, 923880L, 1000000L, 923880L, 707107L, 382683L, 0L, -382683L,
        -707017L, -923880L, -1000000L, -923880L, -707107L
    };

    private static final long[] curveYs = {
        -707107L, -382683L, 0L, 382683L, 707107L, 923880L, 1000000L, 923880L,
        707107L, 382683L, 0L, -382683L, -707017L
    };

    /**
     * Ascending track positions, built in the static block as FixedMath products of 52500000 (the
     * distance resetRace passes to setStartDistance) with -1.0, -0.3, -0.1, -0.02, -0.005, 0 and
     * 0.4; drawLane and drawHorizonLine search them in order, so they must stay sorted.
     */
    private static final long[] timeThresholds;

    /**
     * One {leftX, rightX, y} row per timeThresholds entry; a line drawn at a position between two
     * thresholds blends the two rows, so the 7 rows must match the 7 thresholds one for one.
     */
    private static final int[][] lineGeometry = {
        { 38, 58, 15 }, { 30, 67, 21 }, { 20, 75, 25 }, { 8, 86, 31 },
        { 4, 92, 33 }, { 0, 95, 35 }, { -36, 154, 65 } };

    private static final char[] mphChars = { 'M', 'P', 'H' };

    private static final char[] rpmChars = { 'R', 'P', 'M' };

    /**
     * Banner texts drawn by drawRace while animFrame is 0 to 5, so each one flashes on for six
     * frames and off for four.
     */
    private static final char[] disqualifiedText;

    private static final char[] crashedText;

    private static final char[] startingText;

    /**
     * 115000 is 0.115 in the 1000000-per-unit scale, the model step passed to update and finish
     * each frame, matching the 115 ms the loop pads each frame to.
     */
    private static long frameInterval;

    /**
     * Indexed by roadSprite.frame, so the sprite's frame must stay in 0 to 11; each of the 12
     * lists holds exactly 16 entries of {kind, x1, y1, x2, y2}, with y measured from roadSprite.y.
     */
    private static final int[][][] trackSegments;

    private DragSmall midlet;

    /**
     * Once true, paint stops drawing the race and shows the compiling, results or blank screen;
     * the loop sets it, hideNotify clears it.
     */
    private boolean raceOver;

    /**
     * Loop condition of runGameLoop; startGameThread sets it before starting a thread and
     * hideNotify clears it from the UI thread, so the loop ends after its current iteration.
     */
    private volatile boolean running;

    private volatile boolean paused;

    /**
     * Set by startGameThread while an older loop thread is alive; that loop returns at its next
     * check instead of posting results, and join then lets the new thread start.
     */
    boolean restartPending;

    private boolean unusedFlag;

    private Thread gameThread;

    /**
     * Keeps the Menu command from being created again on later races with this canvas.
     */
    boolean menuCommandNeeded;

    public Command menuCommand;

    /**
     * Set by the soft keys in keyPressed; the loop checks it first in each iteration, switches the
     * display to the main menu and returns without results.
     */
    private volatile boolean menuRequested;

    public CarModel playerModel;

    public CarModel opponentModel;

    public CarSprite raceCar;

    public CarSprite roadSprite;

    public CarSprite smokeSprite;

    public Image treesImage;

    Image christmasTreeImage;

    Image stageLightImage;

    Image amber1Image;

    Image amber2Image;

    Image amber3Image;

    Image greenImage;

    Image redImage;

    Image chuteImage;

    public Image speedometerImage;

    /**
     * Fraction of a pixel left over from the last scroll step, carried into the next one by
     * addScroll so slow speeds still add up to whole pixels.
     */
    private long scrollRemainder;

    /**
     * Together with resultsReady this picks the screen after raceOver: the compiling screen while
     * true, the results once resultsReady is set, a blank screen if neither is set.
     */
    private boolean waitingForResults;

    private boolean resultsReady;

    /**
     * 14 light flags: drawChristmasTree shows the two stage lamps from entries 0 and 1, and
     * beginCountdown and advanceStage set entries in pairs i and i + 7.
     */
    boolean[] eventFlags;

    private boolean raceStarted;

    /**
     * lastStageTime and stageStepMillis pace advanceStage in phase 3: one stage step each time 500
     * ms have passed since lastStageTime.
     */
    private long lastStageTime;

    private long stageDelay;

    private long stageStepMillis;

    /**
     * Tree state read by drawChristmasTree: 0 none, 1 to 3 amber, 4 green, 5 red after a failed
     * stage; advanceStage only ever raises it.
     */
    private int stage;

    /**
     * Race phase 0 to 4; UP press takes 0 to 1, any key release takes 1 to 2, the loop takes 2 to
     * 3 after the burnout, and UP takes 3 to 4.
     */
    private int phase;

    /**
     * True once UP was pressed in phase 3, whether on green or early; from then on the loop moves
     * the model each frame.
     */
    private boolean launched;

    /**
     * Moment of the green light, subtracted from launchTime in keyPressed to get the reaction
     * time.
     */
    private long greenLightTime;

    /**
     * Static so drawLoading can read it; 0 to 100 gives a bar of 0 to 80 px.
     */
    static int loadProgress;

    /**
     * pressTime and releaseTime bracket the rev in phases 1 and 2; their difference goes to
     * setRevDuration, and releaseTime also times the smoke and the burnout rpm.
     */
    long pressTime;

    long releaseTime;

    /**
     * Time the model first reported finishing; the loop ends 5 s after it unless the car leaves
     * the screen sooner.
     */
    long raceEndTime;

    /**
     * Time of the last disqualify or crash; the loop ends the race once 2 s have passed since it.
     */
    private long lastResetTime;

    int smokeLevel;

    /**
     * Current and previous game action from the key callbacks; a release sets the current one to
     * 0.
     */
    private int gameAction_a_previous;

    private int gameAction_b_previous;

    /**
     * Picks raceCar frame 1 instead of 0 in drawRace; the loop sets it for the first second after
     * launch.
     */
    boolean airborne;

    /**
     * Set to 1 by drawRace before launch and to 2 after the first frame launched on green; GAME_B
     * raises it, and 463 needs exactly 1.
     */
    int drawState;

    /**
     * Gates parts of the race screen: 8 or more shows the tree, 18 computes the needle and 19
     * draws it; resetRace sets 30 and GAME_A adds one per press.
     */
    int gauge;

    private long launchTime;

    long spareTimerA;

    long pendingTime;

    /**
     * Counts 0 to 9 and wraps, only in phase 0 or after a disqualify or crash, to flash the
     * banners.
     */
    private int animFrame;

    long frameElapsedMillis;

    /**
     * Cleared for good by drawHorizonLine once its line would fall below y 65; resetRace turns it
     * back on.
     */
    boolean horizonVisible;

    long spareTimerB;

    long spareTimerC;

    long spareTimerD;

    /**
     * True while rpm is above 9000 in gear 1 or 2, as drawSpeedometer decides each paint.
     */
    boolean lowTimeWarning;

    boolean crossedFinish;

    /**
     * Buffers reused every paint so drawSpeedometer formats numbers without making new strings: 3
     * chars of speed and 5 of rpm.
     */
    char[] speedChars;

    char[] timeChars;

    /**
     * Ends of the two lane lines from drawLane: slots 0 to 2 hold lane 1's left x, right x and y,
     * slots 3 to 5 lane 0's.
     */
    int[] segmentCoords;

    static {
        proportionalSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        proportionalBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        proportionalItalicLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_LARGE);
        proportionalBoldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        monoBoldSmallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        timeThresholds = new long[] { FixedMath.mul(-1000000L, 52500000L), FixedMath.mul(-300000L, 52500000L), FixedMath.mul(-100000L, 52500000L), FixedMath.mul(-20000L, 52500000L), FixedMath.mul(-5000L, 52500000L), FixedMath.mul(0L, 52500000L), FixedMath.mul(400000L, 52500000L) };
        disqualifiedText = new char[] { 'D', 'I', 'S', 'Q', 'U', 'A', 'L', 'I', 'F', 'I', 'E', 'D', '!' };
        crashedText = new char[] { 'C',
                                   'R', 'A', 'S', 'H', 'E', 'D', '!' };
        startingText = new char[] { 'S',
                                   'T', 'A', 'R', 'T', ' ', 'S', 'T', 'A', 'G', 'I', 'N', 'G', '!' };

        frameInterval = 115000L;

        // One list per road frame: filled rects (1001), then lines in three colours
        // (1004, 1003, 1002); 1000 ends the list.
        trackSegments = new int[][][]
        {
            {
                    {1001, 17, 0, 26, 9}, {1001, 32, 0, 33, 5}, {1001, 63, 0, 64, 3}, {1001, 70, 0, 79, 6},
                    {1004, 27, 9, 29, 8}, {1003, 12, 14, 15, 14}, {1003, 15, 13, 16, 13}, {1002, 80, 14, 85, 14},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 15, 0, 25, 9}, {1001, 31, 0, 33, 5}, {1001, 63, 0, 65, 4}, {1001, 70, 0, 81, 5},
                    {1003, 10, 15, 13, 15}, {1003, 11, 14, 15, 14}, {1002, 84, 16, 90, 16}, {1000, 0, 0, 0, 0},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 13, 0, 25, 10}, {1001, 30, 0, 33, 5}, {1001, 63, 0, 66, 3}, {1001, 71, 0, 82, 6},
                    {1003, 6, 17, 9, 17}, {1003, 8, 16, 10, 16}, {1003, 10, 15, 12, 15}, {1003, 12, 14, 15, 14},
                    {1002, 87, 18, 95, 18}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 11, 0, 23, 12}, {1001, 29, 0, 33, 6}, {1001, 63, 0, 67, 4}, {1001, 73, 0, 85, 6},
                    {1004, 19, 11, 21, 11}, {1004, 22, 10, 24, 10}, {1004, 24, 9, 25, 9}, {1003, 2, 19, 5, 19},
                    {1003, 3, 18, 7, 18}, {1003, 6, 17, 8, 17}, {1003, 8, 16, 10, 16}, {1002, 91, 20, 95, 20},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 7, 0, 21, 12}, {1001, 29, 0, 32, 6}, {1001, 64, 0, 67, 4}, {1001, 75, 0, 89, 7},
                    {1004, 18, 12, 20, 12}, {1004, 19, 11, 21, 11}, {1004, 22, 10, 24, 10}, {1003, 0, 21, 1, 21},
                    {1003, 0, 20, 2, 20}, {1003, 2, 19, 4, 19}, {1003, 3, 18, 7, 18}, {1003, 6, 17, 8, 17},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 3, 0, 18, 13}, {1001, 28, 0, 32, 6}, {1001, 36, 0, 37, 3}, {1001, 64, 0, 68, 4},
                    {1001, 78, 0, 93, 9}, {1004, 15, 13, 17, 13}, {1004, 17, 12, 20, 12}, {1004, 19, 11, 21, 11},
                    {1003, 0, 21, 1, 21}, {1003, 0, 20, 2, 20}, {1003, 2, 19, 4, 19}, {1000, 0, 0, 0, 0},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 0, 0, 16, 14}, {1001, 27, 0, 31, 7}, {1001, 35, 0, 36, 5}, {1001, 65, 0, 69, 5},
                    {1001, 80, 0, 95, 8}, {1004, 11, 14, 15, 14}, {1004, 14, 13, 17, 13}, {1004, 17, 12, 18, 12},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 0, 0, 14, 14}, {1001, 26, 0, 30, 7}, {1001, 34, 0, 36, 5}, {1001, 65, 0, 70, 5},
                    {1001, 81, 0, 95, 8}, {1004, 10, 15, 13, 15}, {1004, 11, 14, 15, 14}, {1004, 15, 13, 17, 13},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 0, 0, 13, 14}, {1001, 25, 0, 29, 8}, {1001, 33, 0, 35, 5}, {1001, 66, 0, 71, 6},
                    {1001, 83, 0, 95, 8}, {1004, 5, 17, 8, 17}, {1004, 8, 16, 10, 16}, {1004, 10, 15, 13, 15},
                    {1004, 12, 14, 15, 14}, {1003, 22, 10, 24, 10}, {1003, 24, 9, 26, 9}, {1000, 0, 0, 0, 0},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 0, 0, 10, 14}, {1001, 24, 0, 29, 8}, {1001, 33, 0, 35, 5}, {1001, 67, 0, 72, 6},
                    {1001, 86, 0, 95, 8}, {1004, 0, 20, 4, 20}, {1004, 2, 19, 5, 19}, {1004, 3, 18, 7, 18},
                    {1004, 5, 17, 9, 17}, {1004, 8, 16, 10, 16}, {1003, 19, 11, 21, 11}, {1003, 22, 10, 24, 10},
                    {1003, 24, 9, 25, 9}, {1002, 71, 10, 76, 10}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 0, 0, 6, 14}, {1001, 21, 0, 29, 8}, {1001, 33, 0, 35, 5}, {1001, 67, 0, 74, 6},
                    {1001, 89, 0, 95, 8}, {1004, 0, 21, 1, 21}, {1004, 0, 20, 2, 20}, {1004, 2, 19, 4, 19},
                    {1004, 3, 18, 7, 18}, {1004, 6, 17, 8, 17}, {1003, 18, 12, 19, 12}, {1003, 19, 11, 21, 11},
                    {1003, 22, 10, 24, 10}, {1002, 73, 11, 80, 11}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            },
            {
                    {1001, 0, 0, 2, 14}, {1001, 18, 0, 27, 9}, {1001, 32, 0, 35, 5}, {1001, 61, 0, 63, 6},
                    {1001, 69, 0, 78, 6}, {1001, 93, 0, 95, 8}, {1004, 0, 21, 1, 21}, {1004, 0, 20, 2, 20},
                    {1004, 1, 19, 3, 19}, {1003, 17, 12, 19, 12}, {1003, 19, 11, 21, 11}, {1002, 75, 12, 85, 12},
                    {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}, {1000, 0, 0, 0, 0}
            }
        };
    }

    /**
     * Tells whether a lane line is near enough to draw, going by the position relative to the race
     * distance; lane 1 sits 3000000 further back. At a position equal to the race distance lane 0
     * gives 0 and lane 1 gives -3000000, both inside the window.
     */
    private boolean isLaneVisible(int laneIndex) {
        long fromFinish = playerModel.getPosition();
        fromFinish -= midlet.gameData.getRaceDistance();
        if (laneIndex == 1) {
            fromFinish -= 3000000;
        }
        return fromFinish > -29063220 && fromFinish < 29063220;
    }

    /**
     * Draws one lane line, blending the lineGeometry rows around trackPos. For example, with
     * trackPos halfway between thresholds 0 and 1, the blend factor is 0.5 and the line runs from
     * x 34 to about 62 at y 18.
     */
    private void drawLane(Graphics graphics, long trackPos, int laneIndex) {
        int index = 0;
        // index ends as the count of thresholds 1 to 6 that trackPos reaches; below threshold 0 it
        // stays 0 and the blend factor goes negative, pushing the line past row 0.
        for (int i = 1; i < 7 && trackPos >= timeThresholds[i]; ++i) {
            ++index;
        }
        // Past the last threshold the pair is kept at rows 5 and 6, so the blend factor rises
        // above 1.0 and the line keeps moving beyond row 6.
        if (index == 6) {
            --index;
        }
        int nextIndex = index + 1;
        long interpCoeff = FixedMath.div(trackPos - timeThresholds[index], timeThresholds[nextIndex] - timeThresholds[index]);
        // Each value blends row index and row nextIndex by interpCoeff, then FixedMath.toInt
        // brings the result back to pixels.
        int intLeftX = (int) (FixedMath.toInt(interpCoeff * lineGeometry[nextIndex][0] + (1000000L - interpCoeff) * lineGeometry[index][0]));
        int intRightX = (int) (FixedMath.toInt(interpCoeff * lineGeometry[nextIndex][1] + (1000000L - interpCoeff) * lineGeometry[index][1]));
        int intY = (int) (FixedMath.toInt(interpCoeff * lineGeometry[nextIndex][2] + (1000000L - interpCoeff) * lineGeometry[index][2]));
        graphics.setColor(255, 255, 255);
        graphics.drawLine(intLeftX, intY, intRightX, intY);
        // Lane 0 fills slots 3 to 5 and lane 1 slots 0 to 2, so drawMarkerLines can join their
        // ends.
        int laneOffset = 0;
        if (laneIndex == 0) {
            laneOffset = 3;
        }
        segmentCoords[laneOffset + 0] = intLeftX;
        segmentCoords[laneOffset + 1] = intRightX;
        segmentCoords[laneOffset + 2] = intY;
    }

    /**
     * Joins the left ends and the right ends of the two lane lines into an outline; it reads
     * segmentCoords, so both drawLane calls of the same frame must come first, as drawLaneMarkers
     * does.
     */
    private void drawMarkerLines(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.drawLine(segmentCoords[0], segmentCoords[2],
                          segmentCoords[4], segmentCoords[5]);
        graphics.drawLine(segmentCoords[1], segmentCoords[2],
                          segmentCoords[3], segmentCoords[5]);
    }

    private void resetScroll() {
        scrollRemainder = 0L;
    }

    /**
     * Builds the chute from one image drawn four times with flips into a mirrored 2x2 block.
     * The BOTTOM | RIGHT anchor puts the image's bottom-right corner at each point. In state 1 the
     * block moves by 8 px per chute offset, otherwise it sits 30 px below the sprite top.
     */
    void drawChute(Graphics graphics, CarSprite car, CarModel state) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        // Anchored at its bottom-right corner, the first copy ends at the sprite's centre and the
        // mirrored copy starts there; in state 1 a chute offset of 2 moves the block 16 px down.
        int x = car.x + car.getWidth() / 2;
        int y = car.y;
        if (state.chuteState == 1) {
            int scrollOffset = 8 * state.getChuteOffset();
            dg.drawImage(chuteImage, x, y + scrollOffset, Graphics.BOTTOM | Graphics.RIGHT, 0);
            dg.drawImage(chuteImage, x + chuteImage.getWidth(),
                         y + scrollOffset, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
            dg.drawImage(chuteImage, x + chuteImage.getWidth(),
                         y + scrollOffset + chuteImage.getHeight(),
                         Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL +
                         DirectGraphics.FLIP_VERTICAL);
            dg.drawImage(chuteImage, x,
                         y + scrollOffset + chuteImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT,
                         DirectGraphics.FLIP_VERTICAL);
        } else {
            dg.drawImage(chuteImage, x, y + 30, Graphics.BOTTOM | Graphics.RIGHT, 0);
            dg.drawImage(chuteImage, x + chuteImage.getWidth(), y + 30,
                         Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
            dg.drawImage(chuteImage, x + chuteImage.getWidth(),
                         y + 30 + chuteImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT,
                         DirectGraphics.FLIP_HORIZONTAL +
                         DirectGraphics.FLIP_VERTICAL);
            dg.drawImage(chuteImage, x, y + 30 + chuteImage.getHeight(),
                         Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_VERTICAL);
        }
    }

    /**
     * Drops the old image and runs the collector before loading, to free memory on small heaps;
     * only graphicsMode 0 loads trees, so graphicsMode must be set first, and other modes leave
     * the image null, which drawRace allows for.
     */
    void loadTrees() throws Exception {
        treesImage = null;
        System.gc();
        if (graphicsMode == 0) {
            treesImage = DragSmall.createImage("/trees.png");
        }
    }

    public int graphicsMode;

    /**
     * The thread made here is not started; startGameThread replaces it. The arrays must hold 14
     * flags and 6 coordinates, the sizes the loops and drawLane index.
     */
    public GameCanvas(DragSmall midlet) {
        this.gameThread = new Thread(this);
        this.midlet = midlet;
        gameAction_b_previous = 0;
        gameAction_a_previous = 0;
        raceOver = false;
        running = false;
        paused = false;
        restartPending = false;
        this.unusedFlag = false;
        this.menuCommandNeeded = true;
        eventFlags = new boolean[14];
        resetScroll();
        segmentCoords = new int[6];
        pendingTime = 0L;
        spareTimerA = 0L;
        frameElapsedMillis = 0L;
        spareTimerB = 0L;
        spareTimerC = 0L;
        spareTimerD = 0L;
        speedChars = new char[3];
        timeChars = new char[5];
        menuRequested = false;
    }

    /**
     * repaint then serviceRepaints paints at once, so the bar updates even while the calling
     * thread is busy loading.
     */
    void setLoadProgress(int progress) {
        loadProgress = progress;
        repaint();
        serviceRepaints();
    }

    /**
     * Picks a screen from displayState; in the race state raceOver, waitingForResults and
     * resultsReady choose between the race, compiling, results and blank screens, and other states
     * paint nothing.
     */
    public void paint(Graphics g) {
        if (midlet.displayState == 101) {
            drawSplash(g);
        } else if (midlet.displayState == 102) {
            drawLoading(g);
        } else if (midlet.displayState == 112) {
            if (!raceOver) {
                drawRace(g);
            } else if (waitingForResults) {
                drawCompiling(g);
            } else if (resultsReady) {
                // The results screen is shown from inside paint once the loop has set
                // resultsReady.
                midlet.displayResults();
            } else {
                drawBlankScreen(g);
            }
        }
    }

    /**
     * splashState 1 shows the splash image, 2 the two logos and 3 the credit text on a plain fill;
     * other values show only the fill.
     */
    private void drawSplash(Graphics g) {
        g.setFont(proportionalSmallFont);
        g.setColor(16750848);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (midlet.splashState == 2) {
            g.drawImage(midlet.vir2lLogoImage, getWidth() / 2, 3, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(midlet.carrierLogoImage, getWidth() / 2, 40, Graphics.HCENTER | Graphics.TOP);
        } else if (midlet.splashState == 3) {
            g.setColor(16777215);
            g.setFont(proportionalSmallFont);
            g.drawString("(c)2003 Acme", getWidth() / 2, 15, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Games, an Example", getWidth() / 2, 27, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Holdings Ltd.", getWidth() / 2, 39, Graphics.HCENTER | Graphics.TOP);
        } else if (midlet.splashState == 1) {
            g.drawImage(DragSmall.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawLoading(Graphics g) {
        g.setFont(proportionalSmallFont);
        g.setColor(16750848);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        g.drawString("LOADING", getWidth() / 2, 15, Graphics.HCENTER | Graphics.BASELINE);
        g.setColor(16777215);
        g.fillRect(7, 30, 82, 16);
        g.setColor(10485760);
        // The inner bar sits in an 80 px space inside the 82 px frame; progress 50 gives 40 px and
        // 100 fills it.
        g.fillRect(8, 31, 4 * loadProgress / 5, 14);
    }

    private void drawCompiling(Graphics g) {
        g.setFont(proportionalBoldFont);
        g.setColor(8168652);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        g.drawString("Compiling Results", getWidth() / 2, 25, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("Please Wait...", getWidth() / 2, 37, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Paints the race back to front: background, trees, road strip, filled shapes, scrolled road
     * sprite, road lines, horizon, lanes, car, smoke, tree of lights, chute, speedometer and
     * banner. Later items cover earlier ones, so the order matters.
     */
    private void drawRace(Graphics g) {
        int nTopY = 0;
        // Outside graphics mode 0 there is no trees image, and the grey fill starts at the top.
        if (treesImage != null) {
            nTopY += treesImage.getHeight();
        }
        g.setColor(4473924);
        g.fillRect(0, nTopY, getWidth(), getHeight() - nTopY);
        // Before driving the trees are drawn every frame and drawState is set to 1.
        if (phase < 4) {
            if (treesImage != null) {
                g.drawImage(treesImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            drawState = 1;
        }
        // In phase 4 this fires on the first frame after a launch on green and sets drawState to
        // 2, so later frames draw the trees again only once the chute is out, unless drawState is
        // changed elsewhere.
        if (playerModel.chuteState > 0 || (launched && playerModel.greenLight && drawState == 1)) {
            if (treesImage != null) {
                g.drawImage(treesImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            drawState = 2;
        }
        int nRoadYStart = roadSprite.y;
        g.setColor(15527148);
        g.fillRect(0, nRoadYStart, getWidth(), 16);
        // Shape lists follow the road sprite's frame so the drawn details move with its animation.
        int[][] segmentsToDraw = trackSegments[roadSprite.frame];
        int nCurrentColor = 13387061;
        g.setColor(nCurrentColor);
        // First pass: fills rects, relying on every 1001 entry coming first in its list, and stops
        // at the first other kind.
        for (int i = 0; i < 16; i++) {
            int[] segment = segmentsToDraw[i];
            if (segment[0] != 1001) {
                break;
            }
            g.fillRect(segment[1], nRoadYStart + segment[2], segment[3] - segment[1] + 1, segment[4] - segment[2] + 1);
        }
        // The sprite is drawn between the two passes, so the rects lie under it and the lines over
        // it.
        roadSprite.drawScrolled(g);
        // Second pass skips rects and draws lines in three colours, calling setColor only when the
        // colour changes, until the 1000 end marker.
        for (int i = 0; i < 16; ++i) {
            int[] currentSegment = segmentsToDraw[i];
            if (currentSegment[0] == 1001) {
                continue;
            }
            if (currentSegment[0] == 1004) {
                if (nCurrentColor != 13387061) {
                    nCurrentColor = 13387061;
                    g.setColor(nCurrentColor);
                }
                g.drawLine(currentSegment[1], nRoadYStart + currentSegment[2], currentSegment[3], nRoadYStart + currentSegment[4]);
                continue;
            }
            if (currentSegment[0] == 1003) {
                if (nCurrentColor != 11842740) {
                    nCurrentColor = 11842740;
                    g.setColor(nCurrentColor);
                }
                g.drawLine(currentSegment[1], nRoadYStart + currentSegment[2], currentSegment[3], nRoadYStart + currentSegment[4]);
                continue;
            }
            if (currentSegment[0] == 1002) {
                if (nCurrentColor != 4539717) {
                    nCurrentColor = 4539717;
                    g.setColor(nCurrentColor);
                }
                g.drawLine(currentSegment[1], nRoadYStart + currentSegment[2], currentSegment[3], nRoadYStart + currentSegment[4]);
                continue;
            }
            if (currentSegment[0] == 1000) {
                break;
            }
        }
        if (horizonVisible) {
            drawHorizonLine(g);
        }
        drawLaneMarkers(g);
        // statusFlags[1], which also selects the CRASHED banner, hides the car.
        if (!playerModel.statusFlags[1]) {
            if (airborne) {
                raceCar.frame = 1;
                // Moves frame 1 up by its extra height so both frames share a bottom edge; with
                // heights 14 and 10 the car is drawn at y 16.
                raceCar.y = 20 - (raceCar.frames[1].getHeight() - raceCar.frames[0].getHeight());
            } else {
                raceCar.frame = 0;
                raceCar.y = 20;
            }
            raceCar.draw(g);
        }
        if (smokeLevel > 0) {
            smokeSprite.draw(g);
        }
        // gauge is 30 after resetRace, so the tree (8 or more), needle (18 and 19) and their
        // checks pass unless gauge was changed. GAME_A raises it further.
        if (gauge >= 8) {
            // The tree is hidden once a launch on green has happened.
            if (!launched || !playerModel.greenLight) {
                drawChristmasTree(g, 84, 3);
            }
        }
        if (playerModel.chuteState > 0) {
            drawChute(g, raceCar, playerModel);
        }
        // The gauge is centred on the screen with its bottom at y 65.
        drawSpeedometer(g, getWidth() / 2, 65);
        g.setColor(255, 255, 255);
        // Only one banner shows at a time, the disqualified one first; START STAGING appears only
        // in phase 0.
        if (playerModel.statusFlags[0]) {
            if (animFrame <= 5) {
                g.drawChars(disqualifiedText, 0, disqualifiedText.length, getWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (playerModel.statusFlags[1]) {
            if (animFrame <= 5) {
                g.drawChars(crashedText, 0, crashedText.length, getWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (phase == 0 && animFrame <= 5) {
            g.drawChars(startingText, 0, startingText.length, getWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawBlankScreen(Graphics g) {
        g.setFont(proportionalSmallFont);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Soft keys only request the menu; other keys act on the game action, and each action checks
     * the phase, so a key pressed in the wrong phase does nothing.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            menuRequested = true;
        } else {
            gameAction_b_previous = gameAction_a_previous;
            gameAction_a_previous = getGameAction(keyCode);
            switch (gameAction_a_previous) {
            case Canvas.RIGHT:
                if (phase == 4) {
                    // RIGHT steers -50000 and LEFT +50000 (0.05 in the 1000000 scale); keyReleased
                    // sets steering back to 0.
                    playerModel.steering = -50000;
                    System.out.println("Steering right");
                }
                break;
            case Canvas.LEFT:
                if (phase == 4) {
                    playerModel.steering = 50000;
                    System.out.println("Steering left");
                }
                break;
            case Canvas.FIRE:
                if (phase == 4) {
                    playerModel.shiftGear();
                    System.out.println("Shifted gear!");
                }
                break;
            case Canvas.UP:
                // UP in phase 0 starts the rev timer; in phase 3 it launches the car whether the
                // light is green or not.
                if (phase == 0) {
                    pressTime = System.currentTimeMillis();
                    phase = 1;
                } else if (phase == 3) {
                    launched = true;
                    launchTime = System.currentTimeMillis();
                    if (playerModel.greenLight) {
                        // Milliseconds times 1000 gives the 1000000-per-second scale: a 250 ms
                        // reaction is stored as 250000, or 0.25 s.
                        playerModel.reactionTime = ((launchTime - greenLightTime) * 1000000L) / 1000L;
                    } else {
                        // A launch before green scores no reaction time, disqualifies the player
                        // and starts the 2 s wait after which the loop ends.
                        playerModel.reactionTime = 0L;
                        playerModel.disqualify();
                        lastResetTime = System.currentTimeMillis();
                    }
                    phase = 4;
                }
                break;
            // GAME_A and GAME_B only raise the gauge and drawState counters that gate parts of
            // drawRace.
            case Canvas.GAME_A:
                ++gauge;
                System.out.println("game_a_counter= " + gauge);
                break;
            case Canvas.GAME_B:
                ++drawState;
                System.out.println("game_b_counter= " + drawState);
                break;
            }
        }
    }

    /**
     * Any key release in phase 1 ends the rev, not only UP; the hold time from pressTime goes to
     * the model and phase 2 starts the burnout.
     */
    public void keyReleased(int keyCode) {
        int nGameAction = getGameAction(keyCode);
        gameAction_b_previous = gameAction_a_previous;
        gameAction_a_previous = 0;
        if (phase == 1) {
            releaseTime = System.currentTimeMillis();
            playerModel.setRevDuration(releaseTime - pressTime);
            phase = 2;
        } else if (phase == 4) {
            // Releasing LEFT or RIGHT recentres the steering.
            if (nGameAction == Canvas.LEFT || nGameAction == Canvas.RIGHT) {
                playerModel.steering = 0;
            }
        }
    }

    /**
     * displayState chooses the thread: 101 starts a thread via startSplashThread, other states
     * start or restart the game loop.
     */
    public void startGame() {
        if (midlet.displayState == 101) {
            startSplashThread();
        } else {
            startGameThread();
        }
    }

    public void startSplashThread() {
        Thread splashThread = new Thread(this);
        splashThread.start();
    }

    /**
     * If an old loop thread is alive, restartPending makes it return and join waits for it;
     * running is set first so the new loop's condition holds. The old reference is dropped and the
     * collector is run before the new thread starts.
     */
    public void startGameThread() {
        System.out.println("In start() in GameCanvas: starting gameThread");
        try {
            running = true;
            if (gameThread.isAlive()) {
                restartPending = true;
                try {
                    gameThread.join();
                } catch (Exception e) {
                    // Do nothing
                }
            }
            gameThread = null;
            System.gc();
            gameThread = new Thread(this);
            gameThread.start();
            DragSmall.printMemory("after starting game thread");
        } catch (Throwable t) {
            System.out.println(" start error:");
            t.printStackTrace();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Shared by the splash and game threads; only in the race state does it enter the game loop.
     */
    public void run() {
        System.out.println("Running: displayState = " + midlet.displayState);
        if (midlet.displayState == 112) {
            runGameLoop();
        }
    }

    /**
     * Runs one race until it ends by disqualify or crash, finish, menu request, restart or
     * hideNotify, then passes on the results. Each frame checks the menu and pause, moves the
     * pre-green phases, moves the launched car, repaints, detects the finish and sleeps to fill
     * 115 ms.
     */
    private void runGameLoop() {
        long raceStartTime;
        raceStartTime = System.currentTimeMillis();
        // Counts burnout frames for advanceLaunch; as a local it starts at 0 for each run of the
        // loop.
        int lowSpeedCounter = 0;
        try {
            // The Menu command and listener are set up once per canvas, guarded by
            // menuCommandNeeded.
            if (this.menuCommandNeeded) {
                this.menuCommand = new Command("Menu", Command.SCREEN, 1);
                addCommand(this.menuCommand);
                setCommandListener(midlet);
                this.menuCommandNeeded = false;
            }
            while (running) {
                if (menuRequested) {
                    menuRequested = false;
                    midlet.display.setCurrent(midlet.mainMenu);
                    return;
                }
                // While paused the loop goes straight back to the top without repainting or
                // sleeping.
                if (paused) {
                    continue;
                }
                long now = System.currentTimeMillis();
                // After a disqualify or crash the race goes on being drawn for 2 s, so the banner
                // is seen before the loop ends.
                if (playerModel.statusFlags[0] || playerModel.statusFlags[1]) {
                    if (now - lastResetTime > 2000) {
                        running = false;
                        waitingForResults = true;
                        raceOver = true;
                        break;
                    }
                }
                // Staging logic runs only until the green light; after green the model moves only
                // through the launched block below.
                if (!playerModel.greenLight) {
                    // Disqualify a player who has not staged within two minutes
                    if (phase < 3 && !playerModel.statusFlags[0] && now - raceStartTime > 120000L) {
                        playerModel.disqualify();
                        lastResetTime = now;
                    }
                    if (phase != 0) {
                        if (phase == 1) {
                            // Phase 1: Start car's exhaust smoke
                            startSmoke();
                            // Start building RPM's and "revving" engine
                            playerModel.rev(now - pressTime, 1);
                        } else if (phase == 2) {
                            // Phase 2: update smoke and run the launch sequence frame by frame
                            updateSmoke(now);
                            ++lowSpeedCounter;
                            if (advanceLaunch(now, lowSpeedCounter)) {
                                phase = 3;
                                beginCountdown();
                                playerModel.beginStaging();
                            }
                        } else if (phase >= 3) {
                            // Advance the staging lights at a fixed interval
                            long sinceLastStage = System.currentTimeMillis() - lastStageTime;
                            if (sinceLastStage >= stageStepMillis) {
                                advanceStage();
                                lastStageTime += sinceLastStage;
                            }
                        }
                    }
                }
                // Runs from the UP launch on, including an early launch that has already
                // disqualified the player.
                if (launched) {
                    // Show launch smoke for the first second
                    if (now < launchTime + 1000) {
                        smokeLevel = 1;
                        airborne = true;
                    } else {
                        smokeLevel = 0;
                        airborne = false;
                    }
                    // Advances the model by one frame step of 0.115.
                    playerModel.update(frameInterval);
                    // A car past the left edge by more than 10 px crashes and one past the right
                    // edge is disqualified; both checks are skipped after finishing, and each is
                    // skipped once its flag is set, so it is not repeated.
                    if (!playerModel.hasFinished() && !playerModel.statusFlags[1]
                            && raceCar.x < -10) {
                        playerModel.crash();
                        lastResetTime = now;
                    } else if (!playerModel.hasFinished() && !playerModel.statusFlags[0]
                               && raceCar.x + raceCar.getWidth() > getWidth() + 10) {
                        playerModel.disqualify();
                        lastResetTime = now;
                    } else {
                        // The car moves sideways by 6 times its offset from the lane centre,
                        // computed with FixedMath.mul, and the road is scrolled for the frame's
                        // speed.
                        int drift = (int)FixedMath.mul(6, playerModel.getLateralPosition() - playerModel.laneCenter);
                        raceCar.x -= drift;
                        advanceScroll();
                    }
                }
                // serviceRepaints makes the paint finish before the finish check and the frame
                // timing.
                repaint();
                serviceRepaints();
                // The finished flag makes this run once: the model's final step is taken and the
                // reaction time is added to totalTime.
                if (!playerModel.finished) {
                    if (playerModel.hasFinished()) {
                        raceEndTime = System.currentTimeMillis();
                        playerModel.finished = true;
                        playerModel.finish(frameInterval);
                        playerModel.totalTime = playerModel.totalTime + playerModel.reactionTime;
                        crossedFinish = true;
                    }
                }
                long frameEnd = System.currentTimeMillis();
                // After the finish the loop runs 5 more seconds, or stops sooner if the car leaves
                // either edge.
                if (playerModel.finished && (frameEnd - raceEndTime > 5000
                                      || isCarOffLeft() || isCarOffRight())) {
                    running = false;
                    waitingForResults = true;
                    raceOver = true;
                    break;
                } else {
                    // animFrame advances only while a banner can show, wrapping every 10 frames,
                    // about 1.15 s.
                    if (phase == 0 || playerModel.statusFlags[0] || playerModel.statusFlags[1]) {
                        ++animFrame;
                        if (animFrame >= 10) {
                            animFrame = 0;
                        }
                    }
                    // A restart asked for during this frame ends this thread before it sleeps.
                    if (restartPending) {
                        restartPending = false;
                        return;
                    }
                    // Elapsed time is measured from now, taken at the top of the iteration, so the
                    // repaint and model update count toward the 115 ms.
                    frameElapsedMillis = System.currentTimeMillis() - now;
                    try {
                        if (frameElapsedMillis < 115) {
                            long sleepTime = 115 - frameElapsedMillis;
                            // Frames are padded to 115 ms: 40 ms of work gives a 75 ms sleep, and
                            // slow frames get no sleep.
                            Thread.sleep(sleepTime);
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }
            System.out.println("end of running loop in game canvas");
            // A restart that stopped the loop returns without posting results.
            if (restartPending) {
                restartPending = false;
                return;
            }
            // Race class 0 plays against the computer. Five paints 200 ms apart show the compiling
            // screen, while waitingForResults is true, before simulateRace takes over the thread.
            if (midlet.gameData.raceClass == 0) {
                if (waitingForResults) {
                    System.out.println("In wait for results, asking for repaint");
                    for (int i = 0; i < 5; i++) {
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                    System.out.println("Done sleeping, now computing AI results");
                    opponentModel.simulateRace();
                    resultsReady = true;
                    waitingForResults = false;
                    System.out.println("Done computing AI results");
                }
                // Results are shown only when simulateRace has run; a loop stopped by hideNotify
                // leaves both flags false, so nothing is shown.
                if (resultsReady) {
                    System.out.println("Now showing results");
                    System.out.println("Your time is: " + playerModel.totalTime);
                    System.out.println("opponent time is: " + opponentModel.totalTime);
                    playerModel.finalizeResults();
                    midlet.displayResults();
                }
                return;
            } else {
                // Other race classes send the player's split times and flags to the server; the
                // final time is split 10 for distanceMode 0 and split 4 for other modes.
                System.out.println("Handling multiplayer results");
                for (int i = 0; i < 5; i++) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
                playerModel.finalizeResults();
                midlet.multiPlayer.splitTimes = playerModel.splitTimes;
                if (midlet.gameData.distanceMode == 0) {
                    midlet.multiPlayer.finalTime = playerModel.splitTimes[10];
                } else {
                    midlet.multiPlayer.finalTime = playerModel.splitTimes[4];
                }
                midlet.multiPlayer.statusFlags = playerModel.statusFlags;
                // Command 530 takes the current resultsReady value, and the wait-for-results
                // screen follows only when it is true.
                midlet.multiPlayer.sendServerCommand(530,
                                      false,
                                      resultsReady);
                if (resultsReady) {
                    midlet.displayWaitForResults();
                }
                return;
            }
        } catch (Throwable t) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(10000);
            } catch (Throwable e) {
                // do nothing
            }
            midlet.exit();
        }
    }

    /**
     * Puts the canvas and model back to pre-race values: start distance 52500000, all light flags
     * off, phase and stage 0, gauge 30 so the tree and needle show, and not paused. It does not
     * start a thread.
     */
    public void resetRace() {
        System.out.println("In GameCanvas: Resetting canvas and raceCar");
        try {
            // A sprite that cannot be set is only logged; the reset goes on.
            midlet.setRaceCarSprite(raceCar);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("ERROR: Cannot set racecar sprite!");
        }
        playerModel.reset();
        playerModel.setStartDistance(52500000L);
        horizonVisible = true;
        for (int i = 0; i < 14; i++) {
            eventFlags[i] = false;
        }
        lowTimeWarning = false;
        crossedFinish = false;
        this.stage = 0;
        phase = 0;
        launched = false;
        roadSprite.scrollOffset = 0;
        pressTime = 0L;
        releaseTime = 0L;
        raceEndTime = 0L;
        lastResetTime = 0L;
        smokeLevel = 0;
        airborne = false;
        gauge = 30;
        drawState = 0;
        menuRequested = false;
        resume();
    }

    /**
     * Starts phase 3: both stage lamps on (flags 0 and 1, with 7 and 8), stage 0, and
     * lastStageTime set to now so the first amber comes 500 ms later.
     */
    private void beginCountdown() {
        resetScroll();
        raceStarted = true;
        lastStageTime = System.currentTimeMillis();
        eventFlags[0] = true;
        eventFlags[7] = true;
        eventFlags[1] = true;
        eventFlags[8] = true;
        this.stage = 0;
        stageDelay = 3000L;
        stageStepMillis = 500L;
        roadSprite.scrollOffset = 0;
    }

    /**
     * Runs one frame of the burnout before staging and returns true once it is done. At 115 ms per
     * frame the 41 frames take about 4.7 s. engine[2] rises by 1.0 on frames 1 to 20, holds on frame
     * 21 and falls on frames 22 to 40.
     */
    boolean advanceLaunch(long now, int counter) {
        if (counter > 40) {
            // After 40 frames the launch sequence is complete
            resetScroll();
            roadSprite.scrollOffset = 0;
            eventFlags[0] = true;
            eventFlags[7] = true;
            return true;
        }
        // Burnout frames hold the model in driveMode 1.
        playerModel.driveMode = 1;
        long[] engine = playerModel.engineState;
        if (counter <= 20) {
            engine[2] += 1000000L;
        } else if (counter > 21) {
            engine[2] -= 1000000L;
        }
        // Adds one eighth of engine[2] per frame. The result is capped at 52500000, the same value
        // resetRace passes to setStartDistance.
        engine[0] += engine[2] >> 3;
        if (engine[0] > 52500000L) {
            engine[0] = 52500000L;
        }
        // Target rpm falls by 3000000 per millisecond since release and is floored at 1000000000;
        // 200 ms after release it is 600000000 below revLimit.
        long targetRpm = playerModel.revLimit - 3000000L * (now - releaseTime);
        if (targetRpm < 1000000000L) {
            targetRpm = 1000000000L;
        }
        engine[4] = targetRpm;
        advanceScroll();
        return false;
    }

    /**
     * Draws the line at the car's own position, blending the same threshold and geometry tables as
     * drawLane. A position at threshold 5 gives a line from x 0 to 95 at y 35. Once the blended y
     * passes 65 the line is dropped until resetRace.
     */
    private void drawHorizonLine(Graphics g) {
        long nMetricValue = playerModel.getPosition();
        int index = 0;
        for (int i = 1; i < 7; i++) {
            if (nMetricValue < timeThresholds[i]) {
                break;
            }
            index++;
        }
        if (index == 6) {
            index--;
        }
        int nextIndex = index + 1;
        long t = FixedMath.div(nMetricValue - timeThresholds[index], timeThresholds[nextIndex] - timeThresholds[index]);
        int nLeftX = (int)FixedMath.toInt(t * lineGeometry[nextIndex][0] + (1000000L - t) * lineGeometry[index][0]);
        int nRightX = (int)FixedMath.toInt(t * lineGeometry[nextIndex][1] + (1000000L - t) * lineGeometry[index][1]);
        int nY = (int)FixedMath.toInt(t * lineGeometry[nextIndex][2] + (1000000L - t) * lineGeometry[index][2]);
        if (nY > 65) {
            horizonVisible = false;
        } else {
            g.setColor(255, 255, 255);
            g.drawLine(nLeftX, nY, nRightX, nY);
        }
    }

    /**
     * Lane 0 alone is drawn when lane 1 is out of range; if lane 0 is out of range nothing is
     * drawn. Lane 1 gets the same 3000000 shift isLaneVisible applies to it.
     */
    private void drawLaneMarkers(Graphics g) {
        boolean leftSideVisible = isLaneVisible(0);
        boolean rightSideVisible = isLaneVisible(1);
        if (leftSideVisible) {
            if (rightSideVisible) {
                long trackPos = playerModel.getPosition() - midlet.gameData.getRaceDistance();
                drawLane(g, trackPos, 0);
                drawLane(g, trackPos - 3000000L, 1);
                drawMarkerLines(g);
            } else {
                long trackPos = playerModel.getPosition() - midlet.gameData.getRaceDistance();
                drawLane(g, trackPos, 0);
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Setting the race state first makes startGame start the game loop rather than the splash
     * thread.
     */
    public void showRaceScreen() {
        midlet.displayState = 112;
        startGame();
    }

    /**
     * Each time the canvas is shown staging starts over in phase 0, with the banner in its visible
     * half.
     */
    public void showNotify() {
        System.out.println("Canvas showNotify");
        phase = 0;
        animFrame = 0;
        System.out.println("End of showNotify");
    }

    /**
     * Stops the loop after its current iteration and clears the result flags, so a later paint
     * draws the race until raceOver is set again.
     */
    public void hideNotify() {
        System.out.println("Canvas hideNotify");
        running = false;
        raceOver = false;
        waitingForResults = false;
        resultsReady = false;
    }

    private void advanceScroll() {
        addScroll(computeScrollStep());
    }

    /**
     * Maps whole-unit speed to a per-frame distance with flatter slopes at higher speeds: 80 gives
     * 160, 150 gives 225, 300 gives 300. The pieces meet at 100 (200) and 200 (250).
     */
    private long computeFrameDistance() {
        long speed = FixedMath.toInt(playerModel.getSpeed());
        long distance;
        if (speed < 100L) {
            distance = 2L * speed;
        } else if (speed < 200L) {
            distance = 200L + (speed - 100L) / 2L;
        } else {
            distance = 250L + (speed - 200L) / 2L;
        }
        return FixedMath.fromInt(distance);
    }

    /**
     * Scales that distance so 300 gives 6.0 and 150 gives 3.0; a negative speed would give a
     * negative step, so it is clamped to 0.
     */
    private long computeScrollStep() {
        long baseStep = FixedMath.mul(6000000L, FixedMath.div(computeFrameDistance(), 300000000L));
        if (baseStep < 0L) {
            baseStep = 0L;
        }
        return baseStep;
    }

    /**
     * Hands the whole part to the sprite and keeps the fraction: a step of 2.4 with 0.7 carried
     * gives 3.1, so the offset is set, not added, to 3 and 0.1 is carried.
     */
    private void addScroll(long amount) {
        long total = amount + scrollRemainder;
        long whole = FixedMath.toInt(total);
        scrollRemainder = FixedMath.frac(total);
        roadSprite.scrollOffset = (int)whole;
    }

    /**
     * The tree is centred on nX; the stage lamps sit at y + 2 and y + 9, stages 1 to 4 show one
     * image at y + 14, and the red at stage 5 sits lower at y + 45.
     */
    private void drawChristmasTree(Graphics g, int nX, int nY) {
        g.drawImage(christmasTreeImage, nX, nY, Graphics.HCENTER | Graphics.TOP);
        int nLeftX = nX - christmasTreeImage.getWidth() / 2;
        if (eventFlags[0]) {
            g.drawImage(stageLightImage, nLeftX + 3, nY + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (eventFlags[1]) {
            g.drawImage(stageLightImage, nLeftX + 3, nY + 9, Graphics.TOP | Graphics.LEFT);
        }
        if (stage == 1) {
            g.drawImage(amber1Image, nLeftX + 3, nY + 14, Graphics.TOP | Graphics.LEFT);
        } else if (stage == 2) {
            g.drawImage(amber2Image, nLeftX + 3, nY + 14, Graphics.TOP | Graphics.LEFT);
        } else if (stage == 3) {
            g.drawImage(amber3Image, nLeftX + 3, nY + 14, Graphics.TOP | Graphics.LEFT);
        } else if (stage == 4) {
            g.drawImage(greenImage, nLeftX + 3, nY + 14, Graphics.TOP | Graphics.LEFT);
        } else if (stage == 5) {
            g.drawImage(redImage, nLeftX + 3, nY + 45, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the gauge with its bottom at nY, the speed digits at the left edge, the rpm needle and
     * the gear. It also updates lowTimeWarning and crossedFinish.
     */
    private void drawSpeedometer(Graphics g, int nX, int nY) {
        int nAngleX = 0;
        int nAngleY = 0;
        g.drawImage(speedometerImage, nX, nY, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(16777215);
        g.setFont(proportionalSmallFont);
        FixedMath.toChars(playerModel.getSpeed(), speedChars, 3, true);
        g.drawChars(speedChars, 0, 3, 1, 36, Graphics.TOP | Graphics.LEFT);
        long rpmValue = playerModel.getRpm();
        long rpm = FixedMath.toInt(rpmValue);
        FixedMath.toChars(rpmValue, timeChars, 5, false);
        if (gauge >= 18) {
            // Needle direction interpolated between table entries, one entry per 1000 rpm
            int nCurveLength = curveXs.length;
            // The table entry is the thousands of rpm; above 12000 the pair is pinned to entries
            // 11 and 12 and only the rpm within the thousand moves the needle, so 12500 is drawn
            // like 11500.
            int nCurveIndex = (int)rpm / 1000;
            if (nCurveIndex < 0) {
                nCurveIndex = 0;
            }
            int nNextIndex = nCurveIndex + 1;
            if (nNextIndex >= nCurveLength) {
                nNextIndex = nCurveLength - 1;
                nCurveIndex = nNextIndex - 1;
            }
            // Blends the two table entries by the remainder: 4500 rpm gives halfway between
            // entries 4 and 5.
            long fraction = FixedMath.ratio((int)(rpm % 1000L), 1000L);
            long needleX = curveXs[nCurveIndex] + FixedMath.mul(fraction, curveXs[nNextIndex] - curveXs[nCurveIndex]);
            long needleY = curveYs[nCurveIndex] + FixedMath.mul(fraction, curveYs[nNextIndex] - curveYs[nCurveIndex]);
            // The needle is 16 px long and swings about (nX, nY - 11); positive table values move
            // its tip left and up.
            nAngleX = (int)(nX - FixedMath.toInt(16L * needleX));
            nAngleY = (int)(nY - 11 - FixedMath.toInt(16L * needleY));
        }
        if (gauge >= 19) {
            g.drawLine(nX, nY - 11, nAngleX, nAngleY);
        }
        // The model's gear counts from 0; the display counts from 1.
        int nGear = playerModel.gear + 1;
        if (rpm > 9000L && nGear < 3) {
            lowTimeWarning = true;
        } else {
            lowTimeWarning = false;
        }
        if (crossedFinish && playerModel.chuteState > 0) {
            crossedFinish = false;
        }
        g.drawString("" + nGear, nX - 44, nY - 13, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each call moves the lights one step: ambers 1 to 3 at stages 0 to 2, then at stage 3 green
     * or red. Stages 4 and 5 end the sequence.
     */
    private void advanceStage() {
        switch (this.stage) {
        case 0:
            this.stage++;
            eventFlags[2] = true;
            eventFlags[9] = true;
            break;
        case 1:
            eventFlags[3] = true;
            eventFlags[10] = true;
            this.stage++;
            break;
        case 2:
            this.stage++;
            eventFlags[4] = true;
            eventFlags[11] = true;
            break;
        case 3:
            // Green is given only if the car's position is at or below zero when the last amber
            // step comes. The moment is stored in greenLightTime for the reaction time.
            if (playerModel.getPosition() <= 0) {
                this.stage++;
                eventFlags[5] = true;
                eventFlags[12] = true;
                playerModel.greenLight = true;
                greenLightTime = System.currentTimeMillis();
                break;
            }
            // Not staged when the lights run out
            this.stage += 2;
            for (int i = 0; i < 14; i++) {
                eventFlags[i] = false;
            }
            eventFlags[6] = true;
            eventFlags[13] = false;
            playerModel.disqualify();
            lastResetTime = System.currentTimeMillis();
            break;
        default:
            break;
        }
    }

    void startSmoke() {
        System.out.println("Making some smoke");
        smokeLevel = 1;
    }

    /**
     * Smoke shows for 2 s after the key is released.
     */
    void updateSmoke(long now) {
        if (now < releaseTime + 2000) {
            smokeLevel = 1;
            System.out.println("Two smokes in dissipate");
        } else {
            smokeLevel = 0;
        }
    }

    /**
     * Same edge limit the loop uses for a crash, reused for ending the race after the finish.
     */
    private boolean isCarOffLeft() {
        return raceCar.x < -10;
    }

    /**
     * Same edge limit the loop uses for a disqualify, reused for ending the race after the finish.
     */
    private boolean isCarOffRight() {
        return raceCar.x + raceCar.getWidth() > getWidth() + 10;
    }

    public void addCommand(Command c) {
        // Commands are ignored on this full-screen canvas
    }

    public void removeCommand(Command c) {
        // Commands are ignored on this full-screen canvas
    }

    public void setCommandListener(CommandListener listener) {
        // Commands are ignored on this full-screen canvas
    }

}
