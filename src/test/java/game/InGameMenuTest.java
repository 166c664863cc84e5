package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9 the in-game menu and the rows of its tab 3, J17 starting over when a save exists. */
public class InGameMenuTest {

    @Test
    public void inGameMenuAndStartOver() throws Exception {
        final GameDriver game = GameDriver.start();
        final Object screen = game.get(game.type("app.game.GameCanvas"), "gameScreen");
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(0, 3000);
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt(screen, "phase") >= 15;
            }
        }, 10000));
        game.press(GameDriver.FIRE);
        waitForTitleMenu(game, screen);

        // A new game from item 0: the story, then stage 1 and its cutscene up to play.
        game.press(GameDriver.FIRE);
        waitForWorld(game, 21);
        play(game);
        // Loading the stage saved the game (GameScreen.saveGame at load step 0).
        assertEquals(1, game.storedRecord()[0]);
        assertEquals(2, game.storedRecord()[4]);

        // J9: LSK opens the menu on tab 0; RIGHT/LEFT go over the four tabs with wrap-around.
        game.press(GameDriver.SOFT_LEFT);
        waitForWorld(game, 1);
        assertEquals(0, game.getInt(game.world(), "menuIndex"));
        for (int tab = 1; tab <= 4; tab++) {
            game.press(GameDriver.RIGHT);
            assertEquals(tab % 4, game.getInt(game.world(), "menuIndex"));
        }
        game.press(GameDriver.LEFT);
        assertEquals(3, game.getInt(game.world(), "menuIndex"));
        // Row 0 returns to play.
        pickRow(game, 0);
        waitForWorld(game, 0);
        // Row 1 opens help, and its RSK comes back to the menu.
        game.press(GameDriver.SOFT_LEFT);
        waitForWorld(game, 1);
        game.press(GameDriver.LEFT);
        pickRow(game, 1);
        game.waitForScreen(3, 3000);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(6, 3000);
        waitForWorld(game, 1);
        // Row 2 opens the volume screen, and its RSK saves the level and comes back to the menu.
        game.press(GameDriver.LEFT);
        pickRow(game, 2);
        game.waitForScreen(8, 3000);
        game.press(GameDriver.RIGHT);
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return !game.getBoolean(screen, "difficultyChanged");
            }
        }, 3000));
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(6, 3000);
        waitForWorld(game, 1);
        // Row 3 goes back to the title menu.
        game.press(GameDriver.LEFT);
        pickRow(game, 3);
        waitForTitleMenu(game, screen);

        // J17: with a save, item 0 asks first; RSK goes back to the title.
        game.press(GameDriver.FIRE);
        game.waitForScreen(14, 3000);
        game.press(GameDriver.SOFT_RIGHT);
        waitForTitleMenu(game, screen);
        assertEquals(1, game.storedRecord()[0]);
        // LSK clears the progress (the volume in byte 1 stays) and starts a new game.
        game.press(GameDriver.FIRE);
        game.waitForScreen(14, 3000);
        game.press(GameDriver.SOFT_LEFT);
        game.waitForScreen(6, 3000);
        waitForWorld(game, 21);
        byte[] stored = game.storedRecord();
        assertEquals(0, stored[0]);
        assertEquals(1, stored[1]);
        assertEquals(0, stored[4]);

        // J9 row 4 exits the game.
        play(game);
        game.press(GameDriver.SOFT_LEFT);
        waitForWorld(game, 1);
        game.press(GameDriver.LEFT);
        pickRow(game, 4);
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getBoolean(game.type("app.game.GameCanvas"), "isStop");
            }
        }, 3000));
    }

    /** From the story: RSK skips it, the stage loads, FIRE advances the cutscene until play. */
    private static void play(final GameDriver game) throws Exception {
        game.press(GameDriver.SOFT_RIGHT);
        waitForWorld(game, 13);
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                if (game.worldState() == 13) {
                    game.press(GameDriver.FIRE);
                }
                return game.worldState() == 0;
            }
        }, 30000));
    }

    /** On tab 3: DOWN moves from the tab bar to row 0, then row by row; FIRE runs the row. */
    private static void pickRow(GameDriver game, int row) throws Exception {
        for (int i = 0; i <= row; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
    }

    /** The title menu takes keys once its overlay has faded in and the spinners have arrived. */
    private static void waitForTitleMenu(final GameDriver game, final Object screen) throws Exception {
        game.waitForScreen(2, 3000);
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getBoolean(screen, "pathCompleted") && game.getInt(game.world(), "currentLevel") == 127;
            }
        }, 10000));
    }

    private static void waitForWorld(final GameDriver game, final int state) throws Exception {
        if (!game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.world() != null && game.worldState() == state;
            }
        }, 15000)) {
            throw new AssertionError("main state " + state + " not reached; it is " + game.worldState());
        }
    }
}
