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
        game.newGame();

        // J6 controls: 6/RIGHT and 4/LEFT walk and turn, 2/UP jumps straight up, 3 and 1 jump diagonally.
        final int start = game.player("posX");
        final int y = game.player("posY");
        game.hold(GameDriver.RIGHT, 400);
        final int walked = game.player("posX");
        assertTrue(walked > start);
        assertEquals(0, game.player("dir"));
        game.hold(GameDriver.LEFT, 200);
        final int x = game.player("posX");
        assertTrue(x < walked);
        assertEquals(1, game.player("dir"));
        game.press(GameDriver.UP);
        game.waitUntil("jump apex", () -> game.player("posY") <= y - 70);
        game.waitUntil("landing", () -> game.getBoolean(game.player(), "onGround") && game.player("posY") == y);
        assertEquals(x, game.player("posX"));
        game.press('3');
        game.waitUntil("jump right", () -> game.player("posY") < y - 40 && game.player("posX") > x);
        game.waitForLanding();
        final int right = game.player("posX");
        assertTrue(right >= x + 60);
        game.press('1');
        game.waitUntil("jump left", () -> game.player("posY") < y - 40 && game.player("posX") < right);
        game.waitForLanding();
        assertTrue(game.player("posX") <= right - 60);

        // Pickups (the stage data has none, so the test puts them into the stage's pending list):
        // a coin counts, the weapon arms the air cannon, and 5/FIRE shoots it ahead.
        game.place(0, 5, 10);
        game.waitUntil("coin", () -> game.world("phase2") == 1);
        game.place(8, 5, 10);
        game.waitUntil("weapon", () -> game.player("kind") == 1);
        game.hold(GameDriver.RIGHT, 150);
        game.press(GameDriver.FIRE);
        assertNotNull(game.get(game.type("game.GameCanvas"), "activeMenu"));
        // A hazard costs a heart and makes the player blink; the test then takes it away.
        Object hazard = game.place(16, 0, 10);
        game.waitUntil("hurt", () -> game.world("lives2") == 1 && game.getBoolean(game.player(), "invincible"));
        game.set(hazard, "active", Boolean.FALSE);

        // J7: the door (type 19) on the start floor; FIRE while standing on it leads into the
        // secret room, where a coin placed by the test (the room's data has none) is collected.
        game.walkUntil(GameDriver.RIGHT, () -> game.getBoolean(game.world(), "actionLatch"));
        final int door = game.world("hintX");
        game.press(GameDriver.FIRE);
        game.waitUntil("secret room", () -> game.getBoolean(game.world(), "dialogOpen"));
        assertEquals(180, game.player("posX"));
        assertEquals(279, game.player("posY"));
        Vector room = (Vector) game.get(game.world(), "spriteList");
        room.addElement(game.sprite(0, 215, 296));
        game.walkUntil(GameDriver.RIGHT, () -> game.world("phase2") == 2);
        // The room's own door leads back to the same place on the stage.
        game.waitUntil("on the room door", () -> game.getBoolean(game.world(), "actionLatch"));
        game.press(GameDriver.FIRE);
        game.waitUntil("back on the stage", () -> !game.getBoolean(game.world(), "dialogOpen"));
        assertTrue(Math.abs(game.player("posX") - door) < 29);
        assertEquals(201, game.player("posY"));

        // J6 checkpoint on the upper route at x 1968 (the test moves the player there: a long walk).
        game.moveTo(1900, 201);
        game.walkUntil(GameDriver.RIGHT, () -> game.world("checkpointX") == 1968);
        assertEquals(253, game.world("checkpointY"));

        // J6 clear: reaching the map's end shows the win banner (state 11), then the stage map
        // (state 16) with stage 2 and side stage 1 unlocked and the cursor on side stage 1.
        game.moveTo(2440, 214);
        game.walkUntil(GameDriver.RIGHT, () -> game.worldState() == 11);
        game.waitUntil("stage map", () -> game.worldState() == 16);
        boolean[] cells = (boolean[]) game.get(game.world(), "cellLocked");
        assertTrue(cells[1] && cells[8]);
        assertEquals(11, game.world("lastWinState"));
    }
}
