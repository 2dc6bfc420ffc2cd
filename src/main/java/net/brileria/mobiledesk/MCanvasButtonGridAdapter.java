/*
 * Adapter that fills a button grid with rows times columns placeholder Buttons, each labelled with
 * its position and sized so the rows share the grid height. Items carry no data: getItem returns
 * null and every id is 0.
 */
package net.brileria.mobiledesk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

class MCanvasButtonGridAdapter extends BaseAdapter
{

    final MCanvas.ButtonGridView gridView;

    public int getCount()
    {
        return gridView.rows * gridView.columns;
    }

    public Object getItem(int i)
    {
        return null;
    }

    public long getItemId(int i)
    {
        return 0L;
    }

    public View getView(int i, View view, ViewGroup viewgroup)
    {
        Button button;
        int j;
        if(view == null)
        {
            button = new Button(gridView.context);
            button.setText((new StringBuilder("Pulsante ")).append(i).toString());
            // Each row gives up twice the vertical spacing; for example, height 600 with 4 rows
            // and spacing 5 gives (600 - 40) / 4 = 140 pixels per button.
            j = (gridView.height - gridView.rows * (2 * gridView.verticalSpacing)) / gridView.rows;
            button.setMinHeight(j);
            button.setMaxHeight(j);
            button.setHeight(j);
        } else
        {
            // A recycled view is returned as it is, keeping the label and height it was given when
            // it was created.
            button = (Button)view;
        }
        return button;
    }

    MCanvasButtonGridAdapter(MCanvas.ButtonGridView view)
    {
        super();
        gridView = view;
    }
}
