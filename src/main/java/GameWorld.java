/*
 * Runs one level of play. startLevel builds the current level's enemies and actors from fixed
 * tables chosen by the static level number, resets the player, loads the map and places the
 * camera. After that, update and render are called once per frame. update moves the actors and
 * checks which ones the player overlaps, then moves the player and the enemies near the camera,
 * moves the camera, and picks the next screen when the player dies or finishes the level. Static
 * fields hold the level number, the chosen next screen, the boss flags and this frame's touched
 * actor, so they outlive any single GameWorld.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld {
  public GameMap map;
  /**
   * Level index from 0 to 12; advanceLevel never lets it rise past 12, and loadEnemies and
   * loadActors switch on it.
   */
  public static byte level;
  /**
   * Set just before switching to screen 13: 5 after a continue, 9 when the game is over, 10 when a
   * level is finished.
   */
  public static byte nextScreen;
  public static boolean inBossArena;
  /**
   * Cleared by loadEnemies at every level start; while inBossArena is set, isPlayerReady needs
   * this to be true.
   */
  public static boolean bossDefeated;
  public Player player;
  public Enemy[] enemies;
  /**
   * Null when the level has no actor table, so every loop over actors checks for null first.
   */
  public Actor[] actors;
  /**
   * Index into actors of the actor the player touched this frame, or -1 when there is none.
   */
  public static int hitActorIndex;

  public GameWorld() {
    this.map = new GameMap();
    this.player = new Player(this);
    // Sprite and animation data are static and loaded only while null, so a new GameWorld reuses
    // them.
    if (SpriteData.sprites == null)
      this.map.loadSpriteData("/n");
    GameMap.repaintScreen();
    if (GameMap.frames == null) {
      this.map.loadAnimations("/o");
    }
    GameMap.repaintScreen();
    System.gc();
    Thread.yield();
    System.gc();
  }

  public final void startLevel() {
    System.gc();
    // Enemies and actors are built before player.reset() and loadLevel(). loadActors reads the
    // player's position for level 8, so keep this order.
    loadEnemies();

    GameMap.repaintScreen();
    loadActors();

    GameMap.repaintScreen();
    hitActorIndex = -1;
    this.player.reset();

    this.map.loadLevel();

    // Puts the camera 30 px left of the player, with the player's feet 40 px above the bottom of a
    // 128 px view, and clamps at 0. For example, a player at (100, 200) gives a camera at (70,
    // 112), and a player at x 10 gives camera x 0.
    GameMap.cameraX = (short)Math.max(this.player.x - 30, 0);
    GameMap.cameraY = (short)Math.max(this.player.y - 128 + 40, 0);
    // Only levels 0 to 3 load this image.
    if (level < 4)
      SceneRenderer.loadImage((byte)1);
  }

  /**
   * reserved is parsed again from hint on every frame; Integer.parseInt throws
   * NumberFormatException if hint is not a decimal integer. A value of 1 switches on the alternate
   * death and level-end screens below.
   */
  public final void update() { MainCanvas.reserved = Integer.parseInt(MainCanvas.hint);

    // Actors and collisions run before the player update, so a state set by a collision takes
    // effect in this frame's player update.
    updateActors();

    this.player.update();

    updateEnemies();

    // The camera moves only after the player and the enemies have moved, so it follows this
    // frame's final positions.
    GameMap.updateCamera(this.player.x, this.player.y, this.player.facingLeft);
    if (this.player.dead)
    {
      // phase counts the continues left; once it reaches 0 or less, no continue is offered.
      if (Player.phase <= 0) {
        MainCanvas.hasContinue = false;
      }
      // A continue revives the player with 100 health. The respawn point is 20 px behind the last
      // saved position and 30 px higher; for example, facing left with lastX 300 respawns at x
      // 320.
      if (MainCanvas.hasContinue) {
        nextScreen = 5;
        MainCanvas.setScreen((byte)13);
        this.player.dead = false;
        this.player.health = 100;
        // On level 8 the respawn is 20 px to the right at lastY in state 22, and no continue is
        // used up.
        if (level == 8) {
          this.player.setState(22);
          this.player.x = (short)(this.player.x + 20);
          this.player.y = this.player.lastY;
          return;
        }
        Player.phase -= 1;
        this.player.x = (short)(this.player.facingLeft ? this.player.lastX + 20 : this.player.lastX - 20);

        this.player.y = (short)(this.player.lastY - 30);
        this.player.facingLeft = this.player.wasFacingLeft;
        this.player.setState(1);
        return;
      }
      if (MainCanvas.reserved == 1) {
        // hasContinue is always false here, because a true value returned above, so only level < 7
        // chooses screen 13; levels 7 and up open screen 20 with selected 2.
        if ((level < 7) || (MainCanvas.hasContinue)) { nextScreen = 9; MainCanvas.setScreen((byte)13); } else {
          MainCanvas.selected = 2;
          MainCanvas.layoutText();
          MainCanvas.setScreen((byte)20);
        }
      }
      else {
        nextScreen = 9;
        MainCanvas.setScreen((byte)13);
      } 
    }
    else {
      // Nothing happens until the level counts as finished.
      if (!isPlayerReady()) {
        return;
      }
      if (MainCanvas.reserved == 1) {
        // With reserved == 1, finishing level 0 needs slot one and finishing level 3 needs slot
        // two. Otherwise the offer opens: screen 19 with selected 0, or screen 21 with selected 1.
        if ((MainCanvas.hasSlotOne()) || (level != 0)) {
          if ((MainCanvas.hasSlotTwo()) || (level != 3)) {
            nextScreen = 10;
            MainCanvas.setScreen((byte)13);
          } else {
            MainCanvas.selected = 1;
            MainCanvas.layoutText();
            MainCanvas.setScreen((byte)21);
          }
        } else {
          MainCanvas.selected = 0;
          MainCanvas.layoutText();
          MainCanvas.setScreen((byte)19);
        }
      }
      else {
        nextScreen = 10;
        MainCanvas.setScreen((byte)13);
      }
    }
  }

  public final void render(Graphics g) {
    MainCanvas.fillBackground(g, 0);
    this.map.render(g);
    // Actors on layer 0 draw behind enemies and the player. Those on layer 100 draw after
    // the meter, so they cover the HUD.
    renderActorsAtLayer(g, 0);
    renderEnemies(g);
    this.player.paint(g);
    drawMeter(g, 5, 5);
    renderActorsAtLayer(g, 100);
  }

  private void updateActors() {
    if (this.actors != null) {
      // Every actor updates every frame, even far from the camera, unlike enemies.
      for (int i = 0; i < this.actors.length; i++)
        this.actors[i].update();
    }
    // Collisions run after all actors have moved, so they see this frame's positions.
    checkCollisions();
  }

  private final void loadEnemies() {
    // Every level starts with the boss not yet defeated.
    bossDefeated = false;
    short[][] enemyData = null;
    this.enemies = null;
    // Each row is passed whole to the Enemy constructor, one enemy per row. Levels 0 to 12 each
    // have a case; any other value leaves enemies null.
    switch (level) {
    case 0:
      enemyData = new short[][] { { 9, 49, 177 }, { 9, 209, 177 }, { 9, 337, 177 }, { 10, 617, 89 }, { 10, 441, 105 } };

      break;
    case 1:
      enemyData = new short[][] { { 9, 145, 129 }, { 9, 273, 129 }, { 9, 449, 129 }, { 11, 753, 161 } };

      break;
    case 2:
      enemyData = new short[][] { { 9, 545, 161 }, { 11, 161, 161 }, { 11, 273, 161 } };

      break;
    case 3:
      enemyData = new short[][] { { 9, 97, 113 }, { 9, 241, 113 }, { 9, 481, 145 }, { 12, 653, 177 } };

      break;
    case 4:
      enemyData = new short[][] { { 9, 497, 145 }, { 9, 145, 177 }, { 9, 369, 177 }, { 9, 673, 177 } };

      break;
    case 6:
      enemyData = new short[][] { { 9, 97, 177 }, { 9, 305, 177 }, { 9, 433, 177 }, { 9, 641, 177 } };

      break;
    case 11:
      enemyData = new short[][] { { 9, 113, 177 }, { 9, 305, 177 }, { 9, 721, 177 }, { 10, 505, 137 } };

      break;
    case 9:
      enemyData = new short[][] { { 9, 497, 177 }, { 10, 633, 121 } };

      break;
    case 5:
      enemyData = new short[][] { { 9, 65, 177 } };

      break;
    case 7:
      enemyData = new short[][] { { 14, 608, 178 } };

      break;
    case 8:
      enemyData = new short[][] { { 10, 50, 121 }, { 10, 100, 50 }, { 10, 150, 100 }, { 10, 200, 30 }, { 10, 300, 80 }, { 10, 350, 60 }, { 10, 450, 110 }, { 10, 600, 105 }, { 10, 700, 60 } };

      break;
    case 12:
      enemyData = new short[][] { { 9, 113, 177 }, { 9, 305, 177 }, { 13, 577, 176 } };

      break;
    case 10:
      enemyData = new short[][] { { 9, 97, 177 }, { 9, 321, 177 }, { 10, 569, 89 }, { 10, 121, 121 } };

      break;
    }if (enemyData != null) {
      this.enemies = new Enemy[enemyData.length];
      for (int i = 0; i < enemyData.length; i++)
        this.enemies[i] = new Enemy(this, enemyData[i]);
    }
  }

  private final void updateEnemies()
  {
    // Dead enemies and enemies away from the camera are skipped, so off-screen enemies stay frozen
    // until the camera comes near.
    if (this.enemies != null)
      for (int i = 0; i < this.enemies.length; i++)
        if ((this.enemies[i] != null) && (!this.enemies[i].dead) && 
          SceneRenderer.isNearCamera(this.enemies[i].posX, this.enemies[i].posY))
        {
          // update runs only for enemies that pass the same camera test render uses.
          this.enemies[i].update();
        }
  }

  private final void renderEnemies(Graphics graphics)
  {
    if (this.enemies != null)
      for (int i = 0; i < this.enemies.length; i++)
        if ((this.enemies[i] != null) && (!this.enemies[i].dead) && 
          SceneRenderer.isNearCamera(this.enemies[i].posX, this.enemies[i].posY))
        {
          this.enemies[i].render(graphics);
        }
  }

  private void drawMeter(Graphics g, int x, int y)
  {
    g.setClip(0, 0, 128, 128);
    g.setColor(0);
    // The outline spans 51 x 5 px, and the fill inside it is health >> 1 px wide. For example, 100
    // health fills 50 px and 37 health fills 18 px.
    g.drawRect(x, y, 50, 4);
    g.setColor(0xff0000);
    g.fillRect(x, y + 1, this.player.health >> 1, 3);
  }

  private void loadActors() {
    short[][] actorData = null;
    this.actors = null;
    // Each 8-value row is passed whole to the Actor constructor.
    switch (level) {
    case 0:
      actorData = new short[][] { { 0, 0, 702, 144, 50, 6, 0, 0 } };

      break;
    case 1:
      actorData = new short[][] { { 0, 0, 494, 128, 50, 6, 0, 0 }, { 1, 1, 200, 127, 50, 6, 6, 0 }, { 1, 1, 216, 127, 50, 6, 6, 0 }, { 1, 1, 232, 127, 50, 6, 6, 0 }, { 1, 1, 248, 127, 50, 6, 6, 0 }, { 1, 1, 296, 127, 50, 6, 6, 0 }, { 1, 1, 312, 127, 50, 6, 6, 0 }, { 1, 1, 328, 127, 50, 6, 6, 0 }, { 1, 1, 344, 127, 50, 6, 6, 0 } };

      break;
    case 2:
      actorData = new short[][] { { 0, 0, 686, 112, 50, 6, 0, 0 }, { 1, 1, 328, 159, 50, 6, 0, 0 }, { 1, 1, 344, 159, 50, 6, 0, 0 }, { 1, 1, 360, 159, 50, 6, 0, 0 }, { 1, 1, 376, 159, 50, 6, 0, 0 }, { 1, 1, 392, 159, 50, 6, 0, 0 }, { 1, 1, 408, 159, 50, 6, 0, 0 }, { 1, 1, 424, 159, 50, 6, 0, 0 }, { 1, 1, 440, 159, 50, 6, 0, 0 }, { 1, 1, 456, 159, 50, 6, 0, 0 }, { 1, 1, 472, 159, 50, 6, 0, 0 }, { 1, 1, 488, 159, 50, 6, 0, 0 }, { 1, 1, 504, 159, 50, 6, 0, 0 } };

      break;
    case 3:
      // Levels 3 and 4 have no actors, so actors stays null.
      break;
    case 4:
      break;
    case 6:
      actorData = new short[][] { { 7, 3, 8, 168, 0, 0, 0, 0 }, { 7, 3, 216, 168, 0, 0, 0, 0 }, { 8, 4, 502, 169, 0, 6, 0, 0 } };

      break;
    case 5:
      actorData = new short[][] { { 7, 3, 296, 168, 0, 0, 0, 0 }, { 7, 3, 552, 168, 0, 0, 0, 0 }, { 8, 4, 358, 169, 0, 6, 0, 0 }, { 8, 4, 502, 169, 0, 6, 0, 0 } };

      break;
    case 7:
      actorData = new short[][] { { 7, 3, 264, 104, 0, 0, 0, 0 }, { 7, 3, 488, 168, 0, 0, 0, 0 }, { 8, 4, 310, 105, 0, 6, 0, 0 }, { 5, 15, 168, 112, 0, 6, 0, 0 }, { 5, 15, 338, 144, 0, 6, 0, 0 } };

      break;
    case 8:
      // A single entry that starts at the player's position
      actorData = new short[][] { { 9, 0, this.player.x, this.player.y, 0, 0, 0, 0 } };

      break;
    case 9:
      actorData = new short[][] { { 12, 5, 158, 60, 0, 0, 0, 0 }, { 12, 5, 254, 60, 0, 0, 0, 0 }, { 12, 5, 334, 60, 0, 0, 0, 0 } };

      break;
    case 10:
      actorData = new short[][] { { 11, 6, 573, 112, 0, 0, 0, 0 }, { 11, 6, 669, 112, 0, 0, 0, 0 }, { 11, 6, 477, 144, 0, 0, 0, 0 } };

      break;
    case 11:
      actorData = new short[][] { { 11, 6, 461, 176, 0, 0, 0, 0 }, { 1, 7, 376, 176, 0, 0, 6, 0 }, { 1, 7, 392, 176, 0, 0, 6, 0 }, { 1, 7, 408, 176, 0, 0, 6, 0 }, { 1, 7, 424, 176, 0, 0, 6, 0 }, { 1, 7, 440, 176, 0, 0, 6, 0 }, { 1, 7, 456, 176, 0, 0, 6, 0 }, { 1, 7, 472, 176, 0, 0, 6, 0 }, { 1, 7, 568, 176, 0, 0, 6, 0 }, { 1, 7, 584, 176, 0, 0, 6, 0 }, { 1, 7, 600, 176, 0, 0, 6, 0 }, { 1, 7, 616, 176, 0, 0, 6, 0 }, { 1, 7, 632, 176, 0, 0, 6, 0 } };

      break;
    case 12:
      actorData = new short[][] { { 11, 6, 333, 160, 0, 0, 0, 0 }, { 11, 6, 429, 160, 0, 0, 0, 0 } };
    }

    if (actorData != null) {
      // One Actor is built per row, in table order; the type-1 chain in checkCollisions relies on
      // that order.
      this.actors = new Actor[actorData.length];
      for (int i = 0; i < actorData.length; i++)
        this.actors[i] = new Actor(this, actorData[i]);
    }
  }

  /**
   * hitActorIndex is cleared on every pass, so it holds only this frame's overlaps; if several
   * actors overlap, the highest index wins.
   */
  private void checkCollisions()
  {
    hitActorIndex = -1;
    if (this.actors != null) {
      int count = this.actors.length;
      // Index of the last type-1 actor in phase 1 found so far in this pass, or -1 if there is
      // none yet.
      int walkerMin = -1;
      for (int i = 0; i < count; i++)
      {
        // Actors that are dead or away from the camera take part in neither the triggers nor the
        // overlap test.
        if ((!SceneRenderer.isNearCamera(this.actors[i].x, this.actors[i].y)) || (this.actors[i].dead)) continue;
        if (this.actors[i].type == 0) {
          if (this.player.state == 6)
          {
            // Only reacts while the player is in state 6 and within 40 px vertically. Overlap
            // within 12 px forces facing 8; otherwise the actor must be under 90 px ahead in the
            // facing direction.
            if (Math.abs(this.player.y - this.actors[i].y) < 40) {
              if ((this.player.x + 12 > this.actors[i].x - (this.actors[i].width >> 1)) && (this.player.x - 12 < this.actors[i].x + (this.actors[i].width >> 1)))
              {
                this.player.facing = 8;
                this.player.setState(16);
              }
              else if (this.player.facingLeft ? (this.player.x - this.actors[i].x - (this.actors[i].width >> 1) < 90) && (this.player.x - this.actors[i].x >= 0) : (this.actors[i].x - (this.actors[i].width >> 1) - this.player.x < 90) && (this.actors[i].x - this.player.x >= 0)) {
                // Facing is the horizontal distance in steps of 12 px; an actor 60 px away gives
                // facing 5, and overlap uses 8.
                this.player.facing = (byte)(Math.abs(this.player.x - this.actors[i].x) / 12);
                this.player.setState(16);
                // Only this branch resets the actor to phase 0 when it starts the player's state
                // 16.
                this.actors[i].setPhase(0, 0);
              }
            }
          }
        }
        else if (this.actors[i].type == 1)
        {
          // Chain trigger: a type-1 actor less than 27 px to the right of the last active one
          // starts once that one's counter passes 5. This depends on the rows being in ascending x
          // order; the level tables space them 16 px apart.
          if ((walkerMin >= 0) && (this.actors[i].x - this.actors[walkerMin].x > 0) && (this.actors[i].x - this.actors[walkerMin].x < 27) && (this.actors[walkerMin].counter > 5))
          {
            this.actors[i].setPhase(1, 0);
          }
          if (this.actors[i].phase == 1) {
            walkerMin = i;
          }
        }
        // The player box is 24x40, centred on x and rising from y at the feet. Actor boxes are
        // centred on x and rise height pixels above y.
        if (SceneRenderer.intersects(this.player.x - 12, this.player.y - 40, 24, 40, this.actors[i].x - (this.actors[i].width >> 1), this.actors[i].y - this.actors[i].height, this.actors[i].width, this.actors[i].height))
        {
          // Types 0, 1, 7, 9, 11 and 12 record hitActorIndex; types 5, 8 and 3 do not.
          switch (this.actors[i].type)
          {
          case 0:
            hitActorIndex = i;
            if (this.actors[i].phase == 0)
              this.actors[i].setPhase(1, 0); break;
          case 5:
            break;
          case 1:
            hitActorIndex = i;
            // Touching a type-1 actor starts it only if no walker has become active earlier in
            // this pass, so a single touch starts at most one chain.
            if ((walkerMin < 0) && (this.actors[i].phase == 0)) {
              this.actors[i].setPhase(1, 0);
              walkerMin = i;
            }
            break;
          case 11:
            hitActorIndex = i;
            break;
          case 9:
            hitActorIndex = i;
            break;
          case 7:
            hitActorIndex = i;
            // A type-7 actor starts only after its counter passes 5, with the player within 15 px
            // horizontally and 20 px vertically.
            if ((this.actors[i].phase == 0) && (this.actors[i].counter > 5) && 
              (Math.abs(this.actors[i].x - this.player.x) < 15) && (Math.abs(this.actors[i].y - this.player.y) < 20)) {
              this.actors[i].setPhase(1, 1);
            }
            // The player is held in state 21 for as long as they overlap a type-7 actor in phase
            // 1.
            if ((this.player.state != 21) && (this.actors[i].phase == 1)) {
              this.player.setState(21);
            }
            break;
          case 8:
            if (this.actors[i].phase == 1) {
              this.player.setState(11);
            }
            break;
          case 6:
          case 10:
          default:
            // Every type without a case, including 6 and 10, skips to the next actor unless its
            // type is 3. A type-3 actor counts the frames of overlap and sets state 11 on every
            // sixth one; for example, a counter going from 5 to 6 triggers it.
            if (this.actors[i].type != 3) continue;
            this.actors[i].counter += 1;
            if (this.actors[i].counter % 6 == 0) {
              this.player.setState(11);
            }
            break;
          case 12:
            hitActorIndex = i;
            if (this.actors[i].phase == 2) {
              // Pushes the player back so their 12 px half-width just touches the actor's left
              // edge.
              this.player.x = (short)(this.actors[i].x - (this.actors[i].width >> 1) - 12);
              this.player.setState(11);
            }
            break;
          }
        }
      }
    }
  }

  private void renderActorsAtLayer(Graphics g, int layer)
  {
    if (this.actors != null)
      for (int i = 0; i < this.actors.length; i++)
        if (this.actors[i].layer == layer)
          this.actors[i].render(g);
  }

  public static void advanceLevel()
  {
    try {
      // Level 12 moves on to the ending screen 18 and stays at 12; every other level goes to
      // screen 7. For example, finishing level 12 raises level to 13, which is set back to 12.
      if (++level >= 13) {
        level = 12;
        MainCanvas.setScreen((byte)18);
        return;
      }
      MainCanvas.setScreen((byte)7);
    } catch (Exception e) {
      // An exception from setScreen is only logged, and level keeps its new value.
      System.out.println("erro in setLevel!");
    }
  }

  private final boolean isPlayerReady() {
    if (inBossArena) {
      // In the boss arena the level ends only once the boss is defeated and the player is in state
      // 1.
      return (bossDefeated) && (this.player.state == 1);
    }
    // Outside the boss arena the level counts as finished once the player reaches x 784.
    try { if (this.player.x < 784) {
        return false;
      }
      // An exception during the check counts as not finished.
      return true; } catch (Exception e) {
    }
    return false;
  }
}
