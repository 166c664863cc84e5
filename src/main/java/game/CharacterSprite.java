/*
 * Runs and draws one sprite whose family, held in type, fixes its size, movement rules and art:
 * family 0 has forms, timed power forms, shots and a melee strike, family 1 has its own modes and
 * shot, and families 2 to 5 mostly set fixed speeds and boxes. Each update call works on the
 * current family and mode (state): it advances frame and timer, sets velocities and the collision
 * box, may spawn a Ball into GameCanvas, and then counts down invincibility and the timed forms.
 * draw reads the same mode, form, frame and timer to choose pose pieces from the frame tables. It
 * also writes pivotX, which drawSprite then uses to mirror each piece when dir is 1. setState and
 * setForm are the ways in for changing mode and form; they restart the counters that update relies
 * on.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character or moving object whose behaviour is chosen by family and animated by mode, form,
 * frame and counter.
 */
public final class CharacterSprite extends Sprite3 {
  /**
   * Chooses the shot fired in family 0 mode 5. Kind 1 makes a Ball of kind 0 held in
   * GameCanvas.playerShot and ends the attack after 5 ticks. Kind 2 appends a Ball of kind 1 to
   * GameCanvas.shots and ends after 8 ticks. Any other value fires nothing but still waits 8
   * ticks. reset sets it back to 0.
   */
  public byte kind = 0;
  /**
   * Ticks spent in the current form. setForm zeroes it, and update compares it with 57, 142 or 214
   * for forms 1, 2 and 3.
   */
  public int formTimer;
  /**
   * Family 0 form: 0 is the normal 27x39 body, 4 is the small 14x20 body, 1, 2 and 3 end by
   * themselves after a set time, and 5 has its own six-pose walk. The form changes the box insets
   * and the pieces that draw uses.
   */
  public byte form = 0;
  /**
   * Picks the upper-body piece in form 5: heroFrames entry 2 when set, entry 3 when not.
   */
  public boolean armed;
  /**
   * Melee hit box, written only by family 0 mode 20. It is sized 20x15 while the strike is on
   * frames 1 and 2 and collapsed to zero on the other frames, so it is empty again by the time
   * frame 5 ends the strike.
   */
  public int meleeX;
  public int meleeY;
  public int meleeW;
  public int meleeH;
  /**
   * Counts family 1 mode 4 ticks up to 13. Only update writes it, and neither setState nor reset
   * clears it. Once it has reached 13, any later entry into mode 4 goes back to mode 2 after a
   * single tick.
   */
  private int floatTimer = 0;
  /**
   * Per-pose nudge that draw sets just before computing drawX and drawY. It is read only inside
   * the same branch, so it carries nothing from one frame to the next.
   */
  private int drawOffsetX = 0;
  private int drawOffsetY = 0;
  /**
   * Source rectangles {x, y, w, h} in effect image 11, selected by the index passed to drawTile.
   */
  private static final int[][] tileRegions = {{ 32, 29, 22, 15 }, { 32, 44, 20, 22 }, { 0, 0, 29, 41 }, { 29, 0, 33, 29 }, { 0, 41, 32, 24 }};
  /**
   * Pose order for the four-frame walk: frame 0..3 maps to poses 1, 0, 1, 2. For example, frame 3
   * shows pose 2.
   */
  private static final byte[] walkSequence = {1, 0, 1, 2};
  /**
   * The blinking walk holds each pose for two frames so the eight-frame cycle in update keeps the
   * same step rate. For example, frame 5 maps to pose 1.
   */
  private static final byte[] blinkWalkSequence = {1, 1, 0, 0, 1, 1, 2, 2};
  /**
   * Family 0 body pieces as {x, y, w, h} in player sheet image 0. drawSprite indexes this table,
   * and draw stacks an upper piece (0 to 4, 11, 23) over a lower piece.
   */
  private static final int[][] heroFrames = {{ 0, 0, 27, 22 }, { 27, 0, 27, 22 }, { 54, 0, 27, 24 }, { 81, 0, 27, 24 }, { 108, 0, 25, 23 }, { 179, 23, 26, 27 }, { 1, 22, 25, 17 }, { 26, 22, 28, 19 }, { 54, 24, 27, 19 }, { 81, 24, 26, 14 }, { 129, 23, 23, 20 }, { 225, 0, 27, 22 }, { 56, 43, 22, 17 }, { 108, 41, 23, 19 }, { 29, 41, 27, 19 }, { 131, 44, 24, 14 }, { 165, 0, 29, 23 }, { 78, 42, 26, 18 }, { 194, 0, 26, 20 }, { 0, 40, 29, 20 }, { 155, 23, 24, 24 }, { 171, 50, 19, 6 }, { 205, 20, 21, 14 }, { 204, 49, 14, 11 }, { 219, 41, 14, 9 }, { 205, 34, 15, 10 }, { 218, 50, 14, 10 }, { 190, 50, 14, 8 }, { 155, 47, 16, 13 }, { 133, 0, 32, 23 }, { 107, 23, 5, 8 }};
  /**
   * Form 1 flame cells as {x, width} in effect image 20, all 18 px high. Entries are picked by
   * timer % 4.
   */
  private static final int[][] flameFrames = {{ 0, 57 }, { 57, 55 }, { 112, 62 }, { 174, 64 }};
  /**
   * Family 1 pieces as {x, y, w, h} in player sheet image 3. Entries 0 to 6 are the lower body for
   * each pose, and entries 12 and 13 are the head and the extra piece shown on frame 1 of the idle
   * animation.
   */
  private static final int[][] enemyFrames = {{ 0, 0, 20, 33 }, { 20, 0, 22, 30 }, { 42, 0, 20, 30 }, { 62, 0, 31, 31 }, { 93, 0, 23, 30 }, { 116, 0, 21, 31 }, { 137, 0, 29, 30 }, { 0, 33, 31, 29 }, { 31, 30, 30, 37 }, { 61, 31, 38, 47 }, { 99, 31, 38, 47 }, { 137, 30, 30, 52 }, { 166, 0, 20, 19 }, { 166, 19, 7, 2 }};
  /**
   * Rectangles {x, y, w, h} in effect image 7. The mode 5 muzzle flash uses entries 4, 5 and 6 for
   * timer 0, 1 and 2.
   */
  public static final int[][] effectRegions = {{ 0, 0, 38, 20 }, { 38, 0, 18, 18 }, { 0, 20, 25, 26 }, { 25, 20, 25, 26 }, { 50, 18, 16, 28 }, { 66, 11, 23, 35 }, { 89, 5, 29, 41 }};

  private void setMeleeBox(int x, int y, int w, int h) { meleeX = x; meleeY = y; meleeW = w; meleeH = h; }

  /**
   * Gives each family its fixed size, and families 3, 4 and 5 start floating. A type outside 0 to
   * 5 gets no size here.
   */
  public CharacterSprite(byte type) {
    shown = true;
    this.type = type;
    switch (type) {
      case 0:
        width = 27;
        height = 39;
        return;
      case 1:
        width = 20;
        height = 51;
        return;
      case 2:
        width = 35;
        height = 65;
        return;
      case 3:
        width = 26;
        height = 31;
        floating = true;
        // Family 3 starts heading in direction 3, which update turns into velX 0 and velY 2.
        dir = 3;
        // The box is the 24x24 square at the bottom of the 26x31 frame, starting 7 px below posY;
        // update recomputes the same box every tick.
        setRect(posX + 1, posY + height - 24, 24, 24);
        return;
      case 4:
        width = 65;
        height = 38;
        floating = true;
        return;
      case 5:
        width = 52;
        height = 62;
        floating = true;
        break;
      default:
        break;
    }
  }

  /**
   * Advances one tick: per-family mode logic and collision boxes first, then knockback, blink and
   * form timers.
   */
  public final void update(int offsetX, int offsetY) {
    // Each family's mode logic runs first because the blink and form countdowns after the switch
    // may overwrite frame, dir, velX and the mode.
    switch (type) {
      case 0:
        switch (state) {
          case 0:
            if (form == 2) {
              // In form 2 the box is 3 px taller and its top bobs with frame 0 or 1.
              setRect(posX, posY - 3 + frame, width, height + 3);
              timer++;
              // The frame toggles on even ticks, so timer 2 gives frame 1 and timer 4 gives frame
              // 0, and the box top moves by one pixel.
              if (timer % 2 == 0) {
                frame = (frame + 1) % 2;
              }
              break;
            }
            // The normal box is 4 px narrower on each side except in the small form 4. At
            // width 27 it starts at posX + 4 with width 19.
            setRect(posX + (form == 4 ? 0 : 4), posY, width - (form == 4 ? 0 : 8), height);
            break;
          case 1:
            // Forms 0, 3 and 4 use the walk cycle below; forms 1, 2 and 5 animate on their own.
            if (form != 0 && form != 3 && form != 4) {
              if (form == 1) {
                frame = (frame + 1) % 2;
                // Counter loops 0..3 because paint uses counter % 4 to pick the form 1 flame
                // frame and its jitter.
                timer = (timer + 1) % 4;
                setRect(posX + 4, posY, width - 8, height);
                break;
              }
              if (form == 2) {
                setRect(posX, posY - 3 + frame, width, height + 3);
                timer++;
                if (timer % 2 == 0) {
                  frame = (frame + 1) % 2;
                }
                break;
              }
              if (form == 5) {
                // Form 5 steps through six poses, one every two ticks; paint has a position nudge
                // for each.
                if (timer % 2 == 0) {
                  frame = (frame + 1) % 6;
                }
                timer++;
              }
              break;
            }
            // The frame wraps at 4 normally and at 8 while invincible. Those are the lengths of
            // walkSequence and blinkWalkSequence, which draw indexes with this frame.
            frame = (frame + 1) % (invincible ? 8 : 4);
            setRect(posX + (form == 4 ? 0 : 4), posY, width - (form == 4 ? 0 : 8), height);
            break;
          case 2:
            // In mode 2 only form 1 keeps animating; forms 2 and 5 change nothing here.
            if (form != 0 && form != 3 && form != 4) {
              if (form == 1) {
                frame = (frame + 1) % 2;
                timer = (timer + 1) % 4;
                setRect(posX + 4, posY, width - 8, height);
              }
              break;
            }
            // Both branches show frame 0; rising (velY below 0) also clears onGround.
            if (velY < 0) {
              frame = 0;
              onGround = false;
            } else {
              frame = 0;
            }
            setRect(posX + (form == 4 ? 0 : 4), posY, width - (form == 4 ? 0 : 8), height);
            break;
          case 3:
            timer++;
            // Counter is raised first, so knockback velocity applies from the second tick of mode
            // 3, or from the first while in form 1.
            if (timer > 1 || form == 1) {
              velX = jumpSpeedX;
              velY = jumpSpeedY;
            }
            // During knockback the box drops 4 px and loses 4 px of height, so with height 39 it
            // spans posY+4 to posY+39.
            setRect(posX + (form == 4 ? 0 : 4), posY + 4, width - (form == 4 ? 0 : 8), height - 4);
            break;
          case 4:
            // Mode 4 caps vertical speed to the range -6..6; for example, 9 becomes 6 and -8
            // becomes -6.
            if (velY < -6) {
              velY = -6;
            } else if (velY > 6) {
              velY = 6;
            }
            setRect(posX, posY - 3, width, height + 3);
            timer++;
            if (timer % 2 == 0) {
              frame = (frame + 1) % 2;
            }
            break;
          case 5:
            // the shot is spawned on the first tick of the attack
            if (timer == 0) {
              if (kind == 1) {
                // A kind 1 shot is created only while GameCanvas.playerShot is null, so no second one
                // is spawned while one is held there. A kind 2 shot is appended to GameCanvas.shots
                // with no such check.
                if (GameCanvas.playerShot == null) {
                  // Facing dir 1 the shot starts at posX - 15, otherwise at posX + width - 23
                  // (posX + 4 at width 27). It starts at posY + 15 with horizontal speed -20 or
                  // 20.
                  GameCanvas.playerShot = new Ball((byte)0, dir == 1 ? posX - 2 - 19 + 6 : posX + width + 2 - 19 - 6,
                      posY + 17 - 2, dir == 1 ? -20 : 20, 0);
                }
              } else if (kind == 2) {
                // Starts at posX - 6 facing dir 1, otherwise at posX + 29, at posY + 16, with
                // horizontal speed -20 or 20.
                GameCanvas.shots.addElement(new Ball((byte)1, dir == 1 ? posX - 6 : posX + 35 - 6, posY + 16,
                    dir == 1 ? -20 : 20, 0));
              }
            }
            timer++;
            // The mode is assigned directly instead of through setState, so frame and timer carry
            // over into mode 0 or 2 rather than restarting.
            if (timer >= (kind == 1 ? 5 : 8)) {
              if (ready) {
                state = 0;
                break;
              }
              state = 2;
            }
            break;
          case 6:
          case 16:
            // Mode 6 plays frames 0 and 1 once and then leaves; mode 16 loops the same two frames
            // for as long as it lasts.
            timer++;
            if (state == 6) {
              // The frame reaches 2 on the fourth tick of mode 6, which ends the mode through
              // setState so frame and timer restart.
              if (timer % 2 == 0) {
                frame++;
                if (frame > 1) {
                  if (ready) {
                    // When ready, a zero horizontal speed picks mode 0 and any other speed picks
                    // mode 1; when not ready the character goes to mode 2.
                    setState(velX == 0 ? (byte)0 : (byte)1);
                  } else {
                    setState((byte)2);
                  }
                }
              }
            } else if (timer % 2 == 0) {
              frame = (frame + 1) % 2;
            }
            // A zero-size box takes the character out of collisions for this mode.
            setRect(0, 0, 0, 0);
            break;
          case 7:
            setRect(0, 0, 0, 0);
            break;
          case 9:
            // Mode 9 keeps clearing onGround every tick, so the character stays airborne for as
            // long as the mode lasts.
            setRect(posX + 4, posY, width - 8, height);
            onGround = false;
            break;
          case 15:
            // Frame rises to 1 on the second tick and then holds there.
            timer++;
            if (timer % 2 == 0) {
              frame++;
              if (frame > 1) {
                frame = 1;
              }
            }
            break;
          case 20:
            // the melee hit box is only live on frames 1 and 2
            if (frame != 1 && frame != 2) {
              setMeleeBox(0, 0, 0, 0);
              setRect(posX + 4, posY + 2, width - 8, height - 2);
            } else {
              // Facing dir 0 the box starts 3 px past the right edge; otherwise it ends 3 px
              // before posX (posX - 23 with width 20). It spans posY+18 to posY+33.
              setMeleeBox(dir == 0 ? posX + width + 3 : posX - 3 - 20, posY + 18, 20, 15);
              setRect(posX + 4, posY + 2, width - 8, height - 2);
            }
            // Frame 2 holds until timer reaches 3, which takes three ticks, and every other frame
            // lasts one tick. With setState zeroing timer, the strike lasts 8 ticks, and the melee
            // box is live for 4 of them.
            if (frame == 2) {
              timer++;
              if (timer >= 3) {
                frame++;
              }
            } else {
              frame++;
            }
            // The tick after frame 5 pushes frame to 6 and returns to mode 0.
            if (frame > 5) {
              setState((byte)0);
            }
            break;
          default:
            break;
        }
        // Outside mode 5 the attack box collapses to a zero-size box at the sprite's position
        // every tick.
        if (state != 5) {
          setAttackBox(posX, posY, 0, 0);
        }
        break;
      case 1:
        // Family 1 is the 20x51 character; its collision box is 3 px narrower on each side in
        // modes 0 and 1.
        switch (state) {
          case 0:
            timer++;
            // Frame 0 advances only when timer is a multiple of 20 and frame 1 on multiples of 2.
            // Counting from 0, frame 1 therefore appears at timer 20 and lasts until 22, a
            // two-tick flicker in a twenty-tick cycle.
            if (timer % (frame == 0 ? 20 : 2) == 0) {
              frame++;
              frame %= 2;
            }
            setRect(posX + 3, posY, width - 6, height);
            break;
          case 1:
            // The run cycle has six poses, one per tick, each drawn with its own leg piece.
            frame = (frame + 1) % 6;
            setRect(posX + 3, posY, width - 6, height);
            break;
          case 2:
            // Rising shows frame 0 and clears onGround; falling or still shows frame 1.
            if (velY < 0) {
              frame = 0;
              onGround = false;
            } else {
              frame = 1;
            }
            // Horizontal speed is capped to -4..4 while in the air.
            if (velX > 4) {
              velX = 4;
            }
            if (velX < -4) {
              velX = -4;
            }
            // pivotX and pivotY follow the pose so draw and drawSprite mirror the wider air poses
            // correctly. The box is 11 or 7 px shorter than the standing height.
            switch (frame) {
              case 0:
                pivotX = width + 11;
                pivotY = height - 5;
                setRect(posX, posY, width, height - 11);
                break;
              case 1:
                pivotX = width + 10;
                pivotY = height - 7;
                setRect(posX, posY, width, height - 7);
                break;
              default:
                break;
            }
            break;
          case 3:
            timer++;
            // As in family 0, knockback velocity applies from the second tick of mode 3.
            if (timer > 1) {
              velX = jumpSpeedX;
              velY = jumpSpeedY;
            }
            // The box is pushed 10 px toward dir 0 when facing dir 0 and 10 px the other way when
            // facing dir 1, and it is 13 px shorter from the top.
            setRect(posX + (dir == 1 ? -10 : 10), posY + 13, width, height - 13);
            break;
          case 4:
            timer++;
            if (timer % 2 == 0) {
              frame++;
              frame %= 2;
            }
            setRect(posX, posY, width, height - 11);
            floatTimer++;
            // Once 13 ticks have counted up, the mode switches to 2 by direct assignment, keeping
            // frame and timer.
            if (floatTimer >= 13) {
              floatTimer = 13;
              state = 2;
            }
            break;
          case 5:
            // The shot is spawned on the first tick and only while GameCanvas.playerShot is null.
            if (timer == 0 && GameCanvas.playerShot == null) {
              // Facing dir 1 the shot starts at posX - 42; otherwise at posX + width + 4 (posX +
              // 24 at width 20). It starts at posY + 13 with horizontal speed -10 or 10.
              GameCanvas.playerShot = new Ball((byte)0, dir == 1 ? posX - 14 + 10 - 38 : posX + width + 14 - 10, posY + 13,
                  dir == 1 ? -10 : 10, 0);
            }
            timer++;
            // After 5 ticks the character returns to mode 0 when velY is 0 and to mode 2
            // otherwise, without resetting frame or timer.
            if (timer >= 5) {
              if (velY == 0) {
                state = 0;
              } else {
                state = 2;
              }
            }
            break;
          case 6:
          case 16:
            timer++;
            if (state == 6) {
              if (timer % 2 == 0) {
                frame++;
                if (frame > 1) {
                  // Unlike family 0, this path resets frame and timer itself and assigns the mode
                  // directly.
                  timer = 0;
                  frame = 0;
                  if (velY == 0) {
                    state = 0;
                  } else {
                    state = 2;
                  }
                }
              }
            } else if (timer % 2 == 0) {
              frame = (frame + 1) % 2;
            }
            setRect(0, 0, 0, 0);
            break;
          case 7:
            setRect(0, 0, 0, 0);
            break;
          case 9:
            // Mode 9 sets no box, so the box from the previous mode stays in place.
            onGround = false;
            break;
          case 15:
            timer++;
            if (timer % 2 == 0) {
              frame++;
              if (frame > 1) {
                frame = 1;
              }
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (state) {
          case 0:
          case 1:
            // Modes 0 and 1 force speed 7 and step an eight-frame run every other tick; draw
            // splits those frames into two body cells.
            velX = 7;
            timer++;
            if (timer % 2 == 0) {
              frame = (frame + 1) % 8;
            }
            setRect(posX + 4, posY, width - 8, height);
            break;
          case 2:
            velX = 6;
            setRect(posX, posY, width, height);
            break;
          case 3:
            // Mode 3 keeps velY at jumpSpeedY. The lines after this switch clear jumpSpeedY in
            // every mode but 3, so the value only lasts while the mode holds.
            velY = jumpSpeedY;
            setRect(posX + 9, posY + 9, width, height - 9);
            break;
          case 6:
          case 8:
            setRect(0, 0, 0, 0);
            break;
          default:
            break;
        }
        // This box replaces whatever the mode branch set, so for every mode it is 12 px in from
        // each side and the top, 29 px short. For 35x65 that is 11x36.
        setRect(posX + 12, posY + 12, width - 24, height - 29);
        break;
      case 3:
        // Direction picks a speed of 2 along one axis and 0 along the other: dir 0 and 1 move
        // horizontally, dir 2 and 3 vertically.
        switch (dir) {
          case 0:
            velX = 2;
            velY = 0;
            break;
          case 1:
            velX = -2;
            velY = 0;
            break;
          case 2:
            velX = 0;
            velY = -2;
            break;
          case 3:
            velX = 0;
            velY = 2;
            break;
          default:
            break;
        }
        timer++;
        // Frame toggles every fourth tick, giving a slow two-frame walk.
        if (timer % 4 == 0) {
          frame = (frame + 1) % 2;
        }
        setRect(posX + 1, posY + height - 24, 24, 24);
        break;
      case 4:
        timer++;
        if (timer % 2 == 0) {
          frame = (frame + 1) % 2;
        }
        // A fixed 28x15 box inside the 65x38 frame, starting 10 px right of and 13 px below the
        // origin.
        setRect(posX + 10, posY + 13, 28, 15);
        break;
      case 5:
        // The same insets as family 2; with size 52x62 the box is 28x33.
        setRect(posX + 12, posY + 12, width - 24, height - 29);
        break;
      default:
        break;
    }
    // jumpSpeedY only survives while in mode 3. Whatever sets it has to switch the sprite to mode
    // 3 before the next update, or this line clears it.
    if (state != 3) {
      jumpSpeedY = 0;
    }
    if (invincible) {
      blinkTimer++;
      // Invincibility lasts 25 ticks. Setting frame to 0 keeps the frame within walkSequence's
      // four entries once draw stops using the eight-entry blink sequence.
      if (blinkTimer >= 25) {
        frame = 0;
        blinkTimer = 0;
        invincible = false;
      }
    }
    // timed forms fall back to the normal form when their timer runs out
    if (form == 1) {
      // Form 1 pins speed at 10 and direction at 0 every tick for 57 ticks.
      velX = 10;
      dir = 0;
      formTimer++;
      if (formTimer >= 57) {
        setForm((byte)0);
        return;
      }
    } else if (form == 2) {
      formTimer++;
      // Form 2 lasts 142 ticks. On expiry the character is deactivated and put in mode 2 before
      // the form resets.
      if (formTimer >= 142) {
        // floating is cleared before setState so the character falls in mode 2 once form 2 ends.
        floating = false;
        setState((byte)2);
        setForm((byte)0);
        return;
      }
    } else if (form == 3) {
      formTimer++;
      // Form 3 lasts 214 ticks and, unlike the others, lets the rest of the tick finish.
      if (formTimer >= 214) {
        setForm((byte)0);
      }
    }
  }

  /**
   * Draws rectangle index of tileRegions from effect image 11 at x, y, passing transform 2 when
   * dir is 1, as drawSprite does.
   */
  public final void drawTile(Graphics g, int x, int y, int variant, int index) {
    ImageUtil.drawTransformed(Resources.effectSheet.getImage(11), x, y, tileRegions[index][0], tileRegions[index][1], tileRegions[index][2], tileRegions[index][3], 20, dir == 1 ? 2 : 0);
  }

  /**
   * Chooses a pose from family, mode, form and frame, then stacks the pieces at posX + dx and posY
   * + dy. Families 4 and 5, and any mode without a case, draw nothing here.
   */
  public final void draw(Graphics g, int dx, int dy) {
    if (!shown) return;
    // skip every other frame while blinking
    if (invincible && blinkTimer % 2 == 1) return;
    // drop shadow
    if (type == 0 && (state == 0 || state == 1 || state == 3 || state == 5 && ready || state == 7) && form != 4 && form != 1
        && form != 5) {
      g.drawImage(Resources.effectSheet.getImage(18), posX + dx + (dir == 0 ? 3 : 1), posY + dy + 32, 20);
    }
    switch (type) {
      case 0:
        switch (state) {
          case 0:
            // Form 2 draws nothing in mode 0.
            if (form == 2) {
              return;
            }
            if (form == 3) {
              drawOffsetX = 0;
              drawOffsetY = 0;
              pivotX = 27;
              pivotY = 39;
              int drawX = posX + dx;
              int drawY = posY + dy;
              // Each pose is an upper piece at drawY and a lower piece 22 px below it. The last
              // argument shifts a piece right when facing dir 0 and is mirrored by drawSprite when
              // facing dir 1.
              drawSprite(g, 0, drawX, drawY, dir, 0);
              drawSprite(g, 12, drawX, drawY + 22, dir, 4);
              // The 17x13 overlay from effect image 21 sits 11 px in when facing dir 0 and 1 px
              // out when facing dir 1.
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + (dir == 0 ? 11 : -1), drawY + 15, 0, 0, 17, 13, 20, dir == 1 ? 2 : 0);
              return;
            }
            if (form == 4) {
              drawOffsetX = 0;
              drawOffsetY = 0;
              pivotX = 14;
              pivotY = 20;
              int drawX = posX + dx + drawOffsetX;
              int drawY = posY + dy + drawOffsetY;
              // The small form stacks upper piece 23 with a lower piece 11 px below it, using a
              // 14x20 pivot.
              drawSprite(g, 23, drawX, drawY, dir, 0);
              drawSprite(g, 24, drawX, drawY + 11, dir, 0);
              return;
            }
            {
              drawOffsetX = 0;
              drawOffsetY = 0;
              pivotX = 27;
              pivotY = 39;
              int drawX = posX + dx;
              int drawY = posY + dy;
              drawSprite(g, 0, drawX, drawY, dir, 0);
              drawSprite(g, 6, drawX, drawY + 22, dir, 1);
            }
            return;
          case 1:
            if (form == 0) {
              byte[] sequence = invincible ? blinkWalkSequence : walkSequence;
              // The frame indexes the sequence, so frame 1 in the normal walk shows pose 0, drawn
              // 2 px higher with the wider 28x41 pivot.
              switch (sequence[frame]) {
                case 0: {
                  drawOffsetX = dir == 1 ? 1 : -1;
                  drawOffsetY = -2;
                  pivotX = 28;
                  pivotY = 41;
                  int drawX = posX + drawOffsetX + dx;
                  int drawY = posY + drawOffsetY + dy;
                  drawSprite(g, 0, drawX, drawY, dir, 1);
                  drawSprite(g, 7, drawX, drawY + 22, dir, 0);
                  return;
                }
                case 1: {
                  drawOffsetX = 0;
                  drawOffsetY = 0;
                  pivotX = 27;
                  pivotY = 39;
                  int drawX = posX + dx;
                  int drawY = posY + dy;
                  drawSprite(g, 0, drawX, drawY, dir, 0);
                  drawSprite(g, 6, drawX, drawY + 22, dir, 1);
                  return;
                }
                case 2: {
                  drawOffsetX = 0;
                  drawOffsetY = -2;
                  pivotX = 28;
                  pivotY = 41;
                  int drawX = posX + drawOffsetX + dx + (dir == 1 ? -1 : 0);
                  int drawY = posY + drawOffsetY + dy;
                  drawSprite(g, 0, drawX, drawY, dir, 0);
                  drawSprite(g, 8, drawX, drawY + 22, dir, 1);
                  return;
                }
                default:
                  return;
              }
            }
            if (form == 1) {
              drawOffsetX = -5;
              drawOffsetY = -3;
              pivotX = 32;
              pivotY = 40;
              int drawX = posX + drawOffsetX + dx;
              int drawY = posY + drawOffsetY + dy;
              // The form 1 body comes from 33-px cells of player sheet image 2 at x 33 * frame. It
              // is lifted one pixel on frame 1, and the effect pieces move with it.
              ImageUtil.drawTransformed(Resources.playerSheet.getImage(2), drawX, drawY - frame, 33 * frame, 0, 33, 40, 20, 0);
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(12), drawX + 28 + frame, drawY + 42, 35 * frame, 0, 35, 17, 40, 0);
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + 16, drawY - 8 - frame, 30, 0, 13, 12, 20, 0);
              // update wraps timer to 0..3 in this form, so flameFrames[timer % 4] picks one cell
              // per tick. The x jitter is -1, -2 and +1 for timer 1, 2 and 3.
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(20), drawX + 29 + (timer == 1 ? -1 : timer == 2 ? -2 : timer == 3 ? 1 : 0), drawY - 16,
                  flameFrames[timer % 4][0], 0, flameFrames[timer % 4][1], 18, 24, 0);
              return;
            }
            if (form == 3) {
              byte[] sequence = invincible ? blinkWalkSequence : walkSequence;
              switch (sequence[frame]) {
                case 0: {
                  drawOffsetX = 0;
                  drawOffsetY = -2;
                  pivotX = 27;
                  pivotY = 41;
                  int drawX = posX + drawOffsetX + dx;
                  int drawY = posY + drawOffsetY + dy;
                  drawSprite(g, 0, drawX, drawY, dir, 0);
                  drawSprite(g, 13, drawX, drawY + 22, dir, 4);
                  ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + (dir == 0 ? 11 : -1), drawY + 16, 0, 0, 17, 13, 20, dir == 1 ? 2 : 0);
                  return;
                }
                case 1: {
                  drawOffsetX = 0;
                  drawOffsetY = 0;
                  pivotX = 27;
                  pivotY = 39;
                  int drawX = posX + dx;
                  int drawY = posY + dy;
                  drawSprite(g, 0, drawX, drawY, dir, 0);
                  drawSprite(g, 12, drawX, drawY + 22, dir, 4);
                  ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + (dir == 0 ? 11 : -1), drawY + 15, 0, 0, 17, 13, 20, dir == 1 ? 2 : 0);
                  return;
                }
                case 2: {
                  drawOffsetX = dir == 0 ? 0 : -1;
                  drawOffsetY = -2;
                  pivotX = 28;
                  pivotY = 41;
                  int drawX = posX + drawOffsetX + dx + (dir == 1 ? -1 : 0);
                  int drawY = posY + drawOffsetY + dy;
                  drawSprite(g, 0, drawX, drawY, dir, 0);
                  drawSprite(g, 14, drawX, drawY + 22, dir, 1);
                  ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + (dir == 0 ? 11 : 0), drawY + 16, 0, 0, 17, 13, 20, dir == 1 ? 2 : 0);
                  return;
                }
                default:
                  return;
              }
            }
            if (form == 4) {
              byte[] sequence = invincible ? blinkWalkSequence : walkSequence;
              switch (sequence[frame]) {
                case 0: {
                  drawOffsetX = dir == 0 ? -1 : 0;
                  drawOffsetY = -1;
                  pivotX = 15;
                  pivotY = 21;
                  int drawX = posX + dx + drawOffsetX;
                  int drawY = posY + dy + drawOffsetY;
                  drawSprite(g, 23, drawX, drawY, dir, 1);
                  drawSprite(g, 25, drawX, drawY + 11, dir, 0);
                  return;
                }
                case 1: {
                  drawOffsetX = 0;
                  drawOffsetY = 0;
                  pivotX = 14;
                  pivotY = 20;
                  int drawX = posX + dx + drawOffsetX;
                  int drawY = posY + dy + drawOffsetY;
                  drawSprite(g, 23, drawX, drawY, dir, 0);
                  drawSprite(g, 24, drawX, drawY + 11, dir, 0);
                  return;
                }
                case 2: {
                  drawOffsetX = 0;
                  drawOffsetY = -1;
                  pivotX = 14;
                  pivotY = 21;
                  int drawX = posX + dx + drawOffsetX;
                  int drawY = posY + dy + drawOffsetY;
                  drawSprite(g, 23, drawX, drawY, dir, 0);
                  drawSprite(g, 26, drawX, drawY + 11, dir, 0);
                  return;
                }
                default:
                  return;
              }
            }
            if (form == 5) {
              drawOffsetX = 0;
              drawOffsetY = 0;
              pivotX = 27;
              pivotY = 38;
              // Frames 1 to 5 each add their own nudge, for example frame 4 moves the body 3 px
              // left and 2 px down, while frame 0 uses none.
              int drawX = posX + dx
                  + (frame == 1 ? 1 : frame == 2 ? -1 : frame == 3 ? -1 : frame == 4 ? -3 : frame == 5 ? -2 : 0);
              int drawY = posY + dy
                  + (frame == 1 ? 2 : frame == 2 ? 3 : frame == 3 ? 2 : frame == 4 ? 2 : frame == 5 ? 2 : 0);
              drawSprite(g, armed ? 2 : 3, drawX, drawY, dir, 0);
              drawSprite(g, 22, drawX, drawY + 24, dir, 5);
            }
            return;
          case 2:
          case 8:
            // Mode 8 shares the air poses of mode 2, and entering mode 8 through setState turns
            // form 2 back into form 0 first.
            if (form == 0) {
              switch (frame) {
                case 0: {
                  drawOffsetX = dir == 1 ? 0 : -2;
                  drawOffsetY = 0;
                  pivotX = 29;
                  pivotY = 40;
                  int drawX = posX + drawOffsetX + dx;
                  int drawY = posY + drawOffsetY + dy;
                  drawSprite(g, 0, drawX, drawY, dir, 2);
                  drawSprite(g, 16, drawX, drawY + 17, dir, 0);
                  return;
                }
                case 1: {
                  drawOffsetX = dir == 1 ? 1 : -1;
                  drawOffsetY = 0;
                  pivotX = 29;
                  pivotY = 40;
                  int drawX = posX + drawOffsetX + dx;
                  int drawY = posY + drawOffsetY + dy;
                  drawSprite(g, 0, drawX, drawY, dir, 1);
                  drawSprite(g, 16, drawX, drawY + 17, dir, 0);
                  return;
                }
                // Frame 2 is a single whole-body piece rather than an upper and lower pair.
                case 2:
                  drawOffsetX = 1;
                  drawOffsetY = 0;
                  pivotX = 25;
                  pivotY = 38;
                  drawSprite(g, 15, posX + drawOffsetX + dx, posY + drawOffsetY + dy, dir, 0);
                  return;
                default:
                  return;
              }
            }
            if (form == 1) {
              drawOffsetX = -5;
              drawOffsetY = -3;
              pivotX = 32;
              pivotY = 40;
              int drawX = posX + drawOffsetX + dx;
              int drawY = posY + drawOffsetY + dy;
              // The form 1 body cells for this mode start three frames into the strip, at x 99.
              ImageUtil.drawTransformed(Resources.playerSheet.getImage(2), drawX, drawY - frame, 33 * (frame + 3), 0, 33, 40, 20, 0);
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(12), drawX + 28 + frame, drawY + 42, 35 * frame, 0, 35, 17, 40, 0);
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + 16, drawY - 8 - frame, 30, 0, 13, 12, 20, 0);
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(20), drawX + 29 + (timer == 1 ? -1 : timer == 2 ? -2 : timer == 3 ? 1 : 0), drawY - 16,
                  flameFrames[timer % 4][0], 0, flameFrames[timer % 4][1], 18, 24, 0);
              return;
            }
            if (form == 3) {
              drawOffsetX = 0;
              drawOffsetY = -1;
              pivotX = 27;
              pivotY = 40;
              int drawX = posX + drawOffsetX + dx;
              int drawY = posY + drawOffsetY + dy;
              drawSprite(g, 0, drawX, drawY, dir, 0);
              drawSprite(g, 17, drawX, drawY + 22, dir, 1);
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + (dir == 0 ? 9 : 1), drawY + 16, 0, 0, 17, 13, 20, dir == 1 ? 2 : 0);
              return;
            }
            if (form == 4) {
              drawOffsetX = dir == 0 ? -2 : 0;
              drawOffsetY = 0;
              pivotX = 16;
              pivotY = 21;
              int drawX = posX + dx + drawOffsetX;
              int drawY = posY + dy + drawOffsetY;
              // The small form's air pose lifts the lower piece to 8 px below the upper one.
              drawSprite(g, 23, drawX, drawY, dir, 2);
              drawSprite(g, 28, drawX, drawY + 8, dir, 0);
              return;
            }
            if (form == 5) {
              drawOffsetX = 0;
              drawOffsetY = 0;
              pivotX = 27;
              pivotY = 38;
              int drawX = posX + dx;
              int drawY = posY + dy;
              drawSprite(g, armed ? 2 : 3, drawX, drawY, dir, 0);
              drawSprite(g, 22, drawX, drawY + 24, dir, 5);
            }
            return;
          case 3:
            if (form == 0) {
              // Knockback poses sit 4 px lower with a shorter pivot height of 35, and the lower
              // piece is 21 px below the upper one.
              drawOffsetX = dir == 1 ? -2 : 1;
              drawOffsetY = 4;
              pivotX = 28;
              pivotY = 35;
              int drawX = posX + drawOffsetX + dx;
              int drawY = posY + drawOffsetY + dy;
              drawSprite(g, 0, drawX, drawY, dir, 1);
              drawSprite(g, 9, drawX, drawY + 21, dir, 0);
              return;
            }
            if (form == 1) {
              drawOffsetX = -5;
              drawOffsetY = -1;
              pivotX = 32;
              pivotY = 38;
              int drawX = posX + drawOffsetX + dx;
              int drawY = posY + drawOffsetY + dy;
              // The form 1 knockback uses the third body cell at x 66 and draws the effect pieces
              // 2 px lower than in the other form 1 poses.
              ImageUtil.drawTransformed(Resources.playerSheet.getImage(2), drawX, drawY, 66, 0, 33, 40, 20, 0);
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(12), drawX + 28, drawY + 42, 0, 0, 35, 17, 40, 0);
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + 16, drawY - 8 + 2, 30, 0, 13, 12, 20, 0);
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(20), drawX + 29 + (timer == 1 ? -1 : timer == 2 ? -2 : timer == 3 ? 1 : 0), drawY - 16 + 2,
                  flameFrames[timer % 4][0], 0, flameFrames[timer % 4][1], 18, 24, 0);
              return;
            }
            if (form == 3) {
              drawOffsetX = dir == 1 ? -2 : 2;
              drawOffsetY = 4;
              pivotX = 27;
              pivotY = 35;
              int drawX = posX + drawOffsetX + dx;
              int drawY = posY + drawOffsetY + dy;
              drawSprite(g, 0, drawX, drawY, dir, 2);
              drawSprite(g, 15, drawX, drawY + 21, dir, 3);
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + (dir == 0 ? 8 : 2), drawY + 16, 0, 0, 17, 13, 20, dir == 1 ? 2 : 0);
              return;
            }
            if (form == 4) {
              drawOffsetX = dir == 0 ? 0 : -1;
              drawOffsetY = 2;
              pivotX = 15;
              pivotY = 18;
              int drawX = posX + dx + drawOffsetX;
              int drawY = posY + dy + drawOffsetY;
              drawSprite(g, 23, drawX, drawY, dir, 1);
              drawSprite(g, 27, drawX, drawY + 10, dir, 0);
            }
            return;
          case 4: {
            drawOffsetX = dir == 0 ? -1 : 0;
            drawOffsetY = -3;
            pivotX = 28;
            pivotY = 42;
            int drawX = posX + drawOffsetX + dx;
            // The whole pose moves up one pixel on frame 1, in step with the frame toggled in
            // update mode 4.
            int drawY = posY + drawOffsetY + dy - frame;
            // Effect image 22 supplies a 22x16 cell per frame, drawn 13 px above the body.
            ImageUtil.drawRegion(g, Resources.effectSheet.getImage(22), drawX + (dir == 1 ? 4 : 2), drawY - 13, frame * 22, 0, 22, 16, 20);
            drawSprite(g, 0, drawX, drawY, dir, 1);
            drawSprite(g, 21, drawX, drawY + 15, dir, 8);
            drawSprite(g, 10, drawX, drawY + 22, dir, 0);
            drawSprite(g, 30, drawX, drawY + 26, dir, 22);
            return;
          }
          case 5: {
            // Drawing this mode sets horizontal speed to 0, so the character stays still in mode 5
            // on each tick it is drawn.
            velX = 0;
            int drawX;
            int drawY;
            // Ready uses the standing stance with pivot 27x39; otherwise the air stance with pivot
            // 29x40. Both use upper piece 11.
            if (ready) {
              drawOffsetX = 0;
              drawOffsetY = 0;
              pivotX = 27;
              pivotY = 39;
              drawX = posX + dx;
              drawY = posY + dy;
              drawSprite(g, 11, drawX, drawY, dir, 0);
              drawSprite(g, 6, drawX, drawY + 22, dir, 1);
              // Kind 1 overlays a 12x9 cell and other kinds a 13x11 cell, placed a few pixels
              // differently for each stance.
              if (kind == 1) {
                ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + (dir == 0 ? 22 : -7), drawY + 21, 43, 0, 12, 9, 20, dir == 1 ? 2 : 0);
              } else {
                ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + (dir == 0 ? 24 : -10), drawY + 19, 17, 0, 13, 11, 20, dir == 1 ? 2 : 0);
              }
            } else {
              drawOffsetX = dir == 1 ? 0 : -2;
              drawOffsetY = 0;
              pivotX = 29;
              pivotY = 40;
              drawX = posX + drawOffsetX + dx;
              drawY = posY + drawOffsetY + dy;
              drawSprite(g, 11, drawX, drawY, dir, 2);
              drawSprite(g, 16, drawX, drawY + 17, dir, 0);
              if (kind == 1) {
                ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + (dir == 0 ? 24 : -7), drawY + 19, 43, 0, 12, 9, 20, dir == 1 ? 2 : 0);
              } else {
                ImageUtil.drawTransformed(Resources.effectSheet.getImage(21), drawX + (dir == 0 ? 26 : -10), drawY + 19, 17, 0, 13, 11, 20, dir == 1 ? 2 : 0);
              }
            }
            // muzzle flash during the first ticks of the shot
            if (timer >= 0 && timer <= 2) {
              // Timer 0, 1 and 2 show effectRegions entries 4, 5 and 6. Facing dir 0 the flash
              // sits at drawX + pivotX + 4, which is drawX + 31 when ready.
              ImageUtil.drawTransformed(Resources.effectSheet.getImage(7), dir == 1 ? drawX - 3 : drawX + pivotX + 4, drawY + 25,
                  effectRegions[timer + 4][0], effectRegions[timer + 4][1], effectRegions[timer + 4][2], effectRegions[timer + 4][3], 3,
                  dir == 1 ? 2 : 0);
            }
            return;
          }
          case 6:
          case 16: {
            if (form != 4) {
              drawOffsetX = dir == 1 ? -11 : -1;
              drawOffsetY = -2;
              pivotX = 39;
              pivotY = 41;
              int drawX = posX + drawOffsetX + dx;
              int drawY = posY + drawOffsetY + dy;
              // Frames 0 and 1 come from 39x41 cells of player sheet image 1 at x 39 * frame.
              ImageUtil.drawTransformed(Resources.playerSheet.getImage(1), drawX, drawY, 39 * frame, 0, 39, 41, 20, dir == 1 ? 2 : 0);
              return;
            }
            drawOffsetX = dir == 0 ? -2 : 0;
            drawOffsetY = 0;
            pivotX = 16;
            pivotY = 21;
            int drawX = posX + dx + drawOffsetX;
            int drawY = posY + dy + drawOffsetY;
            drawSprite(g, 23, drawX, drawY, dir, 2);
            drawSprite(g, 28, drawX, drawY + 8, dir, 0);
            return;
          }
          case 7: {
            // No pivot is set here, so the mirroring in drawSprite for dir 1 uses whatever pivotX
            // the last draw or update left.
            drawOffsetX = dir == 1 ? -3 : -2;
            drawOffsetY = 0;
            int drawX = posX + drawOffsetX + dx;
            int drawY = posY + drawOffsetY + dy;
            drawSprite(g, 1, drawX, drawY, dir, 1);
            drawSprite(g, 29, drawX, drawY + 16, dir, 0);
            return;
          }
          case 9:
            drawOffsetX = 0;
            drawOffsetY = 0;
            drawSprite(g, 0, posX + dx, posY + dy, dir, 0);
            return;
          case 20:
            // Frames pair up into a wind-up, a mid pose and the strike: 0 and 5, 1 and 4, and 2
            // and 3 share poses. The strike pose matches the frames where update makes the melee
            // box live.
            switch (frame) {
              case 0:
              case 5: {
                drawOffsetX = dir == 1 ? -1 : 1;
                drawOffsetY = 2;
                pivotX = 27;
                pivotY = 37;
                int drawX = posX + drawOffsetX + dx;
                int drawY = posY + drawOffsetY + dy;
                drawSprite(g, 4, drawX, drawY, dir, 2);
                drawSprite(g, 18, drawX, drawY + 17, dir, 0);
                return;
              }
              case 1:
              case 4: {
                drawOffsetX = dir == 1 ? -4 : 4;
                drawOffsetY = 2;
                pivotX = 27;
                pivotY = 37;
                int drawX = posX + drawOffsetX + dx;
                int drawY = posY + drawOffsetY + dy;
                drawSprite(g, 4, drawX, drawY, dir, 2);
                drawSprite(g, 19, drawX, drawY + 17, dir, 0);
                return;
              }
              case 2:
              case 3: {
                drawOffsetX = dir == 1 ? -1 : 3;
                drawOffsetY = 1;
                pivotX = 25;
                pivotY = 38;
                int drawX = posX + drawOffsetX + dx;
                int drawY = posY + drawOffsetY + dy;
                drawSprite(g, 4, drawX, drawY, dir, 0);
                drawSprite(g, 20, drawX, drawY + 14, dir, 1);
                return;
              }
              default:
                return;
            }
          default:
            return;
        }
      case 1:
        switch (state) {
          case 0: {
            drawOffsetX = 0;
            drawOffsetY = 0;
            // Family 1 pivots derive from width and height (20x51) rather than fixed numbers, so
            // the piece offsets mirror across the full frame.
            pivotX = width;
            pivotY = height;
            int drawX = posX + drawOffsetX + dx;
            int drawY = posY + drawOffsetY + dy;
            drawSprite(g, 0, drawX, drawY + 18, dir, 0);
            drawSprite(g, 12, drawX, drawY, dir, 0);
            // Frame 1 is the two-tick flicker from update, which adds entryenemyFrames 13 over the
            // head.
            if (frame == 1) {
              drawSprite(g, 13, drawX, drawY + 9, dir, 9);
            }
            return;
          }
          case 1:
            // Each of the six run frames pairs its own leg piece (entries 1 to 6) with head piece
            // 12 at a pose-specific offset.
            switch (frame) {
              case 0: {
                drawOffsetX = dir == 1 ? -3 : 0;
                drawOffsetY = 4;
                pivotX = width + 3;
                pivotY = height - 4;
                int drawX = posX + drawOffsetX + dx;
                int drawY = posY + drawOffsetY + dy;
                drawSprite(g, 1, drawX, drawY + 17, dir, 0);
                drawSprite(g, 12, drawX, drawY, dir, 4);
                return;
              }
              case 1: {
                drawOffsetX = dir == 1 ? -4 : 4;
                drawOffsetY = 3;
                pivotX = width;
                pivotY = height - 3;
                int drawX = posX + drawOffsetX + dx;
                int drawY = posY + drawOffsetY + dy;
                drawSprite(g, 2, drawX, drawY + 18, dir, 0);
                drawSprite(g, 12, drawX, drawY, dir, 0);
                return;
              }
              case 2: {
                drawOffsetX = dir == 1 ? -9 : -2;
                drawOffsetY = 4;
                pivotX = width + 11;
                pivotY = height - 4;
                int drawX = posX + drawOffsetX + dx;
                int drawY = posY + drawOffsetY + dy;
                drawSprite(g, 3, drawX, drawY + 16, dir, 0);
                drawSprite(g, 12, drawX, drawY, dir, 6);
                return;
              }
              case 3: {
                drawOffsetX = dir == 1 ? -5 : 2;
                drawOffsetY = 4;
                pivotX = width + 3;
                pivotY = height - 4;
                int drawX = posX + drawOffsetX + dx;
                int drawY = posY + drawOffsetY + dy;
                drawSprite(g, 4, drawX, drawY + 17, dir, 0);
                drawSprite(g, 12, drawX, drawY, dir, 2);
                return;
              }
              case 4: {
                drawOffsetX = dir == 1 ? -3 : 0;
                drawOffsetY = 3;
                pivotX = width + 3;
                pivotY = height - 3;
                int drawX = posX + drawOffsetX + dx;
                int drawY = posY + drawOffsetY + dy;
                drawSprite(g, 5, drawX, drawY + 17, dir, 0);
                drawSprite(g, 12, drawX, drawY, dir, 4);
                return;
              }
              case 5: {
                drawOffsetX = dir == 1 ? -5 : -4;
                drawOffsetY = 4;
                pivotX = width + 9;
                pivotY = height - 4;
                int drawX = posX + drawOffsetX + dx;
                int drawY = posY + drawOffsetY + dy;
                drawSprite(g, 6, drawX, drawY + 17, dir, 0);
                drawSprite(g, 12, drawX, drawY, dir, 8);
                return;
              }
              default:
                return;
            }
          default:
            return;
        }
      case 2:
        switch (state) {
          case 0:
          case 1:
            switch (frame) {
              case 0:
              case 1:
              case 2:
              case 3:
                // Even frames put the two small pieces from image 0 at one pair of positions and
                // odd frames at another, alternating each step.
                if (frame % 2 == 0) {
                  ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx - 7, posY + dy + 56, 0, 0, 10, 8, 20);
                  ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx + 10, posY + dy + 58, 10, 0, 16, 8, 20);
                } else {
                  ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx + 14, posY + dy + 57, 0, 0, 10, 8, 20);
                  ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx - 10, posY + dy + 55, 10, 0, 16, 8, 20);
                }
                // Frames 0 to 3 use the 51-wide body cell at x 0, and frames 4 to 7 the 54-wide
                // cell at x 51.
                ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(1), posX + dx - 1, posY + dy, 0, 0, 51, 65, 20);
                return;
              case 4:
              case 5:
              case 6:
              case 7:
                if (frame % 2 == 0) {
                  ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx + 13, posY + dy + 56, 0, 0, 10, 8, 20);
                  ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx - 11, posY + dy + 58, 10, 0, 16, 8, 20);
                } else {
                  ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx - 8, posY + dy + 55, 0, 0, 10, 8, 20);
                  ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx + 6, posY + dy + 56, 10, 0, 16, 8, 20);
                }
                ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(1), posX + dx - 1, posY + dy, 51, 0, 54, 65, 20);
                return;
              default:
                return;
            }
          case 2:
            // Modes 2, 3 and 6 or 8 each use one fixed body cell, at x 141, 105 and 192.
            ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx + 8, posY + dy + 55, 0, 0, 10, 8, 20);
            ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx + 22, posY + dy + 56, 10, 0, 16, 8, 20);
            ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(1), posX + dx + 14, posY + dy, 141, 0, 51, 65, 20);
            return;
          case 3:
            ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx + 6, posY + dy + 57, 0, 0, 10, 8, 20);
            ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(1), posX + dx + 9, posY + dy, 105, 0, 36, 65, 20);
            return;
          case 6:
          case 8:
            ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(0), posX + dx - 12, posY + dy + 56, 10, 0, 16, 8, 20);
            ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(1), posX + dx - 21, posY + dy, 192, 0, 59, 65, 20);
            return;
          default:
            return;
        }
      case 3:
        switch (dir) {
          case 0:
          case 1:
            // Horizontal movement uses 21x32 cells on row 62 at x 21 * frame, with transform 2 for
            // dir 1.
            ImageUtil.drawTransformed(Resources.miniGameSheet.getImage(1), posX + dx + 2, posY + dy - 1, 21 * frame, 62, 21, 32, 20, dir == 0 ? 0 : 2);
            return;
          case 2:
          case 3:
            // Vertical movement uses full 26x31 cells at x width * frame, on row 0 for dir 3 and
            // on row 31 for dir 2.
            ImageUtil.drawRegion(g, Resources.miniGameSheet.getImage(1), posX + dx, posY + dy, width * frame, dir == 3 ? 0 : height, width, height, 20);
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  private void drawSprite(Graphics g, int index, int x, int y, byte dir, int offset) {
    Image image = null;
    int[][] frames = null;
    // Only families 0 and 1 have a table here, and only their draw paths call this method.
    switch (type) {
      case 0:
        image = Resources.playerSheet.getImage(0);
        frames = heroFrames;
        break;
      case 1:
        image = Resources.playerSheet.getImage(3);
        frames = enemyFrames;
        break;
      default:
        break;
    }
    int transform = 0;
    // The piece width comes from the table's third column and is needed for the mirrored offset.
    int frameWidth = frames[index][2];
    // mirror the offset inside the current frame width when facing left
    if (dir == 1) {
      // For dir 1 the offset is mirrored within pivotX. For example, pivotX 27, piece 6 (width 25)
      // and offset 1 give 27 - 25 - 1 = 1, and piece 12 (width 22) with offset 4 also gives 1.
      offset = pivotX - frameWidth - offset;
      transform = 2;
    }
    // The source rectangle is taken from the table row.
    ImageUtil.drawTransformed(image, x + offset, y, frames[index][0], frames[index][1], frameWidth, frames[index][3], 20, transform);
  }

  public final void reset() {
    // Puts the sprite back into its starting mode, form, kind and speed without moving it.
    active = true;
    floating = false;
    triggered = false;
    // If the sprite is already in mode 0, setState returns at once and frame and timer keep their
    // values.
    setState((byte)0);
    // This also restores the 27x39 size that form 4 shrinks.
    setForm((byte)0);
    kind = 0;
    velX = 0;
    velY = 0;
  }

  public final void setForm(byte newForm) {
    form = newForm;
    // Every form change restarts the timer that update uses to end timed forms.
    formTimer = 0;
    // Form 4 is the small 14x20 form and form 0 restores the 27x39 size from the constructor.
    // Every other form keeps whatever size is current.
    if (newForm == 4) {
      width = 14;
      height = 20;
      return;
    }
    if (newForm == 0) {
      width = 27;
      height = 39;
    }
  }

  /**
   * Changes the mode and restarts frame and timer, which every mode in update counts from 0.
   */
  public final void setState(byte newMode) {
    // Asking for the current mode again does nothing, so an ongoing animation is not restarted.
    if (state == newMode) return;
    // Entering mode 8 ends form 2 by writing the field directly. Unlike setForm, this leaves
    // formTimer and the size as they were.
    if (newMode == 8 && form == 2) form = 0;
    state = newMode;
    frame = 0;
    timer = 0;
  }

}
