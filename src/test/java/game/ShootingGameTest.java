package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: mini-game 100 (shooting), entered from the mini-game menu. */
public class ShootingGameTest {

    private GameDriver game;

    @Test
    public void hitsATargetAndStopsAtTheGameOverPopup() throws Exception {
        game = GameDriver.start();
        game.openMiniGameMenu();
        final Object world = game.world();
        // Shooting is unlocked by clearing stage id 1 or by record byte 6 at start-up; the test
        // sets the unlock in the running game instead.
        ((boolean[]) game.get(world, "unlocked"))[0] = true;
        game.press(GameDriver.FIRE);
        game.waitForWorld(13, 10000);
        game.advanceScene(80);
        game.waitForWorld(0, 5000);

        // A target rises from one of three holes every 15 ticks; 5 hits it only in ticks 7-11.
        // Type 1 gives 2 points, type 3 gives 5, type 2 takes 10 and one of three lives.
        int type = 0;
        while (game.getInt(world, "bonusCount") + game.getInt(world, "livesLost") == 0) {
            assertTrue(game.waitFor(() -> game.getInt(world, "targetTick") % 15 / 3 == 2, 3000));
            type = game.getInt(world, "targetType");
            game.press(GameDriver.FIRE);
            game.pause(600);
        }
        assertEquals(type == 1 ? 2 : type == 3 ? 5 : 0, game.getInt(world, "bonusCount"));
        assertEquals(type == 2 ? 1 : 0, game.getInt(world, "livesLost"));

        // Time runs out (the timer starts at 857 ticks, a minute of play; the test skips most
        // of it). The game-over popup is stopped by the integrity check in GameScreen.showStory
        // (GameScreen.java:111), so GameScreen.endRequested/finished never come, and the end that
        // saves the best score and goes back to the menu (GameCanvas.java:7429) never runs.
        game.set(world, "timeLeft", new Integer(3));
        assertTrue(game.waitFor(() -> game.getInt(world, "timeLeft") <= 0, 3000));
        game.pause(1000);
        assertFalse(game.getBoolean(game.type("game.GameScreen"), "scrolling"));
        assertEquals(0, game.worldState());
        assertEquals(0, ((int[]) game.get(world, "scores"))[0]);
        assertEquals(0, game.storedRecord()[106]);
    }
}
