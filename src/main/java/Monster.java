/*
 * Drives one level object per instance, built from a short[] record and dispatched in update()
 * first on type and then on action. Each frame update() moves the object, tests its box against
 * the player's 24x40 box and may push the player, change the player's state or set removed. Player
 * and platform data are read and written through the shared GameLevel, and GameWorld supplies the
 * camera and the isClimbable test. update() picks animIndex and frameIndex, which paint() hands to
 * RenderUtil.drawBuild, so paint shows the frame chosen by the latest update. Once removed is set,
 * both methods do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster {
   /**
    * Anchor point at the bottom centre of the box: every collision test uses posX - width/2 ..
    * posX + width/2 horizontally and posY - height .. posY vertically.
    */
   public short posX;
   public short posY;
   public byte type;
   /**
    * Used only by type 0, as the patrol span to the right of originX.
    */
   public short moveRange;
   public boolean facingLeft;
   /**
    * Per-frame steps. Their sign meaning depends on the type, and type 12 and collideWithPlayer
    * overwrite them at run time.
    */
   public byte speedX;
   public byte speedY;
   public short originX;
   public short width;
   public short height;
   /**
    * Set in many places below; after the constructor, nothing in this class sets it back to false.
    */
   public boolean removed;
   /**
    * Current step of the per-type state machine; set only through setAction so the animation
    * position is reset with it.
    */
   public byte action;
   /**
    * Frame counter whose meaning differs per type and action; setAction does not reset it.
    */
   public int counter = 0;
   public byte cooldown;

   public GameLevel game;
   private byte sheet;
   /**
    * animIndex picks a sequence in LevelData.sequences[sheet], sequenceStep is the position in it,
    * and frameIndex is the value read there and passed to drawBuild.
    */
   private byte animIndex;
   private byte frameIndex;
   private byte sequenceStep;
   /**
    * Starts at 10 and is lowered only by attackPlayer.
    */
   private byte health;

   /**
    * Record layout: type, sheet, x, y, moveRange, speedX, speedY and a facing flag.
    */
   public Monster(GameLevel game, short[] data) {
      this.game = game;
      this.type = (byte)data[0];
      // Must run before posX is set, because posX adds the width.
      this.initSize();
      this.sheet = (byte)data[1];
      // Example: a type 0 object (width 36) stored at x 100 gets posX and originX 136.
      this.posX = (short)(data[2] + this.width);
      this.posY = data[3];
      this.moveRange = data[4];
      this.speedX = (byte)data[5];
      this.speedY = (byte)data[6];
      // A flag of 0 means facing left; any other value means facing right.
      this.facingLeft = data[7] == 0;
      this.originX = this.posX;
      this.removed = false;
      this.setAction(0, 0);
      this.counter = 0;
      this.health = 10;
      this.initCooldown(this.type);
   }

   /**
    * Types with no case here, such as 6, 11, 14, 15, 100 and 101, are left unchanged.
    */
   public final void update() {
      if (this.removed) {
         return;
      }

      switch (this.type) {
         // Type 0 patrols between originX and originX + moveRange: action 1 chooses a direction,
         // action 2 travels, and action 0 does nothing.
         case 0:
            this.animIndex = 0;
            this.frameIndex = 0;
            switch (this.action) {
               case 1:
                  // The direction is flipped only at an end of the range; in between, the current
                  // facing is kept.
                  if (this.posX >= this.originX + this.moveRange) {
                     this.facingLeft = true;
                  } else if (this.posX <= this.originX) {
                     this.facingLeft = false;
                  }
                  this.counter = 0;
                  this.setAction(2, 0);
                  break;
               case 2:
                  // After each step, a player still overlapping is moved by the same speedX, so
                  // the player rides along.
                  if (this.posX <= this.originX + this.moveRange && !this.facingLeft) {
                     this.posX += this.speedX;
                     this.posY += this.speedY;
                     if (RenderUtil.rectsOverlap(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height,
                           this.game.player.posX - 12, this.game.player.posY - 40, 24, 40)) {
                        this.game.player.posX += this.speedX;
                     }
                  } else if (this.posX >= this.originX && this.facingLeft) {
                     this.posX -= this.speedX;
                     this.posY += this.speedY;
                     if (RenderUtil.rectsOverlap(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height,
                           this.game.player.posX - 12, this.game.player.posY - 40, 24, 40)) {
                        this.game.player.posX -= this.speedX;
                     }
                  } else if (++this.counter == 2 && RenderUtil.rectsOverlap(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height,
                        this.game.player.posX - 12, this.game.player.posY - 40, 24, 40)) {
                     this.game.player.facingLeft = this.facingLeft;
                     this.game.player.jumpTimer = 6;
                     this.game.player.setState(16);
                  }
            }
            return;
         case 1:
            this.animIndex = 0;
            this.frameIndex = 0;
            switch (this.action) {
               case 1:
                  // Waits until the counter passes 5, then falls 6 pixels a frame from the sixth
                  // frame on, until it leaves the isOnScreen window.
                  if (++this.counter > 5) {
                     this.posY += 6;
                     if (!RenderUtil.isOnScreen(this.posX, this.posY)) {
                        this.removed = true;
                     }
                  }
            }
            return;
         case 2:
            // Type 2 moves sideways every frame, adds speedY from the fifth frame on, and is
            // removed as soon as isClimbable fails at its position.
            this.animIndex = 0;
            this.frameIndex = 0;
            if (this.facingLeft) {
               this.posX = (short)(this.posX - this.speedX);
            } else {
               this.posX = (short)(this.posX + this.speedX);
            }

            if (++this.counter >= 5) {
               this.posY = (short)(this.posY + this.speedY);
            }

            if (!GameWorld.isClimbable(this.posX, this.posY)) {
               this.removed = true;
               return;
            }
            break;
         case 3:
            this.animIndex = 0;
            // Loops animation 0 forever. paint always draws this type with the flag set to true.
            this.animate(-1, 0);
            return;
         case 4:
            // Type 4 travels sideways and hits every visible platform it overlaps.
            if (this.facingLeft) {
               this.posX = (short)(this.posX - this.speedX);
            } else {
               this.posX = (short)(this.posX + this.speedX);
            }

            this.animIndex = 0;
            this.frameIndex = 0;
            this.damageNearby();
            return;
         case 5:
            switch (this.action) {
               case 0:
                  this.animIndex = 0;
                  this.frameIndex = 0;
                  // Action 0 waits until the player is within 127 pixels on both axes.
                  if (Math.abs(this.posX - this.game.player.posX) < 128 && Math.abs(this.posY - this.game.player.posY) < 128) {
                     this.setAction(1, 0);
                  }
                  break;
               case 1:
                  this.animIndex = 0;
                  this.animate(-1, 0);
                  if (this.facingLeft) {
                     this.posX = (short)(this.posX - this.speedX);
                  } else {
                     this.posX = (short)(this.posX + this.speedX);
                  }

                  this.posY = (short)(this.posY + this.speedY);
                  // Action 1 loops its animation, moves, and pushes the player by 3 pixels on
                  // contact.
                  this.collideWithPlayer(3);
                  break;
               // Action 4 is entered from collideWithPlayer with the new speeds, and the object
               // drifts until it leaves the isOnScreen window.
               case 4:
                  this.animIndex = 0;
                  this.animate(-1, 0);
                  if (this.facingLeft) {
                     this.posX = (short)(this.posX - this.speedX);
                  } else {
                     this.posX = (short)(this.posX + this.speedX);
                  }

                  this.posY = (short)(this.posY + this.speedY);
                  if (!RenderUtil.isOnScreen(this.posX, this.posY)) {
                     this.removed = true;
                  }
            }
            return;
         case 7:
            switch (this.action) {
               // Action 0 loops animation 0 and counts frames. Action 1 plays animation 1 once,
               // and animate(0, 0) then returns it to action 0.
               case 0:
                  ++this.counter;
                  this.animIndex = 0;
                  this.animate(-1, 0);
                  break;
               case 1:
                  this.counter = 0;
                  this.animIndex = 1;
                  this.animate(0, 0);
            }
            return;
         case 8:
            switch (this.action) {
               case 0:
                  this.animIndex = 0;
                  this.frameIndex = 0;
                  // Wakes only while the player is in state 21, within 95 pixels horizontally and
                  // vertically closer than this object's height. It then turns toward the player.
                  if (Math.abs(this.posX - this.game.player.posX) < 96
                        && Math.abs(this.posY - this.game.player.posY) < this.height
                        && this.game.player.state == 21) {
                     this.facingLeft = this.posX - this.game.player.posX > 0;
                     this.setAction(1, 0);
                  }
                  break;
               case 1:
                  this.animIndex = 0;
                  // Mode -100 plays the sequence once and holds its last frame.
                  this.animate(-100, 0);
                  // Tests the frame value, not the step. Until the sequence reaches a frame of 3
                  // or more, the object backs off 2 pixels against its facing and rises 2; after
                  // that it advances at speedX.
                  if (this.frameIndex >= 3) {
                     this.posX += this.facingLeft ? -this.speedX : (int)this.speedX;
                  } else {
                     this.posX += this.facingLeft ? 2 : -2;
                     this.posY -= 2;
                  }
                  if (!RenderUtil.isOnScreen(this.posX, this.posY)) {
                     this.removed = true;
                  }
            }
            return;
         case 9:
            // Type 9 is pinned to the player each frame, 10 units past the player's posY.
            this.posX = this.game.player.posX;
            this.posY = (short)(this.game.player.posY + 10);
            return;
         case 10:
            // Type 10 tests contact before moving, so it uses last frame's position.
            this.carryPlayer();
            this.posX = (short)(this.posX + this.speedX);
            this.posY = (short)(this.posY + this.speedY);
            if (!RenderUtil.isOnScreen(this.posX, this.posY)) {
               this.removed = true;
               return;
            }
            break;
         case 12:
            switch (this.action) {
               case 0:
                  // Action 0 triggers only when this object is 1..99 pixels right of the player
                  // and the player's posY exceeds its own by 1..147.
                  if (this.posX - this.game.player.posX > 0 && this.posX - this.game.player.posX < 100
                        && this.game.player.posY - this.posY > 0 && this.game.player.posY - this.posY < 148) {
                     this.setAction(1, 0);
                     // Speeds are scaled from the gap. Example: dx 80 and dy 100 give speedX
                     // (80-48)/8 = 4 and speedY 12. With a gap under 48, speedX comes out negative
                     // or zero, and Java division truncates toward zero: a gap of 40 gives -1.
                     this.speedX = (byte)((Math.abs(this.posX - this.game.player.posX) - 48) / 8);
                     this.speedY = (byte)(Math.abs(this.game.player.posY - this.posY) / 8);
                  }
                  this.animIndex = 0;
                  break;
               case 1:
                  this.posY = (short)(this.posY + this.speedY);
                  this.posX = (short)(this.posX - this.speedX);
                  // The counter is still 0 on entry, so action 1 lasts exactly 7 frames before the
                  // counter is cleared for later use.
                  if (++this.counter >= 7) {
                     this.setAction(2, 0);
                     this.counter = 0;
                  }
                  this.animIndex = 0;
                  break;
               case 2:
                  // Falls while the next position is climbable; otherwise it snaps down to a
                  // multiple of 16. Example: posY 105 with speedY 12 gives 117/16*16 = 112.
                  if (GameWorld.isClimbable(this.posX, this.posY + this.speedY)) {
                     this.posY = (short)(this.posY + this.speedY);
                  } else {
                     this.posY = (short)((this.posY + this.speedY) / 16 * 16);
                     this.setAction(3, 0);
                  }
                  this.animIndex = 0;
                  break;
               case 3:
                  this.animIndex = 0;
                  // Action 3 stays here until attackPlayer switches to action 4.
                  this.attackPlayer();
                  break;
               case 4:
                  // setAction(4, 0) selected animation 0, so animation 1 is forced here. The
                  // counter was cleared when action 2 began, so the object is removed on the sixth
                  // frame.
                  this.animIndex = 1;
                  this.animate(-100, 0);
                  if (++this.counter > 5) {
                     this.removed = true;
                  }
            }
            return;
         case 13:
         case 17:
            switch (this.action) {
               case 0:
                  // Types 13 and 17 wake when the player is within 127 pixels horizontally and
                  // 1..127 pixels beyond them in posY. They then move sideways until they leave
                  // the isOnScreen window, without changing their animation.
                  if (Math.abs(this.posX - this.game.player.posX) < 128
                        && this.game.player.posY - this.posY > 0
                        && this.game.player.posY - this.posY < 128) {
                     this.setAction(1, 0);
                  }
                  break;
               case 1:
                  if (this.facingLeft) {
                     this.posX = (short)(this.posX - this.speedX);
                  } else {
                     this.posX = (short)(this.posX + this.speedX);
                  }
                  if (!RenderUtil.isOnScreen(this.posX, this.posY)) {
                     this.removed = true;
                  }
            }
            return;
         case 16:
            // Type 16 has a 0x0 box, so rectsOverlap hits only when its anchor point lies strictly
            // inside the player's box.
            this.animIndex = 0;
            this.frameIndex = 0;
            if (this.facingLeft) {
               this.posX = (short)(this.posX - this.speedX);
            } else {
               this.posX = (short)(this.posX + this.speedX);
            }
            this.posY = (short)(this.posY + this.speedY);
            if (!GameWorld.isClimbable(this.posX, this.posY)) {
               this.removed = true;
               return;
            }
            if (RenderUtil.rectsOverlap(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height,
                  this.game.player.posX - 12, this.game.player.posY - 40, 24, 40)) {
               this.game.player.setState(11);
               this.game.player.posX += this.facingLeft ? -5 : 5;
            }
      }
   }

   /**
    * Types 0 and 3 always pass true and type 17 always false. Other types pass facingLeft, so true
    * draws the frames as stored and false mirrors them.
    */
   public final void paint(Graphics g) {
      if (this.removed) {
         return;
      }
      if (this.type == 0 || this.type == 3) {
         RenderUtil.drawBuild(g, this.sheet, this.animIndex, this.frameIndex, this.posX, this.posY, true);
      } else if (this.type == 17) {
         RenderUtil.drawBuild(g, this.sheet, this.animIndex, this.frameIndex, this.posX, this.posY, false);
      } else {
         RenderUtil.drawBuild(g, this.sheet, this.animIndex, this.frameIndex, this.posX, this.posY, this.facingLeft);
      }
   }

   /**
    * Restarts the animation from step 0. The counter is untouched, so callers clear it themselves
    * when needed.
    */
   public final void setAction(int action, int animIndex) {
      this.sequenceStep = 0;
      this.frameIndex = 0;
      this.action = (byte)action;
      this.animIndex = (byte)animIndex;
   }

   private void initSize() {
      switch (this.type) {
         case 0:
            this.width = 36;
            this.height = 20;
            break;
         case 1:
            this.width = 16;
            this.height = 11;
            break;
         case 3:
            this.width = 18;
            this.height = 22;
            break;
         case 7:
            this.width = 28;
            this.height = 32;
            break;
         case 8:
            this.width = 26;
            this.height = 38;
            break;
         case 11:
            this.width = 70;
            this.height = 10;
            break;
         case 12:
            this.width = 33;
            this.height = 72;
            break;
         case 100:
            this.width = 69;
            this.height = 10;
            break;
         case 101:
            this.width = 16;
            this.height = 8;
            break;
         // Unlisted types get a 0x0 box that can still overlap as a point strictly inside another
         // rectangle.
         default:
            this.width = 0;
            this.height = 0;
      }
   }

   /**
    * Removes the object once its anchor leaves the isOnScreen window. Otherwise every overlapping
    * platform that passes isVisible gets setState(11, 2).
    */
   private void damageNearby() {
      if (!RenderUtil.isOnScreen(this.posX, this.posY)) {
         this.removed = true;
      }

      if (!this.removed && this.game.platforms != null) {
         for (int i = 0; i < this.game.platforms.length; i++) {
            if (RenderUtil.isVisible(this.game.platforms[i])
                  && RenderUtil.rectsOverlap(
                        this.game.platforms[i].x - (this.game.platforms[i].width >> 1),
                        this.game.platforms[i].y - this.game.platforms[i].height,
                        this.game.platforms[i].width,
                        this.game.platforms[i].height,
                        this.posX - (this.width >> 1),
                        this.posY - this.height,
                        this.width,
                        this.height)) {
               // On level 8 the platform's health is zeroed before the same state change.
               if (GameLevel.levelIndex == 8) {
                  this.game.platforms[i].health = 0;
                  this.game.platforms[i].setState(11, 2);
               } else {
                  this.game.platforms[i].setState(11, 2);
               }
            }
         }
      }
   }

   private final void initCooldown(byte type) {
      switch (type) {
         case 8:
            this.cooldown = 0;
            return;
         default:
            this.cooldown = 100;
            return;
      }
   }

   /**
    * Removes the object once it is off-screen. On contact the outcome depends on the player's
    * state: 8 sends it away with speeds (-5, 10), 20 with opposite facings pushes the player 5 and
    * drops it straight down, and anything else pushes the player by push pixels.
    */
   private final void collideWithPlayer(int push) {
      if (!RenderUtil.isOnScreen(this.posX, this.posY)) {
         this.removed = true;
      }
      if (this.removed) return;

      if (RenderUtil.rectsOverlap(this.game.player.posX - 12, this.game.player.posY - 40, 24, 40,
            this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height)) {
         if (this.game.player.state == 8) {
            this.speedX = -5;
            this.speedY = 10;
            this.setAction(4, 0);
         } else if (this.game.player.state == 20 && (this.game.player.facingLeft && !this.facingLeft
                  || !this.game.player.facingLeft && this.facingLeft)) {
            this.game.player.posX += this.facingLeft ? -5 : 5;
            this.speedX = 0;
            this.speedY = 10;
            this.setAction(4, 0);
         } else {
            this.game.player.posX += this.facingLeft ? -push : push;
            // The +12/-12 pair keeps posX between cameraX and cameraX + 116 and leaves it
            // unchanged inside that range. Example: cameraX + 125 becomes min(c+137, c+128) =
            // c+128, then c+116.
            this.game.player.posX = (short)Math.min(
                  this.game.player.posX + 12,
                  GameWorld.cameraX + 128);
            this.game.player.posX = (short)Math.max(this.game.player.posX - 12, GameWorld.cameraX);
            this.game.player.setState(11);
         }
      }
   }

   /**
    * On contact a player in state 20 facing this object removes it and is pushed 5 pixels.
    * Otherwise the player is carried by speedX, clamped to cameraX..cameraX + 128, and set to
    * state 11.
    */
   private final void carryPlayer() {
      if (this.removed) {
         return;
      }
      if (RenderUtil.rectsOverlap(this.game.player.posX - 12, this.game.player.posY - 40, 24, 40,
            this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height)) {
         if (this.game.player.state == 20
               && (this.game.player.facingLeft && this.game.player.posX - this.posX > 0
                     || !this.game.player.facingLeft && this.game.player.posX - this.posX < 0)) {
            this.removed = true;
            this.game.player.posX += this.facingLeft ? -5 : 5;
         } else {
            this.game.player.posX += this.speedX;
            this.game.player.posX = (short)Math.min(this.game.player.posX, GameWorld.cameraX + 128);
            this.game.player.posX = (short)Math.max(this.game.player.posX, GameWorld.cameraX);
            this.game.player.setState(11);
         }
      }
   }

   private final void attackPlayer() {
      this.game.player.updateBox();
      // updateBox runs first so the box fields read here are the current ones. Each overlapping
      // frame in states 18, 8 or 17 costs 1 health, so from 10 it takes 11 such frames to pass
      // below zero.
      if (RenderUtil.rectsOverlap(this.game.player.boxX, this.game.player.boxY, this.game.player.boxWidth, this.game.player.boxHeight,
            this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height)) {
         if (this.game.player.state == 18 || this.game.player.state == 8 || this.game.player.state == 17) {
            --this.health;
         }
         if (this.health < 0) {
            this.setAction(4, 0);
         }
      }
   }

   /**
    * Past the end of the sequence, mode -1 loops, any other negative mode holds the last frame,
    * and mode 0 or above switches through setAction, which resets frameIndex to 0. Each sequence
    * needs at least one entry, or mode -1 indexes past the end.
    */
   private final void animate(int mode, int value) {
      if (this.sequenceStep >= LevelData.sequences[this.sheet][this.animIndex].length) {
         if (mode < 0) {
            if (mode == -1) {
               this.sequenceStep = 0;
            } else {
               return;
            }
         } else {
            this.sequenceStep = 0;
            this.frameIndex = LevelData.sequences[this.sheet][this.animIndex][this.sequenceStep];
            this.setAction(mode, value);
            return;
         }
      }

      this.frameIndex = LevelData.sequences[this.sheet][this.animIndex][this.sequenceStep];
      ++this.sequenceStep;
   }
}
