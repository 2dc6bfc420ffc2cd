package net.brileria.mobiledesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Questa classe gestisce le window.
 */
public class MCanvas extends View {

  //  ------  drawing constants   ------
  private static final int FIRST_LAYER = 0;
  
  public final static int MAX_WINDOW = 25;

  private final static String OPEN_WEB_PAGE_ADDRESS = "http://www.vendor.example";

  private static final int SCROLL_TYPE_UNDEFINED = 0;
  private static final int SCROLL_TYPE_PAN = 1;
  private static final int SCROLL_TYPE_ARROW = 2;
  private static final int SCROLL_TYPE_PAGE = 3;
  
  /**
   * This is character code 27, in a different numbering from MK_ESCAPE (505). The two are not
   * interchangeable.
   */
  private static final int ESC = 27;
  
  private static final int STATE_INIT = 0;
  private static final int STATE_PRESSED = 1;
  private static final int STATE_CLICK = 2;
  private static final int STATE_DOUBLE_CLICK = 3;
  private static final int STATE_DRAG = 4;
  private static final int STATE_ZOOM = 5;
  private static final int STATE_UNPRESSED = 6;
  
  // Acquisizione file
  public static final String INTENT_NAME_ACQUISIZIONE_DA_FOTOCAMERA = "Fotocamera";
  public static final String INTENT_NAME_ACQUISIZIONE_DA_GALLERIA = "Galleria";
  public static final String INTENT_NAME_ACQUISIZIONE_DA_SDCARD = "Scheda di memoria";
  public static final String INTENT_NAME_ACQUISIZIONE_DA_WEBVIEW_INPUT_FILE_FOTOCAMERA = "InputFile_Fotocamera";
  
  /**
   * The platform returns the request code unchanged with the activity result. Every code in this
   * group must therefore stay distinct, or two replies could not be told apart.
   */
  public static final int INTENT_REQUEST_CODE_ACQUISIZIONE_DA_FOTOCAMERA = 1;
  public static final int INTENT_REQUEST_CODE_ACQUISIZIONE_DA_GALLERIA = 2;
  public static final int INTENT_REQUEST_CODE_ACQUISIZIONE_DA_SDCARD = 3;
  //AutoAggiornamento
  public static final int INTENT_REQUEST_CODE_AUTOAGGIORNAMENTO = 4;
  public static final int INTENT_REQUEST_CODE_BARCODE_SCANNER = 5;
  public static final int INTENT_REQUEST_CODE_BARCODE_GENERATOR = 6;
  public static final int INTENT_REQUEST_CODE_WEBVIEW_INPUT_FILE = 10;
  public static final int INTENT_REQUEST_CODE_WEBVIEW_INPUT_FILE_FOTOCAMERA = 11;
  public static final int INTENT_REQUEST_CODE_WEBVIEW_INPUT_FILE_GALLERIA = 12;
  public static final int INTENT_REQUEST_CODE_WEBVIEW_INPUT_FILE_SDCARD = 13;
  /**
   * Integer.MAX_VALUE lies outside the codes in use (1 to 6 and 10 to 13), so it cannot collide
   * with any of them.
   */
  public static final int INTENT_REQUEST_CODE_UNDEFINED = Integer.MAX_VALUE;
  
  public static final int TIPOFILE_ACQUISIZIONE_QUALSIASI = 0;
  public static final int TIPOFILE_ACQUISIZIONE_IMMAGINE = 1;
  
  
  // MARK  Varibili dichiarate
  private MLayerManager mLayerManager = new MLayerManager();
  private MWindow mWindow = null;
  private Toolbar mToolbar = null;
  private MDispatcher mDispatcher = null;
  private MLayer mGrid = null;
  private MCursor mCursor = null;
  private MLayer mCaret = null;
  private MLayer mChars = null;
  private  int mCaretX = 0;
  private  int mCaretY = 0;
  private int mOriginX = 0;
  private int mOriginY = 0;
  /**
   * This holds one of the SCROLL_TYPE_* values and starts as SCROLL_TYPE_UNDEFINED (0).
   */
  private int scrollType = SCROLL_TYPE_UNDEFINED;
  

  // MARK  Finestre
  private int mIndex;
  private int mActiveWindow;
  private int mFocusedWindow;
  /**
   * This array has a fixed MAX_WINDOW (25) slots, so indexes run 0 to 24. An index past that
   * throws ArrayIndexOutOfBoundsException, because the array never grows.
   */
  private MWindow[] mWindows = new MWindow[MAX_WINDOW];
  
  private int toolBarHeight;

  
  // MARK  Stato tasti
  private int keyPressed = Integer.MIN_VALUE;
  private int keyReleased = Integer.MIN_VALUE;
  private boolean isKeyPressed = false;
  private boolean isKeyReleased = false;
  private String text = "Default";
  
  // MARK  Varibili per Immagine in Preview
  
	private final int IMAGE_PREVIEW_TYPE_NO = 1;
	private final int IMAGE_PREVIEW_TYPE_NE = 2;
	private final int IMAGE_PREVIEW_TYPE_SE = 3;
	private final int IMAGE_PREVIEW_TYPE_SO = 4;
	/**
	 * Values 1 to 4 are corner positions and are not bits (3 is not 1|2). Values 8, 16, 32 and 64
	 * are single-bit flags that are ORed onto one position.
	 */
	private final int IMAGE_PREVIEW_TYPE_FULL_SCREEN = 8;			// Devono essere messi in OR
	private final int IMAGE_PREVIEW_TYPE_ZOOM_MIN = 16;
	private final int IMAGE_PREVIEW_TYPE_ZOOM_DOUBLE = 32;
	private final int IMAGE_PREVIEW_TYPE_ZOOM_FREE = 64;
	/**
	 * 19 = 16 | 3, so ZOOM_MIN combined with the SE position.
	 */
	private int m_ImagePreviewType = 19;
	private float m_ImagePreviewZoom = 1.0f;
  
  
  // MARK  Oggetti oggetti necessari per il caret

  private Handler timerCursor;
  private Runnable timerCursorRunnable;
  
  private Handler timerCaret;
  private Runnable timerCaretRunnable;
  
  
  private boolean isCaretVisibleOnClient;
  private boolean isCaretVisibleOnServer;
  private boolean isTimerCaretRunning;
	private boolean isCaretBlinkEnabled = true;
  
	private boolean _isCaretInsideCellWithCaretVisible = true;
  
  
  //----- Menu di Long Pressing ---------------------------------------------------------------
  private static final String CONTEXT_MENU_HELP = "Aiuto";
  private static final String CONTEXT_MENU_USER_MANUAL = "Manuale utente";
  private static final String CONTEXT_MENU_VIDEO_MANUAL = "Videoguida";
  private static final String CONTEXT_MENU_INFORMATION_ON = "Informazioni su";
  private static final String CONTEXT_MENU_CLOSE_SESSION = "Chiusura sessione";
  private static final String CONTEXT_MENU_SUSPEND_SESSION = "Sospensione sessione";
  private static final String CONTEXT_MENU_OPEN_MENU_PASS = "Apertura menu";
  private static final String CONTEXT_MENU_OPEN_MAGIC_BUTTONS = "Apertura pulsanti Magic";
  private static final String CONTEXT_MENU_AD = "Analisi AD";
  private static final String CONTEXT_MENU_DOCUVISION = "Ricerca documentale";
  
  private static final String CONTEXT_MENU_SCREEN_SHOT = "Screenshot";

  private static final String CONTEXT_MENU_SHOW_OR_HIDE_GRID = "Mostra/Nascondi griglia";

  private static final String CONTEXT_MENU_COPY_TO_CLIPBOARD = "Copia";
  private static final String CONTEXT_MENU_CUT_FROM_CLIPBOARD = "Taglia";
  private static final String CONTEXT_MENU_PASTE_FROM_CLIPBOARD = "Incolla";
  private static final String CONTEXT_MENU_EMPTY_CLIPBOARD = "Svuota clipboard";
  private static final String CONTEXT_MENU_SELECT_TEXT = "Seleziona";
  private static final String CONTEXT_MENU_BAR_CODE_SCAN = "Bar code scanner";
  
  private static final String CONTEXT_MENU_IMAGE_PREVIEW_SHOW = "Apri con";
  private static final String CONTEXT_MENU_IMAGE_PREVIEW_SEND = "Invia";
  private static final String CONTEXT_MENU_IMAGE_PREVIEW_MIN = "Riduci al minimo";
  private static final String CONTEXT_MENU_IMAGE_PREVIEW_MAX = "Adatta alla pagina";
  /**
   * This has the same text as MENU_SETTINGS_SUBMENU_SHOW_INFO, just as CONTEXT_MENU_CLOSE_SESSION
   * matches MENU_CLOSE_SESSION. A label string alone does not show which menu an item belongs to.
   */
  private static final String CONTEXT_MENU_IMAGE_PREVIEW_INFO = "Informazioni";
  
  public final static int CONTEXT_MENU_TYPE_CANVAS = 1;
  public final static int CONTEXT_MENU_TYPE_IMAGE_PREVIEW = 2;
  /**
   * These numbers restart at 1 and overlap CONTEXT_MENU_TYPE_*, so the two groups are separate
   * value spaces and must not be compared with each other.
   */
  public final static int CONTEXT_MENU_CANVAS_SETTINGS_INPUT_CAMPO = 1;
  public final static int CONTEXT_MENU_CANVAS_SETTINGS_INPUT_CAMPO_SEL = 2;
  //----- Menu di Long Pressing ---------------------------------------------------------------

  
  
  // MARK: MENU
  private static final String MENU_ACTIVE_FUNCTION_KEYS = "Tasti funzione attivi";
  private static final String MENU_SETTINGS = "Impostazioni";
    private static final String MENU_SETTINGS_SUBMENU_GUI = "Interfaccia grafica";
      private static final String MENU_SETTINGS_SUBMENU_GUI_LOOKANDFEEL = "Aspetto interfaccia";
      private static final String MENU_SETTINGS_SUBMENU_GUI_FONT = "Font";
      private static final String MENU_SETTINGS_SUBMENU_GUI_WINDOW_OPEN_POSITION = "Posizione finestre";
      private static final String MENU_SETTINGS_SUBMENU_GUI_SEND_KEY_BY_GESTURE = "Tasti con gesture";
      private static final String MENU_SETTINGS_SUBMENU_GUI_CHANGE_ORIGIN_BY_CARET_POSITION = "Segui cursore testuale";
    private static final String MENU_SETTINGS_SUBMENU_ENABLE_CREATEINPUTCONNECTION = "Gestione avanzata input";
    private static final String MENU_SETTINGS_SUBMENU_SHOW_VIRTUALKEYBOARD_ON_START_INPUTCAMPO = "Apertura automatica tastiera";
    private static final String MENU_SETTINGS_SUBMENU_ACQUIRE_GENERIC_FILE = "Acquisisci file";
    private static final String MENU_SETTINGS_SUBMENU_ACQUIRE_IMAGE_FILE = "Acquisisci immagine";
    private static final String MENU_SETTINGS_SUBMENU_ACQUIRE_CONTACT_FILE = "Acquisisci contatto";
    private static final String MENU_SETTINGS_SUBMENU_OPEN_BROWSER = "Apri browser";
    private static final String MENU_SETTINGS_SUBMENU_OPEN_WEB_PAGE_DEFAULT = "Apri pagina Web default";
    private static final String MENU_SETTINGS_SUBMENU_OPEN_WEB_PAGE_CUSTOM = "Apri pagina Web custom";
    private static final String MENU_SETTINGS_SUBMENU_START_SERVER = "Avvia server";
    private static final String MENU_SETTINGS_SUBMENU_SEND_NOTIFICATION = "Invia notifica";
    private static final String MENU_SETTINGS_SUBMENU_CONNECT_PROXY = "Connessione proxy";
    private static final String MENU_SETTINGS_SUBMENU_TRACE_DRAW_CALLS = "Chiamate grafiche";
    private static final String MENU_SETTINGS_SUBMENU_SHOW_INFO = "Informazioni";
    private static final String MENU_SETTINGS_SUBMENU_SHOW_INI = "Visualizza ini";
    private static final String MENU_SETTINGS_SUBMENU_SHOW_LOG = "Visualizza log";
    private static final String MENU_SETTINGS_SUBMENU_LOG = "Log";
    private static final String MENU_SETTINGS_SUBMENU_SHOW_CONSOLE = "Console";
    private static final String MENU_SETTINGS_SUBMENU_SHOW_IMAGE_CONTAINER = "Visualizza gestori immagini";
    private static final String MENU_SETTINGS_SUBMENU_SHOW_MANUAL = "Visualizza manuale";
    private static final String MENU_SETTINGS_SUBMENU_SHOW_VIDEO = "Visualizza video";
  private static final String MENU_CLOSE_SESSION = "Chiusura sessione";
  private static final String MENU_CONFIG_SMARTPHONE = "Versione smartphone";
  private static final String MENU_CONFIG_TABLET = "Versione tablet";
  private static final String MENU_SUSPEND_SESSION = "Sospensione sessione";
  private static final String MENU_OPEN_MENU_PASS = "Menu Applicazione";
  private static final String MENU_FUNCTION_KEYS = "Tasti funzione";
  private static final String MENU_IME = "Tastiera virtuale";
  private static final String MENU_ALIAS_SERVER = "Alias server";
  
  /**
   * Because this is static, a single value is shared by every MCanvas instance rather than kept
   * per view.
   */
  private static int state_enum = 0;
  public static final int MK_UP		= 512;
  public static final int MK_DOWN	= 513;
  public static final int MK_LEFT	= 514;
  public static final int MK_RIGHT	= 515;
  public static final int MK_RETURN	= 501;
  public static final int MK_ESCAPE	= 505;
  public static final int MK_F10	= 610;
  
  /**
   * These are negative, so they never overlap the positive MK_ key codes above (501 to 610).
   */
  public static final int MK_SHOW_ACTIVE_BUTTONS = -16;
  public static final int MK_SHOW_BUTTONS = -11;
  public static final int MK_SHOW_VIRTUAL_KEYBOARD = -12;
  public static final int MK_SHOW_LEFT_MENU = -13;
  public static final int MK_SHOW_MID_MENU = -14;
  public static final int MK_SHOW_RIGHT_MENU = -15;
  
  
  // ----- Prestazioni: x Task di Ripetizione Trasmissione Tasti Premuti a Lungo
  // Index 0 is left empty: the indexes match the INTENT_REQUEST_CODE_ACQUISIZIONE_* codes
  public static final String[] intents = new String[]{null, INTENT_NAME_ACQUISIZIONE_DA_FOTOCAMERA, INTENT_NAME_ACQUISIZIONE_DA_GALLERIA, INTENT_NAME_ACQUISIZIONE_DA_SDCARD};
  /**
   * These are static too. Whatever one instance stores in the repeat-key timer and runnable is
   * what every other instance sees.
   */
  static Handler timerRepeatKey;
  static Runnable runnableRepeatKey;
  /**
   * This map is a raw type, so entries are untyped and every read needs a cast.
   */
  static HashMap _buttonDescriptions = new HashMap();
  
  public int maxFontSize;  
  
  private String magicButtonsHistory;
  private String magicButtonsImageFileName;
  private String magicButtonsTitle;
  private ArrayList magicButtons;
  
  private MImagePreview m_MImagePreview;

  public static final int TIPO_CAMPO_ALFANUMERICO = 65;
  public static final int TIPO_CAMPO_NUMERICO = 78;
  private boolean _isNumericInputType;
  
  // Characters cycled through by each key of a phone keypad
  static int[][] keysPhone = {
      {'0',' '},
      {'1','!','"','#','$','%','&','\'','(',')','*','+',',','-','.','/',':',';','<','=','>','?','@','[','\\',']','^','_','`','{','|','}','~'},
      {'2','a','b','c'},
      {'3','d','e','f'},
      {'4','g','h','i'},
      {'5','j','k','l'},
      {'6','m','n','o'},
      {'7','p','q','r','s'},
      {'8','t','u','v'},
      {'9','w','x','y','z'},
    };
    
  static int[][] keysQwertyPhone = {
    };
  
  /**
   * Entries are looked up by position, so inserting one moves every later label to a new index.
   * There are 140 entries: 15 editing and movement keys, then the F-keys with their Shift forms,
   * Ctrl and Alt letters, further F-key combinations, and Ctrl+Spazio last.
   */
  static String[] keys = {
    "Invio",
    "Esc",
    "Backspace",
    "Canc",
    "Ins",
    "Tab",
    "Shift+Tab",
    "Su",
    "Giu'",
    "Sinistra",
    "Destra",
    "PagSu",
    "PagGiu'",
    "Home",
    "Fine",
    "F1",
    "F2",
    "F3",
    "F4",
    "F5",
    "F6",
    "F7",
    "F8",
    "F9",
    "F10",
    "F11",
    "F12",
    "Shift+F1",
    "Shift+F2",
    "Shift+F3",
    "Shift+F4",
    "Shift+F5",
    "Shift+F6",
    "Shift+F7",
    "Shift+F8",
    "Shift+F9",
    "Shift+F10",
    "Shift+F11",
    "Shift+F12",
    "Ctrl+A",
    "Ctrl+B",
    "Ctrl+C",
    "Ctrl+D",
    "Ctrl+E",
    "Ctrl+F",
    "Ctrl+G",
    "Ctrl+H",
    "Ctrl+I",
    "Ctrl+J",
    "Ctrl+K",
    "Ctrl+L",
    "Ctrl+M",
    "Ctrl+N",
    "Ctrl+O",
    "Ctrl+P",
    "Ctrl+Q",
    "Ctrl+R",
    "Ctrl+S",
    "Ctrl+T",
    "Ctrl+U",
    "Ctrl+V",
    "Ctrl+W",
    "Ctrl+X",
    "Ctrl+Y",
    "Ctrl+Z",
    "Alt+A",
    "Alt+B",
    "Alt+C",
    "Alt+D",
    "Alt+E",
    "Alt+F",
    "Alt+G",
    "Alt+H",
    "Alt+I",
    "Alt+J",
    "Alt+K",
    "Alt+L",
    "Alt+M",
    "Alt+N",
    "Alt+O",
    "Alt+P",
    "Alt+Q",
    "Alt+R",
    "Alt+S",
    "Alt+T",
    "Alt+U",
    "Alt+V",
    "Alt+W",
    "Alt+X",
    "Alt+Y",
    "Alt+Z",
    "Ctrl+F1",
    "Ctrl+F2",
    "Ctrl+F3",
    "Ctrl+F4",
    "Ctrl+F5",
    "Ctrl+F6",
    "Ctrl+F7",
    "Ctrl+F8",
    "Ctrl+F9",
    "Ctrl+F10",
    "Ctrl+F11",
    "Ctrl+F12",
    "Alt+F1",
    "Alt+F2",
    "Alt+F3",
    "Alt+F4",
    "Alt+F5",
    "Alt+F6",
    "Alt+F7",
    "Alt+F8",
    "Alt+F9",
    "Alt+F10",
    "Alt+F11",
    "Alt+F12",
    "Ctrl+Shift+F1",
    "Ctrl+Shift+F2",
    "Ctrl+Shift+F3",
    "Ctrl+Shift+F4",
    "Ctrl+Shift+F5",
    "Ctrl+Shift+F6",
    "Ctrl+Shift+F7",
    "Ctrl+Shift+F8",
    "Ctrl+Shift+F9",
    "Ctrl+Shift+F10",
    "Ctrl+Shift+F11",
    "Ctrl+Shift+F12",
    "Ctrl+Alt+F1",
    "Ctrl+Alt+F2",
    "Ctrl+Alt+F3",
    "Ctrl+Alt+F4",
    "Ctrl+Alt+F5",
    "Ctrl+Alt+F6",
    "Ctrl+Alt+F7",
    "Ctrl+Alt+F8",
    "Ctrl+Alt+F9",
    "Ctrl+Alt+F10",
    "Ctrl+Alt+F11",
    "Ctrl+Alt+F12",
    "Ctrl+Spazio"
    };
  
  /**
   * Each VK_ constant takes its value from offset as the static initializers run top to bottom.
   * Moving, adding or removing a line shifts the value of every constant after it. With the order
   * as written, VK_BACKSPACE ends up as 25 and offset as 26.
   */
  private static int offset = 0;
  private static int VK_RETURN = offset;
  private static int VK_ESCAPE = offset++;
  private static int VK_TAB = offset++;
  private static int VK_RIGHT = offset++;
  private static int VK_LEFT = offset++;
  private static int VK_UP = offset++;
  private static int VK_DOWN = offset++;
  private static int VK_PRIOR = offset++;
  private static int VK_NEXT = offset++;
  private static int VK_END = offset++;
  private static int NULL = offset++;
  private static int VK_F1 = offset++;
  private static int VK_F2 = offset++;
  private static int VK_F3 = offset++;
  private static int VK_F4 = offset++;
  private static int VK_F5 = offset++;
  private static int VK_F6 = offset++;
  private static int VK_F7 = offset++;
  private static int VK_F8 = offset++;
  private static int VK_F9 = offset++;
  private static int VK_F10 = offset++;
  private static int VK_F11 = offset++;
  private static int VK_F12 = offset++;
  private static int VK_DELETE = offset++;
  private static int VK_INSERT = offset++;
  private static int VK_HOME = offset++;
  private static int VK_BACKSPACE = offset++;
  
  private int keyCounter;
  
  private MBrowser m_MBrowser;
  private HashMap m_ContextMenuSettings;
  
    private int m_ContextMenuType = 1;
  
  private boolean m_DisableSuspend;
  
	private String applicationTitleFromServer = "";
  private int mPingWithoutRead;
  
  private ArrayList _activeButtons;
  
  Rect _dirt;

	public MCanvas() 
	{
	    // This uses the static application context rather than an Activity, so the view does not
	    // keep a reference to any Activity instance.
	    super(MobileDeskActivity.getStaticApplicationContext());

	    // SERVE PER GESTIRE I TASTI
	    this.setFocusable(true);
		// Without focus in touch mode, key events stop reaching the listener after the user
		// touches the screen.
		this.setFocusableInTouchMode(true);
		this.setOnKeyListener(new OnKeyListener() 
	    {
		    @Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
		    {
	    		int keyCodeAndroid = event.getKeyCode();
	    		int unicodeChar = event.getUnicodeChar();
			    
			    logKeyEvent("onKey", event);
		    	
			    if (event.getAction() == KeyEvent.ACTION_DOWN)
			    {	
			    	// Tasti freccia
			    	if (keyCodeAndroid == KeyEvent.KEYCODE_DPAD_RIGHT) 
			    	{
			    		// Se SHIFT e' premuto mi comporto come i terminale
			    		if (event.isShiftPressed())
			    		{
			    			sendKey("Shift+Destra");
			    			return true;
			    		}
			    		
			    		// Se CTRL e' premuto mi comporto come i terminale
			    		else if (isCtrlPressed(event))
			    		{
			    			sendKey("Ctrl+Destra");
			    			return true;
			    		}
			    		
			    		else
			    		{
			    			sendRightArrow();
			    			return true;
			    		}
			    	}
			    	
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_DPAD_LEFT) 
			    	{		 		
			    		// Se SHIFT e' premuto mi comporto come i terminale
			    		if (event.isShiftPressed())
			    		{
			    			sendKey("Shift+Sinistra");
			    			return true;
			    		}
			    		
			    		// Se CTRL e' premuto mi comporto come i terminale
			    		else if (isCtrlPressed(event))
			    		{
			    			sendKey("Ctrl+Sinistra");
			    			return true;
			    		}
			    		
			    		else
			    		{
			    			sendLeftArrow();
			    			return true;
			    		}
			    	}
			    	
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_DPAD_DOWN) 
			    	{
			   			// Se SHIFT e' premuto mi comporto come i terminale
			    		if (event.isShiftPressed())
			    		{
			    			sendKey("Shift+Giu'");
			    			return true;
			    		}
			    		
			    		// Se CTRL e' premuto mi comporto come i terminale
			    		else if (isCtrlPressed(event))
			    		{
			    			sendKey("Ctrl+Giu'");
			    			return true;
			    		}
			    		
			    		else
			    		{
			    			sendDownArrow();
			    			return true;
			    		}
			    	}
			    	
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_DPAD_UP) 
			    	{
			    		// Se SHIFT e' premuto mi comporto come i terminale
			    		if (event.isShiftPressed())
			    		{
			    			sendKey("Shift+Su");
			    			return true;
			    		}
			    		
			    		// Se CTRL e' premuto mi comporto come i terminale
			    		else if (isCtrlPressed(event))
			    		{
			    			sendKey("Ctrl+Su");
			    			return true;
			    		}
			    		
			    		else
			    		{
			    			sendUpArrow();
			    			return true;
			    		}
			    	}
			    	
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_ENTER)
			    	{
			    		sendKey("Invio");
					    return true;
			    	}
		 		
			   		// Backspace (Cancella)
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_DEL)
				    {
			    		if (event.isShiftPressed())
			    			sendKey("Shift+Backspace");
			    		else
			    			sendKey("Backspace");
				    	return true;
				    }
			    	
			   		// Zoom +
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_VOLUME_UP)
				    {
			    		// Volume keys are consumed and used as font zoom, so the system volume
			    		// does not change while this view has focus.
			    		zoomInFont();	
				    	return true;
				    }
			    	
				    // Zoom -
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_VOLUME_DOWN)
				    {
			    		zoomOutFont();
				    	return true;
				    }
			    	
			    	// TASTO BACK
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_BACK)
			    	{
			    		// Se la vista complete e' visibile
			    		if (MScreen.isCompleteButtonViewVisible())
	    		    	{
	    			    	// Nascondo i pulsanti funzione attivi
	    		    		hideActiveFunctionButtons();
	    		    		return true;
	    	    		}
	    		    	
			    		// Se il menu' e' visibile
	    		    	else if (MScreen.isMagicButtonViewVisible())
	    		    	{
	    		    		// Se non sono al primo livello
	    		    		if (MScreen.getMagicButtonView().isFirstLevel() == false)
	    		    		{
				    			// Go al livello precedente
				    			sendMagicLivelloPrecedente();	
	    		    		}
	    		    		return true;
	    		    	}
	    		    		
	    				// Se il canvas e' visibile
	    		    	else if (MScreen.isCanvasVisible())
	    		    	{
	    		    		// Se non ho il browser visibile
	    		    		if (isBrowserVisible() == false)
	    		    		{
	    		    			// Invio un ESC
	        		    		sendKey("Esc");
	    		    		}
	    		    		
	    		    		// Se il browser e' visibile
	    		    		else
	    		    		{
	    		    			// Invio un Backspace
	    		    			sendKey("Backspace");
	    		    		}
	    		    		// If none of the three views is visible, this branch returns nothing
	    		    		// and control reaches the final return false, so the system handles
	    		    		// BACK.
	    		    		return true;
	    		    	}
			    	}
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_SEARCH)
			    	{
			    		sendCtrlT();
			    		// Ctrl+T is sent, but returning false also lets the system process the
			    		// Search key.
			    		return false;
			    	}
			    	
			    	// Il tasto APP_SWITCH non viene gestito
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_APP_SWITCH)
			    	{
			    		return false;
			    	}
			    	
			    	/************************ I CARATTERI ASCII VANNO INVIATI COSI' ************************/
			    	else if (unicodeChar >= 0x20 && unicodeChar <= 0x7F) 
				    {
			    		boolean altPressed = isAltPressed(event);
			    		boolean ctrlPressed = isCtrlPressed(event);
					    sendASCII(unicodeChar, altPressed, ctrlPressed);	
					    return true;
				    }
			    	/************************ I CARATTERI ASCII VANNO INVIATI COSI' ************************/
				    
			    	
			    	
				    /************************ I CARATTERI UTF VANNO INVIATI COSI' ************************/
			    	else if (unicodeChar >= 0x80) 
				    {
					    // The cast keeps only 16 bits, so one char is sent per key press.
					    sendUnicode(new Character((char)unicodeChar) + ""); 
					    return true;
				    }
			    	/************************ I CARATTERI UTF VANNO INVIATI COSI' ************************/
			    	
			    	
			    	else
			    	{
			    		boolean altPressed = isAltPressed(event);
			    		boolean ctrlPressed = isCtrlPressed(event);
			    		boolean shiftPressed = event.isShiftPressed();

			    		// Se Ctrl o Alt sono premuti esempio Ctrl+C o Ctrl+A
			    		if (handleAltAndCtrlKey(keyCodeAndroid, altPressed, ctrlPressed, shiftPressed))
			    			return true;
			    		
			    		// Gestione della tastiera PC
			    		if (handlePCKeyboard(v, keyCode, event))
			    			return true;
			    	}
			    }
			    
			    else if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			    {
			    	/************************ I CARATTERI ASCII VANNO INVIATI COSI' ************************/
			    	/************************ I CARATTERI UTF VANNO INVIATI COSI' ************************/
		    		sendUnicode(event.getCharacters());
				    return true;
			    }
				    
			    return false;
		    }
		});

		this.setOnTouchListener(new OnTouchListener() 
		{
			ScaleGestureDetector scaleGestureHandler = new ScaleGestureDetector(MobileDeskActivity.m_ApplicationContext,
					new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector sgd) {
					// The zoom checks take no argument, so the candidate size is written to
					// MFont.fontSize first and restored from scaling if it falls outside the
					// limit. The (int) cast truncates: at size 20 a factor of 1.04 gives 20.8,
					// which becomes 20, and nothing changes. Slow pinches on small fonts therefore
					// have no effect.
					float factor = sgd.getScaleFactor();
					int scaling = MFont.fontSize;
					int newValue = (int)(factor * MFont.fontSize);
					if (newValue < MFont.fontSize) {
						MFont.fontSize = newValue;
						if (isGreaterThanOrEqualMinZoom())
							zoomFont(MFont.fontSize);
						else
							MFont.fontSize = scaling;
					} else if (newValue > MFont.fontSize) {
						MFont.fontSize = newValue;
						if (isLessThanOrEqualMaxZoom())
							zoomFont(MFont.fontSize);
						else
							MFont.fontSize = scaling;
					}
					return true;
				}
			});
			GestureDetector baseGestureHandler = new GestureDetector(MobileDeskActivity.m_ApplicationContext,
					new GestureDetector.SimpleOnGestureListener() {
				public boolean isFirstScroll = false;

		        @Override public boolean onSingleTapConfirmed(MotionEvent ev) {
		            if (scaleGestureHandler.isInProgress()) return true; // Don't process pinching as clicking..
		            playSoundEffect(0);
					sendLeftMouseInPixel(ev.getX(), ev.getY());
		            return true;
		        }

		        @Override public boolean onDoubleTap(MotionEvent ev) {
		            if (scaleGestureHandler.isInProgress()) return true; 
					// The first double tap doubles the font. Once the font is larger than the
					// window, the next double tap fits the font to the window instead.
					if (isGreaterThanWindow())
						zoomToWindow();
					else 
					{
						MFont.fontSize *= 2;
						zoomFont(MFont.fontSize);
					}
		        	return true; 
		        }

	            @Override public void onLongPress(MotionEvent ev) {
	                if (scaleGestureHandler.isInProgress()) return;
					playSoundEffect(0);
					
					float x = ev.getX();
					float y = ev.getY();
					
					// Se sto mostrando una immagine
					if (isImagePreviewVisible() && MScreen.getCanvas().isInsideImagePreview(x, y)) 
					{
						MScreen.getCanvas().showRightMenuForImage();
					}
					
					else
					{
						HashMap hashMap = null;
						// Se ho selezionato l'area in cui e' possibile entrare il testo
						boolean isInsideInputCampo = MScreen.getCanvas().isInsideInputCampo(x, y);
						if (isInsideInputCampo)
						{
							hashMap = new HashMap();
							hashMap.put(1, isInsideInputCampo);
							// Se c'e' del testo selezionato nel campo
							boolean isInsideInputCampoConSelezioneTesto = MScreen.getCanvas().isInsideInputCampoConSelezioneTesto(x, y);
							if (isInsideInputCampoConSelezioneTesto)
								hashMap.put(2, isInsideInputCampoConSelezioneTesto);
						}
						// Mostro il menu'
						MScreen.getCanvas().showRightMenu(hashMap);
					}
	            }

	            @Override public boolean onScroll(MotionEvent start, MotionEvent current, float dx, float dy) {
		            if (scaleGestureHandler.isInProgress()) return true;
		            
		            float dirX = -dx;
		            float dirY = -dy;
		            // scrollType locks the whole gesture to the first mode chosen: 1 moves the
		            // origin, 2 sends arrow movements, 3 sends a page movement on ACTION_UP. A
		            // later scroll in another direction cannot switch modes until ACTION_UP resets
		            // it to 0.
		            if (!isInsideCursor)
		            {
		            	if (Math.abs(dirX) < Math.abs(dirY))
		            	{
		            		if (isScrollScreenVertical(dirX, dirY))
		            		{
		            			if (scrollType == 0) scrollType = 1;
				            	if (scrollType == 1) moveOriginFloat(dirX, dirY);
		            		}
		            		else
		            		{
		            			if (this.isFirstScroll) { playSoundEffect(0); this.isFirstScroll = false; }
		            			if (scrollType == 0) scrollType = 2;
		            			if (scrollType == 2) sendArrowMovement(dirX, dirY);
		            		}
		            	}
		            	else
		            	{
		            		if (isScrollScreenHorizontal(dirX, dirY))
		            		{
		            			if (scrollType == 0) scrollType = 1;
				            	if (scrollType == 1) moveOriginFloat(dirX, dirY);
		            		}
		            		else
		            		{
		            			if (this.isFirstScroll) { playSoundEffect(0); this.isFirstScroll = false; }
		            			if (scrollType == 0) scrollType = 3;
		            		}
		            	}
		            }
		            else
		            {
		            	// Se entrambi i movimenti hanno lo stesso segno
		            	if (Math.signum(diffXForCursor) == Math.signum(dirX))
		            		diffXForCursor += dirX;
		            	// Ripartire da zero se sono passato da ad operare nell'altra direzione
		            	else
		            		diffXForCursor = dirX;
		            	
		            	if (scrollType == 0) scrollType = 2;
    	            	if (scrollType == 2) sendHorizontalArrowMovement(diffXForCursor, 0);
    	            	
    	            	// Only the part smaller than one cell is kept for the next scroll. With
    	            	// cellWidth 10, an accumulated 25 is sent and 5 is carried over.
    	            	diffXForCursor = diffXForCursor % MScreen.cellWidth;
		            }
					resizeCaret();
		            invalidate();
		            return true;
	            }

		    });
		    // These fields belong to the touch listener. The gesture listener above reads and
		    // writes isInsideCursor and diffXForCursor through the enclosing instance.
		    float firstX = -1, firstY = -1;
		    float lastX = -1, lastY = -1;
		    boolean isToProcess = false;
		    boolean isLast = false;
		    boolean isMove = false;
		    long t1 = -1, t2 = -1;
		    private int state = 0;
		    private float diffXForCursor = 0; // Serve per la simulazione del drag with element
		    private boolean isInsideCursor = false; //  Serve per la simulazione del drag with element

		    private MotionEvent firstEvent;
		    private float firstEventX;
		    private float firstEventY;
		    private MotionEvent lastEvent;
		    private float lastEventX;
		    private float lastEventY;

		    @Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = false;
				// The DOWN and UP handling runs before the gesture detectors are fed. On DOWN,
				// isInsideCursor must be set before onScroll reads it. On UP, the page movement is
				// sent and scrollType is reset before the detectors see the event.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
		            this.firstEvent = event;
		            this.lastEvent = null;
		            this.firstEventX = this.firstEvent.getX();
		            this.firstEventY = this.firstEvent.getY();
		            this.lastEventX = 0;
		            this.lastEventY = 0;
		            
			    	if (mCursor != null && mCursor.isVisible())
			    	{
			    		// Se ho premuto dentro il cursore
		    			this.isInsideCursor = mCursor.isInsideBounds(this.firstEventX, this.firstEventY);

			    		// Blocco il timer
		                if (this.isInsideCursor)
			                stopTimerCursor();
		                
		                // Faccio ritornare inVisibile il cursore
			    		if (this.isInsideCursor == false)
			    			showCursor(false);
		            }
				}
		        
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
		            this.lastEvent = event;
		            this.lastEventX = this.lastEvent.getX();
		            this.lastEventY = this.lastEvent.getY();
		            
				    // PAGINA VERSO TOP | DOWN
				    if (scrollType == 3)
				    {
				    	// Siamo nella vista simbolica del terminale
				    	// Si tratta di un movimento da dare al server
				    	
				    	playSoundEffect(0);
				    	
				        float diffX = this.lastEventX - this.firstEventX;
				        float diffY = this.lastEventY - this.firstEventY;
					    
						// Only the total displacement from DOWN to UP is sent, not the
						// intermediate scroll steps.
						sendPageMovement(diffX, diffY);
				    }
				    
				    else if (scrollType == 2)
				    {
				    	playSoundEffect(0);
				    }

		            
		            // Per garantire il rilascio del cursore ad un certo punto
		            if (this.isInsideCursor)
		            {
		                // Faccio partire il timer
	                	restartTimerCursor();
		            }

	                
	                // Resetto scrollType per fare in modo che il controllo sopra passi
	                scrollType = 0;
	                this.isInsideCursor = false;
	                this.diffXForCursor = 0;
				}
		        
		        // Guardo dove ho premuto
		        result = baseGestureHandler.onTouchEvent(event);

		        boolean result2 = scaleGestureHandler.onTouchEvent(event);

		        // Se nessun gestore ha processato l'evento
		        if (!result && !result2) {
		            int eventType = event.getAction() & MotionEvent.ACTION_MASK;
		            switch (state) {
		                case 0: // Inattivo
		                    if (eventType == MotionEvent.ACTION_DOWN) {
		                        firstX = event.getX();
		                        firstY = event.getY();
		                        isToProcess = false;
		                        state = 1; // Cambio stato
		                    }
		                    break;
		            }
		        }

		        // The event counts as handled if either detector consumed it.
		        return result || result2;
		    }
		    
		    public boolean onTouchOld(View v, MotionEvent event) 
		    {
	    		int eventType = event.getAction() & MotionEvent.ACTION_MASK;

	    		if (eventType == MotionEvent.ACTION_DOWN)
			    {
			        firstX = event.getX();
			        firstY = event.getY();
			        isToProcess = false;
			    }
			    
			    else if (eventType == MotionEvent.ACTION_MOVE)
			    {
			        // Each move is measured from the previous point rather than from the DOWN
			        // point, so moveOriginFloat receives small steps.
			        if (lastX != -1 && lastY != -1)
			    	{
			        	firstX = lastX; firstY = lastY;
			    	}
			        lastX = event.getX();
			        lastY = event.getY();
			        isToProcess = true;
			        isMove = true;
			    }
			    
			    else if (eventType == MotionEvent.ACTION_UP)
			    {
			        if (lastX != -1 && lastY != -1)
			    	{
			        	firstX = lastX; firstY = lastY;
			    	}
			        lastX = event.getX();
			        lastY = event.getY();
			        isToProcess = true;
			        isLast = true;
	        		t2 = System.currentTimeMillis();
			    }
			    
			    // Se abbiamo abbastanza per fare qualcosa
			    if (isToProcess)
			    {
			        float diffX = lastX - firstX;
			        float diffY = lastY - firstY;
			        
			        if (isMove)
			        {
				        moveOriginFloat(diffX, diffY);
				        resizeCaret();
				        MCanvas.this.invalidate();
			        }
			        else
    				{
				    	// Calcolo colonna e riga della cella premuta
		    			int col = (int)((firstX - getOriginX()) / MScreen.cellWidth);
		    			// The row pitch includes the leading, and the column and row are sent
		    			// 1-based. With origin 0, cellWidth 12 and x = 30, the column is 2 and 3
		    			// is sent.
		    			int row = (int)((firstY - getOriginY()) / (MScreen.cellHeight + MScreen.leading));
				    	sendLeftMouse(col+1, row+1);
    				}
			    }
			    
			    // Sono nel processo di Up della mia azione
			    if (isLast)
			    {
			    	if (t1 == -1)
			    		t1 = System.currentTimeMillis();
			    	else
			        {
			    		t2 = System.currentTimeMillis();
			    		// Two UPs less than 500 ms apart, with no move in between, count as a
			    		// double tap. t1 then moves to the second tap, so a third quick tap pairs
			    		// with it.
			    		if (isMove == false && (t2 - t1) < 500)
			    		{
			    			// Se il font size corrente e' piu' grande di quello max dello schermo
			    	    	if (isGreaterThanWindow())
			    	    	{
			    	    		// Il font si adatta alla finestra
			    	    		zoomToWindow();
			    	    	}
			    	    	else
			    	    	{
			    	    		// Incremento il font ed effettuo uno Zoom del 200%
			    	    		MFont.fontSize *= 2;
			    	    		zoomFont(MFont.fontSize);
			    	    	}
			    		}
		    			
			    		t1 = t2;
			    		t2 = -1;
			        }
			    	
			    	firstX = -1; firstY = -1;
			        lastX = -1; lastY = -1;
			        isToProcess = false;
			        isLast = false;
			        isMove = false;
			    }
			    return false;
		    }
	    });		
		
		// This timer makes the caret blink
		this.timerCaret = new Handler();
		// Every 500 ms the caret toggles while the server reports it visible. If the current cell
		// does not allow a caret, it is only switched off and never back on.
		this.timerCaretRunnable = new Runnable() 
		{
			public void run() 
			{	
				if (isCaretVisibleOnServer)
			    {
					if (isCaretVisibleOnClient)
					{
						// Spegni cursore
						mCaret.setVisible(false, false);
						isCaretVisibleOnClient = false;
					}
					else
					{
						if (_isCaretInsideCellWithCaretVisible == true)
						{
							// Accendi cursore
							mCaret.setVisible(true, true);
							isCaretVisibleOnClient = true;
						}
					}
					
				    refreshCaret();
			    }
				// The runnable always reposts itself, so blinking continues for the life of the
				// Handler even while the server hides the caret.
				MCanvas.this.timerCaret.postDelayed(timerCaretRunnable, 500);
			}
		};
		// Handler() binds to the Looper of the thread running the constructor, so that thread must
		// have a Looper.
		this.timerCaret.postDelayed(timerCaretRunnable, 500);
		
		// This timer hides the cursor
		this.timerCursor = new Handler();
		// This runnable hides the cursor when run. It is scheduled only through
		// restartTimerCursor.
		this.timerCursorRunnable = new Runnable() 
		{
			public void run() 
			{
				showCursor(false);
			}
		};


	}

    private void changeSoftKeyboardVisibility(KeyEvent event) {
        // Only key-down events with code 129 toggle the soft keyboard. Every other event is
        // ignored.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != 129)
            return;
        MGlobal.application.toggleSoftKeyboard();
    }

    private void changeSoftKeyboardVisibility(KeyEvent event, boolean longPressed) {
        // A long press leaves the soft keyboard as it is.
        if (longPressed)
            return;
        MGlobal.application.hideSoftKeyboard();
    }

    private void _setCaretVisible(boolean visible)
	{
		if (visible)
			mCaret.setVisible(true, true);
		else
			mCaret.setVisible(false, false);
	}

	static void acquireContactFile()
	{
		acquireFile("text/x-vcard", "Acquisisci contatto da");
	}
	private static void acquireFile(String mimeType, String message)
	{
		Intent intent = new Intent();  
        intent.setAction(Intent.ACTION_PICK);
        if (mimeType != null && mimeType.length() > 0)
        	intent.setType(mimeType);
        else
        	intent.setType("*/*");
        
        Intent chooser = Intent.createChooser(intent, message);  
        // All three acquire methods use request code 1000, so the result handler cannot tell
        // contact, image and generic picks apart by code alone.
        MobileDeskActivity.m_Activity.startActivityForResult(chooser, 1000);
	}
	static void acquireGenericFile()
	{
		acquireFile(null, "Acquisisci file da");
	}
	static void acquireImageFile()
	{
		acquireFile("image/*", "Acquisisci immagine da");
	}

    private int getLimitHeight() {
        return 0;
    }


    static void checkGUITypeAndThemeWithIni() {
        boolean gui_changed;
        String gui_theme_info;
        int ini_gui_type = MDisplay.getGUITypeFromINI();
        int ini_gui_theme = MDisplay.getGUIThemeFromINI();
        int ini_session_gui_type = MDisplay.getGUITypeFromINIForNewSession();
        int ini_session_gui_theme = MDisplay.getGUIThemeFromINIForNewSession();
        int current_gui_type = MDisplay.getCurrentGuiType();
        int current_gui_theme = MDisplay.getCurrentGuiTheme();

        MGlobal.writeLog("checkGUITypeAndThemeWithIni(): " + current_gui_type + " -> ini: " + ini_gui_type + ", " + ini_session_gui_type);

        gui_changed = false;
        gui_theme_info = "Per rendere effettive le modifiche aspetto interfaccia";

        // A pending new-session GUI type is the only thing that sets gui_changed, which chooses
        // the second line of the message.
        if(ini_session_gui_type != -1) {
            gui_changed = true;
        }
        else {
            if (current_gui_type == ini_gui_type) {
                if (current_gui_type != 2 || (current_gui_theme == ini_gui_theme && ini_session_gui_theme == MDisplay.THEME_UNDEFINED)) {
                    return;
                }
            }
        }


        if(gui_changed == false) {
            gui_theme_info = gui_theme_info + "\noccorre cambiare menu o anno contabile";
        }
        else {
            gui_theme_info = gui_theme_info + "\noccorre riavviare l'applicazione";
        }

        MGlobal.application.showInfo("Aspetto interfaccia", gui_theme_info);
    }

    private void checkCaretPosition()
    {
        int oldOriginX, oldOriginY;
        int screenMinimumX, screenMinimumY;
        int screenMaximumX, screenMaximumY;
        int caretXPixel, caretYPixel;

        if(MScreen.CHANGE_ORIGIN_BY_CARET_POSITION == false)
            return;

        oldOriginX = mOriginX;
        oldOriginY = mOriginY;

        caretXPixel = getCaretXInPixel();
        caretYPixel = getCaretYInPixel();

        int widthAvailable;
        int heightAvailable;

        widthAvailable  = getWidthAvailable();
        heightAvailable = getHeightAvailable();

        // The caret is kept one cell inside the left and top edges, unless it sits at pixel 0, and
        // two rows above the bottom. Example: width 800 and cell width 10 give screenMaximumX 790;
        // a caret at x 900 with origin 0 moves mOriginX to -110.
        screenMinimumX = ((caretXPixel == 0) ? 0 : MScreen.getCellWidth());
        screenMinimumY = ((caretYPixel == 0) ? 0 : MScreen.getCellHeightWithLeading());

        screenMaximumX = widthAvailable  - MScreen.getCellWidth();

        screenMaximumY = heightAvailable - 2*MScreen.getCellHeightWithLeading();

        if(mOriginX + caretXPixel < screenMinimumX)
            mOriginX = -caretXPixel + screenMinimumX;

        if(mOriginY + caretYPixel < screenMinimumY)
            mOriginY = -caretYPixel + screenMinimumY;

        if(mOriginX + caretXPixel > screenMaximumX)
            mOriginX = -caretXPixel + screenMaximumX;

        if(mOriginY + caretYPixel > screenMaximumY)
            mOriginY = -caretYPixel + screenMaximumY;

        if(oldOriginX != mOriginX || oldOriginY == mOriginY) {
            return;
        }
    }

    private void handleClientKeyFromButton(MButtonDescription mbd)
    {
        int k;
        k = mbd.tasto;

        switch(k)
        {
            default:
                break;

            case MK_SHOW_RIGHT_MENU:
                showRightMenu();
                break;

            case MK_SHOW_ACTIVE_BUTTONS:
                showActiveFunctionButtons(true);
                break;

            case MK_SHOW_LEFT_MENU:
                showLeftMenu();
                break;

            case MK_SHOW_VIRTUAL_KEYBOARD:
                showVirtualKeyboard();
                break;

            case MK_SHOW_BUTTONS:
                sendCtrlT();
                break;
        }

        return;
    }

    public static void hideButtonBarsWithNavigator()
    {
        // The bars give up their layout space.
        MScreen.getButtonView().setVisibility(View.GONE);
        MScreen.getRightButtonView().setVisibility(View.GONE);
    }

    private void enableButtonsOnButtonBarForActiveWindow()
    {
        MWindow mw;

        mw = getActiveWindow();

        if(mw != null)
            enableButtonsOnButtonBarForWindow(mw);
    }

    private void enableButtonsOnButtonBarForWindow(MWindow parentWindow)
    {
        int parentWindowIndex;

        // Buttons always come from a top-level window: a child uses its father's buttons. Only one
        // level is climbed, so a grandchild uses its direct father.
        parentWindowIndex = parentWindow.getFather();

        if(parentWindowIndex == -1)
        {
            enableButtonsOnButtonBar(parentWindow);
            createButtonsOnCompleteButtonBar(parentWindow);
        }

        else
        {
            parentWindow = getWindow(parentWindowIndex);
            enableButtonsOnButtonBar(parentWindow);
            createButtonsOnCompleteButtonBar(parentWindow);
        }
    }

    private void createButtonsOnCompleteButtonBar(MWindow mw)
    {
        Vector v;
        ArrayList m;
        ArrayList v1, v2, v3, v4;
        int k;

        v = mw.buttons;
        m = buttonStringToList(mw);

        // The complete bar lists "C", then "A", then "S", then only the active "I" buttons, each
        // group sorted on its own. v1 is extended in place and becomes _activeButtons.
        v1 = getButtonsTypeC(m);
        v2 = getButtonsTypeA(m);
        v3 = getButtonsTypeS(m);
        v4 = getButtonsTypeI(m, true);

        setButtonsVisible(v4);

        k = v1.size() + v2.size() + v3.size() + v4.size();

        v1.addAll(v2);
        v1.addAll(v3);
        v1.addAll(v4);

        _activeButtons = v1;

        MScreen.getCompleteButtonView().createAndSetLeftButtons(v1);
    }

    private void enableButtonsOnButtonBar(MWindow mw)
    {
        ArrayList m;
        int k;

        boolean right_full;

        boolean rightEnabled;

        m = buttonStringToList(mw);

        rightEnabled = MScreen.isRightButtonViewVisible();

        // With the right bar shown, "S" buttons go to the right bar, and "C" followed by "A" in
        // reverse order go to the main bar. right_full turns true when either bar has fewer slots
        // than buttons, e.g. 4 slots on the main bar for 3 "C" plus 2 "A" buttons.
        if(rightEnabled)
        {
            ArrayList v1, v2, v3;

            v1 = getButtonsTypeC(m);
            v2 = getButtonsTypeAInReverse(m);
            v3 = getButtonsTypeS(m);

            right_full = false;

            k = MScreen.getRightButtonView().getLeftButtonNumber();

            if( k < v3.size())
                right_full = true;

            // The right bar is cleared and filled first; the two main-bar calls after it receive
            // the right bar and the overflow flag.
            MScreen.getRightButtonView().disableAllButtonsInRight();

            MScreen.getRightButtonView().setLeftButtons(v3);

            k = MScreen.getButtonView().getLeftButtonNumber();

            if( k < (v1.size() + v2.size()))
                right_full = true;

            MScreen.getButtonView().setLeftButtons(v1, MScreen.getRightButtonView(), right_full);

            MScreen.getButtonView().setLeftButtonsFromRightWithoutOverWrite(v2, MScreen.getRightButtonView(), right_full);
        }

        // a sinistra
        else
        {
            // Without the right bar, all "C", "A" and "S" buttons go to the main bar in that
            // order, and its right side is cleared.
            ArrayList v1, v2, v3;
            ArrayList m_total;

            v1 = getButtonsTypeC(m);
            v2 = getButtonsTypeA(m);
            v3 = getButtonsTypeS(m);

            m_total = new ArrayList();

            m_total.addAll(v1);
            m_total.addAll(v2);
            m_total.addAll(v3);
            MScreen.getButtonView().disableAllButtonsInRight();
            MScreen.getButtonView().setLeftButtons(m_total);
        }
    }


    private ArrayList getButtonsTypeI(ArrayList v, boolean activeOnly)
    {
        int i;
        ArrayList m;
        MButtonDescription mbd;

        m = new ArrayList();

        for(i=0; i<v.size(); ++i)
        {
            mbd = (MButtonDescription) v.get(i);

            if(mbd.serverType.equals("I"))
            {
                // activeOnly true keeps only buttons with attivo set; false keeps every "I"
                // button.
                if(activeOnly && mbd.attivo || !activeOnly)
                {
                    m.add(mbd);
                }
            }
        }

        // Collections.sort uses MButtonDescription's natural ordering. serverType must be
        // non-null, or equals above throws.
        Collections.sort(m);

        return m;
    }


    private ArrayList getButtonsTypeC(ArrayList v)
    {
        int i;
        ArrayList m;
        MButtonDescription mbd;

        m = new ArrayList();

        for(i=0; i<v.size(); ++i)
        {
            mbd = (MButtonDescription) v.get(i);

            if(mbd.serverType.equals("C"))
            {
               m.add(mbd);
            }
        }

        Collections.sort(m);

        return m;
    }


    private ArrayList getButtonsTypeA(ArrayList v)
    {
        int i;
        ArrayList m;
        MButtonDescription mbd;

        m = new ArrayList();

        for(i=0; i<v.size(); ++i)
        {
            mbd = (MButtonDescription) v.get(i);

            if(mbd.serverType.equals("A"))
            {
               m.add(mbd);
            }
        }

        Collections.sort(m);

        return m;
    }

    private ArrayList getButtonsTypeAInReverse(ArrayList v)
    {
        int i;
        ArrayList m;
        MButtonDescription mbd;

        m = new ArrayList();

        for(i=0; i<v.size(); ++i)
        {
            mbd = (MButtonDescription) v.get(i);

            if(mbd.serverType.equals("A"))
            {
               m.add(mbd);
            }
        }

        Collections.sort(m);
        Collections.reverse(m);

        return m;
    }

    private ArrayList getButtonsTypeS(ArrayList v)
    {
        int i;
        ArrayList m;
        MButtonDescription mbd;

        m = new ArrayList();

        for(i=0; i<v.size(); ++i)
        {
            mbd = (MButtonDescription) v.get(i);

            if(mbd.serverType.equals("S"))
            {
               m.add(mbd);
            }
        }

        Collections.sort(m);

        return m;
    }

    public static void hideVirtualKeyboard()
    {
        MGlobal.application.hideSoftKeyboard();
    }

    public static Object getFieldValue(Object o, Class c, String fieldName)
    {
        Class cIn;
        Field[] fields;
        String name;
        Field f;
        int i;

        // Same lookup rule as invokeMethod: declared fields of c, or of o's class when c is null,
        // never inherited ones. o must be non-null.
        cIn = o.getClass();
        fields = cIn.getDeclaredFields();

        if( c != null)
        {
            cIn = c;
            fields = c.getDeclaredFields();
        }

        String s = "undefined";

        for (i=0; i<fields.length; ++i)
        {
            f = fields[i];
            name = f.getName();

            if(name.equals(fieldName))
            {
                Object obj = null;
                f.setAccessible(true);

                try
                {
                    obj = f.get(o);
                }
                catch(Exception ex)
                {
                    obj = "definedAndThrowsException:" + Log.getStackTraceString(ex);
                }

                return obj;
            }
        }

        // "undefined" means no field has that name; a field that exists but cannot be read gives
        // the "definedAndThrowsException:" string instead.
        return s;
    }

    public static boolean existsField(Object o, Class c, String fieldName)
    {
        Class cIn;
        Field [] fields;
        String name;
        Field f;
        int i;

        boolean found = false;

        cIn = o.getClass();

        fields = cIn.getDeclaredFields();

        if( c != null)
        {
            cIn = c;
            fields = c.getDeclaredFields();
        }

        for (i=0; i<fields.length; ++i)
        {
            f = fields[i];
            name = f.getName();

            if(name.equals(fieldName))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    public static boolean existsMethod(Object o, Class c, String methodName)
    {
        Class cIn;
        Method [] methods;
        String name;
        Method m;
        int j;

        boolean found = false;

        cIn = o.getClass();

        methods = cIn.getDeclaredMethods();

        if(c != null)
        {
            cIn = c;
            methods = cIn.getDeclaredMethods();
        }

        for (j=0; j<methods.length; ++j)
        {
            m = methods[j];

            name = m.getName();

            if(name.equals(methodName))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Searches only the methods declared on c, or on o's runtime class when c is null; inherited
     * methods are not seen. o must be non-null even when c is given, because o.getClass() runs
     * first.
     */
    public static Object invokeMethod(Object o, Class c, String methodName, Object []args)
    {
        Class cIn;
        Method [] methods;
        String name;
        Method m;
        Object obj;
        int j;

        obj = "undefined";

        cIn = o.getClass();

        methods = cIn.getDeclaredMethods();

        if(c != null)
        {
            cIn = c;
            methods = cIn.getDeclaredMethods();
        }

        // Calls the first method whose name matches, whatever its parameters. getDeclaredMethods
        // returns methods in no particular order, so with overloads the chosen one is not fixed.
        // The result is "undefined" when no name matches.
        for (j=0; j<methods.length; ++j)
        {
            m = methods[j];

            name = m.getName();

            if(name.equals(methodName))
            {
                try
                {
                    m.setAccessible(true);
                    obj = m.invoke(o, args);
                }
                catch(Exception ex)
                {
                    // Any failure, including wrong argument count or types, comes back as a string
                    // with this prefix rather than as an exception.
                    obj = "definedAndThrowsException:" + Log.getStackTraceString(ex);
                }

                break;
            }
        }

        return obj;
    }

    public static ArrayList getFields(Object o, Class c)
    {
        Field fields[];
        Class cIn;
        Field f;
        int i;
        ArrayList mf;

        cIn = o.getClass();

        fields = cIn.getDeclaredFields();

        if(c != null)
        {
            cIn = c;
            fields = cIn.getDeclaredFields();
        }

        ArrayList m = new ArrayList();

        if(fields != null)
            for(i=0; i<fields.length; ++i)
            {
                mf = new ArrayList();

                f = fields[i];
                mf.add("toString = " + f.toString());
                mf.add("name = " + f.getName());
                f.setAccessible(true);
                Object obj;
                try
                {
                    obj = fields[i].get(o);
                    // A null value makes obj.getClass() throw; the catch swallows it, so that
                    // field's entry holds only its toString and name lines.
                    if(obj.getClass() == String.class)
                    {
                        mf.add("value = " + "\"" + obj + "\"");
                    }
                    else
                    {
                        mf.add("value = " + obj);
                    }
                    mf.add("type = " + obj.getClass());
                    mf.add("modifiers = " + f.getModifiers());
                }
                catch(Exception ex)
                {
                }

                // Every declared field adds one entry, even when reading it failed.
                m.add(mf);
            }

        return m;
    }

    public static ArrayList getMethods(Object o, Class c, String filter)
    {
        Class cIn;
        Method methods[];
        int j;

        boolean filterContains = false;
        // A null filter keeps every method; otherwise a method is kept by name prefix,
        // case-sensitive.
        if(filter != null)
            filterContains = true;

        cIn = o.getClass();

        methods = cIn.getDeclaredMethods();

        if(c != null)
        {
            cIn = c;
            methods = cIn.getDeclaredMethods();
        }

        ArrayList mo = new ArrayList();
        ArrayList mu;

        if(methods != null)
        for(j=0; j<methods.length; ++j)
        {
            mu = new ArrayList();

            // non-matching methods still add an empty entry
            if(!filterContains || methods[j].getName().startsWith(filter))
            {
                mu.add("toString = " + methods[j].toString());
                mu.add("name = " + methods[j].getName());
            }

            mo.add( mu );
        }

        return mo;
    }

    private void closeWindowImagePreview()
    {
        if(m_MImagePreview != null)
        {
            // Hidden before its resources are released; does nothing when there is no preview.
            m_MImagePreview.setVisible(false);
            m_MImagePreview.releaseResources();
        }
    }


    private boolean isGreaterThanMinZoom()
    {
        // True only when the current font size is strictly above maxFontSize; the next method also
        // accepts equality.
        if(MFont.fontSize > maxFontSize)
            return true;
        else
            return false;
    }

    private boolean isGreaterThanOrEqualMinZoom()
    {
        if(MFont.fontSize >= maxFontSize)
            return true;
        else
            return false;
    }

    private boolean isGreaterThanWindow()
    {
        return isGreaterThanMinZoom();
    }

    private void closeImagePreview()
    {
        // Closes by sending the Esc key, unlike closeWindowImagePreview, which hides and releases
        // the view directly.
        sendKey("Esc");
    }

    private void closeBrowser()
    {
        if(isBrowserVisible())
        m_MBrowser.exit();
    }

    private boolean isGridVisible()
    {
        // mGrid starts null and must be assigned before this is called.
        return mGrid.isVisible();
    }

    private void debugWindowChanges()
    {
        // Every slot below mIndex must be non-null.
        for(int i=0; i<=mIndex-1;++i)
       {
            mWindows[i].debugWindowChanges();
       }
    }

    private boolean isCtrlPressed(KeyEvent ke)
    {
        return (ke.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
    }

    private boolean isAltPressed(KeyEvent ke)
    {
        return ke.isAltPressed();
    }

    private boolean isAltPressedInMetastate(KeyEvent ke)
    {
        return (ke.getMetaState() & KeyEvent.META_ALT_ON) != 0;
    }

    private boolean handleCtrlNumberAsFunctionKey(int keyCode, boolean shift)
    {
        String s;

        // the digits 0..9 are sent as F1..F10 (0 -> F10)
        if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
        {
            // Example: KEYCODE_1 gives "1" and "F1"; KEYCODE_0 gives "0" and "F10".
            s = "" + (char)(keyCode - KeyEvent.KEYCODE_0 + '0');
            s = "F" + (s.equals("0") ? "10" : s);

            if(shift)
            {
                s = MxKeyboard.getShiftAltCtrlPrefix(shift, false, false) + s;
            }
            sendKey(s);

            // True means the key was handled and must not be processed further.
            return true;
        }

        else if(keyCode == KeyEvent.KEYCODE_MINUS)
        {
            if(shift)
            sendKey("Shift+F11");
            else
            sendKey("F11");


            return true;
        }

        else if(keyCode == KeyEvent.KEYCODE_EQUALS)
        {
            if(shift)
            sendKey("Shift+F12");
            else
            sendKey("F12");

            return true;
        }

        return false;
    }

    private void generateBarCode()
    {
            Intent intent;
            intent = new Intent("com.google.zxing.client.android.ENCODE");

            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
            intent.putExtra("ENCODE_DATA", "ABC-abc-1234");
            intent.putExtra("ENCODE_FORMAT", "CODE_128");

            intent.putExtra("ENCODE_SHOW_CONTENTS", false);

            // The result comes back to the activity's onActivityResult with request code 6.
            MGlobal.getActivity().startActivityForResult(intent, 6);
    }

    static void connectProxy()
    {
        String request;
        String line, contentToShow;
        StringBuffer errorReadLines;
        int k;

        Socket socket = null;
        OutputStream os;
        OutputStreamWriter osw;
        InputStream is;
        InputStreamReader isr;
        BufferedReader br;

        // Sends an HTTP CONNECT and reads until the server closes the connection. Any reply,
        // including an error status, is shown as "Proxy ok"; only an exception gives "Proxy ko".
        request = "CONNECT start.vendor.example:443 HTTP/1.0" + "\r\n\r\n";

        try
        {
            socket  = new Socket("proxy.vendor.example", 8080);
            os      = socket.getOutputStream();
            osw     = new OutputStreamWriter(os);
            osw.write(request);
            osw.flush();

            is      = socket.getInputStream();
            isr     = new InputStreamReader(is);
            br      = new BufferedReader(isr);

            k               = 0;
            errorReadLines  = new StringBuffer();

            // Lines are joined with "\n", with no separator before the first or after the last.
            while((line = br.readLine()) != null)
            {
                if(k != 0)
                    errorReadLines.append("\n");

                errorReadLines.append(line);
                k++;
            }

            osw.close();
            br.close();

            socket.close();

            contentToShow  = errorReadLines.toString();
            MGlobal.application.showInfo("Proxy ok", contentToShow);
        }
        catch(Exception ex)
        {
            contentToShow  = Log.getStackTraceString(ex);
            MGlobal.application.showInfo("Proxy ko", contentToShow);
        }
        finally
        {
            try
            {
                if(socket != null)
                    socket.close();
            }
            catch(Exception ignored)
            {
            }
        }
    }

    private static void createButtonDescriptions()
    {
        return;
    }

    private void enableShowMagicButtonsOnNavigatore()
    {
    }

    private void disableShowMagicButtonsOnNavigatore()
    {
    }

    private void debugKeyboard()
    {
    }


    /**
     * Only leaf views are drawn; a ViewGroup's own draw, e.g. its background, is never called.
     */
    private static void drawChildren(ViewGroup vg, Canvas gcE)
    {
       for(int i=0; i< vg.getChildCount(); ++i)
       {
             View currentComponent = vg.getChildAt(i);

             if(currentComponent instanceof ViewGroup)
                drawChildren((ViewGroup) currentComponent, gcE);
             else
                 currentComponent.draw(gcE);
       }
    }


    private int[] getBoundsWindowImagePreview()
    {
        int[] iBounds = {0, 0, 0, 0};
        int[] iBoundsInCells;

        if(m_MImagePreview != null)
        {
            // Pixel bounds are turned into cells by integer division, e.g. x 250 with column[1] 10
            // gives cell 25. When they equal the preview's stored cell bounds, all zeros come
            // back, the same as when there is no preview.
            iBounds[0]  = m_MImagePreview.getBoundsX() / MScreen.column[1];
            iBounds[1]  = m_MImagePreview.getBoundsY() / MScreen.row[1];
            iBounds[2]  = m_MImagePreview.getBoundsWidth() / MScreen.column[1];
            iBounds[3]  = m_MImagePreview.getBoundsHeight() / MScreen.row[1];

            iBoundsInCells = m_MImagePreview.getBoundsInCells();

            if(iBounds[0] == iBoundsInCells[0] && iBounds[1] == iBoundsInCells[1]
            && iBounds[2] == iBoundsInCells[2] && iBounds[3] == iBoundsInCells[3])
            {
                iBounds = new int[4];
            }
        }

        return iBounds;
    }

    private int getImagePreviewCurrentPosition()
    {
        // the lowest three bits hold the position
        return (m_ImagePreviewType & 7);
    }

    private int[] getImagePreviewPaddingBounds(int aLeft, int aRight, int aTop, int aBottom)
    {
        int left    = 0;
        int right   = 0;
        int top     = 0;
        int bottom  = 0;
        int position;

        position = getImagePreviewCurrentPosition();


        // Requires m_MImagePreview to be set. When the preview fits the screen all four values
        // stay 0. Example: screenHeight 1000, aTop 100, aBottom 50 give bottom 850.
        if(m_MImagePreview.isDimGreaterThanScreen())
        {
            bottom  = MGlobal.screenHeight - aTop   - aBottom;
            right   = MGlobal.screenWidth  - aLeft  - aRight;
        }
        else
        if(m_MImagePreview.isWidthGreaterThanScreen())
        {
            bottom  = m_MImagePreview.getPaddingTop();
            right   = MGlobal.screenWidth  - aLeft  - aRight;
            top     = bottom;
        }

            else
            if(m_MImagePreview.isHeightGreaterThanScreen())
            {
                right   = m_MImagePreview.getPaddingLeft();
                bottom  = MGlobal.screenHeight - aTop   - aBottom;
                left    = right;

            }

        // The order is right, bottom, left, top, not the order of the parameters.
        return new int[]{right, bottom, left, top};
    }

    private boolean isImagePreviewZoomSetted(int zoomMask)
    {
        // True when any bit of zoomMask is set in m_ImagePreviewType.
        if((m_ImagePreviewType & zoomMask) > 0)
            return true;
        return false;
    }

    public static int getScreenHeightMinusButtons()
    {
        int height = 0;

        // The bar height is subtracted only while the bar is visible, e.g. 1000 minus a 120 bar
        // gives 880.
        if(MScreen.isButtonViewVisible())
        {
            height = MScreen.getButtonView().getHeight();
        }

        return MGlobal.screenHeight - height;
    }

    public static int getScreenWidthMinusButtons()
    {
        int width = 0;

        if(MScreen.isRightButtonViewVisible())
        {
            width = MScreen.getRightButtonView().getWidth();
        }

         return MGlobal.screenWidth - width;
    }


    private void hideMagicButtons()
    {
        // The view keeps its layout space.
        MScreen.getMagicButtonView().setVisibility(View.INVISIBLE);
    }

    public static boolean isInsideLayer(int x, int y, int[] bounds)
    {
        int boundsX       = bounds[0];
        int boundsY       = bounds[1];
        int boundsWidth   = bounds[2];
        int boundsHeight  = bounds[3];

        // Both edges are inclusive, so a width of 10 at x 0 accepts x from 0 to 10.
        if(x >= boundsX && x <= boundsX + boundsWidth)
        {
            if(y >= boundsY && y <= boundsY + boundsHeight)
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isInsideLayer(int x, int y, MLayer m_MLayer)
    {
        if(x >= m_MLayer.x  && x <= m_MLayer.x  + m_MLayer.width)
        {
            if(y >= m_MLayer.y && y <= m_MLayer.y + m_MLayer.height)
            {
                return true;
            }
        }

        return false;
    }

    private MWindow getWindowActive()
    {
        return getActiveWindow();
    }

    private MWindow getWindowFocused()
    {
        return getFocusedWindow();
    }

    private MWindow getWindowSelected(float x, float y)
    {
        MWindow w;

        // Scans from the last opened window down, so where windows overlap the top one wins. Only
        // slots 0 to mIndex-1 are in use.
        for (int i = mIndex - 1; i > -1; i--)
        {
            w = mWindows[i];

            if (w.isInsideBounds(x, y))
            {
                return w;
            }
        }

        return null;
    }

	/**
	 * True when both available width and height are at least MScreen.column[3] and MScreen.row[3];
	 * isLessThanMaxZoom below needs both to be strictly greater.
	 */
	private boolean isLessThanOrEqualMaxZoom() {
		int maxWidth = MScreen.column[3];
		int maxHeight = MScreen.row[3];
		int actWidth = getWidthAvailable();
		int actHeight = getHeightAvailable();
		boolean result = actWidth >= maxWidth && actHeight >= maxHeight;
		return result;
	}

	private boolean isLessThanMaxZoom() {
		int maxWidth = MScreen.column[3];
		int maxHeight = MScreen.row[3];
		int actWidth = getWidthAvailable();
		int actHeight = getHeightAvailable();
		boolean result = actWidth > maxWidth && actHeight > maxHeight;
		return result;
	}

	private boolean isScrollScreenHorizontal(float dX, float dY) {
		boolean result = true;
		// Zero or positive dX is checked against the right edge.
		if (dX < 0f) {
			result = isUtileScrollScreenLeft();
		} else {
			result = isUtileScrollScreenRight();
		}
		return result;
	}

	private boolean isScrollScreenVertical(float dX, float dY) {
		boolean result = true;
		if (dY < 0f) {
			result = isUtileScrollScreenUp();
		} else {
			result = isUtileScrollScreenDown();
		}
		return result;
	}

	private void logEditorInfo(String msg, boolean restarting, EditorInfo attrib) {
		MGlobal.isLogEnabled();
	}

	public static void logFields(Object oggetto, ArrayList elementi) {
		Log.d("MobileDesk", "------------------------------");
		Log.d("MobileDesk", "Fields object: " + oggetto + " class: " + oggetto.getClass());
		Log.d("MobileDesk", "------------------------------");
		for (int i = 0; i < elementi.size(); i++) {
			ArrayList elemento = (ArrayList) elementi.get(i);
			String str = "";
			for (int j = 0; j < elemento.size(); j++) {
				Object objTmp = elemento.get(j);
				str += objTmp + " ";
			}
			Log.d("MobileDesk", str);
		}
		Log.d("MobileDesk", "------------------------------");
	}

	public static void logMethods(Object oggetto, ArrayList metodi) {
		Log.d("MobileDesk", "------------------------------");
		Log.d("MobileDesk", "Methods object: " + oggetto + " class: " + oggetto.getClass());
		Log.d("MobileDesk", "------------------------------");
		for (int i = 0; i < metodi.size(); i++) {
			ArrayList elemento = (ArrayList) metodi.get(i);
			String str = "";
			for (int j = 0; j < elemento.size(); j++) {
				Object objTmp = elemento.get(j);
				str += objTmp + " ";
			}
			Log.d("MobileDesk", str);
		}
		Log.d("MobileDesk", "------------------------------");
	}

	private void logMotionEvent(String msg, MotionEvent event) {
		StringBuffer sb = new StringBuffer(msg);
		event.getHistorySize();
		int pointers = event.getPointerCount();
		sb.append("At time: " + event.getEventTime());
		for (int p = 0; p < pointers; ++p) {
			sb.append("\nid = " + event.getPointerId(p) + ", x = " + event.getX(p) + ", y = " + event.getY(p));
		}
		MGlobal.writeLog(sb.toString());
	}

	public static void logOnActivityResult(int requestCode, int resultCode, Intent data) {
		MGlobal.writeLogAlways("Mancata gestione del risultato (richiesta = " + requestCode + ", risultato = " + resultCode + ", intent = " + data + ")");
		if (data != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("Data: " + data.getData());
			Bundle extras = data.getExtras();
			if (extras != null) {
				Object[] keys = extras.keySet().toArray();
				for (int ii = 0; ii < keys.length; ii++) {
					// Every extras key is cast to String.
					String key = (String) keys[ii];
					sb.append("\nExtra '" + key + "': " + extras.get(key));
				}
			}
			MGlobal.writeLogAlways(sb.toString());
		}
	}

	private void logViewState(boolean updateFocus) {
		boolean isPressed = isPressed();
		boolean isEnabled = isEnabled();
		boolean isFocused = isFocused();
		boolean isSelected = isSelected();
		boolean isWindowFocused = hasWindowFocus();
		String str = this + ":";
		str += " isFocused = " + isFocused;
		str += " isWindowFocused = " + isWindowFocused;
		str += " isEnabled = " + isEnabled;
		str += " isSelected = " + isSelected;
		str += " isPressed = " + isPressed;
		Log.d("MobileDesk", str);
		if (updateFocus) {
			// Title bar colour encodes focus: white for view and window focused, orange for view
			// only, yellow for window only, red for neither.
			if (isFocused && isWindowFocused) {
				setTextColorInTitleBar(Color.WHITE);
			} else if (isFocused && isWindowFocused == false) {
				setTextColorInTitleBar((new MColor(255, 140, 0)).getRGB());
			} else if (isFocused == false && isWindowFocused) {
				setTextColorInTitleBar(Color.YELLOW);
			} else {
				setTextColorInTitleBar(Color.RED);
			}
		}
	}

	/**
	 * Keeps the caret inside the top quarter of the view, with a one-cell margin unless the caret
	 * is at column or row zero. The max checks run after the min checks, so they win when both
	 * apply. Example: caret x = 400, width 480, cell width 10 gives xMax = 470; with mOriginX =
	 * 100, 100 + 400 > 470, so mOriginX becomes 70.
	 */
	private void moveOriginAfterShowVirtualKeyboard() {
		int x = getCaretXInPixel();
		int y = getCaretYInPixel();
		int w = getWidthAvailable();
		int h = getHeight();
		int viewHeigthByTwo = h / 4;
		int xMin = (x == 0) ? 0 : MScreen.getCellWidth();
		int yMin = (y == 0) ? 0 : MScreen.getCellHeightWithLeading();
		int xMax = w - MScreen.getCellWidth();
		int yMax = viewHeigthByTwo - (2 * MScreen.getCellHeightWithLeading());
		if (mOriginX + x < xMin) {
			mOriginX = xMin + -x;
		}
		if (mOriginY + y < yMin) {
			mOriginY = yMin + -y;
		}
		if (mOriginX + x > xMax) {
			mOriginX = -x + xMax;
		}
		if (mOriginY + y > yMax) {
			mOriginY = -y + yMax;
		}
		resizeCaret();
		invalidate();
	}

	private void moveOriginFloat(float dX, float dY) {
		mOriginX += (int) dX;
		mOriginY += (int) dY;
		checkOrigin();
	}

	/**
	 * Acts as a toggle, and only mOriginX is tested: a zero X origin jumps to the caret cell, any
	 * other value resets both axes to zero.
	 */
	private void moveOriginToCursor() {
		if (mOriginX == 0) {
			mOriginX = -MScreen.column[mCaretX];
			mOriginY = -MScreen.row[mCaretY];
		} else {
			mOriginX = 0;
			mOriginY = 0;
		}
	}

	private void moveOriginToZero() {
		mOriginX = 0;
		mOriginY = 0;
	}

	// Stores the result of an external activity and wakes up whoever waits on the shared intent
	private void onActivityResultWithSynch(int requestCode, int resultCode, Intent data) {
		// The monitor is the shared intent object, so the waiter reads the result code and intent
		// only after this block releases it; notify() must stay inside the block or it throws
		// IllegalMonitorStateException.
		synchronized (MobileDeskActivity.getMIntent()) {
			MobileDeskActivity.getMIntent().setReturnIntentResultCode(resultCode);
			MobileDeskActivity.getMIntent().setReturnIntent(data);
			boolean handled = false;
			switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					// For request 1 the file path comes from the "output" extra of the intent that
					// started the activity, not from the returned data.
					Object output = MobileDeskActivity.getMIntent().getInvocationIntent().getExtras().get("output");
					if (output != null && output instanceof Uri) {
						String filePath = MGlobal.convertUriToFilePath((Uri) output);
						MobileDeskActivity.getMIntent().setReturnIntentValue(filePath);
						handled = true;
					}
				}
				break;
			case 2:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						String filePath = MGlobal.convertUriToFilePath(uri);
						MobileDeskActivity.getMIntent().setReturnIntentValue(filePath);
						handled = true;
					}
				}
				break;
			case 3:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						String filePath = MGlobal.convertUriToFilePath(uri);
						MobileDeskActivity.getMIntent().setReturnIntentValue(filePath);
						handled = true;
					}
				}
				break;
			// Any other request code shows an alert, and stores the path only when the result is
			// OK with a data URI; handled stays false, so a result that was not cancelled is also
			// logged.
			default: {
				String msg = "Mancata gestione del risultato (richiesta = " + requestCode + ", risultato = " + resultCode + ", intent = " + data + ")";
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						String filePath = MGlobal.convertUriToFilePath(uri);
						msg += "\n\nFile path:\n" + filePath;
						MobileDeskActivity.getMIntent().setReturnIntentValue(filePath);
					}
				}
				MobileDeskApp.showAlert("Applicazione esterna", msg, false, true, true);
				handled = false;
				break;
			}
			}
			// Cancelled results are never logged, even when unhandled.
			if (!handled && resultCode != Activity.RESULT_CANCELED) {
				logOnActivityResult(requestCode, resultCode, data);
			}
			// Reached on every branch, including unhandled and cancelled results, so the waiting
			// thread is always woken.
			MobileDeskActivity.getMIntent().notify();
		}
	}

	public static void onOptionsItemSelectedStatic(MenuItem item) {
		// Menu items are told apart only by their title text.
		if (item.getTitle().equals("Impostazioni")) {
			showSettings(item);
		} else if (item.getTitle().equals("Alias server")) {
			showAliasServerInConfigView();
		} else if (item.getTitle().equals("Versione tablet")) {
			showTabletVersionInConfigView();
		} else if (item.getTitle().equals("Versione smartphone")) {
			showSmartphoneVersionInConfigView();
		}
	}

	private static void openWebPageCustom() {
		MWebView mwbv = new MWebView(MGlobal.getActivity().getContentView(true).getContext(), false);
		mwbv.saveFieldState();
		WebView wbv = mwbv.getBrowser();
		Class<?> clazz = wbv.getClass().getSuperclass();
		String nomeCampo = "mWebProperties";
		// The field is read from the WebView superclass, and its NO_FAST_DRAW value is logged
		// before and after setProperty so the effect can be compared.
		Object field = getFieldValue(wbv, clazz, nomeCampo);
		Log.d("MobileDesk", "Samsung NO_FAST_DRAW = " + getFieldValue(field, null, "NO_FAST_DRAW"));
		String nomeMetodo = "setProperty";
		Object[] argomenti = { "web.nofastdraw", "1" };
		Log.d("MobileDesk", "Invocazione metodo Samsung " + nomeMetodo + "(\"web.nofastdraw\", \"1\")");
		Object returnValue = invokeMethod(field, null, nomeMetodo, argomenti);
		Log.d("MobileDesk", "Ritorno invocazione metodo Samsung " + returnValue);
		Log.d("MobileDesk", "Samsung NO_FAST_DRAW = " + getFieldValue(field, null, "NO_FAST_DRAW"));
		String cmd = "console.log(window)";
		returnValue = mwbv.invokeJavascriptWithReturnValue(cmd);
		Log.d("MobileDesk", "invokeJavascriptWithReturnValue: " + returnValue);
		String url = "http://www.vendor.example";
		mwbv.setUrl(url);
		MGlobal.getActivity().setContentView(mwbv, true);
		// Riflessione
		try {
			Class classe = wbv.getClass();
			String metodo = "isHardwareAccelerated";
			Method m = classe.getMethod(metodo, (Class[]) null);
			Log.d("MobileDesk", m.toString());
			Object risultato = m.invoke(wbv, (Object[]) null);
			mwbv.getBrowser().getSettings();
			String log = "isHardwareAccelerated = " + risultato + "\n\n";
			log += "\n\n";
			MobileDeskApp.showAlert("MobileDesk: " + " WebView Info", log);
		} catch (Exception e) {
			Log.d("MobileDesk", "Errore ricerca metodo " + "isHardwareAccelerated");
			String log = Log.getStackTraceString(e);
			Log.d("MobileDesk", log);
		}
	}

	private static void openWebPageDefault() {
		WebView mwvb = new WebView(MGlobal.getActivity().getContentView(true).getContext()) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
			}

			@Override
			protected void onSizeChanged(int w, int h, int ow, int oh) {
				super.onSizeChanged(w, h, ow, oh);
			}

		};
		mwvb.setWebViewClient(new WebViewClient());
		mwvb.getSettings().setJavaScriptEnabled(true);
		mwvb.loadUrl("http://www.vendor.example");
		MGlobal.getActivity().setContentView(mwvb, true);
	}

	private void openWindowImagePreview(int x, int y, int w, int h, int blocking) {
		boolean setBlocking = false;
		showImagePreview(x, y, w, h);
		// Only the value 1 turns blocking on; any other value turns it off.
		if (blocking == 1) {
			setBlocking = true;
		}
		if (m_MImagePreview != null) {
			m_MImagePreview.setBlocking(setBlocking);
		}
	}

	public static void prepareRightMenu(Menu menu, boolean inTerminal) {
		prepareRightMenu(menu, inTerminal, false);
	}

	public static void prepareRightMenu(Menu menu, boolean inTerminal, boolean inBrileriaMenu) {
		prepareRightMenu(menu, inTerminal, inBrileriaMenu, false);
	}

	public static void prepareRightMenu(Menu menu, boolean inTerminal, boolean inBrileriaMenu, boolean inBrileriaLive) {
		// Cleared first so repeated calls do not stack duplicate entries. The titles must match
		// the strings compared in onOptionsItemSelectedStatic exactly.
		menu.clear();
		if (inTerminal) {
			menu.addSubMenu("Tasti funzione attivi");
			menu.addSubMenu("Tasti funzione");
			if (MDefine.SPRIX_MODE) {
				menu.addSubMenu("Tastiera virtuale");
			}
			MGlobal.isTA();
			if (!MDefine.SPRIX_MODE) {
				if (MGlobal.m_Canvas != null && !MGlobal.m_Canvas.isDisableSuspend())
					menu.addSubMenu("Sospensione sessione");
				menu.addSubMenu("Chiusura sessione");
				menu.addSubMenu("Menu Brileria");
			}
		} else if (inBrileriaMenu) {
			MGlobal.isTA();
			menu.addSubMenu("Chiusura sessione");
			menu.addSubMenu("Menu Brileria");
		} else if (inBrileriaLive) {
			MGlobal.isTA();
			menu.addSubMenu("Chiusura sessione");
			menu.addSubMenu("Menu Brileria");
		} else {
			View view = MGlobal.getActivity().getContentView(false);
			if (view instanceof MDecorationView) {
				MDecorationView deco = (MDecorationView) view;
				View tmpView = deco.getMainView();
				if (tmpView instanceof MConfigConnectionView) {
					MConfigConnectionView config = (MConfigConnectionView) tmpView;
					boolean isPLive = config.isBrileriaLive();
					if (!isPLive) {
						menu.addSubMenu("Alias server");
					}
					if (config.isTabletVersion()) {
						menu.addSubMenu("Versione smartphone");
					} else {
						menu.addSubMenu("Versione tablet");
					}
				}
			}
		}
		// Settings is added in every mode, always as the last entry.
		menu.addSubMenu("Impostazioni");
		if (MGlobal.m_Canvas != null) {
			MGlobal.m_Canvas.isInTouchMode();
		}
		hideVirtualKeyboard();
	}

	private void resetImagePreviewTypeWithoutResetPosition() {
		// Keeps bits 0-2 (mask 7) and clears bits 3-6; 90 & 7 = 2.
		m_ImagePreviewType = 7 & m_ImagePreviewType;
	}

	private void resetImagePreviewTypeWithoutResetZoom() {
		// Keeps bits 3-6 (mask 120 = 0b1111000) and clears the low three bits, which
		// scrollImagePreviewToAngle then sets to 1-4; 90 & 120 = 88.
		m_ImagePreviewType = 120 & m_ImagePreviewType;
	}

	private void resizeBrowser() {
		if (m_MBrowser != null) {
			m_MBrowser.updateDimension();
			setLayoutParamsForBrowser();
		}
	}

	private void resizeButtonbar() {
		MScreen.resizeButtonBar();
	}

	private void resizeImagePreview() {
		if (m_MImagePreview != null) {
			if (m_MImagePreview.isVisible()) {
				m_MImagePreview.setBoundsByCellDimension(MScreen.column[1], MScreen.row[1]);
				m_MImagePreview.invalidate();
			}
			// Layout params are updated even when the preview is hidden.
			setLayoutParamsForImagePreview();
		}
	}

	private void restartTimerCursor() {
		// Stopping first leaves at most one pending cursor callback; it fires 5 seconds after the
		// last restart.
		stopTimerCursor();
		if (timerCursor != null) {
			if (timerCursorRunnable != null) {
				timerCursor.postDelayed(timerCursorRunnable, 5000l);
			}
		}
	}

	private void saveBitmapToFile(Bitmap bitmap, String fullPath, Bitmap.CompressFormat cpFrm, int quality) {
		try {
			FileOutputStream out;
			// Any format other than PNG is written as JPEG. The extension is appended when
			// missing, so the written file may differ from fullPath. PNG is lossless and ignores
			// quality.
			if (cpFrm == Bitmap.CompressFormat.PNG) {
				if (!fullPath.endsWith(".png")) {
					fullPath += ".png";
				}
				out = new FileOutputStream(fullPath);
				bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
			}
			else {
				if (!fullPath.endsWith(".jpg") && !fullPath.endsWith(".jpeg")) {
					fullPath += ".jpg";
				}
				out = new FileOutputStream(fullPath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}
			out.flush();
			out.close();
		} catch (Exception e) {
			// Checked I/O failures reach the caller unchecked.
			RuntimeException re = new RuntimeException(e);
			 throw re;
		}
	}

	private void scanBarCode() {
		String packageName = "com.google.zxing.client.android";
		String packageInfo = MGlobal.getPackageInfoToString(packageName, true);
		MGlobal.writeLog(packageName + ": " + packageInfo);
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		// Request code 5 has no case in onActivityResultWithSynch, so its result goes to the
		// default branch.
		MGlobal.getActivity().startActivityForResult(intent, 5);
	}

	private void scrollImagePreviewToAngle(int angle) {
		resetImagePreviewTypeWithoutResetZoom();
		setImagePreviewType(angle);
		setLayoutParamsForImagePreview();
	}

	private void scrollImagePreviewToNE() {
		scrollImagePreviewToAngle(2);
	}

	private void scrollImagePreviewToNO() {
		scrollImagePreviewToAngle(1);
	}

	private void scrollImagePreviewToSE() {
		scrollImagePreviewToAngle(3);
	}

	private void scrollImagePreviewToSO() {
		scrollImagePreviewToAngle(4);
	}

	private void sendASCII(int unicode) {
		sendASCII(unicode, false, false);
	}

	private void sendASCII(int unicode, boolean alt, boolean ctrl) {
		// Keys are ignored while the browser is visible.
		if (isBrowserVisible() == false) {
			if (alt) {
				sendAltKey(unicode);
			} else if (ctrl) {
				sendCtrlKey(unicode);
			} else {
				sendChar(unicode);
			}
			showCursor(false);
		}
	}

	private void sendAltKey(int unicode) {
		// An Alt char with no key name falls back to the plain char, while sendCtrlKey drops an
		// unmapped char.
		String keyName = MxKeyboard.getKeyNameForAltChar(unicode);
		if (keyName == null || keyName.equals("")) {
			sendChar(unicode);
		} else {
			sendKey(keyName);
		}
	}

	private void sendArrowMovement(float distanceX, float distanceY) {
		if (MScreen.SEND_KEY_BY_GESTURE) {
			boolean isUp = (distanceY > 0) ? true : false;
			// One arrow per full MScreen.row[1] of distance, with the remainder dropped: distanceY
			// = -75 and a row of 30 send two down arrows, and a move under one row sends nothing.
			// A positive distance means up.
			int push = (int) (Math.abs(distanceY) / MScreen.row[1]);
			for (int i = 0; i < push; i++) {
				if (isUp) {
					sendUpArrow();
				} else {
					sendDownArrow();
				}
			}
		}
	}

	private void sendCtrlKey(int unicode) {
		String keyName = MxKeyboard.getKeyNameForCtrlChar(unicode);
		if (keyName != null && !keyName.equals("")) {
			sendKey(keyName);
		}
	}

	private void sendFile(String filePath) {
		// Null or blank paths are ignored silently.
		if (filePath == null || filePath.trim().length() == 0) {
			return;
		}
		try {
			MimeTypeMap.getSingleton();
			String fileName = new File(filePath).toURI().toURL().toString();
			// The MIME type is taken from the original path's extension, before the file may be
			// copied; the shared URI uses the copied path.
			String ext = MimeTypeMap.getFileExtensionFromUrl(fileName);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			filePath = MParser.copyFileInSdCardIfNecessary(filePath);
			Intent intent = new Intent();
			intent.setType(mimeType);
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, MGlobal.getUriFromFile(new File(filePath)));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Intent chooserIntent = Intent.createChooser(intent, "Invia");
			MGlobal.getActivity().startActivity(chooserIntent);
		} catch (Exception e) {
			String msg = e.getMessage() + " (" + e.getClass() + ")";
			MobileDeskApp.showAlert("MobileDesk: " + " Errore interno", msg);
			String log = Log.getStackTraceString(e);
			MGlobal.writeLogAlways(log);
		}
	}

	private void sendFileFromImagePreview() {
		sendFile(m_MImagePreview.getImageFilePath());
	}

	private void sendFunctionKey(int unicode, boolean shift, boolean alt, boolean ctrl) {
		if (unicode >= KeyEvent.KEYCODE_F1 && unicode <= KeyEvent.KEYCODE_F12) {
			if (Build.VERSION.SDK_INT >= 11) {
				// Relies on KEYCODE_F1..F12 being consecutive: F1 + 4 gives "F5". These keycodes
				// exist only from API 11, and a null prefix sends nothing.
				int functionNo = unicode - KeyEvent.KEYCODE_F1 + 1;
				String keyName = "F" + functionNo;
				String prefix = MxKeyboard.getShiftAltCtrlPrefix(shift, alt, ctrl);
				if (prefix != null) {
					keyName = prefix + keyName;
					sendKey(keyName);
				}
			}

		}
	}
	
	private void sendHorizontalArrowMovement(final float dx, final float dy) {
		boolean right = dx > 0;
		
		// Only whole multiples of MScreen.column[1] become keystrokes. With dx = -95 and column[1]
		// = 20 this sends 4 left arrows; moves shorter than one unit send nothing, and dy is
		// ignored.
		int nArrows = (int) (Math.abs(dx) / MScreen.column[1]);

		for (int i = 0; i < nArrows; i++) {
			if (right) {
				sendRightArrowWithoutHideCursor();
			} else {
				sendLeftArrowWithoutHideCursor();
			}
		}
	}
	
	private void sendLeftMouse(final int x, final int y) {
		mDispatcher.sendLeftMouse(x, y);
	}
	
	/**
	 * Id 1 is fixed, so each call replaces the previous notification instead of adding another.
	 */
	static void sendNotification() {
		NotificationManager notificationManager = (NotificationManager) MGlobal.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(android.R.drawable.ic_dialog_alert, "Prova notifica", System.currentTimeMillis());
		Intent notificationIntent = new Intent(MGlobal.getActivity(), MGlobal.getActivity().getClass());
		PendingIntent contentIntent = PendingIntent.getActivity(MGlobal.getActivity(), 0, notificationIntent, 0);
		notification.setLatestEventInfo(MGlobal.getActivity().getApplicationContext(), "Titolo", "testo", contentIntent);
		notificationManager.notify(1, notification);
	}
	
	private void sendPageMovement(final float dx, final float dy) {
		// The direction comes from dx, not dy: a positive dx sends page up.
		boolean up = dx > 0;

		if (!MScreen.SEND_KEY_BY_GESTURE)
			return;
		
		if (up) {
			sendPageUp();
		} else {
			sendPageDown();
		}
	}
	
	private void sendUnicode(final CharSequence s) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			char mCode = MGlobal.convertFromUnicodeToMcode(ch);
			if (MDefine.DEBUG) MGlobal.writeLog("Conversione da Unicode: " + ((int) ch) + " -> " + ((int) mCode));
			// I caratteri con mCode oltre 255 vengono scartati
			if (mCode < 256) {
				sendASCII(mCode);
			}
		}
	}

	private void setButtonsVisible(ArrayList buttons) {
		for (int i = 0; i < buttons.size(); i++) {
			((MButtonDescription) buttons.get(i)).setVisibile(true);
		}
	}
	
	/**
	 * Without passedClass, only fields declared directly on c's runtime class are searched, so
	 * inherited fields are never found. No match is a silent no-op; only the first match is set,
	 * and reflection failures are rethrown unchecked.
	 */
	public static void setFieldValue(Object c, Class passedClass, String fieldName, Object value) {
		Field[] fields = c.getClass().getDeclaredFields();
		if (passedClass != null) {
			fields = passedClass.getDeclaredFields();
		}
		Field field;
		for (int i = 0; i < fields.length; i++) {
			field = fields[i];
			if (field.getName().equals(fieldName)) {
				field.setAccessible(true);
				try {
					field.set(c, value);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				break;
			}
		}
	}
	
	private void setFont() {
	}
	
	private void setImagePreviewToFullScreen() {
		// No reset first, so the full-screen bit is added on top of any zoom bit already set.
		setImagePreviewType(8);
		setLayoutParamsForImagePreview();
	}
	
	private void setImagePreviewToZoomDouble() {
		resetImagePreviewTypeWithoutResetPosition();
		setImagePreviewType(32);
		setLayoutParamsForImagePreview();
	}
	
	private void setImagePreviewToZoomMin() {
		resetImagePreviewTypeWithoutResetPosition();
		setImagePreviewType(16);
		setLayoutParamsForImagePreview();
	}
	
	private void setImagePreviewType(int imagePreviewType) {
		// Bits are only ever OR-ed in here; the zoom setters reset first so that 16 and 32 do not
		// both end up set.
		m_ImagePreviewType |= imagePreviewType;
	}
	
	/**
	 * The layout is applied even with no preview, and visibility is only changed when it differs.
	 */
	private void setImageWindowImagePreview(String name, String filename, int zoom) {
		if (m_MImagePreview != null) {
			m_MImagePreview.loadImageFromFileWithSubsampling(filename);
		}
		if (m_MImagePreview != null) {
			m_MImagePreview.setTitle(name);
		}
		if (m_MImagePreview != null) {
			m_MImagePreview.setZoom(zoom);
		}
		setLayoutParamsForImagePreview();
		if (m_MImagePreview != null && !m_MImagePreview.isVisible()) {
			m_MImagePreview.setVisible(true);
		}
	}

	/**
	 * The pressed and released flags are always set in opposite states.
	 */
	private void setKeyPressed() {
		this.isKeyPressed = true;
		this.isKeyReleased = false;
	}
	
	private void setKeyReleased() {
		this.isKeyReleased = true;
		this.isKeyPressed = false;
	}
	
	private void setLayoutParamsForBrowser() {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_MBrowser.getLayoutParams();
		layoutParams.gravity = Gravity.TOP;
		
		// Padding must be set before the size is computed, because width and height read
		// getPaddingLeft and getPaddingTop. Adding padding keeps the content area at the bounds
		// size.
		m_MBrowser.setPadding(mOriginX + m_MBrowser.getBoundsX(), mOriginY + m_MBrowser.getBoundsY(), 0, 0);
		
		layoutParams.width = m_MBrowser.getBoundsWidth() + m_MBrowser.getPaddingLeft();
		layoutParams.height = m_MBrowser.getBoundsHeight() + m_MBrowser.getPaddingTop();

		// Negative sizes are clamped because -1 and -2 mean MATCH_PARENT and WRAP_CONTENT to the
		// layout system.
		if (layoutParams.width < 0) {
			layoutParams.width = 0;
		}
		
		if (layoutParams.height < 0) {
			layoutParams.height = 0;
		}
		
		m_MBrowser.setLayoutParams(layoutParams);	
	}
	
	public static void setRightButtonBarVisibilityByOrientation() {
		// In portrait the right bar is INVISIBLE rather than GONE, so it still takes its layout
		// space.
		if (MGlobal.screenWidth > MGlobal.screenHeight) {
			MScreen.getRightButtonView().setVisibility(View.VISIBLE);
		} else {
			MScreen.getRightButtonView().setVisibility(View.INVISIBLE);
		}
	}
	
	private void setTextColorInTitleBar(int color) {
		MobileDeskActivity.m_Activity.setTitleColor(color);
	}
	
	private static void showAD() {
		MGlobal.getActivity().returnToAdView();
	}
	
	private void showActiveFunctionKeys(MenuItem menuItem) {
		SubMenu submenu = menuItem.getSubMenu();
		// The submenu lists the buttons of the active window at the time it opens; null entries
		// are skipped.
		ArrayList activeButtons = buttonStringToList(getWindow(mActiveWindow));
		
		for (int i = 0; i < activeButtons.size(); i++) {
			final MButtonDescription description = (MButtonDescription) activeButtons.get(i);
			if (description != null) {
				MenuItem item = submenu.add(description.getKeyTextForList());
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MGlobal.m_Canvas.sendKeyFromButton(description);
						return true;
					}
				});
			}
		}
	}
	
	private void showActiveFunctionKeys(String tabTitle) {
	}
	
	private void showActiveFunctionKeysInSprixMode(Menu menu) {		
		if (this._activeButtons == null) {
			return;
		}
		
		for (int i = 0; i < this._activeButtons.size(); i++) {
			MButtonDescription description = (MButtonDescription) _activeButtons.get(i);
			// Hidden buttons get no menu entry.
			if (!description.isVisibile()) {
				continue;
			}
 
			// The label is assembled in mcode and converted to Unicode as a whole.
			MenuItem item = menu.add(MGlobal.convertFromMcodeToUnicode(description.corto + " ([" + description.vk_string + "] " + description.lungo + ")"));
			final String functionKey = description.vk_string;
			try {
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MCanvas.this.sendKey(functionKey);
						return true;
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	
	private static void showAliasServerInConfigView() {
		View activeView = MGlobal.getActivity().getContentView(false);
		if (activeView instanceof MDecorationView) {
			View mainView = ((MDecorationView) activeView).getMainView();
			if (mainView instanceof MConfigConnectionView) {
				((MConfigConnectionView) mainView).showAlias(true);
			}
		}
	}
	
	public static void showButtonBarsWithNavigator() {
		MScreen.getButtonView().setVisibility(View.VISIBLE);
		
		setRightButtonBarVisibilityByOrientation();
	}
	
	/**
	 * Each line of the result is the byte count, then Character.getNumericValue (-1 for
	 * non-digits), then the bytes in hex. getBytes uses the default charset, and negative bytes
	 * print sign-extended, e.g. "ffffffc3".
	 */
	private static void showBytesFromStringUsingUTF8() {
		String str = "";
		for (int i = 0; i <= 0xFF; i++) {
			str = str + ((char) i);
		}
		
		String result = "";
		for (int i = 0; i < str.length(); i++) {
			byte[] utf8bytes = ("" + str.charAt(i)).getBytes();
			
			result = result + "\n" + utf8bytes.length;
			result = result + ":" + Character.getNumericValue(str.charAt(i));
			for (int j = 0; j < utf8bytes.length; j++) {
				result = result + " " + Integer.toHexString((int) utf8bytes[j]);
			}
			
		}
		
		MGlobal.application.showInfo("UTF8 Bytes", result);
	}
	
	private void showCellInfo(MWindow mWindow, int column, int row) {
		StringBuffer infoBuffer = new StringBuffer();
		
		if (mWindow != null) {
			infoBuffer.append("Numero finestra = " + mWindow.getNumber() + "\n");
			infoBuffer.append("Tipo finestra = " + mWindow.getTypeForInfo() + "\n");
			infoBuffer.append("Gestore pulsanti = " + mWindow.getFather() + "\n");
			infoBuffer.append("Posizione: (riga = " + mWindow.getRow() + ", colonna = " + mWindow.getColumn() + ")" + "\n");
			infoBuffer.append("Dimensioni: (base = " + mWindow.getColumns() + ", altezza = " + mWindow.getRows() + ")" + "\n");
	
			infoBuffer.append("\n");
			infoBuffer.append("Coordinate: (riga = " + row + ", colonna = " + column + ")" + "\n");	
			infoBuffer.append("\n");

			// Coordinates outside the cell arrays are swallowed, so the dialog then shows only the
			// window details.
			try {
				char ch = mWindow.characters[row][column];
				infoBuffer.append("Carattere: " + (int) ch + " (" + MWindow.getSpecialCharToString(ch) + ")" + "\n");
				infoBuffer.append("Mode: " + mWindow.modes[row][column] + " (" + MWindow.getModeToString(mWindow.modes[row][column]) + ")" + "\n");
				infoBuffer.append("Type: " + mWindow.types[row][column] + " (" + MWindow.getTypeToString(mWindow.types[row][column]) + ")" + "\n");
				infoBuffer.append("Stamp: " + mWindow.stamps[row][column] + "\n");
				
			} catch (Exception e) {
			}
		}
		
		// Shown even when mWindow is null, with an empty text.
		MGlobal.application.showInfo("Informazioni metriche", infoBuffer.toString());
	}
	
	private void showCharacters() {
	}
	
	static void showConsole() {
		MShellView shellView = new MShellView(MGlobal.getActivity().getContentView(true).getContext());
		MGlobal.getActivity().setContentView(shellView, true);
	}
	
	private static void showFontDialog(String menuItemTitle) {
		FontDialog dialog = new FontDialog(MGlobal.getContext(), menuItemTitle);
		dialog.show();
	}	

	private void showFunctionKeys(MenuItem menuItem) {
		SubMenu submenu = menuItem.getSubMenu();
		// The listener reads the static keys at click time, so if keys is replaced after the menu
		// is built, the index refers to the new array.
		for (int i = 0; i < keys.length; i++) {
			MenuItem item = submenu.add(keys[i]);
			try {
				final int keyIndex = i;
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MCanvas.this.sendKey(keys[keyIndex]);
						return true;
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	private void showFunctionKeys(String tabTitle) {
	}
	
	private void showFunctionKeysInSprixMode(Menu menu) {
		// Captures the array reference now, so later reassignment of keys does not change what
		// these items send.
		final String[] functionKeys = keys;
		for (int i = 0; i < functionKeys.length; i++) {
			MenuItem item = menu.add(functionKeys[i]);
			try {
				final int keyIndex = i;
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MCanvas.this.sendKey(functionKeys[keyIndex]);
						return true;
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	private static void showGuiLookAndFeelDialog(String menuItemTitle) {
		LookAndFeelDialog dialog = new LookAndFeelDialog(MGlobal.getContext(), menuItemTitle);
		dialog.show();
	}
	
	private static void showGuiSettings(SubMenu menu) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MGlobal.getContext());

		// The listener picks an action by comparing titles with these strings, so the titles must
		// stay distinct.
		final String[] items = {"Font", "Aspetto interfaccia", "Posizione finestre", "Segui cursore testuale", "Tasti con gesture"};
		
		MenuItem item0 = menu.add(items[0]);
		MenuItem item1 = menu.add(items[1]);
		MenuItem item2 = menu.add(items[2]);
		MenuItem item3 = menu.add(items[3]);
		item3.setCheckable(true);
		item3.setChecked(MScreen.CHANGE_ORIGIN_BY_CARET_POSITION);
		MenuItem item4 = menu.add(items[4]);
		item4.setCheckable(true);
		item4.setChecked(MScreen.SEND_KEY_BY_GESTURE);
			

		try {
			MenuItem.OnMenuItemClickListener click = new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					String value;
					if (item.getTitle().equals(items[0])) {
						showFontDialog(items[0]);
					} else if (item.getTitle().equals(items[1])) {
						showGuiLookAndFeelDialog(items[1]);
					} else if (item.getTitle().equals(items[2])) {
						showModeOnlyAppDialog(items[2]);
					} else if (item.getTitle().equals(items[3])) {
						// Toggles apply immediately and are persisted as "1" or "0" in the
						// MobileDesk section of the INI file.
						MScreen.CHANGE_ORIGIN_BY_CARET_POSITION = !MScreen.CHANGE_ORIGIN_BY_CARET_POSITION;
						value = MScreen.CHANGE_ORIGIN_BY_CARET_POSITION ? "1" : "0";
						MConfigurationFile.putIniString(MGlobal.INIFILE, "MobileDesk", "CHANGE_ORIGIN_BY_CARET", value);
					} else if (item.getTitle().equals(items[4])) {
						MScreen.SEND_KEY_BY_GESTURE = !MScreen.SEND_KEY_BY_GESTURE;
						value = MScreen.SEND_KEY_BY_GESTURE ? "1" : "0";
						MConfigurationFile.putIniString(MGlobal.INIFILE, "MobileDesk", "SEND_KEY_BY_GESTURE", value);
					}
					return true;
				}
			};
			item0.setOnMenuItemClickListener(click);
			item1.setOnMenuItemClickListener(click);
			item2.setOnMenuItemClickListener(click);
			item3.setOnMenuItemClickListener(click);
			item4.setOnMenuItemClickListener(click);
		} catch (Exception e) {
		}
	}
	
	static void showImageContainer() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		
		PackageManager pm = MGlobal.getActivity().getPackageManager();
		List<ResolveInfo> imageContainers = pm.queryIntentActivities(intent, 0);
		
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < imageContainers.size(); i++) {
			ResolveInfo image = imageContainers.get(i);

			String string = "" + image.activityInfo.packageName + "/" + image.activityInfo.name + " ";
			string += "" + image.activityInfo.describeContents();

			// The separator goes only between entries, so there is no leading blank line.
			if (buffer.length() > 0) {
				buffer.append("\n");
			}
			
			buffer.append(string);
		}
		
		String string = buffer.toString();
		string = intent.getType() + " "  + intent.getAction() + "\n" + string;
		MGlobal.application.showAlert("Gestori Immagini", string, false, true, true);
	}
	
	private void showImageInfo(String menuItemTitle) {
		String info = m_MImagePreview.getInfo();
		String name = m_MImagePreview.getTitle();
		MGlobal.application.showInfo(name, info);
	}	
	
	static void showInfo() {
		MInfoDialog dialog = new MInfoDialog(MobileDeskActivity.m_ApplicationContext, true, "Informazioni");
		
		MGlobal.getActivity().showCurrentDialog(dialog);
	}
	
	private void showInfo(String tabTitle) {
		String info = MGlobal.currentSession.getSystemInfo();
		showInternal(tabTitle, info);		
	}
	
	private void showIniFile(String menuItemTitle) {
		
	}
	
	private void showKey(String menuItemTitle) {
		Toast.makeText(MobileDeskActivity.m_ApplicationContext, menuItemTitle, Toast.LENGTH_SHORT).show();
	}
	
	private void showKeyNotHandled(int keyCode) {
		showShortToastMessage("Tasto non gestito: " + keyCode);
	}
	
	private void showLeftMenu() {
		MobileDeskActivity.m_Activity.openOptionsMenu();
	}

	private void showMagicButtons() {
		MButtonBar buttonBar = MScreen.getMagicButtonView();
		int numberOfRows = buttonBar.getNumberOfRowsNotEmpty();
		int buttonBarHeight = buttonBar.getHeightOfRowsNotEmpty();
		int buttonBarY = buttonBar.getHeight() - buttonBarHeight;
		
		int paddingLeft = buttonBar.getPaddingLeft();
		int paddingTop = buttonBar.getPaddingTop();
		int paddingRight = buttonBar.getPaddingRight();
		int paddingBottom = buttonBar.getPaddingBottom();

		int minimumLimitHeight = getLimitHeight();
		int padding = Math.max(buttonBarY, minimumLimitHeight);
		
		// The top padding is cleared and the height set to the non-empty rows, so only those rows
		// take space.
		buttonBar.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
		
		buttonBar.getLayoutParams().height = buttonBarHeight;
		// Passing the modified params back through setLayoutParams is what makes the new height
		// take effect.
		buttonBar.setLayoutParams(buttonBar.getLayoutParams());
		
		buttonBar.setVisibility(View.VISIBLE);
	}

	private void showMagicButtonsForRicercaDocumentale() {
		MButtonBar buttonBar = MScreen.getMagicButtonView();
		int numberOfRows = buttonBar.getNumberOfRowsNotEmpty();

		int buttonBarY = 0;
		// With no non-empty row, one MGlobal.buttonHeight is still kept for the bar.
		if (numberOfRows >= 1) {
			buttonBarY = buttonBar.getHeight() - buttonBar.getHeightOfRowsNotEmpty();
		} else {
			buttonBarY = buttonBar.getHeight() - MGlobal.buttonHeight;
		}

		int paddingLeft = buttonBar.getPaddingLeft();
		int paddingTop = buttonBar.getPaddingTop();
		int paddingRight = buttonBar.getPaddingRight();
		int paddingBottom = buttonBar.getPaddingBottom();

		int minimumLimitHeight = getLimitHeight();
		// The top padding never drops below getLimitHeight().
		int padding = Math.max(buttonBarY, minimumLimitHeight);
		
		buttonBar.setPadding(paddingLeft, padding, paddingRight, paddingBottom);
		
		buttonBar.setVisibility(View.VISIBLE);
	}
	
	private void showMagicKeysInSprixMode(Menu menu) {
		if (magicButtons == null) {
			return;
		}
		
		for (int i = 0; i < magicButtons.size(); i++) {
			final MagicButtonDescription buttonDescription = (MagicButtonDescription) magicButtons.get(i);
			MenuItem item = menu.add(MGlobal.convertFromMcodeToUnicode(buttonDescription.corta));
			try {
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MCanvas.this.sendKeyFromMagicButton(buttonDescription);
						return true;
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	static void showManual() {
		MWebView view = new MWebView(MGlobal.getActivity().getContentView(true).getContext());
		view.setUrl("http://docs.example:12000/manual/index.htm");
		MGlobal.getActivity().setContentView(view, true);
	}

	private static void showModeOnlyAppDialog(String menuItemTitle) {
		ModeOnlyAppDialog modeOnlyAppDialog = new ModeOnlyAppDialog(MGlobal.getContext(), menuItemTitle);
		modeOnlyAppDialog.show();
	}
	
	private void showRightMenu() {
		// A null settings map is passed on as is.
		showRightMenu(null);
	}
	
	private void showRightMenu(HashMap settings) {
		MScreen.getCanvas().setContextMenuType(1);
		MScreen.getCanvas().setContextMenuSettings(settings);
		// The canvas must be registered for a context menu before openContextMenu can show one;
		// type 1 and the settings are set first so that they are in place when the menu is built.
		MobileDeskActivity.m_Activity.registerForContextMenu(MScreen.getCanvas());
		MobileDeskActivity.m_Activity.openContextMenu(MScreen.getCanvas());
	}

	private void showRuntimeEnv(String windowTitle) {
	}
  
  private static void showSmartphoneVersionInConfigView()
  {
    View contentView = MGlobal.getActivity().getContentView(false);
    
    if (contentView instanceof MDecorationView)
    {
      View currview = ((MDecorationView)contentView).getMainView();
      
      if (currview instanceof MConfigConnectionView)
      {
        MConfigConnectionView connection = (MConfigConnectionView)currview;
        
        connection.setTabletVersion(false);
      }
    }
  }
  
  private static void showTabletVersionInConfigView()
  {
    View contentView = MGlobal.getActivity().getContentView(false);
    
    if (contentView instanceof MDecorationView)
    {
      View currview = ((MDecorationView)contentView).getMainView();
      
      if (currview instanceof MConfigConnectionView)
      {
        MConfigConnectionView connection = (MConfigConnectionView)currview;
        
        connection.setTabletVersion(true);
      }
    }
  }
  
  public static void showSettings(MenuItem _ScreenOptions)
  {
    MenuItem log = _ScreenOptions.getSubMenu().add("Log");
    log.setCheckable(true);
    log.setChecked(MDefine.DEBUG);

    final boolean oldLog = MDefine.DEBUG;
    
    MenuItem viewlog = _ScreenOptions.getSubMenu().add("Visualizza log");
    MenuItem viewini = _ScreenOptions.getSubMenu().add("Visualizza ini");
    
    MenuItem smallerfont = null;
    
    MenuItem ime = _ScreenOptions.getSubMenu().add("Gestione avanzata input");
    ime.setCheckable(true);
    
    final boolean oldIme = MDefine.IME;
    
    ime.setChecked(oldIme);
    
    MenuItem onStart = _ScreenOptions.getSubMenu().add("Apertura automatica tastiera");
    onStart.setCheckable(true);
    
    final boolean oldOnStart = MDefine.IME_ON_START_INPUTCAMPO;
    
    onStart.setChecked(oldOnStart);
    
    // Gestione Layout a run-time
    if (MGlobal.currentSession != null)
    {
      SubMenu submenuGuiSettings = _ScreenOptions.getSubMenu().addSubMenu("Interfaccia grafica");
      showGuiSettings(submenuGuiSettings);
    }
    
    MenuItem info = _ScreenOptions.getSubMenu().add("Informazioni");
    
    try
    {
      MenuItem.OnMenuItemClickListener disponiClickOpzioni = new MCanvasOptionsMenuListener(oldLog, oldIme, oldOnStart);
      
      log.setOnMenuItemClickListener(disponiClickOpzioni);
      viewlog.setOnMenuItemClickListener(disponiClickOpzioni);
      viewini.setOnMenuItemClickListener(disponiClickOpzioni);
      ime.setOnMenuItemClickListener(disponiClickOpzioni);
      
      if (smallerfont != null)
        smallerfont.setOnMenuItemClickListener(disponiClickOpzioni);
      
      info.setOnMenuItemClickListener(disponiClickOpzioni);
      onStart.setOnMenuItemClickListener(disponiClickOpzioni);
    }
    catch (Throwable ex)
    {
    }
  }
  
  static void showTheme(final String title, final boolean riavvio)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(MGlobal.getContext()); 
    final AlertDialog dialog = builder.create();
    dialog.setTitle(title);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    
    CharSequence [] temi = (CharSequence []) MTheme.themesList.toArray(new CharSequence [0]);
    
    ListView choice = new ListView(MGlobal.getContext());
    ArrayAdapter aa = new ArrayAdapter<CharSequence>(MGlobal.getContext(), android.R.layout.select_dialog_singlechoice, temi)
      {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
          View view = super.getView(position, convertView, parent);
          
          view.setBackgroundColor(MColor.WHITE.getRGB());
          
          Object[] oggetto = (Object[]) MTheme.themes.get(position);
          
          if (oggetto != null)
          {
            // il terzo elemento è il colore del tema
            MColor colore = (MColor) oggetto[2];

            if (view instanceof android.widget.CheckedTextView)
            {
              CheckedTextView ctv = (CheckedTextView)view;
              
              int width = (int)ctv.getTextSize();
              
              // A new row gets a square swatch as wide as the text size; a recycled row reuses its
              // existing bitmap and only recolours it, avoiding a new bitmap per scroll.
              if (convertView == null)
              {
                Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
                bitmap.eraseColor(colore.getRGB());

                Drawable drawable = new BitmapDrawable(MGlobal.getActivity().getResources(), bitmap);                  
                drawable.setBounds(new Rect(0, 0, width, width));

                ctv.setCompoundDrawables(drawable, null, null, null);
                ctv.setCompoundDrawablePadding(ctv.getPaddingLeft());
              }
              else
              {
                Drawable[] cDrawable = ctv.getCompoundDrawables();
                Drawable drawable = cDrawable[0];
            
                if (cDrawable[0] != null && (drawable instanceof BitmapDrawable))
                {
                  Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                  bitmap.eraseColor(colore.getRGB());
                }                  
              }
            }
          }
          
          return view;
        }
      };
    
    choice.setAdapter(aa);
    choice.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    
    int themeInUseIndex = MDisplay.getGUIThemeFromINI(true);
    
    choice.setItemChecked(themeInUseIndex, true);
    choice.setSelection(themeInUseIndex);
    // White, matching the white row backgrounds.
    choice.setBackgroundColor(Color.WHITE);
    // Alpha 32 out of 255 leaves the divider faint.
    choice.getDivider().setAlpha(32);
    
    choice.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        Object[] oggetto = (Object[]) MTheme.themes.get(position);
        
        if (oggetto != null)
        {
          MGlobal.writeLog("Cambio tema: " + MDisplay.getCurrentGuiTheme() + " -> " + position + " riavvio: " + riavvio);
          
          if (riavvio == false)
          {
            // Without restart the theme is written as current and any pending new-session theme is
            // cleared; with restart it is stored only as the theme for the next session. The list
            // position is the stored theme index.
            MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "Theme", position);
            MConfigurationFile.putIniString(MGlobal.INIFILE, "Layout", "ThemeNewSession", "");
          }
          else
          {
            MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "ThemeNewSession", position);
          }
          
          dialog.dismiss();
        }        
      }
    });
    
    // Runs on every dismissal, including cancel and touch outside, so the ini is rechecked even
    // when no theme was picked.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        // controllo cosa ho cambiato (tema oppure tipo di interfaccia utente)
        MCanvas.checkGUITypeAndThemeWithIni();
      }
    });
    
    dialog.setView(choice, 0, 0, 0, 0);
    
    dialog.show();
  }
  
  static void showVideo()
  {
    MWebView wv = new MWebView(MGlobal.getActivity().getContentView(true).getContext());
    wv.setUrl("http://www.youtube.com/embed/fqVFUemkjQQ/?rel=0&amp;hd=1");
    
    MGlobal.getActivity().setContentView(wv, true);
  }
  
  private static void showVideo2()
  {
    VideoView v = new VideoView(MGlobal.getActivity().getContentView(true).getContext());
    v.setVideoURI(Uri.parse("http://www.youtube.com/watch/?v=ZIbLEYRX9P4"));
    
    MGlobal.getActivity().setContentView(v, true);
  }
  
  // ------
  
  private void stopTimerCursor()
  {
    if (timerCursor != null)
      if (timerCursorRunnable != null)
        timerCursor.removeCallbacks(timerCursorRunnable);
  }
  
  /**
   * Parses a magic-button string: one category char, a 4-char click code, the short text, then an
   * optional '|' long text and an optional '~' image file, each field ending at the next marker or
   * at char 3. Example: "A0312Salva|Salva doc~img.png" followed by char 3 gives categoria "A",
   * codiceClick "0312", corta "Salva", lunga "Salva doc", fileImmagine "img.png".
   */
  private MagicButtonDescription stringToMagicButtonDescription(String buttonString)
  {
    // Only null or empty input yields null; any other input yields an object, possibly with null
    // fields when the string is cut short.
    if (buttonString == null || buttonString.equals(""))
      return(null);
    
    MagicButtonDescription button = null;
    
    String buff1 = null;
    String buff2 = null;
    String buff3 = null;
    
    String _Param   = null;
    String _CorrVal = null;
    
    int state = 0;
    
    MStringBuffer _buffer = new MStringBuffer();
    
    for (int i = 0; i < buttonString.length(); i++)
    {
      switch (state)
      {   
        case 0:
          
          _buffer.append(buttonString.charAt(i));
          
          buff3 = _buffer.toString();
          _buffer.delete();
          
          state = 1;
          break;
          
        case 1:
          
          _buffer.append(buttonString.charAt(i));
          
          if (_buffer.length() == 4)
          {
            buff1 = _buffer.toString();
            _buffer.delete();
            
            state = 2;
          }
          break;
          
        case 2:
          
          char currentChar = buttonString.charAt(i);
          
          // Char 3 closes the record: state 5 has no case, so every later char is ignored, and a
          // field still in the buffer when the input ends without char 3 is never assigned.
          if (currentChar == (char)3)
          {
            buff2 = _buffer.toString();
            _buffer.delete();
            
            state = 5;
          }
          else
          if (currentChar == '|')
          {
            buff2 = _buffer.toString();
            _buffer.delete();
            
            state = 3;
          }
          else
          if (currentChar == '~')
          {
            buff2 = _buffer.toString();
            _buffer.delete();
            
            state = 4;
          }
          else
          {
            // Spaces in the short text are held as newlines and turned back into spaces after
            // parsing, so any newline already in the text also ends up as a space.
            if (currentChar == ' ')
              currentChar = '\n';
            
            _buffer.append(currentChar);
          }
          break;
          
        case 3:
          
          char currentChar1 = buttonString.charAt(i);
          
          if (currentChar1 == (char)3)
          {
            _Param = _buffer.toString();
            _buffer.delete();
            
            state = 5;
          }
          else
          if (currentChar1 == '~')
          {
            _Param = _buffer.toString();
            _buffer.delete();
            
            state = 4;
          }
          else
            _buffer.append(currentChar1);
          break;
          
        case 4:
          
          char currentChar2 = buttonString.charAt(i);
          
          if (currentChar2 == (char)3)
          {
            _CorrVal = _buffer.toString();
            _buffer.delete();
            
            state = 5;
          }
          else
            _buffer.append(currentChar2);
          break;
          
        case 6:
          
          _buffer.toString();
          break;
        }
    }
    
    button = new MagicButtonDescription();
    
    button.categoria   = buff3;
    button.codiceClick = buff1;
    button.corta       = buff2;
    
    if (button.corta != null)
      button.corta = button.corta.replace('\n', ' ');
    
    button.lunga        = _Param;
    button.fileImmagine = _CorrVal;
    
    return(button);
  }
  
  private void takeScreenshot()
  {
    View _View = getRootView();
    
    _View.setDrawingCacheEnabled(true);
    // The drawing cache is copied before the cache is disabled, since disabling it releases the
    // cache bitmap.
    Bitmap _Bitmap = Bitmap.createBitmap(_View.getDrawingCache());
    _View.setDrawingCacheEnabled(false);
    
    try
    {
      String _Filename = "/mnt/sdcard/screenshot" + ".jpeg";
      
      FileOutputStream _OutputStream = new FileOutputStream(_Filename);
      _Bitmap.compress(Bitmap.CompressFormat.JPEG, 100, _OutputStream);
      _OutputStream.flush();
      _OutputStream.close();
      
      sendFile(_Filename);
    }
    catch (Exception ex)
    {
      // Any write or send failure is rethrown unchecked.
      throw new RuntimeException(ex);
    }
  }
  
  private void toggleDebugGrid()
  {
    // Both arguments read visibility before the change, so both receive the same negated value.
    mGrid.setVisible(!mGrid.isVisible(), !mGrid.isVisible());
    invalidate();
  }
  
  private void toggleMagicButtons()
  {
    MScreen.getMagicButtonView();
    
    if (!MScreen.isMagicButtonViewVisible())
    {
      showMagicButtons();
    }
    else
    {
      hideMagicButtons();
    }
  }
  
  static void traceDrawCalls()
  {
    MGraphics _Graphics = new MGraphics();
    _Graphics.startCalls();

    // Drawing into a recording MGraphics captures the draw calls rather than painting to screen.
    MScreen.getCanvas().draw(_Graphics);
    
    String _Calls = _Graphics.stopCalls();

    try
    {
      MFileHandler.copyStringToFileinSdCard(_Calls, "canvas.html");
    }
    catch (Exception ex)
    {      
      String stringaErrore = Log.getStackTraceString(ex);
      MobileDeskApp.showInfo("Errore", stringaErrore);
    }
    
    // A separate try block, so opening the browser is still attempted when the copy above fails.
    try
    {
      File file = new File(MFileHandler.getPathInSDCardForFileName("canvas.html"));
      Uri uri = Uri.fromFile(file);
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(uri);
      intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
      MobileDeskActivity.m_ApplicationContext.startActivity(intent);
    }
    catch (Exception ex)
    {      
      String stringaErrore = Log.getStackTraceString(ex);
      MobileDeskApp.showInfo("Errore", stringaErrore);
    }
  }
  
  private void updatePingProgress()
  {
      // mPingWithoutRead counts pings with no read; any positive count keeps the progress shown.
      if (mPingWithoutRead > 0)
      {
          showPingProgress(mPingWithoutRead);
      }
      else
      {
          hidePingProgress();
      }
  }
  
  private void viewFile(final String _FilePathname)
  {
    // Null or blank paths are ignored.
    if (_FilePathname == null || _FilePathname.trim().length() == 0)
      return;
    
    try
    {
      boolean _Force = false;
      boolean _Wait  = true;
      
      MParser.execFile(_FilePathname, _Wait, null, _Force, false);
    }
    catch (Exception ex)
    {
      // Errors are shown to the user and written to the log whatever the debug setting.
      String msg = ex.getMessage() + " (" + ex.getClass() + ")";
      MobileDeskApp.showAlert("MobileDesk:  Errore interno", msg);
      
      String desc = Log.getStackTraceString(ex);
      MGlobal.writeLogAlways(desc);
    }
  }
  
  private void viewFileFromImagePreview()
  {
    String _FilePathname = m_MImagePreview.getImageFilePath();
    viewFile(_FilePathname);
  }
  
  private void zoomFont(int fontSize)
  {
    // Caret positions must be read before and after calculateCells, because that call changes the
    // cell sizes they depend on.
    int oldCaretX = getCaretXInPixel();
    int oldCaretY = getCaretYInPixel();

    MScreen.calculateCells();

    int newCaretX = getCaretXInPixel();
    int newCaretY = getCaretYInPixel();

    // Shifting the origin by the caret's displacement keeps the caret at the same screen spot
    // across the zoom. Example: caret moving from 100 to 120 px moves the origin 20 px left;
    // checkOrigin then clamps the result.
    mOriginX += -(newCaretX - oldCaretX);
    mOriginY += -(newCaretY - oldCaretY);
    
    checkOrigin();
    
    resizeCaret();
    
    invalidate();
    
    resizeBrowser();
    
    resizeImagePreview();
    
    MCanvas.hideVirtualKeyboard();
  }
  
  private void zoomFont(boolean enlarge)
  {
    if (enlarge)
    {
      // Bounds are checked before changing fontSize, so the shared size never leaves the min/max
      // zoom range.
      if (!isLessThanMaxZoom())
        return;
      
      MFont.fontSize++;
    }
    else
    {
      if (!isGreaterThanMinZoom())
        return;
      
      MFont.fontSize--;
    }
    
    zoomFont(MFont.fontSize);
  }
  
  // restituisce la finestra toccata e le coordinate della cella al suo interno
  public WindowCell _getWindowCellSelected(float x, float y)
  {
    WindowCell windowCell = new WindowCell();
    
    // Row height includes the leading, so rows are cellHeight + leading tall. Example: x 250 with
    // origin -50 and cellWidth 10 gives column 30.
    int column = (int)((x - (float)getOriginX()) / MScreen.cellWidth);
    int row = (int)((y - (float)getOriginY()) / (MScreen.cellHeight + MScreen.leading));
    
    // While the grid is visible, and when no window is hit, the result has a null window and -1
    // coordinates.
    if (!isGridVisible())
    {
      MWindow window = getWindowSelected((x - (float)getOriginX()), (y - (float)getOriginY()));
      
      if (window != null)
      {
        int xInsideWindow = column - window.getColumn();
        int yInsideWindow = row - window.getRow();
        
        windowCell.window = window;
        windowCell.xInsideWindow = xInsideWindow;
        windowCell.yInsideWindow = yInsideWindow;
      }
    }
    
    return(windowCell);
  }
  
  public boolean _isWindowCellSelectedInsideInputCampo(WindowCell windowcell, boolean isAveOnly)
  {
    boolean onWindowCampo = false;
    
    if (windowcell != null)
    {
      if (windowcell.window != null)
      {
        try
        {
          // The arrays are indexed row first, then column; an index out of range throws, is
          // caught, and gives false.
          int modeSelected = windowcell.window.modes[windowcell.yInsideWindow][windowcell.xInsideWindow];
          int typeSelected = windowcell.window.types[windowcell.yInsideWindow][windowcell.xInsideWindow];
     
          if (isAveOnly == false)
          {
            // controllo generale su tutti i campi Ave
            if (modeSelected == 5 && (MCommonDefine.IS_AVE_MONIN(typeSelected) || MCommonDefine.IS_AVE_MONIN_SEL(typeSelected)))
              onWindowCampo = true;
          }
          else
          {
            if (modeSelected == 5 && (MCommonDefine.IS_AVE_MONIN_SEL(typeSelected)))
              onWindowCampo = true;
          }
        }
        catch (Exception ex)
        {   
        }
      }
    }
    
    return(onWindowCampo);
  }
  
  public void activeWindow(int prIndex)
  { 
    mActiveWindow = prIndex;
  }
  
  public void add(MLayer prLayer, Integer level)
  {
    mLayerManager.insert(prLayer, 3);
  }
  
  /**
   * Each button's description is looked up by key; keys with no description are logged and left
   * out of the list.
   */
  public ArrayList buttonStringToList(MWindow window)
  {
    ArrayList buttonList = new ArrayList<MButtonDescription>();
    
    for (int i = 0; i < window.buttons.size(); i++)
    {
      MWindow.MButton mButton = (MWindow.MButton)window.buttons.get(i);
      MButtonDescription button = getButtonDescription(mButton.getKeyToInt());
      
      if (button != null)
      {
        // i pulsanti 0 e 505 di tipo "I" non vengono elencati
        if (mButton.getKeyToInt() == 0 && mButton.type.equals("I"))
          continue;
        if (mButton.getKeyToInt() == 505 && mButton.type.equals("I"))
          continue;
        
        button.serverType = mButton.type;
        button.multiple   = mButton.getMultiple();
        button.corto      = mButton.face;
        button.lungo      = mButton.tooltip;
        button.number     = mButton.number;
        button.attivo     = mButton.enable;
        
        buttonList.add(button);
      }
      else
        MGlobal.writeLog("Pulsante non trovato: " + mButton.getKeyToInt());
    }
    
    return(buttonList);
  }
  
  public void changeVirtualKeyboardType(int type, boolean verificaSeModificato)
  {
    // Has no effect unless the advanced input is enabled.
    if (MDefine.IME == true)
    {
      boolean oldEdit = _isNumericInputType;
      
      // Only 78 selects the numeric keyboard; every other type, 65 included, selects the
      // non-numeric one.
      if (type == 65) //a
        _isNumericInputType = false;
      else
      if (type == 78) //n
        _isNumericInputType = true;
      else
        _isNumericInputType = false;
      
      // rigenero la tastiera se non va verificato il cambio o se il tipo è cambiato
      if (verificaSeModificato == false || (verificaSeModificato == true && (oldEdit != _isNumericInputType)))
      {
        MGlobal.writeLog("Cambio del tipo di tastiera. Tipo numerico: " + _isNumericInputType);
        restartVirtualKeyboard();
      }
    }
  }
  
  public void checkActiveWindowPosition()
  {
    MWindow currentWindow = mWindows[mActiveWindow];
    
    if (currentWindow != null)
    {
      int x = currentWindow.getXOffsetInPixel();
      int y = currentWindow.getYOffsetInPixel();
      
// The origin becomes the negation of the window offset so the active window's top-left lands at
// the view's top-left; this is not clamped by checkOrigin.
mOriginX = -x;
mOriginY = -y;
    }
    
  }
  
  public void checkOrigin()
  {   
    int maxX = MScreen.column[MScreen.getMaxColumnsVisible()];
    int maxY = MScreen.row[MScreen.getMaxRowsVisible()];
    
    int maxCols = getWidthAvailable();
    int maxRows = getHeightAvailable();
    
    // The origin is never positive, so the content never starts right of or below the view's
    // top-left corner.
    if (mOriginX > 0)
      mOriginX = 0;
    if (mOriginY > 0)
      mOriginY = 0;
    
    // The origin is kept between 0 and minus the overflow of the content over the available area.
    // Example: content 1200 px wide in an 800 px view gives minOriginX -400; content narrower than
    // the view pins the origin at 0.
    int minOriginX = (maxX - maxCols >= 0 ? -(maxX - maxCols) : 0);
    int minOriginY = (maxY - maxRows >= 0 ? -(maxY - maxRows) : 0);
    
    if (mOriginX < minOriginX)
      mOriginX = minOriginX;
    if (mOriginY < minOriginY)
      mOriginY = minOriginY;
    
    resizeBrowser();
    
    resizeImagePreview();
  }

  public void closeGuide()
  {
    closeBrowser();
  }
  
  public void closeMagicButtons()
  {
    hideMagicButtons();
  }
  
  public void closeWindow(int prIndex)
  {
    // chiudo solo l'ultima finestra aperta
    if ((prIndex == (mIndex - 1)))
    {   
      mWindows[prIndex].setVisible(false);
      
      if (MDefine.OPTIMIZE_DRAW)
        invalidate(mWindows[prIndex].getRectBounds());
      
      mIndex--;
      
      if (prIndex == 0)
      {
        // se chiudo la finestra 0 la riapro
        openWindowZero();
      }
    }
  }
  
  public void closeWindows()
  {
    // Closes from the top down to index 1, which matches the stack rule in closeWindow; window 0
    // is never closed here and is only cleared below.
    for (int i = getWindow_2(); i > 0; i--)
    {
      closeWindow(i);
    }
    
    // resetto anche la finestra zero
    if (mWindows[0] != null)
    {
      mWindows[0].clearRows(0, MScreen.MAX_ROWS - 1);
      mWindows[0].setImage(0);
      mWindows[0].setBorder(0);
      mWindows[0].setChanged(true);
      mWindows[0].setButtons("");
      mWindows[0].setTitle("");
    }
  }
  
  public void createButtonsOnCompleteButtonBar()
  {
    MWindow currentWindow = mWindows[mActiveWindow];
    
    if (currentWindow != null)
      createButtonsOnCompleteButtonBar(currentWindow);  
  }
  
  public void disableSuspend(boolean disable)
  {
    m_DisableSuspend = disable;
  }
  
  public void enableButtons(String commandString)
  {
    // The window number is the text before the first char 2; the part handed to the window starts
    // at that separator. A non-numeric prefix throws NumberFormatException.
    int x = commandString.indexOf(2);
    
    if (x != -1)
    {
      int windowNumber = Integer.parseInt(commandString.substring(0, x));
      
      setFocusedWindow(windowNumber);
      
      String newCommandString = commandString.substring(x, commandString.length());
      
      MWindow window = getWindow(windowNumber);
      int father = window.getFather();
      
      // Buttons of a child window are applied to its father's button bar instead.
      if (father == -1)
      {
        window.enableButtons(newCommandString);
        enableButtonsOnButtonBar(window);
        createButtonsOnCompleteButtonBar(window);  
      }
      else
      {
        window = getWindow(father);
        window.enableButtons(newCommandString);
        enableButtonsOnButtonBar(window);
        createButtonsOnCompleteButtonBar(window);
      }
      
      showCompleteButtonsWhenIsVisible();
    }

    // Runs whether or not the command contained a window number.
    MScreen.hideMxWebApp();
  }
  
  public void enableButtonsOnButtonBar()
  {
    MWindow window = mWindows[mActiveWindow];
    
    if (window != null)
      enableButtonsOnButtonBar(window);
  }

	public void execCommandWindowImagePreview(String cmd) {
		String token;
		StringTokenizer st;
		ArrayList list = new ArrayList();
		String delimeter = "^";
		delimeter = (MGlobal.isGestionaleGreaterThanOrEqualTo(71100)) ? "\u0001" : delimeter;
		st = new StringTokenizer(cmd, delimeter);
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			list.add(token);
		}
		if (list.size() > 0) {
			String command = (String) list.get(0);
			String str;
			if (command.equals("apri")) {
				if (list.size() >= 6) {
					try {
						openWindowImagePreview(Integer.parseInt(((String) list.get(1)).substring(2)), Integer.parseInt(((String) list.get(2)).substring(2)), Integer.parseInt(((String) list.get(3)).substring(2)), Integer.parseInt(((String) list.get(4)).substring(2)), Integer.parseInt(((String) list.get(5)).substring(2)));
					} catch (NumberFormatException e) {
					}
				}
			} else if (command.equals("invia")) {
				if (list.size() >= 4) {
					try {
						str = ((String) list.get(1)).substring(2);
						String fileName = ((String) list.get(2)).substring(2);
						fileName = MFileHandler.getInstance().convertName(fileName);
						File file = new File(fileName);
						if (file.isDirectory())
							fileName = null;
						int qualita = Integer.parseInt(((String) list.get(3)).substring(2));
						setImageWindowImagePreview(str, fileName, qualita);
					} catch (NumberFormatException e) {
					}
				}
			} else if (command.equals("chiudi")) {
				//Invio dei bounds della finestra
				int[] bounds = getBoundsWindowImagePreview();
				MIntBuffer buffer = new MIntBuffer();
				buffer.put(bounds[0] + " " + bounds[1] + " " + bounds[2] + " " + bounds[3]);
				mDispatcher.send(127, buffer);
				//Chiudo la windows
				closeWindowImagePreview();
			}
		}
	}

	protected void finalize()
		throws Throwable {
		MGlobal.writeLogInFinalize(this);
		super.finalize();
	}
	public View findFocus() {
		return super.findFocus();
	}
	public View focusSearch(int direction) {
		return super.focusSearch(direction);
	}
	public MWindow getActiveWindow() {
		return mWindows[mActiveWindow];
	}

	public MButtonDescription getButtonDescription(int tasto) {
		MButtonDescription bottoneDescrizione = getServerButtonDescription(tasto);
		if (bottoneDescrizione == null) {
			if (tasto < 0) {
				bottoneDescrizione = getClientButtonDescription(tasto);
			}
		}
		return bottoneDescrizione;
	}

	public Vector getButtons() {
		return getWindow(0).getButtons();
	}

	public MColor getCaretColor() {
		MColor color = MColor.BLACK;
		MWindow window = getActiveWindow();
		if (window != null) {
			color = window.getCaretColor();
		} 
		return color;
	}

	public int getCaretXInPixel() {
		return MScreen.column[mCaretX];
	}

	public int getCaretYInPixel() {
		return MScreen.row[mCaretY];
	}

	public MButtonDescription getClientButtonDescription(int tasto) {
		MButtonDescription descrizione = new MButtonDescription();
		descrizione.type = 1;
		descrizione.tasto = tasto;
		switch (tasto) {
			case MK_SHOW_VIRTUAL_KEYBOARD :
				descrizione.descrizione = "T";
				break;
			case MK_SHOW_BUTTONS :
				descrizione.descrizione = "P";
				break;
			case MK_SHOW_LEFT_MENU :
				descrizione.descrizione = "LM";
				break;
			case MK_SHOW_MID_MENU :
				descrizione.descrizione = "MM";
				break;
			case MK_SHOW_RIGHT_MENU :
				descrizione.descrizione = "RM";
				break;
			case MK_SHOW_ACTIVE_BUTTONS :
				descrizione.descrizione = "AB";
				break;
		}

		return descrizione;
	}

	public HashMap getContextMenuSettings() {
		return m_ContextMenuSettings;
	}

	public int getContextMenuType() {
		return m_ContextMenuType;
	}

	public void getFocusedRect(Rect r) {
		r.top = getCaretYInPixel() + mOriginY;
		r.left = getCaretXInPixel() + mOriginX;
		r.bottom = r.top + MScreen.row[1];
		r.right = r.left + MScreen.column[1];
	}

	public MWindow getFocusedWindow() {
		return mWindows[mFocusedWindow];
	}

	public static class Dimension {
		public int width;
		public int height;
		public Dimension(int w, int h) {
			width = w;
			height = h;
		}
	}

	public Dimension getGridDimension() {
		Dimension d = new Dimension(0, 0);
		d.width = MScreen.MAX_COLUMNS;
		d.height = MScreen.MAX_ROWS;
		return d;
	}

	public Dimension getGridDimensionVisibleOnScreen() {
		Dimension d = new Dimension(0, 0);
		if (isGreaterThanWindow()) {
			int maxColumns = MScreen.getMaxColumnsForZoomToWindow();
			int maxRows = MScreen.getMaxRowsForZoomToWindow();
			int fontSize = 0;
			if (MScreen.FONT_SIZE_MIN != 0)
				fontSize = MScreen.FONT_SIZE_MIN;
			else if (MScreen.FONT_SIZE_MIN_AUTO != 0)
				fontSize = MScreen.FONT_SIZE_MIN_AUTO;
			else
				fontSize = getMaxFontSizeNew(MFont.font, getWidthAvailable(), getHeightAvailable(), maxColumns, maxRows, 1);
			int fontHeight = MFont.getReferenceFontHeight(MFont.font, fontSize);
			int fontWidth = MFont.getReferenceFontWidth(MFont.font, fontSize);
			int fontLeading = MFont.getReferenceFontExtraLeading();
			int maxWidthImgColumns = getWidthAvailable() / fontWidth;
			int maxHeightImgRows = getHeightAvailable() / (fontHeight + fontLeading);
			d.width = maxWidthImgColumns;
			d.height = maxHeightImgRows;
		} else {
			d.width = MScreen.getCanvas().getWidthInColumnsAvailable();
			d.height = MScreen.getCanvas().getHeightInRowsAvailable();
		}
		Dimension dim = getGridDimension();
		if (d.width > dim.width)
			d.width = dim.width;
		if (d.height > dim.height)
			d.height = dim.height;
		return d;
	}

	public int getHeightAvailable() {
		int height = getHeight();
		if (MGlobal.application.parser.simulateChangeScreenDimension && (MGlobal.application.parser.ESC_SET_GRIGLIA_VIDEO_count % 2) == 0) {
			height = (height == 800) ? (MGlobal.application.parser.simulateFullHDScreenDimension) ? 1080 : 600 : (MGlobal.application.parser.simulateFullHDScreenDimension) ? 1920 : 800;
		}
		if (MScreen.isButtonViewVisible()) {
			height -= MScreen.getButtonView().getHeight();
		}
		return height;
	}

	public int getHeightInRowsAvailable() {
		return getHeightAvailable() / MScreen.getCellHeightWithLeading();
	}

	public int getMaxFontSize(Typeface tf, int widthAvailable, int heightAvailable, int maxColumns, int maxRows) {
		boolean found = false;
		int i = 1;
		while (!found) {
			int maxWidthImgRows = MFont.getReferenceFontWidth(tf, i) * maxColumns;
			int maxHeightImgRows = (MFont.getReferenceFontHeight(tf, i) + MFont.getReferenceFontExtraLeading()) * maxRows;
			if (maxWidthImgRows <= widthAvailable && maxHeightImgRows <= heightAvailable)
				i++;
			else {
				found = true;
			}
		}
		//Rimuovo 1 in quanto ho sforato le dimensioni
		return i - 1;
	}

	public int getMaxFontSizeNew(Typeface tf, int widthAvailable, int heightAvailable, int maxColumns, int maxRows) {
		return getMaxFontSizeNew(tf, widthAvailable, heightAvailable, maxColumns, maxRows, 1);
	}
	public int getMaxFontSizeNew(Typeface tf, int widthAvailable, int heightAvailable, int maxColumns, int maxRows, int startPosition) {
		int fontSize = (startPosition > 0) ? startPosition : 1;
		boolean isFoundBestSize = false;
		boolean isTryWithFontSizeMinimo = false;		
		boolean end = false;
		while(!end) {
			int maxWidthImgRows = MFont.getReferenceFontWidth(tf, fontSize) * maxColumns;
			int maxHeightImgRows = (MFont.getReferenceFontHeight(tf, fontSize) + MFont.getReferenceFontExtraLeading()) * maxRows;
			if (maxWidthImgRows <= widthAvailable && maxHeightImgRows <= heightAvailable) {
				isFoundBestSize = true;
				fontSize ++;
			} else {
				if (!isFoundBestSize && !isTryWithFontSizeMinimo) {
					if (startPosition > 1) {
						//La dimensione di partenza non entra: riprovo partendo da 1
						fontSize = 1;
						isTryWithFontSizeMinimo = true;
						isFoundBestSize = false;						
					} else {
						end = true;
					}
				} else {
					end = true;
				}
			}	
		}
		return fontSize - 1;
	}

	public int getOriginX() {
		return mOriginX;
	}

	public int getOriginY() {
		return mOriginY;
	}

	/*!
	 * Metodo che restituisce il MButtonDescription del tasto passato.
	 * 
	 * @param tasto key code
	 */
	public MButtonDescription getServerButtonDescription(int tasto) {
		MButtonDescription descrizione = (MButtonDescription) _buttonDescriptions.get(tasto);
		if (descrizione == null) {
			MxKeyboard.MxKey key = MxKeyboard.getMxKeyFromKeyCode(tasto);
			if (key != null) {
				String testo = key.getDescription();
				String gruppo = key.getDescription();
				descrizione = new MButtonDescription(tasto, false, false, "", "", false, testo, 0, gruppo, key.isRepeatable());
				_buttonDescriptions.put(tasto, descrizione);
			}
		}
		return descrizione;
	}

	public int getWidthAvailable() {
		int width = getWidth();
		if (MGlobal.application.parser.simulateChangeScreenDimension && (MGlobal.application.parser.ESC_SET_GRIGLIA_VIDEO_count % 2) == 0) {
			width = (width == 1280) ? (MGlobal.application.parser.simulateFullHDScreenDimension) ? 1920 : 800 : (MGlobal.application.parser.simulateFullHDScreenDimension) ? 1080 : 600;
		}
		if (MScreen.isRightButtonViewVisible()) {
			width -= MScreen.getRightButtonView().getWidth();
		}
		return width;
	}

	public int getWidthInColumnsAvailable() {
		return getWidthAvailable() / MScreen.getCellWidth();
	}

	public int getWindow_2() {
		return mIndex - 1;
	}

	public MWindow getWindow(int i) {
		try {
			return mWindows[i];
		} catch (Exception e) {
			throw new RuntimeException("Numero finestra errato: " + i + " di " + mWindows.length);
		}
	}

	public Dimension getWindowDimensionInCells(String titolo, String comandi) {
		int larghezza = 0;
		int altezza = 0;
		if (titolo != null) {
			if (titolo.length() < 1 || titolo.charAt(0) != '\u0002') {
				larghezza = titolo.length() + 2;
			}
		}
		Dimension d = new Dimension(larghezza, altezza);
		return d;
	}

	public boolean handleAltAndCtrlKey(int tasto, boolean alt_, boolean ctrl_, boolean shift_) {
		boolean gestito = true;
		if (!isBrowserVisible()) {
			if (alt_) {
				if (tasto >= KeyEvent.KEYCODE_A && tasto <= KeyEvent.KEYCODE_Z) {
					sendAltKey('a' + (tasto - KeyEvent.KEYCODE_A));
				} else {
					gestito = false;
				}
			} else {
				if (ctrl_) {
					if (tasto >= KeyEvent.KEYCODE_A && tasto <= KeyEvent.KEYCODE_Z) {
						sendCtrlKey('a' + (tasto - KeyEvent.KEYCODE_A));
					} else {
						gestito = false;
					}
				} else {
					gestito = false;
				}
			}
		} else {
			gestito = false;
		}
		if (!gestito) {
			if (ctrl_) {
				gestito = handleCtrlNumberAsFunctionKey(tasto, shift_);
			}
		}
		return gestito;
	}

	public void handleKeyFromButton(MButtonDescription bottoneDescrizione) {
		if (bottoneDescrizione != null) {
			if (bottoneDescrizione.isServerButton()) {
				sendKeyFromButton(bottoneDescrizione);
			} else {
				handleClientKeyFromButton(bottoneDescrizione);
			}
		}
	}

	public boolean handlePCKeyboard(View v, int keyCode, KeyEvent event) {
		boolean gestito = true;
		final int MAX_KEYCODE_DA_GESTIRE = 142;
		final int MIN_KEYCODE_DA_GESTIRE = 131;
		int tasto = event.getKeyCode();
		int versione = Build.VERSION.SDK_INT;
		int azione = event.getAction();
		if (azione == KeyEvent.ACTION_DOWN) {
			if (tasto == KeyEvent.KEYCODE_DPAD_CENTER) {
				sendKey("Invio");
			} else {
				if (tasto == KeyEvent.KEYCODE_MENU) {
					gestito = false;
				} else {
					if (tasto == KeyEvent.KEYCODE_TAB) {
						if (event.isShiftPressed()) {
							sendKey("Shift+Tab");
						} else {
							sendKey("Tab");
						}
					} else {
						if (tasto == KeyEvent.KEYCODE_PAGE_DOWN && versione >= Build.VERSION_CODES.GINGERBREAD) {
							if (event.isShiftPressed()) {
								sendKey("Shift+PagGiu'");
							} else {
								if (isCtrlPressed(event)) {
									sendKey("Ctrl+PagGiu'");
								} else {
									sendKey("PagGiu'");
								}
							}
						} else {
							if (tasto == KeyEvent.KEYCODE_PAGE_UP && versione >= Build.VERSION_CODES.GINGERBREAD) {
								if (event.isShiftPressed()) {
									sendKey("Shift+PagSu");
								} else {
									if (isCtrlPressed(event)) {
										sendKey("Ctrl+PagSu");
									} else {
										sendKey("PagSu");
									}
								}
							} else {
								if (tasto == KeyEvent.KEYCODE_MOVE_HOME && versione >= Build.VERSION_CODES.HONEYCOMB) {
									if (event.isShiftPressed() && isCtrlPressed(event)) {
										sendKey("Ctrl+Shift+Home");
									} else {
										if (event.isShiftPressed()) {
											sendKey("Shift+Home");
										} else {
											if (isCtrlPressed(event)) {
												sendKey("Ctrl+Home");
											} else {
												sendKey("Home");
											}
										}
									}
								} else {
									if (tasto == KeyEvent.KEYCODE_MOVE_END && versione >= Build.VERSION_CODES.HONEYCOMB) {
										if (event.isShiftPressed() && isCtrlPressed(event)) {
											sendKey("Ctrl+Shift+Fine");
										} else {
											if (event.isShiftPressed()) {
												sendKey("Shift+Fine");
											} else {
												if (isCtrlPressed(event)) {
													sendKey("Ctrl+Fine");
												} else {
													sendKey("Fine");
												}
											}
										}
									} else {
										if (tasto == KeyEvent.KEYCODE_ESCAPE && versione >= Build.VERSION_CODES.HONEYCOMB) {
											sendKey("Esc");
										} else {
											if (tasto == KeyEvent.KEYCODE_FORWARD_DEL && versione >= Build.VERSION_CODES.HONEYCOMB) {
												if (event.isShiftPressed()) {
													sendKey("Shift+Canc");
												} else {
													sendKey("Canc");
												}
											} else {
												if (tasto == KeyEvent.KEYCODE_INSERT && versione >= Build.VERSION_CODES.HONEYCOMB) {
													sendKey("Ins");
												} else {
													if (tasto >= MIN_KEYCODE_DA_GESTIRE && tasto <= MAX_KEYCODE_DA_GESTIRE && versione >= Build.VERSION_CODES.HONEYCOMB) {
														sendFunctionKey(tasto, event.isShiftPressed(), event.isAltPressed(), isCtrlPressed(event));
													} else {
														gestito = false;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			gestito = false;
		}
		if (!gestito) {
			MGlobal.writeLog("KeyCode " + tasto + " non gestito (sdk=" + versione + ")");
		}
		return gestito;
	}

	public void hideActiveFunctionButtons() {
		//L'hide lo faccio non solo se e' visible, in quanto potrebbe essere andato via, senza che lo sapessi.
		//Alla fine e' semplicemente un set visible
		MScreen.getCompleteButtonView().setVisibility(View.INVISIBLE);
	}

	public void hidePingProgress() {
		mPingWithoutRead = 0;
		MGlobal.getActivity().setProgressBarIndeterminateVisibility(false);
	}

	public void init() {
		//Layer di base: griglia, cursore, caret e toolbar
		mGrid = new MGrid();
		mGrid.setVisible(false, false);
		mLayerManager.append(mGrid);
		mCursor = new MCursor();
		mCursor.setVisible(false, false);
		mLayerManager.append(mCursor);
		mCaret = new MCaret();
		mCaret.setVisible(false, false);
		mLayerManager.append(mCaret);
		mToolbar = new Toolbar(0, 404 - toolBarHeight, 404, toolBarHeight);
		mToolbar.setVisible(false, false);
		mLayerManager.append(mToolbar);
		//Finestra zero
		mWindows[0] = new MWindow(0, 0, MScreen.getMaxColumns(), MScreen.MAX_ROWS);
		mWindows[0].setNumber(0);
		mWindows[0].setVisible(false);
		add(mWindows[0], new Integer(0));
		openWindowZero();
	}

	public void invalidate() {
		super.invalidate();
	}

	public void invalidate(int l, int t, int r, int b) {
		super.invalidate(l, t, r, b);
	}

	public void invalidate(Rect dirty) {
		//Un rettangolo vuoto non viene invalidato
		if (dirty == null || !dirty.isEmpty()) {
			_dirt = dirty;
			super.invalidate(dirty);
		}
	}

	public void invalidateWindows() {
		//Unione delle aree da ridisegnare di tutte le finestre
		Rect dirty = null;
		for (int i = mIndex - 1; i > -1; i--) {
			Rect rectToRefresh = mWindows[i].getRectToRefresh();
			Log.d("MobileDesk", i + ": " + rectToRefresh);
			if (dirty != null) {
				dirty.union(rectToRefresh);
			} else {
				dirty = rectToRefresh;
			}
		}
		Log.w("MobileDesk", "Dirty rect: " + dirty);
		if (dirty.isEmpty()) {
			invalidate(dirty);
		} else {
			Log.d("MobileDesk", "Dirty rect originale: " + dirty);
			dirty.offset(getOriginX(), getOriginY());
			Log.d("MobileDesk", "Dirty rect dopo offset: " + dirty);
			invalidate(dirty);
		}
	}

	public boolean isAdBlockedByPass() {
		return MScreen.isAdBlockedByPass();
	}
	public boolean isAdOpened() {
		return MScreen.isAdOpened();
	}
	public boolean isBrowserVisible() {
		boolean visible = false;
		if (m_MBrowser != null) {
			visible = (m_MBrowser.getVisibility() == View.VISIBLE);
		}
		return visible;
	}
	public boolean isDisableSuspend() {
		return m_DisableSuspend;
	}
	public boolean isImagePreviewFullScreen() {
		return isImagePreviewZoomSetted(8);
	}
	public boolean isImagePreviewVisible() {
		boolean visible = false;
		if (m_MImagePreview != null) {
			visible = (m_MImagePreview.getVisibility() == View.VISIBLE);
		}
		return visible;
	}
	public boolean isImagePreviewZoomDouble() {
		return isImagePreviewZoomSetted(32);
	}
	public boolean isImagePreviewZoomFree() {
		return isImagePreviewZoomSetted(64);
	}
	public boolean isImagePreviewZoomMin() {
		return isImagePreviewZoomSetted(16);
	}

	public boolean isInsideBrowser(float x, float y) {
		boolean onBrowser = false;
		if (isBrowserVisible()) {
			RectF rect = new RectF();
			rect.left = m_MBrowser.getPaddingLeft();
			rect.top = m_MBrowser.getPaddingTop();
			if (rect.left < 0) {
				rect.left = 0;
			}
			if (rect.top < 0) {
				rect.top = 0;
			}
			rect.right = m_MBrowser.getWidth();
			rect.bottom = m_MBrowser.getHeight();
			onBrowser = rect.contains(x, y);
		}
		return onBrowser;
	}

	public boolean isInsideImagePreview(float x, float y) {
		boolean onImagePreview = false;
		if (isImagePreviewVisible()) {
			onImagePreview = m_MImagePreview.isInsideBounds(x, y);
		}
		return onImagePreview;
	}

	public boolean isInsideInputCampo(float x, float y) {
		WindowCell cell = _getWindowCellSelected(x, y);
		boolean insideInputCampo = _isWindowCellSelectedInsideInputCampo(cell, false);
		return insideInputCampo;
	}

	public boolean isInsideInputCampoConSelezioneTesto(float x, float y) {
		WindowCell cell = _getWindowCellSelected(x, y);
		boolean insideInputCampo = _isWindowCellSelectedInsideInputCampo(cell, true);
		return insideInputCampo;
	}
	public boolean isTileMenuOpened() {
		return MScreen.isTileMenuOpened();
	}

	public boolean isUtileScrollScreenDown() {
		boolean isUtile = false;
		int origin = MScreen.row[MScreen.getMaxRowsVisible()];
		int screenHeight = getHeightAvailable();
		//Se sono allineato in alto, considero utile lo scroll (solo se ho piu' righe nella window rispetto alla finestra)
		if (mOriginY == 0) {
			int result = (origin - screenHeight);
			if (result < 0) {
				result = 0;
			} else {
				result *= -1;
			}
			if (mOriginY < result) {
				isUtile = true;
			}
		} else {
			isUtile = true;
		}
		return isUtile;
	}

	public boolean isUtileScrollScreenLeft() {
		boolean isUtile = false;
		int origin = MScreen.column[MScreen.getMaxColumns()];
		int screenWidth = getWidthAvailable();
		if ((origin + mOriginX) > screenWidth) {
			isUtile = true;
		} else {
			if (mOriginX > 0) {
				isUtile = true;
			}
		}
		return isUtile;
	}
	
	/**
	 * True whenever the sheet origin is shifted horizontally. With origin 0 the result depends on
	 * the comparison against the clamped overflow dx, which is never negative.
	 */
	public boolean isUtileScrollScreenRight() {
		
		boolean result = false;

		int x = MScreen.column[MScreen.getMaxColumns()];
		int width = getWidthAvailable();
		if(mOriginX == 0){
			int dx = x - width;
			if(dx<0)dx = 0;
			if (mOriginX < -dx) {
				result = true;
			}
		}
		else{
			result = true;
		}

		return result;
	}

	/**
	 * y is the pixel bottom of the last visible row. Example: y 1200, origin 0 and height 1000
	 * give true, as does any positive origin.
	 */
	public boolean isUtileScrollScreenUp() {
		boolean result = false;
		int y = MScreen.row[MScreen.getMaxRowsVisible()];
		int height = getHeightAvailable();
		if (( y+mOriginY > height ) || (mOriginY>0)) {
			result = true;
		}
		return result;
	}

	public boolean isWindowActive(MWindow win) {
		return (getWindowActive() == win);
	}

	/**
	 * True when the active window is of type 3 (combo box) and is numbered directly after win.
	 * Assumes an active window exists.
	 */
	public boolean isWindowBeforeComboBoxActive(MWindow win) {
		boolean result = false;
		MWindow wincbox = getWindowActive();
		if (wincbox != win) {
			// finestra di tipo combo box
			if (wincbox.getType() == 3) {
				if (wincbox.getNumber() == (win.getNumber() + 1)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Same rule as isWindowBeforeComboBoxActive, applied to the focused window.
	 */
	public boolean isWindowBeforeComboBoxFocused(MWindow win) {
		boolean result = false;
		MWindow wincbox = getWindowFocused();
		if (wincbox != win) {
			// finestra di tipo combo box
			if (wincbox.getType() == 3) {
				if (wincbox.getNumber() == (win.getNumber() + 1)) {
					result = true;
				}
			}
		}
		return result;
	}

	public boolean isWindowFocused(MWindow win) {
		return (getWindowFocused() == win);
	}

	/**
	 * Decodifica stringa dell'evento tastiera.
	 * 
	 * @param event
	 *            the {@link KeyEvent}.
	 * @return the string which represents the given {@link KeyEvent}.
	 */
	public String keyEventToString(KeyEvent event) {

		String strKeyEvent = "";
		String strAction = "";

		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			strAction = "Down";
			break;
		case KeyEvent.ACTION_UP:
			strAction = "Up";
			break;
		case KeyEvent.ACTION_MULTIPLE:
			strAction = "Multiple";
			break;
		default:
			strAction = "unknown";
			strAction += " (" + event.getAction() + ")";
			break;
		}

		int keyCode = event.getKeyCode();
		int unicode = event.getUnicodeChar();
		char ch = 0;
		// Control characters below 0x20 are shown as a space so the log line stays printable.
		ch = (char) unicode;
		if (ch < 0x20)
			ch = 0x20;

		// Only ACTION_MULTIPLE events carry characters here, so other events log null.
		String multiple = event.getCharacters();

		strKeyEvent = "Action: " + strAction;
		strKeyEvent += ", KeyCode: " + keyCode;
		strKeyEvent += ", CharCode: " + unicode + " (" + ch + ")";
		strKeyEvent += ", Multiple: " + multiple;
		strKeyEvent += ", Alt = " + isAltPressed(event);
		strKeyEvent += ", Ctrl = " + isCtrlPressed(event);
		strKeyEvent += ", Shift = " + event.isShiftPressed();

		int metaState = event.getMetaState();
		strKeyEvent += ", Metastate: " + metaState + " ("
				+ Integer.toBinaryString(metaState) + ")";

		strKeyEvent += ", ScanCode: " + event.getScanCode();
		strKeyEvent += ", DisplayLabel: " + event.getDisplayLabel();
		strKeyEvent += ", Number: " + event.getNumber();

		strKeyEvent += ", DeviceId: " + event.getDeviceId();

		strKeyEvent += ", Flags: " + event.getFlags();

		return strKeyEvent;
	}

	/**
	 * The code is stored before setKeyReleased runs, because the press-then-release check reads
	 * it.
	 */
	protected void keyReleased(int keyCode) {
		// memorizzo il tasto rilasciato
		keyReleased = keyCode;
		// e comunico l'avvenuto rilascio (per capire quando premuto e rilasciato in sequenza)
		setKeyReleased();
		// gestisce i tasti soft (destro e sinistro)
		if (keyReleased == MGlobal.SOFT_LEFT) {
			showLeftMenu();
		} else if (keyReleased == MGlobal.SOFT_RIGHT) {
			showRightMenu();
		}
	}
	
	public void logGestureTimeout() {
		int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
		int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
		Log.d("MobileDesk", "LONG_PRESS_TIMEOUT: " + LONG_PRESS_TIMEOUT);
		Log.d("MobileDesk", "TAP_TIMEOUT: " + TAP_TIMEOUT);
		Log.d("MobileDesk", "DOUBLE_TAP_TIMEOUT: " + DOUBLE_TAP_TIMEOUT);
	}

	public void logKeyEvent(String header, KeyEvent event) {
		if (MDefine.DEBUG) {
			String str = header + ": " + keyEventToString(event);
			MGlobal.writeLog(str);
		}
	}
	
	/**
	 * col and row are absolute sheet coordinates and must fall inside the active window, since
	 * they index its modes and types arrays.
	 */
	public void moveCaret(int col, int row) {
		MWindow win = getActiveWindow();
		if (win != null) {
			// x e y indicano la posizione rispetto al form
			int x = col - win.getColumn();
			int y = row - win.getRow();
			// se il carattere di destra ha il carattere monetario
			// allora sposta il cursore di una colonna a sinistra
			if (win.modes[y][x] == 5) {
				if (MCommonDefine.IS_AVE_SHIFT_F2(win.types[y][x])
						|| MCommonDefine.IS_AVE_SHIFT(win.types[y][x])){
					// The cell type is still read at the original x after the caret moves one
					// column left.
					col--;
				}
			}
			// $AVE monetary output mask 
			if ( MCommonDefine.IS_AVE_MONFLAG(win.types[y][x]) ) 
				this._isCaretInsideCellWithCaretVisible = false; 
			else 
				this._isCaretInsideCellWithCaretVisible = true; 
		}
		this.mCaretX = col;
		this.mCaretY = row;
		// Clamped after the monetary shift, so col 0 shifted to -1 ends at 0. The valid range is 0
		// to column.length-1, and likewise for rows.
		if (mCaretX < 0)
			mCaretX = 0;
		else if (mCaretX > MScreen.column.length - 1)
			mCaretX = MScreen.column.length - 1;
		if (mCaretY < 0)
			mCaretY = 0;
		else if (mCaretY > MScreen.row.length - 1)
			mCaretY = MScreen.row.length - 1;
		// ridimensiona il cursore
		resizeCaret();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		boolean handled = true;

		// controllo il risultato
		switch (requestCode) {

		case 10:
		case 11:
		case 12:
		case 13:
		{
			// ritorno al chiamante non ancora eseguito
			handled = false;
			// supportato solo per Mex WebApp
			if (resultCode == Activity.RESULT_OK) {
				if ((intent != null)) {
					Uri uri = intent.getData();
					if (uri != null) {
						// supportato solo per Mex WebApp
						if(MGlobal.getActivity().isMxWebAppVisible()) {
							((MWebView) MScreen.getMxWebAppView()).returnUriToInputFileFromIntent(
									uri, requestCode);
							handled = true;
						}
					}
				} else if (requestCode == 11) {
					Object uri = null;
					if (MGlobal.getActivity().isMxWebAppVisible()) {
						intent = ((MWebView) MScreen.getMxWebAppView())
								.getIntentStartedFromInputFile();
						if (intent != null) {
							Bundle extras = intent.getExtras();
							if (extras != null) {
								uri = extras.get("output");
							}
						}
					}
					if (uri != null && uri instanceof Uri) {
						((MWebView) MScreen.getMxWebAppView())
								.returnUriToInputFileFromIntent(uri, requestCode);
						handled = true;
					}
				}
			}
			// Every path that did not pass a Uri still answers the web view, with null, so its
			// pending request is closed.
			if(!handled && MGlobal.getActivity().isMxWebAppVisible()) {
				((MWebView) MScreen.getMxWebAppView())
						.returnUriToInputFileFromIntent(null, requestCode);
			}
			break;
		}
		
		// Barcode result. The scanned text is typed into the session as if it came from the
		// keyboard.
		case 5:
			Log.d("MobileDesk", "Orientation after intent: "
					+ MGlobal.getDisplayInfo(false));
			if (resultCode == Activity.RESULT_OK && intent != null) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				Log.d("MobileDesk", "Barcode scan: '" + contents + "' ("
						+ format + ")");
				sendUnicode(contents);
				handled = true;
			} else
				handled = false;
			break;
		// Any other request code only opens an alert. On OK with a data Uri, the converted file
		// path is also stored as the intent's return value.
		default:	
			String message = "Mancata gestione del risultato (richiesta = "+requestCode+", risultato = "+resultCode+", intent = "+intent+")";

			if(resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					Uri uri = intent.getData();
					if (uri != null) {
						// per convertire una URI in "file://...." usare il codice:
						String filePath = MGlobal.convertUriToFilePath(uri);
						message+="\n\n"+"File path:"+"\n"+filePath;
						// per passare il dato di ritorno:
						MobileDeskActivity.getMIntent().setReturnIntentValue(filePath);		
					} 			
				} 
			} 
			
			MobileDeskApp.showAlert("Applicazione esterna",message,false,true,true);
			handled = false;
			
		}

		// Results the user cancelled are not logged, even when they were not handled.
		if (!handled && resultCode != Activity.RESULT_CANCELED) {
			logOnActivityResult(requestCode, resultCode, intent);
		}
		
	}
	
	
	/*
	 * onActivityResultNewThreadWithSynch
	 */
	public void onActivityResultNewThreadWithSynch(final int requestCode,
			final int resultCode, final Intent intent) {
		// Runs on a new thread, so the caller, normally the UI thread, does not wait for the
		// synchronised handling.
		new Thread() {
			@Override
			public void run() {
				onActivityResultWithSynch(requestCode, resultCode, intent);
			}
		}.start();
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onCheckIsTextEditor()
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		// Reporting false keeps the view from being treated as a text editor, independent of the
		// connection built below.
		return false;
	}
	
	/**
	 * onContextItemSelected
	 */
	public void onContextItemSelected(MenuItem item) {
		// azioni dipendenti dal tipo di selezione
		if (item.getTitle().equals("Apertura menu")) {
			sendShF10();
		} else if (item.getTitle().equals("Apertura pulsanti Magic")) {
			showMagicButtons();
		} else if (item.getTitle().equals("Sospensione sessione")) {
			// conferma sospensione
			MGlobal.application.showConfirmDialogInUiThread("Richiesta sospensione", "Eseguire la sospensione?",
					new Runnable() {
						@Override
						public void run() {
							sendSuspendSession();
						}
					});						
		} else if (item.getTitle().equals("Chiusura sessione")) {
			sendCtrlF();
		} else if (item.getTitle().equals("Seleziona")) {
			showCursorWithShiftForSelectText();
		} else if (item.getTitle().equals("Copia")) {
			sendCtrlC();
		} else if (item.getTitle().equals("Taglia")) {
			sendCtrlX();
		} else if (item.getTitle().equals("Incolla")) {
			sendCtrlV();
		} else if (item.getTitle().equals("Svuota clipboard")) {
			ClipboardManager clipboard = (ClipboardManager) MGlobal
					.getActivity().getSystemService(
							Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				CharSequence cBuffer = clipboard.getText();
				if (cBuffer != null) {
					// The clipboard is cleared only when it holds text.
					if (cBuffer.length() > 0)
						clipboard.setText(null);
				}
			}
		} else if (item.getTitle().equals("Aiuto")) {
			// Help goes to the web view when it is showing and to the session otherwise.
			if (MGlobal.getActivity().isMxWebAppVisible())
				((MWebView) MScreen.getMxWebAppView()).sendF1();
			else
				sendF1();
		} else if (item.getTitle().equals("Manuale utente")) {
			if (MGlobal.getActivity().isMxWebAppVisible())
				((MWebView) MScreen.getMxWebAppView()).sendShF1();
			else
				sendShF1();
		} else if (item.getTitle().equals("Videoguida")) {
			sendCtrlI();
		} else if (item.getTitle().equals("Ricerca documentale")) {
			sendCtrlD();
		} else if (item.getTitle().equals("Screenshot")) {
			takeScreenshot();
		} else if (item.getTitle().equals("Bar code scanner")) {
			scanBarCode();
		} else if (item.getTitle().equals("Informazioni su")) {
			sendF1();
		} else if (item.getTitle().equals("Adatta alla pagina")) {
			setImagePreviewToFullScreen();
		} else if (item.getTitle().equals("Riduci al minimo")) {
			setImagePreviewToZoomMin();
		} else if (item.getTitle().equals("Invia")) {
			sendFileFromImagePreview();
		} else if (item.getTitle().equals("Apri con")) {
			viewFileFromImagePreview();
		} else if (item.getTitle().equals("Informazioni")) {
			showImageInfo(item.getTitle().toString());
		} else if (item.getTitle().equals("Mostra/Nascondi griglia")) {
			toggleDebugGrid();
		} else if (item.getTitle().equals("Apri pagina Web default")) {
			openWebPageDefault();
		} else if (item.getTitle().equals("Apri pagina Web custom")) {
			openWebPageCustom();
		} else if (item.getTitle().equals("Analisi AD")) {
			showAD();
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

		logEditorInfo("dopo ingresso",true,outAttrs);		

		if (!MDefine.IME) {
			
			// TYPE_NULL keeps the soft keyboard in raw key-event mode instead of text editing.
			outAttrs.inputType = InputType.TYPE_NULL;
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

		} else {
			
			if (_isNumericInputType) {
				// Numeric fields accept a sign and a decimal separator, so values such as -12.50
				// can be typed.
				outAttrs.inputType = InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL;
			} else {
				outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
				outAttrs.inputType = MGlobal
						.getInputTypeForNoTextPrediction(outAttrs.inputType);
			}
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			

		}
		
		logEditorInfo("dopo cambiamento",true,outAttrs);		
		
		logEditorInfo("dopo patch",true,outAttrs);		

		// With IME enabled the view supplies its own connection. Otherwise it keeps the View
		// default together with TYPE_NULL, so the keyboard sends plain key events.
		InputConnection ic;
		if (MDefine.IME) {
			ic = new MCanvasInputConnection(this, false);
		} else {
			ic = super.onCreateInputConnection(outAttrs);
		}
		logEditorInfo("dopo onCreateInputConnection",true,outAttrs);		
		MGlobal.writeLog("InputConnection: " + ic);
		
		return ic;
	}
	
	/*
	 * onDraw()
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(final Canvas canvas) {
		// confronta l'area delimitata da ridisegnare in canvas
		// (passata in precedenza tramite chiamata a invalidate(Rect))
		canvas.getClipBounds().equals(_dirt);

		// resetta l'area dello screen da ridisegnare (serve per
		// indicare/valutare se il ridisegno dell'intero schermo era dovuto solo
		// ad una parziale animazione
		_dirt = null;

		Paint paint = new Paint();

		// imposta il tipo di carattere e la dimensione
		// usando sempre carattere monospaziato
		paint.setTypeface(MFont.font);
		paint.setTextSize(MFont.fontSize);

		// disegna il fondo colorato
		// imposta lo stile di disegno del background
		paint.setStyle(Paint.Style.FILL);

		// recupero il colore principale di sfondo
		MColor.getMainBackgroundColor();

		MColor clrNorm = MColor.CLR_CNORM_APP_S[1];
		// verificare se il colore di sfondo desktop PC e wap sono diversi
		MColor cInvio = MColor.CLR_CNORM_APP_SEND[1];
		// The two colours are compared through toString. Equal colours give a flat fill; different
		// ones give a vertical gradient over the whole view.
		if (clrNorm.toString().equals(cInvio.toString())) {
			// SFONDO FISSO
			paint.setColor(clrNorm.getRGB()); 
			canvas.drawPaint(paint);
		} else {
			// SFONDO SFUMATO
			Drawable drawable = MTheme.getGradientVertical(0, clrNorm, cInvio);
			drawable.setBounds(new Rect(0, 0, getWidth(), getHeight())); //l,t,r,b
			drawable.draw(canvas);
		}
		// disegna i bottoni in stampa
		
		ButtonTableLayout navView = MScreen.getNavigatorView();
		// The navigator view is painted here in this canvas's coordinates. Example: navigator at
		// window y 900 and this view at window y 100 gives a translate of 800. save/restore keeps
		// that shift away from the layer painting below.
		canvas.save();
		int[] xy;
		xy = new int[2];
		navView.getLocationInWindow(xy);
		int nX=xy[0];
		int nY=xy[1];
		View drawBorderView = this;
		int[] xy2;
		xy2 = new int[2];
		drawBorderView.getLocationInWindow(xy2);
		nX -= xy2[0];
		nY -= xy2[1];
		nX -= 0;
		nY -= 0;
		canvas.translate(nX, nY);
		navView.draw(canvas);
		canvas.restore();
		
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float fontSpace = -fontMetrics.ascent + fontMetrics.descent;
		float fontSpaceEx = fontMetrics.leading + fontSpace;
		float offsetY = getHeight()/2;
		MColor clrText = new MColor(0,0,0);
		String txt = getWidth()
				+ " x " + getHeight();
		txt += " - " + getParent();

		paint.setColor(clrText.getRGB()); // nero

		paint.setColor(new MColor(128,128,128).getRGB());
		
		// Layers are painted last, so they cover the background and the navigator buttons.
		mLayerManager.paint(canvas, 0, 0);
		
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

	}

	/**
	 * onOptionsItemSelected
	 */
	public void onOptionsItemSelected(MenuItem item) {
		// azioni dipendenti dal tipo di selezione
		if (item.getTitle().equals("Tasti funzione attivi")) {
			// mostra/nasconde i bottoni di funzione
			if (MScreen.isCompleteButtonViewVisible())
				hideActiveFunctionButtons();
			else
				showActiveFunctionButtons();
		} else if (item.getTitle().equals("Tasti funzione")) {
			showFunctionKeys(item);
		} else if (item.getTitle().equals("Tastiera virtuale")) {
			showVirtualKeyboard();
		} else if (item.getTitle().equals("Menu Brileria")) {
			// Mex WebApp?
			if (MGlobal.getActivity().isMxWebAppVisibleOrOnStack()) {
				// forza un ritorno alla visualizzazione precedente
				if (!MGlobal.getActivity().isMxWebAppVisible())
					MGlobal.getActivity().returnToPreviousView();
				// comando di apertura menu
				MScreen.execCmdMxWebApp(7);
				// invia ShF10 per eseguire anche il menu Mexal in Mex WebApp
				sendShF10();
			} else {
				// Tile app?
				if (MGlobal.getActivity().isTileMenuVisible()) {
					// tasto di apertura menu
					MScreen.sendTileMenuMexalKey(622);
				} else
					sendShF10();
			}
		} else if (item.getTitle().equals("Sospensione sessione")) {
			MGlobal.application.showConfirmDialogInUiThread("Richiesta sospensione", "Eseguire la sospensione?",
					new Runnable() {
						@Override
						public void run() {
							sendSuspendSession();
						}
					});	
		} else if (item.getTitle().equals("Chiusura sessione")) {
			// Mex WebApp?
			if (MGlobal.getActivity().isMxWebAppVisibleOrOnStack()) {
				// forza un ritorno alla visualizzazione precedente
				if (!MGlobal.getActivity().isMxWebAppVisible())
					MGlobal.getActivity().returnToPreviousView();
				// comando di chiusura programma
				MScreen.execCmdMxWebApp(6);
			} else {
				// Tile app?
				if (MGlobal.getActivity().isTileMenuVisible()) {
					// comando di chiusura programma
					MScreen.sendTileMenuMexalKey(6);
				} else
					sendCtrlF(); // ctrl-f
			}
		} else if (item.getTitle().equals("Impostazioni")) {
			showSettings(item);
		}
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		if(MDefine.DEBUG_SCREEN_ROTATION) {
			MGlobal.writeLogAlways(String.valueOf(getClass())+": "+oldw+" x "+oldh+" -> "+w+" x "+h);
		}

		// aggiorna la dimensione dello schermo
		MGlobal.screenWidth = w;
		MGlobal.screenHeight = h;
		// controlla l'attivazione del bottone destro in funzione del cambiamento dell'altezza
		if (MScreen.getRightButtonView().getVisibility() != View.GONE) {
			if (MGlobal.screenWidth > MGlobal.screenHeight) {
				MScreen.getRightButtonView().setVisibility(
						android.view.View.VISIBLE);
			} else {
				MScreen.getRightButtonView().setVisibility(
						android.view.View.INVISIBLE);
			}
		}

		// cambia l'altezza in funzione di quella dello schermo
		if (MScreen.isLayoutVisible()) {
			// Button Bars
			MScreen.layoutButtonBar(MScreen.getButtonView());
			MScreen.layoutRightButtonBar(MScreen.getRightButtonView());
			MScreen.layoutCompleteButtonBar(MScreen.getCompleteButtonView(),
					MGlobal.buttonHeight);
			MScreen.layoutCompleteButtonBar(MScreen.getMagicButtonView(),
					MGlobal.buttonHeight);
			// Bottoni di funzione: azzera il padding superiore
			MButtonBar mBar = MScreen.getCompleteButtonView();
			mBar.setPadding(mBar.getPaddingLeft(), 0,
					mBar.getPaddingRight(), mBar.getPaddingBottom());
			mBar = MScreen.getMagicButtonView();
			mBar.setPadding(mBar.getPaddingLeft(), 0,
					mBar.getPaddingRight(), mBar.getPaddingBottom());
		}

		zoomToWindow();
		resizeCaret();
		updateAfterRotation();

		// orientamento schermo, aggiorna il layout dopo il cambiamento
		if ((oldw != 0) && (oldh != 0)) {
			// controlla se le dimensioni sono cambiate veramente
			if ((w != oldw) || (h != oldh)) {
				// il post esegue il codice il prima possibile
				post(new Runnable() {
					@Override
					public void run() {
						if (MDefine.DEBUG_SCREEN_ROTATION) {
							MGlobal.writeLogAlways(String.valueOf(MScreen.getLayout().getClass())+" requestLayout()");
						}
						// informa il layout contenitore, che la sua vista e'
						// cambiata e ha bisogno di ridisegnarsi
						MScreen.getLayout().requestLayout();
					}
				});

			}
		}
	}

	/**
	 * Same zoom, caret and rotation update as onSizeChanged, without touching the screen globals
	 * or the button bars.
	 */
	public void onSizeChangedNew(int w, int h, int oldw, int oldh) {
		
		zoomToWindow();
		resizeCaret();
		updateAfterRotation();
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	public void openMagicButtons() {
		showMagicButtons();
	}
	
	public void openWindow(int windowIndex, int column, int row, int columns,
            int rows, MColor palette, int border, boolean visible, int parent, String title) {
    	final String methodName = "openWindow(): ";
		
		int oldvalue = mIndex;
		boolean createLayer = false;
		boolean viewIsChanged = false;
		boolean appendWindow = true;

		if (windowIndex > mWindows.length - 1) {
    		MGlobal.writeLog(methodName + "indice " + windowIndex
    					   + " maggiore del massimo " + (mWindows.length - 1));
    		return;
    	}
    	
    	if (windowIndex > mIndex) {
    		MGlobal.writeLog(methodName + "indice " + windowIndex
    				   + " maggiore del previsto " + mIndex);
    		return;
    	} 
    	
    	if (windowIndex <= mIndex - 1) {
    		// E' lecito riaprire una window gia' aperta!
    		MGlobal.writeLog(methodName + "indice " + windowIndex
    				   + " minore del previsto " + mIndex);
    		// Nasconde la window prima di riutilizzarla.
    		mWindows[windowIndex].setVisible(false);
    		mIndex = windowIndex;
    		appendWindow = false;
    		createLayer = false;
    		viewIsChanged = true;
    	}

		// Verifica se la window e' da creare.
		if (mWindows[mIndex] == null) {
			// Crea una window.
			mWindows[mIndex] = new MWindow(0, 0, MScreen.getMaxColumns(), MScreen.MAX_ROWS);
			mWindows[mIndex].setVisible(false);
			// Aggiunge la window al contesto.
			add(mWindows[mIndex], new Integer(mIndex));
			createLayer = true;
			viewIsChanged = true;
    	}
	    // Imposta il bound della window.
		int posX = MScreen.column[column];
		int posY = MScreen.row[row];
		int columnCount = MScreen.column[columns];
		int rowCount = MScreen.row[rows];
    	mWindows[mIndex].setBounds(posX, posY, columnCount + posX, rowCount + posY);
    	mWindows[mIndex].setBorder(border);
    	mWindows[mIndex].setPosition(column, row);
    	int oldRows = mWindows[mIndex].getRows();
    	int oldColumns = mWindows[mIndex].getColumns();
    	mWindows[mIndex].setDimension(columns, rows);
		// Una window chiusa viene solo svuotata, una riaperta o nuova viene reinizializzata
		// con le nuove dimensioni.
		if (!viewIsChanged) {
   			MGlobal.writeLog(methodName + "riuso finestra chiusa");
   			mWindows[mIndex].clear();
		} else {
			if (!createLayer) {
   				MGlobal.writeLog(methodName + "riuso finestra aperta ("
   						+ oldRows + " x " + oldColumns + " -> " + rows + " x " + columns + ")");
			} else {
				MGlobal.writeLog(methodName + "azzera nuova finestra ("
						+ oldRows + " x " + oldColumns + " -> " + rows + " x " + columns + ")");
			}
			mWindows[mIndex].clear(oldRows, oldColumns, rows, columns);
		}
		mWindows[mIndex].setType(parent);
		mWindows[mIndex].setTitle(title);
		mWindows[mIndex].setChanged(false);
		mWindows[mIndex].setNumber(windowIndex);
		mWindows[mIndex].setImage(0);
		mWindows[mIndex].setBackgroundImage(null);
		mWindows[mIndex].setNumber(windowIndex);
		if (MDefine.OPTIMIZE_DRAW)
			mWindows[mIndex].setVisibleNotUsable(true);
		if (windowIndex == mIndex && appendWindow) {
			mIndex++;
		} else {
			mIndex = oldvalue;
		}
	}

	public void openWindow2(int windowIndex, int column, int row, int columns,
            int rows, int[] palette, boolean visible, int parent, String title) {
		mOriginX = column;
		mOriginY = row;
	}
	
	
	public void openWindowZero() {
		int height = MScreen.MAX_ROWS;
		int width = MScreen.getMaxColumns();
		openWindow(0, 0, 0, width, height, MColor.CLR_A_P, 0, true, 1, "");
	}
	
    protected void pointerReleased(int x, int y) {
    	if (mToolbar.isVisible() && isInsideLayer(x, y, mToolbar)) {
    		mToolbar.pointerReleased(x, y);
    	} else {
    		showActiveFunctionKeys("Tasti funzione attivi");
    		return;
    	}
    }

    public void prepareMenuFunctionKeys() {
     }	

	public void prepareSmallMenu(ContextMenu menu) {
		boolean sprixMode = MDefine.SPRIX_MODE;
		
		if (getContextMenuType() == 1) {
			if (!sprixMode) {
				menu.clear();
				// Gestione pulsante mobile per Server AD
				if (isAdOpened() && !this.isAdBlockedByPass())
					menu.add("Analisi AD");
				if (magicButtons != null && magicButtons.size() > 0)
					menu.add(CONTEXT_MENU_OPEN_MAGIC_BUTTONS);
				
				// Applicazione MxWebApp
				if (MGlobal.getActivity().isMxWebAppVisible()) {
		    		menu.add("Aiuto");
		    		menu.add("Manuale utente");
				} else {
					if (!isBrowserVisible()) {
						HashMap contextMenuSettings = getContextMenuSettings();
						if (contextMenuSettings != null && contextMenuSettings.get(1) != null) {
							menu.add("Seleziona");
							menu.add("Copia");
							if (contextMenuSettings.get(2) != null) {
								menu.add("Taglia");
							}
							boolean clipboardHasText = false;
							try {
								ClipboardManager clipboard =
										(ClipboardManager) MGlobal.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
								if (clipboard != null) {
									// Il paste e' disponibile solo se C'E' effettivamente qualcosa da incollare!
									CharSequence text = clipboard.getText();
									clipboardHasText = (text != null && text.length() > 0);
								}
							} catch (Exception e) {
							}
							if (clipboardHasText) {
								menu.add("Incolla");
							}
						}
						menu.add("Aiuto");
			    		menu.add("Manuale utente");
			    		if (MGlobal.isVideoguidaAttiva) menu.add("Videoguida");
			    		if (MGlobal.isRicercaDocumentaleAttiva) menu.add("Ricerca documentale");
					} else {
						menu.add("Informazioni su");
					}
				}
			} else {
				menu.clear();
				menu.setHeaderTitle("Tasti funzione attivi");
	    		showActiveFunctionKeysInSprixMode(menu);
			}
		} else if (getContextMenuType() == 2) {
			menu.clear();
			menu.setHeaderTitle(m_MImagePreview.getTitle());
			menu.add("Adatta alla pagina");
			menu.add("Riduci al minimo");
			menu.add("Invia");
			menu.add("Apri con");
			menu.add("Informazioni");
			
		}else {
			menu.clear();
		}
		
	}

	
	/**
     * Ridisegna le finestre 
     */
    public void refresh() {
		resizeWindows();
		resizeCaret();
    	resizeToolbar();
    }
    
	/**
     * Ridispone le barre dei pulsanti dopo una rotazione
     */
    public void refreshButtonBarAfterRotationProblem() {
    	MScreen.layoutButtonBar(MScreen.getButtonView());
    	MScreen.layoutRightButtonBar(MScreen.getRightButtonView());
    	updateButtonBarAfterRotation();
    }

    public void refreshTextInTitleBar() {
    	setTextInTitleBar(applicationTitleFromServer);
    }

    public void refreshWindows() {
    	// Effettua il refresh di tutte le window, partendo della ultima.
    	for (int i = mIndex - 1; i > -1; i--)
    		mWindows[i].refresh();
    }
    
	
    /**
     * Ridisegna le finestre
     */
    public void resizeWindows() {
    	// Effettua il resize di tutte le window, partendo della ultima.
    	for (int i = mIndex - 1; i > -1; i--)
    		mWindows[i].refreshBounds();
    }
	
    
	/**
     * Ridisegna il cursore
     */
    public void refreshCaret() {
		int left = MScreen.column[mCaretX] + mOriginX;
		int top = MScreen.row[mCaretY] + mOriginY;
		int width = MScreen.cellWidth; 
		int height = MScreen.cellHeight;
		
		MGlobal.m_Canvas.repaint(
				left, 
				top,
				width, 
				height);
    }
    
    /**
     * Ridisegna il cursore
     */
    public void refreshCursor() {
    	if (mCursor != null) {
    		RectF rect = mCursor.getRectFBounds();
    		if (rect != null) {
    			MGlobal.m_Canvas.repaint((int)rect.left, (int)rect.top,
						(int) (rect.right - rect.left) + 2,
						(int) (rect.bottom - rect.top) + 2);

    		}
    	}
	}
    
	public void releaseResources() {
    	mDispatcher = null;
    	timerCaret.removeCallbacks(timerCaretRunnable);
    	timerCaret = null;
    }
    
    // Ridisegna un'aria di schermo
    public void repaint(int left, int top, int width, int height) {
    	invalidate(left, top, left + width, top + height);
    }
    
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		return super.requestFocus(direction, previouslyFocusedRect);
	}

    public void resizeCaret() {
    	if (mCaret != null) {
		    mCaret.setBounds(
		    		MScreen.column[mCaretX], 
		    		MScreen.row[mCaretY], 
		    		MScreen.cellWidth, 
		    		MScreen.cellHeight);
		    resizeCursor();
    	}
    }

    public void resizeCursor() {
    	// La posizione della coda del cursore deve essere sotto alla posizione del cursore di "base"!
    	mCursor.setBounds(
		    		MScreen.column[mCaretX] - MGlobal.buttonWidth/2, 
		    		MScreen.row[mCaretY + 1], 
		    		MGlobal.buttonWidth, 
		    		MGlobal.buttonHeight);
    }
    
    public void resizeImagePreviewAfterRotation() {
    	if (m_MImagePreview != null && m_MImagePreview.isVisible()) {
    		setImagePreviewToZoomMin();
			scrollImagePreviewToNO();
    	}
    }
    
	public void resizeToolbar() {
		if (MGlobal.screenWidth > 0 && mToolbar != null) {
			mToolbar.x = 0;
			mToolbar.y = MGlobal.screenHeight - toolBarHeight;
			mToolbar.width = MGlobal.screenWidth;

			mToolbar.height = MGlobal.screenHeight / 15;
			
			mToolbar.setBounds(mToolbar.x, mToolbar.y, mToolbar.width, mToolbar.height);
			mToolbar.updateMenu();
			toolBarHeight = mToolbar.buttonHeight;
			
			int toolBarItemCount = 4;
			int toolBarItemWidth = MScreen.cellWidth * toolBarItemCount;
    	}
	}

	public void restartVirtualKeyboard() {
		MGlobal.writeLog("restartVirtualKeyboard");
		InputMethodManager imm = (InputMethodManager) MobileDeskActivity.m_ApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(this);
	}

    public void scrollByCaret() { 
    	// Evita di scrollare se la caret non e' visibile
    	if (isCaretVisibleOnServer) {
	    	Rect rect = new Rect();
	    	getFocusedRect(rect);
	    	requestRectangleOnScreen(rect);
    	}
    }
 
	// Swipe = scorrimento continuo
    
	public void scrollImagePreviewContinue(float x, float y) {
		setLayoutParamsForImagePreview((int) x, (int) y, true);
	}

	public void scrollImagePreviewDiscrete(float x, float y) {
		// Valutare la posizione corrente e in base all'eventuale scrolling manda ad un angolo diverso

		int currentPosition = getImagePreviewCurrentPosition();
		
		switch (currentPosition) {
		case 1: // nord-ovest
			if (Math.abs(x) > Math.abs(y) && x > 0)	scrollImagePreviewToNE();
			else if (Math.abs(x) < Math.abs(y) && y > 0) scrollImagePreviewToSO();
			break;
		case 2: // nord-est
			if (Math.abs(x) > Math.abs(y) && x < 0)	scrollImagePreviewToNO();
			else if (Math.abs(x) < Math.abs(y) && y > 0) scrollImagePreviewToSE();
			break;
		case 3: // sud-ovest
			if (Math.abs(x) > Math.abs(y) && x < 0)	scrollImagePreviewToSO();
			else if (Math.abs(x) < Math.abs(y) && y < 0) scrollImagePreviewToNE();
			break;
		case 4: // sud-est
			if (Math.abs(x) > Math.abs(y) && x > 0)	scrollImagePreviewToSE();
			else if (Math.abs(x) < Math.abs(y) && y < 0) scrollImagePreviewToNO();
			break;
		default:
			break;
		}
	}

	public void sendChar(int asciiCode) {
		MGlobal.writeLog("Invio codice carattere " + asciiCode);
		mDispatcher.sendKeyboard(asciiCode);
	}

	public void sendCtrlC() {
		sendKey("Ctrl+C");
	}
	
	public void sendCtrlD() {
		sendKey("Ctrl+D");
	}
	
	public void sendCtrlF() {
		sendKey("Ctrl+F");
	}

	public void sendCtrlI() {
		sendKey("Ctrl+I");
	}
	
	public void sendCtrlT() {
		sendKey("Ctrl+T");
	}
	
	public void sendCtrlV() {
		sendKey("Ctrl+V");
	}
	
	public void sendCtrlX() {
		sendKey("Ctrl+X");
	}

	public void sendDownArrow() {
		sendKey("Giu'");
	}

	public void sendF1() {
		sendKey("F1");
	}
	
	public void sendF1DopoF1() {
		// Chiude la finestra WEB
		mDispatcher.sendChiudiF1();
		
		// Costruisce la stringa per fare il send
		MIntBuffer buffer = new MIntBuffer();
		buffer.delete();
		buffer.put(0x1B);
		buffer.put('i');
		buffer.put("0");
		buffer.put(0);
		mDispatcher.send(12, buffer);
	}

	public void sendKey(String keyName) {
		sendKey(keyName, true);
	}
	
	public void sendKey(String keyName, boolean hideCaret) {
		if (! isBrowserVisible()) {
			int[] virtualKeyCodes = MxKeyboard.getBytesFromKeyName(keyName);
			if (virtualKeyCodes != null && virtualKeyCodes instanceof int[]) {
				if (((int[])virtualKeyCodes).length > 0) {

					MIntBuffer buffer = new MIntBuffer();
					buffer.put((int[]) virtualKeyCodes);
					if (buffer.length() != 0) {
						MGlobal.writeLog("Invio tasto funzione '" + keyName + "'");
						mDispatcher.send(12, buffer);
						if (hideCaret) showCursor(false);
					}
				} else if (keyName.equals("Ctrl+Spazio")) {
					toggleDebugGrid();
				}
			}
		} else {
			m_MBrowser.sendKey(keyName);
		}
	}
	
	// Stessa cosa di sopra ma i dati arrivano con una struttura dati.
	public void sendKeyFromButton(MButtonDescription buttonDescription) {
		if (buttonDescription != null) {
			sendKey(buttonDescription.vk_string);
		}
	}

	public void sendKeyFromMagicButton(MagicButtonDescription buttonDescription) {
		if (buttonDescription != null) {
			if (! isBrowserVisible()) {
				mDispatcher.sendLeftMagicButton(buttonDescription.getX(), buttonDescription.getY());
			}
		}
	}

	public void sendLeftArrow() {
		sendKey("Sinistra");
	}
	
	public void sendLeftArrowWithoutHideCursor() {
		boolean shiftForSelectText = false;
		
		if (mCursor != null) shiftForSelectText = mCursor.isShiftForSelectTextEnabled();
		
		if (shiftForSelectText) {
			sendKey("Shift+Sinistra", false);
		} else {
			sendKey("Sinistra", false);
		}
	}

	public void sendLeftMouseInPixel(float left, float top) {
		// Ai fini dei calcoli va conteggiato l'origine che si sta usando, altrimenti scatta nella posizione sbagliata!!! 
		int x = (int) ((left - getOriginX()) / MScreen.cellWidth);
		int y = (int) ((top - getOriginY()) / (MScreen.cellHeight + MScreen.leading));
		if (! isGridVisible()) {
			// Il click dentro al browser visibile non viene inviato al server.
			if (! isBrowserVisible() || isBrowserVisible() && ! isInsideBrowser(left, top)) {
				sendLeftMouse(x + 1, y + 1);
			}
		} else {
			// Con la griglia di debug visibile non manda il left mouse al server,
			// ma visualizza le informazioni della cella selezionata.
			MWindow window = getWindowSelected(left - getOriginX(), top - getOriginY());
			if (window != null) { 
				showCellInfo(window, x - window.getColumn(), y - window.getRow());
			}
		}
	}

	public void sendMagicLivelloPrecedente() {
		mDispatcher.sendLeftMagicButton(92, 9);
	}

	public void sendMagicPrimoLivello() {
		mDispatcher.sendLeftMagicButton(91, 9);
	}

	public void sendPageDown() {
		sendKey("PagGiu'");
	}

	public void sendPageUp() {
		sendKey("PagSu");
	}

	public void sendRightArrow() {
		sendKey("Destra");
	}
	
	public void sendRightArrowWithoutHideCursor() {
		boolean shiftForSelectText = false;
		
		if (mCursor != null) shiftForSelectText = mCursor.isShiftForSelectTextEnabled();
		
		if (shiftForSelectText) {
			sendKey("Shift+Destra", false);
		} else {
			sendKey("Destra", false);
		}
	}
	
	public void sendShF1() {
		sendKey("Shift+F1");
	}

	public void sendShF10() {
		sendKey("Shift+F10");
	}
	
	public void sendSuspendSession() {

    	MIntBuffer buffer = null;

    	buffer = new MIntBuffer();
    	buffer.put(15);
    	buffer.put(1);
    	mDispatcher.send(2, buffer);
    	
	}

	public void sendUpArrow() {
		sendKey("Su");
	}

	public void setApplicationTitle(String value) {

		boolean ok = false;
		String applicationTitle = "";
		
		StringBuffer moduloString = new StringBuffer(value.length());
		StringBuffer aziendaString = new StringBuffer(value.length());
		
		int i;
		
		for (i = 0; i < value.length() && value.charAt(i) != '\u0002'; i++) {
			moduloString.append(value.charAt(i));
		}
		for (i = i + 1; i < value.length() && value.charAt(i) != '\u0002'; i++) {
			aziendaString.append(value.charAt(i));
		}
		
		if (moduloString.length() > 0 && aziendaString.length() > 0) {
			applicationTitle = moduloString.toString() + " - " + aziendaString.toString();  
			ok = true;
		} else if (moduloString.length() > 0) {
			applicationTitle = moduloString.toString();
			ok = true;
		}  else if (aziendaString.length() > 0) {
			applicationTitle = aziendaString.toString();
			ok = true;
		}

		if (ok) {
			applicationTitleFromServer = applicationTitle;  
			setTextInTitleBar(applicationTitle);
		}
	}

    public void setBackgroundImage(int windowIndex, String name) {
    	getWindow(windowIndex).setBackgroundImage(name);
    }

	public void setButtons(int windowIndex, String data) {
		getWindow(windowIndex).setButtons(data);
	}
    
	public void setContextMenuSettings(HashMap data) {
		m_ContextMenuSettings = data;
	}
	
	public void setContextMenuType(int value) {
		m_ContextMenuType = value;
	}
	
	public void setDispatcher(MDispatcher dispatcher) {
        this.mDispatcher = dispatcher;
    }
	
    public void setFather(int windowIndex, int windowParent) {
    	getWindow(windowIndex).setFather(windowParent);
    }

	public void setFocusedWindow(int windowIndex) {
		mFocusedWindow = windowIndex;
	}

	public void setLayoutParamsForImagePreview() {
		setLayoutParamsForImagePreview(0, 0, false);
	}

    public void setLayoutParamsForImagePreview(int offsetX, int offsetY, boolean noPadding) {
        if (m_MImagePreview == null)
            return;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_MImagePreview.getLayoutParams();
        layoutParams.gravity = Gravity.TOP;

        int w_MagicButonRightSpace = 0;
        int h_MagicButonTopSpace = 0;
        if (MScreen.isRightButtonViewVisible())
            w_MagicButonRightSpace = MScreen.getRightButtonView().getWidth();
        if (MScreen.isButtonViewVisible())
            h_MagicButonTopSpace = MScreen.getButtonView().getHeight();

        if (isImagePreviewFullScreen()) {
            m_MImagePreview.setPadding(0, 0, 0, 0);
            layoutParams.width = MGlobal.screenWidth - w_MagicButonRightSpace;
            layoutParams.height = MGlobal.screenHeight - h_MagicButonTopSpace;
        } else {

            int w = m_MImagePreview.getMinBoundsWidth();
            int h = m_MImagePreview.getMinBoundsHeight();

            if (isImagePreviewZoomMin()) {
                w = w * 1;
                h = h * 1;
            }
            else if (isImagePreviewZoomDouble()) {
                w = w * 2;
                h = h * 2;
            } else if (isImagePreviewZoomFree()) {
                // parto dall immagine reale
                int zw = (int)(m_MImagePreview.getRealWidth() * m_ImagePreviewZoom);
                int zh = (int)(m_MImagePreview.getRealHeight() * m_ImagePreviewZoom);
                if (zw < 0) zw = 0;
                if (zh < 0) zh = 0;

                //imposto un massimo
                int lw = m_MImagePreview.getMaxWidthByZoom(10);
                if (lw < MGlobal.screenWidth - w_MagicButonRightSpace)
                    lw = MGlobal.screenWidth - w_MagicButonRightSpace;
                int lh = m_MImagePreview.getMaxHeightByZoom(10);
                if (lh < MGlobal.screenHeight - h_MagicButonTopSpace)
                    lh = MGlobal.screenHeight - h_MagicButonTopSpace;
                if (zh > lh) zh = lh;

                //imposto un minimo (che è la dimensione minima dell immagine)
                w = Math.max(w, zw > lw ? lw : zw);
                h = Math.max(h, zh);

                //azzero lo zoom
                m_ImagePreviewZoom = 1.0F;
            }

            int p_X = MGlobal.screenWidth - w_MagicButonRightSpace - w;
            int p_Y = MGlobal.screenHeight - h_MagicButonTopSpace - h;

            if (noPadding) {
                int[] elem = getImagePreviewPaddingBounds(w_MagicButonRightSpace, w, h_MagicButonTopSpace, h);
                int l = elem[0];
                int t = elem[1];
                int r = elem[2];
                int b = elem[3];

                //calcolo la nuovo posizione
                int _px = m_MImagePreview.getPaddingLeft() + offsetX;
                int _py = m_MImagePreview.getPaddingTop() + offsetY;
                p_X = (_px < l ? l : _px);
                p_Y = (_py < t ? t : _py);

                //controllo limiti dati dal padding
                if (p_X > r)  p_X = r;
                if (p_Y > b)  p_Y = b;
            }

            //a seconda della posizione corrente azzero le coordinate
            if (true){
                int pos = getImagePreviewCurrentPosition();
                if (pos == 1){
                    if (!noPadding) p_X = p_Y = 0;
                }
                else if (pos == 4){
                    if (!noPadding) p_X = 0;
                }
                else if (pos == 3){
                    // se è settato non faccio nulla
                }
                else if (pos == 2){
                    if (!noPadding) p_Y = 0;
                }
            }

            m_MImagePreview.setPadding(p_X, p_Y, 0, 0);
            layoutParams.width = m_MImagePreview.getPaddingLeft()+w;
            layoutParams.height = m_MImagePreview.getPaddingTop()+h;
        }

        if (layoutParams.width < 0) layoutParams.width = 0;
        if (layoutParams.height < 0) layoutParams.height = 0;

        m_MImagePreview.setLayoutParams(layoutParams);
    }

    public boolean setMagicButtons(String input){
        boolean result = false;

        magicButtons = new ArrayList();
        magicButtonsTitle = "";
        magicButtonsImageFileName = "";

        if (input != null && !input.equals("")) {
            //prendo il tittolo
            MStringBuffer temp = new MStringBuffer();
            int i = 0;
            for (i = 0; i < input.length(); i++){
                char ch = input.charAt(i);
                if (ch == 2 || ch == 0){
                    break;
                }
                else if (ch == 3)
                    ch = ':';
                else if (ch == ' ')
                    ch = '\n';
                temp.append(ch);
            }

            String titleAndImageName = temp.toString();
            String title = "";
            String imageName = "";

            int index = titleAndImageName.indexOf('~');
            if (index != -1){
                title = titleAndImageName.substring(0,index);
                imageName = titleAndImageName.substring(index + 1,titleAndImageName.length());
            } else {
                title = titleAndImageName;
            }

            magicButtonsTitle = title;
            magicButtonsImageFileName = imageName;

            temp.delete();
            i += 1;

            //separo le stringhe
            while (i < input.length()){
                char ch = input.charAt(i);
                if (ch == 3){
                    temp.append('\u0003');
                    MagicButtonDescription desc = stringToMagicButtonDescription(temp.toString());
                    if (desc.codiceClick != null && desc.codiceClick.length() != 0)
                        magicButtons.add(desc);
                    temp.delete();
                } else{
                    temp.append(ch);
                }
                i++;
            }

            //aggiungo ultimo stringa
            if (temp.length() > 0){
                temp.append('\u0003');
                MagicButtonDescription desc = stringToMagicButtonDescription(temp.toString());
                if (desc.codiceClick != null && desc.codiceClick.length() != 0)
                    magicButtons.add(desc);
            }

            result = true;
        }

        if (magicButtons.size() > 0) {
            enableShowMagicButtonsOnNavigatore();
        } else {
            disableShowMagicButtonsOnNavigatore();
        }
        MScreen.getMagicButtonView().createAndSetLeftMagicButtons(magicButtons);
        MScreen.getMagicButtonView().setTitleForMagic(magicButtonsTitle);

        showMagicButtonsWhenIsVisible();

        return result;
    }

    public void setMagicButtonsHistory(String history) {
        this.magicButtonsHistory = history;
        MScreen.getMagicButtonView().setTitleStoricoForMagic(history);
        showMagicButtonsWhenIsVisible();
    }

    public void setPixelsFather(int indexWindow, int pixelsFather) {
        getWindow(indexWindow).setPixelsFather(pixelsFather);
    }

    public void setStatusBarMessage(String text) {
        if (text.endsWith("\u0002"))
            text = text.substring(0, text.length() - "\u0002".length());

        String title = "";
        String body  = "";
        int index = text.indexOf('|');
        if (index != -1) {
            title = text.substring(0, index);
            body  = text.substring(index + 1, text.length());
        }
    }

    public void setStatusBarVisible(boolean visible) {
        mToolbar.setVisible(visible, visible);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextInTitleBar(String title){
        MobileDeskActivity.m_Activity.setTitle(title);
    }

    public void setTitle(int indexWindow, String text) {
        getWindow(indexWindow).setTitle(text);
    }

    public void showActiveFunctionButtons()
    {
        showActiveFunctionButtons(false);
    }

    public void showActiveFunctionButtons(boolean isActiveClose)
    {
        MButtonBar buttonBarCompleto = MScreen.getCompleteButtonView();
        buttonBarCompleto.setCloseOnButtonPressed(isActiveClose);

        //calcolo l altezza
        int n = buttonBarCompleto.getNumberOfRowsNotEmpty();
        int heightAvailable = buttonBarCompleto.getHeightOfRowsNotEmpty();
        int free = buttonBarCompleto.getHeight() - heightAvailable;

        int paddingLeft   = buttonBarCompleto.getPaddingLeft();
        int paddingTop    = buttonBarCompleto.getPaddingTop();
        int paddingRight  = buttonBarCompleto.getPaddingRight();
        int paddingBottom = buttonBarCompleto.getPaddingBottom();

        //imposto il padding se non c'e spazio sufficente
        if (free < getLimitHeight())
            paddingTop = free;

        paddingTop = 0;
        buttonBarCompleto.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        int height = heightAvailable;

        buttonBarCompleto.getLayoutParams().height = height;
        buttonBarCompleto.setLayoutParams(buttonBarCompleto.getLayoutParams());

        buttonBarCompleto.setVisibility(VISIBLE);
    }

    public void showCaret(boolean visible) {
        if (MScreen.SHOW_CARET_ALWAYS)
            visible = true;
        if (isCaretBlinkEnabled == true) {
            if (visible == true && _isCaretInsideCellWithCaretVisible == true) {
                if (!isBrowserVisible()) {
                    mCaret.setVisible(true, true);
                    //In questo caso visible del caret e' vero perche':
                    //- se non ho abilitato il CaretBlick, visible e' vero solo quando l' applicativo si accorge del suo movimento
                    //- se ho abilitato il CaretBlink, visible dovrebbe essere vero anche quando esso è invisible
                    isCaretVisibleOnServer = true;
                    checkCaretPosition();
                }
            }
            else {
                mCaret.setVisible(false, false);
                isCaretVisibleOnServer = false;
                checkCaretPosition();
                showCursor(false);
            }
        }
    }

    public void showCompleteButtonsWhenIsVisible()
    {
        if (MScreen.isCompleteButtonViewVisible()) {
            if (!MScreen.isCompleteButtonViewToCloseOnButtonPressed()) {
                showActiveFunctionButtons();
            } else {
                hideActiveFunctionButtons();
            }
        }
    }

    public void showCursor(boolean visible) {
        if (visible) {
            mCursor.setVisible(true, true);

            restartTimerCursor();
        } else {
            if (mCursor.isVisible()) {
                mCursor.setVisible(false, false);

                stopTimerCursor();
                refreshCursor();
            }
        }
        if (!visible) {
            mCursor.setShiftForSelectText(false);
        }
    }

    public void showCursorWithShiftForSelectText() {
        if(mCursor != null) {
            mCursor.setShiftForSelectText(true);
            showCursor(true);
        }
    }

    public void showFrame() {
        MScreen.showFrame();
        MScreen.layoutButtonBar(MScreen.getButtonView());
        MScreen.layoutRightButtonBar(MScreen.getRightButtonView());
        MScreen.layoutCompleteButtonBar(MScreen.getCompleteButtonView(), MGlobal.buttonHeight);
        MScreen.layoutCompleteButtonBar(MScreen.getMagicButtonView(), MGlobal.buttonHeight);
        updateButtonBarAfterRotation();
    }

    public void showGuide(int x, int y, int width, int height, String link) {
        if (m_MBrowser == null) {
            m_MBrowser = new MBrowser(link, x, y, width, height, getContext());
            m_MBrowser.setDispatcher(mDispatcher);
            int index = MScreen.getLayout().indexOfChild(this);
            MScreen.getLayout().addView(m_MBrowser, index + 1);
        } else {
            m_MBrowser.setPage(link, x, y, width, height);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                m_MBrowser.getBoundsWidth(),
                m_MBrowser.getBoundsHeight()
        );
        setLayoutParamsForBrowser();
        m_MBrowser.setFocusable(true);
        m_MBrowser.setFocusableInTouchMode(true);
        m_MBrowser.setVisible(true);
    }

    public void showImagePreview(int x, int y, int width, int height)
    {
        if (m_MImagePreview == null)
        {
            m_MImagePreview = new MImagePreview(getContext());

            int index = MScreen.getLayout().indexOfChild(MScreen.getCanvas());
            MScreen.getLayout().addView(m_MImagePreview, index + 1);
        }
        m_MImagePreview.setBoundsInCell(x, y, width, height);
        m_MImagePreview.setBoundsByCellDimension(MScreen.column[1], MScreen.row[1]);
        setLayoutParamsForImagePreview();

        m_MImagePreview.setFocusable(true);
        m_MImagePreview.setFocusableInTouchMode(true);
    }

    public void showInternal(String title, String log) {
    }

    public void showLeftMenuOld() {
    }

    public void showLog(String title) {
        String logs = MGlobal.log.toString();
        MGlobal.m_Canvas.showInternal(title, logs);
    }

    public void showLongToastMessage(String message) {
        Toast.makeText(MobileDeskActivity.m_ApplicationContext, message, Toast.LENGTH_LONG).show();
    }

    public void showMagicButtonsWhenIsVisible(){
        if (MScreen.isMagicButtonViewVisible())
            showMagicButtons();
    }

    public void showPingProgress(int pingWithoutRead) {
        mPingWithoutRead = pingWithoutRead;
        MGlobal.getActivity().setProgressBarIndeterminateVisibility(true);
    }


    public void showRightMenuForImage() {
        //ora mi apro il menu
        MScreen.getCanvas().setContextMenuType(2);
        MobileDeskActivity.m_Activity.registerForContextMenu(MScreen.getCanvas());
        MobileDeskActivity.m_Activity.openContextMenu(MScreen.getCanvas());
    }

    public void showRightMenuOld() {
    }

    public void showShortToastMessage(String message){
        Toast.makeText(MobileDeskActivity.m_ApplicationContext, message, Toast.LENGTH_SHORT).show();
    }

    public void showVirtualKeyboard(){
        checkCaretPosition();
        invalidate();
        MGlobal.application.showSoftKeyboard();
    }

    public void simulateShowCaret(boolean visible) {
        if (mCaret != null)
            showCaret(visible);
    }

    public long takeScreenshot(OutputStream output, boolean toFileSystem)
    {
        long size = -1;

        View root = getRootView();

        root.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(root.getDrawingCache());
        root.setDrawingCacheEnabled(false);

        try {
            if (toFileSystem) {
                String path = "/mnt/sdcard/screenshot" + ".png";
                FileOutputStream fos = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                size = new File(path).length();
            }

            if (!toFileSystem)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return size;
    }


    public void updateAfterRotation(){
        refreshTextInTitleBar();
        updatePingProgress();
        updateButtonBarAfterRotation();
        closeBrowser();
        resizeImagePreviewAfterRotation();
    }


    public void updateAllGui(){
        MScreen.getCanvas().invalidate();
        MScreen.getMagicButtonView().updateColors();
        MScreen.getCompleteButtonView().updateColors();

        if (m_MImagePreview != null)
            m_MImagePreview.updateColors();

        if (m_MBrowser != null)
            m_MBrowser.updateColors();

        MButton.updateBackgroundGradient();

        MScreen.getCanvas().updateButtonBarAfterRotation();
    }

    public void updateButtonBarAfterRotation(){
        enableButtonsOnButtonBarForActiveWindow();
        MScreen.getCompleteButtonView().setTitle("Tasti funzione attivi");

        if (magicButtons != null) {
            if (magicButtons.size() > 0) {
                enableShowMagicButtonsOnNavigatore();
            } else {
                disableShowMagicButtonsOnNavigatore();
            }
            MScreen.getMagicButtonView().createAndSetLeftMagicButtons(magicButtons);
        }

        if (magicButtonsTitle != null)
            MScreen.getMagicButtonView().setTitleForMagic(magicButtonsTitle);

        if (magicButtonsHistory != null) {
            String s = magicButtonsHistory;
            MScreen.getMagicButtonView().setTitleStoricoForMagic(s);
        }

        if (MGlobal.isMagicButtonBarAttiva == true) {
            openMagicButtons();
        }
    }

    public void updateFontAndCalculateCells() {
        //dimensione massima in colonne e righe (dipende dallo zoom)
        int maxColumns = MScreen.getMaxColumnsForZoomToWindow();
        int maxRows    = MScreen.getMaxRowsForZoomToWindow();

        maxFontSize = getMaxFontSize(
                MFont.font,
                getWidthAvailable(),
                getHeightAvailable(),
                maxColumns,
                maxRows
        );

        MScreen.FONT_SIZE_MIN_AUTO = maxFontSize;
        maxFontSize = Math.max(maxFontSize, MScreen.FONT_SIZE_MIN);

        MFont.fontSize = maxFontSize;

        //calcolo le celle con la nuova dimensione del font
        MScreen.calculateCells();

    }

    public void updateWindows() {
        if (!MDefine.OPTIMIZE_DRAW) {
            updateWindowsChanges(true);
            invalidate();
        } else {
            updateWindowsChanges(false);
            invalidateWindows();
        }

        //scorro in base alla posizione del caret
        scrollByCaret();
    }

    public void updateWindowsChanges(boolean b) {
        for (int i = mIndex -1; i > -1; i--) {
            mWindows[i].setVisibleIfInvisible();
            if (b)
                mWindows[i].setChangedFalseIfChanged();
        }
    }

    public void updateWindowsDataStructuresByGrid(int newColumn, int newRows) {
        for (int i = getWindow_2(); i >= 0; i--) {
            final MWindow window = getWindow(i);
            if (window != null) {
                window.updateDataStructuresByGrid(newColumn, newRows);
            }
        }
    }

    public void updateWithTheme() {
        updateWithTheme(false);
    }

    public void updateWithTheme(boolean update) {
        //aggiorna tema, ma se non e cambiato non fa nulla
        boolean b = false;

        MDisplay.setGUIFromINI();
        int guiType  = MDisplay.getCurrentGuiType();
        int guiTheme = MDisplay.getCurrentGuiTheme();

        {
            int lastLoad = MTheme.getLastThemeIdLoaded();
            int currLoad = MTheme.getNextThemeIdToLoad(guiType);
            MGlobal.writeLog("Controllo interfaccia grafica: theme " + lastLoad + " -> " + currLoad);

            if (lastLoad != currLoad) {

                MGlobal.writeLog("Update interfaccia grafica: theme " + lastLoad + " -> " + currLoad);
                b = true;
            }
        }

        if (b) {
            if (guiType == 2) {
                MTheme.loadThemeGuiThemes(guiTheme);
                MIcon.updateDynamicIcons();
            } else if (MDisplay.isGuiTypeNewStatic(guiType)) {
                String theme = MColor.getThemeNameLoaded();

                if (guiType == 3) {
                    MTheme.loadThemeGuiNewDark();
                } else if (guiType == 5) {
                    MTheme.loadThemeGuiNewMediumDark();
                } else if (guiType == 4) {
                    MTheme.loadThemeGuiNewMediumLight();
                } else {
                    MTheme.loadThemeGuiNewLight();
                }

                b = MColor.getThemeNameLoaded().equals(theme);
            } else if (guiType == 1) {
                MTheme.loadThemeGuiClassic();
                MIcon.updateDynamicIcons();
            }

            updateAllGui();
        } else {
            if (MDisplay.isGuiTypeNewStatic(guiType) && update == true) {
                MGlobal.writeLog("Update colori dinamici nuova interfaccia grafica");
                MColor.updateDynamicColors();
                MIcon.updateDynamicIcons();
                updateAllGui();
            }
        }
    }

	/**
	 * Toggle the image preview between the minimal and the double zoom <br>
	 * Any other zoom state goes back to the minimal zoom
	 */
	public void zoomImagePreviewOnDoubleTap() {
		if (isImagePreviewZoomMin())
			setImagePreviewToZoomDouble();
		else if (isImagePreviewZoomDouble())
			setImagePreviewToZoomMin();
		else if (isImagePreviewFullScreen())
			setImagePreviewToZoomMin();
		else if (isImagePreviewZoomFree())
			setImagePreviewToZoomMin();
	}

	/**
	 * Scale the image preview using a scalefactor coming from pinch gesture
	 * @param scaleFactor the new zoom of the image preview
	 */
	public void zoomImagePreviewUsingScaleFactor(float scaleFactor) {
		resetImagePreviewTypeWithoutResetPosition();
		setImagePreviewType(64);
		// The pinch factor replaces the stored zoom instead of multiplying it.
		m_ImagePreviewZoom = scaleFactor; 
		setLayoutParamsForImagePreview();
	}
	/**
	 * Make the font larger
	 */
	public void  zoomInFont(){
		zoomFont(true);
	}

	/**
	 * Make the font smaller
	 */
	public void  zoomOutFont(){
		zoomFont(false);
	}
	
	/**
	 * Fit the screen contents to the windowsize
	 */
	public void zoomToWindow() {
		updateFontAndCalculateCells();
		resizeToolbar();
		resizeButtonbar();
		resizeCaret();
		checkOrigin();
		invalidate();
		resizeBrowser();
		resizeImagePreview();
		hideVirtualKeyboard();
	}
	public static class ButtonGridView extends GridView{
		int 		rows=0, 
					columns=0;
		int 		verticalSpacing = 2;
		private int horizontalSpacing = 2;
		private BaseAdapter adapter;
		final	Context context;
		int height;
		private int width;
		// adapter
		public BaseAdapter createAdapter(){
			// The adapter reads rows, columns and height each time a cell is built.
			// setButtons installs a fresh adapter so the grid rereads the cell count.
			BaseAdapter ret = new MCanvasButtonGridAdapter(this);
			return ret;
		}
		
		// constructor
		public ButtonGridView(Context context){
			super(context);
			this.context = context;
			setHorizontalSpacing(horizontalSpacing);
			setVerticalSpacing(verticalSpacing);
			// Starts as a 1 by 1 view with no cells, since rows and columns stay zero until
			// setButtons.
			setDimension(1, 1);
			setBackgroundColor(new MColor(255,0,0).getRGB());
			
			adapter = createAdapter();
			setAdapter(adapter);
		}

		public void setButtons(int newRows, int newColumns){
			rows = newRows;
			columns = newColumns;

			setNumColumns(columns);

			adapter = createAdapter();
			setAdapter(adapter);
		}
		public void setDimension(int w, int h) {
			width = w;
			height = h;

			TableLayout.LayoutParams params = new TableLayout.LayoutParams();
			params.height = h;
			params.width = w;
			setLayoutParams(params);
		}
	}
	
	public static class ButtonTableLayout extends TableLayout{
		private Context context;
		private int buttonHeight;
		private int buttonWidth;
		private int columns;
		private int rows;
		private int number;
		private int rowHeight;
		private int rowWidth;
		private int buttonMargin = 1;
		private int border = 1;
		boolean closeOnButtonPressed = false;
		OnClickListener clickListener;
		private OnLongClickListener longClickListener;
		MButtonBar buttonBarToCloseOnButtonPressed = null;
		private int width;
		private int height;
	    private int leftMargin;
	    private int topMargin;
		private boolean returnValueForOnTouchEvent = false;
		private int randomColor = Color.RED;
		public ButtonTableLayout(Context context1) {
			super(context1);
			context = context1;
			setBackgroundColor(getBackgroundColor());
		}
		private int getBackgroundColor() {
			return MColor.CLR_BUTTON_WINDOW_EDGE.getRGB();
		}

		private void setButtonToEllipsis(MButton lastButtonToEllipsis) {
			lastButtonToEllipsis.setDescription(MScreen.getCanvas()
					.getButtonDescription(-16));
			
			lastButtonToEllipsis.setText(". . .");
			
		}

		private void setButtonsInternal() {
			// With zero rows or columns the previous sizes are kept, which also avoids a division
			// by zero.
			if ( !(rows == 0 || columns == 0) ){
				// calculate button size
				buttonHeight = (height - (border * 2) - (rows * (buttonMargin*2)))/rows;
				// Integer division leaves slack. With width 100, border 1, margin 1 and 3 columns,
				// the button width is (100 - 2 - 6) / 3 = 30.
				buttonWidth = (width - border *2 - (columns * (buttonMargin*2)) )/ columns;
				// The slack is split to centre the rows, rounding up. Here 100 - 2 - 32 * 3 = 2
				// gives a left margin of 1, and a slack of 3 would give 2.
				int mod_width = (width - border *2 - ( buttonWidth+(2*buttonMargin) )*columns );
				int mod_height = (height - border *2 - ( buttonHeight+(2*buttonMargin) )*rows );

			    leftMargin = mod_width % 2 == 0 ? mod_width/2 : mod_width/2 + 1;
			    topMargin = 1;
			    rowWidth = width;
			    rowHeight = height/rows;
			}
		}
		public void clearButtonDescriptions() {

			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if( iMButton == null) continue;
					iMButton.setDescription(null);
					iMButton.setMagicDescription(null);
				}
			}
		}

		public void disableAllServerButtons() {
			// disable all disableable server buttons
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if(iMButton.description.isServerButton()){
						if(isButtonDisableAble(iMButton) ){
							iMButton.setAbilitato(false);
						}
					}
				}
			}
		}

		public void enableButton(MButtonDescription bd) {
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if(iMButton.getDescription() != null) {
						// Buttons match on tasto alone, and every matching button is made visible,
						// not only the first.
						if(iMButton.getDescription().tasto == bd.tasto){
							iMButton.description.setVisibile(true);
							// Reset view
							iMButton.invalidate();
						}
					}
				}
			}
		}

		public MButton getButton(MButtonDescription bd) {
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if(iMButton.getDescription() != null) {
						if(iMButton.getDescription().tasto == bd.tasto){
							// Returns the first match in row-major order, or null when there is
							// none.
							return iMButton;
						}
					}
				}
			}
			return null;
		}

		public MButtonBar getButtonBar(){
			ViewParent myParent = ButtonTableLayout.this.getParent();

			int depth = 1;
			// Walks up the parents until an MButtonBar is found. Reaching the top returns null.
			while(myParent instanceof MButtonBar != true){
				if (myParent.getParent() != null){
					myParent = myParent.getParent();
				}else{
					return null;
				}
				depth++;
			}
			MButtonBar buttonBar = (MButtonBar) myParent;
			return buttonBar;
		}

		public int getButtonHeight() {
			return buttonHeight;
		}

		public int getButtonNumber(){
			return number;
		}

		public int getButtonWidth() {
			return buttonWidth;
		}

		/**
		 * x is the column and y is the row, the reverse of the nesting of the getChildAt calls.
		 */
		public MButton getChildIndex(int x, int y){
			TableRow tableRow = (TableRow)getChildAt(y);
			MButton button= (MButton) tableRow.getChildAt(x);
			return button;
		}

		public int getHeightOfRowsNotEmpty() {
			// For example, 2 filled rows of 25 pixels with a border of 1 give 2 * 25 + 2 = 52.
			return this.getNumberOfRowsNotEmpty() * rowHeight + border * 2;
		}

		public int getNumberOfRowsNotEmpty() {
			
			// Scans row by row and stops at the first empty button. An empty first cell means that
			// row does not count, but a partly filled row does. With 3 columns and 4 described
			// buttons the first gap is at row 1, column 1, so the result is 2. A full grid returns
			// rows.
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if( ! iMButton.isMagic()){
						if( iMButton.getDescription() != null ){
							continue;
						}
						return ii == 0 ? i: i + 1;
						
					}else{
						if( MButton.getMagicDescription(iMButton) != null){
							continue;
						}
						return ii == 0 ? i: i + 1;						
					}
				}
			}
			return rows;
			
		}
		public int getRowHeight() {
			
			// Before setButtons has computed a row height, the view's own height is used.
			return rowHeight != 0 ? rowHeight : this.getHeight();
		}

		@Override
		public boolean isOpaque() {
			return true;
		}

		public boolean isButtonDisableAble(MButton aMButton){
			if( aMButton.description.tasto == 505 ||
				aMButton.description.tasto == 610){
				return true;
			}else{
				return false;
			}
		}

		public boolean isButtonPresent(MButtonDescription bd) {
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if(iMButton.getDescription() != null) {
						if(iMButton.getDescription().tasto == bd.tasto){
							return true;
						}
					}
				}
			}
			return false;
		}

		public boolean isCloseOnButtonPressedSet() {
			return closeOnButtonPressed;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Returns false unless set otherwise, so touches reaching the layout itself are not
			// consumed.
			return returnValueForOnTouchEvent;
		}

		public void redraw() {
			// Each call swaps the background between red and green.
			if( randomColor == Color.RED){
				randomColor = Color.GREEN;
			}else{
				randomColor = Color.RED;
			}

			setBackgroundColor(randomColor);
		}
		/**
		 * These rows and columns shadow the fields and must not exceed the rows already built. The
		 * layout params here must stay the same as those built in setButtons.
		 */
		public void refreshButtons(int rows, int columns) {
			
			for (int i=0; i<rows; i++) {
				TableRow tableRow = (TableRow) getChildAt(i);
				for (int ii=0; ii<columns; ii++){

					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
					tableRowParams.height = buttonHeight ;
					tableRowParams.width = buttonWidth;
					tableRowParams.leftMargin = buttonMargin;
					tableRowParams.rightMargin = buttonMargin;
					tableRowParams.topMargin = buttonMargin;
					tableRowParams.bottomMargin = buttonMargin;
					iMButton.setLayoutParams(tableRowParams);
				}
				
				TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams();
				tableLayoutParams.height = rowHeight;
				tableLayoutParams.width = rowWidth;
				tableLayoutParams.leftMargin = border;
				tableLayoutParams.leftMargin += leftMargin;
				tableLayoutParams.rightMargin = border;
				tableLayoutParams.topMargin = border;
				tableLayoutParams.topMargin += (i == 0 ? topMargin : 0);
				tableLayoutParams.bottomMargin = border;
				tableRow.setLayoutParams(tableLayoutParams);
			}
		}

		public void setButtonDescription(int x, int y, MButtonDescription newCode) {
			MButton iMButton = getChildIndex(x, y);
			if( iMButton != null)
				iMButton.setDescription(newCode);
		}

		public void setButtonDescriptions(ArrayList newButtonDescriptions, boolean verylong, boolean rightOrder) {
			setButtonDescriptions(newButtonDescriptions, verylong, false, rightOrder);
		}
		/**
		 * Fills buttons row by row from the top left. descriptionCounter counts every description
		 * read, visible or not, so at the end it is the index of the first description not
		 * handled.
		 */
		public void setButtonDescriptions(ArrayList newButtonDescriptions, boolean verylong, boolean append,
				boolean rightOrder) {
			int descriptionCounter = 0;
			MButton lastButtonToEllipsis = null;
			// Without append every button's description is cleared first, so buttons past the end
			// of the new list end up empty.
			if (!append)
				clearButtonDescriptions();

			// With rightOrder the last button becomes "..." before filling, whether or not any
			// descriptions end up left over.
			if (rightOrder) {
				// ... on last button
				TableRow tableRow = (TableRow)getChildAt(rows - 1);
				lastButtonToEllipsis  = (MButton)(tableRow.getChildAt(columns - 1));
				setButtonToEllipsis(lastButtonToEllipsis);
			}

			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				boolean rowIsFull = false;
				int ii = 0;
				while (ii<columns){
					if(descriptionCounter == newButtonDescriptions.size()){
						break;
					}

					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					// The reserved button is stepped over without using up a description.
					if(lastButtonToEllipsis != null && iMButton == lastButtonToEllipsis){
						ii++;
						continue;
					}

					// append new button description at first empty button
					if(append){
						if(iMButton.getDescription() != null){
							// too much buttons
							rowIsFull = true;
							break;
						}
					}

					MButtonDescription bd = (MButtonDescription) newButtonDescriptions.get(descriptionCounter);

					// an invisible description does not take a button
					if( bd.isVisibile() == false){
						descriptionCounter = descriptionCounter + 1;
						continue;
					}

					if (verylong == false)
						iMButton.setLongDescription(bd);
					else
						iMButton.setVeryLongDescription(bd);

					// Only descriptions with server type "I" change the enabled state, and
					// serverType must not be null here.
					if (bd.serverType.equals("I")) {
						iMButton.setAbilitato(bd.attivo);
					}

					// if button is the last button
					if(lastButtonToEllipsis == null && 
							i == rows - 1 && ii == columns-1 )
					{
						MButtonBar bar = getButtonBar();

						if( bar == MScreen.getButtonView() &&
							MScreen.isLayoutVertical() == true ){
							// place "..." on last button on right screen

							lastButtonToEllipsis = iMButton;

						}else if( bar == MScreen.getButtonView() &&
								MScreen.isLayoutVertical() == false )
						{
						}else if( bar == MScreen.getRightButtonView() &&
								  MScreen.isLayoutVertical() == true)
						{

						}
					}

					ii++;
					descriptionCounter = descriptionCounter + 1;
				}
				if(rowIsFull){
					break;
				}

				// check if all availbale information have been sent
				if(descriptionCounter == newButtonDescriptions.size()){
					break;
				}
			}
			// The ellipsis is decided after the fill only without rightOrder. For example, a 2x3
			// grid in vertical layout with 8 visible descriptions places 6 and finds 2 left, so
			// the sixth button becomes "..." and loses the description it just got.
			if(lastButtonToEllipsis != null && rightOrder == false){

				// if available Descriptions are still there, the user shall know it
				int visibleDescriptionsLeft = 0;
				for( int i = descriptionCounter; i < newButtonDescriptions.size(); i++){
					MButtonDescription bd = (MButtonDescription) newButtonDescriptions.get(i);
					if( bd.isVisibile() == true){
						visibleDescriptionsLeft = visibleDescriptionsLeft + 1;
					}
				}

				// if yes, place "..." on last button on left screen
				if(visibleDescriptionsLeft > 0){
					setButtonToEllipsis(lastButtonToEllipsis);
				}
			}
		}

		public void setButtonDescriptionsFromRight(ArrayList newButtonDescriptions, boolean verylong, boolean append,
				boolean rightOrder) {
			int descriptionCounter = 0;
			MButton lastButtonToEllipsis = null;
			if (!append)
				clearButtonDescriptions();

			// Here the last button is only reserved and is not turned into "...".
			if (rightOrder) {
				// ... on last button
				TableRow tableRow = (TableRow)getChildAt(rows - 1);
				lastButtonToEllipsis  = (MButton)(tableRow.getChildAt(columns - 1));
			}

			// Fills from the bottom right backwards. It returns as soon as the list runs out or,
			// when appending, at the first occupied button.
			for (int i=rows-1; i > -1; i--){
				TableRow tableRow = (TableRow)getChildAt(i);

				int ii = columns-1;
				while (ii > -1){
					if(descriptionCounter == newButtonDescriptions.size()){
						return;
					}

					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if(lastButtonToEllipsis != null && iMButton == lastButtonToEllipsis){
						ii--;
						continue;
					}

					// append new button description at first empty button
					if(append){
						if(iMButton.getDescription() != null){
							// too much buttons
							return;
						}
					}

					MButtonDescription bd = (MButtonDescription) newButtonDescriptions.get(descriptionCounter);

					// an invisible description does not take a button
					if( bd.isVisibile() == false){
						descriptionCounter = descriptionCounter + 1;
						continue;
					}

					if (verylong == false)
						iMButton.setLongDescription(bd);
					else
						iMButton.setVeryLongDescription(bd);

					// if button is the last button
					if(lastButtonToEllipsis == null && 
							i == 0 && ii == 0 )
					{
						MButtonBar bar = getButtonBar();

						if( bar == MScreen.getButtonView() ){
							MScreen.isLayoutVertical();
						}
					}

					ii--;
					descriptionCounter = descriptionCounter + 1;
				}
			}
			if(lastButtonToEllipsis != null && rightOrder == false){

				// if available Descriptions are still there, the user shall know it
				int visibleDescriptionsLeft = 0;
				for( int i = descriptionCounter; i < newButtonDescriptions.size(); i++){
					MButtonDescription bd = (MButtonDescription) newButtonDescriptions.get(i);
					if( bd.isVisibile() == true){
						visibleDescriptionsLeft = visibleDescriptionsLeft + 1;
					}
				}

				// if yes, place "..." on last button on left screen
				if(visibleDescriptionsLeft > 0){
					setButtonToEllipsis(lastButtonToEllipsis);
				}
			}
		}
		public void setButtons(int rows, int columns) {
			this.rows = rows;
			this.columns = columns;
			number = rows*columns;

			if( !(columns == 0 || rows == 0)){
				setButtonsInternal();
				setBackgroundColor(getBackgroundColor());

				// add TableRows to TableTable
				for (int i=0; i < rows ; i++){

					TableRow newTableRow = new TableRow(context){
						@Override
						protected void onDraw(Canvas canvas) {
							super.onDraw(canvas);
						}
					};
					newTableRow.setBackgroundColor(getBackgroundColor());

					// add MButtons to TableRow
					for (int ii=0; ii < columns; ii++){
						MButton newMButton = new MButton(context);
						setOnClickListener(newMButton);

						TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
						tableRowParams.height = buttonHeight ;
						tableRowParams.width = buttonWidth;
						tableRowParams.leftMargin = buttonMargin;
						tableRowParams.rightMargin = buttonMargin;
						tableRowParams.topMargin = buttonMargin;
						tableRowParams.bottomMargin = buttonMargin;

						
						newTableRow.addView(newMButton, tableRowParams);
					}
					TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams();
					tableLayoutParams.height = rowHeight;
					tableLayoutParams.width = rowWidth;
					tableLayoutParams.leftMargin = border;
					tableLayoutParams.leftMargin += leftMargin;
					tableLayoutParams.rightMargin = border;
					tableLayoutParams.topMargin = border;
					tableLayoutParams.topMargin += (i == 0 ? topMargin : 0);
					tableLayoutParams.bottomMargin = border;
					this.addView(newTableRow, tableLayoutParams);				
				}
			}
		}
		public void setCloseOnButtonPressed(boolean b, MButtonBar buttonBar) {
			closeOnButtonPressed = b;
			buttonBarToCloseOnButtonPressed = buttonBar;
		}

		/**
		 * Only stores the size and updates params that are already set. Button sizes are derived
		 * from it in setButtons, so the size must be set before setButtons is called.
		 */
		public void setDimension(int w, int h) {
			width = w;
			height = h;
			if( getLayoutParams() != null){
				getLayoutParams().width = width;
				getLayoutParams().height = height;
				
				setLayoutParams(getLayoutParams());
			}
		}
		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params) {
			super.setLayoutParams(params);
		}
		public void setMagicButtonDescriptions(ArrayList newButtonDescriptions, boolean b) {
			setMagicButtonDescriptions(newButtonDescriptions, b, false);
		}

		public void setMagicButtonDescriptions(ArrayList newButtonDescriptions, boolean b, boolean append) {
			int descriptionCounter = 0;
			if(append == false)
				clearButtonDescriptions();

			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				int ii = 0;
				while (ii<columns){
					if(descriptionCounter == newButtonDescriptions.size()){
						return;
					}

					MButton iMButton = (MButton)(tableRow.getChildAt(ii));

					// append new button description at first empty button
					if(append == true){
						if(iMButton.getDescription() != null){
							// too much buttons
							return;
						}
					}

					MagicButtonDescription bd =
						(MagicButtonDescription) newButtonDescriptions.get(descriptionCounter);

					// A null entry uses up a description but no button, so the next entry goes to
					// the same button.
					if(bd != null){
						iMButton.setMagicDescription(bd);

						// button accounted for; go to next button
						ii++;
					}
					descriptionCounter = descriptionCounter + 1;
				}
			}
		}
		public void setOnClickListener(final MButton newMButton) {

			// The click and long-click listeners are created once and shared by all buttons of
			// this layout. Each button gets its own GestureDetector because its long-press callback
			// repeats that button.
			if (clickListener== null)
			{
				clickListener = new MCanvasButtonClickListener(this);
			}
			if (longClickListener== null) 
			{

				longClickListener = new MCanvasButtonLongClickListener(this);
			}
			newMButton.setOnClickListener(clickListener);
			newMButton.setOnLongClickListener(longClickListener);

			final GestureDetector gestureDetector = new GestureDetector(MobileDeskActivity.m_ApplicationContext,
					new MCanvasButtonGestureListener(this, newMButton));
			// OnTouchListener forwards events to gestureDetector
			newMButton.setOnTouchListener(new MCanvasButtonTouchListener(this, gestureDetector));

		}

		public void setReturnValueForOnTouchEvent(boolean b) {
			returnValueForOnTouchEvent  = b;
		}

		public void setRightButtonsAsKeyboardButtons() {
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					((MButton)(tableRow.getChildAt(ii))).setKeyboardButton();
				}
			}
		}
		public void stopTimerRepeatKey() {
			// The handler is static and shared by all layouts. Nulling it makes later calls do
			// nothing until a new handler is set.
			if( timerRepeatKey != null){
				timerRepeatKey.removeCallbacks(runnableRepeatKey);
				timerRepeatKey = null;
			}
		}
		public void updateEnableStateForClientButtons() {
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){

					MButton button = (MButton)(tableRow.getChildAt(ii));

					if(button.description.tasto == -11){
						button.setAbilitato(true);
					}else if(button.description.tasto == -12){
						button.setAbilitato(true);

					}
				}
			}

			// redraw grid
			invalidate();
		}
	}
	
	class DebugKeyboard extends View{

		private String textKey = "";
		private int key = Integer.MIN_VALUE;
		private int yOffset = 0;
		private int maxLines = MGlobal.screenHeight;
		private Vector lines = new Vector();
		
		public DebugKeyboard() {
			super(MobileDeskActivity.getStaticApplicationContext());
			resetLines();
			
		}
		

		private void addLine(String s){
			// maxLines follows the screen height. When the log is full it restarts from the two
			// header lines instead of scrolling.
			if(lines.size() == maxLines){
				resetLines();
			}
			lines.addElement(s);
		}
		
		private String keyEventToString( String type,int key){
			String keyTemp = "";
			String ret = type + ": " + key + " (" + keyTemp + ")" ;
			return ret;
		}
		
		private void resetLines(){
			lines.removeAllElements();
			lines.addElement("Premere <0> per terminare");
			lines.addElement("");
		}	

		protected void keyPressed(int key){
			this.key = key;
			textKey = keyEventToString("pressed", key);
			addLine(textKey);
			
			repaint();
		}
		protected void keyReleased(int key){
			this.key = key;
			textKey = keyEventToString("released", key);
			addLine(textKey);
			repaint();
		}
		protected void keyRepeated(int key){
			this.key = key;
			textKey = keyEventToString("repeated", key);
			addLine(textKey);
			repaint();
		}
		public void onDrawn(Canvas canvas){}
		public void repaint(){
			invalidate();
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
			this.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new MCanvasFontDialogOkListener(this));
			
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
						
			auto.setOnCheckedChangeListener(new MCanvasFontDialogAutoListener(this));
			
			increase.setOnClickListener(new MCanvasFontDialogIncreaseListener(this));	
			
			decrease.setOnClickListener(new MCanvasFontDialogDecreaseListener(this));	
			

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

			listView.setAdapter(new MCanvasLookAndFeelAdapter(this, getContext(),
				android.R.layout.select_dialog_singlechoice, opts));
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			int guiType = MDisplay.getGUITypeFromINI(true);
			listView.setItemChecked(iniValueToUserValue(guiType), true);
			listView.setSelection(iniValueToUserValue(guiType));
			// iniValueToUserValue returns -1 when the INI value has no list position, for instance
			// when the value is not in the table at all.
			listView.setBackgroundColor(Color.WHITE);
			// The divider is drawn almost transparent, at alpha 32 of 255.
			listView.getDivider().setAlpha(32);

			listView.setOnItemClickListener(new MCanvasLookAndFeelClickListener(this, opts));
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

	/**
	 * Classe che rappresenta i pulsanti utilizzati nelle pulsantiere del quick
	 * access e del desktop, oppure i pulsanti magici.
	 * 
	 * @see ButtonTableLayout
	 */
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

		/**
		 * Imposta se il bottone è abilitato
		 * 
		 * @param newenabled
		 *            vero se abilitato, falso se disabilitato
		 */
		public void setAbilitato(boolean newenabled) {
			// Only stores the flag. It neither redraws nor changes isEnabled(), which is what
			// onDraw checks.
			this.abilitato = newenabled;
		}

		/**
		 * Imposta la descrizione del pulsante da disegnare.
		 * 
		 * @param buttonDescription
		 *            descrizione del pulsante
		 */
		public void setDescription(MButtonDescription buttonDescription) {
			description = buttonDescription;
			// A null description clears the text, so a stale label is not drawn.
			if(description != null)
				setText(buttonDescription.descrizione);
			else 
				setText("");

		}

		/**
		 * Imposta la descrizione di un pulsante magico da disegnare.
		 * 
		 * @param md
		 *            descrizione del pulsante
		 */
		public void setMagicDescription(MagicButtonDescription md) {
			magic = md;
			// A null magic description clears the text; otherwise the short label is used.
			if(magic != null)
				setText(md.corta);
			else 
				setText("");

		}

		static MagicButtonDescription getMagicDescription(MButton button) {
			return button.magic;
		}

		/**
		 * Abilita o disabilita il pulsante.
		 * 
		 * @param enabled
		 *            vero se abilitato, falso in caso contrario
		 */
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
		}

		/**
		 * Imposta un carattere da utilizzare come immagine del pulsante.
		 * 
		 * @param seed
		 *            codice del carattere
		 */
		public void setGraphicCharacter(int seed) {
			// Only stores the code; no redraw is requested.
			graphicCode = seed;

		}

		/**
		 * Imposta il pulsante come pulsante da tastiera, il cui testo viene
		 * scritto con il colore utilizzato dai pulsanti da tastiera.
		 * 
		 */
		public void setKeyboardButton() {
			isKeyboardButton = true;
		}

		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params) {
			super.setLayoutParams(params);
		}

		/**
		 * Imposta la descrizione del pulsante da disegnare, e il testo da
		 * utilizzare viene scelto tra quelli della descrizione.
		 * 
		 * @param buttondescription
		 *            descrizione del pulsante
		 */
		public void setLongDescription(MButtonDescription buttondescription) {
			description = buttondescription;
			// The text comes from the description's button form, unlike setVeryLongDescription,
			// which uses its list form.
			if(description != null)
				setText(buttondescription.getKeyTextForButton());
			else 
				setText("");
		}

		/**
		 * Imposta se il pulsante è premuto.
		 * 
		 * @param pressed
		 *            vero se è premuto, falso in caso contrario
		 */
		public void setPressedOverride(boolean pressed) {
			// The change is measured before super.setPressed, because isPressed() already returns
			// the new value afterwards; redrawing happens only when the pressed state actually
			// flips.
			boolean mustinvalidate = (!isPressed() && pressed)
					|| (isPressed() && !pressed);
			super.setPressed(pressed);
			if (mustinvalidate)
				invalidate();
		}

		/**
		 * Imposta il testo da utilizzare per il pulsante.
		 * 
		 * @param s
		 *            testo del pulsante
		 */
		public void setText(String s) {
			text = s;
		}

		/**
		 * Imposta la descrizione del pulsante da disegnare, e il testo da
		 * utilizzare viene scelto tra quelli della descrizione.
		 * 
		 * @param buttondescription
		 *            descrizione del pulsante
		 */
		public void setVeryLongDescription(MButtonDescription buttondescription) {
			description = buttondescription;
			if(description != null)
				setText(buttondescription.getKeyTextForList());
			else
				setText("");

		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Algoritmo per creare l'immagine del pulsante
			if (isPressed() && isEnabled())
				drawBackgroundGradient(canvas, true);
			else
				drawBackgroundGradient(canvas, false);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// The magic bar edge is drawn before the enabled check, so even an enabled button with
			// no description gets its border.
			if (isInsideMagicButtonBar()) {
				paint.setColor(MColor.CLR_BUTTON_MAGIC_EDGE.getRGB());
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);
				paint.setStyle(Paint.Style.FILL);

			}
			if (isEnabled()) {
				// An enabled button with neither description shows only its background (and the
				// edge, inside a magic bar).
				if (description == null && magic == null)
					return;
				// Only enabled keyboard buttons use the LED color; disabled ones always use the
				// normal font color.
				if (!isKeyboardButton)
					paint.setColor(getFontColor().getRGB());
				else
					paint.setColor(MColor.getButtonLedColor().getRGB());

			} else {
				paint.setColor(getFontColor().getRGB());
			}
			if (isKeyboardButton) {
				String testo = getText();
				// A keyboard button with null or empty text draws nothing beyond the background.
				if (testo != null && !testo.equals("")) {
					// The icon area is inset by 10% on each side. For example, a 100x50 button
					// gives RectF(10, 5, 90, 45).
					float marginfactor = 0.1f;
					float size = 1 - marginfactor;
					if (testo.equals("Sinistra")) {
						_drawIconByIndex(
								210,
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size));
					} else if (testo.equals("Destra")) {
						_drawIconByIndex(
								211,
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size));
					} else if (testo.equals("Su")) {
						_drawIconByIndex(
								204,
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size));
					} else if (testo.equals("Giu'")) {
						_drawIconByIndex(
								205,
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size));
					} else if (testo.equals("Invio")) {
						int foregroundcolor = getForegroundColorForNotArrowKey();
						drawIconReturn(
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size),
								-1, foregroundcolor, 3);
					} else if (testo.equals("Esc")) {
						int foregroundcolor = getForegroundColorForNotArrowKey();
						drawIconEscape(
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size),
								-1, foregroundcolor, 3);
					} else if (testo.equals("F10")) {
						int foregroundcolor = getForegroundColorForNotArrowKey();
						drawIconF10(
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size),
								-1, foregroundcolor, 3);
					} else if (testo.equals("P")) {
						int foregroundcolor = getForegroundColorForNotArrowKey();
						MColor foregroundcolor2 = getForeground2ColorForNotArrowKey(true);
						// These two icons use a wider 20% inset. For example, a 100x50 button
						// gives RectF(20, 10, 80, 40).
						drawIconOpenButtons(
								canvas,
								paint,
								new RectF(getWidth() * 0.2f, getHeight() * 0.2f,
										getWidth() * 0.8f, getHeight() * 0.8f),
								-1, foregroundcolor, foregroundcolor2);
					} else if (testo.equals("T")) {
						int foregroundcolor = MColor.CLR_BUTTON_WINDOW_TESTO
								.getRGB();
						MColor foregroundcolor2 = getForeground2ColorForNotArrowKey(false);
						drawIconOpenVirtualKeyboard(
								canvas,
								paint,
								new RectF(getWidth() * 0.2f, getHeight() * 0.2f,
										getWidth() * 0.8f, getHeight() * 0.8f),
								-1, foregroundcolor, foregroundcolor2);
					} else if (testo.equals("LM")) {
					} else if (testo.equals("MM")) {
					} else if (testo.equals("RM")) {
					} else if (testo.equals("AB")) {

					} else {
						drawText(canvas, paint);
					}
				}
			} else {
				// Non-keyboard buttons skip text only when there is no text and no description of
				// either kind.
				if ((getText() == null || getText().equals(""))
						&& description == null && magic == null)
					return;
				drawText(canvas, paint);
			}

		}

	}

	/**
	 * Classe che descrive un pulsante "magico", utilizzato nella pulsantiera
	 * magica.
	 */
	class MagicButtonDescription {
		public String categoria;
		public String codiceClick;
		public String corta;
		public String lunga;
		public String fileImmagine;

		/**
		 * Being private, this can only be built from code inside MCanvas, and as an inner class it
		 * needs an MCanvas instance.
		 */
		private MagicButtonDescription() {
		}

		@Override
		public String toString() {
			// lunga and fileImmagine are left out; toDebugString includes them.
			return "Categoria: " + categoria + ", CodiceClick: " + codiceClick
					+ ", Corta: " + corta;
		}

		/**
		 * Restituisce l'ascissa in cui il pulsante dovrebbe essere posizionato.
		 * 
		 * @return ascissa del pulsante
		 */
		public int getX() {
			// codiceClick must have at least four characters, digits in positions 2 and 3;
			// otherwise this throws. For example, "0312" gives x = 12.
			return Integer.parseInt(codiceClick.substring(2, 4));
		}

		/**
		 * Restituisce l'ordinata in cui il pulsante dovrebbe essere posizionato.
		 * 
		 * @return ordinata del pulsante
		 */
		public int getY() {
			// The first two digits of codiceClick are the row. For example, "0312" gives y = 3.
			// Shorter or non-numeric codes throw.
			return Integer.parseInt(codiceClick.substring(0, 2));
		}

		/**
		 * Restituisce una stringa con una descrizione più lunga e completa del
		 * pulsante, utilizzato per lo più per scrivere il pulsante nel log di
		 * debug.
		 * 
		 * @return descrizione del pulsante
		 */
		public String toDebugString() {
			return "Categoria: " + categoria + ", CodiceClick: " + codiceClick
					+ ", Corta: " + corta + ", Lunga: " + lunga
					+ ", fileImmagine: " + fileImmagine;
		}
	}

	/**
	 * Classe che rappresenta una pulsantiera, composta da due
	 * {@link ButtonTableLayout}. Come sempre, un {@link ButtonTableLayout}
	 * viene utilizzato per contenere un gruppo di pulsanti, mentre una
	 * <code>MButtonBar</code> crea una composizione di due o più
	 * <code>ButtonTableLayout</code>.
	 * 
	 * @see ButtonTableLayout
	 */
	public static class MButtonBar extends LinearLayout {

		private LinearLayout linearLayout = null;

		private TextView title = null;
		private ButtonTableLayout left = null;
		private ButtonTableLayout right = null;

		private boolean showButtonsNotInPad = false;

		private String name = "";
		private String level = "";

		private ImageView image = null;
		private View separator = null;
		private View glass = null;

		/**
		 * Interfaccia per ascoltare cambiamenti delle dimensioni del pulsante.
		 * 
		 */
		public interface MButtonBarSizeChangedListener {
			public void onSizeChanged(int w, int h, int oldw, int oldh);
		}

		private MButtonBarSizeChangedListener sizeChangedListener = null;
		private MButtonBarVisibilityListener visibilityListener = null;

		/**
		 * Interfaccia per ascoltare cambiamenti della visibilità del pulsante.
		 * 
		 */
		public interface MButtonBarVisibilityListener {
			public void setVisibility(int v);
		}

		/**
		 * Crea una nuova pulsantiera.
		 * 
		 * @param c
		 *            contesto dell'applicazione
		 */
		public MButtonBar(Context c) {
			this(c, false);
		}

		/**
		 * Crea una nuova pulsantiera.
		 * 
		 * @param c
		 *            contesto dell'applicazione
		 */
		public MButtonBar(Context c, boolean isMagicButtonBar) {
			super(c);

			// super is called directly because this class's own setOrientation changes the inner
			// row instead of the bar.
			super.setOrientation(LinearLayout.VERTICAL);

			// The bar stacks vertically: a one-pixel gray separator, the title, then a horizontal
			// row holding the left and right tables.
			separator = new View(c);
			separator.setBackgroundColor((new MColor(128, 128, 128)).getRGB());
			addView(separator, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1));

			linearLayout = new MCanvasButtonBarRow(this, c);

			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			title = new TextView(c);
			title.setTextColor(MColor.getButtonBarTitleFontColor().getRGB());
			title.setBackgroundColor(MColor.getButtonBarTitleBackgroundColor()
					.getRGB());
			title.setText("");

			LinearLayout.LayoutParams lparamsTitle = null;
			lparamsTitle = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			addView(title);

			// The title stays hidden unless this is a magic bar or setTitleVisible is called
			// later.
			if (!isMagicButtonBar) {
				title.setVisibility(GONE);
			}

			left = new ButtonTableLayout(c);
			linearLayout.addView(left);

			right = new ButtonTableLayout(c);
			linearLayout.addView(right);

			LinearLayout.LayoutParams lparams = null;

			lparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			addView(linearLayout);

			setFocusable(false);

			setFocusableInTouchMode(false);

			// Touches on the bar are consumed, so none passes to the views behind it.
			setOnTouchListener(new MCanvasButtonBarTouchListener(this));

		}

		public void createAndSetLeftButtons(ArrayList<MButtonDescription> al) {
			left.setButtonDescriptions(al, false, false);
		}

		/**
		 * Imposta i pulsanti della pulsantiera di sinistra.
		 * 
		 * @param al
		 *            lista dei pulsanti da utilizzare
		 */
		public void createAndSetLeftMagicButtons(
				ArrayList<MagicButtonDescription> al) {
			left.setMagicButtonDescriptions(al, true);
		}

		public void disableAllButtonsInRight() {
			right.disableAllServerButtons();
		}

		/**
		 * Disabilita un pulsante nella pulsantiera di destra.
		 * 
		 * @param buttondesc
		 *            pulsante da disabilitare
		 */
		public void disableRightButton(MButtonDescription buttondesc) {
			// This does nothing when the description is not in the right table. invalidate is
			// needed because setAbilitato does not redraw.
			MButton b = getButtonInRight(buttondesc);
			if (b != null) {
				b.setAbilitato(false);
				b.invalidate();
			}
		}

		/**
		 * Abilita un pulsante della pulsantiera di destra.
		 * 
		 * @param buttondesc
		 *            pulsante da abilitare
		 */
		public void enableButtonPresentInRight(MButtonDescription buttondesc) {
			right.enableButton(buttondesc);
		}

		/**
		 * Abilita un pulsante nella pulsantiera di destra.
		 * 
		 * @param buttondesc
		 *            pulsante da abilitare
		 */
		public void enableRightButton(MButtonDescription buttondesc) {
			MButton b = getButtonInRight(buttondesc);
			if (b != null) {
				b.setAbilitato(true);
				b.invalidate();
			}
		}

		@Override
		protected void finalize() throws Throwable {
			// This logs that the bar is being finalized before the superclass cleanup runs.
			MGlobal.writeLogInFinalize(this);
			super.finalize();
		}

		/**
		 * Restituisce il pulsante contenuto nella pulsantiera di destra che
		 * corrisponde alla descrizione.
		 * 
		 * @param clientbuttondescription
		 *            descrizione del pulsante cercato
		 */
		public MButton getButtonInRight(
				MButtonDescription clientbuttondescription) {
			return right.getButton(clientbuttondescription);
		}

		/**
		 * Ottiene l'altezza delle righe non vuote della pulsantiera di
		 * sinistra, sommata all'altezza del titolo.
		 * 
		 * @return altezza delle righe non vuote
		 */
		public int getHeightOfRowsNotEmpty() {
			// The title height is included so the result covers the whole visible bar, not just
			// the button rows.
			return left.getHeightOfRowsNotEmpty() + title.getHeight();
		}

		public int getLeftButtonHeight() {
			return left.getButtonHeight();
		}

		/**
		 * Restituisce il numero di bottoni presenti nella pulsantiera di
		 * sinistra.
		 * 
		 * @return numero di bottoni nella pulsantiera di sinistra
		 */
		public int getLeftButtonNumber() {
			return left.getButtonNumber();
		}

		public int getLeftButtonWidth() {
			return left.getButtonWidth();
		}

		/**
		 * Restituisce il {@link ButtonTableLayout} corrente nella pulsantiera
		 * di sinistra,
		 * 
		 * @return {@link ButtonTableLayout} di sinistra
		 */
		public ButtonTableLayout getLeftButtons() {
			return left;
		}

		public int getLeftWidth() {
			return left.getWidth();
		}

		/**
		 * Restituisce il nome della pulsantiera.
		 * 
		 * @return nome della pulsantiera
		 */
		public String getName() {
			return name;
		}

		public int getNumberOfRowsNotEmpty() {
			return left.getNumberOfRowsNotEmpty();
		}

		/**
		 * Restituisce il numero di bottoni presenti nella pulsantiera di
		 * destra.
		 * 
		 * @return numero di bottoni nella pulsantiera di destra
		 */
		public int getRightButtonNumber() {
			return right.getButtonNumber();
		}

		/**
		 * Restituisce il {@link ButtonTableLayout} corrente nella pulsantiera
		 * di destra,
		 * 
		 * @return {@link ButtonTableLayout} di destra
		 */
		public ButtonTableLayout getRightButtons() {
			return right;
		}

		public int getRightWidth() {
			return right.getWidth();
		}

		@Override
		public void invalidate() {
			super.invalidate();
		}

		@Override
		public void invalidate(int l, int t, int r, int b) {
			super.invalidate(l, t, r, b);
		}

		@Override
		public void invalidate(Rect dirty) {
			super.invalidate(dirty);
		}

		/**
		 * Controlla se il pulsante è già presente nella pulsantiera di destra.
		 * 
		 * @param clientbuttondescription
		 *            pulsante di cui vogliamo sapere se è presente
		 * @return vero se il pulsante è presente, falso in caso contrario
		 */
		public boolean isButtonPresentInRight(
				MButtonDescription clientbuttondescription) {
			return right.isButtonPresent(clientbuttondescription);
		}

		public boolean isCloseOnButtonPressedSet() {
			return (left.isCloseOnButtonPressedSet() || right
					.isCloseOnButtonPressedSet());
		}

		/**
		 * Controlla se la pulsantiera è al 1º livello.
		 * 
		 * @return vero se è al 1º livello, falso in caso contrario
		 */
		public boolean isFirstLevel() {
			// A bar is first level when it has no level text or the level starts with "1/". For
			// example, "1/4" is first level and "2/4" is not.
			return level == null || level.trim().equals("")
					|| level.startsWith("1/");
		}

		@Override
		public boolean isOpaque() {
			return true;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (MDefine.DEBUG_SCREEN_ROTATION) {
				MGlobal.writeLogAlways("Pulsantiera " + getName() + ": " + oldw
						+ " x " + oldh + " -> " + w + " " + h);
			}
			// The listener is notified only after the view has taken its new size.
			super.onSizeChanged(w, h, oldw, oldh);
			if (sizeChangedListener != null)
				sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}

		/**
		 * Aggiorna i pulsanti delle pulsantiere di sinistra e di destra.
		 */
		public void refreshButtons(int elems, int rows, int totalXPixels,
				int totalYPixels) {
			// The left table gets element and row counts; the right one is refreshed with the
			// rows and columns it was built with.
			left.refreshButtons(elems, rows);
			right.refreshButtons(right.rows, right.columns);
		}

		@Override
		public void requestLayout() {
			super.requestLayout();
		}

		/**
		 * Imposta i pulsanti della pulsantiera sia di sinistra che quella di
		 * destra.
		 * 
		 * @param elemsLeft
		 *            numero di pulsanti di sinistra per riga
		 * @param rowsLeft
		 *            numero di righe di sinistra
		 * @param elemsRight
		 *            numero di pulsanti di destra per riga
		 * @param rowsRight
		 *            numero di righe di destra
		 */
		public void setButtons(int elemsLeft, int rowsLeft, int elemsRight,
				int rowsRight) {
			// Both tables are emptied first, so old buttons do not remain next to the newly
			// created ones.
			left.removeAllViews();
			right.removeAllViews();
			left.setButtons(elemsLeft, rowsLeft);
			right.setButtons(elemsRight, rowsRight);
		}

		public void setCloseOnButtonPressed(boolean tochiudi) {
			left.setCloseOnButtonPressed(tochiudi, this);
			right.setCloseOnButtonPressed(tochiudi, this);
		}

		/**
		 * Imposta le dimensioni della pulsantiera.
		 * 
		 * @param totalXPixels
		 *            quantità di spazio orizzontale
		 * @param totalYPixels
		 *            quantità di spazio verticale
		 * @param space
		 *            larghezza della pulsantiera di sinistra
		 */
		public void setDimension(int totalXPixels, int totalYPixels, int space) {

			// The left table gets exactly space pixels and the right one the rest. For example,
			// total 800 and space 300 leave 500 on the right.
			int leftDimension = space;
			int rightDimension = totalXPixels - leftDimension;

			left.setDimension(leftDimension, totalYPixels);
			right.setDimension(rightDimension, totalYPixels);
			if (getLayoutParams() != null) {
				getLayoutParams().width = totalXPixels;
				// The title height is added on top of totalYPixels, so the buttons keep the full
				// requested height. Layout params are changed only if the bar already has them.
				getLayoutParams().height = title.getHeight() + totalYPixels;
				setLayoutParams(getLayoutParams());
			}
		}

		/**
		 * Imposta le dimensioni della pulsantiera disposta verticalmente.
		 * 
		 * @param totalXPixels
		 *            quantità di spazio orizzontale
		 * @param totalYPixels
		 *            quantità di spazio verticale
		 * @param space
		 *            altezza della pulsantiera di sinistra
		 */
		public void setDimensionVertical(int totalXPixels, int totalYPixels,
				int space) {

			int leftDimension = space;
			// Space is split along the height. For example, total 600 and space 200 leave 400 for
			// the right table.
			int rightDimension = totalYPixels - leftDimension;

			left.setDimension(totalXPixels, leftDimension);
			right.setDimension(totalXPixels, rightDimension);
			if (getLayoutParams() != null) {
				getLayoutParams().width = totalXPixels;
				// Unlike setDimension, the title height is not added here.
				getLayoutParams().height = totalYPixels;
				setLayoutParams(getLayoutParams());
			}

		}

		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params) {
			super.setLayoutParams(params);
		}

		/**
		 * Imposta la descrizione di un pulsante (a partire da un indice di riga
		 * e uno di colonna).
		 * 
		 * @param row
		 *            indice di riga (partendo da 0)
		 * @param col
		 *            indice di colonna (partendo da 0)
		 * @param desc
		 *            descrizione del pulsante da utilizzare per sostituzione
		 */
		public void setLeftButton(int row, int col, MButtonDescription desc) {
			left.setButtonDescription(row, col, desc);
		}

		public void setLeftButtons(ArrayList<MButtonDescription> al) {
			// The bar itself is used as the other bar whose right table is checked.
			setLeftButtons(al, this, false);
		}

		/**
		 * Imposta i pulsanti della pulsantiera di sinistra, con l'indicazione
		 * dell'altra pulsantiera da cui verrebbero spostati i pulsanti
		 * eventualmente già inseriti.
		 * 
		 * @param al
		 *            lista dei pulsanti da utilizzare
		 */
		public void setLeftButtons(ArrayList<MButtonDescription> al,
				MButtonBar other, boolean pressTheButton) {

			boolean showbnp = showButtonsNotInPad;
			// Every description is marked visible. If the other bar's right table already holds
			// it, that button is re-enabled there, and only then is the list handed to the left
			// table.
			for (int i = 0; i < al.size(); i++) {
				MButtonDescription clientbuttonDescr = al.get(i);
				if (other.isButtonPresentInRight(clientbuttonDescr)) {
					other.enableRightButton(clientbuttonDescr);
					clientbuttonDescr.setVisibile(true);
				} else {
					clientbuttonDescr.setVisibile(true);
				}
			}

			left.setButtonDescriptions(al, false, pressTheButton);
		}


		public void setLeftButtonsFromLeftWithoutOverWrite(
				ArrayList<MButtonDescription> al) {
			setLeftButtonsFromLeftWithoutOverWrite(al, this);
		}

		/**
		 * Imposta i pulsanti della pulsantiera di sinistra, ma non sostituisce
		 * le immagini già inserite, neanche tramite pulsanti
		 * precedentemente presenti nella pulsantiera di destra.
		 * 
		 * @param al
		 *            lista dei pulsanti da utilizzare
		 */
		public void setLeftButtonsFromLeftWithoutOverWrite(
				ArrayList<MButtonDescription> al, MButtonBar other) {

			boolean showbnp = showButtonsNotInPad;
			for (int i = 0; i < al.size(); i++) {
				MButtonDescription clientbuttonDescr = al.get(i);
				if (other.isButtonPresentInRight(clientbuttonDescr)) {
					other.enableRightButton(clientbuttonDescr);
					clientbuttonDescr.setVisibile(true);
				} else {
					clientbuttonDescr.setVisibile(true);
				}
			}

			// The last argument is always true here, unlike setLeftButtons, where the caller
			// chooses it.
			left.setButtonDescriptions(al, false, true);
		}

		public void setLeftButtonsFromRightWithoutOverWrite(
				ArrayList<MButtonDescription> al) {
			setLeftButtonsFromRightWithoutOverWrite(al, this, false);
		}

		/**
		 * Imposta i pulsanti della pulsantiera di sinistra, ma non sostituisce
		 * le immagini già inserite se in destra.
		 * 
		 * @param al
		 *            lista dei pulsanti da utilizzare
		 */
		public void setLeftButtonsFromRightWithoutOverWrite(
				ArrayList<MButtonDescription> al, MButtonBar other,
				boolean pressTheButton) {

			boolean showbnp = showButtonsNotInPad;
			for (int i = 0; i < al.size(); i++) {
				MButtonDescription clientbuttonDescr = al.get(i);
				if (other.isButtonPresentInRight(clientbuttonDescr)) {
					other.enableRightButton(clientbuttonDescr);
					clientbuttonDescr.setVisibile(true);
				} else {
					clientbuttonDescr.setVisibile(true);
				}
			}

			// The left table receives the descriptions through its right-aware setter, passing
			// pressTheButton through.
			left.setButtonDescriptionsFromRight(al, false, true, pressTheButton);
		}

		/**
		 * Imposta i pulsanti della pulsantiera di sinistra.
		 * 
		 * @param al
		 *            lista dei pulsanti da utilizzare
		 */
		public void setLeftMagicButtons(ArrayList<MagicButtonDescription> al) {

			for (int i = 0; i < al.size(); i++) {
				MagicButtonDescription mbdesc = al.get(i);
			}

			left.setMagicButtonDescriptions(al, false);
		}

		/**
		 * Imposta il nome della pulsantiera.
		 * 
		 * @param name
		 *            nome da utilizzare
		 */
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public void setOrientation(int orientation) {
			if (linearLayout != null) {
				linearLayout.setOrientation(orientation);
			}
		}

		/**
		 * Imposta la descrizione di un pulsante (a partire da un indice di riga
		 * e uno di colonna).
		 * 
		 * @param row
		 *            indice di riga (partendo da 0)
		 * @param col
		 *            indice di colonna (partendo da 0)
		 * @param desc
		 *            descrizione del pulsante da utilizzare per sostituzione
		 */
		public void setRightButton(int row, int col, MButtonDescription desc) {
			right.setButtonDescription(row, col, desc);
		}

		public void setRightButtons(ArrayList<MButtonDescription> al) {
			right.setButtonDescriptions(al, false, false);
		}

		public void setRightButtonsAsKeyboardButtons() {
			right.setRightButtonsAsKeyboardButtons();
		}

		public void setRightOnTouchEvent(boolean valoreTouch) {
			right.setReturnValueForOnTouchEvent(valoreTouch);
		}

		public void setShowButtonsNotInPad(boolean showbnp) {
			showButtonsNotInPad = showbnp;
		}

		/**
		 * Imposta il listener per controllare se le dimensioni del pulsante
		 * sono cambiate.
		 * 
		 * @param sizeChangedListener
		 *            nuovo listener da utilizzare
		 */
		public void setSizeChangedListener(
				MButtonBarSizeChangedListener sizeChangedListener) {
			this.sizeChangedListener = sizeChangedListener;
		}

		/**
		 * Imposta il testo del titolo della pulsantiera.
		 * 
		 * @param newtitle
		 *            nuovo titolo da utilizzare
		 */
		public void setTitle(String newtitle) {
			title.setText(newtitle);
		}

		/**
		 * Imposta il titolo della pulsantiera magica.
		 * 
		 * @param newtitle
		 *            titolo da utilizzare
		 */
		public void setTitleForMagic(String newtitle) {
			// Only the first colon splits the text. For example, "2/3:Menu" shows "Menu (2/3)" and
			// sets level to "2/3"; without a colon, level becomes empty.
			int pos = newtitle.indexOf(":");
			if (pos != -1) {
				String title = newtitle.substring(pos + 1, newtitle.length())
						.replace('\n', ' ');
				String pding = newtitle.substring(0, pos);
				this.title.setText(title + " (" + pding + ")");
				this.level = pding;
			} else {
				this.title.setText(newtitle);
				this.level = "";
			}
		}

		/**
		 * Imposta il titolo storico.
		 * 
		 * @param newtitle
		 *            titolo da utilizzare
		 */
		public void setTitleStoricoForMagic(String newtitle) {
			// The current title is read before it is replaced, so it ends up appended directly
			// after the new segments, with no separator.
			String altroTitolo = (String) this.title.getText();
			ArrayList<String> validStrings = new ArrayList<String>();
			MStringBuffer sb = new MStringBuffer();
			for (int i = 0; i < newtitle.length(); i++) {
				int cur = newtitle.charAt(i);
				// Character code 3 separates segments. Consecutive separators yield empty
				// segments, so "A", 3, 3, "B" gives "A -  - B".
				if (cur == 3) {
					validStrings.add(sb.toString());
					sb.delete();
				} else {
					if (cur == '\n') {
						sb.append(" ");
					} else {
						sb.append((char) cur);
					}
				}
			}
			// Only a non-empty trailing segment is kept, so a final separator adds no extra " - ".
			if (sb.length() > 0)
				validStrings.add(sb.toString());
			sb.delete();
			if (validStrings.size() > 0) {
				sb.append(validStrings.get(0));
			}
			for (int i = 1; i < validStrings.size(); i++) {
				sb.append(" - " + validStrings.get(i));
			}

			this.title.setText(sb.toString() + altroTitolo);
		}

		/**
		 * Imposta la visibilità dei titoli.
		 * 
		 */
		public void setTitleVisible() {
			title.setVisibility(VISIBLE);
		}

		@Override
		public void setVisibility(int visibility) {
			super.setVisibility(visibility);
		}

		/**
		 * Crea il listener per controllare la visibilità.
		 * 
		 * @param visibilityListener
		 *            nuovo listener da utilizzare
		 */
		public void setVisibilityListener(
				MButtonBarVisibilityListener visibilityListener) {
			this.visibilityListener = visibilityListener;
		}

		/**
		 * Imposta i colori della pulsantiera.
		 * 
		 */
		public void updateColors() {
			// name must not be null here. Only a bar named exactly "Magic" gets the magic title
			// colors.
			if (name.equals("Magic")) {
				title.setTextColor(MColor.CLR_MAGIC_TITOLO_TESTO.getRGB());
				title.setBackgroundColor(MColor.CLR_MAGIC_TITOLO_SFONDO.getRGB());
				title.invalidate();
			} else {
				title.setTextColor(MColor.getButtonBarTitleFontColor().getRGB());
				title.setBackgroundColor(MColor.getButtonBarTitleBackgroundColor().getRGB());
				title.invalidate();
			}
		}

		/**
		 * Aggiorna lo stato dei pulsanti nella pulsantiera.
		 * 
		 */
		public void updateEnableStateForClientButtons() {
			right.updateEnableStateForClientButtons();
		}


	}

    static class ModeOnlyAppDialog extends AlertDialog {
        private static final int INI_POSITION_CENTER_NOT_USING_FIRST3ROWS = 1;
        private static final int INI_POSITION_CENTER_USING_FIRST3ROWS = 2;
        private static final int INI_POSITION_DEFAULT = 0;
        private static final int INI_POSITION_ORIGIN = 3;
        private static final CharSequence USER_POSITION_CENTER_NOT_USING_FIRST3ROWS = "Centrata";
        private static final CharSequence USER_POSITION_CENTER_USING_FIRST3ROWS = "Centra (incluse prime 3 righe)";
        private static final CharSequence USER_POSITION_DEFAULT = "Predefinita";
        private static final CharSequence USER_POSITION_ORIGIN = "Sposta in alto a sinistra";
        /**
         * userValues and userValuesToIniValues are parallel arrays and must keep the same length.
         * Each index is currently mapped to itself, so a list position and an ini value are the
         * same number.
         */
        private static CharSequence[] userValues = new CharSequence[]{"Predefinita", "Centrata"};
        private static int[] userValuesToIniValues = new int[]{0, 1};
        private int backgroundColor = -1;
        /**
         * These are opaque ARGB colours: black, light grey 0xFFCCCCCC and dark grey 0xFF444444.
         * backgroundColor -1 is white.
         */
        private int textColor = -16777216;
        private int textColorDisabled = -3355444;
        private int textColorInfo = -12303292;
        private TextView textWindowCentering = null;
        private CheckBox windowCentering = null;
        private Spinner spinnerWindowCentering = null;

        private int iniValueToUserValue(int iniValue) {
            int i = -1;
            // The loop does not stop at the first match, so if ini values repeat, the last index
            // that matches wins.
            for (int j = 0; j < userValuesToIniValues.length; j++) {
                if (userValuesToIniValues[j] == iniValue) {
                    i = j;
                }
            }
            return i;
        }

        /**
         * Returns -1 for a position outside the table, in the same way iniValueToUserValue returns
         * -1 for an unknown ini value.
         */
        final int userValueToIniValue(int userValue) {
            if (userValue >= 0 && userValue < userValuesToIniValues.length) {
                return userValuesToIniValues[userValue];
            }
            return -1;
        }

        public ModeOnlyAppDialog(Context context, String title, String pn) {
            super(context);
            // Ok only closes; the spinner saves each choice as it is made.
            setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new MCanvasModeOnlyAppOkListener(this));
            setTitle(title);
            this.windowCentering = new CheckBox(context);
            this.textWindowCentering = new TextView(context);
            this.spinnerWindowCentering = new Spinner(context);
            LinearLayout mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setBackgroundColor(this.backgroundColor);
            LinearLayout first3rowsLayout = new LinearLayout(context);
            first3rowsLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams pFirst = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pFirst.leftMargin = 5;
            pFirst.rightMargin = 5;
            first3rowsLayout.setLayoutParams(pFirst);
            this.textWindowCentering.setText("Posizione finestre");
            this.textWindowCentering.setBackgroundColor(this.backgroundColor);
            this.textWindowCentering.setTextColor(this.textColor);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            p.gravity = Gravity.CENTER_VERTICAL;
            this.textWindowCentering.setLayoutParams(p);
            ArrayList<CharSequence> spinnerItems = new ArrayList<>();
            for (int i = 0; i < userValues.length; i++) {
                spinnerItems.add(userValues[i]);
            }
            this.spinnerWindowCentering.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerItems));
            // The stored ini value is used directly as a spinner position, which relies on the
            // same one-to-one mapping.
            this.spinnerWindowCentering.setSelection(MScreen.WINDOW_OPEN_POSITION);

            final int spinnerId = this.spinnerWindowCentering.getSelectedItemPosition();
            this.spinnerWindowCentering.setBackgroundColor(this.backgroundColor);
            this.spinnerWindowCentering.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            first3rowsLayout.addView(this.spinnerWindowCentering);
            mainLayout.addView(first3rowsLayout);
            this.spinnerWindowCentering.setOnItemSelectedListener(new MCanvasModeOnlyAppSelectionListener(this, spinnerId));
            ScrollView scrollView = new ScrollView(MGlobal.getActivity());
            scrollView.addView(mainLayout);
            setView(scrollView, 0, 0, 0, 0);
        }

        public ModeOnlyAppDialog(Context context, String title) {
            super(context);
            setTitle(title);
            setIcon(0);
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            ListView listView = new ListView(context);
            final CharSequence[] items = userValues;

            ListAdapter adapter = new MCanvasModeOnlyAppAdapter(this,
                    getContext(),
                    android.R.layout.select_dialog_singlechoice, items);

            listView.setAdapter(adapter);
            // Exactly one radio row shows as checked.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(iniValueToUserValue(MScreen.WINDOW_OPEN_POSITION), true);
            listView.setSelection(iniValueToUserValue(MScreen.WINDOW_OPEN_POSITION));
            listView.setBackgroundColor(Color.WHITE);
            // An alpha of 32 out of 255 keeps the row dividers faint against the white background.
            listView.getDivider().setAlpha(32);
            listView.setOnItemClickListener(new MCanvasModeOnlyAppClickListener(this));
            setView(listView, 0, 0, 0, 0);

        }
    }

    public class MCanvasInputConnection extends BaseInputConnection {
        private Editable editable = new SpannableStringBuilder();

        public MCanvasInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        /**
         * Committed text goes straight to sendUnicode and is never added to the editable buffer,
         * so every commit reaches the canvas at once.
         */
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (MDefine.DEBUG) {
                MGlobal.writeLog("commitText(): '" + text + "' " + newCursorPosition);
            }
            MCanvas.this.sendUnicode(text);
            return true;
        }

        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Only a plain backspace is accepted, meaning text before the cursor and nothing after
            // it. Any other request ends the app through showErrorThenExit.
            if (beforeLength < 1 || afterLength != 0) {
                MGlobal.writeLogAlways("deleteSurroundingText(): " + beforeLength + " " + afterLength);
                showErrorThenExit();
            } else {
                MGlobal.writeLog("deleteSurroundingText(): " + beforeLength + " " + afterLength);
                // One DEL down/up pair (action 0 and action 1, key code 67) is sent whatever
                // beforeLength is, so a request for 3 characters still sends a single backspace.
                sendKeyEvent(new KeyEvent(0, 67));
                sendKeyEvent(new KeyEvent(1, 67));
            }
            return true;
        }

        public boolean finishComposingText() {
            MGlobal.writeLog("finishComposingText()");
            return super.finishComposingText();
        }

        public boolean sendKeyEvent(KeyEvent event) {
            MCanvas.this.logKeyEvent("sendKeyEvent()", event);
            return super.sendKeyEvent(event);
        }

        public Editable getEditable() {
            if (MDefine.DEBUG) {
                MGlobal.writeLog("getEditable(): '" + this.editable.toString() + "'");
            }
            return this.editable;
        }

        public CharSequence getTextBeforeCursor(int n, int flags) {
            if (MDefine.DEBUG) {
                MGlobal.writeLog("getTextBeforeCursor(): " + n + " " + flags);
            }
            CharSequence ret = super.getTextBeforeCursor(n, flags);
            if (MDefine.DEBUG) {
                MGlobal.writeLog("getTextBeforeCursor() return: '" + ret + "' " + ret.length());
            }
            return ret;
        }

        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            MGlobal.writeLogAlways("setComposingText(): '" + text + "' " + newCursorPosition);
            // Empty or null composing text is accepted and ignored. Any real composition text ends
            // the app, because composition has no handling here.
            if (text != null && text.length() > 0) {
                showErrorThenExit();
            }
            return true;
        }

        private void showErrorThenExit() {
            // The flag is set before the keyboard is hidden and the exit alert is shown.
            MDefine.IME_TEXT_PREDICTION_ENABLED = true;
            MCanvas.hideVirtualKeyboard();
            String msg = "Composizione del testo non implementata. \n\nControllare impostazioni previsione testo di '" + MGlobal.getCurrentIMEInfo(false) + "'. ";
            MGlobal.writeLogAlways(msg);
            MGlobal.writeLogAlways("IME = " + MGlobal.getCurrentIMEInfo(true));
            MobileDeskApp.showAlertThenExit("MobileDesk", msg);
        }
    }

    public class MCharLayer extends MLayer {
        private char m_Char;
        private int m_Index;
        private String m_Characters = "";

        public MCharLayer(String chars) {
            this.m_Characters = chars;
        }

        public void draw(Canvas g) {

        }

        public void onDraw(Canvas g) {

        }

        public void paint(Canvas g) {

        }

        public void keyRepeated(int keyCode) {
            this.m_Index++;
            // The index wraps back to 0 once it reaches the length. With an empty character string
            // it never equals the length, so it is never reset.
            if (this.m_Index == this.m_Characters.length()) {
                this.m_Index = 0;
            }
            MCanvas.this.invalidate();
        }

        public char getCharacter() {
            return this.m_Char;
        }

        public void setCharacter(char c) {
            this.m_Char = c;
        }
    }

    public class Toolbar extends MLayer {
        int arrowWidth = 20;
        int widthInfo = (this.width - (this.arrowWidth * 4)) / 2;
        private int[] leftMenu = new int[4];
        private int[] rightMenu = new int[4];

        public int buttonNumber;
        public int buttonWidth;
        public int buttonHeight;
        public int buttonSpace;
        public int space;
        public int leftSpace;

        private Vector buttons = new Vector();

        private void updateMenu() {
            // The menu rectangles are {x, y, width, height} relative to the layer: a 4 x 4 cell
            // block at the left edge and another against the right edge of the layer width.
            this.leftMenu = new int[]{0, 0, MScreen.cellWidth * 4, MScreen.cellHeight * 4};
            this.rightMenu = new int[]{this.width - (MScreen.cellWidth * 4), 0, MScreen.cellWidth * 4, MScreen.cellHeight * 4};
            this.buttonNumber = 9;
            // Nine buttons share the canvas width with eight 1-pixel gaps. At a width of 1080,
            // each button is (1080 - 8) / 9 = 119 pixels wide and 238 high.
            this.buttonWidth = (MCanvas.this.getWidth() - (this.buttonNumber - 1)) / this.buttonNumber;

            this.buttonHeight = this.buttonWidth * 2;

            this.buttonSpace = 1;
            // The pixels that do not divide evenly, 1 in the 1080 example, are split. Half goes
            // before the first button, which roughly centres the row.
            this.space = (MCanvas.this.getWidth() - (this.buttonNumber - 1)) % this.buttonNumber;
            this.leftSpace = this.space / 2;
        }

        public Toolbar(int tx, int ty, int tw, int th) {
            super(tx, ty, tw, th);
            updateMenu();
        }

        public void draw(Canvas g) {
            setColor(g, new MColor(0, 255, 0));
            fillRect(g, this.x, this.y, MCanvas.this.getWidth(), MCanvas.this.getHeight());
        }

        public void paintButtons(Canvas g) {
            int tx = this.x + this.leftMenu[0];
            int ty = this.y;

            this.buttonNumber = 9;

            // The sizes are recomputed at paint time from the current canvas width, so the buttons
            // follow size changes that happen after setBounds.
            this.buttonWidth = (MCanvas.this.getWidth() - (this.buttonNumber - 1)) / this.buttonNumber;
            this.buttonHeight = this.buttonWidth * 2;

            this.buttonSpace = 1;
            this.space = (MCanvas.this.getWidth() - (this.buttonNumber - 1)) % this.buttonNumber;
            this.leftSpace = this.space / 2;

            int kx = tx + this.leftSpace;

            for (int i = 0; i < this.buttonNumber; i++) {
                setColor(g, new MColor(210, 210, 210));
                fillRect(g, kx, ty, this.buttonWidth, this.buttonHeight);
                setColor(g, new MColor(255, 0, 0));
                // Width and height are reduced by one so the outline falls on the last filled
                // pixel instead of just outside it.
                drawRect(g, kx, ty, this.buttonWidth - 1, this.buttonHeight - 1);

                MGraphicCharacter.p.setColor(new MColor(0, 0, 0).getRGB());
                MGraphicCharacter.p.setStyle(Paint.Style.STROKE);

                MGraphicCharacter.drawLeftTriangle(g, kx, ty, this.buttonWidth, this.buttonHeight);
                kx += this.buttonWidth + this.buttonSpace;
            }
        }

        protected void pointerReleased(int px, int py) {
            // The touch point is made relative to the layer because the menu rectangles are stored
            // relative to it. The left menu is checked first, so where the two overlap the left
            // one wins.
            int buttonAreaPx = px - this.x;
            int buttonAreaPy = py - this.y;
            if (MCanvas.isInsideLayer(buttonAreaPx, buttonAreaPy, this.leftMenu)) {
                MGlobal.m_Canvas.showLeftMenu();
            } else if (MCanvas.isInsideLayer(buttonAreaPx, buttonAreaPy, this.rightMenu)) {
                MGlobal.m_Canvas.showRightMenu();
            }
        }

        public void setActiveKeys(Vector b) {
            this.buttons = b;
        }

        public void setBounds(int tx, int ty, int tw, int th) {
            super.setBounds(tx, ty, tw, th);
            // The menu rectangles depend on the layer width, so they are rebuilt on every bounds
            // change as well as in the constructor.
            updateMenu();
        }
    }

    public class WindowCell {
        /**
         * A cell starts with no window and both inner coordinates at -1.
         */
        MWindow window = null;
        int xInsideWindow = -1;
        int yInsideWindow = -1;
    }
  
}
