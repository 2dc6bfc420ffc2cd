/*
 * Loads Android bitmaps for numbered icons, caches them and derives variants from them. Icons come
 * from the directory given by MFileHandler.getIconeVideoDir() or from the app's assets. Each
 * decoded bitmap is kept in static maps keyed by file name. The first file load of an icon also
 * builds a dimmed "disabled" copy through an MColor lookup table. The class also draws and caches
 * tile sheets for section borders, which Border.draw then cuts into corner and edge pieces, and it
 * can export an icon as a PNG data URL. All caches are static and are shared by every caller for
 * the life of the process.
 */
package net.brileria.mobiledesk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * All members are static except the nested Border class, whose instances come from
 * createSectionBorder.
 */
public class MIcon {

    /**
     * Numeric icon ids; _getIconFileName turns an id into a file name such as user_070.png or
     * menu_070.png.
     */
    public static final int ID_ICONAVIDEO_FRECCIA_DESTRA = 70;
    public static final int ID_ICONAVIDEO_FRECCIA_SINISTRA = 71;
    public static final int ID_ICONAVIDEO_PALLINO_CIANO = 58;
    public static final int ID_ICONAVIDEO_LAVORI_IN_CORSO = 66;
    public static final int ID_ICONAVIDEO_LENTE_DI_INGRANDIMENTO = 68;
    public static final int ID_ICONAVIDEO_CALENDARIO = 75;
    public static final int ID_ICONAVIDEO_INTERNET = 76;
    public static final int ID_ICONAVIDEO_PWD_VISIBILE_SI = 84;
    public static final int ID_ICONAVIDEO_PWD_VISIBILE_NO = 85;
    public static final int ID_ICONAVIDEO_PWD_VISIBILE_NO_DISABIL = 86;
    public static final int ID_ICONAVIDEO_MENU = 105;

    /**
     * Action ids in the 200 range; four of these ids, together with PULSANTE_GENERICO, get fixed
     * file names in indexes and hand-drawn variants in getDynamicIcon.
     */
    public static final int ID_ICONAVIDEO_AZIONE_ANNULLA = 203;
    public static final int ID_ICONAVIDEO_AZIONE_OK = 202;
    public static final int ID_ICONAVIDEO_AZIONE_INVIO = 201;
    public static final int ID_ICONAVIDEO_AZIONE_RIGA_PREC = 204;
    public static final int ID_ICONAVIDEO_AZIONE_RIGA_SUCC = 205;
    public static final int ID_ICONAVIDEO_AZIONE_PAGINA_PREC = 206;
    public static final int ID_ICONAVIDEO_AZIONE_PAGINA_SUCC = 207;
    public static final int ID_ICONAVIDEO_AZIONE_PRIMA_RIGA = 208;
    public static final int ID_ICONAVIDEO_AZIONE_ULTIMA_RIGA = 209;
    public static final int ID_ICONAVIDEO_AZIONE_COLONNA_SINISTRA = 210;
    public static final int ID_ICONAVIDEO_AZIONE_COLONNA_DESTRA = 211;
    public static final int ID_ICONAVIDEO_AZIONE_PAGINA_SINISTRA = 212;
    public static final int ID_ICONAVIDEO_AZIONE_PAGINA_DESTRA = 213;
    public static final int ID_ICONAVIDEO_AZIONE_INIZIO_RIGA = 214;
    public static final int ID_ICONAVIDEO_AZIONE_FINE_RIGA = 215;
    public static final int ID_ICONAVIDEO_AZIONE_ELEMENTO_PREC = 216;
    public static final int ID_ICONAVIDEO_AZIONE_ELEMENTO_SUCC = 217;
    public static final int ID_ICONAVIDEO_AZIONE_TAGLIA = 218;
    public static final int ID_ICONAVIDEO_AZIONE_COPIA = 219;
    public static final int ID_ICONAVIDEO_AZIONE_INCOLLA = 220;
    public static final int ID_ICONAVIDEO_AZIONE_UNDO = 221;
    public static final int ID_ICONAVIDEO_AZIONE_REDO = 222;
	public static final int ID_ICONAVIDEO_AZIONE_DUPLICA_SESSIONE = 223;
	public static final int ID_ICONAVIDEO_AZIONE_FINE_LAVORO = 224;

    public static final int ID_ICONAVIDEO_PALLINO_VERDE = 36;
    public static final int ID_ICONAVIDEO_SIMBOLO_PIU_ROSSO = 37;
    public static final int ID_ICONAVIDEO_SIMBOLO_MENO_ROSSO = 38;
    public static final int ID_ICONAVIDEO_PALLINO_BLU_CON_LETTERA_I = 39;
    public static final int ID_ICONAVIDEO_PALLINO_BLU = 57;
    public static final int ID_ICONAVIDEO_CESTINO = 69;
    public static final int ID_ICONAVIDEO_MATITA = 72;
    public static final int ID_ICONAVIDEO_PAGINA_BIANCA_CON_PIU = 73;
    public static final int ID_ICONAVIDEO_MULTI_PAGINA_BIANCA = 74;
    public static final int ID_ICONAVIDEO_SIMBOLO_DI_SPUNTA_NERO = 77;
    public static final int ID_ICONAVIDEO_PALLINO_MAGENTA = 59;
    public static final int ID_ICONAVIDEO_PALLINO_GRIGIO = 60;
    public static final int ID_ICONAVIDEO_PALLINO_NERO = 61;
    public static final int ID_ICONAVIDEO_PALLINO_BIANCO = 62;
    public static final int ID_ICONAVIDEO_LUCCHETTO = 78;
    public static final int ID_ICONAVIDEO_ASTERISCO = 83;
    public static final int ID_ICONAVIDEO_PALLINO_GIALLO = 34;
    public static final int ID_ICONAVIDEO_PALLINO_ROSSO = 35;
    public static final int ID_ICONAVIDEO_PULSANTE_GENERICO = 100;
    public static final int ID_ICONAVIDEO_STAMPANTE = 101;
    public static final int ID_ICONAVIDEO_SIMBOLO_X_NERO = 79;
	public static final int ID_ICONAVIDEO_SIMBOLO_DI_SPUNTA_VERDE = 40;
	public static final int ID_ICONAVIDEO_PALLINO_VERDE_CON_PUNTO_ESCLAMATIVO = 87;
	public static final int ID_ICONAVIDEO_TRIANGOLO_CON_PUNTO_ESCLAMATIVO = 41;
	public static final int ID_ICONAVIDEO_PALLINO_ROSSO_CON_PUNTO_ESCLAMATIVO = 44;
	public static final int ID_ICONAVIDEO_PALLINO_ROSSO_CON_LETTERA_X = 45;
	public static final int ID_ICONAVIDEO_CUSTOMER_SATISFACTION_VOTO_1 = 112;
	public static final int ID_ICONAVIDEO_CUSTOMER_SATISFACTION_VOTO_2 = 111;
	public static final int ID_ICONAVIDEO_CUSTOMER_SATISFACTION_VOTO_3 = 110;
	public static final int ID_ICONAVIDEO_CUSTOMER_SATISFACTION_VOTO_4 = 109;
	public static final int ID_ICONAVIDEO_CUSTOMER_SATISFACTION_VOTO_ND = 113;
	public static final int ID_ICONAVIDEO_SIMBOLO_DI_DIVIETO = 42;
	public static final int ID_ICONAVIDEO_PALLINO_GIALLO_CON_PUNTO_ESCLAMATIVO = 43;
	public static final int ID_ICONAVIDEO_QUADRATO_CON_LETTERA_A_ROSSA = 49;
	public static final int ID_ICONAVIDEO_CARTELLA_CON_SIMBOLO_DI_SPUNTA_ROSSO = 51;
	public static final int ID_ICONAVIDEO_CERCHIO_CON_LETTERA_S_ROSSA = 52;
    public static final int ID_ICONAVIDEO_ROTELLA = 82;
    public static final int ID_ICONAVIDEO_IMBUTO = 81;
    public static final int ID_ICONAVIDEO_BUSTA = 114;
    public static final int ID_ICONAVIDEO_FINESTRA_CON_SIMBOLO_DI_DIVIETO = 56;
    public static final int ID_ICONAVIDEO_MANUALE = 103;
    public static final int ID_ICONAVIDEO_PUNTO_INTERROGATIVO = 102;
    public static final int ID_ICONAVIDEO_CERCHIO_CON_LETTERA_B_ROSSA = 64;
    public static final int ID_ICONAVIDEO_CERCHIO_CON_LETTERA_C_ROSSA = 65;
    public static final int ID_ICONAVIDEO_CERCHIO_CON_LETTERA_A_ROSSA = 67;
    public static final int ID_ICONAVIDEO_LUCCHETTO_APERTO = 80;
    public static final int ID_ICONAVIDEO_CERCHIO_CON_LETTERA_E_ROSSA = 63;
    public static final int ID_ICONAVIDEO_VIDEOGUIDA = 108;
    public static final int ID_ICONAVIDEO_CALCOLATRICE = 104;
    public static final int ID_ICONAVIDEO_PULSANTI_TASTI = 106;
    public static final int ID_ICONAVIDEO_SIMBOLI_CARATTERI_SPECIALI = 107;
    public static final int ID_ICONAVIDEO_TRADUZIONE_DIZIONARIO_GENERALE = 115;
    public static final int ID_ICONAVIDEO_TRADUZIONE_MENU = 116;
    public static final int ID_ICONAVIDEO_TRADUZIONE_FINESTRA = 117;
    
    /**
     * Cache of generated Border sheets, keyed by every parameter of createSectionBorder, so each
     * distinct combination is drawn once.
     */
    private static final HashMap _sectionBorders = new HashMap();
    
    /**
     * Shared bitmap cache. File icons use keys of the form folder/name, asset icons use the bare
     * file name and getBitmapFromIndex uses its own icon_ names. A failed load stores null, so
     * containsKey stays true and the load is never retried.
     */
    private static final HashMap icons = new HashMap();
    /**
     * Map from icon id to file name. It is filled only by the static initializer and read only by
     * getIconFileNamePre800.
     */
    private static final HashMap indexes = new HashMap();
    /**
     * Dimmed copies of file icons, stored under the same folder/name keys as icons; an entry
     * exists only after a successful load through _getAVA_USER_ICONA.
     */
    private static final HashMap iconsDisabled = new HashMap();
    static {
    	// inizializzo l'array indexes che serve solo per le versioni < 8.00
        for(int i=ID_ICONAVIDEO_PALLINO_GIALLO; i<=0xFF; i++){
            // Every id from 34 (PALLINO_GIALLO) to 255 gets its padded user_ name; for example, id
            // 70 maps to "user_070.png".
            String name = MIcon.getIconFileName(i);
            indexes.put(i, name);
        }
        // These four puts run after the loop, so they replace the generic names already stored for
        // ids 100, 201, 202 and 203.
        indexes.put(MIcon.ID_ICONAVIDEO_PULSANTE_GENERICO, "icon_sfera.png");
        indexes.put(MIcon.ID_ICONAVIDEO_AZIONE_INVIO, "icon_seleziona.png");
        indexes.put(MIcon.ID_ICONAVIDEO_AZIONE_OK, "icon_conferma.png");
        indexes.put(MIcon.ID_ICONAVIDEO_AZIONE_ANNULLA, "icon_escifinestra.png");
        
        // The body of updateDynamicIcons is empty, so this call has no effect on the maps.
        updateDynamicIcons();
    }
    
    /**
     * Selectors for the private toAdjusted(Bitmap, int, int[]); any other value leaves the pixels
     * unchanged.
     */
    public final static int ADJUST_GAMMA = 1;
    public final static int ADJUST_BRIGHTNESS = 2;
    
    /**
     * 
     * @param index indice dell'icona
     * @param mod modulo di richiesta dell'icona (=27 per le icone USER, =2 per le icone MENU)
     */
    public static Bitmap _getAVA_USER_ICONA(int index, int mod) {
        Bitmap image = null;
        // The file name locates the file on disk, while key, which adds the icon folder's name, is
        // what indexes the icons and iconsDisabled caches.
        String iconName = _getIconFileName(index, mod);
        String key = _getIconFileNameWithPrefix(index, mod);
        if(key == null) {
            MGlobal.writeLog("Icona con id sconosciuto: "+index);
            return null;
        }
        else {
            try {
            	
                // icona caricata e memorizzata?
                if(icons.containsKey(key)) {
                    return (Bitmap)icons.get(key);
                }
                // apro lo stream
                String iconFullPath = MFileHandler.getIconeVideoDir() + iconName;
                InputStream stream = new BufferedInputStream(new FileInputStream(iconFullPath));
                image = BitmapFactory.decodeStream(stream);
                stream.close();
                // On the first load, the disabled copy is built right away, so the *_disabled
                // getters can read iconsDisabled after calling this method.
                if(!icons.containsKey(key)) {
                    icons.put(key, image);
                    
                    // aggiungo l'icona "disabilitata"
                    Bitmap disabled;
                    disabled = toAdjusted(image, key);
                    iconsDisabled.put(key, disabled);
                }
            } catch (IOException ex) {
                MGlobal.writeLogAlways("Eccezione _getAVA_USER_ICONA("+index+", "+mod+")");
                MGlobal.writeLogAlways(Log.getStackTraceString(ex));
                // A null entry is cached but no disabled entry is made, so the disabled getters
                // return null for this key.
                if(!icons.containsKey(key)) {
                    icons.put(key, null);
                }
                image = null;
            }
        }
        return image;
    }
        
/**
 * Loads a user icon; 27 is the user module code documented on _getAVA_USER_ICONA.
 */
public static Bitmap getAVA_USER_ICONA(int index) {
	return _getAVA_USER_ICONA(index, 27);
}

public static Bitmap getAVA_MENU_ICONA_disabled(int index) {
	// The load is called first only for its side effect: it makes sure iconsDisabled has been
	// filled for this key before the lookup. The result is null when the icon could not be read.
	Bitmap bitmap = _getAVA_USER_ICONA(index, 2);
	String key = MIcon._getIconFileNameWithPrefix(index, 2);
	bitmap = (Bitmap) iconsDisabled.get(key);
	return bitmap;
	}

public static Bitmap getAVA_USER_ICONA_disabled(int index) {
	// Same order as the menu variant: load or reuse the normal icon, then return the dimmed copy
	// stored under the same key.
	Bitmap bitmap = _getAVA_USER_ICONA(index, 27);
	String key = MIcon._getIconFileNameWithPrefix(index, 27);
	bitmap = (Bitmap) iconsDisabled.get(key);
	return bitmap;
}

public static Bitmap getAVA_MENU_ICONA(int index) {
	return _getAVA_USER_ICONA(index, 2);
	}

// per le icone user e menu: id riempito a tre cifre con zeri iniziali
private static String _getIconFileName(int index, int mod) {
	String prefix = "";
	String strId = "" + index;
	int length = strId.length();
	int num = 3 - length;
	for(int i=0; i<num; i++) {
		prefix += "0";
	}
	prefix += strId;

	String begin = "user_";
	// Only mod 2 selects the menu prefix; every other value, not only 27, produces a user_ name.
	if (mod == 2) { // Menu
		begin = "menu_";
	}

	return begin + prefix + ".png";
}

	public static String _getIconFileNameWithPrefix(int index, int mod) {
		String iconName = _getIconFileName(index, mod);
		if (iconName == null) {
			return null;
		} else {
			// Only the last path element of the icon directory is used, so the key looks like
			// "<folder>/user_045.png" and not like a full path.
			String iconFolder = new File(MFileHandler.getIconeVideoDir()).getName();
			return iconFolder + File.separator + iconName;
		}
	}

	/**
	 * Clears a rectangle to full transparency: with the CLEAR transfer mode, fillRect's colour is
	 * ignored and the pixels are wiped. The previous mode is then restored, so later fillRect
	 * calls on the same Paint draw normally.
	 */
	private static void clearRect(Canvas canvas, int x, int y, int w, int h, Paint paint) {
		Xfermode oldXfermode = paint.getXfermode();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		fillRect(canvas, x, y, w, h, paint, MColor.TRANSPARENT);
		paint.setXfermode(oldXfermode);
	}

	/**
	 * Builds a sheet of 3 columns by 4 rows of dx-by-dy tiles. Rows 0 to 2 hold a framed rectangle
	 * whose corners and edges fall on the 3x3 grid, and row 3 holds a doubled horizontal line.
	 * Example with dx=6, dy=8: the sheet is 18x32 and the inner frame is drawn at (3,4) with size
	 * 12x16, then hollowed from (4,5) with size 10x14. Because of the cache, callers must not draw
	 * on the returned sheet.
	 */
	public static MIcon.Border createSectionBorder(int dx, int dy, MColor color_ext, MColor color_int, int mode, boolean high) {
		String key = String.valueOf(dx) + "_" + String.valueOf(dy) + "_" + String.valueOf(color_ext.getRGB()) + "_" + String.valueOf(color_int.getRGB()) + "_" + String.valueOf(mode) + "_" + String.valueOf(high);
		MIcon.Border border = (MIcon.Border)_sectionBorders.get(key);
		if (border == null) {
			// Icon 34 (PALLINO_GIALLO) is loaded only to borrow its pixel Config for the new
			// sheet, so this method needs that icon file to be readable.
			Bitmap bitmap = getAVA_USER_ICONA(34);
			int width = dx * 3;
			int height = dy * 4;
			Bitmap image = Bitmap.createBitmap(width, height, bitmap.getConfig());
			
			Canvas canvas = new Canvas(image);
			Paint paint = new Paint();
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// disegno il rettangolo esterno
			fillRect(canvas, 0, 0, width, height, paint, color_ext);
			// disegno bordo interno
			int x = (int)Math.floor(dx / 2), y = (int)Math.floor(dy / 2);
			// After these two lines, width is 2*dx and height is 2*dy, the size of the inner frame
			// that is centred by the half-tile offsets x and y.
			width -= dx;
			height = 3 * dy - dy;
			fillRect(canvas, x, y, width, height, paint, color_int);
			clearRect(canvas, x + 1, y + 1, width - 2, height - 2, paint);
			// disegno bordo raddoppiato
			int h1 = (int)Math.floor((dy - x) / 2), h2 = dy - x - h1;
			clearRect(canvas, 0, 3 * dy, width + dx, dy, paint);
			// Copies pixels within the same bitmap: the bottom h1 rows of the inner frame go to
			// the top of row 3, and the next call puts the frame's top h2 rows at its bottom.
			drawImage(canvas, image, 0, y + height - h1, width + dx, h1, 0, 3 * dy, width + dx, h1, null);
			drawImage(canvas, image, 0, y, width + dx, h2, 0, 3 * dy + h1 + x, width + dx, h2, null);
			// Fills the band of thickness x between the two copied strips with the outer colour,
			// which produces the doubled-line look.
			fillRect(canvas, 0, 3 * dy + h1, width + dx, x, paint, color_ext);
			border = new MIcon.Border(image, canvas, dx, dy);
			_sectionBorders.put(key, border);
		}
		return border;
	}

	/**
	 * Scales the source rectangle (px,py,pw,ph) onto the target (x,y,w,h). Filtering is switched
	 * on only for the duration of this draw, so a shared Paint is left unfiltered afterwards. A
	 * null paint skips the filter toggling.
	 */
	private static void drawImage(Canvas canvas, Bitmap bitmap, int px, int py, int pw, int ph, int x, int y, int w, int h, Paint paint) {
		if (paint != null) {
			paint.setFilterBitmap(true);
		}
		Rect r1, r2;
		// Only the source size is checked; if it is empty, both rectangles are passed as empty
		// Rects.
		if (pw > 0 && ph > 0) {
			r1 = new Rect(px, py, px + pw, py + ph);
			r2 = new Rect(x, y, x + w, y + h);
		} else {
			r1 = new Rect();
			r2 = new Rect();
		}
		canvas.drawBitmap(bitmap, r1, r2, paint);
		if (paint != null) {
			paint.setFilterBitmap(false);
		}
	}

	/**
	 * Converts width and height to the right and bottom edges that Canvas.drawRect expects. The
	 * caller's Paint is left with FILL style and this colour set.
	 */
	private static void fillRect(Canvas g, int x, int y, int w, int h, Paint paint, MColor color) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color.getRGB());
		g.drawRect(x, y, x + w, y + h, paint);
	}

	/**
	 * Opens the asset at path/file through the application context kept in MobileDeskActivity. On
	 * an IOException it logs the trace and returns null.
	 */
	public static Bitmap getBitmap(String path, String file) {
		Bitmap image;
		try {
			InputStream stream = MobileDeskActivity.m_ApplicationContext.getResources().getAssets().open(path + "/" + file);
			image = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (IOException ex) {
			MGlobal.writeLog(Log.getStackTraceString(ex));
			image = null;
		}
		return image;
	}

/**
 * Same caching scheme as _getAVA_USER_ICONA, but it reads from the assets' images folder and uses
 * the bare user_NNN.png name as key. Because of this, asset entries and file-directory entries in
 * the shared icons map do not collide. No disabled copy is made here.
 */
public static Bitmap getAVA_USER_ICONA_embedded(int index) {
	Bitmap image = null;
	String iconName = getIconFileName(index);
	if(iconName == null) {
		MGlobal.writeLog("Icona con id sconosciuto: "+index);
		return null;
	} else {
		try {
			// icona caricata e memorizzata?
			if(icons.containsKey(iconName)) {
				return (Bitmap)icons.get(iconName);
			}
			// apro lo stream
			InputStream stream = MobileDeskActivity.m_ApplicationContext.getResources().getAssets().open("images/"+iconName);
			image = BitmapFactory.decodeStream(stream);
			stream.close();
			if(!icons.containsKey(iconName)) {
				icons.put(iconName, image);
			}
		} catch (IOException ex) {
			MGlobal.writeLogAlways(Log.getStackTraceString(ex));
			if(!icons.containsKey(iconName)) {
				icons.put(iconName, null);
			}
			image = null;
		}
	}
    return image;
}

	public static Bitmap getBitmapFromIndex(int index, boolean high) {
		String tipoImmagine;
		// The "cols" set is chosen only for a dark-background display when high is false; every
		// other case uses "colc".
		if (MDisplay.isTipoIconePerSfondoScuro() && !high) {
			tipoImmagine = "cols";
		}
		else {
			tipoImmagine = "colc";
		}

		// Example: the menu icon with cols on a device where isTA() is true gives
		// "icon_cols_ta_apri_menu.png".
		String tipoDevice = MGlobal.isP() ? "pc" : MGlobal.isTA() ? "ta" : "mxl";

		String iconName = "icon_" + tipoImmagine + "_" + tipoDevice + "_";

		boolean icon = false;
		switch (index) {
			case ID_ICONAVIDEO_MENU:
				iconName += "apri_menu.png";
				icon = true;
				break;
			case ID_ICONAVIDEO_AZIONE_FINE_LAVORO:
				// This case drops the device segment and yields, for example,
				// "icon_colc_fine_lavoro.png".
				iconName = "icon_" + tipoImmagine + "_fine_lavoro.png";
				icon = true;
				break;
		}

		Bitmap bitmap = null;
		// Indexes other than MENU and AZIONE_FINE_LAVORO return null without touching the cache.
		if (icon) {
			if (!icons.containsKey(iconName)) {
				bitmap = getBitmap("images", iconName);
				// A failed asset load is cached as null as well, so that name is not looked up
				// again.
				icons.put(iconName, bitmap);
			}
			else {
				bitmap = (Bitmap) icons.get(iconName);
			}
		}

		return bitmap;
	}

	/**
	 * Returns a four-line text with size, density, alpha flag and pixel config; the image must be
	 * non-null.
	 */
	public static String getBitmapSpecs(Bitmap image) {
		StringBuffer bar = new StringBuffer();

		bar.append("Dimension: " + image.getWidth() + " x " + image.getHeight());
		bar.append("\nDensity: " + image.getDensity());
		bar.append("\nAlpha: " + image.hasAlpha());
		bar.append("\nConfig: " + image.getConfig());

		return bar.toString();
	}

	public static void updateDynamicIcons() {
	
	}

	/**
	 * Draws a 32x32 vector icon for the four ids listed below and returns null for any other
	 * index. It reads the config of icon 34, so that icon must load.
	 */
	private static Bitmap getDynamicIcon(int index) {
		Bitmap image = null;
		if (
				index == ID_ICONAVIDEO_PULSANTE_GENERICO ||
				index == ID_ICONAVIDEO_AZIONE_INVIO ||
				index == ID_ICONAVIDEO_AZIONE_OK ||
				index == ID_ICONAVIDEO_AZIONE_ANNULLA
		) {
			image = Bitmap.createBitmap(32, 32, getAVA_USER_ICONA(34).getConfig());
			Canvas canvas = new Canvas(image);
			Paint paint = new Paint();
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// For the three action icons, the drawing area is the inset rectangle (1,1)-(30,30)
			// inside the 32x32 image.
			RectF bounds = new RectF(1, 1, image.getWidth() - 2, image.getHeight() - 2);
			paint.setAntiAlias(true);
			switch (index) {
				case ID_ICONAVIDEO_PULSANTE_GENERICO:
					// The generic button is drawn smaller and centred: with a 32-pixel width, size
					// is 16 and margin is 8, which gives bounds (8,8)-(24,24).
					int size = image.getWidth() / 2;
					int margin = image.getWidth() / 4;
					bounds.left = margin;
					bounds.right = bounds.left + size;
					bounds.top = margin;
					bounds.bottom = bounds.top + size;
					MCanvas.MButton.drawIconStandard(canvas, paint, bounds);
					break;
				case ID_ICONAVIDEO_AZIONE_INVIO:
					MCanvas.MButton.drawIconReturn(canvas, paint, bounds);
					break;
				case ID_ICONAVIDEO_AZIONE_OK:
					MCanvas.MButton.drawIconF10(canvas, paint, bounds);
					break;
				case ID_ICONAVIDEO_AZIONE_ANNULLA:
					MCanvas.MButton.drawIconEscape(canvas, paint, bounds);
					break;
			}
		}
		return image;
	}

	private static String getIconFileName(int index) {
		return _getIconFileName(index, 27);
	}

	/**
	 * Looks up the name the static initializer stored for the id; ids outside 34..255 give null.
	 */
	private static String getIconFileNamePre800(int index) {
		return (String) indexes.get(index);
	}

	public static Bitmap getServerIcon(int id, boolean enabled, int type) {
		// getServerIconId currently returns the id unchanged, so type has no effect on which icon
		// is chosen.
		int serverId = MIcon.getServerIconId(id, type);
		Bitmap image = enabled ? MIcon.getAVA_USER_ICONA(serverId) : MIcon.getAVA_USER_ICONA_disabled(serverId);
		return image;
	}

	/**
	 * Returns "data:image/png;base64,..." built from the icon's PNG bytes. The result is an empty
	 * string when the icon is missing or encoding throws. NO_WRAP keeps the Base64 text on a
	 * single line, and the quality value of 100 has no effect on the lossless PNG format.
	 */
	public static String getServerIconDataUrl(int id, boolean enabled, int type) {
		String dataUrl = "";
		Bitmap image = getServerIcon(id, enabled, type);
		if (image != null) {
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				byte[] byteArray = outputStream.toByteArray();
				String base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
				dataUrl = new StringBuilder().append("data:image/png;base64,").append(base64).toString();
			}
			catch (Exception ex) {
				MGlobal.writeLogAlways(ex);
			}
		}
		return dataUrl;
	}

	private static int getServerIconId(int id, int version) {
		return id;
	}

	/**
	 * Works on a mutable copy, so the cached original is left unchanged. Fully transparent pixels
	 * keep their value.
	 */
	private static Bitmap toAdjusted(Bitmap original, int type, int[] lut) {
		Bitmap image = original.copy(original.getConfig(), true);
		int width = image.getWidth();
		int height = image.getHeight();
		HashMap colors = new HashMap();
		int[] pixels = new int[width * height];

		image.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int index = (x * height + y) * 1;
				int pixel = pixels[index];
				int red = (pixel >> 16) & 0xFF;   //bitwise shifting
				int green = (pixel >> 8) & 0xFF;
				int blue = pixel & 0xFF;
				int alpha = (pixel >> 24) & 0xFF;

				if (alpha != 0) {
					int adjusted = 0;
					// Memo for this call only: each distinct ARGB value goes through
					// MColor.adjustCurve once, which helps icons that have few colours.
					Integer i = (Integer) colors.get(pixel);

					if (i != null) {
						adjusted = (int) i;
					} else {
						// Both adjustment types call the same MColor.adjustCurve; only the lookup
						// table passed in by the caller differs.
						switch (type) {
							case ADJUST_GAMMA:
								adjusted = MColor.adjustCurve(pixel, lut);
								break;
							case ADJUST_BRIGHTNESS:
								adjusted = MColor.adjustCurve(pixel, lut);
								break;
							default:
								adjusted = pixel;
								break;
						}
						colors.put(pixel, adjusted);
					}
					pixels[index] = adjusted;
				}
			}
		}
		image.setPixels(pixels, 0, width, 0, 0, width, height);
		return image;
	}

	/**
	 * Defaults passed to the MColor lookup-table builders: gamma 3.5 for ordinary icons and
	 * brightness -50 for icons from the darker folder.
	 */
	public static final double ADJUST_GAMMA_DEFAULT_VALUE = 3.5;
	public static int[] _adjustGammaLut = null;
	public static final int ADJUST_BRIGHTNESS_DEFAULT_VALUE = -50;
	public static int[] _adjustBrightnessLut = null;

	/**
	 * Picks the adjustment from the cache key. Keys that start with
	 * MFileHandler._getIconeVideoScureDir() get the brightness table, and all others get the gamma
	 * table.
	 */
	private static Bitmap toAdjusted(Bitmap original, String id) {
		Bitmap image;
		boolean dim = id.startsWith(MFileHandler._getIconeVideoScureDir());
		if (dim) {
			// Each lookup table is built on first use and kept in a public static field, so later
			// icons reuse the same table.
			if (_adjustBrightnessLut == null) {
				_adjustBrightnessLut = MColor.getAdjustBrightnessLut(ADJUST_BRIGHTNESS_DEFAULT_VALUE);
			}
			image = toAdjusted(original, ADJUST_BRIGHTNESS, _adjustBrightnessLut);
		} else {
			if (_adjustGammaLut == null) {
				_adjustGammaLut = MColor.getAdjustGammaLut(ADJUST_GAMMA_DEFAULT_VALUE);
			}
			image = toAdjusted(original, ADJUST_GAMMA, _adjustGammaLut);
		}
		return image;
	}

	/**
	 * Returns l spaces; zero or a negative l gives an empty string.
	 */
	private static String getSpaces(int l) {
		String s = "";
		for (int i = 0; i < l; i++) {
			s += " ";
		}
		return s;
	}

	/**
	 * Restituisce l'immagine originale resa in scala di grigi.
	 *
	 * @param original immagine originale.
	 */
	public static Bitmap toGrayScale(Bitmap original) {
		Bitmap image = original.copy(original.getConfig(), true);
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int index = (x * height + y) * 1;
				int pixel = pixels[index];
				int red = (pixel >> 16) & 0xFF;
				int green = (pixel >> 8) & 0xFF;
				int blue = pixel & 0xFF;
				int alpha = (pixel >> 24) & 0xFF;
				if (alpha != 0) {
					// The cast applies to the weighted sum before the integer division by 3.
					// Example: red 200, green 100, blue 50 gives 124.5, which becomes 124 and then
					// 41.
					int gray = (int) (green * 0.59 + red * 0.3 + blue * 0.11) / 3;
					final int PERC = 50;
					// Moves the value halfway toward white: 41 becomes 255 - 214*50/100 = 148.
					// Input from 0 to 85 therefore maps to 128 to 170, so the result is a light
					// grey.
					gray = (int) Math.floor(255 - (255 - gray) * PERC / 100);
					if (gray < 0) {
						gray = 0;
					} else if (gray > 255) {
						gray = 255;
					}
					// The original alpha is kept, and the grey value is written into all three
					// colour channels.
					pixels[index] = (alpha & 0xFF) << 24 | (gray & 0xFF) << 16 | (gray & 0xFF) << 8 | (gray & 0xFF);
				}
			}
		}
		image.setPixels(pixels, 0, width, 0, 0, width, height);
		return image;
	}

	/**
	 * Holds one sheet from createSectionBorder and draws a single dx-by-dy tile from it at a time.
	 * The constants choose the tile: the 3x3 frame in rows 0 to 2, and the doubled-line pieces in
	 * row 3.
	 */
	public static class Border {

		public final static int LIN_ORI_SUP = 1;
		public final static int LIN_ORI_INF = 3;
		public final static int ANG_SUP_SIN = 20;
		public final static int ANG_SUP_DES = 21;
		public final static int ANG_INF_SIN = 22;
		public static final int ANG_INF_DES = 23;
		public final static int LIN_VER_SIN = 18;
		public final static int LIN_VER_DES = 19;
		public final static int LIN_ORI_INT = 26;
		public final static int ANG_INT_SIN = 28;
		public final static int ANG_INT_DES = 29;

		/**
		 * Kept from construction but not used by draw, which paints on the Canvas it is given.
		 */
		private Canvas canvas = null;
		private Bitmap image = null;
		/**
		 * Size of one tile, equal to the dx and dy given to createSectionBorder, not the size of
		 * the whole sheet.
		 */
		private int width = 0, height = 0;

		public Border(Bitmap image, Canvas canvas, int width, int height) {
			this.image = image;
			this.canvas = canvas;
			this.width = width;
			this.height = height;
		}

		/**
		 * Maps borderPosition to the tile's origin in the sheet and copies that tile unscaled to
		 * (x,y) on g. For example, LIN_ORI_INF with dx=6, dy=8 reads from (6,16).
		 */
		public void draw(Canvas g, int x, int y, int borderPosition, Paint paint) {
			int sx = -1, sy = -1, sw = this.width, sh = this.height;
			int tw = this.width, th = this.height;
			switch (borderPosition) {
				case LIN_ORI_SUP:
					sx = this.width;
					sy = 0;
					break;
				case LIN_ORI_INF:
					sx = this.width;
					sy = this.height * 2;
					break;
				case LIN_VER_SIN:
					sx = 0;
					sy = this.height;
					break;
				case LIN_VER_DES:
					sx = this.width * 2;
					sy = this.height;
					break;
				case ANG_SUP_SIN:
					sx = 0;
					sy = 0;
					break;
				case ANG_SUP_DES:
					sx = this.width * 2;
					sy = 0;
					break;
				case ANG_INF_SIN:
					sx = 0;
					sy = this.height * 2;
					break;
				case ANG_INF_DES:
					sx = this.width * 2;
					sy = this.height * 2;
					break;
				case LIN_ORI_INT:
					sx = this.width;
					sy = this.height * 3;
					break;
				case ANG_INT_SIN:
					sx = 0;
					sy = this.height * 3;
					break;
				case ANG_INT_DES:
					sx = this.width * 2;
					sy = this.height * 3;
					break;
				default:
					break;
			}
			// An unknown position leaves sx and sy at -1, so nothing is drawn; zero-sized tiles
			// are skipped as well.
			if (sx != -1 && sy != -1 && sw > 0 && sh > 0 && tw > 0 && th > 0) {
				drawImage(g, this.image, sx, sy, sw, sh, x, y, tw, th, paint);
			}
		}

	}

}
