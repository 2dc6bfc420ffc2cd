package net.brileria.mobiledesk;

import android.util.Log;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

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

}
