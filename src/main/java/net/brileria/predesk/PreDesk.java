/*
 * Runs the pre-login phase against the remote AspService web service. It finds the start server
 * from the launcher ini file or a DNS SRV lookup, asks QueryDominio for redirect data, collects
 * login and password in a form, then calls QueryLogin and CreaToken over HTTPS. Each of these
 * three calls runs on a new thread and saves the raw response into a file under the given
 * directory through callWebService and CreaFile; EsaminaFileXml then parses that file with
 * PreDeskContentHandler into the shared PreDeskInfo held in m_Info. Results come back through
 * CallbackReturnValue on the worker thread, usually as "OK" or an error string, so callers must
 * switch to the UI thread before touching views. CreaToken reads the user and installation data
 * stored by a successful QueryLogin, so it must come after it. NegoziaCertificati2 checks a
 * server's TLS certificate and, if it is not trusted, asks the user whether to add it to the
 * private keystore that later HTTPS calls trust.
 */
package net.brileria.predesk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.brileria.mobiledesk.DnsLookup;
import net.brileria.mobiledesk.MCanvas;
import net.brileria.mobiledesk.MConfigurationFile;
import net.brileria.mobiledesk.MDecorationView;
import net.brileria.mobiledesk.MGlobal;
import net.brileria.mobiledesk.MobileDeskActivity;
import net.brileria.mobiledesk.MobileDeskApp;

import org.apache.harmony.jndi.internal.nls.Messages;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance keeps the whole pre-login state: server names, credentials, the parsed server
 * answers in m_Info and the views it builds. Its methods read and write those fields from both the
 * UI thread and worker threads.
 */
public class PreDesk {

	// ------------------------------------------------------------------------------------------------------------------- Costanti PreDesk

	public static final String LAUNCHER_INI_FILENAME = "asplauncher.ini";
	/**
	 * Both ini files are resolved under the application files directory. The PreDesk ini keeps the
	 * user's choices under the ScelteUtente section, and the launcher ini keeps the server address
	 * and SRV record under the Installazione section.
	 */
	public static final String PREDESK_INI_FILENAME = "aspscelte.ini";

	/**
	 * These command names are passed to EsaminaFileXml and on to PreDeskContentHandler. Only
	 * COMMAND_QUERY_DOMINIO changes parsing: redirect elements are honoured only under that
	 * command.
	 */
	public static final String COMMAND_CREA_TOKEN = "CreaToken";
	public static final String COMMAND_QUERY_DOMINIO = "QueryDominio";
	public static final String COMMAND_QUERY_LOGIN = "QueryLogin";

	// RecordSRV per individuare i server remoti di MobileDesk.
	private static final String _DEFAULT_RECORD_SRV_TEST = "_predesk._tcp.company-test.example"; // Per test
	private static final String _DEFAULT_RECORD_SRV_PROD = "_predesk._tcp.company.example"; // Per produzione
	/**
	 * Returned by readRecordSrvFromLauncherIni when the launcher ini has no RecordDnsHTTPPredesk
	 * key.
	 */
	public static final String DEFAULT_RECORD_SRV = _DEFAULT_RECORD_SRV_PROD;

	public final static String _DEFAULT_SERVER_ADDRESS_OLD = "start.server.example";

	public static final int DEFAULT_SERVER_PORT = 443;

	/**
	 * Sent as the Versione query parameter. The login flow uses the first code for QueryLogin, and
	 * QueryDominio uses the second.
	 */
	public static final String DEFAULT_VERSIONE_ASP_MANAGER_CODE = "09504";
	public static final String DEFAULT_VERSIONE_QUERYDOMINIO_EMAIL = "09310";
	public static final String DEFAULT_SISTEMA_OPERATIVO = "windows";

	/**
	 * File names resolved under the files directory or under the private directory passed to
	 * NegoziaCertificati2. The certificate file receives the accepted server certificate, and the
	 * keystore file holds the trusted certificates used by callWebService.
	 */
	public static final String DEFAULT_CERTIFICATE_FILENAME = "aspservice.cer";
	public static final String DEFAULT_KEYSTORE_FILENAME = "cacerts.bks"; // bks = BouncyCastle Key Store
	public static final String DEFAULT_KEYSTORE_PASSWORD_JAVA = "changeit";
	public static final String DEFAULT_KEYSTORE_PASSWORD_EMULATOR = "changeit";
	public static final String DEFAULT_KEYSTORE_PASSWORD_ANDROID = "";

	/**
	 * Each web service call writes its raw response to one of these files in the temporary
	 * directory. The matching caller then parses the same file, so a name must stay identical on
	 * the write side and the read side.
	 */
	public static final String DEFAULT_FILENAME_FROM_CREATOKEN = "aspmanager_ct.xml"; // CreaToken
	public static final String DEFAULT_FILENAME_FROM_QUERYDOMINIO = "aspmanager_qd.xml"; // QueryDominio
	public static final String DEFAULT_FILENAME_FROM_QUERYLOGIN = "aspmanager_ql.xml"; // QueryLogin
	
	
	// null or empty string meaning no password.
	public static final String KEYSTORE_PASSWORD_NULL = "";
	/**
	 * Every keystore load and store in this class uses these empty passwords, converted to an
	 * empty char array.
	 */
	public static final String PRIVATE_KEYSTORE_PASSWORD = KEYSTORE_PASSWORD_NULL;
	public static final String PUBLIC_KEYSTORE_PASSWORD = KEYSTORE_PASSWORD_NULL;

	/**
	 * Used by byteArrayToHexString to separate the hex pairs of the fingerprints shown in the
	 * certificate dialog.
	 */
	private static char BYTE_SEPARATOR = ' ';
	private static boolean WITH_BYTE_SEPARATOR = true;

    // Viste
    public MPreDeskLoginView loginView = null;
    public LauncherView launcherView = null;

	/**
	 * Shared result store. PreDeskContentHandler fills it during parsing, and the getters,
	 * CreaToken and the isErrore checks read it. It is replaced on no path, so values from an
	 * earlier answer remain until they are overwritten or cleared.
	 */
	private PreDeskInfo m_Info = new PreDeskInfo();

	/**
	 * Current credentials and domain. The login form, the ini readers and the setters write them,
	 * and QueryLogin reads them when the form is confirmed. aliasDominioServer keeps the previous
	 * domain when setDominioServer is called with bAsAlias true.
	 */
	private String loginServer;
	private String passwordServer;
	private String dominioServer;
	private String aliasDominioServer;

	private String nameStartServer;

	/**
	 * Host and port of the QueryDominio server, set together by setNameQueryDominioServer and
	 * combined by getUrlQueryDominioServer and getNameQueryDominioServer.
	 */
	private int portQueryDominioServer;
	private String addressQueryDominioServer;

	/**
	 * Absolute paths built in the constructor. m_szPathKeyStore is the file getPreDeskKeyStore
	 * loads for callWebService.
	 */
	private String m_szPathCertificate;
	private String m_szPathKeyStore;



	// ------------------------------------------------------------------------------------------------------------------- Viste

	public View getLoginView() {
		return loginView;
	}



	// ------------------------------------------------------------------------------------------------------------------- Callback standard

	// Standard interface di ritorno valore dei metodi di PreDesk inteso come "call back"...
	public interface CallbackReturnValue {
		/**
		 * Receives the outcome of asynchronous work. Depending on the caller, the object is a
		 * String ("OK" or an error text), a String[] of a message plus "Exit" when a certificate
		 * is refused, an Integer -1 from the configuration button, or, for LookupDNS, a
		 * DnsEntrySRV array or the thrown Exception.
		 */
		public void returnValue(Object obj);
	}



	// ------------------------------------------------------------------------------------------------------------------- Costruttore

	public PreDesk() {
		// Requires MobileDeskActivity.m_ApplicationContext to be set before construction;
		// otherwise building these paths throws.
		m_szPathCertificate = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + PreDesk.DEFAULT_CERTIFICATE_FILENAME;
		m_szPathKeyStore = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + PreDesk.DEFAULT_KEYSTORE_FILENAME;
	}



	// ------------------------------------------------------------------------------------------------------------------- Procedure PreDesk

	private String AzzeraStruttureInstallazioni() {

		// Empties every installation list together so the lists stay parallel. Called before a
		// QueryLogin answer is parsed, so installations from an earlier login do not mix with the
		// new ones.
		m_Info.Inst_IDInstallazione.clear();
		m_Info.Inst_Tsp.clear();
		m_Info.Inst_Descrizione.clear();
		m_Info.Inst_CodVersione.clear();
		m_Info.Inst_IpAddressPubb.clear();
		m_Info.Inst_PortaPubb.clear();
		m_Info.Inst_Vers_Gest.clear();
		m_Info.Inst_Vers_Mxdesk.clear();
		m_Info.Inst_Vers_ADP.clear();
		m_Info.Inst_Mxdesk.clear();
		m_Info.Inst_ADP.clear();
		m_Info.Inst_AggAbilitato.clear();

		return "OK";
	}

	/**
	 * Writes szRisposta to szFullName and reports "OK" or "NO". Any exception, including a missing
	 * directory, turns into "NO" rather than being thrown.
	 */
	private String CreaFile(String szFullName, String szRisposta) {

		// An existing file is deleted first so that a shorter new response leaves no tail of the
		// old one.
		File file = new File(szFullName);
		if (file.exists())
		{
			file.delete();
		}

		String ret = "NO";
		FileWriter fw;

		try {
			file.createNewFile();
			// FileWriter uses the platform default charset, and CreaFile's caller has already
			// joined the response lines with CRLF.
			fw = new FileWriter(szFullName);
			for (int i = 0; i < szRisposta.length(); i++) {
				fw.write(szRisposta.charAt(i));
			}
			fw.flush();
			fw.close();

			ret = "OK";

		} catch (Exception e) {
			ret = "NO";
		}

		return ret;
	}

	/**
	 * Requests a token for the logged-in user and the first installation, using IDCliente, login,
	 * password and IDUser that the QueryLogin parse stored in m_Info. It therefore needs an
	 * earlier successful QueryLogin with at least one installation; otherwise
	 * getIDInstallazioneScelta throws on the calling thread. The callback runs on the worker
	 * thread and gets the parse result, after which getServerToken returns the token value.
	 */
	public void CreaToken(String DirTmp, final CallbackReturnValue value) {
		CreaTokenNewThread("09504", getUrlStartServer(), m_Info.IDCliente, m_Info.szLogin, m_Info.szPassword, m_Info.IDUser, getIDInstallazioneScelta(),"","0",DirTmp, new CallbackReturnValue(){
			@Override
			public void returnValue(Object returnValue) {
				String szRitorno = (String) returnValue;
				if (szRitorno.equals("OK")) {
					// Must match DEFAULT_FILENAME_FROM_CREATOKEN, the name callWebService used to
					// save this response.
					String szNomeFile  = DirTmp + File.separator + "aspmanager_ct.xml";
					String szRis = EsaminaFileXml(szNomeFile, "CreaToken");
					value.returnValue(szRis);
				} else
				{
					value.returnValue(szRitorno);
				}
			}
		});

	}

	/**
	 * Builds the CreaToken GET-style URL and hands it to callWebService on the current thread.
	 * Only login and password are URL-encoded, and a non-ASCII character in either raises an
	 * exception that is reported through the callback as a message.
	 */
	private void CreaToken(String Versione, String UrlStartServer, String IDCliente, String szLogin, String szPassword, String IDUser,
			String szIDInstallazione, String szAzienda, String IDComando, String szDirTmp,
			CallbackReturnValue callback) {

		m_Info.szPassword = szPassword;

		URL url;

		try {

			String URLencodedszLogin = urlEncode(szLogin, true);
			String URLencodedszPassword = urlEncode(szPassword, true);

			url = new URL(UrlStartServer + "?" + "Servizio=" + "CreaToken" +
					"&Versione=" + Versione +
					"&IDCliente=" + IDCliente +
					"&Login=" + URLencodedszLogin +
					"&Password=" + URLencodedszPassword +
					"&IDUser=" + IDUser +
					"&IDInstallazione=" + szIDInstallazione +
					"&szAzienda=" + szAzienda +
					"&IDComando=" + IDComando);

		} catch( Exception e ){
			writeLog(e);
			callback.returnValue(getMessageFromException(e));
			return;
		}

		// On success callWebService has written the response file and reports "OK"; every failure
		// reaches the callback as text.
		callWebService(url, szDirTmp, callback, DEFAULT_FILENAME_FROM_CREATOKEN);
	}

	/**
	 * Runs the blocking CreaToken on a new thread, so the callback is invoked from that thread and
	 * not from the caller's thread.
	 */
	private void CreaTokenNewThread(final String szVersioneAspManager, final String szUrl, final String IDCliente, final String szLogin,
			final String szPassword, final String szIDUser, final String szIDInstallazione, final String szAzienda,
			final String IDComando, final String szDirTmp, final CallbackReturnValue callback) {

		Thread thread = new Thread() {
			public void run() {
				CreaToken(szVersioneAspManager, szUrl, IDCliente, szLogin, szPassword, szIDUser, szIDInstallazione,
						szAzienda, IDComando, szDirTmp, callback);
			}
		};
		thread.start();
	}

	private LauncherView CreateLauncherView(Context context) {

		return new LauncherView(context);
	}

	/**
	 * Converts SRV answers to socket addresses in the same order. Null or empty input gives an
	 * empty array, never null.
	 */
	public InetSocketAddress[] DnsEntrySRVArrayToInetSocketAddressArray(DnsLookup.DnsEntrySRV[] addrs, boolean removeFinalDot) {
		if ((addrs != null) && (addrs.length > 0)) {
			InetSocketAddress[] socketAddrs = new InetSocketAddress[addrs.length];
			for (int i = 0; i < addrs.length; i++) {
				DnsLookup.DnsEntrySRV addr = addrs[i];
				String target = addr.target;
				int port = addr.port;
				// Rimuove il punto finale del nome completo restituito dal record SRV
				if (target.length() > 0 && target.endsWith(".") && removeFinalDot) {
					// For example, a target of "srv1.host.example." with removeFinalDot true
					// becomes "srv1.host.example".
					target = target.substring(0, target.length() - 1);
				}
				// This InetSocketAddress constructor tries to resolve the host name, so calling
				// this method can block on DNS and belongs off the UI thread.
				socketAddrs[i] = new InetSocketAddress(target, port);
			}
			return socketAddrs;
		}
		return new InetSocketAddress[0];
	}

	/**
	 * Parses a saved response and returns "OK", the server's error title, or "NO". The verdict
	 * comes from m_Info.szRitorno, which PreDeskContentHandler sets while it walks the elements.
	 */
	public String EsaminaFileXml(String szNomeFile, String szComando) {
		String szRitorno = "OK";

		try {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace processing off and prefixes reported, startElement receives each raw
			// element name in its qName argument, which the handler compares against names such as
			// "errore" or "user".
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Nessuna entità esterna
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			// The handler writes straight into m_Info, so two parses running at the same time
			// would interleave their results.
			PreDeskContentHandler PredeskHandler = new PreDeskContentHandler(szComando);
			reader.setContentHandler(PredeskHandler);

			// Il parser richiede un URI con le barre '/'
			reader.parse("file:///" + PathToURI(szNomeFile));

			// An <errore> element sets szRitorno to "NO" and stores its titolo attribute, which
			// becomes the return value here. If nothing has ever set szRitorno, the comparison
			// throws and the generic catch returns "NO".
			if ( isErroreInFileXml ()) {
				szRitorno = getErroreInFileXml ();
			} else {
				szRitorno = "OK";
			}

		} catch (SAXParseException spe) {
			// Gli errori di parsing rendono il ritorno negativo.
			szRitorno = "NO";
		} catch (Exception e) {
			// Any other failure, such as a missing file or an exception thrown inside the handler,
			// also yields "NO".
			szRitorno = "NO";
		}

		return szRitorno;
	}

	/**
	 * Resolves an SRV record name on a new thread. The callback receives the entries, an empty
	 * array when there are none, or the exception itself.
	 */
	public void LookupDNS(String RecordSrv, final CallbackReturnValue callback) {
		LookupDNSNewThread(RecordSrv, new CallbackReturnValue() {
			public void returnValue(Object returnValue) {
				callback.returnValue(returnValue);
			}
		});
	}

	private void LookupDNSNewThread(final String RecordSrv, final CallbackReturnValue callback) {
		new Thread() {
			public void run() {
				LookupDNSNoThread(RecordSrv, callback);
			}
		}.start();
	}

	/**
	 * Messages receives the activity context before the lookup runs. A null result is normalised
	 * to a zero-length array, so callers can test the length without a null check.
	 */
	private void LookupDNSNoThread(String RecordSrv, CallbackReturnValue callback) {
		try {
			Messages.setContext(MobileDeskActivity.m_Activity);
			DnsLookup.DnsEntrySRV[] addrs = DnsLookup.getInstance().lookupSRV(RecordSrv);
			if ((addrs != null) && (addrs.length > 0)) {
				callback.returnValue(addrs);
			} else {
				callback.returnValue(new DnsLookup.DnsEntrySRV[0]);
			}
		} catch (Exception e) {
			callback.returnValue(e);
		}
	}

	/**
	 * Converts Windows separators for the file URI, e.g. "C:\tmp\a.xml" becomes "C:/tmp/a.xml";
	 * paths that contain no backslash are returned unchanged.
	 */
	public String PathToURI(String szPath) {
		return szPath.replace('\\', '/');
	}

	/**
	 * The URL and domain are read on the calling thread, so later setter calls do not change a
	 * request already in flight.
	 */
	public void QueryDominio(final String DirTmp, final CallbackReturnValue callback) {
		String urlQueryDominioServer = getUrlQueryDominioServer();
		String dominioServer = getDominioServer();
		// Clears the redirect fields before the request, so a failed call or an answer without
		// <redirect> leaves them empty instead of holding the previous domain's data.
		resetResponseQueryDominio();
		QueryDominioNewThread(urlQueryDominioServer, DEFAULT_VERSIONE_QUERYDOMINIO_EMAIL, dominioServer, DirTmp, new CallbackReturnValue() {
			public void returnValue(Object returnValue) {
				String szRitorno = (String) returnValue;
				if (szRitorno.equals("OK")) {
					String szNomeFile = DirTmp + File.separator + DEFAULT_FILENAME_FROM_QUERYDOMINIO;
					// Parsing with COMMAND_QUERY_DOMINIO is what lets the handler accept the
					// <redirect> element.
					String szRis = EsaminaFileXml(szNomeFile, COMMAND_QUERY_DOMINIO);
					callback.returnValue(szRis);
				} else {
					callback.returnValue(szRitorno);
				}
			}
		});
	}

	private void QueryDominioNewThread(final String szUrl, final String szVersioneComando, final String szDominio,
			final String szDirTmp, final CallbackReturnValue callback) {
		new Thread() {
			public void run() {
				QueryDominioNoThread(szUrl, szVersioneComando, szDominio, szDirTmp, callback);
			}
		}.start();
	}

	/**
	 * Sends only the version and the URL-encoded domain. A domain with non-ASCII characters is
	 * rejected before any network access, and the reason comes back through the callback.
	 */
	private void QueryDominioNoThread(String szUrl, String szVersioneComando, String szDominio, String szDirTmp,
			CallbackReturnValue callback) {

		URL url;

		try {

			String URLencodedszDominio = urlEncode(szDominio, true);

			url = new URL(szUrl + "?" + "Servizio=" + "QueryDominio" +
					"&Versione=" + szVersioneComando +
					"&Dominio=" + URLencodedszDominio);

		} catch (Exception e) {
			writeLog(e);
			callback.returnValue(getMessageFromException(e));
			return;
		}

		callWebService(url, szDirTmp, callback, DEFAULT_FILENAME_FROM_QUERYDOMINIO);
	}

	/**
	 * Stores the password in m_Info for the later CreaToken call, then builds the QueryLogin URL
	 * with login, password and domain URL-encoded and sends it through callWebService on the
	 * current thread.
	 */
	private void QueryLogin(String szUrl, String szVersioneAspManager, String szSo, String szLogin, String szPassword,
			String szDominio, String szDirTmp, CallbackReturnValue callback) {

		m_Info.szPassword = szPassword;

		URL url;

		try {

			String URLencodedszDominio = urlEncode(szDominio, true);
			String URLencodedszLogin = urlEncode(szLogin, true);
			String URLencodedszPassword = urlEncode(szPassword, true);

			url = new URL(szUrl + "?" + "Servizio=" + "QueryLogin" +
					"&Versione=" + szVersioneAspManager +
					"&SO=" + szSo +
					"&Login=" + URLencodedszLogin +
					"&Password=" + URLencodedszPassword +
					"&Dominio=" + URLencodedszDominio);

		} catch (Exception e) {
			writeLog(e);
			callback.returnValue(getMessageFromException(e));
			return;
		}

		callWebService(url, szDirTmp, callback, DEFAULT_FILENAME_FROM_QUERYLOGIN);
	}

	/**
	 * Runs QueryLogin on a new thread. ShowQueryLogin calls it from the UI thread when the form is
	 * confirmed.
	 */
	private void QueryLoginNewThread(final String szUrl, final String szVersioneAspManager, final String szSo,
			final String szLogin, final String szPassword, final String szDominio, final String szDirTmp,
			final CallbackReturnValue callback) {
		new Thread() {
			public void run() {
				QueryLogin(szUrl, szVersioneAspManager, szSo, szLogin, szPassword, szDominio, szDirTmp, callback);
			}
		}.start();
	}

	public void QueryLoginRispostaNO() {
	}

	public void QueryLoginRispostaOK() {
	}

	/**
	 * Must run on the UI thread because it replaces the activity content; ShowLauncherThreadUI
	 * provides that. The field is prefilled with the current start server name.
	 */
	private void ShowLauncher(final String privateDir, final CallbackReturnValue callback) {
		launcherView = CreateLauncherView(MobileDeskActivity.m_Activity);
		launcherView.setNameStartServer(getNameStartServer());
		launcherView.setRunnable(new Runnable() {
			@Override
			public void run() {
				setNameStartServer(launcherView.getNameStartServer(), false);

				callback.returnValue("OK");

			}
		});

		MobileDeskActivity.m_Activity.setTitle("MobileDesk");
		MobileDeskActivity.m_Activity.setContentView(launcherView);


	}

	/**
	 * Posts ShowLauncher to the UI thread, so it can be called from a worker thread such as a
	 * callback.
	 */
	public void ShowLauncherThreadUI(final String privateDir, final CallbackReturnValue callback) {
		MobileDeskActivity.m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShowLauncher(privateDir, callback);
			}
		});
	}

	/**
	 * Builds the login form inside its decoration, fills it from the current login and domain and
	 * from the QueryDominio redirect data, and puts it in a ScrollView as the activity content. It
	 * must run on the UI thread; ShowQueryLoginThreadUI provides that.
	 */
	public void ShowQueryLogin(final String privateDir, final CallbackReturnValue callback) {
		final MDecorationView loginViewWithDecoration = MPreDeskLoginView.getPreDeskLoginViewWithDecoration(MobileDeskActivity.m_Activity);
		loginView = (MPreDeskLoginView) loginViewWithDecoration.getMainView();
		loginView.setParameters(getLoginServer(), getDominioServer(), "", isDominioReturnedByAlias(),
				isDominioAndUtenteReturnedByAlias(), getAliasDominioServer());
		loginView.setConnettiRunnable(new Runnable() {
			public void run() {
				boolean isCampoMancante = false;
				String szCampo = "";
				// Checks login first and password second, so only the first empty field is named
				// in the alert. A value made only of spaces counts as empty.
				if ((loginView.getLogin() == null) || (loginView.getLogin().trim().length() == 0)) {
					szCampo = loginView.getLabelLogin();
					isCampoMancante = true;
				} else if ((loginView.getPassword() == null) || (loginView.getPassword().trim().length() == 0)) {
					szCampo = loginView.getLabelPassword();
					isCampoMancante = true;
				}

				if (isCampoMancante) {
					MobileDeskApp.showAlert("MobileDesk", szCampo + " è un campo obbligatorio");
				} else {
					// The form is hidden before the request starts, so it cannot be confirmed
					// twice while the request is pending.
					loginViewWithDecoration.setVisibility(View.INVISIBLE);
					setLoginServer(loginView.getLogin());
					setPasswordServer(loginView.getPassword());
					setDominioServer(loginView.getDominio());
					// The values read back through the getters are the ones just copied from the
					// form.
					QueryLoginNewThread(getUrlStartServer(), DEFAULT_VERSIONE_ASP_MANAGER_CODE, DEFAULT_SISTEMA_OPERATIVO,
							getLoginServer(), getPasswordServer(), getDominioServer(), privateDir, new CallbackReturnValue() {
						public void returnValue(Object returnValue) {
							if (returnValue instanceof String) {
								String szRitorno = (String) returnValue;
								if (!szRitorno.equals("OK")) {
									callback.returnValue(szRitorno);
								} else {
									// Runs on the QueryLogin worker thread. The installation lists
									// are cleared right before parsing so that they hold only this
									// login's installations.
									AzzeraStruttureInstallazioni();
									String szNomeFile = privateDir + File.separator + DEFAULT_FILENAME_FROM_QUERYLOGIN;
									String szRis = EsaminaFileXml(szNomeFile, COMMAND_QUERY_LOGIN);
									callback.returnValue(szRis);
									// Runs after the callback has returned, and only when the
									// parse succeeded and listed at least one installation.
									if (szRis.equals("OK") && (m_Info.Inst_IDInstallazione.size() != 0)) {
										m_Info.IDInstallazioneScelta = "0";
									}
								}
							} else {
								callback.returnValue(returnValue);
							}
						}
					});
				}
			}
		});
		// The configuration button ends the login screen by sending Integer -1 through the same
		// callback, which lets the caller tell it apart from string results.
		loginView.setConfigRunnable(new Runnable() {
			public void run() {
				callback.returnValue(Integer.valueOf(-1));
			}
		});

		MobileDeskActivity.m_Activity.setTitle("MobileDesk");
		// The ScrollView with fillViewport lets the form be scrolled when the soft keyboard
		// shrinks the window, while still filling the screen otherwise.
		ScrollView scrollView = new ScrollView(MGlobal.getActivity());
		scrollView.setFillViewport(true);
		scrollView.addView(loginViewWithDecoration);
		MobileDeskActivity.m_Activity.setContentViewAndWindowSoftInputAdjust(scrollView);
	}

	public void ShowQueryLoginNew(String privateDir, CallbackReturnValue callback) {
		MCanvas.ButtonTableLayout buttonTableLayout = new MCanvas.ButtonTableLayout(MobileDeskActivity.m_Activity);
		buttonTableLayout.setDimension(440, 200);
		buttonTableLayout.setButtons(3, 6);
		MobileDeskActivity.m_Activity.setContentView(buttonTableLayout, buttonTableLayout.getLayoutParams());
	}

	public void ShowQueryLoginOk(String privateDir, CallbackReturnValue callback) {
		FrameLayout frameLayout = new FrameLayout(MobileDeskActivity.m_Activity);
		MCanvas.MButtonBar buttonBar = new MCanvas.MButtonBar(MobileDeskActivity.m_Activity);
		buttonBar.setDimension(480, 200, 300);
		buttonBar.setButtons(2, 6, 3, 3);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonBar.getLayoutParams().width,
				buttonBar.getLayoutParams().height);
		params.gravity = Gravity.BOTTOM;
		frameLayout.addView(buttonBar, params);
		MobileDeskActivity.m_Activity.setContentView(frameLayout);
	}

	/**
	 * Posts ShowQueryLogin to the UI thread for callers that are running on worker threads.
	 */
	public void ShowQueryLoginThreadUI(final String privateDir, final CallbackReturnValue callback) {
		MobileDeskActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				ShowQueryLogin(privateDir, callback);
			}
		});
	}

	/**
	 * A vertical form with an "Indirizzo" label, a single-line address field and a "Connetti"
	 * button. The button's action is supplied later through setRunnable.
	 */
	public class LauncherView extends LinearLayout {

		private EditText fieldAddress = null;
		private Button connetti = null;

		public LauncherView(Context context) {
			super(context);
			// Fills the parent in both directions; the button alone is kept at its natural size
			// below.
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			this.setOrientation(LinearLayout.VERTICAL);
			TextView fieldAddressLabel = new TextView(context);
			fieldAddressLabel.setText("Indirizzo");
			fieldAddress = new EditText(context);
			fieldAddress.setSingleLine();
			connetti = new Button(context);
			connetti.setText("Connetti");

			this.addView(fieldAddressLabel);
			this.addView(fieldAddress);
			connetti.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.addView(connetti);
		}

		public String getNameStartServer() {
			return fieldAddress.getText().toString();
		}

		public void setNameStartServer(String nameServer) {
			this.fieldAddress.setText(nameServer);
		}

		/**
		 * Each call replaces the previous click listener, so only the last Runnable runs.
		 */
		public void setRunnable(final Runnable runnable) {
			connetti.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					runnable.run();
				}
			});
		}

	}

	/**
	 * SAX handler that copies the response elements into the enclosing instance's m_Info. It reads
	 * attributes only; text content and closing tags do not change any state.
	 */
	public class PreDeskContentHandler extends DefaultHandler implements ContentHandler {

		private String _command = "";
		private boolean isLogEnabled = false;

		public PreDeskContentHandler(String command) {
			super();
			_command = command;
		}

		/**
		 * By the SAX Attributes contract, an absent attribute gives index -1 and getValue(-1)
		 * returns null, so a missing attribute yields null rather than an exception.
		 */
		private String getAttribute(Attributes atts, String name) {
			return atts.getValue(atts.getIndex(name));
		}

		public void print(String il_titolo, String messaggio) {
		}

		/**
		 * isLogEnabled starts false and is never changed here, so log and logAttributes produce no
		 * output.
		 */
		private void log(String message) {
			if (isLogEnabled) {
				Log.e("MobileDesk", message);
			}
		}

		private void logAttributes(Attributes atts) {
			if (isLogEnabled) {
				StringBuffer attrs = new StringBuffer();
				int len = atts.getLength();
				for (int i = 0; i < len; i++) {
					if (i > 0)
						attrs.append("\n");
					String qName = atts.getQName(i);
					String value = atts.getValue(i);
					attrs.append(i + ". " + qName + ": " + value);
				}
				log("   attributes: \n" + attrs.toString());
			}
		}

		// ------------------------------------------------------------------------------------------------------------------- Yet to implement

		public Object getContent(URLConnection urlc) throws IOException {
			throw new UnsupportedOperationException("Method getContent() not yet implemented.");
		}

		// ------------------------------------------------------------------------------------------------------------------- Implemented

		public void startDocument() throws SAXException {
			log("--- startDocument ---");
		}

		public void endDocument() throws SAXException {
			log("--- endDocument ---");
		}

		/**
		 * Compares the raw element name against each known tag in turn. Several tags set szRitorno
		 * to "OK", and <errore> sets it to "NO"; whichever of these appears last in the document
		 * decides the final result EsaminaFileXml reports.
		 */
		public void startElement(String namespaceURI, String localName, String type, Attributes atts) throws SAXException {
			log("   startelement() namespace: '" + namespaceURI + "', localname: '" + localName + "', type: '" + type + "'");
			logAttributes(atts);

			// The titolo of the error element becomes the message returned by getErroreInFileXml.
			if (type.equals("errore")) {
				m_Info.szRitorno = "NO";
				m_Info.szStringaTornata = getAttribute(atts, "titolo");
			}
			if (type.equals("OK")) {
				m_Info.szRitorno = "OK";
				m_Info.szStringaTornata = getAttribute(atts, "titolo");
			}
			if (type.equals("warning")) { // <warning titolo='...'/>
				m_Info.szWarning = getAttribute(atts, "titolo");
			}
			if (type.equals("azionerichiesta")) { // <azionerichiesta titolo='...'/>
				m_Info.szAzioneRichiesta = getAttribute(atts, "titolo");
			}
			// The expiry element on its own marks the answer as successful.
			if (type.equals("scadenzautente")) { // <scadenzautente valore='...' />
				m_Info.szRitorno = "OK";
				m_Info.ScadenzaUtente = getAttribute(atts, "valore");
			}
			// <user name='...' szDominio='...' IDCliente='...' IDUser='...' Tipo='...' />
			if (type.equals("user")) {
				// These user fields are what CreaToken later sends as Login, IDCliente and IDUser.
				m_Info.szRitorno = "OK";
				m_Info.szLogin = getAttribute(atts, "name");
				m_Info.szDominio = getAttribute(atts, "szDominio");
				m_Info.IDCliente = getAttribute(atts, "IDCliente");
				m_Info.IDUser = getAttribute(atts, "IDUser");
				m_Info.Tipo = getAttribute(atts, "Tipo");
			}
			//<installazioni>
			if (type.equals("installazioni")) {
			}
			if (type.equals("utenticollegati")) {
				m_Info.szRitorno = "OK";
			}
			// <utentecollegato Nr='...' Utente='...' DataOra='...' Client='...' ID='...' PID='...' Stato='...' IDUNIVOCO='...' />
			if (type.equals("utentecollegato")) {
				// Each <utentecollegato> appends one value to every list, null for a missing
				// attribute, so the same index in all eight lists describes the same session.
				m_Info.UtentiCollegatiNr.add(getAttribute(atts, "Nr"));
				m_Info.UtentiCollegatiUtente.add(getAttribute(atts, "Utente"));
				m_Info.UtentiCollegatiDataOra.add(getAttribute(atts, "DataOra"));
				m_Info.UtentiCollegatiClient.add(getAttribute(atts, "Client"));
				m_Info.UtentiCollegatiID.add(getAttribute(atts, "ID"));
				m_Info.UtentiCollegatiPID.add(getAttribute(atts, "PID"));
				m_Info.UtentiCollegatiStato.add(getAttribute(atts, "Stato"));
				m_Info.UtentiCollegatiIDUNIVOCO.add(getAttribute(atts, "IDUNIVOCO"));
			}
			if (type.equals("utenti")) {
				m_Info.szRitorno = "OK";
			}
			// <utente IDUser='...' UserName='...' />
			if (type.equals("utente")) {
				// IDUtente and UserName grow together, one entry per <utente>.
				m_Info.IDUtente.add(getAttribute(atts, "IDUser"));
				m_Info.UserName.add(getAttribute(atts, "UserName"));
			}
			// <installazione IDInstallazione='...' ... />
			if (type.equals("installazione")) {
				// One value per installation attribute is appended to each Inst_ list, so all
				// twelve lists keep the same length and index i describes one installation.
				// getFirstServerAddress, getFirstServerPort and getIDInstallazioneScelta read
				// index 0.
				m_Info.Inst_IDInstallazione.add(getAttribute(atts, "IDInstallazione"));
				m_Info.Inst_Tsp.add(getAttribute(atts, "Tsp"));
				m_Info.Inst_Descrizione.add(getAttribute(atts, "Descrizione"));
				m_Info.Inst_IpAddressPubb.add(getAttribute(atts, "IpAddressPubb"));
				m_Info.Inst_PortaPubb.add(getAttribute(atts, "PortaPubb"));
				m_Info.Inst_CodVersione.add(getAttribute(atts, "CodVersione"));
				m_Info.Inst_Vers_Gest.add(getAttribute(atts, "Vers_Gest"));
				m_Info.Inst_Vers_Mxdesk.add(getAttribute(atts, "Vers_Mxdesk"));
				m_Info.Inst_Vers_ADP.add(getAttribute(atts, "Vers_ADP"));
				m_Info.Inst_Mxdesk.add(getAttribute(atts, "Mxdesk"));
				m_Info.Inst_ADP.add(getAttribute(atts, "ADP"));
				m_Info.Inst_AggAbilitato.add(getAttribute(atts, "AggAbilitato"));
			}
			//</installazioni>
			if (type.equals("updateneeded")) { // <updateneeded codversione='...' urlupdate='...' msgupdate='...' />
			}
			//<token valore='...' gg_validita_pwd='...' gg_preavviso_mod_pwd='...' />
			if (type.equals("token")) {
				// The token value is what getServerToken returns after CreaToken.
				m_Info.szRitorno = "OK";
				m_Info.szToken = getAttribute(atts, "valore");
			}
			// <aziendebloccate>
			if (type.equals("aziendebloccate")) {
				m_Info.szRitorno = "OK";
			}
			// <versioni>
			if (type.equals("versioni")) {
				m_Info.szRitorno = "OK";
			}
			if (type.equals("versione")) {//<versione codversione='...'/>
				// Only the attribute with exactly this spelling is read; any other spelling adds
				// null.
				m_Info.VersioniDisponibili.add(getAttribute(atts, "CodVersione"));
			}
			if (type.equals("versioneserver")) { //<versioneserver valore='...'/>
				m_Info.szRitorno = "OK";
				m_Info.szVerServer = getAttribute(atts, "valore");
			}
			if (type.equals("NORECORDS")) { //<NORECORDS />
				m_Info.szRitorno = "OK";
			}
			// Under other commands a <redirect> element is ignored.
			if (type.equals("redirect") && _command.equals("QueryDominio")) { // answer of "QueryDominio" command
				m_Info.szRitorno = "OK";
				String szLocale = getAttribute(atts, "locale");
				// Only the exact string "true" sets the locale flag. A missing locale attribute
				// makes this call throw, the exception leaves the parse, and EsaminaFileXml
				// returns "NO".
				m_Info.QueryDominio_redirect_locale = szLocale.equals("true");
				m_Info.QueryDominio_redirect_urlpredesk = getAttribute(atts, "urlpredesk");
				m_Info.QueryDominio_redirect_urlwebdesk = getAttribute(atts, "urlwebdesk");
				m_Info.QueryDominio_redirect_urlpassmobile = getAttribute(atts, "urlpassmobile");
				m_Info.QueryDominio_redirect_dominio = getAttribute(atts, "dominio");
				m_Info.QueryDominio_redirect_utente = getAttribute(atts, "utente");
				String v = getAttribute(atts, "propultimonome");
				// Unlike locale, this comparison ignores case, so "TRUE" also counts. A missing
				// attribute throws here in the same way as locale.
				m_Info.QueryDominio_redirect_propultimonome = v.toLowerCase().equals("true");
			}
		}

		public void endElement(String namespaceURI, String localName, String type) throws SAXException {
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			String chars = new String(ch, start, length);
		}

	}

	public class PreDeskHostnameVerifierException extends RuntimeException {
		public PreDeskHostnameVerifierException(String message) {
			super(message);
		}
	}

	/**
	 * Holds everything parsed from the server answers. The ArrayLists are raw and contain Strings,
	 * so readers cast their elements.
	 */
	public class PreDeskInfo {

		// Scadenze
		public String szLogin;
		public String szPassword;
		public String szDominio;
		public String ScadenzaUtente = "";
		public String szWarning = "";
		public String szAzioneRichiesta = "";
		public String GGDataScadenzaAutomatica = "";
		public String GGValiditaPWD = "";
		public String GGPreavvisoModificaPWD = "";
		public String szToken = "";
		public String szVerServer = "";
		public String IDInstallazioneScelta = "";

		// PreDesk
		public String IDCliente;
		public String IDUser;
		public String Tipo;

		/**
		 * "OK" or "NO" as set by the handler; it stays null until the first element that sets it
		 * is parsed.
		 */
		public String szRitorno;
		public String szStringaTornata;

		/**
		 * The user and connected-user lists are not cleared anywhere shown, so repeated parses
		 * append to them.
		 */
		public ArrayList IDUtente = new ArrayList();
		public ArrayList UserName = new ArrayList();
		public ArrayList UtentiCollegatiNr = new ArrayList();
		public ArrayList UtentiCollegatiUtente = new ArrayList();
		public ArrayList UtentiCollegatiDataOra = new ArrayList();
		public ArrayList UtentiCollegatiClient = new ArrayList();
		public ArrayList UtentiCollegatiID = new ArrayList();
		public ArrayList UtentiCollegatiPID = new ArrayList();
		public ArrayList UtentiCollegatiStato = new ArrayList();
		public ArrayList UtentiCollegatiIDUNIVOCO = new ArrayList();
		public ArrayList VersioniDisponibili = new ArrayList();

		// Installazioni
		public ArrayList Inst_IDInstallazione = new ArrayList();
		/**
		 * Parallel lists of installation attributes, one entry per <installazione>, cleared
		 * together by AzzeraStruttureInstallazioni.
		 */
		public ArrayList Inst_Tsp = new ArrayList();
		public ArrayList Inst_Descrizione = new ArrayList();
		public ArrayList Inst_CodVersione = new ArrayList();
		public ArrayList Inst_IpAddressPubb = new ArrayList();
		public ArrayList Inst_PortaPubb = new ArrayList();
		public ArrayList Inst_Vers_Gest = new ArrayList();
		public ArrayList Inst_Vers_Mxdesk = new ArrayList();
		public ArrayList Inst_Vers_ADP = new ArrayList();
		public ArrayList Inst_Mxdesk = new ArrayList();
		public ArrayList Inst_ADP = new ArrayList();
		public ArrayList Inst_AggAbilitato = new ArrayList();

		// QueryDominio answer
		public boolean QueryDominio_redirect_locale;
		/**
		 * Redirect data from QueryDominio. resetResponseQueryDominio clears these fields before
		 * each request, and the getters with "ReturnedByQueryDominio" in their names read them.
		 */
		public String QueryDominio_redirect_urlpredesk;
		public String QueryDominio_redirect_urlwebdesk;
		public String QueryDominio_redirect_urlpassmobile;
		public String QueryDominio_redirect_dominio;
		public String QueryDominio_redirect_utente;
		public boolean QueryDominio_redirect_propultimonome;

		/**
		 * Strings go back to null and flags to false, which is the state isDominioReturnedByAlias
		 * and the related checks treat as "no redirect received".
		 */
		private void resetResponseQueryDominio() {
			// QueryDominio answer
			this.QueryDominio_redirect_locale = false;
			this.QueryDominio_redirect_urlpredesk = null;
			this.QueryDominio_redirect_urlwebdesk = null;
			this.QueryDominio_redirect_urlpassmobile = null;
			this.QueryDominio_redirect_dominio = null;
			this.QueryDominio_redirect_utente = null;
			this.QueryDominio_redirect_propultimonome = false;
		}
	}

	private static class PreDeskSSLSocketFactory extends SSLSocketFactory {
		private boolean isEnabledProtocolsSet = false;
		private boolean isEnabledCipherSuitesSet = false;
		// Server Name Indication (SNI). It is an extension to the TLS that
		// allows a client to indicate which hostname it is attempting to
		// connect to at the start of the handshaking process.
		private boolean isServerNameIndicationSet = false;
		private String[] enabledProtocols;
		private String[] enabledCipherSuites;
		private String hostName;
		private final SSLSocketFactory sf;


		private boolean isIPAddress(String hostName) {

			boolean ret = false;

			return ret;
		}

		PreDeskSSLSocketFactory(SSLSocketFactory sf) {
			this.sf = sf;
		}

		private void set(Socket socket) {
			setEnabledProtocols(socket);
			setEnabledCipherSuites(socket);
			setHostname(socket);
		}

		private void setEnabledCipherSuites(Socket socket) {
			if (isEnabledCipherSuitesSet) {
				SSLSocket sslSocket = (SSLSocket) socket;
				sslSocket.setEnabledCipherSuites(enabledCipherSuites);
			}
		}

		private void setEnabledProtocols(Socket socket) {
			if (isEnabledProtocolsSet) {
				SSLSocket sslSocket = (SSLSocket) socket;
				sslSocket.setEnabledProtocols(enabledProtocols);
			}
		}

		private void setHostname(Socket socket) {
			if (isServerNameIndicationSet) {
				try {
					String methodName = "setHostname";
					Class[] parameterTypes = { String.class };
					Method method = socket.getClass().getMethod(methodName, parameterTypes);
					String hostname = hostName;
					Object[] arguments = { hostname };
					method.invoke(socket, arguments);
				}
				catch (Exception ignored) {
				}
			}
		}

		public Socket createSocket() throws IOException {
			Socket socket = sf.createSocket();
			set(socket);
			return socket;
		}

		public Socket createSocket(String host, int port) throws IOException {
			Socket socket = sf.createSocket(host, port);
			set(socket);
			return socket;
		}

		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			Socket socket = sf.createSocket(host, port, localHost, localPort);
			set(socket);
			return socket;
		}

		public Socket createSocket(InetAddress host, int port) throws IOException {
			Socket socket = sf.createSocket(host, port);
			set(socket);
			return socket;
		}

		public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
			Socket socket = sf.createSocket(host, port, localHost, localPort);
			set(socket);
			return socket;
		}

		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			socket = sf.createSocket(socket, host, port, autoClose);
			set(socket);
			return socket;
		}

		public String[] getDefaultCipherSuites() {
			return sf.getDefaultCipherSuites();
		}

		public String[] getSupportedCipherSuites() {
			return sf.getSupportedCipherSuites();
		}

		// --------------------------------------------------------------------

		public void setEnabledCipherSuites(String[] enabledCipherSuites) {
			this.enabledCipherSuites = enabledCipherSuites;
			this.isEnabledCipherSuitesSet = true;
		}

		public void setEnabledProtocols(String[] enabledProtocols) {
			this.enabledProtocols = enabledProtocols;
			this.isEnabledProtocolsSet = true;
		}

		public void setHostname(String hostName) {
			if (!isIPAddress(hostName)) {
				this.hostName = hostName;
				this.isServerNameIndicationSet = true;
			}
		}
	}

	/**
	 * Wraps a platform X509TrustManager and records the chain the server presented, so the
	 * certificate dialog can show it after the handshake.
	 */
	private static class PreDeskTrustManager implements X509TrustManager {
		private X509Certificate[] chain;
		private final X509TrustManager tm;

		PreDeskTrustManager(X509TrustManager tm) {
			this.tm = tm;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new UnsupportedOperationException();
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The chain is stored before the check is delegated, so it is still available when the
			// delegate rejects it and the handshake fails with an SSLException.
			this.chain = chain;
			tm.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Pairs an "OK"/"NO" flag with a payload object.
	 */
	public class PreDeskReturnValue {

		public static final String OK = "OK";
		public static final String NO = "NO";

		public String returnBoolean;
		public Object returnValue;

		public PreDeskReturnValue(String returnBoolean, Object returnValue) {
			this.returnBoolean = returnBoolean;
			this.returnValue = returnValue;
		}

		/**
		 * The cast succeeds only when the payload is an Exception or null; any other payload makes
		 * it throw ClassCastException.
		 */
		public Exception getException() {
			return (Exception) returnValue;
		}

		/**
		 * A null returnBoolean makes this call throw instead of returning false.
		 */
		public boolean isOk() {
			return (returnBoolean.equals(PreDesk.PreDeskReturnValue.OK));
		}
	}



	// ------------------------------------------------------------------------------------------------------------------- Getters and Setters

	public String _readLoginFromPreDeskIni() {
		// Reads the Login key from the PreDesk ini and returns an empty string when it is absent,
		// unlike readLoginFromPreDeskIni, which reads from another file.
		return MConfigurationFile.getIniString(MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + PREDESK_INI_FILENAME, "ScelteUtente", "Login", "");
	}

	public String getAddressLiveReturnedByQueryDominio() {
		return this.m_Info.QueryDominio_redirect_urlpredesk;
	}

	public String getAliasDominioServer() {
		return this.aliasDominioServer;
	}

	public String getDominioReturnedByQueryDominio() {
		return this.m_Info.QueryDominio_redirect_dominio;
	}

	public String getDominioServer() {
		return dominioServer;
	}

	public String getErroreInFileXml() {
		return m_Info.szStringaTornata;
	}

	/**
	 * Requires at least one parsed installation; with an empty list get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public String getFirstServerAddress() {
		return (String) this.m_Info.Inst_IpAddressPubb.get(0);
	}

	/**
	 * Same precondition as getFirstServerAddress; in addition, a null or non-numeric port throws
	 * NumberFormatException.
	 */
	public int getFirstServerPort() {
		return Integer.parseInt((String) this.m_Info.Inst_PortaPubb.get(0));
	}

	/**
	 * Resolves to the first installation's ID, so it throws when QueryLogin listed none.
	 */
	private String getIDInstallazioneScelta() {
		return (String) m_Info.Inst_IDInstallazione.get(Integer.parseInt("0"));
	}

	/**
	 * Delegates to PreDeskInfo; QueryDominio calls it right before starting the request.
	 */
	private void resetResponseQueryDominio() {
		m_Info.resetResponseQueryDominio();
	}

	// ------------------------------------------------------------------------------------------------------------------- Certificati

	private X509Certificate getPreDeskCertificate(String certificateFilePath) {
		try {
			// Costruzione del certificato
			InputStream inputStream = new FileInputStream(certificateFilePath);
			CertificateFactory cFact = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cFact.generateCertificate(inputStream);
			inputStream.close();
			return cert;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Interroga il servizio "keystore" di sistema tramite socket locale e registra la risposta nel log.
	private void getCertificatesFromKeyStoreServer() {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		LocalSocket socket = new LocalSocket();
		LocalSocketAddress address = new LocalSocketAddress("keystore", LocalSocketAddress.Namespace.RESERVED);
		try {
			socket.connect(address);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			outputStream.write("s".getBytes("ASCII"));
			outputStream.write(0);
			outputStream.write(4);
			outputStream.write("Veri".getBytes("ASCII"));
			outputStream.flush();
			socket.shutdownOutput();

			int code = inputStream.read();
			String szCode;
			switch (code) {
			case 1:
				szCode = "No error";
				break;
			case 2:
				szCode = "Locked";
				break;
			case 3:
				szCode = "Uninitialized";
				break;
			case 4:
				szCode = "System error";
				break;
			case 5:
				szCode = "Protocol error";
				break;
			case 6:
				szCode = "Permission denied";
				break;
			case 7:
				szCode = "Key not found";
				break;
			case 8:
				szCode = "Value corrupted";
				break;
			case 9:
				szCode = "Undefined action";
				break;
			case 10:
				szCode = "Wrong password (last chance)";
				break;
			case 11:
				szCode = "Wrong password (2 tries left)";
				break;
			case 12:
				szCode = "Wrong password (3 tries left)";
				break;
			case 13:
				szCode = "Wrong password (4 tries left)";
				break;
			default:
				szCode = "Unknown: " + code;
				break;
			}

			StringBuffer response = new StringBuffer();
			int c;
			while ((c = inputStream.read()) != -1) {
				response.append((char) c);
			}
			MGlobal.writeLogAlways(code + " " + szCode + " " + response.toString());
		} catch (IOException e) {
			MGlobal.writeLogAlways(Log.getStackTraceString(e));
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public String getKeyStoreFilePath() {
		return MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + DEFAULT_KEYSTORE_FILENAME;
	}

	private KeyStore getPreDeskKeyStore() {
		try {
			String ks_type = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(ks_type);
			char[] password = KEYSTORE_PASSWORD_NULL.toCharArray();
			InputStream keyStoreInputStream = new FileInputStream(m_szPathKeyStore);
			keyStore.load(keyStoreInputStream, password);
			keyStoreInputStream.close();
			return keyStore;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a system trust store that can be changed and then saved to the private keystore
	 * file. It is used when the user accepts a certificate and no private keystore exists yet.
	 */
	private KeyStore getSystemKeyStoreCopy() {
		return (Build.VERSION.SDK_INT <= 13 ? getSystemKeyStoreCopyPreICS() : getSystemKeyStoreCopyICS());
	}

	private KeyStore getSystemKeyStoreCopyICS() {
		try {
			int count = 1;
			// On newer releases the system CAs are copied one alias at a time from AndroidCAStore
			// into an empty in-memory store of the default type, which
			// NegoziaCertificati2RispostaYes can then store to a file.
			KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
			androidCAStore.load(null, KEYSTORE_PASSWORD_NULL.toCharArray());
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, KEYSTORE_PASSWORD_NULL.toCharArray());
			Enumeration aliases = androidCAStore.aliases();
			while (aliases.hasMoreElements()) {
				Object o = aliases.nextElement();
				X509Certificate x509Certificate = (X509Certificate) androidCAStore.getCertificate((String) o);
				// Keeps the system alias, so an accepted server certificate added later under its
				// host name does not replace a system CA unless the names match.
				keyStore.setCertificateEntry((String) o, x509Certificate);
				count++;
			}
			return keyStore;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private KeyStore getSystemKeyStoreCopyPreICS() {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// KeyStore di sistema indicato dalla proprietà javax.net.ssl.trustStore
			String storeName = System.getProperty("javax.net.ssl.trustStore");
			// On older releases the store file named by the javax.net.ssl.trustStore property is
			// loaded directly. If the property is unset, FileInputStream throws and the method
			// rethrows the error as a RuntimeException.
			InputStream keyStoreInputStream = new FileInputStream(storeName);
			char[] storePass = KEYSTORE_PASSWORD_NULL.toCharArray();
			keyStore.load(keyStoreInputStream, storePass);
			keyStoreInputStream.close();
			return keyStore;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String showCertificates(KeyStore ks) {
		StringBuffer sb = new StringBuffer();
		try {
			Enumeration<String> aliases = ks.aliases();
			int size = ks.size();
			int count = 1;
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				sb.append(count + "/" + size + ".\nAlias: " + alias);
				sb.append("\nType: " + (ks.isCertificateEntry(alias) ? "Certificate" : "Key"));
				sb.append("\nIssuer: " + cert.getIssuerDN().getName());
				sb.append("\nSubject: " + cert.getSubjectDN().getName());
				sb.append("\n");
				count++;
			}
		} catch (Exception e) {
			writeLog(e);
		}
		return sb.toString();
	}

	/**
	* Ricava host e porta (default 443) da szAddressLive e negozia i certificati con il server.
	*/
	public void NegoziaCertificati2(final String privateDir, String szAddressLive, final CallbackReturnValue callback, final boolean isLiveSocket) {
		String hostname = null;
		// Splits szAddressLive at the first colon into host and port, then starts the negotiation.
		// Examples: "live.host.example:8443" gives port 8443; "live.host.example" and
		// "live.host.example:" both keep the default 443. A non-numeric port throws
		// NumberFormatException, which the catch below reports through the callback.
		int port = 443;

		try {
			if ((szAddressLive == null) || (szAddressLive.trim().length() == 0))
				throw new RuntimeException("Indirizzo Server Live non specificato");

			int posPortSeparator = szAddressLive.indexOf(":");
			if (posPortSeparator != -1) {
				hostname = szAddressLive.substring(0, posPortSeparator);
				if (posPortSeparator + 1 < szAddressLive.length()) {
					String sPort = szAddressLive.substring(posPortSeparator + 1, szAddressLive.length());
					port = Integer.parseInt(sPort);
				}
			} else {
				hostname = szAddressLive;
			}
		} catch (RuntimeException e) {
			// Validation and parse errors end the call here with a message, before any thread is
			// started.
			writeLog(e);
			callback.returnValue(getMessageFromException(e));
			return;
		}

		final String privateKeyStoreFileName = PreDesk.DEFAULT_KEYSTORE_FILENAME;
		final String privateCertificateFileName = PreDesk.DEFAULT_CERTIFICATE_FILENAME;
		NegoziaCertificati2NewThread(hostname, port, privateDir, privateKeyStoreFileName, privateCertificateFileName, callback, isLiveSocket);
	}

	// Se chiamato dal thread principale esegue la negoziazione in un nuovo thread.
	public void NegoziaCertificati2NewThread(final String host, final int port, final String privateDir, final String privateKeyStoreFileName, final String privateCertificateFileName, final CallbackReturnValue callback, final boolean isLiveSocket) {
		// From the main thread the socket work moves to a new thread, because network access there
		// is not allowed; from any other thread it runs in place, so the callback runs on that
		// caller's thread.
		if (checkIsMainThread(""))
			new Thread() {
				public void run() {
					NegoziaCertificati2NoThread(host, port, privateDir, privateKeyStoreFileName, privateCertificateFileName, callback, isLiveSocket);
				}
			}.start();
		else
			NegoziaCertificati2NoThread(host, port, privateDir, privateKeyStoreFileName, privateCertificateFileName, callback, isLiveSocket);
	}

	// Se il certificato del server non è fidato chiede all'operatore, mediante dialog, se accettarlo.
	private void NegoziaCertificati2NoThread(final String host, final int port, String privateDir, String privateKeyStoreFileName, String privateCertificateFileName, final CallbackReturnValue callback, final boolean isLiveSocket) {

		// Without a live socket no check is needed, and the callback gets "OK" at once.
		if (!isLiveSocket) {
			callback.returnValue("OK");
			return;
		}

		final String szPathKeystore = privateDir + File.separator + privateKeyStoreFileName;
		final String szPathCertificate = privateDir + File.separator + privateCertificateFileName;
		final char[] passphrase = PRIVATE_KEYSTORE_PASSWORD.toCharArray();

		try {

			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// A zero-length keystore file counts as absent, so an empty file left by an earlier
			// failed write does not make the load fail.
			boolean bKeyStoreExists = ((new File(szPathKeystore).exists()) && (new File(szPathKeystore).length() > 0));
			if (bKeyStoreExists == true) {
				// KeyStore permanente
				InputStream keyStoreInputStream = new FileInputStream(szPathKeystore);
				ks.load(keyStoreInputStream, passphrase);
				keyStoreInputStream.close();
			} else {
				// KeyStore volatile
				ks = null; // Per la trustManager "preleva" il KeyStore di sistema.
			}
			// Kept for the dialog: when the user accepts, the certificate goes into this private
			// store if it exists, otherwise into a copy of the system store.
			final KeyStore ksPermanente = ks;
	
			// Trust manager che conserva la catena di certificati ricevuta dal server.
	        PreDeskTrustManager preDeskTrustManager = getPreDeskTrustManager(ks);
	        
			// Passing a null keystore to getPreDeskTrustManager makes the platform default trust
			// anchors decide, so the handshake succeeds only for certificates that the private
			// store or the system trusts.
			SSLSocketFactory s = getPreDeskSSLSocketFactory(preDeskTrustManager);
			SSLSocket socket = (SSLSocket) s.createSocket(host, port);
	        
	        // Timeout di lettura sul socket: 30 secondi.
	        socket.setSoTimeout(30000);
	        
	        // An SSLException during the handshake is treated as an untrusted certificate and
	        // triggers the dialog. Other IOExceptions fall through to the outer catch and are
	        // reported as messages.
	        boolean isSSLException = false;
	        try {
	        	
				socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
				    public void handshakeCompleted(HandshakeCompletedEvent event) {
				        MGlobal.writeLog("Live SSL Protocol: " + event.getSession().getProtocol());
				        MGlobal.writeLog("Live SSL Cipher Suite: " + event.getCipherSuite());
				    }
				});
				
				// Handshake iniziale
		        socket.startHandshake();

			} catch (SSLException e) {
				writeLog(e);
				isSSLException = true;
			} finally {
				socket.close();
			}

	        // A completed handshake means the certificate is already trusted, and nothing is
	        // stored.
	        if (!isSSLException) {
	        	callback.returnValue("OK");
	        } else {

	            // A null chain means the failure happened before the server certificate was
	            // checked, so there is nothing to show the user.
	            final X509Certificate[] chain = preDeskTrustManager.chain;
	            if (chain == null) {
	            	callback.returnValue("Could not obtain server certificate chain");
	            } else {

	    			// show dialog on GUI thread.
	    			MobileDeskActivity.m_Activity.runOnUiThread(new Runnable() {
	    				public void run() {
	    					try {
				                // Only the first certificate of the chain is described, because
				                // showAll is false.
				                String info = getCertificateChainInfo(preDeskTrustManager.chain, false/* showAll */);
	    						
	    						String message = "Il server '" + host + ":" + port + "' ha inviato un certificato di identità che non si trova tra i certificati fidati di questo dispositivo." + "\n\n";
	    						message = message + info;
	    						message = message + "\n\nConfermi questo certificato?";

	    						AlertDialog.Builder builder = new AlertDialog.Builder(MobileDeskActivity.m_Activity);
	    						AlertDialog dialog = builder.create();

	    						dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sì", new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog2, int which) {
	    								MGlobal.getActivity().dismissCurrentDialog(dialog);
	    								
	    								// Certificato accettato
			    						KeyStore bks = (ksPermanente != null) ? ksPermanente : getSystemKeyStoreCopy();
			    						// Writes the file on a new thread, because this click
			    						// handler runs on the UI thread.
			    						NegoziaCertificati2RispostaYes(szPathCertificate, szPathKeystore, bks, host, passphrase, chain, callback);
	    							}
	    						});
	    						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog2, int which) {
	    								MGlobal.getActivity().dismissCurrentDialog(dialog);
			    						// Refusal yields a String[] rather than a String, which
			    						// lets the caller tell it apart from error messages and
			    						// end the flow.
			    						NegoziaCertificati2RispostaNo(callback);
	    							}
	    						});
	    						dialog.setMessage(message);
	    						
	    						// Il tasto back equivale a "No".
	    						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	    							public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
	    							boolean isHandled = false;
	    							switch (keyCode) {
	    							case KeyEvent.KEYCODE_BACK:
	    								if (event.getAction() == KeyEvent.ACTION_UP) {
	    									// The Back key acts only on release and goes through
	    									// the No button, so the refusal path and the dialog
	    									// dismissal are the same as for a tap on No.
	    									dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	    			    					isHandled = true;
	    								}
	    								break;
	    							}
	    							return isHandled;
	    							}
	    						});
	    						
	    						// Touches outside the dialog do not dismiss it, so the callback
	    						// always receives either Yes or No.
	    						dialog.setCanceledOnTouchOutside(false);

	    						MGlobal.getActivity().showCurrentDialog(dialog);

						    } catch (Exception e3) {
						        writeLog(e3);
						        String message = getMessageFromException(e3);
						        callback.returnValue(message);
						    }
						}
					});
	            	
	            }
	            
    		}
			
		} catch (Exception e) {
			writeLog(e);
			String message = getMessageFromException(e);
			callback.returnValue(message);
		}
	}

	/**
	 * The second element, "Exit", is the signal the caller can use to stop the application flow.
	 */
	public void NegoziaCertificati2RispostaNo(CallbackReturnValue callback) {
		callback.returnValue(new String[] { "Senza autenticazione non è possibile continuare.", "Exit" });
	}

	/**
	 * Saves the first certificate of the chain to its own file, writes the keystore's current
	 * contents to a ".bak" copy, adds the certificate under the host name, and writes the keystore
	 * back. Any failure is reported as a message through the callback.
	 */
	public void NegoziaCertificati2RispostaYes(final String szPathCertificate, final String szPathKeystore, final KeyStore ks, final String hostname, final char[] passphrase, final X509Certificate[] chain, final CallbackReturnValue callback) {
		
		Thread thread = new Thread() {
			public void run() {

		        try {
					// Index 0 is the server's own certificate; intermediate and root certificates
					// are not stored.
					X509Certificate cert = chain[0];
			        
					OutputStream outputStream = new FileOutputStream(szPathCertificate);
					outputStream.write(cert.getEncoded());
					outputStream.close();
					
					// Copia di riserva del KeyStore
					String szPathKeystoreBak = szPathKeystore + ".bak";
					// The backup is written before the new entry is added, so the ".bak" file
					// keeps the previous trust set.
					OutputStream ksos = new FileOutputStream(szPathKeystoreBak);
					ks.store(ksos, passphrase);
					ksos.close();

					// Add the certificate
					String alias = hostname;
					// Using the host name as alias means a later acceptance for the same host
					// replaces the stored certificate entry instead of adding a second one.
					ks.setCertificateEntry(alias, cert);

					// Save the new keystore contents
					ksos = new FileOutputStream(szPathKeystore);
					ks.store(ksos, passphrase);
					ksos.close();

					callback.returnValue("OK");

		        } catch (Exception e) {
					writeLog(e);
					String message = getMessageFromException(e);
					callback.returnValue(message);
				}
		        
			}
		};
		thread.start();
	}

	

	public String getLoginServer() {
		return loginServer;
	}

	/**
	 * Combines the message with the exception class, e.g. "timeout (class
	 * java.net.SocketTimeoutException)"; a null message appears as "null".
	 */
	public String getMessageFromException(Throwable exception) {
		return exception.getMessage() + " (" + exception.getClass() + ")";
	}

	public String getNameQueryDominioServer() {
		return addressQueryDominioServer + ":" + portQueryDominioServer;
	}

	public String getNameStartServer() {
		return nameStartServer;
	}

	public String getPasswordServer() {
		return passwordServer;
	}

	public boolean getPropUltimoNomeReturnedByQueryDominio() {
		return this.m_Info.QueryDominio_redirect_propultimonome;
	}

	public String getServerToken() {
		return m_Info.szToken;
	}

	public String getUrlQueryDominioServer() {
		return "https://" + addressQueryDominioServer + ":" + portQueryDominioServer + "/AspService.aspx";
	}

	public String getUrlStartServer() {
		return "https://" + this.getNameStartServer() + "/AspService.aspx";
	}

	public String getUtenteReturnedByQueryDominio() {
		return this.m_Info.QueryDominio_redirect_utente;
	}

	public boolean isAddressLiveReturnedByQueryDominioLocale() {
		return this.m_Info.QueryDominio_redirect_locale;
	}

	/**
	 * True only when the QueryDominio redirect carried both a non-empty domain and a non-empty
	 * user.
	 */
	public boolean isDominioAndUtenteReturnedByAlias() {
		boolean ok = false;
		String dom = this.getDominioReturnedByQueryDominio();
		if ((dom != null) && (dom.length() > 0)) {
			dom = this.getUtenteReturnedByQueryDominio();
			if ((dom != null) && (dom.length() > 0)) {
				ok = true;
			}
		}
		return ok;
	}

	public boolean isDominioReturnedByAlias() {
		boolean ok = false;
		String s = this.getDominioReturnedByQueryDominio();
		if ((s != null) && (s.length() > 0)) {
			ok = true;
		}
		return ok;
	}

	/**
	 * Throws NullPointerException if no parsed element has set szRitorno yet.
	 */
	public boolean isErroreInFileXml() {
		return !m_Info.szRitorno.equals("OK");
	}

	public String readAddressFromLauncherIni() {
		String launcherIniAbsoluteFilename = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + LAUNCHER_INI_FILENAME;
		return MConfigurationFile.getIniString(launcherIniAbsoluteFilename, "Installazione", "ServerAspservice", "");
	}

	public String readDominioFromPreDeskIni() {
		return MConfigurationFile.getIniString(MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + PREDESK_INI_FILENAME, "ScelteUtente", "Dominio", "");
	}

	public String readLoginFromPreDeskIni() {
		String login = "";
		// The last login name is read from the main application ini, and only when QueryDominio
		// allowed it; otherwise the result is an empty string.
		if (getPropUltimoNomeReturnedByQueryDominio()) {
			login = MConfigurationFile.getIniString(MGlobal.INIFILE, "MxDesk", "UltimoNomeLogin", "");
		}
		return login;
	}

	public String readRecordSrvFromLauncherIni() {
		String launcherIniAbsoluteFilename = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + LAUNCHER_INI_FILENAME;
		// Falls back to DEFAULT_RECORD_SRV when the key is missing.
		return MConfigurationFile.getIniString(launcherIniAbsoluteFilename, "Installazione", "RecordDnsHTTPPredesk", DEFAULT_RECORD_SRV);
	}

	public void setAddressAfterReadFromLauncherIni() {
		String szAddress = readAddressFromLauncherIni();
		// An empty or missing address leaves the current start server unchanged.
		if ((szAddress != null) && (szAddress.length() > 0)) {
			this.setNameStartServer(szAddress, false);
		}
	}

	public void setDominioServer(String dominioServer) {
		this.setDominioServer(dominioServer, false);
	}

	/**
	 * With bAsAlias true, the old domain moves to aliasDominioServer; e.g. the domain "A" followed
	 * by setDominioServer("B", true) gives alias "A" and domain "B".
	 */
	public void setDominioServer(String dominioServer, boolean bAsAlias) {
		if (bAsAlias)
			this.aliasDominioServer = this.dominioServer;
		this.dominioServer = dominioServer;
	}

	public void setLoginAfterReadFromPreDeskIni() {
		String szLogin = readLoginFromPreDeskIni();
		this.setLoginServer(szLogin);
	}

	public void setLoginAndDominioAfterReadFromPreDeskIni() {
		String szLogin = readLoginFromPreDeskIni();
		String szDominio = readDominioFromPreDeskIni();
		this.setLoginServer(szLogin);
		this.setDominioServer(szDominio);
	}

	public void setLoginServer(String login) {
		this.loginServer = login;
	}

	public void setNameQueryDominioServer(String address, int port) {
		addressQueryDominioServer = address;
		portQueryDominioServer = port;
	}

	public void setNameStartServer(String address, boolean removeHttps) {
		this.nameStartServer = address;
		if (this.nameStartServer.startsWith("https://") && removeHttps) {
			this.nameStartServer = this.nameStartServer.substring("https://".length(), this.nameStartServer.length());
		}
	}

	public void setPasswordServer(String password) {
		this.passwordServer = password;
	}

	/**
	 * When the flag is set, any character with code 127 or higher is rejected with a
	 * RuntimeException before encoding. Callers catch it and report its message through the
	 * callback.
	 */
	private String urlEncode(String szDaConvertire, boolean emettiErroreSeStringaContieneCaratteriNonASCII) throws UnsupportedEncodingException {

		if (emettiErroreSeStringaContieneCaratteriNonASCII)
			if (!isASCII(szDaConvertire))
				throw new RuntimeException("La stringa da convertire in URL contiene caratteri non ASCII");

		// Form encoding in Windows-1252: a space becomes "+", and "a&b" becomes "a%26b".
		return URLEncoder.encode(szDaConvertire, "Windows-1252");
	}

	// ------------------------------------------------------------------------------------------------------------------- URL Encoder & Decoder

	private String _ConvertiCaratteriSpeciali(String szSorgente) {
		// '%' va convertito per primo per non alterare le sequenze già prodotte
		return szSorgente.replaceAll("\\Q%\\E", "%25").replaceAll("\\Q \\E", "%20").replaceAll("\\Q!\\E", "%21")
				.replaceAll("\\Q\"\\E", "%22").replaceAll("\\Q#\\E", "%23").replaceAll("\\Q$\\E", "%24")
				.replaceAll("\\Q&\\E", "%26").replaceAll("\\Q'\\E", "%27").replaceAll("\\Q(\\E", "%28")
				.replaceAll("\\Q)\\E", "%29").replaceAll("\\Q*\\E", "%2A").replaceAll("\\Q+\\E", "%2B")
				.replaceAll("\\Q,\\E", "%2C").replaceAll("\\Q-\\E", "%2D").replaceAll("\\Q.\\E", "%2E")
				.replaceAll("\\Q/\\E", "%2F").replaceAll("\\Q{\\E", "%7B").replaceAll("\\Q|\\E", "%7C")
				.replaceAll("\\Q}\\E", "%7D").replaceAll("\\Q~\\E", "%7E");
	}

	/**
	 * Stops at the first character with code 127 or above; e.g. "città" fails on 'à' (224), while
	 * "citta" passes. An empty string counts as ASCII.
	 */
	private boolean isASCII(String szSorgente) {
		boolean bRitorno = false;

		for (int i = 0; i < szSorgente.length(); i++) {
			if ((szSorgente.charAt(i)) >= 127) {
				return bRitorno;
			}
		}

		bRitorno = true;

		return bRitorno;
	}

	/**
	 * Builds a report of how urlEncode treats each Windows-1252 byte from 32 to 255, one line per
	 * byte, and marks the characters that are left unchanged with "(same)". The ASCII check is
	 * turned off so that high characters are encoded rather than rejected.
	 */
	public String testUrlEncode() {
		StringBuilder log = new StringBuilder();
		String szEncoded = "";
		for (int i = 32; i < 256; i++) {
			String szNormal = "";
			try {
				szNormal = new String(new byte[] { (byte) i }, "Windows-1252");
				if (log.length() > 0) {
					log.append("\n");
				}
				szEncoded = urlEncode(szNormal, false);
				log.append("URL encode: '" + szNormal + "' (" + i + ") -> " + szEncoded);
				if (szEncoded.equals(szNormal)) {
					log.append(" (same)");
				}
			} catch (Exception e) {
				log.append("URL encode: '" + szNormal + "' (" + i + ") -> " + e.getMessage());
			}
		}
		return log.toString();
	}

	public void writeAddressToLauncherIni() {
		writeAddressToLauncherIni(this.getNameStartServer());
	}

	/**
	 * Writes under Installazione/ServerAspservice, the same key readAddressFromLauncherIni reads.
	 */
	public void writeAddressToLauncherIni(String nameServer) {
		String launcherIniAbsoluteFilename = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + PreDesk.LAUNCHER_INI_FILENAME;
		MConfigurationFile.putIniString(launcherIniAbsoluteFilename, "Installazione", "ServerAspservice", nameServer);
	}

	public void writeDominioInPreDeskIni(String dominio) {
		MConfigurationFile.putIniString(MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + PREDESK_INI_FILENAME, "ScelteUtente", "Dominio", dominio);
	}

	public void writeLoginAndDominioToPreDeskIni() {
		writeLoginInPreDeskIni(getLoginServer());
		writeDominioInPreDeskIni(getDominioServer());
	}

	public void writeLoginInPreDeskIni(String login) {
		MConfigurationFile.putIniString(MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + PREDESK_INI_FILENAME, "ScelteUtente", "Login", login);
	}

	public void writeLoginToPreDeskIni() {
		writeLoginInPreDeskIni(this.getLoginServer());
	}

	public void writeRecordSrvToLauncherIni(String recordSrv) {
		String launcherIniAbsoluteFilename = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath() + File.separator + PreDesk.LAUNCHER_INI_FILENAME;
		MConfigurationFile.putIniString(launcherIniAbsoluteFilename, "Installazione", "RecordDnsHTTPPredesk", recordSrv);
	}

	// Logging disattivato.
	public static void writeLog(String szLog) {
	}

	/**
	 * Logs the full stack trace through MGlobal under the "MobileDesk" tag; all error paths in
	 * this class use this before they report a message.
	 */
	private static void writeLog(Exception e) {
		MGlobal.writeLog("MobileDesk", Log.getStackTraceString(e));
	}



	// ------------------------------------------------------------------------------------------------------------------- Utilita'

	private void callWebService(URL url, String DirTmp, CallbackReturnValue callback, String NomeMioFile) {

		// Sends a POST to url over HTTPS, collects the text response, saves it as
		// DirTmp/NomeMioFile and reports "OK". Every failure is reported once through the callback
		// as a message, and in that case no file is written.
		String szRisposta = null;

		try {
			// The cast requires an https URL. An http URL would throw ClassCastException, which
			// the final catch reports as a message.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			
			// KeyStore permanente se presente, altrimenti KeyStore di sistema.
			KeyStore ks = null;
			// getPreDeskKeyStore throws when the private keystore file is absent or unreadable; ks
			// then stays null and the platform trust anchors are used.
			try {
				ks = getPreDeskKeyStore();
			} catch (Exception e) {
				// Non esiste il KeyStore permanente: si userà il KeyStore di sistema.
			}
	        
	        PreDeskTrustManager preDeskTrustManager = getPreDeskTrustManager(ks);
	        
			SSLSocketFactory preDeskSSLSocketFactory = getPreDeskSSLSocketFactory(preDeskTrustManager);
			
	        // Must be set before getOutputStream opens the connection, or the default socket
	        // factory would be used.
	        connection.setSSLSocketFactory(preDeskSSLSocketFactory);
			
			connection.setDoInput(true);
			// With output enabled, writing a body makes the request a POST; the actual parameters
			// travel in the URL query string.
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.getRequestProperty("CONTENT_LENGTH");

			HostnameVerifier defaultHostnameVerifier = connection.getHostnameVerifier();
			// Logs the negotiated protocol and cipher, then leaves the decision to the
			// connection's original verifier, so host name checking is the same as the default.
			connection.setHostnameVerifier(new HostnameVerifier(){
				
				public boolean verify(String host, SSLSession session) {
					MGlobal.writeLog("MobileDesk", "Live HTTPS Protocol: " + session.getProtocol());
			        MGlobal.writeLog("MobileDesk", "Live HTTPS Cipher Suite: " + session.getCipherSuite());
					
					return defaultHostnameVerifier.verify(host, session);
				}
				
				});

			OutputStream outputStream = connection.getOutputStream();
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
			outputStreamWriter.write("Ciao HTTP SERVER! Solo un salutino!");
			outputStreamWriter.flush();
			outputStreamWriter.close();

			InputStream inputStream = connection.getInputStream();
			
			InputStreamReader inStream = new InputStreamReader(inputStream);
			BufferedReader br = new BufferedReader(inStream);
			// An empty body is reported as an error, and no file is written.
			String contenuto = br.readLine();
			if (contenuto == null) {
				callback.returnValue("La risposta è vuota.");
				return;
			}

			// Risposta completa, riga per riga con CRLF
			szRisposta = contenuto + "\r\n";
			// readLine drops line terminators, so each line is rejoined with CRLF; e.g. a body
			// "a\nb" is saved as "a\r\nb\r\n".
			String buffer;
			while ((buffer = br.readLine()) != (null)) {
				szRisposta = szRisposta + buffer + "\r\n";
			}

		} catch (ConnectException e) {
			writeLog(e);
			callback.returnValue(getMessageFromException(e));
			return;
		} catch (UnsupportedEncodingException e) {
			writeLog(e);
			callback.returnValue(getMessageFromException(e));
			return;
		} catch (MalformedURLException e) {
			writeLog(e);
			callback.returnValue(getMessageFromException(e));
			return;
		} catch (IOException e) {
			// ConnectException and the other specific IOException subclasses are caught above, so
			// this branch handles the remaining I/O errors, including HTTP error responses.
			writeLog(e);
			String err = getMessageFromException(e);
			// A "503" found after the first character of the message is replaced by the fixed
			// connected-users text; e.g. "HTTP 503 (class java.io.IOException)" matches at index
			// 5. Any other message is passed through.
			if ((err.equals("")) || (err.indexOf("503") <= 0))
				callback.returnValue(err);
			else
				callback.returnValue("Raggiunto limite massimo utenti connessi. Riprovare più tardi.");
			return;
		} catch (Exception e) {
			writeLog(e);
			callback.returnValue(getMessageFromException(e));
			return;
		}

		String NomeFileAggiornamento = DirTmp + File.separator + NomeMioFile;
		// A write failure is reported as its own message, so the caller never parses a file that
		// does not exist.
		if (!CreaFile(NomeFileAggiornamento, szRisposta).equals("OK")) {
			callback.returnValue("Impossibile salvare la risposta del server.");
			return;
		}

		callback.returnValue("OK");
	}

	/**
	 * Ritorna true se chiamato dal thread principale.
	 */
	 private boolean checkIsMainThread(String pszMessage) {
		 // Compares the current thread with the main looper's thread; the argument is not used.
		 return (Looper.getMainLooper().getThread() == Thread.currentThread());
	 }

	 /**
		 * Ritorna le cipher suite che iniziano con il prefisso indicato.
		 * @param suites the list of suites to filter
		 * @param startsWith prefix of the suites to keep
		 */
		private String[] filterCipherSuitesByPrefix(String[] suites, String startsWith) {

			ArrayList filteredList = new ArrayList();

			for (int i = 0; i < suites.length; i++) {
				if (suites[i].startsWith(startsWith)) {
					filteredList.add(suites[i]);
				}
			}

			return (String[]) filteredList.toArray(new String[0]);
		}

	 /**
		 * Remove from a set of cipher suites those contained in a list.
		 * @param suites the list of suites to filter
		 * @param startWithList suites to be removed
		 * @return Filtered array of cipher suites not contained in startWithList
		 */
		 private String[] filterCipherSuitesByArray(String[] suites, String[] startWithList) {
			 ArrayList filteredList = new ArrayList();
			 ArrayList checkList = new ArrayList(Arrays.asList(startWithList));
			 for (int i = 0; i < suites.length; i++) {
				 if (!checkList.contains(suites[i])) {
					 filteredList.add(suites[i]);
				 }
			 }
			 return (String[]) filteredList.toArray(new String[0]);
		 }

		 /**
		  * Masking with 0xf0 and 0x0f gives values 0 to 15 even for negative bytes; e.g. (byte)
		  * 0xAF appends "AF".
		  */
		 private static void byte2hex(byte b, StringBuffer buf) {
			 char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
			 'D', 'E', 'F', };
			 int high = ((b & 0xf0) >> 4);
			 int low = (b & 0x0f);
			 buf.append(hexChars[high]);
			 buf.append(hexChars[low]);
		 }

		 /**
		  * Hex pairs separated by BYTE_SEPARATOR with no trailing separator; e.g. {0x0A, 0xFF}
		  * gives "0A FF".
		  */
		 private static String byteArrayToHexString(byte[] b) {
			 StringBuffer sb = new StringBuffer();
			 int len = b.length;
			 for (int i = 0; i < len; i++) {
				 byte2hex(b[i], sb);
				 if (i < len - 1)
					 if (WITH_BYTE_SEPARATOR == true)
						 sb.append(BYTE_SEPARATOR);
			 }
			 return sb.toString();
		 }

		 /**
		  * Describes the certificates for the confirmation dialog: subject, issuer, SHA1 and MD5
		  * fingerprints, serial number and validity dates. With showAll false, only certs[0] is
		  * described and no number prefix is added.
		  */
		 public static String getCertificateChainInfo(X509Certificate[] certs, boolean showAll) throws Exception {
			 String info = "";

			 MessageDigest md_sha1 = MessageDigest.getInstance("SHA1");
			 MessageDigest md_md5 = MessageDigest.getInstance("MD5");

			 // An empty array throws ArrayIndexOutOfBoundsException when showAll is false, because
			 // index 0 is still read.
			 int loop = (showAll) ? certs.length : 1;
			 for (int i = 0; i < loop; i++) {
				 X509Certificate cert = certs[i];
				 if (showAll) {
					 if (info.length() > 0)
						 info = info + "\n\n";
					 info = info + (i + 1) + ". ";
				 }

				 info = info + "   Subject: " + cert.getSubjectDN();
				 info = info + "\n   Issuer: " + cert.getIssuerDN();

				 // digest() resets each MessageDigest, so the next certificate's fingerprint
				 // starts from a clean state.
				 md_sha1.update(cert.getEncoded());
				 info = info + "\n   SHA1: " + byteArrayToHexString(md_sha1.digest());

				 md_md5.update(cert.getEncoded());
				 info = info + "\n   MD5: " + byteArrayToHexString(md_md5.digest());

				 String sn = "";
				 // Groups the hex serial in pairs from the left, each pair preceded by a space;
				 // e.g. "1A2B3" becomes " 1A 2B 3". Leading zeros are not present, because
				 // BigInteger.toString drops them.
				 String serialHex = cert.getSerialNumber().toString(16).toUpperCase();
				 for (int i2 = 0; i2 < serialHex.length(); i2++) {
					 if (i2 % 2 == 0)
						 sn = sn + " ";
					 sn = sn + serialHex.charAt(i2);
				 }
				 info = info + "\n   Serial Number: " + sn;

				 Date notBefore = cert.getNotBefore();
				 Calendar cal = new GregorianCalendar();
				 cal.setTime(notBefore);
				 // Calendar months start at 0, hence the +1; the date is day/month/year in the
				 // device's default time zone.
				 String sDataDa = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);

				 Date notAfter = cert.getNotAfter();
				 cal = new GregorianCalendar();
				 cal.setTime(notAfter);
				 String sDataA = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);

				 info = info + "\n   Validity Period: " + sDataDa + " - " + sDataA;

			 }
			 return info;
		 }

		/**
		 * Builds the platform trust manager for ks, or for the system trust anchors when ks is
		 * null, and wraps it so the server chain is recorded.
		 */
		private PreDeskTrustManager getPreDeskTrustManager(KeyStore ks) {
			try {
				
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks); // con ks null viene usato il KeyStore di sistema.
				// Takes the first trust manager of the default algorithm and expects it to be an
				// X509TrustManager; any failure is rethrown as a RuntimeException.
				final X509TrustManager tm = (X509TrustManager)tmf.getTrustManagers()[0];
		        
				return new PreDeskTrustManager(tm);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Creates a TLS context whose only trust decision comes from tm, and logs the protocol and
		 * provider it got.
		 */
		private SSLSocketFactory getPreDeskSSLSocketFactory(TrustManager tm) {

	    	try {
			
		        SSLContext sslContext = SSLContext.getInstance("TLS");
		        MGlobal.writeLog("Live SSL Protocol: " + sslContext.getProtocol());
		        Provider provider = sslContext.getProvider();
		        MGlobal.writeLog("Live SSL Provider: " + provider.getName() + " " + provider.getVersion() + " " + provider.getInfo() + " " + provider.getClass());

	    		TrustManager[] trustManagers = new TrustManager[] { tm };
	    		
	    		// No key managers are given, so no client certificate is offered; the null random
	    		// source makes the default SecureRandom be used.
	    		sslContext.init(null, trustManagers, null);

	            return sslContext.getSocketFactory();
	            
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

}
