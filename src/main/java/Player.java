/*
 * Runs the player as a tick-driven state machine. handleKey and onKeyReleased choose a state
 * through setState, update moves the player and steps its animation for that state each tick, and
 * paint draws the current frame plus the projectiles kept in sprites. setState maps each state to
 * an animation row, resets the animation position and applies damage, and it refuses every change
 * while dying except the change to state 14. move does tile and actor collision against GameMap
 * and GameWorld, and attackNearby hits enemies that overlap the box updateHitBox derives from the
 * current frame. Level 8 runs a free-moving mode rooted in state 22, where x creeps 2 px per tick
 * and stays inside the camera window.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player {

    public GameWorld world;
    /**
     * Horizontal step that move uses in the jump states 3, 4, 15 and 16. A left or right press
     * during state 3 or 4 sets it to 9, and a key release or entering state 9 clears it to 0.
     */
    public byte facing;
    public static int phase;
    /**
     * Position and facing that move records at a ledge or in the fixed level 11 span; this class
     * only writes them.
     */
    public short lastX;
    public short lastY;
    public boolean wasFacingLeft = false;
    /**
     * Slots for actors the player spawns in state 17. paint updates and draws each non-null slot,
     * and a dead slot is freed only when state 17 scans over it.
     */
    public Actor[] sprites = new Actor[10];
    /**
     * Row of SpriteData.animations[8] chosen by setState. animPos is the next index to read and
     * frame is the value last read, which also selects the attack box in updateHitBox.
     */
    public byte animSet;
    public byte animPos;
    public byte frame;
    public boolean facingLeft;
    /**
     * x is the horizontal centre and y is the feet: collision probes sit 9 or 12 px either side of
     * x, and the body reaches 40 px above y.
     */
    public short x;
    public short y;
    public short hitX;
    public short hitY;
    public short hitW;
    public short hitH;
    public boolean dead;
    public short health;
    public byte state;
    /**
     * Ticks spent in state 8. A fire press resets it, and once it passes 3 the player returns to
     * state 1.
     */
    private int idleCount = 0;
    /**
     * Counts ticks in state 13 after the dying animation ends. paint uses it for blinking, and
     * update moves to state 14 once it passes 8.
     */
    private int blinkTimer = 0;
    /**
     * Time of the last horizontal press, shared by left and right, so a left press followed by a
     * right press within 300 ms also counts as a double press.
     */
    private long lastKeyTime;

    public Player(GameWorld world) {
        this.world = world;
    }

    /**
     * Restores full health and the level start point: (100, 80) on levels 1 and 11, (20, 100)
     * otherwise. It also clears the shared boss-arena flag, which move never clears.
     */
    public final void reset() {
        health = 100;
        facingLeft = false;
        dead = false;
        GameWorld.inBossArena = false;
        setState(1);
        switch (GameWorld.level) {
            case 1:
            case 11:
                x = 100;
                y = 80;
                break;
            default:
                x = 20;
                y = 100;
                break;
        }
    }

    public final void paint(Graphics g) {
        // Drawing happens only on screens 10 and 5 and stops once state 14 is reached, while
        // update runs the state machine only on screen 5.
        if ((MainCanvas.screen == 10 || MainCanvas.screen == 5) && state != 14) {
            if (dead) {
                return;
            } else {
                // While dying the player blinks after the animation has run through
                if (state == 13 && blinkTimer > 4) {
                    // blinkTimer rises once per tick, so the sprite shows on ticks 6 and 8 and is
                    // skipped on 5 and 7 before state 14 takes over.
                    if (blinkTimer % 2 == 0) {
                        SceneRenderer.drawLayout(g, 8, animSet, frame, x, y, !facingLeft);
                    }
                } else {
                    // Level 8 always faces right, overriding whatever handleKey set.
                    if (GameWorld.level == 8) {
                        facingLeft = false;
                    }
                    SceneRenderer.drawLayout(g, 8, animSet, frame, x, y, !facingLeft);
                }
                // Projectiles advance here rather than in update, once per paint call, and not at
                // all once dead is set or state 14 is reached.
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        sprites[i].update();
                        sprites[i].render(g);
                    }
                }
            }
        }
    }

    public final void update() {
        int newX;
        // Off screen 5 the player is forced back to idle state 1 and is not moved.
        if (MainCanvas.screen != 5) {
            setState(1);
            return;
        }
        switch (state) {
            case 1:
                if (GameWorld.level != 8) {
                    // Idle still applies 5 px of gravity, so walking off a ledge starts a fall
                    // through move's switch to state 9.
                    move(0, 5);
                    advanceAnim(-1);
                    break;
                } else {
                    setState(22);
                    break;
                }
            case 2:
                move(5, 5);
                advanceAnim(-1);
                break;
            case 3:
                // Rises 15 px while drifting by facing. When the animation ends, state 4 takes
                // over and falls 15 px per tick until move lands it.
                move(facing, -15);
                advanceAnim(4);
                break;
            case 4:
                move(facing, 15);
                advanceAnim(9);
                break;
            case 6:
                // State 6 jumps with a fixed 8 px sideways step instead of using facing.
                move(8, -15);
                advanceAnim(7);
                break;
            case 7:
                move(8, 15);
                advanceAnim(9);
                break;
            case 8:
                attackNearby();
                // The attack lasts while presses keep resetting idleCount, ending on the fourth
                // tick after the last fire press. The switch to state 1 resets animPos before
                // advanceAnim reads it.
                if (++idleCount > 3) {
                    setState(1);
                }
                advanceAnim(-1);
                move(0, 5);
                break;
            case 9:
                move(0, 8);
                if (GameWorld.level == 8) {
                    move(2, 0);
                }
                if (GameWorld.level != 8) {
                    // -100 holds the last falling frame instead of looping, until land switches to
                    // state 1.
                    advanceAnim(-100);
                    break;
                } else {
                    setState(22);
                    break;
                }
            case 10:
                advanceAnim(-1);
                break;
            case 11:
                // On level 8 the hurt state keeps the 2 px drift. Elsewhere the player stays put
                // until the animation ends and state 9 resumes falling.
                if (GameWorld.level == 8) {
                    move(2, 0);
                }
                advanceAnim(9);
                break;
            case 13:
                advanceAnim(-100);
                // The dying animation holds its last frame, and only after that does blinkTimer
                // count, so state 14 comes on the ninth tick after the animation ends.
                if (animPos >= SpriteData.animations[8][animSet].length && ++blinkTimer > 8) {
                    blinkTimer = 0;
                    setState(14);
                }
                break;
            case 14:
                dead = true;
                break;
            case 15:
                move(facing, 8);
                advanceAnim(9);
                break;
            case 16:
                move(facing, -8);
                advanceAnim(15);
                break;
            case 17:
                // Runs on each tick whose frame value is 2. The first slot that is dead or empty
                // gets the new actor: 12 px ahead of x and 20 px above the feet, type 21 on level
                // 8 or 15 otherwise, with a last value of 0 facing left and 1 facing right. If all
                // ten slots hold live actors, nothing spawns.
                if (frame == 2) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null && sprites[i].dead) {
                            sprites[i] = null;
                        }
                        int type = GameWorld.level == 8 ? 21 : 15;
                        if (sprites[i] == null) {
                            newX = x + (facingLeft ? -12 : 12);
                            sprites[i] = new Actor(world, new short[]{4, 16, (short) newX, (short) (y - 20), 0, (short) type, 0, (short) (facingLeft ? 0 : 1)});
                            break;
                        }
                    }
                }
                advanceAnim(9);
                break;
            case 18:
                attackNearby();
                // Attacks on every tick while stepping forward 12 px on frames 3 to 5 and 2 px
                // otherwise, then returns to state 1 after the animation.
                newX = 2;
                if (frame == 3 || frame == 4 || frame == 5) {
                    newX = 12;
                }
                move(newX, 0);
                advanceAnim(1);
                break;
            case 19:
                advanceAnim(20);
                break;
            case 20:
                advanceAnim(-1);
                break;
            case 21:
                advanceAnim(9);
                break;
            case 22:
                advanceAnim(-1);
                break;
            case 23:
                advanceAnim(-1);
                // States 23 to 26 are level 8 steps of 9 px vertically or 5 px horizontally,
                // bounded by the camera: y stays within cameraY + 40 to + 128, and x within
                // cameraX to cameraX + 128.
                y -= 9;
                y = (short) Math.max(y, GameMap.cameraY + 40);
                break;
            case 24:
                advanceAnim(-1);
                y += 9;
                y = (short) Math.min(y, GameMap.cameraY + 128);
                break;
            case 25:
                advanceAnim(-1);
                x -= 5;
                x = (short) Math.max(x, GameMap.cameraX);
                break;
            case 26:
                advanceAnim(-1);
                x += 5;
                x = (short) Math.min(x, GameMap.cameraX + 128);
                break;
        }
        if (GameWorld.level != 8) {
            // Off level 8, reaching y 192 kills the player at once, without the dying states.
            // Level 8 instead drifts x right 2 px per tick, caps it at cameraX + 128, and keeps y
            // within cameraY + 40 to + 128.
            if (y >= 192) {
                dead = true;
            }
            return;
        } else {
            x += 2;
            x = (short) Math.min(x, GameMap.cameraX + 128);
            y = (short) Math.max(y, GameMap.cameraY + 40);
            y = (short) Math.min(y, GameMap.cameraY + 128);
        }
    }

    // A second horizontal press within 300 ms switches to state 18
    public final void handleKey(int key) {
        // Keys act only in states 1, 3, 4, 8 and 22. -3 turns left, -4 turns right, -1 starts a
        // jump from idle, -5 attacks from idle or fires mid-jump (state 17), and key 9 enters
        // state 19.
        switch (state) {
            case 1:
                if (key == -3) {
                    facingLeft = true;
                    if (System.currentTimeMillis() - lastKeyTime < 300L) {
                        setState(18);
                    } else {
                        setState(2);
                    }
                    lastKeyTime = System.currentTimeMillis();
                } else if (key == -4) {
                    facingLeft = false;
                    if (System.currentTimeMillis() - lastKeyTime < 300L) {
                        setState(18);
                    } else {
                        setState(2);
                    }
                    lastKeyTime = System.currentTimeMillis();
                } else if (key == -1) {
                    setState(3);
                } else if (key == Canvas.KEY_NUM1) {
                    facingLeft = true;
                    setState(6);
                } else if (key == Canvas.KEY_NUM3) {
                    facingLeft = false;
                    setState(6);
                } else if (key == -5) {
                    setState(8);
                    idleCount = 0;
                } else if (key == Canvas.KEY_NUM9) {
                    setState(19);
                }
                break;
            case 2:
                break;
            case 3:
            case 4:
                if (key == -3) {
                    // Mid-jump, a side press only sets the drift that states 3 and 4 pass to move,
                    // and releasing the key clears it.
                    facing = 9;
                    facingLeft = true;
                } else if (key == -4) {
                    facing = 9;
                    facingLeft = false;
                } else if (key == -5) {
                    setState(17);
                }
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                if (key == -5) {
                    idleCount = 0;
                }
                break;
            case 22:
                // In level 8 mode the direction keys pick the matching step state 23 to 26, and a
                // release returns to 22. Only the right key checks for a double press and
                // refreshes lastKeyTime.
                if (key == -3) {
                    setState(25);
                    break;
                } else if (key == -4) {
                    if (System.currentTimeMillis() - lastKeyTime < 300L) {
                        setState(18);
                    } else {
                        setState(26);
                    }
                    lastKeyTime = System.currentTimeMillis();
                    break;
                } else if (key == -1) {
                    setState(23);
                    break;
                } else if (key == -2) {
                    setState(24);
                    break;
                } else if (key == -5) {
                    setState(17);
                    break;
                } else if (key == Canvas.KEY_NUM9) {
                    setState(19);
                    break;
                } else {
                    return;
                }
        }
    }

    /**
     * Walking and states 19 and 20 go back to idle. A jump keeps its state but loses its sideways
     * drift, and the level 8 step states return to 22.
     */
    public final void onKeyReleased() {
        switch (state) {
            case 2:
            case 19:
            case 20:
                setState(1);
                break;
            case 3:
            case 4:
                facing = 0;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
                setState(22);
                break;
        }
    }

    public final void setState(int next) {
        // Once dying (13), every request except 14 is ignored, so hits and key input cannot
        // interrupt the death sequence. A value with no case keeps the current animSet but still
        // resets the animation and becomes the state.
        if (state != 13 || next == 14) {
            switch (next) {
                case 1:
                case 10:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                    animSet = 0;
                    break;
                case 2:
                    animSet = 1;
                    break;
                case 3:
                    animSet = 3;
                    break;
                case 4:
                    animSet = 4;
                    break;
                case 6:
                    animSet = 6;
                    break;
                case 7:
                    animSet = 7;
                    break;
                case 8:
                    animSet = 12;
                    break;
                case 9:
                    animSet = 5;
                    facing = 0;
                    break;
                case 11:
                    // A hit is ignored while already hurt, dying or dead. Otherwise it costs 25
                    // health from level 8 on and 5 below; for example, from 100 the fourth hit on
                    // level 9 reaches 0 and becomes state 13 with the dying row.
                    if (state == 11 || state == 13 || dead || state == 14) {
                        return;
                    } else {
                        animSet = 2;
                        health -= GameWorld.level >= 8 ? 25 : 5;
                        if (health <= 0) {
                            next = 13;
                            animSet = 11;
                        }
                        break;
                    }
                case 13:
                    animSet = 11;
                    break;
                case 15:
                    animSet = 9;
                    break;
                case 16:
                    animSet = 8;
                    break;
                case 17:
                    animSet = 13;
                    break;
                case 18:
                    animSet = 10;
                    break;
                case 19:
                    animSet = 0;
                    break;
                case 20:
                    animSet = 0;
                    break;
                case 21:
                    // State 21 uses the hurt row under the same guard but takes no health.
                    if (dead || state == 11 || state == 13 || state == 14) {
                        return;
                    } else {
                        animSet = 2;
                        break;
                    }
            }
            // Every accepted change restarts the animation at its first entry.
            animPos = 0;
            frame = 0;
            state = (byte) next;
        }
    }

    // At the end of the animation: next >= 0 switches state, -1 loops, other values hold the last frame
    private void advanceAnim(int next) {
        if (animPos >= SpriteData.animations[8][animSet].length) {
            if (next < 0) {
                if (next != -1) {
                    return;
                }
                animPos = 0;
            } else {
                animPos = 0;
                frame = SpriteData.animations[8][animSet][animPos];
                setState(next);
                return;
            }
        }
        // frame takes the entry at animPos and then animPos advances, so animPos equal to the row
        // length marks a finished animation; update's state 13 check reads this too.
        frame = SpriteData.animations[8][animSet][animPos];
        ++animPos;
    }

    // Moves dx in the facing direction and dy vertically, snapping to the 16-pixel grid on collision
    private void move(int dx, int dy) {
        // Records a position before moving. On level 11 it records the fixed point (688, 160)
        // anywhere in x 384 to 656, in state 22 only y, and in idle the current spot when either
        // foot probe |dy| below is blocked.
        if (GameWorld.level == 11 && x >= 384 && x <= 656) {
            lastX = 688;
            lastY = 160;
            wasFacingLeft = facingLeft;
        } else if (state == 22) {
            lastY = y;
        } else if (state == 1 && (!GameMap.isOpen(x - 9, y + (dy > 0 ? dy : -dy)) || !GameMap.isOpen(x + 9, y + (dy > 0 ? dy : -dy)))) {
            lastX = x;
            lastY = y;
            wasFacingLeft = facingLeft;
        }
        if (dy > 0) {
            // Falling needs both foot probes, 9 px either side of x, to be open at the new height.
            if (GameMap.isOpen(x - 9, y + dy) && GameMap.isOpen(x + 9, y + dy)) {
                byte i;
                // While standing on an actor whose type is neither 7 nor 12, the player rests on
                // it at y - height + 3 instead of falling.
                if (GameWorld.hitActorIndex < 0 || world.actors[GameWorld.hitActorIndex].type == 7 || world.actors[GameWorld.hitActorIndex].type == 12) {
                    if ((i = findCollidingEnemy()) >= 0 && world.enemies[i].state == 8) {
                        // An enemy in state 8 pushes the player out by half its width plus the
                        // 12 px half-width.
                        if (world.enemies[i].posX - x > 0 && !facingLeft) {
                            x = (short) (world.enemies[i].posX - (world.enemies[i].width >> 1) - 12);
                        } else if (world.enemies[i].posX - x < 0 && facingLeft) {
                            x = (short) (world.enemies[i].posX + (world.enemies[i].width >> 1) + 12);
                        }
                    }
                    y += dy;
                    if (state != 4 && state != 7 && state != 9 && state != 15) {
                        // Any fall that isn't already a jump or fall state becomes state 9, which
                        // is how walking off an edge starts falling.
                        setState(9);
                    }
                } else {
                    y = (short) (world.actors[GameWorld.hitActorIndex].y - world.actors[GameWorld.hitActorIndex].height + 3);
                    land();
                }
            } else {
                // Blocked ground snaps the feet to the 16 px row: y 94 with dy 5 gives 99 / 16 *
                // 16 = 96, then land ends a jump or fall.
                y = (short) ((y + dy) / 16 * 16);
                land();
            }
        } else if (dy < 0) {
            // Rising probes 40 px above the new feet, at head height. If blocked, y snaps to the
            // 16 px row of y + dy; for example, 100 - 15 = 85 gives 80.
            y = (short) (GameMap.hasHeadroom(x - 9, y + dy - 40) && GameMap.hasHeadroom(x + 9, y + dy - 40) ? y + dy : (y + dy) / 16 * 16);
        }
        if (dx != 0) {
            byte found;
            if (facingLeft) {
                // The leading edge is probed 12 px out, at the feet and at head height.
                if (GameMap.isPassable(x - 12 - dx, y - 2) && GameMap.isPassable(x - 12 - dx, y - 40)) {
                    // A hit actor of type 12 blocks movement to the left, and moving right
                    // places the player against it.
                    if (GameWorld.hitActorIndex < 0 || world.actors[GameWorld.hitActorIndex].type != 12) {
                        x -= dx;
                        if ((found = findCollidingEnemy()) >= 0 && world.enemies[found].state == 8 && world.enemies[found].posX - x <= 0) {
                            x = (short) (world.enemies[found].posX + (world.enemies[found].width >> 1) + 12);
                        }
                    }
                } else {
                    // A blocked side places x by the 16 px column of x + dx and also counts as a
                    // landing, ending a jump or fall.
                    x = (short) ((x + dx) / 16 * 16 + 16 + 12);
                    land();
                }
            } else if (GameMap.isPassable(x + 12 + dx, y - 2) && GameMap.isPassable(x + 12 + dx, y - 40)) {
                // Moving right with a hit actor of type 12 sets x to that actor's left edge minus
                // the 12 px half-width instead of stepping.
                if (GameWorld.hitActorIndex >= 0 && world.actors[GameWorld.hitActorIndex].type == 12) {
                    x = (short) (world.actors[GameWorld.hitActorIndex].x - (world.actors[GameWorld.hitActorIndex].width >> 1) - 12);
                } else {
                    x += dx;
                    if ((found = findCollidingEnemy()) >= 0 && world.enemies[found].state == 8 && world.enemies[found].posX - x > 0) {
                        x = (short) (world.enemies[found].posX - (world.enemies[found].width >> 1) - 12);
                    }
                }
            } else {
                x = (short) ((x + dx) / 16 * 16 - 12);
                land();
            }
            // These two lines keep x within cameraX + 12 to cameraX + 128. With cameraX 0, x 5
            // becomes max(-7, 0) = 0 and then 12, and x 200 becomes 188 and then 128.
            x = (short) Math.max(x - 12, GameMap.cameraX);
            x = (short) Math.min(x + 12, GameMap.cameraX + 128);
        }
        // Once x passes bossArena[0] on levels 3, 7 or 12, inBossArena stays set until reset, and
        // x is held inside the camera window even without horizontal movement.
        if (!GameWorld.inBossArena && x >= SpriteData.bossArena[0] && (GameWorld.level == 3 || GameWorld.level == 7 || GameWorld.level == 12)) {
            GameWorld.inBossArena = true;
        }
        if (GameWorld.inBossArena) {
            x = (short) Math.max(x - 12, GameMap.cameraX);
            x = (short) Math.min(x + 12, GameMap.cameraX + 128);
        }
    }

    private void land() {
        if (state == 4 || state == 7 || state == 9) {
            setState(1);
        }
    }

    public final void updateHitBox() {
        // Per frame: x offset, y offset, width, height
        short[][] attackBoxes = new short[][]{{-32, 0, 42, 48, -15, 0, 47, 33, -15, 0, 47, 33, -26, 1, 48, 39, -25, 1, 40, 39, -26, 1, 54, 35, -11, 1, 36, 46, -12, 1, 40, 36, -12, 1, 37, 36, -25, 1, 40, 39, -20, 1, 42, 30, -22, -5, 54, 53, -54, -7, 65, 58, -54, -7, 65, 58, -11, -7, 57, 42, -11, -7, 51, 42, -26, 1, 48, 39},
                {-15, 3, 51, 50, -15, 3, 51, 50, -10, 1, 41, 45, -22, 2, 62, 54, -22, 2, 60, 52, -22, 2, 65, 43, -15, 3, 47, 40, -15, 3, 51, 50}};
        // Only state 18 uses the second row; state 8 and every other state read the first. frame
        // must stay within the chosen row's boxes: 17 in the first row and 8 in the second.
        int set = 0;
        if (state == 8) {
            set = 0;
        } else if (state == 18) {
            set = 1;
        }
        hitW = attackBoxes[set][frame * 4 + 2];
        hitH = attackBoxes[set][frame * 4 + 3];
        // The x offset is applied toward the facing side. Facing right at x 100, frame 0 gives
        // width 42 and hitX 100 + 32 - 42 = 90; facing left gives 100 - 32 = 68. hitY puts the
        // bottom of the box at y plus the y offset.
        hitX = (short) (facingLeft ? x + attackBoxes[set][frame * 4] : x - attackBoxes[set][frame * 4] - hitW);
        hitY = (short) (y + attackBoxes[set][frame * 4 + 1] - hitH);
    }

    private void attackNearby() {
        updateHitBox();
        if (world.enemies != null) {
            for (int i = 0; i < world.enemies.length; ++i) {
                // Enemy boxes are centred on posX with their bottom at posY. Only on-screen
                // enemies that are not already hurt, dying or dead (11, 13, 14) are hit.
                if (SceneRenderer.isOnScreen(world.enemies[i]) && SceneRenderer.intersects(hitX, hitY, hitW, hitH, world.enemies[i].posX - (world.enemies[i].width >> 1), world.enemies[i].posY - world.enemies[i].height, world.enemies[i].width, world.enemies[i].height) && world.enemies[i].state != 11 && world.enemies[i].state != 13 && world.enemies[i].state != 14) {
                    if (world.enemies[i].type == 12) {
                        Random r = new Random();
                        // A type 12 enemy ignores the hit when the roll, from 0 to 9, is above 4.
                        // That returns from the whole method, so enemies later in the array are
                        // not checked on that tick.
                        int roll = Math.abs(r.nextInt() % 10);
                        if (roll > 4) {
                            return;
                        }
                    }
                    world.enemies[i].slide((short) 5);
                    world.enemies[i].setState(11, 0);
                }
            }
        }
    }

    /**
     * Returns the index of the first live enemy overlapping the player's 24 by 40 body box, or -1
     * when none overlaps or the enemy array is null. move uses it to push the player out of
     * enemies in state 8.
     */
    private byte findCollidingEnemy() {
        if (world.enemies != null) {
            for (int i = 0; i < world.enemies.length; ++i) {
                if (!world.enemies[i].dead && SceneRenderer.intersects(x - 12, y - 40, 24, 40, world.enemies[i].posX - (world.enemies[i].width >> 1), world.enemies[i].posY - world.enemies[i].height, world.enemies[i].width, world.enemies[i].height)) {
                    return (byte) i;
                }
            }
        }
        return -1;
    }
}
