package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Engine rules the jobs rest on: key latching, and the save record layout (notes Appendix B) through the record store. */
public class EngineRulesTest {

    private static final int NONE = 0x0FFFFFFF;
    private static final Class[] WRITE = {int.class, int.class, int.class};
    private static final Class[] READ = {int.class, int.class};

    private GameDriver game;
    private Class engine;

    @Test
    public void keysAndSaveRecord() throws Exception {
        game = GameDriver.start();
        engine = game.type("app.game.GameCanvas");

        // A held key ('0', which the sound prompt ignores) is the frame's key for one frame only
        // (delayCount counts the frames since the press; a press that lands while a frame is drawn
        // is counted by that frame, so the frame that sees it counts 1 or 2), and stays in
        // delayKey until released.
        game.keyDown(48);
        boolean seen = false;
        long end = System.currentTimeMillis() + 5000;
        while (game.getInt(engine, "delayCount") < 3 && System.currentTimeMillis() < end) {
            int frames = game.getInt(engine, "delayCount");
            if (game.getInt(engine, "key") == 48) {
                seen = true;
                assertTrue(frames <= 2);
            }
            Thread.sleep(2);
        }
        assertTrue(seen);
        assertEquals(NONE, game.getInt(engine, "key"));
        assertEquals(48, game.getInt(engine, "delayKey"));
        game.keyUp(48);
        assertTrue(game.waitFor(() -> game.getInt(engine, "delayKey") == NONE, 2000));
        // A tap released before the next frame still reaches the game for that frame.
        game.keyDown(48);
        game.keyUp(48);
        assertTrue(game.waitFor(() -> game.getInt(engine, "key") == 48, 2000));
        assertTrue(game.waitFor(() -> game.getInt(engine, "key") == NONE && game.getInt(engine, "delayKey") == NONE, 2000));

        // Appendix B: single bytes {index, byte}; arrays {index, count, first byte, bytes each}.
        // Every slot gets its own value; arrays store it little-endian.
        int[][] bytes = {{1, 0}, {17, 1}, {33, 2}, {49, 3}, {65, 4}, {81, 5}};
        int[][] arrays = {{100, 4, 6, 4}, {356, 16, 22, 4}, {1380, 5, 86, 4}, {1700, 4, 106, 4}, {1953, 17, 122, 1}};
        byte[] expected = new byte[139];
        int n = 0;
        for (int[] b : bytes) {
            game.call(engine, "写存档", new Class[] {byte.class, int.class}, new Object[] {(byte) ++n, b[0]});
            expected[b[1]] = (byte) n;
        }
        for (int[] a : arrays) {
            for (int k = 0; k < a[1]; k++) {
                int value = 0x04030200 + ++n;
                game.call(engine, "writeSaveBits", WRITE, new Object[] {value, a[0], k});
                for (int j = 0; j < a[3]; j++) {
                    expected[a[2] + k * a[3] + j] = (byte) (value >> 8 * j);
                }
            }
        }
        // Map node 17 would start at byte 139, past the record: nothing is written, it reads 0.
        game.call(engine, "writeSaveBits", WRITE, new Object[] {7, 1953, 17});
        assertEquals(0, game.call(engine, "readSaveBits", READ, new Object[] {1953, 17}));
        assertArrayEquals(expected, game.record());
        n = 0;
        for (int[] b : bytes) {
            assertEquals((byte) ++n, game.call(engine, "读存档", new Class[] {int.class}, new Object[] {b[0]}));
        }
        for (int[] a : arrays) {
            for (int k = 0; k < a[1]; k++) {
                int value = 0x04030200 + ++n;
                assertEquals(a[3] == 4 ? value : value & 0xFF, game.call(engine, "readSaveBits", READ, new Object[] {a[0], k}));
            }
        }

        // saveRecord stores the record as record 1; loadRecord reads it back over a change made
        // only in memory.
        game.call(engine, "saveRecord", new Class[0], new Object[0]);
        assertArrayEquals(expected, game.storedRecord());
        game.call(engine, "写存档", new Class[] {byte.class, int.class}, new Object[] {(byte) 99, 33});
        game.call(engine, "loadRecord", new Class[0], new Object[0]);
        assertArrayEquals(expected, game.record());
    }
}
