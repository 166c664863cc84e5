/*
 * Ball models six kinds of small moving objects, with the type code fixing each one's size,
 * floating flag, hit rectangle and image. The constructor sets the size from sizeFor and the
 * facing from the sign of the starting velocity. update, called with a target point, steers a sun
 * sphere toward that point, refreshes the hit rectangle and advances animation counters. draw
 * renders the current frame offset by the screen shift. setState zeroes frame and timer, so the
 * dying branches start their short effect from frame zero and clear active when it ends.
 */
package game;

import app.game.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ball extends Sprite3 {
    private static final byte TYPE_SPIT         = 0;
    private static final byte TYPE_SUN_SPHERE   = 1;
    private static final byte TYPE_BAT_HEAD     = 2;
    private static final byte TYPE_BEETLE       = 3;
    private static final byte TYPE_STAR_IMPACT  = 4;
    private static final byte TYPE_BEETLE_SPIN  = 5;

    /**
     * Setting state to this value switches update and draw to the dying branches.
     */
    private static final byte STATE_DEAD  = 12;

    public Ball(byte type, int x, int y, int vx, int vy) {
        this.type = type;
        this.posX  = x;
        this.posY  = y;
        shown  = true;
        // Type codes outside the six known ones get a zero-size rectangle from sizeFor.
        width   = sizeFor(type)[0];
        height  = sizeFor(type)[1];
        setRect(x, y, width, height);
        // The beetle is the only type that gets floating set to false.
        switch (type) {
            case TYPE_SPIT:        floating = true;  break;
            case TYPE_SUN_SPHERE:  floating = true;  break;
            case TYPE_BAT_HEAD:    floating = true;  break;
            case TYPE_BEETLE:      floating = false; break;
            case TYPE_STAR_IMPACT: floating = true;  break;
            case TYPE_BEETLE_SPIN: floating = true;  break;
        }
        velX   = vx;
        velY   = vy;
        // 0 only when moving right; standing still counts as facing the other way
        dir = (vx > 0) ? (byte) 0 : (byte) 1;
    }

    /**
     * A zero in either tx or ty turns off sun-sphere homing, so the velocity stays unchanged.
     */
    public final void update(int tx, int ty) {
        int spd;
        int k;

        switch (type) {
            case TYPE_SPIT:
            case TYPE_SUN_SPHERE:
                if (state == STATE_DEAD) {
                    // The frame starts at zero after setState, so active drops on the second dead
                    // update. The empty rectangle stops the object from hitting anything in the
                    // meantime.
                    if (++frame >= 2) active = false;
                    setRect(0, 0, 0, 0);
                } else {
                    if (type == TYPE_SUN_SPHERE && tx != 0 && ty != 0) {
                        // On the target's row, the sphere crawls sideways at 20 and its vertical
                        // velocity is left as it was.
                        if (Math.abs(ty - posY) == 0) {
                            int crawlSpeed = 20;
                            velX = (posX > tx) ? -crawlSpeed : crawlSpeed;
                        } else {
                            // The angle comes from absolute distances, so it lies in the first
                            // quadrant and cos and sin give non-negative magnitudes. The signs are
                            // added below by comparing positions. For example, dx=30 and dy=40
                            // give about 53 degrees, so ax is about 12 and k about 16.
                            long angle = FixedMath.atan2(
                                FixedMath.fromInt(Math.abs(ty - posY)),
                                FixedMath.fromInt(Math.abs(tx - posX))
                            );
                            spd = 20;
                            int ax = (int) FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(spd), FixedMath.cos(angle)));
                            k   = (int) FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(spd), FixedMath.sin(angle)));
                            if      (posX < tx) velX =  ax;
                            else if (posX > tx) velX = -ax;
                            else             velX =  0;
                            if      (posY < ty) velY =  k;
                            else if (posY > ty) velY = -k;
                            else             velY =  0;
                        }
                    }
                    // The hit rectangle is 3 pixels taller than the image above and below.
                    setRect(posX, posY - 3, width, height + 6);
                }
                break;

            case TYPE_BAT_HEAD:
                setRect(posX, posY, width, height);
                break;

            case TYPE_BEETLE:
            case TYPE_BEETLE_SPIN:
                if (state == STATE_DEAD) {
                    if (++frame > 2) { frame = 0; active = false; }
                    // The dying rectangle is 32 by 32 around the body centre, pushed 9 pixels
                    // down. frame runs from 0 to 2, matching the rows of frameRects.
                    setRect(posX + width / 2 - 16, posY + 9 + height / 2 - 16, 32, 32);
                } else {
                    // frame advances on every second update and cycles through 0 to 3.
                    if (++timer % 2 == 0) frame = (frame + 1) % 4;
                    setRect(posX, posY, width, height);
                }
                break;

            case TYPE_STAR_IMPACT:
                if (state == STATE_DEAD) {
                    setRect(0, 0, 0, 0);
                    active = false;
                } else {
                    // Facing left (dir 1) uses the leftmost 20 pixels of the 44-wide body,
                    // otherwise the rightmost 20.
                    setRect(dir == 1 ? posX : posX + 24, posY, 20, height);
                }
                break;
        }
    }

    public final void draw(Graphics g, int sx, int sy) {
        switch (type) {
            case TYPE_SPIT:
                if (state == STATE_DEAD) {
                    Resources.effectSheet.getImage(7);
                    // frame + 1 picks rows 1 and 2 of effectRegions. Anchor 3 is HCENTER|VCENTER
                    // in MIDP Graphics.
                    int fw = CharacterSprite.effectRegions[frame + 1][2];
                    int fh = CharacterSprite.effectRegions[frame + 1][3];
                    int bx = (dir == 0) ? 9 : 29;
                    ImageUtil.drawRegion(g, Resources.effectSheet.currentImage,
                        posX + sx + bx, posY + sy + 10,
                        CharacterSprite.effectRegions[frame + 1][0],
                        CharacterSprite.effectRegions[frame + 1][1],
                        fw, fh, 3);
                } else {
                    Image body = Resources.effectSheet.getImage(7);
                    // Transform 2 is chosen when moving left and 0 otherwise.
                    ImageUtil.drawTransformed(body, posX + sx, posY + sy, 0, 0, width, height, 20, (velX < 0) ? 2 : 0);
                }
                break;

            case TYPE_SUN_SPHERE:
                if (state == STATE_DEAD) return;
                if (dir == 0) g.drawImage(Resources.bulletSheet.getImage(0), posX + sx, posY + sy, 20);
                else             GameCanvas.drawMirrored(Resources.bulletSheet.getImage(0), posX + sx, posY + sy, 20);
                break;

            case TYPE_BAT_HEAD:
                g.drawImage(Resources.bulletSheet.getImage(3), posX + sx, posY + sy, 20);
                break;

            case TYPE_BEETLE:
            case TYPE_BEETLE_SPIN:
                if (state == STATE_DEAD) {
                    // Anchor 17 is HCENTER|TOP, so the frame is centred on the body's middle.
                    Image bug = Resources.effectSheet.getImage(9);
                    ImageUtil.drawRegion(g, bug,
                        posX + sx + width / 2, posY + sy,
                        frameRects[frame][0], frameRects[frame][1],
                        frameRects[frame][2], frameRects[frame][3],
                        17);
                } else {
                    Image bug = Resources.bulletSheet.getImage(1);
                    // Each of the four frames gets its own position offset and transform code, so
                    // the frames line up as they cycle.
                    int gx = posX + sx - ((frame == 0) ? 3 : (frame == 1) ? 9 : (frame == 2) ? 0 : 0);
                    int gy = posY + sy - ((frame == 0) ? 9 : (frame == 1) ? 0 : (frame == 2) ? 0 : 3);
                    int gAnchor = (frame == 0) ? 0 : (frame == 1) ? 6 : (frame == 2) ? 3 : 5;
                    GameCanvas.drawImage(bug, gx, gy, 20, gAnchor);
                }
                break;

            case TYPE_STAR_IMPACT:
                if (state == STATE_DEAD) return;
                // Unlike the sun sphere, dir 1 is drawn as-is and dir 0 is mirrored.
                if (dir == 1) {
                    g.drawImage(Resources.bulletSheet.getImage(2), posX + sx, posY + sy, 20);
                    break;
                }
                GameCanvas.drawMirrored(Resources.bulletSheet.getImage(2), posX + sx, posY + sy, 20);
                break;
        }
    }

    public final void setState(byte s) {
        // A repeated call with the current state does not restart the animation.
        if (state == s) return;
        state = s;
        frame = 0;
        timer  = 0;
    }

    private static int[] sizeFor(byte t) {
        int w, h;
        switch (t) {
            case TYPE_SPIT:        w = 38; h = 20; break;
            case TYPE_SUN_SPHERE:  w = 12; h = 12; break;
            case TYPE_BAT_HEAD:    w = 17; h = 17; break;
            case TYPE_BEETLE:
            case TYPE_BEETLE_SPIN: w = 17; h = 17; break;
            case TYPE_STAR_IMPACT: w = 44; h =  5; break;
            default:               w =  0; h =  0; break;
        }
        return new int[] { w, h };
    }

    /**
     * Each row is x, y, width and height in the dying-effect image, used for frames 0 to 2.
     */
    private static int[][] frameRects = {
        { 0, 0, 34, 32},
        {34, 0, 34, 32},
        {68, 0, 37, 32}
    };
}
