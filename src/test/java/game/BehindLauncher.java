package game;

import java.lang.reflect.Field;

/**
 * Test start of the game: it begins where the launcher's run() hands over, with the launcher's
 * statics as its splash loop leaves them (blockTotal 1, elapsedTime at endTime). The hidden data
 * is not in the repository, so the decoded strings are placeholders and the integrity checks
 * report invalid, as they do for any build without that data.
 */
public class BehindLauncher extends STA {

    public void startApp() {
        try {
            set("midlet", this);
            set("blockTotal", new Integer(1));
            set("elapsedTime", new Long(2048L));
            String[] strings = new String[20];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = "0";
            }
            set("decodedStrings", strings);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        System.getProperties().put("game.test.midlet", this);
        startCount = 1;
        resumeGame();
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
