/*
 * Moves and draws game actors of kinds 0 to 9. init turns the signed moveDx/moveDy offsets into a
 * patrol range, takes the size from getFrameSize and sets hit points by kind. update then runs
 * once per tick as a state machine for each kind, over the shared fields state, timer, frame and
 * dir: it sets velocities, the setRect and setAttackBox boxes, and adds Ball objects to
 * GameCanvas.shots. draw renders from that same state and frame, either as one cell of a sheet or
 * as a stack of parts through drawPart and the static region tables. setState is the usual way to
 * change state because it restarts frame and timer; reset returns an actor to its start values.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * Each instance keeps its kind in the inherited type field, and every switch in update, draw and
 * drawPart branches on it.
 */
public final class Actor extends Sprite3
{
    /**
     * Resting y for an actor with no vertical range. init sets it only when moveDy is 0, and reset
     * moves posY back to it. Kind 7 treats it as its floor: it snaps back and waits once posY
     * passes below it. Being public, other code can move that floor.
     */
    public int homeY;
    /**
     * moveDx and moveDy keep the signed ranges given at construction, because reset needs their
     * sign to know whether the start was the low end or the high end of the range.
     */
    private int moveDx;
    private int moveDy;
    /**
     * Start x for an actor with no horizontal range. It stays 0 when moveDx is nonzero, and reset
     * then uses minX or maxX instead.
     */
    private int homeX;
    /**
     * Offsets from posX/posY to the top-left of a composite pose. Every draw branch that reads
     * them assigns them first, so they carry nothing from one frame to the next.
     */
    private int drawOffsetX;
    private int drawOffsetY;


    /**
     * init is not called here, so type, size, ranges and hp all keep their field defaults until
     * something else sets them.
     */
    public Actor()
    {
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
    }
    
    /**
     * Source rectangles {x, y, width, height}: partRegions for kind 0 (enemySheet image 0),
     * faceRegions for kind 1 (image 1), tailRegions for kind 2 (image 7), bodyRegions for kind 6
     * (image 5), wingRegions for kind 8 (image 2), legRegions for kind 9 (image 4).
     */
    private static final int[][] partRegions;
    private static final int[][] faceRegions;
    private static final int[][] tailRegions;
    private static final int[][] bodyRegions;
    private static final int[][] wingRegions;
    private static final int[][] legRegions;
    
    /**
     * moveDx and moveDy are signed distances from (x, y) that init turns into the minX..maxX and
     * minY..maxY patrol ranges; 0 means no range on that axis.
     */
    public Actor(final byte kind, final int x, final int y, final int moveDx, final int moveDy) 
    {
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        this.init(kind, x, y, moveDx, moveDy);
    }
    
    public Actor(final byte kind, final int x, final int y, final int moveDx, final int moveDy, final byte variant) 
    {
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        // Set before init; init never writes triggerGroup, so the variant given here is kept.
        this.triggerGroup = variant;
        this.init(kind, x, y, moveDx, moveDy);
    }
    
    /**
     * Fills in position, size, range, facing and hit points for the given kind. The horizontal
     * setup runs before the vertical one, so a nonzero moveDy overwrites the facing chosen for x,
     * and the motionless case overwrites both.
     */
    private void init(final byte kind, final int startX, final int startY, final int moveDx, final int moveDy) 
    {
        final Object type = null;
        if (GameCanvas.isCheck16Invalid()) {
            return;
        }
        this.type = kind;
        // getFrameSize returns a fresh two-element array on each call; a kind it does not list
        // yields width and height 0.
        this.width = getFrameSize(this.type)[0];
        this.height = getFrameSize(this.type)[1];
        this.posX = startX;
        this.posY = startY;
        this.spawnX = startX;
        this.moveDx = moveDx;
        this.moveDy = moveDy;
        // A negative range makes the start the right end: startX 100 with moveDx -40 gives maxX
        // 100, minX 60 and facing 1, so the walk begins leftward. A positive range mirrors this,
        // with the start as minX and facing 0.
        if (moveDx < 0) {
            this.maxX = startX;
            this.minX = this.maxX + moveDx;
            this.dir = 1;
        }
        else if (moveDx > 0) {
            this.minX = startX;
            this.maxX = this.minX + moveDx;
            this.dir = 0;
        }
        else {
            // With no horizontal range, minX and maxX are both 0. update steers horizontally only
            // while minX > 0, so this turns that steering off, and homeX holds the start for
            // reset.
            this.homeX = startX;
            this.minX = (this.maxX = 0);
            this.dir = 1;
        }
        // Same scheme on y. moveDy 30 from startY 50 gives minY 50, maxY 80 and facing 3; moveDy
        // -30 gives maxY 50, minY 20 and facing 2. Either value replaces the horizontal facing set
        // above.
        if (moveDy > 0) {
            this.minY = startY;
            this.maxY = this.minY + moveDy;
            this.dir = 3;
        }
        else if (moveDy < 0) {
            this.maxY = startY;
            this.minY = this.maxY + moveDy;
            this.dir = 2;
        }
        else {
            // With no vertical range, minY and maxY are 0, so the vertical steering guarded by
            // maxY > 0 never runs, and homeY records the start instead.
            this.minY = (this.maxY = 0);
            this.homeY = startY;
        }
        // isMoving is true whenever either axis has a range. Only a fully static actor has facing
        // 1 forced here.
        if (moveDx == 0 && moveDy == 0) {
            this.isMoving = false;
            this.dir = 1;
        }
        else {
            this.isMoving = true;
        }
        // Kinds not listed keep whatever reversible and maxHp they already had.
        switch (kind) {
            // Kinds 6, 8 and 9 get two hit points and every other listed kind gets one; floating
            // is true only for kinds 2, 3, 4 and 5.
            case 0:
            case 1: {
                this.floating = false;
                this.maxHp = 1;
                break;
            }
            case 2:
            case 4:
            case 5: {
                this.floating = true;
                this.maxHp = 1;
                break;
            }
            case 3: {
                this.floating = true;
                this.maxHp = 1;
                break;
            }
            case 6:
            case 8:
            case 9: {
                this.maxHp = 2;
                this.floating = false;
                break;
            }
            case 7: {
                this.floating = false;
                this.maxHp = 1;
                break;
            }
            default: {}
        }
        // hp starts full, and reset refills it to the same maxHp.
        this.hp = this.maxHp;
    }
    
    /**
     * Advances this actor by one tick: the outer switch picks the kind and the inner one the
     * state. Most branches set velX or velY, the setRect box and the animation frame. posX and
     * posY are not moved here except when snapped to a range end or to homeY. localX is the x that
     * kind 9 turns to face. In state 8, every kind except 3 sets a zero-size box.
     */
    public final void update(final int localX, final int localY) {
        final Object type = null;
        if (GameCanvas.isCheck16Invalid()) {
            return;
        }
        switch (this.type) {
            case 0: {
                switch (this.state) {
                    case 0: {
                        this.frame = 0;
                        // Idle: frame 0, and a box shrunk by 2 px on each side and 9 px at the
                        // top. For the 43 by 39 frame, that is 39 by 30 starting at (posX + 2,
                        // posY + 9).
                        this.setRect(this.posX + 2, this.posY + 9, this.width - 4, this.height - 9);
                        ++this.timer;
                        if (this.timer >= 15) {
                            // After 15 idle ticks the actor turns away from the end it is at:
                            // standing at or past maxX means head left (dir 1), anywhere else
                            // means head right. setState(1) clears timer and frame, and velX is
                            // set after it so that the first step matches the new facing.
                            this.dir = ((this.posX >= this.maxX) ? (byte)1 : (byte)0);
                            this.setState((byte)1);
                            this.velX = ((this.dir == 1) ? -1 : 1);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        this.frame = 0;
                        this.setRect(0, 0, 0, 0);
                        break;
                    }
                    default: {
                        // This steering runs only while minX > 0. A range that starts at 0, or
                        // that ends left of 0 (startX 30 with moveDx -40 gives minX -10), skips it
                        // and leaves velX as it was. Reaching an end snaps posX onto it and drops
                        // to idle state 0, which later turns the actor around.
                        if (this.minX > 0) {
                            if (this.dir == 0) {
                                if (this.posX < this.maxX) {
                                    this.velX = 1;
                                }
                                else {
                                    this.posX = this.maxX;
                                    this.setState((byte)0);
                                }
                            }
                            else if (this.dir == 1) {
                                if (this.posX > this.minX) {
                                    this.velX = -1;
                                }
                                else {
                                    this.posX = this.minX;
                                    this.setState((byte)0);
                                }
                            }
                        }
                        this.setRect(this.posX + 2, this.posY + 9, this.width - 4, this.height - 9);
                        ++this.timer;
                        // timer wraps at 100, a multiple of 4, so the frame still steps every 4
                        // ticks across the wrap. Frames cycle 0 to 3, matching the four rows of
                        // partRegions.
                        this.timer %= 100;
                        if (this.timer % 4 == 0) {
                            ++this.frame;
                            this.frame %= 4;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (this.state) {
                    case 8: {
                        break;
                    }
                    default: {
                        // Vertical bounce at speed 2, done in two checks. Moving up (dir 2) sets
                        // velY -2 until posY reaches minY. Then the first check flips dir to 3 and
                        // the second at once sets velY 2, so the turn costs no extra tick. The
                        // same happens at maxY in the other direction. The whole block is skipped
                        // when maxY is 0.
                        if (this.maxY > 0) {
                            if (this.dir == 2 && this.posY > this.minY) {
                                this.velY = -2;
                            }
                            else {
                                this.dir = 3;
                            }
                            if (this.dir == 3 && this.posY < this.maxY) {
                                this.velY = 2;
                            }
                            else {
                                this.dir = 2;
                            }
                        }
                        // The box is the whole 23 by 25 frame, with no inset.
                        this.setRect(this.posX, this.posY, this.width, this.height);
                        break;
                    }
                }
                break;
            }
            case 4:
            case 5: {
                switch (this.state) {
                    case 8: {
                        this.frame = 0;
                        this.setRect(this.posX, this.posY, 0, 0);
                        break;
                    }
                    default: {
                        // Horizontal form of the same two-check bounce, at speed 2. At either end
                        // the first check changes dir and the second sets the opposite velX on the
                        // same tick.
                        if (this.minX > 0) {
                            if (this.dir == 0 && this.posX < this.maxX) {
                                this.velX = 2;
                            }
                            else {
                                this.dir = 1;
                            }
                            if (this.dir == 1 && this.posX > this.minX) {
                                this.velX = -2;
                            }
                            else {
                                this.dir = 0;
                            }
                        }
                        // The box is inset 4 px on each side. Frames alternate 0 and 1 every 5
                        // ticks, and because 5 divides 100 the wrap keeps that rhythm.
                        this.setRect(this.posX + 4, this.posY, this.width - 8, this.height);
                        ++this.timer;
                        this.timer %= 100;
                        if (this.timer % 5 == 0) {
                            ++this.frame;
                            this.frame %= 2;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (this.state) {
                    case 5: {
                        this.setRect(this.posX, this.posY, this.width, this.height);
                        // Attack timeline, with timer starting at 0 from setState(5): ticks 0 to 3
                        // show frame 0, and from tick 4 on frame 1. The Ball is added only on tick
                        // 4. The tick where timer is 31 calls setState(0), and the increment below
                        // then leaves timer at 1 in the next state.
                        if (this.timer <= 3) {
                            this.frame = 0;
                        }
                        else if (this.timer > 3) {
                            this.frame = 1;
                            if (this.timer == 4) {
                                // Facing left, the Ball starts 33 px left of posX. Facing right,
                                // it starts 16 px past the right edge (posX + 37 + 16 for the
                                // 37-wide frame). It starts 8 px above posY, and its last two
                                // arguments are -7 or 7 by facing, then -7.
                                GameCanvas.shots.addElement(new Ball((byte)3, this.posX + ((this.dir == 1) ? -33 : (this.width + 16)), this.posY - 8, (this.dir == 1) ? -7 : 7, -7));
                            }
                            if (this.timer > 30) {
                                this.setState((byte)0);
                            }
                        }
                        ++this.timer;
                        break;
                    }
                    case 8: {
                        this.frame = 0;
                        this.setRect(0, 0, 0, 0);
                        break;
                    }
                    default: {
                        this.setRect(this.posX, this.posY, this.width, this.height);
                        ++this.timer;
                        // Any state other than 5 and 8 counts up and starts an attack when timer %
                        // 30 is 29. After setState, timer starts at 0, so the attack begins after
                        // 29 ticks. After an attack it starts at 1, so it takes 28.
                        if (this.timer % 30 == 29) {
                            this.setState((byte)5);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (this.state) {
                    case 5: {
                        this.setRect(this.posX, this.posY, this.width, this.height);
                        // The frame steps on even timer values starting at 0: frames 1, 2, 3 and 4
                        // at timer 0, 2, 4 and 6, and frame 5 at timer 8. At timer 10, frame 6
                        // triggers setState(0), which resets frame to 0 before draw sees it. The
                        // Ball is added once, when frame becomes 4.
                        if (this.timer % 2 == 0) {
                            ++this.frame;
                            if (this.frame == 4) {
                                // Facing left, the Ball starts 43 px left of posX; facing right,
                                // it starts at the right edge. It sits 26 px below posY, with last
                                // two arguments of -10 or 10 by facing, then 0.
                                GameCanvas.shots.addElement(new Ball((byte)4, this.posX + ((this.dir == 1) ? -43 : this.width), this.posY + 26, (this.dir == 1) ? -10 : 10, 0));
                            }
                            else if (this.frame > 5) {
                                this.setState((byte)0);
                            }
                        }
                        ++this.timer;
                        break;
                    }
                    case 8: {
                        this.frame = 0;
                        this.setRect(0, 0, 0, 0);
                        break;
                    }
                    default: {
                        // turn towards the given x position
                        if (this.posX + this.width / 2 > localX) {
                            this.dir = 1;
                        }
                        else {
                            this.dir = 0;
                        }
                        this.setRect(this.posX, this.posY, this.width, this.height);
                        ++this.timer;
                        // Same attack cadence as kind 8. Facing is updated only outside state 5,
                        // so the shot goes toward localX as it stood on the last tick before the
                        // attack began.
                        if (this.timer % 30 == 29) {
                            this.setState((byte)5);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                // The cool-down outlasts state 5 by 35 ticks. cooldownTimer is only cleared when it reaches
                // 35, not when a new attack starts.
                if (this.state != 5 && this.coolingDown) {
                    ++this.cooldownTimer;
                    if (this.cooldownTimer >= 35) {
                        this.cooldownTimer = 0;
                        this.coolingDown = false;
                    }
                }
                switch (this.state) {
                    case 0: {
                        this.frame = 0;
                        // Same idle and turn as kind 0, but the box is inset 4 px on each side and
                        // not at the top.
                        this.setRect(this.posX + 4, this.posY, this.width - 8, this.height);
                        ++this.timer;
                        if (this.timer >= 15) {
                            this.dir = ((this.posX >= this.maxX) ? (byte)1 : (byte)0);
                            this.setState((byte)1);
                            this.velX = ((this.dir == 1) ? -1 : 1);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // timer is incremented before it is read. So ticks with timer 1 to 5 hold
                        // frame 0, timer 6, 7 and 8 show frames 1, 2 and 3, timer 9 keeps frame 3,
                        // and timer 10 ends the attack.
                        ++this.timer;
                        if (this.timer <= 5) {
                            this.frame = 0;
                        }
                        else if (this.timer == 6) {
                            this.frame = 1;
                        }
                        else if (this.timer == 7) {
                            this.frame = 2;
                        }
                        else if (this.timer == 8) {
                            this.frame = 3;
                        }
                        else if (this.timer >= 10) {
                            // Assigned directly instead of through setState, so timer stays at 10
                            // and frame at 3. The idle state then turns after 5 more ticks instead
                            // of 15, and only its next tick sets frame 0.
                            this.state = 0;
                        }
                        // Set on every attack tick; the cool-down counter above only advances once
                        // state is no longer 5.
                        this.coolingDown = true;
                        // Frame 0 keeps the idle box. Frames 1 to 3 use a box 29 wide that starts
                        // 6 px left of posX when facing left, or 9 px right of it when facing
                        // right; it starts 7 px lower and is 7 px shorter.
                        if (this.frame == 0) {
                            this.setRect(this.posX + 4, this.posY, this.width - 8, this.height);
                        }
                        else {
                            this.setRect((this.dir == 1) ? (this.posX - 6) : (this.posX + 9), this.posY + 7, 29, this.height - 7);
                        }
                        if (this.frame == 1) {
                            // The attack box exists only while frame is 1, which is only the tick
                            // where timer is 6. Facing left it covers posX - 30 to posX - 6;
                            // facing right it starts 6 px past the right edge. On every other
                            // attack tick it collapses to zero size at posX, posY.
                            this.setAttackBox((this.dir == 1) ? (this.posX - 30) : (this.posX + this.width + 6), this.posY + 7, 24, this.height - 7);
                            break;
                        }
                        this.setAttackBox(this.posX, this.posY, 0, 0);
                        break;
                    }
                    case 8: {
                        this.frame = 0;
                        this.setRect(0, 0, 0, 0);
                        break;
                    }
                    default: {
                        if (this.minX > 0) {
                            if (this.dir == 0) {
                                if (this.posX < this.maxX) {
                                    this.velX = 1;
                                }
                                else {
                                    this.posX = this.maxX;
                                    this.setState((byte)0);
                                }
                            }
                            else if (this.dir == 1) {
                                if (this.posX > this.minX) {
                                    this.velX = -1;
                                }
                                else {
                                    this.posX = this.minX;
                                    this.setState((byte)0);
                                }
                            }
                        }
                        // Walking box and steering as in kind 0's walk, except that the box is
                        // inset 4 px on each side and the frame steps every 2 ticks.
                        this.setRect(this.posX + 4, this.posY, this.width - 8, this.height);
                        ++this.timer;
                        this.timer %= 100;
                        if (this.timer % 2 == 0) {
                            ++this.frame;
                            this.frame %= 4;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.state) {
                    case 5: {
                        // Wind-up, then leap. Timer 0 to 8 hold still on frame 0. At timer 9, velY
                        // -10 and velX ±10 by facing are set before setState(2) clears timer. This
                        // state sets no box, so the previous box stays.
                        if (this.timer <= 8) {
                            this.velX = 0;
                            this.frame = 0;
                        }
                        else if (this.timer == 9) {
                            this.velY = -10;
                            this.velX = ((this.dir == 1) ? -10 : 10);
                            this.setState((byte)2);
                        }
                        ++this.timer;
                        break;
                    }
                    case 8: {
                        this.frame = 0;
                        this.setRect(this.posX, this.posY, 0, 0);
                        break;
                    }
                    default: {
                        // Bounce between minX and maxX at speed 4, with the same two checks as
                        // kind 4. The frame cycles 0 to 2 every 2 ticks, which draw maps to
                        // faceRegions rows 1 to 3.
                        if (this.minX > 0) {
                            if (this.dir == 0 && this.posX < this.maxX) {
                                this.velX = 4;
                            }
                            else {
                                this.dir = 1;
                            }
                            if (this.dir == 1 && this.posX > this.minX) {
                                this.velX = -4;
                            }
                            else {
                                this.dir = 0;
                            }
                        }
                        this.setRect(this.posX + 4, this.posY, this.width - 8, this.height);
                        ++this.timer;
                        this.timer %= 100;
                        if (this.timer % 2 == 0) {
                            ++this.frame;
                            this.frame %= 3;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.state) {
                    // State 6 changes nothing here: box, velocities and frame stay as they were,
                    // and draw shows the single large part 9.
                    case 6: {
                        break;
                    }
                    case 8: {
                        this.frame = 0;
                        this.setRect(this.posX, this.posY, 0, 0);
                        break;
                    }
                    default: {
                        if (this.minX > 0) {
                            if (this.dir == 0 && this.posX < this.maxX) {
                                this.velX = 3;
                            }
                            else {
                                this.dir = 1;
                            }
                            if (this.dir == 1 && this.posX > this.minX) {
                                this.velX = -3;
                            }
                            else {
                                this.dir = 0;
                            }
                        }
                        // Vertical bounce at speed 3. It runs after the horizontal block and
                        // writes the same dir field; with only a vertical range, dir stays at 2 or
                        // 3.
                        if (this.maxY > 0) {
                            if (this.dir == 2 && this.posY > this.minY) {
                                this.velY = -3;
                            }
                            else {
                                this.dir = 3;
                            }
                            if (this.dir == 3 && this.posY < this.maxY) {
                                this.velY = 3;
                            }
                            else {
                                this.dir = 2;
                            }
                        }
                        this.setRect(this.posX + 4, this.posY, this.width - 8, this.height);
                        ++this.timer;
                        this.timer %= 100;
                        // Frames 0 to 3 step every 3 ticks. 100 is not a multiple of 3, so at the
                        // wrap the steps at timer 99 and timer 0 come only one tick apart.
                        if (this.timer % 3 == 0) {
                            ++this.frame;
                            this.frame %= 4;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 7: {
                // The box is the full 28 by 33 frame in every state, and it is set before the
                // state switch.
                this.setRect(this.posX, this.posY, this.width, this.height);
                switch (this.state) {
                    // Waits 25 ticks with isMoving false and velY 0, then sets velY -30 and enters
                    // state 2. setState clears timer again and also zeroes frame.
                    case 0: {
                        this.isMoving = false;
                        this.velY = 0;
                        ++this.timer;
                        if (this.timer >= 25) {
                            this.timer = 0;
                            this.velY = -30;
                            this.setState((byte)2);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // dir records whether velY is rising (2) or falling (3), and draw picks
                        // its transform from it. Once posY goes below homeY, the actor snaps back
                        // onto homeY, stops and returns to waiting.
                        this.isMoving = true;
                        if (this.velY > 0) {
                            this.dir = 3;
                        }
                        else {
                            this.dir = 2;
                        }
                        if (this.posY > this.homeY) {
                            this.posY = this.homeY;
                            this.velY = 0;
                            this.setState((byte)0);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        this.dir = 3;
                        this.setRect(this.posX, this.posY, 0, 0);
                        break;
                    }
                }
                break;
            }
        }
        // Invincibility lasts 3 updates: blinkTimer reaches 3 on the third tick and clears both
        // fields. This runs for every kind, after its state logic.
        if (this.invincible) {
            ++this.blinkTimer;
            if (this.blinkTimer >= 3) {
                this.invincible = false;
                this.blinkTimer = 0;
            }
        }
    }
    
    /**
     * Renders the actor at posX + offsetX, posY + offsetY from the state and frame left by update:
     * first a shadow for kinds 0, 1 and 6, then the body. Kinds 0, 1, 3, 4, 5 and 7 use whole
     * cells of enemySheet. Kinds 2, 6, 8 and 9 are built from parts through drawPart, and each
     * pose sets drawOffset and pivotX first. Parts are drawn in order, so later parts cover
     * earlier ones.
     */
    public final void draw(final Graphics viewport, final int offsetX, final int offsetY) {
        int partX = 0;
        int partY = 0;
        // draw writes frame here, so in state 8 the next update also sees frame 0.
        if (this.state == 8) {
            this.frame = 0;
        }
        // ground shadow below the walking kinds
        switch (this.type) {
            case 1: {
                if (this.state == 0 || this.state == 1 || this.state == 5) {
                    // The anchor 20 is Graphics.TOP | Graphics.LEFT, so each point is the image's
                    // top-left corner. This shadow moves 4 or 6 px with facing and sits 20 px
                    // below posY; kind 0's sits at 31 px and kind 6's at 48 px.
                    viewport.drawImage(Resources.effectSheet.getImage(18), this.posX + offsetX + ((this.dir == 0) ? 4 : 6), this.posY + offsetY + 20, 20);
                }
                break;
            }
            case 0: {
                if (this.state == 0 || this.state == 1) {
                    viewport.drawImage(Resources.effectSheet.getImage(19), this.posX + offsetX + ((this.dir == 0) ? 5 : 3), this.posY + offsetY + 31, 20);
                }
                break;
            }
            case 6: {
                if (this.state == 0 || this.state == 1 || this.state == 5) {
                    viewport.drawImage(Resources.effectSheet.getImage(18), this.posX + offsetX + ((this.dir == 0) ? 5 : 5), this.posY + offsetY + 48, 20);
                    break;
                }
                break;
            }
        }
        switch (this.type) {
            case 0: {
                // Odd frames come from 57-wide cells, 14 px wider than the 43-wide frame. Facing
                // left, the cell starts at posX, minus 4 on odd frames. Facing right, it is
                // mirrored and pulled left by the extra width: frame 1 draws at posX - (57 - 43 -
                // 4) = posX - 10, and frame 0 at posX.
                ImageUtil.drawTransformed(Resources.enemySheet.getImage(0), this.posX + offsetX - ((this.dir == 1) ? ((this.frame % 2 == 1) ? 4 : 0) : (Actor.partRegions[this.frame][2] - getFrameSize(this.type)[0] - ((this.frame % 2 == 1) ? 4 : 0))), this.posY + offsetY, Actor.partRegions[this.frame][0], Actor.partRegions[this.frame][1], Actor.partRegions[this.frame][2], Actor.partRegions[this.frame][3], 20, (this.dir == 0) ? 2 : 0);
                break;
            }
            case 1: {
                switch (this.state) {
                    case 0: {
                        ImageUtil.drawTransformed(Resources.enemySheet.getImage(1), this.posX + offsetX, this.posY + offsetY, Actor.faceRegions[0][0], Actor.faceRegions[0][1], Actor.faceRegions[0][2], Actor.faceRegions[0][3], 20, (this.dir == 0) ? 2 : 0);
                        break;
                    }
                    case 1: {
                        // Walking uses faceRegions rows 1 to 3 for frames 0 to 2 and raises the
                        // sprite by 0, 1 or 3 px. Facing right, the mirrored cell shifts by its
                        // width minus 33: frame 0 (width 30) lands at posX + 3, and frame 2 (width
                        // 34) at posX after the extra 1 px.
                        ImageUtil.drawTransformed(Resources.enemySheet.getImage(1), this.posX + offsetX - ((this.dir == 1) ? ((this.frame == 2) ? 1 : 0) : (Actor.faceRegions[1 + this.frame][2] - getFrameSize(this.type)[0] - ((this.frame == 2) ? 1 : 0))), this.posY + offsetY - ((this.frame == 0) ? 0 : ((this.frame == 1) ? 1 : 3)), Actor.faceRegions[1 + this.frame][0], Actor.faceRegions[1 + this.frame][1], Actor.faceRegions[1 + this.frame][2], Actor.faceRegions[1 + this.frame][3], 20, (this.dir == 0) ? 2 : 0);
                        break;
                    }
                    case 5: {
                        // This draws row 4 + frame, and update keeps frame at 0 in this state. So
                        // row 4 (33 wide) is drawn 2 px lower and moved 4 px: to posX + 4 when
                        // facing left, and to posX - 4 when facing right.
                        ImageUtil.drawTransformed(Resources.enemySheet.getImage(1), this.posX + offsetX - ((this.dir == 1) ? ((this.frame == 0) ? -4 : 0) : (Actor.faceRegions[4 + this.frame][2] - getFrameSize(this.type)[0] - ((this.frame == 0) ? -4 : 0))), this.posY + offsetY + ((this.frame == 0) ? 2 : 0), Actor.faceRegions[4 + this.frame][0], Actor.faceRegions[4 + this.frame][1], Actor.faceRegions[4 + this.frame][2], Actor.faceRegions[4 + this.frame][3], 20, (this.dir == 0) ? 2 : 0);
                        break;
                    }
                    case 2: {
                        ImageUtil.drawTransformed(Resources.enemySheet.getImage(1), this.posX + offsetX - ((this.dir == 1) ? 0 : 1), this.posY + offsetY, Actor.faceRegions[5][0], Actor.faceRegions[5][1], Actor.faceRegions[5][2], Actor.faceRegions[5][3], 20, (this.dir == 0) ? 2 : 0);
                        break;
                    }
                    case 8: {
                        // Reuses the idle cell, but with transform values 3 and 1 instead of 2 and
                        // 0.
                        ImageUtil.drawTransformed(Resources.enemySheet.getImage(1), this.posX + offsetX, this.posY + offsetY, Actor.faceRegions[0][0], Actor.faceRegions[0][1], Actor.faceRegions[0][2], Actor.faceRegions[0][3], 20, (this.dir == 0) ? 3 : 1);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.state) {
                    case 6:
                    case 8: {
                        // Draws only part 9, the 56 by 46 cell. pivotX is 48 + 8 = 56, exactly
                        // that width, so the mirrored inset is 56 - 56 - 0 = 0. drawOffsetX -8
                        // then moves the larger cell left by its 8 extra px when facing right.
                        this.drawOffsetX = ((this.dir == 1) ? 0 : -8);
                        this.drawOffsetY = -6;
                        this.pivotX = this.width + 8;
                        this.pivotY = this.height + 12;
                        this.drawPart(viewport, 9, this.posX + offsetX + this.drawOffsetX, this.posY + offsetY + this.drawOffsetY, this.dir, 0);
                        break;
                    }
                    default: {
                        switch (this.frame) {
                            case 0:
                            case 2: {
                                // Frames 0 and 2 share one pose, and frames 1 and 3 another.
                                // Frames 2 and 3 take 1 off every inset and off pivotX, and facing
                                // left they also shift 1 px right. For part 6 (24 wide) at frame 0
                                // facing right, the mirrored inset is 48 - 24 - 24 = 0.
                                this.drawOffsetX = ((this.dir == 1 && this.frame != 0) ? 1 : 0);
                                this.drawOffsetY = 0;
                                this.pivotX = this.width - ((this.frame == 0) ? 0 : 1);
                                this.pivotY = this.height;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                // Painted back to front, with part 0 last on top. The two frames
                                // of each pose differ in one middle part, 1 versus 5.
                                this.drawPart(viewport, 6, partX, partY + 22, this.dir, 24 - ((this.frame == 0) ? 0 : 1));
                                this.drawPart(viewport, 2, partX, partY + 13, this.dir, 10 - ((this.frame == 0) ? 0 : 1));
                                this.drawPart(viewport, 7, partX, partY, this.dir, 18 - ((this.frame == 0) ? 0 : 1));
                                this.drawPart(viewport, 4, partX, partY + 9, this.dir, 5 - ((this.frame == 0) ? 0 : 1));
                                if (this.frame == 0) {
                                    this.drawPart(viewport, 1, partX, partY + 14, this.dir, 0);
                                }
                                else {
                                    this.drawPart(viewport, 5, partX, partY + 15, this.dir, 0);
                                }
                                this.drawPart(viewport, 0, partX, partY + 3, this.dir, 2 - ((this.frame == 0) ? 0 : 1));
                                break;
                            }
                            case 1:
                            case 3: {
                                this.drawOffsetX = ((this.dir == 1 && this.frame != 1) ? 1 : 0);
                                this.drawOffsetY = 1;
                                this.pivotX = this.width - ((this.frame == 1) ? 0 : 1);
                                this.pivotY = this.height - 3;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                this.drawPart(viewport, 8, partX, partY + 19, this.dir, 24 - ((this.frame == 1) ? 0 : 1));
                                this.drawPart(viewport, 2, partX, partY + 10, this.dir, 10 - ((this.frame == 1) ? 0 : 1));
                                this.drawPart(viewport, 3, partX, partY + 13, this.dir, 19 - ((this.frame == 1) ? 0 : 1));
                                this.drawPart(viewport, 4, partX, partY + 6, this.dir, 5 - ((this.frame == 1) ? 0 : 1));
                                if (this.frame == 1) {
                                    this.drawPart(viewport, 1, partX, partY + 11, this.dir, 0);
                                }
                                else {
                                    this.drawPart(viewport, 5, partX, partY + 12, this.dir, 0);
                                }
                                this.drawPart(viewport, 0, partX, partY, this.dir, 2 - ((this.frame == 1) ? 0 : 1));
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                // line from the top of the vertical range down to the actor
                if (this.state != 8) {
                    // 16777215 is 0xFFFFFF, white. The 2 px line starts 20 px above minY at x =
                    // posX + 10 and is posY - minY + 20 tall, so it ends at the actor's top; with
                    // posY 80 and minY 50 it is 50 px tall.
                    viewport.setColor(16777215);
                    viewport.fillRect(this.posX + offsetX + 10, this.minY + offsetY - 20, 2, this.posY - this.minY + 20);
                }
                viewport.drawImage(Resources.enemySheet.getImage(8), this.posX + offsetX, this.posY + offsetY, 20);
                break;
            }
            case 4: {
                switch (this.state) {
                    case 8: {
                        // Cells sit side by side: frame n starts at x = width * n, so frame 1 of
                        // the 33-wide kind 4 begins at 33. State 8 uses transforms 3 and 1 instead
                        // of 2 and 0.
                        ImageUtil.drawTransformed(Resources.enemySheet.getImage(6), this.posX + offsetX, this.posY + offsetY, this.width * this.frame, 0, this.width, this.height, 20, (this.dir == 0) ? 3 : 1);
                        break;
                    }
                    default: {
                        ImageUtil.drawTransformed(Resources.enemySheet.getImage(6), this.posX + offsetX, this.posY + offsetY, this.width * this.frame, 0, this.width, this.height, 20, (this.dir == 0) ? 2 : 0);
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (this.state) {
                    case 8: {
                        ImageUtil.drawTransformed(Resources.enemySheet.getImage(3), this.posX + offsetX, this.posY + offsetY, this.width * this.frame, 0, this.width, this.height, 20, (this.dir == 0) ? 3 : 1);
                        break;
                    }
                    default: {
                        ImageUtil.drawTransformed(Resources.enemySheet.getImage(3), this.posX + offsetX, this.posY + offsetY, this.width * this.frame, 0, this.width, this.height, 20, (this.dir == 0) ? 2 : 0);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (this.state) {
                    case 0: {
                        // Idle pose: no offset, and pivotX equals the 33 px width, so mirroring
                        // reflects each part within the frame. Part 27 (30 wide) has inset -12, so
                        // it sits 12 px left of posX when facing left and mirrors to 33 - 30 + 12
                        // = 15.
                        this.drawOffsetX = 0;
                        this.drawOffsetY = 0;
                        this.pivotX = this.width;
                        this.pivotY = this.height;
                        partX = this.posX + offsetX + this.drawOffsetX;
                        partY = this.posY + offsetY + this.drawOffsetY;
                        this.drawPart(viewport, 5, partX, partY + 34, this.dir, 4);
                        this.drawPart(viewport, 6, partX, partY + 34, this.dir, 16);
                        this.drawPart(viewport, 14, partX, partY + 25, this.dir, 0);
                        this.drawPart(viewport, 1, partX, partY + 20, this.dir, 6);
                        this.drawPart(viewport, 27, partX, partY + 11, this.dir, -12);
                        this.drawPart(viewport, 12, partX, partY + 31, this.dir, 15);
                        this.drawPart(viewport, 0, partX, partY, this.dir, 6);
                        this.drawPart(viewport, 16, partX, partY + 20, this.dir, 20);
                        break;
                    }
                    case 1: {
                        switch (this.frame) {
                            case 0:
                            case 2: {
                                this.drawOffsetX = ((this.dir == 1) ? -5 : -3);
                                this.drawOffsetY = 2;
                                this.pivotX = this.width + 8;
                                this.pivotY = this.height - 2;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                this.drawPart(viewport, 5, partX, partY + 32, this.dir, 8);
                                this.drawPart(viewport, 6, partX, partY + 32, this.dir, 21);
                                this.drawPart(viewport, 14, partX, partY + 23, this.dir, 4);
                                this.drawPart(viewport, 1, partX, partY + 19, this.dir, 11);
                                this.drawPart(viewport, 0, partX, partY, this.dir, 10);
                                this.drawPart(viewport, 4, partX, partY + 22, this.dir, 26);
                                this.drawPart(viewport, 12, partX, partY + 31, this.dir, 34);
                                this.drawPart(viewport, 24, partX, partY + 31, this.dir, 0);
                                break;
                            }
                            case 1: {
                                this.drawOffsetX = ((this.dir == 1) ? -5 : -3);
                                this.drawOffsetY = 1;
                                this.pivotX = this.width + 8;
                                this.pivotY = this.height - 1;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                this.drawPart(viewport, 7, partX, partY + 31, this.dir, 7);
                                this.drawPart(viewport, 8, partX, partY + 32, this.dir, 21);
                                this.drawPart(viewport, 14, partX, partY + 22, this.dir, 5);
                                this.drawPart(viewport, 1, partX, partY + 19, this.dir, 11);
                                this.drawPart(viewport, 0, partX, partY, this.dir, 10);
                                this.drawPart(viewport, 4, partX, partY + 22, this.dir, 26);
                                this.drawPart(viewport, 12, partX, partY + 31, this.dir, 34);
                                this.drawPart(viewport, 24, partX, partY + 31, this.dir, 0);
                                break;
                            }
                            case 3: {
                                this.drawOffsetX = ((this.dir == 1) ? -5 : -3);
                                this.drawOffsetY = 1;
                                this.pivotX = this.width + 8;
                                this.pivotY = this.height - 1;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                this.drawPart(viewport, 5, partX, partY + 33, this.dir, 8);
                                this.drawPart(viewport, 9, partX, partY + 30, this.dir, 20);
                                this.drawPart(viewport, 14, partX, partY + 23, this.dir, 4);
                                this.drawPart(viewport, 1, partX, partY + 19, this.dir, 11);
                                this.drawPart(viewport, 0, partX, partY, this.dir, 9);
                                this.drawPart(viewport, 4, partX, partY + 21, this.dir, 26);
                                this.drawPart(viewport, 12, partX, partY + 30, this.dir, 34);
                                this.drawPart(viewport, 24, partX, partY + 30, this.dir, 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (this.frame) {
                            case 0: {
                                // The attack poses widen the pivot. Frame 0 uses pivotX 33 + 33 =
                                // 66 and moves the origin 37 px left when facing right. Frames 1
                                // to 3 use pivotX 58 and move it 29 px left when facing left.
                                this.drawOffsetX = ((this.dir == 1) ? 4 : -37);
                                this.drawOffsetY = 0;
                                this.pivotX = this.width + 33;
                                this.pivotY = this.height;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                this.drawPart(viewport, 5, partX, partY + 34, this.dir, 0);
                                this.drawPart(viewport, 6, partX, partY + 34, this.dir, 12);
                                this.drawPart(viewport, 14, partX, partY + 22, this.dir, 1);
                                this.drawPart(viewport, 2, partX, partY + 20, this.dir, 7);
                                this.drawPart(viewport, 0, partX, partY, this.dir, 10);
                                this.drawPart(viewport, 13, partX, partY + 9, this.dir, 12);
                                this.drawPart(viewport, 26, partX, partY + 8, this.dir, 33);
                                this.drawPart(viewport, 11, partX, partY + 9, this.dir, 22);
                                this.drawPart(viewport, 12, partX, partY + 7, this.dir, 32);
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                this.drawOffsetX = ((this.dir == 1) ? -29 : 4);
                                this.drawOffsetY = 7;
                                this.pivotX = this.width + 25;
                                this.pivotY = this.height - 5;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                this.drawPart(viewport, 7, partX, partY + 29, this.dir, 30);
                                this.drawPart(viewport, 10, partX, partY + 29, this.dir, 43);
                                this.drawPart(viewport, 14, partX, partY + 22, this.dir, 30);
                                this.drawPart(viewport, 3, partX, partY + 16, this.dir, 28);
                                this.drawPart(viewport, 0, partX, partY, this.dir, 24);
                                this.drawPart(viewport, 13, partX, partY + 8, this.dir, 26);
                                this.drawPart(viewport, 25, partX, partY + 32, this.dir, 0);
                                this.drawPart(viewport, 11, partX, partY + 18, this.dir, 35);
                                this.drawPart(viewport, 12, partX, partY + 28, this.dir, 31);
                                if (this.frame < 3) {
                                    // Frames 1 and 2 add an overlay from effectSheet image 14 with
                                    // different source rectangles. Frame 3 draws none.
                                    ImageUtil.drawTransformed(Resources.effectSheet.getImage(14), (this.dir == 1) ? (partX - 1 + ((this.frame == 2) ? 2 : 0)) : (partX + this.pivotX - ((this.frame == 1) ? 30 : 15)), partY + ((this.frame == 1) ? 2 : 14), (this.frame == 1) ? 0 : 31, (this.frame == 1) ? 0 : 12, (this.frame == 1) ? 31 : 14, (this.frame == 1) ? 47 : 35, 20, (this.dir == 1) ? 0 : 2);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        // pivotX is 33 + 44 = 77, with drawOffsetX -44 when facing right. Part 26
                        // (33 wide) at inset 44 mirrors to 77 - 33 - 44 = 0.
                        this.drawOffsetX = ((this.dir == 1) ? 0 : -44);
                        this.drawOffsetY = 0;
                        this.pivotX = this.width + 44;
                        this.pivotY = this.height - 8;
                        partX = this.posX + offsetX + this.drawOffsetX;
                        partY = this.posY + offsetY + this.drawOffsetY;
                        this.drawPart(viewport, 19, partX, partY + 29, this.dir, 0);
                        this.drawPart(viewport, 20, partX, partY + 30, this.dir, 17);
                        this.drawPart(viewport, 21, partX, partY + 14, this.dir, 2);
                        this.drawPart(viewport, 2, partX, partY + 17, this.dir, 10);
                        this.drawPart(viewport, 26, partX, partY + 6, this.dir, 44);
                        this.drawPart(viewport, 22, partX, partY + 7, this.dir, 5);
                        this.drawPart(viewport, 23, partX, partY + 13, this.dir, 17);
                        this.drawPart(viewport, 13, partX, partY + 6, this.dir, 16);
                        this.drawPart(viewport, 18, partX, partY, this.dir, 13);
                        this.drawPart(viewport, 17, partX, partY + 6, this.dir, 25);
                        this.drawPart(viewport, 12, partX, partY + 4, this.dir, 35);
                        break;
                    }
                }
                break;
            }
            case 7: {
                if (this.state != 0) {
                    // Hidden while waiting in state 0. Cells are stacked 33 px apart vertically,
                    // the kind 7 frame height. update changes frame only through setState, which
                    // sets 0, so the top cell is used. Transform is 5 while rising (dir 2) and 6
                    // otherwise.
                    ImageUtil.drawTransformed(Resources.enemySheet.getImage(6), this.posX + offsetX, this.posY + offsetY, 0, this.frame * 33, this.width, this.height, 20, (this.dir == 2) ? 5 : 6);
                }
                break;
            }
            case 8: {
                switch (this.state) {
                    case 5: {
                        switch (this.frame) {
                            case 0: {
                                // Frame 0 of the attack: drawOffsetX is -7 facing left and -18
                                // facing right, and pivotX is 37 + 25 = 62. A mirrored part of
                                // width w at inset i lands at 62 - w - i, so part 10 (17 wide) at
                                // inset 25 lands at 20.
                                this.drawOffsetX = ((this.dir == 1) ? -7 : -18);
                                this.drawOffsetY = -2;
                                this.pivotX = this.width + 25;
                                this.pivotY = this.height + 2;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                this.drawPart(viewport, 13, partX, partY + 34, this.dir, 0);
                                this.drawPart(viewport, 10, partX, partY + 40, this.dir, 25);
                                this.drawPart(viewport, 4, partX, partY + 8, this.dir, 10);
                                this.drawPart(viewport, 2, partX, partY + 20, this.dir, 16);
                                this.drawPart(viewport, 6, partX, partY + 23, this.dir, 39);
                                this.drawPart(viewport, 0, partX, partY + 5, this.dir, 27);
                                this.drawPart(viewport, 8, partX, partY, this.dir, 27);
                                // The bulletSheet cell is drawn plainly relative to partX when
                                // facing left. Facing right, it goes through
                                // GameCanvas.drawMirrored at an x taken from posX instead.
                                if (this.dir == 1) {
                                    viewport.drawImage(Resources.bulletSheet.getImage(1), partX + 48, partY + 1, 20);
                                    break;
                                }
                                app.game.GameCanvas.drawMirrored(Resources.bulletSheet.getImage(1), this.posX + offsetX - 24 - 3, partY + 1, 20);
                                break;
                            }
                            case 1: {
                                this.drawOffsetX = ((this.dir == 1) ? -17 : 2);
                                this.drawOffsetY = 6;
                                this.pivotX = this.width + 15;
                                this.pivotY = this.height + 6;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                this.drawPart(viewport, 14, partX, partY + 35, this.dir, 6);
                                this.drawPart(viewport, 12, partX, partY + 32, this.dir, 28);
                                this.drawPart(viewport, 15, partX, partY + 20, this.dir, 5);
                                this.drawPart(viewport, 3, partX, partY + 14, this.dir, 16);
                                this.drawPart(viewport, 0, partX, partY + 5, this.dir, 7);
                                this.drawPart(viewport, 8, partX, partY, this.dir, 7);
                                this.drawPart(viewport, 5, partX, partY + 18, this.dir, 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        this.drawOffsetX = ((this.dir == 1) ? 0 : -25);
                        this.drawOffsetY = -8;
                        this.pivotX = this.width + 25;
                        this.pivotY = this.height + 8;
                        partX = this.posX + offsetX + this.drawOffsetX;
                        partY = this.posY + offsetY + this.drawOffsetY;
                        this.drawPart(viewport, 13, partX, partY + 44, this.dir, 0);
                        this.drawPart(viewport, 12, partX, partY + 46, this.dir, 22);
                        this.drawPart(viewport, 4, partX, partY + 18, this.dir, 10);
                        this.drawPart(viewport, 2, partX, partY + 30, this.dir, 16);
                        this.drawPart(viewport, 6, partX, partY + 33, this.dir, 39);
                        this.drawPart(viewport, 0, partX, partY + 15, this.dir, 26);
                        this.drawPart(viewport, 8, partX, partY, this.dir, 35);
                        this.drawPart(viewport, 11, partX, partY + 19, this.dir, 21);
                        if (this.dir == 1) {
                            viewport.drawImage(Resources.bulletSheet.getImage(1), partX + 62, partY + 5, 20);
                            break;
                        }
                        app.game.GameCanvas.drawMirrored(Resources.bulletSheet.getImage(1), this.posX + offsetX - 45, partY + 5, 20);
                        break;
                    }
                    default: {
                        this.drawOffsetX = ((this.dir == 1) ? 0 : -13);
                        this.drawOffsetY = 0;
                        this.pivotX = this.width + 13;
                        this.pivotY = this.height;
                        partX = this.posX + offsetX + this.drawOffsetX;
                        partY = this.posY + offsetY + this.drawOffsetY;
                        this.drawPart(viewport, 9, partX, partY + 39, this.dir, 0);
                        this.drawPart(viewport, 10, partX, partY + 38, this.dir, 18);
                        this.drawPart(viewport, 15, partX, partY + 20, this.dir, 0);
                        this.drawPart(viewport, 1, partX, partY + 19, this.dir, 7);
                        this.drawPart(viewport, 6, partX, partY + 19, this.dir, 27);
                        this.drawPart(viewport, 0, partX, partY + 5, this.dir, 12);
                        this.drawPart(viewport, 8, partX, partY, this.dir, 12);
                        if (this.dir == 1) {
                            viewport.drawImage(Resources.bulletSheet.getImage(1), partX + 37, partY - 3, 20);
                            break;
                        }
                        app.game.GameCanvas.drawMirrored(Resources.bulletSheet.getImage(1), this.posX + offsetX - 17, partY - 3, 20);
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (this.state) {
                    case 5: {
                        switch (this.frame) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 6: {
                                this.drawOffsetX = ((this.dir == 1) ? -35 : 1);
                                this.drawOffsetY = 10;
                                this.pivotX = this.width + 34;
                                this.pivotY = this.height - 10;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                this.drawPart(viewport, 5, partX, partY + 29, this.dir, 32);
                                this.drawPart(viewport, 17, partX, partY + 20, this.dir, 23);
                                this.drawPart(viewport, 12, partX, partY + 15, this.dir, 0);
                                this.drawPart(viewport, 10, partX, partY + 21, this.dir, 18);
                                this.drawPart(viewport, 7, partX, partY + 18, this.dir, 31);
                                // Frames 0 to 4 and 6 share one pose. On odd frames, parts 1, 8,
                                // 18 and 15 rise 1 px while the others stay put.
                                this.drawPart(viewport, 1, partX, partY + 6 - ((this.frame % 2 == 0) ? 0 : 1), this.dir, 28);
                                this.drawPart(viewport, 8, partX, partY - ((this.frame % 2 == 0) ? 0 : 1), this.dir, 26);
                                this.drawPart(viewport, 18, partX, partY + 20 - ((this.frame % 2 == 0) ? 0 : 1), this.dir, 36);
                                this.drawPart(viewport, 15, partX, partY + 11 - ((this.frame % 2 == 0) ? 0 : 1), this.dir, 29);
                                this.drawPart(viewport, 13, partX, partY + 22, this.dir, 36);
                                this.drawPart(viewport, 14, partX, partY + 26, this.dir, 31);
                                if (this.frame == 4) {
                                    // On frame 4, the frame whose update added the Ball, a 16 by
                                    // 15 cell from effectSheet image 13 is drawn. Facing left it
                                    // sits at the Ball's x (posX - 43); facing right it sits 27 px
                                    // past the right edge. It is 20 px below posY.
                                    ImageUtil.drawTransformed(Resources.effectSheet.getImage(13), this.posX + offsetX + ((this.dir == 1) ? -43 : (this.width + 27)), this.posY + offsetY + 20, 0, 0, 16, 15, 20, (this.dir == 0) ? 2 : 0);
                                }
                                break;
                            }
                            case 5: {
                                this.drawOffsetX = ((this.dir == 1) ? -30 : -1);
                                this.drawOffsetY = 7;
                                this.pivotX = this.width + 31;
                                this.pivotY = this.height - 7;
                                partX = this.posX + offsetX + this.drawOffsetX;
                                partY = this.posY + offsetY + this.drawOffsetY;
                                this.drawPart(viewport, 5, partX, partY + 32, this.dir, 29);
                                this.drawPart(viewport, 17, partX, partY + 21, this.dir, 23);
                                this.drawPart(viewport, 12, partX, partY + 16, this.dir, 0);
                                this.drawPart(viewport, 10, partX, partY + 22, this.dir, 18);
                                this.drawPart(viewport, 3, partX, partY + 20, this.dir, 24);
                                this.drawPart(viewport, 19, partX, partY + 20, this.dir, 38);
                                this.drawPart(viewport, 1, partX, partY + 6, this.dir, 30);
                                this.drawPart(viewport, 8, partX, partY, this.dir, 28);
                                this.drawPart(viewport, 18, partX, partY + 20, this.dir, 38);
                                this.drawPart(viewport, 15, partX, partY + 11, this.dir, 31);
                                // Frame 5 draws a larger 36 by 50 cell from x 16 of the same
                                // image. It sits 54 px left of posX or 18 px past the right edge,
                                // 4 px below posY.
                                ImageUtil.drawTransformed(Resources.effectSheet.getImage(13), this.posX + offsetX + ((this.dir == 1) ? -54 : (this.width + 18)), this.posY + offsetY + 4, 16, 0, 36, 50, 20, (this.dir == 0) ? 2 : 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        // Both facings use the same origin here, 15 px left and 4 px up, with
                        // pivotX 27 + 30 = 57.
                        this.drawOffsetX = -15;
                        this.drawOffsetY = -4;
                        this.pivotX = this.width + 30;
                        this.pivotY = this.height + 4;
                        partX = this.posX + offsetX + this.drawOffsetX;
                        partY = this.posY + offsetY + this.drawOffsetY;
                        this.drawPart(viewport, 2, partX, partY + 44, this.dir, 15);
                        this.drawPart(viewport, 11, partX, partY + 29, this.dir, 17);
                        this.drawPart(viewport, 6, partX, partY + 32, this.dir, 25);
                        this.drawPart(viewport, 12, partX, partY + 8, this.dir, 0);
                        this.drawPart(viewport, 0, partX, partY + 15, this.dir, 28);
                        this.drawPart(viewport, 8, partX, partY, this.dir, 32);
                        this.drawPart(viewport, 16, partX, partY + 22, this.dir, 20);
                        this.drawPart(viewport, 9, partX, partY + 19, this.dir, 40);
                        this.drawPart(viewport, 18, partX, partY + 32, this.dir, 48);
                        break;
                    }
                    default: {
                        // Standing pose: the origin moves 26 px left when facing left, and pivotX
                        // is 53. Part 12 (29 wide) at inset 0 mirrors to 53 - 29 - 0 = 24.
                        this.drawOffsetX = ((this.dir == 1) ? -26 : 0);
                        this.drawOffsetY = 0;
                        this.pivotX = this.width + 26;
                        this.pivotY = this.height;
                        partX = this.posX + offsetX + this.drawOffsetX;
                        partY = this.posY + offsetY + this.drawOffsetY;
                        this.drawPart(viewport, 3, partX, partY + 22, this.dir, 23);
                        this.drawPart(viewport, 20, partX, partY + 31, this.dir, 23);
                        this.drawPart(viewport, 4, partX, partY + 37, this.dir, 27);
                        this.drawPart(viewport, 12, partX, partY + 25, this.dir, 0);
                        this.drawPart(viewport, 10, partX, partY + 31, this.dir, 18);
                        this.drawPart(viewport, 19, partX, partY + 22, this.dir, 37);
                        this.drawPart(viewport, 1, partX, partY + 6, this.dir, 28);
                        this.drawPart(viewport, 8, partX, partY, this.dir, 26);
                        this.drawPart(viewport, 18, partX, partY + 20, this.dir, 36);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Puts the actor back at its start. For a nonzero moveDx, maxX or minX equals the original
     * startX, and homeX covers 0, so posX returns to startX; posY works the same way. coolingDown,
     * blinking and the box are not touched.
     */
    public final void reset() {
        System.out.println("reLive!!!!!!!!");
        // Clears the active and triggered flags and velocity, then writes state directly; frame
        // and timer are zeroed further down, so the end result matches setState(0).
        this.active = true;
        this.triggered = false;
        this.velX = 0;
        this.velY = 0;
        this.state = 0;
        if (this.moveDx < 0) {
            this.posX = this.maxX;
            this.dir = 1;
        }
        else if (this.moveDx > 0) {
            this.posX = this.minX;
            this.dir = 0;
        }
        else {
            this.posX = this.homeX;
            this.dir = 1;
        }
        // As in init, the vertical branch overrides the facing chosen for x. An actor with no
        // vertical range keeps the x facing, which is 1 when moveDx is also 0.
        if (this.moveDy > 0) {
            this.posY = this.minY;
            this.dir = 3;
        }
        else if (this.moveDy < 0) {
            this.posY = this.maxY;
            this.dir = 2;
        }
        else {
            this.posY = this.homeY;
        }
        this.frame = 0;
        this.timer = 0;
        this.hp = this.maxHp;
    }
    
    /**
     * Returns a new {width, height} array on each call. Kinds not listed, including any outside 0
     * to 9, give {0, 0}. Where a sheet table exists, the sizes match its first cell: kind 0 is 43
     * by 39 like partRegions[0], and kind 1 is 33 by 27 like faceRegions[0].
     */
    public static int[] getFrameSize(final byte kind) {
        final int[] size = new int[2];
        switch (kind) {
            case 0: {
                size[0] = 43;
                size[1] = 39;
                break;
            }
            case 1: {
                size[0] = 33;
                size[1] = 27;
                break;
            }
            case 2: {
                size[0] = 48;
                size[1] = 34;
                break;
            }
            case 4: {
                size[0] = 33;
                size[1] = 28;
                break;
            }
            case 5: {
                size[0] = 36;
                size[1] = 33;
                break;
            }
            case 3: {
                size[0] = 23;
                size[1] = 25;
                break;
            }
            case 6: {
                size[0] = 33;
                size[1] = 55;
                break;
            }
            case 8: {
                size[0] = 37;
                size[1] = 60;
                break;
            }
            case 9: {
                size[0] = 27;
                size[1] = 58;
                break;
            }
            case 7: {
                size[0] = 28;
                size[1] = 33;
                break;
            }
        }
        return size;
    }
    
    /**
     * A real switch restarts the animation by zeroing frame and timer. Asking for the current
     * state does nothing, so a repeated call in mid-animation does not restart it. Code that
     * writes state directly, as kind 6 does when its attack ends, skips this reset.
     */
    public final void setState(final byte newState) {
        if (this.state == newState) {
            return;
        }
        this.state = newState;
        this.frame = 0;
        this.timer = 0;
    }
    
    // Draws one body part from the kind's part sheet; facing 0 mirrors it inside the hit width.
    private void drawPart(final Graphics graphics, final int part, final int x, int y, final byte facing, int inset) {
        final Object type = null;
        if (GameCanvas.isCheck16Invalid()) {
            return;
        }
        Image image = null;
        int[][] regions = null;
        // Only kinds 2, 6, 8 and 9 choose a sheet and a region table. For any other kind, image
        // and regions stay null, and draw calls this only from those four kinds' branches.
        switch (this.type) {
            case 8: {
                image = Resources.enemySheet.getImage(2);
                regions = Actor.wingRegions;
                break;
            }
            case 2: {
                image = Resources.enemySheet.getImage(7);
                regions = Actor.tailRegions;
                break;
            }
            case 6: {
                image = Resources.enemySheet.getImage(5);
                regions = Actor.bodyRegions;
                break;
            }
            case 9: {
                image = Resources.enemySheet.getImage(4);
                regions = Actor.legRegions;
                break;
            }
        }
        int transform = 0;
        // part must be below the table's row count: 10 for tailRegions, 28 for bodyRegions, 16 for
        // wingRegions and 21 for legRegions. The highest parts draw uses are 9, 27, 15 and 20.
        int partWidth = regions[part][2];
        // Mirroring reflects the inset across pivotX, the pose width set by draw: newInset =
        // pivotX - partWidth - inset. With pivotX 48, a 24 px part at inset 24 moves to inset 0,
        // so a part at the right edge lands on the left edge. y is never changed.
        if (facing == 0) {
            inset = this.pivotX - partWidth - inset;
            transform = 2;
        }
        ImageUtil.drawTransformed(image, x + inset, y, regions[part][0], regions[part][1], partWidth, regions[part][3], 20, transform);
    }
    static {
        // Each row is one source cell. partRegions alternates 43- and 57-wide cells for kind 0's
        // four walk frames. faceRegions holds kind 1's idle cell in row 0, walk cells in rows 1 to
        // 3, the attack cell in row 4 and the state 2 cell in row 5.
        partRegions = new int[][]{{0, 0, 43, 39}, {43, 0, 57, 39}, {100, 0, 43, 39}, {143, 0, 57, 39}};
        faceRegions = new int[][]{{64, 0, 33, 27}, {34, 0, 30, 27}, {67, 27, 30, 26}, {0, 0, 34, 27}, {34, 27, 33, 25}, {0, 27, 34, 25}};
        tailRegions = new int[][]{{0, 0, 19, 10}, {19, 0, 11, 10}, {0, 10, 21, 18}, {21, 10, 17, 18}, {0, 28, 12, 15}, {12, 30, 10, 12}, {0, 43, 24, 12}, {24, 28, 14, 21}, {38, 46, 24, 9}, {38, 0, 56, 46}};
        bodyRegions = new int[][]{{0, 0, 27, 23}, {27, 0, 18, 14}, {45, 0, 18, 14}, {63, 0, 24, 15}, {87, 0, 15, 14}, {0, 23, 13, 20}, {13, 23, 14, 21}, {27, 14, 14, 19}, {41, 14, 13, 22}, {54, 14, 14, 21}, {68, 15, 15, 19}, {83, 15, 10, 14}, {93, 14, 7, 8}, {93, 22, 5, 7}, {27, 33, 13, 10}, {40, 36, 16, 9}, {56, 35, 10, 16}, {66, 35, 14, 18}, {0, 44, 19, 20}, {19, 44, 16, 17}, {35, 45, 14, 17}, {49, 51, 14, 8}, {63, 53, 7, 5}, {70, 53, 7, 5}, {102, 0, 36, 9}, {102, 9, 34, 18}, {104, 27, 33, 28}, {80, 38, 30, 26}};
        wingRegions = new int[][]{{0, 0, 21, 19}, {21, 0, 28, 23}, {49, 0, 30, 23}, {79, 0, 25, 25}, {0, 19, 17, 18}, {17, 23, 34, 14}, {51, 23, 23, 15}, {74, 25, 30, 10}, {0, 37, 29, 23}, {29, 37, 20, 20}, {49, 38, 17, 22}, {74, 36, 22, 13}, {0, 60, 24, 22}, {24, 60, 28, 21}, {52, 60, 22, 19}, {74, 49, 15, 17}};
        legRegions = new int[][]{{0, 0, 19, 20}, {19, 0, 19, 19}, {38, 0, 30, 18}, {68, 0, 25, 16}, {0, 20, 26, 21}, {26, 19, 29, 19}, {55, 18, 18, 14}, {73, 16, 24, 15}, {0, 41, 24, 15}, {26, 38, 17, 20}, {43, 38, 11, 7}, {55, 32, 14, 8}, {69, 32, 29, 15}, {43, 45, 13, 11}, {56, 40, 7, 7}, {56, 47, 5, 7}, {61, 47, 7, 5}, {69, 47, 15, 8}, {84, 47, 7, 6}, {97, 0, 16, 18}, {97, 18, 12, 7}};
    }
}
