/*
 * Runs one game for the whole class, with a phone ID and its display flag in the JAD, and steps
 * through the main menu's entries as a player would. Each test starts back on the main menu, but
 * settings a test changes, such as the current car or the names, stay for the tests after it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
  static DragSmall game;

  @BeforeClass
  public static void startGame() throws Exception {
    game = Host.start("Mserver-User-Id: 5550123\nDisplay-Mserver-User-Id: true\n");
  }

  @Before
  public void toMainMenu() throws Exception {
    Host.show(game, game.mainMenu);
  }

  @Test
  public void startsThroughSplashAndLoadingToMainMenu() {
    // Values left once the splash screens and loading are through.
    assertEquals(4, game.splashState);
    assertEquals(100, GameCanvas.loadProgress);
    assertEquals(111, game.displayState);
    assertEquals("Race", game.mainMenu.getString(0));
  }

  @Test
  public void carsShowsDetailsAndOkMakesTheCarCurrent() throws Exception {
    // Main menu entry 1 is the cars list; choosing a car there opens its details, an image and a
    // caption.
    assertSame(game.carsList, Host.choose(game, 1));
    Form details = (Form) Host.choose(game, 1);
    assertEquals("Car Details", details.getTitle());
    assertSame(game.carImages[1], ((ImageItem) details.get(0)).getImage());
    assertEquals("1970 Cuda: Stompin' Stock!", ((StringItem) details.get(1)).getText());
    // Cancel goes back to the list without making the car current; OK on the list does, and the
    // list opens on that car next time.
    assertSame(game.carsList, Host.press(game, DragSmall.cancelCommand));
    Host.choose(game, 1);
    assertSame(game.mainMenu, Host.press(game, DragSmall.okCommand));
    assertEquals(1, game.gameData.currentCar);
    Host.choose(game, 1);
    assertEquals(1, game.carsList.getSelectedIndex());
  }

  @Test
  public void statusShowsScoreWinsLossesAndTies() throws Exception {
    Form status = (Form) Host.choose(game, 2);
    // The counts are all zero as no test in this class runs a race.
    assertEquals("Score: 0\nWins: 0\nLosses: 0\nTies: 0", ((StringItem) status.get(0)).getText());
    assertSame(game.mainMenu, Host.press(game, DragSmall.okCommand));
  }

  @Test
  public void settingsChangeNamesDifficultyAndPhoneId() throws Exception {
    assertSame(game.settingsList, Host.choose(game, 3));
    assertEquals(3, game.settingsList.size());
    Form names = (Form) Host.choose(game, 0);
    TextField player = (TextField) names.get(0);
    // The player's name field takes at most eight characters.
    assertEquals(8, player.getMaxSize());
    player.setString("ACE");
    ((TextField) names.get(1)).setString("ROBO");
    assertSame(game.settingsList, Host.press(game, DragSmall.okCommand));
    assertEquals("ACE", game.gameData.playerName);
    assertEquals("ROBO", game.gameData.opponentName);

    // Settings entry 1 is the difficulty list, opening on index 1; choosing index 2 stores
    // difficulty level 2.
    assertSame(game.difficultyList, Host.choose(game, 1));
    assertEquals(1, game.difficultyList.getSelectedIndex());
    assertSame(game.settingsList, Host.choose(game, 2));
    assertEquals(2, game.gameData.difficultyLevel);

    Form phone = (Form) Host.choose(game, 2);
    TextField number = (TextField) phone.get(1);
    // The second item of the phone form shows the ID from the JAD, and OK stores the edited one in
    // phoneID.
    assertEquals("5550123", number.getString());
    number.setString("5550199");
    assertSame(game.settingsList, Host.press(game, DragSmall.okCommand));
    assertEquals("5550199", game.phoneID);
    assertSame(game.mainMenu, Host.press(game, DragSmall.cancelCommand));
  }

  @Test
  public void helpAndAboutShowTheirTexts() throws Exception {
    Form help = (Form) Host.choose(game, 4);
    assertEquals("Instructions", help.getTitle());
    assertTrue(((StringItem) help.get(0)).getText().startsWith("When the racing screen"));
    assertSame(game.mainMenu, Host.press(game, DragSmall.okCommand));
    Form about = (Form) Host.choose(game, 5);
    assertEquals("About", about.getTitle());
    assertTrue(((StringItem) about.get(0)).getText().indexOf("Game Design") > 0);
    assertSame(game.mainMenu, Host.press(game, DragSmall.okCommand));
  }
}
