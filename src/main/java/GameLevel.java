/*
 * Runs one level of the game. The constructor loads shared map and animation data once. update()
 * builds that level's Enemy and Monster objects from hard-coded tables and resets the player and
 * the camera. Each frame, updateGameplay() moves actors, player and platforms, then picks the next
 * screen on death, on entering an exit zone or on finishing the level, and render() draws
 * everything in a fixed layer order. The public static fields keep their values from one GameLevel
 * instance to the next, so level number, gate state and used exit zones carry over.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLevel {
    /**
     * Selects the case in loadPlatforms and loadActors; advanceLevel keeps it in 0..12.
     */
    public static byte levelIndex;
    /**
     * Set just before switching to screen 13: 5 after a continue, 9 after a death with no continue
     * left, 10 after finishing the level.
     */
    public static byte pendingAction;
    /**
     * When true, isLevelComplete ignores the x position and instead needs gateOpen with the player
     * in state 1.
     */
    public static boolean bossMode;
    /**
     * Cleared by loadPlatforms on every level load; also needed by exit zones whose requiresGate
     * column is 1.
     */
    public static boolean gateOpen;
    public GameWorld tileMap = new GameWorld();
    /**
     * The Player gets this instance, and field initializers run in order, so tileMap already
     * exists when the Player is built.
     */
    public Player player = new Player(this);
    public Enemy[] platforms;
    /**
     * Left null for levels with no case in loadActors (3, 4 and any value above 12), so every loop
     * over it checks for null first.
     */
    public Monster[] actors;
    /**
     * Index of the last actor, in array order, that the player overlapped this frame among types
     * 0, 1, 7, 9, 11 and 12; -1 when there is none.
     */
    public static int touchedIndex;

    // Level transition zones: [level, tileX, tileY, width, height, used, requiresGate, nextChapter]
    public static short[][] exitZones = {
        {0, 0, 5, 100, 100, 0, 0, 0},
        {3, 35, 5, 400, 500, 0, 1, 1},
        {7, 32, 5, 400, 500, 0, 0, 2},
        {7, 32, 5, 400, 500, 0, 1, 3},
        {12, 30, 5, 400, 500, 0, 0, 4},
        {12, 30, 5, 400, 500, 0, 1, 5}
    };

    /**
     * Each load runs only while its static cache is still null, so later instances reuse the data.
     * refreshScreen is called after each step.
     */
    public GameLevel() {
        if (LevelData.drawPosData == null) {
            tileMap.readDrawPosData("/nDrawPosData.map");
        }
        GameWorld.refreshScreen();
        if (GameWorld.animData == null) {
            tileMap.readAnimData("/npcItem.bin");
        }
        GameWorld.refreshScreen();
    }

    /**
     * Level setup. loadPlatforms also clears gateOpen. loadActors runs before player.reset(), so
     * level 8's actor takes the player's position as it stands at that moment.
     */
    public final void update() {
        System.gc();
        loadPlatforms();
        GameWorld.refreshScreen();
        loadActors();
        GameWorld.refreshScreen();
        touchedIndex = -1;
        player.reset();
        tileMap.loadLevel();
        // With player at (100, 200) the camera becomes (70, 112), which puts the player 30 px from
        // the left edge and 88 px below the top; smaller positions clamp to 0.
        GameWorld.cameraX = (short) Math.max(player.posX - 30, 0);
        GameWorld.cameraY = (short) Math.max(player.posY - 128 + 40, 0);
        // Image set 1 is loaded only for levels 0 to 3.
        if (levelIndex < 4) {
            RenderUtil.loadImage((byte) 1);
        }
    }

    public final void updateGameplay() {
        // counter is re-read from hintText every frame; the value 1 unlocks the caption branches
        // below.
        GameCanvas.counter = Integer.parseInt(GameCanvas.hintText);
        // Actors and their collisions run before player.update(), so the player sees the states
        // and touchedIndex set by collisions this same frame.
        updateActors();
        player.update();
        updatePlatforms();
        GameWorld.moveCamera(player.posX, player.posY, player.facingLeft);
        // Death handling. Once Player.count has reached 0, no continue is offered.
        if (player.finished) {
            if (Player.count <= 0) {
                GameCanvas.hasContinue = false;
            }
            if (GameCanvas.hasContinue) {
                pendingAction = 5;
                GameCanvas.setScreen((byte) 13);
                player.finished = false;
                player.health = 100;
                // On level 8 the player is revived 20 px further right at prevPosY, and it returns
                // before Player.count is decremented, so no continue is spent.
                if (levelIndex == 8) {
                    player.setState(22);
                    player.posX = (short) (player.posX + 20);
                    player.posY = player.prevPosY;
                    return;
                }
                Player.count--;
                // The respawn point is 20 px against the current facing: prevPosX 300 facing left
                // gives 320. It is also 30 px above prevPosY, and the facing is then restored to
                // prevFacingLeft.
                if (player.facingLeft) {
                    player.posX = (short) (player.prevPosX + 20);
                } else {
                    player.posX = (short) (player.prevPosX - 20);
                }
                player.posY = (short) (player.prevPosY - 30);
                player.facingLeft = player.prevFacingLeft;
                player.setState(1);
                return;
            }
            // Here hasContinue is already false, so only levelIndex >= 7 decides whether caption 2
            // and screen 20 are shown instead of pendingAction 9.
            if (GameCanvas.counter == 1) {
                if (levelIndex >= 7 && !GameCanvas.hasContinue) {
                    GameCanvas.captionIndex = 2;
                    GameCanvas.layoutCaption();
                    GameCanvas.setScreen((byte) 20);
                    return;
                }
                pendingAction = 9;
                GameCanvas.setScreen((byte) 13);
                return;
            }
            pendingAction = 9;
            GameCanvas.setScreen((byte) 13);
            return;
        }
        // Exit zones are checked before completion; a match has already set GameCanvas.chapter and
        // marked the zone used.
        if (checkExitZones()) {
            GameCanvas.setScreen((byte) 12);
            return;
        }
        if (isLevelComplete()) {
            // With counter 1, caption 0 is shown on level 0 when save slot one is absent, and
            // caption 1 on level 3 when slot two is absent. Every other case queues pendingAction
            // 10 on screen 13.
            if (GameCanvas.counter == 1) {
                if (!GameCanvas.hasSaveSlotOne() && levelIndex == 0) {
                    GameCanvas.captionIndex = 0;
                    GameCanvas.layoutCaption();
                    GameCanvas.setScreen((byte) 19);
                    return;
                }
                if (!GameCanvas.hasSaveSlotTwo() && levelIndex == 3) {
                    GameCanvas.captionIndex = 1;
                    GameCanvas.layoutCaption();
                    GameCanvas.setScreen((byte) 19);
                    return;
                }
                pendingAction = 10;
                GameCanvas.setScreen((byte) 13);
            } else {
                pendingAction = 10;
                GameCanvas.setScreen((byte) 13);
            }
        }
    }

    /**
     * Paint order sets overlap: background, tiles, actors whose cooldown is 0, platforms, player,
     * health bar, then actors whose cooldown is 100, drawn over the HUD.
     */
    public final void render(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        tileMap.paintScene(g);
        drawActorsByLayer(g, 0);
        drawPlatforms(g);
        player.draw(g);
        drawHealthBar(g, 5, 5);
        drawActorsByLayer(g, 100);
    }

    /**
     * All actors update before any collision is tested, so collisions use this frame's positions.
     */
    private void updateActors() {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i].update();
            }
        }
        handleActorCollisions();
    }

    /**
     * Each row is three shorts handed to the Enemy constructor. Levels without a case leave
     * platforms null.
     */
    private final void loadPlatforms() {
        gateOpen = false;
        short[][] actorData = null;
        platforms = null;
        switch (levelIndex) {
            case 0:
                actorData = new short[][]{{9, 100, 177}, {9, 209, 177}, {9, 337, 177}, {10, 617, 89}, {10, 441, 105}};
                break;
            case 1:
                actorData = new short[][]{{9, 145, 129}, {9, 273, 129}, {9, 449, 129}, {11, 753, 161}};
                break;
            case 2:
                actorData = new short[][]{{9, 545, 161}, {11, 161, 161}, {11, 273, 161}};
                break;
            case 3:
                actorData = new short[][]{{9, 97, 113}, {9, 241, 113}, {9, 481, 145}, {12, 653, 177}};
                break;
            case 4:
                actorData = new short[][]{{9, 497, 145}, {9, 145, 177}, {9, 369, 177}, {9, 673, 177}};
                break;
            case 5:
                actorData = new short[][]{{9, 65, 177}};
                break;
            case 6:
                actorData = new short[][]{{9, 97, 177}, {9, 305, 177}, {9, 433, 177}, {9, 641, 177}};
                break;
            case 7:
                actorData = new short[][]{{14, 608, 178}};
                break;
            case 8:
                actorData = new short[][]{{10, 50, 121}, {10, 100, 50}, {10, 150, 100}, {10, 200, 30}, {10, 300, 80},
                    {10, 350, 60}, {10, 450, 110}, {10, 600, 105}, {10, 700, 60}};
                break;
            case 9:
                actorData = new short[][]{{9, 497, 177}, {10, 633, 121}};
                break;
            case 10:
                actorData = new short[][]{{9, 97, 177}, {9, 321, 177}, {10, 569, 89}, {10, 121, 121}};
                break;
            case 11:
                actorData = new short[][]{{9, 113, 177}, {9, 305, 177}, {9, 721, 177}, {10, 505, 137}};
                break;
            case 12:
                actorData = new short[][]{{9, 113, 177}, {9, 305, 177}, {13, 577, 176}};
                break;
        }
        if (actorData != null) {
            platforms = new Enemy[actorData.length];
            for (int i = 0; i < actorData.length; i++) {
                platforms[i] = new Enemy(this, actorData[i]);
            }
        }
    }

    /**
     * Only non-null, not-dead and on-screen platforms advance, so off-screen ones stay frozen
     * until they come into view.
     */
    private final void updatePlatforms() {
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                if (platforms[i] != null && !platforms[i].dead
                        && RenderUtil.isOnScreen(platforms[i].x, platforms[i].y)) {
                    platforms[i].update();
                }
            }
        }
    }

    /**
     * Uses the same visibility test as updatePlatforms, so only platforms that were updated get
     * drawn.
     */
    private final void drawPlatforms(Graphics g) {
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                if (platforms[i] != null && !platforms[i].dead
                        && RenderUtil.isOnScreen(platforms[i].x, platforms[i].y)) {
                    platforms[i].render(g);
                }
            }
        }
    }

    /**
     * Resets the clip to the full 128x128 area in case earlier drawing narrowed it.
     */
    private final void drawHealthBar(Graphics g, int x, int y) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.drawRect(x, y, 50, 4);
        g.setColor(0xff0000);
        // health >> 1 maps 100 to 50 px, the outline's width; health 37 fills 18 px.
        g.fillRect(x, y + 1, player.health >> 1, 3);
    }

    /**
     * Each row is eight shorts handed to the Monster constructor. The second column is the value
     * later read as type in handleActorCollisions.
     */
    private void loadActors() {
        short[][] actorData = null;
        actors = null;
        switch (levelIndex) {
            case 0:
                actorData = new short[][]{{0, 0, 702, 144, 50, 6, 0, 0}};
                break;
            case 1:
                actorData = new short[][]{{0, 0, 494, 128, 50, 6, 0, 0},
                {1, 1, 200, 127, 50, 6, 6, 0}, {1, 1, 216, 127, 50, 6, 6, 0},
                {1, 1, 232, 127, 50, 6, 6, 0}, {1, 1, 248, 127, 50, 6, 6, 0},
                {1, 1, 296, 127, 50, 6, 6, 0}, {1, 1, 312, 127, 50, 6, 6, 0},
                {1, 1, 328, 127, 50, 6, 6, 0}, {1, 1, 344, 127, 50, 6, 6, 0}};
                break;
            case 2:
                actorData = new short[][]{{0, 0, 686, 112, 50, 6, 0, 0},
                {1, 1, 328, 159, 50, 6, 0, 0}, {1, 1, 344, 159, 50, 6, 0, 0},
                {1, 1, 360, 159, 50, 6, 0, 0}, {1, 1, 376, 159, 50, 6, 0, 0},
                {1, 1, 392, 159, 50, 6, 0, 0}, {1, 1, 408, 159, 50, 6, 0, 0},
                {1, 1, 424, 159, 50, 6, 0, 0}, {1, 1, 440, 159, 50, 6, 0, 0},
                {1, 1, 456, 159, 50, 6, 0, 0}, {1, 1, 472, 159, 50, 6, 0, 0},
                {1, 1, 488, 159, 50, 6, 0, 0}, {1, 1, 504, 159, 50, 6, 0, 0}};
                break;
            case 5:
                actorData = new short[][]{{7, 3, 296, 168, 0, 0, 0, 0},
                {7, 3, 552, 168, 0, 0, 0, 0}, {8, 4, 358, 169, 0, 6, 0, 0},
                {8, 4, 502, 169, 0, 6, 0, 0}};
                break;
            case 6:
                actorData = new short[][]{{7, 3, 8, 168, 0, 0, 0, 0},
                {7, 3, 216, 168, 0, 0, 0, 0}, {8, 4, 502, 169, 0, 6, 0, 0}};
                break;
            case 7:
                actorData = new short[][]{{7, 3, 264, 104, 0, 0, 0, 0},
                {7, 3, 488, 168, 0, 0, 0, 0}, {8, 4, 310, 105, 0, 6, 0, 0},
                {5, 15, 168, 112, 0, 6, 0, 0}, {5, 15, 338, 144, 0, 6, 0, 0}};
                break;
            case 8:
                // Level 8's single actor starts at the player's current coordinates.
                actorData = new short[][]{{9, 0, player.posX, player.posY, 0, 0, 0, 0}};
                break;
            case 9:
                actorData = new short[][]{{12, 5, 158, 60, 0, 0, 0, 0},
                {12, 5, 254, 60, 0, 0, 0, 0}, {12, 5, 334, 60, 0, 0, 0, 0}};
                break;
            case 10:
                actorData = new short[][]{{11, 6, 573, 112, 0, 0, 0, 0},
                {11, 6, 669, 112, 0, 0, 0, 0}, {11, 6, 477, 144, 0, 0, 0, 0}};
                break;
            case 11:
                actorData = new short[][]{{11, 6, 461, 176, 0, 0, 0, 0},
                {1, 7, 376, 176, 0, 0, 6, 0}, {1, 7, 392, 176, 0, 0, 6, 0},
                {1, 7, 408, 176, 0, 0, 6, 0}, {1, 7, 424, 176, 0, 0, 6, 0},
                {1, 7, 440, 176, 0, 0, 6, 0}, {1, 7, 456, 176, 0, 0, 6, 0},
                {1, 7, 472, 176, 0, 0, 6, 0}, {1, 7, 568, 176, 0, 0, 6, 0},
                {1, 7, 584, 176, 0, 0, 6, 0}, {1, 7, 600, 176, 0, 0, 6, 0},
                {1, 7, 616, 176, 0, 0, 6, 0}, {1, 7, 632, 176, 0, 0, 6, 0}};
                break;
            case 12:
                actorData = new short[][]{{11, 6, 333, 160, 0, 0, 0, 0},
                {11, 6, 429, 160, 0, 0, 0, 0}};
                break;
        }
        if (actorData != null) {
            actors = new Monster[actorData.length];
            for (int i = 0; i < actorData.length; i++) {
                actors[i] = new Monster(this, actorData[i]);
            }
        }
    }

    /**
     * prevIndex is local, so the type-1 chain below starts over every frame.
     */
    private void handleActorCollisions() {
        int prevIndex = -1;
        touchedIndex = -1;
        if (actors != null) {
            int len = actors.length;
            for (int i = 0; i < len; i++) {
                // Off-screen or removed actors neither chain nor collide.
                if (RenderUtil.isOnScreen(actors[i].posX, actors[i].posY) && !actors[i].removed) {
                    // Type 0 reacts only while the player is in state 6 and within 40 px
                    // vertically.
                    if (actors[i].type == 0) {
                        if (player.state == 6
                                && Math.abs(player.posY - actors[i].posY) < 40) {
                            // If the player's 24-px-wide span overlaps the actor's horizontal
                            // span, the player gets jumpTimer 8 and state 16.
                            if (player.posX + 12 > actors[i].posX - (actors[i].width >> 1)
                                    && player.posX - 12 < actors[i].posX + (actors[i].width >> 1)) {
                                player.jumpTimer = 8;
                                player.setState(16);
                            } else if (player.facingLeft) {
                                if (player.posX - actors[i].posX - (actors[i].width >> 1) < 90
                                        && player.posX - actors[i].posX >= 0) {
                                    player.jumpTimer = (byte) (Math.abs(player.posX - actors[i].posX) / 12);
                                    player.setState(16);
                                    actors[i].setAction(0, 0);
                                }
                            } else if (actors[i].posX - (actors[i].width >> 1) - player.posX < 90
                                    && actors[i].posX - player.posX >= 0) {
                                player.jumpTimer = (byte) (Math.abs(player.posX - actors[i].posX) / 12);
                                player.setState(16);
                                actors[i].setAction(0, 0);
                            }
                        }
                    } else if (actors[i].type == 1) {
                        // A type-1 actor 1 to 26 px right of the last active one, once that one's
                        // counter exceeds 5, becomes active too. With level 1's 16 px spacing this
                        // spreads along a row in array order.
                        if (prevIndex >= 0
                                && actors[i].posX - actors[prevIndex].posX > 0
                                && actors[i].posX - actors[prevIndex].posX < 27
                                && actors[prevIndex].counter > 5) {
                            actors[i].setAction(1, 0);
                        }
                        if (actors[i].action == 1) {
                            prevIndex = i;
                        }
                    }
                    // player hitbox: 24 wide, 40 high, anchored at bottom centre
                    if (RenderUtil.rectsOverlap(player.posX - 12, player.posY - 40,
                            24, 40, actors[i].posX - (actors[i].width >> 1),
                            actors[i].posY - actors[i].height, actors[i].width, actors[i].height)) {
                        switch (actors[i].type) {
                            case 0:
                                // A later overlap overwrites this, so the highest overlapping
                                // index wins.
                                touchedIndex = i;
                                if (actors[i].action == 0) {
                                    actors[i].setAction(1, 0);
                                    break;
                                }
                                break;
                            case 1:
                                touchedIndex = i;
                                // Only the first type-1 actor touched in a frame, before any chain
                                // has started, is activated directly.
                                if (prevIndex < 0 && actors[i].action == 0) {
                                    actors[i].setAction(1, 0);
                                    prevIndex = i;
                                    break;
                                }
                                break;
                            case 3:
                                // counter rises on each overlapping frame, so state 11 is set on
                                // every sixth one: counts 6, 12 and so on.
                                if (++actors[i].counter % 6 == 0) {
                                    player.setState(11);
                                    break;
                                }
                                break;
                            case 7:
                                touchedIndex = i;
                                // Activates only when counter exceeds 5 and the player is within
                                // 15 px horizontally and 20 px vertically; after that the player
                                // is held in state 21 while action stays 1.
                                if (actors[i].action == 0
                                        && actors[i].counter > 5
                                        && Math.abs(actors[i].posX - player.posX) < 15
                                        && Math.abs(actors[i].posY - player.posY) < 20) {
                                    actors[i].setAction(1, 1);
                                }
                                if (player.state != 21 && actors[i].action == 1) {
                                    player.setState(21);
                                    break;
                                }
                                break;
                            case 8:
                                if (actors[i].action == 1) {
                                    player.setState(11);
                                    break;
                                }
                                break;
                            case 9:
                            case 11:
                                touchedIndex = i;
                                break;
                            case 12:
                                touchedIndex = i;
                                if (actors[i].action == 2) {
                                    // Places the player's right edge, posX + 12, on the actor's
                                    // left edge. With actor posX 254 and width 20 that is 254 - 10
                                    // - 12 = 232.
                                    player.posX = (short) (actors[i].posX - (actors[i].width >> 1) - 12);
                                    player.setState(11);
                                    break;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only actors whose cooldown equals the requested layer are painted; render asks for 0 and
     * 100, so other values are not drawn there.
     */
    private void drawActorsByLayer(Graphics g, int layer) {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].cooldown == layer) {
                    actors[i].paint(g);
                }
            }
        }
    }

    /**
     * Advances to the next level. Past the last level it stays on the last
     * one and switches to screen 18.
     */
    public static void advanceLevel() {
        try {
            // Levels run 0..12: leaving 12 makes 13, which is clamped back to 12 and goes to
            // screen 18 instead of screen 7.
            if (++levelIndex >= 13) {
                levelIndex = 12;
                GameCanvas.setScreen((byte) 18);
                return;
            }
            GameCanvas.setScreen((byte) 7);
            return;
        } catch (Exception exception) {
            System.out.println("erro in setLevel!");
            return;
        }
    }

    /**
     * Outside boss mode, reaching x 784 completes the level: 783 returns false, 784 true.
     */
    private final boolean isLevelComplete() {
        if (bossMode) {
            if (gateOpen && player.state == 1) {
                return true;
            }
            return false;
        }
        try {
            if (player.posX < 784) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Zone tile columns are scaled by 16: level 3's zone {3, 35, 5, 400, 500} spans x 560 to 959
     * and y 80 to 579. The player must be in state 1, and the first matching row in array order
     * wins.
     */
    private final boolean checkExitZones() {
        int len = exitZones.length;
        for (int i = 0; i < len; i++) {
            // Level 7's chapter-2 row comes before its gated chapter-3 row and matches whether or
            // not the gate is open, so chapter 3 can match only after the chapter-2 row is used.
            if (exitZones[i][0] == levelIndex
                    && exitZones[i][5] != 1
                    && player.state == 1
                    && player.posX >= exitZones[i][1] * 16
                    && player.posX < exitZones[i][1] * 16 + exitZones[i][3]
                    && player.posY >= exitZones[i][2] * 16
                    && player.posY < exitZones[i][2] * 16 + exitZones[i][4]
                    && (exitZones[i][6] != 1 || gateOpen)) {
                GameCanvas.chapter = (byte) exitZones[i][7];
                // A used zone is skipped from then on; the array is static, so this lasts beyond
                // the current instance.
                exitZones[i][5] = 1;
                return true;
            }
        }
        return false;
    }
}
