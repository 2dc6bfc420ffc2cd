package net.brileria.mobiledesk;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

/**
 * Draws a red dotted grid over the whole screen, with one vertical line at each visible column
 * start and one horizontal line at each visible row start, shifted by the canvas origin.
 */
public class MGrid extends MLayer
{
    private static int penColor = new MColor(255, 0, 0).getRGB();
  
    public MGrid()
    {
        super(0, 0);
        setBounds(0, 0, MGlobal.screenWidth, MGlobal.screenHeight);
    }
  
    @Override  
    public void draw(Canvas canvas)
    {
        int RowsVisible = MScreen.getMaxRowsVisible();
        int ColumnsVisible = MScreen.getMaxColumnsVisible();

        Paint pen = new Paint();
        pen.setColor(penColor);
        // One pixel on, one pixel off, starting at phase zero.
        pen.setPathEffect(new DashPathEffect(new float[] { 1, 1 }, 0));
        
        int y = RowsVisible * MScreen.row[1];
        int x = ColumnsVisible * MScreen.column[1];
        
        for(int i = 0; i < ColumnsVisible; i++) {
            int xx = MScreen.column[i] + MGlobal.m_Canvas.getOriginX();
            canvas.drawLine(xx, 0, xx, y, pen);
        }
        
        for(int i = 0; i < RowsVisible; i++) {
            int yy = MScreen.row[i] + MGlobal.m_Canvas.getOriginY();
            canvas.drawLine(0, yy, x, yy, pen);
        }
    }
}
