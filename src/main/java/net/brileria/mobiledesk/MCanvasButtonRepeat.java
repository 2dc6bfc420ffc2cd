/*
 * Runnable that performs the repeated clicks of a long-pressed button through the table layout's
 * click listener, and reposts itself while MCanvas.timerRepeatKey is set.
 */
package net.brileria.mobiledesk;

class MCanvasButtonRepeat
    implements Runnable
{

    final MCanvasButtonGestureListener gestureListener;
    private final MCanvas.MButton button;

    /* Ripete il click ogni 50 ms finché il timer di ripetizione è attivo */
    public void run()
    {
        if(MCanvas.timerRepeatKey != null)
            gestureListener.tableLayout.clickListener.onClick(button);
        // Checking the field again means that a timer cleared during the click ends the chain,
        // because nothing is reposted.
        if(MCanvas.timerRepeatKey != null)
            MCanvas.timerRepeatKey.postDelayed(this, 50L);
    }

    MCanvasButtonRepeat(MCanvasButtonGestureListener listener, MCanvas.MButton mbutton)
    {
        super();
        gestureListener = listener;
        button = mbutton;
    }
}
