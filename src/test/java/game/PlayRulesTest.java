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
        game.newGame();
        Class world = game.type("game.GameCanvas");

        // No weapon, no attack.
        game.press(GameDriver.FIRE);
        assertEquals(0, game.player("state"));
        assertNull(game.get(world, "activeMenu"));

        // The 100th coin starts the counter again and gives a life, up to 9 lives.
        setWorld("phase2", 99);
        setWorld("comboCount3", 8);
        collect(0);
        assertEquals(0, game.world("phase2"));
        assertEquals(9, game.world("comboCount3"));
        setWorld("phase2", 99);
        collect(0);
        assertEquals(0, game.world("phase2"));
        assertEquals(9, game.world("comboCount3"));
        // A 1-up adds a life, up to 9 as well.
        collect(6);
        assertEquals(9, game.world("comboCount3"));
        setWorld("comboCount3", 3);
        collect(6);
        assertEquals(4, game.world("comboCount3"));
        // A cake refills one heart, never past the heart slots; a big cake adds a filled slot, up to 5.
        collect(4);
        assertEquals(2, game.world("lives2"));
        collect(5);
        assertEquals(3, game.getInt(world, "level"));
        assertEquals(3, game.world("lives2"));
        game.set(world, "level", new Integer(5));
        collect(5);
        assertEquals(5, game.getInt(world, "level"));
        assertEquals(4, game.world("lives2"));
        // A time-machine part is kept.
        collect(26);
        assertTrue(((boolean[]) game.get(game.world(), "carUnlocked"))[0]);

        // A hazard costs a heart; while the player blinks a second one costs nothing.
        Object first = game.place(16, 0, 10);
        game.waitUntil("hurt", () -> game.world("lives2") == 3);
        game.waitUntil("knocked back", () -> game.player("state") != 6);
        Object second = game.place(16, 0, 10);
        game.pause(500);
        assertTrue(game.getBoolean(game.player(), "invincible"));
        assertEquals(3, game.world("lives2"));
        game.set(first, "active", Boolean.FALSE);
        game.set(second, "active", Boolean.FALSE);
        collect(4);
        assertEquals(4, game.world("lives2"));

        // Crates (type 1, in the stage's map elements): the head breaks one from below and it drops
        // what it holds (here a cake).
        game.hold(GameDriver.RIGHT, 150);
        final int x = game.player("posX");
        final int y = game.player("posY");
        Object above = addToMap(1, x, y - 56, 4);
        game.press(GameDriver.UP);
        game.waitUntil("crate broken", () -> !game.getBoolean(above, "active"));
        game.waitUntil("drop", () -> {
            for (Enumeration e = ((Vector) game.get(world, "pendingSprites")).elements(); e.hasMoreElements();) {
                if (game.getInt(e.nextElement(), "type") == 4) {
                    return true;
                }
            }
            return false;
        });
        game.waitForLanding();
        // A crate on the floor stops the walk, and the player can stand on it.
        Object crate = addToMap(1, x + 60, 204, -1);
        game.hold(GameDriver.RIGHT, 1000);
        assertTrue(game.player("posX") + 23 <= x + 61);
        game.moveTo(x + 60, 100);
        game.waitUntil("falling", () -> !game.getBoolean(game.player(), "onGround"));
        game.waitForLanding();
        assertTrue(Math.abs(game.player("posY") + 39 - 207) <= 2);

        // Weapons from the map: the first gives the air cannon, whose shot breaks a crate; the
        // second gives the gun, whose shot goes into the effects list; a third one vanishes.
        game.moveTo(x, y);
        addToMap(8, x + 5, y + 10, 0);
        game.waitUntil("air cannon", () -> game.player("kind") == 1);
        game.press(GameDriver.FIRE);
        game.waitUntil("crate shot", () -> game.getInt(crate, "state") == 6);
        addToMap(8, x + 5, y + 10, 0);
        game.waitUntil("gun", () -> game.player("kind") == 2);
        Vector effects = (Vector) game.get(world, "effects");
        int shots = effects.size();
        game.pause(500);
        game.press(GameDriver.FIRE);
        game.waitUntil("gun shot", () -> effects.size() == shots + 1);
        Object third = addToMap(8, x + 100, y + 10, 0);
        game.waitUntil("third weapon gone", () -> !game.getBoolean(third, "active"));
        assertEquals(2, game.player("kind"));

        // The wish star breaks every crate on screen.
        Object left = addToMap(1, x - 60, 204, -1);
        Object right = addToMap(1, x + 90, 204, -1);
        collect(12);
        assertEquals(6, game.getInt(left, "state"));
        assertEquals(6, game.getInt(right, "state"));

        // The SL chimney dashes the player right without a key, then ends.
        collect(11);
        assertEquals(1, game.player("stage"));
        game.waitUntil("dash over", () -> game.player("stage") == 0);
        assertTrue(game.player("posX") >= x + 400);

        // The lower route of stage 1 has its own checkpoint, at x 1848 (the test moves the player there).
        game.moveTo(1800, 471);
        game.walkUntil(GameDriver.RIGHT, 40, () -> game.world("checkpointX") != 0);
        assertEquals(1848, game.world("checkpointX"));
        assertEquals(510, game.world("checkpointY"));

        // With the comfort device a hazard costs no heart.
        collect(13);
        assertEquals(3, game.player("stage"));
        int hearts = game.world("lives2");
        game.place(16, 0, 10);
        game.waitUntil("hit", () -> game.getBoolean(game.player(), "invincible"));
        assertEquals(hearts, game.world("lives2"));
    }

    private void setWorld(String field, int value) throws Exception {
        game.set(game.world(), field, new Integer(value));
    }

    /** Places a pickup on the player and waits until it is taken (state 8). */
    private void collect(int type) throws Exception {
        Object pickup = game.place(type, 5, 10);
        game.waitUntil("pickup " + type, () -> game.getInt(pickup, "state") == 8);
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
}
