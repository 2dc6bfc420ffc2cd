/*
 * Runs a shell command line as a child process and drains its output into the log. system splits
 * the shell prefix into words with splitString, appends the whole command as one final argument,
 * starts the process in the directory given by MFileHandler, closes its standard input and hands
 * stdout and stderr to two logging threads. The caller receives the process and both threads.
 */
package net.brileria.mobiledesk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MProcess
{
	private MProcess()
	{
	}
	
	private static String getShell()
	{
		// Both branches yield the same prefix, so the result does not depend on os.name.
		return System.getProperty("os.name") == null ? "/system/bin/sh -c" : "/system/bin/sh -c";
	}
	
	// Riversa la stream su un log, in un thread separato
	private static Thread logInputStream(final InputStream stream, final String streamName)
	{
		// The thread reads line by line until end of stream, prefixing each line with the stream
		// name, logs any exception with its stack trace and closes the reader in every case,
		// ignoring close errors. It is started before being returned.
		Thread result = new Thread() 
		{
			public void run()
			{
				BufferedReader inputStream = null;
				String         line;

				try
				{
					inputStream = new BufferedReader(new InputStreamReader(stream));
					while ((line = inputStream.readLine()) != null)
					{
						MGlobal.writeLog(streamName + ": " + line);
					}
					
					MGlobal.writeLog("Fine lettura stream " + streamName);
				}
				catch (Exception e)
				{
					MGlobal.writeLog(Log.getStackTraceString(e));
				}
	            finally
	            {
	                if (inputStream != null)
	                {
	                	try
	                	{
	                		inputStream.close();
	                	}
	                	catch (Exception e)
	                	{
	                	}
	                }
	            }
				
			}
		};
		
		result.start();
		return result;
	}

	/**
	 * Splits on spaces, tabs, newlines, carriage returns and form feeds with two states: 0 between
	 * words, 1 inside a word. Runs of whitespace yield no empty entries and a word still open at
	 * the end is added after the loop; "/system/bin/sh -c" gives ["/system/bin/sh", "-c"], and an
	 * empty or all-blank line gives an empty array.
	 */
	private static String[] splitString(String line)
	{
		ArrayList<String>   argumentsList = new ArrayList<String>();
		MStringBuffer text = new MStringBuffer();
		
		int         index = 0;
		int         state = 0;
		char        c;
		
	    while (index < line.length())
	    {
	    	c = line.charAt(index);
	    	switch (state)
	    	{
	    		case 0 : 
	    			if ((c != ' ') && (c != '\t') && (c != '\n') && (c != '\r') && (c != '\f'))
	    			{
	    				text.append(c);
	    				state = 1;
	    			}
	    			break;
	    		case 1 :
	    			if ((c != ' ') && (c != '\t') && (c != '\n') && (c != '\r') && (c != '\f'))
	    			{
	    				text.append(c);
	    			}
	    			else
	    			{
	    				argumentsList.add(text.toString());
	    				text.delete();
	    				state = 0;
	    			}
	    			break;
	    	}
	    	index += 1;
	    }
	    
	    if (text.length() > 0)
	    {
			argumentsList.add(text.toString());
	    }
		
		return (String[]) argumentsList.toArray(new String[0]);
		
	}

	public static Object[] system(final String command) throws IOException
	{
		// Calcolo i parametri per exec
		
		String[] commandParts = MProcess.splitString(getShell());
        String[] finalCommand = new String[commandParts.length + 1];
        int    i;
        
        for (i = 0; i < commandParts.length; i++)
        {
        	finalCommand[i] = commandParts[i];
        }
        // The command is appended unsplit, so the shell receives it as the single argument after
        // -c: "ls -l" yields ["/system/bin/sh", "-c", "ls -l"].
        finalCommand[i] = command;
		
		try
	    {
            File workingDir = new File(MFileHandler.getInstance().convertName("."));
            
            MGlobal.writeLog("Esecuzione mediante Runtime");

            // The null environment makes the child inherit this process's environment; stdin is
            // closed right after, so the child sees end of input if it reads from it.
            Process    process = Runtime.getRuntime().exec(finalCommand, null, workingDir);
            
            // Chiudo lo stream di input del processo
            process.getOutputStream().close();
            
            // Inizio lettura dell'output del processo
            Thread threadStdout = logInputStream(process.getInputStream(), "stdout");
            Thread threadStderr = logInputStream(process.getErrorStream(), "stderr");
		        
		    MGlobal.writeLog("Esecuzione comando: " + command);
		    // Element 0 is the Process, elements 1 and 2 the stdout and stderr threads; callers
		    // must cast.
		    return new Object[] { process, threadStdout, threadStderr };
	    }
		catch (IOException e)
		{
			MGlobal.writeLogAlways("Errore esecuzione comando: " + command );
			MGlobal.writeLog(Log.getStackTraceString(e));
			throw e;
		}
	}
}
