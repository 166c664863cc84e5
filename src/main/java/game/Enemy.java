/*
 * Runs an enemy as a small state machine driven by update. The default state patrols and counts
 * down to an attack, state 5 fires shots into GameCanvas.shots, state 6 shakes the sprite for 15
 * ticks, and state 8 loops a two-frame animation. setState clears the counters on each real
 * change, so a state starts from frame 0 and timer 0. draw picks a bossSheet image from the state
 * and frame and anchors it at the bottom centre of the bounding box.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only type 0 has size, health and behaviour here: it patrols, fires Ball shots, shakes when
 * hurt, then enters state 8 once health is gone.
 */
public final class Enemy extends Sprite3 {
	/**
	 * Ticks between attacks, rolled again whenever the patrol timer is 0.
	 */
	private int shootDelay;

	static {
		int[] directions = {0, 1, 2, 1, 0};
	}

	public Enemy(final byte enemyType, final int positionX, final int positionY) {
		super.state = 0;
		super.type = 0;
		// sizeFor returns {width, height}; type 0 gives 66 x 69.
		super.width = sizeFor(super.type)[0];
		super.height = sizeFor(super.type)[1];
		super.posX = positionX;
		super.posY = positionY;
		switch (super.type) {
			case 0: {
				super.maxHp = 15;
				break;
			}
		}
		super.hp = super.maxHp;
		// The patrol limits extend 65 px beyond each side of the starting box.
		minX = positionX - 65;
		maxX = positionX + width + 65;
		dir = 1;
	}
	
	public final void draw(final Graphics g, final int gameOffsetX, final int gameOffsetY) {
		switch (super.type) {
			case 0: {
				Image img = null;

				switch (super.state) {
					case 0:{
						img = Resources.bossSheet.getImage(8);
						// 0x21 is HCENTER | BOTTOM, so the image is anchored at the bottom centre.
						g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
						break;
					}
					case 8: {
						img = Resources.bossSheet.getImage(4 + super.frame);
						g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
						break;
					}
					case 5: {
						img = Resources.bossSheet.getImage(0 + super.frame);
						g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
						break;
					}
					case 6: {
						 img = Resources.bossSheet.getImage(8);
						 g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
						break;
					}
					default: {
						switch (super.frame) {
							case 0:
							case 2: {
								img = Resources.bossSheet.getImage(8);
								g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
								break;
							}
							case 1: {
								img = Resources.bossSheet.getImage(6);
								g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
								break;
							}
							case 3: {
								img = Resources.bossSheet.getImage(7);
								g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
								break;
							}
						}
						break;
					}
				}
				break;
			}
		}
	}
	
	public final void update(final int gameOffsetX, final int gameOffsetY) {
		
		
		switch (super.type) {
			case 0: {
				switch (super.state) {
					case 5: {
						// Trace: timer 0 gives frame 1 and a shot, and timer 8 gives frame 3 and a
						// second shot. Later steps stay at frame 3 without firing, and timer 19
						// returns to state 0.
						if(timer % 4 == 0) {
							frame++;
							if(frame > 3)
								frame = 3;
							if(frame == 1 || (frame == 3 && timer < 9)) {
								GameCanvas.shots.addElement(new Ball((byte) 5, super.posX + width / 2, super.posY + height + 5, 0,6));
								System.out.println("cur = " + frame);
							}
						}
						if(timer>18)
							setState((byte) 0);
						velX = 0;
						++super.timer;
						break;
					}
					case 6: {
						this.setAttackBox(0, 0, 0, 0);
						super.velX = 0;
						// Jitters left on frame 0 and right on frame 1 by 1 or 2 px while frame
						// toggles each tick.
						super.posX += (super.frame == 0 ? -1 : 1)	* app.game.GameCanvas.randomInt(1, 2);
						hurtTicks++;
						frame = (super.frame + 1) % 2;
						++super.timer;
						// After 15 ticks the enemy enters state 8 if hp is 0 or less, and
						// otherwise resumes patrol.
						if (hurtTicks >= 15) {
							hurtTicks = 0;
							if(super.hp <= 0) {
								setState((byte) 8);
							}
							else
								setState((byte) 0);
								
						}
						break;
					}
					case 8: {
						if (super.timer % 3 == 0)
							super.frame = (super.frame + 1) % 2;
						++super.timer;
						break;
					}
					default: {
						if (super.dir == 1) {
							super.velX = -2;
							// Direction 1 moves left at 2 px per tick and turns at minX; direction
							// 0 moves right and turns once the right edge passes maxX.
							if (super.posX < minX)
								super.dir = 0;
						} else if (super.dir == 0) {
							super.velX = 2;
							if (super.posX > maxX - width)
								super.dir = 1;
						}
						
						if (timer == 0) {
							shootDelay = app.game.GameCanvas.randomInt(30, 60);
						}
						

						++super.timer;
						if (super.timer % 2 == 0)
							super.frame = (super.frame + 1) % 4;
						
						// The timer was just incremented, so with shootDelay 40 the attack starts
						// at timer 39.
						if(super.timer % shootDelay == shootDelay - 1) {
							app.game.GameCanvas.randomInt(0, 2);
							setState((byte) 5);
						}
						this.setRect(super.posX + 8, super.posY, width - 16, height - 0);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Types other than 0, 1 and 8 yield {0, 0}.
	 */
	public static int[] sizeFor(final byte enemyType) {
		final int[] ret = new int[2];
		switch (enemyType) {
			case 0: {
				ret[0] = 66;
				ret[1] = 69;
				break;
			}
			case 1: {
				ret[0] = 21;
				ret[1] = 43;
				break;
			}
			case 8: ret[0] = 38;
			ret[1] = 60;
			break;
		}
		return ret;
	}
	
	public final void setState(final byte newState) {
		// Setting the current state again does nothing, so it does not restart that state's timer
		// or frame.
		if (super.state == newState) {
			return;
		}
		super.stateTimer = 0;
		hurtTicks = 0;
		super.state = newState;
		super.frame = 0;
		super.timer = 0;
	}
	
}
