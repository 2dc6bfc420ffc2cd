/*
 * Builds a vertical frame of branding around a view supplied by the caller: a logo header, a
 * banner, social-network icon buttons, two wide link buttons and footer lines with contact text
 * whose phone numbers dial on long click. Every child for both the desktop/tablet and the
 * smartphone arrangement is created once in the constructor. autoLayout then picks one arrangement
 * by switching child visibilities and widths, and it runs again on every size change and whenever
 * setTabletVersion changes the mode. The choice comes from an ini key when that key is "1" or "2",
 * and from the screen size otherwise. Static helpers supply the shared backgrounds, color lists
 * and layout params used for input fields, buttons and labels.
 */
package net.brileria.mobiledesk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Children are added in this order: mobile header, desktop header, social buttons, banner, main
 * view, link buttons, desktop footer, mobile footer. Switching layouts only changes visibility and
 * size, never the child list.
 */
public class MDecorationView extends LinearLayout {
	
	public static final int MAIN_BACKGROUND_COLOR = 0xFFFFFFFF;
	
	/**
	 * Layout kinds passed to the child view constructors to pick their variant, and stored in
	 * _typeLayout by autoLayout.
	 */
	public static final int LAYOUT_DESKTOP = 1;
	public static final int LAYOUT_MOBILE = 2;
	
	/**
	 * Read from and written to the "MobileDesk" section of the ini file. "1" forces the tablet
	 * arrangement and "2" the smartphone one; any other value, including the empty default, leaves
	 * the choice to the screen size.
	 */
	public static final String INI_CONFIGLAYOUT_KEY = "ConfigLayout";
	public static final String INI_CONFIGLAYOUT_TABLET = "1";
	public static final String INI_CONFIGLAYOUT_SMARTPHONE = "2";
	
	/**
	 * Top, middle and bottom stops of the vertical background gradient; the middle color is also
	 * the base for the shadow shades in getRectBorder.
	 */
	public static final int GRADIENT_START_COLOR = 0xFFFFFFFF;
	public static final int GRADIENT_CENTER_COLOR = 0xFFE9E9E9;
	public static final int GRADIENT_STOP_COLOR = 0xFFFFFFFF;
	
	/**
	 * Solid fills behind each social icon button, given to createButton in the same order as the
	 * buttons are built.
	 */
	public static final int EDUPASS_BACKGROUND_COLOR = 0xFFEDEDED;
	public static final int FACEBOOK_BACKGROUND_COLOR = 0xFF3B5998;
	public static final int TWITTER_BACKGROUND_COLOR = 0xFF2CA8D2;
	public static final int LINKEDIN_BACKGROUND_COLOR = 0xFF4498C8;
	public static final int YOUTUBE_BACKGROUND_COLOR = 0xFFC81825;
	
	/**
	 * Normal and pressed fills for getButtonBackgroundColors; the foreground color is the text
	 * color of the link buttons in PassNetworkView.
	 */
	public static final int BUTTON_BACKGROUND_COLOR = 0xFF575656;
	public static final int BUTTON_PRESSED_BACKGROUND_COLOR = 0xFF799BD2;
	public static final int BUTTON_FOREGROUND_COLOR = 0xFFFFFFFF;
	
	/**
	 * Input field colors: white fill when enabled, grey fill when disabled, a thin grey border
	 * when unfocused and a thicker blue border when focused.
	 */
	public static final int INPUT_BACKGROUND_COLOR = 0xFFFFFFFF;
	public static final int INPUT_DISABLED_BACKGROUND_COLOR = 0xFFE7E7E7;
	public static final int INPUT_BLUR_BORDER_COLOR = 0xFFA9A9A9;
	public static final int INPUT_FOCUS_BORDER_COLOR = 0xFF799BD2;
	
	public static final int LABEL_COLOR = 0xFF141414;
	
	public static final int CHECKBOX_TEXT_COLOR = 0xFF141414;
	
	public static final int RECT_COLOR = 0xFFD1D1D9;
	
	public static final int LINE_COLOR = 0xFF575656;
	
	public static final int INFO_TEXT_COLOR = 0xFF646567;
	
	/**
	 * One spacing unit in pixels, reused for margins, right padding, the shadow depth of
	 * getRectBorder and the inset of the line borders, so changing it moves all of these together.
	 */
	public static final int MARGIN = 5;
	
	/**
	 * Folder name passed with each icon file name to MIcon.getBitmap.
	 */
	public static final String ICON_PATH = "login";
	
	public static final String ICON_LOGO = "logopassepartout.png";
	public static final String ICON_ARROW = "freccia-piccola.png";
	public static final String ICON_FACEBOOK = "facebook.png";
	public static final String ICON_TWITTER = "twitter.png";
	public static final String ICON_LINKEDIN = "linkedin.png";
	public static final String ICON_YOUTUBE = "youtube.png";
	public static final String ICON_BANNER = "banner.png";
	
	public static final String ICON_LOCATION = "ico-contatti-piede-2.png";
	public static final String ICON_TELEPHONE = "ico-phone-piede-2.png";
	public static final String ICON_ENTERPRISE = "ico-info.png";
	
	public static final String ICON_EDUPASS = "edupass.png";
	
	public static final String URL_BRILERIA_HTTP = "http://www.vendor.example";
	public static final String URL_BRILERIA_HTTPS = "https://www.vendor.example";
	public static final String URL_EDUPASS = "https://www.learning.example";
	
	/**
	 * Unlike their neighbours these are not final; the click listeners read them only when a
	 * button is pressed, so the value current at that moment is opened.
	 */
	public static String URL_BRILERIA_FACEBOOK = "https://www.facebook.com/ExampleCompany";
	public static String URL_BRILERIA_TWITTER = "https://twitter.com/ExampleCompany";
	public static String URL_BRILERIA_LINKEDIN = "http://www.linkedin.com/company/example-company?trk=NUS-body-company-name";
	public static String URL_BRILERIA_YOUTUBE = "http://www.youtube.com/user/examplevideo?sub_confirmation=1";
	public static String URL_BRILERIA_EDUPASS = URL_EDUPASS;
	
	public static final String URL_BRILERIA_LINKEDIN_PASSGO = "http://www.linkedin.com/company/000000?trk=NUS-body-company-name";
	public static final String URL_BRILERIA_TWITTER_PASSGO = "https://twitter.com/intent/follow?source=followbutton&variant=1.0&screen_name=ExampleCompany";
	public static final String URL_BRILERIA_YOUTUBE_PASSGO = "http://www.youtube.com/user/examplevideo?sub_confirmation=1";
	
	/**
	 * Short captions are used on the smartphone link buttons and the long ones on the desktop
	 * buttons.
	 */
	public static final String TEXT_BRILERIA = "VENDOR.EXAMPLE";
	public static final String TEXT_EDUPASS = "LEARNING.EXAMPLE";
	
	public static final String TEXT_BRILERIA_LONG = "VENDOR.example";
	public static final String TEXT_EDUPASS_LONG = "LEARNING.example";
	
	public static final String URL_TELEPHONE_PREFIX = "tel:";
	/**
	 * Spaces are stripped after the prefix is chosen, giving "tel:0123456789".
	 */
	public static final String URL_TELEPHONE_NUMBER = URL_TELEPHONE_PREFIX + "0123 456789".replace(" ","");
	/**
	 * The leading space is stripped too, giving "tel:800000000".
	 */
	public static final String URL_GREEN_NUMBER = URL_TELEPHONE_PREFIX + " 800 000000".replace(" ","");
	
	/**
	 * Joins info strings; its trimmed form "-" is the marker where PassInfoView splits the
	 * telephone line into two dialable pieces.
	 */
	public static final String INFO_SEPARATOR = " - ";
	
	public static final String INFO_LOCATION = 
		"\u00A9 2012 Example Company s.p.a. - Example Center - Via Esempio 1, 00000 Example City";
	
	/**
	 * HTML markup rendered with Html.fromHtml; its first "-" splits it into the part with the
	 * first number and the part with the second.
	 */
	public static final String INFO_TELEPHONE = 
		"Tel. <b>0123 456789</b>&nbsp;-&nbsp;Numero Verde <b>800 000000</b>";
			
	public static final String INFO_ENTERPRISE = 
		"Codice Operatore Economico XX00000 - Iscrizione Registro Societ\u00E0 n\u00B0 0000 del 6 agosto 2010 - Capitale Sociale \u20AC 2.800.000 i.v.";

	/**
	 * Plain concatenations of the info texts with INFO_SEPARATOR between them.
	 */
	public static final String INFO_LOCATION_AND_TELEPHONE = 
		INFO_LOCATION + INFO_SEPARATOR + INFO_TELEPHONE;
	
	public static final String INFO_LOCATION_AND_TELEPHONE_AND_ENTERPRISE = 
		INFO_LOCATION_AND_TELEPHONE + INFO_SEPARATOR + INFO_ENTERPRISE;

	public static final int USER_CHOICE_BRILERIA = 1;
	public static final int USER_CHOICE_PRIVATE = 2;
	public static final int USER_CHOICE_ALIAS_NO = 3;
	public static final int USER_CHOICE_ALIAS_SI = 4;
	
	/**
	 * Written by autoLayout on each pass: the chosen layout kind, the banner bitmap width, and its
	 * width-to-height ratio.
	 */
	private int _typeLayout;
	private int _bannerWidth;
	private double _bannerFormFactor;
	
	/**
	 * Set in the constructor from the ini key or the screen size; afterwards only setTabletVersion
	 * changes it.
	 */
	private boolean _isTablet = false;
	
	/**
	 * Caller's content view, placed between the header/banner block and the footer block.
	 */
	private View main;
	
	// Desktop/Tablet
	private BannerView banner;
	/**
	 * Visible only in the tablet arrangement; the desktop header also holds the social buttons
	 * under the logo.
	 */
	private HeaderView headerDesktop;
	/**
	 * Visible only in the tablet arrangement, where its lines are centered and carry no icons.
	 */
	private PassInfoView passInfoDesktop;
	
	// Smartphone
	private HeaderView headerMobile;
	/**
	 * Visible only in the smartphone arrangement, together with the mobile header, social buttons
	 * and mobile footer.
	 */
	private PassNetworkView passNetwork;
	private PassInfoView passInfoMobile;
	private SocialNetworkView socialNetwork;
		
	
	/**
	 * EditText that remembers the last focused instance and shows an error on it when its text is
	 * rejected on an editor action or a long click.
	 */
	static class CustomEditText extends EditText {

		/**
		 * Static, so every CustomEditText shares one slot; check() always inspects whichever
		 * instance last gained focus, not necessarily the one that triggered it.
		 */
		static private EditText _lastFocused = null;
		
		public CustomEditText(Context context) {
			super(context);
			
				// Records this field as the last focused one each time it gains focus; losing
				// focus leaves the slot unchanged.
				this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus) {
							_lastFocused = (EditText)v;
						}
					}
				});
				
				// Runs the check when the keyboard action key is used; returning false lets the
				// default action handling still run.
				this.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						check();
						return false;
					}
				});
				
				this.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
				
				this.setOnKeyListener(new EditText.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return false;
					}
				});
		}
		
	    /**
	     * Returns true when no field has had focus yet or the last focused text is anything other
	     * than exactly "42". For "42" it puts an error on that field, schedules the cursor to the
	     * end of the text and returns false.
	     */
	    final boolean check() {
	    	boolean check = true;
	    	if(_lastFocused != null) {
		    	String text = _lastFocused.getText().toString();
		    	if(text.equals("42")) {
		    		AlertDialog dialog = new AlertDialog.Builder(MGlobal.getActivity()).create();
		    		dialog.setTitle("Attenzione");
		    		dialog.setMessage("Valore non ammesso");
		    		dialog.setCancelable(true);
		    		dialog.setCanceledOnTouchOutside(true);
		
		    		_lastFocused.setError("Valore non ammesso");
		    		// A final copy is captured because the shared static slot may point to another
		    		// field by the time the posted task runs.
		    		final EditText focused = _lastFocused;
		    		// Posting defers the cursor change until the current event has been handled,
		    		// then places the caret after the last character.
		    		_lastFocused.post(new Runnable() {
		    			@Override
		    			public void run() {
		    				focused.setCursorVisible(true);
		    				focused.setSelection(focused.getText().toString().length());
		    			}
		    		});
		    		check = false;
		    	}else {
		    		check = true;
		    	}
	    	}
	    	return check;
	    }

		@Override
		public boolean performLongClick() {
	    	// A failed check consumes nothing and skips the default long-click behaviour, such as
	    	// the text selection menu.
	    	if(!check()) {
	    		return false;
	    	}
			return super.performLongClick();
		}

		@Override
		public boolean requestFocus(int direction, Rect previouslyFocusedRect)  {
			Log.e("MobileDesk", Log.getStackTraceString(new Exception("requestFocus")));
			boolean result = super.requestFocus(direction, previouslyFocusedRect);
			if(result) {
				_lastFocused = this;
			}
			return result;
		}
		
		@Override
		public boolean isFocused() {
			boolean b = super.isFocused();
			return b;
		}
		
		@Override
		public void clearFocus() {
			Log.e("MobileDesk", Log.getStackTraceString(new Exception("clearFocus")));
			super.clearFocus();
		}
		
		@Override
		public void setCursorVisible(boolean visible) {
			Log.e("MobileDesk", "----------");
			Log.e("MobileDesk", Log.getStackTraceString(new Exception("setCursorVisible " + visible)));
			Log.e("MobileDesk", "----------");
			super.setCursorVisible(visible);
		}
		
		/**
		 * Any call, enabling or disabling, drops focus if the field holds it, so a disabled field
		 * ends up unfocused and matches the disabled entry of getInputBackgroundColors.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if(hasFocus()) {
				clearFocus();
			}
		}
		
	}
	
	/**
	 * Single-line, non-password input field with the shared background and MARGIN on both sides.
	 */
	public static EditText createInputField(Context context) {
		return createInputField(context, false);
	}
	
	public static EditText createInputField(Context context, boolean password) {
		// Same rule as CustomEditText.setEnabled: any enable change drops focus, because the only
		// disabled background state requires the field to be unfocused.
		EditText control = new EditText(context) {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				if(hasFocus()) {
					clearFocus();
				}
			}
		};
		control.setText("");
		control.setSingleLine();
		// Plain fields get the input type from MGlobal that turns off text prediction; password
		// fields get a masked text type plus IME options from MGlobal based on the current ones.
		if(!password) {
			MGlobal.setInputTypeForNoTextPrediction(control);
		}else {
			control.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			control.setImeOptions(MGlobal.getImeOptionsForNoTextResize(control.getImeOptions()));
		}
		// Border color and width follow focus and enabled state; see getInputBackgroundColors.
		control.setBackgroundDrawable(getInputBackgroundColors());
		// Fills the parent width, with MARGIN kept free on the left and right.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = MARGIN;
		layoutParams.rightMargin = MARGIN;
		control.setLayoutParams(layoutParams);
		return control;
	}
	
	/**
	 * Picks its fill by pressed state: the grey fill when not pressed, the blue fill while
	 * pressed.
	 */
	public static StateListDrawable getButtonBackgroundColors() {
		StateListDrawable backgrounds = new StateListDrawable();
		backgrounds.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(BUTTON_BACKGROUND_COLOR));
		backgrounds.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(BUTTON_PRESSED_BACKGROUND_COLOR));
		return backgrounds;
	}
	
	/**
	 * Wrap-content size with MARGIN on all four sides.
	 */
	public static LinearLayout.LayoutParams getButtonLayoutParams() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = MARGIN;
		layoutParams.rightMargin = MARGIN;
		layoutParams.topMargin = MARGIN;
		layoutParams.bottomMargin = MARGIN;
		return layoutParams;
	}
	
	/**
	 * Check boxes share the label colors: dark text when enabled and the theme's disabled text
	 * color otherwise.
	 */
	public static ColorStateList getCheckBoxColors(Context context) {
		return getLabelColors(context);
	}
	
	public static LinearLayout.LayoutParams getCheckBoxLayoutParams() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = MARGIN;
		layoutParams.rightMargin = MARGIN;
		return layoutParams;
	}
	
	/**
	 * Builds a throwaway EditText only to read the theme's disabled text color; when its color
	 * list has no disabled entry, light grey is returned.
	 */
	private static int getDisabledColor(Context context) {
		int grey =  Color.LTGRAY;
		EditText editText = new EditText(context);
		ColorStateList colorList2 = editText.getTextColors();
		int disabledColor = colorList2.getColorForState(new int[]{-android.R.attr.state_enabled}, grey);
		return disabledColor;
	}
	
	/**
	 * Local names do not match their use: "normal" is the focused look with a 3 px blue border,
	 * "over" the unfocused one with a 1 px grey border.
	 */
	public static StateListDrawable getInputBackgroundColors() {
		StateListDrawable backgrounds = new StateListDrawable();
		Drawable normal = getRectBorder(INPUT_BACKGROUND_COLOR, INPUT_FOCUS_BORDER_COLOR, 3);
		Drawable over = getRectBorder(INPUT_BACKGROUND_COLOR, INPUT_BLUR_BORDER_COLOR, 1);
		Drawable disabled = getRectBorder(INPUT_DISABLED_BACKGROUND_COLOR, INPUT_BLUR_BORDER_COLOR, 1);
		// A StateListDrawable uses the first entry whose states all match. These three entries
		// cover focused+enabled, unfocused+enabled and unfocused+disabled; a field that is focused
		// and disabled matches none of them.
		backgrounds.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, normal);
		backgrounds.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_enabled}, over);
		backgrounds.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_enabled}, disabled);
		return backgrounds;
	}
	
	/**
	 * Two-entry color list: LABEL_COLOR when enabled, the theme's disabled text color when
	 * disabled.
	 */
	public static ColorStateList getLabelColors(Context context) {
		int disabledColor = getDisabledColor(context);
		int[] colors = {LABEL_COLOR, disabledColor};
		int[][] states = new int[2][];
		states[0] = new int[]{android.R.attr.state_enabled};
		states[1] = new int[]{-android.R.attr.state_enabled};
		ColorStateList colorList = new ColorStateList(states, colors);
		return colorList;
	}
	
	public static LinearLayout.LayoutParams getLabelLayoutParams() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = MARGIN;
		layoutParams.rightMargin = MARGIN;
		return layoutParams;
	}
	
	/**
	 * Draws a single line at the last pixel row of the bounds, ending MARGIN pixels short of the
	 * right edge so it lines up with the right padding of the decorated children.
	 */
	public static Drawable getLineBottomBorder(final int color) {
		return new ColorDrawable() {
			@Override
			public void draw(Canvas canvas) {
				Rect bounds = copyBounds();
				// Moved up one pixel so the line falls inside the drawable rather than on the row
				// just past it.
				bounds.bottom--;
				Paint paint = new Paint();
				paint.setColor(color);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(bounds.left, bounds.bottom, bounds.right - MARGIN, bounds.bottom, paint);
			}
		};
	}

	/**
	 * Same as getLineBottomBorder but along the top row; the bottom adjustment does not affect the
	 * line drawn.
	 */
	public static Drawable getLineTopBorder(final int color) {
		return new ColorDrawable() {
			@Override
			public void draw(Canvas canvas) {
				Rect bounds = copyBounds();
				bounds.bottom--;
				Paint paint = new Paint();
				paint.setColor(color);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(bounds.left, bounds.top, bounds.right - MARGIN, bounds.top, paint);
			}
		};
	}

	/**
	 * Plain rectangle with a border and no shadow.
	 */
	public static Drawable getRectBorder(int background, int border, int borderWidth) {
		return getRectBorder(background, border, borderWidth, false);
	}
	
	/**
	 * Fills the bounds with one color and strokes a border in another; with drawShadow it also
	 * reserves MARGIN pixels on the right and bottom and paints a graded shadow there.
	 */
	public static Drawable getRectBorder(final int cBackground, final int cBorder, final int borderWidth, final boolean drawShadow) {
		return new ColorDrawable() {
			@Override
			public boolean getPadding(Rect padding) {
				boolean result = super.getPadding(padding);
				if(drawShadow) {
					padding.right = MARGIN;
					padding.bottom = MARGIN;
					result = true;
				}
				return result;
			}
			@Override
			public void draw(Canvas canvas) {
				Rect bounds = copyBounds();
				// One pixel is removed on the right and bottom so the stroke falls inside the
				// drawable's area.
				bounds.right--;
				bounds.bottom--;
				if(drawShadow) {
					bounds.right -= MARGIN;
					bounds.bottom -= MARGIN;
				}
				Paint paint = new Paint();
				paint.setColor(cBackground);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(bounds, paint);
				paint.setColor(cBorder);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(borderWidth);
				canvas.drawRect(bounds, paint);
				if(drawShadow) {
					paint.setColor(Color.RED);
					// Each pass draws one bottom and one right shadow line at offset i. With the
					// center color's channels at 233 and a step of 16, i=1 gives 233-4*16=169 and
					// i=5 gives 233, so the shadow is darkest next to the box and fades outward.
					for(int i = 1; i <= MARGIN; i++) {
						int count = 16;
						int red = Color.red(GRADIENT_CENTER_COLOR) - ((MARGIN-i) * count);
						int green = Color.green(GRADIENT_CENTER_COLOR) - ((MARGIN-i) * count);
						int blue = Color.blue(GRADIENT_CENTER_COLOR) - ((MARGIN-i) * count);
						int color = Color.rgb(red, green, blue);
						if(color < 0xFF000000) {
							color = 0xFF000000;
						}
						paint.setColor(color);
						// The bottom line extends one pixel past the right line so the corner
						// pixel is covered.
						canvas.drawLine(bounds.left + i, bounds.bottom + i, bounds.right + i + 1, bounds.bottom + i, paint);
						canvas.drawLine(bounds.right + i, bounds.top + i, bounds.right + i, bounds.bottom + i, paint);
					}
				}
			}
		};
	}

	/**
	 * Builds every child for both arrangements, wires the phone links, sets margins, runs the
	 * first layout pass and sets the gradient background. main must be non-null, because its
	 * padding and layout params are set here.
	 */
	public MDecorationView(Context context, View main) {
		super(context);
		
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		
		setOrientation(VERTICAL);
		
		_typeLayout = LAYOUT_DESKTOP;
		
		// The empty default means "no forced choice", which falls through to the screen-size test
		// below.
		String configIni = MConfigurationFile.getIniString(MGlobal.INIFILE, 
				"MobileDesk", INI_CONFIGLAYOUT_KEY, "");
		
		if(configIni.equals(INI_CONFIGLAYOUT_TABLET)) {
			_isTablet = true;
		}else if(configIni.equals(INI_CONFIGLAYOUT_SMARTPHONE)) {
			_isTablet = false;
		}else {
			// Without a forced choice, any screen that MGlobal does not report as small gets the
			// tablet arrangement.
			_isTablet = !MGlobal.isScreenSizeSmall();
		}

		/**********************************************************************************************/
		// SMARTPHONE
		
		headerMobile = new HeaderView(context, LAYOUT_MOBILE);
		
		/**********************************************************************************************/
		// DESKTOP/TABLET
		
		headerDesktop = new HeaderView(context, LAYOUT_DESKTOP);
		
		banner = new BannerView(context);
	
		/**********************************************************************************************/
		// MAIN AREA
		
		this.main = main;
		
		/**********************************************************************************************/
		// NETWORK BUTTONS
		
		socialNetwork = new SocialNetworkView(context);
		passNetwork = new PassNetworkView(context, LAYOUT_MOBILE);
		passInfoMobile = new PassInfoView(context, LAYOUT_MOBILE);
		
		passInfoDesktop = new PassInfoView(context, LAYOUT_DESKTOP);
		
		// Both headers, the social row and the banner are added before the main view, so one of
		// them always sits above the content, whichever arrangement is shown.
		addView(headerMobile); // smartphone
		addView(headerDesktop); // desktop/tablet
		addView(socialNetwork); // smartphone
		addView(banner); // desktop/tablet
		
		// Keeps the content clear of the right and bottom shadow strips painted by the main view's
		// getRectBorder background.
		main.setPadding(0, 0, MARGIN, MARGIN);
		
		addView(main);
		
		// Shared handler for the phone text views: it reads the "tel:" URI stored in the view's
		// tag and starts a dial intent with it. Returns true only when the activity was started;
		// views without a tag, and any failure, return false after logging.
		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(v instanceof TextView) {
					TextView textView = (TextView)v;
					// Only PassInfoView sets these tags, always as Strings built from
					// URL_TELEPHONE_PREFIX and the digits.
					String text = (String)textView.getTag();
					if(text != null) {
						String action = Intent.ACTION_DIAL;
						Uri uri = null;
						try {
							uri = Uri.parse(text);
							Intent intent = new Intent();
							intent.setAction(action);
							intent.setData(uri);
							// A new task flag is set because the intent is started from the
							// activity held by MGlobal rather than from this view's context.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MGlobal.getActivity().startActivity(intent);
							return true;
						}catch(Exception e) {
							MGlobal.writeLogAlways("Errore intent " + action + " " + uri);
						}
					}
				}
				return false;
			}
		};
		
		ArrayList links = null;
		
		// Only telephone lines fill the links list, so these loops attach the handler to the phone
		// text views of both footers and to nothing else.
		links = passInfoMobile.getLinks();
		for(int i = 0; i < links.size(); i++) {
			TextView textView = (TextView)links.get(i);
			textView.setOnLongClickListener(longClickListener);
		}
		
		links = passInfoDesktop.getLinks();
		for(int i = 0; i < links.size(); i++) {
			TextView textView = (TextView)links.get(i);
			textView.setOnLongClickListener(longClickListener);
		}
		
		/**********************************************************************************************/
		
		{
			// Layout params are set after the views are added; autoLayout later casts these same
			// objects to LinearLayout.LayoutParams and changes their width and gravity.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = MARGIN;
			layoutParams.leftMargin = MARGIN;
			layoutParams.rightMargin = MARGIN;
			headerMobile.setLayoutParams(layoutParams);
		}
		
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = MARGIN;
			layoutParams.leftMargin = MARGIN;
			layoutParams.rightMargin = MARGIN;
			headerDesktop.setLayoutParams(layoutParams);
		}
		
		// The banner gets no margins; its width and height are set later by autoLayout.
		banner.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = MARGIN;
			layoutParams.leftMargin = MARGIN;
			layoutParams.rightMargin = MARGIN;
			main.setLayoutParams(layoutParams);
		}
		
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = MARGIN;
			layoutParams.leftMargin = MARGIN;
			layoutParams.rightMargin = MARGIN;
			passNetwork.setLayoutParams(layoutParams);
		}
		addView(passNetwork);
		
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = MARGIN;
			layoutParams.leftMargin = MARGIN;
			layoutParams.rightMargin = MARGIN;
			passInfoDesktop.setLayoutParams(layoutParams);
		}
		addView(passInfoDesktop);
		
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = MARGIN;
			layoutParams.leftMargin = MARGIN;
			layoutParams.rightMargin = MARGIN;
			passInfoMobile.setLayoutParams(layoutParams);
		}
		addView(passInfoMobile);
		
		// First pass uses the screen size because the view has no measured size yet; onSizeChanged
		// repeats it with the real size. Every child needs its LinearLayout params by this point.
		autoLayout(MGlobal.screenWidth, MGlobal.screenHeight);
		
		int startColor = GRADIENT_START_COLOR;
		int centerColor = GRADIENT_CENTER_COLOR;
		int stopColor = GRADIENT_STOP_COLOR;
		// White at the top and bottom with light grey in the middle, running top to bottom.
		GradientDrawable gradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{startColor, centerColor, stopColor});
		setBackgroundDrawable(gradient);
	}

	
	/**
	 * Always returns params that fill the parent in both directions; the width computed above is
	 * not used in the result.
	 */
	public ViewGroup.LayoutParams getCustomLayoutParams () {
		int width = MGlobal.screenWidth;
		int height = MGlobal.screenHeight;
		int bannerWidth = banner.getBitmapWidth();
		if(isTabletVersion() && width > (bannerWidth + MARGIN)) { // desktop/tablet with free space
			width = MGlobal.screenWidth;
			height = MGlobal.screenHeight;
		}else {
			width += - MARGIN - MARGIN;
		}
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT
				, ViewGroup.LayoutParams.FILL_PARENT
				);
		return param;
	}
	
	/**
	 * Returns the content view passed to the constructor.
	 */
	public View getMainView() {
		return main;
	}
	
	public boolean isTabletVersion() {
		return _isTablet;
	}
	
	/**
	 * Chooses the arrangement and sizes the children for width w; h is not used. It records the
	 * banner's bitmap size first, because both tablet branches depend on it.
	 */
	private void autoLayout(int w, int h) {
		int width = w;
		int bannerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		int bannerWidth = banner.getBitmapWidth();
		_bannerWidth = bannerWidth;
		// Width divided by height; for an 800x200 bitmap this is 4.0.
		_bannerFormFactor = (double) banner.getBitmapWidth() / banner.getBitmapHeight(); 
		// Tablet mode with room for the whole banner plus MARGIN keeps the banner at natural size.
		// Tablet mode without that room scales the banner down. Any other case uses the smartphone
		// arrangement.
		if(isTabletVersion() && width > bannerWidth + MARGIN) { // desktop/tablet with free space
			_typeLayout = LAYOUT_DESKTOP;
			
			headerDesktop.setVisibility(View.VISIBLE);
			headerDesktop.setBorderVisibility(false);
			
			headerMobile.setVisibility(View.GONE);
			
			socialNetwork.setVisibility(View.GONE);

			banner.setVisibility(View.VISIBLE);
			
			main.setVisibility(View.VISIBLE);
			main.setBackgroundDrawable(getRectBorder(INPUT_BACKGROUND_COLOR, RECT_COLOR, 1, true));
			
			passNetwork.setVisibility(View.GONE);
			
			passInfoDesktop.setVisibility(View.VISIBLE);
			passInfoDesktop.setBorderVisibility(true);
			
			passInfoMobile.setVisibility(View.GONE);
			
			// All children share the banner's width. For an 800 px banner on a 1024 px wide view
			// the column is 805 px wide and centered.
			width = bannerWidth + MARGIN;
			bannerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		}else {
			if(isTabletVersion()) { // desktop/tablet with no free space (with scale)
				_typeLayout = LAYOUT_DESKTOP;
				
				// Banner height follows the scaled width. On a 600 px view with a 4.0 ratio: width
				// 590, height (int)(590/4.0+1) = 148.
				bannerHeight = (int)((double)(width - 10) / _bannerFormFactor + 1);
				width = width - 10;
				
				headerDesktop.setVisibility(View.VISIBLE);
				headerDesktop.setBorderVisibility(false);
				
				headerMobile.setVisibility(View.GONE);
				
				socialNetwork.setVisibility(View.GONE);
				banner.setVisibility(View.VISIBLE);
				main.setVisibility(View.VISIBLE);
				
				main.setBackgroundDrawable(getRectBorder(INPUT_BACKGROUND_COLOR, RECT_COLOR, 1, true));
				
				passNetwork.setVisibility(View.GONE); 
				
				passInfoDesktop.setVisibility(View.VISIBLE);
				passInfoDesktop.setBorderVisibility(true);
				
				passInfoMobile.setVisibility(View.GONE);
			}else { // smartphone
				_typeLayout = LAYOUT_MOBILE;
				
				// The smartphone column is the view width minus 10; the banner is hidden, so its
				// height is irrelevant here.
				width = width - 10;
				bannerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
				
				headerDesktop.setVisibility(View.GONE);
				
				headerMobile.setVisibility(View.VISIBLE);
				headerMobile.setBorderVisibility(true);
				
				socialNetwork.setVisibility(View.VISIBLE);

				banner.setVisibility(View.GONE);
				
				main.setVisibility(View.VISIBLE);
				main.setBackgroundDrawable(getRectBorder(INPUT_BACKGROUND_COLOR, RECT_COLOR, 1, true));
				
				passNetwork.setVisibility(View.VISIBLE); 
				
				passInfoMobile.setVisibility(View.VISIBLE);
				passInfoMobile.setBorderVisibility(true);
				
				passInfoDesktop.setVisibility(View.GONE);
			}
		}
		
		{
			// Widths are applied to every child, including the hidden ones, so the next mode
			// switch only has to change visibilities.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)headerMobile.getLayoutParams();
			layoutParams.width = width;
			layoutParams.gravity = Gravity.CENTER;
			// Right padding of MARGIN matches the point where the line borders stop drawing.
			headerMobile.setPadding(0, 0, MARGIN, 0);
		}
		
		{
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)headerDesktop.getLayoutParams();
			layoutParams.width = width;
			layoutParams.gravity = Gravity.CENTER;
			headerDesktop.setPadding(0, 0, MARGIN, 0);
		}
		
		{
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)socialNetwork.getLayoutParams();
			layoutParams.width = width;
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.topMargin = MARGIN;
			socialNetwork.setPadding(0, 0, MARGIN, 0);
		}
		
		{
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)banner.getLayoutParams();
			layoutParams.width = width;
			layoutParams.height = bannerHeight;
			layoutParams.gravity = Gravity.CENTER;
			banner.setPadding(0, 0, MARGIN, 0);
		}
		{
			// The main view gets no extra padding here; its padding was set in the constructor to
			// leave room for the shadow.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)main.getLayoutParams();
			layoutParams.width = width;
			layoutParams.gravity = Gravity.CENTER;
		}

		{
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)passNetwork.getLayoutParams();
			layoutParams.width = width;
			layoutParams.gravity = Gravity.CENTER;
			passNetwork.setPadding(0, 0, MARGIN, 0);
		}
		
		{
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)passInfoMobile.getLayoutParams();
			layoutParams.width = width;
			layoutParams.gravity = Gravity.CENTER;
			passInfoMobile.setPadding(0, 0, MARGIN, 0);
		}
		
		{
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)passInfoDesktop.getLayoutParams();
			layoutParams.width = width;
			layoutParams.gravity = Gravity.CENTER;
			passInfoDesktop.setPadding(0, 0, MARGIN, 0);
		}
		
		// logLayout only walks the children and builds a message string.
		logLayout();
		// Posted so the visibility change and the new layout request run after the current layout
		// or size-change callback has finished.
		post(new Runnable() {
			@Override
			public void run() {
				MDecorationView.this.setVisibility(View.VISIBLE);
				MDecorationView.this.requestLayout();
			}
		});
	}
	
	/**
	 * Hides every child.
	 */
	private void initLayout() {
		for(int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Walks the children and adds the current border drawable to the message for those that
	 * implement MDecorationViewBorder.
	 */
	private void logLayout() {
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			String message = "Child " + child + " visibility: " + child.getVisibility();
			if(child instanceof MDecorationViewBorder) {
				message += ". Border: " + ((MDecorationViewBorder)child).getBorder();
			}
		}
	}
	
	
	/**
	 * When the window loses focus, the focused child gives up focus, so input fields lose their
	 * focused border while the window is in the background.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(!hasFocus) {
			View view = this.getFocusedChild();
			if(view != null) {
				view.clearFocus();
			}
		}
	}
	
	/**
	 * Re-runs the arrangement choice with the new width every time the view is resized, for
	 * example on rotation.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		autoLayout(w, h);
	}
	
	/**
	 * Only a change of mode is saved to the ini file and triggers a new layout pass; calling it
	 * with the current value does nothing.
	 */
	public void setTabletVersion(boolean value) {
		if(_isTablet != value) {
			if(value) {
				MConfigurationFile.putIniString(MGlobal.INIFILE, 
						"MobileDesk", INI_CONFIGLAYOUT_KEY, INI_CONFIGLAYOUT_TABLET);
			}else {
				MConfigurationFile.putIniString(MGlobal.INIFILE, 
						"MobileDesk", INI_CONFIGLAYOUT_KEY, INI_CONFIGLAYOUT_SMARTPHONE);
			}
			_isTablet = value;
			// Uses the view's current size, which is 0 until the view has been laid out.
			autoLayout(this.getWidth(), this.getHeight());
		}
	}
	
	/**
	 * Hands the link to MParser to execute; any exception is swallowed and only logged.
	 */
	public static void openLink(String link) {
		try {
			MParser.execCommandFromProtocol(link);
		}catch(Exception e) {
			
			MGlobal.writeLogAlways("Errore link " + link);
		}
	}
	
	/**
	 * Implemented by the header and footer views so their border drawable can be toggled and read
	 * back.
	 */
	private interface MDecorationViewBorder {
		Drawable getBorder();
		void setBorderVisibility(boolean value);
	}
	
	/**
	 * Row holding the logo button, which opens the vendor link on click. The desktop variant
	 * stacks the logo above its own social buttons; the mobile variant shows only the logo.
	 */
	public class HeaderView extends LinearLayout implements MDecorationViewBorder {
		public HeaderView(Context context, int typeLayout) {
			super(context);
			
			this.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			setOrientation(HORIZONTAL);
			
			ImageButton logo = null;
			{
				logo = new ImageButton(context);
				Bitmap logoBitmap = MIcon.getBitmap(ICON_PATH, ICON_LOGO);
				
				logo.setBackgroundColor(Color.TRANSPARENT);
				logo.setImageBitmap(logoBitmap);
				// The logo fills the row width and keeps its aspect ratio inside it with
				// CENTER_INSIDE.
				logo.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
				logo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openLink(MDecorationView.URL_BRILERIA_HTTP);
					}
				});
			}
			
			// Desktop variant: a vertical column with the logo on top and a right-aligned social
			// row below.
			if(typeLayout == LAYOUT_DESKTOP) {
				LinearLayout logoLayout = new LinearLayout(context);
				logoLayout.setOrientation(VERTICAL);
				
				PassNetworkView passNetwork = new PassNetworkView(context, typeLayout);
				passNetwork.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)passNetwork.getLayoutParams();
				layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				
				logoLayout.addView(logo);
				
				SocialNetworkView socialNetwork = new SocialNetworkView(context);
				{
					LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams2.topMargin = 5;
					layoutParams2.bottomMargin = 5;
					layoutParams2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					socialNetwork.setLayoutParams(layoutParams2);
				}
				logoLayout.addView(socialNetwork);
				
				
				addView(logoLayout);
				
				
				logoLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				layoutParams = (LinearLayout.LayoutParams)logoLayout.getLayoutParams();
				layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			}else {
				addView(logo);
			}
		}
		
		/**
		 * true draws a line under the header, false removes the background entirely.
		 */
		@Override
		public void setBorderVisibility(boolean value) {
			if(value) {
				this.setBackgroundDrawable(getLineBottomBorder(LINE_COLOR));
			}else {
				this.setBackgroundDrawable(null);
			}
		}
		
		@Override
		public Drawable getBorder() {
			return this.getBackground();
		}
	}
	
	/**
	 * Wraps the banner bitmap in a transparent image button; autoLayout reads the bitmap size to
	 * choose and scale the arrangement.
	 */
	public class BannerView extends LinearLayout {
		private Bitmap _bitmap;
		private ImageButton _banner = null;
		
		public BannerView(Context context) {
			super(context);
			{
				_banner = new ImageButton(context);
				_bitmap = MIcon.getBitmap(ICON_PATH, ICON_BANNER);
				_banner.setPadding(0, 0, 0, 0);
				_banner.setImageBitmap(_bitmap);
				_banner.setBackgroundColor(Color.TRANSPARENT);
				_banner.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				_banner.setLayoutParams(new ViewGroup.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				addView(_banner);
			}
		}
		/**
		 * Pixel size of the loaded bitmap, not of the view, so autoLayout can use it before any
		 * measurement.
		 */
		public int getBitmapWidth() {
			return _bitmap.getWidth();
		}
		public int getBitmapHeight() {
			return _bitmap.getHeight();
		}
	}
	
	/**
	 * Right-aligned row of five icon buttons, each opening its own link on click.
	 */
	public class SocialNetworkView extends LinearLayout {
		private ImageButton edupassButton = null;
		private ImageButton facebookButton = null;
		private ImageButton twitterButton = null;
		private ImageButton linkedinButton = null;
		private ImageButton youtubeButton = null;
		
		public SocialNetworkView(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			
			int edupassPadding = MARGIN;
			
			// spaziatore che spinge i bottoni a destra
			addView(new LinearLayout(context), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT, 1));

				edupassButton = createButton(context, ICON_EDUPASS, edupassPadding, EDUPASS_BACKGROUND_COLOR);
				facebookButton = createButton(context, ICON_FACEBOOK, edupassPadding, FACEBOOK_BACKGROUND_COLOR);
				twitterButton = createButton(context, ICON_TWITTER, edupassPadding, TWITTER_BACKGROUND_COLOR);
				linkedinButton = createButton(context, ICON_LINKEDIN, edupassPadding, LINKEDIN_BACKGROUND_COLOR);
				youtubeButton = createButton(context, ICON_YOUTUBE, edupassPadding, YOUTUBE_BACKGROUND_COLOR);
			
			// Every button except the last gets MARGIN on its right, so the row ends flush with
			// its padding.
			addView(edupassButton);
			{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				layoutParams.rightMargin = MARGIN;
				edupassButton.setLayoutParams(layoutParams);
			}
			
			addView(facebookButton);
			{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				layoutParams.rightMargin = MARGIN;
				facebookButton.setLayoutParams(layoutParams);
			}
			
			addView(twitterButton);
			{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				layoutParams.rightMargin = MARGIN;
				twitterButton.setLayoutParams(layoutParams);
			}
			
			addView(linkedinButton);
			{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				layoutParams.rightMargin = MARGIN;
				linkedinButton.setLayoutParams(layoutParams);
			}
			
			addView(youtubeButton);
			{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				youtubeButton.setLayoutParams(layoutParams);
			}
			
			edupassButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLink(URL_BRILERIA_EDUPASS);
				}
			});
			
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLink(URL_BRILERIA_FACEBOOK);
				}
			});
			
			twitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLink(URL_BRILERIA_TWITTER);
				}
			});
			
			linkedinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLink(URL_BRILERIA_LINKEDIN);
				}
			});
			
			youtubeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLink(URL_BRILERIA_YOUTUBE);
				}
			});
		}
		
		/**
		 * Loads the icon, makes the padding equal on all four sides, and fills the background with
		 * the given color; the padding argument is not applied.
		 */
		private ImageButton createButton(Context context, String icon, int padding, int backgroundColor) {
			ImageButton button = new ImageButton(context);
			Bitmap bSource = MIcon.getBitmap(ICON_PATH, icon);
			button.setImageBitmap(bSource);
			
			int padLeft = button.getPaddingLeft();
			int padTop = button.getPaddingTop();
			int padRight = button.getPaddingRight();
			int padBottom = button.getPaddingBottom();
			// All four sides take the average of the button's default top and bottom padding. For
			// example, top 10 and bottom 14 give 12 on each side.
			int aW = (padLeft + padRight) / 2;
			int aH = (padTop + padBottom) / 2;
			padLeft = aH;
			padTop = aH;
			padRight = aH;
			padBottom = aH;
			button.setPadding(padLeft, padTop, padRight, padBottom);
			button.setBackgroundColor(backgroundColor);
			return button;
		}
	}
	
	/**
	 * Two stacked full-width caption buttons; the first opens the vendor site over HTTPS and the
	 * second the learning site.
	 */
	public class PassNetworkView extends LinearLayout {
		private View passNet = null;
		private View eduPass = null;
		public PassNetworkView(Context context, int typeLayout) {
			super(context);
			setOrientation(VERTICAL);
			
			String descr = typeLayout != LAYOUT_DESKTOP ? TEXT_BRILERIA : TEXT_BRILERIA_LONG;
			passNet = getLineView(context, "freccia-piccola.png", descr, typeLayout, URL_BRILERIA_HTTPS);
			passNet.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			descr = typeLayout != LAYOUT_DESKTOP ? TEXT_EDUPASS : TEXT_EDUPASS_LONG;
			eduPass = getLineView(context, "freccia-piccola.png", descr, typeLayout, URL_EDUPASS);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			eduPass.setLayoutParams(layoutParams);
			// The margin is set after setLayoutParams, but on the same params object, so it still
			// applies at the next layout.
			eduPass.setBackgroundColor(Color.GREEN);
			layoutParams.topMargin = MARGIN;
			
			addView(passNet);
			addView(eduPass);
		}
		
		/**
		 * Row containing a single caption button that fills the row; text longer than one line is
		 * cut at the end with an ellipsis.
		 */
		private View getLineView(Context context, String iconFile, String description, int typeLayout, String url) {
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(HORIZONTAL);
			
			Button button = null;
			{
				button = new Button(context);
				button.setText(description);
				
				button.setBackgroundColor(BUTTON_BACKGROUND_COLOR);
				button.setTextColor(BUTTON_FOREGROUND_COLOR);
				button.setGravity(Gravity.LEFT);
				button.setSingleLine();
				button.setEllipsize(TextUtils.TruncateAt.END);
								
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Weight 1 lets the button take all free space in the row.
				layoutParams.weight = 1;
				button.setLayoutParams(layoutParams);
				
				// Desktop captions are centered, overriding the left gravity set above.
				if(typeLayout == LAYOUT_DESKTOP) {
					button.setGravity(Gravity.CENTER);
				}
				
				linearLayout.addView(button);
			}
			
			ImageButton image = null;
			
			// The listener keeps the URL passed in, so each row opens its own link.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLink(url);
				}
			};
			
			button.setOnClickListener(listener);
			
			if(image != null) {
				image.setOnClickListener(listener);
			}

			
			return linearLayout;
		}
	}
	
	/**
	 * Footer with three info lines: location, telephone and company data. The mobile variant puts
	 * an icon before each line; the desktop variant centers the lines without icons. The telephone
	 * text views are collected for the constructor's long-click wiring.
	 */
	public class PassInfoView extends LinearLayout implements MDecorationViewBorder {
		/**
		 * Filled only by the telephone lines, in the order they are built.
		 */
		private ArrayList links = new ArrayList();
		
		/**
		 * Keeps only the characters for which Character.isDigit is true; a string with no digits
		 * gives "".
		 */
		private String convertToNumericString(String value) {
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
		        if(Character.isDigit(c)) {
		        	buffer.append(c);
		        }
			}
			return buffer.toString();
		}
		
		public PassInfoView(Context context, int typeLayout) {
			super(context);
			
			setOrientation(VERTICAL);
			
			// Mobile lines are left aligned with an icon; the location line wraps its content, the
			// other two fill the width.
			if(typeLayout == LAYOUT_MOBILE) {
				View line = getLineView(context, ICON_LOCATION, INFO_LOCATION, typeLayout);
				{
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams.topMargin = MARGIN;
					layoutParams.bottomMargin = MARGIN;
					line.setLayoutParams(layoutParams);
				}
				View line2 = getLineView(context, ICON_TELEPHONE, INFO_TELEPHONE, typeLayout, true); 
				{
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					layoutParams.bottomMargin = MARGIN;
					line2.setLayoutParams(layoutParams);
				}
				View line3 = getLineView(context, ICON_ENTERPRISE, INFO_ENTERPRISE, typeLayout);
				{
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					layoutParams.bottomMargin = MARGIN;
					line3.setLayoutParams(layoutParams);
				}
				addView(line);
				addView(line2);
				addView(line3);
			}else {
				// Both branches of each if below make the same call; only the layout params differ
				// between desktop (wrap content, centered) and the other kinds.
				View line = null;
				if(typeLayout == LAYOUT_DESKTOP) {
					line = getLineView(context, null, INFO_LOCATION, typeLayout);
				}else {
					line = getLineView(context, null, INFO_LOCATION, typeLayout);
				}
				{
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					if(typeLayout == LAYOUT_DESKTOP) {
						layoutParams.width = LayoutParams.WRAP_CONTENT;
						layoutParams.gravity = Gravity.CENTER;
					}
					layoutParams.topMargin = MARGIN;
					layoutParams.bottomMargin = MARGIN;
					line.setLayoutParams(layoutParams);
				}
				View line2 = null;
				if(typeLayout == LAYOUT_DESKTOP) {
					line2 = getLineView(context, null, INFO_TELEPHONE, typeLayout, true);
				}else {
					line2 = getLineView(context, null, INFO_TELEPHONE, typeLayout, true);
				}
				{
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					if(typeLayout == LAYOUT_DESKTOP) {
						layoutParams.width = LayoutParams.WRAP_CONTENT;
						layoutParams.gravity = Gravity.CENTER;
					}
					layoutParams.bottomMargin = MARGIN;
					line2.setLayoutParams(layoutParams);
				}
				View line3 = null;
				if(typeLayout == LAYOUT_DESKTOP) {
					line3 = getLineView(context, null, INFO_ENTERPRISE, typeLayout);
				}else {
					line3 = getLineView(context, null, INFO_ENTERPRISE, typeLayout);
				}
				
				if(typeLayout == LAYOUT_DESKTOP) {					
					{
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						layoutParams.width = LayoutParams.WRAP_CONTENT;
						layoutParams.gravity = Gravity.CENTER;
						layoutParams.bottomMargin = MARGIN;
						line3.setLayoutParams(layoutParams);
					}
				}else {
					{
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						if(typeLayout == LAYOUT_DESKTOP) {
							layoutParams.width = LayoutParams.WRAP_CONTENT;
							layoutParams.gravity = Gravity.CENTER;
						}
						layoutParams.bottomMargin = MARGIN;
						line3.setLayoutParams(layoutParams);
					}
				}
				addView(line);
				addView(line2);
				addView(line3);
			}
		}
		
		/**
		 * Line that is not a phone line, so its text is shown as-is and gets no tag.
		 */
		private View getLineView(Context context, String iconFile, String description, int typeLayout) {
			return getLineView(context, iconFile, description, typeLayout, false);
		}
		
		/**
		 * Builds one horizontal row: an optional icon, then one text view per piece of the
		 * description. Phone lines are split into two pieces so that each number is a separate
		 * long-click target.
		 */
		private View getLineView(Context context, String iconFile, String description, int typeLayout, boolean isTelephone) {
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(HORIZONTAL);
			
			ImageButton image = null;
			Bitmap bitmap = null;
			
			// Only the mobile variant shows an icon; desktop rows pass a null file name and skip
			// this block.
			if(typeLayout == LAYOUT_MOBILE) {
				{
					image = new ImageButton(context);
					bitmap = MIcon.getBitmap(ICON_PATH, iconFile);
					image.setBackgroundColor(Color.TRANSPARENT);
					image.setImageBitmap(bitmap);
				}
				
				setImageButtonSize(image);
				image.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				linearLayout.addView(image);
			}
			
			ArrayList list = new ArrayList();
			
			if(isTelephone) {
				String sep = INFO_SEPARATOR.trim();
				// Splits at the first "-" only. For INFO_TELEPHONE the second piece is
				// "-&nbsp;Numero Verde <b>800 000000</b>", whose tag becomes "tel:800000000".
				// Without a "-" the whole line is one piece.
				int startIndex = description.indexOf(sep);
				if(startIndex != -1) {
					String part1 = description.substring(0, startIndex);
					String part2 = description.substring(startIndex, description.length());
					list.add(part1);
					list.add(part2);
				}else {
					list.add(description);
				}
			}else {
				list.add(description);
			}
			
			for(int i = 0; i < list.size(); i++) {
				description = (String)list.get(i);
				
				TextView textView = null;
				{
					textView = new TextView(context);
					
					// Plain lines are shown as raw text; phone pieces are rendered from HTML and
					// kept as links.
					if(!isTelephone) {
						textView.setText(description);
					}else {
						links.add(textView);
						
						textView.setText(Html.fromHtml(description));
						
						if(isTelephone) {
							String number = null;
							// The tag holds only the digits found in the raw HTML piece. Example:
							// "Tel. <b>0123 456789</b>&nbsp;" gives "tel:0123456789". A piece with
							// no digits gives just "tel:".
							number = convertToNumericString(description);
							textView.setTag(URL_TELEPHONE_PREFIX + number);
						}
					}
					
					textView.setTextColor(INFO_TEXT_COLOR);
					// Text is reduced to size 12 only when it is currently larger, so smaller text
					// stays as it is.
					if(textView.getTextSize() > 12) {
						textView.setTextSize(12);
					}
					
					if(typeLayout == LAYOUT_DESKTOP) {
						textView.setGravity(Gravity.CENTER);
					}
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// Only the first piece gets a left margin, so the two phone pieces sit next to
					// each other.
					if(i == 0) {
						layoutParams.leftMargin = MARGIN;
					}
					if(typeLayout == LAYOUT_DESKTOP) {
						layoutParams.gravity = Gravity.CENTER;
					}else {
						layoutParams.gravity = Gravity.CENTER_VERTICAL;
					}
					textView.setLayoutParams(layoutParams);
					linearLayout.addView(textView);
				}
			}
			return linearLayout;
		}
		
		/**
		 * Limits the icon to 32x32 px while keeping its aspect ratio, and removes the button's
		 * default padding.
		 */
		private void setImageButtonSize(ImageButton image) {
			image.setAdjustViewBounds(true);
			int maxSize = 32;
			
			image.setMaxWidth(maxSize);
			image.setMaxHeight(maxSize);
			image.setPadding(0, 0, 0, 0);
		}
		
		/**
		 * true draws a line along the top of the footer, false removes the background.
		 */
		@Override
		public void setBorderVisibility(boolean value) {
			if(value) {
				this.setBackgroundDrawable(getLineTopBorder(LINE_COLOR));
			}else {
				this.setBackgroundDrawable(null);
			}
		}
		
		@Override
		public Drawable getBorder() {
			return this.getBackground();
		}
		
		/**
		 * Returns the list object itself, so callers see the same text views that were added
		 * during construction.
		 */
		public ArrayList getLinks() {
			return links;
		}
	}
}
