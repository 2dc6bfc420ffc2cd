/*
 * OK handler of the font dialog that only dismisses it and saves nothing itself, since the size
 * listeners write the ini as they go.
 */
package net.brileria.mobiledesk;

import android.content.DialogInterface;

class MCanvasFontDialogOkListener
    implements android.content.DialogInterface.OnClickListener
{

    final MCanvas.FontDialog dialog;

    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialog.dismiss();
    }

    MCanvasFontDialogOkListener(MCanvas.FontDialog fontDialog)
    {
        super();
        dialog = fontDialog;
    }
}
