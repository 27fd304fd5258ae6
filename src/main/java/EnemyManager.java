import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of 6 enemies, each kept in an EntityState. State 1 marks a live slot, and facing is 0
 * for left and 1 for right.
 */
final class EnemyManager {

    EntityState[] enemies = new EntityState[6];
    UnitType[] stats = new UnitType[6];
    /**
     * Sheets for types 0 to 6, two frames side by side: 0 facing left and 1 facing right.
     */
    TileSheet[] sheets = new TileSheet[7];
    byte aliveCount = 0;
    byte toSpawn = 0;
    short kills = 0;
    boolean waveActive = false;
    long nextSpawnCheck = 0L;

    public final void clear() {
        emptyPool();
        toSpawn = 0;
        kills = 0;
        waveActive = false;
        nextSpawnCheck = 0L;
    }

    /**
     * Empties the pool and loads the sheets not loaded yet. Returns false when a sheet fails to
     * load.
     */
    public final boolean init() {
        emptyPool();
        for (int i = 0; i < sheets.length; i++) {
            if (sheets[i] == null) {
                TileSheet sheet = new TileSheet();
                if (!sheet.loadFrames("/enemies/" + i + ".png", 2, 1)) {
                    return false;
                }
                sheets[i] = sheet;
            }
        }
        return true;
    }

    private void emptyPool() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].state = 0;
            }
        }
        aliveCount = 0;
    }

    /**
     * Sets the number of monsters still to come in this wave.
     */
    public final void setMonsters(int count) {
        toSpawn = (byte) count;
        waveActive = count > 0;
    }

    public final void addPoints(int points) {
        Game.player.points += points;
    }

    /**
     * One frame of play: spawns, moves and attacks, and queues every live enemy for drawing.
     */
    public final void tick() {
        MissionScript script = Game.missionScript;
        long now = Game.getGameTime();

        if (toSpawn > 0 && aliveCount < enemies.length && nextSpawnCheck < now) {
            byte type = pickType(script);
            if (type != 127) {
                UnitType unit = new UnitType(type);
                nextSpawnCheck = now + unit.thinkInterval;
                if (script.spawnOdds <= 0 || Game.randomInt(script.spawnOdds) == 0) {
                    spawn(type, unit, script);
                }
            }
        }

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].state == 1) {
                update(enemies[i], stats[i], now);
                enemies[i].body.value = enemies[i].posY;
                Game.drawQueue.insertSorted(enemies[i].body);
            }
        }

        if (waveActive && toSpawn == 0 && aliveCount == 0) {
            waveActive = false;
            // A kill-all wave resumes the mission script at the end of this frame.
            if (script.killAll == 1) {
                Game.resumeScript = true;
            }
        }
    }

    /**
     * One of the set monster types at random, or 127 when neither is set.
     */
    private byte pickType(MissionScript script) {
        byte first = script.monsterTypes[0], second = script.monsterTypes[1];
        if (first == 127) {
            return second;
        }
        if (second == 127 || Game.randomInt(2) == 0) {
            return first;
        }
        return second;
    }

    /**
     * Places the enemy at the forced spawn point, else just outside the left or right edge of the
     * view at the player's y. Nothing spawns when neither side is passable.
     */
    private void spawn(byte type, UnitType unit, MissionScript script) {
        short x = script.forceSpawnX, y = script.forceSpawnY;
        if (x == 0 && y == 0) {
            Level level = Game.level;
            short left = (short) (level.view.x - 16);
            short right = (short) (level.view.x + Game.screenWidth + 16);
            y = Game.player.y;
            x = Game.randomInt(2) == 0 ? left : right;
            if (!level.isPassable(x, y)) {
                x = x == left ? right : left;
                if (!level.isPassable(x, y)) {
                    return;
                }
            }
        }

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == null) {
                enemies[i] = new EntityState();
                enemies[i].body.slot = (byte) i;
            }
            if (enemies[i].state == 0) {
                EntityState enemy = enemies[i];
                enemy.state = 1;
                enemy.type = type;
                enemy.sprite = sheets[type];
                enemy.posX = x;
                enemy.posY = y;
                enemy.health = unit.health;
                enemy.facing = (byte) (x < Game.player.x ? 1 : 0);
                enemy.nextAttackTime = nextAttack(unit);
                stats[i] = unit;
                aliveCount++;
                toSpawn--;
                return;
            }
        }
    }

    /**
     * Walks toward the player while he is within aggroRange, facing him, and attacks when its time
     * has come.
     */
    private void update(EntityState enemy, UnitType unit, long now) {
        int dx = Game.player.x - enemy.posX;
        int dy = Game.player.y - enemy.posY;
        if (Math.abs(dx) >= unit.aggroRange || Math.abs(dy) >= unit.aggroRange) {
            return;
        }

        enemy.facing = (byte) (dx < 0 ? 0 : 1);
        int step = (int) (unit.moveSpeed * Game.frameDelta / 1000L);
        short x = (short) (enemy.posX + (dx < 0 ? -Math.min(step, -dx) : Math.min(step, dx)));
        short y = (short) (enemy.posY + (dy < 0 ? -Math.min(step, -dy) : Math.min(step, dy)));
        if (Game.level.isPassable(x, y)) {
            enemy.posX = x;
            enemy.posY = y;
        }

        if (enemy.nextAttackTime > now) {
            return;
        }
        switch (unit.attackType) {
            case 1:
                if (Game.player.isNear(enemy.posX, enemy.posY, (short) 16)) {
                    Game.player.applyDamage(-unit.attackRange);
                    break;
                }
                return;

            case 2:
                if (unit.weaponType != 4 && unit.weaponType != 5) {
                    return;
                }
                Game.effects.spawnItem(enemy.facing, (byte) 1, (byte) (unit.weaponType == 4 ? 8 : 9),
                        enemy.posX, enemy.posY, null);
                break;

            default:
                return;
        }
        enemy.nextAttackTime = nextAttack(unit);
    }

    /**
     * Attacks come at most once every maxDelay * 3 / (difficulty + 1) ms, the first one after a
     * spawn included.
     */
    private long nextAttack(UnitType unit) {
        return Game.getGameTime() + unit.maxDelay * 3 / (Game.difficulty + 1);
    }

    public final void draw(Graphics g, byte slot) {
        EntityState enemy = enemies[slot];
        Point p = Game.level.toScreenPoint(enemy.posX, enemy.posY);
        enemy.sprite.drawFrame(g, p.x, p.y, enemy.facing, 0, true);
    }

    /**
     * The offset from (x, y) to the live enemy nearest in x among those less than radius away in
     * y; x is 10000 when there is none.
     */
    public final Point findNearest(short x, short y, short radius) {
        Point nearest = new Point();
        nearest.x = 10000;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].state == 1 && Math.abs(enemies[i].posY - y) < radius) {
                int dx = enemies[i].posX - x;
                if (nearest.x == 10000 || Math.abs(dx) < Math.abs(nearest.x)) {
                    nearest.x = (short) dx;
                    nearest.y = (short) (enemies[i].posY - y);
                }
            }
        }
        return nearest;
    }

    /**
     * The slot of a live enemy within radius of the point, widened by its hit box, or -1.
     */
    public final short findHit(short x, short y, short radius) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].state == 1
                    && Math.abs(enemies[i].posX - x) < radius + stats[i].hitBoxWidth
                    && Math.abs(enemies[i].posY - y) < radius + stats[i].hitBoxHeight) {
                return (short) i;
            }
        }
        return -1;
    }

    /**
     * Takes the damage off the enemy's health. At 0 or below it dies: its points, a sound, an
     * explosion, and one time in three a health, ammo or naquadria pickup where it stood.
     */
    public final void damageEnemy(int slot, int damage) {
        EntityState enemy = enemies[slot];
        UnitType unit = stats[slot];
        enemy.health -= damage;
        Game.player.recordHit();
        if (enemy.health > 0) {
            return;
        }

        addPoints(unit.scoreValue);
        Game.playSound(unit.attackType == 1 ? 24 : 23, 0);
        Game.effects.spawnItem((byte) 1, (byte) 1, (byte) 12, enemy.posX, enemy.posY, null);
        enemy.state = 0;
        aliveCount--;
        kills++;
        if (Game.randomInt(3) == 0) {
            byte[] pickups = { 4, 11, 6 };
            Game.effects.spawnItem((byte) 1, (byte) 1, pickups[Game.randomInt(3)], enemy.posX, enemy.posY, null);
        }
    }
}
