/*
 * Signals that a directory is not empty, passing the message and cause through its four
 * constructors to MFileException.
 */
package net.brileria.mobiledesk;

public class MDirectoryNotEmptyException extends MFileException {
	
	public MDirectoryNotEmptyException() {
	}

	public MDirectoryNotEmptyException(String message) {
		super(message);
	}

	public MDirectoryNotEmptyException(Exception exception) {
		super(exception);
	}

	public MDirectoryNotEmptyException(String message, Exception exception) {
		super(message, exception);
	}

}
