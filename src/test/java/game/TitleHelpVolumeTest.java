package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3 opening animation and title menu, J16 help and about, J10 volume. */
public class TitleHelpVolumeTest {

    @Test
    public void titleHelpAndVolume() throws Exception {
        final GameDriver game = GameDriver.start();
        final Object screen = game.gameScreen();
        game.soundOff();

        // J3: once the opening animation has finished, any key ('1' here) opens the title menu.
        game.waitForOpeningEnd();
        game.press(49);
        game.waitForTitleMenu();
        // The title's overlay is the black tile at alpha 142: the fade level 127 and the 15 added each frame.
        assertEquals(0x8E000000, game.pixel(game.get(game.world(), "fadeTile"), 0, 0));
        // Without a save the cursor starts on item 0; UP/DOWN and 2/8 wrap over the six items.
        assertEquals(0, game.getInt(screen, "cursor"));
        game.press(GameDriver.UP);
        assertEquals(5, game.getInt(screen, "cursor"));
        game.press(56);
        assertEquals(0, game.getInt(screen, "cursor"));
        game.press(50);
        game.press(GameDriver.DOWN);
        assertEquals(0, game.getInt(screen, "cursor"));

        // J16: item 4 opens help on page 0; LEFT wraps to the last of nine pages, held DOWN/UP scroll it.
        game.press(GameDriver.UP);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.waitForScreen(3, 3000);
        assertEquals(0, game.getInt(screen, "wheelIndex"));
        game.press(GameDriver.LEFT);
        waitForPage(game, screen, 8);
        game.hold(GameDriver.DOWN, 1000);
        int scrolled = game.getInt(screen, "listScroll");
        assertTrue(scrolled > 0);
        game.hold(GameDriver.UP, 300);
        assertTrue(game.getInt(screen, "listScroll") < scrolled);
        game.press(GameDriver.RIGHT);
        waitForPage(game, screen, 0);
        assertEquals(0, game.getInt(screen, "listScroll"));
        game.press(GameDriver.RIGHT);
        waitForPage(game, screen, 1);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(2, 3000);

        // J10: item 3 opens the volume screen at the level chosen at start-up (sound off, 0).
        game.press(GameDriver.UP);
        game.press(GameDriver.UP);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.waitForScreen(8, 3000);
        Class engine = game.type("app.game.GameCanvas");
        assertEquals(0, game.getInt(screen, "volumeLevel"));
        // A harmless mistake: LEFT at level 0 changes nothing.
        game.press(GameDriver.LEFT);
        assertEquals(0, game.getInt(screen, "volumeLevel"));
        assertEquals(0, game.getInt(engine, "volume"));
        for (int level = 1; level <= 3; level++) {
            stepVolume(game, screen, GameDriver.RIGHT);
            assertEquals(level, game.getInt(screen, "volumeLevel"));
        }
        assertEquals(80, game.getInt(engine, "volume"));
        stepVolume(game, screen, GameDriver.LEFT);
        assertEquals(2, game.getInt(screen, "volumeLevel"));
        assertEquals(32, game.getInt(engine, "volume"));
        stepVolume(game, screen, GameDriver.SOFT_RIGHT);
        game.waitForScreen(2, 3000);
        assertEquals(2, game.record()[1]);
        assertEquals(2, game.storedRecord()[1]);
    }

    private static void waitForPage(final GameDriver game, final Object screen, final int page) throws Exception {
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt(screen, "wheelIndex") == page && !game.getBoolean(screen, "wheelState");
            }
        }, 3000));
    }

    /** Presses a volume key once the icon animation of the last change has ended (input waits for it). */
    private static void stepVolume(final GameDriver game, final Object screen, int key) throws Exception {
        game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return !game.getBoolean(screen, "volumeChanged");
            }
        }, 3000);
        game.press(key);
    }
}
