package net.brileria.mobiledesk;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MCanvas extends View {
	private MBrowser m_MBrowser;
	private MImagePreview m_MImagePreview;
	private int m_ImagePreviewType;
	private int mCaretX = 0;
	private int mCaretY = 0;
	private int mOriginX = 0;
	private int mOriginY = 0;
	private Handler timerCursor;
	private Runnable timerCursorRunnable;

	/**
	 * True when both available width and height are at least MScreen.column[3] and MScreen.row[3];
	 * isLessThanMaxZoom below needs both to be strictly greater.
	 */
	private boolean isLessThanOrEqualMaxZoom() {
		int maxWidth = MScreen.column[3];
		int maxHeight = MScreen.row[3];
		int actWidth = getWidthAvailable();
		int actHeight = getHeightAvailable();
		boolean result = actWidth >= maxWidth && actHeight >= maxHeight;
		return result;
	}

	private boolean isLessThanMaxZoom() {
		int maxWidth = MScreen.column[3];
		int maxHeight = MScreen.row[3];
		int actWidth = getWidthAvailable();
		int actHeight = getHeightAvailable();
		boolean result = actWidth > maxWidth && actHeight > maxHeight;
		return result;
	}

	private boolean isScrollScreenHorizontal(float dX, float dY) {
		boolean result = true;
		// Zero or positive dX is checked against the right edge.
		if (dX < 0f) {
			result = isUtileScrollScreenLeft();
		} else {
			result = isUtileScrollScreenRight();
		}
		return result;
	}

	private boolean isScrollScreenVertical(float dX, float dY) {
		boolean result = true;
		if (dY < 0f) {
			result = isUtileScrollScreenUp();
		} else {
			result = isUtileScrollScreenDown();
		}
		return result;
	}

	private void logEditorInfo(String msg, boolean restarting, EditorInfo attrib) {
		MGlobal.isLogEnabled();
	}

	public static void logFields(Object oggetto, ArrayList elementi) {
		Log.d("MobileDesk", "------------------------------");
		Log.d("MobileDesk", "Fields object: " + oggetto + " class: " + oggetto.getClass());
		Log.d("MobileDesk", "------------------------------");
		for (int i = 0; i < elementi.size(); i++) {
			ArrayList elemento = (ArrayList) elementi.get(i);
			String str = "";
			for (int j = 0; j < elemento.size(); j++) {
				Object objTmp = elemento.get(j);
				str += objTmp + " ";
			}
			Log.d("MobileDesk", str);
		}
		Log.d("MobileDesk", "------------------------------");
	}

	public static void logMethods(Object oggetto, ArrayList metodi) {
		Log.d("MobileDesk", "------------------------------");
		Log.d("MobileDesk", "Methods object: " + oggetto + " class: " + oggetto.getClass());
		Log.d("MobileDesk", "------------------------------");
		for (int i = 0; i < metodi.size(); i++) {
			ArrayList elemento = (ArrayList) metodi.get(i);
			String str = "";
			for (int j = 0; j < elemento.size(); j++) {
				Object objTmp = elemento.get(j);
				str += objTmp + " ";
			}
			Log.d("MobileDesk", str);
		}
		Log.d("MobileDesk", "------------------------------");
	}

	private void logMotionEvent(String msg, MotionEvent event) {
		StringBuffer sb = new StringBuffer(msg);
		event.getHistorySize();
		int pointers = event.getPointerCount();
		sb.append("At time: " + event.getEventTime());
		for (int p = 0; p < pointers; ++p) {
			sb.append("\nid = " + event.getPointerId(p) + ", x = " + event.getX(p) + ", y = " + event.getY(p));
		}
		MGlobal.writeLog(sb.toString());
	}

	public static void logOnActivityResult(int requestCode, int resultCode, Intent data) {
		MGlobal.writeLogAlways("Mancata gestione del risultato (richiesta = " + requestCode + ", risultato = " + resultCode + ", intent = " + data + ")");
		if (data != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("Data: " + data.getData());
			Bundle extras = data.getExtras();
			if (extras != null) {
				Object[] keys = extras.keySet().toArray();
				for (int ii = 0; ii < keys.length; ii++) {
					// Every extras key is cast to String.
					String key = (String) keys[ii];
					sb.append("\nExtra '" + key + "': " + extras.get(key));
				}
			}
			MGlobal.writeLogAlways(sb.toString());
		}
	}

	private void logViewState(boolean updateFocus) {
		boolean isPressed = isPressed();
		boolean isEnabled = isEnabled();
		boolean isFocused = isFocused();
		boolean isSelected = isSelected();
		boolean isWindowFocused = hasWindowFocus();
		String str = this + ":";
		str += " isFocused = " + isFocused;
		str += " isWindowFocused = " + isWindowFocused;
		str += " isEnabled = " + isEnabled;
		str += " isSelected = " + isSelected;
		str += " isPressed = " + isPressed;
		Log.d("MobileDesk", str);
		if (updateFocus) {
			// Title bar colour encodes focus: white for view and window focused, orange for view
			// only, yellow for window only, red for neither.
			if (isFocused && isWindowFocused) {
				setTextColorInTitleBar(Color.WHITE);
			} else if (isFocused && isWindowFocused == false) {
				setTextColorInTitleBar((new MColor(255, 140, 0)).getRGB());
			} else if (isFocused == false && isWindowFocused) {
				setTextColorInTitleBar(Color.YELLOW);
			} else {
				setTextColorInTitleBar(Color.RED);
			}
		}
	}

	/**
	 * Keeps the caret inside the top quarter of the view, with a one-cell margin unless the caret
	 * is at column or row zero. The max checks run after the min checks, so they win when both
	 * apply. Example: caret x = 400, width 480, cell width 10 gives xMax = 470; with mOriginX =
	 * 100, 100 + 400 > 470, so mOriginX becomes 70.
	 */
	private void moveOriginAfterShowVirtualKeyboard() {
		int x = getCaretXInPixel();
		int y = getCaretYInPixel();
		int w = getWidthAvailable();
		int h = getHeight();
		int viewHeigthByTwo = h / 4;
		int xMin = (x == 0) ? 0 : MScreen.getCellWidth();
		int yMin = (y == 0) ? 0 : MScreen.getCellHeightWithLeading();
		int xMax = w - MScreen.getCellWidth();
		int yMax = viewHeigthByTwo - (2 * MScreen.getCellHeightWithLeading());
		if (mOriginX + x < xMin) {
			mOriginX = xMin + -x;
		}
		if (mOriginY + y < yMin) {
			mOriginY = yMin + -y;
		}
		if (mOriginX + x > xMax) {
			mOriginX = -x + xMax;
		}
		if (mOriginY + y > yMax) {
			mOriginY = -y + yMax;
		}
		resizeCaret();
		invalidate();
	}

	private void moveOriginFloat(float dX, float dY) {
		mOriginX += (int) dX;
		mOriginY += (int) dY;
		checkOrigin();
	}

	/**
	 * Acts as a toggle, and only mOriginX is tested: a zero X origin jumps to the caret cell, any
	 * other value resets both axes to zero.
	 */
	private void moveOriginToCursor() {
		if (mOriginX == 0) {
			mOriginX = -MScreen.column[mCaretX];
			mOriginY = -MScreen.row[mCaretY];
		} else {
			mOriginX = 0;
			mOriginY = 0;
		}
	}

	private void moveOriginToZero() {
		mOriginX = 0;
		mOriginY = 0;
	}

	// Stores the result of an external activity and wakes up whoever waits on the shared intent
	private void onActivityResultWithSynch(int requestCode, int resultCode, Intent data) {
		// The monitor is the shared intent object, so the waiter reads the result code and intent
		// only after this block releases it; notify() must stay inside the block or it throws
		// IllegalMonitorStateException.
		synchronized (MobileDeskActivity.getMIntent()) {
			MobileDeskActivity.getMIntent().setReturnIntentResultCode(resultCode);
			MobileDeskActivity.getMIntent().setReturnIntent(data);
			boolean handled = false;
			switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					// For request 1 the file path comes from the "output" extra of the intent that
					// started the activity, not from the returned data.
					Object output = MobileDeskActivity.getMIntent().getInvocationIntent().getExtras().get("output");
					if (output != null && output instanceof Uri) {
						String filePath = MGlobal.convertUriToFilePath((Uri) output);
						MobileDeskActivity.getMIntent().setReturnIntentValue(filePath);
						handled = true;
					}
				}
				break;
			case 2:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						String filePath = MGlobal.convertUriToFilePath(uri);
						MobileDeskActivity.getMIntent().setReturnIntentValue(filePath);
						handled = true;
					}
				}
				break;
			case 3:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						String filePath = MGlobal.convertUriToFilePath(uri);
						MobileDeskActivity.getMIntent().setReturnIntentValue(filePath);
						handled = true;
					}
				}
				break;
			// Any other request code shows an alert, and stores the path only when the result is
			// OK with a data URI; handled stays false, so a result that was not cancelled is also
			// logged.
			default: {
				String msg = "Mancata gestione del risultato (richiesta = " + requestCode + ", risultato = " + resultCode + ", intent = " + data + ")";
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						String filePath = MGlobal.convertUriToFilePath(uri);
						msg += "\n\nFile path:\n" + filePath;
						MobileDeskActivity.getMIntent().setReturnIntentValue(filePath);
					}
				}
				MobileDeskApp.showAlert("Applicazione esterna", msg, false, true, true);
				handled = false;
				break;
			}
			}
			// Cancelled results are never logged, even when unhandled.
			if (!handled && resultCode != Activity.RESULT_CANCELED) {
				logOnActivityResult(requestCode, resultCode, data);
			}
			// Reached on every branch, including unhandled and cancelled results, so the waiting
			// thread is always woken.
			MobileDeskActivity.getMIntent().notify();
		}
	}

	public static void onOptionsItemSelectedStatic(MenuItem item) {
		// Menu items are told apart only by their title text.
		if (item.getTitle().equals("Impostazioni")) {
			showSettings(item);
		} else if (item.getTitle().equals("Alias server")) {
			showAliasServerInConfigView();
		} else if (item.getTitle().equals("Versione tablet")) {
			showTabletVersionInConfigView();
		} else if (item.getTitle().equals("Versione smartphone")) {
			showSmartphoneVersionInConfigView();
		}
	}

	private static void openWebPageCustom() {
		MWebView mwbv = new MWebView(MGlobal.getActivity().getContentView(true).getContext(), false);
		mwbv.saveFieldState();
		WebView wbv = mwbv.getBrowser();
		Class<?> clazz = wbv.getClass().getSuperclass();
		String nomeCampo = "mWebProperties";
		// The field is read from the WebView superclass, and its NO_FAST_DRAW value is logged
		// before and after setProperty so the effect can be compared.
		Object field = getFieldValue(wbv, clazz, nomeCampo);
		Log.d("MobileDesk", "Samsung NO_FAST_DRAW = " + getFieldValue(field, null, "NO_FAST_DRAW"));
		String nomeMetodo = "setProperty";
		Object[] argomenti = { "web.nofastdraw", "1" };
		Log.d("MobileDesk", "Invocazione metodo Samsung " + nomeMetodo + "(\"web.nofastdraw\", \"1\")");
		Object returnValue = invokeMethod(field, null, nomeMetodo, argomenti);
		Log.d("MobileDesk", "Ritorno invocazione metodo Samsung " + returnValue);
		Log.d("MobileDesk", "Samsung NO_FAST_DRAW = " + getFieldValue(field, null, "NO_FAST_DRAW"));
		String cmd = "console.log(window)";
		returnValue = mwbv.invokeJavascriptWithReturnValue(cmd);
		Log.d("MobileDesk", "invokeJavascriptWithReturnValue: " + returnValue);
		String url = "http://www.vendor.example";
		mwbv.setUrl(url);
		MGlobal.getActivity().setContentView(mwbv, true);
		// Riflessione
		try {
			Class classe = wbv.getClass();
			String metodo = "isHardwareAccelerated";
			Method m = classe.getMethod(metodo, (Class[]) null);
			Log.d("MobileDesk", m.toString());
			Object risultato = m.invoke(wbv, (Object[]) null);
			mwbv.getBrowser().getSettings();
			String log = "isHardwareAccelerated = " + risultato + "\n\n";
			log += "\n\n";
			MobileDeskApp.showAlert("MobileDesk: " + " WebView Info", log);
		} catch (Exception e) {
			Log.d("MobileDesk", "Errore ricerca metodo " + "isHardwareAccelerated");
			String log = Log.getStackTraceString(e);
			Log.d("MobileDesk", log);
		}
	}

	private static void openWebPageDefault() {
		WebView mwvb = new WebView(MGlobal.getActivity().getContentView(true).getContext()) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
			}

			@Override
			protected void onSizeChanged(int w, int h, int ow, int oh) {
				super.onSizeChanged(w, h, ow, oh);
			}

		};
		mwvb.setWebViewClient(new WebViewClient());
		mwvb.getSettings().setJavaScriptEnabled(true);
		mwvb.loadUrl("http://www.vendor.example");
		MGlobal.getActivity().setContentView(mwvb, true);
	}

	private void openWindowImagePreview(int x, int y, int w, int h, int blocking) {
		boolean setBlocking = false;
		showImagePreview(x, y, w, h);
		// Only the value 1 turns blocking on; any other value turns it off.
		if (blocking == 1) {
			setBlocking = true;
		}
		if (m_MImagePreview != null) {
			m_MImagePreview.setBlocking(setBlocking);
		}
	}

	public static void prepareRightMenu(Menu menu, boolean inTerminal) {
		prepareRightMenu(menu, inTerminal, false);
	}

	public static void prepareRightMenu(Menu menu, boolean inTerminal, boolean inBrileriaMenu) {
		prepareRightMenu(menu, inTerminal, inBrileriaMenu, false);
	}

	public static void prepareRightMenu(Menu menu, boolean inTerminal, boolean inBrileriaMenu, boolean inBrileriaLive) {
		// Cleared first so repeated calls do not stack duplicate entries. The titles must match
		// the strings compared in onOptionsItemSelectedStatic exactly.
		menu.clear();
		if (inTerminal) {
			menu.addSubMenu("Tasti funzione attivi");
			menu.addSubMenu("Tasti funzione");
			if (MDefine.SPRIX_MODE) {
				menu.addSubMenu("Tastiera virtuale");
			}
			MGlobal.isTA();
			if (!MDefine.SPRIX_MODE) {
				menu.addSubMenu("Chiusura sessione");
				menu.addSubMenu("Menu Brileria");
			}
		} else if (inBrileriaMenu) {
			MGlobal.isTA();
			menu.addSubMenu("Chiusura sessione");
			menu.addSubMenu("Menu Brileria");
		} else if (inBrileriaLive) {
			MGlobal.isTA();
			menu.addSubMenu("Chiusura sessione");
			menu.addSubMenu("Menu Brileria");
		} else {
			View view = MGlobal.getActivity().getContentView(false);
			if (view instanceof MDecorationView) {
				MDecorationView deco = (MDecorationView) view;
				View tmpView = deco.getMainView();
				if (tmpView instanceof MConfigConnectionView) {
					MConfigConnectionView config = (MConfigConnectionView) tmpView;
					boolean isPLive = config.isBrileriaLive();
					if (!isPLive) {
						menu.addSubMenu("Alias server");
					}
					if (config.isTabletVersion()) {
						menu.addSubMenu("Versione smartphone");
					} else {
						menu.addSubMenu("Versione tablet");
					}
				}
			}
		}
		// Settings is added in every mode, always as the last entry.
		menu.addSubMenu("Impostazioni");
		if (MGlobal.m_Canvas != null) {
			MGlobal.m_Canvas.isInTouchMode();
		}
		hideVirtualKeyboard();
	}

	private void resetImagePreviewTypeWithoutResetPosition() {
		// Keeps bits 0-2 (mask 7) and clears bits 3-6; 90 & 7 = 2.
		m_ImagePreviewType = 7 & m_ImagePreviewType;
	}

	private void resetImagePreviewTypeWithoutResetZoom() {
		// Keeps bits 3-6 (mask 120 = 0b1111000) and clears the low three bits, which
		// scrollImagePreviewToAngle then sets to 1-4; 90 & 120 = 88.
		m_ImagePreviewType = 120 & m_ImagePreviewType;
	}

	private void resizeBrowser() {
		if (m_MBrowser != null) {
			m_MBrowser.updateDimension();
			setLayoutParamsForBrowser();
		}
	}

	private void resizeButtonbar() {
		MScreen.resizeButtonBar();
	}

	private void resizeImagePreview() {
		if (m_MImagePreview != null) {
			if (m_MImagePreview.isVisible()) {
				m_MImagePreview.setBoundsByCellDimension(MScreen.column[1], MScreen.row[1]);
				m_MImagePreview.invalidate();
			}
			// Layout params are updated even when the preview is hidden.
			setLayoutParamsForImagePreview();
		}
	}

	private void restartTimerCursor() {
		// Stopping first leaves at most one pending cursor callback; it fires 5 seconds after the
		// last restart.
		stopTimerCursor();
		if (timerCursor != null) {
			if (timerCursorRunnable != null) {
				timerCursor.postDelayed(timerCursorRunnable, 5000l);
			}
		}
	}

	private void saveBitmapToFile(Bitmap bitmap, String fullPath, Bitmap.CompressFormat cpFrm, int quality) {
		try {
			FileOutputStream out;
			// Any format other than PNG is written as JPEG. The extension is appended when
			// missing, so the written file may differ from fullPath. PNG is lossless and ignores
			// quality.
			if (cpFrm == Bitmap.CompressFormat.PNG) {
				if (!fullPath.endsWith(".png")) {
					fullPath += ".png";
				}
				out = new FileOutputStream(fullPath);
				bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
			}
			else {
				if (!fullPath.endsWith(".jpg") && !fullPath.endsWith(".jpeg")) {
					fullPath += ".jpg";
				}
				out = new FileOutputStream(fullPath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}
			out.flush();
			out.close();
		} catch (Exception e) {
			// Checked I/O failures reach the caller unchecked.
			RuntimeException re = new RuntimeException(e);
			 throw re;
		}
	}

	private void scanBarCode() {
		String packageName = "com.google.zxing.client.android";
		String packageInfo = MGlobal.getPackageInfoToString(packageName, true);
		MGlobal.writeLog(packageName + ": " + packageInfo);
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		// Request code 5 has no case in onActivityResultWithSynch, so its result goes to the
		// default branch.
		MGlobal.getActivity().startActivityForResult(intent, 5);
	}

	private void scrollImagePreviewToAngle(int angle) {
		resetImagePreviewTypeWithoutResetZoom();
		setImagePreviewType(angle);
		setLayoutParamsForImagePreview();
	}

	private void scrollImagePreviewToNE() {
		scrollImagePreviewToAngle(2);
	}

	private void scrollImagePreviewToNO() {
		scrollImagePreviewToAngle(1);
	}

	private void scrollImagePreviewToSE() {
		scrollImagePreviewToAngle(3);
	}

	private void scrollImagePreviewToSO() {
		scrollImagePreviewToAngle(4);
	}

	private void sendASCII(int unicode) {
		sendASCII(unicode, false, false);
	}

	private void sendASCII(int unicode, boolean alt, boolean ctrl) {
		// Keys are ignored while the browser is visible.
		if (isBrowserVisible() == false) {
			if (alt) {
				sendAltKey(unicode);
			} else if (ctrl) {
				sendCtrlKey(unicode);
			} else {
				sendChar(unicode);
			}
			showCursor(false);
		}
	}

	private void sendAltKey(int unicode) {
		// An Alt char with no key name falls back to the plain char, while sendCtrlKey drops an
		// unmapped char.
		String keyName = MxKeyboard.getKeyNameForAltChar(unicode);
		if (keyName == null || keyName.equals("")) {
			sendChar(unicode);
		} else {
			sendKey(keyName);
		}
	}

	private void sendArrowMovement(float distanceX, float distanceY) {
		if (MScreen.SEND_KEY_BY_GESTURE) {
			boolean isUp = (distanceY > 0) ? true : false;
			// One arrow per full MScreen.row[1] of distance, with the remainder dropped: distanceY
			// = -75 and a row of 30 send two down arrows, and a move under one row sends nothing.
			// A positive distance means up.
			int push = (int) (Math.abs(distanceY) / MScreen.row[1]);
			for (int i = 0; i < push; i++) {
				if (isUp) {
					sendUpArrow();
				} else {
					sendDownArrow();
				}
			}
		}
	}

	private void sendCtrlKey(int unicode) {
		String keyName = MxKeyboard.getKeyNameForCtrlChar(unicode);
		if (keyName != null && !keyName.equals("")) {
			sendKey(keyName);
		}
	}

	private void sendFile(String filePath) {
		// Null or blank paths are ignored silently.
		if (filePath == null || filePath.trim().length() == 0) {
			return;
		}
		try {
			MimeTypeMap.getSingleton();
			String fileName = new File(filePath).toURI().toURL().toString();
			// The MIME type is taken from the original path's extension, before the file may be
			// copied; the shared URI uses the copied path.
			String ext = MimeTypeMap.getFileExtensionFromUrl(fileName);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			filePath = MParser.copyFileInSdCardIfNecessary(filePath);
			Intent intent = new Intent();
			intent.setType(mimeType);
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
			Intent chooserIntent = Intent.createChooser(intent, "Invia");
			MGlobal.getActivity().startActivity(chooserIntent);
		} catch (Exception e) {
			String msg = e.getMessage() + " (" + e.getClass() + ")";
			MobileDeskApp.showAlert("MobileDesk: " + " Errore interno", msg);
			String log = Log.getStackTraceString(e);
			MGlobal.writeLogAlways(log);
		}
	}

	private void sendFileFromImagePreview() {
		sendFile(m_MImagePreview.getImageFilePath());
	}

	private void sendFunctionKey(int unicode, boolean shift, boolean alt, boolean ctrl) {
		if (unicode >= KeyEvent.KEYCODE_F1 && unicode <= KeyEvent.KEYCODE_F12) {
			if (Build.VERSION.SDK_INT >= 11) {
				// Relies on KEYCODE_F1..F12 being consecutive: F1 + 4 gives "F5". These keycodes
				// exist only from API 11, and a null prefix sends nothing.
				int functionNo = unicode - KeyEvent.KEYCODE_F1 + 1;
				String keyName = "F" + functionNo;
				String prefix = MxKeyboard.getShiftAltCtrlPrefix(shift, alt, ctrl);
				if (prefix != null) {
					keyName = prefix + keyName;
					sendKey(keyName);
				}
			}

		}
	}
}
