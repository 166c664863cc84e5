package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only type 0 has size, health and behaviour here: it patrols, fires Ball effects, shakes when
 * hurt, then enters state 8 once health is gone.
 */
public final class Enemy extends Sprite3 {
	private int shootDelay;

	static {
		int[] directions = {0, 1, 2, 1, 0};
	}

	public Enemy(final byte enemyType, final int positionX, final int positionY) {
		super.state = 0;
		super.type = 0;
		// super.type is 0 here, so sizeFor gives 66 x 69.
		super.width = sizeFor(super.type)[0];
		super.height = sizeFor(super.type)[1];
		super.posX = positionX;
		super.posY = positionY;
		switch (super.type) {
			case 0: {
				super.maxHealth = 15;
				break;
			}
		}
		super.health = super.maxHealth;
		this.getClass();
		// Patrol extends 65 px past each side of the start: positionX 100 gives minX 35 and maxX
		// 231.
		minX = positionX - 65;
		maxX = positionX + width + 65;
		((Enemy) this).moveDirection = 1;
	}
	
	public final void draw(final Graphics g, final int gameOffsetX, final int gameOffsetY) {
		switch (super.type) {
			case 0: {
				Image img = null;

				switch (super.state) {
					case 0:{
						img = Resources.bossSheet.getImage(8);
						// 0x21 is HCENTER | BOTTOM, anchoring each image at the bottom middle of
						// the box.
						g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
						break;
					}
					case 8: {
						img = Resources.bossSheet.getImage(4 + super.animFrame);
						g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
						break;
					}
					case 5: {
						img = Resources.bossSheet.getImage(0 + super.animFrame);
						g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
						break;
					}
					case 6: {
						 img = Resources.bossSheet.getImage(8);
						 g.drawImage(img, super.posX + gameOffsetX + width / 2, super.posY + gameOffsetY + height, 0x21);
						break;
					}
					// Walking frames 0..3 show images 8, 6, 8, 7.
					default: {
						switch (super.animFrame) {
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
						// From ticks 0 after setState, animFrame becomes 1 at tick 0 and 3 at tick
						// 8, firing one Ball each time; the state ends at tick 19.
						if(ticks % 4 == 0) {
							animFrame++;
							if(animFrame > 3)
								animFrame = 3;
							if(animFrame == 1 || (animFrame == 3 && ticks < 9)) {
								GameWorld.effects.addElement(new Ball((byte) 5, super.posX + width / 2, super.posY + height + 5, 0,6));
								String yolo = "cur = " + animFrame;
								System.out.println(yolo);
							}
						}
						if(ticks>18)
							setState((byte) 0);
						speedX = 0;
						++super.ticks;
						break;
					}
					case 6: {
						this.setAttackBox(0, 0, 0, 0);
						super.speedX = 0;
						// Alternates direction every tick by a step from randomInt(1, 2).
						super.posX += (super.animFrame == 0 ? -1 : 1)	* app.game.GameCanvas.randomInt(1, 2);
						hurtTicks++;
						animFrame = (super.animFrame + 1) % 2;
						++super.ticks;
						// After 15 ticks: state 8 if health is at or below 0, else back to patrol.
						if (hurtTicks >= 15) {
							hurtTicks = 0;
							if(super.health <= 0) {
								setState((byte) 8);
							}
							else
								setState((byte) 0);
								
						}
						break;
					}
					case 8: {
						if (super.ticks % 3 == 0)
							super.animFrame = (super.animFrame + 1) % 2;
						++super.ticks;
						break;
					}
					default: {
						// moveDirection 1 walks left, 0 walks right; it turns once posX passes
						// minX or maxX - width.
						if (super.moveDirection == 1) {
							super.speedX = -2;
							if (super.posX < ((Enemy) this).minX)
								super.moveDirection = 0;
						} else if (super.moveDirection == 0) {
							super.speedX = 2;
							if (super.posX > ((Enemy) this).maxX - width)
								super.moveDirection = 1;
						}
						
						// Chosen on ticks 0, before the modulus below uses it; a shootDelay of 0
						// there would throw ArithmeticException.
						if (ticks == 0) {
							shootDelay = app.game.GameCanvas.randomInt(30, 60);
						}
						

						++super.ticks;
						if (super.ticks % 2 == 0)
							super.animFrame = (super.animFrame + 1) % 4;
						
						// ticks is already raised, so with shootDelay 40 the attack starts at
						// ticks 39.
						if(super.ticks % shootDelay == shootDelay - 1) {
							app.game.GameCanvas.randomInt(0, 2);
							setState((byte) 5);
						}
						this.setCollisionBox(super.posX + 8, super.posY, width - 16, height - 0);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Returns {width, height}; unknown types give {0, 0}.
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
		// Re-entering the current state does not restart its timers or animation.
		if (super.state == newState) {
			return;
		}
		super.stateTimer = 0;
		hurtTicks = 0;
		super.state = newState;
		super.animFrame = 0;
		super.ticks = 0;
	}
	
}
