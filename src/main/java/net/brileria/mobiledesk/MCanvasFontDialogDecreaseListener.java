/*
 * Lowers the minimum font size shown in the font dialog by one, saves it to the ini file and
 * updates the dialog.
 */
package net.brileria.mobiledesk;

import android.view.View;

class MCanvasFontDialogDecreaseListener
    implements android.view.View.OnClickListener
{

    final MCanvas.FontDialog dialog;

    public void onClick(View view)
    {
        int i;
        try
        {
            i = Integer.parseInt(dialog.textFontSize.getText().toString());
            // The automatic minimum is the floor: with FONT_SIZE_MIN_AUTO at 10, a field of 11
            // becomes 10 but 10 stays unchanged. Non-numeric text throws and is ignored.
            if(i - 1 >= MScreen.FONT_SIZE_MIN_AUTO)
            {
                MScreen.FONT_SIZE_MIN = i - 1;
                MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "FontSizeMin", MScreen.FONT_SIZE_MIN);
                dialog.zoomToWindowAndUpdateOnCheck();
            }
            return;
        }
        catch(Exception exception) { }
        return;
    }

    MCanvasFontDialogDecreaseListener(MCanvas.FontDialog fontDialog)
    {
        super();
        dialog = fontDialog;
    }
}
