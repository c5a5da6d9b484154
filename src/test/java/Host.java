import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts DragSmall in MicroEmulator's headless host, as a player starts it, and drives it. */
class Host {
  interface Condition {
    boolean holds() throws Exception;
  }

  static DragSmall start(String jadExtra) throws Exception {
    final DragSmall game = launch(jadExtra);
    waitFor(new Condition() {
      public boolean holds() {
        return game.mainMenu != null && game.display.getCurrent() == game.mainMenu;
      }
    });
    return game;
  }

  /** Starts the game and returns at once, while the splash screens show. */
  static DragSmall launch(String jadExtra) throws Exception {
    File jad = File.createTempFile("DragSmall", ".jad");
    jad.deleteOnExit();
    FileWriter w = new FileWriter(jad);
    w.write("MIDlet-1: DragSmall,,DragSmall\nMIDlet-Name: DragSmall\nMIDlet-Vendor: test\n"
        + "MIDlet-Version: 1.0\n" + jadExtra);
    w.close();
    Headless.main(new String[] { "--propertiesjad", jad.getPath(), "--resizableDevice", "96", "65",
        "--rms", "memory", "--appclassloader", "system", "DragSmall" });
    return (DragSmall) MIDletBridge.getCurrentMIDlet();
  }

  static void waitFor(Condition c) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  static void waitForScreen(final DragSmall game, final Class type) throws Exception {
    waitFor(new Condition() {
      public boolean holds() {
        return type.isInstance(game.display.getCurrent());
      }
    });
  }

  static Displayable current(DragSmall game) {
    return game.display.getCurrent();
  }

  /** Picks item index of the list shown and presses its Select soft key; returns the next screen. */
  static Displayable choose(DragSmall game, int index) throws Exception {
    ((List) current(game)).setSelectedIndex(index, true);
    return press(game, DragSmall.selectCommand);
  }

  /** Presses the soft key of command c as the host does; returns the screen shown a moment later. */
  static Displayable press(DragSmall game, Command c) throws Exception {
    Displayable before = current(game);
    access(game).getDisplayAccess().commandAction(c, before);
    for (int i = 0; i < 50 && current(game) == before; i++)
      Thread.sleep(20);
    return current(game);
  }

  static void show(DragSmall game, Displayable d) throws Exception {
    game.display.setCurrent(d);
    while (current(game) != d)
      Thread.sleep(20);
  }

  static MIDletAccess access(DragSmall game) {
    return MIDletBridge.getMIDletAccess(game);
  }

  /** A key as the host hands it to the screen shown: a game action, or -6 and -7 for the soft keys. */
  static void key(DragSmall game, int action, boolean down) {
    int code = action < 0 ? action : game.canvas.getKeyCode(action);
    if (down)
      access(game).getDisplayAccess().keyPressed(code);
    else
      access(game).getDisplayAccess().keyReleased(code);
  }

  /** The burnout on the race screen shown: UP held for holdMillis. */
  static CarModel burnout(DragSmall game, long holdMillis) throws Exception {
    Thread.sleep(300);
    key(game, Canvas.UP, true);
    Thread.sleep(holdMillis);
    key(game, Canvas.UP, false);
    return game.canvas.playerModel;
  }

  static void waitForGreen(final CarModel car) throws Exception {
    waitFor(new Condition() {
      public boolean holds() {
        return car.greenLight;
      }
    });
  }

  /** Holds the car in its lane and shifts near the top of the rev range until the race ends. */
  static void drive(DragSmall game, CarModel car) throws Exception {
    int held = 0;
    long end = System.currentTimeMillis() + 30000;
    while (current(game) == game.canvas && !car.retired && System.currentTimeMillis() < end) {
      long wanted = (game.canvas.raceCar.x - 28) * 3000L;
      int key = car.getLateralPosition() < wanted - 20000 ? Canvas.LEFT
          : car.getLateralPosition() > wanted + 20000 ? Canvas.RIGHT : 0;
      if (key != held) {
        if (held != 0)
          key(game, held, false);
        if (key != 0)
          key(game, key, true);
        held = key;
      }
      if (car.getRpm() >= 9000000000L && car.gear < 2) {
        key(game, Canvas.FIRE, true);
        key(game, Canvas.FIRE, false);
        Thread.sleep(300);
      }
      Thread.sleep(20);
    }
    if (held != 0)
      key(game, held, false);
  }
}
