/*
 * Drives level objects and pickups, each picked by a numeric type code. The constructors read the
 * size from getDimensions and store a per-type tag or a movement range. Each tick, update advances
 * a per-type frame and timer state machine and hands a rectangle to setRect. draw picks sheet
 * images by type, state and frame. In state 8, draw hands off to renderEffect, which plays six
 * effect frames and then clears active. reset puts position, direction and motion back to their
 * starting values using the signs of the stored offsets.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.game.TileMap;

public final class Sprite2 extends Sprite3 {

	/**
	 * Set only by the four-argument constructor when type is 30.
	 */
	public byte
	actorIndex = 0;

	/**
	 * Chooses which pair of 24-pixel tiles type 22 draws. Values 0 to 5 draw a pair; any other
	 * value draws nothing.
	 */
	private byte imageSet = 0;

	/**
	 * Read only by draw for type 8. A value above 1 draws nothing, 0 picks element image 21, and
	 * any other value picks image 1.
	 */
	public byte kind = 0;

	/**
	 * Chooses the animation that type 25 draws. Only 2, 3, 5 and 6 draw anything.
	 */
	private int effectType;

	/**
	 * Offsets given to setup. reset reads only their signs to pick the end of the range to restart
	 * from. Every other constructor leaves them at 0.
	 */
	private int moveDx, moveDy;

	/**
	 * Position that reset goes back to on an axis with zero offset.
	 */
	private int startX, startY;

	public Sprite2() {}

	/**
	 * Type 47 is flagged as moving, but this constructor sets no min or max range fields.
	 */
	public Sprite2(byte _type, int _x, int _y) {
		type = _type;
		posX = _x;
		posY = _y;
		startX = posX;
		startY = posY;
		active = true;
		// getDimensions builds a new array on every call. Unlisted types give 0 by 0.
		baseWidth = getDimensions(type)[0];
		baseHeight = getDimensions(type)[1];
		width = getDimensions(type)[0];
		height = getDimensions(type)[1];
		isMoving = false;


		setRect(posX, posY, baseWidth, baseHeight);

		switch(type) {
			case 47:
			{
				isMoving = true;
			}
			break;

			default:
			{
			}
		}
	}

	static {
		int[] number = {0, 1, 2, 1};
	}

	/**
	 * The meaning of _tag0 depends on type: an effect selector for 21 and 25, a drop value for 1
	 * to 3, bounceStep for 47, a tile set for 22, and actorIndex for 30. Other types ignore it.
	 */
	public Sprite2(byte _type, int _x, int _y, byte _tag0) {
		type = _type;
		posX = _x;
		posY = _y;
		startX = posX;
		startY = posY;
		active = true;
		baseWidth = getDimensions(type)[0];
		baseHeight = getDimensions(type)[1];
		width = getDimensions(type)[0];
		height = getDimensions(type)[1];
		isMoving = false;


		setRect(posX, posY, baseWidth, baseHeight);

		switch(type)
		{
			case 21:
			case 25:{
				// Types 21 and 25 share effectType. Only draw for type 25 reads it.
				effectType = _tag0;
			} break;
			case 1:
			case 2:
			case 3:
			{
				// A positive drop stored here survives update, which only rewrites drop when it is
				// 0 or less.
				drop = _tag0;
			} break;
			case 47:
			{
				bounceStep = _tag0;
			} break;
			case 22:
			{
				imageSet = _tag0;
			} break;
			default:{
				// Type 30 goes through the default branch, so it alone of the unlisted types keeps
				// the tag.
				if(type == 30)
				{
					actorIndex = _tag0;
				}
			}
		}
	}

	/**
	 * The offsets set the patrol range. For type 47 they are velocities instead, handled in setup.
	 */
	public Sprite2(byte _type, int _x, int _y, int _offsetX, int _offsetY)
	{
		setup(_type, _x, _y, _offsetX, _offsetY);
	}

	public Sprite2(byte _type, int _x, int _y, int _offsetX, int _offsetY, byte _group)
	{
		// Stored before setup, so the group is kept even when setup returns early.
		triggerGroup = _group;
		setup(_type, _x, _y, _offsetX, _offsetY);
	}

	private void setup(byte _type, int _x, int _y, int _offsetX, int _offsetY)
	{
		Object dummy = null;

		// An early return here leaves every field that setup would assign at its prior value.
		if(GameCanvas.isCheck17Invalid())
		{
			return;
		}
		type = _type;
		posX = _x;
		posY = _y;
		active = true;
		baseWidth = getDimensions(type)[0];
		baseHeight = getDimensions(type)[1];
		width = getDimensions(type)[0];
		height = getDimensions(type)[1];

		/* Set up acceleration or offset. */
		if(type == 47)
		{
			// Type 47 takes the offsets as velX/velY and returns before the range, floating and
			// setRect steps, so its rectangle is first set by update.
			velX = _offsetX;
			velY = _offsetY;

			isMoving = true;
			floating = false;

			return;
		}

		moveDx = _offsetX;
		moveDy = _offsetY;

		// The range grows away from the spawn point. For x=100 and offsetX=-40: maxX=100, minX=60,
		// dir=1, so the sprite starts at the max end. For offsetX=+40: minX=100, maxX=140, dir=0.
		if(_offsetX<0) {
			maxX = _x;
			minX = maxX+_offsetX;
			dir = 1;
		} else if(_offsetX>0) {
			minX = _x;
			maxX = minX+_offsetX;
			dir = 0;
		} else {
			startX = _x;
			minX = 0;
			maxX = 0;
			dir = 1;
		}

		// A nonzero Y offset overwrites dir with 2 or 3, so on a diagonal path the vertical
		// direction wins.
		if(_offsetY<0) {
			maxY = _y;
			minY = maxY+_offsetY;
			dir = 2;

		} else if(_offsetY>0) {
			minY = _y;
			maxY = minY+_offsetY;
			dir = 3;
		} else {
			minY = 0;
			maxY = 0;
			startY = _y;
		}

		// With no offset on either axis the sprite stands still and dir goes back to 1.
		if(_offsetX==0&&_offsetY==0) {
			isMoving = false;
			dir = 1;

		} else {
			isMoving = true;
		}

		switch(type) {
			case 20:
			{
				// Only type 20 is marked floating.
				floating = true;
			}
			break;

			default:{
			}
		}
		setRect(_x, _y, baseWidth, baseHeight);
	}

	/**
	 * Called once per tick. Each case advances its own animation and gives setRect a rectangle,
	 * often trimmed or shifted away from the drawn image.
	 */
	public final void update(int _x, int _y) {
		switch(type)
		{
			case 0:
			case 4:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14: {
				// In state 8 the rectangle collapses to zero. Only type 10 counts on and calls
				// reset at timer 35, which brings it back; the other types stay collapsed.
				if(state==8) {
					setRect(0, 0, 0, 0);
					if(type==10) {
						timer++;
						if(timer>=35) {
							reset();
							return;
						}
					}
					break;
				}
				if(type==0) {
					// Type 0 steps through frames 0, 1, 2 on every tick. The others step through
					// frames 0 to 3 once every two ticks, so a full cycle takes 8 ticks.
					frame = (frame+1)%3;
				} else if(type==13||type==10||type==11||type==4||type==12||type==8||type==9||type==14||type==6) {
					timer++;
					if(timer%2==0) {
						frame++;
						frame %= 4;
					}
				}
				setRect(posX, posY, width, height);
			}
			break;

			case 1: {
				// Until state 6 the rectangle drops its top 3 pixels. In state 6 the frame
				// advances every second tick, and once it passes 1 the object goes inactive with a
				// zero-size rectangle.
				if(state!=6) {
					setRect(posX, posY+3, width, height-3);
					return;
				}
				timer++;
				if(timer%2==0) {
					frame++;
					if(frame>1) {
						active = false;
						if(drop<=0) {
							drop = (byte) (app.game.GameCanvas.randomInt(1, 10) <= 10 ? 0 : -1);
						}
					}
				}
				setRect(posX, posY, 0, 0);
			}
			break;

			case 2: {
				// Same as type 1, but with three frames: it goes inactive once frame passes 2.
				if(state!=6) {
					setRect(posX, posY+3, width, height-3);
					return;
				}
				timer++;
				if(timer%2==0) {
					frame++;
					if(frame>2) {
						active = false;
						if(drop<=0) {
							drop = (byte) (app.game.GameCanvas.randomInt(1, 10) <= 5 ? 0 : -1);
						}
					}
				}
				setRect(posX, posY, 0, 0);
			}
			break;

			case 3: {
				// Same as type 2, but only the top 2 pixels are trimmed from the rectangle.
				if(state!=6) {
					setRect(posX, posY+2, width, height-2);
					return;
				}
				timer++;
				if(timer%2==0) {
					frame++;
					if(frame>2) {
						active = false;
						if(drop<=0) {
							drop = (byte) (app.game.GameCanvas.randomInt(1, 10) <= 8 ? 0 : -1);
						}
					}
				}
				setRect(posX, posY, 0, 0);
			}
			break;

			case 5: {
				// Type 5 has no animation; state 8 only collapses its rectangle.
				if(state==8) {
					setRect(0, 0, 0, 0);
					return;
				}
				setRect(posX, posY, width, height);
			}
			break;

			case 15: {
				// Type 15 fires on a cycle. Trace: state 5 at timer 0 adds one Ball to
				// GameCanvas.shots. When timer reaches 4, setState(0) clears timer and the
				// increment makes it 1. The default branch then counts up to 30 and switches back
				// to state 5.
				setRect(posX, posY+1, width, height-1);
				switch(state)
				{
					case 5: {
						if(timer==0) {
							GameCanvas.shots.addElement(new Ball((byte) 2, posX-12, posY+9, -8, 0));
						} else if(timer>3) {
							setState((byte) 0);
						}
						timer++;
					}
					break;
					default: {
						timer++;
						if(timer%30==0) {
							setState((byte) 5);
						}
					}
				}
			}
			break;

			case 16:{

				// A fixed 15 by 16 rectangle offset from the position. Frames 0 to 3 index
				// frameSizes in draw.
				setRect(posX+13, posY-8, 15, 16);
				timer++;

				if(timer%2==0) {
					frame++;
					frame %= 4;
				}
			}
			break;

			case 18: {
				// State 10 must be set from outside. At timer 5 frame becomes 1. At timer 10 the
				// state moves to 11 by direct assignment, with timer and frame cleared by hand.
				// State 11 counts to 5 and then goes to 0. This type gets no setRect call.
				switch(state)
				{
					case 0: {
						timer = 0;
					}
					break;
					case 10: {
						timer++;
						if(timer==5) {
							frame = 1;
							break;
						}
						if(timer>=10) {
							timer = 0;
							frame = 0;
							state = 11;
						}
					}
					break;
					case 11: {
						timer++;
						if(timer>=5) {
							state = 0;
						}
					}
					break;
				}
			}
			break;

			case 19: {
				setRect(posX, posY, width, height);
			}
			break;

			case 20: {

				// The rectangle is a 12-pixel strip centered on the sprite. For width 37 it starts
				// at posX+12.
				setRect(posX+width/2-6, posY, 12, height);
				switch(state)
				{
					case 1: {
						frame = (frame+1)%3;
					}
					break;
					case 19 : {
						// State 19 turns talking off at timer 5. State 18 turns it on at 5, and at
						// 10 sets triggered and enters state 1, whose frames cycle 0 to 2.
						timer++;

						switch(timer)
						{
							case 5:
							talking = false;
							break;
						}
						System.out.println("count = "+timer);
					}
					break;

					case 18 : {

						timer++;

						switch(timer)
						{
							case 5:
							talking = true;
							break;
							case 10:
							triggered = true;
							setState((byte) 1);
							break;
						}
					}
					break;

				}
			}
			break;

			case 22: {
				// Same break sequence as type 2, but the rectangle is zeroed while breaking.
				if(state!=6) {
					setRect(posX, posY, width, height);
					return;
				}
				timer++;
				if(timer%2==0) {
					frame++;
					if(frame>2) {
						active = false;
					}
				}
				setRect(0, 0, 0, 0);
			}
			break;

			case 24: {
				// Five ticks after triggered is set, the sprite starts moving in state 8. The
				// direct assignment bypasses setState, so frame is not reset.
				if(triggered){
					timer++;
					if(timer>=5)
					{
						timer = 0;
						isMoving = true;
						state = 8;
					}
				}
				setRect(posX, posY+6, width, height-6);
			}
			break;

			case 25 : {
				// Alternates frames 0 and 1 every second tick. This type gets no setRect call.
				timer++;
				if(timer%2==0)
				{
					frame++;
					frame %= 2;
				}
			}
			break;

			case 26:
			case 27:
			case 28:
			case 29: {
				// Types 26 to 29 follow the four-frame cycle of the first group, with a zero
				// rectangle in state 8.
				if(state==8){
					setRect(0,0,0,0);
					break;
				}
				timer++;

				if(timer%2==0)
				{
					frame++;
					frame %= 4;
				}
				setRect(posX, posY, width, height);

			}break;

			case 30: {

				// The rectangle is inset 5 pixels on each side, and zeroed once triggered.
				if(triggered)
				{
					setRect(0, 0, 0, 0);
				} else {
					setRect(posX+5, posY, width-10, height);
				}
			}
			break;

			case 47: {
				// Three-frame cycle on every tick, matching the images 12 to 14 that draw picks.
				if(state == 8)
				{
					setRect(0,0,0,0);
					break;
				}
				frame = (frame+1)%3;
				setRect(posX, posY, width, height);
			}
			break;

			default:
		}
	}

	/**
	 * Draws effect frame 0+frame centered on the type's base size. The frame advances on every
	 * call to this method, so the effect is paced by drawing rather than by update. After frames 0
	 * to 5 it clears active and resets frame to 0.
	 */
	private void renderEffect(Graphics g, int offsetX, int offsetY)
	{
		Object dummy = null;

		if(GameCanvas.isCheck17Invalid())
		{
			return;
		}

		// An inactive sprite draws nothing, so a finished effect is not repeated.
		if(!active) {
			return;
		}

		g.drawImage(Resources.effectSheet.getImage(0+frame),
		posX+offsetX+getDimensions(type)[0]/2,
		posY+offsetY+getDimensions(type)[1]/2,
		Graphics.VCENTER|Graphics.HCENTER);

		frame++;

		if(frame>5)
		{
			active = false;
			frame = 0;
		}
	}

	/**
	 * Positions are offset by the camera values. Types with no case here draw nothing.
	 */
	public final void draw(Graphics g, int offsetX, int offsetY) {
		switch(type) {
		case 0:
		case 47:
		{

			// State 8 replaces the normal image with the effect.
			if (state == 8)
			{
				renderEffect(g, offsetX, offsetY);
				return;
			}

			// Image 12+frame is anchored at its top center, so images of different widths stay
			// centered on the sprite.
			g.drawImage(Resources.elementSheet.getImage(12+frame),
						posX+offsetX+ ( (width)/2),
						posY+offsetY ,
						Graphics.HCENTER|Graphics.TOP);

		} break;

		case 1: {

			// During the break, each frame's image is moved up and left to make up for its larger
			// size.
			switch(state){

				case 6:{

					switch(frame) {
						case 0:{
							g.drawImage(Resources.elementSheet.getImage(39),
										posX+offsetX,
										posY+offsetY-3,
										Graphics.LEFT|Graphics.TOP);
						}
						break;
						case 1 : {
							g.drawImage(Resources.elementSheet.getImage(40),
									    posX+offsetX-10,
									    posY+offsetY-6,
									    Graphics.LEFT|Graphics.TOP);
					}
					break;

					}
				}
				break;
				default:{
					g.drawImage(Resources.elementSheet.getImage(38),
								posX+offsetX,
								posY+offsetY,
								Graphics.LEFT|Graphics.TOP);
				}
				break;
			}

		} break;

		case 2:{

			switch(state) {

				case 6:{
					switch(frame) {
						case 0: {

						g.drawImage(Resources.elementSheet.getImage(35),
									posX+offsetX+2,
									posY+offsetY+2,
									Graphics.LEFT|Graphics.TOP);

						}
						break;
						case 1: {
							g.drawImage(Resources.elementSheet.getImage(36),
										posX+offsetX-8,
										posY+offsetY-8,
										Graphics.LEFT|Graphics.TOP);
						}
						break;
						case 2: {
							g.drawImage(Resources.elementSheet.getImage(37),
										posX+offsetX-12,
		 								posY+offsetY-2,
										Graphics.LEFT|Graphics.TOP);
						}
					}
				}
				break;
				default:{
					g.drawImage(Resources.elementSheet.getImage(34),
								posX+offsetX,
								posY+offsetY,
								Graphics.LEFT|Graphics.TOP);
				}
			}

		}
		break;

		case 3:{

			switch(state) {

				case 6:{
					switch(frame) {
						case 0:{
							g.drawImage(Resources.elementSheet.getImage(27),
										posX+offsetX-2,
										posY+offsetY-6,
										Graphics.LEFT|Graphics.TOP);
							}
						break;
						case 1:{
							g.drawImage(Resources.elementSheet.getImage(28),
										posX+offsetX-8,
										posY+offsetY-17,
										Graphics.LEFT|Graphics.TOP);
							}
						break;
						case 2:{
							g.drawImage(Resources.elementSheet.getImage(29),
										posX+offsetX-17,
										posY+offsetY-12,
										Graphics.LEFT|Graphics.TOP);
							}
						break;
					}
				}
				break;
				default:{
					g.drawImage(Resources.elementSheet.getImage(26),
								posX+offsetX,
								posY+offsetY,
								Graphics.LEFT|Graphics.TOP);
				}
			}

		}
		break;

		case 4:
		{
			if(state == 8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				// frame%2 bobs the image by one pixel. frame/2 picks the glow region: frames 0 and
				// 1 use x=0 and height 18, frames 2 and 3 use x=20 and height 23. For example,
				// frame 3 draws one pixel lower with region x=20.
				g.drawImage(Resources.elementSheet.getImage(9),
							posX+offsetX,
							posY+offsetY+(frame%2),
							Graphics.LEFT|Graphics.TOP);
				ImageUtil.drawRegion(g, Resources.effectSheet.getImage(16),
						  posX+offsetX+(width/2),
						  posY+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;

		case 5:{
			if(state==8){
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.elementSheet.getImage(23),
						posX+offsetX,
						posY+offsetY,
						Graphics.LEFT|Graphics.TOP);
			}
		}
		break;

		case 6: {
			if (state==8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.elementSheet.getImage(4),
						posX+offsetX,
						posY+offsetY+(frame%2),
						Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.effectSheet.getImage(16),
				  posX+offsetX+(width/2),
				  posY+offsetY+height/2,
				  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;

		case 8:
		{
			// Checked before the state-8 effect, so a kind above 1 hides even the effect.
			if(kind>1) {
				return;
			}
			if(state==8) {
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.elementSheet.getImage(kind==0 ? 21 : 1),
							posX+offsetX,
							posY+offsetY+(frame%2),
							Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.effectSheet.getImage(16),
						  posX+offsetX+(width/2),
						  posY+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		}break;

		case 9:{

			if(state==8) {
				renderEffect(g, offsetX, offsetY);
			} else {

				g.drawImage(Resources.elementSheet.getImage(15),
							posX+offsetX,
							posY+offsetY+(frame%2),
							Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.effectSheet.getImage(16),
						  posX+offsetX+(width/2),
						  posY+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;

		case 10:
		{
			if(state == 8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.elementSheet.getImage(41),
						posX+offsetX,
						posY+offsetY+(frame%2),
						Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.effectSheet.getImage(16),
						  posX+offsetX+(width/2),
						  posY+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;
		case 11:
		{

			if(state == 8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.elementSheet.getImage(24),
						posX+offsetX,
						posY+offsetY+(frame%2),
						Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.effectSheet.getImage(16),
						  posX+offsetX+(width/2),
						  posY+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;
		case 12:
		{
			if(state == 8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.elementSheet.getImage(25),
							posX+offsetX,
							posY+offsetY+(frame%2),
							Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.effectSheet.getImage(16),
						  posX+offsetX+(width/2),
						  posY+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;
		case 13:
		{
			if(state==8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.elementSheet.getImage(0),
						posX+offsetX,
						posY+offsetY+(frame%2),
						Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.effectSheet.getImage(16),
						  posX+offsetX+(width/2),
						  posY+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;

		case 15: {

			// The body shifts 2 pixels right while timer is at most 1 in state 5.
			g.drawImage(Resources.elementSheet.getImage(2),
							posX+offsetX+(state==5 && timer<=1 ? 2 : 0),
							posY+offsetY,
							Graphics.LEFT|Graphics.TOP);
			g.drawImage(Resources.elementSheet.getImage(3),
							posX+offsetX+7,
							posY+offsetY+34,
							Graphics.LEFT|Graphics.TOP);
			// The flash uses rows 4 to 6 of effectRegions for timer 0 to 2. The transform argument
			// is 2 when dir is 1 and 0 otherwise.
			if(state==5 && timer>=0 && timer<=2) {
				ImageUtil.drawTransformed(Resources.effectSheet.getImage(7),
								 posX+offsetX+5,
								 posY+offsetY+15,
								 CharacterSprite.effectRegions[timer+4][0], CharacterSprite.effectRegions[timer+4][1],
								 CharacterSprite.effectRegions[timer+4][2], CharacterSprite.effectRegions[timer+4][3],
								 Graphics.VCENTER|Graphics.HCENTER,
								 dir==1 ? 2 : 0);
			}
		}
		break;

		case 16:
		{

			g.drawImage(Resources.elementSheet.getImage(8),
						posX+offsetX,
		 				posY+offsetY,
						Graphics.LEFT|Graphics.TOP);
			// frameSizes gives the x and width for each frame; frame 2, for example, cuts x=34 and
			// width 11. The cut is anchored at its bottom center.
			ImageUtil.drawRegion(g, Resources.effectSheet.getImage(15),
					  posX+offsetX+(getDimensions(type)[0]/2),
					  posY+offsetY+8,
					  frameSizes[frame][0], 0, frameSizes[frame][1], 34,
					  Graphics.HCENTER|Graphics.BOTTOM);
		}
		break;

		case 18: {
			switch(state) {
				case 11: {
					// The timer<=3 guard keeps the index within the four rows of attackFrames.
					if(timer<=3) {
						ImageUtil.drawRegion(g, Resources.effectSheet.getImage(10),
								  posX+offsetX+width/2,
								  posY+offsetY-5,
								  attackFrames[timer][0], attackFrames[timer][1],
								  attackFrames[timer][2], attackFrames[timer][3],
								  Graphics.VCENTER|Graphics.HCENTER);
					}
				}
				break;
			}
			// Cuts frame columns of the type's width from a strip; frame 1 starts at x=33.
			ImageUtil.drawRegion(g, Resources.elementSheet.getImage(5),
					  posX+offsetX,
					  posY+offsetY,
					  frame*getDimensions(type)[0], 0, getDimensions(type)[0], getDimensions(type)[1],
					  Graphics.LEFT|Graphics.TOP);
		}
		break;

		case 19: {
			ImageUtil.drawRegion(g, Resources.elementSheet.getImage(6),
					  posX+offsetX,
					  posY+offsetY,
					  0, 0, 29, 45,
					  Graphics.LEFT|Graphics.TOP);
			// talking is read here but never set by this type's update.
			if(talking) {
				ImageUtil.drawRegion(g, Resources.elementSheet.getImage(6),
						  posX+offsetX+5,
						  posY+offsetY+8,
						  29, 8, 19, 30,
						  Graphics.LEFT|Graphics.TOP);
			}
		}
		break;

		case 20: {
			switch(state) {
				case 1: {
					// dir 1 draws the parts as they are. Any other dir draws them with
					// drawMirrored at mirrored offsets; the arm image, for example, moves from -4
					// to +21.
					if(dir==1) {
						g.drawImage(Resources.elementSheet.getImage(42),
									posX+offsetX,
									posY+offsetY,
									Graphics.LEFT|Graphics.TOP);
						g.drawImage(Resources.elementSheet.getImage(44),
									posX+offsetX-4,
									posY+offsetY+14,
									Graphics.LEFT|Graphics.TOP);
						if(frame%2==0) {
							g.drawImage(Resources.elementSheet.getImage(43),
										posX+offsetX+20,
										posY+offsetY+10,
										Graphics.LEFT|Graphics.TOP);
						}
						// Image 46+frame sits at a different x offset for each frame, and frame 2
						// sits 2 pixels higher.
						g.drawImage(Resources.elementSheet.getImage(46+frame),
									posX+offsetX+(frame==0 ? 5 : frame==1 ? 4 : 1),
									posY+offsetY+(frame==2 ? 59 : 61),
									Graphics.LEFT|Graphics.TOP);
					} else {
						app.game.GameCanvas.drawMirrored(Resources.elementSheet.getImage(42),
									posX+offsetX,
									posY+offsetY,
									Graphics.LEFT|Graphics.TOP);
						app.game.GameCanvas.drawMirrored(Resources.elementSheet.getImage(44),
									posX+offsetX+21,
									posY+offsetY+14,
									Graphics.LEFT|Graphics.TOP);
						if(frame%2==0) {
							app.game.GameCanvas.drawMirrored(Resources.elementSheet.getImage(43),
										posX+offsetX,
										posY+offsetY+10,
										Graphics.LEFT|Graphics.TOP);
						}
						g.drawImage(Resources.elementSheet.getImage(46+frame),
									posX+offsetX+(frame==0 ? 1 : frame==1 ? 0 : -3),
									posY+offsetY+(frame==2 ? 59 : 61),
									Graphics.LEFT|Graphics.TOP);
					}
				}
				break;
				default: {
					if(dir==1) {
						// Image 45 is drawn only while not talking, and image 44 only while
						// talking.
						if(!talking) {
							g.drawImage(Resources.elementSheet.getImage(45),
										posX+offsetX-20,
										posY+offsetY-3,
										Graphics.LEFT|Graphics.TOP);
						}
						g.drawImage(Resources.elementSheet.getImage(42),
									posX+offsetX,
									posY+offsetY,
									Graphics.LEFT|Graphics.TOP);
						if(talking) {
							g.drawImage(Resources.elementSheet.getImage(44),
										posX+offsetX-4,
										posY+offsetY+14,
										Graphics.LEFT|Graphics.TOP);
						}
					} else {
						if(!talking) {
							app.game.GameCanvas.drawMirrored(Resources.elementSheet.getImage(45),
										posX+offsetX+26,
										posY+offsetY-3,
										Graphics.LEFT|Graphics.TOP);
						}
						app.game.GameCanvas.drawMirrored(Resources.elementSheet.getImage(42),
									posX+offsetX,
									posY+offsetY,
									Graphics.LEFT|Graphics.TOP);
						if(talking) {
							app.game.GameCanvas.drawMirrored(Resources.elementSheet.getImage(44),
										posX+offsetX+21,
										posY+offsetY+14,
										Graphics.LEFT|Graphics.TOP);
						}
					}
				}
			}
		}
		break;

		case 22: {
			// Uses the same break images 27 to 29 as type 3, at different offsets, then returns
			// before the tiles are drawn.
			if(state==6) {
				switch(frame) {
					case 0:
						g.drawImage(Resources.elementSheet.getImage(27),
									posX+offsetX+9,
									posY+offsetY-4,
									Graphics.LEFT|Graphics.TOP);
						break;
					case 1:
						g.drawImage(Resources.elementSheet.getImage(28),
									posX+offsetX,
									posY+offsetY-10,
									Graphics.LEFT|Graphics.TOP);
						break;
					case 2:
						g.drawImage(Resources.elementSheet.getImage(29),
									posX+offsetX-8,
									posY+offsetY-12,
									Graphics.LEFT|Graphics.TOP);
						break;
				}
				return;
			}
			// Two 24-pixel tiles side by side fill the 48-pixel width from getDimensions.
			switch(imageSet) {
				case 0:
					g.drawImage(TileMap.publicPics.getImage(9), posX+offsetX, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(TileMap.publicPics.getImage(10), posX+offsetX+24, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
				case 1:
					g.drawImage(TileMap.mapPics.getImage(16), posX+offsetX, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(TileMap.mapPics.getImage(16), posX+offsetX+24, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
				case 2:
					g.drawImage(TileMap.publicPics.getImage(20), posX+offsetX, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(TileMap.publicPics.getImage(19), posX+offsetX+24, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
				case 3:
					g.drawImage(TileMap.mapPics.getImage(38), posX+offsetX, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(TileMap.mapPics.getImage(39), posX+offsetX+24, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
				case 4:
					g.drawImage(TileMap.mapPics.getImage(43), posX+offsetX, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(TileMap.mapPics.getImage(44), posX+offsetX+24, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
				case 5:
					g.drawImage(TileMap.mapPics.getImage(47), posX+offsetX, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(TileMap.mapPics.getImage(46), posX+offsetX+24, posY+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
			}
		}
		break;

		case 24: {

			g.drawImage(Resources.elementSheet.getImage(7),
						posX+offsetX,
						posY+offsetY,
						Graphics.LEFT|Graphics.TOP);

		}
		break;

		case 25: {
			// frame 0 or 1 picks a column in each strip, such as x=33*frame. Some variants also
			// rise or shift by one pixel per frame.
			switch(effectType) {
				case 2:
					app.game.GameCanvas.drawClipped(Resources.elementSheet.getImage(16), posX+offsetX, posY+offsetY-frame, 33*frame, 0, 33, 41);
					app.game.GameCanvas.drawClipped(Resources.elementSheet.getImage(20), posX+offsetX+7, posY+offsetY+8-frame, 0, 0, 18, 17);
					break;
				case 3:
					app.game.GameCanvas.drawClipped(Resources.elementSheet.getImage(17), posX+offsetX+frame, posY+offsetY-frame, 34*frame, 0, 34, 34);
					app.game.GameCanvas.drawClipped(Resources.elementSheet.getImage(20), posX+offsetX+10+frame, posY+offsetY+5-frame, 18, 0, 16, 18);
					break;
				case 5:
					app.game.GameCanvas.drawClipped(Resources.elementSheet.getImage(18), posX+offsetX, posY+offsetY-frame, 31*frame, 0, 31, 33);
					app.game.GameCanvas.drawClipped(Resources.elementSheet.getImage(20), posX+offsetX+8, posY+offsetY+7-frame, 34, 0, 15, 18);
					break;
				case 6:
					app.game.GameCanvas.drawClipped(Resources.elementSheet.getImage(19), posX+offsetX+frame, posY+offsetY, 41*frame, 0, 41, 33);
					app.game.GameCanvas.drawClipped(Resources.elementSheet.getImage(20), posX+offsetX+16+frame, posY+offsetY+7, 49, 0, 17, 17);
					break;
			}
		}
		break;

		case 26:
		case 27:
		case 28:
		case 29:
		{
			if(state == 8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				// Types 26 to 29 map to element images 30 to 33.
				g.drawImage(Resources.elementSheet.getImage(30+(type-26)),
						posX+offsetX,
						posY+offsetY+(frame%2),
						Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.effectSheet.getImage(16),
						  posX+offsetX+(width/2),
						  posY+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;

		case 30: {

			// The same image is mirrored once triggered.
			if(triggered)
			{
				app.game.GameCanvas.drawMirrored(Resources.elementSheet.getImage(22),
						posX+offsetX,
						posY+offsetY,
						Graphics.LEFT|Graphics.TOP);
			} else {
				g.drawImage(Resources.elementSheet.getImage(22),
						posX+offsetX,
						posY+offsetY,
						Graphics.LEFT|Graphics.TOP);
			}

		}
		break;
	}
	}

	public final void setState(byte newState) {
		// Setting the current state again changes nothing, so repeated calls keep the running
		// timer and frame. Direct writes to state elsewhere skip this reset.
		if(state==newState) return;

		state = newState;
		frame = 0;
		timer = 0;
	}

	/**
	 * Puts back the spawn position and direction from the sign rules that setup used. It does not
	 * touch drop, floating or the range fields themselves.
	 */
	public final void reset() {

		timer = 0;
		state = 0;
		frame = 0;
		active = true;
		triggered = false;

		// dropSpawned is cleared here; nothing else in this class reads or sets it.
		dropSpawned = false;

		velX = 0;
		velY = 0;

		// Must stay in step with the range rules in setup: a negative offset starts at the max
		// end, a positive one at the min end. The constructors without offsets leave
		// moveDx/moveDy at 0, so their sprites go back to startX/startY.
		if(moveDx<0) {
			posX = maxX;
			dir = 1;
		} else if(moveDx>0) {
			posX = minX;
			dir = 0;
		} else {
			posX = startX;
			dir = 1;
		}

		// As in setup, a nonzero Y offset overwrites the dir chosen for X.
		if(moveDy>0) {
			posY = minY;
			dir = 3;
		} else if(moveDy<0) {
			posY = maxY;
			dir = 2;
		} else {
			posY = startY;
		}

		if(moveDx==0&&moveDy==0) {
			isMoving = false;

		} else {
			isMoving = true;
		}

	}

	/**
	 * talking is set by type 20's update and read by draw for types 19 and 20.
	 */
	public boolean
	talking=false,
	landed = false,
	dropSpawned = false;

	/**
	 * Width and height in pixels. A new array is built on each call. Types 17 and 23 share a size,
	 * and unlisted types such as 7 and 21 give 0 by 0.
	 */
	public static int[] getDimensions(byte type) {

		int[] dimensions = new int[2];

		switch(type) {
			case 0:
			case 47:
			{
			    dimensions[0] = 17;
			    dimensions[1] = 18;
			}
			break;
			case 1: {
				dimensions[0] = 24;
				dimensions[1] = 36;
			}
			break;
			case 2: {
				dimensions[0] = 24;
				dimensions[1] = 24;
			}
			break;
			case 3: {
				dimensions[0] = 24;
				dimensions[1] = 24;
			}
			break;
			case 4: {
				dimensions[0] = 15;
				dimensions[1] = 12;
			}
			break;
			case 5: {
				dimensions[0] = 50;
				dimensions[1] = 32;
			}
			break;
			case 6: {
				dimensions[0] = 20;
				dimensions[1] = 20;
			}
			break;
			case 8: {
				dimensions[0] = 14;
				dimensions[1] = 14;
			}
			break;
			case 9: {
				dimensions[0] = 19;
				dimensions[1] = 19;
			}
			break;
			case 10: {
				dimensions[0] = 20;
				dimensions[1] = 15;
			}
			break;
			case 11: {
				dimensions[0] = 11;
				dimensions[1] = 13;
			}
			break;
			case 12: {
				dimensions[0] = 17;
				dimensions[1] = 17;
			}
			break;
			case 13: {
				dimensions[0] = 15;
				dimensions[1] = 13;
			}
			break;
			case 14: {
				dimensions[0] = 14;
				dimensions[1] = 18;
			}
			break;
			case 15: {
				dimensions[0] = 46;
				dimensions[1] = 39;
			}
			break;
			case 16: {
				dimensions[0] = 41;
				dimensions[1] = 20;
			}
			break;
			case 17:
			case 23: {
				dimensions[0] = 69;
				dimensions[1] = 50;
			}
			break;
			case 18: {
				dimensions[0] = 33;
				dimensions[1] = 39;
			}
			break;
			case 19: {
				dimensions[0] = 29;
				dimensions[1] = 45;
			}
			break;
			case 20: {
				dimensions[0] = 37;
				dimensions[1] = 95;
			}
			break;
			case 22: {
				dimensions[0] = 48;
				dimensions[1] = 24;
			}
			break;
			case 24: {
				dimensions[0] = 24;
				dimensions[1] = 24;
			}
			break;
			case 25: {
				dimensions[0] = 41;
				dimensions[1] = 41;
			}
			break;
			case 26: {
				dimensions[0] = 44;
				dimensions[1] = 12;
			}
			break;
			case 27: {
				dimensions[0] = 12;
				dimensions[1] = 15;
			}
			break;
			case 28: {
				dimensions[0] = 25;
				dimensions[1] = 15;
			}
			break;
			case 29: {
				dimensions[0] = 24;
				dimensions[1] = 22;
			}
			break;
			case 30: {
				dimensions[0] = 47;
				dimensions[1] = 58;
			}
			break;
			default:
			break;
		}
		return dimensions;
	}

	static {
		int[][] faceRects = new int[][]{
		{0, 0, 19, 9},
		{0, 9, 21, 16},
		{21, 0, 27, 28},
		{48, 0, 34, 28},
		{0, 0, 39, 43},
		{39, 0, 66, 35},
		{29, 35, 80, 28},
		{0, 43, 29, 24},
		{0, 0, 24, 24},
		{24, 0, 51, 37},
		{75, 0, 64, 37}};
	}

	/**
	 * Rows of x, y, width and height in effect image 10, one row per timer value 0 to 3 of type
	 * 18's state 11.
	 */
	private static final int[][] attackFrames = new int[][]{
	{0, 29, 28, 16},
	{32, 28, 35, 23},
	{0, 0, 41, 29},
	{41, 0, 26, 25}
	};

	/**
	 * One row per frame 0 to 3 of type 16.
	 */
	private static final int[][] frameSizes = new int[][]{ //[x, dx]
	{0, 17},
	{17, 17},
	{34, 11},
	{45, 12}};
}
