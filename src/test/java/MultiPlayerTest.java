/*
 * Drives the multiplayer flow end to end against an in-process GameServer on a loopback port
 * chosen by the OS, with other() acting as a second client that sends raw HTTP queries as the
 * rival. A single server and game are started once for the whole class, and each test first shows
 * the main menu and resets the server URL and car. The tests cover phone ID entry through a race
 * to the results slip, leaderboard paging, cancelling while waiting, an unreachable server, and
 * how readAnswer turns server text into commands.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import mserver.GameServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MultiPlayerTest {
  static GameServer server;
  static DragSmall game;
  static String url;

  @BeforeClass
  public static void startServerAndGame() throws Exception {
    server = new GameServer();
    // Port 0 lets the OS pick a free port, so the URL must be built from port() after start.
    server.start(0);
    url = "http://localhost:" + server.port() + "/mserver";
    game = Host.start("Mserver-Url: " + url + "\nDisplay-Mserver-User-Id: true\n");
  }

  @Before
  public void toMainMenu() throws Exception {
    Host.show(game, game.mainMenu);
    // Reset before every test because unreachableServerShowsServerError points serverUrl at a
    // closed port.
    game.multiPlayer.serverUrl = url;
    // Car 5 fixes which row of RaceState.pointTable the score check in the race test reads.
    game.gameData.currentCar = 5;
  }

  /** The other player: a second client of the server. */
  static String other(String query) throws Exception {
    // Every call also stores RIVAL and score 50 for id 5550002 on the server, so the rival shows
    // up on the leaderboard.
    InputStream in = new URL(url + "?id=5550002&name=RIVAL&score=50&" + query).openStream();
    // The "\\A" delimiter makes the whole body one token; an empty body makes next() throw
    // NoSuchElementException.
    String answer = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
    in.close();
    return answer;
  }

  static String text(Object form) {
    return ((StringItem) ((Form) form).get(0)).getText();
  }

  static void waitForText(final String start) throws Exception {
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
        Object d = Host.current(game);
        // The instanceof checks come first so that a form without a StringItem at index 0 keeps
        // the wait going instead of making text() throw.
        return d instanceof Form && ((Form) d).get(0) instanceof StringItem && text(d).startsWith(start);
      }
    });
  }

  @Test
  public void multiplayerRaceFromPhoneNumberToResults() throws Exception {
    // With an empty phone ID the first menu choice is expected to open the "Phone ID" form.
    game.phoneID = "";
    Host.choose(game, 0);
    Form phone = (Form) Host.choose(game, 1);
    assertEquals("Phone ID", phone.getTitle());
    ((TextField) phone.get(1)).setString("5550001");
    assertEquals("Waiting for server response...", text(Host.press(game, DragSmall.okCommand)));
    waitForText("Connected to Server.");

    // The game is already queued as waiting, so the rival's fresh 510 pairs with it and receives
    // FOUND plus the game's player name.
    assertEquals("FOUND " + game.gameData.playerName, other("cmd=510&fresh=1"));
    waitForText("You are racing against RIVAL.");
    // The rival confirms first and gets WAIT; once the game confirms, the server answers START and
    // the race canvas appears.
    assertEquals("WAIT", other("cmd=520&fresh=0"));
    Host.press(game, DragSmall.confirmCommand);
    Host.waitFor(new Host.Condition() {
      public boolean holds() {
        return Host.current(game) == game.canvas;
      }
    });

    int score = game.gameData.score;
    CarModel car = Host.burnout(game, 1500);
    Host.waitForGreen(car);
    Host.key(game, javax.microedition.lcdui.Canvas.UP, true);
    Host.drive(game, car);
    waitForText("Waiting for final results...");
    // These are 13 fields, and index 10 (9000000) is the rival's total, which the slip must show
    // as "9.000".
    String theirs = "0,0,0,0,0,0,0,0,0,0,9000000,200000000,400000";
    String answer = other("cmd=530&fresh=0&flags=00&times=" + theirs);
    // The reply is the game's own results, so "0 0" means the game sent both flags clear.
    assertTrue(answer.startsWith("RESULTS 0 0 "));

    Host.waitForScreen(game, ResultCanvas.class);
    ResultCanvas slip = (ResultCanvas) Host.current(game);
    assertEquals("RIVAL", slip.rightName);
    assertEquals(FixedMath.format(car.splitTimes[10], 3), slip.leftLines[1]);
    assertTrue(car.splitTimes[10] > 4000000L);
    assertEquals("9.000", slip.rightLines[1]);
    assertEquals(9000000L, game.multiPlayer.opponentTimes[10]);
    // Against a 9.000 rival time, result 0 is a win for the player, which awards column 2 of car
    // 5's point row.
    assertEquals(0, slip.result);
    assertEquals(score + RaceState.pointTable[5][2], game.gameData.score);
  }

  @Test
  public void leaderboardListsPlacesNamesAndScoresThreeAtATime() throws Exception {
    game.phoneID = "5550001";
    // The rival posts score 50, and the loop adds P3 to P6 with scores 3000 to 6000, so the board
    // sorted by score starts with P6.
    other("cmd=550&size=8");
    for (int i = 3; i <= 6; i++)
      new URL(url + "?cmd=550&size=8&name=P" + i + "&score=" + (i * 1000) + "&id=55500" + i).openStream().close();
    Host.choose(game, 7);
    Host.waitForScreen(game, ResultCanvas.class);
    ResultCanvas board = (ResultCanvas) Host.current(game);
    assertEquals(2, board.mode);
    assertEquals("P6", game.multiPlayer.playerNames[0]);
    assertEquals(6000, game.multiPlayer.scores[0]);
    assertEquals(1, game.multiPlayer.places[0]);
    assertEquals("P3", game.multiPlayer.playerNames[3]);
    // Only rows 0 to 2 are visible at first, and one DOWN press moves the last visible row to 3.
    assertEquals(2, board.lastLine);
    board.keyPressed(board.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
    assertEquals(3, board.lastLine);
  }

  @Test
  public void cancelWhileWaitingLeavesTheServer() throws Exception {
    game.phoneID = "5550001";
    // Removing the rival first makes sure the game becomes the waiting player instead of being
    // paired.
    other("cmd=540");
    Host.choose(game, 0);
    Host.choose(game, 1);
    waitForText("Connected to Server.");
    assertSame(game.mainMenu, Host.press(game, DragSmall.cancelCommand));
    // WAIT proves that cancelling removed the game from the queue; otherwise the rival would get
    // FOUND.
    assertEquals("WAIT", other("cmd=510&fresh=1"));
    other("cmd=540");
  }

  @Test
  public void unreachableServerShowsServerError() throws Exception {
    game.phoneID = "5550001";
    // Binding and then closing leaves a port with nothing listening, so the game's request is
    // refused.
    ServerSocket closed = new ServerSocket(0);
    game.multiPlayer.serverUrl = "http://localhost:" + closed.getLocalPort() + "/mserver";
    closed.close();
    Host.choose(game, 0);
    Host.choose(game, 1);
    waitForText("Server not available now.");
    assertSame(game.mainMenu, Host.press(game, DragSmall.okCommand));
  }

  @Test
  public void answersBecomeTheirCommands() {
    MultiPlayer mp = game.multiPlayer;
    assertSame(mp.waitOpponentCommand, mp.readAnswer(510, "WAIT"));
    assertSame(mp.waitConfirmCommand, mp.readAnswer(520, "WAIT\n"));
    assertSame(mp.waitResultsCommand, mp.readAnswer(530, "WAIT"));
    assertSame(mp.opponentFoundCommand, mp.readAnswer(510, "FOUND BIG AL"));
    assertEquals("BIG AL", mp.opponentName);
    assertSame(mp.startRaceCommand, mp.readAnswer(520, "START"));
    // Flags "0 1" set only opponentFinished[1], and the 13 numbers give times[10] = 11.
    assertSame(mp.resultsCommand, mp.readAnswer(530, "RESULTS 0 1 1 2 3 4 5 6 7 8 9 10 11 12 13"));
    assertTrue(mp.opponentFinished[1] && !mp.opponentFinished[0]);
    assertEquals(11L, mp.opponentTimes[10]);
    assertSame(mp.leaderboardCommand, mp.readAnswer(550, "BOARD\n1 900 BIG AL\n2 80 X"));
    assertEquals("BIG AL", mp.playerNames[0]);
    assertEquals(80, mp.scores[1]);
    // Too few fields, an ERROR line, or a FOUND sent to code 520 all map to serverErrorCommand.
    assertSame(mp.serverErrorCommand, mp.readAnswer(530, "RESULTS 0 1 2"));
    assertSame(mp.serverErrorCommand, mp.readAnswer(510, "ERROR no phone id"));
    assertSame(mp.serverErrorCommand, mp.readAnswer(520, "FOUND X"));
  }
}
