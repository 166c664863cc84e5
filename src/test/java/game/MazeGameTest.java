package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: mini-game 103 (maze), entered from the mini-game menu: the exit, then a dead end. */
public class MazeGameTest {

    private GameDriver game;

    @Test
    public void turnsAtTheJunctionWinsAtTheExitAndStopsAtADeadEnd() throws Exception {
        game = GameDriver.start();
        game.openMiniGameMenu();
        final Object world = game.world();
        // The maze is unlocked by clearing stage id 7 or by record byte 18 at start-up; the test
        // sets the unlock in the running game instead.
        ((boolean[]) game.get(world, "unlocked"))[3] = true;
        game.press(GameDriver.LEFT);
        final Object walker = startMaze();

        // RIGHT sets her off along the top corridor, past a coin. DOWN, held through the
        // junction, turns her down the way to the exit.
        game.press(GameDriver.RIGHT);
        game.keyDown(GameDriver.DOWN);
        assertTrue(game.waitFor(() -> game.getInt(walker, "dir") == 3, 40000));
        game.keyUp(GameDriver.DOWN);
        assertEquals(432, game.getInt(walker, "hitX"));

        // The exit clears the maze and leads back to the menu, with the coin as the best score.
        game.waitForWorld(11, 40000);
        game.waitForWorld(19, 10000);
        assertEquals(1, ((int[]) game.get(world, "scores"))[3]);
        assertEquals(1, game.storedRecord()[118]);

        // Again, without the turn: she walks on into the dead end, past a second coin. Its
        // game-over popup is stopped by the integrity check in GameScreen.showStory
        // (GameScreen.java:111), so GameScreen.endRequested/finished never come, and the end
        // that saves the better score (2 coins) and goes back to the menu (GameCanvas.java:2864)
        // never runs: she stays there.
        game.press(GameDriver.LEFT);
        final Object walker2 = startMaze();
        game.press(GameDriver.RIGHT);
        assertTrue(game.waitFor(() -> game.getInt(world, "bonusCount") == 2, 40000));
        assertTrue(game.waitFor(() -> game.getInt(walker2, "hitX") == 456, 3000));
        game.pause(1500);
        assertEquals(456, game.getInt(walker2, "hitX"));
        assertFalse(game.getBoolean(game.type("game.GameScreen"), "scrolling"));
        assertEquals(0, game.worldState());
        assertEquals(1, ((int[]) game.get(world, "scores"))[3]);
        assertEquals(1, game.storedRecord()[118]);
    }

    /** Enters the maze from the menu: its story, then its intro (the camera pans over the maze). */
    private Object startMaze() throws Exception {
        game.press(GameDriver.FIRE);
        game.waitForWorld(13, 10000);
        game.advanceScene(80);
        game.waitForWorld(22, 5000);
        // After the pan the hint popup is stopped by the same check; 5, which closes it, starts
        // play.
        final Object world = game.world();
        assertTrue(game.waitFor(() -> game.getInt(world, "introPanStep") == 3, 30000));
        game.closeHint();
        return game.player();
    }
}
