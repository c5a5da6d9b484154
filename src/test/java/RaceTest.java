/*
 * Exercises single-player races against the computer on one shared game. It covers a full race to
 * the results slip, fouls, leaving through the soft key, pausing by the host and drawing in
 * graphics mode 1. It also checks ResultCanvas.setResults, RaceState.addResultPoints and CarModel
 * directly, without the screens. The race tests run in real time with Thread.sleep and
 * Host.waitFor, so they rely on the game's own race loop moving between checks. Each test starts
 * from the main menu with car 5, class 0 and difficulty 1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
  static DragSmall game;
  /**
   * Code of the left soft key in full-screen mode; -7 is the right one.
   */
  static final int SOFT_LEFT = -6;

  @BeforeClass
  public static void startGame() throws Exception {
    game = Host.start("");
  }

  @Before
  public void toMainMenu() throws Exception {
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
        // Waits until the race canvas is either hidden or the current screen before showing the
        // menu.
        return !game.canvas.isShown() || Host.current(game) == game.canvas;
      }
    });
    Host.show(game, game.mainMenu);
    game.gameData.currentCar = 5;
    game.gameData.raceClass = 0;
    game.gameData.difficultyLevel = 1;
  }

  /** Race > Computer, then the burnout with UP held for holdMillis. */
  CarModel startRace(long holdMillis) throws Exception {
    Host.choose(game, 0);
    // The second choice, Computer, must go straight to the race canvas.
    assertSame(game.canvas, Host.choose(game, 0));
    return Host.burnout(game, holdMillis);
  }

  ResultCanvas results() throws Exception {
    Host.waitForScreen(game, ResultCanvas.class);
    return (ResultCanvas) Host.current(game);
  }

  @Test
  public void raceAgainstTheComputerFromBurnoutToResults() throws Exception {
    int score = game.gameData.score;
    int races = game.gameData.wins + game.gameData.losses + game.gameData.ties;
    CarModel car = startRace(1500);
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
        return game.canvas.smokeLevel > 0;
      }
    });
    Host.waitForGreen(car);
    // A reset car stands at -52500000 (see the soft-key test), but it must be at 0 when the light
    // turns green.
    assertEquals(0, car.getPosition());
    Host.key(game, Canvas.UP, true);
    Host.drive(game, car);
    assertTrue(car.finished);
    assertEquals(2, car.gear);
    // FIRE after the finish is expected to deploy the chute within 300 ms.
    Host.key(game, Canvas.FIRE, true);
    Thread.sleep(300);
    assertTrue(car.chuteState > 0);

    ResultCanvas slip = results();
    assertEquals(FixedMath.format(car.splitTimes[10], 3), slip.leftLines[1]);
    assertEquals(FixedMath.format(car.reactionTime, 3), slip.leftLines[2]);
    CarModel computer = game.canvas.opponentModel;
    assertEquals(FixedMath.format(computer.splitTimes[10], 3), slip.rightLines[1]);
    // Rows 3 to 8 hold the splits and must be filled in for both cars.
    for (int i = 3; i <= 8; i++)
      assertFalse(slip.leftLines[i].equals("") || slip.rightLines[i].equals(""));
    // Equal times would expect 1 here, since only a strictly faster time counts as 0.
    assertEquals(car.splitTimes[10] < computer.splitTimes[10] ? 0 : 1, slip.result);
    int[] points = RaceState.pointTable[5];
    // For car 5, a win adds points[0] and any other result adds points[1].
    assertEquals(score + (slip.result == 0 ? points[0] : points[1]), game.gameData.score);
    assertEquals(races + 1, game.gameData.wins + game.gameData.losses + game.gameData.ties);

    int first = slip.firstLine;
    slip.keyPressed(slip.getKeyCode(Canvas.DOWN));
    assertEquals(first + 1, slip.firstLine);
    // The right soft key leaves the results slip for the main menu.
    Host.key(game, -7, true);
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
        return Host.current(game) == game.mainMenu;
      }
    });
  }

  /** Holds a steering key from the launch until the car leaves the race. */
  ResultCanvas steerOffTheRoad(int key) throws Exception {
    final CarModel car = startRace(1500);
    Host.waitForGreen(car);
    Host.key(game, Canvas.UP, true);
    // The steering key stays held alongside UP until the car is retired.
    Host.key(game, key, true);
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
        return car.retired;
      }
    });
    // Releasing the key keeps it from being held at the start of the next race.
    Host.key(game, key, false);
    return results();
  }

  @Test
  public void foulsEndTheRaceAndScoreNothing() throws Exception {
    int score = game.gameData.score;
    CarModel car = startRace(1500);
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
        return game.canvas.eventFlags[1];
      }
    });
    // UP pressed once eventFlags[1] is set, but before green, counts as a jump start:
    // statusFlags[0] is set and the slip shows DQ.
    Host.key(game, Canvas.UP, true);
    Thread.sleep(200);
    assertTrue(car.statusFlags[0]);
    assertFalse(car.greenLight);
    ResultCanvas slip = results();
    assertEquals("DQ", slip.leftLines[1]);
    assertEquals(1, slip.result);

    Host.show(game, game.mainMenu);
    slip = steerOffTheRoad(Canvas.LEFT);
    assertEquals("Crash", slip.leftLines[1]);
    assertEquals(1, slip.result);

    Host.show(game, game.mainMenu);
    slip = steerOffTheRoad(Canvas.RIGHT);
    assertEquals("DQ", slip.leftLines[1]);
    assertEquals(score, game.gameData.score);
  }

  @Test
  public void menuSoftKeyLeavesTheRaceAndTheNextStartsClean() throws Exception {
    CarModel car = startRace(1500);
    Host.waitForGreen(car);
    Host.key(game, Canvas.UP, true);
    Thread.sleep(500);
    Host.key(game, SOFT_LEFT, true);
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
        return Host.current(game) == game.mainMenu;
      }
    });
    Host.choose(game, 0);
    Host.choose(game, 0);
    // Re-entering the race reuses the same CarModel, reset to -52500000 with gear 0 and all flags
    // clear.
    assertSame(car, game.canvas.playerModel);
    assertEquals(-52500000L, car.getPosition());
    assertFalse(car.greenLight || car.finished || car.statusFlags[0]);
    assertEquals(0, car.gear);
    // Quitting here means the next test starts from the menu, not mid-race.
    Host.key(game, SOFT_LEFT, true);
  }

  @Test
  public void hostPausesAndResumesTheRace() throws Exception {
    CarModel car = startRace(1500);
    Host.waitForGreen(car);
    Host.key(game, Canvas.UP, true);
    Thread.sleep(500);
    Host.access(game).pauseApp();
    // The first 200 ms gives the race loop time to stop; the position must then stay fixed for 500
    // ms.
    Thread.sleep(200);
    long paused = car.getPosition();
    Thread.sleep(500);
    assertEquals(paused, car.getPosition());
    Host.access(game).startApp();
    Thread.sleep(500);
    assertTrue(car.getPosition() > paused);
    Host.key(game, SOFT_LEFT, true);
  }

  @Test
  public void raceScreenDrawsOutsideGraphicsModeZero() throws Exception {
    game.canvas.graphicsMode = 1;
    game.canvas.loadTrees();
    startRace(300);
    // Painting into an offscreen 96x65 image only has to finish without an exception. Mode 0 and
    // its trees are restored afterwards for the later tests.
    game.canvas.paint(Image.createImage(96, 65).getGraphics());
    game.canvas.graphicsMode = 0;
    game.canvas.loadTrees();
    Host.key(game, SOFT_LEFT, true);
  }

  @Test
  public void resultsPickTheWinnerDqBeforeCrashThenTime() {
    ResultCanvas slip = new ResultCanvas(game);
    long[] quick = new long[13];
    long[] slow = new long[13];
    quick[10] = 6000000L;
    slow[10] = 7000000L;
    boolean[] clean = new boolean[2];
    // Index 0 of a flag array is the DQ flag and index 1 is the crash flag, as "Crash" showing for
    // crashed below confirms.
    boolean[] dq = { true, false };
    boolean[] crashed = { false, true };
    slip.setResults("A", "B", quick, slow, clean, clean);
    assertEquals(0, slip.result);
    assertEquals("6.000", slip.leftLines[1]);
    slip.setResults("A", "B", slow, quick, clean, clean);
    assertEquals(1, slip.result);
    slip.setResults("A", "B", quick, quick, clean, clean);
    assertEquals(2, slip.result);
    // A DQ loses to a crash (1), two DQs or two crashes tie (2), and a clean run beats a crash
    // (0). Time decides only when both runs are clean: 6.000 beats 7.000.
    slip.setResults("A", "B", quick, slow, dq, crashed);
    assertEquals(1, slip.result);
    assertEquals("Crash", slip.rightLines[1]);
    slip.setResults("A", "B", quick, slow, dq, dq);
    assertEquals(2, slip.result);
    slip.setResults("A", "B", quick, slow, clean, crashed);
    assertEquals(0, slip.result);
    slip.setResults("A", "B", quick, slow, crashed, crashed);
    assertEquals(2, slip.result);
  }

  @Test
  public void pointsFollowThePointTableForClassicAndPro() {
    RaceState state = game.gameData;
    state.currentCar = 0;
    int score = state.score;
    int wins = state.wins;
    state.addResultPoints(0);
    state.addResultPoints(1);
    state.addResultPoints(2);
    // For car 0 in class 0, results 0, 1 and 2 add 5, 1 and 3, and only result 0 counts a win.
    assertEquals(score + 5 + 1 + 3, state.score);
    assertEquals(wins + 1, state.wins);
    state.raceClass = 1;
    state.currentCar = 5;
    state.addResultPoints(2);
    // For class 1 and car 5, result 2 adds 6000.
    assertEquals(score + 9 + 6000, state.score);
  }

  /** A quarter mile in the top-fuel car, shifting at shiftRpm, after a burnout of revMillis. */
  long quarterMile(long shiftRpm, long revMillis) {
    // Car data is loaded before the model is built, so the model reads the current car.
    game.gameData.loadCarData();
    CarModel car = new CarModel(game.gameData);
    car.reset();
    car.setRevDuration(revMillis);
    car.greenLight = true;
    while (!car.hasFinished()) {
      // The same 115000 step is used for updates and for finish, so totalTime is comparable across
      // runs.
      car.update(115000L);
      if (car.getRpm() >= shiftRpm)
        car.shiftGear();
    }
    car.finish(115000L);
    return car.totalTime;
  }

  @Test
  public void shiftingEarlyOrLateAndAPoorBurnoutCostTime() {
    // Shifting at 9000000000 with a 1500 ms burnout is the reference, between 5000000 and 7000000.
    // Shifting at 5000000000 or 13000000000 adds over 200000, and a burnout of 300 or 4000 ms adds
    // over 100000.
    long best = quarterMile(9000000000L, 1500);
    assertTrue(best > 5000000L && best < 7000000L);
    assertTrue(quarterMile(5000000000L, 1500) > best + 200000L);
    assertTrue(quarterMile(13000000000L, 1500) > best + 200000L);
    assertTrue(quarterMile(9000000000L, 300) > best + 100000L);
    assertTrue(quarterMile(9000000000L, 4000) > best + 100000L);
  }

  @Test
  public void computerRecordsSplitsInOrderAndHardBeatsEasy() {
    long[] total = new long[3];
    // Only levels 0 and 2 are run, 20 races each, so total[1] stays 0.
    for (int level = 0; level <= 2; level += 2) {
      game.gameData.difficultyLevel = level;
      for (int i = 0; i < 20; i++) {
        CarModel computer = new CarModel(game.gameData);
        game.gameData.loadCarData();
        computer.simulateRace();
        long[] t = computer.splitTimes;
        // Even splits 0, 2, 4, 6 and odd splits 1, 3, 5, 7 each rise toward 10 and 11, 8 < 9 < 10,
        // index 12 holds the reaction time and index 10 the total.
        assertTrue(0 < t[0] && t[0] < t[2] && t[2] < t[4] && t[4] < t[6] && t[6] < t[10]);
        assertTrue(0 < t[1] && t[1] < t[3] && t[3] < t[5] && t[5] < t[7] && t[7] < t[11]);
        assertTrue(0 < t[8] && t[8] < t[9] && t[9] < t[10]);
        assertEquals(computer.reactionTime, t[12]);
        assertEquals(computer.totalTime, t[10]);
        total[level] += t[10];
      }
    }
    assertTrue(total[2] < total[0]);
  }
}
