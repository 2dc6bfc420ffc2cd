/*
 * ArrayAdapter for the window-open-position dialog's list that builds each row with the standard
 * ArrayAdapter view and paints it white.
 */
package net.brileria.mobiledesk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class MCanvasModeOnlyAppAdapter extends ArrayAdapter
{

    final MCanvas.ModeOnlyAppDialog dialog;

    public View getView(int i, View view, ViewGroup viewgroup)
    {
        // Recycled rows get the background again on every call.
        view = super.getView(i, view, viewgroup);
        view.setBackgroundColor(MColor.WHITE.getRGB());
        return view;
    }

    MCanvasModeOnlyAppAdapter(MCanvas.ModeOnlyAppDialog modeDialog, Context context, int i, Object aobj[])
    {
        super(context, i, aobj);
        dialog = modeDialog;
    }
}
