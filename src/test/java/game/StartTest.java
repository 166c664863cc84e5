package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1 start-up to the sound prompt, J2 sound off, J19 system pause, J18 exit from the title menu. */
public class StartTest {

    @Test
    public void startsPausesAndExits() throws Exception {
        final GameDriver game = GameDriver.start();

        // J1: the loading screen made the world, loaded the banks and created the record.
        assertNotNull(game.world());
        assertNotNull(game.get(game.type("game.Resources"), "elementSheet"));
        assertNotNull(game.get(game.type("game.Resources"), "coverImage0"));
        assertArrayEquals(new byte[139], game.storedRecord());

        // J2: the right soft key turns the sound off and starts the opening animation.
        game.soundOff();
        assertEquals(0, game.getInt(game.type("app.game.GameCanvas"), "volume"));

        // J19: a system pause shows the pause overlay; other keys are dropped, the left soft key resumes.
        Class engine = game.type("app.game.GameCanvas");
        game.call(game.midlet, "pauseApp", new Class[0], new Object[0]);
        assertTrue(game.getBoolean(engine, "pausing"));
        game.press(GameDriver.FIRE);
        assertTrue(game.getBoolean(engine, "pausing"));
        assertEquals(0, game.screen());
        game.press(GameDriver.SOFT_LEFT);
        assertFalse(game.getBoolean(engine, "pausing"));

        // J18: any key after the opening animation opens the title menu; its last item ends the game.
        game.titleMenu();
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getBoolean(game.type("app.game.GameCanvas"), "isStop");
            }
        }, 3000));
    }
}
