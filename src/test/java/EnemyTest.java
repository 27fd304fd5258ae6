/*
 * Plays missions in the emulator and checks EnemyManager through its fields, read by reflection: a
 * wave's size, types and end, enemies walking to and biting the player, aim and kills, score, and
 * the pickups dead enemies leave. Harness.fixRandom replaces Game.random with one whose nextInt()
 * gives 0. The tests that call it count on the same enemy types, spawn sides and drops on every
 * run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The enemies of EnemyManager, met in missions started from the menu.
 */
public class EnemyTest {

    /**
     * Fetches the field again on each call. spawn reuses each slot's EntityState once made, so a
     * held enemy object shows the game's latest values.
     */
    static Object[] enemies() {
        return (Object[]) Harness.get(Harness.enemyManager(), "enemies");
    }

    /**
     * The live enemy (state 1) in the lowest slot, or null; slots stay null until their first
     * spawn.
     */
    static Object firstAlive() {
        for (Object enemy : enemies()) {
            if (enemy != null && Harness.number(enemy, "state") == 1) {
                return enemy;
            }
        }
        return null;
    }

    @Test
    public void aWaveComesInTheScriptsNumbersAndTypesAndItsEndResumesTheScript() {
        Harness.startMission(0);
        Set<Integer> types = new HashSet<Integer>();
        // A lambda cannot assign a local, so the highest aliveCount seen is kept in a one-element
        // array.
        int[] most = new int[1];
        // fight fires and steps toward x 40 between checks, for at most 30 seconds.
        Harness.fight("the wave", 40, () -> {
            for (Object enemy : enemies()) {
                if (enemy != null && Harness.number(enemy, "state") == 1) {
                    types.add(Harness.number(enemy, "type"));
                }
            }
            most[0] = Math.max(most[0], Harness.number(Harness.enemyManager(), "aliveCount"));
            int kills = Harness.number(Harness.enemyManager(), "kills");
            // the script waits after its activate until the wave is over
            assertTrue(MissionTest.stargateState() == -2 || Harness.number(Harness.enemyManager(), "kills") == 3);
            return kills == 3;
        }, 30000);
        // When the last of the wave dies, the next tick ends the wave and, with killAll 1, sets
        // Game.resumeScript; the stargate state is then expected to leave -2.
        Harness.waitFor("the script to go on", () -> MissionTest.stargateState() != -2, 1000);
        assertTrue(types.toString(), types.size() > 0 && new HashSet<Integer>(java.util.Arrays.asList(0, 4)).containsAll(types));
        // Though the pool has 6 slots, at most 3 may be alive at once.
        assertTrue(most[0] <= 3);
        assertEquals(0, Harness.number(Harness.enemyManager(), "toSpawn"));
    }

    @Test
    public void enemiesWalkToThePlayerAndBiteHimUntilTheGameIsOver() {
        Harness.startMission(1);
        // The biter's starting gap is taken once it spawns. update moves it up to moveSpeed *
        // frameDelta / 1000 per axis each frame, so after its first bite it must stand nearer.
        Harness.place(330, 150);
        Harness.waitFor("a biter", () -> firstAlive() != null, 5000);
        Object biter = firstAlive();
        int distance = Math.abs(Harness.number(biter, "posX") - Harness.playerX());
        int health = Harness.number(Harness.player(), "health");
        Harness.waitFor("the bite", () -> Harness.number(Harness.player(), "health") < health, 5000);
        assertTrue(Math.abs(Harness.number(biter, "posX") - Harness.playerX()) < distance);
        // The bites go on until health is 0 and Game.state becomes 9.
        Harness.waitFor("the end", () -> Harness.state() == 9, 30000);
        assertEquals(0, Harness.number(Harness.player(), "health"));
    }

    @Test
    public void shotsTurnTowardAnEnemyAndKillIt() {
        Harness.startToMenu();
        Harness.fixRandom();
        Harness.playMission(0);
        Harness.waitFor("an enemy", () -> firstAlive() != null, 5000);
        Object enemy = firstAlive();
        Harness.waitFor("the enemy in view", () -> Math.abs(Harness.number(enemy, "posX") - Harness.playerX()) < 120, 5000);
        // Holding LEFT turns the player to facing 0. One short FIRE must then turn him toward the
        // enemy, 1 when it stands to his right.
        Harness.hold(Harness.LEFT, 60);
        assertEquals(0, Harness.number(Harness.player(), "facing"));
        Harness.hold(Harness.FIRE, 40);
        assertEquals(Harness.number(enemy, "posX") > Harness.playerX() ? 1 : 0, Harness.number(Harness.player(), "facing"));
        Harness.fight("a kill", 40, () -> Harness.number(Harness.enemyManager(), "kills") > 0, 10000);
        // damageEnemy sets state 0 on death, and the held object is that slot's EntityState.
        assertEquals(0, Harness.number(enemy, "state"));
    }

    @Test
    public void killPointsAndNaquadriaAddUpToTheScore() {
        Harness.startToMenu();
        Harness.fixRandom();
        Harness.playMission(0);
        Harness.fight("the wave", 40, () -> Harness.number(Harness.enemyManager(), "kills") == 3, 30000);
        // Three kills at 1000 points each. The naquadria item spawned below, type 6 as in
        // damageEnemy's pickups, must add 3000 more.
        assertEquals(3 * 1000, Harness.number(Harness.player(), "points"));

        Object effects = Harness.get("Game", "effects");
        int x = Harness.playerX() + 40, y = Harness.number(Harness.player(), "y");
        Harness.call(effects.getClass(), effects, "spawnItem",
                new Class[] { byte.class, byte.class, byte.class, short.class, short.class, Harness.gameClass("TileSheet") },
                new Object[] { (byte) 1, (byte) 1, (byte) 6, (short) x, (short) y, null });
        Harness.place(x, y);
        Harness.waitFor("the naquadria", () -> Harness.number(Harness.player(), "points") == 6000, 2000);

        MissionTest.die();
        Harness.Frame frame = Harness.snapshot();
        assertTrue(frame.strings.toString(), frame.strings.contains("SCORE: 6000"));
    }

    @Test
    public void deadEnemiesCanLeavePickupsThatWorkWhenWalkedOver() {
        Harness.startToMenu();
        Harness.fixRandom();
        Harness.playMission(0);
        // The test counts on the fixed random making both randomInt(3) calls in damageEnemy give
        // 0, so the first kill drops pickups[0], type 4.
        Harness.fight("a kill", 40, () -> Harness.number(Harness.enemyManager(), "kills") > 0, 10000);
        Object pickup = null;
        for (Object item : (Object[]) Harness.get(Harness.get("Game", "effects"), "items")) {
            if (item != null && Harness.number(item, "state") == 3 && Harness.number(item, "type") == 4) {
                pickup = item;
            }
        }
        assertTrue("a health pickup", pickup != null);
        Harness.set(Harness.player(), "health", 30);
        Harness.place(Harness.number(pickup, "x"), Harness.number(pickup, "y"));
        Object canvas = Harness.canvas();
        Harness.waitFor("the pickup", () -> "Got Health".equals(Harness.get(canvas, "toastText")), 2000);
        assertTrue(Harness.number(Harness.player(), "health") >= 35 - 12);
    }
}
