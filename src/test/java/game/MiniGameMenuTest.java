package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: the mini-game menu (main state 19), and mini-game 101 (skating) played from it. */
public class MiniGameMenuTest {

    private GameDriver game;

    @Test
    public void choosesRefusesALockedGameAndPlaysSkating() throws Exception {
        game = GameDriver.start();
        game.openMiniGameMenu();
        final Object world = game.world();

        // LEFT/RIGHT choose one of the four games, wrapping around.
        game.press(GameDriver.LEFT);
        assertEquals(3, game.getInt(world, "miniGameIndex"));
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.RIGHT);
        assertEquals(1, game.getInt(world, "miniGameIndex"));

        // Confirming a locked game starts nothing. Its popup "未达到解锁条件！" is stopped by the
        // integrity check in GameScreen.showStory (GameScreen.java:111), so no popup opens either.
        byte[] record = (byte[]) game.record().clone();
        game.press(GameDriver.FIRE);
        game.pause(500);
        assertEquals(19, game.worldState());
        assertEquals(0, game.getInt(world, "enteredLevel"));
        assertFalse(game.getBoolean(game.type("game.GameScreen"), "scrolling"));
        assertArrayEquals(record, game.record());

        // Skating is unlocked by clearing stage id 3 or by record byte 10 at start-up; the
        // test sets the unlock in the running game instead of playing four stages.
        ((boolean[]) game.get(world, "unlocked"))[1] = true;
        game.press(GameDriver.FIRE);
        game.waitForWorld(13, 10000);
        assertEquals(101, game.getInt(game.type("game.GameCanvas"), "stageId"));
        assertEquals(1, game.storedRecord()[10]);
        game.advanceScene(80);
        // State 22's hint popup is stopped by the same check; 5, which closes it, starts play.
        game.closeHint();

        // 5 jumps; the skater rolls on by itself, picks up the coin and reaches the end.
        final Object skater = game.player();
        final int groundY = game.getInt(skater, "posY");
        game.press(GameDriver.FIRE);
        assertTrue(game.waitFor(() -> game.getInt(skater, "posY") < groundY - 10, 2000));
        game.waitForWorld(11, 40000);

        // The clear leads back to this menu, with the coin count as the best score.
        game.waitForWorld(19, 10000);
        assertEquals(1, ((int[]) game.get(world, "scores"))[1]);
        assertEquals(1, game.storedRecord()[110]);

        // The right soft key goes back to the title menu.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(2, 3000);
    }
}
