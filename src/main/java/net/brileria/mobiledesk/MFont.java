package net.brileria.mobiledesk;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Contiene funzioni per gestione font
 */
public class MFont {
	public static final int BUTTON = 5;
	public static final int FIXED = 0;
	public static int fontBitmapHeight;
	public static int fontBitmapWidth;
	public static Typeface fontLarge;
	public static Typeface fontMedium;
	public static Typeface fontSmall;

	public static String smallMonospacedFontName = "Monospace small";
	public static String mediumMonospacedFontName = "Monospace medium";
	public static String largeMonospacedFontName = "Monospace large";

	public static String embeddedFontName = "Monospac821";

	private static int[] rgbData = null;
	final public static int MENU = 6;
	private static Vector pixelData = new Vector();

	public static final int PROPORTIONAL = 1;
	public static final int STATUS_BAR = 2;
	public static final int WINDOW_TITLE_1 = 3;
	public static final int WINDOW_TITLE_2 = 4;
	/**
	 * Seven slots, indexed from FIXED 0 through MENU 6.
	 */
	public static Typeface[] fonts = new Typeface[7];
	public static Typeface[] fontsLite = new Typeface[7];

	/** Font fisso corrente */
	public static Typeface font = null;

	/** Dimensione corrente */
	public static int fontSize = 14;

	/** Font monospaziato */
	public static boolean isFontMonospaced = true;

	public static int maxFontWidth = 0;

	/** Font bottone */
	public static Typeface fontButton = Typeface
			.create(Typeface.SANS_SERIF, 0);

	public static int fontButtonSize = 20;

	/** Font proporzionale */
	public static Typeface fontProp = Typeface.create(Typeface.SANS_SERIF, 0);
	/**
	 * Style ints are Typeface.NORMAL 0, BOLD 1 and ITALIC 2.
	 */
	public static Typeface fontPropBold = Typeface
			.create(Typeface.SANS_SERIF, 1);
	public static Typeface fontPropItalic = Typeface.create(
			Typeface.SANS_SERIF, 2);

	/** Dimensione proporzionale */
	public static int fontPropSize = fontSize;
	public static MFontResource fontBitmap = null;
	public static String fontSelected = null;

	static {

		// Any failure here is swallowed. font is then set to plain monospace regardless, so it is
		// non-null after class init.
		try {
			pixelData.setSize(127);

			MFont.setMonospaceFonts();
			MFont.setFontByName(MFont.getEmbeddedFontName(12));
		} catch (Exception e) {
		}

		// Mette il font di default come monospace
		font = Typeface.create(Typeface.MONOSPACE, 0);
	}

	static public String[] getAvailableFonts() {
		return new String[]{}; // Lista di font mono disponibili
	}

	/**
	 * Restituisce il nome del font interno per la dimensione indicata.
	 * 
	 * @param size
	 *            Dimensione del font.
	 * @return Nome del font.
	 */
	static public String getEmbeddedFontName(final int size) {
		// Size 12 gives "Monospac821 12", the same form getFontNames builds, so getFontIndexByName
		// can match it.
		return embeddedFontName + " " + size;
	}

	/**
	 * Indexes 0 to 2 are the built-in monospace names and 3 onward are the fonts.txt entries in
	 * file order. An unknown name throws RuntimeException, and a null name throws
	 * NullPointerException.
	 */
	public static int getFontIndexByName(final String fontName) {
		int index = 0;
		MFontResource[] availableFonts = MFont.getFontNames();

		for (int i = 0; i < availableFonts.length; i++) {
			if (availableFonts[i].fontName.equals(fontName)) {
				// Entry i of fonts.txt maps to index i + 3.
				return i + 3;
			}
		}

		if (!fontName.equals("Monospace small")) {
			if (fontName.equals("Monospace medium")) {
				index = 1;
			} else if (fontName.equals("Monospace large")) {
				index = 2;
			} else {
				throw new RuntimeException("Font '" + fontName
						+ "' non trovato. ");
			}
		}

		return index;
	}

	public static String getFontNameByIndex(final int fontIndex) {
		MFontResource[] availableFonts = MFont.getFontNames();

		// 0 - Piccolo,
		// 1 - Medio,
		// 2 - Grande
		// 3 e successivi - font elencati in fonts.txt
		String fontName;
		if (fontIndex == 0) {
			fontName = "Monospace small";
		} else if (fontIndex == 1) {
			fontName = "Monospace medium";
		} else if (fontIndex == 2) {
			fontName = "Monospace large";
		} else {
			// For example, index 4 selects the second fonts.txt entry.
			final int fontIndexInt = fontIndex - 3;
			if (fontIndexInt >= 0 && fontIndexInt < availableFonts.length) {
				fontName = availableFonts[fontIndexInt].fontName;
			} else {
				throw new RuntimeException("Font '" + fontIndexInt
						+ "' non trovato. ");
			}
		}
		return fontName;
	}

	// Restituisce la lista dei font letta dalla risorsa /images/fonts.txt
	private static MFontResource[] getFontNames() {
		// Rereads the resource on every call. Each byte becomes one char, and a line is kept only
		// when it ends in '\n', so a final unterminated line is dropped.
		InputStream in = null;
		Vector list = new Vector();
		MFontResource[] fontList;
		try {
			in = MFont.class.getResourceAsStream("/images/fonts.txt");
			StringBuffer val = new StringBuffer();
			int ch;
			while ((ch = in.read()) != -1) {
				if (ch == '\n') {
					list.addElement(val.toString());
					val = new StringBuffer();
				} else {
					val.append((char) ch);
				}
			}

			in.close();

			fontList = new MFontResource[list.size()];
			for (int i = 0; i < list.size(); i++) {
				fontList[i] = new MFontResource();
				final String d = (String) list.elementAt(i);
				// The first two chars are the size. substring(4, length - 1) drops four leading
				// chars and the last one, so a line shorter than 5 chars throws
				// StringIndexOutOfBoundsException.
				final String fontSize = d.substring(0,2);
				final int[] fontDim = getSize(d);
				fontList[i].fontName = "Monospac821 " + fontSize;
				fontList[i].fontNameForUser = "Monospac821 " + fontSize + " ("+fontDim[0]+ " "+fontDim[1]+")";
				fontList[i].fontSize = fontSize;
				fontList[i].fontWidth = fontDim[0];
				fontList[i].fontHeight = fontDim[1];
				fontList[i].fontResource = d.substring(4, d.length() - 1);
				
				// Calcolo dimensioni in screen
				final int columnsInScreen = MScreen.getMaxColumnsInScreen(fontDim[0]);
				final int rowsInScreen = MScreen.getMaxRowsInScreen(fontDim[1]);
				
				fontList[i].fontNameForUser += " "+columnsInScreen + "x"+ rowsInScreen;
			}
		} catch (IOException exc) {
			// Only IOException yields an empty list; other exceptions propagate.
			fontList = new MFontResource[0];
		}

		return fontList;
	}

	/**
	 * Informazioni sui font.
	 * 
	 * @return Stringa vuota
	 */
	static public String getInfo() {
		return new StringBuffer().toString();
	}

	static public int getMaxFontSizeButton(final Typeface fontFamily,
			final int nrChar, final int margineX, final int margineY) {
		String testString = "";
		for (int j = 0; j < nrChar; j++) {
			testString += "W"; // Impostata in modo tale da fare da prototipo
								// (non perfetto, ma abbastanza) per tutti gli
								// altri
		}

		// Calcola la size max che permette di scrivere la parola nei caratteri
		// disponibili
		Paint newpaint = new Paint();
		newpaint.setTypeface(fontFamily);

		// Grows the size one step at a time while the text fits both margins. Returns the last
		// size that fit, or 0 if size 1 already exceeds them.
		boolean ended = false;
		int textSize = 1;
		while (!ended) {
			newpaint.setTextSize(textSize);

			int stringWidth = (int) newpaint.measureText(testString);
			Paint.FontMetrics fontMetrics = newpaint.getFontMetrics();
			int stringHeigth = (int) (-fontMetrics.ascent + fontMetrics.descent + fontMetrics.leading);

			if (stringWidth <= margineX && stringHeigth <= margineY) {
				textSize++;
			} else {
				ended = true;
			}
		}
		return textSize - 1;
	}

	static public int getMaxWidth(final Typeface fontFamily) {
		return 0;
	}

	/** Qui metto un po di margine */
	public static int getReferenceFontExtraLeading() {
		return 1;
	}

	static public int getReferenceFontHeight() {
		return getReferenceFontHeight(font, fontSize);
	}

	/**
	 * Rileva l'altezza del carattere, che si presuppone tutti uguali.
	 * 
	 * @param theFont
	 *            Font da misurare
	 * @param theSize
	 *            Dimensione del font
	 * @return Altezza, compreso il leading
	 */
	public static int getReferenceFontHeight(final Typeface theFont,
			final int theSize) {
		Paint newpaint = new Paint();
		newpaint.setTypeface(theFont);
		newpaint.setTextSize(theSize);

		Rect bounds = new Rect();

		final Paint.FontMetrics fontMetrics = newpaint.getFontMetrics();
		// FontMetrics.ascent is negative. Ascent -11.3, descent 3.0 and leading 0 give 14.3,
		// truncated to 14.
		final int height = (int) (-fontMetrics.ascent + fontMetrics.descent + fontMetrics.leading);

		return height;
	}

	static public int getReferenceFontWidth() {
		return getReferenceFontWidth(font, fontSize);
	}

	static public int getReferenceFontWidth(final Typeface fontFamily,
			final int fontSize) {
		return getReferenceFontWidth(fontFamily, fontSize, "w", false);
	}

	/**
	 * Calcola la larghezza di un testo con il font passato.
	 * 
	 * @param fontFamily
	 *            Font di cui calcolare la lunghezza
	 * @param fontSize
	 *            Dimensione del font
	 * @param fontName
	 *            Testo da misurare
	 * @param endLineEnabled
	 *            Se true abilita l'antialias
	 */
	static public int getReferenceFontWidth(final Typeface fontFamily,
			final int fontSize, final String fontName,
			final boolean endLineEnabled) {

		Paint newPaint = new Paint();
		newPaint.setTypeface(fontFamily);
		newPaint.setTextSize(fontSize);
		if (endLineEnabled) {
			newPaint.setAntiAlias(true);
		}

		final float widthFloat = newPaint.measureText(fontName);
		// 7.2 becomes 8, and 7.0 stays 7.
		int referenceFontWidth = (int) widthFloat;
		if (widthFloat > referenceFontWidth) { // Arrotonda per eccesso
			referenceFontWidth++;
		}

		return referenceFontWidth;
	}

	/**
	 * Ricava le misure di larghezza e altezza del carattere di tipo Monospaced
	 * passato in input.
	 * 
	 * @param fontName
	 *            Nome del font
	 * @return int[0] = width <br>
	 *         int[1] = height
	 */
	public static int[] getSize(final String fontName) {
		// Width is the two digits after the second '_' and height the two after the last, so
		// "f_m_08_16" gives 8 and 16. With only two '_', both read the same digits. Anything not
		// parsed stays -1, and a failed width parse leaves height at -1 too.
		int width = -1;
		int height = -1;

		try {
			int inizioDimNomeFont = fontName.indexOf('_');
			if (inizioDimNomeFont == -1
					|| inizioDimNomeFont + 1 >= fontName.length()) {
				return new int[] { width, height };
			}

			int fineDimNomeFont = fontName.indexOf('_', inizioDimNomeFont + 1);

			if (fineDimNomeFont != -1)
				width = Integer.parseInt(fontName.substring(
						fineDimNomeFont + 1, fineDimNomeFont + 3));

			inizioDimNomeFont = fontName.lastIndexOf('_');
			if (inizioDimNomeFont != -1)
				height = Integer.parseInt(fontName.substring(
						inizioDimNomeFont + 1, inizioDimNomeFont + 3));
		} catch (Exception e) {
			// Formato non valido: restituisce i valori ricavati fin qui
		}

		return new int[] { width, height };
	}

	// Tutti i font sono trattati come monospaziati
	public static boolean isFontMonospaced(final int resource)
	{
		return true;
	}

	static public boolean isMonospaced(final Typeface theFont) {
		return true;
	}

	public static void setFontByName(final String fontName) {
		// The name is ignored; the font is always plain monospace.
		font = Typeface.create(Typeface.MONOSPACE, 0);
	}

	private static void setFontByResource(final String fontName) {
	}

	private static void setMonospaceFonts() {
	}

	/**
	 * Holds one fonts.txt entry, filled by getFontNames. fontSize is the two-char text, and width
	 * and height come from getSize.
	 */
	public static class MFontResource {
		public String fontName;
		public String fontNameForUser;
		public String fontSize;
		public int fontWidth;
		public int fontHeight;
		public String fontResource;
	}

}
