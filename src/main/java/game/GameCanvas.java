package game;

import java.util.Vector;

import engine.core.gfx.SpriteAnim;
import engine.core.gfx.SpriteSet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
	public boolean[] optionFlags;
	public boolean[] levelCleared;
	/**
	 * These flags belong to the class rather than to one canvas, so their values carry over
	 * between GameCanvas instances while the class stays loaded.
	 */
	private static boolean soundOn;
	private static boolean vibrateOn;
	private static boolean screenLocked;
	private static boolean resetPending;
	public boolean active;
	private boolean levelComplete;
	private Image logo;
	private Image background;
	public int score;
	private int cellSize;
	private boolean scrolling;
	private Hero player;
	private Combatant[] enemies;
	private static Hero sharedPlayer;
	private static boolean initDone;
	/**
	 * A byte holds -128 to 127, so a larger int cast into direction wraps around.
	 */
	private static byte direction;
	private int viewLeft;
	private int viewTop;
	private int originX;
	private int playerY;
	private boolean messageShown;
	private int messageX;
	private boolean bossFight;
	private int messageY;
	private int menuIndex;
	private int footerFrame;
	private int checkpointX;
	private int checkpointY;
	private static int cameraX;
	private static int cameraY;
	private static int bgmId;
	private int selection;
	private int messageOffset;
	private int selectedSlot;
	private int frameCounter;
	private int chestCount;
	public static int frameRate;
	public int currentLevel;
	private String message;
	public int enteredLevel;
	private int chestOpened;
	private int battleMode;
	public int bgOffsetX;
	public static int lastKeyTime;
	private static Combatant[] gameSprites;
	private Combatant[] bullets;
	/**
	 * Vector synchronizes each call on its own, but a sequence such as a size check followed by an
	 * element read is not atomic. This list is public and static, so every canvas shares the one
	 * instance.
	 */
	public static Vector effects;
	private static Vector pendingSprites;
	private boolean gameOver;
	private int messageTimer;
	public static Combatant dialog;
	private Combatant exitObject;
	private Combatant bossSprite;
	private static Combatant exitSprite;
	private static Combatant[] spritePool;
	public int level;
	private int bossHealth;
	private int bossState;
	private Combatant anchorSprite;
	private int bossTimer;
	private byte[] saveData;
	private int[] scoreTable;
	private int[] timeTable;
	private boolean debugMode;
	private boolean exitRequested;
	private SpriteSet spriteSet;
	private static int aliveCount;
	private SpriteAnim animation;
	private SpriteAnim bossAnimation;
	private SpriteAnim[] animations;
	private int bossDirection;
	private int keyHoldTimer;
	private int barHeight;
	private int phase;
	private int levelTimer;
	private int blockTimer;
	private int comboTimer;
	private int stunTimer;
	private GameAssets hud;
	private int partySize;
	private Combatant[] bossMenus;
	private Vector spriteList;
	private boolean chasing;
	private boolean bossWaiting;
	private int animFrame;
	private Entity[] entities;
	private boolean debugSprites;
	private boolean collectedKey;
	private boolean scrollingH;
	private int debugFrame;
	private int debugTimer;
	private int bonusStage;
	private static Combatant cursorSprite;
	private int[][] carLayoutA;
	private int[][] carLayoutB;
	private int[] carSpeedA;
	private int[] carSpeedB;
	private int[] bossPath;
	private int[] bossPath2;
	private boolean invincible;
	private int combatState;
	private boolean themeShown;
	private int itemCount;
	public boolean paused;
	private int selection2;
	private boolean bossMoving;
	private int fade;
	private int animationLength;
	private String playerName;
	private byte inputMode;
	private boolean[] options;
	private int attackTimer;
	private int fireTimer;
	private int introTimer;
	private String subTitle;
	private int[][] bonusTable;
	private int introX;
	private int introY;
	private int introVelX;
	private int animTick;
	private int[] bounceOffset;
	private int[] bounceSpeed;
	private boolean upPressed;
	private boolean skipToNext;
	private int bounceIndex;
	private int bossAnimTimer;
	private String hudLabel;
	private int shakeTimer;
	private int lastActorType;
	private String[] texts;
	private byte[] wrappedLines;
	private int endMsgIndex;
	private int endTimer;
	private int animFrame2;
	private boolean dead;
	private int selection3;
	private int maxSelection;
	private int selection4;
	private int keyHoldTimer2;
	private int introTimer2;
	private int countdown;
	public boolean[] achievements;
	private boolean moveLeft;
	private boolean moveRight;
	private boolean moveUp;
	private boolean moveDown;
	private boolean firePressed;
	private boolean jumpPressed;
	private boolean menuPressed;
	private int animDelay;
	private boolean readyToPlay;
	private int respawnX;
	private int respawnY;
	private int[] waterWaves;
	private int waterTimer;
	private int bgHeight;
	private int bgScroll;
	private int cursorY;
	private int menuAlpha;
	private int cursorAlpha;
	private int[] spawnQueue;
	public static int maxLevel;
	private byte[] animFrameData;
	private int animImageId;
	private int animTimer;
	private int animAlpha;
	private int animFadeDir;
	/**
	 * These are blank static finals, so each must be assigned exactly once while the class
	 * initializes. After that the reference is fixed, but the array elements can still change.
	 */
	private static final int[] columnX;
	private static final int[] cursorXsAlt;
	private int spawnTimer;
	private int spawnIndex;
	private boolean waveActive;
	private int maxWaves;
	private int currentWave;
	private int deathAnimFrame;
	private int mapRow;
	private int shakeOffset;
	private int cutsceneState;
	private int deathTimer;
	private int frameCount;
	private int selection5;
	private boolean endTheme;
	private boolean fireball;
	private boolean isPlayerMode;
	private int hit;
	private int cursorIndex;
	private int rowCount;
	private int hoverIndex;
	private int hitTimer;
	private byte stageType;
	private int particleCount;
	private int mapPtrOffset;
	private byte[] mapLayer;
	private byte[] objectLayer;
	private byte[] collisionLayer;
	private byte[] itemLayer;
	private int[] objectX;
	private int[] objectY;
	private boolean[] objectActive;
	private byte tileSetId;
	private int leftBound;
	private int rightBound;
	private int bottomBound;
	private int platformY;
	private int boardRight;
	private String keyHint;
	private int floorY;
	private int bottomY;
	private int gameMode;
	private int queueCount;
	private int queueIndex;
	private int baseY;
	private int[] boardX;
	private int[] boardY;
	private int[] boardH;
	private int[] boardSpeeds;
	private int[] waveEnemyCounts;
	private int[][] levelGrid;
	private byte cursorMode;
	private int autoScrollX;
	private int commandTimer;
	private int starCount;
	private int moonPhase;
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
	private int decodeKey = 0;
	private int frameTick;
	private long frameStartTime;
	private static long elapsedTime;
	private static MIDlet midlet;
	private Image splashImage;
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
}
