/*
 * Draws a text cursor as a closed five-point shape, one button wide and one button tall, at the
 * layer's bounds shifted by the canvas origin. The type field picks the shape, and draw and the
 * hit tests build the same path, so isInsideBounds tests against what is drawn. draw clips to the
 * path, fills it translucently and strokes its outline. If clipPath throws, the error is logged,
 * MobileDeskApp.showAlertThenExit is called, and the cursor is no longer drawn.
 */
package net.brileria.mobiledesk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

public class MCursor extends MLayer {

	//TIPI DI CURSORI
	public static final int TYPE_CENTER = 1;
	public static final int TYPE_LEFT = 2;
	public static final int TYPE_RIGHT = 3;
	/**
	 * Any value other than the three TYPE_ constants gives no path, so nothing is drawn and
	 * getRectFBounds returns null.
	 */
	private int type = TYPE_CENTER;
	
	//Shift-freccia
	private boolean _shiftForSelectText;

	/**
	 * Set once clipPath has thrown; after that, draw does nothing.
	 */
	private boolean isHardwareAccelerated = false;

	public MCursor() {
		super(0, 0);
	}

	/**
	 * House shape with its apex at the top middle and its sides starting a quarter of the way
	 * down. With buttonWidth 30, buttonHeight 40 and bounds at the origin, the points are (15,0),
	 * (30,10), (30,40), (0,40) and (0,10).
	 */
	private Path getPathForCenterCursor() {
		Rect r = getBounds();
		int x = r.left + MGlobal.m_Canvas.getOriginX();
		int y = r.top + MGlobal.m_Canvas.getOriginY();
		int lowerRightX = x + MGlobal.buttonWidth;
		int lowerRightY = y + MGlobal.buttonHeight;
		int oneFourthHeight = MGlobal.buttonHeight/4;
		int threeFourthHeight = MGlobal.buttonHeight * 3 / 4;
		
		Path path = new Path();
		path.moveTo( (x+MGlobal.buttonWidth/2), y);
		path.lineTo(lowerRightX, y+oneFourthHeight);
		path.lineTo(lowerRightX, lowerRightY);
		path.lineTo(x, lowerRightY);
		path.lineTo(x, y+MGlobal.buttonHeight/4);
		path.close();
		
		return path;
	}
	
	private Path getPathForCursor() {
		Path path = null;
		switch (type) {
			case TYPE_RIGHT:
				path = getPathForRightCursor();
				break;
			case TYPE_LEFT:
				path = getPathForLeftCursor();
				break;
			case TYPE_CENTER:
				path = getPathForCenterCursor();
				break;
		}
		return path;
	}
	
	/**
	 * The peak is at the top right corner, so the top edge slopes down to the quarter point on the
	 * left side.
	 */
	private Path getPathForLeftCursor() {
		Rect r = getBounds();
		int x = r.left + MGlobal.m_Canvas.getOriginX();
		int y = r.top + MGlobal.m_Canvas.getOriginY();
		int lowerRightX = x + MGlobal.buttonWidth;
		int lowerRightY = y + MGlobal.buttonHeight;
		int oneFourthHeight = MGlobal.buttonHeight/4;
		int threeFourthHeight = MGlobal.buttonHeight * 3 / 4;
		
		Path path = new Path();
		path.moveTo( lowerRightX, y);
		path.lineTo(lowerRightX, y+oneFourthHeight);
		path.lineTo(lowerRightX, lowerRightY);
		path.lineTo(x, lowerRightY);
		path.lineTo(x, y+MGlobal.buttonHeight/4);
		path.close();
		
		return path;
	}

	/**
	 * Mirror of the left shape: the peak is at the top left corner and the top edge slopes down to
	 * the quarter point on the right side.
	 */
	private Path getPathForRightCursor() {
		Rect r = getBounds();
		int x = r.left + MGlobal.m_Canvas.getOriginX();
		int y = r.top + MGlobal.m_Canvas.getOriginY();
		int lowerRightX = x + MGlobal.buttonWidth;
		int lowerRightY = y + MGlobal.buttonHeight;
		int oneFourthHeight = MGlobal.buttonHeight/4;
		int threeFourthHeight = MGlobal.buttonHeight * 3 / 4;
		
		Path path = new Path();
		path.moveTo( x, y);
		path.lineTo(lowerRightX, y+oneFourthHeight);
		path.lineTo(lowerRightX, lowerRightY);
		path.lineTo(x, lowerRightY);
		path.lineTo(x, y+MGlobal.buttonHeight/4);
		path.close();
		
		return path;
	}

	@Override
	public void draw(Canvas canvas) {
		Path p = getPathForCursor();
		if ( (p!= null) && (!isHardwareAccelerated) ) {
			MColor cursorColor = MColor.getCursorColor();

			//clipPath puo' fallire con l'accelerazione hardware attiva
			try {
				canvas.clipPath(p);
				// Adding 0x80000000 changes the alpha byte; for a color whose alpha is 0, the fill
				// becomes about half opaque.
				canvas.drawColor(cursorColor.getRGB()+0x80000000);
			} catch (Throwable t) {
				isHardwareAccelerated = true;
				String errorText = "Errore clipPath(): "+t.getMessage()+" ("+t.getClass()+")";
				MGlobal.writeLogAlways(errorText);
				MGlobal.writeLogAlways(Log.getStackTraceString(t));
			
				MobileDeskApp.showAlertThenExit("MobileDesk", errorText+"\n\nControllare impostazioni accelerazione hardware. ");
				return;
			}
			Paint paint = new Paint();
			
			if (isHardwareAccelerated) {
				paint.setColor(cursorColor.getRGB()+0x80000000);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(p, paint);
			}
			
			// The outline is drawn 5 pixels wide, using the color as returned, without the added
			// alpha.
			paint.setColor(cursorColor.getRGB());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			canvas.drawPath(p, paint);
		}
	}

	/**
	 * Exact bounds of the current shape in canvas coordinates, origin included; null when type
	 * matches no shape.
	 */
	public RectF getRectFBounds() {
		RectF ret = null;
		Path p = getPathForCursor();
		if (p!= null) {
			ret = new RectF();
			p.computeBounds(ret, true);
		}
		return ret;
	}
	
	/**
	 * A hidden cursor never reports a hit.
	 */
	public boolean isInsideBounds(float x, float y) {
		if (isVisible()) {
			return getRectFBounds().contains(x, y);
		}
		return false;
	}
	
	public boolean isShiftForSelectTextEnabled() {
		return _shiftForSelectText;
	}
	
	public void setShiftForSelectText(boolean b) {
		_shiftForSelectText = b;
	}
	
	public void setType(int type) {
		this.type = type;
	}
}
