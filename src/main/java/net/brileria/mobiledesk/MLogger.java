/*
 * Static logger that builds one line with an optional timestamp and, when HTML is set, with tt and
 * b tags, &nbsp spacing and a br break. It sends the line to one sink picked by MDefine flags:
 * standard output, the MGlobal.LOGFILE file, or an in-memory buffer that getLog returns and
 * deleteLog clears. write and writeTime log only under MDefine.DEBUG, while writeAlways skips that
 * check. writeWithoutTime prefixes a blank margin as wide as a timestamp, so follow-on lines align
 * with message text.
 */
package net.brileria.mobiledesk;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class MLogger
{
	public static final int COMMENT = 0;
	public static final int WIN32 = 1;
	public static final int RECV = 'r';
	public static final int SENDTO = 's';
	
	private static Vector stackTrace;
	public static boolean HTML = false;
	/**
	 * In-memory log, filled only when MEMORY is on and neither VIDEO nor FILE is.
	 */
	private static StringBuffer log = new StringBuffer();

	private MLogger()
	{
	}

	public static void deleteLog()
	{
		if (MDefine.MEMORY)
		{
			log = new StringBuffer();
		}
	}
	
	public static void flush()
	{
	}
	
	public static String getCurrentTime()
	{
		return getCurrentTime(true);
	}
	
	public static String getCurrentTime(boolean millis)
	{
		Calendar calendar = new GregorianCalendar();
		return getStringFromCalendar(calendar, millis);
	}

	public static String getLog()
	{
		// Null, not an empty string, when memory logging is off.
		return (MDefine.MEMORY ? log.toString() : null);
	}

	/**
	 * Builds dd-MM-yyyy:HH-mm-ss with an optional -SSS, each field zero-padded: day 5, month 3,
	 * 9:07:03 and 45 ms give 05-03-<year>:09-07-03-045.
	 */
	public static String getStringFromCalendar(Calendar calendar, boolean millis)
	{
		int field;
		String year, month, day, hour, minute, second, milli;

		field = calendar.get(Calendar.DAY_OF_MONTH);
		if (field < 10)
		{
			day = "0" + Integer.toString(field);
		}
		else
		{
			day = Integer.toString(field);
		}

		field = calendar.get(Calendar.MONTH) + 1; // Calendar.JANUARY = 0
		if (field < 10)
		{
			month = "0" + Integer.toString(field);
		}
		else
		{
			month = Integer.toString(field);
		}

		// The year is not padded, so the string's width follows its digit count.
		year = Integer.toString(calendar.get(Calendar.YEAR));

		field = calendar.get(Calendar.HOUR_OF_DAY);
		if (field < 10)
		{
			hour = "0" + Integer.toString(field);
		}
		else
		{
			hour = Integer.toString(field);
		}
		
		field = calendar.get(Calendar.MINUTE);
		if (field < 10)
		{
			minute = "0" + Integer.toString(field);
		}
		else
		{
			minute = Integer.toString(field);
		}

		field = calendar.get(Calendar.SECOND);
		if (field < 10)
		{
			second = "0" + Integer.toString(field);
		}
		else
		{
			second = Integer.toString(field);
		}
		
		String result;
		if (millis)
		{
			field = calendar.get(Calendar.MILLISECOND);
			// Milliseconds pad to three digits: 7 gives 007 and 45 gives 045.
			if (field < 10)
			{
				milli = "00" + Integer.toString(field);
			}
			else if (field < 100)
			{
				milli = "0" + Integer.toString(field);
			}
			else
			{
				milli = Integer.toString(field);
			}
			
			result = day + "-" + month + "-" + year + ":" + hour + "-" + minute + "-" + second + "-" + milli;
		}
		else
		{
			result = day + "-" + month + "-" + year + ":" + hour + "-" + minute + "-" + second;
		}
		
		return result;
	}

	public static void println()
	{
	}
	
	public static void println(String string)
	{
	}
	
	public static void println(Object object)
	{
	}
	
	private static void showException()
	{
	}

	private static String toHTMLString(String input)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < input.length(); i++)
		{
			char ch = input.charAt(i);
			// Spaces become &nbsp so HTML keeps runs of blanks and the margin width.
			if (ch == ' ')
			{
				sb.append("&nbsp"); // &nbsp
			}
			else
			{
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static void write(String string)
	{
		if (MDefine.DEBUG)
		{
			write(string, true);
		}
	}

	/**
	 * Order is the opening tags, then the time, then the message, then the closing tags and br.
	 * Only the message text goes through toHTMLString, never the tags.
	 */
	private static void write(String string, boolean writeWithTime)
	{
		MStringBuffer sb = new MStringBuffer();

		if (HTML)
		{
			sb.append("<tt>");
			sb.append("<b>");
		}
		if (writeWithTime)
		{
			sb.append(getCurrentTime());
		}
		if (HTML)
		{
			sb.append("</b>");
		}

		if (HTML == false)
		{
			if (writeWithTime == false)
			{
				sb.append(string);
			}
			else
			{
				sb.append(" " + string);
			}
		}
		else
		{
			if (writeWithTime == false)
			{
				sb.append(toHTMLString(string));
			}
			else
			{
				// In HTML mode the blank after the timestamp is written as &nbsp.
				sb.append("&nbsp" + toHTMLString(string));
			}
		}
		if (HTML)
		{
			sb.append("</tt>");
		}
		if (HTML)
		{
			sb.append("<br>");
		}

		write(sb);
	}

	public static void write(Throwable throwable)
	{
		write(throwable.toString());
		showException();
	}

	private static void write(MStringBuffer stringBuffer)
	{
		// Only the first enabled sink gets the line: VIDEO takes precedence over FILE, and FILE
		// over MEMORY.
		if (MDefine.VIDEO)
		{
			// Holding the System.out lock keeps println and flush together for any other code that
			// locks System.out.
			synchronized (System.out)
			{
				System.out.println(stringBuffer);
				System.out.flush();
			}
		}
		else if (MDefine.FILE)
		{
			File file = new File(MGlobal.LOGFILE);

			try
			{
				// The file is opened in append mode and closed after each line, so earlier entries
				// stay and each line is written out before the call returns.
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file, true));
				try
				{
					// ASCII encoding turns any character outside ASCII into the charset's
					// replacement byte.
					out.write((stringBuffer + MGlobal.lineSeparator).getBytes("ASCII"));
				}
				finally
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if (MDefine.MEMORY)
		{
			log.append(stringBuffer + "\n");
		}
	}
	
	public static void writeAlways(String string)
	{
			// Unlike write, this logs even when DEBUG is off.
			write(string, true);
	}

	public static void writeTime()
	{
		if (MDefine.DEBUG)
		{
			writeWithoutTime(getCurrentTime());
		}
	}
	
	private static String margin;
	
	// blank margin as wide as a timestamp plus the following space
	static
	{
  	// Computed once at class load from a timestamp with milliseconds; the extra slot covers the
  	// space that write puts after the time.
  	char[] messageArray = new char[MLogger.getCurrentTime().length() + 1];
  	for (int i = 0; i < messageArray.length; i++)
  	{
  		messageArray[i] = ' ';
  	}
  	margin = new String(messageArray);
	}
	
	public static void writeWithoutTime(String string)
	{
		if (MDefine.DEBUG)
		{
			// The margin stands in for the timestamp, so this text starts in the same column as
			// text after a timestamp.
			write(margin + string, false);
		}
	}
}
