/*
 * Draws a four-tab menu screen, loads level object lists from binary streams and runs the spawn
 * and collision checks for a set of five moving objects. paintMenu is called once per frame: it
 * redraws the tab bar and the active tab's page, then reads Engine.lastKey to move the focus or
 * act on a choice. The fields menuIndex, selection, lastSelection and wrappedLines carry menu
 * state between frames, and wrapLines has to fill wrappedLines before drawWrappedText can use it.
 * The five objects are stored in parallel bullet arrays that initBullet fills and checkEnemyHit
 * tests against the ball box at (ballX, ballY).
 */
package st;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.core.Engine;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Lock flags for the character tab (tab 1), indexed by selection - 1; when selection is 0,
     * slot 0 is used.
     */
    public boolean[] unlocked;
    /**
     * Sixteen unlock flags for the grid on tab 0, indexed as row * 4 + column, which is also
     * selection - 1.
     */
    public boolean[] keyStates;
    /**
     * Five flags for the pieces on tab 2; each flag picks an image id or the id one above it for
     * the locked look.
     */
    public boolean[] carUnlocked;
    private static boolean winDown;
    /**
     * Camera offsets, so the visible area spans x from -cameraX to -cameraX + 240 and y from
     * -cameraY to -cameraY + 320.
     */
    private static int cameraX;
    private static int cameraY;

    /**
     * Filled by readSpriteArray; a slot stays null when its record type is not 3 to 6.
     */
    private static Sprite3[] enemies;
    /**
     * Filled by readItems; a slot stays null when its record type is not 5 or 6.
     */
    private Sprite3[] bullets;
    public static Vector effects;
    private int blinkTick;
    private GameScreen hud;
    private Sprite3[] bossMenus;
    /**
     * Must already hold a Vector before readSpriteList or readSpriteArrayList runs, because both
     * only append to it.
     */
    private Vector spriteList;
    private int[][] bonusTable;
    public static int frameRate;
    /**
     * Wrap data for the description shown on tab 0, cached for the selection stored in
     * lastSelection.
     */
    private byte[] wrappedLines;
    /**
     * Active tab, from 0 to 3. It wraps at both ends through Engine.nextIndex and previousIndex.
     */
    private int menuIndex;
    /**
     * 0 means the focus is on the tab bar; 1 or more is an item on the active tab's page, and each
     * tab has its own upper bound.
     */
    private int selection;
    private int lastSelection;
    /**
     * Counts 0 to 5; animFrame / 3 gives frame 0 or 1 of the 34-pixel-wide selection cursor.
     */
    private int animFrame;

    /**
     * Left x for the plain image of each tab, indexed by tab number; cursorXsAlt gives the x for
     * the wider highlighted image.
     */
    private static final int[] columnX;
    private static final int[] cursorXsAlt;
    private int frameCounter;
    private int ballX;
    private int ballY;
    /**
     * The bullet arrays are parallel and hold five entries; initBullet writes indices 0 to 4 and
     * checkEnemyHit reads them.
     */
    private byte[] bulletFrame;
    private byte[] bulletTimer;
    private byte[] bulletSpeed;
    private byte[] bulletState;
    private int[] bulletPosX;
    private int[] bulletPosY;
    private boolean[] bulletActive;
    /**
     * Index of the object that checkEnemyHit found touching the ball.
     */
    private byte cursorIndex;


    /**
     * Edges that touch count as inside: a box whose right edge x + w is exactly -cameraX still
     * returns true.
     */
    private static boolean inView(int x, int y, int w, int h) {
        if (x <= -cameraX + 240 && x + w >= -cameraX && y <= -cameraY + 320 && y + h >= -cameraY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies one frame out of the stageBottom strip with anchor 20 (TOP | LEFT). Kind 0 and any
     * unknown kind use the default 24x39 frame at source x 0.
     */
    private static void drawCoralSprite(Graphics graphics, int kind, int x, int y, int frame) {
        if (Resources.stageBottom == null) {
            System.out.println("CoralImage == null!");
            return;
        }

        Image image = Resources.stageBottom;
        int srcX = 0;
        int srcY = 0;
        int srcW = 24;
        int srcH = 39;
        switch (kind) {
            case 1:
                srcX = 24;
                break;
            case 2:
                srcW = 33;
                srcH = 36;
                srcX = 48;
                break;
            case 3:
                srcW = 30;
                srcH = 30;
                srcX = 81;
                break;
            case 4:
                srcW = 30;
                srcH = 25;
                srcX = 111;
        }

        ImageUtil.drawRegion(graphics, image, x, y, srcX, srcY, srcW, srcH, 20);
    }

    /**
     * A box with zero width or height never overlaps. Otherwise the test is inclusive, so boxes
     * (0, 10 wide) and (10, ...) that only share an edge count as overlapping.
     */
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (aw == 0 || ah == 0 || bw == 0 || bh == 0) {
            return false;
        }
        if (ax <= bx + bw && ax + aw >= bx && ay <= by + bh && ay + ah >= by) {
            return true;
        }
        return false;
    }

    /**
     * Line i starts at the sum of wrappedLines[1..i] and runs for wrappedLines[i + 1] characters;
     * the last line always runs to the end of the text. Lines are 18 pixels apart, and a line
     * outside the clip rectangle is skipped.
     */
    private void drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setFont(Engine.smallFont);
        graphics.setColor(color);
        int lineStart = 0;
        int renderX = 0;
        int renderY = 0;
        // wrappedLines[0] is the line count, so this depends on wrapLines having run first for
        // this same text.
        for (int line = 0; line < wrappedLines[0]; line++) {
            int lineX = x;
            if (line == 0) {
                lineStart = 0;
            } else {
                lineStart = lineStart + wrappedLines[line];
            }
            int lineEnd;
            if (line + 1 >= wrappedLines[0]) {
                lineEnd = text.length();
            } else {
                lineEnd = lineStart + wrappedLines[line + 1];
            }
            // Clamps a stored length that would run past the end of the string, so substring stays
            // in range.
            if (lineEnd >= text.length()) {
                lineEnd = text.length();
            }
            renderY = y + line * 18;
            if (lineStart < lineEnd && renderY + 18 >= graphics.getClipY() && renderY <= graphics.getClipY() + graphics.getClipHeight()) {
                graphics.drawString(text.substring(lineStart, lineEnd), lineX, renderY, anchor);
            }
        }
    }

    // result[0] holds the number of lines, result[1..] the length of each line
    private static byte[] wrapLines(String text, int maxWidth, int charWidth) {
        // Each line takes its first 6 characters without measuring them, so a line is always at
        // least 6 characters unless it is the last one.
        int lineStart = 0;
        int lineLength = 6;
        int length = text.length();
        int lineIndex = 0;
        // A non-final line has at least 6 characters, so there are at most length / 6 + 1 lines,
        // plus slot 0 for the count.
        byte[] result = new byte[length / 6 + 2];
        while (true) {
            if (length > lineStart + lineLength) {
                // Widens the line until adding one more character would make it wider than
                // maxWidth. Example: 20 characters 10 px wide with maxWidth 100 give lines of 10
                // and 10, so the result is {2, 10, 10}.
                if (Engine.smallFont.substringWidth(text, lineStart, lineLength + 1) > maxWidth) {
                    lineIndex++;
                    result[lineIndex] = (byte) lineLength;
                    lineStart += lineLength;
                    lineLength = 6;
                    continue;
                }
                lineLength++;
            } else {
                lineIndex++;
                result[lineIndex] = (byte) (length - lineStart);
                result[0] = (byte) lineIndex;
                return result;
            }
        }
    }

    private void paintMenu(Graphics graphics) {
        Image image;
        int imageId;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        Object background = null;
        hud.drawScrollingBackground(graphics);

        graphics.drawImage(hud.uiBundle.getImage(71), 0, 0, 20);
        graphics.drawImage(hud.uiBundle.getImage(19), 0, 320, 36);

        // Drives the tab blink: on two frames out of every four, the focused tab uses the
        // highlighted image.
        ++frameCounter;
        for (int slot = 0; slot < 4; ++slot) {
            int clipX;
            if (slot == menuIndex) {
                // Blinking only happens while the focus is on the tab bar. Once the focus moves
                // into the page, the highlighted frame stays steady.
                if (selection == 0) {
                    if (frameCounter % 4 > 1) {
                        image = hud.uiBundle.getImage(23);
                        clipX = slot == 0 ? 0 : slot == 1 ? 37 : slot == 2 ? 72 : slot == 3 ? 123 : 0;
                        Engine.drawClipped(image, cursorXsAlt[slot], 6, clipX, 0,
                                slot == 0 ? 37 : slot == 1 ? 35 : slot == 2 ? 51 : 36, 20);
                    } else {
                        image = hud.uiBundle.getImage(22);
                        clipX = slot == 0 ? 0 : slot == 1 ? 26 : slot == 2 ? 52 : slot == 3 ? 91 : 0;
                        Engine.drawClipped(image, columnX[slot], 10, clipX, 0,
                                slot == 2 ? 39 : 26, 13);
                    }
                } else {
                    // Here selection is never 0, so image 24 is always the one drawn.
                    image = hud.uiBundle.getImage(selection == 0 ? 23 : 24);
                    clipX = slot == 0 ? 0 : slot == 1 ? 37 : slot == 2 ? 72 : slot == 3 ? 123 : 0;
                    Engine.drawClipped(image, cursorXsAlt[slot], 6, clipX, 0,
                            slot == 0 ? 37 : slot == 1 ? 35 : slot == 2 ? 51 : 36, 20);
                }
            } else {
                image = hud.uiBundle.getImage(22);
                clipX = slot == 0 ? 0 : slot == 1 ? 26 : slot == 2 ? 52 : slot == 3 ? 91 : 0;
                Engine.drawClipped(image, columnX[slot], 10, clipX, 0,
                        slot == 2 ? 39 : 26, 13);
            }
        }

        int maxSelection = 0;
        int col = 0;
        switch (menuIndex) {
            case 0:
                maxSelection = 16;
                for (col = 0; col < 4; ++col) {
                    for (int row = 0; row < 4; ++row) {
                        graphics.drawImage(hud.uiBundle.getImage(46), 34 + row * 49, 55 + col * 40, 20);
                        // col is the grid row and row is the grid column, so the flag index is row
                        // * 4 + column. A locked slot shows image 74 and an unlocked slot shows
                        // its own 21x20 cell from image 47.
                        if (!keyStates[(col << 2) + row]) {
                            graphics.drawImage(hud.uiBundle.getImage(74), 34 + row * 49 + 5, 55 + col * 40 + 4, 20);
                        } else {
                            ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(47),
                                    34 + row * 49 + 2, 55 + col * 40 + 2, row * 21, col * 20, 21, 20, 20);
                        }
                    }
                }
                if (selection > 0) {
                    // Converts selection to a grid position. Example: selection 6 gives index 5,
                    // which is column 1 and row 1, so the cursor is drawn at x 34 + 49 + 12 and y
                    // 55 + 40 + 12.
                    int clipX = (selection - 1) % 4 * 49;
                    int clipY = (selection - 1) / 4 * 40;
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(48),
                            34 + clipX + 12, 55 + clipY + 12, 34 * (animFrame / 3), 0, 34, 34, 3);
                    animFrame = (animFrame + 1) % 6;
                    if (keyStates[selection - 1]) {
                        // On the first frame after the selection changes, the text is only wrapped
                        // and cached. It is drawn from the next frame on.
                        if (wrappedLines != null && selection == lastSelection) {
                            drawWrappedText(graphics,
                                    Resources.weaponDescriptions[selection - 1],
                                    10, 215, 20, 3765452);
                        } else {
                            lastSelection = selection;
                            wrappedLines = wrapLines(Resources.weaponDescriptions[selection - 1], 220, 6);
                        }
                    } else {
                        // A locked slot shows a fixed placeholder label instead of its
                        // description.
                        graphics.setColor(3765452);
                        graphics.drawString("未知", 120, 215, 17);
                    }
                }
                break;
            case 1:
                maxSelection = 4;
                for (col = 0; col < 4; ++col) {
                    imageId = 29;
                    if (!unlocked[col]) {
                        imageId++;
                    }
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(imageId),
                            48 * (col + 1), 50, col * 24, 0, 24, 24, 17);
                }
                if (selection > 0) {
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(5),
                            120, 80, 38 * (selection - 1), 0, 38, 19, 17);
                }
                int kittImgVariantOffset = 0;
                // Maps selection to a picture: 1 gives 0, 2 gives 4, 3 gives 6, 4 gives 2 and 0
                // gives 0. Adding 1 picks the locked version of that picture.
                imageId = selection != 1 ? (selection == 2 ? 4 : (selection == 3 ? 6 :
                        (selection == 4 ? 2 : 0))) : 0;
                // Selection 0 is clamped to flag index 0 so the array read stays in range.
                if (!unlocked[(selection - 1 < 0 ? 0 : selection - 1)]) {
                    kittImgVariantOffset++;
                }
                graphics.drawImage(Resources.friendSheet.getImage(imageId + kittImgVariantOffset), 120, 195, 3);
                if (selection > 0) {
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(48),
                            48 + (selection - 1) * 48, 62, 34 * (animFrame / 3), 0, 34, 34, 3);
                    animFrame = (animFrame + 1) % 6;
                }
                break;
            case 2:
                {
                // maxSelection stays 0 on this tab, so the key handling below cannot move the
                // focus off the tab bar. Each piece is drawn with anchor 40 (BOTTOM | RIGHT) and
                // mirrored with anchor 36 (BOTTOM | LEFT), which builds a symmetric shape around x
                // 120.
                int carImg = 56;
                if (!carUnlocked[4])
                    carImg++;
                image = hud.uiBundle.getImage(carImg);
                graphics.drawImage(image, 120, 207, 40);
                Engine.drawMirrored(image, 120, 207, 36);
                int carLockedImgOffset = 58;
                if (!carUnlocked[4])
                    carLockedImgOffset++;
                graphics.drawImage(hud.uiBundle.getImage(carLockedImgOffset), 120, 192, 33);

                carImg = 60;
                if (!carUnlocked[2])
                    carImg++;
                image = hud.uiBundle.getImage(carImg);
                graphics.drawImage(image, 120, 201, 40);
                Engine.drawMirrored(image, 120, 201, 36);
                carLockedImgOffset = 62;
                if (!carUnlocked[3])
                    carLockedImgOffset++;
                graphics.drawImage(hud.uiBundle.getImage(carLockedImgOffset), 151, 189, 36);

                carImg = 64;
                if (!carUnlocked[0])
                    carImg++;
                image = hud.uiBundle.getImage(carImg);
                graphics.drawImage(image, 87, 200, 40);
                Engine.drawMirrored(image, 153, 200, 36);
                carLockedImgOffset = 66;
                if (!carUnlocked[1])
                    carLockedImgOffset++;
                graphics.drawImage(hud.uiBundle.getImage(carLockedImgOffset), 97, 129, 40);
                carLockedImgOffset = 68;
                if (!carUnlocked[1])
                    carLockedImgOffset++;
                graphics.drawImage(hud.uiBundle.getImage(carLockedImgOffset), 66, 177, 40);
                // Image 70 appears only when all five flags are set, and it blinks on two of every
                // four frames.
                if (carUnlocked[0] && carUnlocked[1] && carUnlocked[2] && carUnlocked[3] && carUnlocked[4]) {
                    ++blinkTick;
                    if (blinkTick % 4 >= 2) {
                        graphics.drawImage(hud.uiBundle.getImage(70), 96, 121, 40);
                    }
                }
                } break;
            case 3:
                maxSelection = 5;
                // Five 21-pixel-tall labels cut from one strip and spaced 30 pixels apart; the
                // selected row gets a spinner on each side.
                for (col = 0; col < 5; ++col) {
                    ImageUtil.drawRegion(graphics, hud.uiBundle.getImage(0),
                            120, 89 + col * 30, 0, col * 21, 103, 21, 17);
                }
                if (selection > 0) {

                    hud.drawSpinner(graphics, 46, 85 + (selection - 1) * 30, 17, true);
                    hud.drawSpinner(graphics, 194, 85 + (selection - 1) * 30, 17, false);
                }
        }

        if (menuIndex == 3) {
            hud.drawNextButton(true);
        }
        hud.drawNextButton(false);
        // Codes 50, 52, 53, 54 and 56 are the standard numeric key codes for 2, 4, 5, 6 and 8;
        // each is handled together with a negative device key code.
        switch (Engine.lastKey) {
            case -7: {
                Engine.startLoopEffect(null);
                changeState(0);
                break;
            }
            case -6: 
            case -5: 
            case 53: { // 5
                Engine.startLoopEffect(null);
                switch (menuIndex) {
                    case 0:
                        break;
                    case 3: 
                        // Only tab 3 acts on confirm. selection - 1 picks one of five entries, and
                        // selection 0 maps to -1, which matches no case.
                        switch (selection - 1) {
                            case 0: {
                                changeState(0);
                                break;
                            }
                            case 1: {
                                GameScreen.requestState(3);
                                break;
                            }
                            case 2: {
                                GameScreen.requestState(8);
                                break;
                            }
                            case 3: {
                                // Resources are released before the cover is loaded and the state
                                // change is requested.
                                releaseResources();
                                Resources.loadCover();
                                GameScreen.requestState(2);
                                break;
                            }
                            case 4: {
                                Engine.stop();
                                break;
                            }
                        }
                        break;
                }
                break;
            }
            case -4: 
            case 54: { // 6
                // While the focus is on the tab bar, this switches tabs. Inside a page, only tabs
                // 0 and 1 move the selection, and never past maxSelection.
                if (selection == 0) {
                    Engine.startLoopEffect(null);
                    menuIndex = Engine.nextIndex(menuIndex, 4, true);
                    break;
                }
                if (menuIndex != 0 && menuIndex != 1 || selection >= maxSelection) {
                    break;
                }
                ++selection;
                break;
            }
            case -3: 
            case 52: { // 4
                if (selection == 0) {
                    Engine.startLoopEffect(null);
                    menuIndex = Engine.previousIndex(menuIndex, 4, true);
                    break;
                }
                // Keeps the selection at 1 or more, so left never moves the focus back to the tab
                // bar; that needs up.
                if (menuIndex != 0 && menuIndex != 1 || selection <= 1) {
                    break;
                }
                --selection;
                break;
            }
            case -2: 
            case 56: { // 8
                if (menuIndex == 1) {
                    if (selection != 0) break;
                    selection = 1;
                    break;
                }
                // The grid on tab 0 moves one row (4 slots) at a time. Example: selection 12 goes
                // to 16, but 13 stays because 13 > 16 - 4.
                if (menuIndex == 0) {
                    if (selection == 0) {
                        selection = 1;
                        break;
                    }
                    if (selection > maxSelection - 4) break;
                    selection += 4;
                    break;
                }
                // Applies to tabs 2 and 3. On tab 2, maxSelection is 0, so nothing changes.
                if (selection >= maxSelection) break;
                ++selection;
                break;
            }
            case -1: 
            case 50: { // 2
                if (menuIndex == 1) {
                    selection = 0;
                    break;
                }
                if (menuIndex == 0) {
                    // Up from the top grid row (selections 1 to 4) returns the focus to the tab
                    // bar.
                    if (selection > 4) {
                        selection -= 4;
                        break;
                    }
                    selection = 0;
                    break;
                }
                if (selection <= 0) break;
                --selection;
                break;
            }
        }
    }

    private void readItems(DataInputStream stream) {
        try {
            // The stream holds a count followed by records. Type 5 carries a byte and four shorts,
            // and type 6 adds one more byte. For any other type, only the type byte is read and
            // the slot stays null.
            int n = stream.readInt();
            bullets = new Sprite3[n];
            int offset = 0;
            for (int i = 0; i < n; ++i) {
                byte type = stream.readByte();
                if (type == 5) {
                    bullets[i] = new Actor(stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                    continue;
                }
                if (type != 6) continue;
                bullets[i] = new Actor(stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readByte());
            }
        }
        catch (IOException e) {
            // Empty catch block
        }
    }

    private void readFixedSprites(DataInputStream stream) {
        try {
            // Each record is just two shorts, and every entry is built with kind 0.
            int count = stream.readInt();
            bossMenus = new Sprite3[count];
            for (int i = 0; i < count; ++i) {
                bossMenus[i] = new Sprite2((byte) 0, stream.readShort(), stream.readShort());
            }
        }
        catch (IOException e) {
            // Empty catch block
        }
    }

    private void readSpriteList(DataInputStream stream) {
        try {
            // Appends to the existing list without clearing it, so repeated calls add up.
            int count = stream.readInt();
            for (int i = 0; i < count; ++i) {
                spriteList.addElement(new Sprite2((byte)0, stream.readShort(), stream.readShort()));
            }
        }
        catch (IOException e) {
            // Empty catch block
        }
    }

    private void readSpriteArrayList(DataInputStream stream) {
        try {
            int n = stream.readInt();
            int switchBlock = 0;
            int surface = 0;
            for (int i = 0; i < n; ++i) {
                // Each record starts with a type byte and a subtype byte. The type sets the
                // payload: 3 has two shorts, 4 has two shorts and a byte, 5 has four shorts and 6
                // has four shorts and a byte. Other types add nothing.
                byte type = stream.readByte();
                byte subtype = stream.readByte();
                switch (type) {
                    case 3: {
                        spriteList.addElement(new Sprite2(subtype, stream.readShort(), stream.readShort()));
                        break;
                    }
                    case 4: {
                        spriteList.addElement(new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readByte()));
                        break;
                    }
                    case 5: {
                        spriteList.addElement(new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort()));
                        break;
                    }
                    case 6: {
                        spriteList.addElement(new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readByte()));
                        break;
                    }
                }
            }
        }
        catch (IOException e) {
            // Empty catch block
        }
    }

    /**
     * Same record format as readSpriteArrayList, but the result goes into the static enemies
     * array, which is replaced each time this runs.
     */
    private static void readSpriteArray(DataInputStream stream) {
        try {
            int n = stream.readInt();
            enemies = new Sprite3[n];
            int switchBlock = 0;
            int surface = 0;
            for (int i = 0; i < n; ++i) {
                byte type = stream.readByte();
                byte subtype = stream.readByte();
                switch (type) {
                    case 3: {
                        enemies[i] = new Sprite2(subtype, stream.readShort(), stream.readShort());
                        break;
                    }
                    case 4: {
                        enemies[i] = new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readByte());
                        break;
                    }
                    case 5: {
                        enemies[i] = new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                        break;
                    }
                    case 6: {
                        enemies[i] = new Sprite2(subtype, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readByte());
                        break;
                    }
                }
            }
        }
        catch (IOException e) {
            // Empty catch block
        }
    }

    /**
     * Frames 0 to 3 have known sizes; any other frame gives 0, so rectsOverlap never reports a hit
     * for it.
     */
    private static int widthOf(byte frame) {
        switch (frame) {
            case 0: {
                return 32;
            }
            case 1: {
                return 29;
            }
            case 2: {
                return 20;
            }
            case 3: {
                return 50;
            }
        }
        return 0;
    }

    private static int heightOf(byte frame) {
        switch (frame) {
            case 0: {
                return 17;
            }
            case 1: {
                return 15;
            }
            case 2: {
                return 16;
            }
            case 3: {
                return 25;
            }
        }
        return 0;
    }

    /**
     * An index outside 0 to 4 is ignored, which keeps it within the five-entry arrays.
     */
    private void initBullet(byte index) {
        if (index < 0 || index > 4) {
            return;
        }

        bulletState[index] = 0;
        bulletSpeed[index] = (byte)Engine.randomInt(0, 1);
        bulletFrame[index] = (byte)Engine.randomInt(0, 2);
        // Spawns off screen on either the left side (-100 to -30) or the right side (270 to 340).
        bulletPosX[index] = Engine.randomInt(0, 1) == 0 ? Engine.randomInt(-100, -30) : Engine.randomInt(270, 340);
        // Keeps the object's bottom at least 15 pixels above the 320-pixel screen bottom, in the
        // lower part of the screen from y 133.
        bulletPosY[index] = Engine.randomInt(133, 320 - heightOf(bulletFrame[index]) - 15);
        // Magnitude from 1 to 3. The sign is negative for right-side spawns (x > 0) and positive
        // for left-side ones, because left-side x is always negative.
        bulletTimer[index] = (byte)(Engine.randomInt(1, 3) * (bulletPosX[index] > 0 ? -1 : 1));
        bulletActive[index] = false;
    }

    /**
     * The ball's box is 14x19 and starts 8 pixels left of ballX. The first of the five objects
     * that overlaps it is marked active and stored in cursorIndex, and any later overlaps are not
     * checked.
     */
    private boolean checkEnemyHit() {
        for (byte i = 0; i < 5; ++i) {
            if (!rectsOverlap(this.ballX - 8, this.ballY, 14, 19,
                    bulletPosX[i], bulletPosY[i],
                    widthOf(bulletFrame[i]), heightOf(bulletFrame[i]))) continue;
            bulletActive[i] = true;
            cursorIndex = i;
            return true;
        }
        return false;
    }

    /**
     * Anchor 36 is BOTTOM | LEFT. Page 1 picks one of three frames: 0 is 44 wide at source x 0, 1
     * is 52 wide at 44 and anything else is 52 wide at 96. The wider frames are shifted 15 pixels
     * left.
     */
    private static void drawIcon(Graphics graphics, int x, int y, int flags, int page, int page2) {
        switch (page) {
            case 1: {
                ImageUtil.drawRegion(graphics, Resources.weaponSheet.getImage(8),
                        x - (page2 != 0 ? 15 : 0), y, page2 == 0 ? 0 : page2 == 1 ? 44 : 96, 0,
                        page2 == 0 ? 44 : 52, 57, 36);
                break;
            }
            case 2: {
                // Frames are 43 pixels wide and indexed directly by page2.
                ImageUtil.drawRegion(graphics, Resources.weaponSheet.getImage(7),
                        x, y, page2 * 43, 0, 43, 42, 36);
                break;
            }
            case 3: {
                // page2 values above 1 are clamped to frame 1, and only page2 == 1 shifts the
                // frame 3 pixels left.
                ImageUtil.drawRegion(graphics, Resources.weaponSheet.getImage(9),
                        x - (page2 == 1 ? 3 : 0), y, (page2 > 1 ? 1 : page2) * 42, 0, 42, 43, 36);
            }
        }
    }

}
