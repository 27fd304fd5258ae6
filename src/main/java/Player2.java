/*
 * Holds the player character: position, held-direction flags, facing, ammo, health, score counters
 * and sprite animation. GameCanvas feeds key presses and releases to pressAction and
 * releaseAction, which set those flags and the facing; updatePosition then moves by the held flags
 * each frame, undoes moves onto impassable spots, lets the level follow the player and queues the
 * body node by y. draw picks a frame range from animState and facing and steps frames on game-time
 * deadlines. shoot aims at nearby enemies through the enemy manager and spawns shots in the
 * effects manager, and fatal damage in applyDamage moves the canvas to state 9.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Player2 {
    /**
     * Added to the game time to set nextShotTime after each shot; 0 leaves no cooldown.
     */
    public short fireDelay = 0;
    /**
     * reloadAmmo adds reloadAmount and caps the result at maxAmmo.
     */
    public short ammo = 100;
    public short maxAmmo = 250;
    public short reloadAmount = 100;
    /**
     * Passed to effects.spawnItem with every shot.
     */
    public byte shotType = 7;
    short x;
    short y;
    public int health;
    /**
     * pressAction acts only when this is 0; at 2, draw and applyDamage do nothing.
     */
    public byte state = 0;
    /**
     * Inserted into the draw queue by each updatePosition with its value set to y, so the queue
     * orders it by y.
     */
    Node body = new Node();
    public TileSheet animation = null;
    public short score = 0;
    /**
     * Indices: 0 up, 1 down, 2 left, 3 right, 4 fire.
     */
    public boolean[] moveKeys = new boolean[5];
    /**
     * 0 left, 1 right, 2 up, 3 down. lastFacing keeps the last 0 or 1 set by a left or right
     * press, and stands in where up or down has no frames or shot of its own.
     */
    public byte facing = 1;
    public byte lastFacing = 1;
    /**
     * 0 with no direction held, 1 while moving, 3 after startDying; draw picks the frame range
     * from it.
     */
    public byte animState = 0;
    public byte failed = 0;
    public boolean firing = false;
    private short animDelay = 150;
    /**
     * Game time after which the end screen shows the result and a press leaves it.
     */
    long resultTime = 0L;
    long nextShotTime = 0L;
    /**
     * Game time when a pending reload completes; 0 means none is pending.
     */
    long reloadUntil = 0L;
    /**
     * The frame advances only once the game time passes this; forceFrameUpdate sets 1 so the next
     * check passes.
     */
    long frameUntil = 0L;
    /**
     * points is shown on the end screen; attempts counts shots fired, while hits and misses are
     * counted by recordHit and recordMiss.
     */
    int points = 0;
    int attempts = 0;
    int hits = 0;
    int misses = 0;
    /**
     * The current sprite frame and the range that draw or startDying chooses for it.
     */
    int frame = 0;
    int frameStart = 0;
    int frameCount = 0;
    /**
     * The health set by resetStats, and the width of the health bar's outline in drawHud.
     */
    private static int maxHealth = 50;

    public Player2() {
        this.body.kind = 0;
    }

    public final void loadSprite() {
        this.animation = new TileSheet();
        this.animation.loadFrames("/chars/jack.png", 22, 1);
    }

    /**
     * Per-mission values only; position, facing and fire cooldown are cleared by reset instead.
     */
    public final void resetStats() {
        this.ammo = 100;
        this.reloadAmount = 100;
        this.animDelay = 150;
        this.reloadUntil = 0L;
        this.points = 0;
        this.attempts = 0;
        this.hits = 0;
        this.misses = 0;
        this.health = maxHealth;
        this.failed = 0;
        this.score = 0;
    }

    public final void resetAnim() {
        // Clears all five input flags, then forces the next frame advance and returns to animState
        // 0.
        for (int i = 0; i < this.moveKeys.length; i++) {
            this.moveKeys[i] = false;
        }
        forceFrameUpdate();
        this.animState = 0;
    }

    public final void startReload() {
        // A pending reload is not restarted, so the toast and the 2000 delay run once per reload;
        // updatePosition completes it.
        if (this.reloadUntil != 0L) {
            return;
        }
        ((GameCanvas) Game.canvas).showToast("Reloading...", 2000);
        this.reloadUntil = Game.getGameTime() + 2000L;
    }

    public final void shoot() {
        // nextShotTime is the fire cooldown, set to now plus fireDelay; with fireDelay 0 nothing is
        // blocked.
        if (this.nextShotTime > Game.getGameTime()) {
            return;
        }
        // With no ammo a reload starts instead, and no attempt is counted.
        if (this.ammo < 1) {
            startReload();
            return;
        }
        if (Game.level == null) {
            return;
        }

        // Cooldown, attempt and ammo are spent before aiming, including when a diagonal shot
        // returns early below.
        this.nextShotTime = Game.getGameTime() + this.fireDelay;
        this.attempts++;
        this.ammo--;
        byte oldFacing = this.facing;
        // findNearest yields an offset from the player, with x 10000 read as no enemy. An enemy
        // within 16 that is in view with margin 30 only turns the player toward it, and the shot
        // then goes straight; an offset x of 0 counts as left.
        Point target = Game.enemyManager.findNearest(this.x, this.y, (short) 16);
        if (target.x != 10000 && Game.level.isInView((short) (this.x + target.x), this.y, (byte) 30)) {
            if (target.x > 0) {
                this.facing = 1;
            } else {
                this.facing = 0;
            }
        } else {
            // Otherwise an enemy within 80 and in view gets a diagonal shot chosen by the signs of
            // its offset: x positive with y negative is 4, x positive otherwise 5, x not positive
            // with y negative 6, otherwise 7. Example: offset (40, -10) gives facing 1 and type 4.
            // These paths return without the frame refresh at the end.
            target = Game.enemyManager.findNearest(this.x, this.y, (short) 80);
            if (target.x != 10000 && Game.level.isInView((short) (this.x + target.x), this.y, (byte) 0)) {
                if (target.x > 0) {
                    this.facing = 1;
                    if (target.y < 0) {
                        Game.effects.spawnItem((byte) 4, (byte) 0, this.shotType, this.x, this.y, null);
                        return;
                    }
                    Game.effects.spawnItem((byte) 5, (byte) 0, this.shotType, this.x, this.y, null);
                    return;
                }
                this.facing = 0;
                if (target.y < 0) {
                    Game.effects.spawnItem((byte) 6, (byte) 0, this.shotType, this.x, this.y, null);
                    return;
                }
                Game.effects.spawnItem((byte) 7, (byte) 0, this.shotType, this.x, this.y, null);
                return;
            }
        }
        // Up or down facing is swapped for the last horizontal one, so a straight shot is spawned
        // with direction 0 or 1.
        if (this.facing == 2 || this.facing == 3) {
            this.facing = this.lastFacing;
        }
        Game.effects.spawnItem(this.facing, (byte) 0, this.shotType, this.x, this.y, null);
        // Refreshes the sprite at once when aiming turned the player.
        if (oldFacing != this.facing) {
            forceFrameUpdate();
        }
    }

    /**
     * Steps once per animDelay through the range and stops on its last frame without wrapping.
     * Example: start 9, count 4 shows 9, 10, 11, 12 and holds 12.
     */
    public final void advanceFrame() {
        if (this.frameUntil < Game.getGameTime()) {
            if (this.frame + 1 == this.frameStart + this.frameCount) {
                return;
            }
            this.frame = (this.frame + 1 - this.frameStart) % this.frameCount + this.frameStart;
            this.frameUntil = Game.getGameTime() + this.animDelay;
        }
    }

    /**
     * Wrapping step. Example: start 0, count 4 goes from 3 to 0. Math.abs keeps the result in
     * range after the range changes: frame 18 with start 20, count 2 gives abs(-1 % 2) + 20 = 21.
     */
    public final void advanceFrameAbs() {
        if (this.frameUntil < Game.getGameTime()) {
            this.frame = Math.abs((this.frame + 1 - this.frameStart) % this.frameCount) + this.frameStart;
            this.frameUntil = Game.getGameTime() + this.animDelay;
        }
    }

    public final void updatePosition() {
        // A reload whose deadline has passed completes here.
        if (this.reloadUntil != 0L && this.reloadUntil < Game.getGameTime()) {
            reloadAmmo();
            this.reloadUntil = 0L;
        }

        short oldX = this.x;
        short oldY = this.y;

        // Each held direction moves frameDelta / 15 on its axis, rounded down: a delta of 60 moves
        // 4, and a delta under 15 moves nothing. Opposite keys cancel out.
        if (this.moveKeys[0]) {
            this.y -= Game.frameDelta / 15;
        }
        if (this.moveKeys[1]) {
            this.y += Game.frameDelta / 15;
        }
        if (this.moveKeys[2]) {
            this.x -= Game.frameDelta / 15;
        }
        if (this.moveKeys[3]) {
            this.x += Game.frameDelta / 15;
        }

        // In level index 0, past x 664, the player is snapped to y 118 unless y is already between
        // 115 and 122.
        if (Game.level.levelIndex == 0 && this.x > 664 && (this.y <= 114 || this.y >= 123)) {
            this.y = 118;
        }

        // The whole move, on both axes, is undone when the new spot is not passable, so moving
        // diagonally into a wall stops both axes.
        if (!Game.level.isPassable(this.x, this.y)) {
            this.x = oldX;
            this.y = oldY;
        }

        // The level follows a point 32 above the player's y.
        Game.level.followTarget(this.x, (short) (this.y - 32), (short) 0);
        this.body.value = this.y;
        Game.drawQueue.insertSorted(this.body);
    }

    public final void forceFrameUpdate() {
        // 1 lies below any positive game time, so the next advance check passes.
        this.frameUntil = 1L;
    }

    public final void draw(Graphics graphics) {
        if (this.state == 2) {
            return;
        }

        // Any held direction switches to the moving animation; the return to 0 happens in
        // resolveDirection.
        if (this.moveKeys[0] || this.moveKeys[1] || this.moveKeys[2] || this.moveKeys[3]) {
            if (this.animState != 1) {
                forceFrameUpdate();
                this.animState = 1;
            }
        }

        // animState 0 uses frames 18 to 19 facing right and 20 to 21 facing left at 400 per frame;
        // 1 uses 0 to 3 right and 4 to 7 left at 150. Up and down take the range of lastFacing,
        // and animState 3 keeps the range set by startDying.
        switch (this.animState) {
            case 0:
                this.animDelay = 400;
                switch (this.facing) {
                    case 0:
                        this.frameCount = 2;
                        this.frameStart = 20;
                        break;
                    case 1:
                        this.frameCount = 2;
                        this.frameStart = 18;
                        break;
                    case 2:
                    case 3:
                        if (this.lastFacing == 0) {
                            this.frameCount = 2;
                            this.frameStart = 20;
                        } else {
                            this.frameCount = 2;
                            this.frameStart = 18;
                        }
                        break;
                }
                break;
            case 1:
                this.animDelay = 150;
                switch (this.facing) {
                    case 0:
                        this.frameCount = 4;
                        this.frameStart = 4;
                        break;
                    case 1:
                        this.frameCount = 4;
                        this.frameStart = 0;
                        break;
                    case 2:
                    case 3:
                        if (this.lastFacing == 0) {
                            this.frameCount = 4;
                            this.frameStart = 4;
                        } else {
                            this.frameCount = 4;
                            this.frameStart = 0;
                        }
                        break;
                }
                break;
        }

        // The dying animation stops on its last frame; every other state loops.
        switch (this.animState) {
            case 3:
                advanceFrame();
                break;
            default:
                advanceFrameAbs();
                break;
        }

        Point screen = Game.level.toScreenPoint(this.x, this.y);
        this.animation.drawFrame(graphics, screen.x, screen.y, this.frame, 0, true);
    }

    public final void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        graphics.setColor(200, 0, 0);
        // The bar is health pixels wide, so maxHealth fills the outline.
        graphics.fillRect(3, 3, this.health, 6);
        graphics.setColor(255, 0, 0);
        graphics.drawRect(3, 3, maxHealth, 6);

        // Ammo is drawn black on level index 4 and white elsewhere, 26 pixels from the right edge
        // with anchor 20, TOP | LEFT.
        if (Game.level.levelIndex == 4) {
            graphics.setColor(0, 0, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }

        graphics.drawString(String.valueOf(this.ammo), Game.screenWidth - 26, 2, 20);
    }

    public final void setFailed(int value) {
        this.failed = (byte) value;
    }

    /**
     * delta is negative for damage and positive for healing. Calls on a player in state 2 or
     * already at 0 health are ignored, so the death path runs only once.
     */
    public final void applyDamage(int delta) {
        if (this.state == 2) {
            return;
        }
        if (this.health <= 0) {
            return;
        }

        this.health += delta;
        if (delta < 0) {
            // Health below 1 is clamped to 0, e.g. 5 - 8 = -3 becomes 0. Death then clears the
            // inputs, starts the dying frames, plays a sound and moves the canvas to state 9 with
            // that state's commands.
            if (this.health < 1) {
                this.health = 0;

                resetAnim();
                startDying();

                Game.playSound(22, 0);

                GameCanvas canvas = (GameCanvas) Game.canvas;
                Game.clearCommands(canvas);
                Game.setCommands(9, canvas, canvas);
                canvas.setState((byte) 9);
                // The end screen waits 2600 before showing the result, and the first death frame
                // change comes 500 after the hit, then one every 500.
                this.resultTime = Game.getGameTime() + 2600L;
                this.animDelay = 500;
                this.frameUntil = Game.getGameTime() + 500L;
            } else {
                // Non-fatal damage shows one of three toasts for the default 2000.
                switch (Game.randomInt(3)) {
                    case 0:
                        ((GameCanvas) Game.canvas).showToast("Ouch!", 0);
                        break;
                    case 1:
                        ((GameCanvas) Game.canvas).showToast("Ahhh!", 0);
                        break;
                    case 2:
                        ((GameCanvas) Game.canvas).showToast("Urgh!", 0);
                        break;
                }
            }

            return;
        } else if (this.health > maxHealth) {
            this.health = maxHealth;
        }
    }

    public final void recordHit() {
        this.hits++;
    }

    public final void recordMiss() {
        this.misses++;
    }

    public final void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
        updatePosition();
    }

    public final void setX(short x) {
        this.x = x;
    }

    /**
     * x is compared in screen coordinates and y in world coordinates; both differences must be
     * strictly under radius, so the area is a square.
     */
    final boolean isNear(short targetX, short targetY, short radius) {
        short screenDeltaX = (short) Math.abs(Game.level.toScreenX(targetX) - Game.level.toScreenX(this.x));
        short worldDeltaY = (short) Math.abs(targetY - this.y);
        if (screenDeltaX < radius && worldDeltaY < radius) {
            return true;
        }
        return false;
    }

    /**
     * Facing left or down uses frames 14 to 17, any other facing 9 to 12, starting on the first of
     * them.
     */
    final void startDying() {
        this.animState = 3;
        this.frameCount = 4;
        switch (this.facing) {
            case 0:
            case 3:
                this.frameStart = 14;
                break;
            case 1:
            case 2:
                this.frameStart = 9;
                break;
            default:
                this.frameStart = 9;
                break;
        }
        this.frame = this.frameStart;
        // When called from applyDamage, the frameUntil set there afterwards replaces this forced
        // update.
        forceFrameUpdate();
    }

    public final void reloadAmmo() {
        // Example: 180 + 100 exceeds 250, so ammo becomes 250.
        if (this.ammo + this.reloadAmount > this.maxAmmo) {
            this.ammo = this.maxAmmo;
        } else {
            this.ammo += this.reloadAmount;
        }
    }

    public final void reset() {
        // Clears facing, fire cooldown and player state, then the input flags; ammo, health and
        // counters are left to resetStats.
        this.animState = 0;
        this.firing = false;
        this.facing = 1;
        this.lastFacing = 1;
        this.nextShotTime = 0L;
        this.state = 0;
        resetAnim();
    }

    public final void pressAction(int action) {
        if (this.state != 0) {
            return;
        }

        // On the end screen, any action after resultTime resets the game and leaves the canvas;
        // earlier presses do nothing.
        if (Game.state == 9) {
            if (this.resultTime < Game.getGameTime()) {
                Game.resetGame();
                ((GameCanvas) Game.canvas).stopTimerIfRunning();
                Game.game.buildMenu(20, Game.levelNumber);
                Game.playMusic(0, 10, -1);
            }
            return;
        }

        // Up and down set facing without touching lastFacing, so the last horizontal facing
        // survives; FIRE shoots once per call.
        switch (action) {
            case Canvas.UP:
                this.moveKeys[0] = true;
                this.facing = 2;
                break;
            case Canvas.LEFT:
                this.moveKeys[2] = true;
                this.facing = 0;
                this.lastFacing = this.facing;
                break;
            case Canvas.RIGHT:
                this.moveKeys[3] = true;
                this.facing = 1;
                this.lastFacing = this.facing;
                break;
            case Canvas.DOWN:
                this.moveKeys[1] = true;
                this.facing = 3;
                break;
            case Canvas.FIRE:
                this.moveKeys[4] = true;
                shoot();
                break;
        }
    }

    public final void releaseAction(int action) {
        // Each direction release clears its flag and resolves the facing from the keys still held;
        // releasing FIRE only clears its flag.
        switch (action) {
            case Canvas.UP:
                this.moveKeys[0] = false;
                resolveDirection();
                break;
            case Canvas.LEFT:
                this.moveKeys[2] = false;
                resolveDirection();
                break;
            case Canvas.RIGHT:
                this.moveKeys[3] = false;
                resolveDirection();
                break;
            case Canvas.DOWN:
                this.moveKeys[1] = false;
                resolveDirection();
                break;
            case Canvas.FIRE:
                this.moveKeys[4] = false;
                break;
        }
    }

    /**
     * Priority is up, down, left, right, and facing set here leaves lastFacing unchanged. With no
     * direction held the animation drops to 0 once, with a forced frame update.
     */
    public final void resolveDirection() {
        if (this.moveKeys[0]) {
            this.facing = 2;
        } else if (this.moveKeys[1]) {
            this.facing = 3;
        } else if (this.moveKeys[2]) {
            this.facing = 0;
        } else if (this.moveKeys[3]) {
            this.facing = 1;
        } else if (this.animState != 0) {
            forceFrameUpdate();
            this.animState = 0;
        }
    }
}
