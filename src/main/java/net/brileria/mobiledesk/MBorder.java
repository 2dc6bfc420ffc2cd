/*
 * A vertical LinearLayout that paints its border as nested one-pixel stroked rectangles, one per
 * ring, stepping inward. setBorderWidth sets both the ring count and equal padding on every side,
 * so child views are laid out inside the rings.
 */
package net.brileria.mobiledesk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

public class MBorder extends LinearLayout {
	private MColor[] colors;
	private int borderWidth;
	
	public MBorder(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint p = new Paint();
		// Ring i is inset by i pixels; with width 3 and two colors, only rings at insets 0 and 1
		// are drawn.
		for (int i = 0; i < borderWidth; i++) {
			if (colors != null && i < colors.length) {
				p.setColor(colors[i].getRGB());
				p.setStyle(android.graphics.Paint.Style.STROKE);
				canvas.drawRect(
						i + 0, i + 0,
						getWidth() - 1 - i, getHeight() - 1 - i,
						p);
			}
		}
	}
	
	public void setBorderColors(MColor[] colors) {
		this.colors = colors;
	}
	
	public void setBorderWidth(int w) {
		borderWidth = w;
		setPadding(w, w, w, w);
	}
}
