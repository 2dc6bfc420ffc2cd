package net.brileria.mobiledesk;

/**
 * Confirm-dialog callback that truncates the log file; a failure during truncation is ignored.
 */
class MCanvas$9$1
    implements Runnable
{

    final MCanvas$9 menuListener;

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

    MCanvas$9$1(MCanvas$9 listener)
    {
        super();
        menuListener = listener;
    }
}
