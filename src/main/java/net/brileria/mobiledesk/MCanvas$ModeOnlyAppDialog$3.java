package net.brileria.mobiledesk;

import android.content.DialogInterface;

/**
 * Button handler that only dismisses; nothing is saved here.
 */
class MCanvas$ModeOnlyAppDialog$3
    implements android.content.DialogInterface.OnClickListener
{

    final MCanvas.ModeOnlyAppDialog dialog;

    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialog.dismiss();
    }

    MCanvas$ModeOnlyAppDialog$3(MCanvas.ModeOnlyAppDialog modeDialog)
    {
        super();
        dialog = modeDialog;
    }
}
