package net.brileria.mobiledesk;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.util.HashMap;

/**
 * Questa classe gestisce le window.
 */
public class MCanvas extends View {
	
	// Array delle window da visualizzare.
	private MWindow[] mWindows = new MWindow[25];
	// Contatore delle window da visualizzare.
	private int mIndex;
	// Indice della window attiva.
	private int mFocusedWindow;

	private String text = "Default";

	private Toolbar mToolbar = null;
	private MDispatcher mDispatcher = null;
	private MCursor mCursor = null;
	private MLayer mCaret = null;
	private int mCaretX = 0;
	private int mCaretY = 0;
	private int mOriginX = 0;
	private int mOriginY = 0;

	private int m_ContextMenuType;
	private HashMap m_ContextMenuSettings;

	private boolean isCaretVisibleOnServer; // booleano che indica se il cursore e' visibile sul server in quel momento
	
	private MImagePreview m_MImagePreview;
	private MBrowser m_MBrowser;
	
	private String applicationTitleFromServer;
	
	private Handler timerCaret;
	private Runnable timerCaretRunnable;
	private int toolBarHeight;

	class MagicButtonDescription {
		public String categoria;
		public String codiceClick;
		public String corta;
		public String fileImmagine;
		public String lunga;

		private MagicButtonDescription() {
		}

		// Le cifre 3 e 4 del codice click indicano la colonna.
		public int getX() {
			return Integer.parseInt(codiceClick.substring(2, 4));
		}

		// Le cifre 1 e 2 del codice click indicano la riga.
		public int getY() {
			return Integer.parseInt(codiceClick.substring(0, 2));
		}

		public String toDebugString() {
			return "Categoria: " + categoria + ", CodiceClick: " + codiceClick + ", Corta: " + corta
					+ ", Lunga: " + lunga + ", fileImmagine: " + fileImmagine;
		}

		@Override
		public String toString() {
			return "Categoria: " + categoria + ", CodiceClick: " + codiceClick + ", Corta: " + corta;
		}
	}
	
	public void openWindow(int windowIndex, int column, int row, int columns,
            int rows, MColor palette, int border, boolean visible, int parent, String title) {
    	final String methodName = "openWindow(): ";
		
		int oldvalue = mIndex;
		boolean createLayer = false;
		boolean viewIsChanged = false;
		boolean appendWindow = true;

		if (windowIndex > mWindows.length - 1) {
    		MGlobal.writeLog(methodName + "indice " + windowIndex
    					   + " maggiore del massimo " + (mWindows.length - 1));
    		return;
    	}
    	
    	if (windowIndex > mIndex) {
    		MGlobal.writeLog(methodName + "indice " + windowIndex
    				   + " maggiore del previsto " + mIndex);
    		return;
    	} 
    	
    	if (windowIndex <= mIndex - 1) {
    		// E' lecito riaprire una window gia' aperta!
    		MGlobal.writeLog(methodName + "indice " + windowIndex
    				   + " minore del previsto " + mIndex);
    		// Nasconde la window prima di riutilizzarla.
    		mWindows[windowIndex].setVisible(false);
    		mIndex = windowIndex;
    		appendWindow = false;
    		createLayer = false;
    		viewIsChanged = true;
    	}

		// Verifica se la window e' da creare.
		if (mWindows[mIndex] == null) {
			// Crea una window.
			mWindows[mIndex] = new MWindow(0, 0, MScreen.getMaxColumns(), MScreen.MAX_ROWS);
			mWindows[mIndex].setVisible(false);
			// Aggiunge la window al contesto.
			add(mWindows[mIndex], new Integer(mIndex));
			createLayer = true;
			viewIsChanged = true;
    	}
	    // Imposta il bound della window.
		int posX = MScreen.column[column];
		int posY = MScreen.row[row];
		int columnCount = MScreen.column[columns];
		int rowCount = MScreen.row[rows];
    	mWindows[mIndex].setBounds(posX, posY, columnCount + posX, rowCount + posY);
    	mWindows[mIndex].setBorder(border);
    	mWindows[mIndex].setPosition(column, row);
    	int oldRows = mWindows[mIndex].getRows();
    	int oldColumns = mWindows[mIndex].getColumns();
    	mWindows[mIndex].setDimension(columns, rows);
		// Una window chiusa viene solo svuotata, una riaperta o nuova viene reinizializzata
		// con le nuove dimensioni.
		if (!viewIsChanged) {
   			MGlobal.writeLog(methodName + "riuso finestra chiusa");
   			mWindows[mIndex].clear();
		} else {
			if (!createLayer) {
   				MGlobal.writeLog(methodName + "riuso finestra aperta ("
   						+ oldRows + " x " + oldColumns + " -> " + rows + " x " + columns + ")");
			} else {
				MGlobal.writeLog(methodName + "azzera nuova finestra ("
						+ oldRows + " x " + oldColumns + " -> " + rows + " x " + columns + ")");
			}
			mWindows[mIndex].clear(oldRows, oldColumns, rows, columns);
		}
		mWindows[mIndex].setType(parent);
		mWindows[mIndex].setTitle(title);
		mWindows[mIndex].setChanged(false);
		mWindows[mIndex].setNumber(windowIndex);
		mWindows[mIndex].setImage(0);
		mWindows[mIndex].setBackgroundImage(null);
		mWindows[mIndex].setNumber(windowIndex);
		if (MDefine.OPTIMIZE_DRAW)
			mWindows[mIndex].setVisibleNotUsable(true);
		if (windowIndex == mIndex && appendWindow) {
			mIndex++;
		} else {
			mIndex = oldvalue;
		}
	}

	public void openWindow2(int windowIndex, int column, int row, int columns,
            int rows, int[] palette, boolean visible, int parent, String title) {
		mOriginX = column;
		mOriginY = row;
	}
	
	
	public void openWindowZero() {
		int height = MScreen.MAX_ROWS;
		int width = MScreen.getMaxColumns();
		openWindow(0, 0, 0, width, height, MColor.CLR_A_P, 0, true, 1, "");
	}
	
    protected void pointerReleased(int x, int y) {
    	if (mToolbar.isVisible() && isInsideLayer(x, y, mToolbar)) {
    		mToolbar.pointerReleased(x, y);
    	} else {
    		showActiveFunctionKeys("Tasti funzione attivi");
    		return;
    	}
    }

    public void prepareMenuFunctionKeys() {
     }	

	public void prepareSmallMenu(ContextMenu menu) {
		boolean sprixMode = MDefine.SPRIX_MODE;
		
		if (getContextMenuType() == 1) {
			if (!sprixMode) {
				menu.clear();
				// Gestione pulsante mobile per Server AD
				if (isAdOpened() && !this.isAdBlockedByPass())
					menu.add("Analisi AD");
				
				// Applicazione MxWebApp
				if (MGlobal.getActivity().isMxWebAppVisible()) {
		    		menu.add("Aiuto");
		    		menu.add("Manuale utente");
				} else {
					if (!isBrowserVisible()) {
						HashMap contextMenuSettings = getContextMenuSettings();
						if (contextMenuSettings != null && contextMenuSettings.get(1) != null) {
							menu.add("Seleziona");
							menu.add("Copia");
							if (contextMenuSettings.get(2) != null) {
								menu.add("Taglia");
							}
							boolean clipboardHasText = false;
							try {
								ClipboardManager clipboard =
										(ClipboardManager) MGlobal.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
								if (clipboard != null) {
									// Il paste e' disponibile solo se C'E' effettivamente qualcosa da incollare!
									CharSequence text = clipboard.getText();
									clipboardHasText = (text != null && text.length() > 0);
								}
							} catch (Exception e) {
							}
							if (clipboardHasText) {
								menu.add("Incolla");
							}
						}
						menu.add("Aiuto");
			    		menu.add("Manuale utente");
			    		if (MGlobal.isVideoguidaAttiva) menu.add("Videoguida");
			    		if (MGlobal.isRicercaDocumentaleAttiva) menu.add("Ricerca documentale");
					} else {
						menu.add("Informazioni su");
					}
				}
			} else {
				menu.clear();
				menu.setHeaderTitle("Tasti funzione attivi");
	    		showActiveFunctionKeysInSprixMode(menu);
			}
		} else if (getContextMenuType() == 2) {
			menu.clear();
			menu.setHeaderTitle(m_MImagePreview.getTitle());
			menu.add("Adatta alla pagina");
			menu.add("Riduci al minimo");
			menu.add("Invia");
			menu.add("Apri con");
			menu.add("Informazioni");
			
		}else {
			menu.clear();
		}
		
	}

	
	/**
     * Ridisegna le finestre 
     */
    public void refresh() {
		resizeWindows();
		resizeCaret();
    	resizeToolbar();
    }
    
	/**
     * Ridispone le barre dei pulsanti dopo una rotazione
     */
    public void refreshButtonBarAfterRotationProblem() {
    	MScreen.layoutButtonBar(MScreen.getButtonView());
    	MScreen.layoutRightButtonBar(MScreen.getRightButtonView());
    	updateButtonBarAfterRotation();
    }

    public void refreshTextInTitleBar() {
    	setTextInTitleBar(applicationTitleFromServer);
    }

    public void refreshWindows() {
    	// Effettua il refresh di tutte le window, partendo della ultima.
    	for (int i = mIndex - 1; i > -1; i--)
    		mWindows[i].refresh();
    }
    
	
    /**
     * Ridisegna le finestre
     */
    public void resizeWindows() {
    	// Effettua il resize di tutte le window, partendo della ultima.
    	for (int i = mIndex - 1; i > -1; i--)
    		mWindows[i].refreshBounds();
    }
	
    
	/**
     * Ridisegna il cursore
     */
    public void refreshCaret() {
		int left = MScreen.column[mCaretX] + mOriginX;
		int top = MScreen.row[mCaretY] + mOriginY;
		int width = MScreen.cellWidth; 
		int height = MScreen.cellHeight;
		
		MGlobal.m_Canvas.repaint(
				left, 
				top,
				width, 
				height);
    }
    
    /**
     * Ridisegna il cursore
     */
    public void refreshCursor() {
    	if (mCursor != null) {
    		RectF rect = mCursor.getRectFBounds();
    		if (rect != null) {
    			MGlobal.m_Canvas.repaint((int)rect.left, (int)rect.top,
						(int) (rect.right - rect.left) + 2,
						(int) (rect.bottom - rect.top) + 2);

    		}
    	}
	}
    
	public void releaseResources() {
    	mDispatcher = null;
    	timerCaret.removeCallbacks(timerCaretRunnable);
    	timerCaret = null;
    }
    
    // Ridisegna un'aria di schermo
    public void repaint(int left, int top, int width, int height) {
    	invalidate(left, top, left + width, top + height);
    }
    
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		return super.requestFocus(direction, previouslyFocusedRect);
	}

    public void resizeCaret() {
    	if (mCaret != null) {
		    mCaret.setBounds(
		    		MScreen.column[mCaretX], 
		    		MScreen.row[mCaretY], 
		    		MScreen.cellWidth, 
		    		MScreen.cellHeight);
		    resizeCursor();
    	}
    }

    public void resizeCursor() {
    	// La posizione della coda del cursore deve essere sotto alla posizione del cursore di "base"!
    	mCursor.setBounds(
		    		MScreen.column[mCaretX] - MGlobal.buttonWidth/2, 
		    		MScreen.row[mCaretY + 1], 
		    		MGlobal.buttonWidth, 
		    		MGlobal.buttonHeight);
    }
    
    public void resizeImagePreviewAfterRotation() {
    	if (m_MImagePreview != null && m_MImagePreview.isVisible()) {
    		setImagePreviewToZoomMin();
			scrollImagePreviewToNO();
    	}
    }
    
	public void resizeToolbar() {
		if (MGlobal.screenWidth > 0 && mToolbar != null) {
			mToolbar.x = 0;
			mToolbar.y = MGlobal.screenHeight - toolBarHeight;
			mToolbar.width = MGlobal.screenWidth;

			mToolbar.height = MGlobal.screenHeight / 15;
			
			mToolbar.setBounds(mToolbar.x, mToolbar.y, mToolbar.width, mToolbar.height);
			mToolbar.updateMenu();
			toolBarHeight = mToolbar.buttonHeight;
			
			int toolBarItemCount = 4;
			int toolBarItemWidth = MScreen.cellWidth * toolBarItemCount;
    	}
	}

	public void restartVirtualKeyboard() {
		MGlobal.writeLog("restartVirtualKeyboard");
		InputMethodManager imm = (InputMethodManager) MobileDeskActivity.m_ApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(this);
	}

    public void scrollByCaret() { 
    	// Evita di scrollare se la caret non e' visibile
    	if (isCaretVisibleOnServer) {
	    	Rect rect = new Rect();
	    	getFocusedRect(rect);
	    	requestRectangleOnScreen(rect);
    	}
    }
 
	// Swipe = scorrimento continuo
    
	public void scrollImagePreviewContinue(float x, float y) {
		setLayoutParamsForImagePreview((int) x, (int) y, true);
	}

	public void scrollImagePreviewDiscrete(float x, float y) {
		// Valutare la posizione corrente e in base all'eventuale scrolling manda ad un angolo diverso

		int currentPosition = getImagePreviewCurrentPosition();
		
		switch (currentPosition) {
		case 1: // nord-ovest
			if (Math.abs(x) > Math.abs(y) && x > 0)	scrollImagePreviewToNE();
			else if (Math.abs(x) < Math.abs(y) && y > 0) scrollImagePreviewToSO();
			break;
		case 2: // nord-est
			if (Math.abs(x) > Math.abs(y) && x < 0)	scrollImagePreviewToNO();
			else if (Math.abs(x) < Math.abs(y) && y > 0) scrollImagePreviewToSE();
			break;
		case 3: // sud-ovest
			if (Math.abs(x) > Math.abs(y) && x < 0)	scrollImagePreviewToSO();
			else if (Math.abs(x) < Math.abs(y) && y < 0) scrollImagePreviewToNE();
			break;
		case 4: // sud-est
			if (Math.abs(x) > Math.abs(y) && x > 0)	scrollImagePreviewToSE();
			else if (Math.abs(x) < Math.abs(y) && y < 0) scrollImagePreviewToNO();
			break;
		default:
			break;
		}
	}

	public void sendChar(int asciiCode) {
		MGlobal.writeLog("Invio codice carattere " + asciiCode);
		mDispatcher.sendKeyboard(asciiCode);
	}

	public void sendCtrlC() {
		sendKey("Ctrl+C");
	}
	
	public void sendCtrlD() {
		sendKey("Ctrl+D");
	}
	
	public void sendCtrlF() {
		sendKey("Ctrl+F");
	}

	public void sendCtrlI() {
		sendKey("Ctrl+I");
	}
	
	public void sendCtrlT() {
		sendKey("Ctrl+T");
	}
	
	public void sendCtrlV() {
		sendKey("Ctrl+V");
	}
	
	public void sendCtrlX() {
		sendKey("Ctrl+X");
	}

	public void sendDownArrow() {
		sendKey("Giu'");
	}

	public void sendF1() {
		sendKey("F1");
	}
	
	public void sendF1DopoF1() {
		// Chiude la finestra WEB
		mDispatcher.sendChiudiF1();
		
		// Costruisce la stringa per fare il send
		MIntBuffer buffer = new MIntBuffer();
		buffer.delete();
		buffer.put(0x1B);
		buffer.put('i');
		buffer.put("0");
		buffer.put(0);
		mDispatcher.send(12, buffer);
	}

	public void sendKey(String keyName) {
		sendKey(keyName, true);
	}
	
	public void sendKey(String keyName, boolean hideCaret) {
		if (! isBrowserVisible()) {
			int[] virtualKeyCodes = MxKeyboard.getBytesFromKeyName(keyName);
			if (virtualKeyCodes != null && virtualKeyCodes instanceof int[]) {
				if (((int[])virtualKeyCodes).length > 0) {

					MIntBuffer buffer = new MIntBuffer();
					buffer.put((int[]) virtualKeyCodes);
					if (buffer.length() != 0) {
						MGlobal.writeLog("Invio tasto funzione '" + keyName + "'");
						mDispatcher.send(12, buffer);
						if (hideCaret) showCursor(false);
					}
				} else if (keyName.equals("Ctrl+Spazio")) {
					toggleDebugGrid();
				}
			}
		} else {
			m_MBrowser.sendKey(keyName);
		}
	}
	
	// Stessa cosa di sopra ma i dati arrivano con una struttura dati.
	public void sendKeyFromButton(MButtonDescription buttonDescription) {
		if (buttonDescription != null) {
			sendKey(buttonDescription.vk_string);
		}
	}

	public void sendKeyFromMagicButton(MagicButtonDescription buttonDescription) {
		if (buttonDescription != null) {
			if (! isBrowserVisible()) {
				mDispatcher.sendLeftMagicButton(buttonDescription.getX(), buttonDescription.getY());
			}
		}
	}

	public void sendLeftArrow() {
		sendKey("Sinistra");
	}
	
	public void sendLeftArrowWithoutHideCursor() {
		boolean shiftForSelectText = false;
		
		if (mCursor != null) shiftForSelectText = mCursor.isShiftForSelectTextEnabled();
		
		if (shiftForSelectText) {
			sendKey("Shift+Sinistra", false);
		} else {
			sendKey("Sinistra", false);
		}
	}

	public void sendLeftMouseInPixel(float left, float top) {
		// Ai fini dei calcoli va conteggiato l'origine che si sta usando, altrimenti scatta nella posizione sbagliata!!! 
		int x = (int) ((left - getOriginX()) / MScreen.cellWidth);
		int y = (int) ((top - getOriginY()) / (MScreen.cellHeight + MScreen.leading));
		if (! isGridVisible()) {
			// Il click dentro al browser visibile non viene inviato al server.
			if (! isBrowserVisible() || isBrowserVisible() && ! isInsideBrowser(left, top)) {
				sendLeftMouse(x + 1, y + 1);
			}
		} else {
			// Con la griglia di debug visibile non manda il left mouse al server,
			// ma visualizza le informazioni della cella selezionata.
			MWindow window = getWindowSelected(left - getOriginX(), top - getOriginY());
			if (window != null) { 
				showCellInfo(window, x - window.getColumn(), y - window.getRow());
			}
		}
	}

	public void sendMagicLivelloPrecedente() {
		mDispatcher.sendLeftMagicButton(92, 9);
	}

	public void sendMagicPrimoLivello() {
		mDispatcher.sendLeftMagicButton(91, 9);
	}

	public void sendPageDown() {
		sendKey("PagGiu'");
	}

	public void sendPageUp() {
		sendKey("PagSu");
	}

	public void sendRightArrow() {
		sendKey("Destra");
	}
	
	public void sendRightArrowWithoutHideCursor() {
		boolean shiftForSelectText = false;
		
		if (mCursor != null) shiftForSelectText = mCursor.isShiftForSelectTextEnabled();
		
		if (shiftForSelectText) {
			sendKey("Shift+Destra", false);
		} else {
			sendKey("Destra", false);
		}
	}
	
	public void sendShF1() {
		sendKey("Shift+F1");
	}

	public void sendShF10() {
		sendKey("Shift+F10");
	}
	
	public void sendSuspendSession() {

    	MIntBuffer buffer = null;

    	buffer = new MIntBuffer();
    	buffer.put(15);
    	buffer.put(1);
    	mDispatcher.send(2, buffer);
    	
	}

	public void sendUpArrow() {
		sendKey("Su");
	}

	public void setApplicationTitle(String value) {

		boolean ok = false;
		String applicationTitle = "";
		
		StringBuffer moduloString = new StringBuffer(value.length());
		StringBuffer aziendaString = new StringBuffer(value.length());
		
		int i;
		
		for (i = 0; i < value.length() && value.charAt(i) != '\u0002'; i++) {
			moduloString.append(value.charAt(i));
		}
		for (i = i + 1; i < value.length() && value.charAt(i) != '\u0002'; i++) {
			aziendaString.append(value.charAt(i));
		}
		
		if (moduloString.length() > 0 && aziendaString.length() > 0) {
			applicationTitle = moduloString.toString() + " - " + aziendaString.toString();  
			ok = true;
		} else if (moduloString.length() > 0) {
			applicationTitle = moduloString.toString();
			ok = true;
		}  else if (aziendaString.length() > 0) {
			applicationTitle = aziendaString.toString();
			ok = true;
		}

		if (ok) {
			applicationTitleFromServer = applicationTitle;  
			setTextInTitleBar(applicationTitle);
		}
	}

    public void setBackgroundImage(int windowIndex, String name) {
    	getWindow(windowIndex).setBackgroundImage(name);
    }

	public void setButtons(int windowIndex, String data) {
		getWindow(windowIndex).setButtons(data);
	}
    
	public void setContextMenuSettings(HashMap data) {
		m_ContextMenuSettings = data;
	}
	
	public void setContextMenuType(int value) {
		m_ContextMenuType = value;
	}
	
	public void setDispatcher(MDispatcher dispatcher) {
        this.mDispatcher = dispatcher;
    }
	
    public void setFather(int windowIndex, int windowParent) {
    	getWindow(windowIndex).setFather(windowParent);
    }

	public void setFocusedWindow(int windowIndex) {
		mFocusedWindow = windowIndex;
	}

	public void setLayoutParamsForImagePreview() {
		setLayoutParamsForImagePreview(0, 0, false);
	}
	
}
