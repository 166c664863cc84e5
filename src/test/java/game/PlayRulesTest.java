package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules under J6 on main stage 1, met on the stage's own pickups and hazard with the counters
 * set by the test: pickup limits, damage while blinking or protected, crates (blocking, standing,
 * breaking, drops), weapons, and the lower-route checkpoint. The stage holds no crates and one
 * weapon, so the test puts those into the stage's map elements.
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
        assertNull(game.get(world, "playerShot"));

        // The 100th coin starts the counter again and gives a life, up to 9 lives.
        setWorld("coinCount", 99);
        setWorld("livesLeft", 8);
        game.walkUntil(GameDriver.RIGHT, () -> game.world("coinCount") == 0);
        assertEquals(9, game.world("livesLeft"));
        setWorld("coinCount", 99);
        game.walkUntil(GameDriver.RIGHT, () -> game.world("coinCount") == 0);
        assertEquals(9, game.world("livesLeft"));

        // The hazard costs a heart and knocks the player back; walking on through it while the
        // player blinks costs nothing.
        final int hazard = game.getInt(game.element(16), "posX");
        game.keyDown(GameDriver.RIGHT);
        game.waitUntil("hurt", () -> game.world("hearts") == 1);
        game.waitUntil("through the hazard", () -> game.player("posX") > hazard + 28);
        game.keyUp(GameDriver.RIGHT);
        assertEquals(1, game.world("hearts"));

        // A cake refills one heart, never past the heart slots; a big cake adds a filled slot, up
        // to 5; a 1-up adds a life, up to 9.
        setWorld("hearts", 2);
        walkUntilTaken(4);
        assertEquals(2, game.world("hearts"));
        game.set(world, "maxHearts", new Integer(5));
        walkUntilTaken(5);
        assertEquals(5, game.getInt(world, "maxHearts"));
        assertEquals(3, game.world("hearts"));
        walkUntilTaken(6);
        assertEquals(9, game.world("livesLeft"));

        // The weapon gives the air cannon. Crates (type 1, in the stage's map elements): the head
        // breaks one from below and it drops what it holds (here a cake).
        game.walkUntil(GameDriver.RIGHT, () -> game.player("kind") == 1);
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

        // The air cannon's shot breaks a crate; a second weapon gives the gun, whose shot goes
        // into the effects list; a third one vanishes.
        game.moveTo(x, y);
        game.pause(300);
        game.press(GameDriver.FIRE);
        game.waitUntil("crate shot", () -> game.getInt(crate, "state") == 6);
        addToMap(8, x + 5, y + 10, 0);
        game.waitUntil("gun", () -> game.player("kind") == 2);
        Vector effects = (Vector) game.get(world, "shots");
        int shots = effects.size();
        game.pause(500);
        game.press(GameDriver.FIRE);
        game.waitUntil("gun shot", () -> effects.size() == shots + 1);
        Object third = addToMap(8, x - 100, y + 10, 0);
        game.waitUntil("third weapon gone", () -> !game.getBoolean(third, "active"));
        assertEquals(2, game.player("kind"));

        // The wish star breaks every crate on screen.
        final int star = game.getInt(game.element(12), "posX");
        game.walkUntil(GameDriver.RIGHT, () -> game.player("posX") >= star - 40);
        Object left = addToMap(1, game.player("posX") - 50, 204, -1);
        Object right = addToMap(1, star + 40, 204, -1);
        walkUntilTaken(12);
        assertEquals(6, game.getInt(left, "state"));
        assertEquals(6, game.getInt(right, "state"));

        // With the comfort device the hazard costs no heart.
        walkUntilTaken(13);
        assertEquals(3, game.player("form"));
        int hearts = game.world("hearts");
        game.keyDown(GameDriver.LEFT);
        game.waitUntil("hit", () -> game.getBoolean(game.player(), "invincible"));
        game.keyUp(GameDriver.LEFT);
        assertEquals(hearts, game.world("hearts"));

        // The lower route of stage 1 has its own checkpoint, at x 1848 (the test moves the player there).
        game.moveTo(1800, 471);
        game.walkUntil(GameDriver.RIGHT, 40, () -> game.world("checkpointX") != 0);
        assertEquals(1848, game.world("checkpointX"));
        assertEquals(510, game.world("checkpointY"));
    }

    private void setWorld(String field, int value) throws Exception {
        game.set(game.world(), field, new Integer(value));
    }

    /** Walks right until the stage's own element of the type is taken (state 8). */
    private void walkUntilTaken(int type) throws Exception {
        final Object pickup = game.element(type);
        game.walkUntil(GameDriver.RIGHT, () -> game.getInt(pickup, "state") == 8);
    }

    /** Appends a Sprite2 (with its constructor's tag byte) to the stage's map elements (mapElements). */
    private Object addToMap(int type, int x, int y, int tag) throws Exception {
        Class world = game.type("game.GameCanvas");
        Object sprite = game.type("game.Sprite2").getConstructor(new Class[] {byte.class, int.class, int.class, byte.class})
                .newInstance(new Object[] {new Byte((byte) type), new Integer(x), new Integer(y), new Byte((byte) tag)});
        Object[] old = (Object[]) game.get(world, "mapElements");
        Object[] list = (Object[]) java.lang.reflect.Array.newInstance(game.type("game.Sprite3"), old.length + 1);
        System.arraycopy(old, 0, list, 0, old.length);
        list[old.length] = sprite;
        game.set(world, "mapElements", list);
        return sprite;
    }
}
