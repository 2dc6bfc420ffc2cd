/*
 * Layer that draws the text caret as a bar two pixels wide and one cell tall at its bounds,
 * shifted by the global canvas origin. It uses the canvas caret colour, or black when MScreen has
 * no canvas.
 */
package net.brileria.mobiledesk;

import android.graphics.Canvas;
import android.graphics.Rect;

public class MCaret extends MLayer {
	
	public int mRow;
	public int mColumn;
	
	public int mRowActiveWindow;
	public int mColumnActiveWindow;
	
	public boolean show = false;
	
	public MCaret() {
		super(0, 0); // inizializza la classe-base MLayer
	}
	
	
	/* Esegue il rendering del caret sulla Canvas */
	private void paintComponentLite(Canvas g) {
		MColor	color;

		Rect	bounds = getBounds();
		// The bounds are offset by the canvas origin to get the drawing coordinates.
		int x = bounds.left + MGlobal.m_Canvas.getOriginX();
		int y = bounds.top + MGlobal.m_Canvas.getOriginY();

		color = MColor.BLACK;		
		if (MScreen.getCanvas() != null)
			color = MScreen.getCanvas().getCaretColor();
		
		setColor(g, color);
		// The width is fixed at 2 pixels and the height follows MScreen.cellHeight, so the caret
		// spans exactly one text row.
		fillRect(g, x, y, 2, MScreen.cellHeight);
	}
	

	/* Disegna il caret */
	public void draw(Canvas g) {
		paintComponentLite(g);
	}
}
