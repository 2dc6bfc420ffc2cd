package net.brileria.mobiledesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * MWebView(Context) - Crea nuovo oggetto indicando un contesto
 * disableCloseButtonRunnable - Disabilita il comando associato al tasto di chiusura del browser
 * disablePassMenuButtonRunnable - Disabilita il comando associato al tasto per smistare i pulsanti funzione del Brileria
 * enableCloseButtonRunnable - Abilita il comando associato al tasto di chiusura del browser
 * enableFileAccess - Abilita la possibilità di accedere al file system
 * enableFineLavoroButtonRunnable - Abilita il comando associato al tasto Fine Lavoro
 * enableJavascriptInterface - Abilita l'interfaccia javascript MWebViewAndroid
 * enablePassMenuButtonRunnable - Abilita il comando associato al tasto per smistare i pulsanti funzione del Brileria
 * getBrowser - Restituisce l'oggetto browser java
 * getFocusedRect - Restituisce il rettangolo evidenziato
 * invokeJavascript - Invoca un metodo javascript
 * onTouchEvent - Gestisce gli eventi del touch screen
 * setCloseButtonRunnable - Imposta il comando associato al tasto di chiusura del browser
 * setCloseWindowRunnable - Imposta il comando da eseguire alla chiusura della finestra
 * setDisabledCloseButton - Mostra il tasto di chiusura del browser disabilitato
 * setDisabledPassMenuButton - Nasconde il tasto per smistare i pulsanti funzione del Brileria
 * setFirstFileUrl - Setta il primo file caricato nel browser
 * setHtml - Carica un documento HTML
 * setPageReadyRunnable - Imposta il comando da eseguire quando la pagina è stata caricata ed è quindi pronta
 * setPassMenuButtonRunnable - Imposta il comando associato al tasto per smistare i pulsanti funzione del Brileria
 * setPath - Imposta il percorso dei database del browser
 * setTitle - Imposta il titolo della finestra
 * setUrl - Carica una pagina HTML con param=true (clearCache)
 * setUrl - Carica una pagina HTML
 * setZoomEnabled - Consente di abilitare lo zoom
 * writeLog - Scrive nel log di sistema
 */

public class MWebView extends LinearLayout {

  /**
   * Global JavaScript name under which the bridge object is registered. getHTML builds its script
   * from this constant, but the wrapper in invokeJavascriptWithReturnValue spells the same name
   * literally, so the two have to change together.
   */
  private static final String JAVASCRIPT_INTERFACE_NAME = "MWebViewAndroid";

  /**
   * Actions for the close and Fine Lavoro buttons. The click listeners read these fields at click
   * time and run them only while the matching _is…RunnableEnabled flag is true;
   * _closeWindowRunnable is run instead by the chrome client when the page asks to close its
   * window.
   */
  private Runnable _closeButtonRunnable;
  private Runnable _closeWindowRunnable;
  private Runnable _fineLavoroButtonRunnable;

  /**
   * View handed over by onShowCustomView, for example a full-screen video. While it is shown it
   * replaces browser as a child of this layout, and onHideCustomView swaps the two back.
   */
  private View customView;

  private String _firstFileUrl = null;
  /**
   * Path of the HTML copy written by the first successful Open-with. Later Open-with clicks reuse
   * it, so the file is not rewritten.
   */
  private String _htmlFilePath = null;

  /**
   * Page lifecycle state. _isPageReady becomes true in callPageReadyRunnable while the lock on
   * _isPageReadyObject is held; that same lock is what isPageReadyWithWait waits on.
   */
  private Runnable _pageStartRunnable = null;
  private boolean _isPageReady = false;
  private Object _isPageReadyObject = new Object();
  private Runnable _pageReadyRunnable = null;
  /**
   * Set by a console ERROR message or by onReceivedError. While it is true, setProgressDialogValue
   * creates no new dialog, and progress 100 always closes an open dialog.
   */
  private boolean _isPageError = false;

  /**
   * Script passed to invokeJavascriptWithReturnValue before the page was ready; that method stores
   * it here instead of running it and returns null.
   */
  private String _javascriptWhenIsPageReady = null;

  /**
   * Previous snapshot from getFieldState. saveFieldState compares it with a fresh snapshot and
   * then replaces it.
   */
  private HashMap _fieldState = null;

  /**
   * Bridge object. It stays null until enableJavascriptInterface creates and registers it, and
   * getHTML and invokeJavascriptWithReturnValue use it without checking.
   */
  public MJavaScriptInterface _javaScriptInterface = null;
  /**
   * Read by shouldOverrideUrlLoading; when false, every navigation the page starts is blocked.
   */
  private boolean _isUrlLoadingEnabled = true;
  private boolean _isZoomEnabled = true;

  private Runnable _passMenuButtonRunnable;


  /**
   * Stored and returned for the host; no code here runs them.
   */
  private ReturnValueRunnable _beforeCloseRunnable;
  private Runnable _forceCloseRunnable;


  /**
   * Flag the host reads through hideOnBackPressed; it defaults to true.
   */
  private boolean _hideOnBackPressed = true;

  /**
   * Settings for the page-load progress dialog. They are read only when setProgressDialogValue
   * creates a new dialog, so changes made while a dialog is open apply from the next one.
   */
  private boolean _isProgressEnabled = true;
  private String _progressTitle = "Caricamento in corso";
  private String _progressMessage = "Attendere... ";
  private boolean _progressCloseOnPageLoaded = true;
  /**
   * Currently shown progress dialog, or null. closeProgressDialog dismisses it and clears this
   * field so the next load can create a fresh one.
   */
  private ProgressDialog _progressDialog = null;

  /**
   * Soft-keyboard adjust modes. setSoftInputModeAdjustResize captures the window's current mode as
   * the outside mode and sets ADJUST_RESIZE as the inside mode; the two restore methods apply them
   * only once this flag is true.
   */
  private boolean _isSoftInputModeSet = false;
  private int _softInputModeInsideWebApp = 0;
  private int _softInputModeOutsideWebApp = 0;

  private TextView _titleTextView, _titlePassTextView;

  /**
   * File-input request in progress. A new instance replaces it on each chooser callback, and
   * returnUriToInputFileFromIntent delivers the activity result to it.
   */
  private InputFile _inputFile = null;

  /**
   * Uris returned for request code 11, the camera entry of the picker. destroy deletes the files
   * behind them.
   */
  private ArrayList _cameraTempFiles = new ArrayList();


  private LinearLayout _titleBar, _titlePassBar;
  private View _spaceView;
  /**
   * Title-bar buttons. They start GONE and are revealed by their setters; showSpaceViewIfNecessary
   * ties the spacer's visibility to the close and Fine Lavoro buttons.
   */
  private MCanvas.MButton _closeButton, _passMenuButton, _fineLavoroButton;
  private ImageButton _menuButton;
  private EditText address;
  private WebView browser;
  /**
   * Gate flags checked in each button's click listener. The enable and disable methods keep them
   * equal to the button's own enabled state.
   */
  private boolean _isCloseButtonRunnableEnabled;
  private boolean _isPassMenuButtonRunnableEnabled;
  private boolean _isFineLavoroButtonRunnableEnabled;

  /**
   * Counts every isPageReady call; the count is used only in the log line.
   */
  private int _numCallsIsPageReady = 0;


  public static final String MENU_OPEN_WITH = "Apri con";
  public static final String MENU_PRINT = "Stampa";
  public static final String MENU_SAVE_AS = "Salva con nome";
  public static final String MENU_SHARE = "Condividi";


  /**
   * Same as the two-argument constructor with true.
   */
  public MWebView(Context context) {
    this(context, true);
  }

  /**
   * Builds the view tree in vertical order: the pass title bar, the browser title bar, then the
   * WebView. All bars and buttons are added GONE, so only the web page shows until a show… or
   * set…Runnable method reveals them.
   */
  public MWebView(Context context, boolean webAppEnabled) {
    super(context);
    setOrientation(LinearLayout.VERTICAL);
    this.setBackgroundColor(Color.WHITE);
    this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Address field whose Enter key-up reloads the typed text with the cache cleared. setUrl
    // writes every URL it loads back into this field.
    address = new EditText(context) {
      @Override
      public boolean onKeyUp(int keyCode, KeyEvent event) {

        writeLog("Tasto nella barra degli indirizzi: " + keyCode);

        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          setUrl(getText().toString(), true);
        }

        return super.onKeyUp(keyCode, event);

      }
    };

    address.setSingleLine();

    // Titolo del brileria
    _titlePassTextView = new TextView(context);
    _titlePassTextView.setText("");
    _titlePassTextView.setSingleLine();
    LinearLayout.LayoutParams paramsTextPass = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    paramsTextPass.weight = 1;
    paramsTextPass.gravity = Gravity.CENTER_VERTICAL;
    _titlePassTextView.setLayoutParams(paramsTextPass);

    // Titolo del browser
    _titleTextView = new TextView(context);
    _titleTextView.setText("");
    _titleTextView.setSingleLine();
    LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    paramsText.weight = 1;
    paramsText.gravity = Gravity.CENTER_VERTICAL;
    _titleTextView.setLayoutParams(paramsText);

    // Chiusura
    _closeButton = new MCanvas.MButton(context) {

      public boolean isOpaque() {

        return false;
      }

      public void onDraw(Canvas canvas) {
        int ledColor = MColor.getButtonLedColorEscape().getRGB();
        int bgColor = MColor.WHITE.getRGB();

        if (!isEnabled()) {
          ledColor = Color.GRAY;
          bgColor = Color.LTGRAY;
        }

        MCanvas.MButton.drawIconEscape(canvas, new Paint(), new RectF(0, 0, getWidth(), getHeight()), ledColor, bgColor, 2, true);
      }
    };

    // Pulsanti funzione Brileria
    _passMenuButton = new MCanvas.MButton(context) {
      public boolean isOpaque() {
        return false;
      }

      public void onDraw(Canvas canvas) {


        canvas.drawColor(Color.LTGRAY);

        Bitmap image = MIcon.getBitmapFromIndex(105, true);
        RectF rect = new RectF(0, 0, getWidth(), getHeight());

        Paint paints = new Paint();
        paints.setFilterBitmap(true);

        canvas.drawBitmap(image, null, rect, paints);

      }
    };


    // Fine Lavoro
    _fineLavoroButton = new MCanvas.MButton(context) {
      public boolean isOpaque() {
        return false;
      }

      public void onDraw(Canvas canvas) {


        canvas.drawColor(Color.LTGRAY);

        Bitmap image = MIcon.getBitmapFromIndex(224, true);
        RectF rect = new RectF(0, 0, getWidth(), getHeight());

        Paint paints = new Paint();
        paints.setFilterBitmap(true);

        canvas.drawBitmap(image, null, rect, paints);

      }
    };

    // Impostazione delle dimensioni dell' MButton di chiusura
    LayoutParams paramsButton = new LinearLayout.LayoutParams(MGlobal.buttonHeight / 2, MGlobal.buttonHeight / 2);
    paramsButton.gravity = Gravity.CENTER_VERTICAL;
    _closeButton.setLayoutParams(paramsButton);

    _closeButton.setTextColor(Color.WHITE);
    _closeButton.setBackgroundColor(Color.LTGRAY);


    // Impostazione delle dimensioni dell'MButton per smistare i pulsanti funzione del Brileria
    LayoutParams paramsButtonPass = new LinearLayout.LayoutParams(MGlobal.buttonHeight / 2, MGlobal.buttonHeight / 2);
    paramsButtonPass.gravity = Gravity.CENTER_VERTICAL;
    _passMenuButton.setLayoutParams(paramsButtonPass);


    // Impostazione delle dimensioni dell'MButton di Fine Lavoro
    LayoutParams paramsButtonFine = new LinearLayout.LayoutParams(MGlobal.buttonHeight / 2, MGlobal.buttonHeight / 2);
    paramsButtonFine.gravity = Gravity.CENTER_VERTICAL;
    _fineLavoroButton.setLayoutParams(paramsButtonFine);


    _menuButton = new ImageButton(context);

    // The overflow button uses the platform's stock "more" icon as its background drawable.
    _menuButton.setBackgroundDrawable(MGlobal.getActivity().getResources().getDrawable(android.R.drawable.ic_menu_more));

    // finestra del brileria
    _titlePassBar = new LinearLayout(context);
    _titlePassBar.setOrientation(HORIZONTAL);

    //grafica del browser
    _titleBar = new LinearLayout(context);
    _titleBar.setOrientation(HORIZONTAL);

    // Horizontal padding is 4dp and vertical padding half of that; at a density of 2, dp2px gives
    // 8 px, so the bars get 8 px on the sides and 4 px at top and bottom.
    int pad = MGlobal.dp2px(context, 4);
    int pad2 = pad / 2;

    _titlePassBar.setPadding(pad, pad2, pad, pad2);
    _titleBar.setPadding(pad, pad2, pad, pad2);

    // Assemblaggio
    _titlePassBar.addView(_titlePassTextView);
    _titleBar.addView(_titleTextView);
    _titleBar.addView(_passMenuButton);
    _titleBar.addView(_fineLavoroButton);


    // Light-gray spacer, a quarter of buttonHeight wide and half of it tall, that separates Fine
    // Lavoro from close. showSpaceViewIfNecessary makes it visible only while both of those
    // buttons are visible.
    final View spaceView = new View(context);
    spaceView.setBackgroundColor(Color.LTGRAY);
    int w = MGlobal.buttonHeight / 4;

    int h = MGlobal.buttonHeight / 2;

    LayoutParams par = new LinearLayout.LayoutParams(w, h);
    par.gravity = Gravity.CENTER_VERTICAL;
    spaceView.setLayoutParams(par);
    _titleBar.addView(spaceView);

    _spaceView = spaceView;

    _titleBar.addView(_closeButton);
    _titleBar.addView(_menuButton);


    // Turns on remote debugging of WebView contents only when logging is enabled. The static
    // method is called by reflection and only after checking that it exists, so API levels that
    // lack it just log that it is missing.
    if (MGlobal.isLogEnabled()) {
      if (MCanvas.existsMethod(WebView.class, WebView.class, "setWebContentsDebuggingEnabled")) {
        Object res = MCanvas.invokeMethod(WebView.class, WebView.class, "setWebContentsDebuggingEnabled", new Object[]{true});
        MGlobal.writeLog("MobileDesk", "Debug WebView: " + res);
      } else {
        MGlobal.writeLog("Debug WebView:  il metodo '" + "setWebContentsDebuggingEnabled" + "' non esiste");
      }
    }


    // WebView subclass that applies the in-web-app soft-input mode again on every resize and
    // attach, so the keyboard behaviour survives layout changes; on resize it also asks the
    // current MScreen canvas, if any, to refresh its title bar text.
    browser = new WebView(context) {


      public void onSizeChanged(int w, int h, int ow, int oh) {
        restoreSoftInputModeInsideWebApp();

        if (MScreen.getCanvas() != null) {
          MScreen.getCanvas().refreshTextInTitleBar();
        }

        super.onSizeChanged(w, h, ow, oh);
      }

      protected void onAttachedToWindow() {

        restoreSoftInputModeInsideWebApp();

        super.onAttachedToWindow();
      }

      protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
      }

      protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
      }

      public void addView(View child, int index, AbsoluteLayout.LayoutParams params) {
        super.addView(child, index, params);
      }

      public boolean performLongClick() {

        writeLog(getClass().getName() + "performLongClick: ");

        return super.performLongClick();
      }

      public int getLayerType() {
        int type = super.getLayerType();

        return type;
      }

      public void setLayerType(int type, Paint paint) {

        super.setLayerType(type, paint);
      }

      public void loadData(String data, String type, String encoding) {
        super.loadData(data, type, encoding);
      }

      public void loadUrl(String url) {
        super.loadUrl(url);

      }

      protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
      }

      public void setScrollBarStyle(int style) {
        super.setScrollBarStyle(style);
      }

      public void getFocusedRect(Rect rect) {
        super.getFocusedRect(rect);
      }

    };

    // Logs every key and returns false, so the WebView still handles the key itself.
    browser.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {

        writeLog(getClass().getName() + "onKey: " + keyCode + " " + event);

        return false;
      }
    });


    browser.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    WebSettings webSettings = browser.getSettings();

    // Also turns off wide viewport and both scrollbars; see setZoomEnabled.
    setZoomEnabled(false);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setPluginState(WebSettings.PluginState.OFF);

    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setBlockNetworkImage(false);
    webSettings.setBlockNetworkLoads(false);

    // Lets scripts request new windows; onCloseWindow in the chrome client handles the page
    // closing one.
    browser.getSettings().setSupportMultipleWindows(true);

    // Disabilito l'accesso ai file dalla WebView
    webSettings.setAllowFileAccess(false);

    webSettings.setDomStorageEnabled(true);

    webSettings.setDatabaseEnabled(false);

    webSettings.setSaveFormData(false);
    webSettings.setSavePassword(false);

    // CookieManager is a process-wide singleton, so this refuses cookies for every WebView in the
    // app, not just this one.
    CookieManager.getInstance().setAcceptCookie(false);

    // No app cache, no HTTP cache and an emptied disk cache, so each load fetches fresh content.
    webSettings.setAppCacheEnabled(false);
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    browser.clearCache(true);

    browser.setWebChromeClient(createWebChromeClient());

    // Installs the WebViewClient that drives the page-start, page-ready and error handling; the
    // chrome client above covers progress, titles, permissions and file choosers.
    setUrlLoadingEnabled(isUrlLoadingEnabled());

    browser.setDownloadListener(createDownloadListener());

    // Barra del brileria
    _titlePassBar.setVisibility(View.GONE);

    // Add order sets the vertical stacking: pass bar on top, browser title bar, then the WebView
    // filling the rest.
    addView(_titlePassBar);

    if (_closeButton != null) {
      _closeButton.setVisibility(View.GONE);
    }

    if (_menuButton != null) {
      _menuButton.setVisibility(View.GONE);
    }

    if (_passMenuButton != null) {
      _passMenuButton.setVisibility(View.GONE);
    }

    if (_spaceView != null) {
      _spaceView.setVisibility(View.GONE);
    }

    if (_fineLavoroButton != null) {
      _fineLavoroButton.setVisibility(View.GONE);
    }

    // Barra del browser
    _titleBar.setVisibility(View.GONE);

    addView(_titleBar);


    addView(browser);

    browser.setScrollBarStyle(browser.getScrollBarStyle());

    MGlobal.writeLog(browser + " isFocusable: " + browser.isFocusable());
    MGlobal.writeLog(browser + " isFocusableInTouchMode: " + browser.isFocusableInTouchMode());
    MGlobal.writeLog("Costruttore MWebView. " + browser + " isInTouchMode: " + browser.isInTouchMode());
    // Made focusable in touch mode so the page can take keyboard focus without a hardware key;
    // requestFocusForBrowser(false) then forces focus, including from touch.
    browser.setFocusable(true);
    browser.setFocusableInTouchMode(true);

    requestFocusForBrowser(false);

    MGlobal.writeLog("Costruttore MWebView. " + browser + " isInTouchMode: " + browser.isInTouchMode());

    // Points the HTML5 database path at the directory from MFileHandler; setDatabaseEnabled(false)
    // above is a separate setting.
    setPath();

  }


  /**
   * Synthesizes a complete F1 press, key down and then key up, with the shift meta state when
   * asked, and dispatches both events straight to the WebView so the page's key handlers see a
   * normal keystroke.
   */
  private void _sendF1OrShF1(boolean shift) {

    KeyEvent keyEvent = shift ? new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 0, KeyEvent.META_SHIFT_ON) : new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 0, 0);

    browser.dispatchKeyEvent(keyEvent);

    keyEvent = shift ? new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1, 0, KeyEvent.META_SHIFT_ON) : new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1, 0, 0);

    browser.dispatchKeyEvent(keyEvent);

  }


  /**
   * Sets the ready flag and wakes a waiter while holding the lock isPageReadyWithWait waits on.
   * notify wakes only one waiting thread, and the ready runnable runs before the lock is released,
   * so that thread resumes only after the runnable returns.
   */
  private void callPageReadyRunnable() {

    synchronized (_isPageReadyObject) {
      writeLog(new Date() + " PageReady");

      _isPageReady = true;
      _isPageReadyObject.notify();

      if (_pageReadyRunnable != null) {
        _pageReadyRunnable.run();
      }
    }

  }

  /**
   * Called from onPageStarted; it only logs and runs the optional start action.
   */
  private void callPageStartRunnable() {
    writeLog(new Date() + " PageStart");

    if (_pageStartRunnable != null) {
      _pageStartRunnable.run();
    }
  }

  /**
   * For each key of the new snapshot h2, compares the old and new values by their toString text
   * and logs either a change or an equality; null values compare as the text "null". Keys present
   * only in h1 are not reported, and a null h1, as on the first snapshot, logs nothing.
   */
  private void compareFieldState(HashMap h1, HashMap h2) {
    if (h1 != null) {
      try {
        Iterator itarator = h2.keySet().iterator();

        while (itarator.hasNext()) {
          String key = (String) itarator.next();
          Object obj1 = h1.get(key);
          if (obj1 == null) {
            obj1 = "null";
          }
          Object obj2 = h2.get(key);
          if (obj2 == null) {
            obj2 = "null";
          }
          if (!obj1.toString().equals(obj2.toString())) {
            Log.d("MobileDesk", key + " = " + obj1 + " -> " + obj2);
          } else {
            Log.d("MobileDesk", key + " = " + obj1 + " == " + obj2);
          }
        }
      } catch (Exception e) {
        Log.d("MobileDesk", Log.getStackTraceString(e));
      }
    }
  }

  /**
   * Data URLs are decoded in process and written to Downloads; any other URL is handed to
   * DownloadManager, with a one-shot broadcast receiver that opens the file once its download
   * completes.
   */
  private DownloadListener createDownloadListener() {

    DownloadListener downloadListener = new DownloadListener() {

      // Spinner shown while a DownloadManager download runs. It is shared by all downloads started
      // through this listener and dismissed by the completion receiver.
      private MFileTransferDialog progressDialog = null;

      // Example: "data:text/plain;base64,…" parses to mime type text/plain with encoding base64. A
      // parse failure, or an error while decoding or writing, ends in an alert that shows the URL
      // shortened by getDataUrlToLog.
      private void _onDownloadDataUrlStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {


        DataUrl dataUrl = parseDataUrl(url);

        if (dataUrl == null) {
          final String message = "Errore download Data URL" + "\n\nURL: " + getDataUrlToLog(url);
          MobileDeskApp.showAlert(getWebChromeClientTitle(), message, false, true, false);
        } else {
          String fileName = null;

          String _contentDisposition = contentDisposition;
          String _mimetype = mimetype;

          // With no content disposition, a header is made up from the mime type's extension.
          // MimeTypeMap maps application/pdf to pdf, which gives attachment;
          // filename="download.pdf" and lets guessFileName return download.pdf; with no known
          // extension the name is just download.
          if (_contentDisposition == null || _contentDisposition.isEmpty()) {
            _contentDisposition = "download";

            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(dataUrl.mimeType);
            if (extension == null) {
              _contentDisposition = "attachment; filename=\"" + _contentDisposition + "\"";
            } else {
              _contentDisposition = "attachment; filename=\"" + _contentDisposition + "." + extension + "\"";
            }
          }

          if (_mimetype == null || _mimetype.isEmpty()) {
            _mimetype = dataUrl.mimeType;
          }

          fileName = URLUtil.guessFileName(url, _contentDisposition, _mimetype);


          try {
            // Base64 payloads are decoded as bytes; any other payload is percent-decoded as UTF-8
            // and turned into bytes with the platform default charset.
            byte[] theBytes = dataUrl.isBase64() ? Base64.decode(dataUrl.content, Base64.DEFAULT) : URLDecoder.decode(dataUrl.content, "utf-8").getBytes();

            String filePath = MFileHandler.copyByteArrayToFileInDownload(theBytes, fileName);
            Uri uri = MGlobal.getUriFromFile(new File(filePath));

            _openDownloadedAttachment(MGlobal.getActivity(), uri, _mimetype);
          } catch (Exception e) {
            final String message = "Errore download Data URL" + "\n\nURL: " + getDataUrlToLog(url) + "\n\nDettagli:\n" + e.getMessage();
            MobileDeskApp.showAlert(getWebChromeClientTitle(), message, false, true, false);
          }

        }

      }

      // file: URIs are turned into content URIs through the app's FileProvider authority, so the
      // viewer app reads the file through the read grant set below. A null uri does nothing; a
      // device with no app for the type gets an alert.
      private void _openDownloadedAttachment(final Context context, final Uri uri, final String mimetype) {

        if (uri != null) {
          Uri newUri;

          if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            Activity activity = MGlobal.getActivity();
            String authority = activity.getString(R.string.file_provider_authority);
            newUri = FileProvider.getUriForFile(activity, authority, file);         // Convert to a Content URI
          } else {
            newUri = uri;
          }

          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(newUri, mimetype);
          intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          try {
            context.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            final String message = "Errore apertura file in Download" + "\n\n" + "Dettagli:\n" + e.getMessage();
            MobileDeskApp.showAlert(getWebChromeClientTitle(), message, false, true, false);
          }
        }

      }

      // The receiver is registered before enqueue so the completion broadcast cannot arrive first.
      // If enqueue throws, the receiver is unregistered before rethrowing; the outer catch then
      // logs the error and shows an alert.
      public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {

        try {

          if (isDataUrl(url)) {
            _onDownloadDataUrlStart(url, userAgent, contentDisposition, mimetype, contentLength);
          } else {


            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            // Saves into the public Downloads folder under the name URLUtil guesses from the URL,
            // disposition and mime type.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

            // Handles the first ACTION_DOWNLOAD_COMPLETE broadcast: dismisses the spinner,
            // unregisters itself so it fires only once, then looks up the finished download by the
            // id in the intent.
            final BroadcastReceiver onComplete = new BroadcastReceiver() {
              private void openDownloadedAttachment(final Context context, final long downloadId) {

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                // If the query finds no row for that id, nothing is opened and no alert is shown;
                // the cursor is closed in either case.
                if (cursor.moveToFirst()) {
                  int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                  int status = cursor.getInt(columnIndex);
                  columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                  String uriString = cursor.getString(columnIndex);
                  columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                  String type = cursor.getString(columnIndex);


                  // Opens the file only when the status is successful and a local URI is set;
                  // otherwise an alert shows the URI, the mime type and the status code.
                  if (status == DownloadManager.STATUS_SUCCESSFUL && uriString != null) {
                    Uri uri = Uri.parse(uriString);
                    _openDownloadedAttachment(context, uri, type);
                  } else {
                    final String message = "Errore apertura file in Download" + "\n\nURI: " + uriString + "\n\nMIME: " + type + "\n\nStatus: " + status;
                    MobileDeskApp.showAlert(getWebChromeClientTitle(), message, false, true, false);
                  }
                }
                cursor.close();
              }

              @Override
              public void onReceive(Context context, Intent intent) {

                if (progressDialog != null) {
                  MGlobal.getActivity().dismissCurrentDialog(progressDialog);
                  progressDialog = null;
                }

                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                MGlobal.getActivity().unregisterReceiver(this);
                openDownloadedAttachment(context, downloadId);
              }
            };

            MGlobal.getActivity().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            final DownloadManager dm = (DownloadManager) MGlobal.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

            try {
              dm.enqueue(request);
            } catch (RuntimeException e) {
              MGlobal.getActivity().unregisterReceiver(onComplete);
              throw e;
            }

            // The spinner is shown only after enqueue succeeded, so a failed enqueue leaves no
            // dialog behind.
            progressDialog = new MFileTransferDialog(MGlobal.getContext());
            progressDialog.setTitle("Download file");
            progressDialog.setMessage("Download file in corso... ");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            MGlobal.getActivity().showCurrentDialog(progressDialog);
          }
        } catch (Exception e) {
          MGlobal.writeLogAlways(e);
          final String message = "Errore download" + "\n\nDettagli:\n" + e.getMessage();
          MobileDeskApp.showAlert(getWebChromeClientTitle(), message, false, true, false);
        }

      }

    };

    return downloadListener;
  }

  private WebChromeClient createWebChromeClient() {
    // Title used by every alert this client shows; it is read once, when the client is created.
    final String title = getWebChromeClientTitle();

    WebChromeClient webChromeClient = new WebChromeClient() {


      // Builds the alert text for a chooser entry point that cannot be served, including the
      // running API level.
      private String getMethodNotImplemented(String method) {
        String message = "Input di tipo file non implementato";
        message += "\n\n" + "Dettagli: \n\n";
        message += "metodo " + method + " non implementato";
        message += " (Android API Level " + Build.VERSION.SDK_INT + ")";
        return message;
      }

      private boolean isFileChooserImplemented() {
        return true;
      }

      // Linear search of the allow list; a null or empty list always gives false.
      private boolean isResourceWithPermission(final String resourceRequested, final String resourcesWithPermission[]) {
        boolean ret = false;

        if (resourcesWithPermission != null && resourcesWithPermission.length > 0) {

          for (int i = 0; i < resourcesWithPermission.length; i++) {
            if (resourceRequested.equals(resourcesWithPermission[i])) {
              ret = true;
              break;
            }
          }

        } else {
          ret = false;
        }

        return ret;
      }

      // Creates the progress dialog on the first progress callback of a load, unless progress is
      // disabled or the page has already failed. The dialog cannot be cancelled by the back key or
      // an outside touch and has a maximum of 100; later callbacks only update its value.
      private void setProgressDialogValue(int newProgress) {

        ProgressDialog pDialog = _progressDialog;

        if (pDialog == null && (!_isPageError) && _isProgressEnabled) {

          String progressTitle = _progressTitle;
          String progressMessage = _progressMessage;

          _progressDialog = new MFileTransferDialog(MGlobal.getContext());
          pDialog = _progressDialog;

          boolean cancelable = false;
          boolean canceledOnTouchOutside = false;

          int progressStyle = ProgressDialog.STYLE_SPINNER;

          pDialog.setTitle(progressTitle);
          pDialog.setMessage(progressMessage);
          pDialog.setProgressStyle(progressStyle);

          pDialog.setCancelable(cancelable);
          pDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

          int max = 100;
          pDialog.setMax(max);

          MGlobal.getActivity().showCurrentDialog(pDialog);
        }

        if (pDialog != null) {
          pDialog.setProgress(newProgress);
        }
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        // Returns false so the WebView's default console handling still happens after this
        // logging.
        writeConsole(consoleMessage);

        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
          _isPageError = true;
          closeProgressDialog();
        }

        return false;
      }

      public void onPermissionRequestCanceled(PermissionRequest request) {
        super.onPermissionRequestCanceled(request);
      }

      // Grants only when every requested resource is in the allow list, which holds just video
      // capture. Example: a request for the camera alone is granted; a request for camera and
      // microphone stops at the microphone, is denied as a whole, and the alert lists both
      // resources. An empty or null resource list is denied without an alert.
      public void onPermissionRequest(final PermissionRequest request) {

        final String resourcesWithPermission[] = new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};

        String[] resourcesRequested = request.getResources();

        if (resourcesRequested != null && resourcesRequested.length != 0) {

          boolean[] permissionGranted = new boolean[resourcesRequested.length];
          boolean permissionGrantedForAllResources = true;

          MGlobal.writeLog("MobileDesk", "onPermissionRequest: " + resourcesRequested.length);

          for (int i = 0; i < resourcesRequested.length; i++) {
            String resourceRequested = resourcesRequested[i];

            MGlobal.writeLog("MobileDesk", "onPermissionRequest resourceRequested: " + resourceRequested);

            permissionGranted[i] = isResourceWithPermission(resourceRequested, resourcesWithPermission);

            if (!permissionGranted[i]) {
              permissionGrantedForAllResources = false;
              break;
            }
          }

          if (permissionGrantedForAllResources) {
            // Accordo su tutti i permessi richiesti
            MGlobal.writeLog("MobileDesk", "onPermissionRequest grant");
            request.grant(request.getResources());
          } else {
            // Nessun accordo.
            MGlobal.writeLog("MobileDesk", "onPermissionRequest deny");
            request.deny();

            final String theTitle = title;
            String theMessage = "";

            theMessage = "";
            String permissions = "";
            resourcesRequested = request.getResources();
            if (resourcesRequested != null && resourcesRequested.length > 0) {
              for (int i = 0; i < resourcesRequested.length; i++) {
                permissions += "\n" + resourcesRequested[i];
              }
            }

            theMessage = "";
            theMessage = "Richiesta non consentita all'uso delle risorse: " + "\n" + permissions;

            MobileDeskApp.showAlert(theTitle, theMessage, false, true, false);

          }


        } else {
          request.deny();
          MGlobal.writeLog("MobileDesk", "onPermissionRequest deny (no resourcesRequested)");
        }
      }

      // Runs the host's close-window action when a script closes the window.
      @Override
      public void onCloseWindow(WebView window) {

        writeLog("onCloseWindow: ");

        if (_closeWindowRunnable != null)
          _closeWindowRunnable.run();
      }

      // Example: at progress 100 with progressCloseOnPageLoaded false and no error, the dialog
      // stays open until closeProgressDialog is called from outside.
      @Override
      public void onProgressChanged(WebView view, int newProgress) {

        writeLog("onProgressChanged: " + newProgress);

        setProgressDialogValue(newProgress);

        if (newProgress == 100 && (_progressCloseOnPageLoaded || _isPageError)) {
          closeProgressDialog();
        }
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);

        // setTitle changes the text only while the title bar is visible, so page titles are
        // ignored while the bar is hidden.
        setTitle(title);

      }

      // Puts the WebView back in place of the custom view shown by onShowCustomView.
      @Override
      public void onHideCustomView() {
        writeLog("onHideCustomView: ");
        removeView(customView);
        addView(browser);
      }

      // Replaces the WebView with the supplied view at full size; onHideCustomView reverses the
      // swap.
      @Override
      public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        writeLog("onShowCustomView: " + view + " " + callback);
        super.onShowCustomView(view, callback);
        removeView(browser);
        customView = view;

        customView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(customView);
      }

      // A new InputFile is created for each request and shows the picker dialog. If anything
      // throws, the callback is completed with null so the WebView's pending file request is
      // closed; if setShowFileChooser returns false, the method returns false to the WebView.
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadFiles, WebChromeClient.FileChooserParams fileChooserParams) {
        boolean ret = true;

        MGlobal.writeLog("MobileDesk", "onShowFileChooser(webView, uploadFiles, fileChooserParams)");

        if (!isFileChooserImplemented()) {

          String message = getMethodNotImplemented("onShowFileChooser(webView, uploadFiles, fileChooserParams)");
          MobileDeskApp.showAlert(title, message, false, true, false);

          uploadFiles.onReceiveValue(null);
        } else {

          try {
            _inputFile = new InputFile();

            if (_inputFile.setShowFileChooser(uploadFiles, fileChooserParams)) {

              _inputFile.showActionChoices();
            } else {
              ret = false;
            }
          } catch (Exception e) {
            final String message = "Errore Input File" + "\n\n" + e.getMessage() + " (" + e.getClass() + ")";
            MobileDeskApp.showAlert(title, message, false, true, false);
            try {
              if (_inputFile != null) {
                _inputFile.onReceiveValue(null);
              } else {
                uploadFiles.onReceiveValue(null);
              }
            } catch (Exception e1) {
              MGlobal.writeLogAlways("Eccezione onReceiveValue(null): " + Log.getStackTraceString(e1));
            }
          }
        }


        return ret;
      }

      // The one- and two-argument chooser overloads end up in the three-argument form with null
      // for the missing arguments.
      public void openFileChooser(ValueCallback<Uri> uploadFile) {

        MGlobal.writeLog("MobileDesk", "openFileChooser(uploadFile)");

        if (!isFileChooserImplemented()) {
          String message = getMethodNotImplemented("openFileChooser(uploadFile)");
          MobileDeskApp.showAlert(title, message, false, true, false);

          uploadFile.onReceiveValue(null);
        } else {
          openFileChooser(uploadFile, null, null);
        }
      }

      public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        MGlobal.writeLog("MobileDesk", "openFileChooser(uploadFile, acceptType)");

        if (!isFileChooserImplemented()) {
          String message = getMethodNotImplemented("openFileChooser(uploadFile, acceptType)");
          MobileDeskApp.showAlert(title, message, false, true, false);

          uploadFile.onReceiveValue(null);
        } else {
          openFileChooser(uploadFile, acceptType, null);
        }
      }

      // Same flow as onShowFileChooser, but for a single-Uri callback; this form ignores the
      // result of setOpenFileChooser.
      public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        MGlobal.writeLog("MobileDesk", "openFileChooser(uploadFile, acceptType, capture)");

        MGlobal.writeLog("MobileDesk", "openFileChooser(" + uploadFile + ", '" + acceptType + "', '" + capture + "')");

        if (!isFileChooserImplemented()) {
          String message = getMethodNotImplemented("openFileChooser(uploadFile, acceptType, capture)");
          MobileDeskApp.showAlert(title, message, false, true, false);

          uploadFile.onReceiveValue(null);
        } else {

          try {

            _inputFile = new InputFile();

            if (_inputFile.setOpenFileChooser(uploadFile, acceptType, capture)) {

              _inputFile.showActionChoices();
            }

          } catch (Exception e) {
            final String message = "Errore Input File" + "\n\n" + e.getMessage() + " (" + e.getClass() + ")";
            MobileDeskApp.showAlert(title, message, false, true, false);
            try {

              if (_inputFile != null) {
                _inputFile.onReceiveValue(null);

              } else {

                uploadFile.onReceiveValue(null);

              }

            } catch (Exception e1) {
              Log.e("MobileDesk", "Eccezione onReceiveValue(null): " + Log.getStackTraceString(e1));
            }

          }
        }

      }

    };

    return webChromeClient;
  }

  private WebViewClient createWebViewClient() {

    WebViewClient webViewClient = new WebViewClient() {

      // Page finish is what marks the page ready and wakes any thread waiting in
      // isPageReadyWithWait.
      @Override
      public void onPageFinished(WebView view, String url) {

        writeLog("onPageFinished: " + url + " (" + new Date() + ")");

        callPageReadyRunnable();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {

        writeLog("onPageStarted: " + url + " " + favicon);

        callPageStartRunnable();
      }

      @Override
      public void onLoadResource(WebView view, String url) {

        writeLog("onLoadResource: " + url);

        super.onLoadResource(view, url);
      }


      // Marks the page as failed, closes the progress dialog and replaces the page with a small
      // error page. The description and URL are HTML-encoded so their text cannot inject markup
      // into that page.
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        String message = errorCode + " " + failingUrl + "\n" + description;

        writeLog("--- WebView onReceivedError ---");
        writeLog(message);
        writeLog("-------------------------------");

        _isPageError = true;

        closeProgressDialog();

        // I testi esterni vengono codificati per non essere interpretati come HTML
        String data = "<html><body>";
        data += "onReceivedError: ";
        data += "<br><br> errorCode: " + errorCode;
        data += "<br> description: " + (description == null ? null : TextUtils.htmlEncode(description));
        data += "<br> failingUrl: " + (failingUrl == null ? null : TextUtils.htmlEncode(failingUrl));
        data += "</body></html>";
        browser.loadData(data, "text/html", "utf-8");
      }

      // Always returns true, so the WebView never follows a link on its own. Allowed http and
      // https URLs, and file URLs while file access is enabled, are reloaded through setUrl; data
      // URLs are loaded with loadData. Anything else, such as a mailto link, is only logged. Loads
      // started from code with loadUrl do not come through here, so setUrl causes no loop.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean ret = true;

        writeLog("shouldOverrideUrlLoading: " + url);

        boolean dataUrl = isDataUrl(url);

        // Blocked when loading is disabled, or when the URL is neither http/https nor a file URL
        // with file access on; the scheme check ignores case.
        if ((!isUrlLoadingEnabled())
            || (!((url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))
            || (url.toLowerCase().startsWith("file://") && isFileAccessEnabled())))) {

          if (dataUrl) {
            writeLog("Data Url Not Loading: " + getDataUrlToLog(url));

            ret = true;
          } else {

            writeLog("Url Not Loading: " + url);

            ret = true;
          }
        } else {

          if (dataUrl) {
            DataUrl du = parseDataUrl(url);
            if (du != null) {
              String encoding = du.encoding;

              // A data URL that fails to parse is dropped without loading anything.
              browser.loadData(du.content, du.mimeType, encoding);
            }
          } else {
            writeLog("Url Loading: " + url);

            setUrl(url);
          }


          ret = true;
        }

        return ret;
      }
    };


    return webViewClient;
  }

  /**
   * Each recorded camera Uri is turned into a file path and the file is deleted if it exists; an
   * error on one entry is swallowed so the remaining files are still processed.
   */
  private void deleteCameraTempFiles() {

    int cameraTempFilesSize = _cameraTempFiles.size();

    MGlobal.writeLog("MobileDesk", "Cancellazione " + cameraTempFilesSize + " input file fotocamera");

    for (int i = 0; i < cameraTempFilesSize; i++) {
      try {
        Uri uri = (Uri) _cameraTempFiles.get(i);

        MGlobal.writeLog("MobileDesk", "Cancellazione input uri fotocamera: " + uri);

        String filePath = MGlobal.convertUriToFilePath(uri);

        MGlobal.writeLog("MobileDesk", "Cancellazione input file fotocamera: " + filePath);

        File file = new File(filePath);

        if (file.exists()) {

          MGlobal.writeLog("MobileDesk", "Cancellazione input file fotocamera esistente: " + filePath);

          file.delete();
        }

      } catch (Exception e1) {
      }
    }

  }

  /**
   * Keeps long data URLs out of the log: the first 128 characters plus "...". A 500-character URL
   * logs as 131 characters; a 20-character one logs whole with "..." added.
   */
  private static String getDataUrlToLog(String url) {

    String comma = ",";
    url.indexOf(comma);

    int endIndex = Math.min(url.length(), 128);
    String ret = url.substring(0, endIndex);

    ret += "...";

    return ret;
  }

  /**
   * Sets a one-shot callback and then runs a script that passes the markup of the page's html
   * element, wrapped in html tags, or "<html></html>" when there is none. The callback's run
   * method receives the string through returnValueFromJavascript.
   */
  private void getHTML(final MJavaScriptInterface.ReturnValueCallback returnValueCallback) {

    _javaScriptInterface.setReturnValueCallback(returnValueCallback);

    invokeJavascript(MWebView.JAVASCRIPT_INTERFACE_NAME + "." + "returnValueFromJavascript(" + "(function() { if(document.getElementsByTagName('html')[0]){return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');}else{return '<html>'+'</html>';} })()" + ");");
  }

  private PopupMenu.OnMenuItemClickListener getMenuClickListener() {

    PopupMenu.OnMenuItemClickListener onMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {

        // Handles only the item titled like MENU_OPEN_WITH, matched against the literal text;
        // every other item is still reported as handled.
        if (item.getTitle().equals("Apri con")) {

          MJavaScriptInterface.ReturnValueCallback returnValueCallback = new MJavaScriptInterface.ReturnValueCallback() {
            @Override
            public void run() {

              String html = getStringReturnValue();

              if (html != null) {
                if (!html.equals("")) {

                  if (html.equals("<html></html>")) {
                  }
                }

                // Bridge methods run on a WebView background thread, so saving the file, opening
                // it and showing alerts are posted back to the UI thread.
                MGlobal.getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // Salvataggio dell'HTML su file e apertura con un'applicazione esterna
                    String filePath = _htmlFilePath;

                    boolean error = false;

                    // The copy is written only once and sits next to the first file URL (see
                    // saveHTMLStringToFileUsingXmlFileUrl). When _firstFileUrl is null the save
                    // returns null and nothing is opened.
                    if (filePath == null) {

                      try {

                        filePath = saveHTMLStringToFileUsingXmlFileUrl(html, _firstFileUrl);


                      } catch (Exception e) {
                        MGlobal.writeLogAlways(e);
                        String message = "Errore " + MENU_OPEN_WITH + "\n\n" + e.getMessage() + " (" + e.getClass() + ")";
                        MobileDeskApp.showAlert(MENU_OPEN_WITH, message, false, true, false);

                        error = true;
                      }
                    }


                    if (filePath != null && !error) {
                      _htmlFilePath = filePath;

                      try {
                        // Opens the saved copy with an external app as text/html; a failure to
                        // open shows an alert but keeps the cached path.
                        MParser.execFile(filePath, true, "text/html", false, false);
                      } catch (Exception e) {
                        MGlobal.writeLogAlways(e);
                        String message = "Errore " + MENU_OPEN_WITH + "\n\n" + e.getMessage() + " (" + e.getClass() + ")";
                        MobileDeskApp.showAlert(MENU_OPEN_WITH, message, false, true, false);
                      }
                    }
                  }
                });
              }

            }
          };

          getHTML(returnValueCallback);
        }

        return true;
      }
    };

    return onMenuItemClickListener;
  }

  /**
   * Constant title shared by the alerts of the chrome client, the download listener and InputFile.
   */
  private String getWebChromeClientTitle() {
    String title = "MxWebView";
    return title;
  }

  /**
   * True for a case-insensitive "data:" prefix followed by at least one more character, so "data:"
   * alone is false. A null URL throws inside the try and also gives false.
   */
  private static boolean isDataUrl(String url) {
    boolean ret = false;

    try {
      if (url.length() > "data:".length()
          && url.substring(0, "data:".length()).toLowerCase().equals("data:")) {
        ret = true;
      }
    } catch (Exception e) {

    }

    return ret;
  }

  private boolean isFileAccessEnabled() {

    return browser.getSettings().getAllowFileAccess();
  }

  private DataUrl parseDataUrl(String url) {
    DataUrl du = null;

    if (isDataUrl(url)) {
      du = DataUrl.fromString(url);
    }

    return du;
  }

  /**
   * Applies the mode used while the web app is shown; it does nothing until
   * setSoftInputModeAdjustResize has run.
   */
  private void restoreSoftInputModeInsideWebApp() {

    if (_isSoftInputModeSet) {
      MGlobal.getActivity().setWindowSoftInputAdjust(_softInputModeInsideWebApp);
    }

  }

  /**
   * Puts back the mode that setSoftInputModeAdjustResize captured; destroy calls it.
   */
  private void restoreSoftInputModeOutsideWebApp() {

    if (_isSoftInputModeSet) {
      MGlobal.getActivity().setWindowSoftInputAdjust(_softInputModeOutsideWebApp);
    }

  }

  private String saveHTMLStringToFileUsingXmlFileUrl(String html, String xmlFileUrl) throws IOException {

    String fileName = null;
    BufferedWriter bw = null;

    if (xmlFileUrl != null) {

      xmlFileUrl = xmlFileUrl.replace("file://", "");

      fileName = xmlFileUrl + ".html";

      try {

        bw = new BufferedWriter(new FileWriter(fileName));
        bw.write(html);

        bw.close();
      } catch (IOException e) {
        throw e;
      } finally {
        if (bw != null) {
          try {
            bw.close();
          } catch (IOException e) {
            throw e;
          }
        }
      }
    }

    return fileName;
  }

  /**
   * Debugging hook: logs each child the WebView adds or removes, and one second after an add dumps
   * the window root views and their hardware-acceleration state. It reaches hidden
   * WindowManagerGlobal members by reflection, and any failure there is only printed.
   */
  private void setBrowserOnHierarchyChangeListener() {

    if (browser != null) {
      browser.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

        private void log() {

          try {
            Class c1 = Class.forName("android.view.WindowManagerGlobal");

            Object wm = c1.getMethod("getInstance").invoke(null, null);
            Method viewsNames = c1.getMethod("getViewRootNames");
            Method rootView = c1.getMethod("getRootView", String.class);

            // Log Root
            String[] strings = (String[]) viewsNames.invoke(wm, null);

            for (String str : strings) {

              View rView = (View) rootView.invoke(wm, str);

              MGlobal.writeLogAlways("Root view 1: " + str + ", rootView: " + rView + ", isHardwareAccelerated: " + rView.isHardwareAccelerated());

              if (rView instanceof ViewGroup) {
                ViewGroup view = (ViewGroup) rView;

                for (int i = 0; i < view.getChildCount(); i++) {

                  View childAt = view.getChildAt(i);

                  MGlobal.writeLogAlways("Child " + (i + 1) + ": " + view.getChildAt(i) + ", isHardwareAccelerated: " + view.getChildAt(i).isHardwareAccelerated());


                }
              }


            }

            // Log M Views
            List<View> mViews = viewsFromWM(c1, wm);
            for (int index = 0; index < mViews.size(); index++) {

              View rView = mViews.get(index);

              MGlobal.writeLogAlways("mView " + (index + 1) + ": " + rView + ", isHardwareAccelerated: " + rView.isHardwareAccelerated());

              logChild(rView);
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Logs every descendant depth-first, and the cache colour hint of any ListView found.
        // Returns true only when the view is a ViewGroup.
        private boolean logChild(View rView) {
          boolean ret = false;

          if (rView instanceof ViewGroup) {
            ret = true;

            ViewGroup view = (ViewGroup) rView;

            for (int i = 0; i < view.getChildCount(); i++) {

              View childAt = view.getChildAt(i);

              MGlobal.writeLogAlways("Child " + (i + 1) + ": " + childAt + ", isHardwareAccelerated: " + childAt.isHardwareAccelerated());

              logChild(childAt);


              if (childAt instanceof ListView) {

                int cacheColorHint = ((ListView) childAt).getCacheColorHint();

                Log.e("MobileDesk", "CacheColorHint: " + cacheColorHint);

              }

            }
          }

          return ret;
        }

        // The private mViews field is a List on some platform versions and an array on others;
        // both are returned as a List, and any other type gives an empty list.
        private List<View> viewsFromWM(final Class windowmanager, final Object windowManager) throws Exception {

          Field vi = windowmanager.getDeclaredField("mViews");
          vi.setAccessible(true);

          Object views = vi.get(windowManager);

          if (views instanceof List<?>) {
            return (List<View>) vi.get(windowManager);
          } else if (views instanceof View[]) {
            List<View> ret = Arrays.asList((View[]) vi.get(windowManager));
            return ret;
          } else {
            return new ArrayList<View>();
          }

        }

        @Override
        public void onChildViewAdded(View parent, View child) {

          MGlobal.writeLogAlways("onChildViewAdded");
          MGlobal.writeLogAlways(child.toString());
          MGlobal.writeLogAlways(child.getClass().toString());
          MGlobal.writeLogAlways(child.getClass().getSuperclass().toString());

          for (int index = 0; index < browser.getChildCount(); index++) {
            View childAt = browser.getChildAt(index);

            MGlobal.writeLogAlways("Browser child " + (index + 1) + ": " + childAt);

          }

          // Posted to the main looper with a one-second delay, so the dump sees the window state
          // after the new child has been attached.
          Handler handler = new Handler(Looper.getMainLooper());

          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              log();
            }
          }, 1000);


        }

        @Override
        public void onChildViewRemoved(View parent, View child) {

          MGlobal.writeLogAlways("onChildViewRemoved");
          MGlobal.writeLogAlways(child.toString());

        }

      });
    }

  }

  /**
   * Attaches a click listener that builds a fresh popup anchored on the overflow button, with the
   * Open-with item, each time it is clicked.
   */
  private void setMenuButtonRunnable() {
    final Runnable menuButtonRunnable = new Runnable() {

      public void run() {

        final Context context = MWebView.this.getContext();

        MWebView mWebView = MWebView.this;

        ImageButton btn = mWebView._menuButton;
        PopupMenu popup = new PopupMenu(context, btn);

        Menu menu = popup.getMenu();
        menu.add(MENU_OPEN_WITH);

        popup.setOnMenuItemClickListener(getMenuClickListener());


        popup.show();
      }
    };


    ImageButton iButton = _menuButton;

    if (iButton != null) {
      iButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {

          if (menuButtonRunnable != null)
            menuButtonRunnable.run();
        }
      });
    }
  }

  private void showSpaceViewIfNecessary() {

    // The spacer shows only while both Fine Lavoro and close are visible; with either one hidden
    // it is GONE.
    if (_fineLavoroButton.getVisibility() == View.VISIBLE && _closeButton.getVisibility() == View.VISIBLE) {
      _spaceView.setVisibility(View.VISIBLE);
    } else {
      _spaceView.setVisibility(View.GONE);
    }

  }

  /**
   * Safe to call repeatedly: after a dismiss the field is null, so later calls do nothing.
   */
  public void closeProgressDialog() {

    if (_progressDialog != null) {
      MGlobal.getActivity().dismissCurrentDialog(_progressDialog);

      _progressDialog = null;
    }
  }

  /**
   * Order: delete camera temp files, restore the keyboard mode from outside the web app, then
   * destroy the WebView, after which this view can no longer load pages.
   */
  public void destroy() {

    deleteCameraTempFiles();

    restoreSoftInputModeOutsideWebApp();
    browser.destroy();
  }

  /**
   * Leaves the button visible but ignores its clicks; setEnabled also switches its drawing to the
   * gray palette.
   */
  public void disableCloseButtonRunnable() {

    _isCloseButtonRunnableEnabled = false;
    _closeButton.setEnabled(_isCloseButtonRunnableEnabled);
  }

  /**
   * Consumes every long click on the WebView so its default long-press behaviour does not start;
   * the listener only logs.
   */
  public void disableFormatDetection() {

    browser.setOnLongClickListener(new View.OnLongClickListener() {

      public boolean onLongClick(View view) {

        writeLog(getClass().getName() + ".onLongClick: " + view);

        return true;
      }

    });

  }

  public void disablePassMenuButtonRunnable() {
    _isPassMenuButtonRunnableEnabled = false;
    _passMenuButton.setEnabled(_isPassMenuButtonRunnableEnabled);
  }

  public void enableCloseButtonRunnable() {

    _isCloseButtonRunnableEnabled = true;
    _closeButton.setEnabled(_isCloseButtonRunnableEnabled);
  }

  /**
   * Turns on file access; from API 16 it also lets file pages read other file URLs while still
   * denying them universal cross-origin access. The API check guards setters that older levels do
   * not have.
   */
  public void enableFileAccess() {

    // Abilito l'accesso ai file dalla WebView
    WebSettings settings = browser.getSettings();

    settings.setAllowFileAccess(true);

    if (Build.VERSION.SDK_INT >= 16) {
      settings.setAllowFileAccessFromFileURLs(true);
      settings.setAllowUniversalAccessFromFileURLs(false);
    }
  }

  public void enableFineLavoroButtonRunnable() {
    _isFineLavoroButtonRunnableEnabled = true;
    _fineLavoroButton.setEnabled(_isFineLavoroButtonRunnableEnabled);
  }

  public void enableJavascriptInterface() {

    // Replaces any earlier bridge object. The page sees the registered name only from its next
    // load.
    _javaScriptInterface = new MJavaScriptInterface();

    browser.addJavascriptInterface(_javaScriptInterface, MWebView.JAVASCRIPT_INTERFACE_NAME);
  }

  public void enablePassMenuButtonRunnable() {
    _isPassMenuButtonRunnableEnabled = true;
    _passMenuButton.setEnabled(_isPassMenuButtonRunnableEnabled);
  }

  public ReturnValueRunnable getBeforeCloseRunnable() {
    return _beforeCloseRunnable;
  }

  public WebView getBrowser() {
    return browser;
  }

  public Runnable getCloseWindowRunnable() {
    return _closeWindowRunnable;
  }

  /**
   * Snapshot of the fields declared by the browser's runtime class, which is the anonymous WebView
   * subclass created in the constructor, so inherited WebView fields are not included. A field
   * whose read throws is left out of the map.
   */
  public HashMap getFieldState() {
    final HashMap hash = new HashMap();

    WebView webView = getBrowser();

    Class c1 = webView.getClass();

    Log.d("MobileDesk", " Inserimento in hash dei campi di: " + webView + " " + c1);

    Field fields[] = c1.getDeclaredFields();

    String name = null;
    for (int j = 0; j < fields.length; j++) {

      Field field = fields[j];

      field.setAccessible(true);

      name = null;

      try {
        Object obj = fields[j].get(webView);

        name = field.getName();

        Log.d("MobileDesk", " Inserimento in hash di: " + name);
        hash.put(name, obj);
      } catch (Exception e) {
      }
    }

    return hash;
  }

  public void getFocusedRect(Rect arg0) {
    super.getFocusedRect(arg0);
  }

  public Runnable getForceCloseRunnable() {
    return _forceCloseRunnable;
  }

  /**
   * Intent started for the current file input, or null when there is none or it has already been
   * reset.
   */
  public Intent getIntentStartedFromInputFile() {
    return _inputFile != null ? _inputFile._intentStarted : null;
  }

  public boolean hideOnBackPressed() {
    return _hideOnBackPressed;
  }

  /**
   * Runs the script in the current page through a javascript: URL; nothing is returned to the
   * caller.
   */
  public void invokeJavascript(String javascript) {

    browser.loadUrl("javascript:" + javascript);


  }

  /**
   * Wraps the expression as a call to the bridge inside a try/catch. Example: "1+2" becomes
   * "(function(){try{MWebViewAndroid.returnValueFromJavascript(1+2);}catch(exception){…}})()", and
   * the bridge receives "3". The caller holds the list's lock and waits; wait releases that lock
   * so the bridge thread can add the value and notify. The result is a String, a RuntimeException
   * carrying the script's error message, or "Errore" if the wait is interrupted. The bridge fills
   * the list only while no one-shot callback is set.
   */
  public Object invokeJavascriptWithReturnValue(String javascript) {
    Object ret = null;


    if (_isPageReady) {
      writeLog("Invocazione metodo Javascript con ritorno: " + javascript);

      String result = "MWebViewAndroid.returnValueFromJavascript(" + javascript + ");";
      result = "(function(){try{" + result + "}catch(exception){MWebViewAndroid.returnExceptionFromJavascript(exception.message);}})()";


      synchronized (_javaScriptInterface._oForInvokeJavascript) {
        invokeJavascript(result);

        try {
          _javaScriptInterface._oForInvokeJavascript.wait();

          if (_javaScriptInterface._oForInvokeJavascript.size() > 0) {
            ret = _javaScriptInterface._oForInvokeJavascript.remove(0);
          }

        } catch (Exception e) {
          ret = "Errore";
        }
      }
    }

    else {
      // Before the page is ready the script is only remembered and null is returned at once.
      _javascriptWhenIsPageReady = javascript;
    }

    return ret;
  }

  public boolean isPageError() {

    return _isPageError;
  }

  /**
   * Non-blocking check; every call is counted, and only a true result is logged.
   */
  public boolean isPageReady() {

    boolean ret = _isPageReady;

    _numCallsIsPageReady++;

    if (ret) {
      writeLog("isPageReady(): " + ret + " " + _numCallsIsPageReady + " " + Thread.currentThread());
    }

    return ret;
  }

  /**
   * Returns at once when the page is already ready; otherwise it waits once for
   * callPageReadyRunnable's notify and returns the flag as it is then. An interrupt is swallowed
   * and also returns the current flag.
   */
  public boolean isPageReadyWithWait() {

    synchronized (_isPageReadyObject) {
      boolean isPageReady = _isPageReady;

      if (!isPageReady) {

        try {
          _isPageReadyObject.wait();
        } catch (Exception e) {
        }
        isPageReady = _isPageReady;
      }

      return isPageReady;
    }


  }

  public boolean isUrlLoadingEnabled() {

    return _isUrlLoadingEnabled;
  }

  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  public boolean onInterceptTouchEvent(MotionEvent ev) {

    return super.onInterceptTouchEvent(ev);
  }

  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
  }

  public void onSizeChanged(int w, int h, int ow, int oh) {

    WindowManager wm = (WindowManager) MGlobal.getActivity().getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    final int rotation = display.getRotation();

    super.onSizeChanged(w, h, ow, oh);
  }

  public boolean onTouchEvent(MotionEvent ev) {

    return super.onTouchEvent(ev);
  }

  public void onWindowFocusChanged(boolean arg0) {
    super.onWindowFocusChanged(arg0);
  }

  /**
   * false forces focus, including touch-mode focus, even when the WebView already has it; true
   * only requests focus when the WebView does not have it.
   */
  public void requestFocusForBrowser(boolean focus) {

    if (!focus) {
      getBrowser().requestFocus();
      getBrowser().requestFocusFromTouch();
    } else if (!getBrowser().hasFocus()) {
      getBrowser().requestFocus();
    }

  }

  /**
   * Delivers an activity result to the pending file input and then clears its started intent.
   * Request code 11 belongs to the camera entry of the picker, so a non-null result with that code
   * is kept for deletion in destroy. With no pending input the result is dropped.
   */
  public void returnUriToInputFileFromIntent(Object obj, int activityRequestCode) {

    if (_inputFile != null) {
      _inputFile.onReceiveValue(obj);

      // Richiesta della fotocamera
      if (activityRequestCode == 11) {

        if (obj != null) {
          _cameraTempFiles.add(obj);

        }

      }

      _inputFile.resetIntentStarted();
    }

  }

  /**
   * Logs which fields of the WebView changed since the last call, then keeps the new snapshot for
   * the next one.
   */
  public void saveFieldState() {

    HashMap fieldState = getFieldState();
    compareFieldState(_fieldState, fieldState);
    _fieldState = fieldState;

  }

  public void sendF1() {

    _sendF1OrShF1(false);
  }

  public void sendShF1() {

    _sendF1OrShF1(true);
  }

  public void setBeforeCloseRunnable(ReturnValueRunnable beforeCloseRunnable) {
    this._beforeCloseRunnable = beforeCloseRunnable;
  }

  /**
   * The listener reads _closeButtonRunnable at click time, so storing the runnable after the
   * listener is attached is enough. This also reveals the title bar and the close button and
   * enables it; the spacer is recalculated only by the Fine Lavoro setter.
   */
  public void setCloseButtonRunnable(final Runnable closeButtonRunnable) {

    // Click del tasto di chiusura
    _closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (_closeButtonRunnable != null)
          if (_isCloseButtonRunnableEnabled) {
            _closeButtonRunnable.run();
          }
      }
    });

    if (_titleBar.getVisibility() != View.VISIBLE) {
      _titleBar.setVisibility(View.VISIBLE);
    }

    if (_closeButton.getVisibility() != View.VISIBLE) {
      _closeButton.setVisibility(View.VISIBLE);
    }

    enableCloseButtonRunnable();

    this._closeButtonRunnable = closeButtonRunnable;
  }

  public void setCloseWindowRunnable(Runnable closeWindowRunnable) {
    this._closeWindowRunnable = closeWindowRunnable;
  }

  /**
   * Shows the close button but leaves it disabled and grayed, with the title bar visible.
   */
  public void setDisabledCloseButton() {
    if (_titleBar.getVisibility() != View.VISIBLE) {
      _titleBar.setVisibility(View.VISIBLE);
    }

    if (_closeButton.getVisibility() != View.VISIBLE) {
      _closeButton.setVisibility(View.VISIBLE);
    }

    disableCloseButtonRunnable();
  }

  /**
   * Hides the pass-menu button and blocks its action, but keeps the title bar visible.
   */
  public void setDisabledPassMenuButton() {
    if (_titleBar.getVisibility() != View.VISIBLE) {
      _titleBar.setVisibility(View.VISIBLE);
    }

    if (_passMenuButton.getVisibility() == View.VISIBLE) {
      _passMenuButton.setVisibility(View.GONE);
    }

    disablePassMenuButtonRunnable();
  }

  /**
   * Also reveals the title bar and the button, and recalculates the spacer when the button first
   * becomes visible.
   */
  public void setFineLavoroButtonRunnable(final Runnable fineLavoroButtonRunnable) {

    // Click del tasto di Fine Lavoro
    _fineLavoroButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (_fineLavoroButtonRunnable != null)
          if (_isFineLavoroButtonRunnableEnabled) {
            _fineLavoroButtonRunnable.run();
          }
      }
    });

    if (_titleBar.getVisibility() != View.VISIBLE) {
      _titleBar.setVisibility(View.VISIBLE);
    }

    if (_fineLavoroButton.getVisibility() != View.VISIBLE) {
      _fineLavoroButton.setVisibility(View.VISIBLE);
      showSpaceViewIfNecessary();
    }

    enableFineLavoroButtonRunnable();

    this._fineLavoroButtonRunnable = fineLavoroButtonRunnable;
  }

  public void setFirstFileUrl(String url) {

    if (url.startsWith("file://")) {
      this._firstFileUrl = url;
    }

    setUrl(url);
  }

  public void setForceCloseRunnable(Runnable forceCloseRunnable) {
    this._forceCloseRunnable = forceCloseRunnable;
  }

  /**
   * Colours for both bars and their titles; the buttons keep their own drawing.
   */
  public void setFrameColors(MColor frameColor, MColor frameTextColor, MColor buttonColor, MColor titlePass, MColor titlePassText) {

    _titleBar.setBackgroundColor(frameColor.getRGB());
    _titleTextView.setTextColor(frameTextColor.getRGB());

    _titlePassBar.setBackgroundColor(titlePass.getRGB());
    _titlePassTextView.setTextColor(titlePassText.getRGB());

  }

  public void setHideOnBackPressed(boolean hideOnBackPressed) {
    this._hideOnBackPressed = hideOnBackPressed;
  }

  /**
   * With a null base URL, relative links and resources in the HTML have nothing to resolve
   * against.
   */
  public void setHtml(String html) {

    String baseUrl = null;
    String mimeType = "text/html";
    String encoding = "utf-8";
    String history = null;

    browser.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, history);

  }

  /**
   * Runs the given runnable at once on the calling thread; it is not tied to page events.
   */
  public void setOnPageFinished(final Runnable onPageFinished) {

    onPageFinished.run();
  }

  public void setPageReadyRunnable(Runnable pageReadyRunnable) {
    this._pageReadyRunnable = pageReadyRunnable;
  }

  public void setPageStartRunnable(Runnable pageStartRunnable) {
    this._pageStartRunnable = pageStartRunnable;
  }

  public void setPassMenuButtonRunnable(final Runnable passMenuButtonRunnable) {

    // Click del tasto di brileria
    _passMenuButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {

        if (_passMenuButtonRunnable != null)
          if (_isPassMenuButtonRunnableEnabled) {
            _passMenuButtonRunnable.run();
          }

      }

    });

    if (_titleBar.getVisibility() != View.VISIBLE) {
      _titleBar.setVisibility(View.VISIBLE);
    }

    if (_passMenuButton.getVisibility() != View.VISIBLE) {
      _passMenuButton.setVisibility(View.VISIBLE);
    }

    enablePassMenuButtonRunnable();

    this._passMenuButtonRunnable = passMenuButtonRunnable;
  }

  /**
   * Applies the database directory from MFileHandler to the WebView settings; the constructor
   * calls it last.
   */
  public void setPath() {
    WebSettings webSettings = browser.getSettings();


    // ottiene il percorso dove andare a salvare il database html5
    String directory = MFileHandler.getDatabasesPath();


    // setta il percorso nei setting del browser web
    browser.getSettings().setDatabasePath(directory);

  }

  public void setPathExperimental() {

    String directory = browser.getSettings().getDatabasePath();

  }

  public void setProgressEnabled(boolean progressEnabled) {

    _isProgressEnabled = progressEnabled;
  }

  /**
   * Applied when the next progress dialog is created.
   */
  public void setProgressProperties(String progressTitle, String progressMessage, boolean progressCloseOnPageLoaded) {

    this._progressTitle = progressTitle;
    this._progressMessage = progressMessage;
    this._progressCloseOnPageLoaded = progressCloseOnPageLoaded;

  }

  /**
   * Captures the window's current soft-input mode before switching to ADJUST_RESIZE, so destroy
   * can restore it; calling this twice would capture ADJUST_RESIZE as the outside mode.
   */
  public void setSoftInputModeAdjustResize() {

    _softInputModeOutsideWebApp = MGlobal.getActivity().getWindow().getAttributes().softInputMode;
    _softInputModeInsideWebApp = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    _isSoftInputModeSet = true;

    MGlobal.getActivity().setWindowSoftInputAdjust(_softInputModeInsideWebApp);
  }

  /**
   * Ignores the title while the title bar is hidden; showTitle sets the text and shows the bar.
   */
  public void setTitle(String title) {

    if (_titleBar.getVisibility() == View.VISIBLE)

    {
      _titleTextView.setText(title);
    }
  }

  /**
   * A long press on the title bar registers this view for the activity's context menu and opens
   * it.
   */
  public void setTitleLongClickForOptionsMenu() {

    _titleBar.setOnLongClickListener(new View.OnLongClickListener() {

      public boolean onLongClick(View view) {

        boolean ret = false;

        if (view == _titleBar) {
          MGlobal.getActivity().registerForContextMenu(MWebView.this);
          MGlobal.getActivity().openContextMenu(MWebView.this);
          ret = true;
        }

        return ret;
      }

    });

  }

  public void setUrl(String url) {

    setUrl(url, false);
  }

  /**
   * clearCache(true) also empties the disk cache before the load; the address field is updated
   * either way.
   */
  public void setUrl(String url, boolean clearCache) {

    if (clearCache) {
      browser.clearCache(true);
    }

    address.setText(url);

    browser.loadUrl(url);
  }

  /**
   * Stores the flag that shouldOverrideUrlLoading reads and installs a new WebViewClient.
   */
  public void setUrlLoadingEnabled(boolean isUrlLoadingEnabled) {
    _isUrlLoadingEnabled = isUrlLoadingEnabled;

    if (isUrlLoadingEnabled) {
      browser.setWebViewClient(createWebViewClient());
    } else {
      browser.setWebViewClient(createWebViewClient());
    }
  }

  public void setWebApp(boolean isWebApp) {

  }

  /**
   * Zoom, built-in zoom controls and wide viewport follow the argument; both scrollbars are turned
   * off in every case.
   */
  public void setZoomEnabled(boolean isZoomEnabled) {
    _isZoomEnabled = isZoomEnabled;

    WebSettings webSettings = browser.getSettings();
    webSettings.setSupportZoom(isZoomEnabled);
    webSettings.setBuiltInZoomControls(isZoomEnabled);
    webSettings.setUseWideViewPort(isZoomEnabled);

    browser.setVerticalScrollBarEnabled(false);
    browser.setHorizontalScrollBarEnabled(false);
  }

  /**
   * Attaches a new click listener on each call, then makes the overflow button visible.
   */
  public void showMenuButton() {

    setMenuButtonRunnable();
    if (_menuButton.getVisibility() != View.VISIBLE) {
      _menuButton.setVisibility(View.VISIBLE);
    }
  }

  public void showTitle(String title) {

    _titleTextView.setText(title);
    if (_titleBar.getVisibility() != View.VISIBLE) {
      _titleBar.setVisibility(View.VISIBLE);
    }

  }

  /**
   * The text is always updated, but the bar is shown only when MGlobal.isTA() is false.
   */
  public void showTitlePass(String title) {

    _titlePassTextView.setText(title);
    if (_titlePassBar.getVisibility() != View.VISIBLE) {
      if (!MGlobal.isTA()) {
        _titlePassBar.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The detailed text is built only when logging is enabled. A message over 1024 characters is
   * cut: 3000 characters log as the first 1024 plus "... ". Every level goes to the same writeLog.
   */
  public void writeConsole(ConsoleMessage consoleMessage) {

    String message = "";

    if (MGlobal.isLogEnabled()) {

      if (consoleMessage.message().length() <= 1024) {
        message = consoleMessage.message();
      } else {
        message = consoleMessage.message().substring(0, 1024) + "... ";
      }

      message += " messageLevel: " + consoleMessage.messageLevel();
      message += " sourceId: " + consoleMessage.sourceId();
      message += " lineNumber: " + consoleMessage.lineNumber();
    }

    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
      writeLog("webview: " + message);
    } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
      writeLog("webview: " + message);
    } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.TIP) {
      writeLog("webview: " + message);
    } else {
      writeLog("webview: " + message);
    }


  }

  /**
   * Prefixes every message with the class name before handing it to MGlobal.writeLog.
   */
  public void writeLog(String message) {
    MGlobal.writeLog("MWebView: " + message);
  }

  /**
   * Parts of a data URL: the "data" token, the mime type, the encoding or charset value, and the
   * payload.
   */
  private static class DataUrl {
    private String content;
    private String data;
    private String encoding;
    private String mimeType;

    /**
     * Splits on ':', ';' and ','. "data:text/plain,abc" gives 3 tokens and an empty encoding;
     * "data:text/html;charset=utf-8,hi" gives 4, and the text after '=' becomes the encoding
     * "utf-8"; "data:text/plain;base64,…" gives 4 with encoding "base64". A URL without a comma,
     * or with any other token count, returns null.
     */
    public static DataUrl fromString(String url) {
      DataUrl du = null;

      String comma = ",";

      int indexComma = url.indexOf(comma);

      if (indexComma != -1) {

        MGlobal.writeLog("Data Url Loading: " + getDataUrlToLog(url));

        du = new DataUrl();

        String delimiters = ":;,";

        StringTokenizer st = new StringTokenizer(url, delimiters);

        int countTokens = st.countTokens();

        switch (countTokens) {
          case 3:
          case 4:
            break;

          default:
            du = null;
            break;
        }

        if (du != null) {
          String data = st.nextToken();

          String mimeType = st.nextToken();

          String encoding;

          if (countTokens == 3) {
            encoding = "";
          } else {
            encoding = st.nextToken();

            int indexEquals = encoding.indexOf("=");
            if (indexEquals != -1) {
              encoding = encoding.substring(indexEquals + 1, encoding.length()).trim();
            }
          }

          String content = st.nextToken();

          du.data = data;
          du.mimeType = mimeType;
          du.encoding = encoding;
          du.content = content;
        }
      }

      return du;
    }

    /**
     * Case-insensitive match against "base64"; the empty encoding of the 3-token form is false, so
     * that payload is percent-decoded instead.
     */
    public boolean isBase64() {
      boolean ret = false;

      if (encoding != null) {
        ret = encoding.toLowerCase().equals("base64");
      }

      return ret;
    }
  }

  /**
   * One file-input request from the page, holding either the single-Uri callback of the legacy
   * openFileChooser or the Uri-array callback of onShowFileChooser; type records which one, and
   * onReceiveValue answers only that one.
   */
  public class InputFile {
    public static final int TYPE_OPENFILECHOOSER = 1;
    public static final int TYPE_SHOWFILECHOOSER = 2;
    public static final int TYPE_UNDEFINED = 0;
    private String acceptType;
    private String capture;
    private WebChromeClient.FileChooserParams fileChooserParams;
    private int type = TYPE_UNDEFINED;
    private ValueCallback<Uri> uploadFile;
    private ValueCallback<Uri[]> uploadFiles;

    /**
     * Number of times each callback has been answered; they are only counted.
     */
    private int uploadFileOnReceiveValueCall = 0;
    private int uploadFilesOnReceiveValueCall = 0;

    private Intent _intentStarted = null;

    /**
     * Integer.MAX_VALUE marks that no activity is pending; resetIntentStarted restores it.
     */
    private int _intentStartedRequestCode = Integer.MAX_VALUE;

    /**
     * Builds a system chooser around a generic openable-content intent (legacy form) or the intent
     * from FileChooserParams, with a camera capture into a new temp JPEG added as an extra initial
     * choice. With API 24 or later, read and write URI grants go with the camera intent.
     */
    private Intent _createIntent() {
      Intent intent = null;

      if (isOpenFileChooser()) {

        String type;

        intent = new Intent(Intent.ACTION_GET_CONTENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        type = "*/*";

        intent.setType(type);

      } else if (isShowFileChooser()) {
        intent = fileChooserParams.createIntent();

      }

      Log.e("MobileDesk", "Input File MIME type: " + intent.getType());

      if (intent != null) {

        Intent chooser = Intent.createChooser(intent, "Scegli un'azione");

        //Set initial intents
        ArrayList intentList = new ArrayList();

        //camera
        // Indirizzo l'immagine da fotocamera
        Intent takeIntent = new Intent();
        takeIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        String fileName = MFileHandler.getTempFilePath("InputFile_Fotocamera", ".jpg");
        File file = new File(fileName);
        Uri uri = MGlobal.getUriFromFile(file);

        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        if (MGlobal.isAndroidGTE(24)) {
          int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
          takeIntent.addFlags(flags);
        }

        Log.e("MobileDesk", "Image intent temp file: " + fileName + " -> " + uri);

        intentList.add(takeIntent);

        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Intent[]) intentList.toArray(new Intent[0]));
        intent = chooser;
      }

      return intent;
    }


    /**
     * Three picker entries, each an Object[5]: id, label, intent, icon (null) and activity request
     * code; the camera gets 11, the gallery 12 and openable storage 13. The camera writes its
     * photo to a new temp JPEG given as EXTRA_OUTPUT.
     */
    private ArrayList getDispositiviDiAcquisizione(int secondoItem) {

      ArrayList dispositivi = new ArrayList();

      Object o1[] = new Object[5];
      o1[0] = new Integer(1);
      o1[1] = "Fotocamera";
      Intent intent = new Intent();
      intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

      String fileName = MFileHandler.getTempFilePath("InputFile_Fotocamera", ".jpg");
      File file = new File(fileName);

      intent.putExtra(MediaStore.EXTRA_OUTPUT, MGlobal.getUriFromFile(file));

      if (MGlobal.isAndroidGTE(24)) {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        intent.addFlags(flags);
      }

      o1[2] = intent;
      o1[3] = null;
      o1[4] = 11;
      dispositivi.add(o1);


      Object o2[] = new Object[5];
      o2[0] = new Integer(2);
      o2[1] = "Galleria";
      intent = new Intent();
      intent = new Intent(Intent.ACTION_PICK);
      intent.setType("image/*");

      o2[2] = intent;
      o2[3] = null;
      o2[4] = 12;
      dispositivi.add(o2);


      Object o3[] = new Object[5];
      o3[0] = new Integer(3);
      o3[1] = "Scheda di memoria";
      intent = new Intent();
      intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");

      o3[2] = intent;
      o3[3] = null;
      o3[4] = 13;
      dispositivi.add(o3);


      return dispositivi;
    }

    private boolean isOpenFileChooser() {

      return type == TYPE_OPENFILECHOOSER;
    }

    private boolean isShowFileChooser() {

      return type == TYPE_SHOWFILECHOOSER;
    }

    private void resetIntentStarted() {

      _intentStarted = null;
      _intentStartedRequestCode = Integer.MAX_VALUE;
    }

    /**
     * Switches this input to single-Uri mode and stores its callback; it always returns true.
     */
    private boolean setOpenFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {

      type = TYPE_OPENFILECHOOSER;

      MGlobal.writeLog("MobileDesk", "OpenFileChooser acceptType: " + acceptType);
      MGlobal.writeLog("MobileDesk", "OpenFileChooser capture: " + capture);

      this.uploadFile = uploadFile;
      this.acceptType = acceptType;
      this.capture = capture;

      return true;
    }

    /**
     * Switches to Uri-array mode and stores the callback and parameters; the mode is only logged
     * and does not change behaviour.
     */
    private boolean setShowFileChooser(ValueCallback<Uri[]> uploadFiles, WebChromeClient.FileChooserParams fileChooserParams) {

      type = TYPE_SHOWFILECHOOSER;

      MGlobal.writeLog("MobileDesk", "ShowFileChooser FileChooserParams mode: " + fileChooserParams.getMode());
      MGlobal.writeLog("MobileDesk", "ShowFileChooser FileChooserParams acceptTypes: " + Arrays.toString(fileChooserParams.getAcceptTypes()));
      MGlobal.writeLog("MobileDesk", "ShowFileChooser FileChooserParams isCaptureEnabled: " + fileChooserParams.isCaptureEnabled());
      MGlobal.writeLog("MobileDesk", "ShowFileChooser FileChooserParams filenameHint: " + fileChooserParams.getFilenameHint());
      MGlobal.writeLog("MobileDesk", "ShowFileChooser FileChooserParams title: " + fileChooserParams.getTitle());

      this.fileChooserParams = fileChooserParams;
      this.uploadFiles = uploadFiles;

      switch (fileChooserParams.getMode()) {
        case WebChromeClient.FileChooserParams.MODE_OPEN:
          break;
        case WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE:
          break;
        case WebChromeClient.FileChooserParams.MODE_SAVE:
          break;
        default:
          break;
      }

      return true;
    }

    /**
     * Shows a dialog listing the entry labels with Holo Light styling on API 11 and up. It cannot
     * be cancelled, so it closes only when an entry is tapped; the tap dismisses it and starts
     * that entry's intent with its request code.
     */
    private void showActionChoices() {

      final Activity activity = MGlobal.getActivity();

      AlertDialog.Builder alertDialogBuilder;

      boolean isHoloTheme = false;

      if (MGlobal.isAndroidGTE(11)) {
        alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);

        isHoloTheme = true;

      } else {
        alertDialogBuilder = new AlertDialog.Builder(activity);
      }

      alertDialogBuilder.setTitle(null);
      alertDialogBuilder.setMessage(null);

      LinearLayout linearLayoutDialog = new LinearLayout(activity);
      linearLayoutDialog.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      linearLayoutDialog.setOrientation(LinearLayout.VERTICAL);


      alertDialogBuilder.setView(linearLayoutDialog);

      final AlertDialog dialogListView = alertDialogBuilder.create();

      final ArrayList dispositiviDiAcquisizione = getDispositiviDiAcquisizione(0);

      final ArrayList nomiDispositiviDiAcquisizione = new ArrayList();

      for (int i = 0; i < dispositiviDiAcquisizione.size(); i++) {
        Object o[] = (Object[]) dispositiviDiAcquisizione.get(i);
        nomiDispositiviDiAcquisizione.add(o[1]);
      }

      final ArrayList icone = new ArrayList();

      for (int i = 0; i < dispositiviDiAcquisizione.size(); i++) {
        Object o[] = (Object[]) dispositiviDiAcquisizione.get(i);
        icone.add(o[3]);
      }

      ListView listView = new ListView(activity);

      if (isHoloTheme) {
        int height = listView.getDividerHeight();
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(height);
      }


      final boolean _isHoloTheme = isHoloTheme;

      // Rows are reused through a ViewHolder stored as the tag. A row uses the platform's default
      // dialog item TextView when available so it looks like a native list, otherwise a large text
      // fallback; the ImageView stays empty because every icon is null.
      ListAdapter listAdapter = new ArrayAdapter(activity, android.R.layout.select_dialog_item, nomiDispositiviDiAcquisizione) {

        public View getView(int position, View convertView, ViewGroup parent) {
          LinearLayout layout = null;
          ImageView imageView = null;
          TextView textView = null;

          if (convertView == null) {
            layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // ImageView nell'item
            imageView = new ImageView(activity);

            // TextView nell'item
            TextView newTextView = new TextView(activity);
            textView = newTextView;


            // Vista standard dell'adapter, come nella ListView nativa
            View defaultView = super.getView(position, convertView, parent);
            if ((defaultView != null) && (defaultView instanceof TextView)) {
              textView = (TextView) defaultView;

              if (!_isHoloTheme) {
                textView.setTextColor(newTextView.getTextColors());
              }
            } else {

              textView.setTextAppearance(layout.getContext(), android.R.style.TextAppearance_Large);
              textView.setPadding(4, 4, 4, 4);
            }

            int W = LayoutParams.WRAP_CONTENT;


            LayoutParams ll = new LayoutParams(W, LayoutParams.WRAP_CONTENT);
            ll.gravity = Gravity.CENTER;
            layout.addView(imageView, ll);


            ll = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ll.gravity = Gravity.CENTER;

            layout.addView(textView, ll);

            layout.setTag(new ViewHolder(layout, imageView, textView));

            convertView = layout;
          } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            layout = (LinearLayout) holder.layout;
            imageView = holder.imageView;
            textView = holder.textView;
          }

          textView.setText((String) nomiDispositiviDiAcquisizione.get(position));

          return convertView;
        }

        class ViewHolder {
          public TextView textView;
          public ViewGroup layout;
          public ImageView imageView;

          ViewHolder(ViewGroup layout, ImageView imageView, TextView textView) {
            this.layout = layout;
            this.textView = textView;
            this.imageView = imageView;
          }
        }

      };

      listView.setAdapter(listAdapter);

      // The tapped position indexes the same entry list the labels came from, so label, intent and
      // request code stay matched.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

          MGlobal.getActivity().dismissCurrentDialog(dialogListView);

          Intent intent = (Intent) ((Object[]) dispositiviDiAcquisizione.get(position))[2];
          int activityRequestCode = (Integer) ((Object[]) dispositiviDiAcquisizione.get(position))[4];

          startIntent(intent, activityRequestCode);
        }
      });

      linearLayoutDialog.addView(listView);

      dialogListView.setCancelable(false);
      dialogListView.setCanceledOnTouchOutside(false);

      MGlobal.getActivity().showCurrentDialog(dialogListView);
    }

    /**
     * The intent is recorded only after startActivityForResult succeeds. On failure an alert is
     * shown and null is delivered so the WebView's pending request is completed.
     */
    private void startIntent(Intent intent, int activityRequestCode) {

      try {
        resetIntentStarted();
        MGlobal.getActivity().startActivityForResult(intent, activityRequestCode);
        _intentStarted = intent;
      } catch (Exception e) {
        final String message = "Errore Input File" + "\n\n" + e.getMessage() + " (" + e.getClass() + ")";
        MobileDeskApp.showAlert(getWebChromeClientTitle(), message, false, true, false);
        onReceiveValue(null);
      }
    }

    /**
     * Legacy mode passes a single Uri, or null for anything else, an array included. Array mode
     * passes an array, wraps a single Uri in one, or passes null. An exception from the callback
     * is logged and not propagated.
     */
    public void onReceiveValue(Object obj) {

      Uri uri = null;
      Uri uris[] = null;

      if (isOpenFileChooser()) {

        if (obj instanceof Uri) {
          uri = (Uri) obj;
        } else if (obj instanceof Uri[]) {
        }

        try {

          uploadFile.onReceiveValue(uri);

          uploadFileOnReceiveValueCall++;

        } catch (Exception e) {
          MGlobal.writeLogAlways("Eccezione onReceiveValue " + Log.getStackTraceString(e));
        }
      } else if (isShowFileChooser()) {

        if (obj instanceof Uri[]) {
          uris = (Uri[]) obj;
        } else if (obj instanceof Uri) {
          uri = (Uri) obj;
          uris = new Uri[]{uri};
        }

        try {
          uploadFiles.onReceiveValue(uris);

          uploadFilesOnReceiveValueCall++;

        } catch (Exception e) {
          MGlobal.writeLogAlways("Eccezione onReceiveValue " + Log.getStackTraceString(e));
        }


      }

    }

  }

  /**
   * Object exposed to page scripts. Its annotated methods are called on a WebView background
   * thread, which is why results go through a synchronized list or a callback rather than straight
   * back to the UI thread.
   */
  public static class MJavaScriptInterface {


    /**
     * Results waiting for invokeJavascriptWithReturnValue; this list is also the lock and the
     * monitor that caller waits on.
     */
    public ArrayList _oForInvokeJavascript = new ArrayList();

    // Uno e uno solo !
    private ReturnValueCallback _callback = null;

    /**
     * Removes and returns the oldest queued value, or null if the queue is empty.
     */
    public Object getReturnValue() {
      Object ret = null;

      if (_oForInvokeJavascript.size() > 0) {
        ret = _oForInvokeJavascript.remove(0);
      }

      return ret;
    }

    /**
     * Queues the script's error as a RuntimeException and wakes the waiting caller; nothing is
     * queued while a callback is set.
     */
    @JavascriptInterface
    public void returnExceptionFromJavascript(String errorMessage) {
      RuntimeException runtimeException = new RuntimeException(errorMessage);

      if (_callback == null) {
        synchronized (_oForInvokeJavascript) {
          _oForInvokeJavascript.add(runtimeException);
          _oForInvokeJavascript.notify();
        }
      }
    }

    @JavascriptInterface
    public void returnValueFromJavascript(String value) {

      // With no callback the value joins the queue and one waiter is woken; with a callback it is
      // passed there and run on this bridge thread, then the callback is cleared.
      if (_callback == null) {

        synchronized (_oForInvokeJavascript) {

          _oForInvokeJavascript.add((Object) value);
          _oForInvokeJavascript.notify();

        }

      } else {
        _callback.setStringReturnValue(value);
        _callback.run();

        _callback = null;
      }

    }

    public void setReturnValueCallback(ReturnValueCallback returnValueCallback) {
      _callback = returnValueCallback;
    }


    /**
     * Holds one returned value; each setter first resets all three fields, so only the most
     * recently set type is meaningful.
     */
    public static abstract class ReturnValueCallback implements Runnable {

      private boolean _booleanReturnValue;
      private int _intReturnValue;
      private String _stringReturnValue;

      private void _resetReturnValue() {

        _stringReturnValue = null;
        _intReturnValue = 0;
        _booleanReturnValue = false;
      }

      public boolean getBooleanReturnValue() {
        return _booleanReturnValue;
      }

      public int getIntReturnValue() {
        return _intReturnValue;
      }

      public String getStringReturnValue() {
        return _stringReturnValue;
      }

      public void setBooleanReturnValue(boolean booleanReturnValue) {
        _resetReturnValue();

        this._booleanReturnValue = booleanReturnValue;
      }

      public void setIntReturnValue(int intReturnValue) {
        _resetReturnValue();

        this._intReturnValue = intReturnValue;
      }

      public void setStringReturnValue(String stringReturnValue) {
        _resetReturnValue();

        this._stringReturnValue = stringReturnValue;
      }

    }

  }

  /**
   * Action that reports a boolean result through setBooleanReturnValue; the host reads it back
   * with getBooleanReturnValue.
   */
  public static abstract class ReturnValueRunnable implements Runnable {

    private boolean _booleanReturnValue;

    private void _resetReturnValue() {
      _booleanReturnValue = false;
    }

    public boolean getBooleanReturnValue() {
      return _booleanReturnValue;
    }

    public void setBooleanReturnValue(boolean _booleanReturnValue) {
      _resetReturnValue();
      this._booleanReturnValue = _booleanReturnValue;
    }

  }
}
