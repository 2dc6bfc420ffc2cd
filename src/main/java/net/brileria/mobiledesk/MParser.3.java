package net.brileria.mobiledesk;
import android.text.ClipboardManager;
import android.util.Log;
import java.io.OutputStream;
import java.util.ArrayList;

public class MParser extends Thread {

	private int _l;
	private OutputStream os = null;
	private MSession session;
	private int _c;
	private int _co;
	private int _subco;

	private ArrayList<SessionInServer> _sessionsInServer = new ArrayList<SessionInServer>();
	private boolean _send_MX_FINE_LAVORO_ON_ESC_CLOSEPASS = false;
	private boolean ESC_CLOSEPASS_Received = false;
	private boolean ESC_MEX_INTERNO_Received = false;
	private boolean first = true;
	private boolean mPing = false;

	private MDispatcher dispatcher = null;

	private MIntBuffer body = new MIntBuffer(65535);

	private char[] charRow = new char[MScreen.getMaxColumns()];
	private int[] modeRow = new int[MScreen.getMaxColumns()];
	private int[] typeRow = new int[MScreen.getMaxColumns()];
	private int[] stampRow = new int[MScreen.getMaxColumns()];

	private MCanvas m_Canvas = null;

	private MFileTransferDialog[] _progressBarsFromServerArray = null;

	private boolean _d_C_V() {

		boolean ret = false;

		_co = readByte();
		switch (_co) {

			case 0: {
				writeLog("ESC_OPENPASS");
				openPass(true);
				ret = true;
				break;
			}

			case 1: {
				writeLog("ESC_CLOSEPASS");
				_logMDICommands("CLOSEPASS: numSessionsInServer = " + _getNumSessionsInServer());
				readByte();
				readByte();
				readByte();
				if (_getNumSessionsInServer() <= 1) {
					ESC_CLOSEPASS_Received = true;
					session.deleteToken();
					if (_send_MX_FINE_LAVORO_ON_ESC_CLOSEPASS) {
						body.delete();
						body.put(14); // MX_FINE_LAVORO
						dispatcher.send(2, body);
						_logMDICommands("Inviato MX_FINE_LAVORO");
					}
				}
				ret = true;
				break;
			}

			case 2: {
				writeLog("ESC_OPENMODULO");
				openPass(false);
				ret = true;
				break;
			}

			case 15: {
				writeLog("ESC_MANUALE_F1");
				int enabled = readByte();
				if (enabled == 0) {
					closeGuide();
				} else {
					showGuide(readByte() - 1, readByte() - 1, readByte(), readByte(), readString(0));
				}
				ret = true;
				break;
			}

			case 16: {
				writeLog("ESC_MEX_INTERNO");
				ESC_MEX_INTERNO_Received = true;
				String mex = readString();
				showAlert(MSession.getGestName(), mex);
				MIntBuffer buff = new MIntBuffer();
				buff.put(201);
				buff.put('\n');
				dispatcher.sendNonBlocking(12, buff);
				writeLog("MEX_INTERNO: " + mex);
				ret = true;
				break;
			}

			case 18: {
				writeLog("ESC_SYSTEM");
				readByte();
				final String comando = readString();
				Thread t = new Thread() {
					public void run() {
						MIntBuffer tmpBody = getBuffer();
						try {
							Object[] obj = MProcess.system(comando);
							Process pr = (Process) obj[0];
							Thread tIn = (Thread) obj[1];
							Thread tError = (Thread) obj[2];

							MGlobal.writeLog("Processo: " + pr + " (" + pr.getClass() + ")");

							MGlobal.writeLog("Prima di waitFor()");
							int ret = pr.waitFor();
							MGlobal.writeLog("Dopo di waitFor()");
							MGlobal.writeLog("Ritorno esecuzione comando: " + ret);
							tmpBody.delete();
							tmpBody.put(1);
							dispatcher.send(127, tmpBody);
						}
						catch (Exception e) {
							MGlobal.writeLogAlways(Log.getStackTraceString(e));
							tmpBody.delete();
							tmpBody.put("\0");
							dispatcher.send(127, tmpBody);
						}
					}
				};
				t.start();
				ret = true;
				break;
			}

			case 22: {
				writeLog("ESC_IDPRODOTTO");
				mPing = true;
				_riv3();
				ret = true;
				break;
			}

			case 23: {
				writeLog("ESC_SHMEM_AP");
				readAll();
				ret = true;
				break;
			}

			case 24: {
				writeLog("ESC_SHMEM_CH");
				readByte();
				ret = true;
				break;
			}

			case 25: {
				writeLog("ESC_MEX_SI_NO");
				String mex = readString();
				int val = showConfirmDialog(MSession.getGestName(), mex.toString());
				body.delete();
				if (val == 1) {
					body.put('\u0001');
					body.put('\n');
				}
				else {
					body.put('\0');
					body.put('\n');
				}
				dispatcher.send(1, body);
				ret = true;
				break;
			}

			case 31: {
				writeLog("ESC_CLIPBOARD");
				StringBuffer dati = new StringBuffer(256);
				char op = readChar();	//operazione sulla clipboard
				readByte();
				// only a put carries data: the command length minus the op and header bytes
				int datiLength = _l - 1 - 2;
				if (op != 'p') {
					datiLength = 0;
				}
				for (int i = 0; i < datiLength; i++) {dati.append(readChar());}
				switch (op)	{
					case 'p':
						//put
						final String selection = MGlobal.convertFromMcodeToUnicode(dati.toString());
						invokeAndWait(new Runnable() {
							public void run() {
								ClipboardManager clipboard = (ClipboardManager) MGlobal.getActivity().getSystemService("clipboard");
								boolean hasNoError = (clipboard != null);
								if (hasNoError) {
									clipboard.setText(selection);
								}
							}
						});
						break;
					case 'g':
						//get
						final StringBuffer content = new StringBuffer();
						invokeAndWait(new Runnable() {
							public void run() {
								ClipboardManager clipboard = (ClipboardManager) MGlobal.getActivity().getSystemService("clipboard");
								boolean hasNoError = (clipboard != null);
								if (hasNoError) {
									CharSequence selection = clipboard.getText();
									if (selection != null)
										content.append(selection.toString());
								}
							}
						});
						if (content.toString() == null || content.toString().length() <= 0) {
							body.delete();
							body.put("");
							body.put(0);
							dispatcher.send(127, body);
						}
						else {
							StringBuffer result = new StringBuffer(999);
							for (int i = 0; i < content.length() && result.length() != result.capacity(); i++) {
								result.append(MGlobal.convertFromUnicodeToMcode(content.charAt(i)));
							}
							body.delete();
							body.put(result.toString());
							body.put(0);
							dispatcher.send(127, body);
						}
						break;
					default:
				}
				ret = true;
				break;
			}

			case 36: {
				writeLog("MX_VIETA_SOSPENSIONE");
				boolean b = readBoolean();
				m_Canvas.disableSuspend(b);
				ret = true;
				break;
			}

			case 50: {
				writeLog("ESC_LEGGI_INI");
				String sezione = readString();
				if (sezione.equals(".\\mxdesk.ini") || sezione.equals(".\\" + MGlobal.INIFILENAME)) {
					sezione = MGlobal.INIFILE;
				}
				sezione = MFileHandler.getInstance().convertName(sezione);
				String nomeVar = readString();
				String curSezione = readString();
				int maxValore = read2Bytes();
				String tmpValore = MConfigurationFile.getIniString(sezione, nomeVar, curSezione, "");
				if (tmpValore.length() > maxValore) {
					tmpValore = tmpValore.substring(0, maxValore);
				}
				tmpValore += '\0';
				body.delete();
				body.put(tmpValore);
				dispatcher.send(127, body);
				ret = true;
				break;
			}

			case 51: {
				writeLog("ESC_SCRIVI_INI");
				String sezione = readString();
				if (sezione.equals(".\\mxdesk.ini") || sezione.equals(".\\" + MGlobal.INIFILENAME)) {
					sezione = MGlobal.INIFILE;
				}
				sezione = MFileHandler.getInstance().convertName(sezione);
				String nomeVar = readString();
				String curSezione = readString();
				String defaultValore = readString();
				try {
					MConfigurationFile.putIniString(sezione, nomeVar, curSezione, defaultValore, true);
					body.delete();
					body.put("\0");
					dispatcher.send(127, body);
				}
				catch (Exception e) {
					String msg = "Errore nella scrittura del file " + sezione + '\0';
					body.delete();
					body.put(msg);
					dispatcher.send(127, body);
				}
				ret = true;
				break;
			}

			case 80: {
				writeLog("ESC_TERMINALE");
				int tipo = readByte();
				switch (tipo) {
					case 1: {
						body.delete();
						body.put(0);
						dispatcher.send(127, body);
						ret = true;
						break;
					}

					case 2: {
						readByte();
						readByte();
						ret = true;
						break;
					}
					case 3: {
						readByte();
						readByte();
						ret = true;
						break;
					}
					default: {
						ret = true;
						break;
					}
				}
				break;
			}

			case 81: {
				writeLog("ESC_AZZTAST");
				if (readByte() != 1) {
					sendAzzeraTastieraOk();
				}
				ret = true;
				break;
			}

			case 85: {
				writeLog("ESC_SET_RIGAMSG");
				readAll();
				ret = true;
				break;
			}

			case 88: {
				int temaId = readByte();
				String tema = readString();
				MGlobal.temaAlternativoId = temaId;
				MGlobal.temaAlternativoString = tema;
				updateWithTheme();
				ret = true;
				break;
			}

			case 89: {
				writeLog("ESC_IMGFINESTRAGRAFICA");
				execCommandWindowImagePreview(readAllAsString());
				ret = true;
				break;
			}

			case 91: {
				writeLog("ESC_START_INPUTCAMPO");
				readByte();
				readByte();
				readByte();
				int t = readByte();
				int s = readByte();
				changeVirtualKeyboardType(t, true);

				if (s == 1) {
					if (MDefine.IME_ON_START_INPUTCAMPO)
						showVirtualKeyboard();
					showCursor(true);
				}
				else {
					showCursor(false);
				}
				ret = true;
				break;
			}

			case 105: {
				writeLog(_c + " " + _co);
				MCanvas.Dimension dimension = getWindowDimensionInCells(readString(0), readString(0));
				int width = dimension.width;
				int height = dimension.height;
				body.delete();
				body.put(width);
				body.put(height);
				dispatcher.send(127, body);
				ret = true;
				break;
			}

			case 120: {
				writeLog(_c + " " + _co);
				String description = readString();
				long totalLength = read4Bytes();
				MGlobal.writeLogAlways("PROGRESSBAR: " + description + " " + totalLength);
				int id = _openProgressBarFromServer(description, totalLength);
				if (id > 0) {
					body.delete();
					body.put(1);
					body.put(id);
					dispatcher.send(127, body);
				}
				else {
					body.delete();
					body.put("Impossibile aprire un'altra progress bar; numero massimo raggiunto");
					dispatcher.send(127, body);
				}
				ret = true;
				break;
			}

			case 121: {
				writeLog(_c + " " + _co);
				_updateProgressBarFromServer(readByte(), read4Bytes());
				ret = true;
				break;
			}

			case 122: {
				writeLog(_c + " " + _co);
				_closeProgressBarFromServer(readByte());
				ret = true;
				break;
			}
		}

		return ret;
	}

	private boolean _d_C_Vi() {

		boolean ret = false;

		_co = readByte();
		switch (_co) {

			case 84: {
				ret = _d_Cu();
				break;
			}
			default: {
				MLogger.write("Comando (di categoria video) fuori da ESC_CURSES: " + _co);
				break;
			}
		}

		return ret;
	}

	private boolean _d_Cu() {
		boolean ret = true;
		boolean end = false;

		while (!end) {
			_subco = readByte();

			switch (_subco) {

				case 1: {
					writeLogCurses("ESC_CURSES_FINE_AGGIORNAMENTO");
					updateWindows();
					if (first) {
						closeWaitForm();
						showFrame();
						first = false;
					}
					end = true;
					break;
				}

				case 255: {
					writeLogCurses("ESC_CURSES_SCRITTURA_FINESTRA");

					int numero_finestre = readByte();

					for (int j = 0; j < numero_finestre; j++) {
						int id = readByte();

						int iBase = MGlobal.gonzales ? 2 : 4;
						for (int attr = 1; attr <= iBase; attr++) {
							int windattr = readByte();

							if (windattr == 255) {
								int cont = readByte();
								int k;
								k = read2Bytes();

								while (k != 0) {
									int row = readByte();
									int col = readByte();

									if (id == 0) {
										row--;
										col--;
									}
									int l = readByte();

									int i;
									switch (cont) {
										case 1:
											for (i = 0; i < l; i++) {
												charRow[i] = readChar();
											}
											writeCP(id, col, row, charRow, l);
											break;
										case 2:
											for (i = 0; i < l; i++) {
												modeRow[i] = readByte();
											}
											writeMP(id, col, row, modeRow, l);
											break;

										case 3:
											for (i = 0; i < l; i++) {
												typeRow[i] = read2Bytes();
											}
											writeTP(id, col, row, typeRow, l);
											break;

										case 4:
											for (i = 0; i < l; i++) {
												stampRow[i] = read2Bytes();
											}
											writeSP(id, col, row, stampRow, l);
											break;

										default:
									}

									k--;
								}
							}
						}
						afterWriteWindow(id);
					}
					break;
				}

				case 7: {
					writeLogCurses("ESC_COLORE");
					readByte();
					break;
				}

				case 30: {
					writeLogCurses("ESC_MVCURS");
					int row = readByte() - 1;
					int col = readByte() - 1;
					moveCaret(col, row);
					break;
				}

				case 8: {
					writeLogCurses("ESC_VISCURSORE");
					if (readByte() == 1) {
						showCaret(true);
					}
					else {
						showCaret(false);
					}
					break;
				}

				case 9: {
					writeLogCurses("ESC_BARRADISTATO");
					setStatusBar(readString());
					break;
				}

				case 5: {
					writeLogCurses("ESC_CHFIN");
					int numero_finestre_da_chiudere = readByte();
					for (int i = 0; i < numero_finestre_da_chiudere; i++) {
						int id = readByte();
						closeWindow(id);
					}
					break;
				}

				case 85: {
					writeLogCurses("ESC_RESET_TERMINALE_VIDEO");
					break;
				}

				case 86: {
					writeLogCurses("ESC_IMG_SFONDO");
					readByte();
					readByte();
					// continues into the ESC_BEEP handling below
				}

				case 82: {
					writeLog("ESC_BEEP");
					break;
				}

				case 88: {
					writeLogCurses("ESC_MODIFICA_TITOLO_FINESTRA");
					int id = readByte();
					String titolo = readString();

					if (id == 0) {
						String idfinestra_mio = titolo.replace('\u0003', '@');
						session.writeIdentifier(null, null, null, idfinestra_mio, null);
					}

					setTitle(id, titolo);

					break;
				}

				case 87: {
					writeLogCurses("ESC_MODIFICA_PULSANTI_FINESTRA");
					int id = readByte();
					String pulsanti = readString();
					setButtons(id, pulsanti);
					break;
				}

				case 92: {
					writeLogCurses("ESC_MODIFICA_ADVFINESTRA");
					readByte();
					readByte();
					readByte();
					break;
				}

				case 91: {
					writeLogCurses("ESC_MODIFICA_SFONDO_FINESTRA");
					int id = readByte();
					String percorsoImg = readString();
					setBackgroundImage(id, percorsoImg);
					break;
				}

				case 90: {
					writeLogCurses("ESC_MODIFICA_IDFINESTRA");
					readByte();
					readString();
					break;
				}

				case 6:
					writeLogCurses("ESC_SETFIN");
					activeWindow(readByte());
					break;

				case 3: {
					writeLogCurses("ESC_SETFOCUSFIN");
					enableButtons(readString());
					break;
				}

				case 254: {
					writeLogCurses("ESC_CURSES_APERTURA_FINESTRE");

					int numero_finestre = readByte();

					for (int i = 0; i < numero_finestre; i++) {
						int j = readByte();
						readByte();
						int x = readByte();
						int y = readByte();
						read2BytesAsShort();
						read2BytesAsShort();
						x--;
						y--;

						int columns = readByte();
						int rows = readByte();
						int type = readByte();

						readByte();
						readByte();
						readByte();

						int border = readByte();

						readByte();

						int tipo_crea_finestra = readByte();
						if (tipo_crea_finestra == 255) {
							tipo_crea_finestra = -1;
						}

						boolean topmost = false;

						readByte();

						int pixelsFather = readByte();

						int id_parent2 = tipo_crea_finestra;
						readString();
						String bottoni = readString();
						String ident_fin = readString();

						openWindow(j, x, y, columns, rows, MColor.CLR_A_P, border, topmost, type, ident_fin);
						setFather(j, id_parent2);
						setButtons(j, bottoni);
						setPixelsFather(j, pixelsFather);
					}
					break;
				}

				case 11: {
					writeLog("ESC_SETTITOLO_APPLICAZIONE");
					setApplicationTitle(readString());
					break;
				}

				default: {
					end = true;
					ret = false;
					break;
				}
			}
		}
		return ret;
	}

	private SessionInServer _getCurrentSessionInServer() {
		int i = _getLastSessionInServerNotNullIndex();
		SessionInServer server = _sessionsInServer.get(i);
		return server.isNullOrUndefined() ? null : server;
	}

	private int _getCurrentSessionInServerType() {
		int i = _getLastSessionInServerNotNullIndex();
		SessionInServer server = _sessionsInServer.get(i);
		return !server.isNullOrUndefined() ? server.type : 0;
	}

	private int _getLastSessionInServerNotNullIndex() {
		for (int i = _sessionsInServer.size() - 1; i >= 0; i--) {
			if (!_sessionsInServer.get(i).isNullOrUndefined()) {
				return i;
			}
		}
		return -1;
	}

	private int _getNumSessionsInServer() {
		return _getNumUserSessionsInServer() + _getNumShellSprixSessionsInServer() + _getNumShellTermSessionsInServer();
	}

	private int _getNumShellSprixSessionsInServer() {
		return _getShellSprixSessionsInServer().size();
	}

	private int _getNumShellTermSessionsInServer() {
		return _getShellTermSessionsInServer().size();
	}

	private int _getNumUserSessionsInServer() {
		return _getUserSessionsInServer().size();
	}

	private MFileTransferDialog _getProgressBarFromServer(int i) {
		_createDataStructuresProgressBarsFromServer();
		return i >= 1 && i <= 3 ? _progressBarsFromServerArray[i - 1] : null;
	}

	// returns the 1-based id of the first free slot, or 0 when all are taken
	private int _getProgressBarFromServerIdAvailable() {
		_createDataStructuresProgressBarsFromServer();
		for (int i = 0; i < 3; i++) {
			if (_progressBarsFromServerArray[i] == null) {
				return i + 1;
			}
		}
		return 0;
	}

	private ArrayList<SessionInServer> _getSessionsInServerByType(int i) {
		ArrayList<SessionInServer> list = new ArrayList<SessionInServer>();
		for (int j = 0; j < _sessionsInServer.size(); j++) {
			SessionInServer server = _sessionsInServer.get(j);
			if (!server.isNullOrUndefined() && server.type == i) {
				list.add(server);
			}
		}
		return list;
	}

	private ArrayList<SessionInServer> _getShellSprixSessionsInServer() {
		return _getSessionsInServerByType(2);
	}

	private ArrayList<SessionInServer> _getShellTermSessionsInServer() {
		return _getSessionsInServerByType(3);
	}

	private ArrayList<SessionInServer> _getUserSessionsInServer() {
		return _getSessionsInServerByType(1);
	}

	private boolean _isAdCommand(int i) {
		switch (i) {
			case 21:
			case 22:
			case 23:
			case 25:
				return true;
			default:
				return false;
		}
	}

	private int _l() {
		return _l;
	}
}
