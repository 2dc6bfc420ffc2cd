/*
 * Thread whose run only constructs an MServer, so that constructor's work runs off the calling
 * thread.
 */
package net.brileria.mobiledesk;

class MCanvasServerThread extends Thread
{

    final MCanvasOptionsMenuListener menuListener;

    public void run()
    {
        new MServer();
    }

    MCanvasServerThread(MCanvasOptionsMenuListener listener)
    {
        super();
        menuListener = listener;
    }
}
