package net.brileria.mobiledesk;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import java.util.StringTokenizer;

public class MCanvas extends View {

	private String text = "Default";

	public static class MButton extends Button {

		private MButtonDescription description;

		private String text = "";

		private void drawIconOpenButtons(Canvas canvas, Paint paint, RectF bounds, int background, int foreground,MColor   color) {
			int oldColor = paint.getColor();

			if (background != -1) {
				paint.setStyle(Style.FILL);
				paint.setColor(background);
				canvas.drawRect(bounds, paint);
			}
			
			paint.setColor(foreground);
			paint.setStyle(Style.STROKE);
			
			float width = bounds.right - bounds.left;
			float height = bounds.bottom - bounds.top;

			// Three dashes and two 6px gaps fill the width exactly: 3*dash + 12 = width. For
			// example, width 48 gives dashes of 12.
			float dashLenght = (width - 12) / 3;
			// Each bar is 12px less than the row pitch in total, split over three rows. For
			// example, height 36 gives rows centred at 6, 18 and 30 with a stroke of 8, leaving
			// 4px between bars.
			float dashHeight = (height - 12) / 3;

			paint.setStrokeWidth(dashHeight);
			for (int i = 0; i < 3; i++) {
				
				float yPos = bounds.top + (i * (height / 3)) + ((height / 3) / 2);
				float xStartPos = bounds.left;
				float xStopPos = bounds.right;

				paint.setPathEffect(new DashPathEffect(new float[] { dashLenght, 6 }, 0));
				canvas.drawLine(xStartPos, yPos, xStopPos, yPos, paint);
				
				if (color != null){
	        		if (i == 0){
	        			paint.setColor(color.getRGB());
	    				// The dash effect is still active, so this overlay colours only the first
	    				// dash of the top row.
	    				canvas.drawLine(xStartPos, yPos, xStartPos + dashLenght, yPos, paint);
	    				paint.setColor(foreground);
	        		}
        		}
				
			}

			// A stroke width of 0 draws hairlines. Colour and style are put back, but the dash
			// effect stays set on the paint.
			paint.setStrokeWidth(0);
			paint.setStyle(Style.STROKE);
			paint.setColor(oldColor);
		}
		
		private void drawIconOpenVirtualKeyboard(Canvas canvas, Paint paint, RectF bounds, int background, int foreground, MColor color) {
			int oldColor = paint.getColor();

			if (background != -1) {
				paint.setStyle(Style.FILL);
				paint.setColor(background);
				canvas.drawRect(bounds, paint);
			}
			
			paint.setColor(foreground);
			paint.setStyle(Style.STROKE);
			
			float width = bounds.right - bounds.left;
			float height = bounds.bottom - bounds.top;

			// Four keys with three 3px gaps fill the width exactly: 4*dash + 9 = width. For
			// example, width 49 gives keys of 10 with 10+3+10+3+10+3+10 = 49.
			float dashLenght = (width - 9) / 4;
			float lineHeight = (height - 9) / 4;

			paint.setStrokeWidth(lineHeight);
			for (int i = 0; i < 4; i++) {
				
				float yPos = bounds.top + (i * (height / 4)) + ((height / 4) / 2);
				float xStartPos = bounds.left;
				float xStopPos = bounds.right;
				
				if (i != 3) {
					paint.setPathEffect(new DashPathEffect(new float[] { dashLenght, 3 }, 0));
				} else {
					// The bottom row joins the two middle keys into one bar: dash, 3, (2*dash +
					// 3), 3, dash also adds up to 4*dash + 9, the full width.
					paint.setPathEffect(new DashPathEffect(new float[] { dashLenght, 3, (dashLenght*2) + 3, 3, dashLenght }, 0));
				}

				canvas.drawLine(xStartPos, yPos, xStopPos, yPos, paint);
			
				if (color != null){
	        		if (i == 2){
	    				// The dash effect is cleared so the coloured overlay is one solid stroke.
	    				// It starts after two keys and two gaps and runs to the right edge of the
	    				// third row.
	    				paint.setPathEffect(null);
	        			paint.setColor(color.getRGB());
	    				canvas.drawLine(xStartPos + (dashLenght + 3) * 2, yPos, xStopPos, yPos, paint);
	    				paint.setColor(foreground);
	        		}
        		}
				
			}

			paint.setStrokeWidth(0);
			paint.setStyle(Style.STROKE);
			paint.setColor(oldColor);
		}

		/**
		 * Both branches end in icon 201; the colour and stroke arguments are not used on that
		 * path.
		 */
		public static void drawIconReturn(Canvas canvas, Paint paint, RectF r) {
			if (MDisplay.isGuiNew()){
				drawIconReturnNew(canvas, paint, r, MColor.WHITE.getRGB(), MColor.BLACK.getRGB(), 1);
			}else{
				drawIconReturn(canvas, paint, r, MColor.getButtonLedColorReturn().getRGB(), MColor.WHITE.getRGB(), 2);
			}
		}
		
		private static void drawIconReturn(Canvas canvas, Paint paint, RectF bounds, int background, int foreground, int formaStrokeWidth) {
			_drawIconByIndex(201, canvas, paint, bounds);
		}
		
		private static void drawIconReturnNew(Canvas canvas, Paint paint, RectF bounds, int background, int foreground,  int formaStrokeWidth) {
			_drawIconByIndex(201, canvas, paint, bounds);
		}
		
		/**
		 * Fills and then strokes the same outline, so the border is drawn over the fill.
		 * Anti-aliasing is off for both passes and restored at the end.
		 */
		private static void drawIconReturnNewPre800(Canvas canvas, Paint paint, RectF bounds, int background, int foreground,  int formaStrokeWidth) {
			int oldColor = paint.getColor();
			Paint.Style    oldStyle = paint.getStyle();
			float    oldStroke = paint.getStrokeWidth();
			boolean    oldAntiAlias = paint.isAntiAlias();
			
			float width = bounds.right - bounds.left;
			float height = bounds.bottom - bounds.top;

			// Arrow-shaped outline, coordinates snapped to whole pixels
			Path path = new Path();
			path.moveTo((int)bounds.left      , (int)(bounds.top + (height/2.0f)));
			path.lineTo((int)(bounds.left + (width/4)+ (width/8))      , (int)(bounds.top + (height/8)));
			path.lineTo((int)(bounds.left + (width/4)+ (width/8))      , (int)(bounds.top + (height/4) + (height/16)));
			path.lineTo((int)(bounds.left + (width/2)+ (width/8))      , (int)(bounds.top + (height/4) + (height/16)));
			path.lineTo((int)(bounds.left + (width/2)+ (width/8))      , (int)(bounds.top));
			path.lineTo((int)(bounds.right      ), (int)(bounds.top));
			path.lineTo((int)(bounds.right      ), (int)(bounds.bottom - (height/4) - (height/16)));
			path.lineTo((int)(bounds.left + (width/4)+ (width/8))      , (int)(bounds.bottom - (height/4) - (height/16)));
			path.lineTo((int)(bounds.left + (width/4)+ (width/8))      , (int)(bounds.bottom - (height/8)));
			path.close();
			
			paint.setAntiAlias(false);
			paint.setColor(background);
			paint.setStyle(Style.FILL);
			canvas.drawPath(path, paint);
			paint.setColor(foreground);
			paint.setStrokeWidth(formaStrokeWidth);
			paint.setStyle(Style.STROKE);
			canvas.drawPath(path, paint);
			
			paint.setColor(oldColor);
			paint.setStyle(Style.FILL);
			paint.setStrokeWidth(oldStroke);
			paint.setAntiAlias(oldAntiAlias);
		}
		

		private static void drawIconReturnPre800(Canvas canvas, Paint paint, RectF bounds, int background, int foreground,  int formaStrokeWidth) {
			int oldColor = paint.getColor();
			Paint.Style    oldStyle = paint.getStyle();

        	if (background != -1) {
        		paint.setStyle(Style.FILL);
        		paint.setColor(background);
        		canvas.drawRect(bounds, paint);
        	}
        	paint.setColor(foreground);
        	paint.setStrokeWidth(formaStrokeWidth);

        	float width = bounds.right - bounds.left;
        	float height = bounds.bottom - bounds.top;
        	
		    Path diagPath = new Path();
		    // An L shape down from three quarters of the width, then left to the edge. The filled
		    // triangle below it has its tip on the left end of that line.
		    diagPath.moveTo(bounds.left + (width * 0.75f), bounds.top);
		    diagPath.lineTo(bounds.left + (width * 0.75f), bounds.top + (height * 0.75f));
		    diagPath.lineTo(bounds.left, bounds.top + (height * 0.75f));
		    paint.setStyle(Style.STROKE);
		    canvas.drawPath(diagPath, paint);
		    
		    Path triPath = new Path();
		    triPath.moveTo(bounds.left, bounds.top + (height * 0.75f));
		    triPath.lineTo(bounds.left + (width  * 0.25f)  , bounds.top + (0.5f * height));
		    triPath.lineTo(bounds.left + (width  * 0.25f), bounds.top + height);
		    triPath.lineTo(bounds.left, bounds.top + (height * 0.75f));
		    paint.setStyle(Style.FILL);
		    canvas.drawPath(triPath, paint);

			paint.setColor(oldColor);
			paint.setStyle(Style.FILL);
		}

		public static void drawIconStandard(Canvas canvas, Paint paint, RectF r) {
			_drawIconByIndex(100,canvas,paint,r);
		}
		
		/**
		 * Fills the whole bounds with the LED colour and leaves the paint in STROKE style.
		 */
		public static void drawIconStandardPre800(Canvas canvas, Paint paint, RectF bounds) {
			int oldColor = paint.getColor();
			paint.setStyle(Style.FILL);
			paint.setColor(MColor.getButtonLedColor().getRGB());
			canvas.drawRect(bounds, paint);
			paint.setStyle(Style.STROKE);
			paint.setColor(oldColor);
		}




		private void drawText(Canvas canvas, Paint paint) {
			paint.setTypeface(MFont.fontButton);
			paint.setTextSize(MFont.fontButtonSize);
			
			FontMetrics metrics = new FontMetrics();
			paint.getFontMetrics(metrics);
			
			float x = 1;
			if (!isKeyboardButton){
				RectF iconRect = getIconRect(paint,description);
				iconRect.top 	+= 1;
				iconRect.left 	+= 1;
				iconRect.bottom += 1;
				iconRect.right 	+= 1;
				
				// Centring moves the icon by a quarter of the spare space, using integer division.
				// For example, width 100 and icon width 20 shift it by 20.
				if (_centerIcon){
					int offset = getWidth() - (int)(iconRect.right - iconRect.left);
					if (offset > 0 ){
						iconRect.left 	+= (float)(offset / 4);
						iconRect.right 	+= (float)(offset / 4);
					}
					int vOffset = getHeight() - (int)(iconRect.bottom - iconRect.top);
					if (vOffset > 0 ){
						iconRect.top 	+= (float)(vOffset / 4);
						iconRect.bottom += (float)(vOffset / 4);
					}
				}
				
				drawIcon(canvas, paint, iconRect);
				// Text starts 2px to the right of the icon.
				x = iconRect.right + 1 + 1;
			}
				
			// The ascent is negative, so the first baseline puts the top of the glyphs 1px below
			// the top edge.
			PointF p = new PointF(x , 1 - metrics.ascent);
			
			String text = getText();
			if (text == null || text.length() == 0){
				if (getDescription() != null){
					text = getDescription().vk_string;
				}else{
					text = "";
				}
			}
			StringTokenizer st = null;
			int count = 1;
			
			// Newlines split the text into lines, and consecutive newlines yield no empty line. An
			// empty text draws nothing.
			st = new StringTokenizer(text, "\n", false);
			count = st.countTokens();

			for (int i = 0; i < count; i++) {
				String subText = st.nextToken();
				// lines after the first are drawn in grey on ordinary buttons
				if(i == 1)
				{
					// The grey set here is never reset in this loop, so every line after the first
					// stays grey.
					if (!isMagic())
						paint.setColor(new MColor(128, 128, 128).getRGB());
				}
				drawText(canvas, paint, p, metrics, subText);
				
				p.y+=(-metrics.ascent + metrics.descent + metrics.leading);
			}
		}

		private void drawText(Canvas canvas, Paint paint, PointF p, FontMetrics metrics, String subText) {
			subText = MGlobal.convertFromMcodeToUnicode(subText);

			// wrap the text onto as many lines as the available width requires
			while (true) {
				// For non-keyboard buttons, the space taken by the icon at the left and a 3px
				// margin is excluded from the wrapping width.
				float measuredWidth  = !isKeyboardButton ? (this.getWidth() - 3) - getIconRect(paint,description).right : this.getWidth() ;
				// breakText returns how many characters fit. If not even one fits, or the text is
				// empty, the loop stops and any remainder is not drawn.
				int length = paint.breakText(subText, true,measuredWidth , null);

				if (length > 0) {
					canvas.drawText(subText.substring(0, length), p.x, p.y, paint);
					subText = subText.substring(length);
					if (subText.length() == 0) {
						break;
					}
					p.y += (-metrics.ascent + metrics.descent + metrics.leading);
				} else {
					break;
				}
           }
		}

		private MColor getFontColor(){
			if (!isMagic()){
				if (isEscOrF10()){
					return (isAbilitato())?MColor.CLR_BUTTON_WINDOW_TESTO_ESC_F10:MColor.CLR_BUTTON_WINDOW_TESTO_DISABILITATO_ESC_F10;
				}else{
					return (isAbilitato())?MColor.CLR_BUTTON_WINDOW_TESTO:MColor.CLR_BUTTON_WINDOW_TESTO_DISABILITATO;
				}
			}else{
				return (isAbilitato())?MColor.CLR_BUTTON_MAGIC_TESTO:MColor.CLR_BUTTON_MAGIC_TESTO_DISABILITATO;
			}
		}
		
		/**
		 * With checkAbilitato false the button is treated as enabled. The second colour exists
		 * only with the new GUI, otherwise this returns null.
		 */
		private MColor getForeground2ColorForNotArrowKey(boolean checkAbilitato) {
			boolean enabled = isAbilitato();
			if (!checkAbilitato){
				enabled = true;
			}
			
			return (MDisplay.isGuiNew() && enabled)?MColor.CLR_FIRST_DIAMOND:null;
		}
		
		private int getForegroundColorForNotArrowKey() {
			int foreground = getFontColor().getRGB();
			return foreground;
		}

		private boolean abilitato = true;

		private Boolean isMagicButton = null;

		private boolean isKeyboardButton = false;

		private MagicButtonDescription magic;

		private boolean _centerIcon = false;
		
		/**
		 * The icon is sized from text width: "x" without a description, otherwise "Wi" or "W"
		 * floored to 90%, except for keys 505, 501 and 610. For example, 20 becomes 18.
		 */
		public static RectF getIconRect(Paint paint,MButtonDescription description) {
			
			FontMetrics metrics = new FontMetrics();
			paint.getFontMetrics(metrics);

			float neededIconSize = paint.measureText("x");
			if (description != null){
				if (MDisplay.isGuiNew()){
					neededIconSize = paint.measureText("Wi");
				}else{
					neededIconSize = paint.measureText("W");
				}
				if (description.tasto != 505 && description.tasto != 501 && description.tasto != 610){
					neededIconSize = (int) Math.floor(neededIconSize * 0.90);
				}
			}
			
			// The icon's bottom edge sits on the first line's baseline. For example, ascent -24
			// and size 18 give top 6 and bottom 24. Top is clamped at 0 when the icon is taller
			// than the ascent.
			float top = -metrics.ascent - neededIconSize;
			if (top < 0) top = 0;
			return new RectF(0, top, 0 + neededIconSize, top + neededIconSize);
		}
		
		public MButtonDescription getDescription() {
			return description;
		}


		/**
		 * Key codes 505 and 610 are the ones given Esc/F10 colours and gradients.
		 */
		private boolean isEscOrF10() {
			return description != null && (description.tasto == 505 || description.tasto == 610);
		}
		
		static Drawable gradientLargeButton  			= null;
		static Drawable gradientSmallButton  			= null;
		static Drawable gradientLargeButtonESC_F10    	= null;
		static Drawable gradientSmallButtonESC_F10    	= null;

		static Drawable gradientLargeButtonPressed 			= null;
		static Drawable gradientSmallButtonPressed 			= null;
		static Drawable gradientLargeButtonESC_F10Pressed   = null;
		static Drawable gradientSmallButtonESC_F10Pressed  	= null;		
		
		static Drawable gradientMagicButton 		    = null;
		static Drawable gradientMagicButtonPressed 	    = null;
		
		/**
		 * This must run before drawBackgroundGradient, which dereferences these fields without a
		 * null check. Pressed variants use the darker colours, and every field gets its own
		 * drawable.
		 */
		public static void updateBackgroundGradient(){
			MColor sfondo = MColor.CLR_BUTTON_WINDOW_SFONDO;
			MColor sfondoEnd = MColor.CLR_BUTTON_WINDOW_SFONDOEND;
			
			gradientLargeButton  = MTheme.getGradientVertical(0, sfondo, sfondoEnd);
			gradientSmallButton  = MTheme.getGradientVertical(0, sfondo, sfondoEnd);
			
			sfondo    = MColor.CLR_BUTTON_WINDOW_SFONDO_ESC_F10;
			sfondoEnd = MColor.CLR_BUTTON_WINDOW_SFONDOEND_ESC_F10;
			
			gradientLargeButtonESC_F10  = MTheme.getGradientVertical(0, sfondo, sfondoEnd);
			gradientSmallButtonESC_F10  = MTheme.getGradientVertical(0, sfondo, sfondoEnd);
			
			sfondo = MColor.CLR_BUTTON_WINDOW_SFONDO.darker();
			sfondoEnd = MColor.CLR_BUTTON_WINDOW_SFONDOEND.darker();
			
			gradientLargeButtonPressed = MTheme.getGradientVertical(0, sfondo, sfondoEnd);
			gradientSmallButtonPressed = MTheme.getGradientVertical(0, sfondo, sfondoEnd);
			
			sfondo    = MColor.CLR_BUTTON_WINDOW_SFONDO_ESC_F10.darker();
			sfondoEnd = MColor.CLR_BUTTON_WINDOW_SFONDOEND_ESC_F10.darker();
			
			gradientLargeButtonESC_F10Pressed  = MTheme.getGradientVertical(0, sfondo, sfondoEnd);
			gradientSmallButtonESC_F10Pressed  = MTheme.getGradientVertical(0, sfondo, sfondoEnd);
			
			sfondo = MColor.CLR_BUTTON_MAGIC_SFONDO;
			sfondoEnd = MColor.CLR_BUTTON_MAGIC_SFONDOEND;
			
			gradientMagicButton  = MTheme.getGradientVertical(0, sfondo, sfondoEnd);
			gradientMagicButtonPressed  = MTheme.getGradientVertical(0,	sfondo.darker(), sfondoEnd.darker());
		}
		
		public void drawBackgroundGradient(Canvas canvas, boolean pressed) {
			Drawable d = null;

			if (!isInsideMagicButtonBar()){
				if (!isKeyboardButton){
					if (isEscOrF10()){
						d = (!pressed)?gradientLargeButtonESC_F10:gradientLargeButtonESC_F10Pressed;
					}else{
						d = (!pressed)?gradientLargeButton:gradientLargeButtonPressed;
					}
					d.setBounds(new Rect(0, 0, getWidth(), getHeight()));
					d.draw(canvas);
				}else{
					if (isEscOrF10()){
						d = (!pressed)?gradientSmallButtonESC_F10:gradientSmallButtonESC_F10Pressed;
					}else{
						d = (!pressed)?gradientSmallButton:gradientSmallButtonPressed;
					}
					d.setBounds(new Rect(0, 0, getWidth(), getHeight()));
					
					// keyboard keys get rounded corners only while drawing; the shared drawable is reset afterwards
					if (d instanceof GradientDrawable){
                		((GradientDrawable)d).setCornerRadius(MGlobal.buttonWidth / 16);
                	}
					d.draw(canvas);
					
					if (d instanceof GradientDrawable){
                		((GradientDrawable)d).setCornerRadius(0);
                	}
				}
			}else{
				d =  (!pressed)?gradientMagicButton:gradientMagicButtonPressed;
				
		        d.setBounds(new Rect(0, 0, getWidth(), getHeight()));
				d.draw(canvas);
			}

		}

		public boolean isInsideMagicButtonBar() {
			// the parent chain is walked only once and the result cached
			if (this.isMagicButton == null) {
				this.isMagicButton = isInsideMagicButtonBarInternal();
			}
			return this.isMagicButton;
		}

		/**
		 * Climbs the parent chain until it meets the magic button view. It gives up on reaching
		 * MScreen.getLayout() or the top of the hierarchy.
		 */
		public boolean isInsideMagicButtonBarInternal() {
			ViewParent parent = getParent();
			while (true) {
				if (parent == MScreen.getMagicButtonView()) {
					return true;
				} else {
					if (parent != null) {
						parent = parent.getParent();
						if (parent == MScreen.getLayout()) {
							break;
						}
					} else {
						break;
					}
				}
			}
			return false;
		}
		
		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
		}

		/**
		 * This reports that the button covers all its pixels, so the views behind it are not drawn
		 * first. drawBackgroundGradient fills the whole bounds to honour that.
		 */
		@Override
		public boolean isOpaque() {
			return true;
		}
	
		@Override
		public String getText() {
			return text;
		}
		
		public boolean isMagic(){
			return (magic != null && !magic.equals("")); 
		}
		
		public boolean isAbilitato() {
			return abilitato;
		}
		
		/**
		 * Without a description, repeat is never supported.
		 */
		public boolean isRepeatSupported() {
			return (description != null)?description.isRepeatSupported:false;
		}
	
	}

}
