package net.brileria.mobiledesk;

import android.webkit.JavascriptInterface;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe per la gestione delle WebApp di Millennium.
 */
public class MxWebApp
{
	
	//===> INNER CLASS
	
	/**
	 * Handler per la gestione dell'elenco delle {@link MxWebApp WebApp} in esecuzione.<br/>
	 */
	public static class MxWebAppHandler
	{
		/**
		 * Costruttore di default.
		 */
		public MxWebAppHandler()
		{
			super();
		}
		
		/**
		 * Aggiunge l'istanza di {@link MxWebApp WebApp} specificata all'elenco
		 * delle {@link MxWebApp WebApp} in esecuzione.<br/>
		 * 
		 * @param mxWebApp
		 *            istanza di {@link MxWebApp WebApp} da aggiungere
		 */
		public void addMxWebApp(MxWebApp mxWebApp)
		{
			// Ids start at 1 and the counter never goes down, so an id is not reused after its
			// instance is removed. The map key is a boxed Long, so lookups must pass a long; an
			// Integer of the same value does not match.
			MxWebApp._howManyInstances++;
			mxWebApp._idInstance = MxWebApp._howManyInstances;
			MxWebApp._instances.put(mxWebApp._idInstance, mxWebApp);
			logMxWebApps("after add");
			return;
		}
		
		/**
		 * Cerca l'istanza di {@link MxWebApp WebApp} con {@code idClass} e
		 * {@code background} specificati nell'elenco delle {@link MxWebApp
		 * WebApp} in esecuzione.<br/>
		 * 
		 * @param idClass
		 *            id della classe dell'istanza di {@link MxWebApp WebApp}
		 *            ricercata
		 * 
		 * @param background
		 *            flag di background dell'istanza di {@link MxWebApp WebApp}
		 *            ricercata
		 * 
		 * @return l'istanza di {@link MxWebApp WebApp} cercata, se esiste,
		 *         {@code null} altrimenti
		 */
		public MxWebApp findMxWebApp(int idClass, boolean background)
		{
			// HashMap iteration order is unspecified. When several instances match, the one
			// returned is the first in hash order, not necessarily the oldest.
			Object[] instKeys = MxWebApp._instances.keySet().toArray();
			MxWebApp mxWebApp = null;
			
			for (int i = 0; i < instKeys.length; i++)
			{
				mxWebApp = (MxWebApp)MxWebApp._instances.get(instKeys[i]);
				
				if (mxWebApp._idwebapp == idClass && mxWebApp._background == background) return mxWebApp;
			}
			
			mxWebApp = null;
			return mxWebApp;
		}
		
		/**
		 * Restituisce l'elenco delle istanze di {@link MxWebApp WebApp} in esecuzione.<br/>
		 * <b>N.B.</b> Il metodo non duplica l'elenco:<br/>
		 * eventuali modifiche si riflettono sulle istanze in esecuzione.<br/>
		 * 
		 * @return l'elenco delle istanze di {@link MxWebApp WebApp} in
		 *         esecuzione
		 */
		public HashMap getInstances()
		{
			return MxWebApp._instances;
		}
		
		/**
		 * Cerca l'istanza di {@link MxWebApp WebApp} con {@code id} specificato
		 * nell'elenco delle {@link MxWebApp WebApp} in esecuzione.<br/>
		 * 
		 * @param id
		 *            id dell'istanza di {@link MxWebApp WebApp} ricercata
		 * 
		 * @return l'istanza di {@link MxWebApp WebApp} cercata, se esiste,
		 *         {@code null} altrimenti
		 */
		public MxWebApp getMxWebApp(long id)
		{
			MxWebApp mxWebApp = (MxWebApp)MxWebApp._instances.get(id);
			
			if (mxWebApp == null) return null;
			else return mxWebApp;
		}
		
		/**
		 * Cerca l'istanza di {@link MxWebApp WebApp} in foreground nell'elenco
		 * delle {@link MxWebApp WebApp} in esecuzione.<br/>
		 * 
		 * @return l'istanza di {@link MxWebApp WebApp} in foreground, se
		 *         esiste, {@code null} altrimenti
		 */
		public MxWebApp getMxWebAppForeground()
		{
			// Returns the first foreground instance in hash order, or null when every instance is
			// in background or the map is empty.
			Object[] instKeys = MxWebApp._instances.keySet().toArray();
			MxWebApp mxWebApp = null;
			
			for (int i = 0; i < instKeys.length; i++)
			{
				mxWebApp = (MxWebApp)MxWebApp._instances.get(instKeys[i]);
				
				if (mxWebApp.isForeground()) return mxWebApp;
			}
			
			mxWebApp = null;
			return mxWebApp;
		}
		
		/**
		 * Cerca l'istanza di {@link MxWebApp WebApp} visualizzata
		 * nell'elenco<br/>
		 * delle {@link MxWebApp WebApp} in esecuzione.<br/>
		 * 
		 * @return l'istanza di {@link MxWebApp WebApp} visualizzata, se esiste,
		 *         {@code null} altrimenti
		 */
		public MxWebApp getMxWebAppVisible()
		{
			// isVisible() reads one activity-wide flag and does not look at the instance, so the
			// instance must also be in foreground and have its own browser shown on screen.
			Object[] instKeys = MxWebApp._instances.keySet().toArray();
			MxWebApp mxWebApp = null;
			
			for (int i = 0; i < instKeys.length; i++)
			{
				mxWebApp = (MxWebApp)MxWebApp._instances.get(instKeys[i]);
				
				if (mxWebApp.isVisible() && mxWebApp.isForeground() && mxWebApp._webView != null && mxWebApp._webView.getBrowser().isShown()) return mxWebApp;
			}
			
			mxWebApp = null;
			return mxWebApp;
		}
		
		/**
		 * Rimuove l'istanza di {@link MxWebApp WebApp} con {@code id}
		 * specificato dall'elenco delle {@link MxWebApp WebApp} in esecuzione.<br/>
		 * 
		 * @param id
		 *            id dell'istanza di {@link MxWebApp MxWebApp} da rimuovere
		 */
		public void removeMxWebApp(long id)
		{			
			// An unknown id leaves the map unchanged.
			MxWebApp mxWebApp = (MxWebApp)MxWebApp._instances.get(id);
			
			if (mxWebApp != null)
			{
				MxWebApp._instances.remove(id);
			}
			
			logMxWebApps("after remove");
			
			return;
		}
		
		private void logMxWebApps(String lab)
		{
			return;
		}
	}
	//<=== MxWebAppHandler
	
	/**
	 * Classe di supporto per la gestione degli argomenti della WebApp.<br/>
	 */
	public static class Args
	{
		/**
		 * Id della WebApp.
		 */
		public int iIdWebApp = 0;
		
		/**
		 * Flag WebApp per PassApp.
		 */
		public boolean bWebAppPassApp = false;
		
		/**
		 * Url relativo alla WebApp.
		 */
		public String cStrUrl;
		
		/**
		 * Flag Se abiliato debug per WebApp.
		 */
		public boolean bAbilDebug = false;
		
		/**
		 * Estensione del file Js della WebApp.
		 */
		public String cEstJs;
		
		/**
		 * Flag Se attendere termine processo.
		 */
		public boolean bAttendiTermine = false;
		
		/**
		 * Id della eventuale figlia mexaldesk (3: WebApp in background).
		 */
		public int iFigliaMxDesk;
		
		/**
		 * Flag WebApp per Millennium.
		 */
		public boolean bMxWebAppSrv = false;
		
		/**
		 * Costruttore di default.
		 */
		public Args()
		{
			super();
		}
		
		@Override
		public String toString()
		{
			String strTmp = this.getClass().getSimpleName() + ": {" ;
			strTmp += "iIdWebApp: " + this.iIdWebApp;
			strTmp += ", bWebAppPassApp: " + this.bWebAppPassApp;
			strTmp += ", cStrUrl: " + this.cStrUrl;
			strTmp += ", cEstJs: " + this.cEstJs;
			strTmp += ", bAttendiTermine: " + this.bAttendiTermine;
			strTmp += ", iFigliaMxDesk: " + this.iFigliaMxDesk;
			strTmp += ", bMxWebAppSrv: " + this.bMxWebAppSrv;
			strTmp += ", bAbilDebug: " + this.bAbilDebug;
			strTmp += "}";
			
			return strTmp;
		}
	}
	//<=== Args
	
	/**
	 * Classe per i canali di comunicazione tra un'istanza di MxWebApp e l'istanza di MScreen che l'ha invocata.
	 */
	public static abstract class ChannelCallback implements Runnable
	{
		/**
		 * One instance is reused for every message on its channel. The parameters keep their last
		 * values until the next setter call, and run() is expected to read them.
		 */
		private int		_intParam;
		private String	_stringParam;
		
		/**
		 * Only one parameter is meaningful at a time; every setter clears both before storing its
		 * own.
		 */
		private void _resetParam()
		{
			this._stringParam = null;
			this._intParam = 0;
			return;
		}

		/**
		 * Restituisce il parametro intero del canale di comunicazione.<br/>
		 * 
		 * @return il parametro intero del canale di comunicazione
		 */
		public int getIntParam()
		{
			return this._intParam;
		}
		
		/**
		 * Restituisce il parametro stringa del canale di comunicazione.<br/>
		 * 
		 * @return il parametro stringa del canale di comunicazione
		 */
		public String getStringParam()
		{
			return this._stringParam;
		}
		
		/**
		 * Imposta il parametro intero del canale di comunicazione.<br/>
		 * <b>N.B.</b> L'impostazione del parametro intero azzera il parametro stringa:<br/>
		 * la valorizzazione del parametro stringa deve essere successiva a quella del parametro intero.
		 * 
		 * @param intParam il parametro intero del canale di comunicazione
		 */
		public void setIntParam(int intParam)
		{
			this._resetParam();
			this._intParam = intParam;
			return;
		}
		
		/**
		 * Imposta il parametro stringa del canale di comunicazione.<br/>
		 * <b>N.B.</b> L'impostazione del parametro stringa azzera il parametro intero:<br/>
		 * la valorizzazione del parametro intero deve essere successiva a quella del parmetro stringa.
		 * 
		 * @param stringParam il parametro stringa del canale di comunicazione
		 */
		public void setStringParam(String stringParam)
		{
			this._resetParam();
			this._stringParam = stringParam;
			return;
		}
	}
	//<=== ChannelCallback
	
	/**
	 * Classe di supporto per la gestione dell'oggetto {@code Java} {@code Javascript}.
	 */
	public class MxWebAppJS
	{
		private int _countSendMessage = 0;
		private int _countNotifyResponse = 0;
		private int _countNotifyRequest = 0;
		
		private boolean _logSendMessage = false;
		
		/**
		 * Costruttore di default.
		 */
		public MxWebAppJS() {}
		
		private void _sendMessage(String msg, boolean withVideo)
		{
			if (withVideo) MxWebApp.this.sendMessageWithVideo(msg);
			else MxWebApp.this.sendMessage(msg);
			
			// Counters and logging run only while _logSendMessage is true. The message is cut to
			// its first 50 characters.
			if (this._logSendMessage)
			{
				this._countSendMessage++;
				MxWebApp.this.log("sendMessage: " + this._countSendMessage);
				
				if (msg.length() > 50) MxWebApp.this.log("sendMessage: " + msg.substring(0, 50));
				else MxWebApp.this.log("sendMessage: " + msg);
			}
			
			return;
		}
		
		/**
		 * Richiede di chiudere la WebApp.<br/>
		 */
		@JavascriptInterface
		public void close()
		{
			MxWebApp.this.closeWindow("close");
			
			return;
		}
		
		/**
		 * Forza la chiusura della WebApp, se non è PassBuilder.<br/>
		 */
		@JavascriptInterface
		public void forceCloseWindow() {
			MxWebApp.this.forceCloseWindow();
			
			return;
		}
		
		/**
		 * Prepara la risorsa dell'icona in formato stringa {@code dataUrl},
		 * leggibile con {@link #getIconResponseString()}.<br/>
		 * 
		 * @param idIcon id dell'icona
		 * @param enabled stato dell'icona: abilitata ({@code true}), disabilitata ({@code false})
		 * @param virtualKey tasto Mexal associato all'icona
		 */
		@JavascriptInterface
		public void getIcon(int idIcon, boolean enabled, String virtualKey) {
			MxWebApp.this.getIcon(idIcon, enabled, virtualKey);
			
			return;
		}
		
		/**
		 * Prepara la risorsa dell'icona in formato stringa {@code dataUrl},
		 * leggibile con {@link #getIconResponseString()}.<br/>
		 * 
		 * @param name nome dell'icona
		 * @param enabled stato dell'icona: abilitata ({@code true}), disabilitata ({@code false})
		 * @param virtualKey tasto Mexal associato all'icona
		 */
		@JavascriptInterface
		public void getIconByString(String name, boolean enabled, String virtualKey) {
			MxWebApp.this.getIconByString(name, enabled, virtualKey);
			
			return;
		}
		
		/**
		 * Restituisce la stringa di risposta all'esecuzione del metodo Javascript
		 * {@code 'MxWebAppJS.getIcon(...);'}.<br/>
		 * 
		 * @return la stringa di stringa di risposta all'esecuzione del metodo Javascript
		 */
		@JavascriptInterface
		public String getIconResponseString() {
			String iconResponse = MxWebApp.this.getIconResponseString();
			
			return iconResponse;
		}
		
		/**
		 * Restituisce sempre {@code null}.<br/>
		 * 
		 * @return {@code null}
		 */
		@JavascriptInterface
		public MxWebApp getMxWebApp()
		{
			MxWebApp mxWebApp = null;
			
			return mxWebApp;
		}
		
		/**
		 * Restituisce la stringa di richiesta, in formato {@code jsonString} nel
		 * seguente esempio:
		 * <p>
		 * {@code … }<br/>
		 * {@code {}<br/>
		 * {@code    "Message":""}<br/>
		 * {@code    "NomeCollage": "collage"}<br/>
		 * {@code    "Etichetta": "etich"}<br/>
		 * {@code    "Data": … }<br/>
		 * {@code    }<br/>
		 * {@code }<br/>
		 * {@code …}<br/>
		 * </p>
		 * 
		 * @return la stringa di richiesta in formato Javascript {@code jsonString}
		 */
		@JavascriptInterface
		public String getNotifyRequest()
		{
			String str = MxWebApp.this.getNotifyRequest();
			
			if (this._logSendMessage)
			{
				this._countNotifyRequest++;
				MxWebApp.this.log("getNotifyRequest: " + Thread.currentThread());
				MxWebApp.this.log("getNotifyRequest: " + this._countNotifyRequest);
			}
			return str;
		}
		
		/**
		 * Restituisce la stringa di risposta, in formato {@code jsonString} nel
		 * seguente esempio:
		 * <p>
		 * {@code … }<br/>
		 * {@code {}<br/>
		 * {@code    "NomeCollage": "collage"}<br/>
		 * {@code    "Etichetta": "etich"}<br/>
		 * {@code    "Message":""}<br/>
		 * {@code    "Data": … }<br/>
		 * {@code    "Error": … }<br/>
		 * {@code    }<br/>
		 * {@code }<br/>
		 * {@code …}<br/>
		 * </p>
		 * 
		 * @return la stringa di risposta in formato Javascript {@code jsonString}
		 */
		@JavascriptInterface
		public String getNotifyResponse()
		{
			String str = MxWebApp.this.getNotifyResponse();
			
			if (this._logSendMessage)
			{
				this._countNotifyResponse++;
				MxWebApp.this.log("getNotifyResponse: " + Thread.currentThread());
				MxWebApp.this.log("getNotifyResponse: " + this._countNotifyResponse);
			}
			return str;
		}
		
		/**
		 * Restituisce la chiave di configurazione della soft input mode.<br/>
		 * 
		 * @return la chiave di configurazione della soft input mode
		 */
		@JavascriptInterface
		public int getSoftInputMode() {
			
			return MxWebApp.this.getSoftInputMode();
		}

		/**
		 * Restituisce la stringa xml tema della WebApp.<br/>
		 * 
		 * @return la stringa xml tema della WebApp
		 */
		@JavascriptInterface
		public String getThemeXmlString()
		{
			String themeXmlString = MxWebApp.this.getThemeXmlString();
			
			return themeXmlString;
		}
		
		/**
		 * Invia dalla WebApp un messaggio sul canale {@code CALLBACK_SEND_WEBAPP_MESSAGE}.<br/>
		 *  
		 * @param jsonString la stringa {@code jsonString}, ovvero una stringa
		 *                   con dati in notazione JSON ({@code JavaScript Object Notation})
		 */
		@JavascriptInterface
		public void sendMessage(String jsonString)
		{
			this._sendMessage(jsonString, false);
			
			return;
		}
		
		/**
		 * Invia dalla WebApp un messaggio sul canale {@code CALLBACK_SEND_WEBAPP_MESSAGE_WITH_VIDEO}.<br/>
		 * 
		 * @param jsonString la stringa {@code jsonString}, ovvero una stringa
		 *                   con dati in notazione JSON ({@code JavaScript Object Notation})
		 */
		@JavascriptInterface
		public void sendMessageWithVideo(String jsonString)
		{
			this._sendMessage(jsonString, true);
			
			return;
		}
		
		/** Trasmette una risposta sul canale {@code CALLBACK_SEND_WEBAPP_RESPONSE}.<br/> */
		@JavascriptInterface
		public void sendResponse(String ignored)
		{
			MxWebApp.this.sendResponse(ignored);
			
			return;
		}
		
		/**
		 * Notifica che la WebApp è pronta.<br/>
		 */
		@JavascriptInterface
		public void setReady()
		{
			MxWebApp.this.sendReady();
			return;
		}
		
		/**
		 * Imposta il titolo dell'interfaccia utente.<br/>
		 * 
		 * @param title il titolo dell'interfaccia utente
		 * @param enabled flag di abilitazione (non utilizzato)
		 */
		@JavascriptInterface
		public void setTitle(String title, boolean enabled)
		{
			MxWebApp.this.setTitle(title, enabled);
			
			return;
		}
		
		@Override
		@JavascriptInterface
		public String toString()
		{
			return super.toString();
		}
	}//<=== MxWebAppJS

	/**
	 * Classe di supporto per la gestione degli argomenti di terminazione della WebApp.<br/>
	 */
	public static class CloseArgs
	{
		/**
		 * Id della WebApp.
		 */
		public int iIdWebApp = 0;
		
		/**
		 * Id di sessione.<br/>
		 */
		public long lIdSessione = 0;
		
		/**
		 * Flag WebApp in background.<br/>
		 */
		public boolean bWebAppBackground = false;
		
		/**
		 * Costruttore di default.
		 */
		public CloseArgs()
		{
			super();
		}
		
		@Override
		public String toString()
		{
			String strTmp = this.getClass().getSimpleName() + ": {" ;
			strTmp += "iIdWebApp: " + this.iIdWebApp;
			strTmp += ", lIdSessione: " + this.lIdSessione;
			strTmp += ", bWebAppBackground: " + this.bWebAppBackground;
			strTmp += "}";
			
			return strTmp;
		}
		
	}
	//<=== CloseArgs
	
	/**
	 * Classe di supporto per la gestione degli argomenti di richiesta messagio
	 *  o risposta da elaborare.<br/>
	 */	
	public static class ResponseRequestArgs
	{
		/**
		 * Id della WebApp.
		 */
		public int iIdWebApp = 0;
		
		/**
		 * Id di sessione.<br/>
		 */
		public long lIdSessione = 0;
		
		/**
		 * Indice dell'ultimo blocco.<br/>
		 */
		public int cUltimoBlocco = 0;
		
		@Override
		public String toString()
		{
			String strTmp = this.getClass().getSimpleName() + ": {" ;
			strTmp += "iIdWebApp: " + this.iIdWebApp;
			strTmp += ", lIdSessione: " + this.lIdSessione;
			strTmp += ", cUltimoBlocco: " + this.cUltimoBlocco;
			strTmp += "}";
			
			return strTmp;
		}
	}
	//<=== ResponseRequestArgs

	
	/**
	 * Classe di supporto per la gestione degli argomenti di risposta da elaborare.<br/>
	 */
	public static class ResponseArgs extends ResponseRequestArgs
	{
		/**
		 * Costruttore di default.
		 */
		public ResponseArgs()
		{
			super();
		}
	}
	
	/**
	 * Classe di supporto per la gestione degli argomenti di richiesta dati.<br/>
	 */
	public static class RequestArgs extends ResponseRequestArgs
	{
		/**
		 * Costruttore di default.
		 */
		public RequestArgs()
		{
			super();
		}
	}
	
	//===> COSTANTS
	
	/**
	 * Id classe MxWebApp.<br/>
	 */
	private static final int MXWEBAPP_ID_SPRIX_NAVIGAWEB = 2;
	private static final int MXWEBAPP_ID_FATTURA_SELF = 5;
	private static final int MXWEBAPP_ID_REDDITI_WEB = 6;
	private static final int MXWEBAPP_ID_CHECKLIST_GRAFICA = 8;
	private static final int MXWEBAPP_ID_PASSBUILDER = 1;
	private static final int MXWEBAPP_ID_EDITORHTML = 15;
	private static final int MXWEBAPP_ID_REDDITI_WEB_MOD = 7;
	private static final int MXWEBAPP_ID_REDDITI_WEB_DELEGHE = 11;
	private static final int MXWEBAPP_ID_REGTELEMATICI_CONF = 10;
	private static final int MXWEBAPP_ID_REGTELEMATICI_STAMPA = 9;
	private static final int MXWEBAPP_ID_POS_STAMPA = 13;
	private static final int MXWEBAPP_ID_POS_CONF = 14;
	private static final int MXWEBAPP_ID_TICKETAPP = 12;
	private static final int MXWEBAPP_ID_PLANNING_PROD_LAV = 3;
	private static final int MXWEBAPP_ID_PLANNING_PROD_LAVOCC = 4;
	private static final int MXWEBAPP_ID_MAGAZZINO_3D = 16;
	
	// Tasti di sistema
	private static final int VK_RETURN = 0x0D; //  Enter
	private static final int VK_ESCAPE = 0x1B; //  Esc
	private static final int VK_F1 = 0x70; //  F1
	private static final int VK_F2 = 0x71; //  F2
	private static final int VK_F3 = 0x72; //  F3
	private static final int VK_F4 = 0x73; //  F4
	private static final int VK_F5 = 0x74; //  F5
	private static final int VK_F6 = 0x75; //  F6
	private static final int VK_F7 = 0x76; //  F7
	private static final int VK_F8 = 0x77; //  F8
	private static final int VK_F9 = 0x78; //  F9
	private static final int VK_F10 = 0x79; //  F10
	private static final int VK_F11 = 0x7A; //  F11
	private static final int VK_F12 = 0x7B; //  F12

	/**
	 * Chiavi dei canali di comunicazione ({@link ChannelCallback}).<br/>
	 */
	public static final int CALLBACK_SEND_WEBAPP_CLOSE = 2;
	public static final int CALLBACK_SEND_WEBAPP_HIDE = 3;
	public static final int CALLBACK_SEND_WEBAPP_MESSAGE = 1;
	public static final int CALLBACK_SEND_WEBAPP_MESSAGE_WITH_VIDEO = 4;
	public static final int CALLBACK_SEND_WEBAPP_READY = 5;
	public static final int CALLBACK_SEND_WEBAPP_RESPONSE = 6;

	/**
	 * Exit code di chiusura.<br/>
	 */
	public static final int EXIT_CODE_CLOSE = 0;

	/**
	 * Exit code di chiusura e fine lavoro.<br/>
	 */
	public static final int EXIT_CODE_CLOSE_AND_FINE_LAVORO = -1;
	
	/**
	 * Evento Javascript di nativeclose.<br/>
	 */
	private static final String JS_EVT_MXNATIVE_CLOSE = "nativeclose";
	
	/**
	 * Evento Javascript di nativeready.<br/>
	 */
	private static final String JS_EVT_MXNATIVE_READY = "nativeready";
	
	/**
	 * Evento Javascript di nativestyle.<br/>
	 */
	private static final String JS_EVT_MXNATIVE_STYLE = "nativestyle";
	
	//<=== COSTANTS
	
	//===> VARIABLES
	
	private static long _howManyInstances = 0;
	private static HashMap _instances = new HashMap();
	private static MxWebAppHandler _handler = new MxWebAppHandler();
	
	/**
	 * Dati della WebApp.<br/>
	 */
	private HashMap _data = new HashMap();

	/**
	 * Identificatore della classe dell'istanza di WebApp in esecuzione.<br/>
	 */
	private int _idwebapp = 0;

	/**
	 * Flag di background dell'istanza di WebApp in esecuzione.<br/>
	 */
	private boolean _background = false;

	/**
	 * Identificatore dell'istanza di WebApp in esecuzione.<br/>
	 */
	private long _idInstance = 0;
	private boolean _isCloseFromServer = false;
	
	//===> INPUT PARAMETERS
	
	/**
	 * Parametri per l'istanza di WebApp in esecuzione.<br/>
	 */
	private Args _args = null;
	
	/**
	 * Componente {@code MWebView} dell'istanza di WebApp in esecuzione.<br/>
	 */
	private volatile MWebView _webView = null;
	
	/**
	 * Descrittore dell'user agent di {@code MWebView}.<br/>
	 */
	private String _webViewUserAgentString = "";	
	
	//===> MISC
	
	private int _timeout = 50;
	
	//===> FLAGS
	
	/**
	 * Indica se l'evento di notifica alla WebApp di pronta alla ricezione/invio dei dati
	 * è stato inviato o no.<br/>
	 */
	private boolean _isNativeReadyEventDispatched;

	/**
	 * Indica se l'evento di notifica alla WebApp di pronta alla ricezione/invio dei dati
	 * è stato inviato o no.<br/>
	 */
	private boolean isNativeReadyEventDispatched()
	{
		return _isNativeReadyEventDispatched;
	}

	//===> RESPONSE
	
	private boolean _useNotifyResponseSync = true;
	private Object _notifyResponseSync = new Object();
	private String _notifyResponseJsonString;

	private String _getThemeXmlString = "";
	private String _getIconResponseString = "";

	//===> REQUEST
	
	private boolean _useNotifyRequestSync = true;
	private Object _notifyRequestSync = new Object();
	private String _notifyRequestJsonString;
	
	private Boolean _isHiddenWithCode = null;
	
	//===> INSTANCE VARIABLES
	
	private HashMap _vkToMk = null;
	
	private String _jsonTabIconeSprixPath = MFileHandler.getPrivateTempDir() + "/" + "__tabiconesprix__.json";
	private JSONObject _objTabIconeSprix = null;
	private HashMap _hashNumIconeSprix = null;
	private HashMap _hashStrIconeSprix = null;
	
	/**
	 * Componente {@code 'MxWebAppJS'} di passaggio dati all'interno del contesto di lavoro.<br/>
	 */
	private MxWebAppJS _mxWebAppJS = new MxWebAppJS();
	
	/**
	 * Colori della cornice della WebApp in esecuzione.<br/>
	 */
	private MColor _titleTextColor;
	private MColor _titleBackgroundColor;
	private MColor _borderColor;
	private MColor _titlePassTextColor;
	private MColor _titlePassBackgroundColor;
	
	//==> OTHER
	
	/**
	 * Riferimenti per i canali di comunicazione tra un'istanza di MxWebApp e l'
	 * istanza di MScreen che l'ha invocata.<br/>
	 */
	private HashMap _channel_callback_map = null;
	private HashMap _callback_map = new HashMap();

	//<=== VARIABLES
	
	//===> LIFECYCYLE
	
	/**
	 * Costruttore.
	 * 
	 * @param args
	 *            parametri della WebApp
	 * @param dispatcher
	 *            dispatcher (non utilizzato)
	 */
	public MxWebApp(Args args, final MxADDispatcher dispatcher)
	{	
		super();
		
		this._args = args;
		this._data = new HashMap();
		this._idwebapp = this._args.iIdWebApp;
		// Only iFigliaMxDesk 3 marks a background instance. Background instances are never shown
		// by show() and do not get the adjust-resize soft input mode.
		this._background = (this._args.iFigliaMxDesk == 3 ? true : false);
		
		String workingDir = new File(".").getAbsolutePath();
		this.log("Current directory: . -> " + workingDir);
		
		String urlRel = ".//" + this._args.cStrUrl + "//";
		String urlAbs = new File(MFileHandler.getInstance().convertName(urlRel)).getAbsolutePath();
		String url = "file://" + urlAbs;
		
		this.log("Url: " + urlAbs);
		// The instance gets its id and is listed before its view exists. _webView stays null until
		// the UI-thread runnable below has run.
		this.getHandler().addMxWebApp(this);
		
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// creazione WebAppView
				MxWebApp.this._webView = new MWebView(MGlobal.getActivity().getContentView(true).getContext(), false);
					
				MxWebApp.this._webView.setHideOnBackPressed(false);
				MxWebApp.this._webView.showTitle("MxWebApp");
				
				// The title long-click options menu is not offered to PassBuilder.
				if (! (MxWebApp.this.isWebAppPassBuilder()) ) MxWebApp.this._webView.setTitleLongClickForOptionsMenu();
				
				MxWebApp.this._webView.enableFileAccess();
				
				MxWebApp.this._webViewUserAgentString = MxWebApp.this._webView.getBrowser().getSettings().getUserAgentString();
				MxWebApp.this.log("UserAgent: " + MxWebApp.this._webViewUserAgentString);
				
				MxWebApp.this._webView.setZoomEnabled(false);
				MxWebApp.this._webView.setProgressEnabled(false);
				
				MxWebAppJS mxWebAppJS = MxWebApp.this._mxWebAppJS;
				// "MxNativeAndroid" is the global name every generated script calls. Renaming it
				// here breaks all of them.
				MxWebApp.this._webView.getBrowser().addJavascriptInterface(mxWebAppJS, "MxNativeAndroid");
				
				MxWebApp.this._webView.enableJavascriptInterface();

				MxWebApp.this._webView.setPageStartRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						// Each new page start clears the ready flag, so canClose does not send the
						// close event to a page that has not yet received nativeready.
						MxWebApp.this.setIsNativeReadyEventDispatched(false);
							
						return;
					}
				}
				);
				
				MxWebApp.this._webView.setPageReadyRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs after every page load, because a new page starts with no MxNative
						// and the original window.close and window.open. The style event is queued
						// before the ready event, with the same timeout, so the theme reaches the
						// page first.
						MxWebApp.this.defineNativeFunctions();
						MxWebApp.this.redefineWindowClose();
						MxWebApp.this.redefineWindowOpen();
							
						MxWebApp.this.dispatchNativeStyleEvent();
						MxWebApp.this.dispatchNativeReadyEvent();
						
						return;
					}
				}
				);
				
				if (MxWebApp.this.isForeground())
				{
					// Only foreground instances switch the soft input mode to adjust-resize.
					MxWebApp.this._webView.setSoftInputModeAdjustResize();
				}
				
				MGlobal.writeLog("Costruttore MxWebApp. " + MxWebApp.this._webView.getBrowser() + " isInTouchMode: " + MxWebApp.this._webView.getBrowser().isInTouchMode());
				
				return;
			}//<== run()
		}
		);
		
		return;
	}//<=== MxWebApp()
	
	//===> PRIVATE & PROTECTED METHODS
	
	private boolean _createHashIconSprix(JSONObject jsonObj) {
		boolean isOk = false;
		this._hashNumIconeSprix = new HashMap();
		this._hashStrIconeSprix = new HashMap();
		
		if ( jsonObj != null ) {
			int indRowUtil;

			int indColICNSprix = -1; // CODICE ICONASPRIX
			int indColIdICNSprix = -1; // 	IDICONASPRIX
			int indColIdIcn = -1; // ID ICONA
			
			String codiceICNSprix;
			int idICNSprix;
			int idIcn;

			JSONArray jsonAr = jsonObj.optJSONArray("ElencoIconeSprix");
			JSONArray jsonArHeader = null;
			
			String infoLog = "";
			
			if ( jsonAr != null ) {
				// Row 0 is a header naming the columns, in any order, and data rows start at 1. If
				// any of the three columns is missing, nothing is added and the method returns
				// false with empty maps.
				jsonArHeader = jsonAr.optJSONArray(0);
				
				// identificazione degli indici delle colonne
				if ( jsonArHeader != null ) {
					for (int idx = 0; idx < jsonArHeader.length(); idx++) {
						String nomeCol = jsonArHeader.optString(idx);
						
						if ( nomeCol.equals("CodiceIconaSprix") ) {
							indColICNSprix = idx;
						}
						else if ( nomeCol.equals("IdIconaSprix") ) {
							indColIdICNSprix = idx;
						}
						else if ( nomeCol.equals("IdIcona") ) {
							indColIdIcn = idx;
						}
					}
				}
				
				// inserimento in hashmap degli idIcona presenti nel json
				
				if ( indColICNSprix >= 0 && indColIdICNSprix >= 0 && indColIdIcn >= 0 ) {
					for (indRowUtil = 1; indRowUtil < jsonAr.length(); indRowUtil++) {
						// A row that is not an array gives null here, and the next line throws.
						// _loadTempResourceFromServer catches the exception.
						JSONArray jsonArRowUtil = jsonAr.optJSONArray(indRowUtil);
						
						codiceICNSprix = jsonArRowUtil.optString(indColICNSprix, null);
						idICNSprix = jsonArRowUtil.optInt(indColIdICNSprix, -1);
						idIcn = jsonArRowUtil.optInt(indColIdIcn, -1);
						
						// Rows without IdIcona are skipped. Otherwise each key present adds one
						// entry, and a later row with the same key overwrites it. For example,
						// header ["CodiceIconaSprix","IdIconaSprix","IdIcona"] and row ["X1",7,42]
						// map 7 to 42 and "X1" to 42.
						if ( idIcn != -1 ) {
							if ( idICNSprix != -1 ) {
								this._hashNumIconeSprix.put(idICNSprix, idIcn);
							}
							if ( codiceICNSprix != null ) {
								this._hashStrIconeSprix.put(codiceICNSprix, idIcn);
							}
						}
						
						// Info Log
						if ( indRowUtil > 1 ) {
							infoLog += "\n";
						}
						infoLog += "Icona Sprix " + indRowUtil + ": " + idICNSprix + " o '" + codiceICNSprix + "' -> " + idIcn;
					}
					
					// With only the header row the log line is empty, and the method still returns
					// true with empty maps.
					MGlobal.writeLog(infoLog);
					
					isOk = true;
				}
			}
		}
		
		return isOk;
	}
	
	private void _createHashVirtualKeyToMexalKey()
	{
		this._vkToMk = new HashMap();
		HashMap vkToMk = this._vkToMk;
		
		//inserimento
		//primo argomento chiave indica il tasto ( virtualKey con le condizioni shift, alt, ctrl )
		//secondo è il codice del tasto di Mexal
		
		// TASTI CON SHIFT OFF - ALT OFF - CTRL OFF
		vkToMk.put(VK_RETURN + "FFF", 501);
		vkToMk.put(VK_ESCAPE + "FFF", 505);
		vkToMk.put(VK_F1 + "FFF", 601);
		vkToMk.put(VK_F2 + "FFF", 602);
		vkToMk.put(VK_F3 + "FFF", 603);
		vkToMk.put(VK_F4 + "FFF", 604);
		vkToMk.put(VK_F5 + "FFF", 605);
		vkToMk.put(VK_F6 + "FFF", 606);
		vkToMk.put(VK_F7 + "FFF", 607);
		vkToMk.put(VK_F8 + "FFF", 608);
		vkToMk.put(VK_F9 + "FFF", 609);
		vkToMk.put(VK_F10 + "FFF", 610);
		vkToMk.put(VK_F11 + "FFF", 611);
		vkToMk.put(VK_F12 + "FFF", 612);		

		// TASTI CON SHIFT ON - ALT OFF - CTRL OFF
		vkToMk.put(VK_F1 + "TFF", 613);
		vkToMk.put(VK_F2 + "TFF", 614);
		vkToMk.put(VK_F3 + "TFF", 615);
		vkToMk.put(VK_F4 + "TFF", 616);
		vkToMk.put(VK_F5 + "TFF", 617);
		vkToMk.put(VK_F6 + "TFF", 618);
		vkToMk.put(VK_F7 + "TFF", 619);
		vkToMk.put(VK_F8 + "TFF", 620);
		vkToMk.put(VK_F9 + "TFF", 621);	
		vkToMk.put(VK_F10 + "TFF", 622);
		vkToMk.put(VK_F11 + "TFF", 623);
		vkToMk.put(VK_F12 + "TFF", 624);

		// TASTI CON SHIFT OFF - ALT ON - CTRL OFF
		vkToMk.put(VK_F1 + "FTF", 625);
		vkToMk.put(VK_F2 + "FTF", 626);
		vkToMk.put(VK_F3 + "FTF", 627);
		vkToMk.put(VK_F4 + "FTF", 628);
		vkToMk.put(VK_F5 + "FTF", 629);
		vkToMk.put(VK_F6 + "FTF", 630);
		vkToMk.put(VK_F7 + "FTF", 631);
		vkToMk.put(VK_F8 + "FTF", 632);
		vkToMk.put(VK_F9 + "FTF", 633);
		vkToMk.put(VK_F10 + "FTF", 634);
		vkToMk.put(VK_F11 + "FTF", 635);
		vkToMk.put(VK_F12 + "FTF", 636);			

		// TASTI CON SHIFT OFF - ALT OFF - CTRL ON
		vkToMk.put(VK_F1 + "FFT", 637);
		vkToMk.put(VK_F2 + "FFT", 638);
		vkToMk.put(VK_F3 + "FFT", 639);
		vkToMk.put(VK_F4 + "FFT", 640);
		vkToMk.put(VK_F5 + "FFT", 641);
		vkToMk.put(VK_F6 + "FFT", 642);
		vkToMk.put(VK_F7 + "FFT", 643);
		vkToMk.put(VK_F8 + "FFT", 644);
		vkToMk.put(VK_F9 + "FFT", 645);
		vkToMk.put(VK_F10 + "FFT", 646);
		vkToMk.put(VK_F11 + "FFT", 647);
		vkToMk.put(VK_F12 + "FFT", 648);
		
		// TASTI CON SHIFT ON - ALT ON - CTRL OFF
		vkToMk.put(VK_F1 + "TTF", 649);
		vkToMk.put(VK_F2 + "TTF", 650);
		vkToMk.put(VK_F3 + "TTF", 651);
		vkToMk.put(VK_F4 + "TTF", 652);
		vkToMk.put(VK_F5 + "TTF", 653);
		vkToMk.put(VK_F6 + "TTF", 654);
		vkToMk.put(VK_F7 + "TTF", 655);
		vkToMk.put(VK_F8 + "TTF", 656);
		vkToMk.put(VK_F9 + "TTF", 657);
		vkToMk.put(VK_F10 + "TTF", 658);
		vkToMk.put(VK_F11 + "TTF", 659);
		vkToMk.put(VK_F12 + "TTF", 660);
		
		// TASTI CON SHIFT OFF - ALT ON - CTRL ON
		vkToMk.put(VK_F1 + "FTT", 661);
		vkToMk.put(VK_F2 + "FTT", 662);
		vkToMk.put(VK_F3 + "FTT", 663);
		vkToMk.put(VK_F4 + "FTT", 664);
		vkToMk.put(VK_F5 + "FTT", 665);
		vkToMk.put(VK_F6 + "FTT", 666);
		vkToMk.put(VK_F7 + "FTT", 667);
		vkToMk.put(VK_F8 + "FTT", 668);
		vkToMk.put(VK_F9 + "FTT", 669);
		vkToMk.put(VK_F10 + "FTT", 670);
		vkToMk.put(VK_F11 + "FTT", 671);
		vkToMk.put(VK_F12 + "FTT", 672);
		
		return;
	}
	
	private void _loadTempResourceFromServer(String jsonPathFileName) {
		// The maps are reset before loading, so a failed load leaves empty tables and every
		// PassBuilder lookup gives -1 instead of stale data. Exceptions are only logged.
		this._hashNumIconeSprix = new HashMap();
		this._hashStrIconeSprix = new HashMap();
		String jsonString = "";
		
		try {
			jsonString = MFileHandler.loadFileAsString(jsonPathFileName);
			this._objTabIconeSprix = new JSONObject(jsonString);
			boolean isOk = this._createHashIconSprix(this._objTabIconeSprix);

			MGlobal.writeLog("Caricamento file JSON icone Sprix. isOk: " + isOk);
		} catch (Exception ex) {
			MGlobal.writeLogAlways("Eccezione caricamento file JSON icone Sprix");
			MGlobal.writeLogAlways(ex);
		}
	}
	
	private void _notifyRequest(String requestJsonString)
	{
		// Same handshake as _notifyResponse. The caller blocks until the page reads the request
		// back through MxNativeAndroid.getNotifyRequest(), which calls notify() under this
		// monitor.
		if (this._useNotifyRequestSync)
		{
			synchronized (this._notifyRequestSync)
			{
				this._notifyRequestNotSync(requestJsonString);
				
				try
				{
					this._notifyRequestSync.wait();
				}
				catch(Exception e)
				{
					// Same as in _notifyResponse: an interrupt while waiting becomes a
					// RuntimeException in the caller.
					throw new RuntimeException(e);
				}
			}
		}
		else
		{
			this._notifyRequestNotSync(requestJsonString);
		}
		
		return;
	}
	
	private void _notifyRequestNotSync(String requestJsonString)
	{
		this._notifyRequestJsonString = requestJsonString;
		this.invokeJavascriptWhenPageIsReady("" + "MxNative._notifyRequest(MxNativeAndroid.getNotifyRequest());", false);
		
		return;
	}
	
	/**
	 * Risposta alla webapp.
	 * 
	 * @param responseJsonString
	 *            stringa della risposta, in formato Javascript {@code jsonString}
	 */
	private void _notifyResponse(String responseJsonString)
	{	
		// When sync is on, the string is stored and the JS call is queued while this thread holds
		// _notifyResponseSync, and wait() then releases the monitor. getNotifyResponse must take
		// the same monitor before it can call notify(), so the page cannot notify before this
		// thread is waiting and the wake-up is never lost. The caller stays blocked until the page
		// reads the response back through MxNativeAndroid.getNotifyResponse(). An interrupt is
		// rethrown as RuntimeException.
		if (this._useNotifyResponseSync)
		{
			synchronized (this._notifyResponseSync)
			{
				this._notifyResponseNotSync(responseJsonString);
				
				try
				{
					this._notifyResponseSync.wait();
				}
				catch(Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		}
		else
		{
			this._notifyResponseNotSync(responseJsonString);
		}
		
		return;
	}
	
	private void _notifyResponseNotSync(String responseJsonString)
	{
		this._notifyResponseJsonString = responseJsonString;
		this.invokeJavascriptWhenPageIsReady( "" + "MxNative._notifyResponse(MxNativeAndroid.getNotifyResponse());", false);
		
		return;
	}
	
	private boolean canClose()
	{
		boolean b = true;
		
		// Only Redditi Web is asked, and only after nativeready has been dispatched; every other
		// WebApp can always close.
		if (this.isWebAppRedditiWeb() && this.isNativeReadyEventDispatched())
		{
			b = this.dispatchNativeCloseEvent();
		}
		
		return b;
	}
	
	private void closeWindow(String cmd)
	{
		// Only PassBuilder closes on this request. Other WebApps close through forceCloseWindow,
		// which makes the opposite check.
		if (this.isWebAppPassBuilder()) this.forceClose();
		
		return;
	}
	
	private void defineEseguiCollageServerRemotoFunction()
	{
		String js = "";
		
		js += "MxNative.eseguiCollageServerRemoto = function(nome_collage, etichetta, dati, callback){";
		// The callback key "nome_collage.etichetta" matches the key _notifyResponse builds from
		// NomeCollage and Etichetta for PassBuilder. For example, "c1" and "e1" give "c1.e1", and
		// a second call with the same pair replaces the earlier callback.
		js += "var str_callback_key = nome_collage + '.' + etichetta;";
		js += "MxNative.setMessageCallback(str_callback_key, callback);";
		js += "var jsonString = MxNative._prepareObjToPxpJsonString(nome_collage, etichetta, dati);";
		js += "MxNativeAndroid.sendMessageWithVideo(jsonString);";
		js += "};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void defineGetIconByStringFunction() {
		String js = "";

		if (this.isWebAppPassBuilder()) {
			js += "MxNative.getIconByString = function(nameIcon, options){";
			js += "var isEnabled = true;";
			js += "var key = '';";
			js += "if (options != null)";
			js += "{";
			js += "    if (options.enabled != null && (options.enabled === true || options.enabled === false))";
			js += "    {";
			js += "       isEnabled = options.enabled;";
			js += "    }";
			js += "    if (options.key != null)";
			js += "    {";
			js += "       key = options.key;";
			js += "    }";
			js += "}";
			js += "MxNativeAndroid.getIconByString(nameIcon, isEnabled, key);";
			// The generated function reads the stored response back straight after the call.
			// options.enabled counts only if it is a real boolean, otherwise true is used; key
			// defaults to ''.
			js += "var obj = {}; obj.dataurl = MxNativeAndroid.getIconResponseString(); return obj;";
			js += "};";
		}
	
		if (js.length() > 0) this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void defineGetIconFunction()
	{
		String js = "";
		
		js += "MxNative.getIcon = function(idIcon, options){";
		js += "var isEnabled = true;";
		js += "var key = '';";
		js += "if (options != null)";
		js += "{";
		// A non-boolean enabled, such as 1 or "false", is ignored and the icon stays enabled.
		js += "    if (options.enabled != null && (options.enabled === true || options.enabled === false))";
		js += "    {";
		js += "       isEnabled = options.enabled;";
		js += "    }";
		js += "    if (options.key != null)";
		js += "    {";
		js += "       key = options.key;";
		js += "    }";		
		js += "}";
		js += "MxNativeAndroid.getIcon(idIcon, isEnabled, key);";
		js += "var obj = {}; obj.dataurl = MxNativeAndroid.getIconResponseString(); return obj;";
		js += "};";

		if (js.length() > 0) this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void defineGetNativeStyleFunction()
	{
		String js = "";
		
		js += "MxNative.getNativeStyle = function(){";
		js += "var obj = {}; obj.xml = MxNativeAndroid.getThemeXmlString(); return obj;";
		js += "};";
		
		if (js.length() > 0) this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void defineMxNativeClose()
	{
		String js = "";
		
		if (this.isWebAppPassBuilder())
		{
			// MxNative.close closes only PassBuilder. Other WebApps get an MxNative.close that
			// just returns false.
			js += "MxNative.close = function(){MxNativeAndroid.close();};";
		}
		else
		{
			js += "MxNative.close = function(){return false;};";
		}
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	/**
	 * Imposta le funzioni Java Script.<br/>
	 */
	private void defineNativeFunctions()
	{
		// Scripts are queued in call order, so MxNative is created before any function is attached
		// to it.
		this.defineNativeObject();
		this.definePrepareObjToPxpJsonString();
		
		// RegTelematiciStampa reverses the flow: native code sends requests and the page answers
		// through sendResponse, with an Error field. All other WebApps send messages and get
		// responses routed to callbacks by key.
		if (this.isWebAppRegTelematiciStampa())
		{
			this.defineNotifyRequest();
			this.defineSetReadyFunction();
			this.defineSetRequestCallbackFunction();
			this.defineSendResponseFunction();
		}
		else
		{
			this.defineNotifyResponse();
			
			if (this.isWebAppPassBuilder())
			{
				this.defineSetMessageCallbackFunction();
				this.defineEseguiCollageServerRemotoFunction();
				this.defineMxNativeClose();
			}
			else
			{
				this.defineSetMessageCallbackFunction();
				this.defineSendMessageFunction();
				this.defineRemoveMessageCallbackFunction();
				
				// WebApp dedicate
				if (this.isWebAppRedditiWeb() || this.isWebAppEditorHtml() || this.isWebAppFatturaSelf() || this.isWebAppTicketApp())
				{
					this.defineSendMessageElaborazionePassFunction();
				}
			}
		}
		
		this.defineGetNativeStyleFunction();
		this.defineGetIconFunction();
		
		if (this.isWebAppPassBuilder()) this.defineGetIconByStringFunction();
		
		// setTitle is defined only for non-PassBuilder pages.
		if (this.isWebAppInternal())
		{
			this.defineSetTitleFunction();
		}
		
		this.defineSaveActiveElementOnHide();
		this.defineFocusActiveElementOnHide();
		
		return;
	}
	
	/**
	 * Imposta il Java Script di definizione della variabile {@code MxNative}.<br/>
	 */
	private void defineNativeObject()
	{
		String js = "";
		
		boolean isWebAppPassBuilder = (this._args.iIdWebApp == MXWEBAPP_ID_PASSBUILDER ? true : false);
		boolean isWebAppRegTelematiciStampa = (this._args.iIdWebApp == MXWEBAPP_ID_REGTELEMATICI_STAMPA ? true : false);
		boolean isWebAppRedditiWeb = (this._args.iIdWebApp == MXWEBAPP_ID_REDDITI_WEB ? true : false);
		
		boolean isWebAppEditorHtml = (this._args.iIdWebApp == MXWEBAPP_ID_EDITORHTML ? true : false);
		
		// Assigning a new object to MxNative drops everything defined on it before. This must
		// therefore be the first definition after each page load, which is why
		// defineNativeFunctions calls it first.
		js += "MxNative = {};";
		js += "MxNative._callback_map = {};";
		js += "MxNative._idWebApp = " + this._args.iIdWebApp + ";";
		
		// Flags are emitted only when true. The generated JS tests them with if(...), where an
		// undefined flag counts as false.
		if (isWebAppPassBuilder)
		{
			js += "MxNative._isWebAppPassBuilder = " + isWebAppPassBuilder + ";";
		}
		
		if (isWebAppRegTelematiciStampa)
		{
			js += "MxNative._isWebAppRegTelematiciStampa = " + isWebAppRegTelematiciStampa + ";";
		}
		
		if (isWebAppRedditiWeb)
		{
			js += "MxNative._isWebAppRedditiWeb = " + isWebAppRedditiWeb + ";";
		}
		
		if (isWebAppEditorHtml)
		{
			js += "MxNative._isWebAppEditorHtml = " + isWebAppEditorHtml + ";";
		}
		

		if (this._args.iIdWebApp == MXWEBAPP_ID_FATTURA_SELF)
			js += "MxNative._isWebAppFatturaSelf = " + (this._args.iIdWebApp == MXWEBAPP_ID_FATTURA_SELF ? true : false) + ";";
		
		if (this._args.iIdWebApp == MXWEBAPP_ID_TICKETAPP)
			js += "MxNative._isWebAppTicketApp = " + (this._args.iIdWebApp == MXWEBAPP_ID_TICKETAPP ? true : false) + ";";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void definePrepareObjToPxpJsonString()
	{
		String js = "";
		
		js += "MxNative._prepareObjToPxpJsonString = function(msg_or_nome_collage, etichetta, pxpData, error){";
		js += "var d2pxp = {};";
		js += "if(MxNative._isWebAppPassBuilder)";
		js += "{";
		js += "   d2pxp.NomeCollage = msg_or_nome_collage;";
		js += "   d2pxp.Etichetta = etichetta;";
		js += "}";
		js += "else";
		js += "{";
		js += "   d2pxp.Message = msg_or_nome_collage;";
		js += "}";
		// Error is sent only by RegTelematiciStampa; for the others it is left out even when
		// passed.
		js += "if(MxNative._isWebAppRegTelematiciStampa)";
		js += "{";
		js += "   d2pxp.Error = error;";
		js += "}";
		// typeof null is 'object', so the explicit null test is needed. Missing or non-object data
		// is sent as {}. For example, PassBuilder with ("c1","e1",{a:1}) gives
		// {"NomeCollage":"c1","Etichetta":"e1","Data":{"a":1}}, and another WebApp with
		// ("m",'',null) gives {"Message":"m","Data":{}}.
		js += "if(typeof pxpData !== 'undefined' && typeof pxpData === 'object' && pxpData !== null)";
		js += "{";
		js += "   d2pxp.Data = pxpData;";
		js += "}";
		js += "else";
		js += "{";
		js += "   d2pxp.Data = {};";
		js += "}";
		js += "var jsonString = JSON.stringify(d2pxp);";
		js += "MxNative._pxpJsonString = jsonString;";
		js += "return jsonString;";
		js += "};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
	
		return;
	}
	
	private void defineRemoveMessageCallbackFunction()
	{
		String js = "";
		
		// The entry is set to null rather than deleted. The typeof check in _notifyResponse then
		// skips it.
		js += "MxNative.removeMessageCallback = function(msg, callback){MxNative._callback_map[msg] = null};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void defineSendMessageElaborazionePassFunction()
	{
		String js = "";
		
		js += "MxNative.sendMessageElaborazionePass = function(msg, data){MxNativeAndroid.sendMessageWithVideo(MxNative._prepareObjToPxpJsonString(msg, '', data))};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void defineSendMessageFunction()
	{
		String js = "";
		
		js += "MxNative.sendMessage = function(msg, data){MxNativeAndroid.sendMessage(MxNative._prepareObjToPxpJsonString(msg, '', data))};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void defineSendResponseFunction()
	{
		String js = "";
		
		js += "MxNative.sendResponse = function(msg, data, err){MxNativeAndroid.sendResponse(MxNative._prepareObjToPxpJsonString(msg, '', data, err))};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void defineSetMessageCallbackFunction()
	{
		String js = "";
		
		js += "MxNative.setMessageCallback = function(msg, callback){MxNative._callback_map[msg] = callback};";
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void defineSetReadyFunction()
	{
		String js = "";
		
		js += "MxNative.setReady = function(){MxNativeAndroid.setReady()};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	private void defineSetRequestCallbackFunction()
	{
		String js = "";
		
		js += "MxNative.setRequestCallback = function(callback){MxNative._request_srv_callback = callback};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	/**
	 * Imposta il Java Script della funzione {@code setTitle} di {@code MxNative.setTitle(...)}.<br/>
	 */
	private void defineSetTitleFunction()
	{
		String js = "";
		
		if (this.isWebAppInternal())
		{
			js += "MxNative.setTitle = function(title, options){";
			js += "var isEnabled = true;";
			js += "if (options != null)";
			js += "{";
			js += "if ((options.enabled != null) && (options.enabled === true || options.enabled === false))";
			js += "{";
			js += "isEnabled = options.enabled;";
			js += "}";
			js += "}";
			js += "MxNativeAndroid.setTitle(title, isEnabled);};";
		}
		
		if (js.length() > 0) this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	/**
	 * Notifica alla WebApp l'evento di chiusura.<br/>
	 * 
	 * @return {@code false} se la WebApp ha annullato l'evento, {@code true} altrimenti
	 */
	private boolean dispatchNativeCloseEvent() {
		String js = "";
		js += "(function(){";
		js += "var customEv = new CustomEvent('" + JS_EVT_MXNATIVE_CLOSE + "', {cancelable: true});";
		js += "return dispatchEvent(customEv);";
		js += "})()";
		
		// dispatchEvent returns false when a listener of the cancelable event called
		// preventDefault(). The result can come back as a Boolean or a String. A null, any other
		// string, an exception or another type leaves b true, so the close goes ahead.
		Object out = this._webView.invokeJavascriptWithReturnValue(js);
		
		// Out Object: Boolean/String/Exception
		boolean b = true;
		
		if (out == null) {
			MGlobal.writeLogAlways("Null dispatchNativeCloseEvent: " + out);
		}
		else if (out instanceof Boolean) {
			b = (Boolean)out;
		}
		else if (out instanceof String) {
			String s = (String)out;
			
			if (s.equalsIgnoreCase("false")) {
				b = false;
			}
			else if (s.equalsIgnoreCase("true")) {
				b = true;
			}
			else {
				MGlobal.writeLogAlways("String dispatchNativeCloseEvent: " + s);
			}
		}
		else if (out instanceof Exception) {
			Exception e = (Exception)out;
				
			MGlobal.writeLogAlways("Exception dispatchNativeCloseEvent: " + e.getMessage());
		}
		else {
			MGlobal.writeLogAlways("Object dispatchNativeCloseEvent: " + out);
		}
			
		return b;
	}
	
	/**
	 * Notifica alla WebApp di pronta alla ricezione/invio dei dati.<br/>
	 */
	private void dispatchNativeReadyEvent()
	{		
		String js = "";
		
		js += "(function(){";
		js += "var customEv = new CustomEvent('" + JS_EVT_MXNATIVE_READY + "', {cancelable: false});";
		js += "return dispatchEvent(customEv);";
		js += "})()";
		
		this.invokeJavascriptWhenPageIsReady(js, true);
		// The flag is set as soon as the script is queued, not when the page has handled the
		// event.
		this.setIsNativeReadyEventDispatched(true);
		
		return;
	}
	
	/**
	 * Notifica il tema nativo alla WebApp.<br/>
	 */
	private void dispatchNativeStyleEvent()
	{
		String js = "";
		
		js += "(function(){";
		js += "var themeObj = {}; themeObj.xml = MxNativeAndroid.getThemeXmlString();";
		js += "var customEv = new CustomEvent('" + JS_EVT_MXNATIVE_STYLE + "', {cancelable: false, detail: themeObj});";
		js += "return dispatchEvent(customEv);";
		js += "})()";			
		
		this.invokeJavascriptWhenPageIsReady(js, true);
		
		return;
	}
	
	/**
	 * Each backslash, single quote and double quote gets a backslash before it. For example, a'b"c
	 * becomes a\'b\"c.
	 */
	private String escapeJsonString(String jsonString)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < jsonString.length(); i++) 
		{
			char c = jsonString.charAt(i);
			
			// Escape della stringa
			if (c == '\\' || c == '\'' || c == '"') sb.append('\\');
			
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	private void forceCloseWindow()
	{
		// PassBuilder is excluded here; it closes only through MxNative.close and closeWindow.
		if (!this.isWebAppPassBuilder())
		{
			this.forceClose();
		}
		
		return;
	}
	
	/**
	 * Restituisce il Handler di gestione dell'elenco delle istanze di WebApp.<br/>
	 * 
	 * @return l'Handler di gestione dell'elenco delle istanze di WebApp
	 */
	public static MxWebAppHandler getHandler()
	{
		return MxWebApp._handler;
	}
	
	private void getIcon(int idIcon, boolean enabled, String virtualKey)
	{
		// Id icona Sprix passato dal Workstation
		idIcon = this.getIdIconPrivateFromId(idIcon);
		
		// Id icona di sistema, derivante da tasto di Mexal
		int idIconFromKeyPressed = this.getMexalKeyCodeFromVirtualKey(virtualKey);
		
		// The key fallback applies only when the caller gave no icon, that is id 0, and the key is
		// in the table. 501 (plain Enter) becomes 201, 505 (plain Esc) becomes 203, 610 (plain
		// F10) becomes 202, and any other mapped key becomes 100. An id of -1 from a failed lookup
		// gets no fallback.
		if (idIcon == 0 && idIconFromKeyPressed != 0) {
			switch (idIconFromKeyPressed) {
			case 501:
				idIcon = 201;
				
				break;

			case 505:
				idIcon = 203;
				
				break;

			case 610:
				idIcon = 202;
				
				break;

			default:
				idIcon = 100;
			}
		}
		
		// The result is stored, not returned. The generated MxNative.getIcon reads it back at once
		// through getIconResponseString, so each call overwrites the previous one.
		this._getIconResponseString = MIcon.getServerIconDataUrl(idIcon, enabled, idIconFromKeyPressed);
		
		return;
	}
	
	private void getIconByString(String name, boolean enabled, String virtualKey) {
		// For non-PassBuilder WebApps nothing is computed, and the stored response keeps the value
		// of the previous icon call.
		if (this.isWebAppPassBuilder()) { // Solo x PassBuilder
			// Id icona Sprix tramite nome, passato dal Workstation
			int idIcon = this.getIdIconPrivateFromName(name);
			int idIconFromKeyPressed = 0;
			
			// Id icona di sistema, derivante da tasto di Mexal
			idIconFromKeyPressed = this.getMexalKeyCodeFromVirtualKey(virtualKey);
			
			if (idIcon == 0 && idIconFromKeyPressed != 0) {
				switch (idIconFromKeyPressed) {
				case 501:
					idIcon = 201;
					
					break;

				case 505:
					idIcon = 203;
					
					break;

				case 610:
					idIcon = 202;
					
					break;

				default:
					idIcon = 100;
				}
			}
			
			this._getIconResponseString = MIcon.getServerIconDataUrl(idIcon, enabled, idIconFromKeyPressed);
		}
		
		return;
	}
	
	/**
	 * Restituisce la stringa di risposta all'esecuzione del metodo Javascript
	 * {@code 'MxWebAppJS.getIcon(...);'}.<br/>
	 * 
	 * @return la stringa di stringa di risposta all'esecuzione del metodo Javascript
	 */
	private String getIconResponseString() {
		
		return this._getIconResponseString;
	}
	
	private int getIdIconPrivateFromId(int idIconIn)
	{
		int idIconOut = 0;

		// Internal WebApps and id 0 pass through unchanged. For PassBuilder the id is translated
		// through the icon table, and an unknown id yields -1. The table is loaded only for
		// PassBuilder, so internal WebApps never read it.
		if (this.isWebAppInternal() || idIconIn == 0) idIconOut = idIconIn;
		else {
			Integer idTmp = (Integer)this._hashNumIconeSprix.get(idIconIn);
			
			if ( idTmp != null ) {
				idIconOut = idTmp.intValue();
			}
			else {
				idIconOut = -1;
			}
		}
		
		return idIconOut;
	}
	
	private int getIdIconPrivateFromName(String codiceIcona)
	{
		int idIconOut = 0;

		// Internal WebApps always get -1. An empty name gives 0, which lets getIconByString use
		// the key fallback, and an unknown name gives -1. codiceIcona must not be null.
		if (this.isWebAppInternal()) {
			idIconOut = -1;
		} else {
			if (codiceIcona.equals("")) {
				idIconOut = 0;
			} else {
				Integer idTmp = (Integer) this._hashStrIconeSprix.get(codiceIcona);
				
				if (idTmp != null) {
					idIconOut = idTmp.intValue();
				} else {
					idIconOut = -1;
				}
			}
		}

		return idIconOut;
	}
	
	private int getMexalKeyCodeFromVirtualKey(String virtualKey)
	{
		// An unknown or null key gives 0. _vkToMk is built in start(), before the page is loaded.
		Integer idIconFromKeyPressed = (Integer)this._vkToMk.get(virtualKey);
		int out = (idIconFromKeyPressed != null ? idIconFromKeyPressed.intValue() : 0);
		
		return out;
	}
	
	private String getNotifyRequestNotSync()
	{
		// Read and clear in one step, so each stored request is handed out once.
		String json = this._notifyRequestJsonString;
		this.resetNotifyRequest();
		
		return json;
	}
	
	
	private String getNotifyResponseNotSync()
	{
		// Read and clear in one step, so each stored response is handed out once and later reads
		// return null.
		String json = this._notifyResponseJsonString;
		this.resetNotifyResponse();
		
		return json;
	}
	
	/**
	 * Restituisce la stringa xml tema della WebApp.<br/>
	 * 
	 * @return la stringa xml tema della WebApp
	 */
	private String getThemeXmlString()
	{
		return this._getThemeXmlString;
	}
	
	private String getUrlAbsoluteFromUrlRelative()
	{
		String urlRel = ".//" + this._args.cStrUrl + "//";
		String urlAbs = new File(MFileHandler.getInstance().convertName(urlRel)).getAbsolutePath();
		String url = "file://" + urlAbs;
		
		return url;
	}
	
	private void invokeJavascript(final String js, boolean isNativeOk)
	{
		// With isNativeOk the script is deferred by window.setTimeout of _timeout ms, which lets
		// the current script finish first; any value the script returns is then lost. For example,
		// js "f()" becomes "var that = this;window.setTimeout(function(){f()}, 50);".
		final String wrappedJs = (isNativeOk ?
				"" + 
				"var that = this;" + 
				"window.setTimeout(function(){" +
				js +
				"}, " + this._timeout + ");" :
				js);
		
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// At most 1024 characters are logged. A 3000-character script logs its first 1024
				// characters followed by "... ".
				if (MGlobal.isLogEnabled())
				{
					int len = wrappedJs.length();
					int maxLogLen = 1024;
					
					if (len <= maxLogLen)
					{
						MxWebApp.this._webView.writeLog(wrappedJs);
					}
					else
					{
						MxWebApp.this._webView.writeLog(wrappedJs.substring(0, maxLogLen) + "... ");
					}
				}
				MxWebApp.this._webView.invokeJavascript(wrappedJs);
				return;
			}});
		
		return;
	}
	
	private void invokeJavascriptWhenPageIsReady(String js, boolean isNativeOk)
	{
		// Attesa attiva finché la pagina non è pronta
		while (! (this._webView != null && this._webView.isPageReadyWithWait()) );
		
		this.invokeJavascript(js, isNativeOk);
		
		return;
	}
	
	private boolean isWebAppEditorHtml()
	{
		return (this._args.iIdWebApp == MXWEBAPP_ID_EDITORHTML ? true : false);
	}
	
	private boolean isWebAppFatturaSelf()
	{
		return (this._args.iIdWebApp == MXWEBAPP_ID_FATTURA_SELF ? true : false);
	}
	
	/**
	 * Indica se la WebApp è interna, ovvero non è PassBuilder.<br/>
	 * 
	 * @return la WebApp è interna
	 */
	private boolean isWebAppInternal()
	{
		return !this.isWebAppPassBuilder();
	}
	
	/**
	 * Indica se la WebApp è PassBuilder.<br/>
	 * 
	 * @return la WebApp è PassBuilder
	 */
	private boolean isWebAppPassBuilder()
	{
		return (this._args.iIdWebApp == MXWEBAPP_ID_PASSBUILDER ? true : false);
	}
	
	/**
	 * Indica se la WebApp è Redditi Web.<br/>
	 * 
	 * @return la WebApp è di tipo redditi web
	 */
	private boolean isWebAppRedditiWeb()
	{
		return (this._args.iIdWebApp == MXWEBAPP_ID_REDDITI_WEB ? true : false);
	}
	
	/**
	 * Indica se la WebApp è RegTelematiciStampa.<br/>
	 * 
	 * @return la WebApp è di tipo regtelematicistampa
	 */
	private boolean isWebAppRegTelematiciStampa()
	{
		return (this._args.iIdWebApp == MXWEBAPP_ID_REGTELEMATICI_STAMPA ? true : false);
	}
	
	private boolean isWebAppTicketApp()
	{
		return (this._args.iIdWebApp == MXWEBAPP_ID_TICKETAPP ? true : false);
	}
	
	/**
	 * Stampa un msg sul log di debug.<br/>
	 */
	private void log(String msg)
	{		
		MGlobal.writeLog(msg);
		
		return;
	}
	
	private void redefineWindowClose()
	{
		String js = "";
		
		// For non-PassBuilder pages, window.close forces the close. For PassBuilder, window.close
		// does nothing, and MxNative.close is the way to close.
		if (!this.isWebAppPassBuilder())
		{
			js += "window.close = function(){MxNativeAndroid.forceCloseWindow();};";
		}
		else
		{
			js += "window.close = function(){return false;};";
		}

		this.invokeJavascriptWhenPageIsReady(js, false);
	
		return;
	}
	
	private void redefineWindowOpen()
	{
		String js = "";
		
		// Every window.open call returns false and opens nothing.
		js += "window.open = function(){return false;};";

		this.invokeJavascriptWhenPageIsReady(js, false);
	
		return;
	}
	
	private void resetNotifyRequest()
	{
		this._notifyRequestJsonString = null;
		return;
	}
	
	private void resetNotifyResponse()
	{
		this._notifyResponseJsonString = null;
		return;
	}

	private void runOnUiThread(Runnable r)
	{
		MGlobal.getActivity().runOnUiThread(r);
		return;
	}
	
	private void runOnUiThreadAndWait(Runnable r)
	{
		MGlobal.application.invokeAndWait(r);
		
		return;
	}
	
	/**
	 * Imposta la funzionalità di chiusura.<br/>
	 * Alla chiusura forzata, se la WebApp è in foreground e la chiusura non proviene dal server,
	 * viene eseguito il canale {@code CALLBACK_SEND_WEBAPP_CLOSE}.<br/>
	 */
	private void setCloseRunnables()
	{
		// The close runnables are installed only when the map holds a CALLBACK_SEND_WEBAPP_CLOSE
		// channel and the view already exists; otherwise nothing is installed.
		// _channel_callback_map must be non-null here, and setChannelCallbacks assigns it before
		// posting this call.
		ChannelCallback cc = (ChannelCallback)this._channel_callback_map.get(CALLBACK_SEND_WEBAPP_CLOSE);
		
		if (cc != null)
		{
			if (this._webView != null)
			{
				MWebView.ReturnValueRunnable beforeClose = new MWebView.ReturnValueRunnable()
				{
					@Override
					public void run()
					{
						boolean b = MxWebApp.this.canClose();
						this.setBooleanReturnValue(b);
						
						return;
					}
				};
				
				final ChannelCallback closeCh = cc;
				this._webView.setBeforeCloseRunnable(beforeClose);
				
				Runnable forceClose = new Runnable()
				{
					@Override
					public void run()
					{
						// The MScreen close channel runs only for a foreground instance closed
						// locally; a close started by the server skips it. The view is destroyed
						// and the instance removed from the handler last, so getMxWebApp with this
						// id returns null afterwards.
						if (MxWebApp.this.isForeground() && !MxWebApp.this.isCloseFromServer())
							closeCh.run();
						if (MxWebApp.this.isForeground())
							MGlobal.getActivity().returnToPassView(false);
						MxWebApp.this._webView.destroy();
						MxWebApp.getHandler().removeMxWebApp(MxWebApp.this.getIdInstance());
						
						return;
					}
				};
				
				this._webView.setForceCloseRunnable(forceClose);

				Runnable closeButton = new Runnable()
				{
					@Override
					public void run()
					{
						// Both runnables are read from the view when the button is pressed, so
						// replacing them later takes effect. forceClose runs only if beforeClose
						// allowed the close, or if no beforeClose is set.
						MWebView.ReturnValueRunnable beforeClose = MxWebApp.this._webView.getBeforeCloseRunnable();
						Runnable forceClose = MxWebApp.this._webView.getForceCloseRunnable();
						boolean b;
						
						if (beforeClose != null)
						{
							beforeClose.run();
							b = beforeClose.getBooleanReturnValue();
							
							if (b && forceClose != null)
								forceClose.run();
						}
						else
						{
							if (forceClose != null)
								forceClose.run();
						}
						
						return;
					}
				};
				
				// The same runnable serves the close button and the window close. close() also
				// reaches it, so all of these go through canClose.
				this._webView.setCloseButtonRunnable(closeButton);
				this._webView.setCloseWindowRunnable(closeButton);

				Runnable fineLavoroButton = new Runnable() {
					@Override
					public void run() {
						MScreen.execCmdMxWebApp(6);
						
						return;
					}
				};
				
				// The fine-lavoro button only forwards to MScreen and does not close the view
				// itself.
				this._webView.setFineLavoroButtonRunnable(fineLavoroButton);
			}
		}
		
		return;
	}
	
	private void setIsNativeReadyEventDispatched(boolean b)
	{
		this._isNativeReadyEventDispatched = b;
	}
	
	/**
	 * Imposta il titolo dell'interfaccia utente.<br/>
	 * 
	 * @param newTitle il titolo dell'interfaccia utente
	 * @param enabled flag di abilitazione (non utilizzato)
	 */
	private void setTitle(final String newTitle, boolean enabled)
	{
		// Title changes from the page apply only to internal WebApps; calls from PassBuilder are
		// ignored.
		if (this.isWebAppInternal())
		{
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MxWebApp.this._webView.setTitle(newTitle);				
					return;
				}
			});
		}
		
		return;
	}

	private void simulateJavascriptException()
	{
		String js = "";
		
		js += "throw 'Simulazione di eccezione Javascript';";

		this.invokeJavascriptWhenPageIsReady(js, false);
	
		return;
	}

	//<=== PRIVATE & PROTECTED METHODS
	
	//===> PUBLIC METHODS

	/**
	 * Chiude la WebApp in esecuzione, eseguendo la funzionalità di chiusura finestra impostata.<br/>
	 */
	public void close()
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Goes through the close-window runnable, so canClose is asked first. Nothing
				// happens if setChannelCallbacks never installed it.
				Runnable r = MxWebApp.this._webView.getCloseWindowRunnable();
				
				if (r != null) r.run();
				
				return;
			}
		});

		return;
	}

	/**
	 * Crea il Java Script di definizione della funzione {@code MxNative._focusActiveElementOnHide()}.<br/>
	 */
	public void defineFocusActiveElementOnHide()
	{
		String js = "";
		
		js += "MxNative._focusActiveElementOnHide = function(){";
		js += "var activeElement = document.hasFocus() ? document.activeElement : null;";
		// Focus is restored only if the saved element is still focusable (tabIndex ≥ 0 or
		// contenteditable) and is not already the focused element.
		js += "if (MxNative._activeElementOnHide != null && (MxNative._activeElementOnHide.tabIndex >= 0 || MxNative._activeElementOnHide.isContentEditable === true) && (activeElement == null || activeElement != MxNative._activeElementOnHide))";
		js += "{";
		js += "   MxNative._activeElementOnHide.focus();";
		js += "}";
		js += "};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	/**
	 * Crea il Java Script di definizione della funzione {@code MxNative._notifyRequest(...)}.<br/>
	 */
	public void defineNotifyRequest()
	{
		String js = "";
		
		js += "MxNative._notifyRequest = function(jsonString){";
		js += "MxNative._pxpRequestJsonString = jsonString;";
		js += "var pxpJsonObj = JSON.parse(jsonString);";
		// As for responses, Data must be present. The single callback set by setRequestCallback
		// receives both data and message.
		js += "var data = JSON.parse(JSON.stringify(pxpJsonObj.Data));";
		js += "var pxpData = {};";
		js += "pxpData.data = data;";
		js += "pxpData.message = pxpJsonObj.Message;";
		js += "var callback = MxNative._request_srv_callback;";
		js += "if(typeof(callback) === 'function')";
		js += "{";
		js += "   callback(pxpData);";
		js += "}";
		js += "};";

		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}	
	
	/**
	 * Crea il Java Script di definizione della funzione {@code MxNative._notifyResponse(...)}.<br/>
	 */
	public void defineNotifyResponse()
	{
		String js = "";
		
		js += "MxNative._notifyResponse = function(jsonString){";
		js += "MxNative._pxpResponseJsonString = jsonString;";
		js += "var pxpJsonObj = JSON.parse(jsonString);";
		// Data is deep-copied by the stringify/parse round trip. A response without Data makes
		// JSON.parse throw, and the callback is not reached.
		js += "var data = JSON.parse(JSON.stringify(pxpJsonObj.Data));";
		js += "var error = pxpJsonObj.Error;";
		js += "var pxpData = {};";
		js += "pxpData.data = data;";
		js += "pxpData.error = error;";
		js += "var str_callback_key = '';";
		// PassBuilder routes by "NomeCollage.Etichetta" and the others by Message. A response with
		// no function registered under that key is dropped.
		js += "if(MxNative._isWebAppPassBuilder)";
		js += "{";
		js += "   str_callback_key = pxpJsonObj.NomeCollage + '.' + pxpJsonObj.Etichetta;";
		js += "   pxpData.collageName = pxpJsonObj.NomeCollage;";
		js += "   pxpData.collageLabel = pxpJsonObj.Etichetta;";
		js += "}";
		js += "else";
		js += "{";
		js += "   str_callback_key = pxpJsonObj.Message;";
		js += "   pxpData.message = str_callback_key;";
		js += "}";
		js += "var callback = MxNative._callback_map[str_callback_key];";
		js += "if(typeof(callback) === 'function')";
		js += "{";
		js += "   callback(pxpData);";
		js += "}";
		js += "};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	/**
	 * Crea il Java Script di definizione della funzione {@code MxNative._saveActiveElementOnHide()}.<br/>
	 */
	public void defineSaveActiveElementOnHide()
	{
		String js = "";
		
		js += "MxNative._saveActiveElementOnHide = function(){";
		// When the document lacks focus the saved element is cleared, so the next restore does
		// nothing.
		js += "var activeElement = document.hasFocus() ? document.activeElement : null;";
		js += "if (activeElement != null)";
		js += "{";
		js += "   MxNative._activeElementOnHide = activeElement;";
		js += "}";
		js += "else";
		js += "{";
		js += "   MxNative._activeElementOnHide = null;";
		js += "}";
		js += "};";
		
		this.invokeJavascriptWhenPageIsReady(js, false);
		
		return;
	}
	
	/**
	 * Avvia il canale {@code #CALLBACK_SEND_WEBAPP_HIDE} con il comando specificato
	 * come parametro intero.<br/>
	 */
	public void execCmd(int cmd)
	{
		if (this._channel_callback_map != null)
		{
			ChannelCallback cc = (ChannelCallback)this._channel_callback_map.get(CALLBACK_SEND_WEBAPP_HIDE);
		
			if (cc != null)
			{
				// Setting the int parameter clears the string one, so the receiver sees only the
				// command.
				cc.setIntParam(cmd);
				cc.run();
			}
		}
		return;
	}
	
	/**
	 * Forza la chiusura della WebApp in esecuzione, senza verificare
	 * se la risorsa HTML possa essere chiusa.
	 */
	public void forceClose()
	{		
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Skips canClose. Nothing happens if no force-close runnable was installed.
				Runnable r = MxWebApp.this._webView.getForceCloseRunnable();
				
				if (r != null)
				{
					r.run();
				}
				
				return;
			}
		});
		
		return;
	}

	/**
	 * Restituisce i canali di comunicazione tra un'istanza di MxWebApp e l'istanza di MScreen che l'ha invocata.<br/>
	 * 
	 * @return i canali di comunicazione tra un'istanza di MxWebApp e l'istanza di MScreen che l'ha invocata
	 */	
	public HashMap getChannelCallbacks()
	{
		return this._channel_callback_map;
	}
	
	public Object getData(String key)
	{
		return this._data.get(key);
	}
	
	/**
	 * Restituisce l'identificativo della classe dell'istanza della WebApp in esecuzione.<br/>
	 * 
	 * @return l'identificativo della classe dell'istanza della WebApp in esecuzione
	 */	
	public int getIdClass()
	{
		return this._idwebapp;
	}
	
	/**
	 * Restituisce l'identificativo dell'istanza della WebApp in esecuzione.<br/>
	 * 
	 * @return l'identificativo dell'istanza della WebApp in esecuzione
	 */	
	public long getIdInstance()
	{
		return this._idInstance;
	}
	
	/**
	 * Restituisce la stringa di richiesta, in formato {@code jsonString}, da passare alla WebApp.<br/>
	 * 
	 * @return la stringa di richiesta, in formato {@code jsonString} nel seguente esempio:
	 * <p>
	 * {@code … }<br/>
	 * {@code {}<br/>
	 * {@code    "Message":""}<br/>
	 * {@code    "NomeCollage": "collage"}<br/>
	 * {@code    "Etichetta": "etich"}<br/>
	 * {@code    "Data": … }<br/>
	 * {@code    }<br/>
	 * {@code }<br/>
	 * {@code …}<br/>
	 * </p>
	 */
	public String getNotifyRequest()
	{
		String notifyRequest;
		
		// Reached when the page calls MxNativeAndroid.getNotifyRequest(). The request is read and
		// cleared, then the thread blocked in _notifyRequest is released.
		if (this._useNotifyRequestSync)
		{
			synchronized (this._notifyRequestSync)
			{
				notifyRequest = this.getNotifyRequestNotSync();
				
				this._notifyRequestSync.notify();
			}
		}
		else
		{
			notifyRequest = this.getNotifyRequestNotSync();
		}
		
		return notifyRequest;
	}
	
	/**
	 * Restituisce la stringa di risposta, in formato {@code jsonString}, da passare alla WebApp.<br/>
	 * 
	 * @return la stringa di risposta, in formato {@code jsonString} nel seguente esempio:
	 * <p>
	 * {@code … }<br/>
	 * {@code {}<br/>
	 * {@code    "NomeCollage": "collage"}<br/>
	 * {@code    "Etichetta": "etich"}<br/>
	 * {@code    "Message":""}<br/>
	 * {@code    "Data": … }<br/>
	 * {@code    "Error": … }<br/>
	 * {@code    }<br/>
	 * {@code }<br/>
	 * {@code …}<br/>
	 * </p>
	 */
	public String getNotifyResponse()
	{
		String notifyResponse;
		
		// Reached when the page calls MxNativeAndroid.getNotifyResponse(). The stored string is
		// read and cleared under the monitor, and notify() releases the thread blocked in
		// _notifyResponse. A second read returns null.
		if (this._useNotifyResponseSync)
		{
			synchronized (this._notifyResponseSync)
			{
				notifyResponse = this.getNotifyResponseNotSync();
				
				this._notifyResponseSync.notify();
			}
		}
		else
		{
			notifyResponse = this.getNotifyResponseNotSync();
		}
		
		return notifyResponse;
	}
	
	/**
	 * Restituisce la chiave di configurazione della soft input mode.<br/>
	 * 
	 * @return la chiave di configurazione della soft input mode
	 */
	public int getSoftInputMode() {	
		
		// Reads the activity window's current softInputMode, which all WebApps share.
		return MGlobal.getActivity().getWindow().getAttributes().softInputMode;
	}

	/**
	 * Restituisce il descrittore dell'user agent di {@code MWebView}.<br/>
	 * 
	 * @return il descrittore dell'user agent di {@code MWebView}
	 */
	public String getUserAgentString()
	{
		return this._webViewUserAgentString;
	}
	
	/**
	 * Restituisce il componente {@code MWebView} della WebApp in esecuzione.
	 * 
	 * @return il componente {@code MWebView} della WebApp in esecuzione
	 */
	public MWebView getView()
	{
		return this._webView;
	}
	
	/**
	 * Nasconde la WebApp, se visibile, ed esegue l'eventuale comando.
	 * 
	 * @param cmd comando da eseguire, o {@code null}
	 */
	public void hide(final Integer cmd)
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (MxWebApp.this.isVisible())
				{
					try
					{
						// The focused element is saved before the view is left, so it can be
						// refocused on the next show. A failure is logged and the hide continues.
						MxWebApp.this.invokeSaveActiveElementOnHide();
					}
					catch (Exception e)
					{
						MGlobal.writeLogAlways(e);
					}
					
					MGlobal.getActivity().returnToPassView();
					
					// _isHiddenWithCode records how the WebApp was hidden: true with a command,
					// false without. notifyResponse reads it.
					if (cmd != null)
					{
						MxWebApp.this._isHiddenWithCode = true;
						MxWebApp.this.execCmd(cmd);
					}
					else
					{
						MxWebApp.this._isHiddenWithCode = false;
					}
				}
				
				return;
			}
		});

		return;
	}

	/**
	 * Esegue il Java Script {@code MxNative._focusActiveElementOnHide(...)}.<br/>
	 */
	public void invokeFocusActiveElementOnHide()
	{
		String js = "";
		
		js += "if (MxNative != null && MxNative._focusActiveElementOnHide != null)";
		js += "{";
		js += "   MxNative._focusActiveElementOnHide();";
		js += "}";
		
		// Runs immediately, without waiting for the page-ready check.
		this.invokeJavascript(js, false); 
		
		return;
	}

	/**
	 * Esegue il Java Script {@code MxNative._saveActiveElementOnHide(...)}.<br/>
	 */
	public void invokeSaveActiveElementOnHide()
	{
		String js = "";
		
		js += "if (MxNative._saveActiveElementOnHide != null)";
		js += "{";
		js += "   MxNative._saveActiveElementOnHide();";
		js += "}";
		
		// Runs immediately, without waiting for the page-ready check.
		this.invokeJavascript(js, false);
		
		return;
	}
	
	/**
	 * Indica se la WebApp in esecuzione è in background.<br/>
	 * 
	 * @return la WebApp in esecuzione è in background
	 */
	public boolean isBackground()
	{
		return this._background;
	}
	
	public boolean isCloseFromServer() {
		
		return this._isCloseFromServer;
	}
	
	/**
	 * Indica se la WebApp in esecuzione è in foreground.<br/>
	 * 
	 * @return la WebApp in esecuzione è in foreground
	 */
	public boolean isForeground()
	{
		return !this.isBackground();
	}
	
	/**
	 * Indica se la WebApp in esecuzione è visualizata.<br/>
	 * 
	 * @return la WebApp in esecuzione è visualizata
	 */
	public boolean isVisible()
	{
		return MGlobal.getActivity().isMxWebAppVisible();
	}
	
	/**
	 * Invia una richiesta nativa alla WebApp.<br/>
	 * 
	 * @param jsonString
	 *            stringa della richiesta, in formato Javascript {@code jsonString}
	 */
	public void notifyRequest(String jsonString)
	{
		this._notifyRequest(jsonString);
		
		return;
	}
	
	/**
	 * Risposta alla webapp.
	 * 
	 * @param jsonString
	 *            stringa della risposta, in formato Javascript {@code jsonString}
	 */
	public void notifyResponse(String jsonString)
	{	
		if (! (this.isVisible()) )
		{
			this.log("Notifica risposta a WebApp non visibile");
			
			// A WebApp hidden without a command is shown again before the response is delivered,
			// and the flag is reset to null so this happens once per hide. One hidden with a
			// command stays hidden.
			if (this._isHiddenWithCode != null && this._isHiddenWithCode == false)
			{
				this.log("WebApp da rendere visibile prima di notificare la risposta");
				this.show(false);
				this._isHiddenWithCode = null;
			}
		}
		this._notifyResponse(jsonString);
		
		return;
	}
	
	/**
	 * Impostta il dato della WebApp in esecuzione.<br/>
	 * 
	 * @param key la chiave del dato della WebApp in esecuzione 
	 * @param value il valore del dato della WebApp in esecuzione
	 */
	public void putData(String key, Object value)
	{
		this._data.put(key, value);
		return;
	}
	
	public void removeMessageCallback(String id)
	{
		this.log("removeMessageCallback: " + id);
		this._callback_map.remove(id);
		
		return;
	}
	
	
	/**
	 * Invia dalla WebApp un messaggio sul canale {@code CALLBACK_SEND_WEBAPP_MESSAGE}.<br/>
	 *  
	 * @param jsonString la stringa {@code jsonString}, ovvero una stringa
	 *                   con dati in notazione JSON ({@code JavaScript Object Notation})
	 */
	public void sendMessage(String jsonString)
	{
		if (this._channel_callback_map != null)
		{
			ChannelCallback cc = (ChannelCallback)this._channel_callback_map.get(CALLBACK_SEND_WEBAPP_MESSAGE);
			
			if (cc != null)
			{
				// Setting the string parameter clears the int one, so the receiver sees only the
				// JSON.
				cc.setStringParam(jsonString);
				cc.run();
			}
		}
		
		return;
	}
	
	/**
	 * Invia dalla WebApp un messaggio sul canale {@code CALLBACK_SEND_WEBAPP_MESSAGE_WITH_VIDEO}.<br/>
	 * 
	 * @param jsonString la stringa {@code jsonString}, ovvero una stringa
	 *                   con dati in notazione JSON ({@code JavaScript Object Notation})
	 */
	public void sendMessageWithVideo(String jsonString)
	{
		if (this._channel_callback_map != null)
		{
			ChannelCallback cc = (ChannelCallback)this._channel_callback_map.get(CALLBACK_SEND_WEBAPP_MESSAGE_WITH_VIDEO);
			
			if (cc != null)
			{
				cc.setStringParam(jsonString);
				cc.run();
			}
			
		}
		
		return;
	}
	
	/**
	 * Notifica che la WebApp è pronta, sul canale {@code CALLBACK_SEND_WEBAPP_READY}.<br/>
	 */
	public void sendReady()
	{
		if (this._channel_callback_map != null)
		{
			ChannelCallback cc = (ChannelCallback)this._channel_callback_map.get(CALLBACK_SEND_WEBAPP_READY);
			
			if (cc != null)
			{
				cc.run();
			}
		}
		
		return;
	}
	
	/**
	 * Trasmette una risposta sul canale {@code CALLBACK_SEND_WEBAPP_RESPONSE}.<br/>
	 */
	public void sendResponse(String ignired)
	{
		if (this._channel_callback_map != null)
		{
			ChannelCallback cc = (ChannelCallback)this._channel_callback_map.get(CALLBACK_SEND_WEBAPP_RESPONSE);
			
			if (cc != null)
			{
				// The page's response JSON is passed on as the string parameter.
				cc.setStringParam(ignired);
				cc.run();
			}
		}
		
		return;
	}
	
	/**
	 * Imposta i canali di comunicazione tra un'istanza di MxWebApp e l'istanza di MScreen che l'ha invocata.<br/>
	 */
	public void setChannelCallbacks(HashMap channel_callback_map)
	{
		this._channel_callback_map = channel_callback_map;
		
		// The map is stored at once, while the close runnables are installed later on the UI
		// thread, and only if the view exists by then.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MxWebApp.this.setCloseRunnables();
				
				return;
			}
		});
		
		return;
	}

	/**
	 * Imposta i colori della WebApp in esecuzione.<br/>
	 * 
	 * @param titleBackgroundColor colore di sfondo del titolo
	 * @param titleTextColor colore del testo del titolo
	 * @param borderColor colore del bordo
	 * @param titlePassBackgroundColor colore di sfondo del titolo pass
	 * @param titlePassTextColor colore del testo del titolo pass
	 */
	public void setColors(MColor titleBackgroundColor, MColor titleTextColor, MColor borderColor, MColor titlePassBackgroundColor, MColor titlePassTextColor)
	{
		this._titleBackgroundColor = titleBackgroundColor;
		this._titleTextColor = titleTextColor;
		this._borderColor = 	borderColor;
		this._titlePassBackgroundColor = titlePassBackgroundColor;
		this._titlePassTextColor = titlePassTextColor;
		
		// Assegna i riferimenti di colore
		final MColor tbc = this._titleBackgroundColor;
		final MColor ttc = this._titleTextColor;
		final MColor bc = this._borderColor;
		final MColor tpbc = this._titlePassBackgroundColor;
		final MColor tpfc = this._titlePassTextColor;

		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MxWebApp.this._webView.setFrameColors(tbc, ttc, bc, tpbc, tpfc);
				
				return;
			}
		});
		
		return;
	}
	
	/**
	 * Indica che la WebApp è stata chiusa dal server.<br/>
	 */
	public void setIsCloseFromServer() {
		// The flag is only ever set, never cleared. Once it is set, the force-close runnable skips
		// the MScreen close channel.
		this._isCloseFromServer = true;
	}

	public void setMessageCallback(String id, String callback)
	{
		this.log("setMessageCallback: " + id + " " + callback);
		this._callback_map.put(id,callback);

		return;
	}
	
	/**
	 * Imposta la stringa xml tema della WebApp.<br/>
	 * 
	 * @param themeXmlString la stringa xml tema della WebApp
	 */
	public void setThemeXmlString(String themeXmlString)
	{
		this._getThemeXmlString = themeXmlString;
		return;
	}
	
	public void setTitlePass(String title)
	{
		final String newTitle = title;
		
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MxWebApp.this._webView.showTitlePass(newTitle);
				
				return;
			}
		}
		);
		
		return;
	}

	/**
	 * Passa (al foreground) dal background, rendendo visibile la WebApp nel {@code MScreen}.
	 * 
	 * @param start {@code true} se l'esecuzione della WebApp
	 *         è successiva al suo caricamento,
	 *         {@code false} altrimenti
	 */
	public void show(boolean start)
	{
		// Background instances are never shown.
		if (this._background == false)
		{
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (!MxWebApp.this.isVisible())
					{
						MGlobal.getActivity().showMxWebAppView();
						
						// On the first show the page is still loading, so requesting browser focus
						// and restoring the saved element happen only when showing again after a
						// hide.
						if (!start)
						{
							try
							{
								MxWebApp.this.getView().requestFocusForBrowser(true);
								MxWebApp.this.invokeFocusActiveElementOnHide();
							}
							catch (Exception e)
							{
								MGlobal.writeLogAlways(e);
							}
						}
					}
					
					return;
				}
			});
		}//<==if
		
		return;
	}
	
	public void start()
	{	
		// The key table is built before the page loads, so icon calls from the page find it. The
		// icon table is loaded only for PassBuilder.
		this._createHashVirtualKeyToMexalKey();
		if (this.isWebAppPassBuilder()) this._loadTempResourceFromServer(this._jsonTabIconeSprixPath);
		
		String url = this.getUrlAbsoluteFromUrlRelative();
		
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MxWebApp.this._webView.setUrl(url);
				MxWebApp.this.show(true);
					
				return;
			}});
		return;
	}
	
	//<=== PUBLIC METHODS
	
	//===> OVERRIDE BASE METHODS
	
	@Override
	public String toString()
	{
		String strTmp = "" ;
		
		strTmp += "{";
		strTmp += "_idwebapp: " + this._idwebapp;
		strTmp += ", _idInstance: " + this._idInstance;
		strTmp += ", _background: " + this._background;
		strTmp += "}";
		
		return strTmp;
	}
	
	//<=== OVERRIDE BASE METHODS
}//<== MxWebApp
