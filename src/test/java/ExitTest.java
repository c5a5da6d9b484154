/*
 * Checks that leaving through the Exiting screen stores the player's settings so that a fresh
 * RaceState reads them back, phone ID included, and that the host may destroy the game while it is
 * still loading.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ExitTest {
  @Test
  public void exitGameSavesTheStateThatTheNextStartReads() throws Exception {
    DragSmall game = Host.start("Mserver-User-Id: 5550123\n");
    Host.choose(game, 3);
    Host.choose(game, 1);
    Host.choose(game, 0);
    game.gameData.playerName = "ACE";
    game.gameData.currentCar = 4;
    game.gameData.score = 42;
    Host.show(game, game.mainMenu);
    Form exiting = (Form) Host.choose(game, 6);
    assertEquals("Exiting", exiting.getTitle());
    Host.press(game, DragSmall.exitCommand);

    // Cleared first, so the assertion below shows that the constructor restored it.
    game.phoneID = null;
    RaceState next = new RaceState(game);
    assertEquals("ACE", next.playerName);
    assertEquals(4, next.currentCar);
    assertEquals(0, next.difficultyLevel);
    assertEquals(42, next.score);
    assertEquals("5550123", game.phoneID);
  }

  @Test
  public void hostDestroysTheGameBeforeLoadingEnds() throws Exception {
    DragSmall game = Host.launch("");
    assertNull(game.gameData);
    Host.access(game).destroyApp(true);
  }
}
