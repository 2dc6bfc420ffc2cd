/*
 * TableRow for the button table that only stores a reference to its owning table layout and adds
 * no behaviour of its own.
 */
package net.brileria.mobiledesk;

import android.content.Context;
import android.widget.TableRow;

class MCanvasButtonTableRow extends TableRow
{

    final MCanvas.ButtonTableLayout tableLayout;

    MCanvasButtonTableRow(MCanvas.ButtonTableLayout layout, Context context1)
    {
        super(context1);
        tableLayout = layout;
    }
}
