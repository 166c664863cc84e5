package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J14 the friend-rescue scenes inside stage ids 1, 3, 5 and 7 (主线2/4/6/8; updateGame's trigger
 * cases), each ending in the stage clear, and J13's mini-game unlock after each of these clears.
 */
public class RescueTest {

    private static final int L = GameDriver.LEFT, R = GameDriver.RIGHT, D = GameDriver.DOWN;

    private GameDriver game;

    @Test
    public void rescueScenesEndInTheClear() throws Exception {
        game = GameDriver.start();
        game.soundOff();
        // A save as long play leaves it: flag, stage id 7 reached, map nodes 0-7 open.
        byte[] record = game.record();
        record[0] = 1;
        record[2] = 7;
        for (int i = 122; i <= 129; i++) {
            record[i] = 1;
        }
        // The title menu; with the save its cursor starts on 读取记录.
        assertEquals(1, game.getInt(game.titleMenu(), "cursor"));
        game.press(GameDriver.FIRE);
        game.waitForWorld(16, 5000);
        final Object world = game.world();
        Class main = world.getClass();

        int[] stages = {1, 3, 5, 7};
        int[][] routes = {{L, L}, {D}, {R}, {L, D, R}};   // from the marker each clear leaves
        int[] triggerX = {2783, 3800, 3575, 3300};
        int[] friends = {1, 2, 4, 4};
        int[] firstLine = {11, 3, 3, 2};
        int[] nextNode = {2, 4, 102, 103};
        for (int s = 0; s < stages.length; s++) {
            for (int key : routes[s]) {
                game.press(key);
            }
            game.press(GameDriver.FIRE);
            game.waitForWorld(13, 15000);
            assertEquals(stages[s], game.getInt(main, "stageId"));
            game.advanceScene(80);
            game.waitForWorld(0, 5000);
            // The way to the friends is long play: the player is put at the scene's trigger x.
            Object player = game.player();
            game.set(player, "posX", new Integer(triggerX[s]));
            final int line = firstLine[s];
            assertTrue(game.waitFor(new GameDriver.Condition() {
                public boolean holds() throws Exception {
                    return game.worldState() == 13 && game.getInt(world, "dialogIndex") == line;
                }
            }, 10000));
            assertEquals(1, game.getInt(world, "scenePart"));
            assertEquals(friends[s], ((Object[]) game.get(world, "sprites")).length);
            assertEquals(triggerX[s], game.getInt(player, "posX"));
            // The dialogue ends in scripted walks that carry the player to the stage's end.
            game.advanceScene(80);
            game.waitForWorld(11, 10000);
            assertTrue(game.getInt(player, "posX") > triggerX[s]);
            // After the banner, the map: the clear unlocked mini-game s (bits 100) and saved.
            game.waitForWorld(16, 15000);
            assertEquals(1, game.record()[6 + 4 * s]);
            assertTrue(((boolean[]) game.get(world, "unlocked"))[s]);
            assertArrayEquals(game.record(), game.storedRecord());
            assertEquals(nextNode[s], game.getInt(world, "selectedStage"));
        }
    }
}
