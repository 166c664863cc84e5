package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J4 new game: the story, the loading screen and stage 1 (id 0) with its opening scene; J13 the
 * stage clear: banner, unlocks, the save record and the map, for stage 1 and for side stage 1.
 */
public class NewGameTest {

    private GameDriver game;
    private Object world;

    @Test
    public void storyStageOneAndClears() throws Exception {
        game = GameDriver.start();
        game.soundOff();
        game.titleMenu();

        // J4: 新游戏 without a save opens the story (main state 21) on line 1 of raw entry 2.
        game.press(GameDriver.FIRE);
        game.waitForScreen(6, 3000);
        game.waitForWorld(21, 3000);
        world = game.world();
        assertEquals("文本2-行1", game.get(world, "storyLine"));
        // Confirm waits until the line has scrolled in; holding 5 scrolls it faster.
        game.keyDown(GameDriver.FIRE);
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt(world, "phaseTick") >= 15;
            }
        }, 30000));
        assertEquals(0, game.getInt(world, "index"));
        game.keyUp(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        assertEquals("文本2-行2", game.get(world, "storyLine"));
        // Line 16 (index 15) fades the next picture in.
        for (int i = 2; i <= 15; i++) {
            game.press(GameDriver.FIRE);
        }
        assertEquals(15, game.getInt(world, "index"));
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt(world, "decorFrame") == 1 && game.getInt(world, "phase") == 2;
            }
        }, 5000));

        // The right soft key skips the rest: loading, then stage id 0 opens with its scene.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForWorld(13, 15000);
        Class main = world.getClass();
        assertEquals(0, game.getInt(main, "stageId"));
        // Load step 0 saved the game (GameScreen.saveGame): byte 0 marks the save, byte 4 = 2 lives.
        assertEquals(1, game.record()[0]);
        assertEquals(2, game.record()[4]);
        assertArrayEquals(game.record(), game.storedRecord());
        game.advanceScene(80);
        game.waitForWorld(0, 5000);
        Object player = game.player();
        assertTrue("the scene walks the player on", game.getInt(player, "posX") > 24);

        // J13: the player is put just before the stage's end (the stage itself is long play).
        game.toStageEnd();
        game.waitForWorld(11, 5000);
        // The banner runs 50 frames, then the map opens with the marker on 支线1.
        game.waitForWorld(16, 15000);
        assertEquals(11, game.getInt(world, "selectedStage"));
        byte[] record = game.record();
        assertEquals(1, record[123]);   // node 主线2 open
        assertEquals(1, record[130]);   // node 支线1 open
        assertEquals(2, record[4]);     // lives
        assertEquals(2, record[5]);     // max hearts
        assertArrayEquals(record, game.storedRecord());

        // Side stage 1 goes straight to play; its time-machine part lies at x 1000 (the test
        // moves the player near it: a long walk), and its clear writes the part into bytes 86-89.
        game.press(GameDriver.FIRE);
        game.waitForWorld(0, 15000);
        assertEquals(11, game.getInt(main, "stageId"));
        game.moveTo(940, game.player("posY"));
        game.walkUntil(GameDriver.RIGHT, () -> ((boolean[]) game.get(world, "timeMachineParts"))[0]);
        game.toStageEnd();
        game.waitForWorld(11, 5000);
        game.waitForWorld(16, 15000);
        assertEquals(11, game.getInt(world, "selectedStage"));
        assertEquals(1, game.record()[86]);
        assertEquals(0, game.record()[90]);
        assertEquals(11, game.record()[2]);  // highest stage id, saved at load
        assertArrayEquals(game.record(), game.storedRecord());
    }
}
