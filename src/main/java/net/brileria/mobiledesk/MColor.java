/*
 * Holds one RGB color with a transparency flag, plus a large static palette of theme colors. The
 * static initializer fills the palette with built-in defaults. loadTheme then parses a
 * themes/<name>.mxtema asset through MXMLConfigurationFile, and loadInternal overwrites fields key
 * by key. _updateDynamicColors replaces a subset of fields according to MGlobal and MDisplay
 * flags, so whichever of these runs last wins for the fields they share. The per-window arrays are
 * indexed 0 to 4 in the order FMENU, FBASE, FFIN, FCOMBO, FAIUTO, and index 1 is the source the
 * other windows are copied from. Instances offer HSL-based brighter and darker variants, and
 * static lookup-table helpers adjust packed ARGB ints.
 */
package net.brileria.mobiledesk;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class MColor {

    /**
     * Number of window kinds. Every per-window array below has this length, and loadInternal maps
     * indices 0 to 4 to the FMENU, FBASE, FFIN, FCOMBO and FAIUTO sections.
     */
    public static final int MAX = 5;

    /**
     * Luminance change per step for brighter and darker, in HSL units whose full scale is MAX_HSL,
     * so one step is 10 of 240.
     */
    public static int LUM_DELTA = 10;
    /**
     * Full scale for hue, saturation and luminance in the integer HSL conversions. Hue 240 closes
     * the circle, and 120 is the mid luminance at which the conversions switch formulas.
     */
    public static int MAX_HSL = 240;
    public static int MAX_RGB = 255;
    /**
     * Parsed configuration of the last theme loaded through a Reader. It is set to null when
     * parsing fails, and loadTheme reads the XML text from it.
     */
    private static MXMLConfigurationFile _config = null;
    /**
     * Name passed to the last loadTheme call that opened and read its asset without an
     * IOException; null until then.
     */
    private static String _themeNameLoaded = null;
    /**
     * XML text of the last theme whose parse succeeded; getThemeXmlStringLoaded turns null into an
     * empty string.
     */
    private static String _xmlStringLoaded = null;
    /**
     * Hue reported by _rgb2hsl for colors with no hue: 240 * 2 / 3 = 160. It is computed once at
     * class initialization from MAX_HSL, which must be declared above it, and it does not follow
     * later changes to MAX_HSL.
     */
    public static int UNDEFINED = MAX_HSL * 2 / 3;

    /**
     * The transparent flag is set, so getRGB returns 0 for this color whatever its components. It
     * is also the default for button edges and the return LED.
     */
    public static MColor TRANSPARENT = new MColor(0, 0, 0, true);

    public static MColor CLR_GRAPHIC_CHARACTER = new MColor(102, 102, 102);
    public static MColor CLR_BARRA_TASTI_ORIZZONTALE;

    // Stile status bar e toolbar
    public static MColor CLR_STATUSBAR_SFONDO;
    public static MColor CLR_STATUSBAR_TESTO;
    public static MColor CLR_BUTTON_TOOLBAR_SFONDO;
    public static MColor CLR_BUTTON_TOOLBAR_TESTO;
    public static MColor CLR_BUTTON_TOOLBAR_TESTO_DISABILITATO;

    // Stile bottoni barra tasti di finestra
    public static MColor CLR_BUTTON_WINDOW_SFONDO = null;
    public static MColor CLR_BUTTON_WINDOW_SFONDOEND = null;
    public static MColor CLR_BUTTON_WINDOW_TESTO = null;
    public static MColor CLR_BUTTON_WINDOW_TESTO_DISABILITATO = null;
    public static MColor CLR_BUTTON_WINDOW_SFONDO_ESC_F10 = null;
    public static MColor CLR_BUTTON_WINDOW_SFONDOEND_ESC_F10 = null;
    public static MColor CLR_BUTTON_WINDOW_TESTO_ESC_F10 = null;
    public static MColor CLR_BUTTON_WINDOW_TESTO_DISABILITATO_ESC_F10 = null;
    public static MColor CLR_BUTTON_WINDOW_EDGE = null;

    // Stile titolo pannello magic principale
    public static MColor CLR_MAGIC_TITOLO_SFONDO = null;
    public static MColor CLR_MAGIC_TITOLO_TESTO = null;

    // Stile pannello magic principale
    public static MColor CLR_MAGIC_SFONDO = null;
    public static MColor CLR_MAGIC_SFONDOEND = null;

    // Stile bottoni pannello magic principale
    public static MColor CLR_BUTTON_MAGIC_SFONDO = null;
    public static MColor CLR_BUTTON_MAGIC_SFONDOEND = null;
    public static MColor CLR_BUTTON_MAGIC_TESTO = null;
    public static MColor CLR_BUTTON_MAGIC_TESTO_DISABILITATO = null;
    public static MColor CLR_BUTTON_MAGIC_EDGE = null;

    public static MColor CLR_MENUPIASTRELLE_M_COLORE_SFONDO = null;
    public static MColor CLR_MENUPIASTRELLE_M_COLORE_LINE = null;
    public static MColor CLR_MENUPIASTRELLE_BOX_M_COLORE_RIQUADRO = null;
    public static MColor CLR_MENUPIASTRELLE_BOX_M_COLORE_CORNICE = null;
    public static MColor CLR_MENUPIASTRELLE_BOX_M_COLORE_SFONDO = null;
    public static MColor CLR_MENUPIASTRELLE_BOX_M_COLORE_PUNT_SFONDO = null;
    public static MColor CLR_MENUPIASTRELLE_BOX_M_COLORE_TESTO = null;
    public static MColor CLR_MENUPIASTRELLE_BOX_M_COLORE_PUNT_TESTO = null;
    public static MColor CLR_MENUPIASTRELLE_M_COLORE_PUNT_TESTO = null;
    public static MColor CLR_MENUPIASTRELLE_M_COLORE_PUNT_SFONDO = null;
    public static MColor CLR_MENUPIASTRELLE_M_COLORE_HINT_TESTO = null;
    public static MColor CLR_MENUPIASTRELLE_M_COLORE_TESTO = null;
    public static int SIZE_MENUPIASTRELLE_BOX_M_SPESSORE_RIQUADRO = 0;

    public static MColor CLR_CVTIT_P = null;
    public static MColor CLR_CVTIT_S = null;
    public static MColor CLR_CVTIT_SEND = null;
    public static MColor CLR_CVTIT_NO_FOCUS_S = null;
    public static MColor CLR_A_P = null;
    public static MColor CLR_A_S = null;
    public static MColor CLR_PUNT_A_P = null;
    public static MColor CLR_PUNT_A_S = null;
    public static MColor CLR_N_P = null;
    public static MColor CLR_N_S = null;
    public static MColor CLR_PUNT_N_P = null;
    public static MColor CLR_PUNT_N_S = null;
    public static MColor CLR_CSIBAR_P = null;
    public static MColor CLR_CSIBAR_S = null;
    public static MColor CLR_CNOBAR_P = null;
    public static MColor CLR_CNOBAR_S = null;
    public static MColor CLR_CPSIBAR_P = null;
    public static MColor CLR_CPSIBAR_S = null;
    public static MColor CLR_CPSIMENU2_P = null;
    public static MColor CLR_CPSIMENU2_S = null;
    public static MColor CLR_CPNOBAR_P = null;
    public static MColor CLR_CPNOBAR_S = null;
    public static MColor CLR_CPNOMENU2_P = null;
    public static MColor CLR_CPNOMENU2_S = null;
    public static MColor CLR_CBAR_P = null;
    public static MColor CLR_CBAR_S = null;
    /**
     * Per-window color arrays of length MAX. The array references are final, but their elements
     * are reassigned by the reset methods, loadInternal and _updateDynamicColors. Arrays that no
     * reset method fills, such as CLR_CNORM_DIS_P or CLR_CLINK_P, hold null until loadInternal
     * assigns them.
     */
    public static final MColor[] CLR_CNORM_P = new MColor[MAX];
    public static final MColor[] CLR_CNORM_SEND = new MColor[MAX];
    public static final MColor[] CLR_CHINT_P = new MColor[MAX];
    public static final MColor[] CLR_CNORM_S = new MColor[MAX];
    public static final MColor[] CLR_CNORM_DIS_P = new MColor[MAX];
    public static final MColor[] CLR_CNORM_APP_P = new MColor[MAX];
    public static final MColor[] CLR_CNORM_APP_SEND = new MColor[MAX];
    public static final MColor[] CLR_CHINT_APP_P = new MColor[MAX];
    public static final MColor[] CLR_CNORM_DIS_APP_P = new MColor[MAX];
    public static final MColor[] CLR_CNORM_APP_S = new MColor[MAX];
    public static final MColor[] CLR_CBOT_DIS_P = new MColor[MAX];
    public static final MColor[] CLR_CPUNT_DIS_P = new MColor[MAX];
    public static final MColor[] CLR_CLINK_P = new MColor[MAX];
    public static final MColor[] CLR_CLINK_DIS_P = new MColor[MAX];
    public static final MColor[] CLR_CLINK_S = new MColor[MAX];
    public static final MColor[] CLR_CTITSEZ_P = new MColor[MAX];
    public static final MColor[] CLR_CTITSEZ_S = new MColor[MAX];
    public static final MColor[] CLR_CTITSEZ_SEND = new MColor[MAX];
    public static final MColor[] CLR_CMONPLACEHOLDER_P = new MColor[MAX];
    public static final MColor[] CLR_CMONPLACEHOLDER_S = new MColor[MAX];
    public static final MColor[] CLR_CMON_P = new MColor[MAX];
    public static final MColor[] CLR_CMON_S = new MColor[MAX];
    public static final MColor[] CLR_CTITCOL_P = new MColor[MAX];
    public static final MColor[] CLR_CTITCOL_S = new MColor[MAX];
    public static final MColor[] CLR_RIQUADRO_CMON = new MColor[MAX];
    public static final MColor[] CLR_RIQUADRO_CMON_DIS = new MColor[MAX];
    public static final MColor[] CLR_RIQUADRO_CMONIN = new MColor[MAX];
    public static final MColor[] CLR_CPUNT_P = new MColor[MAX];
    public static final MColor[] CLR_CPUNT_S = new MColor[MAX];
    public static final MColor[] CLR_CMONIN_SEL_P = new MColor[MAX];
    public static final MColor[] CLR_CMONIN_SEL_S = new MColor[MAX];
    public static final MColor[] CLR_CBOT_P = new MColor[MAX];
    public static final MColor[] CLR_CMONIN_P = new MColor[MAX];
    public static final MColor[] CLR_CMONIN_S = new MColor[MAX];
    public static final MColor[] CLR_CMON_DIS_P = new MColor[MAX];
    public static final MColor[] CLR_CMON_DIS_S = new MColor[MAX];
    public static final MColor[] CLR_CNORMALT_S = new MColor[MAX];
    public static final MColor[] CLR_CNORMALT_P = new MColor[MAX];
    public static final MColor[] CLR_CDESMON_P = new MColor[MAX];
    public static final MColor[] CLR_CDESMON_S = new MColor[MAX];
    public static final MColor[] CLR_SEMIGRAFICA_P_SCURO = new MColor[MAX];
    public static final MColor[] CLR_SEMIGRAFICA_P_CHIARO = new MColor[MAX];

    public static MColor CLR_TESTATA_FBASE_S = null;
    public static MColor CLR_TESTATA_FBASE_SEND = null;

    public static MColor CLR_FIRST_DIAMOND = null;
    public static MColor CLR_FIRST_DIAMOND_F10 = new MColor(153, 204, 51);
    /**
     * Alias of TRANSPARENT, so getButtonLedColorReturn yields a color whose getRGB is 0 on the new
     * GUI.
     */
    public static MColor CLR_FIRST_DIAMOND_RETURN = MColor.TRANSPARENT;

    public static MColor CLR_SECOND_DIAMOND = null;

    public static MColor CLR_DESC_TERM_P = null;
    public static MColor CLR_DESC_TERM_S = null;
    public static MColor CLR_MOUSE_HOVER_S = null;

    public static MColor CLR_BORDO_SOLIDO = null;
    public static MColor CLR_BORDO_SOLIDO_DIS = null;

    public static MColor CLR_FBASE_CVTIT_S = null;
    public static MColor CLR_FBASE_CVTIT_P = null;
    public static MColor CLR_FBASE_CVTIT_NO_FOCUS_P = null;

    public static MColor CLR_UNDERSCORE = null;

    /**
     * Integer sizes that loadInternal reads from the theme's finestra section via getSize; these
     * literals are the values in use before any theme is loaded.
     */
    public static int SPESSORE_RIQUADRO_CMON_IN = 3;
    public static int SPESSORE_RIQUADRO_CMON_OUT = 1;
    public static int SPESSORE_RIQUADRO_CMON_FLAG_IN = 3;
    public static int SPESSORE_RIQUADRO_CMON_FLAG_OUT = 1;

    public static final MColor BLACK = new MColor(0x00, 0x00, 0x00);
    public static final MColor WHITE = new MColor(0xFF, 0xFF, 0XFF);
    public static final MColor RED   = new MColor(0xFF, 0x00, 0X00);
    public static final MColor GREEN = new MColor(0x00, 0xFF, 0X00);
    public static final MColor BLUE  = new MColor(0x00, 0X00, 0XFF);
    
    
    /**
     * CAMPO_IN and CAMPO_OUT are the same object as WHITE, not copies, so a change to their public
     * components would change all three.
     */
    public static final MColor CAMPO_IN  = WHITE;
    public static final MColor CAMPO_OUT = WHITE; 


    public static final MColor BASE_COLOR = new MColor(104,125,130);

    /**
     * Fixed colors returned by the getButton* and getTextFieldFontColor accessors. loadInternal
     * never assigns them, so themes cannot change them.
     */
    private static final MColor DESK_CLR_BB_S = new MColor(0xe0,0xe0,0xe0);
    private static final MColor DESK_CLR_BT_MARGIN_S = new MColor(0xd0,0xd0,0xd0);
    private static final MColor DESK_CLR_BT_NOTPRESSED_S = new MColor(0x4b,0x4b,0x4b);
    private static final MColor DESK_CLR_BTLARGE_FONT = new MColor(0xFF,0xFF,0xFF);
    private static final MColor DESK_CLR_BTSMALL_FONT = new MColor(136,186,20);
    private static final MColor DESK_CLR_BT_PRESSED_S = new MColor(128, 128, 128); // 80

    /**
     * When true, getRGB ignores r, g and b and returns 0, which means zero alpha as well as zero
     * components.
     */
    public boolean transparent;

    /**
     * Components are clamped to 0..255 only by the four-argument constructor and stay writable
     * afterwards. Many palette fields share one instance, so writing to a component affects every
     * field that points at it.
     */
    public int r;
    public int g;
    public int b;

    // Must run after all the static colors above have been created
    static {
        // The order matters. resetMainColors and resetWindowBase read constants such as WHITE and
        // DESK_CLR_BTSMALL_FONT, which are already initialized only because they are declared
        // above this block. resetWindowBase must also fill index 1 before resetAllWindows copies
        // it into the other windows.
        resetMainColors();
        resetWindowBase();
        resetAllWindows();
    }

    /**
     * Unpacks a 0xAARRGGBB or 0xRRGGBB int and discards the top byte: 0x12345678 gives r 0x34, g
     * 0x56, b 0x78, never transparent. Masking with 0xff keeps each channel in 0..255 even for
     * negative inputs.
     */
    public MColor(int combined) {
        transparent = false;
        r = (combined >> 16) & 0xff;
        g = (combined >> 8) & 0xff;
        b = (combined >> 0) & 0xff;
    }

    public MColor(int r, int g, int b) {
        this(r, g, b, false);
    }

    /**
     * Clamps each channel into 0..255, so HSL results can be passed in unchecked: (300, -5, 128)
     * becomes (255, 0, 128).
     */
    public MColor(int r, int g, int b, boolean transparent) {
        this.transparent = false;
        if (r < 0) {
            r = 0;
        }
        if (g < 0) {
            g = 0;
        }
        if (b < 0) {
            b = 0;
        }
        if (g > 255) {
            g = 255;
        }
        if (b > 255) {
            b = 255;
        }
        if (r > 255) {
            r = 255;
        }
        this.r = r;
        this.g = g;
        this.b = b;
        this.transparent = transparent;
    }

    /**
     * Shifts the color in HSL space by the given deltas and rebuilds it. The integer round trip is
     * lossy: grey (128,128,128) with zero deltas comes back as (127,127,127). Out-of-range
     * luminance is not checked here; the final constructor clamps the channels.
     */
    private MColor _brightHsl(int h, int s, int l) {
        int intExtract[] = _rgb2hsl(this.r, this.g, this.b);
        intExtract = _hsl2rgb(intExtract[0] + h, intExtract[1] + s, intExtract[2] + l);
        return new MColor(intExtract[0], intExtract[1], intExtract[2]);
    }

    /**
     * Converts integer HSL on a 0..240 scale to RGB. For s 0 the grey level is l * 255 / 240, so l
     * 130 gives 138. Otherwise temp2 is the upper channel level and temp1 the lower one, and each
     * channel samples _hue2rgb at hue offsets of +80, 0 and -80. Adding 120 before dividing by 240
     * rounds to nearest. Tracing (0, 240, 120): temp2 is 240 and temp1 is 0, giving (255, 0, 0).
     */
    private int[] _hsl2rgb(int h, int s, int l) {
        int r, g, b;
        // The grey branch has no upper cap: l 250 gives 265, which the constructor cuts to 255.
        if (s == 0) {
            b = g = r = (l * MAX_RGB) / MAX_HSL;
        } else {
            int temp1, temp2;

            // The upper level uses two formulas split at mid luminance 120. For red brightened to
            // l 130, the second formula gives 130 + 240 - 130 = 240, so temp1 = 260 - 240 = 20.
            if (l <= (MAX_HSL / 2)) {
                temp2 = (int) ((l * (MAX_HSL + s) + (MAX_HSL / 2)) / MAX_HSL);
            } else {
                temp2 = (int) (l + s - (l * s + (MAX_HSL / 2)) / MAX_HSL);
            }

            temp1 = l * 2 - temp2;

            // Continuing that red at l 130: the channel at hue 80 sits on the plateau and gives
            // 255. The other two sit at level 20, scaled as (20 * 255 + 120) / 240 = 21, so the
            // result is (255, 21, 21).
            r = (_hue2rgb(temp1, temp2, h + (MAX_HSL / 3)) * MAX_RGB + (MAX_HSL / 2)) / MAX_HSL;
            g = (_hue2rgb(temp1, temp2, h) * MAX_RGB + (MAX_HSL / 2)) / MAX_HSL;
            b = (_hue2rgb(temp1, temp2, h - (MAX_HSL / 3)) * MAX_RGB + (MAX_HSL / 2)) / MAX_HSL;

            // Only the upper bound is enforced here. Negative channels from a luminance below 0
            // are clamped later by the constructor.
            if (r > MAX_RGB) {
                r = MAX_RGB;
            }
            if (g > MAX_RGB) {
                g = MAX_RGB;
            }
            if (b > MAX_RGB) {
                b = MAX_RGB;
            }
        }
        return new int[]{r, g, b};
    }

    /**
     * Piecewise-linear hue ramp over one 240 period. It rises from rm1 to rm2 over [0,40), stays
     * at rm2 over [40,120), falls back over [120,160) and stays at rm1 from 160 on. Inputs are
     * wrapped by a single period, which covers the -80 to 320 range _hsl2rgb passes for hues 0 to
     * 240. Adding 20 is half of the 40-wide segment's divisor and rounds the division.
     */
    private int _hue2rgb(int rm1, int rm2, int rh) {
        if (rh < 0) {
            rh += MAX_HSL;
        }

        // Hue exactly 240 is not wrapped. It lands in the last segment and returns rm1, the same
        // result hue 0 gives.
        if (rh > MAX_HSL) {
            rh -= MAX_HSL;
        }

        if (rh < MAX_HSL / 6) {
            return (rm1 + (((rm2 - rm1) * rh + (MAX_HSL / 12)) / (MAX_HSL / 6)));
        }
        if (rh < MAX_HSL / 2) {
            return (rm2);
        }
        if (rh < (MAX_HSL * 2) / 3) {
            return (rm1 + (((rm2 - rm1) * ((MAX_HSL * 2) / 3 - rh) + (MAX_HSL / 12)) / (MAX_HSL / 6)));
        } else {
            return (rm1);
        }
    }

    /**
     * Converts integer RGB to HSL on a 0..240 scale with rounded divisions. For pure red
     * (255,0,0): l = (255*240 + 255) / 510 = 120 and s = (255*240 + 127) / 255 = 240. With gNorm =
     * bNorm = 40 the hue is 40 - 40 = 0, giving (0, 240, 120).
     */
    private int[] _rgb2hsl(int r, int g, int b) {
        int intExtract[] = new int[3];
        int h, s, l;

        int cMax, cMin, cSum, cDif;
        int rNorm, gNorm, bNorm;

        cMax = Math.max(Math.max(r, g), b);
        cMin = Math.min(Math.min(r, g), b);
        cSum = cMax + cMin;
        l = ((cSum * MAX_HSL) + MAX_RGB) / (2 * MAX_RGB);

        // Equal channels have no hue, so s is 0 and h is UNDEFINED (160). _hsl2rgb ignores h when
        // s is 0, so this placeholder never affects the color.
        if (cMax == cMin) {
            s = 0;
            h = UNDEFINED;
        } else {
            cDif = cMax - cMin;
            // Below mid luminance saturation divides by cSum, and above it by 510 - cSum. Neither
            // divisor can be zero here, because cMax > cMin forces cSum > 0 and cMin < 255.
            if (l <= (MAX_HSL / 2)) {
                s = ((cDif * MAX_HSL) + (cSum / 2)) / cSum;
            } else {
                s = ((cDif * MAX_HSL) + ((2 * MAX_RGB - cSum) / 2)) / (2 * MAX_RGB - cSum);
            }

            // Each norm is the channel's distance below the maximum, scaled to a 40-unit sextant
            // and rounded. The hue is then built from the dominant channel's base of 0, 80 or 160.
            rNorm = ((cMax - r) * (MAX_HSL / 6) + (cDif / 2)) / cDif;
            gNorm = ((cMax - g) * (MAX_HSL / 6) + (cDif / 2)) / cDif;
            bNorm = ((cMax - b) * (MAX_HSL / 6) + (cDif / 2)) / cDif;

            if (r == cMax) {
                h = (bNorm - gNorm);
            } else if (g == cMax) {
                h = (MAX_HSL / 3) + rNorm - bNorm;
            } else {
                h = ((2 * MAX_HSL) / 3) + gNorm - rNorm;
            }
            // Red-dominant hues can come out negative. For (255, 0, 128), gNorm is 40 and bNorm is
            // 20, so h is -20, which wraps to 220.
            if (h < 0) {
                h += MAX_HSL;
            }
            if (h > MAX_HSL) {
                h -= MAX_HSL;
            }
        }
        intExtract[0] = h;
        intExtract[1] = s;
        intExtract[2] = l;
        return intExtract;
    }

    /**
     * Recomputes the accent colors. MGlobal.isP, MGlobal.isTA or neither picks the status bar and
     * LED colors, and MDisplay.isTipoIconePerSfondoScuro picks the dark or light variant of the
     * diamond, hint, cursor and mouse-hover colors. It overwrites fields that loadInternal also
     * sets, such as CLR_CVTIT_S and CLR_CPUNT_S, so calling it after loadTheme replaces those
     * theme values.
     */
    public static void _updateDynamicColors() {

        MColor diamond, hintColor, cursorColor, mouseHover;

        // Cerchetto LED
        // Definizione colore "first diamond"
        MColor firstDiamondColor;
        // Starts from the light-background icon constant and switches to the dark one only when
        // MDisplay reports dark icons; every later dark/light choice compares against this value.
        int buttonToolBarForeColor = MTheme.ICONE_PER_SFONDO_CHIARO;
        if (MDisplay.isTipoIconePerSfondoScuro()) {
            buttonToolBarForeColor = MTheme.ICONE_PER_SFONDO_SCURO;
        }
        MColor statusBarBackColor = new MColor(0x52, 0xAE, 0x32);
        // The branches are tested in order, so isP takes precedence over isTA. In the isP branch
        // and the final branch, the first LED color is the same instance as the status bar color.
        if (MGlobal.isP()) {
            firstDiamondColor = statusBarBackColor = new MColor(0x00, 0x48, 0x84);
            if (buttonToolBarForeColor == MTheme.ICONE_PER_SFONDO_SCURO) { // SFONDO SCURO
                new MColor(35, 100, 199);
                hintColor = new MColor(0, 192, 255);
                cursorColor = new MColor(198, 229, 250);
                new MColor(49, 71, 105);
                diamond = new MColor(56, 107, 186);
                mouseHover = new MColor(49, 71, 105);
            }
            else { // SFONDO CHIARO
                new MColor(126, 213, 255);
                hintColor = new MColor(0, 128, 192);
                cursorColor = new MColor(129, 181, 222);
                new MColor(189, 233, 250);
                diamond = new MColor(148, 208, 255);
                mouseHover = new MColor(198, 229, 250);
            }
           
        }
        else if (MGlobal.isTA()) {
            statusBarBackColor = new MColor(166, 212, 191);
            firstDiamondColor = new MColor(138, 5, 81);
            if (buttonToolBarForeColor == MTheme.ICONE_PER_SFONDO_SCURO) { // SFONDO SCURO
                diamond = new MColor(89, 158, 125);
                hintColor = new MColor(85, 167, 53);
                cursorColor = new MColor(204, 229, 194);
                mouseHover = new MColor(58, 97, 78);
            }
            else { // SFONDO CHIARO
                diamond = new MColor(200, 247, 222);
                hintColor = new MColor(85, 167, 53);
                cursorColor = new MColor(204, 229, 194);
                mouseHover = new MColor(223, 255, 239);
            }
        }
        else {
            firstDiamondColor = statusBarBackColor = new MColor(0x52, 0xAE, 0x32);
            if (buttonToolBarForeColor == MTheme.ICONE_PER_SFONDO_SCURO) { // SFONDO SCURO
                diamond = new MColor(66, 130, 41);
                hintColor = new MColor(85, 167, 53);
                cursorColor = new MColor(204, 229, 194);
                mouseHover = new MColor(48, 82, 37);
            }
            else { // SFONDO CHIARO
                diamond = new MColor(186, 242, 169);
                hintColor = new MColor(85, 167, 53);
                cursorColor = new MColor(204, 229, 194);
                mouseHover = new MColor(229, 252, 221);
            }
        }

        // Both LED fields get the same instance here, while resetMainColors and
        // _updateDynamicColorsPre800 put RED in the second one.
        CLR_FIRST_DIAMOND = firstDiamondColor;
        CLR_SECOND_DIAMOND = firstDiamondColor;

        MGlobal.isTA();

        // Menu a piastrelle
        if (MGlobal.EVIDENZIA_ZONA_MOUSE_CON_COLORE_PRODOTTO) {
            // With EVIDENZIA_ZONA_MOUSE_CON_COLORE_PRODOTTO set, both tile menu pointer
            // backgrounds take the diamond variant; otherwise they take the status bar color. The
            // box frame color takes the status bar color in both cases.
            CLR_MENUPIASTRELLE_M_COLORE_PUNT_SFONDO = diamond;
            CLR_MENUPIASTRELLE_BOX_M_COLORE_PUNT_SFONDO = diamond;
        }
        else {
            CLR_MENUPIASTRELLE_M_COLORE_PUNT_SFONDO = statusBarBackColor;
            CLR_MENUPIASTRELLE_BOX_M_COLORE_PUNT_SFONDO = statusBarBackColor;
        }
        CLR_MENUPIASTRELLE_BOX_M_COLORE_CORNICE = statusBarBackColor;

        // Terminal description text is WHITE on dark-icon displays and BLACK otherwise, and its
        // background below takes the diamond color.
        if (buttonToolBarForeColor == MTheme.ICONE_PER_SFONDO_SCURO) {
            CLR_DESC_TERM_P = WHITE;
        }
        else {
            CLR_DESC_TERM_P = BLACK;
        }

        CLR_DESC_TERM_S = diamond;

        CLR_MOUSE_HOVER_S = mouseHover;

        // Titoli: colore dei caratteri
        CLR_CVTIT_P = WHITE;

        // Titolo: sfondo normale
        CLR_CVTIT_S = statusBarBackColor;

        // Titolo: sfondo quando evidenziato
        CLR_CVTIT_SEND = statusBarBackColor;

        // Fills every window index, not just FBASE, so after this loop these five arrays hold the
        // same instance in all windows, replacing any per-window theme values.
        for (int i = 0; i < MColor.MAX; i++) {
            /* Evidenzia riga */
            CLR_CPUNT_S[i] = diamond;

            CLR_CHINT_P[i] = hintColor;
            CLR_CHINT_APP_P[i] = hintColor;
            CLR_CTITSEZ_P[i] = hintColor;

            CLR_RIQUADRO_CMONIN[i] = cursorColor;
        }
    }

    /**
     * Older variant that acts only when MDisplay.isGuiNew() is true and otherwise leaves every
     * field unchanged. It copies the status bar color into the title, solid border and tile menu
     * pointer fields, and keeps RED for the second LED. For isTA it replaces the first LED with a
     * separate color after the shared assignment.
     */
    public static void _updateDynamicColorsPre800() {
        if (MDisplay.isGuiNew()) {
            MColor statusBarBack;

            // Cerchetto LED
            // Definizione colore "first diamond"
            MColor firstDiamondColor = RED;
            MColor secondDiamondColor = RED;

            if (MGlobal.isP()) {
                firstDiamondColor = statusBarBack = new MColor(0x00, 0x48, 0x84);
            }
            else if (MGlobal.isTA()) {
                firstDiamondColor = statusBarBack = new MColor(166, 212, 191);
            }
            else {
                firstDiamondColor = statusBarBack = new MColor(0x52, 0xAE, 0x32);
            }

            //Colore cerchio
            CLR_FIRST_DIAMOND = firstDiamondColor;
            if (MGlobal.isTA()) {
                CLR_FIRST_DIAMOND = new MColor(138, 5, 81);
            }

            CLR_SECOND_DIAMOND = secondDiamondColor;
            CLR_DESC_TERM_P = WHITE;
            CLR_DESC_TERM_S = statusBarBack;

            CLR_CVTIT_S = statusBarBack; 
            CLR_CVTIT_SEND = CLR_CVTIT_S;

            CLR_BORDO_SOLIDO = statusBarBack;

            CLR_MENUPIASTRELLE_M_COLORE_PUNT_SFONDO = statusBarBack;
            CLR_MENUPIASTRELLE_BOX_M_COLORE_PUNT_SFONDO = statusBarBack;
            CLR_MENUPIASTRELLE_BOX_M_COLORE_CORNICE = statusBarBack;
        }
    }

    /**
     * Scales each RGB channel of a packed ARGB int by (100 + percent) / 100 and keeps alpha. With
     * percent 20, a channel of 200 becomes 240, and 220 becomes 255 after clamping. A new
     * 256-entry table is built on every call.
     */
    public static int adjustBrightness(int color, int percent) {
        return adjustCurve(color, getAdjustBrightnessLut(percent));
    }

    /**
     * Maps each of the three color bytes through lut and puts the original alpha byte back. lut
     * needs at least 256 entries, since the indices run from 0 to 255. Masking each result with
     * 0xff keeps out-of-range table values from spilling into neighbouring bytes.
     */
    public static int adjustCurve(int source, int[] lut) {
        int r = lut[(source >> 16) & 0xff];
        int g = lut[(source >> 8) & 0xff];
        int b = lut[source & 0xff];
        return (((source >> 24) & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff));
    }

    /**
     * The second argument goes straight to getAdjustGammaLut as the gamma value, so 1 leaves
     * colors unchanged and 2 lifts channel 64 to 128.
     */
    public static int adjustGamma(int color, int percent) {
        return adjustCurve(color, getAdjustGammaLut(percent));
    }

    /**
     * Computes lut[i] = round(clamp(i * (100 + bp) / 100, 0, 255)). With bp -100 every entry is 0,
     * and bp 0 gives the identity table.
     */
    public static int[] getAdjustBrightnessLut(double bp) {
        int[] lut = new int[256];
        for (int i = 0; i < 256; ++i) {
            double tlevel = 255.0;
            double temp = Math.max(0.0, Math.min(i * (100 + bp) / 100, tlevel));
            lut[i] = (int) Math.floor(temp + 0.5);
        }
        return lut;
    }

    /**
     * Builds round(255 * (i / 255)^(1/gamma)), written as factor * i^(1/gamma) with factor = 255 *
     * 255^(-1/gamma). For example, gamma 2 and i 64 gives 255 * sqrt(0.251) ≈ 127.7, stored as
     * 128. For any positive gamma, 0 and 255 map to themselves, and values above 255 are capped.
     */
    public static int[] getAdjustGammaLut(double gamma) {
        int[] lut = new int[256];
        double igam = 1.0 / gamma;
        double factor = 255.0 * Math.pow(255.0, -igam);

        for (int i = 0; i < 256; ++i) {
            double temp = Math.pow(i, igam);
            temp = factor * temp;
            if (temp > 255) {
                temp = 255;
            }
            lut[i] = (int) Math.floor(temp + 0.5);
        }
        return lut;
    }

    public static MColor getBaseColor() {
        return BASE_COLOR;
    }

    public static MColor getButtonBarTitleBackgroundColor() {
        return CLR_A_S;
    }

    public static MColor getButtonBarTitleFontColor() {
        return CLR_A_P;
    }

    public static MColor getButtonLargeFontColor() {
        return DESK_CLR_BTLARGE_FONT;
    }

    public static MColor getButtonLedColor() {
        return CLR_FIRST_DIAMOND;
    }

    public static MColor getButtonLedColorEscape() {
        return CLR_SECOND_DIAMOND;
    }

    /**
     * On the new GUI the F10 and return LEDs use fixed colors; otherwise both fall back to the
     * current first LED color.
     */
    public static MColor getButtonLedColorF10() {
        return MDisplay.isGuiNew() ? CLR_FIRST_DIAMOND_F10 : getButtonLedColor();
    }

    public static MColor getButtonLedColorReturn() {
        return MDisplay.isGuiNew() ? CLR_FIRST_DIAMOND_RETURN : getButtonLedColor();
    }

    public static MColor getButtonMarginForegroundColor() {
        return DESK_CLR_BT_MARGIN_S;
    }

    public static MColor getButtonNotPressedForegroundColor() {
        return DESK_CLR_BT_NOTPRESSED_S;
    }

    public static MColor getButtonPressedForegroundColor() {
        return DESK_CLR_BT_PRESSED_S;
    }

    public static MColor getButtonSmallFontColor() {
        return DESK_CLR_BTSMALL_FONT;
    }

    public static MColor getButtonTableForegroundColor() {
        return DESK_CLR_BB_S;
    }

    /**
     * Cursor color of the FBASE window (index 1). _updateDynamicColors also sets this entry to its
     * cursor color.
     */
    public static MColor getCursorColor() {
        return CLR_RIQUADRO_CMONIN[1];
    }

    public static MColor getMainBackgroundColor() {
        return getMainBackgroundColor(1);
    }

    /**
     * theme is a window index from 0 to MAX - 1; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static MColor getMainBackgroundColor(int theme) {
        return CLR_CNORM_S[theme];
    }

    public static MColor getMainForegroundColor() {
        return CLR_CNORM_P[1];
    }

    public static MColor getTextFieldFontColor() {
        return DESK_CLR_BTSMALL_FONT;
    }

    /**
     * Null until loadTheme has read an asset.
     */
    public static String getThemeNameLoaded() {
        return _themeNameLoaded;
    }

    /**
     * Returns "" rather than null until a theme has been parsed successfully through loadTheme.
     */
    public static String getThemeXmlStringLoaded() {
        if (_xmlStringLoaded == null) {
            return "";
        } else {
            return _xmlStringLoaded;
        }
    }

    /**
     * Parses a theme from a Reader. On any exception it clears _config, logs and returns without
     * touching the colors. On success the colors are applied before _config is stored, so
     * loadTheme sees the new config only after loadInternal has finished.
     */
    private static void load(Reader r) {
        MXMLConfigurationFile config = null;
        try {
            config = new MXMLConfigurationFile(r);
        } catch (Exception e) {
            _config = null;
            MGlobal.writeLogAlways("Errore caricamento colori da " + r + ". " + Log.getStackTraceString(e));
            return;
        }

        loadInternal(config);
        _config = config;
    }

    /**
     * Same parse-and-apply path for a String source, but it leaves _config as it was, so
     * getThemeXmlStringLoaded does not reflect themes loaded this way.
     */
    private static void load(String r) {
        MXMLConfigurationFile config = null;
        try {
            config = new MXMLConfigurationFile(r);
        } catch (Exception e) {
            MGlobal.writeLogAlways("Errore caricamento colori da " + r + ". " + Log.getStackTraceString(e));
            return;
        }

        loadInternal(config);
    }

    /**
     * Copies colors and sizes from the parsed theme into the static fields, one key per field.
     * Each call hands getColor or getSize the field's current value as its second argument. Keys
     * join a section prefix and a field name, e.g. "/xml/thema/generale/finestra/CLR_CVTIT_P".
     */
    private static void loadInternal(MXMLConfigurationFile file) {
        String s = "/xml/thema/generale/finestra/";
        CLR_BARRA_TASTI_ORIZZONTALE = file.getColor(s + "CLR_BARRA_TASTI_ORIZZONTALE", CLR_BARRA_TASTI_ORIZZONTALE);
        CLR_CVTIT_P = file.getColor(s + "CLR_CVTIT_P", CLR_CVTIT_P, false);
        CLR_CVTIT_S = file.getColor(s + "CLR_CVTIT_S", CLR_CVTIT_S, false);
        CLR_CVTIT_SEND = file.getColor(s + "CLR_CVTIT_SEND", CLR_CVTIT_SEND, false);
        CLR_CVTIT_NO_FOCUS_S = file.getColor(s + "CLR_CVTIT_NO_FOCUS_S", CLR_CVTIT_NO_FOCUS_S);
        CLR_TESTATA_FBASE_S = file.getColor(s + "CLR_TESTATA_FBASE_S", CLR_TESTATA_FBASE_S);
        CLR_TESTATA_FBASE_SEND = file.getColor(s + "CLR_TESTATA_FBASE_SEND", CLR_TESTATA_FBASE_SEND);
        CLR_FIRST_DIAMOND = file.getColor(s + "CLR_FIRST_DIAMOND", CLR_FIRST_DIAMOND, false);
        CLR_SECOND_DIAMOND = file.getColor(s + "CLR_FIRST_DIAMOND", CLR_SECOND_DIAMOND, false);
        CLR_BORDO_SOLIDO = file.getColor(s + "CLR_BORDO_SOLIDO", CLR_BORDO_SOLIDO);
        CLR_BORDO_SOLIDO_DIS = file.getColor(s + "CLR_BORDO_SOLIDO_DIS", CLR_BORDO_SOLIDO_DIS);
        CLR_FBASE_CVTIT_S = file.getColor(s + "CLR_FBASE_CVTIT_S", CLR_FBASE_CVTIT_S);
        CLR_FBASE_CVTIT_P = file.getColor(s + "CLR_FBASE_CVTIT_P", CLR_FBASE_CVTIT_P);
        CLR_FBASE_CVTIT_NO_FOCUS_P =  file.getColor(s + "CLR_FBASE_CVTIT_NO_FOCUS_P", CLR_FBASE_CVTIT_NO_FOCUS_P);
        SPESSORE_RIQUADRO_CMON_IN = file.getSize(s + "SPESSORE_RIQUADRO_CMON_IN", SPESSORE_RIQUADRO_CMON_IN);
        SPESSORE_RIQUADRO_CMON_OUT = file.getSize(s + "SPESSORE_RIQUADRO_CMON_OUT", SPESSORE_RIQUADRO_CMON_OUT);
        SPESSORE_RIQUADRO_CMON_FLAG_IN = file.getSize(s + "SPESSORE_RIQUADRO_CMON_FLAG_IN", SPESSORE_RIQUADRO_CMON_FLAG_IN);
        SPESSORE_RIQUADRO_CMON_FLAG_OUT = file.getSize(s + "SPESSORE_RIQUADRO_CMON_FLAG_OUT", SPESSORE_RIQUADRO_CMON_FLAG_OUT);
        // Sezione colori Stile status bar
        s = "/xml/thema/generale/cstatusbar/";
        CLR_STATUSBAR_SFONDO = file.getColor(s + "m_colore_sfondo", CLR_STATUSBAR_SFONDO);
        CLR_STATUSBAR_TESTO = file.getColor(s + "m_colore_testo", CLR_STATUSBAR_TESTO);
        s = "/xml/thema/generale/bottone4toolbar/";
        CLR_BUTTON_TOOLBAR_SFONDO = file.getColor(s + "m_colore_sfondo", CLR_BUTTON_TOOLBAR_SFONDO);
        CLR_BUTTON_TOOLBAR_TESTO = file.getColor(s + "m_colore_testo", CLR_BUTTON_TOOLBAR_TESTO);
        CLR_BUTTON_TOOLBAR_TESTO_DISABILITATO = file.getColor(s + "m_colore_testo_disabilitato", CLR_BUTTON_TOOLBAR_TESTO_DISABILITATO);
        s = "/xml/thema/generale/bottone4finestra/";
        CLR_BUTTON_WINDOW_SFONDO = file.getColor(s + "m_colore_sfondo" + "_tasti", CLR_BUTTON_WINDOW_SFONDO);
        CLR_BUTTON_WINDOW_SFONDOEND = file.getColor(s + "m_colore_sfondoEnd" + "_tasti", CLR_BUTTON_WINDOW_SFONDOEND);
        CLR_BUTTON_WINDOW_TESTO = file.getColor(s + "m_colore_testo" + "_tasti", CLR_BUTTON_WINDOW_TESTO);
        CLR_BUTTON_WINDOW_TESTO_DISABILITATO = file.getColor(s + "m_colore_testo_dis" + "_tasti", CLR_BUTTON_WINDOW_TESTO_DISABILITATO);
        CLR_BUTTON_WINDOW_EDGE = file.getColor(s + "m_colore_edge", CLR_BUTTON_WINDOW_EDGE);
        CLR_BUTTON_WINDOW_SFONDO_ESC_F10 = file.getColor(s + "m_colore_sfondo" + "_tasti", CLR_BUTTON_WINDOW_SFONDO_ESC_F10);
        CLR_BUTTON_WINDOW_SFONDOEND_ESC_F10 = file.getColor(s + "m_colore_sfondoEnd" + "_tasti", CLR_BUTTON_WINDOW_SFONDOEND_ESC_F10);
        CLR_BUTTON_WINDOW_TESTO_ESC_F10 = file.getColor(s + "m_colore_testo" + "_tasti", CLR_BUTTON_WINDOW_TESTO_ESC_F10);
        CLR_BUTTON_WINDOW_TESTO_DISABILITATO_ESC_F10 = file.getColor(s + "m_colore_testo_dis" + "_tasti", CLR_BUTTON_WINDOW_TESTO_DISABILITATO_ESC_F10);
        s = "/xml/thema/generale/pannelli/";
        CLR_MAGIC_TITOLO_TESTO = file.getColor(s + "m_colore_titolo_p", CLR_MAGIC_TITOLO_TESTO);
        CLR_MAGIC_TITOLO_SFONDO = file.getColor(s + "m_colore_titolo_s", CLR_MAGIC_TITOLO_SFONDO);
        CLR_MAGIC_SFONDO = file.getColor(s + "m_colore_sfondo", CLR_MAGIC_SFONDO);
        CLR_MAGIC_SFONDOEND = file.getColor(s + "m_colore_sfondoEnd", CLR_MAGIC_SFONDOEND);
        s = "/xml/thema/generale/pannelli/pulsante/";
        CLR_BUTTON_MAGIC_SFONDO = file.getColor(s + "m_colore_sfondo", CLR_BUTTON_MAGIC_SFONDO);
        CLR_BUTTON_MAGIC_SFONDOEND = file.getColor(s + "m_colore_sfondoEnd", CLR_BUTTON_MAGIC_SFONDOEND);
        CLR_BUTTON_MAGIC_TESTO = file.getColor(s + "m_colore_testo", CLR_BUTTON_MAGIC_TESTO);
        CLR_BUTTON_MAGIC_TESTO_DISABILITATO = file.getColor(s + "m_colore_testo_disabilitato", CLR_BUTTON_MAGIC_TESTO_DISABILITATO);
        CLR_BUTTON_MAGIC_EDGE = file.getColor(s + "m_colore_edge", CLR_BUTTON_MAGIC_EDGE);
        // Each pass reads one window section. i selects the name in the switch, and its lower-case
        // form builds the path: i 1 gives "/xml/thema/finestra/fbase/CLR_CNORM_P". These indices
        // must match those used by resetWindowBase and the getters, where 1 is FBASE.
        for (int i = 0; i < MColor.MAX; i++) {
            s = "/xml/thema/finestra/";
            String windowsName = "";
            switch (i) {
                case 0:
                    windowsName = "FMENU";
                    break;
                case 1:
                    windowsName = "FBASE";
                    break;
                case 2:
                    windowsName = "FFIN";
                    break;
                case 3:
                    windowsName = "FCOMBO";
                    break;
                case 4:
                    windowsName = "FAIUTO";
                    break;
            }
            String window = s + windowsName.toLowerCase() + "/";
            CLR_CNORM_P[i] = file.getColor(window + "CLR_CNORM_P", CLR_CNORM_P[i]);
            CLR_CHINT_P[i] = file.getColor(window + "CLR_CHINT_P", CLR_CHINT_P[i]);
            CLR_CNORM_S[i] = file.getColor(window + "CLR_CNORM_S", CLR_CNORM_S[i]);
            CLR_CNORM_SEND[i] = file.getColor(window + "CLR_CNORM_SEND", CLR_CNORM_SEND[i]);
            CLR_CNORM_DIS_P[i] = file.getColor(window + "CLR_CNORM_DIS_P", CLR_CNORM_DIS_P[i]);
            CLR_CNORM_APP_P[i] = file.getColor(window + "CLR_CNORM_APP_P", CLR_CNORM_APP_P[i]);
            CLR_CHINT_APP_P[i] = file.getColor(window + "CLR_CHINT_APP_P", CLR_CHINT_APP_P[i]);
            CLR_CNORM_DIS_APP_P[i] = file.getColor(window + "CLR_CNORM_DIS_APP_P", CLR_CNORM_DIS_APP_P[i]);
            CLR_CNORM_APP_S[i] = file.getColor(window + "CLR_CNORM_APP_S", CLR_CNORM_APP_S[i]);
            CLR_CNORM_APP_SEND[i] = file.getColor(window + "CLR_CNORM_APP_SEND", CLR_CNORM_APP_SEND[i]);
            CLR_CBOT_DIS_P[i] = file.getColor(window + "CLR_CBOT_DIS_P", CLR_CBOT_DIS_P[i]);
            CLR_CPUNT_DIS_P[i] = file.getColor(window + "CLR_CPUNT_DIS_P", CLR_CPUNT_DIS_P[i]);
            CLR_CLINK_P[i] = file.getColor(window + "CLR_CLINK_P", CLR_CLINK_P[i]);
            CLR_CLINK_DIS_P[i] = file.getColor(window + "CLR_CLINK_DIS_P", CLR_CLINK_DIS_P[i]);
            CLR_CLINK_S[i] = file.getColor(window + "CLR_CLINK_S", CLR_CLINK_S[i]);
            CLR_CTITSEZ_P[i] = file.getColor(window + "CLR_CTITSEZ_P", CLR_CTITSEZ_P[i]);
            CLR_CTITSEZ_S[i] = file.getColor(window + "CLR_CTITSEZ_S", CLR_CTITSEZ_S[i]);
            CLR_CTITSEZ_SEND[i] = file.getColor(window + "CLR_CTITSEZ_SEND", CLR_CTITSEZ_SEND[i]);
            CLR_CMONPLACEHOLDER_P[i] = file.getColor(window + "CLR_CMONPLACEHOLDER_P", CLR_CMONPLACEHOLDER_P[i]);
            CLR_CMONPLACEHOLDER_S[i] = file.getColor(window + "CLR_CMONPLACEHOLDER_S", CLR_CMONPLACEHOLDER_S[i]);
            CLR_CMON_P[i] = file.getColor(window + "CLR_CMON_P", CLR_CMON_P[i]);
            CLR_CMON_S[i] = file.getColor(window + "CLR_CMON_S", CLR_CMON_S[i]);
            CLR_CTITCOL_P[i] = file.getColor(window + "CLR_CTITCOL_P", CLR_CTITCOL_P[i]);
            CLR_CTITCOL_S[i] = file.getColor(window + "CLR_CTITCOL_S", CLR_CTITCOL_S[i]);
            CLR_RIQUADRO_CMON[i] = file.getColor(window + "CLR_RIQUADRO_CMON", CLR_RIQUADRO_CMON[i]);
            CLR_RIQUADRO_CMON_DIS[i] = file.getColor(window + "CLR_RIQUADRO_CMON_DIS", CLR_RIQUADRO_CMON_DIS[i]);
            CLR_RIQUADRO_CMONIN[i] = file.getColor(window + "CLR_RIQUADRO_CMONIN", CLR_RIQUADRO_CMONIN[i]);
            CLR_CPUNT_P[i] = file.getColor(window + "CLR_CPUNT_P", CLR_CPUNT_P[i]);
            CLR_CPUNT_S[i] = file.getColor(window + "CLR_CPUNT_S", CLR_CPUNT_S[i]);
            CLR_CMONIN_SEL_P[i] = file.getColor(window + "CLR_CMONIN_SEL_P", CLR_CMONIN_SEL_P[i]);
            CLR_CMONIN_SEL_S[i] = file.getColor(window + "CLR_CMONIN_SEL_S", CLR_CMONIN_SEL_S[i]);
            CLR_CBOT_P[i] = file.getColor(window + "CLR_CBOT_P", CLR_CBOT_P[i]);
            CLR_CMONIN_P[i] = file.getColor(window + "CLR_CMONIN_P", CLR_CMONIN_P[i]);
            CLR_CMONIN_S[i] = file.getColor(window + "CLR_CMONIN_S", CLR_CMONIN_S[i]);
            CLR_CMON_DIS_P[i] = file.getColor(window + "CLR_CMON_DIS_P", CLR_CMON_DIS_P[i]);
            CLR_CMON_DIS_S[i] = file.getColor(window + "CLR_CMON_DIS_S", CLR_CMON_DIS_S[i]);
            CLR_CNORMALT_S[i] = file.getColor(window + "CLR_CNORMALT_S", CLR_CNORMALT_S[i]);
            CLR_CNORMALT_P[i] = file.getColor(window + "CLR_CNORMALT_P", CLR_CNORMALT_P[i]);
            CLR_CDESMON_P[i] = file.getColor(window + "CLR_CDESMON_P", CLR_CDESMON_P[i]);
            CLR_CDESMON_S[i] = file.getColor(window + "CLR_CDESMON_S", CLR_CDESMON_S[i]);
            // The keys for the two SEMIGRAFICA arrays lack the CLR_ prefix that the field names
            // carry, so theme files must use "SEMIGRAFICA_P_SCURO" and "SEMIGRAFICA_P_CHIARO".
            CLR_SEMIGRAFICA_P_SCURO[i] = file.getColor(window + "SEMIGRAFICA_P_SCURO", CLR_SEMIGRAFICA_P_SCURO[i]);
            CLR_SEMIGRAFICA_P_CHIARO[i] = file.getColor(window + "SEMIGRAFICA_P_CHIARO", CLR_SEMIGRAFICA_P_CHIARO[i]);
        }

        // Sezione colori Menu a piastrelle
        try {
            // In this tile menu section, RED is passed instead of each field's current value, and
            // the spessore size gets 1. Any exception here is swallowed: fields before the failing
            // lookup already hold new values, while those after it keep their previous ones.
            s = "/xml/thema/generale/menupiastrelle/";
            CLR_MENUPIASTRELLE_M_COLORE_SFONDO = file.getColor(s + "m_colore_sfondo", RED);
            CLR_MENUPIASTRELLE_M_COLORE_TESTO = file.getColor(s + "m_colore_testo", RED);
            CLR_MENUPIASTRELLE_M_COLORE_HINT_TESTO = file.getColor(s + "m_colore_hint_testo", RED);
            CLR_MENUPIASTRELLE_M_COLORE_PUNT_SFONDO = file.getColor(s + "m_colore_punt_sfondo", RED, false);
            CLR_MENUPIASTRELLE_M_COLORE_PUNT_TESTO = file.getColor(s + "m_colore_punt_testo", RED);
            CLR_MENUPIASTRELLE_M_COLORE_LINE = file.getColor(s + "m_colore_line", RED);
            s = "/xml/thema/generale/menupiastrelle/box/";
            CLR_MENUPIASTRELLE_BOX_M_COLORE_SFONDO = file.getColor(s + "m_colore_sfondo", RED);
            CLR_MENUPIASTRELLE_BOX_M_COLORE_TESTO = file.getColor(s + "m_colore_testo", RED);
            CLR_MENUPIASTRELLE_BOX_M_COLORE_PUNT_SFONDO = file.getColor(s + "m_colore_punt_sfondo", RED, false);
            CLR_MENUPIASTRELLE_BOX_M_COLORE_PUNT_TESTO = file.getColor(s + "m_colore_punt_testo", RED);
            CLR_MENUPIASTRELLE_BOX_M_COLORE_RIQUADRO = file.getColor(s + "m_colore_riquadro", RED);
            SIZE_MENUPIASTRELLE_BOX_M_SPESSORE_RIQUADRO = file.getSize(s + "m_spessore_riquadro", 1);
            CLR_MENUPIASTRELLE_BOX_M_COLORE_CORNICE = file.getColor(s + "m_colore_cornice", RED, false);
        } catch (Exception e) {
        }
    }

    /**
     * Opens "themes/" + name + ".mxtema" from the app assets through
     * MobileDeskActivity.m_ApplicationContext, which must be set before the first call. An
     * IOException from opening or closing is logged and leaves _themeNameLoaded and
     * _xmlStringLoaded as they were. Parse errors are handled inside load.
     */
    public static void loadTheme(String name) {
        String filename = "themes/" + name + ".mxtema";
        try {
            AssetManager am = MobileDeskActivity.m_ApplicationContext.getResources().getAssets();

            MGlobal.writeLog("Caricamento tema: " + filename);
            InputStream inputStream = am.open(filename);
            load(new InputStreamReader(inputStream));
            inputStream.close();

            // _xmlStringLoaded is refreshed only when load stored a config, so after a failed
            // parse it still holds the previous theme's XML.
            _themeNameLoaded = name;
            if (_config != null) {
                _xmlStringLoaded = _config.getXmlString(true);
            }
        } catch (IOException e) {
            MGlobal.writeLogAlways("Errore caricamento tema: " + filename + ". " + Log.getStackTraceString(e));
        }
    }

    /**
     * Restores the built-in defaults in the same order as the static initializer. Fields assigned
     * only by loadInternal or _updateDynamicColors, such as CLR_STATUSBAR_SFONDO or the tile menu
     * colors, are not reset.
     */
    public static void resetAllColors() {
        resetMainColors();
        resetWindowBase();
        resetAllWindows();
    }

    /**
     * Copies the FBASE entry (index 1) into windows 0, 2, 3 and 4 for the arrays listed, so all
     * windows share the same instances. resetWindowBase must run first, or nulls are copied.
     * Arrays not listed here, such as CLR_CNORM_DIS_P, keep whatever they held.
     */
    public static void resetAllWindows() {
        for (int i = 0; i < MColor.MAX; i++) {
            // BASE
            if (i == 1) {
                continue;
            }
            CLR_CNORM_P[i] = CLR_CNORM_P[1];
            CLR_CHINT_P[i] = CLR_CHINT_P[1];
            CLR_CNORM_S[i] = CLR_CNORM_S[1];
            CLR_CNORM_SEND[i] = CLR_CNORM_SEND[1];
            CLR_CMON_P[i] = CLR_CMON_P[1];
            CLR_CMON_S[i] = CLR_CMON_S[1];
            CLR_CTITCOL_P[i] = CLR_CTITCOL_P[1];
            CLR_CTITCOL_S[i] = CLR_CTITCOL_S[1];
            CLR_RIQUADRO_CMON[i] = CLR_RIQUADRO_CMON[1];
            CLR_RIQUADRO_CMON_DIS[i] = CLR_RIQUADRO_CMON_DIS[1];
            CLR_RIQUADRO_CMONIN[i] = CLR_RIQUADRO_CMONIN[1];
            CLR_CPUNT_P[i] = CLR_CPUNT_P[1];
            CLR_CPUNT_S[i] = CLR_CPUNT_S[1];
            CLR_CMONIN_SEL_P[i] = CLR_CMONIN_SEL_P[1];
            CLR_CMONIN_SEL_S[i] = CLR_CMONIN_SEL_S[1];
            CLR_CBOT_P[i] = CLR_CBOT_P[1];
            CLR_CMONIN_P[i] = CLR_CMONIN_P[1];
            CLR_CMONIN_S[i] = CLR_CMONIN_S[1];
            CLR_CMON_DIS_P[i] = CLR_CMON_DIS_P[1];
            CLR_CMON_DIS_S[i] = CLR_CMON_DIS_S[1];
            CLR_CNORMALT_S[i] = CLR_CNORMALT_S[1];
            CLR_CNORMALT_P[i] = CLR_CNORMALT_P[1];
            CLR_CDESMON_P[i] = CLR_CDESMON_P[1];
            CLR_CDESMON_S[i] = CLR_CDESMON_S[1];
            CLR_SEMIGRAFICA_P_SCURO[i]=CLR_SEMIGRAFICA_P_SCURO[1];
            CLR_SEMIGRAFICA_P_CHIARO[i]=CLR_SEMIGRAFICA_P_CHIARO[1];
        }
    }

    /**
     * Assigns the window button, panel, title and bar defaults. Later lines copy earlier ones: the
     * _ESC_F10 and MAGIC button colors and the bar colors reuse instances set above them, so the
     * order within the method matters.
     */
    private static void resetMainColors() {
        CLR_BUTTON_WINDOW_SFONDO = new MColor(0x69, 0x69, 0x69);
        CLR_BUTTON_WINDOW_SFONDOEND = new MColor(0x33, 0x33, 0x33);
        CLR_BUTTON_WINDOW_TESTO = WHITE;
        CLR_BUTTON_WINDOW_TESTO_DISABILITATO = new MColor(128, 128, 128);
        CLR_BUTTON_WINDOW_SFONDO_ESC_F10 = CLR_BUTTON_WINDOW_SFONDO;
        CLR_BUTTON_WINDOW_SFONDOEND_ESC_F10 = CLR_BUTTON_WINDOW_SFONDOEND;
        CLR_BUTTON_WINDOW_TESTO_ESC_F10 = CLR_BUTTON_WINDOW_TESTO;
        CLR_BUTTON_WINDOW_TESTO_DISABILITATO_ESC_F10 = CLR_BUTTON_WINDOW_TESTO_DISABILITATO;
        CLR_BUTTON_WINDOW_EDGE = TRANSPARENT;
        CLR_MAGIC_TITOLO_SFONDO = BLACK;
        CLR_MAGIC_TITOLO_TESTO = WHITE;
        CLR_MAGIC_SFONDO = RED;
        CLR_MAGIC_SFONDOEND = RED;
        CLR_BUTTON_MAGIC_SFONDO = CLR_BUTTON_WINDOW_SFONDO;
        CLR_BUTTON_MAGIC_SFONDOEND = CLR_BUTTON_WINDOW_SFONDOEND;
        CLR_BUTTON_MAGIC_TESTO = CLR_BUTTON_WINDOW_TESTO;
        CLR_BUTTON_MAGIC_TESTO_DISABILITATO = CLR_BUTTON_WINDOW_TESTO_DISABILITATO;
        CLR_BUTTON_MAGIC_EDGE = TRANSPARENT;

        CLR_CVTIT_P = WHITE;
        CLR_CVTIT_S = new MColor(0x33, 0x33, 0x33);
        CLR_CVTIT_SEND = new MColor(0x69, 0x69, 0x69);
        CLR_CVTIT_NO_FOCUS_S = new MColor(150, 168, 171);
        CLR_A_P = WHITE;
        CLR_A_S = new MColor(0x33, 0x33, 0x33);
        CLR_PUNT_A_P = WHITE;
        CLR_PUNT_A_S = DESK_CLR_BTSMALL_FONT;
        CLR_N_P = new MColor(128, 128, 128);
        CLR_N_S = new MColor(0x33, 0x33, 0x33);
        CLR_PUNT_N_P = new MColor(128, 128, 128);
        CLR_PUNT_N_S = DESK_CLR_BTSMALL_FONT;
        CLR_TESTATA_FBASE_S = new MColor(0x33, 0x33, 0x33);
        CLR_TESTATA_FBASE_SEND = new MColor(0x69, 0x69, 0x69);
        CLR_FIRST_DIAMOND = new MColor(136, 186, 20);
        CLR_SECOND_DIAMOND = RED;
        CLR_FBASE_CVTIT_S = new MColor(51, 51, 51);
        CLR_FBASE_CVTIT_P = WHITE;
        CLR_FBASE_CVTIT_NO_FOCUS_P = WHITE;
        CLR_CSIBAR_P = CLR_A_P;
        CLR_CSIBAR_S = CLR_A_S;
        CLR_CNOBAR_P = CLR_N_P;
        CLR_CNOBAR_S = CLR_N_S;
        CLR_CPSIBAR_P = CLR_PUNT_A_P;
        CLR_CPSIBAR_S = CLR_PUNT_A_S;
        CLR_CPSIMENU2_P = CLR_PUNT_A_P;
        CLR_CPSIMENU2_S = CLR_PUNT_A_S;
        CLR_CPNOBAR_P = CLR_PUNT_N_P;
        CLR_CPNOBAR_S = CLR_PUNT_N_S;
        CLR_CPNOMENU2_P = CLR_PUNT_N_P;
        CLR_CPNOMENU2_S = CLR_PUNT_N_S;
        CLR_CBAR_P = CLR_A_P;
        CLR_CBAR_S = CLR_A_S;
        // CLR_UNDERSCORE is reset to null; nothing in this class assigns it any other value.
        CLR_UNDERSCORE = null;
    }

    /**
     * Fills only index 1 (FBASE) of the per-window arrays. CLR_RIQUADRO_CMON_DIS, CLR_CMON_DIS_P,
     * CLR_CMON_DIS_S and CLR_CDESMON_P reuse entries set just above them, so those lines must stay
     * after their sources.
     */
    private static void resetWindowBase() {
        MColor textGrey = new MColor(0x33, 0x33, 0x33);
        CLR_CNORM_P[1] = BLACK;
        CLR_CHINT_P[1] = DESK_CLR_BTSMALL_FONT;
        CLR_CNORM_S[1] = new MColor(0x99, 0x99, 0x99);
        CLR_CNORM_SEND[1] = new MColor(0xFF, 0xFF, 0xFF);
        CLR_CMON_P[1] = BLACK;
        CLR_CMON_S[1] = CAMPO_OUT;
        CLR_CTITCOL_P[1] = WHITE;
        CLR_CTITCOL_S[1] = new MColor(0x33, 0x33, 0x33);
        CLR_RIQUADRO_CMON[1] = new MColor(0xC4, 0xC4, 0xC4);
        CLR_RIQUADRO_CMON_DIS[1] = CLR_RIQUADRO_CMON[1];
        CLR_RIQUADRO_CMONIN[1] = DESK_CLR_BTSMALL_FONT;
        CLR_CPUNT_P[1] = BLACK;
        CLR_CPUNT_S[1] = DESK_CLR_BTSMALL_FONT;
        CLR_CMONIN_SEL_P[1] = WHITE;
        CLR_CMONIN_SEL_S[1] = textGrey;
        CLR_CBOT_P[1] = WHITE;
        CLR_CMONIN_P[1] = BLACK;
        CLR_CMONIN_S[1] = CAMPO_IN;
        CLR_CMON_DIS_P[1] = CLR_CMONIN_P[1];
        CLR_CMON_DIS_S[1] = CLR_CMONIN_S[1];
        CLR_CNORMALT_S[1] = DESK_CLR_BTSMALL_FONT;
        CLR_CNORMALT_P[1] = BLACK;
        CLR_CDESMON_P[1] = CLR_CNORM_P[1];
        CLR_CDESMON_S[1] = new MColor(0xD2, 0xD2, 0xD2);
        CLR_SEMIGRAFICA_P_SCURO[1] = CLR_GRAPHIC_CHARACTER;
        CLR_SEMIGRAFICA_P_CHIARO[1] = CLR_GRAPHIC_CHARACTER;
        
    }

    public static void updateDynamicColors() {
        _updateDynamicColors();
    }

    public MColor brighter() {
        return brighter(1);
    }

    /**
     * Returns a new color raised by numberOfSteps * LUM_DELTA luminance units, treating counts of
     * 0 or less as 1. Grey 128 brightened once has l 120 + 10 = 130 and becomes (138,138,138). Any
     * exception in the conversion is swallowed and this same instance is returned. A new result is
     * never transparent.
     */
    public MColor brighter(int numberOfSteps) {
        MColor brighterColor = this;
        // Default is 1
        if (numberOfSteps <= 0) {
            numberOfSteps = 1;
        }
        int brightValue = numberOfSteps * 1;
        try {
            brighterColor = _brightHsl(0, 0, brightValue * LUM_DELTA);
        } catch (Exception e) {
        }
        return brighterColor;
    }

    public MColor darker() {
        return darker(1);
    }

    /**
     * Mirror of brighter with a negative delta, so darker(0) still darkens one step. Black stays
     * black: l -10 yields -10 per channel, which the constructor clamps to 0.
     */
    public MColor darker(int numberOfSteps) {
        MColor brighterColor = this;
        // Default is 1
        if (numberOfSteps <= 0) {
            numberOfSteps = 1;
        }
        int brightValue = numberOfSteps * -1;
        try {
            brighterColor = _brightHsl(0, 0, brightValue * LUM_DELTA);
        } catch (Exception e) {
        }
        return brighterColor;
    }

    public int getBlue() {
        return b;
    }

    public int getGreen() {
        return g;
    }

    /**
     * Packs the color as 0xAARRGGBB with alpha 0xFF, so (1, 2, 3) gives 0xFF010203. A transparent
     * color yields 0 regardless of its components.
     */
    public int getRGB() {
        int R, G, B;
        if (transparent) {
            return 0;
        } else {
            R = this.r;
            G = this.g;
            B = this.b;

            return (0xFF << 24) + (R << 16) + (G << 8) + B;
        }

    }

    public int getRed() {
        return r;
    }

    @Override
    public String toString() {
        // Prints only the components, e.g. "r: 1 g: 2 b: 3"; the transparent flag is not shown.
        return "r: " + r + " g: " + g + " b: " + b;
    }
}
