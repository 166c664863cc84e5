/*
 * Draws and steps a composite character sprite whose look depends on the inherited state and
 * frame. update advances the frame and timer, sets the collision rectangle and, in state 3, the
 * vertical speed; draw then renders the matching pose. Each pose sets pixel offsets and a pivot
 * width, then stacks whole images from Resources.orangSheet with parts cut from image 10 of that
 * sheet through drawFrame. The charging flag swaps some of those parts. drawFrame reads the pivot
 * field, so each draw case sets it before drawing any part.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CharacterSprite2 extends Sprite3 {
	
	private int offsetX;
	
	private int offsetY;
	
	public boolean charging;
	/**
	 * Source rectangles in image 10 of orangSheet as {x, y, width, height}; the index is the frame
	 * argument of drawFrame.
	 */
	private static final int[][] frames = { 
		{ 0, 0, 24, 22 }, 
		{ 24, 0, 15, 21 }, 
		{ 39, 0, 26, 27 }, 
		{ 65, 0, 14, 30 }, // 3
		{ 0, 22, 32, 33 }, // 4
		{ 32, 22, 2, 3 }, // 5
		{ 32, 27, 13, 26 }, // 6
		{ 45, 27, 14, 14 }, // 7
		{ 45, 41, 8, 9 }, // 8
		{ 59, 30, 31, 26 }// 9
	};
	
	public CharacterSprite2(final int x, final int y) {
		offsetX = 0;
		offsetY = 0;
		width = 63 ;
		height = 54 ;
		super.posX = x;
		// Subtracting height makes y the bottom edge: with y = 100 the sprite's top sits at 46.
		super.posY = y - height;
	}
	
	public final void draw(final Graphics graphics, final int dx, final int dy) {
		switch (super.state) {
			case 0: { 
				offsetX = 0;
				offsetY = 0;
				// With pivotX 63 and part 0 (24 wide) at offset 39, a part with dir 0 is drawn at
				// x + 39, and one with dir 1 at x + 63 - 24 - 39 = x + 0.
				pivotX = width;
				pivotY = height;
				final int x = super.posX + offsetX + dx;
				final int y = super.posY + offsetY + dy;
				// Anchor 0x14 is TOP | LEFT; this image is drawn before the part, so the part
				// lands on top of it.
				graphics.drawImage(Resources.orangSheet.getImage(12), x, y + 4, 0x14);
				this.drawFrame(graphics, 0, x, y, super.dir, 39);
				break;
			}
			case 1: {
				// Cases 0 to 5 match the six frames that update cycles through in state 1.
				switch (super.frame) {
					case 0: {
						offsetX = -8;
						offsetY = -3;
						pivotX = width + 8;
						pivotY = height + 3;
						final int x = super.posX + offsetX + dx;
						final int y = super.posY + offsetY + dy;
						this.drawFrame(graphics, 0, x, y, super.dir, 47);
						this.drawFrame(graphics, 3, x, y + 27, super.dir, 37);
						final Image image = Resources.orangSheet.getImage(4);
						graphics.drawImage(image, x, y + 5, 20);
						break;
					}
					case 1: {
						offsetX = -4;
						offsetY = -1;
						pivotX = width + 13;
						pivotY = height + 1;
						final int x = super.posX + offsetX + dx;
						final int y = super.posY + offsetY + dy;
						this.drawFrame(graphics, 0, x, y, super.dir, 44);
						// While charging, the lower part switches from part 2 to the wider part 9
						// at a different offset.
						if (charging)
							this.drawFrame(graphics, 9, x, y + 28, super.dir, 41);
						else
							this.drawFrame(graphics, 2, x, y + 28, super.dir, 21);
						graphics.drawImage(Resources.orangSheet.getImage(5), x, y + 5, 0x14);
						break;
					}
					case 2: {
						offsetX = -10;
						offsetY = 0;
						pivotX = width+12;
						pivotY = height;
						final int x = super.posX + offsetX + dx;
						final int y = super.posY + offsetY + dy;
						this.drawFrame(graphics, 0, x, y, super.dir, 48);
						graphics.drawImage(Resources.orangSheet.getImage(6), x, y + 5, 0x14);
						break;
					}
					case 3: {
						offsetX = -14;
						offsetY = -1;
						pivotX = width +13;
						pivotY = height + 1;
						final int x = super.posX + offsetX + dx;
						final int y = super.posY + offsetY + dy;
						this.drawFrame(graphics, 0, x, y, super.dir, 52);
						this.drawFrame(graphics, 8, x, y + 32, super.dir, 43);
						graphics.drawImage(Resources.orangSheet.getImage(7), x, y + 5, 0x14);
						break;
					}
					case 4: {
						offsetX = -5;
						offsetY = -1;
						pivotX = width + 5;
						pivotY = height + 1;
						final int x = super.posX + offsetX + dx;
						final int y = super.posY + offsetY + dy;
						this.drawFrame(graphics, 0, x, y, super.dir, 41);
						if (charging)
							this.drawFrame(graphics, 7, x, y + 19, super.dir, 41);
						else
							this.drawFrame(graphics, 4, x, y + 19, super.dir, 36);
						graphics.drawImage(Resources.orangSheet.getImage(8), x, y + 5, 0x14);
						break;
					}
					case 5: {
						offsetX = -9;
						offsetY = -1;
						pivotX = width + 7;
						pivotY = height + 1;
						final int x = super.posX + offsetX + dx;
						final int y = super.posY + offsetY + dy;
						this.drawFrame(graphics, 0, x, y, super.dir, 46);
						if (charging)
							this.drawFrame(graphics, 1, x, y + 20, super.dir, 50);
						else
							this.drawFrame(graphics, 1, x, y + 34, super.dir, 48);
						graphics.drawImage(Resources.orangSheet.getImage(9), x, y + 5, 0x14);
						break;
					}
				}
				break;
			}
			case 2: {
				// update sets frame 0 while velY is negative and 1 otherwise.
				switch (super.frame) {
					case 0: {
						graphics.drawImage(Resources.orangSheet.getImage(2), super.posX + dx + 2, super.posY + dy - 23, 0x14);
						break;
					}
					case 1: {
						graphics.drawImage(Resources.orangSheet.getImage(3), super.posX + dx, super.posY + dy - 12, 0x14);
						break;
					}
				}
				break;
			}
			case 3: {
				offsetX = -1;
				offsetY = 6;
				pivotX = width + 3;
				pivotY = height - 6;
				final int x = super.posX + offsetX + dx;
				final int y = super.posY + offsetY + dy;
				graphics.drawImage(Resources.orangSheet.getImage(11), x, y + 1, 20);
				this.drawFrame(graphics, 0, x, y, super.dir, 42);
				break;
			}
			// States 6 and 8 share images; in state 6, update clears active once frame passes 1.
			case 8:
			case 6: {
				switch (super.frame) {
					case 0: {
						graphics.drawImage(Resources.orangSheet.getImage(0), super.posX + dx - 5, super.posY + dy + 16, 0x14);
						break;
					}
					case 1:
					case 2: {
						graphics.drawImage(Resources.orangSheet.getImage(1), super.posX + dx - 5, super.posY + dy + 24, 0x14);
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Only state 3 changes motion. The hit rectangle stays 4 px in from each side (width - 8).
	 */
	public final void update(final int arg0, final int arg1) {
		switch (super.state) {
			case 0: {
				this.setRect(super.posX + 4, super.posY, width - 8, height - 0);
				break;
			}
			case 1: {
				// The frame advances every second tick, so a full cycle of six frames takes 12
				// updates.
				if (super.timer % 2 == 0)
					super.frame = (super.frame + 1) % 6;
				this.setRect(super.posX + 4, super.posY, width - 8, height - 0);
				++super.timer;
				break;
			}
			case 2: {
				
				if (velY < 0)
					super.frame = 0;
				else
					super.frame = 1;
				// In state 2 the rectangle reaches 12 px above posY and keeps the same bottom
				// edge.
				this.setRect(super.posX + 4, super.posY - 12, width - 8, height + 12);
				break;
			}
			case 3: {
				++super.timer;
				// Vertical speed is set on every tick from timer 2 onward, not just once.
				if (super.timer > 1)
					super.velY = super.jumpSpeedY;
				this.setRect(super.posX + 4, super.posY, width - 8, height - 0);
				break;
			}
			case 6: {
				++super.timer;
				// From frame 0, the second advance (timer 10) pushes frame past 1 and clears
				// active.
				if (super.timer % 5 == 0) {
					++super.frame;
					if (super.frame > 1) {
						super.active = false;
						break;
					}
				}
				break;
			}
		}
	}
	
	private void drawFrame(final Graphics g, final int frame, final int x, final int y, final byte lookingLeft,
			final int offset) {
		int posToDraw = 0;
		int transform = 0;
		final Image img = Resources.orangSheet.getImage(10);
		
		int width = frames[frame][2];
		
		// Facing 1 mirrors the part and measures its position from the right side of the pivot
		// width, so left and right poses line up.
		if (lookingLeft == 1) {
			posToDraw = pivotX - width - offset;
			transform = Sprite.TRANS_MIRROR;
		} else {
			posToDraw = offset;
		}
		ImageUtil.drawTransformed(img, x + posToDraw, y, frames[frame][0], frames[frame][1], width, frames[frame][3],
				Graphics.TOP | Graphics.LEFT, transform);
	}
}
