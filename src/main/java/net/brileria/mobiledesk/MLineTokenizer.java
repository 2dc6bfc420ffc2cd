/*
 * Splits a StringBuffer into lines, one per getLine call, at a separator string that defaults to a
 * newline. index holds where the next line starts, so the buffer is read once from start to end,
 * and null marks the end.
 */
package net.brileria.mobiledesk;

public class MLineTokenizer
{
	private static final String SEPARATOR = "\n";

	private StringBuffer stream;
	private String separator = SEPARATOR;
	private int index = 0;
	private int startMark = 0;
	private int endMark = 0;

	public MLineTokenizer(StringBuffer stream)
	{
		this(stream, SEPARATOR);
	}
	
	public MLineTokenizer(StringBuffer stream, String separator)
	{
		this.stream = stream;
		this.separator = separator;
	}
	
   public String getLine()
   {
   	String line = null;

   	// Once index reaches the end, getLine returns null, so "a\nb\n" yields "a", "b", then null,
   	// with no trailing empty line.
   	if (index == stream.length())
   	{
   		line = null;
   	}
   	else
   	{
   		int endLine = stream.indexOf(separator, index);
   		if (endLine == -1)
   		{
				line = stream.substring(index, stream.length());
   			index = stream.length();
   		}
			else
			{
				line = stream.substring(index, endLine);
				// Skips the whole separator, which may be longer than one char.
				index = endLine + separator.length();
			}
   	}
   	return line;
   }
   
   public String getLineWithoutSpaces()
   {
   	String line = getLine();
   	// trim strips both ends, and null passes through unchanged.
   	return (line == null? null : line.trim());
   }
   
   public void setEndMark(int index)
   {
   	
   }
   
   public void setStartMark(int index)
   {
   	
   }


}
