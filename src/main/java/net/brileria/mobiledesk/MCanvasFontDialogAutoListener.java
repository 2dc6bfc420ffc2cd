/*
 * Reacts to the font dialog's automatic-size checkbox. It sets the minimum font size and saves it
 * to the Layout section of the ini file, then asks the dialog to re-zoom.
 */
package net.brileria.mobiledesk;

import android.widget.CompoundButton;

class MCanvasFontDialogAutoListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    final MCanvas.FontDialog dialog;

    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        if(flag)
        {
            MScreen.FONT_SIZE_MIN = MScreen.FONT_SIZE_MIN_AUTO;
            // Automatic mode is saved as an empty FontSizeMin value.
            MConfigurationFile.putIniString(MGlobal.INIFILE, "Layout", "FontSizeMin", "");
        } else
        {
            try
            {
                // If the typed text is not an integer, the exception is swallowed and nothing is
                // saved, but the dialog is still updated below.
                MScreen.FONT_SIZE_MIN = Integer.parseInt(dialog.textFontSize.getText().toString());
                MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "FontSizeMin", MScreen.FONT_SIZE_MIN);
            }
            catch(Exception exception) { }
        }
        dialog.zoomToWindowAndUpdateOnCheck();
    }

    MCanvasFontDialogAutoListener(MCanvas.FontDialog fontDialog)
    {
        super();
        dialog = fontDialog;
    }
}
