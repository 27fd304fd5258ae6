/*
 * End-to-end JUnit tests that play the game through Harness: each test starts a mission, then
 * drives it by placing the player, holding keys or choosing menu commands. Results are checked by
 * reading named values and the drawn frame, and each wait has its own timeout. The shared helpers
 * read the gate's state, the hint and toast texts, and the result screen. The tests treat a game
 * state of 9 as the result screen, 8 as a cutscene and 0 as play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The four missions, played from the menu to their result screens.
 */
public class MissionTest {

    /**
     * Going through Number reads the value whatever its integer width. The tests read -2 as the
     * state while the wave is still running.
     */
    static int stargateState() {
        return ((Number) Harness.get(Harness.script(), "stargateState")).intValue();
    }

    /** The level is drawn with the player, the health bar and the ammo count. */
    static void assertInPlay() {
        // Passes only if the frame has pixels of RGB (40,90,255) and (200,0,0) and shows the
        // player's current ammo as text. On failure the message lists every drawn string.
        Harness.Frame frame = Harness.snapshot();
        assertTrue("player", frame.has(40, 90, 255));
        assertTrue("health bar", frame.has(200, 0, 0));
        assertTrue(frame.strings.toString(), frame.strings.contains(String.valueOf(Harness.get(Harness.player(), "ammo"))));
    }

    static String hint() {
        return (String) Harness.get(Harness.canvas(), "hintText");
    }

    static String toast() {
        return (String) Harness.get(Harness.canvas(), "toastText");
    }

    /**
     * Waits up to 10 s for state 9, then checks the one-based title: mission 0 must show "Mission
     * 1". The shown score must equal the player's points at that moment.
     */
    static void assertCompleted(int mission) {
        Harness.waitFor("the result", () -> Harness.state() == 9, 10000);
        Harness.Frame frame = Harness.snapshot();
        assertTrue(frame.strings.toString(), frame.strings.contains("Mission " + (mission + 1)));
        assertTrue(frame.strings.toString(), frame.strings.contains("COMPLETED"));
        assertTrue(frame.strings.toString(), frame.strings.contains("SCORE: " + Harness.get(Harness.player(), "points")));
    }

    @Test
    public void derelictIsWonByClearingTheDeckAndEnteringTheDialledGate() {
        Harness.startMission(0);
        assertInPlay();
        // Fights until the state leaves -2, which ends the first wave.
        Harness.fight("the wave", 200, () -> stargateState() != -2, 30000);
        // skipWait runs on each poll that has not yet seen state 9, so the dialling sequence is
        // pushed on until the gate is open.
        Harness.waitFor("the gate to open", () -> {
            if (stargateState() == 9) {
                return true;
            }
            Harness.skipWait();
            return false;
        }, 10000);
        // After the placement, right is held for 100 ms on every poll until the player's state
        // becomes 2, meaning the player has entered the gate.
        Harness.place(850, 118);
        Harness.waitFor("the player in the gate", () -> {
            Harness.hold(Harness.RIGHT, 100);
            return ((Number) Harness.get(Harness.player(), "state")).intValue() == 2;
        }, 5000);
        Harness.skipWait();
        assertCompleted(0);
    }

    @Test
    public void malfunctionIsWonThroughTheSpriteGateAndItsCutscene() {
        Harness.startMission(1);
        assertInPlay();
        // This mission's gate is ready at state 12, and placing the player at (560,130) starts the
        // cutscene (state 8).
        Harness.fight("the wave", 380, () -> stargateState() == 12, 40000);
        Harness.place(560, 130);
        Harness.waitFor("the cutscene", () -> Harness.state() == 8, 5000);
        // The cutscene only ends on a key pressed after its delay, so the sleep comes before the
        // fire press.
        Harness.sleep(800);
        Harness.press(Harness.FIRE);
        Harness.release(Harness.FIRE);
        assertCompleted(1);
    }

    @Test
    public void paradiseLostIsWonThroughTheGateThatWakesAfterBothWaves() {
        Harness.startMission(2);
        assertInPlay();
        // At the start of play the gate is not yet active, so its state is still -2.
        assertEquals(-2, stargateState());
        // the gate's type 15 item is gone; removing that type again leaves the live counts alone
        Object effects = Harness.get("Game", "effects");
        int others = Harness.number(effects, "otherCount");
        // removeType is called by reflection with a byte parameter, so the argument must be boxed
        // as a byte, not an int.
        Harness.call(effects.getClass(), effects, "removeType", new Class[] { byte.class }, new Object[] { (byte) 15 });
        assertEquals(others, Harness.number(effects, "otherCount"));
        // fire also ends the cutscene between the two waves
        Harness.fight("both waves", 320, () -> stargateState() == 12, 60000);
        Harness.place(520, 130);
        assertCompleted(2);
    }

    @Test
    public void atensCurseIsWonThroughTheSimpleGate() {
        Harness.startMission(3);
        assertInPlay();
        // Here the gate is ready at 11; standing in it at (575,130) moves it to 9.
        Harness.fight("the wave", 100, () -> stargateState() == 11, 40000);
        Harness.place(575, 130);
        Harness.waitFor("the player in the gate", () -> stargateState() == 9, 5000);
        Harness.skipWait();
        assertCompleted(3);
    }

    @Test
    public void standingStillLosesTheMission() {
        Harness.startMission(0);
        // With no input the mission must end within 30 s, and zero health shows the ending was a
        // death rather than a win.
        Harness.waitFor("death", () -> Harness.state() == 9, 30000);
        assertEquals(0, ((Number) Harness.get(Harness.player(), "health")).intValue());
        awaitResult();
        Harness.Frame frame = Harness.snapshot();
        assertTrue(frame.strings.toString(), frame.strings.contains("GAME OVER"));
    }

    @Test
    public void movingAndFiringWorkAndAmmoRunsDownAndReloads() {
        Harness.startMission(2);
        int x = Harness.playerX();
        // The test expects '4' to move left, '2' up and DOWN down. Up lowers y, so each wait
        // compares against the last position.
        Harness.hold(Harness.RIGHT, 300);
        Harness.waitFor("a step right", () -> Harness.playerX() > x, 1000);
        int right = Harness.playerX();
        Harness.hold('4', 300);
        Harness.waitFor("a step left", () -> Harness.playerX() < right, 1000);
        int y = Harness.number(Harness.player(), "y");
        Harness.hold('2', 300);
        Harness.waitFor("a step up", () -> Harness.number(Harness.player(), "y") < y, 1000);
        int up = Harness.number(Harness.player(), "y");
        Harness.hold(Harness.DOWN, 300);
        Harness.waitFor("a step down", () -> Harness.number(Harness.player(), "y") > up, 1000);

        // Ammo starts at 100, so one FIRE tap gives 99 and a '5' tap, which also fires, gives 98.
        Harness.hold(Harness.FIRE, 40);
        Harness.waitFor("a shot", () -> Harness.number(Harness.player(), "ammo") == 99, 1000);
        Harness.hold('5', 40);
        Harness.waitFor("a shot", () -> Harness.number(Harness.player(), "ammo") == 98, 1000);

        // With the ammo forced to 0, firing shows the "Reloading..." toast while ammo stays 0
        // until it refills to 100 within 3 s.
        Harness.set(Harness.player(), "ammo", (short) 0);
        Harness.hold(Harness.FIRE, 40);
        Harness.waitFor("the reload", () -> "Reloading...".equals(toast()), 1000);
        assertEquals(0, Harness.number(Harness.player(), "ammo"));
        Harness.waitFor("new ammo", () -> Harness.number(Harness.player(), "ammo") == 100, 3000);
    }

    @Test
    public void triggersShowTheirToastAndHintOnceThePlayerReachesTheirX() {
        Harness.startMission(0);
        // At x 90 the trigger has not fired, but at 110 it has, so the toast trigger lies between
        // the two. The hint trigger lies between 110 and 310.
        Harness.place(90, 170);
        Harness.sleep(500);
        assertTrue(!"This ship is dead.".equals(toast()));
        Harness.place(110, 170);
        Harness.waitFor("the toast", () -> "This ship is dead.".equals(toast()), 1000);
        assertTrue(!"Find the gate.".equals(hint()));
        Harness.place(310, 170);
        Harness.waitFor("the hint", () -> "Find the gate.".equals(hint()), 1000);
    }

    @Test
    public void theGateDialsSevenChevronsOpensAndClosesAndDialsAgainWhenThePlayerStaysOut() {
        Harness.startMission(0);
        Harness.fight("the wave", 40, () -> stargateState() != -2, 30000);
        // Records each hint only when it differs from the last one recorded, and ignores null. The
        // eleven entries are one full cycle: proceed, seven chevrons, enter, closed, proceed
        // again.
        java.util.List<String> hints = new java.util.ArrayList<String>();
        Harness.waitFor("a second dial", () -> {
            String hint = hint();
            if (hint != null && (hints.isEmpty() || !hints.get(hints.size() - 1).equals(hint))) {
                hints.add(hint);
            }
            if (hints.size() == 11) {
                return true;
            }
            // Pushes the gate's sequence on so both dials fit inside the 20 s timeout.
            Harness.skipWait();
            return false;
        }, 20000);
        assertEquals(java.util.Arrays.asList("Proceed to Stargate...", "Chevron 1 engaged.", "Chevron 2 engaged.",
                "Chevron 3 engaged.", "Chevron 4 engaged.", "Chevron 5 engaged.", "Chevron 6 engaged.",
                "Chevron 7 locked.", "Enter Stargate!", "Stargate closed", "Proceed to Stargate..."), hints);
    }

    @Test
    public void aCutsceneShowsItsPictureAndScrollingTextUntilAKeyAfterItsDelay() {
        Harness.startMission(1);
        Harness.fight("the wave", 380, () -> stargateState() == 12, 40000);
        Harness.place(560, 130);
        Harness.waitFor("the cutscene", () -> Harness.state() == 8, 5000);
        // The cutscene object can still be null when state 8 is first seen, so it is checked
        // before its text is read.
        Harness.waitFor("the text", () -> Harness.get("Game", "cutscene") != null
                && "The rings carry us away.".equals(Harness.get(Harness.get("Game", "cutscene"), "text")), 1000);
        Object cutscene = Harness.get("Game", "cutscene");
        assertTrue(Harness.get(cutscene, "frameImage") != null);
        int x = Harness.number(cutscene, "textX");
        // A press before the delay only scrolls the text left (textX falls) and keeps state 8.
        // After 700 ms more, a press returns to play (state 0).
        Harness.press(Harness.FIRE);
        Harness.waitFor("the text to scroll", () -> Harness.number(cutscene, "textX") < x, 1000);
        assertEquals(8, Harness.state());
        Harness.sleep(700);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the end of the cutscene", () -> Harness.state() == 0, 1000);
    }

    @Test
    public void aGuyWithAnimOneGivesPointsWhenMet() {
        Harness.startMission(1);
        // At (260,120) no points are given. Moving to (200,150) meets the guy and gives exactly
        // 20.
        Harness.place(260, 120);
        Harness.sleep(500);
        assertEquals(0, Harness.number(Harness.player(), "points"));
        Harness.place(200, 150);
        Harness.waitFor("the points", () -> Harness.number(Harness.player(), "points") == 20, 1000);
    }

    @Test
    public void pauseOffersContinueOptionsAndEndGame() {
        Harness.startMission(2);
        // Options leads to its own menu, Back returns to the pause menu, and Continue must bring
        // the game canvas back with movement still working.
        Harness.command("Pause");
        Harness.waitFor("the pause menu", () -> "Paused:".equals(Harness.title()), 2000);
        Harness.choose("Options");
        assertEquals("Options Menu: ", Harness.title());
        Harness.command("Back");
        Harness.waitFor("the pause menu", () -> "Paused:".equals(Harness.title()), 2000);
        Harness.choose("Continue");
        assertEquals(Harness.canvas(), Harness.current());
        int x = Harness.playerX();
        Harness.hold(Harness.RIGHT, 300);
        Harness.waitFor("play", () -> Harness.playerX() > x, 1000);
        Harness.command("Pause");
        Harness.waitFor("the pause menu", () -> "Paused:".equals(Harness.title()), 2000);
        Harness.choose("End Game");
        assertEquals(MenuTest.MENU, Harness.title());
    }

    @Test
    public void hostPauseAndResumeLeaveThePlayGoingAndTheMenuAfterTheGameShown() throws Exception {
        Harness.startMission(2);
        // Drives the MIDP host lifecycle through MicroEmulator, calling pauseApp then startApp.
        // Play must still respond afterwards.
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        access.startApp();
        Harness.sleep(300);
        int x = Harness.playerX();
        Harness.hold(Harness.RIGHT, 300);
        Harness.waitFor("a step right", () -> Harness.playerX() > x, 1000);

        Harness.command("Pause");
        Harness.waitFor("the pause menu", () -> "Paused:".equals(Harness.title()), 2000);
        Harness.choose("End Game");
        // A host pause and resume after End Game must leave the main menu showing, not the game.
        access.pauseApp();
        access.startApp();
        Harness.sleep(500);
        assertEquals(MenuTest.MENU, Harness.title());
    }

    static void die() {
        Object player = Harness.player();
        // Calls applyDamage with -50 by reflection, then waits until the result screen is drawn.
        Harness.call(player.getClass(), player, "applyDamage", new Class[] { int.class }, new Object[] { -50 });
        awaitResult();
    }

    /** The result screen is drawn once the game time passes the player's resultTime. */
    static void awaitResult() {
        Object player = Harness.player();
        // State 9 alone is not enough, because the result appears only once lastFrameTime has
        // passed the player's resultTime.
        Harness.waitFor("the result screen", () -> Harness.state() == 9 && ((Number) Harness.get(player, "resultTime")).longValue()
                < ((Number) Harness.get("Game", "lastFrameTime")).longValue(), 5000);
    }

    @Test
    public void theResultScreenLeadsOnToChooseMissionOrToTheMenu() {
        Harness.startMission(2);
        // Continue from the result screen leads to mission choice, and the chosen mission must be
        // playing on the canvas before the second death. Quit then returns to the main menu.
        die();
        Harness.command("Continue");
        Harness.waitFor("the missions", () -> "Choose Mission: ".equals(Harness.title()), 2000);
        Harness.choose("Paradise Lost");
        Harness.waitFor("play", () -> Harness.state() == 0 && Harness.current() == Harness.canvas(), 5000);
        die();
        Harness.command("Quit");
        Harness.waitFor("the main menu", () -> MenuTest.MENU.equals(Harness.title()), 2000);
    }
}
