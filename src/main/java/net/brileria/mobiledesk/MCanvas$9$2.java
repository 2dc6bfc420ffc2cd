package net.brileria.mobiledesk;

/**
 * Thread that constructs an MServer, so that work runs off the menu's UI thread.
 */
class MCanvas$9$2 extends Thread
{

    final MCanvas$9 menuListener;

    public void run()
    {
        new MServer();
    }

    MCanvas$9$2(MCanvas$9 listener)
    {
        super();
        menuListener = listener;
    }
}
