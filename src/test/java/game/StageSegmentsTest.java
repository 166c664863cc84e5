package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * J8 the segments inside stages (drill car, bamboo copter, cannon on main stage 1; gorilla ride
 * and shrink tunnel on main stage 3 = id 2), and J6 the branch from stage 3's lower route to a side stage.
 */
public class StageSegmentsTest {

    private GameDriver game;

    @Test
    public void ridesTheSegmentsAndTakesTheLowerRoute() throws Exception {
        game = GameDriver.start();
        newGame();
        Class world = game.type("game.GameCanvas");

        // Drill car: stage 1 builds the car at (1754,197) and the blocks it breaks. The car is a
        // patrolling Sprite2 whose setup stops at the integrity check, so the ride itself never starts.
        assertNotNull(game.get(world, "exitSprite"));
        Object[] blocks = (Object[]) game.get(world, "gameSprites");
        assertEquals(2, blocks.length);
        assertEquals(22, game.getInt(blocks[0], "type"));
        assertEquals(1748, game.getInt(blocks[0], "posX"));

        // Bamboo copter (placed by the test; the stage data has none): flight, UP/DOWN climb and
        // sink, no attack even with a weapon; it ends by itself and the player lands.
        place(8, 5, 10);
        waitUntil("weapon", () -> player("kind") == 1);
        place(10, 5, 10);
        waitUntil("flying", () -> player("stage") == 2 && game.getBoolean(player(), "floating"));
        final int x = player("posX");
        final int y = player("posY");
        key("keyPressed", GameDriver.UP);
        waitUntil("climb", () -> player("posY") <= y - 30);
        key("keyReleased", GameDriver.UP);
        key("keyPressed", GameDriver.RIGHT);
        waitUntil("fly away from the copter", () -> player("posX") >= x + 40);
        key("keyReleased", GameDriver.RIGHT);
        final int high = player("posY");
        key("keyPressed", GameDriver.DOWN);
        waitUntil("sink", () -> player("posY") > high);
        key("keyReleased", GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(4, player("state"));
        assertNull(game.get(world, "activeMenu"));
        waitUntil("copter over", () -> player("stage") == 0 && game.getBoolean(player(), "onGround"));

        // Cannon (placed by the test): jumping onto it seats the player, then it fires the player
        // up; steering right in the air lands the player beside it.
        final int ground = player("posY");
        final int cannon = player("posX") - 3;
        place(18, -3, 0);
        game.press(GameDriver.UP);
        waitUntil("seated", () -> player("state") == 9);
        waitUntil("launched", () -> player("posY") < ground - 150 && game.getBoolean(player(), "ducking"));
        walkUntil(GameDriver.RIGHT, () -> game.getBoolean(player(), "onGround") && player("posX") > cannon + 33);

        // Clear stage 1; on the map open stage 3 (unlocked by clearing stage 2: long play) and enter it.
        moveTo(2440, 214);
        walkUntil(GameDriver.RIGHT, () -> game.worldState() == 11);
        waitUntil("stage map", () -> game.worldState() == 16);
        ((boolean[]) game.get(game.world(), "cellLocked"))[2] = true;
        game.pause(1000);
        game.press(GameDriver.LEFT);
        game.press(GameDriver.DOWN);
        assertEquals(2, world("lastWinState"));
        game.press(GameDriver.FIRE);
        waitUntil("loading", () -> game.worldState() == 10);
        play();
        assertEquals(2, game.getInt(world, "stageId"));

        // Gorilla ride: the reins on the upper floor at x 1760 (the test moves the player near them).
        moveTo(1700, 120);
        walkUntil(GameDriver.RIGHT, () -> game.getBoolean(game.world(), "rideActive"));
        waitUntil("mounted", () -> player("stage") == 5);
        final Object gorilla = game.get(world, "dialog2");
        waitUntil("gorilla on the ground", () -> game.getBoolean(gorilla, "onGround"));
        final int gorillaY = game.getInt(gorilla, "posY");
        game.press(GameDriver.UP);
        waitUntil("gorilla jump", () -> game.getInt(gorilla, "posY") < gorillaY - 20);
        key("keyPressed", GameDriver.RIGHT);
        waitUntil("charge", () -> game.getBoolean(gorilla, "flipped") && game.getBoolean(player(), "armed"));
        key("keyReleased", GameDriver.RIGHT);
        waitUntil("charge over", () -> !game.getBoolean(gorilla, "flipped"));
        // The ride ends at x 3430 (the test moves the gorilla near there: a long ride).
        game.set(gorilla, "posX", new Integer(3380));
        waitUntil("ride over", () -> !game.getBoolean(game.world(), "rideActive") && game.get(world, "dialog2") == null);
        assertEquals(0, player("stage"));
        assertTrue(player("posX") >= 3430);

        // Shrink tunnel at (1626,205): walking in, the player is led through at speed 2 and made small.
        moveTo(1500, 216);
        walkUntil(GameDriver.RIGHT, () -> game.getBoolean(world, "chasing"));
        waitUntil("small", () -> player("stage") == 4 && player("width") == 14);
        waitUntil("through", () -> !game.getBoolean(world, "chasing"));
        assertTrue(player("posX") > 1626);

        // J6 branch: clearing stage 3 on the lower route (y > 270) opens side stage 2 (id 12), not stage 4.
        moveTo(3500, 441);
        walkUntil(GameDriver.RIGHT, () -> game.worldState() == 11);
        waitUntil("stage map", () -> game.worldState() == 16);
        assertEquals(12, world("lastWinState"));
        boolean[] cells = (boolean[]) game.get(game.world(), "cellLocked");
        assertTrue(cells[9]);
        assertFalse(cells[3]);
    }

    /** Title item 0, the story skipped with the right soft key, then play. */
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
        play();
    }

    /** Advances the stage's cutscene (state 13) with FIRE until play (state 0). */
    private void play() throws Exception {
        waitUntil("play", () -> {
            if (game.worldState() == 13) {
                game.press(GameDriver.FIRE);
            }
            return game.worldState() == 0;
        });
    }

    /** One half of a key press, through the engine canvas's own handler. */
    private void key(String handler, int code) throws Exception {
        Method m = game.type("app.game.GameCanvas").getDeclaredMethod(handler, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(game.canvas(), new Object[] {new Integer(code)});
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

    private void moveTo(int x, int y) throws Exception {
        game.set(player(), "posX", new Integer(x));
        game.set(player(), "posY", new Integer(y));
    }

    /** Puts a Sprite2 of the type at the player's position plus (dx, dy) into pendingSprites. */
    private void place(int type, int dx, int dy) throws Exception {
        Vector pending = (Vector) game.get(game.type("game.GameCanvas"), "pendingSprites");
        pending.addElement(game.type("game.Sprite2").getConstructor(new Class[] {byte.class, int.class, int.class})
                .newInstance(new Object[] {new Byte((byte) type), new Integer(player("posX") + dx), new Integer(player("posY") + dy)}));
    }

    private void walkUntil(int key, GameDriver.Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            game.hold(key, 140);
        }
        assertTrue(condition.holds());
    }

    private void waitUntil(String what, GameDriver.Condition condition) throws Exception {
        assertTrue(what, game.waitFor(condition, 60000));
    }
}
