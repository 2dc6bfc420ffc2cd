/*
 * Hosts the AD screen as a page loaded from the app's assets in an MWebView, and carries traffic
 * both ways between native code and that page. Native callers reach the page through
 * invokeJavascript, which posts script onto the UI thread and by default defers it inside the
 * page's MGlobal.dom.setTimeout. The page reaches native code through the @JavascriptInterface
 * methods, which hop onto the UI thread to switch views or show dialogs, or hand encoded requests
 * to the MxADDispatcher. Grid cells are batched in _js and pushed every _numRowsBuffer rows, and
 * invokeJavascriptWithReturnValue pairs with returnValueFromJavascript through _returnValues to
 * read a value back synchronously.
 */
package net.brileria.mobiledesk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MxAD {
	
	/**
	 * Volatile because it is assigned inside the constructor's UI-thread runnable and read by
	 * invokeJavascriptWhenPageIsReady, which spins on another thread until it stops being null.
	 */
	private volatile MWebView _webView = null;
	private String _webViewUserAgentString = "";
	private MxADDispatcher _adDispatcher = null;
	private boolean _isBlockedByPass = false;
	/**
	 * Cells per batch; stays 0 until setBuffer runs, and while it is 0 setGridText sends every
	 * cell at once instead of batching.
	 */
	private int _numRowsBuffer = 0;
	/**
	 * Created or emptied by setNumRowsAndNumColumns, which must run before setGridText, flush or
	 * sendData() use it with a positive _numRowsBuffer.
	 */
	private MStringBuffer _js = null;
	/**
	 * Delay in milliseconds given to the page's setTimeout when invokeJavascript wraps a script.
	 */
	private int _timeout = 50;
	/**
	 * FIFO of values passed back by the page; its own monitor guards it and carries the
	 * wait/notify handshake.
	 */
	private ArrayList _returnValues = new ArrayList();

	public MxAD(MxADDispatcher adDispatcher, Object filePath) {
		super();
		_adDispatcher = adDispatcher;
		
		// Activity.runOnUiThread runs at once on the UI thread but only queues the runnable from
		// any other thread, so the constructor may return before _webView exists.
		this.runOnUiThread(new Runnable() {
			public void run() {
				_webView = new MWebView(MGlobal.getActivity().getContentView(true).getContext(), false);
				_webView.setHideOnBackPressed(false);
				
				_webViewUserAgentString = _webView.getBrowser().getSettings().getUserAgentString();
				writeLog("UserAgent: " + _webViewUserAgentString);
				
				_webView.setZoomEnabled(false);
				_webView.setProgressProperties("Caricamento AD in corso", "Attendere... ", false);
				// Registered before setUrl so the page sees MxNativeAndroid from its first load;
				// every @JavascriptInterface method of this object becomes callable from page
				// script.
				_webView.getBrowser().addJavascriptInterface(MxAD.this, "MxNativeAndroid");
				_webView.setUrl("file:///android_asset/ad/ad.html");
				MGlobal.getActivity().setContentView(_webView, true);
				MGlobal.writeLogAlways("Costruttore MxAD. " + _webView.getBrowser() + " isInTouchMode: " + _webView.getBrowser().isInTouchMode());
			}
		});
	}
	
	// leaves the AD view if it is shown and frees its web view
	public void destroy() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Switches back to the pass view only when this AD view is the one on screen, so
				// destroying a hidden AD leaves the current view alone.
				if (MGlobal.getActivity().getContentView(true) == _webView)
					MGlobal.getActivity().returnToPassView();
				_webView.destroy();
			}
		});
	}
	
	@JavascriptInterface
	public void setAdVisible() {
		this.closeProgressDialog();
	}
	
	@JavascriptInterface
	public void cancelVirtualKeyboard() {
		this.invokeJavascript("console.log('cancelVirtualKeyboard')");
	}
	
	@JavascriptInterface
	public void cancelSelectDialog() {
		this.invokeJavascript("console.log('cancelSelectDialog')");
	}
	
	@JavascriptInterface
	public void openSelectDialog(int id, String jsonItems, int selectedIndex) {
		// Page script calls this off the UI thread, so the JSON is parsed here and only the dialog
		// work is posted; malformed JSON is logged and no dialog opens.
		this.writeLog("openSelectDialog");
		String[] items;
		try {
			JSONArray array = new JSONArray(jsonItems);
			items = new String[array.length()];
			for (int i=0; i<items.length; i++) {
				items[i] = array.getString(i);
			}
		}
		catch (Exception e) {
			this.writeLog("Eccezione openSelectDialog " + Log.getStackTraceString(e));
			return;
		}
		
		this.runOnUiThread(new Runnable() {
			public void run() {
				SelectDialog dialog = new SelectDialog(MGlobal.getContext());
				// No click listener is passed; the id goes in so the change event sent back to the
				// page names which select changed.
				dialog.setSingleChoiceItems(items, selectedIndex, null, id);
				dialog.show();
			}
		});
	}
	
	@JavascriptInterface
	public void showADInfo(String adVersion, String pcTranDriverVersion, String navigatorVersion) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// adVersion becomes the main text, pcTranDriverVersion the advanced text and
				// navigatorVersion the browser details shown in the advanced dialog.
				InfoDialog infoDialog = new InfoDialog(MGlobal.getContext(), true, "Informazioni AD", adVersion, pcTranDriverVersion, navigatorVersion);
				infoDialog.show();
			}
		});
	}
	
	@JavascriptInterface
	public void showAD() {
		this.writeLog("showAD(): " + this);
		this.runOnUiThread(new Runnable() {
			public void run() {
				MGlobal.getActivity().returnToAdView();
			}
		});
	}
	
	@JavascriptInterface
	public void hideAD() {
		this.writeLog("hideAD(): " + this);
		runOnUiThread(new Runnable() {
			public void run() {
				MGlobal.getActivity().returnToPassView();
			}
		});
	}
	
	@JavascriptInterface
	public void openMenuBrileria(String jsonString) {
		this.writeLog("openMenuBrileria(): " + this);
		this.runOnUiThread(new Runnable() {
			public void run() {
				MGlobal.getActivity().returnToPassView(true);
			}
		});
	
	}
	
	/**
	 * The expression's result becomes the argument of the page's
	 * MxNative.returnValueFromJavascript call, which is expected to come back through
	 * returnValueFromJavascript below; setTimeout is off so the script is not deferred. wait()
	 * releases the lock while blocked. Values are taken in arrival order, so concurrent callers
	 * get whichever value arrives first rather than their own. An InterruptedException yields the
	 * string "Errore".
	 */
	public Object invokeJavascriptWithReturnValue(String javascriptInvocation) {
		this.writeLog("Invocazione metodo Javascript con ritorno: " + javascriptInvocation);
		Object returnValue = null;
		String js = "MxNative.returnValueFromJavascript(" + javascriptInvocation + ");";
		
		synchronized (_returnValues) {
			this.invokeJavascript(js, false);
			try {
				while (_returnValues.isEmpty()) {
					_returnValues.wait();
				}
				returnValue = _returnValues.remove(0);
			}
			catch (Exception e) { 
				returnValue = "Errore";
			}
		}
		
		return returnValue;
	}
	
	/**
	 * notify wakes one waiting caller; a value that arrives with nobody waiting stays queued and
	 * is returned by the next call.
	 */
	@JavascriptInterface
	public void returnValueFromJavascript(String value) {
		synchronized (_returnValues) {
			_returnValues.add(value);
			_returnValues.notify();
		}
	}
	
	public boolean isBlockedByPass() {
		return _isBlockedByPass;
	}
	
	private void setIsBlockedByPass(boolean isBlockedByPass) {
		_isBlockedByPass = isBlockedByPass;
	}
	
	private void writeLog(String text) {
		String debugLineInfo = Thread.currentThread().toString();
		MGlobal.writeLog("AD: " + text);
	}
	
	private String methodWithReturn() {
		
		return "methodWithReturn: €" + '\0';
	}
	
	private void runOnUiThread(Runnable runnable) {
		MGlobal.getActivity().runOnUiThread(runnable);
	}
	
	/**
	 * JSONObject.quote gives a double-quoted literal with escapes that can be embedded in script,
	 * e.g. a"b becomes "a\"b".
	 */
	private String toJSONString(String text) {
		return JSONObject.quote(text);
	}
	
	private void closeProgressDialog() {
		this.writeLog("closeProgressDialog(): " + this);
		this.runOnUiThread(new Runnable() {
			public void run() {
				_webView.closeProgressDialog();
			}
		});
	}
	
	/**
	 * Batch size is 10% of the rows, truncated and clamped to 1..1000: 5 rows give 0 and so 1, 250
	 * give 25, and 20000 give 2000 and so 1000; negative counts also end at 1.
	 */
	public void setBuffer(int numRows) {
		int numRowsBuffer = (int)(numRows * (0.1));
		if (numRowsBuffer < 1) {
			_numRowsBuffer = 1;
		}
		else if (numRowsBuffer > 1000) {
			_numRowsBuffer = 1000;
		}
		else {
			_numRowsBuffer = numRowsBuffer;
		}
	}
	
	@JavascriptInterface
	public void send(final int commandType, final String javascript, int idRequest) {
		this.writeLog("Richiesta di AD da inviare in rete: " + commandType + " ... (" + javascript.length() + " char) " + idRequest);
		MIntBuffer buffer = new MIntBuffer();
		int i = 0;
		
		// Header: first five characters, with 0x100 sent as 0
		if (idRequest == 0) {
			if (javascript.length() >= 5) {
				buffer.put((int)javascript.charAt(0));
				
				for (i=1; i<5; i++) {
					char c = javascript.charAt(i);
					if (c == 0x100) {
						c = 0;
					}
					buffer.put((int)c);
				}
			}
		}

		try {
			for (; i<javascript.length(); i++) {
				buffer.put((int)javascript.charAt(i));
			}
				
			buffer.put(0);
			
			_adDispatcher.send(commandType, buffer, idRequest);
		} catch (Exception e) {
			// Any failure in the dispatcher reaches the page-side caller as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Call before a new grid is filled, so setGridText batches against a fresh batch size and an
	 * empty _js.
	 */
	public void setNumRowsAndNumColumns(int numRows, int numColumns) {
		this.setBuffer(numRows);
		this.writeLog("Buffer per risultato dati AD: " + _numRowsBuffer);
		if (_js == null) {
			_js = new MStringBuffer();
		}
		else {
			_js.delete();		
		}
	}
	
	
	/**
	 * Each cell becomes one setGridText call line. A batch is pushed when column 0 of a nonzero
	 * row that is a multiple of the batch size arrives, and it includes that cell: with a size of
	 * 25, cell (25, 0) sends rows 0 to 24 plus that cell, then comandoINVIO_DATI(25).
	 */
	public void setGridText(String text, int row, int col) {
		String js = "MGlobal.ad.setGridText(" + toJSONString(text) + ", " + row + ", " + col + ");";
		if (_numRowsBuffer <= 0) {
			this.sendData(js.toString());
		}
		else {
			_js.append(js + "\n");
			if ((row % _numRowsBuffer == 0) && (row != 0) && (col == 0)) {
				this.sendData();
				this.comandoINVIO_DATI(row);
			}
		}
	}
	
	/**
	 * Pushes whatever is still buffered; comandoFINE_DATI calls it first so the last rows reach
	 * the page before the end command.
	 */
	public void flush() {
		if (_numRowsBuffer > 0) {
			this.sendData();
		}
	}
	
	public void startAD(final String adPath, String passVersion, String md5Hash, String userDefFileTerminale) {
		
		int buttonWidth = MGlobal.buttonWidth;
		int controlHeight = MGlobal.buttonWidth / 3;
		// adPath and passVersion are quoted, but md5Hash and userDefFileTerminale go in raw, so
		// callers must pass them as valid script expressions; the same holds for the numRows,
		// requestId and reason strings of the comando methods.
		String js = "MxNative.startAD(" + this.toJSONString(adPath) + ", " + this.toJSONString(passVersion) + ", " + null + ", " + buttonWidth + ", " + controlHeight + ", " + md5Hash + ", " + userDefFileTerminale + ", true);";
		this.invokeJavascriptWhenPageIsReady(js, true);
	}
	
	private void comandoCOMANDA(String js) {
		// Runs the command inside an immediately invoked function that then returns the page's
		// isBlockedByPass; only the string "true" sets the flag, while "false", "Errore" or
		// anything else clears it.
		Object returnValue = this.invokeJavascriptWithReturnValue("(function(){" + js + "return MGlobal.ad.isBlockedByPass();" + "})()");
		_isBlockedByPass = Boolean.parseBoolean((String)returnValue);
	}
	
	public void comandoCOMANDA_AD(String command) {
		this.comandoCOMANDA("MGlobal.ad.comandoCOMANDA_AD(" + command + ");");
	}
	
	public void comandoCOMANDA_PASS(String command) {
		this.comandoCOMANDA("MGlobal.ad.comandoCOMANDA_PASS(" + command + ");");
	}
	
	public void comandoSTART_DATI(String numRows) {
		this.invokeJavascript("MGlobal.ad.comandoSTART_DATI(" + numRows + ");", true);
	}
	
	public void comandoRICH_INVIO_DATI_STP(String path, String terminale) {
		this.invokeJavascript("MGlobal.adParser.comandoRICH_INVIO_DATI_STP(" + this.toJSONString(path) + ", " + terminale + ");");
	}
	
	public void comandoSTART_DATI_ULTERIORI(String numRows) {
		this.invokeJavascript("MGlobal.ad.comandoSTART_DATI_ULTERIORI(" + numRows + ");");
	}
	
	public void comandoINVIO_DATI(int numRows) {
		this.invokeJavascript("MGlobal.ad.comandoINVIO_DATI(" + numRows + ");", true);
	}
	
	/**
	 * Sends the whole buffer as one deferred script, then empties it so the next batch starts
	 * clean.
	 */
	public void sendData() {
		this.sendData(_js.toString());
		_js.delete();
	}
	
	public void sendData(String text) {
		this.invokeJavascript(text, true);
	}
	
	public void comandoFINE_DATI(String numRows) {
		this.flush();
		this.invokeJavascript("MGlobal.ad.comandoFINE_DATI(" + numRows + ");", true);
	}
	
	public void comandoRISP_CATEGORIE(String numRows) {
		this.invokeJavascript("MGlobal.ad.comandoRISP_CATEGORIE(" + numRows + ");");
	}
	
	public void setStartingParameters(String numRows) {
		this.invokeJavascript("MGlobal.ad.setStartingParameters(" + numRows + ");");
	}
	
	public void comandoERRORE(String reason) {
		this.invokeJavascript("MGlobal.ad.comandoERRORE(" + reason + ");");
	}
	
	public void comandoRESET() {
		this.invokeJavascript("MGlobal.ad.comandoRESET();");
	}
	
	public void comandoNO_DATI() {
		this.invokeJavascript("MGlobal.ad.comandoNO_DATI();");
	}
	
	public void comandoRICH_SEL_UTENTE(String requestId) {
		this.invokeJavascript("var selUtente = MGlobal.ad.comandoRICH_SEL_UTENTE();" 
				            + "MGlobal.adDispatcher.sendUserSelect(selUtente.requestType, selUtente.requestFields, " + requestId + ");");
	}

	public void comandoRICH_ELENCO_DRILL(String requestId) {
		this.invokeJavascript("var drillDownValues = MGlobal.ad.comandoRICH_ELENCO_DRILL();" 
							+ "MGlobal.adDispatcher.sendDrillDownValues(drillDownValues, " + requestId + ");");
	}
	
	public void comandoRICH_FINE_INVIO_DATI_STP(String fileNameCOBOL) {
		this.invokeJavascript("MGlobal.adParser.comandoRICH_FINE_INVIO_DATI_STP(" + fileNameCOBOL + ");");
	}
	
	public void comandoRICH_FORMATT_ULTERIORI(String requestId) {
		this.invokeJavascript("var formattUlteriori = MGlobal.ad.comandoRICH_FORMATT_ULTERIORI();" 
				+ "MGlobal.adDispatcher.sendFormattUlteriori(formattUlteriori, " + requestId + ");");
	}
	
	public void comandoRICH_FORMATT_GRIGLIA(String requestId) {
		this.invokeJavascript("var formattGriglia = MGlobal.ad.comandoRICH_FORMATT_GRIGLIA();" 
				+ "MGlobal.adDispatcher.sendGridFormat(formattGriglia, " + requestId + ");");
	}
	
	public String getUserAgentString() {
		return _webViewUserAgentString;
	}

	public MWebView getView() {
		return _webView;
	}
	
	private void invokeJavascript(String js) {
		this.invokeJavascript(js, true);
	}
	
	/**
	 * The Java side returns as soon as the runnable is posted; with the wrap, the page runs the
	 * script 50 ms later by default. Logged text is cut to its first 1024 chars.
	 */
	private void invokeJavascript(String js, boolean setTimeout) {
		if (setTimeout == true) {
			js = "var that = this;" + "MGlobal.dom.setTimeout(function(){" + js + "}, " + _timeout + ");";
		}
		final String jsTmp = js;
		
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (MGlobal.isLogEnabled()) {
					if (jsTmp.length() <= 1024) {
						_webView.writeLog(jsTmp);
					}
					else {
						_webView.writeLog(jsTmp.substring(0, 1024) + "... ");
					}
				}
				_webView.invokeJavascript(jsTmp);
			}
		});
	}
	
	/**
	 * Blocks the calling thread in a busy loop until the constructor's runnable has set _webView
	 * and its page reports ready.
	 */
	private void invokeJavascriptWhenPageIsReady(String js, boolean setTimeout) {
		while ((_webView == null) || (_webView.isPageReadyWithWait() == false)) {
		}
		
		this.invokeJavascript(js, setTimeout);
	}
	
	public void initEnvironment() {
		this.invokeJavascriptWhenPageIsReady("MxNative.initEnvironment();", false);
	}
	
	
	/**
	 * Shown in one of two modes: with isADVersion true it shows the main text plus a button that
	 * opens a second InfoDialog in the other mode with the advanced text and browser details. That
	 * second dialog gets no such button, so the chain stops after one step.
	 */
	public class InfoDialog extends AlertDialog {
		private static final String ADVANCED = "Avanzate";
		private String titleCopy = null;
		private String messageCopy = null;
		private String _info = null;
		private String _advancedInfo = null;
		private String _navigatorInfo = null;
		
		public InfoDialog(Context context, boolean isADVersion, String infoTitle, String info, String advancedInfo, String navigatorInfo) {
			super(context);
			this.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MGlobal.getActivity().dismissCurrentDialog(InfoDialog.this);
				}
			});
			this.setTitle(infoTitle);
			
			// Kept so the advanced dialog's title can extend it, e.g. "Informazioni AD" becomes
			// "Informazioni AD avanzate".
			this.titleCopy = infoTitle;
			this.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					boolean consumed = false;
					// Back on release clicks Ok, so the dialog closes through dismissCurrentDialog
					// just as a tap on Ok does.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						AlertDialog dialog = (AlertDialog)InfoDialog.this;
						Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						b.performClick();
						consumed = true;
					}
					return consumed;
				}
			});

			_info = info;
			_advancedInfo = advancedInfo;
			_navigatorInfo = navigatorInfo;
			
			this.setAdvancedButton(isADVersion);
			
			if (isADVersion == true) {
				messageCopy = info;
				this.setMessage(messageCopy);
			}
			else {
			    messageCopy = advancedInfo;
			    messageCopy +=  "\n--- Browser (window.navigator) --- \n\n" + navigatorInfo;
			    this.setMessage(messageCopy);
			}
		}
		
		public void setAdvancedButton(boolean visible) {
			if (visible == true) {
				this.setButton(AlertDialog.BUTTON_NEUTRAL, ADVANCED, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MGlobal.getActivity().dismissCurrentDialog(InfoDialog.this);
						String title = titleCopy + " " + ADVANCED.toLowerCase();
						InfoDialog infoDialog = new InfoDialog(InfoDialog.this.getContext(), false, title, _info, _advancedInfo, _navigatorInfo);
						infoDialog.show();
					}
				});
			}
		}
	}
	
	public class SelectDialog extends AlertDialog {
		/**
		 * Set on the first close so the page gets exactly one close event, even though both
		 * dismiss and onDetachedFromWindow can report the same close.
		 */
		private boolean _closeEventDispatched = false;
		
		public SelectDialog(Context context) {
			super(context);
			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);
		}
		
		@Override
	    public void dismiss() {
	        super.dismiss();
			this.dispatchCloseEvent();
	    }

		private void dispatchCloseEvent() {
			if (_closeEventDispatched) {
				return;
			}
			_closeEventDispatched = true;
			MxAD.this.invokeJavascript("MxNative.dispatchSelectDialogCloseEvent()", false);
		}

		@Override
		public void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			this.dispatchCloseEvent();
		}
		
		public void setSingleChoiceItems(CharSequence[] items, final int checkedItem, final DialogInterface.OnClickListener listener, final int idSelect) {
			ListView listView = new ListView(this.getContext());
			final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this.getContext(), android.R.layout.select_dialog_singlechoice, items);
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemChecked(checkedItem, true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,  int which, long id) {
					// A change event goes back only when a different item is picked; picking the
					// current one just closes the dialog.
					if (which != checkedItem) {
						MxAD.this.invokeJavascript("MxNative.dispatchSelectDialogChangeEvent(" + idSelect + ", " + which + ")", false);
					}
					SelectDialog.this.dismiss();
				}
			});
			listView.setBackgroundColor(Color.WHITE);
			listView.getDivider().setAlpha(32);
			listView.setSelection(checkedItem);
			
			this.setView(listView, 0, 0, 0, 0);
		}
	}
}
