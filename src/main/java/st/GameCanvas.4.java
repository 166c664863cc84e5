/*
 * Holds a game canvas that draws a stage-selection map, a sliding win banner and a scrolling world
 * view. The map reads the pressed key to move a stage cursor through fixed neighbour tables, shows
 * a caption set by lookupIndex, and either enters the chosen stage or shows a lock message. The
 * world view derives a clamped camera from the player position, then draws the tile map, the
 * visible sprites, the player and the overlays in that order. The camera fields are static, so the
 * sprite update pass and the painter share the values of the latest paint.
 */
package st;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.core.GameEngine;
import app.game.TileMap;

public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Per-key pressed flags; nothing in this class reads them.
     */
    public boolean[] keyStates;
    /**
     * Four part flags; the boss stage (104) can be entered only when indices 0 to 3 are all true.
     */
    public boolean[] carUnlocked;
    /**
     * Indexed by map slot (0 to 16, from lookupIndex); true picks a numbered icon in paintMap and
     * lets that stage be entered.
     */
    public boolean[] cellLocked;

    private static boolean paused;

    public boolean bonusMode;
    private boolean scrolling;

    private int animationLength;
    /**
     * Horizontal scroll of the selection map, kept between -81 and 0 in steps of 5 per frame.
     */
    private int bottomBound;

    private Image backgroundImage;
    private Image backgroundImage2;
    private int backgroundId;

    /**
     * Counts 0 to 5; divided by 3 it bobs a map layer by one pixel every three frames.
     */
    private int blinkTick;
    private CharacterSprite dialog;

    private String helpText;
    /**
     * Rows of {x, y} map positions, one per slot returned by lookupIndex.
     */
    private int[][] bonusTable;

    /**
     * Stage id under the map cursor; the key handlers in paintMap change it and lookupIndex turns
     * it into a slot.
     */
    private int lastWinState;
    private int frameCounter2;

    /**
     * Vertical offsets of the five banner pieces, each moved by its bounceSteps entry and reversed
     * at ±10.
     */
    private int[] bounceOffsets;
    private int[] bounceSteps;
    private int hintX;
    private int hintY;

    private GameScreen hud;
    private Vector spriteList;

    private int footerFrame;
    public static int frameRate;
    private static CharacterSprite player;
    private static int animTimer;

    private int cameraOffsetX;

    private int cameraOffsetY;
    /**
     * Static so that updateSprites can test the active menu against the camera from the last
     * paint.
     */
    private static int cameraX;
    private static int cameraY;

    private int floorY;
    private int floorY2;
    private int ceilingY;

    private int screenWidth;

    private int cameraMode;

    public static Vector effects;
    public static Sprite3 activeMenu;

    public int enteredLevel;
    public static int stageId;

    private int cellSize;
    private TileMap altTileMap;

    private boolean hasSavedPosition;
    private boolean facingFlag;

    public boolean redrawNeeded;


    /**
     * Rebuilds the tinted copy only when the id changes, so repeated frames reuse it.
     */
    public final void drawBackground(Graphics g, int id)
    {
        if (backgroundId != id)
        {
            backgroundId = id;
            backgroundImage2 = ImageUtil.withAlpha(id, backgroundImage);
        }
        // 8 by 11 tiles of 30 pixels cover 240 by 330, which is enough to fill a 240-wide,
        // 320-high screen; anchor 20 is TOP|LEFT.
        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 11; y++)
            {
                g.drawImage(backgroundImage2, x * 30, y * 30, 20);
            }
        }
    }

    // Maps a stage id to its slot on the selection map and sets its caption.
    private int lookupIndex(int stage)
    {
        // Main stages 0 to 7 map to slots 0 to 7 and get a caption with the 1-based stage number.
        if (stage < 8)
        {
            helpText = "主线" + (stage + 1) + "关";
            return stage;
        }
        switch (stage)
        {
            case 11:
                this.helpText = "支线1关";
                return 8;
            case 12:
                this.helpText = "支线2关";
                return 9;
            case 13:
                this.helpText = "支线3关";
                return 10;
            case 14:
                this.helpText = "支线4关";
                return 11;
            case 100:
                this.helpText = "实物标靶";
                return 12;
            case 101:
                this.helpText = "旱冰";
                return 13;
            case 102:
                this.helpText = "钓鱼";
                return 14;
            case 103:
                this.helpText = "走迷宫";
                return 15;
            case 104:
                this.helpText = "BOSS关";
                return 16;
        }
        // Any other id, such as 8, falls back to slot 0 with an empty caption, which paintMap then
        // skips drawing.
        helpText = "";
        return 0;
    }

    private void paintMap(Graphics g)
    {
        g.setColor(0xA8FF);
        g.fillRect(0, 0, 240, 320);
        // stages on the right half of the map scroll it to the left
        if (this.lastWinState == 5 || this.lastWinState == 6 || this.lastWinState == 7
                || this.lastWinState == 102 || this.lastWinState == 14 || this.lastWinState == 103
                || this.lastWinState == 104)
        {
            // Starting from 0, sixteen frames reach -80 and the seventeenth clamps to -81.
            bottomBound -= 5;
            if (bottomBound < -81)
                bottomBound = -81;
        }
        else
        {
            bottomBound += 5;
            if (bottomBound > 0)
                bottomBound = 0;
        }
        g.drawImage(Resources.chooseImage0, 0 + bottomBound, 0, 20);
        // The offset blinkTick / 3 is 0 for ticks 0 to 2 and 1 for ticks 3 to 5.
        g.drawImage(Resources.chooseImage1, 16 + bottomBound, 27 + blinkTick / 3, 20);
        blinkTick = (blinkTick + 1) % 6;
        g.drawImage(Resources.chooseImage2, 51 + bottomBound, 58, 20);
        // Source x picks a 14-pixel icon column: flagged main slots use 0, flagged side slots 8 to
        // 11 use 14, flagged slots 12 and up use 28, and unflagged slots use 42.
        for (int i = 0; i < bonusTable.length; i++)
        {
            ImageUtil.drawRegion(g, Resources.chooseImage3, bonusTable[i][0] + bottomBound,
                    bonusTable[i][1], cellLocked[i] ? i < 8 ? 0 : i < 12 ? 14 : 28 : 42, 0, 14, 15,
                    3);
        }
        // These lookupIndex calls also set helpText for the current stage, so the caption drawn
        // below always matches the cursor.
        dialog.posX = bonusTable[lookupIndex(lastWinState)][0] - 7 + bottomBound;
        dialog.posY = bonusTable[lookupIndex(lastWinState)][1] - 20;
        dialog.setMode((byte) 1);
        dialog.paint(g, 0, 0);
        dialog.update(0, 0);
        g.drawImage(Resources.chooseImage4, 3, 293, 36);
        if (helpText != "")
            GameScreen.drawOutlinedText(g, helpText, 240, 20, 24, 0xFFFFFF, 0);
        drawHud2(g);
        g.drawImage(hud.uiBundle.getFrame(19), 0, 320, 36);
        hud.drawNextButton(false);
        hud.drawNextButton(true);
        // Input is ignored while a screen transition is running or an end is pending.
        if (GameScreen.scrolling)
            return;
        if (GameScreen.endRequested && !GameScreen.finished)
            return;
        // soft keys, D-pad and numeric keypad move the selection between stages
        switch (GameEngine.lastKey)
        {
            // Leaving the map frees its images and loads the cover before asking GameScreen for
            // state 2.
            case -7:
                Resources.releaseChooseMenu();
                Resources.loadCover();
                GameScreen.requestState(2);
                dialog = null;
                return;
            case -3:
            case 52:
                // Each key branch is a neighbour table keyed by the current stage; for example
                // stage 2 goes to 100 here, and key -4/54 brings 100 back to 2. Stages not listed
                // keep the cursor where it is.
                switch (lastWinState)
                {
                    case 2:
                        lastWinState = 100;
                        return;
                    case 3:
                        lastWinState = 101;
                        return;
                    case 4:
                        lastWinState = 3;
                        return;
                    case 5:
                        lastWinState = 4;
                        return;
                    case 0:
                        lastWinState = 11;
                        return;
                    case 11:
                        lastWinState = 1;
                        return;
                    case 102:
                        lastWinState = 5;
                        return;
                    case 12:
                        lastWinState = 2;
                        return;
                    case 7:
                        lastWinState = 6;
                        return;
                }
                return;
            case -4:
            case 54:
                switch (lastWinState)
                {
                    case 3:
                        lastWinState = 4;
                        return;
                    case 1:
                        lastWinState = 11;
                        return;
                    case 4:
                        lastWinState = 5;
                        return;
                    case 5:
                        lastWinState = 102;
                        return;
                    case 2:
                        lastWinState = 12;
                        return;
                    case 100:
                        lastWinState = 2;
                        return;
                    case 6:
                        lastWinState = 7;
                        return;
                    case 11:
                        lastWinState = 0;
                        return;
                    case 101:
                        lastWinState = 3;
                        return;
                }
                return;
            case 50:
            case -1:
                // Stages 103 and 104 are linked only through this branch and its opposite at
                // 56/-2.
                switch (lastWinState)
                {
                    case 4:
                        lastWinState = 13;
                        return;
                    case 2:
                        lastWinState = 1;
                        return;
                    case 14:
                        lastWinState = 6;
                        return;
                    case 6:
                        lastWinState = 5;
                        return;
                    case 103:
                        lastWinState = 104;
                        return;
                    case 7:
                        lastWinState = 103;
                        return;
                    case 3:
                        lastWinState = 2;
                        return;
                }
                return;
            case 56:
            case -2:
                switch (lastWinState)
                {
                    case 2:
                        lastWinState = 3;
                        return;
                    case 13:
                        lastWinState = 4;
                        return;
                    case 1:
                        lastWinState = 2;
                        return;
                    case 6:
                        lastWinState = 14;
                        return;
                    case 5:
                        lastWinState = 6;
                        return;
                    case 103:
                        lastWinState = 7;
                        return;
                    case 102:
                        lastWinState = 5;
                        return;
                    case 104:
                        lastWinState = 103;
                        return;
                }
                return;
            case 53:
            case -6:
            case -5:
            {
                boolean isLocked = false;
                // The boss stage needs its slot flag and all four part flags; with the flag set
                // but a part missing, the parts message is shown.
                if (lastWinState == 104)
                {
                    if (cellLocked[lookupIndex(lastWinState)])
                    {
                        if (carUnlocked[0] && carUnlocked[1] && carUnlocked[2] && carUnlocked[3])
                        {
                            isLocked = true;
                        }
                        else
                        {
                            hud.showStory("航时机零件收集齐全后方可解锁BOSS关！", false);
                        }
                    }
                }
                else if (cellLocked[lookupIndex(lastWinState)])
                {
                    isLocked = true;
                }
                if (isLocked)
                {
                    // The chosen stage is stored before the menu images are released and the state
                    // changes to 10.
                    enteredLevel = lastWinState;
                    Resources.releaseChooseMenu();
                    changeState(10);
                    redrawNeeded = false;
                    frameRate = 0;
                    dialog = null;
                    return;
                }
                // Side stages 12, 13 and 14 get the first message; any other stage, 11 included,
                // gets the general message.
                hud.showStory((lastWinState == 11 || lastWinState == 12 || lastWinState == 13
                        || lastWinState == 14) && lastWinState != 11 ? "主线关隐藏路线通关后方可解锁！"
                                : "未达到解锁条件！",
                        false);
                return;
            }
        }
    }

    private void drawHud(Graphics g)
    {
        // While a type-0 player is still moving, only the player is advanced and the banner is not
        // drawn.
        if (player.type == 0)
        {
            if (!player.done)
            {
                moveSprite(player);
                return;
            }
            player.setMode(player.stage == 4 ? (byte) 0 : (byte) 7);
        }
        // offsetDrop flips every two frames and switches the first piece between a 19-pixel and a
        // 22-pixel tall region.
        int half = animationLength / 2;
        int offsetDrop = half % 2;
        // The banner enters from the right at 5 pixels per frame: at animationLength 0 the first
        // piece is at x 255, at 49 it is at x 10.
        for (int i = 0; i < 5; i++)
        {
            if (i == 0)
                ImageUtil.drawTransformed(hud.uiBundle.getFrame(21),
                        240 - animationLength * 5 + 15, 130 + bounceOffsets[i] + offsetDrop
                                + (offsetDrop == 0 ? 3 : 0),
                        0, offsetDrop == 0 ? 0 : 19, 54, offsetDrop == 0 ? 19 : 22, 17, 2);
            else
                GameEngine.drawClipped(hud.uiBundle.getFrame(72),
                        240 - animationLength * 5 + i * 38, 130 + bounceOffsets[i], 27 * (i - 1), 0, 27, 28);
            bounceOffsets[i] += bounceSteps[i];
            if (bounceOffsets[i] >= 10 || bounceOffsets[i] <= -10)
                bounceSteps[i] = -bounceSteps[i];
        }
        // Fifteen sparkles per frame are scattered over the 152-pixel span starting at the
        // banner's first piece.
        for (int i = 0; i < 15; i++)
            hud.drawIcon(g,
                    GameEngine.randomInt(240 - animationLength * 5 + 15,
                            240 - animationLength * 5 + 15 + 152),
                    GameEngine.randomInt(115, 145), 17, GameEngine.randomInt(0, 2));
        animationLength++;
        // At frame 50 the next state value is chosen: 19 in bonus mode for stages 101 and 103,
        // otherwise 15 for stage 104 and 16 for the rest.
        if (animationLength == 50)
        {
            frameCounter2 = bonusMode
                    && (stageId == 103
                            || stageId == 101) ? 19
                                    : stageId == 104 ? 15 : 16;
            scrolling = true;
        }
        String str = "winCnt = " + animationLength;
        System.out.println(str);
    }

    private void updateSprites()
    {
        // Nothing moves or updates until the player is active; in phase 14 the player is updated
        // but not moved.
        if (player.active)
        {
            if (player.phase != 14)
                moveSprite(player);
            player.update(0, 0);
            if (activeMenu != null)
            {
                // The active menu is dropped once it is hidden or lies entirely left or right of
                // the screen at the current camera x.
                if (activeMenu.posX > -cameraX + screenWidth
                        || activeMenu.posX + activeMenu.width < -cameraX || !activeMenu.visible)
                    activeMenu = null;
                else
                {
                    activeMenu.update(0, 0);
                    if (activeMenu.visible)
                        moveSprite(activeMenu);
                }
            }
            Enumeration list = null;
            Sprite3 sprite = null;
            for (list = spriteList.elements(); list.hasMoreElements();)
            {
                sprite = (Sprite3) list.nextElement();
                if (sprite.visible)
                {
                    // A type-19 sprite records its position as the hint point and must be a
                    // Sprite2; its talking flag is the inverse of facingFlag.
                    if (sprite.type == 19)
                    {
                        hasSavedPosition = true;
                        hintX = sprite.posX;
                        hintY = sprite.posY;
                        ((Sprite2) sprite).talking = !facingFlag;
                    }
                    sprite.update(0, 0);
                    if (player.collideSprite(sprite) && isAbove(player, sprite))
                    {
                    }
                }
            }
        }
    }

    private void paintWorld(Graphics g)
    {
        // Camera x is animTimer plus cameraOffsetX minus the player x, kept in the range
        // screenWidth - floorY2 to 0. For example, animTimer 120, offset 0, player at 600,
        // screenWidth 240 and floorY2 1000 give -480.
        cameraX = animTimer - player.posX;
        cameraX += cameraOffsetX;
        cameraX = cameraX > 0 ? 0 : cameraX;
        // The lower bound is applied last, so when floorY2 is smaller than screenWidth the camera
        // ends at a positive x.
        cameraX = cameraX < screenWidth - floorY2 ? screenWidth - floorY2 : cameraX;
        cameraY = cameraOffsetY - player.posY;
        // Here the upper bound 0 is applied last, so it wins whenever floorY - ceilingY is
        // positive.
        cameraY = cameraY < floorY - ceilingY ? floorY - ceilingY : cameraY;
        cameraY = cameraY > 0 ? 0 : cameraY;
        if (altTileMap != null)
        {
            altTileMap.drawMap(cameraX, cameraY);
        }
        // The player is clamped only after the camera is computed, so this frame's camera follows
        // the unclamped position. An x between -9 and -1 is left as it is.
        if (player.posX <= -10)
        {
            player.posX = 0;
        }
        if (player.posX >= floorY2 - player.width - 1)
        {
            player.posX = floorY2 - player.width - 1;
        }
        if (player.posY < 0)
        {
            player.posY = 0;
        }
        Enumeration list = null;
        Sprite3 sprite = null;
        for (list = spriteList.elements(); list.hasMoreElements();)
        {
            sprite = (Sprite3) list.nextElement();
            // Only visible sprites that inView accepts are drawn, before the player, so the player
            // draws over them.
            if (sprite.visible && inView(sprite.posX, sprite.posY, sprite.width, sprite.height))
            {
                sprite.paint(g, cameraX, cameraY);
            }
        }
        player.paint(g, cameraX, cameraY);
        drawSelection(g);
        drawHud2(g);
        // The footer icon alternates between source x 0 and 13, changing every five frames as
        // footerFrame cycles 0 to 9; anchor 36 is BOTTOM|LEFT.
        if (cellSize == 0)
        {
            ImageUtil.drawRegion(g, hud.uiBundle.getFrame(26), 2, 318, footerFrame / 5 * 13, 0, 13, 8,
                    36);
            footerFrame = (footerFrame + 1) % 10;
        }
    }


}
