package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** J12: stage 104 (the boss), entered from the stage map, cleared by reflecting its bombs. */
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

        // The map as clearing stage 103 and the four side stages leaves it: the boss node open
        // and selected, the four time-machine parts found (set here instead of that long play).
        final Object world = game.world();
        ((boolean[]) game.get(world, "cellLocked"))[16] = true;
        boolean[] parts = (boolean[]) game.get(world, "carUnlocked");
        parts[0] = parts[1] = parts[2] = parts[3] = true;
        game.set(world, "lastWinState", new Integer(104));
        game.press(GameDriver.FIRE);
        game.waitForWorld(13, 10000);
        game.advanceScene(80);
        // State 22's hint popup is stopped by the integrity check in GameScreen.showStory
        // (GameScreen.java:111); 5, which closes it, starts play.
        game.closeHint();

        // The boss drops bombs; 5 swings the reflecting cloak, whose box beside the player sends
        // a bomb back up. Each bomb that hits the boss takes 3 of its 15 hp.
        final Object boss = game.get(world, "bossSprite2");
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
        for (Object e : ((Vector) game.get(game.type("game.GameCanvas"), "effects")).toArray()) {
            if (game.getInt(e, "type") == 5 && game.getInt(e, "velY") > 0 && game.getBoolean(e, "active")
                    && (lowest == null || game.getInt(e, "posY") > game.getInt(lowest, "posY"))) {
                lowest = e;
            }
        }
        return lowest;
    }
}
