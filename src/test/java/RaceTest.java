import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
  static DragSmall game;
  static final int SOFT_LEFT = -6;

  @BeforeClass
  public static void startGame() throws Exception {
    game = Host.start("");
  }

  @Before
  public void toMainMenu() throws Exception {
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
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
    assertSame(game.canvas, Host.choose(game, 0));
    final CarModel car = game.canvas.playerModel;
    Thread.sleep(300);
    Host.key(game, Canvas.UP, true);
    Thread.sleep(holdMillis);
    Host.key(game, Canvas.UP, false);
    return car;
  }

  void waitForGreen(final CarModel car) throws Exception {
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
        return car.greenLight;
      }
    });
  }

  /** Holds the car in its lane and shifts near the top of the rev range until the race ends. */
  void drive(CarModel car) throws Exception {
    int held = 0;
    while (Host.current(game) == game.canvas && !car.retired) {
      long wanted = (game.canvas.raceCar.x - 28) * 3000L;
      int key = car.getLateralPosition() < wanted - 20000 ? Canvas.LEFT
          : car.getLateralPosition() > wanted + 20000 ? Canvas.RIGHT : 0;
      if (key != held) {
        if (held != 0)
          Host.key(game, held, false);
        if (key != 0)
          Host.key(game, key, true);
        held = key;
      }
      if (car.getRpm() >= 9000000000L && car.gear < 2) {
        Host.key(game, Canvas.FIRE, true);
        Host.key(game, Canvas.FIRE, false);
        Thread.sleep(300);
      }
      Thread.sleep(20);
    }
    if (held != 0)
      Host.key(game, held, false);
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
    waitForGreen(car);
    assertEquals(0, car.getPosition());
    Host.key(game, Canvas.UP, true);
    drive(car);
    assertTrue(car.finished);
    assertEquals(2, car.gear);
    Host.key(game, Canvas.FIRE, true);
    Thread.sleep(300);
    assertTrue(car.wheelState > 0);

    ResultCanvas slip = results();
    assertEquals(FixedMath.format(car.splitTimes[10], 3), slip.leftLines[1]);
    assertEquals(FixedMath.format(car.reactionTime, 3), slip.leftLines[2]);
    CarModel computer = game.canvas.opponentModel;
    assertEquals(FixedMath.format(computer.splitTimes[10], 3), slip.rightLines[1]);
    for (int i = 3; i <= 8; i++)
      assertFalse(slip.leftLines[i].equals("") || slip.rightLines[i].equals(""));
    assertEquals(car.splitTimes[10] < computer.splitTimes[10] ? 0 : 1, slip.result);
    int[] points = RaceState.pointTable[5];
    assertEquals(score + (slip.result == 0 ? points[0] : points[1]), game.gameData.score);
    assertEquals(races + 1, game.gameData.wins + game.gameData.losses + game.gameData.ties);

    int first = slip.firstLine;
    slip.keyPressed(slip.getKeyCode(Canvas.DOWN));
    assertEquals(first + 1, slip.firstLine);
    Host.key(game, -7, true);
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
        return Host.current(game) == game.mainMenu;
      }
    });
  }
}
