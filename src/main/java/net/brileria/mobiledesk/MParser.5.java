package net.brileria.mobiledesk;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.SSLSocket;

public class MParser extends Thread {
	private String _addressToConnect;
	private int _c;
	private int _co;
	private int _portToConnect;
	private int _subco;
	private MCanvas m_Canvas = null;
	private OutputStream os = null;
	private Thread _threadReadNetwork = null;
	private MIntBuffer body = new MIntBuffer(65535);
	private MDispatcher dispatcher = null;
	private Socket socket = null;
	private SSLSocket sslSocket = null;
	private boolean isPingProgressVisible = false;
	private boolean debugTransferFile = false;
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
							runnable.run();
							lock.notify();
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
			try {
			    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));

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

}
