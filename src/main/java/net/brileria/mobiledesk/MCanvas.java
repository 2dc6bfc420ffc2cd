package net.brileria.mobiledesk;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;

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
  
  private final int IMAGE_PREVIEW_TYPE_NO;
  private final int IMAGE_PREVIEW_TYPE_NE;
  private final int IMAGE_PREVIEW_TYPE_SE;
  private final int IMAGE_PREVIEW_TYPE_SO;
  private final int IMAGE_PREVIEW_TYPE_FULL_SCREEN;
  private final int IMAGE_PREVIEW_TYPE_ZOOM_MIN;
  private final int IMAGE_PREVIEW_TYPE_ZOOM_DOUBLE;
  private final int IMAGE_PREVIEW_TYPE_ZOOM_FREE;
  private int m_ImagePreviewType;
  private float m_ImagePreviewZoom;
  
  
  // MARK  Oggetti oggetti necessari per il caret

  private Handler timerCursor;
  private Runnable timerCursorRunnable;
  
  private Handler timerCaret;
  private Runnable timerCaretRunnable;
  
  
  private boolean isCaretVisibleOnClient;
  private boolean isCaretVisibleOnServer;
  private boolean isTimerCaretRunning;
  private boolean isCaretBlinkEnabled;
  
  private boolean _isCaretInsideCellWithCaretVisible;
  
  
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
  
  private int m_ContextMenuType;
  
  private boolean m_DisableSuspend;
  
  private String applicationTitleFromServer;
  private int mPingWithoutRead;
  
  private ArrayList _activeButtons;
  
  Rect _dirt;
  
}
