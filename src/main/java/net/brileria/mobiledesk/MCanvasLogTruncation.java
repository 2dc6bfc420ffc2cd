/*
 * Runnable that truncates the log file when run and ignores any exception it throws; the options
 * menu listener hands it to a confirmation dialog.
 */
package net.brileria.mobiledesk;

class MCanvasLogTruncation
    implements Runnable
{

    final MCanvasOptionsMenuListener menuListener;

    public void run()
    {
        try
        {
            MGlobal.truncateLogFile();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    MCanvasLogTruncation(MCanvasOptionsMenuListener listener)
    {
        super();
        menuListener = listener;
    }
}
