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
import javax.microedition.lcdui.game.Sprite;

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
	public boolean[] itemsSeen;
	public boolean[] timeMachineParts;
	public boolean[] stageOpen;
	/**
	 * These flags belong to the class rather than to one canvas, so their values carry over
	 * between GameCanvas instances while the class stays loaded.
	 */
	private static boolean copterHintShown;
	private static boolean comforterHintShown;
	private static boolean bigCakeHintShown;
	private static boolean reinsHintShown;
	public boolean bonusMode;
	/**
	* True while the fade overlay rises toward a state change.
	*/
	private boolean fadingOut;
	private Image blackTile;
	private Image fadeTile;
	/**
	* The fade overlay alpha, from 1 (none) to 255 (opaque).
	*/
	public int fadeAlpha;
	/**
	* State applied when the fade reaches 255.
	*/
	private int nextState;
	private boolean respawnPending;
	private CharacterSprite walkingFigure;
	private Sprite3[] sprites;
	// 玩家角色
	private static CharacterSprite player;
	private static boolean inputLocked;
	/**
	 * A byte holds -128 to 127, so a larger int cast into direction wraps around.
	 */
	private static byte lockState;
	private int originX;
	private int originY;
	private int respawnX;
	private int respawnGroundY;
	private boolean airAttackUsed;
	private int bonus;
	private boolean bossFight;
	private int baseY;
	// 屏幕宽度
	//屏幕宽度
	private int screenWidth;
	private int screenHeight;
	private int viewLeft;
	private int cameraTargetY;
	// 摄像头/场景偏移量
	//相机位置X
	private static int cameraX;
	//相机位置Y
	private static int cameraY;
	private static int playerScreenX;
	// 按键调整的水平偏移量
	private int cameraOffsetX;
	private int cameraOffsetY;
	private int dragStart;
	private int mapWidth;
	private int mapHeight;
	// 当前关卡ID
	public static int stageId;
	public int enteredLevel;
	private String message;
	// 生命值，小于等于0时玩家死亡
	public int hearts;
	/**
	* 0 means no checkpoint; the respawn then uses respawnX.
	*/
	private int checkpointX;
	private int checkpointY;
	public int livesLeft;
	public static int maxHearts;
	// 敌人精灵数组
	private static Sprite3[] mapElements;
	// 子弹精灵数组
	private Sprite3[] enemyActors;
	/**
	 * Vector synchronizes each call on its own, but a sequence such as a size check followed by an
	 * element read is not atomic. This list is public and static, so every canvas shares the one
	 * instance.
	 */
	public static Vector shots;
	private static Vector pendingSprites;
	private boolean collidedThisFrame;
	private int fireCounter;
	public static Sprite3 playerShot;
	private Sprite3 shrinkGate;
	private Sprite3 growGate;
	private static Sprite3 car;
	private static Sprite3[] carBlocks;
	public int coinCount;
	private int activeTriggerGroup;
	private int bossStep;
	private Sprite3 boss;
	private int animationPhase;
	private byte[] saveData;
	private int[] scoreTable;
	private int[] timeTable;
	private boolean promptShown;
	private boolean stageCleared;
	private TextResource storyTextBank;
	private static int playTick;
	// 地图数据
	private TileMap tileMap;
	// 另一个地图
	private TileMap altTileMap;
	private TileMap[] layerMaps;
	private int altMapStartX;
	private int altMapStartY;
	private int mainMapX;
	private int mainMapY;
	//当前状态
	private int currentState;
	//上一个状态
	private int prevState;
	//待切换的状态，-1 表示没有
	private int pendingState;
	private int stateTick;
	// 游戏屏幕对象
	private GameScreen hud;
	private int bottomY;
	private Sprite3[] coinSprites;
	private Vector spriteList;
	private boolean altMapActive;
	private boolean actionLatch;
	private int lastPlayerX;
	private PlayerSprite[] actors;
	private boolean doorSeen;
	private boolean inDoorway;
	private boolean exitRequested;
	private int doorStep;
	private int doorX;
	private int doorY;
	private static Sprite3 gorilla;
	private int[][] carBlocksStage0;
	private int[][] carBlocksStage6;
	private int[] layerX;
	private int[] layerY;
	private int[] layerWidth;
	private int[] layerHeight;
	private boolean active;
	private int mazeTick;
	private boolean rideActive;
	//载运过程的阶段 0~3
	private int ridePhase;
	/**
	* False while the stepped loader runs; set once the progress bar is full.
	*/
	public boolean loadFinished;
	private int introPanStep;
	private boolean introPanHolding;
	private int introPanTimer;
	private int animationTotal;
	private String hudLabel;
	private byte gameMode;
	private boolean[] storyTriggered;
	private int stageBannerTick;
	private int stageBannerX;
	private int unlockNotice;
	private String mapCaption;
	private int[][] mapNodePos;
	private int selectedStage;
	private int continueSlideX;
	private int winBannerTick;
	private int animTick;
	private int[] bounceOffset;
	private int[] bounceSpeed;
	private boolean introPanMoving;
	private boolean pickupShown;
	private int pickupX;
	private int pickupY;
	private String pickupText;
	private int mapSlideX;
	private int fadeTileAlpha;
	private String[] texts;
	private byte[] portraits;
	private int dialogIndex;
	private int textScrollY;
	private int dialogLineCount;
	private boolean textScrolling;
	private int scrollStep;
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
	public boolean[] keyHeld;
	private boolean isPlayerMode;
	private boolean isWalkerMode;
	private boolean movingMapElement;
	private boolean movingBall;
	private boolean movingEnemy;
	private boolean movingPlayerSprite;
	private boolean movingCarrier;
	private int footerFrame;
	private boolean hitEffectShown;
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
	public static int stageLoadProgress;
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
	private int timeLeft;
	private int targetTick;
	private boolean lifeGained;
	private int targetType;
	private int targetRow;
	private int targetX;
	private int targetFrame;
	private int hitMarkFrame;
	private int targetRise;
	private int scoreTextRise;
	private int frameCounter;
	private int selection5;
	private boolean hitWindowOpen;
	private boolean targetHit;
	private boolean scoreTextShown;
	private int hookX;
	private int hookY;
	private int hookLength;
	private int aimAngle;
	private int aimStep;
	private byte hookState;
	private int catchTick;
	private int coinFrame;
	/**
	* Parallel arrays for five slots, indexed 0..4. respawnFish and checkHookHit keep within that
	* range.
	*/
	private byte[] fishKind;
	private byte[] fishVelX;
	private byte[] fishFrame;
	private byte[] fishTick;
	private int[] fishX;
	private int[] fishY;
	private boolean[] fishHooked;
	private byte hookedFish;
	private int fishingCoins;
	private int livesLost;
	private int bonusCount;
	private int miniGameIndex;
	private int phase;
	private String storyLine;
	private int storyScrollY;
	private int fade;
	private int phaseTick;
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
		this.itemsSeen = new boolean[16];
		this.timeMachineParts = new boolean[5];
		this.stageOpen = new boolean[17];
		this.stageOpen[0] = true;
		// Max hearts for play that starts from the mini-game menu or from the map without a save:
		// only a new game and a loaded save set them, and a stage loads with hearts = maxHearts.
		GameCanvas.maxHearts = 2;
		// The fishing hook swings by this many degrees a frame; no piece sets it (the value is a
		// guess), and at 0 the hook never swings.
		this.aimStep = 2;
		this.keyHeld = new boolean[11];
		GameCanvas.shots = new Vector();
		GameCanvas.pendingSprites = new Vector();
		this.screenWidth = 240;
		this.screenHeight = 320;
		// Map nodes in the order of lookupIndex: main stages 1-8, side stages 1-4, the four
		// mini-games and the boss. The map is 321 px wide; nodes right of 240 are reached by
		// the slide that paintMap does for the stages on the right half.
		this.mapNodePos = new int[][] { { 30, 250 }, { 70, 215 }, { 115, 185 }, { 160, 160 }, { 200, 130 },
				{ 250, 110 }, { 285, 150 }, { 300, 200 }, { 60, 285 }, { 125, 245 }, { 175, 215 },
				{ 270, 245 }, { 40, 180 }, { 95, 140 }, { 260, 185 }, { 290, 265 }, { 300, 90 } };
		// Blocks that the drill car breaks: tile set, x and y of each 48x24 block, plugging the
		// ground under the car on stage 1 (car at 1754,197) and on stage 7 (car at 2140,362).
		this.carBlocksStage0 = new int[][] { { 0, 1748, 240 }, { 0, 1748, 264 } };
		this.carBlocksStage6 = new int[][] { { 3, 2134, 456 }, { 3, 2134, 480 } };
		// drawFadeOverlay tiles this black square with the fade alpha.
		final int[] black = new int[30 * 30];
		for ( int i = 0; i < black.length; i++ )
		{
			black[i] = 0xFF000000;
		}
		this.blackTile = Image.createRGBImage( black, 30, 30, true );
	}

    // 更新画面附近的子弹，满足条件时切换为攻击状态
    private void updateEnemyActors(int playerCenterX, int playerCenterY) {
        Sprite3 enemy = null;
        for (int i = 0, len = this.enemyActors.length; i < len; i++) {
            if (enemyActors[i] == null) {
                continue;
            }
            enemy = enemyActors[i];
            if (!enemy.active) {
                // 在画面外，回收此子弹
                if (-cameraX - this.screenWidth / 2 >= enemy.spawnX + enemy.width ||
                        enemy.spawnX >= -cameraX + this.screenWidth * 3 / 2) {
                    enemy.reset();
                }
                continue;
            }

            if (enemy.triggerGroup == activeTriggerGroup &&
                    activeTriggerGroup != 0) {
                enemy.triggered = true;
            }

            // 不在画面之外
            if (-cameraX - screenWidth / 2 < enemy.posX + enemy.width &&
                    enemy.posX < -cameraX + screenWidth * 3 / 2) {
                enemy.triggered = true;
                if (enemy.triggerGroup != 0) {
                    // Only a nonzero group is recorded, and the value carries over to later
                    // enemy actors and later frames.
                    activeTriggerGroup = enemy.triggerGroup;
                }
            } else {
                enemy.triggered = false;
                continue;
            }

            // 执行子弹的位移和动画
            if ((enemy.isMoving && enemy.triggered && !enemy.frozen) ||
                    enemy.state == 8) {
                moveSprite(enemy);
            }

            if (enemy.state != 8 &&
                    enemy.triggered) {
                // The center is taken before update(), so the range tests use the position from
                // before this frame's update.
                int px = enemy.posX + enemy.width / 2;
                int py = enemy.posY + enemy.height / 2;
                enemy.update(playerCenterX, playerCenterY);
                if (enemy.type == 1) {
                    // 目标在水平50像素以内且垂直方向足够接近
                    if (enemy.state != 5 &&
                            enemy.state != 2 &&
                            Math.abs(playerCenterY - py) <= player.height + enemy.height &&
                            Math.abs(playerCenterX - px) <= 50) {
                        // Facing right (direction 0), the player must be at least 10 px ahead of
                        // the center and more than 40 px short of maxX. Facing left, the same rule
                        // applies against minX.
                        if (enemy.dir == 0) {
                            if (playerCenterX < (enemy.maxX - 40) &&
                                    playerCenterX - px >= 10) {
                                enemy.setState((byte) 5);
                            }
                        } else if (enemy.dir == 1 &&
                                playerCenterX > (enemy.minX + 40) &&
                                (px - playerCenterX) >= 10) {
                            enemy.setState((byte) 5);
                        }
                    }
                } else if (enemy.type == 6 &&
                        enemy.state != 5 &&
                        !enemy.coolingDown
                ) {
                    // Type 6 turns to face the player before entering state 5. A busy one is left
                    // alone.
                    if (Math.abs(playerCenterX - px) <= 50 &&
                            Math.abs(playerCenterY - py) < player.height) {
                        if (playerCenterX < px) {
                            enemy.dir = 1;
                        } else {
                            enemy.dir = 0;
                        }
                        enemy.setState((byte) 5);
                    }
                }
            }
        }
    }

    // 更新activeMenu并检测它与敌人、子弹的碰撞
    private void updatePlayerShot() {
        if (GameCanvas.playerShot != null) {
            // This range is exactly one screen, with no half-screen margin. Leaving it, or going
            // inactive, clears the shared reference, and nothing below runs for it afterwards.
            if (GameCanvas.playerShot.posX <= -GameCanvas.cameraX + this.screenWidth &&
                    GameCanvas.playerShot.posX + GameCanvas.playerShot.width >= -GameCanvas.cameraX &&
                    GameCanvas.playerShot.active) {
                GameCanvas.playerShot.update(0, 0);
                this.moveSprite(GameCanvas.playerShot);
            } else {
                GameCanvas.playerShot = null;
            }
        }
        if (GameCanvas.playerShot == null) {
            return;
        }
        Sprite3 element, enemy;
        int len;
        if (mapElements != null) {
            len = mapElements.length;
            for (int i = 0; i < len; i++) {
                if (mapElements[i] != null) {
                    element = mapElements[i];
                    if (element.active) {
                        // Only types 1, 2 and 3 can be hit.
                        if (element.type == 1 || element.type == 2 || element.type == 3) {
                            if (GameCanvas.playerShot.intersects(element)) {
                                applyShotHit(GameCanvas.playerShot, element);
                                // Each hit sets hitEffectShown and overwrites effectX/effectY, so after
                                // several hits in one frame the last one decides where the effect
                                // is drawn.
                                hitEffectShown = true;
                                // 记录效果坐标
                                effectX = element.posX + element.width / 2;
                                effectY = element.posY + element.height / 2;
                            }
                        }
                    }
                }
            }
        }

        if (enemyActors != null) {
            len = enemyActors.length;
            for (int i = 0; i < len; i++) {
                if (enemyActors[i] != null) {
                    enemy = enemyActors[i];
                    if (enemy.active) {
                        // 子弹在画面以内
                        if (-GameCanvas.cameraX < enemy.posX + enemy.width &&
                                enemy.posX < -GameCanvas.cameraX + this.screenWidth) {
                            if (enemy.state != 8) {
                                if (GameCanvas.playerShot.intersects(enemy)) {
                                    applyShotHit(GameCanvas.playerShot, enemy);
                                    hitEffectShown = true;
                                    // 记录效果坐标
                                    effectX = enemy.posX + enemy.width / 2;
                                    effectY = enemy.posY + enemy.height / 2;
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
        // 240 is the homing range. Targets at distance 240 or more are never picked.
        long nearestDist = 240;

        Enumeration e = shots.elements();
        while (e.hasMoreElements()) {
            sprite = (Sprite3) e.nextElement();
            // Only type 1 entries in shots are handled here. updateEnemyShots handles every
            // other type.
            if (sprite.type != 1) {
                continue;
            }

            if (!sprite.active) {
                continue;
            }

            // A shot outside the wide band is only deactivated here. It stays in shots.
            if (-GameCanvas.cameraX - this.screenWidth / 2 >= sprite.posX + sprite.width ||
                    sprite.posX >= -GameCanvas.cameraX + this.screenWidth * 3 / 2) {
                // 超出范围，停用此子弹
                sprite.active = false;
            } else {
                // A state 12 shot neither moves nor hits map elements, but it still looks for a
                // target and runs the hit test against enemy actors below.
                if (sprite.state != 12) {
                    // 玩家子弹是否命中了敌人
                    if (mapElements != null) {
                        for (int j = 0, lenj = mapElements.length; j < lenj; j++) {
                            if (mapElements[j] == null) {
                                continue;
                            }
                            if (!mapElements[j].active) {
                                continue;
                            }
                            if (mapElements[j].type == 1 || mapElements[j].type == 2 || mapElements[j].type == 3) {
                                if (sprite.intersects(mapElements[j])) {
                                    applyShotHit(sprite, mapElements[j]);
                                    hitEffectShown = true;
                                    // 记录效果坐标
                                    effectX = mapElements[j].posX + mapElements[j].width / 2;
                                    effectY = mapElements[j].posY + mapElements[j].height / 2;
                                }
                            }
                        }
                    }
                    this.moveSprite(sprite);
                }

                // 在子弹前方240以内寻找最近的目标，先找子弹，再找敌人
                long dx = 0;
                long dy = 0;
                Sprite3 target = null;
                // The range resets for every shot, so one shot's nearest target does not limit the
                // next.
                nearestDist = 240;

                for (int i = 0; this.enemyActors != null && i < this.enemyActors.length; i++) {
                    if (this.enemyActors[i] == null || !this.enemyActors[i].active) {
                        continue;
                    }
                    if (!this.inView(this.enemyActors[i].hitX,
                            this.enemyActors[i].hitY,
                            enemyActors[i].hitWidth,
                            this.enemyActors[i].hitHeight)) {
                        continue;
                    }

                    // 目标必须在子弹前进方向的一侧
                    if (!((sprite.dir == 0 &&
                            this.enemyActors[i].hitX > sprite.hitX + 25)
                            || (sprite.dir == 1 &&
                            this.enemyActors[i].hitX < sprite.hitX - 25))
                    ) {
                        continue;
                    }

                    dx = Math.abs(sprite.hitX +
                            sprite.hitWidth / 2 -
                            enemyActors[i].hitX -
                            enemyActors[i].hitWidth / 2
                    );

                    dy = Math.abs(sprite.hitY +
                            sprite.hitHeight / 2 -
                            this.enemyActors[i].hitY -
                            this.enemyActors[i].hitHeight / 2
                    );

                    // This is the Euclidean distance between the two centers, using FixedMath. For
                    // dx 30 and dy 40 it gives 50.
                    long distance = FixedMath.toInt(
                            FixedMath.sqrt(
                                    FixedMath.fromInt((dx) * (dx) +
                                            (dy) * (dy)
                                    )
                            )
                    );

                    // The comparison is strict, so on a tie the earlier array entry is kept.
                    if (nearestDist > distance) {
                        nearestDist = distance;
                        target = this.enemyActors[i];
                    }
                }

                // Map elements are searched only when no enemy actor is in range, so enemy actors
                // always take priority as homing targets.
                if (target == null && mapElements != null) {
                    for (int i = 0; i < mapElements.length; i++) {
                        if (mapElements[i] == null || !mapElements[i].active ||
                                (mapElements[i].type != 3 &&
                                        mapElements[i].type != 1 &&
                                        mapElements[i].type != 2) ||
                                !this.inView(mapElements[i].hitX,
                                        mapElements[i].hitY,
                                        mapElements[i].hitWidth,
                                        mapElements[i].hitHeight)) {
                            continue;
                        }

                        if (!((sprite.dir == 0 &&
                                mapElements[i].hitX > sprite.hitX + 25)
                                || (sprite.dir == 1 &&
                                mapElements[i].hitX < sprite.hitX - 25))
                        ) {
                            continue;
                        }

                        dx = Math.abs(sprite.hitX +
                                sprite.hitWidth / 2 -
                                mapElements[i].hitX -
                                mapElements[i].hitWidth / 2
                        );
                        dy = Math.abs(sprite.hitY +
                                sprite.hitHeight / 2 -
                                mapElements[i].hitY -
                                mapElements[i].hitHeight / 2
                        );

                        long distance = FixedMath.toInt(FixedMath.sqrt(
                                FixedMath.fromInt((dx * dx) +
                                        (dy * dy)
                                )));

                        if (nearestDist > distance) {
                            nearestDist = distance;
                            target = mapElements[i];
                        }
                    }
                }
                // 朝目标中心追踪，没有目标时传入0
                sprite.update(target != null ? target.hitX + target.hitWidth / 2 : 0,
                        target != null ? target.hitY + target.hitHeight / 2 : 0);
            }

            // 玩家子弹对画面内子弹的命中
            if (enemyActors != null) {
                int nLen = enemyActors.length;
                Sprite3 enemy = null;
                for (int j = 0; j < nLen; j++) {
                    if (enemyActors[j] != null) {
                        enemy = (this.enemyActors[j]);
                        if ((enemy.active)) {
                            // Enemy actors can be hit only while inside the visible screen itself, not
                            // the wider band.
                            if (!(
                                    -cameraX < enemy.posX + enemy.width &&
                                            enemy.posX < -cameraX + this.screenWidth
                            ))
                                continue;

                            if (enemy.state != 8) {
                                if (sprite.intersects(enemy)) {
                                    applyShotHit(sprite, enemy);
                                    hitEffectShown = true;
                                    // 记录效果坐标
                                    effectX = enemy.posX + enemy.width / 2;
                                    effectY = enemy.posY + enemy.height / 2;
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
    private void updateEnemyShots(int playerCenterX, int playerCenterY) {
        Sprite3 projectile;
        Enumeration e = shots.elements();
        while (e.hasMoreElements()) {
            // 是玩家子弹则略过
            projectile = (Sprite3) e.nextElement();
            if (projectile.type == 1) {
                continue;
            }

            // 非激活子弹
            if (!projectile.active) {
                // 回收
                shots.removeElement(projectile);

                continue;
            }

            if (-GameCanvas.cameraX - this.screenWidth / 2 < projectile.posX + projectile.width &&
                    projectile.posX < -GameCanvas.cameraX + this.screenWidth * 3 / 2) {
                if (projectile.state != 12) {
                    this.moveSprite(projectile);
                }
                projectile.update(playerCenterX, playerCenterY);
            } else {
                // 超出范围，停用此子弹
                projectile.active = false;
            }

            // In stage 104 each type 5 projectile takes 3 hp from boss and is spent. With
            // hp 5 the first hit leaves 2 and gives state 6, and the second leaves -1 and gives
            // state 8.
            if (stageId == 104 &&
                    (projectile.type == 5) &&
                    (boss != null) &&
                    (projectile.intersects(boss))
            ) {
                boss.hp -= 3;
                projectile.active = false;
                boss.setState(boss.hp <= 0 ? (byte) 8 : (byte) 6);
                // 记录效果坐标
                hitEffectShown = true;
                effectX = boss.posX + boss.width / 2;
                effectY = boss.posY + boss.height / 2;
            }
        }
    }

    /**
     * 更新画面状态
     */
    public final void updateFrame() {
        // Nothing in this method runs unless loadFinished is set.
        if (!loadFinished) {
            return;
        }

        // Mode 2 only counts textScrollY down while keyHeld[4] is held, and skips all other
        // logic.
        if (currentState == 2) {
            if (keyHeld[4]) {
                textScrollY--;
            }
            return;
        }

        // These modes skip the frame entirely. Every other mode skips it only while story text is
        // showing.
        switch (currentState) {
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

        if (hearts <= 0) {
            // Death switches to state 16 unless the player is already in state 14.
            if (player.state != 14) {
                player.setState((byte) 16);
            }
        }

        // 判断关卡是否完成
        if (!stageCleared) {
            if (
                    stageId == 104 ? boss.state == 8
                            : stageId == 103 && player.hitX >= 432 && player.hitY >= 454 ? true
                            : stageId == 101 && player.posX > mapWidth ? true
                            : this.isPlatformStage() && !this.altMapActive && player.posX + player.width >= mapWidth - 30
            ) {
                stageCleared = true;
                System.out.println("mode:" + currentState);
            }
        }

        if (stageCleared) {
            // Mode 11 is entered only when winBannerTick is 0. Until then completion is recorded
            // but the mode stays as it is.
            if (currentState != 11 &&
                    this.winBannerTick == 0) {
                changeState(11);
            }
        }
        // In mode 11 the frame stops once the player has landed.
        if (currentState == 11) {
            if (player.onGround) {
                return;
            }
        }

        // Stages 100 and 102 never reach input handling or updateGame from here.
        if (stageId == 100 || stageId == 102) {
            return;
        }
        if ((stageId == 101 || stageId == 103 || stageId == 104) && currentState == 13) {
            return;
        }

        if (currentState == 22) {
            switch (stageId) {
                case 101:
                case 104: {
                    if (!GameScreen.scrolling) {
                        if (GameScreen.finished) {
                            this.changeState(0);
                            this.introPanStep = 0;
                            this.introPanTimer = 0;
                            GameScreen.endRequested = false;
                            GameScreen.finished = false;
                        }
                    }
                    break;
                }
                case 103: {
                    // 镜头先移向关卡末端，停留片刻后移回，再显示提示
                    switch (this.introPanStep) {
                        // Stage 103 intro: the camera pans 5 px per frame until cameraX reaches
                        // -(mapWidth - 240), holds for 30 frames, then pans back to 0. With mapWidth
                        // at 1000 the outward pan stops at -760 after 152 frames.
                        case 0: {
                            this.introPanMoving = true;
                            cameraX -= 5;
                            cameraY -= 5;

                            // cameraX and cameraY move by the same amount, so they return to 0
                            // together and the check in state 2 ends the pan.
                            if (
                                    ((cameraX) <= (-(mapWidth - 240)))
                            ) {
                                this.introPanStep = 1;
                            }
                            break;
                        }
                        case 1: {
                            this.introPanHolding = true;
                            this.introPanTimer++;

                            if (this.introPanTimer < 30) {
                                break;
                            }
                            this.introPanHolding = false;
                            this.introPanStep = 2;
                            break;
                        }
                        case 2: {
                            cameraX += 5;
                            cameraY += 5;

                            if (!(cameraX >= 0 &&
                                    cameraY >= 0)) {
                                break;
                            }

                            this.introPanStep = 3;
                            // introPanStep 3 then waits for the story text to be closed before
                            // returning to mode 0.
                            this.hud.showStory("静香将自动前进，在分岔口按方向键改变静香的前进方向。一旦走入死胡同则游戏失败。",
                                    true);
                            this.introPanMoving = false;
                            break;
                        }
                        case 3: {
                            if (!GameScreen.scrolling) {
                                if (GameScreen.finished) {
                                    this.changeState(0);
                                    this.introPanStep = 0;
                                    this.introPanTimer = 0;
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
            int dir = player.form == 1 ? 1 : -1;
            tileMap.extraMask[tileMap.extraH * 10 + 58] = dir;
            tileMap.extraMask[tileMap.extraH * 10 + 61] = dir;
            tileMap.extraMask[tileMap.extraH * 10 + 63] = dir;
            tileMap.extraMask[tileMap.extraH * 10 + 66] = dir;
        } else if (stageId == 11) {
            int dir = player.form == 1 ? 1 : -1;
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
                && currentState == 0) {
            // Type 5 in mode 0 rises 3 px while keyHeld[4] is held, clamped at 0. Otherwise it
            // falls 2 px.
            if (keyHeld[4]) {
                player.posY -= 3;

                if (player.posY <= 0) {
                    player.posY = 0;
                }
            } else {
                // 自动下落
                player.posY += 2;
            }
        }

        // keyHeld[9] and keyHeld[10] push the offset toward +50 and -50 in steps of 5, and it
        // eases back to 0 when released. Because 50 is a multiple of 5 it lands exactly on 0.
        // Holding both cancels out.
        if (keyHeld[9]) {
            cameraOffsetX += 5;

            if (cameraOffsetX >= 50) {
                cameraOffsetX = 50;
            }
        } else if (cameraOffsetX > 0) {
            cameraOffsetX -= 5;
        }
        if (keyHeld[10]) {
            cameraOffsetX -= 5;

            if (cameraOffsetX <= -50) {
                cameraOffsetX = -50;
            }
        } else if (cameraOffsetX < 0) {
            cameraOffsetX += 5;
        }

        // This is the same scheme for cameraOffsetY, with steps of 2 and limits of ±30.
        if (keyHeld[7]) {
            cameraOffsetY += 2;

            if (cameraOffsetY >= 30) {
                cameraOffsetY = 30;
            }
        } else if (cameraOffsetY > 0) {
            cameraOffsetY -= 2;
        }
        if (keyHeld[8]) {
            cameraOffsetY -= 2;

            if (cameraOffsetY <= -30) {
                cameraOffsetY = -30;
            }
        } else if (cameraOffsetY < 0) {
            cameraOffsetY += 2;
        }

        // In these states (8, 16, 6, 5, 14, 9, 20) directional input is ignored. A type 3 player
        // only changes direction, and only when the turn is allowed.
        if (keyHeld[3]) {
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
                // playerScreenX moves 3 per frame toward viewLeft + screenWidth / 2, with a 3 px dead
                // band so it does not oscillate.
                if (playerScreenX < (viewLeft + screenWidth / 2)) {
                    playerScreenX += 3;
                } else if (
                        playerScreenX > (viewLeft + screenWidth / 2 + 3)
                ) {
                    playerScreenX -= 3;
                }
            }
        }

        if (keyHeld[5]) {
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
                // In form 5 right input flips gorilla instead of moving, so gorilla must be a
                // CharacterSprite2 here.
                if (player.form == 5) {
                    ((CharacterSprite2) gorilla).charging = true;
                    player.armed = true;
                } else {
                    // 如果在空中,则比走路慢。
                    player.velX = (player.state == 2 ? 4 : 6);
                    // 要向右走
                    player.dir = 0;
                }

                // Moving right steers playerScreenX toward viewLeft instead of the screen middle.
                if (playerScreenX > viewLeft) {
                    playerScreenX -= 3;
                } else if (
                        playerScreenX < (viewLeft - 3)
                ) {
                    playerScreenX += 3;
                }
            }
        }

        if (keyHeld[6]) {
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

        if (keyHeld[1]) {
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
                    if (player.form == 5) {
                        if (gorilla.onGround) {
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
                            // Only form 1 keeps horizontal momentum when jumping straight up.
                            if (player.form != 1) {
                                player.jumpSpeedX = 0;
                            }
                            player.jumpSpeedY = -19;
                        }
                    }
                }
            }
        }
        if (keyHeld[0] && (!(player.state == 8 ||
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
                player.jumpSpeedY = -19;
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

        if (keyHeld[2] && (!(player.state == 8 ||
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
                player.jumpSpeedY = -19;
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
            // Exit sequence: walk right to doorX + 29, walk back to doorX + 8 and hide the player,
            // then toggle between the two maps. Positions snap to the exact targets so a 6 px step
            // cannot overshoot.
            switch (doorStep) {
                case 0: {
                    inputLocked = true;
                    if (this.player.posX < this.doorX + 29) {
                        this.player.dir = 0;
                        this.player.velX = 6;
                        this.player.setState((byte) 1);
                    } else {
                        this.player.posX = this.doorX + 29;
                        this.inDoorway = true;
                        this.doorStep = 1;
                    }
                    break;
                }
                case 1: {
                    this.player.dir = 1;
                    this.player.velX = -6;
                    this.player.setState((byte) 1);

                    if (this.player.posX <= this.doorX + 8) {
                        this.player.posX = this.doorX + 8;
                        this.player.shown = false;
                        this.inDoorway = false;
                        this.doorStep = 2;
                    }
                    break;
                }
                case 2: {
                    inputLocked = false;
                    this.player.shown = true;
                    this.doorStep = 0;
                    this.exitRequested = false;
                    if (!this.altMapActive) {
                        // The main-map position is saved in mainMapX/mainMapY and restored when
                        // switching back. mapWidth and mapHeight take their bounds from whichever
                        // map is active.
                        this.altMapActive = true;
                        cameraX = 0;
                        cameraY = 0;
                        this.mainMapX = this.player.posX;
                        this.mainMapY = this.player.posY;
                        this.player.posX = this.altMapStartX;
                        this.player.posY = this.altMapStartY;
                        this.mapWidth = this.altTileMap.mapWidth;
                        this.mapHeight = this.altTileMap.mapHeight;
                    } else {
                        this.altMapActive = false;
                        this.player.posX = this.mainMapX;
                        this.player.posY = this.mainMapY;
                        this.mapWidth = this.tileMap.mapWidth;
                        this.mapHeight = this.tileMap.mapHeight;
                    }
                    break;
                }
            }
        }

        // actionLatch is cleared only on frames that reach this point.
        this.actionLatch = false;

        // While the alternate map is active only sprites are updated, and updateGame is skipped.
        if (altMapActive) {
            this.updateSprites();
            return;
        }
        this.updateGame();
    }

    /**
     * Releasing a key clears its slot in keyHeld: 1 is UP/2, 6 is DOWN/8, 3 is LEFT/4, 5 is
     * RIGHT/6, 4 is FIRE/5, 0 is key 1 and 2 is key 3. Only LEFT and RIGHT break out of the switch
     * to reach the velX reset. Every other key returns early.
     */
    public final void handleKeyRelease(int keyCode) {
        if (!loadFinished) {
            return;
        }
        if (keyHeld == null) {
            return;
        }
        if (player == null) {
            return;
        }
        // While inputLocked is set, for example while riding or during a scripted walk, releases are
        // ignored, so held flags and speeds stay as they are.
        if (inputLocked) {
            return;
        }
        switch (keyCode) {
        case -1: //上( UP )
        case KEY_NUM2: //数字键2
            keyHeld[1] = false;
            // In form 2 vertical motion is driven by held keys, so releasing UP or DOWN stops it.
            if (player.form == 2) {
                player.velY = 0;
            }
            return;
        case -2: //下( DOWN )
        case KEY_NUM8: //数字键8
            keyHeld[6] = false;
            if (player.form == 2) {
                player.velY = 0;
            }
            return;
        case -3: //左( LEFT )
        case KEY_NUM4: //数字键4
            // In any other form a LEFT release does nothing, and horizontal speed is kept.
            if (!((player.form == 0)
                    || (player.form == 2)
                    || (player.form == 3)
                    || (player.form == 4))) {
                return;
            }
            keyHeld[3] = false;
            break;
        case -4: //右( RIGHT )
        case KEY_NUM6: //数字键6
            if (!((player.form == 0)
                    || (player.form == 2)
                    || (player.form == 3)
                    || (player.form == 4)
                    || (player.form == 5))) {
                return;
            }
            keyHeld[5] = false;
            // In form 5 a RIGHT release also resets gorilla and player.armed. gorilla must then
            // be a non-null CharacterSprite2.
            if (player.form == 5) {
                ((CharacterSprite2) gorilla).charging = false;
                player.armed = false;
            }
            break;
        case -5: //开火(FIRE)
        case KEY_NUM5: //数字键5
            if ((player.form == 0)
                    || (player.form == 2)) {
                keyHeld[4] = false;
            }
            // A type 2 player also clears slot 1 on a FIRE release, the same slot as UP.
            if (player.type == 2) {
                keyHeld[1] = false;
            }
            return;
        case KEY_NUM1: //数字键1
            if (!((player.form == 0)
                    || (player.form == 3)
                    || (player.form == 4))) {
                return;
            }
            keyHeld[0] = false;
            // Leaving state 4 on release of key 1 or 3 drops the player back to state 2.
            if (player.state == 4) {
                player.state = 2;
            }
            return;
        case KEY_NUM3: //数字键3
            if (!((player.form == 0)
                    || (player.form == 3)
                    || (player.form == 4))) {
                return;
            }
            keyHeld[2] = false;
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
     * Checks one sprite against every object class in a fixed order: car, shrink gate, grow gate,
     * coins, map elements, pending sprites, shots, enemy actors. It skips inactive, dead (state 8)
     * and non-collidable sprites. pendingSprites and shots must be non-null.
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
        if (car != null && !((Sprite2) car).landed) {
            if (sprite.intersects(car)) {
                applyContact(sprite, car);
            }
        }
        // Moving off the shrink or grow gate ends a lock set by lockControls. unlockControls has no
        // effect on locks set any other way.
        if (shrinkGate != null) {
            if (sprite.intersects(shrinkGate)) {
                applyContact(sprite, shrinkGate);
            } else {
                unlockControls((byte) 1);
            }
        }
        if (growGate != null) {
            if (sprite.intersects(growGate)) {
                applyContact(sprite, growGate);
            } else {
                unlockControls((byte) 1);
            }
        }
        if (coinSprites != null) {
            for (int i = 0, length = coinSprites.length; i < length; ++i) {
                // The view test keeps only objects overlapping the screen horizontally. With
                // cameraX = -100 and screenWidth = 240 the view spans 100..340, so posX 80 with
                // width 30 is visible because 110 > 100.
                if (((coinSprites[i] != null) && coinSprites[i].active && coinSprites[i].state != 8) && (((-cameraX < coinSprites[i].posX + coinSprites[i].width) && (coinSprites[i].posX < (-cameraX + screenWidth))))) {
                    if (sprite.intersects(coinSprites[i])) {
                        applyContact(sprite, coinSprites[i]);
                    }
                }
            }
        }
        // 检查敌人
        Sprite3 element = null;
        if (mapElements != null) {
            for (int i = 0, length = mapElements.length; i < length; ++i) {
                if (mapElements[i] != null && mapElements[i].active) {
                    element = mapElements[i];
                    if ((-cameraX < element.posX + element.width) && (element.posX < (-cameraX + screenWidth))) {
                        if (sprite.intersects(element)) {
                            applyContact(sprite, element);
                        }
                    }
                }
            }
        }
        Sprite3 pendingSprite = null;
        for (Enumeration pending = pendingSprites.elements(); pending.hasMoreElements();) {
            if ((pendingSprite = (Sprite3) pending.nextElement()).active && ((-cameraX < pendingSprite.posX + pendingSprite.width))
                    && (pendingSprite.posX < (-cameraX + screenWidth))) {
                if (sprite.intersects(pendingSprite)) {
                    collidedThisFrame = true;
                    applyContact(sprite, pendingSprite);
                }
            }
        }
        boolean sawEffect = false;
        // sawEffect collects hits from shots and enemy actors only, and becomes collidedThisFrame at
        // the end.
        Enumeration effectList = shots.elements();
        while (effectList.hasMoreElements()) {
            Sprite3 effect = (Sprite3) effectList.nextElement();
            if (effect.active && ((-cameraX < effect.posX + effect.width) && (effect.posX < (-cameraX + screenWidth)))) {
                if (sprite.intersects(effect)) {
                    sawEffect = true;
                    applyContact(sprite, effect);
                } else if (stageId == 104 && effect.type == 5
                        && rectsOverlap(((CharacterSprite) sprite).meleeX,
                        ((CharacterSprite) sprite).meleeY,
                        ((CharacterSprite) sprite).meleeW,
                        ((CharacterSprite) sprite).meleeH,
                        effect.hitX,
                        effect.hitY,
                        effect.hitWidth,
                        effect.hitHeight)) {
                    effect.velY = -20;
                    effect.floating = true;
                }
            }
        }

        if (enemyActors != null) {
            Sprite3 enemy = null;
            for (int i = 0, length = enemyActors.length; i < length; ++i) {
                if (enemyActors[i] != null && enemyActors[i].active) {
                    enemy = enemyActors[i];
                    if ((-cameraX < enemy.posX + enemy.width) && (enemy.posX < (-cameraX + screenWidth))) {
                        if (sprite.intersects(enemy)) {
                            sawEffect = true;
                            // The effect point is recorded only when applyContact returns true, which
                            // happens only for Actor objects.
                            if (applyContact(sprite, enemy)) {
                                effectX = enemy.posX + enemy.width / 2;
                                effectY = enemy.posY + enemy.height / 2;
                            }
                        } else if (!sprite.invincible
                                && sprite.hitWidth > 0 && sprite.hitHeight > 0
                                && enemy.attackW > 0 && enemy.attackH > 0
                                && sprite.hitX < enemy.attackX + enemy.attackW
                                && enemy.attackX < sprite.hitX + sprite.hitWidth
                                && sprite.hitY < enemy.attackY + enemy.attackH
                                && enemy.attackY < sprite.hitY + sprite.hitHeight) {
                            // 被敌人的攻击框击中
                            sawEffect = true;
                            sprite.invincible = true;
                            if (((CharacterSprite) sprite).form != 3) {
                                hearts--;
                            }
                            if (hearts <= 0) {
                                hearts = 0;
                                sprite.state = 16;
                            } else {
                                // On the ground the hit knocks the sprite sideways. In the air it
                                // only cancels vertical speed.
                                if (sprite.velY == 0) {
                                    sprite.velX = ((sprite.dir == 1) ? 5 : -5);
                                } else {
                                    sprite.velY = 0;
                                }
                                if (sprite.state != 4 && ((CharacterSprite) sprite).form != 3) {
                                    sprite.setState((byte) 6);
                                }
                            }
                        } else if (!enemy.invincible
                                && sprite.attackW > 0 && sprite.attackH > 0
                                && enemy.hitWidth > 0 && enemy.hitHeight > 0
                                && sprite.attackX < enemy.hitX + enemy.hitWidth
                                && enemy.hitX < sprite.attackX + sprite.attackW
                                && sprite.attackY < enemy.hitY + enemy.hitHeight
                                && enemy.hitY < sprite.attackY + sprite.attackH) {
                            // 攻击敌人
                            hitEffectShown = true;
                            effectX = enemy.posX + enemy.width / 2;
                            effectY = enemy.posY + enemy.height / 2;
                            enemy.hp -= 2;
                            if (enemy.hp <= 0) {
                                enemy.hp = 0;
                                enemy.state = 8;
                                enemy.velY = -5;
                                enemy.velX = ((sprite.dir == 1) ? -2 : 2);
                            } else {
                                enemy.invincible = true;
                            }
                            System.out.println("sprite.hp = " + enemy.hp);
                        }
                    }
                }
            }
        }
        // Only shot or enemy-actor contact in this call leaves the flag set. Any earlier assignment
        // in this call is replaced.
        collidedThisFrame = sawEffect;
    }

    private static void lockControls(byte subject) {
        inputLocked = true;
        lockState = 1;
    }

    /**
     * lockState becomes -1, so repeated calls do nothing until the next lockControls.
     */
    private static void unlockControls(byte subject) {
        if (lockState == 1 && inputLocked) {
            inputLocked = false;
            lockState = -1;
        }
    }

    /**
     * Applies the effect of touching actor to a player-type sprite. It returns true only for an
     * Actor contact that is resolved. Pickups, hazards and balls return false.
     */
    private boolean applyContact(Sprite3 sprite, Sprite3 actor) {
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
                    // pickup gives one life (capped at 9) and resets coinCount to 0.
                    if (stageId == 103 || stageId == 101) {
                        bonusCount++;
                    } else {
                        coinCount++;
                        if (coinCount == 100) {
                            lifeGained = true;
                            if (livesLeft < 9) {
                                livesLeft++;
                            }
                            coinCount = 0;
                        }
                    }
                    actor.setState((byte) 8);
                    break;
                case 4:
                    markChecked(5);
                    // Hearts can never exceed maxHearts.
                    if (hearts < maxHearts) {
                        hearts++;
                    }
                    actor.setState((byte) 8);
                    break;
                case 5:
                    actor.setState((byte) 8);
                    // maxHearts is capped at 5, and the new slot is filled at once.
                    if (maxHearts < 5) ++maxHearts;
                    if (hearts < maxHearts) {
                        hearts++;
                    }
                    // bigCakeHintShown, reinsHintShown, copterHintShown and comforterHintShown act as show-once flags
                    // for the story hints. Because they are static, each hint appears only once
                    // per run.
                    if (!bigCakeHintShown) {
                        bigCakeHintShown = true;
                        hud.showStory("\u5927\u94dc\u9523\u70e7\u53ef\u4ee5\u589e\u52a0\u4e00\u683c\u751f\u547d\u4e0a\u9650\u3002", true);
                    }
                    break;
                case 6:
                    if (livesLeft < 9) {
                        livesLeft++;
                    }
                    actor.setState((byte) 8);
                    lifeGained = true;
                    break;
                case 8:
                    ((CharacterSprite) sprite).kind = (byte) ((((Sprite2) actor).kind + 1));
                    actor.setState((byte) 8);
                    showPickupText(player.kind == 1 ? Resources.weaponNames[0] : Resources.weaponNames[1]);
                    markChecked(player.kind == 1 ? 0 : 1);
                    break;
                case 9:
                    markChecked(11);
                    actor.setState((byte) 8);
                    // Mounting forces form 0 and sets inputLocked, which blocks key-release handling
                    // while riding.
                    player.setForm((byte) 0);
                    if (player.state == 4) {
                        player.setState((byte) 2);
                    }
                    player.floating = false;
                    player.velX = 0;
                    clearKeyFlags();
                    inputLocked = true;
                    rideActive = true;
                    ridePhase = 0;

                    if (!reinsHintShown) {
                        hud.showStory("\u4e07\u80fd\u7f30\u7ef3\u53ef\u4ee5\u9a6f\u670d\u9a91\u4e58\u5927\u7329\u7329\uff0c\u649e\u98de\u6cbf\u9014\u654c\u4eba\uff0c\u63092\u952e\u53ef\u8df3\u8dc3\u3002", true);
                        reinsHintShown = true;
                    }
                    break;
                case 10:
                    // Flight puts the sprite in form 2 and state 4, floating and stopped, and
                    // clears the riding state and gorilla.
                    clearKeyFlags();
                    markChecked(7);
                    gorilla = null;
                    rideActive = false;
                    ridePhase = 0;
                    actor.setState((byte) 8);
                    sprite.setState((byte) 4);
                    ((CharacterSprite) sprite).setForm((byte) 2);
                    sprite.floating = true;
                    sprite.onGround = false;
                    sprite.velX = 0;
                    sprite.velY = 0;
                    if (!copterHintShown) {
                        copterHintShown = true;
                        hud.showStory("\u7af9\u873b\u8713\u53ef\u4ee5\u98de\u884c\uff0c\u4f46\u662f\u8be5\u72b6\u6001\u4e0b\u65e0\u6cd5\u653b\u51fb\u654c\u4eba\uff0c\u53ea\u80fd\u8eb2\u907f\u3002", true);
                    }
                    break;
                case 11:
                    markChecked(2);
                    ((CharacterSprite) sprite).setForm((byte) 1);
                    clearKeyFlags();
                    actor.setState((byte) 8);
                    showPickupText(Resources.weaponNames[2]);
                    break;
                case 12:
                    markChecked(3);
                    actor.setState((byte) 8);
                    Sprite3 sprite2 = null;
                    // mapElements must be non-null here. Only on-screen elements of type 1 to 3 are
                    // sent to state 6.
                    for (int i = 0; i < mapElements.length; i++) {
                        if (mapElements[i] == null || !mapElements[i].active) {
                            continue;
                        }
                        sprite2 = mapElements[i];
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
                    ((CharacterSprite) sprite).setForm((byte) 3);
                    if (!comforterHintShown) {
                        comforterHintShown = true;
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
                    // In form 3 the hit costs no life and instead marks a collision.
                    if (((CharacterSprite) sprite).form != 3) {
                        hearts--;
                    } else {
                        collidedThisFrame = true;
                    }
                    if (hearts <= 0) {
                        hearts = 0;
                        sprite.setState((byte) 16);
                        break;
                    }
                    if (sprite.velY == 0) {
                        sprite.velX = ((sprite.dir == 1) ? 5 : -5);
                        sprite.velY = -2;
                    } else {
                        sprite.velY = 0;
                    }
                    if (sprite.state != 4 && ((CharacterSprite) sprite).form != 3
                            && ((CharacterSprite) sprite).form != 4) {
                        sprite.setState((byte) 6);
                    }
                    break;
                case 17:
                    markChecked(9);
                    clearKeyFlags();
                    lockControls((byte) 1);

                    sprite.velX = 2;
                    sprite.setState((byte) 1);
                    sprite.dir = 0;
                    // shrinkGate must be non-null. The sprite walks right at speed 2. Reaching the
                    // 1-pixel strip 45 px into the gate box switches it to form 4.
                    if (rectsOverlap(sprite.hitX, sprite.hitY, sprite.hitWidth, sprite.hitHeight, shrinkGate.hitX + 45, shrinkGate.hitY, 1, shrinkGate.hitHeight)) {
                        ((CharacterSprite) sprite).setForm((byte) 4);
                    }
                    break;
                case 18:
                    markChecked(8);
                    // This is a landing test. It applies only while falling and only when the
                    // bottom 10 px of the sprite's box overlaps the actor. For hitY 100 and hitHeight
                    // 30 that strip is 120..130.
                    if (sprite.velY > 0
                            && rectsOverlap(sprite.hitX, sprite.hitY + sprite.hitHeight
                                    - 10, sprite.hitWidth, 10, actor.hitX, actor.hitY, actor.hitWidth, actor.hitHeight)) {
                        // While the actor is not in state 11 the sprite snaps on top of it, with
                        // offsets depending on sprite type. It sits 2 px lower when the actor is
                        // in state 10 on frame 1. State 11 instead launches the sprite with velY
                        // -36.
                        if (actor.state != 11) {
                            int offset = sprite.type == 0 ? 2 : 6;
                            int floatOffset = (actor.state == 10 && actor.frame == 1) ? 2 : 0;
                            sprite.posX = actor.posX + offset;
                            int standHeight = sprite.type == 0 ? 21 : 18;
                            sprite.posY = actor.posY - standHeight + floatOffset;
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.state = 9;
                            actor.state = 10;
                        } else {
                            actor.state = 11;
                            sprite.velY = -36;
                            sprite.frame = 0;
                            sprite.state = 2;
                            sprite.launched = true;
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
                    inputLocked = true;
                    break;
                case 23:
                    clearKeyFlags();
                    lockControls((byte) 1);

                    sprite.velX = 2;
                    sprite.setState((byte) 1);
                    sprite.dir = 0;
                    // growGate must be non-null. This mirrors type 17 with the strip 25 px in,
                    // and it only leaves form 4, raising the sprite 19 px.
                    if (rectsOverlap(sprite.hitX, sprite.hitY, sprite.hitWidth, sprite.hitHeight, growGate.hitX + 25, growGate.hitY, 1,
                            growGate.hitHeight) && ((CharacterSprite) sprite).form == 4) {
                        sprite.posY -= 19;
                        ((CharacterSprite) sprite).setForm((byte) 0);
                    }
                    break;
                case 26:
                case 27:
                case 28:
                case 29:
                    actor.setState((byte) 8);
                    // Types 26 to 29 map to timeMachineParts[0..3] and to part numbers 1 to 4, so
                    // timeMachineParts needs at least 4 entries.
                    timeMachineParts[actor.type - 26] = true;
                    showPickupText("\u83b7\u53d6\u822a\u65f6\u673a\u90e8\u4ef6" + ((actor.type - 26) + 1));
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
                if (((CharacterSprite) sprite).form != 3) {
                    hearts--;
                }
                if (hearts <= 0) {
                    hearts = 0;
                    sprite.setState((byte) 16);
                } else {
                    // Sprite types 4 and 5 lose life but get no knockback.
                    if (sprite.type != 4 && sprite.type != 5) {
                        if (sprite.velY == 0) {
                            sprite.velX = ((sprite.dir == 1) ? 5 : -5);
                        } else {
                            sprite.velY = 0;
                        }
                        if (sprite.state != 4 && ((CharacterSprite) sprite).form != 3
                                && ((CharacterSprite) sprite).form != 4) {
                            sprite.setState((byte) 6);
                        }
                    }
                }
            } else if (actor instanceof Actor) {
                if (!sprite.launched && ((CharacterSprite) sprite).form != 5) {
                    // In form 1 any contact knocks the actor out in one hit.
                    if (((CharacterSprite) sprite).form == 1) {
                        hitEffectShown = true;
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
                        hitEffectShown = true;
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
                        if (((CharacterSprite) sprite).form != 3) {
                            hearts--;
                        }
                        if (hearts <= 0) {
                            hearts = 0;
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
                            if (sprite.state != 4 && ((CharacterSprite) sprite).form != 3
                                    && ((CharacterSprite) sprite).form != 4) {
                                sprite.setState((byte) 6);
                            }
                        }
                    }
                } else {
                    hitEffectShown = true;
                    actor.state = 8;
                    // A launched sprite, or one in form 5, defeats the actor outright. The
                    // launched case throws it higher.
                    if (sprite.launched) {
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
        // Enemy actors are compared by spawnX and map elements by current posX. Both tests include limit
        // itself. pendingSprites must be non-null.
        if (enemyActors != null) {
            for (int i = 0, length = enemyActors.length; i < length; ++i) {
                Sprite3 enemy;
                if (enemyActors[i] != null && (enemy = enemyActors[i]).spawnX >= limit) {
                    enemy.reset();
                }
            }
        }
        if (mapElements != null) {
            for (int i = 0, length = mapElements.length; i < length; ++i) {
                Sprite3 element;
                if (mapElements[i] != null && (element = mapElements[i]).posX >= limit) {
                    element.reset();
                }
            }
        }
    }

   private void drawDoorFrame(Graphics graphics) {
      // Drawn only after a kind 19 sprite has recorded its position and inDoorway is set. The
      // door position is shifted by the camera into screen space.
      if(this.doorSeen && this.inDoorway) {
         ImageUtil.drawRegion(graphics, Resources.elementSheet.getImage(6), this.doorX + 5 + cameraX, this.doorY + 5 + cameraY, 48, 5, 15, 36, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Only stages 0 and 6 create cars. Every other stage keeps whatever car and carBlocks
    * already hold.
    */
   private void loadCarsForStage(int stage) {
      switch(stage) {
      case 0:
         System.out.println("init car!!!");
         car = new Sprite2((byte)20, 1754, 197, 0, 256);
         car.dir = 0;
         carBlocks = new Sprite3[this.carBlocksStage0.length];

         for(int i = 0; i < carBlocks.length; ++i) {
            // Each carBlocksStage0 row gives element 0 as a byte argument, followed by x and y.
            carBlocks[i] = new Sprite2((byte)22, this.carBlocksStage0[i][1], this.carBlocksStage0[i][2], (byte)this.carBlocksStage0[i][0]);
         }
         return;
      case 6:
         car = new Sprite2((byte)20, 2140, 362, 0, 140);
         car.dir = 0;
         carBlocks = new Sprite3[this.carBlocksStage6.length];

          for(int i = 0; i < carBlocks.length; ++i) {
              carBlocks[i] = new Sprite2((byte) 22, this.carBlocksStage6[i][1], this.carBlocksStage6[i][2], (byte) this.carBlocksStage6[i][0]);
          }
          break;
      default:
          break;
      }

   }

   /**
    * True for stages 0 and 2 to 7, and false for stage 1 and all others.
    */
   private static boolean hasLayerMaps() {
      return stageId == 0 || stageId == 2 || stageId == 3 || stageId == 4 || stageId == 5 || stageId == 6 || stageId == 7;
   }

   private void applyStageMusic() {
      app.game.GameCanvas.startMusic(GameScreen.map_mus);
   }

   private boolean isPlatformStage() {
      // Excludes stage 10 and every stage from 15 up, including 100 to 104.
      return stageId == 0 || stageId == 1 || stageId == 2 || stageId == 3 || stageId == 4 || stageId == 5 || stageId == 6 || stageId == 7 || stageId == 8 || stageId == 9 || stageId == 11 || stageId == 12 || stageId == 13 || stageId == 14;
   }

   /**
    * Applies a state requested through changeState. It returns at once while pendingState is negative.
    * The current state becomes the previous one, and pendingState is reset to -1. If active is false,
    * the swap still happens, but no leave or enter work runs for this call.
    */
   private void applyPendingState() {
      if(this.pendingState < 0) {
         return;
      }
      // The old state must be copied into prevState before currentState is overwritten, because the
      // leave switch below reads prevState.
      this.prevState = this.currentState;
      this.currentState = this.pendingState;
      this.pendingState = -1;
      if(!this.active) {
         this.active = true;
         return;
      }
      this.lifeGained = false;
      this.stateTick = 0;
      //离开上一个状态
      switch(this.prevState) {
         case 1:
            Resources.releaseFriend();
            break;
         case 10:
            Resources.playerSheet.clearCache();
            this.walkingFigure = null;
            break;
         case 11:
            this.releaseResources();
            break;
         case 13:
            if(stageId == 1) {
               player.setState((byte)0);
            }
            if(this.sprites != null) {
               for(int i = 0; i < this.sprites.length; ++i) {
                  this.sprites[i] = null;
               }
               this.sprites = null;
            }
            break;
         case 16:
            app.game.GameCanvas.stopEffect();
            Resources.playerSheet.clearCache();
            this.walkingFigure = null;
            System.out.println("Leave Choose level mode !");
            break;
         case 21:
            Resources.releaseJu();
            break;
         default:
            break;
      }
      //进入新状态
      switch(this.currentState) {
         case 0:
            // Returning to state 0 from state 1 only restarts the stage music.
            if(this.prevState == 1) {
               this.applyStageMusic();
               return;
            }
            break;
         case 1:
            app.game.GameCanvas.stopEffect();
            this.hud.overlayY = 0;
            GameScreen.openedFromGame = 1;
            Resources.loadFriend();
            // Entering state 1 raises the volume to at least 60. Higher values are kept.
            if(this.hud.panelSlide < 60) {
               this.hud.panelSlide = 60;
            }
            this.menuIndex = 0;
            this.selection = 0;
            return;
         case 2:
            this.textScrolling = false;
            this.scrollStep = 0;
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

            this.promptShown = false;
            this.bannerHeight = 0;
            this.textScrollY = 0;
            this.dialogLineCount = 0;
            this.textScrolling = false;
            this.scrollStep = 0;
            if(this.hudLabel != "") {
               this.wrappedLines = this.wrapLines(this.hudLabel, 220, 6);
               this.dialogLineCount = this.wrappedLines[0];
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
                  for(int i = 0; i < timeMachineParts.length; ++i) {
                     app.game.GameCanvas.writeSaveBits(timeMachineParts[i]?1:0, 1380, i);
                  }
               }
            } else if(this.bonusCount > this.scores[stageId == 103?3:1]) {
               this.scores[stageId == 103?3:1] = this.bonusCount;
               app.game.GameCanvas.writeSaveBits(this.scores[stageId == 103?3:1], 1700, stageId == 103?3:1);
            }

            for(int i = 0; i < itemsSeen.length; ++i) {
               app.game.GameCanvas.writeSaveBits(itemsSeen[i]?1:0, 356, i);
            }

            int stage = stageId;
            int i = -1;
            this.unlockNotice = -1;
            // Maps the finished stage to the next cell to unlock. Stages 2, 4 and 6 pick a branch
            // by the player's height: y above 270 (290 on stage 6) selects 12, 13 or 14 instead of
            // 3, 5 or 7. An unlisted stage leaves i at -1, so nothing is unlocked and selectedStage
            // becomes 0.
            switch(stage) {
               case 0:
                  i = 11;
                  this.stageOpen[this.lookupIndex(1)] = true;
                  app.game.GameCanvas.writeSaveBits(1, 1953, this.lookupIndex(1));
                  break;
               case 1:
                  i = 2;
                  this.stageOpen[this.lookupIndex(100)] = true;
                  app.game.GameCanvas.writeSaveBits(1, 1953, this.lookupIndex(100));
                  // An unlockNotice of 100 to 103 makes the next entry into state 16 announce the
                  // unlock once.
                  this.unlockNotice = 100;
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
                  this.stageOpen[this.lookupIndex(101)] = true;
                  app.game.GameCanvas.writeSaveBits(1, 1953, this.lookupIndex(101));
                  this.unlockNotice = 101;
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
                  this.stageOpen[this.lookupIndex(6)] = true;
                  app.game.GameCanvas.writeSaveBits(1, 1953, this.lookupIndex(6));
                  this.unlockNotice = 102;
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
                  this.unlockNotice = 103;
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

            if(i != -1) {
               this.stageOpen[this.lookupIndex(i)] = true;
               app.game.GameCanvas.writeSaveBits(1, 1953, this.lookupIndex(i));
               this.selectedStage = i;
            } else {
               this.selectedStage = 0;
            }

            // These values are cast to byte, so only the low 8 bits survive. For example, a score
            // of 300 is stored as 44.
            app.game.GameCanvas.写存档((byte)maxHearts, 81);
            app.game.GameCanvas.写存档((byte)this.livesLeft, 65);
            app.game.GameCanvas.写存档((byte)this.coinCount, 49);
            // Written once, after every save field above has been set.
            app.game.GameCanvas.saveRecord();
            app.game.GameCanvas.startMusic(GameScreen.endbad_mus);
            if(shots.size() > 0) {
               shots.removeAllElements();
            }

            this.clearKeyFlags();
            this.rideActive = false;
            gorilla = null;
            player.velX = 0;
            if(player.velY < 0) {
               player.velY = 0;
            }

            if(player.form == 4) {
               player.posY -= 19;
            }

            player.setForm((byte)0);
            if(player.state == 4 || player.state == 5) {
               player.setState((byte)2);
            }

            player.invincible = false;
            System.out.println("change to win mode!");
            // The five win-screen items start at staggered heights 0, 4, 8, 8, 4. The first three
            // move up and the last two move down.
            this.bounceOffset = new int[5];
            this.bounceSpeed = new int[5];
            this.bounceOffset[0] = 0;
            this.bounceOffset[1] = 4;
            this.bounceOffset[2] = 8;
            this.bounceOffset[3] = 8;
            this.bounceOffset[4] = 4;
            this.bounceSpeed[0] = -2;
            this.bounceSpeed[1] = -2;
            this.bounceSpeed[2] = -2;
            this.bounceSpeed[3] = 2;
            this.bounceSpeed[4] = 2;
            return;
         case 12:
            // Every sprite slot is released on entering state 12.
            this.continueSlideX = 0;
            Resources.playerSheet.clearCache();
            Resources.effectSheet.clearCache();
            Resources.elementSheet.clearCache();
            Resources.enemySheet.clearCache();
            Resources.bulletSheet.clearCache();
            app.game.GameCanvas.stopEffect();
            return;
         case 13:
            this.clearKeyFlags();
            player.velX = 0;
            if(player.velY < 0) {
               player.velY = 0;
            }

            this.letterbox = 0;
            switch(stageId) {
               case 1:
                  // scenePart 1 starts the dialog at line 11.
                  if(this.scenePart == 1) {
                     this.dialogIndex = 11;
                  }
                  break;
               case 3:
               case 5:
                  if(this.scenePart == 1) {
                     this.dialogIndex = 3;
                  }
                  break;
               case 7:
                  if(this.scenePart == 1) {
                     this.dialogIndex = 2;
                  }
                  break;
               default:
                  break;
            }

            this.textScrollY = 0;
            this.bannerHeight = 0;
            this.scenePhase = 0;
            this.textScrolling = false;
            this.scrollStep = 0;
            this.stateTick = 0;
            return;
         case 14:
            this.stageBannerTick = 0;
            this.stageBannerX = 0;
            this.message = Resources.stageNames[stageId];
            this.wrappedLines = this.wrapLines(this.message, 220, 6);
            return;
         case 15:
         case 21:
            // If loading fails, only a message is printed. storyTextBank keeps its earlier value and
            // the state is still entered. Entry 2 is used for state 21, entry 0 for state 15.
            try {
               PackedImageBank textBank = new PackedImageBank("raw", 4, 4);
               textBank.closeStream();
               this.storyTextBank = new TextResource(textBank.openEntry(this.currentState == 21?2:0));
               textBank.clearCache();
            } catch (Exception e) {
               System.out.println("text == null!");
            }
            Resources.loadJu();
            app.game.GameCanvas.startMusic(this.currentState == 21?GameScreen.menu_mus:GameScreen.ending_mus);
            this.phase = 0;
            this.storyLine = "";
            this.storyScrollY = 0;
            this.fade = 0;
            this.phaseTick = 0;
            this.decorFrame = 0;
            this.lastIndex = 0;
            this.index = 0;
            this.wrappedLines = null;
            this.decorFrame = this.currentState == 21?0:5;
            // Entering state 15 unlocks car 4 and saves it immediately.
            if(this.currentState == 15) {
               this.timeMachineParts[4] = true;
               app.game.GameCanvas.writeSaveBits(this.timeMachineParts[4]?1:0, 1380, 4);
               app.game.GameCanvas.saveRecord();
               return;
            }
            break;
         case 16:
            app.game.GameCanvas.startMusic(GameScreen.menu_mus);
            this.walkingFigure = new CharacterSprite((byte)0);
            this.walkingFigure.setForm((byte)4);
            this.walkingFigure.dir = 1;
            Resources.loadChooseMenu();
            if(this.unlockNotice != -1) {
               String str = "";
               // Unlock codes 100 to 103 map to stage names 12 to 15. The code is cleared
               // afterwards, so the notice appears once.
               switch (this.unlockNotice) {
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

               this.hud.showStory("【" + str + "】" + "已解锁！", false);
               this.unlockNotice = -1;
               return;
            }
            break;
         case 19:
            this.miniGameIndex = 0;
            Resources.loadFriend();
            return;
         case 20:
            return;
         case 22:
            if(stageId == 104) {
               this.hud.showStory("按5键使用反射斗篷将炸弹反射回去攻击海盗船长。", true);
               return;
            }

            if(stageId == 101) {
               this.hud.showStory("按5键可跳过障碍物,碰撞到障碍物则游戏失败。", true);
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
      this.pendingState = state;
   }

   private boolean canMoveRight() {
      // Tiles are 24 pixels, and a mask value of 45 blocks movement. The column checked is one
      // pixel past the right edge. For example, hitX 47 with width 10 gives column 57 / 24 = 2.
      // The array indices are not bounds-checked.
      int col = (player.hitX + player.hitWidth - 1 + 1) / 24;
      int row1 = player.hitY / 24;
      int row2 = (player.hitY + player.hitHeight - 1) / 24;
      return this.tileMap.extraMask[row1 * this.tileMap.extraW + col] != 45 && this.tileMap.extraMask[row2 * this.tileMap.extraW + col] != 45;
   }

   private boolean canMoveLeft() {
      // When hitX is 0, integer division truncates -1 / 24 toward zero, so column 0 is checked.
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

   private void updateCoins() {
      if(this.coinSprites != null) {
         int count = this.coinSprites.length;

         for(int i = 0; i < count; ++i) {
            // Only live traps inside the view are advanced.
            if(this.coinSprites[i] != null && this.coinSprites[i].active && this.inView(this.coinSprites[i].posX, this.coinSprites[i].posY, this.coinSprites[i].width, this.coinSprites[i].height)) {
               this.coinSprites[i].update(0, 0);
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
         if(this.ridePhase == 0) {
            if(player.onGround) {
               gorilla = new CharacterSprite2(-cameraX - 63, player.posY + player.height - 54);
               this.ridePhase = 1;
               return;
            }
         } else if(this.ridePhase == 1) {
            gorilla.setState((byte)1);
            gorilla.velX = 10;
            this.moveSprite(gorilla);
            gorilla.update(0, 0);
            // Within 100 pixels the player is turned to direction 0 and keyHeld[1] is set. At 23
            // pixels or less the carrier switches to the slower phase 2.
            if(player.posX - gorilla.posX < 100 && player.onGround) {
               player.dir = 0;
               this.keyHeld[1] = true;
            }

            if(player.posX - gorilla.posX <= 23) {
               this.ridePhase = 2;
               return;
            }
         } else if(this.ridePhase == 2) {
            gorilla.velX = 6;
            this.moveSprite(gorilla);
            gorilla.setState((byte)1);
            gorilla.update(0, 0);
            // When the carrier is within 30 pixels vertically, the player is mounted and inputLocked
            // stops.
            if(player.posY - gorilla.posY <= 30) {
               inputLocked = false;
               this.ridePhase = 3;
               player.setForm((byte)5);
               player.setState((byte)1);
               return;
            }
         } else if(this.ridePhase == 3) {
            if(gorilla.state != 6) {
               gorilla.velX = 6;
               this.moveSprite(gorilla);
               gorilla.update(0, 0);
               if(!gorilla.onGround && gorilla.posY <= 30) {
                  gorilla.posY = 30;
               }

               player.frame = gorilla.frame;
               player.setRect(player.posX, player.posY, player.width, player.height);
               // The rider's offset depends on the carrier pose. In state 1 it is 23 right and 30
               // up. In state 2 it is 2 and 33 on frame 0, otherwise 8 and 40.
               player.posX = gorilla.posX + (gorilla.state == 1?23:(gorilla.state == 2?(gorilla.frame == 0?2:8):0));
               player.posY = gorilla.posY - (gorilla.state == 1?30:(gorilla.state == 2?(gorilla.frame == 0?33:40):0));
            } else if(gorilla.frame <= 1) {
               gorilla.update(0, 0);
            } else {
               gorilla = null;
               player.setState((byte)2);
               player.setForm((byte)0);
               player.velY = -15;
               this.rideActive = false;
               this.ridePhase = 0;
            }

            if(gorilla == null || !gorilla.active) {
               return;
            }

            if(this.coinSprites != null) {
               int count = this.coinSprites.length;

               for(int i = 0; i < count; ++i) {
                  if(this.coinSprites[i] != null && this.coinSprites[i].active && this.coinSprites[i].state != 8 && -cameraX < this.coinSprites[i].posX + this.coinSprites[i].width && this.coinSprites[i].posX < -cameraX + this.screenWidth && gorilla.intersects(this.coinSprites[i])) {
                     this.applyContact(gorilla, this.coinSprites[i]);
                  }
               }
            }

            Enumeration enumeration = pendingSprites.elements();

            while(enumeration.hasMoreElements()) {
               Sprite3 sprite;
               // The body is empty on purpose: applyContact is called only for its effect. The && chain
               // means it is only called for live sprites that are on screen and overlapping the
               // carrier.
               if((sprite = (Sprite3)enumeration.nextElement()).active && -cameraX < sprite.posX + sprite.width && sprite.posX < -cameraX + this.screenWidth && gorilla.intersects(sprite) && this.applyContact(gorilla, sprite)) {
               }
            }

            if(this.enemyActors != null) {
               for(int i = 0; i < this.enemyActors.length; ++i) {
                  // An enemy struck by the carrier switches to state 8 and pops up at speed -5. It
                  // drifts 2 pixels per frame, to the left when the carrier's direction is 1 and
                  // to the right otherwise. The effect is centred on the enemy.
                  if(this.enemyActors[i] != null && this.enemyActors[i].active && this.inView(this.enemyActors[i].posX, this.enemyActors[i].posY, this.enemyActors[i].width, this.enemyActors[i].height) && gorilla.intersects(this.enemyActors[i])) {
                     this.hitEffectShown = true;
                     this.effectX = this.enemyActors[i].posX + this.enemyActors[i].width / 2;
                     this.effectY = this.enemyActors[i].posY + this.enemyActors[i].height / 2;
                     this.enemyActors[i].timer = 0;
                     this.enemyActors[i].state = 8;
                     this.enemyActors[i].velY = -5;
                     this.enemyActors[i].velX = gorilla.dir == 1?-2:2;
                  }
               }
            }
         }
         return;
      }

      this.rideActive = false;
      this.ridePhase = 0;
      player.setForm((byte)0);
      gorilla = null;
      player.setState((byte)2);
   }

   private void updatePlayerCar() {
      if(car != null) {
         car.update(0, 0);
         if(car.triggered) {
            player.posX = car.posX + car.width / 2 - player.width / 2;
            player.posY = car.posY + 18;
            // The car falls 2 pixels per frame with the player centred on it, 18 pixels below its
            // top. It is clamped to maxY on arrival, so it never overshoots.
            if(car.posY >= car.maxY) {
               car.posY = car.maxY;
               car.setState((byte)19);
               car.triggered = false;
               ((Sprite2)car).landed = true;
            } else {
               car.posY += 2;
               if(carBlocks != null) {
                  for(int i = 0; i < carBlocks.length; ++i) {
                     if(carBlocks[i] != null && carBlocks[i].active && car.intersects(carBlocks[i])) {
                        carBlocks[i].setState((byte)6);
                     }
                  }
               }
            }
         } else if(car.state == 19) {
            // For car.timer 11 to 19 the player is driven out at speed 6 in the car's direction.
            // Controls return once car.timer passes 25.
            if(car.timer > 10 && car.timer < 20) {
               player.dir = car.dir;
               player.velX = 6;
               player.collidable = true;
            } else if(car.timer > 25) {
               car.setState((byte)0);
               player.velX = 0;
               player.setState((byte)0);
               inputLocked = false;
            }
         }

      }
   }

   private void updateObjects() {
      int count = mapElements.length;

      for(int i = 0; i < count; ++i) {
         if(mapElements[i] != null) {
            Sprite3 sprite = mapElements[i];
            // Kind 5 is removed for good once maxHearts passes a per-stage limit: above 2 on stage
            // 1, above 3 on stage 3, above 4 on stage 5.
            if(sprite.type == 5) {
               if(stageId == 1) {
                  if(maxHearts > 2) {
                     sprite.active = false;
                  }
               } else if(stageId == 3) {
                  if(maxHearts > 3) {
                     sprite.active = false;
                  }
               } else if(stageId == 5 && maxHearts > 4) {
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
                     if(!((Sprite2)sprite).dropSpawned) {
                        ((Sprite2)sprite).dropSpawned = true;
                        // The drop is centred on the enemy. For example, an enemy at x 100 with
                        // width 40 and a drop 16 wide gives a drop x of 112.
                        pendingSprites.addElement(new Sprite2(sprite.drop, sprite.posX + sprite.width / 2 - Sprite2.getDimensions(sprite.drop)[0] / 2, sprite.posY + sprite.height / 2 - Sprite2.getDimensions(sprite.drop)[1] / 2));
                     }
                  }
               }
            } else {
               // A sprite that shares the current trigger group is activated even when it is off
               // screen.
               if(sprite.type != 24 && this.activeTriggerGroup != 0 && sprite.triggerGroup == this.activeTriggerGroup) {
                  sprite.triggered = true;
               }

               // The update window reaches half a screen past each edge. For example, with
               // screenWidth 240 and cameraX -1000, sprites overlapping x 880 to 1360 are updated.
               if(-cameraX - this.screenWidth / 2 < sprite.posX + sprite.width && sprite.posX < -cameraX + this.screenWidth * 3 / 2) {
                  if(sprite.type == 30) {
                     if(sprite.triggered) {
                        this.actors[((Sprite2)sprite).actorIndex].triggered = true;
                        System.out.println("lock = " + ((Sprite2)sprite).actorIndex);
                     }
                  } else if(sprite.type == 19) {
                     this.doorSeen = true;
                     this.doorX = sprite.posX;
                     this.doorY = sprite.posY;
                     ((Sprite2)sprite).talking = !this.inDoorway;
                  }

                  if(sprite.type != 30 && sprite.type != 24) {
                     sprite.triggered = true;
                     if(sprite.triggerGroup != 0) {
                        // An in-window sprite with a nonzero group makes its group current, which
                        // wakes every member on the next pass.
                        this.activeTriggerGroup = sprite.triggerGroup;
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
               } else if(sprite.type != 30 && sprite.triggerGroup == 0) {
                  sprite.triggered = false;
               }
            }
         }
      }
   }

   private void updateGame() {
      this.lastPlayerX = player.posX;
      if (player.active) {
            if (player.form == 5) {
               if (gorilla.state != 6) {
                  player.setState(gorilla.state);
               }
            } else {
               label252: {
                  if (player.type != 3) {
                     this.moveSprite(player);
                  } else if (player.type == 3) {
                     // mazeTick counts frames in mode 3. The end and scroll checks, and the stuck
                     // message, apply only once it passes 15, so the first 16 frames always move.
                     if (++this.mazeTick > 15) {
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
                     // both add velX, so its sign carries the direction.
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
                     if (stuck != 0 && this.mazeTick > 15) {
                        this.hud
                                .showStory(new StringBuffer().append("游戏结束！共获得金币").append(this.bonusCount).append("枚。").toString(),
                                        true);
                     }

                     // The hitbox centre picks a 24-pixel cell. For example, hitX 50 and hitWidth 20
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
                              System.out.println("index = " + tileIndex);
                           }
                     }
                  }
               }

               player.update(0, 0);
            }
      }

      int stage = GameCanvas.stageId;
      // checkpoints per stage
      if (player.state != 8 && player.state != 16) {
         switch (stage) {
            case 0:
               // Stages 0 and 6 have two exclusive routes, told apart by height: feet at or above
               // the ledge, or body below it.
               if (player.posX >= 1968 && player.posY + player.height <= 253) {
                  this.checkpointX = 1968;
                  this.checkpointY = 253;
               }

               if (player.posX >= 1848 && player.posY > 300) {
                  this.checkpointX = 1848;
                  this.checkpointY = 510;
               }
               break;
            case 1:
               if (player.posX >= 1431) {
                  this.checkpointX = 1431;
                  this.checkpointY = 351;
               }
               break;
            case 2:
               if (player.posX >= 1589) {
                  this.checkpointX = 1589;
                  this.checkpointY = 158;
               }
               break;
            case 3:
               if (player.posX >= 1730) {
                  this.checkpointX = 1730;
                  this.checkpointY = 278;
               }
               break;
            case 4:
               if (player.posX >= 1772) {
                  this.checkpointX = 1772;
                  this.checkpointY = 86;
               }
               break;
            case 5:
               if (player.posX >= 2287) {
                  this.checkpointX = 2287;
                  this.checkpointY = 158;
               }
               break;
            case 6:
               if (player.posX >= 1952 && player.posY + player.height <= 245) {
                  this.checkpointX = 1952;
                  this.checkpointY = 224;
               }

               if (player.posX >= 2212 && player.posY > 480) {
                  this.checkpointX = 2212;
                  this.checkpointY = 558;
               }
               break;
            case 7:
               if (player.posX >= 1740) {
                  this.checkpointX = 1740;
                  this.checkpointY = 271;
               }
         }
      }

      // In form 3, contact spawns a type 47 sprite on frames 0, 5, 10 … of the contact. Resetting
      // the counter on release makes the next contact spawn at once.
      if (player.form == 3) {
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
      // Boss arenas start only when currentState is 0. Each case pins the player at the trigger x and
      // clears keys. It waits for landing, then steps playerScreenX down to screenWidth / 4 - width /
      // 2. For example, width 240 and player width 24 give 48. Only then are the sprites built and
      // state 13 entered.
      if (this.currentState == 0) {
         switch (bossStage) {
            case 1:
               if (player.posX >= 2783) {
                  this.clearKeyFlags();
                  player.posX = 2783;
                  player.velX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (playerScreenX > this.screenWidth / 4 - player.width / 2) {
                     playerScreenX -= 3;
                  } else {
                     this.tileMap.setItemHidden(13, false);
                     this.tileMap.setItemHidden(14, false);
                     this.scenePart = 1;
                     this.sprites = new Sprite3[1];
                     this.sprites[0] = new CharacterSprite((byte)1);
                     this.sprites[0].posX = 2929;
                     this.sprites[0].posY = 204;
                     this.sprites[0].dir = 1;
                     this.sprites[0].setState((byte)0);
                     this.changeState(13);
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
                  // inputLocked stays set while the camera settles and is cleared only once the arena
                  // sprites exist.
                  inputLocked = true;
                  this.clearKeyFlags();
                  this.rideActive = false;
                  gorilla = null;
                  // The form goes back to 0 together with clearing gorilla, because form 5 reads
                  // gorilla.state at the top of the next frame.
                  player.setForm((byte)0);
                  player.posX = 3800;
                  player.velX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (playerScreenX > this.screenWidth / 4 - player.width / 2) {
                     playerScreenX -= 6;
                  } else {
                     this.scenePart = 1;
                     this.sprites = new Sprite3[2];
                     this.sprites[0] = new CharacterSprite((byte)1);
                     this.sprites[0].posX = 3835;
                     this.sprites[0].posY = 288 + this.baseY - 51;
                     this.sprites[0].dir = 0;
                     this.sprites[0].setState((byte)0);
                     this.sprites[1] = new PlayerSprite((byte)0);
                     this.sprites[1].posX = 3859;
                     this.sprites[1].posY = 88;
                     this.sprites[1].setState((byte)21);
                     this.changeState(13);
                     inputLocked = false;
                  }
               }
               break;
            case 5:
               if (player.posX >= 3575) {
                  this.clearKeyFlags();
                  player.posX = 3575;
                  player.velX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (playerScreenX > this.screenWidth / 4 - player.width / 2) {
                     playerScreenX -= 6;
                  } else {
                     this.scenePart = 1;
                     this.sprites = new Sprite3[4];
                     this.sprites[0] = new CharacterSprite((byte)1);
                     this.sprites[0].posX = 3610;
                     this.sprites[0].posY = 336 + this.baseY - 51;
                     this.sprites[0].dir = 0;
                     this.sprites[0].setState((byte)0);
                     this.sprites[1] = new PlayerSprite((byte)0);
                     this.sprites[1].posX = 3635;
                     // y is the floor line minus the sprite height, so the feet rest on 336 +
                     // baseY. For example, with baseY 0 and height 40, y is 296.
                     this.sprites[1].posY = 336 + this.baseY - PlayerSprite.sizeOf((byte)0)[1];
                     this.sprites[1].dir = 0;
                     this.sprites[1].setState((byte)0);
                     this.sprites[2] = new PlayerSprite((byte)3);
                     this.sprites[2].posX = this.mapWidth + 10;
                     this.sprites[2].posY = 336 + this.baseY - PlayerSprite.sizeOf((byte)3)[1];
                     this.sprites[2].dir = 1;
                     this.sprites[2].setState((byte)0);
                     this.sprites[3] = new PlayerSprite((byte)1);
                     this.sprites[3].posX = 3695;
                     this.sprites[3].posY = 336 + this.baseY - PlayerSprite.sizeOf((byte)1)[1];
                     this.sprites[3].dir = 1;
                     this.sprites[3].setState((byte)0);
                     this.changeState(13);
                  }
               }
               break;
            case 7:
               if (player.posX >= 3300) {
                  this.clearKeyFlags();
                  player.posX = 3300;
                  player.velX = 0;
                  if (!player.onGround) {
                     if (player.state != 2) {
                        player.setState((byte)2);
                     }
                  } else if (playerScreenX > this.screenWidth / 4 - player.width / 2) {
                     playerScreenX -= 6;
                  } else {
                     this.scenePart = 1;
                     this.sprites = new Sprite3[4];
                     this.sprites[0] = new CharacterSprite((byte)1);
                     this.sprites[0].posX = 3386;
                     this.sprites[0].posY = 172;
                     this.sprites[0].dir = 0;
                     this.sprites[0].setState((byte)0);
                     this.sprites[1] = new PlayerSprite((byte)0);
                     this.sprites[1].posX = 3346;
                     this.sprites[1].posY = 223 - PlayerSprite.sizeOf((byte)0)[1];
                     this.sprites[1].dir = 0;
                     this.sprites[1].setState((byte)0);
                     this.sprites[2] = new PlayerSprite((byte)1);
                     this.sprites[2].posX = 3328;
                     this.sprites[2].posY = 223 - PlayerSprite.sizeOf((byte)1)[1];
                     this.sprites[2].dir = 0;
                     this.sprites[2].setState((byte)0);
                     this.sprites[3] = new PlayerSprite((byte)2);
                     this.sprites[3].posX = this.mapWidth - 28;
                     this.sprites[3].posY = 223 - PlayerSprite.sizeOf((byte)2)[1];
                     this.sprites[3].dir = 1;
                     this.sprites[3].setState((byte)0);
                     this.changeState(13);
                  }
               }
         }
      }

      this.updateActors();
      int centerX = player.posX + player.width / 2;
      int centerY = player.posY + player.height / 2;
      if (GameFlags.active && this.currentState == 0) {
         // storyTriggered[0] makes this story trigger fire only once per load.
         if (GameCanvas.stageId == 0 && player.posX > 1883 && !this.storyTriggered[0]) {
            this.storyTriggered[0] = true;
            this.hudLabel = Resources.storyScript[5];
            this.changeState(4);
         }
      }

      this.updateRide();
      updatePlayerCar();
      if (carBlocks != null) {
         for (int i = 0; i < carBlocks.length; i++) {
            if (carBlocks[i] != null && carBlocks[i].active) {
               carBlocks[i].update(centerX, centerY);
            }
         }
      }

      if (this.boss != null) {
         this.moveSprite(this.boss);
         this.boss.update(centerX, centerY);
      }

      this.updateCoins();
      if (mapElements != null) {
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

      if (this.enemyActors != null) {
         this.updateEnemyActors(centerX, centerY);
      }

      // updateEnemyShots runs only while shots holds entries.
      if (shots.size() > 0) {
         this.updateEnemyShots(centerX, centerY);
      }

      collideSprite(player);
      this.updatePlayerShots();
      this.updatePlayerShot();

      // playTick advances only when currentState is 0. It also paces the every-4th-frame spawns in
      // updateActors.
      if (this.currentState == 0 && ++playTick % 35 == 0) {
         this.animFrame2 = 0;
      }
   }

   /**
    * Updates the actors. One in state 1 that leaves the view is deactivated for good. While in
    * view it is moved and emits a type 47 sprite from its top centre every 4th playTick frame. Hidden
    * actors skip update but are still moved.
    */
   private void updateActors() {
      if (this.actors != null) {
         for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i] != null && this.actors[i].active) {
               if (this.actors[i].updating) {
                  this.actors[i].update(0, 0);
               }

               if (this.actors[i].state == 1) {
                  if (!this.inView(
                           this.actors[i].posX, this.actors[i].posY, this.actors[i].width, this.actors[i].height
                  )) {
                     this.actors[i].active = false;
                  } else {
                     this.moveSprite(this.actors[i]);
                     if (playTick % 4 == 0) {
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
   private static boolean applyShotHit(Sprite3 attacker, Sprite3 target) {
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
      Resources.releaseMiniGame();
      Resources.effectSheet.clearCache();
      Resources.bulletSheet.clearCache();
      Resources.enemySheet.clearCache();
      Resources.elementSheet.clearCache();
      Resources.playerSheet.clearCache();
      TileMap.releasePublicPics();
      car = null;
      if (carBlocks != null) {
         // Elements are nulled before the array, so any other holder of the same array no longer
         // reaches the sprites.
         for (int i = 0; i < carBlocks.length; i++) {
            carBlocks[i] = null;
         }

         carBlocks = null;
      }

      playerShot = null;
      if (this.tileMap != null) {
         this.tileMap.reset();
         this.tileMap = null;
      }

      if (this.altTileMap != null) {
         this.altTileMap.reset();
         this.altTileMap = null;
      }

      if (this.layerMaps != null) {
         for (int i = 0; i < this.layerMaps.length; i++) {
            if (this.layerMaps[i] != null) {
               this.layerMaps[i].reset();
               this.layerMaps[i] = null;
            }
         }

         this.layerMaps = null;
      }

      if (this.chestImages != null) {
         for (int i = 0; i < this.chestImages.length; i++) {
            this.chestImages[i] = null;
         }

         this.chestImages = null;
      }

      this.storyTriggered = null;
      this.texts = null;
      this.portraits = null;
      this.boss = null;
      gorilla = null;
      if (this.actors != null) {
         for (int i = 0; i < this.actors.length; i++) {
            this.actors[i] = null;
         }

         this.actors = null;
      }

      if (this.enemyActors != null) {
         for (int i = 0; i < this.enemyActors.length; i++) {
            this.enemyActors[i] = null;
         }

         this.enemyActors = null;
      }

      if (mapElements != null) {
         for (int i = 0; i < mapElements.length; i++) {
            mapElements[i] = null;
         }

         mapElements = null;
      }

      if (this.coinSprites != null) {
         for (int i = 0; i < this.coinSprites.length; i++) {
            this.coinSprites[i] = null;
         }

         this.coinSprites = null;
      }

      if (this.shrinkGate != null) {
         this.shrinkGate = null;
      }

      if (this.growGate != null) {
         this.growGate = null;
      }

      // shots and pendingSprites are emptied rather than nulled, because updateGame uses them
      // without a null check.
      shots.removeAllElements();
      if (this.spriteList != null) {
         this.spriteList.removeAllElements();
      }

      pendingSprites.removeAllElements();
   }

    /**
     * Draws one frame. Until loadFinished is set it runs the next stage loading step and the
     * progress screen. After that it applies any pending state, draws the current state and moves
     * the fade overlay one step.
     */
    public final void drawGame(Graphics graphics) {
        if (!loadFinished) {
            // The stage is loaded one step per frame while the progress bar fills.
            // stageLoadProgress grows by 5 each frame, so stageLoadProgress / 5 gives step 0 on the first frame,
            // step 1 on the second, and so on. Steps 0 to 9 all run in the first ten frames; later
            // frames only fill the bar. stageLoadProgress must be 0 when loading starts, because step 0
            // creates walkingFigure, which every loading frame moves and draws.
            switch (GameCanvas.stageLoadProgress / 5) {
                case 0:
                    app.game.GameCanvas.stopEffect();
                    GameCanvas.stageId = this.enteredLevel;
                    // fadeAlpha is the fade overlay's alpha. Setting it to 1 makes the
                    // loaded stage open with no overlay.
                    this.fadeAlpha = 1;
                    // State 10 takes over once loading ends: it starts the stage music and moves
                    // on to play or the story.
                    this.currentState = 10;
                    switch (GameCanvas.stageId) {
                        case 100:
                            // Stages 100 to 103 each record their own index 0 to 3 when entered:
                            // in markChecked (12 to 15), in unlocked and in the save data.
                            this.markChecked(12);
                            this.unlocked[0] = true;
                            app.game.GameCanvas.writeSaveBits(1, 100, 0);
                            break;
                        case 101:
                            this.markChecked(13);
                            app.game.GameCanvas.writeSaveBits(1, 100, 1);
                            this.unlocked[1] = true;
                            break;
                        case 102:
                            this.markChecked(14);
                            app.game.GameCanvas.writeSaveBits(1, 100, 2);
                            this.unlocked[2] = true;
                            break;
                        case 103:
                            this.markChecked(15);
                            app.game.GameCanvas.writeSaveBits(1, 100, 3);
                            this.unlocked[3] = true;
                            break;
                    }
                    this.hud.saveGame();
                    // A Hero drawn as the walking figure on the loading screen. It starts just off
                    // the left edge, 10 pixels beyond its own width.
                    this.walkingFigure = new CharacterSprite((byte) 0);
                    this.walkingFigure.dir = 0;
                    this.walkingFigure.posX = -this.walkingFigure.width - 10;
                    this.walkingFigure.posY = 110;
                    this.walkingFigure.setForm((byte) 1);
                    this.walkingFigure.setState((byte) 1);
                    break;
                case 1:
                    GameScreen.endRequested = false;
                    GameScreen.finished = false;
                    this.introPanMoving = false;
                    this.introPanStep = 0;
                    this.introPanTimer = 0;
                    this.introPanHolding = false;
                    this.mazeTick = 0;
                    this.ridePhase = 0;
                    this.rideActive = false;
                    inputLocked = false;
                    this.cameraOffsetX = 0;
                    this.cameraOffsetY = 0;
                    this.dragStart = 0;
                    this.airAttackUsed = false;
                    this.bonus = 0;
                    this.scenePart = 0;
                    this.winBannerTick = 0;
                    this.stageCleared = false;
                    playTick = 0;
                    this.gameMode = 0;
                    this.fadingOut = false;
                    this.nextState = -1;
                    this.checkpointX = 0;
                    this.checkpointY = 0;
                    this.textScrollY = 0;
                    this.dialogIndex = 0;
                    this.animationPhase = 0;
                    this.stateTick = 0;
                    this.clearKeyFlags();
                    // A negative livesLeft becomes 2. The continue screen also sets 2 before
                    // reloading.
                    if (this.livesLeft < 0) {
                        this.livesLeft = 2;
                    }
                    this.hearts = maxHearts;
                    break;
                case 2:
                    try {
                        this.tileMap = new TileMap(GameCanvas.stageId);
                        this.tileMap.loadMap(GameCanvas.stageId);
                        // Stages 100, 102 and 104 use a fixed 240 by 320 area instead of the map's
                        // own size.
                        if (GameCanvas.stageId == 102 || GameCanvas.stageId == 100 || GameCanvas.stageId == 104) {
                            this.mapWidth = 240;
                            this.mapHeight = 320;
                        } else {
                            this.mapWidth = this.tileMap.mapWidth;
                            this.mapHeight = this.tileMap.mapHeight;
                        }
                    } catch (Exception e) {
                        // A failed map load is only printed; the later loading steps still run.
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    switch (GameCanvas.stageId) {
                        case 100:
                            this.timeLeft = 857;
                            this.targetTick = 0;
                            this.targetHit = false;
                            this.hitWindowOpen = false;
                            this.scoreTextShown = false;
                            this.targetFrame = 0;
                            this.targetType = 0;
                            this.targetRow = 0;
                            this.targetX = 0;
                            this.scoreTextRise = 0;
                            this.targetRise = 0;
                            this.livesLost = 0;
                            this.bonusCount = 0;
                            this.hitMarkFrame = 0;
                            break;
                        case 101:
                            this.bonusCount = 0;
                            this.fishingCoins = 0;
                            break;
                        case 102:
                            this.timeLeft = 857;
                            this.fishTick = new byte[5];
                            this.fishFrame = new byte[5];
                            this.fishKind = new byte[5];
                            this.fishVelX = new byte[5];
                            this.fishX = new int[5];
                            this.fishY = new int[5];
                            this.fishHooked = new boolean[5];
                            // Stage 102 keeps five fish in parallel arrays indexed by slot.
                            // Each slot is initialised before first use.
                            for (byte b = 0; b < 5; b++) {
                                this.respawnFish(b);
                            }
                            this.fishingCoins = 0;
                            this.hookedFish = -1;
                            this.livesLost = 0;
                            this.catchTick = 0;
                            this.coinFrame = 0;
                            this.hookState = 0;
                            this.aimAngle = 0;
                            this.hookLength = 50;
                            break;
                        case 103:
                            this.bonusCount = 0;
                            break;
                    }
                    Resources.loadMiniGame(GameCanvas.stageId);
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
                            this.altTileMap = new TileMap(20);
                            try {
                                this.altTileMap.loadMap(20);
                            } catch (Exception expected) { }

                            this.spriteList = new Vector();
                            PackedImageBank bank = null;
                            try {
                                // Errors here are ignored, so a failing door bank does not stop
                                // the stage from loading.
                                bank = new PackedImageBank("door", 2, 0);
                                bank.closeStream();
                                this.readCoinList(bank.openEntry(0));
                                this.readMapElementList(bank.openEntry(1));
                            } catch (Exception expected) { }

                            this.altMapStartX = 180;
                            this.altMapStartY = 279;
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
                    this.viewLeft = this.screenWidth / 4 - player.width / 2;
                    playerScreenX = this.viewLeft;
                    this.cameraTargetY = this.screenHeight - 80 - player.height;
                    switch (GameCanvas.stageId) {
                        case 0:
                            this.storyTriggered = new boolean[7];
                            this.hudLabel = "";
                            this.originX = 24;
                            // originY puts the player's feet on the ground line respawnGroundY +
                            // baseY. A respawn without a checkpoint rebuilds posY from respawnGroundY
                            // the same way, so change the two together.
                            this.originY = 240 + this.baseY - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 240;
                            break;
                        case 1:
                            this.storyTriggered = new boolean[5];
                            this.originX = 24;
                            this.originY = 264 + this.baseY - player.height;
                            this.respawnX = 24;
                            this.respawnGroundY = 264;
                            this.saveData = new byte[35];
                            this.scoreTable = new int[35];
                            this.timeTable = new int[35];
                            // Stage 1 fills 35 random entries. The ranges 240 and 320 match the
                            // screen width and height.
                            for (int i = 0; i < 35; i++) {
                                this.saveData[i] = (byte) app.game.GameCanvas.randomInt(0, 2);
                                this.scoreTable[i] = app.game.GameCanvas.randomInt(0, 240);
                                this.timeTable[i] = app.game.GameCanvas.randomInt(0, 320);
                            }
                            break;
                        case 2:
                            this.storyTriggered = new boolean[1];
                            this.originX = 24;
                            this.originY = 480 + this.baseY - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 480;
                            break;
                        case 3:
                            this.storyTriggered = new boolean[1];
                            this.originX = 24;
                            this.originY = 264 + this.baseY - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 264;
                            break;
                        case 4:
                            this.originX = 24;
                            this.originY = 504 + this.baseY - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 504;
                            break;
                        case 5:
                            this.storyTriggered = new boolean[1];
                            this.originX = 24;
                            this.originY = 264 + this.baseY - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 264;
                            break;
                        case 6:
                            this.storyTriggered = new boolean[3];
                            this.originX = 24;
                            this.originY = 288 + this.baseY - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 288;
                            break;
                        case 7:
                            this.originX = 24;
                            // baseY cancels out here: 240 + baseY - (baseY - 7) is always 247.
                            // respawnGroundY is stored as 240 - (baseY - 7), so respawnGroundY + baseY
                            // also gives 247.
                            this.originY = 240 + this.baseY - (this.baseY - 7) - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 240 - (this.baseY - 7);
                            break;
                        case 11:
                            this.originX = 24;
                            this.originY = 504 + this.baseY - (this.baseY - 6) - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 504 - (this.baseY - 6);
                            break;
                        case 12:
                            this.originX = 24;
                            this.originY = 480 + this.baseY - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 480;
                            break;
                        case 13:
                            this.originX = 24;
                            this.originY = 288 + this.baseY - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 288;
                            break;
                        case 14:
                            this.originX = 24;
                            this.originY = 504 + this.baseY - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 504;
                            break;
                        case 101:
                            this.originX = 24;
                            this.originY = 312 + this.baseY - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 312;
                            break;
                        case 103:
                            this.originX = 23;
                            this.originY = 17;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 48;
                            break;
                        case 104:
                            this.originX = 45;
                            // As on stage 7, baseY cancels out: the feet land at 264 and
                            // respawnGroundY + baseY is also 264.
                            this.originY = 250 + this.baseY - (this.baseY - 6) + 8 - player.height;
                            this.respawnX = this.originX;
                            this.respawnGroundY = 250 - (this.baseY - 6) + 8;
                            this.boss = new Enemy((byte) 0, 120 - Enemy.sizeFor((byte) 0)[0] / 2, 110 - Enemy.sizeFor((byte) 0)[1]);
                            break;
                    }
                    player.posX = this.originX;
                    player.posY = this.originY;
                    // This offset keeps the player at viewLeft. It is clamped to 0 so the
                    // view never shows anything left of the stage start; e.g. viewLeft 50 and posX
                    // 24 give 26, clamped to 0.
                    cameraX = playerScreenX - player.posX;
                    if (cameraX > 0) {
                        cameraX = 0;
                    }
                    cameraY = this.cameraTargetY - player.posY;
                    // Previous and current positions match, so the first update sees no movement.
                    player.prevX = player.posX;
                    player.prevY = player.posY;
                    if (GameCanvas.stageId == 7) {
                        this.bottomY = cameraY;
                    } else {
                        this.bottomY = this.cameraTargetY - (351 - player.height);
                    }
                    break;
                case 5:
                    System.out.println("加载关卡【" + (GameCanvas.stageId + 1) + "】数据...");
                    boolean readsDataBank = true;

                    int enemyEntry = -1;
                    int elementEntry = -1;
                    int coinEntry = -1;
                    // Each stage uses three consecutive entries of the 40-entry "da" bank: coins at
                    // n, map elements at n + 1, enemies at n + 2. An index of -1 skips that part.
                    // Stages 100, 102 and 104 skip the bank, and 103 reads only its coins.
                    switch (GameCanvas.stageId) {
                        case 0:
                            enemyEntry = 5;
                            elementEntry = 4;
                            coinEntry = 3;
                            break;
                        case 1:
                            enemyEntry = 8;
                            elementEntry = 7;
                            coinEntry = 6;
                            break;
                        case 2:
                            enemyEntry = 14;
                            elementEntry = 13;
                            coinEntry = 12;
                            break;
                        case 3:
                            enemyEntry = 17;
                            elementEntry = 16;
                            coinEntry = 15;
                            break;
                        case 4:
                            enemyEntry = 23;
                            elementEntry = 22;
                            coinEntry = 21;
                            break;
                        case 5:
                            enemyEntry = 26;
                            elementEntry = 25;
                            coinEntry = 24;
                            break;
                        case 6:
                            enemyEntry = 32;
                            elementEntry = 31;
                            coinEntry = 30;
                            break;
                        case 7:
                            enemyEntry = 35;
                            elementEntry = 34;
                            coinEntry = 33;
                            break;
                        case 8:
                            enemyEntry = -6;
                            elementEntry = -5;
                            coinEntry = -4;
                            break;
                        case 9:
                            enemyEntry = -3;
                            elementEntry = -2;
                            coinEntry = -1;
                            break;
                        case 11:
                            enemyEntry = 2;
                            elementEntry = 1;
                            coinEntry = 0;
                            break;
                        case 12:
                            enemyEntry = 11;
                            elementEntry = 10;
                            coinEntry = 9;
                            break;
                        case 13:
                            enemyEntry = 20;
                            elementEntry = 19;
                            coinEntry = 18;
                            break;
                        case 14:
                            enemyEntry = 29;
                            elementEntry = 28;
                            coinEntry = 27;
                            break;
                        case 100:
                        case 102:
                        case 104:
                            readsDataBank = false;
                            break;
                        case 101:
                            enemyEntry = 39;
                            elementEntry = 38;
                            coinEntry = 37;
                            break;
                        case 103:
                            coinEntry = 36;
                            break;
                    }
                    if (readsDataBank) {
                        try {
                            PackedImageBank areaBank = new PackedImageBank("da", 40, 0);
                            areaBank.closeStream();
                            if (enemyEntry != -1) {
                                this.readEnemies(areaBank.openEntry(enemyEntry));
                                System.out.println("敌人数量：" + this.enemyActors.length);
                            }
                            if (coinEntry != -1) {
                                this.readCoins(areaBank.openEntry(coinEntry));
                                System.out.println("金币数量：" + this.coinSprites.length);
                            }
                            if (elementEntry != -1) {
                                GameCanvas.readMapElements(areaBank.openEntry(elementEntry));
                                System.out.println("地图元素数量：" + GameCanvas.mapElements.length);
                            }
                            // The bank cache is cleared after all parts are read. Any failure
                            // prints its trace and loading goes on with the next step.
                            areaBank.clearCache();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    this.loadCarsForStage(GameCanvas.stageId);
                    this.setupScroll();
                    switch (GameCanvas.stageId) {
                        case 2:
                            this.shrinkGate = new Sprite2((byte) 17, 1626, 205);
                            break;
                        case 4:
                            this.shrinkGate = new Sprite2((byte) 17, 2690, 463);
                            break;
                        case 7:
                            this.shrinkGate = new Sprite2((byte) 17, 2617, 365);
                            this.growGate = new Sprite2((byte) 23, 3200, 246);
                            break;
                    }
                    this.initParticles();
                    switch (GameCanvas.stageId) {
                        case 1:
                            this.sprites = new Sprite3[1];
                            this.sprites[0] = new Actor((byte) 6, 300, 264 + this.baseY - Actor.getFrameSize((byte) 6)[1], 0, 0);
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
                            int spriteCount = 1;
                            if (GameCanvas.stageId == 4 || GameCanvas.stageId == 5) {
                                spriteCount++;
                            } else if (GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                spriteCount += 2;
                            }
                            this.sprites = new Sprite3[spriteCount];
                            this.sprites[0] = new CharacterSprite((byte) 1);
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
                                    groundY = 240 - (this.baseY - 7);
                                    break;
                            }
                            this.sprites[0].posX = startX;
                            // 51 is subtracted so this sprite stands on the ground line groundY +
                            // baseY.
                            this.sprites[0].posY = groundY + this.baseY - 51;
                            this.sprites[0].dir = 0;
                            // Only stages 3, 4 and 5 turn this sprite to direction 1.
                            if (GameCanvas.stageId != 2 && (GameCanvas.stageId == 3 || GameCanvas.stageId == 4 || GameCanvas.stageId == 5)) {
                                this.sprites[0].dir = 1;
                            }
                            if (GameCanvas.stageId == 4 || GameCanvas.stageId == 5 || GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                this.sprites[1] = new PlayerSprite((byte) 0);
                                this.sprites[1].posX = 110;
                                if (GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                    // Stages 6 and 7 place it at 130.
                                    this.sprites[1].posX += 20;
                                }
                                if (GameCanvas.stageId == 4) {
                                    this.sprites[1].posY = 504 + this.baseY;
                                } else if (GameCanvas.stageId == 5) {
                                    this.sprites[1].posY = 264 + this.baseY;
                                } else if (GameCanvas.stageId == 6) {
                                    this.sprites[1].posY = 288 + this.baseY;
                                } else if (GameCanvas.stageId == 7) {
                                    this.sprites[1].posY = 240 + this.baseY - (this.baseY - 7);
                                }
                                // Raised by its own height so its feet rest on the ground line.
                                this.sprites[1].posY -= PlayerSprite.sizeOf((byte) 0)[1];
                                this.sprites[1].dir = 1;
                            }
                            if (GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                this.sprites[2] = new PlayerSprite((byte) 1);
                                this.sprites[2].posX = 100;
                                if (GameCanvas.stageId == 6) {
                                    this.sprites[2].posY = 288 + this.baseY;
                                } else {
                                    this.sprites[2].posY = 240 + this.baseY - (this.baseY - 7);
                                }
                                this.sprites[2].posY -= PlayerSprite.sizeOf((byte) 1)[1];
                                this.sprites[2].dir = 1;
                            }
                            break;
                    }
                    break;
                case 6:
                    this.dialogIndex = 0;
                    this.bannerHeight = 0;
                    this.animationPhase = 0;
                    this.dialogLineCount = 0;
                    this.texts = null;
                    this.portraits = null;
                    // Only stages 0 to 4 have flag data; every other stage leaves portraits null.
                    switch (GameCanvas.stageId) {
                        case 0:
                            this.texts = Resources.storyScript;
                            this.portraits = Resources.flagsOff;
                            break;
                        case 1:
                            this.texts = Resources.dialogueOne;
                            this.portraits = Resources.dialogueOneFlags;
                            break;
                        case 2:
                            this.texts = Resources.forestDialogue;
                            this.portraits = Resources.dialogueTwoFlags;
                            break;
                        case 3:
                            this.texts = Resources.campDialogue;
                            this.portraits = Resources.dialogueThreeFlags;
                            break;
                        case 4:
                            this.texts = Resources.underwaterDialogue;
                            this.portraits = Resources.flagsOn;
                            break;
                        case 5:
                            this.texts = Resources.captainDialogue;
                            break;
                        case 6:
                            this.texts = Resources.volcanoDialogue;
                            break;
                        case 7:
                            this.texts = Resources.castleDialogue;
                            break;
                        case 100:
                            this.texts = Resources.grassDialogue;
                            break;
                        case 101:
                            this.texts = Resources.guardDialogue;
                            break;
                        case 102:
                            this.texts = Resources.hungerDialogue;
                            break;
                        case 103:
                            this.texts = Resources.mazeDialogue;
                            break;
                        case 104:
                            this.texts = Resources.finalDialogue;
                            break;
                    }
                    break;
                case 7:
                    Resources.loadBackground(GameCanvas.stageId);
                    break;
                case 8: {
                    if (hasLayerMaps()) {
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
                        this.layerMaps = new TileMap[layerCount];
                        this.layerX = new int[layerCount];
                        this.layerY = new int[layerCount];
                        this.layerWidth = new int[layerCount];
                        this.layerHeight = new int[layerCount];
                        // Layer maps use consecutive ids from firstLayerId; stage 2 loads 51 and
                        // 52, and stage 7 loads 59 and 60. A layer that fails is skipped without
                        // stopping the others.
                        for (int i = 0; i < layerCount; i++) {
                            try {
                                this.layerMaps[i] = new TileMap(firstLayerId + i);
                                this.layerMaps[i].loadMap(firstLayerId + i);
                                // Every pass writes all of the stage's offsets. The arrays are
                                // sized by layerCount, so a stage's offset count must match its
                                // layerCount.
                                switch (GameCanvas.stageId) {
                                    case 0:
                                        this.layerX[0] = 1704;
                                        this.layerY[0] = 168;
                                        break;
                                    case 2:
                                        this.layerX[0] = 1560;
                                        this.layerY[0] = 192;
                                        this.layerX[1] = 3024;
                                        this.layerY[1] = 144;
                                        break;
                                    case 3:
                                        this.layerX[0] = 1128;
                                        this.layerY[0] = 288;
                                        break;
                                    case 4:
                                        this.layerX[0] = 2640;
                                        this.layerY[0] = 455;
                                        break;
                                    case 5:
                                        this.layerX[0] = 2256;
                                        this.layerY[0] = 192;
                                        break;
                                    case 6:
                                        this.layerX[0] = 2064;
                                        this.layerY[0] = 312;
                                        this.layerX[1] = 2952;
                                        this.layerY[1] = 192;
                                        break;
                                    case 7:
                                        this.layerX[0] = 1464;
                                        this.layerY[0] = 288;
                                        this.layerX[1] = 2328;
                                        this.layerY[1] = 264;
                                        break;
                                }
                                this.layerWidth[i] = this.layerMaps[i].mapWidth;
                                this.layerHeight[i] = this.layerMaps[i].mapHeight;
                                // Shift the layer's points to its place in the stage.
                                for (int j = 0; j < this.layerMaps[i].itemX.length; j++) {
                                    this.layerMaps[i].itemX[j] += this.layerX[i];
                                    this.layerMaps[i].itemY[j] += this.layerY[i];
                                }
                            } catch (Exception expected) { }
                        }
                    }
                    switch (GameCanvas.stageId) {
                        case 0:
                            this.actors = new PlayerSprite[2];
                            this.actors[0] = new PlayerSprite((byte) 4, 1523, 101);
                            this.actors[1] = new PlayerSprite((byte) 4, 2263, 77);
                            break;
                        case 5:
                            this.actors = new PlayerSprite[5];
                            this.actors[0] = new PlayerSprite((byte) 4, 1453, 291);
                            this.actors[1] = new PlayerSprite((byte) 4, 1676, 291);
                            this.actors[2] = new PlayerSprite((byte) 4, 2003, 195);
                            this.actors[3] = new PlayerSprite((byte) 4, 2856, 291);
                            this.actors[4] = new PlayerSprite((byte) 4, 3336, 172);
                            break;
                    }
                    break;
                }
                case 9:
                    Resources.loadBoss(GameCanvas.stageId);
                    break;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            GameCanvas.stageLoadProgress += 5;
            this.walkingFigure.posX += 10;
            // From 0 the bar fills in 31 frames: 150 + 5 = 155 is clamped to 152, and the next
            // frame draws the normal states. By then the walking figure has moved 31 * 10 = 310
            // pixels.
            if (GameCanvas.stageLoadProgress >= 152) {
                GameCanvas.stageLoadProgress = 152;
                this.loadFinished = true;
            }
            int progress = GameCanvas.stageLoadProgress;
            this.hud.drawScrollingBackground(graphics);
            graphics.drawImage(this.hud.uiBundle.getImage(38), 120, 160, Graphics.TOP | Graphics.HCENTER);
            // The bar is progress pixels wide from x 44. At the full 152 it spans 44 to 196,
            // centred on the 240-pixel screen.
            ImageUtil.drawRegion(graphics, this.hud.uiBundle.getImage(39), 44, 163, 0, 0, progress, 5, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.hud.uiBundle.getImage(40), 120, 210, Graphics.TOP | Graphics.HCENTER);
            if (!this.loadFinished) {
                this.walkingFigure.draw(graphics, 0, 0);
                this.walkingFigure.update(0, 0);
            }
            return;
        }
        applyPendingState();
        // Selects what is drawn once loading is done. The fade overlay below is drawn over every
        // state.
        switch (currentState) {
            case 0:
                if (altMapActive) {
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
                boolean bannerOpen = false;
                // The banner slides down 10 pixels per frame and stops at 72 after 8 frames. Text
                // and icon appear only after it stops.
                this.drawDialogBox(graphics, 0, this.bannerHeight, (byte) 1);
                this.bannerHeight += 10;
                if (this.bannerHeight > 72) {
                    this.bannerHeight = 72;
                    bannerOpen = true;
                }
                if (bannerOpen) {
                    // The text is clipped to a 36-pixel strip, two lines of 18.
                    graphics.setClip(0, 2, 240, 36);
                    this.drawWrappedText(graphics, this.hudLabel, 5, this.textScrollY + 2 - this.scrollStep, Graphics.TOP | Graphics.LEFT, 0);
                    graphics.setClip(0, 0, 240, 320);
                    this.drawBlinkIcon(graphics, 190, this.bannerHeight - 26, this.dialogLineCount <= 2);
                    // A scroll moves the text up 4 pixels per frame. Once it passes the 18-pixel
                    // line height, one line is moved into textScrollY and the step count resets.
                    if (this.textScrolling) {
                        this.scrollStep += 4;
                        if (this.scrollStep >= 18) {
                            this.textScrollY -= 18;
                            this.scrollStep = 0;
                            this.textScrolling = false;
                        }
                    }
                }
                break;
            }
            case 10:
                if (loadFinished) {
                    app.game.GameCanvas.startMusic(GameScreen.map_mus);
                    // Stages above 7, other than 100 to 104, go straight to play (state 0). All
                    // others show the story first (state 13).
                    if (GameCanvas.stageId > 7 && GameCanvas.stageId != 100 && GameCanvas.stageId != 102
                            && GameCanvas.stageId != 101 && GameCanvas.stageId != 103 && GameCanvas.stageId != 104) {
                        changeState(0);
                    } else {
                        changeState(13);
                    }
                    hud.uiBundle.clearCache();
                    int progress = GameCanvas.stageLoadProgress;
                    hud.drawScrollingBackground(graphics);
                    graphics.drawImage(this.hud.uiBundle.getImage(38), 120, 160, Graphics.TOP | Graphics.HCENTER);
                    ImageUtil.drawRegion(graphics, this.hud.uiBundle.getImage(39), 44, 163, 0, 0, progress, 5, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(this.hud.uiBundle.getImage(40), 120, 210, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 11:
                drawScreen(graphics);
                drawStageClear(graphics);
                break;
            case 12: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.hud.drawScrollingBackground(graphics);
                Image image = this.hud.uiBundle.getImage(25);
                int width = image.getWidth();
                int height = image.getHeight();
                int top = 160 - height;
                // The image starts with its left edge on the right
                // screen edge and moves 10 pixels per frame until its centre reaches x 120.
                graphics.drawImage(image, 240 + width / 2 - this.continueSlideX, top, Graphics.TOP | Graphics.HCENTER);
                this.continueSlideX += 10;
                if (this.continueSlideX >= 120 + width / 2) {
                    this.continueSlideX = 120 + width / 2;
                    GameScreen.drawOutlinedText(graphics, "继续游戏？", 120, top + height + 18, Graphics.TOP | Graphics.HCENTER, 15988227, 16160);
                    this.hud.drawNextButton(false);
                    this.hud.drawNextButton(true);
                    // Keys are read only after the image stops. -7 releases the stage and returns
                    // to the cover screen. -6, -5 or 53 (the 5 key) reload the same stage from
                    // step 0.
                    switch (app.game.GameCanvas.key) {
                        case -7:
                            this.releaseResources();
                            GameScreen.requestState(2);
                            Resources.loadCover();
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            this.releaseResources();
                            GameCanvas.stageLoadProgress = 0;
                            this.loadFinished = false;
                            this.livesLeft = 2;
                            this.changeState(10);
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
                // The message only advances once the fade has cleared.
                if (fadeAlpha == 1) {
                    // 18 pixels per wrapped line plus 6; e.g. two lines give a 42-pixel bar, with
                    // one white line above and one below.
                    int barHeight = this.wrappedLines[0] * 18 + 6;
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 160 - barHeight / 2 - 1, 240, 1);
                    graphics.fillRect(0, 160 + barHeight / 2 + 1, 240, 1);
                    graphics.setColor(95406);
                    graphics.fillRect(0, 160 - barHeight / 2, 240, barHeight + 1);
                    // With stageBannerX starting at 0, the text enters at x 360 and moves 20 pixels
                    // per frame. For the first 20 frames it is held centred at x 120 (stageBannerX
                    // clamped to 240). After that it slides off to the left, and at frame 30 play
                    // resumes.
                    this.drawWrappedText(graphics, this.message, 360 - this.stageBannerX, 160 - barHeight / 2 + 3, Graphics.TOP | Graphics.HCENTER, 16777215);
                    this.stageBannerX += 20;
                    if (this.stageBannerTick < 20) {
                        if (this.stageBannerX >= 240) {
                            this.stageBannerX = 240;
                        }
                    } else if (this.stageBannerTick >= 30) {
                        this.changeState(0);
                    }
                    this.stageBannerTick++;
                }
                break;
            }
            case 15:
                drawEndingStory(graphics);
                break;
            case 16:
                paintMap(graphics);
                break;
            case 19:
                drawMiniGameSelect(graphics);
                break;
            case 20:
                paintMiniGame(graphics, GameCanvas.stageId);
                break;
            case 21:
                drawIntroStory(graphics);
                break;
            case 22:
                drawScreen(graphics);
                break;
            default:
                break;
        }
        // Fade overlay: rises while a transition is pending, then falls back.
        if (fadingOut) {
            // From 1 the overlay reaches 255 in 11 frames (1 + 25 * 10 = 251, then clamped).
            // Fading back down takes as long.
            fadeAlpha += 25;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                fadingOut = false;
                if (respawnPending) {
                    clearKeyFlags();
                    player.reset();
                    respawnPending = false;
                    // A checkpointX of 0 means no checkpoint, and the player goes back to
                    // respawnX. Otherwise the player is centred on the checkpoint; e.g.
                    // checkpointX 500 with width 20 gives posX 490.
                    player.posX = checkpointX == 0 ? respawnX : checkpointX - player.width / 2;
                    // Without a checkpoint the feet return to the ground line respawnGroundY + baseY,
                    // the same sum step 4 used for originY.
                    player.posY = checkpointY == 0 ? respawnGroundY + baseY - player.height : checkpointY - player.height;
                    player.dir = 0;
                    player.setState((byte) 0);
                    cameraX = 0;
                    cameraY = cameraTargetY - player.posY;
                    playerScreenX = viewLeft;
                    resetSpritesFrom(player.posX);
                    applyStageMusic();
                }
                // The target state is applied only once the overlay is fully opaque, so the switch
                // is hidden behind it.
                changeState(nextState);
                // Zeroing stageLoadProgress and clearing loadFinished makes the next frame restart the
                // stepped loader at step 0.
                if (nextState == 10) {
                    GameCanvas.stageLoadProgress = 0;
                    loadFinished = false;
                    releaseResources();
                } else if (nextState == 19) {
                    releaseResources();
                }
            }
        } else {
            fadeAlpha -= 25;
            if (fadeAlpha < 1) {
                fadeAlpha = 1;
            }
        }
        // Level 1 means the fade has fully cleared, so no overlay is drawn.
        if (fadeAlpha == 1) {
            return;
        }
        drawFadeOverlay(graphics, fadeAlpha);
    }

    /**
     * Rebuilds the tinted copy only when alpha changes, so repeated calls with the same alpha reuse
     * fadeTile.
     */
    public final void drawFadeOverlay(Graphics g, int alpha)
    {
        if (fadeTileAlpha != alpha)
        {
            fadeTileAlpha = alpha;
            fadeTile = ImageUtil.withAlpha(alpha, blackTile);
        }
        // 8 columns by 11 rows of 30 px tiles cover 240 by 330 px, enough to fill a 240 by 320
        // screen.
        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 11; y++)
            {
                g.drawImage(fadeTile, x * 30, y * 30, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Maps a stage id to its slot on the selection map and sets its caption.
    private int lookupIndex(int stage)
    {
        // Results 0..16 index both mapNodePos and stageOpen; any stage not listed falls back to
        // slot 0 with an empty caption.
        if (stage < 8)
        {
            mapCaption = "主线" + (stage + 1) + "关";
            return stage;
        }
        switch (stage)
        {
            case 11:
                this.mapCaption = "支线1关";
                return 8;
            case 12:
                this.mapCaption = "支线2关";
                return 9;
            case 13:
                this.mapCaption = "支线3关";
                return 10;
            case 14:
                this.mapCaption = "支线4关";
                return 11;
            case 100:
                this.mapCaption = "实物标靶";
                return 12;
            case 101:
                this.mapCaption = "旱冰";
                return 13;
            case 102:
                this.mapCaption = "钓鱼";
                return 14;
            case 103:
                this.mapCaption = "走迷宫";
                return 15;
            case 104:
                this.mapCaption = "BOSS关";
                return 16;
        }
        mapCaption = "";
        return 0;
    }

    private void paintMap(Graphics g)
    {
        g.setColor(0xA8FF);
        g.fillRect(0, 0, 240, 320);
        // stages on the right half of the map scroll it to the left
        if (this.selectedStage == 5 || this.selectedStage == 6 || this.selectedStage == 7
                || this.selectedStage == 102 || this.selectedStage == 14 || this.selectedStage == 103
                || this.selectedStage == 104)
        {
            // The map slides 5 px per frame and stops at -81, so a full slide takes 17 frames (16
            // steps reach -80, the 17th clamps).
            mapSlideX -= 5;
            if (mapSlideX < -81)
                mapSlideX = -81;
        }
        else
        {
            mapSlideX += 5;
            if (mapSlideX > 0)
                mapSlideX = 0;
        }
        g.drawImage(Resources.chooseImage0, mapSlideX, 0, Graphics.TOP | Graphics.LEFT);
        // stateTick runs 0..5, so the marker sits at y 27 for three frames, then at 28 for three.
        g.drawImage(Resources.chooseImage1, 16 + mapSlideX, 27 + stateTick / 3, Graphics.TOP | Graphics.LEFT);
        stateTick = (stateTick + 1) % 6;
        g.drawImage(Resources.chooseImage2, 51 + mapSlideX, 58, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < mapNodePos.length; i++)
        {
            // Source x picks the cell frame: 0, 14 or 28 for main, side or extra slots when
            // stageOpen is set, and 42 otherwise; each frame is 14 by 15.
            ImageUtil.drawRegion(g, Resources.chooseImage3, mapNodePos[i][0] + mapSlideX,
                    mapNodePos[i][1], stageOpen[i] ? i < 8 ? 0 : i < 12 ? 14 : 28 : 42, 0, 14, 15,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
        // lookupIndex also sets mapCaption here, so the caption drawn below always matches the stage
        // the marker points at.
        walkingFigure.posX = mapNodePos[lookupIndex(selectedStage)][0] - 7 + mapSlideX;
        walkingFigure.posY = mapNodePos[lookupIndex(selectedStage)][1] - 20;
        walkingFigure.setState((byte) 1);
        walkingFigure.draw(g, 0, 0);
        walkingFigure.update(0, 0);
        g.drawImage(Resources.chooseImage4, 3, 293, Graphics.BOTTOM | Graphics.LEFT);
        if (mapCaption != "")
            GameScreen.drawOutlinedText(g, mapCaption, 240, 20, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0);
        drawHud(g);
        g.drawImage(hud.uiBundle.getImage(19), 0, 320, Graphics.BOTTOM | Graphics.LEFT);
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
                walkingFigure = null;
                return;
            case -3:
            // Each direction lists explicit neighbours; a stage with no entry stays where it is.
            case KEY_NUM4:
                switch (selectedStage)
                {
                    case 2:
                        selectedStage = 100;
                        return;
                    case 3:
                        selectedStage = 101;
                        return;
                    case 4:
                        selectedStage = 3;
                        return;
                    case 5:
                        selectedStage = 4;
                        return;
                    case 0:
                        selectedStage = 11;
                        return;
                    case 11:
                        selectedStage = 1;
                        return;
                    case 102:
                        selectedStage = 5;
                        return;
                    case 12:
                        selectedStage = 2;
                        return;
                    case 7:
                        selectedStage = 6;
                        return;
                }
                return;
            case -4:
            case KEY_NUM6:
                switch (selectedStage)
                {
                    case 3:
                        selectedStage = 4;
                        return;
                    case 1:
                        selectedStage = 11;
                        return;
                    case 4:
                        selectedStage = 5;
                        return;
                    case 5:
                        selectedStage = 102;
                        return;
                    case 2:
                        selectedStage = 12;
                        return;
                    case 100:
                        selectedStage = 2;
                        return;
                    case 6:
                        selectedStage = 7;
                        return;
                    case 11:
                        selectedStage = 0;
                        return;
                    case 101:
                        selectedStage = 3;
                        return;
                }
                return;
            case KEY_NUM2:
            case -1:
                switch (selectedStage)
                {
                    case 4:
                        selectedStage = 13;
                        return;
                    case 2:
                        selectedStage = 1;
                        return;
                    case 14:
                        selectedStage = 6;
                        return;
                    case 6:
                        selectedStage = 5;
                        return;
                    case 103:
                        selectedStage = 104;
                        return;
                    case 7:
                        selectedStage = 103;
                        return;
                    case 3:
                        selectedStage = 2;
                        return;
                }
                return;
            case KEY_NUM8:
            case -2:
                switch (selectedStage)
                {
                    case 2:
                        selectedStage = 3;
                        return;
                    case 13:
                        selectedStage = 4;
                        return;
                    case 1:
                        selectedStage = 2;
                        return;
                    case 6:
                        selectedStage = 14;
                        return;
                    case 5:
                        selectedStage = 6;
                        return;
                    case 103:
                        selectedStage = 7;
                        return;
                    case 102:
                        selectedStage = 5;
                        return;
                    case 104:
                        selectedStage = 103;
                        return;
                }
                return;
            case KEY_NUM5:
            case -6:
            case -5:
            {
                // Ends true only when the stage may be entered: its stageOpen slot is set, and
                // for stage 104 all four timeMachineParts flags are set too.
                boolean canEnter = false;
                if (selectedStage == 104)
                {
                    if (stageOpen[lookupIndex(selectedStage)])
                    {
                        if (timeMachineParts[0] && timeMachineParts[1] && timeMachineParts[2] && timeMachineParts[3])
                        {
                            canEnter = true;
                        }
                        else
                        {
                            hud.showStory("航时机零件收集齐全后方可解锁BOSS关！", false);
                        }
                    }
                }
                else if (stageOpen[lookupIndex(selectedStage)])
                {
                    canEnter = true;
                }
                if (canEnter)
                {
                    // Choose-menu resources are released before the state change, and stageLoadProgress
                    // restarts from 0 for the new level.
                    enteredLevel = selectedStage;
                    Resources.releaseChooseMenu();
                    changeState(10);
                    loadFinished = false;
                    stageLoadProgress = 0;
                    walkingFigure = null;
                    return;
                }
                // Side stages 12 to 14 get the hidden-route message; every other stage, 11
                // included, gets the generic one.
                hud.showStory((selectedStage == 11 || selectedStage == 12 || selectedStage == 13
                        || selectedStage == 14) && selectedStage != 11 ? "主线关隐藏路线通关后方可解锁！"
                                : "未达到解锁条件！",
                        false);
                return;
            }
        }
    }

    private void drawStageClear(Graphics g)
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
            player.setState(player.form == 4 ? (byte) 0 : (byte) 7);
        }
        // offsetDrop alternates every two frames: 0 draws the 19 px high frame at y+3, and 1 draws
        // the 22 px high frame at y+1.
        int offsetDrop = winBannerTick / 2 % 2;
        for (int i = 0; i < 5; i++)
        {
            // The banner enters from the right at 5 px per frame: at winBannerTick 10 its left
            // piece is at x 205, and at 50 it is at x 5.
            if (i == 0)
                ImageUtil.drawTransformed(hud.uiBundle.getImage(21),
                        240 - winBannerTick * 5 + 15, 130 + bounceOffset[i] + offsetDrop
                                + (offsetDrop == 0 ? 3 : 0),
                        0, offsetDrop == 0 ? 0 : 19, 54, offsetDrop == 0 ? 19 : 22, Graphics.TOP | Graphics.HCENTER, Sprite.TRANS_MIRROR);
            else
                app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(72),
                        240 - winBannerTick * 5 + i * 38, 130 + bounceOffset[i], 27 * (i - 1), 0, 27, 28);
            // Each piece bounces until its offset reaches plus or minus 10, and then its step
            // reverses.
            bounceOffset[i] += bounceSpeed[i];
            if (bounceOffset[i] >= 10 || bounceOffset[i] <= -10)
                bounceSpeed[i] = -bounceSpeed[i];
        }
        // 15 sparkles are scattered over the banner's 152 px span each frame.
        for (int i = 0; i < 15; i++)
            hud.drawIcon(g,
                    app.game.GameCanvas.randomInt(240 - winBannerTick * 5 + 15,
                            240 - winBannerTick * 5 + 15 + 152),
                    app.game.GameCanvas.randomInt(115, 145), 17, app.game.GameCanvas.randomInt(0, 2));
        winBannerTick++;
        // Equality with 50 fires once, because the counter keeps rising after it.
        if (winBannerTick == 50)
        {
            // 19 for stages 103 and 101 in bonus mode, 15 for stage 104, and 16 otherwise.
            nextState = bonusMode
                    && (stageId == 103
                            || stageId == 101) ? 19
                                    : stageId == 104 ? 15 : 16;
            fadingOut = true;
        }
        System.out.println("winCnt = " + winBannerTick);
    }

    private void updateSprites()
    {
        if (player.active)
        {
            // Phase 14 skips movement but still runs the player's own update.
            if (player.state != 14)
                moveSprite(player);
            player.update(0, 0);
            if (playerShot != null)
            {
                // The menu is dropped once it is wholly left or right of the visible span, or once
                // it is hidden.
                if (playerShot.posX > -cameraX + screenWidth
                        || playerShot.posX + playerShot.width < -cameraX || !playerShot.active)
                    playerShot = null;
                else
                {
                    playerShot.update(0, 0);
                    if (playerShot.active)
                        moveSprite(playerShot);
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
                    // in the list sets the door position.
                    if (sprite.type == 19)
                    {
                        doorSeen = true;
                        doorX = sprite.posX;
                        doorY = sprite.posY;
                        ((Sprite2) sprite).talking = !inDoorway;
                    }
                    sprite.update(0, 0);
                    if (player.intersects(sprite) && applyContact(player, sprite))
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
            paintMiniGame(g, stageId);
            return;
        }
        if (currentState != 22)
        {
            cameraX = playerScreenX - player.posX + cameraOffsetX;
            cameraX = cameraX > 0 ? 0 : cameraX;
            cameraX = cameraX < screenWidth - mapWidth ? screenWidth - mapWidth : cameraX;
            cameraY = cameraTargetY - player.posY;
            cameraY = cameraY < screenHeight - mapHeight ? screenHeight - mapHeight : cameraY;
            cameraY = cameraY > 0 ? 0 : cameraY;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (Resources.stageMain != null)
        {
            g.drawImage(Resources.stageMain, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        tileMap.drawMap(cameraX, cameraY);
        drawTunnels(g, false);
        drawSprites(g, carBlocks);
        drawSprites(g, actors);
        drawSprites(g, mapElements);
        drawSprites(g, coinSprites);
        drawSprites(g, enemyActors);
        drawSprites(g, sprites);
        for (Enumeration list = pendingSprites.elements(); list.hasMoreElements();)
        {
            ((Sprite3) list.nextElement()).draw(g, cameraX, cameraY);
        }
        drawSprite(g, car);
        drawSprite(g, boss);
        drawSprite(g, gorilla);
        player.draw(g, cameraX, cameraY);
        if (pickupShown)
        {
            // The pickup label that showPickupText puts over the player rises a pixel a frame and goes
            // once it is 20 pixels above that line.
            GameScreen.drawOutlinedText(g, pickupText, pickupX + cameraX, pickupY + cameraY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
            pickupShown = --pickupY > player.posY - 38;
        }
        for (Enumeration list = shots.elements(); list.hasMoreElements();)
        {
            ((Sprite3) list.nextElement()).draw(g, cameraX, cameraY);
        }
        drawSprite(g, playerShot);
        drawTunnels(g, true);
        tileMap.drawSprites(cameraX, cameraY);
        if (hitEffectShown)
        {
            hitEffectShown = false;
            g.drawImage(Resources.effectSheet.getImage(8), effectX + cameraX, effectY + cameraY, Graphics.VCENTER | Graphics.HCENTER);
        }
        drawDoorFrame(g);
        drawHud(g);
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
        // cameraX is clamped to [screenWidth - mapWidth, 0]. For example, a width of 240 and a
        // mapWidth of 1000 give [-760, 0]. On a map narrower than the screen, the second clamp wins
        // and the value ends positive.
        cameraX = playerScreenX - player.posX;
        cameraX += cameraOffsetX;
        cameraX = cameraX > 0 ? 0 : cameraX;
        cameraX = cameraX < screenWidth - mapWidth ? screenWidth - mapWidth : cameraX;
        cameraY = cameraTargetY - player.posY;
        // The vertical clamps run in the opposite order, so 0 wins when screenHeight - mapHeight is
        // positive.
        cameraY = cameraY < screenHeight - mapHeight ? screenHeight - mapHeight : cameraY;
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
        if (player.posX >= mapWidth - player.width - 1)
        {
            player.posX = mapWidth - player.width - 1;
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
        drawDoorFrame(g);
        drawHud(g);
        if (currentState == 0)
        {
            // footerFrame runs 0..9, so source x alternates between 0 and 13, with each frame held
            // for 5 ticks.
            ImageUtil.drawRegion(g, hud.uiBundle.getImage(26), 2, 318, footerFrame / 5 * 13, 0, 13, 8,
                    Graphics.BOTTOM | Graphics.LEFT);
            footerFrame = (footerFrame + 1) % 10;
        }
    }


    private void drawHud(Graphics graphics) {
        // The HUD is not drawn in states 13, 1 and 4.
        if (currentState != 13 && currentState != 1 && currentState != 4) {
            // Levels 103 and 101 skip the hearts and stage panel.
            if (stageId != 103 && stageId != 101) {
                graphics.drawImage(hud.uiBundle.getImage(28), 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(hud.uiBundle.getImage(27), 7, 7, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(hud.uiBundle.getImage(37), 35, 22, Graphics.TOP | Graphics.LEFT);
                ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(42), 41, 22, 0, 0, 7, 10, Graphics.TOP | Graphics.LEFT);
                // The lives digit uses the same cell rule as drawCounter: livesLeft 0 reads the
                // cell at x 7. Cell 0 at x 0 is drawn just before it.
                ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(42), 49, 23, (livesLeft + 1) * 7, 0, 7, 10, Graphics.TOP | Graphics.LEFT);
                // empty heart slots, then the filled hearts over them
                for (int i = 0; i < maxHearts; i++) {
                    graphics.drawImage(hud.uiBundle.getImage(41), 42 + i * 17, 3, Graphics.TOP | Graphics.LEFT);
                }
                for (int i = 0; i < hearts; i++) {
                    graphics.drawImage(Resources.elementSheet.getImage(9), 43 + i * 17, 4, Graphics.TOP | Graphics.LEFT);
                }
            }
            int shown;
            // These levels show bonusCount instead of money, except in state 16.
            if (currentState != 16 && (stageId == 103 || stageId == 101)) {
                shown = this.bonusCount;
            } else {
                shown = this.coinCount;
            }
            drawCounter(graphics, shown, 218, 1);
            if (player != null && player.type == 0 && player.form == 3) {
                // The countdown starts at 15 and drops as player.formTimer grows, using integer
                // division. For example, timer 100 gives 15 - 7000/1000 = 8, and timer 214 gives
                // 15 - 14 = 1.
                drawNumber(graphics, 120, 300, 15 - player.formTimer * 70 / 1000);
            }
        }
    }

    /**
     * Draws the icon at (x, y) with a two- or three-digit number to its left. Three-digit values
     * shift the digits 8 pixels further left.
     */
    private void drawCounter(Graphics graphics, int value, int x, int y) {
        graphics.drawImage(Resources.elementSheet.getImage(12), x, y, Graphics.TOP | Graphics.LEFT);
        // Each digit d is the 7-pixel cell at source x (d+1)*7. For example, 245 draws cells at
        // 21, 35 and 42. Three digits cover values up to 999.
        if (value > 99) {
            x -= 8;
            app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(42), x - 19, y + 5, (value / 100 + 1) * 7, 0, 7, 10);
            app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(42), x - 19 + 8, y + 5, (value % 100 / 10 + 1) * 7, 0, 7, 10);
            app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(42), x - 19 + 8 + 8, y + 5, (value % 10 + 1) * 7, 0, 7, 10);
            return;
        }
        app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(42), x - 19, y + 5, (value / 10 + 1) * 7, 0, 7, 10);
        app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(42), x - 19 + 8, y + 5, (value % 10 + 1) * 7, 0, 7, 10);
    }

    /**
     * Places the label centred over the player and 18 pixels above its top, with a fixed prefix
     * before s.
     */
    private void showPickupText(String s) {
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
                            stateTick++;
                            // Ticks 6 to 19 hold keyHeld[5]. Tick 20 releases it and presses keyHeld[1],
                            // which is held through tick 35. Tick 36 releases it, moves to phase 2
                            // and opens the next line.
                            if (stateTick > 5 && stateTick < 20) {
                                keyHeld[5] = true;
                            } else if (stateTick == 20) {
                                keyHeld[5] = false;
                                keyHeld[1] = true;
                            } else if (stateTick > 35) {
                                keyHeld[1] = false;
                                stateTick = 0;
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
                            stateTick++;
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
                                stateTick = 0;
                                scenePhase = 2;
                                dialogIndex++;
                                bannerHeight = 0;
                                break;
                            }
                            fadingOut = true;
                            nextState = 0;
                            break;
                        }
                        showBanner = 1;
                        portrait = portraits[dialogIndex];
                        break;
                    }
                    if (scenePart == 1) {
                        if (scenePhase == 0) {
                            showBanner = 1;
                            portrait = portraits[dialogIndex];
                        } else if (scenePhase == 1) {
                            if (sprites[0].posX < mapWidth) {
                                sprites[0].dir = 0;
                                sprites[0].setState((byte) 1);
                                sprites[0].posX += 6;
                                sprites[0].update(0, 0);
                            }
                            if (player.posX < mapWidth) {
                                player.dir = 0;
                                player.setState((byte) 1);
                                keyHeld[5] = true;
                            }
                        }
                    }
                    break;
                case 2:
                case 3:
                    if (scenePart == 0) {
                        if (scenePhase == 0) {
                            showBanner = 1;
                            portrait = portraits[dialogIndex];
                        } else if (scenePhase == 1) {
                            if (sprites[0].posX > player.posX + player.width) {
                                sprites[0].dir = 1;
                                sprites[0].setState((byte) 1);
                                sprites[0].posX -= 6;
                                sprites[0].update(0, 0);
                            } else {
                                sprites[0].walking = false;
                                fadingOut = true;
                                nextState = 0;
                            }
                        }
                    }
                    if (stageId == 3 && scenePart == 1) {
                        if (scenePhase == 0) {
                            sprites[1].posY += 6;
                            // The actor drops 6 pixels per frame and is snapped onto 288 plus
                            // baseY, less the second bound, so it never ends below that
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
                                for (int i = 0; i < sprites.length; i++) {
                                    sprites[i].dir = 0;
                                    sprites[i].setState((byte) 1);
                                    sprites[i].update(0, 0);
                                    sprites[i].posX += 6;
                                }
                                if (player.posX < mapWidth) {
                                    player.dir = 0;
                                    player.setState((byte) 1);
                                    keyHeld[5] = true;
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
                            for (int i = 0; i < sprites.length; i++) {
                                if (sprites[i].posX > player.posX + player.width) {
                                    sprites[i].dir = 1;
                                    sprites[i].setState((byte) 1);
                                    sprites[i].posX -= 6;
                                    sprites[i].update(0, 0);
                                } else {
                                    sprites[i].walking = false;
                                    // Each actor stops at the player's right edge. The transition
                                    // is requested only in a frame where the last actor in the
                                    // array is in place.
                                    if (i == sprites.length - 1) {
                                        fadingOut = true;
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
                                // The actor is clamped to 40 pixels left of mapWidth. Arriving
                                // there ends phase 1 and shows the next line in phase 2.
                                if (sprites[2].posX < mapWidth - 40) {
                                    sprites[2].posX = mapWidth - 40;
                                    scenePhase = 2;
                                    dialogIndex++;
                                    bannerHeight = 0;
                                }
                            } else if (scenePhase == 3) {
                                // Every actor except the last walks right; the last one stays.
                                for (int i = 0; i < sprites.length - 1; i++) {
                                    sprites[i].dir = 0;
                                    sprites[i].setState((byte) 1);
                                    sprites[i].update(0, 0);
                                    sprites[i].posX += 6;
                                }
                                if (player.posX < mapWidth) {
                                    player.dir = 0;
                                    player.setState((byte) 1);
                                    keyHeld[5] = true;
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
                            for (int i = 0; i < sprites.length - 1; i++) {
                                sprites[i].dir = 0;
                                sprites[i].setState((byte) 1);
                                sprites[i].update(0, 0);
                                sprites[i].posX += 6;
                            }
                            if (player.posX < mapWidth) {
                                player.dir = 0;
                                player.setState((byte) 1);
                                keyHeld[5] = true;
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
                    textScrollY = 0;
                    scrollStep = 0;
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
                    // The clip is 36 pixels tall, which fits two 18-pixel lines. textScrollY moves
                    // up 18 pixels for each finished scroll, and scrollStep adds the 4-pixel
                    // steps in between.
                    graphics.setClip(0, 1, 240, 36);
                    drawWrappedText(graphics, texts[dialogIndex], 1, textScrollY + 1 - scrollStep, 20, 0);
                    graphics.setClip(0, 0, 240, 320);
                    drawBlinkIcon(graphics, 190, bannerHeight - 26, dialogLineCount <= 2);
                    // scroll the text up by one line, 4 pixels per frame
                    if (textScrolling) {
                        scrollStep += 4;
                        // Offsets 0, 4, 8, 12 and 16 are drawn. The fifth step reaches 20, and
                        // then the whole 18-pixel line is committed to textScrollY at once, so one
                        // scroll takes five frames.
                        if (scrollStep >= 18) {
                            textScrollY -= 18;
                            scrollStep = 0;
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
        // The box is the image's left half plus
        // its mirror, with both bottoms at height.
        graphics.drawImage(image, 0, height, Graphics.BOTTOM | Graphics.LEFT);
        app.game.GameCanvas.drawMirrored(image, 240, height, Graphics.BOTTOM | Graphics.RIGHT);
        // A negative portrait draws the box without a portrait. Values 0, 1 and 2 choose left,
        // middle or mirrored right placement.
        if (portrait < 0) {
            return;
        }
        Image portraitImage = hud.uiBundle.getImage(55);
        switch (portrait) {
            case 0:
                graphics.drawImage(portraitImage, 32, height - 11, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                graphics.drawImage(portraitImage, 111, height - 3, Graphics.TOP | Graphics.LEFT);
                return;
            case 2:
                app.game.GameCanvas.drawMirrored(portraitImage, 208, height - 11, Graphics.TOP | Graphics.RIGHT);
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
            // stateTick parity alternates every frame. The sprite toggles between two 14-pixel
            // cells, and the image bobs by 1 pixel.
            app.game.GameCanvas.drawClipped(hud.uiBundle.getImage(4), x, y, iconBlink % 2 * 14, 0, 14, 11);
        } else {
            graphics.drawImage(hud.uiBundle.getImage(3), x, y + iconBlink % 2, Graphics.TOP | Graphics.LEFT);
        }
        iconBlink++;
        // 50 is even, so the wrap keeps the frame-by-frame alternation unbroken.
        iconBlink %= 50;
    }

    /**
     * Used in mode 3 so that exactly one direction flag is held after a turn.
     */
    private void clearKeyFlags() {
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = false;
        }
    }

    /**
     * Ignored entirely while loadFinished is false. Otherwise the key is handled according to
     * currentState; states without a case ignore it.
     */
    public final void handleKey(int key) {
        if (!loadFinished) {
            return;
        }
        switch (currentState) {
            case 0:
                // While a confirmation is pending, only the confirm keys act and every other key
                // is swallowed.
                if (GameScreen.scrolling) {
                    switch (key) {
                        case -5:
                        case KEY_NUM5:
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
                if (!inputLocked && player.active && player.state != 8 && player.state != 16) {
                    switch (key) {
                        case -7:
                            return;
                        case -5:
                        case KEY_NUM5:
                            if (player.type != 0 && player.type != 1) {
                                if (player.type == 2) {
                                    keyHeld[1] = true;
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
                            // altMapActive off. It is also refused while already in action 5, 6
                            // or 9.
                            if (player.state != 5 && player.state != 6 && player.state != 9 && !airAttackUsed
                                    && player.kind > 0 && player.form == 0 && playerShot == null
                                    && !altMapActive) {
                                // Attacking during action 2 sets airAttackUsed, which refuses
                                // further attacks until something clears the flag.
                                if (player.state == 2) {
                                    airAttackUsed = true;
                                }
                                player.setState((byte) 5);
                                return;
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            // In mode 3 a direction key is refused while direction holds one fixed
                            // value per key. The cutscenes use 1 for walking left, so right is
                            // refused then, and the player cannot reverse in place.
                            if (player.type == 3) {
                                if (player.dir != 1) {
                                    clearKeyFlags();
                                    keyHeld[5] = true;
                                    return;
                                }
                                break;
                            }
                            // Right is refused while left (keyHeld[3]) is held, so only one
                            // horizontal direction is active at a time. It is allowed in postures
                            // 0, 2, 3, 4 and 5.
                            if (player.type != 0 && player.type != 1 || player.state == 6 || player.state == 5
                                    || player.state == 20 || player.state == 14
                                    || player.form != 0 && player.form != 2 && player.form != 3
                                            && player.form != 4 && player.form != 5
                                    || keyHeld[3]) {
                                break;
                            }
                            keyHeld[5] = true;
                            return;
                        case -3:
                        case KEY_NUM4:
                            if (player.type == 3) {
                                if (player.dir != 0) {
                                    clearKeyFlags();
                                    keyHeld[3] = true;
                                    return;
                                }
                                break;
                            }
                            // This mirrors the right key, but posture 5 is not allowed here, and
                            // the check is against keyHeld[5].
                            if (player.type != 0 && player.type != 1 || player.state == 6 || player.state == 5
                                    || player.state == 14 || player.state == 20
                                    || player.form != 0 && player.form != 2 && player.form != 3
                                            && player.form != 4
                                    || keyHeld[5]) {
                                break;
                            }
                            keyHeld[3] = true;
                            return;
                        case -2:
                        case KEY_NUM8:
                            if (player.type == 3) {
                                if (player.dir != 2) {
                                    clearKeyFlags();
                                    keyHeld[6] = true;
                                    return;
                                }
                                break;
                            }
                            // Down is only accepted in posture 2.
                            if (player.state != 6 && player.state != 5 && player.state != 20
                                    && player.state != 14 && player.form == 2) {
                                keyHeld[6] = true;
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (player.type == 3) {
                                if (player.dir != 3) {
                                    clearKeyFlags();
                                    keyHeld[1] = true;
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
                            if (player.form == 5) {
                                if (gorilla.onGround) {
                                    gorilla.velY = -19;
                                    return;
                                }
                                break;
                            }
                            keyHeld[1] = true;
                            return;
                        case KEY_NUM1:
                            // KEY_NUM1 and KEY_NUM3 exclude each other through keyHeld[0] and
                            // keyHeld[2].
                            if (player.type != 0 && player.type != 1
                                    || player.form != 0 && player.form != 3 && player.form != 4
                                    || player.state == 4 || player.state == 14 || player.state == 5
                                    || player.state == 6 || player.state == 20 || keyHeld[2]) {
                                break;
                            }
                            keyHeld[0] = true;
                            return;
                        case KEY_NUM3:
                            if (player.type != 0 && player.type != 1
                                    || player.form != 0 && player.form != 3 && player.form != 4
                                    || player.state == 4 || player.state == 14 || player.state == 5
                                    || player.state == 6 || player.state == 20 || keyHeld[0]) {
                                break;
                            }
                            keyHeld[2] = true;
                            return;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                switch (key) {
                    case -7:
                        fadingOut = true;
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
                    case KEY_NUM5: {
                        // Levels 0, 1, 3, 4 and 8 page through dialog. Levels 2, 6, 7, 9 and 11 to
                        // 14 press keyHeld[4] instead. Any other level ignores confirm.
                        if (stageId != 0 && stageId != 1 && stageId != 4 && stageId != 3 && stageId != 8) {
                            if (stageId != 2 && stageId != 6 && stageId != 7 && stageId != 9 && stageId != 11 && stageId != 12
                                    && stageId != 13 && stageId != 14) {
                                break;
                            }
                            keyHeld[4] = true;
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
                                // On level 3 the first advance moves animationPhase from 0 to 1, and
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
                        fadingOut = true;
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
                    case KEY_NUM5:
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
                    case KEY_NUM5:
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
                                        fadingOut = true;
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
                                    fadingOut = true;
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
                if (key != KEY_NUM5 && key != -5) {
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
     * the level bounds, solid tiles, map elements and enemy actors.
     */
    private void moveSprite(Sprite3 sprite) {

        // These mode flags are instance fields shared by every call, so all of them are cleared
        // before the type test. The else-if chain sets at most one flag, and a type that also
        // matches an earlier test gets only the earlier flag.
        isPlayerMode = false;
        isWalkerMode = false;
        movingMapElement = false;
        movingBall = false;
        movingEnemy = false;
        movingPlayerSprite = false;
        movingCarrier = false;
        if (sprite instanceof CharacterSprite) {
            isPlayerMode = true;
        } else if (sprite instanceof Actor) {
            isWalkerMode = true;
        } else if (sprite instanceof Sprite2) {
            movingMapElement = true;
        } else if (sprite instanceof Ball) {
            movingBall = true;
        } else if (sprite instanceof Enemy) {
            movingEnemy = true;
        } else if (sprite instanceof PlayerSprite) {
            movingPlayerSprite = true;
        } else if (sprite instanceof CharacterSprite2) {
            movingCarrier = true;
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
            // Form 4 players use the full frame width. When the static player, not the sprite
            // passed in, has kind 3, the sprite's hit box replaces the body box, including its top
            // and height.
            if (((CharacterSprite) sprite).form == 4) {
                bodyLeft = startX;
                bodyW = width;
            } else if (player.type == 3) {
                bodyLeft = sprite.hitX;
                bodyW = sprite.hitWidth;
                bodyTop = sprite.hitY;
                bodyH = sprite.hitHeight;
            }
        } else if (movingMapElement) {
            bodyLeft = startX;
            bodyW = width;
        }

        int fromX = bodyLeft;
        int toX = bodyLeft + stepX;
        int toY = bodyTop + stepY;
        int fromRight = fromX + bodyW;
        int toRight = toX + bodyW;
        int rightLimit = mapWidth;
        int leftLimit = 0;
        int bottomLimit = mapHeight;
        int topLimit = -mapHeight;

        // The whole collision pass is skipped in states 8 and 16. Those sprites take the free-fall
        // path at the end of the method.
        if (sprite.state != 8 && sprite.state != 16) {
            if (isWalkerMode && sprite.type == 7) {
                // For a walker of kind 7, this bound makes the bottom clamp below land the sprite
                // exactly at posY = homeY, because that clamp is bottomLimit - bodyH + baseY.
                bottomLimit = ((Actor) sprite).homeY + bodyH - baseY;
            }
            if (sprite.state == 8) {
                bottomLimit = mapHeight + screenHeight + bodyH;
                leftLimit = -50;
                rightLimit = mapWidth + 50;
            }

            TileMap collisionMap;
            // While altMapActive is set, every tile test uses altTileMap instead of the main map.
            if (altMapActive) {
                collisionMap = altTileMap;
            } else {
                collisionMap = tileMap;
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
                        if (isWalkerMode && sprite.rightTurns > 0) {
                            sprite.dir = 1;
                            break;
                        }
                        if (movingBall) {
                            sprite.setState((byte) 12);
                            break;
                        }
                        if (movingMapElement) {
                            if (sprite.type != 47) {
                                sprite.state = 0;
                                sprite.isMoving = false;
                            }
                            break;
                        }
                        if (movingEnemy) {
                            sprite.setState((byte) 0);
                        }
                        break;
                    }
                    if (sprite.state != 8 && (movingBall || isPlayerMode || isWalkerMode || movingCarrier)) {
                        final int cellX = x / 24;
                        final int rowTop = bodyTop / 24;
                        final int rowBottom = (bodyTop + bodyH) / 24;
                        for (int row = rowTop; row <= rowBottom; row++) {
                            final int cell = cellX + row * collisionMap.extraH;
                            // Tiles are 24 px square and extraH is the row stride. The remainder
                            // keeps the index inside extraMask, and Math.abs folds negative cells
                            // back in: cell -5 with extraSize 100 reads entry 5. Positions off the
                            // map therefore alias a real entry instead of throwing.
                            final int tile = collisionMap.extraMask[Math.abs(cell % collisionMap.extraSize)];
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
                        // outside a dialog or for movingCarrier sprites.
                        if (!blockedX && (isPlayerMode && !altMapActive || movingCarrier) && mapElements != null) {
                            int length = mapElements.length;
                            for (int n = 0; n < length; n++) {
                                if (mapElements[n] != null && mapElements[n].active) {
                                    Sprite3 other = mapElements[n];
                                    if (!movingMapElement || sprite != other) {
                                        // movingCarrier sprites collect pickups. Kind 4 raises hearts
                                        // up to maxHearts, kind 6 raises livesLeft up to 9, and kind
                                        // 8 sets the static player's weapon to kind + 1.
                                        // Each pickup is put in state 8.
                                        if (movingCarrier && rectsOverlap(x - bodyW, bodyTop, bodyW, bodyH,
                                                other.hitX, other.hitY, other.hitWidth, other.hitHeight)) {
                                            switch (other.type) {
                                                case 4:
                                                    if (hearts < maxHearts) {
                                                        hearts++;
                                                    }
                                                    other.setState((byte) 8);
                                                    break;
                                                case 6:
                                                    if (livesLeft < 9) {
                                                        livesLeft++;
                                                    }
                                                    other.setState((byte) 8);
                                                    lifeGained = true;
                                                    break;
                                                case 8:
                                                    player.kind = (byte) (((Sprite2) other).kind + 1);
                                                    other.setState((byte) 8);
                                                    showPickupText(player.kind == 1 ? Resources.weaponNames[0] : Resources.weaponNames[1]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // Only elements within half a screen either side of the
                                        // view are tested. With cameraX -100 and screenWidth 240,
                                        // the other must overlap x from -20 to 460.
                                        if ((other.type == 3 || other.type == 1 || other.type == 2 || other.type == 18
                                                || other.type == 15)
                                                && -cameraX - screenWidth / 2 < other.posX + other.width
                                                && other.posX < -cameraX + screenWidth * 3 / 2
                                                && (movingCarrier
                                                ? rectsOverlap(x - bodyW, bodyTop, bodyW, bodyH, other.hitX, other.hitY,
                                                other.hitWidth, other.hitHeight)
                                                : rectsOverlap(x, bodyTop, 1, bodyH - 1, other.hitX, other.hitY, 2,
                                                other.hitHeight))) {
                                            // movingCarrier sprites are stopped only by kind 15. Any
                                            // other listed kind they touch is put in state 6, and
                                            // the scan goes on.
                                            if (!movingCarrier || other.type == 15) {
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
                        // On a block, movingBall sprites drop velX and take state 12, spring
                        // sprites return to state 0 and unlock, and walkers turn to facing 1.
                        if (blockedX) {
                            if (movingBall) {
                                sprite.velX = 0;
                                sprite.setState((byte) 12);
                                break;
                            }
                            if (movingMapElement) {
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
                        } else if (movingBall) {
                            sprite.setState((byte) 12);
                        } else if (movingMapElement) {
                            if (sprite.type != 47) {
                                sprite.state = 0;
                                sprite.isMoving = false;
                            }
                        } else if (movingEnemy) {
                            sprite.setState((byte) 0);
                        }
                    } else {
                        // Unlike the rightward scan, a movingBall sprite of kind 2 ignores tiles
                        // when moving left.
                        if (sprite.state != 8 && (movingBall && sprite.type != 2 || isPlayerMode || isWalkerMode || movingCarrier)) {
                            final int cellX = x / 24;
                            final int rowTop = bodyTop / 24;
                            final int rowBottom = (bodyTop + bodyH) / 24;
                            for (int row = rowTop; row <= rowBottom; row++) {
                                final int cell = cellX + row * collisionMap.extraH;
                                final int tile = collisionMap.extraMask[Math.abs(cell % collisionMap.extraSize)];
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
                            if (!blockedX && isPlayerMode && !altMapActive && mapElements != null) {
                                int length = mapElements.length;
                                for (int n = 0; n < length; n++) {
                                    Sprite3 other;
                                    if (mapElements[n] != null && (other = mapElements[n]).active && (!movingMapElement || sprite != other)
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
                                if (movingBall) {
                                    sprite.setState((byte) 12);
                                    break;
                                }
                                if (movingMapElement) {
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
                // moving up: stop at the top bound, ceilings and map elements above
                int y = bodyTop;
                while (y >= toY) {
                    // At the top bound a movingBall sprite takes state 12. A player of any kind
                    // but 4 or 5 has velY negated, so it falls back at the same speed.
                    if (y <= topLimit) {
                        sprite.posY = topLimit;
                        if (movingBall) {
                            sprite.setState((byte) 12);
                        } else if (!movingEnemy && isPlayerMode && sprite.type != 5 && sprite.type != 4) {
                            sprite.velY = -sprite.velY;
                        }
                        if (!movingBall && sprite.state != 8 && sprite.state != 4) {
                            sprite.state = 2;
                        }
                        break;
                    }
                    final int cellLeft = bodyLeft / 24;
                    final int cellRight = (bodyLeft + bodyW) / 24;
                    final int row = y / 24;
                    // A stuck player passes through ceiling tiles, and of the movingBall sprites
                    // only kind 1 tests them.
                    if ((!isPlayerMode || !sprite.stuck) && (!movingBall || sprite.type == 1)) {
                        for (int col = cellLeft; col <= cellRight; col++) {
                            final int cell = col + row * collisionMap.extraH;
                            final int tile = collisionMap.extraMask[Math.abs(cell % collisionMap.extraSize)];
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
                    if (isPlayerMode && !sprite.stuck && !altMapActive && mapElements != null) {
                        int length = mapElements.length;
                        for (int n = 0; n < length; n++) {
                            Sprite3 other;
                            // A player rising into kind 1, 2 or 3 touches the 1 px line under its
                            // hit box. The player bounces back down and the other is put in state
                            // 6.
                            if (mapElements[n] != null && (other = mapElements[n]).active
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
                            if (isPlayerMode && sprite.type == 3) {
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
                    if (movingBall) {
                        sprite.setState((byte) 12);
                    }
                    break;
                }
                // Any upward move leaves the sprite airborne.
                sprite.onGround = false;
            } else if (stepY > 0 || isPlayerMode && sprite.floating && stepY == 0
                    && sprite.type == 0) {
                // moving down: land on the bottom bound, floors, slopes, map elements and enemy actors
                if (isPlayerMode) {
                    // Any downward pass releases a stuck player.
                    sprite.stuck = false;
                }
                for (int y = bodyTop; y <= toY; y++) {
                    // The bottom bound puts the body's bottom at bottomLimit + baseY. With
                    // mapHeight 320, bodyH 32 and baseY 0, posY becomes 288.
                    if (y >= bottomLimit - bodyH + baseY) {
                        sprite.velY = 0;
                        sprite.posY = bottomLimit - bodyH + baseY;
                        sprite.onGround = true;
                        if (isPlayerMode) {
                            sprite.launched = false;
                            airAttackUsed = false;
                            // Landing resets the three door flags only when lockCount is 0. The
                            // same rule repeats at every landing below.
                            if (sprite.lockCount == 0) {
                                this.keyHeld[0] = false;
                                this.keyHeld[1] = false;
                                this.keyHeld[2] = false;
                            }
                            break;
                        }
                        if (isWalkerMode) {
                            if (sprite.downTurns > 0) {
                                sprite.dir = 2;
                            }
                            break;
                        }
                        if (movingBall) {
                            sprite.setState((byte) 12);
                            break;
                        }
                        if (movingMapElement && sprite.type == 47) {
                            // Each bounce of kind 47 is weaker. bounceStep goes 0, 2, 4, 6, giving
                            // velY -6, -4, -2 and then 0, after which the sprite stays down. Only
                            // the first bounce picks a random facing and sets state 1.
                            sprite.velY = -6 + sprite.bounceStep;
                            if (sprite.bounceStep == 0) {
                                sprite.dir = app.game.GameCanvas.randomInt(0, 1) == 0 ? (byte) 1 : (byte) 0;
                                sprite.state = 1;
                            }
                            if (sprite.bounceStep < 6) {
                                sprite.bounceStep += 2;
                            }
                        }
                        break;
                    }
                    if (movingBall && (sprite.type == 3 || sprite.type == 5) || movingPlayerSprite || movingCarrier || movingEnemy
                            || isPlayerMode || isWalkerMode && !sprite.floating && sprite.type != 7
                            || movingMapElement && sprite.type == 47) {
                        final int cellLeft = bodyLeft / 24;
                        final int cellRight = (bodyLeft + bodyW) / 24;
                        // The probe row holds the body's bottom pixel, so only one row of tiles is
                        // tested per step.
                        final int row = (y + bodyH - 1) / 24;
                        for (int col = cellLeft; col <= cellRight; col++) {
                            final int cell = col + row * collisionMap.extraH;
                            final int tile = collisionMap.extraMask[Math.abs(cell % collisionMap.extraSize)];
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
                                        sprite.launched = false;
                                        airAttackUsed = false;
                                        if (sprite.lockCount == 0) {
                                            this.keyHeld[0] = false;
                                            this.keyHeld[1] = false;
                                            this.keyHeld[2] = false;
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
                                        sprite.launched = false;
                                        airAttackUsed = false;
                                        if (sprite.lockCount == 0) {
                                            this.keyHeld[0] = false;
                                            this.keyHeld[1] = false;
                                            this.keyHeld[2] = false;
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
                                        sprite.launched = false;
                                        airAttackUsed = false;
                                        if (sprite.lockCount == 0) {
                                            this.keyHeld[0] = false;
                                            this.keyHeld[1] = false;
                                            this.keyHeld[2] = false;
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
                                        sprite.launched = false;
                                        airAttackUsed = false;
                                        if (sprite.lockCount == 0) {
                                            this.keyHeld[0] = false;
                                            this.keyHeld[1] = false;
                                            this.keyHeld[2] = false;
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
                                    sprite.launched = false;
                                    airAttackUsed = false;
                                    if (sprite.lockCount == 0) {
                                        this.keyHeld[0] = false;
                                        this.keyHeld[1] = false;
                                        this.keyHeld[2] = false;
                                    }
                                }
                                blockedY = true;
                                break;
                            }
                        }
                        // Riding tests the 1 px line just below the body against the top line of
                        // the other's hit box.
                        if (!blockedY && (isPlayerMode || movingBall) && !altMapActive && mapElements != null) {
                            // standing on top of an enemy or platform
                            int length = mapElements.length;
                            for (int n = 0; n < length; n++) {
                                Sprite3 other;
                                if (mapElements[n] != null && (other = mapElements[n]).active
                                        && (other.type == 2 || other.type == 1 || other.type == 3 || other.type == 15
                                        || other.type == 24)
                                        && -cameraX - screenWidth / 2 < other.posX + other.width
                                        && other.posX < -cameraX + screenWidth * 3 / 2
                                        && rectsOverlap(bodyLeft, y + bodyH, bodyW, 1, other.hitX, other.hitY, other.hitWidth, 1)) {
                                    if (movingBall) {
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
                                            sprite.launched = false;
                                            airAttackUsed = false;
                                            if (sprite.lockCount == 0) {
                                                this.keyHeld[0] = false;
                                                this.keyHeld[1] = false;
                                                this.keyHeld[2] = false;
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
                        if (isPlayerMode && sprite.state != 4 && !blockedY && enemyActors != null) {
                            // stomping on an enemy bounces the player up and damages it
                            int length = enemyActors.length;
                            for (int n = 0; n < length; n++) {
                                if (enemyActors[n] != null) {
                                    Sprite3 enemy = enemyActors[n];
                                    // Enemy actors are tested against the exact visible width, with no
                                    // half-screen margin. The test uses the player's hit box
                                    // rather than its body box.
                                    if (-cameraX < enemy.posX + enemy.width && enemy.posX < -cameraX + screenWidth
                                            && enemy.active && enemy.state != 8
                                            && rectsOverlap(sprite.hitX, y + sprite.hitHeight - 1, sprite.hitWidth, 1,
                                            enemy.hitX, enemy.hitY - 1, enemy.hitWidth, 1)) {
                                        hitEffectShown = true;
                                        // A stomp bounces the player up at 16 and costs the enemy
                                        // one hp. At 0 hp the enemy goes to state 8 and is
                                        // knocked up at 5 and 2 px sideways in the player's facing
                                        // direction. effectX and effectY mark the enemy's centre.
                                        sprite.velY = -16;
                                        enemy.hp--;
                                        if (enemy.hp <= 0) {
                                            enemy.state = 8;
                                            enemy.velY = -5;
                                            enemy.velX = sprite.dir == 1 ? 2 : -2;
                                        } else {
                                            enemy.invincible = true;
                                        }
                                        effectX = enemy.posX + enemy.width / 2;
                                        effectY = enemy.posY + enemy.height / 2;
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
                            if (movingBall) {
                                sprite.setState((byte) 12);
                                break;
                            }
                            break;
                        }
                    }
                    if (isPlayerMode && sprite.type == 3) {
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
        sprite.setAttackBox(0, 0, 0, 0);
        if (isPlayerMode) {
            stepX = 0;
        }
        sprite.posX += stepX;
        sprite.posY += stepY;
        // Once the frame passes mapHeight + bodyH the sprite is deactivated, except a spring-mode
        // sprite of kind 24.
        if (sprite.posY > mapHeight + bodyH) {
            if (!movingMapElement || sprite.type != 24) {
                sprite.active = false;
            }
            if (isPlayerMode && !respawnPending) {
                // Falling out restores hearts to maxHearts and costs a kind 0 player one of livesLeft.
                // The checks run in order: dropping below 0 wins over the bonus stage and stage
                // 101 endings. Only the last branch resets the sprite and changes state to 10.
                hearts = maxHearts;
                if (player.type == 0) {
                    livesLeft--;
                }
                if (livesLeft < 0) {
                    livesLeft = 0;
                    fadingOut = true;
                    nextState = 12;
                } else if (isPlatformStage()) {
                    respawnPending = true;
                    fadingOut = true;
                    nextState = 0;
                    app.game.GameCanvas.stopEffect();
                } else if (stageId == 101) {
                    fadingOut = true;
                    // bonusMode picks 19 instead of 16 for nextState.
                    nextState = bonusMode ? 19 : 16;
                    app.game.GameCanvas.stopEffect();
                } else {
                    sprite.reset();
                    changeState(10);
                    this.loadFinished = false;
                    stageLoadProgress = 0;
                    releaseResources();
                }
                System.out.println("life = " + livesLeft);
            }
        }
    }

    /**
     * The camera is stored negated, so the visible world spans -cameraX..-cameraX+240 and
     * -cameraY..-cameraY+320. A rectangle touching an edge counts as visible.
     */
    private static boolean inView(int x, int y, int w, int h) {
        return x <= -cameraX + 240 && x + w >= -cameraX && y <= -cameraY + 320 && y + h >= -cameraY;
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

        ImageUtil.drawRegion(graphics, image, x, y, srcX, srcY, srcW, srcH, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rectangles with any zero side never overlap. Touching edges count as overlap, so a at x 0
     * with width 10 meets b at x 10.
     */
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (aw == 0 || ah == 0 || bw == 0 || bh == 0) {
            return false;
        }
        return ax <= bx + bw && ax + aw >= bx && ay <= by + bh && ay + ah >= by;
    }

    /**
     * Relies on wrappedLines having been built from this same text by wrapLines. Each line starts
     * at the sum of the earlier line lengths, and lines are 18 px apart.
     */
    private void drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setFont(app.game.GameCanvas.font);
        graphics.setColor(color);
        int lineStart = 0;
        int renderY = 0;
        for (int line = 0; line < wrappedLines[0]; line++) {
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
                graphics.drawString(text.substring(lineStart, lineEnd), x, renderY, anchor);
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
        hud.drawScrollingBackground(graphics);

        graphics.drawImage(hud.uiBundle.getImage(71), 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(hud.uiBundle.getImage(19), 0, 320, Graphics.BOTTOM | Graphics.LEFT);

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
                        graphics.drawImage(hud.uiBundle.getImage(46), 34 + row * 49, 55 + col * 40, Graphics.TOP | Graphics.LEFT);
                        // The grid index is col * 4 + row and selection is that index + 1.
                        // Selection 6 is row 1, col 1, with its cell at x 83, y 95.
                        if (!itemsSeen[(col << 2) + row]) {
                            graphics.drawImage(hud.uiBundle.getImage(74), 34 + row * 49 + 5, 55 + col * 40 + 4, Graphics.TOP | Graphics.LEFT);
                        } else {
                            ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(47),
                                    34 + row * 49 + 2, 55 + col * 40 + 2, row * 21, col * 20, 21, 20, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (selection > 0) {
                    int clipX = (selection - 1) % 4 * 49;
                    int clipY = (selection - 1) / 4 * 40;
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(48),
                            34 + clipX + 12, 55 + clipY + 12, 34 * (animFrame / 3), 0, 34, 34, Graphics.VCENTER | Graphics.HCENTER);
                    // animFrame runs 0..5, so the cursor frame animFrame / 3 holds each of its two
                    // frames for 3 paints.
                    animFrame = (animFrame + 1) % 6;
                    if (itemsSeen[selection - 1]) {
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
                        graphics.drawString("未知", 120, 215, Graphics.TOP | Graphics.HCENTER);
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
                            48 * (col + 1), 50, col * 24, 0, 24, 24, Graphics.TOP | Graphics.HCENTER);
                }
                if (selection > 0) {
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(5),
                            120, 80, 38 * (selection - 1), 0, 38, 19, Graphics.TOP | Graphics.HCENTER);
                }
                int lockedOffset = 0;
                imageId = selection != 1 ? (selection == 2 ? 4 : (selection == 3 ? 6 :
                        (selection == 4 ? 2 : 0))) : 0;
                // With selection 0 this falls back to entry 0. A locked entry draws the next image
                // in friendSheet.
                if (!unlocked[(selection - 1 < 0 ? 0 : selection - 1)]) {
                    lockedOffset++;
                }
                graphics.drawImage(Resources.friendSheet.getImage(imageId + lockedOffset), 120, 195, Graphics.VCENTER | Graphics.HCENTER);
                if (selection > 0) {
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(48),
                            48 + (selection - 1) * 48, 62, 34 * (animFrame / 3), 0, 34, 34, Graphics.VCENTER | Graphics.HCENTER);
                    animFrame = (animFrame + 1) % 6;
                }
                break;
            case 2:
                {
                int carImg = 56;
                if (!timeMachineParts[4])
                    carImg++;
                image = hud.uiBundle.getImage(carImg);
                graphics.drawImage(image, 120, 207, Graphics.BOTTOM | Graphics.RIGHT);
                app.game.GameCanvas.drawMirrored(image, 120, 207, Graphics.BOTTOM | Graphics.LEFT);
                int partImageId = 58;
                if (!timeMachineParts[4])
                    partImageId++;
                graphics.drawImage(hud.uiBundle.getImage(partImageId), 120, 192, Graphics.BOTTOM | Graphics.HCENTER);

                carImg = 60;
                if (!timeMachineParts[2])
                    carImg++;
                image = hud.uiBundle.getImage(carImg);
                graphics.drawImage(image, 120, 201, Graphics.BOTTOM | Graphics.RIGHT);
                app.game.GameCanvas.drawMirrored(image, 120, 201, Graphics.BOTTOM | Graphics.LEFT);
                partImageId = 62;
                if (!timeMachineParts[3])
                    partImageId++;
                graphics.drawImage(hud.uiBundle.getImage(partImageId), 151, 189, Graphics.BOTTOM | Graphics.LEFT);

                carImg = 64;
                if (!timeMachineParts[0])
                    carImg++;
                image = hud.uiBundle.getImage(carImg);
                graphics.drawImage(image, 87, 200, Graphics.BOTTOM | Graphics.RIGHT);
                app.game.GameCanvas.drawMirrored(image, 153, 200, Graphics.BOTTOM | Graphics.LEFT);
                partImageId = 66;
                if (!timeMachineParts[1])
                    partImageId++;
                graphics.drawImage(hud.uiBundle.getImage(partImageId), 97, 129, Graphics.BOTTOM | Graphics.RIGHT);
                partImageId = 68;
                if (!timeMachineParts[1])
                    partImageId++;
                graphics.drawImage(hud.uiBundle.getImage(partImageId), 66, 177, Graphics.BOTTOM | Graphics.RIGHT);
                // Image 70 blinks, 2 of every 4 frames, only once all five entries are unlocked.
                if (timeMachineParts[0] && timeMachineParts[1] && timeMachineParts[2] && timeMachineParts[3] && timeMachineParts[4]) {
                    ++stateTick;
                    if (stateTick % 4 >= 2) {
                        graphics.drawImage(hud.uiBundle.getImage(70), 96, 121, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                } break;
            case 3:
                maxSelection = 5;
                for (col = 0; col < 5; ++col) {
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(0),
                            120, 89 + col * 30, 0, col * 21, 103, 21, Graphics.TOP | Graphics.HCENTER);
                }
                if (selection > 0) {

                    // Rows are 30 px apart, and selection 1..5 highlights row 0..4.
                    hud.drawSpinner(graphics, 46, 85 + (selection - 1) * 30, Graphics.TOP | Graphics.HCENTER, true);
                    hud.drawSpinner(graphics, 194, 85 + (selection - 1) * 30, Graphics.TOP | Graphics.HCENTER, false);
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
            case KEY_NUM5: {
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
            case KEY_NUM6: {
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
            case KEY_NUM4: {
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
            case KEY_NUM8: {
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
            case KEY_NUM2: {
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
    private void readEnemies(DataInputStream stream) {
        try {
            int n = stream.readInt();
            enemyActors = new Sprite3[n];
            for (int i = 0; i < n; ++i) {
                byte type = stream.readByte();
                if (type == 5) {
                    enemyActors[i] = new Actor(stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                    continue;
                }
                if (type != 6) continue;
                enemyActors[i] = new Actor(stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readByte());
            }
        }
        catch (IOException e) {
        }
    }

    /**
     * Replaces coinSprites with count entries of two shorts each.
     */
    private void readCoins(DataInputStream stream) {
        try {
            int count = stream.readInt();
            coinSprites = new Sprite3[count];
            for (int i = 0; i < count; ++i) {
                coinSprites[i] = new Sprite2((byte) 0, stream.readShort(), stream.readShort());
            }
        }
        catch (IOException e) {
        }
    }

    private void readCoinList(DataInputStream stream) {
        try {
            int count = stream.readInt();
            for (int i = 0; i < count; ++i) {
                spriteList.addElement(new Sprite2((byte)0, stream.readShort(), stream.readShort()));
            }
        }
        catch (IOException e) {
        }
    }

    /**
     * Appends to spriteList without clearing it. The record is type and subtype bytes, then by
     * type: 3 has two shorts, 4 two shorts and a byte, 5 four shorts, 6 four shorts and a byte.
     */
    private void readMapElementList(DataInputStream stream) {
        try {
            int n = stream.readInt();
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
        }
    }

    /**
     * Same record layout as readMapElementList, but replaces the shared static mapElements array.
     */
    private static void readMapElements(DataInputStream stream) {
        try {
            int n = stream.readInt();
            mapElements = new Sprite3[n];
            for (int i = 0; i < n; ++i) {
                byte type = stream.readByte();
                byte subtype = stream.readByte();
                switch (type) {
                    case 3: {
                        mapElements[i] = new Sprite2(subtype, stream.readShort(), stream.readShort());
                        break;
                    }
                    case 4: {
                        mapElements[i] = new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readByte());
                        break;
                    }
                    case 5: {
                        mapElements[i] = new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                        break;
                    }
                    case 6: {
                        mapElements[i] = new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readByte());
                        break;
                    }
                }
            }
        }
        catch (IOException e) {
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

    private void respawnFish(byte index) {
        // Indices outside 0..4 are ignored.
        if (index < 0 || index > 4) {
            return;
        }

        fishTick[index] = 0;
        fishFrame[index] = (byte)app.game.GameCanvas.randomInt(0, 1);
        fishKind[index] = (byte)app.game.GameCanvas.randomInt(0, 2);
        // Spawns off screen, either left (-100..-30) or right (270..340). The timer sign on the
        // next lines is negative when starting right, so the value points back toward the screen.
        fishX[index] = app.game.GameCanvas.randomInt(0, 1) == 0 ? app.game.GameCanvas.randomInt(-100, -30) : app.game.GameCanvas.randomInt(270, 340);
        // The top stays at least 15 px above the 320 px bottom; for frame 0 (height 17) the upper
        // bound is 288.
        fishY[index] = app.game.GameCanvas.randomInt(133, 320 - heightOf(fishKind[index]) - 15);
        fishVelX[index] = (byte)(app.game.GameCanvas.randomInt(1, 3) * (fishX[index] > 0 ? -1 : 1));
        fishHooked[index] = false;
    }

    private boolean checkHookHit() {
        for (byte i = 0; i < 5; ++i) {
            // The ball's box is 14x19, with its left edge 8 px left of hookX. The first
            // overlapping slot wins; its index goes to hookedFish and it is flagged active.
            if (!rectsOverlap(this.hookX - 8, this.hookY, 14, 19,
                    fishX[i], fishY[i],
                    widthOf(fishKind[i]), heightOf(fishKind[i]))) continue;
            fishHooked[i] = true;
            hookedFish = i;
            return true;
        }
        return false;
    }

    /**
     * Page 1 variant 0 is 44 wide at x 0; variants 1 and 2 are 52 wide
     * at 44 and 96, drawn 15 px further left.
     */
    private static void drawIcon(Graphics graphics, int x, int y, int flags, int page, int page2) {
        switch (page) {
            case 1: {
                ImageUtil.drawRegion(graphics, Resources.miniGameSheet.getImage(8),
                        x - (page2 != 0 ? 15 : 0), y, page2 == 0 ? 0 : page2 == 1 ? 44 : 96, 0,
                        page2 == 0 ? 44 : 52, 57, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
            case 2: {
                ImageUtil.drawRegion(graphics, Resources.miniGameSheet.getImage(7),
                        x, y, page2 * 43, 0, 43, 42, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
            case 3: {
                // Variants above 1 reuse frame 1, and variant 1 is drawn 3 px further left.
                ImageUtil.drawRegion(graphics, Resources.miniGameSheet.getImage(9),
                        x - (page2 == 1 ? 3 : 0), y, (page2 > 1 ? 1 : page2) * 42, 0, 42, 43, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

  private void paintMiniGame(Graphics graphics, int screen) {
    switch (screen) {
    case 100: // pop-up minigame
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);

      graphics.drawImage(Resources.miniGameSheet.getImage(1), 120, 10, Graphics.TOP | Graphics.HCENTER);

      graphics.drawImage(Resources.miniGameSheet.getImage(6), 6, 201, Graphics.TOP | Graphics.LEFT);

      if (targetRow == 3) drawIcon(graphics, targetX, 225 - targetRise, 36, targetType, targetFrame);
      graphics.drawImage(Resources.miniGameSheet.getImage(3), 28, 215, Graphics.BOTTOM | Graphics.LEFT);
      if (targetRow == 2) drawIcon(graphics, targetX, 239 - targetRise, 36, targetType, targetFrame);
      graphics.drawImage(Resources.miniGameSheet.getImage(5), 28, 229, Graphics.BOTTOM | Graphics.LEFT);
      if (targetRow == 1) drawIcon(graphics, targetX, 247 - targetRise, 36, targetType, targetFrame);
      graphics.drawImage(Resources.miniGameSheet.getImage(4), 8, 247, Graphics.BOTTOM | Graphics.LEFT);

      graphics.drawImage(Resources.miniGameSheet.getImage(2), 0, 0, Graphics.TOP | Graphics.LEFT);

      // A non-zero currentState draws only the backdrop and skips input, timers and scoring.
      if (currentState != 0) {
        return;
      }

      for (int i = 0; i < 3 - livesLost; ++i) {
        graphics.drawImage(Resources.elementSheet.getImage(9), 11 + 17 * i, 10, Graphics.TOP | Graphics.LEFT);
      }

      drawCounter(graphics, bonusCount, 212, 10);

      // The timer shows timeLeft scaled by 70/1000. For example, 1000 frames left shows 70.
      drawNumber(graphics, 120, 10, timeLeft * 70 / 1000);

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

      timeLeft--;
      if (timeLeft <= 0) {
        hud.showStory("游戏结束！共获得金币" + bonusCount + "枚。", true);
      }

      targetTick++;

      // Each target cycle lasts 15 frames, and tick 3 picks a new one. Type 1 (rand below 6) is
      // worth +2, type 2 (6 to 8) is worth -10 and costs a life, and type 3 is worth +5.
      if (targetTick % 15 == 3) {
        int rand = app.game.GameCanvas.randomInt(1, 10);
        targetType = rand < 6 ? 1 : (rand < 9 ? 2 : 3);
        targetRow = app.game.GameCanvas.randomInt(1, 3);
        targetX = app.game.GameCanvas.randomInt(30, 147);
        targetFrame = 0;
      }

      // Ticks 4–6 raise the target by 9 px each, reaching 27. Ticks 7–11 hold it there, and ticks
      // 12–14 lower it by 27, so targetRise is back to 0 for the next cycle.
      if (targetTick % 15 >= 4) {
        if (targetType == 3) {
          targetFrame = (targetFrame + 1) % 2;
        }
        if (targetTick % 15 < 7) {
          targetRise += 9;
        } else if (targetTick % 15 >= 12) {
          targetRise -= 9;
        }

        // Only ticks 7–11 allow a hit. The hit flag is checked on the next line.
        if (targetTick % 15 >= 7 && targetTick % 15 < 12) {
          hitWindowOpen = true;
          ImageUtil.drawRegion(graphics, Resources.miniGameSheet.getImage(0), targetX + (targetType == 1 ? 20 : (targetType == 2 ? 21 : 19)), (targetRow == 1 ? 247 - targetRise : (targetRow == 2 ? 239 - targetRise : 225 - targetRise)) - (targetType == 1 ? 30 : (targetType == 2 ? 25 : 15)), hitMarkFrame * 13, 0, 13, 13, Graphics.VCENTER | Graphics.HCENTER);

          hitMarkFrame = (hitMarkFrame + 1) % 2;
        } else {
          hitWindowOpen = false;
        }

        if (hitWindowOpen && !targetHit) {
          switch (app.game.GameCanvas.key) {
          case -5: case KEY_NUM5:
            targetHit = true;
            scoreTextShown = true;
            break;
          default:
            break;
          }
        }

        // After a hit, types 1 and 2 play frames up to 2 and stop. Type 3 ends at once because its
        // frame already toggles each tick.
        if (targetHit) {
          if (targetType != 3) {
            if (++targetFrame > 2) {
              targetFrame = 2;
              targetHit = false;
            }
          } else {
            targetHit = false;
          }
        }

        if (scoreTextShown) {
          GameScreen.drawOutlinedText(graphics, targetType == 1 ? "+ 2" : (targetType == 2 ? "- 10" : "+ 5"),
              targetX + (targetType == 1 ? 20 : (targetType == 2 ? 21 : 9)),
              (targetRow == 1 ? 220 : (targetRow == 2 ? 212 : 198)) - (targetType == 1 ? 57 : (targetType == 2 ? 42 : 43)) - scoreTextRise,
              Graphics.TOP | Graphics.HCENTER, 15988227, 16160);

          scoreTextRise += 3;

          // The score text rises 3 px per frame. At 3, 6 and 9 it is still showing; at 12 the
          // points are applied, four frames after the hit.
          if (scoreTextRise > 9) {
            scoreTextShown = false;
            scoreTextRise = 0;

            bonusCount += targetType == 1 ? 2 : (targetType == 2 ? -10 : 5);
            if (bonusCount < 0) bonusCount = 0;
            // Only type 2 costs lives, and the third one ends the game. Three minus livesLost icons
            // are drawn above.
            if (targetType == 2 && (++livesLost >= 3)) {
              hud.showStory("游戏结束！共获得金币" + bonusCount + "枚。", true);
            }
          }
        }
      }
      break;

    case 102: // swinging hook minigame
      if (currentState == 13) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        break;
      }

      {
        long tipDx, tipDy;

        // The hook is a pendulum of length hookLength pivoting at (119, 53). With r = hookLength
        // and a = aimAngle, this is 2r·sin(a/2)·cos(|a|/2) = r·sin(a), and the y term below is
        // 2r·sin(a/2)·sin(|a|/2), so the tip lands at 119 + r·sin(a), 53 + r·cos(a). With a = 0
        // and r = 50 that gives (119, 103). aimAngle / 2 rounds toward zero, so odd angles lose
        // half a degree.
        tipDx = FixedMath.mul(
          FixedMath.sin(
            FixedMath.div(
              FixedMath.mul(
                FixedMath.fromInt(aimAngle / 2),
                FixedMath.PI),
              FixedMath.fromInt(180))),
          FixedMath.fromInt(hookLength));

        tipDx = FixedMath.mul(FixedMath.fromInt(2), tipDx);

        tipDx = FixedMath.mul(
          tipDx,
          FixedMath.cos(
            FixedMath.div(
              FixedMath.mul(
                FixedMath.fromInt(90 - (180 - Math.abs(aimAngle)) / 2),
                FixedMath.PI),
              FixedMath.fromInt(180))));

        tipDy = FixedMath.mul(
          FixedMath.sin(
            FixedMath.div(
              FixedMath.mul(
                FixedMath.fromInt(aimAngle / 2),
                FixedMath.PI),
              FixedMath.fromInt(180))),
          FixedMath.fromInt(hookLength));

        tipDy = FixedMath.mul(FixedMath.fromInt(2), tipDy);

        tipDy = FixedMath.mul(
          tipDy,
          FixedMath.sin(
            FixedMath.div(
              FixedMath.mul(
                FixedMath.fromInt(90 - (180 - Math.abs(aimAngle)) / 2),
                FixedMath.PI),
              FixedMath.fromInt(180))));

        // sin(a/2) is negative only when a < 0. Forcing a positive value negative keeps this
        // offset pointing up on both sides, so hookY = 53 + r + tipDy equals 53 + r·cos(a).
        if (aimAngle > 0 && tipDy > 0) {
          tipDy *= -1;
        }

        // hook tip position
        hookX = (int)FixedMath.toInt(FixedMath.add(FixedMath.fromInt(119), tipDx));
        hookY = hookLength + (int)FixedMath.toInt(
            FixedMath.add(FixedMath.fromInt(53), tipDy));
      }

      graphics.setColor(0xffffff);
      graphics.drawLine(119, 53, hookX, hookY);

      graphics.setColor(0xff0000);

      for (byte i = 0; i < 5; ++i) {
        // A hooked target follows the tip, centred 12 px below it. Free targets move fishVelX
        // px per frame.
        if (fishHooked[i]) {
          fishX[i] = hookX - widthOf(fishKind[i]) / 2;
          fishY[i] = hookY + 12 - heightOf(fishKind[i]) / 2;
        } else {
          fishX[i] += fishVelX[i];
          fishTick[i]++;

          // The two-frame animation toggles every 4 - fishVelX frames, so fishVelX must
          // never be 4. For example, a speed of 1 toggles every 3 frames and -1 every 5.
          if (fishTick[i] % (4 - fishVelX[i]) == 0) {
            fishFrame[i] = (byte)((fishFrame[i] + 1) % 2);
          }
          // A target is respawned only after it fully leaves the side it is moving toward.
          if ((fishX[i] > 240 && fishVelX[i] > 0) ||
              (fishX[i] < -widthOf(fishKind[i]) && fishVelX[i] < 0)) respawnFish(i);
        }

        // fishFrame (0 or 1) picks the frame within the strip. The last argument is 0 for
        // leftward travel and 2 otherwise.
        switch (fishKind[i]) {
        case 0:
          ImageUtil.drawTransformed(Resources.miniGameSheet.getImage(3), fishX[i], fishY[i] - 5,
              widthOf(fishKind[i])*fishFrame[i], 0,
              widthOf(fishKind[i]), 25, Graphics.TOP | Graphics.LEFT,
              fishVelX[i] < 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
          break;
        case 1:
          ImageUtil.drawTransformed(Resources.miniGameSheet.getImage(4), fishX[i], fishY[i],
              widthOf(fishKind[i])*fishFrame[i], 0,
              widthOf(fishKind[i]), 15, Graphics.TOP | Graphics.LEFT,
              fishVelX[i] < 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
          break;
        case 2:
          ImageUtil.drawTransformed(Resources.miniGameSheet.getImage(2), fishX[i], fishY[i] - 7,
              widthOf(fishKind[i])*fishFrame[i], 0,
              widthOf(fishKind[i]), 30, Graphics.TOP | Graphics.LEFT,
              fishVelX[i] < 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
          break;
        }
      }

      if (hookState == 2 && hookedFish == -1) {
        ImageUtil.drawTransformed(Resources.enemySheet.getImage(6),
            hookX - 16, hookY + 12 - 14,
            0, 0, 33, 28, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_NONE);
      }

      if (hookState != 3 || hookedFish != -1) {
        graphics.drawImage(Resources.miniGameSheet.getImage(6), hookX - 8, hookY, Graphics.TOP | Graphics.LEFT);
      }

      for (int i = 0; i < 5 - livesLost; ++i) {
        graphics.drawImage(Resources.miniGameSheet.getImage(6), 1 + i * 15,
            1, Graphics.TOP | Graphics.LEFT);
      }
      drawCounter(graphics, fishingCoins, 218, 1);
      drawNumber(graphics, 120, 10, timeLeft * 70 / 1000);

      // game over: save the best score and leave the minigame
      if (GameScreen.endRequested && GameScreen.finished) {
        releaseResources();
        if (fishingCoins > scores[2]) { // save score
          scores[2] = fishingCoins;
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

      timeLeft--;
      if (timeLeft <= 0
          ||
          livesLost >= 5) {
        hud.showStory("游戏结束！共获得金币" + fishingCoins + "枚。", true);
      }

      // Hook states: 0 swings, 1 extends, 2 retracts, 3 scores a catch or waits after a miss.
      // aimAngle bounces between about ±45, and the step flips each time a limit is reached.
      if (hookState == 0) {
        aimAngle += aimStep;

        if (aimAngle >= 45 ||
            aimAngle <= -45) {
          aimStep *= -1;
        }
      } else if (hookState == 1) {
        // Length grows 8 px per frame. Leaving the screen counts as a miss (hookedFish -1); a hit
        // from checkHookHit starts retracting with the target.
        hookLength += 8;
        if (hookX < 0 ||
            hookX > 240 ||
            hookY > 320) {
          hookedFish = -1;
          hookState = 2;
        } else if (checkHookHit()) hookState = 2;
      } else if (hookState == 2) {
        // A miss pulls back to a length of 5 and a catch to 50. On a miss the length is set back
        // to 50 only after the wait below.
        int target = (hookedFish == -1 ? 5 : 50);
        hookLength -= 8;
        if (hookLength <= target) {
          hookLength = target;
          hookState = 3;
          catchTick = 0;
          coinFrame = 0;
        }
      } else if (hookState == 3) {
        if (hookedFish != -1) {
          // The coin takes step catchTick / 2 of 5 from just below the hook tip toward (226, 10).
          // Each step lasts two frames.
          int pointX = GameScreen.lerpPoint(hookX, hookY + 8, 226, 10, 5, catchTick / 2)[0];
          int pointY = GameScreen.lerpPoint(hookX, hookY + 8, 226, 10, 5, catchTick / 2)[1];
          catchTick++;

          switch (catchTick) {
          case 0:
            coinFrame = 0;
            break;
          case 1:
            respawnFish(hookedFish);
            break;
          case 3: case 9:
            coinFrame = 1;
            break;
          case 6: case 12:
            coinFrame = 2;
            break;
          // Frame 14 ends a catch. Target frames 0, 1 and 2 are worth 3, 2 and 1 coins.
          case 14:
            int coins = 0;
            if (hookedFish != -1) {
              switch (fishKind[hookedFish]) {
              case 0: coins = 3; break;
              case 1: coins = 2; break;
              case 2: coins = 1; break;
              }
            }
            fishingCoins += coins;

            aimAngle = 0;
            hookedFish = -1;
            hookState = 0;
            break;
          }

          graphics.drawImage(Resources.miniGameSheet.getImage(8 + coinFrame),
              pointX + (coinFrame == 2 ? -11 : 0),
              pointY + (coinFrame == 1 ? 4 :
                (coinFrame == 2 ? 3 : 0)), Graphics.VCENTER | Graphics.HCENTER);
        } else {
          // After a miss the hook idles for 9 frames, then costs one of the 5 lives.
          if (catchTick >= 9) {
            livesLost++;
            aimAngle = 0;
            hookLength = 50;
            hookState = 0;
          }
          catchTick++;
        }
      }

      switch (app.game.GameCanvas.key) {
      case -5: case KEY_NUM5:
        if (hookState == 0) hookState = 1;
        break;
      default:
        break;
      }

      // Arrow keys change the angle and the length in every state, not only while swinging.
      switch (app.game.GameCanvas.delayKey) {
      case -4: case KEY_NUM6:
        aimAngle++;
        break;
      case -3: case KEY_NUM4:
        aimAngle--;
        break;
      case -2: case KEY_NUM8:
        hookLength += 10;
        break;
      case -1: case KEY_NUM2:
        hookLength -= 10;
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
      ImageUtil.drawRegion(graphics, image, posX - 17, y, 0, 0, 17, 16, Graphics.TOP | Graphics.HCENTER);
    }

    int i = 0;
    do {
      ImageUtil.drawRegion(graphics, image, posX - i * 17, y, value % 10 * 17, 0, 17, 16, Graphics.TOP | Graphics.HCENTER);
      value /= 10;
      i++;
    } while (value > 0);
  }

  private void drawMiniGameSelect(Graphics graphics) {
    hud.drawScrollingBackground(graphics);
    graphics.drawImage(hud.uiBundle.getImage(71), 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(hud.uiBundle.getImage(19), 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawImage(hud.uiBundle.getImage(73), 100, 6, Graphics.TOP | Graphics.HCENTER);
    int bestScore = scores[miniGameIndex];
    Image image = hud.uiBundle.getImage(44);
    int numDigits = 1;
    for (int val = bestScore; val / 10 > 0; val /= 10) {
      numDigits++;
    }
    // Same centring, around x = 140 with 11-px digits.
    int posX = 140 + (numDigits - 1) * 11 / 2;
    int digit = 0;
    do {
      ImageUtil.drawRegion(graphics, image, posX - digit * 11, 9, bestScore % 10 * 11, 0, 11, 15, Graphics.TOP | Graphics.HCENTER);
      bestScore /= 10;
      digit++;
    } while (bestScore > 0);
    // debug ..
    for (int i = 0; i < 4; ++i) {
      System.out.println("scores[" + i + "] = " + scores[i]);
    }
    hud.drawNextButton(true);
    hud.drawNextButton(false);
    int val;
    for (int i = 0; i < 4; ++i) {
      val = 29;
      // Image 29 is the unlocked icon strip and 30 the locked one. Column i is 24 px wide.
      if (!unlocked[i]) val++;
      ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(val), 48 * (i + 1), 50, 24 * i, 0, 24, 24, Graphics.TOP | Graphics.HCENTER);
    }
    val = 0;
    // Base picture per level: 0, 4, 6, 2. The next image is the locked variant.
    switch (miniGameIndex) {
    case 1: val = 4; break;
    case 2: val = 6; break;
    case 3: val = 2; break;
    }
    if (!unlocked[miniGameIndex]) val++;
    graphics.drawImage(Resources.friendSheet.getImage(val), 120, 195, Graphics.VCENTER | Graphics.HCENTER);
    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(48), 48 * (miniGameIndex + 1), 62, 34 * (animFrame / 3),
        0, 34, 34, Graphics.VCENTER | Graphics.HCENTER);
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
    case -6: case -5: case KEY_NUM5:
      if (unlocked[this.miniGameIndex]) {
        enteredLevel = this.miniGameIndex + 100;
        loadFinished = false;
        stageLoadProgress = 0;
        changeState(10);
        // bonusMode makes the minigames' game over return to state 19 instead of 16.
        bonusMode = true;
      } else if (!GameScreen.scrolling) {
        hud.showStory("未达到解锁条件！", false);
      }
      break;
    case -4: case KEY_NUM6:
      this.miniGameIndex++;
      if (this.miniGameIndex > 3) {
        this.miniGameIndex = 0;
      }
      break;
    case -3: case KEY_NUM4:
      this.miniGameIndex--;
      if (this.miniGameIndex < 0) {
        this.miniGameIndex = 3;
      }
      break;
    }
  }

  private void drawBottomRight(Graphics graphics) {
    graphics.drawImage(hud.uiBundle.getImage(2), 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void drawBottomLeft(Graphics graphics) {
    graphics.drawImage(hud.uiBundle.getImage(1), 1, 319, Graphics.BOTTOM | Graphics.LEFT);
  }

  private void drawIntroStory(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    int overflow, textHeight, showPicture, showText, canAdvance, stillScrolling;
    overflow = textHeight =  showPicture =  showText =  canAdvance =  stillScrolling = 0;
    // Text is wrapped only when index changes and is reused every frame after that.
    if (this.wrappedLines == null || this.lastIndex != index) {
      storyLine = storyTextBank.getLine(index);
      this.wrappedLines = app.game.TextResource.wrapText(storyLine, 220, 6);
      this.lastIndex = index;
    }
    if (this.wrappedLines != null) {
      // The first byte is treated as a line count at 18 px per line plus one. overflow is the
      // part past the 184-px window; 12 lines give 234 and an overflow of 50.
      textHeight = (this.wrappedLines[0] + 1) * 18;
    }
    if (textHeight > 184) overflow = textHeight - 184;
    switch (phase) {
    // scroll the text up
    case 0:
    case 2:
    case 4:
    case 6:
    case 8:
    case 10:
      showPicture = 1;
      if (fade < 15) fade++;
      showText = 1;
      this.storyScrollY++;
      // Scrolling stops at overflow + 182. After that, 15 more frames and a full fade are needed
      // before the line can be advanced.
      if (this.storyScrollY >= overflow + 182) {
        this.storyScrollY = overflow + 182;
        if (phase != 8) showPicture = 1;
        this.phaseTick++;
        if (phaseTick >= 15) {
          if (fade < 15) {
            fade++;
          } else {
            canAdvance = 1;
          }
        }
      } else stillScrolling = 1;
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
        if (phase != 9) showPicture = 1;
        fade--;
      } else {
        this.decorFrame++;
        this.phase++;
      }
      break;
    }
    if (showText != 0) {
      if (showPicture != 0) {
        // Text shows only in the band from y 118 to 302, below the picture.
        graphics.setClip(0, 118, 240, 184);
      } else {
        graphics.setClip(0, 0, 240, 302);
      }
      int speakerOffset = 0;
      // A speaker name takes one 18-px line and pushes the text down.
      if (Resources.storyLineSpeakers[index] != 0) {
        graphics.setColor(0xffffff);
        graphics.drawString(Resources.characterNames[Resources.storyLineSpeakers[index]]+"：", 10, 320 - storyScrollY, Graphics.TOP | Graphics.LEFT);
        speakerOffset = 18;
      }
      this.drawWrappedText(graphics, storyLine, 10, 320 - storyScrollY + speakerOffset, Graphics.TOP | Graphics.LEFT, 0xffffff);
      graphics.setClip(0, 0, 240, 320);
    }
    if (showPicture != 0) {
      graphics.drawImage(Resources.juSheet.getImage(this.decorFrame), 120, 20, Graphics.TOP | Graphics.HCENTER);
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
    if (canAdvance != 0) this.drawBottomLeft(graphics);
    switch (app.game.GameCanvas.key) {
    case -7:
      this.coinCount = 0;
      this.livesLeft = 2;
      this.enteredLevel = 0;
      loadFinished = false;
      stageLoadProgress = 0;
      changeState(10);
      break;
    case -6:
    case -5:
    case KEY_NUM5:
      if (canAdvance != 0) {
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
            this.coinCount = 0;
            this.livesLeft = 2;
            this.enteredLevel = 0;
            loadFinished = false;
            stageLoadProgress = 0;
            changeState(10);
            return;
          } else {
            this.index++;
            // Only these indices reset the scroll. 23 and 25 keep the current picture, and the
            // others also start a fade. Any other index keeps storyScrollY and phaseTick, so its line
            // is clamped straight to its end and can be advanced at once.
            if (this.index == 15 ||
                this.index == 22 ||
                this.index == 23 ||
                this.index == 24 ||
                this.index == 25 ||
                this.index == 26) {
              if (this.index != 23 && this.index != 25) this.phase++;
              this.storyScrollY = 0;
              this.phaseTick = 0;
            }
          }
          break;
        }
      }
      break;
    }
    // While text is still scrolling, holding 5 adds one more pixel per frame.
    if (stillScrolling != 0) {
      switch (app.game.GameCanvas.delayKey) {
      case -5: case KEY_NUM5:
        storyScrollY++;
        break;
      }
    }
  }

    private void drawEndingStory( Graphics g )
	{
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, 240, 320 );
		int showPicture = 0;
		int showText = 0;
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
				showPicture = 1;
				if ( this.fade < 15 )
				{
					this.fade++;
				}
			}
			showText = 1;
			this.storyScrollY = 182;
			if ( this.storyScrollY >= 182 )
			{
				this.storyScrollY = 182;
				showPicture = 1;
				// phaseTick counts frames in the phase. After 15 of them the grid fades out, and
				// the next button appears only once fade reaches 15 and a story line remains.
				this.phaseTick++;
				if ( this.phaseTick >= 15 )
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
				showPicture = 1;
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
			this.storyLine = this.storyTextBank.getLine( this.index );
			this.wrappedLines = TextResource.wrapText( this.storyLine, 220, 6 );
			this.lastIndex = this.index;
		}
		if ( showText != 0 )
		{
			if ( this.index <= 13 )
			{
				g.setClip( 0, 0, 240, 302 );
				int hasSpeaker = 0;
				// An entry of 0 means no speaker. Otherwise the name line pushes the text down 18
				// px.
				if ( Resources.endingSpeakers[this.index] != 0 )
				{
					g.setColor( 16777215 );
					g.drawString( new StringBuffer().append( Resources.characterNames[Resources.endingSpeakers[this.index]] ).append( "：" ).toString(), 10, 320 - this.storyScrollY, Graphics.TOP | Graphics.LEFT );
					hasSpeaker = 1;
				}
				drawWrappedText( g, this.storyLine, 10, 320 - this.storyScrollY + ( ( hasSpeaker != 0 ) ? 18 : 0 ), 20, 16777215 );
				g.setClip( 0, 0, 240, 320 );
			}
			else
			{
				g.setColor( 16777215 );
				g.drawString( "游戏结束！", 120, 160, Graphics.TOP | Graphics.HCENTER );
			}
		}
		if ( showPicture != 0 )
		{
			g.drawImage( Resources.juSheet.getImage( this.decorFrame ), 120, 20, Graphics.TOP | Graphics.HCENTER );
		}
		g.setColor( 0x000000 );
		// A 16 x 7 grid of 15-px cells covers y 20 to 125. Each cell shrinks by fade, so fade 0
		// hides the area and fade 15 draws nothing.
		for ( int i = 0; i < 16; i++ )
		{
			for ( int j = 0; j < 7; j++ )
			{
				g.fillRect( i * 15, j * 15 + 20, 15 - this.fade, 15 - this.fade );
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
		// Confirm keys act only while the next button is shown.
		case KEY_NUM5:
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
					System.out.println( "strIndex = " + this.index );
					System.out.println( "cntStart = " + this.phase );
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

    private void drawTunnels( Graphics g, boolean isBossAtlas )
    {
        switch ( GameCanvas.stageId )
        {
        case 2:
        case 4:
        case 7:
            if ( isBossAtlas )
            {
                ImageUtil.drawRegion( g, Resources.elementSheet.getImage( 10 ), this.shrinkGate.posX + GameCanvas.cameraX, this.shrinkGate.posY + GameCanvas.cameraY, 0, 0, 9, 50, Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                ImageUtil.drawRegion( g, Resources.elementSheet.getImage( 10 ), this.shrinkGate.posX + GameCanvas.cameraX + 6, this.shrinkGate.posY + GameCanvas.cameraY, 9, 0, 63, 50, Graphics.TOP | Graphics.LEFT );
            }
            if ( this.growGate != null )
            {
                if ( isBossAtlas )
                {
                    ImageUtil.drawRegion( g, Resources.elementSheet.getImage( 11 ), this.growGate.posX + GameCanvas.cameraX, this.growGate.posY + GameCanvas.cameraY, 0, 0, 5, 50, Graphics.TOP | Graphics.LEFT );
                }
                else
                {
                    ImageUtil.drawRegion( g, Resources.elementSheet.getImage( 11 ), this.growGate.posX + GameCanvas.cameraX + 3, this.growGate.posY + GameCanvas.cameraY, 5, 0, 67, 50, Graphics.TOP | Graphics.LEFT );
                }
            }
            break;
        }
    }

    private void markChecked( int index )
    {
        // Indexes past the end are ignored; a negative one throws.
        if ( index > this.itemsSeen.length - 1 )
        {
            return;
        }
        if ( !this.itemsSeen[index] )
        {
            this.itemsSeen[index] = true;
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
