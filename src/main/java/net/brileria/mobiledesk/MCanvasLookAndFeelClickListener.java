/*
 * Applies a choice from the look-and-feel list. It maps the position to an ini GUI type, logs the
 * change, and decides that a restart is needed when the new type is not compatible with the
 * current one. A compatible type is written to GUIType at once and clears GUITypeNewSession; an
 * incompatible one is stored only in GUITypeNewSession. The themes entry opens theme selection;
 * any other entry closes the dialog and rechecks the settings against the ini.
 */
package net.brileria.mobiledesk;

import android.view.View;
import android.widget.AdapterView;

class MCanvasLookAndFeelClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final MCanvas.LookAndFeelDialog dialog;
    private final CharSequence options[];

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        // options must be indexed like the list, because the clicked position picks the label that
        // is compared with THEMES below.
        CharSequence charsequence = options[i];
        int j = MDisplay.getCurrentGuiType();
        int k = dialog.userValueToIniValue(i);
        String s;
        boolean flag;
        if(MDisplay.areGUITypeCompatible(j, k))
            flag = false;
        else
            flag = true;
        s = (new StringBuilder("Cambio GUIType: ")).append(j).append(" -> ").append(k).append(" riavvio: ").append(flag).toString();
        MGlobal.writeLog(s);
        if(!flag)
        {
            MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "GUIType", k);
            MConfigurationFile.putIniString(MGlobal.INIFILE, "Layout", "GUITypeNewSession", "");
        } else
        {
            MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "GUITypeNewSession", k);
        }
        if(charsequence.equals(MCanvas.LookAndFeelDialog.THEMES))
        {
            // The restart flag is passed on to theme selection together with the selection title.
            MCanvas.showTheme(MCanvas.LookAndFeelDialog.THEME_SELECTION.toString(), flag);
            dialog.dismiss();
            return;
        } else
        {
            dialog.dismiss();
            MCanvas.checkGUITypeAndThemeWithIni();
            return;
        }
    }

    MCanvasLookAndFeelClickListener(MCanvas.LookAndFeelDialog lookAndFeelDialog, CharSequence acharsequence[])
    {
        super();
        dialog = lookAndFeelDialog;
        options = acharsequence;
    }
}
