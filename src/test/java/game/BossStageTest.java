package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * J12: stage 104 (the boss), opened on the stage map by the four side stages' time-machine parts,
 * cleared by reflecting its bombs.
 */
public class BossStageTest {

    private GameDriver game;

    @Test
    public void reflectsBombsUntilTheBossFallsThenTheEnding() throws Exception {
        game = GameDriver.start();
        game.soundOff();
        game.titleMenu();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForWorld(16, 3000);

        // The map as clearing the main stages and the maze leaves it (set here instead of that
        // long play): the four side stages and the boss node open.
        final Object world = game.world();
        boolean[] cells = (boolean[]) game.get(world, "stageOpen");
        cells[8] = cells[9] = cells[10] = cells[11] = cells[16] = true;
        // Each side stage holds one time-machine part on its way; the boss node takes all four.
        // The test moves the player near each part, and after it to the stage's end: long walks.
        final boolean[] parts = (boolean[]) game.get(world, "timeMachineParts");
        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                // Without part 4 the boss node stays shut; its popup is stopped by the integrity
                // check in GameScreen.showStory (GameScreen.java:111), so only the map remains.
                game.set(world, "selectedStage", new Integer(104));
                game.press(GameDriver.FIRE);
                assertEquals(16, game.worldState());
                assertFalse(game.getBoolean(game.type("game.GameScreen"), "scrolling"));
            }
            game.set(world, "selectedStage", new Integer(11 + i));
            game.press(GameDriver.FIRE);
            game.waitUntil("side stage", () -> game.worldState() != 16);
            game.advanceToPlay(60000);
            final int part = i;
            game.moveTo(game.getInt(game.element(26 + i), "posX") - 60, game.player("posY"));
            game.walkUntil(GameDriver.RIGHT, () -> parts[part]);
            game.toStageEnd();
            game.waitForWorld(16, 20000);
            game.pause(1000);
        }
        game.set(world, "selectedStage", new Integer(104));
        game.press(GameDriver.FIRE);
        game.waitForWorld(13, 10000);
        game.advanceScene(80);
        // State 22's hint popup is stopped by the integrity check in GameScreen.showStory
        // (GameScreen.java:111); 5, which closes it, starts play.
        game.closeHint();

        // The boss drops bombs; 5 swings the reflecting cloak, whose box beside the player sends
        // a bomb back up. Each bomb that hits the boss takes 3 of its 15 hp.
        final Object boss = game.get(world, "boss");
        final Object player = game.player();
        int held = 0;
        long end = System.currentTimeMillis() + 120000;
        while (game.getInt(boss, "state") != 8 && System.currentTimeMillis() < end) {
            Object bomb = lowestFallingBomb();
            int key = 0;
            if (bomb != null) {
                int bx = game.getInt(bomb, "posX");
                int x = game.getInt(player, "posX");
                boolean fromLeft = x + 13 < bx + 8;
                // Stand beside the bomb's path on the near side, facing it, clear of it.
                boolean ready = fromLeft ? x >= bx - 46 && x <= bx - 24 && game.getInt(player, "dir") == 0
                        : x >= bx + 14 && x <= bx + 36 && game.getInt(player, "dir") == 1;
                if (!ready) {
                    key = fromLeft ? (x > bx - 35 ? GameDriver.LEFT : GameDriver.RIGHT)
                            : (x < bx + 25 ? GameDriver.RIGHT : GameDriver.LEFT);
                } else if (game.getInt(bomb, "posY") >= 205 && game.getInt(player, "state") != 20) {
                    key = GameDriver.FIRE;
                }
            }
            if (held != 0 && held != key) {
                game.keyUp(held);
            }
            if (key != 0 && key != held) {
                game.keyDown(key);
            }
            held = key;
            if (key == GameDriver.FIRE) {
                game.keyUp(key);
                held = 0;
            }
            game.pause(30);
        }
        assertEquals(8, game.getInt(boss, "state"));

        // The clear leads to the ending (main state 15), which saves the complete machine.
        game.waitForWorld(15, 20000);
        assertTrue(game.waitFor(() -> game.storedRecord()[102] == 1, 3000));
    }

    private Object lowestFallingBomb() throws Exception {
        Object lowest = null;
        for (Object e : ((Vector) game.get(game.type("game.GameCanvas"), "shots")).toArray()) {
            if (game.getInt(e, "type") == 5 && game.getInt(e, "velY") > 0 && game.getBoolean(e, "active")
                    && (lowest == null || game.getInt(e, "posY") > game.getInt(lowest, "posY"))) {
                lowest = e;
            }
        }
        return lowest;
    }
}
