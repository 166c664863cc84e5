/*
 * Draws and runs, one frame per call, two timed coin minigames, a level-select screen for them and
 * a scrolling story sequence on a 240×320 canvas. Each drawing method also reads Engine.lastKey or
 * Engine.keyCode and advances its own counters, so logic and painting happen in the same pass. The
 * minigames share the bossHealth countdown and the lives counter. Each ends through hud.showStory,
 * then waits for GameScreen.endRequested and GameScreen.finished before saving a best score into
 * scores and calling changeState. The level select sets enteredLevel and bonusMode, and bonusMode
 * decides which state a finished minigame returns to. The story steps through text indices,
 * alternating scroll phases with picture fade phases.
 */
package st;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Best minigame scores: the pop-up game uses index 0, the hook game index 2, and the level
   * select shows the entry for the selected slot.
   */
  public int[] scores;
  /**
   * Per-slot unlock flags for the level select; a locked slot draws the next image index and
   * refuses entry.
   */
  public boolean[] unlocked;
  public boolean[] keyStates;
  public boolean[] carUnlocked;
  public boolean[] cellLocked;
  private static boolean paused, paused2;
  public boolean bonusMode;
  /**
   * enteredLevel becomes 100 plus the chosen slot when a minigame is entered, and 0 when the story
   * ends.
   */
  public int enteredLevel, comboCount3;
  public static int level;
  public static Vector effects;
  public int phase2;
  private app.game.TextResource mapLoader;
  /**
   * Non-zero stops the pop-up minigame right after its background is drawn; 13 blanks the hook
   * minigame screen.
   */
  private int cellSize;
  private GameScreen hud;
  public boolean redrawNeeded;
  public static int frameRate;
  /**
   * Wrap result for merchantName, rebuilt only when index differs from lastIndex.
   */
  private byte[] wrappedLines;
  /**
   * In the pop-up game, bossHealth is the countdown and cursorIndex2 the frame counter of the
   * 15-frame pop cycle. jumpTimer is the item type (1 to 3), fireTimer its row (1 to 3), obstacleX
   * its x, obstacleFrame its animation frame and lightLevel the blinking marker frame.
   */
  private int animFrame, bossHealth, cursorIndex2, jumpTimer, fireTimer, obstacleX, obstacleFrame, lightLevel;
  /**
   * dropOffset is how far the item has risen; dayTimer lifts the floating reward text.
   */
  private int dropOffset, dayTimer;
  /**
   * invincible marks frames where a hit counts, dead runs the hit animation, inventoryOpen shows
   * the reward text until it is applied.
   */
  private boolean invincible, dead, inventoryOpen;
  private int ballX, ballY;
  /**
   * Hook length, swing angle in degrees and per-frame angle step.
   */
  private int blockCount2, aimAngle, aimStep;
  /**
   * Hook state: 0 swinging, 1 extending, 2 retracting, 3 payout or miss pause.
   */
  private byte craftingType;
  private int blinkTick3, effectKind;
  /**
   * Five hook-game targets: bulletFrame is the kind (0 to 2), bulletTimer the signed x speed,
   * bulletSpeed the two-frame animation index, bulletState a tick count, and bulletActive means
   * the target hangs on the hook.
   */
  private byte[] bulletFrame;
  private byte[] bulletTimer, bulletSpeed, bulletState;
  private int[] bulletPosX, bulletPosY;
  private boolean[] bulletActive;
  /**
   * Index of the caught target, or -1 after a miss.
   */
  private byte cursorIndex;
  private int merchantStock;
  /**
   * Losses; the pop-up game ends at 3 and the hook game at 5, and the icons drawn show the
   * remainder.
   */
  private int lives;
  private int bonusCount;
  /**
   * Selected level-select slot, 0 to 3 with wraparound.
   */
  private int endTimer;
  /**
   * Story phase: even values scroll text, odd values fade the picture out.
   */
  private int phase;
  private String merchantName;
  /**
   * Story scroll distance in pixels; text is drawn at y = 320 - mailCount.
   */
  private int mailCount;
  /**
   * 0 to 15; sets how small the black cover squares are.
   */
  private int fade;
  /**
   * Frames counted after the text stops scrolling.
   */
  private int partySize;
  private int index;
  private int lastIndex;
  /**
   * storySheet picture index, advanced at the end of each fade phase.
   */
  private int decorFrame;

  /**
   * Draws one frame of minigame screen 100 or 102 and advances its logic; any other value draws
   * nothing.
   */
  private void paintScreen(Graphics graphics, int screen) {
    switch (screen) {
    case 100: // pop-up minigame
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);

      graphics.drawImage(Resources.weaponSheet.getImage(1), 120, 10, 17);

      graphics.drawImage(Resources.weaponSheet.getImage(6), 6, 201, 20);

      // Each row's item is painted just before that row's image, so that image is painted over it;
      // row 3 sits highest (y 225) and row 1 lowest (247).
      if (fireTimer == 3) drawIcon(graphics, obstacleX, 225 - dropOffset, 36, jumpTimer, obstacleFrame);
      graphics.drawImage(Resources.weaponSheet.getImage(3), 28, 215, 36);
      if (fireTimer == 2) drawIcon(graphics, obstacleX, 239 - dropOffset, 36, jumpTimer, obstacleFrame);
      graphics.drawImage(Resources.weaponSheet.getImage(5), 28, 229, 36);
      if (fireTimer == 1) drawIcon(graphics, obstacleX, 247 - dropOffset, 36, jumpTimer, obstacleFrame);
      graphics.drawImage(Resources.weaponSheet.getImage(4), 8, 247, 36);

      graphics.drawImage(Resources.weaponSheet.getImage(2), 0, 0, 20);

      if (cellSize != 0) {
        return;
      }

      // 3 - lives icons: with lives 1, two are drawn, at x 11 and 28.
      for (int i = 0; i < 3 - lives; ++i) {
        graphics.drawImage(Resources.spriteSlotE.getImage(9), 11 + 17 * i, 10, 20);
      }

      drawImageAt(graphics, bonusCount, 212, 10);

      // Timer shown as bossHealth * 70 / 1000, so 1000 frames left shows 70 and 15 shows 1.
      drawNumber(graphics, 120, 10, bossHealth * 70 / 1000);

      // game over: save the best score and leave the minigame
      if (GameScreen.endRequested && GameScreen.finished) {
        releaseResources();
        if (bonusCount > scores[0]) { // save score
          scores[0] = bonusCount;
          // The same index 0 as scores is passed with 1700 to writeSaveBits before the record is
          // saved.
          app.game.Engine.writeSaveBits(scores[0], 1700, 0);
          app.game.Engine.saveRecord();
        }
        // bonusMode, set by the level select, picks state 19, otherwise 16.
        changeState(bonusMode ? 19 : 16);
        // reset end flags
        GameScreen.endRequested = false;
        GameScreen.finished = false;
        return;
      }

      // While the HUD scrolls or an end is pending, the frame is drawn but the timer and game
      // logic stop.
      if (GameScreen.scrolling || GameScreen.endRequested) return;

      // An empty countdown shows the game-over story; the save and exit above run on a later
      // frame, once both end flags are set.
      bossHealth--;
      if (bossHealth <= 0) {
        hud.showStory("游戏结束！共获得金币" + bonusCount + "枚。", true);
      }

      cursorIndex2++;

      // Cycle of 15 frames: tick 3 picks a new item, 4 to 6 rise 9 px each, 7 to 11 accept hits,
      // and 12 to 14 sink back. Rise and sink are both 27 px, so dropOffset returns to 0.
      if (cursorIndex2 % 15 == 3) {
        int rand = app.game.Engine.randomInt(1, 10);
        // Values below 6 give type 1, 6 to 8 type 2, higher values type 3.
        jumpTimer = rand < 6 ? 1 : (rand < 9 ? 2 : 3);
        fireTimer = app.game.Engine.randomInt(1, 3);
        obstacleX = app.game.Engine.randomInt(30, 147);
        obstacleFrame = 0;
      }

      if (cursorIndex2 % 15 >= 4) {
        if (jumpTimer == 3) {
          obstacleFrame = (obstacleFrame + 1) % 2;
        }
        if (cursorIndex2 % 15 < 7) {
          dropOffset += 9;
        } else if (cursorIndex2 % 15 >= 12) {
          dropOffset -= 9;
        }

        // Marker above the item blinks between two 13-px frames while it can be hit; for example,
        // type 1 in row 1 draws it at obstacleX + 20, y 247 - dropOffset - 30.
        if (cursorIndex2 % 15 >= 7 && cursorIndex2 % 15 < 12) {
          invincible = true;
          ImageUtil.drawRegion(graphics, Resources.weaponSheet.getImage(0), obstacleX + (jumpTimer == 1 ? 20 : (jumpTimer == 2 ? 21 : 19)), (fireTimer == 1 ? 247 - dropOffset : (fireTimer == 2 ? 239 - dropOffset : 225 - dropOffset)) - (jumpTimer == 1 ? 30 : (jumpTimer == 2 ? 25 : 15)), lightLevel * 13, 0, 13, 13, 3);

          lightLevel = (lightLevel + 1) % 2;
        } else {
          invincible = false;
        }

        // Fire inside the hit window starts the hit animation and the reward text; dead blocks a
        // new hit until that animation ends.
        if (invincible && !dead) {
          switch (app.game.Engine.lastKey) {
          case -5: case '5':
            dead = true;
            inventoryOpen = true;
            break;
          default:
            break;
          }
        }

        if (dead) {
          // Types 1 and 2 step obstacleFrame up to 2 and hold it; type 3 ends the hit at once,
          // since its frame keeps toggling.
          if (jumpTimer != 3) {
            if (++obstacleFrame > 2) {
              obstacleFrame = 2;
              dead = false;
            }
          } else {
            dead = false;
          }
        }

        if (inventoryOpen) {
          GameScreen.drawOutlinedText(graphics, jumpTimer == 1 ? "+ 2" : (jumpTimer == 2 ? "- 10" : "+ 5"),
              obstacleX + (jumpTimer == 1 ? 20 : (jumpTimer == 2 ? 21 : 9)),
              (fireTimer == 1 ? 220 : (fireTimer == 2 ? 212 : 198)) - (jumpTimer == 1 ? 57 : (jumpTimer == 2 ? 42 : 43)) - dayTimer,
              17, 15988227, 16160);

          // Drawn at offsets 0, 3, 6 and 9; the step to 12 applies the reward on the fourth frame.
          dayTimer += 3;

          if (dayTimer > 9) {
            inventoryOpen = false;
            dayTimer = 0;

            // Type 1 adds 2 coins, type 2 takes 10 (floored at 0) and costs a life, type 3 adds 5;
            // the third lost life ends the game.
            bonusCount += jumpTimer == 1 ? 2 : (jumpTimer == 2 ? -10 : 5);
            if (bonusCount < 0) bonusCount = 0;
            if (jumpTimer == 2 && (++lives >= 3)) {
              hud.showStory("游戏结束！共获得金币" + bonusCount + "枚。", true);
            }
          }
        }
      }
      break;

    case 102: // swinging hook minigame
      if (cellSize == 13) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        break;
      }

      {
        // Tip of a hook of length L = blockCount2, swung aimAngle = a degrees about pivot (119,
        // 53), in FixedMath fixed point. The chord 2L·sin(a/2) is split by the angle 90 - (180 -
        // |a|)/2, which equals |a|/2, giving x = L·sin a and y = -L(1 - cos a).
        long xVal2, yVal2;

        xVal2 = FixedMath.mul(
          FixedMath.sin(
            FixedMath.div(
              FixedMath.mul(
                FixedMath.fromInt(aimAngle / 2),
                FixedMath.PI),
              FixedMath.fromInt(180))),
          FixedMath.fromInt(blockCount2));

        xVal2 = FixedMath.mul(FixedMath.fromInt(2), xVal2);

        xVal2 = FixedMath.mul(
          xVal2,
          FixedMath.cos(
            FixedMath.div(
              FixedMath.mul(
                FixedMath.fromInt(90 - (180 - Math.abs(aimAngle)) / 2),
                FixedMath.PI),
              FixedMath.fromInt(180))));

        yVal2 = FixedMath.mul(
          FixedMath.sin(
            FixedMath.div(
              FixedMath.mul(
                FixedMath.fromInt(aimAngle / 2),
                FixedMath.PI),
              FixedMath.fromInt(180))),
          FixedMath.fromInt(blockCount2));

        yVal2 = FixedMath.mul(FixedMath.fromInt(2), yVal2);

        yVal2 = FixedMath.mul(
          yVal2,
          FixedMath.sin(
            FixedMath.div(
              FixedMath.mul(
                FixedMath.fromInt(90 - (180 - Math.abs(aimAngle)) / 2),
                FixedMath.PI),
              FixedMath.fromInt(180))));

        // For positive angles y comes out positive and is negated, so both swing sides lift the
        // tip by the same amount.
        if (aimAngle > 0 && yVal2 > 0) {
          yVal2 *= -1;
        }

        // hook tip position
        ballX = (int)FixedMath.toInt(FixedMath.add(FixedMath.fromInt(119), xVal2));
        // Adding the length back gives ballY = 53 + L·cos a; at angle 0 and length 50 the tip is
        // at (119, 103).
        ballY = blockCount2 + (int)FixedMath.toInt(
            FixedMath.add(FixedMath.fromInt(53), yVal2));
      }

      graphics.setColor(0xffffff);
      graphics.drawLine(119, 53, ballX, ballY);

      graphics.setColor(0xff0000);

      // Hooked targets follow the tip, centred 12 px below it. Free ones move bulletTimer px per
      // frame and flip animation every 4 - bulletTimer ticks (speed 2: every 2, speed -1: every
      // 5). They respawn through initBullet once past the edge they move toward.
      for (byte i = 0; i < 5; ++i) {
        if (bulletActive[i]) {
          bulletPosX[i] = ballX - widthOf(bulletFrame[i]) / 2;
          bulletPosY[i] = ballY + 12 - heightOf(bulletFrame[i]) / 2;
        } else {
          bulletPosX[i] += bulletTimer[i];
          bulletState[i]++;

          if (bulletState[i] % (4 - bulletTimer[i]) == 0) {
            int temp = bulletSpeed[i] + 1;
            temp %= 2;
            bulletSpeed[i] = (byte)temp;
          }
          if ((bulletPosX[i] > 240 && bulletTimer[i] > 0) ||
              (bulletPosX[i] < -widthOf(bulletFrame[i]) && bulletTimer[i] < 0)) initBullet(i);
        }

        // Kind picks the sheet image and frame height (25, 15 or 30 px); the last argument is 0
        // for leftward motion and 2 otherwise.
        switch (bulletFrame[i]) {
        case 0:
          ImageUtil.drawTransformed(Resources.weaponSheet.getImage(3), bulletPosX[i], bulletPosY[i] - 5,
              widthOf(bulletFrame[i])*bulletSpeed[i], 0,
              widthOf(bulletFrame[i]), 25, 20,
              bulletTimer[i] < 0 ? 0 : 2);
          break;
        case 1:
          ImageUtil.drawTransformed(Resources.weaponSheet.getImage(4), bulletPosX[i], bulletPosY[i],
              widthOf(bulletFrame[i])*bulletSpeed[i], 0,
              widthOf(bulletFrame[i]), 15, 20,
              bulletTimer[i] < 0 ? 0 : 2);
          break;
        case 2:
          ImageUtil.drawTransformed(Resources.weaponSheet.getImage(2), bulletPosX[i], bulletPosY[i] - 7,
              widthOf(bulletFrame[i])*bulletSpeed[i], 0,
              widthOf(bulletFrame[i]), 30, 20,
              bulletTimer[i] < 0 ? 0 : 2);
          break;
        }
      }

      // While a missed hook retracts, juSheet image 6 is drawn at its tip.
      if (craftingType == 2 && cursorIndex == -1) {
        ImageUtil.drawTransformed(Resources.juSheet.getImage(6),
            ballX - 16, ballY + 12 - 14,
            0, 0, 33, 28, 20, 0);
      }

      // The hook head is hidden only in the pause after a miss.
      if (craftingType != 3 || cursorIndex != -1) {
        graphics.drawImage(Resources.weaponSheet.getImage(6), ballX - 8, ballY, 20);
      }

      for (int i = 0; i < 5 - lives; ++i) {
        graphics.drawImage(Resources.weaponSheet.getImage(6), 1 + i * 15,
            1, 20);
      }
      drawImageAt(graphics, merchantStock, 218, 1);
      drawNumber(graphics, 120, 10, bossHealth * 70 / 1000);

      // game over: save the best score and leave the minigame
      if (GameScreen.endRequested && GameScreen.finished) {
        releaseResources();
        if (merchantStock > scores[2]) { // save score
          scores[2] = merchantStock;
          app.game.Engine.writeSaveBits(scores[2], 1700, 2);
          app.game.Engine.saveRecord();
        }
        changeState(bonusMode ? 19 : 16);
        // reset end flags
        GameScreen.endRequested = false;
        GameScreen.finished = false;
        return;
      }

      if (GameScreen.scrolling || GameScreen.endRequested) return;

      // Ends when the countdown runs out or after five misses.
      bossHealth--;
      if (bossHealth <= 0
          ||
          lives >= 5) {
        hud.showStory("游戏结束！共获得金币" + merchantStock + "枚。", true);
      }

      // The angle moves by aimStep each frame, and the step reverses at ±45.
      if (craftingType == 0) {
        aimAngle += aimStep;

        if (aimAngle >= 45 ||
            aimAngle <= -45) {
          aimStep *= -1;
        }
      } else if (craftingType == 1) {
        // Extends 8 px per frame until the tip leaves the screen, a miss, or checkEnemyHit reports
        // a catch.
        blockCount2 += 8;
        if (ballX < 0 ||
            ballX > 240 ||
            ballY > 320) {
          cursorIndex = -1;
          craftingType = 2;
        } else if (checkEnemyHit()) craftingType = 2;
      } else if (craftingType == 2) {
        // Retracts 8 px per frame to 5 after a miss or 50 after a catch, then resets the tick
        // counter for state 3.
        int target = (cursorIndex == -1 ? 5 : 50);
        blockCount2 -= 8;
        if (blockCount2 <= target) {
          blockCount2 = target;
          craftingType = 3;
          blinkTick3 = 0;
          effectKind = 0;
        }
      } else if (craftingType == 3) {
        if (cursorIndex != -1) {
          // The effect moves from just below the tip toward (226, 10) at step blinkTick3 / 2. Tick
          // 1 respawns the caught target, ticks 3 and 9 show effect 1, ticks 6 and 12 effect 2,
          // and tick 14 pays out and resumes swinging.
          int pointX = GameScreen.lerpPoint(ballX, ballY + 8, 226, 10, 5, blinkTick3 / 2)[0];
          int pointY = GameScreen.lerpPoint(ballX, ballY + 8, 226, 10, 5, blinkTick3 / 2)[1];
          blinkTick3++;

          switch (blinkTick3) {
          case 0:
            effectKind = 0;
            break;
          case 1:
            initBullet(cursorIndex);
            break;
          case 3: case 9:
            effectKind = 1;
            break;
          case 6: case 12:
            effectKind = 2;
            break;
          case 14:
            int temp = 0;
            if (cursorIndex != -1) {
              // Kind 0 pays 3 coins, kind 1 pays 2, kind 2 pays 1.
              switch (bulletFrame[cursorIndex]) {
              case 0: temp = 3; break;
              case 1: temp = 2; break;
              case 2: temp = 1; break;
              }
            }
            merchantStock += temp;

            aimAngle = 0;
            cursorIndex = -1;
            craftingType = 0;
            break;
          }

          graphics.drawImage(Resources.weaponSheet.getImage(8 + effectKind),
              pointX + (effectKind == 2 ? -11 : 0),
              pointY + (effectKind == 1 ? 4 :
                (effectKind == 2 ? 3 : 0)), 3);
        } else {
          // The check precedes the increment, so the reset comes on the tenth frame of the pause:
          // one life lost and the length back to 50.
          if (blinkTick3 >= 9) {
            lives++;
            aimAngle = 0;
            blockCount2 = 50;
            craftingType = 0;
          }
          blinkTick3++;
        }
      }

      // Fire starts a shot only while swinging.
      switch (app.game.Engine.lastKey) {
      case -5: case '5':
        if (craftingType == 0) craftingType = 1;
        break;
      default:
        break;
      }

      // These keys nudge the angle by 1 or the length by 10 per frame in any hook state.
      switch (app.game.Engine.keyCode) {
      case -4: case '6':
        aimAngle++;
        break;
      case -3: case '4':
        aimAngle--;
        break;
      case -2: case '8':
        blockCount2 += 10;
        break;
      case -1: case '2':
        blockCount2 -= 10;
        break;
      }

      break;
    }
  }

  // always centred on x = 120
  private void drawNumber(Graphics graphics, int x, int y, int value) {
    // Digits are 17×16 cells of image 45, drawn right to left with at least two shown. For 7, posX
    // is 128: a zero cell goes at 111 and the 7 cell (source x 119) at 128. For 345, the digits
    // land at 137, 120 and 103.
    Image image = hud.uiBundle.getImage(45);

    int numDigits = 1;
    for (int val = value; val / 10 > 0; val /= 10) {
      numDigits++;
    }

    if (numDigits < 2) numDigits = 2;

    int posX = 120 + (numDigits - 1) * 17 / 2;

    if (value < 10) { // pad with a leading zero
      ImageUtil.drawRegion(graphics, image, posX - 17, y, 0, 0, 17, 16, 17);
    }

    int i = 0;
    do {
      ImageUtil.drawRegion(graphics, image, posX - i * 17, y, value % 10 * 17, 0, 17, 16, 17);
      value /= 10;
      i++;
    } while (value > 0);
  }

  /**
   * Draws the minigame slot picker with the selected slot's best score, and handles slot movement,
   * entry and back.
   */
  private void drawLevelSelect(Graphics graphics) {
    hud.drawScrollingBackground(graphics);
    graphics.drawImage(hud.uiBundle.getImage(71), 0, 0, 20);
    graphics.drawImage(hud.uiBundle.getImage(19), 0, 320, 0x24);
    graphics.drawImage(hud.uiBundle.getImage(73), 100, 6, 0x11);
    int msgNum = scores[endTimer];
    Image image = hud.uiBundle.getImage(44);
    int posY = 9;
    int numDigits = 1;
    for (int val = msgNum; val / 10 > 0; val /= 10) {
      numDigits++;
    }
    // 11×15 digits of image 44, centred on x 140 and drawn right to left, without zero padding.
    int posX = 140 + (numDigits - 1) * 11 / 2;
    int digit = 0;
    do {
      ImageUtil.drawRegion(graphics, image, posX - digit * 11, posY, msgNum % 10 * 11, 0, 11, 15, 17);
      msgNum /= 10;
      digit++;
    } while (msgNum > 0);
    // debug ..
    for (int i = 0; i < 4; ++i) {
      System.out.println("scores[" + i + "] = " + scores[i]);
    }
    hud.drawNextButton(true);
    hud.drawNextButton(false);
    Object item = null;
    int subIndex = 0;
    int val;
    // Slot icons at x 48, 96, 144, 192; image 30 replaces 29 when a slot is locked, using one
    // 24-px column per slot.
    for (int i = 0; i < 4; ++i) {
      val = 29;
      if (!unlocked[i]) val++;
      ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(val), 48 * (i + 1), 50, 24 * i, 0, 24, 24, 17);
    }
    val = 0;
    // Preview image for slots 0 to 3 is 0, 4, 6 or 2, plus one when locked.
    switch (endTimer) {
    case 1: val = 4; break;
    case 2: val = 6; break;
    case 3: val = 2; break;
    }
    if (!unlocked[endTimer]) val++;
    graphics.drawImage(Resources.friendSheet.getImage(val), 120, 195, 3);
    // The cursor alternates two 34-px frames, each held for three calls.
    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(48), 48 * (endTimer + 1), 62, 34 * (animFrame / 3),
        0, 34, 34, 0x03);
    animFrame = (animFrame + 1) % 6;

    switch (app.game.Engine.lastKey) {
    case -7:
      // Back is ignored while scrolling, or while an end is requested but not finished.
      if (!GameScreen.scrolling) {
        if (GameScreen.endRequested && !GameScreen.finished) {
          return;
        }

        GameScreen.requestState(2);
        Resources.loadCover();
      }
      break;
    case -6: case -5: case '5':
      // Slot 2, for example, sets enteredLevel to 102.
      if (unlocked[this.endTimer]) {
        enteredLevel = this.endTimer + 100;
        redrawNeeded = false;
        frameRate = 0;
        changeState(10);
        bonusMode = true;
      } else if (!GameScreen.scrolling) {
        hud.showStory("未达到解锁条件！", false);
      }
      break;
    case -4: case '6':
      this.endTimer++;
      if (this.endTimer > 3) {
        this.endTimer = 0;
      }
      break;
    case -3: case '4':
      this.endTimer--;
      if (this.endTimer < 0) {
        this.endTimer = 3;
      }
      break;
    }
  }

  private void drawBottomRight(Graphics graphics) {
    // Anchor 16 + 8 + 16 is 40, BOTTOM|RIGHT, pinning the image to the bottom-right corner.
    graphics.drawImage(hud.uiBundle.getImage(2), 239, 319, 16 + 8 + 16);
  }

  private void drawBottomLeft(Graphics graphics) {
    // 36 is BOTTOM|LEFT.
    graphics.drawImage(hud.uiBundle.getImage(1), 1, 319, 16 + 4 + 16);
  }

  /**
   * Scrolls the text for index upward under a storySheet picture, then at set indices fades the
   * picture and moves to the next one.
   */
  private void drawCredits(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    int rectWidth, maxTopCount, moveUp, update, finished, count;
    rectWidth = maxTopCount =  moveUp =  update =  finished =  count = 0;
    if (this.wrappedLines == null || this.lastIndex != index) {
      String msgRaw = mapLoader.getText(index);
      merchantName = msgRaw;
      this.wrappedLines = app.game.TextResource.wrapText(msgRaw, 220, 6);
      this.lastIndex = index;
    }
    if (this.wrappedLines != null) {
      // Text height is (wrappedLines[0] + 1) lines of 18 px; rectWidth is its excess over the
      // 184-px window. A 180-px text gives 0, so scrolling stops at mailCount 182 with the top
      // line at y 138.
      maxTopCount = (this.wrappedLines[0] + 1) * 18;
    }
    if (maxTopCount > 184) rectWidth = maxTopCount - 184;
    switch (phase) {
    // scroll the text up
    case 0:
    case 2:
    case 4:
    case 6:
    case 8:
    case 10:
      moveUp = 1;
      // Fade climbs here too, so the picture is uncovered while the text scrolls.
      if (fade < 15) fade++;
      update = 1;
      this.mailCount++;
      // After the scroll stops, partySize counts 15 frames and fade tops out; only then is
      // finished set, which shows the left button and accepts fire.
      if (this.mailCount >= rectWidth + 182) {
        this.mailCount = rectWidth + 182;
        if (phase != 8) moveUp = 1;
        this.partySize++;
        if (partySize >= 15) {
          if (fade < 15) {
            fade++;
          } else {
            finished = 1;
          }
        }
      } else count = 1;
      break;
    // then fade out
    case 1:
    case 3:
    case 5:
    case 7:
    case 9:
      // Odd phases cover the picture again, then switch to the next picture and scroll phase;
      // phase 9 leaves the picture out while fading.
      if (fade > 0) {
        if (phase != 9) moveUp = 1;
        fade--;
      } else {
        this.decorFrame++;
        this.phase++;
      }
      break;
    }
    // Text is drawn only in scroll phases; when index has a speaker, a name line pushes it down 18
    // px.
    if (update != 0) {
      if (moveUp != 0) {
        graphics.setClip(0, 118, 240, 184);
      } else {
        graphics.setClip(0, 0, 240, 302);
      }
      int hack = 0;
      if (Resources.storyLineSpeakers[index] != 0) {
        graphics.setColor(0xffffff);
        graphics.drawString(Resources.characterNames[Resources.storyLineSpeakers[index]]+"：", 10, 320 - mailCount, 20);
        hack = 18;
      }
      this.drawWrappedText(graphics, merchantName, 10, 320 - mailCount + hack, 20, 0xffffff);
      graphics.setClip(0, 0, 240, 320);
    }
    if (moveUp != 0) {
      graphics.drawImage(Resources.storySheet.getImage(this.decorFrame), 120, 20, 17);
    }
    // grid of black squares that shrink as the picture fades in
    graphics.setColor(0);
    // 16 × 7 squares of 15 px cover the picture area from y 20, each 15 - fade wide, so fade 0
    // hides the picture and fade 15 shows it fully.
    for (int i = 0; i < 16; ++i) {
      for (int j = 0; j < 7; ++j) {
        graphics.fillRect(i*15, j*15+20, 15-fade, 15-fade);
      }
    }
    this.drawBottomRight(graphics);
    if (finished != 0) this.drawBottomLeft(graphics);
    switch (app.game.Engine.lastKey) {
    // The left soft key skips the rest of the story with the same settings as its normal end.
    case -7:
      this.phase2 = 0;
      this.comboCount3 = 2;
      this.enteredLevel = 0;
      redrawNeeded = false;
      frameRate = 0;
      changeState(10);
      break;
    case -6:
    case -5:
    case '5':
      if (finished != 0) {
        switch (this.phase) {
        case 0:
        case 2:
        case 4:
        case 6:
        case 8:
        case 10:
          // At index 26 or beyond, the story ends. Otherwise index 15, 22, 24 or 26 also starts a
          // fade phase, and 23 or 25 only restarts the scroll. For other indices the scroll
          // position and hold count carry over, so the new text starts where the last one stopped.
          if (this.index >= 26) {
            this.phase2 = 0;
            this.comboCount3 = 2;
            this.enteredLevel = 0;
            redrawNeeded = false;
            frameRate = 0;
            changeState(10);
            return;
          } else {
            this.index++;
            if (this.index == 15 ||
                this.index == 22 ||
                this.index == 23 ||
                this.index == 24 ||
                this.index == 25 ||
                this.index == 26) {
              if (this.index != 23 && this.index != 25) this.phase++;
              this.mailCount = 0;
              this.partySize = 0;
            }
          }
          break;
        }
      }
      break;
    }
    // While the text is still scrolling, fire in keyCode adds a second step, doubling the scroll
    // speed.
    if (count != 0) {
      switch (app.game.Engine.keyCode) {
      case -5: case '5':
        mailCount++;
        break;
      }
    }
  }


}
