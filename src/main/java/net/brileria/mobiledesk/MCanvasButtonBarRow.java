/*
 * Horizontal LinearLayout row that keeps a reference to its owning button bar, reports itself as
 * opaque, and draws exactly as its superclass does.
 */
package net.brileria.mobiledesk;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

class MCanvasButtonBarRow extends LinearLayout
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

    MCanvasButtonBarRow(MCanvas.MButtonBar bar, Context context)
    {
        super(context);
        buttonBar = bar;
    }
}
