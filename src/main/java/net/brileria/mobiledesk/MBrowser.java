package net.brileria.mobiledesk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class displays the MobileDesk contextual help: a simple HTML browser
 * which draws the page into a buffer and shows it in a scrollable view.
 */
public class MBrowser extends LinearLayout
{
	// Fonts
	private class Font {
		/**
		 * Values of type. getTypeface maps BOLD and ITALIC, and anything else to NORMAL.
		 */
		public static final int PLAIN = 1;
		public static final int BOLD = 2;
		public static final int ITALIC = 3;
		
		private String name;
		private int type;
		private int size;
		
		public Font(String name, int type, int size) {
			this.name = name;
			this.type = type;
			this.size = size;
		}
	
		public String getName() {
			return name;
		}
		
		public int getSize() {
			return size;
		}
	
		public int getStyle() {
			return type;
		}
		
		Typeface typeface;
		
		public Typeface getTypeface() {
			if (typeface == null) {
				Typeface face = Typeface.SANS_SERIF;
				// Only the exact name "monospaced" selects MONOSPACE. Other names give sans serif.
				if (name.equals("monospaced")) {
					face = Typeface.MONOSPACE;
				}
				int style = Typeface.NORMAL;
				switch (type) {
					case BOLD:
						style = Typeface.BOLD;
						break;
					case ITALIC:
						style = Typeface.ITALIC;
						break;
					default:
						break;
				}
				typeface = Typeface.create(face, style);
			}
			return typeface;
		}
	}
		
	//
	// Debugging and logging
	//
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_HTML = false;
	
	/** Title of the help window */
	private static final String TITLE = "MobileDesk: Help contestuale";
	
	//
	// Bounds of the current document
	//
	private int x, y;
	private int width, height;

	//
	// Tokenizer fields
	//
	/** HTML tokenizer */
	private HTMLTokenizer tokenizer;
	
	//
	// Formatted text and parsed HTML fields. 
	//
	
	// FontStyle index constants
	private static final int STILE_DEFAULT = 0;
	private static final int STILE_PRE = 1;
	private static final int STILE_H1 = 2;
	private static final int STILE_H2 = 3;
	private static final int STILE_H3 = 4;
	private static final int STILE_H4 = 5;
	private static final int STILE_H5 = 6;
	private static final int STILE_NB = 7;
	/** style used when an error occurs during the rendering of the text */
	private static final int STILE_ERRORE = 8;
	/** highest index of the styles */
	private static final int MAXSTILI = 8;
	
	// markers of a key code embedded in the text
	private static final char BEGIN_KEY = 253;
	/**
	 * A key code sits in the text as BEGIN_KEY, three characters, then END_KEY. drawString shows
	 * it by name in bold.
	 */
	private static final char END_KEY = 252;
	
	//
	// tag special characters
	//
	/** Special character for space "&nbsp;" */
	private static final char BLANK = 255;
	
	/** Special character for list items */
	private static final char LIST_ITEMS = 250;
	
	/** Style of the text (font and color) for a formatting tag.
	 */	
	private class FontStyle
	{
		/**
		 * draw reads only color from a style. Typeface and size come from the fonts array.
		 */
		public String name;
		public int size;
		public boolean bold;
		public boolean italics;
		public boolean underlined;
		public MColor color;
		
		public FontStyle(String n, int s, boolean b, boolean i, boolean u, MColor c)
		{
			this.name=n;
			this.size = s;
			this.bold = b;
			this.italics = i;
			this.underlined = u;
			this.color = c;
		}	
	};
	
	private FontStyle[] styles;
	
	//
	// Formatting element constants
	//
	private static final int BR = 0;
	private static final int INI_H1 = 1;
	private static final int FINE_H1 = 2;
	private static final int INI_H2 = 3;
	private static final int FINE_H2 = 4;
	private static final int INI_H3 = 5;
	private static final int FINE_H3 = 6;
	private static final int INI_H4 = 7;
	private static final int FINE_H4 = 8;
	private static final int INI_H5 = 9;
	private static final int FINE_H5 = 10;
	private static final int INI_PRE = 11;
	private static final int FINE_PRE = 12;
	private static final int INI_LI = 13;
	private static final int FINE_LI = 14;
	private static final int INI_UL = 15;
	private static final int FINE_UL = 16;
	private static final int BL_SP = 17;
	private static final int INI_DL = 18;
	private static final int FINE_DL = 19;
	private static final int DT = 20;
	private static final int DD = 21;
	private static final int INI_COR = 22;
	private static final int FINE_COR = 23;
	private static final int INI_HTML = 24;
	private static final int FINE_HTML = 25;
	private static final int INI_BOLD = 26;
	private static final int FINE_BOLD = 27;
	private static final int INI_UNDERL = 28;
	private static final int FINE_UNDERL = 29;
	private static final int INI_LINK = 30;
	private static final int MED_LINK = 31;
	private static final int FINE_LINK = 32;
	private static final int INI_NB = 33;
	
	/**
	 * tags[k] is the text for constant k. INI_NB has no entry.
	 */
	private static final String tags[] = { "<BR>",
		"<H1>",
		"</H1>",
		"<H2>",
		"</H2>",
		"<H3>",
		"</H3>",
		"<H4>",
		"</H4>",
		"<H5>",
		"</H5>",
		"<PRE>",
		"</PRE>",
		"<LI>",
		"</LI>",
		"<UL>",
		"</UL>",
		"&nbsp;",
		"<DL COMPACT>",
		"</DL>",
		"<DT>",
		"<DD>",
		"<I>",
		"</I>",
		"<HTML>",
		"</HTML>",
		"<B>",
		"</B>",
		"<U>",
		"</U>",
		"<A HREF=\"",
		"\">",
		"</A>",
	};
	
	/**
	 * Class which represents a formatted text.
	 */
	private class FormattedText {
	    	/** Text */
	    	public String text;
	    	/** Formatting tag */
	    	public int iTag;
	    	/** Number of rows to advance to the next element */
	    	public int aCapo;
	    	/** Bold flag */
	    	public boolean bold;
	    	/** Italics flag */
	    	public boolean italics;   	
	    	/** Index of the link in nextLinks, or -1 */
	    	public int link;
	    	/** Optional horizontal shift */
	    	public int tabSize;
	    	/** Height of the rectangle around the text */
	    	public int hRect;
	    	/** x coordinate
	    	 */
	    	public int x;
	    	/** y coordinate
	    	 */
	    	public int y;
	    	
	    	public String toString(){
	    		return "Testo:"+text+"; Tag: "+iTag+"; A capo: "+aCapo;
	    	}
	 }
	
	/** A link which keeps the html link and the geometric rectangle
	 * on the screen.
	 */
	private class Link {
		/** Actual link */
		public String link ="";
		/** The corresponding geometric Rectangle */
		public Rect r = new Rect(0,0,0,0);
		
		public String toString () {
			return this.getClass().getName() + "[" +
					"link = " + link + ", " +
					"rectangle = " + r +
					"]";
		}
	}
	
	/** Paint used for all the drawing operations */
	protected Paint m_Paint = new Paint();
	
	/**
	 * Parsed page. It's an arrayList of formatted text.
	 */
	private ArrayList elements = new ArrayList();
	
	/** Links of the current page
	 *
	 */
	private ArrayList nextLinks = new ArrayList();
	
	/** Previous links for back navigation */
	private ArrayList previousLinks = new ArrayList();
	
	/** the previous link index */
	private int previousLinkIndex = -1;
	
	/** stack which keeps the tags nested */
	private ArrayList currentTags = new ArrayList();
	
	/** hash which keeps lines for multiple paintings */
	private HashMap _lines;
	
	//
	// Colors (used in initColors)
	//
	private static final MColor COLOR_UNDEFINED = MColor.RED;
	private static final MColor COLOR_BORDER = MColor.BLACK;
	
	/**
	 * Static, so shared by all browsers. Set by initColors and red until then.
	 */
	private static MColor COLOR_BACKGROUND = COLOR_UNDEFINED;
	private static MColor COLOR_LINK = COLOR_UNDEFINED;
	private static MColor COLOR_FOCUS = COLOR_UNDEFINED;
	private static MColor COLOR_LI = COLOR_UNDEFINED;
	private static MColor COLOR_INI_PRE = COLOR_UNDEFINED;
	
	private static MColor COLOR_PEN_STILE_DEFAULT = COLOR_UNDEFINED;
	private static MColor COLOR_PEN_STILE_PRE = COLOR_UNDEFINED;
	private static MColor COLOR_PEN_STILE_H1 = COLOR_UNDEFINED;
	private static MColor COLOR_PEN_STILE_H2 = COLOR_UNDEFINED;
	private static MColor COLOR_PEN_STILE_H3 = COLOR_UNDEFINED;
	private static MColor COLOR_PEN_STILE_H4 = COLOR_UNDEFINED;
	private static MColor COLOR_PEN_STILE_H5 = COLOR_UNDEFINED;
	private static MColor COLOR_PEN_STILE_NB = COLOR_UNDEFINED;
	private static MColor COLOR_PEN_STILE_ERRORE = COLOR_UNDEFINED;
	
	/** Maximum number of accepted links */
	private static final int MAX_LINK = 128;	
	
	//
	// Fields for the double buffering
	//
	
	/** Image for double buffering. */
	private Bitmap image;
	/** Image graphics */
	private Canvas imageGraphics;
	/** Actual dispatcher */
	private MDispatcher dispatcher;
		
	//
	// Modes of addLine() for an empty line
	//
	private static final int NEVER = 1;
	private static final int DEPENDS = 2;
	/**
	 * ALWAYS equals BR, the value addLine handles for a line with a break.
	 */
	private static final int ALWAYS = 0;
	
	//
	// Class constructors
	//
	public MBrowser(String str, int x, int y, int width, int height, Context ctxt)
	{	
		super(ctxt);
		
		// Create styles
		styles = new FontStyle[] {
				//        name    size  b  i    underline
				new FontStyle("Dialog",14,false,false,false,COLOR_PEN_STILE_DEFAULT),
				new FontStyle("Monospaced",16,false,false,false,COLOR_PEN_STILE_PRE),
				new FontStyle("Dialog",14,true,false,false,COLOR_PEN_STILE_H1),
				new FontStyle("Dialog",14,true,false,false,COLOR_PEN_STILE_H2),
				new FontStyle("Dialog",14,false,false,false,COLOR_PEN_STILE_H3),
				new FontStyle("Dialog",14,false,true,false,COLOR_PEN_STILE_H4),
				new FontStyle("Dialog",18,true,false,false,COLOR_PEN_STILE_H5),
				new FontStyle("Dialog",18,true,false,false,COLOR_PEN_STILE_NB),
				new FontStyle("Dialog",18,true,false,true,COLOR_PEN_STILE_ERRORE),
			};
		
		// Create array for fonts.
		// NB: the style ID must match EXACTLY with the style position in the array
		fonts = new Font[] {
				new Font("dialog", 1, 14),
				new Font("monospaced", 1, 14),
				new Font("dialog", 2, 14),
				new Font("dialog", 2, 14),
				new Font("dialog", 1, 14),
				new Font("dialog", 3, 14),
				new Font("dialog", 2, 14),
				new Font("dialog", 2, 14),
				new Font("dialog", 2, 14)
			};
		
		// styles and fonts must exist before init, which sets style colors and resizes fonts.
		// contentPane is created after it, so init must not use it.
		init(str, x, y, width, height);
		
		contentPane = new ContentPane(ctxt);
		addView(contentPane);
	}
	
    /**
     * 
     * Parse the HTML line and add it as FormattedText's elements 
     * to the array of elements.
     * 
     * Parameters:
     * 	- line: contenuto della linea
     *	- typeIfPar: tipo di operazione da effettuare se la linea è vuota
     * 
     */
	private boolean addLine(String line, int typeIfPar)
	{
		// evaluate the string with spaces only
		int indice = 0; 
		boolean soloSpazi;
		int startIndice = 0;
		boolean result = false;
		int len = line.length();
		boolean add = true;
		
		if (len > 0)
		{
			soloSpazi = true;
			
			indice = 0;
			while ((indice < len) && soloSpazi) {
				if (line.charAt(indice) != ' ') soloSpazi = false;
				indice++;
			}
		}
		else soloSpazi = false;
		
		// Outside of a preformatted block, a line of spaces becomes a single space
		if (soloSpazi && currentTag!=INI_PRE) {
			line = " ";
			len = 1;
		}
		
		int error = 0;
		
		// typeIfPar is BR (the same value as ALWAYS), NEVER or DEPENDS. Any other value skips the
		// switch and adds the line with aCapo 0.
		switch(typeIfPar)
		{
			// line added with trailing carriage return
			case BR:
			{
				// only blanks
				if ((len == 0) || soloSpazi)
				{
					// With no elements yet, a blank break falls through and adds an empty element
					// with aCapo 1.
					if (elements.size() == 0) break;
					// retrieves the last line of text
					FormattedText tElem = (FormattedText)(elements.get(elements.size()-1));
					
					// a different tag which already ends its line gets a new element
					if ( (tElem.iTag != currentTag) && (tElem.aCapo > 0)) break;
					tElem.text = deleteCharacters(tElem.text, ' ');
					// increases the number of lines of the last element instead of adding one
					tElem.aCapo++;
					// Breaks on the same tag are counted on the last element: text followed by two
					// <BR> becomes one element with aCapo 2.
					add = false;
				}
				else
				{
					// The line has a non-space character here, so this scan stops before the end.
					// Inside PRE it stays at 0 and leading spaces are kept.
					for (startIndice = 0; (line.charAt(startIndice) == ' ') && (currentTag != INI_PRE); startIndice++)
						;
					// For example, "   Enter" after "Press" on the same row gives " Enter". After
					// text ending in a blank it gives "Enter".
					if ((startIndice > 0) && (elements.size() > 0) )
					{
						// retrieves the last formatted text.
						FormattedText tElem = (FormattedText)(elements.get(elements.size()-1));
						
						// keeps one leading space if the last text
						// does not end with a blank
						if ((tElem.aCapo == 0) && !isLastCharacter(tElem.text, ' ')) startIndice--;
					}
				}
				break;
			}
			// line added without carriage return
			case NEVER:
			{
				if (!((len == 0) || soloSpazi))
				{
					// Same leading-space rule as for a line with a break.
					for (startIndice = 0; (line.charAt(startIndice) == ' ') && (currentTag != INI_PRE); startIndice++)
						;
					if ((startIndice > 0) && (elements.size() > 0) )
					{
						
						FormattedText tElem = (FormattedText)(elements.get(elements.size()-1));
						if ((tElem.aCapo == 0) && !isLastCharacter(tElem.text, ' ')) startIndice --;
					}
				}
				else
				{
					// A line of spaces becomes one " " element, only after same-row text that does
					// not end in a blank.
					add = false;
					if ((len != 0) && (elements.size() != 0))
					{
						// retrieves the last formatted text.
						FormattedText tElem = (FormattedText)(elements.get(elements.size()-1));
						// the blank is added only after a text on the same line not ending with a blank
						if ((tElem.aCapo == 0) && !isLastCharacter(tElem.text, ' ')) add = true;
					}
				}
				break;
			}
			// only an empty line is accepted: it ends the line of the last element
			case DEPENDS:
			{
		
				// Only "" is accepted. Any text is reported as error 14 and dropped.
				if (!line.equals(""))
				{
					add = false;
					error = 14;
					break;
				}
				
				// retrieves the last line of text
				if (elements.size() != 0)
				{
					FormattedText tElem = (FormattedText)(elements.get(elements.size()-1));
					// aCapo is set only when it is 0, so consecutive block tags do not stack blank
					// rows.
					if (tElem.aCapo == 0) tElem.aCapo = 1;
				}
				
				add = false;
				
				break;
			}
		}
		
		
		if (!add) 
		{
			if (error !=0) showError(error,"addLine(...)");
			return false;
		}
		
		FormattedText elem = new FormattedText();
		
		if (len == 0)
		{
			elem.text = "";
		}
		else
		{
			elem.text = line.substring(startIndice,len);
		}
		
		// specify the current formatting tag
		elem.iTag = currentTag;
		
		// non è necessario un valore boleano
		if (italics) elem.italics = false;
		else elem.italics = false;
		
		// the link
		if (link)
		{
			// The link opened by the latest <A HREF> is the last entry of nextLinks.
			elem.link = nextLinks.size()-1;
		}
		else elem.link = -1;
		
		// aCapo 1 ends the row after this element. 0 lets the next element continue on it.
		if (typeIfPar == BR) 
		{
			elem.aCapo = 1;
		}
		else elem.aCapo = 0;
		
		elem.tabSize = 0;
		
		if (currentTag == DT)
			elem.tabSize--;
		
		elem.hRect = 0;
		
		elem.x = 0;
		elem.y = 0;
		
		// replace "&nbsp;" with the BLANK character (0x00FF)
		elem.text = transformSpace(elem.text);
		
		elements.add(elem);
		
		// Every path returns false, so readToken returns after each text token.
		result = false;
		
		if (error != 0) showError(error, "addLine(...)");
		
		return result;
	}
	
	/**
	 * Closes an HTML page
	 */
	private void close() 
	{
		this.setVisible(false);
		
		releaseResources();
		
		tokenizer = null;
		elements = null;
		nextLinks = null;
		previousLinks = null;
		currentTags = null;
		_lines = null;
	}

	/**
	 * The config is read once from the screen's drawing cache and shared by every browser. It is
	 * RGB_565 when there is no cache.
	 */
	private static Bitmap.Config _configuration4Bitmap = null;
	
	/**
	 * Create a new buffer for the current page. The size of the
	 * buffer depends on the required page size.
	 */
	private void createBuffer()
	{
		// Get the type of the original screen
		if (_configuration4Bitmap == null) {
			// Peek at the drawing cache of the screen and use whatever configuration it has
			MScreen.getCanvas().setDrawingCacheEnabled(true);
			Bitmap canvas = MScreen.getCanvas().getDrawingCache();
			// Get the configuration
			Bitmap.Config config = Bitmap.Config.RGB_565;
			if (canvas != null) {
				config = canvas.getConfig();
				MGlobal.writeLog("getDrawingCache() == " + config);
			} else {
				MGlobal.writeLog("getDrawingCache() == null => " + config);
			}
			// Release
			MScreen.getCanvas().setDrawingCacheEnabled(false);
			// Save
			_configuration4Bitmap = config;
		}
		
		// Determine the buffer size for the current context configuration
		int[] bufferSize = getBufferSize(_configuration4Bitmap);
		
		// The old bitmap is recycled before the new one is allocated.
		if (imageGraphics != null)
		{
			releaseResources();
		}
		
		// Now creates the image given the allocated size
		int w = bufferSize[0];
		int h = bufferSize[1];
		Bitmap.Config c = _configuration4Bitmap;
		
		try{
			// Size comes from the measuring pass: the view width less borders, by the height of
			// all rows.
			image = Bitmap.createBitmap(w, h, c);
			imageGraphics = new Canvas(image);
		} catch (Throwable t) {
			MGlobal.writeLog("Errore creazione bitmap (" + w + " x " + h + " " + c + ")");
			MGlobal.writeLog(Log.getStackTraceString(t));
			// Any failure, out of memory included, falls back to a 1 x 1 bitmap so drawing still
			// has a target.
			image = Bitmap.createBitmap(1, 1, c);
			imageGraphics = new Canvas(image);
		}
	}
	
	/**
	 * Start from 1 x 1 bitmap and increment the size, to check what is the maximum size possible.
	 */
	private void createBufferForOutOfMemory()
	{
		int size = 1;
		while (size < Integer.MAX_VALUE) {
			Bitmap.Config c = Bitmap.Config.RGB_565;
			MGlobal.writeLog("Creazione buffer: " + size + " " + size + " " + c);
			Bitmap image = Bitmap.createBitmap(size, size, c);
			image.recycle();
			
			size++;
		}
	}
	
	/**
	 * Create fonts.
	 */
	private void createFont()
	{
		// Sizes follow MFont.fontSize: 16 gives 13, 13, 16, 13, 13, 14, 16, 16, 16 for indexes 0
		// to 8.
		int dimF = MFont.fontSize;
		int dim;
		for(int i = 0;i<fonts.length;i++){
			Font currFont = fonts[i];
			dim = dimF;
			switch(i){
			case 0:
				dim = dim - 3;
				break;
			case 1:
				dim = dim - 3;
				break;
			case 3:
				dim = dim - 3;
				break;
			case 4:
				dim = dim - 3;
				break;
			case 5:
				dim = dim - 2;
				break;
			}
			// New Font objects drop the cached typefaces, so they are rebuilt at the new size.
			fonts[i] = new Font(currFont.getName(), (currFont.getStyle()), dim);
		}
	}
	
	/**
	 * Create the lines of text in a page.
	 * @param g Graphics environment
	 * @param words Array of words
	 * @param availableWidth Available width in pixels
	 * @return the array of strings
	 */
	private String[] createLines(Canvas g, String[] words, int availableWidth) {
		ArrayList lines = new ArrayList();
		
		MStringBuffer buf = new MStringBuffer();
		
		// words must not be empty. The first word always starts the first line, even if it is
		// wider than availableWidth.
		buf.append(words[0]);
	    for (int i=0; i<words.length-1; i++) {
	    	String w = words[i+1];
	    	// For example, with 100 pixels, "aa bb" at 85 fits but "aa bb cc" at 130 does not, so
	    	// "cc" starts a new line.
	    	if (getStringWidth(g, buf + " " + w) <= availableWidth) {
	    		buf.append(" " + w);
	    	} else {
	    		lines.add(buf.toString());
	    		buf.delete();
	    		buf.append(w);
	    	}
	    }
	    
	    // Last line
	    lines.add(buf.toString());
	    
	    return (String[])lines.toArray(new String[0]);
	}
	
	/**
	 * Debug method for formatted text
	 */
	private void debugFormattedText()
	{
		int sz = elements.size();
		
		for (int i = 0; i < sz; i++)
		{
			FormattedText elem = (FormattedText)(elements.get(i));
			System.out.println(i + " " + elem + ";;;\n");
		}
	}
	
	/**
	 * Stampa il contenuto dei vari vettori per i link.
	 */
	private void debugLinks()
	{
		System.out.println("Previous links");
		for (int i = 0; i < previousLinks.size(); i++)
		{
			Object link = previousLinks.get(i);
			System.out.println(i + " " + link);
		}
		
		System.out.println("Next links");
		for (int i = 0; i < nextLinks.size(); i++)
		{
			Object link = nextLinks.get(i);
			System.out.println(i + " " + link);
		}
		System.out.println();
	}
	
	/**
	 * Taglia la stringa prima dei caratteri c finali.
	 * @return la stringa tagliata
	 */
	private static String deleteCharacters(String str, char c)
	{
		if (str != null && str.length() > 0)
		{
			int index = str.length()-1;
			while (index >= 0 && str.charAt(index) == c) index--;
			str = str.substring(0, index + 1);
		}
		return str;
	}
	
	
	/**
	 * Draw the text and the rectangles if needed.
	 * @param g Graphics environment
	 * @param effettuaDisegno Set to true if the text has to be drawn.
	 * Set if to false if the size of the page must be returned.
	 * @return the real dimensions of the page
	 */
	private int [] draw(Canvas g, boolean effettuaDisegno)
	{
		int x = 0;
		int y = 0;
		String[] lines;
		boolean a_capo = false;

		// The measuring pass rebuilds _lines and the drawing pass only reads it. So draw(g, true)
		// needs a draw(g, false) over the same elements first, which createBuffer does through
		// getBufferSize.
		if (!effettuaDisegno) _lines = new HashMap();

		int oldTag = -1;
	
		// Get the current link
		FormattedText first = (FormattedText)(elements.get(0));
		// Element 0 is never drawn. Its text becomes currentLink, which pushLink saves for back
		// navigation, and the loop below starts at 1. So the page must give at least one element.
		currentLink = first.text;

		// Rows start at horScrollUnit - 4, for example 8 for 12-pixel columns.
		x = horScrollUnit - 4;
		y = topMargin;

		for (int i = 1; i < elements.size(); i++)
		{
			FormattedText elem = (FormattedText)(elements.get(i));		
			setFont(g, getFont(elem));
			int deltaY = getFontAscent(g);
			int height = getFontHeight(g);

			// Set the text color
			if (effettuaDisegno)
			{
				// Se link != -1 colori il testo
				if (elem.link == -1)
				{
					setColor(g, getFontStyle(elem).color);
				}
				else setColor(g, COLOR_LINK);
			}
			
			// Handle lists
			if ((elem.iTag == INI_LI) && (elem.text.length() > 0) && (elem.text.charAt(0) == LIST_ITEMS))
			{
				// a_capo from the previous element indents a bullet that starts a new row by one
				// column.
				if (a_capo) x += horScrollUnit * 1;
				if (effettuaDisegno)
				{
					// Bullet
					int sY = y + deltaY/2;
					// With horScrollUnit 12 and ascent 15, the bullet is a 5 x 6 rectangle drawn 7
					// pixels below the row top.
					int w = horScrollUnit/3 + 1;
					int h = deltaY/3 + 1;
					setColor(g, COLOR_LI);
					fillRect(g, x, sY, w, h);
				}
				// The bullet element's own text is not drawn; text starts two columns after the
				// bullet.
				x += horScrollUnit * 2;
			}
			else
			{
				// The end of a <PRE> block starts a new line
				if (oldTag != elem.iTag && oldTag == INI_PRE) a_capo = true;

				// <DD> on the same line
				if (a_capo == false && elem.iTag == DD)
				{
					// TAB
					int tabSize = horScrollUnit * 5;
					// A DD term ending past the tab moves down a row. With horScrollUnit 12 the
					// tab is 60 and x becomes 8 + 60 = 68.
					if ( x >= tabSize ) y += height;
					x = horScrollUnit - 4 + getTab(elem) + tabSize;
				}
				if (a_capo == true)
				{
					x = horScrollUnit - 4 + getTab(elem);
				}

				// Space left on the row from x, used to wrap this element.
				int maxWidth = getLineWidth() - x;

				// The lines are split only when measuring, and reused when drawing
				if (effettuaDisegno == false)
				{
					lines = splitString(g, elem.text, maxWidth);
					// Keyed by element index, so the drawing pass reuses exactly the lines the
					// measuring pass split.
					_lines.put(new Integer(i), lines);
				}
				else lines = (String[])(_lines.get(new Integer(i)));

				// TAG <PRE>
				if (elem.iTag == INI_PRE && (oldTag != INI_PRE || ((oldTag == INI_PRE) && (a_capo == true))))
				{
					// A PRE block starts at the first PRE element, or at a PRE element after a row
					// break. Its background is filled only while drawing.
					int startX = horScrollUnit - 4 + getTab(elem);
					int widthPre = 0;
					if (effettuaDisegno )
					{
						int maxLength = elem.text.length();
						int h;
						// Scans forward to the last row of the block. It stops at the first
						// non-PRE element, or just after a PRE element with aCapo 1.
						for (h = i + 1; h < elements.size(); h++)
						{
							FormattedText elemSuccessivo = (FormattedText)(elements.get(h));
							if (elemSuccessivo.iTag != INI_PRE) break;
							if (maxLength <= elemSuccessivo.text.length()) maxLength = elemSuccessivo.text.length();
							// stop after the last line of the block
							if (elemSuccessivo.iTag == INI_PRE && elemSuccessivo.aCapo == 1)
							{
								h++;
								break;
							}
						}
						// One background row per element, each of the current font's height.
						int len = h - i;
						// Fill the background of the <PRE> block
						int oldColor = m_Paint.getColor();
						setColor(g, COLOR_INI_PRE);
						// Width follows the browser width in columns. For example, cwidth 40 and a
						// reference width of 10 give 401.
						widthPre = cwidth * MFont.getReferenceFontWidth(m_Paint.getTypeface(), (int) m_Paint.getTextSize()) + 1;
						// Centra il blocco
						int boundsX = getBufferWidth();
						// Centered in the buffer: a width of 632 and widthPre 401 give startX (632
						// - 401) / 2 = 115.
						startX = (boundsX - widthPre) / 2;
						fillRect(g, startX, y, widthPre, len * height + 1);
						setColor(g, oldColor);
					}
					// Text starts one reference character inside the block, at 125 in the example
					// above. When measuring, startX is the left edge instead.
					x = startX + MFont.getReferenceFontWidth(m_Paint.getTypeface(), (int) m_Paint.getTextSize());
				}

				for (int j = 0; j < lines.length; j++)
				{
					if (effettuaDisegno == true)
					{
						drawString(g, lines[j], x, y);
						// If the text is a link, underline
						int h = 1;
						if (elem.link != -1)
						{
							drawLine(g, x, y + deltaY + h, x + getStringWidth(g,  lines[j]), y + deltaY + h);
							Link newLink = (Link)(nextLinks.get(elem.link));
							// Each drawn line replaces the rectangle, so a link that wraps is
							// hit-tested only on its last line. Rectangles are set only while
							// drawing, so before that every link rect is 0,0,0,0.
							newLink.r = new Rect(x, y, x + getStringWidth(g,  lines[j]), y + height);
						}
					}

					if (j < lines.length - 1) 
					{
						y += height;
					}
					else 
					{
						// On the last line, an element with aCapo 0 outside PRE leaves x after its
						// text so the next element continues the row. Others move down a row.
						if (elem.aCapo == 0 && elem.iTag != INI_PRE)
						{
							x += getStringWidth(g,  lines[j]);
						}
						else
						{
							y += height;
						}
					}
				}
			}

			oldTag = elem.iTag;
			// a_capo carries over to the next element and forces it onto a new row.
			a_capo = elem.aCapo >= 1;

			if (a_capo)
			{
				x = horScrollUnit - 4;
				if ((elem.aCapo == 1) && (elem.iTag == INI_PRE))
				{
					// A PRE row with aCapo 1 gets an extra empty row after it.
					y += height; 
				}

				// More lines ?
				if (elem.aCapo > 1)
				{
					// For example, aCapo 3 and height 18 give 18 from the line loop plus 36 here,
					// three rows in all.
					y += (elem.aCapo - 1) * height;
				}
			}
		}

		// The width is the view width less the borders, not the widest line. The height is the y
		// reached after the last element.
		return new int[] {width - leftBorder - rightBorder, y};
	}
	
	/**
	 * Fill the global image buffer by the text of the document.
	 */
	private void drawBuffer() {
		// Fill the background
		setColor(imageGraphics, COLOR_BACKGROUND);
		fillRect(imageGraphics, 0, 0, getBufferWidth(), getBufferHeight());
		// Draw the document
		draw(imageGraphics, true);
	}
	
	
	/**
	 * Draw the highlighted rect, or erase it.
	 */
	private void drawFocusRectangle(Canvas g, Rect rect, boolean draw) {
		int oldColor = m_Paint.getColor();
		
		// Disegna il rettangolo attorno al prossimo link
		setColor(g, COLOR_FOCUS);
		if (draw == false) setColor(g, COLOR_BACKGROUND);
		float [] dash = new float[1];
		dash[0] = 1f;
		drawRect(g, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);

		setColor(g, oldColor);
	}
	
	/**
	 * Draws a part of the bitmap into the given destination rectangle.
	 */
	private void drawImage(Canvas g, Bitmap img, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight, Object synchronizingObject) {
		g.drawBitmap(img, new Rect(srcX, srcY, srcX + srcWidth, srcY + srcHeight), new Rect(dstX, dstY, dstX + dstWidth, dstY + dstHeight), m_Paint);
	}
	
	
	/**
	 * This method combines the clear text and html/hot keys writing.
	 */    	
	private void drawString(Canvas g, String stringa, int x, int y)
	{
		
		char[] vett = new char[stringa.length()];
		// Get the char array
		stringa.getChars(0, stringa.length(), vett, 0);
		
		int startIndice = 0;
		for (int i = 0; i < vett.length; i++)
		{
			char c = vett[i];
			if (c == BLANK)
			{
				vett[i] = ' ';
			}
			else if (c == END_KEY)
			{
				vett[i] = '>';
			}
			else if (c == BEGIN_KEY)
			{
				// Look for the next marker
				if ((i + 4) < vett.length)
				{
					// A key needs exactly five characters: the marker, three code characters and
					// END_KEY at i+4.
					if (vett[i+4] != END_KEY)
					{
						vett[i] = '<';
						// Without END_KEY four positions on, the marker is drawn as '<' and the
						// scan resumes after those four characters.
						i = i + 4;
					}
					else
					{
						String temp = stringa.substring(i+1, i+4);
						// For example, "013" parses to 13 and is shown by its MxKeyboard name, or
						// as "13" if there is none.
						String temp1 = transformKey(temp);
			
						if (temp1.length() >= 5)
						{
							for (int j = 0; j < 5; j++)
							{
								vett[i+j] = temp1.charAt(j);
							}
						}
			
						// Text before the key is drawn first in the current font, and x advances
						// past it.
						String stringTemp  = new String(vett, startIndice, i-startIndice);
						drawString(g, stringTemp, x, y, false);
						x += getStringWidth(g,  stringTemp);
						Typeface oldFont = m_Paint.getTypeface();
						float oldSize = m_Paint.getTextSize();
		
						getStringWidth(g, temp + "  ");
		
						// Draw the key name in bold
						Typeface font = Typeface.create(oldFont, Typeface.BOLD);
						font = Typeface.DEFAULT_BOLD;
						m_Paint.setTypeface(font);
						m_Paint.setTextSize(oldSize);
						// Disegna
						drawString(g, temp1, x, y, false);
						x += getStringWidth(g,  temp1);
						// Restore the previous font
						m_Paint.setTypeface(oldFont);
						m_Paint.setTextSize(oldSize);
		
						// Sposta la coordinata successiva
						i = i + 4;
						// The loop's i++ lands after END_KEY, where the next plain run starts.
						startIndice = i + 1;
					}
				}
				else
				{
					// A marker too close to the end for a full key is drawn as '<'.
					vett[i] = '<';
				}
			}
		}
		
		// When the string ends with a key, nothing is left to draw here.
		if (startIndice != stringa.length())
		{
			String stringTemp  = new String(vett, startIndice, stringa.length() - startIndice);
			drawString(g, stringTemp, x, y, false);
		}
	}
	
	/**
	 * Returns the bottom border.
	 */
	private int getBottomBorder(){
		return bottomMargin;
	}
	
	/**
	 * Returns the height of the buffer.
	 */
	private int getBufferHeight(){
		return image.getHeight();
	}
	
	/**
	 * This method returns the size of the buffer for the current page.
	 */
	private int [] getBufferSize(Bitmap.Config c) {
		int[] res = null;
		// The 1 x 1 canvas is only a target for the measuring pass. That pass draws nothing, fills
		// _lines and returns the page size.
		Bitmap bi = Bitmap.createBitmap(1, 1, c);
		
		// Get a dummy buffer graphic environment for the current context configuration
		Canvas g = new Canvas(bi);
		// Get the page size for the current context configuration
		res = draw(g, false);		
		
		bi.recycle();
		bi = null;
		
		return res;
	}
	
	/**
	 * 
	 * Return the width of the buffer.
	 */
	private int getBufferWidth(){
		return image.getWidth();
	}
	
	/**
	 * Return the current link rectangle.
	 */
	private Rect getCurrentLinkBounds() {
		Rect rect;
		if (linkWithFocus == -1) {
			rect = new Rect(0, 0, 0, 0);
		} else {
			int link = linkWithFocus;
			Link newLink = (Link)(nextLinks.get(link));
			// Returns the Link's own Rect, not a copy.
			rect = newLink.r;
		}
		return rect;
	}	
	
	/**
	 * Returns the font depending on the text.
	 */
	private Font getFont(FormattedText region){
		Font font = null;
		int i = 0;
		switch (region.iTag){
		case INI_H1:
			i=STILE_H1;
			break;
		case INI_H2:
			i=STILE_H2;
			break;
		case INI_H3:
			i=STILE_H3;
			break;
		case INI_H4:
			i=STILE_H4;
			break;
		case INI_H5:
			i=STILE_H5;
			break;
		case INI_PRE:
			i=STILE_PRE;
			break;
		case INI_NB:
			i=STILE_NB;
			break;
		default:
			i=STILE_DEFAULT;
		}
		// fonts is indexed by the STILE_ constants, so their order must match.
		font = fonts[i];
		return font;
	}
	
	/**
	 * Returns the font ascent.
	 */
	private int getFontAscent(Canvas g){
		int result = -(int)m_Paint.getFontMetrics().ascent;
		return result;
	}
		
	/**
	 * Returns the font baseline.
	 */
	private int getFontBaseLine(Canvas g){
		int result = (int)(-m_Paint.getFontMetrics().ascent+m_Paint.getFontMetrics().leading);
		return result;
	}
	
	/**
	 * Returns the row height for the selected font.
	 */
	private int getFontHeight(Canvas g){
		// Row height is ascent plus descent plus leading: ascent -15, descent 4 and leading 1 give
		// 20.
		int result =(int)(-m_Paint.getFontMetrics().ascent+m_Paint.getFontMetrics().descent+m_Paint.getFontMetrics().leading);
		return result;
	}
	
	/**
	 * Returns FontStyle depending on the text.
	 */
	private FontStyle getFontStyle(FormattedText region){
		FontStyle font = null;
		int i = 0;
		switch (region.iTag){
		case INI_H1:
			i=STILE_H1;
			break;
		case INI_H2:
			i=STILE_H2;
			break;
		case INI_H3:
			i=STILE_H3;
			break;
		case INI_H4:
			i=STILE_H4;
			break;
		case INI_H5:
			i=STILE_H5;
			break;
		case INI_PRE:
			i=STILE_PRE;
			break;
		case INI_NB:
			i=STILE_NB;
			break;
		default:
			i=STILE_DEFAULT;
		}
		font = styles[i];
		return font;
	}
	
	/**
	 * Returns the left border.
	 */
	private int getLeftBorder(){
		return leftMargin;
	}
	
	/**
	 * This method reads the next line of the stream, without the separator.
	 * 
	 * @return the next line, or null at the end of the stream.
	 */
	private String getLine()
	{
		// "a\nb\n" gives "a", "b", then null; an empty stream gives null at once. A '\r' before
		// the separator stays in the line.
		String line = null;
		
		// Check if the end has been reached
		if (index == stream.length())
		{
			line = null;
		}
		else
		{
			// Find the separator 
			int ind = stream.indexOf(SEPARATOR, index);
			// Without a separator, returns the rest of the text
			if (ind == -1)
			{
				line = stream.substring(index, stream.length());
				index = stream.length();
			}
			else
			{
				// Increases the index to the next line
				line = stream.substring(index, ind);
				index = ind + SEPARATOR.length();
			}
		}
		return line;
	}
	
	
	/**
	 * Returns the line width.
	 */
	private int getLineWidth(){
		// For a 640-pixel view: 640 - 1 - 1 - 4 - 4 = 630.
		return width-leftMargin-rightMargin-leftBorder-rightBorder;
	}
	
	/**
	 * Returns the link at the x, y coordinates or "" if there is none.
	 */
	private String getLink(float x, float y)
	{
		int intX   = (int) x;
		int int_Y  = (int) y;
	
		String newLink = "";
	
		for(int i = 0; i < nextLinks.size(); i++)
		{
			Link link = (Link)(nextLinks.get(i));
	
			// Edges count as inside and the first matching link wins. x and y are buffer
			// coordinates.
			if ((intX >= link.r.left) && (intX <= link.r.right) &&
					(int_Y >= link.r.top) && (int_Y <= link.r.bottom))
			{
				newLink = link.link;
				break;
			}
		}
		return newLink;
	}
	
	/**
	 * Returns the link with the focus or an empty string.
	 */
	private String getLinkWithFocus()
	{
		return (linkWithFocus != -1)? ((Link)(nextLinks.get(linkWithFocus))).link : "";
	}
	
	/**
	 * This method returns the rectangle that denotes the next link after the current link.
	 * linkWithFocus is the current link.
	 * 
	 * @return Rectangle that denotes the next link; empty if there are no links.
	 */
	private Rect getNextLinkBounds()
	{
		if (nextLinks.size() == 0)
		{
			return new Rect(0, 0, 0, 0);
		}
		else
		{
			// Cycles forward: with 3 links, focus 2 goes to 0 and -1 goes to 0.
			if (linkWithFocus < nextLinks.size()-1)
			{
				linkWithFocus++;
			}
			else if (linkWithFocus == nextLinks.size()-1)
			{
				linkWithFocus = 0;
			}
			Link newLink = (Link)(nextLinks.get(linkWithFocus));
			return newLink.r;
		}
	}
	
	/**
	 * This method moves the focus to the next link and returns its coordinates.
	 * It returns null if no link has the focus.
	 */
	private Point getNextLinkLocation()
	{
		if ((linkWithFocus < nextLinks.size()) && (linkWithFocus != -1))
		{
			linkWithFocus++;
			System.out.println(linkWithFocus);
			Link newLink = (Link)(nextLinks.get(linkWithFocus));
			return new Point(newLink.r.left, newLink.r.top);
		}
		else return null;
	}
	
	/**
	 * Carica la prossima pagina con l'"indirizzo" link.
	 * 
	 * Parametri:
	 * 	- link: link ad una pagina; si usa la parte dopo '#', se presente
	 */
	private void getPage(String link)
	{		
		// Chiudi il riquadro per l'F1
		MIntBuffer code = new MIntBuffer();
		dispatcher.sendChiudiF1();
		
		// Determine the name
		int pos = link.indexOf('#');
		// Only the part after '#' is requested: "page#topic" gives "topic", and a link without '#'
		// is used whole.
		String name = link;
		if (pos != -1) {
			name = link.substring(pos + 1, link.length());
		}
		
		MGlobal.writeLog("Link: '" + link + "' ( " + link.length() + ") -> '" + name + "' (" + name.length() + ")");
		code.delete();
		code.put(27);
		code.put('h');
		code.put(name);
		code.put(0);
		this.dispatcher.send(12, code);
	}
	
	/**
	 * Returns the top link in the vector of visited links.
	 * If it is empty, it returns an empty string.
	 * NB: it does not return the current link.
	 */
	private String getPreviousLink()
	{
		return (previousLinkIndex != -1) ? (String)(previousLinks.get(previousLinkIndex)) : "";
	}
	
	/**
	 * This method returns the rectangle that denotes the previous link before the current link.
	 * linkWithFocus is the current link.
	 * 
	 * @return Rectangle that denotes the previous link; empty if there are no links.
	 */
	private Rect getPreviousLinkBounds()
	{
		if (nextLinks.size() == 0)
		{
			return new Rect(0, 0, 0, 0);
		}
		else
		{
			// Cycles backward: with 3 links, focus 0 or -1 goes to 2.
			if (linkWithFocus > 0)
			{
				linkWithFocus--;
			}
			else if (linkWithFocus == 0 || linkWithFocus == -1)
			{
				linkWithFocus = nextLinks.size()-1;
			}
			Link newLink = (Link)(nextLinks.get(linkWithFocus));
			return newLink.r;
		}
	}
	
	/**
	 * Return the right border.
	 */
	private int getRightBorder(){
		return rightMargin;
	}
	
	/**
	 * Returns the width of the string in pixels.
	 */
	private int getStringWidth(Canvas g, String str){
		return getStringWidth(str, true);
	}
	
	/**
	 * Returns the width of the string in pixels, rounded up.
	 */	
	private int getStringWidth(String str, boolean engageAntialiasing)
	{
		// Antialias is on while measuring so widths match drawString, which draws with it on. It
		// is switched off again afterwards.
		if (engageAntialiasing) {
			m_Paint.setAntiAlias(true);
		}
		float width2 = m_Paint.measureText(str);
		int width = (int) width2;
		// Rounded up: 12.3 gives 13, while 12.0 stays 12.
		if(width2-width > 0f){
			width = width + 1;
		}
		if (engageAntialiasing) {
			m_Paint.setAntiAlias(false);
		}
		return (width);
	}
	
	/**
	 * Returns the width of the string computed with the reference font.
	 */	
	private int getStringWidthOld(Canvas g, String str)
	{	
		int width = MFont.getReferenceFontWidth(m_Paint.getTypeface(), (int) m_Paint.getTextSize(), str, true);
		return (width);
	}
		
	/**
	 * 
	 * @return the current tab.
	 */
	private int getTab(FormattedText elem){
		
		int tab = 0;
		
		return tab;
	}
	
	/**
	 * Returns the top border.
	 */
	private int getTopBorder(){
		return topMargin;
	}
	
	/**
	 * Returns the index of the character c in str, or -1.
	 */
	private int indexOf(String str, char c)
	{
		return indexOf(str, 0, c);
	}
	
	/**
	 * Returns the index of the character c in str starting from indice, or -1.
	 */
	private int indexOf(String str, int indice, char c)
	{
		for (int i = indice; i < str.length(); i++)
		{
			if (str.charAt(i) == c) return i;
		}
		
		return -1;
	}
	
	/**
	 * Inizializza tutti i campi di un browser.
	 */
	private void init(String str, int col, int row, int width, int height)
	{	
		// Inizializza gli stili cosi' che tengano conto degli ultimi colori impostati
		updateColors();
		
		// previousLinks and previousLinkIndex are not reset, so back navigation reaches earlier
		// pages.
		elements = new ArrayList();
		linkWithFocus = -1;
		nextLinks = new ArrayList();
		currentTags = new ArrayList();
		currentTag = -1;
		preformatted = false;
		italics = false;
		link = false;
		linkCounter = 0;
		linkWithFocus = -1;
		
		this.cx = col;
		this.cy = row;
		this.cheight = height;
		this.cwidth = width;
		
		// width is given in screen columns and column[] turns it into pixels. setBounds below sets
		// the same value again.
		this.width = MScreen.column[width];
		
		tabSize = MScreen.column[1]*5;
		stream = str;
		index = 0;
		
		// Parse the HTML page
		processHTML();
		
		// Must be set before createBuffer, since draw places text with horScrollUnit.
		horScrollUnit = MScreen.column[1]; 
		verScrollUnit = MScreen.row[1];
		
		// Update the bounds
		setBounds(MScreen.column[this.cx], MScreen.row[this.cy], MScreen.column[this.cwidth], MScreen.row[this.cheight]);
		
		// Fonts come before the buffer, because the measuring pass sizes the page with them.
		createFont();
		createBuffer();
		drawBuffer();
	}
	
	/**
	 *  Imposta i colori di base.
	 * @param foreground
	 * @param foregroundLink
	 * @param background
	 * @param backgroundSpecial (couleur de fond TEXTE preformate)
	 * @param listColor (puces des listes)
	 */
	private void initColors(MColor foreground, MColor foregroundLink, MColor background, MColor backgroundSpecial, MColor listColor) 
	{
		COLOR_PEN_STILE_DEFAULT = foreground;
		COLOR_PEN_STILE_PRE = foreground;
		COLOR_PEN_STILE_H1 = foreground;
		COLOR_PEN_STILE_H2 = foreground;
		COLOR_PEN_STILE_H3 = foreground;
		COLOR_PEN_STILE_H4 = foreground;
		COLOR_PEN_STILE_H5 = foreground;
		COLOR_PEN_STILE_NB = foreground;
		COLOR_PEN_STILE_ERRORE = foreground;
		COLOR_BACKGROUND = background;
		COLOR_LINK = foregroundLink;
		COLOR_FOCUS = foregroundLink;
		COLOR_INI_PRE = backgroundSpecial;		
		COLOR_LI = listColor;
	}
	
	/**
	 * Vecchio schema di colori
	 */
	private void initColorsDefault()
	{
		initColors(MColor.BLACK, new MColor(90, 120, 00), MColor.getMainBackgroundColor(), new MColor(240,240,240), new MColor(136,186,20));
	}
	
	/**
	 * Nuovo schema di colori
	 */
	private void initColorsTheme()
	{
		initColors(MColor.CLR_CNORM_P[4], MColor.CLR_CHINT_P[4], MColor.CLR_CNORM_S[4], MColor.CLR_CDESMON_S[4], MColor.CLR_FIRST_DIAMOND);
	}
	
	/** 
	 *  Tells if the string ends with the passed character.
	 * @param str
	 * @param c
	 * @return true if the last character of str is c
	 */
	private static boolean isLastCharacter(String str, char c)
	{
		// Null or empty gives false.
		return (str!=null && str.length()>0 && str.charAt(str.length()-1) == c)?true:false;
	}
	
	/**
	 * Visualizza la pagina di help principale
	 */
	private void openGuide() {
		setVisible(false);
		
		dispatcher.sendChiudiF1();
		
		MIntBuffer code = new MIntBuffer();
		code.put(27);
		code.put('H');
		code.put("");
		code.put(0);
		this.dispatcher.send(12, code);
	}
	
	/**
	 * Richiede le informazioni sul link corrente
	 */
	private void openInfo() {
		setVisible(false);
		
		dispatcher.sendChiudiF1();
		
		MIntBuffer code = new MIntBuffer();
		
		code.put(27);
		code.put('i');
		code.put(currentLink);
		code.put(0);
		
		this.dispatcher.send(12, code);
	}
	
	/**
	 * Parses the passed tag (delimiters excluded) and performs
	 * the appropriate interpretation.
	 * @return true if the tag is not valid
	 */
	private boolean parseTag(String tagOut)
	{
		// stays 7 when a closing tag does not match the current tag
		int error = 7;
		// The tokenizer strips '<' and '>', so they are put back to compare with tags; "BR"
		// becomes "<BR>".
		String tag = "<" + tagOut + ">";
		
		// Check the tag
		if (tag != null && tag.length() != 0)
		{
			// Tags are matched ignoring case, except the link opener, which must start exactly
			// with <A HREF=".
			if (tag.compareToIgnoreCase(tags[0]) == 0)
			{ // BR
				addLine("", 0);
				error = 0;
			}
			else if (tag.compareToIgnoreCase(tags[1]) == 0)
			{ // INI_H1
				pushTag(currentTag);
				addLine("", DEPENDS);
				currentTag = INI_H1;
				error = 0;
			}
			else if (tag.compareToIgnoreCase(tags[2]) == 0)
			{ // FINE_H1
				if (currentTag == INI_H1)
				{
					addLine("", DEPENDS);
					currentTag = popTag();
					error = 0;
				}
			}
			else if (tag.compareToIgnoreCase(tags[3]) == 0)
			{ // INI_H2
				pushTag(currentTag);
				addLine("", DEPENDS);
				currentTag = INI_H2;
				error = 0;
			}
			else if (tag.compareToIgnoreCase(tags[4]) == 0)
			{ // FINE_H2
				if (currentTag == INI_H2)
				{
					// Closing H2 adds the line "! Nota bene" while still in H2 style, then ends
					// the row.
					addLine("! Nota bene", BR);
					currentTag = popTag();
					error = 0;
				}
			}
			else if (tag.compareToIgnoreCase(tags[5]) == 0)
			{ // INI_H3
				pushTag(currentTag);
				addLine("", DEPENDS);
				currentTag = INI_H3;
				error = 0;
			}
			else if (tag.compareToIgnoreCase(tags[6]) == 0)
			{ // FINE_H3
				if (currentTag == INI_H3)
				{
					addLine("", DEPENDS);
					currentTag = popTag();
					error = 0;
				}
			}
			else if (tag.compareToIgnoreCase(tags[7]) == 0)
			{ // INI_H4
				pushTag(currentTag);
				addLine("", DEPENDS);
				currentTag = INI_H4;
				error = 0;
			}
			else if (tag.compareToIgnoreCase(tags[8]) == 0)
			{ // FINE_H4
				if (currentTag == INI_H4)
				{
					addLine("", DEPENDS);
					currentTag = popTag();
					error = 0;
				}
			}
			else if (tag.compareToIgnoreCase(tags[9]) == 0)
			{ // INI_H5
				pushTag(currentTag);
				addLine("", DEPENDS);
				currentTag = INI_H5;
				error = 0;
			}
			else if (tag.compareToIgnoreCase(tags[10]) == 0)
			{ // FINE_H5
				if (currentTag == INI_H5)
				{
					addLine("", DEPENDS);
					currentTag = popTag();
					error = 0;
				}
			}
			else if (tag.compareToIgnoreCase(tags[11]) == 0)
			{ // INI_PRE
				addLine("", DEPENDS);
				pushTag(currentTag);
				currentTag = INI_PRE;
				preformatted = true;
				error = 0;
			}
			else if (tag.compareToIgnoreCase(tags[12]) == 0)
			{ // FINE_PRE
				if (currentTag == INI_PRE)
				{
					currentTag = popTag();
					preformatted= false;
					error = 0;
				}
			}
			else if (tag.compareToIgnoreCase(tags[18]) == 0)
			{ // INI_DL
				// DL pushes the outer tag. DT and DD replace currentTag without pushing, so </DL>
				// pops that single entry whether DL, DT or DD is current.
				pushTag(currentTag);
				currentTag = INI_DL;
				error = 0;
			}
			else if (tag.compareToIgnoreCase(tags[19]) == 0)
			{ // FINE_DL
				if (currentTag == INI_DL || currentTag == DD || currentTag == DT)
				{
					addLine("", DEPENDS);
					currentTag = popTag();
					error = 0;
				}
			}
			else if (tag.compareToIgnoreCase(tags[20]) == 0)
			{ // DT
				// DT is accepted at the start of a DL or after a DD. Otherwise it gives error 8.
				if (currentTag == DD || currentTag == INI_DL)
				{
					addLine("", DEPENDS);
					currentTag = DT;
					error = 0;
				}
				else error = 8;
			}
			else if (tag.compareToIgnoreCase(tags[21]) == 0)
			{ // DD
				// DD is accepted only right after DT.
				if (currentTag == DT)
				{
					currentTag = DD;
					error = 0;
				}
				else error = 8;
			}
			else if (tag.compareToIgnoreCase(tags[15]) == 0)
			{ // INI_UL
				pushTag(currentTag);
				currentTag = INI_UL;
				error = 0;
			}
			else if (tag.compareToIgnoreCase(tags[16]) == 0)
			{ // FINE_UL
				if (currentTag == INI_UL)
				{
					addLine("", DEPENDS);
					currentTag = popTag();
					error = 0;
				}
			}
			else if (tag.compareToIgnoreCase(tags[13]) == 0)
			{ // INI_LI
				addLine("", DEPENDS);
				pushTag(currentTag);
				// currentTag must be INI_LI before the marker element is added. draw recognizes a
				// bullet only in an INI_LI element whose text starts with LIST_ITEMS.
				currentTag = INI_LI;
				// Disegna il puntino al primo carattere
				addLine("" + LIST_ITEMS + " ", NEVER);
				error = 0;
			}
			else if (tag.compareToIgnoreCase(tags[14]) == 0)
			{ // FINE_LI
				if (currentTag == INI_LI)
				{
					addLine("", DEPENDS);
					currentTag = popTag();
					error = 0;
				}
			}
			else if (tag.startsWith(tags[30]))
			{ // INI_LINK
				// Past MAX_LINK links on one page, the link flag stays off and the anchor text is
				// plain. The later </A> then finds no open link and reports error 7.
				if (linkCounter < MAX_LINK)
				{
					link = true;
					// Drops <A HREF=" and ">: the tag <A HREF="page#topic"> yields page#topic.
					String newLink = tag.substring(tags[30].length(), tag.length() - 2);
					Link link = new Link();
					link.link = newLink;
					nextLinks.add(link);
					linkCounter++;
					error = 0;
				}
				else error = 9;
			}
			else if (tag.compareToIgnoreCase(tags[32]) == 0)
			{ // FINE_LINK
				if (link) 
				{
					link = false;
					error = 0;
				}
			}
			else error = 12;
		} 
		else error = 11;
		
		if (error != 0)
		{
			showError(error, "parseTag(...)");
			return true;
		}
		return false;
	}
	
	/**
	 * Pops from the stack the last link visited.
	 */
	private void popLink()
	{
		// Callers check previousLinkIndex != -1 first. init does not reset the history, so it
		// spans pages.
		previousLinks.remove(previousLinkIndex);
		previousLinkIndex--;
	}
	
	/**
	 * Takes the last formatting tag from the stack.
	 * @return the tag removed from the top of the stack
	 */
	private int popTag(){
		// The stack is not empty here, because each closing tag is accepted only while its opening
		// tag, which pushed, is current.
		int pos = currentTags.size()-1;
		Integer var = (Integer)(currentTags.remove(pos));
		return var.intValue();
	}
	
	/**
	 * (Almost) Parser
	 */
	private void processHTML()
	{
		String line = null;
		
		while ((line = getLine()) != null)
		{
			// A new tokenizer per line: tokenizer state and open tags never span a line break.
			tokenizer = new HTMLTokenizer(line);
			while (readToken().getType() != HTMLToken.TYPE_END_STREAM)
				;
		}
	}
	
	/**
	 * Pushes the current link on the explorer stack.
	 */
	private void pushLink()
	{
		// currentLink is the text of element 0 of the shown page, set by draw.
		Object link = currentLink;
		previousLinks.add(link);
		previousLinkIndex++;
	}
	
	/**
	 *  Pone un tag in cima alla pila.
	 */
	private void pushTag(int tag){
		Integer integer = new Integer(tag);
		currentTags.add(integer);
	}
	
	/**
	 * Function which manages the tokenizer.
	 * 
	 * @return Returns the token just extracted from the stream.
	 */
	private HTMLToken readToken(){
		HTMLToken token = null;
		boolean result;
		
		result = false;
		
		// Invalid tags are skipped. Text, a valid tag, an error or the end of the line returns.
		while(!result) {
			token = tokenizer.nextToken();
			switch (token.getType())
			{
			case HTMLToken.TYPE_LINE_WITH_BREAK:
			{
				result = addLine(token.getValue(), 0)?false:true;
				break;
			}
			case HTMLToken.TYPE_LINE:
			{
				result = addLine(token.getValue(), 1)?false:true;
				break;
			}
			case HTMLToken.TYPE_TAG:
			{
				// An invalid tag is skipped and the next token is read
				result = parseTag(token.getValue())?false:true;
				break;
			}
			case HTMLToken.TYPE_ERROR:
			{
				result = true;
				break;
			}
			case HTMLToken.TYPE_END_STREAM:
			{
				result = true;
			}
			}
		}
		return token;
	}
	
	/**
	 * Release the resources before to close.
	 */
	private void releaseResources(){
		image.recycle();
		image = null;
		imageGraphics = null;
	}
	
	/**
	 * Requests a redraw of the view.
	 */
	private void repaint(){
		invalidate();
	}
	
	/**
	 * Set the new bounds of the document.
	 */
	private void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Set the defined font as the current font for the graphics context.
	 */
	private void setFont(Canvas g, Font font){
		m_Paint.setTypeface(font.getTypeface());
		m_Paint.setTextSize(font.getSize());
	}
	
	private void showDebugDialog(){
	}
	
	private void showError (int errore, String metodo)
	{
	}
	
	/**
	 * Splits a string on the words, depending on the space and the maximum width.
	 * @param g
	 * @param str the string to split
	 * @param availableWidth available width
	 * @return the split string
	 */
	private String[] splitString(Canvas g, String str, int availableWidth)
	{
		String [] orig = null;
		// Text that fits is kept as is. Otherwise runs of whitespace collapse to single spaces
		// when rewrapped.
		if (getStringWidth(g,  str) <= availableWidth){
			orig = new String[] {str};
		} else {
			orig = splitString(str);
			if (orig.length == 1){
			}
			orig = createLines(g, orig, availableWidth);
		}
		return orig;
	}
	
	/**
	 * Method used by the previous method if the string cannot be displayed as is.
	 * 
	 * @param originalString
	 * @return string splitted on the spaces.
	 */
	public static String[] splitString(String originalString){	 
		ArrayList list = new ArrayList();
		MStringBuffer buf = new MStringBuffer();
		
		int index = 0;
		int scanner = 0;
		char c;
		
		while (scanner < originalString.length())
		{
			c = originalString.charAt(scanner);
			switch(index)
			{
			case 0:
				// Only these five characters separate words. BLANK from &nbsp; does not, so it
				// keeps the words around it together.
				if ((c != ' ')  && (c != '\t')
						&& (c != '\n') && (c != '\r') 
						&& (c != '\f'))
				{
					buf.append(c);
					index = 1;
				}
				break;
			case 1:
				if ((c == ' ')  || (c == '\t')
						|| (c == '\n') || (c == '\r')
						|| (c == '\f'))
				{ // termina una parola
					list.add(buf.toString());
					buf.delete();
					// cerca un'altra parola
					index = 0;
				}
				else buf.append(c);
				break;
			default:
				break;
			}
			scanner++;
		}
		
		// Inserisci l'ultima parola
		if (buf.length() > 0) list.add(buf.toString());
		
		return (String[])list.toArray(new String[0]);
	}
	
	/**
	 * Transforms the key placed in the embedded text. 
	 * 
	 * @param str original
	 * @return transformed
	 */
	private String transformKey(String str)
	{
		// Perform conversion only if the key meets the format
		int keyCode;
		try
		{
			// Text that is not a number is returned unchanged.
			keyCode = Integer.parseInt(str);
		}
		catch (NumberFormatException n)
		{
			return str;
		}
		
		// Retrieve the virtual key name from the platform
		String local = MxKeyboard.getKeyNameFromKeyCode(keyCode); 
		if (local == null || local.equals(""))
		{
			local = "" + keyCode;
		}
		
		return local;
	}
	
	
	/**
	 *  Replaces the characters &nbsp; with #0xFF char.
	 * @param str string upon which to carry out the operation 
	 * @return Return the string with the required modifiche.
	 */
	private String transformSpace(String str)
	{
		// Crea i vari buffer
		MStringBuffer buffer = new MStringBuffer();
		
		int scanner = 0;
		// Matching is case-sensitive: "a&nbsp;b" becomes "a", BLANK, "b".
		int currentIndex = str.indexOf(tags[17]);
		
		while (currentIndex != -1)
		{
			buffer.append(str.substring(scanner, currentIndex));
			buffer.append(BLANK);
			scanner = currentIndex + tags[17].length();
			currentIndex = str.indexOf(tags[17], scanner);
		}
		
		// Append the remaining characters
		buffer.append(str.substring(scanner, str.length()));
		
		str = buffer.toString();
		
		return str;
	}
	
	/**
	 * Updates common colors.
	 */
	private void updateColorsInternal() {
		if (MDisplay.isGuiClassic()) {
			initColorsDefault();
		} else {
			initColorsTheme();
		}
		updateFontStyles();
	}
	
	/**
	 * Updates font styles.
	 */
	private void updateFontStyles() {
		styles[STILE_DEFAULT].color = COLOR_PEN_STILE_DEFAULT;
		styles[STILE_PRE].color = COLOR_PEN_STILE_PRE;
		styles[STILE_H1].color = COLOR_PEN_STILE_H1;
		styles[STILE_H2].color = COLOR_PEN_STILE_H2;
		styles[STILE_H3].color = COLOR_PEN_STILE_H3;
		styles[STILE_H4].color = COLOR_PEN_STILE_H4;
		styles[STILE_H5].color = COLOR_PEN_STILE_H5;
		styles[STILE_NB].color = COLOR_PEN_STILE_NB;
		styles[STILE_ERRORE].color = COLOR_PEN_STILE_ERRORE;
	}
	
	/**
	 *  Draws a line between two points.
	 * @param g Graphics environment
	 * @param x1 Start x coordinate
	 * @param y1 Start y coordinate
	 * @param x2 End x coordinate
	 * @param y2 End y coordinate
	 */
	public void drawLine(Canvas g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2, m_Paint);
	}
	
	/**
	 *  Draws the outline of a rectangle starting from the x,y coordinates.
	 * @param g Graphics environment
	 * @param x Top-left x coordinate
	 * @param y Top-left y coordinate
	 * @param width Rectangle width
	 * @param height Rectangle height
	 */
	public void drawRect(Canvas g, int x, int y, int width, int height) {
		float xx = x;
		float yy = y;
		
		m_Paint.setStyle(Paint.Style.STROKE);
		g.drawRect(xx, yy, xx + width, yy + height, m_Paint);
	}
	
	/**
	 * @param g Graphics environment
	 * @param str String to display
	 * @param x Top-left coordinate of the bounds
	 * @param y Top coordinate of the bounds
	 * @param reserved
	 */
	public void drawString(Canvas g, String str, int x, int y, boolean reserved) {
		// Translate the extended codes
		str = MGlobal.convertFromMcodeToUnicode(str);
		// Set the drawing style
		Paint.Style oldStyle = m_Paint.getStyle(); 
		// y is the top of the text. drawText takes a baseline, so the negative ascent is
		// subtracted: ascent -11 at y 40 puts the baseline at 51.
		m_Paint.setStyle(Paint.Style.FILL);
		// Set the antialiasing
		m_Paint.setAntiAlias(true);
		// The text is drawn below y
		g.drawText(str, x + 0f, y + 0f - m_Paint.ascent(), m_Paint);
		// Restore
		m_Paint.setStyle(oldStyle);
		m_Paint.setAntiAlias(false);
	}
	
	/**
	 * Closes the browser.
	 */
	public void exit(){
		close();
		// close() sets the history to null, so a new empty list is needed for the next page.
		previousLinks = new ArrayList();
		previousLinkIndex = -1;		
		
		dispatcher.sendChiudiF1();
		
	}
	
	/**
	 * Fills in the rectangle with the current colour.
	 * @param g Graphics environment
	 * @param x Top-left x coordinate
	 * @param y Top-left y coordinate
	 * @param width Rectangle width
	 * @param height Rectangle height
	 */
	public void fillRect(Canvas g, int x, int y, int width, int height) 
	{
		float xx = x;
		float yy = y;

		m_Paint.setStyle(Paint.Style.FILL);
		g.drawRect(xx, yy, xx + width, yy + height, m_Paint);
	}
	
	/**
	 * Get the height of the frame.
	 */
	public int getBoundsHeight(){
		return height;
	}
	
	/**
	 * Get the width of the frame.
	 */
	public int getBoundsWidth(){
		return width;
	}
	
	/**
	 * Returns the x-axis of the bounds.
	 */
	public int getBoundsX(){
		return x;
	}
	
	/**
	 * Returns the y-axis of the bounds.
	 */
	public int getBoundsY(){
		return y;
	}
	
	/**
	 * Returns the content pane for the frame.
	 */
	public ContentPane getContentPane(){
		return contentPane;
	}
	
	
    
	/**
	 * Horizontal scroll unit (width of a screen column).
	 */
	private int horScrollUnit;
	
	/**
	 * Vertical scroll unit (height of a screen row).
	 */
	private int verScrollUnit;
	
	
	/**
	 * Tells if the browser is visible.
	 */
	public boolean isVisible(){
		return (getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Request the focus on the window.
	 */
	public boolean requestFocusInWindow()
	{
		return contentPane.requestFocus();
	}
	
	/**
	 * Handles a virtual key given by its name:
	 * - Backspace: back to the previous page
	 * - Su / Giu': one line up / down
	 * - Destra, Tab: focus on the next link
	 * - Sinistra, Shift+Tab: focus on the previous link
	 * - Invio: opens the link with the focus
	 * - PagSu / PagGiu': one page up / down
	 * - Home / Fine: beginning / end of the page
	 * - Esc: closes the browser
	 * - F1: opens the info of the current link
	 */
	public void sendKey(String k)
	{
		if (k.equals("Backspace")) {
			getContentPane().vk_backspace();
		} else if (k.equals("Su")) {
			getContentPane().arrowUp();
		} else if (k.equals("Giu'")) {
			getContentPane().arrowDown();
		} else if (k.equals("Esc")) {
			exit();
		} else if (k.equals("Destra") || k.equals("Tab")) {
			getContentPane().vk_tab(false);
		} else if (k.equals("Sinistra") || k.equals("Shift+Tab")) {
			getContentPane().vk_tab(true);
		} else if (k.equals("Invio")) {
			getContentPane().vk_return();
		} else if (k.equals("PagGiu'")) {
			getContentPane().pageDown();
		} else if (k.equals("PagSu")) {
			getContentPane().pageUp();
		} else if (k.equals("Home")) {
			getContentPane().vk_home();
		} else if (k.equals("Fine")) {
			getContentPane().vk_end();
		} else if (k.equals("F1")) {
			openInfo();
		}
	}
	
	public void setColor(Canvas g, int color) {
		m_Paint.setColor(color);
	}

	public void setColor(Canvas g, int R, int G, int B) {
		// Calculate the color code
		MColor col = new MColor(R, G, B);
		int color = col.getRGB();
		// Set the paint color
		m_Paint.setColor(color);
	}
	
	public void setColor(Canvas g, MColor col) {
		// A null color leaves the current paint color.
		if (col != null) {
			int color = col.getRGB();
			m_Paint.setColor(color);
		}
	}

	public void setDispatcher(MDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	/**
	 * Display the string on the html browser.
	 */
	public void setPage(String str, int col, int row, int width, int height){
		init(str, col, row, width, height);
		contentPane.setX(0);
		contentPane.setY(0);
		repaint();
	}
	
	/**
	 * Show / hide the html browser.
	 */
	public void setVisible(boolean visible){		
		if (visible == true)
		{ // Show
			setVisibility(VISIBLE);
		}
		else 
		{
			// Hide
			setVisibility(INVISIBLE);
		}
	}
	
	public void setXORMode(Canvas g, MColor c) {
		if (c != null) {
			int color = c.getRGB();
			m_Paint.setColor(color);
		}
	}
	
	/**
	 * Updates the graphics when the selected colors change.
	 */
	public void updateColors() {
		updateColorsInternal();
		// Before the first buffer exists, only the colors are updated.
		if (image != null) {
			drawBuffer();
			repaint();
		}
	}
	
	public void updateDimension() 
	{
		if (isVisible())
		{
			int x = MScreen.column[1]; 
			int y = MScreen.row[1];
			horScrollUnit = x; 
			verScrollUnit = y;

			// Compute the new bounds
			int xx = MScreen.column[this.cx];
			int yy = MScreen.row[this.cy];
			int widthx = MScreen.column[this.cwidth];
			int heightx = MScreen.row[this.cheight];

			// Set before createBuffer, because rows wrap to the new width.
			this.width = MScreen.column[this.cwidth];

			tabSize = MScreen.column[1]*5;

			// Keep the percentage of the scrolling
			float percentageOfScroll = 0;
			int dim = this.getBufferHeight();
			if (dim == 0)
			{
				percentageOfScroll = 0;
			}
			else 
			{
				// The ratio is taken before createBuffer replaces the image: y 300 of 1200 is
				// 0.25.
				percentageOfScroll = (float)contentPane.getYOffset() / (float)this.getBufferHeight();
			}

			createFont();
			createBuffer();
			drawBuffer();

			// The same ratio on the new height: 0.25 of 1600 puts y at 400.
			contentPane.setY((int) (((float)percentageOfScroll * (float)this.getBufferHeight())));

			setBounds(xx, yy, widthx, heightx);

			invalidate();
		}
	}
	
	/**
	 * Index of the link with the focus, or -1.
	 */
	private int linkWithFocus = -1;
	
	/**
	 * Position and size of the browser in screen columns and rows.
	 */
	private int cx;
	private int cy;
	private int cheight;
	private int cwidth;
	
	/**
	 * Tab size in pixels.
	 */
	private int tabSize = 0;
	
	/**
	 * Current link visited
	 */
	private String currentLink;
	
	/**
	 * Set while inside a <pre> block
	 */
	private boolean preformatted = false;
	
	//
	// Flags for HTML management
	//
	
	/**
	 * current active tag.
	 */
	private int currentTag = -1;
	
	private boolean bold = false;
	
	private boolean italics = false;
	
	/** flag which tells when an <A ..> tag has been entered */
	private boolean link = false;
	
	private int linkCounter = 0;
	
	/** String containing the HTML page currently being displayed.
	 */
	private String stream;
	
	/** Current index in the stream */
	private int index = 0;
	
	/**
	 * Line separator of the stream.
	 */
	private String SEPARATOR = "\n";
	
	//
	// global margins
	//
	/**
	 * Lateral border dimensions.
	 */
	private int leftMargin = 1;
	private int topMargin = 1;
	private int rightMargin = 1;
	private int bottomMargin = 1;
	
	//
	// paddings
	//
	/**
	 * Dimensions of the inner border.
	 */
	private int leftBorder = 4;
	private int topBorder = 4;
	private int rightBorder = 4;
	private int bottomBorder = 4;
	
	//
	// Browser
	//
	
	/** Device font memorized on an array */
	private Font[] fonts;
	
	/**
	 *  The view showing the page.
	 */
	private ContentPane contentPane;

	//
	// Inner classes for HTML parsing
	//
	/**
	 * Collects the tokens from the HTML string.
	 * 
	 * At each state transition, a value is returned through nextToken().
	 */
	private class HTMLTokenizer
	{
		/** String to analyze */
		private String stream;
		/** Current index in the string */
		private int index = 0;
		/** Current state */		
		private int state;
		
		// HTML token  states
		private static final int START_STATE = 0;
		private static final int TAG_STATE = 1;
		private static final int TEXT_STATE = 2;
		private static final int END_STATE = 3;
		
		/**
		 * Class constructor. It takes as input the string to be analyzed.
		 * @param str String to alayze.
		 */
		public HTMLTokenizer(String str)
		{
			stream = str;
		}
		
		/**
		 * For example, "ab<BR>c" gives LINE "ab", TAG "BR", LINE "c", then END_STREAM on the next
		 * call.
		 */
		public HTMLToken nextToken()
		{
			char c;
			MStringBuffer buffer = null;
			HTMLToken token = null;
			boolean gotToken = false;
			
			// Create the token
			token = new HTMLToken();
			
			// Check whether you have read all the lines
			if (index == stream.length())
			{
				// An empty line yields END_STREAM at once, so it adds no element.
				token.type = HTMLToken.TYPE_END_STREAM;
			}
			else
			{
				buffer = new MStringBuffer();
				
				// Explore the string
				while ((index < stream.length()) && (gotToken == false))
				{
					// Keep the current character
					c = stream.charAt(index);
					// Switch between the possible states
					switch(state)
					{
					case START_STATE:
						if (c == '<')
						{
							state = TAG_STATE;
							break;
						}
						buffer.append(c);
						state = TEXT_STATE;
						break;
					case TAG_STATE:
						// Leggi fino al '>' successivo.
						if (c == '>')
						{
							token.type = HTMLToken.TYPE_TAG;
							token.value = buffer.toString();
							buffer.delete();
							// Ricomincia
							state = START_STATE;
							gotToken = true;
							break;
						}
						buffer.append(c);
						break;
					case TEXT_STATE:
						// Leggi fino al '<' successivo.
						if (c == '<')
						{
							token.type = HTMLToken.TYPE_LINE;
							token.value = buffer.toString();
							buffer.delete();
							// The '<' ending a text run is consumed here, so the next call starts
							// inside the tag.
							state = TAG_STATE;
							gotToken = true;
							break;
						}
						buffer.append(c);
						break;
					case END_STATE:
						state = START_STATE;
						gotToken = true;
						break;
					}
					index++;
				}
				
				// Check whether there is still an unanalyzed string
				if (gotToken == false)
				{
					// Text left at the end of the line is returned as LINE. This includes a tag
					// not closed on its line, which comes back without its '<'.
					token.type = HTMLToken.TYPE_LINE;
					token.value = buffer.toString();
				}
				
			}
			
			return token;
		}
	}
	
	/**
	 * Token returned by the HTMLTokenizer.
	 * 
	 */
	private class HTMLToken
	{
		public static final int TYPE_EMPTY = -1;
		/** Line end with break */
		public static final int TYPE_LINE_WITH_BREAK = 0;
		/** Line end without break */
		public static final int TYPE_LINE = 1;
		/** HTML tag */
		public static final int TYPE_TAG = 2;
		/** Error */
		public static final int TYPE_ERROR = 3;
		/** End of stream */
		public static final int TYPE_END_STREAM = 4;
		
		public int type;
		
		public String value;
		
		/**
		 * Return an empty token.
		 */
		public HTMLToken()
		{
			type = TYPE_EMPTY;
			value = null;
		}
		
		/**
		 * Builds a token with the given values.
		 */
		public HTMLToken(int type, String value)
		{
			this.type = type;
			this.value = value;
		}
		
		/**
		 * @return The type of the token.
		 */
		public int getType()
		{
			return type;
		}
		
		/**
		 * @return		Il valore del token.
		 */
		public String getValue()
		{
			return value;
		}
	}
	
	/**
	 * The view for the browser. 
	 * 
	 */
	public class ContentPane extends View {
		// Bounds
		private int x = 0, y = 0;

	    private boolean handCursor = false;

		public ContentPane(Context ctx) {
			super(ctx);
			
			setFocusable(true);
			setFocusableInTouchMode(true);
			
			addListeners();
		}
		
		/**
		 * Add keyboard and touch listeners.
		 */
		private void addListeners() {
			// Key listener
			setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean consumed = false;
					
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// vertical and horizontal unit
						int verScrollUnit = MBrowser.this.verScrollUnit;  
						int horScrollUnit = MBrowser.this.horScrollUnit;
						int boundsWidth = ContentPane.this.getWidth()-8; 
						int boundsHeight = ContentPane.this.getHeight()-8; 
						
						switch (event.getKeyCode())
						{
						case KeyEvent.KEYCODE_BACK: ContentPane.this.vk_backspace(); break;
						case KeyEvent.KEYCODE_DPAD_UP: ContentPane.this.arrowUp(); break;
						case KeyEvent.KEYCODE_DPAD_DOWN: ContentPane.this.arrowDown(); break;
						case KeyEvent.KEYCODE_DPAD_LEFT: ContentPane.this.vk_tab(true); break;
						case KeyEvent.KEYCODE_DPAD_RIGHT: ContentPane.this.vk_tab(false); break;
						case KeyEvent.KEYCODE_ENTER: ContentPane.this.vk_return(); break;
						case KeyEvent.KEYCODE_PAGE_UP: ContentPane.this.pageUp(); break;
						case KeyEvent.KEYCODE_PAGE_DOWN: ContentPane.this.pageDown(); break;
						case KeyEvent.KEYCODE_MOVE_HOME: ContentPane.this.vk_home(); break;
						case KeyEvent.KEYCODE_MOVE_END: ContentPane.this.vk_end(); break;
						}
						// Every key press is consumed, including keys not handled above.
						consumed = true;
					}
					
					return consumed;
				}
			});
			
			// Gesture listener
			final GestureDetector gestureDetector = new GestureDetector(MobileDeskActivity.m_ApplicationContext, new GestureDetector.SimpleOnGestureListener( ) {
	            @Override
	            public boolean onDown(MotionEvent e) {
	                return true;
	            }

	            @Override 
	            public boolean onScroll ( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { 
	                   
	            	// Reverse the direction of the scroll
	                float x = -distanceX;
	                float y = -distanceY;

	                boolean orizontalScroll = (Math.abs(x) < Math.abs(y))?true:false;

	                if(!orizontalScroll) {
	                	if (x > 0) MBrowser.this.getContentPane().pageUp();
	                	else MBrowser.this.getContentPane().pageDown();
	                }
	                else {
	                	if (y > 0) MBrowser.this.getContentPane().up(Math.abs(y));
	                	else MBrowser.this.getContentPane().down(Math.abs(y));
	                }
	                return true; 
	            } 
	        });
			
			setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
			        boolean consumed = true;
			        boolean handled = gestureDetector.onTouchEvent(event);
			        
			        if (event.getAction() == MotionEvent.ACTION_DOWN) {
			        	// Get the position of the tap
				        float x = event.getX();
				        // Adding the scroll offset turns view y into buffer y, matching the link
				        // rectangles.
				        float y = event.getY() + ContentPane.this.y;
	
						// Activate the link. If not empty, push the
				        // current link in the history
						
						String nextLink = MBrowser.this.getLink(x,  y);	
						MBrowser.this.getLinkWithFocus();
	
						if (!nextLink.equals(""))
						{
							MBrowser.this.pushLink();
							MBrowser.this.getPage(nextLink);
							return consumed;
						}
			        }
			        
			        // Touches that open no link are consumed only when the gesture detector handles them.
			        return handled;
				}
			});
		}
		
		/** VK_BACK_SPACE virtual key */
		private void vk_backspace()
		{
			// retrieves the last pushed link
			String newLink = MBrowser.this.getPreviousLink();

			// goes to the page
			if (!newLink.equals(""))
			{
				// With an empty history, Back closes the browser instead.
				MBrowser.this.popLink();
				MBrowser.this.getPage(newLink);
			}
			else
			{
				// Attenzione! chiama il metodo di MBrowser per uscire
				MBrowser.this.exit();
			}
		}
		
		/**
		 * Scrolls down by one line. 
		 */
		public void arrowDown() {
			// Prendi l'ultima posizione del documento
			int boundsHeight = getPageHeight();
			// Calcola
			int lineaGComune = getLineHeight();

			// Scorri
			if (boundsHeight < MBrowser.this.getBufferHeight())
			{
				y = y + Math.min(lineaGComune, MBrowser.this.getBufferHeight()-y-boundsHeight);
				MBrowser.this.repaint();
			}
		}	
		
		/**
		 * Scrolls down by the whole lines in the distance.
		 */
		public void arrowDown(float distance) {
			// Partial lines are dropped: 50 pixels with 18-pixel lines scroll 2 lines.
			int size = (int) (distance / getLineHeight());
			for (int i = 0; i < size; i++) arrowDown();
		}	
		
		/**
		 * Scrolls up by one line.
		 */
		public void arrowUp(){
			// Calcola
			int lineaGComune = getLineHeight();
			// Scorri
			int yLocale = Math.min(lineaGComune, y);
			y = y - yLocale;
			MBrowser.this.repaint();
		}
		
		/**
		 * Scrolls up by the whole lines in the distance.
		 */
		public void arrowUp(float distance)
		{
			int size = (int) (distance / getLineHeight());
			for (int i = 0; i < size; i++) arrowUp();
		}

		/**
		 * Scroll down. The size is specified by the parameter.
		 * @param distance
		 */
		public void down(float distance) {
			int size = (int) Math.abs(distance);
			// Get the last position of the document
			int boundsHeight = getPageHeight();
			// Scroll
			if (boundsHeight < MBrowser.this.getBufferHeight())
			{
				y = y + Math.min(size, MBrowser.this.getBufferHeight()-y-boundsHeight);
				MBrowser.this.repaint();
			}
		}	
		
		/**
		 * Returns the height of a line.
		 * 
		 * @return the vertical scroll unit
		 */
		public int getLineHeight(){
			return verScrollUnit;
		}
		
		/**
		 * Returns the height of frame for the current page.
		 */
		public int getPageHeight(){
			return getHeight()-8;
		}
		
		public int getYOffset(){
			return y;
		}
		
		/**
		 * Draws the visible part of the page buffer and the border.
		 */
		protected void onDraw(Canvas g) {
			super.onDraw(g);

			MBrowser.this.setColor(g, COLOR_BACKGROUND);
			// The whole view is cleared first, so any area past the buffer shows the background.
			g.drawPaint(m_Paint);
			
			int boundsWidth = getWidth()-8;
			int boundsHeight = getHeight()-8; 
			
			
			// Check limits
			if (this.y > MBrowser.this.getBufferHeight()-boundsHeight) this.y = MBrowser.this.getBufferHeight()-boundsHeight;
			// The upper limit is applied first, so a buffer shorter than the view ends at y 0.
			if (this.y < 0) this.y = 0;
			if (this.x > MBrowser.this.getBufferWidth()-boundsWidth) this.x = MBrowser.this.getBufferWidth()-boundsWidth;
			if (this.x < 0) this.x = 0;

			// Source and destination are the same size, so the page is copied 1:1, one pixel
			// inside the border.
			Rect joomlaLink = new Rect(1, 1, 1, 1);
			// Draw the part of the page at the scroll position
			// Offset of 1 pixel
			drawImage(g, MBrowser.this.image, joomlaLink.left, joomlaLink.top, getWidth()-joomlaLink.left, getHeight()-joomlaLink.top, this.x, this.y, getWidth()-joomlaLink.left, getHeight()-joomlaLink.top, null);

			// Draw a border
			MBrowser.this.setColor(g, COLOR_BORDER);
			MBrowser.this.drawRect(g, 0, 0, getWidth()-1, getHeight() - 1);
		}
		
		/**
		 * Scroll to the next page.
		 */
		public void pageDown()
		{
			// Prendi l'ultima posizione del documento
			int boundsHeight = getPageHeight();
			// Scorri
			if (boundsHeight < MBrowser.this.getBufferHeight())
			{
				int temp =  y + boundsHeight;
				// With buffer 1000 and page 400, y goes 0, then 400, then 600 instead of 800.
				if (temp <= MBrowser.this.getBufferHeight()-boundsHeight)
				{
					y = temp;
					MBrowser.this.repaint();
				}
				else
				{
					y = MBrowser.this.getBufferHeight()-boundsHeight;
					MBrowser.this.repaint();
				}
			}
		}

		/**
		 * Moves to the previous page.
		 */
		public void pageUp(){
			// Prendi l'ultima posizione del documento
			int boundsHeight = getPageHeight();
			// Scorri
			int temp =  y - boundsHeight;
			if (temp >= 0)
			{
				y = temp;
				MBrowser.this.repaint();
			}
			else
			{
				y = 0;
				MBrowser.this.repaint();
			}
		}
		
		/**
		 * Sets the x coordinate for the visualized part of the document.
		 */
		public void setX(int x){
			this.x = x;
		}
		
		/**
		 * Sets the y coordinate for the visualized part of the document.
		 */
		public void setY(int y){
			this.y = y;
		}
		
		/**
		 * Scroll up. The size is defined by the parameter.
		 * @param distance
		 */
		public void up(float distance)
		{
			// Clamped so y never goes below 0.
			int size = Math.min((int)Math.abs(distance), y);
			y = y - size;
			MBrowser.this.repaint();
		}
		
		/**
		 * Moves the visualized part of the document to the end.
		 */
		public void vk_end(){
			int boundsHeight = getPageHeight();
			if (y < MBrowser.this.getBufferHeight()-boundsHeight){
				y = MBrowser.this.getBufferHeight()-boundsHeight;
				MBrowser.this.repaint();
			}
		}
		
		/**
		 * Moves the displayed portion of the document to the beginning.
		 */
		public void vk_home(){
			if (y>0){
				y = 0;
				MBrowser.this.repaint();
			}
		}
		
		/**
		 * Visit the link with the focus.
		 */
		public void vk_return()
		{
			// Retrieve the link with the focus of the document (if present)
			String str = MBrowser.this.getLinkWithFocus();
			if (!str.equals(""))
			{
				MBrowser.this.pushLink();
				MBrowser.this.getPage(str);
			}
		}
		
		/**
		 * Gestisce il tasto TAB, spostando opportunamente 
		 * il link con il fuoco.
		 */
		public void vk_tab(boolean getPreviousLink){
			// Item rectangle
			Rect oldLinkRect;
			Rect newLinkRect;
			// Prendi l'ultima posizione del documento
			int boundsHeight = getPageHeight();
			// Prendi il link corrente
			oldLinkRect = MBrowser.this.getCurrentLinkBounds();
			// Removes the link focus if present
			if (oldLinkRect.right - oldLinkRect.left > 0 && oldLinkRect.bottom - oldLinkRect.top > 0)
			{
				// The focus outline is drawn into the page bitmap and erased by redrawing it in
				// the background color. Zero-size rects, from links not yet drawn, are skipped.
				MBrowser.this.drawFocusRectangle(imageGraphics, oldLinkRect, false);
			}
			// Ottieni il nuovo link
			if (!getPreviousLink) newLinkRect = MBrowser.this.getNextLinkBounds();
			else newLinkRect = MBrowser.this.getPreviousLinkBounds();
			// Draw the rectangle around it. Writes directly on the buffer
			if (newLinkRect.right - newLinkRect.left > 0 && newLinkRect.bottom - newLinkRect.top > 0)
			{
				MBrowser.this.drawFocusRectangle(imageGraphics, newLinkRect, true);
			}
			else return;
			// Move the visible part
			if (newLinkRect.top < y)
			{
				// Scrolls only enough to bring the link's top into view, limited to the last full
				// page.
				y = newLinkRect.top;
			}
			else if (newLinkRect.top > y + boundsHeight)
			{
				y = Math.min(newLinkRect.top, MBrowser.this.getBufferHeight()-boundsHeight);
			}
			MBrowser.this.repaint();
		}
	}
}
