// Stand-in for the game's multiplayer server, which is not rebuilt: a plain in-memory server on
// a loopback port, speaking the HTTP that MultiPlayer sends. It pairs two players who ask for a
// race (510), starts the race once both have confirmed (520), swaps their results (530), drops
// a player who leaves (540) and lists the best scores it has seen (550).
package mserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
  static class Player {
    String id, name;
    Player opponent;
    boolean confirmed, left;
    String results, opponentResults;
  }

  private final Map<String, Player> players = new HashMap<>();
  private final Map<String, String> names = new HashMap<>();
  private final Map<String, Integer> scores = new HashMap<>();
  private Player waiting;
  private HttpServer server;

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args.length > 0 ? args[0] : "8765");
    GameServer s = new GameServer();
    s.start(port);
    System.out.println("Game server on http://localhost:" + s.port() + "/mserver");
  }

  public void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/mserver", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    Map<String, String> q = new LinkedHashMap<>();
    String query = ex.getRequestURI().getRawQuery();
    for (String pair : (query == null ? "" : query).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    String answer;
    try {
      answer = answer(q);
    } catch (RuntimeException e) {
      answer = "ERROR " + e.getMessage();
    }
    System.out.println(q + " -> " + answer.replace('\n', '|'));
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  synchronized String answer(Map<String, String> q) {
    String id = q.get("id");
    if (id == null || id.isEmpty())
      return "ERROR no phone id";
    names.put(id, q.getOrDefault("name", id));
    scores.put(id, Integer.parseInt(q.getOrDefault("score", "0")));
    int cmd = Integer.parseInt(q.getOrDefault("cmd", "0"));
    Player p = players.get(id);
    switch (cmd) {
      case 510:
        if (p == null || "1".equals(q.get("fresh"))) {
          leave(id);
          p = new Player();
          p.id = id;
          p.name = names.get(id);
          players.put(id, p);
          if (waiting != null) {
            p.opponent = waiting;
            waiting.opponent = p;
            waiting = null;
          } else {
            waiting = p;
          }
        }
        return p.opponent == null ? "WAIT" : "FOUND " + p.opponent.name;
      case 520:
        if (p == null || p.opponent == null || p.opponent.left)
          return "ERROR no opponent";
        p.confirmed = true;
        return p.opponent.confirmed ? "START" : "WAIT";
      case 530:
        if (p == null || p.opponent == null)
          return "ERROR no opponent";
        if (p.results == null) {
          p.results = q.get("flags").charAt(0) + " " + q.get("flags").charAt(1) + " "
              + q.get("times").replace(',', ' ');
          if (p.opponent.results != null) {
            p.opponentResults = p.opponent.results;
            p.opponent.opponentResults = p.results;
          }
        }
        if (p.opponentResults != null)
          return "RESULTS " + p.opponentResults;
        return p.opponent.left ? "ERROR opponent left" : "WAIT";
      case 540:
        leave(id);
        return "OK";
      case 550:
        return board(Integer.parseInt(q.getOrDefault("size", "8")));
      default:
        return "ERROR unknown command " + cmd;
    }
  }

  private void leave(String id) {
    Player p = players.remove(id);
    if (p == null)
      return;
    p.left = true;
    if (waiting == p)
      waiting = null;
  }

  private String board(int size) {
    List<String> ids = new ArrayList<>(scores.keySet());
    ids.sort((a, b) -> scores.get(b) - scores.get(a));
    StringBuilder sb = new StringBuilder("BOARD");
    for (int i = 0; i < ids.size() && i < size; i++)
      sb.append('\n').append(i + 1).append(' ').append(scores.get(ids.get(i))).append(' ').append(names.get(ids.get(i)));
    return sb.toString();
  }
}
