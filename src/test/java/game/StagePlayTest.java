package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** J6 playing main stage 1 (id 0) to its end, and J7 the secret room behind its door. */
public class StagePlayTest {

    private GameDriver game;

    @Test
    public void playsStageOneThroughTheSecretRoomToTheEnd() throws Exception {
        game = GameDriver.start();
        newGame();

        // J6 controls: 6/RIGHT and 4/LEFT walk and turn, 2/UP jumps straight up, 3 and 1 jump diagonally.
        final int start = player("posX");
        final int y = player("posY");
        game.hold(GameDriver.RIGHT, 400);
        final int walked = player("posX");
        assertTrue(walked > start);
        assertEquals(0, player("dir"));
        game.hold(GameDriver.LEFT, 200);
        final int x = player("posX");
        assertTrue(x < walked);
        assertEquals(1, player("dir"));
        game.press(GameDriver.UP);
        waitUntil("jump apex", () -> player("posY") <= y - 70);
        waitUntil("landing", () -> game.getBoolean(player(), "onGround") && player("posY") == y);
        assertEquals(x, player("posX"));
        game.press('3');
        waitUntil("jump right", () -> player("posY") < y - 40 && player("posX") > x);
        waitUntil("landing", () -> game.getBoolean(player(), "onGround"));
        final int right = player("posX");
        assertTrue(right >= x + 60);
        game.press('1');
        waitUntil("jump left", () -> player("posY") < y - 40 && player("posX") < right);
        waitUntil("landing", () -> game.getBoolean(player(), "onGround"));
        assertTrue(player("posX") <= right - 60);

        // Pickups (the stage data has none, so the test puts them into the stage's pending list):
        // a coin counts, the weapon arms the air cannon, and 5/FIRE shoots it ahead.
        place(0, 5, 10);
        waitUntil("coin", () -> world("phase2") == 1);
        place(8, 5, 10);
        waitUntil("weapon", () -> player("kind") == 1);
        game.hold(GameDriver.RIGHT, 150);
        game.press(GameDriver.FIRE);
        assertNotNull(game.get(game.type("game.GameCanvas"), "activeMenu"));
        // A hazard costs a heart and makes the player blink; the test then takes it away.
        Object hazard = place(16, 0, 10);
        waitUntil("hurt", () -> world("lives2") == 1 && game.getBoolean(player(), "invincible"));
        game.set(hazard, "active", Boolean.FALSE);

        // J7: the door (type 19) on the start floor; FIRE while standing on it leads into the
        // secret room, where a coin placed by the test (the room's data has none) is collected.
        walkUntil(GameDriver.RIGHT, () -> game.getBoolean(game.world(), "actionLatch"));
        final int door = world("hintX");
        game.press(GameDriver.FIRE);
        waitUntil("secret room", () -> game.getBoolean(game.world(), "dialogOpen"));
        assertEquals(180, player("posX"));
        assertEquals(279, player("posY"));
        Vector room = (Vector) game.get(game.world(), "spriteList");
        room.addElement(sprite(0, 215, 296));
        walkUntil(GameDriver.RIGHT, () -> world("phase2") == 2);
        // The room's own door leads back to the same place on the stage.
        waitUntil("on the room door", () -> game.getBoolean(game.world(), "actionLatch"));
        game.press(GameDriver.FIRE);
        waitUntil("back on the stage", () -> !game.getBoolean(game.world(), "dialogOpen"));
        assertTrue(Math.abs(player("posX") - door) < 29);
        assertEquals(201, player("posY"));

        // J6 checkpoint on the upper route at x 1968 (the test moves the player there: a long walk).
        moveTo(1900, 201);
        walkUntil(GameDriver.RIGHT, () -> world("checkpointX") == 1968);
        assertEquals(253, world("checkpointY"));

        // J6 clear: reaching the map's end shows the win banner (state 11), then the stage map
        // (state 16) with stage 2 and side stage 1 unlocked and the cursor on side stage 1.
        moveTo(2440, 214);
        walkUntil(GameDriver.RIGHT, () -> game.worldState() == 11);
        waitUntil("stage map", () -> game.worldState() == 16);
        boolean[] cells = (boolean[]) game.get(game.world(), "cellLocked");
        assertTrue(cells[1] && cells[8]);
        assertEquals(11, world("lastWinState"));
    }

    /** Title item 0, the story skipped with the right soft key, the stage-1 cutscene advanced with FIRE. */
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

    private void moveTo(int x, int y) throws Exception {
        game.set(player(), "posX", new Integer(x));
        game.set(player(), "posY", new Integer(y));
    }

    private Object sprite(int type, int x, int y) throws Exception {
        return game.type("game.Sprite2").getConstructor(new Class[] {byte.class, int.class, int.class})
                .newInstance(new Object[] {new Byte((byte) type), new Integer(x), new Integer(y)});
    }

    /** Puts a Sprite2 of the type at the player's position plus (dx, dy) into pendingSprites. */
    private Object place(int type, int dx, int dy) throws Exception {
        Object sprite = sprite(type, player("posX") + dx, player("posY") + dy);
        ((Vector) game.get(game.type("game.GameCanvas"), "pendingSprites")).addElement(sprite);
        return sprite;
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
