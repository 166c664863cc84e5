package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules under J6 on main stage 1: pickup limits, damage while blinking or protected, crates
 * (blocking, standing, breaking, drops), weapons, the dash, and the lower-route checkpoint. The
 * stage data has no pickups or crates, so the test puts them into the stage's own lists.
 */
public class PlayRulesTest {

    private GameDriver game;

    @Test
    public void pickupsDamageCratesAndWeapons() throws Exception {
        game = GameDriver.start();
        newGame();
        Class world = game.type("game.GameCanvas");

        // No weapon, no attack.
        game.press(GameDriver.FIRE);
        assertEquals(0, player("state"));
        assertNull(game.get(world, "activeMenu"));

        // The 100th coin starts the counter again and gives a life, up to 9 lives.
        setWorld("phase2", 99);
        setWorld("comboCount3", 8);
        collect(0);
        assertEquals(0, world("phase2"));
        assertEquals(9, world("comboCount3"));
        setWorld("phase2", 99);
        collect(0);
        assertEquals(0, world("phase2"));
        assertEquals(9, world("comboCount3"));
        // A 1-up adds a life, up to 9 as well.
        collect(6);
        assertEquals(9, world("comboCount3"));
        setWorld("comboCount3", 3);
        collect(6);
        assertEquals(4, world("comboCount3"));
        // A cake refills one heart, never past the heart slots; a big cake adds a filled slot, up to 5.
        collect(4);
        assertEquals(2, world("lives2"));
        collect(5);
        assertEquals(3, game.getInt(world, "level"));
        assertEquals(3, world("lives2"));
        game.set(world, "level", new Integer(5));
        collect(5);
        assertEquals(5, game.getInt(world, "level"));
        assertEquals(4, world("lives2"));
        // A time-machine part is kept.
        collect(26);
        assertTrue(((boolean[]) game.get(game.world(), "carUnlocked"))[0]);

        // A hazard costs a heart; while the player blinks a second one costs nothing.
        Object first = place(16, 0, 10);
        waitUntil("hurt", () -> world("lives2") == 3);
        waitUntil("knocked back", () -> player("state") != 6);
        Object second = place(16, 0, 10);
        game.pause(500);
        assertTrue(game.getBoolean(player(), "invincible"));
        assertEquals(3, world("lives2"));
        game.set(first, "active", Boolean.FALSE);
        game.set(second, "active", Boolean.FALSE);
        collect(4);
        assertEquals(4, world("lives2"));

        // Crates (type 1, in the stage's map elements): the head breaks one from below and it drops
        // what it holds (here a cake).
        game.hold(GameDriver.RIGHT, 150);
        final int x = player("posX");
        final int y = player("posY");
        Object above = addToMap(1, x, y - 56, 4);
        game.press(GameDriver.UP);
        waitUntil("crate broken", () -> !game.getBoolean(above, "active"));
        waitUntil("drop", () -> {
            for (Enumeration e = ((Vector) game.get(world, "pendingSprites")).elements(); e.hasMoreElements();) {
                if (game.getInt(e.nextElement(), "type") == 4) {
                    return true;
                }
            }
            return false;
        });
        waitUntil("landed", () -> game.getBoolean(player(), "onGround"));
        // A crate on the floor stops the walk, and the player can stand on it.
        Object crate = addToMap(1, x + 60, 204, -1);
        game.hold(GameDriver.RIGHT, 1000);
        assertTrue(player("posX") + 23 <= x + 61);
        moveTo(x + 60, 100);
        waitUntil("falling", () -> !game.getBoolean(player(), "onGround"));
        waitUntil("on the crate", () -> game.getBoolean(player(), "onGround"));
        assertTrue(Math.abs(player("posY") + 39 - 207) <= 2);

        // Weapons from the map: the first gives the air cannon, whose shot breaks a crate; the
        // second gives the gun, whose shot goes into the effects list; a third one vanishes.
        moveTo(x, y);
        addToMap(8, x + 5, y + 10, 0);
        waitUntil("air cannon", () -> player("kind") == 1);
        game.press(GameDriver.FIRE);
        waitUntil("crate shot", () -> game.getInt(crate, "state") == 6);
        addToMap(8, x + 5, y + 10, 0);
        waitUntil("gun", () -> player("kind") == 2);
        Vector effects = (Vector) game.get(world, "effects");
        int shots = effects.size();
        game.pause(500);
        game.press(GameDriver.FIRE);
        waitUntil("gun shot", () -> effects.size() == shots + 1);
        Object third = addToMap(8, x + 100, y + 10, 0);
        waitUntil("third weapon gone", () -> !game.getBoolean(third, "active"));
        assertEquals(2, player("kind"));

        // The wish star breaks every crate on screen.
        Object left = addToMap(1, x - 60, 204, -1);
        Object right = addToMap(1, x + 90, 204, -1);
        collect(12);
        assertEquals(6, game.getInt(left, "state"));
        assertEquals(6, game.getInt(right, "state"));

        // The SL chimney dashes the player right without a key, then ends.
        collect(11);
        assertEquals(1, player("stage"));
        waitUntil("dash over", () -> player("stage") == 0);
        assertTrue(player("posX") >= x + 400);

        // The lower route of stage 1 has its own checkpoint, at x 1848 (the test moves the player there).
        moveTo(1800, 471);
        for (int i = 0; i < 40 && world("checkpointX") == 0; i++) {
            game.hold(GameDriver.RIGHT, 140);
        }
        assertEquals(1848, world("checkpointX"));
        assertEquals(510, world("checkpointY"));

        // With the comfort device a hazard costs no heart.
        collect(13);
        assertEquals(3, player("stage"));
        int hearts = world("lives2");
        place(16, 0, 10);
        waitUntil("hit", () -> game.getBoolean(player(), "invincible"));
        assertEquals(hearts, world("lives2"));
    }

    /** Title item 0, the story skipped with the right soft key, the cutscene advanced with FIRE. */
    private void newGame() throws Exception {
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(0, 3000);
        game.pause(6000);
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 3000);
        game.pause(3000);
        game.press(GameDriver.FIRE);
        waitUntil("story", () -> game.worldState() == 21);
        game.press(GameDriver.SOFT_RIGHT);
        waitUntil("play", () -> {
            if (game.worldState() == 13) {
                game.press(GameDriver.FIRE);
            }
            return game.worldState() == 0;
        });
    }

    private Object player() throws Exception {
        return game.get(game.type("game.GameCanvas"), "player");
    }

    private int player(String field) throws Exception {
        return game.getInt(player(), field);
    }

    private int world(String field) throws Exception {
        return game.getInt(game.world(), field);
    }

    private void setWorld(String field, int value) throws Exception {
        game.set(game.world(), field, new Integer(value));
    }

    private void moveTo(int x, int y) throws Exception {
        game.set(player(), "posX", new Integer(x));
        game.set(player(), "posY", new Integer(y));
    }

    /** Puts a Sprite2 of the type at the player's position plus (dx, dy) into pendingSprites. */
    private Object place(int type, int dx, int dy) throws Exception {
        Object sprite = game.type("game.Sprite2").getConstructor(new Class[] {byte.class, int.class, int.class})
                .newInstance(new Object[] {new Byte((byte) type), new Integer(player("posX") + dx), new Integer(player("posY") + dy)});
        ((Vector) game.get(game.type("game.GameCanvas"), "pendingSprites")).addElement(sprite);
        return sprite;
    }

    /** Places a pickup on the player and waits until it is taken (state 8). */
    private void collect(int type) throws Exception {
        Object pickup = place(type, 5, 10);
        waitUntil("pickup " + type, () -> game.getInt(pickup, "state") == 8);
    }

    /** Appends a Sprite2 (with its constructor's tag byte) to the stage's map elements, enemies. */
    private Object addToMap(int type, int x, int y, int tag) throws Exception {
        Class world = game.type("game.GameCanvas");
        Object sprite = game.type("game.Sprite2").getConstructor(new Class[] {byte.class, int.class, int.class, byte.class})
                .newInstance(new Object[] {new Byte((byte) type), new Integer(x), new Integer(y), new Byte((byte) tag)});
        Object[] old = (Object[]) game.get(world, "enemies");
        Object[] list = (Object[]) java.lang.reflect.Array.newInstance(game.type("game.Sprite3"), old.length + 1);
        System.arraycopy(old, 0, list, 0, old.length);
        list[old.length] = sprite;
        game.set(world, "enemies", list);
        return sprite;
    }

    private void waitUntil(String what, GameDriver.Condition condition) throws Exception {
        assertTrue(what, game.waitFor(condition, 60000));
    }
}
