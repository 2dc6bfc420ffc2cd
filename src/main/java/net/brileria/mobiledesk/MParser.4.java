package net.brileria.mobiledesk;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;
import javax.net.ssl.SSLSocket;

public class MParser extends Thread {

	private Exception _lastReadException;
	private int _lastReadReturnValue;

	private MSession session;

	private int total;

	private MCanvas m_Canvas=null;
	private InputStream input=null;
	private OutputStream os=null;
	private MIntBuffer body = new MIntBuffer(65535);

	private ArrayList _sessionsInServer = new ArrayList();
	private int _currentSessionInServerIndex = -1;
	private boolean _isLogMDICommandsEnabled = true;

	public int ESC_SET_GRIGLIA_VIDEO_count = 0;

	public boolean simulateChangeScreenDimension = false;

	public boolean simulateFullHDScreenDimension = true;

	private MDispatcher dispatcher = null;

	private Socket socket = null;

	private SSLSocket sslSocket = null;

	/*
	 * Inizializzazioni per gli SSL Socket
	 */
	private InputStream sslInput = null;
	private OutputStream sslOs = null;

	private Vector recoverables = new Vector();

	private MFileTransferDialog progressDialog = null;
	private String progressDialogMessage = null;

	private MFileTransferDialog[] _progressBarsFromServerArray = null;

	/**
	 * Esegue il login sul server, ripetendolo finché non va a buon fine
	 * @return true a login avvenuto
	 */
	private boolean _lo2() {
		boolean loginPassed = false;

		while (!loginPassed) {

			StringBuffer sb = new StringBuffer();

			if (recoverables.size() > 0) { // gettoni
				String token = (String) recoverables.elementAt(0);
				session.setToken(token);
				sb.append("SID:" + token + "\u0001");

				MSession loadedSession = MSession.getSessionFromToken(token);
				String loadedSessionDesc = "Utente: " + loadedSession.getUtente() + "\n"
						+ "Terminale: " + loadedSession.getTerminale() + "\n"
						+ "Menu: " + loadedSession.getMenu();
				appendTextToWaitForm("Riconnessione", "\nGettone: " + token + "\n" + loadedSessionDesc);
			}

			sb.append("USR:" + MGlobal.login);
			sb.append("\u0001");
			sb.append("PWD:" + MGlobal.password);
			sb.append("\u0001");
			
			String token = MGlobal.getTokenForServerFarm();
			if(token != null && !token.equals("")) {
				sb.append("TKN:" + token);
				sb.append("\u0001");
			}

			String command=	MGlobal.command;
			if(MGlobal.loginPass!=null && !MGlobal.loginPass.isEmpty() && MGlobal.passwordPass !=null){
				command+= " -k"+MGlobal.loginPass+":"+MGlobal.passwordPass;
			}
			
			_au(sb.append("CMD:" + command+" -if=2").append("\u0001").toString());

			int numero_due=read();
			if(numero_due==27) {
				// estrae la categoria e la lunghezza
				int valori[]=_readCatAndLen();
				int extCat=valori[0];
				int lun=valori[1];

				int cat=read();
				if(extCat==2 && cat==10){
					int headerLen=3;
					if(lun>255) {
						headerLen++;
					}
					total+=lun+headerLen;
					writeLog("[Read ("+(lun+headerLen)+"/"+total+" bytes)] MX_LOGIN_PASSWORD");
					int risp=read();
					read(); // è un separatore
					StringBuffer messaggio = new StringBuffer();
					while((cat=read())!=1)
						messaggio.append((char)cat);
					if(risp==1)
						loginPassed=true;
					else
						showAlertThenExit("Login sistema operativo",messaggio.toString());

				} else if (extCat == 1 && cat == 16) { //CM_MX_ERROR
					String mess = readString();
					showAlertThenExit(MSession.getGestName(), mess);
				}
				else
					showAlertThenExit("Login sistema operativo", "Comando di risposta non gestito ("+extCat+" "+cat+")");
			}
			else
				showAlertThenExit("Login sistema operativo", "Comando di risposta errato");
		}
		return true;
	}

	/**
	 * Logga comandi MDI solo se la log e' abilitata
	 * @param command
	 */
	private void _logMDICommands(String command) {
		_logMDICommands(command, false);
	}

	/**
	 * Logga comandi MDI solo se la log e' abilitata; se richiesto li mostra anche a video
	 * @param command
	 * @param onMini
	 */
	private void _logMDICommands(String command, boolean onMini) {
		if (_isLogMDICommandsEnabled) {
			MGlobal.writeLog(command);
			if(onMini){
				MGlobal.writeLogAlways("MDI: "+ command);
				showLongToastMessage("MDI: " + command);
			}
		}
	}

	/**
	 * Logga la lista delle sessioni lato server
	 */
	private void _logMDISessions() {
		_logMDICommands("----- Sessioni lato server -----");
		for (int i = 0; i < _sessionsInServer.size(); i++)
			_logMDICommands((i + 1) + ". " + _sessionsInServer.get(i).toString());
		_logMDICommands("--------------------------------");
	}

	private int _openProgressBarFromServer(final String message, final long maxLongValue)
	{
		int progressBarId = _getProgressBarFromServerIdAvailable();
		if (progressBarId > 0) {
			final String title = MSession.getGestName();
			final ArrayList progressList = new ArrayList();
			Runnable runnable = new Runnable() {
				public void run() {
					MFileTransferDialog progressDialog = new MFileTransferDialog(MGlobal.getContext());
					progressDialog.setTitle(title);
					progressDialog.setMaxLongValue(maxLongValue);
					progressDialog.setMessage(message);
					MGlobal.getActivity().showCurrentDialog(progressDialog);
					progressList.add(progressDialog);
				}
			};
			invokeAndWait(runnable);

			if (progressList.size() > 0)
				_putProgressBarFromServer(progressBarId, (MFileTransferDialog) progressList.get(0));
		}
		return progressBarId;
	}

	private  void _openSessionInServer(int type, int expectedType, final int index) {
		if (expectedType != type)
			_logMDICommands("Tipo apertura sessione lato server diverso dal previsto (" + type + " != " + expectedType + ")", true);

		if (index - 1 < _sessionsInServer.size()) {
			if (!((SessionInServer)_sessionsInServer.get(index - 1)).isNullOrUndefined()) {
				_logMDICommands("Sessione lato server aperta in precedenza: " + index, true);
			}
		}

		if (index >= _sessionsInServer.size()) {
			int missingSessionCount = index - _sessionsInServer.size();
			for (int i = 0; i < missingSessionCount; i++) {
				_sessionsInServer.add(SessionInServer.getUndefinedSession());
			}
			if (missingSessionCount > 0) {
				_logMDICommands("Estesa lista sessioni lato server con " + missingSessionCount + " sessioni");
				_logMDISessions();
			}
		}

		SessionInServer sessionInServer = new SessionInServer(type, "mx00.exe", -1);

		_sessionsInServer.set(index - 1, sessionInServer);
		_currentSessionInServerIndex = index - 1;

		simulateShowCaret(false);

		_logMDICommands("Aggiunta sessione lato server: ");
		_logMDICommands(sessionInServer.toString());

		_logMDISessions();
	}

	private void _putProgressBarFromServer(int id, MFileTransferDialog progressDialog) {
		if (id >= 1 && id <= 3)
			_progressBarsFromServerArray[id - 1] = progressDialog;
	}

	/**
	 * Restituisce il carattere di categoria e la sua lunghezza
	 * La categoria è codificata con il primo bit a "1"
	 * La lunghezza può essere unibile (<=255) o doppio byte
	 * <br>VALORE DI CATEGORY ( <128 stdMessage, >128 Estesi )
	 * <br>0 – leggo su canale il segno di inizio. Se è categoria<128 allora è stdMessage. Se questa funzione mi restituisce categoria =128, allora è una cat.estesa, e -128 riprovo a leggere la lunghezza lEN e non la est_Len
	 * <br>VALORE DI LIMITE INTERMEDIO ( sicuramente inviato )
	 * <br>Uguale a 0 ( attendo 1 byte ) : la categoria estesa e la lunghezza della categoria sono espresse con un solo byte
	 * <br>Uguale a 128 ( attendo 2 byte ) : la categoria estesa e la lunghezza sono espresse con 1+1 byte
	 * @return array contenente la categoria come primo elemento (0) e la lunghezza come secondo(1)
	 */
	private int[] _readCatAndLen() {
		int category=read();
		int length=0;
		if(category<128) { // La categoria è codificata con il primo bit a "0"
			length=read();
		} else { // la categoria è codificata con il primo bit a "1"
			category-=128;
			// la lunghezza è suddivisa su due bytes
			// formato esteso high-endian
			int F=read();
			int S=read();
			length=F*256+S;
		}
		return new int[] {category, length};
	}

	private void _removeProgressBarFromServer(int id) {
		if (id >= 1 && id <= 3) {
			_progressBarsFromServerArray[id - 1] = null;
		}
	}

	/**
	 * Invia al server le informazioni sul client
	 */
	private void _riv3()
	{
		body.delete();
		body.put(10);
		body.put('R');
		body.put('F');
		body.put('I');
		MDisplay.setGUIFromINI();
		if (MGlobal.gonzales) {
			body.put('C'); // Tipo client
		} else {
			body.put('B'); // Tipo client
		}
		body.put("          ");
		body.put(0);
		body.put(" A");
		body.put(0);
		body.put(MGlobal.CLIENT);
		body.put(0);
		body.put(" ");
		body.put(session.getServerOS());
		body.put(0);
		String verStr = "      " + MGlobal.normalizzaVersione(session.getServerVersion(), false);
		// ultimi 10 caratteri della versione
		verStr = verStr.substring(verStr.length() - 10);
		body.put(verStr);
		body.put(0);
		body.put(' ');
		body.put(255);
		body.put('\u0001');
		body.put('\u0001');
		body.put('\u0001');

		body.put(new StringBuilder(String.valueOf(getStringFixedAndPadded("", 10, ' '))).append('\0').toString());
		body.put(new StringBuilder(String.valueOf(getStringFixedAndPadded("", 10, ' '))).append('\0').toString());
		body.put(new StringBuilder(String.valueOf(getStringFixedAndPadded("", 10, ' '))).append('\0').toString());

		// Informazioni sul dispositivo
		body.put(new StringBuilder(String.valueOf(getStringFixedAndPadded(MGlobal.getAndroidInfoForServer(), 255, '\0'))).append('\0').toString());
		body.put(new StringBuilder(String.valueOf(getStringFixedAndPadded("", 255, '\0'))).append('\0').toString());

		// Tipo GUI
		if(MDisplay.isGuiNew()) {
			MGlobal.writeLog("*** NUOVA INTERFACCIA ***");
			body.put('\u0001');
		} else {
			MGlobal.writeLog("*** VECCHIA INTERFACCIA ***");
			body.put('\0');
		}

		// Dimensioni dello schermo

		// Dimensione intera
		int screenWidth = MGlobal.getScreenWidth();
		int screenHeight = MGlobal.getScreenHeight();

		// Dimensione disponibile
		int availWidth = MGlobal.getAvailWidth();
		int availHeight = MGlobal.getAvailHeight();

		// simula una dimensione della finestra differente
		if (simulateChangeScreenDimension) {
			if (ESC_SET_GRIGLIA_VIDEO_count % 2 == 0) {
				if(simulateFullHDScreenDimension) {
					availWidth = 1920;
					availHeight = 1080;
				} else {
					availWidth = 800;
					availHeight = 600;
				}
			}
		}
		
		String screenWidthString = getStringFixedAndPadded(String.valueOf(screenWidth), 5, '0', true);
		String screenHeightString = getStringFixedAndPadded(String.valueOf(screenHeight), 5, '0', true);
		String availWidthString = getStringFixedAndPadded(String.valueOf(availWidth), 5, '0', true);
		String availHeightString = getStringFixedAndPadded(String.valueOf(availHeight), 5, '0', true);
		
		body.put(screenWidthString);
		body.put(screenHeightString);
		body.put(availWidthString);
		body.put(availHeightString);

		dispatcher.send(127, body);
	}

	/**
	 * Aggiorna la dimensione attuale della progressbar, in base all'id passato.
	 * @param id
	 * @param progressLength
	 */
	private void _updateProgressBarFromServer(int id, final long progressLength) {
		final MFileTransferDialog progressBar = _getProgressBarFromServer(id);
		if (progressBar != null) {
			invokeLater(new Runnable() {
				public void run() {
					progressBar.setProgressLongValue(progressLength);
				}
			});
		}
		else {
			MGlobal.writeLogAlways("updateProgressBarFromServer progressBar con id " + id + " non trovata");
		}
	}

	/**
	 * Invia al server l'indirizzo locale della sessione
	 */
	private void _wSR() {
		body.delete();
		body.put(11);
		body.put(session.getLocalAddress());
		body.put(1);
		body.put(3);
		if (MGlobal.gonzales)
			body.put('C'); // Tipo client
		else
			body.put('B'); // Tipo client
		body.put(16);
		body.put(MGlobal.VERSIONE_MEXAL_INTERNA);
		body.put(1);

		dispatcher.send(2, body);
	}

	/**
	 * Acquisisce un file tramite intent
	 * @param acquisitionType		Tipo di acquisizione
	 * @param maxWidth
	 * @return nome del file acquisito e se è temporaneo ("true"/"false")
	 */
	private String[] acquisisciFile(int acquisitionType, int maxWidth) {
		String returningFileName = "";
		String isTemporary = String.valueOf(Boolean.FALSE).toLowerCase();
		MIntent intent = this.getIntentDiAcquisizione(acquisitionType, maxWidth);

		Object[] data = this.invokeMIntentAndWait(intent);
		int wellDone = (Integer)data[1];

		if (wellDone != 0) {
			returningFileName = (String)data[0];
			if (returningFileName != null && !returningFileName.equals("")) {
				isTemporary = new Boolean(intent.isTempFile()).toString().toLowerCase();
				return new String[] {returningFileName, isTemporary};
			}
			else
				throw new RuntimeException("Errore impostazione percorso file immagine");			
		}
		else
			throw new RuntimeException("");				
	}
	
	/**
	 * Aggiorna l'avviso di attesa, creandolo se non ancora presente
	 * @param title
	 * @param progressBarMessage
	 */
	private void appendTextToWaitForm(final String title,	final String progressBarMessage) {
		invokeLater(new Runnable() {
			public void run() {
				if (progressDialog == null)
				{
					progressDialogMessage = progressBarMessage;

					progressDialog = new MFileTransferDialog(MGlobal.getContext());
					progressDialog.setTitle(title);
					progressDialog.setMessage(progressDialogMessage);
					progressDialog.setProgressStyle(0);
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface arg0, int arg1, KeyEvent event) {
							if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_UP) {
								MobileDeskApp.exitToConnectionList();
							}
							return false;
						}
					});
					progressDialog.setTemporary();

					MGlobal.getActivity().showCurrentDialog(progressDialog);

				}
				else
				{
					progressDialogMessage = progressDialogMessage + "\n" + progressBarMessage;
					progressDialog.setTitle(title);
					progressDialog.setMessage(progressDialogMessage);
				}
			}
		});
	}

	/**
	 * Cambia il keyboard type
	 * @param tipo		Tipo di tastiera mobile
	 * @param checkIsChanged
	 */
	private void changeVirtualKeyboardType(final int tipo, final boolean checkIsChanged) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.changeVirtualKeyboardType(tipo, checkIsChanged);
			}
		});
	}

	/**
	 * Chiude la guida
	 */
	private void closeGuide() {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.closeGuide();
			}
		});
	}

	/**
	 * Chiude il socket non cifrato e i relativi stream
	 */
	private void closePlainSocket() {
		try {
			if (input != null) {
				input.close();
			}
			if (os != null) {
				os.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {}		
	}

	/**
	 * Chiude il socket
	 * @param e - eccezione causa della chiusura
	 */
	private void closeSocket(Exception e) {
		try {
			MGlobal.writeLog("closeSocket() exception: " + e);
			MGlobal.writeLog("closeSocket() _lastReadReturnValue: " + _lastReadReturnValue + ", this._lastReadException: " + _lastReadException);

			stopPing();
			closePlainSocket();

			closeSslSocket();

		} catch (Exception exc) {
		}
	}

	private void closeSslSocket() {
		try {
			/*
			 * Chiudo SSL Socket
			 */
			if (sslInput != null) {
				sslInput.close();
			}
			if (sslOs != null) {
				sslOs.close();
			}
			if (sslSocket != null) {
				sslSocket.close();
			}
		} catch (Exception e) {}

	}

	/**
	 * Chiude l'avviso di attesa da cui non si esce senza distruzione della connessione
	 */
	private void closeWaitForm() {
		invokeLater(new Runnable() {
			public void run() {
				if (progressDialog != null)
					MGlobal.getActivity().dismissCurrentDialog(progressDialog);
			}
		});
	}

	/**
	 * Copia il file sull'sdcard se esso fa parte della directory di installazione
	 * @param fileName
	 * @return il nome del file da usare
	 */
	public static String copyFileInSdCardIfNecessary(String fileName) throws Exception {
		File file = new File(fileName);
		String absoluteFileName = replaceMultipleFileSeparator(file.getAbsolutePath());
		if (MParser.isSubPathFromPath(absoluteFileName, MGlobal.DIRINSTALL)) {
			String newAbsoluteFileName = MFileHandler.getPublicDirInSDCard() + MParser.getSubPathFromPath(absoluteFileName, MGlobal.DIRINSTALL);
			MParser.createDirsInPath(newAbsoluteFileName);
			MFileHandler fileHandler = MFileHandler.getInstance();
			fileHandler.copyWithProgressDialog(fileName, newAbsoluteFileName, "Copia in sdcard", 1048576);
			fileName = newAbsoluteFileName;
		}
		return fileName;
	}

	/**
	 * Crea tutte le directory necessarie specificate nel percorso di un
	 * file anche completo
	 * @param fileName
	 */
	private static void createDirsInPath(String fileName) {
		File file = new File(fileName);
		File dirToCreate = file.getParentFile();
		dirToCreate.mkdirs();
	}

	private String debugString(String s) {
		return MGlobal.debugString(s);
	}

	/**
	 * Acquisisce un file e invia al server il percorso ottenuto o il messaggio d'errore
	 */
	private void eseguiAcquisizioneFile(int acquisitionType, int maxWidth) {
		String path = "";
		String isTemporary = String.valueOf(Boolean.FALSE).toLowerCase();
		MIntBuffer bodyAcquisizioneFile = this.getBuffer();

		try {
			String[] retVal = acquisisciFile(acquisitionType, maxWidth);
			path = retVal[0];
			isTemporary = retVal[1];
			path = getStringFixedAndPadded(path, 255, '\0');
			
			int fileLocation = (isTemporary.equals("true")) ? 2 : 1;
			bodyAcquisizioneFile.delete();
			bodyAcquisizioneFile.put(fileLocation);	// FILE_LOCATION
			bodyAcquisizioneFile.put(path);	// FILE_NAME

			dispatcher.send(127, bodyAcquisizioneFile);
		}

		catch (Exception e) {
			writeLog(Log.getStackTraceString(e));
			String errorMessage = e.getMessage();
			if (errorMessage == null) {
				errorMessage = "Errore: " + e.getClass();
			}
			errorMessage = this.getStringFixedAndPadded(errorMessage, 255, '\0');

				bodyAcquisizioneFile.delete();
				bodyAcquisizioneFile.put(0);	// FILE_LOCATION
				bodyAcquisizioneFile.put(errorMessage);

				dispatcher.send(127, bodyAcquisizioneFile);
		}
	}

	private void exeFileInBrowser(String fileName, boolean isFromDirInstall) throws Exception {
		String newFileName = fileName;
		if (isFromDirInstall) {
			File fileToExec = new File(fileName);
			String absoluteFileName = fileToExec.getAbsolutePath().toString();
			if (absoluteFileName.startsWith(MGlobal.DIRINSTALL)) {
				newFileName = MGlobal.getActivity().getExternalFilesDir(null).toString() + MParser.getSubPathFromPath(fileName, MGlobal.DIRINSTALL);

				MFileHandler.getInstance().copy(fileName, newFileName);
			}
		}
		final String fileNameToExec = newFileName;
		final URL fileNameToExecURL = new File(fileNameToExec).toURI().toURL();

		invokeLater(new Runnable() {
			public void run() {

				final MobileDeskActivity activity = MGlobal.getActivity();
				@SuppressWarnings("deprecation")
				final WebView engine = new WebView(activity) {
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						try {
							return super.onTouchEvent(event);
						}
						catch (Exception e) {
							MGlobal.writeLog("Errore in WebKit: " + Log.getStackTraceString(e));
						}
						return true;
					}
				};

				final WebSettings webSettings = engine.getSettings();
				webSettings.setSupportZoom(true);
				webSettings.setBuiltInZoomControls(true);

				engine.loadUrl(fileNameToExecURL.toString());

				LinearLayout linearLayout = new LinearLayout(activity);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				TextView label = new TextView(activity);
				label.setText("WebKit: " + fileName);
				linearLayout.addView(label);
				linearLayout.addView(engine);

				MGlobal.getActivity().setContentView(linearLayout);
			}
		});
	}

    /**
     * Riceve un comando da lanciare tramite il protocollo
     * @param command
     */
    public static void execCommandFromProtocol(String command) throws Exception {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(command));
        MobileDeskActivity.m_ApplicationContext.startActivity(intent);
    }

	public static void execFile(String fileName) throws Exception {
		execFile(fileName, true, null, true, false);
	}

	public static void execFile(String fileName, boolean copyInSdcardIfNecessary, String mimeType, boolean mustCreateNewTask, boolean expectResult) throws Exception {
		execFile(fileName, copyInSdcardIfNecessary, mimeType, mustCreateNewTask, expectResult, Integer.MAX_VALUE);
	}

	/**
     * Esegue il lancio del file tramite intent
     * @param fileName
     */
    public static void execFile(String fileName, boolean copyInSdcardIfNecessary, String mimeType, boolean mustCreateNewTask, boolean expectResult, int startActivityCode) throws Exception {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		int intentFlagNewTask = (mustCreateNewTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0);
		intent.setFlags(intentFlagNewTask | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		File file;
		String absolutePath;
		String fileNameToExec = fileName;
		if (copyInSdcardIfNecessary) {
			file = new File(fileName);
			absolutePath = file.getAbsolutePath();
			absolutePath = replaceMultipleFileSeparator(absolutePath);

			String commonSubPath = "";
			boolean fromPracInstallDir = false;
			if (MParser.isSubPathFromPath(absolutePath, MGlobal.DIRINSTALL)) {
				commonSubPath = MGlobal.DIRINSTALL;
				fromPracInstallDir = true;
			}

			boolean fromPublicDir = false;
			if (!fromPracInstallDir) {
				// Ottengo il path della directory pubblica
				String publicDirPrefix = null;
				try {
					// Scelgo un file fittizio e controllo a quale path reale fa riferimento
					String packageDirPath = MGlobal.DIRINSTALL;
					if (!packageDirPath.endsWith(File.separator)) {
						packageDirPath += File.separator;
					}
					String dummyDirPath = packageDirPath + "dummy";
					MFileHandler fileHandler = MFileHandler.getInstance();
					publicDirPrefix = fileHandler.getRealDirectory(dummyDirPath);
					if (!publicDirPrefix.endsWith(File.separator)) {
						publicDirPrefix += File.separator;
					}
				} catch (Exception e) {
					// publicDirPrefix rimane a "null"
				}

				if (publicDirPrefix != null && isSubPathFromPath(absolutePath, publicDirPrefix)) {
					fromPublicDir = true;
					commonSubPath = publicDirPrefix;
				}
			}

			if (fromPracInstallDir || fromPublicDir) {
				boolean hasWriteExternalStoragePermission = MGlobal.getActivity().checkPermissionsExternalStorage();
				if (hasWriteExternalStoragePermission) {
					String publicDirPrefixInSdCard = MFileHandler.getPublicDirInSDCardUsingEnvironment();
					String newAbsolutePath = publicDirPrefixInSdCard + MParser.getSubPathFromPath(absolutePath, commonSubPath);
					MParser.createDirsInPath(newAbsolutePath);
					MGlobal.writeLog("Copia in sdcard per exe file: " + fileName + " -> " + newAbsolutePath);
					MFileHandler fileHandler = MFileHandler.getInstance();
					fileHandler.copyWithProgressDialog(fileName, newAbsolutePath, "Copia in sdcard", 1048576);
					fileNameToExec = newAbsolutePath;
				}
			}
		}

		fileNameToExec = replaceMultipleFileSeparator(fileNameToExec);
		File fileToExec = new File (fileNameToExec);
		Uri fileToExecUri = MGlobal.getUriFromFile(fileToExec);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			fileToExecUri.toString().endsWith(".apk");
		}

		String ext = MimeTypeMap.getFileExtensionFromUrl(new File(fileNameToExec).toURI().toURL().toString());
		String realMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

		// Se è specificato un mime type, ha la precedenza su quello dell'estensione
		if (mimeType != null && !mimeType.equals("")) {
			realMimeType = mimeType;
		}

		if (realMimeType != null
				&& realMimeType.equals("text/xml")
				&& MGlobal.isXMLWithStyleSheet(fileNameToExec))
		{
			String fileNameEscaped = Uri.fromFile(new File(fileName)).toString();

			MGlobal.getActivity().runOnUiThread(new Runnable() {
				String localFileNameToView;
				String fileNameEscaped;
				public Runnable init(String fileNameEscaped, String localFileNameToView) {
					this.fileNameEscaped = fileNameEscaped;
					this.localFileNameToView = localFileNameToView;
					return this;
				}

				public void run() {
					Intent intent = getIntentForXMLWithStyleSheet(fileNameEscaped, localFileNameToView);
					MGlobal.getActivity().startActivityForResult(intent, MParser.XML_WITH_STYLESHEET_RESULT_CODE);
				}
			}.init(fileNameEscaped, fileName));
		}
		else
		{
			// Setto il mime type e avvio un file
			intent.setDataAndType(fileToExecUri, realMimeType);

			try {
				if(!expectResult){
					MobileDeskActivity.m_ApplicationContext.startActivity(intent);

				}

                else {
					if (startActivityCode == 4) {
						intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
						MGlobal.autoUpdateIntent = intent;
					}

                    MGlobal.getActivity().startActivityForResult(intent, startActivityCode);
                }
			}
			catch (Exception e) {
				try {
					// Tentativo di apertura con un'altra applicazione
					intent.setDataAndType(fileToExecUri, "*/*");
					String choiceDialogTitle = "Apri file con";
					Intent choicedIntent = Intent.createChooser(intent, choiceDialogTitle);
					MobileDeskActivity.m_ApplicationContext.startActivity(choicedIntent);
				}
				catch (Exception e2) {
					throw e2;
				}
			}
		}
    }

}
