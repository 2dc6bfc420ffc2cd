/*
 * Keeps a static table of colour themes, where each id maps to an array of display name, resource
 * folder and main colour, and loads them into MColor. Each load resets MColor's colours, loads the
 * chosen folder, records the id in _lastThemeIdLoaded and empties the gradient cache, whose
 * drawables hold the previous theme's colours. themesList and themesNewList expose the display
 * names for ids 0 to 8 and for the four newer themes. getNextThemeIdToLoad maps some older ids
 * onto the newer ones.
 */
package net.brileria.mobiledesk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.Hashtable;

public class MTheme {
    public static final String THEME_PATH = "themes";
    
    private static final int THEME_ELEGANTE = 0;
    private static final int THEME_2007 = 1;
    private static final int THEME_BRICK = 2;
    private static final int THEME_AZZURRO = 3;
    private static final int THEME_AVIO = 4;
    private static final int THEME_VERDEMIL = 5;
    private static final int THEME_BLACKWHITE = 6;
    private static final int THEME_GRAY = 7;
    private static final int THEME_BROWN2 = 8;
    private static final int THEME_COLOR_LIGHT = 9;
    private static final int THEME_COLOR_DARK = 10;
    private static final int THEME_COLOR_MEDIUM_LIGHT = 11;
    private static final int THEME_COLOR_MEDIUM_DARK = 12;
    
    /**
     * Highest id that loadThemeGuiThemes accepts. Ids 9 to 12 load only through the
     * loadThemeGuiNew methods.
     */
    private static final int THEME_USER_MAX = 8;
    private static final int THEME_USER_DEFAULT = THEME_ELEGANTE;
    
    public static final Hashtable themes = new Hashtable();
    public static final ArrayList themesList = new ArrayList();
    public static final ArrayList themesNewList = new ArrayList();

    /**
     * Drawable cache keyed by the two colours' string forms joined with "|". It is replaced by an
     * empty table on every theme load.
     */
    private static Hashtable _gradients = new Hashtable();
    /**
     * A value of -1 means the classic GUI with no theme loaded, as set by loadThemeGuiClassic.
     */
    private static int _lastThemeIdLoaded = -1;
    
    public static int ICONE_BIANCHE = 0;
    public static int ICONE_PER_SFONDO_CHIARO = 1;
    public static int ICONE_PER_SFONDO_SCURO = 2;
    
    static {
    	// NomeTema, Cartella, ColorePrincipale
        themes.put(new Integer(THEME_ELEGANTE), new Object[] {"Elegant", "standard", new MColor(51,51,51)});
        themes.put(new Integer(THEME_2007), new Object[] {"Classic", "oldstyle", new MColor(110, 124, 129)});
        themes.put(new Integer(THEME_BRICK), new Object[] {"Brown", "brickbrown", new MColor(188, 107, 74)});
        themes.put(new Integer(THEME_AZZURRO), new Object[] {"Light Blue", "azzurro", new MColor(118, 160, 202)});
        themes.put(new Integer(THEME_AVIO), new Object[] {"Blue", "avio", new MColor(82, 100, 141)});
        themes.put(new Integer(THEME_VERDEMIL), new Object[] {"Olive Green", "verdeoliva", new MColor(92, 131, 120)});
        themes.put(new Integer(THEME_BLACKWHITE), new Object[] {"Hight Contrast", "blackwhite", MColor.BLACK});
        themes.put(new Integer(THEME_GRAY), new Object[] {"Grey", "gray", new MColor(192, 192, 192)});
        themes.put(new Integer(THEME_BROWN2), new Object[] {"Dark Brown", "darkbrown", new MColor(68, 30, 13)});
        
        themes.put(new Integer(THEME_COLOR_LIGHT), new Object[] {"", "unico_chiaro", null});
        themes.put(new Integer(THEME_COLOR_DARK), new Object[] {"", "unico_scuro", null});
        // These reuse the keys of the two lines above, so Hashtable keeps these later entries and
        // the earlier entries with empty names are replaced.
        themes.put(new Integer(THEME_COLOR_LIGHT), new Object[] {"Predefinito_chiaro", "predefinito_chiaro", null});
        themes.put(new Integer(THEME_COLOR_DARK), new Object[] {"Predefinito_scuro", "predefinito_scuro", null});
        themes.put(new Integer(THEME_COLOR_MEDIUM_LIGHT), new Object[] {"Predefinito_medio_chiaro", "predefinito_medio_chiaro", null});
        themes.put(new Integer(THEME_COLOR_MEDIUM_DARK), new Object[] {"Predefinito_medio_scuro", "predefinito_medio_scuro", null});
        
        themesList.add(((Object[])themes.get(new Integer(THEME_ELEGANTE)))[0]);
        themesList.add(((Object[])themes.get(new Integer(THEME_2007)))[0]);
        themesList.add(((Object[])themes.get(new Integer(THEME_BRICK)))[0]);
        themesList.add(((Object[])themes.get(new Integer(THEME_AZZURRO)))[0]);
        themesList.add(((Object[])themes.get(new Integer(THEME_AVIO)))[0]);
        themesList.add(((Object[])themes.get(new Integer(THEME_VERDEMIL)))[0]);
        themesList.add(((Object[])themes.get(new Integer(THEME_BLACKWHITE)))[0]);
        themesList.add(((Object[])themes.get(new Integer(THEME_GRAY)))[0]);
        themesList.add(((Object[])themes.get(new Integer(THEME_BROWN2)))[0]);
    	
            // The order here is light, medium light, medium dark, dark, which differs from the id
            // order 9, 11, 12, 10.
            themesNewList.add(((Object[])themes.get(new Integer(THEME_COLOR_LIGHT)))[0]);
            themesNewList.add(((Object[])themes.get(new Integer(THEME_COLOR_MEDIUM_LIGHT)))[0]);
            themesNewList.add(((Object[])themes.get(new Integer(THEME_COLOR_MEDIUM_DARK)))[0]);
            themesNewList.add(((Object[])themes.get(new Integer(THEME_COLOR_DARK)))[0]);
    }

    /**
     * Unknown ids return early and change nothing. Unlike loadThemeGuiThemes, this also calls
     * MColor.updateDynamicColors after loading.
     */
    private static void _loadThemeGuiNew(int index) {
    	Object[] values = (Object[])themes.get(new Integer(index));
        if (values == null)
            return;
    	
		MColor.resetAllColors();
		MColor.loadTheme((String)values[1]);
		MColor.updateDynamicColors();
		_lastThemeIdLoaded = index;
		clearGradients();
    }

	private static void clearGradients() {
		_gradients = new Hashtable();
	}
	
	public static int getDefaultTheme() {
		return THEME_USER_DEFAULT;
	}
	
	/**
	 * Returns a cached drawable for the colour pair, building it on first use. A pair whose
	 * colours have the same string form gets a plain fill that paints a rectangle over its bounds
	 * instead of a gradient. Gradients run top to bottom from color1 to color2. Later calls with
	 * that pair return the same instance until a theme load clears the cache.
	 */
	public static Drawable getGradientVertical(int orientation, MColor color1, MColor color2) {
		Drawable drawable = null;
		
		String key = color1 + "|" + color2;
		drawable = (Drawable)_gradients.get(key);
		if (drawable == null) {
			if (!color1.toString().equals(color2.toString())) {
				drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {color1.getRGB(), color2.getRGB()});
				_gradients.put(key, drawable);
			}
			else {
				final int color = color1.getRGB();
				drawable = new ColorDrawable(color) {
				    @Override
				    public void draw(Canvas canvas) {
				        Rect rect = this.getBounds();
				        Paint paint = new Paint();
				        paint.setColor(color);
				        paint.setStyle(Paint.Style.FILL);
				        canvas.drawRect(rect, paint);
				    }
				};
				_gradients.put(key, drawable);
			}
		}
		return drawable;
	}
	
	public static int getLastThemeIdLoaded() {
		return _lastThemeIdLoaded;
	}
	
	/**
	 * Maps an older theme id to a newer one: 0 to 9, 3 to 10, 4 to 11, 5 to 12, and 1 to -1. Any
	 * other id, including 2 and 6 to 8, defers to MDisplay.getCurrentGuiTheme.
	 */
	public static int getNextThemeIdToLoad(int lastThemeIndex) {
		if (lastThemeIndex == THEME_ELEGANTE)
			return THEME_COLOR_LIGHT;
		else if (lastThemeIndex == THEME_AZZURRO)
			return THEME_COLOR_DARK;
		else if (lastThemeIndex == THEME_AVIO)
			return THEME_COLOR_MEDIUM_LIGHT;
		else if (lastThemeIndex == THEME_VERDEMIL)
			return THEME_COLOR_MEDIUM_DARK;
		else if (lastThemeIndex == THEME_2007)
			return -1;
		else {
			return MDisplay.getCurrentGuiTheme();
		}
	}
	
	public static String getThemeNameLoaded() {
		return MColor.getThemeNameLoaded();
	}
	
	public static String getThemeXmlStringLoaded() {
		return MColor.getThemeXmlStringLoaded();
	}
	
	/**
	 * Resets to base colours without loading any folder, and marks that no theme is loaded with
	 * -1.
	 */
	public static void loadThemeGuiClassic() {
		MColor.resetAllColors();
		_lastThemeIdLoaded = -1;
		clearGradients();
	}
	
    public static void loadThemeGuiNewDark() {
        _loadThemeGuiNew(THEME_COLOR_DARK);
    }
    
    public static void loadThemeGuiNewLight() {
        _loadThemeGuiNew(THEME_COLOR_LIGHT);
    }
    
    public static void loadThemeGuiNewMediumDark() {
        _loadThemeGuiNew(THEME_COLOR_MEDIUM_DARK);
    }
    
    public static void loadThemeGuiNewMediumLight() {
    	_loadThemeGuiNew(THEME_COLOR_MEDIUM_LIGHT);
    }

    /**
     * Ids above 8 return without touching the colours. An id with no table entry, such as a
     * negative one, still resets the colours but leaves the last id and the gradient cache as they
     * were.
     */
    public static void loadThemeGuiThemes(int index) {
        if (index > THEME_USER_MAX)
            return;
        
        MColor.resetAllColors();
        Object[] values = (Object[])themes.get(new Integer(index));
        if (values != null) {
            MColor.loadTheme((String)values[1]);
            _lastThemeIdLoaded = index;
            clearGradients();
        }
    }
}
