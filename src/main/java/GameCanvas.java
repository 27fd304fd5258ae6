/*
 * Runs one level on a MIDP Canvas whose shared objects live in static Game fields. initLevel
 * creates the draw queue, mission script, enemy manager, player and effects, and initGame and
 * startStage prepare a run. startTicking then schedules a Timer task every 50 ms that only
 * refreshes the frame time and asks for a repaint, and paint does the per-frame work chosen by
 * Game.state: world update and drawing in state 0, the end screen in 9 and the cutscene in 8, or
 * only a loading screen while the loading flag is set. Key presses become player actions in states
 * 0 and 9, and timed toast and hint texts are drawn over the world.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements CommandListener {
    /**
     * Text drawn beside the player by drawMessages while toastUntil is later than
     * Game.getGameTime(); toastUntil goes back to 0 once it has expired.
     */
    String toastText = null;
    /**
     * Text drawn at the top left while hintUntil is later than the game time, reset to 0 the same
     * way.
     */
    String hintText = null;
    long toastUntil = 0L;
    long hintUntil = 0L;
    /**
     * Both are set in startTicking and cleared together by stopGame, cancelTimer and
     * stopTimerIfRunning; a null timer means no tick is scheduled.
     */
    TimerTask tickTask = null;
    Timer timer = null;
    /**
     * Game.state as it was before the last setState or stopGame; startTicking restores it only
     * when it is 0, 8 or 9.
     */
    byte savedState = 0;
    /**
     * While true, paint draws only the loading screen and updates nothing. The constructor and
     * showLoading set it, and hideLoading clears it.
     */
    boolean loading = false;
    /**
     * The bar fills loadingProgress out of loadingTotal; a total of 0 hides the bar.
     */
    public int loadingTotal = 1;
    public int loadingProgress = 0;
    /**
     * hideLoading cancels and drops this timer when it is set.
     */
    Timer animTimer = null;

    /**
     * The camera starts at the screen centre, which the loading text is also centred on; loading
     * stays true until hideLoading, so the first paints show the loading screen.
     */
    public GameCanvas() {
        Game.screenWidth = (short) getWidth();
        Game.screenHeight = (short) getHeight();
        Game.cameraX = (short) (Game.screenWidth / 2);
        Game.cameraY = (short) (Game.screenHeight / 2);
        this.loading = true;
    }

    public final void initLevel() {
        // A total of 0 draws the loading text without a progress bar.
        showLoading(0);

        // Each call replaces the previous instances, so any state held by the old ones is lost.
        Game.drawQueue = new DrawQueue();
        Game.missionScript = new MissionScript();
        Game.enemyManager = new EnemyManager();

        Game.player = new Player2();
        // The player and effects load their images here, before hideLoading ends the loading
        // screen.
        Game.player.loadSprite();

        Game.effects = new ActorManager();
        Game.effects.loadSprites();

        hideLoading();
    }

    /**
     * Drops the references set by initLevel so the objects can be collected; paint in state 0
     * reads all of them, so initLevel must run again before the canvas ticks in that state.
     */
    public final void releaseLevel() {
        Game.drawQueue = null;
        Game.missionScript = null;
        Game.enemyManager = null;
        Game.player = null;
        Game.effects = null;
        System.gc();
    }

    public final void stopGame() {
        try {
            // Held movement flags are cleared first so nothing stays pressed after a later resume.
            // Any exception in this block is ignored and skips the steps after it.
            Game.player.resetAnim();
            this.timer.cancel();
            this.timer = null;
            this.tickTask = null;
            Game.setPaused(true);
            // Remembered so startTicking can restore it.
            this.savedState = Game.state;
            Game.clearCommands(this);
        } catch (Exception exception) {
        }
    }

    public final void startTicking() {
        // Only states 0, 8 and 9 are restored; any other saved value leaves Game.state as it is.
        if (this.savedState == 0 || this.savedState == 8 || this.savedState == 9) {
            Game.state = this.savedState;
        }

        Game.setPaused(false);
        Game.setCommands(Game.state, this, this);

        // The task runs on the Timer's thread; the game update itself happens in paint, triggered
        // by repaint.
        this.tickTask = new TimerTask() {
            public final void run() {
                if (Game.paused) {
                    return;
                }

                // Outside state 9, gameOver without won stops the game and opens menu 22, the same
                // menu as the pause command. hideNotify sets gameOver, so a canvas that was hidden
                // ends up there on its first unpaused tick.
                if (Game.state != 9) {
                    if (Game.gameOver && !Game.won) {
                        stopGame();
                        Game.clearCommands(Game.canvas);
                        Game.game.buildMenu(22, 0);
                        Game.paused = false;
                        Game.gameOver = false;
                        return;
                    }

                    // Otherwise both flags are cleared on every tick outside state 9, so a value
                    // set elsewhere lasts only until the next tick reads it.
                    Game.gameOver = false;
                    Game.won = false;
                }

                try {
                    // An exception here is swallowed so the timer keeps firing.
                    Game.updateFrameTime();
                    repaint();
                } catch (Exception exception) {
                }
            }
        };

        this.timer = new Timer();
        // The first run is immediate, then one every 50 ms, about 20 repaint requests a second.
        this.timer.schedule(this.tickTask, 0L, 50L);
    }

    /**
     * Called by the platform when the canvas leaves the screen; pausing stops the tick, and
     * gameOver sends the next unpaused tick down the menu path in the tick task.
     */
    public final void hideNotify() {
        try {
            Game.paused = true;
            Game.gameOver = true;
        } catch (Exception exception) {
        }
    }

    /**
     * Only unpauses; any menu switch follows from the gameOver flag set on hide.
     */
    public final void showNotify() {
        Game.paused = false;
    }

    public final void setState(byte state) {
        // The previous state is kept for startTicking.
        this.savedState = Game.state;
        Game.state = state;
    }

    /**
     * Requires Game.player, Game.level and Game.enemyManager to be set. Returns false, with the timer
     * cancelled, when the enemy manager fails to initialise.
     */
    public final boolean initGame() {
        System.out.println("InitGame");
        Game.resumeScript = false;
        // Any toast or hint from an earlier run is hidden.
        this.toastUntil = 0L;
        this.hintUntil = 0L;
        // Each step is labelled before it runs, and the label is cleared at the end.
        Game.setLoadingStatus("Reset Player");
        Game.player.reset();
        Game.setLoadingStatus("Set Player XY");
        // The player starts at the spawn point stored in the level, and setPosition also runs
        // updatePosition.
        Game.player.setPosition(Game.level.playerX, Game.level.playerY);
        Game.setLoadingStatus("Init EnemyMgr");

        if (!Game.enemyManager.init()) {
            cancelTimer();
            return false;
        }

        Game.setLoadingStatus("Clear Commands");
        Game.clearCommands(this);
        // setState also saves the previous state, so a later startTicking can restore 0.
        setState((byte) 0);
        Game.setLoadingStatus("Set Commands");
        Game.setCommands(0, this, this);
        Game.setLoadingStatus("");
        return true;
    }

    public final void cancelTimer() {
        // Unlike stopTimerIfRunning this has no null check, so it expects the timer to be running.
        this.timer.cancel();
        this.timer = null;
        this.tickTask = null;
    }

    public final void stopTimerIfRunning() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            this.tickTask = null;
        }
    }

    /**
     * Each command is tested on its own. Select and back act only in state 9: both reset the game
     * and stop the tick, then select opens menu 20 and starts music while back opens menu 21.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == Game.pauseCommand) {
            stopGame();
            Game.clearCommands(this);
            Game.game.buildMenu(22, 0);
        }

        if (command == Game.selectCommand && Game.state == 9) {
            Game.resetGame();
            stopTimerIfRunning();
            Game.game.buildMenu(20, 0);
            Game.playMusic(0, 10, -1);
        }

        if (command == Game.backCommand && Game.state == 9) {
            Game.resetGame();
            stopTimerIfRunning();
            Game.game.buildMenu(21, 0);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (Game.state == 0 || Game.state == 9) {
            // The star key toggles sound in states 0 and 9, and music stops when sound is
            // switched off.
            if (keyCode == KEY_STAR) {
                Game.soundEnabled = !Game.soundEnabled;
                if (!Game.soundEnabled) {
                    Game.stopMusic();
                }
            }

            // The MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE are passed on unchanged
            // as action codes. Digit keys 2, 4, 5, 6 and 8 press the same actions, as keyReleased
            // releases them, where the handset gives them no game action.
            int action = getGameAction(keyCode);
            if (action == 0) {
                switch (keyCode) {
                    case KEY_NUM2:
                        action = UP;
                        break;
                    case KEY_NUM4:
                        action = LEFT;
                        break;
                    case KEY_NUM5:
                        action = FIRE;
                        break;
                    case KEY_NUM6:
                        action = RIGHT;
                        break;
                    case KEY_NUM8:
                        action = DOWN;
                }
            }
            switch (action) {
                case UP:
                    Game.player.pressAction(UP);
                    break;
                case LEFT:
                    Game.player.pressAction(LEFT);
                    break;
                case RIGHT:
                    Game.player.pressAction(RIGHT);
                    break;
                case DOWN:
                    Game.player.pressAction(DOWN);
                    break;
                case FIRE:
                    Game.player.pressAction(FIRE);
                    break;
            }
            return;
        }

        // In state 8 the raw key code, not a game action, goes to the cutscene.
        if (Game.state == 8) {
            Game.cutscene.checkDeadline(keyCode);
        }
    }

    /**
     * Only state 0 releases actions. The game action and the digit key are both checked, so a
     * digit that also has a game action releases the same action twice, which only clears the same
     * flag again.
     */
    protected final void keyReleased(int keyCode) {
        if (Game.state == 0) {
            switch (getGameAction(keyCode)) {
                case UP:
                    Game.player.releaseAction(UP);
                    break;
                case LEFT:
                    Game.player.releaseAction(LEFT);
                    break;
                case RIGHT:
                    Game.player.releaseAction(RIGHT);
                    break;
                case DOWN:
                    Game.player.releaseAction(DOWN);
                    break;
                case FIRE:
                    Game.player.releaseAction(FIRE);
                    break;
            }

            switch (keyCode) {
                case KEY_NUM2:
                    Game.player.releaseAction(UP);
                    break;
                case KEY_NUM4:
                    Game.player.releaseAction(LEFT);
                    break;
                case KEY_NUM5:
                    Game.player.releaseAction(FIRE);
                    break;
                case KEY_NUM6:
                    Game.player.releaseAction(RIGHT);
                    break;
                case KEY_NUM8:
                    Game.player.releaseAction(DOWN);
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (this.loading) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            // The guard avoids division by zero. Example: progress 1 of 4 gives 25, and on a
            // 176-pixel screen the bar is 174 * 25 / 100 = 43 pixels wide.
            if (this.loadingTotal > 0) {
                graphics.setColor(200, 0, 0);
                long progress = this.loadingProgress * 100 / this.loadingTotal;
                graphics.fillRect(1, Game.screenHeight - 8, (int) ((Game.screenWidth - 2) * progress / 100L), 6);
                graphics.setColor(255, 0, 0);
                graphics.drawRect(1, Game.screenHeight - 8, Game.screenWidth - 2, 6);
            }
            graphics.setColor(255, 0, 0);
            // Anchor 17 is HCENTER | TOP, so the text is centred on the camera point.
            graphics.drawString("Loading...", Game.cameraX, Game.cameraY, 17);
            return;
        }

        if (Game.state == 0) {
            // The queue is emptied first because the updates below, at least the player's
            // updatePosition, insert into it before drawAll runs; the level goes beneath the
            // queue, and the HUD and messages on top.
            Game.drawQueue.clear();
            Game.missionScript.update();
            Game.enemyManager.tick();
            Game.effects.updateItems();
            Game.player.updatePosition();
            Game.level.render(graphics);
            Game.drawQueue.drawAll(graphics);
            Game.player.drawHud(graphics);
            drawMessages(graphics);
            // resumeScript is a one-shot flag: the mission script runs on the first frame after it
            // is set, and a false result resets the game and leaves the canvas.
            if (Game.resumeScript) {
                Game.resumeScript = false;
                if (!Game.missionScript.runScript()) {
                    Game.resetGame();
                    stopTimerIfRunning();
                    Game.game.buildMenu(2, 0);
                }
            }
        } else if (Game.state == 9) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

            // Until resultTime passes, the player sprite is animated on black. After that the
            // result screen is drawn, and this branch returns before any update.
            if (Game.player.resultTime < Game.getGameTime()) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(255, 255, 255);
                if (Game.player.health > 0) {
                    // Anchor 65 is HCENTER | BASELINE.
                    graphics.drawString("Mission " + (Game.levelNumber + 1), Game.cameraX, 40, 65);
                    String resultText = "COMPLETED";
                    if (Game.player.failed == 1) {
                        resultText = "Failed!!!";
                    }
                    graphics.drawString(resultText, Game.cameraX, 58, 65);
                } else {
                    // The dead player's sprite is kept at y 170 at most before drawing.
                    if (Game.player.y > 170) {
                        Game.player.setPosition(Game.player.x, (short) 170);
                    }
                    Game.player.draw(graphics);
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    graphics.drawString("GAME OVER", Game.cameraX, 30, 65);
                }
                graphics.drawString("SCORE: " + Game.player.points, Game.cameraX, Game.screenHeight - 20, 17);
                return;
            }

            // Before resultTime the player keeps animating on black, which plays the death frames
            // started in applyDamage.
            Game.player.updatePosition();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            Game.player.draw(graphics);
        } else if (Game.state == 8) {
            // The pause command is removed once on entering state 8; nulling it keeps this block
            // from running again.
            if (Game.pauseCommand != null) {
                removeCommand(Game.pauseCommand);
                Game.pauseCommand = null;
                Game.commandsAdded = false;
            }

            Game.cutscene.update();
            // cutscene.update may change Game.state, so the cutscene is drawn only if the state is
            // still 8.
            if (Game.state == 8) {
                Game.cutscene.render(graphics);
            }
        }
    }

    public final void showLoading(int total) {
        this.loading = true;
        this.loadingTotal = total;
        this.loadingProgress = 0;
        // serviceRepaints makes the loading screen paint before the work that follows, and the
        // short sleep gives the display time to show it.
        repaint();
        serviceRepaints();

        try {
            Thread.sleep(50L);
        } catch (Exception exception) {
        }
    }

    public final void hideLoading() {
        if (this.animTimer != null) {
            this.animTimer.cancel();
            this.animTimer = null;
        }
        this.loading = false;
    }

    public final void drawMessages(Graphics graphics) {
        short screenX;
        short screenY;

        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(255, 255, 255);

        // The toast is placed 20 left of and 50 above the player's world position, converted to
        // screen space, then pushed inside the screen horizontally. Example: screen 176 wide, text
        // 60 wide, x 150 becomes 116.
        if (this.toastUntil > Game.getGameTime()) {
            screenX = (short) (Game.player.x - 20);
            screenY = (short) (Game.player.y - 50);
            int textWidth = graphics.getFont().stringWidth(this.toastText);
            Point point = Game.level.toScreenPoint(screenX, screenY);
            if (point.x < 0) {
                point.x = 0;
            }
            if (point.x + textWidth > Game.screenWidth) {
                point.x = (short) (Game.screenWidth - textWidth);
            }
            graphics.drawString(this.toastText, point.x, point.y, 0);
        } else {
            this.toastUntil = 0L;
        }

        if (this.hintUntil > Game.getGameTime()) {
            // The hint sits just under the health bar, which Player2.drawHud draws from y 3 to 9;
            // anchor 0 counts as TOP | LEFT.
            graphics.drawString(this.hintText, 1, 18, 0);
        } else {
            this.hintUntil = 0L;
        }
    }

    /**
     * Returns the mission script's result; the loading screen covers startMission and is hidden
     * even when it fails.
     */
    public final boolean startStage(byte stage) {
        showLoading(0);
        Game.updateFrameTime();
        Game.player.resetStats();
        boolean started = Game.missionScript.startMission(stage);
        hideLoading();
        return started;
    }

    public final void showToast(String text, int durationMs) {
        this.toastText = text;
        // 0 selects the default of 2000; any other value is added as is, so 500 at game time 10000
        // shows the toast until 10500.
        if (durationMs == 0) {
            this.toastUntil = Game.getGameTime() + 2000L;
        } else {
            this.toastUntil = Game.getGameTime() + durationMs;
        }
    }

    public final void showHint(String text, int durationMs) {
        this.hintText = text;
        // Same rule as showToast: 0 means 2000.
        if (durationMs == 0) {
            this.hintUntil = Game.getGameTime() + 2000L;
        } else {
            this.hintUntil = Game.getGameTime() + durationMs;
        }
    }
}
