/*
 * Loads a text table from a stream: a line count, one length byte per line, then a UTF-8 block
 * split into lines at the summed lengths. wrapText separately measures where a string must break
 * to fit a pixel width.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextResource 
{
  private int      lineCount;
  private String[] lines;
  
  public TextResource(DataInputStream in) throws IOException 
  {
    this.lineCount=in.readUnsignedShort();

	DebugLog.logValue( "lines" , lineCount );
	
	int[] lineStarts = new int[this.lineCount+1];
	for (int i = 1; i <= this.lineCount; i++  )
	{
      // Prefix sums of the lengths: lengths 3 and 5 give starts 0, 3, 8, counted in decoded
      // characters.
      lineStarts[i] = lineStarts[i - 1] + in.readUnsignedByte();
    }
    byte[] text = new byte[in.readInt()];
    in.readFully(text, 0, text.length);
    String str = new String(text, 0, text.length, "UTF-8");
    
    this.lines = new String[this.lineCount];
    for (int i = 0; i < this.lineCount; i++) 
    {
      this.lines[i] = str.substring(lineStarts[i], lineStarts[i + 1]);
    }
    
    DebugLog.logTagged("Load", "Text File End, Lines = " + this.lineCount);
    
    System.gc();
  }
  
  public final String getLine(int i) 
  {
    if (i < 0 || i >= this.lineCount) return "";
    return this.lines[i];
  }
  
  /**
   * Result byte 0 holds the line count and bytes 1.. hold each line's length; a line grows one
   * character at a time until the next one would exceed width.
   */
  public static byte[] wrapText(String str, int width, int lineChars) 
  {
    int strLen=str.length();

    int lineStart=0,minChars=lineChars,lineNo=0;
    byte[] lineLengths=new byte[strLen/lineChars+2];
    while(true)
    {
    	if(strLen<=lineStart+lineChars)
    	{
    		lineLengths[++lineNo]=(byte)(strLen-lineStart);
    		lineLengths[0]=(byte)lineNo;
    		break;
    	}
        if(GameCanvas.font.substringWidth(str,lineStart,lineChars+1)>width)
    	{
        	lineLengths[++lineNo]=(byte)lineChars;
        	lineStart+=lineChars;

        	lineChars=minChars;
    	}
    	else lineChars++;

    }
    return lineLengths;
  }
}
