/*
 * Handles a click on a button in a button table. The clicked view's description decides whether a
 * key or a magic-button key is sent to the global canvas. After that, any pending one-shot close
 * request kept on the table layout is applied and cleared. The table's closeOnButtonPressed and
 * buttonBarToCloseOnButtonPressed fields are the state read and reset here.
 */
package net.brileria.mobiledesk;

import android.view.View;
import android.view.ViewGroup;

class MCanvasButtonClickListener
    implements android.view.View.OnClickListener
{

    final MCanvas.ButtonTableLayout tableLayout;

    public void onClick(View view)
    {
        // The view must be an MCanvas.MButton or the casts throw ClassCastException; when both
        // descriptions exist, the plain one takes priority.
        MButtonDescription mbuttondescription = ((MCanvas.MButton)view).getDescription();
        MCanvas.MagicButtonDescription magicbuttondescription = MCanvas.MButton.getMagicDescription((MCanvas.MButton)view);
        if(mbuttondescription != null)
        {
            MGlobal.m_Canvas.handleKeyFromButton(mbuttondescription);
            // The close request is one-shot and is cleared after one press. A named bar is hidden
            // only if it is the complete button view; otherwise the parent is hidden.
            if(tableLayout.closeOnButtonPressed)
            {
                if(tableLayout.buttonBarToCloseOnButtonPressed != null)
                {
                    if(tableLayout.buttonBarToCloseOnButtonPressed == MScreen.getCompleteButtonView())
                        MScreen.getCanvas().hideActiveFunctionButtons();
                } else
                {
                    ((ViewGroup)tableLayout.getParent()).setVisibility(View.INVISIBLE);
                }
                tableLayout.closeOnButtonPressed = false;
                tableLayout.buttonBarToCloseOnButtonPressed = null;
            }
        } else
        if(magicbuttondescription != null)
        {
            // A magic-button press only clears the close request and hides nothing.
            MGlobal.m_Canvas.sendKeyFromMagicButton(magicbuttondescription);
            if(tableLayout.closeOnButtonPressed)
            {
                tableLayout.closeOnButtonPressed = false;
                tableLayout.buttonBarToCloseOnButtonPressed = null;
            }
        }
    }

    MCanvasButtonClickListener(MCanvas.ButtonTableLayout layout)
    {
        super();
        tableLayout = layout;
    }
}
