package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

        // J7: the door (type 19) on the start floor; FIRE while standing on it leads into the
        // secret room, whose three coins lie left of the player.
        game.walkUntil(GameDriver.RIGHT, () -> game.getBoolean(game.world(), "actionLatch"));
        final int door = game.world("doorX");
        game.press(GameDriver.FIRE);
        game.waitUntil("secret room", () -> game.getBoolean(game.world(), "altMapActive"));
        assertEquals(180, game.player("posX"));
        assertEquals(279, game.player("posY"));
        game.walkUntil(GameDriver.LEFT, () -> game.world("coinCount") == 3);
        // The room's own door leads back to the same place on the stage.
        game.walkUntil(GameDriver.RIGHT, () -> game.getBoolean(game.world(), "actionLatch"));
        game.press(GameDriver.FIRE);
        game.waitUntil("back on the stage", () -> !game.getBoolean(game.world(), "altMapActive"));
        assertTrue(Math.abs(game.player("posX") - door) < 29);
        assertEquals(201, game.player("posY"));

        // J6 pickups, met one by one walking right from the door: three coins, the hazard (a heart
        // lost, and the player blinks), a cake (the heart back), a big cake (a third heart slot,
        // filled), a 1-up, the weapon (the air cannon, which 5/FIRE shoots ahead), the wish star
        // and the comfort device (protection).
        Class world = game.type("game.GameCanvas");
        game.keyDown(GameDriver.RIGHT);
        game.waitUntil("coins", () -> game.world("coinCount") == 6);
        game.waitUntil("hurt", () -> game.world("hearts") == 1 && game.getBoolean(game.player(), "invincible"));
        game.waitUntil("cake", () -> game.world("hearts") == 2);
        game.waitUntil("big cake", () -> game.getInt(world, "maxHearts") == 3 && game.world("hearts") == 3);
        game.waitUntil("1-up", () -> game.world("livesLeft") == 3);
        game.waitUntil("weapon", () -> game.player("kind") == 1);
        game.press(GameDriver.FIRE);
        assertNotNull(game.get(world, "playerShot"));
        game.waitUntil("wish star", () -> game.getInt(game.element(12), "state") == 8);
        game.waitUntil("comfort device", () -> game.player("form") == 3);
        game.keyUp(GameDriver.RIGHT);

        // J6 checkpoint on the upper route at x 1968 (the test moves the player there: a long walk).
        game.moveTo(1900, 201);
        game.walkUntil(GameDriver.RIGHT, () -> game.world("checkpointX") == 1968);
        assertEquals(253, game.world("checkpointY"));

        // J6 clear: reaching the map's end shows the win banner (state 11), then the stage map
        // (state 16) with stage 2 and side stage 1 unlocked and the cursor on side stage 1.
        game.moveTo(2440, 214);
        game.walkUntil(GameDriver.RIGHT, () -> game.worldState() == 11);
        game.waitUntil("stage map", () -> game.worldState() == 16);
        boolean[] cells = (boolean[]) game.get(game.world(), "stageOpen");
        assertTrue(cells[1] && cells[8]);
        assertEquals(11, game.world("selectedStage"));
    }
}
