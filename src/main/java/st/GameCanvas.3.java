/*
 * Drives a 240 by 320 game canvas one frame at a time: drawGame either advances a stage load by
 * one step or paints the current screen and a fade overlay. While redrawNeeded is false, each call
 * runs the load step chosen by frameRate / 5, then paints a progress bar and a moving figure, so a
 * stage load is spread over about thirty frames. Once loading ends, cellSize selects which screen
 * painter runs. The fade block at the end raises currentLevel toward 255 while a transition is
 * pending, then calls changeState with nextState, and may respawn the player or restart the load.
 * Most loaded state lives in instance fields, but stageId, frameRate, player, the camera offsets
 * and several sprite arrays are static and shared.
 */
package st;

import java.util.Vector;

import app.core.game.Engine;
import app.game.TextResource;
import app.game.TileMap;
import app.resource.PackedImageBank;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public int[] scores;
    /**
     * Slots 0 to 3 are set when stages 100 to 103 begin loading.
     */
    public boolean[] unlocked;
    public boolean[] keyStates;
    public boolean[] carUnlocked;
    private static boolean paused;
    private static boolean musicEnabled;
    private static boolean fullscreen;
    private static boolean debugMode;
    public boolean bonusMode;
    /**
     * True while a fade transition is pending; the end of drawGame raises currentLevel by 25 per
     * frame until it reaches 255, then clears this flag and switches state.
     */
    private boolean scrolling;
    private Image backgroundImage;
    /**
     * Used here as the fade overlay amount, kept between 1 and 255; at 1 no overlay is drawn and
     * the state 14 message runs. Load step 0 resets it to 1.
     */
    public int currentLevel;
    /**
     * State handed to changeState when a fade completes; load step 1 sets it to -1. The values 10
     * and 19 also release resources, and 10 restarts the stage load.
     */
    private int nextState;
    /**
     * When set at the moment a fade completes, the player is respawned before the state changes.
     */
    private boolean gameOver;
    /**
     * Figure shown on the loading screen; load step 0 creates it just off the left edge, and each
     * loading frame moves it 10 pixels right.
     */
    private Hero dialog;
    /**
     * Extra stage actors built at load step 5: one Layout on stage 1, and one to three sprites on
     * stages 2 through 7.
     */
    private Combatant[] sprites;
    private static Hero player;
    private static boolean chasing;
    /**
     * Player spawn point, set per stage at load step 4.
     */
    private int originX;
    private int originY;
    /**
     * Respawn x used when no checkpoint is set; every stage branch that sets it gives it the same
     * value as originX.
     */
    private int leftLimit;
    /**
     * Used as the stage's ground line before baseY is added; a respawn places the player's bottom
     * edge at cameraMode + baseY.
     */
    private int cameraMode;
    private boolean levelComplete;
    private int bonus;
    /**
     * Vertical shift added to each per-stage ground line below.
     */
    private int baseY;
    private int screenWidth;
    private int floorY;
    /**
     * Screen x at which the camera holds the player, recomputed at load step 4 from screenWidth
     * and the player's width.
     */
    private int viewLeft;
    /**
     * Screen y at which the camera holds the player: floorY minus 80 minus the player's height.
     */
    private int cameraTargetY;
    /**
     * Camera offsets: cameraX is savedViewLeft minus the player's x and is kept at or below 0;
     * cameraY is cameraTargetY minus the player's y.
     */
    private static int cameraX;
    private static int cameraY;
    private static int savedViewLeft;
    private int cameraOffsetX;
    private int playerY;
    private int dragStart;
    /**
     * Stage bounds: the tile map's width and height, or a fixed 240 by 320 on stages 100, 102 and
     * 104.
     */
    private int floorY2;
    private int ceilingY;
    /**
     * Stage being loaded or played, copied from enteredLevel at load step 0; the branches below
     * handle ids 0 to 14 and 100 to 104.
     */
    public static int stageId;
    public int enteredLevel;
    private String message;
    public int lives2;
    /**
     * A value of 0 means no checkpoint, and a respawn then falls back to leftLimit and the ground
     * line.
     */
    private int checkpointX;
    private int checkpointY;
    /**
     * Forced to 2 at load step 1 when it is negative, and set to 2 again when the player chooses
     * to continue.
     */
    public int comboCount3;
    public static int level;
    private static Combatant[] enemies;
    private Combatant[] bullets;
    public static Vector effects;
    private static Vector pendingSprites;
    private int fireCounter;
    public static Combatant activeMenu;
    private Combatant bossSprite;
    private Combatant anchorSprite;
    private static Combatant exitSprite;
    private static Combatant[] gameSprites;
    private int animTick;
    private Combatant bossSprite2;
    private int animationPhase;
    /**
     * On stage 1, load step 4 refills these three arrays with 35 random entries each.
     */
    private byte[] saveData;
    private int[] scoreTable;
    private int[] timeTable;
    private boolean iconShown;
    private boolean levelLoaded;
    private TextResource mapLoader;
    private static int bgmId;
    private TileMap tileMap;
    private TileMap altTileMap;
    /**
     * Overlay tile layers from load step 8; offsetX, columnOffsets, platformW and heights run in
     * parallel with this array, with one slot per layer.
     */
    private TileMap[] fontImages;
    private int cursorX;
    private int cursorY;
    /**
     * The post-load switch in drawGame dispatches on this value; load step 0 sets it to 10, which
     * starts the stage music and moves on to the story or play state.
     */
    private int cellSize;
    private int blinkTick;
    private GameAssets hud;
    private int bottomY;
    private Combatant[] bossMenus;
    private Vector spriteList;
    private boolean dialogOpen;
    /**
     * Fixed stage props built at load step 8, two on stage 0 and five on stage 5; other stages
     * leave the array as it was.
     */
    private LevelTable[] actors;
    private int[] offsetX;
    private int[] columnOffsets;
    private int[] platformW;
    private int[] heights;
    private int cursor;
    private boolean bossFight;
    private int comboCount2;
    /**
     * False while the staged load runs. It becomes true when frameRate reaches 152, and it is set
     * false together with frameRate 0 to start a new load.
     */
    public boolean redrawNeeded;
    private int bossState;
    private boolean bossWaiting;
    private int bossTimer;
    private String hudLabel;
    private byte gameMode;
    private boolean[] collectedKeys;
    /**
     * Frame counter for the state 14 message; the message holds until 20 frames, and the state
     * returns to 0 at 30.
     */
    private int messageTimer2;
    /**
     * Slide distance of the state 14 message, which grows by 20 each frame.
     */
    private int leftBound;
    /**
     * Slide distance of the continue image in state 12, which grows by 10 each frame up to 120
     * plus half the image width.
     */
    private int animationSpeed;
    private int animationLength;
    private boolean bossMoving;
    /**
     * Story lines chosen at load step 6; rawData is set only for stages 0 to 4 and stays null for
     * the others.
     */
    private String[] texts;
    private byte[] rawData;
    private int bonusStage;
    /**
     * Vertical scroll of the state 4 banner text; each completed bounce lowers it by 18, one line
     * height.
     */
    private int keyHoldTimer;
    private int selectedSlot;
    private boolean bouncing;
    /**
     * Extra upward shift of the banner text, which grows by 4 per frame during a bounce.
     */
    private int cancelCount;
    private int battleMode;
    /**
     * Banner slide position in state 4, capped at 72.
     */
    private int dialogY;
    public boolean[] doorOpen;
    /**
     * Load progress counter. Each loading frame adds 5 and it is capped at 152; frameRate / 5
     * picks the load step, and the value is also the progress bar's width in pixels.
     */
    public static int frameRate;
    /**
     * Element 0 holds the message's line count and sets the height of the state 14 band.
     */
    private byte[] wrappedLines;
    private int bossHealth;
    private int cursorIndex2;
    private int jumpTimer;
    private int fireTimer;
    private int obstacleX;
    private int obstacleFrame;
    private int lightLevel;
    private int dropOffset;
    private int dayTimer;
    private boolean invincible;
    private boolean dead;
    private boolean inventoryOpen;
    private int blockCount2;
    private int aimAngle;
    private byte craftingType;
    private int blinkTick3;
    private int effectKind;
    /**
     * Five parallel bullet slots used only on stage 102; load step 3 allocates them and resets
     * each slot through initBullet.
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

    /**
     * Runs once per frame. Until redrawNeeded is true it performs one load step, paints the
     * loading screen and returns early; after that it applies any pending state, paints the screen
     * chosen by cellSize, and updates the fade overlay.
     */
    public final void drawGame(Graphics graphics) {
        if (!redrawNeeded) {
            // The stage is loaded one step per frame while the progress bar fills.
            Graphics gfx = graphics;
            GameCanvas self = this;
            // The step is chosen before frameRate advances, so steps 0 to 9 run on the first ten
            // calls (frameRate 0, 5, ..., 45) and later calls only repaint the bar. A load has to
            // begin with frameRate at 0 so that step 0 creates dialog before the code below moves
            // it.
            switch (GameCanvas.frameRate / 5) {
                case 0:
                    Engine.stopEffect();
                    GameCanvas.stageId = self.enteredLevel;
                    // Puts the fade overlay at its resting minimum.
                    self.currentLevel = 1;
                    // State 10 is picked up by the post-load switch once loading ends.
                    self.cellSize = 10;
                    // Stages 100 to 103 record that they were reached: check index 12 to 15,
                    // unlocked slot 0 to 3, and a save write carrying the same slot number.
                    switch (GameCanvas.stageId) {
                        case 100:
                            self.markChecked(12);
                            self.unlocked[0] = true;
                            Engine.writeSaveBits(1, 100, 0);
                            break;
                        case 101:
                            self.markChecked(13);
                            Engine.writeSaveBits(1, 100, 1);
                            self.unlocked[1] = true;
                            break;
                        case 102:
                            self.markChecked(14);
                            Engine.writeSaveBits(1, 100, 2);
                            self.unlocked[2] = true;
                            break;
                        case 103:
                            self.markChecked(15);
                            Engine.writeSaveBits(1, 100, 3);
                            self.unlocked[3] = true;
                            break;
                    }
                    self.hud.resetHud();
                    self.dialog = new Hero((byte) 0);
                    self.dialog.direction = 0;
                    // Starts one body width plus 10 pixels left of the screen; at 10 pixels per
                    // frame it moves about 310 pixels over the roughly 31 loading frames.
                    self.dialog.posX = -self.dialog.width - 10;
                    self.dialog.posY = 110;
                    self.dialog.setFrame((byte) 1);
                    self.dialog.setAction((byte) 1);
                    break;
                case 1:
                    // Step 1 clears the per-run flags, boss state, camera drift and checkpoint, so
                    // nothing carries over from the previous stage.
                    GameAssets.pauseRequested = false;
                    GameAssets.menuRequested = false;
                    self.bossMoving = false;
                    self.bossState = 0;
                    self.bossTimer = 0;
                    self.bossWaiting = false;
                    self.cursor = 0;
                    self.comboCount2 = 0;
                    self.bossFight = false;
                    chasing = false;
                    self.cameraOffsetX = 0;
                    self.playerY = 0;
                    self.dragStart = 0;
                    self.levelComplete = false;
                    self.bonus = 0;
                    self.battleMode = 0;
                    self.animationLength = 0;
                    self.levelLoaded = false;
                    bgmId = 0;
                    self.gameMode = 0;
                    self.scrolling = false;
                    self.nextState = -1;
                    self.checkpointX = 0;
                    self.checkpointY = 0;
                    self.keyHoldTimer = 0;
                    self.bonusStage = 0;
                    self.animationPhase = 0;
                    self.blinkTick = 0;
                    self.clearKeyFlags();
                    if (self.comboCount3 < 0) {
                        self.comboCount3 = 2;
                    }
                    // lives2 takes its start value from the static level.
                    self.lives2 = level;
                    break;
                case 2:
                    try {
                        self.tileMap = new TileMap(GameCanvas.stageId);
                        self.tileMap.loadMap(GameCanvas.stageId);
                        // These three stages use a fixed 240 by 320 area in place of the map's
                        // size.
                        if (GameCanvas.stageId == 102 || GameCanvas.stageId == 100 || GameCanvas.stageId == 104) {
                            self.floorY2 = 240;
                            self.ceilingY = 320;
                        } else {
                            self.floorY2 = self.tileMap.mapWidth;
                            self.ceilingY = self.tileMap.mapHeight;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // Step 3 resets the state used by each stage from 100 to 103; on stage 102 it
                    // also builds five bullet slots, each reset through initBullet.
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
                    // Weapon and NPC assets load for every stage, including those with no branch
                    // above.
                    Assets.loadWeapon(GameCanvas.stageId);
                    Assets.loadNpc();
                    break;
                case 4:
                    // Stages 0 to 3 and 5 to 7 load the extra tile map 20 and the sprite lists
                    // from the two entries of the "door" bank; stage 4 is left out.
                    switch (GameCanvas.stageId) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                            self.altTileMap = new TileMap(20);
                            try {
                                self.altTileMap.loadMap(20);
                            } catch (Exception expected) { }

                            self.spriteList = new Vector();
                            PackedImageBank bank = null;
                            try {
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
                            Assets.loadOrang();
                            break;
                    }
                    // Stage 101 uses hero type 2 and stage 103 uses type 3; every other stage uses
                    // type 0.
                    int heroType = 0;
                    switch (GameCanvas.stageId) {
                        case 101:
                            heroType = 2;
                            break;
                        case 103:
                            heroType = 3;
                            break;
                    }
                    player = null;
                    player = new Hero((byte) heroType);
                    // With a 240 wide screen and a 20 pixel wide player this gives 60 - 10 = 50.
                    self.viewLeft = self.screenWidth / 4 - player.width / 2;
                    savedViewLeft = self.viewLeft;
                    self.cameraTargetY = self.floorY - 80 - player.height;
                    // Each branch sets the ground line in cameraMode and places the player so its
                    // bottom rests on it plus baseY. Stages 7, 11 and 104 cancel baseY, which
                    // gives fixed grounds of 247, 510 and 264. Stages without a branch keep their
                    // earlier values.
                    switch (GameCanvas.stageId) {
                        case 0:
                            // collectedKeys is sized per stage; stages without an allocation here
                            // keep the previous array.
                            self.collectedKeys = new boolean[7];
                            self.hudLabel = "";
                            self.originX = 24;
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
                            // The random ranges end at 240 and 320, matching the 240 by 320 area
                            // painted on this canvas.
                            for (int i = 0; i < 35; i++) {
                                self.saveData[i] = (byte) Engine.randomInt(0, 2);
                                self.scoreTable[i] = Engine.randomInt(0, 240);
                                self.timeTable[i] = Engine.randomInt(0, 320);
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
                            // Stage 103 sets its spawn directly, and a respawn there uses
                            // cameraMode 48 in place of this y.
                            self.originX = 23;
                            self.originY = 17;
                            self.leftLimit = self.originX;
                            self.cameraMode = 48;
                            break;
                        case 104:
                            self.originX = 45;
                            self.originY = 250 + self.baseY - (self.baseY - 6) + 8 - player.height;
                            self.leftLimit = self.originX;
                            self.cameraMode = 250 - (self.baseY - 6) + 8;
                            // The crate is centred on x 120, with its bottom edge at y 110.
                            self.bossSprite2 = new Crate((byte) 0, 120 - Crate.sizeOf((byte) 0)[0] / 2, 110 - Crate.sizeOf((byte) 0)[1]);
                            break;
                    }
                    player.posX = self.originX;
                    player.posY = self.originY;
                    // With savedViewLeft 50 and spawn x 24, 50 - 24 = 26 is clamped to 0, so the
                    // view stays at the stage's left edge until the player passes x 50.
                    cameraX = savedViewLeft - player.posX;
                    if (cameraX > 0) {
                        cameraX = 0;
                    }
                    cameraY = self.cameraTargetY - player.posY;
                    player.prevX = player.posX;
                    player.prevY = player.posY;
                    // On stage 7 bottomY follows the starting cameraY; other stages derive it from
                    // cameraTargetY and a fixed 351 minus the player's height.
                    if (GameCanvas.stageId == 7) {
                        self.bottomY = cameraY;
                    } else {
                        self.bottomY = self.cameraTargetY - (351 - player.height);
                    }
                    break;
                case 5:
                    // The logged stage number is stageId + 1.
                    String s = new StringBuffer().append("加载关卡【").append(GameCanvas.stageId + 1).append("】数据...").toString();
                    System.out.println(s);
                    boolean bl = true;

                    int itemData = -1;
                    int enemyData = -1;
                    int mapData = -1;
                    // Most stages read three consecutive entries of the 40-entry "da" bank in the
                    // order map, enemy, item; stage 0, for example, reads 3, 4 and 5. An entry
                    // left at -1 is skipped.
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
                        // These stages skip the bank entirely.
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
                        // Stage 103 reads only its map entry, so its items and enemies are not
                        // loaded here.
                        case 103:
                            mapData = 36;
                            break;
                    }
                    if (bl) {
                        try {
                            PackedImageBank areaBank = new PackedImageBank("da", 40, 0);
                            areaBank.closeStream();
                            // Each log line prints the length of the array that the read just
                            // before it filled.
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
                            // Clears the bank cache once all three reads have finished.
                            areaBank.clearCache();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Cars and scrolling are set up for every stage, whether or not the bank was
                    // read.
                    self.loadCarsForStage(GameCanvas.stageId);
                    self.setupScroll();
                    // Stages 2, 4 and 7 place a type 17 spring at a fixed spot, and stage 7 adds a
                    // second spring of type 23.
                    switch (GameCanvas.stageId) {
                        case 2:
                            self.bossSprite = new Spring((byte) 17, 1626, 205);
                            break;
                        case 4:
                            self.bossSprite = new Spring((byte) 17, 2690, 463);
                            break;
                        case 7:
                            self.bossSprite = new Spring((byte) 17, 2617, 365);
                            self.anchorSprite = new Spring((byte) 23, 3200, 246);
                            break;
                    }
                    self.initParticles();
                    switch (GameCanvas.stageId) {
                        case 1:
                            self.sprites = new Combatant[1];
                            self.sprites[0] = new Layout((byte) 6, 300, 264 + self.baseY - Layout.sizeOf((byte) 6)[1], 0, 0);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            // One hero sprite, plus a second actor on stages 4 and 5 and two more
                            // on stages 6 and 7.
                            int playerSprites = 1;
                            if (GameCanvas.stageId == 4 || GameCanvas.stageId == 5) {
                                playerSprites++;
                            } else if (GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                playerSprites += 2;
                            }
                            self.sprites = new Combatant[playerSprites];
                            self.sprites[0] = new Hero((byte) 1);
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
                            // The hero's y uses a fixed height of 51 rather than the sprite's own
                            // height.
                            self.sprites[0].posY = groundY + self.baseY - 51;
                            self.sprites[0].direction = 0;
                            // The hero faces direction 1 on stages 3, 4 and 5 and direction 0 on
                            // stages 2, 6 and 7.
                            if (GameCanvas.stageId != 2 && (GameCanvas.stageId == 3 || GameCanvas.stageId == 4 || GameCanvas.stageId == 5)) {
                                self.sprites[0].direction = 1;
                            }
                            // The second actor stands at x 110, or x 130 on stages 6 and 7, with
                            // its bottom on the ground line.
                            if (GameCanvas.stageId == 4 || GameCanvas.stageId == 5 || GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                self.sprites[1] = new LevelTable((byte) 0);
                                self.sprites[1].posX = 110;
                                if (GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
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
                                // Subtracting its own height puts its bottom edge on the ground
                                // line.
                                self.sprites[1].posY -= LevelTable.sizeOf((byte) 0)[1];
                                self.sprites[1].direction = 1;
                            }
                            // Stages 6 and 7 add a third actor at x 100, placed on the same ground
                            // line.
                            if (GameCanvas.stageId == 6 || GameCanvas.stageId == 7) {
                                self.sprites[2] = new LevelTable((byte) 1);
                                self.sprites[2].posX = 100;
                                if (GameCanvas.stageId == 6) {
                                    self.sprites[2].posY = 288 + self.baseY;
                                } else {
                                    self.sprites[2].posY = 240 + self.baseY - (self.baseY - 7);
                                }
                                self.sprites[2].posY -= LevelTable.sizeOf((byte) 1)[1];
                                self.sprites[2].direction = 1;
                            }
                            break;
                    }
                    break;
                case 6:
                    // Step 6 resets the story cursor and picks that stage's lines and flags;
                    // stages without a branch end up with both set to null.
                    self.bonusStage = 0;
                    self.dialogY = 0;
                    self.animationPhase = 0;
                    self.selectedSlot = 0;
                    self.texts = null;
                    self.rawData = null;
                    switch (GameCanvas.stageId) {
                        case 0:
                            self.texts = Assets.storyLines0;
                            self.rawData = Assets.storyFlags0;
                            break;
                        case 1:
                            self.texts = Assets.storyLines1;
                            self.rawData = Assets.storyFlags1;
                            break;
                        case 2:
                            self.texts = Assets.storyLines2;
                            self.rawData = Assets.storyFlags2;
                            break;
                        case 3:
                            self.texts = Assets.storyLines3;
                            self.rawData = Assets.storyFlags3;
                            break;
                        case 4:
                            self.texts = Assets.storyLines4;
                            self.rawData = Assets.storyFlags4;
                            break;
                        case 5:
                            self.texts = Assets.storyLines5;
                            break;
                        case 6:
                            self.texts = Assets.storyLines6;
                            break;
                        case 7:
                            self.texts = Assets.storyLines7;
                            break;
                        case 100:
                            self.texts = Assets.storyLines100;
                            break;
                        case 101:
                            self.texts = Assets.storyLines101;
                            break;
                        case 102:
                            self.texts = Assets.storyLines102;
                            break;
                        case 103:
                            self.texts = Assets.storyLines103;
                            break;
                        case 104:
                            self.texts = Assets.storyLines104;
                            break;
                    }
                    break;
                case 7:
                    // Steps 7 and 9 hand the stage off to Assets to prepare and then to finish
                    // loading.
                    Assets.prepareStage(GameCanvas.stageId);
                    break;
                case 8: {
                    // Overlay layers load only when overlaysEnabled() allows it; each stage with
                    // layers reads layerCount consecutive map ids starting at firstLayerId.
                    if (overlaysEnabled()) {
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
                        // Stage 1 and any unlisted stage get zero-length arrays, so no layer loads
                        // for them.
                        self.fontImages = new TileMap[layerCount];
                        self.offsetX = new int[layerCount];
                        self.columnOffsets = new int[layerCount];
                        self.platformW = new int[layerCount];
                        self.heights = new int[layerCount];
                        for (int i = 0; i < layerCount; i++) {
                            try {
                                self.fontImages[i] = new TileMap(firstLayerId + i);
                                self.fontImages[i].loadMap(firstLayerId + i);
                                // The stage's offsets are written on every pass of the loop, and
                                // all layers are filled in the first pass.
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
                                for (int j = 0; j < self.fontImages[i].pointX.length; j++) {
                                    // For stage 2, layer 1 (map 52) moves a point at (10, 20) to
                                    // (3034, 164).
                                    self.fontImages[i].pointX[j] += self.offsetX[i];
                                    self.fontImages[i].pointY[j] += self.columnOffsets[i];
                                }
                            } catch (Exception expected) { }
                        }
                    }
                    switch (GameCanvas.stageId) {
                        case 0:
                            self.actors = new LevelTable[2];
                            self.actors[0] = new LevelTable((byte) 4, 1523, 101);
                            self.actors[1] = new LevelTable((byte) 4, 2263, 77);
                            break;
                        case 5:
                            self.actors = new LevelTable[5];
                            self.actors[0] = new LevelTable((byte) 4, 1453, 291);
                            self.actors[1] = new LevelTable((byte) 4, 1676, 291);
                            self.actors[2] = new LevelTable((byte) 4, 2003, 195);
                            self.actors[3] = new LevelTable((byte) 4, 2856, 291);
                            self.actors[4] = new LevelTable((byte) 4, 3336, 172);
                            break;
                    }
                    break;
                }
                case 9:
                    Assets.completeStageLoad(GameCanvas.stageId);
                    break;
            }
            // Each loading frame clears the whole 240 by 320 screen before the bar is drawn.
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 320);
            GameCanvas.frameRate += 5;
            self.dialog.posX += 10;
            // frameRate goes from 150 to 155 on the 31st call and is clipped to 152, which ends
            // loading.
            if (GameCanvas.frameRate >= 152) {
                GameCanvas.frameRate = 152;
                self.redrawNeeded = true;
            }
            int progress = GameCanvas.frameRate;
            self.hud.paintBackdrop(gfx);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so x 120 centres the image
            // horizontally.
            gfx.drawImage(self.hud.images.getImage(38), 120, 160, 17);
            // The bar is clipped to progress pixels wide; at the full 152 it runs from x 44 to
            // 196, centred on 120.
            DrawUtil.drawClipped(gfx, self.hud.images.getImage(39), 44, 163, 0, 0, progress, 5, 20);
            gfx.drawImage(self.hud.images.getImage(40), 120, 210, 17);
            // On the last loading frame the figure is neither drawn nor updated.
            if (!self.redrawNeeded) {
                self.dialog.draw(gfx, 0, 0);
                self.dialog.update(0, 0);
            }
            return;
        }
        // From this point the stage is loaded, and the painted screen depends on cellSize.
        applyPendingState();
        switch (cellSize) {
            case 0:
                // State 0 is play; key code -6 switches it to state 1.
                if (dialogOpen) {
                    paintWorld(graphics);
                } else {
                    drawScreen(graphics);
                }
                switch (Engine.lastKey) {
                    case -6:
                        changeState(1);
                        break;
                }
                break;
            case 1:
                this.paintMenu(graphics);
                break;
            // State 4 slides a banner down, and once it is fully open it shows clipped scrolling
            // text and a blinking icon.
            case 4: {
                drawScreen(graphics);
                Graphics gfx = graphics;
                GameCanvas self = this;
                boolean bannerOpen = false;
                self.drawBanner(gfx, 0, self.dialogY, (byte) 1);
                // The banner is drawn at y 0, 10, ..., 70, and then at 72; the eighth call caps it
                // and opens the text.
                self.dialogY += 10;
                if (self.dialogY > 72) {
                    self.dialogY = 72;
                    bannerOpen = true;
                }
                if (bannerOpen) {
                    // The text is limited to a 36 pixel strip, so only the lines that keyHoldTimer
                    // scrolls into view appear.
                    gfx.setClip(0, 2, 240, 36);
                    self.drawWrappedText(gfx, self.hudLabel, 5, 0 + self.keyHoldTimer + 2 - self.cancelCount, 20, 0);
                    gfx.setClip(0, 0, 240, 320);
                    // Once open, the icon sits at y 46; its flag is true while selectedSlot is 2
                    // or less.
                    self.drawBlinkIcon(gfx, 190, 0 + self.dialogY - 26, self.selectedSlot <= 2);
                    if (self.bouncing) {
                        // A bounce takes five frames (4, 8, 12, 16, 20), then its 18 pixels move
                        // into keyHoldTimer and cancelCount returns to 0.
                        self.cancelCount += 4;
                        if (self.cancelCount >= 18) {
                            self.keyHoldTimer -= 18;
                            self.cancelCount = 0;
                            self.bouncing = false;
                        }
                    }
                }
                break;
            }
            case 10:
                if (redrawNeeded) {
                    // Stages 0, 3 and 5 use the first music track, and every other stage uses the
                    // second.
                    Engine.startEffect(GameCanvas.stageId == 0
                            || GameCanvas.stageId == 3 || GameCanvas.stageId == 5 ? GameAssets.stageMusicA : GameAssets.stageMusicB);
                    // Stages 0 to 7 and 100 to 104 open with their story in state 13; every other
                    // id goes straight to play in state 0.
                    if (GameCanvas.stageId > 7 && GameCanvas.stageId != 100 && GameCanvas.stageId != 102
                            && GameCanvas.stageId != 101 && GameCanvas.stageId != 103 && GameCanvas.stageId != 104) {
                        changeState(0);
                    } else {
                        changeState(13);
                    }
                    // For this one frame the loading screen is repainted with a full bar.
                    hud.images.refresh();
                    int progress = GameCanvas.frameRate;
                    hud.paintBackdrop(graphics);
                    graphics.drawImage(this.hud.images.getImage(38), 120, 160, 17);
                    DrawUtil.drawClipped(graphics, this.hud.images.getImage(39), 44, 163, 0, 0, progress, 5, 20);
                    graphics.drawImage(this.hud.images.getImage(40), 120, 210, 17);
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
                self.hud.paintBackdrop(gfx);
                Image image = self.hud.images.getImage(25);
                int width = image.getWidth();
                int height = image.getHeight();
                int top = 160 - height;
                // The image enters from the right and stops when its centre reaches x 120; a 100
                // pixel wide image starts at 290 minus animationSpeed.
                gfx.drawImage(image, 240 + width / 2 - self.animationSpeed, top, 17);
                self.animationSpeed += 10;
                if (self.animationSpeed >= 120 + width / 2) {
                    self.animationSpeed = 120 + width / 2;
                    // The prompt and soft keys appear only once the image has stopped.
                    GameAssets.drawOutlinedText(gfx, "继续游戏？", 120, top + height + 18, 17, 15988227, 16160);
                    self.hud.drawSoftKey(false);
                    self.hud.drawSoftKey(true);
                    switch (Engine.lastKey) {
                        // Key code -7 leaves for screen 2 and loads the cover.
                        case -7:
                            self.releaseResources();
                            GameAssets.switchScreen(2);
                            Assets.loadCover();
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // Key codes -6, -5 and 53 reload the stage with comboCount3 reset to
                            // 2, which starts the staged load again from frameRate 0.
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
                drawStory(graphics);
                break;
            case 14: {
                drawScreen(graphics);
                Graphics gfx = graphics;
                GameCanvas self = this;
                // The message runs only after the fade overlay has fully cleared.
                if (currentLevel == 1) {
                    // Two lines give a band of 2 * 18 + 6 = 42 pixels, from y 139 to 181, with a
                    // white rule 1 pixel beyond each edge.
                    int barHeight = self.wrappedLines[0] * 18 + 6;
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 160 - barHeight / 2 - 1, 240, 1);
                    gfx.fillRect(0, 160 + barHeight / 2 + 1, 240, 1);
                    gfx.setColor(95406);
                    gfx.fillRect(0, 160 - barHeight / 2, 240, barHeight + 1);
                    // The text starts at x 360, off screen to the right, and moves 20 pixels per
                    // frame until leftBound reaches 240, which centres it at x 120.
                    self.drawWrappedText(gfx, self.message, 360 - self.leftBound, 160 - barHeight / 2 + 3, 17, 16777215);
                    self.leftBound += 20;
                    // Before frame 20 the text holds at the centre; after that leftBound keeps
                    // growing, so the text slides off to the left, and at frame 30 the state
                    // returns to play.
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
            // Rising from 1 takes eleven frames to reach 255 (1, 26, ..., 251, then 276 clipped);
            // falling back takes eleven frames as well.
            currentLevel += 25;
            if (currentLevel >= 255) {
                currentLevel = 255;
                scrolling = false;
                // A respawn resets the player at the checkpoint, or at leftLimit on the ground
                // line when the checkpoint is 0, re-centres the camera, resets sprites from that x
                // and restarts the stage music.
                if (gameOver) {
                    clearKeyFlags();
                    player.reset();
                    gameOver = false;
                    // Checkpoint coordinates mark the player's centre x and bottom y, so half the
                    // width and the full height are subtracted.
                    player.posX = checkpointX == 0 ? leftLimit : checkpointX - player.width / 2;
                    player.posY = checkpointY == 0 ? cameraMode + baseY - player.height : checkpointY - player.height;
                    player.direction = 0;
                    player.setAction((byte) 0);
                    cameraX = 0;
                    cameraY = cameraTargetY - player.posY;
                    savedViewLeft = viewLeft;
                    resetSpritesFrom(player.posX);
                    applyStageMusic();
                }
                // nextState 10 also resets frameRate and redrawNeeded, so the next frame starts a
                // fresh staged load.
                changeState(nextState);
                if (nextState == 10) {
                    GameCanvas.frameRate = 0;
                    redrawNeeded = false;
                    releaseResources();
                } else if (nextState == 19) {
                    releaseResources();
                }
            }
        } else {
            // With no transition pending the overlay fades by 25 per frame and comes to rest at 1.
            currentLevel -= 25;
            if (currentLevel < 1) {
                currentLevel = 1;
            }
        }
        // At 1 the overlay is skipped entirely; any higher value is passed to drawBackground.
        if (currentLevel == 1) {
            return;
        }
        drawBackground(graphics, currentLevel);
    }

}
