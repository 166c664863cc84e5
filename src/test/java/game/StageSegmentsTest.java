package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J8 the segments inside stages (drill car, SL chimney, bamboo copter, cannon on main stage 1;
 * gorilla ride and shrink tunnel on main stage 3 = id 2), and J6 the branch from stage 3's lower
 * route to a side stage.
 */
public class StageSegmentsTest {

    private GameDriver game;

    @Test
    public void ridesTheSegmentsAndTakesTheLowerRoute() throws Exception {
        game = GameDriver.start();
        game.newGame();
        Class world = game.type("game.GameCanvas");

        // Drill car: stage 1 builds the car at (1754,197) and the blocks it breaks. The car is a
        // patrolling Sprite2 whose setup stops at the integrity check, so the ride itself never starts.
        assertNotNull(game.get(world, "car"));
        Object[] blocks = (Object[]) game.get(world, "carBlocks");
        assertEquals(2, blocks.length);
        assertEquals(22, game.getInt(blocks[0], "type"));
        assertEquals(1748, game.getInt(blocks[0], "posX"));

        // SL chimney, from the stage's own objects (the test moves the player to the weapon
        // before it: the walk from the start is J6): it dashes the player right without a key,
        // here into the bamboo copter just past it.
        game.moveTo(860, 201);
        game.walkUntil(GameDriver.RIGHT, () -> game.player("kind") == 1);
        final int ground = game.player("posY");
        game.keyDown(GameDriver.RIGHT);
        game.waitUntil("dash", () -> game.player("form") == 1);
        game.keyUp(GameDriver.RIGHT);
        assertEquals(8, game.getInt(game.element(11), "state"));

        // Bamboo copter: flight, UP/DOWN climb and sink, no attack even with a weapon; it ends by
        // itself and the player lands.
        game.waitUntil("flight", () -> game.player("form") == 2 && game.getBoolean(game.player(), "floating"));
        final int x = game.player("posX");
        assertTrue(x + game.player("width") >= game.getInt(game.element(10), "posX"));
        final int y = game.player("posY");
        game.keyDown(GameDriver.UP);
        game.waitUntil("climb", () -> game.player("posY") <= y - 30);
        game.keyUp(GameDriver.UP);
        game.keyDown(GameDriver.RIGHT);
        game.waitUntil("fly away from the copter", () -> game.player("posX") >= x + 40);
        game.keyUp(GameDriver.RIGHT);
        final int high = game.player("posY");
        game.keyDown(GameDriver.DOWN);
        game.waitUntil("sink", () -> game.player("posY") > high);
        game.keyUp(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(4, game.player("state"));
        assertNull(game.get(world, "playerShot"));
        game.waitUntil("copter over", () -> game.player("form") == 0 && game.getBoolean(game.player(), "onGround"));
        assertEquals(ground, game.player("posY"));

        // The cannon is solid to a walk.
        final int cannonX = game.getInt(game.element(18), "posX");
        game.walkUntil(GameDriver.RIGHT, () -> game.player("posX") + game.player("width") >= cannonX);
        game.hold(GameDriver.RIGHT, 500);
        assertTrue(game.player("posX") < cannonX);

        // Cannon: jumping onto it (3, from a jump's length) seats the player, then it fires the
        // player up; steering right in the air lands the player beside it.
        game.walkUntil(GameDriver.LEFT, () -> game.player("posX") <= cannonX - 70);
        game.press('3');
        game.waitUntil("seated", () -> game.player("state") == 9);
        game.waitUntil("launched", () -> game.player("posY") < ground - 150 && game.getBoolean(game.player(), "launched"));
        game.walkUntil(GameDriver.RIGHT, () -> game.getBoolean(game.player(), "onGround") && game.player("posX") > cannonX + 33);

        // Clear stage 1; on the map open stage 3 (unlocked by clearing stage 2: long play) and enter it.
        game.moveTo(2440, 214);
        game.walkUntil(GameDriver.RIGHT, () -> game.worldState() == 11);
        game.waitUntil("stage map", () -> game.worldState() == 16);
        ((boolean[]) game.get(game.world(), "stageOpen"))[2] = true;
        game.pause(1000);
        game.press(GameDriver.LEFT);
        game.press(GameDriver.DOWN);
        assertEquals(2, game.world("selectedStage"));
        game.press(GameDriver.FIRE);
        game.waitUntil("loading", () -> game.worldState() == 10);
        game.advanceToPlay(60000);
        assertEquals(2, game.getInt(world, "stageId"));
        // Its ground lies deep (feet at 480): the camera follows the player down.
        final int screenY = game.player("posY") + game.getInt(world, "cameraY");
        assertTrue(screenY >= 0 && screenY <= 320 - game.player("height"));

        // Gorilla ride: the reins on the upper floor at x 1760 (the test moves the player near them).
        game.moveTo(1700, 120);
        game.walkUntil(GameDriver.RIGHT, () -> game.getBoolean(game.world(), "rideActive"));
        game.waitUntil("mounted", () -> game.player("form") == 5);
        final Object gorilla = game.get(world, "gorilla");
        game.waitUntil("gorilla on the ground", () -> game.getBoolean(gorilla, "onGround"));
        final int gorillaY = game.getInt(gorilla, "posY");
        game.press(GameDriver.UP);
        game.waitUntil("gorilla jump", () -> game.getInt(gorilla, "posY") < gorillaY - 20);
        game.keyDown(GameDriver.RIGHT);
        game.waitUntil("charge", () -> game.getBoolean(gorilla, "charging") && game.getBoolean(game.player(), "armed"));
        game.keyUp(GameDriver.RIGHT);
        game.waitUntil("charge over", () -> !game.getBoolean(gorilla, "charging"));
        // The ride ends at x 3430 (the test moves the gorilla near there: a long ride).
        game.set(gorilla, "posX", new Integer(3380));
        game.waitUntil("ride over", () -> !game.getBoolean(game.world(), "rideActive") && game.get(world, "gorilla") == null);
        assertEquals(0, game.player("form"));
        assertTrue(game.player("posX") >= 3430);

        // Shrink tunnel at (1626,205): walking in, the player is led through at speed 2 and made small.
        game.moveTo(1500, 216);
        game.walkUntil(GameDriver.RIGHT, () -> game.getBoolean(world, "inputLocked"));
        game.waitUntil("small", () -> game.player("form") == 4 && game.player("width") == 14);
        game.waitUntil("through", () -> !game.getBoolean(world, "inputLocked"));
        assertTrue(game.player("posX") > 1626);

        // J6 branch: clearing stage 3 on the lower route (y > 270) opens side stage 2 (id 12), not stage 4.
        game.moveTo(3500, 441);
        game.walkUntil(GameDriver.RIGHT, () -> game.worldState() == 11);
        game.waitUntil("stage map", () -> game.worldState() == 16);
        assertEquals(12, game.world("selectedStage"));
        boolean[] cells = (boolean[]) game.get(game.world(), "stageOpen");
        assertTrue(cells[9]);
        assertFalse(cells[3]);
    }
}
