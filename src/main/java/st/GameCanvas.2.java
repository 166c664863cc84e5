/*
 * Runs the per-frame game logic and frees a level's resources on a MIDP canvas. updateGame
 * advances the player and then records stage checkpoints. It starts a boss encounter once the
 * player passes a stage-specific x, then updates platforms, scene sprites, queued sprites, bullets
 * and effects in a fixed order. collides settles one hit according to the target's type, and
 * releaseResources drops every level-owned reference. Many fields are static, so the player,
 * camera, stage id, frame counters and the pendingSprites and effects queues are one copy that all
 * these methods read and write.
 */
package st;
import java.util.Enumeration;
import java.util.Vector;

import app.game.SaveStore;
import app.game.TileMap;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Slot 3 holds the best bonus-run coin count; updateGame overwrites it and saves it only when a
    * finished run beats it.
    */
   public int[] scores;
   public boolean[] keyStates;
   public boolean[] carUnlocked;
   public boolean[] cellLocked;
   private static boolean paused;
   private static boolean musicEnabled;
   private static boolean fullscreen;
   private static boolean debugMode2;
   public boolean bonusMode;
   private boolean scrolling;
   private Image backgroundImage;
   private Image backgroundImage2;
   private int frameCounter2;
   private Sprite3[] sprites;
   private static CharacterSprite player;
   private static boolean chasing;
   private static byte bossDirection;
   private int cameraMode;
   private int baseY;
   private int screenWidth;
   private int viewLeft;
   private static int cameraX;
   private static int cameraY;
   private static int animTimer;
   private int floorY2;
   public static int stageId;
   public int lives2;
   /**
    * Respawn point, moved forward by updateGame as the player passes each stage's checkpoint x.
    */
   private int checkpointX;
   private int checkpointY;
   public static int level;
   private static Sprite3[] enemies;
   private Sprite3[] bullets;
   public static Vector effects;
   /**
    * Sprites queued during the frame; updateGame moves and updates the active ones and removes any
    * whose active flag is false.
    */
   private static Vector pendingSprites;
   private boolean collidedThisFrame;
   private int fireCounter;
   public static Sprite3 activeMenu;
   private Sprite3 bossSprite;
   private Sprite3 anchorSprite;
   private static Sprite3 exitSprite;
   private static Sprite3[] gameSprites;
   public int phase2;
   private Sprite3 bossSprite2;
   /**
    * Frame counter advanced at the end of updateGame only while cellSize is 0; updatePlatforms
    * reads it modulo 4 and updateGame reads it modulo 35.
    */
   private static int bgmId;
   private TileMap tileMap;
   private TileMap altTileMap;
   private TileMap[] fontImages;
   /**
    * When 0, the stage boss triggers, the stage-0 key event and the bgmId tick run in updateGame;
    * any other value skips all three.
    */
   private int cellSize;
   private GameScreen hud;
   private Sprite3[] bossMenus;
   private Vector spriteList;
   private int lastPlayerX;
   private PlayerSprite[] actors;
   private static Sprite3 dialog2;
   private int cursor;
   private boolean bossFight;
   public boolean redrawNeeded;
   private String hudLabel;
   private boolean[] collectedKeys;
   private String[] texts;
   private byte[] rawData;
   private int battleMode;
   public boolean[] doorOpen;
   public static int frameRate;
   private int bonusCount;
   private byte animFrame2;
   private Image[] chestImages;

   /**
    * One game tick. Player movement runs first, then checkpoints, firing, boss triggers and the
    * other sprite groups, and collision and finishUpdate come last, so everything below sees the
    * player's new position.
    */
   private void updateGame() {
      // Taken before any movement this frame, so it keeps the x from the previous tick.
      this.lastPlayerX = player.x;
      if (player.ready) {
            // In stage 5 the player copies dialog2's state each frame unless that state is 6; this
            // branch skips movement and player.update entirely.
            if (player.stage == 5) {
               if (dialog2.state != 6) {
                  player.setState(dialog2.state);
               }
            } else {
               label252: {
                  if (player.mode != 3) {
                     this.moveSprite(player);
                  } else if (player.mode == 3) {
                     // cursor counts ticks spent in mode 3, and the end-of-run and pause checks
                     // only begin after 15 ticks.
                     if (++this.cursor > 15) {
                        // Both GameScreen flags must be set. The best score is then persisted, the
                        // game state changes (19 in bonus mode, 16 otherwise), and the flags are
                        // cleared so the end is handled once.
                        if (GameScreen.endRequested && GameScreen.finished) {
                           if (this.bonusCount > this.scores[3]) {
                              this.scores[3] = this.bonusCount;
                              SaveStore.writeSaveBits(this.scores[3], 1700, 3);
                              SaveStore.saveRecord();
                           }

                           this.changeState(this.bonusMode ? 19 : 16);
                           GameScreen.endRequested = false;
                           GameScreen.finished = false;
                           break label252;
                        }

                        // While the HUD scrolls or an end is pending, movement is skipped but
                        // player.update below still runs.
                        if (GameScreen.scrolling || GameScreen.endRequested) {
                           break label252;
                        }
                     }

                     // The player keeps moving in its facing direction (0 right, 1 left, 2 up, 3
                     // down). stuck becomes 1 only when the way ahead and both perpendicular ways
                     // are blocked, and speed on the other axis is zeroed while moving.
                     int stuck = 0;
                     switch (player.facing) {
                        case 0:
                           if (this.canMoveRight()) {
                              player.x += player.speedX;
                              player.speedY = 0;
                           } else if (!this.canMoveDown() && !this.canMoveUp()) {
                              stuck = 1;
                           }
                           break;
                        case 1:
                           if (this.canMoveLeft()) {
                              player.x += player.speedX;
                              player.speedY = 0;
                           } else if (!this.canMoveDown() && !this.canMoveUp()) {
                              stuck = 1;
                           }
                           break;
                        case 2:
                           if (this.canMoveUp()) {
                              player.speedX = 0;
                              player.y += player.speedY;
                           } else if (!this.canMoveLeft() && !this.canMoveRight()) {
                              stuck = 1;
                           }
                           break;
                        case 3:
                           if (this.canMoveDown()) {
                              player.speedX = 0;
                              player.y += player.speedY;
                           } else if (!this.canMoveLeft() && !this.canMoveRight()) {
                              stuck = 1;
                           }
                     }

                     // A dead end after the first 15 ticks shows the game-over story with the coin
                     // count, e.g. "game over, 7 coins collected" when bonusCount is 7.
                     if (stuck != 0 && this.cursor > 15) {
                        this.hud
                                .showStory(new StringBuffer().append("游戏结束！共获得金币").append(this.bonusCount).append("枚。").toString(),
                                        true);
                     }

                     // The tile is taken from the centre of the player's box on a 24-pixel grid;
                     // e.g. boxX 100 and boxW 20 give column 110/24 = 4.
                     int tileCol = (player.boxX + player.boxW / 2) / 24;
                     int tileRow = (player.boxY + player.boxH / 2) / 24;
                     int tileIndex = tileRow * this.tileMap.extraW + tileCol;
                     byte heading = player.facing;
                     // Clamps the index into the extraMask bounds (0 to extraW*extraH-1), so a box
                     // partly off the map still marks an edge tile.
                     if (tileIndex < 0) {
                        tileIndex = 0;
                     }

                     if (tileIndex > this.tileMap.extraW * this.tileMap.extraH - 1) {
                        tileIndex = this.tileMap.extraW * this.tileMap.extraH - 1;
                     }

                     // mark the tile with the heading; a change of heading is stored as heading + 10
                     switch (this.tileMap.extraMask[tileIndex]) {
                        // -1 means the tile is unvisited, and the plain heading is stored.
                        case -1:
                           this.tileMap.extraMask[tileIndex] = heading;
                           break;
                        default:
                           // A direct reversal of the stored heading is not marked; e.g. stored 0
                           // with heading 1 is left alone, while stored 0 with heading 2 becomes
                           // 12. A stored value of 10 or more is compared as is, so it can be
                           // overwritten.
                           if (heading != this.tileMap.extraMask[tileIndex]
                                   && (heading == 1 && this.tileMap.extraMask[tileIndex] != 0
                                   || heading == 0 && this.tileMap.extraMask[tileIndex] != 1
                                   || heading == 3 && this.tileMap.extraMask[tileIndex] != 2
                                   || heading == 2 && this.tileMap.extraMask[tileIndex] != 3)) {
                              this.tileMap.extraMask[tileIndex] = heading + 10;
                              String msg = new StringBuffer().append("index = ").append(tileIndex).toString();
                              System.out.println(msg);
                           }
                     }
                  }
               }

               // Runs for every stage except 5, including ticks where mode-3 movement was skipped.
               player.update(0, 0);
            }
      }

      int stage = GameCanvas.stageId;
      GameCanvas canvas = this;
      // checkpoints per stage
      if (player.state != 8 && player.state != 16) {
         switch (stage) {
            case 0:
               if (player.x >= 1968 && player.y + player.height <= 253) {
                  canvas.checkpointX = 1968;
                  canvas.checkpointY = 253;
               }

               if (player.x >= 1848 && player.y > 300) {
                  canvas.checkpointX = 1848;
                  canvas.checkpointY = 510;
               }
               break;
            case 1:
               if (player.x >= 1431) {
                  canvas.checkpointX = 1431;
                  canvas.checkpointY = 351;
               }
               break;
            case 2:
               if (player.x >= 1589) {
                  canvas.checkpointX = 1589;
                  canvas.checkpointY = 158;
               }
               break;
            case 3:
               if (player.x >= 1730) {
                  canvas.checkpointX = 1730;
                  canvas.checkpointY = 278;
               }
               break;
            case 4:
               if (player.x >= 1772) {
                  canvas.checkpointX = 1772;
                  canvas.checkpointY = 86;
               }
               break;
            case 5:
               if (player.x >= 2287) {
                  canvas.checkpointX = 2287;
                  canvas.checkpointY = 158;
               }
               break;
            case 6:
               if (player.x >= 1952 && player.y + player.height <= 245) {
                  canvas.checkpointX = 1952;
                  canvas.checkpointY = 224;
               }

               if (player.x >= 2212 && player.y > 480) {
                  canvas.checkpointX = 2212;
                  canvas.checkpointY = 558;
               }
               break;
            case 7:
               if (player.x >= 1740) {
                  canvas.checkpointX = 1740;
                  canvas.checkpointY = 271;
               }
         }
      }

      // In player stage 3, while collidedThisFrame holds, a type-47 Sprite2 with speed -15 is
      // queued at the player's offset (13, 6) on ticks 0, 5, 10 and so on of the contact; the
      // count restarts when contact ends.
      if (player.stage == 3) {
         if (this.collidedThisFrame) {
            if (this.fireCounter % 5 == 0) {
               pendingSprites.addElement(new Sprite2((byte)47, player.x + 13, player.y + 6, 0, -15));
            }

            ++this.fireCounter;
         } else {
            this.fireCounter = 0;
         }
      }

      int bossStage = GameCanvas.stageId;
      GameCanvas bossCanvas = this;
      // Each boss stage pins the player at a trigger x and clears input. While airborne the player
      // is forced into state 2; once grounded, animTimer walks down to a quarter-screen offset
      // before the fighters spawn. E.g. screenWidth 240 and player width 20 give a target of 40.
      if (this.cellSize == 0) {
         switch (bossStage) {
            case 1:
               if (player.x >= 2783) {
                  bossCanvas.clearKeyFlags();
                  player.x = 2783;
                  player.speedX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (animTimer > bossCanvas.screenWidth / 4 - player.width / 2) {
                     // Stage 1 walks animTimer down 3 per tick; stages 3, 5 and 7 use 6.
                     animTimer -= 3;
                  } else {
                     // Only stage 1 unhides map items 13 and 14 when its fight starts.
                     bossCanvas.tileMap.setItemHidden(13, false);
                     bossCanvas.tileMap.setItemHidden(14, false);
                     bossCanvas.battleMode = 1;
                     // The sprites array is replaced with this fight's combatants, changeState(13)
                     // follows, and sprites holds them afterwards.
                     bossCanvas.sprites = new Sprite3[1];
                     bossCanvas.sprites[0] = new CharacterSprite((byte)1);
                     bossCanvas.sprites[0].x = 2929;
                     bossCanvas.sprites[0].y = 204;
                     bossCanvas.sprites[0].facing = 1;
                     bossCanvas.sprites[0].setState((byte)0);
                     bossCanvas.changeState(13);
                  }
               }
               break;
            case 2:
            case 4:
            case 6:
            // Stages 0, 2, 4, 6 and any other id have no boss trigger here.
            default:
               break;
            case 3:
               if (player.x >= 3800) {
                  // Stage 3 also resets the player's stage to 0 and nulls dialog2 on every tick
                  // until the spawn, and chasing stays true only until the fighters are created.
                  chasing = true;
                  bossCanvas.clearKeyFlags();
                  bossCanvas.bossFight = false;
                  dialog2 = null;
                  player.setStage((byte)0);
                  player.x = 3800;
                  player.speedX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (animTimer > bossCanvas.screenWidth / 4 - player.width / 2) {
                     animTimer -= 6;
                  } else {
                     bossCanvas.battleMode = 1;
                     bossCanvas.sprites = new Sprite3[2];
                     bossCanvas.sprites[0] = new CharacterSprite((byte)1);
                     bossCanvas.sprites[0].x = 3835;
                     // The y is measured from baseY, so this fighter follows the stage's vertical
                     // offset; stage 7 uses fixed y values instead.
                     bossCanvas.sprites[0].y = 288 + bossCanvas.baseY - 51;
                     bossCanvas.sprites[0].facing = 0;
                     bossCanvas.sprites[0].setState((byte)0);
                     bossCanvas.sprites[1] = new PlayerSprite((byte)0);
                     bossCanvas.sprites[1].x = 3859;
                     bossCanvas.sprites[1].y = 88;
                     bossCanvas.sprites[1].setState((byte)21);
                     bossCanvas.changeState(13);
                     chasing = false;
                  }
               }
               break;
            case 5:
               if (player.x >= 3575) {
                  bossCanvas.clearKeyFlags();
                  player.x = 3575;
                  player.speedX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (animTimer > bossCanvas.screenWidth / 4 - player.width / 2) {
                     animTimer -= 6;
                  } else {
                     bossCanvas.battleMode = 1;
                     bossCanvas.sprites = new Sprite3[4];
                     bossCanvas.sprites[0] = new CharacterSprite((byte)1);
                     bossCanvas.sprites[0].x = 3610;
                     bossCanvas.sprites[0].y = 336 + bossCanvas.baseY - 51;
                     bossCanvas.sprites[0].facing = 0;
                     bossCanvas.sprites[0].setState((byte)0);
                     bossCanvas.sprites[1] = new PlayerSprite((byte)0);
                     bossCanvas.sprites[1].x = 3635;
                     // Each PlayerSprite's height comes from sizeOf(kind)[1], so its feet rest on
                     // the same floor line at 336 + baseY.
                     bossCanvas.sprites[1].y = 336 + bossCanvas.baseY - PlayerSprite.sizeOf((byte)0)[1];
                     bossCanvas.sprites[1].facing = 0;
                     bossCanvas.sprites[1].setState((byte)0);
                     bossCanvas.sprites[2] = new PlayerSprite((byte)3);
                     // This fighter's x is derived from floorY2 rather than a fixed number; stage
                     // 7 does the same with -28.
                     bossCanvas.sprites[2].x = bossCanvas.floorY2 + 10;
                     bossCanvas.sprites[2].y = 336 + bossCanvas.baseY - PlayerSprite.sizeOf((byte)3)[1];
                     bossCanvas.sprites[2].facing = 1;
                     bossCanvas.sprites[2].setState((byte)0);
                     bossCanvas.sprites[3] = new PlayerSprite((byte)1);
                     bossCanvas.sprites[3].x = 3695;
                     bossCanvas.sprites[3].y = 336 + bossCanvas.baseY - PlayerSprite.sizeOf((byte)1)[1];
                     bossCanvas.sprites[3].facing = 1;
                     bossCanvas.sprites[3].setState((byte)0);
                     bossCanvas.changeState(13);
                  }
               }
               break;
            case 7:
               if (player.x >= 3300) {
                  bossCanvas.clearKeyFlags();
                  player.x = 3300;
                  player.speedX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (animTimer > bossCanvas.screenWidth / 4 - player.width / 2) {
                     animTimer -= 6;
                  } else {
                     bossCanvas.battleMode = 1;
                     bossCanvas.sprites = new Sprite3[4];
                     bossCanvas.sprites[0] = new CharacterSprite((byte)1);
                     bossCanvas.sprites[0].x = 3386;
                     bossCanvas.sprites[0].y = 172;
                     bossCanvas.sprites[0].facing = 0;
                     bossCanvas.sprites[0].setState((byte)0);
                     bossCanvas.sprites[1] = new PlayerSprite((byte)0);
                     bossCanvas.sprites[1].x = 3346;
                     bossCanvas.sprites[1].y = 223 - PlayerSprite.sizeOf((byte)0)[1];
                     bossCanvas.sprites[1].facing = 0;
                     bossCanvas.sprites[1].setState((byte)0);
                     bossCanvas.sprites[2] = new PlayerSprite((byte)1);
                     bossCanvas.sprites[2].x = 3328;
                     bossCanvas.sprites[2].y = 223 - PlayerSprite.sizeOf((byte)1)[1];
                     bossCanvas.sprites[2].facing = 0;
                     bossCanvas.sprites[2].setState((byte)0);
                     bossCanvas.sprites[3] = new PlayerSprite((byte)2);
                     bossCanvas.sprites[3].x = bossCanvas.floorY2 - 28;
                     bossCanvas.sprites[3].y = 223 - PlayerSprite.sizeOf((byte)2)[1];
                     bossCanvas.sprites[3].facing = 1;
                     bossCanvas.sprites[3].setState((byte)0);
                     bossCanvas.changeState(13);
                  }
               }
         }
      }

      // Platform actors update after the player and boss logic and before the scene sprites.
      this.updatePlatforms();
      int centerX = player.x + player.width / 2;
      int centerY = player.y + player.height / 2;
      // One-time key event in stage 0: crossing x 1883 sets collectedKeys[0], so the story line
      // and state 4 fire once per level.
      if (GameFlags.active && this.cellSize == 0) {
         GameCanvas self = this;
         if (GameCanvas.stageId == 0 && player.x > 1883 && !self.collectedKeys[0]) {
            self.collectedKeys[0] = true;
            self.hudLabel = Resources.storyScript[5];
            self.changeState(4);
         }
      }

      this.updateWinSequence();
      updatePlayerCar();
      // Scene sprites get the player's centre, so they can react to where the player now stands.
      if (gameSprites != null) {
         for (int i = 0; i < gameSprites.length; i++) {
            if (gameSprites[i] != null && gameSprites[i].active) {
               gameSprites[i].update(centerX, centerY);
            }
         }
      }

      if (this.bossSprite2 != null) {
         this.moveSprite(this.bossSprite2);
         this.bossSprite2.update(centerX, centerY);
      }

      this.updateTraps();
      if (enemies != null) {
         this.updateObjects();
      }

      Enumeration elements = pendingSprites.elements();

      while (elements.hasMoreElements()) {
         Sprite3 sprite;
         if (!(sprite = (Sprite3)elements.nextElement()).active) {
            pendingSprites.removeElement(sprite);
         } else if (-cameraX - screenWidth / 2 < sprite.x + sprite.width && sprite.x < -cameraX + screenWidth * 3 / 2) {
            // Only collidable queued sprites go through moveSprite; all sprites in the window
            // still get update.
            if (sprite.collidable) {
               this.moveSprite(sprite);
            }

            sprite.update(0, 0);
         }
      }

      if (this.bullets != null) {
         this.placeObject(centerX, centerY);
      }

      if (effects.size() > 0) {
         this.spawnEnemy(centerX, centerY);
      }

      // Player collision is resolved after every sprite group has moved, and chasers and
      // finishUpdate run last.
      collideSprite(player);
      this.updateChasers();
      this.finishUpdate();

      // The && skips the increment when cellSize is non-zero, so bgmId freezes then; every 35th
      // tick animFrame2 returns to 0.
      if (this.cellSize == 0 && ++bgmId % 35 == 0) {
         this.animFrame2 = 0;
      }
   }

   /**
    * Visible actors are updated each tick. An actor in state 1 is deactivated once it leaves the
    * view; otherwise it is moved and, every 4th bgmId tick, queues a type-47 Sprite2 at its top
    * centre.
    */
   private void updatePlatforms() {
      if (this.actors != null) {
         for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i] != null && this.actors[i].active) {
               if (this.actors[i].visible) {
                  this.actors[i].update(0, 0);
               }

               if (this.actors[i].state == 1) {
                  if (!this.inView(
                           this.actors[i].x, this.actors[i].y, this.actors[i].width, this.actors[i].height
                  )) {
                     this.actors[i].active = false;
                  } else {
                     this.moveSprite(this.actors[i]);
                     if (bgmId % 4 == 0) {
                        pendingSprites.addElement(
                                new Sprite2((byte)47, this.actors[i].x + this.actors[i].width / 2, this.actors[i].y)
                        );
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Types are checked in order Sprite2, Actor, Ball. An Actor loses one hit; at 0 it is clamped,
    * put in state 8 and knocked up by 5 and 2 sideways along the attacker's facing (facing 1 gives
    * -2). Any other target type is left unchanged, yet the result is always true.
    */
   private static boolean collides(Sprite3 attacker, Sprite3 target) {
      if (target instanceof Sprite2) {
         attacker.setState((byte)12);
         target.setState((byte)6);
      } else if (target instanceof Actor) {
         // The Actor branch writes state directly instead of calling setState, unlike the other
         // two branches.
         attacker.state = 12;
         target.hits--;
         if (target.hits <= 0) {
            target.hits = 0;
            target.state = 8;
            target.speedY = -5;
            target.speedX = attacker.facing == 1 ? -2 : 2;
         } else {
            target.hurt = true;
         }
      } else if (target instanceof Ball) {
         attacker.setState((byte)12);
         target.setState((byte)12);
      }

      return true;
   }

   /**
    * Returns the canvas to a level-free state. Shared bundles are released first, then map, image
    * and sprite references are nulled, with static ones included since they would otherwise
    * outlive the level.
    */
   private void releaseResources() {
      System.out.println("释放游戏资源！");
      this.hud.uiBundle.release();
      Resources.releaseBackground();
      Resources.releaseBoss();
      Resources.releaseOrang();
      Resources.releaseFriend();
      Resources.releaseNpc();
      Resources.releaseWeapon();
      Resources.spriteSlotB.release();
      Resources.spriteSlotC.release();
      Resources.spriteSlotD.release();
      Resources.spriteSlotE.release();
      Resources.spriteSlotA.release();
      TileMap.releasePublicPics();
      exitSprite = null;
      if (gameSprites != null) {
         for (int i = 0; i < gameSprites.length; i++) {
            gameSprites[i] = null;
         }

         gameSprites = null;
      }

      activeMenu = null;
      // Tile maps are reset before their references are dropped.
      if (this.tileMap != null) {
         this.tileMap.reset();
         this.tileMap = null;
      }

      if (this.altTileMap != null) {
         this.altTileMap.reset();
         this.altTileMap = null;
      }

      if (this.fontImages != null) {
         for (int i = 0; i < this.fontImages.length; i++) {
            if (this.fontImages[i] != null) {
               this.fontImages[i].reset();
               this.fontImages[i] = null;
            }
         }

         this.fontImages = null;
      }

      if (this.chestImages != null) {
         for (int i = 0; i < this.chestImages.length; i++) {
            this.chestImages[i] = null;
         }

         this.chestImages = null;
      }

      this.collectedKeys = null;
      this.texts = null;
      this.rawData = null;
      this.bossSprite2 = null;
      dialog2 = null;
      if (this.actors != null) {
         for (int i = 0; i < this.actors.length; i++) {
            this.actors[i] = null;
         }

         this.actors = null;
      }

      if (this.bullets != null) {
         for (int i = 0; i < this.bullets.length; i++) {
            this.bullets[i] = null;
         }

         this.bullets = null;
      }

      if (enemies != null) {
         for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
         }

         enemies = null;
      }

      if (this.bossMenus != null) {
         for (int i = 0; i < this.bossMenus.length; i++) {
            this.bossMenus[i] = null;
         }

         this.bossMenus = null;
      }

      if (this.bossSprite != null) {
         this.bossSprite = null;
      }

      if (this.anchorSprite != null) {
         this.anchorSprite = null;
      }

      // The effects and pendingSprites queues are only emptied because updateGame reads them
      // without null checks; spriteList may be null and is guarded.
      effects.removeAllElements();
      if (this.spriteList != null) {
         this.spriteList.removeAllElements();
      }

      pendingSprites.removeAllElements();
   }

}
