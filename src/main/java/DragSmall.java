/*
 * Runs a MIDP drag racing game: it shows a timed splash sequence, loads images and race objects on
 * a helper thread, and then drives every menu, form and canvas from one commandAction dispatcher.
 * startRegisteredApp builds the error form and canvas once and starts run. run steps splashState
 * and displayState while the canvas repaints, then creates RaceState, the cars and sprites,
 * MultiPlayer and the menu lists, moving the canvas load progress from 0 to 100. commandAction
 * matches the displayable by identity and either switches screens, edits gameData, or hands server
 * commands to commandActionMultiplayer, which moves through the wait, confirm, race and results
 * screens. Builders store each screen in a field that the dispatcher compares against, so a screen
 * must be stored there before its commands arrive.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ngame.midlet.RegisteredMIDlet;

/**
 * Serves both as the Runnable for the loading thread and as the single CommandListener for every
 * screen built here.
 */
public class DragSmall extends RegisteredMIDlet implements Runnable, CommandListener {

  /**
   * Commands are shared static instances that the dispatcher tells apart by reference, so a
   * screen's commands must be these same objects for its branch to react.
   */
  static Command okCommand = new Command("Ok", Command.OK, 1);
  static Command selectCommand = new Command("Select", Command.OK, 1);
  static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  static Command confirmCommand = new Command("Confirm", Command.OK, 1);
  static Command backCommand = new Command("Back", Command.BACK, 1);
  static Command exitCommand = new Command("Exit", Command.EXIT, 1);

  Display display = null;

  /**
   * Phase code written by this class: 101 before loading starts, 102 once the splash ends, 111
   * when the menu appears and 112 on entering a race or the opponent list.
   */
  int displayState;

  RaceState gameData=null;

  // Displayables
  GameCanvas canvas;
  static Image splashImage;
  /**
   * run checks this before loading: 1 means the load still has to run, and run sets it to 0 once
   * the menus are built.
   */
  static int helperThreadState = 1;
  Form errorForm;
  StringItem errItem;
  List mainMenu;
  List carsList;
  List difficultyList;
  List opponentList;
  List settingsList;
  Form statusForm;
  Form showCarForm;
  Form namesForm;
  Form phoneIDForm;
  Form aboutForm;
  Form exitForm;
  Form helpForm;

  /**
   * Read from the application descriptor at construction and may be null; displayPhoneIDForm turns
   * null into an empty string, and the race and leaderboard paths treat null or blank alike.
   */
  String phoneID = getAppProperty("Mserver-User-Id");
  /**
   * True only when the descriptor property Display-Mserver-User-Id equals "true"; it adds the
   * Phone ID settings entry and makes a blank phoneID prompt before server requests.
   */
  boolean dispID;

  /**
   * Phone entry forms are kept by request type, so commandAction knows whether OK continues a race
   * request or a leaderboard request.
   */
  Displayable enterPhoneIDDisplayable;
  Displayable enterPhoneIDLeaderDisplayable;
  /**
   * Reassigned by each wait form builder; only the newest wait form is matched, and its commands
   * go to commandActionMultiplayer.
   */
  Displayable waitForServerDisplayable;
  Displayable resultsDisplayable;
  Displayable confirmRaceDisplayable;
  Displayable serverErrorDisplayable;
  Displayable leaderDisplayable;

  // Race cars and sprites
  CarModel raceCar;
  CarModel computerRacer;
  CarSprite raceCarSprite;
  CarSprite raceCarExplosionSprite;
  CarSprite raceCarSmoke;
  CarSprite wallsAndRoad;

  MultiPlayer multiPlayer;

  // Splash screen images
  int splashState = 1;
  Image carrierLogoImage;
  Image vir2lLogoImage;

  /**
   * Indexed by the same car number as the carsList entries; newShowCarForm and setRaceCarSprite
   * read it by that index.
   */
  Image[] carImages;

  // Set when initRaceData fails, so that the error form is shown in place of the main menu.
  boolean loadFailed;

  /**
   * A missing property leaves dispID false, because only an exact "true" sets it.
   */
  public DragSmall() {
    String dispIDStr = getAppProperty("Display-Mserver-User-Id");
    if ((dispIDStr != null) && (dispIDStr.equals("true")))
        dispID = true;
    else
        dispID = false;

    appName = "IHRA Drag Racing";
    splashState = 1;
  }

  /**
   * Runs on first start and on every resume. A null display marks the first call, where the error
   * form is built first so initSplash can fall back to it; the canvas is resumed each time.
   */
  public void startRegisteredApp() {
    if (display == null) {
      createErrorForm();

      display = Display.getDisplay(this);
      canvas = new GameCanvas(this);
      initSplash();
    }

    if (canvas != null)
      canvas.resume();
  }

  public void pauseApp() {
    canvas.pause();
  }

  /**
   * Saves gameData on every destroy, whether or not it is unconditional. Before loading has
   * created gameData there is nothing to save.
   */
  public void destroyApp(boolean unconditional) {
    if (gameData != null)
      gameData.saveState();
  }

  /**
   * Saves through destroyApp before telling the platform the MIDlet has ended.
   */
  public void exit() {
    destroyApp(false);
    notifyDestroyed();
  }

  /**
   * The thread is created up front but started only after all three images load; if any
   * createImage throws, run never starts and the error form is shown instead of the canvas.
   */
  private void initSplash() {

    try {
      Thread t = new Thread(this);
      // load in the raw images
      carrierLogoImage = createImage("/mformaLogo.png");
      vir2lLogoImage = createImage("/vir2lLogo.png");

      splashImage = createImage("/intro_splash_96x65.png");
      System.out.println("Creating splash image");

      helperThreadState = 1;
      System.out.println("starting appload thread");
      displayState = 101;
      t.start();

      display.setCurrent(canvas);
    } catch (Exception e) {
      System.out.println("Barfed in initSplash");
      display.setCurrent(errorForm);
    }
  }

  /**
   * Repaints every 250 ms until sleepTime milliseconds have passed, and serviceRepaints forces
   * each paint through before the sleep. With 1500 this gives about seven paints, since the check
   * uses <= on the elapsed time.
   */
  private void repaintLoop(long sleepTime) {
    final long startTime = System.currentTimeMillis();
    while (System.currentTimeMillis() - startTime <= sleepTime) {
      canvas.repaint();
      canvas.serviceRepaints();
      try { Thread.sleep(250); } catch (Exception e) {};
    }
  }

  /**
   * Runs on the helper thread: three 1.5 s splash phases, then the full load. The two logos are
   * dropped and collected before phase 3 to free memory for loading, and the load runs only while
   * helperThreadState is 1.
   */
  public void run() {
     splashState = 1;
     repaintLoop(1500);

     splashState = 2;
     repaintLoop(1500);

     carrierLogoImage = null;
     vir2lLogoImage = null;
     System.gc();

     splashState = 3;
     repaintLoop(1500);

     splashState = 4;
     displayState = 102;
     splashImage = null;

     System.gc();
     printMemory("After nulling out splash image");

     // loading sequence
     canvas.setLoadProgress(0);

     System.out.println("In DragSmall run method, helperThreadState is " + helperThreadState);
     if (helperThreadState == 1) {
       System.out.println("here 1");
       // gameData must exist before initRaceData, which passes it to the CarModel constructors and
       // reads its car fields in setRaceCarSprite.
       gameData = new RaceState(this);
       // initRaceData catches its own errors and only sets loadFailed, so the lists below are
       // still built.
       initRaceData();
       multiPlayer = new MultiPlayer(this);

       // Main Menu list
       final String[] mainItems = {"Race", "Cars", "Status", "Settings", "Help", "About", "Exit Game", "Leaderboard"};
       mainMenu = new List("Main Menu", List.IMPLICIT, mainItems, null);
       mainMenu.addCommand(selectCommand);
       mainMenu.setCommandListener(this);

       canvas.setLoadProgress(80);

       // Cars List
       carsList = new List("Cars", List.IMPLICIT, RaceState.carNames, null);
       carsList.addCommand(selectCommand);
       carsList.addCommand(cancelCommand);
       carsList.setCommandListener(this);
       System.out.println("here 2");

       // Settings List
       if(!dispID) {
          final String[] settingsItems = {"Names", "Difficulty"};
          settingsList = new List("Settings", List.IMPLICIT, settingsItems, null);
       } else {
          final String[] settingsItems = {"Names", "Difficulty", "Phone ID"};
          settingsList = new List("Settings", List.IMPLICIT, settingsItems, null);
       }

       settingsList.addCommand(selectCommand);
       settingsList.addCommand(cancelCommand);
       settingsList.setCommandListener(this);

       // Difficulty Settings list
       final String[] difficultyItems = {"Easy", "Medium", "Hard"};
       difficultyList = new List("Difficulty", List.IMPLICIT, difficultyItems, null);
       difficultyList.addCommand(selectCommand);
       difficultyList.addCommand(cancelCommand);
       difficultyList.setCommandListener(this);

       canvas.setLoadProgress(90);

       // Opponent list
       final String[] opponentItems = {"Computer", "Multiplayer"};
       opponentList = new List("Opponent", List.IMPLICIT, opponentItems, null);
       opponentList.addCommand(selectCommand);
       opponentList.addCommand(cancelCommand);
       opponentList.setCommandListener(this);
       System.out.println("here 3");

       canvas.setLoadProgress(100);

        // spin for a bit to make sure graphics update!
        try { Thread.sleep(1000); } catch (Exception e) { }

       canvas.setLoadProgress(100);

       helperThreadState = 0;
       // set up display!
       displayState = 111;
       // Loading runs on the helper thread, so the main menu, or the error form if loading failed,
       // is shown from here.
       display.setCurrent(loadFailed ? (Displayable) errorForm : mainMenu);
     }
  }

  /**
   * The field is cleared and collected first so the previous form can be freed before the new one
   * is allocated. The returned form is a local that the caller stores back in statusForm, with
   * text from getScoreSummary at call time.
   */
  Form newStatusForm() {

    // save memory by nulling out other for before constructing this form
    statusForm = null;
    System.gc();

    Form statusForm = new Form("Status");

    StringItem statusItem = new StringItem(null, gameData.getScoreSummary());
    statusForm.append(statusItem);

    statusForm.addCommand(okCommand);
    statusForm.setCommandListener(this);

    return statusForm;
  }

  /**
   * choice indexes both carImages and the car description, so it must be a valid car number;
   * commandAction passes the carsList selection.
   */
  Form newShowCarForm(int choice) {

    Form showCarForm = new Form("Car Details");
    ImageItem carImage = new ImageItem("You chose:", carImages[choice], Item.LAYOUT_CENTER, "alt text");
    showCarForm.append(carImage);

    StringItem carDesc = new StringItem(null, gameData.getCarDescription(choice));
    showCarForm.append(carDesc);

    showCarForm.addCommand(okCommand);
    showCarForm.addCommand(cancelCommand);
    showCarForm.setCommandListener(this);

    return showCarForm;
  }

  /**
   * Info forms carry only OK, which commandAction maps back to the main menu for help, about and
   * server error screens; for the exit screen the caller swaps OK for Exit.
   */
  private Form createInfoForm(String name, String text) {
    final Form form = new Form(name);

    final StringItem statusItem = new StringItem(null, text);
    form.append(statusItem);

    form.addCommand(okCommand);
    form.setCommandListener(this);

    return form;
  }

  /**
   * Wait forms carry only Cancel; commands on them go through commandActionMultiplayer, where
   * Cancel sends 540 and returns to the menu.
   */
  private Form createWaitForm(String name, String text) {
    final Form form = new Form(name);

    final StringItem statusItem = new StringItem(null, text);
    form.append(statusItem);

    form.addCommand(cancelCommand);
    form.setCommandListener(this);

    return form;
  }

  /**
   * The image is optional; with null, as in the opponent confirmation, the form holds only the
   * text. Confirm and Cancel are handled in the confirmRaceDisplayable branch.
   */
  private Form createConfirmationForm(String name, String text, Image img) {
    Form form = new Form(name);
    ImageItem imgItem = null;
    System.out.println("In createConfirmationForm");
    if (img != null) {
      System.out.println("nonnull imgItem");
      imgItem = new ImageItem("", img, Item.LAYOUT_CENTER, "");
      form.append(imgItem);
      System.out.println("appended the imgItem");
    }

    StringItem statusItem = new StringItem(null, text);
    form.append(statusItem);

    form.addCommand(confirmCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);

    return form;
  }

  /**
   * Used for computer and multiplayer races alike. It sets both MultiPlayer flags, reloads car
   * data, resets the player model and race, and shows the canvas before asking it to draw the race
   * screen.
   */
  public void displayRace() 
  {
      multiPlayer.active = true;
      multiPlayer.racing = true;
      System.out.println("In displayRace: reseting canvas");
      gameData.loadCarData();
      canvas.playerModel.reset();
      canvas.resetRace();
      display.setCurrent(canvas);

      displayState = 112;

      canvas.showRaceScreen();
  }

  /**
   * The namesForm branch reads the two fields back by position, 0 for the player and 1 for the
   * opponent; each allows at most 8 characters.
   */
  private Form displayChangeNames() {
    Form namesForm = new Form("Change Names");

    TextField yourName = new TextField("Player", gameData.playerName, 8, TextField.ANY);
    namesForm.append(yourName);

    TextField opponentName = new TextField("Computer", gameData.opponentName, 8, TextField.ANY);
    namesForm.append(opponentName);

    namesForm.addCommand(okCommand);
    namesForm.addCommand(cancelCommand);
    namesForm.setCommandListener(this);

    return namesForm;
  }

  /**
   * Item 0 is the prompt and item 1 the text field, which is why the phoneIDForm branch reads
   * get(1); the field holds at most 11 characters.
   */
  private Form displayPhoneIDForm() {
   Form pIDForm = new Form("Phone Number");

   StringItem nameItem = new StringItem(null, "The multiplayer server uses this phone number to recognize you:");
   if(phoneID == null) phoneID = "";

   pIDForm.append(nameItem);

   TextField yourPhoneID = new TextField("Phone Number", phoneID, 11, TextField.PHONENUMBER);
   pIDForm.append(yourPhoneID);

   pIDForm.addCommand(okCommand);
   pIDForm.addCommand(cancelCommand);
   pIDForm.setCommandListener(this);

   return pIDForm;
  }

  /**
   * Uses the player's split times and flags plus either the server's opponent data (raceClass not
   * 0) or the computer model's. It adds points when allowed, saves, and shows the canvas with a
   * fresh OK command.
   */
  public void displayResults() {
    System.out.println("In displayResults");
    ResultCanvas resultCanvas = new ResultCanvas(this);

    //This is a multiplayer match so post multiplayer results...
    if(gameData.raceClass != 0) 
    {
        resultCanvas.setResults(gameData.playerName,
                getOpponentName(),
                canvas.playerModel.splitTimes,
                multiPlayer.opponentTimes,
                canvas.playerModel.statusFlags,
                multiPlayer.opponentFinished);
    } else {
        resultCanvas.setResults(gameData.playerName,
                getOpponentName(),
                canvas.playerModel.splitTimes,
                canvas.opponentModel.splitTimes,
                canvas.playerModel.statusFlags,
                canvas.opponentModel.statusFlags);
    }

    // The check below reads the player model, which is raceCar; the canvas branch of commandAction
    // sets raceCar.statusFlags[0] when a multiplayer race is left, so such a race adds no points.
    System.out.println("before saveResultPoints");

    // Points are added only when neither statusFlags[0] nor statusFlags[1] is set on the player model.
    if (!canvas.playerModel.statusFlags[1] && !canvas.playerModel.statusFlags[0])
    {
        // Add the points to the saved score
        gameData.addResultPoints(resultCanvas.result);
    }

    // Save the state in case the application is quit
    System.out.println("after saveResultPoints");
    // Saved after every result, whether or not points were added.
    gameData.saveState();

    resultsDisplayable = resultCanvas;
    // Replaces the shared static OK command with a new instance; later okCommand comparisons and
    // forms built afterwards use this one.
    okCommand = new Command("Ok", Command.OK, 1);
    resultsDisplayable.addCommand(okCommand);
    resultsDisplayable.setCommandListener(this);
    System.out.println("before setting current to resultsDisplayable");
    display.setCurrent(resultsDisplayable);
  }

  /**
   * requestType 1 stores the form for the race path and any other value for the leaderboard path.
   * The text field is item 1 and allows 11 characters, and the commands are created only if the
   * static fields are null.
   */
  void displayEnterPhoneID(int requestType)
  {
     Form form = new Form("Phone ID");
     form.append(new StringItem(null, "Please enter your phone number so the server can identify you. You only need to do this once."));
     TextField tf = new TextField("", "", 11, TextField.PHONENUMBER);
     form.append(tf);

     if( cancelCommand == null) {
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
     }
     if( okCommand == null) {
        okCommand = new Command("Ok", Command.OK, 1);
     }

     form.addCommand(okCommand);
     form.addCommand(cancelCommand);
     form.setCommandListener(this);
     display.setCurrent(form);
     if(requestType == 1)
       enterPhoneIDDisplayable = form;
     else
       enterPhoneIDLeaderDisplayable = form;
  }

  /**
   * The displayable is matched by identity in this if-else chain, so each screen must be the exact
   * object stored in its field; any command on exitForm or errorForm exits.
   */
  public void commandAction(Command c, Displayable d) {

    if (d == mainMenu) {

      // Only Select reacts on the main menu.
      if (c == selectCommand) {
        final int currentItem = mainMenu.getSelectedIndex();
        switch(currentItem) {
        case 0:
          System.out.println("You selected race!");
          // Switch to the opponent menu!
          displayState = 112;
          display.setCurrent(opponentList);
          break;

        case 1:

          // Preselects the stored car so the list opens on the current choice.
          carsList.setSelectedIndex(gameData.currentCar, true);
          display.setCurrent(carsList);

          break;

        case 2:

          statusForm = newStatusForm();
          display.setCurrent(statusForm);

          break;

        case 3:
        {
            display.setCurrent(settingsList);
            break;
        }
        case 4:

          helpForm = createInfoForm("Instructions", gameData.tipsText);
          display.setCurrent(helpForm);

          break;

        case 5:

          aboutForm = createInfoForm("About", gameData.creditsText);
          display.setCurrent(aboutForm);

          break;

        // Replaces OK with Exit on the exit screen; any command on that screen ends the app
        // through exit().
        case 6:
            exitForm = createInfoForm("Exiting", gameData.aboutText);
            exitForm.removeCommand(okCommand);
            exitForm.addCommand(exitCommand);
            display.setCurrent(exitForm);
            break;
        case 7:
            requestLeaderboard();
            break;
        }
      }
    } else if (d == exitForm) {
        exit();

    } else if (d == opponentList) {
      if (c == selectCommand) {
        final int itemNum = opponentList.getSelectedIndex();
        // raceClass is stored before branching, so getOpponentName and displayResults later see
        // the choice.
        gameData.raceClass = itemNum;

        //Multiplayer
        if(gameData.raceClass == 1)
        {
           // With dispID set and a missing or blank phoneID the user is asked first; OK on that
           // form then sends the same 510 request.
           if(dispID && (phoneID == null || phoneID.trim().length() == 0))
           {
                displayEnterPhoneID(1);
           } else
           {
                System.out.println("before doServerCommand");
                multiPlayer.doServerCommand(510, true);
                System.out.println("After doServerCommand");
                displayWaitForServer();
           }

        } else {
            // raceClass 0 races the computer directly, with no server call.
            displayRace();
        }

      } else if (c == cancelCommand) {
        // Switch back to main menu!
        display.setCurrent(mainMenu);

      }

    } else if (d == carsList) {
      if (c == selectCommand) {
        showCarForm = newShowCarForm(carsList.getSelectedIndex());
        display.setCurrent(showCarForm);
      } else {
        display.setCurrent(mainMenu);
      }

    } else if (d == settingsList) {
      if (c == selectCommand) {
        final int itemNum = settingsList.getSelectedIndex();
        if (itemNum == 0) {
          namesForm = displayChangeNames();
          display.setCurrent(namesForm);
        } else if (itemNum == 1) {
          // setSelectedIndex needs difficultyLevel within 0 to 2, the size of the list.
          difficultyList.setSelectedIndex(gameData.difficultyLevel, true);
          display.setCurrent(difficultyList);
        } else if (itemNum == 2) {
          phoneIDForm = displayPhoneIDForm();
          display.setCurrent(phoneIDForm);
         }

      } else { // clicking on cancel or on game exit menu
        display.setCurrent(mainMenu);

      }

    } else if (d == namesForm) {
      // Only OK copies the fields; any other command leaves the names unchanged, and every command
      // returns to settings.
      if (c == okCommand) {
        // first item
        final TextField name = ((TextField)namesForm.get(0));
        gameData.playerName = name.getString();

        // second item
        final TextField oppName = ((TextField)namesForm.get(1));
        gameData.opponentName = oppName.getString();
      }

      // relist the settings list
      display.setCurrent(settingsList);

    } else if (d == difficultyList) {
      if (c == selectCommand) {
        gameData.difficultyLevel = difficultyList.getSelectedIndex();
      }

      // relist the settings list
      display.setCurrent(settingsList);

    } else if (d == showCarForm) {
      // OK commits the carsList selection as currentCar. The form reference is dropped on every
      // command so it can be collected.
      if (c == okCommand) {

        gameData.currentCar = carsList.getSelectedIndex();
        display.setCurrent(mainMenu);

      } else if (c == cancelCommand) {
        // relist the cars list
        display.setCurrent(carsList);

      }

      // save some memory
      showCarForm = null;
      System.gc();

    } else if (d == statusForm) {
      display.setCurrent(mainMenu);

    } else if (d == aboutForm) {
      display.setCurrent(mainMenu);

    } else if (d == helpForm) {
      display.setCurrent(mainMenu);

    } else if (d == resultsDisplayable) {
      display.setCurrent(mainMenu);

    } else if (d == canvas) {
      // Any command on the race canvas leaves the race. In a multiplayer race where the player has
      // not retired, statusFlags[0] is set on raceCar, 540 is sent and restartPending is set
      // before the menu is shown.
      if(gameData.raceClass == 1 && !canvas.playerModel.retired)
      {
          raceCar.statusFlags[0] = true;
          multiPlayer.sendServerCommand(540, false, true);
          canvas.restartPending = true;
      }

      display.setCurrent(mainMenu);

    //Multiplayer
    } else if (d == phoneIDForm) {
      // Only OK stores the edited number; item 1 is the text field.
      if (c == okCommand) {
       final TextField phoneNumber = ((TextField)phoneIDForm.get(1));
        phoneID = phoneNumber.getString();
        System.out.println("New phone number is: " + phoneID);
      }
      display.setCurrent(settingsList);

    } else if(d == waitForServerDisplayable) {
        System.out.println("Found waitForServerDisplayable, calling commandActionMultiplayer");
        commandActionMultiplayer(c);

    } else if(d == confirmRaceDisplayable) {
        System.out.println("found confirmRaceDisplayable command");
        // Confirm sends 520 and shows the opponent-confirm wait form; Cancel sends 540 and returns
        // to the menu.
        if (c == confirmCommand) {
            // confirm
            System.out.println("Accepting multiplayer game");

            multiPlayer.doServerCommand(520, false);
            displayWaitForStart();
        } else if (c == cancelCommand) {
            System.out.println("Cancelling multiplayer game");
            multiPlayer.sendServerCommand(540, false, true);
            display.setCurrent(mainMenu);
        }

    } else if(d == serverErrorDisplayable) {
        display.setCurrent(mainMenu);

    }
    else if(d == enterPhoneIDDisplayable) {
    if (c == okCommand) {
        // Item 1 of the entry form is its text field; the entered number replaces phoneID before
        // the 510 request.
        phoneID = ((TextField)((Form)enterPhoneIDDisplayable).get(1)).getString();
        System.out.println("before doServerCommand");
        multiPlayer.doServerCommand(510, true);
        System.out.println("After doServerCommand");
        displayWaitForServer();
    } else if (c == cancelCommand) {
        display.setCurrent(opponentList);
    }
    } else if(d == enterPhoneIDLeaderDisplayable) {
    if (c == okCommand) {
        // Same as the race entry form, but OK continues with the leaderboard request.
        phoneID = ((TextField)((Form)enterPhoneIDLeaderDisplayable).get(1)).getString();
        requestLeaderboard();
    } else if (c == cancelCommand) {
        display.setCurrent(mainMenu);
    }
} else if(d == leaderDisplayable) {
        display.setCurrent(mainMenu);

    } else if (d == errorForm) {
      exit();

    }

  }

  /**
   * Maps the command raised on the current wait form to the next screen: opponent wait,
   * confirmation, race, results wait, results, leaderboard or server error. The opponent-wait case
   * sleeps 4 s on the calling thread before showing its wait form.
   */
  private void commandActionMultiplayer(Command c) {
    if(c== cancelCommand) {
          multiPlayer.sendServerCommand(540, false, true);
          display.setCurrent(mainMenu);
    } else if (c == multiPlayer.waitOpponentCommand) {
          System.out.println("NO OPPONENT YET, WAIT FOR OPPONENT");
          sleep(4000);
          displayWaitForRace();
    } else if (c == multiPlayer.opponentFoundCommand) {

        // The opponent name replaces <TAG> through RaceState.replaceFirst, and no image is passed.
        confirmRaceDisplayable = createConfirmationForm("Confirm", RaceState.replaceFirst(
            "You are racing against <TAG>. Press enter to start game.", "<TAG>", multiPlayer.opponentName), null);
        display.setCurrent(confirmRaceDisplayable);

    } else if (c == multiPlayer.waitConfirmCommand) {
        displayWaitForStart();
    } else if (c == multiPlayer.startRaceCommand) {
        displayRace();
    } else if (c == multiPlayer.waitResultsCommand) {
        displayWaitForResults();
    } else if (c == multiPlayer.resultsCommand) {
        displayResults();
    } else if (c == multiPlayer.serverErrorCommand) {
        displayServerError();
    } else if (c == multiPlayer.leaderboardCommand) {
        displayLeaderboard();
    } else if (c == multiPlayer.serverFailedCommand) {
        displayServerError();
    }
  }

  /**
   * Shows a fresh wait form after a server request; no poll starts here.
   */
  void displayWaitForServer()
  {
    waitForServerDisplayable = createWaitForm("Waiting", "Waiting for server response...");
    display.setCurrent(waitForServerDisplayable);
  }

  /**
   * The wait builders differ only in text and in the code passed to pollServerCommand with 4000L:
   * 530 here, 510 for an opponent and 520 for confirmation. Each stores its form before polling,
   * so commands arriving on it are routed by commandAction.
   */
  void displayWaitForResults()
  {
    waitForServerDisplayable = createWaitForm("Waiting", "Waiting for final results...");
    display.setCurrent(waitForServerDisplayable);
    multiPlayer.pollServerCommand(530, false, 4000L);
  }

  void displayWaitForRace()
  {
    waitForServerDisplayable = createWaitForm("Waiting", "Connected to Server.\nNow waiting for an opponent...");
    display.setCurrent(waitForServerDisplayable);
    multiPlayer.pollServerCommand(510, false, 4000L);
  }

  void displayWaitForStart()
  {
    waitForServerDisplayable = createWaitForm("Waiting", "Waiting for opponent to confirm...");
    display.setCurrent(waitForServerDisplayable);
    multiPlayer.pollServerCommand(520, false, 4000L);
  }

  void displayServerError()
  {
    serverErrorDisplayable = createInfoForm("Server Error", "Server not available now. Please try later.");
    display.setCurrent(serverErrorDisplayable);
  }

  /**
   * ResultCanvas is built in mode 2 here; its OK returns to the main menu through the
   * leaderDisplayable branch.
   */
  private void displayLeaderboard() {
    System.out.println("In displayLeaderboard");
    ResultCanvas resultCanvas = new ResultCanvas(this, 2);
    leaderDisplayable = resultCanvas;
    leaderDisplayable.addCommand(okCommand);
    leaderDisplayable.setCommandListener(this);
    display.setCurrent(leaderDisplayable);
  }

  /**
   * Any Throwable stops loading at that step and sets loadFailed, so canvas fields after the
   * failing step stay unset and run shows errorForm.
   */
  void initRaceData() {
    try {
      // Six car images, named /racecarsback_0.png to /racecarsback_5.png.
      carImages = new Image[6];
      for (int i = 0; i < carImages.length; i++) {
        String fname = "/racecarsback_" + i + ".png";
        System.out.println("fname is " + fname);
        carImages[i] = createImage(fname);
      }

      // raceCar becomes the canvas player model and computerRacer the opponent model below.
      raceCar = new CarModel(gameData);
      computerRacer = new CarModel(gameData);
      raceCarSprite = new CarSprite(canvas);
      raceCarSmoke = new CarSprite(canvas);

      // The car sprite needs its frames and position before the smoke, which is centred on it.
      setRaceCarSprite(raceCarSprite);
      setRaceCarSmoke(raceCarSprite, raceCarSmoke);

      // walls and road
      wallsAndRoad = new CarSprite(canvas);
      // All twelve road frames share one template image with the same values, 120 by 28 and a
      // delay of 12, played in order 0 to 11.
      Image[] trackImages = new Image[12];
      int[] trackWidth = new int[12];
      int[] trackHeight = new int[12];
      int[] trackCols = new int[12];
      int[] trackRows = new int[12];
      int[] trackDelays = new int[12];
      canvas.setLoadProgress(20);

      Image roadTemplate = createImage("/Bigred_template.png");
      for (int i = 0; i < trackImages.length; i++) {
        trackImages[i] = roadTemplate;
        trackWidth[i] = 120;
        trackHeight[i] = 28;
        trackCols[i] = 2;
        trackRows[i] = 6;
        trackDelays[i] = 12;
        System.gc();
      }
      wallsAndRoad.setFrames(trackImages, trackWidth, trackHeight, trackCols, trackRows, trackDelays);

      wallsAndRoad.x = 0;
      wallsAndRoad.y = 14;
      int[] trackSequence = {0,1,2,3,4,5,6,7,8,9,10,11};
      wallsAndRoad.setSequence(trackSequence, 1);
      wallsAndRoad.frameCounter = 0;

      Image chuteImage = createImage("/roundchute_rot.png");
      canvas.setLoadProgress(30);

      printMemory("Before fullsky load");
      canvas.graphicsMode = 0;
      
      System.out.println("Before load vista");
      canvas.loadTrees();

      System.out.println("After load vista");
      canvas.speedometerImage = createImage("/dash01c.png");
      canvas.setLoadProgress(40);

      // Hands the loaded models and sprites to the canvas; displayRace, displayResults and
      // commandAction later read them through canvas.
      canvas.playerModel = raceCar;
      canvas.opponentModel = computerRacer;
      canvas.raceCar = raceCarSprite;
      canvas.smokeSprite = raceCarSmoke;
      canvas.roadSprite = wallsAndRoad;
      canvas.chuteImage = chuteImage;
      canvas.setLoadProgress(55);

      System.out.println("here a");
      canvas.christmasTreeImage = createImage("/xmastree.png");
      System.out.println("here b");
      
        canvas.stageLightImage = createImage("/doublestagelite.png");
      System.out.println("here c");
        
        canvas.amber1Image = createImage("/doubleyellow.png");
      System.out.println("here d");
        
        canvas.amber2Image = createImage("/doubleyellow2.png");
      System.out.println("here e");
        
        canvas.amber3Image = createImage("/doubleyellow3.png");
      System.out.println("here f");
        
        canvas.greenImage = createImage("/treego.png");
      System.out.println("here g");
        
        canvas.redImage = createImage("/treered.png");
      System.out.println("here h");

      canvas.setLoadProgress(70);

    } catch (Throwable t) {
      System.out.println("Error: cannot load game");
      loadFailed = true;
      System.out.println(t);
      t.printStackTrace();
    }
  }

  // Sets up the race car sprite
  void setRaceCarSprite(CarSprite sprite) throws Exception {
    // gameData.opponentIndex records which car's image is in backgroundImage. The image is
    // replaced only when currentCar differs, and playerIndex, trackImage, lastOpponent and
    // lastPlayer are updated along with it.
    System.out.println("In setRaceCarSprite");
    System.out.println("  raceCarImageIndex = " + gameData.opponentIndex);
    System.out.println("  raceCarImageCol = " + gameData.playerIndex);

    // reload the car image if the chosen car changed
    if (gameData.opponentIndex != gameData.currentCar) {
      System.out.println("changing the image");

      System.gc();
      gameData.backgroundImage = carImages[gameData.currentCar];
      System.out.println("loaded this image");
      printMemory("setRaceCarSprite");

      // update index
      gameData.opponentIndex = gameData.currentCar;
      gameData.playerIndex = 0;

      gameData.trackImage = gameData.backgroundImage;
      System.out.println("loaded this image");

      gameData.lastOpponent = gameData.currentCar;
      gameData.lastPlayer = 0;
    }

    // set appropriate frames
    System.out.println("reinitializing the sprite");
    // With col 1 each frame spans the whole image, and both frames use the same image.
    final int col = 1;
    Image[] raceCarImages = new Image[2];
    raceCarImages[0] = gameData.backgroundImage;
    raceCarImages[1] = gameData.backgroundImage;
    int[] raceFrameWidths = new int[2];
    raceFrameWidths[0] = raceCarImages[0].getWidth() / col;
    raceFrameWidths[1] = raceCarImages[1].getWidth() / col;
    int[] raceFrameHeights = new int[2];
    raceFrameHeights[0] = raceCarImages[0].getHeight();
    raceFrameHeights[1] = raceCarImages[1].getHeight();
    System.out.println("before init");
    final int raceRows = 1;
    sprite.setFrames(raceCarImages, raceFrameWidths, raceFrameHeights, new int[] { raceRows, raceRows }, new int[] { col, col }, new int[] { col, col });
    System.out.println("after init");

    // set position
    sprite.frame = 0;
    // Centres the car horizontally: for instance a 96 pixel canvas and a 40 pixel image give x =
    // 28.
    sprite.x = (canvas.getWidth() - raceFrameWidths[0] ) /2;
    sprite.y = 20;

    // set up appropriate sequence
    final int[] raceSequence = new int[raceFrameWidths.length];
    raceSequence[1] = 0;
    raceSequence[0] = 0;
    sprite.setSequence(raceSequence, 1);
    sprite.frameCounter = 0;
  }

  // used for both player and computer
  void setRaceCarSmoke(CarSprite raceCar, CarSprite smokeSprite) throws Exception {
      // smoke1.png is loaded again on every call.
      Image smoke = createImage("/smoke1.png");
      // set appropriate frames
      int col = 1;
      smokeSprite.setFrames(smoke, smoke.getWidth() / col, smoke.getHeight(), 1, col, col);

      // set position: centered on the car
      smokeSprite.x = raceCar.x + (raceCar.getWidth() - smokeSprite.getWidth()) / 2;
      smokeSprite.y = raceCar.y + (raceCar.getHeight() - smokeSprite.getHeight()) / 2;

      // create and set in the sequence
     int[] smokeSequence = {0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL};
      smokeSprite.looping = true;
      smokeSprite.sequence = smokeSequence;
      smokeSprite.frameDelay = 2;

  }

  /**
   * Built before the display and canvas exist so initSplash and run can show it; any command on it
   * exits.
   */
  private void createErrorForm() {
    errorForm = new Form("Error");
    errItem = new StringItem("Error: ", "Cannot load game");
    errorForm.append(errItem);

    errorForm.addCommand(okCommand);
    errorForm.setCommandListener(this);
  }

  /**
   * Appends the current free and total memory to the message shown on the error form.
   */
  private void setErrorText(final String s) {
    errItem.setText(memoryString(s));
  }

  static void printMemory(String label) {
    if (label == null)
      label = "";
    final Runtime rt = Runtime.getRuntime();
    final long free = rt.freeMemory();
    final long total = rt.totalMemory();
    System.out.println(">>> MEMORY: " + label + ": Free memory is " + free + ", Total memory is " + total);
  }

  /**
   * Same figures as printMemory, returned instead of printed, with a line break after the label.
   */
  static String memoryString(String label) {
    if (label == null)
      label = "";
    final Runtime rt = Runtime.getRuntime();
    final long free = rt.freeMemory();
    final long total = rt.totalMemory();
    return label + "\nFree memory is " + free + ", Total memory is " + total;
  }

  /**
   * Interruptions are swallowed, so the sleep may end early without notice.
   */
  static void sleep(long n) {
    try {
      Thread.sleep(n);
    } catch (Exception e) {
    }
  }

  /**
   * Without a leading slash one is added, and that path skips the after-load memory print. Load
   * failures propagate to the caller.
   */
  static Image createImage(String name) throws Exception {
    System.out.println("Opening image: " + name);
    printMemory("Before image " + name);
    if(!name.startsWith("/"))
        return Image.createImage("/" + name);
    Image img = Image.createImage(name);
    printMemory("After image " + name);
    return img;
  }

  /**
   * Returns opponent name. This method returns the name used for
   * display purposes.
   */
  String getOpponentName()
  {
    // raceClass 0 is the computer race and uses the editable name; any other value uses the
    // server's opponent name.
    if(gameData.raceClass == 0)
      return gameData.opponentName;
    else
      return multiPlayer.opponentName;
  }

  // LEADERBOARD
  private void requestLeaderboard() {
    // Same phone check as the race path; otherwise it asks for 8 entries, sends 550 and shows the
    // wait form, where the reply is handled.
    if(dispID && (phoneID == null || phoneID.trim().length() == 0))
    {
        displayEnterPhoneID(2);
    } else
    {
        System.out.println("before doServerCommand");
        multiPlayer.leaderboardSize = 8;
        multiPlayer.doServerCommand(550, true);
        System.out.println("After doServerCommand");
        displayWaitForServer();
    }
  }

}
