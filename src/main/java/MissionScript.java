/*
 * Reads a mission script of '|'-separated commands from /mission_<levelId>.txt and executes it
 * line by line, setting up the level, player, cutscene, enemies and x-position triggers, then
 * drives a timed stargate sequence during play. startMission calls loadScript, which fills
 * scriptLines, and then runScript, which feeds each line through splitCommand into executeCommand
 * until a command blocks, activate hands control back, or the script ends and play starts. Each
 * frame, update advances updateStargate on the times held in nextTime and cooldownUntil and checks
 * the trigger actions. State is shared through Game's static fields, and Game.resumeScript is set
 * once the player has gone through the gate.
 */
import java.io.InputStream;

final class MissionScript {

    // Script + state
    private int stargateState = -2;     // -2=off, -1/0-8=dialing sequence, 9=waiting at open gate, 10-11=simple gate, 12=gate spin
    /**
     * Game time at which updateGateSpin sets Game.resumeScript; 0 means no delay is pending, which
     * onGateEntered checks before starting one.
     */
    private long cooldownUntil = 0L;
    /**
     * Game time of the next due stargate step; updateStargate does nothing until the clock passes
     * it.
     */
    private long nextTime = 0L;
    /**
     * Two entries set by the monster command and filled with 127 by reset; an index other than 0
     * or 1 throws ArrayIndexOutOfBoundsException.
     */
    public byte[] monsterTypes = new byte[2];
    /**
     * Set by the monsters command and handed to the enemy manager; reset puts it back to 8.
     */
    byte monstersToKill = 0;
    /**
     * Lines built by loadScript, with room for 200 entries including the empty one written after
     * the last line.
     */
    private String[] scriptLines = null;
    /**
     * Four slots allocated by the first addAction and reused after resetActions rather than
     * reallocated.
     */
    private Settings[] actions = null;         // preloaded trigger actions
    
    /**
     * Index of the next line to run; splitCommand advances it, so a command is consumed even when
     * it blocks or fails.
     */
    private int lineIndex = 0;
    /**
     * Number of runnable lines; loadScript sets it to the count of newline-terminated lines.
     */
    private int lineCount = 0;
    /**
     * Filled slots in actions; processActions only looks at slots below it.
     */
    private byte actionCount = 0;
    /**
     * Game time after which update next checks the trigger actions, keeping the check to once per
     * 300 ms.
     */
    private long nextProcessTime = 0L;
    
    // Mission flags
    boolean activated = false;
    /**
     * Set from the set_spawn_odds and set_kill_all commands; reset returns them to -2 and 0.
     */
    byte spawnOdds = 0;
    byte killAll = 0;
    
    // Gate entity IDs (for stargate checkSpin)
    byte gateMode = 0;          // 1 = rings spinning
    /**
     * Item indexes returned by spawnItem for the front and back rings, used by updateGateSpin to
     * reach Game.effects.items.
     */
    int gateFrontId = 0;
    int gateBackId = 0;
    
    /**
     * Coordinates from force_spawn_xy, cleared to 0 by reset.
     */
    short forceSpawnX = 0;
    short forceSpawnY = 0;
    
    /**
     * Sheets kept alive for spawned items: slots 0 to 2 hold the gate front, back and base, slots
     * 3 and 4 the characters from set_guy and set_guy2.
     */
    private TileSheet[] spriteImages = new TileSheet[5];
    
    /**
     * Resets all four slots through Settings.reset whether or not they were used, and empties the
     * list so the next addAction writes slot 0 again; the Settings objects are kept for reuse.
     */
    public final void resetActions() {
        if (actions != null) {
            for (int i = 0; i < 4; i++) {
                if (actions[i] != null) {
                    actions[i].reset();
                }
            }
        }
        actionCount = 0;
    }
    
    /**
     * processActions fires the action once Game.player.x reaches triggerX. For example
     * "trigger|say|120|Hi" fires once x is at least 120.
     */
    public final void addAction(byte actionType, int triggerX, String text) {
        // Slots are allocated lazily and reused; with four of them, a fifth action before
        // resetActions throws ArrayIndexOutOfBoundsException.
        if (actions == null) {
            actions = new Settings[4];
        }
        if (actions[actionCount] == null) {
            actions[actionCount] = new Settings();
        }
        actions[actionCount].kind = actionType;
        actions[actionCount].triggerX = triggerX;
        actions[actionCount].text = text;
        // Stays enabled until runAction fires it once.
        actions[actionCount].enabled = true;
        actionCount++;
    }
    
    /**
     * Restores mission defaults after Game.resetGame; it also runs resetActions, and runScript
     * calls it again when the script ends just before play starts.
     */
    public final void reset() {
        Game.resetGame();
        resetActions();
        stargateState = -2;
        nextTime = 0;
        monstersToKill = 8;
        spawnOdds = -2;
        killAll = 0;
        cooldownUntil = 0;
        forceSpawnX = 0;
        forceSpawnY = 0;
        
        if (monsterTypes != null) {
            for (int m = 0; m < 2; m++) {
                monsterTypes[m] = 127;
            }
        }
    }
    
    /**
     * Runs lines from lineIndex onward; returns false when a command blocks and true when activate
     * hands control back or the script has finished and play has started.
     */
    final boolean runScript() {
        while (lineIndex < lineCount) {
            // An empty line ends the run as if the script were over: the == check matches the ""
            // literal loadScript stores for lines with no characters, so commands after a blank
            // line are not reached.
            if (scriptLines[lineIndex] == null || scriptLines[lineIndex] == "") {
                break;
            }
            
            // A NumberFormatException or an array index error from a malformed line propagates out
            // of this loop.
            switch (executeCommand()) {
                case 0:
                    // 0 = normal
                    break;
                case 1:
                    // 1 = blocked, return false
                    return false;
                case 2:
                    // 2 = return true
                    return true;
            }
        }
        
        // Finished script - level load complete, start game
        GameCanvas g = ((GameCanvas) Game.canvas);
        // Reached once every line has run: command set 9 and canvas state 9, player state 0 and
        // music 0 start play.
        Game.clearCommands(g);
        reset();
        Game.setCommands(9, g, g);
        g.setState((byte) 9);
        Game.player.state = 0;
        Game.playMusic(0, 20, -1);
        return true;
    }
    
    /**
     * Clears the resume flag and the setup_screen|return flag before reading the new script, so
     * neither carries over from the previous mission.
     */
    final boolean startMission(byte levelId) {
        Game.resumeScript = false;
        activated = false;
        loadScript(levelId);
        return runScript();
    }
    
    /**
     * Drops the old level and asks for a collection before building the new one, so two levels are
     * not held at once; on any exception the half-built level is unloaded and Game.level left
     * null.
     */
    final boolean loadLevel(byte levelId) {
        if (Game.level != null) {
            Game.level.unload();
            Game.level = null;
            System.gc();
        }
        
        Game.level = new Level();
        try {
            Game.level.loadLevel(levelId);
            return true;
        } catch (Exception e) {
            Game.level.unload();
            Game.level = null;
            System.gc();
            return false;
        }
    }
    
    /**
     * Runs the line at lineIndex and returns 0 to go on, 1 when the script must stop (blocked or
     * failed) and 2 when activate hands control back to the caller.
     */
    public final int executeCommand() {
        // splitCommand advances lineIndex, so every branch below runs with the line already
        // consumed.
        String[] cmd = splitCommand();
        
        // load <level_id> - load a level
        if (cmd[0].compareTo("load") == 0) {
            ((GameCanvas) Game.canvas).showLoading(0);
            ((GameCanvas) Game.canvas).setState((byte) 0);
            // Mission state and triggers are cleared before the level is swapped.
            reset();
            resetActions();
            boolean loaded = loadLevel((byte) Integer.parseInt(cmd[1]));
            
            if (!loaded) {
                ((GameCanvas) Game.canvas).hideLoading();
                Game.showError("Failed to load Level");
                Game.setLoadingStatus("Failed Level Load");
                return 1;
            }
            // Level.loadLevel shows its own errors, and showError drops the canvas.
            if (Game.canvas == null) {
                return 1;
            }
            ((GameCanvas) Game.canvas).hideLoading();
            Game.setLoadingStatus("Finished Level Load");
        }
        // === Stargate activation ===
        else if (cmd[0].compareTo("activate_sg") == 0) {
            // Full dialing sequence with chevrons
            Game.setLoadingStatus("Activating SG");
            // -1 starts the full dialing timeline on updateStargate's next due call.
            stargateState = -1;
        }
        else if (cmd[0].compareTo("set_status") == 0) {
            int status = Integer.parseInt(cmd[1]);
            Game.player.setFailed(status);
        }
        else if (cmd[0].compareTo("activate_sg_simple") == 0) {
            Game.setLoadingStatus("Activating SG Simple");
            // 10 shows the open gate at once and then waits in state 11 for onGateEntered.
            stargateState = 10;
        }
        else if (cmd[0].compareTo("activate_sg_off") == 0) {
            Game.setLoadingStatus("Activating SG OFF");
            stargateState = -2;
            // Stops the sequence and sets the gate tile back to animation 1, the same value
            // updateStargate uses for the closed gate.
            Game.level.setTileAnim((short) Game.level.gateTile, (byte) 1);
        }
        else if (cmd[0].compareTo("activate_sg_no_touch") == 0) {
            Game.setLoadingStatus("Activating SG NT");
            stargateState = -2;
            // Removes the type 15 items, such as the one spawnGate adds in mode 1, without
            // touching the gate tile.
            Game.effects.removeType((byte) 15);
        }
        else if (cmd[0].compareTo("activate_sg_new") == 0) {
            Game.setLoadingStatus("Activating SG New");
            
            // activate_sg_new|x|y|mode spawns the ring gate; state 12 then makes updateStargate
            // call updateGateSpin every 300 ms.
            if (!spawnGate(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]))) {
                return 1;
            }
            stargateState = 12;
        }
        else if (cmd[0].compareTo("ignorekeys") == 0) {
            Game.cutscene.setDelay(700);
        }
        // activate - start mission
        else if (cmd[0].compareTo("activate") == 0) {
            Game.setLoadingStatus("Activate");
            
            // Blocks until the canvas is ready, unless a cutscene (state 8) is showing or
            // setup_screen|return already set activated.
            if (Game.state != 8 && !activated && !Game.isCanvasReady()) {
                return 1;
            }
            // Cleared so that the next activate waits for the canvas again unless
            // setup_screen|return runs first.
            activated = false;
            Game.resetTiming();
            Game.player.resetAnim();
            // 2 makes runScript return true with lineIndex on the following line, so the next
            // runScript call carries on from there.
            return 2;
        }
        // === Mission parameters ===
        else if (cmd[0].compareTo("monsters") == 0) {
            Game.setLoadingStatus("Set MonstersToKill");
            // Byte.parseByte limits the count to -128..127; a larger number throws
            // NumberFormatException.
            monstersToKill = Byte.parseByte(cmd[1]);
            Game.enemyManager.setMonsters(monstersToKill);
        }
        else if (cmd[0].compareTo("mod_health") == 0) {
            Game.player.applyDamage(Integer.parseInt(cmd[1]));
        }
        else if (cmd[0].compareTo("force_spawn_xy") == 0) {
            forceSpawnX = Short.parseShort(cmd[1]);
            forceSpawnY = Short.parseShort(cmd[2]);
        }
        else if (cmd[0].compareTo("monster") == 0) {
            int monsterIdx = Integer.parseInt(cmd[1]);
            monsterTypes[monsterIdx] = Byte.parseByte(cmd[2]);
        }
        // === Cutscene/screen control ===
        else if (cmd[0].compareTo("setup_screen") == 0) {
            // A second word other than cutscene or return is ignored.
            if (cmd[1].compareTo("cutscene") == 0) {
                ((GameCanvas) Game.canvas).setState((byte) 8);
            }
            else if (cmd[1].compareTo("return") == 0) {
                Game.setCommands(0, (GameCanvas) Game.canvas, (GameCanvas) Game.canvas);
                ((GameCanvas) Game.canvas).setState((byte) 0);
                resetActions();
                // Lets the next activate skip the canvas readiness check.
                activated = true;
            }
        }
        else if (cmd[0].compareTo("set_pic") == 0) {
            if (Game.cutscene == null) {
                // The overlay is created on first use by set_pic, set_text or set_type.
                Game.cutscene = new LoadingOverlay();
            }
            Game.cutscene.loadFrame(Integer.parseInt(cmd[1]));
        }
        else if (cmd[0].compareTo("set_text") == 0) {
            int textDuration = 0;
            // The duration is read only when the line has exactly three parts; set_text|Hello
            // gives 0.
            if (cmd.length == 3) {
                textDuration = Integer.parseInt(cmd[2]);
            }
            if (Game.cutscene == null) {
                Game.cutscene = new LoadingOverlay();
            }
            Game.cutscene.showText(cmd[1], textDuration);
        }
        else if (cmd[0].compareTo("set_guy") == 0) {
            // set_guy|charType|x|y|anim|speed uses sheet slot 3 and set_guy2 slot 4; a failed
            // spawn stops the script.
            if (!spawnGuy(3, cmd)) {
                return 1;
            }
        }
        else if (cmd[0].compareTo("set_guy2") == 0) {
            if (!spawnGuy(4, cmd)) {
                return 1;
            }
        }
        else if (cmd[0].compareTo("set_kill_all") == 0) {
            killAll = Byte.parseByte(cmd[1]);
        }
        else if (cmd[0].compareTo("set_spawn_odds") == 0) {
            spawnOdds = Byte.parseByte(cmd[1]);
        }
        else if (cmd[0].compareTo("set_player_xy") == 0) {
            Game.setLoadingStatus("Set Player XY");
            short sx = Short.parseShort(cmd[1]);
            short sy = Short.parseShort(cmd[2]);
            // Level and player are given the same coordinates.
            Game.level.setPosition(sx, sy);
            Game.player.setPosition(sx, sy);
        }
        else if (cmd[0].compareTo("set_midi") == 0) {
            int midiId = Integer.parseInt(cmd[1]);
            Game.playMusic(midiId, 10, -1);
        }
        else if (cmd[0].compareTo("set_type") == 0) {
            if (Game.cutscene == null) {
                Game.cutscene = new LoadingOverlay();
            }
            Game.cutscene.setState(Byte.parseByte(cmd[1]));
        }
        // === Trigger actions (for in-game triggers) ===
        else if (cmd[0].compareTo("trigger") == 0) {
            // trigger|kind|x|text: the x threshold is parsed before the kind is checked, so an
            // unknown kind still needs a number there but adds nothing. For example
            // trigger|sound|300|5 plays sound 5 once the player's x reaches 300.
            int distance = Integer.parseInt(cmd[2]);
            
            if (cmd[1].compareTo("say") == 0) {
                addAction((byte) 0, distance, cmd[3]);
            } else if (cmd[1].compareTo("message") == 0) {
                addAction((byte) 1, distance, cmd[3]);
            } else if (cmd[1].compareTo("sound") == 0) {
                addAction((byte) 2, distance, cmd[3]);
            } else if (cmd[1].compareTo("monsters") == 0) {
                addAction((byte) 3, distance, cmd[3]);
            }
        }
        // === Unknown command ===
        else {
            // Unknown commands are logged and skipped, and the script goes on.
            System.err.println("Unknown Command In Script! : " + cmd[0]);
        }
        
        return 0;
    }
    
    /**
     * Splits the current line at every '|', keeping empty parts, and advances lineIndex. For
     * example set_guy|7|10|20|1|3 gives six parts, set_text|Hi| gives three with the last one
     * empty, and a line with no '|' gives one part.
     */
    public final String[] splitCommand() {
        int count = 0;
        int pos = scriptLines[lineIndex].indexOf("|", 0);
        
        // The first pass counts separators so the array is sized exactly count + 1.
        while (pos >= 0) {
            count++;
            pos++;
            pos = scriptLines[lineIndex].indexOf("|", pos);
        }
        
        String[] parts = new String[count + 1];
        int start = 0;
        int end = scriptLines[lineIndex].indexOf("|", 0);
        int idx = 0;
        
        while (end >= 0) {
            parts[idx] = scriptLines[lineIndex].substring(start, end);
            start = end + 1;
            idx++;
            end = scriptLines[lineIndex].indexOf("|", start);
        }
        
        // The text after the last '|', or the whole line when there is none, is the final part.
        parts[idx] = scriptLines[lineIndex].substring(start);
        lineIndex++;
        return parts;
    }
    
    /**
     * Loads /chars/<charType>.png into the slot, replacing any earlier sheet, and spawns one item
     * at (x, y) showing it; returns false when spawnItem gives a negative id.
     */
    public final boolean spawnCharacter(int slot, int charType, int x, int y, byte anim, int speed) {
        // Spawn a character sprite entity with the given parameters
        spriteImages[slot] = null;
        // The previous sheet is dropped and collected before the new image loads, so both are not
        // in memory together.
        System.gc();
        spriteImages[slot] = new TileSheet();
        spriteImages[slot].loadImage("/chars/" + charType + ".png");
        
        int entityId = 0;
        
        // anim 1 spawns an item of type 6 with variant 1; any other value spawns type 16, the type
        // the gate pieces use.
        if (anim == 1) {
            entityId = Game.effects.spawnItem((byte) 1, (byte) 1, (byte) 6, (short) x, (short) y, spriteImages[slot]);
            if (entityId < 0) {
                return false;
            }
            Game.effects.setVariant(entityId, (byte) 1);
        } else {
            entityId = Game.effects.spawnItem((byte) 1, (byte) 1, (byte) 16, (short) x, (short) y, spriteImages[slot]);
            if (entityId < 0) {
                return false;
            }
        }
        // speed goes to moveItem for whichever item was spawned.
        Game.effects.moveItem(entityId, (short) speed);
        return true;
    }
    
    /**
     * Parses cmd[1] to cmd[5] in the order charType, x, y, anim, speed; a line with fewer parts
     * throws ArrayIndexOutOfBoundsException.
     */
    private boolean spawnGuy(int guyIdx, String[] cmd) {
        // Spawn a guy character with the given parameters
        return spawnCharacter(guyIdx, Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]),
                Integer.parseInt(cmd[3]), Byte.parseByte(cmd[4]), Integer.parseInt(cmd[5]));
    }
    
    /**
     * Sheets are loaded once and kept across calls. The base goes at (x, y), the front at (x-8,
     * y-25) and the back at (x+7, y-22); for x=100, y=80 that is (92, 55) and (107, 58). Returns
     * true whenever it completes.
     */
    public final boolean spawnGate(int x, int y, int mode) {
        // Load gate sprites if not already loaded
        if (spriteImages[0] == null) {
            spriteImages[0] = new TileSheet();
            spriteImages[0].loadImage("/chars/gate_front.png");
            // The front and back sheets are cut into a 5 by 1 grid for the ring frames.
            spriteImages[0].setGrid(
                    (byte) 5,
                    (byte) 1);
        }
        if (spriteImages[1] == null) {
            spriteImages[1] = new TileSheet();
            spriteImages[1].loadImage("/chars/gate_back.png");
            spriteImages[1].setGrid(
                    (byte) 5,
                    (byte) 1);
        }
        if (spriteImages[2] == null) {
            spriteImages[2] = new TileSheet();
            spriteImages[2].loadImage("/chars/gate_base.png");
        }
        
        gateMode = (byte) mode;
        int entityId = 0;
        
        // Spawn base gate
        entityId = Game.effects.spawnItem((byte) 1, (byte) 1, (byte) 16,
                (short) x, (short) y, spriteImages[2]);
        Game.effects.moveItem(entityId, (short) -40);
        
        // Spawn front gate
        gateFrontId = Game.effects.spawnItem((byte) 1, (byte) 1, (byte) 16,
                (short) (x - 8), (short) (y - 25), spriteImages[0]);
        Game.effects.moveItem(gateFrontId, (short) -9);
        // Both rings start on frame 4.
        Game.effects.setFrame(gateFrontId, (byte) 4);
        
        // Spawn back gate
        gateBackId = Game.effects.spawnItem((byte) 1, (byte) 1, (byte) 16,
                (short) (x + 7), (short) (y - 22), spriteImages[1]);
        Game.effects.moveItem(gateBackId, (short) 5);
        Game.effects.setFrame(gateBackId, (byte) 4);
        
        // Mode 1 also spawns a type 15 item without a sprite
        if (mode == 1) {
            // This item sits at (x+7, y-25); activate_sg_no_touch removes it along with any other
            // type 15 item.
            Game.effects.spawnItem((byte) 1, (byte) 1, (byte) 15,
                    (short) (x + 7), (short) (y - 25), null);
        }
        
        return true;
    }
    
    /**
     * Runs as stargate state 12 from updateStargate and books its next run 300 ms later through
     * nextTime.
     */
    public final boolean updateGateSpin() {
        nextTime = Game.getGameTime() + 300L;
        
        // Spin the gate rings in mode 1
        if (gateMode == 1) {
            SpriteInstance front = Game.effects.items[gateFrontId];
            SpriteInstance back = Game.effects.items[gateBackId];
            
            // Cycle through frames based on sprite grid
            front.frame = (byte) ((front.frame + 1) % (front.sprite.cols - 1));
            back.frame = (byte) ((back.frame + 1) % (back.sprite.cols - 1));
        }
        
        // Once the pending delay has expired, raise the game flag
        if (cooldownUntil != 0L && cooldownUntil < Game.getGameTime()) {
            // In this class only this method checks the onGateEntered deadline, so it fires only
            // while the stargate is in state 12.
            Game.resumeScript = true;
            cooldownUntil = 0L;
        }
        
        return true;
    }
    
    /**
     * Advances the dialing timeline one step per due tick. State -1 waits 1.5 s, state 0 waits 4
     * s, and chevrons 1 to 7 take 2.8 s each, so the gate opens about 25.1 s after activate_sg.
     * State 9 then waits 6 s before checking whether the player went through, and resumes the
     * script through Game.resumeScript when he did.
     */
    public final boolean updateStargate() {
        // Skip if still waiting for next animation step
        if (nextTime > Game.getGameTime()) {
            return true;
        }
        
        // If gate is in spin mode, update it
        if (stargateState == 12) {
            // updateGateSpin books its own next call through nextTime, so the rings step every 300
            // ms.
            return updateGateSpin();
        }
        
        switch (stargateState) {
            case -1:
                // Reset the gate tile and pause before dialing
                Game.level.setTileAnim((short) Game.level.gateTile, (byte) 1);
                Game.stopMusic();
                nextTime = Game.getGameTime() + 1500L;
                stargateState = 0;
                break;
            case 0:
                // Step 0: "Proceed to Stargate..."
                ((GameCanvas) Game.canvas).showHint("Proceed to Stargate...", 0);
                nextTime = Game.getGameTime() + 4000L;
                Game.playSound(98, 0);
                // Moves on to chevron 1, handled by the default branch.
                stargateState++;
                break;
            case 8:
                // Step 8: Final chevron engaged, gate opens!
                Game.level.setTileAnim((short) Game.level.gateTile, (byte) 2);
                ((GameCanvas) Game.canvas).showHint("Enter Stargate!",
                        5700);
                nextTime = Game.getGameTime() + 6000L;
                stargateState = 9;
                Game.playSound(99, 0);
                break;
            case 9:
                // Gate has been open - check whether the player went through
                if (Game.player.state == 2) {
                    // Player entered gate - the script goes on at the end of this frame
                    Game.resumeScript = true;
                    // State and nextTime are left unchanged, so every later call sets the flag
                    // again.
                    return true;
                }
                // Gate closed without entering
                ((GameCanvas) Game.canvas).showHint("Stargate closed", 0);
                Game.level.setTileAnim((short) Game.level.gateTile, (byte) 1);
                nextTime = Game.getGameTime() + 4000L;
                // Back to -1 after a 4 s pause; -1 waits 1.5 s more and all seven chevrons are
                // dialed again.
                stargateState = -1;
                break;
            case 10:
                // Simple animation - show text
                stargateState = 11;
                nextTime = Game.getGameTime() + 5000L;
                Game.level.setTileAnim((short) Game.level.gateTile, (byte) 2);
                ((GameCanvas) Game.canvas).showHint("Enter Stargate!",
                        5700);
                break;
            case 11:
                // Simple mode - waiting for player
                break;
            default:
                // Steps 1-7: Chevron locking sequence
                try {
                    // Keeps the "Chevron " prefix and drops the old number; if the buffer is
                    // shorter than the prefix, delete throws, the exception is ignored and the
                    // number is appended to whatever is there.
                    Game.chevronBuffer.delete("Chevron ".length(),
                            Game.chevronBuffer.length());
                } catch (Exception e) {
                }
                Game.chevronBuffer.append(stargateState);
                // For state 3 this gives "Chevron 3 engaged."; state 7 gives "Chevron 7 locked."
                // and moves on to 8.
                if (stargateState == 7) {
                    Game.chevronBuffer.append(" locked.");
                } else {
                    Game.chevronBuffer.append(" engaged.");
                }
                ((GameCanvas) Game.canvas).showHint(
                        Game.chevronBuffer.toString(),
                        2500);
                // Chevrons 1 to 7 play sounds 100 to 106.
                Game.playSound(100 + (stargateState - 1), 0);
                nextTime = Game.getGameTime() + 2800L;
                stargateState++;
                break;
        }
        
        return true;
    }
    
    /**
     * Marks the player as entered (player state 2). From simple mode it jumps to state 9, whose
     * next due tick resumes the script after 6 s. With no gate tile, it plays the open sound and
     * schedules Game.resumeScript 2.2 s later through updateGateSpin; a delay already pending is
     * not restarted.
     */
    public final boolean onGateEntered() {
        // Set first so that state 9 in updateStargate finds the player inside the gate when its
        // wait runs out.
        Game.player.state = 2;
        
        // In any other state with a gate tile, only the player state changes; state 9 picks that
        // up when its 6 s run out.
        if (stargateState == 11) {
            // Simple mode
            nextTime = Game.getGameTime() + 6000L;
            stargateState = 9;
            Game.playSound(99, 0);
        }
        else if (Game.level.gateTile == -1 && cooldownUntil == 0L) {
            // No gate tile: play the sound and start the delay
            Game.playSound(99, 0);
            // In this class updateGateSpin is reached only from stargate state 12, so this delay
            // fires only in spin mode.
            cooldownUntil = Game.getGameTime() + 2200L;
        }
        
        return true;
    }
    
    /**
     * Fires one action by kind: 0 shows a toast, 1 a hint, 2 plays the sound whose id is the text,
     * 3 sets the enemy count parsed from the text. Any kind is disabled afterwards, so it fires
     * once per addAction; a non-numeric text for kinds 2 and 3 throws NumberFormatException before
     * that.
     */
    public final boolean runAction(int actionIdx) {
        switch (actions[actionIdx].kind) {
            case 0:
                ((GameCanvas) Game.canvas).showToast(actions[actionIdx].text, 0);
                break;
            case 1:
                ((GameCanvas) Game.canvas).showHint(actions[actionIdx].text, 0);
                break;
            case 2:
                Game.playSound(Integer.parseInt(actions[actionIdx].text), 0);
                break;
            case 3:
                Game.enemyManager.setMonsters(Byte.parseByte(actions[actionIdx].text));
                break;
        }
        actions[actionIdx].enabled = false;
        return true;
    }
    
    /**
     * Reads the script a byte at a time while holding the next byte, so a newline can see whether
     * the following line starts with '#'. Each byte becomes one char, '\r' is dropped, and a NUL
     * byte ends the script.
     */
    public final boolean loadScript(byte levelId) {
        // If the stream is null, the first read throws and is caught, so the script comes out
        // empty with lineCount 0.
        InputStream in = Game.resources.openResource("/mission_" + levelId + ".txt");
        
        scriptLines = new String[200];
        // Entries start as the "" literal that runScript's == check treats as the end of the
        // script.
        scriptLines[0] = "";
        
        int lineIdx = 0;
        boolean inComment = false;
        int b = 0;
        int nextByte = 0;
        char c = 0;
        
        try {
            b = in.read();
        } catch (Exception e) {
            b = -1;
        }
        
        while (true) {
            if (b == -1) {
                break;
            }
            
            try {
                nextByte = in.read();
            } catch (Exception e) {
                nextByte = -1;
            }
            
            c = (char) b;
            
            if (c == '\r' || c == '\n' || c == 0) {
                if (c == '\n') {
                    // A comment runs to the next newline; only a '#' right after a newline starts
                    // one, so a '#' at the very start of the file is kept as text.
                    inComment = false;
                    if (nextByte == -1) {
                        lineIdx++;
                        scriptLines[lineIdx] = "";
                        break;
                    }
                    // A comment line opens no new entry: its chars are skipped and the newline
                    // after it opens the next line instead.
                    if ((char) nextByte == '#') {
                        inComment = true;
                    }
                    if (!inComment) {
                        lineIdx++;
                        scriptLines[lineIdx] = "";
                    }
                } else {
                    if (c == 0) {
                        break;
                    }
                }
            } else if (!inComment) {
                // Chars are concatenated one at a time, each step building a new String.
                scriptLines[lineIdx] = scriptLines[lineIdx] + c;
            }
            
            b = nextByte;
        }
        
        try {
            in.close();
        } catch (Exception e) {
        }
        
        // lineIdx is the index of the last entry, which a trailing newline leaves empty, so only
        // newline-terminated lines count: "load|1\nactivate\n" gives 2, while without the final
        // newline activate is not counted.
        lineCount = lineIdx;
        lineIndex = 0;
        return true;
    }
    
    /**
     * Fires every enabled action whose x threshold the player has reached, in the order the
     * actions were added.
     */
    final boolean processActions() {
        boolean result = true;
        
        for (int i = 0; i < actionCount; i++) {
            // Every slot below actionCount was filled by addAction, so none is null here.
            if (actions[i].enabled && Game.player.x >= actions[i].triggerX) {
                result = runAction(i);
                if (!result) {
                    return false;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Called each frame. The stargate advances on every call, while trigger actions are checked at
     * most every 300 ms and only in play (Game.state 0).
     */
    final void update() {
        // Advance the stargate sequence while it is active
        if (stargateState != -2) {
            // Runs on every call; updateStargate itself waits on nextTime.
            updateStargate();
        }
        
        // The 300 ms window restarts whether or not Game.state is 0.
        if (nextProcessTime < Game.getGameTime()) {
            nextProcessTime = Game.getGameTime() + 300L;
            
            if (Game.state == 0) {
                processActions();
            }
        }
    }
}
