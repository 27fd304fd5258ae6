/*
 * Drives the MIDlet as a user would, from the splash screens through the main menu, help, credits,
 * options and the exit form. It also covers how the game answers a resource missing from its
 * classes folder. Each test starts a fresh MIDlet through Harness, which first ends any earlier
 * one. Titles, form text and command labels are the checked results. The options test runs with a
 * file-backed record store under its own id, so its settings survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the menus and the options, with the MIDlet running in MicroEmulator.
 */
public class MenuTest {

    static final String MENU = "Stargate SG-1";

    /**
     * Reads the stage field of the shown SplashScreen; valid only while a splash is current.
     */
    static int splashStage() {
        return ((Number) Harness.get(Harness.current(), "stage")).intValue();
    }

    @Test
    public void splashesPassEveryThreeSecondsOrAtAKeyThenTheMenuAnswers() {
        Harness.start(null);
        Harness.waitFor("the first splash", () -> Harness.className(Harness.current()).equals("SplashScreen"), 5000);
        assertEquals(2, splashStage());
        // Without a key the splash moves on within 4.5 seconds.
        Harness.waitFor("the second splash on time", () -> splashStage() == 3, 4500);
        Harness.press(Harness.FIRE);
        // A key moves the stage on at once, well inside the three-second period.
        Harness.waitFor("the third splash at a key", () -> splashStage() == 4, 1000);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the check of the resources", () -> splashStage() == 5, 1000);
        Harness.sleep(200);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the main menu", () -> MENU.equals(Harness.title()), 4000);

        Harness.choose("New Game");
        // New Game opens the difficulty list, whose Back returns to the main menu.
        assertEquals("Difficulty: ", Harness.title());
        Harness.command("Back");
        Harness.waitFor("the main menu", () -> MENU.equals(Harness.title()), 2000);
        Harness.command("Exit");
        Harness.waitFor("the exit form", () -> "Exit".equals(Harness.title()), 2000);
    }

    @Test
    public void helpAndCreditsShowTheirTextAndBackReturns() {
        Harness.startToMenu();
        Harness.choose("Help");
        assertEquals("Help:", Harness.title());
        assertTrue(Harness.text(), Harness.text().contains("5 - Fire"));
        Harness.command("Back");
        Harness.waitFor("the main menu", () -> MENU.equals(Harness.title()), 2000);

        Harness.choose("Credits");
        assertEquals("Credits:", Harness.title());
        // The credits text must carry the version from the build's midlet.version property,
        // followed by a line break.
        assertTrue(Harness.text(), Harness.text().contains("Version " + System.getProperty("midlet.version") + "\n"));
        Harness.command("Back");
        Harness.waitFor("the main menu", () -> MENU.equals(Harness.title()), 2000);
    }

    @Test
    public void soundAndVibrationStaySetWhenTheMidletStartsAgain() throws Exception {
        // A unique id gives this run its own record store folder, so no earlier run's settings
        // leak in.
        String id = "options-test-" + System.nanoTime();
        try {
            Harness.startToMenu("--rms", "file", "--id", id);
            // Before any change the defaults hold: sound off, vibration on.
            assertFalse((Boolean) Harness.get("Game", "soundEnabled"));
            assertTrue((Boolean) Harness.get("Game", "vibrationEnabled"));
            Harness.choose("Options");
            Harness.choose("Sound");
            Harness.choose("On");
            assertEquals("Options Menu: ", Harness.title());
            Harness.choose("Vibration");
            Harness.choose("Off");
            Harness.choose("Back");
            Harness.command("Exit");
            Harness.waitFor("the exit form", () -> "Exit".equals(Harness.title()), 2000);
            // Yes ends the MIDlet, and the next startToMenu starts it again with the same id and
            // store.
            Harness.command("Yes");

            Harness.startToMenu("--rms", "file", "--id", id);
            assertTrue((Boolean) Harness.get("Game", "soundEnabled"));
            assertFalse((Boolean) Harness.get("Game", "vibrationEnabled"));

            // a store that holds other than the two records is made again with the defaults
            RecordStore store = RecordStore.openRecordStore("stargatedata", false);
            // A third record breaks the two-record form the game expects, so the restart must
            // bring back the defaults.
            store.addRecord(new byte[] { 1 }, 0, 1);
            store.closeRecordStore();
            Harness.startToMenu("--rms", "file", "--id", id);
            assertFalse((Boolean) Harness.get("Game", "soundEnabled"));
            assertTrue((Boolean) Harness.get("Game", "vibrationEnabled"));
        } finally {
            // Removes the id's folder under the user's home .microemulator folder, even when an
            // assertion failed.
            delete(new File(System.getProperty("user.home"), ".microemulator/" + id));
        }
    }

    /**
     * Deletes children first, since File.delete does not remove a directory that still has
     * entries; listFiles gives null for a plain file, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void quitAndExitAskWhetherYouAreSure() {
        Harness.startToMenu();
        Harness.choose("Quit");
        assertEquals("Exit", Harness.title());
        assertEquals("Are you sure?", Harness.text());
        // No from the exit form returns to the main menu.
        Harness.command("No");
        Harness.waitFor("the main menu", () -> MENU.equals(Harness.title()), 2000);

        Harness.command("Exit");
        Harness.waitFor("the exit form", () -> "Exit".equals(Harness.title()), 2000);
        assertEquals("Are you sure?", Harness.text());
        Harness.command("Yes");
        // Yes ends the MIDlet; the test waits until the current MIDlet is no longer Stargate.
        Harness.waitFor("the MIDlet to end", () -> !Harness.className(MIDletBridge.getCurrentMIDlet()).equals("Stargate"), 3000);
    }

    @Test
    public void aMissingMissionScriptLeadsToErrorDownloadingUntilRetryFindsIt() throws Exception {
        // A temporary copy of the build's classes without the mission script, so the build's own
        // folder stays whole.
        String classes = Harness.classesWithout("mission_2.txt");
        Harness.start(classes);
        Harness.waitFor("the first splash", () -> Harness.className(Harness.current()).equals("SplashScreen"), 5000);
        // Four spaced presses take the splashes through to the resource check.
        for (int i = 0; i < 4; i++) {
            Harness.sleep(300);
            Harness.press(Harness.FIRE);
        }
        Harness.waitFor("the download error", () -> "Error Downloading".equals(Harness.title()), 5000);
        // The command order is not fixed, so the labels are compared sorted.
        assertEquals("Exit Retry", sorted(Harness.labels()));

        Harness.command("Retry");
        Harness.waitFor("the check again", () -> Harness.className(Harness.current()).equals("SplashScreen"), 2000);
        // Retry shows a splash for the check, which fails again while the file is still absent.
        Harness.waitFor("the download error again", () -> "Error Downloading".equals(Harness.title()), 6000);

        // Putting the file back into the copy lets the next Retry pass the check and reach the
        // menu.
        Files.copy(new File(System.getProperty("midlet.classes"), "mission_2.txt").toPath(),
                new File(classes, "mission_2.txt").toPath());
        Harness.command("Retry");
        Harness.waitFor("the main menu", () -> MENU.equals(Harness.title()), 6000);

        Harness.command("Exit");
        Harness.waitFor("the exit form", () -> "Exit".equals(Harness.title()), 2000);
        assertEquals("Are you sure?", Harness.text());
    }

    @Test
    public void aLevelThatFailsToLoadShowsTheErrorAndContinueLeadsToTheMenu() throws Exception {
        // With the level data removed, the game still reaches the menu, and the failure shows only
        // when this mission is chosen.
        Harness.startToMenuFrom(Harness.classesWithout("lvl2/2.dat"));
        Harness.choose("New Game");
        Harness.choose("Super Easy");
        Harness.choose("Paradise Lost");
        Harness.waitFor("the error", () -> "Error".equals(Harness.title()), 5000);
        assertFalse(Harness.text().isEmpty());
        assertEquals("Continue", Harness.labels());
        Harness.command("Continue");
        Harness.waitFor("the main menu", () -> MENU.equals(Harness.title()), 2000);
    }

    /**
     * Splits the labels on spaces and sorts them, so "Retry Exit" and "Exit Retry" both give "Exit
     * Retry".
     */
    static String sorted(String labels) {
        String[] parts = labels.split(" ");
        java.util.Arrays.sort(parts);
        return String.join(" ", parts);
    }
}
