/*
 * Button handler for the mode dialog: any press, whatever its button index, closes the dialog.
 */
package net.brileria.mobiledesk;

import android.content.DialogInterface;

/**
 * Button handler that only dismisses; nothing is saved here.
 */
class MCanvasModeOnlyAppOkListener
    implements android.content.DialogInterface.OnClickListener
{

    /**
     * Set once by the constructor.
     */
    final MCanvas.ModeOnlyAppDialog dialog;

    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialog.dismiss();
    }

    MCanvasModeOnlyAppOkListener(MCanvas.ModeOnlyAppDialog modeDialog)
    {
        super();
        dialog = modeDialog;
    }
}
