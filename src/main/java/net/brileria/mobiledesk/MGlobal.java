/*
 * Holds the app's process-wide state in static fields: install paths, INI and log file names,
 * connection parameters, screen and button sizes, dialogs, the current session and the internal
 * version. It also groups the helpers that read or derive that state. At startup updateDirInstall
 * sets the install directory, creates the INI and log files, loads and checks the internal
 * version, and records upgrades in the INI, in that order, because each step reads what the one
 * before it set. updateSettingsFromIni then copies INI switches into MDefine and MScreen. The
 * remaining helpers convert characters between Unicode and the host's single-byte code, size
 * bottom-bar buttons from the screen diagonal, and build the text reports of device, display, file
 * system, IME and network details.
 */
package net.brileria.mobiledesk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.brileria.predesk.PreDesk;


/**
 * Holds only static members and has a private constructor, so callers read and write its fields
 * directly and never create an instance.
 */
@SuppressWarnings("boxing")
public class MGlobal
{
	public static final String PREDESK_PROGRAM_NAME = "MobileDesk";
	public static final String PROGRAM_NAME = "MobileDesk";
	public static final String TITLE_PREFIX = "MobileDesk: ";

	public static int SOFT_LEFT = -6;
	public static int SOFT_RIGHT = -7;
	public static int SELECT = -5;
	public static int LEFT = -03 ;
	public static int RIGHT = -04 ;
	public static int UP = -01;
	public static int DOWN = -02;
	public static int BACKSPACE = -8;

	/**
	 * Both section constants hold the same INI section name.
	 */
	public static final String INI_SECTION_PROTOCOLS = "Associazioni";
	public static final String INI_SECTION_FILE_ASSOCIATIONS = "Associazioni";

	/**
	 * A version held as a space-padded string; isGestionaleGreaterThanOrEqualTo trims it before
	 * parsing it as an int.
	 */
	public static final String GESTIONALE = "     62300";
	public static final String SERVER = "      8400";

	public static String XML_FILE = "";
	public static String XML_FILE_DEFAULT = "";

	/**
	 * Lower-cased program name, used as the base for the INI, log and properties file names and as
	 * the prefix of getPropertyName keys.
	 */
	public static final String FILE_NAME = PROGRAM_NAME.toLowerCase();
	public static String SID4RECONNECT = null;
	public static boolean autoupdate = false;
	public static boolean MXRS = false;
	public static boolean SILENT_CONNECTION = false;

	public static String DIRECTORY;
	public static String DIRINSTALL;
	public static String DIRLASER;
	public static String DIRMANHLP;
	public static String DIRMANHTML;
	public static String DIRTEMP;
	public static String FONTS;
	public static String IMAGES;

	public static MobileDeskApp application;

	public static MCanvas m_Canvas = null;
	public static MParser m_Parser = null;
	public static MDispatcher m_Dispatcher = null;

	public static boolean isInsideAutoUpdate = false;
	public static String isInsideAutoUpdateKey = "net.brileria.mobiledesk.MGlobal.isInsideAutoUpdate";
	public static Intent autoUpdateIntent = null;

	public static String lineSeparator = System.getProperty("line.separator");

	public static boolean enableLog = false;
	public static MStringBuffer log = new MStringBuffer();

	public static int temaAlternativoId;

	public static String temaAlternativoString;

	public static float heightInInches;

	public static float widthInInches;

	public static double diagonalInInches;

	public static int screenHeight;

	public static int screenWidth;

	public static int buttonWidth;

	public static int buttonHeight;

	public static int identita_specialistica;

	public static int identita_demo;

	public static int identita;

	public static Dialog currentDialog;

	public static int currentDialogId;

	// dialog put aside by setSavedDialog, shown again by id
	public static Dialog savedDialog;

	public static int savedDialogId;

	public static MSession currentSession;

	public static int fullScreenWidth;

	public static int fullScreenHeight;

	/**
	 * Four-part dotted version read from the assets properties file by
	 * updateApplicationInternalVersion; stays empty until that runs.
	 */
	public static String VERSIONE_MEXAL_INTERNA = "";


	// "a.b.c.d" becomes "a.b" plus a letter for d, or the number a*1000 + b*100 + d
	public static String normalizzaVersione(String versione, boolean letteratura)
	{
		StringTokenizer tk = new StringTokenizer(versione, ". ");

		int numeroToken = tk.countTokens();

		// Only a four-part version is converted; any other token count returns four spaces.
		if (numeroToken == 4)
		{
			String[] result;

			result = new String[numeroToken];

			int i = 0;
			while (tk.hasMoreTokens())
				result[i++] = tk.nextToken();

			// A part that is not an integer is logged and makes the method return "?", which later
			// Integer.parseInt calls on this result will reject.
			int versione1 = 0;
			int versione2 = 0;
			int versione4 = 0;
			try
			{
			versione1 = Integer.parseInt(result[0]);
			versione2 = Integer.parseInt(result[1]);
			// the third part is only validated
			Integer.parseInt(result[2]);
			versione4 = Integer.parseInt(result[3]);
			} catch (NumberFormatException e)
			{
				writeLogAlways(Log.getStackTraceString(e));
				return "?";
			}

			if (letteratura)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(result[0] + "." + result[1]);
				if (versione4 > 0)
				{

					sb.append((char) ('a' + versione4 - 1));
				}

				return sb.toString();
			} else
			{
				int versioneNumerica = 0;
				versioneNumerica = versione1 * 1000 + versione2 * 100;
				return String.valueOf(versioneNumerica + versione4);
			}

		} else
			return "    ";
	}




	/**
	 * Loads the version from the "mobiledesk.version" key of mobiledesk.properties in the assets,
	 * then derives CLIENT and checks both forms against the manifest. A RuntimeException from that
	 * check reaches the caller.
	 */
	public static void updateApplicationInternalVersion()
	{
		// Fallback used when the properties file cannot be opened. After the prefix is stripped it
		// normalizes to "0".
		String versioneMexalInterna = "@@VER" + "0.0.0.0    ";

		Properties props = new Properties();

		try
		{
			AssetManager assetManager = MobileDeskActivity.m_ApplicationContext.getResources().getAssets();
			InputStream inputStream = assetManager.open(FILE_NAME + ".properties");
			props.load(inputStream);

			versioneMexalInterna = props.getProperty("mobiledesk.version");
			inputStream.close();
		} catch (IOException e)
		{
			writeLogAlways(Log.getStackTraceString(e));
		}

		// The stored value is taken to begin with the five characters of "@@VER", which substring
		// removes before the version is parsed.
		VERSIONE_MEXAL_INTERNA = versioneMexalInterna.substring("@@VER".length());
		MGlobal.CLIENT = "      " + normalizzaVersione(VERSIONE_MEXAL_INTERNA, false);

		checkVersioneAndroidConVersioneInterna();
	}


	/**
	 * Maps a numeric internal version to the user version it must match. An unknown number, or a
	 * user string that differs from the mapped one, throws a RuntimeException.
	 */
	private static void checkVersioni(String versioneUtente, int versioneInterna)
	{

		String versioneUtente2 = null;
		switch (versioneInterna)
		{
			case 1:
				versioneUtente2 = "1.0";
				break;
			case 1100:
				versioneUtente2 = "1.1";
				break;
			case 1200:
				versioneUtente2 = "1.2";
				break;
			case 1300:
				versioneUtente2 = "1.3";
				break;
			default:
		}

		if (versioneUtente2 == null)
			throw new RuntimeException("Versione interna sconosciuta (" + versioneInterna + ")");

		if (!versioneUtente2.equals(versioneUtente))
			throw new RuntimeException("Versione utente non corretta (" + versioneUtente + " invece di " + versioneUtente2 + ")");

	}
	/**
	 * Requires VERSIONE_MEXAL_INTERNA to be already loaded and MobileDeskActivity.m_Activity to be
	 * set.
	 */
	private static void checkVersioneAndroidConVersioneInterna()
	{
		// The literal form (for example "1.3b") must equal the manifest version name exactly, or a
		// RuntimeException is thrown.
		String versioneMexalInterna = normalizzaVersione(VERSIONE_MEXAL_INTERNA, true);
		String versioneOSNonNormalizzata = MobileDeskActivity.m_Activity.getVersionName();

		if(!versioneMexalInterna.equals(versioneOSNonNormalizzata))
			throw new RuntimeException("Versioni utente non corrette (" + versioneMexalInterna +
					" diversa da " + versioneOSNonNormalizzata + " in manifest" + ")");

		int versioneOS = MobileDeskActivity.m_Activity.getVersionCodeWithoutBuild();
		int versioneAndroidInterna = Integer.parseInt(normalizzaVersione(VERSIONE_MEXAL_INTERNA, false));

		if(versioneAndroidInterna != versioneOS)
			throw new RuntimeException("Versioni interne non corrette (" + versioneAndroidInterna +
					" diversa da " + versioneOS + " in manifest" + ")");
	}

	/**
	 * Six spaces plus the numeric internal version. It is null until
	 * updateApplicationInternalVersion runs.
	 */
	public static String CLIENT;

	public final static boolean PING = true;

	public static final int PING_NUMBER = 3;
	public static final int PING_INTERVAL = 15;

	public static boolean gonzales = false;

	public static int DEFAULT_PORT = 9000;

	public static String DEFAULT_COMMAND;
	public static String DEFAULT_CONNECTIONNAME;
	public static String DEFAULT_SERVER;
	public static String DEFAULT_LOGIN;
	public static String DEFAULT_PASSWORD;

	public static boolean autoconnect = false;


	/**
	 * Server-farm token; null until setTokenForServerFarm stores one.
	 */
	private static String token = null;



	public static String server, connectionName;
	public static int port;
	public static String command;

	public static String login, password;

	// credentials of the private login form, passed to the command as -k<loginPass>:<passwordPass>
	public static String loginPass, passwordPass;



	/**
	 * Needs DIRINSTALL to be set first, because it builds the full path from it. The private INI
	 * path points to the same file as the main one.
	 */
	public static void createIniFile()
	{
		INIFILE = DIRINSTALL + INIFILENAME;
		INIFILEPRIVATE = INIFILE;

		MConfigurationFile.createFile(INIFILE);
	}

	/**
	 * Must run after createIniFile, because it reads the "Log" key of the [MxDesk] section from
	 * INIFILE.
	 */
	public static void createLogFile()
	{
		LOGFILE = DIRINSTALL + "mobiledesk" + ".log";
		MConfigurationFile.createFile(LOGFILE);


		String logtypeIni;

		logtypeIni = MConfigurationFile.getIniString(INIFILE, "MxDesk", "Log", "0");

		// Only "1" turns debugging on. Any other value leaves MDefine.DEBUG as it was and never
		// turns it off.
		if (logtypeIni.equals("1"))
			MDefine.DEBUG = true;
	}




	public static boolean beep = true; public static int BEEP_FREQUENCY = 800; public static int BEEP_DURATION = 100;

	public static final int READ_TIMEOUT = 30;


	public static String testoFiligrana = "";


	public static String nomeFunzione = "";



	public static boolean isVideoguidaAttiva = false;

	public static boolean isRicercaDocumentaleAttiva = false;

	public static boolean isMagicButtonBarAttiva = false;

	// tile menu: pointer background in the product's diamond color instead of the title bar color
	public static boolean EVIDENZIA_ZONA_MOUSE_CON_COLORE_PRODOTTO = false;

	// edit fields marked by AVE_MONMULTIRIGA / AVE_NOBORDOSOTTO (see MCommonDefine.IS_AVE_EDIT)
	public static boolean NUOVI_AVE_MONMULTIRIGA = true;

	public static String LOGTYPE = "0";

	public static String INIFILENAME = FILE_NAME + ".ini";
	public static String LOGFILE;
	/**
	 * Until createIniFile replaces them, these hold "mobiledesk.ini.ini" with no directory.
	 */
	public static String INIFILE = INIFILENAME + ".ini";
	public static String INIFILEPRIVATE = INIFILE;

	public static String LOG_CURRENT_STACK_TRACE = "Log current stack trace";

	/**
	 * Static initializers run in text order, so at class load port gets DEFAULT_PORT 9000. The
	 * DEFAULT_ strings have not been assigned yet, so server, login, command and the other fields
	 * start out null.
	 */
	static
	{
		setDefaultConnectionParameters();
	}

	private static boolean writeToLogCat = false;

	/**
	 * Probes a 1x1 bitmap canvas with clipPath. The result is true only when that call throws
	 * UnsupportedOperationException; on every other path it is false.
	 */
	public static boolean isHardwareAccelerated()
	{
		Bitmap bmp = null;

		boolean isHardwareAccelerated = false;

		try
		{
			bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmp);
			Path path = new Path();
			path.moveTo(1, 1);
			// The bitmap is recycled on both the normal path and the exception path, so the probe
			// does not keep it.
			canvas.clipPath(path);
			bmp.recycle();
			bmp = null;
		} catch (UnsupportedOperationException e)
		{
			isHardwareAccelerated = true;

			if(bmp != null)
			{
				bmp.recycle();
				bmp = null;
			}
		}

		return isHardwareAccelerated;
	}





	private MGlobal()
	{

	}

	// Maps Unicode characters back to the 0x80-0x9F range of the host code page
	public static char convertFromUnicodeToMcode(char carattere)
	{
		// Characters below 0x0100 are returned unchanged. So is any character at or above 0x0100
		// that has no case in the table. For example, 0x20AC becomes 0x80.
		if (carattere >= 0x0100)
		{
			switch (carattere)
			{
				case 0x2022:
					carattere = 0x95;
					break;
				case 0x20ac:
					carattere = (char) 0x80;
					break;
				case 0x0192:
					carattere = (char) 0x83;
					break;
				case 0x201a:
					carattere = 0x82;
					break;
				case 0x201e:
					carattere = (char) 0x84;
					break;
				case 0x2026:
					carattere = (char) 0x85;
					break;
				case 0x2020:
					carattere = (char) 0x86;
					break;
				case 0x2021:
					carattere = (char) 0x87;
					break;
				case 0x02C6:
					carattere = 0x88;
					break;
				case 0x2030:
					carattere = (char) 0x89;
					break;
				case 0x0160:
					carattere = (char) 0x8a;
					break;
				case 0x2039:
					carattere = (char) 0x8b;
					break;
				case 0x0152:
					carattere = (char) 0x8c;
					break;
				case 0x017D:
					carattere = (char) 0x8e;
					break;
				case 0x2018:
					carattere = (char) 0x91;
					break;
				case 0x2019:
					carattere = (char) 0x92;
					break;
				case 0x201C:
					carattere = (char) 0x93;
					break;
				case 0x201D:
					carattere = (char) 0x94;
					break;
				case 0x2013:
					carattere = (char) 0x96;
					break;
				case 0x2014:
					carattere = (char) 0x97;
					break;
				case 0x2122:
					carattere = (char) 0x99;
					break;
				case 0x02DC:
					carattere = (char) 0x98;
					break;
				case 0x0161:
					carattere = (char) 0x9a;
					break;
				case 0x017E:
					carattere = (char) 0x9e;
					break;
				case 0x0153:
					carattere = (char) 0x9c;
					break;
				case 0x203a:
					carattere = (char) 0x9b;
					break;
				case 0x0178:
					carattere = (char) 0x9f;
					break;
			}
		}

		return carattere;
	}

	/**
	 * Maps each character through the single-char overload. An empty string gives an empty string.
	 */
	public static String convertFromUnicodeToMcode(String s)
	{
		char[] cs = new char[s.length()];
		s.getChars(0, s.length(), cs, 0);

		for (int i = 0; i < cs.length; i++)
			cs[i] = convertFromUnicodeToMcode(cs[i]);

		return new String(cs);
	}

	// Maps the 0x80-0x9F range of the host code page to Unicode characters
	public static char convertFromMcodeToUnicode(char carattere)
	{
		// Only 0x80 to 0x9F are looked up, using the same 27 pairs as convertFromUnicodeToMcode in
		// reverse. Mapped characters therefore round-trip, while 0x81, 0x8D, 0x8F, 0x90 and 0x9D
		// have no case and pass through unchanged.
		if (carattere > 0x7F && carattere < 0xA0)
		{
			switch (carattere)
			{
				case 0x95:
					carattere = 0x2022;
					break;
				case (char) 0x80:
					carattere = 0x20ac;
					break;
				case (char) 0x83:
					carattere = 0x0192;
					break;
				case 0x82:
					carattere = 0x201a;
					break;
				case (char) 0x84:
					carattere = 0x201e;
					break;
				case (char) 0x85:
					carattere = 0x2026;
					break;
				case (char) 0x86:
					carattere = 0x2020;
					break;
				case (char) 0x87:
					carattere = 0x2021;
					break;
				case 0x88:
					carattere = 0x02C6;
					break;
				case (char) 0x89:
					carattere = 0x2030;
					break;
				case (char) 0x8a:
					carattere = 0x0160;
					break;
				case (char) 0x8b:
					carattere = 0x2039;
					break;
				case (char) 0x8c:
					carattere = 0x0152;
					break;
				case (char) 0x8e:
					carattere = 0x017D;
					break;
				case (char) 0x91:
					carattere = 0x2018;
					break;
				case (char) 0x92:
					carattere = 0x2019;
					break;
				case (char) 0x93:
					carattere = 0x201C;
					break;
				case (char) 0x94:
					carattere = 0x201D;
					break;
				case (char) 0x96:
					carattere = 0x2013;
					break;
				case (char) 0x97:
					carattere = 0x2014;
					break;
				case (char) 0x99:
					carattere = 0x2122;
					break;
				case (char) 0x98:
					carattere = 0x02DC;
					break;
				case (char) 0x9a:
					carattere = 0x0161;
					break;
				case (char) 0x9e:
					carattere = 0x017E;
					break;
				case (char) 0x9c:
					carattere = 0x0153;
					break;
				case (char) 0x9b:
					carattere = 0x203a;
					break;
				case (char) 0x9f:
					carattere = 0x0178;
					break;
			}
		}
		return carattere;
	}

	/**
	 * Applies the single-char mapping to every character, so the result has the same length as the
	 * input.
	 */
	public static String convertFromMcodeToUnicode(String s)
	{
		char[] cs = new char[s.length()];
		s.getChars(0, s.length(), cs, 0);

		for (int i = 0; i < cs.length; i++)
			cs[i] = convertFromMcodeToUnicode(cs[i]);

		return new String(cs);
	}

	public static boolean isLogFileNotEmpty()
	{
		// File.length returns 0 for a missing file, so a log file that does not exist counts as
		// empty.
		return new File(LOGFILE).length() > 0;
	}

	public static void truncateLogFile()
	{
		// Deletes the file and recreates it through MConfigurationFile, leaving an empty log at
		// the same path.
		new File(LOGFILE).delete();
		MConfigurationFile.createFile(LOGFILE);

	}


	public static boolean isLogEnabled()
	{
		return MDefine.DEBUG;
	}

	public static void writeLogActivityState(String eventType)
	{
	}

	public static void writeLog(String msg)
	{
		writeLog("", msg);
	}

	public static void writeLogInFinalize(Object obj_context)
	{
	}

	/**
	 * writeToLogCat is false by default, so messages go to MLogger. A null or empty context, or
	 * one equal to PROGRAM_NAME, writes the text alone; any other context is prepended with a
	 * space.
	 */
	public static void writeLog(String context, String text)
	{
		{
			if (writeToLogCat)
			{
				Log.d(PROGRAM_NAME + " " + context, text);
			}
			else
			{
				if (context == null || context.equals("") || context.equals(PROGRAM_NAME))
					MLogger.write(text);
				else
					MLogger.write(context + " " + text);
			}
		}
	}

	public static void writeLogAlways(Exception e)
	{
			writeLogAlways(Log.getStackTraceString(e));
	}

	/**
	 * Uses MLogger.writeAlways instead of MLogger.write, or Log.e when writing to logcat.
	 */
	public static void writeLogAlways(String text)
	{
		if (writeToLogCat)
			Log.e(PROGRAM_NAME + " ", text);
		else
			MLogger.writeAlways(text);
	}

	private static boolean isServerFarm = false;

	/**
	 * Can clear the flag while leaving any token stored by setTokenForServerFarm in place.
	 */
	public static void setIsServerFarm(boolean isServerFarm)
	{
		MGlobal.isServerFarm = isServerFarm;
	}



	public static boolean isScreenSizeSmall()
	{


		// Diagonals of 6.5 inches or more count as large; anything smaller counts as small,
		// including a diagonal still at its default 0. Button sizing depends on this split.
		if (diagonalInInches >= 6.5
)
			return false;


		return true;
	}

	/**
	 * For example, section "Layout" and key "FontSizeMin" give "mobiledesk.layout.fontsizemin".
	 */
	public static String getPropertyName(String section, String chiave)
	{
		return FILE_NAME + "." + section.toLowerCase() + "." + chiave.toLowerCase();
	}



	public static String getTokenForServerFarm()
	{
		return token;
	}

	public static void setTokenForServerFarm(String token)
	{
		// Storing a token also marks the session as server farm.
		MGlobal.token = token;
		isServerFarm = true;
	}


	public static boolean isM()
	{
		return MCommonDefine.isM(MGlobal.identita_specialistica);
	}

	public static boolean isP()
	{
		return MCommonDefine.isP(MGlobal.identita_specialistica);
	}

	public static boolean isTA()
	{
		return MCommonDefine.isTA(MGlobal.identita_specialistica);
	}

	public static boolean isGestionaleGreaterThanOrEqualTo(int versione)
	{
		// Trims the padding from GESTIONALE before parsing it, then compares it to the given
		// number.
		return Integer.parseInt(GESTIONALE.trim()) >= versione;
	}

	public static boolean isAndroidGTE(int apiLevel)
	{
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	public static int dp2px(Context context, int dp)
	{
		// Scales by the display density and rounds. For example, 10 dp at density 1.5 gives 15 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	// from API 24 a file is handed to other apps as a content URI of MxFileProvider
	public static Uri getUriFromFile(File file)
	{
		// Below API 24 a plain file URI is returned. From API 24 the provider authority is read
		// from the file_provider_authority string resource.
		if (!isAndroidGTE(24))
			return Uri.fromFile(file);
		return MxFileProvider.getUriForFile(getContext(), getContext().getString(R.string.file_provider_authority), file);
	}

	// file URIs give their path, MxFileProvider's URIs their file, other content URIs their _data column
	public static String convertUriToFilePath(Uri uri)
	{
		// A URI without the "content" scheme yields its path directly, without checking that it is
		// a file URI.
		if (!"content".equals(uri.getScheme()))
			return uri.getPath();
		String authority = getContext().getString(R.string.file_provider_authority);
		if (authority.equals(uri.getAuthority()))
			return MxFileProvider.getFileForUri(getContext(), authority, uri).getPath();
		// Other content URIs are queried for the MediaStore DATA column. A null cursor or an empty
		// result returns null.
		Cursor cursor = getContext().getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		try
		{
			// The finally block closes the cursor on every return path.
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	// an XML file that names a stylesheet (<?xml-stylesheet ...?>) is shown through it
	public static boolean isXMLWithStyleSheet(String filePath)
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(filePath));
			try
			{
				// Stops at the first line that contains the processing instruction. The finally
				// block closes the reader even on that early return.
				for (String line; (line = reader.readLine()) != null;)
					if (line.contains("<?xml-stylesheet"))
						return true;
			} finally
			{
				reader.close();
			}
		} catch (IOException e)
		{
			// A read failure is logged and the method returns false, as if no stylesheet were
			// present.
			writeLogAlways(e);
		}
		return false;
	}

	public static ArrayList<String> getActiveNetworkDnsServers()
	{
		ArrayList<String> result = new ArrayList<String>();
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Below API 23 no link properties are read, so the list stays empty. It is also empty when
		// the active network reports no link properties.
		LinkProperties linkProperties = isAndroidGTE(23) ? cm.getLinkProperties(cm.getActiveNetwork()) : null;
		if (linkProperties != null)
			for (InetAddress address : linkProperties.getDnsServers())
				result.add(address.getHostAddress());
		return result;
	}


	public static void calculateButtonsDimension()
	{
		// buttonHeight must already be set, because the width is derived from it.
		int numeroTasti = 4;

		if(isScreenSizeSmall())
		{
			// Small screens get narrower buttons, three per row. For example, a height of 80 gives
			// a width of (int)(0.75*80) = 60.
			buttonWidth = (int)(0.75 * buttonHeight);
			numeroTasti = 3;
		}
		else
		{
				// Larger screens get square buttons, four per row. The button count and the size
				// both feed the font-size fit below.
				buttonWidth = buttonHeight;
			numeroTasti = 4;
		}

		MFont.fontButtonSize = MFont.getMaxFontSizeButton(MFont.fontButton, numeroTasti, buttonWidth, buttonHeight);
	}

	/**
	 * On small screens the wide button is twice buttonWidth. Otherwise it is 1.5 times, truncated,
	 * so 75 gives 112.
	 */
	public static int getButtonLargeWidthInBottomBarInVertical()
	{
		if(isScreenSizeSmall())
			return (buttonWidth * 2);
		else
		{
			return (int)(buttonWidth * 1.5);
		}
	}

	public static int getButtonLargeWidthInRightBarInHorizontal()
	{
		// Always three button widths, whatever the screen size.
		return (buttonWidth * 3);
	}

	public static int getButtonLargeWidthInCompleteButtonBarInHorizontal()
	{
		// On small screens the wide button is 2.5 times buttonWidth, truncated, so 60 gives 150.
		// Otherwise it is 2 times. The vertical variant below uses the same rule.
		if(isScreenSizeSmall())
			return (int)(buttonWidth * 2.5);
		else
		{
			return (buttonWidth * 2);
		}
	}

	public static int getButtonLargeWidthInCompleteButtonBarInVertical()
	{
		if(isScreenSizeSmall())
			return (int)(buttonWidth * 2.5);
		else
		{
			return (buttonWidth * 2);
		}
	}



	public static Context getContext()
	{
		return MobileDeskActivity.m_ApplicationContext;
	}

	public static MobileDeskActivity getActivity()
	{
		return MobileDeskActivity.m_Activity;
	}



	public static String getTitle(String page)
	{
		StringBuilder strb = new StringBuilder();
		strb.append(TITLE_PREFIX);
		strb.append(page);
		return strb.toString();
	}

	/**
	 * Copies every DEFAULT_ value into the current connection fields, overwriting any values set
	 * earlier.
	 */
	public static void setDefaultConnectionParameters()
	{
			connectionName = DEFAULT_CONNECTIONNAME;
			server = DEFAULT_SERVER;
			port = DEFAULT_PORT;
			command = DEFAULT_COMMAND;
			login = DEFAULT_LOGIN;
			password = DEFAULT_PASSWORD;
	}

	private static void arraycopyBackward(char[] source, int sourcePos, char[] dest, int destPos, int length)
	{
		for (; length >= 0; length--)
			dest[destPos + length] = dest[sourcePos + length];
	}

	private static void arraycopyForward(char[] source, int sourcePos, char[] dest, int destPos, int length)
	{
		for (int i = 0; i < length; i++)
			dest[destPos + i] = dest[sourcePos + i];
	}

	/**
	 * Fills two 60-char arrays from 43-char sentences, leaving the remaining slots at '\0', and
	 * logs both.
	 */
	public static void executeArrayCopy()
	{
		String testo1 = "The quick brown dog jumps over the lazy fox";
		String testo2 = "The quick brown fox jumps over the lazy dog";
		// The copy inside string1 moves 40 chars from index 4 to index 10, so the last slot
		// written is 49, inside the 60-slot array.
		char[] string1 = new char[60];
		char[] string2 = new char[60];

		for (int i = 0; i < testo1.length(); i++)
			string1[i] = testo1.charAt(i);
		for (int i = 0; i < testo2.length(); i++)
			string2[i] = testo2.charAt(i);

		Log.d(PROGRAM_NAME, "string1: \n" + new String(string1));
		Log.d(PROGRAM_NAME, "string2: \n" + new String(string2));

		// overlapping copy within the same array
		arraycopyForward(string1, 4, string1, 10, 40);
		Log.d(PROGRAM_NAME, "string1 dopo copia overlap: \n" + new String(string1));
	}

	/**
	 * The closing line repeats '=' for the header's length, so it lines up under the title banner.
	 */
	public static String debugCurrentThread(String titolo)
	{
		MStringBuffer sb = new MStringBuffer();
		Thread uiThread = Looper.getMainLooper().getThread();
		Thread currentThread = Thread.currentThread();
		boolean isUIThread = uiThread == currentThread;
		String intestazione = "===== " + titolo + " =====";

		sb.append(intestazione);
		sb.append("\nUIThread: " + uiThread);
		sb.append("\nCurrent thread: " + currentThread);
		sb.append("\nUIThread == Current thread ? " + isUIThread);
		sb.append("\n");

		for (int i = 0; i < intestazione.length(); i++)
			sb.append("=");

		return sb.toString();
	}

	// Returns the string followed by its length and the code of each character
	public static String debugString(String s)
	{
		// For "Ab" the result is "Ab (2) 65 98". A null string gives an empty result.
		MStringBuffer sb = new MStringBuffer();

		if (s != null)
		{
			sb.append(s + " (" + s.length() + ") ");
			for (int i = 0; i < s.length(); i++)
			{
				char carattere = s.charAt(i);
				if (i > 0)
					sb.append(" " + (int) carattere);
				else
					sb.append("" + (int) carattere);
			}
		}

		return sb.toString();
	}

	/**
	 * Joins the sections in a fixed order. The build section leaves out the version fields because
	 * it passes false.
	 */
	public static String getAdvancedInfo()
	{
		String systemProperties = getSystemProperties();
		String info = "--- Build ---\n" + getAndroidInfo(false) + "\n\n--- Runtime ---\n" + systemProperties;

		info = info + "\n\n--- Display ---\n" + getDisplayInfo();
		info = info + "\n\n--- File system ---\n" + getFileSystemUsed();
		info = info + "\n\n" + getFileSystemDirectories();
		info = info + "\n\n--- IME ---\n" + getCurrentIMEInfo(true);

		// The Network and Font sections are added only while a session exists. getFontInfo reads
		// the canvas through MScreen.
		if (currentSession != null)
		{
			info = info + "\n\n--- Network ---\nIP address: " + currentSession.getLocalAddress();
			info = info + "\nSSL: " + currentSession.isSSLSocket();
			if (currentSession.isSSLSocket())
				info = info + " (" + currentSession.getSSLSocketInfo() + ")";
		}

		if (currentSession != null)
			info = info + "\n\n--- Font ---\n" + getFontInfo();

		return info;
	}

	/**
	 * Set conVersione to add the release name and SDK level after the build fields.
	 */
	public static String getAndroidInfo(boolean conVersione)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("BOOTLOADER = " + Build.BOOTLOADER);
		sb.append("\n");
		sb.append("BRAND = " + Build.BRAND);
		sb.append("\n");
		sb.append("DEVICE = " + Build.DEVICE);
		sb.append("\n");
		sb.append("DISPLAY = " + Build.DISPLAY);
		sb.append("\n");
		sb.append("FINGERPRINT = " + Build.FINGERPRINT);
		sb.append("\n");
		sb.append("HARDWARE = " + Build.HARDWARE);
		sb.append("\n");
		sb.append("ID = " + Build.ID);
		sb.append("\n");
		sb.append("MANUFACTURER = " + Build.MANUFACTURER);
		sb.append("\n");
		sb.append("MODEL = " + Build.MODEL);
		sb.append("\n");
		sb.append("PRODUCT = " + Build.PRODUCT);

		if (conVersione)
		{
			sb.append("\n");
			sb.append("VERSION.RELEASE = " + Build.VERSION.RELEASE);
			sb.append("\n");
			sb.append("VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
		}

		return sb.toString();
	}

	/**
	 * Builds "Android <release> (<maker> <model>)".
	 */
	public static String getAndroidInfoForServer()
	{
		String info = "Android " + Build.VERSION.RELEASE;
		info = info + " (";

		String brand = Build.BRAND;
		String manufacturer = Build.MANUFACTURER;
		// Only the first letter is upper-cased. For example, brand and manufacturer "abc" both
		// become "Abc".
		String brandMaiuscolo = brand.substring(0, 1).toUpperCase() + brand.substring(1, brand.length());
		String manufacturerMaiuscolo = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1, manufacturer.length());

		// the brand is shown only when it differs from the manufacturer
		String produttore;
		if (!brandMaiuscolo.trim().equalsIgnoreCase(manufacturerMaiuscolo.trim()))
			produttore = brandMaiuscolo + " " + manufacturerMaiuscolo;
		else
			produttore = manufacturerMaiuscolo;

		info = info + produttore;
		info = info + " " + Build.MODEL;
		return info + ")";
	}

	/**
	 * Reports when the dex entry inside the installed APK was stamped, plus the modification time
	 * of an .odex file beside it if one exists.
	 */
	public static String getApplicationInfoBuildToString(String packageName)
	{
		String result = "";

		try
		{
			String sourceDir = getActivity().getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
			File apkFile = new File(sourceDir);
			// The zip is closed as soon as the entry is fetched. Only the entry's name and time
			// are read afterwards.
			ZipFile zipFile = new ZipFile(sourceDir);
			ZipEntry entry = zipFile.getEntry("classes.dex");
			// Any exception is swallowed, so the result is empty, or holds only the parts built
			// before the failure.
			zipFile.close();

			if (entry != null)
			{
				long time = entry.getTime();
				result = "" + apkFile.getName() + "/" + entry.getName();
				result = result + ": " + new Date(time);
			}

			// The .odex path is the APK path with its ".apk" suffix replaced.
			File odexFile = new File(sourceDir.substring(0, sourceDir.length() - ".apk".length()) + ".odex");
			if (odexFile.exists())
			{
				long lastModified = odexFile.lastModified();
				if (result.length() != 0)
					result = result + "; ";
				result = result + odexFile.getName();
				result = result + ": " + new Date(lastModified);
			}
		} catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Returns width and height, in that order, of the activity's content view. Android views
	 * report 0 for both before their first layout.
	 */
	private static int[] getAvailDimension()
	{
		int[] dimensione = new int[2];
		View contentView = getActivity().getContentView(true);
		dimensione[0] = contentView.getWidth();
		dimensione[1] = contentView.getHeight();
		return dimensione;
	}

	public static int getAvailHeight()
	{
		return getAvailDimension()[1];
	}

	public static int getAvailWidth()
	{
		return getAvailDimension()[0];
	}

	/**
	 * Looks up the default IME id in the secure settings and matches it against the enabled input
	 * methods.
	 */
	public static String getCurrentIMEInfo(boolean completo)
	{
		// If no enabled method matches the id, the result is the id itself when completo is true,
		// and an empty string otherwise.
		String idIME = Settings.Secure.getString(MobileDeskActivity.m_ApplicationContext.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		String result = completo ? idIME : "";

		List<InputMethodInfo> enabledInputMethodList = ((InputMethodManager) MobileDeskActivity.m_ApplicationContext
				.getSystemService(Context.INPUT_METHOD_SERVICE)).getEnabledInputMethodList();

		for (int i = 0; i < enabledInputMethodList.size(); i++)
		{
			InputMethodInfo info = enabledInputMethodList.get(i);
			// When completo is true the result is "id: label version (code) build info". Otherwise
			// it is just the label.
			if (info.getId().equals(idIME))
			{
				String packageName = info.getPackageName();
				String packageInfo = getPackageInfoToString(packageName, completo);
				String buildInfo = getApplicationInfoBuildToString(packageName);

				if (completo)
					result = result + ": " + packageInfo + " " + buildInfo;
				else
					result = packageInfo;
			}
		}

		return result;
	}

	public static Display getDefaultDisplay()
	{
		return ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static String getDisplayInfo()
	{
		return getDisplayInfo(false);
	}

	/**
	 * Pixel sizes are shown as full screen, with the content-view size in brackets. Set completo
	 * to add pixel format and refresh-rate lines.
	 */
	public static String getDisplayInfo(boolean completo)
	{
		MStringBuffer sb = new MStringBuffer();
		Display display = getDefaultDisplay();

		sb.append("Width: " + getScreenWidth() + " (" + getAvailWidth() + ") pixel");
		sb.append("\nHeight: " + getScreenHeight() + " (" + getAvailHeight() + ") pixel");
		sb.append("\nOrientation: " + display.getOrientation());

		if (completo)
		{
			PixelFormat pixelFormat = new PixelFormat();
			PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pixelFormat);
			sb.append("\nPixelFormat: " + display.getPixelFormat());
			sb.append("\nBytes per pixel: " + pixelFormat.bytesPerPixel);
			sb.append("\nBits per pixel: " + pixelFormat.bitsPerPixel);
			sb.append("\nRefreshRate: " + display.getRefreshRate() + " frames per second");
		}

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		sb.append("\nX DPI: " + metrics.xdpi);
		sb.append("\nY DPI: " + metrics.ydpi);
		sb.append("\nDensity: " + metrics.density);

		// Physical size is pixels divided by DPI. For 1080x1920 at 400 dpi that gives 2.7 by 4.8
		// inches, and a diagonal of sqrt(2.7² + 4.8²) ≈ 5.51 inches.
		float larghezza = getScreenWidth() / metrics.xdpi;
		float altezza = getScreenHeight() / metrics.ydpi;
		sb.append("\nSize: " + Math.sqrt(Math.pow(larghezza, 2.0) + Math.pow(altezza, 2.0)) + " inch");
		sb.append("\nWidth: " + larghezza + " inch");
		sb.append("\nHeight: " + altezza + " inch");

		return sb.toString();
	}

	public static String getFileSystemDirectories()
	{
		return new StringBuffer()
				.append("FilesDir = " + getActivity().getFilesDir().toString()).append("\n")
				.append("CacheDir = " + getActivity().getCacheDir().toString()).append("\n")
				.append("\n")
				.append("ExternalFilesDir = " + getActivity().getExternalFilesDir(null).toString()).append("\n")
				.append("ExternalCacheDir = " + getActivity().getExternalCacheDir().toString()).append("\n")
				.append("\n")
				.append("Env ExternalStorageDir = " + Environment.getExternalStorageDirectory().toString()).append("\n")
				.append("Env ExternalStorageState = " + Environment.getExternalStorageState().toString())
				.toString();
	}

	public static String[] getFileSystemRoots()
	{
		return new String[0];
	}

	/**
	 * Adds up the bytes under DIRINSTALL and under the public SD-card directory. When the public
	 * directory is missing, it is reported as "not exists".
	 */
	public static String getFileSystemUsed()
	{
		String dirInstall = DIRINSTALL;
		MFileHandler.getInstance();
		long dimensione = MFileHandler.getFileSize(new File(dirInstall), false);
		String result = dirInstall + ": " + dimensione + " bytes";

		MFileHandler.getInstance();
		String publicDir = MFileHandler.getPublicDirInSDCard();
		File publicFile = new File(publicDir);

		if (publicFile.exists())
		{
			MFileHandler.getInstance();
			long dimensionePublic = MFileHandler.getFileSize(publicFile, false);
			result = result + "\n" + publicDir + ": " + dimensionePublic + " bytes";
		}
		else
		{
			result = result + "\n" + publicDir + ": " + "not exists";
		}

		return result;
	}

	public static String[] getFilesInSystemRoot(String root)
	{
		return new String[0];
	}

	public static String getFontInfo()
	{
		MStringBuffer sb = new MStringBuffer();

		sb.append("Dimensione minima manuale: " + MScreen.FONT_SIZE_MIN);
		sb.append("\nDimensione minima automatica: " + MScreen.FONT_SIZE_MIN_AUTO);
		sb.append("\n\nDimensione attuale: " + MFont.fontSize + " ("
				+ MScreen.getCanvas().getWidthInColumnsAvailable() + " colonne x "
				+ MScreen.getCanvas().getHeightInRowsAvailable() + " righe)");

		return sb.toString();
	}

	// adds IME_FLAG_NO_EXTRACT_UI
	public static int getImeOptionsForNoTextResize(int imeOptions)
	{
		return EditorInfo.IME_FLAG_NO_EXTRACT_UI | imeOptions;
	}

	/**
	 * ORs IME_ACTION_DONE into the given options without clearing any other bits.
	 */
	public static int getImeOptionsForActionDone(int imeOptions)
	{
		return EditorInfo.IME_ACTION_DONE | imeOptions;
	}

	public static void setInputTypeForNoTextPrediction(EditText editText)
	{
		editText.setInputType(getInputTypeForNoTextPrediction(editText.getInputType()));
	}

	/**
	 * When MDefine.IME_TEXT_PREDICTION is true, the input type is returned unchanged.
	 */
	public static int getInputTypeForNoTextPrediction(int inputType)
	{
		if (!MDefine.IME_TEXT_PREDICTION)
		{
			int inputTypeSenzaSuggerimenti = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | inputType | InputType.TYPE_TEXT_VARIATION_FILTER;

			// If prediction is merely enabled, only the no-suggestions flag is added. Otherwise
			// the filter variation is added as well.
			if (MDefine.IME_TEXT_PREDICTION_ENABLED)
				inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			else
				inputType = inputTypeSenzaSuggerimenti;
		}

		return inputType;
	}

	/**
	 * Lists every network the connectivity service reports, one per line, with no leading newline.
	 */
	public static String getNetworkInfo()
	{
		NetworkInfo[] allNetworkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getAllNetworkInfo();
		String result = "";

		for (int i = 0; i < allNetworkInfo.length; i++)
		{
			NetworkInfo info = allNetworkInfo[i];
			if (i != 0)
				result = result + "\n";
			result = result + info.toString();
		}

		return result;
	}

	/**
	 * Returns "label versionName (versionCode)", or only the label. Any failure, such as an
	 * unknown package, yields an empty string.
	 */
	public static String getPackageInfoToString(String packageName, boolean conVersione)
	{
		String result = "";

		try
		{
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
			CharSequence applicationLabel = getActivity().getPackageManager()
					.getApplicationLabel(packageInfo.applicationInfo);
			int versionCode = packageInfo.versionCode;
			String versionName = packageInfo.versionName;

			if (conVersione)
				result = applicationLabel.toString() + " " + versionName + " (" + versionCode + ")";
			else
				result = applicationLabel.toString();
		} catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Starts from the display's getWidth and getHeight values.
	 */
	private static int[] getScreenDimension()
	{
		int[] dimensione = new int[2];
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		dimensione[0] = display.getWidth();
		dimensione[1] = display.getHeight();

		// The real size is fetched by reflection through MCanvas.invokeMethod. It replaces the
		// first values only when both coordinates are positive, and any exception keeps the first
		// values.
		try
		{
			// from API 17 the real size includes the system decorations
			if (Build.VERSION.SDK_INT >= 17)
			{
				Point point = new Point();
				MCanvas.invokeMethod(display, Display.class, "getRealSize", new Object[] { point });
				if (point.x > 0 && point.y > 0)
				{
					dimensione[0] = point.x;
					dimensione[1] = point.y;
				}
			}
		} catch (Exception e)
		{
		}

		return dimensione;
	}

	public static int getScreenHeight()
	{
		return getScreenDimension()[1];
	}

	public static int getScreenWidth()
	{
		return getScreenDimension()[0];
	}

	/**
	 * Lists all system properties sorted by key, one "key = value" per line.
	 */
	public static String getSystemProperties()
	{
		StringBuffer sb = new StringBuffer();
		Enumeration<?> names = System.getProperties().propertyNames();
		ArrayList<String> list = new ArrayList<String>();

		while (names.hasMoreElements())
			list.add((String) names.nextElement());

		String[] chiavi = list.toArray(new String[0]);
		Arrays.sort(chiavi);

		// Line-separator characters are shown as codes, so "\n" appears as "\10" instead of as a
		// line break inside the report.
		for (int i = 0; i < chiavi.length; i++)
		{
			String valore = System.getProperty(chiavi[i]);

			// the line separator is shown as character codes
			if (chiavi[i].equals("line.separator"))
			{
				StringBuffer codici = new StringBuffer();
				for (int j = 0; j < valore.length(); j++)
				{
					if (j > 0)
						codici.append(" ");
					codici.append("\\" + (int) valore.charAt(j));
				}
				valore = codici.toString();
			}

			if (i != 0)
				sb.append("\n");
			sb.append(chiavi[i] + " = " + valore);
		}

		return sb.toString();
	}

	public static void updateDirInstall()
	{
		// Startup entry point. The install directory must be set first, because every following
		// step builds paths from it.
		DIRINSTALL = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator;
		DIRECTORY = DIRINSTALL;

		// The order matters: the log setup reads the INI just created, and the INI version update
		// needs VERSIONE_MEXAL_INTERNA from the version load. A version mismatch with the manifest
		// throws from the version load and stops the steps after it.
		createIniFile();
		createLogFile();
		updateApplicationInternalVersion();
		updateIniFileVersion();
	}

	/**
	 * Compares the version stored under [Ini] Versione (default "0") with the current numeric
	 * version. Nothing is written unless the current version is higher. A non-numeric value on
	 * either side throws NumberFormatException.
	 */
	public static void updateIniFileVersion()
	{
		// The length is read before anything is written, so 0 means the INI was new or empty
		// before this run.
		long lunghezzaIni = new File(INIFILE).length();
		String versioneIni = MConfigurationFile.getIniString(INIFILE, "Ini", "Versione", "0");
		String versioneCorrente = normalizzaVersione(VERSIONE_MEXAL_INTERNA, false);
		int versionePrecedente = Integer.parseInt(versioneIni);
		int versioneNuova = Integer.parseInt(versioneCorrente);

		if (versionePrecedente < versioneNuova)
		{
			writeLogAlways("Aggiornamento da versione '" + versionePrecedente + "' a versione '" + versioneNuova + "'");

			// The launcher cleanup applies only to an INI that already had content and a stored
			// version below 1900.
			if (lunghezzaIni > 0 && versionePrecedente < 1900)
			{
				MConfigurationFile.getIniString(INIFILE, "Ini", "Versione", versioneCorrente);

				PreDesk preDesk = new PreDesk();
				// The address is cleared, and the keystore file deleted, only when the stored
				// address equals that exact literal.
				String indirizzo = preDesk.readAddressFromLauncherIni();

				// the old Live address is cleared together with its keystore
				if (indirizzo.length() > 0 && indirizzo.equals("launcher.example"))
				{
					writeLogAlways("Modifica indirizzo Live nel file di configurazione: '" + indirizzo + "' -> ''");
					preDesk.writeAddressToLauncherIni("");

					String keyStoreFilePath = preDesk.getKeyStoreFilePath();
					File keyStoreFile = new File(keyStoreFilePath);
					if (keyStoreFile.exists())
					{
						writeLogAlways("Cancellazione keyStore: " + keyStoreFilePath);
						writeLogAlways("Risultato cancellazione keyStore: " + keyStoreFile.delete());
					}
				}
			}

			// Records the upgrade. For example, a stored 1300 with current 1302 writes
			// Versione=1302, VersionePrecedente=1300 and the current date.
			MConfigurationFile.putIniString(INIFILE, "Ini", "Versione", versioneCorrente);
			MConfigurationFile.putIniString(INIFILE, "Ini", "VersionePrecedente", versioneIni);
			MConfigurationFile.putIniString(INIFILE, "Ini", "Data", MSession.getDate());
		}
	}

	/**
	 * Reads user switches from INIFILE, so it needs createIniFile to have run. Each value read is
	 * logged.
	 */
	public static void updateSettingsFromIni()
	{
		// The new GUI is the default one (MDisplay.getDefaultGUIType), enabled before the INI is read.
		MDisplay.enableGuiNew(true);
		// Only "1" turns the IME on. Any other value leaves MDefine.IME as it was.
		if (MConfigurationFile.getIniString(INIFILE, "MxDesk", "IME", "0").equals("1"))
			MDefine.IME = true;
		writeLog("IME: " + MDefine.IME);

		// A missing FontSizeMin key falls back to MScreen.FONT_SIZE_MIN_DEFAULT.
		MScreen.FONT_SIZE_MIN = MConfigurationFile.getIniInt(INIFILE, "Layout", "FontSizeMin",
				MScreen.FONT_SIZE_MIN_DEFAULT);
		writeLog("FontSizeMin: " + MScreen.FONT_SIZE_MIN);

		// Only an explicit "0" turns this off. The default "1" and every other value leave it
		// unchanged.
		if (MConfigurationFile.getIniString(INIFILE, "MxDesk", "IME_ON_START_INPUTCAMPO", "1").equals("0"))
			MDefine.IME_ON_START_INPUTCAMPO = false;
		writeLog("IME_ON_START_INPUTCAMPO: " + MDefine.IME_ON_START_INPUTCAMPO);
	}
}
