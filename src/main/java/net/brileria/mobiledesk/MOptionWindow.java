/*
 * Wraps an AlertDialog on the main activity for a title, a message and an options code.
 * showConfirmDialog builds and shows the dialog; with YES_NO_OPTIONS its positive and negative
 * buttons store YES_VALUE or NO_VALUE in value and notify on lock.
 */
package net.brileria.mobiledesk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.brileria.predesk.PreDesk;

public class MOptionWindow
{
    public final static int YES_VALUE   = 100;
    public final static int NO_VALUE    = 101;
    
    public final static int YES_NO_OPTIONS = 1;

    private Object lock           = new Object();
    private AlertDialog  dialog;
    
    private String title;
    private String message;
    int options;
    /**
     * Holds 0 until a button is clicked, a value distinct from both YES_VALUE and NO_VALUE.
     */
    private int value;

    public MOptionWindow(String title, String message, int options) 
    {
    	this.title   = title;
    	this.message = message;
    	this.options = options;
    }

    /**
     * Synchronizes on the current lock object because notify is only legal while holding that
     * object's monitor; otherwise it throws IllegalMonitorStateException.
     */
    private void notifyValue()
    {
        synchronized(lock) 
        {
        	lock.notify();
        }
    }
    
    /**
     * Replaces lock with a new object before posting dialog.show() to the UI thread; the posted
     * code reads the lock field when it runs, so it locks whatever object the field holds then.
     * Any exception is rethrown wrapped in a RuntimeException.
     */
    private void show()
    {
        try 
        {
            PreDesk.writeLog("Thread UI?: " + Thread.currentThread());

            lock = new Object();
            synchronized(lock) 
            {
		        MobileDeskActivity.m_Activity.runOnUiThread(
		        	new Runnable()
		        	{
		        		public void run() 		    	
		        		{
		        			synchronized(lock) 
		        	        {
		                        PreDesk.writeLog("Thread UI: " + Thread.currentThread());
		        		    	dialog.show();
		        	        }
		        		}
		        	});
	        }
        } 
        catch (Exception e) 
        {
            throw new RuntimeException(e);
        }        
        
    }
    public int showConfirmDialog()
    {
        dialog = new AlertDialog.Builder(MobileDeskActivity.m_Activity).create();
        // Any other options value adds no buttons, so the dialog shows only title and message.
        if (options == YES_NO_OPTIONS)
        {
        	dialog.setButton(AlertDialog.BUTTON_POSITIVE, "S" + '\u00ec', 
        		new DialogInterface.OnClickListener() 
        		{
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	value = YES_VALUE;
		            	notifyValue();
		            }
		        });

	        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", 
	        	new DialogInterface.OnClickListener() 
	        	{
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	value = NO_VALUE;
		            	notifyValue();
		            }
		        });
        }

        dialog.setTitle(title);
        dialog.setMessage(message);
	    dialog.show();
	    
        return value;
    }
}
