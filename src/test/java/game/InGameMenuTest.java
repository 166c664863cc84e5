package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9 the in-game menu and the rows of its tab 3, J17 starting over when a save exists. */
public class InGameMenuTest {

    @Test
    public void inGameMenuAndStartOver() throws Exception {
        final GameDriver game = GameDriver.start();
        final Object screen = game.gameScreen();
        // A new game from item 0: the story, then stage 1 and its cutscene up to play.
        game.newGame();
        // Loading the stage saved the game (GameScreen.saveGame at load step 0).
        assertEquals(1, game.storedRecord()[0]);
        assertEquals(2, game.storedRecord()[4]);

        // J9: LSK opens the menu on tab 0; RIGHT/LEFT go over the four tabs with wrap-around.
        game.press(GameDriver.SOFT_LEFT);
        game.waitForWorld(1, 15000);
        assertEquals(0, game.getInt(game.world(), "menuIndex"));
        for (int tab = 1; tab <= 4; tab++) {
            game.press(GameDriver.RIGHT);
            assertEquals(tab % 4, game.getInt(game.world(), "menuIndex"));
        }
        game.press(GameDriver.LEFT);
        assertEquals(3, game.getInt(game.world(), "menuIndex"));
        // Row 0 returns to play.
        pickRow(game, 0);
        game.waitForWorld(0, 15000);
        // Row 1 opens help, and its RSK comes back to the menu.
        game.press(GameDriver.SOFT_LEFT);
        game.waitForWorld(1, 15000);
        game.press(GameDriver.LEFT);
        pickRow(game, 1);
        game.waitForScreen(3, 3000);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(6, 3000);
        game.waitForWorld(1, 15000);
        // Row 2 opens the volume screen, and its RSK saves the level and comes back to the menu.
        game.press(GameDriver.LEFT);
        pickRow(game, 2);
        game.waitForScreen(8, 3000);
        game.press(GameDriver.RIGHT);
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return !game.getBoolean(screen, "volumeChanged");
            }
        }, 3000));
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(6, 3000);
        game.waitForWorld(1, 15000);
        // Row 3 goes back to the title menu.
        game.press(GameDriver.LEFT);
        pickRow(game, 3);
        game.waitForTitleMenu();

        // J17: with a save, item 0 asks first; RSK goes back to the title.
        game.press(GameDriver.FIRE);
        game.waitForScreen(14, 3000);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForTitleMenu();
        assertEquals(1, game.storedRecord()[0]);
        // LSK clears the progress (the volume in byte 1 stays) and starts a new game.
        game.press(GameDriver.FIRE);
        game.waitForScreen(14, 3000);
        game.press(GameDriver.SOFT_LEFT);
        game.waitForScreen(6, 3000);
        game.waitForWorld(21, 15000);
        byte[] stored = game.storedRecord();
        assertEquals(0, stored[0]);
        assertEquals(1, stored[1]);
        assertEquals(0, stored[4]);

        // J9 row 4 exits the game.
        game.skipStory();
        game.press(GameDriver.SOFT_LEFT);
        game.waitForWorld(1, 15000);
        game.press(GameDriver.LEFT);
        pickRow(game, 4);
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getBoolean(game.type("app.game.GameCanvas"), "isStop");
            }
        }, 3000));
    }

    /** On tab 3: DOWN moves from the tab bar to row 0, then row by row; FIRE runs the row. */
    private static void pickRow(GameDriver game, int row) throws Exception {
        for (int i = 0; i <= row; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
    }
}
