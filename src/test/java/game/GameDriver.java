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
        return getInt(type("game.GameScreen"), "prevState");
    }

    /** The main class, game.GameCanvas, once the loading screen has made it. */
    public Object world() throws Exception {
        return get(get(type("app.game.GameCanvas"), "gameScreen"), "save");
    }

    /** The main class's current state (its field cellSize). */
    public int worldState() throws Exception {
        return getInt(world(), "cellSize");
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

    public void hold(int keyCode, long millis) throws Exception {
        Object canvas = canvas();
        Class engine = type("app.game.GameCanvas");
        Method down = engine.getDeclaredMethod("keyPressed", new Class[] {int.class});
        Method up = engine.getDeclaredMethod("keyReleased", new Class[] {int.class});
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, new Object[] {new Integer(keyCode)});
        Thread.sleep(millis);
        up.invoke(canvas, new Object[] {new Integer(keyCode)});
        Thread.sleep(150);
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

    public void waitForScreen(final int state, long millis) throws Exception {
        if (!waitFor(new Condition() {
            public boolean holds() throws Exception {
                return screen() == state;
            }
        }, millis)) {
            throw new AssertionError("GameScreen state " + state + " not reached; it is " + screen());
        }
    }

    public void pause(long millis) throws Exception {
        Thread.sleep(millis);
    }
}
