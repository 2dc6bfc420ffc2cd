/*
 * Long-click handler for buttons in a ButtonTableLayout: it reads the pressed button's description
 * and key without changing any state, so other handlers still get the long press.
 */
package net.brileria.mobiledesk;

import android.view.View;

/**
 * Long-click listener on an MCanvas.MButton that always returns false, so the event is never
 * consumed here.
 */
class MCanvasButtonLongClickListener
    implements android.view.View.OnLongClickListener
{

    final MCanvas.ButtonTableLayout tableLayout;

    public boolean onLongClick(View view)
    {
        // The cast requires the view to be an MCanvas.MButton; any other view throws
        // ClassCastException.
        MButtonDescription mbuttondescription = ((MCanvas.MButton)view).getDescription();
        if(mbuttondescription != null)
        {
            if(!mbuttondescription.isServerButton())
            {
                int i = mbuttondescription.tasto;
                if(i == MCanvas.MK_SHOW_VIRTUAL_KEYBOARD);
            }
        } else
        {
            // A button without a description ends here.
            return false;
        }
        return false;
    }

    MCanvasButtonLongClickListener(MCanvas.ButtonTableLayout layout)
    {
        super();
        tableLayout = layout;
    }
}
