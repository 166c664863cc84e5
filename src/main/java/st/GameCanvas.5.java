/*
 * Draws the in-game overlay (the status bar, hearts, coin or bonus counter and crouch timer) and
 * runs the scripted cutscenes that slide in letterbox bars, move actors and open a dialog banner.
 * It also turns key presses into held-key flags and dialog paging, depending on the current game
 * state. The drawing methods and handleKey share dialogIndex, bannerHeight, dialogLineCount and
 * textScrolling. A key press advances or scrolls a line, and the next draw resets the banner and
 * re-wraps the text once bannerHeight is back to zero. Both sides write the keys array, so
 * cutscene scripts walk the player by faking held keys. State changes are mostly requested through
 * stateChangePending and nextState instead of being applied at once.
 */
package st;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.gfx.util.Painter;

// Game canvas: heads-up display, cutscene banners, dialog box and key handling per game state.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Public flag tables written and read from outside this class; nothing here touches them.
     */
    public boolean[] eventFlags;
    public boolean[] itemFlags;
    public boolean[] stageFlags;
    /**
     * Static pause flag kept at class level so it is shared across instances.
     */
    private static boolean paused;
    /**
     * Set together with nextState to request a switch of gameState; cutscene scripts and key
     * handling set it instead of changing state directly.
     */
    private boolean stateChangePending;
    /**
     * Target gameState for the pending request, for example 0 to resume play, 13 or 14 after a
     * briefing, and 22 to wait for a confirm press.
     */
    private int nextState;
    /**
     * Cutscene actors, indexed by position; scripts address actors[0], actors[1] and actors[2]
     * directly, so each level's array must be at least that long.
     */
    private Actor[] actors;
    private static Player player;
    /**
     * When true, gameplay keys in state 0 are ignored, though a pending confirm is still answered.
     */
    private static boolean inputLocked;
    private static byte stageType;
    private int frameCount;
    /**
     * Set when an attack starts during action 2; while it stays set, the fire key cannot start
     * another attack.
     */
    private boolean jumpAttackUsed;
    /**
     * Extra vertical shift added to the ground line at y 288 when landing a falling cutscene
     * actor.
     */
    private int groundOffset;
    private int shakeTimer;
    private static int checkpoint;
    /**
     * X coordinate the player and escorting actors walk toward in the closing phases of a
     * cutscene.
     */
    private int walkTargetX;
    public static int level;
    public int hearts;
    public int stageNumber;
    /**
     * Number of empty heart slots drawn; hearts is drawn on top and is expected not to exceed it.
     */
    public static int maxHearts;
    /**
     * A projectile in flight; while it is non-null, fire will not start a new attack.
     */
    public static Actor activeShot;
    public int money;
    /**
     * Set to 1 the first time a briefing line is paged on level 3.
     */
    private int tutorialStep;
    /**
     * Set whenever the continue icon is drawn; in state 4, fire does nothing until it is true.
     */
    private boolean promptShown;
    /**
     * Current game state, which chooses both what drawHud draws and how handleKey reacts: 0 play,
     * 2 briefing, 4 message, 13 cutscene, 22 confirm.
     */
    private int gameState;
    /**
     * Frame counter for timed scripted input in the level 0 cutscene.
     */
    private int cutsceneTick;
    private Game game;
    private boolean attackBlocked;
    /**
     * Set elsewhere when the player can interact; fire then requests interaction instead of
     * attacking.
     */
    private boolean canInteract;
    private boolean interactRequested;
    private static Actor mount;
    public boolean inputEnabled;
    private boolean pickupShown;
    private int pickupX;
    private int pickupY;
    private String pickupText;
    /**
     * Dialog text, one entry per dialogIndex; drawCutscene wraps the current entry.
     */
    private String[] dialogLines;
    /**
     * Portrait index per dialog line, used by the level 1 to 3 scripts; -1 means no portrait.
     */
    private byte[] dialogPortraits;
    private int dialogIndex;
    /**
     * Base y offset of the wrapped text; it drops by 18 pixels, one text line, each time a scroll
     * step finishes.
     */
    private int textScroll;
    /**
     * Lines of the current entry not yet scrolled past; it starts at the wrap count and each
     * scroll press lowers it until two remain.
     */
    private int dialogLineCount;
    /**
     * True while a one-line scroll animation runs; further scroll presses are ignored until it
     * finishes.
     */
    private boolean textScrolling;
    /**
     * Pixel progress, 0 to 18, of the current scroll animation.
     */
    private int scrollOffset;
    /**
     * Which cutscene of a level is running (0 or 1); with scenePhase it indexes the script in
     * drawCutscene and handleKey.
     */
    private int scenePart;
    /**
     * Step within the cutscene; even-numbered steps usually show dialog and odd steps move actors,
     * though levels differ.
     */
    private int scenePhase;
    /**
     * Height of the black top and bottom bars; it grows to 20 before any script runs.
     */
    private int letterbox;
    /**
     * Current height of the sliding dialog banner; setting it to 0 restarts the slide and re-wraps
     * the text of the current line.
     */
    private int bannerHeight;
    /**
     * Drives the continue icon animation; its parity picks the frame.
     */
    private int blinkTick;
    /**
     * Held-key flags read by the player update: 0 and 2 for keys 1 and 3, 1 for up, 3 for left, 4
     * for the briefing action, 5 for right and 6 for down.
     */
    public boolean[] keys;
    /**
     * Result of wrapText; element 0 is the wrapped line count.
     */
    private byte[] lineInfo;
    /**
     * Count shown instead of money on levels 101 and 103.
     */
    private int bonusCount;

    /**
     * States 13, 1 and 4 get no HUD at all, and levels 101 and 103 skip the bar and hearts but
     * keep the counter. Anchor 20 is TOP|LEFT.
     */
    private void drawHud(Graphics graphics) {
        if (gameState != 13 && gameState != 1 && gameState != 4) {
            if (level != 103 && level != 101) {
                graphics.drawImage(game.images.get(28), 0, 0, 20);
                graphics.drawImage(game.images.get(27), 7, 7, 20);
                graphics.drawImage(game.images.get(37), 35, 22, 20);
                // Image 42 is a strip of 7-pixel-wide cells; the cell at source x 0 is drawn in
                // front of the stage digit, and digit d sits at (d + 1) * 7.
                GraphicsUtil.drawRegion(graphics, game.images.get(42), 41, 22, 0, 0, 7, 10, 20);
                // With stageNumber 2 the digit is cut from source x 21.
                GraphicsUtil.drawRegion(graphics, game.images.get(42), 49, 23, (stageNumber + 1) * 7, 0, 7, 10, 20);
                // empty heart slots, then the filled hearts over them
                for (int i6 = 0; i6 < maxHearts; i6++) {
                    // Slots are spaced 17 pixels apart; with maxHearts 3 they sit at x 42, 59 and
                    // 76.
                    graphics.drawImage(game.images.get(41), 42 + i6 * 17, 3, 20);
                }
                for (int i6 = 0; i6 < hearts; i6++) {
                    // Filled hearts are drawn one pixel right and down from their slots so they
                    // line up inside them.
                    graphics.drawImage(Assets.images.get(9), 43 + i6 * 17, 4, 20);
                }
            }
            int shown;
            // Levels 101 and 103 count bonus items, except in state 16, where money is shown.
            if (gameState != 16 && (level == 103 || level == 101)) {
                shown = this.bonusCount;
            } else {
                shown = this.money;
            }
            drawCounter(graphics, shown, 218, 1);
            // The countdown appears only in mode 0 while posture is 3. For example, timer 100
            // gives 15 - 7000 / 1000 = 8.
            if (player != null && player.mode == 0 && player.posture == 3) {
                drawTimer(graphics, 120, 300, 15 - player.timer * 70 / 1000);
            }
        }
    }

    /**
     * The icon is drawn at (x, y) and the digits start 19 pixels to its left, using the same
     * 7-pixel digit strip as the stage number.
     */
    private void drawCounter(Graphics graphics, int value, int x, int y) {
        int i4 = x;
        int i5 = y;
        graphics.drawImage(Assets.images.get(12), i4, i5, 20);
        // Three digits are drawn for 100 to 999, shifted 8 pixels further left. For example, 257
        // takes cells 3, 6 and 8, at source x 21, 42 and 56.
        if (value > 99) {
            i4 -= 8;
            Painter.drawRegion(game.images.get(42), i4 - 19, i5 + 5, (value / 100 + 1) * 7, 0, 7, 10);
            Painter.drawRegion(game.images.get(42), i4 - 19 + 8, i5 + 5, (value % 100 / 10 + 1) * 7, 0, 7, 10);
            Painter.drawRegion(game.images.get(42), i4 - 19 + 8 + 8, i5 + 5, (value % 10 + 1) * 7, 0, 7, 10);
            return;
        }
        // Values below 100 always get two digits, so 7 is drawn as 0 then 7.
        Painter.drawRegion(game.images.get(42), i4 - 19, i5 + 5, (value / 10 + 1) * 7, 0, 7, 10);
        Painter.drawRegion(game.images.get(42), i4 - 19 + 8, i5 + 5, (value % 10 + 1) * 7, 0, 7, 10);
    }

    /**
     * Stores a pickup caption made of a fixed prefix and s, placed at the player's horizontal
     * centre and 18 pixels above the player's top.
     */
    private void showPickup(String s) {
        pickupShown = true;
        pickupText = new StringBuffer().append("\u83b7\u5f97").append(s).toString();
        pickupX = player.x + player.width / 2;
        pickupY = player.y - 18;
    }

    /**
     * Called each cutscene frame. It grows the black bars by 2 pixels until they are 20 high,
     * which takes ten calls, and only then runs the level's script and the dialog banner. A script
     * either moves actors or flags that the banner should show, with a portrait index.
     */
    private void drawCutscene(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, letterbox);
        // The bottom bar's position assumes a 320-pixel-high screen.
        graphics.fillRect(0, 320 - letterbox, 240, letterbox);
        letterbox += 2;
        if (letterbox >= 20) {
            letterbox = 20;
            int bannerOpen = 0;
            int showBanner = 0;
            byte portrait = 0;
            switch (level) {
                case 0:
                    // Level 0: phases 0 and 2 are dialog with portrait 0, and phase 1 plays
                    // scripted input.
                    if (scenePhase != 0 && scenePhase != 2) {
                        if (scenePhase == 1) {
                            cutsceneTick++;
                            if (cutsceneTick > 5 && cutsceneTick < 20) {
                                keys[5] = true;
                            } else if (cutsceneTick == 20) {
                                keys[5] = false;
                                keys[1] = true;
                            } else if (cutsceneTick > 35) {
                                keys[1] = false;
                                cutsceneTick = 0;
                                scenePhase = 2;
                                dialogIndex++;
                                bannerHeight = 0;
                            }
                        }
                        break;
                    }
                    showBanner = 1;
                    portrait = 0;
                    break;
                case 1:
                    // Level 1, first cutscene: phases 0 and 2 are dialog, phase 1 walks actors[0]
                    // in from the right, and phase 3 walks it off the left edge.
                    if (scenePart == 0) {
                        if (scenePhase != 0 && scenePhase != 2) {
                            if (scenePhase != 1 && scenePhase != 3) {
                                break;
                            }
                            cutsceneTick++;
                            // Phase 1 stops where the actor's left bound meets x 216, still on
                            // screen, while phase 3 keeps going until it is 5 pixels past the left
                            // edge.
                            if (actors[0].x > (scenePhase == 1 ? 216 - ActorFrames.getBounds(actors[0].mode)[0]
                                    : -ActorFrames.getBounds(actors[0].mode)[0] - 5)) {
                                actors[0].direction = 1;
                                actors[0].setAction((byte) 1);
                                actors[0].x -= 5;
                                actors[0].stepTick++;
                                // The walk cycle has four frames and advances every second step,
                                // so a full cycle takes eight frames.
                                if (actors[0].stepTick % 2 == 0) {
                                    actors[0].frame = (actors[0].frame + 1) % 4;
                                }
                                break;
                            }
                            // Arriving in phase 1 opens the next dialog line; finishing phase 3
                            // asks to return to play.
                            if (scenePhase == 1) {
                                cutsceneTick = 0;
                                scenePhase = 2;
                                dialogIndex++;
                                bannerHeight = 0;
                                break;
                            }
                            stateChangePending = true;
                            nextState = 0;
                            break;
                        }
                        showBanner = 1;
                        portrait = dialogPortraits[dialogIndex];
                        break;
                    }
                    if (scenePart == 1) {
                        if (scenePhase == 0) {
                            showBanner = 1;
                            portrait = dialogPortraits[dialogIndex];
                        } else if (scenePhase == 1) {
                            // Actor and player walk right toward walkTargetX. The player moves by
                            // a faked right key, and this script sets no end to the walk.
                            if (actors[0].x < walkTargetX) {
                                actors[0].direction = 0;
                                actors[0].setAction((byte) 1);
                                actors[0].x += 6;
                                actors[0].animate(0, 0);
                            }
                            if (player.x < walkTargetX) {
                                player.direction = 0;
                                player.setAction((byte) 1);
                                keys[5] = true;
                            }
                        }
                    }
                    break;
                case 2:
                case 3:
                    if (scenePart == 0) {
                        if (scenePhase == 0) {
                            showBanner = 1;
                            portrait = dialogPortraits[dialogIndex];
                        } else if (scenePhase == 1) {
                            // Levels 2 and 3: the actor walks left 6 pixels per frame until it
                            // reaches the player's right edge, then stops and play resumes.
                            if (actors[0].x > player.x + player.width) {
                                actors[0].direction = 1;
                                actors[0].setAction((byte) 1);
                                actors[0].x -= 6;
                                actors[0].animate(0, 0);
                            } else {
                                actors[0].walking = false;
                                stateChangePending = true;
                                nextState = 0;
                            }
                        }
                    }
                    if (level == 3 && scenePart == 1) {
                        // Level 3, second cutscene: actors[1] drops 6 pixels per frame until its
                        // bottom bound rests on the ground line, then faces direction 1 and dialog
                        // opens.
                        if (scenePhase == 0) {
                            actors[1].y += 6;
                            if (actors[1].y >= 288 + groundOffset - SpriteBounds.getBounds((byte) 0)[1]) {
                                actors[1].y = 288 + groundOffset - SpriteBounds.getBounds((byte) 0)[1];
                                actors[1].setAction((byte) 0);
                                actors[1].direction = 1;
                                scenePhase = 1;
                            }
                        } else {
                            if (scenePhase == 1) {
                                showBanner = 1;
                                portrait = -1;
                                break;
                            }
                            if (scenePhase == 2) {
                                // Phase 2 marches every actor right while the faked right key
                                // walks the player to walkTargetX.
                                for (int i3 = 0; i3 < actors.length; i3++) {
                                    actors[i3].direction = 0;
                                    actors[i3].setAction((byte) 1);
                                    actors[i3].animate(0, 0);
                                    actors[i3].x += 6;
                                }
                                if (player.x < walkTargetX) {
                                    player.direction = 0;
                                    player.setAction((byte) 1);
                                    keys[5] = true;
                                }
                            }
                        }
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    if (scenePart == 0) {
                        if (scenePhase == 0) {
                            showBanner = 1;
                            portrait = -1;
                        } else if (scenePhase == 1) {
                            // Each actor walks left until it reaches the player's right edge. Play
                            // resumes only once the last actor in the array has arrived, whatever
                            // the others are doing.
                            for (int i3 = 0; i3 < actors.length; i3++) {
                                if (actors[i3].x > player.x + player.width) {
                                    actors[i3].direction = 1;
                                    actors[i3].setAction((byte) 1);
                                    actors[i3].x -= 6;
                                    actors[i3].animate(0, 0);
                                } else {
                                    actors[i3].walking = false;
                                    if (i3 == actors.length - 1) {
                                        stateChangePending = true;
                                        nextState = 0;
                                    }
                                }
                            }
                        }
                    }
                    if (level == 5 && scenePart == 1) {
                        // Level 5, second cutscene: phases 0 and 2 are dialog, phase 1 brings
                        // actors[2] in from the right, and phase 3 walks the others out.
                        if (scenePhase != 0 && scenePhase != 2) {
                            if (scenePhase == 1) {
                                actors[2].setAction((byte) 1);
                                actors[2].x -= 6;
                                actors[2].animate(0, 0);
                                // actors[2] stops 40 pixels short of walkTargetX, and the arrival
                                // opens the next line.
                                if (actors[2].x < walkTargetX - 40) {
                                    actors[2].x = walkTargetX - 40;
                                    scenePhase = 2;
                                    dialogIndex++;
                                    bannerHeight = 0;
                                }
                            } else if (scenePhase == 3) {
                                // The last actor is left out of the march, so it stays behind.
                                for (int i3 = 0; i3 < actors.length - 1; i3++) {
                                    actors[i3].direction = 0;
                                    actors[i3].setAction((byte) 1);
                                    actors[i3].animate(0, 0);
                                    actors[i3].x += 6;
                                }
                                if (player.x < walkTargetX) {
                                    player.direction = 0;
                                    player.setAction((byte) 1);
                                    keys[5] = true;
                                }
                            }
                        } else {
                            showBanner = 1;
                            portrait = -1;
                        }
                    }
                    if (level == 7 && scenePart == 1) {
                        if (scenePhase == 0) {
                            showBanner = 1;
                            portrait = -1;
                            break;
                        }
                        if (scenePhase == 1) {
                            // As on level 5, every actor but the last marches right and the player
                            // follows with the faked right key.
                            for (int i3 = 0; i3 < actors.length - 1; i3++) {
                                actors[i3].direction = 0;
                                actors[i3].setAction((byte) 1);
                                actors[i3].animate(0, 0);
                                actors[i3].x += 6;
                            }
                            if (player.x < walkTargetX) {
                                player.direction = 0;
                                player.setAction((byte) 1);
                                keys[5] = true;
                            }
                        }
                    }
                    break;
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                    // Levels 100 to 104 are pure dialog, and handleKey pages through them.
                    showBanner = 1;
                    portrait = -1;
                    break;
                default:
                    break;
            }
            if (showBanner != 0) {
                // A zero height marks a fresh line: the text is wrapped to 240 pixels and the
                // scroll state cleared before the slide starts.
                if (bannerHeight == 0) {
                    lineInfo = wrapText(dialogLines[dialogIndex], 240, 6);
                    dialogLineCount = lineInfo[0];
                    textScroll = 0;
                    scrollOffset = 0;
                }
                // The first frame draws nothing because the height is still 0.
                drawDialogBox(graphics, 0, bannerHeight, portrait);
                bannerHeight += 10;
                // Heights run 0, 10, ... 70, then 80 is clamped to 72, and the text appears on
                // that same frame.
                if (bannerHeight > 72) {
                    bannerHeight = 72;
                    bannerOpen = 1;
                }
                if (bannerOpen != 0) {
                    // The clip leaves a 36-pixel band, room for two 18-pixel lines of text.
                    graphics.setClip(0, 1, 240, 36);
                    drawWrappedText(graphics, dialogLines[dialogIndex], 1, textScroll + 1 - scrollOffset, 20, 0);
                    graphics.setClip(0, 0, 240, 320);
                    // The animated sprite icon is used once two or fewer lines remain; it shows 26
                    // pixels above the banner's bottom edge, at y 46 when open.
                    drawContinueIcon(graphics, 190, bannerHeight - 26, dialogLineCount <= 2);
                    // scroll the text up by one line, 4 pixels per frame
                    if (textScrolling) {
                        // Four frames move 4, 8, 12 and 16 pixels. On the fifth, the offset hits
                        // 20 and is replaced by a full 18-pixel drop of textScroll, so that frame
                        // moves 2 pixels.
                        scrollOffset += 4;
                        if (scrollOffset >= 18) {
                            textScroll -= 18;
                            scrollOffset = 0;
                            textScrolling = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * The x argument is not read; the box is always drawn across the full 240-pixel width.
     */
    private void drawDialogBox(Graphics graphics, int x, int height, byte portrait) {
        if (height <= 0) {
            return;
        }
        Image image = game.images.get(54);
        // When the banner is taller than the frame image, a white rectangle fills the space above
        // it so the box looks solid down to the image.
        if (height > image.getHeight()) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, height - image.getHeight() + 1);
        }
        // The frame image is drawn bottom-left (anchor 36) with a mirrored copy bottom-right
        // (anchor 40) at x 240, giving a symmetric box.
        graphics.drawImage(image, 0, height, 36);
        Painter.drawMirrored(image, 240, height, 40);
        // A negative portrait index means no portrait; indices above 2 also draw none.
        if (portrait < 0) {
            return;
        }
        Image image1 = game.images.get(55);
        switch (portrait) {
            case 0:
                // Portrait 0 sits at the left, 11 pixels above the box bottom, and portrait 1 near
                // the centre.
                graphics.drawImage(image1, 32, height - 11, 20);
                return;
            case 1:
                graphics.drawImage(image1, 111, height - 3, 20);
                return;
            case 2:
                // Portrait 2 is a mirror of the same image, right-anchored (anchor 24) at x 208.
                Painter.drawMirrored(image1, 208, height - 11, 24);
                break;
            default:
                break;
        }
    }

    /**
     * Marks the prompt as shown, which unlocks fire in state 4, then draws one of two continue
     * icons that alternate each call.
     */
    public final void drawContinueIcon(Graphics graphics, int x, int y, boolean useSprite) {
        promptShown = true;
        if (useSprite) {
            // Even ticks cut the frame at source x 0 and odd ticks the one at 14.
            Painter.drawRegion(game.images.get(4), x, y, blinkTick % 2 * 14, 0, 14, 11);
        } else {
            // The still image bobs down one pixel on odd ticks.
            graphics.drawImage(game.images.get(3), x, y + blinkTick % 2, 20);
        }
        blinkTick++;
        // 50 is even, so wrapping keeps the even and odd alternation unbroken.
        blinkTick %= 50;
    }

    /**
     * Releases every held-key flag, including those faked by cutscene scripts.
     */
    private void clearKeys() {
        for (int i1 = 0; i1 < keys.length; i1++) {
            keys[i1] = false;
        }
    }

    /**
     * Maps a key code to held-key flags or dialog actions for the current gameState, doing nothing
     * while inputEnabled is false. Each negative code is handled together with a digit key (-1
     * with 2, -2 with 8, -3 with 4, -4 with 6, -5 with 5), and -7 is handled separately.
     */
    public final void handleKey(int key) {
        if (!inputEnabled) {
            return;
        }
        switch (gameState) {
            case 0:
                // While a confirm is pending, only fire or 5 answers it; every other key is
                // swallowed.
                if (Game.waitingConfirm) {
                    switch (key) {
                        case -5:
                        case 53:
                            Game.confirm();
                            System.out.println("11111111111");
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Gameplay keys are ignored when input is locked, the player is not controllable,
                // or during actions 8 and 16.
                if (!inputLocked && player.controllable && player.action != 8 && player.action != 16) {
                    switch (key) {
                        case -7:
                            // Key -7 does nothing during play.
                            return;
                        case -5:
                        case 53:
                            // In mode 2 fire acts as up; in modes other than 0, 1 and 2 it does
                            // nothing.
                            if (player.mode != 0 && player.mode != 1) {
                                if (player.mode == 2) {
                                    keys[1] = true;
                                    return;
                                }
                                break;
                            }
                            // On level 104 fire starts action 20, unless the player is already in
                            // action 16, 6, 2 or 20.
                            if (level == 104) {
                                if (player.action != 16 && player.action != 6 && player.action != 2
                                        && player.action != 20) {
                                    player.setAction((byte) 20);
                                    return;
                                }
                                break;
                            }
                            // Interaction takes priority over attacking and clears held keys
                            // first, so the player stops moving.
                            if (canInteract) {
                                clearKeys();
                                interactRequested = true;
                                return;
                            }
                            // An attack needs a charge, posture 0, no shot in flight, no block, no
                            // attack already in progress, and no earlier attack spent during
                            // action 2.
                            if (player.action != 5 && player.action != 6 && player.action != 9 && !jumpAttackUsed
                                    && player.charges > 0 && player.posture == 0 && activeShot == null
                                    && !attackBlocked) {
                                if (player.action == 2) {
                                    jumpAttackUsed = true;
                                }
                                player.setAction((byte) 5);
                                return;
                            }
                            break;
                        case -4:
                        case 54:
                            // In mode 3 the direction keys steer: each press clears the other
                            // flags so one direction is held. A key does nothing while direction
                            // already holds its value (1 for right, 0 for left, 2 for down, 3 for
                            // up).
                            if (player.mode == 3) {
                                if (player.direction != 1) {
                                    clearKeys();
                                    keys[5] = true;
                                    return;
                                }
                                break;
                            }
                            // Right is refused in other modes, during actions 5, 6, 14 and 20, in
                            // postures outside 0 and 2 to 5, or while left is held, so the two are
                            // never held together.
                            if (player.mode != 0 && player.mode != 1 || player.action == 6 || player.action == 5
                                    || player.action == 20 || player.action == 14
                                    || player.posture != 0 && player.posture != 2 && player.posture != 3
                                            && player.posture != 4 && player.posture != 5
                                    || keys[3]) {
                                break;
                            }
                            keys[5] = true;
                            return;
                        case -3:
                        case 52:
                            if (player.mode == 3) {
                                if (player.direction != 0) {
                                    clearKeys();
                                    keys[3] = true;
                                    return;
                                }
                                break;
                            }
                            // Left uses the same rules as right, except that posture 5 is not
                            // allowed.
                            if (player.mode != 0 && player.mode != 1 || player.action == 6 || player.action == 5
                                    || player.action == 14 || player.action == 20
                                    || player.posture != 0 && player.posture != 2 && player.posture != 3
                                            && player.posture != 4
                                    || keys[5]) {
                                break;
                            }
                            keys[3] = true;
                            return;
                        case -2:
                        case 56:
                            if (player.mode == 3) {
                                if (player.direction != 2) {
                                    clearKeys();
                                    keys[6] = true;
                                    return;
                                }
                                break;
                            }
                            // Down is only registered in posture 2.
                            if (player.action != 6 && player.action != 5 && player.action != 20
                                    && player.action != 14 && player.posture == 2) {
                                keys[6] = true;
                            }
                            break;
                        case -1:
                        case 50:
                            if (player.mode == 3) {
                                if (player.direction != 3) {
                                    clearKeys();
                                    keys[1] = true;
                                    return;
                                }
                                break;
                            }
                            if (player.mode != 0 && player.mode != 1 || player.action == 6 || player.action == 5
                                    || player.action == 20 || player.action == 14) {
                                break;
                            }
                            // In posture 5, up makes the mount jump with vertical velocity -19,
                            // but only while it is on the ground.
                            if (player.posture == 5) {
                                if (mount.onGround) {
                                    mount.velocityY = -19;
                                    return;
                                }
                                break;
                            }
                            keys[1] = true;
                            return;
                        case 49:
                            // Keys 1 and 3 need posture 0, 3 or 4, and cancel each other while the
                            // other is held.
                            if (player.mode != 0 && player.mode != 1
                                    || player.posture != 0 && player.posture != 3 && player.posture != 4
                                    || player.action == 4 || player.action == 14 || player.action == 5
                                    || player.action == 6 || player.action == 20 || keys[2]) {
                                break;
                            }
                            keys[0] = true;
                            return;
                        case 51:
                            if (player.mode != 0 && player.mode != 1
                                    || player.posture != 0 && player.posture != 3 && player.posture != 4
                                    || player.action == 4 || player.action == 14 || player.action == 5
                                    || player.action == 6 || player.action == 20 || keys[0]) {
                                break;
                            }
                            keys[2] = true;
                            return;
                        default:
                            break;
                    }
                }
                break;
            // Briefing state: -7 skips the briefing, and fire pages or sets the action flag
            // depending on the level.
            case 2:
                switch (key) {
                    case -7:
                        stateChangePending = true;
                        // Skipping goes to state 13 on levels 1, 6 and 11, to 15 on level 14, and
                        // to 14 elsewhere.
                        if (level != 1 && level != 6 && level != 11) {
                            if (level == 14) {
                                nextState = 15;
                                return;
                            }
                            nextState = 14;
                            break;
                        }
                        nextState = 13;
                        return;
                    case -5:
                    case 53: {
                        // Levels 0, 1, 3, 4 and 8 page dialog; levels 2, 6, 7, 9 and 11 to 14 set
                        // keys[4]; other levels ignore fire.
                        if (level != 0 && level != 1 && level != 4 && level != 3 && level != 8) {
                            if (level != 2 && level != 6 && level != 7 && level != 9 && level != 11 && level != 12
                                    && level != 13 && level != 14) {
                                break;
                            }
                            keys[4] = true;
                            return;
                        }
                        // While more than two wrapped lines remain, fire scrolls one line instead
                        // of paging; a press during a running scroll falls through to paging.
                        if (dialogLineCount > 2 && !textScrolling) {
                            dialogLineCount--;
                            textScrolling = true;
                            return;
                        }
                        int lineTotal = 0;
                        switch (level) {
                            case 0:
                                lineTotal = 10;
                                break;
                            case 1:
                                lineTotal = 2;
                                break;
                            case 3:
                                if (tutorialStep == 0) {
                                    tutorialStep = 1;
                                }
                                lineTotal = 2;
                                break;
                            case 4:
                                lineTotal = 7;
                                break;
                            case 8:
                                lineTotal = 6;
                                break;
                            default:
                                break;
                        }
                        if (dialogIndex < lineTotal - 1) {
                            dialogIndex++;
                            bannerHeight = 0;
                            break;
                        }
                        stateChangePending = true;
                        nextState = 14;
                        if (level == 1) {
                            nextState = 13;
                        }
                        return;
                    }
                    default:
                        break;
                }
                return;
            case 4:
                switch (key) {
                    case -5:
                    case 53:
                        // Fire is ignored until the continue icon has been drawn. Once the text
                        // has scrolled to its last two lines, it calls changeState(0) instead of
                        // setting the pending request.
                        if (promptShown) {
                            if (dialogLineCount > 2 && !textScrolling) {
                                dialogLineCount--;
                                textScrolling = true;
                                return;
                            }
                            changeState(0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                switch (key) {
                    case -5:
                    case 53:
                        // With more than two lines left, fire only scrolls, and it is ignored
                        // while a scroll runs. With two or fewer, it is also ignored until the
                        // last scroll ends, then pages by the level's script.
                        if (dialogLineCount > 2) {
                            if (!textScrolling) {
                                dialogLineCount--;
                                textScrolling = true;
                            }
                            return;
                        }
                        if (!textScrolling) {
                            switch (level) {
                                case 0:
                                    if (scenePhase == 0) {
                                        if (dialogIndex < 2) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 1;
                                        return;
                                    }
                                    if (scenePhase == 2) {
                                        if (dialogIndex < 4) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        stateChangePending = true;
                                        nextState = 0;
                                    }
                                    break;
                                case 1:
                                    if (scenePart == 0) {
                                        if (scenePhase == 0) {
                                            if (dialogIndex == 0) {
                                                scenePhase = 1;
                                            }
                                            return;
                                        }
                                        if (scenePhase == 2) {
                                            if (dialogIndex < 10) {
                                                dialogIndex++;
                                                bannerHeight = 0;
                                                return;
                                            }
                                            scenePhase = 3;
                                        }
                                        return;
                                    }
                                    if (scenePart == 1 && scenePhase == 0) {
                                        if (dialogIndex < 17) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 1;
                                    }
                                    break;
                                case 2:
                                    if (scenePart == 0) {
                                        if (dialogIndex < 1) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 1;
                                    }
                                    break;
                                case 3:
                                    if (scenePart == 0) {
                                        if (dialogIndex < 2) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 1;
                                        return;
                                    }
                                    if (scenePart == 1 && scenePhase == 1) {
                                        // Level 3's second cutscene starts after the landing and
                                        // shows lines up to 8 before the march.
                                        if (dialogIndex < 8) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 2;
                                    }
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    if (scenePart == 0) {
                                        // The last first-scene line is 3 on level 6, 1 on level 7
                                        // and 2 on levels 4 and 5; pressing on it starts the
                                        // approach.
                                        if (dialogIndex < (level == 6 ? 3 : level == 7 ? 1 : 2)) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                        } else {
                                            scenePhase = 1;
                                        }
                                    }
                                    if (level == 5 && scenePart == 1 && (scenePhase == 0 || scenePhase == 2)) {
                                        if (dialogIndex < (scenePhase == 0 ? 10 : 16)) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                        } else {
                                            scenePhase++;
                                        }
                                    }
                                    if (level == 7 && scenePart == 1 && scenePhase == 0) {
                                        if (dialogIndex < 8) {
                                            dialogIndex++;
                                            bannerHeight = 0;
                                            return;
                                        }
                                        scenePhase = 1;
                                    }
                                    break;
                                case 100:
                                case 101:
                                case 102:
                                case 103:
                                case 104:
                                    // Last line indices: 2 for level 100, 3 for 102, 6 for 103, 2
                                    // for 101 and 1 for 104.
                                    if (dialogIndex < (level == 100 ? 2
                                            : level == 102 ? 3 : level == 103 ? 6 : level == 101 ? 2 : 1)) {
                                        dialogIndex++;
                                        bannerHeight = 0;
                                        return;
                                    }
                                    stateChangePending = true;
                                    // Levels 100 and 102 return to play, while 101, 103 and 104 go
                                    // to state 22 to wait for a confirm press.
                                    if (level != 103 && level != 104 && level != 101) {
                                        nextState = 0;
                                    } else {
                                        nextState = 22;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                // In state 22 only fire or 5 responds, by calling Game.confirm.
                if (key != 53 && key != -5) {
                    break;
                }
                Game.confirm();
                return;
            default:
                break;
        }
    }
}
