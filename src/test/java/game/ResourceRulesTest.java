package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Resource rules the jobs rest on, with the generated resources: image banks (offset table, the
 * cache of recent images, palette variants), text entries and line wrapping, and map loading
 * with item hiding.
 */
public class ResourceRulesTest {

    private static final Class[] INDEX = {int.class};

    private GameDriver game;

    @Test
    public void banksTextsAndMaps() throws Exception {
        game = GameDriver.start();

        // Bank "ef" (23 frames, colour 0xFFFFA0) with a cache of two images: the offset table
        // gives each frame its own size, the last one included.
        Object bank = bank("ef", 23, 2);
        assertEquals(118, game.call(bank, "getImageWidth", INDEX, new Object[] {7}));
        assertEquals(46, game.call(bank, "getImageHeight", INDEX, new Object[] {7}));
        assertEquals(44, width(image(bank, 22)));
        // A hit keeps the image; a miss replaces the least recently used one.
        Object first = image(bank, 0);
        Object second = image(bank, 1);
        assertSame(first, image(bank, 0));
        image(bank, 2);
        assertSame(first, image(bank, 0));
        assertNotSame(second, image(bank, 1));
        // Variant 100 is grey (the mean of red, green and blue), cached apart from the plain frame.
        Class[] paletted = {int.class, byte.class};
        Object grey = game.call(bank, "getPalettedImage", paletted, new Object[] {0, (byte) 100});
        assertEquals(0xFFDFDFDF, game.pixel(grey, 0, 0));
        assertEquals(0xFFFFFFA0, game.pixel(image(bank, 0), 0, 0));
        // Stages 6 and 14 take bk frames 6 and 7 recoloured with palette 4.
        Object bk = bank("bk", 15, 0);
        assertEquals(240, width(game.call(bk, "getPalettedImage", paletted, new Object[] {6, (byte) 4})));

        // Text entry 2 of "raw" (the intro, 27 lines) read as the game reads it, through a stream
        // that hands out at most 7 bytes a call, as a packed resource's stream may; then a line
        // of 2n + 3 wide characters, n fitting in 220 px, wraps as n, n and 3.
        Object raw = bank("raw", 4, 4);
        Class text = game.type("app.game.TextResource");
        java.io.InputStream entry = (java.io.InputStream) game.call(raw, "openEntry", INDEX, new Object[] {2});
        Object intro = text.getConstructor(java.io.DataInputStream.class).newInstance(new java.io.DataInputStream(
                new java.io.FilterInputStream(entry) {
                    public int read(byte[] b, int off, int len) throws java.io.IOException {
                        return super.read(b, off, Math.min(len, 7));
                    }
                }));
        assertEquals("文本2-行1", game.call(intro, "getLine", INDEX, new Object[] {0}));
        assertEquals("文本2-行10", game.call(intro, "getLine", INDEX, new Object[] {9}));
        assertEquals("文本2-行27", game.call(intro, "getLine", INDEX, new Object[] {26}));
        Object font = game.get(game.type("app.game.GameCanvas"), "font");
        String line = "";
        int n = 0;
        while ((int) game.call(font, "stringWidth", new Class[] {String.class}, new Object[] {line + "正"}) <= 220) {
            line += "正";
            n++;
        }
        byte[] lines = (byte[]) game.call(text, "wrapText", new Class[] {String.class, int.class, int.class},
                new Object[] {line + line + "正正正", 220, 6});
        assertArrayEquals(new byte[] {3, (byte) n, (byte) n, 3}, java.util.Arrays.copyOf(lines, 4));

        // Map 1 (the stage 1 boss map): size, its 15 items at y 256 from x 2664, 16 rows of
        // cells and its 16 x 126 border mask with the floor from x 0 in row 11.
        Object map = game.type("app.game.TileMap").getConstructor(int.class).newInstance(1);
        game.call(map, "loadMap", INDEX, new Object[] {1});
        assertEquals(3024, game.getInt(map, "mapWidth"));
        assertEquals(384, game.getInt(map, "mapHeight"));
        assertArrayEquals(new int[] {15, 3000, 256}, new int[] {((int[]) game.get(map, "itemX")).length,
                ((int[]) game.get(map, "itemX"))[14], ((int[]) game.get(map, "itemY"))[14]});
        assertEquals(16, game.getInt(map, "cellRows"));
        assertArrayEquals(new int[] {16, 126, 2016}, new int[] {game.getInt(map, "extraW"), game.getInt(map, "extraH"),
                game.getInt(map, "extraSize")});
        int[] mask = (int[]) game.get(map, "extraMask");
        assertArrayEquals(new int[] {-1, 5}, new int[] {mask[0], mask[11 * 126]});
        // The boss trigger hides items 13 and 14 (called with false); a hidden item is not drawn.
        // Seen from x 2900, y 100, item 13 covers x 76-99 and item 14 x 100-123, at y 156-179.
        Object before = draw(map);
        game.call(map, "setItemHidden", new Class[] {int.class, boolean.class}, new Object[] {13, false});
        Object after = draw(map);
        assertEquals(0xFF8B5E3C, game.pixel(before, 88, 175));
        assertEquals(0xFFFFFFFF, game.pixel(after, 88, 175));
        assertEquals(0xFF8B5E3C, game.pixel(after, 112, 175));
        // Map 50 (a layer with no cells) loaded after it draws its items and no cells.
        game.call(map, "loadMap", INDEX, new Object[] {50});
        draw(map);
    }

    private Object bank(String name, int frames, int cached) throws Exception {
        return game.type("app.resource.PackedImageBank").getConstructor(String.class, int.class, int.class)
                .newInstance(name, frames, cached);
    }

    private Object image(Object bank, int index) throws Exception {
        return game.call(bank, "getImage", INDEX, new Object[] {index});
    }

    private int width(Object image) throws Exception {
        return (int) game.call(image, "getWidth", new Class[0], new Object[0]);
    }

    /** Draws the map into a white 240x320 image on the display's event thread, between two frames. */
    private Object draw(final Object map) throws Exception {
        final Class engine = game.type("app.game.GameCanvas");
        final Object image = game.type("javax.microedition.lcdui.Image").getMethod("createImage", int.class, int.class)
                .invoke(null, 240, 320);
        final Object[] done = {null};
        Object display = game.type("javax.microedition.lcdui.Display")
                .getMethod("getDisplay", game.type("javax.microedition.midlet.MIDlet")).invoke(null, game.midlet);
        display.getClass().getMethod("callSerially", Runnable.class).invoke(display, (Runnable) () -> {
            try {
                game.set(engine, "graphics", game.call(image, "getGraphics", new Class[0], new Object[0]));
                game.call(map, "drawMap", new Class[] {int.class, int.class}, new Object[] {-2900, -100});
                done[0] = image;
            } catch (Exception e) {
                done[0] = e;
            }
        });
        assertTrue(game.waitFor(() -> done[0] != null, 5000));
        assertSame(image, done[0]);
        return image;
    }
}
