package net.brileria.mobiledesk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class MCanvas extends View {
	static String[] keys;
	private int keyPressed = Integer.MIN_VALUE;
	private MDispatcher mDispatcher = null;
	
	class MagicButtonDescription{
		public String categoria;
		public String codiceClick;
		public String corta;
		public String lunga;
		public String fileImmagine;

		private MagicButtonDescription(){}
				
		/**
		 * codiceClick holds the row in characters 0-1 and the column in characters 2-3. For
		 * example "0512" gives Y=5 and X=12. A shorter or non-numeric code throws.
		 */
		public int getX(){
			String substring = codiceClick.substring(2, 4);
			int value = Integer.parseInt(substring);
			return value;
		}
		
		public int getY(){
			String substring = codiceClick.substring(0, 2);
			int value = Integer.parseInt(substring);
			return value;
		}
		
		public String toDebugString(){
			return "Categoria: "+categoria+", CodiceClick: "+codiceClick+", Corta: "+corta+", Lunga: "+lunga+", fileImmagine: "+fileImmagine;
		}
		
		public String toString(){
			return "Categoria: "+categoria+", CodiceClick: "+codiceClick+", Corta: "+corta;
		}
	}

	public static class Dimension {
		public int width;
		public int height;
		
		public Dimension(int w, int h) {
			width = w;
			height = h;
		}
	}

	static class FontDialog extends AlertDialog {
		private CheckBox auto = null;
		private TextView textAuto = null;
		private Button increase = null;
		TextView textFontSize = null;
		private Button decrease = null;
		private TextView textFontInfo = null;
		
		private int backgroundColor = 0;
		private int textColor = 0;
		private int textColorDisabled = 0;
		private int textColorInfo = 0;

		public FontDialog(Context context, String text) {
			super(context);
			this.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
	    		}
		    });
			
			this.setTitle(text);

			backgroundColor = Color.WHITE;
			textColor = Color.BLACK;
			textColorDisabled = Color.LTGRAY;
			textColorInfo = Color.DKGRAY;
			
			auto = new CheckBox(context);
			textAuto = new TextView(context);
			increase = new Button(context);
			textFontSize = new TextView(context);
			decrease = new Button(context);

			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setBackgroundColor(backgroundColor);
			{
				TextView textWidth = new TextView(context);
				textWidth.setSingleLine(true);
				textWidth.setText("Dimensione minima");
				textWidth.setBackgroundColor(backgroundColor);
				textWidth.setTextColor(textColor);
				LinearLayout.LayoutParams layoutParamsTextWidth = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				textWidth.setLayoutParams(layoutParamsTextWidth);
				{
					layoutParamsTextWidth.topMargin = 5;
					layoutParamsTextWidth.leftMargin = 5;
					layoutParamsTextWidth.rightMargin = 5;			
				}
				linearLayout.addView(textWidth);
			}
			{
				LinearLayout linearLayout1 = new LinearLayout(context);
				linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams layoutParamsLinearLayout1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParamsLinearLayout1.leftMargin = 5;
				layoutParamsLinearLayout1.rightMargin = 5;			
				linearLayout1.setLayoutParams(layoutParamsLinearLayout1);

				{
					auto.setText(" ");
					auto.setBackgroundColor(backgroundColor);
					auto.setTextColor(textColor);
					LinearLayout.LayoutParams layoutParamsAuto = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					auto.setLayoutParams(layoutParamsAuto);
					linearLayout1.addView(auto);
				}
				{
					textAuto.setText("Automatica");
					textAuto.setBackgroundColor(backgroundColor);
					textAuto.setTextColor(textColor);
					LinearLayout.LayoutParams layoutParamsTextAuto = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					layoutParamsTextAuto.gravity = Gravity.CENTER_VERTICAL;
					textAuto.setLayoutParams(layoutParamsTextAuto);
					linearLayout1.addView(textAuto);
				}
				linearLayout.addView(linearLayout1);
			}
			{
				LinearLayout linearLayout1 = new LinearLayout(context);
				linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams layoutParamsLinearLayout1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParamsLinearLayout1.gravity = Gravity.CENTER_HORIZONTAL;
				linearLayout1.setLayoutParams(layoutParamsLinearLayout1);
				{
					increase.setText(Html.fromHtml("<b>&nbsp;+&nbsp;</b>"));
					LinearLayout.LayoutParams layoutParamsIncrease = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParamsIncrease.gravity = Gravity.CENTER_HORIZONTAL;
					increase.setLayoutParams(layoutParamsIncrease);
				}		
				{
					textFontSize.setBackgroundColor(backgroundColor);
					textFontSize.setTextColor(textColor);
					LinearLayout.LayoutParams layoutParamsTextFontSize = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParamsTextFontSize.gravity = Gravity.CENTER;
					textFontSize.setLayoutParams(layoutParamsTextFontSize);
				}
				{
					decrease.setText(Html.fromHtml("<b>&nbsp;-&nbsp;</b>"));
					LinearLayout.LayoutParams layoutParamsDecrease = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParamsDecrease.gravity = Gravity.CENTER_HORIZONTAL;
					decrease.setLayoutParams(layoutParamsDecrease);
				}		

				// Children are added minus first, so the row reads minus, size, plus.
				linearLayout1.addView(decrease);
				linearLayout1.addView(textFontSize);
				linearLayout1.addView(increase);
				
				linearLayout.addView(linearLayout1);
			}
			// This view is never shown but still takes up layout space.
			TextView dummySpacerText = new TextView(context);
			{
				dummySpacerText.setVisibility(View.INVISIBLE);
				LinearLayout.LayoutParams layoutParamsDummySpacerText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParamsDummySpacerText.leftMargin = 5;
				layoutParamsDummySpacerText.rightMargin = 5;
				dummySpacerText.setLayoutParams(layoutParamsDummySpacerText);
				linearLayout.addView(dummySpacerText);
			}
			{
				textFontInfo = new TextView(context);
				textFontInfo.setBackgroundColor(backgroundColor);
				textFontInfo.setTextColor(textColorInfo);
				LinearLayout.LayoutParams layoutParamsTextFontInfo = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textFontInfo.setLayoutParams(layoutParamsTextFontInfo);
				{
					layoutParamsTextFontInfo.bottomMargin = 5;
					layoutParamsTextFontInfo.leftMargin = 5;
					layoutParamsTextFontInfo.rightMargin = 5;			
				}
				linearLayout.addView(textFontInfo);
			}
			
			ScrollView scrollView = new ScrollView(MGlobal.getActivity());
			scrollView.addView(linearLayout);
			this.setView(scrollView, 0, 0, 0, 0);
			// The box starts checked only when the minimum size equals the default. The listener
			// is attached further down, so this call does not rewrite FONT_SIZE_MIN or zoom.
			if(MScreen.FONT_SIZE_MIN == MScreen.FONT_SIZE_MIN_DEFAULT){
				auto.setChecked(true);
			}else{
				auto.setChecked(false);
			}
			updateOnCheck();
			// The longest line of the font info sets the width of the invisible spacer, so the
			// layout is at least that wide. If the info has no lines, the spacer text becomes
			// "null" plus the spaces.
			int maxLength = 0;			
			String resultLongestToken = null;
			String result = getFontInfo();
			StringTokenizer stringTokenizer = new StringTokenizer(result, "\n");
			while (stringTokenizer.hasMoreTokens()) {
				String nextToken = stringTokenizer.nextToken();
				if(maxLength < nextToken.length()){
					maxLength = nextToken.length();
					resultLongestToken = nextToken;
				}
			}
			textFontInfo.setText(result);
			dummySpacerText.setText(resultLongestToken+"    ");
						
			auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if(isChecked){
						MScreen.FONT_SIZE_MIN = MScreen.FONT_SIZE_MIN_AUTO;
					}else{
						// Unchecking replaces the automatic value with a size derived from
						// MAX_CHAR_HEIGHT_PIXELS and four ninths of screenHeightPts, scaled by 16.
						MScreen.FONT_SIZE_MIN = (MScreen.MAX_CHAR_HEIGHT_PIXELS/((4*MScreen.screenHeightPts)/9))*16;
					}
					zoomToWindowAndUpdateOnCheck();
				}
			});
			
			increase.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// Changes are ignored while the automatic size is on, matching the disabled
					// buttons.
					if(!auto.isChecked()){
						MScreen.FONT_SIZE_MIN += 1;
						CharSequence fontInfo = getFontInfo();
	
						textFontSize.setText(""+MScreen.FONT_SIZE_MIN);
						textFontInfo.setText(fontInfo);
						zoomToWindowAndUpdateOnCheck();
					}
				}
			});	
			
			decrease.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					if(!auto.isChecked()){
						MScreen.FONT_SIZE_MIN -= 1;
						CharSequence fontInfo = getFontInfo();
						
						textFontSize.setText(""+MScreen.FONT_SIZE_MIN);
						textFontInfo.setText(fontInfo);
						zoomToWindowAndUpdateOnCheck();
					}
				}
			});	
			

		}
		
		private String getFontInfo(){
			return MGlobal.getFontInfo(); 
		}
		
		private void updateOnCheck() {
			if(auto.isChecked()){
				textAuto.setTextColor(textColor);

				decrease.setEnabled(false);
				
				textFontSize.setEnabled(false);
				textFontSize.setTextColor(textColorDisabled);

				increase.setEnabled(false);	
				textFontSize.setText(""+MScreen.FONT_SIZE_MIN_AUTO);
				textFontInfo.setText(getFontInfo());

			}else{
				textAuto.setTextColor(textColor);

				decrease.setEnabled(true);
				
				textFontSize.setEnabled(true);
				textFontSize.setTextColor(textColor);

				increase.setEnabled(true);			
				textFontSize.setText(""+MScreen.FONT_SIZE_MIN);
				textFontInfo.setText(getFontInfo());
			}
		}
		
		/**
		 * The origin is reset to zero before the canvas is zoomed to the window. The controls are
		 * then refreshed from the new FONT_SIZE_MIN.
		 */
		final void zoomToWindowAndUpdateOnCheck(){
			MScreen.getCanvas().moveOriginToZero();		
			MScreen.getCanvas().zoomToWindow();
			updateOnCheck();
		}
	}
	
	
	// Modalita' tastiera
	public class KeyboardCanvas extends View {
		private int[] keys = null;
		private Hashtable positions = new Hashtable();
		private int fontWidth;
		private int fontHeight;
		private int currentRow;
		private int currentColumn;
		private int numRows;
		private int numColumns;
		private int maxRow;
		private int maxColumn;

		public KeyboardCanvas(int[] keyList) {
			super(MobileDeskActivity.getStaticApplicationContext());
			keys = keyList;
			numColumns = (getWidth() / fontWidth);
			numRows = (getHeight() / fontHeight);

			int keyIndex = 0;
			
			for (int i = 0; i < numRows && keyIndex < keyList.length; i++) {
				for (int j = 0; j < numColumns && keyIndex < keyList.length; j++) {
					// Keys are stored under "row.column", filled row by row until the list or the
					// grid runs out.
					positions.put(i + "." + j, new Integer(keyList[keyIndex]));
					keyIndex++;
					// Remembers the cell of the last key so the cursor can be kept off the empty
					// cells after it.
					if (keyIndex == keyList.length) {
						// Posizione dell'ultimo tasto
						maxRow = i;
						maxColumn = j;
					}
				} // j
			} // i
		}

		/**
		 * The cursor is kept at or before the last key. On the last row the column is clamped to
		 * that key's column.
		 */
		private void checkPosition() {
			if (currentRow > maxRow)
				currentRow = maxRow;

			if (currentRow == maxRow) {
				if (currentColumn > maxColumn)
					currentColumn = maxColumn;
			}
		}

		private void keyPressed(int x, int y) {
			// The arguments are column then row, but the key is built as row then column, to match
			// the constructor.
			String key = y + "." + x;
			if (positions.containsKey(key)) {
				int code = ((Integer) positions.get(key)).intValue();
				mDispatcher.sendKeyboard(code);
			}
		}

		public void keyPressed(int keyCode) {
			// Arrow keys move the cursor, clamped to the grid and then to the last key. SELECT
			// sends the key under the cursor.
			if (keyCode == MGlobal.SELECT)
				keyPressed(currentColumn, currentRow);
			else if (keyCode == MGlobal.UP) {
				currentRow--;
				currentRow = Math.max(currentRow, 0);
			} else if (keyCode == MGlobal.DOWN) {
				currentRow++;
				currentRow = Math.min(currentRow, numRows - 1);
			} else if (keyCode == MGlobal.LEFT) {
				currentColumn--;
				currentColumn = Math.max(currentColumn, 0);
			} else if (keyCode == MGlobal.RIGHT) {
				currentColumn++;
				currentColumn = Math.min(currentColumn, numColumns - 1);
			}
			checkPosition();
			invalidate();
		}

		
	    public void paint(Canvas canvas){

	    }
	    
	    /**
	     * Pixel coordinates are turned into a cell by integer division by the character size.
	     */
	    protected void pointerReleased(int x, int y) {
                keyPressed(x / fontWidth, y / fontHeight);
        }

	}
	
	static class LookAndFeelDialog extends AlertDialog {	
		private static CharSequence NEW_LIGHT = "Interfaccia 2014 chiara";
		private static CharSequence NEW_DARK = "Interfaccia 2014 scura";
		private static CharSequence NEW_MEDIUM_LIGHT = "Interfaccia medio chiara";
		private static CharSequence NEW_MEDIUM_DARK = "Interfaccia medio scura";
		private static CharSequence CLASSIC = "Base";
		static CharSequence THEMES = "Temi";
		static CharSequence THEME_SELECTION = "Selezione tema";

		private static CharSequence[] _opts = {
			CLASSIC,
			THEMES
		};
		
		private static CharSequence[] _optsNew = {
			NEW_LIGHT,
			NEW_MEDIUM_LIGHT,
			NEW_MEDIUM_DARK,
			NEW_DARK,
			CLASSIC,
			THEMES
		};
		
		// Posizione nella lista -> valore GUI nell'INI
		private static int[] userValuesToIniValues = {
			0,
			4,
			5,
			3,
			1,
			2
		};

		static {
			// When only the new GUI is enabled the list shrinks to the four new entries, dropping
			// the base and themes entries. Positions 0 to 3 still map through
			// userValuesToIniValues.
			if(MDisplay.isGuiOnlyNewEnabled()){
				NEW_LIGHT = "Interfaccia chiara";
				NEW_DARK = "Interfaccia scura";
				CharSequence[] themeNewArray = (CharSequence[]) MTheme.themesNewList.toArray(new CharSequence[0]);
				// Theme names replace the labels only when the theme list has exactly four
				// entries; any other count keeps the fixed labels.
				if(themeNewArray.length == 4){
					NEW_LIGHT = "Tema "+themeNewArray[0];
					NEW_MEDIUM_LIGHT = "Tema "+themeNewArray[1];
					NEW_MEDIUM_DARK = "Tema "+themeNewArray[2];
					NEW_DARK = "Tema "+themeNewArray[3];

				}
				_optsNew = new CharSequence[]{
						NEW_LIGHT,
						NEW_MEDIUM_LIGHT,
						NEW_MEDIUM_DARK,
						NEW_DARK
				};
			}
		}

		public LookAndFeelDialog(Context context, String title) {
			super(context);
			this.setTitle(title);
			this.setIcon(0);
			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);
			ListView listView = new ListView(context);
			final CharSequence[] opts;
			if(MDisplay.isGuiNewEnabled()){
				opts = _optsNew;
			} else {
				opts = _opts;
			}

			// Rows are forced to black text because the list background is set to white below.
			listView.setAdapter(new ArrayAdapter(getContext(),
				android.R.layout.select_dialog_singlechoice, opts) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView textView = (TextView)view;
					textView.setTextColor(Color.BLACK);
					return textView;
				}
			});
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			int guiType = MDisplay.getGUITypeFromINI(true);
			listView.setItemChecked(iniValueToUserValue(guiType), true);
			listView.setSelection(iniValueToUserValue(guiType));
			// iniValueToUserValue returns -1 when the INI value has no list position, for instance
			// when the value is not in the table at all.
			listView.setBackgroundColor(Color.WHITE);
			// The divider is drawn almost transparent, at alpha 32 of 255.
			listView.getDivider().setAlpha(32);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					int userValue = pos;
					// Choosing the themes entry opens the theme selector and then falls through
					// with position 0, so INI value 0 is applied while the selector is open.
					if(opts[pos].equals(THEMES) || opts[pos].equals(THEME_SELECTION)){
				    	Intent themeSelectorActivity = new Intent(parent.getContext(), ThemeSelectorActivity.class);
					    MobileDeskActivity.getStaticApplicationContext().startActivityForResult(themeSelectorActivity, MDisplay.THEME_ACTIVITY_REQUEST_CODE);
						userValue = 0;
					}
					// The dialog is dismissed before the new GUI type is stored and the theme is
					// loaded.
					dismiss();
					int iniValue = userValueToIniValue(userValue);
					if(iniValue != -1){
						MDisplay.setFullGUITypeFromINI(iniValue);
						
						// Only the non-original GUI types load a theme; the original GUI keeps
						// whatever is current.
						if(iniValue != MGlobal.GUI_ORIGINAL){
							MTheme.setTheme(MTheme.loadTheme(MDisplay.getGUITypeFromINI(), MGlobal.APPLICATION_CONTEXT));
						}
						
						// The activity is finished here only when the change does not come from
						// the theme selection transition.
						if(!MThemeSelectorActivity.isTransitionFromThemeSelection()){
							MGlobal.getActivity().finish();
						}
					}
				}
			});
			this.setView(listView, 0, 0, 0, 0);
		}
		
		/**
		 * This searches the whole table, so a value listed twice would give its last position. For
		 * example INI value 4 gives position 1.
		 */
		public int iniValueToUserValue(int value){
			int result = -1;
			for (int i = 0; i < userValuesToIniValues.length; i++) {
				if(userValuesToIniValues[i] == value){
					result = i;
				}
			}
			return result;
		}
		
		public int userValueToIniValue(int value){
			if(value >= 0 && value <= userValuesToIniValues.length){
				return userValuesToIniValues[value];
			}
			return -1; 
		}
		
	}
	
	public static class MButton extends Button {

		public final static int LEFT_ARROW = 1;
		public final static int RIGHT_ARROW = 2;
		public final static int UP_ARROW = 3;
		public final static int DOWN_ARROW = 4;

		static Drawable gradientLargeButton = null;
		static Drawable gradientSmallButton = null;
		static Drawable gradientLargeButtonESC_F10 = null;
		static Drawable gradientSmallButtonESC_F10 = null;
		static Drawable gradientLargeButtonPressed = null;
		static Drawable gradientSmallButtonPressed = null;
		static Drawable gradientLargeButtonESC_F10Pressed = null;
		static Drawable gradientSmallButtonESC_F10Pressed = null;
		static Drawable gradientMagicButton = null;
		static Drawable gradientMagicButtonPressed = null;

		private MButtonDescription description;
		private MagicButtonDescription magic;
		private String type;

		private String text = "";
		private Boolean isMagicButton = null;
		private int graphicCode = 0;
		private boolean isKeyboardButton = false;
		private boolean abilitato = true;
		
		private boolean _centerIcon = false;
		
		static {
			updateBackgroundGradient();
		}

		public MButton(Context context) {
			super(context);
			// Buttons react to short clicks only; long clicks are turned off.
			setClickable(true);
			setLongClickable(false);
		}

		/**
		 * The icon is scaled into r with bitmap filtering, and filtering is turned off afterwards.
		 * A missing icon draws nothing.
		 */
		private static void _drawIconByIndex(int index, Canvas canvas, Paint paint, RectF r) {
			Bitmap image = MIcon.getAVA_USER_ICONA(index);
			if(image != null){
				paint.setFilterBitmap(true); 
				canvas.drawBitmap(image, null, r, paint);
				paint.setFilterBitmap(false); 
			}
		}
		
		private void drawCharacter(Canvas canvas, Paint paint, int icona) {
			// MGraphicCharacter draws with a shared static paint. It is swapped for the caller's
			// paint only for this call and then put back.
			Paint oldPenne = MGraphicCharacter.p;
			
			MGraphicCharacter.p = paint;
			
			switch (icona) {
			case LEFT_ARROW:
				MGraphicCharacter.drawLeftTriangle(canvas, 0, 0, getWidth(), getHeight());
				break;
			case RIGHT_ARROW:
				MGraphicCharacter.drawRightTriangle(canvas, 0, 0, getWidth(), getHeight());
				break;
			case UP_ARROW:
				MGraphicCharacter.drawUpTriangle(canvas, 0, 0, getWidth(), getHeight());
				break;
			case DOWN_ARROW:
				MGraphicCharacter.drawDownTriangle(canvas, 0, 0, getWidth(), getHeight());
			}
			
			MGraphicCharacter.p = oldPenne;
		}
		
		private void drawIcon(Canvas canvas, Paint paint, RectF r) {
			// The paint style is saved and restored, because the icon routines change it.
			Paint.Style old = paint.getStyle();

			if (description != null) {
				switch (description.tasto) {
				case 501: // Ritorno
					drawIconReturn(canvas, paint, r);
					break;
				case 505: // Escape
					drawIconEscape(canvas, paint, r);
					break;
				case 610: // F10
					drawIconF10(canvas, paint, r);
					break;
				default:
					drawIconStandard(canvas, paint, r);
				}
			} else if (magic != null) {
				drawIconStandard(canvas, paint, r);
			}
			paint.setStyle(old);
		}

		public static void drawIconEscape(Canvas canvas, Paint paint, RectF r) {
			drawIconEscape(canvas, paint, r, MColor.getButtonLedColorEscape().getRGB(), MColor.WHITE.getRGB(), 2, false);
		}
		
		public static void drawIconEscape(Canvas canvas, Paint paint, RectF r,
				int ledColor, int penColor, int penWidth) {
			drawIconEscape(canvas, paint, r, ledColor, penColor, penWidth, false);
		}
		/**
		 * Every escape overload ends here and draws user icon 203 scaled into r.
		 */
		public static void drawIconEscape(Canvas canvas, Paint paint, RectF r,
				int ledColor, int penColor, int penWidth, boolean bordo) {
			_drawIconByIndex(203, canvas, paint, r);
		}

		public static void drawIconEscapePre800(Canvas canvas, Paint paint, RectF r,
				int ledColor, int penColor, int penWidth, boolean bordo) {
			int offset = 1;
			int oldColor = paint.getColor();
			// A ledColor of -1 skips the background fill. Otherwise the new GUI uses a filled
			// circle with a 2 pixel inset for the cross, and the old GUI a filled rectangle with a
			// 1 pixel inset.
			if(ledColor != -1)
			{
				if(MDisplay.isGuiNew()){
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(ledColor);
					canvas.drawCircle((( r.left+r.right)/2),(( r.top+r.bottom)/2) , ((r.right+r.left)/2), paint);
					offset = 2;
				}else{
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(ledColor);
					canvas.drawRect(r, paint);
					offset = 1;
				}
			}
			paint.setColor(penColor);
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(penWidth);
			
			// With bordo the caller's rectangle itself is shrunk by a quarter on each side. For
			// example, left 0 and right 40 become 10 and 30.
			if (bordo) {
				int width_4 = (int)(r.right - r.left)/4 ;
				int height_4 = (int)(r.bottom - r.top)/4;
				r.left += width_4;
				r.right -= width_4;
				r.top += height_4;
				r.bottom -= height_4;
			}
			
			// The two diagonals, inset by offset, form the cross.
			canvas.drawLine(0 + r.left + offset, 0 + r.top + offset, r.right - offset - 0, r.bottom - offset - 0, paint);
			canvas.drawLine(r.right - offset - 0, 0 + r.top + offset, 0 + r.left + offset, r.bottom - offset - 0, paint);
			
			// Only the colour is restored. Stroke width is left at 0 and the style at STROKE.
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(oldColor);
		}
		
		public static void drawIconF10(Canvas canvas, Paint paint, RectF r) {
			drawIconF10(canvas, paint, r, MColor.getButtonLedColorF10().getRGB(), MColor.WHITE.getRGB(), 2);
		}
		
		/**
		 * F10 draws user icon 202 scaled into r.
		 */
		private static void drawIconF10(Canvas canvas, Paint paint, RectF r,
				int ledColor, int penColor, int penWidth) {
			_drawIconByIndex(202, canvas, paint, r);
		}

		private static void drawIconF10Pre800(Canvas canvas, Paint paint, RectF r,
				int ledColor, int penColor, int penWidth) {
			int offset = 1;
			int oldColor = paint.getColor();
			if(ledColor != -1)
			{
				if(MDisplay.isGuiNew()){
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(ledColor);
					canvas.drawCircle((( r.left+r.right)/2),(( r.top+r.bottom)/2) , ((r.right+r.left)/2), paint);
					offset = 2;
				}else{
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(ledColor);
					canvas.drawRect(r, paint);
					offset = 1;
				}
			}
			paint.setColor(penColor);
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(penWidth);
			
			float width = r.right - r.left;
			float height = r.bottom - r.top;				

			// The two strokes meet at the bottom centre, less offset, to form a tick. For a 40x20
			// rectangle with offset 1 the first runs from 11 below the top-left corner to 19 right
			// of left, 1 above the bottom.
			canvas.drawLine(r.left, r.top + (height/2) + offset, r.right - (width/2) - offset, r.bottom - offset, paint);
			canvas.drawLine(r.right - offset, r.top + offset, r.right - (width/2) - offset, r.bottom - offset, paint);
			
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(oldColor);
		}

	}
    
}
