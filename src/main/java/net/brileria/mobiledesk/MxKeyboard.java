/*
 * Builds a static table of special keys, each pairing an integer code with a byte sequence, a text
 * description and two flags, and offers static lookups by code or by description. The static
 * initializer fills the code-keyed map first and then derives the description-keyed map from it,
 * so both are ready before any static method can run. A caller can turn a letter pressed with Alt
 * or Ctrl, or a modifier prefix from getShiftAltCtrlPrefix joined to a base name, into a
 * description string and pass it to getBytesFromKeyName to get the bytes to send. Both maps are
 * written only during class initialization, and the methods shown afterwards only read them.
 */
package net.brileria.mobiledesk;

import java.util.HashMap;

/**
 * Holds only static members, so nothing here needs an instance; every lookup goes through the two
 * private maps built in the static block.
 */
public class MxKeyboard {
	
	
	// Virtual Keyboard keys
	public final static String MK_SHOW_VIRTUAL_KEYBOARD_S = "T";
	public final static String MK_SHOW_BUTTONS_S = "P";
	public final static String MK_SHOW_ACTIVE_BUTTONS_S = "AB";
	
	public final static String MK_SHOW_LEFT_MENU_S = "LM";
	public final static String MK_SHOW_MID_MENU_S = "MM";
	public final static String MK_SHOW_RIGHT_MENU_S = "RM";
	
	/**
	 * Negative codes -11 to -16 sit outside every range used by the table entries, and none of
	 * them are stored in _functionKeys, so isKeyCodeDefined returns false for all of them.
	 */
	public final static int MK_SHOW_VIRTUAL_KEYBOARD = -12;
	public final static int MK_SHOW_BUTTONS = -11;
	public final static int MK_SHOW_ACTIVE_BUTTONS = -16;
	
	public final static int MK_SHOW_LEFT_MENU = -13;
	public final static int MK_SHOW_MID_MENU = -14;
	public final static int MK_SHOW_RIGHT_MENU = -15;
	
	/**
	 * These three values are not table entries either. They do not overlap the stored MK_ codes,
	 * which sit at -1, 1 to 26, 501 to 540, 601 to 672 and 701 to 726.
	 */
	public final static int VK_BACKSPACE = 67;
	public final static int VK_TAB = 61;
	public final static int VK_RETURN = 66;
	
	/**
	 * The only negative code that is stored in the table. Its entry has an empty byte array.
	 */
	public final static int MK_CTRL_SPACE = -1;
	
	/**
	 * The Ctrl letter codes run from 1 to 26 in alphabet order. Each table entry sends a single
	 * byte equal to its own code, so MK_CTRL_C = 3 sends {3}.
	 */
	public final static int MK_CTRL_A = 1;
	public final static int MK_CTRL_B = 2;
	public final static int MK_CTRL_C = 3;
	public final static int MK_CTRL_D = 4;
	public final static int MK_CTRL_E = 5;
	public final static int MK_CTRL_F = 6;
	public final static int MK_CTRL_G = 7;
	public final static int MK_CTRL_H = 8;
	public final static int MK_CTRL_I = 9;
	public final static int MK_CTRL_J = 10;
	public final static int MK_CTRL_K = 11;
	public final static int MK_CTRL_L = 12;
	public final static int MK_CTRL_M = 13;
	public final static int MK_CTRL_N = 14;
	public final static int MK_CTRL_O = 15;
	public final static int MK_CTRL_P = 16;
	public final static int MK_CTRL_Q = 17;
	public final static int MK_CTRL_R = 18;
	public final static int MK_CTRL_S = 19;
	public final static int MK_CTRL_T = 20;
	public final static int MK_CTRL_U = 21;
	public final static int MK_CTRL_V = 22;
	public final static int MK_CTRL_W = 23;
	public final static int MK_CTRL_X = 24;
	public final static int MK_CTRL_Y = 25;
	public final static int MK_CTRL_Z = 26;
	
	/**
	 * Each Alt letter code is 700 plus the letter's position in the alphabet. Its table entry
	 * sends two bytes, 0 and then 200 plus that same position, so MK_ALT_C = 703 sends {0, 203}.
	 */
	public final static int MK_ALT_A = 701;
	public final static int MK_ALT_B = 702;
	public final static int MK_ALT_C = 703;
	public final static int MK_ALT_D = 704;
	public final static int MK_ALT_E = 705;
	public final static int MK_ALT_F = 706;
	public final static int MK_ALT_G = 707;
	public final static int MK_ALT_H = 708;
	public final static int MK_ALT_I = 709;
	public final static int MK_ALT_J = 710;
	public final static int MK_ALT_K = 711;
	public final static int MK_ALT_L = 712;
	public final static int MK_ALT_M = 713;
	public final static int MK_ALT_N = 714;
	public final static int MK_ALT_O = 715;
	public final static int MK_ALT_P = 716;
	public final static int MK_ALT_Q = 717;
	public final static int MK_ALT_R = 718;
	public final static int MK_ALT_S = 719;
	public final static int MK_ALT_T = 720;
	public final static int MK_ALT_U = 721;
	public final static int MK_ALT_V = 722;
	public final static int MK_ALT_W = 723;
	public final static int MK_ALT_X = 724;
	public final static int MK_ALT_Y = 725;
	public final static int MK_ALT_Z = 726;
	
	// Arrows keys
	public final static int MK_UP = 512;
	/**
	 * The arrow codes are chained from MK_UP: DOWN is 513, LEFT 514 and RIGHT 515.
	 */
	public final static int MK_DOWN = MK_UP +1;
	public final static int MK_LEFT = MK_DOWN +1;
	public final static int MK_RIGHT = MK_LEFT +1;
	
	/**
	 * The shifted arrows continue the chain at 516 to 519, ending just below the fixed
	 * MK_SH_BACKSPACE at 520. Inserting or reordering an entry in the chain shifts every later
	 * value and can make it collide with the fixed codes that follow.
	 */
	public final static int MK_SH_UP = MK_RIGHT +1;
	public final static int MK_SH_DOWN = MK_SH_UP +1;
	public final static int MK_SH_LEFT = MK_SH_DOWN +1;
	public final static int MK_SH_RIGHT = MK_SH_LEFT +1;
	
	/**
	 * Codes 501 to 511 fill the gap below MK_UP. All stored codes must stay distinct, because they
	 * are HashMap keys and a second put under the same key replaces the earlier entry.
	 */
	public final static int MK_RETURN = 501;
	public final static int MK_BACKSPACE = 502;
	public final static int MK_TAB = 503;
	
	public final static int MK_SH_TAB = 504;
	public final static int MK_ESCAPE = 505;
	
	/**
	 * Together with the blocks above and below, these make the stored codes 501 to 540 contiguous,
	 * with no code used twice.
	 */
	public final static int MK_INS = 506;
	public final static int MK_HOME = 507;
	public final static int MK_CANC = 508;
	public final static int MK_END = 509;
	public final static int MK_PAGEUP = 510;
	public final static int MK_PAGEDOWN = 511;
	
	/**
	 * These three continue directly after MK_SH_RIGHT at 519, so the fixed numbering and the
	 * chained numbering meet with no gap and no overlap.
	 */
	public final static int MK_SH_BACKSPACE = 520;
	public final static int MK_SH_HOME = 521;
	public final static int MK_SH_END = 522;
	
	/**
	 * Cut, copy and paste, like undo and redo below, share their description text with Ctrl letter
	 * entries. Name lookup therefore resolves those strings to the Ctrl letter entries, never to
	 * these codes.
	 */
	public final static int MK_CUT = 523;
	public final static int MK_COPY = 524;
	public final static int MK_PASTE = 525;
	public final static int MK_CTRL_HOME = 526;
	public final static int MK_CTRL_END = 527;
	public final static int MK_SH_CANC = 528;
	public final static int MK_SH_PAGEUP = 529;
	public final static int MK_SH_PAGEDOWN = 530;
	
	public final static int MK_SH_CTRL_HOME = 531;
	public final static int MK_SH_CTRL_END = 532;
	
	public final static int MK_UNDO = 533;
	public final static int MK_REDO = 534;

	/**
	 * Codes 535 to 540 close the 501 to 540 range. The next free code above it is 541, and it
	 * stays free up to 600.
	 */
	public final static int MK_CTRL_UP = 535;
	public final static int MK_CTRL_DOWN = 536;
	public final static int MK_CTRL_LEFT = 537;
	public final static int MK_CTRL_RIGHT = 538;
	public final static int MK_CTRL_PAGEUP = 539;
	public final static int MK_CTRL_PAGEDOWN = 540;
	
	// Function keys
	public final static int MK_F1 = 601;
	/**
	 * Each function-key block is 12 consecutive codes derived from its first member. F1 to F12 are
	 * 601 to 612.
	 */
	public final static int MK_F2 = MK_F1 +1;
	public final static int MK_F3 = MK_F1 +2;
	public final static int MK_F4 = MK_F1 +3;
	public final static int MK_F5 = MK_F1 +4;
	public final static int MK_F6 = MK_F1 +5;
	public final static int MK_F7 = MK_F1 +6;
	public final static int MK_F8 = MK_F1 +7;
	public final static int MK_F9 = MK_F1 +8;
	public final static int MK_F10 = MK_F1 +9;
	public final static int MK_F11 = MK_F1 +10;
	public final static int MK_F12 = MK_F1 +11;
	
	/**
	 * Each block starts one past the previous block's twelfth code. Shift+F1 to Shift+F12 are 613
	 * to 624.
	 */
	public final static int MK_SH_F1 = MK_F12 +1;
	public final static int MK_SH_F2 = MK_SH_F1 +1;
	public final static int MK_SH_F3 = MK_SH_F1 +2;
	public final static int MK_SH_F4 = MK_SH_F1 +3;
	public final static int MK_SH_F5 = MK_SH_F1 +4;
	public final static int MK_SH_F6 = MK_SH_F1 +5;
	public final static int MK_SH_F7 = MK_SH_F1 +6;
	public final static int MK_SH_F8 = MK_SH_F1 +7;
	public final static int MK_SH_F9 = MK_SH_F1 +8;
	public final static int MK_SH_F10 = MK_SH_F1 +9;
	public final static int MK_SH_F11 = MK_SH_F1 +10;
	public final static int MK_SH_F12 = MK_SH_F1 +11;
	
	/**
	 * Ctrl+F1 to Ctrl+F12 are 625 to 636.
	 */
	public final static int MK_CTRL_F1 = MK_SH_F12 +1;
	public final static int MK_CTRL_F2 = MK_CTRL_F1 +1;
	public final static int MK_CTRL_F3 = MK_CTRL_F1 +2;
	public final static int MK_CTRL_F4 = MK_CTRL_F1 +3;
	public final static int MK_CTRL_F5 = MK_CTRL_F1 +4;
	public final static int MK_CTRL_F6 = MK_CTRL_F1 +5;
	public final static int MK_CTRL_F7 = MK_CTRL_F1 +6;
	public final static int MK_CTRL_F8 = MK_CTRL_F1 +7;
	public final static int MK_CTRL_F9 = MK_CTRL_F1 +8;
	public final static int MK_CTRL_F10 = MK_CTRL_F1 +9;
	public final static int MK_CTRL_F11 = MK_CTRL_F1 +10;
	public final static int MK_CTRL_F12 = MK_CTRL_F1 +11;
	
	/**
	 * Alt+F1 to Alt+F12 are 637 to 648.
	 */
	public final static int MK_ALT_F1 = MK_CTRL_F12 +1;
	public final static int MK_ALT_F2 = MK_ALT_F1 +1;
	public final static int MK_ALT_F3 = MK_ALT_F1 +2;
	public final static int MK_ALT_F4 = MK_ALT_F1 +3;
	public final static int MK_ALT_F5 = MK_ALT_F1 +4;
	public final static int MK_ALT_F6 = MK_ALT_F1 +5;
	public final static int MK_ALT_F7 = MK_ALT_F1 +6;
	public final static int MK_ALT_F8 = MK_ALT_F1 +7;
	public final static int MK_ALT_F9 = MK_ALT_F1 +8;
	public final static int MK_ALT_F10 = MK_ALT_F1 +9;
	public final static int MK_ALT_F11 = MK_ALT_F1 +10;
	public final static int MK_ALT_F12 = MK_ALT_F1 +11;
	
	/**
	 * Ctrl+Shift+F1 to Ctrl+Shift+F12 are 649 to 660.
	 */
	public final static int MK_CTRL_SH_F1 = MK_ALT_F12 +1;
	public final static int MK_CTRL_SH_F2 = MK_CTRL_SH_F1 +1;
	public final static int MK_CTRL_SH_F3 = MK_CTRL_SH_F1 +2;
	public final static int MK_CTRL_SH_F4 = MK_CTRL_SH_F1 +3;
	public final static int MK_CTRL_SH_F5 = MK_CTRL_SH_F1 +4;
	public final static int MK_CTRL_SH_F6 = MK_CTRL_SH_F1 +5;
	public final static int MK_CTRL_SH_F7 = MK_CTRL_SH_F1 +6;
	public final static int MK_CTRL_SH_F8 = MK_CTRL_SH_F1 +7;
	public final static int MK_CTRL_SH_F9 = MK_CTRL_SH_F1 +8;
	public final static int MK_CTRL_SH_F10 = MK_CTRL_SH_F1 +9;
	public final static int MK_CTRL_SH_F11 = MK_CTRL_SH_F1 +10;
	public final static int MK_CTRL_SH_F12 = MK_CTRL_SH_F1 +11;
	
	/**
	 * Ctrl+Alt+F1 to Ctrl+Alt+F12 are 661 to 672. The last one stays below MK_ALT_A at 701, which
	 * leaves 28 free codes before a new block would collide with the Alt letters.
	 */
	public final static int MK_CTRL_ALT_F1 = MK_CTRL_SH_F12 +1;
	public final static int MK_CTRL_ALT_F2 = MK_CTRL_ALT_F1 +1;
	public final static int MK_CTRL_ALT_F3 = MK_CTRL_ALT_F1 +2;
	public final static int MK_CTRL_ALT_F4 = MK_CTRL_ALT_F1 +3;
	public final static int MK_CTRL_ALT_F5 = MK_CTRL_ALT_F1 +4;
	public final static int MK_CTRL_ALT_F6 = MK_CTRL_ALT_F1 +5;
	public final static int MK_CTRL_ALT_F7 = MK_CTRL_ALT_F1 +6;
	public final static int MK_CTRL_ALT_F8 = MK_CTRL_ALT_F1 +7;
	public final static int MK_CTRL_ALT_F9 = MK_CTRL_ALT_F1 +8;
	public final static int MK_CTRL_ALT_F10 = MK_CTRL_ALT_F1 +9;
	public final static int MK_CTRL_ALT_F11 = MK_CTRL_ALT_F1 +10;
	public final static int MK_CTRL_ALT_F12 = MK_CTRL_ALT_F1 +11;
	
	// As string constant
	
	
	public final static String MK_CTRL_SPACE_S 	= "Ctrl+Spazio";
	
	/**
	 * These descriptions double as the keys of _functionKeysByName. A caller's string must match
	 * them exactly, including case, the plus signs and any apostrophe, or getBytesFromKeyName
	 * returns null.
	 */
	public final static String MK_RETURN_S		= "Invio";
	public final static String MK_SH_TAB_S 		= "Shift+Tab";
	public final static String MK_TAB_S 		= "Tab";
	public final static String MK_BACKSPACE_S 	= "Backspace";
	public final static String MK_ESCAPE_S		= "Esc";
	public final static String MK_INS_S			= "Ins";
	public final static String MK_HOME_S		= "Home";
	public final static String MK_PAGEUP_S		= "PagSu";
	public final static String MK_PAGEDOWN_S	= "PagGiu'";
	public final static String MK_CANC_S 		= "Canc";
	public final static String MK_END_S 		= "Fine";
	public final static String MK_UP_S 			= "Su";
	public final static String MK_DOWN_S		= "Giu'";
	public final static String MK_LEFT_S 		= "Sinistra";
	public final static String MK_RIGHT_S		= "Destra";
	
	public final static String MK_SH_UP_S 		= "Shift+Su";
	public final static String MK_SH_DOWN_S		= "Shift+Giu'";
	public final static String MK_SH_LEFT_S 	= "Shift+Sinistra";
	public final static String MK_SH_RIGHT_S	= "Shift+Destra";
	public final static String MK_SH_BACKSPACE_S= "Shift+Backspace";
	public final static String MK_SH_HOME_S		= "Shift+Home";
	public final static String MK_SH_END_S		= "Shift+Fine";
	/**
	 * These three texts are identical to MK_CTRL_C_S, MK_CTRL_X_S and MK_CTRL_V_S below.
	 */
	public final static String MK_COPY_S		= "Ctrl+C";
	public final static String MK_CUT_S			= "Ctrl+X";
	public final static String MK_PASTE_S		= "Ctrl+V";
	public final static String MK_CTRL_HOME_S	= "Ctrl+Home";
	public final static String MK_CTRL_END_S	= "Ctrl+Fine";
	public final static String MK_SH_CANC_S		= "Shift+Canc";
	public final static String MK_SH_PAGEUP_S		= "Shift+PagSu";
	public final static String MK_SH_PAGEDOWN_S	= "Shift+PagGiu'";
	
	/**
	 * The modifier order here, Ctrl before Shift, is the same order that getShiftAltCtrlPrefix
	 * produces.
	 */
	public final static String MK_SH_CTRL_HOME_S	= "Ctrl+Shift+Home";
	public final static String MK_SH_CTRL_END_S	= "Ctrl+Shift+Fine";
	
	/**
	 * These texts are identical to MK_CTRL_Z_S and MK_CTRL_Y_S.
	 */
	public final static String MK_UNDO_S		= "Ctrl+Z";
	public final static String MK_REDO_S		= "Ctrl+Y";
	
	/**
	 * Each string is "Ctrl+" followed by an uppercase letter, which is exactly the form
	 * getKeyNameForCtrlChar builds.
	 */
	public final static String MK_CTRL_A_S      = "Ctrl+A";
	public final static String MK_CTRL_B_S      = "Ctrl+B";
	public final static String MK_CTRL_C_S      = "Ctrl+C";
	public final static String MK_CTRL_D_S      = "Ctrl+D";
	public final static String MK_CTRL_E_S      = "Ctrl+E";
	public final static String MK_CTRL_F_S      = "Ctrl+F";
	public final static String MK_CTRL_G_S      = "Ctrl+G";
	public final static String MK_CTRL_H_S      = "Ctrl+H";
	public final static String MK_CTRL_I_S      = "Ctrl+I";
	public final static String MK_CTRL_J_S      = "Ctrl+J";
	public final static String MK_CTRL_K_S      = "Ctrl+K";
	public final static String MK_CTRL_L_S      = "Ctrl+L";
	public final static String MK_CTRL_M_S      = "Ctrl+M";
	public final static String MK_CTRL_N_S      = "Ctrl+N";
	public final static String MK_CTRL_O_S      = "Ctrl+O";
	public final static String MK_CTRL_P_S      = "Ctrl+P";
	public final static String MK_CTRL_Q_S      = "Ctrl+Q";
	public final static String MK_CTRL_R_S      = "Ctrl+R";
	public final static String MK_CTRL_S_S      = "Ctrl+S";
	public final static String MK_CTRL_T_S      = "Ctrl+T";
	public final static String MK_CTRL_U_S      = "Ctrl+U";
	public final static String MK_CTRL_V_S      = "Ctrl+V";
	public final static String MK_CTRL_W_S      = "Ctrl+W";
	public final static String MK_CTRL_X_S      = "Ctrl+X";
	public final static String MK_CTRL_Y_S      = "Ctrl+Y";
	public final static String MK_CTRL_Z_S      = "Ctrl+Z";

	/**
	 * Each string is "Alt+" followed by an uppercase letter, which is exactly the form
	 * getKeyNameForAltChar builds.
	 */
	public final static String MK_ALT_A_S		= "Alt+A";
	public final static String MK_ALT_B_S		= "Alt+B";
	public final static String MK_ALT_C_S		= "Alt+C";
	public final static String MK_ALT_D_S		= "Alt+D";
	public final static String MK_ALT_E_S		= "Alt+E";
	public final static String MK_ALT_F_S		= "Alt+F";
	public final static String MK_ALT_G_S		= "Alt+G";
	public final static String MK_ALT_H_S		= "Alt+H";
	public final static String MK_ALT_I_S		= "Alt+I";
	public final static String MK_ALT_J_S		= "Alt+J";
	public final static String MK_ALT_K_S		= "Alt+K";
	public final static String MK_ALT_L_S		= "Alt+L";
	public final static String MK_ALT_M_S		= "Alt+M";
	public final static String MK_ALT_N_S		= "Alt+N";
	public final static String MK_ALT_O_S		= "Alt+O";
	public final static String MK_ALT_P_S		= "Alt+P";
	public final static String MK_ALT_Q_S		= "Alt+Q";
	public final static String MK_ALT_R_S		= "Alt+R";
	public final static String MK_ALT_S_S		= "Alt+S";
	public final static String MK_ALT_T_S		= "Alt+T";
	public final static String MK_ALT_U_S		= "Alt+U";
	public final static String MK_ALT_V_S		= "Alt+V";
	public final static String MK_ALT_W_S		= "Alt+W";
	public final static String MK_ALT_X_S		= "Alt+X";
	public final static String MK_ALT_Y_S		= "Alt+Y";
	public final static String MK_ALT_Z_S		= "Alt+Z";
	
	/**
	 * Bare names for the function keys. A prefix from getShiftAltCtrlPrefix followed by one of
	 * these gives the strings of the other five blocks; for example (true, false, true) with "F5"
	 * gives "Ctrl+Shift+F5".
	 */
	public final static String MK_F1_S 			= "F1";
	public final static String MK_F2_S 			= "F2";
	public final static String MK_F3_S 			= "F3";
	public final static String MK_F4_S 			= "F4";
	public final static String MK_F5_S 			= "F5";
	public final static String MK_F6_S 			= "F6";
	public final static String MK_F7_S 			= "F7";
	public final static String MK_F8_S 			= "F8";
	public final static String MK_F9_S 			= "F9";
	public final static String MK_F10_S 		= "F10";
	public final static String MK_F11_S 		= "F11";
	public final static String MK_F12_S 		= "F12";
	
	public final static String MK_SH_F1_S 		= "Shift+F1";
	public final static String MK_SH_F2_S 		= "Shift+F2";
	public final static String MK_SH_F3_S 		= "Shift+F3";
	public final static String MK_SH_F4_S 		= "Shift+F4";
	public final static String MK_SH_F5_S 		= "Shift+F5";
	public final static String MK_SH_F6_S 		= "Shift+F6";
	public final static String MK_SH_F7_S 		= "Shift+F7";
	public final static String MK_SH_F8_S 		= "Shift+F8";
	public final static String MK_SH_F9_S 		= "Shift+F9";
	public final static String MK_SH_F10_S 		= "Shift+F10";
	public final static String MK_SH_F11_S 		= "Shift+F11";
	public final static String MK_SH_F12_S 		= "Shift+F12";

	public final static String MK_CTRL_F1_S 		= "Ctrl+F1";
	public final static String MK_CTRL_F2_S 		= "Ctrl+F2";
	public final static String MK_CTRL_F3_S 		= "Ctrl+F3";
	public final static String MK_CTRL_F4_S 		= "Ctrl+F4";
	public final static String MK_CTRL_F5_S 		= "Ctrl+F5";
	public final static String MK_CTRL_F6_S 		= "Ctrl+F6";
	public final static String MK_CTRL_F7_S 		= "Ctrl+F7";
	public final static String MK_CTRL_F8_S 		= "Ctrl+F8";
	public final static String MK_CTRL_F9_S 		= "Ctrl+F9";
	public final static String MK_CTRL_F10_S 		= "Ctrl+F10";
	public final static String MK_CTRL_F11_S 		= "Ctrl+F11";
	public final static String MK_CTRL_F12_S 		= "Ctrl+F12";
	
	public final static String MK_ALT_F1_S 			= "Alt+F1";
	public final static String MK_ALT_F2_S 			= "Alt+F2";
	public final static String MK_ALT_F3_S 			= "Alt+F3";
	public final static String MK_ALT_F4_S 			= "Alt+F4";
	public final static String MK_ALT_F5_S 			= "Alt+F5";
	public final static String MK_ALT_F6_S 			= "Alt+F6";
	public final static String MK_ALT_F7_S 			= "Alt+F7";
	public final static String MK_ALT_F8_S 			= "Alt+F8";
	public final static String MK_ALT_F9_S 			= "Alt+F9";
	public final static String MK_ALT_F10_S 		= "Alt+F10";
	public final static String MK_ALT_F11_S 		= "Alt+F11";
	public final static String MK_ALT_F12_S 		= "Alt+F12";
	
	public final static String MK_CTRL_SH_F1_S 		= "Ctrl+Shift+F1";
	public final static String MK_CTRL_SH_F2_S 		= "Ctrl+Shift+F2";
	public final static String MK_CTRL_SH_F3_S 		= "Ctrl+Shift+F3";
	public final static String MK_CTRL_SH_F4_S 		= "Ctrl+Shift+F4";
	public final static String MK_CTRL_SH_F5_S 		= "Ctrl+Shift+F5";
	public final static String MK_CTRL_SH_F6_S 		= "Ctrl+Shift+F6";
	public final static String MK_CTRL_SH_F7_S 		= "Ctrl+Shift+F7";
	public final static String MK_CTRL_SH_F8_S 		= "Ctrl+Shift+F8";
	public final static String MK_CTRL_SH_F9_S 		= "Ctrl+Shift+F9";
	public final static String MK_CTRL_SH_F10_S 	= "Ctrl+Shift+F10";
	public final static String MK_CTRL_SH_F11_S 	= "Ctrl+Shift+F11";
	public final static String MK_CTRL_SH_F12_S 	= "Ctrl+Shift+F12";
	
	public final static String MK_CTRL_ALT_F1_S 	= "Ctrl+Alt+F1";
	public final static String MK_CTRL_ALT_F2_S 	= "Ctrl+Alt+F2";
	public final static String MK_CTRL_ALT_F3_S 	= "Ctrl+Alt+F3";
	public final static String MK_CTRL_ALT_F4_S 	= "Ctrl+Alt+F4";
	public final static String MK_CTRL_ALT_F5_S 	= "Ctrl+Alt+F5";
	public final static String MK_CTRL_ALT_F6_S 	= "Ctrl+Alt+F6";
	public final static String MK_CTRL_ALT_F7_S 	= "Ctrl+Alt+F7";
	public final static String MK_CTRL_ALT_F8_S 	= "Ctrl+Alt+F8";
	public final static String MK_CTRL_ALT_F9_S 	= "Ctrl+Alt+F9";
	public final static String MK_CTRL_ALT_F10_S 	= "Ctrl+Alt+F10";
	public final static String MK_CTRL_ALT_F11_S 	= "Ctrl+Alt+F11";
	public final static String MK_CTRL_ALT_F12_S 	= "Ctrl+Alt+F12";
	
	/**
	 * These follow the same "Ctrl+" form as the prefix scheme, so getShiftAltCtrlPrefix(false,
	 * false, true) joined to MK_UP_S rebuilds MK_CTRL_UP_S.
	 */
	public final static String MK_CTRL_UP_S 		= "Ctrl+Su";
	public final static String MK_CTRL_DOWN_S 		= "Ctrl+Giu'";
	public final static String MK_CTRL_LEFT_S 		= "Ctrl+Sinistra";
	public final static String MK_CTRL_RIGHT_S 		= "Ctrl+Destra";
	public final static String MK_CTRL_PAGEUP_S 		= "Ctrl+PagSu";
	public final static String MK_CTRL_PAGEDOWN_S 	= "Ctrl+PagGiu'";
	// Special Keys Map
	private static HashMap<Integer, MxKey> _functionKeys;
	// Special keys by description
	private static HashMap<String, MxKey> _functionKeysByName;
	
	static {
		
		// Initialize MK_KEYS here
		
		_functionKeys = new HashMap<Integer, MxKey>();
		
		// Each sequence in this group has three elements. The first two are always 27 and 'k', and
		// the third rises by one per entry, from 1 at Return to 40 at Ctrl+PageDown. Giving a new
		// entry an unused third value keeps every key's bytes distinct.
		_functionKeys.put(MK_RETURN, new MxKey(MK_RETURN, new int[] {27, 'k', 1}, MK_RETURN_S, true, true));
		_functionKeys.put(MK_BACKSPACE, new MxKey(MK_BACKSPACE, new int[] {27, 'k', 2}, MK_BACKSPACE_S, true, true));
		_functionKeys.put(MK_TAB, new MxKey(MK_TAB, new int[] {27, 'k', 3}, MK_TAB_S, true, true));
		_functionKeys.put(MK_SH_TAB, new MxKey(MK_SH_TAB, new int[] {27, 'k', 4}, MK_SH_TAB_S, true, true));
		// Escape is the first entry whose last flag is false. isRepeatable reports that flag back
		// to callers.
		_functionKeys.put(MK_ESCAPE, new MxKey(MK_ESCAPE, new int[] {27, 'k', 5}, MK_ESCAPE_S, true, false));
		
		// The repeatable flag varies within this group. Canc, PageUp and PageDown are true, while
		// Ins, Home and End are false.
		_functionKeys.put(MK_INS, new MxKey(MK_INS, new int[] {27, 'k', 6}, MK_INS_S, true, false));
		_functionKeys.put(MK_HOME, new MxKey(MK_HOME, new int[] {27, 'k', 7}, MK_HOME_S, true, false));
		_functionKeys.put(MK_CANC, new MxKey(MK_CANC, new int[] {27, 'k', 8}, MK_CANC_S, true, true));
		_functionKeys.put(MK_END, new MxKey(MK_END, new int[] {27, 'k', 9}, MK_END_S, true, false));
		_functionKeys.put(MK_PAGEUP, new MxKey(MK_PAGEUP, new int[] {27, 'k', 10}, MK_PAGEUP_S, true, true));
		_functionKeys.put(MK_PAGEDOWN, new MxKey(MK_PAGEDOWN, new int[] {27, 'k', 11}, MK_PAGEDOWN_S, true, true));
		
		// All arrow entries, with or without Shift or Ctrl, are marked repeatable.
		_functionKeys.put(MK_UP, new MxKey(MK_UP, new int[] {27, 'k', 12}, MK_UP_S, true, true));
		_functionKeys.put(MK_DOWN, new MxKey(MK_DOWN, new int[] {27, 'k', 13}, MK_DOWN_S, true, true));
		_functionKeys.put(MK_LEFT, new MxKey(MK_LEFT, new int[] {27, 'k', 14}, MK_LEFT_S, true, true));
		_functionKeys.put(MK_RIGHT, new MxKey(MK_RIGHT, new int[] {27, 'k', 15}, MK_RIGHT_S, true, true));
		
		_functionKeys.put(MK_SH_UP, new MxKey(MK_SH_UP, new int[] {27, 'k', 16}, MK_SH_UP_S, true, true));
		_functionKeys.put(MK_SH_DOWN, new MxKey(MK_SH_DOWN, new int[] {27, 'k', 17}, MK_SH_DOWN_S, true, true));
		_functionKeys.put(MK_SH_LEFT, new MxKey(MK_SH_LEFT, new int[] {27, 'k', 18}, MK_SH_LEFT_S, true, true));
		_functionKeys.put(MK_SH_RIGHT, new MxKey(MK_SH_RIGHT, new int[] {27, 'k', 19}, MK_SH_RIGHT_S, true, true));
		
		_functionKeys.put(MK_SH_BACKSPACE, new MxKey(MK_SH_BACKSPACE, new int[] {27, 'k', 20}, MK_SH_BACKSPACE_S, true, true));
		_functionKeys.put(MK_SH_HOME, new MxKey(MK_SH_HOME, new int[] {27, 'k', 21}, MK_SH_HOME_S, true, true));
		_functionKeys.put(MK_SH_END, new MxKey(MK_SH_END, new int[] {27, 'k', 22}, MK_SH_END_S, true, true));
		
		// Cut, copy, paste, Ctrl+Home/End, Ctrl+Shift+Home/End, undo and redo are all
		// non-repeatable. The Shift variants of Canc, PageUp and PageDown keep the repeatable
		// flag.
		_functionKeys.put(MK_CUT, new MxKey(MK_CUT, new int[] {27, 'k', 23}, MK_CUT_S, true, false));
		_functionKeys.put(MK_COPY, new MxKey(MK_COPY, new int[] {27, 'k', 24}, MK_COPY_S, true, false));
		_functionKeys.put(MK_PASTE, new MxKey(MK_PASTE, new int[] {27, 'k', 25}, MK_PASTE_S, true, false));
		_functionKeys.put(MK_CTRL_HOME, new MxKey(MK_CTRL_HOME, new int[] {27, 'k', 26}, MK_CTRL_HOME_S, true, false));
		_functionKeys.put(MK_CTRL_END, new MxKey(MK_CTRL_END, new int[] {27, 'k', 27}, MK_CTRL_END_S, true, false));
		_functionKeys.put(MK_SH_CANC, new MxKey(MK_SH_CANC, new int[] {27, 'k', 28}, MK_SH_CANC_S, true, true));
		_functionKeys.put(MK_SH_PAGEUP, new MxKey(MK_SH_PAGEUP, new int[] {27, 'k', 29}, MK_SH_PAGEUP_S, true, true));
		_functionKeys.put(MK_SH_PAGEDOWN, new MxKey(MK_SH_PAGEDOWN, new int[] {27, 'k', 30}, MK_SH_PAGEDOWN_S, true, true));
		
		_functionKeys.put(MK_SH_CTRL_HOME, new MxKey(MK_SH_CTRL_HOME, new int[] {27, 'k', 31}, MK_SH_CTRL_HOME_S, true, false));
		_functionKeys.put(MK_SH_CTRL_END, new MxKey(MK_SH_CTRL_END, new int[] {27, 'k', 32}, MK_SH_CTRL_END_S, true, false));
		_functionKeys.put(MK_UNDO, new MxKey(MK_UNDO, new int[] {27, 'k', 33}, MK_UNDO_S, true, false));
		_functionKeys.put(MK_REDO, new MxKey(MK_REDO, new int[] {27, 'k', 34}, MK_REDO_S, true, false));
		
		_functionKeys.put(MK_CTRL_UP, new MxKey(MK_CTRL_UP, new int[] {27, 'k', 35}, MK_CTRL_UP_S, true, true));
		_functionKeys.put(MK_CTRL_DOWN, new MxKey(MK_CTRL_DOWN, new int[] {27, 'k', 36}, MK_CTRL_DOWN_S, true, true));
		_functionKeys.put(MK_CTRL_LEFT, new MxKey(MK_CTRL_LEFT, new int[] {27, 'k', 37}, MK_CTRL_LEFT_S, true, true));
		_functionKeys.put(MK_CTRL_RIGHT, new MxKey(MK_CTRL_RIGHT, new int[] {27, 'k', 38}, MK_CTRL_RIGHT_S, true, true));
		_functionKeys.put(MK_CTRL_PAGEUP, new MxKey(MK_CTRL_PAGEUP, new int[] {27, 'k', 39}, MK_CTRL_PAGEUP_S, true, true));
		_functionKeys.put(MK_CTRL_PAGEDOWN, new MxKey(MK_CTRL_PAGEDOWN, new int[] {27, 'k', 40}, MK_CTRL_PAGEDOWN_S, true, true));
		
		// From here the third element is given as a character. 'e' is 101 and '~' is 126 in ASCII,
		// and the numeric values that follow continue at 127. The third element therefore rises by
		// one across all 72 function-key entries, from 101 at F1 to 172 at Ctrl+Alt+F12.
		_functionKeys.put(MK_F1, new MxKey(MK_F1, new int[] {27, 'k', 'e'}, MK_F1_S, true, false));
		_functionKeys.put(MK_F2, new MxKey(MK_F2, new int[] {27, 'k', 'f'}, MK_F2_S, true, false));
		_functionKeys.put(MK_F3, new MxKey(MK_F3, new int[] {27, 'k', 'g'}, MK_F3_S, true, false));
		_functionKeys.put(MK_F4, new MxKey(MK_F4, new int[] {27, 'k', 'h'}, MK_F4_S, true, false));
		_functionKeys.put(MK_F5, new MxKey(MK_F5, new int[] {27, 'k', 'i'}, MK_F5_S, true, false));
		_functionKeys.put(MK_F6, new MxKey(MK_F6, new int[] {27, 'k', 'j'}, MK_F6_S, true, false));
		_functionKeys.put(MK_F7, new MxKey(MK_F7, new int[] {27, 'k', 'k'}, MK_F7_S, true, false));
		_functionKeys.put(MK_F8, new MxKey(MK_F8, new int[] {27, 'k', 'l'}, MK_F8_S, true, false));
		_functionKeys.put(MK_F9, new MxKey(MK_F9, new int[] {27, 'k', 'm'}, MK_F9_S, true, false));
		_functionKeys.put(MK_F10, new MxKey(MK_F10, new int[] {27, 'k', 'n'}, MK_F10_S, true, false));
		_functionKeys.put(MK_F11, new MxKey(MK_F11, new int[] {27, 'k', 'o'}, MK_F11_S, true, false));
		_functionKeys.put(MK_F12, new MxKey(MK_F12, new int[] {27, 'k', 'p'}, MK_F12_S, true, false));
		
		_functionKeys.put(MK_SH_F1, new MxKey(MK_SH_F1, new int[] {27, 'k', 'q'}, MK_SH_F1_S, true, false));
		_functionKeys.put(MK_SH_F2, new MxKey(MK_SH_F2, new int[] {27, 'k', 'r'}, MK_SH_F2_S, true, false));
		_functionKeys.put(MK_SH_F3, new MxKey(MK_SH_F3, new int[] {27, 'k', 's'}, MK_SH_F3_S, true, false));
		_functionKeys.put(MK_SH_F4, new MxKey(MK_SH_F4, new int[] {27, 'k', 't'}, MK_SH_F4_S, true, false));
		_functionKeys.put(MK_SH_F5, new MxKey(MK_SH_F5, new int[] {27, 'k', 'u'}, MK_SH_F5_S, true, false));
		_functionKeys.put(MK_SH_F6, new MxKey(MK_SH_F6, new int[] {27, 'k', 'v'}, MK_SH_F6_S, true, false));
		_functionKeys.put(MK_SH_F7, new MxKey(MK_SH_F7, new int[] {27, 'k', 'w'}, MK_SH_F7_S, true, false));
		_functionKeys.put(MK_SH_F8, new MxKey(MK_SH_F8, new int[] {27, 'k', 'x'}, MK_SH_F8_S, true, false));
		_functionKeys.put(MK_SH_F9, new MxKey(MK_SH_F9, new int[] {27, 'k', 'y'}, MK_SH_F9_S, true, false));
		_functionKeys.put(MK_SH_F10, new MxKey(MK_SH_F10, new int[] {27, 'k', 'z'}, MK_SH_F10_S, true, false));
		_functionKeys.put(MK_SH_F11, new MxKey(MK_SH_F11, new int[] {27, 'k', '{'}, MK_SH_F11_S, true, false));
		_functionKeys.put(MK_SH_F12, new MxKey(MK_SH_F12, new int[] {27, 'k', '|'}, MK_SH_F12_S, true, false));
		
		_functionKeys.put(MK_CTRL_F1, new MxKey(MK_CTRL_F1, new int[] {27, 'k', '}'}, MK_CTRL_F1_S, true, false));
		_functionKeys.put(MK_CTRL_F2, new MxKey(MK_CTRL_F2, new int[] {27, 'k', '~'}, MK_CTRL_F2_S, true, false));
		// From this entry the third element exceeds 126. The values are stored as int, so up to
		// 172 they are kept as written; a Java byte holds at most 127, and casting a larger value
		// to byte gives a negative number.
		_functionKeys.put(MK_CTRL_F3, new MxKey(MK_CTRL_F3, new int[] {27, 'k', 127}, MK_CTRL_F3_S, true, false));
		_functionKeys.put(MK_CTRL_F4, new MxKey(MK_CTRL_F4, new int[] {27, 'k', 128}, MK_CTRL_F4_S, true, false));
		_functionKeys.put(MK_CTRL_F5, new MxKey(MK_CTRL_F5, new int[] {27, 'k', 129}, MK_CTRL_F5_S, true, false));
		_functionKeys.put(MK_CTRL_F6, new MxKey(MK_CTRL_F6, new int[] {27, 'k', 130}, MK_CTRL_F6_S, true, false));
		_functionKeys.put(MK_CTRL_F7, new MxKey(MK_CTRL_F7, new int[] {27, 'k', 131}, MK_CTRL_F7_S, true, false));
		_functionKeys.put(MK_CTRL_F8, new MxKey(MK_CTRL_F8, new int[] {27, 'k', 132}, MK_CTRL_F8_S, true, false));
		_functionKeys.put(MK_CTRL_F9, new MxKey(MK_CTRL_F9, new int[] {27, 'k', 133}, MK_CTRL_F9_S, true, false));
		_functionKeys.put(MK_CTRL_F10, new MxKey(MK_CTRL_F10, new int[] {27, 'k', 134}, MK_CTRL_F10_S, true, false));
		_functionKeys.put(MK_CTRL_F11, new MxKey(MK_CTRL_F11, new int[] {27, 'k', 135}, MK_CTRL_F11_S, true, false));
		_functionKeys.put(MK_CTRL_F12, new MxKey(MK_CTRL_F12, new int[] {27, 'k', 136}, MK_CTRL_F12_S, true, false));
		
		_functionKeys.put(MK_ALT_F1, new MxKey(MK_ALT_F1, new int[] {27, 'k', 137}, MK_ALT_F1_S, true, false));
		_functionKeys.put(MK_ALT_F2, new MxKey(MK_ALT_F2, new int[] {27, 'k', 138}, MK_ALT_F2_S, true, false));
		_functionKeys.put(MK_ALT_F3, new MxKey(MK_ALT_F3, new int[] {27, 'k', 139}, MK_ALT_F3_S, true, false));
		_functionKeys.put(MK_ALT_F4, new MxKey(MK_ALT_F4, new int[] {27, 'k', 140}, MK_ALT_F4_S, true, false));
		_functionKeys.put(MK_ALT_F5, new MxKey(MK_ALT_F5, new int[] {27, 'k', 141}, MK_ALT_F5_S, true, false));
		_functionKeys.put(MK_ALT_F6, new MxKey(MK_ALT_F6, new int[] {27, 'k', 142}, MK_ALT_F6_S, true, false));
		_functionKeys.put(MK_ALT_F7, new MxKey(MK_ALT_F7, new int[] {27, 'k', 143}, MK_ALT_F7_S, true, false));
		_functionKeys.put(MK_ALT_F8, new MxKey(MK_ALT_F8, new int[] {27, 'k', 144}, MK_ALT_F8_S, true, false));
		_functionKeys.put(MK_ALT_F9, new MxKey(MK_ALT_F9, new int[] {27, 'k', 145}, MK_ALT_F9_S, true, false));
		_functionKeys.put(MK_ALT_F10, new MxKey(MK_ALT_F10, new int[] {27, 'k', 146}, MK_ALT_F10_S, true, false));
		_functionKeys.put(MK_ALT_F11, new MxKey(MK_ALT_F11, new int[] {27, 'k', 147}, MK_ALT_F11_S, true, false));
		_functionKeys.put(MK_ALT_F12, new MxKey(MK_ALT_F12, new int[] {27, 'k', 148}, MK_ALT_F12_S, true, false));
		
		_functionKeys.put(MK_CTRL_SH_F1, new MxKey(MK_CTRL_SH_F1, new int[] {27, 'k', 149}, MK_CTRL_SH_F1_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F2, new MxKey(MK_CTRL_SH_F2, new int[] {27, 'k', 150}, MK_CTRL_SH_F2_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F3, new MxKey(MK_CTRL_SH_F3, new int[] {27, 'k', 151}, MK_CTRL_SH_F3_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F4, new MxKey(MK_CTRL_SH_F4, new int[] {27, 'k', 152}, MK_CTRL_SH_F4_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F5, new MxKey(MK_CTRL_SH_F5, new int[] {27, 'k', 153}, MK_CTRL_SH_F5_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F6, new MxKey(MK_CTRL_SH_F6, new int[] {27, 'k', 154}, MK_CTRL_SH_F6_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F7, new MxKey(MK_CTRL_SH_F7, new int[] {27, 'k', 155}, MK_CTRL_SH_F7_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F8, new MxKey(MK_CTRL_SH_F8, new int[] {27, 'k', 156}, MK_CTRL_SH_F8_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F9, new MxKey(MK_CTRL_SH_F9, new int[] {27, 'k', 157}, MK_CTRL_SH_F9_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F10, new MxKey(MK_CTRL_SH_F10, new int[] {27, 'k', 158}, MK_CTRL_SH_F10_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F11, new MxKey(MK_CTRL_SH_F11, new int[] {27, 'k', 159}, MK_CTRL_SH_F11_S, true, false));
		_functionKeys.put(MK_CTRL_SH_F12, new MxKey(MK_CTRL_SH_F12, new int[] {27, 'k', 160}, MK_CTRL_SH_F12_S, true, false));
		
		_functionKeys.put(MK_CTRL_ALT_F1, new MxKey(MK_CTRL_ALT_F1, new int[] {27, 'k', 161}, MK_CTRL_ALT_F1_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F2, new MxKey(MK_CTRL_ALT_F2, new int[] {27, 'k', 162}, MK_CTRL_ALT_F2_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F3, new MxKey(MK_CTRL_ALT_F3, new int[] {27, 'k', 163}, MK_CTRL_ALT_F3_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F4, new MxKey(MK_CTRL_ALT_F4, new int[] {27, 'k', 164}, MK_CTRL_ALT_F4_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F5, new MxKey(MK_CTRL_ALT_F5, new int[] {27, 'k', 165}, MK_CTRL_ALT_F5_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F6, new MxKey(MK_CTRL_ALT_F6, new int[] {27, 'k', 166}, MK_CTRL_ALT_F6_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F7, new MxKey(MK_CTRL_ALT_F7, new int[] {27, 'k', 167}, MK_CTRL_ALT_F7_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F8, new MxKey(MK_CTRL_ALT_F8, new int[] {27, 'k', 168}, MK_CTRL_ALT_F8_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F9, new MxKey(MK_CTRL_ALT_F9, new int[] {27, 'k', 169}, MK_CTRL_ALT_F9_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F10, new MxKey(MK_CTRL_ALT_F10, new int[] {27, 'k', 170}, MK_CTRL_ALT_F10_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F11, new MxKey(MK_CTRL_ALT_F11, new int[] {27, 'k', 171}, MK_CTRL_ALT_F11_S, true, false));
		_functionKeys.put(MK_CTRL_ALT_F12, new MxKey(MK_CTRL_ALT_F12, new int[] {27, 'k', 172}, MK_CTRL_ALT_F12_S, true, false));
		
		// Each Ctrl letter entry sends one byte equal to its code, and none are repeatable.
		_functionKeys.put(MK_CTRL_A, new MxKey(MK_CTRL_A, new int[] {1}, MK_CTRL_A_S, true, false));
		_functionKeys.put(MK_CTRL_B, new MxKey(MK_CTRL_B, new int[] {2}, MK_CTRL_B_S, true, false));
		_functionKeys.put(MK_CTRL_C, new MxKey(MK_CTRL_C, new int[] {3}, MK_CTRL_C_S, true, false));
		_functionKeys.put(MK_CTRL_D, new MxKey(MK_CTRL_D, new int[] {4}, MK_CTRL_D_S, true, false));
		_functionKeys.put(MK_CTRL_E, new MxKey(MK_CTRL_E, new int[] {5}, MK_CTRL_E_S, true, false));
		_functionKeys.put(MK_CTRL_F, new MxKey(MK_CTRL_F, new int[] {6}, MK_CTRL_F_S, true, false));
		_functionKeys.put(MK_CTRL_G, new MxKey(MK_CTRL_G, new int[] {7}, MK_CTRL_G_S, true, false));
		_functionKeys.put(MK_CTRL_H, new MxKey(MK_CTRL_H, new int[] {8}, MK_CTRL_H_S, true, false));
		_functionKeys.put(MK_CTRL_I, new MxKey(MK_CTRL_I, new int[] {9}, MK_CTRL_I_S, true, false));
		_functionKeys.put(MK_CTRL_J, new MxKey(MK_CTRL_J, new int[] {10}, MK_CTRL_J_S, true, false));
		_functionKeys.put(MK_CTRL_K, new MxKey(MK_CTRL_K, new int[] {11}, MK_CTRL_K_S, true, false));
		_functionKeys.put(MK_CTRL_L, new MxKey(MK_CTRL_L, new int[] {12}, MK_CTRL_L_S, true, false));
		_functionKeys.put(MK_CTRL_M, new MxKey(MK_CTRL_M, new int[] {13}, MK_CTRL_M_S, true, false));
		_functionKeys.put(MK_CTRL_N, new MxKey(MK_CTRL_N, new int[] {14}, MK_CTRL_N_S, true, false));
		_functionKeys.put(MK_CTRL_O, new MxKey(MK_CTRL_O, new int[] {15}, MK_CTRL_O_S, true, false));
		_functionKeys.put(MK_CTRL_P, new MxKey(MK_CTRL_P, new int[] {16}, MK_CTRL_P_S, true, false));
		_functionKeys.put(MK_CTRL_Q, new MxKey(MK_CTRL_Q, new int[] {17}, MK_CTRL_Q_S, true, false));
		_functionKeys.put(MK_CTRL_R, new MxKey(MK_CTRL_R, new int[] {18}, MK_CTRL_R_S, true, false));
		_functionKeys.put(MK_CTRL_S, new MxKey(MK_CTRL_S, new int[] {19}, MK_CTRL_S_S, true, false));
		_functionKeys.put(MK_CTRL_T, new MxKey(MK_CTRL_T, new int[] {20}, MK_CTRL_T_S, true, false));
		_functionKeys.put(MK_CTRL_U, new MxKey(MK_CTRL_U, new int[] {21}, MK_CTRL_U_S, true, false));
		_functionKeys.put(MK_CTRL_V, new MxKey(MK_CTRL_V, new int[] {22}, MK_CTRL_V_S, true, false));
		_functionKeys.put(MK_CTRL_W, new MxKey(MK_CTRL_W, new int[] {23}, MK_CTRL_W_S, true, false));
		_functionKeys.put(MK_CTRL_X, new MxKey(MK_CTRL_X, new int[] {24}, MK_CTRL_X_S, true, false));
		_functionKeys.put(MK_CTRL_Y, new MxKey(MK_CTRL_Y, new int[] {25}, MK_CTRL_Y_S, true, false));
		_functionKeys.put(MK_CTRL_Z, new MxKey(MK_CTRL_Z, new int[] {26}, MK_CTRL_Z_S, true, false));
		
		// Each Alt letter entry sends a leading 0 and then 200 plus the letter's position, so
		// MK_ALT_Z = 726 sends {0, 226}.
		_functionKeys.put(MK_ALT_A, new MxKey(MK_ALT_A, new int[] {0, 201}, MK_ALT_A_S, true, false));
		_functionKeys.put(MK_ALT_B, new MxKey(MK_ALT_B, new int[] {0, 202}, MK_ALT_B_S, true, false));
		_functionKeys.put(MK_ALT_C, new MxKey(MK_ALT_C, new int[] {0, 203}, MK_ALT_C_S, true, false));
		_functionKeys.put(MK_ALT_D, new MxKey(MK_ALT_D, new int[] {0, 204}, MK_ALT_D_S, true, false));
		_functionKeys.put(MK_ALT_E, new MxKey(MK_ALT_E, new int[] {0, 205}, MK_ALT_E_S, true, false));
		_functionKeys.put(MK_ALT_F, new MxKey(MK_ALT_F, new int[] {0, 206}, MK_ALT_F_S, true, false));
		_functionKeys.put(MK_ALT_G, new MxKey(MK_ALT_G, new int[] {0, 207}, MK_ALT_G_S, true, false));
		_functionKeys.put(MK_ALT_H, new MxKey(MK_ALT_H, new int[] {0, 208}, MK_ALT_H_S, true, false));
		_functionKeys.put(MK_ALT_I, new MxKey(MK_ALT_I, new int[] {0, 209}, MK_ALT_I_S, true, false));
		_functionKeys.put(MK_ALT_J, new MxKey(MK_ALT_J, new int[] {0, 210}, MK_ALT_J_S, true, false));
		_functionKeys.put(MK_ALT_K, new MxKey(MK_ALT_K, new int[] {0, 211}, MK_ALT_K_S, true, false));
		_functionKeys.put(MK_ALT_L, new MxKey(MK_ALT_L, new int[] {0, 212}, MK_ALT_L_S, true, false));
		_functionKeys.put(MK_ALT_M, new MxKey(MK_ALT_M, new int[] {0, 213}, MK_ALT_M_S, true, false));
		_functionKeys.put(MK_ALT_N, new MxKey(MK_ALT_N, new int[] {0, 214}, MK_ALT_N_S, true, false));
		_functionKeys.put(MK_ALT_O, new MxKey(MK_ALT_O, new int[] {0, 215}, MK_ALT_O_S, true, false));
		_functionKeys.put(MK_ALT_P, new MxKey(MK_ALT_P, new int[] {0, 216}, MK_ALT_P_S, true, false));
		_functionKeys.put(MK_ALT_Q, new MxKey(MK_ALT_Q, new int[] {0, 217}, MK_ALT_Q_S, true, false));
		_functionKeys.put(MK_ALT_R, new MxKey(MK_ALT_R, new int[] {0, 218}, MK_ALT_R_S, true, false));
		_functionKeys.put(MK_ALT_S, new MxKey(MK_ALT_S, new int[] {0, 219}, MK_ALT_S_S, true, false));
		_functionKeys.put(MK_ALT_T, new MxKey(MK_ALT_T, new int[] {0, 220}, MK_ALT_T_S, true, false));
		_functionKeys.put(MK_ALT_U, new MxKey(MK_ALT_U, new int[] {0, 221}, MK_ALT_U_S, true, false));
		_functionKeys.put(MK_ALT_V, new MxKey(MK_ALT_V, new int[] {0, 222}, MK_ALT_V_S, true, false));
		_functionKeys.put(MK_ALT_W, new MxKey(MK_ALT_W, new int[] {0, 223}, MK_ALT_W_S, true, false));
		_functionKeys.put(MK_ALT_X, new MxKey(MK_ALT_X, new int[] {0, 224}, MK_ALT_X_S, true, false));
		_functionKeys.put(MK_ALT_Y, new MxKey(MK_ALT_Y, new int[] {0, 225}, MK_ALT_Y_S, true, false));
		_functionKeys.put(MK_ALT_Z, new MxKey(MK_ALT_Z, new int[] {0, 226}, MK_ALT_Z_S, true, false));

		// This is the only entry whose first flag is false, and the only one with an empty byte
		// array. getBytesFromKeyName(MK_CTRL_SPACE_S) therefore returns a zero-length array, not
		// null.
		_functionKeys.put(MK_CTRL_SPACE, new MxKey(MK_CTRL_SPACE, new int[] {}, MK_CTRL_SPACE_S, false, false));		
		
		// Index keys by description; on duplicates the lowest code wins
		_functionKeysByName = new HashMap<String, MxKey>();
		// HashMap iteration order is not specified, so the key set is copied to an array and each
		// entry is fetched back by its key.
		Object[] keyArray = _functionKeys.keySet().toArray();
		for(int i=0; i<keyArray.length; i++) {
			
			MxKey key = _functionKeys.get((Integer)keyArray[i]);		
			MxKey existingKey = _functionKeysByName.get(key.getDescription());
			// The lowest-code rule makes the result independent of iteration order. For "Ctrl+C",
			// both MK_CTRL_C (3) and MK_COPY (524) qualify, and 3 wins whichever is seen first, so
			// that name maps to bytes {3}. The same holds for Ctrl+X (24 over 523), Ctrl+V (22
			// over 525), Ctrl+Z (26 over 533) and Ctrl+Y (25 over 534).
			if ( existingKey == null)
				_functionKeysByName.put(key.getDescription(), key);
			else if ( key._code < existingKey._code )
				_functionKeysByName.put(key.getDescription(), key);
		}
	}
	
	/**
	 * One table entry. Its fields are public and not final, and both maps hold the same instances,
	 * so a change made through one lookup shows up in every later lookup by code or by name.
	 */
	public  static class MxKey {
		
		/**
		 * Equal to the key the entry is stored under. The static initializer compares it to choose
		 * among entries that share a description.
		 */
		public int _code;
		/**
		 * The sequence to send. In the table built here it is never null, but it can be empty, as
		 * for Ctrl+Space.
		 */
		public int[] _bytes;
		public String _description;
		/**
		 * Has no getter, so it is read directly. It is true for every entry except Ctrl+Space.
		 */
		public boolean _isServerSide;
		/**
		 * The value returned by isRepeatable. It is true for arrows, page keys, Return, Tab,
		 * Backspace, Canc and their listed Shift/Ctrl variants, and false for the rest.
		 */
		public boolean _isRepeatable;
		
		/**
		 * Stores the arguments as given. The bytes array is kept by reference, not copied.
		 */
		public MxKey(int code, int[] bytes, String description, boolean isServerSide, boolean isRepeatable) {
			
			_code = code;
			_bytes = bytes;
			_description = description;
			_isServerSide = isServerSide;
			_isRepeatable = isRepeatable;
		}
		
		/**
		 * Returns the stored array itself, so a caller that writes into it changes the bytes every
		 * later caller gets for this key.
		 */
		public int[] getBytes() {
			return _bytes;
		}
		
		public String getDescription() {
			return _description;
		}
		
		public boolean isRepeatable() {
			return _isRepeatable;
		}
	}
	
	/**
	 * Looks up the name with an exact, case-sensitive match on the description. For
	 * "Ctrl+Shift+F5" it returns {27, 'k', 153}, for "Ctrl+C" it returns {3}, and an unknown or
	 * null name returns null.
	 */
	public static int[] getBytesFromKeyName(String name) {
		
		MxKey key = _functionKeysByName.get(name);
		if ( key != null )
			return key.getBytes();
		else
			return null;
	}
	
	/**
	 * Accepts only ASCII letters, codes 65 to 90 and 97 to 122. A lowercase letter is upper-cased,
	 * so both 'a' (97) and 'A' (65) give "Alt+A", which matches MK_ALT_A_S. Any other value
	 * returns an empty string, never null.
	 */
	public static String getKeyNameForAltChar(int charValue) {
		
		String keyCode = "";
		
		// The range test runs before the cast to char, so digits, punctuation and non-ASCII
		// letters never reach toUpperCase and fall through to the empty result.
		if ( (charValue>=97 && charValue<=122) || (charValue>=65 && charValue<=90) ) {
			
			char upperCaseVal = Character.toUpperCase((char)charValue);
			keyCode = "Alt+" + upperCaseVal;
		}
		
		return keyCode;
	}
	
	/**
	 * Works like getKeyNameForAltChar but with the "Ctrl+" prefix. For example, 'c' gives
	 * "Ctrl+C", and getBytesFromKeyName then returns {3} from MK_CTRL_C rather than the MK_COPY
	 * entry.
	 */
	public static String getKeyNameForCtrlChar(int charValue) {
		
		String keyCode = "";
		
		if ( (charValue>=97 && charValue<=122) || (charValue>=65 && charValue<=90) ) {
			
			char upperCaseVal = Character.toUpperCase((char)charValue);
			keyCode = "Ctrl+" + upperCaseVal;
		}
		
		return keyCode;
	}
	
	/**
	 * Returns an empty string for an unknown code, whereas getMxKeyFromKeyCode returns null. For
	 * example, 603 (MK_F3) gives "F3", and 673 gives "".
	 */
	public static String getKeyNameFromKeyCode(int keyCode) {
		
		String name = "";
		
		// The int argument is autoboxed to Integer to match the map's key type.
		MxKey key = _functionKeys.get(keyCode);
		if ( key != null )
			name = key.getDescription(); 
		
		return name;
	}
	
	/**
	 * Returns the shared entry, or null when the code is not in the table. Callers must test for
	 * null or check isKeyCodeDefined first.
	 */
	public static MxKey getMxKeyFromKeyCode(int keyCode) {
		
		return _functionKeys.get(keyCode);
	}
	
	/**
	 * Builds the modifier text in the same order the descriptions use, with Ctrl first and then
	 * Shift or Alt. The if/else chain covers all eight flag combinations.
	 */
	public static String getShiftAltCtrlPrefix(boolean isShift, boolean isAlt, boolean isCtrl) {
		
		String prefix = null;
		
		// Shift together with Alt, with or without Ctrl, returns null because no stored
		// description contains both Shift and Alt. Callers must test for null before
		// concatenating, because Java string concatenation turns null into the text "null".
		if ( (isShift && isAlt && isCtrl) ||
			 (isShift && isAlt && !isCtrl )) 	 {
			
			// Shift+Alt combinations have no prefix
			prefix = null;
		}
		else if ( isShift && !isAlt && isCtrl ) {
			
			// Ctrl before Shift matches descriptions such as "Ctrl+Shift+F1" and
			// "Ctrl+Shift+Home".
			prefix = "Ctrl+" + "Shift+";
		}		
		else if ( isShift && !isAlt && !isCtrl ) {
			
			prefix = "Shift+";
		}
		else if ( !isShift && isAlt && isCtrl ) {
			
			// Ctrl before Alt matches the "Ctrl+Alt+F1" to "Ctrl+Alt+F12" descriptions.
			prefix = "Ctrl+" + "Alt+";
		}		
		else if ( !isShift && isAlt && !isCtrl ) {
			
			prefix = "Alt+";
		}
		else if ( !isShift && !isAlt && isCtrl ) {
			
			prefix = "Ctrl+";
		}
		else if ( !isShift && !isAlt && !isCtrl ) {
			
			// With no modifiers the prefix is empty, so prefix + "F1" is just "F1", which matches
			// MK_F1_S.
			prefix = "";
		}
		
		// Every branch assigns a value, so null comes back only from the Shift+Alt branch.
		return prefix;
	}
	
	/**
	 * Returns true exactly for codes entered in the static initializer. For example, 501 and 672
	 * give true, while 673, the VK_ values and the MK_SHOW_ codes give false.
	 */
	public static boolean isKeyCodeDefined(int keyCode) {
		
		return _functionKeys.get(keyCode) != null;
	}
	
}
