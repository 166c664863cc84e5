package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5 continue (读取记录): the record read, the stage map, its moves, closed nodes, back and entry. */
public class ContinueTest {

    private GameDriver game;

    @Test
    public void continueToTheMapAndIntoAStage() throws Exception {
        game = GameDriver.start();
        game.soundOff();
        final Object screen = game.titleMenu();
        assertEquals(0, game.getInt(screen, "cursor"));

        // Without a save nothing is read: the map shows this run's unlocks, stage 1 alone.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForWorld(16, 5000);
        Object world = game.world();
        Class main = world.getClass();
        boolean[] nodes = (boolean[]) game.get(world, "stageOpen");
        assertTrue(nodes[0]);
        assertFalse(nodes[1]);
        assertEquals(0, game.getInt(main, "stageId"));

        // Node 0 has no right neighbour; left goes to side stage 1 (node 11).
        game.press(GameDriver.RIGHT);
        assertEquals(0, game.getInt(world, "selectedStage"));
        game.press(GameDriver.LEFT);
        assertEquals(11, game.getInt(world, "selectedStage"));
        // Confirm on a closed node asks for the popup "未达到解锁条件！", which the integrity
        // check in GameScreen.showStory stops (GameScreen.java:111): no popup, the map stays.
        game.press(GameDriver.FIRE);
        assertEquals(16, game.worldState());
        assertFalse(game.getBoolean(game.type("game.GameScreen"), "scrolling"));

        // A save as earlier play leaves it: flag, stage id 1, 37 coins, 3 lives, max hearts 1,
        // time-machine part 1, nodes 主线2 and 支线1 open.
        byte[] record = game.record();
        record[0] = 1;
        record[2] = 1;
        record[3] = 37;
        record[4] = 3;
        record[5] = 1;
        record[86] = 1;
        record[123] = 1;
        record[130] = 1;
        // The right soft key goes back to the title, whose cursor now starts on 读取记录.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForTitleMenu();
        assertEquals(1, game.getInt(screen, "cursor"));
        game.press(GameDriver.FIRE);
        game.waitForWorld(16, 5000);
        assertEquals(1, game.getInt(main, "stageId"));
        assertEquals(37, game.getInt(world, "coinCount"));
        assertEquals(3, game.getInt(world, "livesLeft"));
        assertEquals(2, game.getInt(main, "maxHearts"));     // max hearts raised to 2
        assertEquals(2, game.getInt(world, "hearts"));   // hearts filled
        assertArrayEquals(new boolean[] {true, false, false, false, false}, (boolean[]) game.get(world, "timeMachineParts"));
        assertTrue(nodes[1] && nodes[8] && !nodes[2]);

        // The marker stayed on node 11; left goes to stage id 1, which now opens.
        game.press(GameDriver.LEFT);
        assertEquals(1, game.getInt(world, "selectedStage"));
        game.press(GameDriver.FIRE);
        game.waitForWorld(13, 15000);
        assertEquals(1, game.getInt(main, "stageId"));
    }
}
