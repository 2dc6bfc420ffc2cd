/*
 * Starts key auto-repeat when a button that supports repeat is long-pressed. The Handler and the
 * repeat Runnable are stored in MCanvas static fields, so the repeat task and the code that stops
 * it can reach them.
 */
package net.brileria.mobiledesk;

import android.os.Handler;
import android.view.MotionEvent;

class MCanvasButtonGestureListener extends android.view.GestureDetector.SimpleOnGestureListener
{

    final MCanvas.ButtonTableLayout tableLayout;
    private final MCanvas.MButton button;

    public void onLongPress(MotionEvent motionevent)
    {
        if(button.isRepeatSupported())
        {
            // A new Handler replaces any earlier one in the static field, and the first repeat
            // fires 50 ms after the long press is detected.
            MCanvas.timerRepeatKey = new Handler();
            MCanvas.runnableRepeatKey = new MCanvasButtonRepeat(this, button);
            MCanvas.timerRepeatKey.postDelayed(MCanvas.runnableRepeatKey, 50L);
        }
    }

    MCanvasButtonGestureListener(MCanvas.ButtonTableLayout layout, MCanvas.MButton mbutton)
    {
        super();
        tableLayout = layout;
        button = mbutton;
    }
}
