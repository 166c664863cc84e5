/*
 * Runs the per-frame game logic for a side-scrolling stage. initScreen is the entry point: it
 * stops early in several modes, latches stage completion, turns the held-input flags in doorOpen
 * into player movement and camera offsets, plays a scripted camera pan on stage 103, and then
 * hands off to updateSprites or updateGame. The private helpers update the enemy bullets array,
 * activeMenu, player shots that home in on targets, and the other shots in the shared effects
 * Vector. Each hit they find sets bossAlive and stores the hit centre in effectX/effectY. They
 * share the static camera offset, where -cameraX is the world X at the left edge of the screen.
 */
package game;
import java.util.Enumeration;
import java.util.Vector;

import app.game.TileMap;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画面类。
 */
public final class GameCanvas extends Canvas implements Runnable {

    public int[] scores;

    public boolean[] unlocked;

    public boolean[] keyStates;

    public boolean[] cellLocked;

    private static boolean paused;

    private static boolean fullscreen;

    private static boolean debugMode2;

    public boolean bonusMode;
    private boolean scrolling;

    private Image backgroundImage;

    private Image backgroundImage2;

    private int frameCounter2;

    // 玩家角色
    private static CharacterSprite player;

    /**
     * Set to true while the scripted walk in initScreen's exitRequested sequence runs, and back to
     * false when it ends.
     */
    private static boolean chasing;

    private static byte facing;

    private int originX, originY;

    private int cameraMode;
    private int screenWidth; // 屏幕宽度
    /**
     * initScreen eases animTimer toward viewLeft when moving right and toward viewLeft +
     * screenWidth / 2 when moving left.
     */
    private int viewLeft, viewTop;

    // 摄像头/场景偏移量
    private static int cameraX, cameraY;

    /**
     * Moved in steps of 3 by the left and right input branches, with a 3-pixel dead band around
     * each target.
     */
    private static int animTimer;

    // 按键调整的水平偏移量
    private int cameraOffsetX;

    /**
     * Vertical offset driven by doorOpen[7] and doorOpen[8], kept within -30..30 and eased back to
     * 0 by 2 per frame when neither is held.
     */
    private int playerY;

    /**
     * Right boundary of the current map, taken from mapWidth of whichever map is active. Stage-end
     * checks and the stage 103 camera pan compare against it.
     */
    private int floorY2;

    /**
     * Height of the active map, swapped along with floorY2 when switching between tileMap and
     * altTileMap.
     */
    private int ceilingY;

    // 当前关卡ID
    public static int stageId;

    // 生命值，小于等于0时玩家死亡
    public int lives2;

    // 敌人精灵数组
    private static Sprite3[] enemies;

    // 子弹精灵数组
    private Sprite3[] bullets;

    /**
     * Shared list of Sprite3 shots. Type 1 entries are handled by updatePlayerShots and all other
     * types by updateEnemyShots, which also removes inactive non-player entries.
     */
    public static Vector effects;

    /**
     * Kept only while it is active and overlaps the visible screen; otherwise updateActiveMenu
     * sets it back to null.
     */
    public static Sprite3 activeMenu;

    public int phase2;

    /**
     * groupId of the most recent visible bullet with a nonzero group; updateBullets marks bullets
     * of the same group visible.
     */
    private int lastActorType;

    /**
     * Read on stage 104, where hits reduce its hp and its state 8 completes the stage, so it must
     * be non-null there.
     */
    private Sprite3 bossSprite2;

    /**
     * Latched to true once a stage's end condition holds; nothing in initScreen clears it.
     */
    private boolean levelLoaded;

    // 地图数据
    private TileMap tileMap;

    // 另一个地图
    private TileMap altTileMap;

    /**
     * Player position used on the alternate map; the player is moved here when the map switch
     * enters altTileMap.
     */
    private int cursorX;
    private int cursorY;

    /**
     * Holds the player's X on the main map while the alternate map is active, restored on the way
     * back.
     */
    private int cursorFrame;

    /**
     * Holds the player's Y on the main map while the alternate map is active, restored on the way
     * back.
     */
    private int hitCount;

    /**
     * Current mode value. initScreen returns early for many values, runs a script for 22 and waits
     * on the ground for 11.
     */
    private int cellSize;

    // 游戏屏幕对象
    private GameScreen hud;

    /**
     * True while the player is on altTileMap; in that case initScreen runs updateSprites instead
     * of updateGame.
     */
    private boolean dialogOpen;

    /**
     * Cleared at the end of each initScreen pass that gets past all early returns.
     */
    private boolean actionLatch;

    private boolean facingFlag;

    /**
     * Starts the three-step walk-and-switch sequence at the end of initScreen; the sequence clears
     * it when finished.
     */
    private boolean exitRequested;

    /**
     * Step of the exitRequested sequence: 0 walks right, 1 walks back, 2 switches maps and resets
     * to 0.
     */
    private int stageTimeLeft;

    /**
     * X anchor for the exitRequested walk; the player turns at hintX + 29 and stops at hintX + 8.
     */
    private int hintX;

    private static Sprite3 dialog2;

    /**
     * Until this is true, initScreen does nothing at all.
     */
    public boolean redrawNeeded;

    /**
     * Step of the stage 103 intro: 0 pans out, 1 waits, 2 pans back, 3 waits for the story text to
     * finish.
     */
    private int bossState;

    private boolean bossWaiting;

    /**
     * Frame counter for the wait in step 1 of the stage 103 intro, which lasts 30 frames; reset to
     * 0 when the mode returns to 0.
     */
    private int bossTimer;

    /**
     * Stage completion switches to mode 11 only while this is 0.
     */
    private int animationLength;

    /**
     * True while the stage 103 intro is panning the camera.
     */
    private boolean bossMoving;

    /**
     * Decremented each frame in mode 2 while doorOpen[4] is held.
     */
    private int keyHoldTimer;

    /**
     * Held-input flags read by initScreen: 0 and 2 jump left and right, 1 up or jump, 3 and 5
     * walk, 6 down, 4 rise, 7 to 10 shift the camera and vertical offsets.
     */
    public boolean[] doorOpen;

    /**
     * Set to true by every hit the update helpers register; nothing shown here resets it.
     */
    private boolean bossAlive;

    // 碰撞效果X坐标
    private int effectX;

    // 碰撞效果Y坐标
    private int effectY;

    // 更新画面附近的子弹，满足条件时切换为攻击状态
    private void updateBullets(int x, int y) {
        Sprite3 projectile = null;
        // Null slots are skipped, so the array may have gaps.
        for (int i = 0, len = this.bullets.length; i < len; i++) {
            if (bullets[i] == null) {
                continue;
            }
            projectile = bullets[i];
            // An inactive bullet is judged by its spawn point. It is recycled once that point lies
            // more than half a screen beyond either edge. For example, with screenWidth 240 and
            // cameraX -100, the kept range is -20 to 460.
            if (!projectile.active) {
                // 在画面外，回收此子弹
                if (-cameraX - this.screenWidth / 2 >= projectile.spawnX + projectile.width ||
                        projectile.spawnX >= -cameraX + this.screenWidth * 3 / 2) {
                    projectile.recycle();
                }
                continue;
            }

            // Bullets in the group last seen on screen are marked visible first, but the window
            // test that follows can still hide them again.
            if (projectile.groupId == lastActorType &&
                    lastActorType != 0) {
                projectile.visible = true;
            }

            // 不在画面之外
            if (-cameraX - screenWidth / 2 < projectile.posX + projectile.width &&
                    projectile.posX < -cameraX + screenWidth * 3 / 2) {
                projectile.visible = true;
                if (projectile.groupId != 0) {
                    lastActorType = projectile.groupId;
                }
            } else {
                projectile.visible = false;
                continue;
            }

            // 执行子弹的位移和动画
            if ((projectile.movable && projectile.visible && !projectile.frozen) ||
                    projectile.state == 8) {
                moveSprite(projectile);
            }

            // Only visible bullets outside state 8 run their AI. x and y are the player position
            // this method is given.
            if (projectile.state != 8 &&
                    projectile.visible) {
                // Centre of the bullet, compared against the target point.
                int px = projectile.posX + projectile.width / 2;
                int py = projectile.posY + projectile.height / 2;
                projectile.update(x, y);
                // Type 1 enters state 5 when the target is within 50 px horizontally and within
                // the two heights vertically. Facing direction 0, the target must be at least 10
                // px to the right and left of maxX - 40. For example, with px 100 and maxX 200, a
                // target at x 115 triggers and one at x 105 does not.
                if (projectile.type == 1) {
                    // 目标在水平50像素以内且垂直方向足够接近
                    if (projectile.state != 5 &&
                            projectile.state != 2 &&
                            Math.abs(y - py) <= player.height + projectile.height &&
                            Math.abs(x - px) <= 50) {
                        if (projectile.direction == 0) {
                            if (x < (projectile.maxX - 40) &&
                                    x - px >= 10) {
                                projectile.setState((byte) 5);
                            }
                        } else if (projectile.direction == 1 &&
                                x > (projectile.minX + 40) &&
                                (px - x) >= 10) {
                            projectile.setState((byte) 5);
                        }
                    }
                } else if (projectile.type == 6 &&
                        projectile.state != 5 &&
                        !projectile.busy
                ) {
                    if (Math.abs(x - px) <= 50 &&
                            Math.abs(y - py) < player.height) {
                        if (x < px) {
                            projectile.direction = 1;
                        } else {
                            projectile.direction = 0;
                        }
                        projectile.setState((byte) 5);
                    }
                }
            }
        }
    }

    // 更新activeMenu并检测它与敌人、子弹的碰撞
    private void updateActiveMenu() {
        // Unlike the wider windows used elsewhere, this keeps activeMenu only while it overlaps
        // the exact screen range -cameraX to -cameraX + screenWidth.
        if (GameCanvas.activeMenu != null) {
            if (GameCanvas.activeMenu.posX <= -GameCanvas.cameraX + this.screenWidth &&
                    GameCanvas.activeMenu.posX + GameCanvas.activeMenu.width >= -GameCanvas.cameraX &&
                    GameCanvas.activeMenu.active) {
                GameCanvas.activeMenu.update(0, 0);
                this.moveSprite(GameCanvas.activeMenu);
            } else {
                GameCanvas.activeMenu = null;
            }
        }
        if (GameCanvas.activeMenu == null) {
            return;
        }
        // Hits against enemy types 1 to 3 are passed to collides. When several enemies are hit in
        // one frame, the last one's centre stays in effectX/effectY.
        Sprite3 enemy, bullet;
        int len;
        if (enemies != null) {
            len = enemies.length;
            for (int i = 0; i < len; i++) {
                if (enemies[i] != null) {
                    enemy = enemies[i];
                    if (enemy.active) {
                        if (enemy.type == 1 || enemy.type == 2 || enemy.type == 3) {
                            if (GameCanvas.activeMenu.collidesWith(enemy)) {
                                this.collides(GameCanvas.activeMenu, enemy);
                                bossAlive = true;
                                // 记录效果坐标
                                effectX = enemy.posX + enemy.width / 2;
                                effectY = enemy.posY + enemy.height / 2;
                            }
                        }
                    }
                }
            }
        }

        // Only bullets on the exact screen and not in state 8 can be hit by activeMenu.
        if (bullets != null) {
            len = bullets.length;
            for (int i = 0; i < len; i++) {
                if (bullets[i] != null) {
                    bullet = bullets[i];
                    if (bullet.active) {
                        // 子弹在画面以内
                        if (-GameCanvas.cameraX < bullet.posX + bullet.width &&
                                bullet.posX < -GameCanvas.cameraX + this.screenWidth) {
                            if (bullet.state != 8) {
                                if (GameCanvas.activeMenu.collidesWith(bullet)) {
                                    this.collides(GameCanvas.activeMenu, bullet);
                                    bossAlive = true;
                                    // 记录效果坐标
                                    effectX = bullet.posX + bullet.width / 2;
                                    effectY = bullet.posY + bullet.height / 2;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 玩家子弹的命中与追踪
    private void updatePlayerShots() {
        Sprite3 sprite = null;
        Sprite3 nearestTarget;
        // Upper bound on the homing search; the search resets it to 240 for each shot.
        long nearestDist = 240;

        Enumeration e = effects.elements();
        while (e.hasMoreElements()) {
            sprite = (Sprite3) e.nextElement();
            // Only type 1 entries are player shots; other types are left to updateEnemyShots.
            if (sprite.type != 1) {
                continue;
            }

            if (!sprite.active) {
                continue;
            }

            // A shot beyond the wide window is only deactivated here, not removed from effects.
            if (-GameCanvas.cameraX - this.screenWidth / 2 >= sprite.posX + sprite.width ||
                    sprite.posX >= -GameCanvas.cameraX + this.screenWidth * 3 / 2) {
                // 超出范围，停用此子弹
                sprite.active = false;
            } else {
                // A shot in state 12 neither hits enemies nor moves, but it still picks a homing
                // target below.
                if (sprite.state != 12) {
                    // 玩家子弹是否命中了敌人
                    if (enemies != null) {
                        for (int j = 0, lenj = enemies.length; j < lenj; j++) {
                            if (enemies[j] == null) {
                                continue;
                            }
                            if (!enemies[j].active) {
                                continue;
                            }
                            if (enemies[j].type == 1 || enemies[j].type == 2 || enemies[j].type == 3) {
                                if (sprite.collidesWith(enemies[j])) {
                                    this.collides(sprite, enemies[j]);
                                    bossAlive = true;
                                    // 记录效果坐标
                                    effectX = enemies[j].posX + enemies[j].width / 2;
                                    effectY = enemies[j].posY + enemies[j].height / 2;
                                }
                            }
                        }
                    }
                    this.moveSprite(sprite);
                }

                // 在子弹前方240以内寻找最近的目标，先找子弹，再找敌人
                nearestTarget = sprite;
                long globalX = 0;
                long globalY = 0;
                Sprite3 target = null;
                nearestDist = 240;

                for (int i = 0; this.bullets != null && i < this.bullets.length; i++) {
                    if (this.bullets[i] == null || !this.bullets[i].active) {
                        continue;
                    }
                    // Candidates must be in view according to inView, tested on their hit box.
                    if (!this.inView(this.bullets[i].hitX,
                            this.bullets[i].hitY,
                            bullets[i].hitWidth,
                            this.bullets[i].hitHeight)) {
                        continue;
                    }

                    // 目标必须在子弹前进方向的一侧
                    if (!((nearestTarget.direction == 0 &&
                            this.bullets[i].hitX > nearestTarget.hitX + 25)
                            || (nearestTarget.direction == 1 &&
                            this.bullets[i].hitX < nearestTarget.hitX - 25))
                    ) {
                        continue;
                    }

                    globalX = Math.abs(nearestTarget.hitX +
                            nearestTarget.hitWidth / 2 -
                            bullets[i].hitX -
                            bullets[i].hitWidth / 2
                    );

                    globalY = Math.abs(nearestTarget.hitY +
                            nearestTarget.hitHeight / 2 -
                            this.bullets[i].hitY -
                            this.bullets[i].hitHeight / 2
                    );

                    // Distance between the hit-box centres, as the square root of dx² + dy² taken
                    // through FixedMath. For example, offsets 30 and 40 give 50, which beats the
                    // starting bound of 240.
                    long distance = FixedMath.toInt(
                            FixedMath.sqrt(
                                    FixedMath.fromInt((globalX) * (globalX) +
                                            (globalY) * (globalY)
                                    )
                            )
                    );

                    // The strict comparison keeps the earlier candidate when distances are equal.
                    if (nearestDist > distance) {
                        nearestDist = distance;
                        target = this.bullets[i];
                    }
                }

                // Enemies of types 1 to 3 are searched only when no bullet qualified, so a
                // qualifying bullet wins even if an enemy is closer.
                if (target == null && enemies != null) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] == null || !enemies[i].active ||
                                (enemies[i].type != 3 &&
                                        enemies[i].type != 1 &&
                                        enemies[i].type != 2) ||
                                !this.inView(enemies[i].hitX,
                                        enemies[i].hitY,
                                        enemies[i].hitWidth,
                                        enemies[i].hitHeight)) {
                            continue;
                        }

                        if (!((nearestTarget.direction == 0 &&
                                enemies[i].hitX > nearestTarget.hitX + 25)
                                || (nearestTarget.direction == 1 &&
                                enemies[i].hitX < nearestTarget.hitX - 25))
                        ) {
                            continue;
                        }

                        globalX = Math.abs(nearestTarget.hitX +
                                nearestTarget.hitWidth / 2 -
                                enemies[i].hitX -
                                enemies[i].hitWidth / 2
                        );
                        globalY = Math.abs(nearestTarget.hitY +
                                nearestTarget.hitHeight / 2 -
                                enemies[i].hitY -
                                enemies[i].hitHeight / 2
                        );

                        long distance = FixedMath.toInt(FixedMath.sqrt(
                                FixedMath.fromInt((globalX * globalX) +
                                        (globalY * globalY)
                                )));

                        if (nearestDist > distance) {
                            nearestDist = distance;
                            target = enemies[i];
                        }
                    }
                }
                // 朝目标中心追踪，没有目标时传入0
                sprite.update(target != null ? target.hitX + target.hitWidth / 2 : 0,
                        target != null ? target.hitY + target.hitHeight / 2 : 0);
            }

            // 玩家子弹对画面内子弹的命中
            if (bullets != null) {
                int nLen = bullets.length;
                Sprite3 bullet = null;
                for (int j = 0; j < nLen; j++) {
                    if (bullets[j] != null) {
                        bullet = (this.bullets[j]);
                        if ((bullet.active)) {
                            if (!(
                                    -cameraX < bullet.posX + bullet.width &&
                                            bullet.posX < -cameraX + this.screenWidth
                            ))
                                continue;

                            if (bullet.state != 8) {
                                if (sprite.collidesWith(bullet)) {
                                    this.collides(sprite, bullet);
                                    bossAlive = true;
                                    // 记录效果坐标
                                    effectX = bullet.posX + bullet.width / 2;
                                    effectY = bullet.posY + bullet.height / 2;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新非玩家发射的子弹，并在关卡104中检测它们对bossSprite2的命中
     */
    private void updateEnemyShots(int bulletX, int bulletY) {
        Sprite3 projectile;
        // Local copy of the static Vector, from which inactive non-player shots are removed during
        // the walk.
        Vector effects = GameCanvas.effects;
        Enumeration e = effects.elements();
        while (e.hasMoreElements()) {
            // 是玩家子弹则略过
            projectile = (Sprite3) e.nextElement();
            if (projectile.type == 1) {
                continue;
            }

            // 非激活子弹
            if (!projectile.active) {
                // 回收
                effects.removeElement(projectile);

                continue;
            }

            // Shots inside the wide window move, unless in state 12, and then update toward
            // bulletX/bulletY; shots outside it are deactivated.
            if (-GameCanvas.cameraX - this.screenWidth / 2 < projectile.posX + projectile.width &&
                    projectile.posX < -GameCanvas.cameraX + this.screenWidth * 3 / 2) {
                if (projectile.state != 12) {
                    this.moveSprite(projectile);
                }
                projectile.update(bulletX, bulletY);
            } else {
                // 超出范围，停用此子弹
                projectile.active = false;
            }

            // On stage 104, a type 5 shot touching bossSprite2 costs it 3 hp and is used up. The
            // boss enters state 8 at 0 hp or below, otherwise state 6. For example, hp 5 becomes 2
            // and gives state 6, while hp 3 becomes 0 and gives state 8, which completes the
            // stage.
            if (stageId == 104 &&
                    (projectile.type == 5) &&
                    (bossSprite2 != null) &&
                    (projectile.collidesWith(bossSprite2))
            ) {
                bossSprite2.hp -= 3;
                projectile.active = false;
                bossSprite2.setState(bossSprite2.hp <= 0 ? (byte) 8 : (byte) 6);
                // 记录效果坐标
                bossAlive = true;
                effectX = bossSprite2.posX + bossSprite2.width / 2;
                effectY = bossSprite2.posY + bossSprite2.height / 2;
            }
        }
    }

    /**
     * 更新画面状态
     */
    public final void initScreen() {
        // Nothing updates until redrawNeeded is set.
        if (!redrawNeeded) {
            return;
        }

        // Mode 2 only counts keyHoldTimer down while doorOpen[4] is held, then skips all other
        // logic.
        if (cellSize == 2) {
            if (doorOpen[4]) {
                keyHoldTimer--;
            }
            return;
        }

        // The listed modes skip the frame entirely; any other mode is skipped only while
        // GameScreen text is showing.
        switch (cellSize) {
            case 10:
            case 4:
            case 14:
            case 11:
            case 16:
            case 12:
            case 15:
            case 19:
            case 1:
            case 21: {
                return;
            }
            default: {
                if (GameScreen.textShowing) {
                    return;
                }
                break;
            }
        }

        // With no lives left, the player is put into state 16 unless it is already in state 14.
        if (lives2 <= 0) {
            if (player.state != 14) {
                player.setState((byte) 16);
            }
        }

        // 判断关卡是否完成
        if (!levelLoaded) {
            // Completion rules by stage: 104 when bossSprite2 is in state 8, 103 when the player's
            // hit box reaches (432, 454), 101 when posX passes floorY2, otherwise a bonus stage
            // when off the alternate map and within 30 px of the end. For example, with floorY2
            // 1000, posX 950 and width 24, 974 ≥ 970 completes it.
            if (
                    stageId == 104 ? bossSprite2.state == 8
                            : stageId == 103 && player.hitX >= 432 && player.hitY >= 454 ? true
                            : stageId == 101 && player.posX > floorY2 ? true
                            : this.isBonusStage() && !this.dialogOpen && player.posX + player.width >= floorY2 - 30
            ) {
                levelLoaded = true;
                System.out.println("mode:" + cellSize);
            }
        }

        // Completion moves to mode 11 only once animationLength is 0 and the mode is not already
        // 11.
        if (levelLoaded) {
            if (cellSize != 11 &&
                    this.animationLength == 0) {
                changeState(11);
            }
        }
        // In mode 11 the player receives no input once on the ground.
        if (cellSize == 11) {
            if (player.onGround) {
                return;
            }
        }

        // Stages 100 and 102 get no input handling or updates from this method.
        if (stageId == 100 || stageId == 102) {
            return;
        }
        if ((stageId == 101 || stageId == 103 || stageId == 104) && cellSize == 13) {
            return;
        }

        // Mode 22 runs a script instead of normal play and always returns afterwards.
        if (cellSize == 22) {
            switch (stageId) {
                case 101:
                case 104: {
                    // Stages 101 and 104 wait for the story text to close and be marked finished.
                    // They then go back to mode 0 and clear the bossState, bossTimer and
                    // GameScreen flags.
                    if (!GameScreen.textShowing) {
                        if (GameScreen.finished) {
                            this.changeState(0);
                            this.bossState = 0;
                            this.bossTimer = 0;
                            GameScreen.endRequested = false;
                            GameScreen.finished = false;
                        }
                    }
                    break;
                }
                case 103: {
                    // 镜头先移向关卡末端，停留片刻后移回，再显示提示
                    switch (this.bossState) {
                        // Both camera axes pan by 5 per frame until cameraX reaches -(floorY2 -
                        // 240). With floorY2 1000 it stops at -760, after 152 frames.
                        case 0: {
                            this.bossMoving = true;
                            cameraX -= 5;
                            cameraY -= 5;

                            if (
                                    ((cameraX) <= (-(floorY2 - 240)))
                            ) {
                                this.bossState = 1;
                            }
                            break;
                        }
                        case 1: {
                            this.bossWaiting = true;
                            this.bossTimer++;

                            if (this.bossTimer < 30) {
                                break;
                            }
                            this.bossWaiting = false;
                            this.bossState = 2;
                            break;
                        }
                        // The pan back runs until both axes are at or past 0, then shows the story
                        // text and moves to step 3.
                        case 2: {
                            cameraX += 5;
                            cameraY += 5;

                            if (!(cameraX >= 0 &&
                                    cameraY >= 0)) {
                                break;
                            }

                            this.bossState = 3;
                            this.hud.showStory("静香将自动前进，在分岔口按方向键改变静香的前进方向。一旦走入死胡同则游戏失败。",
                                    true);
                            this.bossMoving = false;
                            break;
                        }
                        case 3: {
                            if (!GameScreen.textShowing) {
                                if (GameScreen.finished) {
                                    this.changeState(0);
                                    this.bossState = 0;
                                    this.bossTimer = 0;
                                    GameScreen.endRequested = false;
                                    GameScreen.finished = false;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }

        // 根据玩家角色设置地图中指定格子的标记
        if (stageId == 0) {
            int dir = player.stage == 1 ? 1 : -1;
            tileMap.extraMask[tileMap.extraH * 10 + 58] = dir;
            tileMap.extraMask[tileMap.extraH * 10 + 61] = dir;
            tileMap.extraMask[tileMap.extraH * 10 + 63] = dir;
            tileMap.extraMask[tileMap.extraH * 10 + 66] = dir;
        } else if (stageId == 11) {
            int dir = player.stage == 1 ? 1 : -1;
            int j = tileMap.extraH;
            tileMap.extraMask[12 * j + 54] = dir;
            tileMap.extraMask[12 * j + 56] = dir;
            tileMap.extraMask[12 * j + 58] = dir;
            tileMap.extraMask[12 * j + 60] = dir;
            tileMap.extraMask[12 * j + 62] = dir;
            tileMap.extraMask[12 * j + 64] = dir;
            tileMap.extraMask[12 * j + 66] = dir;
            tileMap.extraMask[12 * j + 68] = dir;
            tileMap.extraMask[12 * j + 70] = dir;
            tileMap.extraMask[12 * j + 72] = dir;
            tileMap.extraMask[12 * j + 74] = dir;
        }

        // A type 5 player in mode 0 rises 3 per frame while doorOpen[4] is held, clamped at posY
        // 0, and otherwise sinks 2 per frame.
        if (player.type == 5
                && cellSize == 0) {
            if (doorOpen[4]) {
                player.posY -= 3;

                if (player.posY <= 0) {
                    player.posY = 0;
                }
            } else {
                // 自动下落
                player.posY += 2;
            }
        }

        // doorOpen[9] and doorOpen[10] push cameraOffsetX by 5 toward +50 or -50, and it returns
        // by 5 toward 0 when released. Holding both gives +5 and -5 in the same frame, so the
        // offset stays where it is.
        if (doorOpen[9]) {
            cameraOffsetX += 5;

            if (cameraOffsetX >= 50) {
                cameraOffsetX = 50;
            }
        } else if (cameraOffsetX > 0) {
            cameraOffsetX -= 5;
        }
        if (doorOpen[10]) {
            cameraOffsetX -= 5;

            if (cameraOffsetX <= -50) {
                cameraOffsetX = -50;
            }
        } else if (cameraOffsetX < 0) {
            cameraOffsetX += 5;
        }

        // Same easing for playerY, in steps of 2 between -30 and 30.
        if (doorOpen[7]) {
            playerY += 2;

            if (playerY >= 30) {
                playerY = 30;
            }
        } else if (playerY > 0) {
            playerY -= 2;
        }
        if (doorOpen[8]) {
            playerY -= 2;

            if (playerY <= -30) {
                playerY = -30;
            }
        } else if (playerY < 0) {
            playerY += 2;
        }

        // A type 3 player only turns, and only where canMoveLeft allows it. Other players walk
        // left unless in states 8, 16, 6, 5, 14, 9 or 20, at speed -4 in state 2 and -6 otherwise.
        if (doorOpen[3]) {
            //在转弯的话才能换方向
            if (player.type == 3) {
                if (player.direction != 1 &&
                        canMoveLeft()) {
                    player.direction = 1;
                    System.out.println("Turn Left!");
                }
            }
            // 如果在正常的走路状态，设置移动速度和移动方向
            else if ((!(
                    player.state == 8 ||
                            player.state == 16 ||
                            player.state == 6 ||
                            player.state == 5 ||
                            player.state == 14 ||
                            player.state == 9 ||
                            player.state == 20))) {
                // 如果在空中,则比走路慢。
                player.speedX = (player.state == 2 ? -4 : -6);
                // 要向左走
                player.direction = 1;
                // animTimer moves by 3 toward viewLeft + screenWidth / 2, with a 3-px dead band.
                // With viewLeft 0 and screenWidth 240, it rises below 120 and falls above 123.
                if (animTimer < (viewLeft + screenWidth / 2)) {
                    animTimer += 3;
                } else if (
                        animTimer > (viewLeft + screenWidth / 2 + 3)
                ) {
                    animTimer -= 3;
                }
            }
        }

        // Mirror of the left branch. In player stage 5, right input instead flips dialog2, which
        // must then be a CharacterSprite2, arms the player and sets no speed.
        if (doorOpen[5]) {
            //在转弯的话才能换方向
            if (player.type == 3) {
                if (player.direction != 0 &&
                        canMoveRight()) {
                    player.direction = 0;
                    System.out.println("Turn right!");
                }
            }
            // 如果在正常行走状态，设置移动速度和移动方向
            else if ((!(
                    player.state == 8 ||
                            player.state == 16 ||
                            player.state == 6 ||
                            player.state == 5 ||
                            player.state == 14 ||
                            player.state == 9 ||
                            player.state == 20))) {
                if (player.stage == 5) {
                    ((CharacterSprite2) dialog2).flipped = true;
                    player.armed = true;
                } else {
                    // 如果在空中,则比走路慢。
                    player.speedX = (player.state == 2 ? 4 : 6);
                    // 要向右走
                    player.direction = 0;
                }

                // Moving right eases animTimer toward viewLeft, with the same 3-px step and dead
                // band.
                if (animTimer > viewLeft) {
                    animTimer -= 3;
                } else if (
                        animTimer < (viewLeft - 3)
                ) {
                    animTimer += 3;
                }
            }
        }

        // Down turns a type 3 player where canMoveDown allows it; for others it only sets
        // climbSpeed to 6 while on a ladder.
        if (doorOpen[6]) {
            //在转弯的话才能换方向
            if (player.type == 3) {
                if (player.direction != 3 &&
                        canMoveDown()
                ) {
                    player.direction = 3;
                    System.out.println("Turn Down!");
                }
            } else if ((!(
                    player.state == 8 ||
                            player.state == 16 ||
                            player.state == 6 ||
                            player.state == 5 ||
                            player.state == 14 ||
                            player.state == 9 ||
                            player.state == 20))
                    && player.onLadder
            ) {
                player.climbSpeed = 6;
            }
        }

        // Up climbs at -6 on a ladder and jumps from the ground with jumpSpeedY -19. The
        // horizontal jump speed is zeroed except in player stage 1. In player stage 5, up does
        // nothing.
        if (doorOpen[1]) {
            //在转弯的话才能换方向
            if (player.type == 3) {
                if (player.direction != 2 &&
                        canMoveUp()
                ) {
                    player.direction = 2;
                    System.out.println("Turn Up!");
                }
            } else {
                if ((!((player.state == 8) ||
                        player.state == 16 ||
                        player.state == 6 ||
                        player.state == 5 ||
                        player.state == 14 ||
                        player.state == 9 ||
                        player.state == 20))) {
                    if (player.stage == 5) {
                        if (dialog2.onGround) {
                        }
                    } else {
                        if (player.onLadder) {
                            player.climbSpeed = -6;
                        }
                        if (player.onGround) {
                            // 起跳
                            player.setState((byte) 3);
                            if (player.stage != 1) {
                                player.jumpSpeedX = 0;
                            }
                            player.jumpSpeedY = -19;
                        }
                    }
                }
            }
        }
        // doorOpen[0] jumps up and to the left from the ground. In the air, it reverses a
        // rightward state 2 player to speed -4.
        if (doorOpen[0] && (!(player.state == 8 ||
                player.state == 16 ||
                player.state == 6 ||
                player.state == 5 ||
                player.state == 14 ||
                player.state == 9 ||
                player.state == 20))) {
            // 向左跳
            if (player.onGround) {
                player.setState((byte) 3);
                player.direction = 1;
                player.jumpSpeedX = -6;
                player.jumpSpeedY = -19;
            } else {
                if ((player.state == 2) && (player.direction == 0)) {
                    // 如果在空中,则比走路慢。
                    player.speedX = -4;
                    // 要向左走
                    player.direction = 1;
                }
            }
        }

        // doorOpen[2] mirrors this to the right, with jumpSpeedX 6 and air speed 4.
        if (doorOpen[2] && (!(player.state == 8 ||
                player.state == 16 ||
                player.state == 6 ||
                player.state == 5 ||
                player.state == 14 ||
                player.state == 9 ||
                player.state == 20))) {
            // 向右跳
            if (player.onGround) {
                player.setState((byte) 3);
                player.direction = 0;
                player.jumpSpeedX = 6;
                player.jumpSpeedY = -19;
            } else {
                if ((player.state == 2) &&
                        player.direction == 1) {
                    player.speedX = 4;
                    player.direction = 0;
                }
            }
        }

        // 走到hintX处后往返一次，然后在两张地图之间切换
        if (this.exitRequested) {
            switch (stageTimeLeft) {
                case 0: {
                    chasing = true;
                    if (this.player.posX < this.hintX + 29) {
                        this.player.direction = 0;
                        this.player.speedX = 6;
                        this.player.setState((byte) 1);
                    } else {
                        this.player.posX = this.hintX + 29;
                        this.facingFlag = true;
                        this.stageTimeLeft = 1;
                    }
                    break;
                }
                case 1: {
                    this.player.direction = 1;
                    this.player.speedX = -6;
                    this.player.setState((byte) 1);

                    if (this.player.posX <= this.hintX + 8) {
                        this.player.posX = this.hintX + 8;
                        this.player.drawn = false;
                        this.facingFlag = false;
                        this.stageTimeLeft = 2;
                    }
                    break;
                }
                // Entering the alternate map saves the main-map position in cursorFrame/hitCount,
                // moves the player to cursorX/cursorY, resets the camera and takes bounds from
                // altTileMap. Leaving restores the saved position and the tileMap bounds.
                case 2: {
                    chasing = false;
                    this.player.drawn = true;
                    this.stageTimeLeft = 0;
                    this.exitRequested = false;
                    if (!this.dialogOpen) {
                        this.dialogOpen = true;
                        cameraX = 0;
                        cameraY = 0;
                        this.cursorFrame = this.player.posX;
                        this.hitCount = this.player.posY;
                        this.player.posX = this.cursorX;
                        this.player.posY = this.cursorY;
                        this.floorY2 = this.altTileMap.mapWidth;
                        this.ceilingY = this.altTileMap.mapHeight;
                    } else {
                        this.dialogOpen = false;
                        this.player.posX = this.cursorFrame;
                        this.player.posY = this.hitCount;
                        this.floorY2 = this.tileMap.mapWidth;
                        this.ceilingY = this.tileMap.mapHeight;
                    }
                    break;
                }
            }
        }

        this.actionLatch = false;

        // While on the alternate map only updateSprites runs; otherwise the full updateGame pass
        // runs.
        if (dialogOpen) {
            this.updateSprites();
            return;
        }
        this.updateGame();
    }
}
