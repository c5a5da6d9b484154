import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Talks to the multiplayer server over HTTP. Each request is one GET to the JAD's Mserver-Url
 * with the code (510 race, 520 confirm, 530 results, 540 leave, 550 leaderboard), and each answer
 * becomes one of the commands below, handed to DragSmall.commandAction with the wait form that
 * is shown. An answer is one line: WAIT; FOUND name; START; RESULTS dq crash and the 13 times;
 * BOARD followed by a line "place score name" per player; OK; anything else is a server error.
 */
public class MultiPlayer {
  Command waitOpponentCommand = new Command("Wait", Command.SCREEN, 1);
  Command opponentFoundCommand = new Command("Found", Command.SCREEN, 1);
  Command waitConfirmCommand = new Command("Wait", Command.SCREEN, 1);
  Command startRaceCommand = new Command("Start", Command.SCREEN, 1);
  Command waitResultsCommand = new Command("Wait", Command.SCREEN, 1);
  Command resultsCommand = new Command("Results", Command.SCREEN, 1);
  Command serverErrorCommand = new Command("Error", Command.SCREEN, 1);
  Command leaderboardCommand = new Command("Leaderboard", Command.SCREEN, 1);
  Command serverFailedCommand = new Command("Failed", Command.SCREEN, 1);

  DragSmall game;
  String serverUrl;
  boolean active;
  boolean racing;
  String opponentName;
  long[] opponentTimes = new long[13];
  boolean[] opponentFinished = new boolean[2];
  int leaderboardSize;
  long[] splitTimes = new long[13];
  long finalTime;
  boolean[] statusFlags = new boolean[2];
  String[] playerNames = new String[0];
  int[] places = new int[0];
  int[] scores = new int[0];
  private Displayable answered;

  public MultiPlayer(DragSmall game) {
    this.game = game;
    serverUrl = game.getAppProperty("Mserver-Url");
  }

  /**
   * Asks on a thread of its own. The caller shows its wait form right after this call, and the
   * answer goes to that form unless the player has left it.
   */
  void doServerCommand(final int code, final boolean fresh) {
    active = true;
    final Displayable before = game.waitForServerDisplayable;
    new Thread() {
      public void run() {
        Command c = ask(code, fresh);
        while (game.waitForServerDisplayable == before)
          DragSmall.sleep(50);
        deliver(c, game.waitForServerDisplayable);
      }
    }.start();
  }

  /** Asks again every millis while the wait form shown now stays, until the wait is over. */
  void pollServerCommand(final int code, final boolean fresh, final long millis) {
    final Displayable form = game.waitForServerDisplayable;
    new Thread() {
      public void run() {
        while (active && game.waitForServerDisplayable == form) {
          Command c = ask(code, fresh);
          if (c != waitOpponentCommand && c != waitConfirmCommand && c != waitResultsCommand) {
            deliver(c, form);
            return;
          }
          DragSmall.sleep(millis);
        }
      }
    }.start();
  }

  /**
   * Hands c to the wait form if the player is still on it and it has had no answer yet: a
   * request and a poll may both be answered for the same form, and only the first counts.
   */
  private void deliver(Command c, Displayable form) {
    synchronized (this) {
      if (!active || form != game.waitForServerDisplayable || form == answered)
        return;
      answered = form;
    }
    game.commandAction(c, form);
  }

  /** Asks on the calling thread; unless quiet, the answer goes to the last wait form. */
  void sendServerCommand(int code, boolean fresh, boolean quiet) {
    if (code == 540)
      active = racing = false;
    Command c = ask(code, fresh);
    if (!quiet)
      game.commandAction(c, game.waitForServerDisplayable);
  }

  Command ask(int code, boolean fresh) {
    StringBuffer url = new StringBuffer(serverUrl);
    url.append("?cmd=").append(code).append("&fresh=").append(fresh ? 1 : 0);
    url.append("&id=").append(encode(game.phoneID));
    url.append("&name=").append(encode(game.gameData.playerName));
    url.append("&score=").append(game.gameData.score);
    if (code == 530) {
      url.append("&flags=").append(statusFlags[0] ? 1 : 0).append(statusFlags[1] ? 1 : 0);
      url.append("&times=");
      for (int i = 0; i < 13; i++)
        url.append(i == 0 ? "" : ",").append(splitTimes[i]);
    } else if (code == 550) {
      url.append("&size=").append(leaderboardSize);
    }
    String answer;
    HttpConnection conn = null;
    InputStream in = null;
    try {
      conn = (HttpConnection) Connector.open(url.toString());
      if (conn.getResponseCode() != HttpConnection.HTTP_OK)
        return serverErrorCommand;
      in = conn.openInputStream();
      StringBuffer sb = new StringBuffer();
      int ch;
      while ((ch = in.read()) != -1)
        sb.append((char) ch);
      answer = sb.toString();
    } catch (Exception e) {
      System.out.println("Server unreachable: " + e);
      return serverFailedCommand;
    } finally {
      try { if (in != null) in.close(); } catch (IOException ignore) {}
      try { if (conn != null) conn.close(); } catch (IOException ignore) {}
    }
    System.out.println("Server answered " + code + ": " + answer);
    return readAnswer(code, answer);
  }

  /** Turns the server's answer to a request with this code into the command it stands for. */
  Command readAnswer(int code, String answer) {
    String[] lines = split(answer.trim(), '\n');
    String[] words = split(lines[0].trim(), ' ');
    try {
      if (words[0].equals("WAIT")) {
        if (code == 510)
          return waitOpponentCommand;
        if (code == 520)
          return waitConfirmCommand;
        if (code == 530)
          return waitResultsCommand;
      } else if (words[0].equals("FOUND") && code == 510) {
        opponentName = lines[0].trim().substring(6);
        return opponentFoundCommand;
      } else if (words[0].equals("START") && code == 520) {
        racing = true;
        return startRaceCommand;
      } else if (words[0].equals("RESULTS") && code == 530 && words.length == 16) {
        opponentFinished[0] = words[1].equals("1");
        opponentFinished[1] = words[2].equals("1");
        for (int i = 0; i < 13; i++)
          opponentTimes[i] = Long.parseLong(words[3 + i]);
        return resultsCommand;
      } else if (words[0].equals("BOARD") && code == 550) {
        int n = lines.length - 1;
        playerNames = new String[n];
        places = new int[n];
        scores = new int[n];
        for (int i = 0; i < n; i++) {
          String[] row = split(lines[i + 1].trim(), ' ');
          places[i] = Integer.parseInt(row[0]);
          scores[i] = Integer.parseInt(row[1]);
          playerNames[i] = lines[i + 1].trim().substring(row[0].length() + row[1].length() + 2);
        }
        return leaderboardCommand;
      } else if (words[0].equals("OK") && code == 540) {
        return null;
      }
    } catch (RuntimeException e) {
      System.out.println("Bad answer from server: " + e);
    }
    return serverErrorCommand;
  }

  private static String[] split(String s, char separator) {
    int n = 1;
    for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, i + 1))
      n++;
    String[] parts = new String[n];
    int start = 0;
    for (int i = 0; i < n; i++) {
      int end = s.indexOf(separator, start);
      if (end < 0)
        end = s.length();
      parts[i] = s.substring(start, end);
      start = end + 1;
    }
    return parts;
  }

  /** Letters and digits as they are, every other character as %XX of its UTF-8 bytes. */
  private static String encode(String s) {
    StringBuffer sb = new StringBuffer();
    try {
      byte[] bytes = (s == null ? "" : s).getBytes("UTF-8");
      for (int i = 0; i < bytes.length; i++) {
        int b = bytes[i] & 0xff;
        if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z'))
          sb.append((char) b);
        else
          sb.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
      }
    } catch (IOException e) {
    }
    return sb.toString();
  }
}
