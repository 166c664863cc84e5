package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11 losing hearts and lives, the respawn at the checkpoint, and the game-over screen. */
public class LivesTest {

    private GameDriver game;

    @Test
    public void losesLivesRespawnsAndContinuesAfterGameOver() throws Exception {
        game = GameDriver.start();
        game.newGame();
        assertEquals(2, game.world("livesLeft"));

        // Pass the checkpoint at x 1968 (the test moves the player near it: a long walk).
        game.moveTo(1900, 201);
        game.walkUntil(GameDriver.RIGHT, 40, () -> game.world("checkpointX") != 0);
        assertEquals(1968, game.world("checkpointX"));

        // Two hits empty the two hearts: the player falls through the floor and out of the map,
        // which costs a life, refills the hearts and puts the player back at the checkpoint.
        loseHearts();
        game.waitUntil("respawn", () -> game.world("livesLeft") == 1 && game.player("state") == 0);
        assertEquals(2, game.world("hearts"));
        assertEquals(1968 - game.player("width") / 2, game.player("posX"));
        assertTrue(Math.abs(game.player("posY") + game.player("height") - 253) <= 2);

        // With no lives left (set by the test: the earlier losses are long play) the next fall
        // ends the game: "继续游戏？". The left soft key continues with 2 lives from the stage start.
        game.set(game.world(), "livesLeft", new Integer(0));
        loseHearts();
        game.waitUntil("game over", () -> game.worldState() == 12);
        game.pause(1500);
        game.press(GameDriver.SOFT_LEFT);
        game.waitUntil("reload", () -> game.worldState() == 10);
        game.advanceToPlay(60000);
        assertEquals(2, game.world("livesLeft"));
        assertEquals(2, game.world("hearts"));
        assertEquals(0, game.world("checkpointX"));

        // Falling out before any checkpoint puts the player back on the start line, not above it.
        final int startY = game.world("originY");
        loseHearts();
        game.waitUntil("respawn at the start", () -> game.world("livesLeft") == 1 && game.player("posY") <= startY);
        assertEquals(startY, game.player("posY"));

        // Game over again: the right soft key leaves for the title menu.
        game.set(game.world(), "livesLeft", new Integer(0));
        loseHearts();
        game.waitUntil("game over", () -> game.worldState() == 12);
        game.pause(1500);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(2, 5000);
    }

    /** Puts the player on the stage's hazard (type 16) whenever it is not blinking, until the hearts are gone. */
    private void loseHearts() throws Exception {
        final int hazard = game.getInt(game.element(16), "posX");
        game.waitUntil("dying", () -> {
            if (!game.getBoolean(game.player(), "invincible")) {
                game.moveTo(hazard, 201);
                game.pause(300);
            }
            return game.player("state") == 16;
        });
        assertEquals(0, game.world("hearts"));
    }
}
