package net.brileria.mobiledesk;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import javax.net.ssl.SSLSocket;

public class MParser extends Thread {

	private MCanvas m_Canvas = null;
	private InputStream input = null;
	private OutputStream os = null;
	private Thread _threadReadNetwork = null;

	/**
	 * Buffer utilizzato per la costruzione del body dei pacchetti da inviare
	 * al server.
	 */
	private MIntBuffer body = new MIntBuffer(65535);

	/* Variabili per la gestione di ESC_SET_GRIGLIA_VIDEO */
	private boolean ESC_SET_GRIGLIA_VIDEO_Received = false;

	private MDispatcher dispatcher = null;

	private boolean ESC_OPENPASS_Received = false;
	private boolean isFirstESC_OPENPASS = true;
	private boolean ESC_CLOSEPASS_Received = false;
	private boolean ESC_MEX_INTERNO_Received = false;
	private boolean MX_RICHIESTA_DISCONNETTI_CLIENT_Received = false;
	private boolean MX_HELLO_Received = false;
	private boolean ESC_NOTIFICA_VERSIONI_Received = false;
	private boolean MX_CONVALIDA_SESSIONI_Received = false;

	/**
	 * Buffer per la costruzione di stringhe
	 */
	private MStringBuffer _buffer = new MStringBuffer(1024);

	private Socket socket = null;

	private int _c;
	private int _co;
	private int _subco;
	private int _l;
	private int myindex;

	private String _addressToConnect;
	private int _portToConnect;

	private InputStream sslInput = null;
	private boolean isSSL = false;
	private MSession session = null;

	private Timer _readTimer = null;
	private int _lastReadReturnValue;
	private Exception _lastReadException;

	private boolean mPing = false; // Se true lancia il timer di inizializzazione per l'handler del PING. 
	private PingHandler mPingHandler = null;
	private int mPingWithoutRead = 0;
	private boolean _checkMaxPingWithoutRead = true;
	private boolean isPingProgressVisible = false;
	private Calendar mMessageLastDate = null;

	// Gestione timeout lettura messaggi Network
	private void startReadTimer(int timeout, final Runnable runnable) {
		_readTimer = new Timer();
		_readTimer.schedule(new TimerTask() {
			public void run() {
				runnable.run();
			}
		}, timeout);
	}

	private void openPass(boolean useThemeEngine) {
		ESC_OPENPASS_Received = true;

		_logMDICommands("OPENPASS: " + useThemeEngine + " numSessionsInServer = " + _getNumSessionsInServer());

		if (useThemeEngine) {
			int identita = readByte();
			int identitaSpecialistica = readByte();
			int identitaDemo = readByte();

			/* Registra le identita' */
			MGlobal.identita = identita;
			MGlobal.identita_specialistica = identitaSpecialistica;
			MGlobal.identita_demo = identitaDemo;

			if (isFirstESC_OPENPASS) {
				setFontAndOpenWindowZero();
				updateWithTheme(true);
				isFirstESC_OPENPASS = false;
			} else {
				updateWindowsByGrid(true);
				closeWindowsAndMagic();
				updateWithTheme();
			}
		} else {
			updateWindowsByGrid(true);
			closeWindowsAndMagic();
			updateWithTheme();
		}

		ESC_SET_GRIGLIA_VIDEO_Received = false;

		/* forza la tastiera */
		if (useThemeEngine) {
			changeVirtualKeyboardType(65, false);
		} else {
			changeVirtualKeyboardType(65, false);
		}
		session.writeInterfaceType();
	}

	private int read() {
		int res = -1;

		try {
			res = readInternal();
			if (res == -1) {
				_lastReadReturnValue = res;
				// Connessione chiusa dal server
				MGlobal.writeLog("Il server ha chiuso la connessione");
			}
			return res;
		} catch (IOException e) {
			_lastReadException = e;
			if (ESC_OPENPASS_Received && (!ESC_OPENPASS_Received || ESC_CLOSEPASS_Received ||
					ESC_MEX_INTERNO_Received || MX_RICHIESTA_DISCONNETTI_CLIENT_Received)) {
				MGlobal.writeLogAlways("Chiusura connessione");
				throw new RuntimeException("Errore in lettura: " + e.getClass() + " " + e.getMessage(), e);
			} else {
				MGlobal.writeLogAlways("Chiusura imprevista della connessione");
				throw new RuntimeException("Errore in lettura: " + e.getClass() + " " + e.getMessage(), e);
			}
		}
	}

	private int read2Bytes() {
		myindex += 2;
		return (read() << 8) + read();
	}

	private int read2BytesAsShort() {

		int res = read2Bytes();
		if ((res & 32768) == 32768) {
			// Negativo
			res = res - 65536;
		}

		return res;
	}

	private void readAll() {
		while (myindex < _l - 1) {
			readByte();
		}
		writeLogInternal("Categoria: " + _c + " Comando: " + _co + " NON IMPLEMENTATO");
	}

	private String readAllAsString() {
		_buffer.delete();
		int start = myindex;
		while (myindex < _l - 1) {
			char c = (char) readByte();
			_buffer.append(c);
		}
		int end = myindex;
		String res = _buffer.toString();

		return res;
	}

	private void readAllCurses() {
	}

	private boolean readBoolean() {
		myindex++;
		int i = read();
		return (i != 0);
	}

	/**
	 * Legge un carattere dallo stream della connessione (SSL o non SSL)
	 */
	private int readInternal() throws IOException {
		int c = -1;
		if (isSSL) {
			c = sslInput.read();
		} else {
			c = input.read();
		}
		mPingWithoutRead = 0;
		if (isPingProgressVisible) {
			hidePingProgress();
		}
		return c;
	}

	private String readString(int end) {

		_buffer.delete();

		for (int c = read(); c != end; c = read()) {
			myindex++;
			_buffer.append((char) c);
		}

		myindex++;

		String res = _buffer.toString();
		return res;
	}

	private static String replaceMultipleFileSeparator(String str) {
		String res = str.replace('\\', File.separatorChar);

		StringBuffer sb = new StringBuffer();
		boolean lastWasSeparator = false;
		for (int i = 0; i < res.length(); i++) {
			char c = res.charAt(i);
			if (c == File.separatorChar) {
				if (!lastWasSeparator) {
					sb.append(c);
					lastWasSeparator = true;
				}
			} else {
				sb.append(c);
				lastWasSeparator = false;
			}
		}

		return sb.toString();
	}

	private void sendPing() {
		sendPing('a');
	}

	private void sendPing(char pingType) {
		MIntBuffer pingbuff = new MIntBuffer(2);
		pingbuff.put(2);
		pingbuff.put(pingType);
		dispatcher.sendNonBlocking(2, pingbuff);
	}

	private void sendPong() {
		sendPing('b');
	}

	private void setApplicationTitle(final String title) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.setApplicationTitle(title);
			}
		});
	}

	private void setFather(final int windowId, final int fatherId) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.setFather(windowId, fatherId);
			}
		});
	}

	private void setPingHandler() {
		if (mPing) {
			if (mPingHandler == null) {
				mPing = false;
				mPingHandler = new PingHandler(15000);
				mPingHandler.start(); 
			}
		}
	}

	private void setPixelsFather(final int windowId, final int parentExecWindowId) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.setPixelsFather(windowId, parentExecWindowId);
			}
		});
	}

	private void setStatusBar(String message) {
		final String msg = message;
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.setStatusBarMessage(msg);
			}
		});
	}

	private void setTitle(final int windowId, final String title) {

		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.setTitle(windowId, title);
			}
		});
	}

	private void showGuide(final int x, final int y, final int width, final int height, final String text) {
		invokeAndWait(new Runnable() {
			public void run() {
				m_Canvas.showGuide(x, y, width, height, text);
			}
		});
	}

	private void showLongToastMessage(final String message) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.showLongToastMessage(message);
			}
		});
	}

	private void showPingProgress(final int counter) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.showPingProgress(counter);
				isPingProgressVisible = true;
			}
		});
	}

	private void showVirtualKeyboard() {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.showVirtualKeyboard();
			}
		});
	}

	private boolean simulateWebDesk() {
		return false;
	}
	
	private void startCheckMaxPingWithoutRead() {
		mPingWithoutRead = 0;
		_checkMaxPingWithoutRead = true;
	}
	
	private void startPing() {
		if (mPingHandler != null) {
			mPingHandler.start();
		}
	}

	private void stopCheckMaxPingWithoutRead() {
		_checkMaxPingWithoutRead = false;
	}

	private void stopPing() {
		if (mPingHandler != null) {
			mPingHandler.stop();
		}
	}

	private void stopReadTimer() {
		if (_readTimer != null) {
			_readTimer.cancel();
		}
	}

	private String trasformFileName(String fileName) {
		int lastIndex = fileName.lastIndexOf(".");

		StringBuilder sb = new StringBuilder();
		sb.append(fileName.substring(0, lastIndex));
		sb.append(fileName.substring(lastIndex + 1, fileName.length()));

		return sb.toString();
	}

	private void unzipMxWebApp(String mxWebAppName, String mxWebAppFileName, String mxWebAppPath, String newFileName, String checksum, MIntBuffer tmpBuffer, MIntBuffer data,
			MDispatcher dispatcher) {
		boolean result = false;
		MFileHandler fileHandler = MFileHandler.getInstance();
		boolean bCreated = fileHandler.createWebAppDirectory(mxWebAppPath);
		if (bCreated) {
			try {
				fileHandler = MFileHandler.getInstance();
				fileHandler.unzip(new File(newFileName), new File(mxWebAppPath), false);
				result = true;

				fileHandler = MFileHandler.getInstance();
				fileHandler.saveWebAppChecksum(mxWebAppPath, checksum);

				File f = new File(newFileName);
				f.delete();
			} catch (Exception e) {
				MGlobal.writeLogAlways("Eccezione ESC_INSTALL_MXWEBAPP: " + e.getMessage());
				MGlobal.writeLogAlways(Log.getStackTraceString(e));
			}
		} else {
			result = false;
			MGlobal.writeLogAlways("Errore ESC_INSTALL_MXWEBAPP: " + mxWebAppPath + " directory non esistente");
		}

		if (result) {
			tmpBuffer.put("\u0000");
		} else {
			tmpBuffer.put("Errore installazione WebApp " + mxWebAppName + " da file " + mxWebAppFileName);
		}

		if (tmpBuffer.length() > 0) {
			for (int i = 0; i < tmpBuffer.length(); ++i) {
				data.put(tmpBuffer.get(i));
			}
			dispatcher.send(0x7e, data);
		}
	}

	private boolean updateMxServerInfo(String serverInfo) {
		boolean result = true;
		StringBuffer sb = new StringBuffer(serverInfo);
		MLineTokenizer st = new MLineTokenizer(sb, "\n");

		int temp = 1;
		String s = null;
		while ((s = st.getLine()) != null) {
			if (temp == 2) {
				int ind = s.indexOf(':');
				if (ind != -1) {
					session.setServerName(s.substring(0, ind).trim());
					ind++;
					s = s.substring(ind, s.length()).trim();
					ind = s.indexOf(' ');
					if (ind != -1) {
						session.setServerVersion(s.substring(1, ind).trim());
						ind++;
						s = s.substring(ind, s.length()).trim();
						session.setServerOS(s);
					}
				}
			}
			temp++;
		}

		String serverName = session.getServerName();
		String serverVersion = session.getServerVersion();
		String serverOS = session.getServerOS();

		if (serverName == null || serverName.length() == 0 || serverVersion == null || serverVersion.length() == 0
				|| serverOS == null || serverOS.length() == 0) {
			result = false;
		}

		return result;
	}

	private void writeCP(final int windowId, final int col, final int row, final char[] c, final int length) {
		try {
			invokeAndWait(new Runnable() {
				public void run() {
					MWindow window = m_Canvas.getWindow(windowId);
					window.rowChanged[row] = true;
					char[][] data = window.characters;
					try {
						System.arraycopy(c, 0, data[row], col, length);
					} catch (IndexOutOfBoundsException e) {
						MGlobal.writeLogAlways("Scrittura piano CP oltre i limiti: " + col + " + " + length + " > " + data[row].length);
						throw e;
					}
				}
			});
		} catch (Exception e) {
			// Ignora l'errore
		}
	}

	private void writeLogCurses(String s) {
	}

	private void writeLogInternal(String s) {
		if (MGlobal.enableLog) {
			MGlobal.log.append(s + "\n");
		}
		MGlobal.writeLog(s);
	}

	private void writeMP(final int windowId, final int col, final int row, final int[] mp, final int length) {
		try {
			invokeAndWait(new Runnable() {
				public void run() {
					MWindow window = m_Canvas.getWindow(windowId);
					window.rowChanged[row] = true;
					int[][] data = window.modes;
					try {
						System.arraycopy(mp, 0, data[row], col, length);
					} catch (IndexOutOfBoundsException e) {
						MGlobal.writeLogAlways("Scrittura piano MP oltre i limiti: " + col + " + " + length + " > " + data[row].length);
						throw e;
					}
				}
			});
		} catch (Exception e) {
			// Ignora l'errore
		}
	}

	private void writeSP(final int windowId, final int col, final int row, final int[] sp, final int length) {
		try {
			invokeAndWait(new Runnable() {
				public void run() {
					MWindow window = m_Canvas.getWindow(windowId);
					window.rowChanged[row] = true;
					int[][] data = window.stamps;
					try {
						System.arraycopy(sp, 0, data[row], col, length);
					} catch (IndexOutOfBoundsException e) {
						MGlobal.writeLogAlways("Scrittura piano SP oltre i limiti: " + col + " + " + length + " > " + data[row].length);
						throw e;
					}
				}
			});
		} catch (Exception e) {
			// Ignora l'errore
		}
	}

	private void writeTP(final int windowId, final int col, final int row, final int[] ftColor, final int length) {
		try {
			invokeAndWait(new Runnable() {
				public void run() {
					MWindow window = m_Canvas.getWindow(windowId);
					window.rowChanged[row] = true;
					int[][] data = window.types;
					try {
						System.arraycopy(ftColor, 0, data[row], col, length);
					} catch (IndexOutOfBoundsException e) {
						MGlobal.writeLogAlways("Scrittura piano TP oltre i limiti: " + col + " + " + length + " > " + data[row].length);
						throw e;
					}
				}
			});
		} catch (Exception e) {
			// Ignora l'errore
		}
	}

	public boolean _rm() {
		boolean messageRead = false; // Segnala che un messaggio singolo e' stato
		// supportato!

		if (read() == 27) {
			mMessageLastDate = new GregorianCalendar();

			_c = read();
			if (_c < 128) {
				_l = read();
			} else {
				_c -= 128;
				_l = read() * 256 + read();
			}
			// _l e' la lunghezza del messaggio, escluso esc e categoria con
			// lunghezza
			// nella versione a 1 byte
			myindex = -1;

			switch (_c) {
			case 1:
				messageRead = _d_C_V();
				break;
			case 2:
				messageRead = _d_C_A();
				break;
			case 3:
				messageRead = _d_C_Vi();
				break;
			case 4:
				messageRead = _d_C_F();
				break;
			case 7:
				messageRead = _d_C_A_M();
				break;
			case 14:
				messageRead = _d_C_AD();
				break;
			case 18:
				messageRead = _d_C_MWA_SRV();
				break;
			case 112:
				messageRead = _d_C_Mdi();
				break;
			case 118:
				messageRead = _d_C_M();
				break;
			case 125:
				messageRead = _d_C_Rich_id();
				break;
			case 127:
				messageRead = _d_C_R();
				break;

				// Comando (o categoria?) non previsto
			default:
				_co = readByte();
				messageRead = false;
				break;
			}

			if (myindex != _l - 1 || !messageRead) {
				StringBuffer sb = new StringBuffer();
				if (myindex == 0) {
					sb.append("Comando non implementato");
				} else if ((myindex + 1) > _l) {
					sb.append("Comando implementato non correttamente");
				} else {
					sb.append("Comando implementato parzialmente");
				}
				sb.append(" (" + getCommandIdentifier() + ")");
				sb.append("\nLettura di " + (myindex + 1) + "/" + _l + " byte");

				MLogger.write(sb.toString());
				showAlertThenExit("MobileDesk:  Errore interno", sb.toString());
			}

			if (MX_HELLO_Received && ESC_NOTIFICA_VERSIONI_Received && MX_CONVALIDA_SESSIONI_Received) {

				MX_CONVALIDA_SESSIONI_Received = false;
				_lo2();
			}
			
			setPingHandler();
		}

		return messageRead;
	}

	/**
	 * Invia al server le versioni dell'executor e del client
	 */
	public void _sNV() {
		body.delete();
		body.put(32); // Byte 0
		body.put(1); // Byte 1-2: comando
		body.put(3);
		body.put(20);
		body.put(MGlobal.CLIENT);
		body.put(11);
		body.put("     10100");
		body.put(1);
		body.put("     84200");
		
		dispatcher.send(1, body);
	}

	public void activeWindow(final int windowId) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.activeWindow(windowId);
			}
		});
	}


	public void afterWriteWindow(final int windowId) {
		// Segnala che la finestra e' stata modificata
		invokeLater(new Runnable() {
			public void run() {
				MWindow window = m_Canvas.getWindow(windowId);
				window.changed = true;
			}
		});
	}

	public void closeMagicButtons() {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.closeMagicButtons();
			}
		});
	}

	public void closeWindow(final int windowId) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.closeWindow(windowId);
			}
		});
	}

	public void closeWindowsAndMagic() {
		invokeAndWait(new Runnable() {
			public void run() {
				m_Canvas.setMagicButtons(null);
				m_Canvas.closeWindows();
			}
		});
	}

	public void connect() {

		new Thread() {
			public void run() {
				try {
					_threadReadNetwork = this;
					_addressToConnect = MGlobal.server;
					_portToConnect = MGlobal.port;
					MGlobal.createIniFile();
					MGlobal.writeLog("Connessione al server " + getServerAddress() + ":" + getServerPort());

					appendTextToWaitForm("Connessione", "Indirizzo: " + getServerAddress() + "\nPorta: " + getServerPort());

					socket = new Socket();
					socket.connect(new InetSocketAddress(getServerAddress(), getServerPort()), 30000);
					socket.setTcpNoDelay(true);

					MLogger.writeWithoutTime("======");
					MLogger.writeWithoutTime("Socket");
					MLogger.writeWithoutTime("======");
					MLogger.writeWithoutTime("Receive buffer size: " + socket.getReceiveBufferSize());
					MLogger.writeWithoutTime("Send buffer size: " + socket.getSendBufferSize());
					MLogger.writeWithoutTime("TCP no delay: " + socket.getTcpNoDelay());
					int timeout = socket.getSoTimeout();
					if (timeout == 0) {
						MLogger.writeWithoutTime("Timeout: 0 (infinity)");
					} else {
						MLogger.writeWithoutTime("Timeout: " + timeout);
					}
					MLogger.writeWithoutTime("Keep alive: " + socket.getKeepAlive());
					MLogger.writeWithoutTime("=======");

					session = new MSession(socket);
					MGlobal.currentSession = session;

					MGlobal.writeLog("Indirizzo locale: " + session.getLocalAddress());
					MGlobal.application.start();
				} catch (Exception e) {
					closeSocket(e);

					MGlobal.writeLog(Log.getStackTraceString(e));

					showAlertThenExit("Connessione", e.getMessage() + " (" + e.getClass() + ")");
				}
			}

		}.start();
	}

	public void enableButtons(final String enableButtons) {
    	invokeLater(new Runnable() {
			public void run() {
				m_Canvas.enableButtons(enableButtons);
			}});
	}


	public void execCommandWindowImagePreview(final String row) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.execCommandWindowImagePreview(row);
			}});
	}
	
	public void execFileWithNewThread(final String fileName) {
		new Thread() {
			public void run() {

				MIntBuffer buffer = getBuffer();
				try {
					execFile(fileName);
					buffer.delete();
					buffer.put(0);
					dispatcher.send(127, buffer);
				} catch (Exception e) {
					MGlobal.writeLog(Log.getStackTraceString(e));
					String mm = "Impossibile eseguire il file " + fileName + "\0";
					buffer.delete();
					buffer.put(mm);
					dispatcher.send(127, buffer);
				}
			}
		}.start();
	}
	
	@Override
	protected void finalize() throws Throwable {
		MGlobal.writeLogInFinalize(this);
		super.finalize();
	}

	/**
	 * @param requestCode
	 *        codice della richiesta (non usato)
	 * @return intentDiAcquisizioneMediaDisponibili[]
	 *        E' un array contenente i rispettivi Intent delle applicazioni candidate avviabili
	 */
	public Intent[] getIntentDiAcquisizioneDisponibili(int requestCode) {
		
		ArrayList<Intent> intentDiAcquisizioneMediaDisponibili = new ArrayList<Intent>();

		/** Gestori multimediali predefiniti */
		Intent intentAImmagine = new Intent();
		intentAImmagine.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intentDiAcquisizioneMediaDisponibili.add(intentAImmagine);
		
		/** Gestori multimediale predefiniti */
		Intent intentAImmagineDefaultGapps = new Intent();
		intentAImmagineDefaultGapps.setAction("com.google.android.gallery3d"); 
		intentDiAcquisizioneMediaDisponibili.add(intentAImmagineDefaultGapps);

		return (Intent[]) intentDiAcquisizioneMediaDisponibili.toArray(new Intent[0]);
	}
	
	public String getLastCommandToString() {
		String res = _c + " " + _co;
		if (_co == 84) {
			res += " " + _subco;
		}
		return res;
	}

	public String getSSLSocketInfo(SSLSocket sslSocket) {
		String res = null;
		String protocol = sslSocket.getSession().getProtocol();
		String cipherSuite = sslSocket.getSession().getCipherSuite();
		String ciphers = cipherSuite + " (" + getOpenSSLCipherSuiteName(sslSocket, cipherSuite) + ") ";

		res = protocol + ", " + ciphers;

		return res;
	}

	/**
	 * Reinizializza lo stato della connessione del parser
	 */
	public void init() {
		socket = null;
		session = null;
		input = null;
		os = null;
		dispatcher = null;
	}

	public void openMagicButtons() {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.openMagicButtons();
			}
		});
	}

}
