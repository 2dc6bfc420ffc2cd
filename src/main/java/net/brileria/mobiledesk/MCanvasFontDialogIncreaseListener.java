/*
 * Raises the minimum font size shown in the font dialog by one, saves it to the ini file and
 * updates the dialog.
 */
package net.brileria.mobiledesk;

import android.view.View;

class MCanvasFontDialogIncreaseListener
    implements android.view.View.OnClickListener
{

    final MCanvas.FontDialog dialog;

    public void onClick(View view)
    {
        int i;
        try
        {
            i = Integer.parseInt(dialog.textFontSize.getText().toString());
            // The ceiling is four times the automatic minimum: with 10, a field of 39 becomes 40
            // but 40 is left alone. Unparsable text is ignored.
            if(i + 1 <= MScreen.FONT_SIZE_MIN_AUTO * 4)
            {
                MScreen.FONT_SIZE_MIN = i + 1;
                MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "FontSizeMin", MScreen.FONT_SIZE_MIN);
                dialog.zoomToWindowAndUpdateOnCheck();
            }
            return;
        }
        catch(Exception exception) { }
        return;
    }

    MCanvasFontDialogIncreaseListener(MCanvas.FontDialog fontDialog)
    {
        super();
        dialog = fontDialog;
    }
}
