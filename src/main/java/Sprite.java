/*
 * Runs every game object's per-tick behaviour, movement, collision, animation and drawing, and an
 * integer type picks which branch each method takes. loadState builds a sprite from a level record
 * and puts the player, boss and portal into static slots that other sprites read. Each tick,
 * update runs the type's logic, then positionUpdate (motion, tile stops, sprite blocking,
 * direction choice), then animation_frame_increase, whose end-of-animation hooks can change type,
 * state or remove the sprite. Input reaches the player through static request flags: handleInput
 * sets them, and the type 0 update reads and clears them, so handleInput has to run before that
 * update. Bombs keep their blast as pixel offsets in blastOffsets, which collidesWith,
 * clearBlastTiles and draw all read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   /**
    * Selects the branch in update, directionUpdate, takeBossBlast and animation_frame_increase. It
    * can change at run time: a beaten enemy becomes type 4, and type 10 and type 5 turn into each
    * other. Whenever it changes, appearance_data must be reloaded from COMMON_ANIMATION_DATA[type]
    * before the next appearance_change.
    */
   public int type = -1;
   public Animation appearance_data = null;
   /**
    * Frame number used to draw and to find four bytes in hitBoxes and attackBoxes; -1 means no
    * frame, and the box getters then keep the box they held before.
    */
   private int frameIndex;
   /**
    * Index into the per-state tables of appearance_data. Walking and moving states come in groups
    * of four, so code gets back the key-order direction index as state % 4 (for example moving
    * bombs use 3 + i).
    */
   public int state;
   /**
    * Holds nextAnimations[state], the state to go to when the current animation ends. A value
    * equal to animations.length marks a one-shot animation after which the sprite is removed,
    * apart from the per-type exceptions in animation_frame_increase.
    */
   private int frame;
   /**
    * Step within the current state's frame list; each step takes two entries of animations[state],
    * the second being how many ticks it lasts.
    */
   private int frameStep;
   /**
    * Ticks spent on the current step. As a byte it cannot pass 127, so step durations in the
    * animation data must stay at 127 or below.
    */
   private byte animationTimer;
   /**
    * Direction code 0 to 3. It is also used directly as a hitBox index in cornerCellIs and as the
    * side argument of getRunEnd, so codes and box slots must keep the same order.
    */
   public byte direction = 2;
   /**
    * Any value other than 9999 lets update stop an off-screen sprite, unless spriteflags[3] is set
    * or the game reports this spawner as triggered.
    */
   public int spawnerIndex = 0;
   /**
    * Must equal this sprite's slot in GameApp.sprites; both detect helpers skip that slot so a
    * sprite never finds itself.
    */
   public short index = 0;
   public boolean isRemoved = false;
   /**
    * World pixel position. For placed objects y sits on the lower cell edge (see
    * tileCenterHorizont and positionSet), which is why several tile lookups subtract one row.
    */
   public int screenX = 0;
   public int screenY = 0;
   /**
    * Added to the position once per tick in positionUpdate; appearance_set reloads all four motion
    * values from the animation data whenever the state is applied.
    */
   public int velocityX = 0;
   public int velocityY = 0;
   public int accelX = 0;
   public int accelY = 0;
   /**
    * Eight flags from the level record: [0] mirrors horizontally, [1] vertically, [2] and [4] hold
    * selection and setSelected keeps them opposite, [3] keeps the sprite running off screen.
    * saveState writes [0] to [5] back as the bits 1 to 32.
    */
   private boolean[] spriteflags = null;
   /**
    * Per-type counters: hit points for enemies and bosses, fuse kind for bombs (0 gives a 40-tick
    * fuse, 1 a 20-tick fuse and 4-cell reach), a shield count for types 12 and 13, and a pop-up
    * budget for type 11 on level 14.
    */
   public byte[] data = null;
   /**
    * Left, top, right and bottom offsets from screenX and screenY, refreshed from the current
    * frame by getHitBox. When left equals right, boxesOverlap reports no contact.
    */
   private byte[] hitBox = new byte[]{0, 0, 0, 0};
   private byte[] attackBox = new byte[]{0, 0, 0, 0};
   /**
    * Static slots shared by all sprites and filled by loadState; boss also holds the type 11
    * sprite while the tutorial runs.
    */
   public static Sprite player = null;
   public static Sprite boss = null;
   public static Sprite portal = null;
   public static GameApp currentGame = null;
   /**
    * Lowered by one when the type 0 sprite's one-shot animation ends, and raised by state 11
    * pickups up to 9.
    */
   public static int charges = 3;
   /**
    * Ticks since load or the last reset, increased first thing in update. Most schedules compare
    * exact values, so any line that resets timer or holds it at 0 shifts every timed action of
    * that sprite.
    */
   private int timer;
   /**
    * True from loadState until timer passes 5.
    */
   private boolean isSpawned;
   /**
    * How many leading entries of LevelData.spawnCells act as teleporters.
    */
   public static int teleportCount;
   /**
    * Maps a key-order index i (the order of directions) to a direction code. inverseDirections is
    * its inverse, so directionIndices[inverseDirections[d]] == d; for example d 0 gives 2, and
    * directionIndices[2] is 0 again.
    */
   public static final byte[] directionIndices = new byte[]{3, 1, 0, 2};
   public static final byte[] inverseDirections = new byte[]{2, 1, 3, 0};
   public Image appearance;
   private int blastLength;
   /**
    * The player's own bombs, oldest first, packed into slots 0 to bombCount - 1. Its length caps
    * how many can be out at once.
    */
   public static Sprite[] bombs = new Sprite[6];
   private int[] blastOffsets;
   /**
    * Set when a bomb starts exploding. The next type 5 update rebuilds blastOffsets, clears tiles
    * and resets the flag, so each explosion is worked out once.
    */
   private boolean rebuildBlast;
   /**
    * Has a different use per type: on bombs it marks the player's own, on type 12 it records
    * whether any threat is left, and on bosses and wanderers it starts the wanderCounter countdown
    * in directionUpdate.
    */
   private boolean isChasing;
   /**
    * Type 6 step tracking: 1 while the player stands on it, then 2 or 3 once the player has
    * stepped off again.
    */
   private int switchState;
   /**
    * While set, checkCollision2Sprite does not stop this sprite on a placed bomb, so it can walk
    * off a bomb it just dropped. The player and the bosses clear it once they no longer overlap
    * any type 5.
    */
   private boolean active;
   public static boolean remoteDetonation;
   public static boolean justDodged;
   public static boolean flashing;
   public boolean flying;
   public static boolean canKick;
   public static boolean piercingBlast;
   /**
    * Number of filled slots in bombs; lowered when one of the player's bombs explodes, is
    * detonated or is used up by a tutorial step.
    */
   public static int bombCount;
   public boolean isAttacking;
   public int attackCooldown;
   private Sprite enemySprite;
   public static int killScore;
   public static int itemScore;
   public static int tutorialTicks;
   public Sprite spawnedChild;
   /**
    * Tiles found at the two leading corners by the last cornerCellIs or cornerTypeIs call;
    * stopAtTile reads them afterwards.
    */
   public int cornerTileA;
   public int cornerTileB;
   /**
    * For the player: 0 idle, 1 after a direction press, 2 after stepping on a cell of kind 2, -1
    * once that fast state has been applied.
    */
   public int moveAction;
   /**
    * Height level 0, 1 or 2. It decides which cells block movement, which tiles stop a blast, and
    * whether the player and an enemy can touch.
    */
   public int layer;
   public boolean throughDoor;
   /**
    * Scratch values for stopAtTile only; static, so they hold nothing between calls.
    */
   private static int edgeOffset;
   private static int edgePos;
   /**
    * Shared scratch that many methods roll again before use, so every read must follow its own
    * roll in the same method.
    */
   public static int randomDirection;
   /**
    * Counts ticks while isChasing is set; directionUpdate picks a new heading once it passes 15,
    * or 8 for types 14 and 16.
    */
   public int wanderCounter;
   private boolean teleported;
   private boolean volleyDone;
   private boolean firstVolleyDone;
   /**
    * Used in draw as the distance of the health bar above the sprite, per boss type.
    */
   public int healthBarWidth;
   public int maxHealth;
   public int blastFrame;
   /**
    * Blast animation step drawn so far; draw advances it up to 6 and addBlastCells sets it back to
    * 0.
    */
   public int prepareCounter;
   public static boolean directionHeld = false;
   public static boolean placeBombRequested = false;
   /**
    * Key-order index 0 to 3 set by handleInput, or -1 once the player's update has used it.
    */
   public static int pressedDirection = -1;
   public static boolean detonateRequested = false;
   public static boolean kickRequested = false;
   /**
    * Key codes checked in this order. Their position here is the key-order index used with
    * directionIndices and with state offsets such as 0 + i and 4 + i.
    */
   public static final int[] directions = new int[]{8, 4, 1, 2};

   /**
    * The first sprite built fixes currentGame for every later one. Each sprite gets eight flags
    * and eight data bytes, and loadState indexes into both.
    */
   public Sprite(GameApp game) {
      if (currentGame == null) {
         currentGame = game;
      }

      this.spriteflags = new boolean[8];
      this.data = new byte[8];
   }

   /**
    * Reads a record laid out as 2 skipped bytes, type, state, flags, data length, x and y as
    * two-byte values, 8 skipped bytes, then the data bytes. The length byte must be 8 or less, the
    * size of data.
    */
   public void loadState(byte[] buffer, int offset) {
      offset += 2;
      this.type = buffer[offset++];
      this.appearance_data = GameApp.COMMON_ANIMATION_DATA[this.type];
      this.state = buffer[offset++];
      byte flags = buffer[offset++];
      this.spriteflags[0] = (flags & 1) != 0;
      if (this.spriteflags[0]) {
         this.direction = 0;
      }

      // Facing comes from state % 4 for every type, so a record's state also sets its direction;
      // for example state 5 gives directionIndices[1], which is 1.
      this.direction = directionIndices[this.state % 4];
      this.spriteflags[1] = (flags & 2) != 0;
      this.spriteflags[2] = (flags & 4) != 0;
      this.spriteflags[3] = (flags & 8) != 0;
      if (!this.spriteflags[4]) {
         this.spriteflags[4] = true;
      }

      this.spriteflags[5] = (flags & 32) != 0;
      byte dataLength = buffer[offset++];
      this.screenX = GameApp.readShort(buffer, offset);
      offset += 2;
      this.screenY = GameApp.readShort(buffer, offset);
      offset += 2;
      offset += 8;
      // After copying, the switch replaces stored values with fixed starting ones; bosses get the
      // same number in data[0] and maxHealth, which draw uses to scale the health bar.
      if (dataLength > 0) {
         System.arraycopy(buffer, offset, this.data, 0, dataLength);
         switch(this.type) {
         case 0:
            this.data[0] = 1;
            this.data[1] = 1;
            this.data[2] = 1;
            break;
         case 2:
            this.data[0] = 2;
            break;
         case 5:
            this.data[0] = 0;
            break;
         case 14:
            this.data[0] = 10;
            this.maxHealth = 10;
            break;
         case 15:
            this.data[0] = 15;
            this.maxHealth = 15;
            break;
         case 16:
            this.data[0] = 15;
            this.maxHealth = 15;
            break;
         case 17:
            this.data[0] = 20;
            this.maxHealth = 20;
            break;
         default:
            break;
         }
      }

      // force makes the state's frame and motion apply even if the record's state equals the
      // current one.
      this.appearance_change(this.state, true);
      this.flying = false;
      this.isSpawned = true;
      this.moveAction = 0;
      this.timer = 0;
      this.layer = 1;
      this.switchState = 0;
      this.isAttacking = false;
      if (this.type == 0) {
         LevelData.setFocus(this, false);
         // Only the type 0 sprite becomes player. Most other logic compares against it or
         // reads its position, so a level needs exactly one type 0 sprite loaded before the others
         // update.
         player = this;
         this.active = true;
         this.throughDoor = false;
         this.teleported = false;
         // Per-level counters and item abilities are reset here whenever the type 0 sprite is
         // reloaded.
         bombCount = 0;
         remoteDetonation = false;
         justDodged = false;
         canKick = false;
         flashing = false;
         piercingBlast = false;
      } else if (this.type != 5 && this.type != 10) {
         if (this.type == 8) {
            this.flying = true;
         } else if (this.type == 14) {
            // Each boss type registers itself in the shared boss slot. It keeps its normal image
            // in appearance, and the alternate image loaded into altImages[2] is what it
            // flashes to when hit.
            boss = this;
            this.appearance = GameApp.imageCache[this.appearance_data.imageIndex];
            if (GamePlay.altImages[2] == null) {
               GamePlay.altImages[2] = GameApp.loadImagePair("/Wizard.png", "/Wizard.plt");
            }

            this.active = true;
         } else if (this.type == 15) {
            boss = this;
            this.appearance = GameApp.imageCache[this.appearance_data.imageIndex];
            if (GamePlay.altImages[2] == null) {
               GamePlay.altImages[2] = GameApp.loadImagePair("/Penguin.png", "/Penguin.plt");
            }

            this.active = true;
         } else if (this.type == 16) {
            boss = this;
            this.appearance = GameApp.imageCache[this.appearance_data.imageIndex];
            if (GamePlay.altImages[2] == null) {
               GamePlay.altImages[2] = GameApp.loadImagePair("/Ghost.png", "/Ghost.plt");
            }

            this.active = true;
         } else if (this.type == 17) {
            boss = this;
            this.appearance = GameApp.imageCache[this.appearance_data.imageIndex];
            if (GamePlay.altImages[2] == null) {
               GamePlay.altImages[2] = GameApp.loadImagePair("/face.png", "/face.plt");
            }

            this.active = true;
         } else if (this.type == 12) {
            portal = this;
         } else if (this.type == 11) {
            // Type 11 counts as the boss only in the tutorial. The player's tutorial steps in
            // update() move it around through boss.positionSet.
            if (GamePlay.tutorial) {
               boss = this;
            }
         } else {
            this.active = false;
         }
      } else {
         this.rebuildBlast = false;
         this.isChasing = false;
         // 48 ints hold 24 blast cells as (dx, dy) pairs, which is 4 directions × at most 6 cells.
         // The cell count per direction (powerUps[2] for player bombs) must stay at 6 or less, or
         // addBlastCells writes past the array.
         this.blastOffsets = new int[48];
         // imageCache[5] is shared by every bomb, so the image is chosen here and chosen again for
         // each bomb in draw.
         if (this.type == 5) {
            GameApp.imageCache[5] = piercingBlast ? GamePlay.altImages[1] : GamePlay.bombImage;
         }
      }

   }

   /**
    * Mirrors box the same way getHitBox does, using the flip bits stored at byte 4 of resource
    * record id. It does this only when the record's animation type (byte 2) and state (byte 3)
    * have a first frame.
    */
   public static void setFlags(int id, byte[] box) {
      int animationType = readTile(id, 2, 1);
      int animationState = readTile(id, 3, 1);
      int frameNumber = GameApp.COMMON_ANIMATION_DATA[animationType].animation_get_frame(animationState, 0);
      int flags = readTile(id, 4, 1);
      if (frameNumber != -1) {
         byte swap;
         if ((flags & 1) != 0) {
            swap = box[0];
            box[0] = (byte)(-box[2]);
            box[2] = (byte)(-swap);
         }

         if ((flags & 2) != 0) {
            swap = box[1];
            box[1] = (byte)(-box[3]);
            box[3] = (byte)(-swap);
         }
      }

   }

   /**
    * Reads a 1, 2 or 4 byte value at offset inside resource record id, whose start comes from
    * GameApp.offsets; any other size returns 0.
    */
   public static int readTile(int id, int offset, int size) {
      int position = GameApp.offsets[id] + offset;
      switch(size) {
      case 1:
         return GameApp.res[position];
      case 2:
         return GameApp.readShort(GameApp.res, position);
      case 4:
         return GameApp.readInt(GameApp.res, position);
      default:
         return 0;
      }
   }

   /**
    * True when any part of the hit box lies within the 240 by 320 pixel view starting at
    * LevelData.viewX and viewY; update uses it to let off-screen sprites go idle.
    */
   private boolean isOnScreen() {
      int x = this.screenX - LevelData.viewX;
      int y = this.screenY - LevelData.viewY;
      return x + this.hitBox[2] > 0
            && x + this.hitBox[0] < 240
            && y + this.hitBox[3] > 0
            && y + this.hitBox[1] < 320;
   }

   /**
    * Adds blast cells in one direction (dx, dy in cell units) to blastOffsets, two ints per cell,
    * so blastLength counts ints, not cells. Growth stops at the first stop tile, and that cell is
    * not kept. It also stops after the first cell of tile kind 1, which is kept so
    * clearBlastTiles can clear it. Piercing blasts and layer 2 pass through kind 1.
    */
   public void addBlastCells(int dx, int dy, int[] stopTiles) {
      boolean blocked = false;
      // Setting both counters back makes draw replay the blast animation over the new cells.
      this.blastFrame = 0;
      this.prepareCounter = 0;

      // The limit is checked again on each pass: 4 cells for short-fuse bombs and for bombs not
      // owned by the player, powerUps[2] cells for the player's. For example, powerUps[2] of 3
      // adds cells at 1, 2 and 3 blocks out.
      for(int step = 0; step < (this.data[0] == 1 ? 4 : this.isChasing ? GamePlay.powerUps[2] : 4); ++step) {
         int offsetX;
         // With blockSize 16, dx of -1 and step 2, offsetX is -48, three cells to the negative
         // side.
         this.blastOffsets[this.blastLength++] = offsetX = dx * LevelData.blockSize * (step + 1);
         int offsetY;
         this.blastOffsets[this.blastLength++] = offsetY = dy * LevelData.rowSize * (step + 1);

         for(int i = 0; i < stopTiles.length; ++i) {
            // The row subtracts one row because a bomb's y lies on its cell's lower edge; with
            // rowSize 16, y 48 gives row 2, the cell covering 32 to 47.
            if (LevelData.tileAt(
                     (this.screenX + offsetX) / LevelData.blockSize,
                     (this.screenY + offsetY - LevelData.rowSize)
                        / LevelData.rowSize)
                  == stopTiles[i]) {
               // Takes back the pair just written, so the stop tile's cell gets no blast.
               this.blastLength -= 2;
               blocked = true;
               // This break only leaves the stop-tile scan; the return below ends the whole
               // direction.
               break;
            }
         }

         if (blocked
               || !piercingBlast
                  && this.layer != 2
                  && LevelData.tileKind(
                        (this.screenX + offsetX) / LevelData.blockSize,
                        (this.screenY + offsetY - LevelData.rowSize)
                           / LevelData.rowSize)
                     == 1) {
            return;
         }
      }

   }

   public void update() {
      ++this.timer;
      // For the first 5 ticks after loading, a sprite ignores blast hits in takeBossBlast and
      // takeEnemyBlast.
      if (this.isSpawned && this.timer > 5) {
         this.isSpawned = false;
      }

      // A removed sprite only reports itself as selected, then skips all logic, movement and
      // animation.
      if (this.isRemoved) {
         this.setSelected(true);
         return;
      }

      // Culls idle sprites: type 12 and spawner 9999 always keep running, others stop while off
      // screen unless flag 3 or their spawner keeps them going.
      if (this.spawnerIndex != 9999
            && this.type != 12
            && !this.isOnScreen()
            && !this.spriteflags[3]
            && !currentGame.isTriggered(this.spawnerIndex)) {
         this.setSelected(false);
         return;
      }

      int cell;
      switch(this.type) {
      case 0:
         // Order matters here: appearance_change applies motion while moveAction is still 2, so
         // appearance_set uses the faster multiplier; only after that is moveAction set to -1.
         if (this.moveAction == 2) {
            this.appearance_change(8 + this.state % 4, false);
            this.moveAction = -1;
         }

         // States 14 and 15 ignore direction keys. On a kind 2 cell while already moving, or while
         // going through a door, the facing stays but the press is still consumed.
         if (directionHeld && pressedDirection != -1 && this.state != 14 && this.state != 15) {
            if ((LevelData.cellAt(this.screenX, this.screenY) != 2
                     || this.moveAction == 0)
                  && !this.throughDoor) {
               this.direction = directionIndices[pressedDirection];
               player.appearance_change(0 + pressedDirection, false);
            }

            // Resetting timer restarts the 100-tick idle count that directionUpdate uses to pick
            // state 13.
            this.timer = 0;
            this.moveAction = 1;
            pressedDirection = -1;
         }

         // A bomb needs a free count under powerUps[1], a cell just above the player's feet not of
         // kind 1, and no type 5 already on the snapped cell. powerUps[1] must stay at 6 or below,
         // the length of bombs.
         if (placeBombRequested
               && bombCount < GamePlay.powerUps[1]
               && LevelData.cellAt(this.screenX, this.screenY - 2) != 1
               && !this.bombOnPlayerCell()) {
            GameApp.spawnArgs[2] = 5;
            // In the tutorial the player's bomb is placed under the boss, not under the player.
            if (GamePlay.tutorial) {
               bombs[bombCount] = GameApp.spawnSprite(
                     2,
                     false,
                     boss.screenX,
                     tileCenterHorizont(boss.screenY + LevelData.rowSize - 2));
            } else {
               // tileCenterHorizont(x) - blockSize/2 is the centre of the cell holding x; with
               // blockSize 16, x 37 gives 48 - 8 = 40. bombOnPlayerCell uses the same formula, so
               // the two must change together.
               bombs[bombCount] = GameApp.spawnSprite(
                     2,
                     false,
                     tileCenterHorizont(player.screenX) - (LevelData.blockSize >> 1),
                     tileCenterHorizont(player.screenY - 2));
            }

            // isChasing marks a bomb as the player's own. That decides its reach, its sprite, its
            // score credit and whether it is counted in bombCount.
            bombs[bombCount].isChasing = true;
            bombs[bombCount].layer = player.layer;
            ++bombCount;
            // Lets the player walk off the new bomb; further down, active is cleared once the
            // player no longer overlaps any type 5.
            this.active = true;
         }

         // Every request flag is cleared each tick whether used or not, so a key press only counts
         // on the tick handleInput saw it.
         placeBombRequested = false;
         // Ends stage 3 of the tutorial with message 4 once it has run for 30 ticks.
         if (GamePlay.tutorial && GamePlay.tutorialStep == 3) {
            // tutorialTicks is never set back in this class, so stage 3 ends at exactly 30 counted
            // ticks.
            ++tutorialTicks;
         }

         if (GamePlay.tutorial && tutorialTicks == 30 && GamePlay.tutorialStep == 3) {
            boss.positionSet(146);
            GamePlay.stageStarting = true;
            GamePlay.pendingMenu = 4;
            directionHeld = false;
         }

         // remote detonation of the oldest bomb
         if (remoteDetonation && detonateRequested && bombCount != 0) {
            // Detonation only works with the remote ability (remoteDetonation). The oldest bomb, in
            // slot 0, explodes, and the other slots shift down so the array stays packed from
            // index 0.
            bombs[0].appearance_change(0, false);
            bombs[0].rebuildBlast = true;

            for(int i = 0; i < bombCount - 1; ++i) {
               bombs[i] = bombs[i + 1];
            }

            --bombCount;
         }

         detonateRequested = false;
         // Attack window: at 0 the star effect of kind 0 starts, from 951 to 999 beamRow is set,
         // and at 1000 the window closes. A teleport starts the count at 951, giving about 49
         // ticks. While isAttacking, enemy and blast contact do not put the player into state 14.
         if (this.isAttacking && this.attackCooldown == 0) {
            GamePlay.initStars(0, player.screenX, player.screenY);
         } else if (this.isAttacking
               && this.attackCooldown < 1000
               && this.attackCooldown > 950) {
            GamePlay.beamRow = 1;
         } else if (this.isAttacking && this.attackCooldown == 1000) {
            this.isAttacking = false;
         }

         if (this.isAttacking) {
            ++this.attackCooldown;
         }

         // Only the first overlapping sprite in array order is handled each tick; any other
         // overlap waits for a later tick in which it comes first.
         this.enemySprite = detectSpriteColliding(this);
         // Clears active once the player no longer overlaps any type 5, so from then on the bomb
         // blocks movement.
         if (this.active
               && detectCollisionWithSpecificSprite(player, 5) == null) {
            this.active = false;
         }

         if (this.enemySprite != null) {
            switch(this.enemySprite.type) {
            case 1:
            case 2:
            case 3:
            case 8:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
               // In the tutorial, touching an enemy advances the scripted tutorial instead of
               // killing the player. The break below skips the death handling.
               if (GamePlay.tutorial) {
                  switch(GamePlay.tutorialStep) {
                  case 0:
                     GamePlay.stageStarting = true;
                     GamePlay.pendingMenu = 1;
                     this.enemySprite.positionSet(129);
                     directionHeld = false;
                     break;
                  case 1:
                     if (bombCount == 1) {
                        this.enemySprite.positionSet(189);
                        GamePlay.stageStarting = true;
                        GamePlay.pendingMenu = 2;
                        directionHeld = false;
                     }
                     break;
                  case 2:
                     this.enemySprite.positionSet(-20);
                     bombs[0].appearance_change(0, false);
                     if (bombs[0].isChasing) {
                        --bombCount;
                     }

                     bombs[0].rebuildBlast = true;
                     GamePlay.stageStarting = true;
                     GamePlay.pendingMenu = 3;
                     directionHeld = false;
                     break;
                  case 4:
                     if (bombCount == 1) {
                        ++GamePlay.tutorialStep;
                        this.enemySprite.positionSet(169);
                        directionHeld = false;
                     }
                     break;
                  case 5:
                     this.enemySprite.positionSet(-20);
                     bombs[0].appearance_change(0, false);
                     if (bombs[0].isChasing) {
                        --bombCount;
                     }

                     bombs[0].rebuildBlast = true;
                     directionHeld = false;
                     break;
                  default:
                     break;
                  }
                  break;
               }

               // The player enters state 14 on contact unless attacking, unless the enemy is on
               // another layer, or unless the enemy is a type 11 not in state 0.
               if (!this.isAttacking
                     && (this.enemySprite.type == 11
                           && this.enemySprite.state == 0
                        || this.enemySprite.type != 11)
                     && this.layer == this.enemySprite.layer) {
                  this.appearance_change(14, false);
               }
               break;
            case 5:
               // Only state 0 (exploding) and state 1 hurt; placed bombs in states 2 and up only
               // block movement in checkCollision2Sprite.
               switch(this.enemySprite.state) {
               case 0:
               case 1:
                  if (!this.isAttacking) {
                     this.appearance_change(14, false);
                  }
                  break;
               default:
                  break;
               }
               break;
            case 9:
               // Type 9 contact forces state 15 unless the player is already in state 14 or 12;
               // animation_frame_increase ends state 15 by sending the player off in a random
               // direction.
               if (this.state != 14 && this.state != 12) {
                  this.appearance_change(15, true);
                  this.moveAction = 0;
               }
               break;
            case 12:
               // A type 12 in state 2 that is not under a kind 1 tile is entered: it goes to state
               // 3, pendingAction becomes 2, the attack window ends and the boss flash image is
               // released.
               if (this.enemySprite.state == 2
                     && LevelData.tileKind(this.enemySprite.screenX / LevelData.blockSize,
                           this.enemySprite.screenY / LevelData.rowSize) != 1) {
                  this.enemySprite.appearance_change(3, true);
                  GamePlay.pendingAction = 2;
                  this.isAttacking = false;
                  GamePlay.altImages[2] = null;
               }
               break;
            case 13:
               // A pickup under a kind 1 tile cannot be collected until a blast clears that tile.
               // States 0 to 10 add to itemCounts slots (0 to 2, 1 to 1, 2 to 0, 3 to 10 to
               // themselves), each held at 99.
               if (LevelData.tileKind(this.enemySprite.screenX / LevelData.blockSize,
                     this.enemySprite.screenY / LevelData.rowSize) != 1) {
                  switch(this.enemySprite.state) {
                  case 0:
                     if (GamePlay.itemCounts[2] < 99) {
                        ++GamePlay.itemCounts[2];
                     }
                     break;
                  case 1:
                     if (GamePlay.itemCounts[1] < 99) {
                        ++GamePlay.itemCounts[1];
                     }
                     break;
                  case 2:
                     if (GamePlay.itemCounts[0] < 99) {
                        ++GamePlay.itemCounts[0];
                     }
                     break;
                  case 3:
                     if (GamePlay.itemCounts[3] < 99) {
                        ++GamePlay.itemCounts[3];
                     }
                     break;
                  case 4:
                     if (GamePlay.itemCounts[4] < 99) {
                        ++GamePlay.itemCounts[4];
                     }
                     break;
                  case 5:
                     if (GamePlay.itemCounts[5] < 99) {
                        ++GamePlay.itemCounts[5];
                     }
                     break;
                  case 6:
                     if (GamePlay.itemCounts[6] < 99) {
                        ++GamePlay.itemCounts[6];
                     }
                     break;
                  case 7:
                     if (GamePlay.itemCounts[7] < 99) {
                        ++GamePlay.itemCounts[7];
                     }
                     break;
                  case 8:
                     if (GamePlay.itemCounts[8] < 99) {
                        ++GamePlay.itemCounts[8];
                     }
                     break;
                  case 9:
                     if (GamePlay.itemCounts[9] < 99) {
                        ++GamePlay.itemCounts[9];
                     }
                     break;
                  case 10:
                     if (GamePlay.itemCounts[10] < 99) {
                        ++GamePlay.itemCounts[10];
                     }
                     break;
                  case 11:
                     if (charges < 9) {
                        ++charges;
                     }
                     break;
                  default:
                     break;
                  }

                  // Any pickup reaching this point is removed and scores 10, even with a state
                  // outside 0 to 11.
                  this.enemySprite.isRemoved = true;
                  GamePlay.bonusScore += 10;
                  itemScore += 10;
               }
               break;
            default:
               break;
            }
         }
         break;
      case 1:
      case 2:
      case 3:
      case 8:
         // These enemy types only test for blast damage here; their heading is picked in
         // directionUpdate.
         this.takeEnemyBlast();
         break;
      case 5:
         // A type 19 overlapping the bomb sends it moving the way that sprite's state % 4 names,
         // using state 3 plus that index, the same form as a kick.
         this.enemySprite = detectCollisionWithSpecificSprite(this, 19);
         switch(this.state) {
         case 2:
         case 3:
         case 4:
         case 5:
         // States 2 to 6 are placed or moving bombs; state 0 is the explosion and gets only the
         // blast rebuild below.
         case 6:
            // In the tutorial, bomb redirect, chain reaction, fuse and kick below are all skipped.
            if (GamePlay.tutorial) {
               break;
            }

            if (this.enemySprite != null) {
               this.direction = directionIndices[this.enemySprite.state % 4];
               this.appearance_change(3 + this.enemySprite.state % 4, false);
            }

            // Chain reaction: a blast touching this bomb sets it off at once if it is the player's
            // and remote detonation is on (taking it out of bombs), otherwise moves its timer to
            // one below the fuse. A short-fuse bomb at timer 5 jumps to 19 and explodes on the
            // next update, at 20.
            this.enemySprite = detectCollisionWithSpecificSprite(this, 5);
            if (this.enemySprite != null && this.enemySprite.state == 0) {
               if (remoteDetonation && this.isChasing) {
                  this.appearance_change(0, false);
                  this.rebuildBlast = true;

                  for(int i = 0; i < bombCount; ++i) {
                     if (bombs[i] == this) {
                        for(int j = i; j < bombCount - 1; ++j) {
                           bombs[j] = bombs[j + 1];
                        }

                        --bombCount;
                        break;
                     }
                  }
               } else if (this.data[0] == 0) {
                  this.timer = 39;
               } else if (this.data[0] == 1) {
                  this.timer = 19;
               }
            }

            // The fuse compares exactly against 40 (data[0] 0) or 20 (any other value), so timer
            // must reach it tick by tick. With remote detonation the player's own bombs never fuse
            // out.
            if ((!remoteDetonation || remoteDetonation && !this.isChasing)
                  && this.timer == (this.data[0] == 0 ? 40 : 20)) {
               this.appearance_change(0, false);
               if (this.isChasing) {
                  --bombCount;
               }

               this.rebuildBlast = true;
            }

            // kick the bomb away from the player
            if (canKick && kickRequested && this.detectCollision(player)) {
               this.direction = directionIndices[inverseDirections[player.direction]];
               this.appearance_change(3 + inverseDirections[player.direction], false);
            }

            kickRequested = false;
            break;
         default:
            break;
         }

         // The rebuild picks stop tiles by layer, fills blastOffsets for the four directions in
         // turn, then clears breakable tiles in the kept cells. blastLength must go to 0 first,
         // since addBlastCells appends.
         if (this.rebuildBlast) {
            this.blastLength = 0;
            this.rebuildBlast = false;
            int[] stopTiles = new int[0];
            if (this.layer == 1) {
               stopTiles = new int[]{1, 5};
            } else if (this.layer == 2) {
               stopTiles = new int[]{1, 0};
            } else if (this.layer == 0) {
               stopTiles = new int[]{1};
            }

            this.addBlastCells(1, 0, stopTiles);
            this.addBlastCells(-1, 0, stopTiles);
            this.addBlastCells(0, 1, stopTiles);
            this.addBlastCells(0, -1, stopTiles);
            this.clearBlastTiles();
         }
         break;
      case 6:
         // Stepping on the switch and off again moves it from state 0 to 1, and from 1 to 2; from
         // state 2 on, checkCollision2Sprite treats it as solid.
         if (this.state < 2 && this.collidesWith(player)) {
            this.switchState = 1;
         }

         if (this.switchState == 1 && !this.collidesWith(player)) {
            switch(this.state) {
            case 0:
               this.appearance_change(1, true);
               this.switchState = 2;
               break;
            case 1:
               this.appearance_change(2, true);
               this.switchState = 3;
               break;
            default:
               break;
            }
         }
         break;
      case 9:
         // While GamePlay.paused is set, timed behaviour is frozen by holding timer at 0.
         if (GamePlay.paused) {
            this.timer = 0;
            break;
         }

         // Both thresholds are rolled again each tick. Past 100 to 120 ticks the sprite is parked
         // off the map at -100 on every tick, until a roll of 150 to 200 is passed and it jumps to
         // a free cell with the timer restarted.
         if (this.timer > GameApp.randomRange(150, 200)) {
            cell = LevelData.pickSpawnFreeCell();
            // Cell index to pixels: x is the cell's centre and y is one pixel above the next row;
            // for example, with mapWidth 15 and blockSize 16, cell 20 gives x 88 and y 31.
            this.screenX = cell % LevelData.mapWidth
               * LevelData.blockSize
               + (LevelData.blockSize >> 1);
            this.screenY = cell / LevelData.mapWidth
               * LevelData.blockSize
               + LevelData.blockSize
               - 1;
            this.timer = 0;
            break;
         }

         if (this.timer > GameApp.randomRange(100, 120)) {
            this.screenX = -100;
            this.screenY = -100;
         }
         break;
      case 10:
         this.takeEnemyBlast();
         // Unless in state 8, after 80 to 120 ticks this sprite turns into a short-fuse bomb
         // snapped to its cell. When that bomb's animation ends, animation_frame_increase turns it
         // back into type 10, so the two forms alternate.
         if (this.timer > GameApp.randomRange(80, 120)
               && this.state != 8) {
            this.type = 5;
            this.state = 2;
            this.appearance_data = GameApp.COMMON_ANIMATION_DATA[this.type];
            this.appearance_change(this.state, true);
            this.screenX = tileCenterHorizont(this.screenX) - (LevelData.blockSize >> 1);
            this.screenY = tileCenterHorizont(this.screenY);
            this.timer = 0;
            // data[0] of 1 gives the 20-tick fuse and 4-cell reach, sends the sprite back to type
            // 10 later, and makes isThreat count it.
            this.data[0] = 1;
         }
         break;
      case 11:
         if (!GamePlay.tutorial && !GamePlay.paused) {
            // frame is the current state's next-animation value. On level 14 each pop-up uses up
            // one of data[0] and the sprite is removed once it drops below zero; on other levels
            // it keeps popping up.
            if (GamePlay.level == 14) {
               if (this.frame == 0
                     && this.timer > GameApp.randomRange(45, 55)) {
                  cell = LevelData.pickSpawnFreeCell();
                  this.screenX = cell % LevelData.mapWidth
                     * LevelData.blockSize
                     + (LevelData.blockSize >> 1);
                  this.screenY = cell / LevelData.mapWidth
                     * LevelData.blockSize;
                  this.appearance_change(1, false);
                  this.timer = 0;
                  --this.data[0];
               } else if (this.frame == 1 && this.timer == 25) {
                  this.screenY += LevelData.blockSize;
                  this.appearance_change(0, false);
               }

               if (this.data[0] < 0) {
                  this.isRemoved = true;
               }
               break;
            }

            if (this.frame == 0
                  && this.timer > GameApp.randomRange(50, 60)) {
               cell = LevelData.pickSpawnFreeCell();
               this.screenX = cell % LevelData.mapWidth
                  * LevelData.blockSize
                  + (LevelData.blockSize >> 1);
               this.screenY = cell / LevelData.mapWidth
                  * LevelData.blockSize;
               this.appearance_change(1, false);
               this.timer = 0;
               break;
            }

            if (this.frame == 1 && this.timer == 35) {
               this.screenY += LevelData.blockSize;
               this.appearance_change(0, false);
               this.timer = 0;
            }
            break;
         }

         // In the tutorial or while paused the timer is held at 0, so the pop-up schedule cannot
         // run out.
         this.timer = 0;
         break;
      case 12:
         // While flashing, revealHidden alternates in 5-tick halves of attackCooldown (0 to 4 off,
         // 5 to 9 on) and stops for good at 1000.
         if (flashing) {
            if (this.attackCooldown % 10 < 5) {
               GamePlay.revealHidden = false;
            } else {
               GamePlay.revealHidden = true;
            }

            if (this.attackCooldown == 1000) {
               GamePlay.revealHidden = false;
               flashing = false;
            }

            ++this.attackCooldown;
         }

         this.enemySprite = detectCollisionWithSpecificSprite(this, 5);
         // A blast on a type 12 in state 1 spawns four enemies, except on levels where level % 5
         // is 4, from level 20 on, or once enemyCount reaches 20. A covering tile or a remaining
         // data[0] shield holds this back, and each blast tick takes one from data[0].
         if (GamePlay.level % 5 != 4
               && GamePlay.level < 20
               && this.enemySprite != null
               && this.enemySprite.state == 0
               && GamePlay.enemyCount < 20
               && this.state == 1) {
            if (LevelData.tileKind(this.screenX / LevelData.blockSize,
                     this.screenY / LevelData.rowSize) != 1
                  && this.data[0] == 0) {
               do {
                  // The level's block starts with an entry count n, then n pairs; k runs from 1 to
                  // n, and index base + 2k - 1 is the first byte of pair k. For example base 10
                  // and k 2 read index 13. A level list must hold at least one type not rejected
                  // here, or this loop never ends.
                  GameApp.spawnArgs[2] = LevelData.mapEnemiesData[LevelData.mapEnemiesDataoffset[GamePlay.level]
                        + 2 * GameApp.randomRange(1, LevelData.mapEnemiesData[LevelData.mapEnemiesDataoffset[GamePlay.level]]) - 1];
               } while(GameApp.spawnArgs[2] == 9
                     || GameApp.spawnArgs[2] == 11
                     || GameApp.spawnArgs[2] == 10
                     || GameApp.spawnArgs[2] >= 13);

               for(int i = 0; i < 4; ++i) {
                  randomDirection = GameApp.randomRange(0, 3);
                  GameApp.lastSprite = GameApp.spawnSprite(randomDirection, false,
                        this.screenX,
                        this.screenY + LevelData.rowSize);
                  GameApp.lastSprite.direction = directionIndices[randomDirection];
                  ++GamePlay.enemyCount;
               }
            } else if (this.data[0] != 0) {
               --this.data[0];
            }
         }

         // Outside state 2, the type 12 sprite checks whether any threat is left. If none is and
         // it is not under a kind 1 tile, the game pauses and the camera moves to it; once it
         // reaches state 2, timer 8 gives the camera back and unpauses.
         if (this.state != 2) {
            this.isChasing = false;

            for(int i = 0; i < GameApp.spriteCount; ++i) {
               if (this.isThreat(GameApp.sprites[i])) {
                  this.isChasing = true;
                  break;
               }
            }

            if (!this.isChasing) {
               if (LevelData.tileKind(this.screenX / LevelData.blockSize,
                     this.screenY / LevelData.rowSize) != 1) {
                  GamePlay.paused = true;
                  LevelData.setFocus(this, true);
                  this.appearance_change(0, false);
                  this.timer = 0;
               } else {
                  this.appearance_change(0, false);
               }
            }
         }

         if (this.state == 2 && this.timer == 8) {
            LevelData.setFocus(player, true);
            GamePlay.paused = false;
         }
         break;
      case 13:
         // A blast destroys an uncovered pickup whose data[0] is 0; otherwise each blast tick
         // takes one from data[0], whether covered or not.
         this.enemySprite = detectCollisionWithSpecificSprite(this, 5);
         if (this.enemySprite != null && this.enemySprite.state == 0) {
            if (LevelData.tileKind(this.screenX / LevelData.blockSize,
                     this.screenY / LevelData.rowSize) != 1
                  && this.data[0] == 0) {
               this.isRemoved = true;
               break;
            }

            if (this.data[0] != 0) {
               --this.data[0];
            }
         }
         break;
      case 14:
         // takeBossBlast runs first so the flash starts on the hit tick. attackCooldown 1, 3, 5, 7
         // and 9 show the alternate image, even values the normal one, and at 10 the normal image
         // stays. imageCache slots are shared by every sprite that uses that image index.
         this.takeBossBlast();
         if (this.isAttacking && this.attackCooldown < 10) {
            if (this.attackCooldown % 2 == 1) {
               GameApp.imageCache[this.appearance_data.imageIndex] = GamePlay.altImages[2];
            } else if (this.attackCooldown % 2 == 0) {
               GameApp.imageCache[this.appearance_data.imageIndex] = this.appearance;
            }

            ++this.attackCooldown;
         } else if (this.attackCooldown >= 10) {
            this.isAttacking = false;
            GameApp.imageCache[this.appearance_data.imageIndex] = this.appearance;
         }

         // Type 14 cycles state groups: at 50, states 0 to 3 go to 4 to 7 and states 8 to 11 go to
         // 12 to 15; at 70 it goes on to 8 to 11 or back to 0 to 3 and the timer restarts.
         // takeBossBlast only lets it be hurt below state 8.
         randomDirection = GameApp.randomRange(0, 3);
         if (this.timer == 50) {
            this.direction = directionIndices[randomDirection];
            if (this.state < 8) {
               this.appearance_change(4 + randomDirection, true);
            } else {
               this.appearance_change(12 + randomDirection, true);
            }
         }

         if (this.timer == 70) {
            this.direction = directionIndices[randomDirection];
            if (this.state >= 12) {
               this.appearance_change(0 + randomDirection, true);
            } else {
               this.appearance_change(8 + randomDirection, true);
            }

            this.timer = 0;
         }

         if (this.active && detectCollisionWithSpecificSprite(this, 5) == null) {
            this.active = false;
         }

         // Drops bombs at timers 14 and 29 of each cycle. active and isChasing are set on the
         // boss, not the bomb, so it can leave the bomb and, through directionUpdate, turns again
         // 9 ticks later.
         if (this.timer < 30 && this.timer % 15 == 14) {
            GameApp.spawnArgs[2] = 5;
            GameApp.spawnSprite(2, false,
                  tileCenterHorizont(this.screenX) - (LevelData.blockSize >> 1),
                  tileCenterHorizont(this.screenY - 2));
            this.active = true;
            this.isChasing = true;
         }
         break;
      case 15:
         this.takeBossBlast();
         if (this.isAttacking && this.attackCooldown < 10) {
            if (this.attackCooldown % 2 == 1) {
               GameApp.imageCache[this.appearance_data.imageIndex] = GamePlay.altImages[2];
            } else if (this.attackCooldown % 2 == 0) {
               GameApp.imageCache[this.appearance_data.imageIndex] = this.appearance;
            }

            ++this.attackCooldown;
         } else if (this.attackCooldown >= 10) {
            this.isAttacking = false;
            GameApp.imageCache[this.appearance_data.imageIndex] = this.appearance;
         }

         randomDirection = GameApp.randomRange(0, 3);
         // Both random bounds are rolled again each tick, so the turn comes somewhere after 100 to
         // 160 ticks.
         if (this.timer > GameApp.randomRange(100, 160)) {
            this.direction = directionIndices[randomDirection];
            this.appearance_change(0 + randomDirection, true);
            this.timer = 0;
         }

         if (this.active && detectCollisionWithSpecificSprite(this, 5) == null) {
            this.active = false;
         }

         // Bombs come at timers 24, 49, 74 and so on. With r of 0 the first argument is 2, as for
         // the player's bombs; r of 1 to 4 gives 3 + (r - 1) with direction directionIndices[r -
         // 1], the same pairing a kicked bomb gets.
         if (this.timer % 25 == 24) {
            randomDirection = GameApp.randomRange(0, 4);
            GameApp.spawnArgs[2] = 5;
            GameApp.lastSprite = GameApp.spawnSprite(2 + randomDirection, false,
                  tileCenterHorizont(this.screenX) - (LevelData.blockSize >> 1),
                  tileCenterHorizont(this.screenY - 2));
            if (randomDirection > 0) {
               GameApp.lastSprite.direction = directionIndices[randomDirection - 1];
            }

            this.active = true;
            this.isChasing = true;
         }
         break;
      case 16:
         this.takeBossBlast();
         if (this.isAttacking && this.attackCooldown < 10) {
            if (this.attackCooldown % 2 == 1) {
               GameApp.imageCache[this.appearance_data.imageIndex] = GamePlay.altImages[2];
            } else if (this.attackCooldown % 2 == 0) {
               GameApp.imageCache[this.appearance_data.imageIndex] = this.appearance;
            }

            ++this.attackCooldown;
         } else if (this.attackCooldown >= 10) {
            this.isAttacking = false;
            GameApp.imageCache[this.appearance_data.imageIndex] = this.appearance;
         }

         // At 80 the ghost enters state 8 and scatters ten type 11 sprites on free cells. State
         // 8's animation end parks it at -100, and at 100 it reappears on a free cell in state 9,
         // whose animation end sends it walking.
         if (this.timer == 80 && this.state != 8) {
            this.appearance_change(8, true);
            GameApp.spawnArgs[2] = 11;

            for(int i = 0; i < 10; ++i) {
               cell = LevelData.pickSpawnFreeCell();
               GameApp.lastSprite = GameApp.spawnSprite(1, false,
                     cell % LevelData.mapWidth * LevelData.blockSize + (LevelData.blockSize >> 1),
                     cell / LevelData.mapWidth * LevelData.rowSize);
            }

            this.timer = 0;
         }

         if (this.timer == 100 && this.state == 8) {
            cell = LevelData.pickSpawnFreeCell();
            this.screenX = cell % LevelData.mapWidth
               * LevelData.blockSize
               + (LevelData.blockSize >> 1);
            this.screenY = cell / LevelData.mapWidth
               * LevelData.blockSize
               + LevelData.blockSize;
            this.timer = 0;
            this.appearance_change(9, true);
         }

         if (this.active && detectCollisionWithSpecificSprite(this, 5) == null) {
            this.active = false;
         }

         // The position test keeps a parked boss at -100 from dropping bombs; drops fall at timers
         // 14, 29 and 44.
         if (this.timer % 15 == 14
               && this.timer < 50
               && this.screenY >= 0
               && this.screenX >= 0) {
            GameApp.spawnArgs[2] = 5;
            GameApp.spawnSprite(2, false,
                  tileCenterHorizont(this.screenX) - (LevelData.blockSize >> 1),
                  tileCenterHorizont(this.screenY - 2));
            this.active = true;
            this.isChasing = true;
         }
         break;
      case 17:
         this.takeBossBlast();
         if (this.isAttacking && this.attackCooldown < 10) {
            if (this.attackCooldown % 2 == 1) {
               GameApp.imageCache[this.appearance_data.imageIndex] = GamePlay.altImages[2];
            } else if (this.attackCooldown % 2 == 0) {
               GameApp.imageCache[this.appearance_data.imageIndex] = this.appearance;
            }

            ++this.attackCooldown;
         } else if (this.attackCooldown >= 10) {
            this.isAttacking = false;
            GameApp.imageCache[this.appearance_data.imageIndex] = this.appearance;
         }

         // At 50 outside state 2 it enters state 3 and keeps the new type 18 sprite in
         // spawnedChild. animation_frame_increase runs the state 3 volleys and later sets state 2,
         // which parks it off the map; at 50 in state 2 it reappears on a free cell in state 1.
         if (this.timer == 50 && this.state != 2) {
            this.appearance_change(3, true);
            GameApp.spawnArgs[2] = 18;
            this.spawnedChild = GameApp.spawnSprite(0, false,
                  tileCenterHorizont(this.screenX) - (LevelData.blockSize >> 1),
                  tileCenterHorizont(this.screenY - 2));
         }

         if (this.timer == 50 && this.state == 2) {
            cell = LevelData.pickSpawnFreeCell();
            this.screenX = cell % LevelData.mapWidth
               * LevelData.blockSize
               + (LevelData.blockSize >> 1);
            this.screenY = cell / LevelData.mapWidth
               * LevelData.blockSize
               + LevelData.blockSize;
            this.timer = 0;
            this.appearance_change(1, true);
         }
         break;
      case 19:
         // Type 19 sprites last exactly 100 ticks of their own timer.
         if (this.timer == 100) {
            this.isRemoved = true;
         }
         break;
      default:
         break;
      }

      // Every type that gets past the culling checks moves and animates after its logic, including
      // types with no case above.
      this.positionUpdate();
      this.animation_frame_increase();
   }

   /**
    * Uses the same snapping as bomb placement; a type 5 counts only if both coordinates match
    * exactly.
    */
   private boolean bombOnPlayerCell() {
      for(int i = 0; i < GameApp.spriteCount; ++i) {
         if (GameApp.sprites[i].type == 5
               && GameApp.sprites[i].screenX
                  == tileCenterHorizont(player.screenX) - (LevelData.blockSize >> 1)
               && GameApp.sprites[i].screenY
                  == tileCenterHorizont(player.screenY - 2)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns true for the types that keep type 12 waiting: enemies, bosses, type 4 (beaten but
    * still animating) and type 5 with data[0] of 1 (a type 10 in bomb form).
    */
   private boolean isThreat(Sprite other) {
      if (other.type != 1 && other.type != 2
            && other.type != 3
            && other.type != 8
            && other.type != 10
            && other.type != 14
            && other.type != 15
            && other.type != 16
            && other.type != 17
            && (other.type != 5 || other.data[0] != 1)
            && other.type != 4) {
         return false;
      }
      return true;
   }

   /**
    * Removes one hit point on every update in which a type 5 in state 0 overlaps this sprite, once
    * the 5-tick spawn grace is over. Type 14 is hurt only below state 8, and type 16 only outside
    * state 8, both only by the player's bombs. Type 15 is hurt by the player's bombs except on
    * rolls 1 to 4 of 100. Type 17 is hurt by any bomb outside state 3.
    */
   public void takeBossBlast() {
      this.enemySprite = detectCollisionWithSpecificSprite(this, 5);
      if (this.enemySprite != null && this.enemySprite.state == 0) {
         boolean shielded = false;
         if (!this.isSpawned) {
            switch(this.type) {
            case 14:
               if (this.state < 8 && this.enemySprite.isChasing) {
                  break;
               }
               shielded = true;
               break;
            case 15:
               if (GameApp.randomRange(1, 100) >= 5 && this.enemySprite.isChasing) {
                  break;
               }
               shielded = true;
               break;
            case 16:
               if (this.state != 8 && this.enemySprite.isChasing) {
                  break;
               }
               shielded = true;
               break;
            case 17:
               if (this.state == 3) {
                  shielded = true;
               }
               break;
            default:
               break;
            }

            if (!shielded) {
               this.isAttacking = true;
               this.attackCooldown = 0;
               --this.data[0];
            }

            // Defeat needs data[0] to land on exactly 0. The boss scores 100, becomes type 4,
            // releases the flash image, spawns two type 4 sprites half a row to either side, and
            // lowers enemyCount before the reward drop.
            if (this.data[0] == 0) {
               GamePlay.bonusScore += 100;
               killScore += 100;
               this.isAttacking = false;
               GameApp.imageCache[this.appearance_data.imageIndex] = this.appearance;
               this.type = 4;
               this.state = 0;
               this.appearance_data = GameApp.COMMON_ANIMATION_DATA[this.type];
               this.appearance_change(this.state, true);
               GamePlay.altImages[2] = null;
               GameApp.spawnArgs[2] = 4;
               GameApp.spawnSprite(0, false, this.screenX + (LevelData.rowSize >> 1), this.screenY - LevelData.rowSize);
               GameApp.spawnSprite(0, false, this.screenX - (LevelData.rowSize >> 1), this.screenY - LevelData.rowSize);
               --GamePlay.enemyCount;
               // The boss's cell, around which randomCellNear places each reward.
               int column = this.screenX / LevelData.blockSize;
               int row = this.screenY / LevelData.rowSize;

               // drop the level's reward items around the defeated boss
               for(int i = 0;
                     i < LevelData.mapsAreasCount[LevelData.mapsAreasOffsets[GamePlay.level / 5]];
                     ++i) {
                  int cell = LevelData.randomCellNear(column, row);
                  GameApp.spawnArgs[2] = 13;
                  GameApp.spawnSprite(LevelData.mapsAreasCount[LevelData.mapsAreasOffsets[GamePlay.level / 5] + (i + 1)],
                        false,
                        cell % LevelData.mapWidth * LevelData.blockSize + (LevelData.blockSize >> 1),
                        cell / LevelData.mapWidth * LevelData.rowSize);
               }
            }
         }
      }
   }

   /**
    * Takes one point on each update a blast overlaps, after the spawn grace. Points go only to the
    * player's own bombs: types 1, 2, 3, 8 and 10 give 10, 15, 20, 20 and 30. A surviving hit
    * switches to 4 + state % 4, the matching hurt state.
    */
   public void takeEnemyBlast() {
      this.enemySprite = detectCollisionWithSpecificSprite(this, 5);
      if (this.enemySprite != null
            && this.enemySprite.state == 0
            && !this.isSpawned) {
         --this.data[0];
         if (this.data[0] == 0) {
            if (this.enemySprite.isChasing) {
               int points = 0;
               switch(this.type) {
               case 1:
                  points = 10;
                  break;
               case 2:
                  points = 15;
                  break;
               case 3:
                  points = 20;
                  break;
               case 8:
                  points = 20;
                  break;
               case 10:
                  points = 30;
                  break;
               default:
                  break;
               }

               GamePlay.bonusScore += points;
               killScore += points;
            }

            this.type = 4;
            this.state = 0;
            this.appearance_data = GameApp.COMMON_ANIMATION_DATA[this.type];
            this.appearance_change(this.state, true);
            --GamePlay.enemyCount;
         } else if (this.data[0] > 0) {
            this.appearance_change(4 + this.state % 4, true);
         }
      }

   }

   /**
    * Returns the next multiple of blockSize strictly above value: with blockSize 16, 37 gives 48,
    * 32 gives 48 and 0 gives 16. Callers use it for both axes.
    */
   public static int tileCenterHorizont(int value) {
      return (value / LevelData.blockSize + 1) * LevelData.blockSize;
   }

   /**
    * Moves by the old velocity, then adds acceleration. The hit box is refreshed before any test,
    * tile and sprite blocking run only while the new velocity is non-zero, and directionUpdate
    * runs every tick.
    */
   private void positionUpdate() {
      this.screenX += this.velocityX;
      this.screenY += this.velocityY;
      this.velocityX += this.accelX;
      this.velocityY += this.accelY;
      this.getHitBox();
      if (this.velocityX != 0 || this.velocityY != 0) {
         this.update_collide();
         this.checkCollision2Sprite();
      }

      this.directionUpdate();
   }

   /**
    * Returns true for exactly the cells that update_collide treats as blocking on layer 1 (for
    * walking sprites) and layer 2, and false on layer 0. stopAtTile slides toward a corner for
    * which this is false.
    */
   public boolean isPassable(int tile) {
      if (this.layer == 1) {
         return tile == 1 || tile == 3 || tile == 5;
      }
      if (this.layer == 2) {
         return tile == 1 || tile == -1;
      }
      return false;
   }

   /**
    * Steps back out of a placed bomb (state 2 and up) unless active is set or the player has
    * justDodged, and out of a type 6 switch from state 2 on.
    */
   public void checkCollision2Sprite() {
      this.enemySprite = detectCollisionWithSpecificSprite(this, 5);
      if (this.enemySprite != null
            && this.enemySprite.state >= 2
            && !this.active
            && (this.type != 0 || this.type == 0 && !justDodged)) {
         this.cancelMovement();
      }

      this.enemySprite = detectCollisionWithSpecificSprite(this, 6);
      if (this.enemySprite != null && this.enemySprite.state > 1) {
         this.cancelMovement();
      }

   }

   /**
    * Puts the sprite at a cell's centre column, one pixel above the next row; with mapWidth 15 and
    * blockSize 16, cell 129 gives x 152 and y 143.
    */
   public void positionSet(int cell) {
      this.screenX = cell % LevelData.mapWidth * LevelData.blockSize + (LevelData.blockSize >> 1);
      this.screenY = cell / LevelData.mapWidth * LevelData.blockSize + (LevelData.blockSize - 1);
   }

   /**
    * Layer changes read the cell under the feet: kind 4 drops any raised sprite to layer 0, and
    * from layer 0 kind 5 lifts it to 2 while kinds -1 and 1 lift it to 1.
    */
   private void update_collide() {
      if (this.layer > 0 && LevelData.cellAt(this.screenX, this.screenY) == 4) {
         this.layer = 0;
      }

      if (this.layer == 0) {
         if (LevelData.cellAt(this.screenX, this.screenY) == 5) {
            this.layer = 2;
         }

         if (LevelData.cellAt(this.screenX, this.screenY) == -1
               || LevelData.cellAt(this.screenX, this.screenY) == 1) {
            this.layer = 1;
         }
      }

      if (this.type == 0) {
         if (LevelData.cellAt(this.screenX, this.screenY) == 2) {
            this.moveAction = 2;
         }

         // Doors are tested half a block above the feet; teleported blocks a second entry until
         // the player steps off the door cell.
         if (LevelData.cellAt(this.screenX,
                  this.screenY - (LevelData.blockSize >> 1))
               == 6
               && !this.teleported) {
            this.throughDoor = true;
            // Snaps x to the block centre and y to the block's upper edge for direction 1 or its
            // lower edge otherwise; with blockSize 16, y 40 and direction 3 give 48.
            this.screenX = this.screenX / LevelData.blockSize
                  * LevelData.blockSize
               + (LevelData.blockSize >> 1);
            this.screenY = this.screenY / LevelData.blockSize
                  * LevelData.blockSize
               + (this.direction == 1 ? 0 : LevelData.blockSize);
            this.appearance_change(12, false);
         }

         if (LevelData.cellAt(this.screenX,
                  this.screenY - (LevelData.blockSize >> 1))
               != 6
               && this.teleported) {
            this.teleported = false;
         }
      }

      // The corner tests short-circuit, so cornerTileA and cornerTileB keep the values of the last
      // test evaluated, and stopAtTile reads those. Flying sprites check tile 1 by type through
      // cornerTypeIs.
      if (this.layer == 1
            ? (!this.flying ? this.cornerCellIs(1) : this.cornerTypeIs(1))
               || this.cornerCellIs(3)
               || this.cornerCellIs(5)
            : this.layer == 2 && (this.cornerCellIs(1) || this.cornerCellIs(-1))) {
         this.stopAtTile();
      }

   }

   /**
    * Samples the two corners of the leading edge: for direction 1 or 3, x uses hitBox[0] and
    * hitBox[2] while y uses hitBox[direction]; for direction 0 or 2, x uses hitBox[direction]
    * while y uses hitBox[3] and hitBox[1].
    */
   private boolean cornerCellIs(int tile) {
      this.cornerTileA = LevelData.cellAt(this.screenX + this.hitBox[(this.direction == 1 || this.direction == 3) ? 0 : this.direction],
                  this.screenY + this.hitBox[(this.direction == 0 || this.direction == 2) ? 3 : this.direction]);
      this.cornerTileB = LevelData.cellAt(this.screenX + this.hitBox[(this.direction == 1 || this.direction == 3) ? 2 : this.direction],
                  this.screenY + this.hitBox[(this.direction == 0 || this.direction == 2) ? 1 : this.direction]);
      return this.cornerTileA == tile || this.cornerTileB == tile;
   }

   /**
    * Same corners as cornerCellIs, turned into tile coordinates for tileAt.
    */
   private boolean cornerTypeIs(int tile) {
      this.cornerTileA = LevelData.tileAt((this.screenX + this.hitBox[(this.direction == 1 || this.direction == 3) ? 0 : this.direction]) / LevelData.blockSize,
                  (this.screenY + this.hitBox[(this.direction == 0 || this.direction == 2) ? 3 : this.direction]) / LevelData.rowSize);
      this.cornerTileB = LevelData.tileAt((this.screenX + this.hitBox[(this.direction == 1 || this.direction == 3) ? 2 : this.direction]) / LevelData.blockSize,
                  (this.screenY + this.hitBox[(this.direction == 0 || this.direction == 2) ? 1 : this.direction]) / LevelData.rowSize);
      return this.cornerTileA == tile || this.cornerTileB == tile;
   }

   /**
    * Side 0 gives the next multiple of blockSize above, side 2 the multiple at or below, side 1
    * the next multiple of rowSize above, any other side the multiple of rowSize at or below. With
    * 16 for both, value 37 gives 48, 32, 48 and 32.
    */
   public static int getRunEnd(int value, byte side) {
      return side == 0 ? (value / LevelData.blockSize + 1) * LevelData.blockSize : (side == 2 ? value / LevelData.blockSize * LevelData.blockSize : (side == 1 ? (value / LevelData.rowSize + 1) * LevelData.rowSize : value / LevelData.rowSize * LevelData.rowSize));
   }

   private void stopAtTile() {
      if (this.type == 0) {
         if (this.velocityX != 0) {
            // The player's edge is taken one pixel outside its hit box and moved onto the block
            // boundary from getRunEnd. With blockSize 16, edgeOffset 7 and screenX 40, edgePos 47
            // and side 2 give 32 - 7 = 25.
            edgeOffset = this.direction == 2 ? this.hitBox[2] + 1 : this.hitBox[0] - 1;
            edgePos = this.screenX + edgeOffset;
            if (this.direction == 2 || this.direction == 0) {
               this.screenX = getRunEnd(edgePos, this.direction) - edgeOffset;
            }
         } else if (this.velocityY != 0) {
            edgeOffset = this.direction == 1 ? this.hitBox[1] - 1 : this.hitBox[3] + 1;
            edgePos = this.screenY + edgeOffset;
            if (this.direction == 3 || this.direction == 1) {
               this.screenY = getRunEnd(edgePos, this.direction) - edgeOffset;
            }
         }
      } else {
         // Other sprites just take back the last step.
         this.screenX -= this.velocityX;
         this.screenY -= this.velocityY;
      }

      // slide the player around corners
      if (this.type == 0) {
         // Nudges the player 2 pixels across its movement toward the corner whose tile is outside
         // the blocking set; when moving vertically with only corner B blocking, screenX goes down
         // by 2.
         if (!this.isPassable(this.cornerTileA)) {
            if (this.velocityY != 0) {
               this.screenX -= 2;
            } else if (this.velocityX != 0) {
               this.screenY += 2;
            }
         } else if (!this.isPassable(this.cornerTileB)) {
            if (this.velocityY != 0) {
               this.screenX += 2;
            } else if (this.velocityX != 0) {
               this.screenY -= 2;
            }
         }
      }

      this.velocityX = 0;
      this.velocityY = 0;
      this.moveAction = 0;
      // Bombs are snapped back onto their cell so later placement and blast checks line up with
      // the grid.
      switch(this.type) {
      case 5:
         this.screenX = tileCenterHorizont(this.screenX) - (LevelData.blockSize >> 1);
         this.screenY = tileCenterHorizont(this.screenY - 1);
         break;
      default:
         break;
      }

   }

   /**
    * Takes back the last step without lining up with tiles. Bombs are then re-snapped: y 48 with
    * blockSize 16 gives tileCenterHorizont(47), which is 48, so a bomb on the grid stays put.
    */
   private void cancelMovement() {
      this.screenX -= this.velocityX;
      this.screenY -= this.velocityY;
      this.velocityX = 0;
      this.velocityY = 0;
      this.moveAction = 0;
      switch(this.type) {
      case 5:
         this.screenX = tileCenterHorizont(this.screenX) - (LevelData.blockSize >> 1);
         this.screenY = tileCenterHorizont(this.screenY - 1);
         break;
      default:
         break;
      }

   }

   /**
    * Runs only in explosion states (below 2). It clears kind 1 tiles in the bomb's own cell and in
    * each kept blast cell; the row y / rowSize - 1 equals the row addBlastCells tested for y of
    * rowSize and up.
    */
   private void clearBlastTiles() {
      if (this.state < 2) {
         if (LevelData.tileKind(this.screenX / LevelData.blockSize, this.screenY / LevelData.rowSize - 1) == 1) {
            LevelData.clearTile(this.screenX / LevelData.blockSize, this.screenY / LevelData.rowSize - 1);
         }

         for(int i = 0; i < this.blastLength; i += 2) {
            if (LevelData.tileKind((this.screenX + this.blastOffsets[i]) / LevelData.blockSize, (this.screenY + this.blastOffsets[i + 1]) / LevelData.rowSize - 1) == 1) {
               LevelData.clearTile((this.screenX + this.blastOffsets[i]) / LevelData.blockSize, (this.screenY + this.blastOffsets[i + 1]) / LevelData.rowSize - 1);
            }
         }
      }

   }

   /**
    * Skips the source's own slot and the player, and returns the first match in array order. This
    * can never return the player, so tests against the player call collidesWith or detectCollision
    * directly.
    */
   private static Sprite detectCollisionWithSpecificSprite(Sprite source, int wantedType) {
      for(int i = 0; i < GameApp.spriteCount; ++i) {
         if (i != source.index
               && GameApp.sprites[i] != player
               && source.collidesWith(GameApp.sprites[i])
               && GameApp.sprites[i].type == wantedType) {
            return GameApp.sprites[i];
         }
      }

      return null;
   }

   /**
    * Like detectCollisionWithSpecificSprite but accepts any type.
    */
   private static Sprite detectSpriteColliding(Sprite source) {
      for(int i = 0; i < GameApp.spriteCount; ++i) {
         if (i != source.index
               && GameApp.sprites[i] != player
               && source.collidesWith(GameApp.sprites[i])) {
            return GameApp.sprites[i];
         }
      }

      return null;
   }

   /**
    * Picks the heading for the tick. For the player it only chooses the idle pose; for enemies and
    * bosses it re-aims when stopped or when the isChasing countdown runs out.
    */
   private void directionUpdate() {
      randomDirection = GameApp.randomRange(0, 3);
      switch(this.type) {
      case 0:
         // The player keeps its state on a kind 2 cell while moving, or in a door. Otherwise, with
         // no key held, it shows the idle pose 4 + index for 100 ticks after the last press, then
         // state 13.
         if (LevelData.cellAt(this.screenX, this.screenY) == 2 && this.moveAction != 0 || this.throughDoor) {
            break;
         }

         this.moveAction = 0;
         if (!directionHeld && this.state != 14 && this.state != 15) {
            if (this.timer < 100) {
               this.appearance_change(4 + inverseDirections[this.direction], false);
               break;
            }

            this.appearance_change(13, false);
         }
         break;
      case 1:
      case 3:
      case 8:
      case 9:
      case 10:
      case 15:
      case 19:
         // These types pick a random heading whenever blocking has zeroed their velocity.
         // isChasing makes them turn again after 16 ticks and then clears.
         if (this.velocityX == 0 && this.velocityY == 0) {
            this.direction = directionIndices[randomDirection];
            this.appearance_change(0 + randomDirection, false);
         }

         if (this.isChasing) {
            ++this.wanderCounter;
            if (this.wanderCounter > 15) {
               this.direction = directionIndices[randomDirection];
               this.appearance_change(0 + randomDirection, false);
               this.wanderCounter = 0;
               this.isChasing = false;
            }
         }
         break;
      case 2:
         // Type 2 re-aims only in states 0 to 3, so its hurt states 4 to 7 keep their motion.
         if (this.velocityX == 0
               && this.velocityY == 0
               && this.state < 4) {
            this.direction = directionIndices[randomDirection];
            this.appearance_change(0 + randomDirection, false);
         }
         break;
      case 14:
         // Type 14 re-aims only in its walking groups 0 to 3 and 8 to 11, keeping the group it is
         // in.
         if (this.state > 3 && (this.state < 8 || this.state > 11)) {
            break;
         }

         if (this.velocityX == 0 && this.velocityY == 0) {
            this.direction = directionIndices[randomDirection];
            if (this.state < 8) {
               this.appearance_change(0 + randomDirection, false);
            } else {
               this.appearance_change(8 + randomDirection, false);
            }
         }

         if (this.isChasing) {
            ++this.wanderCounter;
            if (this.wanderCounter > 8) {
               this.direction = directionIndices[randomDirection];
               if (this.state < 8) {
                  this.appearance_change(0 + randomDirection, false);
               } else {
                  this.appearance_change(8 + randomDirection, false);
               }

               this.wanderCounter = 0;
               this.isChasing = false;
            }
         }
         break;
      case 16:
         if (this.velocityX == 0
               && this.velocityY == 0
               && this.state != 8
               && this.state != 9) {
            this.direction = directionIndices[randomDirection];
            this.appearance_change(0 + randomDirection, false);
         }

         if (this.isChasing && this.state != 8 && this.state != 9) {
            ++this.wanderCounter;
            if (this.wanderCounter > 8) {
               this.direction = directionIndices[randomDirection];
               this.appearance_change(0 + randomDirection, false);
               this.wanderCounter = 0;
               this.isChasing = false;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Advances one tick of the frame schedule. When a state's steps run out, it either removes the
    * sprite, runs a per-type transition, or restarts through the next-animation state.
    */
   private void animation_frame_increase() {
      ++this.animationTimer;
      if (this.animationTimer < this.appearance_data.animations[this.state][(this.frameStep << 1) + 1]) {
         return;
      }

      ++this.frameStep;
      if (this.frameStep > this.appearance_data.frameCounts[this.state] - 1) {
         randomDirection = GameApp.randomRange(0, 3);
         // A next state equal to animations.length marks the end of a one-shot animation; only the
         // cases below avoid removal.
         if (this.frame == this.appearance_data.animations.length) {
            switch(this.type) {
            case 0:
               // From state 15 the player walks off in a random direction. Any other one-shot end
               // costs one of charges and sets pendingAction 1, and on levels where level % 5 is 4
               // the boss's normal image is put back.
               if (this.state == 15) {
                  this.direction = directionIndices[randomDirection];
                  this.appearance_change(4 + randomDirection, true);
                  return;
               }

               if (GamePlay.level % 5 == 4) {
                  GamePlay.altImages[2] = null;
                  GameApp.imageCache[boss.appearance_data.imageIndex] = boss.appearance;
               }

               GamePlay.pendingAction = 1;
               --charges;
               break;
            case 5:
               // A short-fuse bomb turns back into type 10, in the walking state whose index
               // matches its direction.
               if (this.data[0] == 1) {
                  this.type = 10;
                  this.state = 0 + inverseDirections[this.direction];
                  this.appearance_data = GameApp.COMMON_ANIMATION_DATA[this.type];
                  this.appearance_change(this.state, true);
                  this.timer = 0;
                  return;
               }
               break;
            case 16:
               if (this.state == 9) {
                  this.direction = directionIndices[randomDirection];
                  this.appearance_change(0 + randomDirection, true);
                  return;
               }
               break;
            default:
               break;
            }

            this.isRemoved = true;
            return;
         }

         // Values past animations.length are held to the last state.
         if (this.frame >= this.appearance_data.animations.length) {
            this.frame = this.appearance_data.animations.length - 1;
         }

         switch(this.type) {
         case 0:
            if (this.teleported) {
               this.appearance_change(4 + inverseDirections[this.direction], false);
               this.moveAction = 0;
               this.throughDoor = false;
            }

            // move the player to a different, randomly chosen teleporter
            if (this.throughDoor && this.state == 12) {
               int current = 0;

               // Finds the teleporter the player stands on; if none matches, current stays 0.
               for(int i = 0; i < teleportCount; ++i) {
                  if (LevelData.spawnCells[i] == LevelData.indexAt(this.screenX, this.screenY - (LevelData.blockSize >> 1))) {
                     current = i;
                     break;
                  }
               }

               int target;
               // Needs teleportCount of at least 2, or this loop can never pick a different
               // target.
               do {
                  target = GameApp.randomRange(0, teleportCount - 1);
               } while(target == current);

               this.positionSet(LevelData.spawnCells[target]);
               // Starts the short attack window at 951, which also shields the player on arrival.
               if (!this.isAttacking) {
                  this.isAttacking = true;
                  this.attackCooldown = 951;
                  GamePlay.initStars(1, player.screenX, player.screenY);
               }

               this.teleported = true;
            }
            break;
         case 16:
            if (this.state == 8) {
               this.screenX = -100;
               this.screenY = -100;
            }
            break;
         case 17:
            if (this.state == 2) {
               this.screenX = -100;
               this.screenY = -100;
            }

            if (this.state == 3) {
               // Runs each time state 3's animation loops. Each volley of five type 19 sprites
               // fires once per cycle, after 65 and after 75 ticks, and after 165 ticks the boss
               // moves to state 2 and both volley flags are reset.
               if (this.timer > 65 && !this.firstVolleyDone) {
                  GameApp.spawnArgs[2] = 19;

                  for(int i = 0; i < 5; ++i) {
                     GameApp.spawnSprite(0 + GameApp.randomRange(0, 3), false, tileCenterHorizont(this.screenX) - (LevelData.blockSize >> 1), tileCenterHorizont(this.screenY - 2));
                  }

                  this.firstVolleyDone = true;
               }

               if (this.timer > 75 && !this.volleyDone) {
                  GameApp.spawnArgs[2] = 19;

                  for(int i = 0; i < 5; ++i) {
                     GameApp.spawnSprite(0 + GameApp.randomRange(0, 3), false, tileCenterHorizont(this.screenX) - (LevelData.blockSize >> 1), tileCenterHorizont(this.screenY - 2));
                  }

                  this.volleyDone = true;
               }

               if (this.timer > 165) {
                  this.appearance_change(2, false);
                  if (LevelData.blockSize == 16) {
                     this.spawnedChild.isRemoved = true;
                  }

                  this.timer = 0;
                  this.volleyDone = false;
                  this.firstVolleyDone = false;
               }
            }
            break;
         default:
            break;
         }

         // When frame equals the state, appearance_change only reapplies motion. Resetting
         // frameStep here restarts the loop in either case.
         this.appearance_change(this.frame, false);
         this.frameStep = 0;
      }

      this.frameIndex = this.appearance_data.animation_get_frame(this.state, this.frameStep);
      this.animationTimer = 0;
   }

   /**
    * Flags 2 and 4 always end up opposite; the game object is then told to refresh this sprite.
    */
   public void setSelected(boolean selected) {
      this.spriteflags[2] = selected;
      this.spriteflags[4] = !selected;
      currentGame.updateSprite(this);
   }

   /**
    * Writes back into the record layout loadState reads, starting at the state byte. The type byte
    * and the data length are not written, so the record must already hold them. For example, flags
    * [0] and [4] set give the byte 17.
    */
   public void saveState(byte[] buffer, int offset) {
      offset += 3;
      buffer[offset++] = (byte)this.state;
      byte flags = 0;
      if (this.spriteflags[0]) {
         ++flags;
      }

      if (this.spriteflags[1]) {
         flags += 2;
      }

      if (this.spriteflags[2]) {
         flags += 4;
      }

      if (this.spriteflags[3]) {
         flags += 8;
      }

      if (this.spriteflags[4]) {
         flags += 16;
      }

      if (this.spriteflags[5]) {
         flags += 32;
      }

      buffer[offset++] = flags;
      byte dataLength = buffer[offset++];
      // High byte first, then low byte, for each coordinate.
      buffer[offset++] = (byte)(this.screenX >> 8);
      buffer[offset++] = (byte)this.screenX;
      buffer[offset++] = (byte)(this.screenY >> 8);
      buffer[offset++] = (byte)this.screenY;
      offset += 8;
      if (dataLength > 0) {
         for(int i = 0; i < dataLength; ++i) {
            buffer[offset++] = this.data[i];
         }
      }

   }

   /**
    * Puts a pooled sprite back to defaults: all data bytes -1, no state or frame, index -1 and no
    * blast. loadState must run before update can use it again.
    */
   public void animationReset() {
      for(int i = 0; i < 6; ++i) {
         this.spriteflags[i] = false;
      }

      for(int i = 0; i < 8; ++i) {
         this.data[i] = -1;
      }

      this.velocityX = 0;
      this.velocityY = 0;
      this.accelX = 0;
      this.accelY = 0;
      this.state = -1;
      this.frame = -1;
      this.direction = 2;
      this.index = -1;
      this.isRemoved = false;
      this.timer = 0;
      this.layer = 1;
      this.moveAction = -1;
      this.isSpawned = false;
      this.blastOffsets = null;
      this.rebuildBlast = false;
   }

   /**
    * Copies this frame's four attack box bytes and mirrors them by the flip flags; the returned
    * array is reused on every call.
    */
   public byte[] attackBoxData() {
      if (this.frameIndex != -1) {
         System.arraycopy(this.appearance_data.attackBoxes, this.frameIndex << 2, this.attackBox, 0, 4);
         byte swap;
         if (this.spriteflags[0]) {
            swap = this.attackBox[0];
            this.attackBox[0] = (byte)(-this.attackBox[2]);
            this.attackBox[2] = (byte)(-swap);
         }

         if (this.spriteflags[1]) {
            swap = this.attackBox[1];
            this.attackBox[1] = (byte)(-this.attackBox[3]);
            this.attackBox[3] = (byte)(-swap);
         }
      }

      return this.attackBox;
   }

   /**
    * Mirroring swaps and negates each pair: a box of -4, -12, 6, 0 flipped horizontally becomes
    * -6, -12, 4, 0.
    */
   public byte[] getHitBox() {
      if (this.frameIndex != -1) {
         System.arraycopy(this.appearance_data.hitBoxes, this.frameIndex << 2, this.hitBox, 0, 4);
         byte swap;
         if (this.spriteflags[0]) {
            swap = this.hitBox[0];
            this.hitBox[0] = (byte)(-this.hitBox[2]);
            this.hitBox[2] = (byte)(-swap);
         }

         if (this.spriteflags[1]) {
            swap = this.hitBox[1];
            this.hitBox[1] = (byte)(-this.hitBox[3]);
            this.hitBox[3] = (byte)(-swap);
         }
      }

      return this.hitBox;
   }

   /**
    * Compares this sprite's hit box against the other's attack box, both at their own positions.
    */
   public boolean detectCollision(Sprite other) {
      return this.boxesOverlap(this.screenX, this.screenY, other.screenX, other.screenY, other.attackBoxData(), 0);
   }

   /**
    * An exploding bomb also collides through each blast cell, tested with that bomb's own hit box
    * at the cell's offset; this holds whether the bomb is this sprite or the other.
    */
   public boolean collidesWith(Sprite other) {
      this.getHitBox();
      // an exploding bomb also collides through every cell of its blast
      if (this.type == 5 && this.state == 0) {
         for(int i = 0; i < this.blastLength; i += 2) {
            if (this.boxesOverlap(this.screenX + this.blastOffsets[i], this.screenY + this.blastOffsets[i + 1], other.screenX, other.screenY, other.getHitBox(), 0)) {
               return true;
            }
         }
      }

      if (other.type == 5 && other.state == 0) {
         for(int i = 0; i < other.blastLength; i += 2) {
            if (this.boxesOverlap(this.screenX, this.screenY, other.screenX + other.blastOffsets[i], other.screenY + other.blastOffsets[i + 1], other.getHitBox(), 0)) {
               return true;
            }
         }
      }

      return this.boxesOverlap(this.screenX, this.screenY, other.screenX, other.screenY, other.getHitBox(), 0);
   }

   /**
    * Edges count as touching, and margin widens this box on every side. With this box -4, -8, 4, 0
    * at (10, 20) and the other box -2, -2, 2, 2 at (15, 20), the other spans 13 to 17 and 18 to
    * 22, which meets 6 to 14 and 12 to 20, so the result is true.
    */
   public boolean boxesOverlap(int x, int y, int otherX, int otherY, byte[] otherBox, int margin) {
      if (otherBox[0] == otherBox[2] || this.hitBox[0] == this.hitBox[2]) {
         return false;
      }
      if (otherX + otherBox[0] <= x + this.hitBox[2] + margin && otherY + otherBox[1] <= y + this.hitBox[3] + margin) {
         return otherX + otherBox[2] >= x + this.hitBox[0] - margin && otherY + otherBox[3] >= y + this.hitBox[1] - margin;
      }
      return false;
   }

   /**
    * Returns true when the state was already current and not forced; motion is then reapplied
    * without restarting the animation.
    */
   public boolean appearance_change(int newState, boolean force) {
      return this.appearance_change(newState, force, true);
   }

   public boolean appearance_change(int newState, boolean force, boolean applyMotion) {
      if (newState == this.state && !force) {
         this.appearance_set();
         return true;
      }

      this.state = newState;
      this.frameStep = 0;
      this.animationTimer = 0;
      this.frameIndex = this.appearance_data.animation_get_frame(this.state, this.frameStep);
      // With applyMotion false the new frame starts but the current velocity, acceleration and
      // next state are kept.
      if (applyMotion) {
         this.appearance_set();
      }

      return false;
   }

   /**
    * Reads four motion values per state (velocity x and y, acceleration x and y) from
    * motions[state * 4], and negates a pair for each mirrored axis. For the player, with
    * powerUps[0] of 1, walking speed is doubled and the kind 2 cell speed tripled.
    */
   public void appearance_set() {
      this.velocityX = this.appearance_data.motions[this.state << 2];
      this.velocityY = this.appearance_data.motions[(this.state << 2) + 1];
      this.accelX = this.appearance_data.motions[(this.state << 2) + 2];
      this.accelY = this.appearance_data.motions[(this.state << 2) + 3];
      this.frame = this.appearance_data.nextAnimations[this.state];
      if (this.spriteflags[0]) {
         this.velocityX = -this.velocityX;
         this.accelX = -this.accelX;
      }

      if (this.spriteflags[1]) {
         this.velocityY = -this.velocityY;
         this.accelY = -this.accelY;
      }

      // player speed depends on the speed power-up
      if (this.type == 0) {
         if (this.moveAction == 2) {
            this.velocityX *= GamePlay.powerUps[0] + 2;
            this.velocityY *= GamePlay.powerUps[0] + 2;
         } else {
            this.velocityX *= GamePlay.powerUps[0] + 1;
            this.velocityY *= GamePlay.powerUps[0] + 1;
         }
      }

   }

   /**
    * Sets facing and the horizontal mirror together, so appearance_set and the box getters agree
    * with it.
    */
   public void setFacing(boolean flipped) {
      this.direction = flipped ? (byte)0 : (byte)2;
      this.spriteflags[0] = flipped;
   }

   /**
    * Each level's block takes 1 + 2 × count entries. If the data starts with 2, followed by four
    * bytes, then 1, the offsets are 0, 5 and 8.
    */
   public static void buildOffsets(int count) {
      LevelData.mapEnemiesDataoffset = new int[count];

      for(int i = 0; i < count; ++i) {
         if (i == 0) {
            LevelData.mapEnemiesDataoffset[i] = 0;
         } else {
            LevelData.mapEnemiesDataoffset[i] =
               LevelData.mapEnemiesDataoffset[i - 1]
                  + 2
                     * LevelData.mapEnemiesData[LevelData.mapEnemiesDataoffset[i - 1]]
                  + 1;
         }
      }

   }

   /**
    * Rolls 1 to 100 and returns the first slot whose range holds it, or -1 if the level group's
    * weights add up to less than the roll.
    */
   public static int randomItemSlot() {
      int roll = GameApp.randomRange(1, 100);

      for(int i = 0; i < 12; ++i) {
         if (rollChance(roll, i)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Slot ranges are stacked weights from mapsIdxCount, twelve per level group. With weights 30
    * and 20, slot 0 covers 1 to 30 and slot 1 covers 31 to 50, so a roll of 45 picks slot 1.
    */
   public static boolean rollChance(int roll, int slot) {
      int lower = 0;

      for(int i = 0; i < slot; ++i) {
         lower += LevelData.mapsIdxCount[GamePlay.level / 5 * 12 + i];
      }

      int upper = lower + LevelData.mapsIdxCount[GamePlay.level / 5 * 12 + slot];
      return roll > lower && roll <= upper;
   }

   public void draw(Graphics graphics, int cameraX, int cameraY) {
      // Exits and pickups hidden under a kind 1 tile are drawn only while revealHidden is
      // set.
      if (this.type != 13 && this.type != 12 || LevelData.tileKind(this.screenX / LevelData.blockSize, this.screenY / LevelData.rowSize) <= 0 || GamePlay.revealHidden) {
         int drawX = this.screenX - cameraX;
         int drawY = this.screenY - cameraY;
         // imageCache[5] is shared, so each bomb sets it just before its own draw: piercing image
         // for the player's bombs while piercingBlast is on.
         if (this.type == 5) {
            if (this.isChasing) {
               GameApp.imageCache[5] = piercingBlast ? GamePlay.altImages[1] : GamePlay.bombImage;
            } else {
               GameApp.imageCache[5] = GamePlay.bombImage;
            }
         }

         if ((this.type == 14 || this.type == 15 || this.type == 16 || this.type == 17) && this.isAttacking) {
            switch(this.type) {
            case 14:
               this.healthBarWidth = 50;
               break;
            case 15:
               this.healthBarWidth = 60;
               break;
            case 16:
               this.healthBarWidth = 55;
               break;
            case 17:
               this.healthBarWidth = 60;
               break;
            default:
               break;
            }

            // Bar length is health as a percentage times two blocks: data[0] 5 of maxHealth 10
            // with blockSize 16 gives 50 × 32 / 100 = 16 pixels. It is drawn only during the hit
            // flash.
            Draw.fillRect(graphics, 16711680, drawX - LevelData.blockSize, drawY - this.healthBarWidth, this.data[0] * 100 / this.maxHealth * LevelData.blockSize * 2 / 100, 2);
         }

         this.appearance_data.animation_frame_draw(graphics, drawX, drawY, this.spriteflags[0], this.spriteflags[1], this.frameIndex);
         // Each draw call advances one of six blast frames from animation state 1 and paints it at
         // every blast cell; addBlastCells restarts the sequence.
         if (this.type == 5 && this.state == 0 && this.prepareCounter < 6) {
            this.blastFrame = this.appearance_data.animation_get_frame(1, this.prepareCounter++);

            for(int i = 0; i < this.blastLength; i += 2) {
               this.appearance_data.animation_frame_draw(graphics, drawX + this.blastOffsets[i], drawY + this.blastOffsets[i + 1], this.spriteflags[0], this.spriteflags[1], this.blastFrame);
            }
         }
      }

   }

   /**
    * The first direction key pressed, in the order of directions, wins for the tick. Releasing one
    * clears movement. Key 16 places a bomb, limited in the tutorial to steps 1 and 4
    * while touching type 11. Otherwise key 256 detonates or kicks.
    */
   public static void handleInput() {
      // Each key is checked for press and then release before the next key, so a release of an
      // earlier key in the list ends the scan and a later key's press waits.
      for(int i = 0; i < directions.length; ++i) {
         if (GameApp.isKeyPressed(directions[i])) {
            pressedDirection = i;
            directionHeld = true;
            break;
         }

         if (GameApp.isKeyReleased(directions[i])) {
            directionHeld = false;
            break;
         }
      }

      // The action key 256 is only looked at when key 16 is not down and at least one player bomb
      // is out.
      if (GameApp.isKeyDown(16)) {
         if (!GamePlay.tutorial || GamePlay.tutorial && (GamePlay.tutorialStep == 1 || GamePlay.tutorialStep == 4) && detectCollisionWithSpecificSprite(player, 11) != null) {
            placeBombRequested = true;
         }
      } else if (GameApp.isKeyDown(256) && bombCount != 0) {
         if (remoteDetonation) {
            detonateRequested = true;
         }

         if (canKick) {
            kickRequested = true;
         }
      }

   }
}
