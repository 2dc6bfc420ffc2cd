package net.brileria.mobiledesk;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MCanvas extends View {
	static String[] keys;
	
	private int mActiveWindow;
	
	private MDispatcher mDispatcher = null;
	
	private int mOriginX = 0;
	
	private int mOriginY = 0;
	// -------------------------------------------------------------------------
	// Componenti grafici astratti
	// -------------------------------------------------------------------------
	
	private MImagePreview m_MImagePreview;
	private MBrowser m_MBrowser;
	
	private int m_ImagePreviewType;
	
	private ArrayList _activeButtons;
	
	class MagicButtonDescription {
		public String categoria;
		public String corta;
		public String lunga;
		public String codiceClick;
		public String fileImmagine;

		private MagicButtonDescription() {
		}

		public String toDebugString() {
			return "Categoria: " + categoria + ", CodiceClick: " + codiceClick + ", Corta: " + corta + ", Lunga: " + lunga + ", fileImmagine: "
					+ fileImmagine;
		}
		
		@Override
		public String toString() {
			return "Categoria: " + categoria + ", CodiceClick: " + codiceClick + ", Corta: " + corta;
		}
		
		public int getX() {
			// codiceClick holds the row in its first two characters and the column in the next
			// two, so "0512" gives y = 5 and x = 12. Shorter or non-numeric codes make parseInt or
			// substring throw.
			return Integer.parseInt(codiceClick.substring(2, 4));
		}
		
		public int getY() {
			return Integer.parseInt(codiceClick.substring(0, 2));
		}
	}
	
	private ArrayList magicButtons;
	
	private void sendHorizontalArrowMovement(final float dx, final float dy) {
		boolean right = dx > 0;
		
		// Only whole multiples of MScreen.column[1] become keystrokes. With dx = -95 and column[1]
		// = 20 this sends 4 left arrows; moves shorter than one unit send nothing, and dy is
		// ignored.
		int nArrows = (int) (Math.abs(dx) / MScreen.column[1]);

		for (int i = 0; i < nArrows; i++) {
			if (right) {
				sendRightArrowWithoutHideCursor();
			} else {
				sendLeftArrowWithoutHideCursor();
			}
		}
	}
	
	private void sendLeftMouse(final int x, final int y) {
		mDispatcher.sendLeftMouse(x, y);
	}
	
	/**
	 * Id 1 is fixed, so each call replaces the previous notification instead of adding another.
	 */
	static void sendNotification() {
		NotificationManager notificationManager = (NotificationManager) MGlobal.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(android.R.drawable.ic_dialog_alert, "Prova notifica", System.currentTimeMillis());
		Intent notificationIntent = new Intent(MGlobal.getActivity(), MGlobal.getActivity().getClass());
		PendingIntent contentIntent = PendingIntent.getActivity(MGlobal.getActivity(), 0, notificationIntent, 0);
		notification.setLatestEventInfo(MGlobal.getActivity().getApplicationContext(), "Titolo", "testo", contentIntent);
		notificationManager.notify(1, notification);
	}
	
	private void sendPageMovement(final float dx, final float dy) {
		// The direction comes from dx, not dy: a positive dx sends page up.
		boolean up = dx > 0;

		if (!MScreen.SEND_KEY_BY_GESTURE)
			return;
		
		if (up) {
			sendPageUp();
		} else {
			sendPageDown();
		}
	}
	
	private void sendUnicode(final CharSequence s) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			char mCode = MGlobal.convertFromUnicodeToMcode(ch);
			if (MDefine.DEBUG) MGlobal.writeLog("Conversione da Unicode: " + ((int) ch) + " -> " + ((int) mCode));
			// I caratteri con mCode oltre 255 vengono scartati
			if (mCode < 256) {
				sendASCII(mCode);
			}
		}
	}

	private void setButtonsVisible(ArrayList buttons) {
		for (int i = 0; i < buttons.size(); i++) {
			((MButtonDescription) buttons.get(i)).setVisibile(true);
		}
	}
	
	/**
	 * Without passedClass, only fields declared directly on c's runtime class are searched, so
	 * inherited fields are never found. No match is a silent no-op; only the first match is set,
	 * and reflection failures are rethrown unchecked.
	 */
	public static void setFieldValue(Object c, Class passedClass, String fieldName, Object value) {
		Field[] fields = c.getClass().getDeclaredFields();
		if (passedClass != null) {
			fields = passedClass.getDeclaredFields();
		}
		Field field;
		for (int i = 0; i < fields.length; i++) {
			field = fields[i];
			if (field.getName().equals(fieldName)) {
				field.setAccessible(true);
				try {
					field.set(c, value);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				break;
			}
		}
	}
	
	private void setFont() {
	}
	
	private void setImagePreviewToFullScreen() {
		// No reset first, so the full-screen bit is added on top of any zoom bit already set.
		setImagePreviewType(8);
		setLayoutParamsForImagePreview();
	}
	
	private void setImagePreviewToZoomDouble() {
		resetImagePreviewTypeWithoutResetPosition();
		setImagePreviewType(32);
		setLayoutParamsForImagePreview();
	}
	
	private void setImagePreviewToZoomMin() {
		resetImagePreviewTypeWithoutResetPosition();
		setImagePreviewType(16);
		setLayoutParamsForImagePreview();
	}
	
	private void setImagePreviewType(int imagePreviewType) {
		// Bits are only ever OR-ed in here; the zoom setters reset first so that 16 and 32 do not
		// both end up set.
		m_ImagePreviewType |= imagePreviewType;
	}
	
	/**
	 * The layout is applied even with no preview, and visibility is only changed when it differs.
	 */
	private void setImageWindowImagePreview(String name, String filename, int zoom) {
		if (m_MImagePreview != null) {
			m_MImagePreview.loadImageFromFileWithSubsampling(filename);
		}
		if (m_MImagePreview != null) {
			m_MImagePreview.setTitle(name);
		}
		if (m_MImagePreview != null) {
			m_MImagePreview.setZoom(zoom);
		}
		setLayoutParamsForImagePreview();
		if (m_MImagePreview != null && !m_MImagePreview.isVisible()) {
			m_MImagePreview.setVisible(true);
		}
	}
	
	private boolean isKeyPressed = false;
	private boolean isKeyReleased = false;

	/**
	 * The pressed and released flags are always set in opposite states.
	 */
	private void setKeyPressed() {
		this.isKeyPressed = true;
		this.isKeyReleased = false;
	}
	
	private void setKeyReleased() {
		this.isKeyReleased = true;
		this.isKeyPressed = false;
	}
	
	private void setLayoutParamsForBrowser() {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_MBrowser.getLayoutParams();
		layoutParams.gravity = Gravity.TOP;
		
		// Padding must be set before the size is computed, because width and height read
		// getPaddingLeft and getPaddingTop. Adding padding keeps the content area at the bounds
		// size.
		m_MBrowser.setPadding(mOriginX + m_MBrowser.getBoundsX(), mOriginY + m_MBrowser.getBoundsY(), 0, 0);
		
		layoutParams.width = m_MBrowser.getBoundsWidth() + m_MBrowser.getPaddingLeft();
		layoutParams.height = m_MBrowser.getBoundsHeight() + m_MBrowser.getPaddingTop();

		// Negative sizes are clamped because -1 and -2 mean MATCH_PARENT and WRAP_CONTENT to the
		// layout system.
		if (layoutParams.width < 0) {
			layoutParams.width = 0;
		}
		
		if (layoutParams.height < 0) {
			layoutParams.height = 0;
		}
		
		m_MBrowser.setLayoutParams(layoutParams);	
	}
	
	public static void setRightButtonBarVisibilityByOrientation() {
		// In portrait the right bar is INVISIBLE rather than GONE, so it still takes its layout
		// space.
		if (MGlobal.screenWidth > MGlobal.screenHeight) {
			MScreen.getRightButtonView().setVisibility(View.VISIBLE);
		} else {
			MScreen.getRightButtonView().setVisibility(View.INVISIBLE);
		}
	}
	
	private void setTextColorInTitleBar(int color) {
		MobileDeskActivity.m_Activity.setTitleColor(color);
	}
	
	private static void showAD() {
		MGlobal.getActivity().returnToAdView();
	}
	
	private void showActiveFunctionKeys(MenuItem menuItem) {
		SubMenu submenu = menuItem.getSubMenu();
		// The submenu lists the buttons of the active window at the time it opens; null entries
		// are skipped.
		ArrayList activeButtons = buttonStringToList(getWindow(mActiveWindow));
		
		for (int i = 0; i < activeButtons.size(); i++) {
			final MButtonDescription description = (MButtonDescription) activeButtons.get(i);
			if (description != null) {
				MenuItem item = submenu.add(description.getKeyTextForList());
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MGlobal.m_Canvas.sendKeyFromButton(description);
						return true;
					}
				});
			}
		}
	}
	
	private void showActiveFunctionKeys(String tabTitle) {
	}
	
	private void showActiveFunctionKeysInSprixMode(Menu menu) {		
		if (this._activeButtons == null) {
			return;
		}
		
		for (int i = 0; i < this._activeButtons.size(); i++) {
			MButtonDescription description = (MButtonDescription) _activeButtons.get(i);
			// Hidden buttons get no menu entry.
			if (!description.isVisibile()) {
				continue;
			}
 
			// The label is assembled in mcode and converted to Unicode as a whole.
			MenuItem item = menu.add(MGlobal.convertFromMcodeToUnicode(description.corto + " ([" + description.vk_string + "] " + description.lungo + ")"));
			final String functionKey = description.vk_string;
			try {
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MCanvas.this.sendKey(functionKey);
						return true;
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	
	private static void showAliasServerInConfigView() {
		View activeView = MGlobal.getActivity().getContentView(false);
		if (activeView instanceof MDecorationView) {
			View mainView = ((MDecorationView) activeView).getMainView();
			if (mainView instanceof MConfigConnectionView) {
				((MConfigConnectionView) mainView).showAlias(true);
			}
		}
	}
	
	public static void showButtonBarsWithNavigator() {
		MScreen.getButtonView().setVisibility(View.VISIBLE);
		
		setRightButtonBarVisibilityByOrientation();
	}
	
	/**
	 * Each line of the result is the byte count, then Character.getNumericValue (-1 for
	 * non-digits), then the bytes in hex. getBytes uses the default charset, and negative bytes
	 * print sign-extended, e.g. "ffffffc3".
	 */
	private static void showBytesFromStringUsingUTF8() {
		String str = "";
		for (int i = 0; i <= 0xFF; i++) {
			str = str + ((char) i);
		}
		
		String result = "";
		for (int i = 0; i < str.length(); i++) {
			byte[] utf8bytes = ("" + str.charAt(i)).getBytes();
			
			result = result + "\n" + utf8bytes.length;
			result = result + ":" + Character.getNumericValue(str.charAt(i));
			for (int j = 0; j < utf8bytes.length; j++) {
				result = result + " " + Integer.toHexString((int) utf8bytes[j]);
			}
			
		}
		
		MGlobal.application.showInfo("UTF8 Bytes", result);
	}
	
	private void showCellInfo(MWindow mWindow, int column, int row) {
		StringBuffer infoBuffer = new StringBuffer();
		
		if (mWindow != null) {
			infoBuffer.append("Numero finestra = " + mWindow.getNumber() + "\n");
			infoBuffer.append("Tipo finestra = " + mWindow.getTypeForInfo() + "\n");
			infoBuffer.append("Gestore pulsanti = " + mWindow.getFather() + "\n");
			infoBuffer.append("Posizione: (riga = " + mWindow.getColumn() + ", colonna = " + mWindow.getRow() + ")" + "\n");
			infoBuffer.append("Dimensioni: (base = " + mWindow.getColumns() + ", altezza = " + mWindow.getRows() + ")" + "\n");
	
			infoBuffer.append("\n");
			infoBuffer.append("Coordinate: (riga = " + row + ", colonna = " + column + ")" + "\n");	
			infoBuffer.append("\n");

			// Coordinates outside the cell arrays are swallowed, so the dialog then shows only the
			// window details.
			try {
				char ch = mWindow.characters[row][column];
				infoBuffer.append("Carattere: " + (int) ch + " (" + MWindow.getSpecialCharToString(ch) + ")" + "\n");
				infoBuffer.append("Mode: " + mWindow.modes[row][column] + " (" + MWindow.getModeToString(mWindow.modes[row][column]) + ")" + "\n");
				infoBuffer.append("Type: " + mWindow.types[row][column] + " (" + MWindow.getTypeToString(mWindow.types[row][column]) + ")" + "\n");
				infoBuffer.append("Stamp: " + mWindow.stamps[row][column] + "\n");
				
			} catch (Exception e) {
			}
		}
		
		// Shown even when mWindow is null, with an empty text.
		MGlobal.application.showInfo("Informazioni metriche", infoBuffer.toString());
	}
	
	private void showCharacters() {
	}
	
	static void showConsole() {
		MShellView shellView = new MShellView(MGlobal.getActivity().getContentView(true).getContext());
		MGlobal.getActivity().setContentView(shellView, true);
	}
	
	private static void showFontDialog(String menuItemTitle) {
		FontDialog dialog = new FontDialog(MGlobal.getContext(), menuItemTitle);
		dialog.show();
	}	

	private void showFunctionKeys(MenuItem menuItem) {
		SubMenu submenu = menuItem.getSubMenu();
		// The listener reads the static keys at click time, so if keys is replaced after the menu
		// is built, the index refers to the new array.
		for (int i = 0; i < keys.length; i++) {
			MenuItem item = submenu.add(keys[i]);
			try {
				final int keyIndex = i;
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MCanvas.this.sendKey(keys[keyIndex]);
						return true;
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	private void showFunctionKeys(String tabTitle) {
	}
	
	private void showFunctionKeysInSprixMode(Menu menu) {
		// Captures the array reference now, so later reassignment of keys does not change what
		// these items send.
		final String[] functionKeys = keys;
		for (int i = 0; i < functionKeys.length; i++) {
			MenuItem item = menu.add(functionKeys[i]);
			try {
				final int keyIndex = i;
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MCanvas.this.sendKey(functionKeys[keyIndex]);
						return true;
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	private static void showGuiLookAndFeelDialog(String menuItemTitle) {
		LookAndFeelDialog dialog = new LookAndFeelDialog(MGlobal.getContext(), menuItemTitle);
		dialog.show();
	}
	
	private static void showGuiSettings(SubMenu menu) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MGlobal.getContext());

		// The listener picks an action by comparing titles with these strings, so the titles must
		// stay distinct.
		final String[] items = {"Font", "Aspetto interfaccia", "Posizione finestre", "Segui cursore testuale", "Tasti con gesture"};
		
		MenuItem item0 = menu.add(items[0]);
		MenuItem item1 = menu.add(items[1]);
		MenuItem item2 = menu.add(items[2]);
		MenuItem item3 = menu.add(items[3]);
		item3.setCheckable(true);
		item3.setChecked(MScreen.CHANGE_ORIGIN_BY_CARET_POSITION);
		MenuItem item4 = menu.add(items[4]);
		item4.setCheckable(true);
		item4.setChecked(MScreen.SEND_KEY_BY_GESTURE);
			

		try {
			MenuItem.OnMenuItemClickListener click = new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					String value;
					if (item.getTitle().equals(items[0])) {
						showFontDialog(items[0]);
					} else if (item.getTitle().equals(items[1])) {
						showGuiLookAndFeelDialog(items[1]);
					} else if (item.getTitle().equals(items[2])) {
						showModeOnlyAppDialog(items[2]);
					} else if (item.getTitle().equals(items[3])) {
						// Toggles apply immediately and are persisted as "1" or "0" in the
						// MobileDesk section of the INI file.
						MScreen.CHANGE_ORIGIN_BY_CARET_POSITION = !MScreen.CHANGE_ORIGIN_BY_CARET_POSITION;
						value = MScreen.CHANGE_ORIGIN_BY_CARET_POSITION ? "1" : "0";
						MConfigurationFile.putIniString(MGlobal.INIFILE, "MobileDesk", "CHANGE_ORIGIN_BY_CARET", value);
					} else if (item.getTitle().equals(items[4])) {
						MScreen.SEND_KEY_BY_GESTURE = !MScreen.SEND_KEY_BY_GESTURE;
						value = MScreen.SEND_KEY_BY_GESTURE ? "1" : "0";
						MConfigurationFile.putIniString(MGlobal.INIFILE, "MobileDesk", "SEND_KEY_BY_GESTURE", value);
					}
					return true;
				}
			};
			item0.setOnMenuItemClickListener(click);
			item1.setOnMenuItemClickListener(click);
			item2.setOnMenuItemClickListener(click);
			item3.setOnMenuItemClickListener(click);
			item4.setOnMenuItemClickListener(click);
		} catch (Exception e) {
		}
	}
	
	static void showImageContainer() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		
		PackageManager pm = MGlobal.getActivity().getPackageManager();
		List<ResolveInfo> imageContainers = pm.queryIntentActivities(intent, 0);
		
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < imageContainers.size(); i++) {
			ResolveInfo image = imageContainers.get(i);

			String string = "" + image.activityInfo.packageName + "/" + image.activityInfo.name + " ";
			string += "" + image.activityInfo.describeContents();

			// The separator goes only between entries, so there is no leading blank line.
			if (buffer.length() > 0) {
				buffer.append("\n");
			}
			
			buffer.append(string);
		}
		
		String string = buffer.toString();
		string = intent.getType() + " "  + intent.getAction() + "\n" + string;
		MGlobal.application.showAlert("Gestori Immagini", string, false, true, true);
	}
	
	private void showImageInfo(String menuItemTitle) {
		String info = m_MImagePreview.getInfo();
		String name = m_MImagePreview.getTitle();
		MGlobal.application.showInfo(name, info);
	}	
	
	static void showInfo() {
		MInfoDialog dialog = new MInfoDialog(MobileDeskActivity.m_ApplicationContext, true, "Informazioni");
		
		MGlobal.getActivity().showCurrentDialog(dialog);
	}
	
	private void showInfo(String tabTitle) {
		String info = MGlobal.currentSession.getSystemInfo();
		showInternal(tabTitle, info);		
	}
	
	private void showIniFile(String menuItemTitle) {
		
	}
	
	private void showKey(String menuItemTitle) {
		Toast.makeText(MobileDeskActivity.m_ApplicationContext, menuItemTitle, Toast.LENGTH_SHORT).show();
	}
	
	private void showKeyNotHandled(int keyCode) {
		showShortToastMessage("Tasto non gestito: " + keyCode);
	}
	
	private void showLeftMenu() {
		MobileDeskActivity.m_Activity.openOptionsMenu();
	}

	private void showMagicButtons() {
		MButtonBar buttonBar = MScreen.getMagicButtonView();
		int numberOfRows = buttonBar.getNumberOfRowsNotEmpty();
		int buttonBarHeight = buttonBar.getHeightOfRowsNotEmpty();
		int buttonBarY = buttonBar.getHeight() - buttonBarHeight;
		
		int paddingLeft = buttonBar.getPaddingLeft();
		int paddingTop = buttonBar.getPaddingTop();
		int paddingRight = buttonBar.getPaddingRight();
		int paddingBottom = buttonBar.getPaddingBottom();

		int minimumLimitHeight = getLimitHeight();
		int padding = Math.max(buttonBarY, minimumLimitHeight);
		
		// The top padding is cleared and the height set to the non-empty rows, so only those rows
		// take space.
		buttonBar.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
		
		buttonBar.getLayoutParams().height = buttonBarHeight;
		// Passing the modified params back through setLayoutParams is what makes the new height
		// take effect.
		buttonBar.setLayoutParams(buttonBar.getLayoutParams());
		
		buttonBar.setVisibility(View.VISIBLE);
	}

	private void showMagicButtonsForRicercaDocumentale() {
		MButtonBar buttonBar = MScreen.getMagicButtonView();
		int numberOfRows = buttonBar.getNumberOfRowsNotEmpty();

		int buttonBarY = 0;
		// With no non-empty row, one MGlobal.buttonHeight is still kept for the bar.
		if (numberOfRows >= 1) {
			buttonBarY = buttonBar.getHeight() - buttonBar.getHeightOfRowsNotEmpty();
		} else {
			buttonBarY = buttonBar.getHeight() - MGlobal.buttonHeight;
		}

		int paddingLeft = buttonBar.getPaddingLeft();
		int paddingTop = buttonBar.getPaddingTop();
		int paddingRight = buttonBar.getPaddingRight();
		int paddingBottom = buttonBar.getPaddingBottom();

		int minimumLimitHeight = getLimitHeight();
		// The top padding never drops below getLimitHeight().
		int padding = Math.max(buttonBarY, minimumLimitHeight);
		
		buttonBar.setPadding(paddingLeft, padding, paddingRight, paddingBottom);
		
		buttonBar.setVisibility(View.VISIBLE);
	}
	
	private void showMagicKeysInSprixMode(Menu menu) {
		if (magicButtons == null) {
			return;
		}
		
		for (int i = 0; i < magicButtons.size(); i++) {
			final MagicButtonDescription buttonDescription = (MagicButtonDescription) magicButtons.get(i);
			MenuItem item = menu.add(MGlobal.convertFromMcodeToUnicode(buttonDescription.corta));
			try {
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MCanvas.this.sendKeyFromMagicButton(buttonDescription);
						return true;
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	static void showManual() {
		MWebView view = new MWebView(MGlobal.getActivity().getContentView(true).getContext());
		view.setUrl("http://docs.example:12000/manual/index.htm");
		MGlobal.getActivity().setContentView(view, true);
	}

	private static void showModeOnlyAppDialog(String menuItemTitle) {
		ModeOnlyAppDialog modeOnlyAppDialog = new ModeOnlyAppDialog(MGlobal.getContext(), menuItemTitle);
		modeOnlyAppDialog.show();
	}
	
	private void showRightMenu() {
		// A null settings map is passed on as is.
		showRightMenu(null);
	}
	
	private void showRightMenu(HashMap settings) {
		MScreen.getCanvas().setContextMenuType(1);
		MScreen.getCanvas().setContextMenuSettings(settings);
		// The canvas must be registered for a context menu before openContextMenu can show one;
		// type 1 and the settings are set first so that they are in place when the menu is built.
		MobileDeskActivity.m_Activity.registerForContextMenu(MScreen.getCanvas());
		MobileDeskActivity.m_Activity.openContextMenu(MScreen.getCanvas());
	}

	private void showRuntimeEnv(String windowTitle) {
	}

}
