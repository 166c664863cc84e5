package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the game in MicroEmulator inside the test JVM, behind the launcher (BehindLauncher), and
 * reaches its classes through the emulator's MIDlet class loader: keys go to the engine canvas's
 * own key handlers, and states, fields and the record are read from the running game.
 */
public final class GameDriver {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final Object midlet;
    private final ClassLoader loader;

    private GameDriver(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the game (one per test JVM) and waits for the sound prompt, GameScreen state 4. */
    public static GameDriver start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--device", "device240x320/device.xml", "game.BehindLauncher"});
        Object midlet = null;
        for (int i = 0; i < 200 && (midlet = System.getProperties().get("game.test.midlet")) == null; i++) {
            Thread.sleep(50);
        }
        if (midlet == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        GameDriver game = new GameDriver(midlet);
        game.waitForScreen(4, 20000);
        return game;
    }

    public Class type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    public Object get(Object owner, String name) throws Exception {
        Field f = field(owner, name);
        return f.get(owner instanceof Class ? null : owner);
    }

    public void set(Object owner, String name, Object value) throws Exception {
        Field f = field(owner, name);
        f.set(owner instanceof Class ? null : owner, value);
    }

    public int getInt(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    public boolean getBoolean(Object owner, String name) throws Exception {
        return ((Boolean) get(owner, name)).booleanValue();
    }

    private static Field field(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public Object call(Object owner, String name, Class[] types, Object[] args) throws Exception {
        for (Class c = owner instanceof Class ? (Class) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(owner instanceof Class ? null : owner, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The engine canvas, app.game.GameCanvas, that STA made current. */
    public Object canvas() throws Exception {
        return get(midlet, "canvas");
    }

    /** GameScreen's current state. */
    public int screen() throws Exception {
        return getInt(type("game.GameScreen"), "currentState");
    }

    /** The main class, game.GameCanvas, once the loading screen has made it. */
    public Object world() throws Exception {
        return get(gameScreen(), "world");
    }

    /** The main class's current state (its field currentState). */
    public int worldState() throws Exception {
        return getInt(world(), "currentState");
    }

    /** The save record as the game holds it in memory. */
    public byte[] record() throws Exception {
        return (byte[]) get(type("app.game.GameCanvas"), "stgBuffer");
    }

    /** Record 1 of the record store "dlampi_v3" as stored. */
    public byte[] storedRecord() throws Exception {
        Class rs = type("javax.microedition.rms.RecordStore");
        Object store = rs.getMethod("openRecordStore", new Class[] {String.class, boolean.class})
                .invoke(null, new Object[] {"dlampi_v3", Boolean.FALSE});
        byte[] data = (byte[]) rs.getMethod("getRecord", new Class[] {int.class}).invoke(store, new Object[] {new Integer(1)});
        rs.getMethod("closeRecordStore", new Class[0]).invoke(store, new Object[0]);
        return data;
    }

    /** Presses a key for a few frames, then releases it. */
    public void press(int keyCode) throws Exception {
        hold(keyCode, 150);
    }

    /** Holds a key down for the given time, then releases it. */
    public void hold(int keyCode, long millis) throws Exception {
        keyDown(keyCode);
        Thread.sleep(millis);
        keyUp(keyCode);
        Thread.sleep(150);
    }

    /** Sends only the press of a key to the engine canvas's own handler (keyPressed). */
    public void keyDown(int keyCode) throws Exception {
        key("keyPressed", keyCode);
    }

    /** Sends only the release of a key to the engine canvas's own handler (keyReleased). */
    public void keyUp(int keyCode) throws Exception {
        key("keyReleased", keyCode);
    }

    private void key(String handler, int keyCode) throws Exception {
        Method m = type("app.game.GameCanvas").getDeclaredMethod(handler, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(canvas(), new Object[] {new Integer(keyCode)});
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; false if it did not within the time. */
    public boolean waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.holds();
    }

    /** Waits until GameScreen is in the given state; fails if it is not within the time. */
    public void waitForScreen(final int state, long millis) throws Exception {
        if (!waitFor(new Condition() {
            public boolean holds() throws Exception {
                return screen() == state;
            }
        }, millis)) {
            throw new AssertionError("GameScreen state " + state + " not reached; it is " + screen());
        }
    }

    /** Just waits. */
    public void pause(long millis) throws Exception {
        Thread.sleep(millis);
    }

    /** Waits up to a minute until the condition holds; fails with the message if it does not. */
    public void waitUntil(String what, Condition condition) throws Exception {
        if (!waitFor(condition, 60000)) {
            throw new AssertionError(what);
        }
    }

    /** Waits until the main class exists and is in the given state; fails if it is not within the time. */
    public void waitForWorld(final int state, long millis) throws Exception {
        if (!waitFor(new Condition() {
            public boolean holds() throws Exception {
                return world() != null && worldState() == state;
            }
        }, millis)) {
            throw new AssertionError("main state " + state + " not reached; it is "
                    + (world() == null ? "not made" : String.valueOf(worldState())));
        }
    }

    /** An int field of the main class. */
    public int world(String field) throws Exception {
        return getInt(world(), field);
    }

    /** GameScreen's instance (app.game.GameCanvas.gameScreen), which runs the title menu and its screens. */
    public Object gameScreen() throws Exception {
        return get(type("app.game.GameCanvas"), "gameScreen");
    }

    /** At the sound prompt, the right soft key: sound off, and the opening animation (GameScreen state 0) starts. */
    public void soundOff() throws Exception {
        press(SOFT_RIGHT);
        waitForScreen(0, 3000);
    }

    /** Waits for the opening animation to end (GameScreen phase 15), after which any key opens the title menu. */
    public void waitForOpeningEnd() throws Exception {
        final Object screen = gameScreen();
        if (!waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt(screen, "phase") >= 15;
            }
        }, 10000)) {
            throw new AssertionError("the opening animation did not end; phase " + getInt(screen, "phase"));
        }
    }

    /** Waits for the title menu (GameScreen state 2) to take keys: its spinners have arrived and its overlay faded in. */
    public void waitForTitleMenu() throws Exception {
        waitForScreen(2, 3000);
        final Object screen = gameScreen();
        if (!waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getBoolean(screen, "pathCompleted") && getInt(world(), "fadeAlpha") == 127;
            }
        }, 10000)) {
            throw new AssertionError("the title menu does not take keys");
        }
    }

    /** From the opening animation: waits for its end, opens the title menu with FIRE and waits until it takes keys. */
    public Object titleMenu() throws Exception {
        waitForOpeningEnd();
        press(FIRE);
        waitForTitleMenu();
        return gameScreen();
    }

    /** From the sound prompt to the mini-game menu (main state 19): sound off, the title menu, its item 2. */
    public void openMiniGameMenu() throws Exception {
        soundOff();
        titleMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForWorld(19, 3000);
    }

    /** From the sound prompt: sound off, title item 0 (新游戏, no save yet), the story skipped, play on stage 1. */
    public void newGame() throws Exception {
        soundOff();
        titleMenu();
        press(FIRE);
        waitForWorld(21, 15000);
        skipStory();
    }

    /** From the story (main state 21): RSK skips it, the stage loads, and its scene is advanced with FIRE until play. */
    public void skipStory() throws Exception {
        press(SOFT_RIGHT);
        waitForWorld(13, 15000);
        advanceToPlay(30000);
    }

    /** Presses FIRE whenever the stage's scene (main state 13) shows, until play (main state 0); fails if not within the time. */
    public void advanceToPlay(long millis) throws Exception {
        if (!waitFor(new Condition() {
            public boolean holds() throws Exception {
                if (worldState() == 13) {
                    press(FIRE);
                }
                return worldState() == 0;
            }
        }, millis)) {
            throw new AssertionError("play (main state 0) not reached; it is " + worldState());
        }
    }

    /** Presses FIRE while a scene (main state 13) lasts, at most the given number of times. */
    public void advanceScene(int most) throws Exception {
        for (int i = 0; i < most && worldState() == 13; i++) {
            press(FIRE);
        }
    }

    /** Closes the hint popup of main state 22 with FIRE (the popup itself is stopped by the integrity check): play starts. */
    public void closeHint() throws Exception {
        waitForWorld(22, 5000);
        press(FIRE);
        waitForWorld(0, 5000);
    }

    /** The ARGB value of one pixel of an Image. */
    public int pixel(Object image, int x, int y) throws Exception {
        int[] rgb = new int[1];
        call(image, "getRGB", new Class[] {int[].class, int.class, int.class, int.class, int.class, int.class, int.class},
                new Object[] {rgb, 0, 1, x, y, 1, 1});
        return rgb[0];
    }

    /** The player sprite (game.GameCanvas.player). */
    public Object player() throws Exception {
        return get(type("game.GameCanvas"), "player");
    }

    /** An int field of the player sprite. */
    public int player(String field) throws Exception {
        return getInt(player(), field);
    }

    /** Puts the player at (x, y) at once. */
    public void moveTo(int x, int y) throws Exception {
        set(player(), "posX", new Integer(x));
        set(player(), "posY", new Integer(y));
    }

    /** Puts the player just before the stage's end, 30 px short of the map's right edge (mapWidth). */
    public void toStageEnd() throws Exception {
        set(player(), "posX", new Integer(world("mapWidth") - 30 - player("width")));
    }

    /** Waits until the player stands on the ground. */
    public void waitForLanding() throws Exception {
        waitUntil("landing", new Condition() {
            public boolean holds() throws Exception {
                return getBoolean(player(), "onGround");
            }
        });
    }

    /** The stage's own map element of the type, as its data file gives it (game.GameCanvas.mapElements). */
    public Object element(int type) throws Exception {
        for (Object sprite : (Object[]) get(type("game.GameCanvas"), "mapElements")) {
            if (getInt(sprite, "type") == type) {
                return sprite;
            }
        }
        throw new AssertionError("no element of type " + type);
    }

    /** Holds the key for 140 ms at a time, 100 times at the most, until the condition holds; fails if it does not. */
    public void walkUntil(int key, Condition condition) throws Exception {
        walkUntil(key, 100, condition);
    }

    /** Holds the key for 140 ms at a time, the given number of times at the most, until the condition holds; fails if it does not. */
    public void walkUntil(int key, int steps, Condition condition) throws Exception {
        for (int i = 0; i < steps && !condition.holds(); i++) {
            hold(key, 140);
        }
        if (!condition.holds()) {
            throw new AssertionError("the walk did not get there");
        }
    }
}
