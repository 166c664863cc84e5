/*
 * Runs the game screen as a state machine and advances the world each frame. changeState only
 * records a target state; applyPendingState later runs the leave hook for the old state and the
 * enter hook for the new one, loading or releasing resources and writing save bits. The update
 * methods share static state: the player, the camera, stageId, level and the sprite groups. They
 * move the player along scripted car and ride sequences, update traps and objects inside a window
 * around the view, and spawn dropped items into pendingSprites. Collision checks read the tile
 * map's extra mask in 24-pixel cells, where the value 45 blocks movement.
 */
package st;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.resource.PackedImageBank;
import engine.core.util.GameSystem;
import app.game.TextResource;
import app.game.TileMap;

public final class GameCanvas
   extends Canvas
   implements Runnable {

   /**
    * Best bonus counts, read and written only at index 1 for stage 101 and index 3 for stage 103,
    * and saved at offset 1700 with that index.
    */
   public int[] scores;
   /**
    * Indices 0 to 3 are set when stage 1, 3, 5 or 7 is won, and each is saved at offset 100.
    */
   public boolean[] unlocked;
   /**
    * Written in full to save offset 356, one bit per entry, every time the win state is entered.
    */
   public boolean[] keyStates;
   /**
    * Saved at offset 1380 per index; index 4 is set on entering state 15, and stages 11 to 14
    * rewrite every entry on a win.
    */
   public boolean[] carUnlocked;
   /**
    * Indexed through lookupIndex of a stage number and saved at offset 1953 with the same index.
    */
   public boolean[] cellLocked;
   private static boolean paused;
   private static boolean musicEnabled;
   private static boolean fullscreen;
   private static boolean debugMode;
   private CharacterSprite dialog;
   private Sprite3[] sprites;
   private static CharacterSprite player;
   private static boolean chasing;
   private static byte bossDirection;
   //屏幕宽度
   private int screenWidth;
   private int screenHeight;
   //相机位置X
   private static int cameraX;
   //相机位置Y
   private static int cameraY;
   private int jumpHeight;
   /**
    * Chooses every stage-specific branch; the values 0 to 14 and 100 to 104 are tested here.
    */
   public static int stageId;
   private String message;
   public int lives;
   public int score;
   /**
    * Saved as a byte at offset 81 on a win; updateObjects compares it with per-stage limits to
    * retire kind 5 objects.
    */
   public static int level;
   private static Sprite3[] enemies;
   private Sprite3[] bullets;
   /**
    * Emptied on entering the win state.
    */
   public static Vector effects;
   /**
    * Receives the items dropped by defeated objects in updateObjects; updateRide tests the carrier
    * against it.
    */
   private static Vector pendingSprites;
   /**
    * The car sprite in updatePlayerCar that lowers the player to its targetY and then lets control
    * go.
    */
   private static Sprite3 exitSprite;
   /**
    * Built from viewPoints or viewPoints2, one sprite per row; updatePlayerCar sets any of them
    * hit by the descending car to state 6.
    */
   private static Sprite3[] gameSprites;
   public int pitchValue;
   private int animTick;
   private boolean iconShown;
   private TextResource mapLoader;
   private TileMap tileMap;
   //当前状态
   private int comboCount;
   //上一个状态
   private int cellSize;
   //待切换的状态，-1 表示没有
   private int hoverY;
   /**
    * Set back to 0 on every state change that runs hooks, and again on entering state 13.
    */
   private int blinkTick;
   private GameScreen hud;
   private Sprite3[] bossMenus;
   /**
    * Indexed by the lockIndex of kind 30 objects, which switch the matching entry to active.
    */
   private PlayerSprite[] actors;
   /**
    * Set once a kind 19 object comes into range and stays set; together with facingFlag it lets
    * drawSelection draw.
    */
   private boolean hasSavedPosition;
   private boolean facingFlag;
   private int hintX;
   private int hintY;
   private static Sprite3 dialog2;
   /**
    * Rows for stage 0: index 0 is cast to a byte, index 1 is x and index 2 is y.
    */
   private int[][] viewPoints;
   /**
    * The same row layout as viewPoints, used for stage 6.
    */
   private int[][] viewPoints2;
   /**
    * While false, applyPendingState only records the new state and skips the leave and enter
    * hooks.
    */
   private boolean active;
   private boolean rideActive;
   //载运过程的阶段 0~3
   private int comboCount2;
   public boolean redrawNeeded;
   private String hudLabel;
   private int messageLine;
   private int messageTimer;
   /**
    * Set to 100 to 103 on certain wins; entering state 16 turns it into an unlock message and
    * resets it to -1.
    */
   private int pendingLevel;
   /**
    * Holds the cell number unlocked by the last win, or 0 when the stage maps to none.
    */
   private int lastWinState;
   private int animationSpeed;
   /**
    * Five starting offsets for the win screen, set on entering state 11.
    */
   private int[] bounceOffset;
   private int[] bounceSpeed;
   private int bonusStage;
   private int keyHoldTimer;
   private int selectedSlot;
   private boolean bouncing;
   private int cancelCount;
   private int battleMode;
   private int bonusTimer;
   private int barHeight;
   private int dialogY;
   public boolean[] doorOpen;
   /**
    * Set when the ride carrier hits a bullet; effectX and effectY then hold that bullet's centre.
    */
   private boolean bossAlive;
   private int effectX;
   private int effectY;
   public static int frameRate;
   /**
    * Line break data from wrapLines; state 4 takes its first entry as selectedSlot.
    */
   private byte[] lineIndices;
   private int menuIndex;
   private int selection;
   private boolean collisionFlag;
   /**
    * Caches bullets.length for the collision loop in updateRide.
    */
   private int blockCount2;
   /**
    * Compared with scores on a win in stage 101 or 103, and kept only when it beats the stored
    * best.
    */
   private int bonusCount;
   private int endTimer;
   private int phase;
   private String merchantName;
   private int mailCount;
   private int fade;
   private int partySize;
   private int index;
   private int lastIndex;
   private int decorFrame;

   /**
    * Draws frame 6 of slot E at the recorded hint position, shifted by 5 pixels and by the camera,
    * and only when both hasSavedPosition and facingFlag are set.
    */
   private void drawSelection(Graphics graphics) {
      if(this.hasSavedPosition && this.facingFlag) {
         ImageUtil.drawRegion(graphics, Resources.spriteSlotE.getFrame(6), this.hintX + 5 + cameraX, this.hintY + 5 + cameraY, 48, 5, 15, 36, 20);
      }
   }

   /**
    * Only stages 0 and 6 build the car and its target sprites; any other stage leaves exitSprite
    * and gameSprites as they were.
    */
   private void loadCarsForStage(int stage) {
    GameCanvas self = this;
      switch(stage) {
      case 0:
         System.out.println("init car!!!");
         exitSprite = new Sprite2((byte)20, 1754, 197, 0, 256);
         exitSprite.direction = 0;
         // There is one target sprite per view point row, so an empty viewPoints gives an empty
         // array and nothing for the car to hit.
         gameSprites = new Sprite3[self.viewPoints.length];

         for(int i = 0; i < gameSprites.length; ++i) {
            gameSprites[i] = new Sprite2((byte)22, self.viewPoints[i][1], self.viewPoints[i][2], (byte)self.viewPoints[i][0]);
         }
         return;
      case 6:
         exitSprite = new Sprite2((byte)20, 2140, 362, 0, 140);
         exitSprite.direction = 0;
         gameSprites = new Sprite3[self.viewPoints2.length];

          for(int i = 0; i < gameSprites.length; ++i) {
              gameSprites[i] = new Sprite2((byte) 22, self.viewPoints2[i][1], self.viewPoints2[i][2], (byte) self.viewPoints2[i][0]);
          }
          break;
      default:
          break;
      }

   }

   /**
    * True for stage 0 and stages 2 to 7; stage 1 and every other value give false.
    */
   private static boolean isDrivingStage() {
      return stageId == 0 || stageId == 2 || stageId == 3 || stageId == 4 || stageId == 5 || stageId == 6 || stageId == 7;
   }

   /**
    * Stages 0, 3 and 5 get trackStage; every other stage gets trackStageAlt.
    */
   private void applyStageMusic() {
      GameSystem.fillScreen(stageId == 0 || stageId == 3 || stageId == 5?GameScreen.trackStage:GameScreen.trackStageAlt);
   }

   /**
    * True for stages 0 to 9 and 11 to 14; 10 and every value from 100 up give false.
    */
   private boolean isBonusStage() {
      return stageId == 0 || stageId == 1 || stageId == 2 || stageId == 3 || stageId == 4 || stageId == 5 || stageId == 6 || stageId == 7 || stageId == 8 || stageId == 9 || stageId == 11 || stageId == 12 || stageId == 13 || stageId == 14;
   }

   private void applyPendingState() {
      // A negative pending value means no switch was requested, so no state changes this call.
      if(this.hoverY < 0) {
         return;
      }
      this.cellSize = this.comboCount;
      this.comboCount = this.hoverY;
      this.hoverY = -1;
      if(!this.active) {
         this.active = true;
         return;
      }
      this.collisionFlag = false;
      this.blinkTick = 0;
      GameCanvas self = this;
      //离开上一个状态
      switch(this.cellSize) {
         case 1:
            Resources.releaseFriend();
            break;
         case 10:
            Resources.spriteSlotA.release();
            self.dialog = null;
            break;
         case 11:
            self.releaseStage();
            break;
         case 13:
            if(stageId == 1) {
               player.setMode((byte)0);
            }
            if(self.sprites != null) {
               for(int i = 0; i < self.sprites.length; ++i) {
                  self.sprites[i] = null;
               }
               self.sprites = null;
            }
            break;
         case 16:
            GameSystem.stopEffect();
            Resources.spriteSlotA.release();
            self.dialog = null;
            System.out.println("Leave Choose level mode !");
            break;
         case 21:
            Resources.releaseJu();
            break;
         default:
            break;
      }
      //进入新状态
      switch(this.comboCount) {
         case 0:
            // Coming back to state 0 from state 1 only re-applies the stage track; no other entry
            // into state 0 does anything here.
            if(this.cellSize == 1) {
               self.applyStageMusic();
               return;
            }
            break;
         case 1:
            GameSystem.stopEffect();
            self.hud.selectedIndex = 0;
            GameScreen.sceneMode = 1;
            Resources.loadFriend();
            // Entering state 1 raises the HUD volume to at least 60 and leaves higher values
            // unchanged.
            if(self.hud.volume < 60) {
               self.hud.volume = 60;
            }
            self.menuIndex = 0;
            self.selection = 0;
            return;
         case 2:
            self.bouncing = false;
            self.cancelCount = 0;
            // Stage 3 starts state 2 with the camera reset to the origin.
            if(stageId == 3) {
               cameraX = 0;
               cameraY = 0;
               return;
            }
            break;
         case 4:
            if(player.state == 1) {
               player.setMode((byte)0);
            }

            self.iconShown = false;
            self.dialogY = 0;
            self.keyHoldTimer = 0;
            self.selectedSlot = 0;
            self.bouncing = false;
            self.cancelCount = 0;
            // The HUD label is wrapped to a 220 width with a value of 6, and its first line index
            // becomes the selected slot.
            if(self.hudLabel != "") {
               self.lineIndices = self.wrapLines(self.hudLabel, 220, 6);
               self.selectedSlot = self.lineIndices[0];
            }
            break;
         case 10:
            GameSystem.stopEffect();
            return;
         // Win entry. Stages 1, 3, 5 and 7 each unlock one entry of unlocked; stages 11 to 14
         // resave all car bits; stages 101 and 103 keep a new best bonus count.
         case 11:
            if(stageId == 1) {
               unlocked[0] = true;
               GameSystem.writeSaveBits(1, 100, 0);
            } else if(stageId == 3) {
               unlocked[1] = true;
               GameSystem.writeSaveBits(1, 100, 1);
            } else if(stageId == 5) {
               unlocked[2] = true;
               GameSystem.writeSaveBits(1, 100, 2);
            } else if(stageId == 7) {
               unlocked[3] = true;
               GameSystem.writeSaveBits(1, 100, 3);
            } else if(stageId != 103 && stageId != 101) {
               if(stageId == 11 || stageId == 12 || stageId == 13 || stageId == 14) {
                  for(int i = 0; i < carUnlocked.length; ++i) {
                     GameSystem.writeSaveBits(carUnlocked[i]?1:0, 1380, i);
                  }
               }
            } else if(self.bonusCount > self.scores[stageId == 103?3:1]) {
               self.scores[stageId == 103?3:1] = self.bonusCount;
               GameSystem.writeSaveBits(self.scores[stageId == 103?3:1], 1700, stageId == 103?3:1);
            }

            for(int i = 0; i < keyStates.length; ++i) {
               GameSystem.writeSaveBits(keyStates[i]?1:0, 356, i);
            }

            int stage = stageId;
            GameCanvas self2 = self;
            int i = -1;
            self2.pendingLevel = -1;
            // Maps the cleared stage to the next cell to unlock. Stages 1, 3 and 5 also unlock a
            // bonus cell, and stages 1, 3, 5 and 7 set pendingLevel; stages 2, 4 and 6 fork on the
            // player's height.
            switch(stage) {
               case 0:
                  i = 11;
                  self2.cellLocked[self2.lookupIndex(1)] = true;
                  GameSystem.writeSaveBits(1, 1953, self2.lookupIndex(1));
                  break;
               case 1:
                  i = 2;
                  self2.cellLocked[self2.lookupIndex(100)] = true;
                  GameSystem.writeSaveBits(1, 1953, self2.lookupIndex(100));
                  self2.pendingLevel = 100;
                  break;
               case 2:
                  // A player lower on screen than y 270 takes the branch route; for example,
                  // clearing stage 2 at y 300 unlocks 12, while y 200 unlocks 3.
                  if(player.y > 270) {
                     i = 12;
                  } else {
                     i = 3;
                  }
                  break;
               case 3:
                  i = 4;
                  self2.cellLocked[self2.lookupIndex(101)] = true;
                  GameSystem.writeSaveBits(1, 1953, self2.lookupIndex(101));
                  self2.pendingLevel = 101;
                  break;
               case 4:
                  if(player.y > 270) {
                     i = 13;
                  } else {
                     i = 5;
                  }
                  break;
               case 5:
                  i = 102;
                  self2.cellLocked[self2.lookupIndex(6)] = true;
                  GameSystem.writeSaveBits(1, 1953, self2.lookupIndex(6));
                  self2.pendingLevel = 102;
                  break;
               case 6:
                  if(player.y > 290) {
                     i = 14;
                  } else {
                     i = 7;
                  }
                  break;
               case 7:
                  i = 103;
                  self2.pendingLevel = 103;
                  break;
               case 11:
                  i = 11;
                  break;
               case 12:
                  i = 12;
                  break;
               case 13:
                  i = 13;
                  break;
               case 14:
                  i = 14;
                  break;
               case 100:
                  i = 100;
                  break;
               case 101:
                  i = 101;
                  break;
               case 102:
                  i = 102;
                  break;
               case 103:
                  i = 104;
                  break;
               case 104:
                  i = 104;
                  break;
               default:
                  break;
            }

            int winState;
            // A stage not in the map leaves i at -1, so nothing more is unlocked and lastWinState
            // becomes 0.
            if(i != -1) {
               self2.cellLocked[self2.lookupIndex(i)] = true;
               GameSystem.writeSaveBits(1, 1953, self2.lookupIndex(i));
               winState = i;
            } else {
               winState = 0;
            }

            self.lastWinState = winState;
            // Level, score and pitch are each written as a single byte, so larger values are cut
            // to their low 8 bits before saveRecord commits them.
            GameSystem.writeSaveByte((byte)level, 81);
            GameSystem.writeSaveByte((byte)self.score, 65);
            GameSystem.writeSaveByte((byte)self.pitchValue, 49);
            GameSystem.saveRecord();
            GameSystem.fillScreen(GameScreen.trackWin);
            if(effects.size() > 0) {
               effects.removeAllElements();
            }

            self.clearKeyFlags();
            self.rideActive = false;
            dialog2 = null;
            // Horizontal motion stops and upward motion is cut to 0, but falling speed is kept so
            // the player still lands.
            player.velocityX = 0;
            if(player.velocityY < 0) {
               player.velocityY = 0;
            }

            // Pose 4 is raised by 19 pixels before the stage reset.
            if(player.pose == 4) {
               player.y -= 19;
            }

            player.setStage((byte)0);
            if(player.state == 4 || player.state == 5) {
               player.setMode((byte)2);
            }

            player.hurt = false;
            System.out.println("change to win mode!");
            // Offsets 0,4,8,8,4 start moving with speeds -2,-2,-2,2,2.
            self.bounceOffset = new int[5];
            self.bounceSpeed = new int[5];
            self.bounceOffset[0] = 0;
            self.bounceOffset[1] = 4;
            self.bounceOffset[2] = 8;
            self.bounceOffset[3] = 8;
            self.bounceOffset[4] = 4;
            self.bounceSpeed[0] = -2;
            self.bounceSpeed[1] = -2;
            self.bounceSpeed[2] = -2;
            self.bounceSpeed[3] = 2;
            self.bounceSpeed[4] = 2;
            return;
         // Releases all five sprite slots and stops the effect.
         case 12:
            self.animationSpeed = 0;
            Resources.spriteSlotA.release();
            Resources.spriteSlotB.release();
            Resources.spriteSlotE.release();
            Resources.spriteSlotD.release();
            Resources.spriteSlotC.release();
            GameSystem.stopEffect();
            return;
         case 13:
            self.clearKeyFlags();
            player.velocityX = 0;
            if(player.velocityY < 0) {
               player.velocityY = 0;
            }

            self.barHeight = 0;
            // With battleMode 1, stage 1 sets bonusStage 11, stages 3 and 5 set 3 and stage 7 sets
            // 2; other stages and modes leave it unchanged.
            switch(stageId) {
               case 1:
                  if(self.battleMode == 1) {
                     self.bonusStage = 11;
                  }
                  break;
               case 3:
               case 5:
                  if(self.battleMode == 1) {
                     self.bonusStage = 3;
                  }
                  break;
               case 7:
                  if(self.battleMode == 1) {
                     self.bonusStage = 2;
                  }
                  break;
               default:
                  break;
            }

            self.keyHoldTimer = 0;
            self.dialogY = 0;
            self.bonusTimer = 0;
            self.bouncing = false;
            self.cancelCount = 0;
            self.blinkTick = 0;
            return;
         case 14:
            self.messageLine = 0;
            self.messageTimer = 0;
            // stageId is used directly as an index into stageNames, so it must fall within that
            // array.
            self.message = Resources.stageNames[stageId];
            self.lineIndices = self.wrapLines(self.message, 220, 6);
            return;
         case 15:
         case 21:
            // State 21 reads text entry 2 and state 15 reads entry 0; if loading throws, only a
            // message is printed and mapLoader keeps its earlier value.
            try {
               PackedImageBank textBank = new PackedImageBank("raw", 4, 4);
               textBank.closeStream();
               self.mapLoader = new TextResource(textBank.openEntry(self.comboCount == 21?2:0));
               textBank.clearCache();
            } catch (Exception e) {
               System.out.println("text == null!");
            }
            Resources.loadJu();
            GameSystem.fillScreen(self.comboCount == 21?GameScreen.trackMenu:GameScreen.trackStory);
            self.phase = 0;
            self.merchantName = "";
            self.mailCount = 0;
            self.fade = 0;
            self.partySize = 0;
            self.decorFrame = 0;
            self.lastIndex = 0;
            self.index = 0;
            self.lineIndices = null;
            // This second assignment is what counts: 0 for state 21 and 5 for state 15.
            self.decorFrame = self.comboCount == 21?0:5;
            // State 15 also unlocks car 4 and commits the save at once.
            if(self.comboCount == 15) {
               self.carUnlocked[4] = true;
               GameSystem.writeSaveBits(self.carUnlocked[4]?1:0, 1380, 4);
               GameSystem.saveRecord();
               return;
            }
            break;
         case 16:
            GameSystem.fillScreen(GameScreen.trackMenu);
            self.dialog = new CharacterSprite((byte)0);
            self.dialog.setStage((byte)4);
            self.dialog.direction = 1;
            Resources.loadChooseMenu();
            if(self.pendingLevel != -1) {
               String str = "";
               // Bonus levels 100 to 103 map to stage names 12 to 15 for the unlock message, which
               // is shown once before pendingLevel is cleared.
               switch (self.pendingLevel) {
                   case 100:
                       str = Resources.stageNames[12];
                       break;
                   case 101:
                       str = Resources.stageNames[13];
                       break;
                   case 102:
                       str = Resources.stageNames[14];
                       break;
                   case 103:
                       str = Resources.stageNames[15];
                       break;
                   default:
                       break;
               }

               self.hud.showStory("【" + str + "】" + "已解锁！", false);
               self.pendingLevel = -1;
               return;
            }
            break;
         case 19:
            self.endTimer = 0;
            Resources.loadFriend();
            return;
         case 20:
            return;
         case 22:
            // Stages 104 and 101 show their own instruction story; other stages show nothing here.
            if(stageId == 104) {
               self.hud.showStory("按5键使用反射斗篷将炸弹反射回去攻击海盗船长。", true);
               return;
            }

            if(stageId == 101) {
               self.hud.showStory("按5键可跳过障碍物,碰撞到障碍物则游戏失败。", true);
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Takes effect only at the next applyPendingState call, which runs the hooks because active is
    * set here.
    */
   public final void changeState(int state) {
      this.active = true;
      this.hoverY = state;
   }

   /**
    * Tests the column one pixel right of the hit box at its top and bottom rows. For boxX 40,
    * width 20, boxY 30 and height 40, the column is 60/24 = 2 and the rows are 1 and 69/24 = 2.
    */
   private boolean canMoveRight() {
      int col = (player.boxX + player.boxWidth - 1 + 1) / 24;
      int row1 = player.boxY / 24;
      int row2 = (player.boxY + player.boxHeight - 1) / 24;
      return this.tileMap.extraMask[row1 * this.tileMap.extraW + col] != 45 && this.tileMap.extraMask[row2 * this.tileMap.extraW + col] != 45;
   }

   /**
    * Tests the column holding the pixel just left of boxX, at the box's top and bottom rows;
    * either cell holding 45 blocks the move.
    */
   private boolean canMoveLeft() {
      int col = (player.boxX - 1) / 24;
      int row1 = player.boxY / 24;
      int row2 = (player.boxY + player.boxHeight - 1) / 24;
      return this.tileMap.extraMask[row1 * this.tileMap.extraW + col] != 45 && this.tileMap.extraMask[row2 * this.tileMap.extraW + col] != 45;
   }

   /**
    * Tests the row one pixel above boxY, at the box's left and right columns.
    */
   private boolean canMoveUp() {
      int col1 = player.boxX / 24;
      int col2 = (player.boxX + player.boxWidth - 1) / 24;
      int row = (player.boxY - 1) / 24;
      return this.tileMap.extraMask[row * this.tileMap.extraW + col1] != 45 && this.tileMap.extraMask[row * this.tileMap.extraW + col2] != 45;
   }

   /**
    * Tests the row one pixel below the box's bottom edge, at its left and right columns.
    */
   private boolean canMoveDown() {
      int col1 = player.boxX / 24;
      int col2 = (player.boxX + player.boxWidth - 1) / 24;
      int row = (player.boxY + player.boxHeight - 1 + 1) / 24;
      return this.tileMap.extraMask[row * this.tileMap.extraW + col1] != 45 && this.tileMap.extraMask[row * this.tileMap.extraW + col2] != 45;
   }

   /**
    * Only traps that are alive and inside the view are updated.
    */
   private void updateTraps() {
      if(this.bossMenus != null) {
         int count = this.bossMenus.length;

         for(int i = 0; i < count; ++i) {
            if(this.bossMenus[i] != null && this.bossMenus[i].alive && this.inView(this.bossMenus[i].x, this.bossMenus[i].y, this.bossMenus[i].width, this.bossMenus[i].height)) {
               this.bossMenus[i].update(0, 0);
            }
         }
      }
   }

   //载运角色的过程，按阶段推进
   private void updateRide() {
      if(!this.rideActive) {
         return;
      }

      // The ride runs until the player passes x 3430 in stage 2 or x 3730 in stage 3; other stages
      // have no such limit. Once past it, the code after this block cancels the ride.
      if(stageId != 2 && stageId != 3 || player.x < (stageId == 2?3430:3730)) {
         // Stage 0 waits for the player to land, then spawns the carrier 63 pixels left of the
         // view's left edge and 54 pixels above the player's feet.
         if(this.comboCount2 == 0) {
            if(player.onGround) {
               dialog2 = new CharacterSprite2(-cameraX - 63, player.y + player.height - 54);
               this.comboCount2 = 1;
               return;
            }
         } else if(this.comboCount2 == 1) {
            dialog2.setState((byte)1);
            dialog2.velocityX = 10;
            this.moveSprite(dialog2);
            dialog2.update(0, 0);
            if(player.x - dialog2.x < 100 && player.onGround) {
               player.direction = 0;
               this.doorOpen[1] = true;
            }

            if(player.x - dialog2.x <= 23) {
               this.comboCount2 = 2;
               return;
            }
         } else if(this.comboCount2 == 2) {
            // Stage 2 slows to 6 pixels per frame; once the vertical gap is 30 or less, the player
            // is mounted and chasing stops.
            dialog2.velocityX = 6;
            this.moveSprite(dialog2);
            dialog2.setState((byte)1);
            dialog2.update(0, 0);
            if(player.y - dialog2.y <= 30) {
               chasing = false;
               this.comboCount2 = 3;
               player.setStage((byte)5);
               player.setMode((byte)1);
               return;
            }
         } else if(this.comboCount2 == 3) {
            if(dialog2.state != 6) {
               dialog2.velocityX = 6;
               this.moveSprite(dialog2);
               dialog2.update(0, 0);
               if(!dialog2.onGround && dialog2.y <= 30) {
                  dialog2.y = 30;
               }

               // The player is pinned to the carrier. In state 1 the offset is +23 x and -30 y; in
               // state 2 frame 0 it is +2 and -33, other frames +8 and -40; any other state gives
               // 0 and 0.
               player.frame = dialog2.frame;
               player.setHitBox(player.x, player.y, player.width, player.height);
               player.x = dialog2.x + (dialog2.state == 1?23:(dialog2.state == 2?(dialog2.frame == 0?2:8):0));
               player.y = dialog2.y - (dialog2.state == 1?30:(dialog2.state == 2?(dialog2.frame == 0?33:40):0));
            } else if(dialog2.frame <= 1) {
               dialog2.update(0, 0);
            } else {
               dialog2 = null;
               player.setMode((byte)2);
               player.setStage((byte)0);
               player.velocityY = -15;
               this.rideActive = false;
               this.comboCount2 = 0;
            }

            if(dialog2 == null || !dialog2.alive) {
               return;
            }

            // Tests only traps that overlap the view horizontally and are not in state 8.
            if(this.bossMenus != null) {
               int count = this.bossMenus.length;

               for(int i = 0; i < count; ++i) {
                  if(this.bossMenus[i] != null && this.bossMenus[i].alive && this.bossMenus[i].state != 8 && -cameraX < this.bossMenus[i].x + this.bossMenus[i].width && this.bossMenus[i].x < -cameraX + this.screenWidth && dialog2.intersects(this.bossMenus[i])) {
                     this.isAbove(dialog2, this.bossMenus[i]);
                  }
               }
            }

            // Only the isAbove call matters for each overlapping pending sprite.
            Enumeration enumeration = pendingSprites.elements();

            while(enumeration.hasMoreElements()) {
               Sprite3 sprite;
               if((sprite = (Sprite3)enumeration.nextElement()).alive && -cameraX < sprite.x + sprite.width && sprite.x < -cameraX + this.screenWidth && dialog2.intersects(sprite) && this.isAbove(dialog2, sprite)) {
               }
            }

            if(this.bullets != null) {
               this.blockCount2 = this.bullets.length;

               for(int i = 0; i < this.blockCount2; ++i) {
                  // A bullet the carrier hits is knocked away: it goes to state 8 with velocityY
                  // -5, and velocityX is -2 when the carrier faces direction 1, otherwise +2.
                  if(this.bullets[i] != null && this.bullets[i].alive && this.inView(this.bullets[i].x, this.bullets[i].y, this.bullets[i].width, this.bullets[i].height) && dialog2.intersects(this.bullets[i])) {
                     this.bossAlive = true;
                     this.effectX = this.bullets[i].x + this.bullets[i].width / 2;
                     this.effectY = this.bullets[i].y + this.bullets[i].height / 2;
                     this.bullets[i].frameTick = 0;
                     this.bullets[i].state = 8;
                     this.bullets[i].velocityY = -5;
                     this.bullets[i].velocityX = dialog2.direction == 1?-2:2;
                  }
               }
            }
         }
         return;
      }

      // Past the x limit the ride is dropped at whatever stage it had reached, and the player gets
      // back normal stage and mode.
      this.rideActive = false;
      this.comboCount2 = 0;
      player.setStage((byte)0);
      dialog2 = null;
      player.setMode((byte)2);
   }

   /**
    * While the car is active, the player is centred on it and it drops 2 pixels per frame until it
    * reaches targetY. It then switches to state 19, where stateTime 11 to 19 pushes the player out
    * at speed 6, and past 25 control returns.
    */
   private void updatePlayerCar() {
      if(exitSprite != null) {
         exitSprite.update(0, 0);
         if(exitSprite.active) {
            player.x = exitSprite.x + exitSprite.width / 2 - player.width / 2;
            player.y = exitSprite.y + 18;
            // The y position is clamped so the car stops exactly at targetY, even when a 2-pixel
            // step passes it.
            if(exitSprite.y >= exitSprite.targetY) {
               exitSprite.y = exitSprite.targetY;
               exitSprite.setState((byte)19);
               exitSprite.active = false;
               ((Sprite2)exitSprite).arrived = true;
            } else {
               exitSprite.y += 2;
               if(gameSprites != null) {
                  for(int i = 0; i < gameSprites.length; ++i) {
                     if(gameSprites[i] != null && gameSprites[i].alive && exitSprite.intersects(gameSprites[i])) {
                        gameSprites[i].setState((byte)6);
                     }
                  }
               }
            }
         } else if(exitSprite.state == 19) {
            if(exitSprite.stateTime > 10 && exitSprite.stateTime < 20) {
               player.direction = exitSprite.direction;
               player.velocityX = 6;
               player.forcedMove = true;
            } else if(exitSprite.stateTime > 25) {
               exitSprite.setState((byte)0);
               player.velocityX = 0;
               player.setMode((byte)0);
               chasing = false;
            }
         }

      }
   }

   private void updateObjects() {
      // enemies must already be set; a null array fails at this length read.
      int count = enemies.length;

      for(int i = 0; i < count; ++i) {
         if(enemies[i] != null) {
            Sprite3 sprite = enemies[i];
            // Kind 5 objects are retired once level passes a per-stage limit: above 2 in stage 1,
            // above 3 in stage 3 and above 4 in stage 5.
            if(sprite.kind == 5) {
               if(stageId == 1) {
                  if(level > 2) {
                     sprite.alive = false;
                  }
               } else if(stageId == 3) {
                  if(level > 3) {
                     sprite.alive = false;
                  }
               } else if(stageId == 5 && level > 4) {
                  sprite.alive = false;
               }
            }

            if(!sprite.alive) {
               // Kind 10 keeps animating after death, while other dead objects are skipped.
               if(sprite.kind == 10) {
                  sprite.update(0, 0);
               }

               if(sprite.kind == 1 || sprite.kind == 2 || sprite.kind == 3) {
                  if(sprite.dropType >= 0) {
                     //被消灭后掉落物品，只掉一次
                     if(!((Sprite2)sprite).dropped) {
                        ((Sprite2)sprite).dropped = true;
                        // The drop is centred on the defeated object. For x 100 and width 30 with
                        // a drop 10 wide, the drop's x is 100 + 15 - 5 = 110.
                        int x = enemies[i].x;
                        int y = enemies[i].y;
                        int w = enemies[i].width;
                        int h = enemies[i].height;
                        pendingSprites.addElement(new Sprite2(sprite.dropType, x + w / 2 - Sprite2.sizeOf(sprite.dropType)[0] / 2, y + h / 2 - Sprite2.sizeOf(sprite.dropType)[1] / 2));
                     }
                  }
               }
            } else {
               // Any object in the group that was triggered last becomes active even while out of
               // range.
               if(sprite.kind != 24 && this.animTick != 0 && sprite.triggerGroup == this.animTick) {
                  sprite.active = true;
               }

               // The update window runs from half a screen left of the view to half a screen past
               // its right edge. With screenWidth 240 and cameraX -1000, that is x 880 to 1360.
               if(-cameraX - this.screenWidth / 2 < sprite.x + sprite.width && sprite.x < -cameraX + this.screenWidth * 3 / 2) {
                  // Kind 30 does not update here; it only activates the actor at its lockIndex
                  // while it is active.
                  if(sprite.kind == 30) {
                     if(sprite.active) {
                        this.actors[((Sprite2)sprite).lockIndex].active = true;
                        String str = "lock = " + ((Sprite2)sprite).lockIndex;
                        System.out.println(str);
                     }
                  } else if(sprite.kind == 19) {
                     this.hasSavedPosition = true;
                     this.hintX = sprite.x;
                     this.hintY = sprite.y;
                     ((Sprite2)sprite).visible = !this.facingFlag;
                  }

                  if(sprite.kind != 30 && sprite.kind != 24) {
                     sprite.active = true;
                     // An object with a trigger group that comes into range makes that group the
                     // current one, which wakes its other members on later passes.
                     if(sprite.triggerGroup != 0) {
                        this.animTick = sprite.triggerGroup;
                     }

                     // Kind 8 copies the player's item count and removes itself once that count is
                     // above 1.
                     if(sprite.kind == 8) {
                        ((Sprite2)sprite).itemCount = player.itemCount;
                        if(((Sprite2)sprite).itemCount > 1) {
                           sprite.alive = false;
                        }
                     }
                  }

                  // Kind 24 updates whenever in range whether or not it is active; other kinds
                  // need active set.
                  if(sprite.kind != 24) {
                     if(sprite.active) {
                        if(sprite.usesPhysics || sprite.state == 8) {
                           this.moveSprite(sprite);
                        }

                        sprite.update(0, 0);
                     }
                  } else {
                     if(sprite.usesPhysics) {
                        this.moveSprite(sprite);
                     }

                     sprite.update(0, 0);
                  }
               } else if(sprite.kind != 30 && sprite.triggerGroup == 0) {
                  sprite.active = false;
               }
            }
         }
      }
   }
}
