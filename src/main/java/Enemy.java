/*
 * Drives one enemy in a level: the constructor reads a short[] spawn record, update() runs each
 * tick and render() draws it. update() picks an AI routine by type (9 to 14) that reads the player
 * and may call setState. It then chooses an animation row for the current state and steps it with
 * advanceFrame, which can chain into a next state when the row ends. setState is the only path for
 * state changes and takes 30 health for states 11 and 12, switching to state 13 when health
 * reaches zero or less. Shots live in bullets and fragments, which render() both moves and draws,
 * so they advance only while screen 5 is shown.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Enemy {

    /**
     * World whose player each AI routine reads and which is passed to every Actor this enemy
     * spawns.
     */
    public GameWorld game;

    /**
     * Foot anchor: hitboxes and the player box extend upward from the y value, and bullets spawn
     * relative to both.
     */
    public short posX;
    public short posY;
    /**
     * Spawn point; patrol bands are centred on homeX, and bosses go back here when the player
     * leaves SpriteData.bossArena.
     */
    public short homeX;
    public short homeY;
    /**
     * Set by initSize per type; used for detection windows and shot offsets, and left at zero for
     * types outside 9 to 14.
     */
    public short width;
    public short height;

    /**
     * Used only by type 14 in state 1, and starts at 100 so its first check there already passes
     * the "> 10" test.
     */
    private short waitTicks;
    /**
     * Half-width of the patrol band around homeX; chases end once posX is more than twice this
     * from homeX.
     */
    public short range;

    /**
     * Chooses stats, size, hitbox and AI; values outside 9 to 14 keep the defaults and do nothing
     * in update().
     */
    public byte type;
    public byte state;

    /**
     * Starts at 100 unless the type sets it; each hit taken through setState removes 30.
     */
    public short health;
    public byte speed;
    /**
     * Vertical step that moveTowardPlayer applies each tick for type 10.
     */
    public byte fallSpeed;

    public boolean movingLeft;
    public boolean dead;

    /**
     * Signed vertical step worked out by moveTowardPlayer and added to posY.
     */
    public byte vy;

    /**
     * Sprite frame id copied from SpriteData.animations; the AI also reads it to time strikes and
     * shots.
     */
    private byte frame;
    /**
     * Index into the current animation row; it equals the row length once the last frame has been
     * shown.
     */
    private byte frameStep;
    private byte animIndex;

    /**
     * Top-left corner of the hitbox that updateHitbox writes, with boxWidth and boxHeight as its
     * size.
     */
    public short hitX;
    public short hitY;
    public short boxWidth;
    public short boxHeight;

    /**
     * Multi-use counter: contact ticks before a strike for types 9, 10 and 12, ticks before a
     * charge for type 13, and the volley clock of type 14.
     */
    private short actionCount;
    /**
     * Cooldown for type 11 shots; it grows only in state 2 and is cleared whenever a fragment is
     * spawned.
     */
    private short shotTimer;
    /**
     * Counts ticks after a death animation ends; render() blinks the sprite while it runs.
     */
    private short attackTicks;
    /**
     * Allocated with three slots only for type 11; render() moves and draws any non-null entries.
     */
    public Actor[] fragments;
    public Actor[] bullets;

    /**
     * args[0] is the type and args[1], args[2] the spawn position; the rest of the record is not
     * read here.
     */
    public Enemy(GameWorld game, short[] args) {
        this.game = game;
        type = (byte) args[0];
        posX = args[1];
        // The spawn y is moved up by 16 px before it is stored as both current and home position.
        posY = (short) (args[2] - 16);
        homeX = posX;
        homeY = posY;
        health = 100;

        switch (type) {
        case 9:
            range = 50;
            speed = 6;
            fallSpeed = 0;
            // Above level 8 this type gets four times the default health.
            health = (GameWorld.level > 8) ? (short) 400 : (short) 100;
            break;
        case 10:
            if (GameWorld.level > 8) {
                range = 100;
                speed = (byte) ((GameWorld.level == 8) ? 0 : 6);
                fallSpeed = 6;
                health = 400;
            } else {
                // At level 8 or below health stays at 100, and exactly at level 8 speed is 0, so
                // turnAndMove and patrolSimple leave posX unchanged.
                range = 100;
                speed = (byte) ((GameWorld.level == 8) ? 0 : 6);
                fallSpeed = 6;
                health = 100;
            }
            break;
        case 11:
            // Type 11 never moves and only shoots, so speed and range stay 0.
            speed = 0;
            fallSpeed = 0;
            range = 0;
            fragments = new Actor[3];
            break;
        case 12:
            speed = 6;
            fallSpeed = 0;
            range = 200;
            health = 300;
            break;
        case 13:
            speed = 6;
            fallSpeed = 0;
            range = 200;
            health = 600;
            break;
        case 14:
            speed = 6;
            fallSpeed = 0;
            range = 200;
            health = 1000;
            break;
        }

        // Every type starts in state 2 facing left; type 10 turns this into state 10 on its first
        // update.
        movingLeft = true;
        state = 2;
        dead = false;
        vy = 0;
        actionCount = 0;
        shotTimer = 0;
        attackTicks = 0;
        waitTicks = 100;
        // initSize must run after type is set, because width and height depend on it.
        initSize();
    }

    /**
     * Each tick the AI runs before the animation switch, so a state it sets is animated in the
     * same tick. Most branches pass advanceFrame the state to enter when the row ends, which forms
     * each type's cycle.
     */
    public final void update() {
        switch (type) {
        case 9:
            think(game.player, this);
            switch (state) {
            case 5:
            case 2:
                animIndex = 0;
                // Patrol and chase rows loop; the -1 animation argument is never used because -1
                // only loops.
                advanceFrame(-1, -1);
                break;
            case 8:
                animIndex = 1;
                // After the strike row ends the enemy goes back to chasing in state 5.
                advanceFrame(5, 0);
                break;
            case 13:
                animIndex = 3;
                // The death row holds its last frame; after it, attackTicks runs 9 more ticks
                // before state 14.
                advanceFrame(-100, 0);
                if (frameStep >= SpriteData.animations[type][animIndex].length && ++attackTicks > 8) {
                    attackTicks = 0;
                    setState(14, 0);
                }
                break;
            case 14:
                // State 14 only forces health to 0 and raises dead.
                health = 0;
                dead = true;
                break;
            case 11:
                animIndex = 2;
                // A hit row plays once and then returns to the chase.
                advanceFrame(5, 0);
                break;
            case 12:
                animIndex = 2;
                advanceFrame(5, 0);
                break;
            }
            break;
        case 10:
            // Type 10 uses its own AI, where state 10 patrols without the map checks and state 5
            // can also move vertically.
            interact(game.player, this);
            switch (state) {
            case 5:
            case 10:
                animIndex = 0;
                advanceFrame(-1, 0);
                break;
            case 8:
                animIndex = 1;
                advanceFrame(5, 0);
                break;
            case 13:
                animIndex = 3;
                advanceFrame(-100, 0);
                if (frameStep >= SpriteData.animations[type][animIndex].length && ++attackTicks > 8) {
                    setState(14, 0);
                }
                break;
            case 14:
                health = 0;
                dead = true;
                break;
            case 11:
                animIndex = 2;
                advanceFrame(5, 0);
                break;
            case 12:
                animIndex = 2;
                advanceFrame(5, 0);
                break;
            case 2:
                // State 2 is never kept for this type; it is turned into state 10 at once.
                setState(10, 0);
                break;
            }
            break;
        case 11:
            // Bullet contact is checked every tick in update(), while bullet movement happens in
            // render().
            updateShooting(game.player, this);
            checkChildHits();
            switch (state) {
            case 2:
                animIndex = 0;
                advanceFrame(-1, 0);
                break;
            case 8:
                animIndex = 1;
                // After the firing row the turret goes back to waiting in state 2.
                advanceFrame(2, 0);
                break;
            case 13:
                animIndex = 3;
                advanceFrame(-100, 0);
                if (frameStep >= SpriteData.animations[type][animIndex].length && ++attackTicks > 8) {
                    setState(14, 0);
                }
                break;
            case 14:
                health = 0;
                dead = true;
                break;
            case 11:
                animIndex = 2;
                advanceFrame(2, 0);
                break;
            case 12:
                animIndex = 2;
                advanceFrame(2, 0);
                break;
            }
            break;
        case 12:
            think(game.player, this);
            switch (state) {
            case 5:
            case 2:
                animIndex = 0;
                advanceFrame(-1, 0);
                break;
            case 8:
                // Type 12 shares think() with type 9 but uses row 3 to strike and row 2 for death.
                animIndex = 3;
                advanceFrame(2, 0);
                break;
            case 13:
                animIndex = 2;
                advanceFrame(-100, 0);
                // Types 12 to 14 do not go to state 14 from here; once the death animation has
                // played out they only set GameWorld.bossDefeated.
                if (frameStep >= SpriteData.animations[type][animIndex].length) {
                    attackTicks = 0;
                    GameWorld.bossDefeated = true;
                }
                break;
            case 14:
                health = 0;
                dead = true;
                break;
            case 11:
                animIndex = 1;
                advanceFrame(2, 0);
                break;
            case 12:
                animIndex = 1;
                advanceFrame(2, 0);
                break;
            }
            break;
        case 13:
            updateCombat(game.player, this);
            switch (state) {
            case 1:
            case 2:
                animIndex = 0;
                advanceFrame(-1, 0);
                break;
            case 8:
                animIndex = 4;
                // State 8 is a charge: the boss moves speed px per tick toward its facing side
                // while the row plays, then goes back to state 1.
                advanceFrame(1, 0);
                posX = (short) (posX + (movingLeft ? -speed : speed));
                break;
            case 13:
                animIndex = 2;
                advanceFrame(-100, 0);
                if (frameStep >= SpriteData.animations[type][animIndex].length) {
                    attackTicks = 0;
                    GameWorld.bossDefeated = true;
                }
                break;
            case 14:
                health = 0;
                dead = true;
                break;
            case 15:
                animIndex = 6;
                // State 15 plays once and goes back to state 1, where the boss again decides to
                // charge, spray or move.
                advanceFrame(1, 0);
                break;
            case 16:
                animIndex = 5;
                // State 16 plays its row and then moves to state 15, where updateCombat places the
                // boss next to the player.
                advanceFrame(15, 0);
                break;
            case 17:
                animIndex = 3;
                // After a spray the boss moves away through state 16.
                advanceFrame(16, 0);
                break;
            case 11:
            case 12:
                animIndex = 1;
                // A hit sends the boss into state 16, so being struck makes it move.
                advanceFrame(16, 0);
                break;
            }
            break;
        case 14:
            updateMovement(game.player, this);
            switch (state) {
            case 2:
                animIndex = 0;
                // Unlike the other types, state 2 does not loop here: one pass of row 0 leads to
                // state 1.
                advanceFrame(1, 0);
                break;
            case 8:
                animIndex = 5;
                // Row 5 holds its last frame until actionCount passes 25; updateMovement restarts
                // the row once at 10, so frame 2 fires twice.
                if (actionCount > 25)
                    advanceFrame(1, 0);
                else
                    advanceFrame(-100, 0);
                break;
            case 13:
                animIndex = 2;
                advanceFrame(-100, 0);
                if (frameStep >= SpriteData.animations[type][animIndex].length) {
                    attackTicks = 0;
                    GameWorld.bossDefeated = true;
                }
                break;
            case 14:
                health = 0;
                dead = true;
                break;
            case 15:
                animIndex = 4;
                advanceFrame(1, 0);
                break;
            case 16:
                animIndex = 3;
                // After state 16 the boss shows anim 4 in state 15, where updateMovement places it
                // beside the player.
                advanceFrame(15, 4);
                break;
            case 1:
                animIndex = 0;
                advanceFrame(-1, 0);
                break;
            case 11:
            case 12:
                animIndex = 1;
                // A hit sends the boss to state 16, which then moves it.
                advanceFrame(16, 3);
                break;
            }
            break;
        }
    }

    /**
     * Nothing is drawn or moved unless MainCanvas.screen is 5.
     */
    public final void render(Graphics g) {
        if (MainCanvas.screen == 5) {
            // Hidden when dead; during the post-death count it is hidden on odd ticks once
            // attackTicks passes 4, which makes it blink.
            if (state != 14
                    && (state != 13 || attackTicks <= 4 || attackTicks % 2 == 0)) {
                SceneRenderer.drawLayout(g, type, animIndex, frame, posX, posY,
                        movingLeft);
            }
            // Every bullet is moved before any is drawn, so all appear at their new positions in
            // the same frame.
            if (bullets != null) {
                for (int i = 0; i < bullets.length; i++) {
                    if (bullets[i] != null)
                        bullets[i].update();
                }
                for (int i = 0; i < bullets.length; i++) {
                    if (bullets[i] != null)
                        bullets[i].render(g);
                }
            }
            // Each fragment is moved and drawn in one step, slot by slot.
            if (fragments != null) {
                for (int i = 0; i < fragments.length; i++) {
                    if (fragments[i] != null) {
                        fragments[i].update();
                        fragments[i].render(g);
                    }
                }
            }
        }
    }

    /**
     * Hits (s 11 or 12) are ignored while already hit, dying, dead or in state 16; otherwise each
     * costs 30 health. From 100 health, four hits give 70, 40, 10, then -20, and the fourth
     * becomes state 13. Any accepted change restarts the animation; update() usually replaces the
     * anim value on its next pass.
     */
    public final void setState(int s, int anim) {
        if (s == 11 || s == 12) {
            if (state == 11 || state == 12 || state == 13 || state == 14
                    || state == 16) {
                return;
            }
            health -= 30;
            if (health <= 0)
                s = 13;
        }
        frameStep = 0;
        frame = 0;
        state = (byte) s;
        animIndex = (byte) anim;
    }

    // Hitbox per type as {x offset, y offset, width, height}, mirrored when facing right.
    private void updateHitbox() {
        short[] hb;
        switch (type) {
        case 9:
            hb = new short[] { -21, 1, 37, 35 };
            break;
        case 10:
            hb = new short[] { -23, 9, 44, 43 };
            break;
        case 11:
            hb = new short[] { -23, 9, 44, 43 };
            break;
        case 12:
            hb = new short[] { -18, 0, 70, 70 };
            break;
        case 13:
            hb = new short[] { -24, 0, 56, 42 };
            break;
        default:
            hb = new short[] { -21, 1, 37, 35 };
            break;
        }

        try {
            boxWidth = hb[2];
            boxHeight = hb[3];
            // When the enemy is right of the player the offsets apply as listed, otherwise the box
            // is mirrored. Type 9 at posX 100 covers 79 to 116 in the first case and 84 to 121 in
            // the second.
            if ((posX - game.player.x) > 0) {
                hitX = (short) (posX + hb[0]);
                // hb[1] moves the box down from the feet, and the box extends boxHeight upward
                // from there.
                hitY = (short) (posY + hb[1] - boxHeight);
            } else {
                hitX = (short) (posX - hb[0] - boxWidth);
                hitY = (short) (posY + hb[1] - boxHeight);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Type 14 has a size here but uses the default hitbox in updateHitbox.
     */
    private void initSize() {
        switch (type) {
        case 9:
            width = 27;
            height = 37;
            break;
        case 10:
            width = 44;
            height = 45;
            break;
        case 11:
            width = 27;
            height = 37;
            break;
        case 12:
            width = 75;
            height = 50;
            break;
        case 13:
            width = 44;
            height = 49;
            break;
        case 14:
            width = 40;
            height = 55;
            break;
        }
    }

    // At the end of an animation: a non-negative nextState switches state, -1 loops,
    // any other negative value holds the last frame.
    private final void advanceFrame(int nextState, int nextAnim) {
        // True only after the last frame of the row has been shown on the previous tick.
        if (frameStep >= SpriteData.animations[type][animIndex].length) {
            if (nextState < 0) {
                if (nextState != -1) {
                    return;
                }
                frameStep = 0;
            } else {
                frameStep = 0;
                frame = SpriteData.animations[type][animIndex][frameStep];
                setState(nextState, nextAnim);
                return;
            }
        }
        // For a three-frame row the ticks show entries 0, 1 and 2; on the fourth tick a looping
        // row shows entry 0 again.
        frame = SpriteData.animations[type][animIndex][frameStep];
        ++frameStep;
    }

    /**
     * AI for types 9 and 12: state 2 patrols, state 5 chases and state 8 checks whether the strike
     * lands.
     */
    private final void think(Player p, Enemy e) {
        switch (e.state) {
        case 2:
            patrol(p, e, 0);
            break;
        case 5:
            approachAndAttack(p, e);
            break;
        case 8:
            tryHitPlayer(p, e);
            break;
        }
    }

    /**
     * AI for type 10; states 1 and 2 do nothing here because update() moves state 2 into state 10.
     */
    private final void interact(Player p, Enemy e) {
        switch (e.state) {
        case 1:
        case 2:
            break;
        case 5:
            // At level 8 the chase stops once the player is to the right and the enemy is at or
            // left of the camera's left edge.
            if (GameWorld.level == 8 && p.x - e.posX > 0 && e.posX <= GameMap.cameraX) {
                e.setState(10, 0);
            } else {
                turnAndMove(p, e);
                moveTowardPlayer(p, e);
                // It gives up when the player is more than 128 px away on either axis or it is
                // more than twice range from home; range 100 and homeX 500 allow 300 to 700.
                if (Math.abs(e.posX - p.x) > 128 || Math.abs(e.posY - p.y) > 128
                        || e.posX > e.homeX + (e.range << 1)
                        || e.posX < e.homeX - (e.range << 1)) {
                    e.setState(10, 0);
                }
            }
            break;
        case 8:
            tryHitPlayer(p, e);
            break;
        case 10:
            patrolSimple(p, e);
            break;
        }
    }

    /**
     * Type 11 turret: in state 2 it waits and watches, and each entry to state 8 adds one
     * fragment. On the third entry it also fires four bullets and clears the fragments.
     */
    private static final void updateShooting(Player p, Enemy e) {
        switch (e.state) {
        case 2:
            ++e.shotTimer;
            // It fires only when the player is within height px vertically, at most 80 px away on
            // the side it faces, no volley is still alive and shotTimer has passed 20.
            if (Math.abs(e.posY - p.y) < e.height) {
                if (e.movingLeft) {
                    if (e.posX - p.x >= 0 && e.posX - p.x <= 80 && e.bullets == null && e.shotTimer > 20) {
                        e.setState(8, 1);
                    }
                } else if (e.posX - p.x <= 0 && p.x - e.posX <= 80 && e.bullets == null && e.shotTimer > 20) {
                    e.setState(8, 1);
                }
            }
            // The volley is dropped only once all four bullets are outside the 128 px wide view;
            // with cameraX 0, a bullet at x 140 and width 8 starts at 136, which is outside.
            if (e.bullets != null) {
                int count = 0;
                for (int i = 0; i < e.bullets.length; i++) {
                    if (e.bullets[i].x - (e.bullets[i].width >> 1) > GameMap.cameraX + 128
                            || e.bullets[i].x + (e.bullets[i].width >> 1) < GameMap.cameraX) {
                        ++count;
                    }
                }
                if (count >= e.bullets.length)
                    e.bullets = null;
            }
            break;
        case 8:
            // Filled slots are skipped and the first empty slot gets a fragment. shotTimer falls
            // to 0, so later ticks in this state return at once, and only filling the last slot
            // goes on to the volley.
            for (int i = 0; i < e.fragments.length; i++) {
                if (e.shotTimer == 0)
                    return;
                if (e.fragments[i] == null) {
                    short[] pos = { 16, 17, (short) (e.posX - 10), (short) (e.posY - (e.height >> 1)),
                            0, 8, 4, 0 };
                    e.fragments[i] = new Actor(e.game, pos);
                    e.shotTimer = 0;
                    if (i != e.fragments.length - 1)
                        return;
                }
            }

            if (e.movingLeft) {
                if (e.bullets == null) {
                    // Four bullets are placed ahead of the front edge at 16 px spacing and 9 px
                    // below the feet.
                    short[][] bl = {
                        { 3, 2, (short) (e.posX - (e.width >> 1) - 64 + 16), (short) (e.posY + 9), 0, 0, 0, 0 },
                        { 3, 2, (short) (e.posX - (e.width >> 1) - 16 + 16), (short) (e.posY + 9), 0, 0, 0, 0 },
                        { 3, 2, (short) (e.posX - (e.width >> 1) - 32 + 16), (short) (e.posY + 9), 0, 0, 0, 0 },
                        { 3, 2, (short) (e.posX - (e.width >> 1) - 48 + 16), (short) (e.posY + 9), 0, 0, 0, 0 } };
                    e.bullets = new Actor[4];
                    for (int i = 0; i < e.bullets.length; i++) {
                        e.bullets[i] = new Actor(e.game, bl[i]);
                    }
                    // Clearing the fragments makes the next charge start again from the first
                    // slot.
                    e.actionCount = 0;
                    for (int i = 0; i < e.fragments.length; i++)
                        e.fragments[i] = null;
                }
            } else if (e.bullets == null) {
                short[][] bl = {
                    { 3, 2, (short) (e.posX + (e.width >> 1) + 64), (short) (e.posY + 9), 0, 0, 0, 0 },
                    { 3, 2, (short) (e.posX + (e.width >> 1) + 16), (short) (e.posY + 9), 0, 0, 0, 0 },
                    { 3, 2, (short) (e.posX + (e.width >> 1) + 32), (short) (e.posY + 9), 0, 0, 0, 0 },
                    { 3, 2, (short) (e.posX + (e.width >> 1) + 48), (short) (e.posY + 9), 0, 0, 0, 0 } };

                e.bullets = new Actor[4];
                for (int i = 0; i < e.bullets.length; i++) {
                    e.bullets[i] = new Actor(e.game, bl[i]);
                }
                e.actionCount = 0;
                for (int i = 0; i < e.fragments.length; i++)
                    e.fragments[i] = null;
            }
            break;
        }
    }

    /**
     * AI for type 14. State 2 keeps a set distance, state 1 chooses between a volley and a move,
     * state 15 places the boss, and state 8 fires volleys on frame 2.
     */
    private static final void updateMovement(Player p, Enemy e) {
        // After the first delayed shot the second one is fired from the regular height.
        int index = 1;
        switch (e.state) {
        case 16:
        case 11:
        case 12:
            break;
        case 8:
            // During a volley the boss keeps turning to face the player.
            e.movingLeft = e.posX - p.x > 0;
            if (e.frame == 2) {
                if (e.bullets == null)
                    e.bullets = new Actor[10];
                for (int i = 0; i < e.bullets.length; i++) {
                    // Dead bullets are cleared so their slots can be reused.
                    if (e.bullets[i] != null && e.bullets[i].dead)
                        e.bullets[i] = null;
                    if (e.bullets[i] == null) {
                        // While actionCount is under 5, one shot goes into the first free slot
                        // each tick; from 5 to 10 none are fired.
                        if (e.actionCount < 5) {
                            short[] p1 = { 5, 15,
                                    (short) (e.posX + (e.movingLeft ? -(e.width >> 1) : (e.width >> 1))),
                                    (short) (e.posY - (e.height >> 1)), 1000, 12, 0,
                                    (short) (e.movingLeft ? 0 : 1) };
                            e.bullets[i] = new Actor(e.game, p1);
                            break;
                        }
                        // Past 10, the first free slot gets a shot 12 px lower and the next free
                        // slot one at the usual height.
                        if (e.actionCount > 10) {
                            if (index == 0) {
                                short[] p2 = { 5, 15,
                                        (short) (e.posX + (e.movingLeft ? -(e.width >> 1) : (e.width >> 1))),
                                        (short) (e.posY - (e.height >> 1)), 1000, 12, 0,
                                        (short) (e.movingLeft ? 0 : 1) };
                                e.bullets[i] = new Actor(e.game, p2);
                                break;
                            }
                            short[] p2 = { 5, 15, (short) (e.posX + (e.movingLeft ? -(e.width >> 1) : (e.width >> 1))),
                                    (short) (e.posY + 12 - (e.height >> 1)), 1000, 12,
                                    0, (short) (e.movingLeft ? 0 : 1) };
                            e.bullets[i] = new Actor(e.game, p2);
                            index = 0;
                        }
                    }
                }
            }
            // The row restarts only when actionCount reaches 10, since 20 fails the second test.
            if (++e.actionCount % 10 == 0 && e.actionCount < 20)
                e.frameStep = 0;
            break;
        case 2:
            // Closer than 100 px it walks away from the player, farther than 130 px it walks
            // toward them, and in between it keeps its heading.
            if (Math.abs(e.posX - p.x) < 100)
                e.movingLeft = (e.posX - p.x < 0);
            else if (Math.abs(e.posX - p.x) > 130)
                e.movingLeft = (e.posX - p.x > 0);
            e.posX = (short) (e.posX + (e.movingLeft ? -e.speed : e.speed));
            break;
        case 1:
            // bossArena holds x, y, width and height; the player must be strictly inside it.
            if (p.x > SpriteData.bossArena[0]
                    && p.x < SpriteData.bossArena[0] + SpriteData.bossArena[2]
                    && p.y > SpriteData.bossArena[1]
                    && p.y < SpriteData.bossArena[1] + SpriteData.bossArena[3]) {
                if (++e.waitTicks > 10) {
                    // A volley needs a horizontal gap of 100 to 150 px with the player's feet at
                    // most 19 px above the boss's feet and not below them.
                    if (Math.abs(e.posX - p.x) > 100 && Math.abs(e.posX - p.x) < 150
                            && e.posY - p.y < 20 && e.posY - p.y >= 0) {
                        e.waitTicks = 0;
                        e.actionCount = 0;
                        e.setState(8, 1);
                    } else if (p.state != 3 && p.state != 4 && p.state != 17) {
                        e.setState(16, 6);
                    }
                }
            } else if (e.posX != e.homeX || e.posY != e.homeY) {
                e.setState(16, 6);
            }
            break;
        case 15:
            if (p.x > SpriteData.bossArena[0]
                    && p.x < SpriteData.bossArena[0] + SpriteData.bossArena[2]
                    && p.y > SpriteData.bossArena[1]
                    && p.y < SpriteData.bossArena[1] + SpriteData.bossArena[3]) {
                // Puts the boss 105 px from the player on the side toward the arena centre; with
                // arena x 0, width 256 and the player at 200, posX becomes 95.
                e.posY = (short) (p.y + 5);
                e.posX = (short) ((p.x > SpriteData.bossArena[0] + (SpriteData.bossArena[2] >> 1))
                        ? p.x - 100 - 5 : p.x + 100 + 5);
                e.movingLeft = (e.posX - p.x > 0);
            } else {
                e.posX = e.homeX;
                e.posY = e.homeY;
            }
            break;
        }
    }

    /**
     * AI for type 13. States 1 and 2 choose among charge, spray and move, state 8 checks charge
     * contact, state 15 places the boss and state 17 fires the spray.
     */
    private static final void updateCombat(Player p, Enemy e) {
        switch (e.state) {
        case 8:
            // The player box is 24 px wide and 40 px tall, centred on p.x with its bottom at p.y;
            // every tick of overlap during the charge hits the player.
            e.updateHitbox();
            short h1x = e.hitX, h1y = e.hitY, h1w = e.boxWidth, h1h = e.boxHeight;
            int h2x = p.x - 12, h2y = p.y - 40, h2w = 24, h2h = 40;
            if (SceneRenderer.intersects(h1x, h1y, h1w, h1h, h2x, h2y, h2w, h2h)) {
                p.setState(11);
            }
            break;
        case 16:
        case 11:
        case 12:
            break;
        case 17:
            // Ten bullets spread out from the body: two straight up and down, and four to each
            // side at rising and falling angles.
            if (e.frame == 4) {
                e.bullets = new Actor[10];
                short[][] b = {
                    { 10, 18, e.posX, (short) (e.posY - e.height - 5), 0, 0, -10, 0 },
                    { 10, 18, e.posX, (short) (e.posY + 5), 0, 0, 10, 0 },
                    { 10, 18, (short) (e.posX - 20), (short) (e.posY - 60), 0, -10, -10, 0 },
                    { 10, 18, (short) (e.posX - 30), (short) (e.posY - 40), 0, -10, -5, 0 },
                    { 10, 18, (short) (e.posX - 30), (short) (e.posY - 20), 0, -10, 5, 0 },
                    { 10, 18, (short) (e.posX - 20), (short) (e.posY - 0), 0, -10, 10, 0 },
                    { 10, 18, (short) (e.posX + 20), (short) (e.posY - 60), 0, 10, -10, 0 },
                    { 10, 18, (short) (e.posX + 30), (short) (e.posY - 40), 0, 10, -5, 0 },
                    { 10, 18, (short) (e.posX + 30), (short) (e.posY - 20), 0, 10, 5, 0 },
                    { 10, 18, (short) (e.posX + 20), (short) (e.posY - 0), 0, 10, 10, 0 } };
                for (int i = 0; i < b.length; i++)
                    e.bullets[i] = new Actor(e.game, b[i]);
            }
            break;
        case 15:
            if (p.x > SpriteData.bossArena[0]
                    && p.x < SpriteData.bossArena[0] + SpriteData.bossArena[2]
                    && p.y > SpriteData.bossArena[1]
                    && p.y < SpriteData.bossArena[1] + SpriteData.bossArena[3]) {
                e.posY = (short) (p.y + 5);
                // State 15 places the enemy 75 px from the player, on the side toward the middle
                // of the area and 5 px lower. With bossArena x 0 and width 256 and the player at
                // 200, the enemy goes to 125.
                e.posX = (short) ((p.x > SpriteData.bossArena[0] + (SpriteData.bossArena[2] >> 1))
                        ? p.x - 80 + 5 : p.x + 80 - 5);
                e.movingLeft = (e.posX - p.x > 0);
            } else {
                e.posX = e.homeX;
                e.posY = e.homeY;
            }
            break;
        case 1:
        case 2:
            if (p.x > SpriteData.bossArena[0]
                    && p.x < SpriteData.bossArena[0] + SpriteData.bossArena[2]
                    && p.y > SpriteData.bossArena[1]
                    && p.y < SpriteData.bossArena[1] + SpriteData.bossArena[3]) {
                // Within 80 px and the same vertical band as state 1 of type 14, the sixth
                // qualifying tick starts a charge.
                if (Math.abs(e.posX - p.x) < 80 && e.posY - p.y < 20 && e.posY - p.y >= 0) {
                    if (++e.actionCount > 5) {
                        e.actionCount = 0;
                        e.movingLeft = (e.posX - p.x > 0);
                        e.setState(8, 1);
                    } else {
                        Random rng = new Random();
                        // Java's % keeps the sign, so r is 0 to 99 and the test passes on about
                        // one tick in ten.
                        int r = Math.abs((rng.nextInt() % 100));
                        // The spray is chosen only when the player is farther than half the hitbox
                        // plus 12 px.
                        if (r < 10 && Math.abs(e.posX - p.x) > (e.boxWidth >> 1) + 12) {
                            e.setState(17, 1);
                        }
                    }
                } else if (p.state != 3 && p.state != 4 && p.state != 17) {
                    e.setState(16, 6);
                }
            } else if (e.posX != e.homeX || e.posY != e.homeY) {
                e.setState(16, 6);
            }
            break;
        }
    }

    /**
     * Steps type 10 vertically toward the player by fallSpeed, moving up when both are at the same
     * y, and strikes on the sixth qualifying contact tick. The new posY is applied after the
     * contact test.
     */
    private final void moveTowardPlayer(Player p, Enemy e) {
        vy = (byte) ((p.y - e.posY > 0) ? fallSpeed : -fallSpeed);
        updateHitbox();
        short h1x = e.hitX, h1y = e.hitY, h1w = e.boxWidth, h1h = e.boxHeight;
        int h2x = p.x - 12, h2y = p.y - 40, h2w = 24, h2h = 40;
        if (SceneRenderer.intersects(h2x, h2y, h2w, h2h, h1x, h1y, h1w, h1h)
                && Math.abs(p.y - e.posY) < 10 && p.state != 11
                && p.state != 13 && !p.dead && ++e.actionCount > 5) {
            e.actionCount = 0;
            e.setState(8, 1);
        }
        e.posY += vy;
    }

    /**
     * The strike lands only on frame 1 of the strike row. For types other than 14 it is blocked
     * when the player is in state 20 and facing the enemy.
     */
    private static final void tryHitPlayer(Player p, Enemy e) {
        if (e.frame == 1) {
            if (e.type != 14 && p.state == 20
                    && !(((!p.facingLeft || p.x - e.posX <= 0) && (p.facingLeft || e.posX - p.x <= 0))))
                return;
            p.setState(11);
        }
    }

    /**
     * Patrol for think(). The chase window is homeX plus or minus (range + width/2 + 12): type 9
     * at homeX 300 watches 225 to 375. The player must also be within height/2 vertically.
     */
    private final void patrol(Player p, Enemy e, int mode) {
        if (e.homeX - e.range - (e.width >> 1) - 12 < p.x
                && e.homeX + e.range + (e.width >> 1) + 12 > p.x
                && Math.abs(p.y - e.posY) < (e.height >> 1) && !p.dead) {
            boolean back = e.posX - p.x > 0;
            // No chase starts if isOpen reports the tile at the first step toward the player.
            if (!GameMap.isOpen(posX + (back ? -speed : speed), posY + 10) && e.state != 5) {
                e.setState(5, 0);
                return;
            }
        }
        // At or past either edge of the band it turns back toward home.
        if (e.posX >= e.homeX + e.range || e.posX <= e.homeX - e.range)
            movingLeft = e.posX - e.homeX > 0;
        if (mode == 0) {
            // It turns back instead of stepping when isOpen reports the tile ahead at foot level
            // plus 10 or the next step is not passable.
            if (GameMap.isOpen(e.posX + (movingLeft ? -e.speed : e.speed), e.posY + 10)
                    || !GameMap.isPassable(e.posX + (movingLeft ? -e.speed : e.speed), e.posY)) {
                movingLeft = e.posX - e.homeX > 0;
            } else {
                e.posX = (short) (e.posX + (movingLeft ? -e.speed : e.speed));
            }
        } else if (movingLeft) {
            e.posX = (short) (e.posX - e.speed);
        } else {
            e.posX = (short) (e.posX + e.speed);
        }
    }

    /**
     * Patrol for type 10. Like patrol but the vertical window is range px, and posX moves with no
     * map checks.
     */
    private final void patrolSimple(Player p, Enemy e) {
        if (e.homeX - e.range - (e.width >> 1) - 12 < p.x
                && e.homeX + e.range + (e.width >> 1) + 12 > p.x
                && Math.abs(p.y - e.posY) < e.range && !p.dead) {
            if (e.state != 5) {
                e.setState(5, 0);
                return;
            }
        }
        if (e.posX >= e.homeX + e.range || e.posX <= e.homeX - e.range)
            movingLeft = e.posX - e.homeX > 0;
        if (movingLeft) {
            e.posX = (short) (e.posX - e.speed);
        } else {
            e.posX = (short) (e.posX + e.speed);
        }
    }

    /**
     * Turns to face the player and takes one speed-sized step toward them.
     */
    private final void turnAndMove(Player p, Enemy e) {
        e.movingLeft = e.posX - p.x > 0;
        if (movingLeft) {
            e.posX = (short) (e.posX - e.speed);
        } else {
            e.posX = (short) (e.posX + e.speed);
        }
    }

    private static final void approachAndAttack(Player p, Enemy e) {
        // The chase is abandoned as soon as the next step is not passable or isOpen reports
        // the tile ahead at posY + 10.
        if (!GameMap.isPassable(e.posX + (e.movingLeft ? -e.speed : e.speed), e.posY + 5)
                || GameMap.isOpen(e.posX + (e.movingLeft ? -e.speed : e.speed), e.posY + 10)) {
            e.setState(2, 0);
            return;
        }
        e.updateHitbox();
        // Faces the player before the overlap test, so the step below always moves toward them.
        e.movingLeft = e.posX - p.x > 0;
        short h1x = e.hitX, h1y = e.hitY, h1w = e.boxWidth, h1h = e.boxHeight;
        int h2x = p.x - 12, h2y = p.y - 40, h2w = 24, h2h = 40;
        if (SceneRenderer.intersects(h2x, h2y, h2w, h2h, h1x, h1y, h1w, h1h)) {
            // Contact counts only with feet within 10 px and the player alive and not in state 11
            // or 13; the fifth such tick starts the strike.
            if (Math.abs(p.y - e.posY) < 10 && p.state != 11
                    && p.state != 13 && !p.dead) {
                ++e.actionCount;
                if (e.actionCount < 5)
                    return;
                e.setState(8, 1);
                e.actionCount = 0;
            }
        } else {
            e.posX = (short) (e.posX + (e.movingLeft ? -e.speed : e.speed));
            // A chase that goes more than twice range from home goes back to patrol.
            if (e.posX > e.homeX + (e.range << 1) || e.posX < e.homeX - (e.range << 1))
                e.setState(2, 0);
        }
    }

    /**
     * Type 11 bullets hurt the player on the first tick of contact and every tenth tick after,
     * counted per bullet. It expects every slot to be filled, which holds because volleys are
     * created whole.
     */
    private final void checkChildHits() {
        if (bullets != null) {
            for (int i = 0; i < bullets.length; i++) {
                if (!bullets[i].dead) {
                    int h1x = game.player.x - 12, h1y = game.player.y - 40, h1w = 24, h1h = 40;
                    int h2x = bullets[i].x - (bullets[i].width >> 1),
                            h2y = bullets[i].y - bullets[i].height,
                            h2w = bullets[i].width, h2h = bullets[i].height;
                    if (SceneRenderer.intersects(h1x, h1y, h1w, h1h, h2x, h2y, h2w, h2h)) {
                        ++bullets[i].counter;
                        if (bullets[i].counter % 10 == 1)
                            game.player.setState(11);
                    }
                }
            }
        }
    }

    /**
     * Pushes the enemy dist px in the direction the player faces; passability is tested at half
     * the enemy's height and openness at foot level plus 10.
     */
    public final void slide(short dist) {
        // Type 7 never moves. A blocked or open destination cancels the whole push rather
        // than shortening it.
        if (type == 7)
            return;
        if (!GameMap.isPassable(posX + (game.player.facingLeft ? -dist : dist), posY - (height >> 1))
                || GameMap.isOpen(posX + (game.player.facingLeft ? -dist : dist), posY + 10)) {
            return;
        }
        posX = (short) (posX + (game.player.facingLeft ? -dist : dist));
    }
}
