/*
 * Abstract Drawable base for screen layers that keeps position and size in public fields and gives
 * subclasses a Paint to draw with. The line and rectangle helpers use whatever color setColor last
 * stored, and the rectangle helpers also switch the paint between stroke and fill, so that setting
 * carries into later draws. Moving or hiding a layer asks the global canvas, when one exists, to
 * repaint the affected area.
 */
package net.brileria.mobiledesk;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class MLayer extends Drawable
{
   private boolean mIsVisible = true;
   
   public int mXOffset = 0;
   public int mYOffset = 0;
   
   /**
    * One Paint per layer; its color and style persist between calls.
    */
   protected Paint m_Paint = new Paint();

   public int x = 0;
   public int y = 0;
   public int width;
   public int height;
   
   public MLayer()
   {
   	this(0, 0, 0, 0);
   }
   
   /**
    * The two arguments become width and height, and the position starts at 0,0.
    */
   public MLayer(int x2, int y2)
   {
   	this(0, 0, x2, y2);
   }
   
   public MLayer(int x2, int y2, int x3, int y3)
   {
   	x = x2;
   	y = y2;
   	width = x3;
   	height = y3;
   }
   
   public abstract void draw(Canvas canvas);

   // color not set, but used the last one
	public void drawLine(Canvas canvas, int x1, int y1, int x2, int y2)
	{
	   canvas.drawLine(x1, y1, x2, y2, m_Paint);
	}

	// color not set, but used the last one
	public void drawRect(Canvas canvas, int x, int y, int x2, int y2)
	{
		// x2 and y2 are added to the corner, so they act as width and height: (10,20,5,5) outlines
		// from (10,20) to (15,25).
		float x2_ = (float) x;
		float y2_ = (float) y;

		m_Paint.setStyle(Paint.Style.STROKE);

		canvas.drawRect(x2_, y2_, x2_ + x2, y2_ + y2, m_Paint);
	}

	// color not set, but used the last one
	public void fillRect(Canvas canvas, int x, int y, int x2, int y2)
	{
		float x2_ = (float) x;
		float y2_ = (float) y;

		m_Paint.setStyle(Paint.Style.FILL);

		canvas.drawRect(x2_, y2_, x2_ + x2, y2_ + y2, m_Paint);
	}

	public int getOpacity()
	{
		// Reports OPAQUE whatever alpha the paint has.
		return PixelFormat.OPAQUE;
	}
	
   public int getX()
   {
   	return x;
   }
   
   public int getXOffset()
   {
   	return getX();
   }

   public int getY()
   {
   	return y;
   }
   
   public int getYOffset()
   {
   	return getY();
   }
	
	public void setAlpha(int alpha)
	{
	}

	/**
	 * sets the object bounds: use this function to also change the size of
	 * the object; both the old and the new area are repainted
	 */
	public void setBoundsNotUsable(int x, int y, int width, int height)
	{
		// Drawable bounds take right and bottom edges, so width and height are added to x and y.
		super.setBounds(new Rect(x, y, x + width, y + height));
		
		if (MGlobal.m_Canvas != null)
	   {
	   	// The old area must be repainted before the fields are overwritten; the second repaint
	   	// below covers the new area.
	   	MGlobal.m_Canvas.repaint(getXOffset(), getYOffset(), this.width, this.height);
	   }

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		if (MGlobal.m_Canvas != null)
	   {
	   	MGlobal.m_Canvas.repaint(getXOffset(), getYOffset(), this.width, this.height);
	   }
	}

	public void setColor(Canvas canvas, int r, int g, int b)
	{
	   MColor color = new MColor(r, g, b);
	   int rgb = color.getRGB(); 
		m_Paint.setColor(rgb);
	}
	
	public void setColor(Canvas canvas, MColor color)
	{
		// A null color keeps the previous paint color.
		if (color != null)
		{
		   int rgb = color.getRGB(); 
			m_Paint.setColor(rgb);
		}
	}

	public void setColorFilter(ColorFilter arg0)
	{
	}
	
	public void setVisibleNotUsable(boolean mIsVisible)
	{
	   this.mIsVisible = mIsVisible;
	   
	   if (MGlobal.m_Canvas != null)
	   {
	   	// The area is repainted on both showing and hiding, so it is redrawn either way.
	   	MGlobal.m_Canvas.repaint(getXOffset(), getYOffset(), width, height);
	   }
	}

}
