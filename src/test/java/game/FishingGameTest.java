package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: mini-game 102 (fishing), entered from the mini-game menu. */
public class FishingGameTest {

    private GameDriver game;

    @Test
    public void swingsCastsCatchesAndStopsAtTheGameOverPopup() throws Exception {
        game = GameDriver.start();
        game.openMiniGameMenu();
        final Object world = game.world();
        // Fishing is unlocked by clearing stage id 5 or by record byte 14 at start-up; the test
        // sets the unlock in the running game instead.
        ((boolean[]) game.get(world, "unlocked"))[2] = true;
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.FIRE);
        game.waitForWorld(13, 10000);
        game.advanceScene(80);
        game.waitForWorld(0, 5000);

        // The hook swings by itself while it waits.
        final int angle = game.getInt(world, "aimAngle");
        assertTrue(game.waitFor(() -> game.getInt(world, "aimAngle") != angle, 2000));

        // 5 casts the hook; it runs out until it hooks a fish or leaves the screen. A catch is
        // worth 3, 2 or 1 coins, a miss costs one of five lives.
        boolean caught = false;
        boolean missed = false;
        for (int cast = 0; cast < 16 && !(caught && missed); cast++) {
            assertTrue(game.waitFor(() -> game.getInt(world, "hookState") == 0, 5000));
            int coins = game.getInt(world, "fishingCoins");
            int lives = game.getInt(world, "livesLost");
            game.press(GameDriver.FIRE);
            assertTrue(game.waitFor(() -> game.getInt(world, "hookState") == 3, 5000));
            assertTrue(game.waitFor(() -> game.getInt(world, "hookState") == 0, 5000));
            int won = game.getInt(world, "fishingCoins") - coins;
            assertTrue(won >= 0 && won <= 3);
            assertEquals(won > 0 ? lives : lives + 1, game.getInt(world, "livesLost"));
            caught |= won > 0;
            missed |= won == 0;
        }
        assertTrue(caught && missed);

        // Time runs out (the timer starts at 857 ticks, a minute of play; the test skips most
        // of it). The game-over popup is stopped by the integrity check in GameScreen.showStory
        // (GameScreen.java:111), so GameScreen.endRequested/finished never come, and the end that
        // saves the best score and goes back to the menu (GameCanvas.java:7673) never runs.
        game.set(world, "timeLeft", new Integer(3));
        assertTrue(game.waitFor(() -> game.getInt(world, "timeLeft") <= 0, 3000));
        game.pause(1000);
        assertFalse(game.getBoolean(game.type("game.GameScreen"), "scrolling"));
        assertEquals(0, game.worldState());
        assertEquals(0, ((int[]) game.get(world, "scores"))[2]);
        assertEquals(0, game.storedRecord()[114]);
    }
}
