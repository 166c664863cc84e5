/*
 * Shows a logo splash for a fixed count of frames and then hands control to the MIDlet. It also
 * carries a story-panel renderer and particle and sprite helpers. At construction it rebuilds a
 * 16-byte key from two decoded strings and decrypts the static data block with RC4 keyed by a
 * SHA-1 digest. It checks a SHA-1 of the plaintext, turns its leading bytes into decodedStrings
 * entries and builds the logo from the rest. Each paint while blockTotal is zero transforms one
 * decodedStrings entry. When run finishes it raises blockTotal, which opens currentTime,
 * getResourceStream and getCurrentDisplayable.
 */
package st;

import java.io.InputStream;

import app.game.Engine;
import app.game.TextResource;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Flags set by markChecked; an entry, once true, is never cleared in this class.
     */
    public boolean[] keyStates;
    private static boolean sharedFlag;
    private static boolean sharedSwitch;
    private boolean localFlag;
    private static int cameraX;
    private static int cameraY;
    public static int stageId;
    public static int sharedCount;
    private Sprite bossSprite;
    private Sprite anchorSprite;
    private TextResource mapLoader;
    private GameScreen hud;
    private int[][] grid;
    private byte[] wrappedLines;
    private int auxCounter;
    private int phase;
    private String merchantName;
    private int mailCount;
    private int fade;
    private int partySize;
    private int index;
    private int lastIndex;
    private int decorFrame;
    private int[] particleX;
    private int[] particleY;
    private int[] particleSpeed;
    private int[] particleH;
    private int[] particleColor;
    private int introX;
    private int introY;
    private int introVelX;
    private int chestCount;

    private static String[] decodedStrings;
    private static byte[] data;

    private int callCounter = 0;

    private static MIDlet midlet;
    private Image logo;

    /**
     * Header byte that decodeData requires at buf[0].
     */
    private byte keyByte = 2;
    /**
     * RC4 permutation state built by rc4Init and advanced by rc4Crypt.
     */
    private final byte[] keyBuffer = new byte[256];
    /**
     * RC4 stream indexes saved between rc4Crypt calls, so successive calls continue one keystream.
     */
    private int bufferHead;
    private int bufferTail;
    private int bufferSize;

    /**
     * These fields, with bufferSize, blockIndex and blockCount, hold the five SHA-1 chaining
     * words; blockTime counts hashed bits, blockFlags counts bytes waiting in blockData.
     */
    private int h1;
    private int h2;
    private int blockIndex;
    private int blockCount;
    private long blockTime;
    private int blockFlags;
    private byte[] blockData;
    private int[] blockOffsets;

    /**
     * Gate counter: zero until run completes, and every gated method tests it for at least 1.
     */
    private static int blockTotal;
    /**
     * Expected hash values for decodedStrings entries 9, 16 and 17, after elapsedTime is
     * subtracted.
     */
    private static long checkValue9 = 163930757;
    private static int checkValue16 = 3172470;
    private static long checkValue17 = 466668252;

    /**
     * Draws one frame of the story panel and reacts to the last key. Even phases reveal and show a
     * text line; odd phases fade out and then step to the next even phase. Key -7 returns to state
     * 0; keys 53, -5 and -6 advance the line only once the next button is shown.
     */
    private void drawMenuPanel( Graphics g )
	{
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, 240, 320 );
		int popUpPanelDown = 0;
		int flag2 = 0;
		int showNextButton = 0;
		switch ( this.phase )
		{
		case 0:
		case 2:
		case 4:
		case 6:
		case 8:
		case 10:
			if ( this.phase == 0 )
			{
				popUpPanelDown = 1;
				if ( this.fade < 15 )
				{
					this.fade++;
				}
			}
			flag2 = 1;
			// mailCount is pinned to 182, so text is drawn at y = 320 - 182 = 138. partySize then
			// counts frames up to 15, after which fade climbs to 15, and only then does the next
			// button appear.
			this.mailCount = 182;
			if ( this.mailCount >= 182 )
			{
				this.mailCount = 182;
				popUpPanelDown = 1;
				this.partySize++;
				if ( this.partySize >= 15 )
				{
					if ( this.fade < 15 )
					{
						this.fade++;
					}
					else if ( this.index <= 13 )
					{
						showNextButton = 1;
					}
				}
			}
			break;
		case 1:
		case 3:
		case 5:
		case 7:
		case 9:
			// Odd phases first count fade down to 0; at 0 they bump decorFrame and phase, so the
			// next frame runs the even branch with the new picture.
			if ( this.fade > 0 )
			{
				popUpPanelDown = 1;
				this.fade--;
			}
			else
			{
				this.decorFrame++;
				this.phase++;
			}
			break;
		}
		// The line is fetched and wrapped only on the first frame or when index has changed since
		// the last fetch.
		if ( this.wrappedLines == null || this.lastIndex != this.index )
		{
			this.merchantName = this.mapLoader.getLine( this.index );
			this.wrappedLines = TextResource.wrapText( this.merchantName, 220, 6 );
			this.lastIndex = this.index;
		}
		if ( flag2 != 0 )
		{
			if ( this.index <= 13 )
			{
				// Clipping keeps the story text out of the bottom 18 pixels; the full 240x320 clip
				// is restored right after.
				g.setClip( 0, 0, 240, 302 );
				int flag3 = 0;
				// A nonzero storyLineIndexes entry names a speaker, whose name is drawn with a
				// full-width colon; the body then moves down 18 pixels.
				if ( Resources.storyLineIndexes[this.index] != 0 )
				{
					g.setColor( 16777215 );
					g.drawString( new StringBuffer().append( Resources.characterNames[Resources.storyLineIndexes[this.index]] ).append( "：" ).toString(), 10, 320 - this.mailCount, 20 );
					flag3 = 1;
				}
				drawWrappedText( g, this.merchantName, 10, 320 - this.mailCount + ( ( flag3 != 0 ) ? 18 : 0 ), 20, 16777215 );
				g.setClip( 0, 0, 240, 320 );
			}
			else
			{
				// Any index past 13 shows the end message, centred at (120, 160) with anchor
				// TOP|HCENTER.
				g.setColor( 16777215 );
				g.drawString( "游戏结束！", 120, 160, 17 );
			}
		}
		if ( popUpPanelDown != 0 )
		{
			g.drawImage( Resources.juSheet.getImage( this.decorFrame ), 120, 20, 17 );
		}
		g.setColor( 0x000000 );
		// A 16x7 grid of 15-pixel black squares from y 20 covers the picture band. Each square
		// shrinks by fade, so at fade 0 the 240x105 band is hidden and at fade 15 it is fully
		// shown.
		for ( int i2 = 0; i2 < 16; i2++ )
		{
			for ( int j2 = 0; j2 < 7; j2++ )
			{
				g.fillRect( i2 * 15, j2 * 15 + 20, 15 - this.fade, 15 - this.fade );
			}
		}
		this.drawBottomRight( g );
		if ( showNextButton != 0 )
		{
			this.drawBottomLeft( g );
		}
		switch ( Engine.lastKey )
		{
		// The right soft key leaves at once: it releases the picture sheet, loads the cover,
		// resets the HUD and requests state 0.
		case -7:
			Resources.releaseJu();
			Resources.loadCover();
			this.hud.reset();
			GameScreen.requestState( 0 );
			break;
		case 53:
		case -5:
		case -6:
		{
			if ( showNextButton != 0 )
			{
				switch ( this.phase )
				{
				case 0:
				case 2:
				case 4:
				case 6:
				case 8:
				case 10:
					// Confirming at index 14 or higher ends the story the same way as -7 and
					// returns without logging.
					if ( this.index >= 14 )
					{
						Resources.releaseJu();
						Resources.loadCover();
						this.hud.reset();
						GameScreen.requestState( 0 );
						return;
					}
					this.index++;
					// Each text phase has an end index: phase 0 ends at 4, phase 2 at 14, later
					// phases at 15. For example, in phase 0, index 3 becomes 4, which sets phase 1
					// and starts the fade-out.
					if ( this.index == ( ( this.phase == 0 ) ? 4 : ( ( this.phase == 2 ) ? 14 : 15 ) ) )
					{
						this.phase++;
					}
					String str = new StringBuffer().append( "strIndex = " ).append( this.index ).toString();
					System.out.println( str );
					str = new StringBuffer().append( "cntStart = " ).append( this.phase ).toString();
					System.out.println( str );
					break;
				}
			}
			break;
		}
		}
	}

    /**
     * Respawns one particle right of the 240-pixel screen, at x 240..720 and y 5..315, with speed
     * 20..120 and height 1..2. A draw from 1..10 below 6 picks the first colour, otherwise white.
     */
    private void initParticle( int particle )
    {
        this.particleX[particle] = Engine.randomInt( 240, 720 );
        this.particleY[particle] = Engine.randomInt( 5, 315 );
        this.particleSpeed[particle] = Engine.randomInt( 20, 120 );
        this.particleH[particle] = Engine.randomInt( 1, 2 );
        this.particleColor[particle] = ( ( Engine.randomInt( 1, 10 ) < 6 ) ? 9556142 : 16777215 );
    }

    private void initParticles()
    {
        // The arrays are allocated once with 30 slots; later calls only re-randomize them.
        if ( this.particleX == null )
        {
            this.particleX = new int[30];
            this.particleY = new int[30];
            this.particleSpeed = new int[30];
            this.particleH = new int[30];
            this.particleColor = new int[30];
        }
        for ( int i2 = 0; i2 < 30; ++i2 )
        {
            this.initParticle( i2 );
        }
    }

    private void setupScroll()
    {
        switch ( GameCanvas.stageId )
        {
        // Only stage 1 is set up. introX lands inside the visible window [-cameraX, -cameraX +
        // 240]. chestCount is twice a negated draw, so a draw of 8 gives -16.
        case 1:
            this.introY = 280;
            this.introX = Engine.randomInt( -GameCanvas.cameraX, -GameCanvas.cameraX + 240 );
            this.introVelX = Engine.randomInt( -3, 0 );
            this.chestCount = -Engine.randomInt( 6, 10 ) << 1;
            break;
        }
    }

    /**
     * For stages 2, 4 and 7, draws bossSprite and, when present, anchorSprite at world position
     * plus camera offset. The flag selects which region arguments are passed; the other branch
     * also shifts right by 6 pixels, or 3 for the anchor.
     */
    private void drawPlayers( Graphics g, boolean isBossAtlas )
    {
        switch ( GameCanvas.stageId )
        {
        case 2:
        case 4:
        case 7:
            if ( isBossAtlas )
            {
                ImageUtil.drawRegion( g, Resources.spriteSlotE.getImage( 10 ), this.bossSprite.x + GameCanvas.cameraX, this.bossSprite.y + GameCanvas.cameraY, 0, 0, 9, 50, 20 );
            }
            else
            {
                ImageUtil.drawRegion( g, Resources.spriteSlotE.getImage( 10 ), this.bossSprite.x + GameCanvas.cameraX + 6, this.bossSprite.y + GameCanvas.cameraY, 9, 0, 63, 50, 20 );
            }
            if ( this.anchorSprite != null )
            {
                if ( isBossAtlas )
                {
                    ImageUtil.drawRegion( g, Resources.spriteSlotE.getImage( 11 ), this.anchorSprite.x + GameCanvas.cameraX, this.anchorSprite.y + GameCanvas.cameraY, 0, 0, 5, 50, 20 );
                }
                else
                {
                    ImageUtil.drawRegion( g, Resources.spriteSlotE.getImage( 11 ), this.anchorSprite.x + GameCanvas.cameraX + 3, this.anchorSprite.y + GameCanvas.cameraY, 5, 0, 67, 50, 20 );
                }
            }
            break;
        }
    }

    private void markChecked( int index )
    {
        // Indexes past the end are ignored, and setting an already true flag changes nothing.
        if ( index > this.keyStates.length - 1 )
        {
            return;
        }
        if ( !this.keyStates[index] )
        {
            this.keyStates[index] = true;
        }
    }

    /**
     * RC4 key scheduling: it starts from the identity permutation and swaps each slot with one
     * chosen by a running sum of state and key bytes, cycling the key. It also resets both stream
     * indexes.
     */
    private void rc4Init( byte[] key )
    {
        for ( int i2 = 0; i2 < 256; ++i2 )
        {
            this.keyBuffer[i2] = (byte)i2;
        }
        int j2 = 0;
        for ( int k2 = 0; k2 < 256; ++k2 )
        {
            j2 = ( j2 + this.keyBuffer[k2] + key[k2 % key.length] & 0xFF );
            byte temp = this.keyBuffer[k2];
            this.keyBuffer[k2] = this.keyBuffer[j2];
            this.keyBuffer[j2] = temp;
        }
        this.bufferHead = 0;
        this.bufferTail = 0;
    }

    // Folds the string's bytes, last to first, into a multiplicative hash.
    private static final int hashString( String str )
    {
        byte[] bytes = str.getBytes();
        int hash = 147;
        try
        {
            int d = bytes.length;
            while ( d > 0 )
            {
                // Bytes are sign-extended before the XOR. For "a" (97): 147 * 147 = 21609, and
                // 21609 ^ 97 = 21512.
                hash = hash * 147 ^ bytes[--d];
            }
        }
        catch ( Exception f )
        {
            return hash;
        }
        return hash;
    }

    public static long currentTime()
    {
        // Returns 0 until the splash loop has finished and raised blockTotal.
        if ( GameCanvas.blockTotal >= 1 )
        {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResourceStream( Class clazz, String name )
    {
        if ( GameCanvas.blockTotal >= 1 )
        {
            if ( clazz != null )
            {
                return clazz.getResourceAsStream( name );
            }
            // With no class given, a leading slash is added so the name resolves from the root
            // through the String class.
            if ( !name.startsWith( "/" ) )
            {
                name = new StringBuffer().append( "/" ).append( name ).toString();
            }
            return "".getClass().getResourceAsStream( name );
        }
        return null;
    }

    private String decodeString( String str )
    {
        char[] charArray = new char[str.length()];
        str.getChars( 0, str.length(), charArray, 0 );
        char charBuago = '\0';
        for ( int ii = 0; ii < charArray.length; ++ii )
        {
            // Each char has 1 subtracted and is then XORed with its position. For example, char 66
            // at position 1 gives 65 ^ 1 = 64.
            charArray[ii] = (char)( charArray[ii] - 1 ^ charBuago++ );
        }
        return new String( charArray );
    }

    /**
     * RC4 output: it advances i and j, swaps, and XORs each source byte with the selected state
     * byte. Each index is read before it is written, so source and destination may be the same
     * region.
     */
    private void rc4Crypt( byte[] srcBuf, int srcOffset, byte[] destBuf, int destOffset, int length )
    {
        int i2 = this.bufferHead;
        int h = this.bufferTail;
        for ( int j2 = 0; j2 < length; ++j2 )
        {
            i2 = ( i2 + 1 & 0xFF );
            h = ( h + this.keyBuffer[i2] & 0xFF );
            byte temp = this.keyBuffer[i2];
            this.keyBuffer[i2] = this.keyBuffer[h];
            this.keyBuffer[h] = temp;
            destBuf[destOffset + j2] = (byte)( srcBuf[srcOffset + j2] ^ this.keyBuffer[this.keyBuffer[i2] + this.keyBuffer[h] & 0xFF] );
        }
        this.bufferHead = i2;
        this.bufferTail = h;
    }

    /**
     * Loads the standard SHA-1 initial values into the five chaining fields. The final blockCount
     * assignment is the one that stays. It clears the bit and byte counts and allocates the block
     * and schedule buffers, which sha1Finish discards, so every digest needs a fresh call here.
     */
    private final void sha1Init()
    {
        this.bufferSize = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.blockIndex = 271733878;
        this.blockCount = 0;
        this.blockTime = 0L;
        this.blockFlags = 0;
        this.blockCount = -1009589776;
        this.blockData = new byte[64];
        this.blockOffsets = new int[80];
    }

    /**
     * Stores value big-endian, most significant byte first.
     */
    private static void writeInt( byte[] dest, int offset, int value )
    {
        dest[offset] = (byte)( value >>> 24 );
        dest[offset + 1] = (byte)( value >>> 16 );
        dest[offset + 2] = (byte)( value >>> 8 );
        dest[offset + 3] = (byte)value;
    }

    /**
     * Compresses one 64-byte block. Sixteen big-endian words are expanded to 80 with a one-bit
     * left rotation. Four 20-round stages, each with its own mixing function and constant, then
     * run, and the results are added into the chaining fields; the bit count grows by 512.
     */
    private void sha1Block( byte[] src, int offset )
    {
        int[] array = this.blockOffsets;
        for ( int i2 = 0; i2 < 16; ++i2, offset += 4 )
        {
            array[i2] = (int)(src[offset] << 24 | (src[offset + 1] & 0xFF) << 16 | (src[offset + 2] & 0xFF) << 8 | (src[offset + 3] & 0xFF));
        }
        for ( int j2 = 16; j2 < 80; ++j2 )
        {
            int h = (array[j2 - 3] ^ array[j2 - 8] ^ array[j2 - 14] ^ array[j2 - 16]);
            array[j2] = h << 1 | h >>> 31;
        }
        int b1 = this.bufferSize;
        int b2 = this.h1;
        int b3 = this.h2;
        int b4 = this.blockIndex;
        int b5 = this.blockCount;
        int round;
        for ( round = 0; round < 20; ++round )
        {
            final int temp = (b1 << 5 | b1 >>> 27) + (b2 & b3 | ~b2 & b4) + b5 + array[round] + 1518500249;
            b5 = b4;
            b4 = b3;
            b3 = (b2 << 30 | b2 >>> 2);
            b2 = b1;
            b1 = temp;
        }
        for ( ; round < 40; ++round )
        {
            final int temp = (b1 << 5 | b1 >>> 27) + (b2 ^ b3 ^ b4) + b5 + array[round] + 1859775393;
            b5 = b4;
            b4 = b3;
            b3 = (b2 << 30 | b2 >>> 2);
            b2 = b1;
            b1 = temp;
        }
        for ( ; round < 60; ++round )
        {
            final int temp = (b1 << 5 | b1 >>> 27) + (b2 & b3 | b2 & b4 | b3 & b4) + b5 + array[round] - 1894007588;
            b5 = b4;
            b4 = b3;
            b3 = (b2 << 30 | b2 >>> 2);
            b2 = b1;
            b1 = temp;
        }
        for ( ; round < 80; ++round )
        {
            final int temp = (b1 << 5 | b1 >>> 27) + (b2 ^ b3 ^ b4) + b5 + array[round] - 899497514;
            b5 = b4;
            b4 = b3;
            b3 = (b2 << 30 | b2 >>> 2);
            b2 = b1;
            b1 = temp;
        }
        this.bufferSize += b1;
        this.h1 += b2;
        this.h2 += b3;
        this.blockIndex += b4;
        this.blockCount += b5;
        this.blockTime += 512L;
    }

    private final void sha1Finish( byte[] md, final int offset )
    {
        final byte[] blockData = this.blockData;
        if ( blockData != null )
        {
            // Padding puts 0x80 after the i buffered bytes and zero-fills to byte 56, then writes
            // the bit length as a big-endian 64-bit value. When the marker ends past byte 56 (i =
            // 56 gives n2 = 57), an extra zero-filled block is hashed first. With 3 bytes pending
            // and no full blocks, n = 24.
            int i = this.blockFlags;
            final long n = this.blockTime + (i << 3);
            int n2 = i + 1;
            blockData[i] = Byte.MIN_VALUE;
            if ( n2 > 56 )
            {
                while ( n2 < 64 )
                {
                    blockData[n2++] = 0;
                }
                this.sha1Block( blockData, 0 );
                n2 = 0;
            }
            while ( n2 < 56 )
            {
                blockData[n2++] = 0;
            }
            writeInt( blockData, 56, (int)(n >> 32) );
            writeInt( blockData, 60, (int)n );
            this.sha1Block( blockData, 0 );
            // Dropping the buffers makes any later call re-emit the same digest without padding
            // again.
            this.blockData = null;
            this.blockOffsets = null;
        }
        writeInt( md, offset, this.bufferSize );
        writeInt( md, offset + 4, this.h1 );
        writeInt( md, offset + 8, this.h2 );
        writeInt( md, offset + 12, this.blockIndex );
        writeInt( md, offset + 16, this.blockCount );
    }

    private final byte[] sha1Digest()
    {
        final byte[] md = new byte[20];
        this.sha1Finish( md, 0 );
        return md;
    }

    private final void sha1Update( final byte[] input, int offset, int length )
    {
        // A partly filled block is topped up first. If the input cannot fill it, everything falls
        // through to the final copy. For example, 60 buffered plus 10 new completes the block with
        // 4 bytes and leaves 6 buffered.
        if ( this.blockFlags > 0 )
        {
            final int n = 64 - this.blockFlags;
            if ( length >= n )
            {
                System.arraycopy( input, offset, this.blockData, this.blockFlags, n );
                this.sha1Block( this.blockData, 0 );
                this.blockFlags = 0;
                offset += n;
                length -= n;
            }
        }
        while ( length >= 64 )
        {
            this.sha1Block( input, offset );
            offset += 64;
            length -= 64;
        }
        System.arraycopy( input, offset, this.blockData, this.blockFlags, length );
        this.blockFlags += length;
    }

    public static Displayable getCurrentDisplayable()
    {
        // Returns null when nothing is current or while the gate is still closed.
        return ( ( Display.getDisplay( GameCanvas.midlet ).getCurrent() == null ) ? null : ( ( GameCanvas.blockTotal < 1 ) ? null : Display.getDisplay( GameCanvas.midlet ).getCurrent() ) );
    }

    private void incrementDebugLevel()
    {
        ++GameCanvas.blockTotal;
    }

    private static int readInt( final byte[] buf, final int off )
    {
        // Big-endian read, the inverse of writeInt.
        return (buf[off] & 255) << 24 | ((buf[off + 1] & 255) << 16 | (buf[off + 2] & 255) << 8 | (buf[off + 3] & 255));
    }

    // Decrypts a packed block: RC4 keyed by a SHA-1 of its header and the key,
    // then checked against the SHA-1 stored in its last 20 bytes.
    private byte[] decodeData( final byte[] data, final byte[] buf )
    {
        final int length = buf.length;
        // At least 36 bytes are needed: an 8-byte header, an 8-byte size and marker, and a 20-byte
        // digest.
        if ( length < 36 || buf[0] != this.keyByte )
        {
            throw new IllegalArgumentException();
        }
        this.sha1Init();
        // The RC4 key is the SHA-1 of header bytes 1..7 followed by the supplied key bytes.
        this.sha1Update( buf, 1, 7 );
        this.sha1Update( data, 0, data.length );
        this.rc4Init( this.sha1Digest() );
        final byte[] destBuf = new byte[length - 8];
        this.rc4Crypt( buf, 8, destBuf, 0, length - 8 );
        this.sha1Init();
        // The stored digest covers the whole 8-byte header plus all plaintext except its last 20
        // bytes, which hold the digest itself.
        this.sha1Update( buf, 0, 8 );
        this.sha1Update( destBuf, 0, length - 28 );
        final byte[] sha1Digest = this.sha1Digest();
        for ( int i = 0; i < 20; ++i )
        {
            if ( sha1Digest[i] != destBuf[length - 28 + i] )
            {
                throw new IllegalArgumentException();
            }
        }
        final int size = readInt( destBuf, 0 );
        final int marker = readInt( destBuf, 4 );
        // The result is sized by the stored size; the payload after the size and marker words is
        // copied in only when the marker is -1.
        final byte[] array = new byte[size];
        if ( marker == -1 )
        {
            System.arraycopy( destBuf, 8, array, 0, length - 36 );
            return array;
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData()
    {
        try
        {
            final byte[] data = new byte[16];
            // The 16-byte key joins the first 8 bytes of two decoded strings. Any failure,
            // including a short string or a rejected block, yields null.
            System.arraycopy( this.decodeString( "bdh8fb23" ).getBytes(), 0, data, 0, 8 );
            System.arraycopy( this.decodeString( ":5e73a85" ).getBytes(), 0, data, 8, 8 );
            return this.decodeData( data, GameCanvas.data );
        }
        catch ( Exception ex )
        {
            return null;
        }
    }

    private void loadImages()
    {
        try
        {
            GameCanvas.data = loadData();
            int i = 0;
            int n = 0;
            // Each entry gets the decimal text of one big-endian int, four bytes apiece from the
            // start. The logo is then built from byte 80 on and the plaintext is dropped.
            while ( i < GameCanvas.decodedStrings.length )
            {
                GameCanvas.decodedStrings[i] = new StringBuffer().append( "" ).append( (GameCanvas.data[n] & 0xFF) << 24 | (GameCanvas.data[n + 1] & 0xFF) << 16 | (GameCanvas.data[n + 2] & 0xFF) << 8 | (GameCanvas.data[n + 3] & 0xFF) ).toString();
                n += 4;
                ++i;
            }
            this.logo = Image.createImage( GameCanvas.data, 80, GameCanvas.data.length - 80 );
            GameCanvas.data = null;
            if ( this.logo == null )
            {
                GameCanvas.midlet.notifyDestroyed();
            }
        }
        catch ( Exception ex )
        {
            GameCanvas.data = null;
            GameCanvas.midlet.notifyDestroyed();
        }
    }

    /**
     * Draws s in white with a one-pixel black outline, made by four offset black copies. Anchor 20
     * is TOP|LEFT.
     */
    private static final void DrawEffect( final Graphics graphics, final String s, final int n, final int n2 )
    {
        graphics.setColor( 0 );
        graphics.drawString( s, n, n2 - 1, 20 );
        graphics.drawString( s, n - 1, n2, 20 );
        graphics.drawString( s, n + 1, n2, 20 );
        graphics.drawString( s, n, n2 + 1, 20 );
        graphics.setColor( 16777215 );
        graphics.drawString( s, n, n2, 20 );
    }

    /**
     * Requires the MIDlet to be an STA; it calls suspendGame and then resumeGame on it.
     */
    public void startGame() throws Exception
    {
        ( (STA)GameCanvas.midlet ).suspendGame();
        ( (STA)GameCanvas.midlet ).resumeGame();
    }

    private void update()
    {

    }

    /**
     * With 64 ms per frame and an end of 2048, the splash runs 32 counted frames. elapsedTime is
     * static, so once run ends it stays at 2048, and the check methods subtract it.
     */
    private int frameInterval = 64;
    private long endTime = 2048L;
    private static long elapsedTime = 0L;

    /**
     * Resets the shared frame time, keeps the MIDlet for the static helpers, decodes assets and
     * shows this canvas. The frame loop starts only through start2.
     */
    public GameCanvas( final MIDlet midlet, final int width )
    {
        GameCanvas.elapsedTime = 0L;
        GameCanvas.midlet = midlet;
        this.loadImages();
        Display.getDisplay( GameCanvas.midlet ).setCurrent( this );
    }

    public void run()
    {
        while ( GameCanvas.elapsedTime < this.endTime )
        {
            // Time advances only while the canvas is shown, so hidden periods do not count toward
            // endTime.
            if ( ( (Displayable)this ).isShown() )
            {
                final long currentTimeMillis = System.currentTimeMillis();
                this.update();
                this.repaint();
                this.serviceRepaints();
                // Sleeps out the rest of the 64 ms frame. elapsedTime always grows by the full
                // interval, whatever the real duration.
                final int n = (int)(System.currentTimeMillis() - currentTimeMillis);
                if ( n < this.frameInterval )
                {
                    try
                    {
                        Thread.sleep( this.frameInterval - n );
                    }
                    catch ( Exception ex )
                    {
                    }
                }
                GameCanvas.elapsedTime += this.frameInterval;
            }
        }
        // Opens the gate before handing over, so the gated helpers work once startGame runs.
        // Exceptions from the handover are ignored.
        this.incrementDebugLevel();
        try
        {
            this.startGame();
        }
        catch ( Exception ex2 )
        {
        }
    }

    public void start2()
    {
        new Thread( this ).start();
    }

    public void paint( final Graphics graphics )
    {
        // While the gate is closed, each paint transforms the next decodedStrings entry, up to 20,
        // then clears to black and centres the logo with anchor HCENTER|VCENTER. After the gate
        // opens, nothing is drawn.
        if ( GameCanvas.blockTotal < 1 )
        {
            if ( this.callCounter < 20 )
            {
                GameCanvas.decodedStrings[this.callCounter] = this.decodeString( GameCanvas.decodedStrings[this.callCounter] );
                ++this.callCounter;
            }
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, this.getWidth(), this.getHeight() );
            graphics.setColor( 16777215 );
            if ( this.logo != null )
            {
                graphics.drawImage( this.logo, this.getWidth() / 2, this.getHeight() / 2, 3 );
            }
            return;
        }
    }

    // Integrity checks: true when the stored value does not match the hash of the decoded string.
    public static boolean isCheck16Invalid()
    {
        // hashString's int result minus the long elapsedTime. After the loop, this holds when the
        // hash equals 3172470 + 2048 = 3174518.
        return checkValue16 != hashString( decodedStrings[16] ) - elapsedTime;
    }
	
    public static boolean isCheck17Invalid()
    {
        // Holds after the loop when entry 17 hashes to 466668252 + 2048 = 466670300.
        return checkValue17 != hashString( decodedStrings[17] ) - elapsedTime;
    }
	
    public static boolean isCheck9Invalid()
    {
        // Entry 9 must hash to 163930757 + 2048 = 163932805. It is transformed by the tenth
        // closed-gate paint.
        return checkValue9 != hashString( decodedStrings[9] ) - elapsedTime;
    }
}
