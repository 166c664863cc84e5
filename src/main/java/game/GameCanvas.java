package game;

import java.util.Vector;

import app.game.TextResource;
import app.game.TileMap;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import app.resource.PackedImageBank;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Implementing Runnable lets a canvas be handed to a Thread, whose run call then executes on that
 * thread rather than the one delivering paint and key events.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Array fields are declared without allocation, so each stays null until assigned. Primitive
	 * fields start at zero or false unless given an initializer.
	 */
	public int[] scores;
	public boolean[] unlocked;
	public boolean[] keyStates;
	public boolean[] carUnlocked;
	public boolean[] cellLocked;
	/**
	 * These flags belong to the class rather than to one canvas, so their values carry over
	 * between GameCanvas instances while the class stays loaded.
	 */
	private static boolean paused;
	private static boolean musicEnabled;
	private static boolean fullscreen;
	private static boolean debugMode2;
	public boolean bonusMode;
	/**
	* True while the fade overlay rises toward a state change.
	*/
	private boolean scrolling;
	private Image backgroundImage;
	private Image backgroundImage2;
	/**
	* Also the fade overlay level, from 1 (none) to 255 (opaque).
	*/
	public int currentLevel;
	/**
	* State applied when the fade reaches 255.
	*/
	private int nextState;
	private boolean gameOver;
	private CharacterSprite dialog;
	private Sprite3[] sprites;
	// 玩家角色
	private static CharacterSprite player;
	private static boolean chasing;
	/**
	 * A byte holds -128 to 127, so a larger int cast into direction wraps around.
	 */
	private static byte lockState;
	private int originX;
	private int originY;
	private int leftLimit;
	private int cameraMode;
	private boolean escapeUsed;
	private int bonus;
	private boolean bossFight;
	private int baseY;
	// 屏幕宽度
	//屏幕宽度
	private int screenWidth;
	private int floorY;
	private int viewLeft;
	private int cameraTargetY;
	// 摄像头/场景偏移量
	//相机位置X
	private static int cameraX;
	//相机位置Y
	private static int cameraY;
	private static int animTimer;
	// 按键调整的水平偏移量
	private int cameraOffsetX;
	private int playerY;
	private int dragStart;
	private int floorY2;
	private int ceilingY;
	// 当前关卡ID
	public static int stageId;
	public int enteredLevel;
	private String message;
	// 生命值，小于等于0时玩家死亡
	public int lives2;
	/**
	* 0 means no checkpoint; the respawn then uses leftLimit.
	*/
	private int checkpointX;
	private int checkpointY;
	public int comboCount3;
	public static int level;
	// 敌人精灵数组
	private static Sprite3[] enemies;
	// 子弹精灵数组
	private Sprite3[] bullets;
	/**
	 * Vector synchronizes each call on its own, but a sequence such as a size check followed by an
	 * element read is not atomic. This list is public and static, so every canvas shares the one
	 * instance.
	 */
	public static Vector effects;
	private static Vector pendingSprites;
	private boolean collidedThisFrame;
	private int fireCounter;
	public static Sprite3 activeMenu;
	private Sprite3 bossSprite;
	private Sprite3 anchorSprite;
	private static Sprite3 exitSprite;
	private static Sprite3[] gameSprites;
	public int phase2;
	private int lastActorType;
	private int bossStep;
	private Sprite3 bossSprite2;
	private int animationPhase;
	private byte[] saveData;
	private int[] scoreTable;
	private int[] timeTable;
	private boolean promptShown;
	private boolean levelLoaded;
	private TextResource mapLoader;
	private static int bgmId;
	// 地图数据
	private TileMap tileMap;
	// 另一个地图
	private TileMap altTileMap;
	private TileMap[] fontImages;
	private int cursorX;
	private int cursorY;
	private int cursorFrame;
	private int hitCount;
	//当前状态
	private int cellSize;
	//上一个状态
	private int prevState;
	//待切换的状态，-1 表示没有
	private int hoverY;
	private int blinkTick;
	// 游戏屏幕对象
	private GameScreen hud;
	private int bottomY;
	private Sprite3[] bossMenus;
	private Vector spriteList;
	private boolean dialogOpen;
	private boolean actionLatch;
	private int lastPlayerX;
	private PlayerSprite[] actors;
	private boolean hasSavedPosition;
	private boolean facingFlag;
	private boolean exitRequested;
	private int stageTimeLeft;
	private int hintX;
	private int hintY;
	private static Sprite3 dialog2;
	private int[][] viewPoints;
	private int[][] viewPoints2;
	private int[] offsetX;
	private int[] columnOffsets;
	private int[] platformW;
	private int[] heights;
	private boolean active;
	private int cursor;
	private boolean rideActive;
	//载运过程的阶段 0~3
	private int comboCount2;
	/**
	* False while the stepped loader runs; set once the progress bar is full.
	*/
	public boolean redrawNeeded;
	private int bossState;
	private boolean bossWaiting;
	private int bossTimer;
	private int animationTotal;
	private String hudLabel;
	private byte gameMode;
	private boolean[] collectedKeys;
	private int messageTimer2;
	private int leftBound;
	private int pendingLevel;
	private String helpText;
	private int[][] bonusTable;
	private int lastWinState;
	private int animationSpeed;
	private int animationLength;
	private int animTick;
	private int[] bounceOffset;
	private int[] bounceSpeed;
	private boolean bossMoving;
	private boolean pickupShown;
	private int pickupX;
	private int pickupY;
	private String pickupText;
	private int bottomBound;
	private int backgroundId;
	private String[] texts;
	private byte[] rawData;
	private int dialogIndex;
	private int keyHoldTimer;
	private int dialogLineCount;
	private boolean textScrolling;
	private int cancelCount;
	private int scenePart;
	private int scenePhase;
	private int letterbox;
	private int bannerHeight;
	private int iconBlink;
	/**
	* Held-key flags read by the player update. Here 1 is for the KEY_NUM2 side, 3 for KEY_NUM4, 5
	* for KEY_NUM6, 6 for KEY_NUM8, 0 for KEY_NUM1, 2 for KEY_NUM3, and 4 is set by confirm in
	* state 2. Cutscenes set them too, to move the player.
	*/
	public boolean[] doorOpen;
	private boolean isPlayerMode;
	private boolean isWalkerMode;
	private boolean isSpringMode;
	private boolean downPressed;
	private boolean firePressed;
	private boolean isSpikeMode;
	private boolean debugMode;
	private int footerFrame;
	private boolean bossAlive;
	// 碰撞效果X坐标
	private int effectX;
	// 碰撞效果Y坐标
	private int effectY;
	private int[] waterWaves;
	private int waterTimer;
	private int bgHeight;
	private int bgScroll;
	private int cursorRow;
	private int menuAlpha;
	private int cursorAlpha;
	private int[] spawnQueue;
	/**
	* Loading progress from 0 to 152; divided by 5, it also picks the loading step.
	*/
	public static int frameRate;
	private byte[] wrappedLines;
	private int menuIndex;
	private int selection;
	private int lastSelection;
	private int animFrame;
	/**
	 * These are blank static finals, so each must be assigned exactly once while the class
	 * initializes. After that the reference is fixed, but the array elements can still change.
	 */
	private static final int[] columnX;
	private static final int[] cursorXsAlt;
	private int bossHealth;
	private int cursorIndex2;
	private boolean collisionFlag;
	private int jumpTimer;
	private int fireTimer;
	private int obstacleX;
	private int obstacleFrame;
	private int lightLevel;
	private int dropOffset;
	private int dayTimer;
	private int frameCounter;
	private int selection5;
	private boolean invincible;
	private boolean dead;
	private boolean inventoryOpen;
	private int ballX;
	private int ballY;
	private int blockCount2;
	private int aimAngle;
	private int aimStep;
	private byte craftingType;
	private int blinkTick3;
	private int effectKind;
	/**
	* Parallel arrays for five slots, indexed 0..4. initBullet and checkEnemyHit keep within that
	* range.
	*/
	private byte[] bulletFrame;
	private byte[] bulletTimer;
	private byte[] bulletSpeed;
	private byte[] bulletState;
	private int[] bulletPosX;
	private int[] bulletPosY;
	private boolean[] bulletActive;
	private byte cursorIndex;
	private int merchantStock;
	private int lives;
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
	private int[] particleX;
	private int[] particleY;
	private int[] particleSpeed;
	private int[] particleH;
	private int[] particleColor;
	private int[][] levelGrid;
	private byte animFrame2;
	private int introX;
	private int introY;
	private int introVelX;
	private int chestCount;
	private int dayAlpha;
	private Image[] chestImages;
	private int guideX;
	private int guideY;
	private static String[] decodedStrings;
	private static byte[] data;
	/**
	 * Field initializers run during construction, before the constructor body. decodeKey's 0
	 * matches the default, while keyByte starts at 2.
	 */
	private int callCounter = 0;
	private int frameInterval = 64;
	private long endTime = 2048L;
	private static long elapsedTime = 0L;
	private static MIDlet midlet;
	private Image logo;
	private byte keyByte = 2;
	/**
	 * The buffer is fixed at 256 bytes, and the final reference cannot be replaced. Any index into
	 * it must stay between 0 and 255, or the access throws ArrayIndexOutOfBoundsException.
	 */
	private final byte[] keyBuffer = new byte[256];
	private int bufferHead;
	private int bufferTail;
	private int bufferSize;
	private int h1;
	private int h2;
	private int blockIndex;
	private int blockCount;
	private long blockTime;
	private int blockFlags;
	private byte[] blockData;
	private int[] blockOffsets;
	private static int blockTotal;
	/**
	 * None of these statics is final, so any code in the class can overwrite them. Several share a
	 * starting value: hashSeed0, hashSeed6 and hashSeed8 all start at 532424243, hashSeed1 and
	 * checkValue9 at 163930757, and hashSeed11 and hashSeed14 at 635523310. The long fields take
	 * int literals, which widen with their sign kept, so hashSeed5 starts at -1700968995 rather
	 * than a large positive value.
	 */
	private static int hashSeed0 = 532424243;
	private static long hashSeed1 = 163930757;
	private static int hashSeed2 = -624049017;
	private static long hashSeed3 = 286419467;
	private static int hashSeed4 = 533729915;
	private static long hashSeed5 = -1700968995;
	private static int hashSeed6 = 532424243;
	private static long hashSeed7 = -779149751;
	private static int hashSeed8 = 532424243;
	private static long checkValue9 = 163930757;
	private static int hashSeed10 = -1578992800;
	private static long hashSeed11 = 635523310;
	private static int hashSeed12 = -1262078932;
	private static long hashSeed13 = -1484669029;
	private static int hashSeed14 = 635523310;
	private static long hashSeed15 = 3172137;
	private static int checkValue16 = 3172470;
	private static long checkValue17 = 466668252;
	private static int hashSeed18 = 19551;
	private static long hashSeed19 = 541156400;

	/**
	 * Tab positions of the in-game menu: columnX for the plain labels (26, 26, 39 and 26 wide),
	 * cursorXsAlt for the highlighted ones (37, 35, 51 and 36 wide), both centred on 30, 90, 150
	 * and 210.
	 */
	static
	{
		columnX = new int[] { 17, 77, 131, 197 };
		cursorXsAlt = new int[] { 12, 73, 125, 192 };
	}

	/**
	 * The world that GameScreen builds on its loader thread. Array sizes follow the save record:
	 * 4 mini-game scores, 4 mini-game unlocks, 16 items seen, 5 time-machine parts and 17 map
	 * nodes, of which only the first stage starts open.
	 */
	public GameCanvas( final GameScreen screen )
	{
		this.hud = screen;
		this.scores = new int[4];
		this.unlocked = new boolean[4];
		this.keyStates = new boolean[16];
		this.carUnlocked = new boolean[5];
		this.cellLocked = new boolean[17];
		this.cellLocked[0] = true;
		// Max hearts for play that starts from the mini-game menu or from the map without a save:
		// only a new game and a loaded save set them, and a stage loads with lives2 = level.
		GameCanvas.level = 2;
		// The fishing hook swings by this many degrees a frame; no piece sets it (the value is a
		// guess), and at 0 the hook never swings.
		this.aimStep = 2;
		this.doorOpen = new boolean[11];
		GameCanvas.effects = new Vector();
		GameCanvas.pendingSprites = new Vector();
		this.screenWidth = 240;
		this.floorY = 320;
		// Map nodes in the order of lookupIndex: main stages 1-8, side stages 1-4, the four
		// mini-games and the boss. The map is 321 px wide; nodes right of 240 are reached by
		// the slide that paintMap does for the stages on the right half.
		this.bonusTable = new int[][] { { 30, 250 }, { 70, 215 }, { 115, 185 }, { 160, 160 }, { 200, 130 },
				{ 250, 110 }, { 285, 150 }, { 300, 200 }, { 60, 285 }, { 125, 245 }, { 175, 215 },
				{ 270, 245 }, { 40, 180 }, { 95, 140 }, { 260, 185 }, { 290, 265 }, { 300, 90 } };
		// Blocks that the drill car breaks: tile set, x and y of each 48x24 block, plugging the
		// ground under the car on stage 1 (car at 1754,197) and on stage 7 (car at 2140,362).
		this.viewPoints = new int[][] { { 0, 1748, 240 }, { 0, 1748, 264 } };
		this.viewPoints2 = new int[][] { { 3, 2134, 456 }, { 3, 2134, 480 } };
		// drawBackground tiles this black square with the fade alpha.
		final int[] black = new int[30 * 30];
		for ( int i = 0; i < black.length; i++ )
		{
			black[i] = 0xFF000000;
		}
		this.backgroundImage = Image.createRGBImage( black, 30, 30, true );
	}

    // 更新画面附近的子弹，满足条件时切换为攻击状态
    private void updateBullets(int x, int y) {
        Sprite3 projectile = null;
        for (int i = 0, len = this.bullets.length; i < len; i++) {
            if (bullets[i] == null) {
                continue;
            }
            projectile = bullets[i];
            if (!projectile.active) {
                // 在画面外，回收此子弹
                if (-cameraX - this.screenWidth / 2 >= projectile.spawnX + projectile.width ||
                        projectile.spawnX >= -cameraX + this.screenWidth * 3 / 2) {
                    projectile.reset();
                }
                continue;
            }

            if (projectile.variant == lastActorType &&
                    lastActorType != 0) {
                projectile.triggered = true;
            }

            // 不在画面之外
            if (-cameraX - screenWidth / 2 < projectile.posX + projectile.width &&
                    projectile.posX < -cameraX + screenWidth * 3 / 2) {
                projectile.triggered = true;
                if (projectile.variant != 0) {
                    // Only a nonzero group is recorded, and the value carries over to later
                    // bullets and later frames.
                    lastActorType = projectile.variant;
                }
            } else {
                projectile.triggered = false;
                continue;
            }

            // 执行子弹的位移和动画
            if ((projectile.isMoving && projectile.triggered && !projectile.frozen) ||
                    projectile.state == 8) {
                moveSprite(projectile);
            }

            if (projectile.state != 8 &&
                    projectile.triggered) {
                // The center is taken before update(), so the range tests use the position from
                // before this frame's update.
                int px = projectile.posX + projectile.width / 2;
                int py = projectile.posY + projectile.height / 2;
                projectile.update(x, y);
                if (projectile.type == 1) {
                    // 目标在水平50像素以内且垂直方向足够接近
                    if (projectile.state != 5 &&
                            projectile.state != 2 &&
                            Math.abs(y - py) <= player.height + projectile.height &&
                            Math.abs(x - px) <= 50) {
                        // Facing right (direction 0), the player must be at least 10 px ahead of
                        // the center and more than 40 px short of maxX. Facing left, the same rule
                        // applies against minX.
                        if (projectile.dir == 0) {
                            if (x < (projectile.maxX - 40) &&
                                    x - px >= 10) {
                                projectile.setState((byte) 5);
                            }
                        } else if (projectile.dir == 1 &&
                                x > (projectile.minX + 40) &&
                                (px - x) >= 10) {
                            projectile.setState((byte) 5);
                        }
                    }
                } else if (projectile.type == 6 &&
                        projectile.state != 5 &&
                        !projectile.glowing
                ) {
                    // Type 6 turns to face the player before entering state 5. A busy one is left
                    // alone.
                    if (Math.abs(x - px) <= 50 &&
                            Math.abs(y - py) < player.height) {
                        if (x < px) {
                            projectile.dir = 1;
                        } else {
                            projectile.dir = 0;
                        }
                        projectile.setState((byte) 5);
                    }
                }
            }
        }
    }

    // 更新activeMenu并检测它与敌人、子弹的碰撞
    private void updateActiveMenu() {
        if (GameCanvas.activeMenu != null) {
            // This range is exactly one screen, with no half-screen margin. Leaving it, or going
            // inactive, clears the shared reference, and nothing below runs for it afterwards.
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
        Sprite3 enemy, bullet;
        int len;
        if (enemies != null) {
            len = enemies.length;
            for (int i = 0; i < len; i++) {
                if (enemies[i] != null) {
                    enemy = enemies[i];
                    if (enemy.active) {
                        // Only types 1, 2 and 3 can be hit.
                        if (enemy.type == 1 || enemy.type == 2 || enemy.type == 3) {
                            if (GameCanvas.activeMenu.intersects(enemy)) {
                                this.collides(GameCanvas.activeMenu, enemy);
                                // Each hit sets bossAlive and overwrites effectX/effectY, so after
                                // several hits in one frame the last one decides where the effect
                                // is drawn.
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
                                if (GameCanvas.activeMenu.intersects(bullet)) {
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
        // 240 is the homing range. Targets at distance 240 or more are never picked.
        long nearestDist = 240;

        Enumeration e = effects.elements();
        while (e.hasMoreElements()) {
            sprite = (Sprite3) e.nextElement();
            // Only type 1 entries in effects are handled here. updateEnemyShots handles every
            // other type.
            if (sprite.type != 1) {
                continue;
            }

            if (!sprite.active) {
                continue;
            }

            // A shot outside the wide band is only deactivated here. It stays in effects.
            if (-GameCanvas.cameraX - this.screenWidth / 2 >= sprite.posX + sprite.width ||
                    sprite.posX >= -GameCanvas.cameraX + this.screenWidth * 3 / 2) {
                // 超出范围，停用此子弹
                sprite.active = false;
            } else {
                // A state 12 shot neither moves nor hits enemies, but it still looks for a target
                // and runs the hit test against bullets below.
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
                                if (sprite.intersects(enemies[j])) {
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
                // The range resets for every shot, so one shot's nearest target does not limit the
                // next.
                nearestDist = 240;

                for (int i = 0; this.bullets != null && i < this.bullets.length; i++) {
                    if (this.bullets[i] == null || !this.bullets[i].active) {
                        continue;
                    }
                    if (!this.inView(this.bullets[i].hitX,
                            this.bullets[i].hitY,
                            bullets[i].hitWidth,
                            this.bullets[i].hitHeight)) {
                        continue;
                    }

                    // 目标必须在子弹前进方向的一侧
                    if (!((nearestTarget.dir == 0 &&
                            this.bullets[i].hitX > nearestTarget.hitX + 25)
                            || (nearestTarget.dir == 1 &&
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

                    // This is the Euclidean distance between the two centers, using FixedMath. For
                    // dx 30 and dy 40 it gives 50.
                    long distance = FixedMath.toInt(
                            FixedMath.sqrt(
                                    FixedMath.fromInt((globalX) * (globalX) +
                                            (globalY) * (globalY)
                                    )
                            )
                    );

                    // The comparison is strict, so on a tie the earlier array entry is kept.
                    if (nearestDist > distance) {
                        nearestDist = distance;
                        target = this.bullets[i];
                    }
                }

                // Enemies are searched only when no bullet is in range, so bullets always take
                // priority as homing targets.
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

                        if (!((nearestTarget.dir == 0 &&
                                enemies[i].hitX > nearestTarget.hitX + 25)
                                || (nearestTarget.dir == 1 &&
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
                            // Bullets can be hit only while inside the visible screen itself, not
                            // the wider band.
                            if (!(
                                    -cameraX < bullet.posX + bullet.width &&
                                            bullet.posX < -cameraX + this.screenWidth
                            ))
                                continue;

                            if (bullet.state != 8) {
                                if (sprite.intersects(bullet)) {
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
        // This local shadows the static field of the same name and refers to the same Vector.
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

            // In stage 104 each type 5 projectile takes 3 hp from bossSprite2 and is spent. With
            // hp 5 the first hit leaves 2 and gives state 6, and the second leaves -1 and gives
            // state 8.
            if (stageId == 104 &&
                    (projectile.type == 5) &&
                    (bossSprite2 != null) &&
                    (projectile.intersects(bossSprite2))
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
        // Nothing in this method runs unless redrawNeeded is set.
        if (!redrawNeeded) {
            return;
        }

        // Mode 2 only counts keyHoldTimer down while doorOpen[4] is held, and skips all other
        // logic.
        if (cellSize == 2) {
            if (doorOpen[4]) {
                keyHoldTimer--;
            }
            return;
        }

        // These modes skip the frame entirely. Every other mode skips it only while story text is
        // showing.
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
                if (GameScreen.scrolling) {
                    return;
                }
                break;
            }
        }

        if (lives2 <= 0) {
            // Death switches to state 16 unless the player is already in state 14.
            if (player.state != 14) {
                player.setState((byte) 16);
            }
        }

        // 判断关卡是否完成
        if (!levelLoaded) {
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

        if (levelLoaded) {
            // Mode 11 is entered only when animationLength is 0. Until then completion is recorded
            // but the mode stays as it is.
            if (cellSize != 11 &&
                    this.animationLength == 0) {
                changeState(11);
            }
        }
        // In mode 11 the frame stops once the player has landed.
        if (cellSize == 11) {
            if (player.onGround) {
                return;
            }
        }

        // Stages 100 and 102 never reach input handling or updateGame from here.
        if (stageId == 100 || stageId == 102) {
            return;
        }
        if ((stageId == 101 || stageId == 103 || stageId == 104) && cellSize == 13) {
            return;
        }

        if (cellSize == 22) {
            switch (stageId) {
                case 101:
                case 104: {
                    if (!GameScreen.scrolling) {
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
                        // Stage 103 intro: the camera pans 5 px per frame until cameraX reaches
                        // -(floorY2 - 240), holds for 30 frames, then pans back to 0. With floorY2
                        // at 1000 the outward pan stops at -760 after 152 frames.
                        case 0: {
                            this.bossMoving = true;
                            cameraX -= 5;
                            cameraY -= 5;

                            // cameraX and cameraY move by the same amount, so they return to 0
                            // together and the check in state 2 ends the pan.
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
                        case 2: {
                            cameraX += 5;
                            cameraY += 5;

                            if (!(cameraX >= 0 &&
                                    cameraY >= 0)) {
                                break;
                            }

                            this.bossState = 3;
                            // bossState 3 then waits for the story text to be closed before
                            // returning to mode 0.
                            this.hud.showStory("静香将自动前进，在分岔口按方向键改变静香的前进方向。一旦走入死胡同则游戏失败。",
                                    true);
                            this.bossMoving = false;
                            break;
                        }
                        case 3: {
                            if (!GameScreen.scrolling) {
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

        if (player.type == 5
                && cellSize == 0) {
            // Type 5 in mode 0 rises 3 px while doorOpen[4] is held, clamped at 0. Otherwise it
            // falls 2 px.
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

        // doorOpen[9] and doorOpen[10] push the offset toward +50 and -50 in steps of 5, and it
        // eases back to 0 when released. Because 50 is a multiple of 5 it lands exactly on 0.
        // Holding both cancels out.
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

        // This is the same scheme for playerY, with steps of 2 and limits of ±30.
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

        // In these states (8, 16, 6, 5, 14, 9, 20) directional input is ignored. A type 3 player
        // only changes direction, and only when the turn is allowed.
        if (doorOpen[3]) {
            //在转弯的话才能换方向
            if (player.type == 3) {
                if (player.dir != 1 &&
                        canMoveLeft()) {
                    player.dir = 1;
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
                player.velX = (player.state == 2 ? -4 : -6);
                // 要向左走
                player.dir = 1;
                // animTimer moves 3 per frame toward viewLeft + screenWidth / 2, with a 3 px dead
                // band so it does not oscillate.
                if (animTimer < (viewLeft + screenWidth / 2)) {
                    animTimer += 3;
                } else if (
                        animTimer > (viewLeft + screenWidth / 2 + 3)
                ) {
                    animTimer -= 3;
                }
            }
        }

        if (doorOpen[5]) {
            //在转弯的话才能换方向
            if (player.type == 3) {
                if (player.dir != 0 &&
                        canMoveRight()) {
                    player.dir = 0;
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
                // In stage 5 right input flips dialog2 instead of moving, so dialog2 must be a
                // CharacterSprite2 here.
                if (player.stage == 5) {
                    ((CharacterSprite2) dialog2).flipped = true;
                    player.armed = true;
                } else {
                    // 如果在空中,则比走路慢。
                    player.velX = (player.state == 2 ? 4 : 6);
                    // 要向右走
                    player.dir = 0;
                }

                // Moving right steers animTimer toward viewLeft instead of the screen middle.
                if (animTimer > viewLeft) {
                    animTimer -= 3;
                } else if (
                        animTimer < (viewLeft - 3)
                ) {
                    animTimer += 3;
                }
            }
        }

        if (doorOpen[6]) {
            //在转弯的话才能换方向
            if (player.type == 3) {
                if (player.dir != 3 &&
                        canMoveDown()
                ) {
                    player.dir = 3;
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
                    && player.floating
            ) {
                player.velY = 6;
            }
        }

        if (doorOpen[1]) {
            //在转弯的话才能换方向
            if (player.type == 3) {
                if (player.dir != 2 &&
                        canMoveUp()
                ) {
                    player.dir = 2;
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
                        if (player.floating) {
                            player.velY = -6;
                        }
                        // A player that is on a ladder and on the ground gets both the climb speed
                        // and the jump.
                        if (player.onGround) {
                            // 起跳
                            player.setState((byte) 3);
                            // Only stage 1 keeps horizontal momentum when jumping straight up.
                            if (player.stage != 1) {
                                player.jumpSpeedX = 0;
                            }
                            player.knockbackY = -19;
                        }
                    }
                }
            }
        }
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
                player.dir = 1;
                player.jumpSpeedX = -6;
                player.knockbackY = -19;
            } else {
                // In the air (state 2) a diagonal input only reverses a player facing the other
                // way, at the slower speed of 4.
                if ((player.state == 2) && (player.dir == 0)) {
                    // 如果在空中,则比走路慢。
                    player.velX = -4;
                    // 要向左走
                    player.dir = 1;
                }
            }
        }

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
                player.dir = 0;
                player.jumpSpeedX = 6;
                player.knockbackY = -19;
            } else {
                if ((player.state == 2) &&
                        player.dir == 1) {
                    player.velX = 4;
                    player.dir = 0;
                }
            }
        }

        // 走到hintX处后往返一次，然后在两张地图之间切换
        if (this.exitRequested) {
            // Exit sequence: walk right to hintX + 29, walk back to hintX + 8 and hide the player,
            // then toggle between the two maps. Positions snap to the exact targets so a 6 px step
            // cannot overshoot.
            switch (stageTimeLeft) {
                case 0: {
                    chasing = true;
                    if (this.player.posX < this.hintX + 29) {
                        this.player.dir = 0;
                        this.player.velX = 6;
                        this.player.setState((byte) 1);
                    } else {
                        this.player.posX = this.hintX + 29;
                        this.facingFlag = true;
                        this.stageTimeLeft = 1;
                    }
                    break;
                }
                case 1: {
                    this.player.dir = 1;
                    this.player.velX = -6;
                    this.player.setState((byte) 1);

                    if (this.player.posX <= this.hintX + 8) {
                        this.player.posX = this.hintX + 8;
                        this.player.enabled = false;
                        this.facingFlag = false;
                        this.stageTimeLeft = 2;
                    }
                    break;
                }
                case 2: {
                    chasing = false;
                    this.player.enabled = true;
                    this.stageTimeLeft = 0;
                    this.exitRequested = false;
                    if (!this.dialogOpen) {
                        // The main-map position is saved in cursorFrame/hitCount and restored when
                        // switching back. floorY2 and ceilingY take their bounds from whichever
                        // map is active.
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

        // actionLatch is cleared only on frames that reach this point.
        this.actionLatch = false;

        // While the alternate map is active only sprites are updated, and updateGame is skipped.
        if (dialogOpen) {
            this.updateSprites();
            return;
        }
        this.updateGame();
    }

    /**
     * Releasing a key clears its slot in doorOpen: 1 is UP/2, 6 is DOWN/8, 3 is LEFT/4, 5 is
     * RIGHT/6, 4 is FIRE/5, 0 is key 1 and 2 is key 3. Only LEFT and RIGHT break out of the switch
     * to reach the speedX reset. Every other key returns early.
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
        // While chasing is set, for example while riding or during a scripted walk, releases are
        // ignored, so held flags and speeds stay as they are.
        if (chasing) {
            return;
        }
        switch (keyCode) {
        case -1: //上( UP )
        case '2': //数字键2
            doorOpen[1] = false;
            // In stage 2 vertical motion is driven by held keys, so releasing UP or DOWN stops it.
            if (player.stage == 2) {
                player.velY = 0;
            }
            return;
        case -2: //下( DOWN )
        case '8': //数字键8
            doorOpen[6] = false;
            if (player.stage == 2) {
                player.velY = 0;
            }
            return;
        case -3: //左( LEFT )
        case '4': //数字键4
            // In any other stage a LEFT release does nothing, and horizontal speed is kept.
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
            // In stage 5 a RIGHT release also resets dialog2 and player.armed. dialog2 must then
            // be a non-null CharacterSprite2.
            if (player.stage == 5) {
                ((CharacterSprite2) dialog2).flipped = false;
                player.armed = false;
            }
            break;
        case -5: //开火(FIRE)
        case '5': //数字键5
            if ((player.stage == 0)
                    || (player.stage == 2)) {
                doorOpen[4] = false;
            }
            // A type 2 player also clears slot 1 on a FIRE release, the same slot as UP.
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
            // Leaving state 4 on release of key 1 or 3 drops the player back to state 2.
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
        player.velX = 0;
    }

    /**
     * Checks one sprite against every object class in a fixed order: exit, boss, anchor, boss
     * menus, enemies, pending sprites, effects, bullets. It skips inactive, dead (state 8) and
     * non-collidable sprites. pendingSprites and effects must be non-null.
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
        if (exitSprite != null && !((Sprite2) exitSprite).flag) {
            if (sprite.intersects(exitSprite)) {
                isAbove(sprite, exitSprite);
            }
        }
        // Moving off the boss or the anchor ends a pause opened by beginPause. endPause has no
        // effect on pauses set any other way.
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
                // The view test keeps only objects overlapping the screen horizontally. With
                // cameraX = -100 and screenWidth = 240 the view spans 100..340, so posX 80 with
                // width 30 is visible because 110 > 100.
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
                    collidedThisFrame = true;
                    isAbove(sprite, sprite4);
                }
            }
        }
        boolean sawEffect = false;
        // sawEffect collects hits from effects and bullets only, and becomes collidedThisFrame at
        // the end.
        Enumeration effectList = effects.elements();
        while (effectList.hasMoreElements()) {
            Sprite3 effect = (Sprite3) effectList.nextElement();
            if (effect.active && ((-cameraX < effect.posX + effect.width) && (effect.posX < (-cameraX + screenWidth)))) {
                if (sprite.intersects(effect)) {
                    sawEffect = true;
                    isAbove(sprite, effect);
                } else if (stageId == 104 && effect.type == 5
                        && rectsOverlap(((CharacterSprite) sprite).x,
                        ((CharacterSprite) sprite).y,
                        ((CharacterSprite) sprite).w,
                        ((CharacterSprite) sprite).h,
                        effect.hitX,
                        effect.hitY,
                        effect.hitWidth,
                        effect.hitHeight)) {
                    effect.velY = -20;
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
                            // The effect point is recorded only when isAbove returns true, which
                            // happens only for Actor objects.
                            if (isAbove(sprite, sprite5)) {
                                effectX = sprite5.posX + sprite5.width / 2;
                                effectY = sprite5.posY + sprite5.height / 2;
                            }
                        } else if (!sprite.invincible
                                && sprite.hitWidth > 0 && sprite.hitHeight > 0
                                && sprite5.attackW > 0 && sprite5.attackH > 0
                                && sprite.hitX < sprite5.attackX + sprite5.attackW
                                && sprite5.attackX < sprite.hitX + sprite.hitWidth
                                && sprite.hitY < sprite5.attackY + sprite5.attackH
                                && sprite5.attackY < sprite.hitY + sprite.hitHeight) {
                            // 被敌人的攻击框击中
                            sawEffect = true;
                            sprite.invincible = true;
                            if (((CharacterSprite) sprite).stage != 3) {
                                lives2--;
                            }
                            if (lives2 <= 0) {
                                lives2 = 0;
                                sprite.state = 16;
                            } else {
                                // On the ground the hit knocks the sprite sideways. In the air it
                                // only cancels vertical speed.
                                if (sprite.velY == 0) {
                                    sprite.velX = ((sprite.dir == 1) ? 5 : -5);
                                } else {
                                    sprite.velY = 0;
                                }
                                if (sprite.state != 4 && ((CharacterSprite) sprite).stage != 3) {
                                    sprite.setState((byte) 6);
                                }
                            }
                        } else if (!sprite5.invincible
                                && sprite.attackW > 0 && sprite.attackH > 0
                                && sprite5.hitWidth > 0 && sprite5.hitHeight > 0
                                && sprite.attackX < sprite5.hitX + sprite5.hitWidth
                                && sprite5.hitX < sprite.attackX + sprite.attackW
                                && sprite.attackY < sprite5.hitY + sprite5.hitHeight
                                && sprite5.hitY < sprite.attackY + sprite.attackH) {
                            // 攻击敌人
                            bossAlive = true;
                            effectX = sprite5.posX + sprite5.width / 2;
                            effectY = sprite5.posY + sprite5.height / 2;
                            sprite5.hp -= 2;
                            if (sprite5.hp <= 0) {
                                sprite5.hp = 0;
                                sprite5.state = 8;
                                sprite5.velY = -5;
                                sprite5.velX = ((sprite.dir == 1) ? -2 : 2);
                            } else {
                                sprite5.invincible = true;
                            }
                            System.out.println("sprite.hp = " + sprite5.hp);
                        }
                    }
                }
            }
        }
        // Only effect or bullet contact in this call leaves the flag set. Any earlier assignment
        // in this call is replaced.
        collidedThisFrame = sawEffect;
    }

    private static void beginPause(byte subject) {
        chasing = true;
        lockState = 1;
    }

    /**
     * lockState becomes -1, so repeated calls do nothing until the next beginPause.
     */
    private static void endPause(byte subject) {
        if (lockState == 1 && chasing) {
            chasing = false;
            lockState = -1;
        }
    }

    /**
     * Applies the effect of touching actor to a player-type sprite. It returns true only for an
     * Actor contact that is resolved. Pickups, hazards and balls return false.
     */
    private boolean isAbove(Sprite3 sprite, Sprite3 actor) {
        if (sprite instanceof CharacterSprite || sprite instanceof CharacterSprite2) {
            if (actor instanceof Sprite2) {
                switch (actor.type) {
                case 0:
                case 47:
                    // Type 0 is always collected. Type 47 is collected only while it is not moving
                    // upward.
                    if (actor.type != 0 && (actor.type != 47 || actor.velY < 0)) {
                        break;
                    }

                    // On stages 101 and 103 pickups count toward bonusCount. Elsewhere every 100th
                    // pickup gives one combo (capped at 9) and resets phase2 to 0.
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
                    // Lives can never exceed level.
                    if (lives2 < level) {
                        lives2++;
                    }
                    actor.setState((byte) 8);
                    break;
                case 5:
                    actor.setState((byte) 8);
                    // level is capped at 5, and the new slot is filled at once.
                    if (level < 5) ++level;
                    if (lives2 < level) {
                        lives2++;
                    }
                    // fullscreen, debugMode2, paused and musicEnabled act here as show-once flags
                    // for the story hints. Because they are static, each hint appears only once
                    // per run.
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
                    ((CharacterSprite) sprite).kind = (byte) ((((Sprite2) actor).kind + 1));
                    actor.setState((byte) 8);
                    showMessage(player.kind == 1 ? Resources.weaponNames[0] : Resources.weaponNames[1]);
                    markChecked(player.kind == 1 ? 0 : 1);
                    break;
                case 9:
                    markChecked(11);
                    actor.setState((byte) 8);
                    // Mounting forces stage 0 and sets chasing, which blocks key-release handling
                    // while riding.
                    player.setStage((byte) 0);
                    if (player.state == 4) {
                        player.setState((byte) 2);
                    }
                    player.floating = false;
                    player.velX = 0;
                    clearKeyFlags();
                    chasing = true;
                    rideActive = true;
                    comboCount2 = 0;

                    if (!debugMode2) {
                        hud.showStory("\u4e07\u80fd\u7f30\u7ef3\u53ef\u4ee5\u9a6f\u670d\u9a91\u4e58\u5927\u7329\u7329\uff0c\u649e\u98de\u6cbf\u9014\u654c\u4eba\uff0c\u63092\u952e\u53ef\u8df3\u8dc3\u3002", true);
                        debugMode2 = true;
                    }
                    break;
                case 10:
                    // Flight puts the sprite in stage 2 and state 4, floating and stopped, and
                    // clears the riding state and dialog2.
                    clearKeyFlags();
                    markChecked(7);
                    dialog2 = null;
                    rideActive = false;
                    comboCount2 = 0;
                    actor.setState((byte) 8);
                    sprite.setState((byte) 4);
                    ((CharacterSprite) sprite).setStage((byte) 2);
                    sprite.floating = true;
                    sprite.onGround = false;
                    sprite.velX = 0;
                    sprite.velY = 0;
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
                    // enemies must be non-null here. Only on-screen enemies of type 1 to 3 are
                    // sent to state 6.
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
                    if (sprite.invincible) {
                        return false;
                    }
                    sprite.invincible = true;
                    // In stage 3 the hit costs no life and instead marks a collision.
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
                    if (sprite.velY == 0) {
                        sprite.velX = ((sprite.dir == 1) ? 5 : -5);
                        sprite.velY = -2;
                    } else {
                        sprite.velY = 0;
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

                    sprite.velX = 2;
                    sprite.setState((byte) 1);
                    sprite.dir = (byte) 0;
                    // bossSprite must be non-null. The sprite walks right at speed 2. Reaching the
                    // 1-pixel strip 45 px into the boss box switches it to stage 4.
                    if (rectsOverlap(sprite.hitX, sprite.hitY, sprite.hitWidth, sprite.hitHeight, bossSprite.hitX + 45, bossSprite.hitY, 1, bossSprite.hitHeight)) {
                        ((CharacterSprite) sprite).setStage((byte) 4);
                    }
                    break;
                case 18:
                    markChecked(8);
                    // This is a landing test. It applies only while falling and only when the
                    // bottom 10 px of the sprite's box overlaps the actor. For boxY 100 and boxH
                    // 30 that strip is 120..130.
                    if (sprite.velY > 0
                            && rectsOverlap(sprite.hitX, sprite.hitY + sprite.hitHeight
                                    - 10, sprite.hitWidth, 10, actor.hitX, actor.hitY, actor.hitWidth, actor.hitHeight)) {
                        // While the actor is not in state 11 the sprite snaps on top of it, with
                        // offsets depending on sprite type. It sits 2 px lower when the actor is
                        // in state 10 on frame 1. State 11 instead launches the sprite with speedY
                        // -36.
                        if (actor.state != 11) {
                            int offset = sprite.type == 0 ? 2 : 6;
                            int floatOffset = (actor.state == 10 && actor.frame == 1) ? 2 : 0;
                            byte dir = sprite.dir;
                            sprite.posX = actor.posX + offset;
                            int hmm = sprite.type == 0 ? 21 : 18;
                            sprite.posY = actor.posY - hmm + floatOffset;
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.state = 9;
                            actor.state = 10;
                        } else {
                            actor.state = 11;
                            sprite.velY = -36;
                            sprite.frame = 0;
                            sprite.state = 2;
                            sprite.ducking = true;
                        }
                    }
                    break;
                case 19:
                    // The latch is set only on the ground. Touching any other Spring type clears
                    // it below.
                    if (sprite.onGround) {
                        actionLatch = true;
                    }
                    break;
                case 20:
                    markChecked(6);
                    // Centers the sprite on the actor. Actor posX 100 and width 40 with sprite
                    // width 20 gives 110. Making the sprite non-collidable makes collideSprite
                    // skip it until the car drives it out.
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

                    sprite.velX = 2;
                    sprite.setState((byte) 1);
                    sprite.dir = (byte) 0;
                    // anchorSprite must be non-null. This mirrors type 17 with the strip 25 px in,
                    // and it only leaves stage 4, raising the sprite 19 px.
                    if (rectsOverlap(sprite.hitX, sprite.hitY, sprite.hitWidth, sprite.hitHeight, anchorSprite.hitX + 25, anchorSprite.hitY, 1,
                            anchorSprite.hitHeight) && ((CharacterSprite) sprite).stage == 4) {
                        sprite.posY -= 19;
                        ((CharacterSprite) sprite).setStage((byte) 0);
                    }
                    break;
                case 26:
                case 27:
                case 28:
                case 29:
                    actor.setState((byte) 8);
                    // Types 26 to 29 map to carUnlocked[0..3] and to part numbers 1 to 4, so
                    // carUnlocked needs at least 4 entries.
                    carUnlocked[actor.type - 26] = true;
                    showMessage("\u83b7\u53d6\u822a\u65f6\u673a\u90e8\u4ef6" + ((actor.type - 26) + 1));
                    hud.showStory("\u641c\u96c6\u822a\u65f6\u673a\u96f6\u4ef6\u9f50\u5168\u540e\uff0c\u5c31\u53ef\u4ee5\u5b89\u5168\u8fd4\u56de\u672a\u6765\u3002",
                            true);
                    break;
                case 30:
                    actor.triggered = true;
                    // Once triggered, the actor moves right by its own width.
                    actor.posX = actor.posX + actor.width;
                    break;
                default:
                    break;
                }
                if (actor.type != 19) {
                    actionLatch = false;
                }

            } else if (actor instanceof Ball) {
                // A type 1 ball never harms. A type 2 ball harms but is not sent to state 12.
                if (actor.type == 1) {
                    return false;
                }
                if (sprite.invincible) {
                    return false;
                }
                sprite.invincible = true;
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
                    // Sprite types 4 and 5 lose life but get no knockback.
                    if (sprite.type != 4 && sprite.type != 5) {
                        if (sprite.velY == 0) {
                            sprite.velX = ((sprite.dir == 1) ? 5 : -5);
                        } else {
                            sprite.velY = 0;
                        }
                        if (sprite.state != 4 && ((CharacterSprite) sprite).stage != 3
                                && ((CharacterSprite) sprite).stage != 4) {
                            sprite.setState((byte) 6);
                        }
                    }
                }
            } else if (actor instanceof Actor) {
                if (!sprite.ducking && ((CharacterSprite) sprite).stage != 5) {
                    // In stage 1 any contact knocks the actor out in one hit.
                    if (((CharacterSprite) sprite).stage == 1) {
                        bossAlive = true;
                        actor.state = 8;
                        actor.velY = -10;
                        actor.velX = ((sprite.dir == 1) ? -5 : 5);
                    } else if (((sprite.hitX + sprite.hitWidth) >= actor.hitX) // 脚底攻击
                            && (sprite.hitX <= (actor.hitX + actor.hitWidth))
                            && ((sprite.hitY + sprite.hitHeight) - 1 >= actor.hitY)
                            && ((sprite.hitY + sprite.hitHeight) - 1 <= (actor.hitY + actor.hitHeight))
                            && (sprite.velY > 0)
                            && (!(sprite.state == 1))
                            && (!(sprite.state == 6))
                            && (!(sprite.state == 4))) {
                        bossAlive = true;
                        sprite.velY = -16;
                        actor.hp--;
                        if (actor.hp <= 0) {
                            actor.state = 8;
                            actor.velY = -5;
                            actor.velX = ((sprite.dir == 1) ? 2 : -2);
                        } else {
                            actor.invincible = true;
                        }
                    } else {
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
                                if (sprite.velY == 0) {
                                    sprite.velX = ((sprite.dir == 1) ? 5 : -5);
                                    sprite.velY = -2;
                                } else {
                                    sprite.velY = 0;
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
                    // A launched sprite, or one in stage 5, defeats the actor outright. The
                    // launched case throws it higher.
                    if (sprite.ducking) {
                        actor.velY = -15;
                    } else {
                        actor.velY = -6;
                    }
                    actor.velX = ((sprite.dir == 1) ? 5 : -5);
                }
                return true;
            }
        }
        return false;
    }

    // 清空待处理列表，并重置位于给定横坐标及其右侧的精灵
    private void resetSpritesFrom(int limit) {
        pendingSprites.removeAllElements();
        // Bullets are compared by spawnX and enemies by current posX. Both tests include limit
        // itself. pendingSprites must be non-null.
        if (bullets != null) {
            for (int i = 0, length = bullets.length; i < length; ++i) {
                Sprite3 bullet;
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

   private void drawSelection(Graphics graphics) {
      // Drawn only after a kind 19 sprite has recorded its position and facingFlag is set. The
      // hint position is shifted by the camera into screen space.
      if(this.hasSavedPosition && this.facingFlag) {
         ImageUtil.drawRegion(graphics, Resources.spriteSlotE.getImage(6), this.hintX + 5 + cameraX, this.hintY + 5 + cameraY, 48, 5, 15, 36, 20);
      }
   }

   /**
    * Only stages 0 and 6 create cars. Every other stage keeps whatever exitSprite and gameSprites
    * already hold.
    */
   private void loadCarsForStage(int stage) {
    GameCanvas self = this;
      switch(stage) {
      case 0:
         System.out.println("init car!!!");
         exitSprite = new Sprite2((byte)20, 1754, 197, 0, 256);
         exitSprite.dir = 0;
         gameSprites = new Sprite3[self.viewPoints.length];

         for(int i = 0; i < gameSprites.length; ++i) {
            // Each viewPoints row gives element 0 as a byte argument, followed by x and y.
            gameSprites[i] = new Sprite2((byte)22, self.viewPoints[i][1], self.viewPoints[i][2], (byte)self.viewPoints[i][0]);
         }
         return;
      case 6:
         exitSprite = new Sprite2((byte)20, 2140, 362, 0, 140);
         exitSprite.dir = 0;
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
    * True for stages 0 and 2 to 7, and false for stage 1 and all others.
    */
   private static boolean isDrivingStage() {
      return stageId == 0 || stageId == 2 || stageId == 3 || stageId == 4 || stageId == 5 || stageId == 6 || stageId == 7;
   }

   private void applyStageMusic() {
      // Stages 0, 3 and 5 use trackStage. Every other stage uses trackStageAlt.
      app.game.GameCanvas.startMusic(stageId == 0 || stageId == 3 || stageId == 5?GameScreen.map_mus:GameScreen.map_mus);
   }

   private boolean isBonusStage() {
      // Excludes stage 10 and every stage from 15 up, including 100 to 104.
      return stageId == 0 || stageId == 1 || stageId == 2 || stageId == 3 || stageId == 4 || stageId == 5 || stageId == 6 || stageId == 7 || stageId == 8 || stageId == 9 || stageId == 11 || stageId == 12 || stageId == 13 || stageId == 14;
   }

   /**
    * Applies a state requested through changeState. It returns at once while hoverY is negative.
    * The current state becomes the previous one, and hoverY is reset to -1. If active is false,
    * the swap still happens, but no leave or enter work runs for this call.
    */
   private void applyPendingState() {
      if(this.hoverY < 0) {
         return;
      }
      // The old state must be copied into cellSize before comboCount is overwritten, because the
      // leave switch below reads cellSize.
      this.prevState = this.cellSize;
      this.cellSize = this.hoverY;
      this.hoverY = -1;
      if(!this.active) {
         this.active = true;
         return;
      }
      this.collisionFlag = false;
      this.blinkTick = 0;
      GameCanvas self = this;
      //离开上一个状态
      switch(this.prevState) {
         case 1:
            Resources.releaseFriend();
            break;
         case 10:
            Resources.spriteSlotA.clearCache();
            self.dialog = null;
            break;
         case 11:
            self.releaseResources();
            break;
         case 13:
            if(stageId == 1) {
               player.setState((byte)0);
            }
            if(self.sprites != null) {
               for(int i = 0; i < self.sprites.length; ++i) {
                  self.sprites[i] = null;
               }
               self.sprites = null;
            }
            break;
         case 16:
            app.game.GameCanvas.stopEffect();
            Resources.spriteSlotA.clearCache();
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
      switch(this.cellSize) {
         case 0:
            // Returning to state 0 from state 1 only restarts the stage music.
            if(this.prevState == 1) {
               self.applyStageMusic();
               return;
            }
            break;
         case 1:
            app.game.GameCanvas.stopEffect();
            self.hud.overlayY = 0;
            GameScreen.contin = 1;
            Resources.loadFriend();
            // Entering state 1 raises the volume to at least 60. Higher values are kept.
            if(self.hud.panelSlide < 60) {
               self.hud.panelSlide = 60;
            }
            self.menuIndex = 0;
            self.selection = 0;
            return;
         case 2:
            self.textScrolling = false;
            self.cancelCount = 0;
            if(stageId == 3) {
               cameraX = 0;
               cameraY = 0;
               return;
            }
            break;
         case 4:
            if(player.state == 1) {
               player.setState((byte)0);
            }

            self.promptShown = false;
            self.bannerHeight = 0;
            self.keyHoldTimer = 0;
            self.dialogLineCount = 0;
            self.textScrolling = false;
            self.cancelCount = 0;
            if(self.hudLabel != "") {
               self.wrappedLines = self.wrapLines(self.hudLabel, 220, 6);
               self.dialogLineCount = self.wrappedLines[0];
            }
            break;
         case 10:
            app.game.GameCanvas.stopEffect();
            return;
         case 11:
            if(stageId == 1) {
               unlocked[0] = true;
               app.game.GameCanvas.writeSaveBits(1, 100, 0);
            } else if(stageId == 3) {
               unlocked[1] = true;
               app.game.GameCanvas.writeSaveBits(1, 100, 1);
            } else if(stageId == 5) {
               unlocked[2] = true;
               app.game.GameCanvas.writeSaveBits(1, 100, 2);
            } else if(stageId == 7) {
               unlocked[3] = true;
               app.game.GameCanvas.writeSaveBits(1, 100, 3);
            } else if(stageId != 103 && stageId != 101) {
               if(stageId == 11 || stageId == 12 || stageId == 13 || stageId == 14) {
                  for(int i = 0; i < carUnlocked.length; ++i) {
                     app.game.GameCanvas.writeSaveBits(carUnlocked[i]?1:0, 1380, i);
                  }
               }
            } else if(self.bonusCount > self.scores[stageId == 103?3:1]) {
               self.scores[stageId == 103?3:1] = self.bonusCount;
               app.game.GameCanvas.writeSaveBits(self.scores[stageId == 103?3:1], 1700, stageId == 103?3:1);
            }

            for(int i = 0; i < keyStates.length; ++i) {
               app.game.GameCanvas.writeSaveBits(keyStates[i]?1:0, 356, i);
            }

            int stage = stageId;
            GameCanvas self2 = self;
            int i = -1;
            self2.pendingLevel = -1;
            // Maps the finished stage to the next cell to unlock. Stages 2, 4 and 6 pick a branch
            // by the player's height: y above 270 (290 on stage 6) selects 12, 13 or 14 instead of
            // 3, 5 or 7. An unlisted stage leaves i at -1, so nothing is unlocked and lastWinState
            // becomes 0.
            switch(stage) {
               case 0:
                  i = 11;
                  self2.cellLocked[self2.lookupIndex(1)] = true;
                  app.game.GameCanvas.writeSaveBits(1, 1953, self2.lookupIndex(1));
                  break;
               case 1:
                  i = 2;
                  self2.cellLocked[self2.lookupIndex(100)] = true;
                  app.game.GameCanvas.writeSaveBits(1, 1953, self2.lookupIndex(100));
                  // A pendingLevel of 100 to 103 makes the next entry into state 16 announce the
                  // unlock once.
                  self2.pendingLevel = 100;
                  break;
               case 2:
                  if(player.posY > 270) {
                     i = 12;
                  } else {
                     i = 3;
                  }
                  break;
               case 3:
                  i = 4;
                  self2.cellLocked[self2.lookupIndex(101)] = true;
                  app.game.GameCanvas.writeSaveBits(1, 1953, self2.lookupIndex(101));
                  self2.pendingLevel = 101;
                  break;
               case 4:
                  if(player.posY > 270) {
                     i = 13;
                  } else {
                     i = 5;
                  }
                  break;
               case 5:
                  i = 102;
                  self2.cellLocked[self2.lookupIndex(6)] = true;
                  app.game.GameCanvas.writeSaveBits(1, 1953, self2.lookupIndex(6));
                  self2.pendingLevel = 102;
                  break;
               case 6:
                  if(player.posY > 290) {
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
            if(i != -1) {
               self2.cellLocked[self2.lookupIndex(i)] = true;
               app.game.GameCanvas.writeSaveBits(1, 1953, self2.lookupIndex(i));
               winState = i;
            } else {
               winState = 0;
            }

            self.lastWinState = winState;
            // These values are cast to byte, so only the low 8 bits survive. For example, a score
            // of 300 is stored as 44.
            app.game.GameCanvas.写存档((byte)level, 81);
            app.game.GameCanvas.写存档((byte)self.comboCount3, 65);
            app.game.GameCanvas.写存档((byte)self.phase2, 49);
            // Written once, after every save field above has been set.
            app.game.GameCanvas.saveRecord();
            app.game.GameCanvas.startMusic(GameScreen.endbad_mus);
            if(effects.size() > 0) {
               effects.removeAllElements();
            }

            self.clearKeyFlags();
            self.rideActive = false;
            dialog2 = null;
            player.velX = 0;
            if(player.velY < 0) {
               player.velY = 0;
            }

            if(player.stage == 4) {
               player.posY -= 19;
            }

            player.setStage((byte)0);
            if(player.state == 4 || player.state == 5) {
               player.setState((byte)2);
            }

            player.invincible = false;
            System.out.println("change to win mode!");
            // The five win-screen items start at staggered heights 0, 4, 8, 8, 4. The first three
            // move up and the last two move down.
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
         case 12:
            // Every sprite slot is released on entering state 12.
            self.animationSpeed = 0;
            Resources.spriteSlotA.clearCache();
            Resources.spriteSlotB.clearCache();
            Resources.spriteSlotE.clearCache();
            Resources.spriteSlotD.clearCache();
            Resources.spriteSlotC.clearCache();
            app.game.GameCanvas.stopEffect();
            return;
         case 13:
            self.clearKeyFlags();
            player.velX = 0;
            if(player.velY < 0) {
               player.velY = 0;
            }

            self.letterbox = 0;
            switch(stageId) {
               case 1:
                  // battleMode 1 chooses the bonus stage from the current stage.
                  if(self.scenePart == 1) {
                     self.dialogIndex = 11;
                  }
                  break;
               case 3:
               case 5:
                  if(self.scenePart == 1) {
                     self.dialogIndex = 3;
                  }
                  break;
               case 7:
                  if(self.scenePart == 1) {
                     self.dialogIndex = 2;
                  }
                  break;
               default:
                  break;
            }

            self.keyHoldTimer = 0;
            self.bannerHeight = 0;
            self.scenePhase = 0;
            self.textScrolling = false;
            self.cancelCount = 0;
            self.blinkTick = 0;
            return;
         case 14:
            self.messageTimer2 = 0;
            self.leftBound = 0;
            self.message = Resources.stageNames[stageId];
            self.wrappedLines = self.wrapLines(self.message, 220, 6);
            return;
         case 15:
         case 21:
            // If loading fails, only a message is printed. mapLoader keeps its earlier value and
            // the state is still entered. Entry 2 is used for state 21, entry 0 for state 15.
            try {
               PackedImageBank textBank = new PackedImageBank("raw", 4, 4);
               textBank.closeStream();
               self.mapLoader = new TextResource(textBank.openEntry(self.cellSize == 21?2:0));
               textBank.clearCache();
            } catch (Exception e) {
               System.out.println("text == null!");
            }
            Resources.loadJu();
            app.game.GameCanvas.startMusic(self.cellSize == 21?GameScreen.menu_mus:GameScreen.ending_mus);
            self.phase = 0;
            self.merchantName = "";
            self.mailCount = 0;
            self.fade = 0;
            self.partySize = 0;
            self.decorFrame = 0;
            self.lastIndex = 0;
            self.index = 0;
            self.wrappedLines = null;
            self.decorFrame = self.cellSize == 21?0:5;
            // Entering state 15 unlocks car 4 and saves it immediately.
            if(self.cellSize == 15) {
               self.carUnlocked[4] = true;
               app.game.GameCanvas.writeSaveBits(self.carUnlocked[4]?1:0, 1380, 4);
               app.game.GameCanvas.saveRecord();
               return;
            }
            break;
         case 16:
            app.game.GameCanvas.startMusic(GameScreen.menu_mus);
            self.dialog = new CharacterSprite((byte)0);
            self.dialog.setStage((byte)4);
            self.dialog.dir = 1;
            Resources.loadChooseMenu();
            if(self.pendingLevel != -1) {
               String str = "";
               // Unlock codes 100 to 103 map to stage names 12 to 15. The code is cleared
               // afterwards, so the notice appears once.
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
    * Only records the request. The switch takes effect at the next applyPendingState, so a second
    * call before then replaces the first.
    */
   public final void changeState(int state) {
      this.active = true;
      this.hoverY = state;
   }

   private boolean canMoveRight() {
      // Tiles are 24 pixels, and a mask value of 45 blocks movement. The column checked is one
      // pixel past the right edge. For example, boxX 47 with width 10 gives column 57 / 24 = 2.
      // The array indices are not bounds-checked.
      int col = (player.hitX + player.hitWidth - 1 + 1) / 24;
      int row1 = player.hitY / 24;
      int row2 = (player.hitY + player.hitHeight - 1) / 24;
      return this.tileMap.extraMask[row1 * this.tileMap.extraW + col] != 45 && this.tileMap.extraMask[row2 * this.tileMap.extraW + col] != 45;
   }

   private boolean canMoveLeft() {
      // When boxX is 0, integer division truncates -1 / 24 toward zero, so column 0 is checked.
      int col = (player.hitX - 1) / 24;
      int row1 = player.hitY / 24;
      int row2 = (player.hitY + player.hitHeight - 1) / 24;
      return this.tileMap.extraMask[row1 * this.tileMap.extraW + col] != 45 && this.tileMap.extraMask[row2 * this.tileMap.extraW + col] != 45;
   }

   private boolean canMoveUp() {
      int col1 = player.hitX / 24;
      int col2 = (player.hitX + player.hitWidth - 1) / 24;
      int row = (player.hitY - 1) / 24;
      return this.tileMap.extraMask[row * this.tileMap.extraW + col1] != 45 && this.tileMap.extraMask[row * this.tileMap.extraW + col2] != 45;
   }

   private boolean canMoveDown() {
      int col1 = player.hitX / 24;
      int col2 = (player.hitX + player.hitWidth - 1) / 24;
      int row = (player.hitY + player.hitHeight - 1 + 1) / 24;
      return this.tileMap.extraMask[row * this.tileMap.extraW + col1] != 45 && this.tileMap.extraMask[row * this.tileMap.extraW + col2] != 45;
   }

   private void updateTraps() {
      if(this.bossMenus != null) {
         int count = this.bossMenus.length;

         for(int i = 0; i < count; ++i) {
            // Only live traps inside the view are advanced.
            if(this.bossMenus[i] != null && this.bossMenus[i].active && this.inView(this.bossMenus[i].posX, this.bossMenus[i].posY, this.bossMenus[i].width, this.bossMenus[i].height)) {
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

      // On stage 2 the ride ends once the player reaches x 3430, and on stage 3 at x 3730. On any
      // other stage it never ends by position. Past the limit, control falls to the reset below.
      if(stageId != 2 && stageId != 3 || player.posX < (stageId == 2?3430:3730)) {
         // Phase 0 waits until the player is on the ground. It then spawns the carrier 63 pixels
         // left of the screen's left edge, level with the player's feet.
         if(this.comboCount2 == 0) {
            if(player.onGround) {
               dialog2 = new CharacterSprite2(-cameraX - 63, player.posY + player.height - 54);
               this.comboCount2 = 1;
               return;
            }
         } else if(this.comboCount2 == 1) {
            dialog2.setState((byte)1);
            dialog2.velX = 10;
            this.moveSprite(dialog2);
            dialog2.update(0, 0);
            // Within 100 pixels the player is turned to direction 0 and doorOpen[1] is set. At 23
            // pixels or less the carrier switches to the slower phase 2.
            if(player.posX - dialog2.posX < 100 && player.onGround) {
               player.dir = 0;
               this.doorOpen[1] = true;
            }

            if(player.posX - dialog2.posX <= 23) {
               this.comboCount2 = 2;
               return;
            }
         } else if(this.comboCount2 == 2) {
            dialog2.velX = 6;
            this.moveSprite(dialog2);
            dialog2.setState((byte)1);
            dialog2.update(0, 0);
            // When the carrier is within 30 pixels vertically, the player is mounted and chasing
            // stops.
            if(player.posY - dialog2.posY <= 30) {
               chasing = false;
               this.comboCount2 = 3;
               player.setStage((byte)5);
               player.setState((byte)1);
               return;
            }
         } else if(this.comboCount2 == 3) {
            if(dialog2.state != 6) {
               dialog2.velX = 6;
               this.moveSprite(dialog2);
               dialog2.update(0, 0);
               if(!dialog2.onGround && dialog2.posY <= 30) {
                  dialog2.posY = 30;
               }

               player.frame = dialog2.frame;
               player.setRect(player.posX, player.posY, player.width, player.height);
               // The rider's offset depends on the carrier pose. In state 1 it is 23 right and 30
               // up. In state 2 it is 2 and 33 on frame 0, otherwise 8 and 40.
               player.posX = dialog2.posX + (dialog2.state == 1?23:(dialog2.state == 2?(dialog2.frame == 0?2:8):0));
               player.posY = dialog2.posY - (dialog2.state == 1?30:(dialog2.state == 2?(dialog2.frame == 0?33:40):0));
            } else if(dialog2.frame <= 1) {
               dialog2.update(0, 0);
            } else {
               dialog2 = null;
               player.setState((byte)2);
               player.setStage((byte)0);
               player.velY = -15;
               this.rideActive = false;
               this.comboCount2 = 0;
            }

            if(dialog2 == null || !dialog2.active) {
               return;
            }

            if(this.bossMenus != null) {
               int count = this.bossMenus.length;

               for(int i = 0; i < count; ++i) {
                  if(this.bossMenus[i] != null && this.bossMenus[i].active && this.bossMenus[i].state != 8 && -cameraX < this.bossMenus[i].posX + this.bossMenus[i].width && this.bossMenus[i].posX < -cameraX + this.screenWidth && dialog2.intersects(this.bossMenus[i])) {
                     this.isAbove(dialog2, this.bossMenus[i]);
                  }
               }
            }

            Enumeration enumeration = pendingSprites.elements();

            while(enumeration.hasMoreElements()) {
               Sprite3 sprite;
               // The body is empty on purpose: isAbove is called only for its effect. The && chain
               // means it is only called for live sprites that are on screen and overlapping the
               // carrier.
               if((sprite = (Sprite3)enumeration.nextElement()).active && -cameraX < sprite.posX + sprite.width && sprite.posX < -cameraX + this.screenWidth && dialog2.intersects(sprite) && this.isAbove(dialog2, sprite)) {
               }
            }

            if(this.bullets != null) {
               this.blockCount2 = this.bullets.length;

               for(int i = 0; i < this.blockCount2; ++i) {
                  // A bullet struck by the carrier switches to state 8 and pops up at speed -5. It
                  // drifts 2 pixels per frame, to the left when the carrier's direction is 1 and
                  // to the right otherwise. The effect is centred on the bullet.
                  if(this.bullets[i] != null && this.bullets[i].active && this.inView(this.bullets[i].posX, this.bullets[i].posY, this.bullets[i].width, this.bullets[i].height) && dialog2.intersects(this.bullets[i])) {
                     this.bossAlive = true;
                     this.effectX = this.bullets[i].posX + this.bullets[i].width / 2;
                     this.effectY = this.bullets[i].posY + this.bullets[i].height / 2;
                     this.bullets[i].timer = 0;
                     this.bullets[i].state = 8;
                     this.bullets[i].velY = -5;
                     this.bullets[i].velX = dialog2.dir == 1?-2:2;
                  }
               }
            }
         }
         return;
      }

      this.rideActive = false;
      this.comboCount2 = 0;
      player.setStage((byte)0);
      dialog2 = null;
      player.setState((byte)2);
   }

   private void updatePlayerCar() {
      if(exitSprite != null) {
         exitSprite.update(0, 0);
         if(exitSprite.triggered) {
            player.posX = exitSprite.posX + exitSprite.width / 2 - player.width / 2;
            player.posY = exitSprite.posY + 18;
            // The car falls 2 pixels per frame with the player centred on it, 18 pixels below its
            // top. It is clamped to targetY on arrival, so it never overshoots.
            if(exitSprite.posY >= exitSprite.maxY) {
               exitSprite.posY = exitSprite.maxY;
               exitSprite.setState((byte)19);
               exitSprite.triggered = false;
               ((Sprite2)exitSprite).flag = true;
            } else {
               exitSprite.posY += 2;
               if(gameSprites != null) {
                  for(int i = 0; i < gameSprites.length; ++i) {
                     if(gameSprites[i] != null && gameSprites[i].active && exitSprite.intersects(gameSprites[i])) {
                        gameSprites[i].setState((byte)6);
                     }
                  }
               }
            }
         } else if(exitSprite.state == 19) {
            // For stateTime 11 to 19 the player is driven out at speed 6 in the car's direction.
            // Controls return once stateTime passes 25.
            if(exitSprite.timer > 10 && exitSprite.timer < 20) {
               player.dir = exitSprite.dir;
               player.velX = 6;
               player.collidable = true;
            } else if(exitSprite.timer > 25) {
               exitSprite.setState((byte)0);
               player.velX = 0;
               player.setState((byte)0);
               chasing = false;
            }
         }

      }
   }

   private void updateObjects() {
      int count = enemies.length;

      for(int i = 0; i < count; ++i) {
         if(enemies[i] != null) {
            Sprite3 sprite = enemies[i];
            // Kind 5 is removed for good once the level passes a per-stage limit: above 2 on stage
            // 1, above 3 on stage 3, above 4 on stage 5.
            if(sprite.type == 5) {
               if(stageId == 1) {
                  if(level > 2) {
                     sprite.active = false;
                  }
               } else if(stageId == 3) {
                  if(level > 3) {
                     sprite.active = false;
                  }
               } else if(stageId == 5 && level > 4) {
                  sprite.active = false;
               }
            }

            if(!sprite.active) {
               if(sprite.type == 10) {
                  sprite.update(0, 0);
               }

               if(sprite.type == 1 || sprite.type == 2 || sprite.type == 3) {
                  if(sprite.drop >= 0) {
                     //被消灭后掉落物品，只掉一次
                     if(!((Sprite2)sprite).dead) {
                        ((Sprite2)sprite).dead = true;
                        int x = enemies[i].posX;
                        int y = enemies[i].posY;
                        int w = enemies[i].width;
                        int h = enemies[i].height;
                        // The drop is centred on the enemy. For example, an enemy at x 100 with
                        // width 40 and a drop 16 wide gives a drop x of 112.
                        pendingSprites.addElement(new Sprite2(sprite.drop, x + w / 2 - Sprite2.getDimensions(sprite.drop)[0] / 2, y + h / 2 - Sprite2.getDimensions(sprite.drop)[1] / 2));
                     }
                  }
               }
            } else {
               // A sprite that shares the current trigger group is activated even when it is off
               // screen.
               if(sprite.type != 24 && this.lastActorType != 0 && sprite.variant == this.lastActorType) {
                  sprite.triggered = true;
               }

               // The update window reaches half a screen past each edge. For example, with
               // screenWidth 240 and cameraX -1000, sprites overlapping x 880 to 1360 are updated.
               if(-cameraX - this.screenWidth / 2 < sprite.posX + sprite.width && sprite.posX < -cameraX + this.screenWidth * 3 / 2) {
                  if(sprite.type == 30) {
                     if(sprite.triggered) {
                        this.actors[((Sprite2)sprite).special].triggered = true;
                        String str = "lock = " + ((Sprite2)sprite).special;
                        System.out.println(str);
                     }
                  } else if(sprite.type == 19) {
                     this.hasSavedPosition = true;
                     this.hintX = sprite.posX;
                     this.hintY = sprite.posY;
                     ((Sprite2)sprite).talking = !this.facingFlag;
                  }

                  if(sprite.type != 30 && sprite.type != 24) {
                     sprite.triggered = true;
                     if(sprite.variant != 0) {
                        // An in-window sprite with a nonzero group makes its group current, which
                        // wakes every member on the next pass.
                        this.lastActorType = sprite.variant;
                     }

                     if(sprite.type == 8) {
                        ((Sprite2)sprite).kind = player.kind;
                        // Kind 8 dies once the player holds more than one item.
                        if(((Sprite2)sprite).kind > 1) {
                           sprite.active = false;
                        }
                     }
                  }

                  if(sprite.type != 24) {
                     if(sprite.triggered) {
                        if(sprite.isMoving || sprite.state == 8) {
                           this.moveSprite(sprite);
                        }

                        sprite.update(0, 0);
                     }
                  } else {
                     // Kind 24 is updated whenever it is in the window, whatever its active flag
                     // says.
                     if(sprite.isMoving) {
                        this.moveSprite(sprite);
                     }

                     sprite.update(0, 0);
                  }
               } else if(sprite.type != 30 && sprite.variant == 0) {
                  sprite.triggered = false;
               }
            }
         }
      }
   }

   private void updateGame() {
      this.lastPlayerX = player.posX;
      if (player.active) {
            if (player.stage == 5) {
               if (dialog2.state != 6) {
                  player.setState(dialog2.state);
               }
            } else {
               label252: {
                  if (player.type != 3) {
                     this.moveSprite(player);
                  } else if (player.type == 3) {
                     // cursor counts frames in mode 3. The end and scroll checks, and the stuck
                     // message, apply only once it passes 15, so the first 16 frames always move.
                     if (++this.cursor > 15) {
                        if (GameScreen.endRequested && GameScreen.finished) {
                           // Only a bonus count above the stored best replaces scores[3] and is
                           // written to the save before the record is saved.
                           if (this.bonusCount > this.scores[3]) {
                              this.scores[3] = this.bonusCount;
                              app.game.GameCanvas.writeSaveBits(this.scores[3], 1700, 3);
                              app.game.GameCanvas.saveRecord();
                           }

                           this.changeState(this.bonusMode ? 19 : 16);
                           // The flags are cleared after changeState so the end is handled once.
                           GameScreen.endRequested = false;
                           GameScreen.finished = false;
                           break label252;
                        }

                        // While scrolling or an end is pending, movement and tile marking are
                        // skipped, but player.update below still runs.
                        if (GameScreen.scrolling || GameScreen.endRequested) {
                           break label252;
                        }
                     }

                     int stuck = 0;
                     // Each heading moves only when that way is clear. The player is stuck only if
                     // the way ahead and both perpendicular ways are blocked. Headings 0 and 1
                     // both add speedX, so its sign carries the direction.
                     switch (player.dir) {
                        case 0:
                           if (this.canMoveRight()) {
                              player.posX += player.velX;
                              player.velY = 0;
                           } else if (!this.canMoveDown() && !this.canMoveUp()) {
                              stuck = 1;
                           }
                           break;
                        case 1:
                           if (this.canMoveLeft()) {
                              player.posX += player.velX;
                              player.velY = 0;
                           } else if (!this.canMoveDown() && !this.canMoveUp()) {
                              stuck = 1;
                           }
                           break;
                        case 2:
                           if (this.canMoveUp()) {
                              player.velX = 0;
                              player.posY += player.velY;
                           } else if (!this.canMoveLeft() && !this.canMoveRight()) {
                              stuck = 1;
                           }
                           break;
                        case 3:
                           if (this.canMoveDown()) {
                              player.velX = 0;
                              player.posY += player.velY;
                           } else if (!this.canMoveLeft() && !this.canMoveRight()) {
                              stuck = 1;
                           }
                     }

                     // The game-over story with the bonus count is requested on every such frame
                     // while stuck.
                     if (stuck != 0 && this.cursor > 15) {
                        this.hud
                                .showStory(new StringBuffer().append("游戏结束！共获得金币").append(this.bonusCount).append("枚。").toString(),
                                        true);
                     }

                     // The hitbox centre picks a 24-pixel cell. For example, boxX 50 and boxW 20
                     // give column (50 + 10) / 24 = 2.
                     int tileCol = (player.hitX + player.hitWidth / 2) / 24;
                     int tileRow = (player.hitY + player.hitHeight / 2) / 24;
                     int tileIndex = tileRow * this.tileMap.extraW + tileCol;
                     byte heading = player.dir;
                     // Clamp into 0 .. extraW * extraH - 1, so a hitbox off the map marks the
                     // first or last cell instead of indexing out of the mask.
                     if (tileIndex < 0) {
                        tileIndex = 0;
                     }

                     if (tileIndex > this.tileMap.extraW * this.tileMap.extraH - 1) {
                        tileIndex = this.tileMap.extraW * this.tileMap.extraH - 1;
                     }

                     // mark the tile with the heading; a change of heading is stored as heading + 10
                     switch (this.tileMap.extraMask[tileIndex]) {
                        case -1:
                           this.tileMap.extraMask[tileIndex] = heading;
                           break;
                        default:
                           // Exact reversals (0 against 1, 2 against 3) and the same heading leave
                           // the mark as it is. Any other turn stores heading + 10 and overwrites
                           // an earlier turn mark.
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

               player.update(0, 0);
            }
      }

      int stage = GameCanvas.stageId;
      GameCanvas canvas = this;
      // checkpoints per stage
      if (player.state != 8 && player.state != 16) {
         switch (stage) {
            case 0:
               // Stages 0 and 6 have two exclusive routes, told apart by height: feet at or above
               // the ledge, or body below it.
               if (player.posX >= 1968 && player.posY + player.height <= 253) {
                  canvas.checkpointX = 1968;
                  canvas.checkpointY = 253;
               }

               if (player.posX >= 1848 && player.posY > 300) {
                  canvas.checkpointX = 1848;
                  canvas.checkpointY = 510;
               }
               break;
            case 1:
               if (player.posX >= 1431) {
                  canvas.checkpointX = 1431;
                  canvas.checkpointY = 351;
               }
               break;
            case 2:
               if (player.posX >= 1589) {
                  canvas.checkpointX = 1589;
                  canvas.checkpointY = 158;
               }
               break;
            case 3:
               if (player.posX >= 1730) {
                  canvas.checkpointX = 1730;
                  canvas.checkpointY = 278;
               }
               break;
            case 4:
               if (player.posX >= 1772) {
                  canvas.checkpointX = 1772;
                  canvas.checkpointY = 86;
               }
               break;
            case 5:
               if (player.posX >= 2287) {
                  canvas.checkpointX = 2287;
                  canvas.checkpointY = 158;
               }
               break;
            case 6:
               if (player.posX >= 1952 && player.posY + player.height <= 245) {
                  canvas.checkpointX = 1952;
                  canvas.checkpointY = 224;
               }

               if (player.posX >= 2212 && player.posY > 480) {
                  canvas.checkpointX = 2212;
                  canvas.checkpointY = 558;
               }
               break;
            case 7:
               if (player.posX >= 1740) {
                  canvas.checkpointX = 1740;
                  canvas.checkpointY = 271;
               }
         }
      }

      // In stage 3, contact spawns a type 47 sprite on frames 0, 5, 10 … of the contact. Resetting
      // the counter on release makes the next contact spawn at once.
      if (player.stage == 3) {
         if (this.collidedThisFrame) {
            if (this.fireCounter % 5 == 0) {
               pendingSprites.addElement(new Sprite2((byte)47, player.posX + 13, player.posY + 6, 0, -15));
            }

            ++this.fireCounter;
         } else {
            this.fireCounter = 0;
         }
      }

      int bossStage = GameCanvas.stageId;
      GameCanvas bossCanvas = this;
      // Boss arenas start only when cellSize is 0. Each case pins the player at the trigger x and
      // clears keys. It waits for landing, then steps animTimer down to screenWidth / 4 - width /
      // 2. For example, width 240 and player width 24 give 48. Only then are the sprites built and
      // state 13 entered.
      if (this.cellSize == 0) {
         switch (bossStage) {
            case 1:
               if (player.posX >= 2783) {
                  bossCanvas.clearKeyFlags();
                  player.posX = 2783;
                  player.velX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (animTimer > bossCanvas.screenWidth / 4 - player.width / 2) {
                     animTimer -= 3;
                  } else {
                     bossCanvas.tileMap.setItemHidden(13, false);
                     bossCanvas.tileMap.setItemHidden(14, false);
                     bossCanvas.scenePart = 1;
                     bossCanvas.sprites = new Sprite3[1];
                     bossCanvas.sprites[0] = new CharacterSprite((byte)1);
                     bossCanvas.sprites[0].posX = 2929;
                     bossCanvas.sprites[0].posY = 204;
                     bossCanvas.sprites[0].dir = 1;
                     bossCanvas.sprites[0].setState((byte)0);
                     bossCanvas.changeState(13);
                  }
               }
               break;
            case 2:
            case 4:
            case 6:
            default:
               break;
            case 3:
               if (player.posX >= 3800) {
                  // chasing stays set while the camera settles and is cleared only once the arena
                  // sprites exist.
                  chasing = true;
                  bossCanvas.clearKeyFlags();
                  bossCanvas.rideActive = false;
                  dialog2 = null;
                  // The stage goes back to 0 together with clearing dialog2, because stage 5 reads
                  // dialog2.state at the top of the next frame.
                  player.setStage((byte)0);
                  player.posX = 3800;
                  player.velX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (animTimer > bossCanvas.screenWidth / 4 - player.width / 2) {
                     animTimer -= 6;
                  } else {
                     bossCanvas.scenePart = 1;
                     bossCanvas.sprites = new Sprite3[2];
                     bossCanvas.sprites[0] = new CharacterSprite((byte)1);
                     bossCanvas.sprites[0].posX = 3835;
                     bossCanvas.sprites[0].posY = 288 + bossCanvas.baseY - 51;
                     bossCanvas.sprites[0].dir = 0;
                     bossCanvas.sprites[0].setState((byte)0);
                     bossCanvas.sprites[1] = new PlayerSprite((byte)0);
                     bossCanvas.sprites[1].posX = 3859;
                     bossCanvas.sprites[1].posY = 88;
                     bossCanvas.sprites[1].setState((byte)21);
                     bossCanvas.changeState(13);
                     chasing = false;
                  }
               }
               break;
            case 5:
               if (player.posX >= 3575) {
                  bossCanvas.clearKeyFlags();
                  player.posX = 3575;
                  player.velX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (animTimer > bossCanvas.screenWidth / 4 - player.width / 2) {
                     animTimer -= 6;
                  } else {
                     bossCanvas.scenePart = 1;
                     bossCanvas.sprites = new Sprite3[4];
                     bossCanvas.sprites[0] = new CharacterSprite((byte)1);
                     bossCanvas.sprites[0].posX = 3610;
                     bossCanvas.sprites[0].posY = 336 + bossCanvas.baseY - 51;
                     bossCanvas.sprites[0].dir = 0;
                     bossCanvas.sprites[0].setState((byte)0);
                     bossCanvas.sprites[1] = new PlayerSprite((byte)0);
                     bossCanvas.sprites[1].posX = 3635;
                     // y is the floor line minus the sprite height, so the feet rest on 336 +
                     // baseY. For example, with baseY 0 and height 40, y is 296.
                     bossCanvas.sprites[1].posY = 336 + bossCanvas.baseY - PlayerSprite.sizeOf((byte)0)[1];
                     bossCanvas.sprites[1].dir = 0;
                     bossCanvas.sprites[1].setState((byte)0);
                     bossCanvas.sprites[2] = new PlayerSprite((byte)3);
                     bossCanvas.sprites[2].posX = bossCanvas.floorY2 + 10;
                     bossCanvas.sprites[2].posY = 336 + bossCanvas.baseY - PlayerSprite.sizeOf((byte)3)[1];
                     bossCanvas.sprites[2].dir = 1;
                     bossCanvas.sprites[2].setState((byte)0);
                     bossCanvas.sprites[3] = new PlayerSprite((byte)1);
                     bossCanvas.sprites[3].posX = 3695;
                     bossCanvas.sprites[3].posY = 336 + bossCanvas.baseY - PlayerSprite.sizeOf((byte)1)[1];
                     bossCanvas.sprites[3].dir = 1;
                     bossCanvas.sprites[3].setState((byte)0);
                     bossCanvas.changeState(13);
                  }
               }
               break;
            case 7:
               if (player.posX >= 3300) {
                  bossCanvas.clearKeyFlags();
                  player.posX = 3300;
                  player.velX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (animTimer > bossCanvas.screenWidth / 4 - player.width / 2) {
                     animTimer -= 6;
                  } else {
                     bossCanvas.scenePart = 1;
                     bossCanvas.sprites = new Sprite3[4];
                     bossCanvas.sprites[0] = new CharacterSprite((byte)1);
                     bossCanvas.sprites[0].posX = 3386;
                     bossCanvas.sprites[0].posY = 172;
                     bossCanvas.sprites[0].dir = 0;
                     bossCanvas.sprites[0].setState((byte)0);
                     bossCanvas.sprites[1] = new PlayerSprite((byte)0);
                     bossCanvas.sprites[1].posX = 3346;
                     bossCanvas.sprites[1].posY = 223 - PlayerSprite.sizeOf((byte)0)[1];
                     bossCanvas.sprites[1].dir = 0;
                     bossCanvas.sprites[1].setState((byte)0);
                     bossCanvas.sprites[2] = new PlayerSprite((byte)1);
                     bossCanvas.sprites[2].posX = 3328;
                     bossCanvas.sprites[2].posY = 223 - PlayerSprite.sizeOf((byte)1)[1];
                     bossCanvas.sprites[2].dir = 0;
                     bossCanvas.sprites[2].setState((byte)0);
                     bossCanvas.sprites[3] = new PlayerSprite((byte)2);
                     bossCanvas.sprites[3].posX = bossCanvas.floorY2 - 28;
                     bossCanvas.sprites[3].posY = 223 - PlayerSprite.sizeOf((byte)2)[1];
                     bossCanvas.sprites[3].dir = 1;
                     bossCanvas.sprites[3].setState((byte)0);
                     bossCanvas.changeState(13);
                  }
               }
         }
      }

      this.updatePlatforms();
      int centerX = player.posX + player.width / 2;
      int centerY = player.posY + player.height / 2;
      if (GameFlags.active && this.cellSize == 0) {
         GameCanvas self = this;
         // collectedKeys[0] makes this story trigger fire only once per load.
         if (GameCanvas.stageId == 0 && player.posX > 1883 && !self.collectedKeys[0]) {
            self.collectedKeys[0] = true;
            self.hudLabel = Resources.storyScript[5];
            self.changeState(4);
         }
      }

      this.updateRide();
      updatePlayerCar();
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

      // Inactive pending sprites are dropped. Active ones update only inside a band half a screen
      // beyond each side of the view. For example, with cameraX -1000 and screenWidth 240, x must
      // satisfy 880 < x + width and x < 1360.
      Enumeration elements = pendingSprites.elements();

      while (elements.hasMoreElements()) {
         Sprite3 sprite;
         if (!(sprite = (Sprite3)elements.nextElement()).active) {
            pendingSprites.removeElement(sprite);
         } else if (-cameraX - screenWidth / 2 < sprite.posX + sprite.width && sprite.posX < -cameraX + screenWidth * 3 / 2) {
            if (sprite.isMoving) {
               this.moveSprite(sprite);
            }

            sprite.update(0, 0);
         }
      }

      if (this.bullets != null) {
         this.updateBullets(centerX, centerY);
      }

      // spawnEnemy runs only while effects holds entries.
      if (effects.size() > 0) {
         this.updateEnemyShots(centerX, centerY);
      }

      collideSprite(player);
      this.updatePlayerShots();
      this.updateActiveMenu();

      // bgmId advances only when cellSize is 0. It also paces the every-4th-frame spawns in
      // updatePlatforms.
      if (this.cellSize == 0 && ++bgmId % 35 == 0) {
         this.animFrame2 = 0;
      }
   }

   /**
    * Updates the actors. One in state 1 that leaves the view is deactivated for good. While in
    * view it is moved and emits a type 47 sprite from its top centre every 4th bgmId frame. Hidden
    * actors skip update but are still moved.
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
                           this.actors[i].posX, this.actors[i].posY, this.actors[i].width, this.actors[i].height
                  )) {
                     this.actors[i].active = false;
                  } else {
                     this.moveSprite(this.actors[i]);
                     if (bgmId % 4 == 0) {
                        pendingSprites.addElement(
                                new Sprite2((byte)47, this.actors[i].posX + this.actors[i].width / 2, this.actors[i].posY)
                        );
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Applies a hit by target type, checked in this order, so the first match wins. It always
    * returns true.
    */
   private static boolean collides(Sprite3 attacker, Sprite3 target) {
      if (target instanceof Sprite2) {
         attacker.setState((byte)12);
         target.setState((byte)6);
      } else if (target instanceof Actor) {
         attacker.state = 12;
         // An Actor loses one hit per call. At zero it is clamped to 0, set to state 8 and knocked
         // up by 5 and away from the attacker: left (-2) when the attacker faces 1, right
         // otherwise. Above zero it is only flagged hurt.
         target.hp--;
         if (target.hp <= 0) {
            target.hp = 0;
            target.state = 8;
            target.velY = -5;
            target.velX = attacker.dir == 1 ? -2 : 2;
         } else {
            target.invincible = true;
         }
      } else if (target instanceof Ball) {
         attacker.setState((byte)12);
         target.setState((byte)12);
      }

      return true;
   }

   /**
    * Drops everything held for the current stage, including static fields, so the next stage
    * starts without old sprites, maps or images.
    */
   private void releaseResources() {
      System.out.println("释放游戏资源！");
      this.hud.uiBundle.clearCache();
      Resources.releaseBackground();
      Resources.releaseBoss();
      Resources.releaseOrang();
      Resources.releaseFriend();
      Resources.releaseNpc();
      Resources.releaseWeapon();
      Resources.spriteSlotB.clearCache();
      Resources.spriteSlotC.clearCache();
      Resources.spriteSlotD.clearCache();
      Resources.spriteSlotE.clearCache();
      Resources.spriteSlotA.clearCache();
      TileMap.releasePublicPics();
      exitSprite = null;
      if (gameSprites != null) {
         // Elements are nulled before the array, so any other holder of the same array no longer
         // reaches the sprites.
         for (int i = 0; i < gameSprites.length; i++) {
            gameSprites[i] = null;
         }

         gameSprites = null;
      }

      activeMenu = null;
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

      // effects and pendingSprites are emptied rather than nulled, because updateGame uses them
      // without a null check.
      effects.removeAllElements();
      if (this.spriteList != null) {
         this.spriteList.removeAllElements();
      }

      pendingSprites.removeAllElements();
   }

    /**
     * Draws one frame. Until redrawNeeded is set it runs the next stage loading step and the
     * progress screen. After that it applies any pending state, draws the current state and moves
     * the fade overlay one step.
     */
    public final void drawGame(Graphics graphics) {
        if (!redrawNeeded) {
            // The stage is loaded one step per frame while the progress bar fills.
            Graphics gfx = graphics;
            GameCanvas self = this;
            // frameRate grows by 5 each frame, so frameRate / 5 gives step 0 on the first frame,
            // step 1 on the second, and so on. Steps 0 to 9 all run in the first ten frames; later
            // frames only fill the bar. frameRate must be 0 when loading starts, because step 0
            // creates dialog, which every loading frame moves and draws.
            switch (GameCanvas.frameRate / 5) {
                case 0:
                    app.game.GameCanvas.stopEffect();
                    GameCanvas.stageId = self.enteredLevel;
                    // currentLevel doubles as the fade overlay level. Setting it to 1 makes the
                    // loaded stage open with no overlay.
                    self.currentLevel = 1;
                    // State 10 takes over once loading ends: it starts the stage music and moves
                    // on to play or the story.
                    self.cellSize = 10;
                    switch (GameCanvas.stageId) {
                        case 100:
                            // Stages 100 to 103 each record their own index 0 to 3 when entered:
                            // in markChecked (12 to 15), in unlocked and in the save data.
                            self.markChecked(12);
                            self.unlocked[0] = true;
                            app.game.GameCanvas.writeSaveBits(1, 100, 0);
                            break;
                        case 101:
                            self.markChecked(13);
                            app.game.GameCanvas.writeSaveBits(1, 100, 1);
                            self.unlocked[1] = true;
                            break;
                        case 102:
                            self.markChecked(14);
                            app.game.GameCanvas.writeSaveBits(1, 100, 2);
                            self.unlocked[2] = true;
                            break;
                        case 103:
                            self.markChecked(15);
                            app.game.GameCanvas.writeSaveBits(1, 100, 3);
                            self.unlocked[3] = true;
                            break;
                    }
                    self.hud.saveGame();
                    // A Hero drawn as the walking figure on the loading screen. It starts just off
                    // the left edge, 10 pixels beyond its own width.
                    self.dialog = new CharacterSprite((byte) 0);
                    self.dialog.dir = 0;
                    self.dialog.posX = -self.dialog.width - 10;
                    self.dialog.posY = 110;
                    self.dialog.setStage((byte) 1);
                    self.dialog.setState((byte) 1);
                    break;
                case 1:
                    GameScreen.endRequested = false;
                    GameScreen.finished = false;
                    self.bossMoving = false;
                    self.bossState = 0;
                    self.bossTimer = 0;
                    self.bossWaiting = false;
                    self.cursor = 0;
                    self.comboCount2 = 0;
                    self.rideActive = false;
                    chasing = false;
                    self.cameraOffsetX = 0;
                    self.playerY = 0;
                    self.dragStart = 0;
                    self.escapeUsed = false;
                    self.bonus = 0;
                    self.scenePart = 0;
                    self.animationLength = 0;
                    self.levelLoaded = false;
                    bgmId = 0;
                    self.gameMode = 0;
                    self.scrolling = false;
                    self.nextState = -1;
                    self.checkpointX = 0;
                    self.checkpointY = 0;
                    self.keyHoldTimer = 0;
                    self.dialogIndex = 0;
                    self.animationPhase = 0;
                    self.blinkTick = 0;
                    self.clearKeyFlags();
                    // A negative comboCount3 becomes 2. The continue screen also sets 2 before
                    // reloading.
                    if (self.comboCount3 < 0) {
                        self.comboCount3 = 2;
                    }
                    self.lives2 = level;
                    break;
                case 2:
                    try {
                        self.tileMap = new TileMap(GameCanvas.stageId);
                        self.tileMap.loadMap(GameCanvas.stageId);
                        // Stages 100, 102 and 104 use a fixed 240 by 320 area instead of the map's
                        // own size.
                        if (GameCanvas.stageId == 102 || GameCanvas.stageId == 100 || GameCanvas.stageId == 104) {
                            self.floorY2 = 240;
                            self.ceilingY = 320;
                        } else {
                            self.floorY2 = self.tileMap.mapWidth;
                            self.ceilingY = self.tileMap.mapHeight;
                        }
                    } catch (Exception e) {
                        // A failed map load is only printed; the later loading steps still run.
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    switch (GameCanvas.stageId) {
                        case 100:
                            self.bossHealth = 857;
                            self.cursorIndex2 = 0;
                            self.dead = false;
                            self.invincible = false;
                            self.inventoryOpen = false;
                            self.obstacleFrame = 0;
                            self.jumpTimer = 0;
                            self.fireTimer = 0;
                            self.obstacleX = 0;
                            self.dayTimer = 0;
                            self.dropOffset = 0;
                            self.lives = 0;
                            self.bonusCount = 0;
                            self.lightLevel = 0;
                            break;
                        case 101:
                            self.bonusCount = 0;
                            self.merchantStock = 0;
                            break;
                        case 102:
                            self.bossHealth = 857;
                            self.bulletState = new byte[5];
                            self.bulletSpeed = new byte[5];
                            self.bulletFrame = new byte[5];
                            self.bulletTimer = new byte[5];
                            self.bulletPosX = new int[5];
                            self.bulletPosY = new int[5];
                            self.bulletActive = new boolean[5];
                            // Stage 102 keeps five bullets in parallel arrays indexed by slot.
                            // Each slot is initialised before first use.
                            for (byte b = 0; b < 5; b++) {
                                self.initBullet(b);
                            }
                            self.merchantStock = 0;
                            self.cursorIndex = -1;
                            self.lives = 0;
                            self.blinkTick3 = 0;
                            self.effectKind = 0;
                            self.craftingType = 0;
                            self.aimAngle = 0;
                            self.blockCount2 = 50;
                            break;
                        case 103:
                            self.bonusCount = 0;
                            break;
                    }
                    Resources.loadWeapon(GameCanvas.stageId);
                    Resources.loadNpc();
                    break;
                case 4:
                    switch (GameCanvas.stageId) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                            // Stage 4 is not listed, so it gets neither map 20 nor the door sprite
                            // lists.
                            self.altTileMap = new TileMap(20);
                            try {
                                self.altTileMap.loadMap(20);
                            } catch (Exception expected) { }

                            self.spriteList = new Vector();
                            PackedImageBank bank = null;
                            try {
                                // Errors here are ignored, so a failing door bank does not stop
                                // the stage from loading.
                                bank = new PackedImageBank("door", 2, 0);
                                bank.closeStream();
                                self.readSpriteList(bank.openEntry(0));
                                self.readSpriteArrayList(bank.openEntry(1));
                            } catch (Exception expected) { }

                            self.cursorX = 180;
                            self.cursorY = 279;
                            break;
                    }
                    switch (GameCanvas.stageId) {
                        case 2:
                        case 3:
                        case 12:
                            Resources.loadOrang();
                            break;
                    }
                    int heroType = 0;
                    switch (GameCanvas.stageId) {
                        case 101:
                            heroType = 2;
                            break;
                        case 103:
                            heroType = 3;
                            break;
                    }
                    // The static player is replaced for every stage. The hero type is 0 except on
                    // stages 101 and 103.
                    player = null;
                    player = new CharacterSprite((byte) heroType);
                    // Puts the player's centre at a quarter of the screen width; e.g. screen 240
                    // and player width 20 give 60 - 10 = 50.
                    self.viewLeft = self.screenWidth / 4 - player.width / 2;
                    animTimer = self.viewLeft;
                    self.cameraTargetY = self.floorY - 80 - player.height;
                    switch (GameCanvas.stageId) {
                        case 0:
                            self.collectedKeys = new boolean[7];
                            self.hudLabel = "";
                            self.originX = 24;
                            // originY puts the player's feet on the ground line cameraMode +
                            // baseY. A respawn without a checkpoint rebuilds posY from cameraMode
                            // the same way, so change the two together.
                            self.originY = 240 + self.baseY - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 240;
                            break;
                        case 1:
                            self.collectedKeys = new boolean[5];
                            self.originX = 24;
                            self.originY = 264 + self.baseY - player.height;
                            self.leftLimit = 24;
                            self.cameraMode = 264;
                            self.saveData = new byte[35];
                            self.scoreTable = new int[35];
                            self.timeTable = new int[35];
                            // Stage 1 fills 35 random entries. The ranges 240 and 320 match the
                            // screen width and height.
                            for (int i = 0; i < 35; i++) {
                                self.saveData[i] = (byte) app.game.GameCanvas.randomInt(0, 2);
                                self.scoreTable[i] = app.game.GameCanvas.randomInt(0, 240);
                                self.timeTable[i] = app.game.GameCanvas.randomInt(0, 320);
                            }
                            break;
                        case 2:
                            self.collectedKeys = new boolean[1];
                            self.originX = 24;
                            self.originY = 480 + self.baseY - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 480;
                            break;
                        case 3:
                            self.collectedKeys = new boolean[1];
                            self.originX = 24;
                            self.originY = 264 + self.baseY - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 264;
                            break;
                        case 4:
                            self.originX = 24;
                            self.originY = 504 + self.baseY - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 504;
                            break;
                        case 5:
                            self.collectedKeys = new boolean[1];
                            self.originX = 24;
                            self.originY = 264 + self.baseY - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 264;
                            break;
                        case 6:
                            self.collectedKeys = new boolean[3];
                            self.originX = 24;
                            self.originY = 288 + self.baseY - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 288;
                            break;
                        case 7:
                            self.originX = 24;
                            // baseY cancels out here: 240 + baseY - (baseY - 7) is always 247.
                            // cameraMode is stored as 240 - (baseY - 7), so cameraMode + baseY
                            // also gives 247.
                            self.originY = 240 + self.baseY - (self.baseY - 7) - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 240 - (self.baseY - 7);
                            break;
                        case 11:
                            self.originX = 24;
                            self.originY = 504 + self.baseY - (self.baseY - 6) - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 504 - (self.baseY - 6);
                            break;
                        case 12:
                            self.originX = 24;
                            self.originY = 480 + self.baseY - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 480;
                            break;
                        case 13:
                            self.originX = 24;
                            self.originY = 288 + self.baseY - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 288;
                            break;
                        case 14:
                            self.originX = 24;
                            self.originY = 504 + self.baseY - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 504;
                            break;
                        case 101:
                            self.originX = 24;
                            self.originY = 312 + self.baseY - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 312;
                            break;
                        case 103:
                            self.originX = 23;
                            self.originY = 17;
                            self.leftLimit = self.originX;
                            self.cameraMode = 48;
                            break;
                        case 104:
                            self.originX = 45;
                            // As on stage 7, baseY cancels out: the feet land at 264 and
                            // cameraMode + baseY is also 264.
                            self.originY = 250 + self.baseY - (self.baseY - 6) + 8 - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 250 - (self.baseY - 6) + 8;
                            self.bossSprite2 = new Enemy((byte) 0, 120 - Enemy.sizeFor((byte) 0)[0] / 2, 110 - Enemy.sizeFor((byte) 0)[1]);
                            break;
                    }
                    player.posX = self.originX;
                    player.posY = self.originY;
                    // This offset keeps the player at savedViewLeft. It is clamped to 0 so the
                    // view never shows anything left of the stage start; e.g. viewLeft 50 and posX
                    // 24 give 26, clamped to 0.
                    cameraX = animTimer - player.posX;
                    if (cameraX > 0) {
                        cameraX = 0;
                    }
                    cameraY = self.cameraTargetY - player.posY;
                    // Previous and current positions match, so the first update sees no movement.
                    player.prevX = player.posX;
                    player.prevY = player.posY;
                    if (GameCanvas.stageId == 7) {
                        self.bottomY = cameraY;
                    } else {
                        self.bottomY = self.cameraTargetY - (351 - player.height);
                    }
                    break;
                case 5:
                    String s = new StringBuffer().append("加载关卡【").append(GameCanvas.stageId + 1).append("】数据...").toString();
                    System.out.println(s);
                    boolean bl = true;

                    int itemData = -1;
                    int enemyData = -1;
                    int mapData = -1;
                    // Each stage uses three consecutive entries of the 40-entry "da" bank: map at
                    // n, enemies at n + 1, items at n + 2. An index of -1 skips that part. Stages
                    // 100, 102 and 104 skip the bank, and 103 reads only its map.
                    switch (GameCanvas.stageId) {
                        case 0:
                            itemData = 5;
                            enemyData = 4;
                            mapData = 3;
                            break;
                        case 1:
                            itemData = 8;
                            enemyData = 7;
                            mapData = 6;
                            break;
                        case 2:
                            itemData = 14;
                            enemyData = 13;
                            mapData = 12;
                            break;
                        case 3:
                            itemData = 17;
                            enemyData = 16;
                            mapData = 15;
                            break;
                        case 4:
                            itemData = 23;
                            enemyData = 22;
                            mapData = 21;
                            break;
                        case 5:
                            itemData = 26;
                            enemyData = 25;
                            mapData = 24;
                            break;
                        case 6:
                            itemData = 32;
                            enemyData = 31;
                            mapData = 30;
                            break;
                        case 7:
                            itemData = 35;
                            enemyData = 34;
                            mapData = 33;
                            break;
                        case 8:
                            itemData = -6;
                            enemyData = -5;
                            mapData = -4;
                            break;
                        case 9:
                            itemData = -3;
                            enemyData = -2;
                            mapData = -1;
                            break;
                        case 11:
                            itemData = 2;
                            enemyData = 1;
                            mapData = 0;
                            break;
                        case 12:
                            itemData = 11;
                            enemyData = 10;
                            mapData = 9;
                            break;
                        case 13:
                            itemData = 20;
                            enemyData = 19;
                            mapData = 18;
                            break;
                        case 14:
                            itemData = 29;
                            enemyData = 28;
                            mapData = 27;
                            break;
                        case 100:
                        case 102:
                        case 104:
                            bl = false;
                            break;
                        case 101:
                            itemData = 39;
                            enemyData = 38;
                            mapData = 37;
                            break;
                        case 103:
                            mapData = 36;
                            break;
                    }
                    if (bl) {
                        try {
                            PackedImageBank areaBank = new PackedImageBank("da", 40, 0);
                            areaBank.closeStream();
                            if (itemData != -1) {
                                self.readItems(areaBank.openEntry(itemData));
                                String s1 = new StringBuffer().append("敌人数量：").append(self.bullets.length).toString();
                                System.out.println(s1);
                            }
                            if (mapData != -1) {
                                self.readFixedSprites(areaBank.openEntry(mapData));
                                String s1 = new StringBuffer().append("金币数量：").append(self.bossMenus.length).toString();
                                System.out.println(s1);
                            }
                            if (enemyData != -1) {
                                GameCanvas.readSpriteArray(areaBank.openEntry(enemyData));
                                String s1 = new StringBuffer().append("地图元素数量：").append(GameCanvas.enemies.length).toString();
                                System.out.println(s1);
                            }
                            // The bank cache is cleared after all parts are read. Any failure
                            // prints its trace and loading goes on with the next step.
                            areaBank.clearCache();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    self.loadCarsForStage(GameCanvas.stageId);
                    self.setupScroll();
                    switch (GameCanvas.stageId) {
                        case 2:
                            self.bossSprite = new Sprite2((byte) 17, 1626, 205);
                            break;
                        case 4:
                            self.bossSprite = new Sprite2((byte) 17, 2690, 463);
                            break;
                        case 7:
                            self.bossSprite = new Sprite2((byte) 17, 2617, 365);
                            self.anchorSprite = new Sprite2((byte) 23, 3200, 246);
                            break;
                    }
                    self.initParticles();
                    switch (GameCanvas.stageId) {
                        case 1:
                            self.sprites = new Sprite3[1];
                            self.sprites[0] = new Actor((byte) 6, 300, 264 + self.baseY - Actor.getFrameSize((byte) 6)[1], 0, 0);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            // The array must hold exactly the sprites filled in below: 1 for
                            // stages 2 and 3, 2 for stages 4 and 5 (index 1 is a LevelTable), 3
                            // for stages 6 and 7 (index 2 as well).
                            int playerSprites = 1;
                            if (GameCanvas.stageId == 4 || GameCanvas.stageId == 5) {
                                playerSprites++;
                            } else if (GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                playerSprites += 2;
                            }
                            self.sprites = new Sprite3[playerSprites];
                            self.sprites[0] = new CharacterSprite((byte) 1);
                            int startX = 0;
                            int groundY = 0;
                            switch (GameCanvas.stageId) {
                                case 2:
                                    startX = 110;
                                    groundY = 480;
                                    break;
                                case 3:
                                    startX = 110;
                                    groundY = 264;
                                    break;
                                case 4:
                                    startX = 75;
                                    groundY = 504;
                                    break;
                                case 5:
                                    startX = 75;
                                    groundY = 264;
                                    break;
                                case 6:
                                    startX = 63;
                                    groundY = 288;
                                    break;
                                case 7:
                                    startX = 63;
                                    groundY = 240 - (self.baseY - 7);
                                    break;
                            }
                            self.sprites[0].posX = startX;
                            // 51 is subtracted so this sprite stands on the ground line groundY +
                            // baseY.
                            self.sprites[0].posY = groundY + self.baseY - 51;
                            self.sprites[0].dir = 0;
                            // Only stages 3, 4 and 5 turn this sprite to direction 1.
                            if (GameCanvas.stageId != 2 && (GameCanvas.stageId == 3 || GameCanvas.stageId == 4 || GameCanvas.stageId == 5)) {
                                self.sprites[0].dir = 1;
                            }
                            if (GameCanvas.stageId == 4 || GameCanvas.stageId == 5 || GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                self.sprites[1] = new PlayerSprite((byte) 0);
                                self.sprites[1].posX = 110;
                                if (GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                    // Stages 6 and 7 place it at 130.
                                    self.sprites[1].posX += 20;
                                }
                                if (GameCanvas.stageId == 4) {
                                    self.sprites[1].posY = 504 + self.baseY;
                                } else if (GameCanvas.stageId == 5) {
                                    self.sprites[1].posY = 264 + self.baseY;
                                } else if (GameCanvas.stageId == 6) {
                                    self.sprites[1].posY = 288 + self.baseY;
                                } else if (GameCanvas.stageId == 7) {
                                    self.sprites[1].posY = 240 + self.baseY - (self.baseY - 7);
                                }
                                // Raised by its own height so its feet rest on the ground line.
                                self.sprites[1].posY -= PlayerSprite.sizeOf((byte) 0)[1];
                                self.sprites[1].dir = 1;
                            }
                            if (GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                self.sprites[2] = new PlayerSprite((byte) 1);
                                self.sprites[2].posX = 100;
                                if (GameCanvas.stageId == 6) {
                                    self.sprites[2].posY = 288 + self.baseY;
                                } else {
                                    self.sprites[2].posY = 240 + self.baseY - (self.baseY - 7);
                                }
                                self.sprites[2].posY -= PlayerSprite.sizeOf((byte) 1)[1];
                                self.sprites[2].dir = 1;
                            }
                            break;
                    }
                    break;
                case 6:
                    self.dialogIndex = 0;
                    self.bannerHeight = 0;
                    self.animationPhase = 0;
                    self.dialogLineCount = 0;
                    self.texts = null;
                    self.rawData = null;
                    // Only stages 0 to 4 have flag data; every other stage leaves rawData null.
                    switch (GameCanvas.stageId) {
                        case 0:
                            self.texts = Resources.storyScript;
                            self.rawData = Resources.flagsOff;
                            break;
                        case 1:
                            self.texts = Resources.dialogueOne;
                            self.rawData = Resources.storyScriptFlags;
                            break;
                        case 2:
                            self.texts = Resources.forestDialogue;
                            self.rawData = Resources.dialogueTwoFlags;
                            break;
                        case 3:
                            self.texts = Resources.campDialogue;
                            self.rawData = Resources.dialogueThreeFlags;
                            break;
                        case 4:
                            self.texts = Resources.heatDialogue;
                            self.rawData = Resources.flagsOn;
                            break;
                        case 5:
                            self.texts = Resources.captainDialogue;
                            break;
                        case 6:
                            self.texts = Resources.volcanoDialogue;
                            break;
                        case 7:
                            self.texts = Resources.castleDialogue;
                            break;
                        case 100:
                            self.texts = Resources.grassDialogue;
                            break;
                        case 101:
                            self.texts = Resources.guardDialogue;
                            break;
                        case 102:
                            self.texts = Resources.hungerDialogue;
                            break;
                        case 103:
                            self.texts = Resources.mazeDialogue;
                            break;
                        case 104:
                            self.texts = Resources.finalDialogue;
                            break;
                    }
                    break;
                case 7:
                    Resources.loadBackground(GameCanvas.stageId);
                    break;
                case 8: {
                    if (isDrivingStage()) {
                        int layerCount = 0;
                        int firstLayerId = 0;
                        switch (GameCanvas.stageId) {
                            case 0:
                                layerCount = 1;
                                firstLayerId = 50;
                                break;
                            case 2:
                                layerCount = 2;
                                firstLayerId = 51;
                                break;
                            case 3:
                                layerCount = 1;
                                firstLayerId = 53;
                                break;
                            case 4:
                                layerCount = 1;
                                firstLayerId = 54;
                                break;
                            case 5:
                                layerCount = 1;
                                firstLayerId = 55;
                                break;
                            case 6:
                                layerCount = 2;
                                firstLayerId = 57;
                                break;
                            case 7:
                                layerCount = 2;
                                firstLayerId = 59;
                                break;
                        }
                        // Stages without overlay layers get arrays of length 0.
                        self.fontImages = new TileMap[layerCount];
                        self.offsetX = new int[layerCount];
                        self.columnOffsets = new int[layerCount];
                        self.platformW = new int[layerCount];
                        self.heights = new int[layerCount];
                        // Layer maps use consecutive ids from firstLayerId; stage 2 loads 51 and
                        // 52, and stage 7 loads 59 and 60. A layer that fails is skipped without
                        // stopping the others.
                        for (int i = 0; i < layerCount; i++) {
                            try {
                                self.fontImages[i] = new TileMap(firstLayerId + i);
                                self.fontImages[i].loadMap(firstLayerId + i);
                                // Every pass writes all of the stage's offsets. The arrays are
                                // sized by layerCount, so a stage's offset count must match its
                                // layerCount.
                                switch (GameCanvas.stageId) {
                                    case 0:
                                        self.offsetX[0] = 1704;
                                        self.columnOffsets[0] = 168;
                                        break;
                                    case 2:
                                        self.offsetX[0] = 1560;
                                        self.columnOffsets[0] = 192;
                                        self.offsetX[1] = 3024;
                                        self.columnOffsets[1] = 144;
                                        break;
                                    case 3:
                                        self.offsetX[0] = 1128;
                                        self.columnOffsets[0] = 288;
                                        break;
                                    case 4:
                                        self.offsetX[0] = 2640;
                                        self.columnOffsets[0] = 455;
                                        break;
                                    case 5:
                                        self.offsetX[0] = 2256;
                                        self.columnOffsets[0] = 192;
                                        break;
                                    case 6:
                                        self.offsetX[0] = 2064;
                                        self.columnOffsets[0] = 312;
                                        self.offsetX[1] = 2952;
                                        self.columnOffsets[1] = 192;
                                        break;
                                    case 7:
                                        self.offsetX[0] = 1464;
                                        self.columnOffsets[0] = 288;
                                        self.offsetX[1] = 2328;
                                        self.columnOffsets[1] = 264;
                                        break;
                                }
                                self.platformW[i] = self.fontImages[i].mapWidth;
                                self.heights[i] = self.fontImages[i].mapHeight;
                                // Shift the layer's points to its place in the stage.
                                for (int j = 0; j < self.fontImages[i].itemX.length; j++) {
                                    self.fontImages[i].itemX[j] += self.offsetX[i];
                                    self.fontImages[i].itemY[j] += self.columnOffsets[i];
                                }
                            } catch (Exception expected) { }
                        }
                    }
                    switch (GameCanvas.stageId) {
                        case 0:
                            self.actors = new PlayerSprite[2];
                            self.actors[0] = new PlayerSprite((byte) 4, 1523, 101);
                            self.actors[1] = new PlayerSprite((byte) 4, 2263, 77);
                            break;
                        case 5:
                            self.actors = new PlayerSprite[5];
                            self.actors[0] = new PlayerSprite((byte) 4, 1453, 291);
                            self.actors[1] = new PlayerSprite((byte) 4, 1676, 291);
                            self.actors[2] = new PlayerSprite((byte) 4, 2003, 195);
                            self.actors[3] = new PlayerSprite((byte) 4, 2856, 291);
                            self.actors[4] = new PlayerSprite((byte) 4, 3336, 172);
                            break;
                    }
                    break;
                }
                case 9:
                    Resources.loadBoss(GameCanvas.stageId);
                    break;
            }
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 320);
            GameCanvas.frameRate += 5;
            self.dialog.posX += 10;
            // From 0 the bar fills in 31 frames: 150 + 5 = 155 is clamped to 152, and the next
            // frame draws the normal states. By then the walking figure has moved 31 * 10 = 310
            // pixels.
            if (GameCanvas.frameRate >= 152) {
                GameCanvas.frameRate = 152;
                self.redrawNeeded = true;
            }
            int progress = GameCanvas.frameRate;
            self.hud.drawScrollingBackground(gfx);
            gfx.drawImage(self.hud.uiBundle.getImage(38), 120, 160, 17);
            // The bar is progress pixels wide from x 44. At the full 152 it spans 44 to 196,
            // centred on the 240-pixel screen.
            ImageUtil.drawRegion(gfx, self.hud.uiBundle.getImage(39), 44, 163, 0, 0, progress, 5, 20);
            gfx.drawImage(self.hud.uiBundle.getImage(40), 120, 210, 17);
            if (!self.redrawNeeded) {
                self.dialog.draw(gfx, 0, 0);
                self.dialog.update(0, 0);
            }
            return;
        }
        applyPendingState();
        // Selects what is drawn once loading is done. The fade overlay below is drawn over every
        // state.
        switch (cellSize) {
            case 0:
                if (dialogOpen) {
                    paintWorld(graphics);
                } else {
                    drawScreen(graphics);
                }
                // Key code -6 during play opens state 1.
                switch (app.game.GameCanvas.key) {
                    case -6:
                        changeState(1);
                        break;
                }
                break;
            case 1:
                this.paintMenu(graphics);
                break;
            case 4: {
                drawScreen(graphics);
                Graphics gfx = graphics;
                GameCanvas self = this;
                boolean bannerOpen = false;
                // The banner slides down 10 pixels per frame and stops at 72 after 8 frames. Text
                // and icon appear only after it stops.
                self.drawDialogBox(gfx, 0, self.bannerHeight, (byte) 1);
                self.bannerHeight += 10;
                if (self.bannerHeight > 72) {
                    self.bannerHeight = 72;
                    bannerOpen = true;
                }
                if (bannerOpen) {
                    // The text is clipped to a 36-pixel strip, two lines of 18.
                    gfx.setClip(0, 2, 240, 36);
                    self.drawWrappedText(gfx, self.hudLabel, 5, 0 + self.keyHoldTimer + 2 - self.cancelCount, 20, 0);
                    gfx.setClip(0, 0, 240, 320);
                    self.drawBlinkIcon(gfx, 190, 0 + self.bannerHeight - 26, self.dialogLineCount <= 2);
                    // A scroll moves the text up 4 pixels per frame. Once it passes the 18-pixel
                    // line height, one line is moved into keyHoldTimer and the step count resets.
                    if (self.textScrolling) {
                        self.cancelCount += 4;
                        if (self.cancelCount >= 18) {
                            self.keyHoldTimer -= 18;
                            self.cancelCount = 0;
                            self.textScrolling = false;
                        }
                    }
                }
                break;
            }
            case 10:
                if (redrawNeeded) {
                    app.game.GameCanvas.startMusic(GameCanvas.stageId == 0
                            || GameCanvas.stageId == 3 || GameCanvas.stageId == 5 ? GameScreen.map_mus : GameScreen.map_mus);
                    // Stages above 7, other than 100 to 104, go straight to play (state 0). All
                    // others show the story first (state 13).
                    if (GameCanvas.stageId > 7 && GameCanvas.stageId != 100 && GameCanvas.stageId != 102
                            && GameCanvas.stageId != 101 && GameCanvas.stageId != 103 && GameCanvas.stageId != 104) {
                        changeState(0);
                    } else {
                        changeState(13);
                    }
                    hud.uiBundle.clearCache();
                    int progress = GameCanvas.frameRate;
                    hud.drawScrollingBackground(graphics);
                    graphics.drawImage(this.hud.uiBundle.getImage(38), 120, 160, 17);
                    ImageUtil.drawRegion(graphics, this.hud.uiBundle.getImage(39), 44, 163, 0, 0, progress, 5, 20);
                    graphics.drawImage(this.hud.uiBundle.getImage(40), 120, 210, 17);
                }
                break;
            case 11:
                drawScreen(graphics);
                drawHud(graphics);
                break;
            case 12: {
                Graphics gfx = graphics;
                GameCanvas self = this;
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                self.hud.drawScrollingBackground(gfx);
                Image image = self.hud.uiBundle.getImage(25);
                int width = image.getWidth();
                int height = image.getHeight();
                int top = 160 - height;
                // Anchor 17 is HCENTER | TOP. The image starts with its left edge on the right
                // screen edge and moves 10 pixels per frame until its centre reaches x 120.
                gfx.drawImage(image, 240 + width / 2 - self.animationSpeed, top, 17);
                self.animationSpeed += 10;
                if (self.animationSpeed >= 120 + width / 2) {
                    self.animationSpeed = 120 + width / 2;
                    GameScreen.drawOutlinedText(gfx, "继续游戏？", 120, top + height + 18, 17, 15988227, 16160);
                    self.hud.drawNextButton(false);
                    self.hud.drawNextButton(true);
                    // Keys are read only after the image stops. -7 releases the stage and returns
                    // to the cover screen. -6, -5 or 53 (the 5 key) reload the same stage from
                    // step 0.
                    switch (app.game.GameCanvas.key) {
                        case -7:
                            self.releaseResources();
                            GameScreen.requestState(2);
                            Resources.loadCover();
                            break;
                        case -6:
                        case -5:
                        case 53:
                            self.releaseResources();
                            GameCanvas.frameRate = 0;
                            self.redrawNeeded = false;
                            self.comboCount3 = 2;
                            self.changeState(10);
                            break;
                    }
                }
                break;
            }
            case 13:
                drawScreen(graphics);
                drawCutscene(graphics);
                break;
            case 14: {
                drawScreen(graphics);
                Graphics gfx = graphics;
                GameCanvas self = this;
                // The message only advances once the fade has cleared.
                if (currentLevel == 1) {
                    // 18 pixels per wrapped line plus 6; e.g. two lines give a 42-pixel bar, with
                    // one white line above and one below.
                    int barHeight = self.wrappedLines[0] * 18 + 6;
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 160 - barHeight / 2 - 1, 240, 1);
                    gfx.fillRect(0, 160 + barHeight / 2 + 1, 240, 1);
                    gfx.setColor(95406);
                    gfx.fillRect(0, 160 - barHeight / 2, 240, barHeight + 1);
                    // With leftBound starting at 0, the text enters at x 360 and moves 20 pixels
                    // per frame. For the first 20 frames it is held centred at x 120 (leftBound
                    // clamped to 240). After that it slides off to the left, and at frame 30 play
                    // resumes.
                    self.drawWrappedText(gfx, self.message, 360 - self.leftBound, 160 - barHeight / 2 + 3, 17, 16777215);
                    self.leftBound += 20;
                    if (self.messageTimer2 < 20) {
                        if (self.leftBound >= 240) {
                            self.leftBound = 240;
                        }
                    } else if (self.messageTimer2 >= 30) {
                        self.changeState(0);
                    }
                    self.messageTimer2++;
                }
                break;
            }
            case 15:
                drawMenuPanel(graphics);
                break;
            case 16:
                paintMap(graphics);
                break;
            case 19:
                drawLevelSelect(graphics);
                break;
            case 20:
                paintScreen(graphics, GameCanvas.stageId);
                break;
            case 21:
                drawCredits(graphics);
                break;
            case 22:
                drawScreen(graphics);
                break;
            default:
                break;
        }
        // Fade overlay: rises while a transition is pending, then falls back.
        if (scrolling) {
            // From 1 the overlay reaches 255 in 11 frames (1 + 25 * 10 = 251, then clamped).
            // Fading back down takes as long.
            currentLevel += 25;
            if (currentLevel >= 255) {
                currentLevel = 255;
                scrolling = false;
                if (gameOver) {
                    clearKeyFlags();
                    player.reset();
                    gameOver = false;
                    // A checkpointX of 0 means no checkpoint, and the player goes back to
                    // leftLimit. Otherwise the player is centred on the checkpoint; e.g.
                    // checkpointX 500 with width 20 gives posX 490.
                    player.posX = checkpointX == 0 ? leftLimit : checkpointX - player.width / 2;
                    // Without a checkpoint the feet return to the ground line cameraMode + baseY,
                    // the same sum step 4 used for originY.
                    player.posY = checkpointY == 0 ? cameraMode + baseY - player.height : checkpointY - player.height;
                    player.dir = 0;
                    player.setState((byte) 0);
                    cameraX = 0;
                    cameraY = cameraTargetY - player.posY;
                    animTimer = viewLeft;
                    resetSpritesFrom(player.posX);
                    applyStageMusic();
                }
                // The target state is applied only once the overlay is fully opaque, so the switch
                // is hidden behind it.
                changeState(nextState);
                // Zeroing frameRate and clearing redrawNeeded makes the next frame restart the
                // stepped loader at step 0.
                if (nextState == 10) {
                    GameCanvas.frameRate = 0;
                    redrawNeeded = false;
                    releaseResources();
                } else if (nextState == 19) {
                    releaseResources();
                }
            }
        } else {
            currentLevel -= 25;
            if (currentLevel < 1) {
                currentLevel = 1;
            }
        }
        // Level 1 means the fade has fully cleared, so no overlay is drawn.
        if (currentLevel == 1) {
            return;
        }
        drawBackground(graphics, currentLevel);
    }

    /**
     * Rebuilds the tinted copy only when id changes, so repeated calls with the same id reuse
     * backgroundImage2.
     */
    public final void drawBackground(Graphics g, int id)
    {
        if (backgroundId != id)
        {
            backgroundId = id;
            backgroundImage2 = ImageUtil.withAlpha(id, backgroundImage);
        }
        // 8 columns by 11 rows of 30 px tiles cover 240 by 330 px, enough to fill a 240 by 320
        // screen.
        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 11; y++)
            {
                // Anchor 20 is TOP|LEFT, so x and y are the tile's top-left corner.
                g.drawImage(backgroundImage2, x * 30, y * 30, 20);
            }
        }
    }

    // Maps a stage id to its slot on the selection map and sets its caption.
    private int lookupIndex(int stage)
    {
        // Results 0..16 index both bonusTable and cellLocked; any stage not listed falls back to
        // slot 0 with an empty caption.
        if (stage < 8)
        {
            helpText = "主线" + (stage + 1) + "关";
            return stage;
        }
        switch (stage)
        {
            case 11:
                this.helpText = "支线1关";
                return 8;
            case 12:
                this.helpText = "支线2关";
                return 9;
            case 13:
                this.helpText = "支线3关";
                return 10;
            case 14:
                this.helpText = "支线4关";
                return 11;
            case 100:
                this.helpText = "实物标靶";
                return 12;
            case 101:
                this.helpText = "旱冰";
                return 13;
            case 102:
                this.helpText = "钓鱼";
                return 14;
            case 103:
                this.helpText = "走迷宫";
                return 15;
            case 104:
                this.helpText = "BOSS关";
                return 16;
        }
        helpText = "";
        return 0;
    }

    private void paintMap(Graphics g)
    {
        g.setColor(0xA8FF);
        g.fillRect(0, 0, 240, 320);
        // stages on the right half of the map scroll it to the left
        if (this.lastWinState == 5 || this.lastWinState == 6 || this.lastWinState == 7
                || this.lastWinState == 102 || this.lastWinState == 14 || this.lastWinState == 103
                || this.lastWinState == 104)
        {
            // The map slides 5 px per frame and stops at -81, so a full slide takes 17 frames (16
            // steps reach -80, the 17th clamps).
            bottomBound -= 5;
            if (bottomBound < -81)
                bottomBound = -81;
        }
        else
        {
            bottomBound += 5;
            if (bottomBound > 0)
                bottomBound = 0;
        }
        g.drawImage(Resources.chooseImage0, 0 + bottomBound, 0, 20);
        // blinkTick runs 0..5, so the marker sits at y 27 for three frames, then at 28 for three.
        g.drawImage(Resources.chooseImage1, 16 + bottomBound, 27 + blinkTick / 3, 20);
        blinkTick = (blinkTick + 1) % 6;
        g.drawImage(Resources.chooseImage2, 51 + bottomBound, 58, 20);
        for (int i = 0; i < bonusTable.length; i++)
        {
            // Source x picks the cell frame: 0, 14 or 28 for main, side or extra slots when
            // cellLocked is set, and 42 otherwise; each frame is 14 by 15.
            ImageUtil.drawRegion(g, Resources.chooseImage3, bonusTable[i][0] + bottomBound,
                    bonusTable[i][1], cellLocked[i] ? i < 8 ? 0 : i < 12 ? 14 : 28 : 42, 0, 14, 15,
                    3);
        }
        // lookupIndex also sets helpText here, so the caption drawn below always matches the stage
        // the marker points at.
        dialog.posX = bonusTable[lookupIndex(lastWinState)][0] - 7 + bottomBound;
        dialog.posY = bonusTable[lookupIndex(lastWinState)][1] - 20;
        dialog.setState((byte) 1);
        dialog.draw(g, 0, 0);
        dialog.update(0, 0);
        // Anchor 36 is BOTTOM|LEFT, so y is the image's bottom edge.
        g.drawImage(Resources.chooseImage4, 3, 293, 36);
        if (helpText != "")
            GameScreen.drawOutlinedText(g, helpText, 240, 20, 24, 0xFFFFFF, 0);
        drawHud2(g);
        g.drawImage(hud.uiBundle.getImage(19), 0, 320, 36);
        hud.drawNextButton(false);
        hud.drawNextButton(true);
        // Input is read only after the frame is drawn, so the map keeps painting while it scrolls
        // or while an end request is pending.
        if (GameScreen.scrolling)
            return;
        if (GameScreen.endRequested && !GameScreen.finished)
            return;
        // soft keys, D-pad and numeric keypad move the selection between stages
        switch (app.game.GameCanvas.key)
        {
            case -7:
                Resources.releaseChooseMenu();
                Resources.loadCover();
                GameScreen.requestState(2);
                dialog = null;
                return;
            case -3:
            // Each direction lists explicit neighbours; a stage with no entry stays where it is.
            case 52:
                switch (lastWinState)
                {
                    case 2:
                        lastWinState = 100;
                        return;
                    case 3:
                        lastWinState = 101;
                        return;
                    case 4:
                        lastWinState = 3;
                        return;
                    case 5:
                        lastWinState = 4;
                        return;
                    case 0:
                        lastWinState = 11;
                        return;
                    case 11:
                        lastWinState = 1;
                        return;
                    case 102:
                        lastWinState = 5;
                        return;
                    case 12:
                        lastWinState = 2;
                        return;
                    case 7:
                        lastWinState = 6;
                        return;
                }
                return;
            case -4:
            case 54:
                switch (lastWinState)
                {
                    case 3:
                        lastWinState = 4;
                        return;
                    case 1:
                        lastWinState = 11;
                        return;
                    case 4:
                        lastWinState = 5;
                        return;
                    case 5:
                        lastWinState = 102;
                        return;
                    case 2:
                        lastWinState = 12;
                        return;
                    case 100:
                        lastWinState = 2;
                        return;
                    case 6:
                        lastWinState = 7;
                        return;
                    case 11:
                        lastWinState = 0;
                        return;
                    case 101:
                        lastWinState = 3;
                        return;
                }
                return;
            case 50:
            case -1:
                switch (lastWinState)
                {
                    case 4:
                        lastWinState = 13;
                        return;
                    case 2:
                        lastWinState = 1;
                        return;
                    case 14:
                        lastWinState = 6;
                        return;
                    case 6:
                        lastWinState = 5;
                        return;
                    case 103:
                        lastWinState = 104;
                        return;
                    case 7:
                        lastWinState = 103;
                        return;
                    case 3:
                        lastWinState = 2;
                        return;
                }
                return;
            case 56:
            case -2:
                switch (lastWinState)
                {
                    case 2:
                        lastWinState = 3;
                        return;
                    case 13:
                        lastWinState = 4;
                        return;
                    case 1:
                        lastWinState = 2;
                        return;
                    case 6:
                        lastWinState = 14;
                        return;
                    case 5:
                        lastWinState = 6;
                        return;
                    case 103:
                        lastWinState = 7;
                        return;
                    case 102:
                        lastWinState = 5;
                        return;
                    case 104:
                        lastWinState = 103;
                        return;
                }
                return;
            case 53:
            case -6:
            case -5:
            {
                // Ends true only when the stage may be entered: its cellLocked slot is set, and
                // for stage 104 all four carUnlocked flags are set too.
                boolean isLocked = false;
                if (lastWinState == 104)
                {
                    if (cellLocked[lookupIndex(lastWinState)])
                    {
                        if (carUnlocked[0] && carUnlocked[1] && carUnlocked[2] && carUnlocked[3])
                        {
                            isLocked = true;
                        }
                        else
                        {
                            hud.showStory("航时机零件收集齐全后方可解锁BOSS关！", false);
                        }
                    }
                }
                else if (cellLocked[lookupIndex(lastWinState)])
                {
                    isLocked = true;
                }
                if (isLocked)
                {
                    // Choose-menu resources are released before the state change, and frameRate
                    // restarts from 0 for the new level.
                    enteredLevel = lastWinState;
                    Resources.releaseChooseMenu();
                    changeState(10);
                    redrawNeeded = false;
                    frameRate = 0;
                    dialog = null;
                    return;
                }
                // Side stages 12 to 14 get the hidden-route message; every other stage, 11
                // included, gets the generic one.
                hud.showStory((lastWinState == 11 || lastWinState == 12 || lastWinState == 13
                        || lastWinState == 14) && lastWinState != 11 ? "主线关隐藏路线通关后方可解锁！"
                                : "未达到解锁条件！",
                        false);
                return;
            }
        }
    }

    private void drawHud(Graphics g)
    {
        // While a type 0 player has not finished moving, the banner is not drawn; once it has, its
        // mode is reset on every later call.
        if (player.type == 0)
        {
            if (!player.onGround)
            {
                moveSprite(player);
                return;
            }
            player.setState(player.stage == 4 ? (byte) 0 : (byte) 7);
        }
        // offsetDrop alternates every two frames: 0 draws the 19 px high frame at y+3, and 1 draws
        // the 22 px high frame at y+1.
        int half = animationLength / 2;
        int offsetDrop = half % 2;
        for (int i = 0; i < 5; i++)
        {
            // The banner enters from the right at 5 px per frame: at animationLength 10 its left
            // piece is at x 205, and at 50 it is at x 5.
            if (i == 0)
                ImageUtil.drawTransformed(hud.uiBundle.getImage(21),
                        240 - animationLength * 5 + 15, 130 + bounceOffset[i] + offsetDrop
                                + (offsetDrop == 0 ? 3 : 0),
                        0, offsetDrop == 0 ? 0 : 19, 54, offsetDrop == 0 ? 19 : 22, 17, 2);
            else
                app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(72),
                        240 - animationLength * 5 + i * 38, 130 + bounceOffset[i], 27 * (i - 1), 0, 27, 28);
            // Each piece bounces until its offset reaches plus or minus 10, and then its step
            // reverses.
            bounceOffset[i] += bounceSpeed[i];
            if (bounceOffset[i] >= 10 || bounceOffset[i] <= -10)
                bounceSpeed[i] = -bounceSpeed[i];
        }
        // 15 sparkles are scattered over the banner's 152 px span each frame.
        for (int i = 0; i < 15; i++)
            hud.drawIcon(g,
                    app.game.GameCanvas.randomInt(240 - animationLength * 5 + 15,
                            240 - animationLength * 5 + 15 + 152),
                    app.game.GameCanvas.randomInt(115, 145), 17, app.game.GameCanvas.randomInt(0, 2));
        animationLength++;
        // Equality with 50 fires once, because the counter keeps rising after it.
        if (animationLength == 50)
        {
            // 19 for stages 103 and 101 in bonus mode, 15 for stage 104, and 16 otherwise.
            nextState = bonusMode
                    && (stageId == 103
                            || stageId == 101) ? 19
                                    : stageId == 104 ? 15 : 16;
            scrolling = true;
        }
        String str = "winCnt = " + animationLength;
        System.out.println(str);
    }

    private void updateSprites()
    {
        if (player.active)
        {
            // Phase 14 skips movement but still runs the player's own update.
            if (player.state != 14)
                moveSprite(player);
            player.update(0, 0);
            if (activeMenu != null)
            {
                // The menu is dropped once it is wholly left or right of the visible span, or once
                // it is hidden.
                if (activeMenu.posX > -cameraX + screenWidth
                        || activeMenu.posX + activeMenu.width < -cameraX || !activeMenu.active)
                    activeMenu = null;
                else
                {
                    activeMenu.update(0, 0);
                    if (activeMenu.active)
                        moveSprite(activeMenu);
                }
            }
            Enumeration list = null;
            Sprite3 sprite = null;
            for (list = spriteList.elements(); list.hasMoreElements();)
            {
                sprite = (Sprite3) list.nextElement();
                if (sprite.active)
                {
                    // A type 19 sprite is cast to Sprite2; when several are visible, the last one
                    // in the list sets the hint position.
                    if (sprite.type == 19)
                    {
                        hasSavedPosition = true;
                        hintX = sprite.posX;
                        hintY = sprite.posY;
                        ((Sprite2) sprite).talking = !facingFlag;
                    }
                    sprite.update(0, 0);
                    if (player.intersects(sprite) && isAbove(player, sprite))
                    {
                    }
                }
            }
        }
    }

    /**
     * Draws the play field of the main map. The camera follows the player as in paintWorld,
     * except in state 22, where the stage 103 intro pans it. Objects are drawn between the map
     * and its layer-1 items, the player over the objects, the hit spark and the HUD last.
     * Mini-games 100 and 102 have a play screen of their own.
     */
    public final void drawScreen(Graphics g)
    {
        if (stageId == 100 || stageId == 102)
        {
            paintScreen(g, stageId);
            return;
        }
        if (cellSize != 22)
        {
            cameraX = animTimer - player.posX + cameraOffsetX;
            cameraX = cameraX > 0 ? 0 : cameraX;
            cameraX = cameraX < screenWidth - floorY2 ? screenWidth - floorY2 : cameraX;
            cameraY = cameraTargetY - player.posY;
            cameraY = cameraY < floorY - ceilingY ? floorY - ceilingY : cameraY;
            cameraY = cameraY > 0 ? 0 : cameraY;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (Resources.stageMain != null)
        {
            g.drawImage(Resources.stageMain, 0, 0, 20);
        }
        tileMap.drawMap(cameraX, cameraY);
        drawPlayers(g, false);
        drawSprites(g, gameSprites);
        drawSprites(g, actors);
        drawSprites(g, enemies);
        drawSprites(g, bossMenus);
        drawSprites(g, bullets);
        drawSprites(g, sprites);
        for (Enumeration list = pendingSprites.elements(); list.hasMoreElements();)
        {
            ((Sprite3) list.nextElement()).draw(g, cameraX, cameraY);
        }
        drawSprite(g, exitSprite);
        drawSprite(g, bossSprite2);
        drawSprite(g, dialog2);
        player.draw(g, cameraX, cameraY);
        if (pickupShown)
        {
            // The pickup label that showMessage puts over the player rises a pixel a frame and goes
            // once it is 20 pixels above that line.
            GameScreen.drawOutlinedText(g, pickupText, pickupX + cameraX, pickupY + cameraY, 17, 0xFFFFFF, 0);
            pickupShown = --pickupY > player.posY - 38;
        }
        for (Enumeration list = effects.elements(); list.hasMoreElements();)
        {
            ((Sprite3) list.nextElement()).draw(g, cameraX, cameraY);
        }
        drawSprite(g, activeMenu);
        drawPlayers(g, true);
        tileMap.drawSprites(cameraX, cameraY);
        if (bossAlive)
        {
            bossAlive = false;
            g.drawImage(Resources.spriteSlotB.getImage(8), effectX + cameraX, effectY + cameraY, 3);
        }
        drawSelection(g);
        drawHud2(g);
    }

    // Draws the live sprites of a list that lie in view.
    private static void drawSprites(Graphics g, Sprite3[] list)
    {
        for (int i = 0; list != null && i < list.length; i++)
        {
            drawSprite(g, list[i]);
        }
    }

    // Draws a sprite if there is one, it is live and it lies in view.
    private static void drawSprite(Graphics g, Sprite3 sprite)
    {
        if (sprite != null && sprite.active && inView(sprite.posX, sprite.posY, sprite.width, sprite.height))
        {
            sprite.draw(g, cameraX, cameraY);
        }
    }

    private void paintWorld(Graphics g)
    {
        // cameraX is clamped to [screenWidth - floorY2, 0]. For example, a width of 240 and a
        // floorY2 of 1000 give [-760, 0]. On a map narrower than the screen, the second clamp wins
        // and the value ends positive.
        cameraX = animTimer - player.posX;
        cameraX += cameraOffsetX;
        cameraX = cameraX > 0 ? 0 : cameraX;
        cameraX = cameraX < screenWidth - floorY2 ? screenWidth - floorY2 : cameraX;
        cameraY = cameraTargetY - player.posY;
        // The vertical clamps run in the opposite order, so 0 wins when floorY - ceilingY is
        // positive.
        cameraY = cameraY < floorY - ceilingY ? floorY - ceilingY : cameraY;
        cameraY = cameraY > 0 ? 0 : cameraY;
        if (altTileMap != null)
        {
            altTileMap.drawMap(cameraX, cameraY);
        }
        // These clamps run after the camera is set, so the camera follows the unclamped position
        // for this frame. Values between -9 and -1 are kept.
        if (player.posX <= -10)
        {
            player.posX = 0;
        }
        if (player.posX >= floorY2 - player.width - 1)
        {
            player.posX = floorY2 - player.width - 1;
        }
        if (player.posY < 0)
        {
            player.posY = 0;
        }
        Enumeration list = null;
        Sprite3 sprite = null;
        for (list = spriteList.elements(); list.hasMoreElements();)
        {
            sprite = (Sprite3) list.nextElement();
            if (sprite.active && inView(sprite.posX, sprite.posY, sprite.width, sprite.height))
            {
                sprite.draw(g, cameraX, cameraY);
            }
        }
        // The player is painted after the sprites so that it stays on top, and the selection and
        // HUD go over both.
        player.draw(g, cameraX, cameraY);
        drawSelection(g);
        drawHud2(g);
        if (cellSize == 0)
        {
            // footerFrame runs 0..9, so source x alternates between 0 and 13, with each frame held
            // for 5 ticks.
            ImageUtil.drawRegion(g, hud.uiBundle.getImage(26), 2, 318, footerFrame / 5 * 13, 0, 13, 8,
                    36);
            footerFrame = (footerFrame + 1) % 10;
        }
    }

// Game canvas: heads-up display, cutscene banners, dialog box and key handling per game state.

    private void drawHud2(Graphics graphics) {
        // The HUD is not drawn in states 13, 1 and 4.
        if (cellSize != 13 && cellSize != 1 && cellSize != 4) {
            // Levels 103 and 101 skip the hearts and stage panel.
            if (stageId != 103 && stageId != 101) {
                graphics.drawImage(hud.uiBundle.getImage(28), 0, 0, 20);
                graphics.drawImage(hud.uiBundle.getImage(27), 7, 7, 20);
                graphics.drawImage(hud.uiBundle.getImage(37), 35, 22, 20);
                ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(42), 41, 22, 0, 0, 7, 10, 20);
                // The stage digit uses the same cell rule as drawCounter: stageNumber 0 reads the
                // cell at x 7. Cell 0 at x 0 is drawn just before it.
                ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(42), 49, 23, (comboCount3 + 1) * 7, 0, 7, 10, 20);
                // empty heart slots, then the filled hearts over them
                for (int i6 = 0; i6 < level; i6++) {
                    graphics.drawImage(hud.uiBundle.getImage(41), 42 + i6 * 17, 3, 20);
                }
                for (int i6 = 0; i6 < lives2; i6++) {
                    graphics.drawImage(Resources.spriteSlotE.getImage(9), 43 + i6 * 17, 4, 20);
                }
            }
            int shown;
            // These levels show bonusCount instead of money, except in state 16.
            if (cellSize != 16 && (stageId == 103 || stageId == 101)) {
                shown = this.bonusCount;
            } else {
                shown = this.phase2;
            }
            drawCounter(graphics, shown, 218, 1);
            if (player != null && player.type == 0 && player.stage == 3) {
                // The countdown starts at 15 and drops as player.timer grows, using integer
                // division. For example, timer 100 gives 15 - 7000/1000 = 8, and timer 214 gives
                // 15 - 14 = 1.
                drawNumber(graphics, 120, 300, 15 - player.stageTimer * 70 / 1000);
            }
        }
    }

    /**
     * Draws the icon at (x, y) with a two- or three-digit number to its left. Three-digit values
     * shift the digits 8 pixels further left.
     */
    private void drawCounter(Graphics graphics, int value, int x, int y) {
        int i4 = x;
        int i5 = y;
        graphics.drawImage(Resources.spriteSlotE.getImage(12), i4, i5, 20);
        // Each digit d is the 7-pixel cell at source x (d+1)*7. For example, 245 draws cells at
        // 21, 35 and 42. Three digits cover values up to 999.
        if (value > 99) {
            i4 -= 8;
            app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(42), i4 - 19, i5 + 5, (value / 100 + 1) * 7, 0, 7, 10);
            app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(42), i4 - 19 + 8, i5 + 5, (value % 100 / 10 + 1) * 7, 0, 7, 10);
            app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(42), i4 - 19 + 8 + 8, i5 + 5, (value % 10 + 1) * 7, 0, 7, 10);
            return;
        }
        app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(42), i4 - 19, i5 + 5, (value / 10 + 1) * 7, 0, 7, 10);
        app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(42), i4 - 19 + 8, i5 + 5, (value % 10 + 1) * 7, 0, 7, 10);
    }

    /**
     * Places the label centred over the player and 18 pixels above its top, with a fixed prefix
     * before s.
     */
    private void showMessage(String s) {
        pickupShown = true;
        pickupText = new StringBuffer().append("\u83b7\u5f97").append(s).toString();
        pickupX = player.posX + player.width / 2;
        pickupY = player.posY - 18;
    }

    /**
     * Draws the letterbox bars and then runs one frame of the level's scripted scene. The script
     * can move actors, press keys, or request a state change. showBanner selects the dialog banner
     * and portrait.
     */
    private void drawCutscene(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, letterbox);
        graphics.fillRect(0, 320 - letterbox, 240, letterbox);
        // The bars grow 2 pixels per frame, and the scene script does not run until they reach 20.
        // Starting from 0, that is ten frames.
        letterbox += 2;
        if (letterbox >= 20) {
            letterbox = 20;
            int bannerOpen = 0;
            int showBanner = 0;
            byte portrait = 0;
            switch (stageId) {
                case 0:
                    if (scenePhase != 0 && scenePhase != 2) {
                        if (scenePhase == 1) {
                            blinkTick++;
                            // Ticks 6 to 19 hold keys[5]. Tick 20 releases it and presses keys[1],
                            // which is held through tick 35. Tick 36 releases it, moves to phase 2
                            // and opens the next line.
                            if (blinkTick > 5 && blinkTick < 20) {
                                doorOpen[5] = true;
                            } else if (blinkTick == 20) {
                                doorOpen[5] = false;
                                doorOpen[1] = true;
                            } else if (blinkTick > 35) {
                                doorOpen[1] = false;
                                blinkTick = 0;
                                scenePhase = 2;
                                dialogIndex++;
                                bannerHeight = 0;
                            }
                        }
                        break;
                    }
                    showBanner = 1;
                    portrait = 0;
                    break;
                case 1:
                    if (scenePart == 0) {
                        if (scenePhase != 0 && scenePhase != 2) {
                            if (scenePhase != 1 && scenePhase != 3) {
                                break;
                            }
                            blinkTick++;
                            // Phase 1 walks until x reaches 216 minus the actor's first bound.
                            // Phase 3 walks until x reaches the negated bound less 5, after which
                            // the scene requests state 0.
                            if (sprites[0].posX > (scenePhase == 1 ? 216 - Actor.getFrameSize(sprites[0].type)[0]
                                    : -Actor.getFrameSize(sprites[0].type)[0] - 5)) {
                                sprites[0].dir = 1;
                                sprites[0].setState((byte) 1);
                                sprites[0].posX -= 5;
                                sprites[0].timer++;
                                // The walk frame advances every second step and cycles through 4
                                // frames.
                                if (sprites[0].timer % 2 == 0) {
                                    sprites[0].frame = (sprites[0].frame + 1) % 4;
                                }
                                break;
                            }
                            if (scenePhase == 1) {
                                blinkTick = 0;
                                scenePhase = 2;
                                dialogIndex++;
                                bannerHeight = 0;
                                break;
                            }
                            scrolling = true;
                            nextState = 0;
                            break;
                        }
                        showBanner = 1;
                        portrait = rawData[dialogIndex];
                        break;
                    }
                    if (scenePart == 1) {
                        if (scenePhase == 0) {
                            showBanner = 1;
                            portrait = rawData[dialogIndex];
                        } else if (scenePhase == 1) {
                            if (sprites[0].posX < floorY2) {
                                sprites[0].dir = 0;
                                sprites[0].setState((byte) 1);
                                sprites[0].posX += 6;
                                sprites[0].update(0, 0);
                            }
                            if (player.posX < floorY2) {
                                player.dir = 0;
                                player.setState((byte) 1);
                                doorOpen[5] = true;
                            }
                        }
                    }
                    break;
                case 2:
                case 3:
                    if (scenePart == 0) {
                        if (scenePhase == 0) {
                            showBanner = 1;
                            portrait = rawData[dialogIndex];
                        } else if (scenePhase == 1) {
                            if (sprites[0].posX > player.posX + player.width) {
                                sprites[0].dir = 1;
                                sprites[0].setState((byte) 1);
                                sprites[0].posX -= 6;
                                sprites[0].update(0, 0);
                            } else {
                                sprites[0].walking = false;
                                scrolling = true;
                                nextState = 0;
                            }
                        }
                    }
                    if (stageId == 3 && scenePart == 1) {
                        if (scenePhase == 0) {
                            sprites[1].posY += 6;
                            // The actor drops 6 pixels per frame and is snapped onto 288 plus
                            // groundOffset, less the second bound, so it never ends below that
                            // line.
                            if (sprites[1].posY >= 288 + baseY - PlayerSprite.sizeOf((byte) 0)[1]) {
                                sprites[1].posY = 288 + baseY - PlayerSprite.sizeOf((byte) 0)[1];
                                sprites[1].setState((byte) 0);
                                sprites[1].dir = 1;
                                scenePhase = 1;
                            }
                        } else {
                            if (scenePhase == 1) {
                                showBanner = 1;
                                portrait = -1;
                                break;
                            }
                            if (scenePhase == 2) {
                                for (int i3 = 0; i3 < sprites.length; i3++) {
                                    sprites[i3].dir = 0;
                                    sprites[i3].setState((byte) 1);
                                    sprites[i3].update(0, 0);
                                    sprites[i3].posX += 6;
                                }
                                if (player.posX < floorY2) {
                                    player.dir = 0;
                                    player.setState((byte) 1);
                                    doorOpen[5] = true;
                                }
                            }
                        }
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    if (scenePart == 0) {
                        if (scenePhase == 0) {
                            showBanner = 1;
                            portrait = -1;
                        } else if (scenePhase == 1) {
                            for (int i3 = 0; i3 < sprites.length; i3++) {
                                if (sprites[i3].posX > player.posX + player.width) {
                                    sprites[i3].dir = 1;
                                    sprites[i3].setState((byte) 1);
                                    sprites[i3].posX -= 6;
                                    sprites[i3].update(0, 0);
                                } else {
                                    sprites[i3].walking = false;
                                    // Each actor stops at the player's right edge. The transition
                                    // is requested only in a frame where the last actor in the
                                    // array is in place.
                                    if (i3 == sprites.length - 1) {
                                        scrolling = true;
                                        nextState = 0;
                                    }
                                }
                            }
                        }
                    }
                    if (stageId == 5 && scenePart == 1) {
                        if (scenePhase != 0 && scenePhase != 2) {
                            if (scenePhase == 1) {
                                sprites[2].setState((byte) 1);
                                sprites[2].posX -= 6;
                                sprites[2].update(0, 0);
                                // The actor is clamped to 40 pixels left of walkTargetX. Arriving
                                // there ends phase 1 and shows the next line in phase 2.
                                if (sprites[2].posX < floorY2 - 40) {
                                    sprites[2].posX = floorY2 - 40;
                                    scenePhase = 2;
                                    dialogIndex++;
                                    bannerHeight = 0;
                                }
                            } else if (scenePhase == 3) {
                                // Every actor except the last walks right; the last one stays.
                                for (int i3 = 0; i3 < sprites.length - 1; i3++) {
                                    sprites[i3].dir = 0;
                                    sprites[i3].setState((byte) 1);
                                    sprites[i3].update(0, 0);
                                    sprites[i3].posX += 6;
                                }
                                if (player.posX < floorY2) {
                                    player.dir = 0;
                                    player.setState((byte) 1);
                                    doorOpen[5] = true;
                                }
                            }
                        } else {
                            showBanner = 1;
                            portrait = -1;
                        }
                    }
                    if (stageId == 7 && scenePart == 1) {
                        if (scenePhase == 0) {
                            showBanner = 1;
                            portrait = -1;
                            break;
                        }
                        if (scenePhase == 1) {
                            for (int i3 = 0; i3 < sprites.length - 1; i3++) {
                                sprites[i3].dir = 0;
                                sprites[i3].setState((byte) 1);
                                sprites[i3].update(0, 0);
                                sprites[i3].posX += 6;
                            }
                            if (player.posX < floorY2) {
                                player.dir = 0;
                                player.setState((byte) 1);
                                doorOpen[5] = true;
                            }
                        }
                    }
                    break;
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                    showBanner = 1;
                    portrait = -1;
                    break;
                default:
                    break;
            }
            if (showBanner != 0) {
                // Height 0 marks a fresh line. Every place that advances dialogIndex also resets
                // bannerHeight, which rewraps the new line and restarts the scroll state.
                if (bannerHeight == 0) {
                    wrappedLines = wrapLines(texts[dialogIndex], 240, 6);
                    dialogLineCount = wrappedLines[0];
                    keyHoldTimer = 0;
                    cancelCount = 0;
                }
                drawDialogBox(graphics, 0, bannerHeight, portrait);
                // The box grows 10 pixels per frame. The drawn heights are 0, 10 ... 70, and the
                // step to 80 is clamped to 72, so text first appears on the eighth frame.
                bannerHeight += 10;
                if (bannerHeight > 72) {
                    bannerHeight = 72;
                    bannerOpen = 1;
                }
                if (bannerOpen != 0) {
                    // The clip is 36 pixels tall, which fits two 18-pixel lines. textScroll moves
                    // up 18 pixels for each finished scroll, and scrollOffset adds the 4-pixel
                    // steps in between.
                    graphics.setClip(0, 1, 240, 36);
                    drawWrappedText(graphics, texts[dialogIndex], 1, keyHoldTimer + 1 - cancelCount, 20, 0);
                    graphics.setClip(0, 0, 240, 320);
                    drawBlinkIcon(graphics, 190, bannerHeight - 26, dialogLineCount <= 2);
                    // scroll the text up by one line, 4 pixels per frame
                    if (textScrolling) {
                        cancelCount += 4;
                        // Offsets 0, 4, 8, 12 and 16 are drawn. The fifth step reaches 20, and
                        // then the whole 18-pixel line is committed to textScroll at once, so one
                        // scroll takes five frames.
                        if (cancelCount >= 18) {
                            keyHoldTimer -= 18;
                            cancelCount = 0;
                            textScrolling = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws nothing at height 0 or less, which is why the first opening frame of a banner is
     * blank.
     */
    private void drawDialogBox(Graphics graphics, int x, int height, byte portrait) {
        if (height <= 0) {
            return;
        }
        Image image = hud.uiBundle.getImage(54);
        // Once height exceeds the image, the gap above it is filled white, with 1 pixel of overlap
        // so no seam shows.
        if (height > image.getHeight()) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, height - image.getHeight() + 1);
        }
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. The box is the image's left half plus
        // its mirror, with both bottoms at height.
        graphics.drawImage(image, 0, height, 36);
        app.game.GameCanvas.drawMirrored(image, 240, height, 40);
        // A negative portrait draws the box without a portrait. Values 0, 1 and 2 choose left,
        // middle or mirrored right placement.
        if (portrait < 0) {
            return;
        }
        Image image1 = hud.uiBundle.getImage(55);
        switch (portrait) {
            case 0:
                graphics.drawImage(image1, 32, height - 11, 20);
                return;
            case 1:
                graphics.drawImage(image1, 111, height - 3, 20);
                return;
            case 2:
                app.game.GameCanvas.drawMirrored(image1, 208, height - 11, 24);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the blinking prompt. The sprite variant is used when the current text fits in two
     * lines.
     */
    public final void drawBlinkIcon(Graphics graphics, int x, int y, boolean useSprite) {
        // promptShown gates confirm in state 4, and it becomes true only once this icon has been
        // drawn.
        promptShown = true;
        if (useSprite) {
            // blinkTick parity alternates every frame. The sprite toggles between two 14-pixel
            // cells, and the image bobs by 1 pixel.
            app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(4), x, y, iconBlink % 2 * 14, 0, 14, 11);
        } else {
            graphics.drawImage(hud.uiBundle.getImage(3), x, y + iconBlink % 2, 20);
        }
        iconBlink++;
        // 50 is even, so the wrap keeps the frame-by-frame alternation unbroken.
        iconBlink %= 50;
    }

    /**
     * Used in mode 3 so that exactly one direction flag is held after a turn.
     */
    private void clearKeyFlags() {
        for (int i1 = 0; i1 < doorOpen.length; i1++) {
            doorOpen[i1] = false;
        }
    }

    /**
     * Ignored entirely while inputEnabled is false. Otherwise the key is handled according to
     * gameState; states without a case ignore it.
     */
    public final void handleKey(int key) {
        if (!redrawNeeded) {
            return;
        }
        switch (cellSize) {
            case 0:
                // While a confirmation is pending, only the confirm keys act and every other key
                // is swallowed.
                if (GameScreen.scrolling) {
                    switch (key) {
                        case -5:
                        case 53:
                            GameScreen.skipScroll();
                            System.out.println("11111111111");
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Movement and attack keys are dropped while input is locked, while the player is
                // not controllable, or during actions 8 and 16.
                if (!chasing && player.active && player.state != 8 && player.state != 16) {
                    switch (key) {
                        case -7:
                            return;
                        case -5:
                        case 53:
                            if (player.type != 0 && player.type != 1) {
                                if (player.type == 2) {
                                    doorOpen[1] = true;
                                    return;
                                }
                                break;
                            }
                            // On level 104, fire starts action 20 instead of attacking, unless the
                            // player is already in action 16, 6, 2 or 20.
                            if (stageId == 104) {
                                if (player.state != 16 && player.state != 6 && player.state != 2
                                        && player.state != 20) {
                                    player.setState((byte) 20);
                                    return;
                                }
                                break;
                            }
                            // Interaction takes priority over attacking. Held keys are cleared
                            // first, so the player stops moving.
                            if (actionLatch) {
                                clearKeyFlags();
                                exitRequested = true;
                                return;
                            }
                            // An attack needs a charge, posture 0, no shot in flight, and
                            // attackBlocked off. It is also refused while already in action 5, 6
                            // or 9.
                            if (player.state != 5 && player.state != 6 && player.state != 9 && !escapeUsed
                                    && player.kind > 0 && player.stage == 0 && activeMenu == null
                                    && !dialogOpen) {
                                // Attacking during action 2 sets jumpAttackUsed, which refuses
                                // further attacks until something clears the flag.
                                if (player.state == 2) {
                                    escapeUsed = true;
                                }
                                player.setState((byte) 5);
                                return;
                            }
                            break;
                        case -4:
                        case 54:
                            // In mode 3 a direction key is refused while direction holds one fixed
                            // value per key. The cutscenes use 1 for walking left, so right is
                            // refused then, and the player cannot reverse in place.
                            if (player.type == 3) {
                                if (player.dir != 1) {
                                    clearKeyFlags();
                                    doorOpen[5] = true;
                                    return;
                                }
                                break;
                            }
                            // Right is refused while left (keys[3]) is held, so only one
                            // horizontal direction is active at a time. It is allowed in postures
                            // 0, 2, 3, 4 and 5.
                            if (player.type != 0 && player.type != 1 || player.state == 6 || player.state == 5
                                    || player.state == 20 || player.state == 14
                                    || player.stage != 0 && player.stage != 2 && player.stage != 3
                                            && player.stage != 4 && player.stage != 5
                                    || doorOpen[3]) {
                                break;
                            }
                            doorOpen[5] = true;
                            return;
                        case -3:
                        case 52:
                            if (player.type == 3) {
                                if (player.dir != 0) {
                                    clearKeyFlags();
                                    doorOpen[3] = true;
                                    return;
                                }
                                break;
                            }
                            // This mirrors the right key, but posture 5 is not allowed here, and
                            // the check is against keys[5].
                            if (player.type != 0 && player.type != 1 || player.state == 6 || player.state == 5
                                    || player.state == 14 || player.state == 20
                                    || player.stage != 0 && player.stage != 2 && player.stage != 3
                                            && player.stage != 4
                                    || doorOpen[5]) {
                                break;
                            }
                            doorOpen[3] = true;
                            return;
                        case -2:
                        case 56:
                            if (player.type == 3) {
                                if (player.dir != 2) {
                                    clearKeyFlags();
                                    doorOpen[6] = true;
                                    return;
                                }
                                break;
                            }
                            // Down is only accepted in posture 2.
                            if (player.state != 6 && player.state != 5 && player.state != 20
                                    && player.state != 14 && player.stage == 2) {
                                doorOpen[6] = true;
                            }
                            break;
                        case -1:
                        case 50:
                            if (player.type == 3) {
                                if (player.dir != 3) {
                                    clearKeyFlags();
                                    doorOpen[1] = true;
                                    return;
                                }
                                break;
                            }
                            if (player.type != 0 && player.type != 1 || player.state == 6 || player.state == 5
                                    || player.state == 20 || player.state == 14) {
                                break;
                            }
                            // In posture 5 the key launches the mount instead, and only while it
                            // is on the ground.
                            if (player.stage == 5) {
                                if (dialog2.onGround) {
                                    dialog2.velY = -19;
                                    return;
                                }
                                break;
                            }
                            doorOpen[1] = true;
                            return;
                        case 49:
                            // KEY_NUM1 and KEY_NUM3 exclude each other through keys[0] and
                            // keys[2].
                            if (player.type != 0 && player.type != 1
                                    || player.stage != 0 && player.stage != 3 && player.stage != 4
                                    || player.state == 4 || player.state == 14 || player.state == 5
                                    || player.state == 6 || player.state == 20 || doorOpen[2]) {
                                break;
                            }
                            doorOpen[0] = true;
                            return;
                        case 51:
                            if (player.type != 0 && player.type != 1
                                    || player.stage != 0 && player.stage != 3 && player.stage != 4
                                    || player.state == 4 || player.state == 14 || player.state == 5
                                    || player.state == 6 || player.state == 20 || doorOpen[0]) {
                                break;
                            }
                            doorOpen[2] = true;
                            return;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                switch (key) {
                    case -7:
                        scrolling = true;
                        // Sets the pending-transition pair rather than calling changeState
                        // directly. Levels 1, 6 and 11 go to state 13, level 14 goes to 15, and
                        // the rest go to 14.
                        if (stageId != 1 && stageId != 6 && stageId != 11) {
                            if (stageId == 14) {
                                nextState = 15;
                                return;
                            }
                            nextState = 14;
                            break;
                        }
                        nextState = 13;
                        return;
                    case -5:
                    case 53: {
                        // Levels 0, 1, 3, 4 and 8 page through dialog. Levels 2, 6, 7, 9 and 11 to
                        // 14 press keys[4] instead. Any other level ignores confirm.
                        if (stageId != 0 && stageId != 1 && stageId != 4 && stageId != 3 && stageId != 8) {
                            if (stageId != 2 && stageId != 6 && stageId != 7 && stageId != 9 && stageId != 11 && stageId != 12
                                    && stageId != 13 && stageId != 14) {
                                break;
                            }
                            doorOpen[4] = true;
                            return;
                        }
                        // More than two wrapped lines means some text is hidden below the clip.
                        // Confirm first scrolls one line and decrements the count; only when two
                        // lines remain does it move on to the next dialog line.
                        if (dialogLineCount > 2 && !textScrolling) {
                            dialogLineCount--;
                            textScrolling = true;
                            return;
                        }
                        // lineTotal is the number of lines for this level. For example, level 0
                        // has 10, so indices 0 to 9 are shown before the transition.
                        int lineTotal = 0;
                        switch (stageId) {
                            case 0:
                                lineTotal = 10;
                                break;
                            case 1:
                                lineTotal = 2;
                                break;
                            case 3:
                                // On level 3 the first advance moves tutorialStep from 0 to 1, and
                                // it is never moved back here.
                                if (animationPhase == 0) {
                                    animationPhase = 1;
                                }
                                lineTotal = 2;
                                break;
                            case 4:
                                lineTotal = 7;
                                break;
                            case 8:
                                lineTotal = 6;
                                break;
                            default:
                                break;
                        }
                        if (dialogIndex < lineTotal - 1) {
                            dialogIndex++;
                            bannerHeight = 0;
                            break;
                        }
                        scrolling = true;
                        nextState = 14;
                        // Level 1 leaves dialog for state 13; the others go to 14.
                        if (stageId == 1) {
                            nextState = 13;
                        }
                        return;
                    }
                    default:
                        break;
                }
                return;
            case 4:
                switch (key) {
                    case -5:
                    case 53:
                        // Confirm does nothing until the continue icon has been drawn at least
                        // once.
                        if (promptShown) {
                            if (dialogLineCount > 2 && !textScrolling) {
                                dialogLineCount--;
                                textScrolling = true;
                                return;
                            }
                            changeState(0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                switch (key) {
                    case -5:
                    case 53:
                        // While a scroll is running, confirm is swallowed, so a line cannot be
                        // skipped or scrolled twice mid-animation.
                        if (dialogLineCount > 2) {
                            if (!textScrolling) {
                                dialogLineCount--;
                                textScrolling = true;
                            }
                            return;
                        }
                        if (!textScrolling) {
                            switch (stageId) {
                                case 0:
                                    // Level 0: lines 0 to 2 are shown in phase 0. The phase 1 walk
                                    // then advances to line 3, and lines 3 to 4 in phase 2 end the
                                    // scene.
                                    if (scenePhase == 0) {
                                        if (dialogIndex < 2) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 1;
                                        return;
                                    }
                                    if (scenePhase == 2) {
                                        if (dialogIndex < 4) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scrolling = true;
                                        nextState = 0;
                                    }
                                    break;
                                case 1:
                                    if (scenePart == 0) {
                                        if (scenePhase == 0) {
                                            // Only line 0 leads into the walk. Phase 1 then
                                            // advances dialogIndex itself, and phase 2 continues
                                            // up to line 10.
                                            if (dialogIndex == 0) {
                                                scenePhase = 1;
                                            }
                                            return;
                                        }
                                        if (scenePhase == 2) {
                                            if (dialogIndex < 10) {
                                                dialogIndex++;
                                                bannerHeight = 0;
                                                return;
                                            }
                                            scenePhase = 3;
                                        }
                                        return;
                                    }
                                    if (scenePart == 1 && scenePhase == 0) {
                                        // Part 1 shows lines up to 17 before starting the walk
                                        // phase.
                                        if (dialogIndex < 17) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 1;
                                    }
                                    break;
                                case 2:
                                    if (scenePart == 0) {
                                        if (dialogIndex < 1) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 1;
                                    }
                                    break;
                                case 3:
                                    if (scenePart == 0) {
                                        if (dialogIndex < 2) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 1;
                                        return;
                                    }
                                    if (scenePart == 1 && scenePhase == 1) {
                                        if (dialogIndex < 8) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 2;
                                    }
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    if (scenePart == 0) {
                                        // The last line index is 3 for level 6, 1 for level 7 and
                                        // 2 for levels 4 and 5.
                                        if (dialogIndex < (stageId == 6 ? 3 : stageId == 7 ? 1 : 2)) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                        } else {
                                            scenePhase = 1;
                                        }
                                    }
                                    // scenePhase++ moves 0 to 1 and 2 to 3, the two scripted
                                    // phases. The phase 1 walk moves from line 10 to line 11.
                                    if (stageId == 5 && scenePart == 1 && (scenePhase == 0 || scenePhase == 2)) {
                                        if (dialogIndex < (scenePhase == 0 ? 10 : 16)) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                        } else {
                                            scenePhase++;
                                        }
                                    }
                                    if (stageId == 7 && scenePart == 1 && scenePhase == 0) {
                                        if (dialogIndex < 8) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 1;
                                    }
                                    break;
                                case 100:
                                case 101:
                                case 102:
                                case 103:
                                case 104:
                                    // The last line index is 2 for 100 and 101, 3 for 102, 6 for
                                    // 103 and 1 for 104.
                                    if (dialogIndex < (stageId == 100 ? 2
                                            : stageId == 102 ? 3 : stageId == 103 ? 6 : stageId == 101 ? 2 : 1)) {
                                        dialogIndex++;
                                        bannerHeight = 0;
                                        return;
                                    }
                                    scrolling = true;
                                    // Levels 101, 103 and 104 go on to state 22; the others resume
                                    // play in state 0.
                                    if (stageId != 103 && stageId != 104 && stageId != 101) {
                                        nextState = 0;
                                    } else {
                                        nextState = 22;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                // State 22 only reacts to the confirm keys.
                if (key != 53 && key != -5) {
                    break;
                }
                GameScreen.skipScroll();
                return;
            default:
                break;
        }
    }

    /*
     * Moves one sprite by its velocity, one pixel at a time, and stops it at
     * the level bounds, solid tiles, enemies and bullets.
     */
    private void moveSprite(Sprite3 sprite0) {
        Sprite3 sprite = sprite0;

        // These mode flags are instance fields shared by every call, so all of them are cleared
        // before the type test. The else-if chain sets at most one flag, and a type that also
        // matches an earlier test gets only the earlier flag.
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
            sprite.velY += 2;
        }
        // A player in state 5 in the air has velY cancelled after gravity, so it hangs in place.
        if (isPlayerMode && sprite.state == 5 && !sprite.onGround) {
            sprite.velY = 0;
        }

        int stepY = sprite.velY;

        int startX = sprite.posX;
        int bodyTop = sprite.posY;
        int width = sprite.width;
        int bodyH = sprite.height;
        // the collision box is inset by 4 px on each side of the sprite frame
        int bodyLeft = startX + 4;
        int bodyW = width - 8;
        if (isPlayerMode) {
            // Stage 4 players use the full frame width. When the static player, not the sprite
            // passed in, has kind 3, the sprite's hit box replaces the body box, including its top
            // and height.
            if (((CharacterSprite) sprite).stage == 4) {
                bodyLeft = startX;
                bodyW = width;
            } else if (player.type == 3) {
                bodyLeft = sprite.hitX;
                bodyW = sprite.hitWidth;
                bodyTop = sprite.hitY;
                bodyH = sprite.hitHeight;
            }
        } else if (isSpringMode) {
            bodyLeft = startX;
            bodyW = width;
        }

        int fromX = bodyLeft;
        int toX = bodyLeft + stepX;
        int toY = bodyTop + stepY;
        int fromRight = fromX + bodyW;
        int toRight = toX + bodyW;
        int rightLimit = floorY2;
        int leftLimit = 0;
        int bottomLimit = ceilingY;
        int topLimit = -ceilingY;

        // The whole collision pass is skipped in states 8 and 16. Those sprites take the free-fall
        // path at the end of the method.
        if (sprite.state != 8 && sprite.state != 16) {
            if (isWalkerMode && sprite.type == 7) {
                // For a walker of kind 7, this bound makes the bottom clamp below land the sprite
                // exactly at posY = homeY, because that clamp is bottomLimit - bodyH + baseY.
                bottomLimit = ((Actor) sprite).homeY + bodyH - baseY;
            }
            if (sprite.state == 8) {
                bottomLimit = ceilingY + floorY + bodyH;
                leftLimit = -50;
                rightLimit = floorY2 + 50;
            }

            TileMap tileMap0;
            // While dialogOpen is set, every tile test uses altTileMap instead of the main map.
            if (dialogOpen) {
                tileMap0 = altTileMap;
            } else {
                tileMap0 = tileMap;
            }
            boolean blockedX = false;
            boolean blockedY = false;

            if (stepX > 0) {
                // A grounded sprite switches to state 1 unless it is in state 3, 5, 6, 8, 17 or
                // 20.
                if (sprite.onGround && sprite.state != 8 && sprite.state != 5 && sprite.state != 6
                        && sprite.state != 3 && sprite.state != 17 && sprite.state != 20) {
                    sprite.setState((byte) 1);
                }
                // The right edge advances one pixel per iteration from its current column to the
                // target, inclusive, so a fast sprite cannot pass through a 1 px solid. Since
                // stepX > 0 here, toRight is always the larger bound.
                for (int x = fromRight; x <= (toRight < fromRight ? fromRight : toRight); x++) {
                    if (x >= rightLimit + 50) {
                        // posX is in frame coordinates, so the body inset is subtracted back out.
                        // With rightLimit 480, bodyW 24 and a 4 px inset, posX becomes 452 and the
                        // body's right edge sits on 480. The snap happens only once the scan
                        // reaches 50 px past rightLimit.
                        sprite.posX = rightLimit - bodyW - (bodyLeft - startX);
                        if (isWalkerMode && sprite.pendingJumps > 0) {
                            sprite.dir = 1;
                            break;
                        }
                        if (downPressed) {
                            sprite.setState((byte) 12);
                            break;
                        }
                        if (isSpringMode) {
                            if (sprite.type != 47) {
                                sprite.state = 0;
                                sprite.isMoving = false;
                            }
                            break;
                        }
                        if (firePressed) {
                            sprite.setState((byte) 0);
                        }
                        break;
                    }
                    if (sprite.state != 8 && (downPressed || isPlayerMode || isWalkerMode || debugMode)) {
                        final int cellX = x / 24;
                        final int rowTop = bodyTop / 24;
                        final int rowBottom = (bodyTop + bodyH) / 24;
                        for (int row = rowTop; row <= rowBottom; row++) {
                            final int cell = cellX + row * tileMap0.extraH;
                            // Tiles are 24 px square and extraH is the row stride. The remainder
                            // keeps the index inside extraMask, and Math.abs folds negative cells
                            // back in: cell -5 with extraSize 100 reads entry 5. Positions off the
                            // map therefore alias a real entry instead of throwing.
                            final int tile = tileMap0.extraMask[Math.abs(cell % tileMap0.extraSize)];
                            if (!(tile == 3 || tile == 6 || tile == 11 || tile == 17 || tile == 21 || tile == 22
                                    || tile == 24 || tile == 25 || tile == 28 || tile == 30 || tile == 31 || tile == 40
                                    || tile == 35 || tile == 42 || tile == 44 || tile == 45 || tile == 46)) {
                                continue;
                            }
                            // Insets shrink the solid part of the 24 px cell. Tile 17 gives insetX
                            // 12, insetY 15 and insetH 15, so only a block 12 px wide and 9 px
                            // high in the cell's lower right corner stops the sprite.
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
                            // The probe is the 1 px column just inside the leading edge, as tall
                            // as the body.
                            if (rectsOverlap(x - 1, bodyTop, 1, bodyH, cellX * 24 + insetX, row * 24 + insetY,
                                    24 - insetX, 24 - insetH)) {
                                blockedX = true;
                                break;
                            }
                        }
                        // Enemies are checked only when no tile blocked, and only for the player
                        // outside a dialog or for debugMode sprites.
                        if (!blockedX && (isPlayerMode && !dialogOpen || debugMode) && enemies != null) {
                            int length = enemies.length;
                            for (int n = 0; n < length; n++) {
                                if (enemies[n] != null && enemies[n].active) {
                                    Sprite3 other = enemies[n];
                                    if (!isSpringMode || sprite != other) {
                                        // debugMode sprites collect pickups. Kind 4 raises lives2
                                        // up to level, kind 6 raises comboCount3 up to 9, and kind
                                        // 8 sets the static player's weapon to weaponIndex + 1.
                                        // Each pickup is put in state 8.
                                        if (debugMode && rectsOverlap(x - bodyW, bodyTop, bodyW, bodyH,
                                                other.hitX, other.hitY, other.hitWidth, other.hitHeight)) {
                                            switch (other.type) {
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
                                                    player.kind = (byte) (((Sprite2) other).kind + 1);
                                                    other.setState((byte) 8);
                                                    showMessage(player.kind == 1 ? Resources.weaponNames[0] : Resources.weaponNames[1]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // Only enemies within half a screen either side of the
                                        // view are tested. With cameraX -100 and screenWidth 240,
                                        // the other must overlap x from -20 to 460.
                                        if ((other.type == 3 || other.type == 1 || other.type == 2 || other.type == 18
                                                || other.type == 15)
                                                && -cameraX - screenWidth / 2 < other.posX + other.width
                                                && other.posX < -cameraX + screenWidth * 3 / 2
                                                && (debugMode
                                                ? rectsOverlap(x - bodyW, bodyTop, bodyW, bodyH, other.hitX, other.hitY,
                                                other.hitWidth, other.hitHeight)
                                                : rectsOverlap(x, bodyTop, 1, bodyH - 1, other.hitX, other.hitY, 2,
                                                other.hitHeight))) {
                                            // debugMode sprites are stopped only by kind 15. Any
                                            // other listed kind they touch is put in state 6, and
                                            // the scan goes on.
                                            if (!debugMode || other.type == 15) {
                                                if (isPlayerMode && sprite.type == 2) {
                                                    sprite.setState((byte) 8);
                                                    // Returning here skips the posX update, so the
                                                    // sprite stays where it started.
                                                    return;
                                                }
                                                blockedX = true;
                                                break;
                                            }
                                            other.setState((byte) 6);
                                        }
                                    }
                                }
                            }
                        }
                        // On a block, downPressed sprites drop velX and take state 12, spring
                        // sprites return to state 0 and unlock, and walkers turn to facing 1.
                        if (blockedX) {
                            if (downPressed) {
                                sprite.velX = 0;
                                sprite.setState((byte) 12);
                                break;
                            }
                            if (isSpringMode) {
                                sprite.state = 0;
                                sprite.isMoving = false;
                                break;
                            }
                            if (isWalkerMode) {
                                sprite.dir = 1;
                            }
                            break;
                        }
                    }
                    // In state 3 the scan still runs and can block, but posX is never moved.
                    if (sprite.state != 3) {
                        sprite.posX = x - bodyW - (bodyLeft - startX);
                    }
                }
            } else if (stepX < 0) {
                if (sprite.onGround && sprite.state != 8 && sprite.state != 5 && sprite.state != 6
                        && sprite.state != 3 && sprite.state != 17 && sprite.state != 20) {
                    sprite.setState((byte) 1);
                }
                // Only the player scans leftward one pixel at a time. Other sprites step by fromX
                // - toX, so the loop probes just the current left edge and the target: with fromX
                // 100 and toX 94 it visits 100, then 94, then stops.
                for (int x = fromX; x >= toX; x -= isPlayerMode ? 1 : fromX - toX) {
                    if (x <= leftLimit) {
                        sprite.posX = leftLimit;
                        if (isWalkerMode && sprite.leftTurns > 0) {
                            sprite.dir = 0;
                        } else if (downPressed) {
                            sprite.setState((byte) 12);
                        } else if (isSpringMode) {
                            if (sprite.type != 47) {
                                sprite.state = 0;
                                sprite.isMoving = false;
                            }
                        } else if (firePressed) {
                            sprite.setState((byte) 0);
                        }
                    } else {
                        // Unlike the rightward scan, a downPressed sprite of kind 2 ignores tiles
                        // when moving left.
                        if (sprite.state != 8 && (downPressed && sprite.type != 2 || isPlayerMode || isWalkerMode || debugMode)) {
                            final int cellX = x / 24;
                            final int rowTop = bodyTop / 24;
                            final int rowBottom = (bodyTop + bodyH) / 24;
                            for (int row = rowTop; row <= rowBottom; row++) {
                                final int cell = cellX + row * tileMap0.extraH;
                                final int tile = tileMap0.extraMask[Math.abs(cell % tileMap0.extraSize)];
                                if (!(tile == 4 || tile == 7 || tile == 12 || tile == 18 || tile == 19 || tile == 20
                                        || tile == 22 || tile == 24 || tile == 27 || tile == 33 || tile == 32 || tile == 39
                                        || tile == 36 || tile == 43 || tile == 44 || tile == 45)) {
                                    continue;
                                }
                                final int insetY = tile == 7 || tile == 18 || tile == 19 ? 15
                                        : tile == 24 ? 7
                                        : tile == 27 || tile == 32 || tile == 44 ? 9
                                        : tile == 36 ? 8
                                        : tile == 43 || tile == 45 ? 1 : 0;
                                // Leftward tiles are solid from the cell's left edge and narrowed
                                // on the right by insetW. Tile 33 is solid over x 0 to 17 of its
                                // cell.
                                final int insetW = tile == 33 || tile == 32 ? 6
                                        : tile == 39 || tile == 36 || tile == 43 ? 8 : 0;
                                final int insetH = tile == 7 || tile == 18 || tile == 19 ? 15
                                        : tile == 24 ? 7
                                        : tile == 27 || tile == 32 || tile == 44 ? 9
                                        : tile == 36 ? 8
                                        : tile == 12 ? 2
                                        : tile == 45 ? 3 : 0;
                                if (rectsOverlap(x, bodyTop, 1, bodyH, cellX * 24, row * 24 + insetY, 24 - insetW,
                                        24 - insetH)) {
                                    blockedX = true;
                                    break;
                                }
                            }
                            if (!blockedX && isPlayerMode && !dialogOpen && enemies != null) {
                                int length = enemies.length;
                                for (int n = 0; n < length; n++) {
                                    Sprite3 other;
                                    if (enemies[n] != null && (other = enemies[n]).active && (!isSpringMode || sprite != other)
                                            && (other.type == 3 || other.type == 1 || other.type == 2 || other.type == 18
                                            || other.type == 15)
                                            && -cameraX - screenWidth / 2 < other.posX + other.width
                                            && other.posX < -cameraX + screenWidth * 3 / 2
                                            && rectsOverlap(x, bodyTop, 1, bodyH - 1, other.hitX + other.hitWidth, other.hitY, 2,
                                            other.hitHeight)) {
                                        blockedX = true;
                                        break;
                                    }
                                }
                            }
                            if (blockedX) {
                                if (downPressed) {
                                    sprite.setState((byte) 12);
                                    break;
                                }
                                if (isSpringMode) {
                                    sprite.state = 0;
                                    sprite.isMoving = false;
                                    break;
                                }
                                if (isWalkerMode) {
                                    sprite.dir = 0;
                                }
                                break;
                            }
                        }
                        if (sprite.state != 3) {
                            // x is the body's left edge here, so only the inset is removed.
                            sprite.posX = x - (bodyLeft - startX);
                        }
                    }
                }
            } else if (stepX == 0) {
                // With no horizontal step the sprite is only clamped into the level. A grounded
                // sprite outside states 3, 5, 6, 8, 17 and 20 goes back to state 0.
                if (sprite.posX < leftLimit) {
                    sprite.posX = leftLimit;
                }
                if (sprite.posX > rightLimit - bodyW - (bodyLeft - startX)) {
                    sprite.posX = rightLimit - bodyW - (bodyLeft - startX);
                }
                if (sprite.onGround && sprite.state != 5 && sprite.state != 8 && sprite.state != 6
                        && sprite.state != 3 && sprite.state != 17 && sprite.state != 20) {
                    sprite.state = 0;
                }
            }

            if (stepY < 0) {
                // moving up: stop at the top bound, ceilings and enemies above
                int y = bodyTop;
                while (y >= toY) {
                    // At the top bound a downPressed sprite takes state 12. A player of any kind
                    // but 4 or 5 has velY negated, so it falls back at the same speed.
                    if (y <= topLimit) {
                        sprite.posY = topLimit;
                        if (downPressed) {
                            sprite.setState((byte) 12);
                        } else if (!firePressed && isPlayerMode && sprite.type != 5 && sprite.type != 4) {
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
                    // A stuck player passes through ceiling tiles, and of the downPressed sprites
                    // only kind 1 tests them.
                    if ((!isPlayerMode || !sprite.stuck) && (!downPressed || sprite.type == 1)) {
                        for (int col = cellLeft; col <= cellRight; col++) {
                            final int cell = col + row * tileMap0.extraH;
                            final int tile = tileMap0.extraMask[Math.abs(cell % tileMap0.extraSize)];
                            // Ceiling tiles block only through a 2 px strip 20 px down the cell,
                            // covering y 20 to 21. Tile 46 starts 6 px in from the left.
                            if ((tile == 10 || tile == 11 || tile == 12 || tile == 45 || tile == 46)
                                    && rectsOverlap(bodyLeft, y, bodyW, 1, col * 24 + (tile == 46 ? 6 : 0),
                                    row * 24 + 24 - 4, 24 - (tile == 46 ? 6 : 0), 2)) {
                                sprite.velY = 0;
                                blockedY = true;
                                break;
                            }
                        }
                    }
                    if (isPlayerMode && !sprite.stuck && !dialogOpen && enemies != null) {
                        int length = enemies.length;
                        for (int n = 0; n < length; n++) {
                            Sprite3 other;
                            // A player rising into kind 1, 2 or 3 touches the 1 px line under its
                            // hit box. The player bounces back down and the other is put in state
                            // 6.
                            if (enemies[n] != null && (other = enemies[n]).active
                                    && (other.type == 2 || other.type == 1 || other.type == 3)
                                    && -cameraX - screenWidth / 2 < other.posX + other.width
                                    && other.posX < -cameraX + screenWidth * 3 / 2
                                    && rectsOverlap(bodyLeft, y, bodyW, 1, other.hitX, other.hitY + other.hitHeight, other.hitWidth, 1)) {
                                sprite.velY = -sprite.velY;
                                other.setState((byte) 6);
                                blockedY = true;
                                break;
                            }
                        }
                    }
                    if (!blockedY) {
                        if (sprite.state != 5 && sprite.state != 6) {
                            if (isPlayerMode && ((CharacterSprite) sprite).type == 3) {
                                // A kind 3 character is placed height - 22 above the probed row:
                                // with height 40, posY is y - 18.
                                sprite.posY = y - (sprite.height - 22);
                            } else {
                                sprite.posY = y;
                            }
                            if (sprite.state != 8 && !sprite.floating) {
                                sprite.state = 2;
                            }
                        }
                        // posY is written before the decrement, so it always holds the last free
                        // row.
                        y--;
                        continue;
                    }
                    if (downPressed) {
                        sprite.setState((byte) 12);
                    }
                    break;
                }
                // Any upward move leaves the sprite airborne.
                sprite.onGround = false;
            } else if (stepY > 0 || isPlayerMode && sprite.floating && stepY == 0
                    && ((CharacterSprite) sprite).type == 0) {
                // moving down: land on the bottom bound, floors, slopes, enemies and bullets
                if (isPlayerMode) {
                    // Any downward pass releases a stuck player.
                    sprite.stuck = false;
                }
                for (int y = bodyTop; y <= toY; y++) {
                    // The bottom bound puts the body's bottom at bottomLimit + baseY. With
                    // ceilingY 320, bodyH 32 and baseY 0, posY becomes 288.
                    if (y >= bottomLimit - bodyH + baseY) {
                        sprite.velY = 0;
                        sprite.posY = bottomLimit - bodyH + baseY;
                        sprite.onGround = true;
                        if (isPlayerMode) {
                            ((CharacterSprite) sprite).ducking = false;
                            escapeUsed = false;
                            // Landing resets the three door flags only when lockCount is 0. The
                            // same rule repeats at every landing below.
                            if (sprite.lockCount == 0) {
                                this.doorOpen[0] = false;
                                this.doorOpen[1] = false;
                                this.doorOpen[2] = false;
                            }
                            break;
                        }
                        if (isWalkerMode) {
                            if (sprite.downTurns > 0) {
                                sprite.dir = 2;
                            }
                            break;
                        }
                        if (downPressed) {
                            sprite.setState((byte) 12);
                            break;
                        }
                        if (isSpringMode && sprite.type == 47) {
                            // Each bounce of kind 47 is weaker. bounceStep goes 0, 2, 4, 6, giving
                            // velY -6, -4, -2 and then 0, after which the sprite stays down. Only
                            // the first bounce picks a random facing and sets state 1.
                            sprite.velY = -6 + sprite.param;
                            if (sprite.param == 0) {
                                sprite.dir = app.game.GameCanvas.randomInt(0, 1) == 0 ? (byte) 1 : (byte) 0;
                                sprite.state = 1;
                            }
                            if (sprite.param < 6) {
                                sprite.param += 2;
                            }
                        }
                        break;
                    }
                    if (downPressed && (sprite.type == 3 || sprite.type == 5) || isSpikeMode || debugMode || firePressed
                            || isPlayerMode || isWalkerMode && !sprite.floating && sprite.type != 7
                            || isSpringMode && sprite.type == 47) {
                        final int cellLeft = bodyLeft / 24;
                        final int cellRight = (bodyLeft + bodyW) / 24;
                        // The probe row holds the body's bottom pixel, so only one row of tiles is
                        // tested per step.
                        final int row = (y + bodyH - 1) / 24;
                        for (int col = cellLeft; col <= cellRight; col++) {
                            final int cell = col + row * tileMap0.extraH;
                            final int tile = tileMap0.extraMask[Math.abs(cell % tileMap0.extraSize)];
                            if (tile == 1 || tile == 2 || tile == 5 || tile == 6 || tile == 7 || tile == 9 || tile == 17
                                    || tile == 18 || tile == 19 || tile == 23 || tile == 24 || tile == 26 || tile == 27
                                    || tile == 28 || tile == 0 || tile == 29 || tile == 31 || tile == 32 || tile == 34
                                    || tile == 35 || tile == 36 || tile == 37 || tile == 38 || tile == 41 || tile == 42
                                    || tile == 43 || tile == 44 || tile == 45) {
                                final int insetX = tile == 17 ? 12
                                        : tile == 6 ? 6
                                        : tile == 31 ? 20
                                        : tile == 35 || tile == 37 || tile == 42 ? 7 : 0;
                                // insetY is the depth of the surface within the cell. Tile 2
                                // stands 3 px below the cell top, and tile 1 stands 15 px below
                                // it.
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
                                // A 1 px line at the body's bottom is tested against a 1 px line
                                // at the tile surface. The sprite lands only when its bottom row
                                // crosses that exact line.
                                if (rectsOverlap(bodyLeft, y + bodyH - 1, bodyW, 1, col * 24 + insetX, row * 24 + insetY,
                                        24 - insetW, 1)) {
                                    // For the player, tile 0 ends the move in state 8 without
                                    // landing.
                                    if (isPlayerMode && tile == 0) {
                                        sprite.setState((byte) 8);
                                        return;
                                    }
                                    sprite.velY = 0;
                                    if (!sprite.floating) {
                                        sprite.onGround = true;
                                        if (sprite.state != 5 && sprite.state != 3 && sprite.state != 17
                                                && sprite.state != 20 && sprite.state != 6) {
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
                                // Tile 14 uses the body's centre column. The surface is 13 px into
                                // the cell plus the centre's offset from the cell's left edge: at
                                // offset 5 the feet land at row*24 + 18.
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
                                if (rectsOverlap(bodyLeft + bodyW / 2 - 1, y, 1, bodyH, col * 24, row * 24, 24, 24)) {
                                    // Tile 13 puts the surface at the centre's offset minus 11: at
                                    // offset 20 the feet land at row*24 + 9.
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
                                    // Tile 16 slopes the other way and measures the centre without
                                    // the -1: at offset 17 the feet land at row*24 + 20.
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
                                // Tile 15 puts the surface at 13 minus the centre's offset: at
                                // offset 5 the feet land at row*24 + 8.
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
                        // Riding tests the 1 px line just below the body against the top line of
                        // the other's hit box.
                        if (!blockedY && (isPlayerMode || downPressed) && !dialogOpen && enemies != null) {
                            // standing on top of an enemy or platform
                            int length = enemies.length;
                            for (int n = 0; n < length; n++) {
                                Sprite3 other;
                                if (enemies[n] != null && (other = enemies[n]).active
                                        && (other.type == 2 || other.type == 1 || other.type == 3 || other.type == 15
                                        || other.type == 24)
                                        && -cameraX - screenWidth / 2 < other.posX + other.width
                                        && other.posX < -cameraX + screenWidth * 3 / 2
                                        && rectsOverlap(bodyLeft, y + bodyH, bodyW, 1, other.hitX, other.hitY, other.hitWidth, 1)) {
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
                                        // The rider is carried by the platform's velocity for this
                                        // call.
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
                                        if (other.type == 24) {
                                            // Kind 24 is marked dying as soon as something stands
                                            // on it.
                                            other.triggered = true;
                                        }
                                    }
                                    blockedY = true;
                                    break;
                                }
                            }
                        }
                        if (isPlayerMode && sprite.state != 4 && !blockedY && bullets != null) {
                            // stomping on a bullet bounces the player up and damages it
                            int length = bullets.length;
                            for (int n = 0; n < length; n++) {
                                if (bullets[n] != null) {
                                    Sprite3 bullet = bullets[n];
                                    // Bullets are tested against the exact visible width, with no
                                    // half-screen margin. The test uses the player's hit box
                                    // rather than its body box.
                                    if (-cameraX < bullet.posX + bullet.width && bullet.posX < -cameraX + screenWidth
                                            && bullet.active && bullet.state != 8
                                            && rectsOverlap(sprite.hitX, y + sprite.hitHeight - 1, sprite.hitWidth, 1,
                                            bullet.hitX, bullet.hitY - 1, bullet.hitWidth, 1)) {
                                        bossAlive = true;
                                        // A stomp bounces the player up at 16 and costs the bullet
                                        // one hp. At 0 hp the bullet goes to state 8 and is
                                        // knocked up at 5 and 2 px sideways in the player's facing
                                        // direction. effectX and effectY mark the bullet's centre.
                                        sprite.velY = -16;
                                        bullet.hp--;
                                        if (bullet.hp <= 0) {
                                            bullet.state = 8;
                                            bullet.velY = -5;
                                            bullet.velX = sprite.dir == 1 ? 2 : -2;
                                        } else {
                                            bullet.invincible = true;
                                        }
                                        effectX = bullet.posX + bullet.width / 2;
                                        effectY = bullet.posY + bullet.height / 2;
                                        blockedY = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Blocking ends the scan, and posY keeps the last free row unless a slope
                        // set it. A blocked walker with downTurns left turns to facing 2.
                        if (blockedY) {
                            if (isWalkerMode) {
                                if (sprite.downTurns > 0) {
                                    sprite.dir = 2;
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
                    if (isPlayerMode && ((CharacterSprite) sprite).type == 3) {
                        sprite.posY = y - (sprite.height - 22);
                    } else {
                        sprite.posY = y;
                    }
                    if (sprite.state != 8 && sprite.state != 6 && sprite.state != 4 && sprite.state != 9
                            && sprite.state != 5 && sprite.state != 3 && sprite.state != 17 && sprite.state != 12
                            && !sprite.floating && sprite.state != 20) {
                        sprite.state = 2;
                    }
                    sprite.onGround = false;
                }
            }
            // Grounded sprites lose horizontal speed on every call except in state 6, so velX must
            // be set again to keep them walking.
            if (sprite.onGround && sprite.state != 6) {
                sprite.velX = 0;
            }
            return;
        }

        // falling out of the level: no collisions
        sprite.setRect(0, 0, 0, 0);
        sprite.setHurtBox(0, 0, 0, 0);
        if (isPlayerMode) {
            stepX = 0;
        }
        sprite.posX += stepX;
        sprite.posY += stepY;
        // Once the frame passes ceilingY + bodyH the sprite is deactivated, except a spring-mode
        // sprite of kind 24.
        if (sprite.posY > ceilingY + bodyH) {
            if (!isSpringMode || sprite.type != 24) {
                sprite.active = false;
            }
            if (isPlayerMode && !gameOver) {
                // Falling out restores lives2 to level and costs a kind 0 player one comboCount3.
                // The checks run in order: dropping below 0 wins over the bonus stage and stage
                // 101 endings. Only the last branch resets the sprite and changes state to 10.
                lives2 = level;
                if (player.type == 0) {
                    comboCount3--;
                }
                if (comboCount3 < 0) {
                    comboCount3 = 0;
                    scrolling = true;
                    nextState = 12;
                } else if (isBonusStage()) {
                    gameOver = true;
                    scrolling = true;
                    nextState = 0;
                    app.game.GameCanvas.stopEffect();
                } else if (stageId == 101) {
                    scrolling = true;
                    // bonusMode picks 19 instead of 16 for frameCounter2.
                    nextState = bonusMode ? 19 : 16;
                    app.game.GameCanvas.stopEffect();
                } else {
                    sprite.reset();
                    changeState(10);
                    this.redrawNeeded = false;
                    frameRate = 0;
                    releaseResources();
                }
                final String s = "life = " + comboCount3;
                System.out.println(s);
            }
        }
    }

    /**
     * The camera is stored negated, so the visible world spans -cameraX..-cameraX+240 and
     * -cameraY..-cameraY+320. A rectangle touching an edge counts as visible.
     */
    private static boolean inView(int x, int y, int w, int h) {
        if (x <= -cameraX + 240 && x + w >= -cameraX && y <= -cameraY + 320 && y + h >= -cameraY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Strips lie side by side in stageBottom: kind 0 at x 0 (24x39), 1 at 24, 2 at 48 (33 wide,
     * ending at 81), 3 at 81 (30 wide), 4 at 111. Any other kind draws the kind 0 strip.
     */
    private static void drawCoralSprite(Graphics graphics, int kind, int x, int y, int frame) {
        if (Resources.stageBottom == null) {
            System.out.println("CoralImage == null!");
            return;
        }

        Image image = Resources.stageBottom;
        int srcX = 0;
        int srcY = 0;
        int srcW = 24;
        int srcH = 39;
        switch (kind) {
            case 1:
                srcX = 24;
                break;
            case 2:
                srcW = 33;
                srcH = 36;
                srcX = 48;
                break;
            case 3:
                srcW = 30;
                srcH = 30;
                srcX = 81;
                break;
            case 4:
                srcW = 30;
                srcH = 25;
                srcX = 111;
        }

        // Anchor 20 is TOP | LEFT.
        ImageUtil.drawRegion(graphics, image, x, y, srcX, srcY, srcW, srcH, 20);
    }

    /**
     * Rectangles with any zero side never overlap. Touching edges count as overlap, so a at x 0
     * with width 10 meets b at x 10.
     */
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (aw == 0 || ah == 0 || bw == 0 || bh == 0) {
            return false;
        }
        if (ax <= bx + bw && ax + aw >= bx && ay <= by + bh && ay + ah >= by) {
            return true;
        }
        return false;
    }

    /**
     * Relies on wrappedLines having been built from this same text by wrapLines. Each line starts
     * at the sum of the earlier line lengths, and lines are 18 px apart.
     */
    private void drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setFont(app.game.GameCanvas.font);
        graphics.setColor(color);
        int lineStart = 0;
        int renderX = 0;
        int renderY = 0;
        for (int line = 0; line < wrappedLines[0]; line++) {
            int lineX = x;
            if (line == 0) {
                lineStart = 0;
            } else {
                lineStart = lineStart + wrappedLines[line];
            }
            int lineEnd;
            // The last line always runs to the end of the text.
            if (line + 1 >= wrappedLines[0]) {
                lineEnd = text.length();
            } else {
                lineEnd = lineStart + wrappedLines[line + 1];
            }
            if (lineEnd >= text.length()) {
                lineEnd = text.length();
            }
            renderY = y + line * 18;
            // Empty lines and lines wholly outside the clip rectangle are not drawn.
            if (lineStart < lineEnd && renderY + 18 >= graphics.getClipY() && renderY <= graphics.getClipY() + graphics.getClipHeight()) {
                graphics.drawString(text.substring(lineStart, lineEnd), lineX, renderY, anchor);
            }
        }
    }

    // result[0] holds the number of lines, result[1..] the length of each line
    private static byte[] wrapLines(String text, int maxWidth, int charWidth) {
        int lineStart = 0;
        int lineLength = 6;
        int length = text.length();
        int lineIndex = 0;
        byte[] result = new byte[length / 6 + 2];
        while (true) {
            if (length > lineStart + lineLength) {
                if (app.game.GameCanvas.font.substringWidth(text, lineStart, lineLength + 1) > maxWidth) {
                    lineIndex++;
                    result[lineIndex] = (byte) lineLength;
                    lineStart += lineLength;
                    lineLength = 6;
                    continue;
                }
                lineLength++;
            } else {
                lineIndex++;
                result[lineIndex] = (byte) (length - lineStart);
                result[0] = (byte) lineIndex;
                return result;
            }
        }
    }

    /**
     * Four tabs. selection 0 means the tab bar has focus, and 1..maxSelection picks an item on the
     * current tab. Tab 2 leaves maxSelection at 0, so its selection never moves off the tab bar.
     */
    private void paintMenu(Graphics graphics) {
        Image image;
        int imageId;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        Object background = null;
        hud.drawScrollingBackground(graphics);

        graphics.drawImage(hud.uiBundle.getImage(71), 0, 0, 20);
        graphics.drawImage(hud.uiBundle.getImage(19), 0, 320, 36);

        ++frameCounter;
        for (int slot = 0; slot < 4; ++slot) {
            int clipX;
            if (slot == menuIndex) {
                if (selection == 0) {
                    // While the tab bar has focus, the current tab switches between two images,
                    // each shown for 2 of every 4 frames.
                    if (frameCounter % 4 > 1) {
                        image = hud.uiBundle.getImage(23);
                        clipX = slot == 0 ? 0 : slot == 1 ? 37 : slot == 2 ? 72 : slot == 3 ? 123 : 0;
                        app.game.GameCanvas.drawClipped(image, cursorXsAlt[slot], 6, clipX, 0,
                                slot == 0 ? 37 : slot == 1 ? 35 : slot == 2 ? 51 : 36, 20);
                    } else {
                        image = hud.uiBundle.getImage(22);
                        clipX = slot == 0 ? 0 : slot == 1 ? 26 : slot == 2 ? 52 : slot == 3 ? 91 : 0;
                        app.game.GameCanvas.drawClipped(image, columnX[slot], 10, clipX, 0,
                                slot == 2 ? 39 : 26, 13);
                    }
                } else {
                    // selection is nonzero here, so image 24 is drawn.
                    image = hud.uiBundle.getImage(selection == 0 ? 23 : 24);
                    clipX = slot == 0 ? 0 : slot == 1 ? 37 : slot == 2 ? 72 : slot == 3 ? 123 : 0;
                    app.game.GameCanvas.drawClipped(image, cursorXsAlt[slot], 6, clipX, 0,
                            slot == 0 ? 37 : slot == 1 ? 35 : slot == 2 ? 51 : 36, 20);
                }
            } else {
                image = hud.uiBundle.getImage(22);
                clipX = slot == 0 ? 0 : slot == 1 ? 26 : slot == 2 ? 52 : slot == 3 ? 91 : 0;
                app.game.GameCanvas.drawClipped(image, columnX[slot], 10, clipX, 0,
                        slot == 2 ? 39 : 26, 13);
            }
        }

        int maxSelection = 0;
        int col = 0;
        switch (menuIndex) {
            case 0:
                maxSelection = 16;
                for (col = 0; col < 4; ++col) {
                    for (int row = 0; row < 4; ++row) {
                        graphics.drawImage(hud.uiBundle.getImage(46), 34 + row * 49, 55 + col * 40, 20);
                        // The grid index is col * 4 + row and selection is that index + 1.
                        // Selection 6 is row 1, col 1, with its cell at x 83, y 95.
                        if (!keyStates[(col << 2) + row]) {
                            graphics.drawImage(hud.uiBundle.getImage(74), 34 + row * 49 + 5, 55 + col * 40 + 4, 20);
                        } else {
                            ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(47),
                                    34 + row * 49 + 2, 55 + col * 40 + 2, row * 21, col * 20, 21, 20, 20);
                        }
                    }
                }
                if (selection > 0) {
                    int clipX = (selection - 1) % 4 * 49;
                    int clipY = (selection - 1) / 4 * 40;
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(48),
                            34 + clipX + 12, 55 + clipY + 12, 34 * (animFrame / 3), 0, 34, 34, 3);
                    // animFrame runs 0..5, so the cursor frame animFrame / 3 holds each of its two
                    // frames for 3 paints.
                    animFrame = (animFrame + 1) % 6;
                    if (keyStates[selection - 1]) {
                        // The first paint after the selection changes only wraps the description,
                        // so the text appears from the next paint on. The wrap is cached until
                        // selection differs from lastSelection.
                        if (wrappedLines != null && selection == lastSelection) {
                            drawWrappedText(graphics,
                                    Resources.weaponDescriptions[selection - 1],
                                    10, 215, 20, 3765452);
                        } else {
                            lastSelection = selection;
                            wrappedLines = wrapLines(Resources.weaponDescriptions[selection - 1], 220, 6);
                        }
                    } else {
                        graphics.setColor(3765452);
                        graphics.drawString("未知", 120, 215, 17);
                    }
                }
                break;
            case 1:
                maxSelection = 4;
                for (col = 0; col < 4; ++col) {
                    imageId = 29;
                    if (!unlocked[col]) {
                        imageId++;
                    }
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(imageId),
                            48 * (col + 1), 50, col * 24, 0, 24, 24, 17);
                }
                if (selection > 0) {
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(5),
                            120, 80, 38 * (selection - 1), 0, 38, 19, 17);
                }
                int kittImgVariantOffset = 0;
                imageId = selection != 1 ? (selection == 2 ? 4 : (selection == 3 ? 6 :
                        (selection == 4 ? 2 : 0))) : 0;
                // With selection 0 this falls back to entry 0. A locked entry draws the next image
                // in friendSheet.
                if (!unlocked[(selection - 1 < 0 ? 0 : selection - 1)]) {
                    kittImgVariantOffset++;
                }
                graphics.drawImage(Resources.friendSheet.getImage(imageId + kittImgVariantOffset), 120, 195, 3);
                if (selection > 0) {
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(48),
                            48 + (selection - 1) * 48, 62, 34 * (animFrame / 3), 0, 34, 34, 3);
                    animFrame = (animFrame + 1) % 6;
                }
                break;
            case 2:
                {
                int carImg = 56;
                if (!carUnlocked[4])
                    carImg++;
                image = hud.uiBundle.getImage(carImg);
                graphics.drawImage(image, 120, 207, 40);
                app.game.GameCanvas.drawMirrored(image, 120, 207, 36);
                int carLockedImgOffset = 58;
                if (!carUnlocked[4])
                    carLockedImgOffset++;
                graphics.drawImage(hud.uiBundle.getImage(carLockedImgOffset), 120, 192, 33);

                carImg = 60;
                if (!carUnlocked[2])
                    carImg++;
                image = hud.uiBundle.getImage(carImg);
                graphics.drawImage(image, 120, 201, 40);
                app.game.GameCanvas.drawMirrored(image, 120, 201, 36);
                carLockedImgOffset = 62;
                if (!carUnlocked[3])
                    carLockedImgOffset++;
                graphics.drawImage(hud.uiBundle.getImage(carLockedImgOffset), 151, 189, 36);

                carImg = 64;
                if (!carUnlocked[0])
                    carImg++;
                image = hud.uiBundle.getImage(carImg);
                graphics.drawImage(image, 87, 200, 40);
                app.game.GameCanvas.drawMirrored(image, 153, 200, 36);
                carLockedImgOffset = 66;
                if (!carUnlocked[1])
                    carLockedImgOffset++;
                graphics.drawImage(hud.uiBundle.getImage(carLockedImgOffset), 97, 129, 40);
                carLockedImgOffset = 68;
                if (!carUnlocked[1])
                    carLockedImgOffset++;
                graphics.drawImage(hud.uiBundle.getImage(carLockedImgOffset), 66, 177, 40);
                // Image 70 blinks, 2 of every 4 frames, only once all five entries are unlocked.
                if (carUnlocked[0] && carUnlocked[1] && carUnlocked[2] && carUnlocked[3] && carUnlocked[4]) {
                    ++blinkTick;
                    if (blinkTick % 4 >= 2) {
                        graphics.drawImage(hud.uiBundle.getImage(70), 96, 121, 40);
                    }
                }
                } break;
            case 3:
                maxSelection = 5;
                for (col = 0; col < 5; ++col) {
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(0),
                            120, 89 + col * 30, 0, col * 21, 103, 21, 17);
                }
                if (selection > 0) {

                    // Rows are 30 px apart, and selection 1..5 highlights row 0..4.
                    hud.drawSpinner(graphics, 46, 85 + (selection - 1) * 30, 17, true);
                    hud.drawSpinner(graphics, 194, 85 + (selection - 1) * 30, 17, false);
                }
        }

        if (menuIndex == 3) {
            hud.drawNextButton(true);
        }
        hud.drawNextButton(false);
        switch (app.game.GameCanvas.key) {
            case -7: {
                app.game.GameCanvas.startSound(null);
                changeState(0);
                break;
            }
            case -6: 
            case -5: 
            case 53: { // 5
                app.game.GameCanvas.startSound(null);
                // Fire keys act only on tab 3, where selection 1..5 runs one of the five actions
                // below.
                switch (menuIndex) {
                    case 0:
                        break;
                    case 3: 
                        switch (selection - 1) {
                            case 0: {
                                changeState(0);
                                break;
                            }
                            case 1: {
                                GameScreen.requestState(3);
                                break;
                            }
                            case 2: {
                                GameScreen.requestState(8);
                                break;
                            }
                            case 3: {
                                releaseResources();
                                Resources.loadCover();
                                GameScreen.requestState(2);
                                break;
                            }
                            case 4: {
                                app.game.GameCanvas.stop();
                                break;
                            }
                        }
                        break;
                }
                break;
            }
            case -4: 
            case 54: { // 6
                if (selection == 0) {
                    app.game.GameCanvas.startSound(null);
                    menuIndex = app.game.GameCanvas.addIndex(menuIndex, 4, true);
                    break;
                }
                // Left and right step through items only on tabs 0 and 1. Elsewhere the keys do
                // nothing unless the tab bar has focus.
                if (menuIndex != 0 && menuIndex != 1 || selection >= maxSelection) {
                    break;
                }
                ++selection;
                break;
            }
            case -3: 
            case 52: { // 4
                if (selection == 0) {
                    app.game.GameCanvas.startSound(null);
                    menuIndex = app.game.GameCanvas.subIndex(menuIndex, 4, true);
                    break;
                }
                if (menuIndex != 0 && menuIndex != 1 || selection <= 1) {
                    break;
                }
                --selection;
                break;
            }
            case -2: 
            case 56: { // 8
                if (menuIndex == 1) {
                    if (selection != 0) break;
                    selection = 1;
                    break;
                }
                if (menuIndex == 0) {
                    if (selection == 0) {
                        selection = 1;
                        break;
                    }
                    // Moving down by a full row only happens from the first three rows, selection
                    // 1..12.
                    if (selection > maxSelection - 4) break;
                    selection += 4;
                    break;
                }
                if (selection >= maxSelection) break;
                ++selection;
                break;
            }
            case -1: 
            case 50: { // 2
                if (menuIndex == 1) {
                    selection = 0;
                    break;
                }
                if (menuIndex == 0) {
                    // Moving up from the first grid row hands focus back to the tab bar.
                    if (selection > 4) {
                        selection -= 4;
                        break;
                    }
                    selection = 0;
                    break;
                }
                if (selection <= 0) break;
                --selection;
                break;
            }
        }
    }

    /**
     * Each record is a type byte. Type 5 is followed by a byte and four shorts; type 6 by the same
     * plus a trailing byte. After a read failure, slots not yet filled stay null.
     */
    private void readItems(DataInputStream stream) {
        try {
            int n = stream.readInt();
            bullets = new Sprite3[n];
            int offset = 0;
            for (int i = 0; i < n; ++i) {
                byte type = stream.readByte();
                if (type == 5) {
                    bullets[i] = new Actor(stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                    continue;
                }
                if (type != 6) continue;
                bullets[i] = new Actor(stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readByte());
            }
        }
        catch (IOException e) {
            // Empty catch block
        }
    }

    /**
     * Replaces bossMenus with count entries of two shorts each.
     */
    private void readFixedSprites(DataInputStream stream) {
        try {
            int count = stream.readInt();
            bossMenus = new Sprite3[count];
            for (int i = 0; i < count; ++i) {
                bossMenus[i] = new Sprite2((byte) 0, stream.readShort(), stream.readShort());
            }
        }
        catch (IOException e) {
            // Empty catch block
        }
    }

    private void readSpriteList(DataInputStream stream) {
        try {
            int count = stream.readInt();
            for (int i = 0; i < count; ++i) {
                spriteList.addElement(new Sprite2((byte)0, stream.readShort(), stream.readShort()));
            }
        }
        catch (IOException e) {
            // Empty catch block
        }
    }

    /**
     * Appends to spriteList without clearing it. The record is type and subtype bytes, then by
     * type: 3 has two shorts, 4 two shorts and a byte, 5 four shorts, 6 four shorts and a byte.
     */
    private void readSpriteArrayList(DataInputStream stream) {
        try {
            int n = stream.readInt();
            int switchBlock = 0;
            int surface = 0;
            for (int i = 0; i < n; ++i) {
                byte type = stream.readByte();
                byte subtype = stream.readByte();
                switch (type) {
                    case 3: {
                        spriteList.addElement(new Sprite2(subtype, stream.readShort(), stream.readShort()));
                        break;
                    }
                    case 4: {
                        spriteList.addElement(new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readByte()));
                        break;
                    }
                    case 5: {
                        spriteList.addElement(new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort()));
                        break;
                    }
                    case 6: {
                        spriteList.addElement(new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readByte()));
                        break;
                    }
                }
            }
        }
        catch (IOException e) {
            // Empty catch block
        }
    }

    /**
     * Same record layout as readSpriteArrayList, but replaces the shared static enemies array.
     */
    private static void readSpriteArray(DataInputStream stream) {
        try {
            int n = stream.readInt();
            enemies = new Sprite3[n];
            int switchBlock = 0;
            int surface = 0;
            for (int i = 0; i < n; ++i) {
                byte type = stream.readByte();
                byte subtype = stream.readByte();
                switch (type) {
                    case 3: {
                        enemies[i] = new Sprite2(subtype, stream.readShort(), stream.readShort());
                        break;
                    }
                    case 4: {
                        enemies[i] = new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readByte());
                        break;
                    }
                    case 5: {
                        enemies[i] = new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                        break;
                    }
                    case 6: {
                        enemies[i] = new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readByte());
                        break;
                    }
                }
            }
        }
        catch (IOException e) {
            // Empty catch block
        }
    }

    private static int widthOf(byte frame) {
        switch (frame) {
            case 0: {
                return 32;
            }
            case 1: {
                return 29;
            }
            case 2: {
                return 20;
            }
            case 3: {
                return 50;
            }
        }
        return 0;
    }

    /**
     * Sizes for frames 0..3. Any other frame gives 0, and rectsOverlap then never reports a hit.
     */
    private static int heightOf(byte frame) {
        switch (frame) {
            case 0: {
                return 17;
            }
            case 1: {
                return 15;
            }
            case 2: {
                return 16;
            }
            case 3: {
                return 25;
            }
        }
        return 0;
    }

    private void initBullet(byte index) {
        // Indices outside 0..4 are ignored.
        if (index < 0 || index > 4) {
            return;
        }

        bulletState[index] = 0;
        bulletSpeed[index] = (byte)app.game.GameCanvas.randomInt(0, 1);
        bulletFrame[index] = (byte)app.game.GameCanvas.randomInt(0, 2);
        // Spawns off screen, either left (-100..-30) or right (270..340). The timer sign on the
        // next lines is negative when starting right, so the value points back toward the screen.
        bulletPosX[index] = app.game.GameCanvas.randomInt(0, 1) == 0 ? app.game.GameCanvas.randomInt(-100, -30) : app.game.GameCanvas.randomInt(270, 340);
        // The top stays at least 15 px above the 320 px bottom; for frame 0 (height 17) the upper
        // bound is 288.
        bulletPosY[index] = app.game.GameCanvas.randomInt(133, 320 - heightOf(bulletFrame[index]) - 15);
        bulletTimer[index] = (byte)(app.game.GameCanvas.randomInt(1, 3) * (bulletPosX[index] > 0 ? -1 : 1));
        bulletActive[index] = false;
    }

    private boolean checkEnemyHit() {
        for (byte i = 0; i < 5; ++i) {
            // The ball's box is 14x19, with its left edge 8 px left of ballX. The first
            // overlapping slot wins; its index goes to cursorIndex and it is flagged active.
            if (!rectsOverlap(this.ballX - 8, this.ballY, 14, 19,
                    bulletPosX[i], bulletPosY[i],
                    widthOf(bulletFrame[i]), heightOf(bulletFrame[i]))) continue;
            bulletActive[i] = true;
            cursorIndex = i;
            return true;
        }
        return false;
    }

    /**
     * Anchor 36 is BOTTOM | LEFT. Page 1 variant 0 is 44 wide at x 0; variants 1 and 2 are 52 wide
     * at 44 and 96, drawn 15 px further left.
     */
    private static void drawIcon(Graphics graphics, int x, int y, int flags, int page, int page2) {
        switch (page) {
            case 1: {
                ImageUtil.drawRegion(graphics, Resources.weaponSheet.getImage(8),
                        x - (page2 != 0 ? 15 : 0), y, page2 == 0 ? 0 : page2 == 1 ? 44 : 96, 0,
                        page2 == 0 ? 44 : 52, 57, 36);
                break;
            }
            case 2: {
                ImageUtil.drawRegion(graphics, Resources.weaponSheet.getImage(7),
                        x, y, page2 * 43, 0, 43, 42, 36);
                break;
            }
            case 3: {
                // Variants above 1 reuse frame 1, and variant 1 is drawn 3 px further left.
                ImageUtil.drawRegion(graphics, Resources.weaponSheet.getImage(9),
                        x - (page2 == 1 ? 3 : 0), y, (page2 > 1 ? 1 : page2) * 42, 0, 42, 43, 36);
            }
        }
    }

  private void paintScreen(Graphics graphics, int screen) {
    switch (screen) {
    case 100: // pop-up minigame
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);

      graphics.drawImage(Resources.weaponSheet.getImage(1), 120, 10, 17);

      graphics.drawImage(Resources.weaponSheet.getImage(6), 6, 201, 20);

      if (fireTimer == 3) drawIcon(graphics, obstacleX, 225 - dropOffset, 36, jumpTimer, obstacleFrame);
      graphics.drawImage(Resources.weaponSheet.getImage(3), 28, 215, 36);
      if (fireTimer == 2) drawIcon(graphics, obstacleX, 239 - dropOffset, 36, jumpTimer, obstacleFrame);
      graphics.drawImage(Resources.weaponSheet.getImage(5), 28, 229, 36);
      if (fireTimer == 1) drawIcon(graphics, obstacleX, 247 - dropOffset, 36, jumpTimer, obstacleFrame);
      graphics.drawImage(Resources.weaponSheet.getImage(4), 8, 247, 36);

      graphics.drawImage(Resources.weaponSheet.getImage(2), 0, 0, 20);

      // A non-zero cellSize draws only the backdrop and skips input, timers and scoring.
      if (cellSize != 0) {
        return;
      }

      for (int i = 0; i < 3 - lives; ++i) {
        graphics.drawImage(Resources.spriteSlotE.getImage(9), 11 + 17 * i, 10, 20);
      }

      drawCounter(graphics, bonusCount, 212, 10);

      // The timer shows bossHealth scaled by 70/1000. For example, 1000 frames left shows 70.
      drawNumber(graphics, 120, 10, bossHealth * 70 / 1000);

      // game over: save the best score and leave the minigame
      if (GameScreen.endRequested && GameScreen.finished) {
        // Resources are released before the state change, and the return keeps this frame from
        // drawing with them. Slot 0 holds this minigame's best score and slot 2 the hook game's.
        releaseResources();
        if (bonusCount > scores[0]) { // save score
          scores[0] = bonusCount;
          app.game.GameCanvas.writeSaveBits(scores[0], 1700, 0);
          app.game.GameCanvas.saveRecord();
        }
        changeState(bonusMode ? 19 : 16);
        // reset end flags
        GameScreen.endRequested = false;
        GameScreen.finished = false;
        return;
      }

      // Time and input stop while a transition is scrolling or an end is pending.
      if (GameScreen.scrolling || GameScreen.endRequested) return;

      bossHealth--;
      if (bossHealth <= 0) {
        hud.showStory("游戏结束！共获得金币" + bonusCount + "枚。", true);
      }

      cursorIndex2++;

      // Each target cycle lasts 15 frames, and tick 3 picks a new one. Type 1 (rand below 6) is
      // worth +2, type 2 (6 to 8) is worth -10 and costs a life, and type 3 is worth +5.
      if (cursorIndex2 % 15 == 3) {
        int rand = app.game.GameCanvas.randomInt(1, 10);
        jumpTimer = rand < 6 ? 1 : (rand < 9 ? 2 : 3);
        fireTimer = app.game.GameCanvas.randomInt(1, 3);
        obstacleX = app.game.GameCanvas.randomInt(30, 147);
        obstacleFrame = 0;
      }

      // Ticks 4–6 raise the target by 9 px each, reaching 27. Ticks 7–11 hold it there, and ticks
      // 12–14 lower it by 27, so dropOffset is back to 0 for the next cycle.
      if (cursorIndex2 % 15 >= 4) {
        if (jumpTimer == 3) {
          obstacleFrame = (obstacleFrame + 1) % 2;
        }
        if (cursorIndex2 % 15 < 7) {
          dropOffset += 9;
        } else if (cursorIndex2 % 15 >= 12) {
          dropOffset -= 9;
        }

        // Only ticks 7–11 allow a hit. The hit flag is checked on the next line.
        if (cursorIndex2 % 15 >= 7 && cursorIndex2 % 15 < 12) {
          invincible = true;
          ImageUtil.drawRegion(graphics, Resources.weaponSheet.getImage(0), obstacleX + (jumpTimer == 1 ? 20 : (jumpTimer == 2 ? 21 : 19)), (fireTimer == 1 ? 247 - dropOffset : (fireTimer == 2 ? 239 - dropOffset : 225 - dropOffset)) - (jumpTimer == 1 ? 30 : (jumpTimer == 2 ? 25 : 15)), lightLevel * 13, 0, 13, 13, 3);

          lightLevel = (lightLevel + 1) % 2;
        } else {
          invincible = false;
        }

        if (invincible && !dead) {
          switch (app.game.GameCanvas.key) {
          case -5: case '5':
            dead = true;
            inventoryOpen = true;
            break;
          default:
            break;
          }
        }

        // After a hit, types 1 and 2 play frames up to 2 and stop. Type 3 ends at once because its
        // frame already toggles each tick.
        if (dead) {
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

          dayTimer += 3;

          // The score text rises 3 px per frame. At 3, 6 and 9 it is still showing; at 12 the
          // points are applied, four frames after the hit.
          if (dayTimer > 9) {
            inventoryOpen = false;
            dayTimer = 0;

            bonusCount += jumpTimer == 1 ? 2 : (jumpTimer == 2 ? -10 : 5);
            if (bonusCount < 0) bonusCount = 0;
            // Only type 2 costs lives, and the third one ends the game. Three minus lives icons
            // are drawn above.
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
        long xVal2, yVal2;

        // The hook is a pendulum of length blockCount2 pivoting at (119, 53). With r = blockCount2
        // and a = aimAngle, this is 2r·sin(a/2)·cos(|a|/2) = r·sin(a), and the y term below is
        // 2r·sin(a/2)·sin(|a|/2), so the tip lands at 119 + r·sin(a), 53 + r·cos(a). With a = 0
        // and r = 50 that gives (119, 103). aimAngle / 2 rounds toward zero, so odd angles lose
        // half a degree.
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

        // sin(a/2) is negative only when a < 0. Forcing a positive value negative keeps this
        // offset pointing up on both sides, so ballY = 53 + r + yVal2 equals 53 + r·cos(a).
        if (aimAngle > 0 && yVal2 > 0) {
          yVal2 *= -1;
        }

        // hook tip position
        ballX = (int)FixedMath.toInt(FixedMath.add(FixedMath.fromInt(119), xVal2));
        ballY = blockCount2 + (int)FixedMath.toInt(
            FixedMath.add(FixedMath.fromInt(53), yVal2));
      }

      graphics.setColor(0xffffff);
      graphics.drawLine(119, 53, ballX, ballY);

      graphics.setColor(0xff0000);

      for (byte i = 0; i < 5; ++i) {
        // A hooked target follows the tip, centred 12 px below it. Free targets move bulletTimer
        // px per frame.
        if (bulletActive[i]) {
          bulletPosX[i] = ballX - widthOf(bulletFrame[i]) / 2;
          bulletPosY[i] = ballY + 12 - heightOf(bulletFrame[i]) / 2;
        } else {
          bulletPosX[i] += bulletTimer[i];
          bulletState[i]++;

          // The two-frame animation toggles every 4 - bulletTimer frames, so bulletTimer must
          // never be 4. For example, a speed of 1 toggles every 3 frames and -1 every 5.
          if (bulletState[i] % (4 - bulletTimer[i]) == 0) {
            int temp = bulletSpeed[i] + 1;
            temp %= 2;
            bulletSpeed[i] = (byte)temp;
          }
          // A target is respawned only after it fully leaves the side it is moving toward.
          if ((bulletPosX[i] > 240 && bulletTimer[i] > 0) ||
              (bulletPosX[i] < -widthOf(bulletFrame[i]) && bulletTimer[i] < 0)) initBullet(i);
        }

        // bulletSpeed (0 or 1) picks the frame within the strip. The last argument is 0 for
        // leftward travel and 2 otherwise.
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

      if (craftingType == 2 && cursorIndex == -1) {
        ImageUtil.drawTransformed(Resources.spriteSlotD.getImage(6),
            ballX - 16, ballY + 12 - 14,
            0, 0, 33, 28, 20, 0);
      }

      if (craftingType != 3 || cursorIndex != -1) {
        graphics.drawImage(Resources.weaponSheet.getImage(6), ballX - 8, ballY, 20);
      }

      for (int i = 0; i < 5 - lives; ++i) {
        graphics.drawImage(Resources.weaponSheet.getImage(6), 1 + i * 15,
            1, 20);
      }
      drawCounter(graphics, merchantStock, 218, 1);
      drawNumber(graphics, 120, 10, bossHealth * 70 / 1000);

      // game over: save the best score and leave the minigame
      if (GameScreen.endRequested && GameScreen.finished) {
        releaseResources();
        if (merchantStock > scores[2]) { // save score
          scores[2] = merchantStock;
          app.game.GameCanvas.writeSaveBits(scores[2], 1700, 2);
          app.game.GameCanvas.saveRecord();
        }
        changeState(bonusMode ? 19 : 16);
        // reset end flags
        GameScreen.endRequested = false;
        GameScreen.finished = false;
        return;
      }

      if (GameScreen.scrolling || GameScreen.endRequested) return;

      bossHealth--;
      if (bossHealth <= 0
          ||
          lives >= 5) {
        hud.showStory("游戏结束！共获得金币" + merchantStock + "枚。", true);
      }

      // Hook states: 0 swings, 1 extends, 2 retracts, 3 scores a catch or waits after a miss.
      // aimAngle bounces between about ±45, and the step flips each time a limit is reached.
      if (craftingType == 0) {
        aimAngle += aimStep;

        if (aimAngle >= 45 ||
            aimAngle <= -45) {
          aimStep *= -1;
        }
      } else if (craftingType == 1) {
        // Length grows 8 px per frame. Leaving the screen counts as a miss (cursorIndex -1); a hit
        // from checkEnemyHit starts retracting with the target.
        blockCount2 += 8;
        if (ballX < 0 ||
            ballX > 240 ||
            ballY > 320) {
          cursorIndex = -1;
          craftingType = 2;
        } else if (checkEnemyHit()) craftingType = 2;
      } else if (craftingType == 2) {
        // A miss pulls back to a length of 5 and a catch to 50. On a miss the length is set back
        // to 50 only after the wait below.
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
          // The coin takes step blinkTick3 / 2 of 5 from just below the hook tip toward (226, 10).
          // Each step lasts two frames.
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
          // Frame 14 ends a catch. Target frames 0, 1 and 2 are worth 3, 2 and 1 coins.
          case 14:
            int temp = 0;
            if (cursorIndex != -1) {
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
          // After a miss the hook idles for 9 frames, then costs one of the 5 lives.
          if (blinkTick3 >= 9) {
            lives++;
            aimAngle = 0;
            blockCount2 = 50;
            craftingType = 0;
          }
          blinkTick3++;
        }
      }

      switch (app.game.GameCanvas.key) {
      case -5: case '5':
        if (craftingType == 0) craftingType = 1;
        break;
      default:
        break;
      }

      // Arrow keys change the angle and the length in every state, not only while swinging.
      switch (app.game.GameCanvas.delayKey) {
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
    Image image = hud.uiBundle.getImage(45);

    int numDigits = 1;
    for (int val = value; val / 10 > 0; val /= 10) {
      numDigits++;
    }

    // At least two digits are shown, so 7 becomes "07".
    if (numDigits < 2) numDigits = 2;

    // The right-most digit sits half the total width right of centre. For 123, posX = 137 and the
    // digits land at 137, 120 and 103.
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
    // Same centring, around x = 140 with 11-px digits.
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
    for (int i = 0; i < 4; ++i) {
      val = 29;
      // Image 29 is the unlocked icon strip and 30 the locked one. Column i is 24 px wide.
      if (!unlocked[i]) val++;
      ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(val), 48 * (i + 1), 50, 24 * i, 0, 24, 24, 17);
    }
    val = 0;
    // Base picture per level: 0, 4, 6, 2. The next image is the locked variant.
    switch (endTimer) {
    case 1: val = 4; break;
    case 2: val = 6; break;
    case 3: val = 2; break;
    }
    if (!unlocked[endTimer]) val++;
    graphics.drawImage(Resources.friendSheet.getImage(val), 120, 195, 3);
    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(48), 48 * (endTimer + 1), 62, 34 * (animFrame / 3),
        0, 34, 34, 0x03);
    animFrame = (animFrame + 1) % 6;

    switch (app.game.GameCanvas.key) {
    case -7:
      // Backing out is ignored while a requested transition has not finished.
      if (!GameScreen.scrolling) {
        if (GameScreen.endRequested && !GameScreen.finished) {
          return;
        }

        GameScreen.requestState(2);
        Resources.loadCover();
      }
      break;
    case -6: case -5: case '5':
      if (unlocked[this.endTimer]) {
        enteredLevel = this.endTimer + 100;
        redrawNeeded = false;
        frameRate = 0;
        changeState(10);
        // bonusMode makes the minigames' game over return to state 19 instead of 16.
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
    graphics.drawImage(hud.uiBundle.getImage(2), 239, 319, 16 + 8 + 16);
  }

  private void drawBottomLeft(Graphics graphics) {
    graphics.drawImage(hud.uiBundle.getImage(1), 1, 319, 16 + 4 + 16);
  }

  private void drawCredits(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    int rectWidth, maxTopCount, moveUp, update, finished, count;
    rectWidth = maxTopCount =  moveUp =  update =  finished =  count = 0;
    // Text is wrapped only when index changes and is reused every frame after that.
    if (this.wrappedLines == null || this.lastIndex != index) {
      String msgRaw = mapLoader.getLine(index);
      merchantName = msgRaw;
      this.wrappedLines = app.game.TextResource.wrapText(msgRaw, 220, 6);
      this.lastIndex = index;
    }
    if (this.wrappedLines != null) {
      // The first byte is treated as a line count at 18 px per line plus one. rectWidth is the
      // overflow past the 184-px window; 12 lines give 234 and an overflow of 50.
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
      if (fade < 15) fade++;
      update = 1;
      this.mailCount++;
      // Scrolling stops at overflow + 182. After that, 15 more frames and a full fade are needed
      // before the line can be advanced.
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
      // Odd phases fade the picture out, then show the next picture and return to an even
      // scrolling phase.
      if (fade > 0) {
        if (phase != 9) moveUp = 1;
        fade--;
      } else {
        this.decorFrame++;
        this.phase++;
      }
      break;
    }
    if (update != 0) {
      if (moveUp != 0) {
        // Text shows only in the band from y 118 to 302, below the picture.
        graphics.setClip(0, 118, 240, 184);
      } else {
        graphics.setClip(0, 0, 240, 302);
      }
      int hack = 0;
      // A speaker name takes one 18-px line and pushes the text down.
      if (Resources.storyLineSpeakers[index] != 0) {
        graphics.setColor(0xffffff);
        graphics.drawString(Resources.characterNames[Resources.storyLineSpeakers[index]]+"：", 10, 320 - mailCount, 20);
        hack = 18;
      }
      this.drawWrappedText(graphics, merchantName, 10, 320 - mailCount + hack, 20, 0xffffff);
      graphics.setClip(0, 0, 240, 320);
    }
    if (moveUp != 0) {
      graphics.drawImage(Resources.juSheet.getImage(this.decorFrame), 120, 20, 17);
    }
    // grid of black squares that shrink as the picture fades in
    graphics.setColor(0);
    for (int i = 0; i < 16; ++i) {
      for (int j = 0; j < 7; ++j) {
        // Each of the 16×7 cells is 15 - fade px. Fade 15 leaves them empty and the picture
        // visible; fade 0 blacks it out.
        graphics.fillRect(i*15, j*15+20, 15-fade, 15-fade);
      }
    }
    this.drawBottomRight(graphics);
    if (finished != 0) this.drawBottomLeft(graphics);
    switch (app.game.GameCanvas.key) {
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
          // Index 26 is the last line. Confirming it leaves the story the same way the skip key
          // does.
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
            // Only these indices reset the scroll. 23 and 25 keep the current picture, and the
            // others also start a fade. Any other index keeps mailCount and partySize, so its line
            // is clamped straight to its end and can be advanced at once.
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
    // While text is still scrolling, holding 5 adds one more pixel per frame.
    if (count != 0) {
      switch (app.game.GameCanvas.delayKey) {
      case -5: case '5':
        mailCount++;
        break;
      }
    }
  }

    private void drawMenuPanel( Graphics g )
	{
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, 240, 320 );
		int popUpPanelDown = 0;
		int flag2 = 0;
		int showNextButton = 0;
		// Even phases show story text. Odd phases fade the grid back in, then advance decorFrame
		// and phase to the next even phase.
		switch ( this.phase )
		{
		case 0:
		case 2:
		case 4:
		case 6:
		case 8:
		case 10:
			if ( this.phase == 0 )
			{
				popUpPanelDown = 1;
				if ( this.fade < 15 )
				{
					this.fade++;
				}
			}
			flag2 = 1;
			this.mailCount = 182;
			if ( this.mailCount >= 182 )
			{
				this.mailCount = 182;
				popUpPanelDown = 1;
				// partySize counts frames in the phase. After 15 of them the grid fades out, and
				// the next button appears only once fade reaches 15 and a story line remains.
				this.partySize++;
				if ( this.partySize >= 15 )
				{
					if ( this.fade < 15 )
					{
						this.fade++;
					}
					else if ( this.index <= 13 )
					{
						showNextButton = 1;
					}
				}
			}
			break;
		case 1:
		case 3:
		case 5:
		case 7:
		case 9:
			if ( this.fade > 0 )
			{
				popUpPanelDown = 1;
				this.fade--;
			}
			else
			{
				this.decorFrame++;
				this.phase++;
			}
			break;
		}
		// Wrapped lines are cached and rebuilt only when index changes.
		if ( this.wrappedLines == null || this.lastIndex != this.index )
		{
			this.merchantName = this.mapLoader.getLine( this.index );
			this.wrappedLines = TextResource.wrapText( this.merchantName, 220, 6 );
			this.lastIndex = this.index;
		}
		if ( flag2 != 0 )
		{
			if ( this.index <= 13 )
			{
				g.setClip( 0, 0, 240, 302 );
				int flag3 = 0;
				// An entry of 0 means no speaker. Otherwise the name line pushes the text down 18
				// px.
				if ( Resources.storyLineIndexes[this.index] != 0 )
				{
					g.setColor( 16777215 );
					g.drawString( new StringBuffer().append( Resources.characterNames[Resources.storyLineIndexes[this.index]] ).append( "：" ).toString(), 10, 320 - this.mailCount, 20 );
					flag3 = 1;
				}
				drawWrappedText( g, this.merchantName, 10, 320 - this.mailCount + ( ( flag3 != 0 ) ? 18 : 0 ), 20, 16777215 );
				g.setClip( 0, 0, 240, 320 );
			}
			else
			{
				g.setColor( 16777215 );
				g.drawString( "游戏结束！", 120, 160, 17 );
			}
		}
		if ( popUpPanelDown != 0 )
		{
			g.drawImage( Resources.juSheet.getImage( this.decorFrame ), 120, 20, 17 );
		}
		g.setColor( 0x000000 );
		// A 16 x 7 grid of 15-px cells covers y 20 to 125. Each cell shrinks by fade, so fade 0
		// hides the area and fade 15 draws nothing.
		for ( int i2 = 0; i2 < 16; i2++ )
		{
			for ( int j2 = 0; j2 < 7; j2++ )
			{
				g.fillRect( i2 * 15, j2 * 15 + 20, 15 - this.fade, 15 - this.fade );
			}
		}
		this.drawBottomRight( g );
		if ( showNextButton != 0 )
		{
			this.drawBottomLeft( g );
		}
		switch ( app.game.GameCanvas.key )
		{
		case -7:
			Resources.releaseJu();
			Resources.loadCover();
			this.hud.reset();
			GameScreen.requestState( 0 );
			break;
		// 53 is KEY_NUM5. Confirm keys act only while the next button is shown.
		case 53:
		case -5:
		case -6:
		{
			if ( showNextButton != 0 )
			{
				switch ( this.phase )
				{
				case 0:
				case 2:
				case 4:
				case 6:
				case 8:
				case 10:
					if ( this.index >= 14 )
					{
						Resources.releaseJu();
						Resources.loadCover();
						this.hud.reset();
						GameScreen.requestState( 0 );
						return;
					}
					this.index++;
					// Phase 0 ends at line 4, phase 2 at line 14, later phases at 15. Reaching the
					// end moves on to the next odd phase.
					if ( this.index == ( ( this.phase == 0 ) ? 4 : ( ( this.phase == 2 ) ? 14 : 15 ) ) )
					{
						this.phase++;
					}
					String str = new StringBuffer().append( "strIndex = " ).append( this.index ).toString();
					System.out.println( str );
					str = new StringBuffer().append( "cntStart = " ).append( this.phase ).toString();
					System.out.println( str );
					break;
				}
			}
			break;
		}
		}
	}

    private void initParticle( int particle )
    {
        // Particles start to the right of the 240-px screen.
        this.particleX[particle] = app.game.GameCanvas.randomInt( 240, 720 );
        this.particleY[particle] = app.game.GameCanvas.randomInt( 5, 315 );
        this.particleSpeed[particle] = app.game.GameCanvas.randomInt( 20, 120 );
        this.particleH[particle] = app.game.GameCanvas.randomInt( 1, 2 );
        this.particleColor[particle] = ( ( app.game.GameCanvas.randomInt( 1, 10 ) < 6 ) ? 9556142 : 16777215 );
    }

    private void initParticles()
    {
        if ( this.particleX == null )
        {
            this.particleX = new int[30];
            this.particleY = new int[30];
            this.particleSpeed = new int[30];
            this.particleH = new int[30];
            this.particleColor = new int[30];
        }
        for ( int i2 = 0; i2 < 30; ++i2 )
        {
            this.initParticle( i2 );
        }
    }

    private void setupScroll()
    {
        switch ( GameCanvas.stageId )
        {
        case 1:
            this.introY = 280;
            this.introX = app.game.GameCanvas.randomInt( -GameCanvas.cameraX, -GameCanvas.cameraX + 240 );
            this.introVelX = app.game.GameCanvas.randomInt( -3, 0 );
            // Unary minus applies before the shift, so a draw of 7 gives -7 << 1 = -14.
            this.chestCount = -app.game.GameCanvas.randomInt( 6, 10 ) << 1;
            break;
        }
    }

    private void drawPlayers( Graphics g, boolean isBossAtlas )
    {
        switch ( GameCanvas.stageId )
        {
        case 2:
        case 4:
        case 7:
            if ( isBossAtlas )
            {
                ImageUtil.drawRegion( g, Resources.spriteSlotE.getImage( 10 ), this.bossSprite.posX + GameCanvas.cameraX, this.bossSprite.posY + GameCanvas.cameraY, 0, 0, 9, 50, 20 );
            }
            else
            {
                ImageUtil.drawRegion( g, Resources.spriteSlotE.getImage( 10 ), this.bossSprite.posX + GameCanvas.cameraX + 6, this.bossSprite.posY + GameCanvas.cameraY, 9, 0, 63, 50, 20 );
            }
            if ( this.anchorSprite != null )
            {
                if ( isBossAtlas )
                {
                    ImageUtil.drawRegion( g, Resources.spriteSlotE.getImage( 11 ), this.anchorSprite.posX + GameCanvas.cameraX, this.anchorSprite.posY + GameCanvas.cameraY, 0, 0, 5, 50, 20 );
                }
                else
                {
                    ImageUtil.drawRegion( g, Resources.spriteSlotE.getImage( 11 ), this.anchorSprite.posX + GameCanvas.cameraX + 3, this.anchorSprite.posY + GameCanvas.cameraY, 5, 0, 67, 50, 20 );
                }
            }
            break;
        }
    }

    private void markChecked( int index )
    {
        // Indexes past the end are ignored; a negative one throws.
        if ( index > this.keyStates.length - 1 )
        {
            return;
        }
        if ( !this.keyStates[index] )
        {
            this.keyStates[index] = true;
        }
    }

    private void rc4Init( byte[] key )
    {
        for ( int i2 = 0; i2 < 256; ++i2 )
        {
            this.keyBuffer[i2] = (byte)i2;
        }
        int j2 = 0;
        for ( int k2 = 0; k2 < 256; ++k2 )
        {
            // The mask applies to the whole sum, so signed table and key bytes still give j modulo
            // 256. The key must not be empty, or the modulo divides by zero.
            j2 = ( j2 + this.keyBuffer[k2] + key[k2 % key.length] & 0xFF );
            byte temp = this.keyBuffer[k2];
            this.keyBuffer[k2] = this.keyBuffer[j2];
            this.keyBuffer[j2] = temp;
        }
        // bufferHead and bufferTail hold RC4's i and j. rc4Crypt resumes from them, so consecutive
        // calls continue one keystream.
        this.bufferHead = 0;
        this.bufferTail = 0;
    }

    // Folds the string's bytes, last to first, into a multiplicative hash.
    private static final int hashString( String str )
    {
        byte[] bytes = str.getBytes();
        int hash = 147;
        try
        {
            int d = bytes.length;
            while ( d > 0 )
            {
                // Multiplication binds tighter than XOR, and int overflow wraps. A single byte 65
                // gives 147 * 147 = 21609, then 21609 ^ 65 = 21544.
                hash = hash * 147 ^ bytes[--d];
            }
        }
        catch ( Exception f )
        {
            return hash;
        }
        return hash;
    }

    public static long currentTime()
    {
        // Reads 0 until the splash loop has finished.
        if ( GameCanvas.blockTotal >= 1 )
        {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResourceStream( Class clazz, String name )
    {
        if ( GameCanvas.blockTotal >= 1 )
        {
            if ( clazz != null )
            {
                return clazz.getResourceAsStream( name );
            }
            // Class.getResourceAsStream resolves names without a leading slash relative to the
            // class's package, so the slash starts the lookup at the root.
            if ( !name.startsWith( "/" ) )
            {
                name = new StringBuffer().append( "/" ).append( name ).toString();
            }
            return "".getClass().getResourceAsStream( name );
        }
        return null;
    }

    private String decodeString( String str )
    {
        char[] charArray = new char[str.length()];
        str.getChars( 0, str.length(), charArray, 0 );
        char charBuago = '\0';
        for ( int ii = 0; ii < charArray.length; ++ii )
        {
            // Subtraction binds tighter than XOR, so each char becomes (c - 1) XOR its position.
            // For example, code 100 at position 2 gives 99 ^ 2 = 97.
            charArray[ii] = (char)( charArray[ii] - 1 ^ charBuago++ );
        }
        return new String( charArray );
    }

    private void rc4Crypt( byte[] srcBuf, int srcOffset, byte[] destBuf, int destOffset, int length )
    {
        int i2 = this.bufferHead;
        int h = this.bufferTail;
        for ( int j2 = 0; j2 < length; ++j2 )
        {
            i2 = ( i2 + 1 & 0xFF );
            h = ( h + this.keyBuffer[i2] & 0xFF );
            byte temp = this.keyBuffer[i2];
            this.keyBuffer[i2] = this.keyBuffer[h];
            this.keyBuffer[h] = temp;
            destBuf[destOffset + j2] = (byte)( srcBuf[srcOffset + j2] ^ this.keyBuffer[this.keyBuffer[i2] + this.keyBuffer[h] & 0xFF] );
        }
        this.bufferHead = i2;
        this.bufferTail = h;
    }

    private final void sha1Init()
    {
        // The five chaining words start at the standard SHA-1 initial values. blockFlags counts
        // bytes waiting in blockData, and blockTime counts hashed bits.
        this.bufferSize = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.blockIndex = 271733878;
        this.blockCount = 0;
        this.blockTime = 0L;
        this.blockFlags = 0;
        this.blockCount = -1009589776;
        this.blockData = new byte[64];
        this.blockOffsets = new int[80];
    }

    private static void writeInt( byte[] dest, int offset, int value )
    {
        // Big-endian, most significant byte first; readInt reads the same order.
        dest[offset] = (byte)( value >>> 24 );
        dest[offset + 1] = (byte)( value >>> 16 );
        dest[offset + 2] = (byte)( value >>> 8 );
        dest[offset + 3] = (byte)value;
    }

    private void sha1Block( byte[] src, int offset )
    {
        int[] array = this.blockOffsets;
        for ( int i2 = 0; i2 < 16; ++i2, offset += 4 )
        {
            array[i2] = (int)(src[offset] << 24 | (src[offset + 1] & 0xFF) << 16 | (src[offset + 2] & 0xFF) << 8 | (src[offset + 3] & 0xFF));
        }
        for ( int j2 = 16; j2 < 80; ++j2 )
        {
            int h = (array[j2 - 3] ^ array[j2 - 8] ^ array[j2 - 14] ^ array[j2 - 16]);
            array[j2] = h << 1 | h >>> 31;
        }
        int b1 = this.bufferSize;
        int b2 = this.h1;
        int b3 = this.h2;
        int b4 = this.blockIndex;
        int b5 = this.blockCount;
        int round;
        for ( round = 0; round < 20; ++round )
        {
            final int temp = (b1 << 5 | b1 >>> 27) + (b2 & b3 | ~b2 & b4) + b5 + array[round] + 1518500249;
            b5 = b4;
            b4 = b3;
            b3 = (b2 << 30 | b2 >>> 2);
            b2 = b1;
            b1 = temp;
        }
        for ( ; round < 40; ++round )
        {
            final int temp = (b1 << 5 | b1 >>> 27) + (b2 ^ b3 ^ b4) + b5 + array[round] + 1859775393;
            b5 = b4;
            b4 = b3;
            b3 = (b2 << 30 | b2 >>> 2);
            b2 = b1;
            b1 = temp;
        }
        for ( ; round < 60; ++round )
        {
            final int temp = (b1 << 5 | b1 >>> 27) + (b2 & b3 | b2 & b4 | b3 & b4) + b5 + array[round] - 1894007588;
            b5 = b4;
            b4 = b3;
            b3 = (b2 << 30 | b2 >>> 2);
            b2 = b1;
            b1 = temp;
        }
        for ( ; round < 80; ++round )
        {
            final int temp = (b1 << 5 | b1 >>> 27) + (b2 ^ b3 ^ b4) + b5 + array[round] - 899497514;
            b5 = b4;
            b4 = b3;
            b3 = (b2 << 30 | b2 >>> 2);
            b2 = b1;
            b1 = temp;
        }
        this.bufferSize += b1;
        this.h1 += b2;
        this.h2 += b3;
        this.blockIndex += b4;
        this.blockCount += b5;
        this.blockTime += 512L;
    }

    private final void sha1Finish( byte[] md, final int offset )
    {
        final byte[] blockData = this.blockData;
        if ( blockData != null )
        {
            int i = this.blockFlags;
            // The message length is in bits: 512 per hashed block plus 8 per pending byte. For
            // example, 2 blocks and 10 pending bytes give 1024 + 80 = 1104.
            final long n = this.blockTime + (i << 3);
            int n2 = i + 1;
            blockData[i] = Byte.MIN_VALUE;
            // Once more than 56 bytes are in use, the 64-bit length no longer fits. This block is
            // then zero-filled and hashed, and the length goes into a fresh block.
            if ( n2 > 56 )
            {
                while ( n2 < 64 )
                {
                    blockData[n2++] = 0;
                }
                this.sha1Block( blockData, 0 );
                n2 = 0;
            }
            while ( n2 < 56 )
            {
                blockData[n2++] = 0;
            }
            writeInt( blockData, 56, (int)(n >> 32) );
            writeInt( blockData, 60, (int)n );
            this.sha1Block( blockData, 0 );
            // With the buffers cleared, a second call only rewrites the same digest, and sha1Init
            // must run before any further update.
            this.blockData = null;
            this.blockOffsets = null;
        }
        writeInt( md, offset, this.bufferSize );
        writeInt( md, offset + 4, this.h1 );
        writeInt( md, offset + 8, this.h2 );
        writeInt( md, offset + 12, this.blockIndex );
        writeInt( md, offset + 16, this.blockCount );
    }

    private final byte[] sha1Digest()
    {
        final byte[] md = new byte[20];
        this.sha1Finish( md, 0 );
        return md;
    }

    private final void sha1Update( final byte[] input, int offset, int length )
    {
        // A partial block is topped up first. If the input cannot fill it, the bytes are only
        // appended below.
        if ( this.blockFlags > 0 )
        {
            final int n = 64 - this.blockFlags;
            if ( length >= n )
            {
                System.arraycopy( input, offset, this.blockData, this.blockFlags, n );
                this.sha1Block( this.blockData, 0 );
                this.blockFlags = 0;
                offset += n;
                length -= n;
            }
        }
        // Whole 64-byte blocks are hashed straight from the input without copying.
        while ( length >= 64 )
        {
            this.sha1Block( input, offset );
            offset += 64;
            length -= 64;
        }
        System.arraycopy( input, offset, this.blockData, this.blockFlags, length );
        this.blockFlags += length;
    }

    public static Displayable getCurrentDisplayable()
    {
        return ( ( Display.getDisplay( GameCanvas.midlet ).getCurrent() == null ) ? null : ( ( GameCanvas.blockTotal < 1 ) ? null : Display.getDisplay( GameCanvas.midlet ).getCurrent() ) );
    }

    private void incrementDebugLevel()
    {
        ++GameCanvas.blockTotal;
    }

    private static int readInt( final byte[] buf, final int off )
    {
        return (buf[off] & 255) << 24 | ((buf[off + 1] & 255) << 16 | (buf[off + 2] & 255) << 8 | (buf[off + 3] & 255));
    }

    // Decrypts a packed block: RC4 keyed by a SHA-1 of its header and the key,
    // then checked against the SHA-1 stored in its last 20 bytes.
    private byte[] decodeData( final byte[] data, final byte[] buf )
    {
        final int length = buf.length;
        // The smallest valid block is 36 bytes: an 8-byte header, the 8 bytes of size and marker,
        // and the 20-byte digest. Byte 0 must equal keyByte.
        if ( length < 36 || buf[0] != this.keyByte )
        {
            throw new IllegalArgumentException();
        }
        this.sha1Init();
        // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the caller's key bytes.
        this.sha1Update( buf, 1, 7 );
        this.sha1Update( data, 0, data.length );
        this.rc4Init( this.sha1Digest() );
        final byte[] destBuf = new byte[length - 8];
        this.rc4Crypt( buf, 8, destBuf, 0, length - 8 );
        this.sha1Init();
        this.sha1Update( buf, 0, 8 );
        // The check digest covers all 8 header bytes and every decrypted byte except the trailing
        // 20, which hold the digest itself.
        this.sha1Update( destBuf, 0, length - 28 );
        final byte[] sha1Digest = this.sha1Digest();
        for ( int i = 0; i < 20; ++i )
        {
            if ( sha1Digest[i] != destBuf[length - 28 + i] )
            {
                throw new IllegalArgumentException();
            }
        }
        final int size = readInt( destBuf, 0 );
        final int marker = readInt( destBuf, 4 );
        final byte[] array = new byte[size];
        // The payload is copied only when the second word is -1. It is the decrypted bytes between
        // offset 8 and the digest, so size must be at least length - 36 or arraycopy throws; any
        // extra room stays zero.
        if ( marker == -1 )
        {
            System.arraycopy( destBuf, 8, array, 0, length - 36 );
            return array;
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData()
    {
        try
        {
            final byte[] data = new byte[16];
            // Each decoded half supplies exactly 8 bytes of the 16-byte key. A shorter result
            // makes arraycopy throw, which is caught and yields null.
            System.arraycopy( this.decodeString( "bdh8fb23" ).getBytes(), 0, data, 0, 8 );
            System.arraycopy( this.decodeString( ":5e73a85" ).getBytes(), 0, data, 8, 8 );
            return this.decodeData( data, GameCanvas.data );
        }
        catch ( Exception ex )
        {
            return null;
        }
    }

    private void loadImages()
    {
        try
        {
            GameCanvas.data = loadData();
            int i = 0;
            int n = 0;
            while ( i < GameCanvas.decodedStrings.length )
            {
                // Four bytes per entry are read big-endian and stored as decimal text, so entry i
                // comes from bytes 4i to 4i+3.
                GameCanvas.decodedStrings[i] = new StringBuffer().append( "" ).append( (GameCanvas.data[n] & 0xFF) << 24 | (GameCanvas.data[n + 1] & 0xFF) << 16 | (GameCanvas.data[n + 2] & 0xFF) << 8 | (GameCanvas.data[n + 3] & 0xFF) ).toString();
                n += 4;
                ++i;
            }
            // The logo is decoded from byte 80 onward, so the integer table read above has to end
            // before that offset.
            this.logo = Image.createImage( GameCanvas.data, 80, GameCanvas.data.length - 80 );
            // The static buffer is dropped once parsed. A null logo, or any exception including
            // null data, destroys the MIDlet.
            GameCanvas.data = null;
            if ( this.logo == null )
            {
                GameCanvas.midlet.notifyDestroyed();
            }
        }
        catch ( Exception ex )
        {
            GameCanvas.data = null;
            GameCanvas.midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect( final Graphics graphics, final String s, final int n, final int n2 )
    {
        // Four black copies one pixel off in each direction outline the white text.
        graphics.setColor( 0 );
        graphics.drawString( s, n, n2 - 1, 20 );
        graphics.drawString( s, n - 1, n2, 20 );
        graphics.drawString( s, n + 1, n2, 20 );
        graphics.drawString( s, n, n2 + 1, 20 );
        graphics.setColor( 16777215 );
        graphics.drawString( s, n, n2, 20 );
    }

    public void startGame() throws Exception
    {
        ( (STA)GameCanvas.midlet ).suspendGame();
        ( (STA)GameCanvas.midlet ).resumeGame();
    }

    private void update()
    {

    }

    public GameCanvas( final MIDlet midlet, final int width )
    {
        GameCanvas.elapsedTime = 0L;
        GameCanvas.midlet = midlet;
        // The logo is decoded before the canvas becomes current, so the first paint can show it.
        // The frame thread is started separately by start2.
        this.loadImages();
        Display.getDisplay( GameCanvas.midlet ).setCurrent( this );
    }

    public void run()
    {
        // elapsedTime grows by a nominal frameInterval per shown frame, not by wall time: 2048 /
        // 64 = 32 shown frames end the loop. Nothing advances while the canvas is hidden.
        while ( GameCanvas.elapsedTime < this.endTime )
        {
            if ( ( (Displayable)this ).isShown() )
            {
                final long currentTimeMillis = System.currentTimeMillis();
                this.update();
                this.repaint();
                this.serviceRepaints();
                final int n = (int)(System.currentTimeMillis() - currentTimeMillis);
                if ( n < this.frameInterval )
                {
                    try
                    {
                        Thread.sleep( this.frameInterval - n );
                    }
                    catch ( Exception ex )
                    {
                    }
                }
                GameCanvas.elapsedTime += this.frameInterval;
            }
        }
        // Raising blockTotal to 1 unlocks currentTime, getResourceStream and getCurrentDisplayable
        // and blanks paint. It happens before startGame.
        this.incrementDebugLevel();
        try
        {
            this.startGame();
        }
        catch ( Exception ex2 )
        {
        }
    }

    public void start2()
    {
        new Thread( this ).start();
    }

    public void paint( final Graphics graphics )
    {
        if ( GameCanvas.blockTotal < 1 )
        {
            if ( this.callCounter < 20 )
            {
                // Until the splash ends, each paint decodes one more entry in place, so entries 0
                // to 19 are decoded over the first 20 frames, each only once.
                GameCanvas.decodedStrings[this.callCounter] = this.decodeString( GameCanvas.decodedStrings[this.callCounter] );
                ++this.callCounter;
            }
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, this.getWidth(), this.getHeight() );
            graphics.setColor( 16777215 );
            if ( this.logo != null )
            {
                graphics.drawImage( this.logo, this.getWidth() / 2, this.getHeight() / 2, 3 );
            }
            return;
        }
    }

    // Integrity checks: true when the stored value does not match the hash of the decoded string.
    public static boolean isCheck16Invalid()
    {
        // elapsedTime ends at endTime after the splash loop, so the stored value is the hash minus
        // that total. The int hash is widened to long before subtracting.
        return checkValue16 != hashString( decodedStrings[16] ) - elapsedTime;
    }
	
    public static boolean isCheck17Invalid()
    {
        return checkValue17 != hashString( decodedStrings[17] ) - elapsedTime;
    }
	
    public static boolean isCheck9Invalid()
    {
        return checkValue9 != hashString( decodedStrings[9] ) - elapsedTime;
    }
}
