/*
 * Draws and advances five kinds of scripted characters: type picks the artwork, and state, frame
 * and dir pick the pose. update advances frames and the timed state chain and sets the collision
 * rectangle. draw then reads those fields and places sheet images at position plus camera offset,
 * mirroring them for the other facing. Type 1 is assembled from two rectangles of one composite
 * sheet through drawPart, which relies on the pivotX that draw sets just before. setState resets
 * frame and timers, so each timed stage counts from zero.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;

public final class PlayerSprite extends Sprite3 {

	/**
	 * Shift of the assembled type-1 figure from posX and posY, rewritten for each pose in draw
	 * before its parts are placed.
	 */
	private int offsetX;
	private int offsetY;
	// Source rectangles {x, y, width, height} in the composite body sheet
	private static final int[][] frameRects = {{0, 0, 21, 20}, {21, 0, 21, 20},
			{42, 0, 22, 22}, {64, 0, 16, 23}, {80, 0, 17, 23}, {97, 0, 31, 26},
			{0, 20, 24, 24}, {25, 20, 16, 23}, {41, 22, 18, 23}, {59, 23, 19, 22},
			{78, 23, 17, 22}, {95, 26, 14, 8}, {95, 34, 7, 5}};

	/**
	 * The kind picks the size through sizeOf; an unknown kind gives a 0 by 0 sprite.
	 */
	public PlayerSprite(byte kind) {
		this.offsetX = 0;
		this.offsetY = 0;
		this.type = kind;
		this.width = sizeOf(kind)[0];
		this.height = sizeOf(kind)[1];
	}

	/**
	 * The first argument is unused: this always builds a type-4 sprite at the given position,
	 * waiting in state 22 for its trigger.
	 */
	public PlayerSprite(byte ignored, int x, int y) {
		this.offsetX = 0;
		this.offsetY = 0;
		this.type = 4;
		this.posX = x;
		this.posY = y;
		this.width = sizeOf((byte) 4)[0];
		this.height = sizeOf((byte) 4)[1];
		setState((byte) 22);
	}

	public final void draw(Graphics graphics, int cameraX, int cameraY) {
		// Inactive sprites draw nothing. Anchor 20 is Graphics.TOP | Graphics.LEFT, so every
		// position is a top-left corner.
		if (!this.active) {
			return;
		}
		int leftX = 0;
		int topY = 0;
		switch (this.type) {
			case 0 :
				switch (this.state) {
					case 0 :
						// dir 0 draws the image as stored; any other value draws it mirrored.
						if (this.dir == 0) {
							graphics.drawImage(Resources.npcSheet
									.getImage(12), this.posX + cameraX, this.posY + cameraY,
									20);
							return;
						}
						GameCanvas.drawMirrored(Resources.npcSheet
								.getImage(12), this.posX + cameraX, this.posY + cameraY,
								20);
						return;
					case 1 :
					case 2 :
						if (this.dir == 0) {
							Image image3 = Resources.npcSheet
									.getImage(6 + this.frame);
							// Frames 0 to 5 use sheet images 6 to 11, each nudged separately, and
							// any later frame takes the last option. For example, frame 3 draws at
							// posX + cameraX + 16, posY + cameraY + 4.
							int drawX = this.posX + cameraX + (this.frame == 0 ? 10
									: this.frame == 1 ? 15
									: this.frame == 2 ? 8
									: this.frame == 3 ? 16
									: this.frame == 4 ? 9
									: 4);
							int drawY3 = this.posY + cameraY + (this.frame == 0 ? 4
									: this.frame == 1 ? 3
									: this.frame == 2 ? 5
									: this.frame == 3 ? 4
									: this.frame == 4 ? 3
									: 4);
							graphics.drawImage(image3, drawX, drawY3, 20);
							return;
						}
						int drawY;
						switch (this.frame) {
							case 0 :
								drawY = 4;
								break;
							case 1 :
								drawY = 3;
								break;
							case 2 :
								drawY = 5;
								break;
							case 3 :
								drawY = 4;
								break;
							case 4 :
								drawY = 3;
								break;
							default :
								drawY = 4;
						}
						Image image = Resources.npcSheet
								.getImage(6 + this.frame);
						// Mirrored poses shift left by a separate amount per frame (22 pixels for
						// frame 2), while drawY repeats the vertical nudges of the unmirrored
						// branch.
						int drawX = this.posX + cameraX - (this.frame == 0 ? 11
								: this.frame == 1 ? 12
								: this.frame == 2 ? 22
								: this.frame == 3 ? 11
								: this.frame == 4 ? 12
								: 13);
						int drawY2 = this.posY + cameraY + drawY;
						GameCanvas.drawMirrored(image, drawX, drawY2,
								20);
						return;
					case 21 :
						graphics.drawImage(Resources.npcSheet
								.getImage(5), this.posX + cameraX - 3, this.posY + cameraY, 20);
						return;
					default :
						return;
				}
			case 1 :
				switch (this.state) {
					case 0 :
						this.offsetX = 0;
						this.offsetY = 0;
						// pivotX is the span drawPart mirrors within. Here it equals the width of
						// 21, so part 7 (16 wide, offset 1) lands at 21 - 16 - 1 = 4 when facing
						// 1.
						this.pivotX = this.width;
						this.pivotY = this.height;
						leftX = this.posX + cameraX + this.offsetX;
						topY = this.posY + cameraY + this.offsetY;
						this.drawPart(graphics, 0, leftX, topY, this.dir,
								0);
						this.drawPart(graphics, 7, leftX, topY + 20,
								this.dir, 1);
						return;
					case 1 :
					case 2 :
						switch (this.frame) {
							case 0 :
								// Each frame pairs a lower rectangle, drawn 17 to 19 pixels down,
								// with rectangle 0 on top and its own pivot; facing 1 shifts the
								// figure 7 pixels left instead of right.
								this.offsetX = this.dir == 1 ? -7 : 5;
								this.offsetY = 2;
								this.pivotX = this.width + 2;
								this.pivotY = this.height - 2;
								leftX = this.posX + cameraX + this.offsetX;
								topY = this.posY + cameraY + this.offsetY;
								// Example, facing 1 with pivotX 23: part 10 (17 wide, offset 0)
								// goes to 23 - 17 - 0 = 6, and part 0 (21 wide, offset 2) goes to
								// 0. Facing 0, they go to 0 and 2.
								this.drawPart(graphics, 10, leftX,
										topY + 19, this.dir, 0);
								this.drawPart(graphics, 0, leftX, topY,
										this.dir, 2);
								return;
							case 1 :
								this.offsetX = this.dir == 1 ? -7 : 7;
								this.offsetY = 1;
								this.pivotX = this.width;
								this.pivotY = this.height - 1;
								leftX = this.posX + cameraX + this.offsetX;
								topY = this.posY + cameraY + this.offsetY;
								this.drawPart(graphics, 3, leftX,
										topY + 19, this.dir, 0);
								this.drawPart(graphics, 0, leftX, topY,
										this.dir, 0);
								return;
							case 2 :
								this.offsetX = this.dir == 1 ? -7 : 2;
								this.offsetY = 2;
								this.pivotX = this.width + 5;
								this.pivotY = this.height - 2;
								leftX = this.posX + cameraX + this.offsetX;
								topY = this.posY + cameraY + this.offsetY;
								this.drawPart(graphics, 6, leftX,
										topY + 17, this.dir, 0);
								this.drawPart(graphics, 0, leftX, topY,
										this.dir, 5);
								return;
							case 3 :
								this.offsetX = this.dir == 1 ? -7 : 6;
								this.offsetY = 2;
								this.pivotX = this.width + 1;
								this.pivotY = this.height - 2;
								leftX = this.posX + cameraX + this.offsetX;
								topY = this.posY + cameraY + this.offsetY;
								this.drawPart(graphics, 8, leftX,
										topY + 18, this.dir, 0);
								this.drawPart(graphics, 0, leftX, topY,
										this.dir, 1);
								return;
							case 4 :
								this.offsetX = this.dir == 1 ? -7 : 4;
								this.offsetY = 1;
								this.pivotX = this.width + 3;
								this.pivotY = this.height - 1;
								leftX = this.posX + cameraX + this.offsetX;
								topY = this.posY + cameraY + this.offsetY;
								this.drawPart(graphics, 4, leftX,
										topY + 19, this.dir, 0);
								this.drawPart(graphics, 0, leftX, topY,
										this.dir, 3);
								return;
							case 5 :
								this.offsetX = this.dir == 1 ? -7 : 2;
								this.offsetY = 2;
								this.pivotX = this.width + 5;
								this.pivotY = this.height - 2;
								leftX = this.posX + cameraX + this.offsetX;
								topY = this.posY + cameraY + this.offsetY;
								this.drawPart(graphics, 2, leftX,
										topY + 19, this.dir, 0);
								this.drawPart(graphics, 0, leftX, topY,
										this.dir, 5);
								return;
							default :
								return;
						}
					default :
						return;
				}
			case 2 :
				if (this.dir == 0) {
					graphics.drawImage(Resources.npcSheet
							.getImage(4), this.posX + cameraX, this.posY + cameraY, 20);
					return;
				}
				GameCanvas.drawMirrored(Resources.npcSheet
						.getImage(4), this.posX + cameraX, this.posY + cameraY, 20);
				return;
			case 3 :
				switch (this.state) {
					case 0 :
						// Unlike the other kinds, type 3 draws unmirrored when dir is 1.
						if (this.dir == 1) {
							graphics.drawImage(Resources.npcSheet
									.getImage(3), this.posX + cameraX, this.posY + cameraY, 20);
						} else {
							GameCanvas.drawMirrored(Resources.npcSheet
									.getImage(3), this.posX + cameraX, this.posY + cameraY, 20);
						}
						return;
					case 1 :
						// Only dir 1 draws here. Frames 0 to 3 use images 0, 1, 2, 1, with frame 2
						// shifted 2 pixels left and frames 0 and 2 raised by 1.
						if (this.dir == 1) {
							graphics.drawImage(Resources.npcSheet
									.getImage(0 + (this.frame == 3 ? 1 : this.frame)),
									this.posX + cameraX - (this.frame == 2 ? 2 : 0),
									this.posY + cameraY
											- (this.frame != 0 && this.frame != 2 ? 0 : 1),
									20);
						}
						return;
					default :
						return;
				}
			case 4 :
				switch (this.state) {
					case 1 :
						// Frames 0 to 5 draw images 13 to 18 about 30 pixels down with per-frame
						// shifts, then image 19 on top, 7 pixels left of posX.
						switch (this.frame) {
							case 0 :
								graphics.drawImage(Resources.npcSheet
										.getImage(13), this.posX + cameraX, this.posY + cameraY + 30,
										20);
								graphics.drawImage(Resources.npcSheet
										.getImage(19), this.posX + cameraX - 7, this.posY
										+ cameraY, 20);
								return;
							case 1 :
								graphics.drawImage(Resources.npcSheet
										.getImage(14), this.posX + cameraX, this.posY + cameraY + 28,
										20);
								graphics.drawImage(Resources.npcSheet
										.getImage(19), this.posX + cameraX - 7, this.posY
										+ cameraY - 1, 20);
								return;
							case 2 :
								graphics.drawImage(Resources.npcSheet
										.getImage(15), this.posX + cameraX - 4, this.posY
										+ cameraY + 30, 20);
								graphics.drawImage(Resources.npcSheet
										.getImage(19), this.posX + cameraX - 7, this.posY
										+ cameraY, 20);
								return;
							case 3 :
								graphics.drawImage(Resources.npcSheet
										.getImage(16), this.posX + cameraX, this.posY + cameraY + 31,
										20);
								graphics.drawImage(Resources.npcSheet
										.getImage(19), this.posX + cameraX - 7, this.posY
										+ cameraY, 20);
								return;
							case 4 :
								graphics.drawImage(Resources.npcSheet
										.getImage(17), this.posX + cameraX - 3, this.posY
										+ cameraY + 28, 20);
								graphics.drawImage(Resources.npcSheet
										.getImage(19), this.posX + cameraX - 7, this.posY
										+ cameraY - 1, 20);
								return;
							case 5 :
								graphics.drawImage(Resources.npcSheet
										.getImage(18), this.posX + cameraX - 10, this.posY
										+ cameraY + 32, 20);
								graphics.drawImage(Resources.npcSheet
										.getImage(19), this.posX + cameraX - 7, this.posY
										+ cameraY, 20);
								return;
							default :
								return;
						}
					case 22 :
						// States 22, 23 and 24 each show one still image, 20 to 22, following the
						// timed chain in update.
						graphics.drawImage(Resources.npcSheet
								.getImage(20), this.posX + cameraX - 5, this.posY + cameraY + 8,
								20);
						return;
					case 23 :
						graphics.drawImage(Resources.npcSheet
								.getImage(21), this.posX + cameraX - 10, this.posY + cameraY - 3,
								20);
						return;
					case 24 :
						graphics.drawImage(Resources.npcSheet
								.getImage(22), this.posX + cameraX - 9, this.posY + cameraY - 1,
								20);
						return;
					default :
						return;
				}
			default :
		}
	}

	public final void update(int cameraX, int cameraY) {
		switch (this.type) {
			case 0 :
			case 1 :
				switch (this.state) {
					case 1 :
						// Only state 1 animates, cycling six frames; in state 2 the frame stays
						// where setState left it, at 0.
						this.frame = (this.frame + 1) % 6;
						break;
					default :
						break;
				}
				// Types 0 and 1 narrow the hit box by 4 pixels per side, so a 21-wide type 1 gets
				// a 13-wide box starting at posX + 4.
				this.setRect(this.posX + 4, this.posY, this.width - 8, this.height);
				return;
			case 2 :
				this.setRect(this.posX, this.posY, this.width, this.height);
				break;
			case 3 :
				switch (this.state) {
					case 1 :
						this.frame = (this.frame + 1) % 4;
						break;
					default :
						break;
				}
				this.setRect(this.posX + 4, this.posY, this.width - 8,
						this.height);
				return;
			case 4 :
				switch (this.state) {
					case 2 :
						this.updating = false;
						break;
					case 1 :
						// velX is held at -8, and the frame advances only on even timer values:
						// timer 1 keeps frame 0, and timer 2 moves to frame 1.
						this.velX = -8;
						++this.timer;
						if (this.timer % 2 == 0) {
							this.frame = (this.frame + 1) % 6;
						}
						break;
					case 22 :
						// The chain 22, 23, 24, 1 spends five updates per stage. State 22 counts
						// only while triggered is set, and setState zeroes the timer at each step.
						if (this.triggered) {
							++this.timer;
							if (this.timer >= 5) {
								this.setState((byte) 23);
							}
						}
						break;
					case 23 :
						++this.timer;
						if (this.timer >= 5) {
							this.posY += 8;
							this.setState((byte) 24);
						}
						break;
					case 24 :
						++this.timer;
						if (this.timer >= 5) {
							this.velX = -8;
							this.setState((byte) 1);
						}
						break;
					default :
						break;
				}
				this.setRect(this.posX, this.posY, this.width, this.height);
				return;
			default :
		}
	}

	// Draws one sheet rectangle; when facing left the part is mirrored inside drawWidth
	private void drawPart(Graphics graphics, int part, int x, int y, byte facing,
			int offset) {
		Image image = null;
		int[][] rects2 = null;
		switch (this.type) {
			case 1 :
				image = Resources.npcSheet
						.getImage(23);
				rects2 = frameRects;
				break;
			default :
				break;
		}

		int transform = 0;
		int width = rects2[part][2];
		// Facing 1 mirrors the part within 0 to pivotX. A part of width w at offset o moves to
		// pivotX - w - o and gets transform 2, the value of MIDP's Sprite.TRANS_MIRROR.
		if (facing == 1) {
			offset = this.pivotX - width - offset;
			transform = 2;
		}

		ImageUtil.drawTransformed(image, x + offset, y, rects2[part][0],
				rects2[part][1], width, rects2[part][3], 20, transform);
	}

	/**
	 * Returns a new {width, height} pair; kinds outside 0 to 4 give {0, 0}.
	 */
	public static int[] sizeOf(byte kind) {
		int[] sizes = new int[2];
		switch (kind) {
			case 0 :
				sizes[0] = 38;
				sizes[1] = 60;
				break;
			case 1 :
				sizes[0] = 21;
				sizes[1] = 43;
				break;
			case 2 :
				sizes[0] = 20;
				sizes[1] = 50;
				break;
			case 3 :
				sizes[0] = 34;
				sizes[1] = 69;
				break;
			case 4 :
				sizes[0] = 22;
				sizes[1] = 51;
				break;
			default :
				break;
		}

		return sizes;
	}

	public final void setState(byte nextState) {
		// Re-entering the current state keeps frame and timers, so repeated calls do not restart
		// an animation.
		if (this.state == nextState) {
			return;
		}

		this.stateTimer = 0;
		this.hurtTicks = 0;
		this.state = nextState;
		this.frame = 0;
		this.timer = 0;
	}
}
