package net.brileria.mobiledesk;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class MCanvas extends View {

	Rect _dirt = null;
	
	private MWindow[] mWindows = new MWindow[25];

	private MLayerManager mLayerManager = new MLayerManager();

	private Toolbar mToolbar = null;
	private MDispatcher mDispatcher = null;
	private MLayer mGrid = null;
	private MCursor mCursor = null;
	private MLayer mCaret = null;

	private int mCaretX = 0;
	private int mCaretY = 0;

	private int mIndex;
	private int mActiveWindow;
	private int mFocusedWindow;

	private int mOriginX = 0;
	private int mOriginY = 0;

	private int toolBarHeight;

	//Browser
	private MBrowser m_MBrowser;
	//ImagePreview
	private MImagePreview m_MImagePreview;

	private int m_ContextMenuType;
	private HashMap m_ContextMenuSettings;

	private boolean m_DisableSuspend = false;

	private int mPingWithoutRead;
	static HashMap _buttonDescriptions = null;

	public void execCommandWindowImagePreview(String cmd) {
		String token;
		StringTokenizer st;
		ArrayList list = new ArrayList();
		String delimeter = "^";
		delimeter = (MGlobal.isGestionaleGreaterThanOrEqualTo(71100)) ? "\u0001" : delimeter;
		st = new StringTokenizer(cmd, delimeter);
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			list.add(token);
		}
		if (list.size() > 0) {
			String command = (String) list.get(0);
			String str;
			if (command.equals("apri")) {
				if (list.size() >= 6) {
					try {
						openWindowImagePreview(Integer.parseInt(((String) list.get(1)).substring(2)), Integer.parseInt(((String) list.get(2)).substring(2)), Integer.parseInt(((String) list.get(3)).substring(2)), Integer.parseInt(((String) list.get(4)).substring(2)), Integer.parseInt(((String) list.get(5)).substring(2)));
					} catch (NumberFormatException e) {
					}
				}
			} else if (command.equals("invia")) {
				if (list.size() >= 4) {
					try {
						str = ((String) list.get(1)).substring(2);
						String fileName = ((String) list.get(2)).substring(2);
						fileName = MFileHandler.getInstance().convertName(fileName);
						File file = new File(fileName);
						if (file.isDirectory())
							fileName = null;
						int qualita = Integer.parseInt(((String) list.get(3)).substring(2));
						setImageWindowImagePreview(str, fileName, qualita);
					} catch (NumberFormatException e) {
					}
				}
			} else if (command.equals("chiudi")) {
				//Invio dei bounds della finestra
				int[] bounds = getBoundsWindowImagePreview();
				MIntBuffer buffer = new MIntBuffer();
				buffer.put(bounds[0] + " " + bounds[1] + " " + bounds[2] + " " + bounds[3]);
				mDispatcher.send(127, buffer);
				//Chiudo la windows
				closeWindowImagePreview();
			}
		}
	}

	protected void finalize()
		throws Throwable {
		MGlobal.writeLogInFinalize(this);
		super.finalize();
	}
	public View findFocus() {
		return super.findFocus();
	}
	public View focusSearch(int direction) {
		return super.focusSearch(direction);
	}
	public MWindow getActiveWindow() {
		return mWindows[mActiveWindow];
	}

	public MButtonDescription getButtonDescription(int tasto) {
		MButtonDescription bottoneDescrizione = getServerButtonDescription(tasto);
		if (bottoneDescrizione == null) {
			if (tasto < 0) {
				bottoneDescrizione = getClientButtonDescription(tasto);
			}
		}
		return bottoneDescrizione;
	}

	public Vector getButtons() {
		return getWindow(0).getButtons();
	}

	public MColor getCaretColor() {
		MColor color = MColor.BLACK;
		MWindow window = getActiveWindow();
		if (window != null) {
			color = window.getCaretColor();
		} 
		return color;
	}

	public int getCaretXInPixel() {
		return MScreen.column[mCaretX];
	}

	public int getCaretYInPixel() {
		return MScreen.row[mCaretY];
	}

	public MButtonDescription getClientButtonDescription(int tasto) {
		MButtonDescription descrizione = new MButtonDescription();
		descrizione.type = 1;
		descrizione.tasto = tasto;
		switch (tasto) {
			case -12 :
				descrizione.descrizione = "T";
				break;
			case -11 :
				descrizione.descrizione = "P";
				break;
			case -13 :
				descrizione.descrizione = "LM";
				break;
			case -14 :
				descrizione.descrizione = "MM";
				break;
			case -15 :
				descrizione.descrizione = "RM";
				break;
			case -16 :
				descrizione.descrizione = "AB";
				break;
		}

		return descrizione;
	}

	public HashMap getContextMenuSettings() {
		return m_ContextMenuSettings;
	}

	public int getContextMenuType() {
		return m_ContextMenuType;
	}

	public void getFocusedRect(Rect r) {
		r.top = getCaretYInPixel() + mOriginY;
		r.left = getCaretXInPixel() + mOriginX;
		r.bottom = r.top + MScreen.row[1];
		r.right = r.left + MScreen.column[1];
	}

	public MWindow getFocusedWindow() {
		return mWindows[mFocusedWindow];
	}

	public static class Dimension {
		public int width;
		public int height;
		public Dimension(int w, int h) {
			width = w;
			height = h;
		}
	}

	public Dimension getGridDimension() {
		Dimension d = new Dimension(0, 0);
		d.width = MScreen.MAX_COLUMNS;
		d.height = MScreen.MAX_ROWS;
		return d;
	}

	public Dimension getGridDimensionVisibleOnScreen() {
		Dimension d = new Dimension(0, 0);
		if (isGreaterThanWindow()) {
			int maxColumns = MScreen.getMaxColumnsForZoomToWindow();
			int maxRows = MScreen.getMaxRowsForZoomToWindow();
			int fontSize = 0;
			if (MScreen.FONT_SIZE_MIN != 0)
				fontSize = MScreen.FONT_SIZE_MIN;
			else if (MScreen.FONT_SIZE_MIN_AUTO != 0)
				fontSize = MScreen.FONT_SIZE_MIN_AUTO;
			else
				fontSize = getMaxFontSizeNew(MFont.font, getWidthAvailable(), getHeightAvailable(), maxColumns, maxRows, 1);
			int fontHeight = MFont.getReferenceFontHeight(MFont.font, fontSize);
			int fontWidth = MFont.getReferenceFontWidth(MFont.font, fontSize);
			int fontLeading = MFont.getReferenceFontExtraLeading();
			int maxWidthImgColumns = getWidthAvailable() / fontWidth;
			int maxHeightImgRows = getHeightAvailable() / (fontHeight + fontLeading);
			d.width = maxWidthImgColumns;
			d.height = maxHeightImgRows;
		} else {
			d.width = MScreen.getCanvas().getWidthInColumnsAvailable();
			d.height = MScreen.getCanvas().getHeightInRowsAvailable();
		}
		Dimension dim = getGridDimension();
		if (d.width > dim.width)
			d.width = dim.width;
		if (d.height > dim.height)
			d.height = dim.height;
		return d;
	}

	public int getHeightAvailable() {
		int height = getHeight();
		if (MGlobal.application.parser.simulateChangeScreenDimension && (MGlobal.application.parser.ESC_SET_GRIGLIA_VIDEO_count % 2) == 0) {
			height = (height == 800) ? (MGlobal.application.parser.simulateFullHDScreenDimension) ? 1080 : 600 : (MGlobal.application.parser.simulateFullHDScreenDimension) ? 1920 : 800;
		}
		if (MScreen.isButtonViewVisible()) {
			height -= MScreen.getButtonView().getHeight();
		}
		return height;
	}

	public int getHeightInRowsAvailable() {
		return getHeightAvailable() / MScreen.getCellHeightWithLeading();
	}

	public int getMaxFontSize(Typeface tf, int widthAvailable, int heightAvailable, int maxColumns, int maxRows) {
		boolean found = false;
		int i = 1;
		while (!found) {
			int maxWidthImgRows = MFont.getReferenceFontWidth(tf, i) * maxColumns;
			int maxHeightImgRows = (MFont.getReferenceFontHeight(tf, i) + MFont.getReferenceFontExtraLeading()) * maxRows;
			if (maxWidthImgRows <= widthAvailable && maxHeightImgRows <= heightAvailable)
				i++;
			else {
				found = true;
			}
		}
		//Rimuovo 1 in quanto ho sforato le dimensioni
		return i - 1;
	}

	public int getMaxFontSizeNew(Typeface tf, int widthAvailable, int heightAvailable, int maxColumns, int maxRows) {
		return getMaxFontSizeNew(tf, widthAvailable, heightAvailable, maxColumns, maxRows, 1);
	}
	public int getMaxFontSizeNew(Typeface tf, int widthAvailable, int heightAvailable, int maxColumns, int maxRows, int startPosition) {
		int fontSize = (startPosition > 0) ? startPosition : 1;
		boolean isFoundBestSize = false;
		boolean isTryWithFontSizeMinimo = false;		
		boolean end = false;
		while(!end) {
			int maxWidthImgRows = MFont.getReferenceFontWidth(tf, fontSize) * maxColumns;
			int maxHeightImgRows = (MFont.getReferenceFontHeight(tf, fontSize) + MFont.getReferenceFontExtraLeading()) * maxRows;
			if (maxWidthImgRows <= widthAvailable && maxHeightImgRows <= heightAvailable) {
				isFoundBestSize = true;
				fontSize ++;
			} else {
				if (!isFoundBestSize && !isTryWithFontSizeMinimo) {
					if (startPosition > 1) {
						//La dimensione di partenza non entra: riprovo partendo da 1
						fontSize = 1;
						isTryWithFontSizeMinimo = true;
						isFoundBestSize = false;						
					} else {
						end = true;
					}
				} else {
					end = true;
				}
			}	
		}
		return fontSize - 1;
	}

	public int getOriginX() {
		return mOriginX;
	}

	public int getOriginY() {
		return mOriginY;
	}

	/*!
	 * Metodo che restituisce il MButtonDescription del tasto passato.
	 * 
	 * @param tasto key code
	 */
	public MButtonDescription getServerButtonDescription(int tasto) {
		MButtonDescription descrizione = (MButtonDescription) _buttonDescriptions.get(tasto);
		if (descrizione == null) {
			MxKeyboard.MxKey key = MxKeyboard.getMxKeyFromKeyCode(tasto);
			if (key != null) {
				String testo = key.getDescription();
				String gruppo = key.getDescription();
				descrizione = new MButtonDescription(tasto, false, false, "", "", false, testo, 0, gruppo, key.isRepeatable());
				_buttonDescriptions.put(tasto, descrizione);
			}
		}
		return descrizione;
	}

	public int getWidthAvailable() {
		int width = getWidth();
		if (MGlobal.application.parser.simulateChangeScreenDimension && (MGlobal.application.parser.ESC_SET_GRIGLIA_VIDEO_count % 2) == 0) {
			width = (width == 1280) ? (MGlobal.application.parser.simulateFullHDScreenDimension) ? 1920 : 800 : (MGlobal.application.parser.simulateFullHDScreenDimension) ? 1080 : 600;
		}
		if (MScreen.isRightButtonViewVisible()) {
			width -= MScreen.getRightButtonView().getWidth();
		}
		return width;
	}

	public int getWidthInColumnsAvailable() {
		return getWidthAvailable() / MScreen.getCellWidth();
	}

	public int getWindow_2() {
		return mIndex - 1;
	}

	public MWindow getWindow(int i) {
		try {
			return mWindows[i];
		} catch (Exception e) {
			throw new RuntimeException("Numero finestra errato: " + i + " di " + mWindows.length);
		}
	}

	public Dimension getWindowDimensionInCells(String titolo, String comandi) {
		int larghezza = 0;
		int altezza = 0;
		if (titolo != null) {
			if (titolo.length() < 1 || titolo.charAt(0) != '\u0002') {
				larghezza = titolo.length() + 2;
			}
		}
		Dimension d = new Dimension(larghezza, altezza);
		return d;
	}

	public boolean handleAltAndCtrlKey(int tasto, boolean alt_, boolean ctrl_, boolean shift_) {
		boolean gestito = true;
		if (!isBrowserVisible()) {
			if (alt_) {
				if (tasto >= KeyEvent.KEYCODE_A && tasto <= KeyEvent.KEYCODE_Z) {
					sendAltKey('a' + (tasto - KeyEvent.KEYCODE_A));
				} else {
					gestito = false;
				}
			} else {
				if (ctrl_) {
					if (tasto >= KeyEvent.KEYCODE_A && tasto <= KeyEvent.KEYCODE_Z) {
						sendCtrlKey('a' + (tasto - KeyEvent.KEYCODE_A));
					} else {
						gestito = false;
					}
				} else {
					gestito = false;
				}
			}
		} else {
			gestito = false;
		}
		if (!gestito) {
			if (ctrl_) {
				gestito = handleCtrlNumberAsFunctionKey(tasto, shift_);
			}
		}
		return gestito;
	}

	public void handleKeyFromButton(MButtonDescription bottoneDescrizione) {
		if (bottoneDescrizione != null) {
			if (bottoneDescrizione.isServerButton()) {
				sendKeyFromButton(bottoneDescrizione);
			} else {
				handleClientKeyFromButton(bottoneDescrizione);
			}
		}
	}

	public boolean handlePCKeyboard(View v, int keyCode, KeyEvent event) {
		boolean gestito = true;
		final int MAX_KEYCODE_DA_GESTIRE = 142;
		final int MIN_KEYCODE_DA_GESTIRE = 131;
		int tasto = event.getKeyCode();
		int versione = Build.VERSION.SDK_INT;
		int azione = event.getAction();
		if (azione == KeyEvent.ACTION_DOWN) {
			if (tasto == KeyEvent.KEYCODE_DPAD_CENTER) {
				sendKey("Invio");
			} else {
				if (tasto == KeyEvent.KEYCODE_MENU) {
					gestito = false;
				} else {
					if (tasto == KeyEvent.KEYCODE_TAB) {
						if (event.isShiftPressed()) {
							sendKey("Shift+Tab");
						} else {
							sendKey("Tab");
						}
					} else {
						if (tasto == KeyEvent.KEYCODE_PAGE_DOWN && versione >= Build.VERSION_CODES.GINGERBREAD) {
							if (event.isShiftPressed()) {
								sendKey("Shift+PagGiu'");
							} else {
								if (isCtrlPressed(event)) {
									sendKey("Ctrl+PagGiu'");
								} else {
									sendKey("PagGiu'");
								}
							}
						} else {
							if (tasto == KeyEvent.KEYCODE_PAGE_UP && versione >= Build.VERSION_CODES.GINGERBREAD) {
								if (event.isShiftPressed()) {
									sendKey("Shift+PagSu");
								} else {
									if (isCtrlPressed(event)) {
										sendKey("Ctrl+PagSu");
									} else {
										sendKey("PagSu");
									}
								}
							} else {
								if (tasto == KeyEvent.KEYCODE_MOVE_HOME && versione >= Build.VERSION_CODES.HONEYCOMB) {
									if (event.isShiftPressed() && isCtrlPressed(event)) {
										sendKey("Ctrl+Shift+Home");
									} else {
										if (event.isShiftPressed()) {
											sendKey("Shift+Home");
										} else {
											if (isCtrlPressed(event)) {
												sendKey("Ctrl+Home");
											} else {
												sendKey("Home");
											}
										}
									}
								} else {
									if (tasto == KeyEvent.KEYCODE_MOVE_END && versione >= Build.VERSION_CODES.HONEYCOMB) {
										if (event.isShiftPressed() && isCtrlPressed(event)) {
											sendKey("Ctrl+Shift+Fine");
										} else {
											if (event.isShiftPressed()) {
												sendKey("Shift+Fine");
											} else {
												if (isCtrlPressed(event)) {
													sendKey("Ctrl+Fine");
												} else {
													sendKey("Fine");
												}
											}
										}
									} else {
										if (tasto == KeyEvent.KEYCODE_ESCAPE && versione >= Build.VERSION_CODES.HONEYCOMB) {
											sendKey("Esc");
										} else {
											if (tasto == KeyEvent.KEYCODE_FORWARD_DEL && versione >= Build.VERSION_CODES.HONEYCOMB) {
												if (event.isShiftPressed()) {
													sendKey("Shift+Canc");
												} else {
													sendKey("Canc");
												}
											} else {
												if (tasto == KeyEvent.KEYCODE_INSERT && versione >= Build.VERSION_CODES.HONEYCOMB) {
													sendKey("Ins");
												} else {
													if (tasto >= MIN_KEYCODE_DA_GESTIRE && tasto <= MAX_KEYCODE_DA_GESTIRE && versione >= Build.VERSION_CODES.HONEYCOMB) {
														sendFunctionKey(tasto, event.isShiftPressed(), event.isAltPressed(), isCtrlPressed(event));
													} else {
														gestito = false;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			gestito = false;
		}
		if (!gestito) {
			MGlobal.writeLog("KeyCode " + tasto + " non gestito (sdk=" + versione + ")");
		}
		return gestito;
	}

	public void hideActiveFunctionButtons() {
		//L'hide lo faccio non solo se e' visible, in quanto potrebbe essere andato via, senza che lo sapessi.
		//Alla fine e' semplicemente un set visible
		MScreen.getCompleteButtonView().setVisibility(View.INVISIBLE);
	}

	public void hidePingProgress() {
		mPingWithoutRead = 0;
		MGlobal.getActivity().setProgressBarIndeterminateVisibility(false);
	}

	public void init() {
		//Layer di base: griglia, cursore, caret e toolbar
		mGrid = new MGrid();
		mGrid.setVisible(false, false);
		mLayerManager.append(mGrid);
		mCursor = new MCursor();
		mCursor.setVisible(false, false);
		mLayerManager.append(mCursor);
		mCaret = new MCaret();
		mCaret.setVisible(false, false);
		mLayerManager.append(mCaret);
		mToolbar = new Toolbar(0, 404 - toolBarHeight, 404, toolBarHeight);
		mToolbar.setVisible(false, false);
		mLayerManager.append(mToolbar);
		//Finestra zero
		mWindows[0] = new MWindow(0, 0, MScreen.getMaxColumns(), MScreen.MAX_ROWS);
		mWindows[0].setNumber(0);
		mWindows[0].setVisible(false);
		add(mWindows[0], new Integer(0));
		openWindowZero();
	}

	public void invalidate() {
		super.invalidate();
	}

	public void invalidate(int l, int t, int r, int b) {
		super.invalidate(l, t, r, b);
	}

	public void invalidate(Rect dirty) {
		//Un rettangolo vuoto non viene invalidato
		if (dirty == null || !dirty.isEmpty()) {
			_dirt = dirty;
			super.invalidate(dirty);
		}
	}

	public void invalidateWindows() {
		//Unione delle aree da ridisegnare di tutte le finestre
		Rect dirty = null;
		for (int i = mIndex - 1; i > -1; i--) {
			Rect rectToRefresh = mWindows[i].getRectToRefresh();
			Log.d("MobileDesk", i + ": " + rectToRefresh);
			if (dirty != null) {
				dirty.union(rectToRefresh);
			} else {
				dirty = rectToRefresh;
			}
		}
		Log.w("MobileDesk", "Dirty rect: " + dirty);
		if (dirty.isEmpty()) {
			invalidate(dirty);
		} else {
			Log.d("MobileDesk", "Dirty rect originale: " + dirty);
			dirty.offset(getOriginX(), getOriginY());
			Log.d("MobileDesk", "Dirty rect dopo offset: " + dirty);
			invalidate(dirty);
		}
	}

	public boolean isAdBlockedByPass() {
		return MScreen.isAdBlockedByPass();
	}
	public boolean isAdOpened() {
		return MScreen.isAdOpened();
	}
	public boolean isBrowserVisible() {
		boolean visible = false;
		if (m_MBrowser != null) {
			visible = (m_MBrowser.getVisibility() == View.VISIBLE);
		}
		return visible;
	}
	public boolean isDisableSuspend() {
		return m_DisableSuspend;
	}
	public boolean isImagePreviewFullScreen() {
		return isImagePreviewZoomSetted(8);
	}
	public boolean isImagePreviewVisible() {
		boolean visible = false;
		if (m_MImagePreview != null) {
			visible = (m_MImagePreview.getVisibility() == View.VISIBLE);
		}
		return visible;
	}
	public boolean isImagePreviewZoomDouble() {
		return isImagePreviewZoomSetted(32);
	}
	public boolean isImagePreviewZoomFree() {
		return isImagePreviewZoomSetted(64);
	}
	public boolean isImagePreviewZoomMin() {
		return isImagePreviewZoomSetted(16);
	}

	public boolean isInsideBrowser(float x, float y) {
		boolean onBrowser = false;
		if (isBrowserVisible()) {
			RectF rect = new RectF();
			rect.left = m_MBrowser.getPaddingLeft();
			rect.top = m_MBrowser.getPaddingTop();
			if (rect.left < 0) {
				rect.left = 0;
			}
			if (rect.top < 0) {
				rect.top = 0;
			}
			rect.right = m_MBrowser.getWidth();
			rect.bottom = m_MBrowser.getHeight();
			onBrowser = rect.contains(x, y);
		}
		return onBrowser;
	}

	public boolean isInsideImagePreview(float x, float y) {
		boolean onImagePreview = false;
		if (isImagePreviewVisible()) {
			onImagePreview = m_MImagePreview.isInsideBounds(x, y);
		}
		return onImagePreview;
	}

	public boolean isInsideInputCampo(float x, float y) {
		WindowCell cell = _getWindowCellSelected(x, y);
		boolean insideInputCampo = _isWindowCellSelectedInsideInputCampo(cell, false);
		return insideInputCampo;
	}

	public boolean isInsideInputCampoConSelezioneTesto(float x, float y) {
		WindowCell cell = _getWindowCellSelected(x, y);
		boolean insideInputCampo = _isWindowCellSelectedInsideInputCampo(cell, true);
		return insideInputCampo;
	}
	public boolean isTileMenuOpened() {
		return MScreen.isTileMenuOpened();
	}

	public boolean isUtileScrollScreenDown() {
		boolean isUtile = false;
		int origin = MScreen.row[MScreen.getMaxRowsVisible()];
		int screenHeight = getHeightAvailable();
		//Se sono allineato in alto, considero utile lo scroll (solo se ho piu' righe nella window rispetto alla finestra)
		if (mOriginY == 0) {
			int result = (origin - screenHeight);
			if (result < 0) {
				result = 0;
			} else {
				result *= -1;
			}
			if (mOriginY < result) {
				isUtile = true;
			}
		} else {
			isUtile = true;
		}
		return isUtile;
	}

	public boolean isUtileScrollScreenLeft() {
		boolean isUtile = false;
		int origin = MScreen.column[MScreen.getMaxColumns()];
		int screenWidth = getWidthAvailable();
		if ((origin + mOriginX) > screenWidth) {
			isUtile = true;
		} else {
			if (mOriginX > 0) {
				isUtile = true;
			}
		}
		return isUtile;
	}

}
