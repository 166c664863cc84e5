/*
 * Handles the player's side of play on a MIDP Canvas: releasing a key clears that key's flag and
 * stops the matching motion, and each frame's collision pass sends every contact to one
 * dispatcher. collideSprite tests one sprite against the exit, boss and anchor sprites, the boss
 * menus, enemies, pending sprites, effects and bullets, and skips anything outside the camera
 * range. isAbove branches on the other sprite's class and type to apply pickups, damage,
 * knockback, riding, carrying and walk-in sequences. It updates shared counters such as lives2,
 * level, comboCount3 and phase2, and the static chasing lock. beginPause and endPause set and
 * release that lock, and handleKeyRelease ignores input while it is held. resetSpritesFrom empties
 * the pending list and resets bullets and enemies from a given x onward.
 */
package game;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Many fields are static, so player, enemies, the effect and pending lists, the chase lock and the
 * one-time story flags are shared by every instance rather than held per canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public boolean[] keyStates;
    public boolean[] carUnlocked;
    /**
     * isAbove uses this field, like musicEnabled, fullscreen and debugMode2, as a one-time flag:
     * the first pickup of its kind sets it and shows a story message, and later pickups of that
     * kind skip the message.
     */
    private static boolean paused;
    private static boolean musicEnabled;
    private static boolean fullscreen;
    private static boolean debugMode2;
    private int counter;
    private static CharacterSprite player;
    /**
     * While true, handleKeyRelease returns at once. isAbove sets it for the riding, carrying and
     * walk-in sequences, and endPause clears it only when lockState is 1.
     */
    private static boolean chasing;
    /**
     * beginPause sets this to 1 and endPause sets it to -1 when it releases the lock, so endPause
     * does nothing unless a beginPause came first.
     */
    private static byte lockState;
    private int screenWidth;
    /**
     * Holds the negated left edge of the view, so every visibility test compares -cameraX with
     * sprite extents; cameraX = -100 with screenWidth 240 covers x from 100 to 340.
     */
    private static int cameraX;
    public static int stageId;
    /**
     * Player life count. Hits lower it unless the player is in stage 3, it is clamped at 0, which
     * puts the player in state 16, and pickups raise it only up to level.
     */
    public int lives2;
    /**
     * Raised by one for each bonus pickup and for every 100 counted pickups, never past 9.
     */
    public int comboCount3;
    /**
     * Upper bound for lives2; the type 5 Spring raises it by one, up to 5.
     */
    public static int level;
    private static Sprite3[] enemies;
    private Sprite3[] bullets;
    public static Vector effects;
    /**
     * Emptied by resetSpritesFrom; each active, on-screen entry that the tested sprite touches
     * goes to isAbove.
     */
    private static Vector pendingSprites;
    /**
     * Contacts with pending sprites and type 16 Springs set it during collideSprite, but the end
     * of collideSprite overwrites it with whether any effect or bullet was touched.
     */
    private boolean collidedThisFrame;
    private Sprite3 bossSprite;
    private Sprite3 anchorSprite;
    private static Sprite3 exitSprite;
    /**
     * Counts type 0 and 47 pickups outside stages 101 and 103; at 100 it wraps to 0, sets
     * collisionFlag and adds one to comboCount3.
     */
    public int phase2;
    private GameScreen hud;
    private Sprite3[] bossMenus;
    /**
     * Set by a type 19 Spring while the sprite is on the ground; contact with any other Spring
     * clears it.
     */
    private boolean actionLatch;
    private static Sprite3 dialog2;
    private boolean riding;
    private int comboCount2;
    public boolean redrawNeeded;
    /**
     * Key flags cleared on release: index 0 for '1', 1 for up or '2', 2 for '3', 3 for left, 4 for
     * fire, 5 for right and 6 for down, so it needs at least seven entries.
     */
    public boolean[] doorOpen;
    /**
     * Set on every successful hit against an enemy or bullet; this code never clears it.
     */
    private boolean bossAlive;
    /**
     * With effectY, the centre of the last bullet or enemy that was hit, taken as posX + width /
     * 2.
     */
    private int effectX;
    private int effectY;
    private boolean collisionFlag;
    private int bonusCount;

    /**
     * Clears the flag of the released key and stops the player's matching motion. Nothing happens
     * until redrawNeeded is set, doorOpen and player exist and no scripted sequence holds chasing.
     * Only left and right releases reach the speedX reset after the switch; every other key
     * returns inside its case.
     */
    public final void handleKeyRelease(int keyCode) {
        if (!redrawNeeded) {
            return;
        }
        if (doorOpen == null) {
            return;
        }
        if (player == null) {
            return;
        }
        if (chasing) {
            return;
        }
        // Direction keys arrive as negative codes and digit keys as their characters, so each
        // action has two case labels.
        switch (keyCode) {
        case -1: //上( UP )
        case '2': //数字键2
            doorOpen[1] = false;
            // In stage 2, which the type 10 Spring sets together with floating, up and down drive
            // vertical speed, so releasing either zeroes speedY there.
            if (player.stage == 2) {
                player.speedY = 0;
            }
            return;
        case -2: //下( DOWN )
        case '8': //数字键8
            doorOpen[6] = false;
            if (player.stage == 2) {
                player.speedY = 0;
            }
            return;
        case -3: //左( LEFT )
        case '4': //数字键4
            // A left release is ignored in stages 1 and 5 and any stage outside 0, 2, 3 and 4, so
            // speedX keeps its value in those stages.
            if (!((player.stage == 0)
                    || (player.stage == 2)
                    || (player.stage == 3)
                    || (player.stage == 4))) {
                return;
            }
            doorOpen[3] = false;
            break;
        case -4: //右( RIGHT )
        case '6': //数字键6
            if (!((player.stage == 0)
                    || (player.stage == 2)
                    || (player.stage == 3)
                    || (player.stage == 4)
                    || (player.stage == 5))) {
                return;
            }
            doorOpen[5] = false;
            // In stage 5 a right release also clears flipped on dialog2, which must then be a
            // CharacterSprite2, and clears the player's armed flag.
            if (player.stage == 5) {
                ((CharacterSprite2) dialog2).flipped = false;
                player.armed = false;
            }
            break;
        case -5: //开火(FIRE)
        case '5': //数字键5
            // Fire clears its own flag only in stages 0 and 2; for a type 2 player it also clears
            // the up flag in any stage.
            if ((player.stage == 0)
                    || (player.stage == 2)) {
                doorOpen[4] = false;
            }
            if (player.type == 2) {
                doorOpen[1] = false;
            }
            return;
        case '1': //数字键1
            if (!((player.stage == 0)
                    || (player.stage == 3)
                    || (player.stage == 4))) {
                return;
            }
            doorOpen[0] = false;
            // A player in state 4 drops back to state 2 on releasing '1' or '3', the same swap
            // isAbove makes when a type 9 Spring starts riding.
            if (player.state == 4) {
                player.state = 2;
            }
            return;
        case '3': //数字键3
            if (!((player.stage == 0)
                    || (player.stage == 3)
                    || (player.stage == 4))) {
                return;
            }
            doorOpen[2] = false;
            if (player.state == 4) {
                player.state = 2;
            }
            return;
        default:
            return;
        }
        // 只有左右键松开时清除水平速度
        player.speedX = 0;
    }

    /**
     * Tests one sprite against every other group and hands each intersection to isAbove. The
     * sprite is skipped when inactive, not collidable or in state 8, which isAbove gives to
     * collected pickups and beaten actors.
     */
    private void collideSprite(Sprite3 sprite) {
        if (!sprite.active) {
            return;
        }
        if (sprite.state == 8) {
            return;
        }
        if (!sprite.collidable) {
            return;
        }
        // The exit sprite is treated as a Spring and is tested only while its flipped flag is
        // clear.
        if (exitSprite != null && !((Spring) exitSprite).flipped) {
            if (sprite.intersects(exitSprite)) {
                isAbove(sprite, exitSprite);
            }
        }
        // Leaving the boss or anchor sprite's bounds calls endPause, which releases a walk-in lock
        // that a type 17 or 23 Spring set through beginPause.
        if (bossSprite != null) {
            if (sprite.intersects(bossSprite)) {
                isAbove(sprite, bossSprite);
            } else {
                endPause((byte) 1);
            }
        }
        if (anchorSprite != null) {
            if (sprite.intersects(anchorSprite)) {
                isAbove(sprite, anchorSprite);
            } else {
                endPause((byte) 1);
            }
        }
        if (bossMenus != null) {
            for (int i = 0, length = bossMenus.length; i < length; ++i) {
                // Boss menus in state 8 are skipped, as are those outside the camera range; with
                // cameraX = -100 and screenWidth 240, a menu at posX 90 and width 20 ends at 110 >
                // 100 and is tested.
                if (((bossMenus[i] != null) && bossMenus[i].active && bossMenus[i].state != 8) && (((-cameraX < bossMenus[i].posX + bossMenus[i].width) && (bossMenus[i].posX < (-cameraX + screenWidth))))) {
                    if (sprite.intersects(bossMenus[i])) {
                        isAbove(sprite, bossMenus[i]);
                    }
                }
            }
        }
        // 检查敌人
        Sprite3 sprite3 = null;
        if (enemies != null) {
            for (int i = 0, length = enemies.length; i < length; ++i) {
                if (enemies[i] != null && enemies[i].active) {
                    sprite3 = enemies[i];
                    // Enemies pass only the active and on-screen checks here; their state is not
                    // checked, so the contact handling in isAbove sees every active enemy in view.
                    if ((-cameraX < sprite3.posX + sprite3.width) && (sprite3.posX < (-cameraX + screenWidth))) {
                        if (sprite.intersects(sprite3)) {
                            isAbove(sprite, sprite3);
                        }
                    }
                }
            }
        }
        Sprite3 sprite4 = null;
        for (Enumeration pending = pendingSprites.elements(); pending.hasMoreElements();) {
            if ((sprite4 = (Sprite3) pending.nextElement()).active && ((-cameraX < sprite4.posX + sprite4.width))
                    && (sprite4.posX < (-cameraX + screenWidth))) {
                if (sprite.intersects(sprite4)) {
                    // This flag is replaced by sawEffect at the end of the method, so only effect
                    // and bullet contacts decide its final value.
                    collidedThisFrame = true;
                    isAbove(sprite, sprite4);
                }
            }
        }
        boolean sawEffect = false;
        Enumeration effectList = effects.elements();
        while (effectList.hasMoreElements()) {
            Sprite3 effect = (Sprite3) effectList.nextElement();
            if (effect.active && ((-cameraX < effect.posX + effect.width) && (effect.posX < (-cameraX + screenWidth)))) {
                if (sprite.intersects(effect)) {
                    sawEffect = true;
                    isAbove(sprite, effect);
                } else if (stageId == 104 && effect.type == 5
                        && rectsOverlap(((CharacterSprite) sprite).hitX,
                        ((CharacterSprite) sprite).hitY,
                        ((CharacterSprite) sprite).hitW,
                        ((CharacterSprite) sprite).hitH,
                        effect.boxX,
                        effect.boxY,
                        effect.boxW,
                        effect.boxH)) {
                    effect.speedY = -20;
                    effect.floating = true;
                }
            }
        }

        if (bullets != null) {
            Sprite3 sprite5 = null;
            for (int i = 0, length = bullets.length; i < length; ++i) {
                if (bullets[i] != null && bullets[i].active) {
                    sprite5 = bullets[i];
                    if ((-cameraX < sprite5.posX + sprite5.width) && (sprite5.posX < (-cameraX + screenWidth))) {
                        if (sprite.intersects(sprite5)) {
                            sawEffect = true;
                            // isAbove returns true only for processed Actor contacts, so the hit
                            // centre is recorded only then.
                            if (isAbove(sprite, sprite5)) {
                                effectX = sprite5.posX + sprite5.width / 2;
                                effectY = sprite5.posY + sprite5.height / 2;
                            }
                        } else if (!sprite.invincible
                                && sprite.boxW > 0 && sprite.boxH > 0
                                && sprite5.attackW > 0 && sprite5.attackH > 0
                                && sprite.boxX < sprite5.attackX + sprite5.attackW
                                && sprite5.attackX < sprite.boxX + sprite.boxW
                                && sprite.boxY < sprite5.attackY + sprite5.attackH
                                && sprite5.attackY < sprite.boxY + sprite.boxH) {
                            // 被敌人的攻击框击中
                            sawEffect = true;
                            // The hit costs one life unless the player is in stage 3. At 0 lives
                            // the sprite goes straight to state 16; otherwise a grounded sprite
                            // gets speedX of plus or minus 5 and an airborne one loses its
                            // vertical speed.
                            sprite.invincible = true;
                            if (((CharacterSprite) sprite).stage != 3) {
                                lives2--;
                            }
                            if (lives2 <= 0) {
                                lives2 = 0;
                                sprite.state = 16;
                            } else {
                                if (sprite.speedY == 0) {
                                    sprite.speedX = ((sprite.direction == 1) ? 5 : -5);
                                } else {
                                    sprite.speedY = 0;
                                }
                                if (sprite.state != 4 && ((CharacterSprite) sprite).stage != 3) {
                                    sprite.setState((byte) 6);
                                }
                            }
                        } else if (!sprite5.invincible
                                && sprite.attackW > 0 && sprite.attackH > 0
                                && sprite5.boxW > 0 && sprite5.boxH > 0
                                && sprite.attackX < sprite5.boxX + sprite5.boxW
                                && sprite5.boxX < sprite.attackX + sprite.attackW
                                && sprite.attackY < sprite5.boxY + sprite5.boxH
                                && sprite5.boxY < sprite.attackY + sprite.attackH) {
                            // 攻击敌人
                            bossAlive = true;
                            effectX = sprite5.posX + sprite5.width / 2;
                            effectY = sprite5.posY + sprite5.height / 2;
                            sprite5.hp -= 2;
                            if (sprite5.hp <= 0) {
                                sprite5.hp = 0;
                                sprite5.state = 8;
                                sprite5.speedY = -5;
                                sprite5.speedX = ((sprite.direction == 1) ? -2 : 2);
                            } else {
                                sprite5.invincible = true;
                            }
                            System.out.println("sprite.hp = " + sprite5.hp);
                        }
                    }
                }
            }
        }
        collidedThisFrame = sawEffect;
    }

    /**
     * Turns on chasing and marks lockState 1, so that a later endPause from collideSprite can
     * release the lock.
     */
    private static void beginPause(byte subject) {
        chasing = true;
        lockState = 1;
    }

    /**
     * Releases chasing only when lockState is 1. A chase that isAbove starts directly, for types 9
     * and 20, leaves lockState unchanged and stays held after an earlier endPause has set it to
     * -1.
     */
    private static void endPause(byte subject) {
        if (lockState == 1 && chasing) {
            chasing = false;
            lockState = -1;
        }
    }

    /**
     * Applies the effect of a contact between sprite and actor. Returns true only when actor is an
     * Actor and the contact was handled, and false for Springs, Balls, an invincible sprite on the
     * hurt path, and any sprite that is neither a CharacterSprite nor a CharacterSprite2.
     */
    private boolean isAbove(Sprite3 sprite, Sprite3 actor) {
        if (sprite instanceof CharacterSprite || sprite instanceof CharacterSprite2) {
            // Spring types act as pickups and triggers; most of them apply their effect and then
            // put the actor in state 8.
            if (actor instanceof Spring) {
                switch (actor.type) {
                case 0:
                case 47:
                    // Type 0 always counts; type 47 counts only while its speedY is not negative.
                    if (actor.type != 0 && (actor.type != 47 || actor.speedY < 0)) {
                        break;
                    }

                    // Stages 101 and 103 add to bonusCount instead. Elsewhere, when phase2 goes
                    // from 99 to 100 it wraps to 0 and comboCount3 rises, for example from 4 to 5.
                    if (stageId == 103 || stageId == 101) {
                        bonusCount++;
                    } else {
                        phase2++;
                        if (phase2 == 100) {
                            collisionFlag = true;
                            if (comboCount3 < 9) {
                                comboCount3++;
                            }
                            phase2 = 0;
                        }
                    }
                    actor.setState((byte) 8);
                    break;
                case 4:
                    markChecked(5);
                    // Restores one life but never past level, so with level 3 and lives2 3 nothing
                    // changes.
                    if (lives2 < level) {
                        lives2++;
                    }
                    actor.setState((byte) 8);
                    break;
                case 5:
                    actor.setState((byte) 8);
                    // Raises level by one up to 5, and lives2 then gains one within the new cap:
                    // level 3 and lives2 3 become 4 and 4.
                    if (level < 5) ++level;
                    if (lives2 < level) {
                        lives2++;
                    }
                    if (!fullscreen) {
                        fullscreen = true;
                        hud.showStory("\u5927\u94dc\u9523\u70e7\u53ef\u4ee5\u589e\u52a0\u4e00\u683c\u751f\u547d\u4e0a\u9650\u3002", true);
                    }
                    break;
                case 6:
                    if (comboCount3 < 9) {
                        comboCount3++;
                    }
                    actor.setState((byte) 8);
                    collisionFlag = true;
                    break;
                case 8:
                    ((CharacterSprite) sprite).kind = (byte) ((((Spring) actor).kind + 1));
                    actor.setState((byte) 8);
                    showMessage(player.kind == 1 ? Resources.weaponNames[0] : Resources.weaponNames[1]);
                    markChecked(player.kind == 1 ? 0 : 1);
                    break;
                case 9:
                    markChecked(11);
                    actor.setState((byte) 8);
                    // Starts riding: stage 0, state 4 turned to 2, horizontal motion stopped, key
                    // flags cleared and chasing set, so key releases are ignored while riding.
                    player.setStage((byte) 0);
                    if (player.state == 4) {
                        player.setState((byte) 2);
                    }
                    player.floating = false;
                    player.speedX = 0;
                    clearKeyFlags();
                    chasing = true;
                    riding = true;
                    comboCount2 = 0;

                    if (!debugMode2) {
                        hud.showStory("\u4e07\u80fd\u7f30\u7ef3\u53ef\u4ee5\u9a6f\u670d\u9a91\u4e58\u5927\u7329\u7329\uff0c\u649e\u98de\u6cbf\u9014\u654c\u4eba\uff0c\u63092\u952e\u53ef\u8df3\u8dc3\u3002", true);
                        debugMode2 = true;
                    }
                    break;
                case 10:
                    clearKeyFlags();
                    markChecked(7);
                    // Ends riding and puts the sprite in state 4, stage 2 and floating with zero
                    // speed, which is the stage in which handleKeyRelease zeroes speedY on up and
                    // down.
                    dialog2 = null;
                    riding = false;
                    comboCount2 = 0;
                    actor.setState((byte) 8);
                    sprite.setState((byte) 4);
                    ((CharacterSprite) sprite).setStage((byte) 2);
                    sprite.floating = true;
                    sprite.onGround = false;
                    sprite.speedX = 0;
                    sprite.speedY = 0;
                    if (!paused) {
                        paused = true;
                        hud.showStory("\u7af9\u873b\u8713\u53ef\u4ee5\u98de\u884c\uff0c\u4f46\u662f\u8be5\u72b6\u6001\u4e0b\u65e0\u6cd5\u653b\u51fb\u654c\u4eba\uff0c\u53ea\u80fd\u8eb2\u907f\u3002", true);
                    }
                    break;
                case 11:
                    markChecked(2);
                    ((CharacterSprite) sprite).setStage((byte) 1);
                    clearKeyFlags();
                    actor.setState((byte) 8);
                    showMessage(Resources.weaponNames[2]);
                    break;
                case 12:
                    markChecked(3);
                    actor.setState((byte) 8);
                    Sprite3 sprite2 = null;
                    // Needs enemies to be non-null. Only active enemies that inView accepts and
                    // that are of type 1, 2 or 3 switch to state 6.
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] == null || !enemies[i].active) {
                            continue;
                        }
                        sprite2 = enemies[i];
                        if (!inView(sprite2.posX, sprite2.posY, sprite2.width, sprite2.height)) {
                            continue;
                        }
                        if ((sprite2.type == 1) || (sprite2.type == 2) || (sprite2.type == 3)) {
                            sprite2.setState((byte) 6);
                        }
                    }
                    break;
                case 13:
                    markChecked(10);
                    actor.setState((byte) 8);
                    ((CharacterSprite) sprite).setStage((byte) 3);
                    if (!musicEnabled) {
                        musicEnabled = true;
                        hud.showStory(
                                "\u4e3b\u89d2\u624b\u6301\u5b89\u6170\u4eea\u540e\u5373\u53ef\u6210\u4e3a\u4e0d\u53d7\u653b\u51fb\u72b6\u6001\u5e76\u4e14\u5728\u53d7\u5230\u654c\u4eba\u51fb\u6253\u65f6\u8fd8\u53ef\u5f97\u5230\u91d1\u5e01\u5956\u52b1\u3002",
                                true);
                    }
                    break;
                case 16:
                    // A type 16 Spring damages the sprite; an invincible sprite returns here
                    // before actionLatch is reset below.
                    if (sprite.invincible) {
                        return false;
                    }
                    sprite.invincible = true;
                    if (((CharacterSprite) sprite).stage != 3) {
                        lives2--;
                    } else {
                        collidedThisFrame = true;
                    }
                    if (lives2 <= 0) {
                        lives2 = 0;
                        sprite.setState((byte) 16);
                        break;
                    }
                    // A grounded sprite is knocked back by 5 with a small hop of -2; an airborne
                    // one only loses its vertical speed.
                    if (sprite.speedY == 0) {
                        sprite.speedX = ((sprite.direction == 1) ? 5 : -5);
                        sprite.speedY = -2;
                    } else {
                        sprite.speedY = 0;
                    }
                    if (sprite.state != 4 && ((CharacterSprite) sprite).stage != 3
                            && ((CharacterSprite) sprite).stage != 4) {
                        sprite.setState((byte) 6);
                    }
                    break;
                case 17:
                    markChecked(9);
                    clearKeyFlags();
                    beginPause((byte) 1);

                    // Walk-in sequence: the sprite moves with speedX 2 in state 1 facing direction
                    // 0, and once its box touches the one-pixel column 45 pixels into bossSprite's
                    // box it enters stage 4; bossSprite must be set.
                    sprite.speedX = 2;
                    sprite.setState((byte) 1);
                    sprite.direction = (byte) 0;
                    if (rectsOverlap(sprite.boxX, sprite.boxY, sprite.boxW, sprite.boxH, bossSprite.boxX + 45, bossSprite.boxY, 1, bossSprite.boxH)) {
                        ((CharacterSprite) sprite).setStage((byte) 4);
                    }
                    break;
                case 18:
                    markChecked(8);
                    // Counts only while falling and only when the bottom 10 pixels of the sprite's
                    // box overlap the actor's box.
                    if (sprite.speedY > 0
                            && rectsOverlap(sprite.boxX, sprite.boxY + sprite.boxH
                                    - 10, sprite.boxW, 10, actor.boxX, actor.boxY, actor.boxW, actor.boxH)) {
                        if (actor.state != 11) {
                            // Snaps the sprite onto the actor: for a type 0 sprite on an actor at
                            // posY 200 in state 10, frame 1, posY becomes 200 - 21 + 2 = 181 and
                            // posX becomes actor.posX + 2.
                            int offset = sprite.type == 0 ? 2 : 6;
                            int floatOffset = (actor.state == 10 && actor.frame == 1) ? 2 : 0;
                            byte dir = sprite.direction;
                            sprite.posX = actor.posX + offset;
                            int hmm = sprite.type == 0 ? 21 : 18;
                            sprite.posY = actor.posY - hmm + floatOffset;
                            sprite.speedX = 0;
                            sprite.speedY = 0;
                            sprite.state = 9;
                            actor.state = 10;
                        } else {
                            actor.state = 11;
                            // An actor already in state 11 launches the sprite with speedY -36 and
                            // sets launched, which the Actor branch below uses to knock actors
                            // away harder.
                            sprite.speedY = -36;
                            sprite.frame = 0;
                            sprite.state = 2;
                            sprite.launched = true;
                        }
                    }
                    break;
                case 19:
                    if (sprite.onGround) {
                        // The latch holds only from a grounded contact; the check after the switch
                        // leaves it set for type 19.
                        actionLatch = true;
                    }
                    break;
                case 20:
                    markChecked(6);
                    // Centres the sprite on the actor 18 pixels below its top and makes it not
                    // collidable, so collideSprite skips it from then on, while chasing blocks key
                    // releases.
                    sprite.posX = actor.posX + actor.width / 2 - sprite.width / 2;
                    sprite.posY = actor.posY + 18;
                    sprite.collidable = false;
                    actor.setState((byte) 18);
                    clearKeyFlags();
                    chasing = true;
                    break;
                case 23:
                    clearKeyFlags();
                    beginPause((byte) 1);

                    sprite.speedX = 2;
                    sprite.setState((byte) 1);
                    sprite.direction = (byte) 0;
                    // Mirrors type 17: from stage 4 only, touching the one-pixel column 25 pixels
                    // into anchorSprite's box lifts the sprite 19 pixels and returns it to stage
                    // 0; anchorSprite must be set.
                    if (rectsOverlap(sprite.boxX, sprite.boxY, sprite.boxW, sprite.boxH, anchorSprite.boxX + 25, anchorSprite.boxY, 1,
                            anchorSprite.boxH) && ((CharacterSprite) sprite).stage == 4) {
                        sprite.posY -= 19;
                        ((CharacterSprite) sprite).setStage((byte) 0);
                    }
                    break;
                case 26:
                case 27:
                case 28:
                case 29:
                    actor.setState((byte) 8);
                    // Types 26 to 29 map to carUnlocked indexes 0 to 3 and to shown part numbers 1
                    // to 4; type 28 gives index 2 and number 3.
                    carUnlocked[actor.type - 26] = true;
                    showMessage("\u83b7\u53d6\u822a\u65f6\u673a\u90e8\u4ef6" + ((actor.type - 26) + 1));
                    hud.showStory("\u641c\u96c6\u822a\u65f6\u673a\u96f6\u4ef6\u9f50\u5168\u540e\uff0c\u5c31\u53ef\u4ee5\u5b89\u5168\u8fd4\u56de\u672a\u6765\u3002",
                            true);
                    break;
                case 30:
                    actor.triggered = true;
                    // Marks the actor triggered and moves it right by its own width.
                    actor.posX = actor.posX + actor.width;
                    break;
                default:
                    break;
                }
                // Any Spring other than type 19 clears the latch, so it stays set only while type
                // 19 contact continues.
                if (actor.type != 19) {
                    actionLatch = false;
                }

            } else if (actor instanceof Ball) {
                // A type 1 Ball does no harm, and an invincible sprite is not hurt again.
                if (actor.type == 1) {
                    return false;
                }
                if (sprite.invincible) {
                    return false;
                }
                sprite.invincible = true;
                // A type 2 Ball keeps its state; any other Ball goes to state 12 after the hit.
                if (actor.type != 2) {
                    actor.setState((byte) 12);
                }
                if (((CharacterSprite) sprite).stage != 3) {
                    lives2--;
                }
                if (lives2 <= 0) {
                    lives2 = 0;
                    sprite.setState((byte) 16);
                } else {
                    // Sprites of type 4 or 5 lose the life but get no knockback or hurt state.
                    if (sprite.type != 4 && sprite.type != 5) {
                        if (sprite.speedY == 0) {
                            sprite.speedX = ((sprite.direction == 1) ? 5 : -5);
                        } else {
                            sprite.speedY = 0;
                        }
                        if (sprite.state != 4 && ((CharacterSprite) sprite).stage != 3
                                && ((CharacterSprite) sprite).stage != 4) {
                            sprite.setState((byte) 6);
                        }
                    }
                }
            } else if (actor instanceof Actor) {
                // A launched sprite or one in stage 5 skips to the final else, which always knocks
                // the actor away.
                if (!sprite.launched && ((CharacterSprite) sprite).stage != 5) {
                    // In stage 1 any touched actor goes straight to state 8 without an hp check.
                    if (((CharacterSprite) sprite).stage == 1) {
                        bossAlive = true;
                        actor.state = 8;
                        actor.speedY = -10;
                        actor.speedX = ((sprite.direction == 1) ? -5 : 5);
                    } else if (((sprite.boxX + sprite.boxW) >= actor.boxX) // 脚底攻击
                            && (sprite.boxX <= (actor.boxX + actor.boxW))
                            && ((sprite.boxY + sprite.boxH) - 1 >= actor.boxY)
                            && ((sprite.boxY + sprite.boxH) - 1 <= (actor.boxY + actor.boxH))
                            && (sprite.speedY > 0)
                            && (!(sprite.state == 1))
                            && (!(sprite.state == 6))
                            && (!(sprite.state == 4))) {
                        bossAlive = true;
                        // The sprite bounces with speedY -16 and the actor loses one hp; at hp 1
                        // this reaches 0 and the actor goes to state 8.
                        sprite.speedY = -16;
                        actor.hp--;
                        if (actor.hp <= 0) {
                            actor.state = 8;
                            actor.speedY = -5;
                            actor.speedX = ((sprite.direction == 1) ? 2 : -2);
                        } else {
                            actor.invincible = true;
                        }
                    } else {
                        // A side contact hurts the sprite; if it is already invincible the method
                        // returns false and nothing changes.
                        if (sprite.invincible) {
                            return false;
                        }
                        sprite.invincible = true;
                        if (((CharacterSprite) sprite).stage != 3) {
                            lives2--;
                        }
                        if (lives2 <= 0) {
                            lives2 = 0;
                            sprite.setState((byte) 16);
                        } else {
                            // 受伤初速度
                            if (sprite.state != 4) {
                                if (sprite.speedY == 0) {
                                    sprite.speedX = ((sprite.direction == 1) ? 5 : -5);
                                    sprite.speedY = -2;
                                } else {
                                    sprite.speedY = 0;
                                }
                            }
                            if (sprite.state != 4 && ((CharacterSprite) sprite).stage != 3
                                    && ((CharacterSprite) sprite).stage != 4) {
                                sprite.setState((byte) 6);
                            }
                        }
                    }
                } else {
                    bossAlive = true;
                    actor.state = 8;
                    // A launched sprite throws the actor with speedY -15, any other sprite with
                    // -6.
                    if (sprite.launched) {
                        actor.speedY = -15;
                    } else {
                        actor.speedY = -6;
                    }
                    actor.speedX = ((sprite.direction == 1) ? 5 : -5);
                }
                return true;
            }
        }
        return false;
    }

    // 清空待处理列表，并重置位于给定横坐标及其右侧的精灵
    private void resetSpritesFrom(int limit) {
        // The pending list is emptied first, so collideSprite sees none of those sprites until new
        // ones are added.
        pendingSprites.removeAllElements();
        if (bullets != null) {
            for (int i = 0, length = bullets.length; i < length; ++i) {
                Sprite3 bullet;
                // Bullets are compared by spawnX and enemies by current posX: with limit 500, a
                // bullet spawned at 520 is reset even if it now sits at 480, while an enemy now at
                // 480 is left alone.
                if (bullets[i] != null && (bullet = bullets[i]).spawnX >= limit) {
                    bullet.reset();
                }
            }
        }
        if (enemies != null) {
            for (int i = 0, length = enemies.length; i < length; ++i) {
                Sprite3 enemy;
                if (enemies[i] != null && (enemy = enemies[i]).posX >= limit) {
                    enemy.reset();
                }
            }
        }
    }
}
