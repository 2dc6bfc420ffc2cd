/*
 * Holds the shared numeric codes for escape commands, window types, attribute bits, remote
 * categories and colours, along with a few folder names and static predicates that classify an
 * escape type or test attribute bits. The class has no state and cannot be created; callers read
 * its constants directly and pass an int to a predicate. isTA, isM and isP each match a fixed set
 * of numbers in a switch. The IS_AVE_* checks mask an attribute word with a single flag. The
 * edit-layout checks also read MGlobal.NUOVI_AVE_MONMULTIRIGA, which chooses between two ways of
 * reading the same bits.
 */
package net.brileria.mobiledesk;

public class MCommonDefine {
	/**
	 * The private constructor blocks instantiation, so every member is reached through the class
	 * name.
	 */
	private MCommonDefine() {
		super();
	}

	// /////////////////////////////////////////////
	// Pass
	public static final int ESC_OPENPASS = 0;
	/**
	 * Codes are numbered within each group, so the same number comes back in other groups: 1 is
	 * also ESC_SETTA_PULSANTI_MAGIC, ESC_GF_ESDIR, ESC_STP_AP and ESC_SER_AP, and a number alone
	 * does not identify one constant.
	 */
	public static final int ESC_CLOSEPASS = 1;
	public static final int ESC_OPENMODULO = 2;
	public static final int ESC_ACQUIFILE = 37;
	public static final int ESC_SET_TEMA = 93;

	public static final int ESC_GETDISP_ACQFILECLIENT = 52;
	public static final int ESC_ACQFILECLIENT = 53;
	public static final int ESC_GETHANDLE = 60;
	public static final int ESC_SCRIVI_INI = 51;
	public static final int ESC_LEGGI_INI = 50;
	public static final int ESC_EXEFILE = 32;
	public static final int ESC_EXECOMM = 36;
	/**
	 * ESC_RICHIESTA_NOMI_LOGIN and ESC_GETFILE both equal 33, so one switch cannot give them
	 * separate case labels; two labels with the same constant value do not compile in Java.
	 */
	public static final int ESC_RICHIESTA_NOMI_LOGIN = 33;
	public static final int ESC_GETFILE = 33;
	public static final int ESC_SENDFILE_AP = 31;
	public static final int ESC_SENDFILE_AC = 38;
	public static final int ESC_SENDFILE_CH = 39;
	public static final int ESC_EXE_PXRS = 35;

	// Pass Grafico
	public static final int ESC_RIAVVIO = 20;
	public static final int ESC_SYSTEM = 18;
	public static final int ESC_BARRADISTATO = 9;
	public static final int ESC_IMGFINESTRAGRAFICA = 89;
	public static final int ESC_ATTRAVA = 12;
	public static final int ESC_AZZATTRAVA = 13;
	public static final int ESC_SETATTRAVA = 14;

	public static final int ESC_MEX_INTERNO = 16;
	public static final int ESC_MEX_SI_NO = 25;

	public static final int ESC_SETFIN = 6;
	public static final int ESC_SETFOCUSFIN = 3;
	public static final int ESC_VISCURSORE = 8;
	public static final int ESC_MVCURS = 30;

	public static final int ESC_COLORE = 7;
	public static final int ESC_SINC_VIDEO = 29;
	public static final int ESC_IMG_SFONDO = 86;

	public static final int ESC_SETTA_PULSANTI_MAGIC = 1;
	public static final int ESC_SETTA_STORICO_PULSANTI_MAGIC = 2;
	public static final int ESC_MANUALE_F1 = 15;
	public static final int ESC_SETTITOLO_APPLICAZIONE = 11;

	// gestione file
	public static final int ESC_GF_ESDIR = 1;
	public static final int ESC_GF_CRDIR = 2;
	public static final int ESC_GF_LSDIR = 3;
	public static final int ESC_GF_STAT = 4;
	public static final int ESC_GF_ESFILE = 5;
	public static final int ESC_GF_CRFILE = 6;
	public static final int ESC_GF_RMFILE = 7;
	public static final int ESC_GF_RMDIR = 8;
	public static final int ESC_GF_TESTFILE = 9;
	public static final int ESC_GF_LSDRIVES = 10;
	public static final int ESC_GF_DIRREALE = 11;
	public static final int ESC_GF_CPFILE = 12;

	// stampa
	public static final int ESC_STP_EFONT = 52;

	/**
	 * The print codes are not contiguous: 1 to 8 and 10 are used, then 30, 31, 51 and 52, which is
	 * ESC_STP_EFONT above.
	 */
	public static final int ESC_STP_AP = 1;
	public static final int ESC_STP_DFS = 2;
	public static final int ESC_STP_WRITE = 3;
	public static final int ESC_STP_CH = 10;

	public static final int ESC_STP_LINE = 8;
	public static final int ESC_STP_IMG = 4;
	public static final int ESC_STP_TXT = 6;
	public static final int ESC_STP_BCODE = 5;
	public static final int ESC_STP_WIN = 7;
	public static final int ESC_STP_SEQ = 31;
	public static final int ESC_STP_ESTP = 51;
	public static final int ESC_STP_FILE = 30;

	// seriale
	public static final int ESC_SER_AP = 1;
	public static final int ESC_SER_LEG = 2;
	public static final int ESC_SER_SCR = 3;
	public static final int ESC_SER_CH = 4;

	public static final int ESC_APFIN = 4;
	public static final int ESC_CHFIN = 5;
	public static final int ESC_IDPRODOTTO = 22;

	public static final int ESC_IDPRODOTTO_FLAG = 34;
	public static final int ESC_VARCOLORE = 28;
	public static final int ESC_RIAPFIN = 25;
	public static final int ESC_CHECKFILE = 30;
	public static final int ESC_CLIPBOARD = 31;
	public static final int ESC_DATIRIGAFIN = 26;

	public static final int ESC_SHMEM_AP = 23;
	public static final int ESC_SHMEM_CH = 24;

	// Diversi
	// ESC_CURSES
	public static final int ESC_CURSES = 84;
	public static final int ESC_CURSES_FINE_AGGIORNAMENTO = 1;
	public static final int ESC_CURSES_APERTURA_FINESTRE = 0xFE;
	public static final int ESC_CURSES_SCRITTURA_FINESTRA = 0xFF;

	/**
	 * Shares the value 85 with ESC_SET_RIGAMSG, so any code that dispatches on the number handles
	 * both in the same way.
	 */
	public static final int ESC_RESET_TERMINALE_VIDEO = 85;

	public static final int ESC_TERMINALE = 80;
	public static final int ESC_AZZTAST = 81;

	public static final int ESC_SET_RIGAMSG = 85;

	public static final int ESC_DISVID = 10;

	public static final int ESC_RIDISEGNO = 27;

	public static final int ESC_BEEP = 82;
	public static final int ESC_STRINGA = 83;

	public static final int ESC_MODIFICA_SFONDO_FINESTRA = 91;
	public static final int ESC_MODIFICA_IDFINESTRA = 90;
	public static final int ESC_MODIFICA_ADVFINESTRA = 92;

	/**
	 * 0x20 is 32 in decimal, the same number as ESC_EXEFILE.
	 */
	public static final int ESC_NOTIFICA_VERSIONI = 0x20;

	/**
	 * Shares 89 with ESC_IMGFINESTRAGRAFICA, in the same way that ESC_START_INPUTCAMPO below
	 * shares 91 with ESC_MODIFICA_SFONDO_FINESTRA.
	 */
	public static final int ESC_MODIFICA_TIPO_FINESTRA = 89;
	public static final int ESC_MODIFICA_TITOLO_FINESTRA = 88;
	public static final int ESC_MODIFICA_PULSANTI_FINESTRA = 87;

	public static final int ESC_START_INPUTCAMPO = 91;

	// //////////////////////////////////////////

	// Pass Interni

	public static final int INDICEFIN_MENU = 0;
	public static final int INDICEFIN_AIUTO = 4;
	public static final int INDICEFIN_BASE = 1;
	public static final int INDICEFIN_FIN = 2;
	public static final int INDICEFIN_COMBOBOX = 3;
	public static final int NUM_INDICEFIN = 5;

	public static final int MXWEBAPP_INTEGRATA_VISIBILE = 1;
	public static final int MXWEBAPP_INTEGRATA_NASCOSTA = 2;
	public static final int MXWEBAPP_INTEGRATA_BACKGROUND = 3;

	public static final int MXWEBAPP_BACKGROUND_AVVIATA = 1;

	public static final int MXWEBAPP_ESEGUICMD_FINE_LAVORO = 6;
	public static final int MXWEBAPP_ESEGUICMD_TASTO_PREDEFINITO = 7;
	public static final int MXWEBAPP_ESEGUICMD_SRVRICHIESTA = 30;

	public static final int MAXNFIN = 25;

	// /////////////////////////////////////////////
	// AVE_X
	public static final int AVE_PROPORZIONALE = 4;
	public static final int AVE_CAMBIO_ZONA_MOUSE = 1024;
	public static final int AVE_CHARSET_UI = 64;

	/**
	 * Unlike the AVE_ bits, the AVA_ values are plain enumerated codes, and several are not powers
	 * of two (3, 5, 7, 9). Compare them with == rather than with a bit mask.
	 */
	public final static int AVA_ICONAMENU = 2;

	public final static int AVA_ELENCO = 4;
	public final static int AVA_FSEZ_AID = 23;
	public final static int AVA_FSEZ_AIS = 22;
	public final static int AVA_FSEZ_ASD = 21;
	public final static int AVA_FSEZ_ASS = 20;

	public final static int AVA_FRDES = 17;
	public final static int AVA_FRSIN = 16;
	public final static int AVA_FRGIU = 15;
	public final static int AVA_FRSU = 14;
	public final static int AVA_FINCR = 13;
	public final static int AVA_FAID = 12;
	public final static int AVA_FAIS = 11;
	public final static int AVA_FASD = 10;
	public final static int AVA_FASS = 9;
	public final static int AVA_FVERT = 8;
	public final static int AVA_FORI = 7;
	public final static int AVA_FGIU = 6;
	public final static int AVA_FSU = 5;

	public final static int AVA_FSEZ_ORISUP = 1;
	public final static int AVA_FSEZ_ORIINF = 3;
	public final static int AVA_FSEZ_VERTS = 18;
	public final static int AVA_FSEZ_VERTD = 19;
	public final static int AVA_FSEZ_ORII = 26;
	public final static int AVA_FSEZ_ORII_S = 28;
	public final static int AVA_FSEZ_ORII_D = 29;
	public static final int AVA_FDX = 25;
	public static final int AVA_FSX = 24;

	// //////////////////////////////////////////////////////
	public static final String DIR_CLIENT_ICONE_IMG = "imgvideo";
	public static final String DIR_CLIENT_ICONE_ICONEPIASTRELLE = "iconemenu";
	public static final String DIR_CLIENT_ICONE_ICONEVIDEO_CHIARE = "iconevideo_chiare";
	public static final String DIR_CLIENT_ICONE_ICONEVIDEO_SCURE = "iconevideo_scure";
	public static final String DIR_CLIENT_ICONE_ICONEMAGIC = "iconemagic";

	public static final int AVA_ICONAVIDEO = 27;

	/**
	 * The border styles are numbered 1 to 4 and are separate codes, not bits.
	 */
	public static final int FBORDO_NORMALE = 1;
	public static final int FBORDO_RIQUADRO = 2;
	public static final int FBORDO_TITOLO = 3;
	public static final int FBORDO_NASCOSTO = 4;

	/**
	 * The TIPOFIN_ numbers match the INDICEFIN_ numbers: menu 0, base 1, fin 2, combobox 3, aiuto
	 * 4. A window type can therefore double as its index without any mapping.
	 */
	public static final int TIPOFIN_MENU = 0;
	public static final int TIPOFIN_BASE = 1;
	public static final int TIPOFIN_FIN = 2;
	public static final int TIPOFIN_COMBOBOX = 3;
	public static final int TIPOFIN_AIUTO = 4;

	/**
	 * Text forms of the five TIPOFIN_ numbers, in the same order.
	 */
	public static final String TIPOFIN_MENU_S = "FMENU";
	public static final String TIPOFIN_BASE_S = "FBASE";
	public static final String TIPOFIN_FIN_S = "FFIN";
	public static final String TIPOFIN_COMBOBOX_S = "FCOMBO";
	public static final String TIPOFIN_AIUTO_S = "FAIUTO";

	public static final int AVE_MONIN = 1;
	public static final int AVE_MONIN_SEL = 2;
	public static final int AVE_MONFLAG = 256;
	public static final int AVE_MONMULTIRIGA = 32;
	public static final int AVE_SOTTOLINEATO = 512;
	/**
	 * Shares bit 32 with AVE_MONMULTIRIGA, so a word with that bit set counts as both. This is why
	 * the edit-layout checks below treat bit 32 differently depending on the flag.
	 */
	public static final int AVE_NOBORDOSOPRA = 32;
	// se attivo, non si deve vedere il bordo sotto
	public static final int AVE_NOBORDOSOTTO = 4096;
	public static final int AVE_DESTRA = 16;
	public static final int AVE_CENTRO = 8;
	public static final int AVE_CLICK = 128;
	public static final int AVE_ICONA_DISABILITATA = 2048;

	// //////////////////////////////////////////////////////
	// TREMOTE

	public static final int TREMOTE_CATEGORIA_MAGIC = 118;
	public static final int TREMOTE_CATEGORIA_RISPOSTA = 127;
	public static final int TREMOTE_CATEGORIA_FTP = 4;
	public static final int TREMOTE_CATEGORIA_VARIE = 1;
	public static final int TREMOTE_CATEGORIA_TASTIERA = 12;
	public static final int TREMOTE_CATEGORIA_PRINTER = 5;
	public static final int TREMOTE_CATEGORIA_SERIALE = 6;
	public static final int TREMOTE_CATEGORIA_AGGIORNAMENTO_MXI = 7;
	public static final int TREMOTE_CATEGORIA_VIDEO = 3;
	public static final int TREMOTE_CATEGORIA_ASSISTENZA_REMOTA = 9;
	public static final int TREMOTE_CATEGORIA_ASSISTENZA_SERVERDB = 110;
	public static final int TREMOTE_CATEGORIA_AMMINISTRAZIONE = 2;

	// per TREMOTE_CATEGORIA_VARIE_X
	public static final int MX_SYSINFO = 20;

	public static final int MX_ACKNOWLEDGE = 30;
	public static final int MX_PING = 2;

	public static final int MX_PING_ON = 38;

	public static final int MX_HELLO = 11;
	public static final int MX_GETTONE_SESSIONE = 4;
	public static final int MX_GETTONE_RESUSCITA = 5;
	public static final int MX_GETTONE_CANCELLA = 6;
	public static final int MX_GETTONE_NOTIFICAIDENTITA = 7;
	public static final int MX_STATO_SOSPESO_ON = 8;

	public static final int MX_STATO_SOSPESO_OFF = 9;

	public static final int MX_LOGIN_PASSWORD = 10;

	public static final int MX_PX_QUIT = 3;
	public static final int MX_FINE_LAVORO = 14;
	public static final int MX_NOME_SESSIONE_LAVORO = 22;

	public static final int MX_FTPSTRT_REQUEST = 29;

	public static final int MX_SRV_STARTSTOP = 28;

	public static final int MX_FTPSTOP = 31;
	public static final int MX_REMSPXSTOP = 32;
	public static final int MX_LEGGI_ID_ASS_REMOTA = 23;
	public static final int MX_SRV_INCOMING = 24;
	public static final int MX_LOGIN_SI_NO = 33;
	public static final int MX_VIETA_SOSPENSIONE = 36;
	public static final int MX_MDI_BROADCAST = 41;
	public static final int MX_NOTIFICA_PID = 35;
	public static final int MX_RICHIESTA_STATO_SOSPESO = 15;
	public static final int MX_RICHIESTA_DISCONNETTI_CLIENT = 16;

	public static final int MX_ASS_CONSOLE = 25;
	public static final int MX_SOSPENDI_NO = 26;
	public static final int MX_VISUALIZZA_VIDEO = 37;
	public static final int MX_MXRS_TERMINATO = 39;
	public static final int MX_SESSIONE_IDCORNICE = 42;

	public static final int MX_CONVALIDA_SESSIONI = 12;
	/** Nel caso sia previsto la riconvalida della sessione */
	public static final String MX_CONVALIDA_SESSIONI_RIPRISTINABILE = "SI!";
	/**
	 * All three session-validation markers are exactly three characters long.
	 */
	public static final String MX_CONVALIDA_SESSIONI_RIPRISTINATA = "NO!";
	public static final String MX_CONVALIDA_SESSIONI_DA_CANCELLARE = "DEL";
	public static final int MX_RICHIESTA_FINE_LAVORO = 40;

	public static final int MX_PX_QUIT_EXT = 34;
	/**
	 * These server-DB assistance codes use 1 to 3, the same numbers as ESC_CLOSEPASS,
	 * ESC_OPENMODULO and several other constants.
	 */
	public static final int MX_ASSISTENZA_SERVERDB_ABIL = 1;
	public static final int MX_ASSISTENZA_SERVERDB_INFO = 2;
	public static final int MX_ASSISTENZA_SERVERDB_RESETERROR = 3;

	public static final int CARATTERE_USCITA_LOOP = 201;

	// //////////////////////////////////////////////////////
	// Colori
	public static final int CBAR = 85;
	public static final int CBOT = 3;
	public static final int CBOTDISABIL = 15;
	public static final int CDESMON = 6;
	public static final int CDISABIL = 13;
	public static final int CDISABIL_APP = 20;
	public static final int CEVIDENZIATO = 8;
	public static final int CHINT = 2;
	public static final int CHINT_APP = 19;
	public static final int CLINK = 11;
	public static final int CLINKDISABIL = 16;
	public static final int CMENU = 90;
	public static final int CMON = 5;
	public static final int CMONDISABIL = 10;
	public static final int CMONPLACEHOLDER = 12;
	public static final int CNOBAR = 87;
	public static final int CNOMENU = 92;
	public static final int CNORM = 1;
	public static final int CNORM_APP = 18;
	public static final int CPNOBAR = 89;
	public static final int CPNOMENU = 94;
	public static final int CPNOMENU2 = 96;
	public static final int CPSIBAR = 88;
	public static final int CPSIMENU = 93;
	public static final int CPSIMENU2 = 95;
	public static final int CPUNT = 4;
	public static final int CPUNTDISABIL = 14;
	public static final int CSIBAR = 86;
	public static final int CSIMENU = 91;
	public static final int CTITCOL = 9;
	public static final int CTITSEZ = 17;
	public static final int CVTIT = 128;

	/**
	 * Returns true only for 27 and 28 and false for every other value. Both of these numbers are
	 * also accepted by isM.
	 */
	public static boolean isTA(int tipoEsc) {
		boolean result = false;

		switch (tipoEsc) {
		case 27:
		case 28:

			result = true;
			break;

		}

		return result;
	}

	/**
	 * Accepts 10, 12, 14 to 16, 20 to 22 and 24 to 28, and returns false for everything else. For
	 * example, 11, 13 and 23 all give false. No value accepted here is accepted by isP.
	 */
	public static boolean isM(int tipoEsc) {
		boolean result = false;
		switch (tipoEsc) {
		case 10:
		case 12:
		case 14:
		case 15:
		case 16:
		case 20:
		case 21:
		case 22:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
			result = true;
			break;
		}

		return result;
	}

	/**
	 * Accepts 17 to 19, 23, 29 and 30, and returns false otherwise, including for negative numbers
	 * and zero.
	 */
	public static boolean isP(int tipoEsc) {
		boolean result = false;

		switch (tipoEsc) {
		case 17:
		case 18:
		case 19:
		case 23:
		case 29:
		case 30:
			result = true;
			break;

		}

		return result;
	}

	// //////////////////////////////////////////////////
	// AVE-MONITOR INPUT
	public static boolean IS_AVE_MONIN(int attributo) {
		boolean result = false;

		// Because AVE_MONIN is the single bit 1, the mask gives either 0 or 1. For example,
		// attributo 3 gives 3 & 1 = 1, which is true, while attributo 2 gives 0, which is false.
		result = AVE_MONIN == (attributo & AVE_MONIN);

		return result;
	}

	public static boolean IS_AVE_MONIN_SEL(int attributo) {
		boolean result = false;

		result = AVE_MONIN_SEL == (attributo & AVE_MONIN_SEL);

		return result;
	}

	public static boolean IS_AVE_PROPORZIONALE(int attributo) {
		boolean result = false;

		result = AVE_PROPORZIONALE == (attributo & AVE_PROPORZIONALE);

		return result;
	}

	public static boolean IS_AVE_MONFLAG(int attributo) {
		boolean result = false;

		result = AVE_MONFLAG == (attributo & AVE_MONFLAG);

		return result;
	}

	public static boolean IS_AVE_CAMBIO_ZONA_MOUSE(int attributo) {
		boolean result = false;

		// The mask isolates bit 1024. For example, 1056 (1024 + 32) gives 1024, which is true,
		// whatever the other bits are.
		result = AVE_CAMBIO_ZONA_MOUSE == (attributo & AVE_CAMBIO_ZONA_MOUSE);

		return result;
	}

	public static boolean IS_AVE_CHARSET_UI(int attributo) {
		boolean result = false;

		result = AVE_CHARSET_UI == (attributo & AVE_CHARSET_UI);

		return result;
	}

	public static boolean IS_AVE_SHIFT_F2(int attributo) {
		boolean result = false;

		return result;
	}

	public static boolean IS_AVE_SHIFT(int attributo) {
		boolean result = false;

		return result;
	}

	public static boolean IS_AVE_SOTTOLINEATO(int attributo) {
		boolean result = false;

		result = AVE_SOTTOLINEATO == (attributo & AVE_SOTTOLINEATO);

		return result;
	}

	public static boolean IS_AVE_CLICK(int attributo) {
		boolean result = false;

		// For example, attributo 160 (128 + 32) gives true here, while IS_AVE_CENTRO gives false
		// for the same word, because bit 8 is clear.
		result = AVE_CLICK == (attributo & AVE_CLICK);

		return result;
	}

	public static boolean IS_AVE_DESTRA(int attributo) {
		boolean result = false;

		result = AVE_DESTRA == (attributo & AVE_DESTRA);

		return result;
	}

	public static boolean IS_AVE_CENTRO(int attributo) {
		boolean result = false;

		result = AVE_CENTRO == (attributo & AVE_CENTRO);

		return result;
	}

	/**
	 * Decides whether an attribute word marks an edit field. In the new layout, bit 32 or bit 4096
	 * is enough. In the legacy layout, only bit 32 counts. For example, 4096 alone gives true when
	 * the flag is on and false when it is off.
	 */
	public static boolean IS_AVE_EDIT(int attributo) {
		boolean result = false;

		// MGlobal.NUOVI_AVE_MONMULTIRIGA is read on every call, so switching the flag changes the
		// result for the same attribute word.
		if (MGlobal.NUOVI_AVE_MONMULTIRIGA) {
			result = (MCommonDefine.AVE_MONMULTIRIGA == (attributo & MCommonDefine.AVE_MONMULTIRIGA))
					|| (MCommonDefine.AVE_NOBORDOSOTTO == (attributo & MCommonDefine.AVE_NOBORDOSOTTO));
		} else {
			result = MCommonDefine.AVE_MONMULTIRIGA == (attributo & MCommonDefine.AVE_MONMULTIRIGA);
		}

		return result;
	}

	public static boolean IS_AVE_ICONA_DISABILITATA(int attributo) {
		boolean result = false;

		result = AVE_ICONA_DISABILITATA == (attributo & AVE_ICONA_DISABILITATA);

		return result;
	}

	/**
	 * Returns true when the word describes the upper part of an edit field.
	 */
	public static boolean IS_AVE_EDIT_SOPRA(int attributo) {
		boolean result = false;

		if (MGlobal.NUOVI_AVE_MONMULTIRIGA) {
			// New layout: bit 4096 must be set and bit 32 must be clear. Worked cases: 4096 gives
			// true, 4128 (4096 + 32) gives false, and 32 gives false.
			result = (MCommonDefine.AVE_NOBORDOSOTTO == (attributo & MCommonDefine.AVE_NOBORDOSOTTO))
					&& (MCommonDefine.AVE_NOBORDOSOPRA != (attributo & MCommonDefine.AVE_NOBORDOSOPRA));
		} else {
			// Legacy layout: AVE_CENTRO (8) must be set, and IS_AVE_EDIT must also hold, which in
			// this layout means bit 32. For example, 40 (32 + 8) gives true and 8 alone gives
			// false.
			result = (MCommonDefine.AVE_CENTRO == (attributo & MCommonDefine.AVE_CENTRO))
					&& MCommonDefine.IS_AVE_EDIT(attributo);
		}

		return result;
	}

	/**
	 * Returns true when the word describes the lower part of an edit field, mirroring
	 * IS_AVE_EDIT_SOPRA.
	 */
	public static boolean IS_AVE_EDIT_SOTTO(int attributo) {
		boolean result = false;

		if (MGlobal.NUOVI_AVE_MONMULTIRIGA) {
			// New layout: bit 32 must be set and bit 4096 must be clear. So 32 gives true, 4128
			// gives false, and 4096 gives false, which means the upper and lower checks are never
			// both true for the same word.
			result = (MCommonDefine.AVE_MONMULTIRIGA == (attributo & MCommonDefine.AVE_MONMULTIRIGA))
					&& (MCommonDefine.AVE_NOBORDOSOTTO != (attributo & MCommonDefine.AVE_NOBORDOSOTTO));
		} else {
			// Legacy layout: AVE_DESTRA (16) and bit 32 must both be set. For example, 48 gives
			// true. A word such as 56 (32 + 16 + 8) makes both the upper and lower checks true in
			// this layout.
			result = (MCommonDefine.AVE_DESTRA == (attributo & MCommonDefine.AVE_DESTRA))
					&& MCommonDefine.IS_AVE_EDIT(attributo);
		}

		return result;
	}

}
