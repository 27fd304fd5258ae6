/*
 * Starts the MIDlet and drives its screens. The constructor binds the display, seeds the shared
 * Random and opens save data; startApp then either shows the first splash screen or restores the
 * paused game. commandAction turns each command into an index, with -1 meaning back, and
 * handleSelection picks the follow-up screen, usually through buildMenu, which replaces the shown
 * form or list. startGame swaps in a fresh GameCanvas and starts the chosen stage.
 */
import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point and the listener for every menu and form. Game.currentMenu holds the id of the
 * screen last built, and commands are routed by that id.
 */
public class Stargate extends MIDlet implements CommandListener {

  /**
   * After buildMenu at most one of these is set, since clearMenus drops both before each new
   * screen.
   */
  private Form infoForm;
  private List menuList;
  /**
   * A new pair is made each time the exit form is built, and commandAction compares by identity,
   * so only the latest pair is recognised.
   */
  private Command yesCommand = null;
  private Command noCommand = null;

  public Stargate() {

      Game.display = Display.getDisplay(this);
      Game.timerPaused = false;
      Game.game = this;

      // getAppProperty returns null when the descriptor has no MIDlet-Version, and the credits
      // screen prints this value.
      Game.version = this.getAppProperty("MIDlet-Version");

      Game.random = new Random();
      // Seeding from the clock gives each run a different sequence.
      Game.random.setSeed(System.currentTimeMillis());
      // A failure while opening or loading save data is passed to Game.showError, and construction
      // still completes.
      try {
          openSaveData();
          Game.resources.load();

    } catch (Exception e) {
          Game.showError(e.getMessage());
      }

  }

  /**
   * Any open SaveData is closed and dropped before a new one is opened; if open returns false the
   * MIDlet quits through destroyApp.
   */
  private void openSaveData() {

      if (Game.resources != null) {
          Game.resources.close();
          Game.resources = null;
          System.gc();
      }

      Game.resources = new SaveData();
      if (!Game.resources.open())
          quit();
  }

  /**
   * timerPaused serves as a "resumed after pause" flag, since pauseApp sets it. A first start
   * loads the chevron sounds and shows splash screen 1. A resume restarts the loaded track and
   * brings back the current canvas.
   */
  public final void startApp() {

      if (!Game.timerPaused) {
          // The chevron sounds are loaded on a first start only, not on resume.
          Game.loadChevronSounds();
          showScreen(1);
    } else {
          Game.timerPaused = false;
          Game.playMusic(Game.loadedMusicId, 10, -1);

          // A host that never hid the canvas keeps it current, with its timer still running. A
          // game canvas that was left for the menus has no level and stays behind.
          if (Game.canvas != null && Game.display.getCurrent() != Game.canvas
                  && (Game.level != null || !Game.canvas.getClass().getName().equals("GameCanvas"))) {
              Game.display.setCurrent(Game.canvas);
              if (Game.canvas.getClass().getName().equals("GameCanvas"))
                  ((GameCanvas) Game.canvas).startTicking();

              if (Game.canvas.getClass().getName().equals("SplashScreen"))
                  ((SplashScreen) Game.canvas).startAnimation();

          }
      }
  }

  /**
   * The old canvas is dropped and garbage collected before the splash canvas is created, so the
   * two are not held at once.
   */
  public final void showScreen(int screenId) {
      Game.canvas = null;
      System.gc();

      Game.canvas = new SplashScreen(screenId);
      Game.display.setCurrent(Game.canvas);
  }

  public final void switchScreen(byte menuType) {
      // Dropping the canvas means a later resume in startApp has no canvas to bring back.
      Game.canvas = null;
      System.gc();

      buildMenu(menuType, 0);
  }

  /**
   * Only the flag is set; startApp, the sound menu and the options menu read it to tell a resumed
   * session from a fresh one.
   */
  public final void pauseApp() {
      Game.timerPaused = true;
  }

  /**
   * Audio is stopped and save data closed before notifyDestroyed ends the MIDlet.
   */
  public final void destroyApp(boolean unconditional) {
      Game.stopMusic();
      Game.stopSounds();

      if (Game.resources != null) {
          Game.resources.close();
          Game.resources = null;
          System.gc();
      }

      notifyDestroyed();
  }

  public final void quit() {
      destroyApp(true);
  }

  public final void commandAction(Command c, Displayable s) {

      // Yes has type OK, so it must be matched by identity before the generic OK branch would take
      // it.
      if (c == yesCommand) {
          quit();
      } else if (c == noCommand) {
          buildMenu(2, 0);
      } else if (c == List.SELECT_COMMAND || c.getCommandType() == Command.OK) {
          // A list passes its selected index, while a form or a missing list passes 0 for any OK.
          if (menuList != null) {
              handleSelection(menuList.getSelectedIndex());
          } else {
              handleSelection(0);
          }
      } else if (c.getCommandType() == Command.BACK) {

          handleSelection(-1);
      } else if (c.getCommandType() == Command.EXIT) {
        // Every EXIT command opens the same confirmation, and No returns to the main menu whatever
        // screen was showing before.
        Form form = new Form("Exit");
          yesCommand = new Command("Yes", Command.OK, 0);
          noCommand = new Command("No", Command.CANCEL, 0);
            form.append("Are you sure?");
            form.addCommand(yesCommand);
            form.addCommand(noCommand);

            form.setCommandListener(this);

          Game.display.setCurrent(form);
    }
  }

  /**
   * Routes a selection by Game.currentMenu, where index -1 means back. Most branches build the next
   * screen, and that also updates currentMenu.
   */
  public final void handleSelection(int selectedIndex) {
      switch (Game.currentMenu) {

          case 2: { // main menu
              // Index 0 leads to difficulty, 1 to options, 2 to help, 3 to credits, and 4 or back
              // to the exit confirmation.
              switch (selectedIndex) {
                  case -1:
                  case 4:
                      Form form = new Form("Exit");
                      yesCommand = new Command("Yes", Command.OK, 0);
                      noCommand = new Command("No", Command.CANCEL, 0);
                      form.append("Are you sure?");
                      form.addCommand(yesCommand);
                      form.addCommand(noCommand);

                      form.setCommandListener(this);

                      Game.display.setCurrent(form);

                      // The exit form is not built by buildMenu, so returning here leaves
                      // currentMenu at 2.
                      return;

                  case 0:
                      buildMenu(7, 0);
                      break;

                  case 1:
                      buildMenu(4, 0);
                      break;

                  case 2:
                      buildMenu(13, 0);
                      break;

                  case 3:
                      buildMenu(12, 0);
                      break;
              }

          }
              break;

        case 6: // vibration
              // Back leaves the setting as it was; any other index is saved, even one with no
              // case, before options are shown again.
              switch (selectedIndex) {
                  case -1:
                    buildMenu(4, 0);
                    return;

                  case 0:
                      Game.vibrationEnabled = true;
                    break;

                case 1:
                      Game.vibrationEnabled = false;
                    break;

              }

              Game.resources.save();
            buildMenu(4, 0);
            break;

        case 12: // credits
            buildMenu(2, 0);
            break;

        case 13: // help
            buildMenu(2, 0);
            break;

        // Selections on these screens do nothing.
        case 8:
        case 9:
        case 11:
        case 18:
        case 21:
            break;

          case 14: { // sound
              // Index 0 always restarts the music, enabling sound first if needed: the loaded
              // track when timerPaused is set, otherwise track 0. Index 1 disables sound and stops
              // the music.
              switch (selectedIndex) {
                  case -1:
                      buildMenu(4, 0);
                      return;

                  case 0:
                      if (Game.soundEnabled) {
                          Game.stopMusic();
                          if (Game.timerPaused) {
                              Game.playMusic(Game.loadedMusicId,
                                      10, -1);
                          } else {
                              Game.playMusic(0, 10, -1);
                          }
                      } else {
                          Game.soundEnabled = true;
                          if (Game.timerPaused) {
                              Game.playMusic(Game.loadedMusicId,
                                      10, -1);
                          } else {
                              Game.playMusic(0, 10, -1);
                          }
                      }
                      break;

                  case 1:
                      Game.soundEnabled = false;
                      Game.stopMusic();
                      break;
              }

              Game.resources.save();
              buildMenu(4, 0);
          }
              break;

          case 4: { // options menu
              // without vibration support the list has no vibration entry, so its second entry acts as the third
              if (Game.handsetType == Game.handsetNoVibra && selectedIndex == 1) {
                  selectedIndex++;
              }
              // Back or the last entry returns to the main menu, or to the pause menu when
              // timerPaused is set.
              switch (selectedIndex) {
                  case -1:
                  case 2:
                      if (!Game.timerPaused)
                          buildMenu(2, 0);
                      else
                          buildMenu(22, 0);
                      break;

                  case 0:
                      buildMenu(14, 0);
                      break;

                case 1:
                    buildMenu(6, 0);
                    break;

              }
          }
              break;

          case 7: { // difficulty
              if (selectedIndex == -1) {
                  buildMenu(2, 0);
              } else {
                  // The list index is used as the difficulty value directly, so difficultyItems
                  // must be in difficulty order.
                  Game.difficulty = (byte) selectedIndex;
                  buildMenu(20, 0);
              }
          }
              break;

        case 23: // download error
          // Selecting on the download error screen shows splash screen 4.
          showScreen(4);
            break;

        case 24: // error
            buildMenu(2, 0);
            break;

          case 20: // choose mission
              if (selectedIndex == -1) {
                  buildMenu(7, 0);
        } else {
                  // The list index becomes both the level number and the start stage, so the order
                  // of missionTitles must match the stages.
                  Game.levelNumber = (byte) selectedIndex;
                  startGame((byte) selectedIndex);
        }
              break;

          case 22: { // pause menu
              clearMenus();

              // Index 0 shows the game canvas again and restarts its ticking, 1 opens options, and
              // 2 resets the mission script or the game, restarts track 0 and returns to the main
              // menu.
              switch (selectedIndex) {
                  case 0:
                      Game.display.setCurrent(Game.canvas);
                      ((GameCanvas) Game.canvas).startTicking();
                      break;

                case 2:
                    if (Game.missionScript != null)
                        Game.missionScript.reset();
                    else
                        Game.resetGame();

                    Game.playMusic(0, 10, -1);

                    Game.setPaused(false);
                    buildMenu(2, 0);

                    break;

                case 1:
                    buildMenu(4, 0);
                    break;

              }

              break;
          }
      }
  }

  /**
   * Commands are taken off the old form or list before its reference is dropped.
   */
  public final void clearMenus() {
      if (infoForm != null) {
          Game.clearCommands(infoForm);
          infoForm = null;
      }
      if (menuList != null) {
          Game.clearCommands(menuList);
          menuList = null;
      }
      System.gc();
  }


  /**
   * Builds and shows the screen for menuType and records it as Game.currentMenu. A type with no case
   * here shows nothing new but still updates currentMenu.
   */
  public final void buildMenu(int menuType, int mId) {
      // Clearing first leaves only the screen built here holding commands and a reference.
      clearMenus();

      switch (menuType) {
          case 2: // main menu
              menuList = new List("Stargate SG-1", Choice.IMPLICIT,
                                  Game.mainMenuItems, null);
        break;

        case 12: // credits
          StringItem item = new StringItem(null,

                        "Stargate SG-1 (TM)\n\n" +
                        "Version " + Game.version + "\n\n" +
                        "J2ME Version licensed to Example Mobile Studio.\n\n" +
                        "www.mobile-studio.example\n\n" +
                        "Produced under license from MGM Interactive.\n" +
                        "-------------\n" +
                        "Producer:\n" +
                        "Jordan Ellery\n\n" +
                        "Project Manager:\n" +
                        "Casey Morland\n\n" +
                        "Programmer:\n" +
                        "Riley Hartwell\n\n" +
                        "Original Programming:\n" +
                        "Taylor Brennick\n\n" +
                        "Level Editor:\n" +
                        "Morgan Ashby\n\n" +
                        "Artists:\n" +
                        "Quinn Delacourt\n" +
                        "Avery Lindqvist\n" +
                        "Jamie Thorncroft\n\n" +
                        "Beta Testing:\n" +
                        "Drew Pellham"

                        );
            infoForm = new Form("Credits:");
          infoForm.append(item);
            break;

        case 13: // help
          item = new StringItem(null,

                        "Select/OK - Fire\n" +
                        "Control Pad - Movement\n\n" +

                        "-- Numberic Pad --\n\n" +
                        "2 - Move Up\n" +
                        "8 - Move Down\n" +
                        "4 - Move Left\n" +
                        "6 - Move Right\n" +
                        "5 - Fire\n\n" +

                        "Cut scenes can be skipped with the fire button\n\n" +

                        "Help: \n" +
                        "support@mobile-studio.example"

                        );
            infoForm = new Form("Help:");
          infoForm.append(item);
            break;

        case 22: // pause menu
            // Commands come off the game canvas while the pause list is shown.
            Game.clearCommands(Game.canvas);
            menuList = new List("Paused:", Choice.IMPLICIT,
                                Game.pauseItems, null);

            Game.won = true;
          Game.paused = true;
          break;

        // Both handset types get the same items; for any other handset type no list is built and
        // the shown screen stays, though currentMenu still changes.
        case 4: // options menu
            if (Game.handsetType == Game.handsetWithVibra) {
                menuList = new List("Options Menu: ", Choice.IMPLICIT,
                                          Game.soundMenuItems, null);
                break;
            }
            if (Game.handsetType == Game.handsetNoVibra) {
                menuList = new List("Options Menu: ", Choice.IMPLICIT,
                                          Game.soundMenuItems, null);
            }
            break;

        case 6: // vibration
            menuList = new List("Vibration: ", Choice.IMPLICIT,
                                Game.onOffItems, null);
          break;

          case 7: // difficulty
              menuList = new List("Difficulty: ", Choice.IMPLICIT,
                                  Game.difficultyItems, null);
              break;

          case 11: // quit
              menuList = new List("Quit?", Choice.IMPLICIT,
                                  Game.yesNoItems, null);
              break;

          case 20: // choose mission
              menuList = new List("Choose Mission: ", Choice.IMPLICIT,
                                  Game.missionTitles, null);

              Game.won = true;
              break;

          // The nested call sets currentMenu to 2. Returning here skips the final assignment, so
          // currentMenu stays 2 rather than 21.
          case 21: // back to main menu
              buildMenu(2, 0);
              Game.playMusic(0, 10, -1);
              return;

          case 14: // sound
              menuList = new List("Sound: ", Choice.IMPLICIT,
                      Game.onOffItems, null);
              break;

          case 24: // error
              item = new StringItem(null, Game.errorMessage);
              infoForm = new Form("Error");
            infoForm.append(item);

            break;

          case 23: // download error
              item = new StringItem(null,
                      "Required resources\n" +
                              "failed to download\n" +
                              "properly. Please\n" +
                              "select retry or\n" +
                              "exit the game and\n" +
                              "restart.");
              infoForm = new Form("Error Downloading");
              infoForm.append(item);
              break;
      }

      // The built screen is made current, then given the commands for menuType with this object as
      // listener.
      if (infoForm !=
              null) {
          Game.display.setCurrent(infoForm);
          Game.setCommands(menuType, infoForm, this);
      }

      if (menuList !=
              null) {
          Game.display.setCurrent(menuList);
          Game.setCommands(menuType, menuList, this);
      }

      Game.currentMenu = (byte) menuType;
  }

  public final void startGame(byte startStage) {
      clearMenus();

      // An old canvas has its timer stopped and its level released before it is dropped, so the
      // new canvas is built without the old level still held.
      if (Game.canvas != null) {
          ((GameCanvas) Game.canvas).stopTimerIfRunning();
          ((GameCanvas) Game.canvas).releaseLevel();
          Game.canvas = null;
          System.gc();
      }

      Game.canvas = new GameCanvas();
      GameCanvas gc = (GameCanvas) Game.canvas;
      Game.display.setCurrent(gc);

      // initLevel comes before startStage, and ticking starts only after both.
      gc.initLevel();
      gc.startStage(startStage);

      gc.startTicking();
  }
}
