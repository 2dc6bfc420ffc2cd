/*
 * Saves the window-open position, both in MScreen and in the ini file, whenever the dialog's
 * selector reports a position. It skips the initial notifications that only repeat the position it
 * was opened with.
 */
package net.brileria.mobiledesk;

import android.view.View;
import android.widget.AdapterView;

class MCanvasModeOnlyAppSelectionListener
    implements android.widget.AdapterView.OnItemSelectedListener
{

    final MCanvas.ModeOnlyAppDialog dialog;
    private final int firstSelectedItemPosition;
    private boolean isFirst;

    /* La prima notifica con la posizione iniziale viene ignorata */
    public void onItemSelected(AdapterView adapterview, View view, int i, long l)
    {
        // Calls are skipped while they report the starting position and no other position has been
        // seen: started at 2, calls with 2 are ignored until one with 1 arrives; from then on
        // every call is saved, including 2.
        if(!isFirst || isFirst && i != firstSelectedItemPosition)
        {
            isFirst = false;
            MScreen.WINDOW_OPEN_POSITION = dialog.userValueToIniValue(i);
            MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "WindowOpenPosition", MScreen.WINDOW_OPEN_POSITION);
        }
    }

    public void onNothingSelected(AdapterView adapterview)
    {
    }

    MCanvasModeOnlyAppSelectionListener(MCanvas.ModeOnlyAppDialog modeDialog, int i)
    {
        super();
        dialog = modeDialog;
        firstSelectedItemPosition = i;
        isFirst = true;
    }
}
