/*
 * Saves the window-open position picked in the dialog's list, both in MScreen.WINDOW_OPEN_POSITION
 * and under Layout/WindowOpenPosition in the ini file, then closes the dialog.
 */
package net.brileria.mobiledesk;

import android.view.View;
import android.widget.AdapterView;

class MCanvasModeOnlyAppClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final MCanvas.ModeOnlyAppDialog dialog;

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        // The dialog converts the list position, so list order and ini values need not match.
        MScreen.WINDOW_OPEN_POSITION = dialog.userValueToIniValue(i);
        MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "WindowOpenPosition", MScreen.WINDOW_OPEN_POSITION);
        dialog.dismiss();
    }

    MCanvasModeOnlyAppClickListener(MCanvas.ModeOnlyAppDialog modeDialog)
    {
        super();
        dialog = modeDialog;
    }
}
