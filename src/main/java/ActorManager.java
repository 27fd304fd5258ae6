/*
 * Runs a fixed pool of moving shots and stationary pickups. spawnItem claims a free slot and sets
 * its state, height and sheet by type. updateItems runs once per pass and puts each live slot into
 * Game.drawQueue keyed on its y. drawItem renders one slot from its fields. A shot in state 1 is
 * tested against enemies or the player, moves by its direction, and after a hit or leaving the
 * level enters state 2, a short frame sequence paced by the shared nextTick. A pickup in state 3
 * acts once the player is within 16 units. Spawning and drawing read the sprites array, so
 * loadSprites must run first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of 16 instances. State 0 marks a free slot. shotCount counts live types 7 to 10,
 * and otherCount counts every other type.
 */
final class ActorManager {

    /**
     * Slot objects are created by spawnItem on first use and never set back to null, so a free
     * slot is either null or in state 0.
     */
    SpriteInstance[] items = new SpriteInstance[16];
    /**
     * spawnItem refuses a new shot once this exceeds 5, so at most six shots are live at once; a
     * type 9 that turns into type 12 frees its place here.
     */
    byte shotCount = 0;
    /**
     * spawnItem refuses new pickups once this exceeds 100, except types 6 and 16, which are always
     * counted in.
     */
    byte otherCount = 0;
    /**
     * Shared deadline for every state 2 sequence: in a pass where game time has passed it, each
     * such instance advances one frame, and the value then moves 110 past the current game time.
     */
    long nextTick = 0L;

    /**
     * Sheet i is loaded from /misc/i.png, and for types 0 to 12 the index equals the instance type
     * that falls back to it.
     */
    TileSheet[] sprites = new TileSheet[13];

    public final boolean loadSprites() {
        // Clearing first drops each slot's sheet reference before the sheets are replaced.
        clearAll();

        for (int i = 0; i < 13; i++) {
            sprites[i] = new TileSheet();
            sprites[i].loadImage("/misc/" + i + ".png");
        }

        // Only sheets 7 to 10, the shot sheets, get a column count here; advanceAnimation wraps by
        // it, and the state 2 branch looks for the five columns of sheet 8.
        sprites[7].setGrid((byte) 4, (byte) 1);
        sprites[8].setGrid((byte) 5, (byte) 1);
        sprites[9].setGrid((byte) 2, (byte) 1);
        sprites[10].setGrid((byte) 4, (byte) 1);
        return true;
    }

    public final void updateItems() {
        // Horizontal speed is frameDelta/4 and vertical frameDelta/8, both by integer division, so
        // a frameDelta of 40 moves 10 across or 5 up or down, and diagonals apply both.
        short dx = (short) (Game.frameDelta / 4L);
        short dy = (short) (Game.frameDelta / 8L);
        short index;

        for (int i = 0; i < 16; i++) {
            if (items[i] != null) {
                if (items[i].state == 1) {
                    // Behavior 0 tests the shot against the enemies, and behavior 1 tests its
                    // nearness to the player.
                    if (items[i].behavior == 0) {
                        // findHit returns an enemy index or -1; on a hit the shot leaves state 1
                        // at once, so it stops moving this pass, and the enemy takes the positive
                        // amount from shotDamage.
                        if ((index = Game.enemyManager.findHit(items[i].x, items[i].y, (short) 16)) != -1) {
                            items[i].state = 2;
                            Game.enemyManager.damageEnemy(index, shotDamage(items[i].type));

                            // A type 9 hit becomes a type 12 instance. It moves from the shot
                            // count to the other count and uses sheet 12 from frame 0.
                            if (items[i].type == 9) {
                                items[i].type = 12;
                                items[i].frame = 0;
                                items[i].height = 0;
                                shotCount--;
                                otherCount++;
                                items[i].animTick = 0;
                                items[i].sprite = sprites[items[i].type];
                            }
                        } else if (!Game.level.isInBounds(items[i].x, items[i].y)) {
                            // A shot that misses and is outside the level bounds also ends in the
                            // state 2 sequence rather than being freed outright.
                            items[i].state = 2;
                        }
                    } else if (items[i].behavior == 1 && Game.player.isNear(items[i].x,
                            items[i].y, (short) 16)) {
                        items[i].state = 2;
                        // The damage is negated for applyDamage, so type 8 gives -12.
                        Game.player.applyDamage(-shotDamage(items[i].type));
                    }
                }

                // Only instances with a nonzero animTick, set for types 3 and 5 by spawnItem,
                // animate here; advanceAnimation itself waits for nextFrameTime.
                if (items[i].animTick != 0) {
                    advanceAnimation(items[i]);
                }

                if (items[i].state == 3) {
                    items[i].drawItem.value = items[i].y;
                    Game.drawQueue.insertSorted(items[i].drawItem);
                    // Type 16 is drawn but never collected; every other pickup acts while the
                    // player is within 16 units.
                    if (items[i].type != 16 &&
                            Game.player.isNear(items[i].x, items[i].y, (short) 16)) {
                        // Cases ending in continue keep the instance or free it themselves; cases
                        // ending in break, and types with no case, get the shared pickup sound and
                        // are freed below.
                        switch (items[i].type) {

                            case 14: {
                                // Type 14 is never freed here; touching it only shows one of two
                                // toasts, chosen by whether the player is firing.
                                if (Game.player.firing) {
                                    ((GameCanvas) Game.canvas)
                                            .showToast(
                                                    "Press OK to enter", 32000);

                                } else {
                                    ((GameCanvas) Game.canvas).showToast("It's locked!", 0);
                                }
                            }
                            continue;

                            case 15: {
                                // Gate dialing does not run while the gate tile is off (animSpeed 1).
                                if (Game.level.gateTile != -1 &&
                                        Game.level.tiles[Game.level.gateTile].animSpeed == 1) {
                                    continue;
                                }

                                // Otherwise the mission script's onGateEntered is called, and the
                                // gate instance stays in the pool.
                                Game.missionScript.onGateEntered();
                            }
                            continue;

                            case 11:
                                // Ammo pickups refill through reloadAmmo, then take the shared
                                // sound and removal.
                                Game.player.reloadAmmo();
                                ((GameCanvas) Game.canvas).showToast("Got Ammo", 0);
                                break;

                            case 4:
                                ((GameCanvas) Game.canvas).showToast(
                                        "Got Health", 0);
                                // Health passes a positive 5, the opposite sign of what shots
                                // pass.
                                Game.player.applyDamage(5);
                                Game.playSound(16, 0);
                                break;

                            case 6: {
                                // Variant 0 gives 3000 points with its own toast and sound,
                                // variant 1 gives 20 points silently, and any other variant gives
                                // nothing; each is freed without the shared sound.
                                switch (items[i].variant) {
                                    case 0: {
                                        ((GameCanvas) Game.canvas)
                                                .showToast(
                                                        "Got Naquadria", 0);
                                        Game.playSound(16, 0);
                                        Game.enemyManager.addPoints(3000);
                                    }
                                    break;

                                    case 1: {
                                        Game.enemyManager.addPoints(20);
                                    }
                                    break;
                                }

                                removeItem(i);
                            }
                            continue;

                        }

                        Game.playSound(16, 0);
                        removeItem(i);
                    }
                } else {
                    // A shot that hit in this same pass is already in state 2 and goes to the
                    // branch below instead of moving.
                    if (items[i].state == 1) {
                        // Directions 0 and 1 change x by minus and plus dx, 2 and 3 change y by
                        // minus and plus dy, and 4 to 7 change both; direction 4 with dx 10 and dy
                        // 5 adds 10 to x and takes 5 from y. Other values leave the shot in place.
                        switch (items[i].direction) {
                            case 0:
                                items[i].x -= dx;
                                break;

                            case 1:
                                items[i].x += dx;
                                break;

                            case 2:
                                items[i].y -= dy;
                                break;

                            case 3:
                                items[i].y += dy;
                                break;

                            case 4:
                                items[i].x += dx;
                                items[i].y -= dy;
                                break;

                            case 5:
                                items[i].x += dx;
                                items[i].y += dy;
                                break;

                            case 6:
                                items[i].x -= dx;
                                items[i].y -= dy;
                                break;

                            case 7:
                                items[i].x -= dx;
                                items[i].y += dy;
                                break;
                        }

                        // A moving shot that fails isInView with argument 20 is freed at once and
                        // skips the state 2 sequence.
                        if (!Game.level.isInView(items[i].x, items[i].y,
                                (byte) 20)) {
                            removeItem(i);
                            continue;
                        }
                    } else if (items[i].state == 2) {
                        // In loadSprites only sheet 8 gets five columns, so its sequence skips
                        // frame 0 and starts from frame 1.
                        if (sprites[items[i].type].cols == 5 && items[i].frame == 0) {
                            items[i].frame++;
                        }
                        // Each tick adds one frame and the slot is freed when the frame passes 3,
                        // so a shot starting at frame 0 is freed on the fourth tick and a type 8
                        // starting at frame 1 on the third.
                        if (nextTick < Game.getGameTime()) {
                            items[i].frame++;
                            if (items[i].frame > 3) {
                                removeItem(i);
                            }
                        }

                        if (items[i].animTick != 0) {
                            advanceAnimation(items[i]);
                        }
                    }

                    // Slots freed earlier in this pass are left out of the draw queue.
                    if (items[i].state != 0) {
                        items[i].drawItem.value = items[i].y;
                        Game.drawQueue.insertSorted(items[i].drawItem);
                    }
                }
            }
        }

        // nextTick moves only after the loop, so every state 2 instance sees the same tick within
        // one pass.
        if (nextTick < Game.getGameTime())
            nextTick = Game.getGameTime() + 110L;
    }

    /**
     * Frames wrap modulo the sheet's column count, so on a 4-column sheet frame 3 goes to 0, and
     * the next change is animTick later; the sprite must be set whenever animTick is nonzero,
     * since cols is read from it.
     */
    private void advanceAnimation(SpriteInstance item) {
        if (item.animTick != 0 && item.nextFrameTime < Game.getGameTime()) {
            item.nextFrameTime = Game.getGameTime() + item.animTick;
            item.frame = (byte) ((item.frame + 1) % item.sprite.cols);
        }
    }

    /**
     * Slot objects are kept for reuse and only their state and sheet reference are cleared, so the
     * counters reset to zero to match.
     */
    public final void clearAll() {
        for (int i = 0; i < 16; i++) {
            if (items[i] != null) {
                items[i].state = 0;
                if (items[i].sprite != null)
                    items[i].sprite = null;
            }
        }

        shotCount = 0;
        otherCount = 0;
        System.gc();
    }

    public final void removeType(byte type) {
        for (int i = 0; i < 16; i++) {
            if (items[i] != null) {
                // Free slots are skipped so the counters are not decremented a second time through
                // removeItem.
                if (items[i].state != 0 && items[i].type == type)
                    removeItem(i);
            }
        }
    }

    /**
     * The slot must be occupied, since the counter for its type drops on every call; type and
     * sprite stay in the slot until spawnItem reuses it.
     */
    public final void removeItem(int slot) {
        items[slot].state = 0;

        switch (items[slot].type) {
            case 7:
            case 8:
            case 9:
            case 10:
                shotCount--;
                break;

            default:
                otherCount--;
                break;
        }
    }

    public final void drawItem(Graphics g, byte slot) {
        // The instance is drawn at its screen point raised by height. Its own sheet is animated
        // and drawn; without one, types below 13 use the shared sheet and other types draw
        // nothing.
        Point renderPos = Game.level.toScreenPoint(items[slot].x, items[slot].y);

        if (items[slot].sprite != null) {
            advanceAnimation(items[slot]);
            // height is drawn as an offset above y. moveItem adds the same amount to height and y,
            // so y changes while the drawn position stays put.
            items[slot].sprite.drawFrame(g, renderPos.x, renderPos.y - items[slot].height,
                    items[slot].frame, 0, true);
        } else if (items[slot].type < 13) {
            sprites[items[slot].type].drawFrame(g, renderPos.x, renderPos.y - items[slot].height, items[slot].frame,
                    0, true);

        }
    }

    public final void moveItem(int index, short height) {
        items[index].height += height;
        items[index].y += height;
    }

    public final void setFrame(int slot, byte frame) {
        items[slot].frame = frame;
    }

    public final void setVariant(int slot, byte variant) {
        items[slot].variant = variant;
    }

    /**
     * Takes the lowest slot in state 0 and returns its index, or -1 when no slot is free or the
     * type's counter is over its cap; a refused spawn leaves the slot free. A non-null sheet
     * replaces the shared sheet for this instance.
     */
    public final int spawnItem(byte direction, byte behavior, byte type, short x, short y,
                               TileSheet sheet) {
        short yy = y;

        int loop;

        for (loop = 0; loop < 16; loop++) {
            if (items[loop] == null) {
                items[loop] = new SpriteInstance();
                // The draw entry records its slot index once, when the slot object is created,
                // because slot objects never move.
                items[loop].drawItem.slot = (byte) loop;
            }

            if (items[loop].state == 0) {
                // These fields are reset because a reused slot still holds its previous occupant's
                // values.
                items[loop].frame = 0;
                items[loop].animTick = 0;
                items[loop].nextFrameTime = 0L;
                items[loop].variant = 0;

                switch (type) {
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        if (shotCount > 5) {
                            return -1;
                        }

                        shotCount++;
                        items[loop].state = 1;
                        switch (type) {
                            case 7:
                                // Shots are drawn raised above their y, by 15 for types 7, 8 and
                                // 10 and by 23 for type 9.
                                items[loop].height = 15;
                                break;

                            case 8:
                                items[loop].height = 15;
                                break;

                            case 10:
                                items[loop].height = 15;
                                break;

                            case 9:
                                items[loop].height = 23;
                                break;
                        }

                        // Types 8 and 9 fired in directions 1, 4 or 5, the directions that add dx
                        // in updateItems, start on frame 1.
                        if ((type == 9 || type == 8) &&
                                (direction == 1 || direction == 4 ||
                                        direction == 5)) {
                            items[loop].frame = 1;
                        }

                        switch (type) {
                            case 8:
                                Game.playSound(15, 0);
                                break;

                            case 9:
                                Game.playSound(14, 0);
                                break;

                            default:
                                Game.playSound(13, 0);
                                break;
                        }

                        break;
                    }

                    default: {
                        if (type != 6 && type != 16 && otherCount > 100) {
                            return -1;
                        }

                        otherCount++;
                        items[loop].state = 3;
                        items[loop].height = 0;
                        // Type 13 is raised by 20 and its y is moved by the same 20, as in
                        // moveItem, so it is drawn where the given y alone would put it while its
                        // sort key is 20 larger.
                        if (type == 13) {
                            items[loop].height = 20;
                            yy += items[loop].height;
                            items[loop].frame = 1;
                        }
                        // Type 12 starts directly in the state 2 sequence, as a type 9 shot does
                        // after a hit.
                        if (type == 12)
                            items[loop].state = 2;
                        break;
                    }

                }

                items[loop].behavior = behavior;
                items[loop].direction = direction;
                items[loop].x = x;
                items[loop].y = yy;
                items[loop].drawItem.value = yy;
                items[loop].type = type;

                if (sheet != null) {
                    items[loop].sprite = sheet;
                } else {
                    // Without a sheet argument, types 0 to 12 use the shared sheet of the same
                    // index, and other types have no sheet.
                    if (items[loop].type < 13) {
                        items[loop].sprite = sprites[items[loop].type];
                    } else {
                        items[loop].sprite = null;
                    }
                }

                // Types 3 and 5 animate every 900. With nextFrameTime at 0, the call sets the next
                // change 900 ahead and bumps the frame, which is then set back to 0. Type 3 has no
                // break and also runs case 16, which sets state 3.
                switch (items[loop].type) {
                    case 3:
                        items[loop].animTick = 900;
                        advanceAnimation(items[loop]);
                        items[loop].frame = 0;

                    case 16:
                        items[loop].state = 3;
                        break;

                    case 5:
                        items[loop].animTick = 900;
                        advanceAnimation(items[loop]);
                        items[loop].frame = 0;

                        break;

                }
                break;
            }
        }

        // The loop ends at 16 only when no free slot was found, since claiming a slot breaks out
        // early.
        if (loop == 16) {
            return -1;
        }

        return loop;
    }

    /**
     * The damage a shot of the given type does: type 8 does 12, 9 does 10, 10 does 6 and every
     * other type 5.
     */
    final byte shotDamage(byte type) {
        switch (type) {
            case 8:
                return 12;

            case 9:
                return 10;

            case 10:
                return 6;

        }

        return 5;
    }

}
