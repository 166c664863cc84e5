/*
 * Advances one sprite per call by its velocity over a grid of 24-pixel tiles, testing most paths
 * one pixel at a time so a moving sprite stops at the first solid column or row it reaches. The
 * sprite's class first selects one of the mode flags, and gravity is added; then a horizontal
 * sweep runs, followed by a vertical sweep. Each sweep probes the tile mask of the active map and
 * the static enemies array, and a downward sweep also probes the bullets array. The vertical
 * probes use the body left edge computed before the horizontal move, not the updated posX. Sprites
 * in states 8 and 16 skip all collision and drift until they drop below the level, where a player
 * sprite triggers respawn or end-of-run handling.
 */
package st;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import app.game.TileMap;
import game.engine.core.Tools;

public final class GameCanvas extends Canvas implements Runnable {

    public int[] scores;
    public boolean[] keyStates;
    public boolean[] cellLocked;
    private static boolean paused, fullscreen, debugMode2;
    public boolean bonusMode;
    private boolean scrolling;
    private Image backgroundImage, backgroundImage2;
    private int frameCounter2;
    private boolean gameOver;
    /**
     * Static, so moveSprite reads its kind (3 picks the hit box as the body, 0 loses a count when
     * falling out) and writes its weapon on pickups, whichever sprite is currently being moved.
     */
    private static CharacterSprite player;
    private static boolean chasing;
    private static byte bossDirection;
    private int originY;
    private int cameraMode;
    private boolean escapeUsed;
    /**
     * Added to the bottom limit when testing landings, so a sprite rests at bottomLimit - bodyH +
     * baseY rather than exactly at the limit.
     */
    private int baseY;
    private int screenWidth;
    /**
     * Added with ceilingY and bodyH in the state-8 bottom limit, a branch that the surrounding
     * test keeps from being reached.
     */
    private int floorY;
    private int viewLeft;
    private int viewRight;
    private static int cameraX, cameraY, animTimer;
    private int cameraOffsetX;
    private int playerY;
    /**
     * Used by moveSprite as the right edge of the level: a sprite may run 50 px past it and is
     * then snapped back so its body ends on it.
     */
    private int floorY2;
    /**
     * Serves as the bottom limit, and its negation as the top limit, in moveSprite; a falling
     * sprite deactivates once posY passes ceilingY + bodyH.
     */
    private int ceilingY;
    public static int stageId;
    public int lives2;
    public int comboCount3;
    public static int level;
    /**
     * Scanned by every sweep for blocking enemies, pickups and platforms; a null array skips those
     * scans, and null or inactive entries are passed over.
     */
    private static Sprite3[] enemies;
    /**
     * Only consulted when the player falls, to detect a stomp on an entry from above.
     */
    private Sprite3[] bullets;
    public static Vector effects;
    public int phase2;
    private TileMap tileMap, altTileMap;
    /**
     * While true, collision uses altTileMap instead of tileMap and the player ignores enemies in
     * all sweeps.
     */
    private boolean dialogOpen;
    public boolean redrawNeeded;
    /**
     * Three flags that every player landing clears, but only while the sprite's lockCount is zero.
     */
    public boolean[] doorOpen;
    /**
     * These sprite-class flags are rewritten at the start of each moveSprite call and read
     * throughout it; they mean nothing between calls.
     */
    private boolean isPlayerMode;
    private boolean isWalkerMode;
    private boolean isSpringMode;
    /**
     * Despite their names, moveSprite sets downPressed for a Ball, firePressed for an Enemy,
     * isSpikeMode for a PlayerSprite and debugMode for a CharacterSprite2.
     */
    private boolean downPressed, firePressed, isSpikeMode, debugMode;
    /**
     * Set true by a stomp on a bullet; nothing in moveSprite clears it.
     */
    private boolean bossAlive;
    /**
     * Receives the centre of the last bullet stomped, as bullet.posX + width / 2 and posY + height
     * / 2.
     */
    private int effectX, effectY;
    public static int frameRate;
    /**
     * Set when the debugMode sprite collects a kind-6 pickup; moveSprite never resets it.
     */
    private boolean collisionFlag;

    /*
     * Moves one sprite by its velocity, one pixel at a time, and stops it at
     * the level bounds, solid tiles, enemies and bullets.
     */
    private void moveSprite(Sprite3 sprite0) {
        Sprite3 sprite = sprite0;

        // The flags are fields, so they are cleared first to keep the previous sprite's mode from
        // leaking in. The chain is else-if, so at most one flag is set. A sprite of no listed
        // class gets none and follows the unflagged paths, which still include the upward ceiling
        // check.
        isPlayerMode = false;
        isWalkerMode = false;
        isSpringMode = false;
        downPressed = false;
        firePressed = false;
        isSpikeMode = false;
        debugMode = false;
        if (sprite instanceof CharacterSprite) {
            isPlayerMode = true;
        } else if (sprite instanceof Actor) {
            isWalkerMode = true;
        } else if (sprite instanceof Sprite2) {
            isSpringMode = true;
        } else if (sprite instanceof Ball) {
            downPressed = true;
        } else if (sprite instanceof Enemy) {
            firePressed = true;
        } else if (sprite instanceof PlayerSprite) {
            isSpikeMode = true;
        } else if (sprite instanceof CharacterSprite2) {
            debugMode = true;
        }

        int stepX = sprite.velX;

        // gravity
        if (!sprite.floating && sprite.state != 4 || sprite.state == 8 || sprite.state == 16) {
            // Precedence reads as (!floating && state != 4) || state == 8 || state == 16. A
            // floating sprite in state 8 or 16 still falls, and a non-floating one in state 4 does
            // not. Each call adds 2 to velY, so a sprite starting at rest reaches velY 6 after
            // three calls.
            sprite.velY += 2;
        }
        // Runs after gravity, so an airborne player in state 5 hangs in place with no vertical
        // step this frame.
        if (isPlayerMode && sprite.state == 5 && !sprite.onGround) {
            sprite.velY = 0;
        }

        // Read after gravity and the state-5 override, so this frame's fall already includes the
        // +2. For example, velY 0 before the call gives stepY 2.
        int stepY = sprite.velY;

        int startX = sprite.posX;
        int bodyTop = sprite.posY;
        int width = sprite.width;
        int bodyH = sprite.height;
        // the collision box is inset by 4 px on each side of the sprite frame
        int bodyLeft = startX + 4;
        int bodyW = width - 8;
        // Stage-4 character sprites use their full frame width. The next test checks the static
        // player's kind, not this sprite's, and copies the whole hit box, including top and
        // height, into the body.
        if (isPlayerMode) {
            if (((CharacterSprite) sprite).stage == 4) {
                bodyLeft = startX;
                bodyW = width;
            } else if (player.kind == 3) {
                bodyLeft = sprite.hitX;
                bodyW = sprite.hitW;
                bodyTop = sprite.hitY;
                bodyH = sprite.hitH;
            }
        } else if (isSpringMode) {
            bodyLeft = startX;
            bodyW = width;
        }

        // Worked example: posX 100, width 32, velX 5 gives bodyLeft 104, bodyW 24, fromRight 128
        // and toRight 133. The right-hand probe columns therefore run from 128 to 133.
        int fromX = bodyLeft;
        int toX = bodyLeft + stepX;
        int toY = bodyTop + stepY;
        int fromRight = fromX + bodyW;
        int toRight = toX + bodyW;
        // Default bounds: right at floorY2, left at 0, bottom at ceilingY and top at -ceilingY.
        int rightLimit = floorY2;
        int leftLimit = 0;
        int bottomLimit = ceilingY;
        int topLimit = -ceilingY;

        // States 8 and 16 bypass every collision test below and fall through to the free-drift
        // code at the end of the method.
        if (sprite.state != 8 && sprite.state != 16) {
            // For a kind-7 walker the landing line bottomLimit - bodyH + baseY works out to homeY.
            // With homeY 200, it stops with posY 200 whatever its height.
            if (isWalkerMode && sprite.kind == 7) {
                bottomLimit = ((Actor) sprite).homeY + bodyH - baseY;
            }
            if (sprite.state == 8) {
                bottomLimit = ceilingY + floorY + bodyH;
                leftLimit = -50;
                rightLimit = floorY2 + 50;
            }

            TileMap tileMap0;
            // The alternate map is swapped in while dialogOpen is true; both sweeps read the same
            // map for the whole call.
            if (dialogOpen) {
                tileMap0 = altTileMap;
            } else {
                tileMap0 = tileMap;
            }
            boolean blockedX = false;
            boolean blockedY = false;

            if (stepX > 0) {
                // Walking state 1 is set before the sweep, so a grounded sprite blocked at its
                // very first column still enters state 1 this frame.
                if (sprite.onGround && sprite.state != 8 && sprite.state != 5 && sprite.state != 6
                        && sprite.state != 3 && sprite.state != 17 && sprite.state != 20) {
                    sprite.setState((byte) 1);
                }
                // Because stepX is positive, toRight always exceeds fromRight and the bound is
                // toRight. Every sprite then tests each column in turn, for example 128 through
                // 133, six iterations.
                for (int x = fromRight; x <= (toRight < fromRight ? fromRight : toRight); x++) {
                    // The sprite may run 50 px past rightLimit before this fires, then is snapped
                    // so its body right edge sits on rightLimit. For example, rightLimit 480,
                    // bodyW 24 and a 4-px inset give posX 452, whose body spans 456 to 480.
                    if (x >= rightLimit + 50) {
                        sprite.posX = rightLimit - bodyW - (bodyLeft - startX);
                        // At the right bound a walker with pending jumps turns to facing 1, a Ball
                        // enters state 12, and a spring other than kind 47 drops to state 0 and
                        // unlocks. An Enemy stops in state 0; other sprites just stay clamped.
                        if (isWalkerMode && sprite.pendingJumps > 0) {
                            sprite.facing = 1;
                            break;
                        }
                        if (downPressed) {
                            sprite.setState((byte) 12);
                            break;
                        }
                        if (isSpringMode) {
                            if (sprite.kind != 47) {
                                sprite.state = 0;
                                sprite.locked = false;
                            }
                            break;
                        }
                        if (firePressed) {
                            sprite.setState((byte) 0);
                        }
                        break;
                    }
                    // Only the player, walkers, Balls and the debugMode sprite test tiles and
                    // enemies when moving right; the other classes only feel the level bound.
                    if (sprite.state != 8 && (downPressed || isPlayerMode || isWalkerMode || debugMode)) {
                        final int cellX = x / 24;
                        final int rowTop = bodyTop / 24;
                        final int rowBottom = (bodyTop + bodyH) / 24;
                        for (int row = rowTop; row <= rowBottom; row++) {
                            // extraH is the row stride and extraSize the mask length, taken modulo
                            // and made positive so the index stays inside the mask. For example,
                            // cellX 5, row 2 and extraH 40 give cell 85.
                            final int cell = cellX + row * tileMap0.extraH;
                            final int tile = tileMap0.extraMask[Math.abs(cell % tileMap0.extraSize)];
                            // Only these tile values block movement to the right; every other
                            // value lets the column pass for that row.
                            if (!(tile == 3 || tile == 6 || tile == 11 || tile == 17 || tile == 21 || tile == 22
                                    || tile == 24 || tile == 25 || tile == 28 || tile == 30 || tile == 31 || tile == 40
                                    || tile == 35 || tile == 42 || tile == 44 || tile == 45 || tile == 46)) {
                                continue;
                            }
                            // Each tile's solid part is the rectangle (cellX*24 + insetX, row*24 +
                            // insetY, 24 - insetX, 24 - insetH). Tile 17 is the lower-right block
                            // 12 wide and 9 high starting 15 px down. Tile 11 is full width but
                            // only its top 22 rows.
                            final int insetX = tile == 3 || tile == 6 || tile == 46 ? 6
                                    : tile == 17 || tile == 21 ? 12
                                    : tile == 30 || tile == 31 ? 20
                                    : tile == 40 || tile == 35 || tile == 42 ? 7 : 0;
                            final int insetY = tile == 6 || tile == 17 ? 15
                                    : tile == 24 ? 7
                                    : tile == 28 || tile == 31 || tile == 44 ? 9
                                    : tile == 35 ? 8
                                    : tile == 42 || tile == 45 ? 1 : 0;
                            final int insetH = tile == 6 || tile == 17 ? 15
                                    : tile == 24 ? 7
                                    : tile == 28 || tile == 31 || tile == 44 ? 9
                                    : tile == 35 ? 8
                                    : tile == 11 ? 2
                                    : tile == 45 ? 3 : 0;
                            // The probe is the 1-px column at x - 1, the body's rightmost pixel at
                            // this trial position, spanning the body's full height.
                            if (rectsOverlap(x - 1, bodyTop, 1, bodyH, cellX * 24 + insetX, row * 24 + insetY,
                                    24 - insetX, 24 - insetH)) {
                                blockedX = true;
                                break;
                            }
                        }
                        // Enemy checks run only for the player outside a dialog, or for the
                        // debugMode sprite, and only after no tile has blocked this column.
                        if (!blockedX && (isPlayerMode && !dialogOpen || debugMode) && enemies != null) {
                            int length = enemies.length;
                            for (int n = 0; n < length; n++) {
                                if (enemies[n] != null && enemies[n].active) {
                                    Sprite3 other = enemies[n];
                                    if (!isSpringMode || sprite != other) {
                                        // Pickups are collected only by the debugMode sprite,
                                        // whose whole body rectangle, ending at x, is tested. Each
                                        // collected pickup goes to state 8; lives2 is capped at
                                        // level, and comboCount3 is capped at 9.
                                        if (debugMode && rectsOverlap(x - bodyW, bodyTop, bodyW, bodyH,
                                                other.hitX, other.hitY, other.hitW, other.hitH)) {
                                            switch (other.kind) {
                                                case 4:
                                                    if (lives2 < level) {
                                                        lives2++;
                                                    }
                                                    other.setState((byte) 8);
                                                    break;
                                                case 6:
                                                    if (comboCount3 < 9) {
                                                        comboCount3++;
                                                    }
                                                    other.setState((byte) 8);
                                                    collisionFlag = true;
                                                    break;
                                                case 8:
                                                    // A kind-8 pickup is cast to Sprite2, so it must be
                                                    // one. Its weaponIndex 0 gives weapon 1 and the
                                                    // first name in the message, while any other index
                                                    // gives the second name.
                                                    player.weapon = (byte) (((Sprite2) other).weaponIndex + 1);
                                                    other.setState((byte) 8);
                                                    showMessage(player.weapon == 1 ? Resources.weaponNames[0] : Resources.weaponNames[1]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // Only kinds 3, 1, 2, 18 and 15 block, and only inside a
                                        // window half a screen wider than the view on each side.
                                        // For example, cameraX -200 and screenWidth 240 accept
                                        // enemies overlapping 80 to 560.
                                        if ((other.kind == 3 || other.kind == 1 || other.kind == 2 || other.kind == 18
                                                || other.kind == 15)
                                                && -cameraX - screenWidth / 2 < other.posX + other.width
                                                && other.posX < -cameraX + screenWidth * 3 / 2
                                                && (debugMode
                                                ? rectsOverlap(x - bodyW, bodyTop, bodyW, bodyH, other.hitX, other.hitY,
                                                other.hitW, other.hitH)
                                                : rectsOverlap(x, bodyTop, 1, bodyH - 1, other.hitX, other.hitY, 2,
                                                other.hitH))) {
                                            if (!debugMode || other.kind == 15) {
                                                // A player of kind 2 that touches such an enemy goes
                                                // to state 8 and the method returns at once. This
                                                // skips the vertical sweep and the closing velX
                                                // reset.
                                                if (isPlayerMode && sprite.kind == 2) {
                                                    sprite.setState((byte) 8);
                                                    return;
                                                }
                                                blockedX = true;
                                                break;
                                            }
                                            // The debugMode sprite is not blocked by kinds 3, 1, 2
                                            // and 18: it puts them in state 6 and keeps moving.
                                            other.setState((byte) 6);
                                        }
                                    }
                                }
                            }
                        }
                        // The blocked column is never written to posX, so the sprite keeps the
                        // last free position. If the first column blocks, the sprite keeps its
                        // starting posX.
                        if (blockedX) {
                            if (downPressed) {
                                sprite.velX = 0;
                                sprite.setState((byte) 12);
                                break;
                            }
                            if (isSpringMode) {
                                sprite.state = 0;
                                sprite.locked = false;
                                break;
                            }
                            if (isWalkerMode) {
                                sprite.facing = 1;
                            }
                            break;
                        }
                    }
                    // A sprite in state 3 runs the sweep and its pickups and reactions but never
                    // moves horizontally.
                    if (sprite.state != 3) {
                        sprite.posX = x - bodyW - (bodyLeft - startX);
                    }
                }
            } else if (stepX < 0) {
                // Same walking-state rule as the rightward branch, applied before the leftward
                // sweep.
                if (sprite.onGround && sprite.state != 8 && sprite.state != 5 && sprite.state != 6
                        && sprite.state != 3 && sprite.state != 17 && sprite.state != 20) {
                    sprite.setState((byte) 1);
                }
                // The player steps 1 px at a time, while every other sprite steps by the whole
                // distance, testing only the start and end columns. For fromX 100 and toX 94, the
                // player tests 100 down to 94 (seven columns) and the others test 100 and 94.
                for (int x = fromX; x >= toX; x -= isPlayerMode ? 1 : fromX - toX) {
                    // The clamp puts the frame's posX, not the inset body, on leftLimit. The loop
                    // does not break here, so later iterations at or below the limit repeat the
                    // same clamp.
                    if (x <= leftLimit) {
                        sprite.posX = leftLimit;
                        // A walker with leftTurns remaining turns to facing 0. Ball, spring and
                        // Enemy react as they do at the right bound.
                        if (isWalkerMode && sprite.leftTurns > 0) {
                            sprite.facing = 0;
                        } else if (downPressed) {
                            sprite.setState((byte) 12);
                        } else if (isSpringMode) {
                            if (sprite.kind != 47) {
                                sprite.state = 0;
                                sprite.locked = false;
                            }
                        } else if (firePressed) {
                            sprite.setState((byte) 0);
                        }
                    } else {
                        // Moving left, a Ball of kind 2 skips tile and enemy tests.
                        if (sprite.state != 8 && (downPressed && sprite.kind != 2 || isPlayerMode || isWalkerMode || debugMode)) {
                            final int cellX = x / 24;
                            final int rowTop = bodyTop / 24;
                            final int rowBottom = (bodyTop + bodyH) / 24;
                            for (int row = rowTop; row <= rowBottom; row++) {
                                final int cell = cellX + row * tileMap0.extraH;
                                final int tile = tileMap0.extraMask[Math.abs(cell % tileMap0.extraSize)];
                                // This set, which differs from the rightward one, lists the tile
                                // values that block leftward movement.
                                if (!(tile == 4 || tile == 7 || tile == 12 || tile == 18 || tile == 19 || tile == 20
                                        || tile == 22 || tile == 24 || tile == 27 || tile == 33 || tile == 32 || tile == 39
                                        || tile == 36 || tile == 43 || tile == 44 || tile == 45)) {
                                    continue;
                                }
                                // Here the solid part is anchored at the cell's left edge:
                                // (cellX*24, row*24 + insetY, 24 - insetW, 24 - insetH). For
                                // example, tile 33 is the left 18 px at full height, and tile 39
                                // the left 16 px.
                                final int insetY = tile == 7 || tile == 18 || tile == 19 ? 15
                                        : tile == 24 ? 7
                                        : tile == 27 || tile == 32 || tile == 44 ? 9
                                        : tile == 36 ? 8
                                        : tile == 43 || tile == 45 ? 1 : 0;
                                final int insetW = tile == 33 || tile == 32 ? 6
                                        : tile == 39 || tile == 36 || tile == 43 ? 8 : 0;
                                final int insetH = tile == 7 || tile == 18 || tile == 19 ? 15
                                        : tile == 24 ? 7
                                        : tile == 27 || tile == 32 || tile == 44 ? 9
                                        : tile == 36 ? 8
                                        : tile == 12 ? 2
                                        : tile == 45 ? 3 : 0;
                                // The probe is the body's leftmost column at x itself.
                                if (rectsOverlap(x, bodyTop, 1, bodyH, cellX * 24, row * 24 + insetY, 24 - insetW,
                                        24 - insetH)) {
                                    blockedX = true;
                                    break;
                                }
                            }
                            // Leftward enemy blocking applies only to the player, tests the 2-px
                            // strip just right of the enemy's hit box, and has no pickups and no
                            // kind-2 death.
                            if (!blockedX && isPlayerMode && !dialogOpen && enemies != null) {
                                int length = enemies.length;
                                for (int n = 0; n < length; n++) {
                                    Sprite3 other;
                                    if (enemies[n] != null && (other = enemies[n]).active && (!isSpringMode || sprite != other)
                                            && (other.kind == 3 || other.kind == 1 || other.kind == 2 || other.kind == 18
                                            || other.kind == 15)
                                            && -cameraX - screenWidth / 2 < other.posX + other.width
                                            && other.posX < -cameraX + screenWidth * 3 / 2
                                            && rectsOverlap(x, bodyTop, 1, bodyH - 1, other.hitX + other.hitW, other.hitY, 2,
                                            other.hitH)) {
                                        blockedX = true;
                                        break;
                                    }
                                }
                            }
                            // The reactions mirror the rightward ones, with walkers turning to
                            // facing 0 instead of 1.
                            if (blockedX) {
                                if (downPressed) {
                                    sprite.setState((byte) 12);
                                    break;
                                }
                                if (isSpringMode) {
                                    sprite.state = 0;
                                    sprite.locked = false;
                                    break;
                                }
                                if (isWalkerMode) {
                                    sprite.facing = 0;
                                }
                                break;
                            }
                        }
                        if (sprite.state != 3) {
                            // x tracks the body's left edge, so removing the inset recovers the
                            // frame position. For example, x 99 with a 4-px inset gives posX 95.
                            sprite.posX = x - (bodyLeft - startX);
                        }
                    }
                }
            } else if (stepX == 0) {
                // With no horizontal step the sprite is still clamped to both bounds, using the
                // same right-edge formula as the rightward sweep.
                if (sprite.posX < leftLimit) {
                    sprite.posX = leftLimit;
                }
                if (sprite.posX > rightLimit - bodyW - (bodyLeft - startX)) {
                    sprite.posX = rightLimit - bodyW - (bodyLeft - startX);
                }
                // A grounded sprite with no horizontal step drops to state 0, unless it is in one
                // of the listed states.
                if (sprite.onGround && sprite.state != 5 && sprite.state != 8 && sprite.state != 6
                        && sprite.state != 3 && sprite.state != 17 && sprite.state != 20) {
                    sprite.state = 0;
                }
            }

            if (stepY < 0) {
                // moving up: stop at the top bound, ceilings and enemies above
                int y = bodyTop;
                // y is the trial body top, walked up one pixel per iteration. Columns come from
                // bodyLeft as it was at the start of the call, before this frame's horizontal
                // move.
                while (y >= toY) {
                    if (y <= topLimit) {
                        sprite.posY = topLimit;
                        if (downPressed) {
                            sprite.setState((byte) 12);
                        } else if (!firePressed && isPlayerMode && sprite.kind != 5 && sprite.kind != 4) {
                            // At the top bound, a player of any kind but 4 or 5 has its velY
                            // negated, for example -8 becomes 8, so it starts falling the next
                            // frame.
                            sprite.velY = -sprite.velY;
                        }
                        if (!downPressed && sprite.state != 8 && sprite.state != 4) {
                            sprite.state = 2;
                        }
                        break;
                    }
                    final int cellLeft = bodyLeft / 24;
                    final int cellRight = (bodyLeft + bodyW) / 24;
                    final int row = y / 24;
                    // A stuck player passes through ceilings, and a Ball only tests them when it
                    // is kind 1.
                    if ((!isPlayerMode || !sprite.stuck) && (!downPressed || sprite.kind == 1)) {
                        for (int col = cellLeft; col <= cellRight; col++) {
                            final int cell = col + row * tileMap0.extraH;
                            final int tile = tileMap0.extraMask[Math.abs(cell % tileMap0.extraSize)];
                            // A ceiling tile blocks through a 2-px strip at rows 20 and 21 of the
                            // cell; tile 46's strip starts 6 px in from the left. Hitting it
                            // zeroes velY.
                            if ((tile == 10 || tile == 11 || tile == 12 || tile == 45 || tile == 46)
                                    && rectsOverlap(bodyLeft, y, bodyW, 1, col * 24 + (tile == 46 ? 6 : 0),
                                    row * 24 + 24 - 4, 24 - (tile == 46 ? 6 : 0), 2)) {
                                sprite.velY = 0;
                                blockedY = true;
                                break;
                            }
                        }
                    }
                    // Only the player, when not stuck and not in a dialog, bumps enemies of kinds
                    // 2, 1 and 3 from below. It hits the row just under the enemy's hit box, then
                    // the player's velY is negated and the enemy is put in state 6.
                    if (isPlayerMode && !sprite.stuck && !dialogOpen && enemies != null) {
                        int length = enemies.length;
                        for (int n = 0; n < length; n++) {
                            Sprite3 other;
                            if (enemies[n] != null && (other = enemies[n]).active
                                    && (other.kind == 2 || other.kind == 1 || other.kind == 3)
                                    && -cameraX - screenWidth / 2 < other.posX + other.width
                                    && other.posX < -cameraX + screenWidth * 3 / 2
                                    && rectsOverlap(bodyLeft, y, bodyW, 1, other.hitX, other.hitY + other.hitH, other.hitW, 1)) {
                                sprite.velY = -sprite.velY;
                                other.setState((byte) 6);
                                blockedY = true;
                                break;
                            }
                        }
                    }
                    if (!blockedY) {
                        if (sprite.state != 5 && sprite.state != 6) {
                            if (isPlayerMode && ((CharacterSprite) sprite).kind == 3) {
                                // For a kind-3 character, posY is placed so that y sits 22 px
                                // above the frame bottom.
                                sprite.posY = y - (sprite.height - 22);
                            } else {
                                sprite.posY = y;
                            }
                            // In states 5 and 6 the position is not written, yet y keeps
                            // decreasing, so probing climbs while the sprite stays where it was.
                            if (sprite.state != 8 && !sprite.floating) {
                                sprite.state = 2;
                            }
                        }
                        y--;
                        continue;
                    }
                    if (downPressed) {
                        sprite.setState((byte) 12);
                    }
                    break;
                }
                // Any upward step leaves the sprite airborne, even one blocked at its first row.
                sprite.onGround = false;
            } else if (stepY > 0 || isPlayerMode && sprite.floating && stepY == 0
                    && ((CharacterSprite) sprite).kind == 0) {
                // moving down: land on the bottom bound, floors, slopes, enemies and bullets
                if (isPlayerMode) {
                    // This branch also runs for a floating kind-0 player with no vertical step, so
                    // it can still find ground or a platform. Any such downward pass frees a stuck
                    // player.
                    sprite.stuck = false;
                }
                // y is the trial body top, walked down one pixel per iteration up to the target
                // top.
                for (int y = bodyTop; y <= toY; y++) {
                    // Worked example: ceilingY 300, bodyH 30 and baseY 10 give a landing line at y
                    // 280, where posY is set to 280.
                    if (y >= bottomLimit - bodyH + baseY) {
                        sprite.velY = 0;
                        sprite.posY = bottomLimit - bodyH + baseY;
                        sprite.onGround = true;
                        // A player landing clears ducking and escapeUsed, and clears doorOpen only
                        // when lockCount is zero; every landing path below repeats this.
                        if (isPlayerMode) {
                            ((CharacterSprite) sprite).ducking = false;
                            escapeUsed = false;
                            if (sprite.lockCount == 0) {
                                this.doorOpen[0] = false;
                                this.doorOpen[1] = false;
                                this.doorOpen[2] = false;
                            }
                            break;
                        }
                        if (isWalkerMode) {
                            // A walker with downTurns remaining turns to facing 2 on landing.
                            if (sprite.downTurns > 0) {
                                sprite.facing = 2;
                            }
                            break;
                        }
                        if (downPressed) {
                            sprite.setState((byte) 12);
                            break;
                        }
                        // A kind-47 spring bounces with velY -6 + bounceStep, and bounceStep grows
                        // by 2 up to 6. Successive landings therefore give -6, -4, -2 and then 0.
                        // Only the first landing picks a random facing and sets state 1.
                        if (isSpringMode && sprite.kind == 47) {
                            sprite.velY = -6 + sprite.bounceStep;
                            if (sprite.bounceStep == 0) {
                                sprite.facing = Tools.randomInt(0, 1) == 0 ? (byte) 1 : (byte) 0;
                                sprite.state = 1;
                            }
                            if (sprite.bounceStep < 6) {
                                sprite.bounceStep += 2;
                            }
                        }
                        break;
                    }
                    // These sprites test floor tiles; the others fall straight through to the
                    // bottom limit. Walkers of kind 7 and floating walkers are excluded.
                    if (downPressed && (sprite.kind == 3 || sprite.kind == 5) || isSpikeMode || debugMode || firePressed
                            || isPlayerMode || isWalkerMode && !sprite.floating && sprite.kind != 7
                            || isSpringMode && sprite.kind == 47) {
                        final int cellLeft = bodyLeft / 24;
                        final int cellRight = (bodyLeft + bodyW) / 24;
                        // The row is taken from the body's bottom pixel. For example, y 100 and
                        // bodyH 30 give row (129) / 24 = 5.
                        final int row = (y + bodyH - 1) / 24;
                        for (int col = cellLeft; col <= cellRight; col++) {
                            final int cell = col + row * tileMap0.extraH;
                            final int tile = tileMap0.extraMask[Math.abs(cell % tileMap0.extraSize)];
                            // This set lists the flat floor tiles. It includes tile 0, which the
                            // player treats as deadly below.
                            if (tile == 1 || tile == 2 || tile == 5 || tile == 6 || tile == 7 || tile == 9 || tile == 17
                                    || tile == 18 || tile == 19 || tile == 23 || tile == 24 || tile == 26 || tile == 27
                                    || tile == 28 || tile == 0 || tile == 29 || tile == 31 || tile == 32 || tile == 34
                                    || tile == 35 || tile == 36 || tile == 37 || tile == 38 || tile == 41 || tile == 42
                                    || tile == 43 || tile == 44 || tile == 45) {
                                // The surface is a 1-px line at row*24 + insetY, running from
                                // col*24 + insetX for 24 - insetW px. Tile 17 covers the cell's
                                // right 12 px, tile 18 the left 12, and tile 31 only 4 px from
                                // column 20.
                                final int insetX = tile == 17 ? 12
                                        : tile == 6 ? 6
                                        : tile == 31 ? 20
                                        : tile == 35 || tile == 37 || tile == 42 ? 7 : 0;
                                final int insetY = tile == 1 || tile == 6 || tile == 7 || tile == 9 || tile == 17
                                        || tile == 18 || tile == 19 ? 15
                                        : tile == 2 ? 3
                                        : tile == 23 || tile == 24 ? 7
                                        : tile == 26 || tile == 27 || tile == 28 || tile == 29 || tile == 31 || tile == 32
                                        || tile == 44 ? 9
                                        : tile == 41 || tile == 35 || tile == 36 || tile == 37 || tile == 38 ? 8 : 0;
                                final int insetW = tile == 17 || tile == 18 ? 12
                                        : tile == 35 || tile == 37 || tile == 42 ? 7
                                        : tile == 36 || tile == 38 || tile == 43 ? 8
                                        : tile == 6 || tile == 32 ? 6
                                        : tile == 31 ? 20 : 0;
                                if (rectsOverlap(bodyLeft, y + bodyH - 1, bodyW, 1, col * 24 + insetX, row * 24 + insetY,
                                        24 - insetW, 1)) {
                                    // A player landing on tile 0 enters state 8 and returns,
                                    // leaving the rest of the sweep undone.
                                    if (isPlayerMode && tile == 0) {
                                        sprite.setState((byte) 8);
                                        return;
                                    }
                                    sprite.velY = 0;
                                    if (!sprite.floating) {
                                        sprite.onGround = true;
                                        if (sprite.state != 5 && sprite.state != 3 && sprite.state != 17
                                                && sprite.state != 20 && sprite.state != 6) {
                                            // A sprite landing with a horizontal step this frame
                                            // walks (state 1); otherwise it stands (state 0).
                                            sprite.state = stepX == 0 ? (byte) 0 : (byte) 1;
                                        }
                                    }
                                    if (isPlayerMode) {
                                        ((CharacterSprite) sprite).ducking = false;
                                        escapeUsed = false;
                                        if (sprite.lockCount == 0) {
                                            this.doorOpen[0] = false;
                                            this.doorOpen[1] = false;
                                            this.doorOpen[2] = false;
                                        }
                                    }
                                    blockedY = true;
                                    break;
                                }
                            } else if (tile == 14) {
                                // Slopes are probed with the body's centre column cx = bodyLeft +
                                // bodyW/2 - 1. On tile 14 the surface lies at row*24 + 13 + (cx -
                                // col*24), one pixel lower for each pixel right. With col 4, row
                                // 10 and cx 111 it lies at 268, so posY is 268 - bodyH.
                                if (rectsOverlap(bodyLeft + bodyW / 2 - 1, y, 1, bodyH, col * 24, row * 24 + 13, 24, 11)) {
                                    sprite.posY = row * 24 + 13 + bodyLeft + bodyW / 2 - 1 - col * 24 - bodyH;
                                    sprite.velY = 0;
                                    if (!sprite.floating) {
                                        sprite.onGround = true;
                                        if (sprite.state != 5 && sprite.state != 3 && sprite.state != 17 && sprite.state != 6) {
                                            sprite.state = stepX == 0 ? (byte) 0 : (byte) 1;
                                        }
                                    }
                                    if (isPlayerMode) {
                                        ((CharacterSprite) sprite).ducking = false;
                                        escapeUsed = false;
                                        if (sprite.lockCount == 0) {
                                            this.doorOpen[0] = false;
                                            this.doorOpen[1] = false;
                                            this.doorOpen[2] = false;
                                        }
                                    }
                                    blockedY = true;
                                    break;
                                }
                            } else if (tile == 13) {
                                // Tile 13's surface is row*24 + (cx - col*24) - 11, exactly one
                                // row above tile 14's formula. The whole cell is probed, not just
                                // its lower part.
                                if (rectsOverlap(bodyLeft + bodyW / 2 - 1, y, 1, bodyH, col * 24, row * 24, 24, 24)) {
                                    sprite.posY = row * 24 + bodyLeft + bodyW / 2 - 1 - col * 24 - 11 - bodyH;
                                    sprite.velY = 0;
                                    if (!sprite.floating) {
                                        sprite.onGround = true;
                                        if (sprite.state != 5 && sprite.state != 3 && sprite.state != 17 && sprite.state != 6) {
                                            sprite.state = stepX == 0 ? (byte) 0 : (byte) 1;
                                        }
                                    }
                                    if (isPlayerMode) {
                                        ((CharacterSprite) sprite).ducking = false;
                                        escapeUsed = false;
                                        if (sprite.lockCount == 0) {
                                            this.doorOpen[0] = false;
                                            this.doorOpen[1] = false;
                                            this.doorOpen[2] = false;
                                        }
                                    }
                                    blockedY = true;
                                    break;
                                }
                            } else if (tile == 16) {
                                if (rectsOverlap(bodyLeft + bodyW / 2 - 1, y, 1, bodyH, col * 24, row * 24 + 13, 24, 11)) {
                                    // Tile 16's surface is row*24 + 36 - (cx - col*24), one pixel
                                    // higher for each pixel right, and it is probed only in the
                                    // cell's lower 11 rows.
                                    sprite.posY = row * 24 + 24 - (bodyLeft + bodyW / 2 - col * 24 - 13) - bodyH;
                                    sprite.velY = 0;
                                    if (!sprite.floating) {
                                        sprite.onGround = true;
                                        if (sprite.state != 5 && sprite.state != 3 && sprite.state != 17 && sprite.state != 6) {
                                            sprite.state = stepX == 0 ? (byte) 0 : (byte) 1;
                                        }
                                    }
                                    if (isPlayerMode) {
                                        ((CharacterSprite) sprite).ducking = false;
                                        escapeUsed = false;
                                        if (sprite.lockCount == 0) {
                                            this.doorOpen[0] = false;
                                            this.doorOpen[1] = false;
                                            this.doorOpen[2] = false;
                                        }
                                    }
                                    blockedY = true;
                                    break;
                                }
                            } else if (tile == 15
                                    && rectsOverlap(bodyLeft + bodyW / 2 - 1, y, 1, bodyH, col * 24, row * 24, 24, 24)) {
                                sprite.posY = row * 24 + 13 - (bodyLeft + bodyW / 2 - col * 24) - bodyH;
                                sprite.velY = 0;
                                if (!sprite.floating) {
                                    sprite.onGround = true;
                                    if (sprite.state != 5 && sprite.state != 3 && sprite.state != 17 && sprite.state != 6) {
                                        sprite.state = stepX == 0 ? (byte) 0 : (byte) 1;
                                    }
                                }
                                if (isPlayerMode) {
                                    ((CharacterSprite) sprite).ducking = false;
                                    escapeUsed = false;
                                    if (sprite.lockCount == 0) {
                                        this.doorOpen[0] = false;
                                        this.doorOpen[1] = false;
                                        this.doorOpen[2] = false;
                                    }
                                }
                                blockedY = true;
                                break;
                            }
                        }
                        // The row just below the body is tested against the top row of an enemy's
                        // hit box, so the player or a Ball can stand on kinds 2, 1, 3, 15 and 24.
                        if (!blockedY && (isPlayerMode || downPressed) && !dialogOpen && enemies != null) {
                            // standing on top of an enemy or platform
                            int length = enemies.length;
                            for (int n = 0; n < length; n++) {
                                Sprite3 other;
                                if (enemies[n] != null && (other = enemies[n]).active
                                        && (other.kind == 2 || other.kind == 1 || other.kind == 3 || other.kind == 15
                                        || other.kind == 24)
                                        && -cameraX - screenWidth / 2 < other.posX + other.width
                                        && other.posX < -cameraX + screenWidth * 3 / 2
                                        && rectsOverlap(bodyLeft, y + bodyH, bodyW, 1, other.hitX, other.hitY, other.hitW, 1)) {
                                    // A Ball landing on an enemy enters state 12 and is not
                                    // carried.
                                    if (downPressed) {
                                        sprite.setState((byte) 12);
                                    } else {
                                        sprite.velY = 0;
                                        if (!sprite.floating) {
                                            sprite.onGround = true;
                                            if (sprite.state != 5 && sprite.state != 3 && sprite.state != 17
                                                    && sprite.state != 20 && sprite.state != 6) {
                                                sprite.state = stepX == 0 ? (byte) 0 : (byte) 1;
                                            }
                                        }
                                        // The rider moves by the enemy's velocity, so a moving
                                        // platform carries the player along.
                                        sprite.posX += other.velX;
                                        sprite.posY += other.velY;
                                        if (isPlayerMode) {
                                            ((CharacterSprite) sprite).ducking = false;
                                            escapeUsed = false;
                                            if (sprite.lockCount == 0) {
                                                this.doorOpen[0] = false;
                                                this.doorOpen[1] = false;
                                                this.doorOpen[2] = false;
                                            }
                                        }
                                        // A kind-24 enemy starts dying as soon as it is stood on.
                                        if (other.kind == 24) {
                                            other.dying = true;
                                        }
                                    }
                                    blockedY = true;
                                    break;
                                }
                            }
                        }
                        // The bottom row of the player's hit box is tested against the row just
                        // above a bullet, and only bullets within the current screen span and not
                        // in state 8 count.
                        if (isPlayerMode && sprite.state != 4 && !blockedY && bullets != null) {
                            // stomping on a bullet bounces the player up and damages it
                            int length = bullets.length;
                            for (int n = 0; n < length; n++) {
                                if (bullets[n] != null) {
                                    Sprite3 bullet = bullets[n];
                                    if (-cameraX < bullet.posX + bullet.width && bullet.posX < -cameraX + screenWidth
                                            && bullet.active && bullet.state != 8
                                            && rectsOverlap(sprite.hitX, y + sprite.hitH - 1, sprite.hitW, 1,
                                            bullet.hitX, bullet.hitY - 1, bullet.hitW, 1)) {
                                        bossAlive = true;
                                        // A stomp launches the player upward at velY -16 and takes
                                        // one hp from the bullet.
                                        sprite.velY = -16;
                                        bullet.hp--;
                                        if (bullet.hp <= 0) {
                                            bullet.state = 8;
                                            bullet.velY = -5;
                                            // A destroyed bullet is thrown up and sideways in the
                                            // player's facing direction: facing 1 gives +2,
                                            // otherwise -2.
                                            bullet.velX = sprite.facing == 1 ? 2 : -2;
                                        } else {
                                            bullet.hurt = true;
                                        }
                                        effectX = bullet.posX + bullet.width / 2;
                                        effectY = bullet.posY + bullet.height / 2;
                                        blockedY = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Any blocking stops the sweep before posY is rewritten below, so the
                        // sprite keeps either the slope snap or the last free row.
                        if (blockedY) {
                            if (isWalkerMode) {
                                if (sprite.downTurns > 0) {
                                    sprite.facing = 2;
                                }
                                break;
                            }
                            if (downPressed) {
                                sprite.setState((byte) 12);
                                break;
                            }
                            break;
                        }
                    }
                    // Reached only for a free row: the sprite moves down to it, with the same
                    // 22-px rule for a kind-3 character.
                    if (isPlayerMode && ((CharacterSprite) sprite).kind == 3) {
                        sprite.posY = y - (sprite.height - 22);
                    } else {
                        sprite.posY = y;
                    }
                    // A free row means falling (state 2), unless the sprite is in one of the
                    // listed states or is floating.
                    if (sprite.state != 8 && sprite.state != 6 && sprite.state != 4 && sprite.state != 9
                            && sprite.state != 5 && sprite.state != 3 && sprite.state != 17 && sprite.state != 12
                            && !sprite.floating && sprite.state != 20) {
                        sprite.state = 2;
                    }
                    // onGround is cleared for each free row and set again only by a landing, so a
                    // sprite leaving a ledge becomes airborne.
                    sprite.onGround = false;
                }
            }
            // A grounded sprite keeps no horizontal velocity into the next call unless it is in
            // state 6.
            if (sprite.onGround && sprite.state != 6) {
                sprite.velX = 0;
            }
            // Returning here keeps sprites in the collision path out of the free-drift code below.
            return;
        }

        // falling out of the level: no collisions
        sprite.setHitBox(0, 0, 0, 0);
        sprite.setBodyBox(0, 0, 0, 0);
        // A player drifting out of the level keeps only its vertical motion.
        if (isPlayerMode) {
            stepX = 0;
        }
        sprite.posX += stepX;
        sprite.posY += stepY;
        // Drifting stops once posY passes ceilingY + bodyH. For example, ceilingY 300 and bodyH 30
        // deactivate the sprite at posY 331.
        if (sprite.posY > ceilingY + bodyH) {
            // A kind-24 spring stays active even after leaving the level.
            if (!isSpringMode || sprite.kind != 24) {
                sprite.active = false;
            }
            if (isPlayerMode && !gameOver) {
                // lives2 is refilled to level whichever branch follows.
                lives2 = level;
                // Only when the static player is kind 0 does falling out cost a count.
                if (player.kind == 0) {
                    comboCount3--;
                }
                // A count below zero is clamped to zero and starts the scrolling sequence at
                // frameCounter2 12; this is checked before the stage cases.
                if (comboCount3 < 0) {
                    comboCount3 = 0;
                    scrolling = true;
                    frameCounter2 = 12;
                } else if (isBonusStage()) {
                    gameOver = true;
                    scrolling = true;
                    frameCounter2 = 0;
                    Tools.stopEffect();
                } else if (stageId == 101) {
                    // Stage 101 scrolls instead, starting at frameCounter2 19 in bonusMode and 16
                    // otherwise.
                    scrolling = true;
                    frameCounter2 = bonusMode ? 19 : 16;
                    Tools.stopEffect();
                } else {
                    // On other stages the sprite is reset, state 10 is entered, and resources are
                    // released before play resumes.
                    sprite.reset();
                    changeState(10);
                    this.redrawNeeded = false;
                    frameRate = 0;
                    releaseResources();
                }
                // The remaining count is printed to standard output under the label "life".
                final String s = "life = " + comboCount3;
                System.out.println(s);
            }
        }
    }
}
