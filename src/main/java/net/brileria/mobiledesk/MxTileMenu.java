/*
 * Connects a native Android web view that hosts the tile-menu page to the rest of the app. The
 * constructor builds the view on the UI thread, loads the bundled tilemenu.html and registers this
 * object as MxNativeAndroid. The page then calls the @JavascriptInterface methods to get cell
 * sizes, colours, icon URLs, titles and button setup, and to send responses. Native callers work
 * the page from the other side by building small scripts (setTileMenu, sendMexalKey) that run on
 * the UI thread. Responses the page sends come back through sendTileMenuResponse and go on to the
 * dispatcher.
 */
package net.brileria.mobiledesk;

import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MxTileMenu
{
  /**
   * URL string of the fallback tile icon, set once by the static initializer; it stays empty when
   * the logo file is absent or its URL cannot be built.
   */
  private static String _defaultIconFilePath = "";

  /**
   * The view is created inside a UI-thread runnable while other threads poll it, so volatile makes
   * the new reference visible to them; it is null until that runnable has run.
   */
  private volatile MWebView _webView = null;
  private String _webViewUserAgentString = "";
  private MDispatcher _dispatcher = null;
  private boolean _isBlockedByPass = false;
  private int _numRowsBuffer = 0;
  private MStringBuffer _js = null;
  private int _timeout = 50;
  private ArrayList _o = new ArrayList();
  private String _fistTileMenuTitle = "";
  private String _secondTileMenuTitle = "";
  private String _richiestaMessaggio;
  private MIntBuffer _rispostaPrefisso;
  /**
   * Set by setTileMenu and cleared by closeTileMenu.
   */
  private boolean _isOpened = false;
  /**
   * Lazily built colour table, read and replaced only while holding the lock on this instance;
   * null means it is rebuilt on the next lookup.
   */
  private HashMap _colors = null;

  /**
   * Always yields 1, so the minimum cell sizes below are just the MScreen values cut to int.
   */
  private double getZoomCellFactor()
  {
    double factor;
   
    factor = 1; 
    
    return factor;
  }

  private void runOnUiThread(Runnable runnable)
  {
    MGlobal.getActivity().runOnUiThread(runnable);
  }

  private void writeLog(String text)
  {
    text = "TileMenu: " + text;
    Thread thread = Thread.currentThread();
    thread.toString();
    MGlobal.writeLog(text);
  }

  /**
   * Posts the script to the UI thread; if the view has not been created yet, the script is dropped
   * without an error.
   */
  private void invokeJavascript(final String js)
  {
    runOnUiThread(
        new Runnable()
        {
          public void run()
          {
            if (_webView != null)
              _webView.invokeJavascript(js);
          }
        });
  }

  /**
   * Busy-loops until the script can be sent. On the main looper thread it sends at once without
   * checking readiness. On any other thread it keeps trying until _webView exists and
   * isPageReadyWithWait reports true, which covers the gap before the constructor's UI runnable
   * has created the view.
   */
  private void invokeJavascriptWhenPageIsReady(final String js)
  {
    for (;;)
    {
      Looper mainLooper = Looper.getMainLooper();
      if (mainLooper.getThread() == Thread.currentThread())
      {        
        invokeJavascript(js);
        return;
      }
      if (_webView != null && _webView.isPageReadyWithWait())
      {
        invokeJavascript(js);
        return;
      }
    }
  }

  @JavascriptInterface
  public void closeTileMenu()
  {
    // The flag is cleared on the calling thread right away, while the switch back to the pass view
    // is posted to the UI thread.
    _isOpened = false;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        MGlobal.getActivity().returnToPassView();
      }
    });
  }

  @JavascriptInterface
  public int getMinCellHeight()
  {
    // For example, a cellHeight of 37.9 gives 37 after truncation.
    int cellHeight = (int) (MScreen.cellHeight * getZoomCellFactor());
    return cellHeight;
  }

  @JavascriptInterface
  public int getMinCellWidth()
  {
    int cellWidth = (int) (MScreen.cellWidth * getZoomCellFactor());
    return cellWidth;
  }

  @JavascriptInterface
  public String getTileMenuColor(String name)
  {
    String ret = "";

    Object obj;
    // The null check and the build happen under the same lock that _resetColors takes, so a lookup
    // never sees a half-built map.
    synchronized (this)
    {
      if (_colors == null)
        _setColors();

      obj = _colors.get(name);
    }
    // A colour is returned as a small JSON object text such as {"r": 10, "g": 20, "b": 30}; an
    // unknown name gives an empty string.
    if (obj != null && !(obj instanceof Integer) && obj instanceof MColor)
    {
      MColor c = (MColor) obj;
      ret = "{\"r\": " + c.r + ", \"g\": " + c.g + ", \"b\": " + c.b + "}";
    }

    if (ret.length() == 0)
      MGlobal.writeLogAlways("getTileMenuColor() Colore non trovato: " + name);

    return ret;
  }

  @JavascriptInterface
  public String getTileMenuRichiestaMessaggio()
  {
    return _richiestaMessaggio;
  }

  @JavascriptInterface
  public String getTileMenuRispostaPrefisso()
  {
    return _rispostaPrefisso.asString();
  }

  public MWebView getView()
  {
    return _webView;
  }

  public boolean isOpened()
  {
    return _isOpened;
  }

  public void sendMexalKey(final int key)
  {
    String js = "";

    js += "(function(){";
    js += "MGlobal.screen.sendTileMenuMexalKey(" + key + ");";
    js += "})()";

    invokeJavascript(js);
  }

  /**
   * Called from the page: the response text becomes an MIntBuffer and is forwarded with its key to
   * the dispatcher.
   */
  @JavascriptInterface
  public void sendTileMenuResponse(int key, String response)
  {
    MIntBuffer buf;

    buf = MIntBuffer.fromString(response);
    _dispatcher.send(key, buf);
  }

  /**
   * Drops the table on the UI thread, so the next getTileMenuColor call rebuilds it from the
   * MColor fields.
   */
  private void _resetColors()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        synchronized (MxTileMenu.this)
        {
          _colors = null;
        }
      }
    });
  }

  /**
   * Caller must hold the lock on this instance. Later puts replace earlier ones with the same key,
   * so the final BOX entries are what the page sees.
   */
  private void _setColors()
  {
    _colors = new HashMap();

    // Colore titolo
    _colors.put("MENUPIASTRELLE_M_COLORE_SFOND", MColor.CLR_MENUPIASTRELLE_M_COLORE_SFONDO);
    MColor titleColor = (MColor) _colors.get("MENUPIASTRELLE_M_COLORE_SFOND"); // Colore della barra del titolo
    _colors.put("MENUPIASTRELLE_M_COLORE_TESTO", MColor.CLR_MENUPIASTRELLE_M_COLORE_TESTO);   // Colore dei testi delle tessere
    _colors.put("MENUPIASTRELLE_M_COLORE_HINT_TESTO", MColor.CLR_MENUPIASTRELLE_M_COLORE_HINT_TESTO);    // Colore del testo dell'Hint delle tessere
    _colors.put("MENUPIASTRELLE_M_COLORE_PUNT_SFONDO", MColor.CLR_MENUPIASTRELLE_M_COLORE_PUNT_SFONDO); // Colore dello sfondo dei punti che indicano la tessera attiva
    _colors.put("MENUPIASTRELLE_M_COLORE_PUNT_TESTO", MColor.CLR_MENUPIASTRELLE_M_COLORE_PUNT_TESTO);  // Colore del testo dei punti che indicano la tessera attiva
    _colors.put("MENUPIASTRELLE_M_COLORE_LINE", MColor.CLR_MENUPIASTRELLE_M_COLORE_LINE);     // Colore della linea sotto alle tessere
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_SFONDO", MColor.CLR_MENUPIASTRELLE_BOX_M_COLORE_SFONDO);  // Colore dello sfondo delle tessere in modalità animata
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_TESTO", MColor.CLR_MENUPIASTRELLE_BOX_M_COLORE_TESTO);  // Colore dei testi delle tessere in modalità animata
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_PUNT_SFONDO", MColor.CLR_MENUPIASTRELLE_BOX_M_COLORE_PUNT_SFONDO); // Colore dello sfondo dei punti che indicano la tessera attiva in modalità animata
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_PUNT_TESTO", MColor.CLR_MENUPIASTRELLE_BOX_M_COLORE_PUNT_TESTO);  // Colore del testo dei punti che indicano la tessera attiva in modalità animata
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_RIQUADRO", MColor.CLR_MENUPIASTRELLE_BOX_M_COLORE_RIQUADRO);
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_CORNICE", MColor.CLR_MENUPIASTRELLE_BOX_M_COLORE_CORNICE);
    // These puts override the BOX values set just above: frame, background and dot background take
    // the title background colour, and text takes black.
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_RIQUADRO", titleColor);
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_SFONDO", titleColor);
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_PUNT_SFONDO", titleColor);
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_TESTO", MColor.BLACK);
    // Reads back the black just stored, so the dot text matches the box text.
    _colors.put("MENUPIASTRELLE_BOX_M_COLORE_PUNT_TESTO", (MColor) _colors.get("MENUPIASTRELLE_BOX_M_COLORE_TESTO"));

    _colors.put("BORDO_SOLIDO", MColor.CLR_BORDO_SOLIDO);   // Colore di bordo solido
    _colors.put("CVTIT_P", MColor.CLR_CVTIT_P);      // Colore sfondo del titolo della finestra/form
    _colors.put("CVTIT_S", MColor.CLR_CVTIT_S);         // Colore dei dettagli del titolo della finestra/form
    _colors.put("TESTATA_FBASE_S", MColor.CLR_TESTATA_FBASE_S);   // Colore sfondo testata maschera/comando
  }

  /**
   * Runs once at class load. Any exception is swallowed and leaves the path empty.
   */
  private static void _setDefaultIconFilePath()
  {
    String s = "";
    String f;

    try
    {
      f = MFileHandler.getTileMenuImageDirectory() + "logoprodotto.png";
      File file = new File(f);
      if (file.exists())
        s = file.toURI().toURL().toString();
    }
    catch (Exception e)
    {
    }

    _defaultIconFilePath = s; // Puo' essere anche vuoto
  }

  /**
   * Despite its name, it returns a file URL string for the image in the tile-image directory, not
   * data-URL content. If the file is missing it returns the default icon path, which may be empty.
   * If URL creation fails, it logs the error and returns an empty string.
   */
  @JavascriptInterface
  public String tileImageFileNameToDataURL(String fileName)
  {
    String s = "";
    File f;

    fileName = MFileHandler.getTileMenuImageDirectory() + fileName;
    f = new File(fileName);
    if (f.exists())
    { 
      try
      {
        s = f.toURI().toURL().toString();
      }
      catch (Exception e)
      {
        MGlobal.writeLogAlways("Eccezione creazione URL per file icona: '" + fileName + "'\n"+ Log.getStackTraceString(e));
      }
    }
    else
    {
      s = _defaultIconFilePath;
      if (s.equals(""))
        MGlobal.writeLogAlways("File path icona default non definito per file icona non esistente: '" + fileName + "'");
    }

    return s;
  }

  public void setColors()
  {
    _resetColors();
  }

  public void setFrameColors(final MColor titleBackgroundColor, final MColor titleTextColor, final MColor borderColor, final MColor titlePassBackgroundColor, final MColor titlePassTextColor)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        _webView.setFrameColors(titleBackgroundColor, titleTextColor, borderColor, titlePassBackgroundColor, titlePassTextColor);
      }
    });
  }

  /**
   * Stores the request and the reply prefix before building the script, because the script reads
   * them back through the getters instead of placing them in its text, so no quoting is needed.
   */
  public void setTileMenu(final String richiestaMessaggio, final MIntBuffer rispostaPrefisso)
  {
    _isOpened = true;
    _richiestaMessaggio = richiestaMessaggio;
    _rispostaPrefisso = rispostaPrefisso;

    String js = "";

    js += "(function(){";
    // MxNativeAndroid is the name under which the constructor registers this object.
    js += "MGlobal.screen.setTileMenu(MxNativeAndroid.getTileMenuRichiestaMessaggio(), MxNativeAndroid.getTileMenuRispostaPrefisso());";
    js += "})()";

    invokeJavascriptWhenPageIsReady(js);
  }

  /**
   * Enabled: the close button sends key 505 through sendMexalKey. Disabled: the button is turned
   * off on the view.
   */
  @JavascriptInterface
  public void setTileMenuCloseButton(final boolean abilEsc)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (abilEsc)
        {
          Runnable runnable = new Runnable()
          {
            @Override
            public void run()
            {
              sendMexalKey(505);
            }
          };

          _webView.setCloseButtonRunnable(runnable);
        }
        else
          _webView.setDisabledCloseButton();
      }
    });
  }

  /**
   * Unlike the close and menu buttons, a false value changes nothing here, so an earlier handler
   * stays in place.
   */
  @JavascriptInterface
  public void setTileMenuFineLavoroButton(final boolean fineLavoro)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (fineLavoro)
        {
          Runnable runnable = new Runnable()
          {
            @Override
            public void run()
            {
              sendMexalKey(6);
            }
          };

          _webView.setFineLavoroButtonRunnable(runnable);
        }
      }
    });
  }

  /**
   * Enabled: the pass-menu button sends key 622. Disabled: the button is turned off.
   */
  @JavascriptInterface
  public void setTileMenuPassMenuButton(final boolean abilMenuCompleto)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (abilMenuCompleto)
        {
          Runnable runnable = new Runnable()
          {
            @Override
            public void run()
            {
              sendMexalKey(622);
            }
          };

          _webView.setPassMenuButtonRunnable(runnable);
        }
        else
          _webView.setDisabledPassMenuButton();
      }
    });
  }

  /**
   * A title equal to "Menu" fills the first part, and any other title replaces the second part.
   * The two parts are joined by a space, so "Menu" followed by "X" shows "Menu X".
   */
  @JavascriptInterface
  public void setTileMenuTitle(int modalita, String titolo)
  {
    if (titolo.equals("Menu"))
      _fistTileMenuTitle = titolo;
    else
      _secondTileMenuTitle = titolo;

    final String tileMenuTitle = _fistTileMenuTitle + " " + _secondTileMenuTitle;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        _webView.showTitle(tileMenuTitle);
      }
    });
  }

  public void setTitlePass(final String utente)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        _webView.showTitlePass(utente);
      }
    });
  }

  /**
   * Replaces the activity content with the tile-menu view on the UI thread.
   */
  public void show()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        MGlobal.getActivity().setContentView(_webView, true);
      }
    });
  }

  /**
   * The second argument is not used. The view is created asynchronously on the UI thread.
   * Activity.runOnUiThread runs code at once on that thread and queues it from any other thread,
   * so runnables posted later run after this one.
   */
  public MxTileMenu(MDispatcher dispatcher, Object obj)
  {
    super();

    _dispatcher = dispatcher;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        _webView = new MWebView(MGlobal.getActivity().getContentView(true).getContext(), false);
        _webView.setHideOnBackPressed(false);
        _webView.showTitle("Menu");
        _webView.enableFileAccess();

        _webViewUserAgentString = _webView.getBrowser().getSettings().getUserAgentString();
        writeLog("UserAgent: " + _webViewUserAgentString);

        _webView.setZoomEnabled(false);
        _webView.setProgressEnabled(false);
        // Only methods marked @JavascriptInterface can be called from the page under this name.
        _webView.getBrowser().addJavascriptInterface(MxTileMenu.this, "MxNativeAndroid");
        String u = "file:///android_asset" + File.separator + "tilemenu" + File.separator + "tilemenu.html";

        _webView.setUrl(u);
        MGlobal.writeLogAlways("Costruttore MxTileMenu. " + _webView.getBrowser() + " isInTouchMode: " + _webView.getBrowser().isInTouchMode());
      }
    });
  }

  /**
   * Resolves the fallback icon before any instance looks up tile images.
   */
  static
  {
    _setDefaultIconFilePath();
  }
}
