package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** J11 losing hearts and lives, the respawn at the checkpoint, and the game-over screen. */
public class LivesTest {

    private GameDriver game;

    @Test
    public void losesLivesRespawnsAndContinuesAfterGameOver() throws Exception {
        game = GameDriver.start();
        newGame();
        assertEquals(2, world("comboCount3"));

        // Pass the checkpoint at x 1968 (the test moves the player near it: a long walk).
        moveTo(1900, 201);
        for (int i = 0; i < 40 && world("checkpointX") == 0; i++) {
            game.hold(GameDriver.RIGHT, 140);
        }
        assertEquals(1968, world("checkpointX"));

        // Two hits empty the two hearts: the player falls through the floor and out of the map,
        // which costs a life, refills the hearts and puts the player back at the checkpoint.
        loseHearts();
        waitUntil("respawn", () -> world("comboCount3") == 1 && player("state") == 0);
        assertEquals(2, world("lives2"));
        assertEquals(1968 - player("width") / 2, player("posX"));
        assertTrue(Math.abs(player("posY") + player("height") - 253) <= 2);

        // With no lives left (set by the test: the earlier losses are long play) the next fall
        // ends the game: "继续游戏？". The left soft key continues with 2 lives from the stage start.
        game.set(game.world(), "comboCount3", new Integer(0));
        loseHearts();
        waitUntil("game over", () -> game.worldState() == 12);
        game.pause(1500);
        game.press(GameDriver.SOFT_LEFT);
        waitUntil("reload", () -> game.worldState() == 10);
        play();
        assertEquals(2, world("comboCount3"));
        assertEquals(2, world("lives2"));
        assertEquals(0, world("checkpointX"));

        // Game over again: the right soft key leaves for the title menu.
        game.set(game.world(), "comboCount3", new Integer(0));
        loseHearts();
        waitUntil("game over", () -> game.worldState() == 12);
        game.pause(1500);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(2, 5000);
    }

    /** Puts a hazard (type 16) on the player whenever it is not blinking, until the hearts are gone. */
    private void loseHearts() throws Exception {
        Vector pending = (Vector) game.get(game.type("game.GameCanvas"), "pendingSprites");
        waitUntil("dying", () -> {
            if (!game.getBoolean(player(), "invincible")) {
                pending.addElement(game.type("game.Sprite2").getConstructor(new Class[] {byte.class, int.class, int.class})
                        .newInstance(new Object[] {new Byte((byte) 16), new Integer(player("posX")), new Integer(player("posY") + 10)}));
                game.pause(300);
            }
            return player("state") == 16;
        });
        assertEquals(0, world("lives2"));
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

    /** Advances the stage-1 cutscene (state 13) with FIRE until play (state 0). */
    private void play() throws Exception {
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

    private void waitUntil(String what, GameDriver.Condition condition) throws Exception {
        assertTrue(what, game.waitFor(condition, 60000));
    }
}
