package net.brileria.mobiledesk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * MobileDesk command parser.
 * 
 * Decodes the commands received from the server, either as plain commands or
 * as requests with an id (@AD commands are handed to MxADParser). Responses
 * are serialized into a MIntBuffer and sent back through the MDispatcher.
 */
@SuppressWarnings("resource")
public class MParser extends Thread {

	private int _c;
	private int _co;
	private int _l;
	private OutputStream os = null;
	private MIntBuffer body = new MIntBuffer(65535);
	private MDispatcher dispatcher = null;
	
	private MFileTransferDialog dialogDownloadFromServer = null;
	private int _gestDialogDownloadFromServer = 0;
	private long _counterFileDownloadFromServer = 0;
	private boolean debugTransferFile = false;
	private OutputStream fileFromServer;
	private long _fileFromServerLength = 0;
	private long _fileFromServerStartTime = 0;
	private long _fileFromServerStopTime = 0;

	
	/**
	 * Request code di startActivityForResult per i file XML con foglio di stile
	 */
	public static final int XML_WITH_STYLESHEET_RESULT_CODE = 7;

	public MParser(MCanvas canvas) {
		m_Canvas = canvas;
		MGlobal.m_Canvas = canvas;
	}

	private boolean _d_C_F() {

		String fileName;	
		String fileName1;	
		String fileName2;	
		
		_co = readByte();
		switch(_co) {

			case 0x01:
				
				writeLog("ESC_GF_ESDIR");

				fileName = readString();
				String fname = fileName;
				fname = MFileHandler.getInstance().convertName(fname);
				if(MFileHandler.getInstance().checkDirectory(fname)) {
					body.delete();				
					body.put(0x01);
					dispatcher.send(127, body);
				}
				else {
					body.delete();				
					body.put(0x00);
					dispatcher.send(127, body);
				}				
				break;

			case 0x02:
				
				writeLog("ESC_GF_CRDIR");
				
				fileName = readString();
				fname = fileName;
				fname = MFileHandler.getInstance().convertName(fname);
				
				boolean isDirEmpty = true;
				File fileDir = new File(fname);
				if(fileDir.exists()) {
					isDirEmpty = false;
				}
				
				if(isDirEmpty && fileDir.mkdir())  {
					body.delete();				
					body.put(0x01);
					dispatcher.send(127, body);
				}
				else {
					body.delete();
					String msg = "Errore nella creazione della directory " + fname + "\0";
					body.put(msg);
					dispatcher.send(127, body);
				}				
				break;
			
			case 0x03:				
				
				writeLog("ESC_GF_LSDIR");
				
				fileName = readString();
				String pattern = readString();
				boolean currentDir = readBoolean();
				int maxLength = read2Bytes();
				
				if(maxLength < 1) maxLength = 1;
				if(maxLength > 255) maxLength = 255;

				fname = fileName;
				fname = MFileHandler.getInstance().convertName(fname);
				if(fname.equals("")) fname = MGlobal.DIRECTORY;
				
				String[] filesName;
				File fileDir2 = new File(fname);
				if(fileDir2.isDirectory()) {
					File[] files = fileDir2.listFiles();
					if(files != null) {					
						filesName = MFileHandler.getInstance().filter2(files, pattern, currentDir);
						body.delete();				
						body.put(0x00);
						dispatcher.send(127, body);
						for(int i=0;i<filesName.length;i++) {
							body.delete();			
							if(filesName[i].length() > maxLength)
								body.put(filesName[i].substring(0,maxLength) + "\0");
							else
								body.put(filesName[i] + "\0");
							dispatcher.send(127, body);
						}
						body.delete();
						dispatcher.send(127, body);
					}
					else {
						MIntBuffer body;
						body = new MIntBuffer();
						body.put("Errore nella lettura del contenuto della directory " + fname + "\0");
						dispatcher.send(127, body);						
					}
				}
				else {
					MIntBuffer body;
					body = new MIntBuffer();
					body.put("Errore nella lettura del contenuto della directory " + fname + "\0");
					dispatcher.send(127, body);			
				}
				break;

			case 0x04:
				
				writeLog("ESC_GF_STAT");

				fileName = readString();
				
				fname = fileName;
				fname = MFileHandler.getInstance().convertName(fname);
				
				long[] stats;
				stats = MFileHandler.getInstance().stat(fname);
				if(stats.length == 4) {
					body.delete();				
					body.put(longToIntArray(stats[0]));
					body.put(longToIntArray(stats[1]));
					body.put(longToIntArray(stats[2]));
					body.put(longToIntArray(stats[3]));
					dispatcher.send(127, body);
				}
				else {
					body.delete();				
					dispatcher.send(127, body);			
				}
				break;

			case 0x05:
				
				writeLog("ESC_GF_ESFILE");
				
				fileName = readString();
				
				int result;
				result = MFileHandler.getInstance().esFile(fileName, 0);
				
				switch(result) {
					case 0: 
						body.delete();
						body.put(0x00);
						dispatcher.send(127, body);
						break;
					case 1:
						body.delete();
						body.put(0x01);
						dispatcher.send(127, body);
						break;
					case -1:
						body.delete();
						body.put("Errore\0");
						dispatcher.send(127, body);
						break;
					case -2:
						body.delete();
						body.put("\377");
						dispatcher.send(127, body);
						break;
				}
				break;

			case 0x06:
				
				writeLog("ESC_GF_CRFILE");
				
				fileName = readString();
				fname = fileName;
				fname = MFileHandler.getInstance().convertName(fname);
				
				try {
					File fileDir3 = new File(fname);
					fileDir3.createNewFile();
					body.delete();
					body.put(0x01);
					dispatcher.send(127, body);
				}
				catch(IOException ex) {
					String msg = "Errore nella creazione del file " + fname + "\0";
					body.delete();
					body.put(msg);
					dispatcher.send(127, body);				
				}
				break;

			case 0x07:
				
				writeLog("ESC_GF_RMFILE");
				
				fileName = readString();
				fname = fileName;
				fname = MFileHandler.getInstance().convertName(fname);

				File file = new File(fname);
				if(file.delete()) {
					body.delete();
					body.put(0x01);		
					dispatcher.send(127, body);
				}
				else {
					String msg = "Errore nella cancellazione del file " + fileName + "\0";
					body.delete();
					body.put(msg);
					dispatcher.send(127, body);								
				}
				break;

			case 0x08:
				
				writeLog("ESC_GF_RMDIR");
				
				boolean recursive = readBoolean();
				fileName = readString();
				fname = fileName;
				fname = MFileHandler.getInstance().convertName(fname);

				try {
					MFileHandler.getInstance().deleteDirectory(fname, recursive);
					body.delete();
					body.put(0x00);
					dispatcher.send(127, body);
				}
				catch(MDirectoryNotEmptyException ex) {
					body.delete();
					body.put(0x01);		
					dispatcher.send(127, body);
				}
				catch(MFileException ex) {
					String msg = "Errore nella cancellazione della directory " + fname + "\0";
					body.delete();
					body.put(msg);
					dispatcher.send(127, body);				
				}				
				break;

			case 0x09:
				
				writeLog("ESC_GF_TESTFILE");
				
				boolean read = readBoolean();
				fileName = readString();
				fname = fileName;
				fname = MFileHandler.getInstance().convertName(fname);

				boolean accessGranted;
				
				if(read) {
					accessGranted = new File(fname).canRead();
				}
				else {
					boolean canRead = new File(fname).canRead();
					boolean canWrite = new File(fname).canWrite();
					accessGranted = (canRead && canWrite);
				}
				
				if(accessGranted) {
					body.delete();
					body.put(0x01);		
					dispatcher.send(127, body);
				}
				else {
					String msg = "Impossibile accedere ";
					if(read) msg += "in lettura";
					else msg += "in lettura/scrittura";
					msg += " al file " + fname + "\0";
					body.delete();
					body.put(msg);
					dispatcher.send(127, body);								
				}
				break;
				
			case 0x0B:
				
				writeLog("ESC_GF_DIRREALE");

				fileName1 = readString();
				MLogger.writeWithoutTime("(" + fileName1 + ")");
				String fname1 = fileName1;
				fname1 = MFileHandler.getInstance().convertName(fname1);
				try {
					String directory = MFileHandler.getInstance().getRealDirectory(fname1);
					body.delete();
					body.put(0x01);
					body.put(directory);
					body.put(0x00);
					dispatcher.send(127, body);
				}
				catch(MFileException fe) {
					body.delete();
					body.put(0x00);
					body.put(fe.getMessage());
					body.put(0x00);
					dispatcher.send(127, body);
				}

				break;

			case 0x0C:
	
				writeLog("ESC_GF_CPFILE");
				
				fileName1 = readString();
				fileName2 = readString();
				fileName1 = MFileHandler.getInstance().convertName(fileName1);
				fileName2 = MFileHandler.getInstance().convertName(fileName2);

				try {
					MFileHandler.copy(fileName1, fileName2);
					body.delete();
					body.put(0x01);		
					dispatcher.send(127, body);
				}
				catch(Exception ex) {
					String msg = "Errore nella copia dal file " + fileName1 + " al file " + fileName2 + "\0";
					body.delete();
					body.put(msg);
					dispatcher.send(127, body);								
				}
				break;
				
			case 0x15:
	
				writeLog("ESC_GF_CHECKFILE_DIR");

				fileName = readString();
				// the second string is read but not used
				readString();
				
				fname = fileName;
				fname = MFileHandler.getInstance().convertName(fname);

				MFileHandler.MFileInfo[] infos = MFileHandler.getInstance().checksumDirectory(fname);
				boolean exception = (infos == null) ? true : false;
				
				if(!exception) {
					body.delete();
					body.put(0x00);
					dispatcher.send(127, body);
					for(int i=0;i<infos.length;i++) {
						MFileHandler.MFileInfo info = infos[i];
						body.delete();
						body.put(info.fileName);
						body.put(0);
						body.put(longToIntArray(info.length));
						body.put(longToIntArray(info.checksum));
						dispatcher.send(127, body);						
					}
					body.delete();
					dispatcher.send(127, body);
				}
				else {
					body.delete();
					body.put("Errore checksum directory");
					dispatcher.send(127, body);												
				}	
				break;
				
			case 0x1E:
				
				writeLog("ESC_CHECKFILE");

				long serverFileLen = read4Bytes();
				long serverFileCs = read4Bytes();
				String fileNameClient = readString();
				fileNameClient = MFileHandler.getInstance().convertName(fileNameClient);
				
				long clientFileLen = new File(fileNameClient).length();
				long clientFileCs;
					
				boolean fileCompareOK = true;
				
				try {
					clientFileCs = MFileHandler.getInstance().checksumFile(fileNameClient);

					if (MDefine.DEBUG) {		
						MGlobal.writeLog("MobileDesk", "Lunghezza ottenuta dal server: " 
								+ serverFileLen);
						MGlobal.writeLog("MobileDesk", "Checksum calcolato dal server: " 
								+ serverFileCs);		
						MGlobal.writeLog("MobileDesk", "Lunghezza ottenuta dal client: " 
								+ clientFileLen);
						MGlobal.writeLog("MobileDesk", "Checksum calcolato dal client: " 
								+ clientFileCs);
					}
						
					if(serverFileLen != clientFileLen) {
						fileCompareOK = false;
					}
					if(serverFileCs != clientFileCs) {
						fileCompareOK = false;
					}						
						
					if(fileCompareOK) {
						body.delete();
						body.put(0x01);
						dispatcher.send(127, body);
					}
					else {
						body.delete();
						body.put(0x00);
						dispatcher.send(127, body);						
					}
					
				} catch (IOException e) {
					body.delete();
					body.put(0x00);
					dispatcher.send(127, body);					
				}
				
				break;
				
			case 0x1F:
				
				writeLog("ESC_SENDFILE_AP");
				
				long fileLen = read4Bytes();
				String tmpFileName = readString();
				int forceOverwrite = readByte();
				tmpFileName = MFileHandler.getInstance().convertName(tmpFileName);
				
				try {
					fileFromServer = new BufferedOutputStream(new FileOutputStream(new File(tmpFileName)));
					
					if(debugTransferFile) {
						_fileFromServerLength = fileLen;
						_fileFromServerStartTime = System.currentTimeMillis();
						_fileFromServerStopTime = 0;
						MGlobal.writeLog("Inizio scrittura file: " + _fileFromServerStartTime + " msec");
					}				

					if((forceOverwrite == 1) && (fileLen > 0x8000)) {
						_gestDialogDownloadFromServer = 1;
						_counterFileDownloadFromServer = 0;
						this.invokeLater(new Runnable() {
							public void run() {
								dialogDownloadFromServer = new MFileTransferDialog(MGlobal.getContext());
								dialogDownloadFromServer.setMaxLongValue(fileLen);
								dialogDownloadFromServer.setMessage("Trasferimento file sul client");
								MGlobal.getActivity().showCurrentDialog(dialogDownloadFromServer);
							}								
						});	
					}
					
					body.delete();
					body.put(0x00);
					dispatcher.send(127, body);	
									
				} catch (FileNotFoundException e) {
					body.delete();
					body.put(e.getMessage());
					body.put(0x00);
					dispatcher.send(127, body);								
				}
				break;
	
			case 0x20:
				
				writeLog("ESC_EXEFILE");
				
				String commandLine = readString();
				boolean fromFile = readBoolean();
				// the destination path is read but not used
				readString();
				
				if(fromFile) commandLine = MFileHandler.getInstance().convertName(commandLine);
				
				if(fromFile) execFileWithNewThread(commandLine);
				else {
					try {
						execCommandFromProtocol(commandLine);
						body.delete();
						body.put(0x00);
						dispatcher.send(127, body);						
					} catch (Exception e) {
						MGlobal.writeLog(Log.getStackTraceString(e));
						String msg = "Impossibile eseguire il comando " + commandLine + "\0";
						body.delete();
						body.put(msg);
						dispatcher.send(127, body);								
					}
				}
				break;

			case 0x21:
				
				writeLog("ESC_GETFILE");

				final String fileNameFinal = readString();
				int val = readByte();
				final boolean onlyReadFinal = (val == 1) ? true : false;
				val = readByte();
				final boolean gestProgressFinal = (val == 1) ? true : false;
				
				Thread threadToFile = new Thread() {
					public void run() {
						getFile(fileNameFinal, onlyReadFinal, gestProgressFinal);
					}
				};
				threadToFile.start(); 
				break;				
			
			case 0x26:
				
				writeLog("ESC_SENDFILE_AC");

				try {
					byte[] bs = readAllAsArray();
					fileFromServer.write(bs);
					fileFromServer.flush();
					
					if(_gestDialogDownloadFromServer == 1) {
						_counterFileDownloadFromServer += (_l() - 1);
						this.invokeLater(new Runnable() {
							public void run() {
								if(dialogDownloadFromServer != null)
									dialogDownloadFromServer.setProgressLongValue(_counterFileDownloadFromServer);
							}
						});														
					}				
				} catch (IOException e) {
					MLogger.write(e);
					try {
						fileFromServer.close();
					} catch (IOException e2) {
					}
					throw new RuntimeException("Errore in scrittura: " + e.getClass() + " " + e.getMessage(), e);
				}
				break;

			case 0x27:
				
				writeLog("ESC_SENDFILE_CH");
				
				if(_gestDialogDownloadFromServer == 1) {
					this.invokeLater(new Runnable() {
						public void run() {
							if(dialogDownloadFromServer != null) {
								MGlobal.getActivity().dismissCurrentDialog(dialogDownloadFromServer);
								dialogDownloadFromServer = null;
							}
						}
					});												
				}				
				
				try {
					fileFromServer.close();

					if(debugTransferFile) {
						_fileFromServerStopTime = System.currentTimeMillis();
						long tempo = (_fileFromServerStopTime - _fileFromServerStartTime)/1000;
						double lunghezzaMB = _fileFromServerLength / (1024 * 1024);
						MGlobal.writeLog("Fine scrittura file: " + _fileFromServerStopTime + " msec");
						MGlobal.writeLog("Tempo scrittura file: " + tempo + " sec");
						MGlobal.writeLog("Lunghezza file: " + _fileFromServerLength + " bytes");
						MGlobal.writeLog("Velocita' scrittura file: " + (lunghezzaMB / tempo) + " MB/sec");
					}					
							
				} catch (IOException e) {
					MLogger.write(e);
				}
				break;
				
			case 0x34:
				
				writeLog("ESC_GETDISP_ACQFILECLIENT");
				
				int tipoKit = readByte();

				try {
					ArrayList dispositivi = getDispositiviDiAcquisizione(tipoKit);
					if((dispositivi == null)
							|| (dispositivi.size()==0)) {
						body.delete();
						body.put(0x00);
						dispatcher.send(127, body);							
					}
					else {
						int len = dispositivi.size();
						if(len > 255) len = 255;
						Object[] disp;
						body.delete();
						body.put(len);
						for(int i=0;i<len;i++) {
							disp = (Object[]) dispositivi.get(i);							
							int codiceDisp = ((Integer) disp[0]).intValue();
							String descrDisp = getStringFixedAndPadded((String) disp[1], 50, '\0');
							body.put(codiceDisp);
							body.put(descrDisp);
						}
						dispatcher.send(127, body);											
					}
				}
				catch(Exception ex) {
					writeLog(Log.getStackTraceString(ex));
					String msg = ex.getMessage(); 
					if(msg == null)
						msg = "Errore: " + ex.getClass();
					msg = getStringFixedAndPadded(msg, 255, '\0');
					body.delete();
					body.put(0x00);
					body.put(msg);
					dispatcher.send(127, body);																	
				}				
				break;
				
			case 0x35:
				
				writeLog("ESC_ACQFILECLIENT");
				
				final int codiceDispositivo = readByte();
				final int tipoFile = readByte();

				Thread threadAcqFileClient = new Thread() {
					public void run() {
						eseguiAcquisizioneFile(codiceDispositivo, tipoFile);
					}
				};
				threadAcqFileClient.start(); 
				break;				
				
			default:
				return false;
		}
		return true;
	}		
		
	private boolean _d_C_M() {
		
		String magicButtons;
		
		_co = readByte();
		switch(_co) {
		
			case 0x01:
				
				writeLog("ESC_SETTA_PULSANTI_MAGIC");
				
				magicButtons = readAllAsString();
				if(magicButtons.endsWith("\0\u0001")) {						
					magicButtons = magicButtons.substring(0, magicButtons.length() - 2);
				}
            	setMagicButtons(magicButtons);
				break; 
				
			case 0x02:
				
				writeLog("ESC_SETTA_STORICO_PULSANTI_MAGIC");
				
				magicButtons = readAllAsString();
				if(magicButtons.endsWith("\0\u0001")) {						
					magicButtons = magicButtons.substring(0, magicButtons.length() - 2);
				}
            	setMagicButtonsHistory(magicButtons);
				break;
				
			default:
				return(false);
		}
		return(true);
	}

	private boolean _d_C_MWA_SRV() {
		
		_co = readByte();
		switch(_co) {
		
			case 0x02:
				
				writeLog(_c + " " + _co);
				
				int idWebApp = readByte();
				long idSessione = read4Bytes();
				int ultimoBlocco = readByte();
				
                boolean bOk = true;
	            final MxWebApp.ResponseArgs e = new MxWebApp.ResponseArgs();
	              
				e.iIdWebApp = idWebApp;
				e.lIdSessione = idSessione;
				e.cUltimoBlocco = ultimoBlocco;                				
                try
                {
                  if (MScreen.isFirstMxWebAppResponseMsg(e))
                  {
                    // primo messaggio relativo alla sessione: si scarta il valore
                    // di 4 byte che precede la risposta
                    read4Bytes();
                  }
                }
                catch (Exception exc)
                {
                  bOk = false;
                  MGlobal.writeLogAlways(Log.getStackTraceString(exc));
                }
                final boolean isLastBlock = (ultimoBlocco == 1);
                
                if (bOk)
                {
                  try
                  {
                    byte[] messaggio = readAllAsArray();

                    MScreen.notifyMxWebAppResponseMsg(
                        e,
                        new String(messaggio, "utf-8"),
                        isLastBlock);                                                                            
                  }
                  catch (Exception exc)
                  {
                    MGlobal.writeLogAlways("Eccezione MX_MXWEBAPP_SRV_RISPOSTA: " + Log.getStackTraceString(exc));                  
                    showAlert("MxWebApp", "Errore notifica risposta\n\n" + exc.getMessage() + " (" + exc.getClass() + ")");                  
                  }
                }
                else
                {
                  // the rest of the message is consumed and discarded
                  readAllAsString();
                }					
				break;

		default:
			return(false);
		}
		return(true);
	}		

	private boolean _d_C_Mdi() {
		
		int table;
		int etapa;
		
		_co = readByte();
		switch(_co) {
		
			case 0x03:
				
				writeLog(_c + " " + _co);
				readByte();
				table = readByte();
				etapa = readByte();
				_logMDICommands("ESC_MDI_START_MXRS: type " + table + " num " + etapa);
				_openSessionInServer(table, 2, etapa);
				break;

			case 0x04:
				
				writeLog(_c + " " + _co);
				readByte();
				table = readByte();
				etapa = readByte();
				_logMDICommands("ESC_MDI_START_MX00: type " + table + " num " + etapa);
				_openSessionInServer(table, 3, etapa);
				break;

			case 0x05:
				
				writeLog(_c + " " + _co);
				readByte();
				table = readByte();
				etapa = readByte();
				_logMDICommands("ESC_MDI_START_PRIMO: type " + table + " num " + etapa);
				_openSessionInServer(table, 1, etapa);
				break;

			case 0x07:
				
				writeLog(_c + " " + _co);
				readByte();
				etapa = readByte();
				_logMDICommands("ESC_MDI_STOP_MXRS: " + etapa);
				_closeSessionInServer(etapa, 2);
				break;

			case 0x08:
				
				writeLog(_c + " " + _co);
				readByte();
				etapa = readByte();
				_logMDICommands("ESC_MDI_STOP_MX00: " + etapa);
				_closeSessionInServer(etapa, 3);
				break;

			case 0x09:
				
				writeLog(_c + " " + _co);
				readByte();
				etapa = readByte();
				_logMDICommands("ESC_MDI_STOP_MXPRIMO: " + etapa);
				_closeSessionInServer(etapa, 1);
				break;
		
			default:
				return(false);
		}
		return(true);
	}

	/* Row buffers sized to the screen columns */
	private char charRow[] = new char[MScreen.getMaxColumns()];
	private int modeRow[] = new int[MScreen.getMaxColumns()];
	private int typeRow[] = new int[MScreen.getMaxColumns()];
	private int stampRow[] = new int[MScreen.getMaxColumns()];
	/* Set screen grid has been received */
	private boolean ESC_SET_GRIGLIA_VIDEO_Received = false;
	public int ESC_SET_GRIGLIA_VIDEO_count = 0;
	/* Version notice received */
	private boolean ESC_NOTIFICA_VERSIONI_Received = false;
	/* Parser for @AD commands, created on first use */
	private MxADParser _adParser = null;

	/**
	 * Categoria 2 (amministrazione). len conta cmd + payload; string1 = byte terminati da 0x01.
	 *   MX_PING (2):                  [2, t]  t = 'a' ping, a cui si risponde con il pong [2, 'b'] su tipo 2;
	 *                                 t = 'b' pong (nessuna azione)
	 *   MX_HELLO (11):                [11, testo...]  resto della trama (anche vuoto), solo scritto nella log
	 *   MX_CONVALIDA_SESSIONI (12):   [12, {gettone string1, stato string1} x n]  n >= 0 fino a fine trama;
	 *                                 stato "SI!" ripristinabile -> recoverables (_lo2 invia SID:<primo>),
	 *                                 "DEL" -> gettone cancellato dall'INI, "NO!" nessuna azione
	 *   MX_RICHIESTA_DISCONNETTI_CLIENT (16): [16, testo...]  resto della trama ignorato
	 * MX_HELLO, ESC_NOTIFICA_VERSIONI (cat 127) e MX_CONVALIDA_SESSIONI avviano il login (_lo2); la risposta
	 * MX_LOGIN_PASSWORD (10) [10, esito (1 = ok), separatore, messaggio string1] e' letta da _lo2, non da qui.
	 */
	private boolean _d_C_A() {
		_co = readByte();
		switch (_co) {
		case 2: // MX_PING
			writeLog("MX_PING");
			if (readByte() == 'a') {
				sendPong();
			}
			return true;
		case 11: // MX_HELLO
			writeLog("MX_HELLO " + readAllAsString());
			MX_HELLO_Received = true;
			return true;
		case 12: // MX_CONVALIDA_SESSIONI
			writeLog("MX_CONVALIDA_SESSIONI");
			recoverables.removeAllElements();
			while (myindex < _l - 1) {
				String token = readString();
				String stato = readString();
				writeLog("Gettone " + token + " " + stato);
				if (stato.equals(MCommonDefine.MX_CONVALIDA_SESSIONI_RIPRISTINABILE)) {
					recoverables.addElement(token);
				} else if (stato.equals(MCommonDefine.MX_CONVALIDA_SESSIONI_DA_CANCELLARE)) {
					MSession.deleteToken(token);
				}
			}
			MX_CONVALIDA_SESSIONI_Received = true;
			return true;
		case 16: // MX_RICHIESTA_DISCONNETTI_CLIENT
			writeLog("MX_RICHIESTA_DISCONNETTI_CLIENT " + readAllAsString());
			MX_RICHIESTA_DISCONNETTI_CLIENT_Received = true;
			return true;
		}
		return false;
	}

	/**
	 * Categoria 7 (aggiornamento client).
	 *   1: [1, percorso string1]  installa il pacchetto apk gia' trasferito sul client (categoria 4,
	 *      ESC_SENDFILE_*); il percorso e' convertito come in categoria 4. Risposta su tipo 127:
	 *      [0] installazione avviata, oppure messaggio di errore + 0. L'esito arriva a onActivityResult(4).
	 */
	private boolean _d_C_A_M() {
		_co = readByte();
		if (_co != 1) {
			return false;
		}
		writeLog("AGGIORNAMENTO CLIENT");
		final String fileName = MFileHandler.getInstance().convertName(readString());
		MGlobal.isInsideAutoUpdate = true;
		new Thread() {
			public void run() {
				MIntBuffer buffer = getBuffer();
				buffer.delete();
				try {
					execFile(fileName, true, "application/vnd.android.package-archive", false, true, 4);
					buffer.put(0);
				} catch (Exception e) {
					MGlobal.isInsideAutoUpdate = false;
					MGlobal.writeLogAlways(Log.getStackTraceString(e));
					buffer.put("Impossibile installare l'aggiornamento " + fileName + "\0");
				}
				dispatcher.send(127, buffer);
			}
		}.start();
		return true;
	}

	/**
	 * Categoria 14 (server AD): la trama e' letta da MxADParser
	 */
	private boolean _d_C_AD() {
		_co = readByte();
		if (_adParser == null) {
			_adParser = new MxADParser(this, dispatcher);
		}
		return _adParser._d_C_AD(_c, _co, _l);
	}

	/**
	 * Invia il blocco di login (MX_LOGIN_PASSWORD, tipo 2); la risposta e' letta da _lo2()
	 */
	private void _au(String s) {
		body.delete();
		body.put(10); // MX_LOGIN_PASSWORD
		body.put(s);
		dispatcher.send(2, body);
	}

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
	private MSession session;
	private int _subco;

	private ArrayList<SessionInServer> _sessionsInServer = new ArrayList<SessionInServer>();
	private boolean _send_MX_FINE_LAVORO_ON_ESC_CLOSEPASS = false;
	private boolean ESC_CLOSEPASS_Received = false;
	private boolean ESC_MEX_INTERNO_Received = false;
	private boolean first = true;
	private boolean mPing = false;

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
								ClipboardManager clipboard = (ClipboardManager) MGlobal.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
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
								ClipboardManager clipboard = (ClipboardManager) MGlobal.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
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
		SessionInServer server = i >= 0 ? _sessionsInServer.get(i) : SessionInServer.getNullSession();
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

	private void _closeProgressBarFromServer(int id) {
		final MFileTransferDialog progressBar = _getProgressBarFromServer(id);
		if (progressBar != null) {
			invokeLater(new Runnable() {
				public void run() {
					MGlobal.getActivity().dismissCurrentDialog(progressBar);
				}
			});
			_removeProgressBarFromServer(id);
		}
		else {
			MGlobal.writeLogAlways("closeProgressBarFromServer progressBar con id " + id + " non trovata");
		}
	}

	// the three progress bars the server may open, ids 1 to 3
	private void _createDataStructuresProgressBarsFromServer() {
		if (_progressBarsFromServerArray == null) {
			_progressBarsFromServerArray = new MFileTransferDialog[3];
		}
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

	private Exception _lastReadException;
	private int _lastReadReturnValue;

	private int total;
	private InputStream input=null;
	private int _currentSessionInServerIndex = -1;
	private boolean _isLogMDICommandsEnabled = true;

	public boolean simulateChangeScreenDimension = false;

	public boolean simulateFullHDScreenDimension = true;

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

	private void _closeSessionInServer(int index, int expectedType) {
		if (index < 1 || index > _sessionsInServer.size()) {
			_logMDICommands("Chiusura sessione lato server inesistente: " + index, true);
			return;
		}

		SessionInServer sessionInServer = _sessionsInServer.get(index - 1);
		if (sessionInServer.isNullOrUndefined())
			_logMDICommands("Sessione lato server chiusa in precedenza: " + index, true);
		else if (sessionInServer.type != expectedType)
			_logMDICommands("Tipo chiusura sessione lato server diverso dal previsto (" + sessionInServer.type + " != " + expectedType + ")", true);

		_sessionsInServer.set(index - 1, SessionInServer.getNullSession());
		_currentSessionInServerIndex = _getLastSessionInServerNotNullIndex();

		_logMDICommands("Rimossa sessione lato server: " + index);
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

	/**
	 * Intent che mostra nel browser un file XML con foglio di stile
	 * @param fileNameEscaped	URL (file:) del file
	 * @param localFileName		percorso locale del file
	 */
	private static Intent getIntentForXMLWithStyleSheet(String fileNameEscaped, String localFileName) {
		MGlobal.writeLog("XML con foglio di stile: " + fileNameEscaped);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(MGlobal.getUriFromFile(new File(localFileName)), "application/xhtml+xml");
		return intent;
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
			String fileNameEscaped = Uri.fromFile(new File(fileNameToExec)).toString();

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
			}.init(fileNameEscaped, fileNameToExec));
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

	private String _addressToConnect;
	private int _portToConnect;
	private Thread _threadReadNetwork = null;
	private boolean isPingProgressVisible = false;
	private MFileTransferDialog dialogUploadToServer = null;

	private interface MRunnable extends Runnable {
		Object getReturnValue();
	}

	private String getCommandIdentifier() {
		if (_co != 'T') return "" + _c + " " + _co;
		else return "" + _c + " " + _co + " " + _subco;
	}

	private MIntBuffer getBuffer() {
		return isThreadReadNetwork() ? body : new MIntBuffer();
	}

	private ArrayList getDispositiviDiAcquisizione(int tipoFile) {
		ArrayList dispositivi = new ArrayList();

		//Verifica che il tipo file sia conosciuto
		getMIMETypesFromTipoFile(tipoFile);

		//Dispositivo n. 1: Macchina fotografica
		dispositivi.add(new Object[]{ new Integer(1), "Fotocamera", new Intent() });
		
		//Dispositivo n. 2: Galleria
		dispositivi.add(new Object[]{ new Integer(2), "Galleria", new Intent() });
		
		//Dispositivo n. 3: SD card
		dispositivi.add(new Object[]{ new Integer(3), "Scheda di memoria", new Intent() });
		
		return dispositivi;
	}
	
	private ArrayList getDispositiviDiAcquisizionePerProve(int tipoFile) {
		ArrayList dispositivi = new ArrayList();

		//Verifica che il tipo file sia conosciuto
		getMIMETypesFromTipoFile(tipoFile);

		dispositivi.add(new Object[]{ new Integer(1), "jpg", new Intent() });
		
		dispositivi.add(new Object[]{ new Integer(2), "png", new Intent() });
		
		dispositivi.add(new Object[]{ new Integer(3), "gif", new Intent() });

		dispositivi.add(new Object[]{ new Integer(4), "bmp", new Intent() });

		dispositivi.add(new Object[]{ new Integer(5), "pdf", new Intent() });
		
		return dispositivi;
	}

	private String[] getMIMETypesFromTipoFile(int tipoFile) {
		ArrayList stringMimeTypes = new ArrayList();

		switch (tipoFile) {

		//Tipo file da caricare: 0 = "tutti i tipi", 1 = "immagine"
		case 0:
			stringMimeTypes.add("*/*");
			break;
		case 1:
			stringMimeTypes.add("image/*");
			break;
		default:
			throw new RuntimeException("Tipo file sconosciuto: " + tipoFile);
		}

		return
			(String[]) stringMimeTypes.toArray(new String[]{ });
	}

	private String getMIMETypesFromTipoFileToString(int tipoFile) {
		String[] arrayMimeTypes = getMIMETypesFromTipoFile(tipoFile);

		StringBuffer strMimeTypes = new StringBuffer();
		for (int i = 0; i < arrayMimeTypes.length; i++) {
			if (i != 0) strMimeTypes.append("; ");
			strMimeTypes.append(arrayMimeTypes[i]);
		}
			
		return strMimeTypes.toString();
	}

	private MIntent getIntentDiAcquisizione(int codiceDispositivoDiAcquisizione, int tipoFile) {
		ArrayList dispositiviDiAcquisizione = getDispositiviDiAcquisizione(tipoFile);
		if (codiceDispositivoDiAcquisizione <= 0 ||
			codiceDispositivoDiAcquisizione > dispositiviDiAcquisizione.size()) {
			
			throw new RuntimeException("Codice dispositivo di acquisizione '" + codiceDispositivoDiAcquisizione + "' sconosciuto");
		}
		
		//Questo dispositivo è quello scelto dall'utente
		Object[] dispositivoPrescelto =
			(Object[]) dispositiviDiAcquisizione.get(codiceDispositivoDiAcquisizione - 1);
		
		if (dispositivoPrescelto != null) {
			String nomeDispositivo = (String) dispositivoPrescelto[1];
			if (nomeDispositivo.equalsIgnoreCase("Fotocamera")) {
				MIntent mIntentDispositivoDiAcquisizione = new MIntent();

				Intent invocationIntent = new Intent();
				mIntentDispositivoDiAcquisizione.setInvocationIntent(invocationIntent, 1, "");
				
				invocationIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

				String nomeFileTemporaneo = MFileHandler.getTempDir();
				String nomeFileDaCreare = MFileHandler.getUniqueFilePath(mIntentDispositivoDiAcquisizione.getInvocationIntentRequestNameNoSpaces(), ".jpg");
				String nomeStorageFileTemporaneo = nomeFileTemporaneo + File.separator + nomeFileDaCreare;
				File storageFileTemporaneo = new File(nomeStorageFileTemporaneo);
				Uri uri = MGlobal.getUriFromFile(storageFileTemporaneo);
				invocationIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				if (Build.VERSION.SDK_INT >= 24) {
					invocationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				
				mIntentDispositivoDiAcquisizione.setIsTempFile(true);

				return mIntentDispositivoDiAcquisizione;
			} else if (nomeDispositivo.equalsIgnoreCase("Galleria")) {
				MIntent mIntentDispositivoDiAcquisizione = new MIntent();

				Intent invocationIntent = new Intent();
				mIntentDispositivoDiAcquisizione.setInvocationIntent(invocationIntent, 2, "");
				
				invocationIntent.setAction(Intent.ACTION_PICK);
				invocationIntent.setType("image/*");

				return mIntentDispositivoDiAcquisizione;
			} else if (nomeDispositivo.equalsIgnoreCase("Scheda di memoria")) {
				MIntent mIntentDispositivoDiAcquisizione = new MIntent();

				Intent invocationIntent = new Intent();
				mIntentDispositivoDiAcquisizione.setInvocationIntent(invocationIntent, 3, "");
				
				invocationIntent.setAction(Intent.ACTION_GET_CONTENT);
				if (tipoFile == 1) {
					invocationIntent.setType("image/*");
				} else {
					invocationIntent.setType("*/*");
				}

				return mIntentDispositivoDiAcquisizione;
			} else {
				throw new RuntimeException("Errore con dispositivo di acquisizione '" + codiceDispositivoDiAcquisizione + "'");
			}
		} else {
			throw new RuntimeException("Errore con dispositivo di acquisizione '" + codiceDispositivoDiAcquisizione + "'");
		}
	}

	private String getServerAddress() {
		return _addressToConnect;
	}

	private int getServerPort() {
		return _portToConnect;
	}

	private String getStringFixedAndPadded(String str, int len, char padChar) {
		return getStringFixedAndPadded(str, len, padChar, false);
	}
	
	private String getStringFixedAndPadded(String str, int len, char padChar, boolean justifyRight) {
		char[] strFixed = new char[len];

		//Imposto padChar come carattere di riempimento
		for (int i = 0; i < strFixed.length; i++) {
			strFixed[i] = padChar;
		}
		
		//Imposto str
		int iStart = 0;
		int iEnd = Math.min(strFixed.length, str.length());
		if (justifyRight) {
			iStart = strFixed.length - iEnd;
			iEnd = strFixed.length;
		}
		for (int i = iStart; i < iEnd; i++) {
			strFixed[i] = str.charAt(i - iStart);
		}

		return new String(strFixed);
	}

	private static String getSubPathFromPath(String path, String subPath) {
		if (!isSubPathFromPath(path, subPath))
			throw new RuntimeException("Il path '" + path + "' non inizia con '" + subPath + "'");
		
		return path.substring(subPath.length());
	}

	private MCanvas.Dimension getWindowDimensionInCells(final String title, final String msg) {
		MCanvas.Dimension windowDimensionInCells = new MCanvas.Dimension( 0, 0 );

		try {
			MRunnable runWithReturn = new MRunnable() {
				private Object returnValue = null;

				public Object getReturnValue() {
					return returnValue;
				}
				
				public void run() {
					this.returnValue = m_Canvas.getWindowDimensionInCells(title, msg);
				}
			};
			
			//Valorizzo windowDimensionInCells in modo sincrono
			invokeAndWait(runWithReturn);
			windowDimensionInCells = (MCanvas.Dimension) runWithReturn.getReturnValue();
		} catch (Exception e) {
			MLogger.write(e);
		}
			
		return windowDimensionInCells;
	}
	
	private void invokeLater(Runnable runnable) {
		MobileDeskActivity.m_Activity.runOnUiThread(runnable);
	}

	private void invokeAndWait(Runnable runnable) {
		try {
			Object lock = new Object();
			synchronized (lock) {
				MobileDeskActivity.m_Activity.runOnUiThread(new Runnable() {
					public void run() {
						synchronized (lock) {
							try {
								runnable.run();
							} finally {
								lock.notify();
							}
						}
					}
				});

				lock.wait();
			}
		} catch (Exception e) {
		}
	}

	private Object[] invokeMIntentAndWait(MIntent mIntent) {
		MIntent runningMIntent = MobileDeskActivity.getMIntent();

		Object[] objectReturnValues = new Object[2];

		synchronized (runningMIntent) {
			runningMIntent.setInvocationIntent(mIntent.getInvocationIntent(), mIntent.getInvocationIntentRequestCode(), "");

			MGlobal.getActivity().startActivityForResult(mIntent.getInvocationIntent(), mIntent.getInvocationIntentRequestCode());
				try {
					//Attendo la notifica della valorizzazione del valore di ritorno
					runningMIntent.wait();
					
					objectReturnValues[0] = runningMIntent.getReturnIntentValue();
					objectReturnValues[1] = new Integer(runningMIntent.getReturnIntentResultCode());
					return objectReturnValues;
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
		}
	}

	private static boolean isSubPathFromPath(String path, String subPath) {
		return path.startsWith(subPath);
	}

	private boolean isThreadReadNetwork() {
		return Thread.currentThread() == _threadReadNetwork;
	}
	
	private int[] longToIntArray(long dimensioneFileDaLeggere) {
		int[] bytigiaFileDaLeggere = new int[4];
		bytigiaFileDaLeggere[0] = (int) (dimensioneFileDaLeggere >> 24) & 0xff;
		bytigiaFileDaLeggere[1] = (int) (dimensioneFileDaLeggere >> 16) & 0xff;
		bytigiaFileDaLeggere[2] = (int) (dimensioneFileDaLeggere >> 8) & 0xff;
		bytigiaFileDaLeggere[3] = (int) dimensioneFileDaLeggere & 0xff;
		
		return bytigiaFileDaLeggere;
	}

	private void logCipherSuites(SSLSocket sslsocket) {
		HashMap cipherSuiteMap = new HashMap();
		
		Map enabledMap = new HashMap();
		enabledMap.put("enabled", "true");
		Map supportedMap = new HashMap();
		supportedMap.put("supported", "true");
		HashMap enabledAndSupportedMap = new HashMap();
		enabledAndSupportedMap.put("enabled", "true");
		enabledAndSupportedMap.put("supported", "true");

		String[] enabledCipherSuitesArray = sslSocket.getEnabledCipherSuites();
		for (int i = 0; i < enabledCipherSuitesArray.length; i++) {
			cipherSuiteMap.put(enabledCipherSuitesArray[i], enabledMap);
		}
		
		String[] supportedCipherSuitesArray = sslSocket.getSupportedCipherSuites();
		for (int i = 0; i < supportedCipherSuitesArray.length; i++) {
			if (cipherSuiteMap.containsKey(supportedCipherSuitesArray[i])) {
				cipherSuiteMap.put(supportedCipherSuitesArray[i], enabledAndSupportedMap);
			} else {
				cipherSuiteMap.put(supportedCipherSuitesArray[i], supportedMap);
			}
		}

		//Stampo e conto tutte le suite di cifratura abilitate
		int countEnabledCipherSuite = 0;
		for (int i = 0; i < enabledCipherSuitesArray.length; i++) {
			String cipherSuiteName = enabledCipherSuitesArray[i];
			String cipherSuiteOpenSSLName = getOpenSSLCipherSuiteName(sslsocket, cipherSuiteName);

			MGlobal.writeLog("" + (i + 1) + ". Enabled Cipher Suite: " + cipherSuiteName + " (" + cipherSuiteOpenSSLName + ")");
			countEnabledCipherSuite++;
		}

		//Stampo e conto tutte le suite di cifratura supportate ma non abilitate
		int countSupportedNotEnabledCipherSuite = 0;
		int index = 0;
		for (int i = 0; i < supportedCipherSuitesArray.length; i++) {
			String supportedCipherSuite = supportedCipherSuitesArray[i];

			if (cipherSuiteMap.get(supportedCipherSuite).equals(supportedMap)) {
				String cipherSuiteName = supportedCipherSuite;
				String cipherSuiteOpenSSLName = getOpenSSLCipherSuiteName(sslsocket, cipherSuiteName);
				
				MGlobal.writeLog("" + (countSupportedNotEnabledCipherSuite + 1) + ". Supported (Not Enabled) Cipher Suite: " + cipherSuiteName + " (" + cipherSuiteOpenSSLName + ")");
				countSupportedNotEnabledCipherSuite++;
			}

			index++;
		}

		//Ed infine stampo i conteggi totali delle suite di cifratura abilitate e supportate
		MGlobal.writeLog("MobileDesk", "Total Enabled Cipher Suites: " + countEnabledCipherSuite);
		MGlobal.writeLog("MobileDesk", "Total Supported (Not Enabled) Cipher Suites: " + countSupportedNotEnabledCipherSuite);
		MGlobal.writeLog("MobileDesk", "Total Supported Cipher Suites: " + index);
	}
	
	private String[] filterCipherSuitesByArray(String[] strArray, String[] strsToExclude) {
		ArrayList strArrayNew = new ArrayList();
		ArrayList strsToExcludeList = new ArrayList(Arrays.asList(strsToExclude));
		
		//Filtro strArray escludendo gli elementi in strsToExclude
		for (int i = 0; i < strArray.length; i++) {
			if (!strsToExcludeList.contains(strArray[i])) {
				strArrayNew.add(strArray[i]);
			}
		}
		
		return (String[]) strArrayNew.toArray(new String[] { });
	}

	private String getOpenSSLCipherSuiteName(SSLSocket ssl, String cipherSuiteName) {
		String cipherSuiteOpenSSLName = "";

		try {
			final String pkgNameNativeCrypto = ssl.getClass().getPackage().getName();

			final Map map1 =
				(Map) MCanvas.getFieldValue(
					new Object(),
					Class.forName(pkgNameNativeCrypto + "." + "NativeCrypto"),
					"STANDARD_TO_OPENSSL_CIPHER_SUITES"
				);
			
			cipherSuiteOpenSSLName = (String) map1.get(cipherSuiteName);
			String cipherSuiteCode = getCipherSuiteCode(ssl, cipherSuiteName);
			cipherSuiteOpenSSLName += " " + cipherSuiteCode;
		} catch (Exception e) {
			cipherSuiteOpenSSLName = "";
		}
		
		return cipherSuiteOpenSSLName;
	}
	
	private String getCipherSuiteCode(SSLSocket ssl, String cipherSuiteName) {
		String cipherSuiteCode = "";

		try {
			final String pkgNameNativeCrypto = ssl.getClass().getPackage().getName();

			final Map map1 =
				(Map) MCanvas.getFieldValue(
					new Object(),
					Class.forName(pkgNameNativeCrypto + "." + "CipherSuite"),
					"SUITES_BY_NAME"
				);
			
			Object mapObject = map1.get(cipherSuiteName);
			
			byte[] mapObjectCipherSuiteCode =
				(byte[]) MCanvas.getFieldValue(
					mapObject,
					null,
					"cipherSuiteCode"
				);
			
			cipherSuiteCode += "0x";
			for (int i = 0; i < mapObjectCipherSuiteCode.length; i++) {
				cipherSuiteCode += String.format("%02X", mapObjectCipherSuiteCode[i] & 0xFF);
			}
		} catch (Exception e) {
			cipherSuiteCode = "";
		}
		
		return cipherSuiteCode; 
	}

	private void logSocketState(String title) {
		Log.d("MobileDesk", "--- " + title + " ---");
		if (socket != null) {
			Log.d("MobileDesk", "socket isClosed: " + socket.isClosed());
			Log.d("MobileDesk", "socket isConnected: " + socket.isConnected());
			Log.d("MobileDesk", "socket isBound: " + socket.isBound());
		}
		
		if (sslSocket != null) {
			Log.d("MobileDesk", "sslSocket isClosed: " + sslSocket.isClosed());
			Log.d("MobileDesk", "sslSocket isConnected: " + sslSocket.isConnected());
			Log.d("MobileDesk", "sslSocket isBound: " + sslSocket.isBound());
		}
		Log.d("MobileDesk", "--------------------");
	}

	private void logProtocols(SSLSocket sslsocket) {
		try {
			HashMap enabledProtocolMap = new HashMap();
			
			Map enabledMap = new HashMap();
			enabledMap.put("enabled", "true");
			Map supportedMap = new HashMap();
			supportedMap.put("supported", "true");
			HashMap enabledAndSupportedMap = new HashMap();
			enabledAndSupportedMap.put("enabled", "true");
			enabledAndSupportedMap.put("supported", "true");
	
			String[] enabledProtocolsArray = sslsocket.getEnabledProtocols();
			for (int i = 0; i < enabledProtocolsArray.length; i++) {
				enabledProtocolMap.put(enabledProtocolsArray[i], enabledMap);
			}
			
			String[] supportedProtocolsArray = sslsocket.getSupportedProtocols();
			for (int i = 0; i < supportedProtocolsArray.length; i++) {
				if (enabledProtocolMap.containsKey(supportedProtocolsArray[i])) {
					enabledProtocolMap.put(supportedProtocolsArray[i], enabledAndSupportedMap);
				} else {
					enabledProtocolMap.put(supportedProtocolsArray[i], supportedMap);
				}
			}
	
			//Stampo e conto tutti i protocolli abilitati
			int countEnabledProtocol = 0;
			for (int i = 0; i < enabledProtocolsArray.length; i++) {
				String enabledProtocol = enabledProtocolsArray[i];
	
				MLogger.write("" + (i + 1) + ". Enabled Protocol: " + enabledProtocol);
				countEnabledProtocol++;
			}
	
			//Stampo e conto tutti i protocolli supportati ma non abilitati
			int countSupportedNotEnabledProtocol = 0;
			for (int i = 0; i < supportedProtocolsArray.length; i++) {
				String supportedProtocol = supportedProtocolsArray[i];
				if (enabledProtocolMap.get(supportedProtocol).equals(supportedMap)) {
					MLogger.write("" + (countSupportedNotEnabledProtocol + 1) + ". Supported (Not Enabled) Protocol: " + supportedProtocol);
					countSupportedNotEnabledProtocol++;
				}
			}
	
			//Ed infine stampo i conteggi totali dei protocolli abilitati e supportati
			MLogger.write("Total Enabled Protocols: " + countEnabledProtocol);
			MLogger.write("Total Supported (Not Enabled) Protocols: " + countSupportedNotEnabledProtocol);
			MLogger.write("Total Supported Protocols: " + supportedProtocolsArray.length);
		} catch (Exception e) {
			MGlobal.writeLogAlways(e);
		}
	}

	private void logSecurityProviders(String securityProvidersServiceType) {
		Provider[] securityProviders = Security.getProviders();
		
		for (int i = 0; i < securityProviders.length; i++) {
			Provider securityProvider = securityProviders[i];
			
			final String securityProviderName = securityProvider.getName();
			final double securityProviderDouble = securityProvider.getVersion();
			final String securityProviderInfo = securityProvider.getInfo();
			final Class securityProviderClass = securityProvider.getClass();
			
			MGlobal.writeLog("Security Provider " + (i + 1) + ": " + securityProviderName + " " + securityProviderDouble + " " + securityProviderInfo + " " + securityProviderClass);
			
			Set securityProviderServicesSet = (Set) securityProvider.getServices();
			Provider.Service[] securityProviderServicesArray = (Provider.Service[]) securityProviderServicesSet.toArray(new Provider.Service[] { });
			for (int j = 0; j < securityProviderServicesArray.length; j++) {
				Provider.Service securityProviderService = securityProviderServicesArray[j];
				if (securityProvidersServiceType == null || securityProvidersServiceType.length() == 0 || securityProviderService.getType().equals(securityProvidersServiceType)) {
					final String securityProviderServiceType = securityProviderService.getType();
					final String securityProviderServiceAlgorithm = securityProviderService.getAlgorithm();
					final String securityProviderServiceClassName = securityProviderService.getClassName();
					
					MGlobal.writeLog("   Security Provider Service " + (j + 1) + ": type = " + securityProviderServiceType + " algorithm = " + securityProviderServiceAlgorithm + " className = " + securityProviderServiceClassName);
				}
			}
		}
	}

	private void getFile(final String nomeFile, boolean checkExists, boolean checkIsCanWrite) {
		MIntBuffer buffer = getBuffer();
		
		File file = new File(MFileHandler.getInstance().convertName(nomeFile));

		//Controllo se e' possibile leggere il file
		boolean isCanRead = file.canRead();
		boolean isCanWrite = file.canWrite();
		if (!isCanRead && checkExists || (!isCanRead || !isCanWrite) && !checkExists || file.isDirectory()) {
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append("Impossibile accedere al file ");
			strBuffer.append(nomeFile);
			strBuffer.append('\u0000');

			buffer.delete();
			buffer.put(strBuffer.toString());
			dispatcher.send(127, buffer);
		} else {
			BufferedInputStream in = null;
			try {
			    in = new BufferedInputStream(new FileInputStream(file));

		    	final int leBuffer = 5*1024;
			    
			    long myTime1 = System.currentTimeMillis();
			    if (debugTransferFile) {
					MGlobal.writeLog("Inizio lettura file: " + myTime1 + " msec");
			    }
			    
				final long dimFile = file.length();

				//Mostro la progressbar all'utente
				invokeLater(new Runnable() {
					public void run() {
						dialogUploadToServer = new MFileTransferDialog(MGlobal.getContext());
						dialogUploadToServer.setMaxLongValue(dimFile);
	   					dialogUploadToServer.setMessage("Trasferimento file sul server");
						
						MGlobal.getActivity().showCurrentDialog(dialogUploadToServer);
					}
				});

				//Invio la lunghezza del file da leggere, preceduta da uno zero
				int[] bytesToBeSent = new int[]{
					0,
					(int) dimFile >> 24 & 0xff,
					(int) dimFile >> 16 & 0xff,
					(int) dimFile >> 8 & 0xff,
					(int) dimFile & 0xff
				};

				buffer.delete();
				buffer.put(bytesToBeSent);
				
				dispatcher.send(127, buffer);
				
				//Ora posso inviare il contenuto del file
				int dimIntera = (int) (dimFile/leBuffer);
				int resto = (int) (dimFile%leBuffer);
				
				for (int i = 0; i < dimIntera; i++) {
					buffer.delete();
					for (int j = 0; j < leBuffer; j++) {
						int appoggioInt = in.read();
						buffer.put(appoggioInt);
					}
					dispatcher.send(127, buffer);
					
					//Mostro la progressbar all'utente
					final int progressoLongValue = i*leBuffer;
					invokeLater(new Runnable() {
						public void run() {
	    					dialogUploadToServer.setProgressLongValue((long) progressoLongValue);
						}
					});
				}
				if (resto != 0) {
					buffer.delete();
					for (int j = 0; j < resto; j++) {
						buffer.put(in.read());
					}
					dispatcher.send(127, buffer);
				}

				//Mostro la progressbar all'utente
				final int progressoLongValueAppoggio = dimIntera*leBuffer + resto;
				invokeLater(new Runnable() {
					public void run() {
						dialogUploadToServer.setProgressLongValue((long) progressoLongValueAppoggio);
					}
				});
				in.close();

				long myTime2 = System.currentTimeMillis();
				long tempoLetturaSint = (long) (myTime2 - myTime1)/1000;
				double lunghezzaFile = dimFile/1048576L;
				if (debugTransferFile) {
					MGlobal.writeLog("Fine lettura file: " + myTime2 + " msec");
					MGlobal.writeLog("Tempo lettura file: " + tempoLetturaSint + " sec");
					MGlobal.writeLog("Lunghezza file: " + dimFile + " bytes");
					MGlobal.writeLog("Velocita' lettura file: " + lunghezzaFile/tempoLetturaSint + " MB/sec");
				}

		    	//Nascondo la progressbar
				invokeLater(new Runnable() {
					public void run() {
						MGlobal.getActivity().dismissCurrentDialog(dialogUploadToServer);
						dialogUploadToServer = null;
					}
				});

				//Invio zero byte di chiusura
				buffer.delete();
				dispatcher.send(127, buffer);
			} catch (FileNotFoundException e) {
				StringBuffer strBuffer = new StringBuffer();
				strBuffer.append("Impossibile accedere al file ");
				strBuffer.append(nomeFile);
				strBuffer.append('\u0000');

				buffer.delete();
				buffer.put(e.getMessage() + '\u0000');
				dispatcher.send(127, buffer);
			} catch (IOException e) {
				MLogger.write(e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				//Divento certo che la progressbar sia rimossa
				invokeLater(new Runnable() {
					public void run() {
						if (dialogUploadToServer != null) {
							MGlobal.getActivity().dismissCurrentDialog(dialogUploadToServer);
							dialogUploadToServer = null;
						}
					}
				});
		}
		}
	}

	private String getFileNameFromPath(String nomeFileCompleto) {
		int posLastDirSep = -1;
		for (int i = 0; i < nomeFileCompleto.length(); i++) {
			if (nomeFileCompleto.charAt(i) == File.separatorChar) {
				posLastDirSep = i;
			}
		}
		
		String nomeFile = nomeFileCompleto;
		if (posLastDirSep != -1) {
			nomeFile = nomeFileCompleto.substring(posLastDirSep + 1, nomeFileCompleto.length());
		}
		
		return nomeFile;
	}

	//Nasconde una progress bar di una lunga operazione
	private void hidePingProgress() {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.hidePingProgress();
				
				isPingProgressVisible = false;
			}
		});
	}

	private void moveCaret(final int x, final int y) {
		invokeLater(new Runnable() {
			public void run() {
				m_Canvas.moveCaret(x, y);
			}
		});
	}

	private void exec_ls_command(String nomeDirectory) {
		Process logcatProcess = null;
		BufferedReader bufferedReader = null;
		String nomeComandoDaEseguire = "ls -l -R " + nomeDirectory;
		try {
	        logcatProcess = Runtime.getRuntime().exec(nomeComandoDaEseguire);
	        MGlobal.writeLog("Esecuzione " + nomeComandoDaEseguire);

			bufferedReader = new BufferedReader(new InputStreamReader(
					logcatProcess.getInputStream()));
	
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				MGlobal.writeLog('\n' + line);
			}
			
			logcatProcess.waitFor();
		} catch (Exception e) {
            //ignore
		}
	}

	private void exec_ls_command_on_dir_install() {
		exec_ls_command("/data/data/com.brileria");
	}

	private void exec_ls_command_on_dir_root() {
		exec_ls_command("/");
	}

	private void exec_ls_command_on_dir_sdcard() {
		exec_ls_command("/mnt/sdcard/sm.brileria.mobiledesk");
	}

	private void exec_id_command() {
		String nomeComandoDaEseguire = "id";

		Process logcatProcess = null;
		BufferedReader bufferedReader = null;
		try {
			logcatProcess = Runtime.getRuntime().exec(nomeComandoDaEseguire);
		
			bufferedReader = new BufferedReader(new InputStreamReader(
					logcatProcess.getInputStream()));
	
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				MGlobal.writeLog('\n' + line);
			}
			
			logcatProcess.waitFor();
		} catch (Exception e) {
            //ignore
		}
	}


	private boolean ESC_OPENPASS_Received = false;
	private boolean isFirstESC_OPENPASS = true;
	private boolean MX_RICHIESTA_DISCONNETTI_CLIENT_Received = false;
	private boolean MX_HELLO_Received = false;
	private boolean MX_CONVALIDA_SESSIONI_Received = false;

	/**
	 * Buffer per la costruzione di stringhe
	 */
	private MStringBuffer _buffer = new MStringBuffer(1024);
	private int myindex;
	private boolean isSSL = false;

	private Timer _readTimer = null;
	private PingHandler mPingHandler = null;
	private int mPingWithoutRead = 0;
	private boolean _checkMaxPingWithoutRead = true;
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
			if (c == -1) {
				throw new RuntimeException("Il server ha chiuso la connessione");
			}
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

	/**
	 * Utilizzato per il controllo del Thread per
	 * l'invio dei Ping al Server.
	 */
	private Thread _threadPing = null;

	private boolean _isMxServer = false;
	private boolean _isConnectionToServerNotRecognized = false;
	/**
	 * The default of 2 is restored by setMaxPingWithoutRead after a WebView wait.
	 */
	private int _maxPingWithoutRead = 2;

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
		int res = MGlobal.application.showConfirmDialog(title, msg);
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
