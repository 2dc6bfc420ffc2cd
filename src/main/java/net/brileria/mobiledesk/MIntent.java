/*
 * Holds the state of one activity round trip: the intent sent out with its request code and name,
 * the result code, returned intent and value that come back, and a temp-file flag. Callers fill it
 * with setInvocationIntent and the setReturn methods and read it back through the getters.
 * resetIntents clears everything except the temp-file flag.
 */
package net.brileria.mobiledesk;

import android.content.Intent;

public class MIntent
{
	private Intent invocationIntent;
	private int invocationIntentRequestCode;
	private String invocationIntentRequestName;
	private int returnIntentResultCode;
	private Intent returnIntent;
	private Object returnIntentValue;
	private boolean isTempFile = false;

	public MIntent()
	{
		// empty
	}

	public Intent getInvocationIntent()
	{
		return invocationIntent;
	}

	public int getInvocationIntentRequestCode()
	{
		return invocationIntentRequestCode;
	}

	public String getInvocationIntentRequestName()
	{
		return invocationIntentRequestName;
	}

	/**
	 * Lower-cases and turns blanks into underscores, so "Take Photo" gives "take_photo"; a name
	 * must be set first, since a null name throws NullPointerException.
	 */
	public String getInvocationIntentRequestNameNoSpaces()
	{
		return invocationIntentRequestName.replace(' ', '_').toLowerCase();
	}

	public Intent getReturnIntent()
	{
		return returnIntent;
	}

	public int getReturnIntentResultCode()
	{
		return returnIntentResultCode;
	}

	public Object getReturnIntentValue()
	{
		return returnIntentValue;
	}
	
	public boolean isTempFile()
	{
		return isTempFile;
	}

	/**
	 * isTempFile is not touched, so the flag survives a reset.
	 */
	public void resetIntents()
	{
		invocationIntent = null;
		invocationIntentRequestCode = 0;
		invocationIntentRequestName = null;
		returnIntentResultCode = 0;
		returnIntent = null;
		returnIntentValue = null;
	}

	public void setInvocationIntent(Intent intent, int requestCode,
			String requestName)
	{
		invocationIntent = intent;
		invocationIntentRequestCode = requestCode;
		invocationIntentRequestName = requestName;

		// A null or empty name is filled from MCanvas.intents when the code is a valid index from
		// 1 up; code 0 or an out-of-range code keeps the given name.
		if ((invocationIntentRequestName == null || invocationIntentRequestName
				.equals(""))
				&& requestCode >= 1
				&& requestCode < MCanvas.intents.length)
		{
			invocationIntentRequestName = MCanvas.intents[requestCode];
		}
	}
	
	/**
	 * Returns its argument so the call can sit inside a condition.
	 */
	public boolean setIsTempFile(boolean isTemp)
	{
		isTempFile = isTemp;
		return isTemp;
	}

	public void setReturnIntent(Intent intent)
	{
		returnIntent = intent;
	}

	public void setReturnIntentResultCode(int resultCode)
	{
		returnIntentResultCode = resultCode;
	}

	public void setReturnIntentValue(Object value)
	{
		returnIntentValue = value;
	}
}
