package net.brileria.mobiledesk;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class MCanvasButtonTouchListener
    implements android.view.View.OnTouchListener
{

    final MCanvas.ButtonTableLayout tableLayout;
    private final GestureDetector baseGestureHandler;

    /**
     * Every event goes to the gesture detector first, so long presses are detected.
     */
    public boolean onTouch(View view, MotionEvent motionevent)
    {
        baseGestureHandler.onTouchEvent(motionevent);
        // Lifting the finger or a cancelled touch ends auto-repeat. Returning false leaves the
        // event to the button's own handling.
        if(motionevent.getAction() == MotionEvent.ACTION_UP || motionevent.getAction() == MotionEvent.ACTION_CANCEL)
            tableLayout.stopTimerRepeatKey();
        return false;
    }

    MCanvasButtonTouchListener(MCanvas.ButtonTableLayout layout, GestureDetector detector)
    {
        super();
        tableLayout = layout;
        baseGestureHandler = detector;
    }
}
