/*
 * Touch listener bound to a button bar that consumes every touch event by returning true, so no
 * event reaches the view's own handling.
 */
package net.brileria.mobiledesk;

import android.view.MotionEvent;
import android.view.View;

class MCanvasButtonBarTouchListener
    implements android.view.View.OnTouchListener
{

    final MCanvas.MButtonBar buttonBar;

    public boolean onTouch(View view, MotionEvent motionevent)
    {
        return true;
    }

    MCanvasButtonBarTouchListener(MCanvas.MButtonBar bar)
    {
        super();
        buttonBar = bar;
    }
}
