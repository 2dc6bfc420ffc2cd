package net.brileria.mobiledesk;
import android.util.Log;
import java.io.File;

/**
 * MobileDesk command parser.
 * 
 * Decodes the commands received from the server, either as plain commands or
 * as requests with an id (@AD commands are handed to MxADParser). Responses
 * are serialized into a MIntBuffer and sent back through the MDispatcher.
 */
public class MParser extends Thread {

	private int _c;
	/* Command code read from the stream */
	private int _co;
	private int _l;
	/* Row buffers sized to the screen columns */
	private char charRow[] = new char[MScreen.getMaxColumns()];
	private int modeRow[] = new int[MScreen.getMaxColumns()];
	private int typeRow[] = new int[MScreen.getMaxColumns()];
	private int stampRow[] = new int[MScreen.getMaxColumns()];
	/* Set screen grid has been received */
	private boolean ESC_SET_GRIGLIA_VIDEO_Received = false;
	public int ESC_SET_GRIGLIA_VIDEO_count = 0;
	/* MDispatcher (sends responses) */
	private MDispatcher dispatcher = null;
	/* Version notice received */
	private boolean ESC_NOTIFICA_VERSIONI_Received = false;
	/* Parser for @AD commands, created on first use */
	private MxADParser _adParser = null;

	/**
	 * Handles the version notice command.
	 * Returns true if the command was handled here.
	 */
	private boolean _d_C_R() {
		_co = readByte();
		switch (_co) {
		case 32: { // ESC_NOTIFICA_VERSIONI
			writeLog("ESC_NOTIFICA_VERSIONI");
			
			String versions = readString(0);

			if (versions.length() > 0) {
				MGlobal.writeLogAlways("Notifica versioni: " + versions);
				showAlertThenExit("Notifica versioni", versions);
			}

			ESC_NOTIFICA_VERSIONI_Received = true;

			return true;
		}
		}
		return false;
	}

	/**
	 * Handles the requests with an id (@AD commands, UI configuration, ...).
	 * Returns true if a response has been sent (or will be sent async).
	 */
	private boolean _d_C_Rich_id() {
		_co = readByte();

		/* @AD events (@AD_*) */
		boolean is_ad_command = _isAdCommand(_co);
		if (is_ad_command) {
			if (_adParser == null) {
				_adParser = new MxADParser(this, dispatcher);
			}

			return _adParser._d_C_Rich_id(_c, _co, _l);
		}

		/* Richieste */
		MIntBuffer rispostaFinal = new MIntBuffer();

		int idRichiedente = readByte();
		long idRichiesta = read4Bytes();

		/* Stato: letto e ignorato */
		readByte();

		MIntBuffer rispostaPrefissoFinal = new MIntBuffer();
		rispostaPrefissoFinal.put(idRichiedente);
		rispostaPrefissoFinal.put((int) ((idRichiesta >> 24) & 0xFF));
		rispostaPrefissoFinal.put((int) ((idRichiesta >> 16) & 0xFF));
		rispostaPrefissoFinal.put((int) ((idRichiesta >> 8) & 0xFF));
		rispostaPrefissoFinal.put((int) (idRichiesta & 0xFF));

		switch (_co) {
		case 52: {
			writeLog(_c + " " + _co);

			ESC_SET_GRIGLIA_VIDEO_Received = true;
			ESC_SET_GRIGLIA_VIDEO_count = ESC_SET_GRIGLIA_VIDEO_count + 1;

			int rows = readByte();
			int columns = readByte();
			int rows_pulsantiera_magic = readByte();
			int column_pulsantiera_laterale = readByte();
			boolean area_tastiere_fissa = !readBoolean();
			
			boolean PULSANTI_SCHEDA_SU_UNA_COLONNA = readBoolean();
			boolean PULSANTI_SCHEDA_DENTRO_FINESTRA = readBoolean();

			MGlobal.writeLog("Griglia video: " + rows + " " + columns + " " + rows_pulsantiera_magic + " " + column_pulsantiera_laterale + " " + area_tastiere_fissa + " " + PULSANTI_SCHEDA_SU_UNA_COLONNA + 
							 " " + PULSANTI_SCHEDA_DENTRO_FINESTRA);

			if (area_tastiere_fissa) {
				rows = rows - rows_pulsantiera_magic;
				MGlobal.writeLog("Griglia video (area tastiere fissa): " + rows + " " + columns + " " + rows_pulsantiera_magic + " " + column_pulsantiera_laterale + " " + area_tastiere_fissa
								+ " " + PULSANTI_SCHEDA_SU_UNA_COLONNA + " " + PULSANTI_SCHEDA_DENTRO_FINESTRA);
			}

			MScreen.MAX_ROWS = rows;
			MScreen.MAX_COLUMNS = columns;
			MScreen.MAX_ROWS_PULSANTIERA_MAGIC = rows_pulsantiera_magic;
			MScreen.MAX_COLUMNS_PULSANTIERA_LATERALE = column_pulsantiera_laterale;
			
			MScreen.AREA_TASTIERE_FISSA = area_tastiere_fissa;
			MScreen.PULSANTI_SCHEDA_SU_UNA_COLONNA = PULSANTI_SCHEDA_SU_UNA_COLONNA;
			MScreen.PULSANTI_SCHEDA_DENTRO_FINESTRA = PULSANTI_SCHEDA_DENTRO_FINESTRA;
			
			charRow = new char[MScreen.getMaxColumns()];
			modeRow = new int[MScreen.getMaxColumns()];
			typeRow = new int[MScreen.getMaxColumns()];
			stampRow = new int[MScreen.getMaxColumns()];

			rispostaFinal.put("\0");

			break;
		}
		case 59: {
			writeLog(_c + " " + _co);

			/* Menu a tile: la risposta viene inviata da MScreen */
			MScreen.setTileMenu(readAllAsString(), rispostaPrefissoFinal, dispatcher);

			return true;
		}
		case 65: {
			writeLog(_c + " " + _co);
			_logMDICommands("Richiesta con id: " + _co);

			int iTipoSessione = _getCurrentSessionInServerType();
			rispostaFinal.put(iTipoSessione);
			rispostaFinal.put(1);
			int iNumShellTerm = _getNumShellTermSessionsInServer();
			rispostaFinal.put(String.valueOf(iNumShellTerm));
			rispostaFinal.put(1);
			int iNumShellSprix = _getNumShellSprixSessionsInServer();
			rispostaFinal.put(String.valueOf(iNumShellSprix));
			rispostaFinal.put(1);
			int iNumUtente = _getNumUserSessionsInServer();
			rispostaFinal.put(String.valueOf(iNumUtente));
			rispostaFinal.put(1);

			_logMDICommands("Tipo sessione corrente: " + iTipoSessione + ", Numero sessioni ShellTerm: " + iNumShellTerm
					+ ", Numero sessioni ShellSprix: " + iNumShellSprix + ", Numero sessioni Utente: " + iNumUtente
					+ " (Numero totale sessioni lato server: " + (iNumShellTerm + iNumShellSprix + iNumUtente) + ")");

			break;
		}
		case 78: { // ESC_START_MXWEBAPP
			writeLog(_c + " " + _co);

			int figliaMxDesk = 0;
			int idWebApp = readByte();
			boolean bWebAppPassApp = readBoolean();
			String cStrUrl = readString();
			String cEstJs = readString();
			boolean bAttendiTermine = readBoolean();
			if (bAttendiTermine)
				figliaMxDesk = readByte();
			boolean bMxWebAppSrv = readBoolean();
			boolean bAbilDebug = readBoolean();

			writeLog("ESC_START_MXWEBAPP: " + idWebApp + " " + bWebAppPassApp + " '" + cStrUrl + "' '" + cEstJs + "' " + bAttendiTermine + " " + figliaMxDesk + " " + bMxWebAppSrv + " " + bAbilDebug);

			MxWebApp.Args args = new MxWebApp.Args();
			args.iIdWebApp = idWebApp;
			args.bWebAppPassApp = bWebAppPassApp;
			args.cStrUrl = cStrUrl;
			args.cEstJs = cEstJs;
			args.bAttendiTermine = bAttendiTermine;
			args.iFigliaMxDesk = figliaMxDesk;
			args.bMxWebAppSrv = bMxWebAppSrv;
			args.bAbilDebug = bAbilDebug;

			MScreen.startMxWebApp(args, rispostaPrefissoFinal, dispatcher);

			writeLog("startMxWebApp. idRichiesta: " + idRichiesta);

			if (bAttendiTermine && (bAttendiTermine || bMxWebAppSrv)) 
				return true;

			rispostaFinal.put("\0");

			break;
		}
		case 82: { // ESC_CHECK_MXWEBAPP
			writeLog(_c + " " + _co);

			int idWebApp = readByte();
			boolean bWebAppInstallata = readBoolean();
			String cNomeWebApp = readString();

			writeLog("ESC_CHECK_MXWEBAPP: " + idWebApp + " " + bWebAppInstallata + " '" + cNomeWebApp + "'");

			File apkFileRoot = new File(MFileHandler.getInstance().convertName(".//" + cNomeWebApp + "//"));
			File apkPath = apkFileRoot.getAbsoluteFile();

			String checksum = MFileHandler.getInstance().loadWebAppChecksum(apkPath.toString());
			rispostaFinal.put(checksum.length() == 0 ? "0" : checksum);

			break;
		}
		case 83: { // ESC_INSTALL_MXWEBAPP
			writeLog(_c + " " + _co);

			final int idWebApp = readByte();
			final boolean bWebAppInstallata = readBoolean();
			final String cNomeWebApp = readString();
			final String cZipFilePath = readString();
			final String cZipFileChecksum = readString();

			writeLog("ESC_INSTALL_MXWEBAPP: " + idWebApp + " " + bWebAppInstallata + " '" + cNomeWebApp + "' '" + cZipFilePath + "' '" + cZipFileChecksum + "'");

			File apkFileRoot = new File(MFileHandler.getInstance().convertName(".//" + cNomeWebApp + "//"));
			final File apkPath = apkFileRoot.getAbsoluteFile();
			File apkPathZipFile = new File(MFileHandler.getInstance().convertName(cZipFilePath));
			final File zipFilePath = apkPathZipFile.getAbsoluteFile();

			/* Installazione in background: la risposta viene inviata al termine */
			new Thread() {
				@Override
				public void run() {
					unzipMxWebApp(cNomeWebApp, cZipFilePath, apkPath.toString(), zipFilePath.toString(), cZipFileChecksum, rispostaFinal, rispostaPrefissoFinal, dispatcher);
				};
			}.start();

			return true;
		}
		case 85: { // ESC_RICHIESTA_MXWEBAPP_BACKGROUND
			writeLog(_c + " " + _co);
			writeLog("Inizio messaggio di richiesta a WebApp");

			int idWebApp = readByte();
			long idSessione = read4Bytes();
			int ucUltimoBlocco = readByte();

			MxWebApp.RequestArgs args = new MxWebApp.RequestArgs();
			args.iIdWebApp = idWebApp;
			args.lIdSessione = idSessione;
			args.cUltimoBlocco = ucUltimoBlocco;

			boolean isMsgRequestAndMatchingId = true;

			try {
				if (MScreen.isFirstMxWebAppRequestMsg(args)) { // Verifica che il messaggio sia il primo della catena di messaggi
					read4Bytes();
				}
			} catch (Exception e) {
				MGlobal.writeLogAlways(Log.getStackTraceString(e));
				isMsgRequestAndMatchingId = false;
			}

			boolean bUltimoBlocco = ucUltimoBlocco == 1;

			if (isMsgRequestAndMatchingId) {
				try {
					byte[] baData = readAllAsArray();
					MScreen.notifyMxWebAppRequestMsg(args, new String(baData, "utf-8"), bUltimoBlocco, rispostaPrefissoFinal, dispatcher);
					writeLog("Inviato messaggio di richiesta a WebApp");
				} catch (Exception e) {
					MGlobal.writeLogAlways("Eccezione ESC_RICHIESTA_MXWEBAPP_BACKGROUND: " + Log.getStackTraceString(e));
					showAlert("MxWebApp", "Errore notifica richiesta\n\n" + e.getMessage() + " (" + e.getClass() + ")");
				}
			} else {
				/* Dati scartati */
				readAllAsString();

				if (bUltimoBlocco) {
					MScreen.notifyMxWebAppRequestMsg(args, "", bUltimoBlocco, rispostaPrefissoFinal, dispatcher);
				}
			}

			return true;
		}
		case 86: {
			writeLog(_c + " " + _co);

			int idWebApp = readByte();
			long idSessione = read4Bytes();
			boolean bWebAppBackground = readBoolean();

			MxWebApp.CloseArgs args = new MxWebApp.CloseArgs();
			args.iIdWebApp = idWebApp;
			args.lIdSessione = idSessione;
			args.bWebAppBackground = bWebAppBackground;

			MScreen.closeMxWebApp(args);

			rispostaFinal.put("\0");

			break;
		}
		case 103: {
			MGlobal.writeLog("MobileDesk", "==========");
			MGlobal.writeLog("MobileDesk", "Comando Richiesta con id: " + _co);

			/* Leggo le dimensioni della griglia e comunico quante righe e colonne sono visibili */
			MCanvas.Dimension dimGriglia = MScreen.getCanvas().getGridDimensionVisibleOnScreen();
			int iNumRigheVisInt = dimGriglia.height;
			int iNumColonneVisInt = dimGriglia.width;
			MCanvas.Dimension dimGrigliaTot = MScreen.getCanvas().getGridDimension();
			int iNumRigheTotInt = dimGrigliaTot.height;
			int iNumColonneTotInt = dimGrigliaTot.width;
						
			MGlobal.writeLog("MobileDesk", "Numero righe visibili: " + iNumRigheVisInt + " (di " + iNumRigheTotInt + " totali)");
			MGlobal.writeLog("MobileDesk", "Numero colonne visibili: " + iNumColonneVisInt + " (di " + iNumColonneTotInt + " totali)");

			rispostaFinal.put("\u0001");
			rispostaFinal.put(iNumRigheVisInt);
			rispostaFinal.put(iNumColonneVisInt);
			int iWindowOpenPosition = MScreen.WINDOW_OPEN_POSITION;
			rispostaFinal.put(iWindowOpenPosition);
			MGlobal.writeLog("MobileDesk", "Posizione finestre in apertura: " + iWindowOpenPosition);

			MGlobal.writeLog("MobileDesk", "==========");
			
			break;
		}
		}

		if (rispostaFinal.length() > 0) {
			for (int i = 0; i < rispostaFinal.length(); i++) {
				rispostaPrefissoFinal.put(rispostaFinal.get(i));
			}
			dispatcher.send(126, rispostaPrefissoFinal);
			return true;
		}

		return false;
	}
}
