package net.brileria.mobiledesk;

import android.content.Context;
import android.widget.TableRow;

/**
 * Plain table row that keeps a reference to its owning ButtonTableLayout.
 */
class MCanvas$ButtonTableLayout$1 extends TableRow
{

    final MCanvas.ButtonTableLayout tableLayout;

    MCanvas$ButtonTableLayout$1(MCanvas.ButtonTableLayout layout, Context context1)
    {
        super(context1);
        tableLayout = layout;
    }
}
