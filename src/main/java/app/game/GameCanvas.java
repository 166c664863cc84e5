/*
 * A full-screen game canvas whose run loop repaints about every 70 ms until stop() is called, and
 * then ends the MIDlet. Each paint first steps a logo loading sequence, then hands every later
 * frame to GameScreen, exposing each key press through key for one frame. Static helpers draw
 * through the Graphics that is set only during paint, play sound through one shared SoundPlayer,
 * and give random ints and wrapped indices. They also read and write a 139-byte save buffer kept
 * in a record store, which loadRecord must fill before any save read or write.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.resource.PackedImageBank;
import game.GameScreen;
import game.STA;

public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Steps the logo sequence 0, 10, 1, 20, 2; any negative value means loading is over and game
	 * frames run.
	 */
	private int loadState            			= 0;

	/**
	 * Set at the start of paint and cleared at its end, so the static draw helpers work only
	 * inside a paint call.
	 */
	public static Graphics  	    graphics        = null;
	/**
	 * One Sprite shared by all draw helpers, created in the first paint around a 10x10 placeholder
	 * image that each helper restores after drawing.
	 */
	public static Sprite            sprite;
	public static Image             tempImage;
	private Image                   logo_L,logo_R;

	public static final Font  		font            = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int              pressedKey;
	public static int               key;
	private static int              releasedKey;
	public static int               delayKey;
	private static int              delayCount;        //frames since the last key press
	private static boolean          isStop;
	private static boolean          pausing;
	private static boolean          start_ok          =false;

	private static GameScreen     	gameScreen;

	private static SoundPlayer   	soundPlayer      = null;
	private static boolean       	isPlayMusic      = false;
	public static int            	volume           = 80;

	private static Random         	rnd					;
	private static byte[] stgBuffer;

	public GameCanvas()
	{
		gameScreen       	= new GameScreen(this);
		// 0x0FFFFFFF serves as "no key" in all key fields.
		pressedKey       	=
		key              	=
		releasedKey      	= 0x0FFFFFFF;
		delayKey         	= 0x0FFFFFFF;
		delayCount       	= 0;
		isStop           	= false;

		rnd              	= new Random(game.GameCanvas.currentTime());
		start_ok=true;
		// pausing is static, so a pause flagged by hideNotify before construction is cleared here.
		if( pausing ) resume();
	}

	public static void stop()
	{
		isStop=true;	
	}

	/**
	 * Frame time is taken before repaint, so each pass lasts at least 70 ms however long painting
	 * takes; an exception also leaves the loop and destroys the MIDlet.
	 */
	public final synchronized void run()
	{
		try
		{

			while (!isStop){

				long	time	= game.GameCanvas.currentTime();
				repaint();
				while (time + 70 > game.GameCanvas.currentTime())
				{	Thread.yield();}
			}
		}
		catch (Exception ex){}

		STA.instance.notifyDestroyed();
	}

	//================================================================
	public final void showNotify(){}

	private static void resume()
	{
		// Only a looping track is restarted. startSound never sets isPlayMusic, so one-shot
		// sounds stay stopped.
		if( pausing && volume!=0 && soundPlayer!=null && isPlayMusic )
			startMusic(soundPlayer);
		// Held keys are dropped so a key held across the pause does not stay pressed.
		pausing=false;
		if(gameScreen!=null)
			gameScreen.clearHeldKeys();
	}

	/**
	 * soundPlayer and isPlayMusic are kept, so resume can restart a looping track.
	 */
	public final void hideNotify()
	{
		pausing         =true;
		if(soundPlayer!=null)
		{
			try
			{	soundPlayer.stop();}
			catch (Exception ex){}
		}
	}

	//================================================================
	protected final void keyPressed(int keyCode)
	{
		delayKey	= pressedKey = keyCode;
		// delayCount then counts frames in paint from this press.
		delayCount	= 0;

		gameScreen.forwardKeyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		releasedKey = keyCode;
		gameScreen.forwardKeyReleased(keyCode);
	}

	public final void paint(Graphics g)
	{
		GameCanvas.graphics=g;
		if (sprite == null)
		{	
			tempImage = Image.createImage(10, 10);
			sprite   = new Sprite(tempImage);
		}
		g.setClip(0, 0, 240, 320);
		g.setFont(font);
		// While paused only the pause screen is drawn, and all pending key state is discarded each
		// frame.
		if( pausing && start_ok)
		{
			GameScreen.drawPause();
			//the left soft key resumes the game
			if (pressedKey == -6)
			{
				resume();
			}
			pressedKey = 0x0FFFFFFF;
			delayKey = 0x0FFFFFFF;
			releasedKey = 0x0FFFFFFF;
			return;
		}
		if( loadState < 0 )
		{
			gameScreen.switchState();
			// pressedKey is cleared right after being copied, so key shows each press for exactly
			// one frame.
			key = pressedKey;
			pressedKey = 0x0FFFFFFF; 
			gameScreen.paint(g);
			delayCount++;
			// Any release clears delayKey too, so delayKey holds the last press only until a key
			// is released.
			if (releasedKey != 0x0FFFFFFF)
				releasedKey = delayKey = 0x0FFFFFFF;
		}
		else
		{
			try
			{	
				if(logo_L==null)
				{
					// The bank yields the left logo image first, then the right one.
					PackedImageBank imgList	= new PackedImageBank("logo",0,0);
					logo_L 					= imgList.nextImage();
					logo_R 					= imgList.nextImage();
					imgList.closeStream();
				}
				fillScreen(0xFFFFFF);
				// Two regions of logo_L: a 116x77 region from source x 0 at (62,59), and a 61x77
				// region from source x 116 at (27,195).
				drawClipped(logo_L,	62,		59,		0,		0,		116,	77);
				drawClipped(logo_L,	27,		195,	116,	0,		61,		77);

				switch(loadState)
				{
				case 0 :
					loadState=10;
					break;
				case 10:
					
					GameScreen.frame=5;
					loadState=1;
					break;
				
				case 1:
					// logo_R slides left 25 pixels per frame: frame 5 draws at x 242, frame 0 at x
					// 117, and the step after frame reaches -1 moves to state 20.
					g.drawImage(logo_R,117 + 25*GameScreen.frame, 206, Graphics.TOP | Graphics.LEFT);
					if( --GameScreen.frame<0 )
					{
						loadState=20;
					}
					break;
				case 2:
					g.drawImage(logo_R,117 , 206, Graphics.TOP | Graphics.LEFT);
					if(++GameScreen.subFrame==10)
					{
						
						// Logo images are released before the game state is requested; -100 ends
						// loading for good.
						logo_L=logo_R=null;
						System.gc();
						GameScreen.requestState(5);
						loadState=-100;
					}
					break; 
				case 20:
					g.drawImage(logo_R,117 , 206, Graphics.TOP | Graphics.LEFT);
					loadState=2;
					break;
				
				}
			}
			catch (Exception ex)
			{
				System.out.println("Loading Err @ " + loadState );
				ex.printStackTrace();
			}
			// Keys pressed during loading are discarded.
			pressedKey = 0x0FFFFFFF;

		}
		GameCanvas.graphics=null;
	}

	//----------- Screen Coordinate -----------
	public static void fillScreen(int color)
	{

		graphics.setColor(color);
		graphics.fillRect(0,0,240,320);
	}

	/**
	 * Draws the w-by-h region at (sx,sy) of image at (x,y) by clipping and offsetting the image;
	 * the clip is then reset to the full screen, not to its earlier value.
	 */
	public static void drawClipped(Image image, int x, int y, int sx, int sy, int w, int h)
	{
		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, x-sx, y-sy, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 240, 320);
	}
	/**
	 * Turns the anchor into a top-left corner: a 20x10 image drawn at (100,50) with HCENTER|BOTTOM
	 * lands at (90,40).
	 */
	public static void drawImage(Image image, int x, int y, int anchor, int trans)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int _x = x;
		int _y = y;
		switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT))
		{
		case Graphics.HCENTER:
			_x -= w >> 1;
			break;
		case Graphics.RIGHT:
			_x -= w;
			break;
		}
		switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM))
		{
		case Graphics.VCENTER:
			_y -= h >> 1;
			break;
		case Graphics.BOTTOM:
			_y -= h;
		}

		sprite.setImage(image,w,h);
		sprite.setTransform(trans);
		sprite.setPosition(_x, _y);
		sprite.paint(graphics);
		// Restoring the placeholder and TRANS_NONE leaves the shared sprite free of the caller's
		// image and ready for the next helper.
		sprite.setImage(tempImage,10,10);
		sprite.setTransform(Sprite.TRANS_NONE);
	}

	public static void drawImage(Image image, int x, int y, int trans)
	{
		drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, trans);
	}

	/**
	 * Same anchor math as drawImage, drawn mirrored left to right.
	 */
	public static void drawMirrored(Image image, int x, int y, int anchor)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int _x = x;
		int _y = y;
		sprite.setImage(image,w,h);
		switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT))
		{
		case Graphics.HCENTER:
			_x -= w >> 1;
			break;
		case Graphics.RIGHT:
			_x -= w;
			break;
		}
		switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM))
		{
		case Graphics.VCENTER:
			_y -= h >> 1;
			break;
		case Graphics.BOTTOM:
			_y -= h;
		}
		sprite.setTransform(Sprite.TRANS_MIRROR);
		sprite.setPosition(_x, _y);
		sprite.paint(graphics);
		sprite.setImage(tempImage,10,10);
		sprite.setTransform(Sprite.TRANS_NONE);
	}

	/**
	 * Same anchor math, drawn with TRANS_MIRROR_ROT180, which flips the image top to bottom.
	 */
	public static void drawFlipped(Image image, int x, int y, int anchor)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int _x = x;
		int _y = y;
		sprite.setImage(image,w,h);
		switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT))
		{
		case Graphics.HCENTER:
			_x -= w >> 1;
			break;
		case Graphics.RIGHT:
			_x -= w;
			break;
		}
		switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM))
		{
		case Graphics.VCENTER:
			_y -= h >> 1;
			break;
		case Graphics.BOTTOM:
			_y -= h;
		}
		sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
		sprite.setPosition(_x, _y);
		sprite.paint(graphics);
		sprite.setImage(tempImage,10,10);
		sprite.setTransform(Sprite.TRANS_NONE);
	}

	//----------Basic Process----------

	public static void startMusic(SoundPlayer player)
	{
		// A volume of 0 mutes all sound. Any current sound is stopped before a new one starts.
		if(volume==0) return;
		stopEffect();
		if(player==null)
			return;
		try
		{
			// The player becomes current only if prepare succeeds; failures are ignored silently.
			if (player.prepare())
			{
				player.playLooped();
				soundPlayer = player;
				isPlayMusic = true;
			}
		}
		catch(Exception e){}
	}

	/**
	 * Plays once; isPlayMusic stays false after stopEffect, so resume does not restart it.
	 */
	public static void startSound(SoundPlayer player)
	{
		if(volume==0) return;
		stopEffect();
		if(player==null)
			return;
		try
		{
			if (player.prepare())
			{
				player.playOnce();
				soundPlayer = player;
			}
		}
		catch(Exception e){}
	}

	public static void stopEffect()
	{
		if(soundPlayer!=null)
		{
			try
			{	soundPlayer.stop();}
			catch (Exception ex){}
			soundPlayer=null;
		}
		// Cleared even when no player was set, so resume will not restart anything.
		isPlayMusic=false;
	}

	public static int randomInt(int s,int e)
	{	
		if( e-s+1 == 0 )
		{
			DebugLog.logTagged("Warning", "NextInt max - min + 1 == 0");
			return s;
		}		
		// Result lies in s..e inclusive: randomInt(3,5) gives 3, 4 or 5. The guard avoids a zero
		// divisor.
		return (Math.abs(rnd.nextInt())%(e-s+1)) + s;	
	}

	/**
	 * Wraps forward: index 4 with max 5 gives 0.
	 */
	public static int addIndex(int index, int max,boolean overFlow)
	{
		index++;
		if( index>=max )	index=0;
		return index;
	}

	/**
	 * Wraps backward: index 0 with max 5 gives 4.
	 */
	public static int subIndex(int index, int max,boolean overFlow)
	{
		index--;
		if( index<0)	index=max-1;
		return index;
	}

	/**
	 * Overwrites record 1 with the whole buffer, so loadRecord must have run first to create the
	 * record and the buffer.
	 */
	public static void saveRecord()
	{
		System.out.println("RMS ---- SaveFile " );
		RecordStore recordStore = null;
		try
		{
			if( (recordStore = RecordStore.openRecordStore("dlampi_v3", true)) == null )
				return;
			recordStore.setRecord(1, stgBuffer, 0, stgBuffer.length);
			if( recordStore != null )
			{
				recordStore.closeRecordStore();
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		System.out.println("RMS ---- SaveFile END");
	}

	public static void loadRecord()
	{
		System.out.println("RMS ---- LoadData");
		RecordStore recordStore = null;
		try
		{
			if( (recordStore = RecordStore.openRecordStore("dlampi_v3", true)) == null )
				return;
			if( recordStore.getNumRecords() == 0 )
			{
				System.out.println("RMS ---- LoadData: FirstRun");
				stgBuffer = null;
				// On a fresh store a zeroed 139-byte buffer becomes record 1, the first ID the
				// store assigns.
				stgBuffer = new byte[139];
				recordStore.addRecord(stgBuffer, 0, 139);
			}
			else
			{
				stgBuffer = null;
				stgBuffer = recordStore.getRecord(1);
			}
			if( recordStore != null )
			{
				recordStore.closeRecordStore();
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		System.out.println("RMS ---- LoadData END");
	}

	/**
	 * Reads the single byte at index >> 4, ignoring the low 4 bits: index 0x53 reads byte 5; past
	 * the buffer it returns 0.
	 */
	public static byte 读存档(int index)
	{
		int byteIndex;
		if( (byteIndex = index >> 4) < 139 )
		{
			return stgBuffer[byteIndex];
		}
		return 0;
	}

	//index packs the start byte in its upper bits and the value size in bytes in its low 4 bits
	public static int readSaveBits(int index, int element)
	{
		// Low 4 bits give the byte count and also scale the start, little-endian. With index 0x53
		// and element 2 it reads 3 bytes from 5 + 2*3 = 11, so bytes 11..13, stopping at
		// byte 139.
		int value = 0;
		int valueBytes = index & 0x0F;
		int byteIndex;
		if( (byteIndex = (index >> 4) + element * valueBytes) >= 139 )
		{
			return 0;
		}
		int byteNo;
		for( byteNo = 0; byteIndex < 139 && byteNo < valueBytes; byteIndex++, byteNo++ )
		{
			// Byte n is shifted left by 8*n, so the first byte read becomes the lowest byte of the
			// result.
			value |= ((0xFF & stgBuffer[byteIndex]) << (byteNo << 3));
		}
		return value;
	}

	/**
	 * Writes one byte at index >> 4; writes past the buffer are dropped.
	 */
	public static void 写存档(byte val, int index)
	{
		int byteIndex;
		if( (byteIndex = index >> 4) < 139 )
		{
			stgBuffer[byteIndex] = val;
		}
	}

	public static void writeSaveBits(int value, int index, int element)
	{
		int valueBytes = index & 0x0F;
		int byteIndex;
		// Uses the same layout as readSaveBits, so a value written here reads back with the same
		// index and element.
		if( (byteIndex = (index >> 4) + element * valueBytes) >= 139 )
		{
			return;
		}
		int position;
		for( position = 0; byteIndex < 139 && position < valueBytes; byteIndex++, position++ )
		{
			// Stores the low byte first and shifts value right, so bytes past the buffer end are
			// dropped.
			stgBuffer[byteIndex] = (byte) (0xFF & value);
			value >>= 8;
		}
	}
}
