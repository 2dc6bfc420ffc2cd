package net.brileria.mobiledesk;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

/**
 * Reports itself opaque, so the layout must paint its whole area; views behind it may be skipped
 * when drawing.
 */
class MCanvas$MButtonBar$1 extends LinearLayout
{

    final MCanvas.MButtonBar buttonBar;

    public boolean isOpaque()
    {
        return true;
    }

    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    MCanvas$MButtonBar$1(MCanvas.MButtonBar bar, Context context)
    {
        super(context);
        buttonBar = bar;
    }
}
