package net.brileria.mobiledesk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class MCanvas extends View {
	// ultimo tasto rilasciato
	private int keyReleased = Integer.MIN_VALUE;
	private String text = "Default";
	private MLayerManager mLayerManager = new MLayerManager();
	/**
	 * gestione del cursore
	 */
	private int mCaretX = 0; // coordinate nel foglio
										// elettronico
	private int mCaretY = 0; // coordinate nel foglio
										// elettronico
	private int mOriginX = 0; // coordinate nel foglio elettronico
	private int mOriginY = 0; // coordinate nel foglio elettronico
	private boolean _isCaretInsideCellWithCaretVisible; // vero: il cursore e' visibile nella cella
	private boolean _isNumericInputType;
	// area da ridisegnare
	Rect _dirt;
	
	/**
	 * True whenever the sheet origin is shifted horizontally. With origin 0 the result depends on
	 * the comparison against the clamped overflow dx, which is never negative.
	 */
	public boolean isUtileScrollScreenRight() {
		
		boolean result = false;

		int x = MScreen.column[MScreen.getMaxColumns()];
		int width = getWidthAvailable();
		if(mOriginX == 0){
			int dx = x - width;
			if(dx<0)dx = 0;
			if (mOriginX < -dx) {
				result = true;
			}
		}
		else{
			result = true;
		}

		return result;
	}

	/**
	 * y is the pixel bottom of the last visible row. Example: y 1200, origin 0 and height 1000
	 * give true, as does any positive origin.
	 */
	public boolean isUtileScrollScreenUp() {
		boolean result = false;
		int y = MScreen.row[MScreen.getMaxRowsVisible()];
		int height = getHeightAvailable();
		if (( y+mOriginY > height ) || (mOriginY>0)) {
			result = true;
		}
		return result;
	}

	public boolean isWindowActive(MWindow win) {
		return (getWindowActive() == win);
	}

	/**
	 * True when the active window is of type 3 (combo box) and is numbered directly after win.
	 * Assumes an active window exists.
	 */
	public boolean isWindowBeforeComboBoxActive(MWindow win) {
		boolean result = false;
		MWindow wincbox = getWindowActive();
		if (wincbox != win) {
			// finestra di tipo combo box
			if (wincbox.getType() == 3) {
				if (wincbox.getNumber() == (win.getNumber() + 1)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Same rule as isWindowBeforeComboBoxActive, applied to the focused window.
	 */
	public boolean isWindowBeforeComboBoxFocused(MWindow win) {
		boolean result = false;
		MWindow wincbox = getWindowFocused();
		if (wincbox != win) {
			// finestra di tipo combo box
			if (wincbox.getType() == 3) {
				if (wincbox.getNumber() == (win.getNumber() + 1)) {
					result = true;
				}
			}
		}
		return result;
	}

	public boolean isWindowFocused(MWindow win) {
		return (getWindowFocused() == win);
	}

	/**
	 * Decodifica stringa dell'evento tastiera.
	 * 
	 * @param event
	 *            the {@link KeyEvent}.
	 * @return the string which represents the given {@link KeyEvent}.
	 */
	public String keyEventToString(KeyEvent event) {

		String strKeyEvent = "";
		String strAction = "";

		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			strAction = "Down";
			break;
		case KeyEvent.ACTION_UP:
			strAction = "Up";
			break;
		case KeyEvent.ACTION_MULTIPLE:
			strAction = "Multiple";
			break;
		default:
			strAction = "unknown";
			strAction += " (" + event.getAction() + ")";
			break;
		}

		int keyCode = event.getKeyCode();
		int unicode = event.getUnicodeChar();
		char ch = 0;
		// Control characters below 0x20 are shown as a space so the log line stays printable.
		ch = (char) unicode;
		if (ch < 0x20)
			ch = 0x20;

		// Only ACTION_MULTIPLE events carry characters here, so other events log null.
		String multiple = event.getCharacters();

		strKeyEvent = "Action: " + strAction;
		strKeyEvent += ", KeyCode: " + keyCode;
		strKeyEvent += ", CharCode: " + unicode + " (" + ch + ")";
		strKeyEvent += ", Multiple: " + multiple;
		strKeyEvent += ", Alt = " + isAltPressed(event);
		strKeyEvent += ", Ctrl = " + isCtrlPressed(event);
		strKeyEvent += ", Shift = " + event.isShiftPressed();

		int metaState = event.getMetaState();
		strKeyEvent += ", Metastate: " + metaState + " ("
				+ Integer.toBinaryString(metaState) + ")";

		strKeyEvent += ", ScanCode: " + event.getScanCode();
		strKeyEvent += ", DisplayLabel: " + event.getDisplayLabel();
		strKeyEvent += ", Number: " + event.getNumber();

		strKeyEvent += ", DeviceId: " + event.getDeviceId();

		strKeyEvent += ", Flags: " + event.getFlags();

		return strKeyEvent;
	}

	/**
	 * The code is stored before setKeyReleased runs, because the press-then-release check reads
	 * it.
	 */
	protected void keyReleased(int keyCode) {
		// memorizzo il tasto rilasciato
		keyReleased = keyCode;
		// e comunico l'avvenuto rilascio (per capire quando premuto e rilasciato in sequenza)
		setKeyReleased();
		// gestisce i tasti soft (destro e sinistro)
		if (keyReleased == MGlobal.SOFT_LEFT) {
			showLeftMenu();
		} else if (keyReleased == MGlobal.SOFT_RIGHT) {
			showRightMenu();
		}
	}
	
	public void logGestureTimeout() {
		int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
		int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
		Log.d("MobileDesk", "LONG_PRESS_TIMEOUT: " + LONG_PRESS_TIMEOUT);
		Log.d("MobileDesk", "TAP_TIMEOUT: " + TAP_TIMEOUT);
		Log.d("MobileDesk", "DOUBLE_TAP_TIMEOUT: " + DOUBLE_TAP_TIMEOUT);
	}

	public void logKeyEvent(String header, KeyEvent event) {
		if (MDefine.DEBUG) {
			String str = header + ": " + keyEventToString(event);
			MGlobal.writeLog(str);
		}
	}
	
	/**
	 * col and row are absolute sheet coordinates and must fall inside the active window, since
	 * they index its modes and types arrays.
	 */
	public void moveCaret(int col, int row) {
		MWindow win = getActiveWindow();
		if (win != null) {
			// x e y indicano la posizione rispetto al form
			int x = col - win.getColumn();
			int y = row - win.getRow();
			// se il carattere di destra ha il carattere monetario
			// allora sposta il cursore di una colonna a sinistra
			if (win.modes[y][x] == 5) {
				if (MCommonDefine.IS_AVE_SHIFT_F2(win.types[y][x])
						|| MCommonDefine.IS_AVE_SHIFT(win.types[y][x])){
					// The cell type is still read at the original x after the caret moves one
					// column left.
					col--;
				}
			}
			// $AVE monetary output mask 
			if ( MCommonDefine.IS_AVE_MONFLAG(win.types[y][x]) ) 
				this._isCaretInsideCellWithCaretVisible = false; 
			else 
				this._isCaretInsideCellWithCaretVisible = true; 
		}
		this.mCaretX = col;
		this.mCaretY = row;
		// Clamped after the monetary shift, so col 0 shifted to -1 ends at 0. The valid range is 0
		// to column.length-1, and likewise for rows.
		if (mCaretX < 0)
			mCaretX = 0;
		else if (mCaretX > MScreen.column.length - 1)
			mCaretX = MScreen.column.length - 1;
		if (mCaretY < 0)
			mCaretY = 0;
		else if (mCaretY > MScreen.row.length - 1)
			mCaretY = MScreen.row.length - 1;
		// ridimensiona il cursore
		resizeCaret();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		boolean handled = true;

		// controllo il risultato
		switch (requestCode) {

		case 10:
		case 11:
		case 12:
		case 13:
		{
			// ritorno al chiamante non ancora eseguito
			handled = false;
			// supportato solo per Mex WebApp
			if (resultCode == Activity.RESULT_OK) {
				if ((intent != null)) {
					Uri uri = intent.getData();
					if (uri != null) {
						// supportato solo per Mex WebApp
						if(MGlobal.getActivity().isMxWebAppVisible()) {
							((MWebView) MScreen.getMxWebAppView()).returnUriToInputFileFromIntent(
									uri, requestCode);
							handled = true;
						}
					}
				} else if (requestCode == 11) {
					Object uri = null;
					if (MGlobal.getActivity().isMxWebAppVisible()) {
						intent = ((MWebView) MScreen.getMxWebAppView())
								.getIntentStartedFromInputFile();
						if (intent != null) {
							Bundle extras = intent.getExtras();
							if (extras != null) {
								uri = extras.get("output");
							}
						}
					}
					if (uri != null && uri instanceof Uri) {
						((MWebView) MScreen.getMxWebAppView())
								.returnUriToInputFileFromIntent(uri, requestCode);
						handled = true;
					}
				}
			}
			// Every path that did not pass a Uri still answers the web view, with null, so its
			// pending request is closed.
			if(!handled && MGlobal.getActivity().isMxWebAppVisible()) {
				((MWebView) MScreen.getMxWebAppView())
						.returnUriToInputFileFromIntent(null, requestCode);
			}
			break;
		}
		
		// Barcode result. The scanned text is typed into the session as if it came from the
		// keyboard.
		case 5:
			Log.d("MobileDesk", "Orientation after intent: "
					+ MGlobal.getDisplayInfo(false));
			if (resultCode == Activity.RESULT_OK && intent != null) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				Log.d("MobileDesk", "Barcode scan: '" + contents + "' ("
						+ format + ")");
				sendUnicode(contents);
				handled = true;
			} else
				handled = false;
			break;
		// Any other request code only opens an alert. On OK with a data Uri, the converted file
		// path is also stored as the intent's return value.
		default:	
			String message = "Mancata gestione del risultato (richiesta = "+requestCode+", risultato = "+resultCode+", intent = "+intent+")";

			if(resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					Uri uri = intent.getData();
					if (uri != null) {
						// per convertire una URI in "file://...." usare il codice:
						String filePath = MGlobal.convertUriToFilePath(uri);
						message+="\n\n"+"File path:"+"\n"+filePath;
						// per passare il dato di ritorno:
						MobileDeskActivity.getMIntent().setReturnIntentValue(filePath);		
					} 			
				} 
			} 
			
			MobileDeskApp.showAlert("Applicazione esterna",message,false,true,true);
			handled = false;
			
		}

		// Results the user cancelled are not logged, even when they were not handled.
		if (!handled && resultCode != Activity.RESULT_CANCELED) {
			logOnActivityResult(requestCode, resultCode, intent);
		}
		
	}
	
	
	/*
	 * onActivityResultNewThreadWithSynch
	 */
	public void onActivityResultNewThreadWithSynch(final int requestCode,
			final int resultCode, final Intent intent) {
		// Runs on a new thread, so the caller, normally the UI thread, does not wait for the
		// synchronised handling.
		new Thread() {
			@Override
			public void run() {
				onActivityResultWithSynch(requestCode, resultCode, intent);
			}
		}.start();
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onCheckIsTextEditor()
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		// Reporting false keeps the view from being treated as a text editor, independent of the
		// connection built below.
		return false;
	}
	
	/**
	 * onContextItemSelected
	 */
	public void onContextItemSelected(MenuItem item) {
		// azioni dipendenti dal tipo di selezione
		if (item.getTitle().equals("Apertura menu")) {
			sendShF10();
		} else if (item.getTitle().equals("Apertura pulsanti Magic")) {
			showMagicButtons();
		} else if (item.getTitle().equals("Sospensione sessione")) {
			// conferma sospensione
			MGlobal.application.showConfirmDialogInUiThread("Richiesta sospensione", "Eseguire la sospensione?",
					new Runnable() {
						@Override
						public void run() {
							sendSuspendSession();
						}
					});						
		} else if (item.getTitle().equals("Chiusura sessione")) {
			sendCtrlF();
		} else if (item.getTitle().equals("Seleziona")) {
			showCursorWithShiftForSelectText();
		} else if (item.getTitle().equals("Copia")) {
			sendCtrlC();
		} else if (item.getTitle().equals("Taglia")) {
			sendCtrlX();
		} else if (item.getTitle().equals("Incolla")) {
			sendCtrlV();
		} else if (item.getTitle().equals("Svuota clipboard")) {
			ClipboardManager clipboard = (ClipboardManager) MGlobal
					.getActivity().getSystemService(
							Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				CharSequence cBuffer = clipboard.getText();
				if (cBuffer != null) {
					// The clipboard is cleared only when it holds text.
					if (cBuffer.length() > 0)
						clipboard.setText(null);
				}
			}
		} else if (item.getTitle().equals("Aiuto")) {
			// Help goes to the web view when it is showing and to the session otherwise.
			if (MGlobal.getActivity().isMxWebAppVisible())
				((MWebView) MScreen.getMxWebAppView()).sendF1();
			else
				sendF1();
		} else if (item.getTitle().equals("Manuale utente")) {
			if (MGlobal.getActivity().isMxWebAppVisible())
				((MWebView) MScreen.getMxWebAppView()).sendShF1();
			else
				sendShF1();
		} else if (item.getTitle().equals("Videoguida")) {
			sendCtrlI();
		} else if (item.getTitle().equals("Ricerca documentale")) {
			sendCtrlD();
		} else if (item.getTitle().equals("Screenshot")) {
			takeScreenshot();
		} else if (item.getTitle().equals("Bar code scanner")) {
			scanBarCode();
		} else if (item.getTitle().equals("Informazioni su")) {
			sendF1();
		} else if (item.getTitle().equals("Adatta alla pagina")) {
			setImagePreviewToFullScreen();
		} else if (item.getTitle().equals("Riduci al minimo")) {
			setImagePreviewToZoomMin();
		} else if (item.getTitle().equals("Invia")) {
			sendFileFromImagePreview();
		} else if (item.getTitle().equals("Apri con")) {
			viewFileFromImagePreview();
		} else if (item.getTitle().equals("Informazioni")) {
			showImageInfo(item.getTitle().toString());
		} else if (item.getTitle().equals("Mostra/Nascondi griglia")) {
			toggleDebugGrid();
		} else if (item.getTitle().equals("Apri pagina Web default")) {
			openWebPageDefault();
		} else if (item.getTitle().equals("Apri pagina Web custom")) {
			openWebPageCustom();
		} else if (item.getTitle().equals("Analisi AD")) {
			showAD();
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

		logEditorInfo("dopo ingresso",true,outAttrs);		

		if (!MDefine.IME) {
			
			// TYPE_NULL keeps the soft keyboard in raw key-event mode instead of text editing.
			outAttrs.inputType = InputType.TYPE_NULL;
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

		} else {
			
			if (_isNumericInputType) {
				// Numeric fields accept a sign and a decimal separator, so values such as -12.50
				// can be typed.
				outAttrs.inputType = InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL;
			} else {
				outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
				outAttrs.inputType = MGlobal
						.getInputTypeForNoTextPrediction(outAttrs.inputType);
			}
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			

		}
		
		logEditorInfo("dopo cambiamento",true,outAttrs);		
		
		logEditorInfo("dopo patch",true,outAttrs);		

		// With IME enabled the view supplies its own connection. Otherwise it keeps the View
		// default together with TYPE_NULL, so the keyboard sends plain key events.
		InputConnection ic;
		if (MDefine.IME) {
			ic = new MCanvasInputConnection(this, false);
		} else {
			ic = super.onCreateInputConnection(outAttrs);
		}
		logEditorInfo("dopo onCreateInputConnection",true,outAttrs);		
		MGlobal.writeLog("InputConnection: " + ic);
		
		return ic;
	}
	
	/*
	 * onDraw()
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(final Canvas canvas) {
		// confronta l'area delimitata da ridisegnare in canvas
		// (passata in precedenza tramite chiamata a invalidate(Rect))
		canvas.getClipBounds().equals(_dirt);

		// resetta l'area dello screen da ridisegnare (serve per
		// indicare/valutare se il ridisegno dell'intero schermo era dovuto solo
		// ad una parziale animazione
		_dirt = null;

		Paint paint = new Paint();

		// imposta il tipo di carattere e la dimensione
		// usando sempre carattere monospaziato
		paint.setTypeface(MFont.font);
		paint.setTextSize(MFont.fontSize);

		// disegna il fondo colorato
		// imposta lo stile di disegno del background
		paint.setStyle(Paint.Style.FILL);

		// recupero il colore principale di sfondo
		MColor.getMainBackgroundColor();

		MColor clrNorm = MColor.CLR_CNORM_APP_S[1];
		// verificare se il colore di sfondo desktop PC e wap sono diversi
		MColor cInvio = MColor.CLR_CNORM_APP_SEND[1];
		// The two colours are compared through toString. Equal colours give a flat fill; different
		// ones give a vertical gradient over the whole view.
		if (clrNorm.toString().equals(cInvio.toString())) {
			// SFONDO FISSO
			paint.setColor(clrNorm.getRGB()); 
			canvas.drawPaint(paint);
		} else {
			// SFONDO SFUMATO
			Drawable drawable = MTheme.getGradientVertical(0, clrNorm, cInvio);
			drawable.setBounds(new Rect(0, 0, getWidth(), getHeight())); //l,t,r,b
			drawable.draw(canvas);
		}
		// disegna i bottoni in stampa
		
		ButtonTableLayout navView = MScreen.getNavigatorView();
		// The navigator view is painted here in this canvas's coordinates. Example: navigator at
		// window y 900 and this view at window y 100 gives a translate of 800. save/restore keeps
		// that shift away from the layer painting below.
		canvas.save();
		int[] xy;
		xy = new int[2];
		navView.getLocationInWindow(xy);
		int nX=xy[0];
		int nY=xy[1];
		View drawBorderView = this;
		int[] xy2;
		xy2 = new int[2];
		drawBorderView.getLocationInWindow(xy2);
		nX -= xy2[0];
		nY -= xy2[1];
		nX -= 0;
		nY -= 0;
		canvas.translate(nX, nY);
		navView.draw(canvas);
		canvas.restore();
		
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float fontSpace = -fontMetrics.ascent + fontMetrics.descent;
		float fontSpaceEx = fontMetrics.leading + fontSpace;
		float offsetY = getHeight()/2;
		MColor clrText = new MColor(0,0,0);
		String txt = getWidth()
				+ " x " + getHeight();
		txt += " - " + getParent();

		paint.setColor(clrText.getRGB()); // nero

		paint.setColor(new MColor(128,128,128).getRGB());
		
		// Layers are painted last, so they cover the background and the navigator buttons.
		mLayerManager.paint(canvas, 0, 0);
		
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

	}

	/**
	 * onOptionsItemSelected
	 */
	public void onOptionsItemSelected(MenuItem item) {
		// azioni dipendenti dal tipo di selezione
		if (item.getTitle().equals("Tasti funzione attivi")) {
			// mostra/nasconde i bottoni di funzione
			if (MScreen.isCompleteButtonViewVisible())
				hideActiveFunctionButtons();
			else
				showActiveFunctionButtons();
		} else if (item.getTitle().equals("Tasti funzione")) {
			showFunctionKeys(item);
		} else if (item.getTitle().equals("Tastiera virtuale")) {
			showVirtualKeyboard();
		} else if (item.getTitle().equals("Menu Brileria")) {
			// Mex WebApp?
			if (MGlobal.getActivity().isMxWebAppVisibleOrOnStack()) {
				// forza un ritorno alla visualizzazione precedente
				if (!MGlobal.getActivity().isMxWebAppVisible())
					MGlobal.getActivity().returnToPreviousView();
				// comando di apertura menu
				MScreen.execCmdMxWebApp(7);
				// invia ShF10 per eseguire anche il menu Mexal in Mex WebApp
				sendShF10();
			} else {
				// Tile app?
				if (MGlobal.getActivity().isTileMenuVisible()) {
					// tasto di apertura menu
					MScreen.sendTileMenuMexalKey(622);
				} else
					sendShF10();
			}
		} else if (item.getTitle().equals("Sospensione sessione")) {
			MGlobal.application.showConfirmDialogInUiThread("Richiesta sospensione", "Eseguire la sospensione?",
					new Runnable() {
						@Override
						public void run() {
							sendSuspendSession();
						}
					});	
		} else if (item.getTitle().equals("Chiusura sessione")) {
			// Mex WebApp?
			if (MGlobal.getActivity().isMxWebAppVisibleOrOnStack()) {
				// forza un ritorno alla visualizzazione precedente
				if (!MGlobal.getActivity().isMxWebAppVisible())
					MGlobal.getActivity().returnToPreviousView();
				// comando di chiusura programma
				MScreen.execCmdMxWebApp(6);
			} else {
				// Tile app?
				if (MGlobal.getActivity().isTileMenuVisible()) {
					// comando di chiusura programma
					MScreen.sendTileMenuMexalKey(6);
				} else
					sendCtrlF(); // ctrl-f
			}
		} else if (item.getTitle().equals("Impostazioni")) {
			showSettings(item);
		}
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		if(MDefine.DEBUG_SCREEN_ROTATION) {
			MGlobal.writeLogAlways(String.valueOf(getClass())+": "+oldw+" x "+oldh+" -> "+w+" x "+h);
		}

		// aggiorna la dimensione dello schermo
		MGlobal.screenWidth = w;
		MGlobal.screenHeight = h;
		// controlla l'attivazione del bottone destro in funzione del cambiamento dell'altezza
		if (MScreen.getRightButtonView().getVisibility() != View.GONE) {
			if (MGlobal.screenWidth > MGlobal.screenHeight) {
				MScreen.getRightButtonView().setVisibility(
						android.view.View.VISIBLE);
			} else {
				MScreen.getRightButtonView().setVisibility(
						android.view.View.INVISIBLE);
			}
		}

		// cambia l'altezza in funzione di quella dello schermo
		if (MScreen.isLayoutVisible()) {
			// Button Bars
			MScreen.layoutButtonBar(MScreen.getButtonView());
			MScreen.layoutRightButtonBar(MScreen.getRightButtonView());
			MScreen.layoutCompleteButtonBar(MScreen.getCompleteButtonView(),
					MGlobal.buttonHeight);
			MScreen.layoutCompleteButtonBar(MScreen.getMagicButtonView(),
					MGlobal.buttonHeight);
			// Bottoni di funzione: azzera il padding superiore
			MButtonBar mBar = MScreen.getCompleteButtonView();
			mBar.setPadding(mBar.getPaddingLeft(), 0,
					mBar.getPaddingRight(), mBar.getPaddingBottom());
			mBar = MScreen.getMagicButtonView();
			mBar.setPadding(mBar.getPaddingLeft(), 0,
					mBar.getPaddingRight(), mBar.getPaddingBottom());
		}

		zoomToWindow();
		resizeCaret();
		updateAfterRotation();

		// orientamento schermo, aggiorna il layout dopo il cambiamento
		if ((oldw != 0) && (oldh != 0)) {
			// controlla se le dimensioni sono cambiate veramente
			if ((w != oldw) || (h != oldh)) {
				// il post esegue il codice il prima possibile
				post(new Runnable() {
					@Override
					public void run() {
						if (MDefine.DEBUG_SCREEN_ROTATION) {
							MGlobal.writeLogAlways(String.valueOf(MScreen.getLayout().getClass())+" requestLayout()");
						}
						// informa il layout contenitore, che la sua vista e'
						// cambiata e ha bisogno di ridisegnarsi
						MScreen.getLayout().requestLayout();
					}
				});

			}
		}
	}

	/**
	 * Same zoom, caret and rotation update as onSizeChanged, without touching the screen globals
	 * or the button bars.
	 */
	public void onSizeChangedNew(int w, int h, int oldw, int oldh) {
		
		zoomToWindow();
		resizeCaret();
		updateAfterRotation();
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	public void openMagicButtons() {
		showMagicButtons();
	}
    
}
