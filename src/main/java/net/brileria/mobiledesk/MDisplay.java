/*
 * Keeps a process-wide, static cache of the current GUI type and theme, loaded from the "Layout"
 * section of the INI file. setGUIFromINI reads both values, forces a new-style type when only the
 * new GUI is allowed, and then fills the cache; every isGui* predicate reads only that cache.
 * Values requested for the next session sit under separate keys, and
 * enableModificheImpostazioniGUI moves them to the permanent keys. enableGuiNew must be called
 * before reading defaults, because the default type depends on that flag.
 */
package net.brileria.mobiledesk;

import java.util.HashMap;

/**
 * Contiene le informazioni relative al Display.
 */
public class MDisplay {

	/**
	 * Type values run from 0 to 5. The GUI_COMPATIBILITY_* constants are group ids used only as
	 * values in the compatibility map, so they are a separate number space even where the numbers
	 * coincide (GUI_CLASSIC and GUI_COMPATIBILITY_NEW are both 1).
	 */
	public static final int GUI_CLASSIC = 1;
	public static final int GUI_COMPATIBILITY_NEW = 1;
	public static final int GUI_COMPATIBILITY_OLD = 2;
	public static final int GUI_NEW_DARK = 3;
	public static final int GUI_NEW_LIGHT = 0;
	public static final int GUI_NEW_MEDIUM_DARK = 5;
	public static final int GUI_NEW_MEDIUM_LIGHT = 4;
	public static final int GUI_THEMES = 2;
	public static final int GUI_UNDEFINED = -1;
	public static final int THEME_UNDEFINED = -1;

	/**
	 * These stay at -1 until setGUIFromINI or a setter runs, so before that every isGui* check
	 * returns false.
	 */
	private static int _currentGuiType = GUI_UNDEFINED; // Cache
	private static int _currentGuiTheme = THEME_UNDEFINED; // Cache

	private static boolean _enableGuiNew = false;
	private static boolean _enableOnlyGuiNew = false;

	/**
	 * Raw map from autoboxed type to group id, filled once by the static block below.
	 */
	private static HashMap  _GUITypeCompatibility = new HashMap();
	static {
		_GUITypeCompatibility.put(GUI_NEW_LIGHT, GUI_COMPATIBILITY_NEW);
		_GUITypeCompatibility.put(GUI_CLASSIC, GUI_COMPATIBILITY_OLD);
		_GUITypeCompatibility.put(GUI_THEMES, GUI_COMPATIBILITY_OLD);
		_GUITypeCompatibility.put(GUI_NEW_DARK, GUI_COMPATIBILITY_NEW);
		_GUITypeCompatibility.put(GUI_NEW_MEDIUM_LIGHT, GUI_COMPATIBILITY_NEW);
		_GUITypeCompatibility.put(GUI_NEW_MEDIUM_DARK, GUI_COMPATIBILITY_NEW);
	}

	/**
	 * Two types are compatible when they map to the same group. GUI_NEW_DARK (3) and
	 * GUI_NEW_MEDIUM_LIGHT (4) both map to 1, giving true; GUI_CLASSIC (1 to 2) against
	 * GUI_NEW_LIGHT (0 to 1) gives false. A type with no entry, such as -1, yields null and
	 * unboxing it throws NullPointerException.
	 */
	public static boolean areGUITypeCompatible(final int type, final int type2) {
		return ((Integer)_GUITypeCompatibility.get(type)).intValue() == ((Integer)_GUITypeCompatibility.get(type2)).intValue();
	}
	
	public static void enableGuiNew(final boolean val) {
		_enableGuiNew = val;
	}

	// Rende definitive le impostazioni grafiche richieste per la nuova sessione
	public static void enableModificheImpostazioniGUI() {

		// A pending type other than -1 becomes the permanent GUIType, and its pending key is
		// overwritten with an empty string. The theme goes through the same steps below.
		int newGUIType = getGUITypeFromINIForNewSession();
		if (newGUIType != GUI_UNDEFINED) {
			MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "GUIType", newGUIType);
			MConfigurationFile.putIniString(MGlobal.INIFILE, "Layout", "GUITypeNewSession", "");
		}

		int newGUITheme = getGUIThemeFromINIForNewSession();
		if (newGUITheme != THEME_UNDEFINED) {
			MConfigurationFile.putIniInt(MGlobal.INIFILE, "Layout", "Theme", newGUITheme);
			MConfigurationFile.putIniString(MGlobal.INIFILE, "Layout", "ThemeNewSession", "");
		}
	}

	public static void enableOnlyGuiNew(final boolean val) {
		_enableOnlyGuiNew = val;
	}

	public static int getCurrentGuiTheme() {
		return _currentGuiTheme;
	}

	/**
	 * Restituisce il tipo di interfaccia grafica attuale.
	 * 
	 * @return Tipo di interfaccia grafica.
	 */
	 static public int getCurrentGuiType() {
		return _currentGuiType;
	}

	/**
	 * Evaluated at call time, so the result follows whatever enableGuiNew last set.
	 */
	public static int getDefaultGUIType() {
		return MDisplay.isGuiNewEnabled() ? GUI_NEW_LIGHT : GUI_CLASSIC;
	}

	public static int getGUIThemeFromINI() {
		return getGUIThemeFromINI(false);
	}

	/**
	 * When the flag is true, a pending new-session theme takes priority. Only if that is undefined
	 * does it fall back to the permanent Theme key, which defaults to MTheme's default.
	 */
	public static int getGUIThemeFromINI(final boolean enableModificheImpostazioniSession) {
		int result = THEME_UNDEFINED;

		if (enableModificheImpostazioniSession) {
			result = getGUIThemeFromINIForNewSession();
		}

		if (result == THEME_UNDEFINED) {
			result = MConfigurationFile.getIniInt(MGlobal.INIFILE, "Layout",
					"Theme", MTheme.getDefaultTheme());
		}

		return result;
	}

	public static int getGUIThemeFromINIForNewSession() {
		return MConfigurationFile.getIniInt(MGlobal.INIFILE,
				"Layout", "ThemeNewSession", THEME_UNDEFINED);
	}

	public static int getGUITypeFromINI() {
		return getGUITypeFromINI(false);
	}

	public static int getGUITypeFromINI(
			final boolean enableModificheImpostazioniSession) {
		int result = GUI_UNDEFINED;

		if (enableModificheImpostazioniSession) {
			result = getGUITypeFromINIForNewSession();
		}

		// Either the flag was false or no pending type exists, so the permanent key is used, with
		// the default type as a fallback.
		if (result == GUI_UNDEFINED) {
			result = MConfigurationFile.getIniInt(MGlobal.INIFILE, "Layout",
					"GUIType", MDisplay.getDefaultGUIType());
		}
		return result;
	}

	public static int getGUITypeFromINIForNewSession() {
		return MConfigurationFile.getIniInt(MGlobal.INIFILE, "Layout",
				"GUITypeNewSession", GUI_UNDEFINED);
	}

	public static boolean isGuiClassic() {
		return getCurrentGuiType() == GUI_CLASSIC;
	}

	static public boolean isGuiNew() {
		return isGuiNewLight() || isGuiNewDark() || isGuiNewMediumLight()
				|| isGuiNewMediumDark();
	}

	public static boolean isGuiNewDark() {
		return getCurrentGuiType() == GUI_NEW_DARK;
	}

	static public boolean isGuiNewEnabled() {
		return _enableGuiNew;
	}

	public static boolean isGuiNewLight() {
		return getCurrentGuiType() == GUI_NEW_LIGHT;
	}
	
	public static boolean isGuiNewMediumDark() {
		return getCurrentGuiType() == GUI_NEW_MEDIUM_DARK;
	}
	
	public static boolean isGuiNewMediumLight() {
		return getCurrentGuiType() == GUI_NEW_MEDIUM_LIGHT;
	}

	static public boolean isGuiOnlyNewEnabled() {
		return _enableOnlyGuiNew;
	}

	public static boolean isGuiThemes() {
		return getCurrentGuiType() == GUI_THEMES;
	}

	/**
	 * Tests the value passed in, not the cache, so it works before the cache is filled.
	 */
	public static boolean isGuiTypeNewStatic(int guiType) {
		return guiType == GUI_NEW_LIGHT || guiType == GUI_NEW_DARK ||
				guiType == GUI_NEW_MEDIUM_LIGHT ||
				guiType == GUI_NEW_MEDIUM_DARK;
	}
	
	public static boolean isTipoIconePerSfondoChiaro() {
		return isGuiNewLight() || isGuiNewMediumLight();
	}

	public static boolean isTipoIconePerSfondoScuro() {
		return isGuiNewDark() || isGuiNewMediumDark();
	}

	static public void setCurrentGuiTheme(final int guiThemeFromINI) {
		_currentGuiTheme = guiThemeFromINI;
	}

	/**
	 * Imposta il tipo di interfaccia grafica.
	 * 
	 * @param guiType
	 *            Tipo di interfaccia grafica.
	 */
	static public void setCurrentGuiType(final int guiType) {
		_currentGuiType = guiType;
	}

	public static void setGUIFromINI() {
		// INIT CACHE: GUI di INI
		int guiType = getGUITypeFromINI();
		// Both reads pass false, so pending new-session values are ignored here.
		int guiTheme = getGUIThemeFromINI();

		MGlobal.writeLog("Update interfaccia grafica: " + guiType + " "
				+ guiTheme);

		// Se GUI non compatibile con visualizzazione nuova allora forza GUI
		// nuova puntuale
		if (MDisplay.isGuiOnlyNewEnabled() && !isGuiTypeNewStatic(guiType)) {
			// When only the new GUI is allowed and INI holds type 1 or 2, GUI_NEW_LIGHT is written
			// back to the INI, and the type is read again so the cache matches what was stored.
			MGlobal.writeLogAlways("Incongruenza GUIType (" + guiType
					+ ") tra valore INI e richiesta SOLO NUOVA GUI)");

			// Forza alla base (persiste)
			MConfigurationFile.putIniInt(MGlobal.INIFILE,
					"Layout", "GUIType",
					GUI_NEW_LIGHT);

			// Riallinea
			guiType = getGUITypeFromINI();
		}

		// Imposta i dati in cache
		MDisplay.setCurrentGuiType(guiType);
		// The cache is written last; the theme is never corrected against the type.
		MDisplay.setCurrentGuiTheme(guiTheme);
	}

}
