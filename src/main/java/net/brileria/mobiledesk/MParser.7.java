package net.brileria.mobiledesk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MParser extends Thread {
	// *********************** LETTURA ***********************
	// Letture
	private MCanvas m_Canvas = null;
	private InputStream input = null;
	private OutputStream os = null;
	private int myindex;
	private MIntBuffer body = new MIntBuffer(65535);
	private int _l;
	/**
	 * Utilizzato per il controllo del Thread per
	 * l'invio dei Ping al Server.
	 */
	private Thread _threadPing = null;
	private ArrayList _sessionsInServer = new ArrayList<>();


	private boolean ESC_SET_GRIGLIA_VIDEO_Received = false;
	private MDispatcher dispatcher = null;
	private Socket socket = null;

	private boolean _isMxServer = false;
	private boolean _isConnectionToServerNotRecognized = false;
	private int mPingWithoutRead = 0;
	/**
	 * The default of 2 is restored by setMaxPingWithoutRead after a WebView wait.
	 */
	private int _maxPingWithoutRead = 2;
	private boolean _checkMaxPingWithoutRead = true;
	private Calendar mMessageLastDate = null;

	public void openWindow(final int phandle, final int col1, final int row1, final int xSize,
			final int ySize, final MColor c, final int shadow,
			final boolean scrollbarX, final int modeEdit, final String title) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.openWindow(phandle, col1, row1, xSize, ySize, c, shadow,
						scrollbarX, modeEdit, title);
			}
		});
	}

	public long read4Bytes() {
		// myindex counts consumed bytes and is advanced here because read() alone does not move
		// it.
		myindex += 4;
		// The first byte is widened to long before shifting, so a top byte of 128 or more gives a
		// positive value. For example, bytes 0x80,0,0,1 give 2147483649. The bytes are combined
		// big-endian.
		return ((long) read() << 24) + (read() << 16) + (read() << 8) + read();
	}

	public int[] read4BytesAsArray() {
		myindex += 4;
		return new int[] {read(), read(), read(), read()};
	}

	public byte[] readAllAsArray() {
		// This reads from the current position up to _l - 1. For example, _l = 10 and myindex = 4
		// read 5 bytes.
		return readByteArray(myindex, _l - 1);
	}

	public int readByte() {
		myindex++;
		return read();
	}

	public byte[] readByteArray(int pos1, int pos2) {
		// Only the difference pos2 - pos1 is used as a length. Reading always continues from the
		// current position, and each byte advances myindex through readByte. If pos2 < pos1, array
		// creation throws NegativeArraySizeException.
		byte[] b = new byte[pos2 - pos1];
		for (int i1 = 0; i1 < b.length; i1++) {
			b[i1] = (byte) readByte();
		}
		return b;
	}

	public char readChar() {
		myindex++;
		return (char) read();
	}

	/**
	 * Lettura di una stringa
	 * @return La Stringa
	 */
	public String readString() {
		return readString(1);
	}

	public void releaseResources() {
		dispatcher = null;
	}

	public void run() {
		try {
			input = new BufferedInputStream(socket.getInputStream());
			os = new BufferedOutputStream(socket.getOutputStream());
			dispatcher = new MDispatcher(os);
			
			// Messaggio usato per tutti i casi di connessione a server
			// non riconosciuti
			final String h = Integer.toString(30);
			final String connectionToServerNotRecognized = 
				"Connessione ad un server non riconosciuto (" + 
				getServerAddress() + ":" + getServerPort() + ")"; 

			/*
			 * Inizio di un Timer di attesa del primo pacchetto dati
			 * dal server per determinare se la connessione
			 * è avvenuta con un server MX
			 */
			Runnable mxServerTimerTask = new Runnable() {
	        	public void run() {
	        		boolean showWarningMsg = false;
	        		// The warning is shown only if no server has been recognized yet and no other
	        		// "not recognized" alert has been raised. Setting the flag at the alert stops
	        		// the check after the greeting from alerting a second time.
	        		if (!_isMxServer) { 
	        			if (!_isConnectionToServerNotRecognized) {
	        				showWarningMsg = true;
	        			}
	        		} 
        			if (showWarningMsg) {
					    String msg = connectionToServerNotRecognized;
					    msg += " (timeout " + h + " secondi)";
					    _isConnectionToServerNotRecognized = true;
		        		showAlertThenExit("Connessione", msg);
        			}
	            }
	        };
	        startReadTimer(30 * 1000, mxServerTimerTask);
	        
	        String s = "";
	        int i;
	        while (true) {
	        	i = input.read();
	        	// The greeting ends at a byte of value 1 or at end of stream. The terminator is
	        	// not added to s, and each other byte becomes one char.
	        	if ((i == 1) || (i == -1) || (i == -2)) {
	        		break;
	        	}
	    		s += (char)i;
	        }

	        m_Canvas.setText(s);

            m_Canvas.setDispatcher(dispatcher);
            MGlobal.m_Dispatcher = dispatcher;
            // If the timeout alert already fired, the greeting is ignored and the rest of the
            // session is skipped.
            if (!_isConnectionToServerNotRecognized) {
		        _isMxServer = updateMxServerInfo(s);
		        if (!_isMxServer) {
				    String msg = connectionToServerNotRecognized;
				    _isConnectionToServerNotRecognized = true;
	        		showAlertThenExit("Connessione", msg);
	        		return;
		        }
	
		        // Cancella il Timer per il riconoscimento del server MX
		        stopReadTimer();

	        	_sNV();
	        	_wSR();
	        	
				while (_rm()) {
				}
				
				// Chiusura della connessione al termine
				// della lettura dei messaggi
				closeSocket(null);
				MGlobal.application.exitToConnectionList();
				
				return;
            }
		} catch (Exception ex) {
			closeSocket(ex);
			
			if (ex instanceof NoGracefulShutdown) {
				MGlobal.application.handleException(ex, MParser.this.getClass());
				MGlobal.application.exitToConnectionList();
			} else {
				MGlobal.application.handleException(ex, MParser.this.getClass());
				MGlobal.application.exitToConnectionList();
			}
		}
	}

	/*
	 * Metodo per l'analisi delle connessioni con il server.
	 * Legge tutti i dati inviati dal server fino alla chiusura
	 * della connessione.
	 * 
	 * ATTENZIONE: Questo metodo viene utilizzato solo per scopo di analisi
	 * e non ordinario.
	 */
	public void runDebug() {
		int count = 0;
		try {
			input = socket.getInputStream();
			os = socket.getOutputStream();
			
			int i;
	        while (true) {
	    		i = read();            		
	    		if (i == -1) {
	    			break;
	    		}
	        	
	    		count++;
	        	// Every 10000 bytes the count is printed and the loop pauses for one second, which
	        	// slows down draining of the stream.
	        	if ((count % 10000) == 0) {
	        		System.out.println("Conteggio: " + count);
	        		Thread.sleep(1000);
	        	}
	        }
	        //Chiusura ok
	        System.out.println("Chiusura ok della connessione");
		} catch (Exception ex) {
			System.out.println("Chiusura della connessione");
			System.out.println("Conteggio: " + count);
		}
	}
	
	public void sendAzzeraTastieraOk() {
		dispatcher.sendAzzeraTastieraOk();
	}
	
	public void sendChiudiF1() {
		dispatcher.sendChiudiF1();
	}
	
	public void sendF1DopoF1() {
		sendChiudiF1();
		// body is a shared buffer, so it is emptied before the new message is built. The F1 close
		// is sent before this message.
		body.delete();
		body.put(27);
		body.put('i');		
		body.put("0");
		body.put(0);
		dispatcher.send(12, body);
	}
	
	public void setBackgroundImage(final int phandle, final String imageFileName) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.setBackgroundImage(phandle, imageFileName);
			}
		});
	}
	
	public void setButtons(final int btns, final String strbtn) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.setButtons(btns, strbtn);
			}
		});
	}
	
	public void setFontAndOpenWindowZero() {
		invokeAndWait(new Runnable() {
			public void run() {
				//Carico il font
				String fontName = "MONOSPACED";
				if (!fontName.equals("")) {
					MFont.setFontByName(fontName);
					m_Canvas.updateFontAndCalculateCells();
				}
				
				m_Canvas.init();
				// APERTURA DELLA FINESTRA 0
				m_Canvas.openWindowZero();
			}
		});
	}

	public void setMagicButtons(final String buttons) {
		invokeLater(new Runnable() {
			public void run() {
		        m_Canvas.setMagicButtons(buttons);
			}
		});
	}

	public void setMagicButtonsHistory(final String command) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.setMagicButtonsHistory(command);
			}
		});
	}
	
	/**
	 * Impostazione per il controllo ping standard.
	 */
	public void setMaxPingWithoutRead() {
		_maxPingWithoutRead = 2;
	}

	/**
	 * Impostazione per il controllo ping con
	 * tolleranza maggiore per attendere
	 * il caricamento di una WebView.
	 */
	public void setMaxPingWithoutReadWaitingWebView() {
		// This allows up to 10 unanswered pings before the forced close, instead of the default 2.
		_maxPingWithoutRead = 10;
	}
	
	/**
	 * Mostra la finestra di dialogo sospendendo il controllo dei ping
	 */
	public void showAlert(String title, String msg) {
		// Ping checking is suspended while the dialog waits for the user, so time spent in the
		// dialog is not counted as unanswered pings. It is resumed afterwards.
		stopCheckMaxPingWithoutRead();
		MGlobal.application.showAlert(title, msg, false, true, false);
		startCheckMaxPingWithoutRead();
	}
	
	public void showAlertThenExit(String title, String msg) {
		// Checking is not resumed because the alert leads to exit.
		stopCheckMaxPingWithoutRead();
		MGlobal.application.showAlertThenExit(title, msg);
	}
	
	public void showCaret(final boolean status) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.showCaret(status);
			}
		});
	}
	
	public int showConfirmDialog(String title, String msg) {
		stopCheckMaxPingWithoutRead();
		int res = MGlobal.application.showConfirmDialog("MobileDesk", msg);
		startCheckMaxPingWithoutRead();
		return res;
	}
	
	public void showCursor(final boolean status) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.showCursor(status);
			}
		});
	}

	public void showFrame() {
		invokeAndWait(new Runnable() {
			public void run() {
				m_Canvas.showFrame();
			}
		});
	}

	public void simulateShowCaret(final boolean status) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.simulateShowCaret(status);
			}
		});
	}
	
	/**
	 * Metodo di test per l'apertura e la chiusura
	 * di sessioni sul server MX.
	 */
	public void testSessionInServer() {
		// Both selectors are fixed at 14, so only the case 14 closing test runs. Change both
		// values to run another scenario.
		switch (14) {
		// TEST APERTURE
		case 1: {
			_openSessionInServer(3, 2, _sessionsInServer.size() + 1);
			break;
		}
		case 2: {
			_openSessionInServer(2, 2, _sessionsInServer.size() + 1);
			_openSessionInServer(2, 2, _sessionsInServer.size() + 1);
			break;
		}
		case 3: {
			_openSessionInServer(2, 2, _sessionsInServer.size() + 2);
			break;
		}
		}
		
		switch (14) {
		// TEST CHIUSURE
		case 11: {
			_openSessionInServer(2, 2, _sessionsInServer.size() + 1);
			_closeSessionInServer(_sessionsInServer.size(), 1);
			break;
		}
		case 12: {
			_openSessionInServer(2, 2, _sessionsInServer.size() + 1);
			_closeSessionInServer(_sessionsInServer.size(), ((SessionInServer)_sessionsInServer.get(_sessionsInServer.size()-1)).type);
			_closeSessionInServer(_sessionsInServer.size(), ((SessionInServer)_sessionsInServer.get(_sessionsInServer.size()-1)).type);
			break;
		}
		case 13: {
			_openSessionInServer(2, 2, _sessionsInServer.size() + 1);
			_openSessionInServer(2, 2, _sessionsInServer.size() + 1);
			_closeSessionInServer(_sessionsInServer.size()-1, ((SessionInServer)_sessionsInServer.get(_sessionsInServer.size()-2)).type);
			break;
		}
		case 14: {
			_closeSessionInServer(_sessionsInServer.size() + 2, 2);
			break;
		}
		}
	}
	
	public void updateWindows() {
		invokeAndWait(new Runnable() {
			public void run() {
				m_Canvas.updateWindows();
			}
		});		
	}
	
	public void updateWindowsByGrid(boolean scriviAncheRelative) {
		// This runs unless scriviAncheRelative is true and the grid message has not been received
		// yet.
		if (!scriviAncheRelative || (scriviAncheRelative && ESC_SET_GRIGLIA_VIDEO_Received)) {

			MGlobal.writeLog("Esecuzione adattamento dimensione finestre a griglia gestionale");
			
			invokeAndWait(new Runnable() {
				public void run() {
					// CALCOLO DEL FONT DA UTILIZZARE PER 
					// LA STRUTTURA DEI CELL E DELLA STESSA
					m_Canvas.updateFontAndCalculateCells();
					
					// Imposto la struttura dati per ogni finestra 
					// cancellando quella corrente
					m_Canvas.updateWindowsDataStructuresByGrid(MScreen.getMaxColumns(), MScreen.MAX_ROWS);
					
					// APERTURA DELLA FINESTRA 0
					m_Canvas.openWindowZero();
				}
			});		
		}
	}
	
	public void updateWithTheme() {
		invokeAndWait(new Runnable() {
			public void run() {
				m_Canvas.updateWithTheme();
			}
		});		
	}
	
	public void updateWithTheme(final boolean optimizeContrast) {
		invokeAndWait(new Runnable() {
			public void run() {
				m_Canvas.updateWithTheme(optimizeContrast);
			}
		});		
	}

	
	public void writeLog(String message) {
		writeLogInternal("[Read] " + message);
	}
	
	
	/**
	 * Contiene informazioni sulla sessione in server
	 * affinché possa essere riconosciuta in seguito.
	 */
	static private class SessionInServer {
	
		public static final int		UNDEFINED		= -2;
		public static final int		NULL			= -1;
		public static final int		TYPE_UNKNOWN	= 0;
		public static final int		TYPE_PRIMO		= 1;
		public static final int		TYPE_MXRS		= 2;
		public static final int		TYPE_MX00		= 3;
		public static final int		PID_UNKNOWN		= -1;
		public static final String	CMD_UNKNOWN		= "mx??.exe";
	
		private static SessionInServer undefinedSession = null;
		private static SessionInServer nullSession = null;
		
		public int		type;
		public int		pid;
		public String	cmd;
	
		static {
			undefinedSession = new SessionInServer(UNDEFINED, CMD_UNKNOWN, PID_UNKNOWN);
			nullSession = new SessionInServer(NULL, CMD_UNKNOWN, PID_UNKNOWN);
		}
		
	
		/**
		 * Costruttore
		 */
		public SessionInServer(int type, String cmd, int pid) {
			this.type = type;
			this.cmd = cmd;
			
			// cmd depends on type alone. TYPE_PRIMO and TYPE_MX00 both give "mx00.exe", and every
			// other type, including UNDEFINED and NULL, gives "mx??.exe".
			this.cmd = (type == TYPE_PRIMO	? "mx00.exe" :
					   (type == TYPE_MXRS	? "mxrs.exe" :
					   (type == TYPE_MX00	? "mx00.exe" : "mx??.exe")));
			this.pid = pid;
		}
		
		public static SessionInServer getNullSession() {
			return nullSession;
		}
		
		
		public static SessionInServer getUndefinedSession() {
			return undefinedSession;
		}
		
		
		/**
		 * This is an identity comparison, so only the shared singleton counts as null. A new
		 * instance with type NULL does not.
		 */
		public boolean isNull() {
			return ((this == nullSession) ? true : false);
		}
		
		
		public boolean isNullOrUndefined() {
			return (isNull() || isUndefined());
		}
		
		
		public boolean isUndefined() {
			return ((this == undefinedSession) ? true : false);
		}
		

		/**
		 * Espone la singola sessione
		 */
		public String toString() {
			return "{\"type\": " + type + ", \"cmd\": " + cmd + ", \"pid\": " + pid + "}";
		}
	}
	
	
	/**
	 * Timer per l'invio periodico dei ping al server
	 * e per il controllo dei ping senza risposta.
	 */
	private class PingHandler extends Timer {
		/*
		 * Task del timer
		 */
		private TimerTask mTask = null;
		
		/**
		 * Intervallo tra un ping e l'altro
		 */
		private int mDelay;
		
		/**
		 * Contatore dei ping
		 */
		private int counter;
		
		
		/**
		 * Costruttore del timer
		 */
		public PingHandler(int delay) {
			this.mDelay = delay;
			createTask();
		}
		
		private void createTask() {
			mTask = new TimerTask() {
				public void run() {
					try {
						// Only the first run records the thread, so _threadPing stays the timer
						// thread for every later ping.
						if (_threadPing == null) {
							// Memorizza il Thread del timer dei ping
							_threadPing = Thread.currentThread();
						}
						
						/*
						 * mPingWithoutRead contiene il numero di ping inviati
						 * senza risposta dal server.
						 */
						int pwr = mPingWithoutRead;
						// When checking is on and the unanswered count has reached the limit, this
						// throws. An uncaught exception in a java.util.Timer task ends the timer
						// thread, so no further pings are sent by this timer.
						if (_checkMaxPingWithoutRead && (pwr >= _maxPingWithoutRead)) {
							MGlobal.writeLogAlways(MLogger.getCurrentTime() + " " + 
									"Il server non risponde al ping" + ". " + 
									"Ultimo messaggio ricevuto a: " + 
									MLogger.getStringFromCalendar(mMessageLastDate, true));
							
							throw new RuntimeException("Chiusura forzata client per mancata risposta al ping");
						}
						
						sendPing();
						
						counter++;
						// Normally both branches give pwr + 1. If the counter was reset to 0 while
						// sendPing ran, counting restarts at 1 instead of continuing from the
						// stale snapshot pwr.
						if (mPingWithoutRead == 0) {
							mPingWithoutRead = 1;
						} else {
							mPingWithoutRead = pwr + 1;
						}
						
						if (_checkMaxPingWithoutRead) {
							showPingProgress(mPingWithoutRead);
						}
						
						// This logs the missed count pwr - 1. For example, pwr = 3 logs "mancata
						// risposta a 2 ping". With the default limit of 2 the check above throws
						// first, so this is reached only when checking is suspended or the limit
						// is raised, as with the WebView value of 10.
						if (pwr > 1) {
							MGlobal.writeLogAlways(MLogger.getCurrentTime() + " " + 
									"Il server non risponde al ping" + ". " + 
									"Ultimo messaggio ricevuto a: " + 
									MLogger.getStringFromCalendar(mMessageLastDate, true));
							MGlobal.writeLogAlways("Problema di connessione: mancata risposta a " + (pwr - 1) + " ping");
						}
					} catch (RuntimeException ex) {
						// Rilancia senza stampare l'errore
						throw ex;
					}
				}
			};
		}
		
		/**
		 * Riavvia il timer
		 */
		public void restart() {
			stop();
			start();
		}
		
		/**
		 * Avvia il timer
		 */
		public void start() {
			// start() must follow construction or stop(). Scheduling the same task twice throws
			// IllegalStateException.
			schedule(mTask, mDelay, mDelay);
			counter = 0;
		}
		
		/**
		 * Ferma il timer
		 */
		public void stop() {
			// A cancelled TimerTask cannot be scheduled again, so a fresh task is built here so
			// that a later start() can schedule it.
			mTask.cancel();
			createTask();
		}
	}
	
	
	/**
	 * Socket factory that applies the configured protocols, cipher suites
	 * and SNI host name to the sockets created by the wrapped factory.
	 */
	private static class MSSLSocketFactory extends SSLSocketFactory
	{

	    private String[] enabledCipherSuites;
	    private String[] enabledProtocols;
	    private String hostName;
	    /**
	     * Determines whether or not the protocols are to be used and obviously
	     * set.
	     */
	    private boolean isEnabledProtocolsSet = false;
	    /**
	     * Determines whether or not the Cipher Suites are to be used and obviously
	     * set.
	     */
	    private boolean isEnabledCipherSuitesSet = false;
	    private boolean isServerNameIndicationSet = false;

	    private final SSLSocketFactory delegate;

	    MSSLSocketFactory(SSLSocketFactory delegate)
	    {
	        this.delegate = delegate;
	    }

	    private boolean isIPAddress(String hostName)
	    {
	        return false;
	    }

	    /**
	     * Each setting is applied only once its setter has been called. Otherwise the delegate's
	     * defaults stay in effect.
	     */
	    private void set(Socket socket)
	    {
	        setEnabledProtocols(socket);
	        setEnabledCipherSuites(socket);
	        setHostname(socket);
	    }

	    private void setEnabledCipherSuites(Socket socket)
	    {
	        if (isEnabledCipherSuitesSet)
	        {
	            ((SSLSocket) socket).setEnabledCipherSuites(enabledCipherSuites);
	        }
	    }

	    private void setEnabledProtocols(Socket socket)
	    {
	        if (isEnabledProtocolsSet)
	        {
	            ((SSLSocket) socket).setEnabledProtocols(enabledProtocols);
	        }
	    }

	    private void setHostname(Socket socket)
	    {
	        if (isServerNameIndicationSet)
	        {
	            String hostName = this.hostName;
	            try
	            {
	                // setHostname is looked up by reflection because not every socket class has
	                // it. Any failure leaves the socket without SNI and does not stop the
	                // connection.
	                Method setHostname = socket.getClass().getMethod("setHostname",
	                        String.class);
	                setHostname.invoke(socket, hostName);
	            } catch (Exception e)
	            {
	                // SNI not supported, do nothing.
	            }
	        }
	    }

	    @Override
	    public Socket createSocket() throws IOException
	    {
	        Socket socket = delegate.createSocket();
	        set(socket);
	        return socket;
	    }

	    @Override
	    public Socket createSocket(String s, int i) throws IOException
	    {
	        Socket socket = delegate.createSocket(s, i);
	        set(socket);
	        return socket;
	    }

	    @Override
	    public Socket createSocket(String s, int i, InetAddress inetAddress, int i1) throws IOException
	    {
	        Socket socket = delegate.createSocket(s, i, inetAddress, i1);
	        set(socket);
	        return socket;
	    }

	    @Override
	    public Socket createSocket(InetAddress inetAddress, int i) throws IOException
	    {
	        Socket socket = delegate.createSocket(inetAddress, i);
	        set(socket);
	        return socket;
	    }

	    @Override
	    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1, int i1) throws IOException
	    {
	        Socket socket = delegate.createSocket(inetAddress, i, inetAddress1, i1);
	        set(socket);
	        return socket;
	    }

	    @Override
	    public Socket createSocket(Socket socket, String s, int i, boolean bln) throws IOException
	    {
	        Socket socket1 = delegate.createSocket(socket, s, i, bln);
	        set(socket1);
	        return socket1;
	    }

	    @Override
	    public String[] getDefaultCipherSuites()
	    {
	        return delegate.getDefaultCipherSuites();
	    }

	    @Override
	    public String[] getSupportedCipherSuites()
	    {
	        return delegate.getSupportedCipherSuites();
	    }

	    public void setEnabledCipherSuites(String[] enabledCipherSuites) {
	        this.enabledCipherSuites = enabledCipherSuites;
	        // Indicate that the suites are to be used now.
	        isEnabledCipherSuitesSet = true;
	    }

	    public void setEnabledProtocols(String[] enabledProtocols) {
	        this.enabledProtocols = enabledProtocols;
	        // Indicate that the protocol is to be used now.
	        isEnabledProtocolsSet = true;
	    }

	    public void setHostname(String hostName) {
	        if (isIPAddress(hostName)) {
	            // IP addresses in hostname are not allowed according to the spec
	            // in TLS - RFC 6066.
	            return;
	        }
	        this.hostName = hostName;
	        isServerNameIndicationSet = true;
	    }
	}
	
	
	private interface MRunnable extends Runnable {
		public Object getReturnValue();
	}
	
	
	private class MTrustManager implements X509TrustManager {
	    private X509TrustManager defaultTrustManager = null;

	    /**
	     * This is initialised lazily once, and synchronized so concurrent handshakes share one
	     * instance. Passing a null KeyStore makes the factory use the platform default trust
	     * store.
	     */
	    private synchronized X509TrustManager getDefaultTrustManager() throws CertificateException {
	        if (defaultTrustManager == null) {
	            try {
	                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	                tmf.init((KeyStore) null);
	                for (TrustManager tm : tmf.getTrustManagers()) {
	                    if (tm instanceof X509TrustManager) {
	                        defaultTrustManager = (X509TrustManager) tm;
	                        break;
	                    }
	                }
	            } catch (GeneralSecurityException e) {
	                throw new CertificateException(e);
	            }
	            if (defaultTrustManager == null) {
	                throw new CertificateException("No X509TrustManager available");
	            }
	        }
	        return defaultTrustManager;
	    }

	    public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
	        getDefaultTrustManager().checkClientTrusted(chain, authType);
	    }

	    public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
	        getDefaultTrustManager().checkServerTrusted(chain, authType);
	    }

	    public X509Certificate[] getAcceptedIssuers() {
	        try {
	            return getDefaultTrustManager().getAcceptedIssuers();
	        } catch (CertificateException e) {
	            // getAcceptedIssuers cannot throw a checked exception, so an unavailable default
	            // manager yields an empty list.
	            return new X509Certificate[0];
	        }
	    }
	}
	
	
	private class NoGracefulShutdown extends RuntimeException {
		public NoGracefulShutdown(String msg) {
			super(msg);
		}
	}
}
