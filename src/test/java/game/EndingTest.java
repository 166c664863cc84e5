package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J15 the ending after the boss: its text, the save of the finished time machine, the way out. */
public class EndingTest {

    private GameDriver game;

    @Test
    public void bossClearLeadsToTheEnding() throws Exception {
        game = GameDriver.start();
        game.soundOff();
        // A save as long play leaves it: flag, stage id 103 reached, all 17 map nodes open,
        // time-machine parts 1-4.
        byte[] record = game.record();
        record[0] = 1;
        record[2] = 103;
        for (int i = 122; i <= 138; i++) {
            record[i] = 1;
        }
        record[86] = 1;
        record[90] = 1;
        record[94] = 1;
        record[98] = 1;
        // The title menu; with the save its cursor starts on 读取记录.
        assertEquals(1, game.getInt(game.titleMenu(), "cursor"));
        game.press(GameDriver.FIRE);
        game.waitForWorld(16, 5000);
        final Object world = game.world();

        // The map route from stage 1 to the boss node (104).
        int[] route = {GameDriver.LEFT, GameDriver.LEFT, GameDriver.DOWN, GameDriver.DOWN, GameDriver.RIGHT,
            GameDriver.RIGHT, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.UP, GameDriver.UP};
        int[] nodes = {11, 1, 2, 3, 4, 5, 6, 7, 103, 104};
        for (int i = 0; i < route.length; i++) {
            game.press(route[i]);
            assertEquals(nodes[i], game.getInt(world, "selectedStage"));
        }
        game.press(GameDriver.FIRE);
        game.waitForWorld(13, 15000);
        game.advanceScene(20);
        // State 22's hint popup is stopped by the same check; confirm closes it all the same.
        game.closeHint();

        // The fight is long play: the boss is put at no health in its hurt shake, from which
        // its own update ends in state 8.
        Object boss = game.get(world, "boss");
        game.set(boss, "hp", new Integer(0));
        game.set(boss, "state", new Byte((byte) 6));
        game.waitForWorld(11, 10000);
        game.waitForWorld(15, 15000);
        // The ending text is raw entry 0.
        assertTrue(game.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return "文本0-行1".equals(game.get(world, "storyLine"));
            }
        }, 3000));
        assertEquals(1, game.record()[102]);   // the finished machine, part 5
        assertTrue(((boolean[]) game.get(world, "timeMachineParts"))[4]);
        assertArrayEquals(game.record(), game.storedRecord());

        // Confirm advances once the button shows, up to index 14 ("游戏结束！"), where no button
        // shows and confirm does nothing.
        for (int i = 0; i < 60 && game.getInt(world, "index") < 14; i++) {
            game.press(GameDriver.FIRE);
        }
        assertEquals(14, game.getInt(world, "index"));
        game.pause(2000);
        game.press(GameDriver.FIRE);
        assertEquals(14, game.getInt(world, "index"));
        assertEquals(6, game.screen());
        // The right soft key goes back to the opening animation.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(0, 3000);
    }
}
