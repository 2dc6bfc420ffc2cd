package net.brileria.mobiledesk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.VideoView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MCanvas extends View
{
  /**
   * Fixed capacity of 25 windows; mIndex is the count of open windows and the next free slot.
   */
  private MWindow[] mWindows = new MWindow[25];

  private MLayerManager mLayerManager = new MLayerManager();
  
  private MImagePreview m_MImagePreview;
  
  private MLayer mGrid = null;
  
  private int mActiveWindow;
  private int mIndex;

  private int mOriginX = 0, mOriginY = 0;

  
  private boolean m_DisableSuspend;
  
  private boolean _isNumericInputType;
  
  
  private int mPingWithoutRead;
  
  private Handler timerCursor;
  private Runnable timerCursorRunnable;
  
  class MagicButtonDescription
  {
    public String categoria;
    public String codiceClick;
    public String corta;
    public String lunga;
    public String fileImmagine;
    
    private MagicButtonDescription()
    {
    }
    
    /**
     * The click code is two digits of row followed by two digits of column, so "0312" gives Y 3
     * and X 12; a null or shorter code throws here.
     */
    public int getX()
    {
      return Integer.parseInt(codiceClick.substring(2, 4));
    }

    public int getY()
    {
      return Integer.parseInt(codiceClick.substring(0, 2));
    }
    
    public String toDebugString()
    {
      return "Categoria: " + categoria + ", CodiceClick: " + codiceClick + ", Corta: " + corta + ", Lunga: " + lunga + ", fileImmagine: " + fileImmagine;
    }
    
    @Override
    public String toString()
    {
      return "Categoria: " + categoria + ", CodiceClick: " + codiceClick + ", Corta: " + corta;
    }
  }
  
  private static void showSmartphoneVersionInConfigView()
  {
    View contentView = MGlobal.getActivity().getContentView(false);
    
    if (contentView instanceof MDecorationView)
    {
      View currview = ((MDecorationView)contentView).getMainView();
      
      if (currview instanceof MConfigConnectionView)
      {
        MConfigConnectionView connection = (MConfigConnectionView)currview;
        
        connection.setTabletVersion(false);
      }
    }
  }
  
  private static void showTabletVersionInConfigView()
  {
    View contentView = MGlobal.getActivity().getContentView(false);
    
    if (contentView instanceof MDecorationView)
    {
      View currview = ((MDecorationView)contentView).getMainView();
      
      if (currview instanceof MConfigConnectionView)
      {
        MConfigConnectionView connection = (MConfigConnectionView)currview;
        
        connection.setTabletVersion(true);
      }
    }
  }
  
  public static void showSettings(MenuItem _ScreenOptions)
  {
    MenuItem log = _ScreenOptions.getSubMenu().add("Log");
    log.setCheckable(true);
    log.setChecked(MDefine.DEBUG);

    final boolean oldLog = MDefine.DEBUG;
    
    MenuItem viewlog = _ScreenOptions.getSubMenu().add("Visualizza log");
    MenuItem viewini = _ScreenOptions.getSubMenu().add("Visualizza ini");
    
    MenuItem smallerfont = null;
    
    MenuItem ime = _ScreenOptions.getSubMenu().add("Gestione avanzata input");
    ime.setCheckable(true);
    
    final boolean oldIme = MDefine.IME;
    
    ime.setChecked(oldIme);
    
    MenuItem onStart = _ScreenOptions.getSubMenu().add("Apertura automatica tastiera");
    onStart.setCheckable(true);
    
    final boolean oldOnStart = MDefine.IME_ON_START_INPUTCAMPO;
    
    onStart.setChecked(oldOnStart);
    
    // Gestione Layout a run-time
    if (MGlobal.currentSession != null)
    {
      SubMenu submenuGuiSettings = _ScreenOptions.getSubMenu().addSubMenu("Interfaccia grafica");
      showGuiSettings(submenuGuiSettings);
    }
    
    MenuItem info = _ScreenOptions.getSubMenu().add("Informazioni");
    
    try
    {
      MenuItem.OnMenuItemClickListener disponiClickOpzioni = new MenuItem.OnMenuItemClickListener()
      {
        @Override
        public boolean onMenuItemClick(MenuItem _Item)
        {
          final String _Title = _Item.getTitle().toString();
          
          // se ho cambiato le opzioni del log, lo gestisco
          if (MDefine.DEBUG && !oldLog)
            MLog.startDebug();
          else
          if (!MDefine.DEBUG && oldLog)
            MLog.stopDebug();
          
          // Items are dispatched by title prefix, so renaming a menu entry above also needs the
          // matching test here changed.
          if (_Title.startsWith("Log"))
          {
            if (MDefine.DEBUG)
            {
              MGlobal.showDialog("Debug attivato. Verrà creato un file di log. Spegni il dispositivo per salvarlo sulla SDCard.");
              MGlobal.writeLog("Configurazione ini:\n" + MScreen.showConfig(false));
              MGlobal.writeLog(MScreen.showDimension());
              MGlobal.writeLog("Risoluzione hw: " + MGlobal.getGlobalWidth() + " x " + MGlobal.getGlobalHeight());
            }
          }
          else
          if (_Title.startsWith("Visualizza log"))
          {
            final String _Msg = MLog.getLastLog(200);
            MGlobal.showDialog(MGlobal.getActivity(), _Msg);
          }
          else
          if (_Title.startsWith("Gestione avanzata input"))
          {
            if (MDefine.IME)
            {
              MScreen.changeInputStatus(MDefine.IME);
              MGlobal.showDialog("È stato abilitato l'input avanzato (attivazione automatica dell'input);");
            }
            else
            {
              MScreen.changeInputStatus(MDefine.IME);
              MGlobal.showDialog("È stata disabilitato l'input avanzato (tastiera solo con comando da menù o pulsante specifico);");
            }
          }
          else
          if (_Title.startsWith("Apertura automatica"))
          {
            if (MDefine.IME_ON_START_INPUTCAMPO)
            {
              MGlobal.showDialog("È stata abilitata l'apertura automatica dell'input con input avanzato;");
            }
            else
            {
              MGlobal.showDialog("È stato disabilitata l'apertura automatica dell'input con input avanzato;");
            }
          }
          else
          if (_Title.startsWith("Informazioni"))
          {
            String _Version  = MGlobal.getVersion();
            String _Revision = MGlobal.getRevisionFW();
            String _Serial   = MGlobal.getSerialHW();
            String _WifiMAC  = MGlobal.getMACAddress();
            String _Android  = MGlobal.getAndroidVersion();
            
            int numeroSchermi        = MScreen.getScreenViewsNumber();
            int sessioniAttive       = MScreen.getAppSessionsNumber();
            int finestreAperteOnline = MGlobal.getTotalWindowsOpen();
            
            MGlobal.showDialog("Informazioni dispositivo hardware:\n" + "Versione: " + _Version + ", revisione: " + _Revision + "\nSerial number: " + _Serial + "\nWifi MAC Address: " + _WifiMAC + "\nAndroid: " + _Android + "\nNumero schermi: " + numeroSchermi + "\nSessioni attive: " + sessioniAttive + "\nFinestre attive: " + finestreAperteOnline);
          }
          return(true);
        }
      };
      
      log.setOnMenuItemClickListener(disponiClickOpzioni);
      viewlog.setOnMenuItemClickListener(disponiClickOpzioni);
      viewini.setOnMenuItemClickListener(disponiClickOpzioni);
      ime.setOnMenuItemClickListener(disponiClickOpzioni);
      
      if (smallerfont != null)
        smallerfont.setOnMenuItemClickListener(disponiClickOpzioni);
      
      info.setOnMenuItemClickListener(disponiClickOpzioni);
      onStart.setOnMenuItemClickListener(disponiClickOpzioni);
    }
    catch (Throwable ex)
    {
    }
  }
  
  static void showTheme(final String title, final boolean riavvio)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(MGlobal.getContext()); 
    final AlertDialog dialog = builder.create();
    dialog.setTitle(title);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    
    CharSequence [] temi = (CharSequence []) MTheme.themesList.toArray(new CharSequence [0]);
    
    ListView choice = new ListView(MGlobal.getContext());
    ArrayAdapter aa = new ArrayAdapter<CharSequence>(MGlobal.getContext(), android.R.layout.select_dialog_singlechoice, temi)
      {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
          View view = super.getView(position, convertView, parent);
          
          view.setBackgroundColor(MColor.WHITE.getRGB());
          
          Object[] oggetto = (Object[]) MTheme.themes.get(position);
          
          if (oggetto != null)
          {
            // il terzo elemento è il colore del tema
            MColor colore = (MColor) oggetto[2];

            if (view instanceof android.widget.CheckedTextView)
            {
              CheckedTextView ctv = (CheckedTextView)view;
              
              int width = (int)ctv.getTextSize();
              
              // A new row gets a square swatch as wide as the text size; a recycled row reuses its
              // existing bitmap and only recolours it, avoiding a new bitmap per scroll.
              if (convertView == null)
              {
                Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
                bitmap.eraseColor(colore.getRGB());

                Drawable drawable = new BitmapDrawable(MGlobal.getActivity().getResources(), bitmap);                  
                drawable.setBounds(new Rect(0, 0, width, width));

                ctv.setCompoundDrawables(drawable, null, null, null);
                ctv.setCompoundDrawablePadding(ctv.getPaddingLeft());
              }
              else
              {
                Drawable[] cDrawable = ctv.getCompoundDrawables();
                Drawable drawable = cDrawable[0];
            
                if (cDrawable[0] != null && (drawable instanceof BitmapDrawable))
                {
                  Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                  bitmap.eraseColor(colore.getRGB());
                }                  
              }
            }
          }
          
          return view;
        }
      };
    
    choice.setAdapter(aa);
    choice.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    
    int themeInUseIndex = MDisplay.getGUIThemeFromINI(true);
    
    choice.setItemChecked(themeInUseIndex, true);
    choice.setSelection(themeInUseIndex);
    // -1 is opaque white as an ARGB int, matching the white row backgrounds.
    choice.setBackgroundColor(-1);
    // Alpha 32 out of 255 leaves the divider faint.
    choice.getDivider().setAlpha(32);
    
    choice.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        Object[] oggetto = (Object[]) MTheme.themes.get(position);
        
        if (oggetto != null)
        {
          MGlobal.writeLog("Cambio tema: " + MDisplay.getCurrentGuiTheme() + " -> " + position + " riavvio: " + riavvio);
          
          if (riavvio == false)
          {
            // Without restart the theme is written as current and any pending new-session theme is
            // cleared; with restart it is stored only as the theme for the next session. The list
            // position is the stored theme index.
            MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "Theme", position);
            MConfigurationFile.putIniString(MGlobal.INIFILE, "Layout", "ThemeNewSession", "");
          }
          else
          {
            MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "ThemeNewSession", position);
          }
          
          dialog.dismiss();
        }        
      }
    });
    
    // Runs on every dismissal, including cancel and touch outside, so the ini is rechecked even
    // when no theme was picked.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        // controllo cosa ho cambiato (tema oppure tipo di interfaccia utente)
        MCanvas.checkGUITypeAndThemeWithIni();
      }
    });
    
    dialog.setView(choice, 0, 0, 0, 0);
    
    dialog.show();
  }
  
  static void showVideo()
  {
    MWebView wv = new MWebView(MGlobal.getActivity().getContentView(true).getContext());
    wv.setUrl("http://www.youtube.com/embed/fqVFUemkjQQ/?rel=0&amp;hd=1");
    
    MGlobal.getActivity().setContentView(wv, true);
  }
  
  private static void showVideo2()
  {
    VideoView v = new VideoView(MGlobal.getActivity().getContentView(true).getContext());
    v.setVideoURI(Uri.parse("http://www.youtube.com/watch/?v=ZIbLEYRX9P4"));
    
    MGlobal.getActivity().setContentView(v, true);
  }
  
  // ------
  
  private void stopTimerCursor()
  {
    if (timerCursor != null)
      if (timerCursorRunnable != null)
        timerCursor.removeCallbacks(timerCursorRunnable);
  }
  
  /**
   * Parses a magic-button string: one category char, a 4-char click code, the short text, then an
   * optional '|' long text and an optional '~' image file, each field ending at the next marker or
   * at char 3. Example: "A0312Salva|Salva doc~img.png" followed by char 3 gives categoria "A",
   * codiceClick "0312", corta "Salva", lunga "Salva doc", fileImmagine "img.png".
   */
  private MagicButtonDescription stringToMagicButtonDescription(String buttonString)
  {
    // Only null or empty input yields null; any other input yields an object, possibly with null
    // fields when the string is cut short.
    if (buttonString == null || buttonString.equals(""))
      return(null);
    
    MagicButtonDescription button = null;
    
    String buff1 = null;
    String buff2 = null;
    String buff3 = null;
    
    String _Param   = null;
    String _CorrVal = null;
    
    int state = 0;
    
    MStringBuffer _buffer = new MStringBuffer();
    
    for (int i = 0; i < buttonString.length(); i++)
    {
      switch (state)
      {   
        case 0:
          
          _buffer.append(buttonString.charAt(i));
          
          buff3 = _buffer.toString();
          _buffer.delete();
          
          state = 1;
          break;
          
        case 1:
          
          _buffer.append(buttonString.charAt(i));
          
          if (_buffer.length() == 4)
          {
            buff1 = _buffer.toString();
            _buffer.delete();
            
            state = 2;
          }
          break;
          
        case 2:
          
          char currentChar = buttonString.charAt(i);
          
          // Char 3 closes the record: state 5 has no case, so every later char is ignored, and a
          // field still in the buffer when the input ends without char 3 is never assigned.
          if (currentChar == (char)3)
          {
            buff2 = _buffer.toString();
            _buffer.delete();
            
            state = 5;
          }
          else
          if (currentChar == '|')
          {
            buff2 = _buffer.toString();
            _buffer.delete();
            
            state = 3;
          }
          else
          if (currentChar == '~')
          {
            buff2 = _buffer.toString();
            _buffer.delete();
            
            state = 4;
          }
          else
          {
            // Spaces in the short text are held as newlines and turned back into spaces after
            // parsing, so any newline already in the text also ends up as a space.
            if (currentChar == ' ')
              currentChar = '\n';
            
            _buffer.append(currentChar);
          }
          break;
          
        case 3:
          
          char currentChar1 = buttonString.charAt(i);
          
          if (currentChar1 == (char)3)
          {
            _Param = _buffer.toString();
            _buffer.delete();
            
            state = 5;
          }
          else
          if (currentChar1 == '~')
          {
            _Param = _buffer.toString();
            _buffer.delete();
            
            state = 4;
          }
          else
            _buffer.append(currentChar1);
          break;
          
        case 4:
          
          char currentChar2 = buttonString.charAt(i);
          
          if (currentChar2 == (char)3)
          {
            _CorrVal = _buffer.toString();
            _buffer.delete();
            
            state = 5;
          }
          else
            _buffer.append(currentChar2);
          break;
          
        case 6:
          
          _buffer.toString();
          break;
        }
    }
    
    button = new MagicButtonDescription();
    
    button.categoria   = buff3;
    button.codiceClick = buff1;
    button.corta       = buff2;
    
    if (button.corta != null)
      button.corta = button.corta.replace('\n', ' ');
    
    button.lunga        = _Param;
    button.fileImmagine = _CorrVal;
    
    return(button);
  }
  
  private void takeScreenshot()
  {
    View _View = getRootView();
    
    _View.setDrawingCacheEnabled(true);
    // The drawing cache is copied before the cache is disabled, since disabling it releases the
    // cache bitmap.
    Bitmap _Bitmap = Bitmap.createBitmap(_View.getDrawingCache());
    _View.setDrawingCacheEnabled(false);
    
    try
    {
      String _Filename = "/mnt/sdcard/screenshot" + ".jpeg";
      
      FileOutputStream _OutputStream = new FileOutputStream(_Filename);
      _Bitmap.compress(Bitmap.CompressFormat.JPEG, 100, _OutputStream);
      _OutputStream.flush();
      _OutputStream.close();
      
      sendFile(_Filename);
    }
    catch (Exception ex)
    {
      // Any write or send failure is rethrown unchecked.
      throw new RuntimeException(ex);
    }
  }
  
  private void toggleDebugGrid()
  {
    // Both arguments read visibility before the change, so both receive the same negated value.
    mGrid.setVisible(!mGrid.isVisible(), !mGrid.isVisible());
    invalidate();
  }
  
  private void toggleMagicButtons()
  {
    MScreen.getMagicButtonView();
    
    if (!MScreen.isMagicButtonViewVisible())
    {
      showMagicButtons();
    }
    else
    {
      hideMagicButtons();
    }
  }
  
  static void traceDrawCalls()
  {
    MGraphics _Graphics = new MGraphics();
    _Graphics.startCalls();

    // Drawing into a recording MGraphics captures the draw calls rather than painting to screen.
    MScreen.getCanvas().draw(_Graphics);
    
    String _Calls = _Graphics.stopCalls();

    try
    {
      MFileHandler.copyStringToFileinSdCard(_Calls, "canvas.html");
    }
    catch (Exception ex)
    {      
      String stringaErrore = Log.getStackTraceString(ex);
      MobileDeskApp.showInfo("Errore", stringaErrore);
    }
    
    // A separate try block, so opening the browser is still attempted when the copy above fails.
    try
    {
      File file = new File(MFileHandler.getPathInSDCardForFileName("canvas.html"));
      Uri uri = Uri.fromFile(file);
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(uri);
      intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
      MobileDeskActivity.m_ApplicationContext.startActivity(intent);
    }
    catch (Exception ex)
    {      
      String stringaErrore = Log.getStackTraceString(ex);
      MobileDeskApp.showInfo("Errore", stringaErrore);
    }
  }
  
  private void updatePingProgress()
  {
      // mPingWithoutRead counts pings with no read; any positive count keeps the progress shown.
      if (mPingWithoutRead > 0)
      {
          showPingProgress(mPingWithoutRead);
      }
      else
      {
          hidePingProgress();
      }
  }
  
  private void viewFile(final String _FilePathname)
  {
    // Null or blank paths are ignored.
    if (_FilePathname == null || _FilePathname.trim().length() == 0)
      return;
    
    try
    {
      boolean _Force = false;
      boolean _Wait  = true;
      
      MParser.execFile(_FilePathname, _Wait, null, _Force, false);
    }
    catch (Exception ex)
    {
      // Errors are shown to the user and written to the log whatever the debug setting.
      String msg = ex.getMessage() + " (" + ex.getClass() + ")";
      MobileDeskApp.showAlert("MobileDesk:  Errore interno", msg);
      
      String desc = Log.getStackTraceString(ex);
      MGlobal.writeLogAlways(desc);
    }
  }
  
  private void viewFileFromImagePreview()
  {
    String _FilePathname = m_MImagePreview.getImageFilePath();
    viewFile(_FilePathname);
  }
  
  private void zoomFont(int fontSize)
  {
    // Caret positions must be read before and after calculateCells, because that call changes the
    // cell sizes they depend on.
    int oldCaretX = getCaretXInPixel();
    int oldCaretY = getCaretYInPixel();

    MScreen.calculateCells();

    int newCaretX = getCaretXInPixel();
    int newCaretY = getCaretYInPixel();

    // Shifting the origin by the caret's displacement keeps the caret at the same screen spot
    // across the zoom. Example: caret moving from 100 to 120 px moves the origin 20 px left;
    // checkOrigin then clamps the result.
    mOriginX += -(newCaretX - oldCaretX);
    mOriginY += -(newCaretY - oldCaretY);
    
    checkOrigin();
    
    resizeCaret();
    
    invalidate();
    
    resizeBrowser();
    
    resizeImagePreview();
    
    MCanvas.hideVirtualKeyboard();
  }
  
  private void zoomFont(boolean enlarge)
  {
    if (enlarge)
    {
      // Bounds are checked before changing fontSize, so the shared size never leaves the min/max
      // zoom range.
      if (!isLessThanMaxZoom())
        return;
      
      MFont.fontSize++;
    }
    else
    {
      if (!isGreaterThanMinZoom())
        return;
      
      MFont.fontSize--;
    }
    
    zoomFont(MFont.fontSize);
  }
  
  public class WindowCell
  {
    MWindow window = null;
    int xInsideWindow = -1;
    int yInsideWindow = -1;
  }
  
  // restituisce la finestra toccata e le coordinate della cella al suo interno
  public WindowCell _getWindowCellSelected(float x, float y)
  {
    WindowCell windowCell = new WindowCell();
    
    // Row height includes the leading, so rows are cellHeight + leading tall. Example: x 250 with
    // origin -50 and cellWidth 10 gives column 30.
    int column = (int)((x - (float)getOriginX()) / MScreen.cellWidth);
    int row = (int)((y - (float)getOriginY()) / (MScreen.cellHeight + MScreen.leading));
    
    // While the grid is visible, and when no window is hit, the result has a null window and -1
    // coordinates.
    if (!isGridVisible())
    {
      MWindow window = getWindowSelected((x - (float)getOriginX()), (y - (float)getOriginY()));
      
      if (window != null)
      {
        int xInsideWindow = column - window.getColumn();
        int yInsideWindow = row - window.getRow();
        
        windowCell.window = window;
        windowCell.xInsideWindow = xInsideWindow;
        windowCell.yInsideWindow = yInsideWindow;
      }
    }
    
    return(windowCell);
  }
  
  public boolean _isWindowCellSelectedInsideInputCampo(WindowCell windowcell, boolean isAveOnly)
  {
    boolean onWindowCampo = false;
    
    if (windowcell != null)
    {
      if (windowcell.window != null)
      {
        try
        {
          // The arrays are indexed row first, then column; an index out of range throws, is
          // caught, and gives false.
          int modeSelected = windowcell.window.modes[windowcell.yInsideWindow][windowcell.xInsideWindow];
          int typeSelected = windowcell.window.types[windowcell.yInsideWindow][windowcell.xInsideWindow];
     
          if (isAveOnly == false)
          {
            // controllo generale su tutti i campi Ave
            if (modeSelected == 5 && (MCommonDefine.IS_AVE_MONIN(typeSelected) || MCommonDefine.IS_AVE_MONIN_SEL(typeSelected)))
              onWindowCampo = true;
          }
          else
          {
            if (modeSelected == 5 && (MCommonDefine.IS_AVE_MONIN_SEL(typeSelected)))
              onWindowCampo = true;
          }
        }
        catch (Exception ex)
        {   
        }
      }
    }
    
    return(onWindowCampo);
  }
  
  public void activeWindow(int prIndex)
  { 
    mActiveWindow = prIndex;
  }
  
  public void add(MLayer prLayer, Integer level)
  {
    mLayerManager.insert(prLayer, 3);
  }
  
  /**
   * Each button's description is looked up by key; keys with no description are logged and left
   * out of the list.
   */
  public ArrayList buttonStringToList(MWindow window)
  {
    ArrayList buttonList = new ArrayList<MButtonDescription>();
    
    for (int i = 0; i < window.buttons.size(); i++)
    {
      MWindow.MButton mButton = (MWindow.MButton)window.buttons.get(i);
      MButtonDescription button = getButtonDescription(mButton.getKeyToInt());
      
      if (button != null)
      {
        // i pulsanti 0 e 505 di tipo "I" non vengono elencati
        if (mButton.getKeyToInt() == 0 && mButton.type.equals("I"))
          continue;
        if (mButton.getKeyToInt() == 505 && mButton.type.equals("I"))
          continue;
        
        button.serverType = mButton.type;
        button.multiple   = mButton.getMultiple();
        button.corto      = mButton.face;
        button.lungo      = mButton.tooltip;
        button.number     = mButton.number;
        button.attivo     = mButton.enable;
        
        buttonList.add(button);
      }
      else
        MGlobal.writeLog("Pulsante non trovato: " + mButton.getKeyToInt());
    }
    
    return(buttonList);
  }
  
  public void changeVirtualKeyboardType(int type, boolean verificaSeModificato)
  {
    // Has no effect unless the advanced input is enabled.
    if (MDefine.IME == true)
    {
      boolean oldEdit = _isNumericInputType;
      
      // Only 78 selects the numeric keyboard; every other type, 65 included, selects the
      // non-numeric one.
      if (type == 65) //a
        _isNumericInputType = false;
      else
      if (type == 78) //n
        _isNumericInputType = true;
      else
        _isNumericInputType = false;
      
      // rigenero la tastiera se non va verificato il cambio o se il tipo è cambiato
      if (verificaSeModificato == false || (verificaSeModificato == true && (oldEdit != _isNumericInputType)))
      {
        MGlobal.writeLog("Cambio del tipo di tastiera. Tipo numerico: " + _isNumericInputType);
        restartVirtualKeyboard();
      }
    }
  }
  
  public void checkActiveWindowPosition()
  {
    MWindow currentWindow = mWindows[mActiveWindow];
    
    if (currentWindow != null)
    {
      int x = currentWindow.getXOffsetInPixel();
      int y = currentWindow.getYOffsetInPixel();
      
// The origin becomes the negation of the window offset so the active window's top-left lands at
// the view's top-left; this is not clamped by checkOrigin.
mOriginX = -x;
mOriginY = -y;
    }
    
  }
  
  public void checkOrigin()
  {   
    int maxX = MScreen.column[MScreen.getMaxColumnsVisible()];
    int maxY = MScreen.row[MScreen.getMaxRowsVisible()];
    
    int maxCols = getWidthAvailable();
    int maxRows = getHeightAvailable();
    
    // The origin is never positive, so the content never starts right of or below the view's
    // top-left corner.
    if (mOriginX > 0)
      mOriginX = 0;
    if (mOriginY > 0)
      mOriginY = 0;
    
    // The origin is kept between 0 and minus the overflow of the content over the available area.
    // Example: content 1200 px wide in an 800 px view gives minOriginX -400; content narrower than
    // the view pins the origin at 0.
    int minOriginX = (maxX - maxCols >= 0 ? -(maxX - maxCols) : 0);
    int minOriginY = (maxY - maxRows >= 0 ? -(maxY - maxRows) : 0);
    
    if (mOriginX < minOriginX)
      mOriginX = minOriginX;
    if (mOriginY < minOriginY)
      mOriginY = minOriginY;
    
    resizeBrowser();
    
    resizeImagePreview();
  }

  public void closeGuide()
  {
    closeBrowser();
  }
  
  public void closeMagicButtons()
  {
    hideMagicButtons();
  }
  
  public void closeWindow(int prIndex)
  {
    // chiudo solo l'ultima finestra aperta
    if ((prIndex == (mIndex - 1)))
    {   
      mWindows[prIndex].setVisible(false);
      
      if (MDefine.OPTIMIZE_DRAW)
        invalidate(mWindows[prIndex].getRectBounds());
      
      mIndex--;
      
      if (prIndex == 0)
      {
        // se chiudo la finestra 0 la riapro
        openWindowZero();
      }
    }
  }
  
  public void closeWindows()
  {
    // Closes from the top down to index 1, which matches the stack rule in closeWindow; window 0
    // is never closed here and is only cleared below.
    for (int i = getWindow_2(); i > 0; i--)
    {
      closeWindow(i);
    }
    
    // resetto anche la finestra zero
    if (mWindows[0] != null)
    {
      mWindows[0].clearRows(0, MScreen.MAX_ROWS - 1);
      mWindows[0].setImage(0);
      mWindows[0].setBorder(0);
      mWindows[0].setChanged(true);
      mWindows[0].setButtons("");
      mWindows[0].setTitle("");
    }
  }
  
  public void createButtonsOnCompleteButtonBar()
  {
    MWindow currentWindow = mWindows[mActiveWindow];
    
    if (currentWindow != null)
      createButtonsOnCompleteButtonBar(currentWindow);  
  }
  
  public void disableSuspend(boolean disable)
  {
    m_DisableSuspend = disable;
  }
  
  public void enableButtons(String commandString)
  {
    // The window number is the text before the first char 2; the part handed to the window starts
    // at that separator. A non-numeric prefix throws NumberFormatException.
    int x = commandString.indexOf(2);
    
    if (x != -1)
    {
      int windowNumber = Integer.parseInt(commandString.substring(0, x));
      
      setFocusedWindow(windowNumber);
      
      String newCommandString = commandString.substring(x, commandString.length());
      
      MWindow window = getWindow(windowNumber);
      int father = window.getFather();
      
      // Buttons of a child window are applied to its father's button bar instead.
      if (father == -1)
      {
        window.enableButtons(newCommandString);
        enableButtonsOnButtonBar(window);
        createButtonsOnCompleteButtonBar(window);  
      }
      else
      {
        window = getWindow(father);
        window.enableButtons(newCommandString);
        enableButtonsOnButtonBar(window);
        createButtonsOnCompleteButtonBar(window);
      }
      
      showCompleteButtonsWhenIsVisible();
    }

    // Runs whether or not the command contained a window number.
    MScreen.hideMxWebApp();
  }
  
  public void enableButtonsOnButtonBar()
  {
    MWindow window = mWindows[mActiveWindow];
    
    if (window != null)
      enableButtonsOnButtonBar(window);
  }
}
