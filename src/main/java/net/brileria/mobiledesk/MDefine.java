/*
 * Holds program-wide flags and numbers that other classes read directly. The final ones are
 * compile-time constants, so code that tests them is fixed when it is compiled, while the
 * non-final ones can be switched at run time. TEXT_ANTIALIAS is the only one set here at class
 * loading, from a system property.
 */
package net.brileria.mobiledesk;

public class MDefine {  // definizioni
	public static final boolean USER = true;
	public static final boolean RELEASE = true;
	public static final String PROCESS_NAME = "mxjdesk";
	/**
	 * -1 matches the end-of-stream result of InputStream.read; -2 differs from it and from every
	 * byte value.
	 */
	public static final int END_OF_STREAM = -1;
	public static final int EXCEPTION_ON_STREAM = -2;
	/**
	 * ASCII code of the escape character.
	 */
	public static final int ESC = 27;
	public static final boolean MDI = false;
	public static final boolean ONE_WINDOW = true;
	public static boolean TEXT_ANTIALIAS = false; //Sotto: attivabile tramite proprieta' di sistema
	public static final boolean DEBUG_ALL_MESSAGE = false;
	
	public static final boolean DEBUG_AUTO_SUSPEND = false;
	public static final boolean DEBUG_AVA = false;
	public static final boolean DEBUG_BUTTONS = false;
	public static final boolean DEBUG_CATEGORIA_AGGIORNAMENTO_MXI = false;
	public static final boolean DEBUG_CATEGORIA_AMMINISTRAZIONE = false;
	public static final boolean DEBUG_CATEGORIA_FTP = false;
	public static final boolean DEBUG_CATEGORIA_TASTIERA = false;
	public static final boolean DEBUG_CATEGORIA_VARIE = false;
	public static final boolean DEBUG_CATEGORIA_PRINTER = false;
	public static final boolean DEBUG_CATEGORIA_SERIALE = false;
	public static final boolean DEBUG_CATEGORIA_VIDEO = false;
	public static final boolean DEBUG_CONFIGURATION = false;
	public static final boolean DEBUG_CURSES = false;
	public static final boolean DEBUG_FONT = false;
	public static final boolean DEBUG_GRAPHIC_CHARACTER = false;
	public static final boolean DEBUG_HANDSHAKING = false;
	public static final boolean DEBUG_IMAGE = false;
	public static final boolean DEBUG_INIFILE = false;
	public static final boolean DEBUG_KEYBOARD = false;
	public static final boolean DEBUG_MOUSE = false;
	public static final boolean DEBUG_SOCKET = false;
	
	public static boolean DEBUG = false;
	
	public static final int CARET_DELAY = 500;

	public static boolean IME = false;
	public static boolean IME_ON_START_INPUTCAMPO = true;
	public static boolean CHANGE_FONT_MENU = true;
	public static boolean SPRIX_MODE = false;
	public static boolean OPTIMIZE_DRAW = false;
	public static boolean IME_TEXT_PREDICTION = false;
	public static boolean IME_TEXT_PREDICTION_ENABLED = false;
	public static boolean DEBUG_SCREEN_ROTATION = false;
	public static boolean DEBUG_CLASS_LOADER = false;
	public static boolean DEBUG_PROTOCOL = true;
	public static boolean DEBUG_GRAPHICS = false;
	
	/**
	 * User-facing Italian text saying the server refused the connection. It gives a wrong address
	 * or port, or the server program not running, as possible causes.
	 */
	public static final String CONNECTION_ERROR_MESSAGE = 
		"Non e' possibile eseguire la connessione, poiche' la macchina server rifiuta la richiesta di connessione.\n"+
		"Una possibile causa e' un errore nella specifica dell'indirizzo e/o della porta\n"+
		"oppure l'indirizzo/porta e' corretto, ma il servizio/programma MxServer non e' attivo.\n";
	public static final int LEADING = 2;
	
	public static final boolean AUTO_SUSPEND_DEBUG = false;

	public static final int REPEAT_DELAY = 50;
	public static final int CURSOR_DELAY = 5000;

	public static boolean VIDEO = false;
	public static boolean FILE = true;
	public static boolean MEMORY = false;
	
	public static final int FONT_SIZE = 13;
	public static final boolean WINDOW_DRAG = false;
	
	/**
	 * The class has only static members and cannot be instantiated.
	 */
	private MDefine() { }

	static {
		// Only the exact lowercase value "true" turns antialiasing on; any other value, or no
		// property at all, leaves it false.
		String prop = System.getProperty(MGlobal.FILE_NAME+".textantialias");
		if(	prop!=null && prop.equals("true")){
			TEXT_ANTIALIAS = true;
		}
		
		if ( (DEBUG)&&(!VIDEO)&&(!FILE) ) {
			
		}
	}
}
