package game;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the game's sprites: position, size, type, state, animation counters, flags, and the
 * collision and attack boxes that every sprite class sets and the game tests.
 */
public abstract class Sprite3 {
    public int posX;
    public int posY;
    public int width;
    public int height;
    public byte type;
    public byte state;
    public int frame;
    public int timer;
    public int stateTimer;
    public int hurtTicks;
    // Facing: 0 right, 1 left, 2 up, 3 down.
    public byte dir;
    public byte triggerGroup;
    public int velX;
    public int velY;
    // Take-off speeds copied into velX/velY in the jump state.
    public int jumpSpeedX;
    public int jumpSpeedY;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int spawnX;
    public boolean isMoving;
    // No gravity while set.
    public boolean floating;
    // False once the sprite is gone and may be removed.
    public boolean active = true;
    public boolean triggered;
    public boolean shown;
    public boolean updating = true;
    public int hp;
    public int maxHp;
    public boolean invincible;
    public int blinkTimer;
    public boolean coolingDown;
    public int cooldownTimer;
    // Width and height of the box that mirrored parts are placed in.
    public int pivotX;
    public int pivotY;
    public int baseWidth;
    public int baseHeight;
    public byte drop;
    public byte bounceStep;
    public boolean onGround;
    public boolean ready;
    // Thrown into the air by the cannon; cleared on landing.
    public boolean launched;
    // collideSprite skips the sprite while this is false.
    public boolean collidable = true;
    public boolean frozen;
    public boolean stuck;
    public int lockCount;
    public int rightTurns;
    public int leftTurns;
    public int downTurns;
    public boolean walking;
    public int prevX;
    public int prevY;
    // Collision box, set by setRect.
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    // Attack box, set by setAttackBox.
    public int attackX;
    public int attackY;
    public int attackW;
    public int attackH;

    public abstract void update(int x, int y);

    public abstract void draw(Graphics g, int x, int y);

    /**
     * Setting the current state again does nothing; a real change restarts frame and timer.
     */
    public void setState(byte s) {
        if (state == s) return;
        state = s;
        frame = 0;
        timer = 0;
    }

    public void reset() {
    }

    /**
     * Tests the collision boxes like rectsOverlap: edges touching count, an empty box never hits.
     */
    public boolean intersects(Sprite3 other) {
        if (hitWidth == 0 || hitHeight == 0 || other.hitWidth == 0 || other.hitHeight == 0) return false;
        return hitX <= other.hitX + other.hitWidth && hitX + hitWidth >= other.hitX
            && hitY <= other.hitY + other.hitHeight && hitY + hitHeight >= other.hitY;
    }

    public void setRect(int x, int y, int w, int h) {
        hitX = x;
        hitY = y;
        hitWidth = w;
        hitHeight = h;
    }

    public void setAttackBox(int x, int y, int w, int h) {
        attackX = x;
        attackY = y;
        attackW = w;
        attackH = h;
    }
}
