/*
 * Checked exception for file operations whose four constructors pass the message and cause
 * straight to Exception.
 */
package net.brileria.mobiledesk;

public class MFileException extends Exception
{
	public MFileException()
	{
		super();
	}
	
	public MFileException(Exception X_exception)
	{
		super(X_exception);
	}
	
	public MFileException(String X_string)
	{
		super(X_string);
	}
	
	public MFileException(String X_string, Exception X_exception)
	{
		super(X_string, X_exception);
	}

}
