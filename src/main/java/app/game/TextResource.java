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
	
	int[] lineSize = new int[this.lineCount+1];
	for (int i = 1; i <= this.lineCount; i++  )
	{
      // Running totals of line lengths: lengths 3 and 5 give offsets 0, 3, 8.
      lineSize[i] = lineSize[i - 1] + in.readUnsignedByte();
    }
    byte[] text = new byte[in.readInt()];
    in.readFully(text, 0, text.length);
    String str = new String(text, 0, text.length, "UTF-8");
    
    this.lines = new String[this.lineCount];
    for (int i = 0; i < this.lineCount; i++) 
    {
      this.lines[i] = str.substring(lineSize[i], lineSize[i + 1]);
    }
    
    DebugLog.logTagged("Load", "Text File End, Lines = " + this.lineCount);
    
    System.gc();
  }
  
  public final String getLine(int i) 
  {
    // Out-of-range lines give an empty string.
    if (i < 0 || i >= this.lineCount) return "";
    return this.lines[i];
  }
  
  public static byte[] wrapText(String str, int width, int charWidth) 
  {
    int strLen=str.length();

    int r=0,t=charWidth,x=0;
    // Entry 0 holds the line count and entries 1.. hold characters per line. A line grows one
    // character at a time until one more would exceed width.
    byte[] ltl=new byte[strLen/charWidth+2];
    while(true)
    {
    	if(strLen<=r+charWidth)
    	{
    		ltl[++x]=(byte)(strLen-r);
    		ltl[0]=(byte)x;
    		break;
    	}
        if(GameCanvas.font.substringWidth(str,r,charWidth+1)>width)
    	{
        	ltl[++x]=(byte)charWidth;
        	r+=charWidth;

        	charWidth=t;
    	}
    	else charWidth++;

    }
    return ltl;
  }
}
