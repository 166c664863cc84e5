package game;

import javax.microedition.lcdui.Graphics;

import engine.core.util.Assets;
import engine.core.util.Util;

public final class Sprite2 extends Sprite3 {

	public byte
	special = 0;

	private byte imageSet = 0;

	public byte kind = 0;

	private int effectType;

	private int offsetX, offsetY;

	private int startX, startY;

	public Sprite2() {}

	/**
	 * Width and height start equal to the base size for the type. Only type 47 starts moving; no
	 * patrol range is set.
	 */
	public Sprite2(byte _type, int _x, int _y) {
		type = _type;
		x = _x;
		y = _y;
		startX = x;
		startY = y;
		visible = true;
		baseWidth = getDimensions(type)[0];
		baseHeight = getDimensions(type)[1];
		width = getDimensions(type)[0];
		height = getDimensions(type)[1];
		isMoving = false;


		setHitBox(x, y, baseWidth, baseHeight);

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
	 * to 3, param for 47, a tile set for 22, and special for 30. Other types ignore it.
	 */
	public Sprite2(byte _type, int _x, int _y, byte _tag0) {
		type = _type;
		x = _x;
		y = _y;
		startX = x;
		startY = y;
		visible = true;
		baseWidth = getDimensions(type)[0];
		baseHeight = getDimensions(type)[1];
		width = getDimensions(type)[0];
		height = getDimensions(type)[1];
		isMoving = false;


		setHitBox(x, y, baseWidth, baseHeight);

		switch(type)
		{
			case 21:
			case 25:{
				effectType = _tag0;
			} break;
			case 1:
			case 2:
			case 3:
			{
				drop = _tag0;
			} break;
			case 47:
			{
				param = _tag0;
			} break;
			case 22:
			{
				imageSet = _tag0;
			} break;
			default:{
				if(type == 30)
				{
					special = _tag0;
				}
			}
		}
	}

	public Sprite2(byte _type, int _x, int _y, int _offsetX, int _offsetY)
	{
		setup(_type, _x, _y, _offsetX, _offsetY);
	}

	public Sprite2(byte _type, int _x, int _y, int _offsetX, int _offsetY, byte _dir)
	{
		dir = _dir;
		setup(_type, _x, _y, _offsetX, _offsetY);
	}

	/**
	 * Uses the offsets as a patrol range from the spawn point. For example, _x=100 and
	 * _offsetX=-40 give minX=60, maxX=100 and facing 1. A non-zero Y offset overwrites the facing
	 * set from X, giving 2 or 3. When GameCanvas.isCheck17Invalid() is true, this returns before
	 * assigning anything.
	 */
	private void setup(byte _type, int _x, int _y, int _offsetX, int _offsetY)
	{
		Object dummy = null;

		if(GameCanvas.isCheck17Invalid())
		{
			return;
		}
		type = _type;
		x = _x;
		y = _y;
		visible = true;
		baseWidth = getDimensions(type)[0];
		baseHeight = getDimensions(type)[1];
		width = getDimensions(type)[0];
		height = getDimensions(type)[1];

		/* Set up acceleration or offset. */
		if(type == 47)
		{
			velX = _offsetX;
			velY = _offsetY;

			isMoving = true;
			isPinned = false;

			return;
		}

		offsetX = _offsetX;
		offsetY = _offsetY;

		if(_offsetX<0) {
			maxX = _x;
			minX = maxX+_offsetX;
			facing = 1;
		} else if(_offsetX>0) {
			minX = _x;
			maxX = minX+_offsetX;
			facing = 0;
		} else {
			startX = _x;
			minX = 0;
			maxX = 0;
			facing = 1;
		}

		if(_offsetY<0) {
			maxY = _y;
			minY = maxY+_offsetY;
			facing = 2;

		} else if(_offsetY>0) {
			minY = _y;
			maxY = minY+_offsetY;
			facing = 3;
		} else {
			minY = 0;
			maxY = 0;
			startY = _y;
		}

		if(_offsetX==0&&_offsetY==0) {
			isMoving = false;
			facing = 1;

		} else {
			isMoving = true;
		}

		switch(type) {
			case 20:
			{
				isPinned = true;
			}
			break;

			default:{
			}
		}
		setHitBox(_x, _y, baseWidth, baseHeight);
	}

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
				// State 8 removes the hit box while the effect plays. Only type 10 respawns,
				// through reset() after 35 ticks; the others stay removed.
				if(state==8) {
					setHitBox(0, 0, 0, 0);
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
					frame = (frame+1)%3;
				} else if(type==13||type==10||type==11||type==4||type==12||type==8||type==9||type==14||type==6) {
					timer++;
					if(timer%2==0) {
						frame++;
						frame %= 4;
					}
				}
				setHitBox(x, y, width, height);
			}
			break;

			case 1: {
				// Until the destroy state 6, only a box trimmed by 3 px at the top collides.
				if(state!=6) {
					setHitBox(x, y+3, width, height-3);
					return;
				}
				timer++;
				if(timer%2==0) {
					frame++;
					// The break-up shows frames 0 and 1 for type 1 and frames 0 to 2 for types 2
					// and 3. These match the frame cases in render. Past the last frame the object
					// is hidden.
					if(frame>1) {
						visible = false;
						// Only a non-positive drop is rolled, so a drop given at construction is
						// kept.
						if(drop<=0) {
							drop = (byte) (Util.random(1, 10) <= 10 ? 0 : -1);
						}
					}
				}
				setHitBox(x, y, 0, 0);
			}
			break;

			case 2: {
				if(state!=6) {
					setHitBox(x, y+3, width, height-3);
					return;
				}
				timer++;
				if(timer%2==0) {
					frame++;
					if(frame>2) {
						visible = false;
						if(drop<=0) {
							drop = (byte) (Util.random(1, 10) <= 5 ? 0 : -1);
						}
					}
				}
				setHitBox(x, y, 0, 0);
			}
			break;

			case 3: {
				if(state!=6) {
					setHitBox(x, y+2, width, height-2);
					return;
				}
				timer++;
				if(timer%2==0) {
					frame++;
					if(frame>2) {
						visible = false;
						if(drop<=0) {
							drop = (byte) (Util.random(1, 10) <= 8 ? 0 : -1);
						}
					}
				}
				setHitBox(x, y, 0, 0);
			}
			break;

			case 5: {
				if(state==8) {
					setHitBox(0, 0, 0, 0);
					return;
				}
				setHitBox(x, y, width, height);
			}
			break;

			case 15: {
				setHitBox(x, y+1, width, height-1);
				switch(state)
				{
					// Fires exactly once, at timer 0 of state 5. After timer passes 3 it goes back
					// to state 0. setState zeroes timer and the following increment makes it 1, so
					// the next shot comes when timer reaches 30.
					case 5: {
						if(timer==0) {
							GameCanvas.projectiles.addElement(new Projectile((byte) 2, x-12, y+9, -8, 0));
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

				setHitBox(x+13, y-8, 15, 16);
				timer++;

				if(timer%2==0) {
					frame++;
					frame %= 4;
				}
			}
			break;

			// Type 18 runs a small cycle. In state 10, frame 1 shows from tick 5, and at tick 10
			// it moves to state 11. State 11 lasts until timer reaches 5, then returns to 0. These
			// steps assign state directly, not through setState, so timer and frame are reset by
			// hand.
			case 18: {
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
							// Leaves the switch for this tick, so the timer>=10 check waits for a
							// later tick.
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
				setHitBox(x, y, width, height);
			}
			break;

			// The hit box is a 12 px strip centred on the sprite. For width 37, h=18, so it spans
			// x+12 to x+24.
			case 20: {

				int h = width/2;
				setHitBox(x+h-6, y, 12, height);
				switch(state)
				{
					case 1: {
						frame = (frame+1)%3;
					}
					break;
					case 19 : {
						timer++;

						switch(timer)
						{
							case 5:
							talking = false;
							break;
						}
						String fuck = "count = "+timer;
						System.out.println(fuck);
					}
					break;

					// After 5 ticks talking turns on. At tick 10 triggered is set and state 1
					// starts the animation through setState.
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
				if(state!=6) {
					setHitBox(x, y, width, height);
					return;
				}
				timer++;
				if(timer%2==0) {
					frame++;
					if(frame>2) {
						visible = false;
					}
				}
				setHitBox(0, 0, 0, 0);
			}
			break;

			// Once triggered, it waits 5 ticks and then switches to moving in state 8. The timer
			// is cleared so the wait does not repeat.
			case 24: {
				if(triggered){
					timer++;
					if(timer>=5)
					{
						timer = 0;
						isMoving = true;
						state = 8;
					}
				}
				setHitBox(x, y+6, width, height-6);
			}
			break;

			// Frame toggles between 0 and 1 every second tick. Render uses it as both a source
			// column (width times frame) and a 1 px drift.
			case 25 : {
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
				if(state==8){
					setHitBox(0,0,0,0);
					break;
				}
				timer++;

				if(timer%2==0)
				{
					frame++;
					frame %= 4;
				}
				setHitBox(x, y, width, height);

			}break;

			// Once triggered, the object has no hit box and render draws it mirrored.
			case 30: {

				if(triggered)
				{
					setHitBox(0, 0, 0, 0);
				} else {
					setHitBox(x+5, y, width-10, height);
				}
			}
			break;

			case 47: {
				frame = (frame+1)%3;

				if(state == 8)
				{
					setHitBox(0,0,0,0);
					break;
				}
				setHitBox(x, y, width, height);
			}
			break;

			default:
		}
	}

	/**
	 * Advances frame on every draw, not every update, so the effect's length depends on how often
	 * render runs. It hides after frame 5, so it draws slotB images 0 to 5 and then restarts at
	 * frame 0.
	 */
	private void renderEffect(Graphics g, int offsetX, int offsetY)
	{
		Object dummy = null;

		if(GameCanvas.isCheck17Invalid())
		{
			return;
		}

		if(!visible) {
			return;
		}

		g.drawImage(Resources.spriteSlotB.get(0+frame),
		x+offsetX+getDimensions(type)[0]/2,
		y+offsetY+getDimensions(type)[1]/2,
		Graphics.VCENTER|Graphics.HCENTER);

		frame++;

		if(frame>5)
		{
			visible = false;
			frame = 0;
		}
	}

	public final void render(Graphics g, int offsetX, int offsetY) {
		switch(type) {
		case 0:
		case 47:
		{

			if (state == 8)
			{
				renderEffect(g, offsetX, offsetY);
				return;
			}

			g.drawImage(Resources.spriteSlotE.get(12+frame),
						x+offsetX+ ( (width)/2),
						y+offsetY ,
						Graphics.HCENTER|Graphics.TOP);

		} break;

		case 1: {

			switch(state){

				case 6:{

					switch(frame) {
						case 0:{
							g.drawImage(Resources.spriteSlotE.get(39),
										x+offsetX,
										y+offsetY-3,
										Graphics.LEFT|Graphics.TOP);
						}
						break;
						case 1 : {
							g.drawImage(Resources.spriteSlotE.get(40),
									    x+offsetX-10,
									    y+offsetY-6,
									    Graphics.LEFT|Graphics.TOP);
					}
					break;

					}
				}
				break;
				default:{
					g.drawImage(Resources.spriteSlotE.get(38),
								x+offsetX,
								y+offsetY,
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

						g.drawImage(Resources.spriteSlotE.get(35),
									x+offsetX+2,
									y+offsetY+2,
									Graphics.LEFT|Graphics.TOP);

						}
						break;
						case 1: {
							g.drawImage(Resources.spriteSlotE.get(36),
										x+offsetX-8,
										y+offsetY-8,
										Graphics.LEFT|Graphics.TOP);
						}
						break;
						case 2: {
							g.drawImage(Resources.spriteSlotE.get(37),
										x+offsetX-12,
		 								y+offsetY-2,
										Graphics.LEFT|Graphics.TOP);
						}
					}
				}
				break;
				default:{
					g.drawImage(Resources.spriteSlotE.get(34),
								x+offsetX,
								y+offsetY,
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
							g.drawImage(Resources.spriteSlotE.get(27),
										x+offsetX-2,
										y+offsetY-6,
										Graphics.LEFT|Graphics.TOP);
							}
						break;
						case 1:{
							g.drawImage(Resources.spriteSlotE.get(28),
										x+offsetX-8,
										y+offsetY-17,
										Graphics.LEFT|Graphics.TOP);
							}
						break;
						case 2:{
							g.drawImage(Resources.spriteSlotE.get(29),
										x+offsetX-17,
										y+offsetY-12,
										Graphics.LEFT|Graphics.TOP);
							}
						break;
					}
				}
				break;
				default:{
					g.drawImage(Resources.spriteSlotE.get(26),
								x+offsetX,
								y+offsetY,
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
				g.drawImage(Resources.spriteSlotE.get(9),
							x+offsetX,
							y+offsetY+(frame%2),
							Graphics.LEFT|Graphics.TOP);
				ImageUtil.drawRegion(g, Resources.spriteSlotB.get(16),
						  x+offsetX+(width/2),
						  y+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;

		case 5:{
			if(state==8){
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.spriteSlotE.get(23),
						x+offsetX,
						y+offsetY,
						Graphics.LEFT|Graphics.TOP);
			}
		}
		break;

		case 6: {
			if (state==8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.spriteSlotE.get(4),
						x+offsetX,
						y+offsetY+(frame%2),
						Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.spriteSlotB.get(16),
				  x+offsetX+(width/2),
				  y+offsetY+height/2,
				  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;

		case 8:
		{
			// Kind values above 1 are not drawn. Kind 0 uses image 21 and kind 1 uses image 1.
			if(kind>1) {
				return;
			}
			if(state==8) {
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.spriteSlotE.get(kind==0 ? 21 : 1),
							x+offsetX,
							y+offsetY+(frame%2),
							Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.spriteSlotB.get(16),
						  x+offsetX+(width/2),
						  y+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		}break;

		case 9:{

			if(state==8) {
				renderEffect(g, offsetX, offsetY);
			} else {

				g.drawImage(Resources.spriteSlotE.get(15),
							x+offsetX,
							y+offsetY+(frame%2),
							Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.spriteSlotB.get(16),
						  x+offsetX+(width/2),
						  y+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;

		case 10:
		{
			if(state == 8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.spriteSlotE.get(41),
						x+offsetX,
						y+offsetY+(frame%2),
						Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.spriteSlotB.get(16),
						  x+offsetX+(width/2),
						  y+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;
		case 11:
		{

			if(state == 8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.spriteSlotE.get(24),
						x+offsetX,
						y+offsetY+(frame%2),
						Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.spriteSlotB.get(16),
						  x+offsetX+(width/2),
						  y+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;
		case 12:
		{
			if(state == 8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.spriteSlotE.get(25),
							x+offsetX,
							y+offsetY+(frame%2),
							Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.spriteSlotB.get(16),
						  x+offsetX+(width/2),
						  y+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;
		case 13:
		{
			if(state==8)
			{
				renderEffect(g, offsetX, offsetY);
			} else {
				g.drawImage(Resources.spriteSlotE.get(0),
						x+offsetX,
						y+offsetY+(frame%2),
						Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.spriteSlotB.get(16),
						  x+offsetX+(width/2),
						  y+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;

		case 15: {

			g.drawImage(Resources.spriteSlotE.get(2),
							x+offsetX+(state==5 && timer<=1 ? 2 : 0),
							y+offsetY,
							Graphics.LEFT|Graphics.TOP);
			g.drawImage(Resources.spriteSlotE.get(3),
							x+offsetX+7,
							y+offsetY+34,
							Graphics.LEFT|Graphics.TOP);
			// Timer 0 to 2 selects SpriteData.rects rows 4 to 6. Facing 1 mirrors the flash.
			if(state==5 && timer>=0 && timer<=2) {
				ImageUtil.drawTransformed(Resources.spriteSlotB.get(7),
								 x+offsetX+5,
								 y+offsetY+15,
								 SpriteData.rects[timer+4][0], SpriteData.rects[timer+4][1],
								 SpriteData.rects[timer+4][2], SpriteData.rects[timer+4][3],
								 Graphics.VCENTER|Graphics.HCENTER,
								 facing==1 ? 2 : 0);
			}
		}
		break;

		case 16:
		{

			g.drawImage(Resources.spriteSlotE.get(8),
						x+offsetX,
		 				y+offsetY,
						Graphics.LEFT|Graphics.TOP);
			// Frame 0 to 3 comes from update's modulo 4 and selects a row of frameSizes as {source
			// x, width}.
			ImageUtil.drawRegion(g, Resources.spriteSlotB.get(15),
					  x+offsetX+(getDimensions(type)[0]/2),
					  y+offsetY+8,
					  frameSizes[frame][0], 0, frameSizes[frame][1], 34,
					  Graphics.HCENTER|Graphics.BOTTOM);
		}
		break;

		case 18: {
			switch(state) {
				case 11: {
					// The timer<=3 limit keeps the index inside the four rows of attackFrames.
					if(timer<=3) {
						ImageUtil.drawRegion(g, Resources.spriteSlotB.get(10),
								  x+offsetX+width/2,
								  y+offsetY-5,
								  attackFrames[timer][0], attackFrames[timer][1],
								  attackFrames[timer][2], attackFrames[timer][3],
								  Graphics.VCENTER|Graphics.HCENTER);
					}
				}
				break;
			}
			ImageUtil.drawRegion(g, Resources.spriteSlotE.get(5),
					  x+offsetX,
					  y+offsetY,
					  frame*getDimensions(type)[0], 0, getDimensions(type)[0], getDimensions(type)[1],
					  Graphics.LEFT|Graphics.TOP);
		}
		break;

		case 19: {
			ImageUtil.drawRegion(g, Resources.spriteSlotE.get(6),
					  x+offsetX,
					  y+offsetY,
					  0, 0, 29, 45,
					  Graphics.LEFT|Graphics.TOP);
			if(talking) {
				ImageUtil.drawRegion(g, Resources.spriteSlotE.get(6),
						  x+offsetX+5,
						  y+offsetY+8,
						  29, 8, 19, 30,
						  Graphics.LEFT|Graphics.TOP);
			}
		}
		break;

		case 20: {
			switch(state) {
				case 1: {
					if(facing==1) {
						g.drawImage(Resources.spriteSlotE.get(42),
									x+offsetX,
									y+offsetY,
									Graphics.LEFT|Graphics.TOP);
						g.drawImage(Resources.spriteSlotE.get(44),
									x+offsetX-4,
									y+offsetY+14,
									Graphics.LEFT|Graphics.TOP);
						if(frame%2==0) {
							g.drawImage(Resources.spriteSlotE.get(43),
										x+offsetX+20,
										y+offsetY+10,
										Graphics.LEFT|Graphics.TOP);
						}
						// Frame cycles 0 to 2 in state 1, so this draws images 46 to 48 with
						// per-frame offsets.
						g.drawImage(Resources.spriteSlotE.get(46+frame),
									x+offsetX+(frame==0 ? 5 : frame==1 ? 4 : 1),
									y+offsetY+(frame==2 ? 59 : 61),
									Graphics.LEFT|Graphics.TOP);
					} else {
						Util.drawMirrored(Resources.spriteSlotE.get(42),
									x+offsetX,
									y+offsetY,
									Graphics.LEFT|Graphics.TOP);
						Util.drawMirrored(Resources.spriteSlotE.get(44),
									x+offsetX+21,
									y+offsetY+14,
									Graphics.LEFT|Graphics.TOP);
						if(frame%2==0) {
							Util.drawMirrored(Resources.spriteSlotE.get(43),
										x+offsetX,
										y+offsetY+10,
										Graphics.LEFT|Graphics.TOP);
						}
						g.drawImage(Resources.spriteSlotE.get(46+frame),
									x+offsetX+(frame==0 ? 1 : frame==1 ? 0 : -3),
									y+offsetY+(frame==2 ? 59 : 61),
									Graphics.LEFT|Graphics.TOP);
					}
				}
				break;
				default: {
					if(facing==1) {
						if(!talking) {
							g.drawImage(Resources.spriteSlotE.get(45),
										x+offsetX-20,
										y+offsetY-3,
										Graphics.LEFT|Graphics.TOP);
						}
						g.drawImage(Resources.spriteSlotE.get(42),
									x+offsetX,
									y+offsetY,
									Graphics.LEFT|Graphics.TOP);
						if(talking) {
							g.drawImage(Resources.spriteSlotE.get(44),
										x+offsetX-4,
										y+offsetY+14,
										Graphics.LEFT|Graphics.TOP);
						}
					} else {
						if(!talking) {
							Util.drawMirrored(Resources.spriteSlotE.get(45),
										x+offsetX+26,
										y+offsetY-3,
										Graphics.LEFT|Graphics.TOP);
						}
						Util.drawMirrored(Resources.spriteSlotE.get(42),
									x+offsetX,
									y+offsetY,
									Graphics.LEFT|Graphics.TOP);
						if(talking) {
							Util.drawMirrored(Resources.spriteSlotE.get(44),
										x+offsetX+21,
										y+offsetY+14,
										Graphics.LEFT|Graphics.TOP);
						}
					}
				}
			}
		}
		break;

		case 22: {
			if(state==6) {
				switch(frame) {
					case 0:
						g.drawImage(Resources.spriteSlotE.get(27),
									x+offsetX+9,
									y+offsetY-4,
									Graphics.LEFT|Graphics.TOP);
						break;
					case 1:
						g.drawImage(Resources.spriteSlotE.get(28),
									x+offsetX,
									y+offsetY-10,
									Graphics.LEFT|Graphics.TOP);
						break;
					case 2:
						g.drawImage(Resources.spriteSlotE.get(29),
									x+offsetX-8,
									y+offsetY-12,
									Graphics.LEFT|Graphics.TOP);
						break;
				}
				return;
			}
			// Draws two 24 px tiles side by side, which fills the 48 px width of type 22. An
			// imageSet outside 0 to 5 draws nothing.
			switch(imageSet) {
				case 0:
					g.drawImage(Assets.tilesA.get(9), x+offsetX, y+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(Assets.tilesA.get(10), x+offsetX+24, y+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
				case 1:
					g.drawImage(Assets.tilesB.get(16), x+offsetX, y+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(Assets.tilesB.get(16), x+offsetX+24, y+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
				case 2:
					g.drawImage(Assets.tilesA.get(20), x+offsetX, y+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(Assets.tilesA.get(19), x+offsetX+24, y+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
				case 3:
					g.drawImage(Assets.tilesB.get(38), x+offsetX, y+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(Assets.tilesB.get(39), x+offsetX+24, y+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
				case 4:
					g.drawImage(Assets.tilesB.get(43), x+offsetX, y+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(Assets.tilesB.get(44), x+offsetX+24, y+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
				case 5:
					g.drawImage(Assets.tilesB.get(47), x+offsetX, y+offsetY, Graphics.LEFT|Graphics.TOP);
					g.drawImage(Assets.tilesB.get(46), x+offsetX+24, y+offsetY, Graphics.LEFT|Graphics.TOP);
					break;
			}
		}
		break;

		case 24: {

			g.drawImage(Resources.spriteSlotE.get(7),
						x+offsetX,
						y+offsetY,
						Graphics.LEFT|Graphics.TOP);

		}
		break;

		case 25: {
			// Only effect types 2, 3, 5 and 6 draw. Any other effectType leaves the sprite
			// invisible.
			switch(effectType) {
				case 2:
					Util.drawClipped(Resources.spriteSlotE.get(16), x+offsetX, y+offsetY-frame, 33*frame, 0, 33, 41);
					Util.drawClipped(Resources.spriteSlotE.get(20), x+offsetX+7, y+offsetY+8-frame, 0, 0, 18, 17);
					break;
				case 3:
					Util.drawClipped(Resources.spriteSlotE.get(17), x+offsetX+frame, y+offsetY-frame, 34*frame, 0, 34, 34);
					Util.drawClipped(Resources.spriteSlotE.get(20), x+offsetX+10+frame, y+offsetY+5-frame, 18, 0, 16, 18);
					break;
				case 5:
					Util.drawClipped(Resources.spriteSlotE.get(18), x+offsetX, y+offsetY-frame, 31*frame, 0, 31, 33);
					Util.drawClipped(Resources.spriteSlotE.get(20), x+offsetX+8, y+offsetY+7-frame, 34, 0, 15, 18);
					break;
				case 6:
					Util.drawClipped(Resources.spriteSlotE.get(19), x+offsetX+frame, y+offsetY, 41*frame, 0, 41, 33);
					Util.drawClipped(Resources.spriteSlotE.get(20), x+offsetX+16+frame, y+offsetY+7, 49, 0, 17, 17);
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
				// Types 26 to 29 map to images 30 to 33.
				g.drawImage(Resources.spriteSlotE.get(30+(type-26)),
						x+offsetX,
						y+offsetY+(frame%2),
						Graphics.LEFT|Graphics.TOP);

				ImageUtil.drawRegion(g, Resources.spriteSlotB.get(16),
						  x+offsetX+(width/2),
						  y+offsetY+height/2,
						  20*(frame/2), 0, 20, (frame/2==0) ? 18 : 23, Graphics.VCENTER|Graphics.HCENTER);
			}
		} break;

		case 30: {

			if(triggered)
			{
				Util.drawMirrored(Resources.spriteSlotE.get(22),
						x+offsetX,
						y+offsetY,
						Graphics.LEFT|Graphics.TOP);
			} else {
				g.drawImage(Resources.spriteSlotE.get(22),
						x+offsetX,
						y+offsetY,
						Graphics.LEFT|Graphics.TOP);
			}

		}
		break;
	}
	}

	/**
	 * Repeated calls with the current state do nothing, so a state is never restarted midway. Any
	 * real change restarts frame and timer from 0.
	 */
	public final void setState(byte newState) {
		if(state==newState) return;

		state = newState;
		frame = 0;
		timer = 0;
	}

	public final void reset() {

		timer = 0;
		state = 0;
		frame = 0;
		visible = true;
		triggered = false;

		dead = false;

		velX = 0;
		velY = 0;

		// Must stay in step with the range rules in setup: a negative offset starts at the max
		// end, a positive one at the min end. The constructors without offsets leave
		// offsetX/offsetY at 0, so their sprites go back to startX/startY.
		if(offsetX<0) {
			x = maxX;
			facing = 1;
		} else if(offsetX>0) {
			x = minX;
			facing = 0;
		} else {
			x = startX;
			facing = 1;
		}

		if(offsetY>0) {
			y = minY;
			facing = 3;
		} else if(offsetY<0) {
			y = maxY;
			facing = 2;
		} else {
			y = startY;
		}

		// Facing is not forced to 1 here when both offsets are zero. It already came out as 1 from
		// the X branch.
		if(offsetX==0&&offsetY==0) {
			isMoving = false;

		} else {
			isMoving = true;
		}

	}

	public boolean
	talking=false,
	flag = false,
	dead = false;

	/**
	 * Returns a new {width, height} array on each call. Types without a case get {0, 0}.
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

	private static final int[][] attackFrames = new int[][]{
	{0, 29, 28, 16},
	{32, 28, 35, 23},
	{0, 0, 41, 29},
	{41, 0, 26, 25}
	};

	/**
	 * Each row is {source x, width} of a 34 px high strip. Every row's x equals the previous x
	 * plus its width.
	 */
	private static final int[][] frameSizes = new int[][]{ //[x, dx]
	{0, 17},
	{17, 17},
	{34, 11},
	{45, 12}};
}
